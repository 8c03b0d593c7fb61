// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.standin.Console;

/**
 * One flat world. Blocks set are kept in a map; a position never set holds the flat ground:
 * bedrock at y=-64, dirt at -63 and -62, grass block at -61, air above (as a superflat world).
 * Also its block entities, entities (ticked by ServerLevel.m_8793_), time of day and weather.
 * A second Level object (the client's view) can share the same world (see Level(Level)).
 */
public class Level implements LevelAccessor {
    private static final ResourceKey<net.minecraft.core.Registry<Level>> DIMENSION_REG = ResourceKey.m_135788_(new ResourceLocation("dimension"));
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(DIMENSION_REG, new ResourceLocation("overworld"));
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(DIMENSION_REG, new ResourceLocation("the_nether"));
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(DIMENSION_REG, new ResourceLocation("the_end"));

    public static final int GROUND_TOP = -61;

    /** The world's data, shared by the server level and the client's view of it. */
    protected static final class World {
        // fastutil maps: no boxing, and well-mixed hashes for packed positions
        final Long2ObjectOpenHashMap<BlockState> blocks = new Long2ObjectOpenHashMap<>();
        final Long2ObjectOpenHashMap<BlockEntity> blockEntities = new Long2ObjectOpenHashMap<>();
        final Long2IntOpenHashMap columnTop = new Long2IntOpenHashMap();
        final LongOpenHashSet ticking = new LongOpenHashSet();
        final LongOpenHashSet lights = new LongOpenHashSet();
        final List<Entity> entities = new ArrayList<>();
        long gameTime;
        long dayTime;
        boolean raining;
        boolean thundering;
        RandomSource random = RandomSource.m_216327_();
    }

    public final boolean f_46443_;
    public final RandomSource f_46441_;
    protected final World world;
    private final RecipeManager recipes;
    private DamageSources damageSources;

    protected Level(boolean clientSide) {
        this.f_46443_ = clientSide;
        this.world = new World();
        this.f_46441_ = world.random;
        this.recipes = new RecipeManager();
    }

    /** A client-side view of the same world (same blocks, entities, time and random). */
    protected Level(Level shared) {
        this.f_46443_ = true;
        this.world = shared.world;
        this.f_46441_ = shared.f_46441_;
        this.recipes = shared.recipes;
        this.damageSources = shared.damageSources;
    }

    private static long key(int x, int y, int z) { return BlockPos.m_121882_(x, y, z); }

    private static long column(int x, int z) { return ((long) x << 32) ^ (z & 0xFFFFFFFFL); }

    /** The flat ground (what a position never set holds). */
    public static BlockState ground(int y) {
        if (y > GROUND_TOP) return Ground.AIR;
        if (y == GROUND_TOP) return Ground.GRASS;
        if (y == -64) return Ground.BEDROCK;
        return y > -64 ? Ground.DIRT : Ground.AIR;
    }

    private static final class Ground {
        static final BlockState AIR = Blocks.f_50016_.m_49966_();
        static final BlockState GRASS = Blocks.f_50440_.m_49966_();
        static final BlockState DIRT = Blocks.f_50493_.m_49966_();
        static final BlockState BEDROCK = Blocks.f_50752_.m_49966_();
    }

    // ---- blocks ----

    @Override public BlockState m_8055_(BlockPos pos) {
        // Outside the build height this stub gives plain air, while the game gives void air there.
        if (m_151570_(pos)) return Blocks.f_50016_.m_49966_();
        synchronized (world) {
            BlockState st = world.blocks.get(key(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()));
            return st != null ? st : ground(pos.m_123342_());
        }
    }

