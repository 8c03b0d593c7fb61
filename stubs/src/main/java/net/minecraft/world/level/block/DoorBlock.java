// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level.block;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.*;

public class DoorBlock extends Block {
    public static final DirectionProperty f_52726_ = BlockStateProperties.f_61374_;
    public static final BooleanProperty f_52727_ = BlockStateProperties.f_61446_;
    public static final BooleanProperty f_52729_ = BlockStateProperties.f_61448_;
    public static final EnumProperty<DoubleBlockHalf> f_52730_ = BlockStateProperties.f_61401_;

    public DoorBlock(Property<?>... props) {
        super(props);
        // No hinge property is added, unlike the game's door.
        addProperties(f_52726_, f_52727_, f_52730_, f_52729_);
        setDefault(f_52730_, DoubleBlockHalf.LOWER);
    }

    @Override
    public net.minecraft.world.InteractionResult m_6227_(BlockState state, net.minecraft.world.level.Level level, BlockPos pos, net.minecraft.world.entity.player.Player player,
            net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        if (this == Blocks.f_50166_) return net.minecraft.world.InteractionResult.PASS; // iron doors need redstone
        m_153165_(player, level, state, pos, !state.m_61143_(f_52727_));
        return net.minecraft.world.InteractionResult.m_19078_(level.f_46443_);
    }

    /** isOpen */
    public boolean m_52815_(BlockState state) { return state.m_61143_(f_52727_); }

    /** setOpen: both halves of the door */
    public void m_153165_(@Nullable Entity who, Level level, BlockState state, BlockPos pos, boolean open) {
        if (!state.m_60713_(this) || state.m_61143_(f_52727_) == open) return;
        // Both halves are set here; the game sets only this half, lets the other follow through
        // its shape update, and plays the door sound.
        level.m_7731_(pos, state.m_61124_(f_52727_, open), 10);
        BlockPos other = state.m_61143_(f_52730_) == DoubleBlockHalf.LOWER ? pos.m_7494_() : pos.m_7495_();
        BlockState os = level.m_8055_(other);
        if (os.m_60713_(this)) level.m_7731_(other, os.m_61124_(f_52727_, open), 10);
    }
}
