// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.server.level;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.LogicalSide;

/**
 * The server's flat world (see Level for the ground). The launcher calls m_8793_ (tick) 20 times a second:
 * the clocks advance, each entity runs its own m_8119_ (tick), removed entities are dropped, and crops get random ticks.
 */
public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final long seed;
    private final java.util.Set<Long> loadedChunks = new java.util.HashSet<>();
    /** How many chunks around a player are loaded. */
    private static final int VIEW = 3;

    public ServerLevel(MinecraftServer server) { this(server, 0L); }

    public ServerLevel(MinecraftServer server, long seed) {
        super(false);
        this.server = server;
        this.seed = seed;
    }

    /** tick */
    public void m_8793_(BooleanSupplier hasTimeLeft) {
        IEventBus bus = MinecraftForge.EVENT_BUS;
        bus.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.START, this));
        loadChunksNearPlayers();
        if (m_46469_().m_46207_(net.minecraft.world.level.GameRules.f_46140_)) tickTime(); else tickGameTimeOnly();
        wakeSleepersAtMorning();
        for (Entity e : allEntities()) {
            if (e.m_213877_()) continue;
            e.m_8119_();
        }
        forgetRemoved();
        tickBlockEntities();
        randomTicks(this);
        bus.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, this));
    }

    /** When every player has slept long enough, the night is skipped and they get up. */
    private void wakeSleepersAtMorning() {
        List<ServerPlayer> players = m_6907_();
        if (players.isEmpty()) return;
        for (ServerPlayer p : players) if (!p.m_36318_()) return;
        long t = m_46468_();
        setDayTime(t + 24000L - t % 24000L);
        for (ServerPlayer p : players) p.m_6145_(false, true);
    }

    /** Chunks come into view around players: each posts ChunkEvent.Load once, as the game does when it loads them. */
    private void loadChunksNearPlayers() {
        for (ServerPlayer p : m_6907_()) {
            int cx = ((int) Math.floor(p.m_20185_())) >> 4, cz = ((int) Math.floor(p.m_20189_())) >> 4;
            for (int dx = -VIEW; dx <= VIEW; dx++) {
                for (int dz = -VIEW; dz <= VIEW; dz++) {
                    if (!loadedChunks.add(net.minecraft.world.level.ChunkPos.m_45589_(cx + dx, cz + dz))) continue;
                    MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(m_6325_(cx + dx, cz + dz), this, true));
                }
            }
        }
    }

    @Override public MinecraftServer m_7654_() { return server; }

    @Override public ServerLevel m_6018_() { return this; }

    /** getDataStorage */
    public DimensionDataStorage m_8895_() { return dataStorage; }

    /** getChunkSource */
    public ServerChunkCache m_7726_() { return chunkSource; }

    /** getSeed */
    public long m_7328_() { return seed; }

    /** setDayTime */
    public void m_8615_(long time) { setDayTime(time); }

    /** setWeatherParameters(clearTime, rainTime, raining, thundering) */
    public void m_8606_(int clearTime, int rainTime, boolean raining, boolean thundering) { setWeather(raining, thundering); }

    /** getSharedSpawnPos */
    public BlockPos m_220360_() { return new BlockPos(0, GROUND_TOP + 1, 0); }

    /** addNewPlayer */
    public void m_8834_(ServerPlayer player) { m_7967_(player); }

    /** addDuringTeleport */
    public void m_143334_(Entity entity) { m_7967_(entity); }

    /** getAllEntities */
    public Iterable<Entity> m_8583_() { return allEntities(); }

    /** getEntity(UUID) */
    @Nullable public Entity m_8791_(UUID id) { return entityByUuid(id); }

    @Override public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : allEntities()) if (e instanceof ServerPlayer p && !p.m_213877_()) out.add(p);
        return out;
    }

    /** getEntities(typeTest, test) */
    public <T extends Entity> List<? extends T> m_143280_(EntityTypeTest<Entity, T> test, Predicate<? super T> pred) {
        List<T> out = new ArrayList<>();
        m_260813_(test, pred, out);
        return out;
    }

    /** getEntities(typeTest, test, into) */
    public <T extends Entity> void m_260813_(EntityTypeTest<Entity, T> test, Predicate<? super T> pred, List<? super T> into) {
        for (Entity e : allEntities()) {
            if (e.m_213877_()) continue;
            T t = test.m_141992_(e);
            if (t != null && pred.test(t)) into.add(t);
        }
    }

    /** sendParticles: sent to the players within 32 blocks, who see them (the console shows them); answers how many were sent to */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        int sent = 0;
        for (ServerPlayer p : m_6907_()) if (p.m_20275_(x, y, z) <= 32.0 * 32.0) sent++;
        if (sent > 0) showParticle(particle, count, x, y, z);
        return sent;
    }

    /** findNearestMapStructure: the flat world has no structures */
    @Nullable public BlockPos m_215011_(TagKey<Structure> tag, BlockPos from, int radius, boolean skipKnown) { return null; }

    /** findClosestBiome3d: the whole world is one biome, so either here or nowhere */
    @Nullable
    public Pair<BlockPos, Holder<Biome>> m_215069_(Predicate<Holder<Biome>> test, BlockPos from, int radius, int horizontalStep, int verticalStep) {
        Holder<Biome> here = m_204166_(from);
        return test.test(here) ? Pair.of(from, here) : null;
    }

    @Override public String toString() { return "ServerLevel[overworld]"; }
}
