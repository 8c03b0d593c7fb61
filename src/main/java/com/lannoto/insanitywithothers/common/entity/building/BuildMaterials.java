package com.lannoto.insanitywithothers.common.entity.building;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.compat.ModCompat;
import com.lannoto.insanitywithothers.common.debug.MimicDebug;
import com.lannoto.insanitywithothers.common.entity.MimicInventory;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Chooses what a house is built out of. The palette comes from {@link MimicStyle} via the
 * {@link HouseTier}, picked from what the NPC owns in its {@link MimicInventory} and the biome
 * it lives in; windows and doors are only filled in when the NPC can pay for them.
 */
public final class BuildMaterials {

    /** Plank units a door costs. */
    public static final int PLANKS_PER_DOOR = 2;

    public final Block wall;
    public final Block floor;
    public final Block corner;
    public final Block roof;
    public final Block stairs;
    /** Null when no glass can be used and window holes are not filled. */
    public final Block window;
    /** Null when the builder can't afford a door. */
    public final Block door;
    public final Block bed;

    /**
     * Only debugResolve and resolve construct this. Window and door may be null here.
     */
    private BuildMaterials(Block wall, Block floor, Block corner, Block roof, Block stairs,
                           Block window, Block door, Block bed) {
        this.wall = wall;
        this.floor = floor;
        this.corner = corner;
        this.roof = roof;
        this.stairs = stairs;
        this.window = window;
        this.door = door;
        this.bed = bed;
    }

    /** Debug materials straight from {@code style}, ignoring the inventory and any costs. */
    public static BuildMaterials debugResolve(HouseTier tier, MimicStyle style, RandomSource rng) {
        // Ownership and cost checks are skipped, but the bed is still rolled from rng.
        return new BuildMaterials(tier.styledWall(style), tier.styledFloor(style),
                tier.styledCorner(style), tier.styledRoof(style),
                tier.styledStairs(style), tier.styledWindow(style),
                tier.styledDoor(style), randomBed(rng));
    }

    /**
     * The real materialization — resolved from the NPC's inventory. The wall/floor/corner/roof
     * set comes from {@link #ownedStyle}.
     *
     * @param fillWindowsWithDirt when the style's glass can't be used, {@code true} fills the
     *        window holes with dirt, {@code false} leaves them open.
     */
    public static BuildMaterials resolve(PlayerMimic npc, HouseTier tier, boolean fillWindowsWithDirt) {
        // ownedStyle also writes the palette log, so calling resolve can log.
        MimicStyle owned = ownedStyle(npc, tier);
        Block wall = tier.styledWall(owned);
        Block floor = tier.styledFloor(owned);
        Block corner = tier.styledCorner(owned);
        Block roof = tier.styledRoof(owned);
        Block stairs = tier.styledStairs(owned);
        // Too few planks for a wood house in a desert -> build it from sandstone instead.
        if (tier == HouseTier.WOOD && sandstoneForWood(npc)) {
            wall = Blocks.f_50062_;
            floor = Blocks.f_50062_;
            corner = Blocks.f_50064_;
            roof = Blocks.f_50406_;
            stairs = Blocks.f_50263_;
        }

        // The glass is the owned style's window even when the shell was switched to sandstone.
        Block glass = tier.styledWindow(owned);
        Block window;
        // When canGlaze is false, the fillWindowsWithDirt flag alone decides between dirt and open
        // holes.
        if (canGlaze(npc, glass)) window = glass;
        else if (fillWindowsWithDirt) window = Blocks.f_50493_; // dirt if no glass is owned
        else window = null; // bare window openings

        // Creative always gets the style's door. Otherwise the door is null when plank units are
        // below PLANKS_PER_DOOR, and the house is built without one.
        Block door = (!npc.isDebugCreative() && !canAffordDoor(npc)) ? null : tier.styledDoor(owned);
        return new BuildMaterials(wall, floor, corner, roof, stairs, window, door,
                randomBed(npc.m_217043_()));
    }

