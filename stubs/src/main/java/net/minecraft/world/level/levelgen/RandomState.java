// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level.levelgen;

/** The generator's noise state (nothing to hold for the flat world). */
public class RandomState {
}
