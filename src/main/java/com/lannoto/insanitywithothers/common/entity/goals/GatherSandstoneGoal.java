package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

/**
 * Digs sand around a dirt-tier house in the desert, one block at a time, so the
 * mimic holds sandstone material for building.
 *
 * Targets are surface sand columns around the house, outside a small ring next
 * to it and not inside another mimic's house.
 */
public class GatherSandstoneGoal extends Goal {

    /** Stop gathering once this many sandstone units are held. */
    private static final int CAP = 256;
    private static final int GIVE_UP_TICKS = 2400;
    private static final int COOLDOWN = 600;
    /** Columns closer to the house than this (in blocks) are left alone. */
    private static final int INNER = 6;
    private static final int OUTER = 16;
    /** Digging starts only within this distance of the target. */
    private static final double REACH = 2.5;

    private final PlayerMimic npc;
    private final com.lannoto.insanitywithothers.common.entity.building.DigJob dig =
            new com.lannoto.insanitywithothers.common.entity.building.DigJob();
    private BlockPos target;
    private int cooldown = 0;
    private int runTicks = 0;

    private int farTicks = 0;

    /** Refusals keyed by square, with the game time they were made. See next(). */
    private final java.util.Map<BlockPos, Long> refused = new java.util.LinkedHashMap<>();

    public GatherSandstoneGoal(PlayerMimic npc) {
        this.npc = npc;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    /** Countdown between log lines explaining why a waiting house gets no sand. */
    private int wantsGripe = 0;

    /**
     * These checks mirror wants() in the same order. Keep both in step, or the log will give the
     * wrong reason.
     */
    private String whyNot() {
        if (!npc.hasHouse()) return "it has no house";
        if (npc.isHired()) return "it is hired";
        if (com.lannoto.insanitywithothers.common.entity.building.HouseTier
                .fromLevel(npc.getHouseTier())
                != com.lannoto.insanitywithothers.common.entity.building.HouseTier.DIRT)
            return "its house is past the dirt tier";
        // A mining day only blocks gathering when the house is not already waiting for the item
        // credited per dug square.
        if (npc.minesRatherThanBuildsToday() && npc.getBuildWants() != Items.f_41856_)
            return "today is a mining day";
        if (!com.lannoto.insanitywithothers.common.entity.building.BuildMaterials
                .sandstoneForWood(npc)) return "the mod does not call its house site a desert";
        if (com.lannoto.insanitywithothers.common.entity.building.BuildMaterials
                .sandstoneUnits(npc) >= CAP)
            return "it already holds " + com.lannoto.insanitywithothers.common.entity.building.BuildMaterials
                    .sandstoneUnits(npc) + " units";
        return null;
    }

    private boolean wants() {
        if (!npc.hasHouse() || npc.isHired()) return false;
        // Dirt tier only.
        if (com.lannoto.insanitywithothers.common.entity.building.HouseTier
                .fromLevel(npc.getHouseTier())
                != com.lannoto.insanitywithothers.common.entity.building.HouseTier.DIRT) return false;
        if (npc.minesRatherThanBuildsToday()
                && npc.getBuildWants() != Items.f_41856_) return false;
        if (!com.lannoto.insanitywithothers.common.entity.building.BuildMaterials
                .sandstoneForWood(npc)) return false;
        return com.lannoto.insanitywithothers.common.entity.building.BuildMaterials
                .sandstoneUnits(npc) < CAP;
    }

    @Override
    public boolean m_8036_() {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return false;
        // This cooldown counts down once per check, before the once-a-second gate. Checks are not
        // counted in seconds.
        if (cooldown > 0) { cooldown--; return false; }
        // Only search once a second.
        if (npc.f_19797_ % 20 != 0) return false;
        if (!wants()) {
            // Explain, now and then, why a house waiting for sandstone gets none.
            if (npc.getBuildWants() == Items.f_41856_) {
                // The counter only drops on checks that pass the 20-tick gate: 60 of them makes
                // about one log line per 1200 ticks.
                if (--wantsGripe <= 0) {
                    wantsGripe = 60;
                    com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                            "[Sand] {} will not gather sandstone although its house is waiting for it: {}",
                            npc.getLogName(), whyNot());
                }
            }
            return false;
        }
        target = findSand(level);
        // If no sand is found, the search waits 600 checks before trying again.
        if (target == null) { cooldown = COOLDOWN; return false; }
        return true;
    }

