// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/**
 * Only these twenty-three potions are registered, with the game's durations and amplifiers; the
 * game also registers others, such as awkward, night vision, fire resistance and leaping, whose
 * ids are absent from the potion registry in this stub.
 */
public class Potions {
    /** EMPTY */
    public static final Potion f_43598_ = register("empty", new Potion());
    /** WATER */
    public static final Potion f_43599_ = register("water", new Potion());
    /** SWIFTNESS, LONG_, STRONG_ */
    public static final Potion f_43612_ = register("swiftness", "swiftness", MobEffects.f_19596_, 3600, 0);
    public static final Potion f_43613_ = register("long_swiftness", "swiftness", MobEffects.f_19596_, 9600, 0);
    public static final Potion f_43614_ = register("strong_swiftness", "swiftness", MobEffects.f_19596_, 1800, 1);
    /** SLOWNESS, LONG_, STRONG_ */
    public static final Potion f_43615_ = register("slowness", "slowness", MobEffects.f_19597_, 1800, 0);
    public static final Potion f_43616_ = register("long_slowness", "slowness", MobEffects.f_19597_, 4800, 0);
    public static final Potion f_43617_ = register("strong_slowness", "slowness", MobEffects.f_19597_, 400, 3);
    /** HEALING, STRONG_ */
    public static final Potion f_43623_ = register("healing", "healing", MobEffects.f_19601_, 1, 0);
    public static final Potion f_43581_ = register("strong_healing", "healing", MobEffects.f_19601_, 1, 1);
    /** HARMING, STRONG_ */
    public static final Potion f_43582_ = register("harming", "harming", MobEffects.f_19602_, 1, 0);
    public static final Potion f_43583_ = register("strong_harming", "harming", MobEffects.f_19602_, 1, 1);
    /** POISON, LONG_, STRONG_ */
    public static final Potion f_43584_ = register("poison", "poison", MobEffects.f_19614_, 900, 0);
    public static final Potion f_43585_ = register("long_poison", "poison", MobEffects.f_19614_, 1800, 0);
    public static final Potion f_43586_ = register("strong_poison", "poison", MobEffects.f_19614_, 432, 1);
    /** REGENERATION, LONG_, STRONG_ */
    public static final Potion f_43587_ = register("regeneration", "regeneration", MobEffects.f_19605_, 900, 0);
    public static final Potion f_43588_ = register("long_regeneration", "regeneration", MobEffects.f_19605_, 1800, 0);
    public static final Potion f_43589_ = register("strong_regeneration", "regeneration", MobEffects.f_19605_, 450, 1);
    /** STRENGTH, LONG_, STRONG_ */
    public static final Potion f_43590_ = register("strength", "strength", MobEffects.f_19600_, 3600, 0);
    public static final Potion f_43591_ = register("long_strength", "strength", MobEffects.f_19600_, 9600, 0);
    public static final Potion f_43592_ = register("strong_strength", "strength", MobEffects.f_19600_, 1800, 1);
    /** WEAKNESS, LONG_ */
    public static final Potion f_43593_ = register("weakness", "weakness", MobEffects.f_19613_, 1800, 0);
    public static final Potion f_43594_ = register("long_weakness", "weakness", MobEffects.f_19613_, 4800, 0);

    private static Potion register(String id, String name, MobEffect effect, int duration, int amplifier) {
        return register(id, new Potion(name, new MobEffectInstance(effect, duration, amplifier)));
    }

    private static Potion register(String id, Potion potion) {
        return Registry.m_122965_(BuiltInRegistries.f_256980_, new ResourceLocation("minecraft", id), potion);
    }
}
