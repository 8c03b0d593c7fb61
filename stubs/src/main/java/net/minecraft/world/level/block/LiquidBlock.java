// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.Fluid;

/** Water or lava standing in the world (no flowing in this stand-in). */
public class LiquidBlock extends Block {
    private final Fluid fluid;

    public LiquidBlock(Fluid fluid) { this.fluid = fluid; }

    public Fluid fluid() { return fluid; }
}
