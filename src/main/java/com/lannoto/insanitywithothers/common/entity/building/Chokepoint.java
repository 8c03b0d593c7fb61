package com.lannoto.insanitywithothers.common.entity.building;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;

/**
 * The right-of-way rule at a narrow passage: the walker nearer to the passage cell goes first; at
 * equal range the smaller UUID goes first — one rule, so two equal walkers can never back off at once.
 * A walker that has given way for too long stops giving way.
 */
public class Chokepoint {
    /** Give-way ticks after which the walker stops yielding. */
    public static final int LIMIT = 60;
    /** Reach around the passage cell: NEAR is unused, LOOK is the search box, CLEAR the back-off distance. */
    private static final double NEAR = 4.0, LOOK = 3.0, CLEAR = 3.0;
    /** Re-issue the side-step every this many give-way ticks, so a failed one does not strand the walker. */
    private static final int REISSUE = 20;

    /**
     * Counts consecutive give-way ticks. It decays by one per call while the walker is far from
     * the cell.
     */
    private int waited = 0;

    /**
     * Whether {@code npc} should give way at {@code cell} to another moving walker that is nearer to it.
     * While giving way, the walker steps back from the cell.
     */
    public boolean yield(ServerLevel level, PlayerMimic npc, BlockPos cell) {
        if (cell == null || level == null) { waited = 0; return false; }
        // This is a squared distance, so the 16 below means 4 blocks.
        double ours = npc.m_20183_().m_123331_(cell);
        if (ours > 16.0) { waited = Math.max(0, waited - 1); return false; } // far from the cell: let the wait decay
        // Past LIMIT, the walker keeps going until the wait decays, which needs it to be more than
        // 4 blocks away, or until clear is called.
        if (waited > LIMIT) return false; // waited long enough: stop giving way
        for (PlayerMimic other : level.m_6443_(PlayerMimic.class,
                new AABB(cell).m_82400_(LOOK), o -> o != npc && o.m_6084_())) {
            // Walkers more than two blocks below the cell are not traffic for it.
            if (other.m_20183_().m_123342_() < cell.m_123342_() - 2) continue;
            if (!other.m_21573_().m_26572_()) continue;        // standing still isn't traffic
            double theirs = other.m_20183_().m_123331_(cell);
            // Ties on distance are broken by UUID, so of two walkers exactly one yields.
            boolean ahead = theirs < ours || (theirs == ours && other.m_20148_().compareTo(npc.m_20148_()) < 0);
            if (!ahead) continue;                                       // I have right of way
            if (waited == 0) {                                          // log once per yield, not every tick
                IWOMod.LOGGER.info("[Chokepoint] {} gives way at {} — {} is nearer",
                        npc.getLogName(), cell.m_123344_(), other.getBaseName());
            }
            // Re-issue the side-step periodically while giving way.
            if (waited++ % REISSUE == 0) backOff(npc, cell);
            // Stops at the first walker found ahead of this one.
            return true;
        }
        waited = 0; // passage clear
        return false;
    }

    private void backOff(PlayerMimic npc, BlockPos cell) {
        // Moves CLEAR blocks straight away from the cell centre. A walker 1 block east of the cell
        // aims 3 blocks further east, at its current height.
        double dx = npc.m_20185_() - (cell.m_123341_() + 0.5), dz = npc.m_20189_() - (cell.m_123343_() + 0.5);
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 0.1) { dx = 1; dz = 0; len = 1; }                     // stacked on the cell — any way out
        npc.m_21573_().m_26519_(npc.m_20185_() + dx / len * CLEAR, npc.m_20186_(), npc.m_20189_() + dz / len * CLEAR, 1.0);
    }

    /** How long this walker has been standing aside. */
    public int waited() { return waited; }

    /** Forget the yield. */
    public void clear() { waited = 0; }
}
