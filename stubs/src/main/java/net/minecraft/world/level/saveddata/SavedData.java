// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level.saveddata;

import net.minecraft.nbt.CompoundTag;

/** Data a mod keeps with the world (kept in memory by DimensionDataStorage). */
public abstract class SavedData {
    private boolean dirty;

    /** save */
    public abstract CompoundTag m_7176_(CompoundTag tag);

    /** setDirty */
    public void m_77762_() { dirty = true; }
    /** setDirty(boolean) */
    public void m_77760_(boolean d) { dirty = d; }
    /** isDirty */
    public boolean m_77764_() { return dirty; }
}
