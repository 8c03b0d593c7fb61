package com.lannoto.insanitywithothers.common.entity.social;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;

import net.minecraft.server.level.ServerLevel;

/**
 * Time passes between neighbours.
 *
 * <p>While a world is absent, relations between factions drift, one turn of the wheel per
 * {@code DAYS_PER_TURN} days: holdings whose claims overlap sour, neighbours and towns a
 * journey apart drift according to their temper, and distant towns cool toward neutral.
 * A faction with no claimed ground is left alone. An aggressive faction stays hostile
 * toward anyone within marching range.
 */
public final class AbsentDiplomacy {

    /** Days of calendar time in one diplomacy turn. */
    private static final int DAYS_PER_TURN = 10;
    /** Holdings whose claims are this close to touching are neighbours. */
    private static final int NEIGHBOUR_GAP = 24;
    /** At a journey rather than a border, a held attitude cools instead of growing. */
    private static final int ACQUAINTANCE_GAP = 1024;
    /** Within this gap an aggressive faction's attitude is held hostile. */
    private static final int REACH_GAP = (int) AbsentWar.marchRange();

    private AbsentDiplomacy() {}

    /**
     * Time passes for this faction: let its relations with every other faction holding ground
     * drift for the whole turns contained in {@code days}.
     */
    public static void catchUp(ServerLevel level, Faction faction, int days) {
        // Only whole turns count. 25 days give 2 turns and the 5 days left over do nothing here,
        // so fewer than 10 days cause no drift at all.
        int turns = days / DAYS_PER_TURN;
        // Zero or negative days, a null faction and a ruined one all return before any relation is
        // read.
        if (turns <= 0 || faction == null || faction.isRuined()) return;
        // A faction with no claims would get the 9999 gap against everyone and cool toward neutral
        // on every call; this check stops that.
        if (!hasGround(faction)) return;

        FactionManager manager = FactionManager.get(level);
        // Temper is read once from the current members and then used for every pair and every
        // turn.
        int[] read = temperOf(level, faction);
        int grumpy = read[0], counted = read[1], temper = read[2];

        IWOMod.LOGGER.info("[Diplomacy] {} is an {} town — {} grumpy of {} at home — and had {} turn(s) of the wheel over {} day(s)",
                faction.getName(), temperName(temper), grumpy, counted, turns, days);

        for (Faction other : manager.getAllFactions()) {
            if (other.getId().equals(faction.getId())) continue;
            // A faction with no claims is skipped outright here, so it neither sours nor cools.
            // describe reports it as steady.
            if (!hasGround(other)) continue;

            int gap = borderGap(faction, other);
            int before = manager.getRelations().get(faction.getId(), other.getId());
            // The rate comes from the starting relation and is applied in one step. A far pair at
            // 3 over 5 turns is moved by -3, stopping at 0.
            int per = perTurn(faction, other, gap, temper, before);
            if (per == 0) continue;

            int step = per * turns;
            if (gap > ACQUAINTANCE_GAP && per == -Integer.signum(before) && Math.abs(step) > Math.abs(before)) step = -before;
            manager.adjustRelation(faction.getId(), other.getId(), step);
            // The value is read back after the adjustment, so the log shows what the manager
            // stored.
            int now = manager.getRelations().get(faction.getId(), other.getId());

            // Only moves of 5 or more are logged.
            if (before != now && Math.abs(now - before) >= 5) {
                String why = gap <= 0 ? "their claims overlap"
                        : gap <= NEIGHBOUR_GAP ? "neighbours, " + gap + " blocks apart"
                        : gap <= ACQUAINTANCE_GAP ? "a journey apart, " + gap + " blocks"
                        : "far apart, cooling off";
                IWOMod.LOGGER.info("[Diplomacy] {} and {}: {} → {} over {} day(s) ({}, {} temper, {} a turn)",
                        faction.getName(), other.getName(), before, now, days, why,
                        temperName(temper), (per > 0 ? "+" : "") + per);
            }
        }
    }

    // =====================================================================
    //  The weather between two towns, point for point
    // =====================================================================

    /**
     * One faction's drift toward another for one turn of the wheel.
     *
     * <p>Their claims overlap: it sours, faster for a difficult town.
     * They are neighbours: a difficult town sours, an easy-going one warms, an ordinary one
     * warms only if peaceful; two peaceful towns warm a step more.
     * They are a journey apart: it warms unless the town is difficult.
     * They are further apart: the relation cools toward neutral.
     * An aggressive faction within marching range never drifts above -4.
     */
    public static int perTurn(Faction faction, Faction other, int gap, int temper, int now) {
        int per;
        if (gap <= 0) {
            // temperOf gives -1, 0 or 2, so an overlap sours by 2 for easy-going, 3 for ordinary
            // and 5 for difficult each turn.
            per = -3 - temper;          // claims overlap: a difficult town sours faster
        } else if (gap <= NEIGHBOUR_GAP) {
            // Neighbours: a difficult town gives -3 and an easy-going one 2. An ordinary town
            // gives 1 if peaceful, else 0.
            per = temper > 0 ? -1 - temper
                : temper < 0 ? 2
                : (faction.isPeaceful() ? 1 : 0);
            // The bonus only adds to a warming rate, so a souring rate is never softened. Two
            // peaceful neighbours with an easy-going temper warm by 3 a turn.
            if (per > 0 && faction.isPeaceful() && other.isPeaceful()) per += 1;
        } else if (gap <= ACQUAINTANCE_GAP) {
            // At a journey apart a difficult town holds steady and any other warms by 1.
            per = temper > 0 ? 0 : 1;
        } else {
            // The relation moves one step toward zero each turn, and a relation already at 0 stays
            // there.
            per = now == 0 ? 0 : (now > 0 ? -1 : 1);   // out of sight, drifting back to neutral
        }
        // An aggressive town stays hostile toward anyone within marching range.
        if (faction.isAggressive() && gap <= REACH_GAP) {
            // A rate already below -4, such as -5 on an overlap, is kept.
            per = Math.min(per, -4);
        }
        return per;
    }

