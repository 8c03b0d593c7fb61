// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Short grass / fern: bone meal makes it tall (the tall plant when that block is known). */
public class TallGrassBlock extends BushBlock implements BonemealableBlock {
    public TallGrassBlock(Property<?>... props) { super(props); }

    @Override public boolean m_7370_(LevelReader level, BlockPos pos, BlockState state, boolean client) { return level.m_8055_(pos.m_7494_()).m_60795_(); }
    @Override public boolean m_214167_(Level level, RandomSource random, BlockPos pos, BlockState state) { return true; }
    @Override public void m_214148_(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) {
        Block tall = this == Blocks.f_50035_ ? Blocks.f_50360_ : Blocks.f_50359_;
        level.m_7731_(pos, tall.m_49966_().m_61124_(DoublePlantBlock.f_52858_, net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER), 2);
        level.m_7731_(pos.m_7494_(), tall.m_49966_().m_61124_(DoublePlantBlock.f_52858_, net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER), 2);
    }
}
