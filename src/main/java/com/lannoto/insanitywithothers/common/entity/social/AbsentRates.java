package com.lannoto.insanitywithothers.common.entity.social;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.core.MimicConfig;

import java.util.List;

import net.minecraft.server.level.ServerLevel;

/**
 * The output rates for work done while the player was elsewhere: a watched
 * day's per-worker output scaled by the configured absent-day share.
 */
public final class AbsentRates {

    /** WATCHED-DAY per-worker output — the base the absent share is taken of. */
    public static final int WORK_TICKS = 12000;
    public static final int WATCHED_BLOCKS_LAID = 480;
    public static final int WATCHED_STONE_CUT = 200;
    public static final int WATCHED_LOGS_FELLED = 48;
    public static final int WATCHED_SAND_DUG = 32;

    /** Blocks laid to finish one building. */
    public static final int BUILDING_BLOCKS = 1440;

    /** More workers than this at one trade add nothing. */
    public static final int MAX_HANDS = 8;

    private AbsentRates() {}

    /**
     * The absent-day share of a watched day, read from the config percentage
     * (at least 1%).
     */
    public static double share() {
        // The config percentage is floored at 1 with no upper clamp. For example, 25 gives 0.25.
        return Math.max(1, MimicConfig.ABSENCE_WORK_SHARE.get()) / 100.0;
    }

    /** A watched-day per-worker rate scaled to an absent day, floored at 1. */
    public static int perDay(int watchedPerDay) {
        // Rounded, then floored at 1. At 25%, 480, 200, 48 and 32 become 120, 50, 12 and 8. At 1%,
        // 48 gives 0.48, which rounds to 0 and is lifted to 1.
        return Math.max(1, (int) Math.round(watchedPerDay * share()));
    }

    /** Blocks one worker lays per absent day. */
    public static int blocksLaidPerDay() { return perDay(WATCHED_BLOCKS_LAID); }

    public static int stoneCutPerDay() { return perDay(WATCHED_STONE_CUT); }

    public static int logsPerDay() { return perDay(WATCHED_LOGS_FELLED); }

    public static int sandPerDay() { return perDay(WATCHED_SAND_DUG); }

    /** Absent days for one worker to finish a building. */
    public static int daysPerBuilding() {
        // Integer division, and the divisor is at least 1. For example, 1440 / 120 gives 12 days
        // at 25%, and 1440 / 480 gives 3 days at 100%.
        return Math.max(1, BUILDING_BLOCKS / blocksLaidPerDay());
    }

    /** Hands held to a trade, clamped to 1..{@link #MAX_HANDS}. */
    public static int hands(ServerLevel level, Faction faction, FactionJob job) {
        return handsOf(FactionRoster.members(level, faction), job);
    }

    /** Hands held to a trade over an already-fetched roster, clamped to 1..{@link #MAX_HANDS}. */
    public static int handsOf(List<PlayerMimic> roster, FactionJob job) {
        int n = 0;
        for (PlayerMimic m : roster) if (FactionRoster.covers(m, job)) n++;
        // Nobody at the trade still counts as 1 hand. More than MAX_HANDS counts as MAX_HANDS.
        return Math.max(1, Math.min(MAX_HANDS, n));
    }

    /**
     * Hands by exact role, clamped to 1..{@link #MAX_HANDS}; when nobody holds
     * the role and a fallback job is given, the hands covering that job instead.
     */
    public static int handsWithRole(List<PlayerMimic> roster, com.lannoto.insanitywithothers.common.entity.social.MimicRole role,
                                    FactionJob fallback) {
        int n = 0;
        // This counts an exact role match only, not FactionRoster.covers as handsOf does.
        for (PlayerMimic m : roster) if (m.getRole() == role) n++;
        // Fall back to the job's hands when nobody holds the exact role.
        if (n == 0 && fallback != null) return handsOf(roster, fallback);
        return Math.max(1, Math.min(MAX_HANDS, n));
    }

    /** Log-able summary of the current absent-day rates. */
    public static String summary() {
        return "an absent day is " + Math.round(share() * 100) + "% of a watched one — "
                + blocksLaidPerDay() + " block(s) laid, " + stoneCutPerDay() + " stone cut, "
                + logsPerDay() + " log(s) felled, " + sandPerDay() + " sand dug, per WORKER per day; "
                + "one building is " + daysPerBuilding() + " day(s) of one builder; "
                + "up to " + MAX_HANDS + " hands count at any one trade";
    }
}
