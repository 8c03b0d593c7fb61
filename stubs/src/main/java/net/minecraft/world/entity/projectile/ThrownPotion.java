// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.level.Level;

/** A splash potion: where it breaks, living things within four blocks get its effects, less with distance. */
public class ThrownPotion extends ThrowableItemProjectile {
    public ThrownPotion(EntityType<? extends ThrownPotion> type, Level level) { super(type, level); }
    public ThrownPotion(Level level, LivingEntity thrower) { super(EntityType.f_20486_, thrower, level); }

    @Override protected float m_7139_() { return 0.05F; }

    @Override
    protected void onImpact(LivingEntity hit) {
        var effects = PotionUtils.m_43547_(m_7846_());
        // The game also skips entities that potions do not affect and treats water and lingering
        // potions apart; this stub applies the listed effects to every living entity in range.
        for (LivingEntity e : m_9236_().m_6443_(LivingEntity.class, m_20191_().m_82377_(4.0, 2.0, 4.0), LivingEntity::m_6084_)) {
            double d = e.m_20280_(this);
            if (d >= 16.0) continue;
            double scale = e == hit ? 1.0 : 1.0 - Math.sqrt(d) / 4.0;
            for (MobEffectInstance fx : effects) {
                if (fx.m_19544_().m_8093_()) {
                    fx.m_19544_().m_19461_(this, m_19749_(), e, fx.m_19564_(), scale);
                } else {
                    int duration = (int) (scale * fx.m_19557_() + 0.5);
                    if (duration > 20) e.m_147207_(new MobEffectInstance(fx.m_19544_(), duration, fx.m_19564_(), fx.m_19571_(), fx.m_19572_()), this);
                }
            }
        }
    }
}
