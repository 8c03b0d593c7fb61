package com.lannoto.insanitywithothers.common.entity;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.building.Approach;
import com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers;
import com.lannoto.insanitywithothers.common.entity.building.BuildingAtlas;
import com.lannoto.insanitywithothers.common.entity.building.KnownBuilding;
import com.lannoto.insanitywithothers.common.entity.building.Stairway;

import java.util.ArrayDeque;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;

/**
 * Ground navigation for a mimic: when a goal cannot be reached by a plain path it looks for a way
 * into the building there, takes stairs between floors of known buildings, and tries detours when
 * it stops getting nearer a far goal.
 */
public class MimicNavigation extends GroundPathNavigation {

    /** How close counts as arrived while walking a way in. */
    private static final double LEG_DONE = 1.5;
    /** Ticks between opening nearby doors while moving. */
    private static final int DOOR_EVERY = 4;
    /** Ticks between checks whether it stands in a building worth learning. */
    private static final int LEARN_EVERY = 60;

    private final PlayerMimic mimic;
    /** Finds and walks a way into the building around the wanted goal. */
    private final Approach approach = new Approach();

    /** The goal it is looking for a way into, and the speed to walk at. */
    private BlockPos wanted = null;
    private double wantedSpeed = 1.0;

    /** True while looking for a way into a building. */
    private boolean seeking = false;
    /** True while the approach drives the navigation itself (so stopping the path keeps the goal). */
    private boolean driving = false;
    /** Set when the last way-in search gave up; cleared when a new search starts. */
    private boolean noWayIn = false;

    private int doorTimer = 0;
    private int learnTimer = 0;

    /** Throttle the "no building there" note. */
    private BlockPos lastDeclined = null;
    private long lastDeclinedAt = 0L;

    /** A goal it found no way into, left alone until refusedUntil. */
    private BlockPos refusedPos = null;
    private long refusedUntil = 0L;
    /** Ticks a goal with no way in is left alone. */
    private static final int NO_WAY_IN_REST = 2400;

    public MimicNavigation(PlayerMimic mimic, Level level) {
        super(mimic, level);
        this.mimic = mimic;
    }

    /** Searches with the mimic's own range. */
    protected Path m_26551_(Set<BlockPos> targets, int regionOffset, boolean offsetUpward, int accuracy) {
        // Uses the mimic's own search range instead of the default one.
        return m_148222_(targets, regionOffset, offsetUpward, accuracy, (float) mimic.navSearchRange());
    }

    /* ---- progress toward a far goal; when it stalls, a detour is tried ---- */

    private BlockPos farDest = null;
    /** Best distance to farDest so far, and the tick it was reached. */
    private double farBest = Double.MAX_VALUE;
    private long farBestAt = 0L;
    /** The current detour point, and the tick it is given up on. */
    private BlockPos detour = null;
    private long detourUntil = 0L;
    /** Recent detour points, so the same one is not picked again. */
    private final ArrayDeque<BlockPos> triedDetours = new ArrayDeque<>();

    private static final long FAR_STALL = 300L, DETOUR_FOR = 600L;
    private static final int DETOUR_R = 20;

