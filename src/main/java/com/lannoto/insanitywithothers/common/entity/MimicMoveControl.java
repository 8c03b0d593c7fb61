package com.lannoto.insanitywithothers.common.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.phys.Vec3;

/**
 * The mimic's move control: the game's walking, plus ladders. On the rungs with its wanted spot
 * above, it climbs rather than jumping in place; standing at the column of rungs Parkour steered it
 * to ({@link PlayerMimic#rungTarget}) when they start above its feet, it hops up to catch them.
 */
public class MimicMoveControl extends MoveControl {

    /** Climbing speed, the same as Parkour's climb. */
    private static final double CLIMB_SPEED = 0.16D;

    private final PlayerMimic mimic;

    public MimicMoveControl(PlayerMimic mimic) {
        super(mimic);
        this.mimic = mimic;
    }

    @Override
    public void m_8126_() {
        // Read before the game's tick, which spends the MOVE_TO operation.
        boolean up = m_24995_() && f_24976_ - mimic.m_20186_() > 0.5D;
        super.m_8126_();
        if (!up) return;
        if (mimic.m_6147_()) {
            Vec3 v = mimic.m_20184_();
            mimic.m_20334_(v.f_82479_, Math.max(v.f_82480_, CLIMB_SPEED), v.f_82481_);
            mimic.f_19789_ = 0F;
            return;
        }
        BlockPos rung = mimic.rungTarget;
        if (rung != null && mimic.m_20096_() && rung.m_123342_() > mimic.m_20183_().m_123342_()) {
            double dx = rung.m_123341_() + 0.5D - mimic.m_20185_();
            double dz = rung.m_123343_() + 0.5D - mimic.m_20189_();
            if (dx * dx + dz * dz < 0.25D) mimic.m_21569_().m_24901_();
        }
    }
}
