package com.lannoto.insanitywithothers.common.entity;

import com.mojang.authlib.GameProfile;
import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.Network.PlayerMimicSkinPacket;
import com.lannoto.insanitywithothers.common.Network.SanityNetwork;
import com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers;
import com.lannoto.insanitywithothers.common.entity.building.BuildingAtlas;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.network.PacketDistributor;

public class PlayerMimic extends PathfinderMob {

    private static final EntityDataAccessor<Integer> DATA_PERSONALITY =
            SynchedEntityData.m_135353_(PlayerMimic.class, EntityDataSerializers.f_135028_);

    private boolean personalitySet = false;
    /**
     * -1 means not yet rolled. assignSkin rolls 0 to 10.
     */
    private int     courage        = -1;

    private boolean buildingHouse = false;
    /**
     * Null means no house. hasHouse and the rescue fallback rely on this.
     */
    @Nullable private BlockPos housePos  = null;
    /**
     * Null means no mine, so the mine-distance exemption is skipped.
     */
    @Nullable private BlockPos minePos   = null;

    // Carried inventory of this mimic.
    private final MimicInventory inventory = new MimicInventory();

    // ── Stuck watchdog ──
    private int watchdogTimer = 0;
    /** Consecutive stuck events seen by the watchdog. */
    private int watchdogConsecutiveStuck = 0;
    @Nullable private BlockPos watchdogLastRescue = null;
    private long watchdogLastRescueAt = Long.MIN_VALUE;
    /** Debug mode: reports an unlimited wood stock and never consumes it. */
    private boolean debugCreative = false;

    // ── Ravine trap ──
    /** Set while the mimic is trapped in a ravine; disables the mining exemption. */
    private boolean ravineTrapped = false;

    // ── Shared escape searches ──────────────────────────────────────────────
    // Bounded breadth-first searches over walkable cells.

    /** First cell on a walkable route that reaches roughly the rim height,
     *  searched breadth-first within a horizontal box around the start.
     *  Returns the start itself if it is already near the rim, null if no
     *  route was found within the search budget. */
    @Nullable
    private static BlockPos surfaceRouteFrom(ServerLevel sl, BlockPos start) {
        final int RADIUS = 20;
        final int MAX_CELLS = 1200;
        int rim = rimHeight(sl, start);
        // The start is accepted up to 3 below the rim, but searched cells must reach rim - 1. A
        // start 2 below the rim returns at once, while a cell 2 below the rim found by the search
        // does not.
        if (start.m_123342_() >= rim - 3) return start;          // already at the surface

        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        HashSet<Long> seen = new HashSet<>();
        queue.add(start);
        seen.add(start.m_121878_());
        int processed = 0;
        // The budget caps polled cells, not queued ones. Null therefore means either the box holds
        // no route or 1200 cells were examined first.
        while (!queue.isEmpty() && processed < MAX_CELLS) {
            BlockPos c = queue.poll();
            processed++;
            if (c.m_123342_() >= rim - 1) return c;             // reached the surface
            // Neighbours: up/level/down one, within the box.
            for (net.minecraft.core.Direction d : net.minecraft.core.Direction.Plane.HORIZONTAL) {
                // Only the first walkable height per direction is queued. If the cell one up is
                // walkable, the level cell in that direction is not added from here.
                for (int dy = 1; dy >= -1; dy--) {              // prefer up, then level, then down
                    BlockPos n = c.m_121945_(d).m_6630_(dy);
                    // The box is measured from the start, so the search spans at most 41 x 41
                    // columns with no height limit.
                    if (Math.abs(n.m_123341_() - start.m_123341_()) > RADIUS) continue;
                    if (Math.abs(n.m_123343_() - start.m_123343_()) > RADIUS) continue;
                    if (!seen.contains(n.m_121878_()) && isWalkableCell(sl, n)) {
                        seen.add(n.m_121878_());
                        queue.add(n);
                        break;                                   // one neighbour per direction
                    }
                }
            }
        }
        return null;
    }