    @Override
    public boolean m_8045_() {
        // The run ends after 2400 ticks, or as soon as wants() fails, for example once 256 units
        // are held.
        return target != null && runTicks < GIVE_UP_TICKS && wants();
    }

    @Override
    public void m_8056_() {
        runTicks = 0;
        farTicks = 0;
        com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                "[Sand] {} starts digging sandstone at {} ({} units held)",
                npc.getLogName(), target == null ? "?" : target.m_123344_(),
                com.lannoto.insanitywithothers.common.entity.building.BuildMaterials
                    .sandstoneUnits(npc));
    }

    @Override
    public void m_8041_() {
        if (npc.m_9236_() instanceof ServerLevel level) dig.cancel(level, npc);
        npc.m_21573_().m_26573_();
        target = null;
        // After a run, the wait is a third of the no-sand wait: 200 checks.
        cooldown = COOLDOWN / 3;
    }

    @Override
    public boolean m_183429_() { return true; }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level) || target == null) return;
        runTicks++;

        // If the target stops being sand, for example because it was dug by someone else, the goal
        // moves on to another target.
        if (!isSandy(level.m_8055_(target))) { next(level); return; }

        npc.m_21563_().m_24946_(target.m_123341_() + 0.5, target.m_123342_() + 0.5,
                target.m_123343_() + 0.5);
        double dist = npc.m_20275_(target.m_123341_() + 0.5,
                target.m_123342_() + 0.5, target.m_123343_() + 0.5);
        // The comparison is squared: 6.25 means 2.5 blocks.
        if (dist > REACH * REACH) {
            if (dig.active()) dig.cancel(level, npc);
            // After 200 ticks out of reach, the square is refused so findSand skips it for a day.
            if (++farTicks > 200) { refuse(level, target); next(level); return; }
            if (npc.m_21573_().m_26571_()) {
                // The path aims one block above the sand, not at the sand block itself.
                npc.m_21573_().m_26519_(target.m_123341_() + 0.5, target.m_123342_() + 1,
                        target.m_123343_() + 0.5, 1.0);
            }
            return;
        }
        npc.m_21573_().m_26573_();

        // A true tick means the square is dug. A dig that stops without finishing marks the square
        // as refused.
        if (!dig.active()) dig.begin(target);
        if (dig.tick(level, npc)) {
            npc.addMineral(Items.f_41856_, 1);
            next(level);
        } else if (!dig.active()) {
            refuse(level, target);
            next(level);
        }
    }

    /** Remember a square we could not take so findSand will not hand it back. */
    private void refuse(ServerLevel level, BlockPos p) {
        if (p == null) return;
        // Refusals are keyed by a copy of the position. Re-refusing a square updates its time but
        // keeps its original place in the eviction order.
        refused.put(p.m_7949_(), level.m_46467_());
        // Keep only the 64 most recent refusals.
        while (refused.size() > 64) refused.remove(refused.keySet().iterator().next());
    }

    /** One square dug; another, if there is another. */
    private void next(ServerLevel level) {
        dig.cancel(level, npc);
        farTicks = 0;
        target = com.lannoto.insanitywithothers.common.entity.building.BuildMaterials
                .sandstoneUnits(npc) < CAP ? findSand(level) : null;
        if (target == null) com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                "[PlayerMimic] {} done gathering sandstone ({} units)",
                npc.getLogName(), com.lannoto.insanitywithothers.common.entity.building
                    .BuildMaterials.sandstoneUnits(npc));
    }

    private boolean relaxedLogged = false;

    /**
     * The nearest sand near the house's level; failing that, sand from up to six
     * blocks below it, which is logged once.
     */
    private BlockPos findSand(ServerLevel level) {
        // The first pass accepts surfaces from 1 below to 3 above the house's level and logs
        // nothing. The wider pass logs its counts when it also fails.
        BlockPos found = findSandWithin(level, 1, true);
        if (found != null) return found;
        found = findSandWithin(level, 6, false);
        if (found != null && !relaxedLogged) {
            relaxedLogged = true; // log only the first time
            com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                    "[Sand] {} has no sand within a step of its house's level \u2014 taking it from up to six below (house on a dune?)",
                    npc.getLogName());
        }
        return found;
    }

    private BlockPos findSandWithin(ServerLevel level, int below, boolean quiet) {
        BlockPos home = npc.getHousePos();
        if (home == null) return null;
        BlockPos feet = npc.m_20183_();
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        int sandy = 0, dips = 0, band = 0, gone = 0, houses = 0;
        for (int dx = -OUTER; dx <= OUTER; dx++) {
            for (int dz = -OUTER; dz <= OUTER; dz++) {
                // The scan is a square ring from 6 to 16 blocks out: 33×33 − 11×11 = 968 columns.
                if (Math.max(Math.abs(dx), Math.abs(dz)) < INNER) continue;
                BlockPos column = new BlockPos(home.m_123341_() + dx,
                        home.m_123342_(), home.m_123343_() + dz);
                // Skip columns in unloaded chunks.
                if (!level.m_46805_(column)) continue;
                // The surface block of the column.
                BlockPos ground = level.m_5452_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column).m_7495_();
                // Only surfaces between home y − below and home y + 3 are accepted. Out-of-band
                // columns are counted only if they are sand.
                if (ground.m_123342_() < home.m_123342_() - below
                        || ground.m_123342_() > home.m_123342_() + 3) {
                    if (isSandy(level.m_8055_(ground))) band++;
                    continue;
                }
                // Dry sand only.
                if (!level.m_6425_(ground.m_7494_()).m_76178_() || !isSandy(level.m_8055_(ground))) continue;
                sandy++;
                if (com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers
                        .isInsideOtherMimicFootprint(level, npc, ground)) { houses++; continue; }
                if (inADip(level, ground)) { dips++; continue; }
                // Squares refused within the last day are skipped.
                Long no = refused.get(ground);
                // Refusals expire 24000 ticks after they were made.
                if (no != null && level.m_46467_() - no < 24000) { gone++; continue; }
                // The nearest square is measured from the mimic's feet, not from the house.
                double dist = feet.m_123331_(ground);
                if (dist < bestD) { bestD = dist; best = ground; }
            }
        }
        if (best == null && !quiet) {
            com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                    "[Sand] {} finds no sand to dig round home {}: {} sandy column(s) in reach, {} in a hole, {} too high or low, {} refused lately, {} inside somebody's house",
                    npc.getLogName(), home.m_123344_(), sandy, dips, band, gone, houses);
        }
        return best;
    }

    /** True when every horizontal neighbour's surface is higher than this block,
     *  i.e. the block sits at the bottom of a hole. */
    private static boolean inADip(ServerLevel level, BlockPos p) {
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.Plane.HORIZONTAL) {
            BlockPos n = p.m_121945_(d);
            // A neighbour's surface is taken as the block under its heightmap top. One neighbour
            // at or below this block's height means the block is not in a hole.
            int top = level.m_5452_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, n).m_123342_() - 1;
            if (top <= p.m_123342_()) return false;
        }
        return true;
    }

    private static boolean isSandy(net.minecraft.world.level.block.state.BlockState st) {
        return st.m_204336_(net.minecraft.tags.BlockTags.f_13029_)
                || st.m_60713_(Blocks.f_50062_);
    }
}
