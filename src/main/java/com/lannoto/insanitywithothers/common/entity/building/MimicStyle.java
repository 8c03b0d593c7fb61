package com.lannoto.insanitywithothers.common.entity.building;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.event.PlayerGrudgeHandler;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * The block palette a mimic builds with: a {@link WoodType}, a {@link StoneType}, a {@link BrickType},
 * an {@link EarthType} and an {@link EliteType}.
 *
 * <p>The kinds are not closed enums but registries: each {@code register} is public, so other code
 * can add its own entries at runtime. The built-in kinds register through the same path.
 */
public class MimicStyle {

    /**
     * One wood's block set. A registry entry, not a fixed set: {@link #register} adds more at
     * runtime alongside the built-in ones below.
     */
    public static final class WoodType {
        /**
         * Insertion order matters: values() follows it, so lookups that take the first match
         * (forBiome, logForAnyWoodBlock, logIndex) favour the earlier registration. REGISTRY must
         * stay declared above the built-in constants, because their static initializers call put()
         * and need the map to exist already.
         */
        private static final java.util.Map<String, WoodType> REGISTRY = new java.util.LinkedHashMap<>();
        /** Cached values array; invalidated on {@link #put} so {@link #values()} does not allocate every call. */
        private static WoodType[] cache = null;

        private final String name;
        public final Block planks, log, slab, stairs, door, fence;
        /** Sapling of this wood; {@code null} if it has none. */
        private final Block sapling;
        /** Fence gate matching this wood. */
        private final Block fenceGate;
        /** Whether {@link MimicStyle#random} may pick this wood. */
        private final boolean spawnRollable;
        /** Whether use of this wood is limited by {@link #allowedFor}. */
        private final boolean restricted;
        /** Biomes this wood belongs to; empty if none. */
        private final java.util.Set<net.minecraft.resources.ResourceKey<net.minecraft.world.level.biome.Biome>> homeBiomes;

        private WoodType(String name, Block planks, Block log, Block slab, Block stairs, Block door, Block fence,
                         Block sapling, Block fenceGate, boolean spawnRollable, boolean restricted,
                         java.util.Set<net.minecraft.resources.ResourceKey<net.minecraft.world.level.biome.Biome>> homeBiomes) {
            this.name = name;
            this.planks = planks; this.log = log; this.slab = slab; this.stairs = stairs;
            this.door = door; this.fence = fence; this.sapling = sapling;
            this.fenceGate = fenceGate; this.spawnRollable = spawnRollable;
            this.restricted = restricted; this.homeBiomes = homeBiomes;
        }

        /** Register a built-in vanilla wood: spawn-rollable, unrestricted, biome-agnostic. */
        private static WoodType vanilla(String name, Block planks, Block log, Block slab, Block stairs,
                                        Block door, Block fence, Block sapling, Block fenceGate) {
            // Built-in woods get an empty home-biome set. They therefore never win forBiome and
            // are never home for isHomeBiomeFor, but as unrestricted woods allowedFor still passes
            // them.
            return put(new WoodType(name, planks, log, slab, stairs, door, fence, sapling, fenceGate,
                    true, false, java.util.Set.of()));
        }

        // Built-in vanilla woods, registered through the same path as anyone else's.
        public static final WoodType OAK       = vanilla("OAK",
                Blocks.f_50705_, Blocks.f_49999_, Blocks.f_50398_, Blocks.f_50086_, Blocks.f_50154_, Blocks.f_50132_, Blocks.f_50746_, Blocks.f_50192_);
        public static final WoodType BIRCH     = vanilla("BIRCH",
                Blocks.f_50742_, Blocks.f_50001_, Blocks.f_50400_, Blocks.f_50270_, Blocks.f_50485_, Blocks.f_50480_, Blocks.f_50748_, Blocks.f_50475_);
        public static final WoodType SPRUCE    = vanilla("SPRUCE",
                Blocks.f_50741_, Blocks.f_50000_, Blocks.f_50399_, Blocks.f_50269_, Blocks.f_50484_, Blocks.f_50479_, Blocks.f_50747_, Blocks.f_50474_);
        public static final WoodType ACACIA    = vanilla("ACACIA",
                Blocks.f_50744_, Blocks.f_50003_, Blocks.f_50402_, Blocks.f_50372_, Blocks.f_50487_, Blocks.f_50482_, Blocks.f_50750_, Blocks.f_50477_);
        public static final WoodType DARK_OAK  = vanilla("DARK_OAK",
                Blocks.f_50745_, Blocks.f_50004_, Blocks.f_50403_, Blocks.f_50373_, Blocks.f_50488_, Blocks.f_50483_, Blocks.f_50751_, Blocks.f_50478_);
        public static final WoodType JUNGLE    = vanilla("JUNGLE",
                Blocks.f_50743_, Blocks.f_50002_, Blocks.f_50401_, Blocks.f_50271_, Blocks.f_50486_, Blocks.f_50481_, Blocks.f_50749_, Blocks.f_50476_);