    /** The style the NPC builds from what it owns (see {@link #resolve}). */
    public static MimicStyle ownedStyle(PlayerMimic npc, HouseTier tier) {
        // Creative: start from the biome style, not the inventory.
        if (npc.isDebugCreative()) {
            // biomeStyle already carries the earth from chooseOwnedEarth, which reads the
            // inventory even in creative.
            MimicStyle style = biomeStyle(npc);
            // A non-rollable (specialty) wood, stone or brick it would pick overrides the biome pick.
            MimicStyle.WoodType debugWood = chooseOwnedWood(npc);
            // Each override rebuilds from the current style, so stone and brick keep an earlier
            // wood override. Only the wood override also requires allowedFor.
            if (!debugWood.isSpawnRollable() && debugWood.allowedFor(npc)) {
                style = MimicStyle.of(debugWood, style.stone(), style.brick(), style.earth());
            }
            MimicStyle.StoneType debugStone = chooseOwnedStone(npc);
            if (!debugStone.isSpawnRollable())
                style = MimicStyle.of(style.wood(), debugStone, style.brick(), style.earth());
            MimicStyle.BrickType debugBrick = chooseOwnedBrick(npc);
            if (!debugBrick.isSpawnRollable())
                style = MimicStyle.of(style.wood(), style.stone(), debugBrick, style.earth());
            style.setElite(chooseOwnedElite(npc));
            logPalette(npc, style);
            return style;
        }
        // All four picks read the live inventory, so each may fall back on its own to the NPC's
        // style or a default.
        MimicStyle style = MimicStyle.of(chooseOwnedWood(npc), chooseOwnedStone(npc),
                chooseOwnedBrick(npc), chooseOwnedEarth(npc));
        style.setElite(chooseOwnedElite(npc));
        logPalette(npc, style);
        return style;
    }

    /** Last-logged wood per NPC, so the palette log speaks only on a change.
     *  Weak-keyed: an entry dies with its mimic. */
    private static final Map<PlayerMimic, MimicStyle.WoodType> LAST_LOGGED =
            Collections.synchronizedMap(new WeakHashMap<>());
    /** Below this many plank units a desert wood house is built from sandstone. */
    private static final int SANDSTONE_WOOD_PLANK_LIMIT = 32;

    /** Trace the palette decision — on change only: which biome/trees lead and what it owns. */
    private static void logPalette(PlayerMimic npc, MimicStyle style) {
        // Map.put returns the previous wood, and the enum is compared by identity, so a repeat of
        // the same wood skips the log. The first call for an NPC gets null back and logs. The map
        // is updated before the level check, so a call outside a server level still counts as
        // logged.
        if (LAST_LOGGED.put(npc, style.wood()) == style.wood()) return;
        if (!(npc.m_9236_() instanceof ServerLevel level)) return;
        BlockPos at = npc.hasHouse() ? npc.getHousePos() : npc.m_20183_();
        MimicStyle.WoodType bio = MimicStyle.WoodType.forBiome(level, at);
        MimicStyle.WoodType grown = MimicStyle.WoodType.forTreesAround(level, at);
        IWOMod.LOGGER.info("[Build] {} builds in {} — biome table says {}, trees around {} say {}, it owns most {}{}",
                npc.getLogName(), style.wood().name(),
                bio == null ? "nothing" : bio.name(), at.m_123344_(),
                grown == null ? "nothing" : grown.name(), chooseOwnedWood(npc).name(),
                npc.isDebugCreative() ? " (CREATIVE: the biome/trees answer wins)" : "");
    }

    /** The elite trim material it OWNS most of, else {@link MimicStyle.EliteType#OBSIDIAN}.
     *  Creative never reads the inventory: it takes the first non-vanilla trim, if any. */
    public static MimicStyle.EliteType chooseOwnedElite(PlayerMimic npc) {
        // The first non-vanilla trim in declaration order wins. If every trim is vanilla, OBSIDIAN
        // is used.
        if (npc.isDebugCreative()) {
            for (MimicStyle.EliteType et : MimicStyle.EliteType.values())
                if (!et.isVanilla()) return et;
            return MimicStyle.EliteType.OBSIDIAN;
        }
        MimicInventory inv = npc.getInventory();
        if (inv == null) return MimicStyle.EliteType.OBSIDIAN;
        // The strict > keeps the earlier constant on a tie, and a zero count is never picked, so
        // an empty inventory gives OBSIDIAN.
        MimicStyle.EliteType best = null;
        int bestCount = 0;
        for (MimicStyle.EliteType et : MimicStyle.EliteType.values()) {
            int c = inv.count(et.trim());
            if (c > bestCount) { bestCount = c; best = et; }
        }
        return best != null ? best : MimicStyle.EliteType.OBSIDIAN;
    }

