// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.entity.ai.control;

/** Something a mob's AI ticks each tick. */
public interface Control {
}
