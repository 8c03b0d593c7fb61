package com.lannoto.insanitywithothers.common.compat;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.building.MimicStyle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Cross-mod compatibility — IWO never hard-depends on any of these. Each
 * compat class (Angels, SereneSeasons, Farmer's Delight, Immersive Melodies,
 * Steamatic Locomotion) is initialised only when its mod is present in the
 * ModList at {@link #init()}; mcwwindows and mcwfences blocks are paired to
 * wood families by block-id convention.
 */
public final class ModCompat {

    private ModCompat() {}

    private static boolean initialised = false;

    /**
     * Idempotent. Probes the mod list, hands each present mod its compat
     * class, and registers any modded woods discovered in the block registry
     * which weren't already registered (an existing entry is kept).
     */
    public static void init() {
        if (initialised) return;
        // The flag is set before any compat class runs. A second call therefore returns at once,
        // even one made from inside a compat class. A compat init that throws is not retried by a
        // later call.
        initialised = true;
        // Order matters. Compat classes register their woods first, and discoverWoods then skips
        // any name that already exists. Windows and pen fences are matched only once every wood
        // family is in MimicStyle.WoodType.
        if (isLoaded("angels"))              AngelsCompat.init();
        if (isLoaded("sereneseasons"))       SeasonsCompat.init();
        if (isLoaded("farmersdelight"))      FarmersDelightCompat.init();
        if (isLoaded("immersive_melodies"))  MelodiesCompat.init();
        if (isLoaded("steamatic_locomotion")) SteamaticCompat.init();
        // Discover modded wood families and hand each to MimicStyle.WoodType
        // — compat classes that registered theirs above already win.
        discoverWoods();
        // Pair mcwwindows windows to each wood family by block-id convention.
        discoverWindows();
        // Pair mcwfences horse rails to each wood family by block-id
        // convention.
        discoverPenFences();
    }

    /**
     * Scan the block registry for blocks whose namespace isn't "minecraft"
     * and which have a matching {@code _slab} and {@code _stairs}. A burnable
     * one becomes a {@link MimicStyle.WoodType} (when a log can be found),
     * any other a {@link MimicStyle.StoneType}, and a brick/tile one also a
     * {@link MimicStyle.BrickType}.
     */
    public static void discoverStones() {
        int added = 0;
        int bricked = 0;
        int woods = 0;
        for (java.util.Map.Entry<net.minecraft.resources.ResourceKey<Block>, Block> entry
                : ForgeRegistries.BLOCKS.getEntries()) {
            ResourceLocation id = entry.getKey().m_135782_();
            if ("minecraft".equals(id.m_135827_())) continue;
            String path = id.m_135815_();
            String ns = id.m_135827_();
            // Skip the slab/stairs/wall variants themselves; a family is found
            // from its full block.
            if (path.endsWith("_slab") || path.endsWith("_stairs") || path.endsWith("_wall")) continue;

            // Pair lookup.
            Block slab   = orNull(block(ns, path + "_slab"));
            Block stairs = orNull(block(ns, path + "_stairs"));
            if (slab == null || stairs == null) continue; // half a set — needs both

            Block fullBlock = orNull(entry.getValue());
            if (fullBlock == null) continue;

            net.minecraft.world.item.Item fbItem = fullBlock.m_5456_();
            // A full block whose item is Items.f_41852_ is skipped, because the burn-time test
            // below needs its item. Any burn time above zero counts as wood.
            if (fbItem == net.minecraft.world.item.Items.f_41852_) continue;
            // Burnable full block → it's wood, not stone. Register it as a
            // WoodType family.
            if (net.minecraftforge.common.ForgeHooks
                        .getBurnTime(new net.minecraft.world.item.ItemStack(fbItem), null) > 0) {
                // Strip a trailing planks/boards/plank/board suffix to leave
                // the wood-species prefix, then find its log block under any
                // of the usual suffixes: _log / _log_stripped / _stripped_log /
                // _stem. Falls back to a vanilla wood of the matching species.
                String base = path;
                for (String suffix : new String[] { "_planks", "_boards", "_plank", "_board" }) {
                    // Only one suffix is stripped, so somemod:cedar_boards leaves cedar. A path
                    // with none of the four suffixes is used whole.
                    if (base.endsWith(suffix)) { base = base.substring(0, base.length() - suffix.length()); break; }
                }
                // Log lookups stay in the block's own namespace; only vanillaTimberFor looks in
                // minecraft.
                Block log = orNull(block(ns, base + "_log"));
                if (log == null) log = orNull(block(ns, base + "_log_stripped"));
                if (log == null) log = orNull(block(ns, base + "_stripped_log"));
                if (log == null) log = orNull(block(ns, base + "_stem"));
                if (log == null) log = vanillaTimberFor(base);
                if (log == null) continue; // no trunk to fell — can't register a usable family
                // The name combines namespace and species, e.g. somemod:cedar_planks gives
                // SOMEMOD_CEDAR. That is the same name discoverWoods builds, so whichever
                // registers first keeps the family.
                String wname = (ns + "_" + base).toUpperCase(java.util.Locale.ROOT);
                // A family already registered, by a compat class or an earlier scan, is kept
                // unchanged.
                if (MimicStyle.WoodType.exists(wname)) continue;
                MimicStyle.WoodType wt = MimicStyle.WoodType.register(wname,
                        fullBlock, log, slab, stairs,
                        orNull(block(ns, base + "_door")),
                        orNull(block(ns, base + "_fence")),
                        orNull(block(ns, base + "_sapling")),
                        orNull(block(ns, base + "_fence_gate")),
                        false, false, null);
                // A null result from register is not counted. Either way the loop moves on, so a
                // burnable block never becomes a stone as well.
                if (wt != null) woods++;
                continue;
            }

            // Stone and brick names use the whole path, e.g. somemod:slate_bricks gives
            // SOMEMOD_SLATE_BRICKS. A StoneType and a BrickType may share that name.
            String styleName = (ns + "_" + path).toUpperCase(java.util.Locale.ROOT);
            Block wall = orNull(block(ns, path + "_wall"));
            if (!MimicStyle.StoneType.exists(styleName)) {
                MimicStyle.StoneType added_t = MimicStyle.StoneType.register(styleName,
                        fullBlock, null, slab, stairs, wall, null);
                if (added_t != null) added++;
            }
            // If the path looks like a brick/tile variant, also register it
            // as a brick style using the same pair.
            if ((path.contains("brick") || path.contains("tile"))
                    && !MimicStyle.BrickType.exists(styleName)) {
                // brick and tile are matched anywhere in the path, so slate_bricks and tiled_floor
                // both qualify. The wall may be null.
                MimicStyle.BrickType b = MimicStyle.BrickType.register(styleName,
                        fullBlock, slab, stairs, wall);
                if (b != null) bricked++;
            }
        }
        // This is logged only when something was added, and the y/ies ending follows the total of
        // all three counts.
        if (added + bricked + woods > 0) {
            com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                    "[Compat] discovered {} stone, {} brick and {} more wood famil{} from the block registry "
                  + "(a slab and stairs make a family; burnable makes it wood)",
                    added, bricked, woods, (added + bricked + woods) == 1 ? "y" : "ies");
        }
    }

    /** Find a vanilla log block matching the base wood name — the fallback
     *  for a modded wood family when no log entry exists in the registry.
     *  Tries _log, then _stem, then _block of the first matching species. */
    private static Block vanillaTimberFor(String base) {
        // Longer names first, so "dark_oak" matches before "oak".
        String[] species = { "dark_oak", "mangrove", "crimson", "warped",
                "bamboo", "cherry", "jungle", "acacia", "spruce", "birch", "oak" };
        // The first species that matches decides. If none of its three ids resolves, null comes
        // back without trying a later species. For example, red_mangrove matches mangrove, and
        // crimson falls through _log to _stem.
        for (String sp : species) {
            if (base.equals(sp) || base.endsWith("_" + sp)) {
                // Match — try _log, then _stem, then _block.
                Block log = orNull(block("minecraft", sp + "_log"));
                if (log == null) log = orNull(block("minecraft", sp + "_stem"));
                if (log == null) log = orNull(block("minecraft", sp + "_block"));
                return log;
            }
        }
        return null;
    }

    /** Scan the block registry for `_planks` blocks whose namespace isn't
     *  "minecraft" and assemble a {@link MimicStyle.WoodType} for each. The
     *  matching log/slab/stairs/door/fence/etc. are located by the mod's own
     *  block-id convention; a missing part is passed as null, only the
     *  planks block and the log block are required.
     *
     *  No biome table is passed; a mimic builds in these once it has felled
     *  some. */
    private static void discoverWoods() {
        int added = 0;
        for (java.util.Map.Entry<net.minecraft.resources.ResourceKey<Block>, Block> entry
                : ForgeRegistries.BLOCKS.getEntries()) {
            ResourceLocation id = entry.getKey().m_135782_();
            if ("minecraft".equals(id.m_135827_())) continue;
            String path = id.m_135815_();
            // Only a _planks path starts a family: somemod:cedar_planks gives base cedar and looks
            // for somemod:cedar_log, then somemod:cedar_stem.
            if (!path.endsWith("_planks")) continue;
            String base = path.substring(0, path.length() - "_planks".length());
            String ns = id.m_135827_();
            Block log = orNull(block(ns, base + "_log"));
            if (log == null) log = orNull(block(ns, base + "_stem")); // Nether-style trunk
            if (log == null) continue; // no trunk
            String name = (ns + "_" + base).toUpperCase(java.util.Locale.ROOT);
            // Already registered (a compat class beat us to it)?
            if (MimicStyle.WoodType.exists(name)) continue;
            Block planks = orNull(entry.getValue());
            // Only planks and log are required. Slab, stairs, door, fence, sapling and gate are
            // each null when their id is absent.
            MimicStyle.WoodType wt = MimicStyle.WoodType.register(name,
                    planks, log,
                    orNull(block(ns, base + "_slab")),
                    orNull(block(ns, base + "_stairs")),
                    orNull(block(ns, base + "_door")),
                    orNull(block(ns, base + "_fence")),
                    orNull(block(ns, base + "_sapling")),
                    orNull(block(ns, base + "_fence_gate")),
                    false, false, null);
            if (wt != null) added++;
        }
        if (added > 0) {
            com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                    "[Compat] discovered {} modded wood famil{} from the block registry "
                  + "(no biome table — a mimic builds in these once it has felled some)",
                    added, added == 1 ? "y" : "ies");
        }
    }

    /** Per-wood-family window blocks paired by block-id convention from an
     *  installed window mod. Keyed by the {@link MimicStyle.WoodType} name. */
    private static final java.util.Map<String, Block> WINDOWS = new java.util.HashMap<>();

    /** Register a window block for a wood family; a later one replaces it. */
    public static void registerWindow(String woodName, Block window) {
        if (woodName == null) return;
        Block w = orNull(window);
        // A null woodName, or a null or Blocks.f_50016_ window, is ignored.
        if (w != null) WINDOWS.put(woodName, w);
    }

    /** The window for a wood family, or null if the family has none registered. */
    public static Block windowFor(MimicStyle.WoodType wood) {
        return wood == null || WINDOWS.isEmpty() ? null : WINDOWS.get(wood.name());
    }

    /** Number of window blocks registered. */
    public static int windowCount() { return WINDOWS.size(); }

    /** Probe mcwwindows for each species' window block (id convention:
     *  {@code <species>_window}, the species being the planks id without
     *  {@code _planks}). */
    private static void discoverWindows() {
        if (!isLoaded("mcwwindows")) return;
        int n = 0;
        // Every registered WoodType is probed, including those added by compat classes and by
        // discoverWoods.
        for (MimicStyle.WoodType wood : MimicStyle.WoodType.values()) {
            net.minecraft.resources.ResourceLocation plankId =
                    ForgeRegistries.BLOCKS.getKey(wood.planks);
            // A family is skipped when its planks have no registry key or don't end in _planks, so
            // one found through a _boards block gets no window. The namespace is dropped:
            // somemod:cedar_planks probes mcwwindows:cedar_window, and two mods with cedar planks
            // both get that block.
            if (plankId == null || !plankId.m_135815_().endsWith("_planks")) continue;
            String species = plankId.m_135815_().substring(0,
                    plankId.m_135815_().length() - "_planks".length());
            Block win = orNull(block("mcwwindows", species + "_window"));
            if (win != null) { registerWindow(wood.name(), win); n++; }
        }
        if (n > 0) com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                "[Compat] mcwwindows - matched {} wood famil{} to a window block",
                n, n == 1 ? "y" : "ies");
    }

    /** Per-wood-family horse corral rail paired by block-id convention
     *  (mcwfences). Keyed by the {@link MimicStyle.WoodType} name. */
    private static final java.util.Map<String, Block> PEN_FENCES = new java.util.HashMap<>();

    /** Register a paddock rail for a wood family; a later one replaces it. */
    public static void registerPenFence(String woodName, Block fence) {
        if (woodName == null) return;
        Block f = orNull(fence);
        if (f != null) PEN_FENCES.put(woodName, f);
    }

    /** The pen rail for a wood family, or null if the family has none. */
    public static Block penFenceFor(MimicStyle.WoodType wood) {
        return wood == null || PEN_FENCES.isEmpty() ? null : PEN_FENCES.get(wood.name());
    }

    /** Probe mcwfences for each species' horse rail (id convention:
     *  {@code <species>_horse_fence}) — keyed by the {@code _planks} prefix. */
    private static void discoverPenFences() {
        if (!isLoaded("mcwfences")) return;
        int n = 0;
        for (MimicStyle.WoodType wood : MimicStyle.WoodType.values()) {
            net.minecraft.resources.ResourceLocation plankId =
                    ForgeRegistries.BLOCKS.getKey(wood.planks);
            // Same rule as the windows: only a _planks id yields a species, and the namespace is
            // not part of it.
            if (plankId == null || !plankId.m_135815_().endsWith("_planks")) continue;
            String species = plankId.m_135815_().substring(0,
                    plankId.m_135815_().length() - "_planks".length());
            Block rail = orNull(block("mcwfences", species + "_horse_fence"));
            if (rail != null) { registerPenFence(wood.name(), rail); n++; }
        }
        if (n > 0) com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                "[Compat] mcwfences - matched {} wood famil{} to a paddock rail",
                n, n == 1 ? "y" : "ies");
    }

    /**
     * Folds Blocks.f_50016_ into null so callers test a single value.
     */
    private static Block orNull(Block b) {
        return b == null || b == net.minecraft.world.level.block.Blocks.f_50016_ ? null : b;
    }

    // ── Modded crops ───────────────────────────────────────────────────────
    // Every modded CropBlock not yet registered is probed for its seed by
    // asking the block itself (its clone item stack) rather than guessing
    // from the block's name. A crop with no seed, or one that throws while
    // answering, is skipped. The food is the first ripe-state drop that is
    // not the seed, or the seed itself when there is none.

    public static void discoverCrops(ServerLevel level) {
        if (level == null) return;
        // One probe position serves every crop. Each crop is asked in its default state, and
        // nothing is placed in the world.
        BlockPos probe = level.m_220360_();
        int found = 0;
        int refusedSeed = 0;
        StringBuilder names = new StringBuilder();
        for (Block block : ForgeRegistries.BLOCKS) {
            if (!(block instanceof CropBlock crop)) continue;
            ResourceLocation id = ForgeRegistries.BLOCKS.getKey(crop);
            // Vanilla crops and crops already in CROPS are skipped, so a second call adds no
            // duplicates.
            if (id == null || "minecraft".equals(id.m_135827_()) || hasCrop(crop)) continue;
            // Any Throwable from a mod's crop, an Error included, is caught and counted with the
            // crops that gave no seed.
            try {
                ItemStack seedStack = crop.m_7397_(level, probe, crop.m_49966_());
                if (seedStack == null || seedStack.m_41619_()) {
                    refusedSeed++;
                    continue;
                }
                Item seed = seedStack.m_41720_();
                Item food = harvestOf(level, crop, seed);
                // food is never null here, because harvestOf falls back to the seed.
                registerCrop(seed, crop, food);
                found++;
                // Keep the log line short.
                if (names.length() < 180) names.append(id.m_135815_()).append(' ');
            } catch (Throwable t) {
                refusedSeed++;
            }
        }
        if (found > 0) {
            // Skipped crops are reported only alongside found ones; a pass that finds nothing logs
            // nothing.
            IWOMod.LOGGER.info("[Compat] discovered {} modded crop(s) a mimic can sow: {}{}",
                    found, names.toString().trim(),
                    refusedSeed > 0 ? " (skipped " + refusedSeed + " with no seed to plant)" : "");
        }
    }

    /** The first non-seed drop of the crop at its maximum age, or the seed. */
    private static Item harvestOf(ServerLevel level, CropBlock crop, Item seed) {
        try {
            // The ripe state uses the crop's maximum age. The loot parameters are constants, so
            // the result does not depend on any real position.
            BlockState ripe = crop.m_52289_(crop.m_7419_());
            LootParams.Builder params = new LootParams.Builder(level)
                    .m_287286_(LootContextParams.f_81460_, Vec3.f_82478_)
                    .m_287286_(LootContextParams.f_81463_, ItemStack.f_41583_);
            for (ItemStack drop : ripe.m_287290_(params)) {
                // Drops are read in loot-table order. The first non-empty drop that isn't the seed
                // becomes the food.
                if (!drop.m_41619_() && drop.m_41720_() != seed) return drop.m_41720_();
            }
            return seed;
        } catch (Throwable e) {
            return seed;
        }
    }

    private static boolean hasCrop(Block crop) {
        for (Crop c : CROPS) if (c.crop() == crop) return true;
        return false;
    }

    /**
     * One registered modded crop: its seed, the crop block itself, its food
     * drop, and — for a stem crop (melon/pumpkin) — the fruit block it grows.
     * A single-block crop has {@code fruit} set to {@code null}.
     */
    public record Crop(Item seed, Block crop, Item food, Block fruit) {}

    private static final List<Crop> CROPS = new ArrayList<>();

    /** Register a modded single-block crop. It must be a CropBlock; a stem
     *  crop goes through {@link #registerStemCrop} instead. */
    public static void registerCrop(Item seed, Block crop, Item food) {
        if (seed == null || crop == null || food == null) return;
        if (seed == net.minecraft.world.item.Items.f_41852_
                || crop == net.minecraft.world.level.block.Blocks.f_50016_) return;
        // Only single-block crops are type-checked; registerStemCrop accepts any stem block.
        if (!(crop instanceof net.minecraft.world.level.block.CropBlock)) {
            // A block that is not a CropBlock is refused with a warning.
            com.lannoto.insanitywithothers.IWOMod.LOGGER.warn(
                    "[Compat] refused crop {} — it is not a CropBlock, so a mimic could "
                  + "plant it and never see it ripen. Register it as a stem crop, or "
                  + "teach FarmCropsGoal its shape.",
                    net.minecraftforge.registries.ForgeRegistries.BLOCKS.getKey(crop));
            return;
        }
        // Entries are appended in call order without a duplicate check; discoverCrops consults
        // hasCrop first.
        CROPS.add(new Crop(seed, crop, food, null));
    }

    /** Register a stem crop — a melon/pumpkin whose {@code stem} grows a
     *  separate {@code fruit} block. {@code food} is the fruit's item. */
    public static void registerStemCrop(Item seed, Block stem, Block fruit, Item food) {
        if (seed == null || stem == null || fruit == null || food == null) return;
        if (seed == net.minecraft.world.item.Items.f_41852_
                || stem == net.minecraft.world.level.block.Blocks.f_50016_
                || fruit == net.minecraft.world.level.block.Blocks.f_50016_) return;
        CROPS.add(new Crop(seed, stem, food, fruit));
    }

    /** Every registered crop. */
    public static List<Crop> crops() { return Collections.unmodifiableList(CROPS); }

    /** True when {@code b} is the fruit block of a registered stem crop. */
    public static boolean isRegisteredStemFruit(Block b) {
        // Single-block crops carry a null fruit, and returning early on a null b keeps them from
        // matching.
        if (CROPS.isEmpty() || b == null) return false;
        for (Crop c : CROPS) if (c.fruit() == b) return true;
        return false;
    }

    // ── Dread biomes ───────────────────────────────────────────────────────

    private static final Set<ResourceKey<Biome>> DREAD_BIOMES = new LinkedHashSet<>();

    public static void registerDreadBiome(ResourceKey<Biome> biome) {
        // Registering a biome twice keeps one entry in its first position.
        if (biome != null) DREAD_BIOMES.add(biome);
    }

    public static int dreadBiomeCount() { return DREAD_BIOMES.size(); }

    /** True when the biome at {@code pos} is a registered dread biome. */
    public static boolean isDreadBiome(LevelReader level, BlockPos pos) {
        // With nothing registered, this returns before touching level or pos.
        if (DREAD_BIOMES.isEmpty()) return false;
        Holder<Biome> here = level.m_204166_(pos);
        for (ResourceKey<Biome> key : DREAD_BIOMES) if (here.m_203565_(key)) return true;
        return false;
    }

    public static boolean isLoaded(String modId) {
        // A null ModList.get() makes every mod count as absent.
        return ModList.get() != null && ModList.get().isLoaded(modId);
    }

    public static boolean canGrowNow(Level level, BlockPos pos, Block crop) {
        return SeasonsCompat.canGrowNow(level, pos, crop);
    }

    public static boolean seasonsActive() { return SeasonsCompat.active(); }

    public static String seasonName(Level level) { return SeasonsCompat.seasonName(level); }

    // ── Shunned items ──────────────────────────────────────────────────────
    //
    // Items a mimic will not use, registered with a reason by other modules.
    private static final java.util.Map<Item, String> SHUNNED = new java.util.LinkedHashMap<>();

    /** Mark an item as one a mimic will not use. {@code why} names the
     *  reason. */
    public static void registerShunnedItem(Item item, String why) {
        if (item == null || item == net.minecraft.world.item.Items.f_41852_) return;
        // A repeat registration replaces the reason but keeps the item's first place in iteration
        // order. why may be null.
        SHUNNED.put(item, why);
    }

    public static boolean isShunned(Item item) {
        return !SHUNNED.isEmpty() && item != null && SHUNNED.containsKey(item);
    }

    /** The registered items with their reasons, read-only. */
    public static java.util.Map<Item, String> shunnedItems() {
        return Collections.unmodifiableMap(SHUNNED);
    }

    /** A modded mob effect by id, or null if it is absent. */
    public static net.minecraft.world.effect.MobEffect effect(String modId, String path) {
        return ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation(modId, path));
    }

    public static void log(String modId, int families) {
        com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                "[Compat] {} - registered {} wood family/families for mimic builders",
                modId, families);
    }

    // ── Modded ores + tool tiers ───────────────────────────────────────────
    //
    // ORES is the set of registered modded ore blocks. primaryDrop() resolves
    // what a block yields when broken rather than the block's asItem().
    private static final Set<Block> ORES = new LinkedHashSet<>();

    /**
     * null and Blocks.f_50016_ are ignored, and the set keeps one entry per block in registration
     * order.
     */
    public static void registerOre(Block b) { if (b != null && b != net.minecraft.world.level.block.Blocks.f_50016_) ORES.add(b); }

    /** True for a block registered as a modded ore. */
    public static boolean isModdedOre(net.minecraft.world.level.block.state.BlockState st) {
        return !ORES.isEmpty() && ORES.contains(st.m_60734_());
    }

    /** Every registered modded ore block, read-only. */
    public static java.util.Set<Block> ores() {
        return java.util.Collections.unmodifiableSet(ORES);
    }

    /** The item of the first non-empty stack the block drops at {@code pos},
     *  or {@code fallback} when it drops nothing. */
    public static net.minecraft.world.item.Item primaryDrop(
            net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos,
            net.minecraft.world.level.block.state.BlockState st, net.minecraft.world.item.Item fallback) {
        for (net.minecraft.world.item.ItemStack s : net.minecraft.world.level.block.Block
                .m_49869_(st, level, pos, level.m_7702_(pos))) {
            // The first non-empty stack wins, and its count is ignored.
            if (!s.m_41619_()) return s.m_41720_();
        }
        return fallback;
    }

    /** A block by id, or null if it is absent (or air). */
    public static Block block(String modId, String path) {
        // ResourceLocation throws on characters it rejects, so a malformed id fails here instead
        // of returning null.
        Block b = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(modId, path));
        return b != null && b != Blocks.f_50016_ ? b : null;
    }

    /** An item by id, or null if it is absent (or air). */
    public static Item item(String modId, String path) {
        Item i = ForgeRegistries.ITEMS.getValue(new ResourceLocation(modId, path));
        return i != null && i != Items.f_41852_ ? i : null;
    }

    public static ResourceKey<Biome> biome(String modId, String path) {
        // Unlike block and item, this builds a key without a registry lookup. It never returns
        // null and does not show that the biome exists.
        return ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation(modId, path));
    }

    /** A modded armor tier as a complete four-piece kit, plus its material. */
    public record ArmorKit(String name, Item helmet, Item chest, Item legs, Item boots, Item mat) {}

    /** A modded weapon tier as a sword+axe pair, plus its material. */
    public record WeaponKit(String name, Item sword, Item axe, Item mat) {}

    /** A tier's set bonus — an effect for wearing at least {@code minPieces}
     *  pieces of the tier named {@code tier}. */
    public record SetBonus(String tier, int minPieces, MobEffect effect, int amplifier, boolean drawback) {}

    /** Every set bonus an integration module has registered, in the order registered. */
    private static final java.util.List<SetBonus> SET_BONUSES = new java.util.ArrayList<>();

    /**
     * Register a worn-set effect by tier name. {@code drawback} marks a bonus
     * whose amplifier is lowered for a mimic, see {@link #mimicAmplifier}.
     */
    public static void registerSetBonus(String tier, int minPieces,
            net.minecraft.world.effect.MobEffect effect, int amplifier, boolean drawback) {
        if (tier == null || effect == null) return;
        SET_BONUSES.add(new SetBonus(tier, minPieces, effect, amplifier, drawback));
    }

    /** The registered bonuses, in registration order. */
    public static java.util.List<SetBonus> setBonuses() {
        return java.util.Collections.unmodifiableList(SET_BONUSES);
    }

    /**
     * The amplifier a set bonus lands at on a mimic: one lower for a
     * drawback, otherwise the mod's own amplifier.
     */
    public static int mimicAmplifier(int modAmplifier, boolean drawback) {
        // For example, amplifier 2 with a drawback lands at 1. The result is not clamped.
        return drawback ? modAmplifier - 1 : modAmplifier;
    }

    /** A named tier — a material's tools and armour pieces, any of which may
     *  be null. {@code armourOnly} marks a tier without tools. */
    public record GearTier(String name, Item mat, Item pick, Item sword, Item axe, Item helmet, Item chest,
            Item legs, Item boots, boolean armourOnly) {}

    /** Every tier an integration module has registered, in registration order. */
    private static final java.util.List<GearTier> GEAR_TIERS = new java.util.ArrayList<>();

    /**
     * Register a gear tier. Refused without a name or material, or when it
     * has neither a tool nor an armour piece.
     */
    public static void registerGearTier(String name, net.minecraft.world.item.Item mat,
            boolean armourOnly, net.minecraft.world.item.Item pick,
            net.minecraft.world.item.Item sword, net.minecraft.world.item.Item axe,
            net.minecraft.world.item.Item helmet, net.minecraft.world.item.Item chest,
            net.minecraft.world.item.Item legs, net.minecraft.world.item.Item boots) {
        if (name == null || mat == null) return;
        // A tier with no form is refused rather than carried as a dead row.
        if (pick == null && sword == null && axe == null
                && helmet == null && chest == null && legs == null && boots == null) return;
        // armourOnly is the third argument here but the last field of GearTier.
        GEAR_TIERS.add(new GearTier(name, mat, pick, sword, axe,
                                    helmet, chest, legs, boots, armourOnly));
    }

    /** Every registered tier, in registration order. */
    public static java.util.List<GearTier> gearTiers() {
        return java.util.Collections.unmodifiableList(GEAR_TIERS);
    }

    /** Armour sets registered by name, apart from the gear tiers. Same shape
     *  as {@link GearTier}, with no material and no tools. */
    private static final java.util.List<GearTier> WORN_SETS = new java.util.ArrayList<>();

    /** Register a worn set by name. Armour-only — no tools. */
    public static void registerWornSet(String name, net.minecraft.world.item.Item helmet,
            net.minecraft.world.item.Item chest, net.minecraft.world.item.Item legs,
            net.minecraft.world.item.Item boots) {
        if (name == null) return;
        if (helmet == null && chest == null && legs == null && boots == null) return;
        // Every worn set has a null material, no tools and armourOnly set to true.
        WORN_SETS.add(new GearTier(name, null, null, null, null,
                                   helmet, chest, legs, boots, true));
    }

    /** The worn sets, in registration order. */
    public static java.util.List<GearTier> wornSets() {
        return java.util.Collections.unmodifiableList(WORN_SETS);
    }

    /** An armour kit for every registered tier that has all four pieces. */
    public static java.util.List<ArmorKit> armorKits() {
        java.util.List<ArmorKit> out = new java.util.ArrayList<>();
        // Only GEAR_TIERS are scanned, so worn sets never become kits. A tier missing any one
        // piece is left out.
        for (GearTier t : GEAR_TIERS) {
            if (t.helmet() != null && t.chest() != null && t.legs() != null && t.boots() != null)
                out.add(new ArmorKit(t.name(), t.helmet(), t.chest(), t.legs(), t.boots(), t.mat()));
        }
        return out;
    }

    /** All weapon kits the mimic can source. Empty when no registered tier
     *  carries both a sword and an axe. */
    public static java.util.List<WeaponKit> weaponKits() {
        java.util.List<WeaponKit> out = new java.util.ArrayList<>();
        for (GearTier t : GEAR_TIERS) {
            // No pickaxe is needed; a sword and an axe are enough.
            if (t.sword() != null && t.axe() != null)
                out.add(new WeaponKit(t.name(), t.sword(), t.axe(), t.mat()));
        }
        return out;
    }

    /** Smelted products of the registered ores, computed once and cached. */
    private static Set<Item> ORE_PRODUCTS = null;

    public static Set<Item> oreProducts(ServerLevel level) {
        // This is computed on the first call and then returned as is. Ores registered afterwards
        // are not included, and the level passed to later calls is not consulted. Callers get the
        // cached set itself, not a copy.
        if (ORE_PRODUCTS != null) return ORE_PRODUCTS;
        Set<Item> out = new HashSet<>();
        for (Block ore : ORES) {
            // The ore's own block item is smelted, not what primaryDrop would give when the ore is
            // broken.
            Item raw = ore.m_5456_();
            if (raw == null) continue;
            Item cooked = smeltResult(level, raw);
            // An ore that doesn't smelt, or smelts into itself, adds nothing.
            if (cooked != null && cooked != raw) out.add(cooked);
        }
        ORE_PRODUCTS = out;
        return out;
    }

    /** Modded items in the recipe chains of the tiers' materials, computed
     *  once and cached. */
    private static Set<Item> TIER_CHAIN = null;

    public static Set<Item> tierChainItems(ServerLevel level) {
        // Same caching as oreProducts: tiers registered after the first call are not included.
        if (TIER_CHAIN != null) return TIER_CHAIN;
        Set<Item> out = new HashSet<>();
        // Depth 4 keeps the material plus up to four recipe steps back. The material is added at
        // depth 4, its ingredients at 3, and so on down to 0; a call at -1 returns.
        for (GearTier t : GEAR_TIERS) collectChain(level, t.mat(), 4, out);
        TIER_CHAIN = out;
        return out;
    }

    /** Add {@code want} and, up to {@code depth} steps back, the ingredients
     *  of the first recipe that makes it. Vanilla items end the chain. */
    private static void collectChain(ServerLevel level, Item want, int depth, Set<Item> out) {
        if (want == null || depth < 0) return;
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(want);
        // An item with no key, or in the minecraft namespace, ends the chain and is never added
        // itself.
        if (key == null || "minecraft".equals(key.m_135827_())) return;
        // A false add means the item was already visited, which stops recipe cycles. An item first
        // reached with little depth left is not expanded again when reached later with more depth.
        if (!out.add(want)) return;
        for (Recipe<?> r : level.m_7465_().m_44051_()) {
            if (r.m_8043_(level.m_9598_()).m_41720_() != want) continue;
            // Every option of every ingredient is followed, so an ingredient that accepts several
            // items pulls all of them into the chain.
            for (Ingredient ing : r.m_7527_())
                for (ItemStack opt : ing.m_43908_())
                    collectChain(level, opt.m_41720_(), depth - 1, out);
            // Only the first recipe whose result is want is followed; the recipe manager's order
            // decides which one that is.
            break;
        }
    }

    // ── Recipe lookups ─────────────────────────────────────────────────────

    /** The smelting result of {@code in}, or null if it does not smelt. */
    public static net.minecraft.world.item.Item smeltResult(
            net.minecraft.server.level.ServerLevel level, net.minecraft.world.item.Item in) {
        if (in == null) return null;
        // The container has one slot holding a single item. Only the first matching recipe is
        // used, and its result count is dropped.
        net.minecraft.world.SimpleContainer c =
                new net.minecraft.world.SimpleContainer(1);
        c.m_6836_(0, new net.minecraft.world.item.ItemStack(in));
        return level.m_7465_()
                .m_44015_(net.minecraft.world.item.crafting.RecipeType.f_44108_, c, level)
                .map(r -> r.m_8043_(level.m_9598_()).m_41720_())
                .orElse(null);
    }

    // ── Mob stances (host-declared) ────────────────────────────────────────
    //
    // A host module that knows which mobs it contends registers their stance
    // here, and a faction drop per stance. With nothing registered, stanceOf
    // answers null.

    /** How a host module classes a mob. */
    public enum Stance {
        HUNTS_HOSTILE,
        HUNTS_PEACEFUL,
        NEUTRAL
    }

    private static final java.util.Map<net.minecraft.world.entity.EntityType<?>, Stance> STANCES =
            new java.util.HashMap<>();

    /** The drop registered for each stance. */
    private static final java.util.Map<Stance, net.minecraft.world.item.Item> FACTION_DROP =
            new java.util.HashMap<>();

    public static void registerStance(net.minecraft.world.entity.EntityType<?> type, Stance s) {
        // A later call for the same type replaces its stance.
        if (type != null && s != null) STANCES.put(type, s);
    }

    public static void registerFactionDrop(Stance s, net.minecraft.world.item.Item drop) {
        if (s != null && drop != null) FACTION_DROP.put(s, drop);
    }

    /** The faction drop for {@code s}, or null if none is registered. */
    public static net.minecraft.world.item.Item factionDrop(Stance s) {
        // registerFactionDrop refuses a null stance, so a null s always yields null here.
        return FACTION_DROP.get(s);
    }

    /** The stance a host declared for this mob's type. Null when no host
     *  declared any stance, or this mob has none. */
    public static Stance stanceOf(net.minecraft.world.entity.Entity e) {
        return e == null || STANCES.isEmpty() ? null : STANCES.get(e.m_6095_());
    }

    /** True when any stance is registered. */
    public static boolean anyStances() { return !STANCES.isEmpty(); }

    /** A modded entity type by id — for a host module keying
     *  {@link #registerStance} off concrete types. */
    public static net.minecraft.world.entity.EntityType<?> entityType(String modId, String path) {
        return ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(modId, path));
    }

    /** A registered hazard: the equipment slot it demands, and the blocks,
     *  biomes, effects and carried items that trigger it. {@code why} is a
     *  free-text reason. */
    public record Hazard(String name, EquipmentSlot slot, Set<Block> blocks, Set<ResourceKey<Biome>> biomes,
            Set<MobEffect> effects, Set<Item> carried, String why) {}

    private static final java.util.List<Hazard> HAZARDS = new java.util.ArrayList<>();

    /**
     * Register one hazard. Any trigger set may be empty or null; the triggers
     * OR together. A hazard without a slot, or with no trigger left, is
     * refused.
     */
    public static void registerHazard(String name,
            net.minecraft.world.entity.EquipmentSlot slot,
            java.util.Set<net.minecraft.world.level.block.Block> blocks,
            java.util.Set<net.minecraft.resources.ResourceKey<net.minecraft.world.level.biome.Biome>> biomes,
            java.util.Set<net.minecraft.world.effect.MobEffect> effects,
            java.util.Set<net.minecraft.world.item.Item> carried, String why) {
        // Only the slot is required; name and why may be null.
        if (slot == null) return;
        // The incoming sets are copied, so the caller's later changes don't reach the hazard.
        // hazards() copies only the list, so it hands out these same sets.
        java.util.Set<net.minecraft.world.level.block.Block>  b = drop(blocks);
        java.util.Set<net.minecraft.resources.ResourceKey<net.minecraft.world.level.biome.Biome>> bi = drop(biomes);
        java.util.Set<net.minecraft.world.effect.MobEffect>   ef = drop(effects);
        java.util.Set<net.minecraft.world.item.Item>   it = drop(carried);
        // A hazard with no trigger watches nothing — refuse it rather than
        // carry a dead row; a trigger on AIR is dropped first.
        b.remove(net.minecraft.world.level.block.Blocks.f_50016_);
        it.remove(net.minecraft.world.item.Items.f_41852_);
        if (b.isEmpty() && bi.isEmpty() && ef.isEmpty() && it.isEmpty()) return;
        HAZARDS.add(new Hazard(name, slot, b, bi, ef, it, why));
    }

    /** A copy without nulls; empty for a null set. */
    private static <T> java.util.Set<T> drop(java.util.Set<T> in) {
        // Keeps the caller's order and drops duplicates and nulls.
        java.util.Set<T> out = new java.util.LinkedHashSet<>();
        if (in != null) for (T t : in) if (t != null) out.add(t);
        return out;
    }

    /** Every registered hazard, as a copy. */
    public static java.util.List<Hazard> hazards() {
        return java.util.List.copyOf(HAZARDS);
    }

    /** True once any hazard is registered. */
    public static boolean anyHazards() { return !HAZARDS.isEmpty(); }

    /**
     * The equipment slots the registered hazards demand of {@code e} where it
     * stands: a trigger block at or below its feet, a trigger biome, a
     * trigger effect on it, or a trigger item {@code carries} reports it
     * holding. Empty when no hazard is registered.
     */
    public static EnumSet<net.minecraft.world.entity.EquipmentSlot> demandedSlots(
            net.minecraft.world.entity.LivingEntity e, java.util.function.Predicate<net.minecraft.world.item.Item> carries) {
        EnumSet<net.minecraft.world.entity.EquipmentSlot> out =
                EnumSet.noneOf(net.minecraft.world.entity.EquipmentSlot.class);
        // A null entity, or no hazards, gives an empty set without reading the level.
        if (HAZARDS.isEmpty() || e == null) return out;
        net.minecraft.world.level.Level lvl = e.m_9236_();
        net.minecraft.core.BlockPos p = e.m_20183_();
        net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> biome = lvl.m_204166_(p);
        net.minecraft.world.level.block.Block feet = lvl.m_8055_(p).m_60734_();
        net.minecraft.world.level.block.Block under = lvl.m_8055_(p.m_7495_()).m_60734_();
        // Hazards are tested in registration order. Once a slot is in out, later hazards for it
        // are skipped, so each slot appears at most once.
        for (Hazard h : HAZARDS) {
            if (out.contains(h.slot())) continue; // already open — no need to re-test
            // The block at the feet, or the one below.
            if (h.blocks().contains(feet) || h.blocks().contains(under)) {
                out.add(h.slot());
                continue;
            }
            // The biome at the feet.
            boolean biomeHit = false;
            for (var key : h.biomes()) if (biome.m_203565_(key)) { biomeHit = true; break; }
            if (biomeHit) { out.add(h.slot()); continue; }
            // An effect the body currently has.
            boolean ailing = false;
            for (net.minecraft.world.effect.MobEffect ef : h.effects())
                if (e.m_21023_(ef)) { ailing = true; break; }
            // With a null carries, carried-item triggers are never tested. Otherwise the first
            // carried match opens the slot.
            if (ailing) { out.add(h.slot()); continue; }
            // An item the caller reports the body carrying.
            if (carries != null)
                for (net.minecraft.world.item.Item it : h.carried())
                    if (carries.test(it)) { out.add(h.slot()); break; }
        }
        return out;
    }
}