        /**
         * Register another wood. A missing slab falls back to the planks; missing stairs, door, fence
         * and fence gate fall back to stock ones. Returns the wood (the existing entry if {@code name}
         * was already taken), or {@code null} when name, planks or log is missing.
         *
         * @param sapling       the wood's sapling, or {@code null} if it has none.
         * @param homeBiomes    biomes this wood belongs to; {@code null} is treated as empty.
         */
        @Nullable
        public static WoodType register(String name, Block planks, Block log, @Nullable Block slab,
                                        @Nullable Block stairs, @Nullable Block door, @Nullable Block fence,
                                        @Nullable Block sapling, @Nullable Block fenceGate, boolean spawnRollable,
                                        boolean restricted,
                                        @Nullable java.util.Set<net.minecraft.resources.ResourceKey<net.minecraft.world.level.biome.Biome>> homeBiomes) {
            // Name, planks and log are required: log keys logIndex, and name keys the registry and
            // save data.
            if (name == null || planks == null || log == null) return null;
            WoodType existing = REGISTRY.get(name);
            // The first registration of a name wins, and any blocks or flags passed later for that
            // name are ignored.
            if (existing != null) return existing;
            return put(new WoodType(name, planks, log,
                    slab != null ? slab : planks,
                    stairs != null ? stairs : Blocks.f_50086_,
                    door != null ? door : Blocks.f_50154_,
                    fence != null ? fence : Blocks.f_50132_,
                    sapling,
                    fenceGate != null ? fenceGate : Blocks.f_50192_,
                    spawnRollable,
                    restricted,
                    homeBiomes == null ? java.util.Set.of() : java.util.Set.copyOf(homeBiomes)));
        }

        /**
         * This overwrites by name without checking. Duplicate names are rejected only in
         * register(), so built-ins passed through vanilla() must all have distinct names.
         */
        private static WoodType put(WoodType wt) { REGISTRY.put(wt.name, wt); cache = null; return wt; }

        /** All registered woods, in registration order. Built-ins first, then any later registrations. */
        public static WoodType[] values() {
            WoodType[] v = cache;
            // The cached array is shared by every caller until the next put(), so callers must not
            // write into it.
            if (v == null) cache = v = REGISTRY.values().toArray(new WoodType[0]);
            return v;
        }
        /** Name of this wood (registry key). */
        public String name() {
            return name;
        }
        @Override public String toString() {
            return name;
        }
        /** The wood with this name, or OAK if unknown. */
        public static WoodType valueOf(String n) {
            WoodType wt = REGISTRY.get(n);
            return wt != null ? wt : OAK;
        }
        /** Whether a wood with this name is registered. */
        public static boolean exists(String n) {
            return REGISTRY.containsKey(n);
        }

        /** Whether this wood takes part in random style rolls. */
        public boolean isSpawnRollable() {
            return spawnRollable;
        }

        /** Whether use of this wood is limited by {@link #allowedFor}. */
        public boolean isRestricted() {
            return restricted;
        }

        /** Biomes this wood belongs to; empty if it has no designated home biome. */
        public java.util.Set<net.minecraft.resources.ResourceKey<net.minecraft.world.level.biome.Biome>> homeBiomes() {
            return homeBiomes;
        }

        /** The sapling of this wood, or {@code null} if it has none. */
        @Nullable
        public Block sapling() {
            return sapling;
        }

        /** The fence gate matching this wood. */
        public Block fenceGate() {
            return fenceGate;
        }

        /**
         * Whether {@code npc} may use this wood. Unrestricted woods are everyone's; a restricted wood
         * is allowed for born-hostile mimics, and otherwise only in one of its home biomes.
         */
        public boolean allowedFor(PlayerMimic npc) {
            // The restricted check comes before the null check, so an unrestricted wood is allowed
            // even for a null mimic.
            if (!restricted) return true;                                      // open wood — anyone
            if (npc == null) return false;                                     // restricted needs a mimic
            // Born-hostile mimics bypass the biome rule entirely.
            if (PlayerGrudgeHandler.isBornHostileNature(npc)) return true;     // born-hostile mimics
            return isHomeBiomeFor(npc);                                        // otherwise only at home
        }

