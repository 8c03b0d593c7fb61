package com.lannoto.insanitywithothers.common.entity.social;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;

import java.util.Random;
import java.util.UUID;

/**
 * Loyalty rules, kept in one place. Relationship is "do I think they're decent" (a feeling that drifts); loyalty is
 * "will I bother turning up today" (the contract):
 * <ul>
 * <li>a mercenary works for coin;</li>
 * <li>a devotee keeps showing up unpaid for as long as the relationship holds;</li>
 * <li>a stranger needs a reason before they lift a finger.</li>
 * </ul>
 */
public final class Loyalty {
    /** Where a fresh hire starts. */
    public static final int START = 60;
    /** Top of the 0..100 loyalty scale. */
    public static final int MAX = 100;
    /** Below this they grumble. */
    public static final int WORRIED = 30;
    /**
     * Relationship an IF_ADMIRED worker needs before working unpaid; firedPenalty raises it.
     */
    public static final int ADMIRED = 40;
    /** Fond enough for a volunteer to work for free. */
    public static final int FOND = 25;
    /** Relationship at or above this and the worker is devoted. */
    public static final int DEVOTED = 150;
    public static final int DEVOTION_LAPSES = 50;
    /** Relationship at or below this and the wage multiplier starts at double. */
    public static final int RESENTFUL = -50;
    /** Relationship at or below this and they refuse unpaid work outright. */
    public static final int LOATHED = -100;
    public static final int DISMISSAL_RELATIONSHIP_COST = 22;
    public static final int NIGHT_SHIFT_COST = 8;
    public static final int GIFT_LOYALTY = 10;
    public static final float HP_PER_LOYALTY = 2.0f;

    /** Days paid ahead beyond which a paid day adds an extra point of loyalty. */
    public static final int PAID_AHEAD = 3;
    /** Loyalty a bonus adds per doubling of its multiple of the wage. */
    public static final int BONUS_PER_DOUBLING = 3;

    private Loyalty() {
    }

    /**
     * Wage multiplier from the relationship: the worse they think of the employer the more they ask, easing down to
     * 0.35x as the relationship grows.
     */
    public static double wageMultiplier(int rel) {
        // The branches meet at the edges. Worked values: rel -150 or below gives 3.0 (capped), -50
        // gives 2.0, -25 gives 1.5, 0 gives 1.0, 75 gives 0.725 and 150 gives 0.45. The 0.35 floor
        // applies from about rel 178.
        return rel <= RESENTFUL
                ? 2.0 + Math.min(1.0, (-rel - 50) / 100.0)
                : rel < 0
                ? 1.0 + (-rel) / 50.0
                : Math.max(0.35, 1.0 - 0.55 * (rel / 150.0));
    }

    /**
     * A bond so deep coin barely enters it: not a paid-only role, willing to work unpaid at all, free of the
     * never-free trait, and with a relationship of at least {@link #DEVOTED}.
     */
    public static boolean devotedTo(PlayerMimic npc, UUID player) {
        // The null check must stay first, because willing dereferences npc.
        return npc != null
                && !paidOnly(npc) && willing(npc) != Willing.NEVER
                && !npc.traitNeverFree()
                && npc.getPlayerRelationship(player) >= DEVOTED;
    }

    // ── willingness — who steps up for nothing, and who'll never ────────────────────────

    /**
     * How readily an NPC works without a wage.
     */
    public enum Willing {
        /**
         * Never works for free.
         */
        NEVER,
        /**
         * Free labour, but only once they think well enough of you.
         */
        IF_ADMIRED,
        /**
         * Doesn't refuse unpaid work.
         */
        ANYTIME,
        /**
         * Works without a wage, once fond enough to agree.
         */
        VOLUNTEER
    }

    /**
     * How willing this NPC is to work unpaid, rolled from their role. Seeded by their UUID so the answer stays the
     * same across loads.
     */
    public static Willing willing(PlayerMimic npc) {
        // The roll depends only on the UUID's hashCode, so changing the 131/17 seed constants or
        // any threshold below reshuffles the willingness of every existing NPC.
        Random r = new Random((long) npc.m_20148_().hashCode() * 131L + 17L);
        double x = r.nextDouble();
        // The match is by role name string, so a role whose name isn't listed takes the default
        // split: 10% NEVER, 10% VOLUNTEER, 28% IF_ADMIRED, 52% ANYTIME.
        switch (npc.getRole().name()) {
            default -> {
                if (x < 0.10) {
                    return Willing.NEVER;
                }
                if (x < 0.20) {
                    return Willing.VOLUNTEER;
                }
                if (x < 0.48) {
                    return Willing.IF_ADMIRED;
                }
                return Willing.ANYTIME;
            }
            case "MERCENARY" -> {
                // 92% ANYTIME and 8% IF_ADMIRED.
                return x < 0.92 ? Willing.ANYTIME : Willing.IF_ADMIRED;
            }
            case "HERMIT" -> {
                // 55% NEVER, 35% IF_ADMIRED, 10% ANYTIME. A LEADER is always NEVER.
                if (x < 0.55) {
                    return Willing.NEVER;
                }
                if (x < 0.90) {
                    return Willing.IF_ADMIRED;
                }
                return Willing.ANYTIME;
            }
            case "LEADER" ->
                    {
                return Willing.NEVER;
            }
        }
    }

