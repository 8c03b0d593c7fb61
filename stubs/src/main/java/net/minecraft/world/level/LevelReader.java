// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends BlockGetter {
    /** getBiome */
    Holder<Biome> m_204166_(BlockPos pos);

    /** hasChunk */
    boolean m_7232_(int chunkX, int chunkZ);

    /** hasChunkAt */
    default boolean m_46805_(BlockPos pos) { return m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }

    /** getHeight(type, x, z): the y just above the top block that the heightmap counts */
    int m_6924_(Heightmap.Types type, int x, int z);

    /** getHeightmapPos */
    default BlockPos m_5452_(Heightmap.Types type, BlockPos pos) { return new BlockPos(pos.m_123341_(), m_6924_(type, pos.m_123341_(), pos.m_123343_()), pos.m_123343_()); }

    /** isEmptyBlock */
    default boolean m_46859_(BlockPos pos) { return m_8055_(pos).m_60795_(); }

    /** getBrightness */
    int m_45517_(LightLayer layer, BlockPos pos);

    /** getRawBrightness(pos, skyDarken) */
    default int m_45524_(BlockPos pos, int skyDarken) { return Math.max(m_45517_(LightLayer.SKY, pos) - skyDarken, m_45517_(LightLayer.BLOCK, pos)); }

    /** canSeeSky */
    default boolean m_45527_(BlockPos pos) { return pos.m_123342_() >= m_6924_(Heightmap.Types.MOTION_BLOCKING, pos.m_123341_(), pos.m_123343_()); }

    /** isWaterAt */
    default boolean m_46801_(BlockPos pos) { return m_6425_(pos).m_192917_(net.minecraft.world.level.material.Fluids.f_76193_) || m_6425_(pos).m_192917_(net.minecraft.world.level.material.Fluids.f_76192_); }
}
