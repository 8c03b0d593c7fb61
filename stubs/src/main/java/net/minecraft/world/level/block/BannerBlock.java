// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.*;

/**
 * Extends BaseEntityBlock directly, unlike the game's, which extends AbstractBannerBlock.
 */
public class BannerBlock extends BaseEntityBlock {
    public static final IntegerProperty f_49007_ = BlockStateProperties.f_61390_;

    public BannerBlock(Property<?>... props) {
        super(props);
        addProperties(f_49007_);
    }

    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new net.minecraft.world.level.block.entity.BannerBlockEntity(pos, state); }
}