        /** True when {@code npc}'s house (or, without one, {@code npc} itself) is in one of this wood's home biomes. */
        public boolean isHomeBiomeFor(PlayerMimic npc) {
            // A restricted wood with no home biomes is therefore allowed only for born-hostile
            // mimics.
            if (homeBiomes.isEmpty() || npc == null) return false;
            // When the mimic's level is not a ServerLevel, the answer is always false.
            if (!(npc.m_9236_() instanceof net.minecraft.server.level.ServerLevel level)) return false;
            // The house position wins over the mimic's current position, so a mimic away from home
            // is judged by where its house stands.
            net.minecraft.core.BlockPos pos = npc.hasHouse() ? npc.getHousePos() : npc.m_20183_();
            return isHomeBiomeAt(level, pos);
        }

        /** True when the biome at {@code pos} is one of this wood's home biomes. */
        public boolean isHomeBiomeAt(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos) {
            if (homeBiomes.isEmpty()) return false;
            net.minecraft.resources.ResourceKey<net.minecraft.world.level.biome.Biome> key =
                    level.m_204166_(pos).m_203543_().orElse(null);
            // A biome with no resource key never counts as home.
            return key != null && homeBiomes.contains(key);
        }

        /** The wood favoured by the biome at {@code pos}, or {@code null} if no registered wood lists it. */
        @Nullable
        public static WoodType forBiome(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos) {
            net.minecraft.resources.ResourceKey<net.minecraft.world.level.biome.Biome> key =
                    level.m_204166_(pos).m_203543_().orElse(null);
            if (key == null) return null;
            // Only registered woods with home biomes can match. When several list the same biome,
            // the earliest registered wins.
            for (WoodType wt : values()) {
                if (wt.homeBiomes.contains(key)) return wt;
            }
            return null;
        }

        /**
         * The wood whose logs are most common around {@code pos} — a scan of the real blocks, not
         * the biome map. Returns {@code null} if no registered log is found.
         */
        @Nullable
        public static WoodType forTreesAround(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos) {
            // Only log blocks count here; planks, slabs and other wood blocks found in the scan
            // are ignored.
            java.util.Map<Block, WoodType> byLog = logIndex();
            java.util.Map<WoodType, Integer> tally = new java.util.HashMap<>();
            // Sample every second block around pos, skipping columns that are not loaded.
            int scanned = 0;
            // The grid is 13 by 13 columns (-12..12 in steps of 2) times 8 heights (-4..10 in
            // steps of 2), so at most 169 × 8 = 1352 samples.
            for (int dx = -12; dx <= 12; dx += 2)
                for (int dz = -12; dz <= 12; dz += 2) {
                    // Loading is checked once per column at pos's own height. An unloaded column
                    // is skipped whole.
                    if (!level.m_46749_(pos.m_7918_(dx, 0, dz))) continue;
                    for (int dy = -4; dy <= 10; dy += 2) {
                        net.minecraft.core.BlockPos p = pos.m_7918_(dx, dy, dz);
                        WoodType wt = byLog.get(level.m_8055_(p).m_60734_());
                        if (wt != null) tally.merge(wt, 1, Integer::sum);
                        if (++scanned > 2000) break;
                    }
                }
            // Only a strictly larger count replaces the leader, and HashMap iteration order is
            // unspecified, so a tie can go to either wood. An empty tally returns null.
            WoodType best = null; int bestN = 0;
            for (var e : tally.entrySet())
                if (e.getValue() > bestN) { bestN = e.getValue(); best = e.getKey(); }
            return best;
        }

        /** Log block -> its wood; rebuilt when the number of registered woods changes. */
        private static int logCacheSize = -1;
        private static java.util.Map<Block, WoodType> logCache;

        private static java.util.Map<Block, WoodType> logIndex() {
            WoodType[] all = values();
            // The count alone decides staleness. This works because the registry only ever gains
            // new names, so any registration changes the length.
            if (logCache != null && logCacheSize == all.length) return logCache;
            java.util.Map<Block, WoodType> m = new java.util.HashMap<>();
            // When two woods share a log block, the earlier registered one keeps it.
            for (WoodType wt : all) m.putIfAbsent(wt.log, wt);
            logCacheSize = all.length;
            logCache = m;
            return m;
        }

