package com.lannoto.insanitywithothers.common.command;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.debug.MimicDebug;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.BuildMaterials;
import com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers;
import com.lannoto.insanitywithothers.common.entity.building.HouseDesign;
import com.lannoto.insanitywithothers.common.entity.building.HouseTier;
import com.lannoto.insanitywithothers.common.entity.building.MimicStyle;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.village.BuildingGenerator;
import com.lannoto.insanitywithothers.common.entity.village.BuildingSigns;
import com.lannoto.insanitywithothers.common.entity.village.BuildingType;
import com.lannoto.insanitywithothers.core.LevelConfig;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * ================================================================
 *  StructureSpawner
 * ================================================================
 *
 * A purely-static utility that wraps the HouseDesign generator with
 * level awareness. Handles block placement, damage variants, and the
 * optional "abandoned ruin" state for empty houses.
 * ================================================================
 */
public final class StructureSpawner {

    private StructureSpawner() {}

    // -----------------------------------------------------------------------
    //  Returned by placeHouse so callers know what was built
    // -----------------------------------------------------------------------

    public record HouseResult(BlockPos origin, int blocksPlaced, String tierName) {}

    // -----------------------------------------------------------------------
    //  Main entry point
    // -----------------------------------------------------------------------

    /**
     * Place a complete mimic house structure at the given origin.
     *
     * @param level   server level (placement authority)
     * @param origin  land-corner of the house floor. If the block here
     *                has no collision and the one below does, the origin
     *                moves down one block.
     * @param tier    size/quality tier
     * @param style   mimic style (null picks a random one)
     * @param role    mimic role (null defaults to BUILDER)
     * @param rng     random gen (for decoration choices, damage rolls)
     * @param damaged if true, apply random damage after placement
     * @return house result summary
     */
    public static HouseResult placeHouse(
            ServerLevel level,
            BlockPos    origin,
            HouseTier   tier,
            MimicStyle  style,
            MimicRole   role,
            RandomSource rng,
            boolean     damaged) {

        // Snap ground
        origin = onTheGround(level, origin);

        // Build plan via the biome-aware generator
        List<HouseDesign.PlaceStep> plan = housePlan(level, origin, tier, style, role, rng);

        // housePlan snaps again, starting from the already snapped origin. That second snap
        // changes nothing, because after a move the block at the origin has collision. The result
        // reports the snapped origin.
        int placed = applyPlan(level, plan, origin.m_123342_(), damaged, rng);

        return new HouseResult(origin, placed, tier.displayName);
    }

    /**
     * Moves down at most one block. An origin floating two or more blocks above the ground stays
     * where it is, and an origin inside a solid block is never raised.
     */
    private static BlockPos onTheGround(ServerLevel level, BlockPos o) {
        if (level.m_8055_(o).m_60812_(level, o).m_83281_()
                && !level.m_8055_(o.m_7495_()).m_60812_(level, o.m_7495_()).m_83281_()) {
            return o.m_7495_();
        }
        return o;
    }

    // -----------------------------------------------------------------------
    //  Biome-aware house generator
    // -----------------------------------------------------------------------

    /**
     * Build the placement plan for a house without placing it.
     * A null {@code style} picks a random one; a null {@code role}
     * defaults to BUILDER.
     */
    public static List<HouseDesign.PlaceStep> housePlan(
            ServerLevel level,
            BlockPos    where,
            HouseTier   tier,
            MimicStyle  style,
            MimicRole   role,
            RandomSource rng) {

        // Snap to ground (same as placeHouse does)
        BlockPos origin = onTheGround(level, where);

        // These nulls are resolved before buildMaterials, which also draws from rng. The order of
        // the draws therefore fixes the result for a given rng sequence.
        if (style == null) style = MimicStyle.random(rng);
        if (role == null) role = MimicRole.BUILDER;

        BuildMaterials mats = buildMaterials(tier, style, rng);

        // Biome checks for desert/forest/cold/swamp palette overrides
        boolean desert = isDesert(level, origin);
        boolean forest = isForest(level, origin);
        boolean cold   = isCold(level, origin);
        boolean swamp  = isSwamp(level, origin);

        HouseDesign design = new HouseDesign(
                rng, tier, mats, role, 1,
                desert, forest, cold, swamp,
                true, false,
                Rotation.NONE);

        // Sample the ground height per column so the house sits flush.
        design.withGround((lx, lz) -> level.m_6924_(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                lx, lz) - 1);
        // Ground height per column is the sampled heightmap value minus one, so a column sampled
        // at 70 gives ground at 69.
        return design.generate(origin);
    }

