/*
 * Registers the Angels mod's content with the mimic systems: wood and dirt types tied to its
 * biomes, ores, an elite block family, gear tiers and armour set bonuses, creature stances and
 * faction drops, and biome hazards. Every block, item, effect, biome and entity type is resolved
 * through ModCompat by the mod id and a path. Small helpers turn lists of paths into ordered sets.
 * init runs each registration group once, in a fixed order; set bonuses are registered after the
 * gear tiers and worn set whose ids they name.
 */
package com.lannoto.insanitywithothers.common.compat;

import com.lannoto.insanitywithothers.common.entity.building.MimicStyle;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.biome.Biome;

/**
 * Only static members, and the private constructor stops instances, so everything is reached
 * through init.
 */
public final class AngelsCompat {

    /**
     * Namespace that item, block and biome use for every lookup; effects, the wood log line and
     * the faction lookups pass the same "angels" text as a literal instead.
     */
    public static final String MOD_ID = "angels";

    private AngelsCompat() {}

    public static void init() {
        // Counts the wood types that registered; reg adds 1 for each success, so all eight
        // succeeding logs 8, and a single refusal logs 7.
        int wood = 0;
        wood += reg("TARLAZA", "tarlaza", false, biomes("angelic_biome"));
        wood += reg("INATAURUS", "inataurus", false, biomes("golden_forest_biome", "angelic_forest_biome"));
        wood += reg("PAS", "pas", false, biomes("magic_forest"));
        wood += reg("ZYT", "zyt", false, biomes("magic_forest", "magic_plains"));
        wood += reg("ZSAIKNA", "zsaikna", false, biomes("weak_forest", "weak_huge_forest"));
        wood += reg("GLASS", "glass", false, biomes("glass_biome"));
        // Only SHADOW and BLOOD pass true for the restricted flag; the other six pass false.
        wood += reg("SHADOW", "shadow", true, biomes("shadow_biome"));
        wood += reg("BLOOD", "blood", true, biomes("blood_biome", "blood_hills"));
        ModCompat.log("angels", wood);
        earth();
        ores();
        elite();
        gear();
        setBonuses();
        factions();
        hazards();
    }

    // ── The hazards inside Shadow ──────────────────────────────────────────
    private static void hazards() {
        // The shadow biomes and the ash hole count as dread biomes.
        for (ResourceKey<Biome> b : biomes("shadow_biome", "shadow_plains_biome",
                "shadow_mountain", "ash_hole")) {
            ModCompat.registerDreadBiome(b);
        }
        // Ash in the ash hole, answered by the feet slot.
        ModCompat.registerHazard("ANGELS_ASH", EquipmentSlot.FEET,
                blocks("ash"), biomes("ash_hole"), null, null,
                "ash scorches bare feet");
        // The shadow curse in the shadow biomes, tied to the shadow_consume
        // effect and the darkness items, answered by the head slot.
        ModCompat.registerHazard("ANGELS_SHADOW_CURSE", EquipmentSlot.HEAD,
                null, biomes("shadow_biome", "shadow_plains_biome", "shadow_mountain"),
                effects("shadow_consume"),
                items("the_darkness", "the_darkness_item"),
                "the shadow curse sets an uncovered head alight in daylight");


        // A single item with the reason text that goes with it; it is not tied to a slot, biome or
        // effect as the hazards above are.
        ModCompat.registerShunnedItem(item("hurtful_flower"),
                "carrying it calls lightning on you every 15s, and no armour stops it");
    }

    /** Items from this mod by path. */
    private static java.util.Set<Item> items(String... paths) {
        // A LinkedHashSet keeps the paths in the order given and collapses a repeated path into
        // one entry.
        java.util.Set<Item> out = new java.util.LinkedHashSet<>();
        for (String p : paths) out.add(item(p));
        return out;
    }

    private static java.util.Set<net.minecraft.world.level.block.Block> blocks(String... paths) {
        java.util.Set<net.minecraft.world.level.block.Block> out = new java.util.LinkedHashSet<>();
        for (String p : paths) out.add(block(p));
        return out;
    }

