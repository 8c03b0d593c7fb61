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

    /** use: opens the barrel's menu for the player */
    @Override
    public net.minecraft.world.InteractionResult m_6227_(BlockState state, net.minecraft.world.level.Level level, BlockPos pos, net.minecraft.world.entity.player.Player player,
            net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        if (level.f_46443_) return net.minecraft.world.InteractionResult.SUCCESS;
        // Unlike Minecraft, opening a barrel here records no statistic and angers no nearby
        // piglins, and the menu is built here rather than by the block entity.
        if (level.m_7702_(pos) instanceof net.minecraft.world.Container box)
            player.m_5893_(new net.minecraft.world.SimpleMenuProvider((id, inv, p) -> new net.minecraft.world.inventory.ChestMenu(id, inv, box),
                    net.minecraft.network.chat.Component.m_237115_("container.barrel")));
        return net.minecraft.world.InteractionResult.CONSUME;
    }

    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new net.minecraft.world.level.block.entity.BarrelBlockEntity(pos, state); }
}
