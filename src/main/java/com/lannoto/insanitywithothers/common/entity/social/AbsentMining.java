package com.lannoto.insanitywithothers.common.entity.social;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers;
import com.lannoto.insanitywithothers.common.entity.building.BuildingAtlas;
import com.lannoto.insanitywithothers.common.entity.building.KnownBuilding;
import com.lannoto.insanitywithothers.common.entity.goals.MineGoal;
import com.lannoto.insanitywithothers.common.entity.village.BuildingGenerator;
import com.lannoto.insanitywithothers.common.entity.village.BuildingType;
import com.lannoto.insanitywithothers.common.entity.village.VillagePlan;
import com.lannoto.insanitywithothers.core.MimicConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

// Catches a faction's mines up on the digging its miners would have done while nobody was around.
public final class AbsentMining {

    /** Smallest per-visit cap, whatever the configured absence length. */
    private static final int MAX_PER_VISIT = 384;
    /** Upper bound on the per-visit cap, whatever {@link MimicConfig#ABSENCE_MAX_DAYS} is set to. */
    private static final int HARD_CEILING = 4096;
    /**
     * This is the cap on blocks one mimic digs for itself per visit.
     */
    private static final int SELF_PER_VISIT = 512;
    /**
     * This is the most steps any single scan or spine cut walks.
     */
    private static final int MAX_TUNNEL_SCAN = 512;
    /** Blocks one miner cuts per day away. */
    private static int blocksPerDay()     { return AbsentRates.stoneCutPerDay(); }

    /** Depth the drift descends to before the first room is cut. */
    private static final int MINE_TARGET_Y = 11;
    /** How many times one visit may move on to a further gallery root. */
    private static final int MAX_CHAINS = 4;

    /** How far each level's hub drops below the one before. */
    private static final int LEVEL_DROP = 6;
    /** How far each branch gallery from a room runs. */
    private static int reachFor(int levelsMined) { return MineGoal.branchReach(levelsMined); }
    /** Width of a gallery (1 each side of centre) and its standing height. */
    private static final int DRIFT_HALF_WIDTH = 1;
    private static final int DRIFT_HEIGHT     = 2;
    /**
     * Rooms span ROOM_HALF each side of centre, 11 by 11.
     */
    private static final int ROOM_HALF        = 5;

    private AbsentMining() {}

    /**
     * Blocks a town's miners cut in one visit: days away times the daily rate per miner,
     * capped per visit.
     */
    private static int budget(int days, int miners) {
        // The per-visit cap is the configured maximum absence times the daily rate times the
        // miners, clamped to 384..4096. With a daily rate of 40, 3 miners and a 7-day maximum, the
        // cap is 840, and a 2-day absence gets 2*40*3 = 240.
        int perVisit = Math.min(HARD_CEILING,
                Math.max(MAX_PER_VISIT, MimicConfig.ABSENCE_MAX_DAYS.get() * blocksPerDay() * miners));
        return Math.min(days * blocksPerDay() * miners, perVisit);
    }

    /**
     * Where the drift starts: one step past the lowest stair tread of the mine building,
     * or the shaft itself when there is no building or no treads.
     */
    private static BlockPos driftStart(ServerLevel level, VillagePlan plan, BlockPos shaft, Direction heading) {
        VillagePlan.Plot plot = FactionManager.get(level).mineBuilding(plan);
        if (plot == null) return shaft;
        List<BlockPos> treads = BuildingGenerator.mineStairTreads(plot.origin());
        if (treads.isEmpty()) return shaft;
        return treads.get(treads.size() - 1).m_121945_(heading);
    }

    /** Walks the descending drift from the shaft down to {@link #MINE_TARGET_Y}. */
    private static BlockPos roomCentre(BlockPos shaft, Direction heading) {
        BlockPos at = shaft;
        while (at.m_123342_() > MINE_TARGET_Y) at = nextStep(at, heading);
        return at;
    }

