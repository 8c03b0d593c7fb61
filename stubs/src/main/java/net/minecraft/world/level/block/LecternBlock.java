// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.*;

/**
 * Unlike the game's lectern, this block makes no block entity.
 */
public class LecternBlock extends Block {
    public static final DirectionProperty f_54465_ = BlockStateProperties.f_61374_;
    public static final BooleanProperty f_54466_ = BlockStateProperties.f_61448_;
    public static final BooleanProperty f_54467_ = BlockStateProperties.f_61444_;

    public LecternBlock(Property<?>... props) {
        super(props);
        addProperties(f_54465_, f_54466_, f_54467_);
    }
}
