// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.*;

public class ShulkerBoxBlock extends BaseEntityBlock {
    public static final DirectionProperty f_56183_ = BlockStateProperties.f_61372_;

    public ShulkerBoxBlock(Property<?>... props) {
        super(props);
        // No default facing is set; the game's shulker box defaults to facing up.
        addProperties(f_56183_);
    }

    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity(pos, state); }
}