        /**
         * The log of the registered wood that {@code block} belongs to (as planks, log, slab, stairs,
         * door or fence), or {@code null} if it is not part of any registered wood.
         */
        @Nullable
        public static Block logForAnyWoodBlock(Block block) {
            // Woods are checked in registration order, so a block shared by two woods maps to the
            // earlier one's log. Saplings and fence gates are not matched.
            for (WoodType wt : values()) {
                if (block == wt.planks || block == wt.log || block == wt.slab
                        || block == wt.stairs || block == wt.door || block == wt.fence) return wt.log;
            }
            return null;
        }
    }

    /**
     * One kind of ground: a surface block, its firmer form, and the biomes it belongs to.
     * Registry-based, like the rest.
     */
    public static final class EarthType {
        /**
         * As with WoodType, this must stay above the built-in constants that call put() during
         * static initialization.
         */
        private static final java.util.Map<String, EarthType> REGISTRY = new java.util.LinkedHashMap<>();
        private static EarthType[] cache = null;

        private final String name;
        /** The ground surface. */
        public final Block dirt;
        /** Its firmer form, used by {@link #solid()} when the surface block falls. */
        public final Block coarse;
        /** Whether this is a built-in kind. */
        private final boolean vanilla;
        /** Biomes this ground belongs to. */
        private final java.util.Set<net.minecraft.resources.ResourceKey<net.minecraft.world.level.biome.Biome>> homeBiomes;

        private EarthType(String name, Block dirt, Block coarse, boolean vanilla,
                          java.util.Set<net.minecraft.resources.ResourceKey<net.minecraft.world.level.biome.Biome>> homeBiomes) {
            this.name = name; this.dirt = dirt; this.coarse = coarse;
            this.vanilla = vanilla; this.homeBiomes = homeBiomes;
        }

        /**
         * DIRT lists no biomes, so forBiome never returns it; it serves as the valueOf fallback
         * and the style default.
         */
        public static final EarthType DIRT     = put(new EarthType("DIRT",     Blocks.f_50493_, Blocks.f_50546_, true, java.util.Set.of()));
        public static final EarthType SAND     = put(new EarthType("SAND",     Blocks.f_49992_, Blocks.f_50062_, true,
                java.util.Set.of(net.minecraft.world.level.biome.Biomes.f_48203_,
                                 net.minecraft.world.level.biome.Biomes.f_48217_)));
        public static final EarthType RED_SAND = put(new EarthType("RED_SAND", Blocks.f_49993_, Blocks.f_50394_, true,
                java.util.Set.of(net.minecraft.world.level.biome.Biomes.f_48159_,
                                 net.minecraft.world.level.biome.Biomes.f_48194_)));

        /**
         * Register an earth kind. A missing coarse block falls back to the dirt block. Returns the
         * existing entry if {@code name} was taken, or {@code null} when name or dirt is missing.
         */
        @Nullable
        public static EarthType register(String name, Block dirt, @Nullable Block coarse,
                                         @Nullable java.util.Set<net.minecraft.resources.ResourceKey<net.minecraft.world.level.biome.Biome>> homeBiomes) {
            if (name == null || dirt == null) return null;
            EarthType existing = REGISTRY.get(name);
            if (existing != null) return existing;
            // With no coarse block given, coarse equals dirt, so solid() returns the surface block
            // even if it is a falling block.
            return put(new EarthType(name, dirt, coarse != null ? coarse : dirt, false,
                    homeBiomes == null ? java.util.Set.of() : java.util.Set.copyOf(homeBiomes)));
        }

        private static EarthType put(EarthType et) { REGISTRY.put(et.name, et); cache = null; return et; }

        /** A block that stays put: the coarse form when the surface block is a falling block, else the surface block. */
        public Block solid() {
            // Falling blocks are swapped for the coarse form, so a placed surface block does not
            // drop when what is under it goes.
            return dirt instanceof net.minecraft.world.level.block.FallingBlock ? coarse : dirt;
        }

        public static EarthType[] values() {
            EarthType[] v = cache;
            if (v == null) cache = v = REGISTRY.values().toArray(new EarthType[0]);
            return v;
        }
        public String name() { return name; }
        @Override public String toString() { return name; }
        public boolean isVanilla() { return vanilla; }
        public java.util.Set<net.minecraft.resources.ResourceKey<net.minecraft.world.level.biome.Biome>> homeBiomes() {
            return homeBiomes;
        }

