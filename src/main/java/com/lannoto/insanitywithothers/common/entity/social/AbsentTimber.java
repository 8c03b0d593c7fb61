package com.lannoto.insanitywithothers.common.entity.social;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.building.BuildMaterials;
import com.lannoto.insanitywithothers.common.entity.building.HouseTier;
import com.lannoto.insanitywithothers.common.entity.village.BuildingGenerator;
import com.lannoto.insanitywithothers.common.entity.village.BuildingType;
import com.lannoto.insanitywithothers.common.entity.village.VillagePlan;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The plantation keeps itself while nobody plays.
 *
 * <p>Every built tree farm in a faction's towns gets one growth chance for its saplings, then the standing trees
 * in its grid are felled up to the number of axes available. A trunk is walked straight up and at most
 * {@link #LOGS_PER_TREE} logs are cut and sent to the warehouse; if the warehouse has no room the tree stands.
 * Empty grid cells are replanted, and the town's timber pressure is re-measured against the warehouse's want.
 */
public final class AbsentTimber {

    private static final int DAYS_PER_TREE        = 3;
    private static final int WATCHED_TREES_PER_DAY = 8;
    /** Most logs taken from a single trunk. */
    private static final int LOGS_PER_TREE         = 5;
    private static final int TRUNK_REACH         = 12;

    private AbsentTimber() {}

    /** Let each of the faction's towns work its plantations for the given days. */
    public static void catchUp(ServerLevel level, Faction faction, int days) {
        if (days <= 0) return;
        for (Towns.Town town : Towns.of(level, faction)) catchUp(level, faction, town, days);
    }

    /** Let this town's plantations work the given days, as far as they can. */
    private static void catchUp(ServerLevel level, Faction faction, Towns.Town town, int days) {
        var mgr  = FactionManager.get(level);
        var plan = town.plan();

        List<BlockPos> farms = new ArrayList<>();
        for (var p : plan.getPlots()) if (p.built() && p.type() == BuildingType.TREE_FARM) farms.add(p.origin());

        // Axes: the watched daily felling rate over the days, scaled by the absence share, times the hands on the job.

        int hands = AbsentRates.handsWithRole(FactionRoster.members(level, faction),
                MimicRole.LUMBERJACK, FactionJob.BUILDER);
        // At least one axe per hand, so a short absence still fells something; with no hands, axes
        // is 0 and nothing is cut. If the share were 0.5, then 6 days × 8 × 0.5 = 24 axes per
        // hand, or 48 with two hands.
        int axes  = Math.max(1, (int) Math.round(days * WATCHED_TREES_PER_DAY * AbsentRates.share()))
                * hands;

        int grew = 0, cut = 0, logsBanked = 0;
        for (BlockPos farm : farms) {
            // One axe budget serves every farm in list order. Earlier farms use it first, and once
            // it reaches zero later farms only grow and replant.
            int[] r = work(level, faction, plan, farm, days, axes - cut);
            grew += r[0]; cut += r[1]; logsBanked += r[2];
        }

        // The warehouse's want follows the current membership.

        BlockPos wh   = FactionStores.buildingChest(level, plan, BuildingType.STORAGE_WAREHOUSE);
        int      have = AbsentBuilding.unitsInStores(level, faction, wh, HouseTier.WOOD);
        int      want = wantedFor(faction.size());
        // Pressure is the shortfall, never negative. With 10 members the want is 144, so holding
        // 100 gives 44.
        if (plan.noteTimber(Math.max(0, want - have), want)) mgr.markDirty();

        // Quiet for towns with no tree farm and no timber pressure.
        if (!farms.isEmpty() || plan.getTimberPressure() > 0) {
            IWOMod.LOGGER.info("[Absence] {}{} worked {} plantation(s) over {} day(s) with {} "
                    + "axe(s) — {} tree(s) grew, {} felled, {} log(s) into the warehouse; it holds {} plank unit(s) of the "
                    + "{} it wants (timber pressure {})",
                    faction.getName(), town.capital() ? "" : "'s second town " + town.name(),
                    farms.size(), days, hands, grew, cut, logsBanked, have, want,
                    plan.getTimberPressure());
        }
    }

    /** The warehouse's standing want of plank units. */
    private static int wantedFor(int members) {
        // 64 plus 8 per member: 3 members want 88.
        return 64 + members * 8;
    }

    /**
     * Grows, fells and replants one tree farm's grid. Returns {grew, felled, logsBanked}.
     */
    private static int[] work(ServerLevel level, Faction faction, VillagePlan plan, BlockPos origin, int days,
                              int axesLeft) {
        int[] span = BuildingGenerator.worldSpanFor(origin, BuildingType.TREE_FARM);

        List<BlockPos> grid = new ArrayList<>();
        // Cells sit every 3 blocks from offset 2 up to span minus 3. A span of 11 gives offsets 2,
        // 5 and 8 on each axis; a span below 5 gives no cells.
        for (int lx = 2; lx <= span[0] - 3; lx += 3)
            for (int lz = 2; lz <= span[1] - 3; lz += 3)
                grid.add(origin.m_7918_(lx, 0, lz));
        if (grid.isEmpty()) return new int[]{0, 0, 0};

        // Only tested against zero: fewer than 3 days means no growth, and any longer absence
        // still gives just one chance.
        int treeSpans = days / DAYS_PER_TREE;

        // Each sapling gets one growth chance once enough days have passed.

        int grew = 0;
        // Growth runs before felling, so a sapling that grows here can be felled in the same pass.
        if (treeSpans > 0) for (BlockPos cell : grid) {
            if (!level.m_46749_(cell)) continue;
            BlockState st = level.m_8055_(cell);
            if (!st.m_204336_(BlockTags.f_13104_)) continue;
            if (grow(level, cell, st)) grew++;
        }

        // Fell standing trees in the grid until the axes run out; each yield goes to the warehouse.

        int felled = 0, logsBanked = 0;
        for (BlockPos cell : grid) {
            if (felled >= axesLeft) break;
            if (!level.m_46749_(cell)) continue;
            int logs = fell(level, faction, plan, cell);
            if (logs <= 0) continue;
            felled++;
            logsBanked += logs;
            replant(level, cell);
        }

        // Replant any empty grid cell.

        for (BlockPos cell : grid)
            if (level.m_46749_(cell) && level.m_8055_(cell).m_60795_()) replant(level, cell);

        return new int[]{grew, felled, logsBanked};
    }

    /**
     * One bonemeal-style growth chance. Returns true if the sapling grew into something else.
     */
    private static boolean grow(ServerLevel level, BlockPos cell, BlockState sapling) {
        if (!(sapling.m_60734_() instanceof BonemealableBlock boneable)) return false;
        if (!boneable.m_7370_(level, cell, sapling, false)) return false;
        if (!boneable.m_214167_(level, level.m_213780_(), cell, sapling)) return false;
        boneable.m_214148_(level, level.m_213780_(), cell, sapling);
        return !level.m_8055_(cell).m_204336_(BlockTags.f_13104_); // only a SUCCESS changes the state
    }

    /**
     * Walk the trunk up from its base, take at most {@link #LOGS_PER_TREE} logs and bank them in the faction's
     * warehouse. Returns the logs banked, or 0 if the tree was left standing.
     */
    private static int fell(ServerLevel level, Faction faction, VillagePlan plan, BlockPos cell) {
        BlockState base = level.m_8055_(cell);
        if (!base.m_204336_(BlockTags.f_13106_)) return 0;
        var log = base.m_60734_().m_5456_();

        int cap  = LOGS_PER_TREE;
        int logs = 0;
        // The scan stops at the first non-log, at LOGS_PER_TREE or at TRUNK_REACH. With a cap of
        // 5, the reach of 12 never binds.
        for (int dy = 0; dy < TRUNK_REACH && logs < cap; dy++) {
            if (!level.m_8055_(cell.m_6630_(dy)).m_204336_(BlockTags.f_13106_)) break;
            logs++;
        }
        if (logs <= 0) return 0;

        // Timber needs a warehouse. Never cut what has nowhere to go.
        // Timber needs warehouse ROOM: a tree that will not fit is a tree that stands.

        BlockPos wh = FactionStores.buildingChest(level, plan, BuildingType.STORAGE_WAREHOUSE);
        if (wh == null) return 0;
        int room = 0;
        // Room is summed over every warehouse chest, not only the one insertIntoSiblings starts
        // from.
        for (BlockPos store : FactionStores.buildingChests(level, plan, BuildingType.STORAGE_WAREHOUSE)) {
            room += FactionStores.roomFor(level, store, log);
        }
        // All or nothing: if the summed room is short even by one log, the whole tree stands.
        if (room < logs) return 0;

        // The logs are removed before the insert. Anything the insert hands back is lost, not left
        // standing.
        for (int dy = 0; dy < logs; dy++) {
            level.m_7471_(cell.m_6630_(dy), false); // axes drop no wood
        }
        int bank = FactionStores.insertIntoSiblings(level, faction, BuildingType.STORAGE_WAREHOUSE, wh, log, logs);
        if (bank > 0) {
            // The warehouse filled between the check and here: what would not fit is lost. Not silent.
            IWOMod.LOGGER.info("[Absence] {}'s stores had room for {} of {} log(s) and lost the rest "
                            + "— the warehouse filled between the check and the haul",
                    faction.getName(), logs - bank, logs);
        }
        // If nothing fit, this returns 0 although the logs are already gone. The caller then skips
        // its replant, and the empty-cell pass in work plants the cell instead.
        return logs - bank;
    }

    /** Put a sapling on the grid cell. */
    private static void replant(ServerLevel level, BlockPos cell) {
        // Put dirt under the cell unless it already stands on dirt.
        BlockState under = level.m_8055_(cell.m_7495_());
        if (!under.m_204336_(BlockTags.f_144274_)) {
            level.m_46597_(cell.m_7495_(), Blocks.f_50493_.m_49966_());
        }
        // The sapling matches the biome's wood.
        var mimics = BuildMaterials.biomeStyle(level, cell);
        var sapling = mimics.wood().sapling();
        // If the wood has no sapling the cell stays empty, though the dirt below is already
        // placed.
        if (sapling == null) return;
        level.m_46597_(cell, sapling.m_49966_());
    }

    /** The warehouse's plank want for a faction of this size. */
    public static int wanted(int members) {
        return wantedFor(members);
    }
}
