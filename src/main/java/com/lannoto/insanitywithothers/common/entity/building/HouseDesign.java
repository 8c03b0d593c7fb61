/*
 * Plans a rolled house as an ordered list of block placements for a builder to carry out. The
 * constructor spends rng on the design choices up front: size, shape variant, roof, storeys,
 * annex, partitions, themes, facing and window style. generate lays the house out in an unrotated
 * local frame through the layout methods, which write through add, so a later write to a cell
 * replaces the earlier state but keeps its place in the order. It then clears the front walkway,
 * turns the plan by facing, prepends door steps and foundation from the optional ground sampler,
 * reorders beds and crafting tables, and caches the result per origin.
 */
package com.lannoto.insanitywithothers.common.entity.building;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.debug.MimicDebug;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.ToIntBiFunction;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.FurnaceBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;

public class HouseDesign {

    /**
     * A single planned placement. In generate's result the position is absolute and already turned
     * by facing, and the state's facing has been turned to match.
     */
    public record PlaceStep(BlockPos pos, BlockState state, Category category) {}

    public enum Category { STRUCTURE, ROOF, WINDOW, DOOR, FURNITURE, DECORATION, LIGHT }

    public enum RoofStyle { FLAT, GABLE, HIPPED, PYRAMID, A_FRAME }

    /**
     * Fallback pool used when no biome flag applies and the bastionMaterial check fails.
     */
    private static final RoofStyle[] GENERAL_ROOF_STYLES =
            {RoofStyle.FLAT, RoofStyle.GABLE, RoofStyle.HIPPED};

    private static final RoofStyle[] DESERT_ROOF_STYLES =
            {RoofStyle.PYRAMID, RoofStyle.FLAT};

    /**
     * Each pool is indexed by one uniform roll, so a style listed twice is twice as likely; GABLE
     * is two in three here, as HIPPED is in the cold pool and FLAT in the swamp pool.
     */
    private static final RoofStyle[] FOREST_ROOF_STYLES =
            {RoofStyle.GABLE, RoofStyle.GABLE, RoofStyle.A_FRAME};
    private static final RoofStyle[] COLD_ROOF_STYLES =
            {RoofStyle.HIPPED, RoofStyle.HIPPED, RoofStyle.A_FRAME};
    private static final RoofStyle[] SWAMP_ROOF_STYLES =
            {RoofStyle.FLAT, RoofStyle.FLAT, RoofStyle.GABLE};

    /**
     * The ordinal order is used: when the rolled upper theme equals the ground theme, the upper
     * floor takes the next constant, wrapping from PARLOR back to PLAIN.
     */
    private enum InteriorTheme {
        PLAIN, WAREHOUSE, DINING, LIBRARY, WORKSHOP, KITCHEN, BEDROOM, PARLOR
    }
    private static final InteriorTheme[] INTERIOR_THEMES = InteriorTheme.values();

    /**
     * Picks the outward side of a perimeter cell by testing x first, then z. In a 9-wide design x
     * = 0 gives WEST and x = 8 gives EAST, while x = 4 with z = 0 gives NORTH. Any other cell,
     * interior ones included, falls through to SOUTH, and the result only applies if the state has
     * a facing property that can take it.
     */
    private static BlockState facingOutward(BlockState state, int x, int z, int w, int d) {
        Direction out = x <= 0 ? Direction.WEST
                : x >= w - 1 ? Direction.EAST
                : z <= 0 ? Direction.NORTH : Direction.SOUTH;
        return withFacing(state, out);
    }

    /**
     * Fixes a state's facing for the turned plan. States without a facing property keep the
     * already rotated after state. If rotating changed the facing, that result is kept; if it left
     * facing as it was, the facing is set through withFacing from was turned by rot.
     */
    private static BlockState turnFacing(BlockState before, BlockState after, Rotation rot) {
        Direction was = facingOf(before);
        if (was == null) return after;
        Direction now = facingOf(after);
        if (now != was) return after;
        return withFacing(after, rot.m_55954_(was));
    }

    /**
     * Returns the value of the first DirectionProperty whose name is "facing", or null when the
     * state has none; a property with that name but another type is skipped.
     */
    @Nullable
    private static Direction facingOf(BlockState state) {
        for (Property<?> prop : state.m_61147_()) {
            if ("facing".equals(prop.m_61708_()) && prop instanceof DirectionProperty dp) {
                return state.m_61143_(dp);
            }
        }
        return null;
    }

    /**
     * Sets the first DirectionProperty named "facing" to want. If the property cannot take want,
     * the first allowed value with the same m_122434_ as want is used instead. If none matches, or
     * no such property exists, the state comes back unchanged.
     */
    private static BlockState withFacing(BlockState state, Direction want) {
        for (Property<?> prop : state.m_61147_()) {
            if (!"facing".equals(prop.m_61708_()) || !(prop instanceof DirectionProperty dp)) continue;
            Collection<Direction> allowed = dp.m_6908_();
            if (allowed.contains(want)) return state.m_61124_(dp, want);
            for (Direction alt : allowed) {
                if (alt.m_122434_() == want.m_122434_()) return state.m_61124_(dp, alt);
            }
            return state;
        }
        return state;
    }

    private enum WindowStyle { SINGLE, TALL, WIDE, BAND }

    private static final WindowStyle[] WINDOW_STYLES = WindowStyle.values();

    /**
     * Rolled once; it fixes which wall cells isWindowCell treats as windows on every storey and
     * the cave facade, and through wallTorch where torches are withheld.
     */
    private final WindowStyle windowStyle;
    private final InteriorTheme interiorTheme;

    /**
     * Theme for the second storey, never equal to interiorTheme; only read when a second floor is
     * built.
     */
    private final InteriorTheme upperTheme;
    /**
     * Selects the upper sleeping layout in buildUpperCore: 2 puts EAST-facing beds near the eWall
     * side, 0 puts two NORTH-facing beds near that side, and any other value puts them near the
     * west wall.
     */
    private final int upperBedSpot;

    /**
     * Ground-floor cells claimed by furnish. The first claim wins, so the order of reservations
     * and furniture in buildInterior decides who gets a contested cell; generate clears it before
     * each layout and buildInterior clears it again.
     */
    private final Set<BlockPos> interiorUsed = new HashSet<>();

    /**
     * Cached result of the last generate, returned as a copy when the same origin is asked for
     * again. withGround resets it because the ground changes the steps and the foundation.
     */
    private List<PlaceStep> generated = null;

    private BlockPos generatedOrigin = null;

    /**
     * Used by the constructor and again during layout for the annex, its furnishing and the crops,
     * so a rebuild at another origin draws fresh rolls.
     */
    private final RandomSource rng;
    private final HouseTier tier;
    private final BuildMaterials mats;
    private final MimicRole role;

    /**
     * Clamped to 0..2 in the constructor. It widens rolled sizes, yards and the garden span and
     * raises the odds of a second floor, an annex and rooms.
     */
    private final int scale;

    private final int width;
    private final int depth;
    private final int height;
    private final boolean hasSecondFloor;

    /**
     * Rolled for every design but only read when a second floor is built, where it adds a wall
     * column beside the stair run.
     */
    private final boolean enclosedStairwell;
    private final boolean hasAnnex;
    /**
     * Permission to try a partition; buildRoomPartitions can still decline when no split leaves
     * two rooms of at least three cells.
     */
    private final boolean hasRooms;
    /**
     * Written by buildRoomPartitions and read by buildInterior, onPartition and clearOfPartition;
     * a partitionSplit of -1 means no partition wall exists.
     */
    private boolean partitionAlongX = false;
    private int partitionSplit = -1;
    /**
     * Offset from origin of the main-house cell just inside the annex door, set by buildAnnex. -1
     * means no annex; buildInterior reserves this cell so furniture cannot block that doorway.
     */
    private int annexApproachX = -1;
    private int annexApproachZ = -1;

    private final RoofStyle roofStyle;

    /**
     * The constructor makes the biome flags exclusive in the order desert, forest, cold, swamp,
     * except that desert and forest can both stay set.
     */
    private final boolean desertBiome;

    private final boolean forestBiome;

    private final boolean coldBiome;

    private final boolean swampBiome;

    /**
     * Cold-biome variant: narrow and long, with a forced GABLE roof and neither a second floor nor
     * an igloo.
     */
    private final boolean longhouse;

    /**
     * Cold-biome dome that replaces walls, roof, floor and interior with the igloo builders;
     * iglooRadius is half the rolled diameter, rounded down.
     */
    private final boolean igloo;
    private final int iglooRadius;

    /**
     * Fixed 7 by 8 by 4 chamber with only a front facade. Its facing comes from the caller, and it
     * gets no foundation, door steps, yard, ring or portico.
     */
    private final boolean caveDwelling;

    /**
     * When set, the lowest beds and the STRUCTURE steps at their bedFloors positions move to the
     * front of the plan.
     */
    private final boolean needsBedSoon;

    /**
     * Rotation applied to the whole plan after layout; a quarter turn also swaps getWidth and
     * getDepth.
     */
    private final Rotation facing;

    /**
     * Footprint as placed in the world. A 7-wide, 10-deep design facing CLOCKWISE_90 reports width
     * 10 and depth 7.
     */
    public int getWidth() { return isSideways() ? depth : width; }
    public int getDepth() { return isSideways() ? width : depth; }
    private boolean isSideways() {
        return facing == Rotation.CLOCKWISE_90 || facing == Rotation.COUNTERCLOCKWISE_90;
    }

    /**
     * Placement order under construction. add appends to it, and generate prepends the door steps
     * and foundation directly.
     */
    private final List<PlaceStep> plan = new ArrayList<>();
    /**
     * Maps a packed position from m_121878_ to its index in plan, so add can replace a step in
     * place; it is cleared with plan at the start of each generate.
     */
    private final Map<Long, Integer> planAt = new HashMap<>();
    /**
     * Optional height lookup taking x and z. When it is null there is no foundation and no door
     * steps, and yards and rings sit at the floor level they are given.
     */
    private ToIntBiFunction<Integer, Integer> groundSampler = null;
    /**
     * Origin of the layout being generated; surfaceY uses it to sample the rotated column.
     */
    private BlockPos layoutOrigin = null;
    /**
     * Deepest fill counted downward from the level being supported, for both the foundation and
     * the supports under door steps.
     */
    private static final int MAX_FOUNDATION = 12;
    public static final int CAVE_CHAMBER_WIDTH = 7;
    public static final int CAVE_CHAMBER_DEPTH = 8;
    public static final int CAVE_CHAMBER_HEIGHT = 4;
    /**
     * A yard starts at local z = d + YARD_GAP, leaving three empty rows beyond the door-side wall.
     */
    private static final int YARD_GAP = 3;
    /**
     * Most blocks underpin places beneath one yard cell.
     */
    private static final int MAX_YARD_FILL = 4;
    /**
     * Stairs run along this local x column. The value also sets the first row or column for the
     * chest, lantern and torch rows in buildInterior.
     */
    private static final int STAIR_X = 1;

    /**
     * Torches and flat-roof lanterns repeat every LIGHT_SPACING cells, for example at z 2, 7 and
     * 12.
     */
    private static final int LIGHT_SPACING = 5;

    /**
     * Installs a ground sampler and drops the cache so the next generate recomputes; returning
     * this allows chaining after construction.
     */
    public HouseDesign withGround(ToIntBiFunction<Integer, Integer> sampler) {
        this.groundSampler = sampler;
        this.generated = null;
        this.generatedOrigin = null;
        return this;
    }

    /**
     * One above the sampled height at the column where the unrotated (x, z) ends up once the plan
     * is turned by facing. Without a sampler every position reports fallbackFloorY, so rings and
     * yards sit level with the floor.
     */
    private int surfaceY(int x, int z, int fallbackFloorY) {
        if (groundSampler == null) return fallbackFloorY;
        // With a layout origin, the unrotated offset is turned the same way generate turns the
        // plan, so the lookup hits the column the block will end up in. Facing CLOCKWISE_90 with
        // depth 10 maps offset (2, 3) to (6, 2).
        int wx = x, wz = z;
        if (layoutOrigin != null) {
            BlockPos r = rotateLocal(x - layoutOrigin.m_123341_(), z - layoutOrigin.m_123343_(), 0);
            wx = layoutOrigin.m_123341_() + r.m_123341_();
            wz = layoutOrigin.m_123343_() + r.m_123343_();
        }
        return groundSampler.applyAsInt(wx, wz) + 1;
    }

    /**
     * Fills each column of the rotated footprint from one below the floor down to just above the
     * sampled ground, at most MAX_FOUNDATION blocks; a floor at y 70 over ground 66 yields 69, 68
     * and 67. generate calls it after rotation with getWidth and getDepth, and the fill goes to
     * the front of the plan so supports come before what rests on them.
     */
    private void addFoundation(BlockPos origin, int w, int d) {
        if (groundSampler == null || igloo || caveDwelling) return;
        BlockState fill = mats.wall.m_49966_();
        List<PlaceStep> plinth = new ArrayList<>();
        for (int x = 0; x < w; x++) {
            for (int z = 0; z < d; z++) {
                int wx = origin.m_123341_() + x;
                int wz = origin.m_123343_() + z;
                int ground = groundSampler.applyAsInt(wx, wz);
                for (int y = origin.m_123342_() - 1;
                     y > ground && (origin.m_123342_() - y) <= MAX_FOUNDATION; y--) {
                    plinth.add(new PlaceStep(
                            new BlockPos(wx, y, wz), fill, Category.STRUCTURE));
                }
            }
        }
        if (!plinth.isEmpty()) this.plan.addAll(0, plinth);
    }