    /** True if a dry walkable path leads at least {@code ESCAPE_RADIUS} blocks
     *  away horizontally. Bounded breadth-first search over walkable cells
     *  (same model as {@link #surfaceRouteFrom}). */
    private static boolean canWalkOut(ServerLevel sl, BlockPos start) {
        final int ESCAPE_RADIUS = 8;
        final int MAX_CELLS = 600;
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        HashSet<Long> seen = new HashSet<>();
        queue.add(start);
        seen.add(start.m_121878_());
        int processed = 0;
        while (!queue.isEmpty() && processed < MAX_CELLS) {
            BlockPos c = queue.poll();
            processed++;
            // Escape is reached when either axis alone is 8 away, e.g. 8 east and 0 south. The
            // search never expands past that distance because such a cell returns as soon as it is
            // polled.
            if (Math.abs(c.m_123341_() - start.m_123341_()) >= ESCAPE_RADIUS
                    || Math.abs(c.m_123343_() - start.m_123343_()) >= ESCAPE_RADIUS) {
                return true;
            }
            // Level first, then one up, then drops of up to three.
            for (net.minecraft.core.Direction d : net.minecraft.core.Direction.Plane.HORIZONTAL) {
                // Level is tried first so flat routes are preferred. Drops of up to 3 are allowed,
                // but climbs are limited to 1.
                for (int dy : new int[]{0, 1, -1, -2, -3}) {
                    BlockPos n = c.m_121945_(d).m_6630_(dy);
                    // An already-seen height is skipped, but lower heights in the same direction
                    // are still tried.
                    if (seen.contains(n.m_121878_())) continue;
                    if (isWalkableCell(sl, n)) {
                        seen.add(n.m_121878_());
                        queue.add(n);
                        break;
                    }
                }
            }
        }
        return false;
    }

    /** Thorough variant of {@link #canWalkOut}: also accepts swimmable water
     *  cells, allows two blocks of climb and uses a bigger search budget. */
    private static boolean canWalkOutThorough(ServerLevel sl, BlockPos start) {
        final int ESCAPE_RADIUS = 8;
        final int MAX_CELLS = 2000;
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        HashSet<Long> seen = new HashSet<>();
        queue.add(start);
        seen.add(start.m_121878_());
        int processed = 0;
        while (!queue.isEmpty() && processed < MAX_CELLS) {
            BlockPos c = queue.poll();
            processed++;
            if (Math.abs(c.m_123341_() - start.m_123341_()) >= ESCAPE_RADIUS
                    || Math.abs(c.m_123343_() - start.m_123343_()) >= ESCAPE_RADIUS) {
                return true;
            }
            for (net.minecraft.core.Direction d : net.minecraft.core.Direction.Plane.HORIZONTAL) {
                // Two blocks of climb are allowed here, unlike canWalkOut, and water counts as a
                // step.
                for (int dy : new int[]{0, 1, 2, -1, -2, -3}) {
                    BlockPos n = c.m_121945_(d).m_6630_(dy);
                    if (seen.contains(n.m_121878_())) continue;
                    if (isWalkableCell(sl, n) || isSwimCell(sl, n)) {
                        seen.add(n.m_121878_());
                        queue.add(n);
                        break;
                    }
                }
            }
        }
        return false;
    }

    /** A water cell with a passable cell above it. */
    private static boolean isSwimCell(ServerLevel sl, BlockPos p) {
        return sl.m_6425_(p).m_205070_(net.minecraft.tags.FluidTags.f_13131_)
                && standable(sl, p.m_7494_(), sl.m_8055_(p.m_7494_()));
    }

    /** A person-sized cell you could stand in: body and head passable, and a
     *  dry floor with a collision shape — unless both cells are a passable
     *  door, which always counts as walkable. */
    private static boolean isWalkableCell(ServerLevel sl, BlockPos p) {
        BlockState body = sl.m_8055_(p);
        BlockState head = sl.m_8055_(p.m_7494_());
        BlockState floor = sl.m_8055_(p.m_7495_());
        // A door pair is accepted before the floor and tag checks run.
        if (isPassableDoor(body) && isPassableDoor(head)) return true;
        // The floor must have a collision shape and hold no fluid, so waterlogged floors do not
        // count.
        boolean floorOk = !floor.m_60812_(sl, p.m_7495_()).m_83281_() && floor.m_60819_().m_76178_();
        return standable(sl, p, body) && standable(sl, p.m_7494_(), head) && floorOk;
    }
    private static boolean standable(ServerLevel sl, BlockPos p, BlockState st) {
        // Air and replaceable blocks pass before the tag test, so only solid-ish blocks can be
        // rejected by tag.
        if (st.m_60795_() || st.m_247087_()) return true;                 // air / replaceable
        // These tags are rejected even when the block would report itself pathfindable for land.
        if (st.m_204336_(BlockTags.f_13039_) || st.m_204336_(BlockTags.f_13032_)
                || st.m_204336_(BlockTags.f_13055_)) return false;        // excluded block tags
        return st.m_60647_(sl, p, PathComputationType.LAND);
    }
    /** Air, a replaceable block, or a door carrying the door tag. */
    private static boolean isPassableDoor(BlockState st) {
        if (st.m_60795_() || st.m_247087_()) return true;
        return st.m_60734_() instanceof DoorBlock
                && st.m_204336_(BlockTags.f_13095_);
    }

