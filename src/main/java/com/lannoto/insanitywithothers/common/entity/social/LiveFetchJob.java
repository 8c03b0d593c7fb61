package com.lannoto.insanitywithothers.common.entity.social;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.Approach;
import com.lannoto.insanitywithothers.common.entity.building.BuildingAtlas;
import com.lannoto.insanitywithothers.common.entity.village.BuildingGenerator;
import com.lannoto.insanitywithothers.common.entity.village.BuildingType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Leads a single animal on a lead into a free stall of a stable (or into a
 * large animal pen): FETCH the animal, BRING it to the stall front, walk it
 * in (PENNING), step back out and shut the gate (LATCHING), then walk clear
 * (ASIDE).
 */
public final class LiveFetchJob {

    /**
     * Squared-distance thresholds: 64 is 8 blocks, 36 is 6, 16 is 4 and 4 is 2.
     */
    private static final double GRAB_RANGE_SQ = 64.0;
    private static final double TOW_SLACK_SQ = 4.0;
    private static final double TOW_MAX_SQ = 36.0;
    /**
     * TOW_MAX_SQ and TOW_OK_SQ form a band. The handler starts waiting beyond 6 blocks and walks
     * on again only once the animal is back within 4.
     */
    private static final double TOW_OK_SQ = 16.0;
    private static final double BACKTRACK_SQ = 64.0;
    /**
     * Only separations first seen outside grab range count. With 3, the fourth one fails the job.
     */
    private static final int REGRABS = 3;                // lead re-locks allowed per job
    private static final double DOORWAY_ZONE = 4.0;      // when waiting and a doorway is
                                                          // this close, walk through now
    private static final int TOW_REPATH = 8;              // ticks between tow re-paths
    private static final double LEAD_SAFE_SQ = 64.0;
    private static final int FETCH_LIMIT = 400;
    private static final int BRING_LIMIT = 900;
    private static final int PEN_LIMIT = 300;
    /**
     * A large pen is crossed on foot, so its pen and latch phases get three times the stall
     * limits.
     */
    private static final int PEN_LIMIT_PEN = 900;
    private static final int LATCH_LIMIT = 200;
    private static final int LATCH_LIMIT_PEN = 600;
    private static final int ASIDE_LIMIT = 200;
    private static final int STAND_BACK = 3;            // blocks down the aisle from the gate
    private static final double AT_AISLE = 2.0;
    private static final double AT_BEDDING = 1.5;

    public static final int SEARCH_RADIUS = 64;

    public enum State { IDLE, FETCH, BRING, PENNING, LATCHING, ASIDE, DONE, FAILED }

    private final Approach walk = new Approach();
    private String tag;
    private State state = State.IDLE;
    private Animal quarry = null;      // the animal on the lead
    private BlockPos origin = null;   // the stables origin
    private BuildingGenerator.HorseStall stall = null;

    private BuildingType kind = BuildingType.STABLES;

    private int ticks = 0;
    private boolean waiting = false;

    private int regrabs = 0;       // lead re-locks this job (REGRABS budget)
    private int regrabTicks = 0;   // ticks since the lead came off
    private int towCool = 0;       // ticks until the animal may be re-pathed toward the handler
    private BlockPos exitVia = null;    // the door the walk came in by

    public LiveFetchJob(String tag) {
        this.tag = tag;
    }

    public void retag(String who) {
        if (who != null && !who.isBlank()) this.tag = who;
    }

    public State state() { return state; }
    public Animal quarry() { return quarry; }
    public BlockPos origin() { return origin; }
    public BuildingGenerator.HorseStall stall() { return stall; }

    /** Aim at a specific animal (chosen by the caller) and the stable it goes in. */
    public boolean start(ServerLevel level, PlayerMimic npc, Animal target, BlockPos stableOrigin) {
        return start(level, npc, target, stableOrigin, BuildingType.STABLES);
    }