    /**
     * When it has got no nearer {@code dest} for FAR_STALL ticks, picks a detour and walks there.
     * Returns null to keep the plain path.
     */
    private Path farDetour(BlockPos dest) {
        long now = mimic.m_9236_().m_46467_();
        BlockPos here = mimic.m_20183_();
        double d = Math.sqrt(here.m_123331_(dest));
        // A new far goal restarts progress tracking and forgets the old detours.
        if (farDest == null || !farDest.equals(dest)) {
            farDest = dest.m_7949_();
            farBest = d;
            farBestAt = now;
            detour = null;
            triedDetours.clear();
        } else if (d < farBest - 2.0) {
            // Only real progress counts.
            farBest = d;
            farBestAt = now;
        }
        if (detour != null) {
            double dx = detour.m_123341_() + 0.5 - mimic.m_20185_(), dz = detour.m_123343_() + 0.5 - mimic.m_20189_();
            // 6.25 is 2.5 blocks squared. Reaching the detour or running out of time restarts the
            // stall clock, so another detour is not picked at once.
            if (dx * dx + dz * dz < 6.25 || now > detourUntil) {
                detour = null;
                farBestAt = now;
            } else {
                // Keep walking to the current detour.
                Path cur = m_26570_();
                // Reuses the running path while it still leads to the detour instead of planning
                // again.
                if (cur != null && !cur.m_77392_() && detour.equals(cur.m_77406_())) return cur;
                Path p = m_7864_(detour, 1);
                if (p != null) return p;
                detour = null;
            }
        }
        if (now - farBestAt < FAR_STALL) return null;
        // Restarting the clock here means a fresh pick waits another FAR_STALL, 300 ticks or 15
        // seconds, even if none was found.
        farBestAt = now;
        BlockPos pick = findDetour(here, dest, d);
        if (pick == null) return null;
        detour = pick;
        detourUntil = now + DETOUR_FOR;
        triedDetours.addLast(pick);
        while (triedDetours.size() > 6) triedDetours.removeFirst();
        IWOMod.LOGGER.info("[Nav] {} has got no nearer {} ({} away) in {}s — going round by {}",
                mimic.getBaseName(), dest.m_123344_(), (int) d, FAR_STALL / 20, pick.m_123344_());
        return m_7864_(pick, 1);
    }

    /**
     * Samples eight headings at DETOUR_R and picks the reachable end nearest {@code dest}, skipping
     * ends that barely move it, ones already tried, and ones much farther from dest than here.
     */
    private BlockPos findDetour(BlockPos here, BlockPos dest, double fromHere) {
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        // A random first heading varies which of equally good ends wins, since only a strictly
        // smaller distance replaces the best.
        int start = mimic.m_217043_().m_188503_(8);
        for (int k = 0; k < 8; k++) {
            // Headings are 45 degrees apart. At 45 degrees, for example, the probe sits 14 blocks
            // along each of x and z, since 20 times cos 45 is about 14.14.
            double a = ((start + k) % 8) * (Math.PI / 4);
            BlockPos probe = new BlockPos(
                    here.m_123341_() + (int) Math.round(Math.cos(a) * DETOUR_R), here.m_123342_(),
                    here.m_123343_() + (int) Math.round(Math.sin(a) * DETOUR_R));
            if (!mimic.m_9236_().m_46749_(probe)) continue;
            // The path may stop short of the probe, so its end node is what gets scored.
            Path p = m_7864_(probe, 3);
            if (p == null || p.m_77395_() == null) continue;
            BlockPos end = p.m_77395_().m_77288_();
            double ex = end.m_123341_() - here.m_123341_(), ez = end.m_123343_() - here.m_123343_();
            // 64 is 8 blocks squared, measured across only.
            if (ex * ex + ez * ez < 64.0) continue; // still here
            boolean tried = false;
            for (BlockPos t : triedDetours) {
                double tx = t.m_123341_() - end.m_123341_(), tz = t.m_123343_() - end.m_123343_();
                // An end within 6 blocks across of a recent detour counts as already tried.
                if (tx * tx + tz * tz < 36.0) { tried = true; break; }
            }
            if (tried) continue;
            double toDest = Math.sqrt(end.m_123331_(dest));
            // A detour may lead up to 24 blocks farther from dest than the mimic stands now.
            if (toDest > fromHere + 24.0) continue;
            if (toDest < bestScore) { bestScore = toDest; best = end.m_7949_(); }
        }
        return best;
    }

    /** True while looking for a way into a building. */
    public boolean isSeekingWayIn() {
        return seeking;
    }

    public boolean foundNoWayIn() {
        return noWayIn || (seeking && approach.gaveUp());
    }

    /** Only on the server and while it has no target. */
    private boolean maySeekDoors() {
        return mimic.m_5448_() == null && mimic.m_9236_() instanceof ServerLevel;
    }

