package com.lannoto.insanitywithothers.common.entity.building;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.Vehicles;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * Walks a mimic to a spot, working out a way into or out of buildings on the
 * way: a door it knows or finds nearby, a corner round a building that stands
 * in the way, a boat across water, and failing those a ring round the
 * destination looking for a way in.
 *
 * <p>{@link #to} aims it at a destination and is called every tick until it
 * arrives; a new destination resets the state.
 */
public class Approach {

    /** Which part of the approach it is on. */
    public enum Leg {
        DIRECT("straight at it"),
        TO_DOOR("round to the door"),
        THROUGH_DOOR("through the doorway"),
        INSIDE("inside, on to the spot"),
        ROUND("round the outside, looking for a way in"),
        GIVEN_UP("no way in");

        public final String what;
        Leg(String what) { this.what = what; }
    }

    /** Standing still this long, and it is not going to move. */
    private static final int STALL = 40;
    /** The base budget for a leg, in ticks. */
    private static final int DOOR_PATIENCE = 200;
    /** The budget for stepping through a doorway. */
    private static final int DOOR_CROSS_PATIENCE = 40;
    /** Extra leg budget per block of distance. */
    private static final int TICKS_PER_BLOCK = 12;
    private static final int MAX_DOOR_BUDGET = 1200;

    private int tripTicks = 0;
    /** A whole trip that takes longer than this is given up on. */
    private static final int MAX_TRIP = 2400;

    /** How far round the destination to scan for a door. */
    private static final int DOOR_SCAN = 16;
    /** A failed scan is re-run this often, not every tick — see {@link #scanCool}. */
    private static final int SCAN_COOLDOWN = 20;

    /** The ring round the destination: first radius, last radius, points. */
    private static final int RING_R = 7;
    private static final int RING_MAX = 22;
    private static final int RING_N = 8;
    /** How close counts as having reached a waypoint. */
    private static final double LEG_ARRIVE = 1.6;

    /** How long to rest after giving up before trying again. */
    private static final int GIVE_UP_REST = 400;

    /** Refused routes in a row before escalating. */
    private static final int REFUSALS = 2;

    /** Strikes a door gets before it is written off while going through it. */
    private static final int CROSS_STRIKES = 4;

    /** Strikes a door gets before it is written off on the way to it. */
    private static final int STRIKES = 2;
    /** Ticks a direct leg may go without getting closer to the spot. */
    private static final int NO_GAIN = 200;

    private final Chokepoint queue = new Chokepoint();

    /** True while it is steering a boat to the destination. */
    private boolean sailing = false;

    private Leg leg = Leg.DIRECT;
    private BlockPos waypoint = null;
    private BlockPos door = null;          // the door on the planned way in
    private BlockPos inside = null;        // where to stand once through it
    private Vec3 lastPos = null;

    private int idleTicks = 0;
    private int legTicks = 0;

    /**
     * -1 means the ring has not started for this destination.
     */
    private int ringStep = -1;
    private int ringFrom = 0;
    /** Ticks to wait before re-scanning the nearby doors, after one that found none. */
    private int scanCool = 0;

    private int reports = 0;
    private boolean verbose = false;
    /** Multiplier on every patience limit. */
    private int slack = 1;
    private int legBudget = DOOR_PATIENCE;
    /** True while the door leg is a way out rather than a way in. */
    private boolean leaving = false;
    /**
     * Ticks left during which a building it has just stepped out of is not treated as one it is
     * standing in.
     */
    private int justLeft = 0;
    private static final int LEFT_GRACE = 100;
    /** The building the last refused route went back into. */
    private KnownBuilding blocker = null;
    private int refusals = 0;
    /** The best distance to the spot this leg, and how many ticks since it improved. */
    private double bestDistSq = Double.MAX_VALUE;
    private int noGainTicks = 0;
    /** Why the navigator last said no, for the report. */
    private String lastRefusal = "the way is blocked";

    /** Whether the written-off doors have already been forgotten once for this destination. */
    private boolean secondChance = false;

    /** The destination the leg state is for. */
    private BlockPos aimedAt = null;

    /** Doors already proven unusable for this destination. */
    private final Set<BlockPos> writtenOff = new HashSet<>();
    /**
     * Failures per door so far, for this destination.
     */
    private final Map<BlockPos, Integer> strikes = new HashMap<>();

    /** Forget everything; for a new journey. */
    public void reset() {
        queue.clear();
        sailing = false;
        leg = Leg.DIRECT;
        leaving = false;
        justLeft = 0;
        blocker = null;
        waypoint = null;
        door = null;
        inside = null;
        lastPos = null;
        idleTicks = 0;
        legTicks = 0;
        tripTicks = 0;
        bestDistSq = Double.MAX_VALUE;
        noGainTicks = 0;
        ringStep = -1;
        ringFrom = 0;
        scanCool = 0;
        refusals = 0;
        secondChance = false;
        aimedAt = null;
        writtenOff.clear();
        strikes.clear();
    }

    /** Log every step, not one in four. */
    public Approach loud() { verbose = true; return this; }

    /** Give it more time before it says it is stuck. */
    public Approach patient(int factor) { slack = Math.max(1, factor); return this; }

    /** What it is doing now. */
    public Leg leg() { return leg; }

    /** True while this walk is going round a building looking for a way in. */
    public boolean circling() { return leg == Leg.ROUND; }

    /** It has found no way in and is resting before trying again. */
    public boolean gaveUp() { return leg == Leg.GIVEN_UP; }

    /** The door on the planned way, if any. */
    public BlockPos door() { return door; }

    /**
     * Walk to {@code dest}, dropping the leg state first if the destination
     * changed. Returns true on arrival.
     */
    public boolean to(ServerLevel level, PlayerMimic npc, BlockPos dest, double speed, double arrive) {
        // A null destination keeps the state, and tick returns false.
        if (dest != null && !dest.equals(aimedAt)) {
            reset();
            aimedAt = dest;
        }
        return tick(level, npc, dest, speed, arrive);
    }

    public boolean tick(ServerLevel level, PlayerMimic npc, BlockPos dest, double speed, double arrive) {
        if (dest == null) return false;

        if (npc.m_20183_().m_123314_(dest, arrive)) {
            if (verbose) IWOMod.LOGGER.info("[Approach] {} ARRIVED at {} (last leg: {})",
                    npc.getBaseName(), dest.m_123344_(), leg.name());
            // Clearing aimedAt on arrival means the same destination, asked for again, starts
            // fresh.
            reset();
            return true;
        }
        if (leg == Leg.GIVEN_UP) {
            // Rest, then forget and try again.
            if (++idleTicks > GIVE_UP_REST) reset();
            return false;
        }

        // 2400 ticks is the 120 seconds the log reports.
        if (++tripTicks > MAX_TRIP) {
            IWOMod.LOGGER.info("[Approach] {} has been trying to reach {} for {}s without getting there " +
                    "— giving up on the way in (last leg: {})",
                    npc.getBaseName(), dest.m_123344_(), MAX_TRIP / 20, leg.name());
            leg = Leg.GIVEN_UP;
            waypoint = null;
            idleTicks = 0;
            npc.m_21573_().m_26573_();
            return false;
        }

        // The trip clock has already advanced, so time spent escaping counts against MAX_TRIP.
        if (npc.isEscapingNow()) return false;

        if (sailing) {
            Entity hull = npc.m_20202_();
            if (!Vehicles.isVehicle(hull)) {
                sailing = false;                // it was taken from under her
            } else {
                // Within six blocks it gets off and falls through to the walking logic on this
                // same tick.
                if (npc.m_20183_().m_123314_(dest, 6.0)) {
                    Vehicles.dismount(npc, "the crossing is done");
                    sailing = false;
                } else {
                    Vehicles.steer(hull, Vec3.m_82512_(dest));
                    return false;
                }
            }
        }
        if (npc.m_20159_()) {
            // Riding something it is not steering: nothing to do on foot.
            return false;
        }

        BuilderHelpers.openNearbyDoors(level, npc, 2);
        npc.m_21563_().m_24946_(dest.m_123341_() + 0.5, dest.m_123342_() + 1, dest.m_123343_() + 0.5);

        // Queue at the door while heading for or through it, otherwise at the spot.
        BlockPos pinch = (leg == Leg.TO_DOOR || leg == Leg.THROUGH_DOOR) && door != null ? door : dest;
        if (queue.yield(level, npc, pinch)) return false;

        // These countdowns only run on ticks that get this far, not while queueing, sailing or
        // riding.
        if (scanCool > 0) scanCool--;
        if (justLeft > 0) justLeft--;

        legTicks++;
        // The comparison is on squared distance, so 0.04 means moving more than 0.2 blocks counts
        // as moving.
        if (lastPos == null || npc.m_20182_().m_82557_(lastPos) > 0.04) {
            lastPos = npc.m_20182_();
            idleTicks = 0;
        } else {
            idleTicks++;
        }

        double distSq = npc.m_20275_(dest.m_123341_() + 0.5, dest.m_123342_(), dest.m_123343_() + 0.5);
        // Progress has to beat the best squared distance by more than 0.25. At 10 blocks (100),
        // the next best must be under 99.75, so jitter in place does not reset noGainTicks.
        if (distSq < bestDistSq - 0.25) {
            bestDistSq = distSq;
            noGainTicks = 0;
        } else {
            noGainTicks++;
        }

        // Reached the waypoint of this leg? Move on to the next.
        if (waypoint != null && npc.m_20183_().m_123314_(waypoint, LEG_ARRIVE)) {
            nextLeg(level, npc, dest, speed);
            return false;
        }

        boolean bounded = leg == Leg.TO_DOOR || leg == Leg.THROUGH_DOOR || leg == Leg.ROUND;
        // Door and ring legs get 80 idle ticks, direct and inside legs 40, both scaled by slack.
        int patience = (bounded ? 80 : STALL) * slack;
        int legCap = (leg == Leg.THROUGH_DOOR ? DOOR_CROSS_PATIENCE : legBudget) * slack;
        boolean noGain = leg == Leg.DIRECT && noGainTicks > NO_GAIN;
        // The leg budget only applies to bounded legs. A direct leg is cut short only by idling or
        // by NO_GAIN ticks without getting closer.
        boolean stuck = idleTicks > patience || (bounded && legTicks > legCap) || noGain;
        if (stuck) {
            boolean slow = bounded && legTicks > legCap;
            idleTicks = 0;
            escalate(level, npc, dest, speed, noGain ? "getting no closer"
                    : slow ? "took too long" : "stopped moving");
            return false;
        }

        // Still following a path: let it.
        if (npc.m_21573_().m_26572_()) return false;

        // Only plan from the ground or the water.
        if (!npc.m_20096_() && !npc.m_20069_() && !npc.m_20159_()) return false;

        BlockPos aim = waypoint != null ? waypoint : dest;

        // Standing in a building the destination is not in: get out by a door first.
        if (waypoint == null && justLeft == 0 && (leg == Leg.DIRECT || leg == Leg.TO_DOOR)) {
            KnownBuilding in = BuildingAtlas.get(level).containing(level, npc.m_20183_());
            if (in != null && !in.contains(dest)) {
                if (tryDoor(level, npc, dest)) return false;
                // Inside the wrong building with no usable way out, it stands still this tick
                // instead of taking a route that stays inside.
                npc.m_21573_().m_26573_();
                return false;
            }
        }

        // walk also returns false for a partial route it still walks, so two partial or refused
        // plans in a row escalate.
        if (walk(level, npc, aim, speed, 1)) {
            refusals = 0;
        } else if (++refusals >= REFUSALS) {
            refusals = 0;
            escalate(level, npc, dest, speed, lastRefusal);
        }
        return false;
    }

    /**
     * Navigate, or refuse with a reason in {@link #lastRefusal}. Returns true
     * only for a route that reaches {@code aim}.
     */
    private boolean walk(ServerLevel level, PlayerMimic npc, BlockPos aim, double speed, int accuracy) {
        Path path = npc.m_21573_().m_7864_(aim, accuracy);
        if (path == null) {
            lastRefusal = "the navigator would not plan a route to " + at(aim);
            return false;
        }

        Node end = path.m_77395_();

        if (path.m_77403_()) {
            npc.m_21573_().m_26536_(path, speed);
            blocker = null;
            return true;
        }

        BlockPos endPos = end == null ? null : end.m_77288_();
        KnownBuilding endIn = endPos == null ? null : BuildingAtlas.get(level).containing(level, endPos);

        // A partial route that ends inside a building the aim is not in is not taken.
        if (endIn != null && !endIn.contains(aim)) {
            blocker = endIn;
            lastRefusal = "the best route to " + at(aim) + " goes back inside "
                    + endIn.label() + " (to " + endPos.m_123344_() + ") — not taking it";
            npc.m_21573_().m_26573_();
            return false;
        }

        // A partial route is walked anyway, but still counts as a refusal.
        npc.m_21573_().m_26536_(path, speed);
        lastRefusal = "the best route to " + at(aim) + " stops short"
                + (end == null ? "" : ", at " + endPos.m_123344_());
        return false;
    }

    /**
     * The ground at the corner of the building's expanded footprint that is
     * best for going round it from {@code from} to {@code to}.
     */
    private BlockPos cornerRound(ServerLevel level, KnownBuilding b, BlockPos from, BlockPos to) {
        int pad = 2;
        int minX = b.min().m_123341_() - pad, maxX = b.max().m_123341_() + pad;
        int minZ = b.min().m_123343_() - pad, maxZ = b.max().m_123343_() + pad;
        // The four corners of the footprint, widened by two blocks so the ground checked lies
        // outside the walls.
        int[][] c = {{minX, minZ}, {minX, maxZ}, {maxX, minZ}, {maxX, maxZ}};
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        for (int[] k : c) {
            BlockPos g = groundAt(level, k[0], from.m_123342_(), k[1]);
            if (g == null) continue;
            // The distance still to go counts fully, the distance to reach the corner half. A
            // corner 10 from the target and 6 away scores 13.
            double score = Math.sqrt(g.m_123331_(to)) + 0.5 * Math.sqrt(g.m_123331_(from));
            if (score < bestScore) {
                bestScore = score;
                best = g;
            }
        }
        return best;
    }

    private BlockPos groundAt(ServerLevel level, int x, int nearY, int z) {
        // Upward is tried before downward at each offset. At offset 0 the same cell is checked
        // twice.
        for (int dy = 0; dy <= 3; dy++) {
            BlockPos up = new BlockPos(x, nearY + dy, z);
            if (standable(level, up)) return up;
            BlockPos dn = new BlockPos(x, nearY - dy, z);
            if (standable(level, dn)) return dn;
        }
        return null;
    }

    /** Move to whatever comes after the waypoint just reached. */
    private void nextLeg(ServerLevel level, PlayerMimic npc, BlockPos dest, double speed) {
        npc.m_21573_().m_26573_();
        legTicks = 0;
        bestDistSq = Double.MAX_VALUE;
        noGainTicks = 0;
        refusals = 0;
        switch (leg) {
            case TO_DOOR -> {
                leg = Leg.THROUGH_DOOR;
                waypoint = inside;
                say(npc, "is at the door " + at(door) + " — going through");
            }
            case THROUGH_DOOR -> {
                waypoint = null;
                if (leaving) {
                    // Out. Step a little further away from the door before heading on.
                    BlockPos street = inside;
                    if (street != null && door != null) {
                        // These are unit steps from the door towards the street side. It tries two
                        // blocks beyond that cell, then one.
                        int dx = Integer.signum(street.m_123341_() - door.m_123341_());
                        int dz = Integer.signum(street.m_123343_() - door.m_123343_());
                        BlockPos clear = groundAt(level, street.m_123341_() + dx * 2,
                                street.m_123342_(), street.m_123343_() + dz * 2);
                        if (clear == null) clear = groundAt(level, street.m_123341_() + dx,
                                street.m_123342_(), street.m_123343_() + dz);
                        waypoint = clear;
                    }
                    leg = Leg.DIRECT;
                    leaving = false;
                    blocker = null;
                    justLeft = LEFT_GRACE;
                    // With no clear cell, waypoint is null and the budget falls back to the base.
                    legBudget = budgetFor(npc, waypoint);
                    bestDistSq = Double.MAX_VALUE;
                    noGainTicks = 0;
                    say(npc, waypoint == null
                            ? "is out — on to " + at(dest)
                            : "is out — stepping clear to " + at(waypoint) + ", then " + at(dest));
                } else {
                    leg = Leg.INSIDE;
                    say(npc, "is inside — on to " + at(dest));
                }
            }
            case ROUND -> {
                waypoint = null;
                // At a ring point it looks for a door again from there, then takes the next point.
                escalateWay(level, npc, dest);
            }
            default -> waypoint = null;
        }
    }

    /**
     * Is there water between it and {@code dest}? Sampled along the straight
     * line at its current height.
     */
    private boolean waterBetween(ServerLevel level, PlayerMimic npc, BlockPos dest) {
        Vec3 from = npc.m_20182_();
        Vec3 to = Vec3.m_82512_(dest);
        // One sample per two blocks, clamped to 4..24. A 30-block gap gives 15 steps, sampling i =
        // 1..14 with both ends left out.
        int steps = (int) Math.min(24, Math.max(4, from.m_82554_(to) / 2.0));
        int wet = 0;
        for (int i = 1; i < steps; i++) {
            double t = (double) i / steps;
            BlockPos p = BlockPos.m_274561_(from.f_82479_ + (to.f_82479_ - from.f_82479_) * t,
                    from.f_82480_, from.f_82481_ + (to.f_82481_ - from.f_82481_) * t);
            // The cell and the one below must both be water, so a shallow puddle does not count.
            if (level.m_6425_(p).m_205070_(FluidTags.f_13131_)
                    && level.m_6425_(p.m_7495_()).m_205070_(FluidTags.f_13131_)) wet++;
        }
        // Two samples with deep water count as water in the way.
        return wet >= 2;
    }

    /** Take a nearby boat when there is water in the way. Returns true if it is doing so. */
    private boolean tryTheWater(ServerLevel level, PlayerMimic npc, BlockPos dest) {
        // Already aboard something, it is not handed another boat.
        if (sailing || npc.m_20159_()) return false;
        if (!waterBetween(level, npc, dest)) return false;
        Entity hull = Vehicles.nearestFree(level, npc, Vehicles.LOOK_FOR_ONE);
        if (hull == null) return false;
        if (Vehicles.board(npc, hull)) {
            sailing = true;
            say(npc, "there is water in the way — taking a boat to " + at(dest));
            return true;
        }
        // Too far to climb in from. Walk to it; a later tick climbs in.
        npc.m_21573_().m_5624_(hull, 1.1);
        return true;
    }

    /** What a stuck walk tries next. */
    private void escalate(ServerLevel level, PlayerMimic npc, BlockPos dest, double speed, String reason) {
        if (tryTheWater(level, npc, dest)) return;

        npc.m_21573_().m_26573_();
        legTicks = 0;
        bestDistSq = Double.MAX_VALUE;
        noGainTicks = 0;

        switch (leg) {
            case TO_DOOR, THROUGH_DOOR -> {
                // The door did not work: strike it, try another, and write it off once it has struck out.
                BlockPos failed = door;
                say(npc, "can't get in by the door " + at(failed) + " (" + reason + ")");
                int allowed = leg == Leg.THROUGH_DOOR ? CROSS_STRIKES : STRIKES;
                door = null;
                inside = null;
                waypoint = null;
                // merge returns the new count. With STRIKES = 2, the first failure leaves 1 and
                // retries; the second reaches 2 and writes the door off. Through a doorway, four
                // failures are allowed.
                if (failed != null && strikes.merge(failed, 1, Integer::sum) < allowed) {
                    scanCool = 0;
                    // tryDoor may pick the same door again, since it is struck but not yet written
                    // off.
                    if (tryDoor(level, npc, dest)) return;
                }
                if (failed != null) writtenOff.add(failed);
                escalateWay(level, npc, dest);
            }
            case INSIDE -> {
                say(npc, "got inside by " + at(door) + " but cannot reach " + at(dest) +
                        " from here (" + reason + ") — wrong way in");
                if (door != null) writtenOff.add(door);
                door = null;
                inside = null;
                waypoint = null;
                scanCool = 0;
                escalateWay(level, npc, dest);
            }
            default -> escalateWay(level, npc, dest);
        }
    }

    /**
     * Pick a door: a way out of the building it stands in, a known way into
     * the building the destination is in, or a door found nearby. Returns true
     * if a door is now being aimed for.
     */
    private boolean tryDoor(ServerLevel level, PlayerMimic npc, BlockPos dest) {
        BuildingAtlas atlas = BuildingAtlas.get(level);

        // Standing in a building the destination is not in: leave it by a door.
        KnownBuilding standingIn = atlas.containing(level, npc.m_20183_());
        if (standingIn != null && !standingIn.contains(dest) && justLeft == 0) {
            // Every way out written off: forget them and start over.
            boolean openLeft = standingIn.doors().stream()
                    .anyMatch(w -> !writtenOff.contains(w.door()));
            // A building with no recorded doors also clears the lists here, and the loop below
            // then finds nothing.
            if (!openLeft) {
                say(npc, "has written off every way out of " + standingIn.label()
                        + " — tearing up the list and trying again");
                writtenOff.clear();
                strikes.clear();
            }
            for (KnownBuilding.Doorway w : standingIn.doors()) {
                if (writtenOff.contains(w.door())) continue;
                if (!standable(level, w.inside()) || !standable(level, w.outside())) continue;
                door = w.door();
                // When leaving, inside holds the street side and the first waypoint is the room
                // side. THROUGH_DOOR then walks to inside, which is the way out.
                inside = w.outside();       // the street side, once out
                leg = Leg.TO_DOOR;
                leaving = true;
                ringStep = -1;
                waypoint = w.inside();      // the room side, to start
                legBudget = budgetFor(npc, waypoint);
                legTicks = 0;
                bestDistSq = Double.MAX_VALUE;
                noGainTicks = 0;
                refusals = 0;
                say(npc, "is leaving " + standingIn.label() + " by the door at " + at(door));
                npc.m_21573_().m_26573_();
                return true;
            }
        }

        // An outdoor destination needs no way in, so no entry door is looked for.
        if (outdoors(level, dest)) return false;

        // Already in the building it is walking to.
        if (standingIn != null && standingIn.contains(dest)) return false;

        // The doors the atlas already knows for the destination's building, nearest first.
        KnownBuilding home = atlas.containing(level, dest);
        if (home != null) {
            List<KnownBuilding.Doorway> ways = new ArrayList<>(home.doors());
            ways.removeIf(way -> writtenOff.contains(way.door()));
            // Prefer doors within two blocks of its own height.
            List<KnownBuilding.Doorway> onMyLevel = new ArrayList<>(ways);
            // Only doors within two blocks of its height are kept, unless there are none. Then
            // every remaining door is kept.
            onMyLevel.removeIf(way -> Math.abs(way.outside().m_123342_() - npc.m_146904_()) > 2);
            if (!onMyLevel.isEmpty()) ways = onMyLevel;
            ways.sort(Comparator.comparingDouble(
                    way -> way.outside().m_123331_(npc.m_20183_())));
            for (KnownBuilding.Doorway way : ways) {
                if (!standable(level, way.outside()) || !standable(level, way.inside())) continue;
                door = way.door();
                inside = way.inside();
                leg = Leg.TO_DOOR;
                leaving = false;
                ringStep = -1;
                waypoint = way.outside();
                legBudget = budgetFor(npc, waypoint);
                legTicks = 0;
                bestDistSq = Double.MAX_VALUE;
                noGainTicks = 0;
                refusals = 0;
                say(npc, "knows the way into " + home.label() + " — the door at " + at(door));
                npc.m_21573_().m_26573_();
                return true;
            }
        }

        // The nearby scan only runs after the atlas offers no usable door.
        if (scanCool > 0) return false;
        // The cooldown is set before scanning, so a scan that found a door also waits 20 ticks
        // before the next one.
        scanCool = SCAN_COOLDOWN;

        // Scan for doors round the destination.
        for (BlockPos found : doorsNear(level, npc, dest)) {
            // layCrossing writes off a door with no footing, so the loop moves on to the next
            // nearest.
            if (layCrossing(level, npc, dest, found)) return true;
        }
        return false;
    }

    /** The leg budget for a walk to {@code to}: a base plus a share per block, capped. */
    private static int budgetFor(PlayerMimic npc, BlockPos to) {
        if (to == null) return DOOR_PATIENCE;
        double d = Math.sqrt(to.m_123331_(npc.m_20183_()));
        // For example, a waypoint 20 blocks off gets 200 + 20 × 12 = 440 ticks. The 1200 cap is
        // reached at about 83 blocks.
        return Math.min(MAX_DOOR_BUDGET, DOOR_PATIENCE + (int) (d * TICKS_PER_BLOCK));
    }

    /**
     * Plan a way in through a found door. Returns false, writing the door off,
     * when there is no distinct footing on both sides of it.
     */
    private boolean layCrossing(ServerLevel level, PlayerMimic npc, BlockPos dest, BlockPos found) {
        BlockPos out = doorSide(level, found, dest, false);
        BlockPos in = doorSide(level, found, dest, true);
        // Both sides can fall back to the same cell through doorSide, and that gives no crossing.
        if (out == null || in == null || out.equals(in)) {
            say(npc, "found a door at " + at(found) + " but there is nowhere to stand on "
                    + (out == null && in == null ? "either side of it"
                       : out == null ? "the street side of it"
                       : in == null ? "the room side of it" : "one side — both sides come out at " + at(in)));
            writtenOff.add(found);
            return false;
        }
        door = found;
        inside = in;
        leg = Leg.TO_DOOR;
        leaving = false;
        ringStep = -1;
        waypoint = out;
        legBudget = budgetFor(npc, waypoint);
        legTicks = 0;
        bestDistSq = Double.MAX_VALUE;
        noGainTicks = 0;
        refusals = 0;
        say(npc, "is walking round to the door " + at(found) + " — in by " + at(out));
        npc.m_21573_().m_26573_();
        return true;
    }

    /**
     * The next way to try when the current one failed: a door, a corner round
     * the building in the way, walking straight when already inside, or the
     * ring round the destination.
     */
    private void escalateWay(ServerLevel level, PlayerMimic npc, BlockPos dest) {
        // With both ends outdoors, doors are skipped and only a corner round a blocker is tried.
        boolean strollingOutside = outdoors(level, dest) && outdoors(level, npc.m_20183_());
        if (!strollingOutside && tryDoor(level, npc, dest)) return;

        if (blocker != null) {
            BlockPos round = cornerRound(level, blocker, npc.m_20183_(), dest);
            KnownBuilding was = blocker;
            blocker = null;
            // The same corner as the current waypoint leaves the leg as it is.
            if (round != null && round.equals(waypoint)) return;   // already heading there
            // A corner within two blocks gains nothing, so it goes on to the checks below.
            if (round != null && !round.m_123314_(npc.m_20183_(), 2)) {
                leg = Leg.DIRECT;
                waypoint = round;
                legBudget = budgetFor(npc, round);
                legTicks = 0;
                refusals = 0;
                bestDistSq = Double.MAX_VALUE;
                noGainTicks = 0;
                say(npc, "cannot go through " + was.label() + " — round the outside by "
                        + at(round) + " first");
                npc.m_21573_().m_26573_();
                return;
            }
        }

        // An outdoor destination does not get the ring; the current leg stays.
        if (outdoors(level, dest)) return;

        BuildingAtlas atlas = BuildingAtlas.get(level);
        KnownBuilding standingIn = atlas.containing(level, npc.m_20183_());
        if (standingIn != null && standingIn.contains(dest)) {
            leg = Leg.DIRECT;
            waypoint = null;
            door = null;
            inside = null;
            ringStep = -1;
            legTicks = 0;
            bestDistSq = Double.MAX_VALUE;
            noGainTicks = 0;
            say(npc, "is already inside " + standingIn.label() + " — walking straight at " + at(dest));
            npc.m_21573_().m_26573_();
            return;
        }

        ring(level, npc, dest);
    }

    /** Walk to the next point round the destination, starting on the side it stands on. */
    private void ring(ServerLevel level, PlayerMimic npc, BlockPos dest) {
        if (ringStep < 0) {
            ringStep = 0;
            double ang = Math.atan2(npc.m_20189_() - (dest.m_123343_() + 0.5),
                    npc.m_20185_() - (dest.m_123341_() + 0.5));
            // atan2 gives an angle in -π..π, so the rounded sector can be negative; masking with
            // RING_N - 1 wraps it into 0..7 only because RING_N is a power of two. For example,
            // -π/2 rounds to sector -2, and -2 & 7 is 6.
            ringFrom = (int) Math.round(ang / (Math.PI * 2.0 / RING_N)) & (RING_N - 1);
        }

        // Twice round: give up, unless there are written-off doors to forget and try once more.
        if (ringStep >= 16) {
            // Sixteen steps is two laps of RING_N points. The written-off doors are forgotten at
            // most once per destination: secondChance is only cleared by reset.
            if (writtenOff.isEmpty() || secondChance) {
                IWOMod.LOGGER.info("[Approach] {} has been all the way round {} twice and found no door it can open",
                        npc.getBaseName(), dest.m_123344_());
                leg = Leg.GIVEN_UP;
                waypoint = null;
                npc.m_21573_().m_26573_();
                return;
            }
            secondChance = true;
            writtenOff.clear();
            strikes.clear();
            scanCool = 0;
            ringStep = 0;
            say(npc, "still can't see a way in — going round again, and this time trying every door it gave up on");
            // If no door is found, it goes round again from step 0 with the cleared list.
            if (tryDoor(level, npc, dest)) return;
        }

        leg = Leg.ROUND;
        legTicks = 0;
        bestDistSq = Double.MAX_VALUE;
        noGainTicks = 0;
        refusals = 0;

        BlockPos spot = null;
        // ringStep advances even when a point has no footing, so the next call goes on from the
        // following point instead of retrying a dead one.
        while (spot == null && ringStep < 16) {
            int step = ringStep++;
            spot = ringPoint(level, dest, step);
        }
        if (spot != null) {
            waypoint = spot;
            say(npc, "can't see a way in — trying round the other side, at " + at(spot));
            npc.m_21573_().m_26573_();
        }
    }

    /**
     * Is there anything at {@code dest} to be getting into: a known building,
     * a door close by, or enough man-made blocks round it.
     */
    public static boolean looksLikeSomewhereToGetInto(ServerLevel level, BlockPos dest) {
        if (BuildingAtlas.get(level).containing(level, dest) != null) return true;
        int solid = 0;
        for (BlockPos p : BlockPos.m_121940_(dest.m_7918_(-3, -1, -3), dest.m_7918_(3, 3, 3))) {
            BlockState st = level.m_8055_(p);
            if (st.m_60734_() instanceof DoorBlock) return true;
            // Only man-made blocks count, so the test passes at six of the 245 cells scanned.
            if (BuilderHelpers.looksManMade(st) && ++solid >= 6) return true;
        }
        return false;
    }

    /** The lower halves of usable doors round the destination not yet written off, nearest eight. */
    private List<BlockPos> doorsNear(ServerLevel level, PlayerMimic npc, BlockPos dest) {
        List<BlockPos> found = new ArrayList<>();
        // The scan runs from four below the lower of the two heights to twelve above the higher.
        int lo = Math.min(dest.m_123342_(), npc.m_20183_().m_123342_()) - 4;
        int hi = Math.max(dest.m_123342_(), npc.m_20183_().m_123342_()) + 12;
        for (BlockPos p : BlockPos.m_121940_(new BlockPos(dest.m_123341_() - DOOR_SCAN, lo, dest.m_123343_() - DOOR_SCAN),
                new BlockPos(dest.m_123341_() + DOOR_SCAN, hi, dest.m_123343_() + DOOR_SCAN))) {
            BlockState st = level.m_8055_(p);
            if (!usable(st)) continue;
            // Upper halves are skipped so that each door is listed once, by its lower half.
            if (st.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.UPPER) continue;
            BlockPos lower = p.m_7949_();
            if (writtenOff.contains(lower)) continue;
            found.add(lower);
        }
        found.sort(Comparator.comparingDouble(d -> d.m_123331_(dest)));
        // Only the eight nearest the destination are kept, to limit how many crossings one scan
        // lays.
        return found.size() > 8 ? found.subList(0, 8) : found;
    }

    /** A door block that also carries the door tag checked here. */
    private boolean usable(BlockState st) {
        return st.m_60734_() instanceof DoorBlock && st.m_204336_(BlockTags.f_13095_);
    }

    /** Of the two cells either side of a door, the one nearer {@code dest}
     *  (inner) or the other (outer), at a real footing; the other side if that has none. */
    private BlockPos doorSide(ServerLevel level, BlockPos door, BlockPos dest, boolean inner) {
        Direction facing = level.m_8055_(door).m_61143_(DoorBlock.f_52726_);
        BlockPos first = door.m_121945_(facing);
        BlockPos second = door.m_121945_(facing.m_122424_());
        double da = first.m_123331_(dest);
        double db = second.m_123331_(dest);
        // On a tie, the cell on the facing side counts as the near one.
        BlockPos near = da <= db ? first : second;
        BlockPos far = da <= db ? second : first;
        BlockPos want = inner ? near : far;
        BlockPos other = inner ? far : near;
        BlockPos got = footing(level, want);
        // If the wanted side has no footing the other side is used, which can make both results
        // equal.
        return got != null ? got : footing(level, other);
    }

    /** A cell to stand in: the side cell itself, one above it, or one below. */
    private BlockPos footing(ServerLevel level, BlockPos side) {
        if (standable(level, side)) return side;
        if (standable(level, side.m_7494_())) return side.m_7494_();
        if (standable(level, side.m_7495_())) return side.m_7495_();
        return null;
    }

    private boolean standable(ServerLevel level, BlockPos p) {
        return BuilderHelpers.canStandAt(level, p);
    }

    /** A place to stand out from the destination in the direction of the given ring step. */
    private BlockPos ringPoint(ServerLevel level, BlockPos dest, int step) {
        // Steps run 0..15, so the modulo takes the ring round twice from ringFrom, on the side it
        // started.
        double ang = ((ringFrom + step) % RING_N) * (Math.PI * 2.0 / RING_N);
        double cos = Math.cos(ang);
        double sin = Math.sin(ang);
        // Start close and grow.
        for (int r = RING_R; r <= RING_MAX; r += 3) {
            // The radius goes 7, 10, 13, 16, 19, 22.
            int x = dest.m_123341_() + (int) Math.round(cos * r);
            int z = dest.m_123343_() + (int) Math.round(sin * r);
            // Near the destination's height, up and down.
            for (int dy = 0; dy <= 3; dy++) {
                BlockPos up = new BlockPos(x, dest.m_123342_() + dy, z);
                if (standable(level, up)) return up;
                // Offset 0 is checked only once.
                if (dy > 0) {
                    BlockPos down = new BlockPos(x, dest.m_123342_() - dy, z);
                    if (standable(level, down)) return down;
                }
            }
            // Otherwise the ground surface there.
            int y = BuilderHelpers.solidGroundY(level, x, z) + 1;
            BlockPos stand = new BlockPos(x, y, z);
            // A surface more than three above the destination, with something solid just above the
            // destination's height there, is treated as a roof and refused.
            if (standable(level, stand)
                    // not on top of a building
                    && !(y > dest.m_123342_() + 3
                    && !level.m_8055_(new BlockPos(x, dest.m_123342_() + 1, z))
                            .m_60812_(level, new BlockPos(x, dest.m_123342_() + 1, z)).m_83281_())) {
                return stand;
            }
        }
        return null;
    }

    /** Not in a known building, with nothing solid in the four blocks above. */
    private boolean outdoors(ServerLevel level, BlockPos dest) {
        if (BuildingAtlas.get(level).containing(level, dest) != null) return false;
        for (int dy = 1; dy <= 4; dy++) {
            // These are the four cells above the given position; the position itself is not
            // checked.
            BlockPos p = dest.m_6630_(dy);
            if (!level.m_8055_(p).m_60812_(level, p).m_83281_()) return false;
        }
        return true;
    }

    private static String at(BlockPos p) {
        return p == null ? "?" : p.m_123344_();
    }

    /** Log every report when loud, otherwise one in four. */
    private void say(PlayerMimic npc, String what) {
        // Quiet mode logs reports 1, 5, 9 and so on. In loud mode the counter does not advance.
        if (verbose || ++reports % 4 == 1) {
            IWOMod.LOGGER.info("[Approach] {} {}", npc.getBaseName(), what);
        }
    }
}