    /**
     * Resolves each path as a MobEffect under "angels", the same text as MOD_ID.
     */
    private static java.util.Set<net.minecraft.world.effect.MobEffect> effects(String... paths) {
        java.util.Set<net.minecraft.world.effect.MobEffect> out = new java.util.LinkedHashSet<>();
        for (String p : paths) out.add(ModCompat.effect("angels", p));
        return out;
    }

    /** Which Angels mobs hunt hostile mimics, which hunt peaceful ones, and which stay neutral. */
    private static void factions() {
        // Eleven angel-side creatures; on joining a level, CompatFactionHandler gives each a goal
        // that targets live mimics that isHuntedByStance says this stance hunts.
        for (String id : new String[] { "angel_normal", "angel_commando", "angel_siren",
                "angelic_snake", "archangel", "banshee", "medical_angel",
                "serpenteadora", "vengadora", "enizt", "angel_skeleton" }) {
            ModCompat.registerStance(ModCompat.entityType("angels", id), ModCompat.Stance.HUNTS_HOSTILE);
        }
        for (String id : new String[] { "normal_demon", "demon_berserker", "demonic_moralizer",
                "archdemon", "sucubo", "cancerberus", "demonic_minion", "stealer_minion",
                "taj_traitz_mounted" }) {
            // Nine demon-side creatures get the peaceful-hunting stance and receive the same kind
            // of targeting goal, filtered by their own stance.
            ModCompat.registerStance(ModCompat.entityType("angels", id), ModCompat.Stance.HUNTS_PEACEFUL);
        }
        for (String id : new String[] { "normal_noitrar", "spitroler", "seeker", "robot_stakness",
                "drone", "glass_creature", "dwarf" }) {
            // Seven neutral creatures get no hunting goal, and CompatFactionHandler cancels any
            // targeting of a mimic by them unless that mimic was the last to hurt them.
            ModCompat.registerStance(ModCompat.entityType("angels", id), ModCompat.Stance.NEUTRAL);
        }
        // Each hunting camp has a drop of its own: angels leave tears, demons leave blood.
        ModCompat.registerFactionDrop(ModCompat.Stance.HUNTS_HOSTILE, item("angels_tears"));
        ModCompat.registerFactionDrop(ModCompat.Stance.HUNTS_PEACEFUL, item("blood"));
    }

    // ── Gear tiers ────────────────────────────────────────────────────────────
    private static void gear() {
        // Each tier is an id, an ingot, a flag, then pickaxe, sword, axe and four armour pieces in
        // the order helmet, chest, legs, feet; only this tier passes false for the flag.
        ModCompat.registerGearTier("ANGELS_NIVEDIUM", item("nivedium_ingot"), false,
                item("nivedium_pickaxe"), item("nivedium_sword"), item("nivedium_axe"),
                item("nivedium_helmet"), item("nivedium_chest"), item("nivedium_legs"), item("nivedium_feet"));
        // The other four tiers sit under the definitive_minerals/ folder; their paths, leggins
        // included, are passed exactly as written, because each one is a registry key.
        ModCompat.registerGearTier("ANGELS_REAL", item("definitive_minerals/real_ingot"), true,
                item("definitive_minerals/real_pickaxe"), item("definitive_minerals/real_sword"),
                item("definitive_minerals/real_axe"), item("definitive_minerals/real_helmet"),
                item("definitive_minerals/real_chestplate"), item("definitive_minerals/real_leggins"),
                item("definitive_minerals/real_boots"));
        ModCompat.registerGearTier("ANGELS_TRUE_SHADOW", item("definitive_minerals/true_shadow_ingot"), true,
                item("definitive_minerals/true_shadow_pickaxe"), item("definitive_minerals/true_shadow_sword"),
                item("definitive_minerals/true_shadow_axe"), item("definitive_minerals/true_shadow_helmet"),
                item("definitive_minerals/true_shadow_chestplate"), item("definitive_minerals/true_shadow_leggins"),
                item("definitive_minerals/true_shadow_boots"));
        ModCompat.registerGearTier("ANGELS_DEMON", item("definitive_minerals/demon_ingot"), true,
                item("definitive_minerals/demon_pickaxe"), item("definitive_minerals/demon_sword"),
                item("definitive_minerals/demon_axe"), item("definitive_minerals/demon_helmet"),
                item("definitive_minerals/demon_chestplate"), item("definitive_minerals/demon_leggins"),
                item("definitive_minerals/demon_boots"));
        ModCompat.registerGearTier("ANGELS_ANGELIC", item("definitive_minerals/angelic_ingot"), true,
                item("definitive_minerals/angelic_pickaxe"), item("definitive_minerals/angelic_sword"),
                item("definitive_minerals/angelic_axe"), item("definitive_minerals/angelic_helmet"),
                item("definitive_minerals/angelic_chestplate"), item("definitive_minerals/angelic_leggins"),
                item("definitive_minerals/angelic_boots"));
    }

