// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level.chunk;

import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike the game's chunk, which holds its own blocks and block entities, this stub asks the
 * level.
 */
public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) { super(pos); this.level = level; }

    /** getLevel */
    public Level m_62953_() { return level; }
    @Override public Set<BlockPos> m_5928_() { return level.blockEntityPositions(f_187604_); }
    /** getBlockEntities */
    public Map<BlockPos, BlockEntity> m_62954_() {
        Map<BlockPos, BlockEntity> out = new java.util.LinkedHashMap<>();
        for (BlockPos p : m_5928_()) out.put(p, level.m_7702_(p));
        return out;
    }
    /** getBlockState */
    public BlockState m_8055_(BlockPos pos) { return level.m_8055_(pos); }
}