    /** Centre of the room beside a level's arrival point. */
    private static BlockPos roomOf(BlockPos arrival, Direction heading) {
        // With ROOM_HALF 5, the room's near edge sits 3 blocks to the side of the arrival point.
        // The doorway cut below spans offsets 1 and 2 to meet it.
        return arrival.m_5484_(heading.m_122427_(), ROOM_HALF + 3);
    }

    /** A room counts as dug once the block above its centre is open. */
    private static boolean roomCarved(ServerLevel level, BlockPos centre) {
        BlockState st = level.m_8055_(centre.m_7494_());
        return st.m_60795_() || st.m_247087_();
    }

    /** One block along the heading, and one down while still above {@link #MINE_TARGET_Y}. */
    private static BlockPos nextStep(BlockPos from, Direction heading) {
        BlockPos ahead = from.m_121945_(heading);
        // Each step drops one block until MINE_TARGET_Y, giving a one-in-one stair. A shaft at y
        // 64 reaches y 11 after 53 steps.
        return from.m_123342_() > MINE_TARGET_Y ? ahead.m_7495_() : ahead;
    }

    public static void catchUp(ServerLevel level, Faction faction, int days) {
        // A zero or negative absence does nothing.
        if (days <= 0) return;

        // Each town of the faction works its own mine.
        for (Towns.Town town : Towns.of(level, faction)) {
            catchUp(level, faction, town, days);
        }
    }

