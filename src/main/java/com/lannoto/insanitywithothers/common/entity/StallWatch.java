package com.lannoto.insanitywithothers.common.entity;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.compat.ModCompat;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.WrappedGoal;

/**
 * Watches one Mimic for being stuck: neither going anywhere nor gaining anything, while
 * pacing inside a small box. When that lasts long enough it logs a report of what it sees.
 */
public final class StallWatch {

    /** Sample once every this many ticks. */
    private static final int SAMPLE_EVERY = 20;

    /** How many samples decide, and the longest gap between samples before the watch restarts. */
    private static final int WINDOW = 60;

    /** Largest extent, per axis, of the box a mimic may pace in and still count as stuck. */
    private static final int PACING_BOX = 8;

    /** Minimum game time between two logged reports. */
    private static final int REPORT_EVERY = 2400;

    /** Where it has been recently, one entry per sample. */
    private final ArrayDeque<BlockPos> positions = new ArrayDeque<>();

    /**
     * Long.MIN_VALUE here means the first sample always counts as a change, so nothing is counted
     * before the state has been seen once.
     */
    private long stateHash = Long.MIN_VALUE;
    /**
     * Counted in samples, 20 ticks apart, so at 20 ticks per second it equals seconds; the report
     * prints it as such.
     */
    private int unchangedFor = 0;

    /** What was running last sample, and how many times that has changed. */
    private String lastGoals = "";
    private int goalChanges = 0;

    /** When this mimic last told the log it was stuck. */
    private long lastReportAt = Long.MIN_VALUE;

    /** {@code gameTime} at the last sample, used to spot gaps in the ticking. */
    private long lastSampleAt = Long.MIN_VALUE;

    /** The most recent report built. */
    private List<String> lastReport = List.of();

    /**
     * @param exempt when true the watch is reset instead of sampled
     */
    public void tick(PlayerMimic npc, boolean exempt) {
        // Sampling, and the exempt reset, happen only on every 20th entity tick; the other ticks
        // return here.
        if (npc.f_19797_ % SAMPLE_EVERY != 0) return;
        if (exempt) {
            reset(npc);
            return;
        }
        long now = npc.m_9236_().m_46467_();
        // Compared in game ticks. With samples 20 ticks apart, a gap of 60 (two skipped samples)
        // is still allowed; 80 resets.
        if (lastSampleAt != Long.MIN_VALUE && now - lastSampleAt > WINDOW) {
            // A gap in the samples: what came before it says nothing about now.
            reset(npc);
        }
        lastSampleAt = now;
        String goals = runningGoals(npc);
        if (!goals.equals(lastGoals)) {
            goalChanges++;
            lastGoals = goals;
        }
        BlockPos here = npc.m_20183_();
        positions.addLast(here);
        while (positions.size() > WINDOW) positions.removeFirst();

        // Any change in what it owns or is working on counts as progress and restarts the count.
        long state = stateOf(npc);
        if (state != stateHash) {
            stateHash = state;
            unchangedFor = 0;
            goalChanges = 0;
            return;
        }
        unchangedFor++;
        // Needs a full window of positions and 60 unchanged samples, which is at least 1200 ticks
        // after the last change or reset.
        if (positions.size() < WINDOW || unchangedFor < WINDOW) return;

        if (!pacingASmallBox()) return;
        // The report is rebuilt on every stuck sample, even when logging is held back. In that
        // case the window is not cleared either, so this repeats each sample until the 2400 ticks
        // have passed.
        lastReport = buildReport(npc);
        if (lastReportAt != Long.MIN_VALUE && now - lastReportAt < REPORT_EVERY) return;
        lastReportAt = now;
        for (String line : lastReport) IWOMod.LOGGER.warn(line);

        // Start the window again after reporting.
        positions.clear();
        unchangedFor = 0;
        goalChanges = 0;
    }

    /** The last report built by {@link #tick}. */
    public List<String> lastReport() { return lastReport; }

    /** A report built on demand. */
    public List<String> reportNow(PlayerMimic npc) { return buildReport(npc); }

    /**
     * Takes the current state as the new baseline so the next sample does not count as progress.
     * lastGoals, lastSampleAt and the report timer are kept.
     */
    private void reset(PlayerMimic npc) {
        positions.clear();
        unchangedFor = 0;
        goalChanges = 0;
        stateHash = stateOf(npc);
    }

    /** A hash of the counters, sites, flags and total inventory item count. */
    private static long stateOf(PlayerMimic npc) {
        // Equal hashes are taken as no change, so a collision would hide progress. The inventory
        // adds only the total count, so moving items between slots is not progress.
        long h = 17;
        h = h * 31 + npc.getWoodCount();
        h = h * 31 + npc.getDirtCount();
        h = h * 31 + npc.getStoneCount();
        h = h * 31 + npc.getHouseTier();
        h = h * 31 + npc.getBuildResumeIndex();
        h = h * 31 + Objects.hashCode(npc.getHousePos());
        h = h * 31 + Objects.hashCode(npc.getBedPos());
        h = h * 31 + Objects.hashCode(npc.getMinePos());
        h = h * 31 + Objects.hashCode(npc.getPendingHomeSite());
        h = h * 31 + (npc.isBuildingHouse() ? 1 : 0);
        h = h * 31 + (npc.isUpgradingHouse() ? 2 : 0);
        h = h * 31 + (npc.isHired() ? 4 : 0);
        MimicInventory inv = npc.getInventory();
        if (inv != null) {
            int items = 0;
            for (int i = 0; i < inv.m_6643_(); i++) items += inv.m_8020_(i).m_41613_();
            h = h * 31 + items;
        }
        return h;
    }

