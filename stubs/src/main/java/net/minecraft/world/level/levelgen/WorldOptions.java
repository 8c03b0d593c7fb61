// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level.levelgen;

/** The world's creation options: here only its seed. */
public class WorldOptions {
    private final long seed;

    public WorldOptions(long seed) { this.seed = seed; }

    /** seed */
    public long m_245499_() { return seed; }
}