    private static void catchUp(ServerLevel level, Faction faction, Towns.Town town, int days) {
        FactionManager mgr = FactionManager.get(level);
        VillagePlan plan = town.plan();
        boolean hasMine = mgr.mineBuilding(plan) != null;
        if (!hasMine) return;
        BlockPos shaft = town.capital() ? mgr.factionMine(faction) : mgr.townMine(plan);
        if (shaft == null) return;

        List<PlayerMimic> roster = FactionRoster.members(level, faction);
        int miners = 0;
        for (PlayerMimic mimic : roster) if (FactionRoster.covers(mimic, FactionJob.MINER)) miners++;
        // The drafted miner keeps MINER as its secondary job after this visit and counts as one.
        if (miners == 0) {
            // Nobody covers mining: draft the best candidate as a secondary miner.
            Map<FactionJob, List<PlayerMimic>> census = FactionRoster.censusOf(roster);
            PlayerMimic pick = FactionRoster.bestCandidate(roster, census, FactionJob.MINER);
            if (pick == null) {
                IWOMod.LOGGER.info("[Absence] {} has a mine and nobody at home to work it — no ore",
                        faction.getName());
                return;
            }
            pick.setSecondaryJob(FactionJob.MINER);
            miners = 1;
            IWOMod.LOGGER.info("[Absence] {} had no miner, so {} took the pick while you were away",
                    faction.getName(), pick.getBaseName());
        }
        // At most 8 miners count, which bounds the budget product.
        miners = Math.min(miners, 8);

        int budget = budget(days, miners);
        if (budget <= 0) return;

        BlockPos store = FactionStores.buildingChest(level, plan, BuildingType.STORAGE_WAREHOUSE);
        // Without a warehouse chest the town is skipped entirely, so no digging is done that could
        // not be stored.
        if (store == null) return;

        // A miner whose own mine lies in another town does not work this one.
        PlayerMimic miner = minerOf(level, faction);
        // worksThisTown dereferences the mine position, so it is only called when one is recorded.
        if (miner != null && miner.getMinePos() != null && !worksThisTown(faction, town, miner)) miner = null;
        Direction ownDir = miner == null ? null : miner.getMineHeading();
        // A miner standing underground, well below its shaft mouth, resumes from where it stands.
        BlockPos ownShaft = null;
        if (miner != null) {
            BlockPos where = miner.m_20183_();
            if (!level.m_45527_(where) && miner.getMinePos() != null
                    && where.m_123342_() < miner.getMinePos().m_123342_() - 2) {
                ownShaft = where;
            }
        }
        Direction heading = ownDir != null ? ownDir : headingFor(level, faction);
        BlockPos start = ownShaft != null ? ownShaft : driftStart(level, plan, shaft, heading);
        BlockPos face  = workingFace(level, start, heading);
        if (ownShaft != null) {
            IWOMod.LOGGER.info("[Absence] {} continues {}'s own workings from where it stands, {}, heading {} (its shaft mouth is at {})",
                    faction.getName(), miner.getBaseName(), start.m_123344_(), heading.m_122433_(),
                    miner.getMinePos() == null ? "?" : miner.getMinePos().m_123344_());
        }
        // The town drift never cuts sky-exposed blocks. The shaft's own building is exempt from
        // the building check.
        Permit permit = new Permit(shaft, false);
        List<ItemStack> haul = new ArrayList<>();
        BlockPos hub = roomCentre(start, heading);

        int cut      = 0;
        int ribs     = 0;
        int roomCells = 0;
        int levels   = 0;

        // Drive the drift down from the face until it reaches room depth or is stopped.
        BlockPos at = face;
        int fromY = face.m_123342_();
        int step;
        // The loop stops on the budget, at target depth, when the first room already exists, at an
        // unloaded block, within 5 of the world bottom, or when the centre cannot be cut. at only
        // advances after a successful cut.
        for (step = 0; step < budget && at.m_123342_() > MINE_TARGET_Y && !roomCarved(level, roomOf(hub, heading))
                && level.m_46749_(at) && at.m_123342_() > level.m_141937_() + 5
                && carveWay(level, at, heading, haul, permit); step++, at = nextStep(at, heading)) {
            cut++;
        }
        // The drift loop stops once y reaches MINE_TARGET_Y, so the hub block itself is cut here.
        // This only happens when the walk lands exactly on it.
        if (step < budget && at.equals(hub) && level.m_46749_(hub) && !isOpen(level, hub)
                && carveWay(level, hub, heading, haul, permit)) {
            cut++;
            step++;
        }

        // Walk down past finished levels; at bedrock, move on to the next gallery root if there is one.
        BlockPos root = hub;
        BlockPos work;
        BlockPos parent;
        int chains = 0;
        while (true) {
            work = root;
            parent = null;
            levels = 0;
            // This walks finished levels from the root. The cap of 32 stops the walk even if every
            // level reads as finished.
            while (levelFinished(level, work, heading, levels, permit)) {
                parent = work;
                work = nextHub(work, heading);
                if (++levels > 32) break;
            }
            // The loop moves to another gallery root only when the walk has reached the bedrock
            // margin, and only MAX_CHAINS times.
            if (work.m_123342_() > level.m_141937_() + 8 || chains >= MAX_CHAINS) break;
            BlockPos next = nextRoot(level, root, heading);
            if (next == null) break;
            root = next;
            chains++;
        }
        if (chains > 0) {
            IWOMod.LOGGER.info("[Absence] {}'s pit is on column {} — its stairhead is the end of a gallery at {}",
                    faction.getName(), chains + 1, root.m_123344_());
        }

        // If the last walk still ended at bedrock, this town's mine is exhausted. A new MINE is
        // requested, and the miner's records are cleared so it starts afresh.
        if (work.m_123342_() <= level.m_141937_() + 8) {
            if (plan.request(BuildingType.MINE, true)) {
                // The plan is marked dirty only when the request was accepted.
                mgr.markDirty();
                IWOMod.LOGGER.info("[Absence] {}'s pit at {} is worked out to bedrock — its builder has been asked for a new MINE",
                        faction.getName(), town.name());
            }
            if (miner != null) {
                miner.setMinePos(null);
                miner.setMineHeading(null);
                miner.setMineLevelsMined(0);
            }
            return;
        }

        // Join the last finished level to this one.
        if (parent != null && step < budget) {
            int joined = cutSpine(level, parent, work, heading, haul, budget - step, permit);
            cut += joined;
            step += joined;
        }

        BlockPos room = roomOf(work, heading);
        if (step < budget && !roomCarved(level, room)) {
            Direction perp = heading.m_122427_();
            for (int d = 1; d <= 2; d++) {
                BlockPos door = work.m_5484_(perp, d);
                if (level.m_46749_(door) && carveColumn(level, door, haul, 1, permit)) {
                    cut++;
                    step++;
                }
            }
            // Room cells stop as soon as the budget runs out, so a room may be left partly dug for
            // a later visit.
            for (int dx = -ROOM_HALF; dx <= ROOM_HALF && step < budget; dx++) {
                for (int dz = -ROOM_HALF; dz <= ROOM_HALF && step < budget; dz++) {
                    BlockPos p = room.m_7918_(dx, 0, dz);
                    if (level.m_46749_(p) && carveColumn(level, p, haul, DRIFT_HEIGHT, permit)) {
                        roomCells++;
                        cut++;
                        step++;
                    }
                }
            }
            // The room is furnished only if at least one of its cells was carved this visit.
            if (roomCells > 0) {
                furnishRoom(level, room);
            }
        }

        // Extend the branches out of the room one block at a time, in turn.
        Direction[] faces = facesOf(heading);
        int reach = reachFor(levels);
        int[] have = new int[faces.length];
        for (int i = 0; i < faces.length; i++) {
            have[i] = branchLength(level, room, faces[i], reach);
        }
        // Branches take turns, one block per face per pass, so a short budget spreads evenly. A
        // face that cannot be cut is set to full reach and is not tried again.
        for (int pass = 0; pass < reach && step < budget; pass++) {
            boolean anyCut = false;
            for (int i = 0; i < faces.length && step < budget; i++) {
                if (have[i] < reach) {
                    BlockPos p = room.m_5484_(faces[i], ROOM_HALF + 1 + have[i]);
                    if (level.m_46749_(p) && carveWay(level, p, faces[i], haul, permit)) {
                        have[i]++;
                        cut++;
                        step++;
                        ribs++;
                        anyCut = true;
                    } else {
                        have[i] = reach;
                    }
                }
            }
            if (!anyCut) break;
        }
        boolean allFull = true;
        for (int i = 0; i < faces.length; i++) {
            if (have[i] < reach) allFull = false;
        }
        // With every branch at full reach, start the way down to the next level.
        if (allFull && step < budget) {
            int sunk = cutSpine(level, work, nextHub(work, heading), heading, haul, budget - step, permit);
            cut += sunk;
            step += sunk;
        }
        // at now carries the final level's y for the log.
        at = work;
        // When nothing was cut, the miner's records stay untouched.
        if (cut == 0) return;

        if (miner != null) {
            if (miner.getMinePos() == null) {
                // An existing mine position is kept, and only a missing one is set to the start.
                miner.setMinePos(start);
            }
            miner.setMineHeading(heading);
            if (levels > 0) {
                miner.setMineLevelsMined(Math.max(miner.getMineLevelsMined(), levels));
            }
        }

        int stored = 0;
        int spilled = 0;
        for (ItemStack stack : haul) {
            // Whatever does not fit is counted as spilled and goes nowhere else.
            int left = FactionStores.insertIntoSiblings(level, faction, BuildingType.STORAGE_WAREHOUSE, store,
                    stack.m_41720_(), stack.m_41613_());
            stored += stack.m_41613_() - left;
            spilled += left;
        }
        IWOMod.LOGGER.info("[Absence] {}{} cut {} block(s) {} over {} day(s), y {} -> {} (branch depth {}), {} room cell(s), {} rib(s), {} level(s) — {} item(s) into the warehouse{}",
                faction.getName(), town.capital() ? "" : "'s second town " + town.name(),
                cut, heading.m_122433_(), days, fromY,
                at.m_123342_(), MINE_TARGET_Y, roomCells,
                ribs, levels, stored,
                spilled > 0 ? ", " + spilled + " left on the floor (warehouse full)" : "");
    }

