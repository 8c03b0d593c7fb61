/*
 * Tests and repairs whether people can walk into a town's buildings, and tidies the ground around
 * them. Reachability is judged by creating a villager and asking its navigation for paths. check
 * walks from the square to each door's outside step, then from the inside step to the store chest,
 * and keeps the best-scoring Verdict. makeWayIn chains repairs and rechecks after each one: mend
 * lays steps straight out from the door, connect steers a greedy path toward where the walker
 * stopped, and bridgeRegions joins the two flood-filled ground regions. relocate empties and razes
 * a plot and requests its type again, while fillPits fills small natural holes outside plots.
 */
package com.lannoto.insanitywithothers.common.entity.village;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers;
import com.lannoto.insanitywithothers.common.entity.building.BuildingAtlas;
import com.lannoto.insanitywithothers.common.entity.building.KnownBuilding;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.FactionStores;
import com.lannoto.insanitywithothers.common.entity.social.StoreWatch;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.pathfinder.Path;

/**
 * The class keeps no state of its own; all state lives in the level and in the atlas, store and
 * plan objects its methods reach.
 */
public final class TownReach {
    /**
     * Most cells mend will step outward from a door before giving up.
     */
    private static final int MEND_CELLS = 16;
    /**
     * Step budget for connect, four times the budget mend gets.
     */
    private static final int CONNECT_CELLS = 64;

    private TownReach() {}

