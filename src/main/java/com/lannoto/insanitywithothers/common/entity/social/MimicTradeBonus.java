package com.lannoto.insanitywithothers.common.entity.social;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.core.LevelConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

/**
 * Per-role adjustments that a mimic's level buys on top of the generic level
 * ladder in {@link MimicLevel}. Each getter takes the value the caller already
 * computed and returns it adjusted for the mimic's role and level.
 *
 * <p>Every getter returns its input untouched when the level system is
 * switched off ({@link LevelConfig#enabled}) or when the mimic is null.</p>
 */
public final class MimicTradeBonus {
    private MimicTradeBonus() {}

    /** True when the level system is on and there is a mimic to read. */
    private static boolean on(Who m) {
        // Checked before anything reads the mimic, so a null Who never reaches the role switches.
        return m != null && LevelConfig.enabled();
    }

    /** The slice of a mimic these getters read — so the maths is testable
     *  without spawning an entity. */
    public record Who(MimicRole role, int level, boolean hired, MilitaryClass military) {
        /**
         * Null in, null out; every public getter treats a null Who as "return base unchanged".
         */
        public static Who of(PlayerMimic m) {
            return m == null ? null : new Who(
                    m.getRole(), m.getLevel(), m.isHired(), m.getMilitaryClass());
        }
    }

    private static boolean capped(Who m) {
        return m.level() >= MimicLevel.cap();
    }

    /** Levels past 1. */
    private static int climbed(Who m) {
        // Level 1 counts as zero climbed; level 0 or below also gives 0, never a negative cut.
        return Math.max(0, m.level() - 1);
    }

    /** Completed quarter-climbs (level / 25). */
    private static int quarters(Who m) {
        // Integer division: level 24 gives 0, 25 gives 1, 99 gives 3, 100 gives 4.
        return m.level() / 25;
    }

    // ==================================================================
    //  THE WORK
    // ==================================================================

    /**
     * Work-cycle time factor. Trades with a per-level cut return
     * {@code 1 − cut} floored at 0.1; other roles keep {@code base}.
     */
    public static double workTimeFactor(Who m, double base) {
        if (!on(m)) return base;
        double cut;
        switch (m.role()) {
            // −0.71% per level climbed
            case FARMER, FLORIST, BUILDER, LUMBERJACK -> {
                // Level 100: 0.0071 × 99 = 0.7029, so the factor is 0.2971.
                cut = 0.0071 * climbed(m);
            }
            // −0.55% per level climbed
            case BLACKSMITH -> {
                cut = 0.0055 * climbed(m);
            }
            // −0.76% per level climbed
            case CRAFTER -> {
                cut = 0.0076 * climbed(m);
            }
            // Piecewise: each quarter of the climb has its own per-level rate.
            case COOK -> {
                int lv = m.level();
                // Tiers start at 1, 25, 50 and 75. Level 60: 24×0.0055 + 25×0.0065 + 10×0.0075 =
                // 0.3695, factor 0.6305; level 100 sums to 0.6945, factor 0.3055.
                cut = bracket(lv, 1, 25, 0.0055) + bracket(lv, 25, 50, 0.0065)
                        + bracket(lv, 50, 75, 0.0075) + bracket(lv, 75, 100, 0.0085);
            }
            // Only the capped scholar gets a fixed factor.
            case SCHOLAR -> {
                // Returned directly, so the 0.1 floor below does not apply to it.
                if (capped(m)) return 0.4;
                return base;
            }
            default -> {
                return base;
            }
        }
        // Floor at 0.1 so a capped worker never reaches a zero cycle.
        return Math.max(0.1, 1.0 - cut);
    }

    /** One tier's cut per level inside [from, to) — summed by the caller. */
    private static double bracket(int lv, int from, int to, double rate) {
        // A level at or below from adds 0; a level at or past to adds the whole tier width.
        return rate * Math.max(0, Math.min(lv, to) - from);
    }