    /**
     * Builds a run of treads outward from the door, one block lower per cell, until the ground
     * reaches the tread level, and fills under each tread like the foundation. doorPos and
     * frontOfDoor already include the rotation, so dx and dz give the outward unit step in world
     * terms.
     */
    private void addDoorSteps(BlockPos origin) {
        if (groundSampler == null || igloo || caveDwelling) return;
        BlockPos door = doorPos(origin);
        BlockPos front = frontOfDoor(origin);
        int dx = front.m_123341_() - door.m_123341_();
        int dz = front.m_123343_() - door.m_123343_();
        if (dx == 0 && dz == 0) return;
        final int MAX_RUN = 10;
        BlockState tread = Blocks.f_50493_.m_49966_();
        List<PlaceStep> steps = new ArrayList<>();
        int floorY = origin.m_123342_();
        // Floor 70 over ground 67, 66, 68: i = 0 places a tread at 70 with fill at 69 and 68; i =
        // 1 places one at 69 with fill at 68 and 67; i = 2 stops because ground 68 reaches stepY
        // 68.
        for (int i = 0; i < MAX_RUN; i++) {
            int wx = door.m_123341_() + dx * (i + 1);
            int wz = door.m_123343_() + dz * (i + 1);
            int stepY = floorY - i;
            int ground = groundSampler.applyAsInt(wx, wz);
            if (ground >= stepY) break;
            steps.add(new PlaceStep(new BlockPos(wx, stepY, wz), tread, Category.STRUCTURE));
            for (int y = stepY - 1; y > ground && (stepY - y) <= MAX_FOUNDATION; y--) {
                steps.add(new PlaceStep(new BlockPos(wx, y, wz), tread, Category.STRUCTURE));
            }
        }
        if (!steps.isEmpty()) {
            // Prepended, so the foundation that generate adds next ends up ahead of these steps.
            this.plan.addAll(0, steps);
        }
    }

    /**
     * Same as the full constructor with no forced roof style.
     */
    public HouseDesign(RandomSource rng, HouseTier tier, BuildMaterials mats, MimicRole role,
                       int scale,
                       boolean desertBiome, boolean forestBiome,
                       boolean coldBiome, boolean swampBiome,
                       boolean needsBedSoon,
                       boolean caveDwelling,
                       Rotation forcedFacing) {
        this(rng, tier, mats, role, scale, desertBiome, forestBiome, coldBiome, swampBiome,
                needsBedSoon, caveDwelling, forcedFacing, null);
    }

    /**
     * Draws every design choice from rng in a fixed sequence, so the same stream yields the same
     * house; adding, removing or reordering a roll shifts every later one. Several rolls are drawn
     * even when their result is then overridden, while a few are drawn only when their guard
     * holds.
     */
    public HouseDesign(RandomSource rng, HouseTier tier, BuildMaterials mats, MimicRole role,
                       int scale,
                       boolean desertBiome, boolean forestBiome,
                       boolean coldBiome, boolean swampBiome,
                       boolean needsBedSoon,
                       boolean caveDwelling,
                       Rotation forcedFacing,
                       RoofStyle forcedRoof) {
        this.rng = rng;
        this.tier = tier;
        this.mats = mats;
        this.role = role;
        // Clamped to 0..2, so a scale of 5 becomes 2.
        this.scale = Math.max(0, Math.min(2, scale));
        this.desertBiome = desertBiome;
        this.forestBiome = forestBiome;
        // Cold needs neither desert nor forest, and swamp needs none of the other three.
        this.coldBiome = coldBiome && !desertBiome && !forestBiome;
        this.swampBiome = swampBiome && !desertBiome && !forestBiome && !this.coldBiome;
        this.needsBedSoon = needsBedSoon;
        this.caveDwelling = caveDwelling;

        // Size example: tier level 1 and scale 2 give a bonus of 5, so width and depth each become
        // 11 plus their roll.
        int sizeBonus = tier.level + this.scale * 2;
        int rolledWidth  = 6 + rng.m_188503_(3) + sizeBonus;
        int rolledDepth  = 6 + rng.m_188503_(3) + sizeBonus;
        int rolledHeight = 4 + rng.m_188503_(2);

        // Cave chambers override the rolled size; the rolls above were still drawn.
        if (caveDwelling) {

            rolledWidth  = CAVE_CHAMBER_WIDTH;
            rolledDepth  = CAVE_CHAMBER_DEPTH;
            rolledHeight = CAVE_CHAMBER_HEIGHT;
        }

        this.height = rolledHeight;

        // The longhouse roll is drawn only for cold, non-cave designs. Its depth derives from its
        // width: width 6 with scale 1 gives 6 + 6 + 3 plus the roll.
        this.longhouse = !caveDwelling && this.coldBiome && rng.m_188501_() < 0.35f;
        if (longhouse) {
            rolledWidth = 5 + rng.m_188503_(2) + tier.level;
            rolledDepth = rolledWidth + 6 + rng.m_188503_(4) + this.scale * 3;
        }

        // An igloo is square, with diameter 9 + tier level + scale; a diameter of 11 gives
        // iglooRadius 5.
        this.igloo = !caveDwelling && this.coldBiome && !longhouse && rng.m_188501_() < 0.30f;
        if (igloo) {
            int diameter = 9 + tier.level + this.scale;
            rolledWidth = diameter;
            rolledDepth = diameter;
            this.iglooRadius = diameter / 2;
        } else {
            this.iglooRadius = 0;
        }

        this.width = rolledWidth;
        this.depth = rolledDepth;

        // A second storey needs room for the stair run along z, so depth must reach height + 4;
        // height 5 needs depth 9, and the roll is only drawn when that holds.
        boolean couldHaveSecondFloor = !longhouse && !igloo && !caveDwelling && depth >= height + 4;
        boolean rolledSecondFloor = couldHaveSecondFloor
                && rng.m_188501_() < (0.20f + tier.level * 0.05f + this.scale * 0.10f);
        this.hasSecondFloor = couldHaveSecondFloor
                && MimicDebug.feature(MimicDebug.Feature.SECOND_FLOOR, rolledSecondFloor);
        this.enclosedStairwell = rng.m_188499_();
        // Annexes are excluded for igloos and caves. The chance is 0.25 plus 0.05 per tier level
        // plus 0.10 per scale step, so level 2 with scale 2 gives 0.55.
        boolean couldHaveAnnex = !igloo && !caveDwelling;
        boolean rolledAnnex =
                couldHaveAnnex && rng.m_188501_() < (0.25f + tier.level * 0.05f + this.scale * 0.10f);
        this.hasAnnex = couldHaveAnnex && MimicDebug.feature(MimicDebug.Feature.ANNEX, rolledAnnex);
        // Rooms need a side of at least 9, and the rng roll is reached only when the earlier
        // conditions hold.
        this.hasRooms = MimicDebug.feature(MimicDebug.Feature.ROOMS,
                !igloo && !caveDwelling && (width >= 9 || depth >= 9)
                        && rng.m_188501_() < (0.40f + this.scale * 0.30f));

        // When bastionMaterial holds, the desert pool is used for a house in none of the four
        // biomes.
        boolean bastionMaterial = mats.wall == Blocks.f_50734_
                || mats.wall == Blocks.f_50197_;

        RoofStyle[] pool = desertBiome    ? DESERT_ROOF_STYLES
                : forestBiome   ? FOREST_ROOF_STYLES
                : this.coldBiome ? COLD_ROOF_STYLES
                : this.swampBiome ? SWAMP_ROOF_STYLES
                : bastionMaterial ? DESERT_ROOF_STYLES

                : GENERAL_ROOF_STYLES;
        // Rolled from the pool even when forcedRoof or longhouse overrides it.
        RoofStyle rolled = pool[rng.m_188503_(pool.length)];

        this.roofStyle = forcedRoof != null ? forcedRoof
                : longhouse ? RoofStyle.GABLE : rolled;

        InteriorTheme rolledTheme =
                INTERIOR_THEMES[rng.m_188503_(INTERIOR_THEMES.length)];
        InteriorTheme theme;
        // A null role is handled as BUILDER. A role with a favoured theme takes it on a boolean
        // roll and otherwise keeps rolledTheme, which can itself be the favoured one.
        switch (role != null ? role : MimicRole.BUILDER) {
            case MERCHANT      -> theme = rng.m_188499_()
                    ? InteriorTheme.WAREHOUSE : rolledTheme;
            case SCHOLAR       -> theme = rng.m_188499_()
                    ? InteriorTheme.LIBRARY   : rolledTheme;
            case BUILDER, CRAFTER -> theme = rng.m_188499_()
                    ? InteriorTheme.WORKSHOP  : rolledTheme;
            case FARMER, HEALER -> theme = rng.m_188499_()
                    ? InteriorTheme.KITCHEN   : rolledTheme;
            case STABLE_MASTER -> theme = rng.m_188499_()
                    ? InteriorTheme.WAREHOUSE : rolledTheme;
            default            -> theme = rolledTheme;
        }
        this.interiorTheme = theme;

        // Facing is rolled for every design, but a cave dwelling discards it for forcedFacing.
        Rotation[] rotations = Rotation.values();
        Rotation rolledFacing = rotations[rng.m_188503_(rotations.length)];
        this.facing = caveDwelling ? forcedFacing : rolledFacing;

        // A ground KITCHEN with a rolled KITCHEN gives BEDROOM upstairs.
        InteriorTheme rolledUpper = INTERIOR_THEMES[rng.m_188503_(INTERIOR_THEMES.length)];
        this.upperTheme = rolledUpper == interiorTheme
                ? INTERIOR_THEMES[(rolledUpper.ordinal() + 1) % INTERIOR_THEMES.length]
                : rolledUpper;
        this.upperBedSpot = rng.m_188503_(3);

        this.windowStyle = WINDOW_STYLES[rng.m_188503_(WINDOW_STYLES.length)];
    }

    public int getHeight()          { return height; }
    public boolean hasSecondFloor() { return hasSecondFloor; }

