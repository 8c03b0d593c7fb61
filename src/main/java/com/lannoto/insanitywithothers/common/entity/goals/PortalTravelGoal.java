package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.Approach;
import com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers;
import com.lannoto.insanitywithothers.common.entity.building.BuildingAtlas;
import com.lannoto.insanitywithothers.common.entity.building.KnownBuilding;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.PortalNetwork;
import com.lannoto.insanitywithothers.common.entity.village.BuildingType;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Use the faction's own portal halls instead of walking, when that is actually
 * quicker (see {@link PortalNetwork#bestFor}).
 *
 * <p>Two steps, fail-quiet; if either turns out to be no good the goal simply
 * ends and the mimic walks instead.</p>
 * <ol>
 *   <li><b>To the hall</b> — walk to this faction's nearest portal hall.</li>
 *   <li><b>Cross</b> — stand in the hall, then after a short beat appear at the
 *       far hall.</li>
 * </ol>
 */
public class PortalTravelGoal extends Goal {

    private static final double AT_HALL    = 2.5;
    private static final int    STEP_TICKS = 40; // ~2s standing in the frame
    private static final int    LEG_LIMIT  = 700;
    private static final int    COOLDOWN   = 400;
    private static final int    RECHECK    = 40;

    private static final int    GRIPE_EVERY = 20;

    /** Counts refusals, so the reason a mimic is not using a portal is only
     *  logged every {@link #GRIPE_EVERY} times. */
    private int quietFor = 0;

    private void gripe(String why) {
        quietFor++;
        // This logs on the 1st, 21st, 41st … refusal. quietFor is never reset, so the spacing
        // holds across runs.
        if (quietFor % GRIPE_EVERY != 1) return;
        IWOMod.LOGGER.info("[Portal] {} is not using a hall: {}", npc.getLogName(), why);
    }

    private enum Step { TO_HALL, CROSSING, DONE }

    private final PlayerMimic npc;
    private final Approach walk = new Approach();

    private Step step = Step.DONE;
    private BlockPos entry = null; // the hall we walk to
    private BlockPos exit  = null; // the hall we emerge from
    private int legTicks = 0;
    private int busy = 0;
    private int cooldown = 0;
    private int recheck = 0;

    public PortalTravelGoal(PlayerMimic npc) {
        this.npc = npc;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // Cooldown is checked before everything else and counts canUse polls. stop() sets it to
        // 400 after every run, successful or not.
        if (cooldown > 0) { cooldown--; return false; }
        if (!(npc.m_9236_() instanceof ServerLevel level)) return false;
        if (recheck > 0) { recheck--; return false; }
        // recheck is set before the cheap exits. After any poll that gets this far, the next 40
        // polls return false at once, so the faction and network work runs at most once in 41
        // polls.
        recheck = RECHECK;
        if (npc.isCaptive()) return false;
        if (npc.isHired()) return false;
        if (npc.m_5803_() || npc.isRestingInBed()) return false;
        if (npc.m_5448_() != null) { gripe("it has a fight on"); return false; }

        BlockPos goal = npc.getTravelGoal();
        if (goal == null) return false;

        FactionManager mgr = FactionManager.get(level);
        Faction f = mgr.getFactionOf(npc.m_20148_());
        if (f == null) { gripe("it belongs to no faction, so it owns no hall"); return false; }

        PortalNetwork net = PortalNetwork.get(level);
        net.sync(level, mgr);

        // Our nearest hall is the one we walk to ...
        BlockPos best = null;
        double nearest = Double.MAX_VALUE;
        for (PortalNetwork.Hall h : net.hallsOf(f.getId())) {
            double d = h.pos().m_123331_(npc.m_20183_());
            // Strict < keeps the first hall when two are equally near.
            if (d < nearest) { nearest = d; best = h.pos(); }
        }
        if (best == null) { gripe("its faction has no portal hall"); return false; }

        // ... and the far end is whichever linked hall suits the goal.
        PortalNetwork.Hall far = net.bestFor(mgr, f, best, goal);
        if (far == null) {
            gripe("it has a hall but nothing linked to it — no ally with one, and no town taken");
            return false;
        }
        if (!PortalNetwork.worthTheTrip(npc.m_20183_(), far.pos(), goal)) {
            gripe("the far hall would not put it meaningfully closer — it can walk");
            return false;
        }

        this.entry = best;
        this.exit  = far.pos();
        this.step  = Step.TO_HALL;
        this.legTicks = 0;
        this.busy = 0;
        this.walk.reset();
        // The saving is straight-line distance to the goal minus exit-to-goal distance. The walk
        // to the entry hall is not subtracted.
        IWOMod.LOGGER.info("[Portal] {} is making for the hall at {} to cross to {} — {} blocks of walking saved",
            npc.getLogName(), entry.m_123344_(), exit.m_123344_(),
            (int) (Math.sqrt(npc.m_20183_().m_123331_(goal)) - Math.sqrt(exit.m_123331_(goal))));
        return true;
    }

    @Override
    public boolean m_8045_() {
        if (step == Step.DONE) return false;
        if (entry == null || exit == null) return false;
        if (npc.isCaptive()) return false;
        // A fight starting on the way or during the crossing ends the run before any teleport.
        // Becoming hired mid-run is not re-checked.
        if (npc.m_5448_() != null) {
            IWOMod.LOGGER.info("[Portal] {} was caught on the way to the hall — the crossing is off", npc.getLogName());
            return false;
        }
        return true;
    }

    @Override
    public void m_8056_() { legTicks = 0; }

    @Override
    public void m_8041_() {
        npc.m_21573_().m_26573_();
        walk.reset();
        step = Step.DONE;
        entry = null;
        exit = null;
        cooldown = COOLDOWN;
    }

    @Override
    public void m_8037_() {
        // Setting DONE makes canContinue false at the next check, and stop() then applies the
        // cooldown.
        if (!(npc.m_9236_() instanceof ServerLevel level)) { step = Step.DONE; return; }
        switch (step) {
            case TO_HALL   -> tickToHall(level);
            case CROSSING  -> tickCrossing(level);
            default        -> { /* DONE */ }
        }
    }

    /**
     * The point to stand on inside a hall: the hall's recorded door if it has
     * one, otherwise the first cell a mimic could actually occupy within eight
     * blocks of the hall's origin, falling back to the block above the origin.
     */
    private BlockPos hallFloor(ServerLevel level, BlockPos origin) {
        KnownBuilding known = BuildingAtlas.get(level).forPlot(level, origin, BuildingType.PORTAL_HALL);
        if (known != null && !known.doors().isEmpty()) {
            return known.doors().get(0).inside();
        }
        // Only the four axis lines are searched, not diagonals, nearest radius first. Radius 1–8 ×
        // 4 directions × heights 0–2 makes at most 96 cells.
        for (int r = 1; r <= 8; r++) {
            for (Direction d : Direction.Plane.HORIZONTAL) {
                for (int dy = 0; dy <= 2; dy++) {
                    BlockPos p = origin.m_5484_(d, r).m_6630_(dy);
                    if (BuilderHelpers.canStandAt(level, p)) return p;
                }
            }
        }
        return origin.m_7494_();
    }

    private void tickToHall(ServerLevel level) {
        // The floor is looked up again every tick, so a door recorded in the atlas mid-walk
        // changes the target.
        BlockPos door = hallFloor(level, entry);
        // Arrival is tested before walking, so the leg ends as soon as the mimic is within AT_HALL
        // of the floor.
        if (npc.m_20183_().m_123314_(door, AT_HALL)) {
            npc.m_21573_().m_26573_();
            walk.reset();
            busy = 0;
            step = Step.CROSSING;
            npc.speak(Component.m_237115_("speech.insanitywithothers.portal.stepping"));
            IWOMod.LOGGER.info("[Portal] {} is in the hall and stepping through", npc.getLogName());
            return;
        }
        walk.to(level, npc, door, 1.0, AT_HALL);
        // legTicks counts only ticks spent walking. At 700 ticks, about 35 seconds, the mimic
        // gives up.
        if (walk.gaveUp() || ++legTicks > LEG_LIMIT) {
            // The hall could not be reached in time; give up on the crossing
            // and let the mimic walk.
            IWOMod.LOGGER.info("[Portal] {} could not get to its own hall — walking instead", npc.getLogName());
            step = Step.DONE;
        }
    }

    private void tickCrossing(ServerLevel level) {
        npc.m_21573_().m_26573_();
        // The mimic stands in the frame for a short beat with portal particles
        // before it is moved to the far hall.
        if ((busy % 5) == 0) {
            level.m_8767_(ParticleTypes.f_123760_,
                npc.m_20185_(), npc.m_20186_() + 1.0, npc.m_20189_(),
                12, 0.4, 0.8, 0.4, 0.2);
        }
        busy++;
        if (busy < STEP_TICKS) return;

        BlockPos landing = hallFloor(level, exit);
        level.m_5594_(null, npc.m_20183_(),
            SoundEvents.f_12287_, SoundSource.NEUTRAL, 0.4F, 1.0F);
        level.m_8767_(ParticleTypes.f_123760_, npc.m_20185_(), npc.m_20186_() + 1.0, npc.m_20189_(),
            40, 0.5, 1.0, 0.5, 0.4);
        npc.m_21573_().m_26573_();
        // The +0.5 offsets put the mimic at the centre of the landing block.
        npc.m_6021_(landing.m_123341_() + 0.5, landing.m_123342_(), landing.m_123343_() + 0.5);
        level.m_8767_(ParticleTypes.f_123760_, npc.m_20185_(), npc.m_20186_() + 1.0, npc.m_20189_(),
            40, 0.5, 1.0, 0.5, 0.4);
        level.m_5594_(null, npc.m_20183_(),
            SoundEvents.f_12287_, SoundSource.NEUTRAL, 0.4F, 1.0F);
        // -1 in this log means the travel goal was cleared during the crossing.
        IWOMod.LOGGER.info("[Portal] {} has come out at {} — {} blocks from where it was going",
            npc.getLogName(), landing.m_123344_(),
            npc.getTravelGoal() == null ? -1 : (int) Math.sqrt(landing.m_123331_(npc.getTravelGoal())));
        npc.speak(Component.m_237115_("speech.insanitywithothers.portal.arrived"));
        step = Step.DONE;
    }
}
