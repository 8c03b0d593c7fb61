// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class Fluids {
    public static final Fluid f_76191_ = reg("empty", new Fluid(false));
    public static final Fluid f_76192_ = reg("flowing_water", new Fluid(false));
    public static final Fluid f_76193_ = reg("water", new Fluid(true));
    public static final Fluid f_76194_ = reg("flowing_lava", new Fluid(false));
    public static final Fluid f_76195_ = reg("lava", new Fluid(true));

    static {
        // The game loads the water and lava tags from data packs; here they are fixed when the
        // class loads.
        BuiltInRegistries.<Fluid>registry("fluid").addToTag(net.minecraft.tags.TagKey.m_203882_(BuiltInRegistries.<Fluid>registry("fluid").m_123023_(), new ResourceLocation("water")), "minecraft:water", "minecraft:flowing_water");
        BuiltInRegistries.<Fluid>registry("fluid").addToTag(net.minecraft.tags.TagKey.m_203882_(BuiltInRegistries.<Fluid>registry("fluid").m_123023_(), new ResourceLocation("lava")), "minecraft:lava", "minecraft:flowing_lava");
    }

    private static Fluid reg(String id, Fluid f) { return BuiltInRegistries.<Fluid>registry("fluid").register(new ResourceLocation(id), f); }

    static boolean same(Fluid a, Fluid b) {
        return (a == f_76192_ || a == f_76193_) && (b == f_76192_ || b == f_76193_) || (a == f_76194_ || a == f_76195_) && (b == f_76194_ || b == f_76195_);
    }
}
