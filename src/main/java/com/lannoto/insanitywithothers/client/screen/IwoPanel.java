package com.lannoto.insanitywithothers.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;
import com.lannoto.insanitywithothers.client.ClientSanityData;
import com.lannoto.insanitywithothers.client.event.MadnessVisualEffects;
import com.lannoto.insanitywithothers.core.EffectToggles;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * The mod's frame texture. {@code panel.png} is a two-by-two spritesheet of
 * 128x128 squares - four stages of cracks that appear as sanity falls
 * ({@link #stage()}). Each square is drawn nine-sliced.
 */
public final class IwoPanel
{
    public static final ResourceLocation TEXTURE =
            new ResourceLocation("insanitywithothers", "textures/gui/panel.png");
    /** Inset, in screen pixels, of the panel's frame. */
    public static final int FRAME = 5;
    /** Size of one spritesheet square in texture pixels. */
    private static final int SOURCE = 128;
    /** Nine-slice border size. */
    private static final int CORNER = 24;

    private IwoPanel()
    {
    }

    /** Draws the panel at the current crack stage. */
    public static void draw(GuiGraphics graphics, int x, int y, int w, int h)
    {
        int stage = stage();
        RenderSystem.enableBlend();
        graphics.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
        // Stage to square: 0 = (0, 0), 1 = (128, 0), 2 = (0, 128), 3 = (128, 128). Stages above 3
        // would fall outside the two-by-two sheet.
        graphics.m_280027_(TEXTURE, x, y, w, h,
                CORNER, CORNER, SOURCE, SOURCE,
                (stage % 2) * SOURCE, (stage / 2) * SOURCE);
    }

    /**
     * Fills the panel inside its top and side frame edges with a flat colour.
     */
    public static void strip(GuiGraphics graphics, int x, int y, int w, int h, int colour)
    {
        // The bottom edge is not inset; the fill runs to y + h.
        graphics.m_280509_(x + FRAME, y + FRAME, x + w - FRAME, y + h, colour);
    }

    /** Crack stage 0..3 from sanity. */
    static int stage()
    {
        if (!EffectToggles.on(EffectToggles.Effect.PANEL_CRACKS)) return 0;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || MadnessVisualEffects.visualsSuppressedFor(mc.f_91074_))
            return 0;
        float sanity = MadnessVisualEffects.debugApply(ClientSanityData.getSanity());
        // Sanity 60 and up gives 0, 40 to under 60 gives 1, 20 to under 40 gives 2, and below 20
        // gives 3. A disabled effect or no player always gives 0.
        return sanity >= 60.0F ? 0 : sanity >= 40.0F ? 1 : sanity >= 20.0F ? 2 : 3;
    }
}