    // ---- Earth (the dirt house): what it owns counts first, then the biome, then plain dirt. ---

    /** True when the item is one of the two base earth items or its block is tagged
     *  {@code BlockTags.f_144274_}. */
    public static boolean isEarthItem(Item item) {
        if (item == Items.f_41830_ || item == Items.f_41831_) return true;
        Block block = Block.m_49814_(item);
        return block != Blocks.f_50016_ && block.m_49966_().m_204336_(BlockTags.f_144274_);
    }

    /** The earth item a mined block yields: the first earth item among its drops, else its own
     *  item if that is earth, else a fallback picked by the block's tag. */
    public static Item earthDropOf(ServerLevel level, BlockPos pos, BlockState state) {
        // Drops are computed with the block entity at pos. The first earth item in drop order
        // wins, even when later drops are also earth.
        for (ItemStack stack : Block.m_49869_(state, level, pos, level.m_7702_(pos))) {
            if (isEarthItem(stack.m_41720_())) return stack.m_41720_();
        }
        Item own = state.m_60734_().m_5456_();
        if (isEarthItem(own)) return own;
        // Never null: a block that yields no earth still maps to one of two fallback items, chosen
        // by the tag.
        return state.m_204336_(BlockTags.f_13029_) ? Items.f_41830_ : Items.f_42329_;
    }

    /** Block counterpart of {@link #isEarthItem}: the two base earth blocks, or anything tagged
     *  {@code BlockTags.f_144274_}. */
    public static boolean isEarthBlock(Block block) {
        // A null block counts as not earth, not as an error.
        if (block == null) return false;
        if (block == Blocks.f_49992_ || block == Blocks.f_49993_) return true;
        return block.m_49966_().m_204336_(BlockTags.f_144274_);
    }

    /** The biome's earth when it owns any of it, else the earth it owns most of, else the
     *  biome's earth, else plain dirt. */
    public static MimicStyle.EarthType chooseOwnedEarth(PlayerMimic npc) {
        // The biome's earth wins only when at least one unit of it is owned. Otherwise the
        // most-owned type wins, ties going to the earlier constant. Outside a server level there
        // is no biome earth, so the result falls back to DIRT.
        MimicInventory inv = npc.getInventory();
        MimicStyle.EarthType local = null;
        if (npc.m_9236_() instanceof ServerLevel level) {
            BlockPos at = npc.hasHouse() ? npc.getHousePos() : npc.m_20183_();
            local = MimicStyle.EarthType.forBiome(level, at);
        }
        if (local != null && inv != null && ownsAnyEarth(inv, local)) return local;
        if (inv != null) {
            MimicStyle.EarthType best = null;
            int bestCount = 0;
            for (MimicStyle.EarthType et : MimicStyle.EarthType.values()) {
                int c = countEarth(inv, et);
                if (c > bestCount) { bestCount = c; best = et; }
            }
            if (best != null) return best;
        }
        return local != null ? local : MimicStyle.EarthType.DIRT;
    }

    /** Owned units of an earth type: its dirt plus, when distinct and itself earth, its coarse form. */
    private static int countEarth(MimicInventory inv, MimicStyle.EarthType et) {
        // Coarse is added only when it is a different block and itself earth, so one block is
        // never counted twice. Example: 10 dirt and 6 coarse make 16.
        return inv.count(et.dirt.m_5456_())
                + (et.coarse != et.dirt && isEarthItem(et.coarse.m_5456_()) ? inv.count(et.coarse.m_5456_()) : 0);
    }

    private static boolean ownsAnyEarth(MimicInventory inv, MimicStyle.EarthType et) {
        return countEarth(inv, et) > 0;
    }

    @Nullable
    private static MimicStyle.WoodType localWood(PlayerMimic npc) {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return null;
        BlockPos at = npc.hasHouse() ? npc.getHousePos() : npc.m_20183_();
        MimicStyle.WoodType wt = MimicStyle.WoodType.forBiome(level, at);
        // Null both when the biome has no wood and when its wood is not allowed for this NPC.
        return wt != null && wt.allowedFor(npc) ? wt : null;
    }

