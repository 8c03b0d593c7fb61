package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.WorkHours;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * A student called to a classroom walks to the desk and stays there facing the
 * teacher until the class ends, bedtime comes, or the hold time runs out.
 */
public class AttendClassGoal extends Goal {

    private final PlayerMimic npc;
    /**
     * Radius around the desk within which the student counts as seated and stops walking.
     */
    private static final int SLACK = 6;      // at the desk or close
    /**
     * Counts continue checks, not ticks; reset whenever the goal starts.
     */
    private static final int MAX_HOLD = 6000; // a class sitting, not forever
    private static final int COOLDOWN = 40;

    private BlockPos desk = null;
    private int held = 0;
    private int cooldown = 0;

    public AttendClassGoal(PlayerMimic npc) {
        this.npc = npc;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (cooldown > 0) {
            cooldown--;
            return false;
        }
        // Kept for tick, which walks to this position and does nothing while it is null.
        desk = npc.classroomCalledTo();
        if (desk == null) return false; // no class to stand in
        if (npc.isCaptive() || npc.m_5803_() || npc.m_5448_() != null) return false;
        // Raids and expeditions come before class.
        if (npc.isRaidingNow() || npc.isOnExpedition()) return false;
        // Nobody comes to school at bedtime.
        return !WorkHours.isBedtimeFor(npc);
    }

    @Override
    public boolean m_8045_() {
        // Withdrawing the classroom call ends the goal on the next check.
        if (npc.classroomCalledTo() == null) return false;
        if (npc.isCaptive() || npc.m_5448_() != null || npc.m_5803_()) return false;
        if (WorkHours.isBedtimeFor(npc)) return false;
        // Pre-increment, so the goal ends on the check where held reaches MAX_HOLD.
        return ++held < MAX_HOLD;
    }

    @Override
    public void m_8056_() {
        held = 0;
        IWOMod.LOGGER.info("[Class] {} is going to class at {}", npc.getBaseName(), desk);
    }

    @Override
    public void m_8041_() {
        npc.m_21573_().m_26573_();
        // A short cooldown, so a student still called returns soon after an interruption.
        cooldown = COOLDOWN;
        desk = null;
    }

    @Override
    public void m_8037_() {
        if (desk == null) return;
        boolean atDesk = npc.m_20183_().m_123314_(desk, SLACK);
        if (!atDesk) {
            if (!npc.m_21573_().m_26572_()) {
                // Aims at the centre of the desk block (+0.5 on x and z).
                npc.m_21573_().m_26519_(desk.m_123341_() + 0.5, desk.m_123342_(), desk.m_123343_() + 0.5, 1.0);
            }
            return;
        }
        npc.m_21573_().m_26573_();
        PlayerMimic teacher = teacher();
        if (teacher != null) {
            npc.m_21563_().m_24946_(teacher.m_20185_(), teacher.m_20188_(), teacher.m_20189_());
        }
    }

    /**
     * Null without a teacher id, off a server level, or when the id is not a PlayerMimic; the
     * student then stays at the desk without turning.
     */
    private PlayerMimic teacher() {
        if (npc.getClassTeacher() == null) return null;
        if (!(npc.m_9236_() instanceof ServerLevel sl)) return null;
        return sl.m_8791_(npc.getClassTeacher()) instanceof PlayerMimic m ? m : null;
    }
}
