package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.BuildMaterials;
import com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The wood trip. A mimic that needs wood and whose tree search came up empty (ChopTreeGoal's near
 * and wide scans both failed) looks for trees farther out, sets itself away for timber with its
 * rally point at that forest and walks there; ChopTreeGoal then fells the trees round the rally
 * while the chores at home wait. Stocked, or out too long, it walks home and clears both.
 */
public class TimberTripGoal extends Goal {

    /** The forest is looked for between these distances; ChopTreeGoal's wide scan covers 56. */
    private static final int FOREST_MIN = 64;
    private static final int FOREST_MAX = 160;
    /** Grid step of the forest scan, in blocks. */
    private static final int SCAN_STEP = 2;
    /** Blocks walked per leg, so each path stays short. */
    private static final int LEG = 24;
    /** Within 8 blocks of the forest or home counts as there. */
    private static final double ARRIVE_SQ = 8 * 8;
    /** Farther than ChopTreeGoal's near scan (40) from the forest, it walks back out. */
    private static final double FOREST_NEAR_SQ = 40 * 40;
    /** Longest trip (8 minutes); the rally expires with it. */
    private static final int TRIP_TICKS = 20 * 60 * 8;
    /** Longest walk out or home before it gives up on it. */
    private static final int WALK_TICKS = 20 * 60 * 3;
    /** Plank units that count as stocked: a stack of logs, where ChopTreeGoal stops wanting wood. */
    private static final int STOCKED = 4 * PlayerMimic.MAX_WOOD_STACK;
    /** canUse calls between forest searches. */
    private static final int SEARCH_COOLDOWN = 1200;

    private final PlayerMimic npc;
    private BlockPos forest = null;
    private BlockPos home = null;
    private BlockPos leg = null;
    private long tripEnds = 0L;
    private boolean reached = false;
    private boolean homeward = false;
    private int walkTicks = 0;
    private int cooldown = 0;

    public TimberTripGoal(PlayerMimic npc) {
        this.npc = npc;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return false;
        if (npc.isAwayForTimber()) {
            if (npc.isCaptive()) { endTrip(); return false; }
            // Home when stocked or out of time; a trip this goal did not start (goals rebuilt) ends too.
            if (forest == null || level.m_46467_() >= tripEnds || npc.getGroupRallyPos() == null
                    || BuildMaterials.plankUnits(npc) >= STOCKED) {
                // Home is the house as it stands now (it may have moved); with none, where the trip began.
                if (npc.getHousePos() != null) home = npc.getHousePos();
                else if (home == null) home = npc.m_20183_();
                homeward = true;
                return true;
            }
            // Drawn far off by other work: back out to the trees.
            if (reached && npc.m_20183_().m_123331_(forest) > FOREST_NEAR_SQ) reached = false;
            // Still on the way out; once there, ChopTreeGoal works from the rally.
            return !reached;
        }
        if (cooldown > 0) { cooldown--; return false; }
        if (npc.getNoWoodTries() < 1 || BuildMaterials.plankUnits(npc) >= STOCKED) return false;
        if (npc.isCaptive() || npc.isHired() || !npc.autonomyAllowed() || !npc.workAllowed(5)) return false;
        if (npc.isOnExpedition() || npc.isRaidingNow() || npc.getGroupRallyPos() != null) return false;
        cooldown = SEARCH_COOLDOWN;
        BlockPos from = npc.m_20183_();
        forest = findForest(level, from);
        if (forest == null) {
            IWOMod.LOGGER.info("[Timber] {} needs wood and finds no trees within {} of {}",
                    npc.getLogName(), FOREST_MAX, from.m_123344_());
            return false;
        }
        home = npc.getHousePos() != null ? npc.getHousePos() : from;
        tripEnds = level.m_46467_() + TRIP_TICKS;
        reached = homeward = false;
        npc.setAwayForTimber(true);
        npc.setGroupRally(forest, TRIP_TICKS);
        IWOMod.LOGGER.info("[Timber] {} sets off for the trees at {} ({} blocks out)",
                npc.getLogName(), forest.m_123344_(), (int) Math.sqrt(forest.m_123331_(from)));
        return true;
    }

    @Override
    public boolean m_8045_() {
        BlockPos to = homeward ? home : forest;
        return to != null && npc.isAwayForTimber() && !npc.isCaptive()
                && !there(to) && walkTicks < WALK_TICKS;
    }

