// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level.levelgen.structure;

/** A structure kind (none are placed in the flat world). */
public class Structure {
}