    /** Move-speed bonus for the role. */
    public static double moveSpeedBonus(Who m, double base) {
        if (!on(m)) return base;
        // Level 41 explorer: 0.0025 × 40 = 0.10. Level 35 merchant: base + 0.0015.
        return switch (m.role()) {
            // +0.25% per level climbed
            case EXPLORER -> 0.0025 * climbed(m);
            // +0.20% per level climbed
            case HUNTER, THIEF -> 0.002 * climbed(m);
            // +0.18% per level climbed
            case MERCENARY, BARD -> 0.0018 * climbed(m);
            // +0.32% per level climbed
            case WAITER -> 0.0032 * climbed(m);
            // a small step on top of base every 10 levels
            case MERCHANT -> base + 0.0005 * (m.level() / 10);
            default -> base;
        };
    }

    // ==================================================================
    //  THE SPIRIT
    // ==================================================================

    /** Sanity-loss multiplier. */
    public static double sanityLossFactor(Who m, double base) {
        if (!on(m)) return base;
        // hunters and mercenaries: −0.35% per level climbed
        return switch (m.role()) {
            // Level 100 hunter: 1 − 0.0035 × 99 = 0.6535. The role branches clamp at 0 so the
            // multiplier cannot go negative.
            case HUNTER, MERCENARY -> Math.max(0.0, 1.0 - 0.0035 * climbed(m));
            // a 10% step per level quarter
            case BARD -> Math.max(0.0, base - 0.10 * quarters(m));
            // 0.5% per level climbed
            case LAZY, HERMIT -> Math.max(0.0, base - 0.005 * climbed(m));
            default -> base;
        };
    }

    // ==================================================================
    //  THE BODY
    // ==================================================================

    /** Extra health added to {@code base}. */
    public static double healthBonus(Who m, double base) {
        if (!on(m)) return base;
        // GUARD has no case here; it falls to 0 and gets its bonus only through the WARRIOR check
        // after the switch.
        double extra = switch (m.role()) {
            case LUMBERJACK -> capped(m) ? 5.0 : 0.0;
            case SCHOLAR -> capped(m) ? -5.0 : 0.0;
            case EXPLORER -> quarters(m); // +1 per quarter
            case HUNTER -> capped(m) ? 2.0 : 0.0;
            case MERCENARY -> capped(m) ? 8.0 : 0.0;
            case LAZY, HERMIT -> capped(m) ? 1.0 : 0.0;
            default -> 0.0;
        };
        // A capped WARRIOR guard gets +10 on top.
        if (m.role() == MimicRole.GUARD && capped(m)
                && m.military() == MilitaryClass.WARRIOR) {
            extra += 10.0;
        }
        return base + extra;
    }

    /** Extra damage added to {@code base}. The Healer always deals zero. */
    public static double damageBonus(Who m, double base) {
        if (!on(m)) return base;
        // Checked before the switch, so a healer's base is dropped entirely rather than adjusted.
        if (m.role() == MimicRole.HEALER) return 0.0;
        double extra = switch (m.role()) {
            case LUMBERJACK -> capped(m) ? 1.0 : 0.0;
            case SCHOLAR -> capped(m) ? -1.0 : 0.0;
            case HUNTER -> capped(m) ? 0.5 : 0.0;
            case MERCENARY -> capped(m) ? 1.0 : 0.0;
            case LAZY, HERMIT -> capped(m) ? 0.25 : 0.0;
            case GUARD -> 0.25 * quarters(m); // +0.25 per quarter
            // +0.25 per 50 levels
            case STABLE_MASTER -> 0.25 * (m.level() / 50);
            default -> 0.0;
        };
        return base + extra;
    }

    /** Courage added to {@code base} — the bard loses one at the cap. */
    public static int courageBonus(Who m, int base) {
        if (!on(m)) return base;
        int extra = switch (m.role()) {
            case EXPLORER, HUNTER, MERCENARY -> quarters(m); // +1 per quarter
            case BARD -> capped(m) ? -1 : 0;
            case LAZY, HERMIT -> capped(m) ? 1 : 0;
            default -> 0;
        };
        return base + extra;
    }

    /** Hire-price change added to {@code base}. */
    public static int hireCostBonus(Who m, int base) {
        if (!on(m)) return base;
        int extra = switch (m.role()) {
            case CRAFTER, COOK -> capped(m) ? -2 : 0;
            case HUNTER, MERCENARY -> capped(m) ? 1 : 0;
            case BARD -> capped(m) ? -6 : 0;
            // A level 100 lazy or hermit mimic gets −8.
            case LAZY, HERMIT -> -2 * quarters(m); // −2 per quarter
            default -> 0;
        };
        return base + extra;
    }