    /** The biome's wood, falling back to the trees nearby; null when neither is allowed. */
    @Nullable
    private static MimicStyle.WoodType localOrGrowingWood(PlayerMimic npc) {
        MimicStyle.WoodType wt = localWood(npc);
        if (wt != null) return wt;
        if (npc.m_9236_() instanceof ServerLevel level) {
            BlockPos at = npc.hasHouse() ? npc.getHousePos() : npc.m_20183_();
            // Only reached when the biome gives no allowed wood. The trees nearby get the same
            // allowedFor check.
            MimicStyle.WoodType grown = MimicStyle.WoodType.forTreesAround(level, at);
            return grown != null && grown.allowedFor(npc) ? grown : null;
        }
        return null;
    }

    private static boolean ownsAnyOf(MimicInventory inv, MimicStyle.WoodType wt) {
        // A single plank or log is enough to count as owning that wood.
        return inv.count(wt.planks.m_5456_()) > 0 || inv.count(wt.log.m_5456_()) > 0;
    }

    /**
     * The biome-ideal style for the NPC's house (or current) position: local wood, else a wood
     * by biome kind; sandstone/mud brick in a desert, stone brick/clay brick elsewhere; earth as
     * {@link #chooseOwnedEarth} picks it.
     */
    public static MimicStyle biomeStyle(PlayerMimic npc) {
        MimicStyle.WoodType local = localOrGrowingWood(npc);
        // Order matters when a biome fits several kinds: jungle beats cold, cold beats desert, and
        // desert beats forest. Oak is used when none match.
        MimicStyle.WoodType wood = local != null ? local
                : isJungleBiome(npc) ? MimicStyle.WoodType.JUNGLE
                : isColdBiome(npc) ? MimicStyle.WoodType.SPRUCE
                : isDesertBiome(npc) ? MimicStyle.WoodType.ACACIA
                : isForestBiome(npc) ? MimicStyle.WoodType.BIRCH
                : MimicStyle.WoodType.OAK;

        // Each isDesertBiome call checks the debug override first, so stone, brick and wood agree
        // under a forced desert.
        MimicStyle.StoneType stone = isDesertBiome(npc) ? MimicStyle.StoneType.SANDSTONE
                : MimicStyle.StoneType.STONE_BRICK;
        MimicStyle.BrickType brick = isDesertBiome(npc) ? MimicStyle.BrickType.MUD_BRICK
                : MimicStyle.BrickType.CLAY_BRICK;

        return MimicStyle.of(wood, stone, brick, chooseOwnedEarth(npc));
    }

    /** Biome-ideal style for an arbitrary position, with the biome's own earth. */
    public static MimicStyle biomeStyle(ServerLevel level, BlockPos pos) {
        // With no NPC there is no allowedFor check, and earth is the biome's own rather than the
        // owned earth.
        MimicStyle.WoodType local = MimicStyle.WoodType.forBiome(level, pos);
        if (local == null) local = MimicStyle.WoodType.forTreesAround(level, pos);
        MimicStyle.WoodType wood = local != null ? local
                : isJungleAt(level, pos) ? MimicStyle.WoodType.JUNGLE
                : isColdAt(level, pos) ? MimicStyle.WoodType.SPRUCE
                : isDesertAt(level, pos) ? MimicStyle.WoodType.ACACIA
                : isForestAt(level, pos) ? MimicStyle.WoodType.BIRCH
                : MimicStyle.WoodType.OAK;
        MimicStyle.StoneType stone = isDesertAt(level, pos) ? MimicStyle.StoneType.SANDSTONE
                : MimicStyle.StoneType.STONE_BRICK;
        MimicStyle.BrickType brick = isDesertAt(level, pos) ? MimicStyle.BrickType.MUD_BRICK
                : MimicStyle.BrickType.CLAY_BRICK;
        return MimicStyle.of(wood, stone, brick, MimicStyle.EarthType.forBiome(level, pos));
    }

    // Debug biome override: non-null forces the answer for that biome kind.
    private static Boolean forced(MimicDebug.BiomeKind kind) {
        return MimicDebug.biomeIs(kind);
    }

    private static boolean isDesertAt(ServerLevel level, BlockPos pos) {
        Boolean forced = forced(MimicDebug.BiomeKind.DESERT);
        return forced != null ? forced
                : level.m_204166_(pos).m_203565_(Biomes.f_48203_);
    }

