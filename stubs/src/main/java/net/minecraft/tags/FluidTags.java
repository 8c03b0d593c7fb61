// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.tags;

import net.minecraft.world.level.material.Fluid;

public class FluidTags {
    public static final TagKey<Fluid> f_13131_ = TagKey.define("fluid", "water", "water", "flowing_water");
    public static final TagKey<Fluid> f_13132_ = TagKey.define("fluid", "lava", "lava", "flowing_lava");
}
