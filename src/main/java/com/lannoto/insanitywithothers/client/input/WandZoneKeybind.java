/*
 * Binds a key in the mod's shared controls category that asks the server to open the zone editor.
 * When the key-mapping event fires, the mapping is registered and a game-bus tick listener is
 * subscribed. Each tick's END phase then converts pending presses into RequestOpen packets.
 */
package com.lannoto.insanitywithothers.client.input;

import com.mojang.blaze3d.platform.InputConstants;
import com.lannoto.insanitywithothers.common.Network.SanityNetwork;
import com.lannoto.insanitywithothers.common.Network.WandZonePackets;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registers K to request the Wand Zone Editor.
 */
@Mod.EventBusSubscriber(modid = "insanitywithothers", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public class WandZoneKeybind {

    /**
     * The category is written as a literal here. It must stay identical to the other keybinds'
     * category string, or this key will get its own heading.
     */
    public static final KeyMapping OPEN_ZONE_EDITOR = new KeyMapping(
            "key.insanitywithothers.open_zone_editor",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            75, "key.categories.insanitywithothers");

    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent evt) {
        evt.register(OPEN_ZONE_EDITOR);
        MinecraftForge.EVENT_BUS.register(new WandZoneKeyHandler());
    }

    public static class WandZoneKeyHandler {
        @SubscribeEvent
        public void onClientTick(TickEvent.ClientTickEvent evt) {
            // END-phase only, so each tick handles presses once.
            if (evt.phase != TickEvent.Phase.END) return;
            // Sends one RequestOpen for every pending click.
            while (OPEN_ZONE_EDITOR.m_90859_()) {
                SanityNetwork.CHANNEL.sendToServer(
                        new WandZonePackets.RequestOpen());
            }
        }
    }
}