    private static boolean isForestAt(ServerLevel level, BlockPos pos) {
        Boolean forced = forced(MimicDebug.BiomeKind.FOREST);
        return forced != null ? forced : level.m_204166_(pos).m_203656_(BiomeTags.f_207611_);
    }

    private static boolean isColdAt(ServerLevel level, BlockPos pos) {
        Boolean forced = forced(MimicDebug.BiomeKind.COLD);
        return forced != null ? forced
                : level.m_204166_(pos).m_203334_().m_47554_() < 0.15F;
    }

    private static boolean isJungleAt(ServerLevel level, BlockPos pos) {
        Boolean forced = forced(MimicDebug.BiomeKind.JUNGLE);
        return forced != null ? forced : level.m_204166_(pos).m_203656_(BiomeTags.f_207610_);
    }

    /** The wood to build with: a {@linkplain PlayerMimic#getForcedWood debug-forced} wood first,
     *  then the local wood if it owns any, then jungle in a jungle if it owns any, then the
     *  allowed wood it owns most of, else its style's wood, else oak. */
    public static MimicStyle.WoodType chooseOwnedWood(PlayerMimic npc) {
        // A forced wood is returned without the allowedFor check.
        MimicStyle.WoodType forced = npc.getForcedWood();
        if (forced != null) return forced;
        MimicInventory inv = npc.getInventory();
        MimicStyle.WoodType local = localWood(npc);
        // Only the biome's wood counts as local here; nearby trees do not, unlike biomeStyle.
        if (inv != null && local != null && ownsAnyOf(inv, local)) return local;
        // Jungle is taken here without an allowedFor check.
        if (inv != null && isJungleBiome(npc)
                && ownsAnyOf(inv, MimicStyle.WoodType.JUNGLE))
            return MimicStyle.WoodType.JUNGLE;
        MimicStyle.WoodType best = null;
        int bestCount = 0;
        if (inv != null) {
            for (MimicStyle.WoodType wt : MimicStyle.WoodType.values()) {
                if (!wt.allowedFor(npc)) continue;
                // a log counts as four planks
                int count = inv.count(wt.planks.m_5456_()) + inv.count(wt.log.m_5456_()) * 4;
                if (count > bestCount) { bestCount = count; best = wt; }
            }
        }
        if (best != null) return best;
        MimicStyle st = npc.getStyle();
        return st != null ? st.wood() : MimicStyle.WoodType.OAK;
    }

    /** Sandstone when it owns some and stands in a desert, else the stone it OWNS most blocks
     *  of, else its style's stone, else stone brick. */
    public static MimicStyle.StoneType chooseOwnedStone(PlayerMimic npc) {
        MimicInventory inv = npc.getInventory();
        // One owned sandstone block in a desert is enough, before any counting.
        if (inv != null && inv.count(Blocks.f_50062_.m_5456_()) > 0 && isDesertBiome(npc))
            return MimicStyle.StoneType.SANDSTONE;
        MimicStyle.StoneType best = null;
        int bestCount = 0;
        if (inv != null) {
            for (MimicStyle.StoneType st : MimicStyle.StoneType.values()) {
                // A block that fills two roles in a stone type is counted once per role.
                int c = inv.count(st.wall.m_5456_()) + inv.count(st.floor.m_5456_())
                        + inv.count(st.accent.m_5456_());
                if (c > bestCount) { bestCount = c; best = st; }
            }
        }
        if (best != null) return best;
        MimicStyle s = npc.getStyle();
        return s != null ? s.stone() : MimicStyle.StoneType.STONE_BRICK;
    }

    public static boolean isDesertBiome(PlayerMimic npc) {
        Boolean forced = MimicDebug.biomeIs(MimicDebug.BiomeKind.DESERT);
        if (forced != null) return forced;
        if (npc.m_9236_() instanceof ServerLevel level) {
            BlockPos pos = npc.hasHouse() ? npc.getHousePos() : npc.m_20183_();
            return level.m_204166_(pos).m_203565_(Biomes.f_48203_);
        }
        return false;
    }

