package com.lannoto.insanitywithothers.common.entity.building;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.compat.ItemHandlerContainer;
import com.lannoto.insanitywithothers.common.compat.ModCompat;
import com.lannoto.insanitywithothers.common.entity.MimicInventory;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.Workplaces;
import com.lannoto.insanitywithothers.common.entity.village.BuildingGenerator;
import com.lannoto.insanitywithothers.common.entity.village.VillagePlan;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BrewingStandBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.CraftingTableBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.EnchantmentTableBlock;
import net.minecraft.world.level.block.EnderChestBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.TallGrassBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity;
import net.minecraft.world.level.block.entity.CampfireBlockEntity;
import net.minecraft.world.level.block.entity.ChiseledBookShelfBlockEntity;
import net.minecraft.world.level.block.entity.DispenserBlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Shared helpers for building work: line of sight for block access, terrain
 * survey, break times, climbing and bridging, and container lookup.
 */
public final class BuilderHelpers {
    public static final int STUCK_LIMIT = 160;

    private BuilderHelpers() {}

    // ---------- reach / line of sight ----------

    /** {@code true} when the mob has a clear line to {@code block} from its eyes OR from half
     *  its height, so a target below the eye line still counts as reachable. */
    public static boolean canTouch(ServerLevel level, Mob mob, BlockPos block) {
        Vec3 to = Vec3.m_82512_(block);
        // The second ray starts at half the mob's height above its position. Both rays aim at the
        // block's center.
        return lineIsClear(level, mob, mob.m_146892_(), to, block)
                || lineIsClear(level, mob, mob.m_20182_().m_82520_(0, mob.m_20206_() * 0.5, 0), to, block);
    }

    private static boolean lineIsClear(ServerLevel level, Mob mob, Vec3 from, Vec3 to, BlockPos target) {
        var hit = level.m_45547_(new net.minecraft.world.level.ClipContext(
                from, to, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, mob));
        // A miss counts as clear, and so does a hit on the target block itself, so the target's
        // own faces never block the view. Fluids do not stop the ray.
        return hit.m_6662_() == net.minecraft.world.phys.HitResult.Type.MISS
                || hit.m_82425_().equals(target);
    }

    // ---------- terrain classification ----------

    public static boolean isPlant(BlockState state) {
        return state.m_204336_(BlockTags.f_13041_) || state.m_204336_(BlockTags.f_13037_)
                || state.m_204336_(BlockTags.f_13040_) || state.m_60734_() instanceof TallGrassBlock
                || state.m_60734_() instanceof DoublePlantBlock;
    }

    public static boolean isClearableObstacle(BlockState state) {
        return isPlant(state) || state.m_204336_(BlockTags.f_144274_)
                || state.m_204336_(BlockTags.f_13029_)
                || state.m_204336_(BlockTags.f_13035_)
                || state.m_60713_(Blocks.f_49994_)
                || state.m_60713_(Blocks.f_50129_)
                || state.m_60713_(Blocks.f_50127_)
                || state.m_60713_(Blocks.f_152544_);
    }

    /** True when {@code pos} lies within another loaded, not removed PlayerMimic's house footprint
     *  (a square of 10 blocks radius around that mimic's house position). No exception for allies. */
    public static boolean isInsideOtherMimicFootprint(ServerLevel level, PlayerMimic self, BlockPos pos) {
        // Distance is taken per axis on X and Z only; height is ignored.
        for (PlayerMimic other : loadedMimics(level)) {
            if (other == self) continue;
            if (other.m_213877_()) continue;
            BlockPos otherHouse = other.getHousePos();
            if (otherHouse == null) continue;
            int dx = Math.abs(pos.m_123341_() - otherHouse.m_123341_());
            int dz = Math.abs(pos.m_123343_() - otherHouse.m_123343_());
            if (dx <= 10 && dz <= 10) return true;
        }
        return false;
    }

    // All loaded PlayerMimics of a level, queried again at most once every 20 ticks.
    private static ServerLevel loadedMimicsLevel = null;
    private static long loadedMimicsAt = Long.MIN_VALUE;
    private static final List<PlayerMimic> LOADED_MIMICS = new ArrayList<>();
    public static final int SKILLED_FLOOR = 3;
    public static final int DROP_FILL_OK = 24;

    private static List<PlayerMimic> loadedMimics(ServerLevel level) {
        long now = level.m_46467_();
        // The cache is stale when the level differs, when game time is behind the last query, or
        // once 20 ticks have passed. The first call is already stale by the level test, so the
        // difference with MIN_VALUE is never evaluated.
        boolean stale = level != loadedMimicsLevel || now < loadedMimicsAt || now - loadedMimicsAt >= 20L;
        if (!stale) return LOADED_MIMICS;
        // The same list object is cleared and refilled. A caller holding it sees it change on the
        // next refresh.
        LOADED_MIMICS.clear();
        LOADED_MIMICS.addAll(level.m_143280_(EntityTypeTest.m_156916_(PlayerMimic.class), e -> true));
        loadedMimicsLevel = level;
        loadedMimicsAt = now;
        return LOADED_MIMICS;
    }

    // ---------- player-build tells (what the bots won't teardown) ----------

    /** Blocks a player will have put there: the man-made block families by tag plus a list of
     *  functional blocks. */
    public static boolean looksManMade(BlockState st) {
        Block b = st.m_60734_();
        return st.m_204336_(BlockTags.f_13090_) || st.m_204336_(BlockTags.f_13096_)
                || st.m_204336_(BlockTags.f_13097_) || st.m_204336_(BlockTags.f_13098_)
                || st.m_204336_(BlockTags.f_13102_) || st.m_204336_(BlockTags.f_13103_)
                || st.m_204336_(BlockTags.f_13038_) || st.m_204336_(BlockTags.f_13089_)
                || st.m_204336_(BlockTags.f_215838_) || st.m_204336_(BlockTags.f_13091_)
                || b == Blocks.f_50058_ || b == Blocks.f_50185_ || b == Blocks.f_50652_
                || b == Blocks.f_50079_ || b == Blocks.f_50076_ || b == Blocks.f_50471_
                || b == Blocks.f_50064_ || b == Blocks.f_50352_ || b == Blocks.f_50087_
                || b == Blocks.f_50091_ || b == Blocks.f_50094_
                || b == Blocks.f_50619_ || b == Blocks.f_50620_
                || b == Blocks.f_50078_ || b == Blocks.f_50681_ || b == Blocks.f_50680_
                || b == Blocks.f_50715_ || b == Blocks.f_50081_ || b == Blocks.f_50082_;
    }