    /**
     * Builds a villager at the centre of block at, used only to ask for paths; returns null when
     * the entity type cannot create one.
     */
    private static Mob walker(ServerLevel level, BlockPos at) {
        Mob v = EntityType.f_20492_.m_20615_(level);
        if (v == null) return null;
        v.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0.0F, 0.0F);
        v.m_6853_(true);
        // Follow range 128 widens how far the villager's path search may reach, so walks across
        // town are not cut short.
        AttributeInstance range = v.m_21051_(Attributes.f_22277_);
        if (range != null) range.m_22100_(128.0);
        // Raises the navigation's search budget by a factor of 8 so long, winding paths are not
        // abandoned early.
        v.m_21573_().m_26529_(8.0F);
        return v;
    }

    // Paths a throwaway villager towards the target in up to three legs; null means it got there,
    // otherwise the position where it stopped.
    private static BlockPos walk(ServerLevel level, BlockPos from, BlockPos to) {
        // Each leg spawns a fresh walker at the previous leg's end, so a target beyond one path
        // search can still be reached.
        BlockPos at = from;
        for (int leg = 0; leg < 3; leg++) {
            Mob w = walker(level, at);
            if (w == null) return at;
            // Accuracy 1 lets the path end beside the target; a missing path or end node counts as
            // no progress, so the current start is returned as the stop.
            Path p = w.m_21573_().m_7864_(to, 1);
            if (p == null || p.m_77395_() == null) return at;
            BlockPos end = p.m_77395_().m_77288_();
            // Arrival means the end is within 2 blocks of the target by Manhattan distance and no
            // more than 1 level apart.
            if (end.m_123333_(to) <= 2 && Math.abs(end.m_123342_() - to.m_123342_()) <= 1) return null;
            // A leg must gain at least 2 blocks of Manhattan distance. For example, starting 40
            // away, an end 39 away is returned as the stop, while an end 20 away starts the next
            // leg from there.
            if (end.m_123333_(to) >= at.m_123333_(to) - 1) return end;
            at = end;
        }
        // After three legs that each made progress, the last end is reported as the stop even when
        // it is close.
        return at;
    }

    /**
     * Lists the lower halves of wooden doors around a plot. x and z run from one block before the
     * footprint up to span[0] and span[1] inclusive, one past the far sides. y runs from the
     * origin to one above the span height span[2].
     */
    public static List<BlockPos> doorsOf(ServerLevel level, BlockPos o, int[] span) {
        List<BlockPos> out = new ArrayList<>();
        for (int x = -1; x <= span[0]; x++)
            for (int z = -1; z <= span[1]; z++)
                for (int y = 0; y <= span[2] + 1; y++) {
                    BlockPos p = o.m_7918_(x, y, z);
                    BlockState st = level.m_8055_(p);
                    // Both the DoorBlock class and the wooden door tag are required, so doors that
                    // are not wooden are skipped.
                    if (!(st.m_60734_() instanceof DoorBlock) || !st.m_204336_(BlockTags.f_13095_)) continue;
                    // Upper halves are skipped so each two-block door is listed once, by its lower
                    // half.
                    if (st.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.UPPER) continue;
                    out.add(p.m_7949_());
                }
        return out;
    }

    /**
     * True when p lies on the plot's footprint, x in [0, span[0]) and z in [0, span[1]) measured
     * from o; height is ignored.
     */
    private static boolean insideSpan(BlockPos o, int[] span, BlockPos p) {
        int x = p.m_123341_() - o.m_123341_(), z = p.m_123343_() - o.m_123343_();
        return x >= 0 && z >= 0 && x < span[0] && z < span[1];
    }

    /**
     * Picks the first horizontal side, tried north, east, south, west, whose neighbour is off the
     * footprint while the opposite neighbour is on it. With a 5x5 footprint, a door at local (2,
     * 0) in the north wall gets NORTH. A corner door at (0, 0) also gets NORTH, because north is
     * tried before west. A door at (-1, -1) outside the corner gets null.
     */
    public static Direction outward(BlockPos o, int[] span, BlockPos door) {
        Direction face = null;
        for (Direction d : Direction.Plane.HORIZONTAL)
            if (!insideSpan(o, span, door.m_121945_(d)) && insideSpan(o, span, door.m_121945_(d.m_122424_()))) { face = d; break; }
        return face;
    }

    /**
     * Searches square rings of radius 0 to 10 around centre for an open spot. A spot needs a
     * loaded column, standable ground within 2 of centre's height, no roof over it in the atlas,
     * and no store claiming it. The first hit wins, so nearer rings beat farther ones.
     */
    public static BlockPos square(ServerLevel level, BlockPos centre) {
        BuildingAtlas atlas = BuildingAtlas.get(level);
        for (int r = 0; r <= 10; r++)
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++) {
                    // Keeps only cells on the ring's edge, so each cell is tested once, at its own
                    // Chebyshev radius.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    BlockPos col = centre.m_7918_(dx, 0, dz);
                    if (!level.m_46749_(col)) continue;
                    int g = groundNear(level, col, centre.m_123342_());
                    if (g == Integer.MIN_VALUE || Math.abs(g - centre.m_123342_()) > 2) continue;
                    BlockPos foot = new BlockPos(col.m_123341_(), g, col.m_123343_());
                    if (atlas.roofOver(level, foot) != null) continue;
                    if (StoreWatch.owning(level, foot) != null) continue;
                    return foot;
                }
        // When no ring qualifies, falls back to StandingRoom's search, and to centre itself when
        // that finds nothing.
        BlockPos g = StandingRoom.openGround(level, centre);
        return g != null ? g : centre;
    }

    /**
     * Result of one reachability test. door is the door tested and doorstep is the outside cell
     * walked to. door_ok and chest_ok say whether those walks arrived. stopDoor and stopChest are
     * where each walk stopped short, null on arrival or when that walk was not made.
     */
    public record Verdict(BlockPos door, BlockPos doorstep, BlockPos chest,
                          boolean door_ok, BlockPos stopDoor, boolean chest_ok, BlockPos stopChest) {}

    /**
     * Tries each door that has an outward side and keeps the Verdict with the highest score. It
     * stops at the first door where both door and chest are reachable. Ties keep the earlier door,
     * since only a strictly greater score replaces best.
     */
    public static Verdict check(ServerLevel level, BlockPos square, BlockPos o, BuildingType type) {
        int[] span = BuildingGenerator.worldSpanFor(o, type);
        List<BlockPos> doors = doorsOf(level, o, span);
        BlockPos chest = FactionStores.chestIn(level, o, type);

        Verdict best = null;
        for (BlockPos door : doors) {
            Direction out = outward(o, span, door);
            if (out == null) continue;
            Verdict v = walkIn(level, square, door, door.m_121945_(out), door.m_121945_(out.m_122424_()), chest);
            if (best == null || score(v) > score(best)) best = v;
            if (v.door_ok() && v.chest_ok()) break;
        }

        // Used only when no scanned door had an outward side: the atlas's recorded doorways for
        // this plot are tried, each with its own outside and inside cells.
        if (best == null) {
            KnownBuilding kb = BuildingAtlas.get(level).forPlot(level, o, type);
            if (kb != null)
                for (KnownBuilding.Doorway d : kb.doors()) {
                    if (d.outside() == null || d.inside() == null) continue;
                    Verdict v = walkIn(level, square, d.door(), d.outside(), d.inside(), chest);
                    if (best == null || score(v) > score(best)) best = v;
                    if (v.door_ok() && v.chest_ok()) break;
                }
        }

        // With no usable door but a chest, the cell beside the chest serves as both door and
        // doorstep, and chest_ok is set without a walk. makeWayIn sees door equal to doorstep and
        // does not mend.
        if (best == null && chest != null) {
            BlockPos beside = FactionStores.standNextTo(level, chest);
            BlockPos at = beside != null ? beside : chest;
            BlockPos stop = walk(level, square, at);
            return new Verdict(at, at, chest, stop == null, stop, true, null);
        }
        // Nothing was tested: no door, and chest_ok is true only when there is no chest either.
        if (best == null)
            return new Verdict(null, null, chest, false, null, chest == null, null);
        return best;
    }

    /**
     * Finds the horizontal side of door whose neighbour shares step's x and z, ignoring height;
     * null when step is not a side neighbour.
     */
    private static Direction sideOf(BlockPos door, BlockPos step) {
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos n = door.m_121945_(d);
            if (n.m_123341_() == step.m_123341_() && n.m_123343_() == step.m_123343_()) return d;
        }
        return null;
    }

    private static Verdict walkIn(ServerLevel level, BlockPos square,
                                  BlockPos door, BlockPos step, BlockPos inside, BlockPos chest) {
        // Two separate walks are made: from the square to the outside step, and from the inside
        // step to the chest, or to the cell beside it when one is found. Because the chest walk
        // starts indoors, chest_ok says nothing about reaching the door from the square.
        BlockPos stopDoor = walk(level, square, step);
        BlockPos stopChest = null;
        // No chest means nothing needs reaching, which counts as success.
        boolean chestOk = true;
        if (chest != null) {
            BlockPos beside = FactionStores.standNextTo(level, chest);
            stopChest = walk(level, inside, beside != null ? beside : chest);
            chestOk = stopChest == null;
        }
        return new Verdict(door, step, chest, stopDoor == null, stopDoor, chestOk, stopChest);
    }

    /**
     * Door reachability weighs 2 and chest reachability 1, so a reachable door with an unreachable
     * chest (2) beats the reverse (1); scores run from 0 to 3.
     */
    private static int score(Verdict v) {
        return (v.door_ok() ? 2 : 0) + (v.chest_ok() ? 1 : 0);
    }

    /**
     * before and after are the checks taken around the repair, and mend is null when nothing was
     * attempted. groundJoined is set when the door's ground and the town's were found already
     * connected.
     */
    public record WayIn(Verdict before, Verdict after, Mend mend, boolean groundJoined) {}

    /**
     * Repairs only a real door whose walk failed, not the cell beside the chest. The stages run in
     * order, each after a fresh check: mend outward from the door, connect from the walker's stop
     * toward the cell beyond the doorstep, then bridgeRegions between the two grounds. Counts in
     * the returned Mend add up across stages; reached comes from the last stage run.
     */
    public static WayIn makeWayIn(ServerLevel level, BlockPos sq, BlockPos o, int[] span, BuildingType type) {
        Verdict v = check(level, sq, o, type);
        if (v.door() == null || v.door_ok())
            return new WayIn(v, v, null, false);
        if (v.door().equals(v.doorstep()))
            return new WayIn(v, v, null, false);

        // An atlas doorway may not sit on the scanned footprint's edge, so the side facing its
        // recorded doorstep is used when outward finds none.
        Direction out = outward(o, span, v.door());
        if (out == null && v.doorstep() != null) out = sideOf(v.door(), v.doorstep());
        if (out == null) return new WayIn(v, v, null, false);

        Mend m = mend(level, o, span, v.door(), out);
        Verdict after = check(level, sq, o, type);
        boolean groundJoined = false;
        if (!after.door_ok() && after.stopDoor() != null && after.doorstep() != null) {
            // Aims one cell past the doorstep in the outward direction. connect counts arrival
            // within one horizontal step, so reaching the doorstep itself is enough.
            Mend c = connect(level, after.stopDoor(), after.doorstep().m_121945_(out),
                    StoreWatch.owning(level, o));
            // Keeps mend's reason unless connect gave one of its own.
            m = new Mend(m.laid() + c.laid(), m.cut() + c.cut(), c.reached(),
                    c.why() == null ? m.why() : "joining the terrace: " + c.why());
            after = check(level, sq, o, type);
            if (!after.door_ok() && after.stopDoor() != null) {
                Mend back = bridgeRegions(level, after.doorstep(), after.stopDoor(), StoreWatch.owning(level, o));
                // bridgeRegions returns null only when the two regions share a cell. That case is
                // recorded as already joined, with zero blocks changed and reached false.
                if (back == null) { groundJoined = true; back = new Mend(0, 0, false, "the door's ground and the town's already touch"); }
                m = new Mend(m.laid() + back.laid(), m.cut() + back.cut(), back.reached(),
                        back.why() == null ? m.why() : m.why() + "; from the door: " + back.why());
                after = check(level, sq, o, type);
            }
        }
        return new WayIn(v, after, m, groundJoined);
    }

    /**
     * Works on a box two blocks around the plot's footprint, from one below the origin to four
     * above the span height. It empties every container in the box into the town's chests, removes
     * the player-built blocks, drops the plot and requests the same type again. Returns a one-line
     * summary of what was done.
     */
    public static String relocate(ServerLevel level, Faction f, VillagePlan plan,
                                   VillagePlan.Plot plot, BlockPos square) {
        BlockPos o = plot.origin();
        int[] span = BuildingGenerator.worldSpanFor(o, plot.type());
        BlockPos min = o.m_7918_(-2, -1, -2);
        BlockPos max = o.m_7918_(span[0] + 1, span[2] + 4, span[1] + 1);
        // Chests inside this box are about to be destroyed, so they are never used as destinations
        // for the moved goods.
        Predicate<BlockPos> inBox = at ->
                at.m_123341_() >= min.m_123341_() && at.m_123341_() <= max.m_123341_()
                && at.m_123342_() >= min.m_123342_() && at.m_123342_() <= max.m_123342_()
                && at.m_123343_() >= min.m_123343_() && at.m_123343_() <= max.m_123343_();

        int moved = 0, spare = 0, removed = 0;
        List<BlockPos> overflow = new ArrayList<>();
        for (BlockPos p : BlockPos.m_121940_(min, max)) {
            if (!(level.m_7702_(p) instanceof Container box)) continue;
            for (int i = 0; i < box.m_6643_(); i++) {
                // The stack is taken out of the slot; whatever finds no chest is dropped at the
                // square, so nothing stays in the container being razed.
                ItemStack st = box.m_8016_(i);
                if (st.m_41619_()) continue;
                int left = st.m_41613_();
                // Warehouse chests outside the box are filled first; insertStack's result is how
                // many of the stack's items are still unplaced.
                for (BlockPos c : FactionStores.buildingChests(level, f, BuildingType.STORAGE_WAREHOUSE))
                    if (!inBox.test(c) && left > 0)
                        left = FactionStores.insertStack(level, c, st, left);
                // Next come overflow chests near the square. A chest that fills is removed from
                // the list and counted in spare, so the next call places a new one. A null return
                // means there is no room for another.
                while (left > 0) {
                    BlockPos c = overflowChest(level, square, overflow);
                    if (c == null) break;
                    left = FactionStores.insertStack(level, c, st, left);
                    if (left > 0) { overflow.remove(c); spare++; }
                }
                if (left > 0) {
                    ItemStack rest = st.m_41777_();
                    rest.m_41764_(left);
                    Containers.m_18992_(level,
                            square.m_123341_() + 0.5, square.m_123342_() + 0.5, square.m_123343_() + 0.5, rest);
                }
                // moved counts items that went into any chest, warehouse or overflow; items
                // dropped on the ground are not counted.
                moved += st.m_41613_() - Math.max(0, left);
            }
            // Marks the emptied container changed so its cleared slots are saved.
            box.m_6596_();
        }
        // The overflow chest still open at the end also counts toward spare.
        spare += overflow.size();

        // Works from the top layer down, so upper blocks are removed before the ones beneath them.
        // Only blocks judged player-built are removed, which leaves natural ground in place.
        for (int y = max.m_123342_(); y >= min.m_123342_(); y--)
            for (int x = min.m_123341_(); x <= max.m_123341_(); x++)
                for (int z = min.m_123343_(); z <= max.m_123343_(); z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    BlockState st = level.m_8055_(p);
                    if (st.m_60795_() || !BuilderHelpers.isPlayerBuilt(st)) continue;
                    // Flag 2 sends the change to clients without notifying neighbouring blocks.
                    level.m_7731_(p, Blocks.f_50016_.m_49966_(), 2);
                    removed++;
                }

        // The plot is dropped before its type is requested again. Atlas entries inside the box are
        // forgotten, and faction data is marked for saving.
        plan.dropPlot(o);
        plan.request(plot.type());
        BuildingAtlas.get(level).forget(min, max);
        FactionManager.get(level).markDirty();
        return plot.type().name().toLowerCase(Locale.ROOT) + " @ " + o.m_123344_()
                + " taken down (" + removed + " block(s)); " + moved + " item(s) moved to the town's store"
                + (spare > 0 ? " and chest(s) at the square" : "")
                + "; " + f.getName() + " will raise it again on level ground";
    }

    /**
     * Reuses the last chest in made while one exists. Otherwise it places a chest on the first
     * empty, standable cell 1 to 6 blocks straight out from the square, trying north, east, south,
     * west at each distance. A full chest is no longer air, so later searches skip its cell.
     * Returns null once all 24 cells are unusable.
     */
    private static BlockPos overflowChest(ServerLevel level, BlockPos square, List<BlockPos> made) {
        if (!made.isEmpty()) return made.get(made.size() - 1);
        for (int r = 1; r <= 6; r++)
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos p = square.m_5484_(d, r);
                if (level.m_8055_(p).m_60795_() && BuilderHelpers.canStandAt(level, p)) {
                    level.m_7731_(p, Blocks.f_50087_.m_49966_(), 3);
                    made.add(p.m_7949_());
                    log("[fixdoors] set a chest down at {} for the goods of a building coming down", p.m_123344_());
                    return p;
                }
            }
        return null;
    }

    /**
     * Outcome of a repair: blocks laid as floor, blocks cut away, whether the target was reached,
     * and the reason it stopped (null on success).
     */
    public record Mend(int laid, int cut, boolean reached, String why) {}

    /**
     * Steps straight out from the door one cell at a time, up to MEND_CELLS. A cell whose ground
     * is within one level of the current one is walked onto, and two such cells in a row count as
     * level ground. Otherwise it builds a one-block step toward the ground. It stops on unloaded
     * ground, re-entering the footprint, another store's ground, undrainable fluid or a built
     * block.
     */
    public static Mend mend(ServerLevel level, BlockPos o, int[] span, BlockPos door, Direction out) {
        StoreWatch.Owned mine = StoreWatch.owning(level, o);
        int laid = 0, cut = 0, walkable = 0;
        BlockPos cur = door;
        final int max = MEND_CELLS;
        for (int i = 1; i <= max; i++) {
            BlockPos next = cur.m_121945_(out);
            if (!level.m_46749_(next)) return new Mend(laid, cut, false, "unloaded ground");
            if (insideSpan(o, span, next))
                return new Mend(laid, cut, false, "turned back into the building");
            StoreWatch.Owned other = StoreWatch.owning(level, next);
            // Ground owned by this building's own store plot is allowed; with no store of its own,
            // any owned ground blocks the way.
            if (other != null && (mine == null || other.plot() != mine.plot()))
                return new Mend(laid, cut, false, "another building in the way at " + next.m_123344_());

            // Example: at level 64, ground found at 61 is 3 below, so a step is built at 63. The
            // next cell is then measured from 63 and may find ground within one.
            int g = groundNear(level, next, cur.m_123342_());
            if (g != Integer.MIN_VALUE && Math.abs(g - cur.m_123342_()) <= 1) {
                cur = new BlockPos(next.m_123341_(), g, next.m_123343_());
                if (++walkable >= 2) return new Mend(laid, cut, true, null);
                continue;
            }
            walkable = 0;
            // With no ground found the step stays level; otherwise it moves one level up or down
            // toward the ground.
            int ny = g == Integer.MIN_VALUE ? cur.m_123342_()
                    : (g > cur.m_123342_() ? cur.m_123342_() + 1 : cur.m_123342_() - 1);
            int k = 0;
            // Lifts the step by up to three blocks to get it out of fluid.
            while (k < 3 && !level.m_6425_(new BlockPos(next.m_123341_(), ny, next.m_123343_())).m_76178_()) { ny++; k++; }
            BlockPos foot = new BlockPos(next.m_123341_(), ny, next.m_123343_());
            List<BlockPos> clear = new ArrayList<>(List.of(foot, foot.m_7494_()));
            // When climbing, the block two above the current cell must be clear too, giving head
            // room while stepping up.
            if (ny > cur.m_123342_()) clear.add(cur.m_6630_(2));
            for (BlockPos c : clear) {
                BlockState st = level.m_8055_(c);
                // Air is left alone, and dry replaceable blocks are broken without drops. Natural
                // solid blocks are set to air. Fluid or any other block stops the mend.
                if (st.m_60795_() || (st.m_247087_() && st.m_60819_().m_76178_())) {
                    if (!st.m_60795_()) { level.m_46961_(c, false); cut++; }
                } else if (!st.m_60819_().m_76178_())
                    return new Mend(laid, cut, false, "water it cannot drain at " + c.m_123344_());
                else if (BuilderHelpers.isNaturalBlock(st)) { level.m_7731_(c, Blocks.f_50016_.m_49966_(), 3); cut++; }
                else return new Mend(laid, cut, false, "a built block at " + c.m_123344_());
            }
            BlockPos floor = foot.m_7495_();
            BlockState fs = level.m_8055_(floor);
            // A floor with any collision shape is kept. An empty, replaceable or fluid-filled
            // floor gets a block laid. Anything else without collision fails.
            if (!fs.m_60812_(level, floor).m_83281_()) {
            } else if (fs.m_60795_() || fs.m_247087_() || !fs.m_60819_().m_76178_()) {
                level.m_7731_(floor, Blocks.f_50652_.m_49966_(), 3);
                laid++;
            } else
                return new Mend(laid, cut, false, "cannot lay a step at " + floor.m_123344_());
            cur = foot;
        }
        // Using up the cap without finding two level cells counts as failure, even if every step
        // was built.
        return new Mend(laid, cut, false, max + " cells out and still no level ground");
    }

    /**
     * Builds a greedy path of at most CONNECT_CELLS steps toward to, laying steps and clearing
     * room as it goes. Success means being within one horizontal step and one level of to. Each
     * step takes the first direction in priority order that stepProblem accepts, and never turns
     * straight back on its last move. It stops, listing the refusals, when no direction is
     * accepted or when layStep fails.
     */
    public static Mend connect(ServerLevel level, BlockPos from, BlockPos to, StoreWatch.Owned mine) {
        int laid = 0, cut = 0, max = CONNECT_CELLS;
        BlockPos cur = from;
        Direction last = null;
        for (int i = 0; i < max; i++) {
            int hx = to.m_123341_() - cur.m_123341_();
            int hz = to.m_123343_() - cur.m_123343_();
            int hy = to.m_123342_() - cur.m_123342_();
            if (Math.abs(hx) + Math.abs(hz) <= 1 && Math.abs(hy) <= 1) return new Mend(laid, cut, true, null);

            // Try the axis with the larger gap first, then the other, then both sideways turns.
            List<Direction> ways = new ArrayList<>();
            Direction ax = hx > 0 ? Direction.EAST : (hx < 0 ? Direction.WEST : null);
            Direction az = hz > 0 ? Direction.SOUTH : (hz < 0 ? Direction.NORTH : null);
            if (Math.abs(hx) >= Math.abs(hz)) { if (ax != null) ways.add(ax); if (az != null) ways.add(az); }
            else { if (az != null) ways.add(az); if (ax != null) ways.add(ax); }
            // With no horizontal gap left but more than one level between, the clockwise turn from
            // the last move leads. With no last move, the lead defaults to EAST but only its two
            // side turns are added.
            if (ways.isEmpty() && last != null) ways.add(last.m_122427_());
            Direction lead = ways.isEmpty() ? Direction.EAST : ways.get(0);
            ways.add(lead.m_122427_());
            ways.add(lead.m_122428_());

            int want = hy == 0 ? 0 : (hy > 0 ? 1 : -1);
            Direction d = null;
            BlockPos next = null;
            int ny = 0;
            StringBuilder refused = new StringBuilder();
            // LinkedHashSet drops repeated directions but keeps the priority order, for example
            // when a side turn equals the second axis.
            for (Direction w : new LinkedHashSet<>(ways)) {
                if (last != null && w == last.m_122424_()) continue;
                BlockPos n = cur.m_121945_(w);
                int g = groundNear(level, n, cur.m_123342_());
                // Uses the neighbour's ground when it is within one level and either moves toward
                // the target's height or stays level; otherwise steps one level toward the target.
                // Heading from 70 down to 65: ground 71 gives 69, ground 70 gives 70, and ground
                // 69 gives 69.
                int y = (g == Integer.MIN_VALUE || Math.abs(g - cur.m_123342_()) > 1) ? cur.m_123342_() + want
                        : (g - cur.m_123342_() == want || g == cur.m_123342_() ? g : cur.m_123342_() + want);
                String no = stepProblem(level, cur, n, y, mine);
                if (no == null) { d = w; next = n; ny = y; break; }
                refused.append(w).append(": ").append(no).append("; ");
            }
            if (d == null) return new Mend(laid, cut, false, "stuck at " + cur.m_123344_() + " — " + refused);
            last = d;

            Mend step = layStep(level, cur, next, ny);
            if (step.why() != null) return new Mend(laid + step.laid(), cut + step.cut(), false, step.why());
            laid += step.laid();
            cut += step.cut();
            // Lifts the new position out of fluid the same way layStep lifted its foot, so the
            // next step is measured from the block actually stood on.
            BlockPos foot = riseOverWater(level, new BlockPos(next.m_123341_(), ny, next.m_123343_()));
            cur = foot;
        }
        return new Mend(laid, cut, false, max + " cells and still not there");
    }

    /**
     * Applies one step chosen by connect. It lifts the foot out of fluid and clears the foot, the
     * head and, when climbing, the head room above cur. It lays a floor block where the floor has
     * no collision, and fails on fluid or on a block that is built rather than natural.
     */
    private static Mend layStep(ServerLevel level, BlockPos cur, BlockPos next, int ny) {
        int laid = 0, cut = 0;
        BlockPos foot = riseOverWater(level, new BlockPos(next.m_123341_(), ny, next.m_123343_()));
        ny = foot.m_123342_();
        List<BlockPos> clear = new ArrayList<>(List.of(foot, foot.m_7494_()));
        if (ny > cur.m_123342_()) clear.add(cur.m_6630_(2));
        for (BlockPos c : clear) {
            BlockState st = level.m_8055_(c);
            if (st.m_60795_()) continue;
            if (!st.m_60819_().m_76178_()) return new Mend(laid, cut, false, "water in the way at " + c.m_123344_());
            else if (st.m_247087_()) { level.m_46961_(c, false); cut++; }
            else if (BuilderHelpers.isNaturalBlock(st)) { level.m_7731_(c, Blocks.f_50016_.m_49966_(), 3); cut++; }
            else return new Mend(laid, cut, false, "a built block at " + c.m_123344_());
        }
        BlockPos floor = foot.m_7495_();
        BlockState fs = level.m_8055_(floor);
        // A floor with a collision shape is left alone; a non-colliding floor is replaced unless
        // it is a dry, non-replaceable block.
        if (fs.m_60812_(level, floor).m_83281_()) {
            if (!fs.m_60795_() && !fs.m_247087_() && fs.m_60819_().m_76178_())
                return new Mend(laid, cut, false, "cannot lay a step at " + floor.m_123344_());
            level.m_7731_(floor, Blocks.f_50652_.m_49966_(), 3);
            laid++;
        }
        return new Mend(laid, cut, true, null);
    }

    // Flood-fills the standable cells reachable from start (stepping up or down one block),
    // kept within r of around and capped at max cells.
    public static Set<BlockPos> region(ServerLevel level, BlockPos start, BlockPos around, int r, int max) {
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> q = new ArrayDeque<>();
        // If start is not standable, the nearest dry standable cell in the 5x5x5 cube around it is
        // used instead; the result is empty when there is none.
        if (!BuilderHelpers.canStandAt(level, start)) {
            BlockPos found = null;
            for (BlockPos p : BlockPos.m_121940_(start.m_7918_(-2, -2, -2), start.m_7918_(2, 2, 2)))
                if (level.m_6425_(p).m_76178_() && BuilderHelpers.canStandAt(level, p)
                        && (found == null || p.m_123331_(start) < found.m_123331_(start)))
                    found = p.m_7949_();
            if (found == null) return seen;
            start = found;
        }
        seen.add(start.m_7949_());
        q.add(start.m_7949_());
        // The cap is checked each time a cell is taken from the queue, and one cell can add four
        // neighbours, so the set may end up to three cells past max.
        while (!q.isEmpty() && seen.size() < max) {
            BlockPos c = q.poll();
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos n = c.m_121945_(d);
                // The bound is a square of half-width r around around, not around start; height is
                // not bounded.
                if (Math.abs(n.m_123341_() - around.m_123341_()) > r || Math.abs(n.m_123343_() - around.m_123343_()) > r) continue;
                if (!level.m_46749_(n)) continue;
                // Tries the level cell first, then one up, then one down. An already-seen or
                // fluid-filled cell ends the tries for this neighbour, so a seen level cell also
                // rules out the up and down cells.
                for (int dy : new int[]{0, 1, -1}) {
                    BlockPos f = n.m_6630_(dy);
                    if (seen.contains(f)) break;
                    if (!level.m_6425_(f).m_76178_()) break;
                    // stepping up needs headroom above the current cell
                    if (dy == 1 && !level.m_8055_(c.m_6630_(2)).m_60812_(level, c.m_6630_(2)).m_83281_()) continue;
                    if (!BuilderHelpers.canStandAt(level, f)) continue;
                    seen.add(f.m_7949_());
                    q.add(f.m_7949_());
                    break;
                }
            }
        }
        return seen;
    }

    /**
     * Floods the standable ground from the doorstep (within 14, up to 1500 cells) and from the
     * walker's stop (within 28 of the doorstep, up to 6000 cells). It then joins the cheapest pair
     * with connect, working from the town side toward the door side.
     */
    public static Mend bridgeRegions(ServerLevel level, BlockPos doorstep, BlockPos townSide, StoreWatch.Owned mine) {
        Set<BlockPos> door = region(level, doorstep, doorstep, 14, 1500);
        Set<BlockPos> town = region(level, townSide, doorstep, 28, 6000);
        if (door.isEmpty() || town.isEmpty()) return new Mend(0, 0, false, "no ground to start from");
        BlockPos bestA = null, bestB = null;
        int best = Integer.MAX_VALUE;
        for (BlockPos a : door) {
            // Any shared cell means the two grounds already touch, and null tells the caller there
            // is nothing to build.
            if (town.contains(a)) return null;
            for (BlockPos b : town) {
                int h = Math.abs(a.m_123341_() - b.m_123341_()) + Math.abs(a.m_123343_() - b.m_123343_());
                // Cost takes the larger of horizontal distance and rise, then adds half the
                // horizontal distance, so short steep joins beat long flat ones. h 4 with a rise
                // of 6 costs 6 + 2 = 8, while h 6 on the level costs 6 + 3 = 9.
                int cost = Math.max(h, Math.abs(a.m_123342_() - b.m_123342_())) + h / 2;
                if (cost < best) { best = cost; bestA = a; bestB = b; }
            }
        }
        if (bestA == null) return new Mend(0, 0, false, "no pair to join");
        Mend m = connect(level, bestB, bestA, mine);
        // Prefixes any failure reason with both ends; counts and reached pass through unchanged.
        return new Mend(m.laid(), m.cut(), m.reached(),
                m.why() == null ? null : "joining " + bestB.m_123344_() + " to " + bestA.m_123344_() + ": " + m.why());
    }

    /**
     * Checks one step as layStep would, without changing anything, so connect can rank directions
     * first. Returns null when the step is allowed, otherwise a short reason. It also refuses
     * unloaded cells and ground owned by another store's plot.
     */
    private static String stepProblem(ServerLevel level, BlockPos cur, BlockPos next, int ny, StoreWatch.Owned mine) {
        if (!level.m_46749_(next)) return "unloaded";
        StoreWatch.Owned other = StoreWatch.owning(level, next);
        if (other != null && (mine == null || other.plot() != mine.plot())) return "another building";
        BlockPos foot = riseOverWater(level, new BlockPos(next.m_123341_(), ny, next.m_123343_()));
        List<BlockPos> clear = new ArrayList<>(List.of(foot, foot.m_7494_()));
        if (foot.m_123342_() > cur.m_123342_()) clear.add(cur.m_6630_(2));
        for (BlockPos c : clear) {
            BlockState st = level.m_8055_(c);
            if (st.m_60795_()) continue;
            if (st.m_247087_() && st.m_60819_().m_76178_()) continue;
            if (!st.m_60819_().m_76178_()) return "water";
            // Natural solid blocks pass because layStep will cut them; any other non-replaceable
            // block is refused and named.
            if (!BuilderHelpers.isNaturalBlock(st)) return "built " + st.m_60734_().m_49954_().getString();
        }
        BlockState fs = level.m_8055_(foot.m_7495_());
        if (fs.m_60812_(level, foot.m_7495_()).m_83281_()
                && !fs.m_60795_() && !fs.m_247087_() && fs.m_60819_().m_76178_()) return "no floor";
        return null;
    }

    /**
     * Moves foot up until neither it nor the block above holds fluid, at most three blocks; after
     * three lifts it returns whatever cell it reached.
     */
    private static BlockPos riseOverWater(ServerLevel level, BlockPos foot) {
        int k = 0;
        while (k < 3 && (!level.m_6425_(foot).m_76178_() || !level.m_6425_(foot.m_7494_()).m_76178_())) {
            foot = foot.m_7494_();
            k++;
        }
        return foot;
    }

    /**
     * Finds the standable height in the column nearest near. Offsets are tried as 0, +1, -1, +2,
     * -2, +3, -3, then -4 to -6, so the search reaches 3 up but 6 down, and ties favour up. The
     * foot and the block below must both be dry. Integer.MIN_VALUE means no height qualifies.
     */
    private static int groundNear(ServerLevel level, BlockPos col, int near) {
        for (int dy : new int[]{0, 1, -1, 2, -2, 3, -3, -4, -5, -6}) {
            BlockPos foot = new BlockPos(col.m_123341_(), near + dy, col.m_123343_());
            if (!level.m_6425_(foot).m_76178_()) continue;
            if (!level.m_6425_(foot.m_7495_()).m_76178_()) continue;
            if (BuilderHelpers.canStandAt(level, foot)) return foot.m_123342_();
        }
        return Integer.MIN_VALUE;
    }

    public static int fillPits(ServerLevel level, VillagePlan plan, BlockPos centre, int radius) {
        return fillPits(level, plan, centre, radius, false);
    }

    /**
     * Visits each column in a disc of the given radius and fills the ones pitCheck accepts up to
     * their rim, returning a count. A dry run only logs, and counts the full depth rim minus g. A
     * real run counts only cells it actually replaced, so the two counts can differ.
     */
    public static int fillPits(ServerLevel level, VillagePlan plan, BlockPos centre, int radius, boolean dryRun) {
        int laid = 0;
        int[] pit = new int[3];
        for (int dx = -radius; dx <= radius; dx++)
            for (int dz = -radius; dz <= radius; dz++) {
                // Radius 3 keeps (2, 2), since 8 ≤ 9, but not (3, 1), since 10 > 9.
                if (dx * dx + dz * dz > radius * radius) continue;
                int x = centre.m_123341_() + dx, z = centre.m_123343_() + dz;
                if (!level.m_46749_(new BlockPos(x, centre.m_123342_(), z))) continue;
                if (pitCheck(level, plan, x, z, pit) != null) continue;
                int g = pit[0], rim = pit[1];
                boolean grass = pit[2] == 1;
                if (dryRun) {
                    IWOMod.LOGGER.info(
                            "[Pits] would fill a hole at {}, {} — {} deep (ground {} → {})",
                            x, z, rim - g, g, rim);
                    laid += rim - g;
                    continue;
                }
                for (int y = g + 1; y <= rim; y++) {
                    BlockPos p = new BlockPos(x, y, z);
                    BlockState st = level.m_8055_(p);
                    // Only air, replaceable or fluid cells are filled, and natural solid blocks
                    // already in the column stay. The top cell is grass when the lowest high
                    // neighbour's surface was grass, and dirt otherwise.
                    if (st.m_60795_() || st.m_247087_() || !st.m_60819_().m_76178_()) {
                        level.m_7731_(p, (y == rim && grass
                                ? Blocks.f_50440_
                                : Blocks.f_50493_).m_49966_(), 3);
                        laid++;
                    }
                }
                log("[fixdoors] filled a hole at {}, {} — {} deep", x, z, rim - g);
            }
        return laid;
    }

    /**
     * Returns null when column (x, z) is a fillable pit, writing ground height, rim height and a
     * grass flag into out; otherwise returns a reason. A pit needs at least three of its four side
     * neighbours with ground two or more above it, and the rim is the lowest of those. Example:
     * ground 60 with neighbours at 63, 62, 65 and 60 has three high sides and rim 62.
     */
    public static String pitCheck(ServerLevel level, VillagePlan plan, int x, int z, int[] out) {
        if (onPlot(plan, x, z)) return "on a plot's own ground (or within two of the mine)";
        int g = BuilderHelpers.solidGroundY(level, x, z);
        int higher = 0, rim = Integer.MAX_VALUE;
        // A player-built block at the column's ground, or at any neighbour's ground, rules the
        // column out.
        boolean built = BuilderHelpers.isPlayerBuilt(level.m_8055_(new BlockPos(x, g, z)));
        boolean grass = false;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            int nx = x + d.m_122429_(), nz = z + d.m_122431_();
            int ng = BuilderHelpers.solidGroundY(level, nx, nz);
            BlockState top = level.m_8055_(new BlockPos(nx, ng, nz));
            if (BuilderHelpers.isPlayerBuilt(top)) built = true;
            if (ng >= g + 2) {
                higher++;
                if (ng < rim) { rim = ng; grass = top.m_60713_(Blocks.f_50440_); }
            }
        }
        if (built) return "something built in it or beside it (ground " + g + ")";
        if (higher < 3) return "only " + higher + " side(s) two or more above its ground " + g + " — not a hole";

        if (!level.m_8055_(new BlockPos(x, rim, z)).m_60819_().m_76178_())
            return "water up to its rim at " + rim + " — a pond, not a pit";
        // lowCells is capped at 3, so a result above 2 means the column plus at least two
        // connected columns whose ground is no higher than one above it.
        int low = lowCells(level, x, z, g + 1, 3);
        if (low > 2) return "part of a low patch of " + low + "+ cells — a trench or a ravine, not a hole";

        // Checks up to two above the rim for climbable blocks and built blocks.
        for (int y = g + 1; y <= rim + 2; y++) {
            BlockState st = level.m_8055_(new BlockPos(x, y, z));
            if (st.m_204336_(BlockTags.f_13082_)) return "a ladder or vine at " + y;
            if (!st.m_60795_() && BuilderHelpers.isPlayerBuilt(st)) return "something built at " + y;
        }
        // Deep holes get only their top three levels filled: ground 40 with rim 60 is 20 deep, so
        // g becomes 57 and levels 58 to 60 are filled.
        if (rim - g > 16) g = rim - 3;
        out[0] = g;
        out[1] = rim;
        out[2] = grass ? 1 : 0;
        return null;
    }

    // Counts connected columns whose ground is at or below top, stopping at cap.
    private static int lowCells(ServerLevel level, int x, int z, int top, int cap) {
        // Breadth-first over columns; the start column counts as the first even if its own ground
        // is above top.
        ArrayDeque<long[]> q = new ArrayDeque<>();
        Set<Long> seen = new HashSet<>();
        q.add(new long[]{x, z});
        // x in the high half, z in the low half
        seen.add(((long) x << 32) ^ (z & 0xffffffffL));
        int n = 0;
        while (!q.isEmpty() && n < cap) {
            long[] c = q.poll();
            n++;
            for (Direction d : Direction.Plane.HORIZONTAL) {
                int nx = (int) c[0] + d.m_122429_(), nz = (int) c[1] + d.m_122431_();
                long key = ((long) nx << 32) ^ (nz & 0xffffffffL);
                // A column is marked seen before its ground is read, so each column is looked up
                // at most once and a high column is never queued.
                if (!seen.add(key)) continue;
                if (BuilderHelpers.solidGroundY(level, nx, nz) <= top) q.add(new long[]{nx, nz});
            }
        }
        return n;
    }

    /**
     * True when x, z lies on any plot's footprint; a mine's footprint is widened by two on every
     * side.
     */
    private static boolean onPlot(VillagePlan plan, int x, int z) {
        for (VillagePlan.Plot p : plan.getPlots()) {
            int margin = p.type() == BuildingType.MINE ? 2 : 0;
            int[] span = BuildingGenerator.worldSpanFor(p.origin(), p.type());
            int ox = p.origin().m_123341_(), oz = p.origin().m_123343_();
            if (x >= ox - margin && x < ox + span[0] + margin
                    && z >= oz - margin && z < oz + span[1] + margin) return true;
        }
        return false;
    }

    /**
     * "arrives" for a null stop; otherwise the stop and the whole-block straight-line distance
     * left. For example, a stop 3 and 4 blocks off on x and z reads 5 short.
     */
    public static String shortOf(BlockPos stop, BlockPos to) {
        return stop == null ? "arrives"
                : "stops at " + stop.m_123344_() + " (" + (int) Math.sqrt(stop.m_123331_(to)) + " short)";
    }

    /**
     * Logs at info level through the mod's logger, filling {} placeholders from args.
     */
    static void log(String s, Object... args) { IWOMod.LOGGER.info(s, args); }
}