        /** The earth with this name, or DIRT if unknown. */
        public static EarthType valueOf(String n) {
            EarthType et = REGISTRY.get(n);
            return et != null ? et : DIRT;
        }

        /** The earth favoured by the biome at {@code pos}, or {@code null} if no registered earth lists it. */
        @Nullable
        public static EarthType forBiome(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos) {
            net.minecraft.resources.ResourceKey<net.minecraft.world.level.biome.Biome> key =
                    level.m_204166_(pos).m_203543_().orElse(null);
            if (key == null) return null;
            for (EarthType et : values()) {
                if (et.homeBiomes.contains(key)) return et;
            }
            return null;
        }

        /** The earth kind that has {@code b} as its dirt or coarse block, or {@code null}. */
        @Nullable
        public static EarthType forBlock(Block b) {
            // The first registered kind that uses b as either block is returned.
            for (EarthType et : values()) if (b == et.dirt || b == et.coarse) return et;
            return null;
        }
    }

    /**
     * One elite block palette, together with the {@link #trim() trim item} it is paid in.
     */
    public static final class EliteType {
        /**
         * This must stay above OBSIDIAN, whose initializer calls put().
         */
        private static final java.util.Map<String, EliteType> REGISTRY = new java.util.LinkedHashMap<>();
        private static EliteType[] cache = null;

        private final String name;
        public final Block wall, floor, corner, roof;
        public final Block accent;
        public final Block window;
        /** The trim item of this palette. */
        private final Item trim;
        /** Trim price; at least 1 for registered palettes. */
        private final int trimPrice;
        private final boolean vanilla;

        private EliteType(String name, Block wall, Block floor, Block corner, Block roof, Block accent,
                          Block window, Item trim, int trimPrice, boolean vanilla) {
            this.name = name; this.wall = wall; this.floor = floor; this.corner = corner;
            this.roof = roof; this.accent = accent; this.window = window; this.trim = trim;
            this.trimPrice = trimPrice; this.vanilla = vanilla;
        }

        /**
         * OBSIDIAN is created directly, so its price of 16 does not pass through the clamp in
         * register().
         */
        public static final EliteType OBSIDIAN = put(new EliteType("OBSIDIAN",
                Blocks.f_152555_, Blocks.f_152559_, Blocks.f_50080_, Blocks.f_152561_,
                Blocks.f_50723_, Blocks.f_152498_,
                Items.f_41999_, 16, true));

        /**
         * Register an elite palette. Missing floor, corner, accent and window fall back to
         * OBSIDIAN's; a missing roof falls back to the wall. Returns the existing entry if
         * {@code name} was taken, or {@code null} when name, wall or trim is missing.
         */
        @Nullable
        public static EliteType register(String name, Block wall, @Nullable Block floor,
                                         @Nullable Block corner, @Nullable Block roof, @Nullable Block accent,
                                         @Nullable Block window, net.minecraft.world.item.Item trim, int trimPrice) {
            if (name == null || wall == null || trim == null) return null;
            EliteType existing = REGISTRY.get(name);
            if (existing != null) return existing;
            // The fallbacks read OBSIDIAN's fields, which are set during this class's static
            // initialization before register() can be called.
            return put(new EliteType(name, wall,
                    floor != null ? floor : OBSIDIAN.floor,
                    corner != null ? corner : OBSIDIAN.corner,
                    roof != null ? roof : wall,          // the roof defaults to the wall block
                    accent != null ? accent : OBSIDIAN.accent,
                    window != null ? window : OBSIDIAN.window,
                    trim, Math.max(1, trimPrice), false));
        }

        private static EliteType put(EliteType et) { REGISTRY.put(et.name, et); cache = null; return et; }

        public static EliteType[] values() {
            EliteType[] v = cache;
            if (v == null) cache = v = REGISTRY.values().toArray(new EliteType[0]);
            return v;
        }
        public String name() { return name; }
        @Override public String toString() { return name; }
        public boolean isVanilla() { return vanilla; }
        public net.minecraft.world.item.Item trim() { return trim; }
        public int trimPrice() { return trimPrice; }

        /** The palette with this name, or OBSIDIAN if unknown. */
        public static EliteType valueOf(String n) {
            EliteType et = REGISTRY.get(n);
            return et != null ? et : OBSIDIAN;
        }