    /**
     * Build the placement plan for a non-house building type without
     * placing it. A null {@code style} picks a random one.
     */
    public static List<BuildingGenerator.PlaceStep> buildingPlan(
            ServerLevel level,
            BlockPos   origin,
            BuildingType type,
            HouseTier  tier,
            MimicStyle style,
            RandomSource rng) {
        // Unlike housePlan, the origin is used as given, with no ground snap.
        if (style == null) style = MimicStyle.random(rng);
        boolean desert = isDesert(level, origin);
        boolean forest = isForest(level, origin);
        boolean cold   = isCold(level, origin);
        boolean swamp  = isSwamp(level, origin);
        // BuildingGenerator takes the cold flag before the forest flag, the reverse of
        // HouseDesign's order. Swapping them here would give forest biomes the cold palette and
        // the other way round.
        BuildingGenerator gen = new BuildingGenerator(
                tier, style, rng, desert, cold, forest, swamp).withGround(level);
        return gen.generate(type, origin);
    }

    /**
     * Result of a faction building placement. Same shape as
     * {@link HouseResult}.
     */
    public record BuildingResult(BlockPos origin, int blocksPlaced, String typeName) {}

    /**
     * Place a non-house {@link BuildingType} at the given origin,
     * returning a summary of what was built.
     *
     * Pipeline: generate plan via {@link BuildingGenerator}, clear the
     * volume above the floor, place blocks, run damage if requested,
     * then put up the building's signs.
     */
    public static BuildingResult placeFactionBuilding(
            ServerLevel  level,
            BlockPos     origin,
            BuildingType type,
            HouseTier    tier,
            MimicStyle   style,
            RandomSource rng,
            boolean      damaged) {
        if (style == null) style = MimicStyle.random(rng);
        boolean desert = isDesert(level, origin);
        boolean forest = isForest(level, origin);
        boolean cold   = isCold(level, origin);
        boolean swamp  = isSwamp(level, origin);

        // Same argument order as in buildingPlan: desert, cold, forest, swamp.
        BuildingGenerator gen = new BuildingGenerator(
                tier, style, rng, desert, cold, forest, swamp).withGround(level);
        List<BuildingGenerator.PlaceStep> plan = gen.generate(type, origin);

        // Clear the plan bounds above the floor before placement.
        clearBuildingVolume(level,
                plan.stream().map(BuildingGenerator.PlaceStep::pos).toList(),
                origin.m_123342_(), /*drop=*/ false);

        // The volume was cleared with the origin's Y as the floor, so only the layers above the
        // origin were emptied, and drop is false so nothing dropped.
        int placed = applyBuildingPlan(level, plan, damaged, rng);

        // Put up the signs for this building type.
        BuildingSigns.placeFor(
                level, type, origin);

        // Signs go up after damage, so damage never removes them, and they are not counted in
        // blocksPlaced.
        return new BuildingResult(origin, placed, type.name());
    }

