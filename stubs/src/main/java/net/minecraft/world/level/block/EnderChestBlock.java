// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.*;

/**
 * Unlike the game, no block entity or waterlogged property.
 */
public class EnderChestBlock extends Block {
    public static final DirectionProperty f_53115_ = BlockStateProperties.f_61374_;

    public EnderChestBlock(Property<?>... props) {
        super(props);
        addProperties(f_53115_);
    }
}