        /** Trim units one {@code i} counts as: 1 if it is accepted as trim, else 0. */
        public static int trimUnitsOf(net.minecraft.world.item.Item i) {
            // This item counts as trim even when no palette uses it.
            if (i == net.minecraft.world.item.Items.f_42754_) return 1;
            // Any palette's trim counts as 1, whatever its price, and an item used by several
            // palettes still counts once.
            for (EliteType et : values()) if (i == et.trim) return 1;
            return 0;
        }
    }

    /**
     * One kind of stone the village builds with, with its matching slab, stair and wall forms.
     * Registry-based, like {@link WoodType}: other code appends its own, and the built-in ones
     * register through the same path.
     */
    public static final class StoneType {
        /**
         * This must stay above the built-in stones, whose initializers call put() through
         * vanilla().
         */
        private static final java.util.Map<String, StoneType> REGISTRY = new java.util.LinkedHashMap<>();
        private static StoneType[] cache = null;

        private final String name;
        public final Block wall, floor, slab, stairs, fenceWall, accent;
        /** Random-roll eligibility: only the built-in stones roll, registered ones don't. */
        private final boolean spawnRollable;

        private StoneType(String name, Block wall, Block floor, Block slab, Block stairs,
                          Block fenceWall, Block accent, boolean spawnRollable) {
            this.name = name; this.spawnRollable = spawnRollable;
            this.wall = wall; this.floor = floor; this.slab = slab;
            this.stairs = stairs; this.fenceWall = fenceWall; this.accent = accent;
        }

        public static final StoneType STONE_BRICK  = vanilla("STONE_BRICK",
                Blocks.f_50222_, Blocks.f_50652_, Blocks.f_50411_, Blocks.f_50194_, Blocks.f_50609_, Blocks.f_50225_);
        public static final StoneType GRANITE      = vanilla("GRANITE",
                Blocks.f_50175_, Blocks.f_50122_, Blocks.f_50643_, Blocks.f_50629_, Blocks.f_50274_, Blocks.f_50122_);
        public static final StoneType DIORITE      = vanilla("DIORITE",
                Blocks.f_50281_, Blocks.f_50228_, Blocks.f_50646_, Blocks.f_50632_, Blocks.f_50274_, Blocks.f_50228_);
        public static final StoneType ANDESITE     = vanilla("ANDESITE",
                Blocks.f_50387_, Blocks.f_50334_, Blocks.f_50602_, Blocks.f_50641_, Blocks.f_50274_, Blocks.f_50334_);
        public static final StoneType SANDSTONE    = vanilla("SANDSTONE",
                Blocks.f_50062_, Blocks.f_50471_, Blocks.f_50406_, Blocks.f_50263_, Blocks.f_50064_, Blocks.f_50063_);
        public static final StoneType NETHER_BRICK = vanilla("NETHER_BRICK",
                Blocks.f_50197_, Blocks.f_50452_, Blocks.f_50412_, Blocks.f_50199_, Blocks.f_50198_, Blocks.f_50712_);
        public static final StoneType BLACKSTONE   = vanilla("BLACKSTONE",
                Blocks.f_50734_, Blocks.f_50730_, Blocks.f_50708_, Blocks.f_50707_, Blocks.f_50711_, Blocks.f_50706_);
        public static final StoneType COPPER       = vanilla("COPPER",
                Blocks.f_152510_, Blocks.f_152504_, Blocks.f_152570_, Blocks.f_152566_, Blocks.f_152578_, Blocks.f_152509_);

        private static StoneType vanilla(String name, Block wall, Block floor, Block slab, Block stairs,
                                         Block fenceWall, Block accent) {
            // Only built-ins pass true here, so they are the only stones random() can pick.
            return put(new StoneType(name, wall, floor, slab, stairs, fenceWall, accent, true));
        }

        /** Whether this stone takes part in random style rolls. */
        public boolean isSpawnRollable() { return spawnRollable; }

