// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level.storage;

import net.minecraft.world.level.levelgen.WorldOptions;

/** The world's settings as the server keeps them. */
public class PrimaryLevelData implements WorldData {
    private final WorldOptions options;

    public PrimaryLevelData(long seed) { this.options = new WorldOptions(seed); }

    @Override public WorldOptions m_246337_() { return options; }
}