    // ── Elite block family ────────────────────────────────────────────────────
    private static void elite() {
        // The fourth block slot is left null, and the count 16 is passed to the elite family as
        // given.
        MimicStyle.EliteType.register("ANGELS_DATRINAMIUN",
                block("datrinamiun_bricks"), block("datrinamiun_block"),
                block("nivedium_block"), null, block("datrinamiun_nivedium_block"),
                block("datrinamiun_glass"), item("datrinamiun"), 16);
    }

    // ── Armour set bonuses ────────────────────────────────────────────────────
    private static void setBonuses() {
        // The effects are read into locals once, so that regen can be reused by both the REAL and
        // the ANGELIC bonuses.
        net.minecraft.world.effect.MobEffect slowness = net.minecraft.world.effect.MobEffects.f_19597_;
        net.minecraft.world.effect.MobEffect digSlow = net.minecraft.world.effect.MobEffects.f_19599_;
        net.minecraft.world.effect.MobEffect regen = net.minecraft.world.effect.MobEffects.f_19605_;
        net.minecraft.world.effect.MobEffect resistance = net.minecraft.world.effect.MobEffects.f_19606_;

        // One tier id can collect several bonuses: ANGELS_REAL gets three, one with 4 and two with
        // 2 as the second argument, while ANGELS_ANGELIC gets four, all with 4.
        ModCompat.registerSetBonus("ANGELS_NIVEDIUM", 4, resistance, 0, false);

        ModCompat.registerSetBonus("ANGELS_REAL", 4, slowness, 1, true);
        ModCompat.registerSetBonus("ANGELS_REAL", 2, digSlow, 0, true);
        ModCompat.registerSetBonus("ANGELS_REAL", 2, regen, 0, false);

        ModCompat.registerSetBonus("ANGELS_ANGELIC", 4, net.minecraft.world.effect.MobEffects.f_19596_, 1, false);
        ModCompat.registerSetBonus("ANGELS_ANGELIC", 4, regen, 0, false);
        ModCompat.registerSetBonus("ANGELS_ANGELIC", 4, net.minecraft.world.effect.MobEffects.f_19603_, 1, false);
        ModCompat.registerSetBonus("ANGELS_ANGELIC", 4, net.minecraft.world.effect.MobEffects.f_19613_, 0, true);

        ModCompat.registerSetBonus("ANGELS_DEMON", 2, net.minecraft.world.effect.MobEffects.f_19600_, 0, false);

        // The shadow armour is a worn set without a gear tier.
        ModCompat.registerWornSet("ANGELS_SHADOW",
                item("shadow_helmet"), item("shadow_chest"), item("shadow_legs"), item("shadow_feet"));
        // The curse effect is looked up by name and may be missing.
        net.minecraft.world.effect.MobEffect shadowCurse =
                ModCompat.effect("angels", "shadow_consume");
        // The bonus is skipped, not registered with a null effect, when the shadow_consume lookup
        // finds nothing.
        if (shadowCurse != null) {
            ModCompat.registerSetBonus("ANGELS_SHADOW", 4, shadowCurse, 0, false);
        }
    }

