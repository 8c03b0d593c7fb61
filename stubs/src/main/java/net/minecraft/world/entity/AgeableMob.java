// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.entity;

import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/** A mob that is born a baby and grows up; its age counts up to 0 (baby) or down to 0 (after breeding). */
public class AgeableMob extends PathfinderMob {
    protected int f_146733_;

    public AgeableMob(EntityType<? extends AgeableMob> type, Level level) { super(type, level); }

    /** A new one of the same kind, not yet in the level. */
    @Nullable
    public AgeableMob m_142606_(ServerLevel level, AgeableMob partner) {
        Entity e = m_6095_().m_20615_(level);
        return e instanceof AgeableMob a ? a : null;
    }

    public int m_146764_() { return f_146733_; }
    public void m_146762_(int age) { f_146733_ = age; }
    @Override public boolean m_6162_() { return f_146733_ < 0; }
    public void m_6863_(boolean baby) { m_146762_(baby ? -24000 : 0); }

    @Override
    public void m_8107_() {
        super.m_8107_();
        if (m_6084_() && !m_9236_().f_46443_) {
            if (f_146733_ < 0) f_146733_++;
            else if (f_146733_ > 0) f_146733_--;
        }
    }

    @Override public void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128405_("Age", f_146733_); }
    @Override public void m_7378_(CompoundTag tag) { super.m_7378_(tag); f_146733_ = tag.m_128451_("Age"); }
}
