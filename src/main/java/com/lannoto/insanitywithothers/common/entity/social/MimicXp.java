package com.lannoto.insanitywithothers.common.entity.social;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.core.LevelConfig;

import java.util.Random;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;

/**
 * Experience sources for Mimics. Work done of their own free will pays
 * through {@link #completed}; work done under a hire order pays through the
 * {@code order*} hooks.
 */
public final class MimicXp {

    /**
     * Only static members, so there is never an instance.
     */
    private MimicXp() {}

    /**
     * One shared generator serves the bard and waiter daily rolls.
     */
    private static final Random RNG = new Random();

    /* ---------------- generic entry points ---------------- */

    /**
     * One unit of completed work for a single worker.
     *
     * @param eligible the worker roles allowed to earn this; a worker of any
     *                 other role gets nothing. Empty means any role.
     */
    public static void completed(PlayerMimic mimic, MimicRole... eligible) {
        // Exactly one work unit, so the same eligibility and order gates as completedUnits apply.
        completedUnits(mimic, 1.0, eligible);
    }

    /**
     * Units of completed work for a single worker. Pays nothing while the
     * worker is on a hire order, or when its role is not eligible.
     */
    public static void completedUnits(PlayerMimic mimic, double units, MimicRole... eligible) {
        // Zero or negative units pay nothing, and nothing is paid while levelling is disabled.
        if (mimic == null || units <= 0 || !LevelConfig.enabled()) return;
        // Work under an order is paid through the order hooks instead.
        if (onOrder(mimic)) return;
        // The order gate runs before the role gate, so a hired Mimic on an order earns nothing
        // here whatever its role.
        if (!isEligible(mimic, eligible)) return;
        award(mimic, units);
    }

    /**
     * Award XP for N units of an action done while present, scaled by the
     * hired/unhired action rate and the role rate.
     */
    public static void award(PlayerMimic mimic, double units) {
        if (mimic == null || units <= 0 || !LevelConfig.enabled()) return;
        // Units times the present action rate times the role rate; for example, 2 units at a rate
        // of 3.0 for a leader at 1.5 gives 9.0 XP.
        double xp = units * MimicLevel.xpForAction(mimic.isHired(), false)
                * roleRate(mimic);
        mimic.addXp(xp);
    }

    /**
     * Award XP for N units of work done while absent, at the absent action
     * rate.
     */
    public static void awardAbsent(PlayerMimic mimic, double units) {
        if (mimic == null || units <= 0 || !LevelConfig.enabled()) return;
        // Same as award but with the absent action rate, so absent work can pay differently from
        // present work.
        double xp = units * MimicLevel.xpForAction(mimic.isHired(), true)
                * roleRate(mimic);
        mimic.addXp(xp);
    }

    /**
     * Role-match gate. Empty = no gate; otherwise only the listed roles pass.
     */
    private static boolean isEligible(PlayerMimic mimic, MimicRole... eligible) {
        // A null array, as from an explicit null argument, is treated like an empty list: no gate.
        if (eligible == null || eligible.length == 0) return true;
        MimicRole mine = mimic.getRole();
        for (MimicRole r : eligible) if (r == mine) return true;
        return false;
    }

    /** The leader's XP multiplier; every other role earns at 1.0. */
    private static double roleRate(PlayerMimic mimic) {
        if (mimic.getRole() != MimicRole.LEADER) return 1.0;
        // If the config value cannot be read, the leader falls back to 1.5.
        try { return LevelConfig.XP_LEADER_RATE.get(); } catch (Exception e) { return 1.5; }
    }

    /* ---------------- per-occupation sources ---------------- */

    /** Work units paid per mineral extracted. */
    private static final double MINERAL_UNITS = 0.45;

    /** Miner: each mineral they extract pays XP. */
    public static void mineral(PlayerMimic mimic, int count) {
        // For example, 10 minerals give 4.5 units; only a MINER is paid, and not while on an
        // order.
        completedUnits(mimic, MINERAL_UNITS * count, MimicRole.MINER);
    }