    /** An item of this mod by path. */
    private static net.minecraft.world.item.Item item(String path) {
        // Shared path-to-item lookup that every item reference in this class goes through.
        return ModCompat.item(MOD_ID, path);
    }

    // ── Ores ──────────────────────────────────────────────────────────────────
    private static void ores() {
        // Nine ore blocks, each passed on alone; reusing the block helper keeps them in the same
        // namespace as the wood and dirt.
        for (String id : new String[] {
                "nivedium_ore", "datrinamiun_ore", "angels_coal_ore", "iszaution_ore",
                "blood_ore", "bloody_essence_ore", "golden_essence_ore",
                "tear_essence_ore", "true_shadow_essence_ore" }) {
            ModCompat.registerOre(block(id));
        }
    }

    // ── Dirt types and the biomes they belong to ──────────────────────────────
    private static void earth() {
        // Each dirt type is a block, a null second block and its home biomes; ANGELS_ANGELIC and
        // ANGELS_SHADOW reuse ids from the gear and set-bonus registrations, but in the EarthType
        // registry.
        MimicStyle.EarthType.register("ANGELS_ANGELIC",
                block("angels_dirt"), null,
                biomes("angelic_biome", "angelic_forest_biome", "angelic_big_forest_biome",
                       "angelic_plains", "angelic_mountain", "angelic_city"));
        MimicStyle.EarthType.register("ANGELS_SHADOW",
                block("shadow_dirt"), null,
                biomes("shadow_biome", "shadow_plains_biome", "shadow_mountain"));
        MimicStyle.EarthType.register("ANGELS_GLASS",
                block("glass_dirt"), null, biomes("glass_biome", "glass_mountain_biome"));
        MimicStyle.EarthType.register("ANGELS_WEAK",
                block("weak_dirt"), null, biomes("weak_forest", "weak_huge_forest", "weak_plains"));
    }

    /**
     * Builds one wood family from a shared prefix: for prefix "zyt" it looks up zyt_planks,
     * zyt_log, zyt_slab, zyt_stairs, zyt_door, zyt_fence and zyt_sapling, then registers them as
     * ANGELS_ZYT.
     */
    private static int reg(String id, String prefix, boolean restricted, Set<ResourceKey<Biome>> homes) {
        net.minecraft.world.level.block.Block planks = block(prefix + "_planks");
        net.minecraft.world.level.block.Block log = block(prefix + "_log");
        net.minecraft.world.level.block.Block slab = block(prefix + "_slab");
        net.minecraft.world.level.block.Block stairs = block(prefix + "_stairs");
        net.minecraft.world.level.block.Block door = block(prefix + "_door");
        net.minecraft.world.level.block.Block fence = block(prefix + "_fence");
        net.minecraft.world.level.block.Block sapling = block(prefix + "_sapling");
        // Returns 1 when WoodType.register gives back a non-null result and 0 otherwise; init sums
        // these values for its log line.
        return MimicStyle.WoodType.register("ANGELS_" + id, planks, log, slab, stairs,
                door, fence, sapling, null, false, restricted, homes) != null ? 1 : 0;
    }

    /**
     * The block counterpart of item, used by reg, elite, ores, earth and the hazard block sets.
     */
    private static net.minecraft.world.level.block.Block block(String path) {
        return ModCompat.block(MOD_ID, path);
    }

    /**
     * Ordered biome set; duplicates such as magic_forest, which appears in two wood types' calls,
     * are separate sets per call, so sharing a biome across types is allowed.
     */
    private static Set<ResourceKey<Biome>> biomes(String... paths) {
        Set<ResourceKey<Biome>> out = new LinkedHashSet<>();
        for (String p : paths) out.add(ModCompat.biome(MOD_ID, p));
        return out;
    }
}