    /** Loyalty cushion added to {@code base}. */
    public static int loyaltyCushion(Who m, int base) {
        if (!on(m)) return base;
        int extra = switch (m.role()) {
            case SCHOLAR -> quarters(m);
            case BARD -> capped(m) ? -2 : 0;
            case LAZY, HERMIT -> -quarters(m); // −1 per quarter
            default -> 0;
        };
        return base + extra;
    }

    /** Inventory room in slots. */
    public static int inventoryBonus(Who m, int base) {
        if (!on(m)) return base;
        // Scholar: 3 × quarters is halved with integer division, so level 75 loses 4 slots and
        // level 100 loses 6.
        return switch (m.role()) {
            // less pack at higher quarters
            case SCHOLAR -> base - 3 * quarters(m) / 2;
            // 2 slots per 10 levels (max 18), plus 9 at the cap
            case WAITER -> Math.min(18, 2 * (m.level() / 10)) + (capped(m) ? 9 : 0);
            case MERCHANT -> Math.min(18, 2 * (m.level() / 10));
            case LAZY, HERMIT -> base + (capped(m) ? -2 : 0);
            default -> base;
        };
    }

    // ==================================================================
    //  THE SKILLS — ability unlocks as named predicates
    // ==================================================================

    /** MINER at the cap: mines stone bare-handed. */
    public static boolean minerBareHandsStone(Who m) {
        return on(m) && m.role() == MimicRole.MINER && capped(m);
    }

    /** BUILDER at the cap: doubled reach. */
    public static double builderReach(Who m, double base) {
        // Doubles whatever base the caller passes; abilities probes it with 1.0.
        return on(m) && m.role() == MimicRole.BUILDER && capped(m) ? base * 2.0 : base;
    }

    /** STABLE_MASTER: the Resistance amplifier granted to mounts, or -1 for none. */
    public static int stableMountedResistance(Who m) {
        if (!on(m) || m.role() != MimicRole.STABLE_MASTER) return -1;
        // Amplifiers are zero-based: 0 shows as Resistance I, 1 as Resistance II; -1 means no
        // effect is granted.
        if (m.level() >= 75) return 1;
        if (m.level() >= 25) return 0;
        return -1;
    }

    /** EXPLORER at the cap: jump boost. */
    public static boolean explorerJumpBoost(Who m) {
        return on(m) && m.role() == MimicRole.EXPLORER && capped(m);
    }

    /** FLORIST / FARMER at the cap: bone meal spreads over a 3×3. */
    public static boolean bonemealSpreads(Who m) {
        return on(m) && capped(m) && (m.role() == MimicRole.FARMER
                || m.role() == MimicRole.FLORIST);
    }

    /** SCHOLAR from {@link #SCHOLAR_TEACH_LEVEL}: XP taught per lesson, one more
     *  per 10 levels; zero below that level. */
    public static int scholarTeachXp(Who m) {
        // SCHOLAR_TEACH_LEVEL is both the unlock level and the step: level 10 teaches 2 XP, level
        // 35 teaches 4.
        return on(m) && m.role() == MimicRole.SCHOLAR
                && m.level() >= SCHOLAR_TEACH_LEVEL
                ? 1 + m.level() / SCHOLAR_TEACH_LEVEL : 0;
    }

    /** SCHOLAR: how many students a lesson takes — one more per 25 levels. */
    public static int scholarStudents(Who m) {
        // Gated on teach XP, so the role, the level system and the SCHOLAR_TEACH_LEVEL threshold
        // all apply; level 10 takes 1 student, level 50 takes 3.
        return scholarTeachXp(m) <= 0 ? 0 : 1 + m.level() / 25;
    }

    /** EXPLORER from level 25: can locate biomes. */
    public static boolean explorerFindsBiomes(Who m) {
        return on(m) && m.role() == MimicRole.EXPLORER && m.level() >= 25;
    }

    /** EXPLORER from level 60: can locate structures. */
    public static boolean explorerFindsStructures(Who m) {
        return on(m) && m.role() == MimicRole.EXPLORER && m.level() >= 60;
    }

