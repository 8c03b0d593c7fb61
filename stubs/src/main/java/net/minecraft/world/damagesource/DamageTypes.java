// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Keys of the vanilla damage types; each type is registered under its id. */
public class DamageTypes {
    private static final Registry<DamageType> REGISTRY = BuiltInRegistries.registry("damage_type");

    public static final ResourceKey<DamageType> f_268515_ = key("magic", "magic");
    public static final ResourceKey<DamageType> f_268530_ = key("indirect_magic", "indirectMagic");
    public static final ResourceKey<DamageType> f_268464_ = key("mob_attack", "mob");
    public static final ResourceKey<DamageType> f_268566_ = key("player_attack", "player");
    public static final ResourceKey<DamageType> f_268739_ = key("arrow", "arrow");
    public static final ResourceKey<DamageType> f_268671_ = key("fall", "fall");
    public static final ResourceKey<DamageType> f_268433_ = key("generic", "generic");
    public static final ResourceKey<DamageType> f_287009_ = key("generic_kill", "genericKill");
    public static final ResourceKey<DamageType> f_268631_ = key("in_fire", "inFire");
    public static final ResourceKey<DamageType> f_268468_ = key("on_fire", "onFire");
    public static final ResourceKey<DamageType> f_268612_ = key("in_wall", "inWall");
    public static final ResourceKey<DamageType> f_268546_ = key("lava", "lava");
    public static final ResourceKey<DamageType> f_268669_ = key("drown", "drown");
    public static final ResourceKey<DamageType> f_268556_ = key("thorns", "thorns");

    private static ResourceKey<DamageType> key(String id, String msgId) {
        ResourceLocation loc = new ResourceLocation("minecraft", id);
        // Registering a type as each key is made happens only in this stub; the game's class just
        // names keys, and types load from data with per-type values, not 0.1 for all.
        REGISTRY.register(loc, new DamageType(msgId, 0.1F));
        return ResourceKey.m_135785_(REGISTRY.m_123023_(), loc);
    }
}