    @Override
    public void m_8056_() {
        walkTicks = 0;
        leg = null;
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return;
        BlockPos to = homeward ? home : forest;
        walkTicks++;
        npc.m_21563_().m_24946_(to.m_123341_() + 0.5, to.m_123342_() + 1, to.m_123343_() + 0.5);
        // A new leg when the last one is walked or every 10 seconds, in case the path went wrong.
        if (leg == null || npc.m_21573_().m_26571_() || walkTicks % 200 == 0) {
            leg = legToward(level, to);
            npc.m_21573_().m_26519_(leg.m_123341_() + 0.5, leg.m_123342_(), leg.m_123343_() + 0.5, 1.0);
        }
    }

    @Override
    public void m_8041_() {
        npc.m_21573_().m_26573_();
        if (!npc.isAwayForTimber() || npc.isCaptive()) { endTrip(); return; }
        if (homeward) {
            // Back home, or it could not get there: the trip is over either way.
            if (there(home) || walkTicks >= WALK_TICKS) endTrip();
        } else if (there(forest)) {
            reached = true;
            IWOMod.LOGGER.info("[Timber] {} reached the trees at {}", npc.getLogName(), forest.m_123344_());
        } else if (walkTicks >= WALK_TICKS) {
            tripEnds = 0L;   // no way there: head home
        }
        // Otherwise a more urgent goal cut in, and the trip resumes after it.
    }

    /** Clears the trip: no longer away for timber, no rally. */
    private void endTrip() {
        if (npc.isAwayForTimber()) {
            IWOMod.LOGGER.info("[Timber] {} is back from the wood trip with {} plank units",
                    npc.getLogName(), BuildMaterials.plankUnits(npc));
        }
        npc.setAwayForTimber(false);
        npc.setGroupRally(null, 0L);
        forest = home = leg = null;
        reached = homeward = false;
    }

    private boolean there(BlockPos pos) {
        return npc.m_20183_().m_123331_(pos) <= ARRIVE_SQ;
    }

    /** The next stop toward {@code to}: at most LEG blocks along the straight line, on the ground. */
    private BlockPos legToward(ServerLevel level, BlockPos to) {
        BlockPos from = npc.m_20183_();
        double dx = to.m_123341_() - from.m_123341_(), dz = to.m_123343_() - from.m_123343_();
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len <= LEG) return to;
        BlockPos col = new BlockPos(from.m_123341_() + (int) Math.round(dx / len * LEG), from.m_123342_(),
                from.m_123343_() + (int) Math.round(dz / len * LEG));
        if (!BuilderHelpers.isLoadedColumn(level, col)) return to;
        return level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, col);
    }

    /** The base of the nearest tree trunk from FOREST_MIN to FOREST_MAX out, ring by ring, or null. */
    @Nullable
    private static BlockPos findForest(ServerLevel level, BlockPos from) {
        for (int r = FOREST_MIN; r <= FOREST_MAX; r += SCAN_STEP) {
            for (int i = -r; i < r; i += SCAN_STEP) {
                // The four sides of the square ring, each walked once.
                for (int[] c : new int[][] {{i, -r}, {r, i}, {-i, r}, {-r, -i}}) {
                    BlockPos base = trunkBase(level, from.m_123341_() + c[0], from.m_123343_() + c[1]);
                    if (base != null) return base;
                }
            }
        }
        return null;
    }

    /** The foot of a trunk under the leaf canopy over this column; null when no canopy is there. */
    @Nullable
    private static BlockPos trunkBase(ServerLevel level, int x, int z) {
        BlockPos top = new BlockPos(x, 0, z);
        if (!BuilderHelpers.isLoadedColumn(level, top) || !level.m_8055_(
                level.m_5452_(Heightmap.Types.WORLD_SURFACE, top).m_7495_()).m_204336_(BlockTags.f_13035_)) return null;
        // A canopy spreads about two blocks round its trunk.
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
            BlockPos col = top.m_7918_(dx, 0, dz);
            if (!BuilderHelpers.isLoadedColumn(level, col)) continue;
            // The surface that ignores leaves stops on the trunk's top log.
            BlockPos p = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, col).m_7495_();
            if (!level.m_8055_(p).m_204336_(BlockTags.f_13106_)) continue;
            while (level.m_8055_(p.m_7495_()).m_204336_(BlockTags.f_13106_)) p = p.m_7495_();
            return p;
        }
        return null;
    }
}