    /**
     * True for mercenaries, who work only for coin.
     */
    public static boolean paidOnly(PlayerMimic npc) {
        return npc != null && npc.getRole() == MimicRole.MERCENARY;
    }

    /**
     * Loyalty gained or lost from a gift. Paid-only roles aren't moved by gifts.
     */
    public static int giftLoyalty(PlayerMimic npc, boolean liked) {
        return paidOnly(npc) ? 0 : liked ? GIFT_LOYALTY : -GIFT_LOYALTY;
    }

    /**
     * Loyalty lost for an unpaid day. Unpaid work is a betrayal to paid-only folk — they walk. A goodwill worker is
     * more patient, the more they like you.
     */
    public static int unpaidDrain(PlayerMimic npc, int rel) {
        // A mercenary starting at START (60) drops to 26 after one unpaid day and is clamped to 0
        // after the second, before traits.
        return paidOnly(npc) ? 34 : (rel >= 50) ? 8 : (rel >= 0) ? 12 : 16;
    }

    /**
     * True if this NPC will work a day with no wage at all.
     */
    public static boolean worksForFree(PlayerMimic npc) {
        if (npc == null) {
            return false;
        }
        // This trait overrides a devotion contract and a VOLUNTEER roll.
        if (npc.traitNeverFree()) {
            return false;
        }
        return npc.isDevotionContract() || willing(npc) == Willing.VOLUNTEER;
    }

    /**
     * Why an NPC turns down working for free; {@link #refuses} returns null when they agree.
     */
    public enum Refusal {NEVER, NOT_ADMIRED_ENOUGH, NOT_FOND_ENOUGH, TOO_HATED}

    public static Refusal refuses(PlayerMimic npc, UUID player) {
        Willing w = willing(npc);
        int rel = npc.getPlayerRelationship(player);
        // NEVER wins over everything, devotion included.
        if (w == Willing.NEVER) {
            return Refusal.NEVER;
        }
        // Someone they loathe gets no unpaid work at all.
        if (rel <= LOATHED) {
            return Refusal.TOO_HATED;
        }
        // Deep loyalty outranks the free-labour tier.
        if (devotedTo(npc, player)) {
            return null;
        }
        // Each firing raises the relationship an admirer needs before working unpaid again.
        return switch (w) {
            case ANYTIME -> null;
            // For example, a worker fired twice needs a relationship of 40 + 30 = 70.
            case IF_ADMIRED -> rel >= ADMIRED + firedPenalty(npc) ? null : Refusal.NOT_ADMIRED_ENOUGH;
            case VOLUNTEER -> rel >= FOND ? null : Refusal.NOT_FOND_ENOUGH;
            // NEVER already returned above, so this arm is only reached by a Willing value added
            // later.
            default -> null;
        };
    }

    /**
     * Extra relationship a worker needs before they'll work unpaid again after being fired: 15 per firing, capped
     * at 45.
     */
    public static int firedPenalty(PlayerMimic npc) {
        // 0 firings gives 0, 1 gives 15, and 3 or more give 45.
        return Math.min(45, 15 * npc.getTimesFired());
    }

    /**
     * The price multiplier a worker who's been fired asks (×1.0, +25%, +50% … capped at ×2).
     */
    public static double firedPriceMultiplier(PlayerMimic npc) {
        // 0 firings gives 1.0, 2 gives 1.5, and 4 or more give 2.0.
        return 1.0 + 0.25 * Math.min(4, npc.getTimesFired());
    }

    // ── the daily payday ────────────────────────────────────────────────────────────────────────────────────────────