    /** Whether the faction has any holding with a claim. */
    private static boolean hasGround(Faction faction) {
        for (Faction.Holding holding : faction.allHoldings()) {
            if (holding.claimRadius() > 0) return true;
        }
        return false;
    }

    /**
     * How far apart these two factions' territories lie: the nearest their lines run, measured
     * between holding points less their claim radii. Overlapping lines answer zero or less.
     * With no claimed holdings to compare, the answer is 9999.
     */
    private static int borderGap(Faction a, Faction b) {
        int best = Integer.MAX_VALUE;
        for (Faction.Holding ha : a.allHoldings()) {
            if (ha.claimRadius() <= 0) continue;
            for (Faction.Holding hb : b.allHoldings()) {
                if (hb.claimRadius() <= 0) continue;

                double dx = ha.x() - hb.x();
                double dz = ha.z() - hb.z();
                // The cast truncates toward zero. Centres 40.9 apart with radii 20 and 20 give
                // 0.9, read as 0, which counts as overlapping. Centres 50 apart with the same
                // radii give 10, which makes them neighbours.
                int gap = (int) (Math.sqrt(dx * dx + dz * dz) - ha.claimRadius() - hb.claimRadius());
                best = Math.min(best, gap);
            }
        }
        // 9999 lies past ACQUAINTANCE_GAP, so a pair with nothing to compare is treated as far
        // apart.
        return best == Integer.MAX_VALUE ? 9999 : best;
    }

    /**
     * The town's temper, read from its current members. Returns {@code [grumpy, counted,
     * temper]} for the log.
     */
    public static int[] temperOf(ServerLevel level, Faction faction) {
        int grumpy = 0, counted = 0;
        for (PlayerMimic member : FactionRoster.members(level, faction)) {
            counted++;
            if (member.getPersonality() == 2) grumpy++;
        }
        // Members with personality 2 count as grumpy. Half or more grumpy gives 2 (3 of 6), none
        // grumpy gives -1, and anything between gives 0 (2 of 6). No members reads 0, ordinary.
        int temper = counted == 0 ? 0 : grumpy * 2 >= counted ? 2 : (grumpy == 0 ? -1 : 0);
        return new int[]{ grumpy, counted, temper };
    }

    /** Which way, and how fast, a pair's relation is drifting each turn. */
    private static String driftNote(int per) {
        if (per == 0) return "[steady — nothing is driving this pair]";
        return "[" + (per > 0 ? "+" : "") + per + " per " + DAYS_PER_TURN + " day(s), "
                + (per > 0 ? "warming" : "souring") + "]";
    }

    public static String temperName(int temper) {
        return temper > 0 ? "difficult" : temper < 0 ? "easy-going" : "ordinary";
    }

    /** Diplomacy turns contained in an absence of this many days. */
    public static int turnsFor(int days) { return days / DAYS_PER_TURN; }

    /** Holdings this close count as neighbours. */
    public static int neighbourGap() { return NEIGHBOUR_GAP; }

    /**
     * The faction's standing toward every other faction, and its drift, for the chronicle.
     */
    public static String describe(ServerLevel level, Faction faction) {
        FactionManager manager = FactionManager.get(level);
        StringBuilder out = new StringBuilder();
        int[] read = temperOf(level, faction);
        out.append("temper ").append(temperName(read[2]))
           .append(" (").append(read[0]).append(" grumpy of ").append(read[1]).append(" at home)");

        int others = 0;
        for (Faction other : manager.getAllFactions()) {
            if (other.getId().equals(faction.getId())) continue;
            others++;
            int value = manager.getRelations().get(faction.getId(), other.getId());
            // Unlike catchUp, this lists factions with no claims and ruined factions. A pair where
            // either side has no claims gets gap 9999 and a steady note, as does a ruined faction.
            int gap = hasGround(faction) && hasGround(other) ? borderGap(faction, other) : 9999;
            boolean drifts = !faction.isRuined() && hasGround(faction) && hasGround(other);
            String where = gap <= 0 ? " [claims overlap]"
                        : gap <= ACQUAINTANCE_GAP ? (gap <= NEIGHBOUR_GAP
                              ? " [neighbours, " + gap + " apart]" : " [a journey, " + gap + " apart]")
                        : "";
            out.append("; ").append(other.getName()).append(": ")
               .append(FactionRelations.describe(value)).append(where)
               .append(" ").append(driftNote(drifts ? perTurn(faction, other, gap, read[2], value) : 0));
        }
        // This reads "nobody else" only when no other faction exists at all, counting those
        // without claims.
        return others == 0 ? out + "; nobody else in the world" : out.toString();
    }
}
