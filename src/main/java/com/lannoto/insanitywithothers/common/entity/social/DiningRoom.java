package com.lannoto.insanitywithothers.common.entity.social;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;

/**
 * Seats at tables inside a building: a stair with a solid table block beside
 * it. The seats are read from the building's own blocks, so a hall the
 * generator put up still has places to sit.
 */
public final class DiningRoom {

    private DiningRoom() {}

    /** A stair to sit on, and the table block it belongs to. */
    public record Seat(net.minecraft.core.BlockPos at, net.minecraft.core.BlockPos table) {}

    /** How close another mimic has to be to a seat for it to count as taken. */
    private static final double SEAT_TAKEN = 1.2;

    /** Every seat within the building's span. */
    public static java.util.List<Seat> seatsIn(net.minecraft.server.level.ServerLevel level,
                                               net.minecraft.core.BlockPos origin,
                                               com.lannoto.insanitywithothers.common.entity.village.BuildingType type) {
        java.util.List<Seat> out = new java.util.ArrayList<>();
        if (origin == null || type == null) return out;
        // size[0] is scanned along x, size[1] along z and size[2] up y, with two layers above the
        // height included.
        int[] size = com.lannoto.insanitywithothers.common.entity.village.BuildingGenerator.worldSpanFor(origin, type);
        for (int dx = 0; dx < size[0]; dx++)
            for (int dy = 0; dy <= size[2] + 1; dy++)
                for (int dz = 0; dz < size[1]; dz++) {
                    // Every block in the span is tested, so the cost grows with the building's
                    // volume; freeSeatNear repeats this scan on every call.
                    Seat seat = seatAt(level, origin.m_7918_(dx, dy, dz));
                    if (seat != null) out.add(seat);
                }
        return out;
    }

    /**
     * Is {@code p} a seat — a facing stair with two blocks of air above it, a
     * solid table block behind its facing, and clear air two above the table?
     */
    public static Seat seatAt(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos p) {
        var st = level.m_8055_(p);
        if (!(st.m_60734_() instanceof net.minecraft.world.level.block.StairBlock)) return null;
        // Stairs without the facing property are dropped before it is read below.
        if (!st.m_61138_(net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61374_)) return null;
        // Two blocks of head room above the stair.
        if (!level.m_8055_(p.m_7494_()).m_60812_(level, p.m_7494_()).m_83281_()) return null;
        if (!level.m_8055_(p.m_6630_(2)).m_60812_(level, p.m_6630_(2)).m_83281_()) return null;
        net.minecraft.core.Direction facing = st.m_61143_(
                net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61374_);
        // The table is the block on the side opposite the stair's facing.
        net.minecraft.core.BlockPos table = p.m_121945_(facing.m_122424_());
        // Any collision shape here counts as a table, even a partial one; an empty shape means no
        // table.
        if (level.m_8055_(table).m_60812_(level, table).m_83281_()) return null;
        // The space two blocks above the table has to be clear.
        net.minecraft.core.BlockPos overTable = table.m_6630_(2);
        if (!level.m_8055_(overTable).m_60812_(level, overTable).m_83281_()) return null;
        return new Seat(p.m_7949_(), table.m_7949_());
    }

    /** Is another living mimic already at this seat? */
    public static boolean taken(net.minecraft.server.level.ServerLevel level, Seat seat, PlayerMimic asking) {
        // Any living mimic other than the asker within 1.2 of the stair's box counts, whether it
        // is sitting or not.
        for (PlayerMimic m : level.m_6443_(PlayerMimic.class,
                new net.minecraft.world.phys.AABB(seat.at()).m_82400_(SEAT_TAKEN),
                other -> other != asking && other.m_6084_()))
            if (m != null) return true;
        return false;
    }

    /** The nearest free seat in this room, or null if they're all taken. */
    public static Seat freeSeatNear(net.minecraft.server.level.ServerLevel level,
                                    net.minecraft.core.BlockPos origin,
                                    com.lannoto.insanitywithothers.common.entity.village.BuildingType type,
                                    net.minecraft.core.BlockPos from, PlayerMimic who) {
        Seat best = null; double bestDist = Double.MAX_VALUE;
        for (Seat s : seatsIn(level, origin, type)) {
            if (taken(level, s, who)) continue;
            // Strict < keeps the first seat found on a tie; null is returned when no seat is free,
            // including for a null origin or type.
            double d = s.at().m_123331_(from);
            if (d < bestDist) { bestDist = d; best = s; }
        }
        return best;
    }

    /** Somewhere free to stand next to this seat, other than the table; the seat itself if none. */
    public static net.minecraft.core.BlockPos serviceSpot(net.minecraft.server.level.ServerLevel level, Seat seat) {
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.Plane.HORIZONTAL) {
            net.minecraft.core.BlockPos p = seat.at().m_121945_(d);
            // The table block is never offered, even where it can be stood on.
            if (p.equals(seat.table())) continue;
            if (!com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers.canStandAt(level, p)) continue;
            return p;
        }
        // With no free side, the server stands on the seat itself.
        return seat.at();
    }
}
