// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Only these six enchantments are registered, while the game registers many more, such as smite or
 * efficiency, which are absent from the registry in this stub.
 */
public class Enchantments {
    /** ALL_DAMAGE_PROTECTION */
    public static final Enchantment f_44965_ = register("protection", 4);
    /** FIRE_PROTECTION */
    public static final Enchantment f_44966_ = register("fire_protection", 4);
    /** FALL_PROTECTION */
    public static final Enchantment f_44967_ = register("feather_falling", 4);
    /** BLAST_PROTECTION */
    public static final Enchantment f_44968_ = register("blast_protection", 4);
    /** PROJECTILE_PROTECTION */
    public static final Enchantment f_44969_ = register("projectile_protection", 4);
    /** SHARPNESS */
    public static final Enchantment f_44977_ = register("sharpness", 5);

    private static Enchantment register(String id, int maxLevel) {
        return Registry.m_122965_(BuiltInRegistries.f_256876_, new ResourceLocation("minecraft", id), new Enchantment(maxLevel));
    }
}
