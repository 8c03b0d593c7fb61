package com.lannoto.insanitywithothers.common.entity;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers;
import com.lannoto.insanitywithothers.common.entity.social.HireOrder;
import java.util.List;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Path;

public class PlayerMimic extends PathfinderMob {

    private final MimicInventory inventory = new MimicInventory();

    /** Debug override: when set, the mimic counts as standing still on purpose. */
    private String debugSoloGoal = null;

    private int level = 1;

    /**
     * True when the mimic is standing still for a reason it recognizes:
     * sleeping, a debug goal, or a trade or order that keeps it in place.
     */
    private boolean standingStillOnPurpose() {
        return m_5803_()   // sleeping
                || debugSoloGoal != null
                || tradeStandsStill();
    }

    private final StallWatch stallWatch = new StallWatch();
    private static final int SET_BONUS_INTERVAL = 20;
    private static final int HAZARD_GEAR_INTERVAL = 20;
    private static final int PIT_PATIENCE_TICKS = 160;

    /** True while any of the mimic's activities keeps it standing in one place. */
    private boolean tradeStandsStill() {
        if (isRestingInBed()) return true;
        // Short-circuits: the bed check runs first and later checks run only when earlier ones are
        // false.
        return isPenningNow() || isFightingNow() || isOnOwnWall() || isFishingNow() || isMindingShopNow()
                || isSittingNow() || isSpyingNow() || isAtBenchNow() || isPerformingNow() || isChattingNow()
                || isStandingPostNow() || isDiggingNow() || hiredOrderStandsStill();
    }

    /** A hired mimic on guard or stay holds still; one following holds still once within 5 blocks of its employer. */
    private boolean hiredOrderStandsStill() {
        if (!isHired()) return false;
        HireOrder o = getHireOrder();
        if (o == null) return false;
        switch (o) {
            case GUARD:
            case STAY:
                return true;
            case FOLLOW:
                if (m_9236_() instanceof ServerLevel sl && getEmployerId() != null) {
                    Player emp = sl.m_46003_(getEmployerId());
                    if (emp == null) return false;
                    double r = 5.0;
                    // Compares against r squared: 5 blocks gives 25.
                    return m_20280_(emp) <= r * r;
                }
                return false;
            default:
                return false;
        }
    }

    /** Like {@link #hiredOrderStandsStill()}, but a follower counts within 8 blocks and 3 blocks of height. */
    private boolean standingWithEmployer() {
        if (!isHired()) return false;
        HireOrder o = getHireOrder();
        if (o == null) return false;
        switch (o) {
            case GUARD:
            case STAY:
                return true;
            case FOLLOW:
                if (m_9236_() instanceof ServerLevel sl && getEmployerId() != null) {
                    Player emp = sl.m_46003_(getEmployerId());
                    if (emp == null) return false;
                    double r = 8.0;
                    // 8 blocks gives 64, and the employer's height must also be within 3 blocks.
                    return m_20280_(emp) <= r * r && Math.abs(emp.m_20186_() - m_20186_()) <= 3.0;
                }
                return false;
            default:
                return false;
        }
    }

    /** True when the mimic is at the bottom of an open shaft, walled in high, with no flat way out. */
    public boolean isWedgedInPit() {
        if (!(m_9236_() instanceof ServerLevel sl)) return false;
        if (m_20069_()) return false;
        BlockPos feet = m_20183_();
        return openShaftAbove(sl, feet) && hasHighWall(sl, feet) && flatExitDir(sl, feet) == null;
    }

