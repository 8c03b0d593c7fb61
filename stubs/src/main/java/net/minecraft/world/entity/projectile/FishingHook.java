// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A fishing bobber. */
public class FishingHook extends Projectile {
    public FishingHook(EntityType<? extends FishingHook> type, Level level) { super(type, level); }

    @Override public void m_8119_() {
        super.m_8119_();
        moveByMotion(m_20069_() ? -0.01 : 0.03, 0.92);
    }
}
