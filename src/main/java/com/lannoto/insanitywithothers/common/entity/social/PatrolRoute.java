package com.lannoto.insanitywithothers.common.entity.social;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

/**
 * a set route for an npc: a list of points walked in order, either looping or
 * bouncing back and forth. one route per person, saved in their persistent data.
 *
 * membership is spatial: anyone standing within the route's width of any leg
 * counts as near it.
 */
public final class PatrolRoute {
    private PatrolRoute() {}

    private static final String POINTS_KEY = "IWOPatrolRoute";
    private static final String LOOP_KEY = "IWOPatrolLoop";
    private static final String WIDTH_KEY = "IWOPatrolWidth";
    private static final String LEG_KEY = "IWOPatrolLeg"; // index we are walking toward

    /** hard cap on route points. */
    public static final int MAX_POINTS = 8;

    /** how far off the line still counts as on the route. */
    public static final int MIN_WIDTH = 2;
    public static final int MAX_WIDTH = 64;
    /** the default half-width. */
    public static final int DEFAULT_WIDTH = 12;

    /** the band is defined in 2-D; this much height beyond the route's points still counts. */
    private static final double HEIGHT_SLACK = 8.0;

    /**
     * the same points(), read from the npc's persistent data.
     */
    public static List<BlockPos> points(PlayerMimic npc) {
        return read(npc.getPersistentData());
    }

    /** read any tag carrying a route. */
    public static List<BlockPos> read(CompoundTag data) {
        List<BlockPos> out = new ArrayList<>();
        if (data == null || !data.m_128441_(POINTS_KEY)) return out;
        for (long packed : data.m_128467_(POINTS_KEY)) out.add(BlockPos.m_122022_(packed));
        return out;
    }

    /** write any tag carrying a route; an empty or missing list removes it. */
    public static void write(CompoundTag data, List<BlockPos> pts) {
        if (pts == null || pts.isEmpty()) { data.m_128473_(POINTS_KEY); return; }
        // only the first MAX_POINTS points are stored, so a list of 10 keeps points 0 to 7 and
        // drops the last two.
        long[] packed = new long[Math.min(pts.size(), MAX_POINTS)];
        for (int i = 0; i < packed.length; i++) packed[i] = pts.get(i).m_121878_();
        data.m_128388_(POINTS_KEY, packed);
    }

    /** store a new route and start again from the first leg. */
    public static void setPoints(PlayerMimic npc, List<BlockPos> pts) {
        write(npc.getPersistentData(), pts);
        // a leg index from the old route may point past the end of the new one, so it is removed
        // and the walk starts over.
        npc.getPersistentData().m_128473_(LEG_KEY); // re-pick the approach leg
    }

    /** drop the route and the leg being walked. */
    public static void clear(PlayerMimic npc) {
        npc.getPersistentData().m_128473_(POINTS_KEY);
        npc.getPersistentData().m_128473_(LEG_KEY);
    }

    public static boolean has(PlayerMimic npc) {
        // a single point makes no leg, so a route needs at least two.
        return points(npc).size() >= 2;
    }

    public static boolean loops(PlayerMimic npc) {
        return loopsIn(npc.getPersistentData());
    }

    public static void setLoops(PlayerMimic npc, boolean loops) {
        setLoopsIn(npc.getPersistentData(), loops);
    }

    public static int width(PlayerMimic npc) {
        return widthIn(npc.getPersistentData());
    }

    public static void setWidth(PlayerMimic npc, int blocks) {
        setWidthIn(npc.getPersistentData(), blocks);
    }

    // the four above are this, with the tag handed in.

    /** a missing key is a loop. */
    public static boolean loopsIn(CompoundTag data) {
        // a null tag also reads as looping, the same as a missing key.
        return data == null || !data.m_128441_(LOOP_KEY) || data.m_128471_(LOOP_KEY);
    }

    public static void setLoopsIn(CompoundTag data, boolean loops) {
        data.m_128379_(LOOP_KEY, loops);
    }