    /**
     * Lays the house out for origin and returns a fresh copy of the ordered plan. A repeat call
     * with an equal origin returns the cached order; a different origin rebuilds with new rolls
     * and logs a warning. Layout happens in an unrotated frame with the door on the z = d - 1
     * wall, and each later stage depends on the order used here.
     */
    public List<PlaceStep> generate(BlockPos origin) {
        if (generated != null && origin.equals(generatedOrigin)) {
            return new ArrayList<>(generated);
        }
        if (generated != null) {
            IWOMod.LOGGER.warn(
                    "[HouseDesign] regenerated for a DIFFERENT origin ({} then {}) — the annex "
                            + "roll cannot be replayed, so this is not the same house. Build a fresh "
                            + "design instead.", generatedOrigin, origin);
        }
        // Per-layout collections are reset so steps from an earlier origin cannot leak in.
        plan.clear();
        planAt.clear();
        interiorUsed.clear();
        // Recorded before any layout so surfaceY, called by rings and yards, can map their offsets
        // to rotated world columns.
        layoutOrigin = origin.m_7949_();

        if (igloo) {
            buildIglooShell(origin, iglooRadius);
            buildIglooEntrance(origin, iglooRadius);
            buildIglooInterior(origin, iglooRadius);
        } else if (caveDwelling) {

            // Caves get only floor, front facade and interior.
            buildFloor(origin, width, depth);
            buildCaveFacade(origin, width, depth, height);
            buildInterior(origin, width, depth);
        } else {
            buildFloor(origin, width, depth);
            // The ground walls carry the door; the upper storey's walls are built without one.
            buildWalls(origin, width, depth, height, true);
            if (hasSecondFloor) {

                // upper is origin offset by height, so its y 0 floor row is the ground walls' top
                // row y = h, and add replaces those wall blocks with floor.
                BlockPos upper = origin.m_6630_(height);

                // holeZ is the low-z end of the stair run: depth 10 with height 5 gives a run from
                // z 8 to z 4.
                int stairX     = STAIR_X;
                int stairBaseZ = stairBaseZ(depth);
                int holeZ      = stairTopZ(depth);
                buildStairsUp(origin, stairX, stairBaseZ);
                if (enclosedStairwell) {

                    buildStairwellWalls(origin, stairX, stairBaseZ, height);
                }
                buildUpperFloor(upper, width, depth, stairX, holeZ);
                buildWalls(upper, width, depth, height, false);
                // The roof sits on the upper walls when there is a second storey, otherwise on the
                // ground walls.
                buildRoof(upper, width, depth, height);
                buildUpperInterior(upper, width, depth, stairX, holeZ);
            } else {
                buildRoof(origin, width, depth, height);
            }

            // Annex and partitions must run after the walls, so the annex door replaces a wall
            // block, and before buildInterior, which reads the partition and annex approach they
            // record.
            if (hasAnnex) buildAnnex(origin, width, depth, height);
            if (hasRooms) buildRoomPartitions(origin, width, depth, height);
            buildInterior(origin, width, depth);
        }

        // Signature and yard come after the interior; signature pieces go through furnish and lose
        // any cell the interior already claimed.
        if (!igloo) buildRoleSignature(origin, width, depth);
        if (!caveDwelling) buildRoleArchetype(origin, width, depth);

        if (coldBiome && !igloo && !caveDwelling) buildSnowRing(origin, width, depth);
        if (swampBiome && !caveDwelling) buildMangroveRootRing(origin, width, depth);

        if (desertBiome && !caveDwelling) buildTemplePortico(origin, width, depth);

        if (!igloo && !caveDwelling) {
            // Keep the walkway just inside and outside the front door free of solid blocks.
            int doorLX = width / 2;
            int doorLZ = depth - 1;
            // Runs before rotation, so offsets from origin are still in the layout frame. It
            // clears y 1 and 2 in the door column one and two cells inside the door row and one
            // cell outside it, keeping door blocks.
            plan.removeIf(s -> {
                BlockPos l = s.pos().m_121996_(origin);
                if (l.m_123341_() != doorLX) return false;
                if (l.m_123342_() < 1 || l.m_123342_() > 2) return false;
                int z = l.m_123343_();
                if (z != doorLZ - 1 && z != doorLZ - 2 && z != doorLZ + 1) return false;
                if (s.state().m_60734_() instanceof DoorBlock) return false;
                return s.state().m_280296_();
            });
        }

        // Turns each offset with rotateLocal, which takes x, z and then y, and turns each state
        // with both m_60717_ and turnFacing; categories are kept.
        if (facing != Rotation.NONE) {
            List<PlaceStep> rotated = new ArrayList<>(plan.size());
            for (PlaceStep s : plan) {
                BlockPos l = s.pos().m_121996_(origin);
                BlockPos nl = rotateLocal(l.m_123341_(), l.m_123343_(), l.m_123342_());
                rotated.add(new PlaceStep(origin.m_121955_(nl),
                        turnFacing(s.state(), s.state().m_60717_(facing), facing),
                        s.category()));
            }
            plan.clear();
            plan.addAll(rotated);
        }

        // Door steps and foundation run after rotation because they sample world columns at
        // rotated positions. Each prepends, so the final order starts with foundation, then steps,
        // then the layout.
        addDoorSteps(origin);
        addFoundation(origin, getWidth(), getDepth());

        // Beds go last (or first, with their floor, when one is needed soon); crafting tables always last.
        List<PlaceStep> bed = new ArrayList<>();
        List<PlaceStep> table = new ArrayList<>();
        List<PlaceStep> rest = new ArrayList<>(plan.size());
        // Splits the plan so bed steps and crafting-table steps can be moved; order inside each
        // group is kept.
        for (PlaceStep s : plan) {
            if (s.state().m_204336_(BlockTags.f_13038_)) bed.add(s);
            else if (s.state().m_60713_(Blocks.f_50091_)) table.add(s);
            else rest.add(s);
        }
        List<PlaceStep> result = new ArrayList<>(plan.size());
        // Only beds at the lowest y count as needed soon, so beds at y 71 and y 76 put the 71 pair
        // near the front. STRUCTURE steps at their bedFloors positions come first, then those
        // beds, then the rest, then the higher beds.
        if (needsBedSoon && !bed.isEmpty()) {
            int minBedY = Integer.MAX_VALUE;
            for (PlaceStep b : bed) minBedY = Math.min(minBedY, b.pos().m_123342_());
            List<PlaceStep> soonBeds = new ArrayList<>();
            List<PlaceStep> lateBeds = new ArrayList<>();
            for (PlaceStep b : bed) {
                if (b.pos().m_123342_() == minBedY) soonBeds.add(b);
                else                                lateBeds.add(b);
            }

            Set<BlockPos> bedFloors = new HashSet<>();
            for (PlaceStep b : soonBeds) bedFloors.add(b.pos().m_7495_());
            List<PlaceStep> floorFirst = new ArrayList<>();
            List<PlaceStep> restMinus  = new ArrayList<>(rest.size());
            for (PlaceStep s : rest) {
                if (s.category() == Category.STRUCTURE && bedFloors.contains(s.pos())) {
                    floorFirst.add(s);
                } else {
                    restMinus.add(s);
                }
            }
            result.addAll(floorFirst);
            result.addAll(soonBeds);
            result.addAll(restMinus);
            result.addAll(lateBeds);

        } else {
            // Without a bed rush, beds simply follow everything else.
            result.addAll(rest);
            result.addAll(bed);
        }
        result.addAll(table);
        // Only the cache keeps result; callers get their own copy, so editing a returned list does
        // not alter later calls.
        this.generated = result;
        this.generatedOrigin = origin.m_7949_();
        return new ArrayList<>(result);
    }

    /**
     * Maps a layout offset into the turned footprint, keeping y. With width 8 and depth 10, (2, 3)
     * goes to (6, 2) under CLOCKWISE_90, (5, 6) under CLOCKWISE_180 and (3, 5) under
     * COUNTERCLOCKWISE_90; for quarter turns the footprint then spans depth along x.
     */
    private BlockPos rotateLocal(int lx, int lz, int y) {
        return switch (facing) {
            case CLOCKWISE_90        -> new BlockPos(depth - 1 - lz, y, lx);
            case CLOCKWISE_180       -> new BlockPos(width - 1 - lx, y, depth - 1 - lz);
            case COUNTERCLOCKWISE_90 -> new BlockPos(lz, y, width - 1 - lx);
            default                  -> new BlockPos(lx, y, lz);
        };
    }

    /**
     * Door column at the origin's y, turned by facing; width 8 and depth 10 with no turn give
     * offset (4, 0, 9).
     */
    public BlockPos doorPos(BlockPos origin) {
        BlockPos local = rotateLocal(width / 2, depth - 1, 0);
        return origin.m_121955_(local);
    }

    /**
     * The cell one step beyond the door row, (4, 0, 10) in the same example; its difference from
     * doorPos is the outward unit step.
     */
    public BlockPos frontOfDoor(BlockPos origin) {
        BlockPos local = rotateLocal(width / 2, depth, 0);
        return origin.m_121955_(local);
    }

    /**
     * Places the role's outdoor yard centred on the door column, starting YARD_GAP rows beyond the
     * door wall. The yard builders work in layout coordinates and get heights through surfaceY;
     * roles not listed get no yard.
     */
    private void buildRoleArchetype(BlockPos origin, int w, int d) {
        if (role == null) return;
        int y  = origin.m_123342_();
        int cx = origin.m_123341_() + w / 2;
        int z0 = origin.m_123343_() + d + YARD_GAP;
        switch (role) {
            case MERCHANT      -> marketStall(cx, y, z0);
            case FARMER        -> gardenPlot(cx, y, z0);
            case STABLE_MASTER, HUNTER -> animalPen(cx, y, z0);
            case GUARD, MERCENARY, LEADER -> trainingYard(cx, y, z0);
            case BARD          -> tavernPatio(cx, y, z0);
            default -> { }
        }
    }

    /**
     * Covers a one-cell ring around the footprint. The first loop covers both z rows including the
     * four corners, the second the x sides between them, and each block sits on its own column's
     * surface.
     */
    private void buildSnowRing(BlockPos origin, int w, int d) {
        int y = origin.m_123342_();
        for (int lx = -1; lx <= w; lx++) {
            snowAt(origin.m_123341_() + lx, origin.m_123343_() - 1, y);
            snowAt(origin.m_123341_() + lx, origin.m_123343_() + d, y);
        }
        for (int lz = 0; lz < d; lz++) {
            snowAt(origin.m_123341_() - 1, origin.m_123343_() + lz, y);
            snowAt(origin.m_123341_() + w, origin.m_123343_() + lz, y);
        }
    }
    private void snowAt(int x, int z, int fallbackY) {
        int gy = surfaceY(x, z, fallbackY);
        add(new BlockPos(x, gy, z), Blocks.f_50125_.m_49966_(), Category.DECORATION);
    }

    /**
     * Same one-cell ring as buildSnowRing, with a different block.
     */
    private void buildMangroveRootRing(BlockPos origin, int w, int d) {
        int y = origin.m_123342_();
        for (int lx = -1; lx <= w; lx++) {
            mangroveRootAt(origin.m_123341_() + lx, origin.m_123343_() - 1, y);
            mangroveRootAt(origin.m_123341_() + lx, origin.m_123343_() + d, y);
        }
        for (int lz = 0; lz < d; lz++) {
            mangroveRootAt(origin.m_123341_() - 1, origin.m_123343_() + lz, y);
            mangroveRootAt(origin.m_123341_() + w, origin.m_123343_() + lz, y);
        }
    }
    private void mangroveRootAt(int x, int z, int fallbackY) {
        int gy = surfaceY(x, z, fallbackY);
        add(new BlockPos(x, gy, z), Blocks.f_220833_.m_49966_(), Category.DECORATION);
    }

