// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/** Now and then looks at the nearest entity of a kind within range for a while. */
public class LookAtPlayerGoal extends Goal {
    protected final Mob f_25512_;
    protected Entity f_25513_;
    protected final float f_25514_;
    private int lookTime;
    protected final float f_25516_;
    protected final Class<? extends LivingEntity> f_25517_;

    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> lookAt, float range) { this(mob, lookAt, range, 0.02F); }
    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> lookAt, float range, float probability) {
        this.f_25512_ = mob;
        this.f_25517_ = lookAt;
        this.f_25514_ = range;
        this.f_25516_ = probability;
        m_7021_(EnumSet.of(Goal.Flag.LOOK));
    }
    /**
     * Minecraft's goal looks at the mob's current attack target when it has one, and searches for
     * the nearest entity only otherwise.
     */
    @Override public boolean m_8036_() {
        if (f_25512_.m_217043_().m_188501_() >= f_25516_) return false;
        Entity best = null;
        double bestD = f_25514_ * f_25514_;
        for (LivingEntity e : f_25512_.m_9236_().m_6443_(f_25517_, f_25512_.m_20191_().m_82400_(f_25514_), e -> e != f_25512_ && e.m_6084_())) {
            double d = e.m_20280_(f_25512_);
            if (d < bestD) { bestD = d; best = e; }
        }
        f_25513_ = best;
        return best != null;
    }
    @Override public boolean m_8045_() {
        return f_25513_ != null && f_25513_.m_6084_() && f_25512_.m_20280_(f_25513_) <= f_25514_ * f_25514_ && lookTime > 0;
    }
    /**
     * Minecraft passes this through the goal's tick-delay halving, so its goal looks for about
     * half as many ticks.
     */
    @Override public void m_8056_() { lookTime = 40 + f_25512_.m_217043_().m_188503_(40); }
    @Override public void m_8041_() { f_25513_ = null; }
    @Override public void m_8037_() {
        if (!f_25513_.m_6084_()) return;
        f_25512_.m_21563_().m_24960_(f_25513_, 10.0F, 40.0F);
        lookTime--;
    }
}
