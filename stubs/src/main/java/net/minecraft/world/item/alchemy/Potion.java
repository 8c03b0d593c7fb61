// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.item.alchemy;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;

/** A kind of potion: the effects it gives. */
public class Potion {
    @Nullable private final String name;
    private final List<MobEffectInstance> effects;

    public Potion(MobEffectInstance... effects) { this(null, effects); }

    public Potion(@Nullable String name, MobEffectInstance... effects) {
        this.name = name;
        this.effects = List.of(effects);
    }

    /** byName */
    public static Potion m_43489_(String id) {
        ResourceLocation key = ResourceLocation.m_135820_(id);
        Potion p = key == null ? null : BuiltInRegistries.f_256980_.m_7745_(key);
        return p == null ? Potions.f_43598_ : p;
    }

    /** getName: prefix + the potion's name ("item.minecraft.potion.effect." + "healing") */
    public String m_43492_(String prefix) {
        ResourceLocation id = BuiltInRegistries.f_256980_.m_7981_(this);
        return prefix + (name != null ? name : id == null ? "empty" : id.m_135815_());
    }

    /** getEffects */
    public List<MobEffectInstance> m_43488_() { return effects; }
}