    /**
     * Upgrade an already-built faction building to a new plan.
     *
     * <p>First clears foliage inside the new plan's bounds to air, then
     * places every plan block that isn't already there. Block entities
     * and protected blocks are left alone.
     *
     * @return number of blocks changed.
     */
    public static int upgradeFactionBuilding(
            ServerLevel  level,
            BlockPos     origin,
            BuildingType type,
            HouseTier    tier,
            MimicStyle   style,
            RandomSource rng) {
        if (style == null) style = MimicStyle.random(rng);
        // Argument order is desert, cold, forest, swamp, as in the other BuildingGenerator calls.
        // Unlike placeFactionBuilding, an upgrade adds no signs, damage or footing, and removes
        // nothing but foliage beyond what the plan itself replaces.
        BuildingGenerator gen = new BuildingGenerator(
                tier, style, rng,
                isDesert(level, origin), isCold(level, origin),
                isForest(level, origin), isSwamp(level, origin))
                .withGround(level);
        // changed counts each foliage wipe and each placement, so a position that is wiped and
        // then filled from the plan counts twice.
        int changed = 0;
        // Compute plan bounds for a tight volume scan instead of a
        // huge cubic radius.
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        List<BuildingGenerator.PlaceStep> steps = gen.generate(type, origin);
        for (BuildingGenerator.PlaceStep s : steps) {
            BlockPos p = s.pos();
            minX = Math.min(minX, p.m_123341_()); maxX = Math.max(maxX, p.m_123341_());
            minY = Math.min(minY, p.m_123342_()); maxY = Math.max(maxY, p.m_123342_());
            minZ = Math.min(minZ, p.m_123343_()); maxZ = Math.max(maxZ, p.m_123343_());
        }
        // The bounds stay inverted only when the plan is empty, and then the foliage scan is
        // skipped.
        if (minX <= maxX) {
            for (BlockPos p : BlockPos.m_121940_(
                    new BlockPos(minX, minY, minZ),
                    new BlockPos(maxX, maxY, maxZ))) {
                BlockState st = level.m_8055_(p);
                // Wipe foliage left over inside the new footprint so the
                // expansion doesn't butt up against it.
                if (st.m_204336_(BlockTags.f_13035_) || st.m_60734_() == Blocks.f_50191_) {
                    level.m_7731_(p, Blocks.f_50016_.m_49966_(), 2);
                    changed++;
                }
            }
        }
        // Place every plan block that differs from what is already in
        // the world.
        for (BuildingGenerator.PlaceStep step : steps) {
            if (step.state() == null) continue;
            BlockPos p = step.pos();
            // Don't clobber existing BE contents.
            if (level.m_7702_(p) != null) continue;
            BlockState now = level.m_8055_(p);
            if (BuilderHelpers.isProtectedBlock(now)) continue;
            // Block states with the same block and properties are shared instances, so identity
            // comparison is enough here. A state that differs from the plan in any property counts
            // as a change.
            if (now == step.state()) continue;
            level.m_7731_(p, step.state(), 3);
            changed++;
        }
        return changed;
    }

    // -----------------------------------------------------------------------
    //  Mimic spawn at a specific house
    // -----------------------------------------------------------------------

    /**
     * Spawn a mimic inside (or adjacent to) the given house.
     * @param level        server level
     * @param houseOrigin  house origin (floor corner)
     * @param tier         tier used to build the house
     * @param role         role for the new mimic (nullable — null keeps
     *                     the mimic's default role)
     * @param personality  personality index, or negative to keep the default
     * @param rng          random gen
     * @return the spawned mimic
     */
    public static PlayerMimic spawnMimicAtHouse(
            ServerLevel level,
            BlockPos    houseOrigin,
            HouseTier   tier,
            MimicRole   role,
            int         personality,
            RandomSource rng) {

        PlayerMimic mimic = new PlayerMimic(
                (EntityType) IWOMod.NEUTRAL_MIMIC.get(), level);

        // Adding 3.5 and then truncating in the int cast rounds toward zero. For x = 10 the
        // preferred cell is origin plus 3 (13.5 becomes 13), but for x = -10 it is origin plus 4
        // (-6.5 becomes -6). The same holds for z.
        double ox = houseOrigin.m_123341_() + 3.5;
        double oz = houseOrigin.m_123343_() + 3.5;
        double oy = houseOrigin.m_123342_() + 1;

        // Find empty cell inside house
        BlockPos inside = findOpenFloorCell(level,
                new BlockPos((int) ox, (int) oy, (int) oz));
        // The mimic stands at the centre of the chosen cell, with its feet at the cell's Y.
        mimic.m_7678_(inside.m_123341_() + 0.5, inside.m_123342_(), inside.m_123343_() + 0.5, 0.0F, 0.0F);

        if (role != null) {
            mimic.setRole(role);
        }
        // Zero is a valid personality index; only negative values keep the default.
        if (personality >= 0) mimic.setPersonality(personality);

        // Bind to the house and remember the tier it was built with.
        mimic.setHousePos(houseOrigin);
        mimic.setHouseTier(tier.level);

        // Random level within the configured wild spawn range
        if (LevelConfig.enabled()) {
            int lo = LevelConfig.SPAWN_LEVEL_WILD_MIN.get();
            // hi is raised to lo when the configured maximum is below the minimum, so the bound hi
            // - lo + 1 is at least 1. With lo 2 and max 6 the level is 2 to 6; with lo 5 and max 3
            // it is always 5.
            int hi = Math.max(lo, LevelConfig.SPAWN_LEVEL_WILD_MAX.get());
            mimic.setLevel(lo + rng.m_188503_(hi - lo + 1));
        }

        // The mimic joins the level only after its role, house and level are set.
        level.m_7967_(mimic);
        return mimic;
    }

