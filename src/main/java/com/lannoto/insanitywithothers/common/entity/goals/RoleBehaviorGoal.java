/*
 * Runs a short idle routine for mimics whose role is HERMIT, EXPLORER, LAZY or LEADER. It starts
 * only when the mimic is not resting, captive or building, is allowed to work its role, and wins a
 * 30% roll. While it runs, tick counts up actionTimer and hands control to one routine chosen by
 * role. It stops once the timer reaches 180, or when the mimic is captured, and then sets a rest
 * pause before it can start again.
 */
package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Role-specific idle behaviors for Lazy, Hermit, Explorer, and Leader roles:
 * - LAZY: mostly stands around, with the odd short stroll and particles
 * - HERMIT, EXPLORER: drift outward, away from home
 * - LEADER: walks a circle around home
 */
public class RoleBehaviorGoal extends Goal {

    private final PlayerMimic npc;
    private int actionTimer = 0;
    /**
     * driftOutward and patrolCenter only issue a new move on ticks where actionTimer is a multiple
     * of this.
     */
    private static final int ACTION_INTERVAL = 60; // Act every 3 seconds

    public RoleBehaviorGoal(PlayerMimic npc) {
        this.npc = npc;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    private static final java.util.EnumSet<com.lannoto.insanitywithothers.common.entity.social.MimicRole> HAS_BEHAVIOUR =
        java.util.EnumSet.of(MimicRole.HERMIT, MimicRole.EXPLORER, MimicRole.LAZY, MimicRole.LEADER);
    /** ticks to rest after stopping before this goal may start again */
    private static final int REST_BETWEEN = 200;
    /**
     * Counted down one step per canUse call, so the pause is measured in those calls.
     */
    private int rest = 0;

    @Override
    public boolean m_8036_() {
        if (rest > 0) { rest--; return false; }
        if (npc.isCaptive()) return false;
        if (npc.isBuildingHouse() || npc.isUpgradingHouse()) return false;
        // Only roles with an idle behavior, and only when allowed to work it.
        if (!HAS_BEHAVIOUR.contains(npc.getRole())) return false;
        if (!npc.mayWorkRole()) return false;
        // A 30% roll on each call that gets past the gates above.
        return npc.m_217043_().m_188501_() < 0.3f;
    }

    @Override
    public boolean m_8045_() {
        // The goal runs for at most 180 ticks of actionTimer.
        return actionTimer < 180 && !npc.isCaptive();
    }

    @Override
    public void m_8056_() {
        actionTimer = 0;
    }

    @Override
    public void m_8041_() {
        npc.m_21573_().m_26573_();
        rest = REST_BETWEEN;
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return;

        actionTimer++;
        MimicRole role = npc.getRole();

        switch (role) {
            case HERMIT, EXPLORER -> driftOutward(level);
            case LAZY -> beLazy(level);
            case LEADER -> patrolCenter(level);
            default -> {}
        }
    }

    private void driftOutward(ServerLevel level) {
        if (actionTimer % ACTION_INTERVAL != 0) return;

        // With no house, the mimic's current position serves as home, so len comes out near zero
        // and the random fallback below is used.
        BlockPos home = npc.getHousePos() != null ? npc.getHousePos() : npc.m_20183_();

        // Walk further away from home
        double dx = npc.m_20185_() - home.m_123341_();
        double dz = npc.m_20189_() - home.m_123343_();
        double len = Math.sqrt(dx * dx + dz * dz);
        // When within one block of home, dx and dz are drawn from the random source and len is set
        // to 1, so they are scaled by 12 without normalizing.
        if (len < 1) { dx = npc.m_217043_().m_188583_(); dz = npc.m_217043_().m_188583_(); len = 1; }

        // Example: 3 east and 4 south of home gives len 5, so the step is (int)7.2 = 7 east and
        // (int)9.6 = 9 south, at the same height.
        BlockPos target = npc.m_20183_().m_7918_((int)(dx / len * 12), 0, (int)(dz / len * 12));
        npc.m_21573_().m_26519_(target.m_123341_() + 0.5, target.m_123342_(), target.m_123343_() + 0.5, 0.8);
    }

    private void beLazy(ServerLevel level) {
        if (actionTimer == 1) npc.m_21573_().m_26573_();

        // Every 120 ticks, on a random boolean, the mimic strolls to a spot up to 2 blocks away on
        // each axis.
        if (actionTimer % 120 == 0 && npc.m_217043_().m_188499_()) {
            BlockPos spot = npc.m_20183_().m_7918_(npc.m_217043_().m_188503_(5) - 2, 0, npc.m_217043_().m_188503_(5) - 2);
            npc.m_21573_().m_26519_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5, 0.5);
        }

        if (actionTimer % 60 == 0 && npc.m_217043_().m_188501_() < 0.3f) {
            level.m_8767_(ParticleTypes.f_123762_,
                npc.m_20185_(), npc.m_20188_(), npc.m_20189_(), 1, 0.1, 0.1, 0.1, 0.0);
        }
    }

    private void patrolCenter(ServerLevel level) {
        if (actionTimer % ACTION_INTERVAL != 0) return;

        BlockPos home = npc.getHousePos();
        if (home == null) return;

        // Walk a circle around home
        double angle = (level.m_46467_() % 360) * Math.PI / 180;
        int rx = (int)(Math.cos(angle) * 6);
        int rz = (int)(Math.sin(angle) * 6);

        npc.m_21573_().m_26519_(home.m_123341_() + 0.5 + rx, home.m_123342_(), home.m_123343_() + 0.5 + rz, 0.8);
    }

}