    /**
     * Raw XP, scaled by the hired/unhired multiplier and the role rate.
     */
    public static void awardRaw(PlayerMimic mimic, double rawXp) {
        if (mimic == null || rawXp <= 0 || !LevelConfig.enabled()) return;
        double mult;
        try {
            // Reading either config value may throw; the fallbacks are 1.5 when hired and 3.0
            // otherwise.
            mult = mimic.isHired() ? LevelConfig.XP_MULT_HIRED.get() : LevelConfig.XP_MULT_UNHIRED.get();
        } catch (Exception e) { mult = mimic.isHired() ? 1.5 : 3.0; }
        mimic.addXp(rawXp * mult * roleRate(mimic));
    }

    /* ---------------- work under a hire order ----------------
     * Each hook grants raw XP only while the Mimic is hired and following an
     * order other than FREE_WILL. */

    /** True while the Mimic is hired and on an order other than FREE_WILL. */
    public static boolean onOrder(PlayerMimic m) {
        // A hired Mimic with a null order counts as off-order, like FREE_WILL.
        return m != null && m.isHired() && m.getHireOrder() != null
                && m.getHireOrder() != HireOrder.FREE_WILL;
    }

    /** Raw XP per crafting material consumed. */
    private static final double XP_MATERIAL  = 0.1;

    /** A craft under an order: each material consumed pays. */
    public static void orderCraftMaterials(PlayerMimic m, int materials) {
        if (!onOrder(m) || materials <= 0) return;
        awardRaw(m, XP_MATERIAL * materials);
    }

    /**
     * Vanilla experience gained under an order, divided by {@code divisor}.
     */
    public static void orderVanillaXp(PlayerMimic m, float playerXp, int divisor) {
        if (!onOrder(m) || playerXp <= 0 || divisor <= 0) return;
        // For example, 30 vanilla XP with divisor 4 gives 7.5 raw XP, before multipliers.
        awardRaw(m, (double) playerXp / divisor);
    }

    /** Blocks placed under an order. */
    public static void orderBlockPlaced(PlayerMimic m, int blocks) {
        if (!onOrder(m) || blocks <= 0) return;
        // 0.2 raw XP per block, so 10 blocks give 2.0.
        awardRaw(m, 0.2 * blocks);
    }

    /** One block broken under an order; blocks that need a tool pay more. */
    public static void orderBlockBroken(PlayerMimic m, boolean needsTool) {
        if (!onOrder(m)) return;
        // Every break pays something: 0.5 if it needs a tool, 0.1 otherwise.
        awardRaw(m, needsTool ? 0.5 : 0.1);
    }

    /** Plain blocks mined under an order. */
    public static void orderMinedPlain(PlayerMimic m, int blocks) {
        if (!onOrder(m) || blocks <= 0) return;
        awardRaw(m, 0.1 * blocks);
    }

    /** Items hauled under an order; pays per stack of 64. */
    public static void orderHauled(PlayerMimic m, int items) {
        if (!onOrder(m) || items <= 0) return;
        // 64 items give 0.1 raw XP and 32 give 0.05; there is no rounding to whole stacks.
        awardRaw(m, 0.1 * items / 64.0);
    }

    /** A kill made under a GUARD, FOLLOW or STAY order. */
    public static void orderKill(PlayerMimic m, LivingEntity victim) {
        if (!onOrder(m) || victim == null) return;
        HireOrder order = m.getHireOrder();
        // Other orders reach this point as on-order but earn nothing for kills.
        if (order != HireOrder.GUARD && order != HireOrder.FOLLOW && order != HireOrder.STAY) return;
        double raw;
        if (victim instanceof PlayerMimic mm) {
            // A Mimic this one strongly dislikes pays more.
            int score = m.getRelations().getScore(mm.m_20148_());
            // A score of -50 or lower counts as hostile; exactly -50 qualifies.
            boolean hostileFaction = score <= -50;
            raw = hostileFaction ? 7.0 : 5.0;
        }
        else if (victim instanceof Player pp) {
            // Killing any other player pays the most of all kill sources.
            raw = pp.m_20148_().equals(m.getEmployerId()) ? 1.0 : 15.0;  // own employer pays little
        }
        else if (victim instanceof Animal) raw = 0.5;
        else raw = Math.max(0.5, victim.m_21233_() / 6.0);                 // scales with max health
        // For a generic victim the value is divided by 6 and floored at 0.5; for example, 20 gives
        // about 3.33 and 2 gives 0.5.
        awardRaw(m, raw);
    }

