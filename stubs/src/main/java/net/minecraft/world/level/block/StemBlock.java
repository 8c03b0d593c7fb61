// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.*;

public class StemBlock extends BushBlock implements BonemealableBlock {
    public static final IntegerProperty f_57013_ = BlockStateProperties.f_61409_;

    public StemBlock(Property<?>... props) {
        super(props);
        addProperties(f_57013_);
    }

    @Override public boolean m_6724_(BlockState state) { return state.m_61143_(f_57013_) < 7; }

    @Override public void m_213898_(BlockState state, net.minecraft.server.level.ServerLevel level, BlockPos pos, net.minecraft.util.RandomSource random) {
        // Unlike the game, this uses a fixed 1-in-3 chance, checks no light, and sets no fruit at
        // age 7.
        if (state.m_61143_(f_57013_) < 7 && random.m_188503_(3) == 0) level.m_7731_(pos, state.m_61124_(f_57013_, state.m_61143_(f_57013_) + 1), 2);
    }

    @Override protected boolean m_6266_(BlockState ground, net.minecraft.world.level.LevelReader level, BlockPos pos) { return ground.m_60713_(Blocks.f_50093_); }

    @Override public boolean m_7370_(net.minecraft.world.level.LevelReader level, BlockPos pos, BlockState state, boolean client) { return state.m_61143_(f_57013_) < 7; }
    @Override public boolean m_214167_(net.minecraft.world.level.Level level, net.minecraft.util.RandomSource random, BlockPos pos, BlockState state) { return true; }
    @Override public void m_214148_(net.minecraft.server.level.ServerLevel level, net.minecraft.util.RandomSource random, BlockPos pos, BlockState state) {
        // Unlike the game, reaching 7 here triggers no extra tick.
        level.m_7731_(pos, state.m_61124_(f_57013_, Math.min(7, state.m_61143_(f_57013_) + 2 + random.m_188503_(4))), 2);
    }
}
