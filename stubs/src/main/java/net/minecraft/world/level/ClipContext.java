// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

/**
 * Unlike the game, this stub ignores the entity argument, and hits tests the point against the
 * bounding box of the block's shape and against the fluid mode, not against the exact shapes.
 */
public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, @Nullable Entity entity) {
        this.from = from; this.to = to; this.block = block; this.fluid = fluid;
    }

    /** getFrom */
    public Vec3 m_45702_() { return from; }
    /** getTo */
    public Vec3 m_45693_() { return to; }

    /** Whether the line stops at this block at the point at (inside the block's shape). */
    public boolean hits(BlockState st, BlockGetter level, BlockPos pos, Vec3 at) {
        net.minecraft.world.phys.shapes.VoxelShape shape = block == Block.OUTLINE || block == Block.VISUAL ? st.m_60808_(level, pos) : st.m_60812_(level, pos);
        if (!st.m_60795_() && !shape.m_83281_() && shape.m_83215_().m_82386_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()).m_82390_(at)) return true;
        FluidState fs = st.m_60819_();
        return !fs.m_76178_() && (fluid == Fluid.ANY || fluid == Fluid.SOURCE_ONLY && fs.m_76170_()
                || fluid == Fluid.WATER && fs.m_192917_(net.minecraft.world.level.material.Fluids.f_76193_));
    }

    public enum Block { COLLIDER, OUTLINE, VISUAL, FALLDAMAGE_RESETTING }

    public enum Fluid { NONE, SOURCE_ONLY, ANY, WATER }
}