    public static int widthIn(CompoundTag data) {
        // stored values are clamped again on read, so a tag holding 100 still gives 64.
        return data != null && data.m_128441_(WIDTH_KEY)
                ? Math.max(MIN_WIDTH, Math.min(MAX_WIDTH, data.m_128451_(WIDTH_KEY))) : DEFAULT_WIDTH;
    }

    public static void setWidthIn(CompoundTag data, int blocks) {
        data.m_128405_(WIDTH_KEY, Math.max(MIN_WIDTH, Math.min(MAX_WIDTH, blocks)));
    }

    public static int leg(PlayerMimic npc) {
        return npc.getPersistentData().m_128451_(LEG_KEY);
    }

    public static void setLeg(PlayerMimic npc, int leg) {
        npc.getPersistentData().m_128405_(LEG_KEY, leg);
    }

    /** next leg to walk, bouncing back and forth when the route does not loop. */
    public static int nextLeg(PlayerMimic npc, int current, int size) {
        if (size < 2) return 0;
        if (loops(npc)) return (current + 1) % size;
        // with 4 points a bounce walks toward 1,2,3,2,1,0: span is 6, and leg indices run 0 to 5
        // and wrap.
        int span = (size - 1) * 2; // legs in a full there-and-back
        return (current + 1) % span;
    }

    /** the point a leg index walks toward. */
    public static int pointFor(PlayerMimic npc, int leg, int size) {
        if (size < 2) return 0;
        if (loops(npc)) return leg % size;
        int span = (size - 1) * 2;
        // the double modulo keeps negative legs in range: leg -1 with span 6 gives 5.
        int i = ((leg % span) + span) % span;
        // indices past the far end fold back: with 4 points, leg 4 walks toward point 2 and leg 5
        // toward point 1.
        return i < size ? i : span - i;
    }

    /** is this entity standing within reach of any leg of the npc's route? */
    public static boolean nearRoute(PlayerMimic npc, Entity e) {
        List<BlockPos> pts = points(npc);
        if (pts.size() < 2) return false;
        double w = width(npc);
        // one height band over the whole route.
        double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (BlockPos p : pts) {
            minY = Math.min(minY, p.m_123342_());
            maxY = Math.max(maxY, p.m_123342_());
        }
        if (e.m_20186_() < minY - HEIGHT_SLACK || e.m_20186_() > maxY + HEIGHT_SLACK) return false;
        // a loop adds a closing leg from the last point back to the first; a bouncing route has
        // one leg fewer than points.
        int legs = loops(npc) ? pts.size() : pts.size() - 1;
        for (int i = 0; i < legs; i++) {
            BlockPos a = pts.get(i), b = pts.get((i + 1) % pts.size());
            // points are measured from block centres, and squared distances are compared so no
            // square root is needed.
            if (distToSegmentSq(e.m_20185_(), e.m_20189_(),
                    a.m_123341_() + 0.5, a.m_123343_() + 0.5, b.m_123341_() + 0.5, b.m_123343_() + 0.5
            ) <= w * w) return true;
        }
        return false;
    }

    // squared distance from a point to a segment, measured in the plane.
    private static double distToSegmentSq(double px, double pz, double ax, double az, double bx, double bz) {
        double dx = bx - ax, dz = bz - az;
        double lenSq = dx * dx + dz * dz;
        // a leg whose ends share one block has no direction; this avoids dividing by zero and
        // measures to the point instead.
        if (lenSq < 1.0e-6) {
            double ox = px - ax, oz = pz - az;
            return ox * ox + oz * oz;
        }
        double t = ((px - ax) * dx + (pz - az) * dz) / lenSq;
        // clamping snaps to the nearer end: a=(0,0), b=(10,0), p=(15,3) gives t 1.5, clamped to 1,
        // so the distance squared is 25+9=34.
        t = Math.max(0.0, Math.min(1.0, t));
        double cx = ax + t * dx, cz = az + t * dz;
        double ox = px - cx, oz = pz - cz;
        return ox * ox + oz * oz;
    }
}