    /** A block terrain would plausibly be made of: air, fluids, plants, the natural-family tags,
     *  the Forge terrain tags and a list of further natural blocks. See {@link #isPlayerBuilt}. */
    public static boolean isNaturalBlock(BlockState st) {
        return st.m_60795_() || !st.m_60819_().m_76178_()
                || isPlant(st) || st.m_204336_(BlockTags.f_144274_)
                || st.m_204336_(BlockTags.f_13029_) || st.m_204336_(BlockTags.f_13106_)
                || st.m_204336_(BlockTags.f_13035_) || st.m_204336_(BlockTags.f_144279_)
                || st.m_204336_(BlockTags.f_13047_) || st.m_204336_(BlockTags.f_13061_)
                || st.m_204336_(BlockTags.f_13062_) || st.m_204336_(BlockTags.f_198156_)
                || st.m_204336_(BlockTags.f_13077_) || st.m_204336_(BlockTags.f_13051_)
                || st.m_204336_(BlockTags.f_13078_)
                || st.m_204336_(Tags.Blocks.STONE) || st.m_204336_(Tags.Blocks.COBBLESTONE)
                || st.m_204336_(Tags.Blocks.ORES) || st.m_204336_(Tags.Blocks.GRAVEL)
                || st.m_204336_(Tags.Blocks.SAND) || st.m_204336_(Tags.Blocks.SANDSTONE)
                || st.m_204336_(Tags.Blocks.NETHERRACK) || st.m_204336_(Tags.Blocks.END_STONES)
                || st.m_204336_(Tags.Blocks.OBSIDIAN)
                || st.m_60713_(Blocks.f_50129_) || st.m_60713_(Blocks.f_152544_)
                || st.m_60713_(Blocks.f_220864_) || st.m_60713_(Blocks.f_220834_)
                || st.m_60713_(Blocks.f_50450_)
                || st.m_60713_(Blocks.f_50135_) || st.m_60713_(Blocks.f_50136_)
                || st.m_60713_(Blocks.f_50137_)
                || st.m_60713_(Blocks.f_152597_)
                || st.m_60713_(Blocks.f_50730_)
                || st.m_60713_(Blocks.f_152497_) || st.m_60713_(Blocks.f_152496_)
                || st.m_60713_(Blocks.f_152537_) || st.m_60713_(Blocks.f_152588_)
                || st.m_60713_(Blocks.f_152490_) || st.m_60713_(Blocks.f_152491_)
                || st.m_60713_(Blocks.f_220855_) || st.m_60713_(Blocks.f_220856_)
                || st.m_60713_(Blocks.f_220857_)
                || st.m_60713_(Blocks.f_50141_)
                || st.m_60713_(Blocks.f_50722_)
                || st.m_60713_(Blocks.f_50453_)
                || st.m_60713_(Blocks.f_50180_) || st.m_60713_(Blocks.f_50181_)
                || st.m_60713_(Blocks.f_50182_) || st.m_60713_(Blocks.f_50752_);
    }

    /** A block that is man-made, or not of a natural-terrain family, is presumed to be
     *  somebody's build. */
    public static boolean isPlayerBuilt(BlockState st) {
        // Anything not on the natural lists counts as built, so a block from an unknown family is
        // treated as somebody's build.
        return looksManMade(st) || !isNaturalBlock(st);
    }

    /** True when any of the 26 blocks around {@code pos} is player-built. */
    public static boolean nextToBuild(ServerLevel level, BlockPos pos) {
        for (BlockPos p : BlockPos.m_121940_(pos.m_7918_(-1, -1, -1), pos.m_7918_(1, 1, 1))) {
            if (p.equals(pos)) continue;
            // Air and fluids are natural, so empty or watery surroundings never count.
            if (isPlayerBuilt(level.m_8055_(p))) return true;
        }
        return false;
    }

