// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;

/** A sapling: random ticks (or bone meal) take it to stage 1, then it grows a small tree of its wood. */
public class SaplingBlock extends BushBlock implements BonemealableBlock {
    public static final IntegerProperty f_55973_ = IntegerProperty.m_61631_("stage", 0, 1);

    public SaplingBlock(Property<?>... props) {
        super(props);
        addProperties(f_55973_);
    }

    @Override public boolean m_6724_(BlockState state) { return true; }

    @Override public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (level.m_46803_(pos.m_7494_()) >= 9 && random.m_188503_(7) == 0) advance(level, pos, state, random);
    }

    /** advanceTree */
    public void advance(ServerLevel level, BlockPos pos, BlockState state, RandomSource random) {
        if (state.m_61143_(f_55973_) == 0) level.m_7731_(pos, state.m_61122_(f_55973_), 4);
        else growTree(level, pos, random);
    }

    /** A trunk of 4-6 logs with a round crown of leaves, where there is room. */
    public boolean growTree(ServerLevel level, BlockPos pos, RandomSource random) {
        // The tree is drawn here from the sapling's name; the game grows the feature its tree
        // grower picks, so shapes differ, and dark oak grows only from four saplings in a square.
        String wood = id().m_135815_().replace("_sapling", "");
        Block log = BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation(wood + "_log"));
        Block leaves = BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation(wood + "_leaves"));
        if (!(leaves instanceof LeavesBlock)) leaves = Blocks.f_50050_;
        if (log == null || log == Blocks.f_50016_) log = Blocks.f_49999_;
        int height = 4 + random.m_188503_(3);
        for (int y = 1; y <= height + 1; y++) {
            if (!level.m_8055_(pos.m_6630_(y)).m_247087_()) return false;
        }
        for (int y = height - 2; y <= height + 1; y++) {
            int r = y >= height ? 1 : 2;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.abs(dx) == r && Math.abs(dz) == r && (y == height + 1 || random.m_188503_(2) == 0)) continue;
                    BlockPos p = pos.m_7918_(dx, y, dz);
                    if (level.m_8055_(p).m_247087_()) level.m_7731_(p, leaves.m_49966_().m_61124_(LeavesBlock.f_54418_, 1), 3);
                }
            }
        }
        for (int y = 0; y < height; y++) level.m_7731_(pos.m_6630_(y), log.m_49966_(), 3);
        return true;
    }

    @Override public boolean m_7370_(LevelReader level, BlockPos pos, BlockState state, boolean client) { return true; }
    @Override public boolean m_214167_(Level level, RandomSource random, BlockPos pos, BlockState state) { return random.m_188501_() < 0.45F; }
    @Override public void m_214148_(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) { advance(level, pos, state, random); }
}