    /** Which way a faction's drift runs when no miner has a heading of its own. */
    private static Direction headingFor(ServerLevel level, Faction faction) {
        return Direction.EAST;
    }

    /**
     * Does this miner's recorded mine lie in this town? A mine outside every holding
     * counts as the capital's.
     */
    private static boolean worksThisTown(Faction faction, Towns.Town town, PlayerMimic miner) {
        BlockPos own = miner.getMinePos();
        Faction.Holding holding = faction.holdingAt(own.m_123341_(), own.m_123343_());
        return holding == null ? town.capital() : holding.id().equals(town.id());
    }

    /** The faction's miner, preferring one that already has a mine recorded. */
    private static PlayerMimic minerOf(ServerLevel level, Faction faction) {
        PlayerMimic best = null;
        for (PlayerMimic m : FactionRoster.members(level, faction)) {
            if (!FactionRoster.covers(m, FactionJob.MINER)) continue;
            if (m.getMinePos() != null) return m;
            if (best == null) best = m;
        }
        return best;
    }

    /**
     * The first solid block on the drift's line: the start itself if it is solid,
     * otherwise the first solid step ahead of it.
     */
    private static BlockPos workingFace(ServerLevel level, BlockPos shaft, Direction heading) {
        if (level.m_46749_(shaft)) {
            BlockState here = level.m_8055_(shaft);
            if (!here.m_60795_() && !here.m_247087_()) return shaft;
        }
        BlockPos at = shaft;
        for (int i = 0; i < MAX_TUNNEL_SCAN; i++) {              // safety cap
            BlockPos next = nextStep(at, heading);
            // On an unloaded block, or when the scan cap runs out, the last position reached is
            // returned as the face.
            if (!level.m_46749_(next)) return at;
            BlockState st = level.m_8055_(next);
            if (!st.m_60795_() && !st.m_247087_()) return next;
            at = next;
        }
        return at;
    }

