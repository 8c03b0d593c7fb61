// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level;

/** Anything with a build height range (levels). */
public interface LevelHeightAccessor {
    /** getMinBuildHeight */
    default int m_141937_() { return -64; }
    /** getMaxBuildHeight */
    default int m_151558_() { return 320; }
}
