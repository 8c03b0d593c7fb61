package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.Approach;
import com.lannoto.insanitywithothers.common.entity.building.BuildingAtlas;
import com.lannoto.insanitywithothers.common.entity.building.KnownBuilding;
import com.lannoto.insanitywithothers.common.entity.social.DiningRoom;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.village.BuildingType;
import com.lannoto.insanitywithothers.common.entity.village.VillagePlan;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Eat out. A hungry mimic with no food on it walks to a free seat in one of its
 * town's bakeries, restaurants or taverns, sits down, asks to order and waits
 * to be served before walking back out of the door.
 */
public class DineGoal extends Goal {

    /** How far away an eating house may be, in blocks. */
    private static final int LOOK_RANGE = 40;

    /** How many blocks from the seat counts as "there". */
    private static final double AT_SEAT = 1.4;

    /** How far the sitter is shifted from the seat towards the table. */
    private static final double TABLE_LEAN = 0.32;

    /** Ticks before a walk is given up. */
    private static final int LEG_PATIENCE = 30 * 20;

    /** Ticks to wait with nobody coming before leaving unserved. */
    private static final int WAIT_FOR_SERVICE = 70 * 20;

    /** Rest between meals, so they do not fill the dining room. */
    private static final int COOLDOWN = 30 * 20;

    /**
     * Step order: WALKING until within AT_SEAT of the seat, then SITTING until served or
     * WAIT_FOR_SERVICE runs out, then LEAVING for the doorstep. DONE ends the goal, because
     * m_8045_ keeps it only while step is not DONE.
     */
    private static enum Step {
        WALKING, SITTING, LEAVING, DONE
    }

    private final PlayerMimic npc;
    private final Approach walk = new Approach();

    private Step step = Step.DONE;
    private DiningRoom.Seat seat = null;
    private BlockPos houseAt = null;
    private BuildingType houseType = null;
    private int legTicks = 0;
    private int satFor = 0;
    private int cooldown = 0;
    private boolean asked = false;
    private int quietFor = 0;
    private BlockPos cameFrom = null;
    private BlockPos wayOut = null;

    public DineGoal(PlayerMimic npc) {
        this.npc = npc;
        m_7021_(EnumSet.of(
                Goal.Flag.MOVE,
                Goal.Flag.LOOK));
    }

    /**
     * Say WHY the goal did not start, once in a while. Rate-limited because
     * this is asked every tick and must not flood the log.
     */
    private void gripe(String why) {
        // quietFor counts every call and is never reset. This logs on call 1, 601, 1201 and so on,
        // once per 600 calls.
        if ((++quietFor % (30 * 20)) != 1) return;
        IWOMod.LOGGER.info("[Dine] {} is not eating out: {}", npc.getBaseName(), why);
    }

    @Override
    public boolean m_8036_() {
        // The cooldown counts down only here, one per call, so the COOLDOWN of 600 passes while
        // the goal is not running.
        if (cooldown > 0) {
            cooldown--;
            return false;
        }

        if (npc.isCaptive()
                || npc.isRestingInBed()
                || npc.isRaidingNow()
                || npc.isOnExpedition()) {
            return false;
        }

        // Someone is after them. Deal with that first.
        if (npc.m_5448_() != null) return false;

        // Faction data and seats are read from a ServerLevel, so on any other level the goal never
        // starts.
        if (!(npc.m_9236_() instanceof ServerLevel level)) return false;

        if (!isHungry()) { gripe("it is not hungry"); return false; }

        return findTable(level);
    }

    @Override
    public boolean m_8045_() {
        return step != Step.DONE
                && !npc.isCaptive()
                && npc.m_5448_() == null;
    }

    @Override
    public void m_8056_() {
        legTicks  = 0;
        satFor    = 0;
        asked     = false;
        // For the way out.
        cameFrom  = npc.m_20183_();
    }

    @Override
    public void m_8041_() {
        // This runs however the goal ends, including when a captor or target drops it mid-meal.
        // The sitter always stands up, and the seat is cleared.
        standUp();
        npc.m_21573_().m_26573_();
        walk.reset();
        step     = Step.DONE;
        seat     = null;
        cooldown = COOLDOWN;
    }

    /**
     * No inventory counts as not hungry. Any stack with non-null food properties counts as food.
     */
    private boolean isHungry() {
        // If there is food in the inventory, there is no errand out for it.
        return npc.getInventory() != null
                && npc.getInventory().countMatching(
                        s -> s.m_41720_().getFoodProperties(s, null) != null) <= 0;
    }

