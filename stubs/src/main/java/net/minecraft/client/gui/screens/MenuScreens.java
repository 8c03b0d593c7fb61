// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/** Which screen shows which menu type. */
public class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    static {
        m_96206_(net.minecraft.world.inventory.ChestMenu.TYPE, net.minecraft.client.gui.screens.inventory.ContainerScreen::new);
    }

    private MenuScreens() {}

    /** register */
    public static <M extends AbstractContainerMenu, U extends Screen> void m_96206_(
            MenuType<? extends M> type, ScreenConstructor<M, U> constructor) {
        SCREENS.put(type, constructor);
    }

    /**
     * Opens the screen registered for the menu's type on the client, showing the given menu (the stand-in's
     * client and server share menu objects). False when no screen is registered for the type.
     */
    @SuppressWarnings("unchecked")
    public static <M extends AbstractContainerMenu> boolean open(MenuType<?> type, M menu, Component title) {
        ScreenConstructor<M, ?> constructor = (ScreenConstructor<M, ?>) SCREENS.get(type);
        if (constructor == null) return false;
        Minecraft mc = Minecraft.m_91087_();
        Inventory inventory = mc.f_91074_ == null ? null : mc.f_91074_.m_150109_();
        mc.m_91152_(constructor.m_96214_(menu, inventory, title));
        return true;
    }

    /** Makes the screen for a menu. (U is bound by Screen alone, so the mod's implicit lambdas infer.) */
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        /** create */
        U m_96214_(T menu, Inventory inventory, Component title);
    }
}
