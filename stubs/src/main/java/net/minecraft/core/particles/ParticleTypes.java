// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.core.particles;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** The vanilla particle types the mod names, registered under their ids in BuiltInRegistries.registry("particle_type"). */
public class ParticleTypes {
    public static final SimpleParticleType f_123746_ = simple("soul");
    public static final SimpleParticleType f_123748_ = simple("happy_villager");
    public static final SimpleParticleType f_123750_ = simple("heart");
    public static final ParticleType<ItemParticleOption> f_123752_ = register("item", new ParticleType<>(false));
    public static final SimpleParticleType f_123755_ = simple("large_smoke");
    public static final SimpleParticleType f_123758_ = simple("note");
    public static final SimpleParticleType f_123760_ = simple("portal");
    public static final SimpleParticleType f_123762_ = simple("smoke");
    public static final SimpleParticleType f_123767_ = simple("totem_of_undying");
    public static final SimpleParticleType f_123769_ = simple("splash");
    public static final SimpleParticleType f_123771_ = simple("witch");
    public static final SimpleParticleType f_123792_ = simple("angry_villager");
    public static final SimpleParticleType f_123795_ = simple("bubble");
    public static final SimpleParticleType f_123797_ = simple("crit");
    public static final SimpleParticleType f_123806_ = simple("effect");
    public static final SimpleParticleType f_123809_ = simple("enchant");
    public static final SimpleParticleType f_123810_ = simple("end_rod");
    /**
     * The game builds its parameterised types with a deserializer and codec for their options;
     * these carry only the limiter flag.
     */
    public static final ParticleType<DustParticleOptions> f_123811_ = register("dust", new ParticleType<>(false));
    public static final SimpleParticleType f_123816_ = simple("fishing");

    private static SimpleParticleType simple(String id) { return register(id, new SimpleParticleType(false)); }

    private static <T extends ParticleType<?>> T register(String id, T type) {
        return BuiltInRegistries.<ParticleType<?>>registry("particle_type").register(new ResourceLocation(id), type);
    }
}