    /** Clears a two-block column (feet and head). */
    private static boolean carveColumn(ServerLevel level, BlockPos at, List<ItemStack> haul, Permit permit) {
        return carveColumn(level, at, haul, 1, permit);
    }

    /** Mines any ore touching a freshly cut block, under the same building rules as a cut. */
    private static void takeExposedOre(ServerLevel level, BlockPos around, List<ItemStack> haul, Permit permit) {
        // This looks only one block out from each cut. Ore found here is not followed further.
        for (Direction d : Direction.values()) {
            BlockPos p = around.m_121945_(d);
            if (!level.m_46749_(p)) continue;
            BlockState st = level.m_8055_(p);
            if (!isOre(st)) continue;
            if (BuilderHelpers.isStructure(level, p)) continue;
            if (blockedByBuilding(level, p, permit)) continue;
            haul.addAll(Block.m_49874_(st, level, p, level.m_7702_(p), null,
                    new ItemStack(Items.f_42385_)));
            level.m_7731_(p, Blocks.f_50627_.m_49966_(), 2);
        }
    }

    private static boolean isOre(BlockState state) {
        return state.m_204336_(BlockTags.f_144262_) || state.m_204336_(BlockTags.f_144258_)
                || state.m_204336_(BlockTags.f_144264_) || state.m_204336_(BlockTags.f_13043_)
                || state.m_204336_(BlockTags.f_144260_) || state.m_204336_(BlockTags.f_144261_)
                || state.m_204336_(BlockTags.f_144259_) || state.m_204336_(BlockTags.f_144263_)
                || state.m_60713_(Blocks.f_50331_) || state.m_60713_(Blocks.f_50722_);
    }

    /**
     * Cuts one step of gallery: the centre column, then one column to each side.
     * Fails only when the centre cannot be cut; side columns that cannot are skipped.
     */
    private static boolean carveWay(ServerLevel level, BlockPos at, Direction heading, List<ItemStack> haul,
            Permit permit) {
        if (!carveColumn(level, at, haul, DRIFT_HEIGHT, permit)) return false;
        for (int side = -DRIFT_HALF_WIDTH; side <= DRIFT_HALF_WIDTH; side++) {
            if (side == 0) continue;
            BlockPos p = at.m_5484_(side < 0 ? heading.m_122428_() : heading.m_122427_(), Math.abs(side));
            if (level.m_46749_(p)) {
                carveColumn(level, p, haul, DRIFT_HEIGHT, permit);
            }
        }
        return true;
    }

