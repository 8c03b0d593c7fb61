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

/**
 * The server's flat world (see Level for the ground). The launcher calls m_8793_ (tick) 20 times a second:
 * the clocks advance, each entity runs its own m_8119_ (tick), removed entities are dropped, and crops get random ticks.
 */
public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final long seed;

    public ServerLevel(MinecraftServer server) { this(server, 0L); }

    public ServerLevel(MinecraftServer server, long seed) {
        super(false);
        this.server = server;
        this.seed = seed;
    }

    /** tick */
    public void m_8793_(BooleanSupplier hasTimeLeft) {
        tickTime();
        for (Entity e : allEntities()) {
            if (e.m_213877_()) continue;
            e.m_8119_();
        }
        forgetRemoved();
        randomTicks(this);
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
    public void m_8615_(long time) { world.dayTime = time; }

    /** setWeatherParameters(clearTime, rainTime, raining, thundering) */
    public void m_8606_(int clearTime, int rainTime, boolean raining, boolean thundering) { setWeather(raining, thundering); }

    /** getSharedSpawnPos */
    public BlockPos m_220360_() { return new BlockPos(0, GROUND_TOP + 1, 0); }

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

    /** sendParticles: nothing is drawn; answers how many would be sent */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return m_6907_().size();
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