    private boolean findTable(ServerLevel level) {
        FactionManager mgr = FactionManager.get(level);

        Faction f = mgr.getFactionOf(npc.m_20148_());
        if (f == null) { gripe("it belongs to no town"); return false; }

        VillagePlan plan = mgr.getVillagePlan(f.getId());
        if (plan == null) { gripe("its town has no village plan"); return false; }

        boolean sawHouse    = false;
        boolean sawSeats    = false;
        // Plots are tried in plan order, and the first eating house with a free seat wins, not the
        // nearest one.
        for (VillagePlan.Plot plot : plan.getPlots()) {
            if (!isEatingHouse(plot.type())) continue;
            // This compares a squared distance against 40 * 40 = 1600, so no square root is
            // needed.
            if (plot.origin().m_123331_(npc.m_20183_()) > (double) LOOK_RANGE * LOOK_RANGE) continue;

            sawHouse = true;

            // Only seats DiningRoom recognises are counted.
            int seats = DiningRoom.seatsIn(level, plot.origin(), plot.type()).size();
            // sawHouse and sawSeats only pick which reason is logged below.
            if (seats > 0) sawSeats = true;

            DiningRoom.Seat free = DiningRoom.freeSeatNear(level, plot.origin(), plot.type(),
                    npc.m_20183_(), npc);
            if (free == null) continue;

            this.seat      = free;
            this.houseAt   = plot.origin();
            this.houseType = plot.type();
            this.step      = Step.WALKING;
            this.legTicks  = 0;
            walk.reset();
            if (npc.isDebugShopkeeper()) walk.loud();

            IWOMod.LOGGER.info("[Dine] {} is going for a meal at the {} — table at {}",
                    npc.getBaseName(),
                    plot.type().name().toLowerCase().replace('_', ' '),
                    free.at().m_123344_());
            return true;
        }
        // Say which of the three reasons it is.
        gripe(!sawHouse ? "there is no bakery, restaurant or tavern within " + LOOK_RANGE + " blocks"
                : !sawSeats ? "the eating house has no chairs DiningRoom can recognise"
                : "every chair is taken");
        return false;
    }

    private static boolean isEatingHouse(BuildingType t) {
        return t == BuildingType.BAKERY
                || t == BuildingType.RESTAURANT
                || t == BuildingType.TAVERN;
    }

    @Override
    public void m_8037_() {
        // With no seat there is nothing to walk to or hold. DONE makes m_8045_ end the goal.
        if (!(npc.m_9236_() instanceof ServerLevel level) || seat == null) {
            step = Step.DONE;
            return;
        }

        if (step == Step.WALKING) {
            if (npc.m_20183_().m_123314_(seat.at(), AT_SEAT)) {
                sitDown(level);
                return;
            }

            // If we lost the seat along the way, take another.
            if (DiningRoom.taken(level, seat, npc)) {
                DiningRoom.Seat other = DiningRoom.freeSeatNear(level, houseAt, houseType,
                        npc.m_20183_(), npc);
                if (other == null) {
                    // The dining room is full.
                    IWOMod.LOGGER.info("[Dine] {} found the place full and left", npc.getBaseName());
                    step = Step.DONE;
                    return;
                }
                seat = other;
                walk.reset();
            }

            walk.to(level, npc, seat.at(), 1.00, 1.2);

            if (walk.gaveUp()) {
                IWOMod.LOGGER.info("[Dine] {} could not get into the eating house", npc.getBaseName());
                step = Step.DONE;
                return;
            }
            // legTicks is not reset on a seat swap, so 600 ticks (30 s) covers the whole walk in.
            if (++legTicks > LEG_PATIENCE) {
                IWOMod.LOGGER.info("[Dine] {} gave up walking to its table", npc.getBaseName());
                step = Step.DONE;
            }
            return;
        }

        // LEAVING: walk out to the doorstep.
        if (step == Step.LEAVING) {
            // The doorstep found on leaving is preferred, and the start position is the fallback.
            // Within 2 blocks counts as out.
            BlockPos out = wayOut != null ? wayOut : cameFrom;
            if (out != null && !npc.m_20183_().m_123314_(out, 2.0D)) {
                walk.to(level, npc, out, 1.0, 1.5);
                // legTicks was reset in leave(), so the way out gets its own 30 s.
                if (walk.gaveUp() || ++legTicks > LEG_PATIENCE) {
                    step = Step.DONE;
                }
                return;
            }
            // Reached the doorstep, or there is no record of how he came.
            IWOMod.LOGGER.info("[Dine] {} has left the eating house", npc.getBaseName());
            step = Step.DONE;
            return;
        }

        // SITTING
        holdSeat();

        // Announce order before waiting for food to be served.
        if (!asked) {
            // asked is cleared only in m_8056_, so the order line is spoken once per run of the
            // goal.
            asked = true;
            npc.speak(Component.m_237115_("speech.insanitywithothers.dinegoal.can_i_order"));
        }

        // Has anyone served him? Leave once served.
        if (npc.wasServed()) {
            IWOMod.LOGGER.info("[Dine] {} has been served and is leaving happy", npc.getBaseName());
            leave();
            return;
        }

        // Wait for service. Quit if nobody shows up in time.
        if (++satFor > WAIT_FOR_SERVICE) {
            npc.speak(Component.m_237115_("speech.insanitywithothers.dinegoal.nobody_came"));
            IWOMod.LOGGER.info("[Dine] {} sat {}s and nobody served it — leaving",
                       npc.getBaseName(), WAIT_FOR_SERVICE / 20);
            leave(); // leave, but he has not eaten
        }
    }

