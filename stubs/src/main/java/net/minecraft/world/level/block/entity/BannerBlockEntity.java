// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

/** A banner: its saved data (the "Patterns" list and a custom name) kept as given. */
public class BannerBlockEntity extends BlockEntity {
    private CompoundTag data = new CompoundTag();

    public BannerBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.f_58935_, pos, state); }

    @Override public void m_142466_(CompoundTag tag) { data = tag.m_6426_(); }

    @Override protected void m_183515_(CompoundTag tag) { tag.m_128391_(data); }
}