    /** Forest biome (by tag) at the house, or the NPC when it has none. */
    public static boolean isForestBiome(PlayerMimic npc) {
        Boolean forced = MimicDebug.biomeIs(MimicDebug.BiomeKind.FOREST);
        if (forced != null) return forced;
        if (npc.m_9236_() instanceof ServerLevel level) {
            BlockPos pos = npc.hasHouse() ? npc.getHousePos() : npc.m_20183_();
            return level.m_204166_(pos).m_203656_(BiomeTags.f_207611_);
        }
        return false;
    }

    /** Cold biome — base temperature below 0.15 at the house, or the NPC when it has none. */
    public static boolean isColdBiome(PlayerMimic npc) {
        Boolean forced = MimicDebug.biomeIs(MimicDebug.BiomeKind.COLD);
        if (forced != null) return forced;
        if (npc.m_9236_() instanceof ServerLevel level) {
            BlockPos pos = npc.hasHouse() ? npc.getHousePos() : npc.m_20183_();
            return level.m_204166_(pos).m_203334_()
                    .m_47554_() < 0.15F;
        }
        return false;
    }

    /** Jungle biome (by tag) at the house, or the NPC when it has none. */
    public static boolean isJungleBiome(PlayerMimic npc) {
        Boolean forced = MimicDebug.biomeIs(MimicDebug.BiomeKind.JUNGLE);
        if (forced != null) return forced;
        if (npc.m_9236_() instanceof ServerLevel level) {
            BlockPos pos = npc.hasHouse() ? npc.getHousePos() : npc.m_20183_();
            return level.m_204166_(pos).m_203656_(BiomeTags.f_207610_);
        }
        return false;
    }

    /** Swamp biome (either of the two swamp keys) at the house, or the NPC when it has none. */
    public static boolean isSwampBiome(PlayerMimic npc) {
        Boolean forced = MimicDebug.biomeIs(MimicDebug.BiomeKind.SWAMP);
        if (forced != null) return forced;
        if (npc.m_9236_() instanceof ServerLevel level) {
            BlockPos pos = npc.hasHouse() ? npc.getHousePos() : npc.m_20183_();
            // A biome holder with no registry key reads as not swamp.
            ResourceKey<Biome> key = level.m_204166_(pos).m_203543_().orElse(null);
            return key != null && (key.equals(Biomes.f_48207_)
                    || key.equals(Biomes.f_220595_));
        }
        return false;
    }

    /** The brick it OWNS most of, else its style's brick, else clay. */
    public static MimicStyle.BrickType chooseOwnedBrick(PlayerMimic npc) {
        MimicInventory inv = npc.getInventory();
        // Owning mud brick in a swamp leads to mud brick.
        if (inv != null && isSwampBiome(npc)
                && inv.count(MimicStyle.BrickType.MUD_BRICK.brick.m_5456_()) > 0)
            return MimicStyle.BrickType.MUD_BRICK;
        MimicStyle.BrickType best = null;
        int bestCount = 0;
        if (inv != null) {
            for (MimicStyle.BrickType bt : MimicStyle.BrickType.values()) {
                // Blocks and slabs count one each here, unlike the 4/1 weighting in brickUnits.
                int c = inv.count(bt.brick.m_5456_()) + inv.count(bt.slab.m_5456_());
                if (c > bestCount) { bestCount = c; best = bt; }
            }
        }
        if (best != null) return best;
        MimicStyle s = npc.getStyle();
        return s != null ? s.brick() : MimicStyle.BrickType.CLAY_BRICK;
    }

    // ---- Tier materials and costs ----------------------------------------------------------

    /** The base item a tier is counted in. */
    public static Item baseItem(HouseTier tier) {
        switch (tier) {
            case DIRT: return Items.f_42329_;
            case WOOD: return Items.f_42647_;
            // Every tier other than DIRT and WOOD is counted in the same base item.
            default: return Items.f_42594_;
        }
    }

    /** Material units the NPC owns for {@code tier}: dirt count at DIRT, plank (or sandstone)
     *  units at WOOD, stone count otherwise. */
    public static int ownedBaseUnits(PlayerMimic npc, HouseTier tier) {
        switch (tier) {
            case DIRT: return npc.getDirtCount();
            case WOOD:
                // This switches on exactly the same test as resolve, so the units counted match
                // the blocks that will be placed.
                return sandstoneForWood(npc) ? sandstoneUnits(npc) : plankUnits(npc);
            case STONE:
            case DEEPSLATE:
            default: return npc.getStoneCount();
        }
    }

