package com.lannoto.insanitywithothers.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.lannoto.insanitywithothers.client.ClientSanityData;
import com.lannoto.insanitywithothers.core.AccessibilityConfig;
import com.lannoto.insanitywithothers.core.EffectToggles;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "insanitywithothers", value = Dist.CLIENT)
public class SanityGuiEffects {

    private static final Random RANDOM = new Random();

    // Shakes any AbstractContainerScreen at low sanity. Pre pushes a translated pose for the whole screen render;
    // Post pops it again under the same conditions.
    @SubscribeEvent
    public static void onScreenRenderPre(ScreenEvent.Render.Pre event) {
        // Only container screens shake. Every return before the push must be mirrored in Post, or
        // the stack goes unbalanced.
        if (!(event.getScreen() instanceof AbstractContainerScreen<?>)) return; // inventory + modded inventories
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null) return;
        if (MadnessVisualEffects.visualsSuppressedFor(player)) return; //creative/spectator without debug override
        if (AccessibilityConfig.reducedFlashing()) return;
        if (!EffectToggles.on(EffectToggles.Effect.GUI_SHAKE)) return;
        // The raw value, not debugApply, so the debug override never drives the shake.
        float sanity = ClientSanityData.getSanity();
        if (sanity >= 40f) return;

        float intensity = (40f - sanity) / 40f;                       // 0 at 40 -> 1 at 0
        // Example: sanity 20 gives up to ±1.5 px, and sanity 0 up to ±3.
        float shakeX = (RANDOM.nextFloat() - 0.5f) * intensity * 6f;  // up to +/-3 px at low sanity
        float shakeY = (RANDOM.nextFloat() - 0.5f) * intensity * 6f;

        PoseStack pose = event.getGuiGraphics().m_280168_();
        pose.m_85836_();
        pose.m_252880_(shakeX, shakeY, 0f);                           // shake the entire screen render

        // occasional small tilt around the screen centre below 15 sanity
        if (sanity < 15f && RANDOM.nextInt(10) == 0) {
            Screen screen = event.getScreen();
            float pivotX = screen.f_96543_ / 2f;
            float pivotY = screen.f_96544_ / 2f;
            // Moves to the centre, turns, then moves back, so the tilt pivots on the screen
            // centre.
            pose.m_252880_(pivotX, pivotY, 0f);
            pose.m_252781_(Axis.f_252403_.m_252977_((RANDOM.nextFloat() - 0.5f) * 2f));
            pose.m_252880_(-pivotX, -pivotY, 0f);
        }
    }

    @SubscribeEvent
    public static void onScreenRenderPost(ScreenEvent.Render.Post event) {
        if (!(event.getScreen() instanceof AbstractContainerScreen<?>)) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null) return;
        //same suppression as Pre - in those cases the pose push never ran
        if (MadnessVisualEffects.visualsSuppressedFor(player)) return;
        if (AccessibilityConfig.reducedFlashing()) return;
        if (!EffectToggles.on(EffectToggles.Effect.GUI_SHAKE)) return;
        if (ClientSanityData.getSanity() < 40f) {
            event.getGuiGraphics().m_280168_().m_85849_(); // close the per-render pushPose
        }
    }
}
