// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

/** Keeps the body facing where the mob walks, or turns it toward the head when standing. */
public class BodyRotationControl implements Control {
    private final Mob mob;

    public BodyRotationControl(Mob mob) { this.mob = mob; }
    public void m_8121_() {
        double dx = mob.m_20185_() - mob.f_19790_, dz = mob.m_20189_() - mob.f_19792_;
        if (dx * dx + dz * dz > 2.5E-7) mob.f_20883_ = mob.m_146908_();
        else mob.f_20883_ = mob.f_20885_ + Math.max(-50F, Math.min(50F, MoveControl.wrap(mob.f_20883_ - mob.f_20885_)));
    }
}
