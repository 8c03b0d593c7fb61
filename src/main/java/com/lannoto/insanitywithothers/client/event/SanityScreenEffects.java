/*
 * Sanity-driven client visual disturbances: the static trigger methods record an effect as a flag
 * or value plus an end time in world game time, and the Forge handlers for HUD overlays, camera
 * angles and FOV read that shared state every frame to draw or alter the view. Each effect is
 * cleared lazily by whichever handler uses it, once the game time reaches its end. Drawing happens
 * in one hotbar pass per frame, started from the hotbar Post event or from the Pre handler when
 * the hotbar is hidden. HUD shake pushes a pose in Pre and pops it in Post for the same overlays.
 * Logging out restores the mouse option and resets the effect flags.
 */
package com.lannoto.insanitywithothers.client.event;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.lannoto.insanitywithothers.client.ClientSanityData;
import com.lannoto.insanitywithothers.client.screen.ScoutAskScreen;
import com.lannoto.insanitywithothers.core.AccessibilityConfig;
import com.lannoto.insanitywithothers.core.EffectToggles;
import com.lannoto.insanitywithothers.core.SanityConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * The event handlers are instance methods, but they only read and write static fields, so trigger
 * calls made from anywhere in the client and the handlers all share one state.
 */
public class SanityScreenEffects {
    // Overlay textures
    private static final ResourceLocation RED_OVERLAY   = new ResourceLocation("insanitywithothers", "textures/hud/red_overlay.png");
    private static final ResourceLocation BW_OVERLAY    = new ResourceLocation("insanitywithothers", "textures/hud/bw_overlay.png");
    private static final ResourceLocation BLACK_SCREEN  = new ResourceLocation("insanitywithothers", "textures/hud/black_screen.png");
    private static final ResourceLocation INVERT_OVERLAY = new ResourceLocation("insanitywithothers", "textures/hud/invert_overlay.png");
    private static final ResourceLocation SKULL_OVERLAY = new ResourceLocation("insanitywithothers", "textures/hud/skeleton_head.png");
    /**
     * Vanilla GUI sheet whose hotbar strip supplies the slot background drawn behind the fake item
     * in the hotbar illusion.
     */
    private static final ResourceLocation WIDGETS_LOCATION = new ResourceLocation("textures/gui/widgets.png");

    // Rendering state
    private static final Random RANDOM = new Random();
    /**
     * This counter is separate from tick(). It advances once per hotbar pass and only drives
     * the REC blink on the security-camera frame; the timecode and all effect expiry use world
     * game time from tick() instead.
     */
    private static long tick = 0;

    // ==================== SHOCKING EFFECT STATE ====================
    public static boolean showRedFlash = false;
    /**
     * End times like this one are absolute world game times, set to now + duration by the matching
     * trigger. The render pass clears the flag only after drawing once it sees tick() at or past
     * this value, so a zero or negative duration still shows the effect for one pass.
     * Re-triggering overwrites the end time, so the later call decides when the effect ends, even
     * if that is sooner.
     */
    private static long redFlashEndTick = 0;

    public static boolean showBlackScreen = false;
    private static long blackScreenEndTick = 0;

    public static boolean showBWMode = false;
    private static long bwModeEndTick = 0;

    public static boolean showInvert = false;
    private static long invertEndTick = 0;

    // HUD manipulation
    public static boolean hudFlipped = false;
    public static int hudFlipTimer = 0;
    public static boolean hotbarHidden = false;
    /**
     * Checked in the Pre handler rather than in the render pass, because that is the only place
     * the hotbar overlay is cancelled.
     */
    private static long hotbarHideEndTick = 0;

    // Camera/view manipulation
    public static float cameraRoll = 0.0f;
    /**
     * Roll and FOV have no boolean flag. The camera handlers treat them as active while tick() is
     * below the end time and reset the value to zero afterwards, and activeCount() reads that
     * nonzero value.
     */
    private static long cameraRollEndTick = 0;

    public static float fovModifier = 0.0f;
    private static long fovEndTick = 0;

    // Text overlays
    public static String overlayText = null;
    /**
     * While active, overlayText is non-null; the render pass sets it back to null on the first
     * pass after this time.
     */
    private static long overlayTextEndTick = 0;

    // Glitch effects
    public static boolean showGlitchPixel = false;
    /**
     * Top-left corner, in screen coordinates, of the single 4x4 red square. A new trigger moves it
     * rather than adding a second square.
     */
    public static int glitchPixelX = 0;
    public static int glitchPixelY = 0;
    private static long glitchPixelEndTick = 0;

    // ==================== MILD EFFECT STATE ====================
    // Mouse inversion
    public static boolean mouseInverted = false;
    private static long mouseInvertEndTick = 0;
    /**
     * Holds the player's own invert-Y option value, captured when inversion starts, so it can be
     * written back on expiry or logout.
     */
    private static boolean prevInvertYMouse = false;
    /**
     * Separate from the public mouseInverted because this one records that the option itself was
     * changed and still needs restoring.
     */
    private static boolean mouseInvertActive = false;

