// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level.storage;

import net.minecraft.world.level.levelgen.WorldOptions;

/** The world's saved settings. */
public interface WorldData {
    /** worldGenOptions */
    WorldOptions m_246337_();
}
