package com.lannoto.insanitywithothers.common.entity;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.social.HireOrder;
import com.lannoto.insanitywithothers.common.entity.social.MimicDialogue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * <b>Parkour.</b> Lets a mimic cross gaps, climb ladders and vines, and step up
 * onto ledges on its way somewhere.
 *
 * <p>How far it may LEAP depends on how it is moving:
 * <ul>
 *   <li><b>walking</b> &mdash; up to <b>{@value #WALK_REACH}</b> blocks.</li>
 *   <li><b>running</b> (a target, walk-speed &ge; 1.15, or already moving fast)
 *       &mdash; up to <b>{@value #RUN_REACH}</b> blocks. The bigger the gap, the
 *       faster the launch (see {@link #launchSpeedFor}).</li>
 * </ul>
 *
 * <p>A mimic only leaps when it is fighting, was recently hurt, or is hired to
 * follow, and only when the leap is needed &mdash; fighting, hurt, low on health,
 * or stuck.
 *
 * <p><b>The survival gate.</b> A leap is judged by what is under its path: a
 * drop deeper than {@value #SURVIVABLE_DROP} blocks, or lava for a mimic that is
 * not daring, refuses the leap.
 */
public final class Parkour {

    /** The reach of a leap taken while walking. */
    public static final int WALK_REACH = 2;
    /** The reach of a leap taken while running. */
    public static final int RUN_REACH = 5;
    /** Ticks after a leap or step before another is tried. */
    private static final int LEAP_COOLDOWN = 30;
    /** Ticks during which the same landing is not leapt for again. */
    private static final int LEAP_LOOP_MEMORY = 100;

    /** The deepest drop under a leap's path that still counts as survivable. */
    private static final int SURVIVABLE_DROP = 8;

    /** Below this fraction of its health the mimic leaps to FLEE, whether or not it has a target. */
    private static final float FLEE_HEALTH = 0.5F;

    /** Ticks it must be still before a leap is needed. */
    private static final int WALK_STALL_BEFORE_LEAP = 20;

    /** Ticks it must stall before it bothers to step up at all. */
    private static final int STEP_STALL_BEFORE = 20;

    /** How long a hurt is remembered as a reason to leap. */
    private static final int HURT_MEMORY = 80;
    /**
     * How many ticks walking to a ladder may make no progress toward the rungs
     * before it gives up on them.
     */
    private static final int RUNG_PATIENCE = 60;
    /** How long to leave off the rungs after giving up on them. */
    private static final int RUNG_REST = 10 * 20;

    private Parkour() {
    }

    /**
     * This overload uses the same block both as what leaps aim for and as where climbing and
     * stepping head.
     */
    public static boolean tick(PlayerMimic npc, ServerLevel level, BlockPos goal, boolean running) {
        return tick(npc, level, goal, goal, running);
    }

    /**
     * @param aim   <b>where the mimic WANTS to be.</b> Every leap is measured
     *              toward this.
     * @param dest  where it is GOING — used for climbing and stepping up.
     */
    @SuppressWarnings("null")
    public static boolean tick(PlayerMimic npc, ServerLevel level, BlockPos aim, BlockPos dest, boolean running) {
        if (npc.m_20159_() || npc.m_20069_() || npc.m_5803_()) {
            return false;
        }

        // Busy building at its house site: leave it be.
        if (buildingOnSite(npc)) {
            return false;
        }

        BlockPos hereNow = npc.m_20183_();
        // The stall count is updated before body runs, so this tick's stillness already counts
        // toward the step-up and leap thresholds.
        if (!hereNow.equals(npc.walkLastPos)) {
            npc.walkLastPos = hereNow.m_7949_();
            npc.walkStillTicks = 0;
        } else {
            npc.walkStillTicks++;
        }

        boolean took = body(npc, level, aim, dest, running);

        // Pin the move control to where it stands so the walk goal does not
        // steer against the motion set here.
        if (took) {
            npc.m_21566_().m_6849_(npc.m_20185_(), npc.m_20186_(), npc.m_20189_(), 1.0D);
        }

        return took;
    }

    /**
     * True while it is upgrading its house and is within 32 blocks of the crew
     * site (or the house, if there is no crew site).
     */
    private static boolean buildingOnSite(PlayerMimic npc) {
        if (!npc.isUpgradingHouse()) {
            return false;
        }
        BlockPos site = npc.getCrewSite() != null ? npc.getCrewSite() : npc.getHousePos();
        // The distance is squared, and 1024 is 32 squared.
        return site != null && npc.m_20183_().m_123331_(site) < 1024D;
    }

    /**
     * The part that is allowed to MOVE the mimic: carrying a leap through the
     * air, climbing, walking to a ladder, leaping and stepping up, in that order.
     */
    private static boolean body(PlayerMimic npc, ServerLevel level, BlockPos aim, BlockPos dest, boolean running) {
        // IN THE AIR from an earlier leap or step.
        if (npc.leapTicks > 0) {
            npc.leapTicks--;

            if (!npc.m_20096_()) {
                // STILL RISING before the forward push: go straight up.
                if (npc.leapDelay > 0) {
                    npc.leapDelay--;
                    npc.m_20334_(0D, npc.m_20184_().f_82480_, 0D);
                    return true;
                }

                // COMING DOWN with a floor under it: stop HERE.
                if (npc.m_20184_().f_82480_ < 0D && standable(level, npc.m_20183_())) {
                    npc.m_20334_(0D, npc.m_20184_().f_82480_, 0D);
                    npc.leapTicks = 0;
                    return true;
                }

                // Horizontal speed is forced each tick, but vertical speed is left to physics, so
                // the arc stays natural.
                npc.m_20334_(npc.leapVx, npc.m_20184_().f_82480_, npc.leapVz);
                faceHeading(npc, npc.leapVx, npc.leapVz);
                return true;
            }
            // LANDED. Clear the leap state.
            npc.leapTicks = 0;
            npc.leapDelay = 0;
        }

        // ON A LADDER.
        if (climb(npc, level, dest)) {
            return true;
        }

        // NOT YET ON A LADDER, but one is near and the destination is well above.
        if (reachLadder(npc, level, dest)) {
            return true;
        }

        // The cooldown only counts down on ticks that get this far. It is paused while a leap is
        // in the air, while climbing, and while walking to a ladder.
        if (npc.parkourCooldown > 0) {
            npc.parkourCooldown--;
            return false;
        }
        if (!npc.m_20096_()) {
            return false;
        }

        // mayLeap restricts who may leap, and leapNeeded restricts when. A hired follower that is
        // not fighting or hurt therefore leaps only when below half health or stalled.
        if (mayLeap(npc) && leapNeeded(npc) && leap(npc, level, aim, running)) {
            return true;
        }
        return stepUp(npc, level, dest);
    }

    /**
     * Whether there is a reason to leap now: fighting, recently hurt, low on
     * health, or stuck in place.
     */
    private static boolean leapNeeded(PlayerMimic npc) {
        if (npc.isFightingNow() || npc.m_5448_() != null) {
            return true;
        }
        // The difference is measured in ticks and must be under HURT_MEMORY (80).
        if (npc.m_21188_() != null && npc.f_19797_ - npc.m_21213_() < HURT_MEMORY) {
            return true;
        }
        // For example, with a maximum of 20 this holds below 10.
        if (npc.m_21223_() < npc.m_21233_() * FLEE_HEALTH) {
            return true;
        }
        // Stuck in place long enough.
        return npc.walkStillTicks >= WALK_STALL_BEFORE_LEAP;
    }

    /**
     * Whether it may LEAP at all: while fighting, recently hurt, or hired to
     * follow.
     */
    private static boolean mayLeap(PlayerMimic npc) {
        if (npc.isFightingNow() || npc.m_5448_() != null) {
            return true;
        }
        if (npc.m_21188_() != null && npc.f_19797_ - npc.m_21213_() < HURT_MEMORY) {
            return true;
        }
        return npc.isHired() && npc.getHireOrder() == HireOrder.FOLLOW;
    }

    /**
     * Hops up one or two blocks onto the first wall toward {@code dest}, when
     * the destination is above and the mimic has stalled.
     */
    private static boolean stepUp(PlayerMimic npc, ServerLevel level, BlockPos dest) {
        if (dest == null) {
            return false;
        }
        // ONLY worth doing if the destination is UP.
        if (dest.m_123342_() - npc.m_20186_() < 1.5D) {
            return false;
        }
        // And only once it has stood still for a while.
        if (npc.walkStillTicks < STEP_STALL_BEFORE) {
            return false;
        }

        // STRAIGHT AT WHERE IT WANTS TO BE.
        double gx = dest.m_123341_() + 0.5D - npc.m_20185_();
        double gz = dest.m_123343_() + 0.5D - npc.m_20189_();
        double flat = Math.sqrt(gx * gx + gz * gz);
        if (flat < 0.1D) {
            return false;
        }
        double dirX = gx / flat;
        double dirZ = gz / flat;

        BlockPos feet = npc.m_20183_();
        // THE FIRST WALL IN THAT DIRECTION, within three blocks.
        BlockPos ahead = null;
        // Samples are taken at one, two and three blocks along the exact heading at feet height.
        // The first one that is not clear counts as the wall.
        for (int k = 1; k <= 3 && ahead == null; k++) {
            BlockPos at = BlockPos.m_274561_(npc.m_20185_() + dirX * k, npc.m_20186_(), npc.m_20189_() + dirZ * k);
            if (!clear(level, at)) {
                ahead = at;
            }
        }
        if (ahead == null) {
            return false;
        }

        for (int up = 1; up <= 2; up++) {
            BlockPos top = ahead.m_6630_(up);
            // standable(top) checks the block under top. For a one-block step that is the wall
            // itself. The two clear checks leave two blocks of headroom for the body.
            if (!standable(level, top) || !clear(level, top) || !clear(level, top.m_7494_())) {
                continue;
            }

            // Rise straight up first, then drift forward onto the top.
            int delay = up == 1 ? 2 : 4;
            double vy = up == 1 ? 0.55D : 0.7D;
            npc.m_20334_(0D, vy, 0D);
            npc.leapVx = dirX * 0.14D;
            npc.leapVz = dirZ * 0.14D;
            npc.leapDelay = delay;
            // The step rises for delay ticks (2 or 4) and then drifts forward, for 14 or 16 ticks
            // in all. That is much longer than a leap's HOLD_TICKS.
            npc.leapTicks = delay + 12;
            npc.f_19812_ = true;
            npc.parkourCooldown = LEAP_COOLDOWN;

            IWOMod.LOGGER.info("[Parkour] {} steps UP {} block(s) from {},{},{} onto {},{},{}",
                    npc.getBaseName(), up, feet.m_123341_(), feet.m_123342_(), feet.m_123343_(),
                    top.m_123341_(), top.m_123342_(), top.m_123343_());
            return true;
        }
        return false;
    }

    /**
     * Walks to the nearest ladder (two climbable blocks stacked) within three
     * blocks when the goal is at least two blocks above and it is not already
     * climbing. Gives up on a ladder it gets no nearer to for a while.
     *
     * @return true if it is walking to a ladder
     */
    private static boolean reachLadder(PlayerMimic npc, ServerLevel level, BlockPos goal) {
        if (goal == null || npc.m_6147_()) {
            return false;
        }
        // Not far enough below the goal to need a ladder.
        double dy = goal.m_123342_() - npc.m_20186_();
        if (dy < 2D) {
            return false;
        }
        // Resting after giving up on the rungs.
        if (npc.rungGiveUp > 0) {
            npc.rungGiveUp--;
            return false;
        }

        boolean say = npc.f_19797_ % 40 == 0;

        // Scanned for each tick, not remembered.
        BlockPos feet = npc.m_20183_();
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        // The scan covers a 7 by 7 area at the feet and one above. A ladder needs two climbable
        // blocks stacked. A strict < keeps the first of several equally near ladders.
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                for (int h = 0; h <= 1; h++) {
                    BlockPos at = feet.m_7918_(dx, h, dz);
                    if (!isClimbable(level, at) || !isClimbable(level, at.m_7494_())) {
                        continue;
                    }
                    double d = at.m_123331_(feet);
                    if (d < bestD) {
                        bestD = d;
                        best = at;
                    }
                }
            }
        }
        if (best == null) {
            // Report it only now and then, and only once it has stalled.
            say = say && npc.walkStillTicks >= WALK_STALL_BEFORE_LEAP && npc.f_19797_ % 200 == 0;
            if (say) {
                IWOMod.LOGGER.info("[Parkour] {} wants to be {} block(s) higher and finds NO ladder within 3 of {},{},{}",
                        npc.getBaseName(), String.format("%.1f", goal.m_123342_() - npc.m_20186_()),
                        feet.m_123341_(), feet.m_123342_(), feet.m_123343_());
            }
            return false;
        }

        double dx = best.m_123341_() + 0.5D - npc.m_20185_();
        double dz = best.m_123343_() + 0.5D - npc.m_20189_();
        double len = Math.sqrt(dx * dx + dz * dz);
        // Already standing at the ladder's column, so it waits for climbing to take over. Its
        // patience count is left as it is.
        if (len < 0.05D) {
            return false;
        }

        // A new ladder starts a fresh patience count.
        if (!best.equals(npc.rungTarget)) {
            npc.rungTarget = best.m_7949_();
            npc.rungBestSq = Double.MAX_VALUE;
            npc.rungTries = 0;
        }

        double lenSq = len * len;
        // Progress counts only if the squared distance drops by more than 0.01. After
        // RUNG_PATIENCE (60) ticks without progress it gives up for RUNG_REST (200) ticks.
        if (lenSq < npc.rungBestSq - 0.01D) {
            npc.rungBestSq = lenSq;
            npc.rungTries = 0;
        } else if (++npc.rungTries > RUNG_PATIENCE) {
            IWOMod.LOGGER.info("[Parkour] {} cannot get to the rungs at {},{},{} ({} away and no nearer) \u2014 letting go of them",
                    npc.getBaseName(), best.m_123341_(), best.m_123342_(), best.m_123343_(),
                    String.format("%.1f", len));
            npc.rungTarget = null;
            npc.rungBestSq = Double.MAX_VALUE;
            npc.rungTries = 0;
            npc.rungGiveUp = RUNG_REST;
            return false;
        }

        npc.m_20334_(dx / len * 0.22D, npc.m_20184_().f_82480_, dz / len * 0.22D);
        npc.m_21563_().m_24946_(best.m_123341_() + 0.5D, best.m_123342_(), best.m_123343_() + 0.5D);
        if (npc.f_19797_ % 40 == 0) {
            IWOMod.LOGGER.info("[Parkour] {} is walking to the rungs at {},{},{} ({} away)",
                    npc.getBaseName(), best.m_123341_(), best.m_123342_(), best.m_123343_(), String.format("%.1f", len));
        }
        return true;
    }

    /**
     * On a ladder or vines to reach somewhere ABOVE it, climb (and step off at
     * the top). To reach somewhere well below, come down.
     *
     * @return true if it was climbing and the rest of Parkour should be skipped
     */
    private static boolean climb(PlayerMimic npc, ServerLevel level, BlockPos goal) {
        if (!npc.m_6147_()) {
            return false;
        }
        if (goal == null) {
            return false;
        }
        double dy = goal.m_123342_() - npc.m_20186_();
        // A goal more than 0.6 above means climb up, and more than 1.5 below means climb down.
        // Anything in between returns false and lets the rest of Parkour run.
        if (dy > 0.6D) {
            BlockPos feet = npc.m_20183_();
            // The top is where the block above the feet is no longer climbable.
            if (!isClimbable(level, feet.m_7494_())) {
                // AT THE TOP of the ladder: look for a side to step off onto, at
                // the feet or up to two blocks above.
                for (int h = 0; h <= 2; h++) {
                    BlockPos from = feet.m_6630_(h);
                    Direction out = stepOffDirection(level, from);
                    if (out == null) {
                        continue;
                    }
                    if (h == 0) {
                        // Level with the feet — a forward hop is all it needs.
                        npc.m_20334_(out.m_122429_() * 0.24D, 0.24D, out.m_122431_() * 0.24D);
                        return true;
                    }
                    // This uses the same rise-then-drift profile as stepUp, but unlike stepUp it
                    // sets no parkourCooldown.
                    int delay = h == 1 ? 2 : 4;
                    double vy = h == 1 ? 0.55D : 0.7D;
                    npc.m_20334_(0D, vy, 0D);
                    npc.leapVx = out.m_122429_() * 0.14D;
                    npc.leapVz = out.m_122431_() * 0.14D;
                    npc.leapDelay = delay;
                    npc.leapTicks = delay + 12;
                    npc.f_19812_ = true;
                    IWOMod.LOGGER.info("[Parkour] {} tops out the ladder at {},{},{} \u2014 rising {} block(s), then {}",
                            npc.getBaseName(), feet.m_123341_(), feet.m_123342_(), feet.m_123343_(), h, out);
                    return true;
                }
                if (npc.f_19797_ % 40 == 0) {
                    IWOMod.LOGGER.info("[Parkour] {} is at the LADDER TOP at {},{},{} with no way off \u2014 nothing standable within 2 above; destination is {} higher",
                            npc.getBaseName(), feet.m_123341_(), feet.m_123342_(), feet.m_123343_(), String.format("%.1f", dy));
                }
            }
            // Climb, pressing gently into the solid face beside it.
            Direction into = climbableFace(level, feet);
            double hx = into == null ? 0D : into.m_122429_() * 0.10D;
            double hz = into == null ? 0D : into.m_122431_() * 0.10D;
            npc.m_20334_(hx, 0.16D, hz);
            npc.f_19789_ = 0F;

            if (npc.f_19797_ % 40 == 0) {
                IWOMod.LOGGER.info("[Parkour] {} is climbing at {},{},{} \u2014 {} still to rise",
                        npc.getBaseName(), feet.m_123341_(), feet.m_123342_(), feet.m_123343_(), String.format("%.1f", dy));
            }
            return true;
        }
        if (dy < -1.5D) {
            // Climb down, keeping the sideways motion.
            npc.m_20334_(npc.m_20184_().f_82479_, -0.15D, npc.m_20184_().f_82481_);
            npc.f_19789_ = 0F;
            return true;
        }
        return false;
    }

    private static boolean isClimbable(ServerLevel level, BlockPos at) {
        BlockState s = level.m_8055_(at);
        return s.m_204336_(BlockTags.f_13082_) || s.m_60713_(Blocks.f_50616_);
    }

    /**
     * The first horizontal side of {@code feet} that is a solid block, or null.
     */
    private static Direction climbableFace(ServerLevel level, BlockPos feet) {
        // With several solid sides, the first in Direction.Plane.HORIZONTAL order wins. The same
        // rule applies in stepOffDirection.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            if (level.m_8055_(feet.m_121945_(d)).m_60804_(level, feet.m_121945_(d))) {
                return d;
            }
        }
        return null;
    }

    /**
     * The first horizontal side of {@code feet} that can be stood on with room
     * for the body, or null.
     */
    private static Direction stepOffDirection(ServerLevel level, BlockPos feet) {
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos at = feet.m_121945_(d);
            if (standable(level, at) && clear(level, at) && clear(level, at.m_7494_())) {
                return d;
            }
        }
        return null;
    }

    /**
     * Try to leap toward {@code goal}. Landings are searched nearest first, level
     * or one up, then (when the goal is lower) down to two below; the first
     * survivable one over a real gap is taken, and only if it gets nearer the goal.
     */
    private static boolean leap(PlayerMimic npc, ServerLevel level, BlockPos goal, boolean running) {
        if (goal == null) {
            return false;
        }
        double gx = goal.m_123341_() + 0.5D - npc.m_20185_();
        double gz = goal.m_123343_() + 0.5D - npc.m_20189_();
        double flat = Math.sqrt(gx * gx + gz * gz);
        // Leaps are measured in horizontal distance only. A goal within 1.5 blocks sideways never
        // gets a leap, however high or low it is.
        if (flat < 1.5D) {
            // Already next to it.
            return false;
        }
        double dirX = gx / flat;
        double dirZ = gz / flat;
        BlockPos feet = npc.m_20183_();
        // Reach starts at 2, so walking allows only a leap of exactly two blocks.
        int max = running ? RUN_REACH : WALK_REACH;

        int foundD = -1;
        int foundDy = 0;
        BlockPos foundAt = null;
        leapSearch:
        for (int pass = 0; pass < 2 && foundD < 0; pass++) {
            // The downward pass runs only when the goal is below the feet. A level or higher goal
            // never leaps down.
            if (pass == 1 && goal.m_123342_() >= feet.m_123342_()) {
                break;
            }
            // First pass: one up or level. Second pass: one or two down.
            int hi = pass == 0 ? 1 : -1;
            int lo = pass == 0 ? 0 : -2;
            for (int d = 2; d <= max; d++) {
                BlockPos land = BlockPos.m_274561_(npc.m_20185_() + dirX * d, npc.m_20186_(), npc.m_20189_() + dirZ * d);
                for (int dy = hi; dy >= lo; dy--) {
                    BlockPos at = land.m_7918_(0, dy, 0);
                    if (!standable(level, at) || !clear(level, at) || !clear(level, at.m_7494_())) {
                        continue;
                    }
                    boolean allGap = true;
                    boolean deep = false;
                    // Every column strictly between the feet and the landing must lack a floor at
                    // feet height. A floor anywhere in between means the gap can be walked, so the
                    // landing is skipped.
                    for (int k = 1; k < d; k++) {
                        BlockPos mid = BlockPos.m_274561_(npc.m_20185_() + dirX * k, npc.m_20186_(), npc.m_20189_() + dirZ * k);
                        if (standable(level, mid)) {
                            allGap = false;
                            break;
                        }
                        if (!standable(level, mid.m_7495_())) {
                            deep = true;
                        }
                    }
                    // A jump that is not upward needs a real drop under the gap.
                    if (!allGap || (!deep && dy < 1)) {
                        continue;
                    }
                    if (!survivable(npc, level, feet, dirX, dirZ, d)) {
                        continue;
                    }
                    foundD = d;
                    foundDy = dy;
                    foundAt = at;
                    break leapSearch;
                }
            }
        }
        if (foundD < 0) {
            return false;
        }
        double hereD2 = goal.m_123331_(feet);
        double landD2 = goal.m_123331_(foundAt);
        // Both values are squared distances. The landing must cut the squared distance by more
        // than 1, e.g. from 100 to below 99, or the leap is not worth taking.
        if (landD2 >= hereD2 - 1D) {
            return false;
        }

        // The same LANDING is not leapt for again until a while has passed.
        if (foundAt.equals(npc.leapLastTo) && level.m_46467_() - npc.leapLastAt < LEAP_LOOP_MEMORY) {
            return false;
        }

        // The search runs for the first block ahead, within five, that has no floor. Only an edge
        // two to five blocks ahead defers the jump.
        int toEdge = -1;
        for (int k = 1; k <= 5; k++) {
            BlockPos at = BlockPos.m_274561_(npc.m_20185_() + dirX * k, npc.m_20186_(), npc.m_20189_() + dirZ * k);
            if (!standable(level, at)) {
                toEdge = k;
                break;
            }
        }
        // Walking toward the edge sets no cooldown, so the landing search repeats every tick until
        // the edge is one block ahead.
        if (toEdge > 1) {
            // Still got ground under it — walk to the edge, do not jump yet.
            npc.m_20334_(dirX * 0.16D, npc.m_20184_().f_82480_, dirZ * 0.16D);
            npc.m_21563_().m_24946_(foundAt.m_123341_() + 0.5D, foundAt.m_123342_() + 1D, foundAt.m_123343_() + 0.5D);
            return true;
        }

        int d = foundD;
        int dy = foundDy;
        BlockPos at = foundAt;
        // Harder the further the gap (see launchSpeedFor).
        double v = launchSpeedFor(d);
        // An upward landing gets 0.50 of lift, and a level or lower one gets 0.42.
        npc.m_20334_(dirX * v, dy > 0 ? 0.50D : 0.42D, dirZ * v);
        // Hold that speed for a few ticks in the air.
        npc.leapVx = dirX * v;
        npc.leapVz = dirZ * v;
        npc.leapTicks = HOLD_TICKS;
        npc.f_19812_ = true;
        npc.parkourCooldown = LEAP_COOLDOWN;
        npc.leapLastTo = at.m_7949_();
        npc.leapLastAt = level.m_46467_();
        // Face where it will LAND.
        faceLanding(npc, at);
        // One leap in five, with a player watching, it may say something.
        if (npc.m_217043_().m_188503_(5) == 0 && npc.playerWatching()) {
            npc.trySpeakIdle(MimicDialogue.Speech.PARKOUR);
        }

        IWOMod.LOGGER.info("[Parkour] {} leaps {} block(s) at {} \u2014 landing {},{},{} ({})",
                npc.getBaseName(), d, String.format("%.2f", v),
                at.m_123341_(), at.m_123342_(), at.m_123343_(), running ? "running" : "walking");

        boast(npc, level, feet, dirX, dirZ, d);
        return true;
    }

    /** A leap over lava, or of three blocks or more, may get a line; lava gets its own. */
    private static void boast(PlayerMimic npc, ServerLevel level, BlockPos feet, double dirX, double dirZ, int d) {
        // This is checked separately from survivable and looks only four blocks down. It decides
        // only which line to say, never whether to leap.
        boolean lava = crossedLava(level, feet, dirX, dirZ, d);
        if (!lava && d < 3) {
            return;
        }
        if (npc.m_217043_().m_188501_() > 0.6F) {
            return;
        }
        String[] pool = lava ? BOAST_LAVA : BOAST_LEAP;
        // A lava crossing always draws from the lava pool, whatever the gap size.
        npc.speak(Component.m_237115_(pool[npc.m_217043_().m_188503_(pool.length)]));
    }

    /**
     * Turn body and head toward the given horizontal heading.
     */
    private static void faceHeading(PlayerMimic npc, double vx, double vz) {
        if (vx * vx + vz * vz < 1.0E-6D) {
            return;
        }
        float yaw = (float) (Mth.m_14136_(vz, vx) * (180D / Math.PI)) - 90F;
        npc.m_146922_(yaw);
        npc.f_20883_ = yaw;
        npc.f_20885_ = yaw;
    }

    /**
     * Turn body and head toward the landing, and look at it.
     */
    private static void faceLanding(PlayerMimic npc, BlockPos at) {
        if (at == null) {
            return;
        }
        double dx = at.m_123341_() + 0.5D - npc.m_20185_();
        double dz = at.m_123343_() + 0.5D - npc.m_20189_();
        // Landings closer than 0.01 blocks leave the facing unchanged.
        if (dx * dx + dz * dz < 1.0E-4D) {
            return;
        }
        faceHeading(npc, dx, dz);
        npc.m_21563_().m_24946_(at.m_123341_() + 0.5D, at.m_123342_() + 1D, at.m_123343_() + 0.5D);
    }

    /**
     * Whether lava or fire lies under the jump's path, within four blocks down
     * and above the first solid block.
     */
    private static boolean crossedLava(ServerLevel level, BlockPos feet, double dirX, double dirZ, int d) {
        for (int k = 1; k <= d; k++) {
            BlockPos col = feet.m_7918_((int) Math.round(dirX * k), 0, (int) Math.round(dirZ * k));
            for (int drop = 0; drop <= 4; drop++) {
                BlockState s = level.m_8055_(col.m_6625_(drop));
                if (s.m_60713_(Blocks.f_49991_) || s.m_60713_(Blocks.f_50083_) || s.m_60713_(Blocks.f_50450_)) {
                    return true;
                }
                if (s.m_60804_(level, col.m_6625_(drop))) {
                    break;
                }
            }
        }
        return false;
    }

    private static final String[] BOAST_LEAP = {
            "speech.insanitywithothers.parkour.boast_0", "speech.insanitywithothers.parkour.boast_1",
            "speech.insanitywithothers.parkour.boast_2", "speech.insanitywithothers.parkour.boast_3",
    };
    private static final String[] BOAST_LAVA = {
            "speech.insanitywithothers.parkour.lava_0", "speech.insanitywithothers.parkour.lava_1",
            "speech.insanitywithothers.parkour.lava_2",
    };

    /** Ticks a leap's horizontal speed is held in the air. */
    private static final int HOLD_TICKS = 3;

    private static boolean survivable(PlayerMimic npc, ServerLevel level, BlockPos feet, double dirX, double dirZ, int dist) {
        // A daring mimic will leap over lava.
        boolean daring = npc.getCourage() > 6;
        // Every column from the first past the feet to the landing itself is checked. The columns
        // are rounded from the direction, so a diagonal path can test a slightly different block
        // than the gap check in leap.
        for (int k = 1; k <= dist; k++) {
            BlockPos col = feet.m_7918_((int) Math.round(dirX * k), 0, (int) Math.round(dirZ * k));
            for (int drop = 0; drop <= SURVIVABLE_DROP; drop++) {
                BlockState s = level.m_8055_(col.m_6625_(drop));
                // Lava or fire under the path refuses the leap unless it is daring.
                if ((s.m_60713_(Blocks.f_49991_) || s.m_60713_(Blocks.f_50083_)
                        || s.m_60713_(Blocks.f_50450_)) && !daring) {
                    return false;
                }
                // A fluid or a solid block ends the fall.
                if (!s.m_60795_() && !s.m_60819_().m_76178_() || s.m_60804_(level, col.m_6625_(drop))) {
                    break;
                }
                // Nothing to land on within the survivable drop.
                if (drop == SURVIVABLE_DROP) {
                    return false;
                }
            }
        }
        return true;
    }

    @SuppressWarnings("deprecation")
    private static boolean standable(ServerLevel level, BlockPos at) {
        BlockPos below = at.m_7495_();
        BlockState s = level.m_8055_(below);
        return s.m_60804_(level, below) || s.m_204336_(BlockTags.f_13031_) || s.m_204336_(BlockTags.f_13030_);
    }

    @SuppressWarnings("deprecation")
    private static boolean clear(ServerLevel level, BlockPos at) {
        BlockState s = level.m_8055_(at);
        return s.m_60795_() || !s.m_60804_(level, at);
    }

    /** Whether it is currently moving fast enough that the long jump is allowed. */
    public static boolean isRunning(PlayerMimic npc, double speedModifier) {
        // Any one of these three is enough to allow RUN_REACH.
        return npc.m_5448_() != null || speedModifier >= 1.15D || npc.m_20184_().m_165925_() > 0.02D;
    }

    /**
     * The horizontal launch speed for a gap of {@code blocks} blocks:
     * {@code (0.114 * blocks - 0.046) * 1.15}, kept between 0.18 and 0.62.
     */
    public static double launchSpeedFor(int blocks) {
        // With d limited to 2..RUN_REACH the results are 2 → 0.209, 3 → 0.340, 4 → 0.472 and 5 →
        // 0.603. The 0.62 cap is never reached from here, and the 0.18 floor only matters for a
        // gap of 1.
        return Math.max(0.18D, Math.min(0.62D, (0.114D * blocks - 0.046D) * 1.15D));
    }
}