    public boolean start(ServerLevel level, PlayerMimic npc, Animal target, BlockPos stableOrigin, BuildingType into) {
        // Runs first, so a lead left from an earlier job is dropped even when this start then
        // returns false, leaving the job IDLE.
        reset(npc);
        if (target == null || stableOrigin == null) return false;
        this.kind = into != null ? into : BuildingType.STABLES;
        this.stall = freeStall(level, stableOrigin, this.kind);
        if (this.stall == null) return false;
        this.quarry = target;
        this.origin = stableOrigin;
        this.state = State.FETCH;
        this.ticks = 0;
        BuildingAtlas.get(level).forPlot(level, stableOrigin, this.kind);
        // A pen gets a radius around its centre sized from the plot span.
        if (this.kind == BuildingType.ANIMAL_PEN_LARGE) {
            int[] span = BuildingGenerator.worldSpanFor(stableOrigin, this.kind);
            npc.setActivePenCenter(this.stall.inside(), Math.max(span[0], span[1]) / 2 + 2);
        } else {
            npc.setActivePenCenter(this.stall.inside());
        }
        if (npc.isDebugShopkeeper()) walk.loud();

        walk.patient(6);
        return true;
    }

    /** One tick. Returns the state. */
    public State tick(ServerLevel level, PlayerMimic npc) {
        // Finished or unstarted jobs stay put; only the five active phases advance.
        if (state == State.IDLE || state == State.DONE || state == State.FAILED) return state;
        if (quarry == null || !quarry.m_6084_()) {
            fail(npc, "the animal is gone");
            return state;
        }
        // Counts after the animal check and is zeroed on every phase change, so each limit times
        // one phase only.
        ticks++;

        switch (state) {
            case FETCH -> tickFetch(level, npc);
            case BRING -> tickBring(level, npc);
            case PENNING -> tickPenning(level, npc);
            case LATCHING -> tickLatching(level, npc);
            case ASIDE -> tickAside(level, npc);
            default -> {}
        }
        return state;
    }

    /** Phase: walk to the animal and put it on the lead. */
    private void tickFetch(ServerLevel level, PlayerMimic npc) {
        npc.m_21563_().m_24946_(quarry.m_20185_(), quarry.m_20188_(), quarry.m_20189_());
        // Within 8 blocks the animal is leashed at once and the walk is reset so BRING plans its
        // own route.
        if (npc.m_20280_(quarry) <= GRAB_RANGE_SQ) {
            quarry.m_21463_(npc, true);
            state = State.BRING;
            ticks = 0;
            walk.reset();
            IWOMod.LOGGER.info("[{}] {} leashed a {} to bring to the stables at {}",
                    tag, npc.getBaseName(), kindOf(quarry), origin.m_123344_());
            return;
        }
        if (!npc.m_21573_().m_26572_()) {
            npc.m_21573_().m_5624_(quarry, 1.15);
        }
        // 400 ticks is about 20 seconds at the usual 20 ticks per second.
        if (ticks > FETCH_LIMIT) fail(npc, "could not reach the animal");
    }

    /** Phase: walk the lead to the stall's front, then open the stall gate. */
    private void tickBring(ServerLevel level, PlayerMimic npc) {
        if (walk.gaveUp() || ticks > BRING_LIMIT) {
            fail(npc, (walk.gaveUp() ? "no way in" : "took too long on the road")
                    + " — it is at " + npc.m_20183_().m_123344_()
                    + ", the " + kindOf(quarry) + " at "
                    + quarry.m_20183_().m_123344_()
                    + ", aiming for the aisle at " + stall.front().m_123344_()
                    + ", last leg " + walk.leg()
                    + ", door " + (walk.door() == null ? "none found" : walk.door().m_123344_()));
            return;
        }
        // While the animal lags or is being re-leashed, the handler does not advance toward the
        // aisle.
        if (!keepingUp(level, npc)) return;
        if (walk.to(level, npc, stall.front(), 1.0, AT_AISLE)) {
            // The gate opens only once the handler reaches the stall front. The door recorded here
            // is the way ASIDE leaves by.
            setStallGate(level, stall, true);
            exitVia = walk.door();
            state = State.PENNING;
            ticks = 0;
        }
    }

