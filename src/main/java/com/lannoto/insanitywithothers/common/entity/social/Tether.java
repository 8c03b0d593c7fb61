package com.lannoto.insanitywithothers.common.entity.social;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers;
import com.lannoto.insanitywithothers.core.MimicConfig;

import java.util.ArrayDeque;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Sends a mimic that has wandered far from both its home and every player back home.
 */
public final class Tether {
    private Tether() {}

    /** Distance from home within which a member counts as at home. */
    public static final double AT_HOME = 64.0;

    /** The most recent recoveries, newest first. */
    private static final ArrayDeque<String> RECENT = new ArrayDeque<>();
    /**
     * These counters are shared across all levels and are not reset here.
     */
    private static int fired = 0;

    public static List<String> recent() { return List.copyOf(RECENT); }

    public static int firedCount() { return fired; }

    /** Blocks kept back from the edge of the view distance. */
    private static final int MARGIN = 32;

    /**
     * Judge one member, server side.
     *
     * @return true when the member was sent home.
     */
    public static boolean check(ServerLevel level, PlayerMimic m) {
        if (!MimicConfig.TETHER_MIMICS_HOME.get()) return false;
        if (m.isHired()) return false;
        // A member that is on any errand, raid or rescue is left where it is.
        if (m.getSentAgainst() != null || m.isRaidingNow() || m.isRescuingNow()) return false;
        if (m.isCaptive() || m.m_20159_() || m.isDowned()) return false;
        BlockPos home = homeOf(level, m);
        if (home == null) return false;
        // Only a member far from both home and every player is sent back.
        if (m.m_20183_().m_123331_(home) <= AT_HOME * AT_HOME) return false;
        double limit = ringLimit(level);
        Double near = distanceToNearestPlayer(level, m);
        // With no non-spectator player in this level, nobody is ever sent back.
        if (near == null) return false;                      // no players: nothing to be far from
        if (near <= limit) return false;                     // still within the ring

        BlockPos from = m.m_20183_();
        // Land on a standable cell beside home; with none found, home itself.
        BlockPos land = landingNear(level, home);
        if (land == null) land = home;
        // Adding 0.5 centres the member on the block horizontally.
        m.m_6021_(land.m_123341_() + 0.5, land.m_123342_(), land.m_123343_() + 0.5);
        // The timber trip and the group rally are cleared along with the move.
        m.setAwayForTimber(false);
        m.setGroupRally(null, 0L);
        IWOMod.LOGGER.info("[Tether] {} was {} blocks from the nearest player (ring {}) and {} from home — sent back to {}",
                m.getLogName(), (int) (double) near, (int) limit,
                (int) Math.sqrt(from.m_123331_(home)), home.m_123344_());
        fired++;
        RECENT.addFirst(m.getBaseName() + " — " + from.m_123344_() + " → " + home.m_123344_()
                + " (was " + (int) (double) near + " from the player, ring " + (int) limit + ")");
        while (RECENT.size() > 8) RECENT.removeLast();
        return true;
    }

    /** The home this member belongs with: faction claim center, else faction home, else the member's own house. */
    public static BlockPos homeOf(ServerLevel level, PlayerMimic m) {
        Faction f = FactionManager.get(level).getFactionOf(m.m_20148_());
        // The claim centre wins over the faction home, and the faction home wins over the member's
        // house.
        if (f != null && f.hasClaim()) return f.claimCenter();
        if (f != null && f.hasHome()) {
            long[] h = f.getHome();
            // The stored longs are cast to int.
            return new BlockPos((int) h[0], (int) h[1], (int) h[2]);
        }
        return m.getHousePos();
    }

    /** A loaded, dry, standable cell near home, searched ring by ring outward, or {@code null}. */
    private static BlockPos landingNear(ServerLevel level, BlockPos home) {
        // The same level is tried first, then one up, one down, two up and two down.
        int[] dys = {0, 1, -1, 2, -2};
        for (int r = 0; r <= 8; r++)
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++) {
                    // Only the square ring at distance r is visited. r = 0 is home itself, and the
                    // whole search covers at most a 17 by 17 area.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    for (int dy : dys) {
                        BlockPos foot = home.m_7918_(dx, dy, dz);
                        if (level.m_46749_(foot) && level.m_6425_(foot).m_76178_()
                                && BuilderHelpers.canStandAt(level, foot)) return foot;
                    }
                }
        return null;
    }

    /** The ring's radius: the server's view distance in blocks less the margin, and at least 48. */
    public static double ringLimit(ServerLevel level) {
        int r = level.m_7654_().m_6846_().m_184213_();
        // Example: a view distance of 10 chunks gives 160 - 32 = 128. A view distance of 4 gives
        // 32, which is raised to 48.
        return Math.max(48, r * 16 - MARGIN);
    }

    /** Distance to the nearest non-spectator player, or null if there is none. */
    public static Double distanceToNearestPlayer(ServerLevel level, PlayerMimic m) {
        double best = Double.MAX_VALUE;
        for (ServerPlayer p : level.m_6907_()) {
            if (p.m_5833_()) continue;
            // This is a squared distance. The root is taken once, at the end.
            double d = p.m_20280_(m);
            if (d < best) best = d;
        }
        return best == Double.MAX_VALUE ? null : Math.sqrt(best);
    }
}