        /**
         * Register another stone. Shape blocks are optional — missing floor, slab and accent fall
         * back to the wall block, missing stairs and fence wall to stock ones. Returns the stone (the
         * existing entry if {@code name} was taken), or {@code null} when name or wall is missing.
         */
        @Nullable
        public static StoneType register(String name, Block wall, Block floor, @Nullable Block slab,
                                         @Nullable Block stairs, @Nullable Block fenceWall, @Nullable Block accent) {
            // Floor is not marked nullable, but a null floor still falls back to the wall block
            // below.
            if (name == null || wall == null) return null;
            StoneType existing = REGISTRY.get(name);
            // The first registration of a name wins, and the shapes passed later for that name are
            // ignored.
            if (existing != null) return existing;
            return put(new StoneType(name, wall, floor != null ? floor : wall,
                    slab != null ? slab : wall,
                    stairs != null ? stairs : Blocks.f_50194_,
                    fenceWall != null ? fenceWall : Blocks.f_50274_,
                    accent != null ? accent : wall, false));
        }

        private static StoneType put(StoneType st) { REGISTRY.put(st.name, st); cache = null; return st; }

        public static StoneType[] values() {
            StoneType[] v = cache;
            if (v == null) cache = v = REGISTRY.values().toArray(new StoneType[0]);
            return v;
        }
        public String name() { return name; }
        @Override public String toString() { return name; }
        public static StoneType valueOf(String n) {
            // Unknown or null names fall back to STONE_BRICK.
            StoneType st = REGISTRY.get(n); return st != null ? st : STONE_BRICK;
        }
        public static boolean exists(String n) { return REGISTRY.containsKey(n); }
    }

    /**
     * One brick kind the village builds with, with its slab, stair and wall forms.
     * Mirrors {@link StoneType}: registry-based, built-ins through the same path as anyone else's.
     */
    public static final class BrickType {
        /**
         * This must stay above the built-in bricks, whose initializers call put() through
         * vanilla().
         */
        private static final java.util.Map<String, BrickType> REGISTRY = new java.util.LinkedHashMap<>();
        private static BrickType[] cache = null;

        private final String name;
        public final Block brick, slab, stairs, wall;
        private final boolean spawnRollable;

        private BrickType(String name, Block brick, Block slab, Block stairs, Block wall,
                          boolean spawnRollable) {
            this.name = name; this.spawnRollable = spawnRollable;
            this.brick = brick; this.slab = slab; this.stairs = stairs; this.wall = wall;
        }

        public static final BrickType CLAY_BRICK  = vanilla("CLAY_BRICK",
                Blocks.f_50076_, Blocks.f_50410_, Blocks.f_50193_, Blocks.f_50604_);
        public static final BrickType MUD_BRICK   = vanilla("MUD_BRICK",
                Blocks.f_220844_, Blocks.f_220849_, Blocks.f_220845_, Blocks.f_220854_);
        /**
         * This shares its name with StoneType.STONE_BRICK. The registries are separate and the
         * kinds are saved under different keys, so the two do not collide.
         */
        public static final BrickType STONE_BRICK = vanilla("STONE_BRICK",
                Blocks.f_50222_, Blocks.f_50411_, Blocks.f_50194_, Blocks.f_50609_);

        private static BrickType vanilla(String name, Block brick, Block slab, Block stairs, Block wall) {
            return put(new BrickType(name, brick, slab, stairs, wall, true));
        }

        /** Whether this brick takes part in random style rolls. */
        public boolean isSpawnRollable() { return spawnRollable; }

        /** Register another brick kind. Only the solid block is required; a missing slab falls
         *  back to it, missing stairs and wall to stock ones. */
        @Nullable
        public static BrickType register(String name, Block brick, @Nullable Block slab,
                                         @Nullable Block stairs, @Nullable Block wall) {
            if (name == null || brick == null) return null;
            BrickType existing = REGISTRY.get(name);
            if (existing != null) return existing;
            // Registered bricks pass false and never take part in random rolls. A repeated name
            // returns the earlier entry unchanged.
            return put(new BrickType(name, brick,
                    slab != null ? slab : brick,
                    stairs != null ? stairs : Blocks.f_50193_,
                    wall != null ? wall : Blocks.f_50604_, false));
        }

        private static BrickType put(BrickType bt) { REGISTRY.put(bt.name, bt); cache = null; return bt; }

        public static BrickType[] values() {
            BrickType[] v = cache;
            if (v == null) cache = v = REGISTRY.values().toArray(new BrickType[0]);
            return v;
        }
        public String name() { return name; }
        @Override public String toString() { return name; }
        public static BrickType valueOf(String n) {
            // Unknown or null names fall back to CLAY_BRICK.
            BrickType bt = REGISTRY.get(n); return bt != null ? bt : CLAY_BRICK;
        }
        public static boolean exists(String n) { return REGISTRY.containsKey(n); }
    }

