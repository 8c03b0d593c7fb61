// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.server.level;

import javax.annotation.Nullable;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.RandomState;

/** The server level's chunk source: every chunk of the flat world is there. */
public class ServerChunkCache {
    private final ServerLevel level;
    private final ChunkGenerator generator = new ChunkGenerator();
    private final RandomState randomState = new RandomState();

    public ServerChunkCache(ServerLevel level) { this.level = level; }

    /** hasChunk */
    public boolean m_5563_(int x, int z) { return true; }
    /** getChunk(x, z, status, load) */
    @Nullable public ChunkAccess m_7587_(int x, int z, ChunkStatus status, boolean load) { return level.m_6325_(x, z); }
    /** getChunkNow */
    @Nullable public net.minecraft.world.level.chunk.LevelChunk m_7131_(int x, int z) { return level.m_6325_(x, z); }
    /** getGenerator */
    public ChunkGenerator m_8481_() { return generator; }
    /** randomState */
    public RandomState m_214994_() { return randomState; }
    /** getLevel */
    public ServerLevel m_7653_() { return level; }
}
