package com.lannoto.insanitywithothers.common.entity.building;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.village.BuildingGenerator;
import com.lannoto.insanitywithothers.common.entity.village.BuildingType;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-world list of buildings, learned either by flood-filling their inside air or by reading a
 * plan's walls. An entry is dropped only when a lookup that reaches it finds it no longer holds.
 */
public class BuildingAtlas extends SavedData {
    private static final String DATA_NAME = "iwo_buildings";
    /** Flood-fill limits: most cells, horizontal reach and vertical reach from the seed. */
    private static final int MAX_CELLS = 2200, MAX_SPAN = 26, MAX_RISE = 14;
    /** How far above a building's top, and beyond its walls, a spot still counts as on its roof. */
    private static final int ROOF_SLACK = 6, ROOF_EAVE = 3;

    /**
     * Looked up by DATA_NAME. load reads a saved copy, and the no-argument constructor makes an
     * empty one.
     */
    public static BuildingAtlas get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(BuildingAtlas::load, BuildingAtlas::new, DATA_NAME);
    }

    private final java.util.List<KnownBuilding> known = new java.util.ArrayList<>();

    /**
     * Returns the first stored building whose box holds p. If that one is stale it is removed and
     * null is returned at once, so an overlapping building stored after it is missed on this call.
     */
    public KnownBuilding containing(ServerLevel level, BlockPos p) {
        for (int i = 0; i < known.size(); i++) {
            KnownBuilding b = known.get(i);
            if (!b.contains(p)) continue;
            if (!b.stillTrue(level)) { known.remove(i); m_77762_(); return null; }
            return b;
        }
        return null;
    }

    /** The known building on a plot, learning it if it is not known yet. */
    public KnownBuilding forPlot(ServerLevel level, BlockPos origin, BuildingType type) {
        if (origin == null) return null;
        BlockPos inside = origin;
        if (type != null) {
            // The probe point is one layer above the origin at the plot's horizontal middle. For
            // example, a 9 by 7 span probes origin + (4, 1, 3).
            int[] span = BuildingGenerator.worldSpanFor(origin, type);
            inside = origin.m_7918_(span[0] / 2, 1, span[1] / 2);
        }
        KnownBuilding known = containing(level, inside);
        if (known != null) return known;

        // An enum constant such as A_B becomes the label "a b".
        String label = type == null ? "building" : type.name().toLowerCase().replace('_', ' ');
        // Flood-fill from the plot's middle first; if that fails, read the plan's own walls.
        KnownBuilding learned = learn(level, inside, label, footprintOf(origin, type));
        if (learned == null && type != null) {
            learned = learnPlot(level, origin, type, label);
        }
        return learned;
    }

    /** Learns a building from its plan: the rectangle inside its walls, with the gaps in them as ways in. */
    public KnownBuilding learnPlot(ServerLevel level, BlockPos origin, BuildingType type, String label) {
        // Without a floor there is no layer for the box to start above.
        if (origin == null || type == null || !BuildingGenerator.hasFloor(type)) return null;
        int[] span = BuildingGenerator.worldSpanFor(origin, type);
        int spanX = span[0], spanZ = span[1], height = span[2];
        // Fewer than 3 cells in either direction leaves no interior between two walls.
        if (spanX < 3 || spanZ < 3) return null;

        // For example, a span of 7 by 5 with height 4 gives a box from origin + (1, 1, 1) to
        // origin + (5, 4, 3).
        BlockPos min = origin.m_7918_(1, 1, 1); // inside the walls, above the floor
        BlockPos max = origin.m_7918_(spanX - 2, height, spanZ - 2);

        // Every gap in the perimeter walls, not just the front.
        java.util.List<KnownBuilding.Doorway> doors = new java.util.ArrayList<>();
        java.util.Set<BlockPos> seen = new java.util.HashSet<>();
        // Gaps above the third layer are never counted, and a height under 3 scans fewer layers.
        for (int y = 1; y <= Math.min(height, 3); y++) { // only the lowest three layers of wall
            for (int i = 0; i < spanX; i++) {
                addWayIn(level, doors, seen, origin.m_7918_(i, y, 0), Direction.NORTH);
                addWayIn(level, doors, seen, origin.m_7918_(i, y, spanZ - 1), Direction.SOUTH);
            }
            for (int k = 0; k < spanZ; k++) {
                addWayIn(level, doors, seen, origin.m_7918_(0, y, k), Direction.WEST);
                addWayIn(level, doors, seen, origin.m_7918_(spanX - 1, y, k), Direction.EAST);
            }
        }
        if (doors.isEmpty()) return null;

        // Too many gaps for walled sides: this is not an enclosed building.
        int perimeter = 2 * (spanX + spanZ);
        // A 9 by 7 plot has a perimeter of 32, so it allows max(8, 10) = 10 gaps. Small plots
        // always allow 8.
        if (doors.size() > Math.max(8, perimeter / 3)) return null;

        KnownBuilding b = new KnownBuilding(min, max, doors, label, level.m_46467_());
        known.add(b);
        m_77762_();
        IWOMod.LOGGER.info("[Atlas] learned {} FROM ITS PLAN at {}..{} — {} way(s) in (the fill could not: open front, or a solid seed)",
                label, min.m_123344_(), max.m_123344_(), doors.size());
        return b;
    }

    /** One passable gap in a plan's wall, read from the world, with standable cells on both sides. */
    private void addWayIn(ServerLevel level, java.util.List<KnownBuilding.Doorway> out, java.util.Set<BlockPos> seen,
                          BlockPos cell, Direction away) {
        // A door's upper half is moved down to its lower half, so both halves give one doorway.
        // Any other block with a collision shape counts as wall.
        BlockState st = level.m_8055_(cell);
        BlockPos gap = cell;
        if (st.m_60734_() instanceof DoorBlock) {
            if (st.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.UPPER) gap = cell.m_7495_();
        } else if (!st.m_60812_(level, cell).m_83281_()) {
            return; // solid wall
        }
        BlockPos outside = gap.m_121945_(away);
        BlockPos inside = gap.m_121945_(away.m_122424_());
        // Both sides must be standable, so every doorway joins two walkable cells.
        if (!standable(level, outside) || !standable(level, inside)) return;
        // Keyed on the gap, so a corner cell reached from two walls, or a door seen at both
        // halves, is added only once.
        if (!seen.add(gap.m_7949_())) return;
        out.add(new KnownBuilding.Doorway(gap.m_7949_(), outside, inside));
    }

    /**
     * Forgets every known building whose footprint overlaps the given x/z range.
     * Returns how many were forgotten.
     */
    public int forget(BlockPos min, BlockPos max) {
        // Only x and z are compared, with inclusive bounds, so a building at any height over the
        // range is forgotten.
        int before = known.size();
        known.removeIf(b -> b.max().m_123341_() >= min.m_123341_() && b.min().m_123341_() <= max.m_123341_()
                && b.max().m_123343_() >= min.m_123343_() && b.min().m_123343_() <= max.m_123343_());
        if (known.size() != before) m_77762_();
        return before - known.size();
    }

    /** The known building whose roof this spot stands on or just above. */
    public KnownBuilding roofOver(ServerLevel level, BlockPos stand) {
        for (int i = 0; i < known.size(); i++) {
            KnownBuilding b = known.get(i);
            // The eave widens the building's box by 3 on every side.
            if (stand.m_123341_() < b.min().m_123341_() - ROOF_EAVE || stand.m_123341_() > b.max().m_123341_() + ROOF_EAVE
                    || stand.m_123343_() < b.min().m_123343_() - ROOF_EAVE || stand.m_123343_() > b.max().m_123343_() + ROOF_EAVE) continue;
            int above = stand.m_123342_() - b.max().m_123342_();
            // For example, a top of y 70 accepts stand heights 70 to 76.
            if (above < 0 || above > ROOF_SLACK) continue;
            if (!b.stillTrue(level)) { known.remove(i); m_77762_(); return null; }
            return b;
        }
        return null;
    }

    /** Nearest known building within the radius, dropping any that no longer hold. */
    public KnownBuilding nearestKnown(ServerLevel level, BlockPos from, int radius) {
        // Starting from the radius squared means buildings beyond the radius are never checked for
        // staleness. A later building at the same distance replaces an earlier one.
        KnownBuilding best = null; double bestDist = (double) radius * radius;
        for (int i = 0; i < known.size(); i++) {
            KnownBuilding b = known.get(i);
            double d = b.distSqr(from);
            if (d > bestDist) continue;
            // Stepping i back keeps the next building from being skipped after the removal.
            if (!b.stillTrue(level)) { known.remove(i--); m_77762_(); continue; }
            bestDist = d; best = b;
        }
        return best;
    }

    /** Whether any known building contains this spot. */
    public boolean knows(BlockPos p) {
        for (KnownBuilding b : known) if (b.contains(p)) return true;
        return false;
    }

    public int size() { return known.size(); }

    public KnownBuilding learn(ServerLevel level, BlockPos where, String label) {
        return learn(level, where, label, null);
    }

    /** The ground {@code {minX, minZ, maxX, maxZ}} the plan was built over. */
    private static int[] footprintOf(BlockPos origin, BuildingType type) {
        // Bounds are inclusive. For example, a 9 by 7 span at x 100, z 200 gives {100, 200, 108,
        // 206}.
        if (origin == null || type == null) return null;
        int[] span = BuildingGenerator.worldSpanFor(origin, type);
        return new int[] { origin.m_123341_(), origin.m_123343_(),
                origin.m_123341_() + span[0] - 1, origin.m_123343_() + span[1] - 1 };
    }

    private static boolean inFootprint(int[] plot, BlockPos p) {
        return p.m_123341_() >= plot[0] && p.m_123341_() <= plot[2] && p.m_123343_() >= plot[1] && p.m_123343_() <= plot[3];
    }

    /**
     * Memorise the enclosed region containing WHERE. Flood-fills outward from a passable cell; gives up
     * if it finds no passable seed, or the fill grows past its limits (open terrain).
     *
     * With a {@code plot}, doors whose outside lies within the plot's footprint are taken as interior
     * doors and are not counted as ways in.
     */
    public KnownBuilding learn(ServerLevel level, BlockPos where, String label, int[] plot) {
        // Already inside something we know — don't duplicate, and don't pay for a second look.
        KnownBuilding already = containing(level, where);
        if (already != null) return already;

        // The seed must be passable and sit on a block with a collision shape.
        BlockPos inside = passableNear(level, where);
        if (inside == null) return null;

        Set<BlockPos> room = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(inside); room.add(inside);
        int minX = inside.m_123341_(), maxX = minX, minY = inside.m_123342_(), maxY = minY, minZ = inside.m_123343_(), maxZ = minZ;

        while (!queue.isEmpty()) {
            if (room.size() > MAX_CELLS) return null; // leaked — open place
            BlockPos at = queue.poll();
            // All six directions are followed, so floors joined by open air become one room.
            for (Direction d : Direction.values()) {
                BlockPos n = at.m_121945_(d);
                if (room.contains(n) || !passable(level, n)) continue;
                // One passable cell past the reach aborts the whole fill, not just that branch.
                // Reach is measured from the seed, so a room seeded at its middle can be up to 53
                // wide.
                if (Math.abs(n.m_123341_() - inside.m_123341_()) > MAX_SPAN || Math.abs(n.m_123343_() - inside.m_123343_()) > MAX_SPAN
                        || Math.abs(n.m_123342_() - inside.m_123342_()) > MAX_RISE) return null;
                room.add(n); queue.add(n);
                minX = Math.min(minX, n.m_123341_()); maxX = Math.max(maxX, n.m_123341_());
                minY = Math.min(minY, n.m_123342_()); maxY = Math.max(maxY, n.m_123342_());
                minZ = Math.min(minZ, n.m_123343_()); maxZ = Math.max(maxZ, n.m_123343_());
            }
        }
        // Fewer than 12 air cells is not a room.
        if (room.size() < 12) return null; // too small for a room

        java.util.List<KnownBuilding.Doorway> doors = doorwaysOf(level, room);
        if (plot != null) {
            int before = doors.size();
            doors.removeIf(d -> inFootprint(plot, d.outside()));
            if (doors.size() != before) {
                IWOMod.LOGGER.info("[Atlas] {} — ignored {} interior door(s); {} real way(s) in",
                        label, before - doors.size(), doors.size());
            }
        }
        if (doors.isEmpty()) return null; // a sealed box with no way in is not a building

        // The box covers only the filled air, not the walls around it.
        KnownBuilding b = new KnownBuilding(new BlockPos(minX, minY, minZ), new BlockPos(maxX, maxY, maxZ),
                doors, label, level.m_46467_());
        known.add(b); m_77762_();
        IWOMod.LOGGER.info("[Atlas] learned {} at {}..{} — {} interior cell(s), {} door(s)",
                label, b.min().m_123344_(), b.max().m_123344_(), room.size(), doors.size());
        return b;
    }

    /** Doors on the room's boundary, each with the standable cells inside and outside it. */
    private java.util.List<KnownBuilding.Doorway> doorwaysOf(ServerLevel level, Set<BlockPos> room) {
        java.util.List<KnownBuilding.Doorway> out = new java.util.ArrayList<>();
        java.util.Set<BlockPos> seen = new java.util.HashSet<>();
        for (BlockPos cell : room) {
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos p = cell.m_121945_(d);
                BlockState st = level.m_8055_(p);
                if (!(st.m_60734_() instanceof DoorBlock)) continue;
                BlockPos door = st.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.UPPER ? p.m_7495_() : p.m_7949_();
                if (!seen.add(door)) continue;
                // The inside is the room cell beside it at the door's own height.
                BlockPos in = new BlockPos(cell.m_123341_(), door.m_123342_(), cell.m_123343_());
                // The inside cell always ends up somewhere, because it can fall back to the room
                // cell.
                if (!standable(level, in)) {      // try one below, then one above
                    if (standable(level, in.m_7495_())) in = in.m_7495_();
                    else if (standable(level, in.m_7494_())) in = in.m_7494_();
                    else in = cell.m_7949_();   // fall back to the room cell itself
                }
                BlockPos outCell = door.m_121945_(d);
                if (room.contains(outCell)) continue; // a door into another part of the room, not a way out
                // The outside cell is tried at door height, then one below, then one above. A door
                // with none of these standable is dropped.
                if (!standable(level, outCell)) {
                    if (standable(level, outCell.m_7495_())) outCell = outCell.m_7495_();
                    else if (standable(level, outCell.m_7494_())) outCell = outCell.m_7494_();
                    else continue;
                }
                out.add(new KnownBuilding.Doorway(door, outCell, in));
            }
        }
        return out;
    }

    /**
     * Searches square rings of radius 0 to 4 from where, so nearer columns win. Within a column,
     * the lowest of the three heights wins.
     */
    private static BlockPos passableNear(ServerLevel level, BlockPos where) {
        for (int r = 0; r <= 4; r++)
            for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
                // Skips cells inside the square that a smaller radius already tried.
                if (r > 0 && Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                for (int dy = 0; dy <= 2; dy++) {
                    BlockPos p = where.m_7918_(dx, dy, dz);
                    if (passable(level, p) && !level.m_8055_(p.m_7495_())
                            .m_60812_(level, p.m_7495_()).m_83281_()) return p;
                }
            }
        return null;
    }

    private static boolean passable(ServerLevel level, BlockPos p) {
        BlockState st = level.m_8055_(p);
        // A door is a wall with a way through it, not part of the room's air.
        if (st.m_60734_() instanceof DoorBlock) return false;
        return st.m_60812_(level, p).m_83281_();
    }

    private static boolean standable(ServerLevel level, BlockPos p) {
        return BuilderHelpers.canStandAt(level, p);
    }

    @Override public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (KnownBuilding b : known) list.add(b.save());
        tag.m_128365_("Known", list);
        return tag;
    }

    public static BuildingAtlas load(CompoundTag tag) {
        BuildingAtlas atlas = new BuildingAtlas();
        // 10 is the NBT compound type. Each entry is read as one saved building.
        ListTag list = tag.m_128437_("Known", 10);
        for (int i = 0; i < list.size(); i++) atlas.known.add(KnownBuilding.load(list.m_128728_(i)));
        return atlas;
    }
}