    // -----------------------------------------------------------------------
    //  Damage application
    // -----------------------------------------------------------------------

    /**
     * Apply random damage to an already-placed structure.
     *
     * Per-block roll: 12% removal, 8% cracked variant, 5% cobweb on top
     * (if the space above is air). Returns removed block count.
     */
    public static int damageStructure(
            ServerLevel level,
            List<BlockPos> positions,
            RandomSource rng) {

        int removed = 0;
        for (BlockPos pos : positions) {
            // Thresholds are cumulative on a single roll: below 0.12 removal, 0.12 to 0.20
            // cracked, 0.20 to 0.25 cobweb, and the remaining 75% untouched.
            float roll = rng.m_188501_();
            if (roll < 0.12f) {
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
                removed++;
                continue;
            }
            if (roll < 0.20f) {
                BlockState s = level.m_8055_(pos);
                BlockState cracked = crackedVariant(s);
                // Blocks with no cracked variant are left as they are, so the real crack rate is
                // below 8%.
                if (cracked != null) level.m_7731_(pos, cracked, 3);
                continue;
            }
            // Occasionally drape a cobweb over the block
            if (roll < 0.25f && level.m_8055_(pos.m_7494_()).m_60795_()) {
                level.m_7731_(pos.m_7494_(), Blocks.f_50033_.m_49966_(), 3);
            }
        }
        // Only removals are counted, not cracks or cobwebs.
        return removed;
    }

    // -----------------------------------------------------------------------
    //  Internal helpers — placement, variants
    // -----------------------------------------------------------------------

    private static int applyPlan(
            ServerLevel level,
            List<HouseDesign.PlaceStep> plan,
            int floorY,
            boolean damaged,
            RandomSource rng) {

        List<BlockPos> placed = new ArrayList<>();
        // Remember chest positions so we can fill them after placement
        List<BlockPos> chestPositions = new ArrayList<>();

        // Carve the interior first so the generated rooms are open.
        // Chests are left alone.
        clearHouseInterior(level, plan, floorY);

        for (HouseDesign.PlaceStep step : plan) {
            if (step.state() == null) continue;
            level.m_7731_(step.pos(), step.state(), 3);
            placed.add(step.pos());
            // Solid floor blocks get footing below so nothing floats over gaps.
            if (step.pos().m_123342_() == floorY && step.category() == HouseDesign.Category.STRUCTURE)
                fillFoundation(level, step.pos(), step.state());
            if (step.state().m_60734_() instanceof ChestBlock) {
                chestPositions.add(step.pos().m_7949_());
            }
        }
        // Damage runs before the chests are filled. A chest removed by damage is then skipped by
        // fillChest, which returns when it finds no chest block entity. Footing blocks are not in
        // the list and are never damaged.
        if (damaged) damageStructure(level, placed, rng);
        // Fill all chests with generated loot (ruin = sparse junk, full = real supplies)
        for (BlockPos cp : chestPositions) fillChest(level, cp, damaged, rng);
        // Counts every non-null step that was set, including blocks that damage later removed.
        // Footing blocks are not counted.
        return placed.size();
    }