    /** Whether every sampled position lies within a {@link #PACING_BOX}-block extent on each axis. */
    private boolean pacingASmallBox() {
        // Only reached with a full window. An empty window would leave the bounds at their
        // extremes.
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (BlockPos p : positions) {
            minX = Math.min(minX, p.m_123341_()); maxX = Math.max(maxX, p.m_123341_());
            minY = Math.min(minY, p.m_123342_()); maxY = Math.max(maxY, p.m_123342_());
            minZ = Math.min(minZ, p.m_123343_()); maxZ = Math.max(maxZ, p.m_123343_());
        }
        // The extent is max minus min, so 8 allows 9 block positions per axis, for example x
        // 100..108.
        return maxX - minX <= PACING_BOX && maxZ - minZ <= PACING_BOX && maxY - minY <= PACING_BOX;
    }

    /** The running goals by simple class name, joined with '+'. */
    private static String runningGoals(PlayerMimic npc) {
        StringBuilder sb = new StringBuilder();
        // The names are joined in the order the running goals come out, so a change in order alone
        // also counts as a goal change.
        for (WrappedGoal w : npc.f_21345_.m_25386_().toList()) {
            if (sb.length() > 0) sb.append('+');
            sb.append(w.m_26015_().getClass().getSimpleName());
        }
        return sb.length() == 0 ? "(nothing)" : sb.toString();
    }

    /** The report lines: position, goals, sites, counters and flags, and the paced box. */
    private List<String> buildReport(PlayerMimic npc) {
        List<String> out = new ArrayList<>(5);
        BlockPos here = npc.m_20183_();
        int distinct = countDistinct();
        out.add(String.format(
                "[Stall] %s has gone nowhere and gained nothing for %ds — at %s, over %d distinct block(s)",
                npc.getLogName(), unchangedFor, here.m_123344_(), distinct));

        // This counts the entries of that goal stream, printed as "available".
        int available = (int) npc.f_21345_.m_148105_().stream().count();
        out.add(String.format("[Stall]   running=%s navIdle=%s  goal changes in the window=%d  "
                        + "available=%d%s%s",
                runningGoals(npc),
                npc.m_21573_().m_26571_(),
                goalChanges,
                available,
                npc.getDebugSoloGoal() == null ? "" : "  soloPin=" + npc.getDebugSoloGoal(),
                goalChanges >= 6 ? "  ← THRASHING: a goal is starting and stopping, not stuck"
                        : available <= 3 ? "  ← ITS GOAL SET IS NEARLY EMPTY, that is the bug"
                        : distinct <= 1 ? "  ← FROZEN on one block" : ""));

        String season = ModCompat.seasonName(npc.m_9236_());
        out.add(String.format("[Stall]   role=%s house=%s tier=%d bed=%s mine=%s pendingHome=%s%s",
                npc.getRole(), npc.getHousePos(), npc.getHouseTier(), npc.getBedPos(),
                npc.getMinePos(), npc.getPendingHomeSite(),
                season == null ? "" : "  season=" + season + (npc.getRole() == MimicRole.FARMER
                        ? "  ← a farmer idle out of season is CORRECT, check the [Farm] line" : "")));

        out.add(String.format("[Stall]   wood=%d dirt=%d stone=%d resumeIdx=%d | building=%s "
                        + "upgrading=%s hired=%s captive=%s escaping=%s sleeping=%s",
                npc.getWoodCount(), npc.getDirtCount(), npc.getStoneCount(),
                npc.getBuildResumeIndex(),
                npc.isBuildingHouse(), npc.isUpgradingHouse(), npc.isHired(), npc.isCaptive(),
                npc.isEscapingNow(), npc.m_5803_()));

        out.add("[Stall]   paced " + boxDescription());
        return out;
    }

    /** Number of distinct block positions in the window. */
    private int countDistinct() {
        // Keyed by each position packed into a long, so equal coordinates collapse to one entry.
        Map<Long, Boolean> seen = new HashMap<>();
        for (BlockPos p : positions) seen.put(p.m_121878_(), Boolean.TRUE);
        return seen.size();
    }

    /** The bounds of the sampled positions, as text. */
    private String boxDescription() {
        // reportNow can run right after a reset, when no samples exist yet.
        if (positions.isEmpty()) return "(no samples)";
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (BlockPos p : positions) {
            minX = Math.min(minX, p.m_123341_()); maxX = Math.max(maxX, p.m_123341_());
            minY = Math.min(minY, p.m_123342_()); maxY = Math.max(maxY, p.m_123342_());
            minZ = Math.min(minZ, p.m_123343_()); maxZ = Math.max(maxZ, p.m_123343_());
        }
        return String.format("x %d..%d, y %d..%d, z %d..%d",
                minX, maxX, minY, maxY, minZ, maxZ);
    }
}