    /** Plank units the NPC holds: its planks plus four per wood it carries. */
    public static int plankUnits(PlayerMimic npc) {
        MimicInventory inv = npc.getInventory();
        int planks = inv == null ? 0 : inv.countMatching(s -> s.m_204117_(ItemTags.f_13168_));
        // Example: 3 planks and 2 wood give 3 + 8 = 11 units.
        return planks + npc.getWoodCount() * 4;
    }

    /** The wood tier is built in sandstone: in a desert with too few plank units. */
    public static boolean sandstoneForWood(PlayerMimic npc) {
        // Never true outside a desert. Inside one, 31 units means sandstone and 32 means wood.
        return isDesertBiome(npc) && plankUnits(npc) < SANDSTONE_WOOD_PLANK_LIMIT;
    }

    /** Sandstone units the builder owns: one per sandstone, one per four sand.
     *  Creative owns plenty. */
    public static int sandstoneUnits(PlayerMimic npc) {
        // Large enough that any sandstone cost passes in creative.
        if (npc.isDebugCreative()) return MimicDebug.CREATIVE_STOCK;
        MimicInventory inv = npc.getInventory();
        if (inv == null) return 0;
        // Integer division: 7 sand add 1 unit, and 3 add none.
        return inv.count(Items.f_41856_) + inv.count(Items.f_41830_) / 4;
    }

    /**
     * In a desert sandstone stands in for wood: tops the mimic's planks up to {@code cap} from its
     * sandstone (one plank each), then its sand (four to a plank). Returns the planks made.
     */
    public static int sandIntoPlanks(PlayerMimic npc, int cap) {
        MimicInventory inv = npc.getInventory();
        if (inv == null || !isDesertBiome(npc)) return 0;
        int want = cap - inv.countMatching(s -> s.m_204117_(ItemTags.f_13168_));
        int fromStone = Math.max(0, Math.min(want, inv.count(Items.f_41856_)));
        int fromSand = Math.max(0, Math.min(want - fromStone, inv.count(Items.f_41830_) / 4));
        int made = fromStone + fromSand;
        if (made == 0 || !inv.canAccept(Items.f_42647_, made)) return 0;
        inv.consume(Items.f_41856_, fromStone);
        inv.consume(Items.f_41830_, fromSand * 4);
        inv.add(Items.f_42647_, made);
        return made;
    }

    /** The items that count as stone for a stone-tier shell. */
    public static boolean isBuildStone(Item item) {
        return item == Items.f_42594_ || item == Items.f_41905_
                || item == Items.f_42018_ || item == Items.f_42170_
                || item == Items.f_41958_ || item == Items.f_42064_
                || item == Items.f_151034_
                || item == Items.f_151035_
                || item == Items.f_41856_
                || item == Items.f_41993_;
    }

    public static boolean isPlank(Item item) {
        return item.m_204114_().m_203656_(ItemTags.f_13168_);
    }

    public static boolean isLog(Item item) {
        return item.m_204114_().m_203656_(ItemTags.f_13182_);
    }

    public static boolean isDeepslate(Item item) {
        return item == Items.f_151034_ || item == Items.f_151035_
                || item == Items.f_151040_ || item == Items.f_151020_
                || item == Items.f_151022_ || item == Items.f_151024_;
    }

    /** Brick units of an item: 4 for the block, 1 for the single item, else 0. */
    public static int brickUnits(Item item) {
        if (item == Items.f_41995_) return 4;
        if (item == Items.f_42460_) return 1;
        return 0;
    }

    /**
     * Shell units one {@code it} is worth at {@code tier}: earth at DIRT, planks (1) and logs (4)
     * at WOOD, deepslate at DEEPSLATE and OBSIDIAN, build stone otherwise.
     */
    public static int shellUnits(Item it, HouseTier tier) {
        switch (tier) {
            case DIRT: return isEarthItem(it) ? 1 : 0;
            // A log is worth 4, the same rate as plankUnits and chooseOwnedWood.
            case WOOD: return isPlank(it) ? 1 : isLog(it) ? 4 : 0;
            case DEEPSLATE:
            // OBSIDIAN shares the deepslate shell; its own material is counted as trim.
            case OBSIDIAN: return isDeepslate(it) ? 1 : 0;
            default: return isBuildStone(it) ? 1 : 0;
        }
    }

