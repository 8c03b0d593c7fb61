// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package com.mojang.blaze3d.systems;

import net.minecraft.resources.ResourceLocation;

/** Render state. Nothing is drawn; the state is only kept so it can be read back. */
public class RenderSystem {
    private static final float[] SHADER_COLOR = {1.0F, 1.0F, 1.0F, 1.0F};
    private static final ResourceLocation[] SHADER_TEXTURES = new ResourceLocation[12];
    private static boolean blend;
    private static boolean depthTest;

    private RenderSystem() {}

    public static void enableBlend() { blend = true; }

    public static void disableBlend() { blend = false; }

    /**
     * Does nothing here; the game sets the blend function to source alpha over one minus source
     * alpha.
     */
    public static void defaultBlendFunc() {}

    public static void enableDepthTest() { depthTest = true; }

    public static void disableDepthTest() { depthTest = false; }

    public static void setShaderColor(float r, float g, float b, float a) {
        SHADER_COLOR[0] = r;
        SHADER_COLOR[1] = g;
        SHADER_COLOR[2] = b;
        SHADER_COLOR[3] = a;
    }

    public static float[] getShaderColor() { return SHADER_COLOR.clone(); }

    public static void setShaderTexture(int unit, ResourceLocation texture) {
        if (unit >= 0 && unit < SHADER_TEXTURES.length) SHADER_TEXTURES[unit] = texture;
    }

    public static ResourceLocation getShaderTexture(int unit) { return SHADER_TEXTURES[unit]; }

    public static boolean isBlendEnabled() { return blend; }

    public static boolean isDepthTestEnabled() { return depthTest; }
}
