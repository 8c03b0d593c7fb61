// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;

/** Makes the damage sources of a level. */
public class DamageSources {
    public DamageSource m_269333_(LivingEntity mob) { return new DamageSource(DamageTypes.f_268464_, mob); }
    public DamageSource m_269075_(Player player) { return new DamageSource(DamageTypes.f_268566_, player); }
    public DamageSource m_269418_(AbstractArrow arrow, @Nullable Entity shooter) { return new DamageSource(DamageTypes.f_268739_, arrow, shooter); }
    public DamageSource m_269104_(Entity direct, @Nullable Entity causing) { return new DamageSource(DamageTypes.f_268530_, direct, causing); }
    /**
     * Each call builds a new source here; the game hands back one cached source per level for
     * entity-free types like this one.
     */
    public DamageSource m_269425_() { return new DamageSource(DamageTypes.f_268515_); }
    public DamageSource m_268989_() { return new DamageSource(DamageTypes.f_268671_); }
    public DamageSource m_287172_() { return new DamageSource(DamageTypes.f_287009_); }
    public DamageSource m_269341_() { return new DamageSource(DamageTypes.f_268433_); }
    public DamageSource m_269387_() { return new DamageSource(DamageTypes.f_268468_); }
    public DamageSource m_269233_() { return new DamageSource(DamageTypes.f_268546_); }
    public DamageSource m_269063_() { return new DamageSource(DamageTypes.f_268669_); }
    public DamageSource m_269318_() { return new DamageSource(DamageTypes.f_268612_); }
}
