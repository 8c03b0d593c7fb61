// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** An arrow: falls as it flies, hurts the first thing it hits by its speed, sticks in the ground. */
public abstract class AbstractArrow extends Projectile {
    private double baseDamage = 2.0;
    protected boolean f_36703_;
    private int life;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); }
    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity shooter, Level level) {
        this(type, level);
        m_6034_(shooter.m_20185_(), shooter.m_20188_() - 0.1, shooter.m_20189_());
        m_5602_(shooter);
    }

    public void m_36781_(double damage) { baseDamage = damage; }
    public double m_36789_() { return baseDamage; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (f_36703_) {
            if (++life >= 1200) m_146870_();
            return;
        }
        Vec3 v = m_20184_();
        if (!m_9236_().f_46443_) {
            LivingEntity hit = hitAlong(v);
            if (hit != null) {
                // No critical bonus, knockback or piercing, unlike the game's arrow.
                float dmg = (float) Math.ceil(Math.sqrt(v.m_82556_()) * baseDamage);
                hit.m_6469_(m_9236_().m_269111_().m_269418_(this, m_19749_()), dmg);
                // Removed even if the hit fails; the game's arrow bounces off then.
                m_146870_();
                return;
            }
        }
        moveByMotion(0.05, 0.99);
        if (m_20096_() || f_19862_) { f_36703_ = true; m_20256_(Vec3.f_82478_); }
    }
}
