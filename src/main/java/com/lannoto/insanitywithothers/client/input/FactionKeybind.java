package com.lannoto.insanitywithothers.client.input;

import com.mojang.blaze3d.platform.InputConstants;
import com.lannoto.insanitywithothers.common.Network.FactionInfoPackets;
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
 * Registers the faction-panel hotkey ({@code O} by default).
 * {@link RegisterKeyMappingsEvent} fires during client-side init, and the
 * inner handler is subscribed to the client tick from there.
 *
 * <p>Key category is a free-form translation key shared by the mod's
 * hotkeys in the Controls screen.
 */
@Mod.EventBusSubscriber(modid = "insanitywithothers", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public class FactionKeybind {

    /**
     * Shared with QuestKeybind.CATEGORY and the literal in WandZoneKeybind. Keep all three equal
     * so the mod's hotkeys stay under one Controls heading.
     */
    public static final String CATEGORY = "key.categories.insanitywithothers";

    /**
     * Default key code 79 is O, per the class doc. IN_GAME limits conflict checks to other in-game
     * bindings.
     */
    public static final KeyMapping OPEN_FACTIONS = new KeyMapping(
            "key.insanitywithothers.open_factions",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            79, CATEGORY);

    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent evt) {
        // The mapping has to be registered during this event, before the tick handler below can
        // ever see a press.
        evt.register(OPEN_FACTIONS);
        // Subscribe the press handler on the FORGE event bus.
        MinecraftForge.EVENT_BUS.register(new FactionKeyHandler());
    }

    /** Forge event-bus listener — must NOT be on {@code bus = MOD}
     *  because tick events fire on the game bus. */
    public static class FactionKeyHandler {
        @SubscribeEvent
        public void onClientTick(TickEvent.ClientTickEvent evt) {
            // Only the END phase acts. Without this check, each tick would run the loop twice.
            if (evt.phase != TickEvent.Phase.END) return;
            // Sends one request per pass, for as long as m_90859_() keeps returning true.
            while (OPEN_FACTIONS.m_90859_()) {
                SanityNetwork.CHANNEL.sendToServer(new FactionInfoPackets.Request());
            }
        }
    }
}