    /** Phase: walk into the stall so the animal follows in behind the handler. */
    private void tickPenning(ServerLevel level, PlayerMimic npc) {
        if (ticks > penLimit()) {
            fail(npc, "the " + kindOf(quarry) + " would not go through the gate at "
                    + stall.gate().m_123344_() + " — it is at " + quarry.m_20183_().m_123344_()
                    + ", the handler at " + npc.m_20183_().m_123344_());
            return;
        }
        if (!keepingUp(level, npc)) return;

        // Half the limit is 150 ticks for a stall and 450 for a pen. After that an animal in the
        // box is enough.
        boolean drawnIn = npc.m_20183_().m_123314_(stall.deep(), 1.8)
                || ticks > penLimit() / 2;   // a stuck handler must not wait forever
        if (stall.box().m_82390_(quarry.m_20182_()) && drawnIn) {
            // Let go of the lead before stepping back out and shutting the gate.
            drop(npc);
            state = State.LATCHING;
            ticks = 0;
            walk.reset();
            IWOMod.LOGGER.info("[{}] {} walked the {} into its stall at {}",
                    tag, npc.getBaseName(), kindOf(quarry), stall.inside().m_123344_());
            return;
        }
        BlockPos in = stall.deep();
        npc.m_21563_().m_24946_(in.m_123341_() + 0.5, in.m_123342_(), in.m_123343_() + 0.5);
        if (!npc.m_21573_().m_26572_()) {
            npc.m_21573_().m_26519_(in.m_123341_() + 0.5, in.m_123342_(), in.m_123343_() + 0.5, 1.0);
        }
    }

    /** Phase: the animal is in. The handler steps clear of the gate, and only
     *  then is the gate shut. */
    private void tickLatching(ServerLevel level, PlayerMimic npc) {
        // The gate shuts only with the handler out of the box and more than 2.5 blocks from the
        // gate, so it cannot shut the handler in.
        boolean latched = handlerIsOut(npc)
                && !npc.m_20183_().m_123314_(stall.gate(), 2.5);
        if (latched) {
            setStallGate(level, stall, false);
            npc.m_21573_().m_26573_();
            state = State.ASIDE;
            ticks = 0;
            IWOMod.LOGGER.info("[{}] {} shut the {} in and latched the gate at {}",
                    tag, npc.getBaseName(), kindOf(quarry), stall.gate().m_123344_());
            return;
        }
        // A timeout still ends in DONE, not FAILED. The animal is already inside.
        if (ticks > latchLimit()) {
            npc.m_21573_().m_26573_();
            state = State.DONE;
            // Only shut the gate if the handler is outside; otherwise leave it open
            // rather than shutting the handler in.
            if (handlerIsOut(npc) && !npc.m_20183_().m_123314_(stall.gate(), 1.5)) {
                setStallGate(level, stall, false);
                IWOMod.LOGGER.info("[{}] {} ran out of time stepping clear but was already out — gate at {} shut anyway",
                        tag, npc.getBaseName(), stall.gate().m_123344_());
            } else {
                IWOMod.LOGGER.info("[{}] {} could not get back out past the {} — leaving the gate at {} OPEN rather than shutting itself in",
                        tag, npc.getBaseName(), kindOf(quarry), stall.gate().m_123344_());
            }
            return;
        }
        BlockPos out = backFromGate(stall, STAND_BACK);
        if (!npc.m_21573_().m_26572_()) {
            npc.m_21573_().m_26519_(out.m_123341_() + 0.5, out.m_123342_(), out.m_123343_() + 0.5, 1.0);
        }
    }

    private int penLimit() {
        return kind == BuildingType.ANIMAL_PEN_LARGE ? PEN_LIMIT_PEN : PEN_LIMIT;
    }
    private int latchLimit() {
        return kind == BuildingType.ANIMAL_PEN_LARGE ? LATCH_LIMIT_PEN : LATCH_LIMIT;
    }

    /** Whether the handler is outside the stall box, or for a large pen outside
     *  the pen's whole footprint. */
    private boolean handlerIsOut(PlayerMimic npc) {
        // For a pen, the whole plot footprint counts as inside, not just the stall box.
        if (kind == BuildingType.ANIMAL_PEN_LARGE && origin != null) {
            return !isInside(origin, npc.m_20182_(), kind);
        }
        return !stall.box().m_82390_(npc.m_20182_());
    }

    /** {@code n} blocks beyond the stall front, continuing in the gate-to-front direction. */
    private static BlockPos backFromGate(
            BuildingGenerator.HorseStall s, int n) {
        // Only the direction is kept. A gate at z=5 and front at z=7 with n=3 gives dz=1 and a
        // point 3 past the front. If gate and front share x and z, the front itself comes back.
        int dx = Integer.signum(
                s.front().m_123341_() - s.gate().m_123341_());
        int dz = Integer.signum(
                s.front().m_123343_() - s.gate().m_123343_());
        return s.front().m_7918_(dx * n, 0, dz * n);
    }

