// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A donkey, mule or llama: it can carry a chest. */
public class AbstractChestedHorse extends AbstractHorse {
    private boolean chest;

    public AbstractChestedHorse(EntityType<? extends AbstractChestedHorse> type, Level level) { super(type, level); }

    @Override protected int m_7506_() { return 17; }
    public boolean m_30502_() { return chest; }
    public void m_30504_(boolean b) { chest = b; }

    @Override public void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128379_("ChestedHorse", chest); }
    @Override public void m_7378_(CompoundTag tag) { super.m_7378_(tag); chest = tag.m_128471_("ChestedHorse"); }
}
