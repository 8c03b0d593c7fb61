// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.*;

public class StemBlock extends BushBlock {
    public static final IntegerProperty f_57013_ = BlockStateProperties.f_61409_;

    public StemBlock(Property<?>... props) {
        super(props);
        addProperties(f_57013_);
    }
}
