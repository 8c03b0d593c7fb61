package com.lannoto.insanitywithothers.common.entity.building;

import com.lannoto.insanitywithothers.IWOMod;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Finds a way between the floors of a building, and hands out the next spot to walk to on the way
 * to another floor.
 *
 * Two shapes are recognised:
 *
 * <p><em>Stairs</em> — a tread is a {@code StairBlock} with another stair block beside it, one
 * higher or one lower. The way runs from a standable spot beside the lowest tread to one beside
 * the highest.
 * <p><em>A ladder</em> — a column of ladders rising at least {@link #ANOTHER_STOREY} blocks,
 * climbed from its lowest rung to a standable spot above the top one.
 *
 * <p>Everything reduces to one pair per flight — where you stand to start, and where you stand to
 * be on the other floor. {@link #nextStepTo} then hands out the end to get on, and once that is
 * reached, the end to get off.
 */
public final class Stairway {

    /**
     * Holds only static members and is never instantiated.
     */
    private Stairway() {}

    /**
     * One way between floors: {@code lower} is where to stand at its foot, {@code upper} where to
     * stand at its top, {@code rise} the height from the lowest tread or rung to the highest, and
     * {@code ladder} whether it is a ladder rather than stairs.
     */
    public record Climb(BlockPos lower, BlockPos upper, int rise, boolean ladder) {}

    /** Within this distance of the end to get on, head for the end to get off instead. */
    private static final double AT_END = 2.5;

    /** How many blocks apart in height things have to be before a way between floors is looked for. */
    public static final int ANOTHER_STOREY = 2;

    /** How long a way that was found, or not found, stays trusted. */
    private static final int TTL_TICKS = 20 * 10;

    private record Memo(Climb climb, long expires) {}

    /**
     * Shared by every caller and keyed only by the building's minimum corner. It also stores null
     * results, so a building with no way up is not rescanned on every call.
     */
    private static final Map<BlockPos, Memo> MEMO = new HashMap<>();

    /**
     * The way between the floors of a building, or {@code null} if there is none, or we cannot
     * stand at its ends. Remembered by the building's minimum corner.
     */
    public static Climb find(ServerLevel level, KnownBuilding b) {
        if (b == null) return null;
        long now = level.m_46467_();
        Memo memo = MEMO.get(b.min());
        // A remembered null is returned as null, so a missing way stays cached for TTL_TICKS (200
        // ticks).
        if (memo != null && memo.expires() > now) return memo.climb();

        Climb found = scan(level, b);
        // Only expired entries are dropped, and only once there are more than 256. Live entries
        // are kept, so the map can grow past 256.
        if (MEMO.size() > 256) MEMO.entrySet().removeIf(e -> e.getValue().expires() <= now);
        MEMO.put(b.min().m_7949_(), new Memo(found, now + TTL_TICKS));
        IWOMod.LOGGER.info("[Stairs] {} — {}", b.label(), describe(found));
        return found;
    }

    /**
     * Where a mimic at {@code who} should head next in order to get to {@code target}: the target
     * itself when no climb is needed or none is found, otherwise the end of the flight to get on,
     * or the end to get off once the first is reached. {@code null} only if the target is.
     */
    public static BlockPos nextStepTo(ServerLevel level, KnownBuilding b, BlockPos who, BlockPos target) {
        if (target == null) return null;

        // Same storey, or close enough to walk there directly.
        if (Math.abs(target.m_123342_() - who.m_123342_()) < ANOTHER_STOREY) return target;

        Climb c = find(level, b);
        if (c == null) return target; // no flight found, nothing better to offer

        // The height difference is at least ANOTHER_STOREY here, so it is never zero and this
        // tells the direction.
        boolean goingUp = target.m_123342_() > who.m_123342_();

        // We are already on the floor we are heading for.
        if (goingUp ? who.m_123342_() >= c.upper().m_123342_() - 1 : who.m_123342_() <= c.lower().m_123342_() + 1) return target;

        BlockPos getOn = goingUp ? c.lower() : c.upper();
        BlockPos getOff = goingUp ? c.upper() : c.lower();
        return who.m_123314_(getOn, AT_END) ? getOff : getOn;
    }

    private static Climb scan(ServerLevel level, KnownBuilding b) {
        // Stairs win. A ladder is only looked for when no usable flight of stairs is found.
        Climb stairs = scanStairs(level, b);
        if (stairs != null) return stairs;
        return scanLadder(level, b);
    }

    /**
     * A flight of stairs: the treads, a spot to stand beside the lowest, and a spot on the floor
     * above beside the highest.
     */
    private static Climb scanStairs(ServerLevel level, KnownBuilding b) {
        List<BlockPos> treads = new ArrayList<>();
        // Visits every block in the building's box. This cost grows with the building's volume,
        // which is why find() remembers the result.
        for (BlockPos p : BlockPos.m_121940_(b.min(), b.max())) {
            BlockState state = level.m_8055_(p);
            if (!(state.m_60734_() instanceof StairBlock)) continue;
            if (!partOfFlight(level, p)) continue;
            treads.add(p.m_7949_());
        }
        if (treads.isEmpty()) return null;

        Set<BlockPos> unseen = new HashSet<>(treads);
        for (BlockPos start : treads) {
            if (!unseen.remove(start)) continue;
            // Only treads joined to one another, at most one block up or down, form one flight.
            BlockPos low = start;
            BlockPos high = start;
            ArrayDeque<BlockPos> queue = new ArrayDeque<>();
            queue.add(start);
            while (!queue.isEmpty()) {
                BlockPos t = queue.poll();
                // On ties, the first tread reached at that height is kept.
                if (t.m_123342_() < low.m_123342_()) low = t;
                if (t.m_123342_() > high.m_123342_()) high = t;
                for (Direction d : Direction.Plane.HORIZONTAL) {
                    BlockPos n = t.m_121945_(d);
                    if (unseen.remove(n)) queue.add(n);
                    if (unseen.remove(n.m_7494_())) queue.add(n.m_7494_());
                    if (unseen.remove(n.m_7495_())) queue.add(n.m_7495_());
                }
            }
            // A rise of 0 or 1 is not treated as a way between floors.
            if (high.m_123342_() - low.m_123342_() < ANOTHER_STOREY) continue;

            BlockPos foot = standableBeside(level, low, low.m_123342_());
            // The top spot is one above the highest tread, because you stand on the floor it leads to.
            BlockPos top = standableBeside(level, high, high.m_123342_() + 1);
            if (foot == null || top == null) continue;

            return new Climb(foot, top, high.m_123342_() - low.m_123342_(), false);
        }
        return null;
    }

    /**
     * A ladder shaft: a column of ladders whose highest rung is at least {@link #ANOTHER_STOREY}
     * blocks above its lowest, with somewhere to stand at the top.
     */
    private static Climb scanLadder(ServerLevel level, KnownBuilding b) {
        // Group the ladders by column (x, z).
        Map<Long, List<BlockPos>> columns = new HashMap<>();
        for (BlockPos p : BlockPos.m_121940_(b.min(), b.max())) {
            if (!(level.m_8055_(p).m_60734_() instanceof LadderBlock)) continue;
            // The key puts x in the high 32 bits and z in the low 32. The mask stops a negative z
            // from sign-extending over x: x=1, z=-1 gives 0x1_FFFFFFFF.
            columns.computeIfAbsent((long) p.m_123341_() << 32 ^ p.m_123343_() & 0xFFFFFFFFL, k -> new ArrayList<>())
                    .add(p.m_7949_());
        }

        // HashMap order means the first qualifying column is returned, and which one that is is
        // unspecified when several qualify.
        for (List<BlockPos> col : columns.values()) {
            BlockPos low = null, high = null;
            for (BlockPos p : col) {
                if (low == null || p.m_123342_() < low.m_123342_()) low = p;
                if (high == null || p.m_123342_() > high.m_123342_()) high = p;
            }
            if (low == null || high.m_123342_() - low.m_123342_() < ANOTHER_STOREY) continue;

            // Step off one block above the top rung; fall back to anywhere beside it.
            BlockPos off = high.m_7494_();
            if (!BuilderHelpers.canStandAt(level, off)) off = standableBeside(level, high, high.m_123342_() + 1);
            if (off == null) continue;

            // For a ladder, the lower end is the lowest rung itself, not a spot beside it.
            return new Climb(low, off, high.m_123342_() - low.m_123342_(), true);
        }
        return null;
    }

    /** A stair block belongs to a flight if a horizontal neighbour one higher or one lower is a stair too. */
    private static boolean partOfFlight(ServerLevel level, BlockPos p) {
        for (Direction d : Direction.Plane.HORIZONTAL) {
            // Only a neighbour one up or one down counts. A lone stair, or a row of stairs all at
            // one height, is not part of a flight.
            if (level.m_8055_(p.m_121945_(d).m_7494_()).m_60734_() instanceof StairBlock) return true;
            if (level.m_8055_(p.m_121945_(d).m_7495_()).m_60734_() instanceof StairBlock) return true;
        }
        return false;
    }

    /**
     * A spot at height {@code y} beside the tread where one can stand, else the spot directly over
     * the tread at that height, or {@code null} if neither works.
     */
    private static BlockPos standableBeside(ServerLevel level, BlockPos tread, int y) {
        for (Direction d : Direction.Plane.HORIZONTAL) {
            // Tries the four horizontal neighbours in Direction.Plane.HORIZONTAL order, and the
            // first standable one wins.
            BlockPos p = new BlockPos(tread.m_123341_() + d.m_122429_(), y, tread.m_123343_() + d.m_122431_());
            if (BuilderHelpers.canStandAt(level, p)) return p;
        }
        // Directly over the tread, at the given height.
        BlockPos over = new BlockPos(tread.m_123341_(), y, tread.m_123343_());
        return BuilderHelpers.canStandAt(level, over) ? over : null;
    }

    /** One line for the log. */
    public static String describe(Climb c) {
        return c == null ? "no way between floors"
                : (c.ladder() ? "ladder" : "stairs") + " — bottom " + c.lower().m_123344_()
                        + " → top " + c.upper().m_123344_() + " (rise " + c.rise() + ")";
    }
}