    /** BARD while hired: plays anywhere. */
    public static boolean bardPlaysAnywhere(Who m) {
        return on(m) && m.role() == MimicRole.BARD && m.hired();
    }

    /** HEALER at the cap: can revive. */
    public static boolean healerRevives(Who m) {
        return on(m) && m.role() == MimicRole.HEALER && capped(m);
    }

    /** HEALER: raises per day — two at the cap, one from
     *  {@link #HEALER_RAISE_LEVEL}, otherwise none. */
    public static int healerRaisesPerDay(Who m) {
        if (!on(m) || m.role() != MimicRole.HEALER) return 0;
        // Checked before the level threshold, so a capped healer gets 2 even if the cap sits below
        // HEALER_RAISE_LEVEL.
        if (capped(m)) return 2;
        if (m.level() >= HEALER_RAISE_LEVEL) return 1;
        return 0;
    }

    /** MERCHANT at the cap: a 20% broker cut. */
    public static double merchantBrokerDiscount(Who m) {
        return on(m) && m.role() == MimicRole.MERCHANT && capped(m) ? 0.20 : 0.0;
    }

    /** A merchant hired by {@code employer} gives that employer his margin;
     *  any other broker gives 0. */
    public static double hiredMerchantEdge(PlayerMimic broker, UUID employer) {
        // This method never consults LevelConfig itself, and it reads the entity directly rather
        // than through Who.
        if (broker == null || employer == null) return 0.0;
        if (broker.getRole() != MimicRole.MERCHANT) return 0.0;
        // The edge goes only to the employer who hired this merchant.
        if (!broker.isHired() || !employer.equals(broker.getEmployerId())) return 0.0;
        return MimicSpecialty.merchantMargin(broker);
    }

    /** The best cut any broker within {@link #BROKER_EARSHOT} of the seller
     *  offers, capped at 0.9; 0 with no seller or no server level. */
    public static double brokerCut(UUID employer, PlayerMimic seller) {
        if (seller == null
                || !(seller.m_9236_() instanceof ServerLevel sl)) {
            return 0.0;
        }
        double best = 0.0;
        // Candidates exclude the seller itself, captives and anything failing m_6084_; each
        // merchant's two sources are compared and the overall maximum kept.
        for (PlayerMimic other : sl.m_6443_(PlayerMimic.class,
                seller.m_20191_().m_82400_(BROKER_EARSHOT),
                o -> o != seller && o.m_6084_() && !o.isCaptive())) {
            // the capped discount and the hired edge compete; the larger wins
            best = Math.max(best, Math.max(
                    merchantBrokerDiscount(Who.of(other)),
                    hiredMerchantEdge(other, employer)));
        }
        // At 0.9 a brokered buy still charges at least 10% of the price, and never less than 1.
        return Math.min(0.9, best);
    }

    /** Lowers a buy price by the cut, never below 1. Prices of 1 or less and
     *  non-positive cuts pass through unchanged. */
    public static int brokeredBuy(int price, double cut) {
        if (price <= 1 || cut <= 0.0) return price;
        // Price 50, cut 0.2: 40. Price 3, cut 0.9: 0.3 rounds to 0 and is lifted to 1.
        return Math.max(1, (int) Math.round(price * (1.0 - cut)));
    }

    /** Raises a sell price by the cut. Non-positive prices and cuts pass
     *  through unchanged. */
    public static int brokeredSell(int price, double cut) {
        if (price <= 0 || cut <= 0.0) return price;
        // Price 50, cut 0.2: 60. Price 1, cut 0.2: 1.2 rounds back to 1.
        return Math.max(1, (int) Math.round(price * (1.0 + cut)));
    }

    /** Keeps a payout below the asking price so a buy-then-sell round trip
     *  never profits; a non-positive ask leaves the payout alone. */
    public static int noRoundTripProfit(int paid, int ask) {
        if (ask <= 0) return paid;
        // Ask 50, paid 60: the payout becomes 49. Ask 1: the payout becomes 0.
        return Math.min(paid, Math.max(0, ask - 1));
    }

    /** Buy price against one specific seller, with the nearby broker cut applied. */
    public static int brokeredBuy(UUID employer, PlayerMimic seller, int price) {
        // Each overload runs its own entity search, so pricing a buy and a sell for the same
        // seller searches twice.
        return brokeredBuy(price, brokerCut(employer, seller));
    }