    /**
     * Lays a disc floor and a one-block-thick dome over a width-by-width square, with cell centres
     * offset by 0.5. With radius 5, cell (0, 5) has dx -4.5 and dz 0.5; 20.5 is at most 25, so it
     * is floor.
     */
    private void buildIglooShell(BlockPos origin, int radius) {
        int cx = radius, cz = radius, diameter = width;
        for (int lx = 0; lx < diameter; lx++)
            for (int lz = 0; lz < diameter; lz++) {
                double dx = lx - cx + 0.5, dz = lz - cz + 0.5;
                if (dx * dx + dz * dz <= (double) radius * radius)
                    add(origin.m_7918_(lx, 0, lz), Blocks.f_50354_.m_49966_(), Category.STRUCTURE);
            }

        // Each dome layer keeps only cells whose distance from the centre lies above radius - 1
        // and at most radius, which leaves the shell hollow.
        for (int ly = 1; ly <= radius; ly++) {
            for (int lx = 0; lx < diameter; lx++)
                for (int lz = 0; lz < diameter; lz++) {

                    // Leave a two-high opening on the south side as the entrance.
                    if (lx == cx && lz >= cz && ly <= 2) {
                        continue;
                    }
                    // The skip above covers every layer-1 and layer-2 cell from the centre outward
                    // in the middle column, so the opening runs right through the shell.
                    double dx = lx - cx + 0.5, dy = ly, dz = lz - cz + 0.5;
                    double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);

                    if (dist <= radius && dist > radius - 1.0)
                        add(origin.m_7918_(lx, ly, lz), Blocks.f_50127_.m_49966_(), Category.STRUCTURE);
                }
        }
    }

    private void buildIglooEntrance(BlockPos origin, int radius) {

    }

    /**
     * Fixed pieces around the dome centre at y 1: a bed pair from mats.bed and four more blocks.
     * All lie within one cell of the centre, so even the smallest dome, radius 4, holds them.
     */
    private void buildIglooInterior(BlockPos origin, int radius) {
        int cx = radius, cz = radius;

        BlockPos bedFoot = origin.m_7918_(cx - 1, 1, cz - 1);
        add(bedFoot, mats.bed.m_49966_()
                .m_61124_(BedBlock.f_54117_, Direction.EAST)
                .m_61124_(BedBlock.f_49440_, BedPart.FOOT), Category.FURNITURE);
        add(bedFoot.m_122029_(), mats.bed.m_49966_()
                .m_61124_(BedBlock.f_54117_, Direction.EAST)
                .m_61124_(BedBlock.f_49440_, BedPart.HEAD), Category.FURNITURE);

        add(origin.m_7918_(cx - 1, 1, cz + 1),
                Blocks.f_50087_.m_49966_()
                        .m_61124_(ChestBlock.f_51478_, Direction.SOUTH), Category.FURNITURE);

        add(origin.m_7918_(cx + 1, 1, cz - 1), Blocks.f_50091_.m_49966_(), Category.FURNITURE);
        add(origin.m_7918_(cx + 1, 1, cz),
                Blocks.f_50094_.m_49966_()
                        .m_61124_(FurnaceBlock.f_48683_, Direction.SOUTH), Category.FURNITURE);

        add(origin.m_7918_(cx - 1, 1, cz), Blocks.f_50081_.m_49966_(), Category.LIGHT);
    }

    /**
     * Adds two three-high pillars one row outside the door wall with a lintel across at y 3. Width
     * 8 gives door x 4 and offset 2, so pillars stand at x 2 and 6 with the lintel from 2 to 6;
     * width 3 gives offset 0 and no portico.
     */
    private void buildTemplePortico(BlockPos origin, int w, int d) {
        int doorX = w / 2;
        int offset = Math.min(2, doorX - 1);
        if (offset < 1) return;
        int z = d;
        for (int px : new int[]{doorX - offset, doorX + offset}) {
            for (int dy = 0; dy < 3; dy++) {
                add(origin.m_7918_(px, dy, z), mats.wall.m_49966_(), Category.DECORATION);
            }
        }
        for (int px = doorX - offset; px <= doorX + offset; px++) {
            add(origin.m_7918_(px, 3, z), mats.wall.m_49966_(), Category.DECORATION);
        }
    }

    /**
     * Base height for a yard: the median surface over its rectangle, so a single dip or spike does
     * not lift or sink the plot. Heights 64, 65 and 70 give 65; with an even count the upper
     * middle is used.
     */
    private int plotBaseY(int x0, int z0, int pw, int pd, int fallbackY) {
        if (groundSampler == null) return fallbackY;
        int[] hs = new int[pw * pd];
        int n = 0;
        for (int x = x0; x < x0 + pw; x++)
            for (int z = z0; z < z0 + pd; z++) hs[n++] = surfaceY(x, z, fallbackY);
        Arrays.sort(hs, 0, n);
        return hs[n / 2];
    }

    /**
     * Fills from baseY - 1 down to the value surfaceY returns, inclusive, at most MAX_YARD_FILL
     * blocks. Base 68 over 65 fills 67, 66 and 65, and a surface at or above baseY adds nothing.
     */
    private void underpin(int x, int z, int baseY, int fallbackY) {
        int ground = surfaceY(x, z, fallbackY);
        for (int y = baseY - 1; y >= ground && (baseY - y) <= MAX_YARD_FILL; y--) {
            add(new BlockPos(x, y, z), Blocks.f_50493_.m_49966_(), Category.DECORATION);
        }
    }

    /**
     * Fences only the rectangle's edge, all at the median base, underpinning each post. The gate
     * goes on the z0 edge, the one facing the house, at gateX.
     */
    private void fenceRect(int x0, int fallbackY, int z0, int pw, int pd, int gateX) {
        int y = plotBaseY(x0, z0, pw, pd, fallbackY);
        for (int x = x0; x < x0 + pw; x++) {
            for (int z = z0; z < z0 + pd; z++) {
                boolean edge = x == x0 || x == x0 + pw - 1 || z == z0 || z == z0 + pd - 1;
                if (!edge) continue;
                underpin(x, z, y, fallbackY);
                if (z == z0 && x == gateX) {
                    add(new BlockPos(x, y, z),
                            Blocks.f_50192_.m_49966_()
                                    .m_61124_(FenceGateBlock.f_54117_, Direction.NORTH),
                            Category.DECORATION);
                } else {
                    add(new BlockPos(x, y, z), Blocks.f_50132_.m_49966_(), Category.DECORATION);
                }
            }
        }
    }

    /**
     * Public so callers can size the garden without a design: 7 by 6 at scale 0 and 11 by 10 at
     * scale 2.
     */
    public static int[] gardenSpan(int scale) {
        return new int[]{7 + scale * 2, 6 + scale * 2};
    }

    /**
     * Builds a fenced garden whose inner cells get a block at bedY - 1 and a crop above it. The
     * centre cell gets only a different block at bedY - 1. Crops vary by z band from z0, shifted
     * by a rolled offset.
     */
    private void gardenPlot(int cx, int y, int z0) {
        int pw = gardenSpan(scale)[0], pd = gardenSpan(scale)[1];
        int x0 = cx - pw / 2;
        fenceRect(x0, y, z0, pw, pd, cx);

        int wx = x0 + pw / 2, wz = z0 + pd / 2;
        int cropOffset = rng.m_188503_(BuilderHelpers.FARM_CROPS.length);
        // Same median that fenceRect computed, so the beds line up with the fence base.
        int bedY = plotBaseY(x0, z0, pw, pd, y);
        for (int x = x0 + 1; x < x0 + pw - 1; x++) {
            for (int z = z0 + 1; z < z0 + pd - 1; z++) {
                int gy = bedY;
                underpin(x, z, gy - 1, y);
                if (x == wx && z == wz) {
                    add(new BlockPos(x, gy - 1, z), Blocks.f_49990_.m_49966_(), Category.DECORATION);
                } else {
                    add(new BlockPos(x, gy - 1, z), Blocks.f_50093_.m_49966_(), Category.DECORATION);
                    add(new BlockPos(x, gy, z),
                            BuilderHelpers.cropState(BuilderHelpers.cropForBand(z - z0, cropOffset), rng),
                            Category.DECORATION);
                }
            }
        }
        // An extra block at corner (x0, z0) at that column's own surface. It replaces the fence
        // post only when that surface equals the median.
        add(new BlockPos(x0, surfaceY(x0, z0, y), z0), Blocks.f_50715_.m_49966_(), Category.DECORATION);
    }

    /**
     * Fenced pen of 6 + scale by 5 + scale. One block stands on the surface inside the (x0, z0)
     * corner, and another is set one below the surface in the far inner corner.
     */
    private void animalPen(int cx, int y, int z0) {
        int pw = 6 + scale, pd = 5 + scale;
        int x0 = cx - pw / 2;
        fenceRect(x0, y, z0, pw, pd, cx);

        add(new BlockPos(x0 + 1, surfaceY(x0 + 1, z0 + 1, y), z0 + 1),
                Blocks.f_50335_.m_49966_(), Category.DECORATION);
        add(new BlockPos(x0 + pw - 2, surfaceY(x0 + pw - 2, z0 + pd - 2, y) - 1, z0 + pd - 2),
                Blocks.f_49990_.m_49966_(), Category.DECORATION);
    }

    /**
     * Fenced yard with two two-high stacks on the row before the far fence and a light between
     * them on the door column.
     */
    private void trainingYard(int cx, int y, int z0) {
        int pw = 6 + scale, pd = 5 + scale;
        int x0 = cx - pw / 2;
        fenceRect(x0, y, z0, pw, pd, cx);

        for (int dxi : new int[]{1, pw - 2}) {
            int bx = x0 + dxi, bz = z0 + pd - 2;
            BlockPos base = new BlockPos(bx, surfaceY(bx, bz, y), bz);
            add(base, Blocks.f_50335_.m_49966_(), Category.DECORATION);
            add(base.m_7494_(), Blocks.f_50335_.m_49966_(), Category.DECORATION);
        }
        add(new BlockPos(cx, surfaceY(cx, z0 + pd - 2, y), z0 + pd - 2),
                Blocks.f_50683_.m_49966_(), Category.LIGHT);
    }

    /**
     * Three posts across the door column at z0, each topped by a roof block and another block
     * above it, plus two more blocks in front at cx ± 1. There is no fence or median base, so each
     * post follows its own column's surface.
     */
    private void marketStall(int cx, int y, int z0) {

        for (int dxi = -1; dxi <= 1; dxi++) {
            int px = cx + dxi, py = surfaceY(px, z0, y);
            BlockPos post = new BlockPos(px, py, z0);
            add(post, Blocks.f_50132_.m_49966_(), Category.DECORATION);
            add(post.m_7494_(), mats.roof.m_49966_(), Category.DECORATION);
            add(new BlockPos(px, py + 2, z0), Blocks.f_50041_.m_49966_(), Category.DECORATION);
        }

        add(new BlockPos(cx - 1, surfaceY(cx - 1, z0 + 1, y), z0 + 1),
                Blocks.f_50618_.m_49966_(), Category.DECORATION);
        add(new BlockPos(cx + 1, surfaceY(cx + 1, z0 + 1, y), z0 + 1),
                Blocks.f_50618_.m_49966_(), Category.DECORATION);
    }

    /**
     * A light and a lantern on the door column at z0 + 1 and z0 + 2, post-and-top pairs at cx ± 2
     * and one block at z0. Each piece sits on its own column's surface.
     */
    private void tavernPatio(int cx, int y, int z0) {
        add(new BlockPos(cx, surfaceY(cx, z0 + 1, y), z0 + 1),
                Blocks.f_50683_.m_49966_(), Category.LIGHT);

        for (int dxi : new int[]{-2, 2}) {
            int px = cx + dxi, pz = z0 + 1, py = surfaceY(px, pz, y);
            add(new BlockPos(px, py, pz), Blocks.f_50132_.m_49966_(), Category.DECORATION);
            add(new BlockPos(px, py + 1, pz), Blocks.f_50167_.m_49966_(), Category.DECORATION);
        }

        add(new BlockPos(cx, surfaceY(cx, z0, y), z0), Blocks.f_50618_.m_49966_(), Category.DECORATION);

        add(new BlockPos(cx, surfaceY(cx, z0 + 2, y), z0 + 2),
                Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, false),
                Category.LIGHT);
    }

    /**
     * Adds one interior wall that splits the ground floor into two rooms of at least MIN_ROOM
     * cells, with a two-wide, two-high opening. It prefers a wall at constant z when d is at least
     * 9, else one at constant x when w is at least 9, and records the choice for buildInterior.
     */
    private void buildRoomPartitions(BlockPos origin, int w, int d, int h) {
        partitionSplit = -1;
        final int MIN_ROOM = 3;
        int doorX = w / 2;

        boolean alongX;
        if (d - 2 >= MIN_ROOM * 2 + 1) alongX = false;
        else if (w - 2 >= MIN_ROOM * 2 + 1) alongX = true;
        else return;
        int wallLen = alongX ? d : w;
        int split;
        if (alongX) {
            split = -1;
            // A constant-x wall sits beside the door column, never on it. With w 10, door x 5 and
            // candidate 4 leave rooms of 3 and 4, so split is 4; with w 9 both candidates fail and
            // no wall is built.
            for (int candidate : new int[]{doorX - 1, doorX + 1}) {
                if (candidate >= 1 && candidate <= w - 2
                        && candidate - 1 >= MIN_ROOM && (w - 2) - candidate >= MIN_ROOM) {
                    split = candidate;
                    break;
                }
            }
            if (split < 0) return;
        } else {
            // A constant-z wall sits mid-depth; d 10 splits at 5, leaving rooms of 4 and 3.
            split = d / 2;
            if (split - 1 < MIN_ROOM || (d - 2) - split < MIN_ROOM) return;
        }

        partitionAlongX = alongX;
        partitionSplit = split;

        // The opening sits a third of the way along a constant-x wall, at t 2 and 3 for d 8, and
        // at t 1 and 2 on a constant-z wall.
        int doorA = alongX ? wallLen / 3 : 1;
        int doorB = doorA + 1;
        // The wall fills y 1 to h - 1, so with h 5 it stops at 4 and leaves the top wall row open.
        for (int y = 1; y < h; y++) {
            for (int t = 1; t < wallLen - 1; t++) {
                if ((t == doorA || t == doorB) && (y == 1 || y == 2)) continue;
                int px = alongX ? split : t;
                int pz = alongX ? t : split;
                // Stair-run cells are skipped so the partition never blocks the climb.
                if (onStairRun(px, pz, d)) continue;
                add(origin.m_7918_(px, y, pz), mats.wall.m_49966_(), Category.STRUCTURE);
            }
        }
    }

    /**
     * True when the cell lies on the recorded partition line; always false when no partition was
     * built.
     */
    private boolean onPartition(int x, int z) {
        if (partitionSplit < 0) return false;
        return partitionAlongX ? x == partitionSplit : z == partitionSplit;
    }

    /**
     * Moves z back by one, but not below 2, when the cell is on the partition; with split z 5, z 5
     * becomes 4, and other cells are unchanged.
     */
    private int clearOfPartition(int x, int z) {
        return onPartition(x, z) ? Math.max(2, z - 1) : z;
    }

    /**
     * Role furniture anchored at (w - 2, 1, d - 3), near the eWall side and two rows in from the
     * door wall, plus neighbouring cells. It runs after buildInterior, so furnish drops any piece
     * whose cell the interior already claimed. The second block of a stack is added only when the
     * piece below it was accepted.
     */
    private void buildRoleSignature(BlockPos origin, int w, int d) {
        if (role == null) return;

        BlockPos anchor = origin.m_7918_(w - 2, 1, d - 3);
        switch (role) {
            case MERCHANT -> {

                furnish(anchor, mats.stairs.m_49966_()
                        .m_61124_(StairBlock.f_56841_, Direction.WEST), Category.DECORATION);
                furnish(anchor.m_122012_(), Blocks.f_50618_.m_49966_(), Category.DECORATION);
                furnish(anchor.m_122019_(), Blocks.f_50618_.m_49966_(), Category.DECORATION);
            }
            case SCHOLAR -> {
                furnish(anchor, Blocks.f_50624_.m_49966_(), Category.DECORATION);
                if (furnish(anchor.m_122012_(), Blocks.f_50078_.m_49966_(), Category.DECORATION)) {

                    add(anchor.m_122012_().m_7494_(),
                            Blocks.f_50078_.m_49966_(), Category.DECORATION);
                }
            }
            case BUILDER, CRAFTER -> {
                furnish(anchor, Blocks.f_50679_.m_49966_(), Category.DECORATION);
                furnish(anchor.m_122019_(), Blocks.f_50625_.m_49966_(), Category.DECORATION);
            }
            case FARMER, STABLE_MASTER -> {
                if (furnish(anchor, Blocks.f_50335_.m_49966_(), Category.DECORATION)) {

                    add(anchor.m_7494_(),
                            Blocks.f_50335_.m_49966_(), Category.DECORATION);
                }
                furnish(anchor.m_122012_(), Blocks.f_50715_.m_49966_(), Category.DECORATION);
            }
            case HUNTER, GUARD, MERCENARY, LEADER -> {
                if (furnish(anchor, Blocks.f_50335_.m_49966_(), Category.DECORATION)) {
                    add(anchor.m_7494_(),
                            Blocks.f_50335_.m_49966_(), Category.DECORATION);
                }
                furnish(anchor.m_122012_(),
                        mats.stairs.m_49966_()
                                .m_61124_(StairBlock.f_56841_, Direction.SOUTH),
                        Category.DECORATION);
            }
            case BARD -> {
                furnish(anchor, Blocks.f_50131_.m_49966_(), Category.DECORATION);
                furnish(anchor.m_122012_(), Blocks.f_50618_.m_49966_(), Category.DECORATION);
            }
            default -> { }
        }
    }

    /**
     * Floor layer across the whole footprint at y 0.
     */
    private void buildFloor(BlockPos origin, int w, int d) {
        for (int x = 0; x < w; x++)
            for (int z = 0; z < d; z++)
                add(origin.m_7918_(x, 0, z), mats.floor.m_49966_(), Category.STRUCTURE);
    }

    /**
     * Builds a small room against the EAST, WEST or NORTH side, never the door side. It has a
     * floor, a ceiling, walls on its three outer sides, a window in the far wall, a door cut into
     * the main wall, and furniture. It records the main-house cell inside that door for
     * buildInterior.
     */
    private void buildAnnex(BlockPos origin, int mw, int md, int mh) {
        Direction[] sides = {Direction.EAST, Direction.WEST, Direction.NORTH};
        Direction side = sides[rng.m_188503_(sides.length)];
        int out   = 5 + rng.m_188503_(2);
        int along = 5 + rng.m_188503_(2);
        int ah    = Math.max(3, mh - 1);
        // aOrig centres the annex along the wall. An EAST annex on a depth-9 house with along 5
        // starts at z max(1, 4 - 2) = 2 and spans z 2 to 6.
        int span  = side == Direction.NORTH ? mw : md;
        int aOrig = Math.max(1, span / 2 - along / 2);

        // Floor and ceiling include oi 0, the main wall's own column.
        for (int oi = 0; oi < out; oi++) {
            for (int aj = 0; aj < along; aj++) {
                add(annexCell(origin, side, mw, aOrig, oi, aj, 0),
                        mats.floor.m_49966_(), Category.STRUCTURE);
                add(annexCell(origin, side, mw, aOrig, oi, aj, ah + 1),
                        mats.floor.m_49966_(), Category.ROOF);
            }
        }

        for (int y = 1; y <= ah; y++) {
            for (int oi = 1; oi < out; oi++) {
                for (int aj = 0; aj < along; aj++) {

                    // Only the far wall and the two side walls are built; oi 0 is left to the main
                    // wall, which already exists.
                    if (oi != out - 1 && aj != 0 && aj != along - 1) continue;
                    if (oi == out - 1 && y == 2 && aj == along / 2 && mats.window != null) {
                        add(annexCell(origin, side, mw, aOrig, oi, aj, y),
                                withFacing(mats.window.m_49966_(), side), Category.WINDOW);
                    } else {
                        add(annexCell(origin, side, mw, aOrig, oi, aj, y),
                                mats.wall.m_49966_(), Category.STRUCTURE);
                    }
                }
            }
        }

        // Falls back to a fixed door block when mats has none, unlike the main door, which leaves
        // a gap.
        Block doorBlock = mats.door != null ? mats.door : Blocks.f_50154_;
        int doorAlong = along - 2;
        // The door goes in the main wall column at along - 2; add replaces the wall block there
        // because buildWalls ran earlier.
        add(annexCell(origin, side, mw, aOrig, 0, doorAlong, 1),
                doorBlock.m_49966_()
                        .m_61124_(DoorBlock.f_52726_, side)
                        .m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER),
                Category.DOOR);
        add(annexCell(origin, side, mw, aOrig, 0, doorAlong, 2),
                doorBlock.m_49966_()
                        .m_61124_(DoorBlock.f_52726_, side)
                        .m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER),
                Category.DOOR);

        // oi -1 is one cell inside the main house, such as x mw - 2 for an EAST annex. It is
        // stored relative to origin so buildInterior can reserve it.
        BlockPos approach = annexCell(origin, side, mw, aOrig, -1, doorAlong, 0);
        annexApproachX = approach.m_123341_() - origin.m_123341_();
        annexApproachZ = approach.m_123343_() - origin.m_123343_();

        furnishAnnex(origin, side, mw, aOrig, out, along, ah);
    }

    /**
     * Maps annex coordinates to layout cells: oi counts outward from the chosen main wall, and aj
     * runs along it from aOrig. EAST is the default, anchored at x mw - 1.
     */
    private BlockPos annexCell(BlockPos origin, Direction side, int mw, int aOrig,
                               int oi, int aj, int y) {
        return switch (side) {
            case WEST  -> origin.m_7918_(-oi,              y, aOrig + aj);
            case NORTH -> origin.m_7918_(aOrig + aj,       y, -oi);
            default    -> origin.m_7918_(mw - 1 + oi,      y, aOrig + aj);
        };
    }

    /**
     * Puts a light at the centre on y ah, below the ceiling at ah + 1, and picks one of five
     * furniture sets with a roll. far is the row before the outer wall, and end is the cell before
     * the last side wall.
     */
    private void furnishAnnex(BlockPos origin, Direction side, int mw, int aOrig,
                              int out, int along, int ah) {

        add(annexCell(origin, side, mw, aOrig, out / 2, along / 2, ah),
                Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true),
                Category.LIGHT);

        int far = out - 2;
        int end = along - 2;
        switch (rng.m_188503_(5)) {
            case 0 -> {
                // The bed runs along aj, so its head points EAST for a NORTH annex, where aj
                // follows x, and SOUTH otherwise, where aj follows z.
                Direction bed = side == Direction.NORTH ? Direction.EAST : Direction.SOUTH;
                add(annexCell(origin, side, mw, aOrig, far, 1, 1),
                        mats.bed.m_49966_()
                                .m_61124_(BedBlock.f_54117_, bed)
                                .m_61124_(BedBlock.f_49440_, BedPart.FOOT), Category.FURNITURE);
                add(annexCell(origin, side, mw, aOrig, far, 2, 1),
                        mats.bed.m_49966_()
                                .m_61124_(BedBlock.f_54117_, bed)
                                .m_61124_(BedBlock.f_49440_, BedPart.HEAD), Category.FURNITURE);
                add(annexCell(origin, side, mw, aOrig, 1, 1, 1),
                        Blocks.f_50087_.m_49966_(), Category.FURNITURE);
            }
            case 1 -> {
                add(annexCell(origin, side, mw, aOrig, far, 1, 1),
                        Blocks.f_50094_.m_49966_(), Category.FURNITURE);
                add(annexCell(origin, side, mw, aOrig, far, 2, 1),
                        Blocks.f_50619_.m_49966_(), Category.FURNITURE);
                add(annexCell(origin, side, mw, aOrig, far, end, 1),
                        Blocks.f_50618_.m_49966_(), Category.FURNITURE);
                add(annexCell(origin, side, mw, aOrig, 1, 1, 1),
                        Blocks.f_50091_.m_49966_(), Category.FURNITURE);
            }
            case 2 -> {
                add(annexCell(origin, side, mw, aOrig, far, 1, 1),
                        Blocks.f_50087_.m_49966_(), Category.FURNITURE);
                add(annexCell(origin, side, mw, aOrig, far, 2, 1),
                        Blocks.f_50087_.m_49966_(), Category.FURNITURE);
                add(annexCell(origin, side, mw, aOrig, far, end, 1),
                        Blocks.f_50618_.m_49966_(), Category.FURNITURE);
                add(annexCell(origin, side, mw, aOrig, 1, 1, 1),
                        Blocks.f_50618_.m_49966_(), Category.FURNITURE);
            }
            case 3 -> {
                add(annexCell(origin, side, mw, aOrig, far, 1, 1),
                        Blocks.f_50091_.m_49966_(), Category.FURNITURE);
                add(annexCell(origin, side, mw, aOrig, far, 2, 1),
                        Blocks.f_50625_.m_49966_(), Category.FURNITURE);
                add(annexCell(origin, side, mw, aOrig, far, end, 1),
                        Blocks.f_50679_.m_49966_(), Category.FURNITURE);
                add(annexCell(origin, side, mw, aOrig, 1, 1, 1),
                        Blocks.f_50618_.m_49966_(), Category.FURNITURE);
            }
            default -> {

                add(annexCell(origin, side, mw, aOrig, far, 1, 1),
                        Blocks.f_50078_.m_49966_(), Category.DECORATION);
                add(annexCell(origin, side, mw, aOrig, far, 2, 1),
                        Blocks.f_50078_.m_49966_(), Category.DECORATION);
                add(annexCell(origin, side, mw, aOrig, far, end, 1),
                        Blocks.f_50231_.m_49966_(), Category.DECORATION);
                add(annexCell(origin, side, mw, aOrig, 1, 1, 1),
                        Blocks.f_50276_.m_49966_(), Category.DECORATION);
                add(annexCell(origin, side, mw, aOrig, out / 2, along / 2, 1),
                        Blocks.f_50336_.m_49966_(), Category.DECORATION);
            }
        }
    }

    /**
     * Walls from y 1 to h on the footprint's perimeter. Corners get pillarState; with withDoor,
     * the door takes y 1 and 2 of column w / 2 in the sWall row. Window cells follow isWindowCell,
     * and every other cell is wall or, for forest WOOD houses, half-timber framing.
     */
    private void buildWalls(BlockPos origin, int w, int d, int h, boolean withDoor) {
        int doorX = w / 2;
        for (int y = 1; y <= h; y++) {
            for (int x = 0; x < w; x++) {
                for (int z = 0; z < d; z++) {
                    boolean nWall = z == 0, sWall = z == d - 1;
                    boolean wWall = x == 0, eWall = x == w - 1;
                    if (!nWall && !sWall && !wWall && !eWall) continue;

                    boolean corner = (x == 0 || x == w - 1) && (z == 0 || z == d - 1);
                    if (corner) {
                        add(origin.m_7918_(x, y, z), pillarState(), Category.STRUCTURE);
                    } else if (withDoor && sWall && x == doorX && (y == 1 || y == 2)) {
                        // With no door material the doorway is left empty rather than walled.
                        if (mats.door != null) {
                            DoubleBlockHalf half = y == 1
                                    ? DoubleBlockHalf.LOWER : DoubleBlockHalf.UPPER;
                            add(origin.m_7918_(x, y, z),
                                    mats.door.m_49966_()
                                            .m_61124_(DoorBlock.f_52726_, Direction.NORTH)
                                            .m_61124_(DoorBlock.f_52730_, half),
                                    Category.DOOR);
                        }
                    } else if (isWindowCell(x, y, z, w, d)) {
                        // Likewise a missing window material leaves the opening empty.
                        if (mats.window != null) {
                            add(origin.m_7918_(x, y, z),
                                    facingOutward(mats.window.m_49966_(), x, z, w, d),
                                    Category.WINDOW);
                        }
                    } else {
                        // Half-timbering puts mats.corner on the bottom and top rows and on the
                        // middle column of each wall: z = d / 2 on the wWall and eWall sides, x =
                        // w / 2 on the others.
                        boolean halfTimbered = forestBiome && tier == HouseTier.WOOD;
                        boolean frameBand = halfTimbered && (y == 1 || y == h);
                        boolean framePost = halfTimbered && !frameBand
                                && ((!nWall && !sWall) ? z == d / 2 : x == w / 2);
                        if (frameBand || framePost) {
                            add(origin.m_7918_(x, y, z), mats.corner.m_49966_(), Category.STRUCTURE);
                        } else {
                            add(origin.m_7918_(x, y, z), mats.wall.m_49966_(), Category.STRUCTURE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only the sWall row is built, with pillars at both ends, the door at w / 2 and the same
     * window pattern as buildWalls.
     */
    private void buildCaveFacade(BlockPos origin, int w, int d, int h) {
        int doorX = w / 2;
        int z = d - 1;
        for (int y = 1; y <= h; y++) {
            for (int x = 0; x < w; x++) {
                boolean corner = (x == 0 || x == w - 1);
                if (corner) {
                    add(origin.m_7918_(x, y, z), pillarState(), Category.STRUCTURE);
                } else if (x == doorX && (y == 1 || y == 2)) {
                    if (mats.door != null) {
                        DoubleBlockHalf half = y == 1
                                ? DoubleBlockHalf.LOWER : DoubleBlockHalf.UPPER;
                        add(origin.m_7918_(x, y, z),
                                mats.door.m_49966_()
                                        .m_61124_(DoorBlock.f_52726_, Direction.NORTH)
                                        .m_61124_(DoorBlock.f_52730_, half),
                                Category.DOOR);
                    }
                } else if (isWindowCell(x, y, z, w, d)) {
                    if (mats.window != null) {
                        add(origin.m_7918_(x, y, z),
                                facingOutward(mats.window.m_49966_(), x, z, w, d),
                                Category.WINDOW);
                    }
                } else {
                    add(origin.m_7918_(x, y, z), mats.wall.m_49966_(), Category.STRUCTURE);
                }
            }
        }
    }

    /**
     * roofY is one above the top wall row, relative to the storey origin passed in.
     */
    private void buildRoof(BlockPos origin, int w, int d, int wallH) {
        int roofY = wallH + 1;
        switch (roofStyle) {
            case FLAT     -> buildFlatRoof(origin, w, d, roofY);
            case GABLE    -> buildGableRoof(origin, w, d, roofY);
            case HIPPED   -> buildHippedRoof(origin, w, d, roofY);
            case PYRAMID  -> buildPyramidRoof(origin, w, d, roofY);
            case A_FRAME  -> buildAFrameRoof(origin, w, d, roofY);
        }
    }

    /**
     * A flat slab with a one-cell overhang on every side.
     */
    private void buildFlatRoof(BlockPos origin, int w, int d, int roofY) {
        for (int x = -1; x <= w; x++)
            for (int z = -1; z <= d; z++)
                add(origin.m_7918_(x, roofY, z), mats.roof.m_49966_(), Category.ROOF);
    }

    /**
     * Stairs rise one block per row from both z edges toward peak = d / 2, each with a roof block
     * below except on row 0, and run from x -1 to w for an overhang. With d 9 the stairs on the z
     * 0 side fill rows 0 to 4 and those on the far side rows 8 to 4, meeting at row 4, four blocks
     * up.
     */
    private void buildGableRoof(BlockPos origin, int w, int d, int roofY) {
        int peak = d / 2;
        for (int z = 0; z <= peak; z++) {
            int y = roofY + z;
            for (int x = -1; x <= w; x++) {
                add(origin.m_7918_(x, y, z), stairState(Direction.SOUTH), Category.ROOF);
                if (z > 0)
                    add(origin.m_7918_(x, y - 1, z), mats.roof.m_49966_(), Category.ROOF);
                int zb = d - 1 - z;
                add(origin.m_7918_(x, y, zb), stairState(Direction.NORTH), Category.ROOF);
                if (z > 0)
                    add(origin.m_7918_(x, y - 1, zb), mats.roof.m_49966_(), Category.ROOF);
            }
        }

        // The ridge row replaces the stairs the two slopes left at the peak row with roof blocks.
        int ridgeY = roofY + peak;
        for (int x = -1; x <= w; x++)
            add(origin.m_7918_(x, ridgeY, peak), mats.roof.m_49966_(), Category.ROOF);

        fillGableEnds(origin, w, d, roofY, peak);
    }

    /**
     * Closes the triangular ends at x 0 and w - 1 with wall from roofY up to one below each row's
     * stair; row z 3 gets y roofY to roofY + 2, and row 0 gets nothing.
     */
    private void fillGableEnds(BlockPos origin, int w, int d, int roofY, int peak) {
        for (int endX : new int[]{0, w - 1}) {
            for (int z = 0; z <= peak; z++) {
                int top = roofY + z;
                int zb  = d - 1 - z;
                for (int y = roofY; y < top; y++) {
                    add(origin.m_7918_(endX, y, z),
                            mats.wall.m_49966_(), Category.STRUCTURE);
                    add(origin.m_7918_(endX, y, zb),
                            mats.wall.m_49966_(), Category.STRUCTURE);
                }
            }
        }
    }

    /**
     * Stepped layers, each one cell smaller on every side, starting with a one-cell overhang. Each
     * layer lays only a two-wide band, because the layer above covers the inside, and the top
     * layer is solid. With w 8 and d 10 there are 4 layers, the last spanning x 2 to 5 and z 2 to
     * 7.
     */
    private void buildHippedRoof(BlockPos origin, int w, int d, int roofY) {
        int layers = Math.min(w, d) / 2;
        for (int layer = 0; layer < layers; layer++) {
            int y  = roofY + layer;
            int x0 = layer - 1,  x1 = w - layer;
            int z0 = layer - 1,  z1 = d - layer;
            boolean topLayer = (layer == layers - 1);
            for (int x = x0; x <= x1; x++) {
                for (int z = z0; z <= z1; z++) {
                    boolean band = x <= x0 + 1 || x >= x1 - 1 || z <= z0 + 1 || z >= z1 - 1;
                    if (band || topLayer) {
                        add(origin.m_7918_(x, y, z), steppedRoofState(), Category.ROOF);
                    }
                }
            }
        }
    }

    /**
     * Like the hipped roof, but it keeps shrinking until a layer is at most two cells across on
     * some side, and lays that layer solid. With w 6 and d 6 the layers span x -1 to 6, 0 to 5, 1
     * to 4 and finally 2 to 3.
     */
    private void buildPyramidRoof(BlockPos origin, int w, int d, int roofY) {
        int layer = 0;
        while (true) {
            int y  = roofY + layer;
            int x0 = layer - 1,  x1 = w - layer;
            int z0 = layer - 1,  z1 = d - layer;
            if (x0 > x1 || z0 > z1) break;
            boolean finalLayer = (x1 - x0 <= 1 || z1 - z0 <= 1);
            for (int x = x0; x <= x1; x++) {
                for (int z = z0; z <= z1; z++) {
                    boolean band = x <= x0 + 1 || x >= x1 - 1 || z <= z0 + 1 || z >= z1 - 1;
                    if (band || finalLayer) {
                        add(origin.m_7918_(x, y, z), steppedRoofState(), Category.ROOF);
                    }
                }
            }
            if (finalLayer) break;
            layer++;
        }
    }

    /**
     * Same slope as the gable, but every row, row 0 included, has a roof block under its stair.
     * Row 0's blocks land on y roofY - 1, the top wall row, and replace those wall blocks.
     */
    private void buildAFrameRoof(BlockPos origin, int w, int d, int roofY) {
        int peak = d / 2;
        for (int z = 0; z <= peak; z++) {
            int y = roofY + z;
            for (int x = -1; x <= w; x++) {

                add(origin.m_7918_(x, y - 1, z), mats.roof.m_49966_(), Category.ROOF);
                add(origin.m_7918_(x, y,     z), stairState(Direction.SOUTH), Category.ROOF);

                add(origin.m_7918_(x, y - 1, d - 1 - z), mats.roof.m_49966_(), Category.ROOF);
                add(origin.m_7918_(x, y,     d - 1 - z), stairState(Direction.NORTH), Category.ROOF);
            }
        }

        fillGableEnds(origin, w, d, roofY, peak);
    }

    /**
     * Full floor at the upper origin except the stair shaft, so the top steps rise through the
     * hole.
     */
    private void buildUpperFloor(BlockPos origin, int w, int d, int holeX, int holeZ) {
        for (int x = 0; x < w; x++) {
            for (int z = 0; z < d; z++) {
                if (inStairShaft(x, z, holeX, holeZ)) continue;
                add(origin.m_7918_(x, 0, z), mats.floor.m_49966_(), Category.STRUCTURE);
            }
        }
    }

    /**
     * Shaft cells are the stair column for height cells from holeZ, plus the next column's first
     * two cells from holeZ. With d 10 and height 5 that is x 1 at z 4 to 8 and x 2 at z 4 and 5.
     */
    private boolean inStairShaft(int x, int z, int holeX, int holeZ) {
        if (x == holeX) return z >= holeZ && z <= holeZ + height - 1;
        return x == holeX + 1 && (z == holeZ || z == holeZ + 1);
    }

    /**
     * Furnishes the upper storey with a local used set of packed positions at y 1, separate from
     * interiorUsed. The shaft and the two cells just past its low-z end, where the stairs come
     * out, are reserved first; buildUpperCore then claims cells before buildUpperTheme.
     */
    private void buildUpperInterior(BlockPos upper, int w, int d, int stairX, int holeZ) {
        Set<Long> used = new HashSet<>();

        for (int x = 0; x < w; x++)
            for (int z = 0; z < d; z++)
                if (inStairShaft(x, z, stairX, holeZ))
                    used.add(upper.m_7918_(x, 1, z).m_121878_());
        for (int dx = 0; dx <= 1; dx++)
            used.add(upper.m_7918_(stairX + dx, 1, holeZ - 1).m_121878_());

        buildUpperCore(used, upper, w, d);
        buildUpperTheme(used, upper, w, d);

        // Torches go at y 3 when height allows, else y 2, every five cells along both side walls.
        // They are skipped when the wall cell behind them is a window, and they bypass used.
        int torchY = height >= 4 ? 3 : 2;
        for (int z = 2; z <= d - 2; z += 5) {
            if (!isWindowCell(0, torchY, z, w, d))
                add(upper.m_7918_(1, torchY, z),
                        Blocks.f_50082_.m_49966_().m_61124_(WallTorchBlock.f_58119_, Direction.EAST),
                        Category.LIGHT);
            if (!isWindowCell(w - 1, torchY, z, w, d))
                add(upper.m_7918_(w - 2, torchY, z),
                        Blocks.f_50082_.m_49966_().m_61124_(WallTorchBlock.f_58119_, Direction.WEST),
                        Category.LIGHT);
        }
    }

    /**
     * The sleeping corner is placed before the theme, so themes cannot take its cells. A bed head
     * is added only when its foot was accepted and is then marked used by hand; the lantern on the
     * chest likewise needs the chest. The rug block comes from the parity of upper's x + z, so it
     * costs no roll.
     */
    private void buildUpperCore(Set<Long> used, BlockPos upper, int w, int d) {

        Block rug = ((upper.m_123341_() + upper.m_123343_()) % 2 == 0)
                ? Blocks.f_50350_ : Blocks.f_50344_;

        // Layout 2 has two EAST-facing beds with feet at x w - 3 and heads at w - 2 on rows 2 and
        // 4, a chest between the heads on row 3, and a rug column at x w - 4.
        if (upperBedSpot == 2) {
            for (int bz : new int[]{2, 4}) {

                if (upFurnish(used, upper, w, d, w - 3, bz,
                        mats.bed.m_49966_()
                                .m_61124_(BedBlock.f_54117_, Direction.EAST)
                                .m_61124_(BedBlock.f_49440_, BedPart.FOOT),
                        Category.FURNITURE)) {
                    add(upper.m_7918_(w - 2, 1, bz),
                            mats.bed.m_49966_()
                                    .m_61124_(BedBlock.f_54117_, Direction.EAST)
                                    .m_61124_(BedBlock.f_49440_, BedPart.HEAD),
                            Category.FURNITURE);
                    used.add(upper.m_7918_(w - 2, 1, bz).m_121878_());
                }
            }
            if (upFurnish(used, upper, w, d, w - 2, 3,
                    Blocks.f_50087_.m_49966_()
                            .m_61124_(ChestBlock.f_51478_, Direction.WEST),
                    Category.FURNITURE)) {
                add(upper.m_7918_(w - 2, 2, 3),
                        Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, false),
                        Category.LIGHT);
            }

            for (int rz = 2; rz <= 4; rz++) {
                upFurnish(used, upper, w, d, w - 4, rz, rug.m_49966_(), Category.DECORATION);
            }
            return;
        }

        // Layouts 0 and 1 have two NORTH-facing beds with feet on row 2 and heads on row 1, a
        // chest between them on row 1, and a rug row at z 3. With w 9 on the east side the beds
        // are at x 7 and 5, the chest at 6 and the rug from 5 to 7.
        boolean east = (upperBedSpot == 0);
        int bedA  = east ? w - 2 : 2;
        int bedB  = east ? w - 4 : 4;
        int chestX = east ? w - 3 : 3;
        for (int bx : new int[]{bedA, bedB}) {
            if (upFurnish(used, upper, w, d, bx, 2,
                    mats.bed.m_49966_()
                            .m_61124_(BedBlock.f_54117_, Direction.NORTH)
                            .m_61124_(BedBlock.f_49440_, BedPart.FOOT),
                    Category.FURNITURE)) {
                add(upper.m_7918_(bx, 1, 1),
                        mats.bed.m_49966_()
                                .m_61124_(BedBlock.f_54117_, Direction.NORTH)
                                .m_61124_(BedBlock.f_49440_, BedPart.HEAD),
                        Category.FURNITURE);
                used.add(upper.m_7918_(bx, 1, 1).m_121878_());
            }
        }
        if (upFurnish(used, upper, w, d, chestX, 1,
                Blocks.f_50087_.m_49966_()
                        .m_61124_(ChestBlock.f_51478_, Direction.SOUTH),
                Category.FURNITURE)) {
            add(upper.m_7918_(chestX, 2, 1),
                    Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, false),
                    Category.LIGHT);
        }

        for (int rx = Math.min(bedA, bedB); rx <= Math.max(bedA, bedB); rx++) {
            upFurnish(used, upper, w, d, rx, 3, rug.m_49966_(), Category.DECORATION);
        }
    }

    /**
     * Theme furniture for the upper storey. Every cell goes through upFurnish, so pieces outside x
     * 1 to w - 2 or z 1 to d - 2, or on claimed cells, are silently dropped. cz is d / 2 clamped
     * to 3..d - 3, and cx is w / 2 + 1 raised to at least 5 then capped at w - 2; w 8 and d 10
     * give cx 5 and cz 5.
     */
    private void buildUpperTheme(Set<Long> used, BlockPos upper, int w, int d) {
        int cz     = Math.max(3, Math.min(d - 3, d / 2));
        int cx     = Math.min(w - 2, Math.max(5, w / 2 + 1));
        int southZ = d - 2;
        int westX  = 2;
        int eastX  = w - 2;

        switch (upperTheme) {
            case WAREHOUSE -> {

                // Crates line the southZ row and the westX column, and the middle pairs at cx and
                // cx + 1 repeat every two rows; crate alternates its block by the parity of the
                // index it is given.
                for (int x = westX; x <= eastX; x++) {
                    upFurnish(used, upper, w, d, x, southZ, crate(x, Direction.NORTH), Category.FURNITURE);
                }

                for (int z = 2; z < southZ; z++) {
                    upFurnish(used, upper, w, d, westX, z, crate(z, Direction.EAST), Category.FURNITURE);
                }

                for (int z = 4; z <= southZ - 2; z += 2) {
                    upFurnish(used, upper, w, d, cx,     z, crate(z,     Direction.WEST), Category.FURNITURE);
                    upFurnish(used, upper, w, d, cx + 1, z, crate(z + 1, Direction.EAST), Category.FURNITURE);
                }
            }
            case LIBRARY -> {

                for (int x = westX; x <= eastX; x++) {
                    shelf(used, upper, w, d, x, southZ);
                }

                for (int z = 2; z < southZ; z++) {
                    shelf(used, upper, w, d, westX, z);
                }

                for (int z = 4; z < southZ; z++) {
                    shelf(used, upper, w, d, eastX, z);
                }

                // z takes only cz - 1 and cz + 2, giving two desks, each with a chair at cx - 1.
                for (int z = cz - 1; z <= cz + 2; z += 3) {
                    upFurnish(used, upper, w, d, cx,     z, Blocks.f_50624_.m_49966_(), Category.DECORATION);
                    upFurnish(used, upper, w, d, cx - 1, z, chairFacing(Direction.EAST), Category.DECORATION);
                }
            }
            case WORKSHOP -> {

                // The bench row cycles through these five blocks by position along the back row.
                Block[] bench = {Blocks.f_50091_, Blocks.f_50679_, Blocks.f_50625_,
                        Blocks.f_50618_, Blocks.f_50256_};
                int i = 0;
                for (int x = westX; x <= eastX; x++) {
                    upFurnish(used, upper, w, d, x, southZ,
                            bench[i % bench.length].m_49966_(), Category.FURNITURE);
                    i++;
                }

                for (int z = 3; z < southZ; z += 2) {
                    upFurnish(used, upper, w, d, westX, z, crate(z, Direction.EAST), Category.FURNITURE);
                }

                table(used, upper, w, d, cx, cz);
                upFurnish(used, upper, w, d, cx - 1, cz, chairFacing(Direction.EAST), Category.DECORATION);
            }
            case KITCHEN -> {

                Block[] line = {Blocks.f_50094_, Blocks.f_50619_, Blocks.f_50256_, Blocks.f_50618_};
                int i = 0;
                for (int x = westX; x <= eastX; x++) {
                    upFurnish(used, upper, w, d, x, southZ,
                            line[i % line.length].m_49966_(), Category.FURNITURE);
                    i++;
                }

                for (int z = 3; z < southZ; z += 2) {
                    upFurnish(used, upper, w, d, westX, z, Blocks.f_50618_.m_49966_(), Category.FURNITURE);
                }

                // Two table cells at cx - 1 and cx, each with chairs on the rows before and after
                // it.
                for (int tableX = cx - 1; tableX <= cx; tableX++) {
                    table(used, upper, w, d, tableX, cz);
                    upFurnish(used, upper, w, d, tableX, cz - 1, chairFacing(Direction.SOUTH), Category.DECORATION);
                    upFurnish(used, upper, w, d, tableX, cz + 1, chairFacing(Direction.NORTH), Category.DECORATION);
                }
            }
            case DINING -> {

                // Two tables of two cells, two rows either side of cz, each with chairs on both z
                // sides.
                for (int tz : new int[]{cz - 2, cz + 2}) {
                    for (int x = cx - 1; x <= cx; x++) {
                        table(used, upper, w, d, x, tz);
                        upFurnish(used, upper, w, d, x, tz - 1, chairFacing(Direction.SOUTH), Category.DECORATION);
                        upFurnish(used, upper, w, d, x, tz + 1, chairFacing(Direction.NORTH), Category.DECORATION);
                    }
                }

                for (int x = westX; x <= eastX; x += 2) {
                    upFurnish(used, upper, w, d, x, southZ, Blocks.f_50618_.m_49966_(), Category.FURNITURE);
                }
            }
            case PARLOR -> {

                for (int gz : new int[]{cz - 2, cz + 2}) {
                    table(used, upper, w, d, cx, gz);
                    upFurnish(used, upper, w, d, cx - 1, gz, chairFacing(Direction.EAST), Category.DECORATION);
                    upFurnish(used, upper, w, d, cx + 1, gz, chairFacing(Direction.WEST), Category.DECORATION);

                    for (int x = cx - 1; x <= cx + 1; x++) {
                        upFurnish(used, upper, w, d, x, gz + 1, Blocks.f_50344_.m_49966_(), Category.DECORATION);
                    }
                }

                for (int x = westX; x <= eastX; x++) {
                    upFurnish(used, upper, w, d, x, southZ, Blocks.f_50078_.m_49966_(), Category.DECORATION);
                }

                upFurnish(used, upper, w, d, westX, 2,  Blocks.f_50231_.m_49966_(), Category.DECORATION);
                upFurnish(used, upper, w, d, westX, cz, Blocks.f_50231_.m_49966_(), Category.DECORATION);
            }
            case BEDROOM -> {

                // Beds lie along z with feet on southZ - 1 and heads on southZ, one every three
                // columns. A chest goes beside each placed head.
                for (int bx = westX; bx <= eastX - 1; bx += 3) {
                    if (upFurnish(used, upper, w, d, bx, southZ - 1,
                            mats.bed.m_49966_()
                                    .m_61124_(BedBlock.f_54117_, Direction.SOUTH)
                                    .m_61124_(BedBlock.f_49440_, BedPart.FOOT),
                            Category.FURNITURE)) {
                        add(upper.m_7918_(bx, 1, southZ),
                                mats.bed.m_49966_()
                                        .m_61124_(BedBlock.f_54117_, Direction.SOUTH)
                                        .m_61124_(BedBlock.f_49440_, BedPart.HEAD),
                                Category.FURNITURE);
                        used.add(upper.m_7918_(bx, 1, southZ).m_121878_());
                        upFurnish(used, upper, w, d, bx + 1, southZ,
                                Blocks.f_50087_.m_49966_()
                                        .m_61124_(ChestBlock.f_51478_, Direction.NORTH),
                                Category.FURNITURE);
                    }
                }

                for (int z = 3; z < southZ - 1; z += 2) {
                    upFurnish(used, upper, w, d, westX, z, crate(z, Direction.EAST), Category.FURNITURE);
                }
            }
            case PLAIN -> {

                for (int x = westX; x <= eastX; x += 3) {
                    upFurnish(used, upper, w, d, x, southZ, crate(x, Direction.NORTH), Category.FURNITURE);
                }
                table(used, upper, w, d, cx, cz);
                upFurnish(used, upper, w, d, cx - 1, cz, chairFacing(Direction.EAST), Category.DECORATION);
                upFurnish(used, upper, w, d, westX, cz, Blocks.f_50231_.m_49966_(), Category.DECORATION);
            }
        }
    }

    /**
     * Alternates by the parity of i: even gives a plain block, odd a chest facing the given way.
     * Callers pass a coordinate, so neighbouring cells differ.
     */
    private BlockState crate(int i, Direction facing) {
        return (i % 2 == 0)
                ? Blocks.f_50618_.m_49966_()
                : Blocks.f_50087_.m_49966_().m_61124_(ChestBlock.f_51478_, facing);
    }

    /**
     * A two-high stack. The top is added only when the base was accepted and is not recorded in
     * used, which tracks y 1 only.
     */
    private void shelf(Set<Long> used, BlockPos upper, int w, int d, int x, int z) {
        if (upFurnish(used, upper, w, d, x, z, Blocks.f_50078_.m_49966_(), Category.DECORATION)) {
            add(upper.m_7918_(x, 2, z), Blocks.f_50078_.m_49966_(), Category.DECORATION);
        }
    }

    /**
     * A post-and-top pair on one cell, with the top placed only when the post was.
     */
    private void table(Set<Long> used, BlockPos upper, int w, int d, int x, int z) {
        if (upFurnish(used, upper, w, d, x, z, Blocks.f_50132_.m_49966_(), Category.DECORATION)) {
            add(upper.m_7918_(x, 2, z), Blocks.f_50167_.m_49966_(), Category.DECORATION);
        }
    }

    /**
     * Accepts a cell only inside the walls and not yet claimed at y 1. used.add both tests and
     * claims, so a refused cell leaves no trace.
     */
    private boolean upFurnish(Set<Long> used, BlockPos upper, int w, int d,
                              int x, int z, BlockState state, Category cat) {
        if (x < 1 || x > w - 2 || z < 1 || z > d - 2) return false;

        if (!used.add(upper.m_7918_(x, 1, z).m_121878_())) return false;
        add(upper.m_7918_(x, 1, z), state, cat);
        return true;
    }

    /**
     * The stair run starts one row inside the door wall and climbs toward lower z; d 10 with
     * height 5 gives base 8 and top 4.
     */
    private int stairBaseZ(int d) { return d - 2; }
    private int stairTopZ(int d)  { return stairBaseZ(d) - (height - 1); }

    /**
     * Always false without a second floor.
     */
    private boolean onStairRun(int x, int z, int d) {
        return hasSecondFloor && x == STAIR_X
                && z >= stairTopZ(d) && z <= stairBaseZ(d);
    }

    /**
     * Steps climb one block per cell toward lower z, from (1, 1, 8) to (1, 5, 4) in the example
     * above. Every step after the first is paired with a mats.wall block at its m_7495_ position.
     */
    private void buildStairsUp(BlockPos origin, int sx, int sz) {
        for (int i = 0; i < height; i++) {
            BlockPos step = origin.m_7918_(sx, 1 + i, sz - i);
            add(step, stairState(Direction.NORTH), Category.STRUCTURE);
            if (i > 0) add(step.m_7495_(), mats.wall.m_49966_(), Category.STRUCTURE);
        }
    }

    /**
     * A wall column beside the run at x sx + 1 that follows the steps up but stops below height,
     * leaving the upper floor level open; height 5 gives y 1 to 4.
     */
    private void buildStairwellWalls(BlockPos origin, int sx, int sz, int h) {
        for (int i = 0; i < h; i++) {
            int y = 1 + i;
            int z = sz - i;
            if (y >= height) break;
            add(origin.m_7918_(sx + 1, y, z), mats.wall.m_49966_(), Category.STRUCTURE);
        }
    }

    /**
     * Ground-floor furnishing. Reservations come first (door lane, stair run and its foot,
     * partition cells, annex approach), then bed, chests, crafting corner and theme, then lights.
     * furnish lets the first claim win, so moving a step changes which piece survives a clash.
     */
    private void buildInterior(BlockPos origin, int w, int d) {
        int doorX = w / 2;
        interiorUsed.clear();

        // The door lane covers the door cell and the two cells inside it, at both heights.
        for (int dz = 1; dz <= 3; dz++) interiorUsed.add(origin.m_7918_(doorX, 1, d - dz));
        for (int dz = 1; dz <= 3; dz++) interiorUsed.add(origin.m_7918_(doorX, 2, d - dz));

        // Reserves the stair run and the cell beside its foot; with d 10 and height 5 that is x 1
        // at z 4 to 8 and (2, 8). A second floor implies d ≥ height + 4, so the run's top z is at
        // least 3 and never reaches the bed at z 1 or the chest at z 2.
        if (hasSecondFloor) {
            int sBaseZ = stairBaseZ(d);
            int sTopZ  = stairTopZ(d);
            for (int z = sTopZ; z <= sBaseZ; z++)
                interiorUsed.add(origin.m_7918_(STAIR_X, 1, z));
            interiorUsed.add(origin.m_7918_(STAIR_X + 1, 1, sBaseZ));
        }

        // Both heights of the partition line are reserved, opening included, so nothing blocks the
        // way between rooms.
        if (partitionSplit >= 0) {
            int span = partitionAlongX ? d : w;
            for (int t = 1; t < span - 1; t++) {
                int px = partitionAlongX ? partitionSplit : t;
                int pz = partitionAlongX ? t : partitionSplit;
                interiorUsed.add(origin.m_7918_(px, 1, pz));
                interiorUsed.add(origin.m_7918_(px, 2, pz));
            }
        }

        if (annexApproachX >= 0) {
            interiorUsed.add(origin.m_7918_(annexApproachX, 1, annexApproachZ));
            interiorUsed.add(origin.m_7918_(annexApproachX, 2, annexApproachZ));
        }

        BlockPos bed = origin.m_7918_(1, 1, 1);
        furnish(bed, mats.bed.m_49966_()
                .m_61124_(BedBlock.f_54117_, Direction.EAST)
                .m_61124_(BedBlock.f_49440_, BedPart.FOOT), Category.FURNITURE);
        furnish(bed.m_122029_(), mats.bed.m_49966_()
                .m_61124_(BedBlock.f_54117_, Direction.EAST)
                .m_61124_(BedBlock.f_49440_, BedPart.HEAD), Category.FURNITURE);

        // Reserved without placing anything, so no later piece can fill (2, 1, 2).
        interiorUsed.add(origin.m_7918_(STAIR_X + 1, 1, STAIR_X + 1));

        BlockPos chestA  = origin.m_7918_(STAIR_X, 1, STAIR_X + 1);
        BlockPos chestB  = origin.m_7918_(STAIR_X, 1, STAIR_X + 2);

        // A double chest needs d at least 6 and both cells free. With d 9 and height 5 the stair
        // top is at z 3, so chestB is taken and chestA stays single.
        boolean roomForDouble = d >= STAIR_X + 5
                && !interiorUsed.contains(chestA)
                && !interiorUsed.contains(chestB);

        furnish(chestA,
                Blocks.f_50087_.m_49966_()
                        .m_61124_(ChestBlock.f_51478_, Direction.EAST)
                        .m_61124_(ChestBlock.f_51479_,
                                roomForDouble ? ChestType.LEFT : ChestType.SINGLE),
                Category.FURNITURE);
        if (roomForDouble) {
            furnish(chestB,
                    Blocks.f_50087_.m_49966_()
                            .m_61124_(ChestBlock.f_51478_, Direction.EAST)
                            .m_61124_(ChestBlock.f_51479_, ChestType.RIGHT),
                    Category.FURNITURE);
        }

        // Slide the crafting corner north until it clears the partition and the annex doorway.
        int workZ = Math.max(2, d / 2 - 1);
        // With d 10 and a constant-z partition at 5, workZ starts at 4, moves to 3 because z 5 is
        // on the wall, and stops. At 2 the loop stops regardless, and furnish then drops any piece
        // on a reserved cell.
        while (workZ > 2 && (onPartition(w - 2, workZ) || onPartition(w - 2, workZ + 1)
                || (annexApproachX == w - 2
                    && (workZ == annexApproachZ || workZ + 1 == annexApproachZ)))) workZ--;
        furnish(origin.m_7918_(w - 2, 1, workZ),
                Blocks.f_50091_.m_49966_(), Category.FURNITURE);
        furnish(origin.m_7918_(w - 2, 1, workZ + 1),
                Blocks.f_50094_.m_49966_()
                        .m_61124_(FurnaceBlock.f_48683_, Direction.WEST),
                Category.FURNITURE);

        // With a second floor this lands on the reserved stair foot, so furnish drops it.
        furnish(origin.m_7918_(STAIR_X, 1, d - 2),
                Blocks.f_50276_.m_49966_(), Category.DECORATION);

        // The theme runs before the lantern and torches, so they yield to theme pieces.
        buildInteriorTheme(origin, w, d);

        // A flat-roofed single storey gets lanterns at y height down the middle column every
        // LIGHT_SPACING cells, added directly; other houses get one lantern on the floor at (w -
        // 2, 1, 1) through furnish.
        if (roofStyle == RoofStyle.FLAT && !hasSecondFloor) {
            int ceilY = height;
            for (int z = 2; z <= d - 2; z += LIGHT_SPACING) {
                add(origin.m_7918_(w / 2, ceilY, z),
                        Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true),
                        Category.LIGHT);
            }
        } else {

            furnish(origin.m_7918_(w - 2, 1, STAIR_X),
                    Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, false),
                    Category.LIGHT);
        }

        // Torches go on the inner face of all four walls, at y 3 on houses at least 4 tall, spaced
        // LIGHT_SPACING apart. wallTorch drops those on the stair run, on a window or on a claimed
        // cell.
        int torchY = height >= 4 ? 3 : 2;
        for (int z = 2; z <= d - 2; z += LIGHT_SPACING) {
            wallTorch(origin, STAIR_X,  torchY, z, Direction.EAST,  w, d);
            wallTorch(origin, w - 2,    torchY, z, Direction.WEST,  w, d);
        }

        for (int x = 2; x <= w - 3; x += LIGHT_SPACING) {
            wallTorch(origin, x, torchY, STAIR_X, Direction.SOUTH, w, d);
            wallTorch(origin, x, torchY, d - 2,   Direction.NORTH, w, d);
        }
    }

    /**
     * Checks the wall cell one step from the torch cell in direction wall for a window before
     * claiming the torch cell through furnish.
     */
    private void wallTorch(BlockPos origin, int x, int y, int z,
                           Direction face, int w, int d) {
        if (onStairRun(x, z, d)) return;

        Direction wall = face.m_122424_();
        if (isWindowCell(x + wall.m_122429_(), y, z + wall.m_122431_(), w, d)) return;
        furnish(origin.m_7918_(x, y, z),
                Blocks.f_50082_.m_49966_().m_61124_(WallTorchBlock.f_58119_, face),
                Category.LIGHT);
    }

    /**
     * Claims pos in interiorUsed and adds the step only on a first claim, returning whether it
     * did; callers use the result before adding tops or heads.
     */
    private boolean furnish(BlockPos pos, BlockState state, Category cat) {
        if (!interiorUsed.add(pos.m_7949_())) return false;
        add(pos, state, cat);
        return true;
    }

    /**
     * Ground-floor theme pieces. Placed through furnish, they skip cells already reserved or
     * furnished and can take cells the lights would otherwise use.
     */
    private void buildInteriorTheme(BlockPos origin, int w, int d) {
        switch (interiorTheme) {
            case WAREHOUSE -> {

                // A chest row along z 1 from x 2 to w - 2; cells already holding the bed or
                // reserved are skipped.
                for (int x = STAIR_X + 1; x <= w - 2; x++) {
                    furnish(origin.m_7918_(x, 1, STAIR_X),
                            Blocks.f_50087_.m_49966_()
                                    .m_61124_(ChestBlock.f_51478_, Direction.SOUTH),
                            Category.FURNITURE);
                }

                furnish(origin.m_7918_(w - 2, 1, d - 2),
                        Blocks.f_50618_.m_49966_(), Category.FURNITURE);
                furnish(origin.m_7918_(w - 2, 2, d - 2),
                        Blocks.f_50618_.m_49966_(), Category.FURNITURE);
                furnish(origin.m_7918_(w - 3, 1, d - 2),
                        Blocks.f_50618_.m_49966_(), Category.FURNITURE);
            }
            case LIBRARY -> {

                for (int z = STAIR_X + 1; z <= d - 2; z++) {
                    furnish(origin.m_7918_(w - 2, 1, z),
                            Blocks.f_50078_.m_49966_(), Category.DECORATION);
                    furnish(origin.m_7918_(w - 2, 2, z),
                            Blocks.f_50078_.m_49966_(), Category.DECORATION);
                }

                furnish(origin.m_7918_(w / 2, 1, d / 2 - 1),
                        Blocks.f_50624_.m_49966_(), Category.DECORATION);
            }
            case WORKSHOP -> {

                int wz = Math.max(STAIR_X + 1, d / 2 + 1);
                furnish(origin.m_7918_(w - 2, 1, wz),
                        Blocks.f_50625_.m_49966_(), Category.FURNITURE);
                furnish(origin.m_7918_(w - 3, 1, d - 2),
                        Blocks.f_50679_.m_49966_(), Category.FURNITURE);
                furnish(origin.m_7918_(w - 2, 1, d - 2),
                        Blocks.f_50091_.m_49966_(), Category.FURNITURE);
                furnish(origin.m_7918_(STAIR_X + 1, 1, d - 2),
                        Blocks.f_50618_.m_49966_(), Category.FURNITURE);
            }
            case KITCHEN -> {

                for (int x = STAIR_X + 1; x <= w - 2; x++) {
                    // Alternates two blocks by x parity, and both are given the same facing.
                    Block appliance = (x % 2 == 0) ? Blocks.f_50094_ : Blocks.f_50619_;
                    furnish(origin.m_7918_(x, 1, STAIR_X),
                            appliance.m_49966_()
                                    .m_61124_(FurnaceBlock.f_48683_, Direction.SOUTH),
                            Category.FURNITURE);
                }

                furnish(origin.m_7918_(STAIR_X + 1, 1, STAIR_X + 1),
                        Blocks.f_50256_.m_49966_(), Category.DECORATION);
                furnish(origin.m_7918_(w - 2, 1, STAIR_X + 1),
                        Blocks.f_50618_.m_49966_(), Category.FURNITURE);

                furnish(origin.m_7918_(w - 2, 1, d - 2),
                        Blocks.f_50625_.m_49966_(), Category.DECORATION);

                // clearOfPartition moves the table off a constant-z partition at mid-depth; split
                // 5 puts it at z 4.
                BlockPos table = origin.m_7918_(w / 2,
                        1, clearOfPartition(w / 2, d / 2));
                furnish(table, Blocks.f_50132_.m_49966_(), Category.DECORATION);
                furnish(table.m_7494_(), Blocks.f_50167_.m_49966_(), Category.DECORATION);
            }
            case DINING -> {

                // A table row at max(2, d / 2), moved off the partition, with chairs at both ends
                // and a light on the row before it.
                int tz = clearOfPartition(w / 2, Math.max(STAIR_X + 1, d / 2));
                for (int x = w / 2 - 1; x <= w / 2; x++) {
                    furnish(origin.m_7918_(x, 1, tz),
                            Blocks.f_50132_.m_49966_(), Category.DECORATION);
                    furnish(origin.m_7918_(x, 2, tz),
                            Blocks.f_50167_.m_49966_(), Category.DECORATION);
                }
                furnish(origin.m_7918_(w / 2 - 2, 1, tz),
                        chairFacing(Direction.EAST), Category.DECORATION);
                furnish(origin.m_7918_(w / 2 + 1, 1, tz),
                        chairFacing(Direction.WEST), Category.DECORATION);

                furnish(origin.m_7918_(w / 2 - 1, 1, tz - 1),
                        Blocks.f_50683_.m_49966_(), Category.LIGHT);
            }
            case PARLOR -> {

                int cz = clearOfPartition(w / 2, d / 2);
                furnish(origin.m_7918_(STAIR_X + 1, 1, cz),
                        chairFacing(Direction.EAST), Category.DECORATION);
                furnish(origin.m_7918_(w - 2, 1, cz),
                        chairFacing(Direction.WEST), Category.DECORATION);
                BlockPos table = origin.m_7918_(w / 2, 1, cz);
                furnish(table, Blocks.f_50132_.m_49966_(), Category.DECORATION);
                furnish(table.m_7494_(), Blocks.f_50167_.m_49966_(), Category.DECORATION);

                furnish(origin.m_7918_(STAIR_X + 1, 1, d - 2),
                        Blocks.f_50276_.m_49966_(), Category.DECORATION);
                furnish(origin.m_7918_(w - 2, 1, d - 2),
                        Blocks.f_50078_.m_49966_(), Category.DECORATION);
            }
            case BEDROOM -> {

                // A guest bed along x near the eWall side on row 1, head at its neighbour, with a
                // chest on row 2 beside it.
                BlockPos guest = origin.m_7918_(w - 2, 1, STAIR_X);
                furnish(guest,
                        mats.bed.m_49966_()
                                .m_61124_(BedBlock.f_54117_, Direction.WEST)
                                .m_61124_(BedBlock.f_49440_, BedPart.FOOT),
                        Category.FURNITURE);
                furnish(guest.m_122024_(),
                        mats.bed.m_49966_()
                                .m_61124_(BedBlock.f_54117_, Direction.WEST)
                                .m_61124_(BedBlock.f_49440_, BedPart.HEAD),
                        Category.FURNITURE);

                furnish(origin.m_7918_(w - 2, 1, STAIR_X + 1),
                        Blocks.f_50087_.m_49966_()
                                .m_61124_(ChestBlock.f_51478_, Direction.SOUTH),
                        Category.FURNITURE);

                furnish(origin.m_7918_(w / 2, 1, clearOfPartition(w / 2, d / 2)),
                        Blocks.f_50041_.m_49966_(), Category.DECORATION);
                furnish(origin.m_7918_(w / 2, 1, d - 2),
                        Blocks.f_50276_.m_49966_(), Category.DECORATION);
            }
            case PLAIN -> {

                furnish(origin.m_7918_(w - 2, 1, d - 2),
                        Blocks.f_50078_.m_49966_(), Category.DECORATION);
                furnish(origin.m_7918_(w - 2, 2, d - 2),
                        Blocks.f_50078_.m_49966_(), Category.DECORATION);
                BlockPos table = origin.m_7918_(w / 2, 1, d / 2 - 1);
                furnish(table, Blocks.f_50132_.m_49966_(), Category.DECORATION);
                furnish(table.m_7494_(), Blocks.f_50167_.m_49966_(), Category.DECORATION);
            }
        }
    }

    /**
     * Corner pillars stand upright when the material is a RotatedPillarBlock; other corner blocks
     * use their default state.
     */
    private BlockState pillarState() {

        Block block = mats.corner;
        if (block instanceof RotatedPillarBlock) {
            return block.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Y);
        }
        return block.m_49966_();
    }

    private BlockState stairState(Direction facing) {
        Block stairs = mats.stairs;
        return stairs.m_49966_().m_61124_(StairBlock.f_56841_, facing);
    }

    /**
     * Hipped and pyramid layers use the floor material.
     */
    private BlockState steppedRoofState() {
        return mats.floor.m_49966_();
    }

    /**
     * A chair is a stair given toward.m_122424_() as its facing. Callers pass the direction the
     * sitter faces, such as EAST for a chair at cx - 1 beside a table at cx.
     */
    private BlockState chairFacing(Direction toward) {
        return stairState(toward.m_122424_());
    }

    /**
     * Windows sit only on non-corner perimeter cells in row y 2, or rows 2 and 3 for TALL. The
     * column test runs along x on the nWall and sWall rows and along z on the side walls.
     */
    private boolean isWindowCell(int x, int y, int z, int w, int d) {
        boolean nWall = z == 0, sWall = z == d - 1;
        boolean wWall = x == 0, eWall = x == w - 1;
        if (!nWall && !sWall && !wWall && !eWall) return false;
        if ((x == 0 || x == w - 1) && (z == 0 || z == d - 1)) return false;
        boolean row = y == 2 || (y == 3 && windowStyle == WindowStyle.TALL);
        if (!row) return false;
        return (nWall || sWall) ? isWindowColumn(x, w) : isWindowColumn(z, d);
    }

    /**
     * Columns next to the midpoint, never the midpoint itself except in BAND. With span 9 and mid
     * 4, SINGLE and TALL use 3 and 5, WIDE uses 2, 3, 5 and 6, and BAND the even cells from 2 to
     * 6. In BAND the door column can match, but buildWalls tests the door first.
     */
    private boolean isWindowColumn(int i, int span) {
        int mid = span / 2;
        return switch (windowStyle) {
            case SINGLE, TALL -> i == mid - 1 || i == mid + 1;
            case WIDE         -> i == mid - 2 || i == mid - 1
                    || i == mid + 1 || i == mid + 2;
            case BAND         -> i >= 2 && i <= span - 3 && i % 2 == 0;
        };
    }

    /**
     * Every layout block goes through here. A step for a position already planned replaces that
     * step in place, so the last write decides the state and the first write decides the order;
     * new positions are appended and indexed in planAt.
     */
    private void add(BlockPos pos, BlockState state, Category cat) {

        BlockPos p = pos.m_7949_();
        Integer existing = planAt.get(p.m_121878_());
        if (existing != null) {
            plan.set(existing, new PlaceStep(p, state, cat));
            return;
        }
        planAt.put(p.m_121878_(), plan.size());
        plan.add(new PlaceStep(p, state, cat));
    }
}