    @Override
    public boolean m_26519_(double x, double y, double z, double speed) {
        // Recorded before any branch, so parkour and askedWithin see every request, even ones that
        // never start a way-in search.
        lastAsked = BlockPos.m_274561_(x, y, z);
        lastAskedAt = mimic.m_9236_().m_46467_();
        if (!maySeekDoors()) {
            clear();
            return super.m_26519_(x, y, z, speed);
        }
        BlockPos dest = BlockPos.m_274561_(x, y, z);

        // Already filling in this very goal? Let it keep going.
        if (seeking && dest.equals(wanted)) {
            wantedSpeed = speed;
            return true;
        }

        Path path = m_7864_(dest, 1);
        if (path == null) { clear(); return false; }
        if (path.m_77403_()) {
            // The path reaches the goal — use it as it is.
            clear();
            return super.m_26536_(path, speed);
        }
        // Beyond the search range: walk what it can, detouring when it stops getting nearer.
        double range = mimic.navSearchRange();
        // Squared distance is compared with the squared range to avoid a root.
        if (mimic.m_20183_().m_123331_(dest) > range * range) {
            clear();
            Path round = farDetour(dest);
            return super.m_26536_(round != null ? round : path, speed);
        }
        // Inside the range, far tracking is dropped, so leaving the range again starts fresh.
        farDest = null;

        // On another floor of a known building: go by the stairs if that path reaches.
        BlockPos step = stairStep(dest);
        // A step equal to dest means the stairs add nothing.
        if (step != null && !step.equals(dest)) {
            Path viaStairs = m_7864_(step, 1);
            if (viaStairs != null && viaStairs.m_77403_()) {
                clear();
                return super.m_26536_(viaStairs, speed);
            }
        }

        // No building there to get into: walk as far as the path goes.
        if (!Approach.looksLikeSomewhereToGetInto((ServerLevel) mimic.m_9236_(), dest)) {
            long now = mimic.m_9236_().m_46467_();
            // Notes only a goal different from the last one noted, and at most once per 200 ticks.
            if (!dest.equals(lastDeclined) && now - lastDeclinedAt > 200L) {
                lastDeclined = dest;
                lastDeclinedAt = now;
                IWOMod.LOGGER.info("[Nav] {} cannot path to {} — but there is no building there to find a way into, so it walks as far as it can",
                        mimic.getBaseName(), dest.m_123344_());
            }
            clear();
            return super.m_26536_(path, speed);
        }
        // A goal within 3 blocks of one that had no way in just walks the plain path until
        // refusedUntil passes.
        if (refusedPos != null && refusedPos.m_123314_(dest, 3) && mimic.m_9236_().m_46467_() < refusedUntil) {
            clear();
            return super.m_26536_(path, speed);
        }

        // Otherwise look for a way in.
        if (!dest.equals(wanted)) { wanted = dest; approach.reset(); }
        wantedSpeed = speed;
        seeking = true;
        noWayIn = false;
        // Returns true without setting a path; the approach walks it from m_7638_ on later ticks.
        return true;
    }

    /**
     * The next stair step toward {@code dest} when it is on another floor of a known building
     * (the one holding dest, else the one it stands in); null otherwise.
     */
    private BlockPos stairStep(BlockPos dest) {
        if (!(mimic.m_9236_() instanceof ServerLevel sl)) return null;
        // A height difference under two blocks counts as the same floor.
        if (Math.abs(dest.m_123342_() - mimic.m_146904_()) < 2) return null;
        BuildingAtlas atlas = BuildingAtlas.get(sl);
        KnownBuilding b = atlas.containing(sl, dest);
        if (b == null) b = atlas.containing(sl, mimic.m_20183_());
        if (b == null) return null;
        return Stairway.nextStepTo(sl, b, mimic.m_20183_(), dest);
    }

