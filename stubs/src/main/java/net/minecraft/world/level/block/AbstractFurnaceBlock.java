// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.*;

public abstract class AbstractFurnaceBlock extends BaseEntityBlock {
    public static final DirectionProperty f_48683_ = BlockStateProperties.f_61374_;
    public static final BooleanProperty f_48684_ = BlockStateProperties.f_61443_;

    public AbstractFurnaceBlock(Property<?>... props) {
        super(props);
        addProperties(f_48683_, f_48684_);
    }

    @Override
    public <T extends BlockEntity> net.minecraft.world.level.block.entity.BlockEntityTicker<T> m_142354_(net.minecraft.world.level.Level level, BlockState state,
            net.minecraft.world.level.block.entity.BlockEntityType<T> type) {
        // The type argument is ignored here; Minecraft returns a ticker only when it matches this
        // block's own block entity type.
        return level.f_46443_ ? null : (l, p, s, be) -> { if (be instanceof net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity f) f.serverTick(); };
    }
}