    /** Phase: walk clear — back out the door the walk came in by. */
    private void tickAside(ServerLevel level, PlayerMimic npc) {
        BlockPos away = exitVia != null ? exitVia : backFromGate(stall, STAND_BACK);
        boolean off = handlerIsOut(npc)
                && !npc.m_20183_().m_123314_(stall.gate(), 2.0);
        // With no door recorded, being out and clear of the gate is enough.
        boolean arrived = exitVia == null
                || npc.m_20183_().m_123314_(away, 3.0);
        // Running out of time here still finishes as DONE.
        if ((off && arrived) || ticks > ASIDE_LIMIT) {
            npc.m_21573_().m_26573_();
            state = State.DONE;
            return;
        }
        if (!npc.m_21573_().m_26572_()) {
            npc.m_21573_().m_26519_(away.m_123341_() + 0.5, away.m_123342_(), away.m_123343_() + 0.5, 1.0);
        }
    }

    /** Drop the lead, clear the job. */
    public void reset(PlayerMimic npc) {
        drop(npc);
        walk.reset();
        state = State.IDLE;
        quarry = null;
        origin = null;
        stall = null;
        ticks = 0;
        waiting = false;
        towCool = 0;
        regrabTicks = 0;
        regrabs = 0;
        exitVia = null;
        // npc may be null; drop() above then does nothing unless the animal's holder is also null.
        if (npc != null) npc.setActivePenCenter(null);
    }

    private void drop(PlayerMimic npc) {
        if (quarry != null && quarry.m_6084_() && quarry.m_21524_() == npc) {
            quarry.m_21455_(true, false);
        }
    }

    private void fail(PlayerMimic npc, String why) {
        IWOMod.LOGGER.info("[{}] {} gave up on the fetch — {}", tag, npc.getBaseName(), why);
        // Close the stall gate, but only when the handler is not inside.
        if (stall != null && npc.m_9236_() instanceof ServerLevel sl && handlerIsOut(npc)) {
            setStallGate(sl, stall, false);
        }
        drop(npc);
        npc.m_21573_().m_26573_();
        state = State.FAILED;
    }

    /**
     * Keeps the animal on the lead and close. Re-leashes it when it comes off
     * (up to {@link #REGRABS} times), tows it toward the handler, and makes the
     * handler wait while the animal lags behind. Returns true when the handler
     * may keep walking.
     */
    private boolean keepingUp(ServerLevel level, PlayerMimic npc) {
        if (quarry == null) return false;
        if (quarry.m_21524_() != npc) {
            double d = npc.m_20280_(quarry);
            // A re-leash inside grab range does not spend the budget. The walk is reset so the
            // route is planned again from here.
            if (d <= GRAB_RANGE_SQ) {
                quarry.m_21463_(npc, true);
                waiting = false;
                walk.reset();
                return true;
            }
            regrabTicks++;
            // Counts once per separation, on its first tick. The counter is zeroed only once the
            // lead is back on.
            if (regrabTicks == 1) regrabs++;
            if (regrabs > REGRABS) {
                fail(npc, "the lead kept coming off — the " + kindOf(quarry) + " will not be led");
                return false;
            }
            npc.m_21563_().m_24946_(quarry.m_20185_(), quarry.m_20188_(), quarry.m_20189_());
            if (!npc.m_21573_().m_26572_()) {
                npc.m_21573_().m_5624_(quarry, 1.2);
            }
            return false;
        }
        regrabTicks = 0;
        double gap = npc.m_20280_(quarry);
        // Two thresholds so the waiting flag does not flicker.
        if (waiting && gap <= TOW_OK_SQ) waiting = false;
        else if (!waiting && gap > TOW_MAX_SQ) waiting = true;

        // Once the animal is in the box during PENNING, towing stops so it is not pulled back out
        // toward the handler.
        boolean settled = state == State.PENNING && stall != null
                && stall.box().m_82390_(quarry.m_20182_());
        if (towCool > 0) towCool--;
        // Re-paths at most every 8 ticks, and only past 2 blocks of slack. towCool counts down
        // only while this method runs.
        if (!settled && gap > TOW_SLACK_SQ && towCool == 0) {
            quarry.m_21573_().m_5624_(npc, 1.3);
            towCool = TOW_REPATH;
        }
        if (!waiting) return true;
        BlockPos through = walk.door();
        // A handler waiting near a door keeps walking through it, so it does not stop in the
        // doorway, as long as the animal is within 8 blocks.
        if (through != null && gap < GRAB_RANGE_SQ
                && npc.m_20183_().m_123314_(through, DOORWAY_ZONE)) {
            waiting = false;
            return true;
        }
        npc.m_21573_().m_26573_();
        npc.m_21563_().m_24946_(quarry.m_20185_(), quarry.m_20188_(), quarry.m_20189_());
        // Within 8 blocks the handler just stands and looks. Beyond that it walks back toward the
        // animal.
        if (gap > GRAB_RANGE_SQ && !npc.m_21573_().m_26572_()) {
            npc.m_21573_().m_5624_(quarry, 1.0);
        }
        return false;
    }

