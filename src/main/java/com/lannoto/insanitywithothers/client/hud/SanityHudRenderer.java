/*
 * Draws the animated sanity icon and its numeric value in the lower-left corner after each hotbar
 * overlay render, picking one of six textures by sanity band. Each call advances a shared frame
 * counter and four update methods that keep static timers and flags for shake, glitch, blink and
 * the ghost copy. All timers count render calls, not game ticks, so their rates follow the frame
 * rate. The updates run before the blink check, so a hidden frame still advances every effect. The
 * handler is an instance method, so it fires only for an instance registered on the event bus.
 */
package com.lannoto.insanitywithothers.client.hud;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.lannoto.insanitywithothers.client.ClientSanityData;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class SanityHudRenderer {

    // Icon textures, one per sanity band.
    private static final ResourceLocation SANE =
            new ResourceLocation("insanitywithothers", "textures/hud/sane.png");
    private static final ResourceLocation MEDIUM_SANITY =
            new ResourceLocation("insanitywithothers", "textures/hud/sanity_medium.png");
    private static final ResourceLocation LOW_SANITY =
            new ResourceLocation("insanitywithothers", "textures/hud/sanity_low.png");
    private static final ResourceLocation ALMOST_CRAZY =
            new ResourceLocation("insanitywithothers", "textures/hud/sanity_almost_crazy.png");
    private static final ResourceLocation CRAZY =
            new ResourceLocation("insanitywithothers", "textures/hud/sanity_broken.png");
    private static final ResourceLocation MIND_LOST =
            new ResourceLocation("insanitywithothers", "textures/hud/sanity_lost.png");

    private static final Random RANDOM = new Random();

    // Animation: the textures are vertical strips of FRAMES frames.
    private static long animTick = 0;
    private static final int FRAMES = 20;
    private static final int FRAME_SPEED = 25;

    private static final int ICON = 40;

    // Icon shake.
    private static float shakeX = 0;
    private static float shakeY = 0;
    private static int shakeTimer = 0;

    // Glitch state.
    private static boolean showGlitch = false;
    private static int glitchTimer = 0;

    // Icon briefly hidden.
    private static boolean blinkHide = false;
    private static int blinkTimer = 0;

    // Faint offset copy of the icon.
    private static boolean doubleImage = false;
    private static int doubleTimer = 0;

    @SubscribeEvent
    public void onRenderHudPost(RenderGuiOverlayEvent.Post event) {
        if (event.getOverlay() != VanillaGuiOverlay.HOTBAR.type()) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;

        renderHud(event, mc);
    }

    private void renderHud(RenderGuiOverlayEvent.Post event, Minecraft mc) {
        float sanityValue = ClientSanityData.getSanity();
        boolean deepInsanity = ClientSanityData.isDeepInsanity();
        GuiGraphics graphics = event.getGuiGraphics();

        Window window = mc.m_91268_();
        int screenWidth = window.m_85445_();
        int screenHeight = window.m_85446_();

        animTick++;

        int baseX = 10;
        // The icon sits 60 pixels above the bottom edge, and the value text goes under it.
        int baseY = screenHeight - 60;

        int iconWidth = ICON;
        int iconHeight = ICON;

        // Updaters.
        updateShake(sanityValue);
        updateGlitch(sanityValue);
        updateBlink(sanityValue);
        updateDoubleImage(sanityValue);

        // Skip drawing while the icon is blinked out.
        if (blinkHide && sanityValue < 20f) {
            return;
        }

        ResourceLocation texture = getTextureForSanity(sanityValue, deepInsanity);

        int x = baseX + Math.round(shakeX);
        int y = baseY + Math.round(shakeY);

        float alphaA = 1.0f;
        if (sanityValue < 80f) {
            alphaA = 0.925f + 0.075f * (float) Math.sin(animTick * 0.15);
        }

        float alphaB = 1.0f;
        if (sanityValue >= 80f) {
            alphaB = 0.925f + 0.075f * (float) Math.sin(animTick * 0.05);
        }

        // Faint ghost copy, offset a few pixels.
        if (doubleImage && sanityValue < 60f) {
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 0.15f);
            // The ghost uses the same animation frame as the main icon, drawn 3 pixels right and 2
            // down at 15% opacity.
            graphics.m_280163_(texture, x + 3, y + 2, 0, (int) ((animTick / FRAME_SPEED) % FRAMES) * iconHeight,
                    iconWidth, iconHeight, iconWidth, iconHeight * FRAMES);
            // Resetting the shader colour stops the 15% alpha leaking into the main icon and later
            // HUD drawing.
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        }

        // Frames advance every 25 render calls and wrap after 20. For example, animTick 530 gives
        // 530 / 25 = 21 and 21 % 20 = 1, so the strip is read from v = 40.
        int frame = (int) ((animTick / FRAME_SPEED) % FRAMES);
        int vOffset = frame * iconHeight;

        RenderSystem.setShaderTexture(0, getTextureForSanity(sanityValue, deepInsanity));
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        // The full texture is 40 by 800, so each 40-pixel slice at vOffset is one frame.
        graphics.m_280163_(getTextureForSanity(sanityValue, deepInsanity), x, y,
                0, vOffset, iconWidth, iconHeight, iconWidth, iconHeight * FRAMES);

        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);

        // At zero or below no number is drawn, and the icon is then the lost texture.
        if (sanityValue > 0) {
            int color = getSanityColor(sanityValue);
            graphics.m_280056_(mc.f_91062_,
                    String.format("%.1f/100", sanityValue),
                    x + 4, y + iconHeight + 2, color, true);
        }
    }

    private ResourceLocation getTextureForSanity(float sanity, boolean deepInsanity) {
        // Deep insanity wins over every band. Otherwise, for example, 55 falls through to
        // LOW_SANITY, and zero or below also gives MIND_LOST.
        if (deepInsanity) return MIND_LOST;
        if (sanity >= 80f) return SANE;
        if (sanity >= 60f) return MEDIUM_SANITY;
        if (sanity >= 40f) return LOW_SANITY;
        if (sanity >= 20f) return ALMOST_CRAZY;
        if (sanity > 0f)   return CRAZY;
        return MIND_LOST;
    }

    private int getSanityColor(float sanity) {
        if (sanity >= 80f) return 0xAAFFAA;
        if (sanity >= 60f) return 0xFFFF55;
        if (sanity >= 40f) return 0xFFAA00;
        if (sanity >= 20f) return 0xFF5500;
        // Anything under 20, including zero and negatives, is red.
        return 0xFF0000;
    }
    private void updateShake(float sanity) {
        shakeTimer++;

        if (sanity < 80f) {
            // Intensity grows linearly from 0 at sanity 80 to 1.5 at sanity 0. At sanity 20 it is
            // 1.125, so offsets lie within about ±0.56 and round to a one-pixel jitter, picked
            // anew every third call.
            float intensity = (80f - sanity) / 80f * 1.5f;

            if (shakeTimer % 3 == 0) {
                shakeX = (RANDOM.nextFloat() - 0.5f) * intensity;
                shakeY = (RANDOM.nextFloat() - 0.5f) * intensity;
            }
        } else {
            // At 80 and above the icon is held still.
            shakeX = 0;
            shakeY = 0;
        }
    }
    private void updateGlitch(float sanity) {
        glitchTimer++;

        if (sanity < 40f) {
            // The check interval is 40 minus sanity but never under 20: sanity 10 gives 30 calls,
            // and sanity 30 gives 20.
            int interval = (int) Math.max(20, 40 - sanity);

            if (glitchTimer % interval == 0) {
                // Each check gives a 1-in-5 chance of the glitch flag.
                showGlitch = RANDOM.nextInt(5) == 0;
            }
        } else {
            showGlitch = false;
        }
    }
    private void updateBlink(float sanity) {
        blinkTimer++;

        if (sanity < 20f) {
            if (blinkTimer % 80 == 0) {
                // Every 80 calls there is a 1-in-5 chance to hide. A hide is lifted at the next
                // multiple of 10, so one set at 160 clears at 170, 10 calls later.
                blinkHide = RANDOM.nextInt(5) == 0;
            } else if (blinkHide && blinkTimer % 10 == 0) {
                blinkHide = false;
            }
        } else {
            blinkHide = false;
        }
    }
    private void updateDoubleImage(float sanity) {
        doubleTimer++;

        if (sanity < 60f) {
            if (doubleTimer % 120 == 0) {
                // Every 120 calls there is a 1-in-5 chance of the ghost. It ends at the next
                // multiple of 40 that is not a roll, so one set at 120 clears at 160.
                doubleImage = RANDOM.nextInt(5) == 0;
            } else if (doubleImage && doubleTimer % 40 == 0) {
                doubleImage = false;
            }
        } else {
            doubleImage = false;
        }
    }
}
