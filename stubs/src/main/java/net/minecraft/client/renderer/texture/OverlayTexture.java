// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.client.renderer.texture;

/** Packed overlay coordinates (hurt flash, white flash). */
public class OverlayTexture {
    /** NO_OVERLAY: u 0, v 10 packed. */
    public static final int f_118083_ = m_118093_(0, 10);

    private OverlayTexture() {}

    /** pack */
    public static int m_118093_(int u, int v) {
        return u | v << 16;
    }
}
