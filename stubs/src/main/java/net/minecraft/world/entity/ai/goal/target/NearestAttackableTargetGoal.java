// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;

/** Picks the nearest entity of a kind (that passes the test) as the mob's target. */
public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
    protected final Class<T> f_26048_;
    protected final int f_26049_;
    @Nullable protected LivingEntity f_26050_;
    protected TargetingConditions f_26051_;

    public NearestAttackableTargetGoal(Mob mob, Class<T> type, boolean mustSee) { this(mob, type, 10, mustSee, false, null); }
    public NearestAttackableTargetGoal(Mob mob, Class<T> type, int interval, boolean mustSee, boolean mustReach,
                                       @Nullable Predicate<LivingEntity> test) {
        // mustReach is dropped here; in the game the target goal takes it and then needs a path to
        // the target.
        super(mob, mustSee);
        this.f_26048_ = type;
        this.f_26049_ = m_186073_(interval);
        m_7021_(EnumSet.of(Goal.Flag.TARGET));
        this.f_26051_ = TargetingConditions.m_148352_().m_26883_(m_7623_()).m_26888_(test);
        if (!mustSee) f_26051_.m_148355_();
    }
    @Override public boolean m_8036_() {
        if (f_26049_ > 0 && f_26135_.m_217043_().m_188503_(f_26049_) != 0) return false;
        m_26073_();
        return f_26050_ != null;
    }
    protected void m_26073_() {
        f_26050_ = null;
        double best = Double.MAX_VALUE;
        double range = m_7623_();
        for (T e : f_26135_.m_9236_().m_6443_(f_26048_, f_26135_.m_20191_().m_82377_(range, 4.0, range), e -> true)) {
            if (!f_26051_.m_26883_(range).m_26885_(f_26135_, e)) continue;
            // Measured to the mob's position; the game measures from its eyes.
            double d = e.m_20280_(f_26135_);
            if (d < best) { best = d; f_26050_ = e; }
        }
    }
    @Override public void m_8056_() {
        f_26135_.m_6710_(f_26050_);
        super.m_8056_();
    }
    public void m_26070_(@Nullable LivingEntity target) { f_26050_ = target; }
}
