// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;

/** A crop on farmland: grows one age step now and then (random tick), ripe at the max age. */
public class CropBlock extends BushBlock implements BonemealableBlock {
    public static final IntegerProperty f_52244_ = BlockStateProperties.f_61409_;

    public CropBlock(Property<?>... props) {
        super(props);
        addProperties(m_7959_());
    }

    /** getAgeProperty */
    protected IntegerProperty m_7959_() { return f_52244_; }
    /** getMaxAge */
    public int m_7419_() { return m_7959_().max; }
    /** getAge */
    public int m_52305_(BlockState state) { return state.m_61143_(m_7959_()); }
    /** getStateForAge */
    public BlockState m_52289_(int age) { return m_49966_().m_61124_(m_7959_(), Math.max(0, Math.min(m_7419_(), age))); }
    /** isMaxAge */
    public boolean m_52307_(BlockState state) { return m_52305_(state) >= m_7419_(); }

    @Override protected boolean m_6266_(BlockState ground, LevelReader level, BlockPos pos) { return ground.m_60713_(Blocks.f_50093_); }

    @Override public boolean m_6724_(BlockState state) { return !m_52307_(state); }

    @Override public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (!m_52307_(state) && random.m_188503_(3) == 0) level.m_7731_(pos, m_52289_(m_52305_(state) + 1), 2);
    }

    @Override public boolean m_7370_(LevelReader level, BlockPos pos, BlockState state, boolean client) { return !m_52307_(state); }
    @Override public boolean m_214167_(Level level, RandomSource random, BlockPos pos, BlockState state) { return true; }
    @Override public void m_214148_(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) {
        level.m_7731_(pos, m_52289_(m_52305_(state) + 2 + random.m_188503_(4)), 2);
    }

    /** Ripe crops drop their produce (plus a seed); unripe ones the seed item only. */
    @Override protected List<ItemStack> drops(BlockState state, @Nullable ItemStack tool) {
        List<ItemStack> out = new ArrayList<>(super.drops(state, tool));
        if (m_52307_(state)) {
            net.minecraft.world.item.Item produce = produce();
            if (produce != null) out.add(new ItemStack(produce));
        }
        return out;
    }

    /** The harvest of a ripe crop beside its seed (wheat, beetroot); null when the seed is the harvest. */
    @Nullable protected net.minecraft.world.item.Item produce() {
        String path = id().m_135815_();
        if (path.equals("wheat")) return net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7745_(new net.minecraft.resources.ResourceLocation("wheat"));
        if (path.equals("beetroots")) return net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7745_(new net.minecraft.resources.ResourceLocation("beetroot"));
        return null;
    }
}
