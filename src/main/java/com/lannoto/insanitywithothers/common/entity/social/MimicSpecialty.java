package com.lannoto.insanitywithothers.common.entity.social;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.core.LevelConfig;

import java.util.Locale;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * MimicSpecialty — a mimic's trained ability grows with its level.
 *
 * <p>Every role-specialty is a per-tier increment to a probability or an
 * amount, not a fixed number. Each whole tier of levels adds on top of the
 * previous ones.
 *
 * <p>Per-tier values are read from {@link LevelConfig}. The level-based part of
 * every specialty is skipped when the {@link LevelConfig#enabled()} master
 * switch is off.
 *
 * <p>Two helpers do the work: {@link #stacked(int, double)} (a linear value
 * growing with level) and {@link #roll(PlayerMimic, double)} (a chance rolled
 * against a level-growing probability). Each role-method returns a plain
 * primitive.
 */
public final class MimicSpecialty {

    /**
     * Static helpers only, so no instances.
     */
    private MimicSpecialty() {}

    /** Levels per tier (read live from config, 25 if it cannot be read). */
    private static int tierSize() {
        // Any failure to read the value, such as the config not being loaded yet, falls back to
        // 25.
        try { return LevelConfig.SPECIALTY_TIER.get(); } catch (Exception ignored) { return 25; }
    }

    /** Whole tiers earned at {@code level}; 0 if tierSize is zero or negative. */
    private static int tiers(int level) {
        int t = tierSize();
        // Integer division keeps only whole tiers. For example, with 25 levels a tier, level 74
        // gives 2 tiers and level 24 gives 0. A negative level counts as 0.
        return t <= 0 ? 0 : Math.max(0, level) / t;
    }

    /** @param perTier the per-tier value (a probability chance or an amount) */
    public static double stacked(int level, double perTier) {
        return tiers(level) * perTier;
    }

    /** Trait-free convenience — the bare role specialty. */
    public static boolean roll(PlayerMimic mimic, double perTier) {
        return roll(mimic, perTier, 0.0);
    }

    /**
     * {@code true} with probability (level-growing specialty chance + the worker's
     * trait bonus). Logs each time it fires.
     * The specialty part is skipped when the level master is off; the trait part
     * still applies.
     */
    public static boolean roll(PlayerMimic mimic, double perTier, double traitChance) {
        if (mimic == null) return false;
        // With the level master off, only the trait part counts, so a mimic with a trait bonus can
        // still fire.
        double chance = (LevelConfig.enabled() ? stacked(mimic.getLevel(), perTier) : 0.0) + traitChance;
        // Zero or negative combined chance returns before any draw and before logging.
        if (chance <= 0.0) return false;
        // A chance of 1 or more fires without consulting m_217043_(), so a large trait bonus or
        // many tiers always succeed.
        boolean fires = chance >= 1.0 || mimic.m_217043_().m_188500_() < chance;
        if (fires) IWOMod.LOGGER.info(
                "[Specialty] {} ({}) — its specialty fired at level {} ({}% a tier)",
                mimic.getBaseName(), mimic.getRole(), mimic.getLevel(), Math.round(perTier * 100));
        return fires;
    }

    // ---- Role specialties — a per-tier bump on top of a base (tunable via LevelConfig) ----

    /** Miner — a level-growing chance (plus the trait bonus) to double an ore. */
    public static boolean minerDoublesOre(PlayerMimic mimic) {
        if (mimic == null || mimic.getRole() != MimicRole.MINER) return false;
        return roll(mimic, cfg(LevelConfig.MINER_DOUBLE_ORE_PER_TIER, 0.10), mimic.traitYieldChance());
    }

    /** Farmer — a level-growing chance (plus the trait bonus) to double a crop. */
    public static boolean farmerDoublesCrop(PlayerMimic mimic) {
        if (mimic == null || mimic.getRole() != MimicRole.FARMER) return false;
        return roll(mimic, cfg(LevelConfig.FARMER_DOUBLE_CROP_PER_TIER, 0.15), mimic.traitYieldChance());
    }

    /** Healer — bonus health from level (stacks per tier; 0 below the first) PLUS the trait's heal bonus, for any mimic. */
    public static float healerBonusHp(PlayerMimic mimic) {
        if (mimic == null) return 0f;
        // The level part applies only to HEALER with leveling on. The trait heal bonus is added
        // for every mimic.
        float lvl = (mimic.getRole() == MimicRole.HEALER && LevelConfig.enabled())
                ? (float) stacked(mimic.getLevel(), cfg(LevelConfig.HEALER_BONUS_HP_PER_TIER, 2.0)) : 0f;
        return lvl + mimic.traitHealBonus();
    }

    /** Lumberjack — a level-growing chance (plus the trait bonus) to double a log. */
    public static boolean lumberjackDoublesWood(PlayerMimic mimic) {
        if (mimic == null || mimic.getRole() != MimicRole.LUMBERJACK) return false;
        return roll(mimic, cfg(LevelConfig.LUMBERJACK_DOUBLE_WOOD_PER_TIER, 0.15), mimic.traitYieldChance());
    }

    /** Fisher — a level-growing chance (plus the trait bonus) for an extra catch. */
    public static boolean fisherCatchesExtra(PlayerMimic mimic) {
        if (mimic == null || mimic.getRole() != MimicRole.FISHER) return false;
        return roll(mimic, cfg(LevelConfig.FISHER_EXTRA_CATCH_PER_TIER, 0.10), mimic.traitYieldChance());
    }

    /** Florist — a level-growing chance (plus the trait bonus) to double a flower. */
    public static boolean floristDoublesFlower(PlayerMimic mimic) {
        if (mimic == null || mimic.getRole() != MimicRole.FLORIST) return false;
        return roll(mimic, cfg(LevelConfig.FLORIST_DOUBLE_FLOWER_PER_TIER, 0.15), mimic.traitYieldChance());
    }

    /** Hunter — a level-growing chance to double the loot. */
    public static boolean hunterDoublesDrops(PlayerMimic mimic) {
        if (mimic == null || mimic.getRole() != MimicRole.HUNTER) return false;
        return roll(mimic, cfg(LevelConfig.HUNTER_BONUS_DROP_PER_TIER, 0.15));
    }

    /** Scholar — extra mood bonus from level; 0 below the first tier. */
    public static int scholarBonusMood(PlayerMimic mimic) {
        if (mimic == null || mimic.getRole() != MimicRole.SCHOLAR || !LevelConfig.enabled()) return 0;
        return (int) Math.round(stacked(mimic.getLevel(), cfgInt(LevelConfig.SCHOLAR_MOOD_PER_TIER, 1)));
    }

    /** Bard — extra mood bonus from level; 0 below the first tier. */
    public static int bardBonusMood(PlayerMimic mimic) {
        if (mimic == null || mimic.getRole() != MimicRole.BARD || !LevelConfig.enabled()) return 0;
        return (int) Math.round(stacked(mimic.getLevel(), cfgInt(LevelConfig.BARD_MOOD_PER_TIER, 1)));
    }

    /**
     * Guard/Leader — extra blocks of catch reach from level. Stacks per tier;
     * 0 below the first tier. Applies to Guard AND Leader.
     */
    public static double guardExtraCatchRange(PlayerMimic mimic) {
        if (mimic == null || !LevelConfig.enabled()) return 0;
        if (mimic.getRole() != MimicRole.GUARD && mimic.getRole() != MimicRole.LEADER) return 0;
        return stacked(mimic.getLevel(), cfg(LevelConfig.GUARD_CATCH_RANGE_PER_TIER, 1.5));
    }

    /**
     * Blacksmith — material saving fraction from level. 0 below the first
     * tier; stacks per tier, capped at 90%.
     */
    public static double blacksmithMaterialSaving(PlayerMimic mimic) {
        if (mimic == null || mimic.getRole() != MimicRole.BLACKSMITH || !LevelConfig.enabled()) return 0;
        return Math.min(0.9, stacked(mimic.getLevel(), cfg(LevelConfig.BLACKSMITH_MATERIAL_SAVE_PER_TIER, 0.10)));
    }

    /**
     * Stable Master — fraction taken off a horse-work cooldown from level.
     * 0 below the first tier; stacks per tier, capped at 90% so a cooldown is never instant.
     */
    public static double stableSpeedBonus(PlayerMimic mimic) {
        if (mimic == null || mimic.getRole() != MimicRole.STABLE_MASTER || !LevelConfig.enabled()) return 0;
        return Math.min(0.9, stacked(mimic.getLevel(), cfg(LevelConfig.STABLE_SPEED_PER_TIER, 0.15)));
    }

    /** Stable Master — the adjusted horse-work cooldown (ticks), sped up by level, never below 5. */
    public static int stableTicks(PlayerMimic mimic, int baseTicks) {
        // The 5-tick floor applies even when baseTicks is already below 5. For example, base 100
        // with a 0.3 bonus gives 70.
        return Math.max(5, (int) Math.round(baseTicks * (1.0 - stableSpeedBonus(mimic))));
    }

    /**
     * Crafter — a level-growing chance (plus any mimic's trait bonus)
     * that a craft costs no material this time.
     */
    public static boolean crafterSavesMaterial(PlayerMimic mimic) {
        if (mimic == null) return false;
        // Other roles roll with a per-tier value of 0, so only their trait craft-save chance can
        // fire.
        double lvl = (mimic.getRole() == MimicRole.CRAFTER)
                ? cfg(LevelConfig.CRAFTER_MATERIAL_SAVE_PER_TIER, 0.05) : 0.0;
        return roll(mimic, lvl, mimic.traitCraftSaveChance());
    }

    /**
     * Cook — bonus buff ticks from level. Stacks per tier; 0 below the first tier.
     */
    public static int cookBonusBuffTicks(PlayerMimic cook) {
        if (cook == null || cook.getRole() != MimicRole.COOK || !LevelConfig.enabled()) return 0;
        // Config holds seconds and the result is in ticks at 20 a second. For example, with 25
        // levels a tier, level 50 gives 2 × 15 s = 30 s, which is 600 ticks.
        return (int) Math.round(stacked(cook.getLevel(), cfgInt(LevelConfig.COOK_BUFF_SECONDS_PER_TIER, 15)) * 20.0);
    }

    // ---- Trading ----

    /**
     * The merchant's margin from level — as the SELLER it asks more and as the
     * BUYER it pays less, both by this fraction. 0 when off / below the first tier.
     * Capped at 90%.
     */
    public static double merchantMargin(PlayerMimic mimic) {
        if (mimic == null || mimic.getRole() != MimicRole.MERCHANT || !LevelConfig.enabled()) return 0;
        return Math.min(0.9, stacked(mimic.getLevel(), cfg(LevelConfig.MERCHANT_MARGIN_PER_TIER, 0.10)));
    }

    /**
     * Price {@code base} for a sale between two mimics — the seller's margin
     * raises it, the buyer's margin lowers it. A price above 1 never drops below 1.
     */
    public static int haggled(PlayerMimic seller, PlayerMimic buyer, int base) {
        // A base of 1 or less, including 0 and negatives, is returned unchanged.
        if (base <= 1) return base;
        double mult = 1.0 + merchantMargin(seller) - merchantMargin(buyer);
        // Equal margins, including both 0, return the base exactly with no rounding.
        if (mult == 1.0) return base;
        // The multiplier is floored at 0.1 and the result at 1. With both margins capped at 0.9 it
        // stays within 0.1 to 1.9. For example, base 50 with seller 0.2 and buyer 0.1 gives 1.1 ×
        // 50 = 55.
        return Math.max(1, (int) Math.round(base * Math.max(0.1, mult)));
    }

    /** Waiter — extra mood boost from level; 0 below the first tier. */
    public static int waiterBonusMood(PlayerMimic mimic) {
        if (mimic == null || mimic.getRole() != MimicRole.WAITER || !LevelConfig.enabled()) return 0;
        return (int) Math.round(stacked(mimic.getLevel(), cfgInt(LevelConfig.WAITER_MOOD_PER_TIER, 1)));
    }

    /**
     * Mercenary — bonus when outnumbered, scaling with the number of attackers
     * and with the mercenary's level. 0 below the first tier or with fewer than
     * two attackers.
     */
    public static double mercenaryOutnumberedBonus(PlayerMimic mercenary, int hostilesInRange) {
        if (mercenary == null || mercenary.getRole() != MimicRole.MERCENARY || !LevelConfig.enabled()) return 0;
        // For example, 3 hostiles give 2 extra foes. At 2 tiers of 0.25 that is 2 × 0.5 = 1.0.
        int extra = Math.max(0, hostilesInRange - 1);   // only the second-and-up foe counts
        if (extra <= 0) return 0;
        return extra * stacked(mercenary.getLevel(), cfg(LevelConfig.MERCENARY_OUTNUMBERED_PER_TIER, 0.25));
    }

    /**
     * Explorer — the bargaining advantage from level. Returns an adjusted
     * {@link Bargain}: a LOWER floor and a little more patience — both scale
     * with level. Below the first tier the floor/patience are unchanged.
     */
    public static Bargain explorerBargain(PlayerMimic explorer, int start, int floor, int patience) {
        if (explorer == null || explorer.getRole() != MimicRole.EXPLORER || !LevelConfig.enabled()) {
            return new Bargain(start, floor, patience);
        }
        double skill = Math.min(0.9, stacked(explorer.getLevel(),
                cfg(LevelConfig.EXPLORER_NEGOTIATION_PER_TIER, 0.15)));
        // The lowered floor is at least 1, so a floor of 0 is raised to 1. For example, floor 40
        // with skill 0.3 gives 28.
        int lowered = Math.max(1, (int) Math.round(floor * (1.0 - skill)));
        // Patience grows by whole tiers, whatever the configured per-tier negotiation value.
        int morePatience = patience + tiers(explorer.getLevel());      // one extra patience per tier
        return new Bargain(start, lowered, morePatience);
    }

    /**
     * Thief — scale a stolen haul by level, never below 1.
     * Returns {@code base} unchanged when off or not a thief.
     */
    public static int thiefHaul(PlayerMimic thief, int base) {
        if (thief == null || thief.getRole() != MimicRole.THIEF || !LevelConfig.enabled()) return base;
        // Because of the floor of 1, a thief turns a base of 0 or less into 1.
        return Math.max(1, (int) Math.round(base
                * (1.0 + stacked(thief.getLevel(), cfg(LevelConfig.THIEF_HAUL_PER_TIER, 0.25)))));
    }

    /**
     * The current-value readout for a specialty (e.g. "24%", "+3.5", "30s").
     * Empty for a role with no specialty or when leveling is off.
     */
    public static String valueText(PlayerMimic m) {
        if (m == null || !LevelConfig.enabled()) return "";
        return switch (m.getRole()) {
            case MINER          -> pct(cfg(LevelConfig.MINER_DOUBLE_ORE_PER_TIER, 0.10), m);
            case FARMER         -> pct(cfg(LevelConfig.FARMER_DOUBLE_CROP_PER_TIER, 0.15), m);
            case LUMBERJACK     -> pct(cfg(LevelConfig.LUMBERJACK_DOUBLE_WOOD_PER_TIER, 0.15), m);
            case FISHER         -> pct(cfg(LevelConfig.FISHER_EXTRA_CATCH_PER_TIER, 0.10), m);
            case FLORIST        -> pct(cfg(LevelConfig.FLORIST_DOUBLE_FLOWER_PER_TIER, 0.15), m);
            case HUNTER         -> pct(cfg(LevelConfig.HUNTER_BONUS_DROP_PER_TIER, 0.15), m);
            case CRAFTER        -> pct(cfg(LevelConfig.CRAFTER_MATERIAL_SAVE_PER_TIER, 0.05), m);
            case BLACKSMITH     -> Math.round(blacksmithMaterialSaving(m) * 100) + "%";
            case STABLE_MASTER  -> Math.round(stableSpeedBonus(m) * 100) + "%";
            case MERCHANT       -> Math.round(merchantMargin(m) * 100) + "%";
            case HEALER         -> String.format(Locale.ROOT, "+%.1f", healerBonusHp(m));
            // Scholar, bard and waiter readouts add a fixed base of 2, 1 and 1 to the level bonus.
            case SCHOLAR        -> String.valueOf(2 + scholarBonusMood(m));
            case BARD           -> String.valueOf(1 + bardBonusMood(m));
            case WAITER         -> String.valueOf(1 + waiterBonusMood(m));
            // The cook readout starts from 200 ticks (10 s) and converts the total back to whole
            // seconds.
            case COOK           -> ((200 + cookBonusBuffTicks(m)) / 20) + "s";
            // Guard and leader readouts add the level range to a fixed 2.5.
            case GUARD, LEADER  -> String.format(Locale.ROOT, "%.1f", 2.5 + guardExtraCatchRange(m));
            // The readout assumes 2 hostiles, which is one extra foe.
            case MERCENARY      -> String.format(Locale.ROOT, "+%.1f", mercenaryOutnumberedBonus(m, 2));
            // This repeats the 0.9 cap from explorerBargain so the shown skill matches what
            // bargaining uses.
            case EXPLORER       -> Math.round(Math.min(0.9,
                                        stacked(m.getLevel(), cfg(LevelConfig.EXPLORER_NEGOTIATION_PER_TIER, 0.15))) * 100) + "%";
            // The readout shows the scaled haul for a base of 32.
            case THIEF          -> String.valueOf(thiefHaul(m, 32));
            default             -> "";
        };
    }

    private static String pct(double perTier, PlayerMimic m) {
        // The cap at 100% is for display only and the trait bonus is not included. In roll(), any
        // chance of 1 or more already always fires.
        return Math.round(Math.min(1.0, stacked(m.getLevel(), perTier)) * 100) + "%";
    }

    // Config reads that never throw; the fallback is used when the value cannot be read.
    private static double cfgInt(ForgeConfigSpec.IntValue v, int def) {
        try { return v.get(); } catch (Exception ignored) { return def; }
    }
    private static double cfg(ForgeConfigSpec.DoubleValue v, double def) {
        try { return v.get(); } catch (Exception ignored) { return def; }
    }
}