    /**
     * Clear every block that isn't part of the plan inside the bounds of
     * the plan's structure / roof / window / door steps above {@code floorY} to air. Air,
     * blocks in the skipped tag, and chests are kept. Used by
     * {@code applyPlan} so the generated interior is open.
     */
    private static void clearHouseInterior(ServerLevel level, List<HouseDesign.PlaceStep> plan, int floorY) {
        // Compute the bounds of the shell steps.
        Set<Long> shell = new HashSet<>();
        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        boolean any = false;
        for (HouseDesign.PlaceStep step : plan) {
            HouseDesign.Category c = step.category();
            // Only shell categories set the bounds. Other plan steps inside the box are kept but
            // never widen it.
            if (c != HouseDesign.Category.STRUCTURE
                    && c != HouseDesign.Category.ROOF
                    && c != HouseDesign.Category.WINDOW
                    && c != HouseDesign.Category.DOOR) continue;
            BlockPos p = step.pos();
            shell.add(p.m_121878_());
            minX = Math.min(minX, p.m_123341_()); maxX = Math.max(maxX, p.m_123341_());
            maxY = Math.max(maxY, p.m_123342_());
            minZ = Math.min(minZ, p.m_123343_()); maxZ = Math.max(maxZ, p.m_123343_());
            any = true;
        }
        // A plan with no shell steps clears nothing.
        if (!any) return;
        // Build a quick lookup set of every planned block so we don't
        // clobber blocks the generator placed deliberately.
        Set<Long> allPlan = new HashSet<>();
        for (HouseDesign.PlaceStep step : plan) allPlan.add(step.pos().m_121878_());

        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int x = minX; x <= maxX; x++) {
            for (int y = floorY + 1; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    m.m_122178_(x, y, z);
                    if (allPlan.contains(m.m_121878_())) continue;
                    BlockState st = level.m_8055_(m);
                    if (st.m_60795_()) continue;
                    if (st.m_204336_(BlockTags.f_13038_)) continue;
                    // Chests stay
                    if (st.m_60734_() == Blocks.f_50087_) continue;
                    // Blocks are set to air directly, so nothing drops. Only the single chest
                    // block checked above is kept, whereas clearBuildingVolume keeps every
                    // ChestBlock.
                    level.m_7731_(m, Blocks.f_50016_.m_49966_(), 2);
                }
            }
        }
    }

    /**
     * Find an open floor cell (air at feet and head, solid block below)
     * by searching outward in rings up to radius 3 around the preferred
     * position. Falls back to the preferred cell if nothing is found.
     */
    private static BlockPos findOpenFloorCell(ServerLevel level, BlockPos preferred) {
        BlockPos origin = preferred;
        // Ring r is the square perimeter at distance r: 1 cell at r 0, then 8, 16 and 24 cells. At
        // most 49 cells are tried, all at the preferred Y.
        for (int radius = 0; radius <= 3; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
                    BlockPos p = preferred.m_7918_(dx, 0, dz);
                    if (!level.m_8055_(p).m_60795_()) continue;
                    if (!level.m_8055_(p.m_7494_()).m_60795_()) continue;
                    if (!level.m_8055_(p.m_7495_()).m_280296_()) continue;
                    return p;
                }
            }
        }
        // The fallback is returned without any check, so the mimic may end up in a blocked cell.
        return origin;
    }

    /**
     * Fill the gaps directly under this block with footing. Keeps going
     * down until it hits something that isn't a gap, capped at 12
     * blocks so we don't fill in a huge pit.
     */
    private static void fillFoundation(ServerLevel level, BlockPos pos, BlockState state) {
        // Only solid blocks need supports.
        if (!state.m_280296_()) return;
        BlockState footing = foundationBlockFor(state);
        // Depth runs from 1 to 12. A block at y 64 over air down to y 58 gets footing at 63
        // through 58 and stops on the solid block at 57. A deeper pit gets 12 blocks and the rest
        // stays open.
        for (int depth = 1; depth <= 12; depth++) {
            BlockPos below = pos.m_6625_(depth);
            BlockState bs = level.m_8055_(below);
            // Air, replaceable blocks and fluids count as gaps; anything
            // else stops the fill.
            boolean gap =
                    bs.m_60795_()
                 || bs.m_247087_()
                 || !bs.m_60819_().m_76178_();
            // Fluids count as gaps, so footing replaces water or lava under the block.
            if (!gap) return;
            level.m_7731_(below, footing, 3);
        }
    }

    private static BlockState foundationBlockFor(BlockState state) {
        Block b = state.m_60734_();
        // Falling blocks can't hold themselves up, so they get a stable
        // stand-in as footing.
        if (b instanceof FallingBlock) {
            return state.m_60713_(Blocks.f_49993_) ? Blocks.f_50394_.m_49966_()
                 : state.m_204336_(BlockTags.f_13029_) ? Blocks.f_50062_.m_49966_()
                 : Blocks.f_50652_.m_49966_();
        }
        // Every other solid block serves as its own footing, with the same state.
        return state;
    }

    /** Height above the plan's top that is still cleared of foliage. */
    private static final int TREE_FELL_HEIGHT = 10;

    /**
     * Clear the plan's bounding box above {@code floorY}: every block
     * that isn't part of the plan up to the plan's top, and only logs and
     * leaves in the {@link #TREE_FELL_HEIGHT} blocks above that. Air,
     * blocks in the skipped tag, and chests are kept. {@code drop}
     * decides whether destroyed blocks drop their items.
     */
    public static void clearBuildingVolume(
            ServerLevel level,
            Collection<BlockPos> planPositions,
            int floorY,
            boolean drop) {
        if (planPositions.isEmpty()) return;
        Set<Long> planned = new HashSet<>();
        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        int topY = Integer.MIN_VALUE;
        for (BlockPos p : planPositions) {
            planned.add(p.m_121878_());
            minX = Math.min(minX, p.m_123341_()); maxX = Math.max(maxX, p.m_123341_());
            minZ = Math.min(minZ, p.m_123343_()); maxZ = Math.max(maxZ, p.m_123343_());
            topY = Math.max(topY, p.m_123342_());
        }
        // A plan lying wholly at or below floorY leaves nothing to clear.
        if (topY < floorY) return;
        // With floorY 64 and a plan top of 72, every non-plan block from 65 to 72 is cleared, and
        // only logs and leaves from 73 to 82. The floor layer itself is never touched.
        for (BlockPos p : BlockPos.m_121940_(
                new BlockPos(minX, floorY + 1, minZ),
                new BlockPos(maxX, topY + TREE_FELL_HEIGHT, maxZ))) {
            if (planned.contains(p.m_121878_())) continue;
            BlockState st = level.m_8055_(p);
            if (st.m_60795_()) continue;
            if (st.m_204336_(BlockTags.f_13038_)) continue;
            if (st.m_60734_() instanceof ChestBlock) continue;
            // Above the plan's top only logs and leaves get cleared.
            boolean foliage = st.m_204336_(BlockTags.f_13106_)
                    || st.m_204336_(BlockTags.f_13035_);
            if (p.m_123342_() > topY && !foliage) continue;
            // Blocks are destroyed rather than set, so drop decides whether items come out.
            level.m_46961_(p, drop);
        }
    }

    private static int applyBuildingPlan(
            ServerLevel level,
            List<BuildingGenerator.PlaceStep> plan,
            boolean damaged,
            RandomSource rng) {
        List<BlockPos> placed = new ArrayList<>();
        for (BuildingGenerator.PlaceStep step : plan) {
            if (step.state() == null) continue;
            level.m_7731_(step.pos(), step.state(), 3);
            placed.add(step.pos());
        }
        if (damaged) damageStructure(level, placed, rng);
        return placed.size();
    }

    private static BuildMaterials buildMaterials(HouseTier tier, MimicStyle style, RandomSource rng) {
        // Pull the style-driven palette from the tier.
        Block wall     = tier.styledWall(style);
        Block floor    = tier.styledFloor(style);
        Block corner   = tier.styledCorner(style);
        Block roof     = tier.styledRoof(style);
        Block stairs   = tier.styledStairs(style);
        // The window is the only material not chosen by style.
        Block window   = tier.styledWindow();
        Block door     = tier.styledDoor(style);
        Block bed      = randomBed(rng);

        // BuildMaterials' constructor isn't public, so it is called reflectively.
        try {
            // The lookup is by eight Block parameters, and the arguments are positional. If
            // BuildMaterials' constructor changes, this fails only at runtime, as a
            // RuntimeException on every house placement.
            Constructor<BuildMaterials> ctor = BuildMaterials.class.getDeclaredConstructor(
                    Block.class, Block.class, Block.class, Block.class,
                    Block.class, Block.class, Block.class, Block.class);
            ctor.setAccessible(true);
            return ctor.newInstance(
                    wall, floor, corner, roof, stairs, window, door, bed);
        } catch (Exception e) {
            throw new RuntimeException("StructureSpawner: failed to construct BuildMaterials \u2014 " + e.getMessage(), e);
        }
    }

    private static Block randomBed(RandomSource rng) {
        Block[] beds = { Blocks.f_50066_, Blocks.f_50067_, Blocks.f_50068_,
                         Blocks.f_50017_, Blocks.f_50018_, Blocks.f_50019_,
                         Blocks.f_50020_, Blocks.f_50021_,
                         Blocks.f_50022_, Blocks.f_50023_, Blocks.f_50024_,
                         Blocks.f_50025_, Blocks.f_50026_, Blocks.f_50027_,
                         Blocks.f_50028_, Blocks.f_50029_ };
        // One uniform draw over the sixteen beds. Adding entries changes which bed a given rng
        // sequence picks.
        return beds[rng.m_188503_(beds.length)];
    }

    /**
     * Fill a chest at the given position with loot appropriate to the house's
     * condition (ruin = sparse junk; occupied = useful supplies).
     */
    private static void fillChest(ServerLevel level, BlockPos pos, boolean ruin, RandomSource rng) {
        // Returns silently when no chest block entity is at the position, for example after damage
        // removed the chest.
        if (!(level.m_7702_(pos) instanceof ChestBlockEntity chest)) return;

        // Array elements are evaluated in order, so chance rolls and count draws consume rng in
        // listing order. Reordering entries changes the loot for a given sequence.
        if (ruin) {
            // Ruin loot: sparse junk
            ItemStack[] loot = {
                new ItemStack(Items.f_42583_, 1 + rng.m_188503_(4)),
                new ItemStack(Items.f_42500_, 1 + rng.m_188503_(3)),
                new ItemStack(Items.f_41863_, 1 + rng.m_188503_(2)),
                new ItemStack(Items.f_42401_, 1 + rng.m_188503_(4)),
                rng.m_188501_() < 0.30f ? new ItemStack(Items.f_42749_, 1 + rng.m_188503_(4)) : null,
                rng.m_188501_() < 0.20f ? new ItemStack(Items.f_42422_) : null,
                rng.m_188501_() < 0.15f ? new ItemStack(Items.f_42406_, 1) : null,
                rng.m_188501_() < 0.10f ? new ItemStack(Items.f_42516_, 1 + rng.m_188503_(3)) : null,
            };
            // Ruin loot fills slots in order from 0, skipping stacks whose chance roll failed.
            int slot = 0;
            for (ItemStack stack : loot) {
                if (stack != null && slot < chest.m_6643_()) {
                    chest.m_6836_(slot++, stack);
                }
            }
        } else {
            // Occupied loot: useful supplies
            ItemStack[] loot = {
                new ItemStack(Items.f_42406_,  4 + rng.m_188503_(8)),
                new ItemStack(Items.f_41837_,  8 + rng.m_188503_(16)),
                new ItemStack(Items.f_42594_, 16 + rng.m_188503_(16)),
                new ItemStack(Items.f_42000_,  8 + rng.m_188503_(8)),
                new ItemStack(Items.f_42647_,  8 + rng.m_188503_(8)),
                rng.m_188501_() < 0.60f ? new ItemStack(Items.f_42423_) : null,
                rng.m_188501_() < 0.60f ? new ItemStack(Items.f_42422_) : null,
                rng.m_188501_() < 0.40f ? new ItemStack(Items.f_42416_, 1 + rng.m_188503_(4)) : null,
                rng.m_188501_() < 0.30f ? new ItemStack(Items.f_42410_, 1 + rng.m_188503_(3)) : null,
                rng.m_188501_() < 0.20f ? new ItemStack(Items.f_42428_) : null,
                rng.m_188501_() < 0.15f ? new ItemStack(Items.f_42454_, 1 + rng.m_188503_(3)) : null,
                rng.m_188501_() < 0.10f ? new ItemStack(Items.f_42517_, 1) : null,
            };
            // Scatter loot across random slots so it doesn't all pile in slot 0
            List<Integer> slots = new ArrayList<>();
            // Each surviving stack takes a distinct slot. Counts are a base plus a draw below the
            // bound, so 16 plus 0 to 15 gives 16 to 31.
            for (int i = 0; i < chest.m_6643_(); i++) slots.add(i);
            // The shuffle uses a java.util.Random seeded from one draw of rng, so the same rng
            // sequence gives the same slot layout.
            Collections.shuffle(slots, new Random(rng.m_188505_()));
            int si = 0;
            for (ItemStack stack : loot) {
                if (stack != null && si < slots.size()) chest.m_6836_(slots.get(si++), stack);
            }
        }
        chest.m_6596_();
        level.m_7260_(pos, level.m_8055_(pos), level.m_8055_(pos), 3);
    }

    private static BlockState crackedVariant(BlockState s) {
        Block b  = s.m_60734_();
        if (b == Blocks.f_50222_) return Blocks.f_50224_.m_49966_();
        if (b == Blocks.f_152559_) return Blocks.f_152595_.m_49966_();
        if (b == Blocks.f_152589_) return Blocks.f_152594_.m_49966_();
        if (b == Blocks.f_50197_) return Blocks.f_50713_.m_49966_();
        if (b == Blocks.f_50735_) return Blocks.f_50736_.m_49966_();
        if (b == Blocks.f_50076_) return Blocks.f_50079_.m_49966_();
        if (b == Blocks.f_50652_) return Blocks.f_50079_.m_49966_();
        if (b == Blocks.f_50274_) return Blocks.f_50275_.m_49966_();
        if (b == Blocks.f_50609_) return Blocks.f_50607_.m_49966_();
        // Unmapped blocks give null. Two different inputs share one cracked result.
        return null;
    }

    // -----------------------------------------------------------------------
    //  Biome probes — a forced MimicDebug override wins over the real biome.
    // -----------------------------------------------------------------------

    public static boolean isDesert(ServerLevel level, BlockPos pos) {
        // A non-null override wins whether it is true or false; null falls through to the real
        // biome.
        Boolean forced = MimicDebug.biomeIs(MimicDebug.BiomeKind.DESERT);
        if (forced != null) return forced;
        Holder<Biome> biome = level.m_204166_(pos);
        // Matches a substring of the biome key's path and ignores the namespace. A biome without a
        // key counts as not desert.
        return biome.m_203543_().map(k -> k.m_135782_().m_135815_().contains("desert"))
                .orElse(false);
    }

    public static boolean isForest(ServerLevel level, BlockPos pos) {
        Boolean forced = MimicDebug.biomeIs(MimicDebug.BiomeKind.FOREST);
        if (forced != null) return forced;
        Holder<Biome> biome = level.m_204166_(pos);
        return biome.m_203543_().map(k -> {
            String p = k.m_135782_().m_135815_();
            return p.contains("forest") || p.contains("taiga");
        }).orElse(false);
    }

    public static boolean isCold(ServerLevel level, BlockPos pos) {
        Boolean forced = MimicDebug.biomeIs(MimicDebug.BiomeKind.COLD);
        if (forced != null) return forced;
        Holder<Biome> biome = level.m_204166_(pos);
        return biome.m_203543_().map(k -> {
            String p = k.m_135782_().m_135815_();
            // The probes can overlap: a path such as snowy_taiga is both forest and cold.
            return p.contains("snowy") || p.contains("frozen") || p.contains("ice");
        }).orElse(false);
    }

    public static boolean isSwamp(ServerLevel level, BlockPos pos) {
        Boolean forced = MimicDebug.biomeIs(MimicDebug.BiomeKind.SWAMP);
        if (forced != null) return forced;
        Holder<Biome> biome = level.m_204166_(pos);
        return biome.m_203543_().map(k -> k.m_135782_().m_135815_().contains("swamp"))
                .orElse(false);
    }
}
