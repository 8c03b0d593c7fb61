// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

/** A random stroll that does not lead into water. */
public class WaterAvoidingRandomStrollGoal extends RandomStrollGoal {
    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speed) { super(mob, speed); }

    @Override protected Vec3 m_7037_() {
        for (int i = 0; i < 10; i++) {
            Vec3 v = super.m_7037_();
            if (f_25725_.m_9236_().m_6425_(net.minecraft.core.BlockPos.m_274561_(v.f_82479_, v.f_82480_, v.f_82481_)).m_76178_()) return v;
        }
        return null;
    }
}
