package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.common.entity.MimicInventory;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.Vehicles;
import com.lannoto.insanitywithothers.common.entity.social.HireOrder;
import com.lannoto.insanitywithothers.common.entity.social.PatrolRoute;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * <b>HiredGoal</b> — a mimic under contract obeys its employer. Read
 * {@link PlayerMimic#getHireOrder()} and do the matching thing.
 *
 * <ul>
 *   <li>{@link HireOrder#FOLLOW} — keep close to the employer, running to catch up, and teleport
 *       over if it's badly lost (so a hired mimic always rejoins you).</li>
 *   <li>{@link HireOrder#STAY} — hold still.</li>
 *   <li>{@link HireOrder#GUARD} — walk a patrol route, or wander the marked area; with no area
 *       marked it just holds near the employer as a sentry.</li>
 *   <li>{@link HireOrder#GATHER} — once enough haul is in its backpack, walk it back to the
 *       employer and hand it over.</li>
 * </ul>
 */
public class HiredGoal extends Goal {
    private final PlayerMimic npc;
    /** Distance at which a hired mimic closes up on its employer. */
    public static final double FOLLOW_RANGE = 5.0D;
    /** Past this, a hired mimic teleports to its employer rather than running (it stays hired). */
    private static final double TELEPORT_RANGE = 24.0D;
    /** How far a sentry may stand from its post before walking back. */
    private static final double GUARD_LEASH = 8.0D;
    /** Gather: deposit range — close enough to hand the loot over. */
    private static final double DEPOSIT_RANGE = 2.5D;
    /** Patrol: how close counts as having arrived at a point. */
    private static final double ARRIVE_RANGE = 2.5D;

    private Player employer = null;
    /** Patrolling: a random point to wander to (the build box); re-picked on arrival. */
    private BlockPos patrolTarget = null;
    /** Patrolling: ticks spent heading to the current point (give up and pick another if too long). */
    private int patrolTicks = 0;
    /** Patrolling: ~3s pause at each point reached. */
    private static final int PATROL_WATCH_TICKS = 60;
    /** Patrolling: ticks before giving up on the current point. */
    private static final int PATROL_TIMEOUT = 200;
    /**
     * This pause counter is shared by the route walk and the box patrol.
     */
    private int patrolPause = 0;

    // ---- Torch duty while following (the FOLLOW order) ----
    /** Cadence (ticks): how often a hired follower re-evaluates its torches. */
    private static final int TORCH_CHECK = 20;

    // ---- hold / GATHER tuning ----
    /** Hold: how far a holding mimic may drift off its spot before walking back. */
    private static final double HOLD_SLACK = 3.0D;
    /** Haul this many items (any kind) before walking it back to the player — unless the pack is full. */
    private static final int MIN_LOAD_TO_DEPOSIT = 16;

    public HiredGoal(PlayerMimic npc) {
        this.npc = npc;
        // Claims both MOVE and LOOK, so goals needing either one are kept out while this runs.
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (!npc.isHired()) return false;
        if (npc.traitSkippingOrdersToday()) return false;
        // The employer is looked up only here; the continuing check and tick reuse this cached
        // player until the goal stops.
        this.employer = resolveEmployer();
        // No employer in this level: nothing to obey.
        if (this.employer == null) return false;
        HireOrder order = npc.getHireOrder();
        // GATHER is not in owns(), so the classroom and bard checks never block it; it starts only
        // when there is a load to deliver.
        if (owns(order)) return true;
        // GATHER only runs while hauling back to deposit.
        if (order == HireOrder.GATHER) return hasLootToDeposit();
        return false;
    }

    @Override
    public boolean m_8045_() {
        if (!npc.isHired()) return false;
        // The cached employer is not looked up again here; the goal ends once it fails this check.
        if (employer == null || !employer.m_6084_() || employer.m_9236_() != npc.m_9236_()) return false;
        HireOrder order = npc.getHireOrder();
        // GATHER ends as soon as the load drops below the threshold, which the deposit pass does
        // by emptying the pack.
        if (order == HireOrder.GATHER) return hasLootToDeposit();
        return owns(order);
    }

    private boolean owns(HireOrder order) {
        // Called to a classroom or about to play music: other goals own this mimic's movement.
        if (npc.classroomCalledTo() != null) return false;
        if (npc.bardWantsToPlay()) return false;
        return order == HireOrder.FOLLOW || order == HireOrder.GUARD || order == HireOrder.STAY;
    }

    @Override
    public void m_8041_() {
        // Halts any path and forgets the employer, so the next start looks the player up again.
        this.npc.m_21573_().m_26573_();
        this.employer = null;
    }

    @Override
    public void m_8037_() {
        // Tick can run with no employer, so every order branch below relies on this guard.
        if (employer == null) return;
        HireOrder order = npc.getHireOrder();
        switch (order) {
            case FOLLOW -> tickFollow();
            case GUARD -> tickGuard();
            case GATHER -> tickGatherDeposit();
            // STAY re-stops navigation every tick, which cancels any path another source set.
            case STAY -> this.npc.m_21573_().m_26573_();
        }
    }

    // ---- torch duty while following ----
    /** Countdown to the next torch-duty re-check while following. */
    private int torchTimer = 0;
    /** Cooldown on the "torches?" chat line, so it never spams. */
    private int torchTold = 0;

    /**
     * If this follower is carrying torches, light where it stands. If it's run dry, restock when it's
     * at a torch chest; otherwise tell the employer (rate-limited) so they can hand it some. Runs on a
     * slow timer; FOLLOW order only.
     */
    private void tickFollowTorches() {
        if (!HiredLightZoneGoal.wanted(npc)) return;
        // Pre-decrement: with the timer at 0 the first call runs at once, then once every
        // TORCH_CHECK calls.
        if (--torchTimer > 0) return;
        torchTimer = TORCH_CHECK;
        if (!(npc.m_9236_() instanceof ServerLevel level)) return;
        // The nag cooldown only drops once per 20-tick pass, so 30 counts is 30 × 20 = 600 ticks,
        // about 30 seconds.
        if (torchTold > 0) torchTold--;

        if (HiredLightZoneGoal.countTorches(npc) == 0) {
            if (HiredLightZoneGoal.restockIfAtChest(level, npc)) return; // just drew more — light next pass
            if (torchTold == 0) {
                torchTold = 30; // ~30s between nags
                employer.m_5661_(Component.m_237110_("chat.insanitywithothers.torches.hand_me",
                                    new Object[]{ npc.getBaseName() }), true);
            }
            return; // dry — don't keep trying to "light" with nothing to light with
        }
        // Has torches: light where it stands.
        HiredLightZoneGoal.lightWhereItStands(level, npc);
    }

    /** Keep pace with the employer: ride its hire mount, share its vehicle, run up to it, and
     *  teleport if badly lost. */
    private void tickFollow() {
        // Torch duty runs alongside following.
        tickFollowTorches();
        // Holding a spot: stay there facing the employer, never path after them.
        if (com.lannoto.insanitywithothers.common.entity.social.GuardOrders.holding(npc)) {
            tickHold();
            return;
        }
        // Squared distance: 25.0 below is FOLLOW_RANGE², which is 5 × 5.
        double distSq = npc.m_20280_(employer);
        npc.m_21563_().m_24946_(employer.m_20185_(), employer.m_20188_(), employer.m_20189_());

        // Hire mount: ride it after the employer, or walk up to it and get on first.
        if (npc.m_9236_() instanceof ServerLevel mountLevel) {
            net.minecraft.world.entity.animal.horse.AbstractHorse mount = npc.findHireMount(mountLevel);
            if (mount != null) {
                if (npc.m_20202_() == mount) {     // riding it: close up behind you; pause when alongside
                    // The returns in this block skip the vehicle and on-foot stages, so a follower
                    // with a hire mount never teleports.
                    if (distSq > 25.0D) mount.m_21573_().m_5624_(employer, 1.3D); else mount.m_21573_().m_26573_();
                    return;
                } else if (!npc.m_20159_() && npc.m_20280_(mount) < 1024.0D) {
                    // Not on it, and the mount's right here: get on (or close in to).
                    if (npc.m_20280_(mount) <= 4.0D) npc.m_20329_(mount);
                    else if (!npc.m_21573_().m_26572_()) npc.m_21573_().m_5624_(mount, 1.15D);
                    return;
                }
            }
        }

        // Vehicle stages — only run when there is one (employer aboard, or we are).
        if (npc.m_9236_() instanceof ServerLevel level) {
            Entity mine = npc.m_20202_();
            Entity theirs = employer.m_20202_();
            if (Vehicles.isVehicle(theirs)) {
                if (mine != null) {
                    // Aboard: stay on, steering toward the employer if it's a different vehicle.
                    if (mine != theirs) Vehicles.steer(mine, employer.m_20182_());
                    // While either party is aboard a vehicle the on-foot stage never runs, so no
                    // teleport happens.
                    return;
                } else {
                    // Employer's boat but no seat of ours: take a free seat right beside them, else
                    // any boat in hailing distance.
                    Entity seat = Vehicles.seatBeside(employer);
                    Entity take = (seat != null) ? seat : Vehicles.nearestFree(level, npc, Vehicles.LOOK_FOR_ONE);
                    if (take != null) {
                        // Board if we can; until then keep walking to it.
                        if (!Vehicles.board(npc, take) && !npc.m_21573_().m_26572_())
                            npc.m_21573_().m_5624_(take, 1.2D);
                        return;
                    }
                }
            } else if (Vehicles.isVehicle(mine) && distSq > 25.0D) {
                // They're ashore and not close: step off and walk (close, we stay put instead).
                Vehicles.dismount(npc, "its employer went ashore");
            }
        }

        // On foot.
        if (distSq > TELEPORT_RANGE * TELEPORT_RANGE) {
            npc.m_7678_(employer.m_20185_(), employer.m_20186_(), employer.m_20189_(),
                    npc.m_146908_(), npc.m_146909_());
            // Drops the path it was following before the jump, so it does not keep walking toward
            // the old spot.
            this.npc.m_21573_().m_26573_();
        } else if (distSq > FOLLOW_RANGE * FOLLOW_RANGE) {
            if (!this.npc.m_21573_().m_26572_()) this.npc.m_21573_().m_5624_(employer, 1.15D);
        } else {
            this.npc.m_21573_().m_26573_();
        }
    }

    /**
     * Hold the ordered spot. Walk back to it if bumped, otherwise stand still and watch the employer
     * while they're within range.
     */
    private void tickHold() {
        BlockPos hold = com.lannoto.insanitywithothers.common.entity.social.GuardOrders.holdPos(npc);
        double distSq = npc.m_20275_(hold.m_123341_() + 0.5D, hold.m_123342_(),
                                     hold.m_123343_() + 0.5D);
        // Walks back once more than 3 blocks (9 squared) from the block centre of the hold spot.
        if (distSq > HOLD_SLACK * HOLD_SLACK) {
            if (!npc.m_21573_().m_26572_()) {
                npc.m_21573_().m_26519_(hold.m_123341_() + 0.5D, hold.m_123342_(), hold.m_123343_() + 0.5D, 1.0D);
            }
        } else {
            npc.m_21573_().m_26573_();
            // Stand watching the employer.
            if (npc.m_20280_(employer) < 32.0D * 32.0D) {
                npc.m_21563_().m_24946_(employer.m_20185_(), employer.m_20188_(), employer.m_20189_());
            }
        }
    }

    /**
     * Guard: a multi-point route patrol if one is set, else a patrol of the build box (area corners),
     * else (single-point area) hold near the marker or the employer as a sentry.
     */
    private void tickGuard() {
        BlockPos areaMin = npc.getHireBuildMarker();
        BlockPos areaMax = npc.getHireAreaMax();
        // Patrol route first: a multi-point loop.
        if (PatrolRoute.has(npc) && com.lannoto.insanitywithothers.common.entity.social.GuardOrders.patrols(npc)) {
            tickRoute();
            return;
        }
        // Corners that are equal mark a single point, so this falls through to sentry at that
        // point.
        if (areaMin != null && areaMax != null && !areaMin.equals(areaMax)
                && com.lannoto.insanitywithothers.common.entity.social.GuardOrders.patrols(npc)) {
            tickPatrol(areaMin, areaMax);
            return;
        }
        // Sentry mode: stay close to the marked point (or the employer).
        double cx, cy, cz;
        // A marker with no max corner also gives a sentry post at the marker.
        if (areaMin != null) { cx = areaMin.m_123341_() + 0.5D; cy = areaMin.m_123342_(); cz = areaMin.m_123343_() + 0.5D; }
        else { cx = employer.m_20185_(); cy = employer.m_20186_(); cz = employer.m_20189_(); }
        double distSq = npc.m_20275_(cx, cy, cz);
        if (distSq > GUARD_LEASH * GUARD_LEASH) {
            if (!this.npc.m_21573_().m_26572_()) this.npc.m_21573_().m_26519_(cx, cy, cz, 1.0D);
        } else {
            this.npc.m_21573_().m_26573_();
            // Adds 1.5 degrees of yaw per tick, a slow scan: 360 / 1.5 = 240 ticks for one full
            // turn.
            this.npc.m_146922_(this.npc.m_146908_() + 1.5F);
        }
    }

    /**
     * Walk the {@link PatrolRoute} leg by leg, pausing to watch each point it reaches; a point that
     * takes too long to reach is skipped.
     */
    private void tickRoute() {
        java.util.List<BlockPos> pts = PatrolRoute.points(npc);
        int n = pts.size();
        // A route needs at least two points; with fewer the guard does nothing this tick.
        if (n < 2) return;
        // The 60-tick pause at 3 degrees per tick sweeps 180 degrees while watching the point.
        if (patrolPause > 0) { patrolPause--; this.npc.m_21573_().m_26573_(); this.npc.m_146922_(this.npc.m_146908_() + 3.0F); return; }
        int leg = PatrolRoute.leg(npc);
        BlockPos target = pts.get(PatrolRoute.pointFor(npc, leg, n));
        // Arrival is measured flat, using the mimic's own y, so height differences never block it.
        boolean arrived = npc.m_20275_(target.m_123341_() + 0.5D, npc.m_20186_(), target.m_123343_() + 0.5D) < (ARRIVE_RANGE * ARRIVE_RANGE);
        // Counts only ticks spent heading to the point, not pause ticks; 200 ticks is about 10
        // seconds.
        boolean stuck = (++patrolTicks > PATROL_TIMEOUT);
        if (!arrived && !stuck) {
            if (!this.npc.m_21573_().m_26572_())
                this.npc.m_21573_().m_26519_(target.m_123341_() + 0.5D, target.m_123342_(), target.m_123343_() + 0.5D, 1.0D);
            return;
        }
        // A point given up on advances the leg with no pause.
        if (arrived) patrolPause = PATROL_WATCH_TICKS; // watch the waypoint a moment
        patrolTicks = 0;
        PatrolRoute.setLeg(npc, PatrolRoute.nextLeg(npc, leg, n));
        this.npc.m_21573_().m_26573_();
    }

    /**
     * A patrol of the marked box: wander it, stopping to "watch" each spot reached, then picking
     * a new random point to walk to. Stuck-detection re-rolls the point so the patrol never wedges.
     */
    private void tickPatrol(BlockPos a, BlockPos b) {
        if (patrolPause > 0) { patrolPause--; this.npc.m_21573_().m_26573_(); this.npc.m_146922_(this.npc.m_146908_() + 3.0F); return; }
        boolean arrived = (patrolTarget != null)
                && npc.m_20275_(patrolTarget.m_123341_() + 0.5D, npc.m_20186_(), patrolTarget.m_123343_() + 0.5D) < (ARRIVE_RANGE * ARRIVE_RANGE);
        // The new point is only chosen this tick; the path to it starts on the next tick.
        if (patrolTarget == null || arrived || ++patrolTicks > PATROL_TIMEOUT) {
            if (arrived) patrolPause = PATROL_WATCH_TICKS; // hold and watch the spot for ~3s
            patrolTicks = 0;
            patrolTarget = randomPointIn(a, b);
            return;
        }
        if (!this.npc.m_21573_().m_26572_()) this.npc.m_21573_().m_26519_(patrolTarget.m_123341_() + 0.5D, patrolTarget.m_123342_(), patrolTarget.m_123343_() + 0.5D, 1.0D);
    }

    /** A random walkable-ish spot inside the box spanned by the two corners. */
    private BlockPos randomPointIn(BlockPos a, BlockPos b) {
        int minX = Math.min(a.m_123341_(), b.m_123341_()), maxX = Math.max(a.m_123341_(), b.m_123341_());
        int minZ = Math.min(a.m_123343_(), b.m_123343_()), maxZ = Math.max(a.m_123343_(), b.m_123343_());
        RandomSource r = npc.m_217043_();
        // The bound is exclusive, so +1 makes the max reachable: for corners 10 and 14 the bound
        // is 5, giving 10..14.
        int x = minX + (maxX > minX ? r.m_188503_(maxX - minX + 1) : 0);
        int z = minZ + (maxZ > minZ ? r.m_188503_(maxZ - minZ + 1) : 0);
        // Height comes from the top motion-blocking block of that column, not from the box
        // corners, so the point sits on the surface.
        int y = (npc.m_9236_() instanceof ServerLevel on)
                ? on.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z)
                : Math.max(a.m_123342_(), b.m_123342_());
        return new BlockPos(x, y, z);
    }

    // ---- GATHER: walk the mimic's haul back and hand it over ----

    /** True when there's enough gathered haul — or the pack is nearly full — to walk it back. */
    private boolean hasLootToDeposit() {
        if (npc.isFinishingTree()) return false;   // no hauling back mid-cut — stay on the tree
        MimicInventory inv = npc.getInventory();
        if (inv == null) return false;
        int items = 0, nonEmpty = 0;
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            // Tracks both the total item count and the number of occupied slots.
            if (!s.m_41619_()) { nonEmpty++; items += s.m_41613_(); }
        }
        // An empty pack never triggers a delivery, however many slots there are.
        if (items == 0) return false;
        // Nearly full means all but two slots are occupied; with 27 slots that is 25.
        boolean nearlyFull = nonEmpty >= inv.m_6643_() - 2;
        return items >= MIN_LOAD_TO_DEPOSIT || nearlyFull;
    }

    /** Hand the gathered haul to the employer (their inventory, dropping any overflow at their feet),
     *  and empty the pack so it can fill up again. */
    private void tickGatherDeposit() {
        double distSq = npc.m_20280_(employer);
        if (distSq > DEPOSIT_RANGE * DEPOSIT_RANGE) {
            if (!this.npc.m_21573_().m_26572_()) this.npc.m_21573_().m_5624_(employer, 1.15D);
            return;
        }
        this.npc.m_21573_().m_26573_();
        MimicInventory inv = npc.getInventory();
        if (inv == null) return;
        boolean gave = false;
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (s.m_41619_()) continue;
            // The slot's copy is handed over; whatever the employer's inventory cannot take stays
            // in the copy and is dropped.
            ItemStack give = s.m_41777_();
            if (!employer.m_150109_().m_36054_(give)) {
                employer.m_36176_(give, false); // couldn't fit — drop the remainder at their feet
            }
            // The slot is cleared whether the items fit or were dropped, so each stack leaves the
            // pack exactly once.
            inv.m_6836_(i, ItemStack.f_41583_);
            gave = true;
        }
        // The message is sent only when at least one stack was handed over.
        if (gave) {
            employer.m_5661_(net.minecraft.network.chat.Component.m_237113_(
                "§a" + npc.getBaseName() + " §7has brought you what it gathered."), true);
        }
    }

    // ---- resolution ----
    private Player resolveEmployer() {
        // The employer is searched for only in the mimic's own server level; elsewhere the result
        // is null and the goal never starts.
        if (npc.getEmployerId() == null) return null;
        if (npc.m_9236_() instanceof ServerLevel level) {
            return level.m_46003_(npc.getEmployerId());
        }
        return null;
    }
}