    // ---- Trim (brick and obsidian tiers) ----------------------------------------------------

    /** Trim units one {@code item} is worth at {@code tier}; 0 for tiers without trim. */
    public static int trimUnits(Item item, HouseTier tier) {
        switch (tier) {
            case OBSIDIAN: return MimicStyle.EliteType.trimUnitsOf(item);
            case BRICK: return brickUnits(item);
            default: return 0;
        }
    }

    /**
     * Prices are in trim units. Example: BRICK's 32 units is 8 brick blocks or 32 single brick
     * items.
     */
    public static int trimPrice(HouseTier tier) {
        switch (tier) {
            case BRICK: return 32;
            case OBSIDIAN: return 16;
            default: return 0;
        }
    }

    public static String trimName(HouseTier tier) {
        switch (tier) {
            case BRICK: return "brick";
            case OBSIDIAN: return "obsidian";
            // An empty name is returned for tiers without trim, matching their price of 0.
            default: return "";
        }
    }

    /**
     * The highest tier at or below {@code want} (raised to WOOD if lower) that {@code canPay}
     * accepts, or {@code null} when not even WOOD can be paid.
     */
    public static HouseTier affordableTier(HouseTier want, Predicate<HouseTier> canPay) {
        // Tiers below WOOD are raised, then the loop steps down one level at a time. fromLevel
        // must resolve every level between want and WOOD. canPay runs at most want.level -
        // WOOD.level + 1 times.
        HouseTier tier = want.level < HouseTier.WOOD.level ? HouseTier.WOOD : want;
        while (!canPay.test(tier)) {
            // WOOD is the floor: when it fails, null is returned instead of trying a lower tier.
            if (tier.level <= HouseTier.WOOD.level) return null;
            tier = HouseTier.fromLevel(tier.level - 1);
        }
        return tier;
    }

    /** The highest tier at or above {@code floor} that {@code canPay} accepts, or {@code null}. */
    public static HouseTier bestAffordableAtLeast(HouseTier floor, Predicate<HouseTier> canPay) {
        HouseTier[] tiers = HouseTier.values();
        for (int i = tiers.length - 1; i >= floor.level; i--)
            if (canPay.test(tiers[i])) return tiers[i];
        return null;
    }

    public static boolean owns(PlayerMimic npc, Block block) {
        if (block == null) return false;
        MimicInventory inv = npc.getInventory();
        // An NPC without an inventory owns nothing.
        return inv != null && inv.count(block.m_5456_()) > 0;
    }

    /** Can this NPC glaze a house with {@code glass}? Ownership always counts; plain glass also
     *  stands in for other glass when mod windows are registered. */
    public static boolean canGlaze(PlayerMimic npc, Block glass) {
        // A null glass is refused even in creative, so resolve then uses dirt or leaves the holes
        // open.
        if (glass == null) return false;
        // Creative always glazes.
        if (npc.isDebugCreative()) return true;
        if (owns(npc, glass)) return true;
        return glass != Blocks.f_50058_
                && ModCompat.windowCount() > 0 && owns(npc, Blocks.f_50058_);
    }

    /** Can this NPC pay for a door? */
    public static boolean canAffordDoor(PlayerMimic npc) {
        // A single wood gives 4 units, so it alone pays for a door.
        return plankUnits(npc) >= PLANKS_PER_DOOR;
    }

    // The beds one is rolled from for each house.
    private static final Block[] BEDS = {
            Blocks.f_50066_, Blocks.f_50067_, Blocks.f_50068_, Blocks.f_50017_,
            Blocks.f_50018_, Blocks.f_50019_, Blocks.f_50020_, Blocks.f_50021_,
            Blocks.f_50022_, Blocks.f_50023_, Blocks.f_50024_, Blocks.f_50025_,
            Blocks.f_50026_, Blocks.f_50027_, Blocks.f_50028_, Blocks.f_50029_,
    };

    public static Block randomBed(RandomSource rng) {
        // The index is bounded by the array length, so the array can grow or shrink without
        // changes here.
        return BEDS[rng.m_188503_(BEDS.length)];
    }

}
