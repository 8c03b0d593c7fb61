// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.*;

public class BarrelBlock extends BaseEntityBlock {
    public static final DirectionProperty f_49042_ = BlockStateProperties.f_61372_;
    public static final BooleanProperty f_49043_ = BlockStateProperties.f_61446_;

    public BarrelBlock(Property<?>... props) {
        super(props);
        addProperties(f_49042_, f_49043_);
    }

    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new net.minecraft.world.level.block.entity.BarrelBlockEntity(pos, state); }
}