    @Override
    public boolean m_5624_(Entity entity, double speed) {
        if (entity == null) return false;
        return m_26519_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), speed);
    }

    @Override
    public void m_7638_() {
        // Open doors nearby every few ticks while moving.
        if (!m_26571_() && --doorTimer <= 0 && mimic.m_9236_() instanceof ServerLevel sl) {
            doorTimer = DOOR_EVERY;
            BuilderHelpers.openNearbyDoors(sl, mimic, 2);
        }

        // Now and then, learn the building it stands in.
        if (--learnTimer <= 0 && mimic.m_9236_() instanceof ServerLevel sl) {
            learnTimer = LEARN_EVERY;
            learnHere(sl);
        }

        // Parkour may take over the movement this tick.
        if (mimic.m_9236_() instanceof ServerLevel psl) {
            BlockPos aim = wanted != null ? wanted : targetOfPath();
            BlockPos asked = lastAsked != null ? lastAsked : aim;
            // Spots already reached are dropped so parkour does not chase them. The way-in goal
            // wins over the last asked spot.
            if (aim != null && arrived(aim)) aim = null;
            if (asked != null && arrived(asked)) asked = null;
            if (aim == null) aim = asked;
            // When parkour takes the tick, the approach and the base navigation tick are skipped.
            if (aim != null && Parkour.tick(mimic, psl, aim, asked != null ? asked : aim,
                    Parkour.isRunning(mimic, f_26497_))) return;
        }

        if (seeking && wanted != null && mimic.m_9236_() instanceof ServerLevel level) {
            // While the approach drives, any stop it makes goes through m_26573_ with driving set,
            // so the goal survives. The finally block resets the flag even if the approach throws.
            driving = true;
            try {
                if (!maySeekDoors()) {
                    clear();
                } else if (approach.to(level, mimic, wanted, wantedSpeed, LEG_DONE)) {
                    clear();            // reached the thing it was headed for
                } else if (approach.gaveUp()) {
                    IWOMod.LOGGER.info("[Nav] {} found no way in to {}", mimic.getBaseName(), wanted.m_123344_());
                    // No way in: leave this goal alone for a while.
                    refusedPos = wanted.m_7949_();
                    // 2400 ticks is two minutes at 20 ticks a second.
                    refusedUntil = level.m_46467_() + NO_WAY_IN_REST;
                    noWayIn = true;
                    clear();
                }
            } finally {
                driving = false;
            }
        }
        super.m_7638_();
    }

    /** End of the current path, else the last asked spot. */
    private BlockPos targetOfPath() {
        Path p = m_26570_();
        if (p != null && !p.m_77392_()) {
            Node end = p.m_77395_();
            if (end != null) return new BlockPos(end.f_77271_, end.f_77272_, end.f_77273_);
        }
        return lastAsked;
    }

    /** Where it was last sent to walk, and the tick it was sent. */
    private BlockPos lastAsked;
    /**
     * Half of Long.MIN_VALUE keeps the subtraction in askedWithin from overflowing before the
     * first request.
     */
    private long lastAskedAt = Long.MIN_VALUE / 2;

    public BlockPos askedWithin(int ticks) {
        return lastAsked != null && mimic.m_9236_().m_46467_() - lastAskedAt <= ticks ? lastAsked : null;
    }

    /** Within about a block and a half across and at the same height. */
    private boolean arrived(BlockPos p) {
        double dx = p.m_123341_() + 0.5 - mimic.m_20185_();
        double dz = p.m_123343_() + 0.5 - mimic.m_20189_();
        // 2.5 is about 1.58 blocks squared. Height must match within 0.6.
        return dx * dx + dz * dz < 2.5 && Math.abs(p.m_123342_() - mimic.m_20186_()) < 0.6;
    }

    @Override
    public void m_26573_() {
        // Keep the goal when the approach itself stops the path.
        if (!driving) clear();
        super.m_26573_();
    }

    /** Records a roofed spot as a building if the atlas does not know it yet. */
    private void learnHere(ServerLevel level) {
        BlockPos at = mimic.m_20183_();
        BlockPos roof = at.m_6630_(2);
        // Two blocks above the feet with an empty collision shape means no roof.
        if (level.m_8055_(roof).m_60812_(level, roof).m_83281_()) return; // nothing overhead
        BuildingAtlas atlas = BuildingAtlas.get(level);
        if (atlas.knows(at)) return;
        atlas.learn(level, at, "a building");
    }

    /** Drops the way-in search. */
    private void clear() {
        // wanted is only set together with seeking, so returning early here leaves nothing stale.
        if (!seeking) return;
        seeking = false;
        wanted = null;
        approach.reset();
    }
}
