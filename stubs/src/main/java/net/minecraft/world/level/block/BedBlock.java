// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.*;

public class BedBlock extends HorizontalDirectionalBlock {
    public static final EnumProperty<BedPart> f_49440_ = BlockStateProperties.f_61391_;
    public static final BooleanProperty f_49441_ = BlockStateProperties.f_61445_;

    public BedBlock(Property<?>... props) {
        super(props);
        addProperties(f_49440_, f_49441_);
        setDefault(f_49440_, BedPart.FOOT);
    }
    @Override
    public net.minecraft.world.InteractionResult m_6227_(BlockState state, net.minecraft.world.level.Level level, BlockPos pos, net.minecraft.world.entity.player.Player player,
            net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        if (level.f_46443_) return net.minecraft.world.InteractionResult.CONSUME;
        BlockPos head = state.m_61143_(f_49440_) == BedPart.HEAD ? pos : pos.m_121945_(state.m_61143_(f_54117_));
        BlockState headState = level.m_8055_(head);
        // Unlike Minecraft, a bed here never explodes in a dimension where it cannot set the spawn
        // point.
        if (!headState.m_60713_(this)) return net.minecraft.world.InteractionResult.CONSUME;
        // An occupied bed only shows the message here; Minecraft first tries to wake a villager
        // sleeping in it.
        if (headState.m_61143_(f_49441_)) {
            player.m_5661_(net.minecraft.network.chat.Component.m_237115_("block.minecraft.bed.occupied"), true);
            return net.minecraft.world.InteractionResult.SUCCESS;
        }
        net.minecraft.world.entity.player.Player.BedSleepingProblem problem = player.startSleepInBed(head);
        if (problem != null) {
            String key = switch (problem) {
                case NOT_POSSIBLE_NOW -> "block.minecraft.bed.no_sleep";
                case TOO_FAR_AWAY -> "block.minecraft.bed.too_far_away";
                case OBSTRUCTED -> "block.minecraft.bed.obstructed";
                case NOT_SAFE -> "block.minecraft.bed.not_safe";
                default -> null;
            };
            if (key != null) player.m_5661_(net.minecraft.network.chat.Component.m_237115_(key), true);
        } else {
            // Here the bed is marked occupied directly; in Minecraft the sleeping entity marks it.
            setOccupied(level, head, true);
        }
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    /** Marks both halves of the bed (head at {@code head}) occupied or free. */
    public void setOccupied(net.minecraft.world.level.Level level, BlockPos head, boolean occupied) {
        BlockState h = level.m_8055_(head);
        if (!h.m_60713_(this)) return;
        level.m_7731_(head, h.m_61124_(f_49441_, occupied), 3);
        BlockPos foot = head.m_121945_(h.m_61143_(f_54117_).m_122424_());
        BlockState f = level.m_8055_(foot);
        if (f.m_60713_(this)) level.m_7731_(foot, f.m_61124_(f_49441_, occupied), 3);
    }
}