    @Override public FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }

    @Override @Nullable public BlockEntity m_7702_(BlockPos pos) {
        synchronized (world) { return world.blockEntities.get(key(pos.m_123341_(), pos.m_123342_(), pos.m_123343_())); }
    }

    /** setBlock: stores the state, makes or drops the block entity, and (server) spills a removed container's items. */
    @Override public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        // Only flag 64 is read here. The neighbour updates, shape updates, onPlace and onRemove
        // calls and client syncing that the game runs on setBlock do not happen.
        if (m_151570_(pos) || state == null) return false;
        BlockState old = m_8055_(pos);
        if (old == state) return false;
        long k = key(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        BlockEntity oldBe;
        synchronized (world) {
            world.blocks.put(k, state);
            long col = column(pos.m_123341_(), pos.m_123343_());
            if (!world.columnTop.containsKey(col) || world.columnTop.get(col) < pos.m_123342_()) world.columnTop.put(col, pos.m_123342_());
            if (state.m_60823_()) world.ticking.add(k); else world.ticking.remove(k);
            if (state.m_60791_() > 0) world.lights.add(k); else world.lights.remove(k);
            oldBe = world.blockEntities.get(k);
        }
        if (oldBe != null && old.m_60734_() != state.m_60734_()) {
            synchronized (world) { world.blockEntities.remove(k); }
            oldBe.m_7651_();
            // The game spills container items from the removed block's own onRemove, and only for
            // blocks that do so. Here any BaseContainerBlockEntity is emptied, unless flag 64
            // marks a move.
            if (!f_46443_ && oldBe instanceof BaseContainerBlockEntity c && (flags & 64) == 0) dropContents(pos, c);
        } else if (oldBe != null) {
            oldBe.m_155250_(state);
        }
        if (state.m_60734_() instanceof EntityBlock eb && m_7702_(pos) == null) {
            BlockEntity be = eb.m_142194_(pos.m_7949_(), state);
            if (be != null) {
                be.m_142339_(this);
                synchronized (world) { world.blockEntities.put(k, be); }
            }
        }
        return true;
    }

    private void dropContents(BlockPos pos, Container c) {
        for (int i = 0; i < c.m_6643_(); i++) {
            ItemStack s = c.m_8020_(i);
            if (!s.m_41619_()) Block.m_49840_(this, pos, s);
        }
    }

    /** setBlockAndUpdate */
    public boolean m_46597_(BlockPos pos, BlockState state) { return m_7731_(pos, state, 3); }

    /** setBlockEntity */
    public void m_151523_(BlockEntity be) {
        // Unlike the game, this does not check that the block at the position takes a block
        // entity. A block entity already there is replaced without being marked removed.
        BlockPos pos = be.m_58899_();
        be.m_142339_(this);
        synchronized (world) { world.blockEntities.put(key(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()), be); }
    }

    /** removeBlockEntity */
    public void m_46747_(BlockPos pos) {
        // The game marks the removed block entity as removed. This stub only drops it from the
        // map, so its removed flag stays unset.
        synchronized (world) { world.blockEntities.remove(key(pos.m_123341_(), pos.m_123342_(), pos.m_123343_())); }
    }

    /** removeBlock: air in its place (flowing liquids are not modelled) */
    @Override public boolean m_7471_(BlockPos pos, boolean moving) {
        // A waterlogged block becomes air here, while the game leaves its water in place.
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3 | (moving ? 64 : 0));
    }

    @Override public boolean m_46953_(BlockPos pos, boolean drop, @Nullable Entity by) {
        BlockState st = m_8055_(pos);
        if (st.m_60795_()) return false;
        m_46796_(2001, pos, Block.m_49956_(st));
        if (drop && !f_46443_ && this instanceof net.minecraft.server.level.ServerLevel sl) {
            for (ItemStack s : Block.m_49874_(st, sl, pos, m_7702_(pos), by, ItemStack.f_41583_)) Block.m_49840_(this, pos, s);
        }
        // As with removal, air replaces even a waterlogged block, and the game's block-destroy
        // game event is not sent.
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    /** isLoaded: the whole flat world is loaded */
    public boolean m_46749_(BlockPos pos) { return !m_151570_(pos); }

    @Override public boolean m_7232_(int chunkX, int chunkZ) { return true; }

    /** getChunk */
    public LevelChunk m_6325_(int chunkX, int chunkZ) { return new LevelChunk(this, new ChunkPos(chunkX, chunkZ)); }

    /** getChunkAt */
    public LevelChunk m_46745_(BlockPos pos) { return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }

    /** The positions of the block entities in a chunk (LevelChunk.m_5928_). */
    public Set<BlockPos> blockEntityPositions(ChunkPos cp) {
        Set<BlockPos> out = new java.util.LinkedHashSet<>();
        synchronized (world) {
            for (BlockEntity be : world.blockEntities.values()) {
                BlockPos p = be.m_58899_();
                if (p.m_123341_() >> 4 == cp.f_45578_ && p.m_123343_() >> 4 == cp.f_45579_) out.add(p);
            }
        }
        return out;
    }

    @Override public int m_6924_(Heightmap.Types type, int x, int z) {
        int top;
        synchronized (world) { long col = column(x, z); top = world.columnTop.containsKey(col) ? world.columnTop.get(col) : GROUND_TOP; }
        int y = Math.min(m_151558_() - 1, Math.max(top, GROUND_TOP));
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(x, y, z);
        for (; y >= m_141937_(); y--) {
            BlockState st = m_8055_(p.m_122178_(x, y, z));
            if (type.counts(st)) return y + 1;
        }
        return m_141937_();
    }

    @Override public Holder<Biome> m_204166_(BlockPos pos) { return Biomes.holder(Biomes.f_48202_); }

    // ---- light ----

    @Override public int m_45517_(LightLayer layer, BlockPos pos) {
        // Sky light here is all or nothing: it is 15 exactly where the sky is visible. The game
        // spreads it under overhangs, fading with distance.
        if (layer == LightLayer.SKY) return m_45527_(pos) ? 15 : 0;
        int best = 0;
        synchronized (world) {
            // Block light is each emitter's level minus its Manhattan distance, and it passes
            // through walls, while the game's light spreads only through blocks that let it pass.
            // For example, an emitter of 14 at distance 3 gives 11.
            for (long k : world.lights.toLongArray()) {
                BlockPos p = BlockPos.m_122022_(k);
                int d = Math.abs(p.m_123341_() - pos.m_123341_()) + Math.abs(p.m_123342_() - pos.m_123342_()) + Math.abs(p.m_123343_() - pos.m_123343_());
                BlockState st = world.blocks.get(k);
                if (st != null) best = Math.max(best, st.m_60791_() - d);
            }
        }
        return Math.max(0, best);
    }

    /** How much the sky light is dimmed now (0 by day, 11 at night; rain dims a little). */
    public int skyDarken() {
        long t = m_46468_() % 24000L;
        // The game darkens the sky gradually through dusk and dawn, and further for thunder. Here
        // it jumps between 0 and 11, and rain only raises the daytime value to 3.
        int d = t < 12542 || t >= 23460 ? 0 : 11;
        if (world.raining) d = Math.max(d, 3);
        return d;
    }

    /** getMaxLocalRawBrightness */
    public int m_46803_(BlockPos pos) { return m_45524_(pos, skyDarken()); }

    // ---- time and weather ----

    /** getGameTime */
    public long m_46467_() { return world.gameTime; }
    /** getDayTime */
    public long m_46468_() { return world.dayTime; }
    /** isDay */
    public boolean m_46461_() { return skyDarken() < 4; }
    /** isNight */
    public boolean m_46462_() { return !m_46461_(); }
    /** isThundering */
    public boolean m_46470_() { return world.raining && world.thundering; }
    /** isRaining */
    public boolean m_46471_() { return world.raining; }
    /** isRainingAt */
    public boolean m_46758_(BlockPos pos) { return m_46471_() && m_45527_(pos); }

    public void setWeather(boolean raining, boolean thundering) { world.raining = raining; world.thundering = thundering; }

    protected void setDayTime(long t) { world.dayTime = t; }

    /** Advances the clocks by one tick (ServerLevel's tick calls it). */
    protected void tickTime() { world.gameTime++; world.dayTime++; }

    protected void tickGameTimeOnly() { world.gameTime++; }

    // ---- entities ----

    /** addFreshEntity: posts Forge's EntityJoinLevelEvent first (cancelled: not added) */
    @Override public boolean m_7967_(Entity entity) {
        synchronized (world) { if (world.entities.contains(entity)) return false; }
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityJoinLevelEvent(entity, this))) return false;
        synchronized (world) {
            if (world.entities.contains(entity)) return false;
            world.entities.add(entity);
        }
        return true;
    }

    /** All entities in the world (a copy). */
    public List<Entity> allEntities() { synchronized (world) { return new ArrayList<>(world.entities); } }

    protected void forgetRemoved() { synchronized (world) { world.entities.removeIf(Entity::m_213877_); } }

    /** getEntity(id) */
    @Nullable public Entity m_6815_(int id) {
        for (Entity e : allEntities()) if (e.m_19879_() == id) return e;
        return null;
    }

    @Nullable public Entity entityByUuid(UUID id) {
        for (Entity e : allEntities()) if (id.equals(e.m_20148_())) return e;
        return null;
    }

    @Override public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> test) {
        List<T> out = new ArrayList<>();
        for (Entity e : allEntities()) {
            if (!e.m_213877_() && type.isInstance(e) && e.m_20191_().m_82381_(box) && test.test(type.cast(e))) out.add(type.cast(e));
        }
        return out;
    }

    /** getNearestEntity(type, conditions, source, x, y, z, box) */
    @Nullable
    public <T extends net.minecraft.world.entity.LivingEntity> T m_45963_(Class<? extends T> type, net.minecraft.world.entity.ai.targeting.TargetingConditions cond,
            @Nullable net.minecraft.world.entity.LivingEntity source, double x, double y, double z, AABB box) {
        T best = null;
        double bestSq = Double.MAX_VALUE;
        for (T e : m_6443_(type, box, e -> true)) {
            if (!cond.m_26885_(source, e)) continue;
            double dx = e.m_20185_() - x, dy = e.m_20186_() - y, dz = e.m_20189_() - z;
            double sq = dx * dx + dy * dy + dz * dz;
            if (sq < bestSq) { best = e; bestSq = sq; }
        }
        return best;
    }

    /** getEntities(except, box, test) */
    public List<Entity> m_6249_(@Nullable Entity except, AABB box, Predicate<? super Entity> test) {
        return m_6443_(Entity.class, box, e -> e != except && test.test(e));
    }

    /** getEntities(except, box) */
    public List<Entity> m_45933_(@Nullable Entity except, AABB box) { return m_6249_(except, box, e -> true); }

    /** getEntities(typeTest, box, test) */
    public <T extends Entity> List<T> m_142425_(net.minecraft.world.level.entity.EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> pred) {
        List<T> out = new ArrayList<>();
        for (Entity e : m_6443_(Entity.class, box, x -> true)) {
            T t = test.m_141992_(e);
            if (t != null && pred.test(t)) out.add(t);
        }
        return out;
    }

    @Override public List<? extends Player> m_6907_() {
        List<Player> out = new ArrayList<>();
        for (Entity e : allEntities()) if (e instanceof Player p && !p.m_213877_()) out.add(p);
        return out;
    }

    @Override @Nullable public Player m_45930_(Entity from, double distance) {
        return m_45924_(from.m_20185_(), from.m_20186_(), from.m_20189_(), distance, false);
    }

    /** getNearestPlayer(x, y, z, distance, creativeToo); a negative distance means any distance */
    @Nullable public Player m_45924_(double x, double y, double z, double distance, boolean creativeToo) {
        // The flag is ignored and spectators count. The game leaves out spectators, and creative
        // players too when the flag is true.
        Player best = null;
        double bestSq = Double.MAX_VALUE;
        for (Player p : m_6907_()) {
            double dx = p.m_20185_() - x, dy = p.m_20186_() - y, dz = p.m_20189_() - z;
            double sq = dx * dx + dy * dy + dz * dz;
            if ((distance < 0 || sq < distance * distance) && sq < bestSq) { best = p; bestSq = sq; }
        }
        return best;
    }

    @Override @Nullable public Player m_46003_(UUID id) {
        for (Player p : m_6907_()) if (id.equals(p.m_20148_())) return p;
        return null;
    }

    // ---- effects ----

    @Override public void m_5594_(@Nullable Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        m_6263_(except, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, sound, source, volume, pitch);
    }

    /** playSound(except, x, y, z, sound, source, volume, pitch): a player within hearing range (16 blocks, more when loud) hears it */
    public void m_6263_(@Nullable Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        // On the client the game plays the sound when the excepted player is the local one. This
        // stub plays nothing client-side.
        if (f_46443_ || sound == null) return;
        double range = 16.0 * Math.max(1.0F, volume);
        // the excepted player hears it too: in the game its own client plays it
        for (Player p : m_6907_()) {
            double dx = p.m_20185_() - x, dy = p.m_20186_() - y, dz = p.m_20189_() - z;
            if (dx * dx + dy * dy + dz * dz <= range * range) { Console.sound(String.valueOf(sound.m_11660_())); return; }
        }
    }

    /** playSound(except, entity, sound, source, volume, pitch): at the entity */
    public void m_6269_(@Nullable Player except, Entity at, SoundEvent sound, SoundSource source, float volume, float pitch) {
        m_6263_(except, at.m_20185_(), at.m_20186_(), at.m_20189_(), sound, source, volume, pitch);
    }

    /** playLocalSound (client side): heard by the local player */
    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        if (sound != null) Console.sound(String.valueOf(sound.m_11660_()));
    }

    /**
     * Level events such as 2001, the block-break particles and sound, do nothing here. The game's
     * server sends them to nearby clients.
     */
    @Override public void m_46796_(int type, BlockPos pos, int data) {}

    /** destroyBlockProgress: the crack overlay (nothing drawn) */
    public void m_6801_(int breakerId, BlockPos pos, int progress) {}

    /** updateNeighborsAt: no neighbour reactions in the stand-in */
    public void m_6289_(BlockPos pos, Block block) {}

    /** sendBlockUpdated: clients share the world, nothing to send */
    public void m_7260_(BlockPos pos, BlockState old, BlockState now, int flags) {}

    /** addParticle: drawn on the client only; the console shows it as sendParticles does */
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        if (f_46443_) showParticle(particle, 1, x, y, z);
    }

    private long particleTick = -1L;
    private final Set<String> particlesShown = new java.util.HashSet<>();

    /** Prints particles as the player would see them: the first of each kind (id and parameters) in a tick. */
    protected void showParticle(ParticleOptions particle, int count, double x, double y, double z) {
        if (particleTick != m_46467_()) particlesShown.clear();
        particleTick = m_46467_();
        if (particlesShown.add(particle.m_5942_())) {
            Console.print("particle", String.format(java.util.Locale.ROOT, "%d %s at %.1f %.1f %.1f", count, particle.m_5942_(), x, y, z));
        }
    }

    // ---- the rest ----

    @Override public RandomSource m_213780_() { return f_46441_; }

    @Override @Nullable public MinecraftServer m_7654_() { return null; }

    @Override public DifficultyInstance m_6436_(BlockPos pos) { return new DifficultyInstance(m_46468_(), 0L, 0.0F); }

    @Override public boolean m_5776_() { return f_46443_; }

    /** dimension */
    public ResourceKey<Level> m_46472_() { return f_46428_; }

    /** getGameRules */
    public GameRules m_46469_() { return GameRules.DEFAULT; }

    /** getRecipeManager */
    public RecipeManager m_7465_() { return recipes; }

    /** registryAccess */
    public RegistryAccess m_9598_() { return RegistryAccess.BUILT_IN; }

    /** damageSources */
    public DamageSources m_269111_() {
        if (damageSources == null) damageSources = new DamageSources();
        return damageSources;
    }

    /** Block entities with a ticker (furnaces) do their tick. */
    protected void tickBlockEntities() {
        List<BlockEntity> all;
        synchronized (world) { all = new ArrayList<>(world.blockEntities.values()); }
        for (BlockEntity be : all) {
            if (be.m_58901_()) continue;
            BlockState st = be.m_58900_();
            if (st.m_60734_() instanceof EntityBlock eb) {
                @SuppressWarnings("unchecked")
                net.minecraft.world.level.block.entity.BlockEntityTicker<BlockEntity> t =
                        (net.minecraft.world.level.block.entity.BlockEntityTicker<BlockEntity>) eb.m_142354_(this, st, (net.minecraft.world.level.block.entity.BlockEntityType<BlockEntity>) be.m_58903_());
                if (t != null) t.m_155252_(this, be.m_58899_(), st, be);
            }
        }
    }

    /** Random ticks: each randomly ticking block (crops...) gets 3 chances in 4096 each tick, as at the game's default rate. */
    protected void randomTicks(net.minecraft.server.level.ServerLevel self) {
        List<Long> keys;
        synchronized (world) { keys = new ArrayList<>(world.ticking); }
        for (Long k : keys) {
            // The fixed 3 ignores the randomTickSpeed game rule, which the game reads each tick,
            // so changing that rule has no effect here.
            if (f_46441_.m_188503_(4096) >= 3) continue;
            BlockPos p = BlockPos.m_122022_(k);
            BlockState st = m_8055_(p);
            if (st.m_60823_()) st.m_60734_().m_213898_(st, self, p, f_46441_);
        }
    }

}
