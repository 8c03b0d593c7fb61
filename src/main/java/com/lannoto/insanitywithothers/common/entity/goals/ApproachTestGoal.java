package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.Approach;

import java.util.EnumSet;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Debug walk: send an NPC to a block position and log every routing decision
 * the {@link Approach} makes — which leg it is on and what that leg is trying
 * to do — until it gets there, gives up, or runs out of time.
 */
public class ApproachTestGoal extends Goal {

    /** How long to give it before declaring the walk failed (60 s). */
    private static final int LIMIT = 1_200;

    private final PlayerMimic npc;
    private final Approach approach = new Approach().loud();

    private BlockPos target = null;
    private Approach.Leg lastLeg = null;
    private int ticks = 0;
    private int legs = 0;
    /** True once the run has concluded. */
    private boolean finished = false;

    public ApproachTestGoal(PlayerMimic npc) {
        this.npc = npc;
        // Claiming MOVE and LOOK keeps this goal from running alongside other goals that steer or
        // turn the NPC.
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // Starts only on the server and only while a debug target is set. done() clears that
        // target, so a finished run does not restart until a new target is given.
        return npc.m_9236_() instanceof ServerLevel && npc.getDebugApproachTo() != null;
    }

    @Override
    public boolean m_8045_() {
        // finished stays true after a run ends and is cleared only when the next run starts.
        return !finished && npc.getDebugApproachTo() != null;
    }

    @Override
    public void m_8056_() {
        target = npc.getDebugApproachTo();
        // Reset on every start so leg state from an earlier walk never carries into this one.
        approach.reset();
        ticks = 0;
        finished = false;
        IWOMod.LOGGER.info("[ApproachTest] {} is off to {} — {} blocks away",
                npc.getBaseName(),
                target.m_123344_(), Math.round(Math.sqrt(npc.m_20183_().m_123331_(target))));
        // The opening leg is the plain one, so the log starts from there rather
        // than waiting for the first escalation.
        lastLeg = Approach.Leg.DIRECT;
        // legs counts the legs that have been logged, and the opening leg is number 1.
        legs = 1;
        IWOMod.LOGGER.info("[ApproachTest] {}  leg {}  {}  — {}  ({}s)",
                npc.getBaseName(), legs, lastLeg.name(), lastLeg.what, secs());
    }

    @Override
    public void m_8041_() {
        // Stop the pathfinder so the NPC does not keep walking once the goal is dropped.
        npc.m_21573_().m_26573_();
        approach.reset();
        target = null;
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel serverLevel) || target == null) return;
        ticks++;

        boolean there = approach.tick(serverLevel, npc, target, 1.0, 2.0);

        // Logged once for each change of leg. The pre-increment numbers the new leg before it is
        // printed.
        if (approach.leg() != lastLeg) {
            lastLeg = approach.leg();
            IWOMod.LOGGER.info("[ApproachTest] {}  leg {}  {}  — {}  ({}s)",
                    npc.getBaseName(), ++legs, lastLeg.name(), lastLeg.what, secs());
        }

        if (there) {
            IWOMod.LOGGER.info("[ApproachTest] {} GOT THERE in {}s, {} leg(s)",
                    npc.getBaseName(), secs(), legs);
            npc.speak(Component.m_237115_("speech.insanitywithothers.approachtestgoal.0"));
            done();
        } else if (approach.gaveUp()) {
            IWOMod.LOGGER.info("[ApproachTest] {} GAVE UP after {}s — it says there "
                            + "is no door it can open. Look at the hut: is there one?",
                    npc.getBaseName(), secs());
            npc.speak(Component.m_237115_("speech.insanitywithothers.approachtestgoal.1"));
            done();
        } else if (ticks > LIMIT) {
            IWOMod.LOGGER.info("[ApproachTest] {} FAILED — {}s gone and still on leg {} ({}), "
                            + "standing at {}, {} blocks from {}",
                    npc.getBaseName(), secs(), legs,
                    lastLeg == null ? "none" : lastLeg.name(),
                    npc.m_20183_().m_123344_(),
                    Math.round(Math.sqrt(npc.m_20183_().m_123331_(target))), target.m_123344_());
            done();
        }
    }

    /**
     * Clearing the debug target ends the run and keeps it from restarting.
     */
    private void done() {
        finished = true;
        npc.setDebugApproachTo(null);
        npc.m_21573_().m_26573_();
    }

    private String secs() {
        // Locale.ROOT always uses a dot as the decimal point, so 30 ticks prints "1.5".
        return String.format(Locale.ROOT, "%.1f", ticks / 20.0);
    }
}
