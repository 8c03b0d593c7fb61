package com.lannoto.insanitywithothers.common.entity.social;

import com.lannoto.insanitywithothers.core.LevelConfig;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * ===========================================================================
 *
 *  ~ M I M I C   L E V E L S ~
 *
 * ===========================================================================
 *
 * Pure level math. Mimic levels run 1..{@link #cap()}, and each level grants a
 * small set of bonuses. This class only CALCULATES — it never touches an
 * entity, a goal, or the save data.
 *
 * Every number here is configurable via {@link LevelConfig}, with a built-in
 * fallback when the config can't be read.
 *
 * Tiers: every N levels a mimic crosses a clean multiple of N; see
 * {@link #crossesTier}.
 */
public final class MimicLevel {
    public static final int MIN_LEVEL = 1;

    private MimicLevel() {}

    // =========================================================== the levels
    public static int cap() {
        // 100 is used whenever the config value can't be read.
        try { return LevelConfig.LEVEL_CAP.get(); } catch (Exception ignored) { return 100; }
    }

    /** Force a level into [1, cap]. Use this when reading a stored value. */
    public static int clampLevel(int level) {
        return Math.max(MIN_LEVEL, Math.min(cap(), level));
    }

    // ============================================================ the earning
    /**
     * XP required to go from {@code level} to the next one. Linear in level, so
     * climbing takes longer. At {@code level >= cap} it's unreachable.
     */
    public static double xpToNext(int level) {
        // Double.MAX_VALUE at the cap makes the next level unreachable. cumulativeXpFor clamps to
        // the cap first, so this value is never summed.
        if (level >= cap()) return Double.MAX_VALUE;
        int factor;
        try { factor = LevelConfig.XP_CURVE_FACTOR.get(); } catch (Exception ignored) { factor = 35; }
        // With the default factor 35, level 1 needs 35 XP and level 10 needs 350.
        return (double) factor * Math.max(1, level);
    }

    /** Total XP needed to reach a given level from level 1 (sum of the steps). */
    public static double cumulativeXpFor(int level) {
        int target = clampLevel(level);
        double total = 0.0;
        // Sum of the steps below target, 35 * n(n-1)/2 by default. Level 5 needs 35 * 10 = 350.
        for (int l = MIN_LEVEL; l < target; l++) total += xpToNext(l);
        return total;
    }

    // ===================================================== the bonus ladders
    // Tier bonuses = (level / tierSize) * perTier. Integer division gives the tier
    // STRUCTURE (gain every N levels); the per-tier values set the size of each gain.

    private static int tiers(int level, int size) {
        // A tier size of zero or less gives no bonus, which avoids division by zero.
        if (size <= 0) return 0;
        // Example: level 23 with a tier size of 5 gives 4 tiers.
        return clampLevel(level) / size;
    }

    private static int cfgInt(ForgeConfigSpec.IntValue v, int fallback) {
        try { return v.get(); } catch (Exception ignored) { return fallback; }
    }

    private static double cfgDouble(ForgeConfigSpec.DoubleValue v, double fallback) {
        try { return v.get(); } catch (Exception ignored) { return fallback; }
    }

    /** Movement-speed bonus, growing each level above 1. */
    public static double moveSpeedBonus(int level) {
        // Level 1 gives 0. At the default cap, level 100 gives 99 * 0.003 = 0.297.
        return (clampLevel(level) - MIN_LEVEL) * cfgDouble(LevelConfig.MOVE_SPEED_PER_LEVEL, 0.003);
    }

    /** Multiplies a task's work-time window (lower = faster). Clamped at 0.1 so a mimic can't get comically fast. */
    public static double workTimeFactor(int level) {
        double cut = (clampLevel(level) - MIN_LEVEL) * cfgDouble(LevelConfig.WORK_SPEED_PER_LEVEL, 0.005);
        // With the default rate, level 100 gives 0.505. The 0.1 floor is only hit from level 181,
        // so it matters only if the cap or the rate is raised.
        return Math.max(0.1, 1.0 - cut);
    }

    /** Multiplies incoming sanity loss (lower = more resilient). Clamped at 0. */
    public static double sanityLossFactor(int level) {
        double resist = (clampLevel(level) - MIN_LEVEL) * cfgDouble(LevelConfig.SANITY_RESIST_PER_LEVEL, 0.003);
        // Level 100 gives 0.703 by default. The floor at 0 keeps sanity loss from turning into a
        // gain once the resistance passes 1.
        return Math.max(0.0, 1.0 - resist);
    }

    /** Added max-health. */
    public static double healthBonus(int level) {
        return tiers(level, cfgInt(LevelConfig.HEALTH_TIER, 5)) * cfgDouble(LevelConfig.HEALTH_PER_TIER, 1.0);
    }

    /** Added attack damage. */
    public static double damageBonus(int level) {
        return tiers(level, cfgInt(LevelConfig.DAMAGE_TIER, 5)) * cfgDouble(LevelConfig.DAMAGE_PER_TIER, 0.25);
    }

    /** Hire-cost bonus. */
    public static int hireCostBonus(int level) {
        return tiers(level, cfgInt(LevelConfig.HIRE_COST_TIER, 5)) * cfgInt(LevelConfig.HIRE_COST_PER_TIER, 1);
    }

    /** Loyalty cushion. */
    public static int loyaltyCushion(int level) {
        return tiers(level, cfgInt(LevelConfig.LOYALTY_TIER, 10)) * cfgInt(LevelConfig.LOYALTY_PER_TIER, 1);
    }

    /** Extra carry slots, capped by the configured maximum. */
    public static int inventoryBonus(int level) {
        int raw = tiers(level, cfgInt(LevelConfig.INVENTORY_TIER, 10)) * cfgInt(LevelConfig.INVENTORY_PER_TIER, 1);
        // By default level 100 earns 10 raw slots, which this caps to 9.
        return Math.min(raw, cfgInt(LevelConfig.INVENTORY_MAX_BONUS, 9));
    }

    /** Fear tolerance, in "points". */
    public static int courageBonus(int level) {
        return tiers(level, cfgInt(LevelConfig.COURAGE_TIER, 25)) * cfgInt(LevelConfig.COURAGE_PER_TIER, 1);
    }

    // ============================================= XP event scaling

    /**
     * How much XP to award for one action. The base amount is scaled by whether
     * the mimic is hired, and further reduced when {@code absent}.
     */
    public static double xpForAction(boolean hired, boolean absent) {
        double base = cfgDouble(LevelConfig.XP_PER_ACTION, 3.0);
        double mult = hired
                ? cfgDouble(LevelConfig.XP_MULT_HIRED, 1.5)
                : cfgDouble(LevelConfig.XP_MULT_UNHIRED, 3.0);
        // Default results: unhired 9.0, hired 4.5, unhired and absent 4.5, hired and absent 2.25.
        if (absent) mult *= cfgDouble(LevelConfig.XP_MULT_ABSENT, 0.5);
        return base * mult;
    }

    /** True if this level is a tier boundary — the hook for "a capability unlocked". */
    public static boolean crossesTier(int newLevel, int tierSize) {
        // True only when the new level is an exact multiple of the tier size, e.g. 10 or 20 for
        // size 10. A jump from 9 to 11 would pass level 10 without being reported.
        return tierSize > 0 && newLevel % tierSize == 0;
    }
}
