package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.Approach;
import com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers;
import com.lannoto.insanitywithothers.common.entity.building.BuildingAtlas;
import com.lannoto.insanitywithothers.common.entity.building.KnownBuilding;
import com.lannoto.insanitywithothers.common.entity.social.DiningRoom;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.social.WorkHours;
import com.lannoto.insanitywithothers.common.entity.village.BuildingGenerator;
import com.lannoto.insanitywithothers.common.entity.village.BuildingType;
import com.lannoto.insanitywithothers.common.entity.village.VillagePlan;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;

/**
 * Evening out — a mimic with a free evening walks to its village's town hall
 * or tavern, takes a place there, faces the podium and murmurs now and then.
 *
 * <p>A seat is a {@link StairBlock} with air above and in front of it; a hall
 * without seats offers the standing room of its inner floor instead. Seats
 * are claimed while being walked to, and venues are booked, so mimics spread
 * out rather than crowding one place.
 *
 * <p>Leaders go every free evening and prefer the town hall; everyone else
 * turns out on about {@link #ATTENDANCE} percent of evenings, rotated by day
 * ({@link #turnsOutTonight}).
 *
 * <p>{@link #m_8045_()} rechecks the hour, captivity, fights and nearby
 * enemies every tick.
 */
public class EveningOutGoal extends Goal {

    /** The venues, in order of preference. */
    private static final BuildingType[] VENUES = {
            BuildingType.TOWN_HALL,
            BuildingType.TAVERN
    };

    /** The evening window, as time of day. */
    private static final long OPENS = 12_000L;
    private static final long SHUTS = 15_600L;

    /** Percent chance an ordinary mimic turns out on a given evening. */
    private static final int ATTENDANCE = 65;

    /** Farthest a venue may be, in blocks. */
    private static final int LOOK_RANGE = 96;
    /** How close to the place counts as arrived. */
    private static final double AT_SEAT = 1.6;
    /** Ticks of walking before giving up on the leg. */
    private static final int LEG_PATIENCE = 900;
    /** How long a venue choice is reused, in ticks. */
    private static final int MEMO_TICKS = 100;
    /** How long a venue's counted capacity is trusted, in ticks. */
    private static final int CAPACITY_TICKS = 600;
    /** Ticks between start checks. */
    private static final int RECHECK = 40;

    /** Radius within which an enemy ends the evening. */
    private static final double BREAKS_UP = 8.0;

    /** Ticks between chances to murmur. */
    private static final int MURMUR = 400;
    /** Number of murmur lines to pick from. */
    private static final int MURMURS = 3;

    /** The reason for staying in is logged once per this many failed checks. */
    private static final int GRIPE_EVERY = 600;

    /** How far from the seat a settled mimic may drift before walking back. */
    private static final double SEAT_SLACK = 2.5;

    private enum Step { GOING, SETTLED, DONE }

    private final PlayerMimic npc;
    private final Approach walk = new Approach();

    private Step step = Step.DONE;
    private Venue venue = null;
    /** The place he is going to: a bench or a spot of floor. */
    private BlockPos seat = null;
    /** What he looks at once there — the venue's pulpit, if it has one. */
    private BlockPos focus = null;
    /** The venue's building, used to tell whether he is inside it. */
    private KnownBuilding room = null;
    /** Why the evening ended, for the log. */
    private String why = null;
    private int legTicks = 0;
    private int murmur = 0;
    private int recheck = 0;
    private int quietFor = 0;

