// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** A plant: stands on dirt-like ground (farmland for crops). */
public class BushBlock extends Block {
    public BushBlock(Property<?>... props) { super(props); }

    /** mayPlaceOn */
    protected boolean m_6266_(BlockState ground, LevelReader level, BlockPos pos) {
        return ground.m_60713_(Blocks.f_50440_) || ground.m_60713_(Blocks.f_50493_) || ground.m_60713_(Blocks.f_50546_)
                || ground.m_60713_(Blocks.f_50599_) || ground.m_60713_(Blocks.f_50093_) || ground.m_60713_(Blocks.f_152549_);
    }

    @Override public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos below = pos.m_7495_();
        return m_6266_(level.m_8055_(below), level, below);
    }
}
