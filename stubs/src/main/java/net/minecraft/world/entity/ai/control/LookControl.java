// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** Turns the mob's head toward a spot it was asked to look at. */
public class LookControl implements Control {
    protected final Mob f_24937_;
    protected float f_24938_ = 10F, f_24939_ = 40F;
    protected int f_186068_;
    protected double f_24941_, f_24942_, f_24943_;

    public LookControl(Mob mob) { this.f_24937_ = mob; }

    public void m_24964_(Vec3 v) { m_24946_(v.f_82479_, v.f_82480_, v.f_82481_); }
    public void m_148051_(Entity e) { m_24946_(e.m_20185_(), eyeY(e), e.m_20189_()); }
    public void m_24960_(Entity e, float yMax, float xMax) { m_24950_(e.m_20185_(), eyeY(e), e.m_20189_(), yMax, xMax); }
    /**
     * Uses fixed limits of 10 and 40 degrees; Minecraft passes the mob's own head turn speed and
     * maximum head pitch.
     */
    public void m_24946_(double x, double y, double z) { m_24950_(x, y, z, 10F, 40F); }
    public void m_24950_(double x, double y, double z, float yMax, float xMax) {
        f_24941_ = x; f_24942_ = y; f_24943_ = z;
        f_24938_ = yMax; f_24939_ = xMax;
        f_186068_ = 2;
    }
    private static double eyeY(Entity e) { return e instanceof LivingEntity ? e.m_20188_() : e.m_20186_() + e.m_20206_() / 2.0; }

    public boolean m_186069_() { return f_186068_ > 0; }
    public double m_24969_() { return f_24941_; }
    public double m_24970_() { return f_24942_; }
    public double m_24971_() { return f_24943_; }

    /**
     * Minecraft's tick first sets the pitch to 0 each tick, and leaves yaw or pitch as they are
     * when the offset toward the spot is near zero; this one does neither.
     */
    public void m_8128_() {
        if (f_186068_ > 0) {
            f_186068_--;
            double dx = f_24941_ - f_24937_.m_20185_(), dy = f_24942_ - f_24937_.m_20188_(), dz = f_24943_ - f_24937_.m_20189_();
            float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
            float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
            f_24937_.f_20885_ = turn(f_24937_.f_20885_, yaw, f_24938_);
            f_24937_.m_146926_(turn(f_24937_.m_146909_(), pitch, f_24939_));
        } else {
            f_24937_.f_20885_ = turn(f_24937_.f_20885_, f_24937_.f_20883_, 10.0F);
        }
        if (!f_24937_.m_21573_().m_26571_()) {
            f_24937_.f_20885_ = f_24937_.f_20883_ + Math.max(-75F, Math.min(75F, MoveControl.wrap(f_24937_.f_20885_ - f_24937_.f_20883_)));
        }
    }
    protected float turn(float from, float to, float max) {
        float d = MoveControl.wrap(to - from);
        return from + Math.max(-max, Math.min(max, d));
    }
}
