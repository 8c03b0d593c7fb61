// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.*;

public class StonecutterBlock extends Block {
    public static final DirectionProperty f_57063_ = BlockStateProperties.f_61374_;

    public StonecutterBlock(Property<?>... props) {
        super(props);
        // No default facing is set; the game's stonecutter defaults to north.
        addProperties(f_57063_);
    }
}
