/*
 * Sets up the mod's client-only pieces. At client setup it subscribes four listener objects to the
 * game-wide Forge bus. During renderer registration it binds the two mod entity types to their
 * renderer constructors.
 */
package com.lannoto.insanitywithothers.client.event;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.client.hud.SanityHudRenderer;
import com.lannoto.insanitywithothers.client.renderer.MimicBobberRenderer;
import com.lannoto.insanitywithothers.client.renderer.PlayerMimicRenderer;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Bus.MOD delivers lifecycle events such as client setup and renderer registration here, and
 * Dist.CLIENT keeps this class from loading on a dedicated server.
 */
@Mod.EventBusSubscriber(modid = "insanitywithothers", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ClientEventHandler {

    /**
     * Instances are registered rather than classes, so each object's non-static subscriber methods
     * receive game events.
     */
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Register our GUI event listener
        MinecraftForge.EVENT_BUS.register(new SanityHudRenderer());
        MinecraftForge.EVENT_BUS.register(new SanityScreenEffects());
        MinecraftForge.EVENT_BUS.register(new SanityRandomEvents());
        // Continuous ambient screen effects scaled to madness level
        MinecraftForge.EVENT_BUS.register(new MadnessVisualEffects());
    }

    /**
     * Register entity renderers on the client.
     * Maps each entity type to its renderer class.
     */
    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The registry objects are resolved with get() inside this event, and the constructor
        // references act as renderer factories.
        event.registerEntityRenderer(IWOMod.NEUTRAL_MIMIC.get(), PlayerMimicRenderer::new);
        event.registerEntityRenderer(IWOMod.MIMIC_BOBBER.get(), MimicBobberRenderer::new);
    }
}
