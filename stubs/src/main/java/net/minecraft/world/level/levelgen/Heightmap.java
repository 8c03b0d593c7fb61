// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    public enum Types {
        WORLD_SURFACE_WG, WORLD_SURFACE, OCEAN_FLOOR_WG, OCEAN_FLOOR, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES;

        /** Whether a block counts as the top for this heightmap. */
        public boolean counts(BlockState st) {
            return switch (this) {
                case WORLD_SURFACE_WG, WORLD_SURFACE -> !st.m_60795_();
                case OCEAN_FLOOR_WG, OCEAN_FLOOR -> st.m_280555_();
                case MOTION_BLOCKING -> st.m_280555_() || !st.m_60819_().m_76178_();
                case MOTION_BLOCKING_NO_LEAVES -> (st.m_280555_() || !st.m_60819_().m_76178_()) && !(st.m_60734_() instanceof LeavesBlock);
            };
        }
    }
}
