// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Extra data of a block (a container's slots, a sign's text...). The level makes it when its block is placed. */
public class BlockEntity extends net.minecraftforge.common.capabilities.CapabilityProvider<BlockEntity> {
    private final BlockEntityType<?> type;
    @Nullable protected Level f_58857_;
    protected final BlockPos f_58858_;
    private BlockState blockState;
    protected boolean f_58859_;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(BlockEntity.class);
        this.type = type;
        this.f_58858_ = pos.m_7949_();
        this.blockState = state;
        gatherCapabilities();
    }

    /** getType */
    public BlockEntityType<?> m_58903_() { return type; }
    /** getBlockPos */
    public BlockPos m_58899_() { return f_58858_; }
    /** getBlockState */
    public BlockState m_58900_() { return blockState; }
    /** setBlockState */
    public void m_155250_(BlockState state) { blockState = state; }
    /** getLevel */
    @Nullable public Level m_58904_() { return f_58857_; }
    /** setLevel */
    public void m_142339_(Level level) { f_58857_ = level; }
    /** hasLevel */
    public boolean m_58898_() { return f_58857_ != null; }
    /** setChanged: nothing to flush in memory */
    public void m_6596_() {}
    /** isRemoved */
    public boolean m_58901_() { return f_58859_; }
    /** setRemoved */
    public void m_7651_() { f_58859_ = true; }
    /** clearRemoved */
    public void m_6339_() { f_58859_ = false; }

    /** load */
    public void m_142466_(CompoundTag tag) {}
    /** saveAdditional */
    protected void m_183515_(CompoundTag tag) {}
    /** saveWithoutMetadata */
    public CompoundTag m_187482_() { CompoundTag t = new CompoundTag(); m_183515_(t); return t; }
    /** saveWithFullMetadata */
    public CompoundTag m_187480_() {
        CompoundTag t = m_187482_();
        t.m_128359_("id", String.valueOf(BlockEntityType.m_58954_(type)));
        t.m_128405_("x", f_58858_.m_123341_());
        t.m_128405_("y", f_58858_.m_123342_());
        t.m_128405_("z", f_58858_.m_123343_());
        return t;
    }
}
