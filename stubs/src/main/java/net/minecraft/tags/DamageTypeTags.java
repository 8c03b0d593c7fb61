// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.tags;

import net.minecraft.world.damagesource.DamageType;

/** Damage type tags; members are damage type ids in BuiltInRegistries.registry("damage_type"). */
public class DamageTypeTags {
    public static final TagKey<DamageType> f_268738_ = t("bypasses_invulnerability", "out_of_world", "generic_kill");
    public static final TagKey<DamageType> f_268745_ = t("is_fire", "in_fire", "on_fire", "lava", "hot_floor", "fireball", "unattributed_fireball");

    private static TagKey<DamageType> t(String name, String... members) { return TagKey.define("damage_type", name, members); }
}