    /** Places a chest, crafting table and furnace in a new room, and torches on its floor. */
    private static void furnishRoom(ServerLevel level, BlockPos hub) {
        level.m_7731_(hub.m_7918_(1, 0, 0), Blocks.f_50087_.m_49966_(), 3);
        level.m_7731_(hub.m_7918_(-1, 0, 0), Blocks.f_50094_.m_49966_(), 3);
        level.m_7731_(hub.m_7918_(0, 0, 1), Blocks.f_50091_.m_49966_(), 3);
        // This tries the room centre, edge midpoints and corners 4 out. A torch goes only where
        // the cell is air and the block below has a sturdy top.
        for (int dx = -4; dx <= 4; dx += 4) {
            for (int dz = -4; dz <= 4; dz += 4) {
                BlockPos t = hub.m_7918_(dx, 0, dz);
                if (level.m_8055_(t).m_60795_() && level.m_8055_(t.m_7495_()).m_60783_(level, t.m_7495_(), Direction.UP)) {
                    level.m_7731_(t, Blocks.f_50081_.m_49966_(), 3);
                }
            }
        }
    }

    /** The mine a dig belongs to, and whether it may cut blocks open to the sky. */
    private record Permit(BlockPos ownMine, boolean allowSky) {}

    /** A block inside a known building is off limits, unless that building is the permit's own mine. */
    private static boolean blockedByBuilding(ServerLevel level, BlockPos p, Permit permit) {
        BuildingAtlas atlas = BuildingAtlas.get(level);
        KnownBuilding here = atlas.containing(level, p);
        if (here == null) return false;
        // Without a mine to compare against, every known building is off limits.
        if (permit == null || permit.ownMine() == null) return true;
        // Buildings are compared by identity. A block is allowed only in the building that
        // contains the permit's mine.
        return here != atlas.containing(level, permit.ownMine());
    }

    private static boolean canCarve(ServerLevel level, BlockPos at, int topDy, Permit permit) {
        // Every cell from 0 to topDy inclusive must pass, or nothing in the column is cut.
        for (int dy = 0; dy <= topDy; dy++) {
            BlockPos p = at.m_6630_(dy);
            BlockState st = level.m_8055_(p);
            if (st.m_60713_(Blocks.f_50752_)) return false;
            // A dig never opens a block exposed to the sky unless its permit allows it.
            if (level.m_45527_(p) && (permit == null || !permit.allowSky())) return false;
            if (BuilderHelpers.isStructure(level, p)) return false;
            if (blockedByBuilding(level, p, permit)) return false;
            // A fluid in the cell or in any of its six neighbours refuses the whole column, so a
            // cut never lets fluid into the workings.
            if (!st.m_60819_().m_76178_()) return false;         // no cutting into fluid
            // nor next to it
            for (Direction d : Direction.values()) {
                if (!level.m_8055_(p.m_121945_(d)).m_60819_().m_76178_()) return false;
            }
        }
        return true;
    }

    /**
     * topDy is inclusive: 1 clears two blocks and DRIFT_HEIGHT clears three.
     */
    private static boolean carveColumn(ServerLevel level, BlockPos at, List<ItemStack> haul, int topDy, Permit permit) {
        if (!canCarve(level, at, topDy, permit)) return false;
        for (int dy = 0; dy <= topDy; dy++) {
            BlockPos p = at.m_6630_(dy);
            BlockState st = level.m_8055_(p);
            if (st.m_60795_() || st.m_247087_()) continue;           // already open or replaceable
            haul.addAll(Block.m_49874_(st, level, p, level.m_7702_(p), null, new ItemStack(Items.f_42385_)));
            // Flag 2 sends the change to clients without neighbour updates.
            level.m_7731_(p, Blocks.f_50627_.m_49966_(), 2);
            takeExposedOre(level, p, haul, permit);
        }
        return true;
    }

    /** The next level's hub: further along the heading and {@link #LEVEL_DROP} lower. */
    private static BlockPos nextHub(BlockPos hub, Direction heading) {
        // cutSpine descends one block per step while above the target, so this hub is reached
        // after 6 sloping steps and 5 level ones, 11 along in all.
        return hub.m_5484_(heading, 11).m_6625_(LEVEL_DROP);
    }

    private static boolean isOpen(ServerLevel level, BlockPos at) {
        for (int dy = 0; dy <= 1; dy++) {
            BlockState st = level.m_8055_(at.m_6630_(dy));
            if (!st.m_60795_() && !st.m_247087_()) return false;
        }
        return true;
    }