    // Temporarily disable HUD elements
    public static boolean hudGlitchActive = false;
    private static long hudGlitchEndTick = 0;
    /**
     * Which HUD elements the glitch hides. triggerHudGlitch picks them, and they are only
     * consulted while hudGlitchActive is true.
     */
    public static boolean hudGlitchHealth = false;
    public static boolean hudGlitchFood = false;
    public static boolean hudGlitchArmor = false;
    public static boolean hudGlitchExp = false;
    public static boolean hudGlitchAir = false;

    // Partial screen blackout
    public static boolean showPartialBlackout = false;
    private static long partialBlackoutEndTick = 0;
    /**
     * Opposite corners of the blackout rectangle. The first pair is the top-left corner and the
     * second is that corner plus the width and height picked by triggerPartialBlackout.
     */
    public static int pbX1, pbY1, pbX2, pbY2;

    // Current world game time, or -1 when no level is loaded
    private static long tick() {
        Minecraft mc = Minecraft.m_91087_();
        // Returns -1 when no level is loaded. Most triggers use this to refuse to start. While it
        // is -1, every "tick() >= end" test is false for a non-negative end, so running effects
        // stay until a level returns or logout clears them.
        return mc.f_91073_ == null ? -1 : mc.f_91073_.m_46467_();
    }

    // ==================== RENDER HUD ====================
    @SubscribeEvent
    public void onRenderHudPre(RenderGuiOverlayEvent.Pre event) {
        // Runs before each vanilla HUD overlay. The order matters: hotbar hiding comes first, then
        // the glitch cancels, then the suppression check, and only after all of those the shake
        // push.
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null) return;

        // Hotbar hide
        if (hotbarHidden && event.getOverlay() == VanillaGuiOverlay.HOTBAR.type()) {
            event.setCanceled(true);
            // The expiry is checked after cancelling, so the hotbar stays hidden for this frame as
            // well and reappears on the next one.
            if (tick() >= hotbarHideEndTick) hotbarHidden = false;
            // The hotbar Post event does not fire once its Pre is cancelled, so run the pass here.
            hotbarPass(event.getGuiGraphics());
            return;
        }

        // HUD element partial glitching
        if (hudGlitchActive) {
            boolean cancelThis = false;
            if (hudGlitchHealth && event.getOverlay() == VanillaGuiOverlay.PLAYER_HEALTH.type()) cancelThis = true;
            if (hudGlitchFood && event.getOverlay() == VanillaGuiOverlay.FOOD_LEVEL.type()) cancelThis = true;
            if (hudGlitchArmor && event.getOverlay() == VanillaGuiOverlay.ARMOR_LEVEL.type()) cancelThis = true;
            if (hudGlitchExp && event.getOverlay() == VanillaGuiOverlay.EXPERIENCE_BAR.type()) cancelThis = true;
            if (hudGlitchAir && event.getOverlay() == VanillaGuiOverlay.AIR_LEVEL.type()) cancelThis = true;
            // Returning before applyShake keeps the pose stack balanced: nothing is pushed for a
            // cancelled overlay, and its Post, which would pop, does not fire.
            if (cancelThis) {
                event.setCanceled(true);
                return;
            }
        }

        // Suppression is tested again in onRenderHudPostCleanup, so a suppressed overlay is
        // neither pushed nor popped.
        if (MadnessVisualEffects.visualsSuppressedFor(player)) return;