    /** Drive both gates of this stall to {@code open}. */
    public static void setStallGate(ServerLevel level, BuildingGenerator.HorseStall s, boolean open) {
        if (s == null) return;
        // A stall has two gates, and both are driven together.
        setGate(level, s.gate(), open);
        setGate(level, s.gateB(), open);
    }

    /** Opens or shuts a fence gate with the matching sound; does nothing if it is
     *  not a fence gate or already in that state. */
    public static void setGate(ServerLevel level, BlockPos gate, boolean open) {
        BlockState st = level.m_8055_(gate);
        if (!(st.m_60734_() instanceof FenceGateBlock)) return;
        // Already in that state: no block change and no sound.
        if (st.m_61143_(FenceGateBlock.f_53341_) == open) return;
        level.m_7731_(gate, st.m_61124_(FenceGateBlock.f_53341_, open), 3);
        level.m_5594_(null, gate,
                open ? SoundEvents.f_11873_ : SoundEvents.f_11872_,
                SoundSource.BLOCKS, 1.0f, 1.0f);
    }

    /** The first stall of {@code origin} with no animal standing in it. */
    public static BuildingGenerator.HorseStall freeStall(ServerLevel level, BlockPos origin) {
        return freeStall(level, origin, BuildingType.STABLES);
    }

    /** Free fetch slot. Stables count individual stalls; a large pen is free while
     *  it holds fewer animals than {@link #penCapacity}. */
    public static BuildingGenerator.HorseStall freeStall(ServerLevel level, BlockPos origin, BuildingType kind) {
        // A large pen is one shared slot. Each call returns its pen stall until 6 animals stand in
        // the plot.
        if (kind == BuildingType.ANIMAL_PEN_LARGE) {
            return stock(level, origin, kind).size() < penCapacity()
                    ? BuildingGenerator.penStall(level, origin) : null;
        }
        for (BuildingGenerator.HorseStall s : BuildingGenerator.stableStalls(origin)) {
            // An animal of any kind, not just the wanted ones, makes a stall taken.
            if (level.m_45976_(Animal.class, s.box()).isEmpty()) return s;
        }
        return null;
    }

    public static int penCapacity() {
        return 6;
    }

    /** The stall a given animal stands in, or {@code null} if it is not in one. */
    public static BuildingGenerator.HorseStall stallOf(BlockPos origin, Animal a) {
        for (BuildingGenerator.HorseStall s : BuildingGenerator.stableStalls(origin)) {
            if (s.box().m_82390_(a.m_20182_())) return s;
        }
        return null;
    }

    public static int capacity(BlockPos origin) {
        return BuildingGenerator.stableStalls(origin).size();
    }

    /** Every animal in the building's box at {@code origin}. */
    public static List<Animal> stock(ServerLevel level, BlockPos origin) {
        return stock(level, origin, BuildingType.STABLES);
    }

    public static List<Animal> stock(ServerLevel level, BlockPos origin, BuildingType kind) {
        int[] span = BuildingGenerator.worldSpanFor(origin, kind);
        // The box runs from one block below origin to span[2] above it. X spans span[0] and z
        // spans span[1].
        AABB box = new AABB(origin.m_123341_(), origin.m_123342_() - 1, origin.m_123343_(),
                origin.m_123341_() + span[0], origin.m_123342_() + span[2], origin.m_123343_() + span[1]);
        return level.m_45976_(Animal.class, box);
    }

    /** True when {@code a} is inside the building's horizontal footprint at {@code origin}. */
    public static boolean isInside(BlockPos origin, Animal a) {
        return isInside(origin, a, BuildingType.STABLES);
    }

