// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A minecart. */
public abstract class AbstractMinecart extends Entity {
    protected AbstractMinecart(EntityType<?> type, Level level) { super(type, level); }

    @Override public boolean m_5829_() { return true; }
    @Override public boolean m_6087_() { return true; }
    @Override public void m_8119_() {
        super.m_8119_();
        moveByMotion(0.04, 0.95);
    }
}
