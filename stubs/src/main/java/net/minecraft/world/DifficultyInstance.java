// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world;

/** How hard the world is at a place and time (normal difficulty in the stand-in). */
public class DifficultyInstance {
    private final float effective;

    public DifficultyInstance(long dayTime, long chunkInhabitedTime, float moonBrightness) {
        float base = 2.0F; // normal
        float f = 0.75F + Math.min(Math.max((dayTime - 72000.0F) / 1440000.0F, 0.0F), 1.0F) * 0.25F;
        this.effective = base * f;
    }

    /** getEffectiveDifficulty */
    public float m_19056_() { return effective; }

    /** getSpecialMultiplier */
    public float m_19057_() { return effective < 2.0F ? 0.0F : effective > 4.0F ? 1.0F : (effective - 2.0F) / 2.0F; }

    /** isHard */
    public boolean m_19049_(float f) { return effective > f; }
}