    /** True when at least five loaded columns within {@code radius} of {@code anchor} carry a
     *  man-made block from their ground up to four blocks above it. */
    public static boolean footprintHasForeignBuild(ServerLevel level, BlockPos anchor, int radius) {
        int hits = 0;
        // The square is 2 * radius + 1 columns on a side. With radius 0 the single column can
        // never reach 5 hits.
        for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) {
            int x = anchor.m_123341_() + dx;
            int z = anchor.m_123343_() + dz;
            if (!isLoadedColumn(level, x, z)) continue;
            int surf = solidGroundY(level, x, z);
            // The scan covers the ground block itself and the four above it, five blocks per
            // column.
            for (int dy = 0; dy <= 4; dy++) {
                if (looksManMade(level.m_8055_(new BlockPos(x, surf + dy, z)))) {
                    // Each column counts once.
                    if (++hits >= 5) return true;
                    break;
                }
            }
        }
        return false;
    }

    /** Whether the chunk holding the column is loaded. */
    public static boolean isLoadedColumn(ServerLevel level, BlockPos col) {
        return level.m_46749_(col);
    }

    public static boolean isLoadedColumn(ServerLevel level, int x, int z) {
        // Only the chunk matters, so any Y in range will do; one above the minimum is used.
        return level.m_46749_(new BlockPos(x, level.m_141937_() + 1, z));
    }

    /** True when the block just above the column's ground holds a fluid. */
    public static boolean isSubmergedSite(ServerLevel level, int x, int z) {
        int y = solidGroundY(level, x, z);
        return !level.m_8055_(new BlockPos(x, y + 1, z)).m_60819_().m_76178_();
    }

    /** Fluid in the block just above the column's ground. */
    public static boolean wetColumn(ServerLevel level, int x, int z) {
        int g = solidGroundY(level, x, z);
        return !level.m_6425_(new BlockPos(x, g + 1, z)).m_76178_();
    }

    /**
     * Y of the column's ground: the highest block, starting below the
     * {@code MOTION_BLOCKING_NO_LEAVES} heightmap, that is not air, a plant,
     * a fluid or one of a few soft block kinds. Never goes lower than one
     * above the world's minimum height.
     */
    public static int solidGroundY(ServerLevel level, int x, int z) {
        // The heightmap gives the first free Y above the top block, so one is taken off to start
        // on the top block itself. When nothing above the floor qualifies, the floor Y is returned
        // unchecked.
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
        int floor = level.m_141937_() + 1;
        for (; y > floor; y--) {
            BlockState st = level.m_8055_(new BlockPos(x, y, z));
            if (!st.m_60795_() && !st.m_204336_(BlockTags.f_13106_)
                    && !st.m_204336_(BlockTags.f_13035_)
                    && !isPlant(st) && !st.m_60713_(Blocks.f_50125_)
                    && !st.m_60713_(Blocks.f_50127_)
                    && st.m_60819_().m_76178_()) break;
        }
        return y;
    }

    /**
     * Lift {@code base.y} to one above the HIGHEST ground under the w×d
     * footprint when it sits below that. It never lowers {@code base.y}.
     */
    public static BlockPos liftToFootprintGround(ServerLevel level, BlockPos base, int w, int d) {
        // Seeded BELOW base.y: a lone rise of exactly base.y must still lift.
        int maxGround = base.m_123342_() - 1;
        for (int x = 0; x < w; x++) {
            for (int z = 0; z < d; z++) {
                int g = solidGroundY(level, base.m_123341_() + x, base.m_123343_() + z);
                if (g > maxGround) maxGround = g;
            }
        }
        // With base y 64 and all ground at 63, the floor is 64 and base is kept. One column at 64
        // lifts the floor to 65. A w or d of zero returns base.
        int floorY = maxGround + 1;
        return floorY > base.m_123342_() ? new BlockPos(base.m_123341_(), floorY, base.m_123343_()) : base;
    }

    // ---------- survey / clearing ----------

    /** Ticks to break {@code st} with {@code tool}: tool speed over hardness, slower when the
     *  block needs a proper tool that {@code tool} isn't, kept between 6 and 400 ticks.
     *  Unbreakable blocks answer {@link Integer#MAX_VALUE}. */
    public static int breakTicks(BlockGetter level, BlockPos pos, BlockState st, ItemStack tool) {
        float hardness = st.m_60800_(level, pos);
        // Negative hardness marks an unbreakable block. MAX_VALUE is returned so that callers can
        // test for it.
        if (hardness < 0) return Integer.MAX_VALUE;
        float speed = tool == null ? 1f : tool.m_41691_(st);
        // A speed of zero or less counts as 1, which keeps the division finite.
        if (speed <= 0) speed = 1f;
        boolean canHarvest = !st.m_60834_() || (tool != null && tool.m_41735_(st));
        // Hardness is held to at least 0.05 so that a zero-hardness block does not divide by zero.
        // With hardness 1.5, speed 1 and a harvestable block, the rate is 1/1.5/30 per tick, which
        // gives 45 ticks. The same block unharvestable gives 150 ticks. Hardness 0 gives 2 ticks,
        // raised to the floor of 6.
        float perTick = speed / Math.max(0.05f, hardness) / (canHarvest ? 30f : 100f);
        int ticks = (int) Math.ceil(1f / perTick);
        return Math.max(6, Math.min(ticks, 400));
    }

    /**
     * Break ticks adjusted for the breaker. A PlayerMimic with empty hands that may dig stone
     * bare-handed counts as holding a tool, and its time is scaled by its
     * {@link PlayerMimic#workTimeFactor()} with a floor of 3 ticks. Other breakers get the
     * plain time.
     */
    public static int breakTicks(BlockGetter level, BlockPos pos, BlockState st, ItemStack tool, LivingEntity breaker) {
        if (breaker instanceof com.lannoto.insanitywithothers.common.entity.PlayerMimic m) {
            if ((tool == null || tool.m_41619_()) && st.m_204336_(net.minecraft.tags.BlockTags.f_13061_)
                    && com.lannoto.insanitywithothers.common.entity.social.MimicTradeBonus.minerBareHandsStone(
                    com.lannoto.insanitywithothers.common.entity.social.MimicTradeBonus.Who.of(m))) {
                // Bare-handed stone digging is timed as if the mimic held this item.
                tool = new ItemStack(net.minecraft.world.item.Items.f_42385_);
            }
            int base = breakTicks(level, pos, st, tool);
            // The unbreakable marker is passed through unscaled, so the factor cannot turn it into
            // a finite time.
            if (base == Integer.MAX_VALUE) return base;
            // A base of 45 ticks with a factor of 0.5 gives 22.5, rounded to 23. The floor here is
            // 3, below the plain floor of 6.
            return Math.max(3, (int) Math.round(base * m.workTimeFactor()));
        }
        return breakTicks(level, pos, st, tool);
    }

    /**
     * True when any column of the w×d footprint has a fluid in its
     * {@code MOTION_BLOCKING_NO_LEAVES} surface block or the block below it.
     */
    public static boolean footprintHasLiquid(ServerLevel level, BlockPos corner, int w, int d) {
        for (int x = 0; x < w; x++) {
            for (int z = 0; z < d; z++) {
                BlockPos surface = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        corner.m_7918_(x, 0, z));
                // The heightmap position is the first free block above the top. Fluids stop that
                // heightmap, so a water surface is the block just below, which dy = -1 covers.
                for (int dy = 0; dy >= -1; dy--) {
                    if (!level.m_8055_(surface.m_7918_(0, dy, 0)).m_60819_().m_76178_()) return true;
                }
            }
        }
        return false;
    }

    /**
     * {@code origin} when its footprint is dry, else the nearest corner on
     * the first square ring around {@code origin} whose footprint stays dry,
     * or {@code null} when every ring within {@code maxShift} is wet.
     */
    public static BlockPos shiftOffWater(ServerLevel level, BlockPos origin, int w, int d, int maxShift) {
        if (!footprintHasLiquid(level, origin, w, d)) return origin;
        for (int r = 1; r <= maxShift; r++) {
            // Nearest dry candidate on this ring.
            BlockPos best = null;
            double bestDist = Double.MAX_VALUE;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Only cells at exactly distance r on the larger axis are candidates, since
                    // inner rings were tried already. With maxShift 0, a wet origin gives null.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue; // ring r only
                    BlockPos cand = origin.m_7918_(dx, 0, dz);
                    if (!footprintHasLiquid(level, cand, w, d)) {
                        double dist = dx * dx + dz * dz;
                        // Squared distance decides, and ties keep the first found, scanning dx and
                        // then dz from the negative side. On ring 1, (0,1) at 1 beats (1,1) at 2.
                        if (dist < bestDist) { bestDist = dist; best = cand; }
                    }
                }
            }
            if (best != null) return best;
        }
        return null;
    }

    /**
     * A footprint origin within {@code maxShift} of {@code origin} that needs much less foundation
     * fill. {@code origin} is kept when it needs at most {@link #DROP_FILL_OK} blocks, or when no
     * dry, loaded candidate clear of other mimics' plots needs under 70% of its fill.
     */
    public static BlockPos shiftOffDrop(ServerLevel level, PlayerMimic self, BlockPos origin, int w, int d,
                                        int maxShift) {
        // The grid has maxShift extra columns on each side. That keeps index ci = dx + maxShift,
        // plus w - 1, inside it for every dx in range.
        int gw = w + 2 * maxShift, gd = d + 2 * maxShift;
        int x0 = origin.m_123341_() - maxShift, z0 = origin.m_123343_() - maxShift;
        // Ground heights of the whole search area; MIN_VALUE marks an unloaded chunk.
        int[][] ground = new int[gw][gd];
        for (int i = 0; i < gw; i++) {
            for (int j = 0; j < gd; j++) {
                int x = x0 + i, z = z0 + j;
                ground[i][j] = level.m_7232_(x >> 4, z >> 4) ? solidGroundY(level, x, z) : Integer.MIN_VALUE;
            }
        }
        // The current spot is measured against its own Y, with every column raised to origin.y -
        // 1. No cap is passed, so the full amount is counted.
        int here = fillFor(ground, maxShift, maxShift, w, d, origin.m_123342_(), Integer.MAX_VALUE);
        // A site needing at most DROP_FILL_OK blocks is kept without looking at any other spot.
        if (here <= DROP_FILL_OK) return origin;
        BlockPos best = origin;
        int bestFill = here;
        double bestDist = 0.0;
        for (int dx = -maxShift; dx <= maxShift; dx++) {
            for (int dz = -maxShift; dz <= maxShift; dz++) {
                if (dx == 0 && dz == 0) continue;
                int ci = dx + maxShift, cj = dz + maxShift;
                int maxG = Integer.MIN_VALUE;
                boolean unloaded = false;
                // One unloaded column rules out the whole candidate rather than guessing its
                // height.
                for (int i = ci; i < ci + w && !unloaded; i++) {
                    for (int j = cj; j < cj + d; j++) {
                        if (ground[i][j] == Integer.MIN_VALUE) { unloaded = true; break; }
                        maxG = Math.max(maxG, ground[i][j]);
                    }
                }
                if (unloaded) continue;
                int floorY = maxG + 1;
                // A candidate is measured against its own highest column, so it never needs
                // digging. Passing bestFill as the cap lets fillFor stop early once the candidate
                // cannot win.
                int f = fillFor(ground, ci, cj, w, d, floorY, bestFill);
                double dist = dx * dx + dz * dz;
                // Less fill wins; equal fill only replaces an earlier candidate that lies farther out.
                boolean better = f < bestFill || (f == bestFill && best != origin && dist < bestDist);
                if (!better) continue;
                BlockPos cand = new BlockPos(origin.m_123341_() + dx, floorY, origin.m_123343_() + dz);
                // The liquid and plot tests only run for candidates that would win, which keeps
                // them off most of the grid.
                if (footprintHasLiquid(level, cand, w, d)) continue;
                // Only the four corners are tested against other mimics' plots. With a null self,
                // no plot test is made.
                if (self != null && (isInsideOtherMimicFootprint(level, self, cand)
                        || isInsideOtherMimicFootprint(level, self, cand.m_7918_(w - 1, 0, d - 1))
                        || isInsideOtherMimicFootprint(level, self, cand.m_7918_(w - 1, 0, 0))
                        || isInsideOtherMimicFootprint(level, self, cand.m_7918_(0, 0, d - 1)))) continue;
                best = cand;
                bestFill = f;
                bestDist = dist;
            }
        }
        // Switches only for a real gain: the best fill must be under 70% of the current one. With
        // here = 40, a spot needing 27 moves the site and one needing 28 keeps it.
        if (bestFill * 10 < here * 7) return best;
        IWOMod.LOGGER.info("[Build] {} needs {} block(s) of foundation at {}; the best spot within {} needs {}{} \u2014 staying",
                self == null ? "?" : self.getLogName(), Integer.valueOf(here), origin.m_123344_(),
                Integer.valueOf(maxShift), Integer.valueOf(bestFill),
                best == origin ? " (every other spot was water, unloaded or somebody's plot)" : "");
        return origin;
    }

    /** Fill blocks (at most 8 per column) to bring the w×d area at ({@code ci}, {@code cj}) of
     *  {@code ground} up to {@code floorY - 1}; stops counting once past {@code cap}. */
    private static int fillFor(int[][] ground, int ci, int cj, int w, int d, int floorY, int cap) {
        int n = 0;
        for (int i = ci; i < ci + w; i++) {
            for (int j = cj; j < cj + d; j++) {
                // Each column adds floorY - 1 - ground, never below zero and at most 8. With
                // floorY 70, ground 66 adds 3, and ground 60 adds 8, not 9.
                n += Math.min(8, Math.max(0, floorY - 1 - ground[i][j]));
                // Returns a partial sum once past cap, because the caller only needs to know it
                // lost.
                if (n > cap) return n;
            }
        }
        return n;
    }

    /** Shows the crack stage for {@code ticks} of {@code need} and plays a quiet hit sound every
     *  fourth tick. */
    public static void showBreakProgress(ServerLevel level, Mob digger, BlockPos pos, BlockState st, int ticks,
                                         int need) {
        // The stage is 10 * ticks / need, capped at 9 and computed in long so it cannot overflow.
        // 45 of 90 ticks gives stage 5. Negative ticks give 0, and a need of 0 or less divides by
        // 1.
        int stage = (int) Math.min(9L, 10L * Math.max(0, ticks) / Math.max(1, need));
        level.m_6801_(digger.m_19879_(), pos, stage);
        // The sound plays on ticks 1, 5, 9 and so on, so the first tick of a dig is heard.
        if (ticks % 4 == 1) {
            level.m_5594_(null, pos, st.m_60827_().m_56778_(), SoundSource.BLOCKS, 0.25f,
                    st.m_60827_().m_56774_() * 0.5f);
        }
    }

    public static void clearBreakProgress(ServerLevel level, Mob digger, BlockPos pos) {
        // Stage -1 removes the crack overlay shown for this digger.
        level.m_6801_(digger.m_19879_(), pos, -1);
    }

    /** Scaffold block matching the first non-air block up to three below {@code at}; the default
     *  scaffold block otherwise. */
    public static Block scaffoldMaterial(ServerLevel level, BlockPos at) {
        // Only the first non-air block within three below decides. A block of any other kind ends
        // the search with the default.
        for (int dy = 1; dy <= 3; dy++) {
            BlockState below = level.m_8055_(at.m_6625_(dy));
            if (below.m_60795_()) continue;
            if (below.m_60713_(Blocks.f_49993_) || below.m_60713_(Blocks.f_50394_)
                    || below.m_60713_(Blocks.f_50473_)) return Blocks.f_50394_;
            if (below.m_204336_(BlockTags.f_13029_) || below.m_60713_(Blocks.f_50062_)
                    || below.m_60713_(Blocks.f_50471_)) return Blocks.f_50062_;
            break;
        }
        return Blocks.f_50493_;
    }

    public static boolean isScaffoldMaterial(BlockState st) {
        return BuildMaterials.isEarthBlock(st.m_60734_()) || st.m_60713_(Blocks.f_50493_)
                || st.m_60713_(Blocks.f_50546_) || st.m_60713_(Blocks.f_50440_)
                || st.m_60713_(Blocks.f_50599_) || st.m_60713_(Blocks.f_50195_)
                || st.m_60713_(Blocks.f_152481_) || st.m_60713_(Blocks.f_50062_)
                || st.m_60713_(Blocks.f_50394_);
    }

    public static final Block[] FARM_CROPS = {Blocks.f_50092_, Blocks.f_50249_, Blocks.f_50250_, Blocks.f_50444_};

    /** A crop block at a random young age (0 to 2, capped at its max age). */
    public static BlockState cropState(Block crop, RandomSource rng) {
        if (crop instanceof CropBlock c) {
            // A roll of 2 on a crop whose max age is 7 gives age 2. Non-crop blocks get their
            // default state.
            int age = Math.min(rng.m_188503_(3), c.m_7419_());
            return c.m_52289_(age);
        }
        return crop.m_49966_();
    }

    public static Block cropForBand(int band, int offset) {
        // floorMod keeps the index in range for negative bands: band -1 with offset 0 picks index
        // 3.
        return FARM_CROPS[Math.floorMod(band + offset, FARM_CROPS.length)];
    }

    /** True when {@code pos} is a stair tread of a faction's mine within 32 blocks. */
    public static boolean isStructure(ServerLevel level, BlockPos pos) {
        FactionManager mgr = FactionManager.get(level);
        for (Faction f : mgr.getAllFactions()) {
            VillagePlan.Plot plot = mgr.mineBuilding(f);
            // A squared distance over 1024 means more than 32 blocks from the mine plot's origin.
            // Factions without a mine plot are skipped.
            if (plot == null || pos.m_123331_(plot.origin()) > 1024.0) continue;
            for (BlockPos tread : BuildingGenerator.mineStairTreads(plot.origin())) {
                if (tread.equals(pos)) return true;
            }
        }
        return false;
    }

    public static boolean isStarterShackBlock(BlockState st) {
        Block b = st.m_60734_();
        return b == Blocks.f_50493_ || b == Blocks.f_50546_ || b == Blocks.f_49992_ || b == Blocks.f_50062_
                || st.m_204336_(BlockTags.f_13106_) || st.m_204336_(BlockTags.f_13090_)
                || st.m_204336_(BlockTags.f_13097_) || st.m_204336_(BlockTags.f_13096_)
                || st.m_204336_(BlockTags.f_13095_) || st.m_204336_(BlockTags.f_13098_)
                || b == Blocks.f_50185_ || b == Blocks.f_152498_ || b == Blocks.f_50091_
                || st.m_204336_(BlockTags.f_13038_) || st.m_204336_(BlockTags.f_13068_)
                || st.m_204336_(BlockTags.f_13067_);
    }

    /** The container at {@code pos} when it is real storage: not a work block, not on the
     *  never-storage list and with at least {@link #STORAGE_MIN_SLOTS} slots. */
    public static Container storageAt(LevelAccessor level, BlockPos pos) {
        BlockEntity be = level.m_7702_(pos);
        // A block entity that is not a Container is tried through the item-handler adapter.
        Container c = be instanceof Container direct ? direct : ItemHandlerContainer.of(be);
        if (c == null) return null;
        // Work blocks are refused even when they expose enough slots.
        if (be instanceof AbstractFurnaceBlockEntity || be instanceof HopperBlockEntity
                || be instanceof DispenserBlockEntity || be instanceof BrewingStandBlockEntity
                || be instanceof JukeboxBlockEntity || be instanceof CampfireBlockEntity
                || be instanceof ChiseledBookShelfBlockEntity) return null;
        ResourceLocation id = ForgeRegistries.BLOCK_ENTITY_TYPES.getKey(be.m_58903_());
        if (id != null && NEVER_STORAGE.contains(id.toString())) return null;
        // Containers with fewer than 18 slots never count as storage.
        return c.m_6643_() >= STORAGE_MIN_SLOTS ? c : null;
    }

    private static final Set<String> NEVER_STORAGE = Set.of("farmersdelight:basket");
    private static final int STORAGE_MIN_SLOTS = 18;
    public static final int REACH_UP = 5;

    public static boolean isProtectedBlock(BlockState state) {
        Block b = state.m_60734_();
        return state.m_204336_(BlockTags.f_13038_) || b == Blocks.f_50087_ || b == Blocks.f_50091_
                || b == Blocks.f_50094_ || b == Blocks.f_50078_ || b == Blocks.f_50081_ || b == Blocks.f_50082_;
    }

    /** The allowed wood the mimic holds most of (a log counts as four planks); without any, its
     *  style's wood, or oak. */
    public static MimicStyle.WoodType chooseBuildWood(PlayerMimic npc) {
        MimicInventory inv = npc.getInventory();
        MimicStyle.WoodType best = null;
        int bestCount = 0;
        if (inv != null) {
            for (MimicStyle.WoodType wt : MimicStyle.WoodType.values()) {
                if (!wt.allowedFor(npc)) continue;
                // 2 planks and 3 logs count as 14. Only a larger count replaces the best, so ties
                // keep the wood that comes first among the values.
                int c = inv.count(wt.planks.m_5456_()) + inv.count(wt.log.m_5456_()) * 4;
                if (c > bestCount) { bestCount = c; best = wt; }
            }
        }
        // best stays null when no allowed wood has any count, and also when the inventory is null.
        if (best != null) return best;
        MimicStyle st = npc.getStyle();
        return st != null ? st.wood() : MimicStyle.WoodType.OAK;
    }

    /** Opens closed wooden doors and fence gates around the mob's feet; a gate stays shut while
     *  an animal is within three blocks of it. */
    public static void openNearbyDoors(ServerLevel level, Mob npc, int radius) {
        BlockPos center = npc.m_20183_();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // Only the feet level and the one above are scanned.
                for (int dy = 0; dy <= 1; dy++) {
                    BlockPos pos = center.m_7918_(dx, dy, dz);
                    BlockState st = level.m_8055_(pos);
                    if (st.m_60734_() instanceof DoorBlock door && st.m_204336_(BlockTags.f_13095_)
                            && !st.m_61143_(BlockStateProperties.f_61446_)) {
                        door.m_153165_(npc, level, st, pos, true);
                        // Only PlayerMimics record the doors they opened.
                        if (npc instanceof PlayerMimic m) m.rememberOpenedDoor(pos);
                    }
                    if (st.m_60734_() instanceof FenceGateBlock
                            && !st.m_61143_(BlockStateProperties.f_61446_)
                            && !penningSomething(level, pos)) {
                        // A gate is opened by setting its open property directly, and its sound is
                        // then played separately.
                        level.m_7731_(pos, st.m_61124_(BlockStateProperties.f_61446_, true), 10);
                        level.m_5594_(null, pos, SoundEvents.f_11873_, SoundSource.BLOCKS, 1f, 1f);
                    }
                }
            }
        }
    }

    private static boolean penningSomething(ServerLevel level, BlockPos gate) {
        // Any Animal in a box reaching three blocks beyond the gate keeps it shut, whether it is
        // penned or not.
        return !level.m_45976_(Animal.class, new AABB(gate).m_82400_(3.0)).isEmpty();
    }

    public static Block fenceGateFor(MimicStyle.WoodType wood) {
        return wood == null ? Blocks.f_50192_ : wood.fenceGate();
    }

    public static Block penFenceFor(MimicStyle.WoodType wood) {
        if (wood == null) return Blocks.f_50132_;
        // A compat fence wins; the style's own fence is used only when compat gives none.
        Block rail = ModCompat.penFenceFor(wood);
        return rail != null ? rail : wood.fence;
    }

    // ---------- climbing ----------

    public static final class PillarState {
        public BlockPos jumpedFrom = null;
        public int timer = 0;
        public int blockedAttempts = 0;
        public int noRiseCycles = 0;
        public int relocateTicks = 0;
    }

    /** One tick of pillaring up: jump every {@code interval} ticks and, once risen, place a
     *  scaffold block where the feet were. Returns whether a block was placed. */
    public static boolean tickPillarClimb(ServerLevel level, Mob npc, PillarState pillar, List<BlockPos> scaffoldOut,
                                          int interval) {
        BlockPos feet = npc.m_20183_();
        if (pillar.jumpedFrom != null) {
            // Rising above the start means the jump worked. The vacated cell gets scaffold only if
            // it is air or replaceable, and the counters reset either way.
            if (feet.m_123342_() > pillar.jumpedFrom.m_123342_()) {
                BlockState st = level.m_8055_(pillar.jumpedFrom);
                boolean placed = false;
                if (st.m_60795_() || st.m_247087_()) {
                    level.m_7731_(pillar.jumpedFrom, scaffoldMaterial(level, pillar.jumpedFrom).m_49966_(), 3);
                    scaffoldOut.add(pillar.jumpedFrom);
                    placed = true;
                }
                pillar.jumpedFrom = null;
                pillar.blockedAttempts = 0;
                pillar.noRiseCycles = 0;
                return placed;
            }
            // A pending jump waits until the mob lands.
            if (npc.m_20096_()) {
                // Landed without rising: note whether a solid block over the head is in the way.
                pillar.jumpedFrom = null;
                BlockState aboveSt = level.m_8055_(feet.m_6630_(2));
                // The block two above the feet is the one over the head.
                boolean blockedByStructure = !aboveSt.m_60795_() && !aboveSt.m_247087_()
                        && !isClearableObstacle(aboveSt);
                pillar.blockedAttempts = blockedByStructure ? pillar.blockedAttempts + 1 : 0;
                pillar.noRiseCycles++;
            }
            return false;
        }
        // The timer only advances while no jump is pending. With interval 10 the mob jumps on
        // every 10th such tick, and an interval of 1 or less jumps whenever it is on the ground.
        if (++pillar.timer < interval) return false;
        pillar.timer = 0;
        // In the air the timer is still reset but no jump starts, so the next try waits a full
        // interval.
        if (npc.m_20096_()) {
            pillar.jumpedFrom = feet.m_7949_();
            npc.m_21569_().m_24901_();
        }
        return false;
    }

    public static boolean climbIsStuckBlocked(PillarState pillar) {
        // Two landings in a row under a solid, non-clearable block.
        return pillar.blockedAttempts >= 2;
    }

    public static boolean climbIsGoingNowhere(PillarState pillar) {
        // Four landings without rising since the last rise.
        return pillar.noRiseCycles >= 4;
    }

    public static final class StaircaseState {
        public BlockPos jumpedFrom = null;
        public int timer = 0;
        public int blockedAttempts = 0;
    }

    /** Like {@link #tickPillarClimb}, but each jump also steps one block toward {@code target},
     *  leaving a staircase of scaffold behind. */
    public static boolean tickStaircaseClimb(ServerLevel level, Mob npc, StaircaseState stair, BlockPos target,
                                             List<BlockPos> scaffoldOut, int interval) {
        BlockPos feet = npc.m_20183_();
        if (stair.jumpedFrom != null) {
            if (feet.m_123342_() > stair.jumpedFrom.m_123342_()) {
                BlockState st = level.m_8055_(stair.jumpedFrom);
                boolean placed = false;
                if (st.m_60795_() || st.m_247087_()) {
                    level.m_7731_(stair.jumpedFrom, scaffoldMaterial(level, stair.jumpedFrom).m_49966_(), 3);
                    scaffoldOut.add(stair.jumpedFrom);
                    placed = true;
                }
                stair.jumpedFrom = null;
                stair.blockedAttempts = 0;
                return placed;
            }
            if (npc.m_20096_()) {
                stair.jumpedFrom = null;
                BlockState aboveSt = level.m_8055_(feet.m_6630_(2));
                boolean blockedByStructure = !aboveSt.m_60795_() && !aboveSt.m_247087_()
                        && !isClearableObstacle(aboveSt);
                stair.blockedAttempts = blockedByStructure ? stair.blockedAttempts + 1 : 0;
            }
            return false;
        }
        if (++stair.timer < interval) return false;
        stair.timer = 0;
        if (npc.m_20096_()) {
            // dx and dz are each -1, 0 or 1, so a step can be diagonal. With the feet already in
            // the target column, this climbs straight up.
            int dx = Integer.compare(target.m_123341_(), feet.m_123341_());
            int dz = Integer.compare(target.m_123343_(), feet.m_123343_());
            if (dx != 0 || dz != 0) {
                // Aims at the middle of the neighbouring cell, at the current feet height.
                npc.m_21573_().m_26519_(feet.m_123341_() + dx + 0.5, feet.m_123342_(), feet.m_123343_() + dz + 0.5, 1.0);
            }
            stair.jumpedFrom = feet.m_7949_();
            npc.m_21569_().m_24901_();
        }
        return false;
    }

    public static boolean staircaseStuckBlocked(StaircaseState stair) {
        return stair.blockedAttempts >= 2;
    }

    // ---------- placing reach ----------

    public static boolean canPlaceFrom(ServerLevel level, BlockPos feet, BlockPos target) {
        return canPlaceFrom(level, feet, target, REACH_UP);
    }

    public static boolean canPlaceFrom(ServerLevel level, BlockPos feet, BlockPos target, int reachUp) {
        // Only height is compared, and horizontal distance is not checked. Any target no more than
        // reachUp above the feet passes.
        return target.m_123342_() - feet.m_123342_() <= reachUp;
    }

    public static int scaffoldCapY(int planTopY) {
        return planTopY + 2;
    }

    /** Steps of a straight ramp from {@code groundY} up to one block under reach of {@code target},
     *  running along the main axis on the house-center side of the target. Empty when the target
     *  is already in reach from the ground. */
    public static List<BlockPos> planRamp(BlockPos target, BlockPos origin, int width, int depth, int groundY) {
        List<BlockPos> ramp = new ArrayList<>();
        // The top step stands one block below reach. A target at y 80 gives topStepY 74, and with
        // groundY 70 there are 5 steps at Y 70 to 74.
        int topStepY = target.m_123342_() - REACH_UP - 1;
        int steps = topStepY - groundY + 1;
        if (steps <= 0) return ramp;
        int cx = origin.m_123341_() + width / 2;
        int cz = origin.m_123343_() + depth / 2;
        int ddx = target.m_123341_() - cx;
        int ddz = target.m_123343_() - cz;
        // dx and dz point from the house center toward the target, and each step lies at the
        // target plus that direction times dist. The ramp therefore runs outward past the target,
        // with its lowest step farthest away.
        int dx = Integer.signum(ddx);
        int dz = Integer.signum(ddz);
        if (dx == 0 && dz == 0) dx = 1;
        // Only the axis with the larger offset is kept, and ties go to X. A target at the center
        // gets +X.
        if (Math.abs(ddx) >= Math.abs(ddz)) dz = 0;
        else dx = 0;
        if (dx == 0 && dz == 0) dx = 1;
        for (int i = 0; i < steps; i++) {
            int dist = steps - i;
            ramp.add(new BlockPos(target.m_123341_() + dx * dist, groundY + i, target.m_123343_() + dz * dist));
        }
        return ramp;
    }

    /** A standable spot within 3 blocks sideways and 5 below {@code target} (not under
     *  {@code minY}), preferring the closest and highest; {@code null} when none. */
    public static BlockPos findPerch(ServerLevel level, BlockPos target, int minY) {
        BlockPos best = null;
        int bestScore = Integer.MAX_VALUE;
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                // The target's own column is never a perch.
                if (dx == 0 && dz == 0) continue;
                int x = target.m_123341_() + dx;
                int z = target.m_123343_() + dz;
                // Highest standable spot of this column.
                for (int y = target.m_123342_(); y >= minY && target.m_123342_() - y <= 5; y--) {
                    BlockPos foot = new BlockPos(x, y, z);
                    if (!standable(level, foot)) continue;
                    // The score is the sideways Manhattan distance plus the drop; one block east
                    // and two down scores 3. Ties keep the first spot found.
                    int score = Math.abs(dx) + Math.abs(dz) + (target.m_123342_() - y);
                    if (score < bestScore) { bestScore = score; best = foot; }
                    break;
                }
            }
        }
        return best;
    }

    private static boolean standable(ServerLevel level, BlockPos foot) {
        BlockPos below = foot.m_7495_();
        // Needs a sturdy top face below and air in both the body and head cells. canStandAt tests
        // collision shapes instead and turns furniture away.
        return level.m_8055_(below).m_60783_(level, below, Direction.UP) && level.m_8055_(foot).m_60795_()
                && level.m_8055_(foot.m_7494_()).m_60795_();
    }

    /** Collision floor that is not furniture, with room for body and head. */
    public static boolean canStandAt(ServerLevel level, BlockPos foot) {
        BlockPos below = foot.m_7495_();
        BlockState floor = level.m_8055_(below);
        // An empty collision shape below means there is nothing to stand on.
        if (floor.m_60812_(level, below).m_83281_()) return false;
        if (isFurniture(floor)) return false;
        return level.m_8055_(foot).m_60812_(level, foot).m_83281_()
                && level.m_8055_(foot.m_7494_()).m_60812_(level, foot.m_7494_()).m_83281_();
    }

    public static boolean isFurniture(BlockState st) {
        Block b = st.m_60734_();
        return b instanceof ChestBlock || b instanceof BarrelBlock || b instanceof EnderChestBlock
                || b instanceof ShulkerBoxBlock || b instanceof HopperBlock
                || b instanceof AbstractFurnaceBlock || b instanceof DispenserBlock
                || b instanceof AnvilBlock || b instanceof EnchantmentTableBlock
                || b instanceof BrewingStandBlock || b instanceof CraftingTableBlock
                || b instanceof BedBlock;
    }

    /** Steps going down diagonally in {@code dir} until one rests on solid ground; {@code null}
     *  when a step hits fluid, a protected block, blocked headroom or a solid block, or when no
     *  step was found. */
    public static List<BlockPos> planStairsDown(ServerLevel level, BlockPos feet, Direction dir, int maxSteps) {
        List<BlockPos> steps = new ArrayList<>();
        for (int i = 1; i <= maxSteps; i++) {
            // Step i lies i blocks along dir and i blocks down.
            BlockPos step = feet.m_5484_(dir, i).m_6625_(i);
            BlockState st = level.m_8055_(step);
            if (!st.m_60819_().m_76178_()) return null;
            if (isProtectedBlock(st)) return null;
            // Both the body and head cells above the step must be open.
            for (int dy = 1; dy <= 2; dy++) {
                BlockState head = level.m_8055_(step.m_6630_(dy));
                if (!head.m_60795_() && !head.m_247087_() && !head.m_204336_(BlockTags.f_13035_) && !isPlant(head)) {
                    return null;
                }
            }
            BlockState below = level.m_8055_(step.m_7495_());
            // This check comes before the step's own block is judged. The final step may therefore
            // be a solid block, as long as what is under it is solid and dry.
            if (!below.m_60795_() && below.m_280296_() && below.m_60819_().m_76178_()) {
                steps.add(step.m_7949_());
                break;
            }
            // Intermediate steps must be open, since there is no floor under them yet.
            if (!st.m_60795_() && !st.m_247087_() && !isPlant(st)) return null;
            steps.add(step.m_7949_());
        }
        // Reaching maxSteps without a floor still returns the steps so far. A maxSteps of zero or
        // less gives null.
        return steps.isEmpty() ? null : steps;
    }

    /** Steps going up diagonally in {@code dir} until one stands free on a solid block;
     *  {@code null} when a protected block or fluid is in the way, or when no step was found. */
    public static List<BlockPos> planStairsUp(ServerLevel level, BlockPos feet, Direction dir, int maxSteps) {
        List<BlockPos> steps = new ArrayList<>();
        for (int i = 1; i <= maxSteps; i++) {
            // Step i lies i blocks along dir and i blocks up.
            BlockPos stand = feet.m_5484_(dir, i).m_6630_(i);
            BlockState body = level.m_8055_(stand);
            BlockState head = level.m_8055_(stand.m_7494_());
            BlockState under = level.m_8055_(stand.m_7495_());
            if (isProtectedBlock(body) || isProtectedBlock(head) || isProtectedBlock(under)) return null;
            if (!body.m_60819_().m_76178_() || !head.m_60819_().m_76178_()) return null;
            // A step is added before it is judged. The list ends on the first free step over solid
            // ground, or at maxSteps with blocked steps included.
            steps.add(stand.m_7949_());
            boolean solidStep = under.m_280296_() && under.m_60819_().m_76178_();
            boolean openBody = body.m_60795_() || body.m_247087_() || isPlant(body);
            boolean openHead = head.m_60795_() || head.m_247087_() || isPlant(head);
            if (solidStep && openBody && openHead) break;
        }
        return steps.isEmpty() ? null : steps;
    }

    /** Places {@code bed} at {@code pos} and its other half beside it; returns the other half's position. */
    public static BlockPos placeBedPair(ServerLevel level, BlockPos pos, BlockState bed) {
        Direction facing = bed.m_61143_(BedBlock.f_54117_);
        BedPart part = bed.m_61143_(BedBlock.f_49440_);
        // A foot half puts the other half one block in the facing direction, and a head half one
        // block against it. Both halves are set with flag 2 over whatever is there.
        BlockPos other = pos.m_121945_(part == BedPart.FOOT ? facing : facing.m_122424_());
        BlockState otherState = bed.m_61124_(BedBlock.f_49440_, part == BedPart.FOOT ? BedPart.HEAD : BedPart.FOOT);
        level.m_7731_(pos, bed, 2);
        level.m_7731_(other, otherState, 2);
        return other;
    }

    /** One step of bridging toward {@code target} along the longer axis: clears soft blocks ahead,
     *  puts scaffold under the next cell when it has no footing and walks onto it. Does nothing
     *  above {@code maxFeetY} or once level with the target column. */
    public static void tickBridgeToward(ServerLevel level, Mob npc, BlockPos target, List<BlockPos> scaffoldOut,
                                        int maxFeetY) {
        BlockPos feet = npc.m_20183_();
        if (feet.m_123342_() > maxFeetY) return;
        int dx = Integer.compare(target.m_123341_(), feet.m_123341_());
        int dz = Integer.compare(target.m_123343_(), feet.m_123343_());
        if (dx == 0 && dz == 0) return;
        // Moves along the axis with the larger distance, and ties go to X.
        BlockPos ahead = Math.abs(target.m_123341_() - feet.m_123341_())
                >= Math.abs(target.m_123343_() - feet.m_123343_()) ? feet.m_7918_(dx, 0, 0) : feet.m_7918_(0, 0, dz);
        for (int dy = 0; dy <= 1; dy++) {
            BlockPos cell = ahead.m_6630_(dy);
            BlockState st = level.m_8055_(cell);
            if (st.m_60795_() || isProtectedBlock(st)) continue;
            // Solid blocks that are neither replaceable nor clearable are left in place.
            if (!st.m_247087_() && !isClearableObstacle(st)) continue;
            if (st.m_204336_(BlockTags.f_13038_)) {
                IWOMod.LOGGER.warn("[Bed] {} cleared a BED at {},{},{} while making a step",
                        npc.m_7755_().getString(), Integer.valueOf(cell.m_123341_()),
                        Integer.valueOf(cell.m_123342_()), Integer.valueOf(cell.m_123343_()));
            }
            level.m_46961_(cell, false);
        }
        BlockPos support = ahead.m_7495_();
        BlockState supportSt = level.m_8055_(support);
        // Protected blocks are never replaced. An air, replaceable or fluid cell gets scaffold so
        // the next cell has footing.
        if (!isProtectedBlock(supportSt)
                && (supportSt.m_60795_() || supportSt.m_247087_() || !supportSt.m_60819_().m_76178_())) {
            level.m_7731_(support, scaffoldMaterial(level, support).m_49966_(), 3);
            scaffoldOut.add(support.m_7949_());
        }
        // The move target is the middle of the ahead cell, at the feet's height.
        npc.m_21573_().m_26519_(ahead.m_123341_() + 0.5, ahead.m_123342_(), ahead.m_123343_() + 0.5, 1.0);
    }

    /** First column from {@code from} toward the house center that is open from {@code minY} to
     *  {@code maxY}, at {@code minY}; the house center when none is. */
    public static BlockPos findOpenInteriorColumn(ServerLevel level, BlockPos from, BlockPos houseOrigin, int width,
                                                  int depth, int minY, int maxY) {
        int centerX = houseOrigin.m_123341_() + width / 2;
        int centerZ = houseOrigin.m_123343_() + depth / 2;
        int dx = Integer.signum(centerX - from.m_123341_());
        int dz = Integer.signum(centerZ - from.m_123343_());
        // Both axes can step at once, so the walk may be diagonal. A starting point at the center
        // walks toward +X.
        if (dx == 0 && dz == 0) dx = 1;
        BlockPos candidate = from;
        // A 7 by 5 house allows 9 steps.
        int maxSteps = Math.max(width, depth) + 2;
        for (int i = 0; i < maxSteps; i++) {
            candidate = candidate.m_7918_(dx, 0, dz);
            if (isColumnOpen(level, candidate, minY, maxY)) {
                return new BlockPos(candidate.m_123341_(), minY, candidate.m_123343_());
            }
        }
        // Falls back to the house center at minY without checking it.
        return new BlockPos(centerX, minY, centerZ);
    }

    private static boolean isColumnOpen(ServerLevel level, BlockPos pos, int minY, int maxY) {
        for (int y = minY; y <= maxY; y++) {
            BlockState st = level.m_8055_(new BlockPos(pos.m_123341_(), y, pos.m_123343_()));
            if (!st.m_60795_() && !st.m_247087_() && !isClearableObstacle(st)) return false;
        }
        return true;
    }

    // ---------- chests ----------

    /** A chest near the mimic's house (or itself), its extra houses, then the houses of nearby
     *  mimics whose chests it may use, nearest first; {@code null} when none. */
    public static BlockPos findFactionChest(PlayerMimic npc, int radius) {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return null;
        BlockPos own = npc.getHousePos() != null ? npc.getHousePos() : npc.m_20183_();
        // This search and every later one claims the chest it returns for npc.
        BlockPos found = scanForChest(level, own, radius, npc);
        if (found != null) return found;
        for (BlockPos extra : npc.getExtraHouses()) {
            found = scanForChest(level, extra, radius, npc);
            if (found != null) return found;
        }
        List<PlayerMimic> nearby = level.m_6443_(PlayerMimic.class, npc.m_20191_().m_82400_(64.0),
                m -> m != npc && chestAccessAllowed(level, npc, m));
        // Nearer mimics' houses are searched first, by squared distance.
        nearby.sort(Comparator.comparingDouble(npc::m_20280_));
        for (PlayerMimic mate : nearby) {
            BlockPos mateHome = mate.getHousePos();
            if (mateHome == null) continue;
            found = scanForChest(level, mateHome, radius, npc);
            if (found != null) return found;
        }
        return null;
    }

    /** Same faction, or factions allied both ways. */
    public static boolean chestAccessAllowed(ServerLevel level, PlayerMimic viewer, PlayerMimic owner) {
        FactionManager mgr = FactionManager.get(level);
        Faction vf = mgr.getFactionOf(viewer.m_20148_());
        Faction of = mgr.getFactionOf(owner.m_20148_());
        // A mimic without a faction on either side gets no access.
        if (vf == null || of == null) return false;
        if (vf.getId().equals(of.getId())) return true;
        // Alliance must be declared by both factions; a one-sided ally gets no access.
        return vf.isAlly(of.getId()) && of.isAlly(vf.getId());
    }

    private static BlockPos scanForChest(ServerLevel level, BlockPos origin, int radius) {
        return scanForChest(level, origin, radius, null);
    }

    /** Chests around {@code origin}; without an asker the first one found, otherwise the nearest
     *  free one, which is then taken for the asker. */
    private static BlockPos scanForChest(ServerLevel level, BlockPos origin, int radius, PlayerMimic asker) {
        List<BlockPos> found = new ArrayList<>();
        // The box spans from 2 below to 8 above the origin, and radius blocks sideways.
        for (BlockPos pos : BlockPos.m_121940_(origin.m_7918_(-radius, -2, -radius), origin.m_7918_(radius, 8, radius))) {
            if (!level.m_8055_(pos).m_60713_(Blocks.f_50087_)) continue;
            // Without an asker, the first chest in scan order is returned and nothing is claimed.
            if (asker == null) return pos.m_7949_();
            found.add(pos.m_7949_());
        }
        if (found.isEmpty()) return null;
        BlockPos pick = Workplaces.nearestFree(level, asker, found);
        // With an asker, the chosen chest is claimed for it, so this search has a side effect.
        Workplaces.take(level, pick, asker);
        return pick;
    }
}