    /** Sell price against one specific seller, with the nearby broker cut applied. */
    public static int brokeredSell(UUID employer, PlayerMimic seller, int price) {
        return brokeredSell(price, brokerCut(employer, seller));
    }

    /** Human-readable explanation of who is giving the cut, or why nobody is. */
    public static String brokerReport(UUID employer, PlayerMimic seller, double cut) {
        if (seller == null || !(seller.m_9236_() instanceof ServerLevel sl)) {
            return "no world to look in";
        }
        if (cut > 0.0) {
            // The cut is taken as given, while brokerFor searches afresh and may find nobody; then
            // only the percentage is reported.
            PlayerMimic b = brokerFor(employer, seller);
            return b == null ? "a cut of " + Math.round(cut * 100.0) + "% from somebody"
                    : b.getBaseName() + " (lvl " + b.getLevel() + ", "
                    + (int) Math.round(Math.sqrt(seller.m_20280_(b))) + "m away) is getting "
                    + Math.round(cut * 100.0) + "%";
        }
        // Reached only when there is no cut: counts the merchants in range and those hired by this
        // employer, to explain the zero.
        int merchants = 0;
        int mine = 0;
        int best = 0;
        for (PlayerMimic other : sl.m_6443_(PlayerMimic.class,
                seller.m_20191_().m_82400_(BROKER_EARSHOT),
                o -> o != seller && o.m_6084_() && !o.isCaptive())) {
            if (other.getRole() != MimicRole.MERCHANT) continue;
            merchants++;
            if (other.isHired() && employer != null && employer.equals(other.getEmployerId())) {
                mine++;
                best = Math.max(best, other.getLevel());
            }
        }
        if (merchants == 0) {
            // The 32 in this text repeats BROKER_EARSHOT; change both together.
            return "no merchant within 32 blocks of " + seller.getBaseName();
        }
        if (mine == 0) {
            return merchants + " merchant(s) in range, but none of them is hired by you";
        }
        return "your merchant is level " + best + " \u2014 a broker's edge starts at 25"
                + (LevelConfig.enabled() ? "" : ", AND THE LEVEL SYSTEM IS SWITCHED OFF in levelSystem.toml");
    }

    /** The broker near the seller offering the largest cut, or null if none offers any. */
    public static PlayerMimic brokerFor(UUID employer, PlayerMimic seller) {
        if (seller == null || !(seller.m_9236_() instanceof ServerLevel sl)) {
            return null;
        }
        PlayerMimic best = null;
        // Strict comparison: ties keep the first broker found, and a zero cut never selects
        // anyone. Unlike brokerCut, there is no 0.9 cap here.
        double bestCut = 0.0;
        for (PlayerMimic other : sl.m_6443_(PlayerMimic.class,
                seller.m_20191_().m_82400_(BROKER_EARSHOT),
                o -> o != seller && o.m_6084_() && !o.isCaptive())) {
            double cut = Math.max(merchantBrokerDiscount(Who.of(other)), hiredMerchantEdge(other, employer));
            if (cut > bestCut) {
                bestCut = cut;
                best = other;
            }
        }
        return best;
    }

    /** Translation keys of every ability this mimic has unlocked. */
    public static List<String> abilities(Who m) {
        List<String> out = new ArrayList<>();
        if (!on(m)) return out;
        if (minerBareHandsStone(m)) out.add("ability.insanitywithothers.miner_barehand");
        // Probes with a base of 1.0, so any doubling shows as a value above 1.
        if (builderReach(m, 1.0) > 1.0) out.add("ability.insanitywithothers.builder_reach");
        int resist = stableMountedResistance(m);
        if (resist == 0) out.add("ability.insanitywithothers.stable_resist_1");
        if (resist == 1) out.add("ability.insanitywithothers.stable_resist_2");
        if (explorerJumpBoost(m)) out.add("ability.insanitywithothers.explorer_jump");
        if (bonemealSpreads(m)) out.add("ability.insanitywithothers.bonemeal_3x3");
        if (scholarTeachXp(m) > 0) out.add("ability.insanitywithothers.scholar_teach");
        // structures include biomes, so only the higher one is listed
        if (explorerFindsStructures(m)) {
            out.add("ability.insanitywithothers.explorer_structures");
        } else if (explorerFindsBiomes(m)) {
            out.add("ability.insanitywithothers.explorer_biomes");
        }
        if (bardPlaysAnywhere(m)) out.add("ability.insanitywithothers.bard_road");
        if (healerRevives(m)) out.add("ability.insanitywithothers.healer_revive");
        if (merchantBrokerDiscount(m) > 0.0) out.add("ability.insanitywithothers.merchant_broker");
        // A hired merchant qualifies from level 25, one completed quarter.
        if (on(m) && m.role() == MimicRole.MERCHANT && m.hired() && quarters(m) > 0) {
            out.add("ability.insanitywithothers.merchant_hired");
        }
        return out;
    }