        applyShake(event);
    }

    private static boolean shakes(NamedGuiOverlay overlay) {
        // Both the push in applyShake and the pop in onRenderHudPostCleanup go through this test,
        // so the set of shaken overlays is identical on both sides.
        if (safe()) return false;
        if (!EffectToggles.on(EffectToggles.Effect.HUD_SHAKE)) return false;
        return overlay == VanillaGuiOverlay.PLAYER_HEALTH.type()
                || overlay == VanillaGuiOverlay.HOTBAR.type()
                || overlay == VanillaGuiOverlay.FOOD_LEVEL.type()
                || overlay == VanillaGuiOverlay.EXPERIENCE_BAR.type()
                || overlay == VanillaGuiOverlay.ARMOR_LEVEL.type()
                || overlay == VanillaGuiOverlay.AIR_LEVEL.type()
                || overlay == VanillaGuiOverlay.MOUNT_HEALTH.type();
    }

    private void applyShake(RenderGuiOverlayEvent.Pre event) {
        float value = ClientSanityData.getSanity();
        if (!shakes(event.getOverlay())) return;
        // This threshold must match the one in onRenderHudPostCleanup, or a push would go without
        // its pop.
        if (value >= 50) return;

        // The shake grows linearly as sanity drops below 50. For sanity 30, intensity is 0.4, and
        // each offset falls in [-0.8, 0.8) pixels because nextFloat() lies in [0, 1). At sanity 0
        // the range widens to [-2, 2).
        float intensity = (50 - value) / 50f;
        float offsetX = (RANDOM.nextFloat() - 0.5f) * intensity * 4;
        float offsetY = (RANDOM.nextFloat() - 0.5f) * intensity * 4;

        // Popped again in onRenderHudPostCleanup
        PoseStack pose = event.getGuiGraphics().m_280168_();
        pose.m_85836_();
        // The translation applies to everything this overlay draws until the matching pop.
        pose.m_252880_(offsetX, offsetY, 0);
    }

    @SubscribeEvent
    public void onRenderHudPostCleanup(RenderGuiOverlayEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null) return;
        if (MadnessVisualEffects.visualsSuppressedFor(player)) return;
        if (ClientSanityData.getSanity() >= 50) return;
        if (shakes(event.getOverlay())) event.getGuiGraphics().m_280168_().m_85849_();
    }

    // ==================== OVERLAYS (draw on top of everything) ====================
    @SubscribeEvent
    public void onRenderHudPost(RenderGuiOverlayEvent.Post event) {
        // Only the hotbar's Post starts a draw pass, which keeps the full-screen effects to one
        // pass per frame, drawn after the hotbar.
        if (event.getOverlay() != VanillaGuiOverlay.HOTBAR.type()) return;
        hotbarPass(event.getGuiGraphics());
    }

    /**
     * Effect expiry for mouse inversion and the HUD glitch is handled here before the suppression
     * check, so those two still end on time while visuals are suppressed. The three renderers then
     * run in order, so overlays draw over the screen frame, and the frame draws over the hotbar
     * illusion.
     */
    private void hotbarPass(GuiGraphics graphics) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null) return;

        tick++;
        if (mouseInvertActive && tick() >= mouseInvertEndTick) {
            // Writes back the value captured by triggerMouseInvert, not simply the opposite of the
            // current value.
            mc.f_91066_.m_231820_().m_231514_(prevInvertYMouse);
            mouseInverted = false;
            mouseInvertActive = false;
        }
        if (hudGlitchActive && tick() >= hudGlitchEndTick) hudGlitchActive = false;

        // Every full-screen rectangle and centred element below is sized from these two values.
        int width = mc.m_91268_().m_85445_();
        int height = mc.m_91268_().m_85446_();
        if (MadnessVisualEffects.visualsSuppressedFor(player)) return;

        renderHotbarIllusion(graphics, width, height, mc);
        renderScreenFrame(graphics, width, height, mc);
        renderOverlays(graphics, width, height, mc, ClientSanityData.getSanity());
    }

    /**
     * Each flagged effect draws first and only then checks its end time, so it is always visible
     * for at least one pass. The vignette at the end depends on sanity alone and has no flag.
     */
    private void renderOverlays(GuiGraphics graphics, int width, int height, Minecraft mc, float value) {
        // Red screen flash
        if (showRedFlash) {
            RenderSystem.setShaderColor(1.0f, 0.0f, 0.0f, 0.5f);
            graphics.m_280163_(RED_OVERLAY, 0, 0, 0.0f, 0.0f, width, height, width, height);
            // The shader colour is global render state. Resetting it after each tinted draw keeps
            // the tint from carrying into later draws and the rest of the HUD.
            RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
            if (tick() >= redFlashEndTick) showRedFlash = false;
        }

        // Black screen (mild effect)
        if (showBlackScreen) {
            // Converts the configured opacity to an alpha byte. For example, 0.5 gives (int)127.5
            // = 127, and shifting it into the top byte gives 0x7F000000, which is black with only
            // alpha set. 1.0 gives 255 << 24, which is 0xFF000000.
            int alpha = (int)((double) SanityConfig.MILD_BLACK_SCREEN_OPACITY.get() * 255);
            int blackColor = (alpha << 24);
            RenderSystem.setShaderColor(0.0f, 0.0f, 0.0f, 1.0f);
            graphics.m_280509_(0, 0, width, height, blackColor);
            RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
            if (tick() >= blackScreenEndTick) showBlackScreen = false;
        }

        // Black and white mode (mild effect)
        if (showBWMode) {
            RenderSystem.setShaderColor(0.2f, 0.2f, 0.2f, 0.6f);
            graphics.m_280509_(0, 0, width, height, 0x99333333);
            RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
            if (tick() >= bwModeEndTick) showBWMode = false;
        }

        // Invert overlay
        if (showInvert) {
            RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 0.8f);
            graphics.m_280163_(INVERT_OVERLAY, 0, 0, 0.0f, 0.0f, width, height, width, height);
            RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
            if (tick() >= invertEndTick) showInvert = false;
        }

        // Text overlay
        if (overlayText != null && tick() < overlayTextEndTick) {
            // Full strength until the last 20 ticks, then fading linearly. With 10 ticks left,
            // fade is 0.5, alpha is 127 and the colour is 0x7FFF0000. The text is centred
            // horizontally, 20 pixels above the vertical middle.
            float fade = Math.min(1.0f, (overlayTextEndTick - tick()) / 20f);
            int color = ((int)(fade * 255) << 24) | 0xFF0000;
            int textWidth = mc.f_91062_.m_92895_(overlayText);
            graphics.m_280056_(mc.f_91062_, overlayText, (width - textWidth) / 2, height / 2 - 20, color, true);
        } else if (overlayText != null) {
            // Clearing the expired text is what makes activeCount() stop counting it.
            overlayText = null;
        }

        // Glitch pixels
        if (showGlitchPixel) {
            // A 4x4 red square at the stored position.
            graphics.m_280509_(glitchPixelX, glitchPixelY, glitchPixelX + 4, glitchPixelY + 4, 0xFFFF0000);
            if (tick() >= glitchPixelEndTick) showGlitchPixel = false;
        }

        // Partial screen blackout
        if (showPartialBlackout) {
            graphics.m_280509_(pbX1, pbY1, pbX2, pbY2, 0xFF000000);
            if (tick() >= partialBlackoutEndTick) showPartialBlackout = false;
        }

        // Color blindness: remove the post-processing shader once it expires
        if (showColorblind) {
            if (tick() >= colorblindEndTick) {
                showColorblind = false;
                // Any exception from tearing the shader down is swallowed, so an expiry never
                // aborts the rest of the pass.
                try { Minecraft.m_91087_().f_91063_.m_109086_(); } catch (Exception e) {}
            }
        }

        // Skull overlay (large floating skeleton head in center screen)
        if (showSkull) {
            // Compute life progress and alpha fade (in/out)
            float skullSpan = Math.max(1, (float)(skullEndTick - skullStartTick));
            // Progress runs from 1 at the start to 0 at the end. Subtracting the partial tick
            // smooths it between game ticks, and the span is at least 1, which avoids dividing by
            // zero. For a 100-tick span with 90 ticks left, progress is 0.9 and alpha is (0.1 /
            // 0.2) * 0.65 = 0.325; with 50 left, alpha is 0.65.
            float progress = Math.max(0f, Math.min(1f, ((skullEndTick - tick()) - Minecraft.m_91087_().m_91296_()) / skullSpan));
            float alpha;
            if (progress > 0.8f) {
                alpha = (1f - progress) / 0.2f; // fade in
                alpha *= 0.65f;
            } else if (progress < 0.2f) {
                alpha = progress / 0.2f; // fade out
                alpha *= 0.65f;
            } else {
                alpha = 0.65f; // stable mid-life
            }

            int skullSize = 128;
            int skullX = (width - skullSize) / 2;
            // Centred by subtracting the fixed 128-pixel size, so on a screen narrower than that
            // the offset goes negative and the skull stays centred.
            int skullY = (height - skullSize) / 2;
            // Blending is enabled so the alpha computed above actually fades the texture.
            com.mojang.blaze3d.systems.RenderSystem.enableBlend();
            com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
            com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1, 1, 1, alpha);
            graphics.m_280163_(SKULL_OVERLAY, skullX, skullY, 0.0f, 0.0f, skullSize, skullSize, skullSize, skullSize);
            com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1, 1, 1, 1);
            if (tick() >= skullEndTick) showSkull = false;
        }

        // Red edge vignette on low sanity (stronger as sanity drops)
        if (value < 20) {
            // Strength rises as sanity falls below 20. At sanity 10, intensity is 0.5 * 0.4 = 0.2,
            // alpha is 51 and the colour is 0x33FF0000; at 0 the alpha is 102. The four 8-pixel
            // strips overlap at the corners, so the corners come out darker.
            float intensity = (20 - value) / 20f * 0.4f;
            int vignetteColor = ((int)(intensity * 255) << 24) | 0xFF0000;
            graphics.m_280509_(0, 0, width, 8, vignetteColor);
            graphics.m_280509_(0, height - 8, width, height, vignetteColor);
            graphics.m_280509_(0, 0, 8, height, vignetteColor);
            graphics.m_280509_(width - 8, 0, width, height, vignetteColor);
        }
    }

    // ==================== CAMERA/VIEW EFFECTS ====================
    @SubscribeEvent
    public void onCameraSetup(ViewportEvent.ComputeCameraAngles event) {
        // Rubberband: hold the camera at the angle captured on the first active frame
        if (rubberbandActive) {
            // Capturing on the first frame after a trigger freezes the view where it already was.
            // Each new trigger resets the capture flag, so the view freezes again at the current
            // angle.
            if (!rubberbandCaptured) {
                rubberbandYaw = event.getYaw();
                rubberbandPitch = event.getPitch();
                rubberbandCaptured = true;
            }
            event.setYaw(rubberbandYaw);
            event.setPitch(rubberbandPitch);
            long now = tick();
            // The release happens after this frame's angles are set, so the final frame is still
            // held. It also releases as soon as no level is loaded.
            if (now < 0 || now >= rubberbandReleaseTick) {
                rubberbandActive = false;
                rubberbandCaptured = false;
            }
        }

        // Roll effect (lean left/right)
        if (tick() < cameraRollEndTick) {
            // Outside this window no roll is set at all, so the vanilla value stays.
            event.setRoll(cameraRoll);
        } else if (cameraRoll != 0) {
            cameraRoll = 0;
        }

        // Gradual flip: interpolate roll from 0 to 180 over the configured time
        if (gradualFlipActive) {
            long t = tick();
            float span = Math.max(1, (float)(gradualFlipEndTick - gradualFlipStartTick));
            // For example, with start 1000, end 1040, tick 1020 and partial tick 0.5, progress is
            // 20.5 / 40 = 0.5125, giving a roll of 92.25 degrees. At the end tick the roll is
            // clamped to 180, and the flag drops, so the view snaps back on the next frame.
            float progress = (t - gradualFlipStartTick + Minecraft.m_91087_().m_91296_()) / span;
            float roll = 180f * Math.max(0f, Math.min(1f, progress));
            event.setRoll(roll);
            if (t >= gradualFlipEndTick) {
                gradualFlipActive = false;
            }
        }
    }

    /**
     * Triggers a visual screen flip-out and back.
     * This affects CAMERA roll (visual only), not actual controls.
     */
    public static void triggerScreenFlipInstant(int holdDuration) {
        // Holds a 180-degree roll for holdDuration ticks through triggerCameraRoll, which repeats
        // the same reduced-flashing check.
        if (safe()) return;
        // Instant invert: set camera roll to 180 (no smooth lerp)
        // Holds for duration then snaps back
        triggerCameraRoll(180f, holdDuration);
    }

    /**
     * Gradually flips the camera over the given duration, then releases after duration elapses.
     */
    public static void triggerScreenFlipGradual(int durationTicks) {
        if (safe()) return;
        long now = tick();
        // Recording the start tick alongside the end gives the camera handler the span it needs
        // for interpolation.
        if (now < 0) return;
        gradualFlipActive = true;
        gradualFlipStartTick = now;
        gradualFlipEndTick = now + durationTicks;
    }

    @SubscribeEvent
    public void onFovModify(ViewportEvent.ComputeFov event) {
        // Zoom effect / FOV change
        if (tick() < fovEndTick) {
            // The modifier is added to the FOV the event already carries, so a negative modifier
            // narrows the view and a positive one widens it.
            event.setFOV(event.getFOV() + fovModifier);
        } else if (fovModifier != 0) {
            fovModifier = 0;
        }
    }

    // Counter of currently-active effects.
    public static int activeCount() {
        // Counts set flags and nonzero values rather than comparing end times. An effect past its
        // end time keeps counting until the handler that uses it next clears it.
        int n = 0;
        if (showRedFlash) n++;
        if (showBlackScreen) n++;
        if (showBWMode) n++;
        if (showInvert) n++;
        if (showGlitchPixel) n++;
        if (showPartialBlackout) n++;
        if (showSkull) n++;
        if (showColorblind) n++;
        if (overlayText != null) n++;
        if (hotbarHidden) n++;
        if (hudGlitchActive) n++;
        if (hotbarIllusionActive) n++;
        if (screenFrameActive) n++;
        if (rubberbandActive) n++;
        if (gradualFlipActive) n++;
        if (mouseInverted) n++;
        if (cameraRoll != 0) n++;
        if (fovModifier != 0) n++;
        return n;
    }

    // ==================== TRIGGER METHODS ====================
    private static boolean safe() { return AccessibilityConfig.reducedFlashing(); }

    public static void triggerRedFlash(int duration) {
        // Like most triggers, this returns without changing anything when reduced flashing is on
        // or when tick() reports no level.
        if (safe()) return;
        long now = tick();
        if (now < 0) return;
        showRedFlash = true;
        redFlashEndTick = now + duration;
    }

    public static void triggerBlackScreen(int duration) {
        if (safe()) return;
        long now = tick();
        if (now < 0) return;
        showBlackScreen = true;
        blackScreenEndTick = now + duration;
    }

    /**
     * No reduced-flashing check here, so this mild tint still appears when that option is on.
     */
    public static void triggerBWMode(int duration) {
        long now = tick();
        if (now < 0) return;
        showBWMode = true;
        bwModeEndTick = now + duration;
    }

    public static void triggerInvert(int duration) {
        if (safe()) return;
        long now = tick();
        if (now < 0) return;
        showInvert = true;
        invertEndTick = now + duration;
    }

    /**
     * A null text leaves nothing to draw, because the render pass and activeCount() both key on a
     * non-null overlayText.
     */
    public static void triggerOverlayText(String text, int duration) {
        long now = tick();
        if (now < 0) return;
        overlayText = text;
        overlayTextEndTick = now + duration;
    }

    public static void triggerGlitchPixel(int maxX, int maxY, int duration) {
        long now = tick();
        if (now < 0) return;
        showGlitchPixel = true;
        // The bounds are clamped to at least 1, so a zero or negative maximum places the pixel at
        // 0 instead of throwing.
        glitchPixelX = RANDOM.nextInt(Math.max(1, maxX));
        glitchPixelY = RANDOM.nextInt(Math.max(1, maxY));
        glitchPixelEndTick = now + duration;
    }

    // Re-rolls the glitch pixel position several times
    public static void triggerMultipleGlitches(int maxX, int maxY, int duration) {
        // The bound is re-rolled on every check. The loop always runs three times, continues to a
        // fourth with probability two thirds and to a fifth with one third. Each call overwrites
        // the same single position and end time, so only the last roll shows.
        for (int i = 0; i < 3 + RANDOM.nextInt(3); i++) {
            triggerGlitchPixel(maxX, maxY, duration);
        }
    }

    public static void triggerCameraRoll(float roll, int duration) {
        if (safe()) return;
        long now = tick();
        if (now < 0) return;
        // Roll is in degrees, as the camera angles event uses.
        cameraRoll = roll;
        cameraRollEndTick = now + duration;
    }

    public static void triggerFovChange(float modifier, int duration) {
        if (safe()) return;
        long now = tick();
        if (now < 0) return;
        fovModifier = modifier;
        fovEndTick = now + duration;
    }

    public static void triggerHotbarHide(int duration) {
        long now = tick();
        if (now < 0) return;
        // No reduced-flashing check. The hide itself ends in the Pre handler, not in the render
        // pass.
        hotbarHidden = true;
        hotbarHideEndTick = now + duration;
    }

    // ==================== vision MODIFICATION TRIGGERS ====================

    /**
     * RUBBERBAND: the player's view snaps back to a captured angle and holds for
     * {@code duration} ticks, then releases. We only modify the rendered camera
     * (visual only) by setting the yaw/pitch in ComputeCameraAngles while active.
     */
    public static boolean rubberbandActive = false;
    /**
     * Absolute game time at which the held view is released.
     */
    private static long rubberbandReleaseTick = 0;
    /**
     * False until the camera handler stores this trigger's yaw and pitch.
     */
    private static boolean rubberbandCaptured = false;
    private static float rubberbandYaw = 0f;
    private static float rubberbandPitch = 0f;

    public static void triggerRubberband(int duration) {
        if (safe()) return;
        long now = tick();
        if (now < 0) return;
        rubberbandActive = true;
        rubberbandReleaseTick = now + duration;
        rubberbandCaptured = false; // capture on first active frame
    }

    /**
     * HOTBAR ILLUSION: a fake item appears in a random hotbar slot for a short time.
     * This is cosmetic only — it does NOT change the player's actual inventory or
     * the selected slot. It is drawn on top of the real hotbar UI.
     */
    public static boolean hotbarIllusionActive = false;
    private static long hotbarIllusionEndTick = 0;
    /**
     * Always 0 to 8, one of the nine hotbar slots.
     */
    public static int hotbarIllusionSlot = 0;
    /**
     * Null makes renderHotbarIllusion stop the effect on its next pass.
     */
    private static Item hotbarIllusionItem = null;

    /**
     * The fake item is picked uniformly from this table on each trigger.
     */
    private static final Item[] HOTBAR_ILLUSION_ITEMS = {
            Items.f_42500_,
            Items.f_42583_,
            Items.f_42591_,
            Items.f_41951_,
            Items.f_42678_,
            Items.f_42675_
    };

    public static void triggerHotbarIllusion(int duration) {
        long now = tick();
        if (now < 0) return;
        hotbarIllusionActive = true;
        hotbarIllusionEndTick = now + duration;
        // Nine choices, matching the nine slots that renderHotbarIllusion lays out.
        hotbarIllusionSlot = RANDOM.nextInt(9);
        hotbarIllusionItem = HOTBAR_ILLUSION_ITEMS[RANDOM.nextInt(HOTBAR_ILLUSION_ITEMS.length)];
    }

    /**
     * SCREEN FRAME: a non-interactive stylized overlay layer (letterbox, pillarbox,
     * security-camera frame, or a polaroid-style frame). Purely
     * visual — never blocks gameplay or affects input.
     *
     * <p>Variants:
     * 0 = Letterbox, 1 = Pillarbox, 2 = Security-camera, 3 = Polaroid.
     */
    public static boolean screenFrameActive = false;
    private static long screenFrameStartTick = 0;
    private static long screenFrameEndTick = 0;
    /**
     * Kept separately so the frame animation can divide by it. A duration of zero or less makes
     * renderScreenFrame deactivate the frame on its first pass.
     */
    private static int screenFrameDuration = 0;
    public static int screenFrameVariant = 0;

    /**
     * Any variant value outside these four draws the letterbox, through the default branch.
     */
    public static final int FRAME_LETTERBOX = 0;
    public static final int FRAME_PILLARBOX = 1;
    public static final int FRAME_SECURITY_CAM = 2;
    public static final int FRAME_POLAROID = 3;

    public static void triggerScreenFrame(int variant, int duration) {
        long now = tick();
        if (now < 0) return;
        screenFrameActive = true;
        // The variant is stored as given; the renderer's switch maps unknown values to the
        // letterbox.
        screenFrameVariant = variant;
        screenFrameStartTick = now;
        screenFrameEndTick = now + duration;
        screenFrameDuration = duration;
    }

    private void renderHotbarIllusion(GuiGraphics graphics, int width, int height, Minecraft mc) {
        if (!hotbarIllusionActive) return;
        long now = tick();
        // Expiry, a lost level or a missing item all end the illusion here, so activeCount() drops
        // once it stops drawing.
        if (now < 0 || now >= hotbarIllusionEndTick || hotbarIllusionItem == null) {
            hotbarIllusionActive = false;
            return;
        }
        // Vanilla hotbar geometry: the row is centered horizontally, 22px above the
        // very bottom of the screen, with 9 slots of 20px each.
        int slotW = 20;
        int hotbarLeft = width / 2 - 91;
        int hotbarTop = height - 22;
        // For example, on a 427-wide screen the row starts at 213 - 91 = 122, so slot 4 sits at x
        // = 202.
        int x = hotbarLeft + hotbarIllusionSlot * slotW;
        // Draw at a high z so it sits above the real hotbar UI.
        graphics.m_280168_().m_85836_();
        // The pose is pushed before the z-shift and popped at the end, so later HUD draws keep
        // their normal depth.
        graphics.m_280168_().m_252880_(0, 0, 300);
        // slot background taken from the hotbar texture
        graphics.m_280218_(WIDGETS_LOCATION, x + 1, hotbarTop + 1, 1 + hotbarIllusionSlot * 20, 1, 20, 20);
        // item (rendered at the standard 3px inset)
        graphics.m_280203_(new ItemStack(hotbarIllusionItem), x + 3, hotbarTop + 3);
        graphics.m_280168_().m_85849_();
    }

    private void renderScreenFrame(GuiGraphics graphics, int width, int height, Minecraft mc) {
        if (!screenFrameActive) return;
        long now = tick();
        if (now < 0 || now >= screenFrameEndTick || screenFrameDuration <= 0) {
            screenFrameActive = false;
            return;
        }
        // Progress adds the partial tick for smooth motion and is clamped to 0 to 1.
        float progress = (now - screenFrameStartTick + mc.m_91296_()) / screenFrameDuration;
        progress = Math.max(0f, Math.min(1f, progress));
        // Fade quickly in, stay, fade out.
        float anim = Math.min(1f, Math.min(progress, 1f - progress) / 0.15f);
        // At exactly the first and last moment anim is 0, and nothing is drawn.
        if (anim <= 0f) return;

        switch (screenFrameVariant) {
            case FRAME_PILLARBOX -> {
                // At full strength each side bar is 14% of the width; a 400-wide screen gives 56
                // pixels.
                int bar = (int)((width * 0.14f) * anim);
                if (bar <= 0) return;
                graphics.m_280509_(0, 0, bar, height, 0xFF000000);
                graphics.m_280509_(width - bar, 0, width, height, 0xFF000000);
            }
            case FRAME_SECURITY_CAM -> {
                // The border grows to at most 6 pixels, and the REC label and timecode are placed
                // relative to it.
                int border = (int)(6f * anim);
                if (border <= 0) return;
                graphics.m_280509_(0, 0, width, border, 0xFF000000);
                graphics.m_280509_(0, height - border, width, height, 0xFF000000);
                graphics.m_280509_(0, 0, border, height, 0xFF000000);
                graphics.m_280509_(width - border, 0, width, height, 0xFF000000);
                // REC indicator and timecode in the corners
                boolean recOn = safe() || (tick % 20) < 10;
                if (recOn) graphics.m_280509_(border + 8, border + 8, border + 14, border + 14, 0xFFFF2222);
                graphics.m_280056_(mc.f_91062_, "REC", border + 18, border + 8, 0xFFDDDDDD, true);
                // Reads the game time as 20 per second. For example, 73230 gives 73230/72000 % 24 =
                // 1, 73230/1200 % 60 = 1 and 73230/20 % 60 = 1, shown as "01:01:01".
                String stamp = String.format("%02d:%02d:%02d", (now / 72000) % 24, (now / 1200) % 60, (now / 20) % 60);
                graphics.m_280056_(mc.f_91062_, stamp, width - border - 8 - mc.f_91062_.m_92895_(stamp), border + 8, 0xFFDDDDDD, true);
            }
            case FRAME_POLAROID -> {
                // The sides take 5% of the smaller screen dimension, and the bottom strip is three
                // times as thick. For 427x240, side is 12 and bottom is 36.
                int side = (int)(Math.min(width, height) * 0.05f * anim);
                int bottom = side * 3;
                if (side <= 0) return;
                graphics.m_280509_(0, 0, width, side, 0xFFF2F0E6);
                graphics.m_280509_(0, height - bottom, width, height, 0xFFF2F0E6);
                graphics.m_280509_(0, 0, side, height, 0xFFF2F0E6);
                graphics.m_280509_(width - side, 0, width, height, 0xFFF2F0E6);
            }
            default /* FRAME_LETTERBOX */ -> {
                // At full strength each bar is 12% of the height; 240 gives (int)28.8 = 28 pixels.
                int bar = (int)((height * 0.12f) * anim);
                if (bar <= 0) return;
                graphics.m_280509_(0, 0, width, bar, 0xFF000000);
                graphics.m_280509_(0, height - bar, width, height, 0xFF000000);
            }
        }
    }

    // Color blindness: different filter modes
    public static boolean showColorblind = false;
    private static long colorblindEndTick = 0;
    /**
     * Index into COLORBLIND_SHADERS, set by triggerColorblind.
     */
    public static int colorblindType = 0; // 0=protanopia, 1=deuteranopia, 2=tritanopia
    // Skull overlay timing (start and end ticks for fade in/out)
    public static boolean showSkull = false;
    private static long skullStartTick = 0;
    /**
     * Together with skullStartTick, this gives the span that the skull fade divides by.
     */
    private static long skullEndTick = 0;

    // Gradual flip support
    public static boolean gradualFlipActive = false;
    private static long gradualFlipStartTick = 0;
    /**
     * The flip interpolates roll between these two times and stops at the second.
     */
    private static long gradualFlipEndTick = 0;

    private static final ResourceLocation[] COLORBLIND_SHADERS = {
            new ResourceLocation("insanitywithothers", "shaders/post/colorblind_protanopia.json"),
            new ResourceLocation("insanitywithothers", "shaders/post/colorblind_deuteranopia.json"),
            new ResourceLocation("insanitywithothers", "shaders/post/colorblind_tritanopia.json")
    };

    public static void triggerColorblind(int type, int duration) {
        long now = tick();
        if (now < 0) return;
        showColorblind = true;
        // Reduces the requested type modulo 3 to pick one of the three shaders; for example, 4
        // becomes 1.
        colorblindType = type % 3;
        colorblindEndTick = now + duration;
        try {
            // If loading fails, the flag and end time stay set, so the effect still counts as
            // active and expires normally without a visible filter.
            Minecraft.m_91087_().f_91063_.m_109128_(COLORBLIND_SHADERS[colorblindType]);
        } catch (Exception e) {
            // If the shader fails to load, just ignore the post effect.
        }
    }

    public static void triggerSkullOverlay(int duration) {
        long now = tick();
        if (now < 0) return;
        showSkull = true;
        skullStartTick = now;
        skullEndTick = now + duration;
    }

    /** Flips Y-axis mouse inversion in the options for the given duration, then restores it. */
    public static void triggerMouseInvert(int duration) {
        Minecraft mc = Minecraft.m_91087_();
        // The original value is captured only when inversion is not already active. A second
        // trigger during inversion therefore keeps the player's real setting instead of saving the
        // already inverted one.
        if (!mouseInvertActive) prevInvertYMouse = mc.f_91066_.m_231820_().m_231551_();
        // Always invert relative to the original setting
        mc.f_91066_.m_231820_().m_231514_(!prevInvertYMouse);
        mouseInverted = true;
        mouseInvertActive = true;
        // Unlike most triggers, this one still runs with no level loaded, counting its end time
        // from 0.
        mouseInvertEndTick = Math.max(0, tick()) + duration;
    }

    /** Temporarily disables a random subset of HUD elements (purely visual glitch). */
    public static void triggerHudGlitch(int duration) {
        long now = tick();
        if (now < 0) return;
        hudGlitchActive = true;
        hudGlitchEndTick = now + duration;
        // Randomly hide 1-5 HUD elements
        hudGlitchHealth = false; hudGlitchFood = false; hudGlitchArmor = false; hudGlitchExp = false; hudGlitchAir = false;
        int roll = RANDOM.nextInt(100);
        // Chooses how many elements to hide: 1 with 40%, 2 with 30%, 3 with 20%, and 4 or 5 with
        // 5% each.
        int pieces = (roll < 40) ? 1 : (roll < 70) ? 2 : (roll < 90) ? 3 : (4 + RANDOM.nextInt(2));
        List<Integer> order = new ArrayList<>(List.of(0,1,2,3,4));
        // Taking the first entries of a shuffled list picks that many distinct elements, with no
        // repeats.
        Collections.shuffle(order, RANDOM);
        for (int i = 0; i < pieces; i++) {
            switch (order.get(i)) {
                case 0 -> hudGlitchHealth = true;
                case 1 -> hudGlitchFood = true;
                case 2 -> hudGlitchArmor = true;
                case 3 -> hudGlitchExp = true;
                case 4 -> hudGlitchAir = true;
            }
        }
    }

    /** Renders a black-out in a small random rectangle on the screen for the given duration. */
    public static void triggerPartialBlackout(int width, int height, int duration) {
        // Random rect 20-40% of the screen
        int w = width / 5 + RANDOM.nextInt(Math.max(1, width / 5));
        int h = height / 5 + RANDOM.nextInt(Math.max(1, height / 5));
        // The corner is drawn from [0, width - w), which keeps the rectangle on screen. The clamp
        // to 1 avoids an exception when the rectangle fills the width.
        pbX1 = RANDOM.nextInt(Math.max(1, width - w));
        pbY1 = RANDOM.nextInt(Math.max(1, height - h));
        pbX2 = pbX1 + w;
        pbY2 = pbY1 + h;
        showPartialBlackout = true;
        // Like mouse inversion, this starts even with no level, counting from 0.
        partialBlackoutEndTick = Math.max(0, tick()) + duration;
    }

    @SubscribeEvent
    public void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        ScoutAskScreen.forgetStructures();
        // The option has to be restored here, because the hotbar pass that normally restores it
        // returns early once there is no player.
        if (mouseInvertActive) {
            Minecraft mc = Minecraft.m_91087_();
            mc.f_91066_.m_231820_().m_231514_(prevInvertYMouse);
            mouseInverted = false;
            mouseInvertActive = false;
        }
        showRedFlash = false;
        showBlackScreen = false;
        showBWMode = false;
        showInvert = false;
        showGlitchPixel = false;
        showPartialBlackout = false;
        showSkull = false;
        showColorblind = false;
        overlayText = null;
        hotbarHidden = false;
        hudGlitchActive = false;
        gradualFlipActive = false;
        cameraRoll = 0.0f;
        fovModifier = 0.0f;
        rubberbandActive = false;
        rubberbandCaptured = false;
        hotbarIllusionActive = false;
        screenFrameActive = false;
    }
}