    /**
     * Cuts the gallery from one hub towards the next, stepping down while above the target.
     * Returns the number of steps cut.
     */
    private static int cutSpine(ServerLevel level, BlockPos from, BlockPos to, Direction heading, List<ItemStack> haul,
            int budgetLeft, Permit permit) {
        int spent = 0;
        int i = 0;
        // The scan is bounded by MAX_TUNNEL_SCAN positions, the budget, unloaded chunks and a
        // 6-block margin above the world bottom. It ends on reaching to.
        for (BlockPos p = from; i <= MAX_TUNNEL_SCAN && spent < budgetLeft && level.m_46749_(p)
                && p.m_123342_() > level.m_141937_() + 6; p = p.m_123342_() > to.m_123342_()
                ? p.m_121945_(heading).m_7495_() : p.m_121945_(heading), i++) {
            if (!isOpen(level, p)) {
                // A step that cannot be cut ends the spine, and the caller is charged only for the
                // steps actually cut.
                if (!carveWay(level, p, heading, haul, permit)) return spent;
                spent++;
            }
            if (p.equals(to)) break;
        }
        return spent;
    }

    /** The directions a room's branches run. */
    private static Direction[] facesOf(Direction heading) {
        // These are the room's forward, back and far-side faces. The fourth side faces the drift
        // and is reached through the doorway.
        return new Direction[]{heading, heading.m_122424_(), heading.m_122427_()};
    }

    /** A level is finished once its room is dug and no branch can be carried further. */
    private static boolean levelFinished(ServerLevel level, BlockPos arrival, Direction heading, int levelIndex,
            Permit permit) {
        BlockPos room = roomOf(arrival, heading);
        // An undug room means the level is unfinished. A branch still short of reach counts as
        // finished if its next block cannot be carved.
        if (!roomCarved(level, room)) return false;
        int reach = reachFor(levelIndex);
        for (Direction side : facesOf(heading)) {
            int have = branchLength(level, room, side, reach);
            if (have < reach) {
                BlockPos next = room.m_5484_(side, ROOM_HALF + 1 + have);
                if (level.m_46749_(next) && canCarve(level, next, DRIFT_HEIGHT, permit)) return false;
            }
        }
        return true;
    }

    /** The end of the first level's side branch, if it is open, as a further gallery root. */
    private static BlockPos nextRoot(ServerLevel level, BlockPos root, Direction heading) {
        // This is the last block of a full-length first-level side branch, since branch blocks sit
        // at ROOM_HALF+1 to ROOM_HALF+reach from the room centre.
        BlockPos end = roomOf(root, heading).m_5484_(heading.m_122427_(), ROOM_HALF + reachFor(0));
        if (level.m_46749_(end) && isOpen(level, end)) return end;
        return null;
    }

    /** How many open blocks a branch already runs out of the room, up to max. */
    private static int branchLength(ServerLevel level, BlockPos hub, Direction side, int max) {
        int n;
        // This counts contiguous open blocks from the room's edge. It stops at the first solid or
        // unloaded block.
        for (n = 0; n < max; n++) {
            BlockPos p = hub.m_5484_(side, ROOM_HALF + 1 + n);
            if (!level.m_46749_(p)) break;
            BlockState st = level.m_8055_(p);
            if (!st.m_60795_() && !st.m_247087_()) break;
        }
        return n;
    }