    /**
     * Settle one hired worker's day: spend a prepaid day if there is one and adjust loyalty by relationship, sleep,
     * night shifts and traits. Returns true if their loyalty has run out.
     */
    public static boolean payday(PlayerMimic npc) {
        if (!npc.isHired()) {
            return false;
        }
        int rel = npc.getPlayerRelationship(npc.getEmployerId());
        // night shifts cost loyalty, scaled by a trait
        int nightShiftDrain = npc.isNightShift() ? (int) Math.round(NIGHT_SHIFT_COST * npc.traitNightShiftFactor()) : 0;
        int quirkGain = npc.levelLoyaltyCushion() + npc.traitLoyaltyPerDay();
        // This is read before the paid day is spent below, so having 4 days paid ahead still
        // counts as well paid on the day one of them is used.
        boolean wellPaid = npc.getHireDaysPaid() > PAID_AHEAD;
        // slept in their own bed; cleared once counted
        boolean pampered = npc.sleptInOwnBed();
        // Cleared right after reading, so one night in their own bed is counted once.
        npc.clearSleptInOwnBed();
        // didn't sleep last night
        if (!npc.sleptTonight()) {
            quirkGain += npc.traitSleeplessLoyalty();
            int sleptAwayRep = npc.traitSleeplessRep();
            if (sleptAwayRep != 0) {
                npc.adjustPlayerRelationship(npc.getEmployerId(), sleptAwayRep);
            }
        }
        // slept, and alone
        if (npc.sleptTonight() && npc.sleptAlone()) {
            quirkGain += npc.traitLoyaltySleptAlone();
        }
        // Both checks above read sleptTonight, so the clear must come after them.
        npc.clearSleptTonight();

        // workers who serve for free draw no wage; their loyalty follows the relationship
        if (worksForFree(npc)) {
            // No hire days are consumed here. A relationship of at least 25 gives +5; anything
            // lower gives -12.
            int gain = rel >= FOND ? 5 : -12;
            npc.setLoyalty(clamp(npc.getLoyalty() + gain + (pampered ? 1 : 0) - nightShiftDrain + quirkGain));
            return npc.getLoyalty() <= 0;
        }

        // mercenaries get nothing from liking the employer or from a good bed
        final boolean coinOnly = paidOnly(npc);
        if (npc.getHireDaysPaid() > 0) {
            npc.addHireDays(-1);
            if (npc.traitNoLoyaltyWhenPaid()) {
                // Only positive quirks are dropped; negative ones still apply.
                quirkGain = Math.min(quirkGain, 0); // coin-blind to everything but the money in hand
            }
            // Example: rel 40, well paid, pampered, no night shift and no quirks gives 4 + 2 + 1 +
            // 1 = 8. A mercenary in the same case gets 4 + 0 + 1 + 0 = 5.
            int gain = 4
                    + (coinOnly ? 0 : (rel >= 30 ? 2 : 0))
                    - (rel <= -30 ? 3 : 0) + (wellPaid ? 1 : 0) + (pampered && !coinOnly ? 1 : 0) - nightShiftDrain
                    + quirkGain;
            npc.setLoyalty(clamp(npc.getLoyalty() + gain));
        } else {
            // no prepaid days left: loyalty drains
            int drain = unpaidDrain(npc, rel) - npc.traitUnpaidLoyalty();
            // kind quirks ease the drain, but never so much it stops being a loss.
            if (quirkGain > 0) {
                // Example: a drain of 12 with a quirkGain of 20 caps the quirk at 11. A drain of 1
                // or less cancels positive quirks entirely.
                quirkGain = Math.min(quirkGain, Math.max(0, drain - 1));
            }
            npc.setLoyalty(clamp(npc.getLoyalty() - drain + (coinOnly ? 0 : (pampered ? 1 : 0)) - nightShiftDrain + quirkGain));
        }
        return npc.getLoyalty() <= 0;
    }

    private static int clamp(int v) {
        // Holds loyalty to 0..MAX, so the callers' check for 0 or less fires exactly at 0.
        return Math.max(0, Math.min(100, v));
    }

    // ── bonuses ─────────────────────────────────────────────────────────────────────────────────────────────────────

    /**
     * Loyalty a bonus pays, as a multiple of the daily wage — each doubling of the payment earns
     * {@link #BONUS_PER_DOUBLING} (1→0, 2→3, 4→6, 8→9 …). The value grows logarithmically, but the cost grows
     * linearly with the payment.
     */
    public static int bonusGain(int multipleOfWage) {
        int g = 0;
        // Integer halving rounds down: a multiple of 1 or less pays 0, 3 pays 3, 5 pays 6 and 8
        // pays 9.
        for (int n = Math.max(1, multipleOfWage); n >= 2; n /= 2) {
            g += BONUS_PER_DOUBLING;
        }
        return g;
    }

    /**
     * The price of that bonus: the daily wage times the multiple — never less than one.
     */
    public static int bonusCost(int wagePerDay, int multipleOfWage) {
        // Even a zero or negative wage costs 1.
        return Math.max(1, wagePerDay * Math.max(1, multipleOfWage));
    }

    // ── display ─────────────────────────────────────────────────────────────────────────────────────────────────────

    /**
     * A translation key for how content they are at this loyalty.
     */
    public static String moodKey(int loyalty) {
        // The bands are 80+, 55+, WORRIED (30)+, 10+ and below 10.
        if (loyalty >= 80) {
            return "gui.insanitywithothers.loyalty.devoted";
        }
        if (loyalty >= 55) {
            return "gui.insanitywithothers.loyalty.content";
        }
        if (loyalty >= WORRIED) {
            return "gui.insanitywithothers.loyalty.uneasy";
        }
        if (loyalty >= 10) {
            return "gui.insanitywithothers.loyalty.leaving";
        }
        return "gui.insanitywithothers.loyalty.done";
    }
}
