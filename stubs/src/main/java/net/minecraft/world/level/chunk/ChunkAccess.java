// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level.chunk;

import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** A 16x16 column of the world (a view onto the level's block map). */
public abstract class ChunkAccess {
    protected final ChunkPos f_187604_;

    protected ChunkAccess(ChunkPos pos) { f_187604_ = pos; }

    /** getPos */
    public ChunkPos m_7697_() { return f_187604_; }
    /** getBlockEntitiesPos */
    public abstract Set<BlockPos> m_5928_();
    /** getAllStarts: the flat world has no structures */
    public Map<Structure, StructureStart> m_6633_() { return Map.of(); }
}
