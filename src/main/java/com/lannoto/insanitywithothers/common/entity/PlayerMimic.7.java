package com.lannoto.insanitywithothers.common.entity;
import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers;
import com.lannoto.insanitywithothers.common.entity.building.DigJob;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class PlayerMimic extends PathfinderMob {

    private boolean wanted = false;
    private int watchdogTimer = 0;
    private int watchdogConsecutiveStuck = 0;
    private int pitFlatTries = 0;

    // ── Perched-at-the-edge fail-safe ────────────────────────────────────────
    // A mimic that stands still on a ledge while its navigator was asked for a
    // target well below it builds a staircase down, steps off the edge, or
    // walks to a nearby edge it can descend from.
    private int perchTicks = 0;
    private BlockPos perchLastPos = null;
    // Stair blocks still to place, one per check, so the descent is laid step by step.
    private final List<BlockPos> descentStairs = new ArrayList<>();
    // An edge found by the scan that the mimic is still walking to.
    private BlockPos walkingToEdge = null;
    private int perchScanCooldown = 0;   // re-scan delay after a failed scan

    // ── Pit-trapped fail-safe ────────────────────────────────────────────────
    // A mimic standing walled in at the bottom of a pit, with open air or
    // diggable terrain above, walks out through a flat opening if there is one
    // and otherwise pillars up until it is out.
    private int trapTicks = 0;
    private BlockPos trapLastPos = null;
    /** Highest feet-Y reached while the trap check runs. */
    private int trapBestY = Integer.MIN_VALUE;
    private BuilderHelpers.PillarState pitClimb = null;
    private final List<BlockPos> pitClimbScaffold = new ArrayList<>();

    /** Wall the current climb follows; null when pillaring straight up. */
    private Direction climbWallDir = null;
    /** Dig job that clears the block above the head during a climb. */
    private final DigJob escapeDig = new DigJob().forced();

    /** Remaining ticks during which the perch escape stays paused. */
    private int perchEscapePaused = 0;

    private boolean ravineTrapped = false;
    private int climbFromY = Integer.MIN_VALUE;
    private int climbGiveUpY = Integer.MIN_VALUE;
    private long climbBlockUntil = 0L;

    public void pausePerchEscape(int ticks) {
        // The longer of the pending and requested pauses wins, so a shorter request never cuts an
        // existing pause short.
        perchEscapePaused = Math.max(perchEscapePaused, ticks);
    }

    /** Remaining ticks during which both escapes hold off for a build. */
    private int buildHold = 0;

    public void holdEscapesForBuild(int ticks) {
        // The longer hold wins, as with pausePerchEscape.
        buildHold = Math.max(buildHold, ticks);
    }

    private boolean descentLock = false;
    private int descentLockTicks = 0;
    private static final int DESCENT_LOCK_MAX = 600;
    private static final double SWIM_THRUST = 0.022;
    private static final double SWIM_LIFT = 0.012;
    private static final int WATER_STUCK_TICKS = 200;
    private static final int WATER_SELF_TICKS = 40;
    private static final int WATER_LED_TICKS = 100;
    private static final int SHORE_RADIUS = 12;
    private static final int PUDDLE_CELLS = 4;
    private static final double SHORE_HOP = 0.42;

    /** Hold MOVE while a planned staircase is still going down in front of us. */
    private void tickDescentLock() {
        boolean want = !descentStairs.isEmpty() || walkingToEdge != null;
        // A descent that has held the lock too long is dropped.
        if (want && descentLockTicks > DESCENT_LOCK_MAX) {
            // DESCENT_LOCK_MAX is counted in calls of this method; the log treats them as ticks,
            // so 600 / 20 = 30 s.
            IWOMod.LOGGER.info("[PlayerMimic] {} gave its descent {}s and is still not down — dropping it",
                getLogName(), DESCENT_LOCK_MAX / 20);
            descentStairs.clear();
            walkingToEdge = null;
            want = false;
        }
        // The MOVE flag is changed only when the wanted state changes, and the counter runs only
        // while the lock is held.
        if (want == descentLock) {
            if (descentLock) descentLockTicks++;
            return;
        }
        if (want) f_21345_.m_25355_(Goal.Flag.MOVE);
        else      f_21345_.m_25374_(Goal.Flag.MOVE);
        descentLock = want;
        descentLockTicks = 0;
        // The call that takes the lock counts as the first.
        if (descentLock) descentLockTicks++;
    }

    private void tickHighPerchEscape() {
        // The perch check runs once every 16 ticks; this is why the countdowns below subtract 16.
        if ((this.f_19797_ & 15) != 0) return;
        if (!(this.m_9236_() instanceof ServerLevel sl)) return;
        if (isCaptive() || m_21525_()
            || miningExemptionHolds()
            || isPenningNow() || isFightingNow() || isOnOwnWall()
            || standingWithEmployer() || buildHold > 0) {
            // The planned descent is dropped rather than kept, so it is planned afresh from
            // wherever the mimic stands afterwards.
            perchTicks = 0;
            descentStairs.clear();
            walkingToEdge = null;
            return;
        }
        if (perchEscapePaused > 0) {
            // This can go below zero, which still reads as not paused.
            perchEscapePaused -= 16;
            perchTicks = 0;
            descentStairs.clear();
            walkingToEdge = null;
            return;
        }
        if (perchScanCooldown > 0) perchScanCooldown -= 16;

        if (!descentStairs.isEmpty()) {
            // Place the next stair block and walk onto it.
            BlockPos next = descentStairs.remove(0);
            BlockState st = sl.m_8055_(next);
            // Only cells with no fluid that pass the open, replaceable or plant test are filled;
            // otherwise the block already there serves as the step.
            if (st.m_60819_().m_76178_()
                    && (st.m_60795_() || st.m_247087_() || BuilderHelpers.isPlant(st))) {
                sl.m_7731_(next, BuilderHelpers.scaffoldMaterial(sl, next).m_49966_(), 3);
                leaveScaffold(java.util.List.of(next));
            }
            // The target is one above the stair block, so the mimic ends up standing on it.
            m_21573_().m_26519_(
                next.m_123341_() + 0.5, next.m_123342_() + 1, next.m_123343_() + 0.5, 1.0);
            return;
        }

        BlockPos feet = m_20183_();
        if (walkingToEdge != null) {
            // Walking to a scanned edge: plan the stairs as soon as a way down
            // opens from where the mimic stands.
            Direction adj = descendDirAt(sl, feet);
            if (adj == null) {
                if (m_21573_().m_26571_()) {
                    boolean pathed = m_21573_().m_26519_(
                        walkingToEdge.m_123341_() + 0.5, walkingToEdge.m_123342_(),
                        walkingToEdge.m_123343_() + 0.5, 1.0);
                    // No path to the edge, or already there without a way down: give up the walk.
                    if (!pathed || feet.equals(walkingToEdge)) walkingToEdge = null;
                }
                return;
            }
            // At most 16 steps. walkingToEdge is cleared even when no plan comes back (null), so
            // the mimic returns to ordinary perch detection.
            List<BlockPos> stairs = BuilderHelpers.planStairsDown(sl, feet, adj, 16);
            walkingToEdge = null;
            if (stairs != null) {
                descentStairs.addAll(stairs);
                IWOMod.LOGGER.info(
                    "[PlayerMimic] {} reached the edge at {} — building a {}-step staircase down {}",
                    getLogName(), feet, stairs.size(), adj);
            }
            return;
        }

        // A perch needs the same block position on two checks in a row; any movement starts the
        // count again.
        if (perchLastPos == null || !perchLastPos.equals(feet)) {
            // Moved (or first detection) — just reset the timer.
            perchLastPos = feet;
            perchTicks = 0;
            return;
        }
        // Only a mimic standing solid on dry land is perched.
        if (!m_20096_() || m_20069_()) return;

        // Only act when the navigator was recently asked for a target at least
        // four blocks below the feet.
        BlockPos wanted = (m_21573_() instanceof MimicNavigation mn)
                        ? mn.askedWithin(200) : null;
        // The target must be at least four blocks lower. With feet at Y 70, a target at Y 66
        // qualifies and one at Y 67 resets the timer.
        if (wanted == null || wanted.m_123342_() > feet.m_123342_() - 4) {
            perchTicks = 0;
            return;
        }

        // Find the open side with the shallowest drop below it.
        Direction exit = null;
        int shallowest = Integer.MAX_VALUE;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos side = feet.m_121945_(d);
            if (!sl.m_8055_(side).m_60795_()) continue;
            int drop = 0;
            BlockPos p = side;
            // The drop is capped at 24, so any deeper fall reads as 24.
            while (drop < 24 && sl.m_8055_(p.m_7495_()).m_60795_()) {
                p = p.m_7495_();
                drop++;
            }
            if (drop == 0) continue;                          // no drop on this side
            // A side with a 1–3 block drop means the mimic can simply step down, so the whole
            // perch resets even if another side is deep.
            if (drop < 4) { perchTicks = 0; return; }         // a short step down, not a perch
            if (drop < shallowest) { shallowest = drop; exit = d; }
        }
        // This runs even when no side is open (exit is null), so the wait also leads into the edge
        // scan below. 160/16 means ten qualifying checks in a row.
        perchTicks += 16;
        if (perchTicks < 160) return;     // ~8s of wanting to descend, then act
        perchTicks = 0;

        if (exit != null) {
            // Prefer building a staircase down.
            Direction dir = descendDirAt(sl, feet);
            if (dir != null) {
                List<BlockPos> stairs = BuilderHelpers.planStairsDown(sl, feet, dir, 16);
                if (stairs != null) {
                    descentStairs.addAll(stairs);
                    IWOMod.LOGGER.info(
                        "[PlayerMimic] {} at edge {} — building a {}-step staircase down {}",
                        getLogName(), feet, stairs.size(), dir);
                    return;
                }
            }
            // Never step off into a pit.
            if (leadsIntoAPit(sl, feet, exit, shallowest)) {
                descentStairs.clear();
                walkingToEdge = null;
                // Logged only every 320 ticks.
                if (f_19797_ % 320 == 0) {
                    IWOMod.LOGGER.info(
                        "[PlayerMimic] {} is at the lip of a {}-block drop at {} — NOT stepping " +
                        "off {}: that is a pit, not a way down",
                        getLogName(), shallowest, feet.m_123344_(), exit);
                }
                return;
            }
            // No room for a staircase: step off the edge.
            m_7292_(new MobEffectInstance(MobEffects.f_19591_, 120, 0, false, false));
            m_21573_().m_26573_();
            // Horizontal push of 0.32 along the exit direction; the current vertical component is
            // kept.
            m_20334_(exit.m_122429_() * 0.32, m_20184_().f_82480_, exit.m_122431_() * 0.32);
            IWOMod.LOGGER.info(
                "[PlayerMimic] {} at edge {} — no room for a staircase, stepping off {} " +
                "({} block drop)", getLogName(), feet, exit, shallowest);
            return;
        }

        // No open side here — scan the surroundings for an edge to descend from.
        if (perchScanCooldown > 0) return;
        BlockPos edge = findNearestDescendableEdge(sl, feet, 8);
        if (edge == null) {
            // At 16 ticks per check, 300 is about 19 checks.
            perchScanCooldown = 300;   // 15s before the next scan
            return;
        }
        walkingToEdge = edge;
        m_21573_().m_26519_(
            edge.m_123341_() + 0.5, edge.m_123342_(), edge.m_123343_() + 0.5, 1.0);
        IWOMod.LOGGER.info(
            "[PlayerMimic] {} stuck up on a platform at {} — walking to the edge at {} to climb down",
            getLogName(), feet, edge);
    }

    // ── Pit-trapped fail-safe ────────────────────────────────────────────────

    /** Stops the climb; scaffold walled in on three sides stays to fill the shaft, the rest is released. */
    private void endPitClimb(ServerLevel sl) {
        List<BlockPos> free = new ArrayList<>();
        int plugged = 0;
        for (BlockPos p : pitClimbScaffold) {
            int walls = 0;
            for (Direction d : Direction.Plane.HORIZONTAL) {
                // A neighbour counts as a wall when its shape at that position is not empty.
                if (!sl.m_8055_(p.m_121945_(d)).m_60812_(sl, p.m_121945_(d)).m_83281_()) walls++;
            }
            // Three or more walls means the block sits inside a shaft, so it stays in place as
            // fill.
            if (walls >= 3) {
                plugged++;
                continue;
            }
            free.add(p);
        }
        leaveScaffold(free);
        if (plugged > 0) {
            IWOMod.LOGGER.info(
                "[PlayerMimic] {} left {} block(s) of its climb in the shaft it came up — the hole stays filled",
                getLogName(), plugged);
        }
        pitClimbScaffold.clear();
        pitClimb = null;
        climbWallDir = null;
        // trapBestY goes back to Integer.MIN_VALUE so the next pit check treats the current height
        // as a new best and starts counting from zero.
        trapBestY = Integer.MIN_VALUE;
        climbFromY = Integer.MIN_VALUE;
        if (escapeDig.active()) escapeDig.cancel(sl, this);
    }

    private void tickTrappedEscape() {
        if (!(this.m_9236_() instanceof ServerLevel sl)) return;
        // Near its own mine shaft the escape waits until the watchdog has seen
        // the mimic stuck.
        boolean atOwnMineShaft = getMinePos() != null
            && !ravineTrapped && m_20183_().m_123314_(getMinePos(), 24.0);
        // Any of these conditions ends a climb in progress at once, on every tick, not only on
        // check ticks.
        if (isCaptive() || m_21525_()
            || miningExemptionHolds()
            || (atOwnMineShaft && watchdogTimer < 400 && watchdogConsecutiveStuck == 0)
            || isPenningNow() || isFightingNow()
            || standingWithEmployer() || buildHold > 0) {
            endPitClimb(sl);
            trapTicks = 0;
            return;
        }

        // A climb is in progress.
        if (pitClimb != null) {
            BlockPos feet = m_20183_();

            // Climbing along a natural wall: aim for the top of that wall if it
            // is higher than the rim and within 32 blocks of the start.
            int stopAt = rimHeight(sl, feet);
            if (climbWallDir != null && climbFromY != Integer.MIN_VALUE) {
                BlockPos wc = feet.m_121945_(climbWallDir);
                int wallTop = BuilderHelpers.solidGroundY(
                    sl, wc.m_123341_(), wc.m_123343_());
                // Example: climb started at Y 40, rim at 50, wall top at 60 gives stopAt 61, since
                // 61-40=21 is within 32. With a wall top at 75, 76-40=36 is too far, so the rim
                // stays the target.
                if (wallTop + 1 > stopAt
                        && wallTop + 1 - climbFromY <= 32
                        && !BuilderHelpers.isPlayerBuilt(sl.m_8055_(
                            new BlockPos(wc.m_123341_(), wallTop, wc.m_123343_())))) {
                    stopAt = wallTop + 1;
                }
            }
            // More than four blocks above where the climb meant to stop.
            boolean overTheRim = climbWallDir != null && climbFromY != Integer.MIN_VALUE
                              && feet.m_123342_() > stopAt + 4;
            // The climb goes on only while within 32 blocks of where it started; past that, or
            // more than four blocks over the target, it falls through to giving up.
            if (!overTheRim
                    && (climbFromY == Integer.MIN_VALUE || feet.m_123342_() - climbFromY <= 32)) {
                Direction exit;
                if (climbWallDir != null) {
                    // Once out of the hole, step out toward the climbed wall.
                    boolean out = isOutOfTheHole(sl, feet);
                    exit = out && isFlatExitTo(sl, feet, climbWallDir) ? climbWallDir : null;
                    // Otherwise any flat side that leads out.
                    if (exit == null && out) {
                        Direction fe = flatExitDir(sl, feet);
                        if (fe != null && canWalkOut(sl, feet)) exit = fe;
                    }
                } else {
                    // Pillaring straight up: take a flat exit unless still
                    // walled in with no way to walk out.
                    Direction fe = flatExitDir(sl, feet);
                    exit = (fe != null && (!hasHighWall(sl, feet) || canWalkOut(sl, feet))) ? fe : null;
                }
                if (exit != null) {
                    endPitClimb(sl);
                    trapTicks = 0;
                    stepOut(feet, exit);
                    IWOMod.LOGGER.info("[PlayerMimic] {} climbed out at {} — stepping out {}",
                        getLogName(), feet, exit);
                    return;
                }
                // The climb can go no further.
                if (BuilderHelpers.climbIsStuckBlocked(pitClimb)) {
                    endPitClimb(sl);
                    return;
                }
                // A solid block above the head is dug out before climbing on.
                BlockPos cap = feet.m_6630_(2);
                BlockState capSt = sl.m_8055_(cap);
                // Only a block with no fluid that is not protected is dug. An unbreakable one ends
                // the climb instead of stalling it.
                if (capSt.m_280296_() && capSt.m_60819_().m_76178_()
                        && !BuilderHelpers.isProtectedBlock(capSt)) {
                    if (!escapeCanClear(sl, cap, capSt)) { endPitClimb(sl); return; }
                    if (escapeDig.active() && !cap.equals(escapeDig.target())) {
                        escapeDig.cancel(sl, this);   // the target changed
                    }
                    // Stand still, centred on the block, while digging.
                    if (!escapeDig.active()) escapeDig.begin(cap);
                    m_21573_().m_26573_();
                    m_20256_(m_20184_().m_82542_(0.0, 1.0, 0.0));
                    if (m_20096_()) m_6034_(feet.m_123341_() + 0.5, m_20186_(), feet.m_123343_() + 0.5);
                    escapeDig.tick(sl, this);
                    return;
                }
                m_21573_().m_26573_();
                m_20256_(m_20184_().m_82542_(0.0, 1.0, 0.0));
                if (m_20096_()) m_6034_(feet.m_123341_() + 0.5, m_20186_(), feet.m_123343_() + 0.5);
                BuilderHelpers.tickPillarClimb(sl, this, pitClimb, pitClimbScaffold, 8);
                return;
            }
            // Climbed too far without getting out: give up.
            IWOMod.LOGGER.warn(
                "[PlayerMimic] {} has pillared {} blocks up from {} without getting out "
              + "— abandoning the climb ({})",
                getLogName(), feet.m_123342_() - climbFromY, climbFromY,
                overTheRim ? "already over the rim at " + stopAt
                                + " — the " + climbWallDir + " wall is a cliff"
                           : "the rim reading was wrong");
            // Remember where the climb gave up so it is not retried right away.
            climbGiveUpY = feet.m_123342_();
            // 20 * 60 = 1200 ticks.
            climbBlockUntil = sl.m_46467_() + 20 * 60;   // one minute
            endPitClimb(sl);
            climbFromY = Integer.MIN_VALUE;
            return;
        }

        // Pit detection runs once every 16 ticks, eight ticks after the perch check, so the two
        // never run in the same tick. A climb in progress (above) is driven every tick.
        if ((f_19797_ & 15) != 8) return;   // offset from the perch check's tick
        BlockPos feet = m_20183_();

        // trapBestY starts at Integer.MIN_VALUE, so the first check always lands here. Any rise
        // resets the trap count, so a mimic that keeps gaining height never acts.
        if (feet.m_123342_() > trapBestY) {
            // New highest point: still making progress, reset the trap state.
            trapBestY = feet.m_123342_();
            trapLastPos = feet;
            trapTicks = 0;
            pitFlatTries = 0;
            return;
        }
        trapLastPos = feet;

        if (!m_20096_() || m_20069_()) return;

        // A way up is either an open shaft or natural terrain that can be dug.
        boolean shaft = openShaftAbove(sl, feet);
        boolean digRoof = !shaft && diggableRoofAbove(sl, feet);
        boolean climbable = shaft || digRoof;
        boolean walled = hasHighWall(sl, feet);
        if (walled && climbable) {
            IWOMod.LOGGER.info(
                "[PlayerMimic] {} pit-check at {}: openShaftAbove={} digRoof={} highWall={} "
              + "flatExit={} trapTicks={}",
                getLogName(), feet, shaft, digRoof, walled, flatExitDir(sl, feet), trapTicks);
        }

        // Resetting trapBestY makes the next check start the trap state from scratch.
        if (!climbable) {
            // No way up it may take: nothing to climb.
            trapTicks = 0;
            trapBestY = Integer.MIN_VALUE;
            pitFlatTries = 0;
            return;
        }
        if (!walled) {
            trapTicks = 0;   // not walled in — not a pit
            trapBestY = Integer.MIN_VALUE;
            pitFlatTries = 0;
            return;
        }

        // ~5s at the bottom of the pit before acting.
        trapTicks += 16;
        if (trapTicks < 96) return;
        trapTicks = 0;

        Direction exit = flatExitDir(sl, feet);
        // A flat exit already tried twice doesn't lead out: climb instead.
        if (exit != null && pitFlatTries >= 2) {
            IWOMod.LOGGER.info(
                "[PlayerMimic] {} has walked out {} {} time(s) at {} and is still in the pit "
              + "— climbing instead", getLogName(), exit, pitFlatTries, feet);
            exit = null;
            pitFlatTries = 0;
        }
        if (exit != null) {
            // The attempt is counted before canWalkOut and canReachSurface are checked, so two
            // checks where the walk-out is refused also switch the mimic to climbing.
            pitFlatTries++;
            // Only walk out if that actually leads to the surface.
            if (canWalkOut(sl, feet) && canReachSurface(sl, feet)) {
                stepOut(feet, exit);
                IWOMod.LOGGER.info(
                    "[PlayerMimic] {} wedged at {} with an opening {} — walking out that way",
                    getLogName(), feet, exit);
            }
            return;
        }

        if (!climbAllowedHere(sl, feet)) {
            IWOMod.LOGGER.info(
                "[PlayerMimic] {} will not pillar again at {} — a climb already gave up "
              + "near this height; it has to come down first", getLogName(), feet);
            return;
        }
        // Start pillaring straight up from here.
        pitClimb = new BuilderHelpers.PillarState();
        // climbFromY anchors the 32-block limits used while climbing.
        climbFromY = feet.m_123342_();
        climbWallDir = null;
        IWOMod.LOGGER.info("[PlayerMimic] {} trapped in a pit at {} — climbing out (pillaring up)",
            getLogName(), feet);
    }

    /** The feet are less than four blocks below the rim height. */
    private static boolean isOutOfTheHole(ServerLevel sl, BlockPos feet) {
        // Example: rim at 64 and feet at 61 gives 3, so the mimic is out; feet at 60 gives 4, so
        // it is still in the hole.
        return rimHeight(sl, feet) - feet.m_123342_() < 4;
    }

    /** True when the block in d has room for body and head and solid, dry footing. */
    private static boolean isFlatExitTo(ServerLevel sl, BlockPos feet, Direction d) {
        BlockPos stand = feet.m_121945_(d);
        BlockState body = sl.m_8055_(stand);
        BlockState head = sl.m_8055_(stand.m_7494_());
        BlockState floor = sl.m_8055_(stand.m_7495_());
        return (body.m_60795_() || body.m_247087_())
            && (head.m_60795_() || head.m_247087_())
            && floor.m_280296_() && floor.m_60819_().m_76178_();
    }

    /** Walk two blocks out through the opening. */
    private void stepOut(BlockPos feet, Direction exit) {
        // The target is the centre of the block two steps out, e.g. x 10 facing +x gives 12.5.
        m_21573_().m_26519_(feet.m_123341_() + exit.m_122429_() * 2 + 0.5,
            feet.m_123342_(), feet.m_123343_() + exit.m_122431_() * 2 + 0.5, 1.0);
    }

    /** First horizontal side with room for body and head and solid, dry footing. */
    private static Direction flatExitDir(ServerLevel sl, BlockPos feet) {
        // The first side in HORIZONTAL order wins; what lies beyond each side plays no part in the
        // choice.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos stand = feet.m_121945_(d);
            BlockState body = sl.m_8055_(stand);
            BlockState head = sl.m_8055_(stand.m_7494_());
            BlockState floor = sl.m_8055_(stand.m_7495_());
            if ((body.m_60795_() || body.m_247087_())
                    && (head.m_60795_() || head.m_247087_())
                    && floor.m_280296_() && floor.m_60819_().m_76178_()) {
                return d;
            }
        }
        return null;
    }

    /** At least three of the four neighbours are solid one block above the feet. */
    private static boolean hasHighWall(ServerLevel sl, BlockPos feet) {
        int walls = 0;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            // Checks each neighbour at head height, one above the feet.
            if (sl.m_8055_(feet.m_121945_(d).m_6630_(1)).m_280296_()) walls++;
        }
        return walls >= 3;
    }

    /** True when the blocks two to four above the feet are all open. */
    private static boolean openShaftAbove(ServerLevel sl, BlockPos feet) {
        // Starts at 2 because the feet and head cells are the body's own space. Cells with the tag
        // also count as open.
        for (int dy = 2; dy <= 4; dy++) {
            BlockState st = sl.m_8055_(feet.m_6630_(dy));
            if (!st.m_60795_() && !st.m_247087_()
                    && !st.m_204336_(BlockTags.f_13035_)) return false;
        }
        return true;
    }

    /**
     * True when the first solid block two to four above the feet is natural
     * terrain that the escape may dig through.
     */
    private static boolean diggableRoofAbove(ServerLevel sl, BlockPos feet) {
        for (int dy = 2; dy <= 4; dy++) {
            BlockPos p = feet.m_6630_(dy);
            BlockState st = sl.m_8055_(p);
            // Only the first blocking cell decides; a diggable block behind one that can't be dug
            // is never considered.
            if (st.m_60795_() || st.m_247087_()
                    || st.m_204336_(BlockTags.f_13035_)) continue;
            return isDiggableTerrain(st) && escapeCanClear(sl, p, st);
        }
        return false;
    }

    private static boolean isDiggableTerrain(BlockState st) {
        return st.m_204336_(BlockTags.f_13061_)
            || st.m_204336_(BlockTags.f_144274_)
            || st.m_204336_(BlockTags.f_13029_)
            || st.m_60734_() == Blocks.f_49994_;
    }

    /** The block is not unbreakable. */
    private static boolean escapeCanClear(ServerLevel sl, BlockPos pos, BlockState st) {
        return st.m_60800_(sl, pos) >= 0f;
    }

    /** A readable summary of what the escape checks see and what they would do. */
    public String escapeReport() {
        if (!(this.m_9236_() instanceof ServerLevel sl)) return "not on a server level";
        BlockPos feet = m_20183_();
        boolean shaft = openShaftAbove(sl, feet);
        boolean digRoof = !shaft && diggableRoofAbove(sl, feet);
        boolean wall = hasHighWall(sl, feet);
        Direction exit = flatExitDir(sl, feet);
        boolean climbing = pitClimb != null;
        // Standing on the ground under an open shaft: look for a nearby wall to climb.
        Direction ravineWall = (shaft && m_20096_() && !m_20069_())
            ? nearestWallDir(sl, feet, 8) : null;
        // walkOut is true whenever no ravine wall was found, so canReachSurface is only consulted
        // when a wall exists.
        boolean walkOut = ravineWall == null || canReachSurface(sl, feet);
        String verdict;
        // The first matching case wins, so water and being off the ground hide every other
        // reading.
        if (m_20069_())                   verdict = "in water — water escape handles this, not the pit climb";
        else if (!m_20096_())             verdict = "not on the ground (falling) — waits until it lands";
        else if (!shaft && !digRoof)      verdict = "roofed by a build (or no shaft) — use the door, won't dig";
        else if (wall && exit != null)    verdict = "a flat way out is " + exit + " — walks out that side";
        else if (wall && digRoof)         verdict = "roofed by natural terrain — mines the ceiling and pillars up (cave escape)";
        else if (wall)                    verdict = "walled in, open shaft above — pillars straight up";
        else if (ravineWall != null && !walkOut)
                                          verdict = "boxed in an open ravine — walks to the " + ravineWall + " wall to climb out";
        else                              verdict = "open / can walk out — nothing to escape";
        return String.format(
            "feet=%s onGround=%s inWater=%s | shaft=%s digRoof=%s highWall=%s flatExit=%s | "
          + "ravineWall=%s canReachSurface=%s | climbing=%s trapTicks=%d%n  → %s",
            feet, m_20096_(), m_20069_(), shaft, digRoof, wall, exit, ravineWall, walkOut,
            climbing, trapTicks, verdict);
    }
}