    public EveningOutGoal(PlayerMimic npc) {
        this.npc = npc;
        // MOVE and LOOK keep other goals that use movement or looking from running alongside this
        // one.
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /** Whether this mimic would go out this evening at all. */
    public static boolean wouldGoOut(PlayerMimic npc) {
        if (npc == null || !(npc.m_9236_() instanceof ServerLevel level)) return false;
        if (!isEveningOutHour(level)) return false;
        if (npc.isCaptive() || npc.isHired()) return false;
        if (npc.isBuildingHouse() || npc.isUpgradingHouse()) return false;
        if (npc.isRaidingNow() || npc.isOnExpedition()) return false;
        if (WorkHours.onNightShift(npc)) return false;
        if (WorkHours.defendsItself(npc)) return false;
        if (isOnDutyTonight(npc)) return false;
        // With nothing to eat, a meal comes first.
        if (hasNothingToEat(npc)) return false;
        if (!turnsOutTonight(npc, level)) return false;
        if (venueFor(level, npc) == null) return false;
        return WorkHours.nightIsSafe(npc);
    }


    /** Whether the time of day is within the evening window. */
    public static boolean isEveningOutHour(ServerLevel level) {
        long t = WorkHours.timeOfDay(level);
        // The window runs from 12,000 up to but not including 15,600, which is 3,600 ticks, about
        // three minutes at 20 ticks a second.
        return t >= OPENS && t < SHUTS;
    }

    /** Innkeepers, cooks and waiters are serving in the evening. */
    private static boolean isOnDutyTonight(PlayerMimic npc) {
        if (npc.isInnkeeper()) return true;
        MimicRole r = npc.getRole();
        return r == MimicRole.COOK || r == MimicRole.WAITER;
    }

    /** Whether the inventory holds no food at all. */
    private static boolean hasNothingToEat(PlayerMimic npc) {
        if (npc.getInventory() == null) return false;
        // A missing inventory counts as having food. Any item with food properties counts as
        // something to eat.
        return npc.getInventory().countMatching(
                s -> s.m_41720_().getFoodProperties(s, null) != null) <= 0;
    }

    /** Whether tonight is one of his evenings. */
    private static boolean turnsOutTonight(PlayerMimic npc, ServerLevel level) {
        if (npc.isDebugShopkeeper()) return true;
        if (npc.getRole() == MimicRole.LEADER) return true;
        // The UUID hash and the day number are mixed and reduced with floorMod, which keeps the
        // result in 0..99 even when the hash is negative. For example, a hash of -5 on day 0 gives
        // a seed of -155, which reduces to 45, below 65, so he goes. Each new day adds 7919, which
        // shifts the remainder by 19, so the evenings he attends rotate from day to day.
        long seed = npc.m_20148_().hashCode() * 31L + dayOf(level) * 7919L;
        return Math.floorMod(seed, 100) < ATTENDANCE;
    }

    private static long dayOf(ServerLevel level) {
        // A day is 24,000 ticks, so this counts whole days.
        return level.m_46468_() / 24_000L;
    }

    @Override
    public boolean m_8036_() {
        // This runs the full check only once every 41 calls: one call resets recheck to 40, and
        // the next 40 calls only count down.
        if (recheck > 0) { recheck--; return false; }
        recheck = RECHECK;
        if (npc.m_5803_() || npc.isRestingInBed() || npc.m_5448_() != null) return false;
        if (!(npc.m_9236_() instanceof ServerLevel level)) return false;
        if (!wouldGoOut(npc)) { gripe(level); return false; }
        venue = venueFor(level, npc);
        if (venue == null) return false;
        room = BuildingAtlas.get(level).forPlot(level, venue.origin(), venue.type());
        focus = pulpitOf(venue);
        // He does not set out without a place to sit or stand.
        seat = takeAPlace(level, venue, focus, npc);
        if (seat == null) {
            IWOMod.LOGGER.info(
                    "[Evening] {} found nowhere to sit or stand in the {} at {}",
                    npc.getBaseName(), label(), venue.origin().m_123344_());
            return false;
        }
        // The seat and venue are reserved before returning true, so others checking in the same
        // tick already see them taken.
        claim(seat, level.m_46467_());
        book(venue, level.m_46467_());
        step = Step.GOING;
        legTicks = 0;
        murmur = 0;
        walk.reset();
        IWOMod.LOGGER.info(
                "[Evening] {} is off to the {} for the evening — a place at {}{}",
                npc.getBaseName(), label(), seat.m_123344_(), passedOver(level));
        return true;
    }

    /** Names the other built venues that were full, for the log; empty when none were. */
    private String passedOver(ServerLevel level) {
        // Like resolveVenue, this looks only at the first built plot of each other venue type. It
        // yields, for example, " — the tavern was full".
        if (venue == null) return "";
        StringBuilder full = new StringBuilder();
        FactionManager mgr = FactionManager.get(level);
        Faction f = mgr.getFactionOf(npc.m_20148_());
        VillagePlan plan = (f == null) ? null : mgr.getVillagePlan(f.getId());
        if (plan == null) return "";
        for (BuildingType want : VENUES) {
            if (want == venue.type()) continue;
            for (VillagePlan.Plot plot : plan.getPlots()) {
                if (plot.type() != want || !plot.built()) continue;
                if (isFull(level, new Venue(want, plot.origin()), npc)) {
                    full.append(full.length() == 0 ? " — the " : " and the ")
                            .append(want.name().toLowerCase().replace('_', ' '));
                }
                break;
            }
        }
        return full.length() == 0 ? "" : full + " was full";
    }

    /** Logs, now and then during the evening, why this mimic is not going out. */
    private void gripe(ServerLevel level) {
        if (!isEveningOutHour(level)) return;
        // This logs on the 1st, 601st, 1201st and later failed checks during the evening window.
        // With a check every 41 calls, that is roughly one line every 24,600 ticks.
        if (++quietFor % GRIPE_EVERY != 1) return;
        String why = WorkHours.onNightShift(npc) ? "it is still at work"
                : WorkHours.defendsItself(npc)  ? "it is on the watch"
                : isOnDutyTonight(npc)          ? "it is serving tonight"
                : hasNothingToEat(npc)          ? "it has no food — it is going for a MEAL instead"
                : !npc.isCaptive() && !npc.isHired()
                        ? (!turnsOutTonight(npc, level) ? "it is staying in tonight"
                        : venueFor(level, npc) == null      ? "its town has no hall or tavern"
                        : !WorkHours.nightIsSafe(npc)          ? "there is something out there in the dark"
                        : "something else")
                : "it is not its own master";
        IWOMod.LOGGER.info(
                "[Evening] {} is not going out: {}", npc.getBaseName(), why);
    }

    @Override
    public boolean m_8045_() {
        if (step == Step.DONE || seat == null || venue == null) return false;
        if (npc.isCaptive()) { why = "it is a captive"; return false; }
        if (npc.m_5448_() != null) { why = "it has a fight on"; return false; }
        if (!(npc.m_9236_() instanceof ServerLevel level)) return false;
        if (!isEveningOutHour(level)) { why = "the hour is over"; return false; }
        if (!nothingCloseBy(level)) { why = "something came at it in the dark"; return false; }
        return true;
    }

    private boolean nothingCloseBy(ServerLevel level) {
        // Only living Enemy entities within 8 blocks of his bounding box end the evening.
        return level.m_6443_(LivingEntity.class, npc.m_20191_().m_82400_(BREAKS_UP),
                e -> e instanceof Enemy && e.m_6084_()).isEmpty();
    }

    @Override
    public void m_8056_() {
        legTicks = 0;
        why = null;
    }

    @Override
    public void m_8041_() {
        if (step != Step.DONE) {
            IWOMod.LOGGER.info(
                    "[Evening] {} left the {} — {}", npc.getBaseName(), label(),
                    why == null ? "no reason recorded (look here if this is the last line)" : why);
        }
        // The release and unbook calls run before seat and venue are cleared, because release
        // needs the seat position.
        release(seat);
        unbook();
        stand();
        npc.m_21573_().m_26573_();
        walk.reset();
        step = Step.DONE;
        seat = null;
        venue = null;
        why = null;
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level) || seat == null) {
            step = Step.DONE;
            return;
        }
        // Claim and booking are refreshed every tick so they do not expire while in use.
        claim(seat, level.m_46467_());
        book(venue, level.m_46467_());
        switch (step) {
            case GOING:   tickGoing(level); break;
            case SETTLED: tickSettled(level); break;
            default: break;
        }
    }

    private void tickGoing(ServerLevel level) {
        // Arrived only when inside the building and close to the place.
        boolean indoors = room == null || room.contains(npc.m_20183_());
        if (indoors && npc.m_20183_().m_123314_(seat, AT_SEAT)) { settle(level); return; }
        // Once a second, if someone else is on his place, pick another one.
        if (legTicks % 20 == 19 && strangerOn(level, seat)) {
            BlockPos other = takeAPlace(level, venue, focus, npc);
            if (other == null) { tryElsewhere(level); return; }
            release(seat);
            seat = other;
            claim(seat, level.m_46467_());
            walk.reset();
        }
        walk.to(level, npc, seat, 1.0, 1.2);
        if (walk.gaveUp() || ++legTicks > LEG_PATIENCE) {
            IWOMod.LOGGER.info(
                    "[Evening] {} could not get into the {} ({})",
                    npc.getBaseName(), label(), walk.gaveUp() ? "no way in" : "took too long");
            // A step of DONE makes m_8045_ return false, so m_8041_ releases the seat and booking.
            // Because the step is already DONE, m_8041_ does not log a second time.
            step = Step.DONE;
        }
    }

    /** The venue has no free place left: try another venue, or give up for the night. */
    private void tryElsewhere(ServerLevel level) {
        Venue wasFull = venue;
        release(seat);
        unbook();
        // Dropping the memo makes the next venueFor call resolve afresh instead of returning the
        // full venue for up to MEMO_TICKS.
        VENUE_MEMO.remove(npc.m_20148_());  // do not be handed back the hall
                                            // that just filled
        Venue next = resolveVenue(level, npc, wasFull);
        BlockPos place = (next == null) ? null : takeAPlace(level, next, pulpitOf(next), npc);
        if (next != null && place != null) {
            IWOMod.LOGGER.info(
                    "[Evening] {} found the {} full — trying the {} instead",
                    npc.getBaseName(), label(), next.type().name().toLowerCase().replace('_', ' '));
            venue = next;
            room = BuildingAtlas.get(level).forPlot(level, next.origin(), next.type());
            focus = pulpitOf(next);
            seat = place;
            claim(seat, level.m_46467_());
            book(venue, level.m_46467_());
            legTicks = 0;
            walk.reset();
            return;
        }
        IWOMod.LOGGER.info(
                "[Evening] {} found the {} full, and nowhere else to go — home to bed",
                npc.getBaseName(), label());
        why = "everywhere was full";
        step = Step.DONE;
    }

    /** The spot the venue's pulpit faces from, or null when it has none. */
    private static BlockPos pulpitOf(Venue v) {
        var r = BuildingGenerator.pulpit(v.origin(), v.type());
        return r == null ? null : r.focus();
    }

    private void tickSettled(ServerLevel level) {
        // Drifting past SEAT_SLACK sends him back to GOING with a fresh walk and a fresh leg
        // timer.
        if (!npc.m_20183_().m_123314_(seat, SEAT_SLACK)) { stand(); walk.reset(); legTicks = 0; step = Step.GOING; return; }
        hold();
        if (++murmur < MURMUR) return;
        murmur = 0;
        // There is a 35% chance to speak every MURMUR ticks, but mood rises by 1 each time whether
        // he speaks or not.
        if (npc.m_217043_().m_188501_() < 0.35F) {
            npc.speak(Component.m_237115_("speech.insanitywithothers.hall.murmur."
                    + npc.m_217043_().m_188503_(MURMURS)));
        }
        npc.adjustMood(1);
    }

    /** He is there: take the place, face the pulpit (or away from the bench's back), and sit if it is a seat. */
    private void settle(ServerLevel level) {
        npc.m_21573_().m_26573_();
        BlockPos look = (focus != null) ? focus
                : seat.m_121945_(facingOf(level, seat));
        // Centred on the place, nudged slightly towards what he faces.
        double dx = look.m_123341_() - seat.m_123341_();
        double dz = look.m_123343_() - seat.m_123343_();
        // Flooring len at 1 avoids dividing by zero when the look target is the seat itself, which
        // leaves no nudge. For a focus 3 blocks east, len is 3 and he sits 0.2 east of the block's
        // centre.
        double len = Math.max(1.0, Math.sqrt(dx * dx + dz * dz));
        // atan2 in degrees minus 90 gives Minecraft yaw, where 0 faces +z. For example, a focus
        // straight east (dx 1, dz 0) gives -90, and one straight south (dx 0, dz 1) gives 0.
        float turn = (float) (Mth.m_14136_(dz, dx) * (180.0 / Math.PI)) - 90.0F;
        boolean chair = level.m_8055_(seat).m_60734_() instanceof StairBlock;
        // On a stair he sits half a block up, on its step.
        npc.m_7678_(seat.m_123341_() + 0.5 + dx / len * 0.2,
                seat.m_123342_() + (chair ? 0.5 : 0.0),
                seat.m_123343_() + 0.5 + dz / len * 0.2, turn, 0.0F);
        // Body and head are turned to the same yaw given to m_7678_, so he does not snap back to
        // the old heading.
        npc.m_5618_(turn);
        npc.m_5616_(turn);
        step = Step.SETTLED;
        murmur = 0;
        if (chair) hold();
        IWOMod.LOGGER.info(
                "[Evening] {} settled {} in the {}, facing {}",
                npc.getBaseName(), (chair ? "into a seat at " : "at a place at ") + seat.m_123344_(), label(),
                (focus == null) ? "the room" : "the podium at " + focus.m_123344_());
    }

    /** Keeps him still, crouched on a seat, and looking at the focus. */
    private void hold() {
        npc.m_21573_().m_26573_();
        boolean chair = npc.m_9236_().m_8055_(seat).m_60734_() instanceof StairBlock;
        if (chair) {
            // Crouching is used while on a stair, and stand() undoes both the sneak flag and the
            // pose.
            npc.m_20260_(true);
            npc.m_20124_(Pose.CROUCHING);
        }
        if (focus != null) {
            npc.m_21563_().m_24946_(focus.m_123341_() + 0.5, focus.m_123342_() + 1.0, focus.m_123343_() + 0.5);
        }
    }

    private void stand() {
        npc.m_20260_(false);
        npc.m_20124_(Pose.STANDING);
    }

    private String label() {
        return (venue == null) ? "venue" : venue.type().name().toLowerCase().replace('_', ' ');
    }

    // ── Seat claims ─────────────────────────────────────────────────────
    //
    // Who reserved a place, and until when, so two mimics do not walk to the
    // same one.

    /** Ticks a claim or booking lasts without being refreshed. */
    private static final int CLAIM_TTL = 60;
    private record Claim(UUID who, long expires) {}
    private static final Map<BlockPos, Claim> CLAIMS = new HashMap<>();

    private void claim(BlockPos p, long now) {
        if (p == null) return;
        // The key is stored as m_7949_ so that a mutable position passed in cannot change the key
        // after it is stored.
        CLAIMS.put(p.m_7949_(), new Claim(npc.m_20148_(), now + CLAIM_TTL));
        // Pruning runs only above 512 entries and drops only expired claims, so live claims are
        // never lost.
        if (CLAIMS.size() > 512) CLAIMS.entrySet().removeIf(e -> e.getValue().expires() <= now);
    }

    private void release(BlockPos p) {
        if (p == null) return;
        Claim c = CLAIMS.get(p);
        // Only the claimant may remove a claim. Releasing a place someone else has since claimed
        // leaves their claim in place.
        if (c != null && c.who().equals(npc.m_20148_())) CLAIMS.remove(p);
    }

    private static boolean taken(BlockPos p, PlayerMimic asking, long now) {
        Claim c = CLAIMS.get(p);
        // A mimic's own claim and expired claims never count as taken.
        return c != null && c.expires() > now && !c.who().equals(asking.m_20148_());
    }

    // ── Venue bookings ──────────────────────────────────────────────────
    //
    // Which venue each mimic is headed to, so a venue's head count can be
    // compared with its capacity.

    private record Booking(BuildingType type, BlockPos origin, long expires) {}
    private static final Map<UUID, Booking> BOOKINGS = new HashMap<>();

    private void book(Venue v, long now) {
        if (v == null) return;
        BOOKINGS.put(npc.m_20148_(), new Booking(v.type(), v.origin(), now + CLAIM_TTL));
        if (BOOKINGS.size() > 512) BOOKINGS.entrySet().removeIf(e -> e.getValue().expires() <= now);
    }

    private void unbook() {
        BOOKINGS.remove(npc.m_20148_());
    }

    /** A venue is full when it has no places at all or others have booked them all. */
    private static boolean isFull(ServerLevel level, Venue v, PlayerMimic asking) {
        int room = capacityOf(level, v);
        // headCount leaves out the asker, so his own booking never fills a venue against him. With
        // 4 places and 4 others booked, the venue is full. A venue with 0 places is always full,
        // so it is never chosen.
        return room <= 0 || headCount(v, level.m_46467_(), asking) >= room;
    }

    // ── Capacity ────────────────────────────────────────────────────────
    //
    // A venue holds as many as it has places ({@link #placesIn}), counted
    // from the world and cached for a while.

    private record Capacity(int places, long expires) {}
    private static final Map<BlockPos, Capacity> CAPACITY = new HashMap<>();

    /** How many people the venue holds, recounted every {@link #CAPACITY_TICKS}. */
    private static int capacityOf(ServerLevel level, Venue v) {
        long now = level.m_46467_();
        Capacity c = CAPACITY.get(v.origin());
        // A cached count is trusted for CAPACITY_TICKS, so benches placed or broken meanwhile do
        // not change capacity until it expires.
        if (c != null && c.expires() > now) return c.places();
        int places = placesIn(level, v).size();
        if (CAPACITY.size() > 256) CAPACITY.entrySet().removeIf(e -> e.getValue().expires() <= now);
        CAPACITY.put(v.origin().m_7949_(), new Capacity(places, now + CAPACITY_TICKS));
        return places;
    }

    /** How many others are currently booked into a venue (self excluded). */
    private static int headCount(Venue v, long now, PlayerMimic asking) {
        int n = 0;
        for (Map.Entry<UUID, Booking> e : BOOKINGS.entrySet()) {
            if (e.getKey().equals(asking.m_20148_())) continue;
            Booking b = e.getValue();
            if (b.expires() > now && b.type() == v.type() && b.origin().equals(v.origin())) n++;
        }
        return n;
    }

    // ── Venue choice ────────────────────────────────────────────────────

    public record Venue(BuildingType type, BlockPos origin) {}

    private record Memo(Venue venue, long expires) {}
    private static final Map<UUID, Memo> VENUE_MEMO = new HashMap<>();

    /** The venue for this mimic, remembered for {@link #MEMO_TICKS} since it is asked often. */
    private static Venue venueFor(ServerLevel level, PlayerMimic npc) {
        long now = level.m_46467_();
        Memo memo = VENUE_MEMO.get(npc.m_20148_());
        // A null venue is memoised too, so "no venue" is reused for MEMO_TICKS before the plan is
        // asked again.
        if (memo != null && memo.expires() > now) return memo.venue();
        Venue found = resolveVenue(level, npc, null);
        if (VENUE_MEMO.size() > 512) VENUE_MEMO.entrySet().removeIf(e -> e.getValue().expires() <= now);
        VENUE_MEMO.put(npc.m_20148_(), new Memo(found, now + MEMO_TICKS));
        return found;
    }

    /**
     * Picks a venue from the village plan's built venues within range that are
     * not full. A leader prefers the town hall; otherwise the least booked one
     * wins, with ties starting from a per-mimic, per-day offset.
     *
     * @param avoid a venue to leave out, e.g. the one that just turned out full
     */
    private static Venue resolveVenue(ServerLevel level, PlayerMimic npc, Venue avoid) {
            FactionManager mgr = FactionManager.get(level);
            Faction f = mgr.getFactionOf(npc.m_20148_());
            if (f == null) return null;
            VillagePlan plan = mgr.getVillagePlan(f.getId());
            if (plan == null) return null;

            // The first built plot of each venue type, in preference order.
            List<Venue> open = new ArrayList<>();
            for (BuildingType want : VENUES) {
                for (VillagePlan.Plot plot : plan.getPlots()) {
                    if (plot.type() != want || !plot.built()) continue;
                    // 9216 is 96 squared, the square of LOOK_RANGE, because m_123331_ returns a
                    // squared distance.
                    if (plot.origin().m_123331_(npc.m_20183_()) > 9216.0) continue; // farther than 96 blocks
                    open.add(new Venue(want, plot.origin()));
                    // Only the first built plot of each venue type is considered.
                    break;
                }
            }
            // Filtering happens after collecting, so a full town hall gives way to the tavern
            // instead of ending the search.
            open.removeIf(v -> v.equals(avoid) || isFull(level, v, npc));
            if (open.isEmpty()) return null;
            // A single open venue is returned as-is, without the leader or head-count rules.
            if (open.size() == 1) return open.get(0);
            if (npc.getRole() == MimicRole.LEADER) {
                for (Venue v : open) {
                    if (v.type() == BuildingType.TOWN_HALL) return v;
                }
            }
            long now = level.m_46467_();
            // This uses a different mix from turnsOutTonight, so the tie-break does not follow
            // whether he goes out. Because the comparison below is strict, the first venue visited
            // among equal head counts wins. With two venues and an odd seed, the scan starts at
            // index 1, the tavern.
            long seed = npc.m_20148_().hashCode() * 131L + dayOf(level) * 6151L;
            Venue best = null;
            int fewest = Integer.MAX_VALUE;
            for (int i = 0; i < open.size(); i++) {   // even ties start somewhere different
                Venue v = open.get(Math.floorMod(seed + i, open.size()));
                int here = headCount(v, now, npc);
                if (here < fewest) { fewest = here; best = v; }
            }
            return best;
    }

    // ── Sitting ─────────────────────────────────────────────────────────

    /** The free place in the venue nearest its focus (or its origin when it
     *  has none): not claimed by another mimic and with nobody standing on it.
     *  Null when there is none. */
    public static BlockPos takeAPlace(ServerLevel level, Venue venue, BlockPos focus, PlayerMimic who) {
        if (venue == null) return null;
        List<BlockPos> places = placesIn(level, venue);
        if (places.isEmpty()) return null;
        long now = level.m_46467_();
        AABB near = new AABB(venue.origin()).m_82400_(24.0);
        // The asker is left out, so standing on his own place does not make it look occupied.
        List<PlayerMimic> inside = level.m_6443_(PlayerMimic.class, near, m -> m != who && m.m_6084_());
        BlockPos aim = (focus != null) ? focus : venue.origin();
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (BlockPos p : places) {
            if (taken(p, who, now)) continue;            // someone is walking to it
            if (occupied(inside, p)) continue;           // someone is in it
            double d = p.m_123331_(aim);
            if (d < bestD) { bestD = d; best = p; }
        }
        return best;
    }

    /** Every place in the venue: its benches and dining seats, or its
     *  standing room when it has neither. */
    public static List<BlockPos> placesIn(ServerLevel level, Venue venue) {
        // benchesIn returns a new list, so appending dining seats to it is fine.
        List<BlockPos> out = benchesIn(level, venue.origin(), venue.type());
        for (DiningRoom.Seat s : DiningRoom.seatsIn(level, venue.origin(), venue.type())) {
            out.add(s.at());
        }
        // Standing room is used only when there are neither benches nor dining seats.
        if (out.isEmpty()) out = standingRoom(level, venue);
        return out;
    }

    /** Every bench within the building's span ({@link #isBench}). */
    public static List<BlockPos> benchesIn(ServerLevel level, BlockPos origin, BuildingType type) {
        List<BlockPos> out = new ArrayList<>();
        if (origin == null || type == null) return out;
        int[] span = BuildingGenerator.worldSpanFor(origin, type);
        for (int dx = 0; dx < span[0]; dx++) {
            for (int dz = 0; dz < span[1]; dz++) {
                // The height range includes span[2], while the horizontal ranges stop short of
                // span[0] and span[1].
                for (int dy = 0; dy <= span[2]; dy++) {
                    BlockPos p = origin.m_7918_(dx, dy, dz);
                    if (isBench(level, p)) out.add(p.m_7949_());
                }
            }
        }
        return out;
    }

    /** A stair with a facing, two blocks of air above it, and air in front of it. */
    private static boolean isBench(ServerLevel level, BlockPos p) {
        BlockState st = level.m_8055_(p);
        if (!(st.m_60734_() instanceof StairBlock)) return false;
        if (!st.m_61138_(BlockStateProperties.f_61374_)) return false;
        // "Air" here means an empty collision shape, so non-solid blocks above the stair still
        // pass.
        if (!level.m_8055_(p.m_7494_()).m_60812_(level, p.m_7494_()).m_83281_()) return false;
        if (!level.m_8055_(p.m_6630_(2)).m_60812_(level, p.m_6630_(2)).m_83281_()) return false;
        // The front is the side opposite the stair's facing, where a sitter's legs go.
        BlockPos front = p.m_121945_(facingOf(level, p));
        return level.m_8055_(front).m_60812_(level, front).m_83281_();
    }

    private static Direction facingOf(ServerLevel level, BlockPos p) {
        BlockState st = level.m_8055_(p);
        if (!st.m_61138_(BlockStateProperties.f_61374_)) {
            // NORTH is a fallback for a block without a facing.
            return Direction.NORTH;
        }
        // A seated mimic faces opposite to the stair's facing.
        return st.m_61143_(BlockStateProperties.f_61374_).m_122424_();
    }

    /** Standing room: the standable spots one block above the venue's origin
     *  level, leaving out the outermost ring of its span. */
    public static List<BlockPos> standingRoom(ServerLevel level, Venue venue) {
        List<BlockPos> out = new ArrayList<>();
        if (venue == null) return out;
        int[] span = BuildingGenerator.worldSpanFor(venue.origin(), venue.type());
        // The outermost ring is skipped: with a span of 10, dx and dz run from 1 to 8.
        for (int dx = 1; dx < span[0] - 1; dx++) {
            for (int dz = 1; dz < span[1] - 1; dz++) {
                BlockPos p = venue.origin().m_7918_(dx, 1, dz);
                if (BuilderHelpers.canStandAt(level, p)) {
                    out.add(p.m_7949_());
                }
            }
        }
        return out;
    }

    private static boolean occupied(List<PlayerMimic> inside, BlockPos p) {
        // A place counts as occupied when another live mimic is within one block of it.
        for (PlayerMimic m : inside) if (m.m_20183_().m_123314_(p, 1.0)) return true;
        return false;
    }

    /** Someone other than himself within reach of a place: not that place
     *  any more. */
    private boolean strangerOn(ServerLevel level, BlockPos p) {
        // The place's block box is grown by 0.6 on every side, to 2.2 blocks wide.
        return !level.m_6443_(PlayerMimic.class,
                new AABB(p).m_82400_(0.6),
                m -> m != npc && m.m_6084_()).isEmpty();
    }
}
