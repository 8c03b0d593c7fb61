// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraftforge.network;

import java.util.function.Consumer;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.standin.Network;

/** Opening menus with extra data, and modded entities' spawn packets. */
public class NetworkHooks {
    public static Packet<ClientGamePacketListener> getEntitySpawningPacket(Entity entity) {
        return new PlayMessages.SpawnEntity(entity);
    }

    public static void openScreen(ServerPlayer player, MenuProvider provider) {
        openScreen(player, provider, buf -> {});
    }

    /**
     * Opens the provider's menu for the player on the server, then builds the client's menu from
     * the extra data written by extraDataWriter and opens its screen.
     */
    public static void openScreen(ServerPlayer player, MenuProvider provider, Consumer<FriendlyByteBuf> extraDataWriter) {
        if (player.f_36096_ != player.f_36095_) player.m_6915_();
        int windowId = player.nextContainerCounter();
        FriendlyByteBuf extra = new FriendlyByteBuf(Unpooled.buffer());
        // Forge rejects extra data larger than 32600 bytes with an IllegalArgumentException; this
        // stub accepts data of any size.
        extraDataWriter.accept(extra);
        AbstractContainerMenu menu = provider.m_7208_(windowId, player.m_150109_(), player);
        if (menu == null) return;
        // Forge also calls the player's initMenu here, which starts sending the menu's slot
        // contents to the client; this stub only sets the open menu.
        player.f_36096_ = menu;
        MinecraftForge.EVENT_BUS.post(new PlayerContainerEvent.Open(player, menu));
        if (Network.hasClient(player)) openOnClient(menu.m_6772_(), windowId, provider.m_5446_(), extra);
        extra.release();
    }

    private static <T extends AbstractContainerMenu> void openOnClient(MenuType<T> type, int windowId, Component title,
                                                                       FriendlyByteBuf extra) {
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        if (local == null) return;
        T menu = type.factory() instanceof IContainerFactory<T> factory
                ? factory.create(windowId, local.m_150109_(), extra)
                : type.m_39985_(windowId, local.m_150109_());
        local.f_36096_ = menu;
        MenuScreens.open(type, menu, title);
    }
}
