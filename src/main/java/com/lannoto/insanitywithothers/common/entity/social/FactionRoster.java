/*
 * Works out a faction's staffing. members finds the faction's live mimics in a box around its
 * claim center, or around a position taken from the level when it has no home. censusOf files them
 * under each real job they cover, and a mimic can appear under several. gapsOf ranks understaffed
 * jobs, and bestCandidate picks whom to move into one, scoring members who can be spared.
 */
package com.lannoto.insanitywithothers.common.entity.social;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;

public final class FactionRoster {

    private FactionRoster() {}

    /**
     * This is the horizontal half-width of the box. Its vertical extent comes from two values read
     * from the level.
     */
    private static final int SCAN_RADIUS = 192;

    /**
     * bestCandidate needs at least this many members before it takes a non-spare mimic for an
     * empty essential job.
     */
    public static final int MIN_TO_DOUBLE_UP = 4;

    public static final int MIN_TO_RESHUFFLE = 3;

    public static List<PlayerMimic> members(ServerLevel level, Faction f) {
        BlockPos home = f.hasHome() ? f.claimCenter() : null;
        BlockPos c    = home != null ? home : level.m_220360_();
        AABB box = new AABB(c.m_123341_() - SCAN_RADIUS, level.m_141937_(), c.m_123343_() - SCAN_RADIUS,
            c.m_123341_() + SCAN_RADIUS, level.m_151558_(), c.m_123343_() + SCAN_RADIUS);
        // Returns a fresh list each time, so each call rescans the area.
        return new ArrayList<>(level.m_6443_(PlayerMimic.class, box, m -> m.m_6084_() && f.isMember(m.m_20148_())));
    }

    public static Map<FactionJob, List<PlayerMimic>> census(ServerLevel level, Faction f) {
        return censusOf(members(level, f));
    }

    /**
     * Every real job gets a list, possibly empty, so callers can get any real job without a null
     * check.
     */
    public static Map<FactionJob, List<PlayerMimic>> censusOf(List<PlayerMimic> members) {
        Map<FactionJob, List<PlayerMimic>> out = new EnumMap<>(FactionJob.class);
        for (FactionJob j : FactionJob.realJobs()) out.put(j, new ArrayList<>());
        for (PlayerMimic m : members)
            for (FactionJob j : FactionJob.realJobs())
                if (covers(m, j)) out.get(j).add(m);
        return out;
    }

    /**
     * A secondary job counts even for a captive, and that is the only job a captive covers.
     * SOLDIER is judged by the military flag rather than by role.
     */
    public static boolean covers(PlayerMimic m, FactionJob j) {
        if (m.getSecondaryJob() == j) return true;
        if (m.isCaptive()) return false;
        if (j == FactionJob.SOLDIER) return m.isMilitary();
        return j.coveredByRole(m.getRole());
    }

    public static List<FactionJob> gaps(ServerLevel level, Faction f) {
        List<PlayerMimic> members = members(level, f);
        return gapsOf(censusOf(members), members.size());
    }

    // Understaffed jobs: empty essential first, then other empty, then by shortfall and priority.
    public static List<FactionJob> gapsOf(Map<FactionJob, List<PlayerMimic>> census, int size) {
        // The census must hold every real job, as censusOf ensures. For 6 members, an empty FARMER
        // (urgency 0) sorts before an empty HUNTER (1), which sorts before SOLDIER at 1 of 3 (2).
        // Within equal urgency, the larger shortfall comes first, then the lower priority number.
        // List.sort is stable, so ties left after that keep realJobs order.
        List<FactionJob> out = new ArrayList<>();
        for (FactionJob j : FactionJob.realJobs())
            if (census.get(j).size() < j.wanted(size)) out.add(j);
        out.sort((a, b) -> {
            int ua = urgency(census, a), ub = urgency(census, b);
            if (ua != ub) return Integer.compare(ua, ub);
            int sa = a.wanted(size) - census.get(a).size();
            int sb = b.wanted(size) - census.get(b).size();
            if (sa != sb) return Integer.compare(sb, sa);
            return Integer.compare(a.priority, b.priority);
        });
        return out;
    }

    /**
     * Scores 0 for an empty essential job, 1 for another empty job, and 2 for a job that is partly
     * staffed.
     */
    private static int urgency(Map<FactionJob, List<PlayerMimic>> census, FactionJob j) {
        boolean closed = census.getOrDefault(j, List.of()).isEmpty();
        return closed ? (j.essential() ? 0 : 1) : 2;
    }

    public static boolean isFullyStaffed(ServerLevel level, Faction f, FactionJob j) {
        List<PlayerMimic> members = members(level, f);
        return censusOf(members).get(j).size() >= j.wanted(members.size());
    }

    /**
     * Spare means not captive, no secondary job, and not the only holder of any job it covers. A
     * member who is the sole farmer is never spare.
     */
    public static boolean canSpare(Map<FactionJob, List<PlayerMimic>> census, PlayerMimic m) {
        if (m.isCaptive()) return false;
        if (m.getSecondaryJob() != FactionJob.NONE) return false;
        for (FactionJob j : FactionJob.realJobs())
            if (covers(m, j) && census.get(j).size() <= 1) return false;
        return true;
    }

    public static PlayerMimic bestCandidate(List<PlayerMimic> members,
                                            Map<FactionJob, List<PlayerMimic>> census, FactionJob job) {
        // The first pass considers only spare members.
        PlayerMimic best = pick(members, census, job, false);
        // An empty essential job may take someone who is not spare if the faction is large enough.
        if (best == null && job.essential() && members.size() >= MIN_TO_DOUBLE_UP
                && (census.getOrDefault(job, List.of()).isEmpty())) {
            // The urgent pass drops the sole-holder rule but still skips captives and members with
            // a secondary job.
            best = pick(members, census, job, true);
        }
        return best;
    }

    private static PlayerMimic pick(List<PlayerMimic> members, Map<FactionJob, List<PlayerMimic>> census,
                                    FactionJob job, boolean urgent) {
        PlayerMimic best = null;
        int bestScore = Integer.MIN_VALUE;
        for (PlayerMimic m : members) {
            // Returns null when no member passes this filter.
            if (urgent ? (m.isCaptive() || m.getSecondaryJob() != FactionJob.NONE) : !canSpare(census, m)) continue;
            // Example for MINER: a non-military HERMIT scores 10+25=35, beating a LAZY member at
            // 30. A military LEADER scores -60.
            int score = 0;
            if (m.getRole() == MimicRole.LAZY)     score += 30;
            if (m.getRole() == MimicRole.EXPLORER) score += 10;
            if (m.getRole() == MimicRole.HERMIT)   score += 10;
            if (m.getRole() == MimicRole.LEADER)   score -= 40;
            if (m.isMilitary())                    score -= 20;
            if (job == FactionJob.SOLDIER  && m.getRole() == MimicRole.MERCENARY) score += 40;
            if (job == FactionJob.SOLDIER  && m.getRole() == MimicRole.GUARD)     score += 30;
            if (job == FactionJob.SMITH    && m.getRole() == MimicRole.BUILDER)   score += 15;
            if (job == FactionJob.MINER    && m.getRole() == MimicRole.BUILDER)   score += 15;
            if (job == FactionJob.MINER    && m.getRole() == MimicRole.HERMIT)    score += 25;
            // Ties go to the lower UUID so the choice is stable.
            if (best == null || score > bestScore
                    || (score == bestScore && m.m_20148_().compareTo(best.m_20148_()) < 0)) {
                best = m;
                bestScore = score;
            }
        }
        return best;
    }
}