    /** Whether the nearest two-high wall within 4 blocks looks man-made
     *  (see {@link BuilderHelpers#looksManMade}). */
    private static boolean nearestWallIsBuilt(ServerLevel sl, BlockPos feet) {
        net.minecraft.core.Direction d = nearestWallDir(sl, feet, 4);
        if (d == null) return false;
        for (int dist = 1; dist <= 4; dist++) {
            net.minecraft.core.BlockPos p = feet.m_5484_(d, dist);
            // This repeats the nearestWallDir scan to find which distance held the wall. It is
            // man-made if either of the two wall blocks looks built.
            if (sl.m_8055_(p).m_280296_() && sl.m_8055_(p.m_6630_(1)).m_280296_())
                return BuilderHelpers.looksManMade(sl.m_8055_(p))
                        || BuilderHelpers.looksManMade(sl.m_8055_(p.m_6630_(1)));
        }
        return false;
    }

    /** The nearest wall direction whose column top is at most 3 above the
     *  rim; otherwise the nearest wall of any height. {@code skip} names
     *  directions to ignore. */
    private static net.minecraft.core.Direction climbableWallDir(ServerLevel sl, BlockPos feet,
                                                                 int maxDist,
                                                                 java.util.Set<net.minecraft.core.Direction> skip) {
        int rim = rimHeight(sl, feet);
        net.minecraft.core.Direction best = null; int bestDist = Integer.MAX_VALUE;
        net.minecraft.core.Direction nearest = null; int nearestDist = Integer.MAX_VALUE;
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.Plane.HORIZONTAL) {
            if (skip.contains(d)) continue;
            for (int dist = 1; dist <= maxDist; dist++) {
                net.minecraft.core.BlockPos p = feet.m_5484_(d, dist);
                // Only the first two-high wall per direction is rated. If its column top is above
                // rim + 3, farther walls in that direction are not tried.
                if (sl.m_8055_(p).m_280296_() && sl.m_8055_(p.m_6630_(1)).m_280296_()) {
                    int top = BuilderHelpers.solidGroundY(sl, p.m_123341_(), p.m_123343_());
                    boolean climbable = top <= rim + 3;
                    if (climbable && dist < bestDist) { bestDist = dist; best = d; }
                    if (dist < nearestDist) { nearestDist = dist; nearest = d; }
                    break;
                }
            }
        }
        // When nothing is climbable, the nearest wall is returned anyway. Null only when no
        // unskipped direction has a wall.
        return best != null ? best : nearest;
    }

    // Wall-hugging escape state.
    private final java.util.EnumSet<net.minecraft.core.Direction> hugFailed
            = java.util.EnumSet.noneOf(net.minecraft.core.Direction.class);
    @Nullable private net.minecraft.core.BlockPos hugTarget = null;

    private int hugBest = Integer.MAX_VALUE;
    private int hugTries = 0;
    private static final int HUG_TRIES = 8;

    /**
     * Only the first two-high solid wall in each direction counts. The smallest distance wins, and
     * ties go to the earlier direction in horizontal order. Returns null when no wall lies within
     * maxDist.
     */
    private static net.minecraft.core.Direction nearestWallDir(ServerLevel sl, BlockPos feet,
                                                               int maxDist) {
        net.minecraft.core.Direction best = null; int bestDist = Integer.MAX_VALUE;
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.Plane.HORIZONTAL) {
            for (int dist = 1; dist <= maxDist; dist++) {
                net.minecraft.core.BlockPos p = feet.m_5484_(d, dist);
                if (sl.m_8055_(p).m_280296_() && sl.m_8055_(p.m_6630_(1)).m_280296_()) {
                    if (dist < bestDist) { bestDist = dist; best = d; }
                    break;
                }
            }
        }
        return best;
    }

    /** The cell right in front of the first two-high wall in {@code wallDir}
     *  (within 8 blocks), or null if there is no wall or that cell is not
     *  walkable. */
    private static BlockPos wallHugCell(ServerLevel sl, BlockPos feet,
                                        net.minecraft.core.Direction wallDir) {
        for (int dist = 1; dist <= 8; dist++) {
            BlockPos p = feet.m_5484_(wallDir, dist);
            if (sl.m_8055_(p).m_280296_() && sl.m_8055_(p.m_6630_(1)).m_280296_()) {
                // A wall one block away makes the hug cell the feet cell itself.
                BlockPos hug = feet.m_5484_(wallDir, dist - 1);
                return isWalkableCell(sl, hug) ? hug : null;
            }
        }
        return null;
    }

    // Doors this mimic opened, mapped to ticks since they were remembered.
    private final java.util.Map<BlockPos, Integer> doorsIOpened = new java.util.HashMap<>();

    public void rememberOpenedDoor(BlockPos door) {
        // Once 16 doors are remembered, further doors are not recorded and will not be closed by
        // tickCloseDoors. A door that is already stored has its age reset to 0 only while there is
        // room.
        if (doorsIOpened.size() < 16) doorsIOpened.put(door.m_7949_(), 0);
    }

    private static final int MINE_WEDGE_TICKS = 400;
    private static final int JAM_TICKS = 40;

    /** Closes remembered doors once the mimic is more than 3 blocks away and
     *  nobody stands in the doorway; forgets doors it stays near for over 600
     *  ticks and entries that are no longer open doors. */
    private void tickCloseDoors() {
        if (doorsIOpened.isEmpty()) return;
        if (!(this.m_9236_() instanceof ServerLevel sl)) return;
        Iterator<Map.Entry<BlockPos, Integer>> it = doorsIOpened.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<BlockPos, Integer> e = it.next();
            BlockPos pos = e.getKey();
            // Age counts calls to this method, so it only advances on ticks where the map is
            // non-empty.
            int age = e.getValue() + 1;
            e.setValue(age);
            // While the mimic stays within 3 blocks, the door is never closed. After 600 ticks
            // nearby it is dropped without closing.
            if (this.m_20183_().m_123314_(pos, 3.0)) {
                if (age > 600) it.remove();
                continue;
            }
            BlockState st = sl.m_8055_(pos);
            // The door must still be a tagged door that is open. Otherwise the entry is removed
            // without touching the block.
            if (st.m_60734_() instanceof DoorBlock door && st.m_204336_(BlockTags.f_13095_)
                    && st.m_61143_(BlockStateProperties.f_61446_)) {
                // Someone is standing in the doorway: try again later.
                if (!sl.m_45976_(LivingEntity.class, new AABB(pos).m_82400_(0.4)).isEmpty()) continue;
                door.m_153165_(this, sl, st, pos, false);
            }
            // Removal goes through the iterator so the map can shrink during the loop.
            it.remove();
        }
    }

    private boolean isFishingNow() {
        return this.f_21345_.m_25386_().anyMatch(w -> w.m_26015_() instanceof
                com.lannoto.insanitywithothers.common.entity.goals.FishGoal);
    }
    private boolean isAtBenchNow() {
        return this.f_21345_.m_25386_().anyMatch(w -> w.m_26015_() instanceof
                com.lannoto.insanitywithothers.common.entity.goals.SmeltAndCraftGoal);
    }
    private boolean isPerformingNow() {
        return this.f_21345_.m_25386_().anyMatch(w -> w.m_26015_() instanceof
                com.lannoto.insanitywithothers.common.entity.goals.BardGoal);
    }
    private boolean isMindingShopNow() {
        return this.f_21345_.m_25386_().anyMatch(w -> w.m_26015_() instanceof
                com.lannoto.insanitywithothers.common.entity.goals.MerchantStallGoal);
    }
    /** Running an evening-out, dining or scholar goal. */
    private boolean isSittingNow() {
        return this.f_21345_.m_25386_().anyMatch(w -> w.m_26015_() instanceof
                com.lannoto.insanitywithothers.common.entity.goals.EveningOutGoal
                || w.m_26015_() instanceof
                com.lannoto.insanitywithothers.common.entity.goals.DineGoal
                || w.m_26015_() instanceof
                com.lannoto.insanitywithothers.common.entity.goals.ScholarGoal);
    }
    /** Actively breaking a block in a mine, or digging out fill while
     *  upgrading the house. */
    private boolean isDiggingNow() {
        // Both goal types are checked for each running goal, so either kind of digging counts.
        return this.f_21345_.m_25386_().anyMatch(w -> {
            Goal mineCheck = w.m_26015_();
            if (mineCheck instanceof com.lannoto.insanitywithothers.common.entity.goals.MineGoal m
                    && m.isBreakingBlock()) return true;
            Goal upgradeCheck = w.m_26015_();
            return upgradeCheck instanceof com.lannoto.insanitywithothers.common.entity.goals.UpgradeHouseGoal u
                    && u.isDiggingFill();
        });
    }
    /** Standing at a guard post. */
    private boolean isStandingPostNow() {
        return this.f_21345_.m_25386_().anyMatch(w -> {
            Goal postCheck = w.m_26015_();
            return postCheck instanceof com.lannoto.insanitywithothers.common.entity.goals.GuardPostGoal g
                && g.isStandingPost();
        });
    }

    /** Mid-conversation according to
     *  {@link com.lannoto.insanitywithothers.common.entity.goals.SocialGoal#isChattingNow}. */
    private boolean isChattingNow() {
        return this.f_21345_.m_25386_().anyMatch(w -> {
            Goal chatCheck = w.m_26015_();
            return chatCheck instanceof com.lannoto.insanitywithothers.common.entity.goals.SocialGoal s
                && s.isChattingNow();
        });
    }

    private boolean isSpyingNow() {
        return this.f_21345_.m_25386_().anyMatch(w -> w.m_26015_() instanceof
                com.lannoto.insanitywithothers.common.entity.goals.SpyGoal);
    }

    /** Whether a mining mimic is exempt from stuck handling: not ravine-trapped,
     *  mining or near its own mine/house, and the watchdog has not escalated. */
    private boolean miningExemptionHolds() {
        // Once the timer reaches MINE_WEDGE_TICKS or any stuck event is counted, the exemption
        // ends even mid-mine.
        return !this.ravineTrapped
            && (isMiningRightNow() || isNearOwnUnderground())
            && this.watchdogTimer < MINE_WEDGE_TICKS
            && this.watchdogConsecutiveStuck == 0;
    }
    private boolean isMiningRightNow() {
        return this.f_21345_.m_25386_().anyMatch(w -> w.m_26015_() instanceof
                com.lannoto.insanitywithothers.common.entity.goals.MineGoal);
    }

    /** Within 24 blocks of its mine or 16 blocks of its house. */
    private boolean isNearOwnUnderground() {
        BlockPos feet = this.m_20183_();
        // A null mine or house position skips that check, so a mimic with neither is never near
        // its own underground.
        if (this.minePos != null && feet.m_123314_(this.minePos, 24.0))
            return true;
        return this.housePos != null && feet.m_123314_(this.housePos, 16.0);
    }

    /** Whether {@code candidate} is within 6 blocks of the last rescue spot
     *  and that rescue happened at most 2400 ticks ago. */
    @Nullable
    private boolean justRescuedTo(ServerLevel sl, BlockPos candidate) {
        if (this.watchdogLastRescue == null) return false;
        // 2400 ticks is two minutes at 20 ticks per second.
        if (sl.m_46467_() - this.watchdogLastRescueAt > 2400L) return false;
        return candidate.m_123314_(this.watchdogLastRescue, 6.0);
    }

    /** A safe spot to put a mimic near {@code center}: first a surface shelf
     *  on rings of radius 3..30, then a standable cell a few blocks down on
     *  the same rings, finally a spot at its house. Roofs, buildings, spots
     *  it could not walk off and the last rescue spot are skipped. Null if
     *  nothing fits. */
    private BlockPos findNearbySafeGround(BlockPos center) {
        if (!(this.m_9236_() instanceof ServerLevel sl)) return null;

        // Counters for the log line: how many candidates were skipped as
        // roofs/buildings or as spots it could not walk off.
        int refusedRoofs = 0;
        int refusedPerches = 0;
        // Ten rings of radius 3, 6, ..., 30 with eight points each gives 80 candidates. The
        // diagonal at radius 3 rounds 2.12 to (2, 0, 2).
        for (int radius = 3; radius <= 30; radius += 3) {
            for (int i = 0; i < 8; i++) {
                double angle = i * (Math.PI / 4.0);
                int dx = (int) Math.round(Math.cos(angle) * radius);
                int dz = (int) Math.round(Math.sin(angle) * radius);
                BlockPos candidate = center.m_7918_(dx, 0, dz);
                // The heightmap gives the first free cell above the column top, so one down is the
                // top block itself.
                BlockPos surface = sl.m_5452_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        candidate).m_7495_();
                // A fluid-holding top is skipped, so water or lava surfaces are never chosen.
                if (!sl.m_8055_(surface).m_60819_().m_76178_()) continue;
                if (!sl.m_8055_(surface.m_7494_()).m_60795_() || !sl.m_8055_(surface.m_6630_(2)).m_60795_()) continue;
                if (!isRealShelf(sl, surface)) continue;
                if (isOnOrInABuilding(sl, surface.m_7494_())) {
                    // These counters add up across all rings and are only reported in the log.
                    // Candidates skipped as recent rescue spots are not counted.
                    refusedRoofs++;
                    continue;
                }
                if (!canWalkOut(sl, surface.m_7494_())) {
                    refusedPerches++;
                    continue;
                }
                // A spot within 6 blocks of a rescue in the last 2400 ticks is passed over without
                // counting, so the mimic is not sent back to the same place.
                if (!justRescuedTo(sl, surface.m_7494_())) {
                    if (refusedRoofs > 0 || refusedPerches > 0)
                        IWOMod.LOGGER.info(
                            "[PlayerMimic] {} rescued to {} — passed over {} roof(s) and {} spot(s) it could not have walked off",
                            getBaseName(), surface.m_7494_(), refusedRoofs, refusedPerches);
                    return surface.m_7494_();
                }
            }
        }
        // Fallback: standable cells at the same ring points, up to 4 blocks down.
        for (int radius = 3; radius <= 30; radius += 3) {
            for (int i = 0; i < 8; i++) {
                double angle = i * (Math.PI / 4.0);
                int dx = (int) Math.round(Math.cos(angle) * radius);
                int dz = (int) Math.round(Math.sin(angle) * radius);
                // From the centre's height downward, so this finds ledges below the centre, not
                // surface columns.
                for (int dy = 0; dy >= -4; dy--) {
                    BlockPos stand = center.m_7918_(dx, dy, dz);
                    if (isStandable(sl, stand) && !isOnOrInABuilding(sl, stand)
                            && canWalkOut(sl, stand) && !justRescuedTo(sl, stand)) {
                        // The counts come from the first pass, because the fallback does not
                        // update them.
                        IWOMod.LOGGER.info(
                            "[PlayerMimic] {} rescued beside a building at {} — {} column top(s) nearby were roofs and {} were perches",
                            getBaseName(), stand, refusedRoofs, refusedPerches);
                        return stand;
                    }
                }
            }
        }
        // Last resort: a spot beside or on top of the house position.
        if (hasHouse()) {
            for (BlockPos home : new BlockPos[]{housePos.m_7918_(2, 0, 2), housePos.m_7494_()}) {
                if (isStandable(sl, home)) return home;
            }
        }
        return null;
    }

    private boolean isStandable(ServerLevel sl, BlockPos p) {
        // Only true air counts for body and head here. standable accepts replaceable blocks, but
        // this does not.
        return sl.m_8055_(p).m_60795_()
                && sl.m_8055_(p.m_7494_()).m_60795_()
                && !sl.m_8055_(p.m_7495_()).m_60795_()
                && sl.m_8055_(p.m_7495_()).m_60819_().m_76178_();
    }

    /** Under a roof or inside a building known to the {@link BuildingAtlas}. */
    private boolean isOnOrInABuilding(ServerLevel sl, BlockPos stand) {
        BuildingAtlas atlas = BuildingAtlas.get(sl);
        return atlas.roofOver(sl, stand) != null || atlas.containing(sl, stand) != null;
    }

    /** At least 3 of the 4 columns two blocks away have their top within 2
     *  blocks of {@code surface}'s height. */
    private boolean isRealShelf(ServerLevel sl, BlockPos surface) {
        // This rejects pillars and spikes. With a surface at y 70 and neighbour tops at 69, 72, 71
        // and 75, three are within 2, so it is a shelf.
        int nearby = 0;
        for (net.minecraft.core.Direction dir : net.minecraft.core.Direction.Plane.HORIZONTAL) {
            BlockPos neighborCol = surface.m_5484_(dir, 2);
            BlockPos neighborTop = sl.m_5452_(
                net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                neighborCol).m_7495_();
            if (Math.abs(neighborTop.m_123342_() - surface.m_123342_()) <= 2) nearby++;
        }
        return nearby >= 3;
    }
    private int noSiteTries = 0;
    private int noWoodTries = 0;

    /** Assigns a skin, personality and courage, then syncs the skin to tracking clients. */
    private void assignSkin() {
        if (!(this.m_9236_() instanceof ServerLevel serverLevel)) return;
        GameProfile chosen = null;
        int poolSize = com.lannoto.insanitywithothers.common.entity.MimicSkinPool.size();
        if (poolSize > 0) {
            chosen = com.lannoto.insanitywithothers.common.entity.MimicSkinPool.getRandom();
        }
        if (chosen != null) {
            // Resolve the textures property on the server if the profile lacks it;
            // on failure the unresolved profile is used.
            if (!chosen.getProperties().containsKey("textures")) {
                try {
                    var sessionService = serverLevel.m_7654_().m_129925_();
                    chosen = sessionService.fillProfileProperties(chosen, false);
                } catch (Exception ignored) {
                    // use unresolved profile as a fallback
                }
            }
            setGameProfile(chosen);
        } else {
            // Empty pool: random id with a blank name.
            setGameProfile(new GameProfile(java.util.UUID.randomUUID(), ""));
        }

        if (!this.personalitySet) {
            // The personality is 0, 1 or 2, held in synced entity data so clients see it.
            this.f_19804_.m_135381_(DATA_PERSONALITY, this.f_19796_.m_188503_(3));
        }
        // Courage 0-10, rolled only if not already set.
        if (this.courage < 0) this.courage = this.f_19796_.m_188503_(11);

        // This is sent after the profile and personality are set, so tracking clients get the
        // final state.
        SanityNetwork.CHANNEL.send(
            PacketDistributor.TRACKING_ENTITY.with(() -> this),
            PlayerMimicSkinPacket.forNeutral(this));

        IWOMod.LOGGER.info("[PlayerMimic] Spawned at {} skin='{}' personality={}",
            this.m_20183_(), getLogName().isEmpty() ? "default" : getLogName(), getPersonality());
    }

    /** Wood in inventory, counted by item tag. Debug mimics always report 100000. */
    public int getWoodCount() {
        if (debugCreative) return 100_000;
        return inventory.countMatching(s -> s.m_204117_(net.minecraft.tags.ItemTags.f_13182_));
    }
    @Deprecated
    public void addWood(int amount) {
        inventory.add(net.minecraft.world.item.Items.f_41837_, amount);
    }
    /** Adds logs; doubled when the mimic's specialty says so. */
    public void addLogItem(net.minecraft.world.item.Item logItem, int amount) {
        // Doubling happens before insertion, so 3 logs add 6.
        if (com.lannoto.insanitywithothers.common.entity.social.MimicSpecialty
                .lumberjackDoublesWood(this)) amount *= 2;
        inventory.add(logItem, amount);
    }
    /** Consume up to {@code amt} wood. No-op for debug mimics. */
    public void consumeWood(int amt) {
        // Consumption stops at what is held, so asking for more than the stock takes everything
        // there is.
        if (debugCreative) return;
        inventory.consumeMatching(s -> s.m_204117_(net.minecraft.tags.ItemTags.f_13182_), amt);
    }
    public boolean isBuildingHouse() { return buildingHouse; }

    /** Fall damage: cut to 10% while building a house, otherwise scaled by
     *  the summed trait fall percentage. */
    @Override
    public boolean m_142535_(float fallDistance, float multiplier,
            net.minecraft.world.damagesource.DamageSource source) {
        // While building, the 10% cut replaces trait scaling entirely.
        if (buildingHouse) return super.m_142535_(fallDistance, multiplier * 0.1f, source);
        double fallPct = traitSum(t -> t.fallPct());
        if (fallPct != 0) {
            // A fallPct of -40 gives a 0.6 multiplier. -150 clamps to 0, so no fall damage is
            // taken.
            return super.m_142535_(fallDistance,
                (float) (multiplier * Math.max(0, 1.0 + fallPct / 100.0)), source);
        }
        return super.m_142535_(fallDistance, multiplier, source);
    }
    public void setBuildingHouse(boolean b) { this.buildingHouse = b; }
    public boolean hasHouse() { return housePos != null; }
    @Nullable public BlockPos getHousePos() { return housePos; }
    public void setHousePos(@Nullable BlockPos pos) { this.housePos = pos; }

}