    /** A student was taught. Refuses a student already at the level cap;
     *  returns whether the teaching was accepted. */
    public static boolean taught(PlayerMimic student, int xp) {
        if (student == null || xp <= 0 || !LevelConfig.enabled()) return false;
        // Only a student already at the cap is refused; one level below it still takes the full
        // amount. No hired, role or level multiplier applies.
        if (student.getLevel() >= MimicLevel.cap()) return false;
        student.addXp(xp);
        return true;
    }

    /** Award N absent days of work, at the configured actions per day, to a
     *  role that has a wired XP source. */
    public static void absentDays(PlayerMimic mimic, int days) {
        if (mimic == null || days <= 0 || !LevelConfig.enabled()) return;
        // Roles without a wired source, such as BARD and WAITER, earn no absent XP.
        if (!hasWiredSource(mimic.getRole())) return;
        // The fallback is 15 actions per day when the config value cannot be read.
        int perDay; try { perDay = LevelConfig.ABSENT_ACTIONS_PER_DAY.get(); } catch (Exception e) { perDay = 15; }
        // A configured zero or negative value turns absent XP off rather than subtracting.
        if (perDay <= 0) return;
        // For example, 3 days at 15 per day gives 45 absent units.
        awardAbsent(mimic, (double) days * perDay);
    }

    /* ---------------- daily growth ----------------
     * Every living Mimic earns a per-day floor plus its trait bonus; bards
     * and waiters additionally earn a few random action units per day. */
    public static void dailyTick(PlayerMimic mimic, long days) {
        if (mimic == null || days <= 0 || !LevelConfig.enabled()) return;
        double aliveFloor; try { aliveFloor = LevelConfig.XP_PER_ALIVE_DAY.get(); }
                catch (Exception e) { aliveFloor = 1.0; }
        // A negative trait bonus can lower the floor but never below zero; for example, 1.0 - 0.3
        // = 0.7 per day.
        aliveFloor = Math.max(0.0, aliveFloor + mimic.traitXpPerDay());
        // For example, 0.7 times 5 days gives 3.5 XP before any bard or waiter rolls.
        double total = aliveFloor * days;
        if (mimic.getRole() == MimicRole.BARD || mimic.getRole() == MimicRole.WAITER) {
            // Ratio of the current action rate to the configured base rate.
            double mult = MimicLevel.xpForAction(mimic.isHired(), false)
                    / Math.max(0.0001,
                            com.lannoto.insanitywithothers.core.LevelConfig.XP_PER_ACTION.get());
            // Days past 512 still earn the floor but get no random rolls, which bounds the loop
            // for long absences.
            for (long d = 0; d < days && d < 512; d++) {   // at most 512 days are rolled
                // nextInt(7) gives 0 to 6, so each day adds 1 to 7 units, 4 on average.
                int beats = 1 + RNG.nextInt(7);
                total += beats * mult;   // 1 to 7 action units per day
            }
        }
        mimic.addXp(total);
    }

    /** True for roles that have at least one wired progression source. */
    public static boolean hasWiredSource(MimicRole r) {
        // This list decides who may receive absent-day XP in absentDays.
        return switch (r) {
            case GUARD, LEADER, HUNTER, MERCENARY, FARMER,
                 MINER, LUMBERJACK, FISHER, CRAFTER, BLACKSMITH, COOK,
                 FLORIST, HEALER, SCHOLAR, STABLE_MASTER,
                 MERCHANT, EXPLORER, BUILDER
                 -> true;
            default -> false;
        };
    }
}
