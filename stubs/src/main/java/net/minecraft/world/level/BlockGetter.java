// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public interface BlockGetter extends LevelHeightAccessor {
    /** getBlockEntity */
    @Nullable BlockEntity m_7702_(BlockPos pos);

    /** getBlockState */
    BlockState m_8055_(BlockPos pos);

    /** getFluidState */
    default FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }

    /** getHeight (of the build range) */
    default int m_141928_() { return m_151558_() - m_141937_(); }

    /** isOutsideBuildHeight */
    default boolean m_151570_(BlockPos pos) { return pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_(); }

    /** clip: walks the line in small steps and stops at the first block that the context counts (inside its shape, or fluid when asked) */
    default BlockHitResult m_45547_(ClipContext ctx) {
        Vec3 from = ctx.m_45702_(), to = ctx.m_45693_();
        Vec3 d = to.m_82546_(from);
        double len = d.m_82553_();
        int steps = Math.max(1, (int) Math.ceil(len / 0.05));
        BlockPos last = null, cell = null;
        BlockState st = null;
        for (int i = 0; i <= steps; i++) {
            Vec3 p = from.m_82549_(d.m_82490_((double) i / steps));
            BlockPos bp = BlockPos.m_274561_(p.f_82479_, p.f_82480_, p.f_82481_);
            if (!bp.equals(cell)) { last = cell; cell = bp; st = m_8055_(bp); }   // the block is read once per cell
            if (ctx.hits(st, this, bp, p)) {
                Direction face = last == null ? Direction.m_122366_(-d.f_82479_, -d.f_82480_, -d.f_82481_)
                        : Direction.m_122366_(last.m_123341_() - bp.m_123341_(), last.m_123342_() - bp.m_123342_(), last.m_123343_() - bp.m_123343_());
                return new BlockHitResult(p, face, bp, last == null);
            }
        }
        return BlockHitResult.m_82426_(to, Direction.m_122366_(d.f_82479_, d.f_82480_, d.f_82481_), BlockPos.m_274561_(to.f_82479_, to.f_82480_, to.f_82481_));
    }
}