    /** One stat line: the generic level value next to this mimic's own. */
    public record Edge(String labelKey, String common, String yours) {}

    /** Stat lines where this mimic's trade changes the generic level value. */
    public static List<Edge> edges(Who m) {
        List<Edge> out = new ArrayList<>();
        if (!on(m)) return out;
        int lv = m.level();
        // Each stat runs the generic MimicLevel value through this class's getter and renders
        // both; the work line shows 1 − factor, so a factor of 0.7 reads "+30%".
        add(out, "gui.insanitywithothers.level.stat.work", signPct(1.0 - MimicLevel.workTimeFactor(lv)),
                signPct(1.0 - workTimeFactor(m, MimicLevel.workTimeFactor(lv))));
        add(out, "gui.insanitywithothers.level.stat.speed", signPct(MimicLevel.moveSpeedBonus(lv)),
                signPct(moveSpeedBonus(m, MimicLevel.moveSpeedBonus(lv))));
        add(out, "gui.insanitywithothers.level.stat.sanity", pct(1.0 - MimicLevel.sanityLossFactor(lv)),
                pct(1.0 - sanityLossFactor(m, MimicLevel.sanityLossFactor(lv))));
        add(out, "gui.insanitywithothers.level.stat.health", sign(MimicLevel.healthBonus(lv)),
                sign(healthBonus(m, MimicLevel.healthBonus(lv))));
        add(out, "gui.insanitywithothers.level.stat.damage", sign(MimicLevel.damageBonus(lv)),
                sign(damageBonus(m, MimicLevel.damageBonus(lv))));
        add(out, "gui.insanitywithothers.level.stat.courage", "+" + MimicLevel.courageBonus(lv),
                "+" + courageBonus(m, MimicLevel.courageBonus(lv)));
        add(out, "gui.insanitywithothers.level.stat.pack", "+" + MimicLevel.inventoryBonus(lv),
                "+" + inventoryBonus(m, MimicLevel.inventoryBonus(lv)));
        add(out, "gui.insanitywithothers.level.stat.hire", "+" + MimicLevel.hireCostBonus(lv),
                "+" + hireCostBonus(m, MimicLevel.hireCostBonus(lv)));
        add(out, "gui.insanitywithothers.level.stat.loyalty", "+" + MimicLevel.loyaltyCushion(lv),
                "+" + loyaltyCushion(m, MimicLevel.loyaltyCushion(lv)));
        return out;
    }

    /** Adds a line only when the two values differ. */
    private static void add(List<Edge> out, String key, String common, String yours) {
        // Compared as formatted text, so differences smaller than the display rounding can produce
        // no line.
        if (!common.equals(yours)) {
            out.add(new Edge(key, common, yours));
        }
    }

    private static String pct(double v) {
        return String.format(Locale.ROOT, "%.0f%%", v * 100.0);
    }

    private static String signPct(double v) {
        return String.format(Locale.ROOT, "%+.0f%%", v * 100.0);
    }

    private static String sign(double v) {
        return String.format(Locale.ROOT, "%+.2f", v);
    }

    /**
     * Also the divisor in scholarTeachXp, so changing it moves both the unlock level and the XP
     * step.
     */
    public static final int SCHOLAR_TEACH_LEVEL = 10;
    public static final int HEALER_RAISE_LEVEL = 50;

    public static final double EARSHOT = 12.0;
    /** Radius around the seller searched for brokers. */
    public static final double BROKER_EARSHOT = 32.0;
}