    /**
     * These defaults stand whenever of() gets a null kind, random() finds nothing rollable, or
     * load() finds no key.
     */
    private WoodType wood = WoodType.OAK;
    private StoneType stone = StoneType.STONE_BRICK;
    private BrickType brick = BrickType.CLAY_BRICK;
    private EarthType earth = EarthType.DIRT;
    private EliteType elite = EliteType.OBSIDIAN;

    /** Style from the given kinds; a {@code null} kind keeps its default. */
    public static MimicStyle of(WoodType wood, StoneType stone, BrickType brick) { return of(wood, stone, brick, null); }
    /**
     * Elite is never set here and stays OBSIDIAN until setElite.
     */
    public static MimicStyle of(WoodType wood, StoneType stone, BrickType brick, EarthType earth) {
        MimicStyle s = new MimicStyle();
        if (wood != null) s.wood = wood;
        if (stone != null) s.stone = stone;
        if (brick != null) s.brick = brick;
        if (earth != null) s.earth = earth;
        return s;
    }

    /** A random style drawn from the spawn-rollable wood, stone and brick kinds. */
    public static MimicStyle random(RandomSource rng) {
        // Only wood, stone and brick are rolled; earth stays DIRT and elite stays OBSIDIAN.
        MimicStyle s = new MimicStyle();
        // Only spawn-rollable woods take part.
        java.util.List<WoodType> rollable = new java.util.ArrayList<>();
        for (WoodType wt : WoodType.values()) if (wt.isSpawnRollable()) rollable.add(wt);
        // With no rollable wood, OAK stays. Wood, stone and brick draw from the same rng in that
        // order, so reordering these steps changes which style a given seed produces.
        if (!rollable.isEmpty()) s.wood = rollable.get(rng.m_188503_(rollable.size()));
        // Stone and brick follow the same rule.
        java.util.List<StoneType> stones = new java.util.ArrayList<>();
        for (StoneType st : StoneType.values()) if (st.isSpawnRollable()) stones.add(st);
        if (!stones.isEmpty()) s.stone = stones.get(rng.m_188503_(stones.size()));
        java.util.List<BrickType> bricks = new java.util.ArrayList<>();
        for (BrickType bt : BrickType.values()) if (bt.isSpawnRollable()) bricks.add(bt);
        if (!bricks.isEmpty()) s.brick = bricks.get(rng.m_188503_(bricks.size()));
        return s;
    }

    /** The elite palette of this style. */
    public EliteType elite() { return elite; }
    /**
     * A null palette is ignored, keeping the current one.
     */
    public void setElite(EliteType e) { if (e != null) this.elite = e; }

    /** The earth kind of this style. */
    public EarthType earth() { return earth; }

    /** The wood this town is dressed in. */
    public WoodType wood() { return wood; }

    /** The stone this town is built with. */
    public StoneType stone() { return stone; }

    /** The brick this town builds with. */
    public BrickType brick() { return brick; }

    /** Persist this style's chosen wood / stone / brick / earth / elite kinds. */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // Kinds are stored by registry name, so a registered kind must be registered again under
        // the same name before load() to come back as itself.
        tag.m_128359_("Wood", wood.name());
        tag.m_128359_("Stone", stone.name());
        tag.m_128359_("Brick", brick.name());
        tag.m_128359_("Earth", earth.name());
        tag.m_128359_("Elite", elite.name());
        return tag;
    }

    /** Restore a style saved by {@link #save()}; tolerant of missing keys (keeps defaults). */
    public void load(CompoundTag tag) {
        // A present key with an unregistered name falls back to that kind's default (OAK,
        // STONE_BRICK, CLAY_BRICK, DIRT, OBSIDIAN). An absent key leaves the field as it already
        // was, which is not necessarily the default.
        if (tag.m_128441_("Wood"))  wood = WoodType.valueOf(tag.m_128461_("Wood"));
        if (tag.m_128441_("Stone")) stone = StoneType.valueOf(tag.m_128461_("Stone"));
        if (tag.m_128441_("Brick")) brick = BrickType.valueOf(tag.m_128461_("Brick"));
        if (tag.m_128441_("Earth")) earth = EarthType.valueOf(tag.m_128461_("Earth"));
        if (tag.m_128441_("Elite")) elite = EliteType.valueOf(tag.m_128461_("Elite"));
    }
}
