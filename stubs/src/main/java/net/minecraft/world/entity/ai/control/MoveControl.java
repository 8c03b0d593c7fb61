// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Walks the mob straight toward a wanted spot at a speed factor; the navigation sets the spot. */
public class MoveControl implements Control {
    public enum Operation { WAIT, MOVE_TO, STRAFE, JUMPING }

    protected final Mob f_24974_;
    protected double f_24975_, f_24976_, f_24977_;
    protected double f_24978_;
    protected float f_24979_, f_24980_;
    protected Operation f_24981_ = Operation.WAIT;

    public MoveControl(Mob mob) { this.f_24974_ = mob; }

    public boolean m_24995_() { return f_24981_ == Operation.MOVE_TO; }
    public double m_24999_() { return f_24978_; }
    public double m_25000_() { return f_24975_; }
    public double m_25001_() { return f_24976_; }
    public double m_25002_() { return f_24977_; }

    public void m_6849_(double x, double y, double z, double speed) {
        f_24975_ = x; f_24976_ = y; f_24977_ = z;
        f_24978_ = speed;
        if (f_24981_ != Operation.JUMPING) f_24981_ = Operation.MOVE_TO;
    }
    public void m_24988_(float forward, float strafe) {
        f_24981_ = Operation.STRAFE;
        f_24979_ = forward;
        f_24980_ = strafe;
        f_24978_ = 0.25;
    }

    public void m_8126_() {
        double attr = f_24974_.m_21133_(Attributes.f_22279_);
        // Minecraft first checks whether the spot the strafe leads to can be walked on, and if not
        // walks straight forward with no strafe instead.
        if (f_24981_ == Operation.STRAFE) {
            f_24974_.m_7910_((float) (f_24978_ * attr));
            f_24974_.m_21564_(f_24979_);
            f_24974_.m_21570_(f_24980_);
            f_24981_ = Operation.WAIT;
        } else if (f_24981_ == Operation.MOVE_TO) {
            f_24981_ = Operation.WAIT;
            double dx = f_24975_ - f_24974_.m_20185_(), dy = f_24976_ - f_24974_.m_20186_(), dz = f_24977_ - f_24974_.m_20189_();
            double d2 = dx * dx + dy * dy + dz * dz;
            if (d2 < 2.5E-7) { f_24974_.m_21564_(0F); return; }
            float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx))) - 90.0F;
            f_24974_.m_146922_(m_24991_(f_24974_.m_146908_(), yaw, 90.0F));
            f_24974_.m_7910_((float) (f_24978_ * attr));
            f_24974_.m_21564_(1.0F);
            // Minecraft jumps when the rise is above the mob's step height while horizontally
            // within the larger of 1 and its width, or when the block ahead is taller, and then
            // switches to JUMPING until it lands.
            if (dy > 0.5 && dx * dx + dz * dz < 1.0) f_24974_.m_21569_().m_24901_();
        } else {
            f_24974_.m_21564_(0F);
        }
    }

    /** Turns from one angle toward another by at most max degrees. */
    protected float m_24991_(float from, float to, float max) {
        float d = wrap(to - from);
        if (d > max) d = max;
        if (d < -max) d = -max;
        return from + d;
    }
    static float wrap(float deg) {
        float d = deg % 360.0F;
        if (d >= 180.0F) d -= 360.0F;
        if (d < -180.0F) d += 360.0F;
        return d;
    }
}
