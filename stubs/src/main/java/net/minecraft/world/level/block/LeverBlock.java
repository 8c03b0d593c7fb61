// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.*;

public class LeverBlock extends FaceAttachedHorizontalDirectionalBlock {
    public static final BooleanProperty f_54622_ = BlockStateProperties.f_61448_;

    public LeverBlock(Property<?>... props) {
        super(props);
        addProperties(f_54622_);
    }

    @Override
    public net.minecraft.world.InteractionResult m_6227_(BlockState state, net.minecraft.world.level.Level level, BlockPos pos, net.minecraft.world.entity.player.Player player,
            net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        m_54676_(state, level, pos);
        return net.minecraft.world.InteractionResult.m_19078_(level.f_46443_);
    }

    /** pull: flips the lever */
    public BlockState m_54676_(BlockState state, net.minecraft.world.level.Level level, BlockPos pos) {
        BlockState now = state.m_61122_(f_54622_);
        // Only this block is set; the game also updates the block the lever hangs on and plays a
        // click.
        level.m_7731_(pos, now, 3);
        return now;
    }
}
