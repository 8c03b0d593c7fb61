// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A thrown item: flies, falls, and does its thing where it lands or hits. */
public abstract class ThrowableItemProjectile extends Projectile {
    private ItemStack item = ItemStack.f_41583_;

    protected ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) { super(type, level); }
    protected ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, LivingEntity thrower, Level level) {
        this(type, level);
        m_6034_(thrower.m_20185_(), thrower.m_20188_() - 0.1, thrower.m_20189_());
        m_5602_(thrower);
    }

    public void m_37446_(ItemStack stack) { item = stack.m_41777_(); }
    /**
     * In the game an unset item reads as a fresh stack of the projectile's default item; here it
     * stays the empty stack.
     */
    public ItemStack m_7846_() { return item; }
    protected float m_7139_() { return 0.03F; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        Vec3 v = m_20184_();
        LivingEntity hit = m_9236_().f_46443_ ? null : hitAlong(v);
        moveByMotion(m_7139_(), 0.99);
        if (hit != null || m_20096_() || f_19862_) {
            if (!m_9236_().f_46443_) onImpact(hit);
            m_146870_();
        }
    }
    protected void onImpact(LivingEntity hit) {}
}