    /**
     * Stand up and walk back out of the door before finishing.
     */
    private void leave() {
        standUp();
        step = Step.LEAVING;
        legTicks = 0;
        walk.reset();
        if (npc.isDebugShopkeeper()) walk.loud();
        // The doorstep is looked up while still beside the seat, so the probes below lie inside
        // the building.
        if (npc.m_9236_() instanceof ServerLevel level) wayOut = doorstep(level);
    }

    /**
     * Finds the outside spot of the building's nearest door.
     * Returns where it came from when we do not know the building.
     */
    private BlockPos doorstep(ServerLevel level) {
        BuildingAtlas atlas = BuildingAtlas.get(level);
        // The current position is tried first, then the seat, in case one of them falls outside
        // the building's known bounds.
        BlockPos[] probes = { npc.m_20183_(), seat == null ? null : seat.at() };
        for (BlockPos p : probes) {
            if (p == null) continue;
            KnownBuilding kb = atlas.containing(level, p);
            if (kb == null || kb.doors().isEmpty()) continue;

            KnownBuilding.Doorway best = null;
            double bestD = Double.MAX_VALUE;
            for (KnownBuilding.Doorway w : kb.doors()) {
                // The nearest door is chosen by squared distance from the npc to its outside spot.
                double d = w.outside().m_123331_(npc.m_20183_());
                if (d < bestD) { bestD = d; best = w; }
            }
            if (best != null) return best.outside();
        }
        // cameFrom may be null. LEAVING then ends on its first tick.
        return cameFrom; // not a place we know: go back the way we came
    }

    private void sitDown(ServerLevel level) {
        npc.m_21573_().m_26573_();

        // This is the offset from seat to table, used both to face the table and to lean towards
        // it.
        double dx = seat.table().m_123341_() - seat.at().m_123341_();
        double dz = seat.table().m_123343_() - seat.at().m_123343_();
        // The angle is turned from radians to degrees. Both body and head get the same yaw below.
        float  yaw = (float) (Mth.m_14136_(dz, dx) * (180D / Math.PI)) - 90.0F;

        // The sitter is placed at the block centre, shifted 0.32 per block of offset. A table one
        // block east puts it at x + 0.82, with z centred.
        npc.m_7678_(seat.at().m_123341_() + 0.5 + dx * TABLE_LEAN,
                   seat.at().m_123342_() + 0.5,
                   seat.at().m_123343_() + 0.5 + dz * TABLE_LEAN,
                   yaw, 0.0F);
        npc.m_5618_(yaw);
        npc.m_5616_(yaw);

        step = Step.SITTING;
        satFor = 0;
        // Any earlier service flag is cleared, so only service during this sitting sends it away.
        npc.setServed(false);
        npc.setDiningSeat(seat.at());
        holdSeat();

        IWOMod.LOGGER.info("[Dine] {} sat down at {} and is waiting to order",
                   npc.getBaseName(), seat.at().m_123344_());
    }

    private void holdSeat() {
        npc.m_21573_().m_26573_();
        npc.m_20260_(true);
        npc.m_20124_(Pose.CROUCHING);
        npc.m_21563_().m_24946_(seat.table().m_123341_() + 0.5,
                                       seat.table().m_123342_() + 1.0,
                                       seat.table().m_123343_() + 0.5);
    }

    private void standUp() {
        npc.m_20260_(false);
        npc.m_20124_(Pose.STANDING);
        npc.setDiningSeat(null);
        npc.setServed(false);
    }

    /** The seat it is sitting at, or null when it is not seated. */
    public BlockPos seatedAt() {
        // This is non-null only while SITTING, even though seat is kept during WALKING.
        return step == Step.SITTING && seat != null ? seat.at() : null;
    }
}
