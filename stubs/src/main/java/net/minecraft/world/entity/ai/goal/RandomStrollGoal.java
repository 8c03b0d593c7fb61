// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

/** Now and then walks to a random spot nearby. */
public class RandomStrollGoal extends Goal {
    protected final PathfinderMob f_25725_;
    protected final double f_25729_;
    protected int f_25730_;
    protected double f_25726_, f_25727_, f_25728_;

    public RandomStrollGoal(PathfinderMob mob, double speed) { this(mob, speed, 120); }
    public RandomStrollGoal(PathfinderMob mob, double speed, int interval) {
        this.f_25725_ = mob;
        this.f_25729_ = speed;
        this.f_25730_ = interval;
        m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }
    @Override public boolean m_8036_() {
        if (f_25725_.m_20160_() || f_25725_.m_217043_().m_188503_(m_186073_(f_25730_)) != 0) return false;
        Vec3 to = m_7037_();
        if (to == null) return false;
        f_25726_ = to.f_82479_; f_25727_ = to.f_82480_; f_25728_ = to.f_82481_;
        return true;
    }
    /** A random spot up to ten blocks away on the ground. */
    protected Vec3 m_7037_() {
        double a = Math.PI * 2 * f_25725_.m_217043_().m_188500_();
        // Picks a spot 3 to 10 blocks off at the mob's own height; the game also varies the height
        // and keeps to walkable spots.
        double r = 3 + f_25725_.m_217043_().m_188503_(8);
        return new Vec3(f_25725_.m_20185_() + Math.cos(a) * r, f_25725_.m_20186_(), f_25725_.m_20189_() + Math.sin(a) * r);
    }
    @Override public boolean m_8045_() { return !f_25725_.m_21573_().m_26571_() && !f_25725_.m_20160_(); }
    @Override public void m_8056_() { f_25725_.m_21573_().m_26519_(f_25726_, f_25727_, f_25728_, f_25729_); }
    @Override public void m_8041_() { f_25725_.m_21573_().m_26573_(); }
}
