/*
 * Binds a rebindable key (default in the existing doc) that asks the server for the quest journal.
 * The mapping and its tick listener are both set up when the key-mapping event fires. After that,
 * each client tick turns pending presses into RequestJournal packets on the mod's network channel.
 */
package com.lannoto.insanitywithothers.client.input;

import com.mojang.blaze3d.platform.InputConstants;
import com.lannoto.insanitywithothers.common.Network.QuestPackets;
import com.lannoto.insanitywithothers.common.Network.SanityNetwork;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registers the quest-journal hotkey ({@code J} by default). Press handler
 * runs on a Forge game-bus listener (tick events fire on that bus, not the
 * MOD bus). Sends a {@link QuestPackets.RequestJournal} to the server.
 */
@Mod.EventBusSubscriber(modid = "insanitywithothers", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class QuestKeybind {

    /**
     * All of the mod's hotkeys use this category string, so they appear under one heading in the
     * Controls screen.
     */
    public static final String CATEGORY = "key.categories.insanitywithothers";

    public static final KeyMapping OPEN_JOURNAL = new KeyMapping(
            "key.insanitywithothers.open_journal",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            74, CATEGORY);

    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent evt) {
        evt.register(OPEN_JOURNAL);
        // The listener is created and subscribed inside the registration event, so it only gets
        // ticks after mappings are registered.
        MinecraftForge.EVENT_BUS.register(new QuestKeyHandler());
    }

    public static class QuestKeyHandler {
        @SubscribeEvent
        public void onClientTick(TickEvent.ClientTickEvent evt) {
            // Client ticks fire once per phase, so this filter handles presses once per tick
            // rather than twice.
            if (evt.phase != TickEvent.Phase.END) return;
            // Loops while the mapping still reports a pending click, so every click counted since
            // the last tick sends its own request.
            while (OPEN_JOURNAL.m_90859_()) {
                SanityNetwork.CHANNEL.sendToServer(new QuestPackets.RequestJournal());
            }
        }
    }
}