    public static boolean isInside(BlockPos origin, Animal a, BuildingType kind) {
        return isInside(origin, a.m_20182_(), kind);
    }

    public static boolean isInside(BlockPos origin, Vec3 at, BuildingType kind) {
        int[] span = BuildingGenerator.worldSpanFor(origin, kind);
        // Inclusive at both edges, and height is ignored.
        return at.f_82479_ >= origin.m_123341_() && at.f_82479_ <= origin.m_123341_() + span[0]
                && at.f_82481_ >= origin.m_123343_() && at.f_82481_ <= origin.m_123343_() + span[1];
    }

    /** The animals a stable fetches, in order. */
    public static final List<Class<? extends Animal>> WANTED = List.of(
            AbstractHorse.class,
            Cow.class,
            Sheep.class,
            Pig.class,
            Chicken.class);

    /** The nearest free animal near {@code npc}: alive, not on a lead, not penned
     *  by any mimic and not already inside the building at {@code origin}.
     *  {@code wanted} narrows the search to one kind; {@code null} takes the
     *  building's natural order. */
    public static Animal findFree(ServerLevel level, PlayerMimic npc, BlockPos origin,
            Class<? extends Animal> wanted) {
        return findFree(level, npc, origin, wanted, BuildingType.STABLES);
    }

    public static Animal findFree(ServerLevel level, PlayerMimic npc, BlockPos origin,
            Class<? extends Animal> wanted, BuildingType kind) {
        AABB box = npc.m_20191_().m_82400_(SEARCH_RADIUS);
        List<Class<? extends Animal>> order = wanted != null
                ? List.<Class<? extends Animal>>of(wanted)
                : kind == BuildingType.ANIMAL_PEN_LARGE ? LIVESTOCK : WANTED;
        // Kinds are tried in order. The nearest of the first kind that has any candidate wins,
        // even if an animal of a later kind is closer.
        for (Class<? extends Animal> type : order) {
            Animal best = null;
            double bd = Double.MAX_VALUE;
            for (Animal a : level.m_45976_(type, box)) {
                // Skips every animal ruled out by the checks listed above.
                if (!a.m_6084_() || a.m_21524_() != null) continue;
                if (PlayerMimic.isPennedByAnyMimic(level, a)) continue;
                if (origin != null && isInside(origin, a, kind)) continue;
                double d = npc.m_20280_(a);
                if (d < bd) {
                    bd = d;
                    best = a;
                }
            }
            if (best != null) return best;
        }
        return null;
    }

    /** The kinds this building has none of. When nothing is missing it lists a
     *  single default kind instead of returning empty. */
    public static List<Class<? extends Animal>> shortOf(ServerLevel level, BlockPos origin) {
        return shortOf(level, origin, BuildingType.STABLES);
    }

    public static List<Class<? extends Animal>> shortOf(ServerLevel level, BlockPos origin, BuildingType kind) {
        List<Animal> have = stock(level, origin, kind);
        List<Class<? extends Animal>> order = kind == BuildingType.ANIMAL_PEN_LARGE ? LIVESTOCK : WANTED;
        List<Class<? extends Animal>> out = new ArrayList<>();
        for (Class<? extends Animal> type : order) {
            int n = 0;
            // isInstance makes every horse subclass count for AbstractHorse.
            for (Animal a : have) if (type.isInstance(a)) n++;
            if (n == 0) out.add(type);
        }
        // Never empty. A full building still names its first kind, so callers always get something
        // to fetch.
        if (out.isEmpty()) out.add(kind == BuildingType.ANIMAL_PEN_LARGE
                ? Cow.class
                : AbstractHorse.class);
        return out;
    }

    /** The animals a large pen fetches, in order. */
    public static final List<Class<? extends Animal>> LIVESTOCK = List.of(
            Cow.class,
            Sheep.class,
            Pig.class,
            Chicken.class);

    public static String kindOf(Animal a) {
        // Underscores in the registry path become spaces for log text.
        return BuiltInRegistries.f_256780_.m_7981_(a.m_6095_())
                .m_135815_().replace('_', ' ');
    }

    /** A readable name for an animal kind; every horse type reads as "mount". */
    public static String kindName(Class<? extends Animal> type) {
        if (type == AbstractHorse.class) return "mount";
        // For example, Cow.class reads as "cow".
        return type.getSimpleName().toLowerCase();
    }
}