    /**
     * The direction from {@code pos} over the shallowest drop of at least 4 blocks
     * that a stair can be planned down, skipping stairs that would land in a deep pit.
     */
    private static Direction descendDirAt(ServerLevel sl, BlockPos pos) {
        Direction best = null;
        int shallowest = Integer.MAX_VALUE;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos side = pos.m_121945_(d);
            if (!sl.m_8055_(side).m_60795_()) continue;
            // Measure the drop below the open side cell, up to 24 blocks.
            int drop = 0;
            // The drop counts air cells below the open side cell, capped at 24. Five air cells and
            // then solid gives 5; a solid block directly below gives 0.
            for (BlockPos p = side; drop < 24 && sl.m_8055_(p.m_7495_()).m_60795_(); p = p.m_7495_(), drop++) {}
            // A drop of 4 or more is required. Only a strictly shallower drop replaces the current
            // best, so ties keep the earlier direction in Direction.Plane.HORIZONTAL order.
            if (drop < 4 || drop >= shallowest) continue;
            List<BlockPos> stairs = BuilderHelpers.planStairsDown(sl, pos, d, 16);
            if (stairs == null || stairs.isEmpty()) continue;
            // The landing is the cell above the last planned stair.
            BlockPos landing = stairs.get(stairs.size() - 1).m_7494_();
            if (rimHeight(sl, landing) - landing.m_123342_() >= 4) continue;   // the stair would end in a pit
            shallowest = drop;
            best = d;
        }
        return best;
    }

    /** The closest standable cell along the four axes, within {@code radius}, from which the mimic can stair down. */
    private static BlockPos findNearestDescendableEdge(ServerLevel sl, BlockPos from, int radius) {
        BlockPos best = null;
        int bestDist = Integer.MAX_VALUE;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            for (int i = 1; i <= radius; i++) {
                BlockPos cell = from.m_5484_(d, i);
                if (!sl.m_8055_(cell).m_60795_() || !sl.m_8055_(cell.m_7494_()).m_60795_()
                        || sl.m_8055_(cell.m_7495_()).m_60795_()) {
                    // A cell is walkable only with air at it and above it and a non-air floor. The
                    // first cell that fails ends this axis.
                    break;   // the walk along this axis is blocked or drops away
                }
                if (descendDirAt(sl, cell) != null) {
                    if (i < bestDist) {
                        bestDist = i;
                        best = cell;
                    }
                    // The first descendable cell on an axis ends that axis. Across axes the
                    // smaller step count wins, and ties keep the earlier direction.
                    break;
                }
            }
        }
        return best;
    }

    /**
     * After a build, a mimic left above the build's origin is set down on the ground
     * in front of it. Always returns true.
     */
    public boolean descendFromBuild(@Nullable BlockPos origin, int width, int depth) {
        if (origin == null) return true;
        // A mimic at or below the origin's height is left where it is. Every path returns true.
        if (m_20183_().m_123342_() <= origin.m_123342_()) return true;
        if (!(m_9236_() instanceof ServerLevel level)) return true;
        // The mimic is set down at the middle of the width and one block past the depth. For
        // example, origin (100,64,200) with width 7 and depth 9 gives x 103 (7 / 2 = 3) and z 210.
        int spotX = origin.m_123341_() + width / 2;
        int spotZ = origin.m_123343_() + depth + 1;
        int groundY = BuilderHelpers.solidGroundY(level, spotX, spotZ);
        // fromY is captured before the move for the log.
        int fromY = m_20183_().m_123342_();
        // The current path is dropped before the move so it does not lead the mimic back up.
        m_21573_().m_26573_();
        m_6021_(spotX + 0.5, groundY + 1, spotZ + 0.5);
        IWOMod.LOGGER.info("[PlayerMimic] {} finished a build up at Y={} — set down at the door ({} {} {})",
                getLogName(), fromY, spotX, groundY + 1, spotZ);
        return true;
    }

    /** How many consecutive ticks the mimic has been treading water in place. */
    private int waterTicks = 0;
    /** Where it last stood, to tell "stuck in place" from "making progress". */
    private BlockPos waterLastPos = null;
    /** Nearest shore cell being steered for. */
    private BlockPos swimTarget = null;
    /** Land further out, steered for when no bank is within 12 blocks. */
    private BlockPos farLand = null;

    /**
     * Swim out of water. The mimic follows its path while it makes progress; once it
     * is stuck it tries to fill a puddle or well it is in, then steers for the nearest
     * bank or far land, and only after 200 stuck ticks is teleported to safe ground.
     */
    private void tickSwimAssist() {
        if (!m_20069_()) {
            // State is kept while the mimic is airborne out of water, so a hop between water cells
            // does not reset the stuck count.
            if (m_20096_()) {   // grounded on land: the swim is over, reset all
                waterTicks = 0;
                waterLastPos = null;
                swimTarget = null;
                farLand = null;
            }
            return;
        }
        if (!(m_9236_() instanceof ServerLevel level)) return;
        BlockPos here = m_20183_();

        // Standing in shallow water right next to a bank: nothing to do.
        if (m_20096_() && level.m_6425_(here.m_7494_()).m_76178_()) {
            for (net.minecraft.core.Direction d : net.minecraft.core.Direction.Plane.HORIZONTAL) {
                BlockPos n = here.m_121945_(d);
                if (isShoreCell(level, n) || isShoreCell(level, n.m_7494_())) {
                    waterTicks = 0;
                    waterLastPos = null;
                    swimTarget = null;
                    farLand = null;
                    return;
                }
            }
        }

        // Count water ticks — but ONLY while it is not making progress.
        if (waterLastPos != null
                && Math.abs(here.m_123341_() - waterLastPos.m_123341_())
                + Math.abs(here.m_123343_() - waterLastPos.m_123343_()) < 3
                && here.m_123342_() < waterLastPos.m_123342_() + 2) {
            waterTicks++;
        } else {
            waterLastPos = here;
            waterTicks = 0;
        }

        // While a path is being followed and it is not stuck for long, nudge the
        // mimic toward the next waypoint.
        Path wpath = m_21573_().m_26570_();
        // While a path is active this returns before the 40-tick hand-off. So with a path, the
        // puddle, well and shore steps first run once waterTicks reaches 100, not 40.
        if (wpath != null && !wpath.m_77392_() && waterTicks < 100) {
            net.minecraft.world.phys.Vec3 wn = wpath.m_77380_(this);
            double wdx = wn.f_82479_ - m_20185_();
            double wdz = wn.f_82481_ - m_20189_();
            double wlen = Math.sqrt(wdx * wdx + wdz * wdz);
            if (wlen > 0.001) {
                m_20256_(m_20184_().m_82520_(wdx / wlen * 0.022, 0.012, wdz / wlen * 0.022));
            }
            // swimTarget is cleared so the bank is picked fresh if the path is later abandoned.
            swimTarget = null;
            return;
        }

        // Only after sustained stuckness hands off to the land search.
        if (waterTicks < 40) return;
        // Filling the water it is in comes before swimming away.
        if (fillPuddle(level, here)) return;
        if (fillWell(level, here)) return;
        // Aim for the nearest LAND cell, not just any non-water block.
        if (swimTarget == null || !isShoreCell(level, swimTarget)) {
            swimTarget = findShore(level, here);
            if (swimTarget != null) {
                farLand = null;
                IWOMod.LOGGER.info("[PlayerMimic] {} is adrift at {} — swimming for the bank at {}",
                        getLogName(), here, swimTarget);
            }
        }
        // No bank within 12 blocks (open water): swim for land further out. If
        // none is found, the teleport rescue below catches it after 200 ticks.
        if (swimTarget == null) {
            // Far land is searched once and reused until a reset clears it. It is not rechecked
            // like swimTarget.
            if (farLand == null) {
                farLand = findFarLand(level, here, 32);
                if (farLand != null) {
                    IWOMod.LOGGER.info("[PlayerMimic] {} is adrift at {} with no bank within {} — swimming for the land at {}",
                            getLogName(), here.m_123344_(), 12, farLand.m_123344_());
                }
            }
            if (farLand != null) {
                double dx = farLand.m_123341_() + 0.5 - m_20185_();
                double dz = farLand.m_123343_() + 0.5 - m_20189_();
                double len = Math.sqrt(dx * dx + dz * dz);
                if (len > 0.001) {
                    m_21573_().m_26573_();   // drop the path so it does not fight the swim
                    m_20256_(m_20184_().m_82520_(dx / len * 0.022, 0.012, dz / len * 0.022));
                    m_21563_().m_24946_(farLand.m_123341_() + 0.5, farLand.m_123342_() + 1.0, farLand.m_123343_() + 0.5);
                }
            }
        }
        if (swimTarget != null) {
            double dx = swimTarget.m_123341_() + 0.5 - m_20185_();
            double dz = swimTarget.m_123343_() + 0.5 - m_20189_();
            double len = Math.sqrt(dx * dx + dz * dz);
            if (len > 0.001) {
                m_20256_(m_20184_().m_82520_(dx / len * 0.022, 0.012, dz / len * 0.022));
                m_21563_().m_24946_(swimTarget.m_123341_() + 0.5, swimTarget.m_123342_() + 1.0, swimTarget.m_123343_() + 0.5);
            }
            // Beaching: when bumped against the shore, hop up onto the bank.
            if (len < 1.8 && this.f_19862_) {
                m_20334_(m_20184_().f_82479_, 0.42, m_20184_().f_82481_);
            }
            // Reached the bank → walk onto it and stop steering.
            if (len < 1.2 && !m_20069_()) {
                m_21573_().m_26519_(swimTarget.m_123341_() + 0.5, swimTarget.m_123342_(), swimTarget.m_123343_() + 0.5, 1.0);
                swimTarget = null;
                waterTicks = 0;
                return;
            }
        }
        // The counter is reset before the rescue is tried. If no safe ground is found, the whole
        // cycle (40, 100, 200) starts again rather than retrying every tick.
        if (waterTicks < 200) return;
        waterTicks = 0;

        // Still adrift: teleport-rescue as a last resort, logged loudly.
        String why = (swimTarget == null) ? "no bank within 12 blocks" : "could not reach the bank at " + swimTarget.m_123344_();
        BlockPos shore = findNearbySafeGround(here);
        if (shore == null) return;
        m_21573_().m_26573_();
        // Unlike the build set-down, the found cell's own Y is used with no +1, since
        // findNearbySafeGround's result is taken as the stand cell.
        m_6021_(shore.m_123341_() + 0.5, shore.m_123342_(), shore.m_123343_() + 0.5);
        swimTarget = null;
        IWOMod.LOGGER.warn("[PlayerMimic] {} could not swim out at {} ({}) — teleport-rescued to {}. ⚠ Phase 3 wants this line never to appear: it means the swim failed.",
                getLogName(), here, why, shore);
    }

    /** A shore cell: a solid, dry floor under two cells of air. */
    private static boolean isShoreCell(ServerLevel sl, BlockPos p) {
        BlockState below = sl.m_8055_(p.m_7495_());
        // Both solid and fluid-free: a waterlogged floor does not count.
        return below.m_280296_() && below.m_60819_().m_76178_()   // solid floor under it
                && sl.m_8055_(p).m_60795_() && sl.m_8055_(p.m_7494_()).m_60795_();   // two air cells to stand in
    }

    /** The nearest shore cell within 12 blocks, searched ring by ring, or null. */
    private BlockPos findShore(ServerLevel sl, BlockPos from) {
        for (int r = 1; r <= 12; r++) {
            BlockPos best = null;
            double bestD = Double.MAX_VALUE;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;   // shell of this ring only
                    for (int dy = 1; dy >= -1; dy--) {
                        BlockPos p = from.m_7918_(dx, dy, dz);
                        if (isShoreCell(sl, p)) {
                            double d = from.m_123331_(p);
                            if (d < bestD) { bestD = d; best = p; }
                        }
                    }
                }
            }
            // The first ring with any hit wins, which is not always the closest overall. A ring-3
            // corner at (3,y,3) is about 4.24 away, yet it beats a ring-4 cell at (4,y,0), which
            // is 4 away. Each ring checks 8r columns at three heights, up to 1872 cells by ring
            // 12.
            if (best != null) return best;
        }
        return null;
    }

    /**
     * Fill the well the mimic is stuck in: find a water cell within three blocks
     * that has an exit beside it, swim to it, then fill it with stone, planks, or a
     * natural block dug from beside it, and walk out. True when it acted.
     */
    private boolean fillWell(ServerLevel sl, BlockPos here) {
        if (sl.m_8055_(here).m_60819_().m_76178_()) return false;   // not in water
        if (isOnOrInABuilding(sl, here)) return false;   // never on or in a building
        // A bank right beside it means this is not a well.
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.Plane.HORIZONTAL) {
            for (int dy = -1; dy <= 1; dy++) {
                if (isShoreCell(sl, here.m_121945_(d).m_6630_(dy))) return false;
            }
        }
        // The nearest water cell on this level that has an exit beside it.
        BlockPos hole = null;
        BlockPos out = null;
        // At r = 0 the mimic's own cell is tested first. The search stays on this Y level and
        // stops at the first hit in ring order.
        for (int r = 0; r <= 3 && hole == null; r++) {
            for (int dx = -r; dx <= r && hole == null; dx++) {
                for (int dz = -r; dz <= r && hole == null; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    BlockPos w = here.m_7918_(dx, 0, dz);
                    if (sl.m_8055_(w).m_60819_().m_76178_()) continue;
                    BlockPos exit = wellExit(sl, w);
                    if (exit != null) {
                        hole = w;
                        out = exit;
                    }
                }
            }
        }
        if (hole == null) return false;
        // Returns true without filling, so the caller skips shore steering this tick. The hole is
        // searched again every tick as the mimic closes in. The push is twice the usual 0.022.
        if (!hole.equals(here)) {
            // Not at that cell yet: swim to it and fill on arrival.
            double dx = hole.m_123341_() + 0.5 - m_20185_();
            double dz = hole.m_123343_() + 0.5 - m_20189_();
            double len = Math.sqrt(dx * dx + dz * dz);
            if (len > 0.001) {
                m_21573_().m_26573_();
                m_20256_(m_20184_().m_82520_(dx / len * 0.022 * 2.0, 0.012, dz / len * 0.022 * 2.0));
                m_21563_().m_24946_(hole.m_123341_() + 0.5, hole.m_123342_() + 1.0, hole.m_123343_() + 0.5);
            }
            return true;
        }
        BlockPos stand = here.m_7494_();
        BlockState fill;
        if (getStoneCount() > 0) { fill = Blocks.f_50652_.m_49966_(); consumeStone(1); }   // stone
        else if (getWoodCount() > 0) { fill = Blocks.f_50705_.m_49966_(); consumeWood(1); }   // planks
        else {
            // No material in the pack: dig one natural, solid, dry block beside
            // the stand cell (never the one under the exit) and fill with it.
            fill = null;
            for (net.minecraft.core.Direction d : net.minecraft.core.Direction.Plane.HORIZONTAL) {
                BlockPos side = stand.m_121945_(d);
                // Digging the block under the exit would make the exit fail isShoreCell, which
                // needs a solid, dry floor.
                if (side.equals(out.m_7495_())) continue;   // keep the floor under the exit
                BlockState st = sl.m_8055_(side);
                if (st.m_60795_() || !st.m_60819_().m_76178_()) continue;
                if (!BuilderHelpers.isNaturalBlock(st) || BuilderHelpers.isPlayerBuilt(st)) continue;
                // Only blocks whose m_60800_ value lies from 0 to 50 inclusive are dug.
                if (st.m_60800_(sl, side) < 0.0F || st.m_60800_(sl, side) > 50.0F) continue;
                if (st.m_60812_(sl, side).m_83281_()) continue;
                fill = st.m_204336_(BlockTags.f_144274_) || st.m_60713_(Blocks.f_50440_)
                        ? Blocks.f_50493_.m_49966_()
                        : (st.m_204336_(BlockTags.f_13061_) ? Blocks.f_50652_.m_49966_() : st);
                // The side block is removed before the fill at the well cell is placed, so one dug
                // block yields exactly one fill.
                sl.m_46597_(side, Blocks.f_50016_.m_49966_());   // remove the dug block
                break;
            }
            if (fill == null) {
                // Logged once, on the first stuck tick that reaches here.
                if (waterTicks == 40) {
                    IWOMod.LOGGER.info("[PlayerMimic] {} is under a well at {} with nothing to fill it "
                            + "with and no ground it may dig beside it — waiting for the rescue",
                            getLogName(), here.m_123344_());
                }
                return false;   // the teleport rescue backstops this
            }
        }
        sl.m_46597_(here, fill);   // fill the water cell
        // The mimic is set on top of the new block first. Its path is then replaced by one to the
        // exit.
        m_6034_(here.m_123341_() + 0.5, stand.m_123342_(), here.m_123343_() + 0.5);
        m_21573_().m_26573_();
        // Then walk out onto the exit.
        m_21573_().m_26519_(out.m_123341_() + 0.5, out.m_123342_(), out.m_123343_() + 0.5, 1.0);
        sl.m_5594_(null, here, net.minecraft.sounds.SoundEvents.f_11996_,
                net.minecraft.sounds.SoundSource.BLOCKS, 0.7F, 1.0F);
        waterTicks = 0;
        swimTarget = null;
        IWOMod.LOGGER.info("[PlayerMimic] {} filled the well it was floating in at {} and steps out onto {}",
                getLogName(), here.m_123344_(), out.m_123344_());
        return true;
    }

    /**
     * The exit that makes a well fillable: the cell above the water must be open and
     * dry with two cells of air above it, and a shore cell must lie a step up beside
     * it. Returns the shore cell, or null.
     */
    private static BlockPos wellExit(ServerLevel sl, BlockPos w) {
        BlockPos stand = w.m_7494_();
        // The stand cell must have an empty m_60812_ shape and no fluid.
        if (!sl.m_8055_(stand).m_60812_(sl, stand).m_83281_()
                || !sl.m_8055_(stand).m_60819_().m_76178_()) return null;   // not open / not dry
        if (!sl.m_8055_(stand.m_7494_()).m_60795_()
                || !sl.m_8055_(stand.m_6630_(2)).m_60795_()) return null;   // no headroom
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.Plane.HORIZONTAL) {
            // The exit is one block higher than the stand cell, beside it.
            BlockPos up = stand.m_121945_(d).m_7494_();
            if (isShoreCell(sl, up)) return up;
        }
        return null;
    }

    /**
     * Fill a small puddle the mimic is standing in with stone, else planks, and
     * step onto it. True when it filled the cell.
     */
    private boolean fillPuddle(ServerLevel sl, BlockPos here) {
        if (isOnOrInABuilding(sl, here)) return false;   // never on or in a building
        // Count the fluid cells in the 3×3×3 block around it.
        int cells = 0;
        // All 27 cells are counted, including its own. The own cell plus three wet neighbours
        // makes 4 and still fills; a fifth wet cell refuses.
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++)
                for (int dy = -1; dy <= 1; dy++)
                    if (!sl.m_8055_(here.m_7918_(dx, dy, dz)).m_60819_().m_76178_()) cells++;
        if (cells > 4) return false;   // more than a puddle
        // Checked after the count, so a dry cell surrounded by up to 4 fluid cells is also
        // refused.
        if (sl.m_8055_(here).m_60819_().m_76178_()) return false;   // not in water
        BlockState fill;
        // Stone is used before planks, and exactly one item is spent.
        if (getStoneCount() > 0) { fill = Blocks.f_50652_.m_49966_(); consumeStone(1); }   // stone
        else if (getWoodCount() > 0) { fill = Blocks.f_50705_.m_49966_(); consumeWood(1); }   // planks
        else return false;
        sl.m_46597_(here, fill);
        // The mimic is lifted onto the block it just placed.
        m_6034_(here.m_123341_() + 0.5, here.m_123342_() + 1.0, here.m_123343_() + 0.5);
        sl.m_5594_(null, here, net.minecraft.sounds.SoundEvents.f_11996_,
                net.minecraft.sounds.SoundSource.BLOCKS, 0.7F, 1.0F);
        waterTicks = 0;
        swimTarget = null;
        IWOMod.LOGGER.info("[PlayerMimic] {} filled the puddle it was standing in at {}", getLogName(), here);
        return true;
    }

    /**
     * Suffocation rescue: a mimic stuck inside a block is moved to the nearest
     * open pocket within 4 blocks.
     */
    private void tickSuffocationRescue() {
        if (!m_5830_()) return;
        if (!(m_9236_() instanceof ServerLevel level)) return;
        BlockPos was = m_20183_();
        BlockPos rescue = findNearestAirPocket(level, was, 4);
        if (rescue == null) return;
        m_6021_(rescue.m_123341_() + 0.5, rescue.m_123342_(), rescue.m_123343_() + 0.5);
        IWOMod.LOGGER.warn("[PlayerMimic] {} was sealed inside a wall at {} — rescued to {}",
                getLogName(), was, rescue);
    }

    /** Nearest block position with the 2-air + solid-floor test, within radius. */
    @Nullable
    private BlockPos findNearestAirPocket(ServerLevel level, BlockPos from, int radius) {
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (BlockPos p : BlockPos.m_121940_(from.m_7918_(-radius, -radius, -radius),
                from.m_7918_(radius, radius, radius))) {
            if (level.m_8055_(p).m_60795_()
                    && level.m_8055_(p.m_7494_()).m_60795_()
                    && !level.m_8055_(p.m_7495_()).m_60795_()) {
                double d = p.m_123331_(from);
                if (d < bestDist) {
                    bestDist = d;
                    best = p.m_7949_();
                }
            }
        }
        return best;
    }

    /**
     * Self-extinguish: a burning mimic with a water bucket spends it, keeps the
     * empty bucket, and puts itself out.
     */
    private void tickSelfExtinguish() {
        if (!m_6060_()) return;
        if (inventory.count(Items.f_42447_) <= 0) return;
        // The water bucket is spent before the empty one is added. This runs only while m_6060_
        // holds and a water bucket is present.
        inventory.consume(Items.f_42447_, 1);
        inventory.add(Items.f_42446_, 1);
        m_20095_();
        if (m_9236_() instanceof ServerLevel sl) {
            sl.m_5594_(null, m_20183_(), SoundEvents.f_11914_,
                    SoundSource.NEUTRAL, 0.7F, 1.0F);
        }
        IWOMod.LOGGER.info("[PlayerMimic] {} used a water bucket to put itself out", getLogName());
    }

    /** Water placed to break a fall, to be scooped back up on landing. */
    private BlockPos mlgWaterPos = null;

    /**
     * Water-bucket fall breaking: while falling fast, place water on the ground
     * within 4 blocks below, then pick it back up once landed or in water.
     */
    private void tickMlgWaterBucket() {
        if (!(m_9236_() instanceof ServerLevel level)) return;
        // While placed water is pending, no new placement happens. The bucket swap only happens if
        // the cell still holds the water block; the position is cleared either way.
        if (mlgWaterPos != null) {
            if (m_20096_() || m_20069_()) {
                if (level.m_8055_(mlgWaterPos).m_60713_(Blocks.f_49990_)) {
                    level.m_7731_(mlgWaterPos, Blocks.f_50016_.m_49966_(), 3);
                    inventory.add(Items.f_42447_, 1);
                    inventory.consume(Items.f_42446_, 1);
                }
                mlgWaterPos = null;
            }
            return;
        }
        if (m_20096_()) return;
        // Needs f_19789_ of at least 3 and a vertical component f_82480_ below -0.5.
        if (f_19789_ < 3.0F) return;
        if (m_20184_().f_82480_ >= -0.5) return;
        if (inventory.count(Items.f_42447_) <= 0) return;
        BlockPos feet = m_20183_();
        // Scans 1 to 4 blocks below the feet, and the first non-air, fluid-free block is the
        // ground. With feet at Y 70 and ground at 67, water goes at 68. Ground directly under the
        // feet puts water in the feet cell. The scan ends at the first ground whether or not water
        // was placed.
        for (int dy = 1; dy <= 4; dy++) {
            BlockPos check = feet.m_6625_(dy);
            BlockState state = level.m_8055_(check);
            if (!state.m_60819_().m_76178_()) return;   // falling into fluid already
            if (state.m_60795_()) continue;
            BlockPos landing = check.m_7494_();
            if (level.m_8055_(landing).m_60795_()) {
                level.m_7731_(landing, Blocks.f_49990_.m_49966_(), 3);
                inventory.consume(Items.f_42447_, 1);
                inventory.add(Items.f_42446_, 1);
                mlgWaterPos = landing;
                IWOMod.LOGGER.info("[PlayerMimic] {} MLG water-bucketed a fall at {}", getLogName(), landing);
            }
            return;
        }
    }

    /**
     * The first dry land surface found on rings 13 to {@code max} blocks out, within
     * 4 blocks of the current height; returns the cell above it, or null. Only used
     * once the 12-block bank search has failed.
     */
    private static BlockPos findFarLand(ServerLevel sl, BlockPos from, int max) {
        for (int r = 13; r <= max; r++) {
            // 24 samples at 15° steps on each ring, starting at +X (angle 0 gives x + r, z
            // unchanged) and turning toward +Z. Rings 13 to 32 make 480 samples in all.
            for (int i = 0; i < 24; i++) {
                double a = i * (Math.PI * 2.0 / 24.0);
                int x = from.m_123341_() + (int) Math.round(Math.cos(a) * r);
                int z = from.m_123343_() + (int) Math.round(Math.sin(a) * r);
                // Columns failing the m_46749_ check are skipped.
                if (!sl.m_46749_(new BlockPos(x, from.m_123342_(), z))) continue;
                // The heightmap value minus 1 is the top block of the column.
                int top = sl.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
                BlockPos p = new BlockPos(x, top, z);
                if (!sl.m_8055_(p).m_60819_().m_76178_()) continue;   // still water
                if (Math.abs(top - from.m_123342_()) > 4) continue;   // too far above or below
                return p.m_7494_();                                   // the dry stand cell
            }
        }
        return null;
    }

}