    /**
     * Carries a mimic's own shaft down towards its first level, sinking a new shaft first
     * if it has none. Returns what was dug out.
     */
    public static List<ItemStack> digForSelf(ServerLevel level, PlayerMimic npc, int budget) {
        List<ItemStack> haul = new ArrayList<>();
        if (npc == null || budget <= 0) return haul;
        if (budget > SELF_PER_VISIT) {
            IWOMod.LOGGER.info("[Absence] {} had {} block(s) of digging in it and one visit cuts {}",
                    npc.getBaseName(), budget, SELF_PER_VISIT);
            budget = SELF_PER_VISIT;
        }
        Direction heading = npc.getMineHeading();
        BlockPos mouth = npc.getMinePos();
        if (heading == null || mouth == null) {
            BlockPos sunk = openShaft(level, npc);
            if (sunk == null) return haul;
            mouth = sunk;
            // openShaft records the heading, so it is read again here.
            heading = npc.getMineHeading();
        }
        Permit permit = new Permit(mouth, false);
        // Near the mouth the stairs are still open to the sky.
        Permit mouthPermit = new Permit(mouth, true);
        // Skip the stair steps that are already open.
        int step;
        // Already-open stair steps are skipped without spending budget.
        for (step = 0; step < MAX_TUNNEL_SCAN; step++) {
            BlockPos p = MineGoal.stairFeetOf(mouth, heading, step);
            if (!level.m_46749_(p)) break;
            BlockState st = level.m_8055_(p);
            if (!st.m_60795_() && !st.m_247087_()) break;
        }
        int floorY = mouth.m_123342_() - MineGoal.firstLevelDrop();
        int cut = 0;
        BlockPos at = mouth;
        while (cut < budget) {
            at = MineGoal.stairFeetOf(mouth, heading, step);
            // The dig stops above the first level's floor and 5 blocks above the world bottom.
            if (!level.m_46749_(at) || at.m_123342_() <= floorY || at.m_123342_() <= level.m_141937_() + 5) break;
            // Within 2 blocks of the mouth the stairs may cut blocks open to the sky.
            boolean mouthish = at.m_123342_() >= mouth.m_123342_() - 2;
            if (!carveWay(level, at, heading, haul, mouthish ? mouthPermit : permit)) break;
            cut++;
            step++;
        }
        if (cut > 0) {
            IWOMod.LOGGER.info("[Absence] {} carried its own shaft {} block(s) {} while nobody was watching, down to y {} (its first level is y {})",
                    npc.getBaseName(), cut, heading.m_122433_(), at.m_123342_(), floorY);
        }
        return haul;
    }

    /**
     * Picks a spot for a new shaft out from the mimic's house, on the side the mimic is
     * standing, and records it as the mimic's mine.
     */
    private static BlockPos openShaft(ServerLevel level, PlayerMimic npc) {
        BlockPos house = npc.getHousePos();
        BlockPos from = house != null ? house : npc.m_20183_();
        int dx = npc.m_20183_().m_123341_() - from.m_123341_();
        int dz = npc.m_20183_().m_123343_() - from.m_123343_();
        // The shaft goes from the house towards where the mimic stands. Ties favour east or west,
        // and standing on the house column gives east.
        Direction dir = dx == 0 && dz == 0 ? Direction.EAST
                : Math.abs(dx) >= Math.abs(dz) ? (dx >= 0 ? Direction.EAST : Direction.WEST)
                : (dz >= 0 ? Direction.SOUTH : Direction.NORTH);
        // Nine candidate spots are tried, 12 to 28 blocks out in steps of 2. The first dry spot
        // outside every known building wins.
        for (int out = 12; out <= 28; out += 2) {
            BlockPos col = from.m_5484_(dir, out);
            int y = BuilderHelpers.solidGroundY(level, col.m_123341_(), col.m_123343_());
            BlockPos mouth = new BlockPos(col.m_123341_(), y, col.m_123343_());
            if (level.m_46749_(mouth) && !MineGoal.sitsInOwnHouse(mouth, house)
                    && BuildingAtlas.get(level).containing(level, mouth) == null
                    && level.m_8055_(mouth).m_60819_().m_76178_()) {
                npc.setMinePos(mouth);
                npc.setMineHeading(dir);
                IWOMod.LOGGER.info("[Absence] {} had no shaft of its own, so it sank one at {} heading {}",
                        npc.getBaseName(), mouth.m_123344_(), dir.m_122433_());
                return mouth;
            }
        }
        IWOMod.LOGGER.info("[Absence] {} wanted to start a shaft and found nowhere clear to put one", npc.getBaseName());
        return null;
    }

    public static int budgetFor(int days, int miners) {
        return budget(days, miners);
    }
}
