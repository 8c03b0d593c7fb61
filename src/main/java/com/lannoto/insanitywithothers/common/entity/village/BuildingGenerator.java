package com.lannoto.insanitywithothers.common.entity.village;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.compat.ModCompat;
import com.lannoto.insanitywithothers.common.entity.building.BuildMaterials;
import com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers;
import com.lannoto.insanitywithothers.common.entity.building.HouseDesign;
import com.lannoto.insanitywithothers.common.entity.building.HouseTier;
import com.lannoto.insanitywithothers.common.entity.building.MimicStyle;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.ToIntBiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.BlastFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CarvedPumpkinBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FaceAttachedHorizontalDirectionalBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.FurnaceBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SmokerBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.StonecutterBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;

/**
 * SERVER-ONLY. Ordered list of {pos, BlockState} for each BuildingType.
 */
public class BuildingGenerator {

    private final HouseTier tier;
    private final MimicStyle style;
    private final RandomSource rng;

    /**
     * One cell of the plan. An earthwork step levels the pad under the building instead of
     * building it: air clears natural dry blocks, a solid state fills air or replaceable blocks.
     */
    public record PlaceStep(BlockPos pos, BlockState state, boolean earthwork) {
        public PlaceStep(BlockPos pos, BlockState state) { this(pos, state, false); }
    }

    private final List<PlaceStep> plan = new ArrayList<>();

    /** Packed position -> index into {@link #plan}. */
    private final Map<Long, Integer> planAt = new HashMap<>();

    /** World (x, z) -> ground height; null when no ground is known. */
    private ToIntBiFunction<Integer, Integer> groundSampler = null;

    public BuildingGenerator withGround(ToIntBiFunction<Integer, Integer> sampler) {
        this.groundSampler = sampler;
        return this;
    }

    private ServerLevel world = null;

    /** Whether generate levels a pad of earth under the building first. */
    private boolean pad = true;

    /** No pad: the plan holds the building alone. */
    public BuildingGenerator withoutPad() {
        this.pad = false;
        return this;
    }

    /** Deepest a foundation or step support column reaches below the floor. */
    private static final int MAX_FOUNDATION = 12;

    private final boolean desertBiome;

    private final boolean coldBiome;

    private final boolean forestBiome;

    private final boolean swampBiome;

    private BuildingType buildingType;

    /** How far the mine shaft drops below the floor. */
    public static final int MINE_SHAFT_DEPTH = 5;

    public static final int STALL_W = 5;
    public static final int STALL_D = 4;

    /** How wide each stall gate is. */
    public static final int STALL_GATE_W = 2;

    /** Row of the stall front rail. */
    public static final int STALL_RAIL_Z = 5;

    /** Spacing between stall centres. */
    public static final int STALL_PITCH = 6;

    /** How far into a pen its deep point lies, at most. */
    private static final int PEN_LEAD_IN = 9;

    /** Floor height of the jail's cell band. */
    public static final int JAIL_UPPER_Y = 6;

    /** Where the tavern stage sits: its column, and its distance from the far wall. */
    public static final int TAVERN_STAGE_X = 1;
    public static final int TAVERN_STAGE_BACK = 2;

    /** How far from the building water is looked for. */
    private static final int JETTY_REACH = 16;

    /** How far the jetty runs past the water's edge. */
    private static final int JETTY_OVER_WATER = 5;

    public BuildingGenerator withGround(ServerLevel level) {
        // Only this overload records the level. The jetty looks for water through it, so a sampler
        // given as a bare function leaves fishing ports without one.
        this.world = level;
        return withGround((x, z) -> BuilderHelpers.solidGroundY(level, x, z));
    }

    /** The ground under a cell, or {@code fallback} when no sampler was given. */
    private int groundY(int worldX, int worldZ, int fallback) {
        // The fallback is what each caller means by "no ground known". The foundation and ring
        // pass the block under the floor, and the step loop passes the step's own height; both end
        // their loops at once.
        return groundSampler == null
                ? fallback
                : groundSampler.applyAsInt(worldX, worldZ);
    }

    public BuildingGenerator(HouseTier tier, MimicStyle style, RandomSource rng,
                             boolean desertBiome, boolean coldBiome,
                             boolean forestBiome, boolean swampBiome) {
        this.tier = tier;
        this.style = style;
        this.rng = rng;
        // At most one biome flag holds, in the order desert, cold, forest, swamp.
        this.desertBiome = desertBiome;
        this.coldBiome = coldBiome && !desertBiome;
        this.forestBiome = forestBiome && !desertBiome && !this.coldBiome;
        this.swampBiome = swampBiome
                && !desertBiome && !this.coldBiome && !this.forestBiome;
    }

    public List<PlaceStep> generate(BuildingType type, BlockPos origin) {
        // The generator is reused between calls, so both the list and its index are cleared first.
        plan.clear();
        planAt.clear();

        this.buildingType = type;
        // Every generator lays its blocks in the unturned plan frame, with the back wall at z = 0
        // and the door in the front wall at z = d - 1. generate turns the whole plan afterwards,
        // and only the ground ring is laid after the turn.
        switch (type) {
            case TOWN_HALL        -> genTownHall(origin, type);
            case WATCHTOWER       -> genWatchtower(origin, type);
            case BARRACKS         -> genBarracks(origin, type);
            case STORAGE_WAREHOUSE-> genWarehouse(origin, type);
            case JAIL              -> genJail(origin, type);
            case COMMON_HOUSE     -> genCommonHouse(origin, type);
            case MARKET           -> genMarket(origin, type);
            case TAVERN           -> genTavern(origin, type);
            case BAKERY           -> genBakery(origin, type);
            case RESTAURANT       -> genRestaurant(origin, type);
            case STABLES          -> genStables(origin, type);
            case MINE             -> genMine(origin, type);
            case CASTLE            -> genCastle(origin, type);
            case INN               -> genInn(origin, type);
            case GATE_HOUSE       -> genGateHouse(origin, type);
            case FARM_PLOT        -> genFarmPlot(origin, type);
            case ANIMAL_PEN_LARGE  -> genAnimalPen(origin, type);
            case TREE_FARM        -> genTreeFarm(origin, type);
            case LIBRARY          -> genLibrary(origin, type);
            case SMITHY           -> genSmithy(origin, type);
            case ALCHEMIST        -> genAlchemist(origin, type);
            case HUNTERS_LODGE    -> genHuntersLodge(origin, type);
            case SAWMILL           -> genSawmill(origin, type);
            case FISHING_PORT     -> genFishingPort(origin, type);
            case FLORIST          -> genFlorist(origin, type);
            case BARN              -> genBarn(origin, type);
            case PORTAL_HALL      -> genPortalHall(origin, type);
            default               -> {}
        }

        // sizeFor depends only on origin and type, so this is the same footprint the generator
        // just used.
        int[] sz = sizeFor(origin, type);
        int w = sz[0];
        int d = sz[1];

        // The house plan lays its own foundation and steps, so it gets none of these.
        boolean houseBuilt = type == BuildingType.COMMON_HOUSE;
        boolean hasFloor = !houseBuilt && hasFloor(type);

        // The foundation goes in before the doorway is cleared and before the footprint is turned.
        // It is laid in the same frame as the building and turns with it.
        if (hasFloor) addFoundation(origin, w, d);

        // The market is open-sided and needs no doorway cut or steps.
        if (hasFloor && type != BuildingType.MARKET) {
            // Clearing must come before the steps and porch. It strips solid blocks on the door
            // column at rows d - 3, d - 2 and d, for y 1 and 2. The steps start at row d one block
            // below the floor, and porch posts stand off the door column, so neither is cut.
            clearDoorway(origin, w, d);
            addDoorSteps(origin, w, d);
            if (desertBiome) addTemplePortico(origin, w, d);
            else if (forestBiome) addForestPorch(origin, w, d);
        }

        // The house plan is already rotated.
        if (!houseBuilt) applyRotation(origin, w, d);

        // Laid after rotation, around the rotated footprint.
        if (hasFloor && (coldBiome || swampBiome)) addBiomeGroundRing(origin, w, d);

        // The pad needs known ground, and is levelled before anything is built on it.
        if (pad && groundSampler != null) {
            plan.addAll(0, earthwork(origin, type));
            rebuildIndex();
        }

        // A copy, because the next generate clears plan.
        return new ArrayList<>(plan);
    }

    // ── Shared helpers ───────────────────────────────────────────────────────

    /** Whether a building type stands on a laid floor. Walls and yards do not. */
    public static boolean hasFloor(BuildingType type) {
        // Types reporting false get no foundation, doorway clearing, steps, porch or ground ring
        // from generate.
        return type != BuildingType.WALL_SEGMENT
                && type != BuildingType.FARM_PLOT
                && type != BuildingType.ANIMAL_PEN_LARGE
                && type != BuildingType.TREE_FARM;
    }

    /**
     * The way a building faces. Derived from the origin alone, so the same cell
     * always faces the same way with no state kept anywhere.
     */
    public static Rotation rotationFor(BlockPos origin) {
        // floorMod keeps the index in 0..3 for negative coordinates. Rotation.values() runs NONE,
        // CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90. So x = 1, z = 2 gives 7 + 26 = 33,
        // index 1, a quarter turn clockwise. x = -1, z = 0 gives -7, also index 1.
        int h = origin.m_123341_() * 7 + origin.m_123343_() * 13;
        return Rotation.values()[Math.floorMod(h, 4)];
    }

    /**
     * The ground a building covers once it faces the way {@link #generate} turns it:
     * width and depth swap for a quarter turn.
     */
    public static int[] worldSpanFor(BlockPos origin, BuildingType type) {
        // Example: a 9 by 13 footprint under CLOCKWISE_90 covers 13 along world x and 9 along
        // world z. Height passes through unchanged.
        int[] s = sizeFor(origin, type);
        Rotation rot = rotationFor(origin);
        boolean quarter = rot == Rotation.CLOCKWISE_90 || rot == Rotation.COUNTERCLOCKWISE_90;
        return new int[]{ quarter ? s[1] : s[0], quarter ? s[0] : s[1], s[2] };
    }

    /** A stable per-origin seed: the same cell gives the same value every time. */
    public static long seedFor(BlockPos origin) {
        // Each int coordinate is widened to long before its product, so the sum does not wrap at
        // int range. The shift-xor folds the high bits into the low ones.
        long h = origin.m_123341_() * 341873128712L
                + origin.m_123343_() * 132897987541L
                + origin.m_123342_() * 97L;
        h ^= (h >>> 31);
        return h;
    }

    /**
     * The footprint a building has in this cell: its base size plus a little more
     * along one or both axes, derived from the origin.
     */
    public static int[] sizeFor(BlockPos origin, BuildingType type) {
        int v = type.sizeVary();
        // With no variation, the base size is returned and depth never varies.
        if (v <= 0) return new int[]{ type.width, type.depth, type.height };
        // Two different products of coordinates so the bonus varies across a row.
        int w = type.width + Math.floorMod(origin.m_123341_() * 5 + origin.m_123343_() * 11, v + 1);
        int d = type.depth + (type.depthVaries()
                ? Math.floorMod(origin.m_123341_() * 13 + origin.m_123343_() * 7, v + 1) : 0);
        return new int[]{ w, d, type.height };
    }

    // ── TOWN_HALL ────────────────────────────────────────────────────────────
    // lectern and bell on the back wall, seating rows either side of a central
    // aisle, two lanterns over the aisle
    private void genTownHall(BlockPos o, BuildingType t) {
        int[] sz = sizeFor(o, t); int w = sz[0], d = sz[1], h = sz[2]; buildShell(o, w, d, h, true);
        // cx is also the door column, since buildShell puts the door at w / 2. Seating skips it to
        // keep an aisle from the door to the lectern.
        int cx = w / 2;
        // lectern beside the aisle, bell on a pillar next to it
        add(o.m_7918_(cx - 1, 1, 1), Blocks.f_50624_.m_49966_().m_61124_(LecternBlock.f_54465_, Direction.SOUTH));
        add(o.m_7918_(cx + 1, 1, 1), pillar());
        add(o.m_7918_(cx + 1, 2, 1), Blocks.f_50680_.m_49966_().m_61124_(BellBlock.f_49679_, Direction.SOUTH));
        add(o.m_7918_(1, 1, 1), Blocks.f_50078_.m_49966_());
        add(o.m_7918_(w - 2, 1, 1), Blocks.f_50078_.m_49966_());
        // audience seating: stair rows every other row, gap for the aisle
        for (int z = 3; z <= d - 3; z += 2)
            for (int x = 1; x < w - 1; x++)
                if (x != cx) add(o.m_7918_(x, 1, z), tier.styledStairs(style).m_49966_().m_61124_(StairBlock.f_56841_, Direction.SOUTH));
        // lanterns over the aisle
        add(o.m_7918_(cx, h, d / 3), Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
        add(o.m_7918_(cx, h, 2 * d / 3), Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
    }

    // ── WATCHTOWER ───────────────────────────────────────────────────────────
    // square hollow tower with corner pillars, a roofed or walled top, a ladder inside
    private void genWatchtower(BlockPos o, BuildingType t) {
        // The tower is square, w by w, built from the type's base width and height rather than
        // sizeFor.
        int w = t.width; int h = t.height;
        for (int y = 1; y <= h; y++)
            for (int x = 0; x < w; x++)
                for (int z = 0; z < w; z++) {
                    boolean edge = (x == 0 || x == w-1 || z == 0 || z == w-1);
                    if (edge) {
                        // The bottom two blocks in the middle of the front wall are the door. Its
                        // halves face NORTH like the shell door.
                        if (z == w-1 && x == w/2 && (y == 1 || y == 2)) {
                            DoubleBlockHalf half = (y == 1) ? DoubleBlockHalf.LOWER : DoubleBlockHalf.UPPER;
                            add(o.m_7918_(x, y, z), style.wood().door.m_49966_().m_61124_(DoorBlock.f_52726_, Direction.NORTH).
                                    m_61124_(DoorBlock.f_52730_, half));
                        } else {
                            add(o.m_7918_(x, y, z), ((((x == 0 || x == w-1) && (z == 0 || z == w-1))) ? pillar() : tier.styledWall(style).m_49966_()));
                        }
                    }
                }
        // platform floor at base + top
        for (int x = 0; x < w; x++)
            for (int z = 0; z < w; z++) {
                // Both floors are laid before the ladder. The ladder's top rung at y = h then
                // replaces one deck block, leaving the hatch to the top.
                add(o.m_7918_(x, 0, z), tier.styledFloor(style).m_49966_());
                add(o.m_7918_(x, h, z), tier.styledFloor(style).m_49966_());
            }
        // top: a capped lookout by biome, otherwise capped or walled by position
        if (desertBiome) {
            buildRoofedTop(o, w, h, steppedRoofState(), 2);
        } else if (coldBiome) {
            buildRoofedTop(o, w, h, Blocks.f_50127_.m_49966_(), w / 2 + 1);
        } else if (forestBiome) {
            buildRoofedTop(o, w, h, tier.styledCorner(style).m_49966_(), 2);
        } else if ((o.m_123341_() * 3 + o.m_123343_() * 7) % 2 == 0) {
            // Chosen by the parity of 3x + 7z. For a negative odd sum % gives -1, which fails the
            // test just as 1 would, so odd cells of either sign get the walled top.
            buildRoofedTop(o, w, h, steppedRoofState(), 2);
        } else {
            // The walled top is a ring one block outside the tower, from -1 to w on both axes.
            for (int x = -1; x <= w; x++) {
                add(o.m_7918_(x, h + 1, -1), windowOrWall());
                add(o.m_7918_(x, h + 1, w), windowOrWall());
            }
            for (int z = 0; z < w; z++) {
                add(o.m_7918_(-1, h + 1, z), windowOrWall());
                add(o.m_7918_(w, h + 1, z), windowOrWall());
            }
            // warning lantern on top
            add(o.m_7918_(w / 2, h + 1, w / 2), Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, false));
        }
        // ladder climbing the interior at corner
        for (int y = 1; y <= h; y++) add(o.m_7918_(1, y, 1), Blocks.f_50155_.m_49966_().m_61124_(LadderBlock.f_54337_, Direction.SOUTH));
    }

    /** Fence parapet round the deck, corner posts, and a pyramid cap over them with a
     *  lantern hung beneath. */
    private void buildRoofedTop(BlockPos o, int w, int h, BlockState capMaterial, int capLayers) {
        // Order matters. The fence ring goes down first, then corner posts from h + 1 to h + 3
        // replace the fence at the corners. The cap starts just above the posts at h + 4, and the
        // lantern hangs under it at h + 3.
        BlockState fence = style.wood().fence.m_49966_();
        for (int x = 0; x < w; x++) {
            add(o.m_7918_(x, h + 1, 0), fence);
            add(o.m_7918_(x, h + 1, w - 1), fence);
        }
        for (int z = 0; z < w; z++) {
            add(o.m_7918_(0, h + 1, z), fence);
            add(o.m_7918_(w - 1, h + 1, z), fence);
        }
        int postTop = h + 3;
        for (int[] c : new int[][]{{0, 0}, {w - 1, 0}, {0, w - 1}, {w - 1, w - 1}}) {
            for (int y = h + 1; y <= postTop; y++) add(o.m_7918_(c[0], y, c[1]), pillar());
        }
        buildPyramidCap(o, w, postTop + 1, capMaterial, capLayers);
        add(o.m_7918_(w / 2, postTop + 1, w / 2), capMaterial);
        add(o.m_7918_(w / 2, postTop, w / 2), Blocks.f_50681_.m_49966_()
                .m_61124_(LanternBlock.f_153459_, true));
    }

    /**
     * A square pyramid cap of at most {@code maxLayers} courses, each shrinking one
     * block per side. Courses are a two-block band; the last one is filled solid.
     */
    private void buildPyramidCap(BlockPos o, int w, int startY, BlockState material, int maxLayers) {
        // Never more than w / 2 + 1 courses, the most a w-wide square can step in. Example w = 5,
        // maxLayers 2: course 0 is 5 by 5 with only its centre empty, and course 1 is the 3 by 3
        // from 1 to 3, filled solid as the last.
        int layers = Math.min(w / 2 + 1, maxLayers);
        for (int layer = 0; layer < layers; layer++) {
            int y = startY + layer;
            int x0 = layer, x1 = w - 1 - layer;
            int z0 = layer, z1 = w - 1 - layer;
            if (x0 > x1 || z0 > z1) break;
            boolean finalLayer = layer == layers - 1;
            for (int x = x0; x <= x1; x++)
                for (int z = z0; z <= z1; z++) {
                    boolean band = x <= x0 + 1 || x >= x1 - 1 || z <= z0 + 1 || z >= z1 - 1;
                    if (band || finalLayer) add(o.m_7918_(x, y, z), material);
                }
        }
    }

    // ── BARRACKS ─────────────────────────────────────────────────────────────
    // Three zones of bunks; a randomly chosen set of warrior, archer and shaman
    // kits is displayed across them.
    private void genBarracks(BlockPos o, BuildingType t) {
        int[] sz = sizeFor(o, t); int w = sz[0], d = sz[1], h = sz[2]; buildShell(o, w, d, h, true);
        // Each zone is qw wide, at least 4, with a one-column gap between zones. Example w = 16:
        // qw = 4, zones start at 1, 6 and 11, and bunks stand at bx and bx + 2.
        int qw = Math.max(4, (w - 4) / 3);
        int[] zoneX = { 1, 2 + qw, 3 + 2 * qw };
        for (int bx : zoneX)
            for (int dx = 0; dx < qw; dx += 2) barracksBunk(o, bx + dx);

        // Which kits this barracks displays: a subset, then slot-shuffled so a single
        // kit still lands in a varying zone rather than always leftmost. If nothing
        // would show at all, force one.
        boolean warrior = rng.m_188499_(), archer = rng.m_188499_(), shaman = rng.m_188499_();
        // So at least one kit is always shown.
        if (!warrior && !archer && !shaman) {
            switch (rng.m_188503_(3)) { case 0 -> warrior = true; case 1 -> archer = true; default -> shaman = true; }
        }
        java.util.List<Integer> kits = new java.util.ArrayList<>();
        if (warrior) kits.add(0);
        if (archer)  kits.add(1);
        if (shaman)  kits.add(2);
        int[] q = { 0, 1, 2 };
        // A Fisher–Yates shuffle of the three zone slots. Kit i goes to zone q[i], so two kits
        // never share a zone.
        for (int i = 2; i > 0; i--) { int j = rng.m_188503_(i + 1); int s = q[i]; q[i] = q[j]; q[j] = s; }
        for (int i = 0; i < kits.size(); i++) {
            int bx = zoneX[q[i]];
            switch (kits.get(i)) {
                case 0 -> warriorKit(o, bx);
                case 1 -> archerKit(o, bx);
                case 2 -> shamanKit(o, bx);
                default -> {}
            }
        }
        // one lantern per zone
        for (int bx : zoneX) add(o.m_7918_(bx + qw / 2, h, d / 2),
                Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
    }

    /** A bed against the back wall, foot then head. */
    private void barracksBunk(BlockPos o, int x) {
        add(o.m_7918_(x, 1, 1), Blocks.f_50028_.m_49966_().m_61124_(BedBlock.f_54117_, Direction.SOUTH).m_61124_(BedBlock.f_49440_, BedPart.FOOT));
        add(o.m_7918_(x, 1, 2), Blocks.f_50028_.m_49966_().m_61124_(BedBlock.f_54117_, Direction.SOUTH).m_61124_(BedBlock.f_49440_, BedPart.HEAD));
    }

    /** Warrior display for the zone starting at {@code bx}. */
    private void warriorKit(BlockPos o, int bx) {
        add(o.m_7918_(bx,     1, 5), Blocks.f_50322_.m_49966_());
        add(o.m_7918_(bx + 1, 1, 5), Blocks.f_50623_.m_49966_());
        add(o.m_7918_(bx + 2, 1, 5), Blocks.f_50625_.m_49966_());
        // a carved pumpkin set on a block
        add(o.m_7918_(bx + 3, 1, 6), Blocks.f_50335_.m_49966_());
        add(o.m_7918_(bx + 3, 2, 6), Blocks.f_50143_.m_49966_().m_61124_(CarvedPumpkinBlock.f_51367_, Direction.SOUTH));
        add(o.m_7918_(bx + 1, 1, 6), Blocks.f_50350_.m_49966_());
    }

    /** Archer display for the zone starting at {@code bx}. */
    private void archerKit(BlockPos o, int bx) {
        add(o.m_7918_(bx + 1, 1, 1), Blocks.f_50716_.m_49966_());
        add(o.m_7918_(bx + 1, 2, 1), Blocks.f_50716_.m_49966_());
        add(o.m_7918_(bx,     1, 5), Blocks.f_50622_.m_49966_());
        add(o.m_7918_(bx + 3, 1, 5), Blocks.f_50618_.m_49966_());
        add(o.m_7918_(bx,     1, 6), Blocks.f_50050_.m_49966_());
        add(o.m_7918_(bx + 3, 1, 6), Blocks.f_50050_.m_49966_());
        add(o.m_7918_(bx + 1, 1, 6), Blocks.f_50349_.m_49966_());
    }

    /** Shaman display for the zone starting at {@code bx}. */
    private void shamanKit(BlockPos o, int bx) {
        add(o.m_7918_(bx,     1, 5), Blocks.f_50255_.m_49966_());
        add(o.m_7918_(bx + 1, 1, 5), Blocks.f_152476_.m_49966_());
        add(o.m_7918_(bx + 3, 1, 5), Blocks.f_50256_.m_49966_());
        add(o.m_7918_(bx + 1, 1, 6), Blocks.f_50201_.m_49966_());
        add(o.m_7918_(bx,     1, 6), Blocks.f_50078_.m_49966_());
        add(o.m_7918_(bx + 3, 1, 6), Blocks.f_50078_.m_49966_());
        add(o.m_7918_(bx + 1, 1, 7), Blocks.f_50346_.m_49966_());
    }

    // ── WAREHOUSE ────────────────────────────────────────────────────────────
    // chest racks two high along every inside wall, clear in front of the door
    private void genWarehouse(BlockPos o, BuildingType t) {
        int[] sz = sizeFor(o, t); int w = sz[0], d = sz[1], h = sz[2]; buildShell(o, w, d, h, true);
        for (int x = 1; x < w - 1; x++) for (int z = 1; z < d - 1; z++) {
            // Only the ring of cells just inside the walls holds chests.
            boolean againstWall = (x == 1 || x == w - 2 || z == 1 || z == d - 2);
            if (!againstWall) continue;
            if (z == d - 2 && Math.abs(x - w / 2) <= 1) continue; // door column is open
            // chests in pairs along the wall, each pair starting every second block
            boolean alongX = (z == 1 || z == d - 2);
            // Chests go in pairs. On the back and front rows the partner is the next x; on the
            // side walls it is the next z. A pair starts only at odd offsets from the wall, so the
            // cells in between are filled as partners. Example: (1, 1) pairs with (2, 1), (1, 2)
            // is skipped, and (1, 3) pairs with (1, 4).
            int px = alongX ? x + 1 : x, pz = alongX ? z : z + 1;
            boolean partnerOk = alongX ? px < w - 1 : pz < d - 1;
            // A partner that would fall on the wall or in the door gap is left out. The starting
            // cell is still laid alone.
            if (partnerOk && z == d - 2 && Math.abs(px - w / 2) <= 1) partnerOk = false;
            if (!(alongX ? (x - 1) % 2 == 0 : (z - 1) % 2 == 0)) continue;
            // Chests face into the room: SOUTH off the back wall, NORTH off the front, EAST off x
            // = 1 and WEST off the far side. Corner cells take the back or front facing.
            Direction face = (z == 1) ? Direction.SOUTH : (z == d - 2) ? Direction.NORTH
                    : (x == 1) ? Direction.EAST : Direction.WEST;
            // Here tier is the stack level, 1 or 2, and shadows the field of the same name inside
            // this loop.
            for (int tier = 1; tier <= 2; tier++) {
                add(o.m_7918_(x, tier, z), Blocks.f_50087_.m_49966_().m_61124_(ChestBlock.f_51478_, face));
                if (partnerOk)
                    add(o.m_7918_(px, tier, pz), Blocks.f_50087_.m_49966_().m_61124_(ChestBlock.f_51478_, face));
            }
        }
        add(o.m_7918_(w / 2, h, d / 2), Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
    }

    // ── JAIL ─────────────────────────────────────────────────────────────────
    /**
     * Ground floor with the warden's station, and an upper band of cells reached by a
     * stair: one row facing north, one facing south, either side of a corridor.
     */
    private void genJail(BlockPos o, BuildingType t) {
        int[] sz = sizeFor(o, t); int w = sz[0], d = sz[1], h = sz[2]; buildShell(o, w, d, h, true);

        // These rows must agree with jailCells and JAIL_UPPER_Y. The cell band floor is at y = 6,
        // north fronts at z = 4, south fronts at z = 8, and levers on the corridor at z = 5 and 7.
        // South cells reach z = 11, so the band fits inside the walls only when d is at least 13.
        int midY = 5, upperY = midY + 1, stairX = w - 2, frontZ = d - 2, northFrontZ = midY - 1, southFrontZ = midY + 3;
        // At least three columns, each four wide: a cell from x0 to x0 + 2 and a divider at x0 +
        // 3. Example w = 17: (17 - 3) / 4 = 3 columns, starting at x = 1, 5 and 9.
        int cols = Math.max(3, (w - 3) / 4);

        int[] cellStarts = new int[cols], dividerX = new int[cols];
        for (int i = 0; i < cols; i++) { cellStarts[i] = 1 + i * 4; dividerX[i] = 4 + i * 4; }

        // The upper floor, open over the stair.
        for (int x = 1; x < w - 1; x++) for (int z = 1; z < d - 1; z++)
            if (!(x == stairX && z > frontZ - 4 && z <= frontZ)) {
                // The floor is left open at x = stairX from z = frontZ - 3 to frontZ, as headroom
                // for the climb.
                add(o.m_7918_(x, midY, z), tier.styledFloor(style).m_49966_());
            }
        // The stair, climbing north along stairX.
        for (int i = 0; i <= midY - 1; i++) {
            // Tread i sits at y = 1 + i and z = frontZ - i, so five treads climb to y = 5, the
            // upper floor height. The last tread replaces the floor block laid above at z = frontZ
            // - 4.
            int y = 1 + i, z = frontZ - i;
            add(o.m_7918_(stairX, y, z), tier.styledStairs(style).m_49966_()
                    .m_61124_(StairBlock.f_56841_, Direction.NORTH));
            // Backfill, or the step floats above the floor it climbed from.
            for (int fy = 1; fy < y; fy++) add(o.m_7918_(stairX, fy, z), tier.styledWall(style).m_49966_());
        }

        // work row along the back wall
        add(o.m_7918_(1, 1, 1), Blocks.f_50619_.m_49966_());
        add(o.m_7918_(2, 1, 1), Blocks.f_50094_.m_49966_());
        add(o.m_7918_(3, 1, 1), Blocks.f_50618_.m_49966_());
        add(o.m_7918_(4, 1, 1), Blocks.f_50091_.m_49966_());

        // two small tables with a seat either side
        for (int x : new int[]{3, 7}) {
            add(o.m_7918_(x, 1, 5), style.wood().fence.m_49966_());
            add(o.m_7918_(x, 2, 5), Blocks.f_50167_.m_49966_());
            add(o.m_7918_(x, 1, 4), tier.styledStairs(style).m_49966_().m_61124_(StairBlock.f_56841_, Direction.NORTH));
            add(o.m_7918_(x, 1, 6), tier.styledStairs(style).m_49966_().m_61124_(StairBlock.f_56841_, Direction.SOUTH));
        }
        // a bench by the front wall
        for (int x : new int[]{2, 3, 4}) add(o.m_7918_(x, 1, frontZ),
                tier.styledStairs(style).m_49966_().m_61124_(StairBlock.f_56841_, Direction.SOUTH));
        // the warden's desk and chest beside the stair
        add(o.m_7918_(stairX - 2, 1, frontZ - 1), Blocks.f_50624_.m_49966_());
        add(o.m_7918_(stairX - 2, 1, frontZ - 2),
                Blocks.f_50087_.m_49966_().m_61124_(ChestBlock.f_51478_, Direction.WEST));

        // Hung just under the upper floor, lighting the ground floor.
        add(o.m_7918_(w / 2, midY - 1, d / 2), Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));

        // A north and a south cell in every column.
        for (int start : cellStarts) {
            // North cells use rows 1 to 3 behind the front at z = 4, and south cells use rows 9 to
            // 11 behind z = 8. Both run from the band floor up to h.
            jailCell(o, start, start + 2, 1, 3, northFrontZ, upperY, h, true);
            jailCell(o, start, start + 2, 9, 11, southFrontZ, upperY, h, false);
        }
        // Dividers between cells, up the full height.
        for (int dx : dividerX) for (int y = upperY; y <= h; y++) {
            // Dividers stop at z = 4 and start again at z = 8, leaving rows 5 to 7 as the open
            // corridor.
            for (int z = 1; z <= 4; z++) add(o.m_7918_(dx, y, z), tier.styledWall(style).m_49966_());
            for (int z = 8; z <= d - 2; z++) add(o.m_7918_(dx, y, z), tier.styledWall(style).m_49966_());
        }

        // Corridor lanterns.
        add(o.m_7918_(w / 2, h, d / 2), Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
        add(o.m_7918_(3, h, d / 2), Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
    }

    /** One cell: a barred front with a door at x0, a lever outside it, and a bed at x1. */
    private void jailCell(BlockPos o, int x0, int x1, int zIn0, int zIn1, int frontZ, int upperY, int topY, boolean headSouth) {
        // The bottom two blocks at x0 are the door halves. The rest of the front, from x0 to x1 up
        // to topY, is the barred face.
        for (int x = x0; x <= x1; x++) for (int y = upperY; y <= topY; y++) {
            if (x == x0 && (y == upperY || y == upperY + 1)) {
                add(o.m_7918_(x, y, frontZ), Blocks.f_50166_.m_49966_()
                        .m_61124_(DoorBlock.f_52726_, Direction.NORTH)
                        .m_61124_(DoorBlock.f_52730_, y == upperY ? DoubleBlockHalf.LOWER : DoubleBlockHalf.UPPER));
            } else {
                add(o.m_7918_(x, y, frontZ), Blocks.f_50183_.m_49966_());
            }
        }
        // The lever stands on the corridor floor in front of the door.
        int corridorZ = headSouth ? frontZ + 1 : frontZ - 1;
        add(o.m_7918_(x0, upperY, corridorZ), Blocks.f_50164_.m_49966_()
                .m_61124_(LeverBlock.f_53179_, AttachFace.FLOOR)
                .m_61124_(LeverBlock.f_54117_, headSouth ? Direction.SOUTH : Direction.NORTH));

        // The foot is on the back row of the cell and the head toward the front. A north cell gets
        // its foot at zIn0 and head at zIn0 + 1, facing SOUTH; a south cell is the mirror image.
        int footZ = headSouth ? zIn0 : zIn1, headZ = headSouth ? zIn0 + 1 : zIn1 - 1;
        Direction face = headSouth ? Direction.SOUTH : Direction.NORTH;
        add(o.m_7918_(x1, upperY, footZ), Blocks.f_50066_.m_49966_().m_61124_(BedBlock.f_54117_, face).m_61124_(BedBlock.f_49440_, BedPart.FOOT));
        add(o.m_7918_(x1, upperY, headZ), Blocks.f_50066_.m_49966_().m_61124_(BedBlock.f_54117_, face).m_61124_(BedBlock.f_49440_, BedPart.HEAD));
    }

    // ── COMMON_HOUSE ─────────────────────────────────────────────────────────
    // Not a hand-laid shell: the house comes from HouseDesign.
    private void genCommonHouse(BlockPos o, BuildingType t) {
        HouseDesign design = new HouseDesign(rng, tier,
                BuildMaterials.debugResolve(tier, style, rng), MimicRole.BUILDER, 1,
                desertBiome, forestBiome, coldBiome, swampBiome, false, false,
                Rotation.NONE);
        // The design gets ground only when this generator has it, with the same fallback as the
        // foundation: the block under the floor.
        if (groundSampler != null)
            design.withGround((x, z) -> groundY(x, z, o.m_123342_() - 1));
        // Design steps pass through add, so they follow the plan's one-step-per-cell rule.
        for (HouseDesign.PlaceStep step : design.generate(o)) add(step.pos(), step.state());
    }

    // ── INN ──────────────────────────────────────────────────────────────────
    // a walled bay per bed along the back, reception and a table by the front.
    private void genInn(BlockPos o, BuildingType t) {
        int[] sz = sizeFor(o, t); int w = sz[0], d = sz[1], h = sz[2]; buildShell(o, w, d, h, true);
        // each bed with a chest beside it
        for (BlockPos foot : t.bedFeetLocal(o)) {
            add(foot, Blocks.f_50028_.m_49966_().m_61124_(BedBlock.f_54117_, Direction.SOUTH).m_61124_(BedBlock.f_49440_, BedPart.FOOT));
            add(foot.m_122019_(), Blocks.f_50028_.m_49966_().m_61124_(BedBlock.f_54117_, Direction.SOUTH).m_61124_(BedBlock.f_49440_, BedPart.HEAD));
            add(foot.m_122024_(), Blocks.f_50087_.m_49966_().m_61124_(ChestBlock.f_51478_, Direction.SOUTH));
            add(foot.m_122019_().m_122019_(), Blocks.f_50336_.m_49966_());
        }
        // Full-height walls between the bays.
        int frontZ = 4;
        List<BlockPos> beds = t.bedFeetLocal(o);
        java.util.Set<Integer> dividers = new java.util.HashSet<>();
        // A divider stands two columns west of each bed foot except the first. The set drops a
        // repeat when two beds give the same column.
        for (int i = 1; i < beds.size(); i++) dividers.add(beds.get(i).m_123341_() - o.m_123341_() - 2);
        for (int dx : dividers)
            for (int z = 1; z <= frontZ; z++) for (int y = 1; y <= h; y++)
                add(o.m_7918_(dx, y, z), tier.styledWall(style).m_49966_());
        // The front wall of the bays, with a door in line with each bed.
        java.util.Set<Integer> doorColumns = new java.util.HashSet<>();
        // Door columns are the bed feet's columns, so each bay opens straight onto its bed.
        for (BlockPos foot : t.bedFeetLocal(o)) doorColumns.add(foot.m_123341_() - o.m_123341_());
        for (int x = 1; x < w - 1; x++)
            for (int y = 1; y <= h; y++) {
                if (doorColumns.contains(x) && (y == 1 || y == 2)) {
                    DoubleBlockHalf half = (y == 1) ? DoubleBlockHalf.LOWER : DoubleBlockHalf.UPPER;
                    add(o.m_7918_(x, y, frontZ), style.wood().door.m_49966_()
                            .m_61124_(DoorBlock.f_52726_, Direction.NORTH).m_61124_(DoorBlock.f_52730_, half));
                } else add(o.m_7918_(x, y, frontZ), tier.styledWall(style).m_49966_());
            }
        // reception desk with bell, barrel, crafting corner
        int cz = d - 2;
        // innReception reads this desk at (1, 1, d - 2) and a stand at (2, 1, d - 3), so the two
        // must stay in step.
        add(o.m_7918_(1, 1, cz), Blocks.f_50624_.m_49966_());
        add(o.m_7918_(1, 2, cz), Blocks.f_50680_.m_49966_());
        add(o.m_7918_(2, 1, cz), Blocks.f_50618_.m_49966_());
        add(o.m_7918_(w - 2, 1, cz), Blocks.f_50091_.m_49966_());
        // a table one column beside the door line
        BlockPos table = o.m_7918_(w / 2 + 1, 1, cz - 1);
        add(table, Blocks.f_50132_.m_49966_());
        add(table.m_7494_(), Blocks.f_50167_.m_49966_());
        // a lantern over each bay
        for (BlockPos foot : t.bedFeetLocal(o))
            add(new BlockPos(foot.m_123341_(), o.m_123342_() + h, foot.m_123343_() + 2),
                    Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
        add(o.m_7918_(w / 2, h, cz), Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
    }

    // ── MARKET ───────────────────────────────────────────────────────────────
    // open shed: corner columns, no walls, roof, and stalls
    private void genMarket(BlockPos o, BuildingType t) {
        int[] sz = sizeFor(o, t); int w = sz[0], d = sz[1], h = sz[2];
        // floor, corner columns + roof
        for (int x = 0; x < w; x++) for (int z = 0; z < d; z++) add(o.m_7918_(x, 0, z), tier.styledFloor(style).m_49966_());
        // Steps of w - 1 and d - 1 reach only the two ends of each axis, giving four corner
        // columns. This needs w and d of at least 2, since a step of 0 never ends.
        for (int x = 0; x < w; x += w - 1) for (int z = 0; z < d; z += d - 1)
            for (int y = 1; y <= h; y++) add(o.m_7918_(x, y, z), pillar());
        // The roof overhangs one block all round, from -1 to w and from -1 to d.
        for (int x = -1; x <= w; x++) for (int z = -1; z <= d; z++) add(o.m_7918_(x, h + 1, z), tier.styledRoof(style).m_49966_());
        // stall tables
        for (int x = 2; x < w - 2; x += 2) { add(o.m_7918_(x, 1, 2), Blocks.f_50618_.m_49966_()); add(o.m_7918_(x, 1, d - 3), Blocks.f_50618_.m_49966_()); }
    }

    // ── TAVERN ───────────────────────────────────────────────────────────────
    // Kitchen and stores partitioned off the back, a bar counter with stools in front
    // of them, tables in the hall, kegs by the stage corner.
    private void genTavern(BlockPos o, BuildingType t) {
        int[] sz = sizeFor(o, t); int w = sz[0], d = sz[1], h = sz[2]; buildShell(o, w, d, h, true);
        int divX = w / 2, roomFrontZ = 3, walkZ = roomFrontZ + 1; // 4
        int barZ = walkZ + 1;                     // 5
        int stoolZ = barZ + 1;                    // 6
        int tableZ = stoolZ + 2;                 // 8
        // wall between kitchen and stores
        for (int z = 1; z <= roomFrontZ; z++) for (int y = 1; y <= h; y++) add(o.m_7918_(divX, y, z), tier.styledWall(style).m_49966_());
        // front wall of the two rooms, one door each
        int kitchenDoorX = divX / 2;
        // A door in the middle of each room. Example w = 13: divX = 6, so the kitchen door is at x
        // = 3 and the stores door at 6 + 6 / 2 = 9.
        int storeDoorX = divX + (w - 1 - divX) / 2;
        for (int x = 1; x < w - 1; x++) for (int y = 1; y <= h; y++)
            if ((x == kitchenDoorX || x == storeDoorX) && (y == 1 || y == 2)) {
                DoubleBlockHalf half = (y == 1) ? DoubleBlockHalf.LOWER : DoubleBlockHalf.UPPER;
                add(o.m_7918_(x, y, roomFrontZ), style.wood().door.m_49966_().m_61124_(DoorBlock.f_52726_, Direction.NORTH).m_61124_(DoorBlock.f_52730_, half));
            } else add(o.m_7918_(x, y, roomFrontZ), tier.styledWall(style).m_49966_());
        // kitchen
        add(o.m_7918_(1, 1, 1), Blocks.f_50619_.m_49966_());
        add(o.m_7918_(2, 1, 1), Blocks.f_50094_.m_49966_());
        add(o.m_7918_(3, 1, 1), Blocks.f_50091_.m_49966_());
        add(o.m_7918_(4, 1, 1), Blocks.f_50256_.m_49966_());
        add(o.m_7918_(5, 1, 1), Blocks.f_50618_.m_49966_());
        // Called after the kitchen row, so with the mod present the fire and pot replace the block
        // at (4, 1, 1) and the board sits on (3, 1, 1).
        kitchenStations(o.m_7918_(4, 1, 1), o.m_7918_(3, 2, 1));
        add(o.m_7918_(kitchenDoorX, h, 1), Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
        // stores: barrels and chests along the back wall
        for (int x = divX + 1; x < w - 1; x++)
            add(o.m_7918_(x, 1, 1), x % 2 == 0 ? Blocks.f_50618_.m_49966_() : Blocks.f_50087_.m_49966_().m_61124_(ChestBlock.f_51478_, Direction.SOUTH));
        add(o.m_7918_(storeDoorX, h, 1), Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
        // bar counter
        for (int x = 2; x < w - 2; x++) add(o.m_7918_(x, 1, barZ), tier.styledWall(style).m_49966_());

        // behind the bar
        add(o.m_7918_(2, 1, walkZ), Blocks.f_50255_.m_49966_());
        add(o.m_7918_(w - 3, 1, walkZ), Blocks.f_50618_.m_49966_());
        add(o.m_7918_(divX, 2, barZ),
                Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, false));

        // stools along the bar
        for (int x = 3; x < w - 3; x += 2) add(o.m_7918_(x, 1, stoolZ), tier.styledStairs(style).m_49966_().m_61124_(StairBlock.f_56841_, Direction.SOUTH));

        // tables with a seat either side and a lantern above, none on the centre line
        for (int x = 3; x <= w - 4; x += 4) {
            // Tables stand at x = 3, 7, 11 and so on. One landing on the dividing line is skipped.
            if (x == divX) continue;
            add(o.m_7918_(x, 1, tableZ), style.wood().fence.m_49966_());
            add(o.m_7918_(x, 2, tableZ), Blocks.f_50167_.m_49966_());
            add(o.m_7918_(x, 1, tableZ - 1), tier.styledStairs(style).m_49966_().m_61124_(StairBlock.f_56841_, Direction.NORTH));
            add(o.m_7918_(x, 1, tableZ + 1), tier.styledStairs(style).m_49966_().m_61124_(StairBlock.f_56841_, Direction.SOUTH));
            add(o.m_7918_(x, h, tableZ), Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
        }
        // by the stage corner
        add(o.m_7918_(1, 1, d - 2), Blocks.f_50065_.m_49966_());
        add(o.m_7918_(1, 1, d - 2 - 1), Blocks.f_50065_.m_49966_());
        add(o.m_7918_(1, h, d - 2), Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
    }

    // ── BAKERY ───────────────────────────────────────────────────────────────
    // storeroom at the back, oven row, a counter, and small tables for customers
    private void genBakery(BlockPos o, BuildingType t) {
        int[] sz = sizeFor(o, t); int w = sz[0], d = sz[1], h = sz[2];
        buildShell(o, w, d, h, true);
        int storeFrontZ = 3, ovenZ = storeFrontZ + 2, counterZ = ovenZ + 2, tableZ = counterZ + 2;  // 7 / 9
        int doorX = w / 2, storeDoorX = w / 4;
        // storeroom front wall with its door
        for (int x = 1; x < w - 1; x++) for (int y = 1; y <= h; y++)
            if (x == storeDoorX && (y == 1 || y == 2)) {
                DoubleBlockHalf half = (y == 1) ? DoubleBlockHalf.LOWER : DoubleBlockHalf.UPPER;
                add(o.m_7918_(x, y, storeFrontZ), style.wood().door.m_49966_()
                        .m_61124_(DoorBlock.f_52726_, Direction.NORTH).m_61124_(DoorBlock.f_52730_, half));
            } else add(o.m_7918_(x, y, storeFrontZ), tier.styledWall(style).m_49966_());
        // storeroom: barrels and chests along the back wall
        for (int x = 1; x < w - 1; x++)
            add(o.m_7918_(x, 1, 1),
                    x % 2 == 0 ? Blocks.f_50618_.m_49966_()
                            : Blocks.f_50087_.m_49966_().m_61124_(ChestBlock.f_51478_, Direction.SOUTH));
        add(o.m_7918_(storeDoorX, h, 1), Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));

        // oven row
        for (int x = 2; x < w - 2; x++) {
            // The ovens repeat every four columns by x % 4.
            BlockState oven = (x % 4 == 0) ? Blocks.f_50094_.m_49966_().m_61124_(FurnaceBlock.f_48683_, Direction.SOUTH)
                    : (x % 4 == 1) ? Blocks.f_50619_.m_49966_() : (x % 4 == 2) ? Blocks.f_50091_.m_49966_() : Blocks.f_50256_.m_49966_();
            add(o.m_7918_(x, 1, ovenZ), oven);
        }
        // One set of mod stations per bakery, at the first column with x % 4 == 3. The board goes
        // on the block at x - 1, one up.
        for (int x = 2; x < w - 2; x++) if (x % 4 == 3) {
            kitchenStations(o.m_7918_(x, 1, ovenZ), o.m_7918_(x - 1, 2, ovenZ));
            break;
        }
        // counter
        for (int x = 2; x < w - 2; x++) add(o.m_7918_(x, 1, counterZ), tier.styledWall(style).m_49966_());
        for (int x = 3; x < w - 3; x += 2) add(o.m_7918_(x, 2, counterZ), Blocks.f_50167_.m_49966_());
        add(o.m_7918_(doorX, 2, counterZ), Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, false));
        // small tables for eat-in customers
        for (int x = 2; x <= w - 3; x += 3) if (x != doorX) {
            // Tables stand every third column but never on the door column, so the way in stays
            // open.
            add(o.m_7918_(x, 1, tableZ), style.wood().fence.m_49966_());
            add(o.m_7918_(x, 2, tableZ), Blocks.f_50167_.m_49966_());
            add(o.m_7918_(x, 1, tableZ - 1), tier.styledStairs(style).m_49966_().m_61124_(StairBlock.f_56841_, Direction.NORTH));
            add(o.m_7918_(x, h, tableZ), Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
        }
    }

    // ── RESTAURANT ───────────────────────────────────────────────────────────
    private void genRestaurant(BlockPos o, BuildingType t) {
        int[] sz = sizeFor(o, t); int w = sz[0], d = sz[1], h = sz[2]; buildShell(o, w, d, h, true);
        int divX = w / 2, roomFrontZ = 3;
        int doorX = w / 2;
        for (int z = 1; z <= roomFrontZ; z++) for (int y = 1; y <= h; y++) add(o.m_7918_(divX, y, z), tier.styledWall(style).m_49966_());
        // front wall of the kitchen and stores, one door each
        int kitchenDoorX = divX / 2;
        int storeDoorX = divX + (w - 1 - divX) / 2;
        for (int x = 1; x < w - 1; x++) for (int y = 1; y <= h; y++)
            if ((x == kitchenDoorX || x == storeDoorX) && (y == 1 || y == 2)) {
                DoubleBlockHalf half = (y == 1) ? DoubleBlockHalf.LOWER : DoubleBlockHalf.UPPER;
                add(o.m_7918_(x, y, roomFrontZ), style.wood().door.m_49966_().m_61124_(DoorBlock.f_52726_, Direction.NORTH).m_61124_(DoorBlock.f_52730_, half));
            } else add(o.m_7918_(x, y, roomFrontZ), tier.styledWall(style).m_49966_());
        // kitchen
        add(o.m_7918_(1, 1, 1), Blocks.f_50619_.m_49966_());
        add(o.m_7918_(2, 1, 1), Blocks.f_50094_.m_49966_());
        add(o.m_7918_(3, 1, 1), Blocks.f_50091_.m_49966_());
        add(o.m_7918_(4, 1, 1), Blocks.f_50256_.m_49966_());
        add(o.m_7918_(5, 1, 1), Blocks.f_50618_.m_49966_());
        kitchenStations(o.m_7918_(4, 1, 1), o.m_7918_(3, 2, 1));
        add(o.m_7918_(kitchenDoorX, h, 1), Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
        for (int x = divX + 1; x < w - 1; x++)
            add(o.m_7918_(x, 1, 1), x % 2 == 0 ? Blocks.f_50618_.m_49966_() : Blocks.f_50087_.m_49966_().m_61124_(ChestBlock.f_51478_, Direction.SOUTH));
        add(o.m_7918_(storeDoorX, h, 1), Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
        // Two rows of tables with a seat either side; the near row leaves the door clear.
        for (int tz : new int[]{5, 7}) for (int tx = 3; tx <= w - 4; tx += 4) {
            // z = 7 is the row nearer the front. A table within one column of the door is left out
            // so the path from the door stays open.
            if (tz == 7 && Math.abs(tx - doorX) <= 1) continue;
            add(o.m_7918_(tx, 1, tz), style.wood().fence.m_49966_());
            add(o.m_7918_(tx, 2, tz), Blocks.f_50167_.m_49966_());
            add(o.m_7918_(tx - 1, 1, tz), tier.styledStairs(style).m_49966_().m_61124_(StairBlock.f_56841_, Direction.WEST));
            add(o.m_7918_(tx + 1, 1, tz), tier.styledStairs(style).m_49966_().m_61124_(StairBlock.f_56841_, Direction.EAST));
            add(o.m_7918_(tx, h, tz), Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
        }
    }

    // ── STABLES ──────────────────────────────────────────────────────────────
    private void genStables(BlockPos o, BuildingType t) {
        int[] sz = sizeFor(o, t); int w = sz[0], d = sz[1], h = sz[2]; buildShell(o, w, d, h, true);
        // The wide opening covers the shell's door, which sits at w / 2 inside the cleared span.
        cutBarnDoorway(o, w, d, h);

        BlockState fence = style.wood().fence.m_49966_();
        Block gate = BuilderHelpers.fenceGateFor(style.wood());
        List<Integer> centres = stallCentres(w);

        // Dividers end at the front rail.
        java.util.Set<Integer> dividers = new java.util.HashSet<>(); // divider between each pair of stalls
        // Each divider is three columns west of a later stall's centre, halfway between
        // neighbours. Centres 3 and 9 give a divider at 6.
        for (int i = 1; i < centres.size(); i++) dividers.add(centres.get(i) - 2 - 1);
        for (int dx : dividers) for (int z = 1; z <= STALL_RAIL_Z; z++) add(o.m_7918_(dx, 1, z), fence);
        // Front rail with a STALL_GATE_W gate for each stall.
        java.util.Set<Integer> gateCols = new java.util.HashSet<>();
        // Gate columns are cx and cx + 1 for STALL_GATE_W = 2. stableStalls names the same two
        // cells gate and gateB.
        for (int cx : centres) for (int g = 0; g < STALL_GATE_W; g++) gateCols.add(cx + g);
        for (int x = 1; x < w - 1; x++) {
            // The divider fence already stands on the rail row, so that column stays a plain
            // fence.
            if (dividers.contains(x)) continue;
            add(o.m_7918_(x, 1, STALL_RAIL_Z), gateCols.contains(x)
                    ? gate.m_49966_().m_61124_(FenceGateBlock.f_54117_, Direction.SOUTH)
                    : fence);
        }
        // Each stall: a block against the back wall, a cauldron sunk in the floor, a lantern
        for (int cx : centres) {
            add(o.m_7918_(cx, 1, 1), Blocks.f_50335_.m_49966_());
            // y = 0 is the floor row, so this replaces a floor block beside the back-wall block.
            add(o.m_7918_(cx - 1, 0, 1), Blocks.f_152476_.m_49966_());
            add(o.m_7918_(cx, h, 3), Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
        }
        // tack corner
        add(o.m_7918_(w - 2, 1, d - 2), Blocks.f_50335_.m_49966_());
        add(o.m_7918_(w - 2, 2, d - 2), Blocks.f_50335_.m_49966_());
        add(o.m_7918_(w - 3, 1, d - 2), Blocks.f_50618_.m_49966_());
        add(o.m_7918_(w - 2, 1, d - 3), Blocks.f_50087_.m_49966_().m_61124_(ChestBlock.f_51478_, Direction.WEST));
        add(o.m_7918_(w / 2, h, d / 2 * 0 + d - 2), Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
    }

    /**
     * An opening in the front wall three wide and three high, framed by log posts
     * and a log lintel.
     */
    private void cutBarnDoorway(BlockPos o, int w, int d, int h) {
        int doorX = w / 2;
        int frontZ = d - 1;
        BlockState post = style.wood().log.m_49966_();
        for (int x = doorX - 1; x <= doorX + 1; x++)
            for (int y = 1; y <= 3; y++)
                add(o.m_7918_(x, y, frontZ), Blocks.f_50016_.m_49966_());
        for (int y = 1; y <= 3; y++) {
            add(o.m_7918_(doorX - 2, y, frontZ), post);
            add(o.m_7918_(doorX + 2, y, frontZ), post);
        }
        for (int x = doorX - 2; x <= doorX + 2; x++)
            add(o.m_7918_(x, 4, frontZ), post);
    }

    // ── MINE ─────────────────────────────────────────────────────────────────
    // A shaft cut below the floor with treads spiralling down its side, framed by
    // posts and a beam, plus a smelting corner and chests.
    private void genMine(BlockPos o, BuildingType t) {
        int[] sz = sizeFor(o, t); int w = sz[0], d = sz[1], h = sz[2]; buildShell(o, w, d, h, true);
        // The shaft is 3 by 3, with x from mid - 1 to mid + 1 and z from 2 to 4. mineShaftPos and
        // mineStairTreads repeat these numbers and must change with them.
        int mid = w / 2, sx0 = mid - 1, sx1 = mid + 1, sz0 = 2, sz1 = 4;
        int shaftDepth = MINE_SHAFT_DEPTH;
        // hollow the shaft
        for (int x = sx0; x <= sx1; x++) for (int z = sz0; z <= sz1; z++)
            for (int y = 0; y >= -shaftDepth; y--) add(o.m_7918_(x, y, z), Blocks.f_50016_.m_49966_());
        // treads, one lower each step
        int[][] spiral = {{mid, sz1}, {mid + 1, sz1}, {mid + 1, 3}, {mid + 1, sz0}, {mid, sz0}};
        // Tread i sits at y = -1 - i, so five treads reach the shaft bottom at -MINE_SHAFT_DEPTH.
        // They run round three sides of the shaft and replace hollowed cells.
        for (int i = 0; i < spiral.length; i++)
            add(o.m_7918_(spiral[i][0], -1 - i, spiral[i][1]), tier.styledWall(style).m_49966_());
        // posts at the shaft corners and a beam across
        int[][] posts = {{sx0 - 1, sz0}, {sx1 + 1, sz0}, {sx0 - 1, sz1}, {sx1 + 1, sz1}};
        for (int[] p : posts) for (int y = 1; y <= h; y++) add(o.m_7918_(p[0], y, p[1]), pillar());
        // The beam runs along x over the shaft's middle row z = 3, with the lantern hung one block
        // below it.
        for (int x = sx0 - 1; x <= sx1 + 1; x++) add(o.m_7918_(x, h, (sz0 + sz1) / 2), pillar());
        add(o.m_7918_(mid, h - 1, (sz0 + sz1) / 2), Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
        // smelting and storage by the front
        int nookZ = d - 3;
        add(o.m_7918_(1, 1, nookZ), Blocks.f_50094_.m_49966_());
        add(o.m_7918_(2, 1, nookZ), Blocks.f_50094_.m_49966_());
        add(o.m_7918_(3, 1, nookZ), Blocks.f_50091_.m_49966_());
        add(o.m_7918_(w - 2, 1, nookZ), Blocks.f_50087_.m_49966_().m_61124_(ChestBlock.f_51478_, Direction.WEST));
        add(o.m_7918_(w - 3, 1, nookZ), Blocks.f_50087_.m_49966_().m_61124_(ChestBlock.f_51478_, Direction.WEST));
        add(o.m_7918_(mid, h, d - 2), Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
    }

    // ── CASTLE ───────────────────────────────────────────────────────────────
    // crenellated roof, corner turrets, a raised seat on the back wall, a private
    // chamber in one corner and a locked vault in the other
    private void genCastle(BlockPos o, BuildingType t) {
        int[] sz = sizeFor(o, t); int w = sz[0], d = sz[1], h = sz[2];
        int mid = w / 2;
        buildShell(o, w, d, h, true);
        BlockState wall = tier.styledWall(style).m_49966_();
        // crenellations round the roof edge
        for (int x = 0; x < w; x += 2) {
            // Merlons stand every other block along each roof edge at h + 1. With an odd length
            // the far corner gets one too.
            add(o.m_7918_(x, h + 1, 0), pillar());
            add(o.m_7918_(x, h + 1, d - 1), pillar());
        }
        for (int z = 0; z < d; z += 2) {
            add(o.m_7918_(0, h + 1, z), pillar());
            add(o.m_7918_(w - 1, h + 1, z), pillar());
        }
        // corner turrets
        int[][] corners = {{0, 0}, {w - 3, 0}, {0, d - 3}, {w - 3, d - 3}};
        for (int[] c : corners)
            for (int x = c[0]; x < c[0] + 3; x++) for (int z = c[1]; z < c[1] + 3; z++) {
                // Only the 3 by 3 ring of each turret is walled, three high above the roof. A
                // pillar tops each cell where x + z is even in plan coordinates.
                boolean edge = x == c[0] || x == c[0] + 2 || z == c[1] || z == c[1] + 2;
                if (!edge) continue;
                for (int y = h + 1; y <= h + 3; y++) add(o.m_7918_(x, y, z), wall);
                if ((x + z) % 2 == 0) add(o.m_7918_(x, h + 4, z), pillar());
            }
        // the raised seat, flanked by pillars and torches
        for (int x = mid - 1; x <= mid + 1; x++) add(o.m_7918_(x, 1, 1), wall);
        // The seat is a stair on the wall block at (mid, 1, 1). pulpit() uses this cell as the
        // castle's focus and places the stand two in front, at z = 3.
        add(o.m_7918_(mid, 2, 1), tier.styledStairs(style).m_49966_().m_61124_(StairBlock.f_56841_, Direction.NORTH));
        add(o.m_7918_(mid - 1, 2, 1), pillar());
        add(o.m_7918_(mid + 1, 2, 1), pillar());
        add(o.m_7918_(mid - 1, 3, 1), Blocks.f_50081_.m_49966_());
        add(o.m_7918_(mid + 1, 3, 1), Blocks.f_50081_.m_49966_());
        for (int z = 2; z <= d - 3; z++) add(o.m_7918_(mid, 1, z), Blocks.f_50350_.m_49966_());
        // private chamber in the x = 0 corner
        int cxEast = 4, czSouth = 5;
        // Chamber walls run along x = 4 for z = 1 to 5 and along the z = 5 row from x = 0 to 4,
        // with the door at x = 2.
        for (int z = 1; z <= czSouth; z++) for (int y = 1; y <= h; y++) add(o.m_7918_(cxEast, y, z), wall);
        for (int x = 0; x <= cxEast; x++) for (int y = 1; y <= h; y++) {
            if (x == 2 && (y == 1 || y == 2)) {
                DoubleBlockHalf half = (y == 1) ? DoubleBlockHalf.LOWER : DoubleBlockHalf.UPPER;
                add(o.m_7918_(x, y, czSouth), style.wood().door.m_49966_()
                        .m_61124_(DoorBlock.f_52726_, Direction.NORTH).m_61124_(DoorBlock.f_52730_, half));
            } else add(o.m_7918_(x, y, czSouth), wall);
        }
        add(o.m_7918_(1, 1, 1), Blocks.f_50028_.m_49966_().m_61124_(BedBlock.f_54117_, Direction.SOUTH).m_61124_(BedBlock.f_49440_, BedPart.FOOT));
        add(o.m_7918_(1, 1, 2), Blocks.f_50028_.m_49966_().m_61124_(BedBlock.f_54117_, Direction.SOUTH).m_61124_(BedBlock.f_49440_, BedPart.HEAD));
        add(o.m_7918_(2, 1, 1), Blocks.f_50087_.m_49966_().m_61124_(ChestBlock.f_51478_, Direction.SOUTH));
        add(o.m_7918_(3, 1, 1), Blocks.f_50078_.m_49966_());
        add(o.m_7918_(3, 1, 2), Blocks.f_50078_.m_49966_());
        add(o.m_7918_(2, 1, 3), Blocks.f_50350_.m_49966_());
        add(o.m_7918_(1, 1, 4), Blocks.f_50276_.m_49966_());
        add(o.m_7918_(2, h, 2), Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
        // vault in the far corner, opened by a lever beside its door
        int vx = w - 4, vz = 3;
        // Vault walls run along x = w - 4 for z = 1 to 3 and along the z = 3 row, with the door at
        // x = w - 2. The lever at (w - 3, 2, 4) hangs on the outside of that row, one column from
        // the door.
        for (int z = 1; z <= vz; z++) for (int y = 1; y <= h; y++) add(o.m_7918_(vx, y, z), wall);
        for (int x = vx; x < w - 1; x++) for (int y = 1; y <= h; y++) {
            if (x == w - 2 && (y == 1 || y == 2)) {
                DoubleBlockHalf half = (y == 1) ? DoubleBlockHalf.LOWER : DoubleBlockHalf.UPPER;
                add(o.m_7918_(x, y, vz), Blocks.f_50166_.m_49966_()
                        .m_61124_(DoorBlock.f_52726_, Direction.SOUTH).m_61124_(DoorBlock.f_52730_, half));
            } else add(o.m_7918_(x, y, vz), wall);
        }
        add(o.m_7918_(w - 3, 2, vz + 1), Blocks.f_50164_.m_49966_()
                .m_61124_(FaceAttachedHorizontalDirectionalBlock.f_53179_, AttachFace.WALL)
                .m_61124_(HorizontalDirectionalBlock.f_54117_, Direction.SOUTH));
        add(o.m_7918_(w - 3, 1, 1), Blocks.f_50074_.m_49966_());
        add(o.m_7918_(w - 2, 1, 1), Blocks.f_50087_.m_49966_().m_61124_(ChestBlock.f_51478_, Direction.SOUTH));
        add(o.m_7918_(w - 3, 1, 2), Blocks.f_50087_.m_49966_().m_61124_(ChestBlock.f_51478_, Direction.SOUTH));
        // ladder up to the roof
        int lz = d / 2;
        // This block at x = 0, level with the roof, backs the ladder's top rung at h + 1.
        add(o.m_7918_(0, h + 1, lz), wall);
        for (int y = 1; y <= h + 1; y++)
            add(o.m_7918_(1, y, lz), Blocks.f_50155_.m_49966_().m_61124_(LadderBlock.f_54337_, Direction.EAST));
        for (int[] p : new int[][]{{mid, 4}, {mid, d / 2}, {mid, d - 3}, {3, d - 3}, {w - 4, d - 3}})
            add(o.m_7918_(p[0], h, p[1]), Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
    }

    // ── LIBRARY ──────────────────────────────────────────────────────────────
    // a centre piece ringed by bookshelves, lecterns down the side walls
    private void genLibrary(BlockPos o, BuildingType t) {
        int[] sz = sizeFor(o, t); int w = sz[0], d = sz[1], h = sz[2]; buildShell(o, w, d, h, true);
        int cx = w / 2, cz = d / 2;
        add(o.m_7918_(cx, 1, cz), Blocks.f_50201_.m_49966_());
        // shelf ring, open toward the door
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
            // Ring cells are those where |dx| or |dz| is 2. (0, +2), the cell toward the front, is
            // left open as the way in.
            if ((Math.abs(dx) == 2 || Math.abs(dz) == 2) && (dx != 0 || dz != 2))
                for (int y = 1; y <= 2; y++) add(o.m_7918_(cx + dx, y, cz + dz), Blocks.f_50078_.m_49966_());
        }
        for (int z = 2; z < d - 2; z += 2) {
            add(o.m_7918_(1, 1, z), Blocks.f_50624_.m_49966_());
            add(o.m_7918_(w - 2, 1, z), Blocks.f_50624_.m_49966_());
        }
        for (int x = 2; x < w - 2; x++) {
            add(o.m_7918_(x, 1, 1), Blocks.f_50078_.m_49966_());
            add(o.m_7918_(x, 2, 1), Blocks.f_50078_.m_49966_());
        }
        add(o.m_7918_(1, 1, d - 2), Blocks.f_50087_.m_49966_().m_61124_(ChestBlock.f_51478_, Direction.EAST));
        add(o.m_7918_(2, 1, d - 2), Blocks.f_50618_.m_49966_());
        add(o.m_7918_(cx, h, cz), Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
        add(o.m_7918_(2, h, d - 2), Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
    }

    // ── SMITHY ───────────────────────────────────────────────────────────────
    // blast furnace flanked by furnaces under a chimney, a work row in the middle
    private void genSmithy(BlockPos o, BuildingType t) {
        int[] sz = sizeFor(o, t); int w = sz[0], d = sz[1], h = sz[2]; buildShell(o, w, d, h, true);
        int cx = w / 2, fz = 1;
        // the furnace row widens with the building
        int fr = 1 + Math.max(0, (w - t.width) / 2);
        add(o.m_7918_(cx, 1, fz), Blocks.f_50620_.m_49966_().m_61124_(BlastFurnaceBlock.f_48683_, Direction.SOUTH));
        for (int dx = -fr; dx <= fr; dx++)
            if (dx != 0) add(o.m_7918_(cx + dx, 1, fz), Blocks.f_50094_.m_49966_().m_61124_(FurnaceBlock.f_48683_, Direction.SOUTH));
        // chimney hood and stack, capped by a campfire
        for (int dx = -fr - 1; dx <= fr + 1; dx++) add(o.m_7918_(cx + dx, 2, fz), Blocks.f_50076_.m_49966_());
        // The stack runs to h + 1, through the roof course, and its top piece sits at h + 2.
        for (int y = 3; y <= h + 1; y++) {
            add(o.m_7918_(cx, y, fz), Blocks.f_50076_.m_49966_());
            add(o.m_7918_(cx - 1, y, fz), Blocks.f_50076_.m_49966_());
            add(o.m_7918_(cx + 1, y, fz), Blocks.f_50076_.m_49966_());
        }
        add(o.m_7918_(cx, h + 2, fz), Blocks.f_50683_.m_49966_());
        int bz = d / 2;
        add(o.m_7918_(cx - 1, 1, bz), Blocks.f_50625_.m_49966_());
        add(o.m_7918_(cx, 1, bz), Blocks.f_50322_.m_49966_());
        add(o.m_7918_(cx + 1, 1, bz), Blocks.f_50623_.m_49966_());
        // Two more pieces, only once the building is at least three wider than its base.
        if (w >= t.width + 3) {
            add(o.m_7918_(cx - 3, 1, bz), Blocks.f_50322_.m_49966_());
            add(o.m_7918_(cx + 3, 1, bz), Blocks.f_50625_.m_49966_());
        }
        // Only when cx + 2 still lies inside the walls.
        if (cx + 2 <= w - 2) gunsmithBench(o.m_7918_(cx + 2, 1, bz));
        // a filled cauldron
        add(o.m_7918_(1, 1, 2), Blocks.f_152476_.m_49966_().m_61124_(LayeredCauldronBlock.f_153514_, 3));
        for (int z = 3; z < d - 2; z += 2) {
            add(o.m_7918_(1, 1, z), Blocks.f_50618_.m_49966_());
            add(o.m_7918_(w - 2, 1, z), Blocks.f_50087_.m_49966_());
        }
        add(o.m_7918_(w - 2, 1, 2), Blocks.f_50075_.m_49966_());
        add(o.m_7918_(w - 2, 2, 2), Blocks.f_50075_.m_49966_());
        add(o.m_7918_(cx, h, bz), Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
        add(o.m_7918_(2, h, d - 2), Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
        clearDoorway(o, w, d);
    }

    // ── HUNTERS_LODGE ────────────────────────────────────────────────────────
    // hearth with a chimney, a long table with seats, trophies on the walls
    private void genHuntersLodge(BlockPos o, BuildingType t) {
        int[] sz = sizeFor(o, t); int w = sz[0], d = sz[1], h = sz[2]; buildShell(o, w, d, h, true);
        int cx = w / 2, cz = d / 2;
        // The hearth is flanked and covered by the chimney blocks. The stack is three wide up to h
        // + 1, with the top piece at h + 2.
        add(o.m_7918_(cx, 1, 1), Blocks.f_50683_.m_49966_());
        for (int dx = -1; dx <= 1; dx++) {
            add(o.m_7918_(cx + dx, 2, 1), Blocks.f_50076_.m_49966_());
            if (dx != 0) add(o.m_7918_(cx + dx, 1, 1), Blocks.f_50076_.m_49966_());
        }
        for (int y = 3; y <= h + 1; y++)
            for (int dx = -1; dx <= 1; dx++) add(o.m_7918_(cx + dx, y, 1), Blocks.f_50076_.m_49966_());
        add(o.m_7918_(cx, h + 2, 1), Blocks.f_50683_.m_49966_());
        // long table
        int tx0 = cx - 2, tx1 = cx + 2, tz0 = cz - 1, tz1 = cz + 1;
        for (int x = tx0; x <= tx1; x++) for (int z = tz0; z <= tz1; z++) {
            add(o.m_7918_(x, 1, z), Blocks.f_50132_.m_49966_());
            add(o.m_7918_(x, 2, z), Blocks.f_50167_.m_49966_());
        }
        add(o.m_7918_(cx - 1, h, cz), Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
        add(o.m_7918_(cx + 1, h, cz), Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
        for (int x = tx0; x <= tx1; x += 2) {
            add(o.m_7918_(x, 1, tz0 - 1), Blocks.f_50086_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.NORTH));
            add(o.m_7918_(x, 1, tz1 + 1), Blocks.f_50086_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.SOUTH));
        }
        for (int z = 2; z <= d - 3; z++)
            add(o.m_7918_(1, 1, z), z % 2 == 0 ? Blocks.f_50618_.m_49966_() : Blocks.f_50087_.m_49966_());
        // wall-mounted pieces
        for (int z = 3; z <= d - 4; z += 2)
            add(o.m_7918_(w - 2, 3, z), Blocks.f_50311_.m_49966_().m_61124_(HorizontalDirectionalBlock.f_54117_, Direction.WEST));
        add(o.m_7918_(2, 3, d - 2), Blocks.f_50392_.m_49966_().m_61124_(HorizontalDirectionalBlock.f_54117_, Direction.NORTH));
        add(o.m_7918_(w - 3, 3, d - 2), Blocks.f_50390_.m_49966_().m_61124_(HorizontalDirectionalBlock.f_54117_, Direction.NORTH));
        add(o.m_7918_(1, 1, d - 2), Blocks.f_50231_.m_49966_());
        add(o.m_7918_(w - 2, 1, d - 2), Blocks.f_152601_.m_49966_());
        add(o.m_7918_(w - 2, 1, 1), Blocks.f_50233_.m_49966_());
        add(o.m_7918_(2, h, 2), Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
        add(o.m_7918_(w - 3, h, d - 3), Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
    }

    // ── SAWMILL ──────────────────────────────────────────────────────────────
    // stonecutter on the back wall, a log pile along one side, a bench near the front
    private void genSawmill(BlockPos o, BuildingType t) {
        int[] sz = sizeFor(o, t); int w = sz[0], d = sz[1], h = sz[2]; buildShell(o, w, d, h, true);
        int cx = w / 2;
        add(o.m_7918_(cx, 1, 1), Blocks.f_50679_.m_49966_().m_61124_(StonecutterBlock.f_57063_, Direction.SOUTH));
        add(o.m_7918_(cx - 1, 1, 1), Blocks.f_50091_.m_49966_());
        add(o.m_7918_(cx + 1, 1, 1), Blocks.f_50622_.m_49966_());
        // log pile, two high every other block
        for (int z = 2; z <= d - 3; z++) {
            // Logs lie along x, across the pile, which runs in z from 2 to d - 3. Even z gets a
            // second log on top.
            add(o.m_7918_(1, 1, z), Blocks.f_49999_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.X));
            if (z % 2 == 0)
                add(o.m_7918_(1, 2, z), Blocks.f_49999_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.X));
        }
        for (int z = 2; z <= d - 3; z++)
            add(o.m_7918_(w - 2, 1, z), z % 2 == 0 ? Blocks.f_50618_.m_49966_() : Blocks.f_50087_.m_49966_());
        int sz0 = d - 3;
        add(o.m_7918_(cx, 1, sz0), Blocks.f_50132_.m_49966_());
        add(o.m_7918_(cx, 2, sz0), Blocks.f_50167_.m_49966_());
        add(o.m_7918_(cx - 1, 1, sz0), Blocks.f_50086_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.WEST));
        add(o.m_7918_(cx + 1, 1, sz0), Blocks.f_50086_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.EAST));
        add(o.m_7918_(cx, h, 2), Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
        add(o.m_7918_(cx, h, d - 3), Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
    }

    // ── FISHING_PORT ─────────────────────────────────────────────────────────
    // smoker and barrels on the back wall, a gutting counter, and a jetty out to water
    private void genFishingPort(BlockPos o, BuildingType t) {
        int[] sz = sizeFor(o, t); int w = sz[0], d = sz[1], h = sz[2]; buildShell(o, w, d, h, true);
        int cx = w / 2;
        add(o.m_7918_(cx, 1, 1), Blocks.f_50619_.m_49966_().m_61124_(SmokerBlock.f_48683_, Direction.SOUTH));
        for (int dx = -2; dx <= 2; dx++)
            if (dx != 0) add(o.m_7918_(cx + dx, 1, 1), Blocks.f_50618_.m_49966_());
        for (int x = 2; x <= w - 3; x++) {
            add(o.m_7918_(x, 1, d - 3), Blocks.f_50132_.m_49966_());
            add(o.m_7918_(x, 2, d - 3), Blocks.f_50167_.m_49966_());
        }
        add(o.m_7918_(2, 1, d - 4), Blocks.f_50087_.m_49966_());
        add(o.m_7918_(w - 3, 1, d - 4), Blocks.f_50618_.m_49966_());
        add(o.m_7918_(1, 1, 2), Blocks.f_152476_.m_49966_());
        add(o.m_7918_(w - 2, 1, 2), Blocks.f_50683_.m_49966_());
        for (int z = 3; z <= d - 4; z += 2) {
            add(o.m_7918_(1, 1, z), Blocks.f_50618_.m_49966_());
            add(o.m_7918_(w - 2, 1, z), Blocks.f_50618_.m_49966_());
        }
        add(o.m_7918_(cx, h, 3), Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
        add(o.m_7918_(cx, h, d - 3), Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
        buildJetty(o, t, w, d);
    }

    /**
     * A jetty from the wall nearest to water out past the water's edge. Needs the
     * world to look for water; with none, or no water in reach, nothing is built.
     */
    private void buildJetty(BlockPos o, BuildingType t, int w, int d) {
        // Without a level no water can be found, so there is no jetty and no wall opening.
        if (world == null) return;
        // The search uses the turned span, because water is looked for around the finished
        // building in the world. The deck is then laid in the plan frame and turned with the rest
        // by generate.
        int[] span = worldSpanFor(o, t);
        Rotation rot = rotationFor(o);
        BlockPos mid = o.m_7918_(span[0] / 2, 0, span[1] / 2);
        // the horizontal direction with the nearest water
        Direction toWater = null;
        int nearest = Integer.MAX_VALUE;
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            // Searches steps 3 to JETTY_REACH from the centre. A cell counts as wet when the test
            // holds for it or for the block under it. The first wet step in each direction ends
            // that direction's search.
            for (int step = 3; step <= JETTY_REACH; step++) {
                BlockPos p = mid.m_5484_(dir, step);
                boolean wet = !world.m_8055_(p).m_60819_().m_76178_()
                        || !world.m_8055_(p.m_7495_()).m_60819_().m_76178_();
                if (!wet) continue;
                // The comparison is strictly less, so on a tie the direction met first in
                // Plane.HORIZONTAL wins.
                if (step < nearest) { nearest = step; toWater = dir; }
                break;
            }
        }
        if (toWater == null) return;
        // that direction in the plan's own, unrotated frame
        int cx = w / 2, cz = d / 2;
        // A turn maps each unit step to a unit step, so one of the four plan directions lands on
        // toWater after turning. (px, pz) is that direction in the plan frame.
        BlockPos here = rotateOffset(cx, 0, cz, w, d, rot);
        int px = 0, pz = 0;
        for (int[] cand : new int[][]{{0, 1}, {0, -1}, {1, 0}, {-1, 0}}) {
            BlockPos there = rotateOffset(cx + cand[0], 0, cz + cand[1], w, d, rot);
            if (there.m_123341_() - here.m_123341_() == toWater.m_122429_()
                    && there.m_123343_() - here.m_123343_() == toWater.m_122431_()) {
                px = cand[0]; pz = cand[1];
                break;
            }
        }
        if (px == 0 && pz == 0) return;
        // (sx, sz) is the plan direction across the jetty, a quarter turn from (px, pz).
        int sx = -pz, sz = px;
        // edge is how far the wall lies from the centre along that direction.
        int edge = px != 0 ? (px > 0 ? w - 1 - cx : cx) : (pz > 0 ? d - 1 - cz : cz);
        int out = nearest + JETTY_OVER_WATER;
        // out is measured from the centre. When it would not get past the first cell outside the
        // wall, nothing is built. Example: w = 9, cx = 4 and px = 1 give edge 4. Water at step 6
        // gives out 11: a deck from step 5 to step 11, with rails from step 6.
        if (out <= edge + 1) return;
        // opening in the wall
        int wx = cx + px * edge, wz = cz + pz * edge;
        // The wall cell and the one above it are replaced to open a way out. The deck lies at y =
        // 0, floor level.
        add(o.m_7918_(wx, 1, wz), Blocks.f_50016_.m_49966_());
        add(o.m_7918_(wx, 2, wz), Blocks.f_50016_.m_49966_());
        // deck three wide with rails past the first board
        for (int step = edge + 1; step <= out; step++) {
            int bx = cx + px * step, bz = cz + pz * step;
            for (int side = -1; side <= 1; side++)
                add(o.m_7918_(bx + sx * side, 0, bz + sz * side), Blocks.f_50705_.m_49966_());
            if (step > edge + 1) {
                // Rails stand two out on each side of the three-wide deck. The first board,
                // against the wall, has none.
                add(o.m_7918_(bx + sx * 2, 1, bz + sz * 2), Blocks.f_50132_.m_49966_());
                add(o.m_7918_(bx - sx * 2, 1, bz - sz * 2), Blocks.f_50132_.m_49966_());
            }
        }
        // lamp post and a barrel at the end
        int hx = cx + px * out, hz = cz + pz * out;
        add(o.m_7918_(hx + sx, 1, hz + sz), Blocks.f_50132_.m_49966_());
        add(o.m_7918_(hx + sx, 2, hz + sz), Blocks.f_50681_.m_49966_());
        add(o.m_7918_(hx - sx, 1, hz - sz), Blocks.f_50618_.m_49966_());
    }

    // ── FLORIST ──────────────────────────────────────────────────────────────
    // two flower beds down the middle, potted plants along a wall, a counter in front
    private void genFlorist(BlockPos o, BuildingType t) {
        int[] sz = sizeFor(o, t); int w = sz[0], d = sz[1], h = sz[2]; buildShell(o, w, d, h, true);
        int cx = w / 2, cz = d / 2;
        for (int x = 1; x <= w - 2; x++) for (int z = 1; z <= d - 2; z++)
            add(o.m_7918_(x, h, z), Blocks.f_50058_.m_49966_());
        BlockState[] blooms = {Blocks.f_50112_.m_49966_(), Blocks.f_50111_.m_49966_(), Blocks.f_50121_.m_49966_(),
                Blocks.f_50115_.m_49966_(), Blocks.f_50120_.m_49966_(), Blocks.f_50113_.m_49966_()};
        int b = 0;
        for (int z = 2; z <= d - 3; z++)
            for (int dx : new int[]{cx - 1, cx + 1}) {
                add(o.m_7918_(dx, 1, z), Blocks.f_50493_.m_49966_());
                // Blooms cycle through all six in order across both beds.
                add(o.m_7918_(dx, 2, z), blooms[b++ % blooms.length]);
            }
        BlockState[] potted = {Blocks.f_50277_.m_49966_(), Blocks.f_50279_.m_49966_(), Blocks.f_50278_.m_49966_()};
        for (int z = 2, i = 0; z <= d - 3; z++, i++) add(o.m_7918_(1, 1, z), potted[i % potted.length]);
        for (int x = 2; x <= w - 3; x++) {
            add(o.m_7918_(x, 1, d - 2), Blocks.f_50132_.m_49966_());
            add(o.m_7918_(x, 2, d - 2), Blocks.f_50167_.m_49966_());
        }
        add(o.m_7918_(w - 2, 1, d - 3), Blocks.f_50618_.m_49966_());
        add(o.m_7918_(w - 2, 1, d - 4), Blocks.f_50715_.m_49966_());
        add(o.m_7918_(w - 2, 1, 1), Blocks.f_50087_.m_49966_());
        add(o.m_7918_(cx, h - 1, cz), Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
    }

    // ── BARN ─────────────────────────────────────────────────────────────────
    private void genBarn(BlockPos o, BuildingType t) {
        int[] sz = sizeFor(o, t); int w = sz[0], d = sz[1], h = sz[2]; buildShell(o, w, d, h, true);
        int cx = w / 2;
        // a stepped stack along the back wall
        for (int x = 2; x <= w - 3; x++) {
            // Heights stack by x: every column gets one block, even columns two, and multiples of
            // four three.
            add(o.m_7918_(x, 1, 1), Blocks.f_50335_.m_49966_());
            if (x % 2 == 0) add(o.m_7918_(x, 2, 1), Blocks.f_50335_.m_49966_());
            if (x % 4 == 0) add(o.m_7918_(x, 3, 1), Blocks.f_50335_.m_49966_());
        }
        BlockState[] display = {Blocks.f_50133_.m_49966_(), Blocks.f_50186_.m_49966_(), Blocks.f_50335_.m_49966_()};
        for (int z = 3, i = 0; z <= d - 4; z++, i++) {
            add(o.m_7918_(1, 1, z), display[i % display.length]);
            add(o.m_7918_(w - 2, 1, z), Blocks.f_50618_.m_49966_());
        }
        for (int x = 2; x <= w - 3; x++) {
            add(o.m_7918_(x, 1, d - 2), Blocks.f_50132_.m_49966_());
            add(o.m_7918_(x, 2, d - 2), Blocks.f_50167_.m_49966_());
        }
        add(o.m_7918_(w - 2, 1, 2), Blocks.f_50087_.m_49966_());
        add(o.m_7918_(2, 1, 2), Blocks.f_50715_.m_49966_());
        add(o.m_7918_(cx, h - 1, d / 2), Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
    }

    // ── ALCHEMIST ────────────────────────────────────────────────────────────
    // a bench across the middle with a filled cauldron at one end
    private void genAlchemist(BlockPos o, BuildingType t) {
        int[] sz = sizeFor(o, t); int w = sz[0], d = sz[1], h = sz[2]; buildShell(o, w, d, h, true);
        int cx = w / 2, cz = d / 2;
        // the bench widens with the building
        int br = 1 + Math.max(0, (w - t.width) / 2);
        for (int dx = -br; dx <= br; dx++) {
            add(o.m_7918_(cx + dx, 1, cz), Blocks.f_50470_.m_49966_());
            add(o.m_7918_(cx + dx, 2, cz), Blocks.f_50255_.m_49966_());
        }
        add(o.m_7918_(cx - br - 1, 1, cz), Blocks.f_152476_.m_49966_().m_61124_(LayeredCauldronBlock.f_153514_, 3));
        add(o.m_7918_(cx + br + 1, 1, cz), Blocks.f_50256_.m_49966_());
        for (int x = 2; x < w - 2; x++) {
            add(o.m_7918_(x, 1, 1), Blocks.f_50078_.m_49966_());
            add(o.m_7918_(x, 2, 1), Blocks.f_50078_.m_49966_());
        }
        add(o.m_7918_(cx, 1, 2), Blocks.f_50624_.m_49966_());
        for (int z = 3; z < d - 2; z += 2) {
            add(o.m_7918_(1, 1, z), Blocks.f_50618_.m_49966_());
            add(o.m_7918_(w - 2, 1, z), Blocks.f_50087_.m_49966_());
        }
        add(o.m_7918_(1, 1, d - 2), Blocks.f_50072_.m_49966_());
        add(o.m_7918_(w - 2, 1, d - 2), Blocks.f_50073_.m_49966_());
        add(o.m_7918_(cx, h, cz), Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
        add(o.m_7918_(2, h, d - 2), Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
        clearDoorway(o, w, d);
    }

    // ── PORTAL_HALL ──────────────────────────────────────────────────────────
    // a lit nether portal on a dais in the middle of the hall
    private void genPortalHall(BlockPos o, BuildingType t) {
        // Sized from the type's base dimensions directly, not from sizeFor.
        buildShell(o, t.width, t.depth, t.height, true);
        int cx = t.width / 2, cz = t.depth / 2;
        // The dais row at cz on y = 1 is replaced below by the frame's bottom edge.
        for (int dx = -2; dx <= 2; dx++) for (int dz = -1; dz <= 1; dz++)
            add(o.m_7918_(cx + dx, 1, cz + dz), Blocks.f_50734_.m_49966_());
        // frame
        for (int y = 2; y <= 5; y++) {
            // Posts at cx ± 2 from y = 2 to 5, with the bottom and top edges at y = 1 and 6 over
            // cx - 1 to cx + 1, leave an opening 3 wide and 4 tall. The portal blocks filling it
            // run on the X axis, the axis the frame spans.
            add(o.m_7918_(cx - 2, y, cz), Blocks.f_50080_.m_49966_());
            add(o.m_7918_(cx + 2, y, cz), Blocks.f_50080_.m_49966_());
        }
        for (int dx = -1; dx <= 1; dx++) {
            add(o.m_7918_(cx + dx, 1, cz), Blocks.f_50080_.m_49966_());
            add(o.m_7918_(cx + dx, 6, cz), Blocks.f_50080_.m_49966_());
        }
        // portal blocks
        for (int dx = -1; dx <= 1; dx++) for (int y = 2; y <= 5; y++)
            add(o.m_7918_(cx + dx, y, cz), Blocks.f_50142_.m_49966_().m_61124_(NetherPortalBlock.f_54904_, Direction.Axis.X));
        // lamp posts either side
        for (int dx : new int[]{-3, 3}) {
            for (int y = 1; y <= 3; y++) add(o.m_7918_(cx + dx, y, cz), Blocks.f_50723_.m_49966_());
            add(o.m_7918_(cx + dx, 4, cz), Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, false));
        }
        add(o.m_7918_(1, 1, 1), Blocks.f_50087_.m_49966_().m_61124_(ChestBlock.f_51478_, Direction.SOUTH));
        add(o.m_7918_(t.width - 2, 1, 1), Blocks.f_50091_.m_49966_());
        add(o.m_7918_(cx, t.height, 2), Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
        add(o.m_7918_(cx, t.height, t.depth - 3), Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
    }

    // ── GATE_HOUSE ───────────────────────────────────────────────────────────
    // two posts, a lintel, a gate in the middle
    private void genGateHouse(BlockPos o, BuildingType t) {
        // Posts run from y = 0, floor level, up to the lintel at height - 1, and the gate sits at
        // y = 0 in the middle. The two lanterns replace the top block of each post.
        for (int y = 0; y < t.height; y++) {
            add(o.m_7918_(0, y, 0), pillar());
            add(o.m_7918_(t.width - 1, y, 0), pillar());
        }
        for (int x = 0; x < t.width; x++) add(o.m_7918_(x, t.height - 1, 0), tier.styledWall(style).m_49966_());
        add(o.m_7918_(t.width / 2, 0, 0), BuilderHelpers.fenceGateFor(style.wood()).m_49966_());
        add(o.m_7918_(0, t.height - 1, 0), Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
        add(o.m_7918_(t.width - 1, t.height - 1, 0), Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
    }

    // ── FARM_PLOT ────────────────────────────────────────────────────────────
    // crop bands with water channels every fourth column and a row of cane beside each
    private void genFarmPlot(BlockPos o, BuildingType t) {
        int[] sz = sizeFor(o, t); int w = sz[0], d = sz[1];
        int cropOffset = rng.m_188503_(BuilderHelpers.FARM_CROPS.length);
        // The column pattern goes by x % 4: 2 is a water channel, 1 a cane row beside it, and 0
        // and 3 crops. Example: x = 1 is cane, 2 channel, 3 and 4 crops, 5 cane. Border cells fall
        // to the crop branch, and yardFence runs afterwards and replaces their top with fence.
        for (int x = 0; x < w; x++) for (int z = 0; z < d; z++) {
            boolean border = x == 0 || x == w - 1 || z == 0 || z == d - 1;
            boolean channel = !border && x % 4 == 2;
            // Cane goes only up to x = w - 3, so its channel at x + 1 is still inside the border.
            boolean caneRow = !border && x % 4 == 1 && x <= w - 3;
            if (channel) {
                add(o.m_7918_(x, -1, z), Blocks.f_49990_.m_49966_());
                // in the cold, torches on posts over the channel
                if (coldBiome && z % 4 == 2) {
                    add(o.m_7918_(x, 0, z), Blocks.f_50132_.m_49966_());
                    add(o.m_7918_(x, 1, z), Blocks.f_50081_.m_49966_());
                }
            } else if (caneRow) {
                add(o.m_7918_(x, -1, z), Blocks.f_50493_.m_49966_());
                add(o.m_7918_(x, 0, z), Blocks.f_50130_.m_49966_());
                if (rng.m_188503_(3) != 0) add(o.m_7918_(x, 1, z), Blocks.f_50130_.m_49966_());
            } else {
                add(o.m_7918_(x, -1, z), Blocks.f_50093_.m_49966_());
                // Bands of four columns share a crop, and cropOffset shifts which crop the first
                // band gets.
                Block crop = BuilderHelpers.cropForBand(x / 4, cropOffset);
                add(o.m_7918_(x, 0, z), BuilderHelpers.cropState(crop, rng));
            }
        }
        yardFence(o, w, d);
    }

    /** A fence round the yard edge with a gate mid-front; wooden for the lower tiers. */
    private void yardFence(BlockPos o, int w, int d) {
        boolean wooden = tier == HouseTier.DIRT || tier == HouseTier.WOOD;
        BlockState post = wooden ? style.wood().fence.m_49966_() : style.stone().fenceWall.m_49966_();
        for (int x = 0; x < w; x++) {
            add(o.m_7918_(x, 0, 0), post);
            add(o.m_7918_(x, 0, d - 1), post);
        }
        for (int z = 0; z < d; z++) {
            add(o.m_7918_(0, 0, z), post);
            add(o.m_7918_(w - 1, 0, z), post);
        }
        // penStall(BlockPos) assumes the gate stands at this spot.
        add(o.m_7918_(w / 2, 0, d - 1), BuilderHelpers.fenceGateFor(style.wood()).m_49966_());
    }

    // ── ANIMAL_PEN_LARGE ─────────────────────────────────────────────────────
    private void genAnimalPen(BlockPos o, BuildingType t) {
        int[] sz = sizeFor(o, t); int w = sz[0], d = sz[1];
        yardFence(o, w, d);
        add(o.m_7918_(2, 0, 2), Blocks.f_50335_.m_49966_());
        add(o.m_7918_(w / 2, -1, d / 2), Blocks.f_49990_.m_49966_());
    }

    // ── TREE_FARM ────────────────────────────────────────────────────────────
    // saplings on a three-block grid, where the wood type has one
    private void genTreeFarm(BlockPos o, BuildingType t) {
        int[] sz = sizeFor(o, t); int w = sz[0], d = sz[1];
        yardFence(o, w, d);
        Block saplingBlock = style.wood().sapling();
        // Woods without a sapling still get their soil grid, just no saplings.
        BlockState sapling = saplingBlock == null ? null : saplingBlock.m_49966_();
        for (int x = 2; x <= w - 3; x += 3) for (int z = 2; z <= d - 3; z += 3) {
            add(o.m_7918_(x, -1, z), Blocks.f_50493_.m_49966_());
            if (sapling != null) add(o.m_7918_(x, 0, z), sapling);
        }
        add(o.m_7918_(1, 0, 1), style.wood().fence.m_49966_());
        add(o.m_7918_(1, 1, 1), Blocks.f_50681_.m_49966_());
    }

    /** The five treads spiralling down from the landing. */
    public static List<BlockPos> mineStairTreads(BlockPos origin) {
        int[] sz = sizeFor(origin, BuildingType.MINE);
        int w = sz[0], d = sz[1];
        // Must match genMine's spiral: mid, sz0 = 2, sz1 = 4 and sx1 = mid + 1. Offsets are turned
        // the way generate turns the mine, and tread i sits at y = -1 - i.
        int mid = w / 2, sz0 = 2, sz1 = sz0 + 2, sx1 = mid + 1;
        int[][] spiral = {{mid, sz1}, {sx1, sz1}, {sx1, sz1 - 1}, {sx1, sz0}, {mid, sz0}};
        List<BlockPos> out = new ArrayList<>(spiral.length);
        Rotation rot = rotationFor(origin);
        for (int i = 0; i < spiral.length; i++) {
            BlockPos off = rotateOffset(spiral[i][0], 0, spiral[i][1], w, d, rot);
            out.add(origin.m_7918_(off.m_123341_(), -1 - i, off.m_123343_()));
        }
        return out;
    }

    /** The bottom of the mine shaft. */
    public static BlockPos mineShaftPos(BlockPos origin) {
        int[] sz = sizeFor(origin, BuildingType.MINE);
        int w = sz[0], d = sz[1];
        // (w / 2, 3) is the shaft's centre column, and its bottom lies MINE_SHAFT_DEPTH below the
        // origin.
        BlockPos off = rotateOffset(w / 2, 0, 3, w, d, rotationFor(origin));
        return origin.m_7918_(off.m_123341_(), -MINE_SHAFT_DEPTH, off.m_123343_());
    }

    /** One stall: its gate blocks, a point inside, the far end, the spot in front, and two corners. */
    public record HorseStall(BlockPos gate, BlockPos gateB, BlockPos inside, BlockPos deep,
                             BlockPos front, BlockPos cornerA, BlockPos cornerB) {
        /** The stall's volume: from the floor beneath up three blocks. */
        public AABB box() {
            // Example: corners (1, 1, 1) and (5, 1, 4) give x 1 to 6, y 0 to 4 and z 1 to 5. The
            // +1 on the high ends takes in the whole far cell. Heights come from cornerA only.
            return new AABB(Math.min(cornerA.m_123341_(), cornerB.m_123341_()), cornerA.m_123342_() - 1,
                    Math.min(cornerA.m_123343_(), cornerB.m_123343_()),
                    Math.max(cornerA.m_123341_(), cornerB.m_123341_()) + 1, cornerA.m_123342_() + 3,
                    Math.max(cornerA.m_123343_(), cornerB.m_123343_()) + 1);
        }
    }

    /** The gate column of each stall down the row, one every STALL_PITCH blocks. */
    public static List<Integer> stallCentres(int w) {
        List<Integer> out = new ArrayList<>();
        // Example w = 13: (13 - 1) / 6 = 2 stalls, with centres 3 and 9. Both the count and the
        // spacing follow STALL_PITCH.
        int n = (w - 1) / STALL_PITCH;
        for (int i = 0; i < n; i++) out.add(3 + STALL_PITCH * i);
        return out;
    }

    /** Every stall a stables has, in world coordinates. */
    public static List<HorseStall> stableStalls(BlockPos origin) {
        int[] sz = sizeFor(origin, BuildingType.STABLES);
        int w = sz[0], d = sz[1];
        Rotation rot = rotationFor(origin);
        // All points sit at y = 1 above the origin and are turned like the building. gate and
        // gateB are at cx and cx + 1 on the rail row, inside at (cx, 3), deep at (cx + 1, 1) by
        // the back wall, and front at (cx, 6) outside the rail. The corners are (cx - 2, 1) and
        // (cx + 2, 4).
        List<HorseStall> out = new ArrayList<>();
        for (int cx : stallCentres(w))
            out.add(new HorseStall(
                    stableAt(origin, w, d, rot, cx, STALL_RAIL_Z),
                    stableAt(origin, w, d, rot, cx + 1, STALL_RAIL_Z),
                    stableAt(origin, w, d, rot, cx, 3),
                    stableAt(origin, w, d, rot, cx + 1, 1),
                    stableAt(origin, w, d, rot, cx, 6),
                    stableAt(origin, w, d, rot, cx - 2, 1),
                    stableAt(origin, w, d, rot, cx + 2, STALL_RAIL_Z - 1)));
        return out;
    }

    private static BlockPos stableAt(BlockPos o, int w, int d, Rotation rot, int dx, int dz) {
        BlockPos off = rotateOffset(dx, 1, dz, w, d, rot);
        return o.m_7918_(off.m_123341_(), off.m_123342_(), off.m_123343_());
    }

    /**
     * The stall of an animal pen, wherever its gate actually stands on the fence.
     * Falls back to {@link #penStall(BlockPos)} when no gate is found.
     */
    public static HorseStall penStall(LevelReader level, BlockPos origin) {
        int[] sz = sizeFor(origin, BuildingType.ANIMAL_PEN_LARGE);
        int w = sz[0], d = sz[1];
        BlockPos found = null;
        // Scans only the border of the unturned w by d footprint at the origin's height, x first.
        // The first gate found wins.
        scan:
        for (int x = 0; x < w; x++) for (int z = 0; z < d; z++) {
            if (x != 0 && x != w - 1 && z != 0 && z != d - 1) continue;
            BlockPos p = origin.m_7918_(x, 0, z);
            if (level.m_8055_(p).m_60734_() instanceof FenceGateBlock) { found = p; break scan; }
        }
        if (found == null) return penStall(origin);

        // Which side the gate is on, and the way out through it.
        int dx = found.m_123341_() - origin.m_123341_(), dz = found.m_123343_() - origin.m_123343_();
        // A gate on x = 0 leads out toward -x, and one on x = w - 1 toward +x. Otherwise it is on
        // a z side: z = 0 leads toward -z, any other row toward +z. A corner gate counts as being
        // on an x side.
        int outX = dx == 0 ? -1 : dx == w - 1 ? 1 : 0;
        int outZ = outX != 0 ? 0 : dz == 0 ? -1 : 1;
        BlockPos front = found.m_7918_(outX, 0, outZ);
        // deep lies three short of the pen's span along the way in, at least 2 and at most
        // PEN_LEAD_IN. Example: a gate on a z side of a pen 14 deep gives min(9, 11) = 9.
        int reach = Math.min(PEN_LEAD_IN, Math.max(2, ((outX != 0) ? w : d) - 3));
        BlockPos deep = found.m_7918_(-outX * reach, 0, -outZ * reach);
        Rotation rot = rotationFor(origin);
        return new HorseStall(found, found, rotatedAt(origin, w, d, rot, w / 2, d / 2),
                deep, front,
                rotatedAt(origin, w, d, rot, 1, 1), rotatedAt(origin, w, d, rot, w - 2, d - 2));
    }

    /** The pen's stall with the gate where the plan puts it, mid-front. */
    public static HorseStall penStall(BlockPos origin) {
        int[] sz = sizeFor(origin, BuildingType.ANIMAL_PEN_LARGE);
        int w = sz[0], d = sz[1];
        // Matches the gate yardFence lays at (w / 2, 0, d - 1). front is the cell just outside it,
        // and deep lies PEN_LEAD_IN rows back.
        Rotation rot = rotationFor(origin);
        BlockPos gate = rotatedAt(origin, w, d, rot, w / 2, d - 1);
        return new HorseStall(gate,
                gate, rotatedAt(origin, w, d, rot, w / 2, d / 2),
                rotatedAt(origin, w, d, rot, w / 2, d - 1 - PEN_LEAD_IN), rotatedAt(origin, w, d, rot, w / 2, d),
                rotatedAt(origin, w, d, rot, 1, 1), rotatedAt(origin, w, d, rot, w - 2, d - 2));
    }

    /** The world cell of plan offset (dx, dz) in a w x d footprint at o turned by rot. */
    private static BlockPos rotatedAt(BlockPos o, int w, int d, Rotation rot, int dx, int dz) {
        BlockPos off = rotateOffset(dx, 0, dz, w, d, rot);
        return o.m_7918_(off.m_123341_(), off.m_123342_(), off.m_123343_());
    }

    /** One cell: the door, the lever outside it, and where a prisoner stands. */
    public record JailCell(BlockPos door, BlockPos lever, BlockPos inside) {}

    /** Every cell's door, lever and inside, in world coordinates. */
    public static List<JailCell> jailCells(BlockPos origin) {
        int[] sz = sizeFor(origin, BuildingType.JAIL);
        int w = sz[0], d = sz[1];
        Rotation rot = rotationFor(origin);
        // Must match genJail. Cell fronts are at z = 4 and 8, levers at 5 and 7, and the inside at
        // the cell's middle row, z = 2 or 10, all at JAIL_UPPER_Y.
        int northFrontZ = 4, southFrontZ = 8, cols = Math.max(3, (w - 3) / 4);
        List<JailCell> out = new ArrayList<>();
        for (int i = 0; i < cols; i++) {
            int x0 = 1 + i * 4;
            out.add(new JailCell(jailAt(origin, w, d, rot, x0, northFrontZ),
                    jailAt(origin, w, d, rot, x0, 5),
                    jailAt(origin, w, d, rot, x0, 2)));
            out.add(new JailCell(jailAt(origin, w, d, rot, x0, southFrontZ),
                    jailAt(origin, w, d, rot, x0, 7),
                    jailAt(origin, w, d, rot, x0, 10)));
        }
        return out;
    }

    /** The foot of the stair up to the cell band. */
    public static BlockPos jailStairFoot(BlockPos origin) {
        int[] sz = sizeFor(origin, BuildingType.JAIL);
        int w = sz[0], d = sz[1];
        // One column lower in x than the lowest tread, which genJail lays at (w - 2, 1, d - 2).
        BlockPos off = rotateOffset(w - 3, 1, d - 2, w, d, rotationFor(origin));
        return origin.m_7918_(off.m_123341_(), off.m_123342_(), off.m_123343_());
    }

    private static BlockPos jailAt(BlockPos o, int w, int d, Rotation rot, int dx, int dz) {
        BlockPos off = rotateOffset(dx, JAIL_UPPER_Y, dz, w, d, rot);
        return o.m_7918_(off.m_123341_(), off.m_123342_(), off.m_123343_());
    }

    /** The reception desk and the square a keeper stands on to staff it. */
    public record InnDesk(BlockPos desk, BlockPos stand) {}

    /** @return the inn's reception desk and its keeper's stand, in world coordinates. */
    public static InnDesk innReception(BlockPos origin) {
        int[] sz = sizeFor(origin, BuildingType.INN);
        int w = sz[0], d = sz[1];
        Rotation rot = rotationFor(origin);
        BlockPos deskLocal = rotateOffset(1, 1, d - 2, w, d, rot);
        BlockPos standLocal = rotateOffset(2, 1, d - 3, w, d, rot);
        return new InnDesk(
                origin.m_7918_(deskLocal.m_123341_(), deskLocal.m_123342_(), deskLocal.m_123343_()),
                origin.m_7918_(standLocal.m_123341_(), standLocal.m_123342_(), standLocal.m_123343_()));
    }

    /** A focus block and the square a speaker or performer stands on facing it. */
    public record Rostrum(BlockPos focus, BlockPos stand) {}

    /** @return the tavern's stage, in world coordinates. */
    public static Rostrum tavernStage(BlockPos origin) {
        int[] sz = sizeFor(origin, BuildingType.TAVERN);
        int w = sz[0], d = sz[1];
        Rotation rot = rotationFor(origin);
        BlockPos boxLocal = rotateOffset(TAVERN_STAGE_X, 1, d - TAVERN_STAGE_BACK, w, d, rot);
        BlockPos standLocal = rotateOffset(TAVERN_STAGE_X + 1, 1, d - TAVERN_STAGE_BACK, w, d, rot);
        return new Rostrum(
                origin.m_7918_(boxLocal.m_123341_(), boxLocal.m_123342_(), boxLocal.m_123343_()),
                origin.m_7918_(standLocal.m_123341_(), standLocal.m_123342_(), standLocal.m_123343_()));
    }

    /**
     * The pulpit of a town hall or castle and the square in front of it, in world
     * coordinates; null for any other type or a null argument.
     */
    public static Rostrum pulpit(BlockPos origin, BuildingType type) {
        // Both cases must match the blocks genTownHall and genCastle lay.
        if (origin == null || type == null) return null;
        int[] sz = sizeFor(origin, type);
        int w = sz[0], d = sz[1];
        Rotation rot = rotationFor(origin);
        int fx, fy, fz, sx, sz2;
        switch (type) {
            case TOWN_HALL -> { // the lectern at (w/2-1,1,1), stand one in front of it
                fx = w / 2 - 1; fy = 1; fz = 1;
                sx = w / 2 - 1; sz2 = 2;
            }
            case CASTLE -> { // the raised seat at (w/2,2,1), stand two in front of it
                fx = w / 2; fy = 2; fz = 1;
                sx = w / 2; sz2 = fz + 2;
            }
            default -> { return null; }
        }
        BlockPos f = rotateOffset(fx, fy, fz, w, d, rot);
        BlockPos s = rotateOffset(sx, 1, sz2, w, d, rot);
        return new Rostrum(
                origin.m_7918_(f.m_123341_(), f.m_123342_(), f.m_123343_()),
                origin.m_7918_(s.m_123341_(), s.m_123342_(), s.m_123343_()));
    }

    public static BlockPos rotateOffset(int dx, int dy, int dz, int w, int d, Rotation rot) {
        // Maps a plan offset into a footprint turned about its corner, so it stays in the same
        // non-negative area. A quarter turn gives a span d wide and w deep. Example with w = 5, d
        // = 3 and CLOCKWISE_90: (0, y, 0) goes to (2, y, 0), and (4, y, 2) goes to (0, y, 4).
        // Offsets outside the footprint, such as roof overhang or a jetty, move by the same
        // formula. y never changes.
        return switch (rot) {
            case NONE -> new BlockPos(dx, dy, dz);
            case CLOCKWISE_90 -> new BlockPos(d - 1 - dz, dy, dx);
            case CLOCKWISE_180 -> new BlockPos(w - 1 - dx, dy, d - 1 - dz);
            case COUNTERCLOCKWISE_90 -> new BlockPos(dz, dy, w - 1 - dx);
        };
    }

    /** Turns the whole plan within its footprint by the origin's rotation, block states included. */
    private void applyRotation(BlockPos o, int w, int d) {
        Rotation rot = rotationFor(o);
        // With no turn, the plan and its index stay as they are.
        if (rot == Rotation.NONE) return;
        List<PlaceStep> rotated = new ArrayList<>(plan.size());
        for (PlaceStep s : plan) {
            BlockPos off = rotateOffset(
                    s.pos().m_123341_() - o.m_123341_(),
                    s.pos().m_123342_() - o.m_123342_(),
                    s.pos().m_123343_() - o.m_123343_(), w, d, rot);
            // Block states turn with their cells, so doors, stairs and beds keep the same facing
            // relative to the building.
            rotated.add(new PlaceStep(o.m_7918_(off.m_123341_(), off.m_123342_(), off.m_123343_()),
                    s.state().m_60717_(rot)));
        }
        plan.clear();
        plan.addAll(rotated);
        // Positions changed, so the index must be rebuilt. A turn never makes two steps share a
        // cell.
        rebuildIndex();
    }

    // ── PRIVATE HELPERS ───────────────────────────────────────────────────────

    /** Floor, walls with pillar corners, windows, a door mid-front, and a roof chosen by biome. */
    private void buildShell(BlockPos o, int w, int d, int h, boolean roof) {
        for (int x = 0; x < w; x++) for (int z = 0; z < d; z++) add(o.m_7918_(x, 0, z), tier.styledFloor(style).m_49966_());
        int doorX = w / 2;
        // The door check comes before the window check, so the front centre at y = 2 is a door
        // half and not a window. Windows take the middle column or row of each wall at y = 2, and
        // corners are pillars.
        for (int y = 1; y <= h; y++) for (int x = 0; x < w; x++) for (int z = 0; z < d; z++) {
            boolean edge = x == 0 || x == w-1 || z == 0 || z == d-1;
            if (!edge) continue;
            boolean corner = (x == 0 || x == w-1) && (z == 0 || z == d-1);
            if (z == d-1 && x == doorX && (y == 1 || y == 2)) {
                DoubleBlockHalf half = (y == 1) ? DoubleBlockHalf.LOWER : DoubleBlockHalf.UPPER;
                add(o.m_7918_(x,y,z), style.wood().door.m_49966_().m_61124_(DoorBlock.f_52726_, Direction.NORTH).
                        m_61124_(DoorBlock.f_52730_, half));
            } else if (y == 2 && !corner && (x == w/2 || z == d/2)) {
                add(o.m_7918_(x,y,z), windowOrWall());
            } else {
                add(o.m_7918_(x,y,z), (corner ? pillar() : tier.styledWall(style).m_49966_()));
            }
        }
        if (!roof) return;
        // The castle keeps its flat roof for its battlements in cold and swamp biomes.
        boolean ownsRoofCourse = buildingType == BuildingType.CASTLE;
        if (desertBiome) {
            buildPyramidRoof(o, w, d, h + 1);
        } else if (forestBiome) {
            buildGableRoof(o, w, d, h + 1, false);
        } else if (coldBiome && !ownsRoofCourse) {
            buildGableRoof(o, w, d, h + 1, true);
        } else if (swampBiome && !ownsRoofCourse) {
            buildHippedRoof(o, w, d, h + 1);
        } else {
            // flat roof with a one-block overhang
            for (int x = -1; x <= w; x++) for (int z = -1; z <= d; z++) add(o.m_7918_(x,h+1,z), tier.styledRoof(style).m_49966_());
        }
    }

    /**
     * Stepped pyramid roof: each course one block in on every side, laid as a
     * two-block band, with the final course filled solid.
     */
    private void buildPyramidRoof(BlockPos o, int w, int d, int roofY) {
        // The roof starts one block outside the walls, from -1 to w, and steps in one block per
        // course. A course two or fewer blocks across is filled, and the two-block band fills any
        // course four or fewer across anyway. Example w = 7, d = 9: four courses, from 9 by 11
        // down to 3 by 5.
        int layers = Math.min(w, d) / 2 + 1;
        for (int layer = 0; layer < layers; layer++) {
            int y = roofY + layer;
            int x0 = layer - 1, x1 = w - layer;
            int z0 = layer - 1, z1 = d - layer;
            if (x0 > x1 || z0 > z1) break;
            boolean finalLayer = x1 - x0 <= 1 || z1 - z0 <= 1;
            for (int x = x0; x <= x1; x++)
                for (int z = z0; z <= z1; z++) {
                    boolean band = x <= x0 + 1 || x >= x1 - 1 || z <= z0 + 1 || z >= z1 - 1;
                    if (band || finalLayer) add(o.m_7918_(x, y, z), steppedRoofState());
                }
        }
    }

    /** Low hipped roof: a few courses, each one block in on every side, the top one filled. */
    private void buildHippedRoof(BlockPos o, int w, int d, int roofY) {
        // Only min(w, d) / 4 courses, at least one. The last is filled flat however wide it still
        // is. Example w = 9, d = 13: two courses, with the second filled from 0 to 8 by 0 to 12.
        int layers = Math.max(1, Math.min(w, d) / 4);
        for (int layer = 0; layer < layers; layer++) {
            int y = roofY + layer;
            int x0 = layer - 1, x1 = w - layer;
            int z0 = layer - 1, z1 = d - layer;
            boolean topLayer = layer == layers - 1;
            for (int x = x0; x <= x1; x++)
                for (int z = z0; z <= z1; z++) {
                    boolean band = x <= x0 + 1 || x >= x1 - 1 || z <= z0 + 1 || z >= z1 - 1;
                    if (band || topLayer) add(o.m_7918_(x, y, z), steppedRoofState());
                }
        }
    }

    /**
     * Stepped gable roof with its ridge along X: each course steps one block in from
     * both long sides until they close. Optionally topped with snow layers.
     */
    private void buildGableRoof(BlockPos o, int w, int d, int roofY, boolean snow) {
        BlockState snowLayer = Blocks.f_50125_.m_49966_();   // snow_layer
        int layer = 0;
        // Course n covers z from n - 1 to d - n, one block in from both long sides each time, with
        // x overhanging from -1 to w. Once the span is two or less, the course is filled and the
        // loop ends. Example d = 7: courses at z -1..7, 0..6 and 1..5, then 2..4 fills the ridge.
        // In the open courses only the outer eave cells get snow, one block above.
        for (int y = roofY + layer, z0 = layer - 1, z1 = d - layer; z0 <= z1;
             y = roofY + (++layer), z0 = layer - 1, z1 = d - layer) {
            boolean closing = z1 - z0 <= 2;
            for (int x = -1; x <= w; x++) {
                if (closing) {
                    for (int z = z0; z <= z1; z++) {
                        add(o.m_7918_(x, y, z), steppedRoofState());
                        if (snow) add(o.m_7918_(x, y + 1, z), snowLayer);
                    }
                } else {
                    add(o.m_7918_(x, y, z0), steppedRoofState()); add(o.m_7918_(x, y, z0 + 1), steppedRoofState());
                    add(o.m_7918_(x, y, z1), steppedRoofState()); add(o.m_7918_(x, y, z1 - 1), steppedRoofState());
                    if (snow) {
                        add(o.m_7918_(x, y + 1, z0), snowLayer); add(o.m_7918_(x, y + 1, z1), snowLayer);
                    }
                }
            }
            if (closing) break;
        }
        // Closes the triangles under this roof. Their height at each z matches the course that
        // covers it.
        fillGableEnds(o, w, d, roofY);
    }

    /** Wall triangles filling the gable ends up under the roof. */
    private void fillGableEnds(BlockPos o, int w, int d, int roofY) {
        BlockState wall = tier.styledWall(style).m_49966_();
        for (int endX : new int[]{ 0, w - 1 }) for (int z = 0; z < d; z++) {
            // Example d = 7: z = 3 gives top = roofY + 3, so the end wall fills roofY to roofY +
            // 2, under the ridge course at roofY + 3.
            int top = roofY + Math.min(z, d - 1 - z);
            for (int y = roofY; y < top; y++) add(o.m_7918_(endX, y, z), wall);
        }
    }

    /** Material for the stepped roofs: the tier's styled floor block. */
    private BlockState steppedRoofState() {
        return tier.styledFloor(style).m_49966_();
    }

    /** The tier's window block, or its wall where it has none. */
    private BlockState windowOrWall() {
        Block w = tier.styledWindow();
        return (w != null ? w : tier.styledWall(style)).m_49966_();
    }

    /** The tier's corner block, stood upright if it is a pillar. */
    private BlockState pillar() {
        Block c = tier.styledCorner(style);
        if (c instanceof RotatedPillarBlock) {
            return c.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Y);
        }
        return c.m_49966_();
    }

    /** Farmer's Delight cooking pot over a fire, and a cutting board, when that mod is present. */
    private void kitchenStations(BlockPos cauldronAt, BlockPos boardAt) {
        Block pot = ModCompat.block("farmersdelight", "cooking_pot");
        Block board = ModCompat.block("farmersdelight", "cutting_board");
        // Without the pot nothing is placed, neither the board nor the fire.
        if (pot == null) return;
        // Replaces whatever the caller laid at cauldronAt, with the pot on the cell above.
        add(cauldronAt, Blocks.f_50683_.m_49966_());
        add(cauldronAt.m_7494_(), pot.m_49966_());
        if (board != null) add(boardAt, board.m_49966_());
    }

    /** The gunsmith workbench, when its mod is present. */
    private void gunsmithBench(BlockPos at) {
        Block bench = ModCompat.block("steamatic_locomotion", "gunsmith_workbench");
        if (bench != null) add(at, bench.m_49966_());
    }

    /** Adds a step; a later step at the same position replaces the earlier one in place. */
    private void add(BlockPos pos, BlockState state) {
        // Steps are keyed by packed position, so each cell appears in the plan at most once. A
        // later add for a cell already taken swaps its state but keeps the first step's place in
        // the order. Generators rely on this to lay furniture, doors and hatches over a shell they
        // placed earlier.
        BlockPos p = pos.m_7949_();
        Integer existing = planAt.get(p.m_121878_());
        if (existing != null) {
            BlockState was = plan.get(existing).state();
            // Only a bed replaced by something that is not a bed is logged. Bed over bed passes
            // without a message. The message names the replacing block through the built-in
            // registries.
            if (was.m_204336_(BlockTags.f_13038_) && !state.m_204336_(BlockTags.f_13038_)) {
                IWOMod.LOGGER.warn("[Bed] a planned bed at {},{},{} was overwritten by {} before it was laid",
                        p.m_123341_(), p.m_123342_(), p.m_123343_(),
                        BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()));
            }
            plan.set(existing, new PlaceStep(p, state));
            return;
        }
        // The index recorded is the slot the step is about to take, so planAt matches plan until
        // something removes or reorders steps. Those callers must run rebuildIndex.
        planAt.put(p.m_121878_(), plan.size());
        plan.add(new PlaceStep(p, state));
    }

    /** Wall columns under the floor down to the ground, at most MAX_FOUNDATION deep. */
    private void addFoundation(BlockPos o, int w, int d) {
        // With no sampler there is no known ground, so no foundation is laid.
        if (groundSampler == null) return;
        BlockState fill = tier.styledWall(style).m_49966_();
        Rotation rot = rotationFor(o);
        for (int x = 0; x < w; x++) for (int z = 0; z < d; z++) {
            int wx = o.m_123341_() + x, wz = o.m_123343_() + z;
            BlockPos at = rotatedAt(o, w, d, rot, x, z);
            int ground = groundY(at.m_123341_(), at.m_123343_(), o.m_123342_() - 1);
            // Columns run from one below the floor down to just above the ground, never lower than
            // floor - MAX_FOUNDATION. Example floor 64, ground 60: fills 63, 62 and 61. A cell
            // whose ground is at or above floor - 1 gets nothing.
            for (int y = o.m_123342_() - 1; y > ground && o.m_123342_() - y <= MAX_FOUNDATION; y--)
                add(new BlockPos(wx, y, wz), fill);
        }
    }

    /**
     * The pad, footprint plus a one-block rim: natural ground above the floor cleared, grass at
     * floor height (one lower for an animal pen, whose fence stands on the ground), dirt down to
     * the ground. Cells the building itself fills are left to it.
     */
    private List<PlaceStep> earthwork(BlockPos o, BuildingType type) {
        int[] span = worldSpanFor(o, type);
        int floorY = o.m_123342_();
        List<PlaceStep> out = new ArrayList<>();
        int surfaceY = type == BuildingType.ANIMAL_PEN_LARGE ? floorY - 1 : floorY;
        for (int x = o.m_123341_() - 1; x <= o.m_123341_() + span[0]; x++)
            for (int z = o.m_123343_() - 1; z <= o.m_123343_() + span[1]; z++) {
                int ground = groundY(x, z, floorY - 1);
                for (int y = Math.min(ground, surfaceY + MAX_FOUNDATION); y > surfaceY; y--)
                    padCell(out, x, y, z, Blocks.f_50016_.m_49966_());
                padCell(out, x, surfaceY, z, Blocks.f_50440_.m_49966_());
                for (int y = surfaceY - 1; y > ground && surfaceY - y <= MAX_FOUNDATION; y--)
                    padCell(out, x, y, z, Blocks.f_50493_.m_49966_());
            }
        return out;
    }

    private void padCell(List<PlaceStep> out, int x, int y, int z, BlockState state) {
        BlockPos p = new BlockPos(x, y, z);
        if (!planAt.containsKey(p.m_121878_())) out.add(new PlaceStep(p, state, true));
    }

    /** Stairs down from the door until they meet the ground, each on a supporting column. */
    private void addDoorSteps(BlockPos o, int w, int d) {
        if (groundSampler == null) return;
        int doorX = o.m_123341_() + w / 2;
        int floorY = o.m_123342_();
        BlockState tread = tier.styledStairs(style).m_49966_().m_61124_(StairBlock.f_56841_, Direction.NORTH);
        BlockState under = tier.styledWall(style).m_49966_();
        // At most ten treads, each one row further out and one block lower, starting at row d one
        // below the floor. The run ends at the first tread that would sit at or below the ground.
        // Example floor 64, ground 61 at row d: a tread at 63 over one filler at 62, then the next
        // row's tread at 62.
        for (int i = 0; i < 10; i++) {
            int wz = o.m_123343_() + d + i;
            int stepY = floorY - 1 - i;
            BlockPos at = rotatedAt(o, w, d, rotationFor(o), w / 2, d + i);
            int ground = groundY(at.m_123341_(), at.m_123343_(), stepY);
            if (ground >= stepY) break;
            add(new BlockPos(doorX, stepY, wz), tread);
            for (int y = stepY - 1; y > ground && stepY - y <= MAX_FOUNDATION; y--)
                add(new BlockPos(doorX, y, wz), under);
        }
    }

    /** Two columns either side of the door with a lintel across them. */
    private void addTemplePortico(BlockPos o, int w, int d) {
        int doorX = w / 2;
        // Columns stand two out from the door, or one on a narrow front; a front under 4 wide gets
        // none. Example w = 9: doorX 4, columns at x 2 and 6 rising four blocks from the floor,
        // and a lintel from 2 to 6 at y = 4.
        int offset = Math.min(2, doorX - 1);
        if (offset < 1) return;
        int z = d;
        for (int px : new int[]{doorX - offset, doorX + offset})
            for (int dy = 0; dy <= 3; dy++) add(o.m_7918_(px, dy, z), pillar());
        for (int px = doorX - offset; px <= doorX + offset; px++) add(o.m_7918_(px, 4, z), pillar());
    }

    /** Fence posts either side of the door with an awning over them. */
    private void addForestPorch(BlockPos o, int w, int d) {
        int doorX = w / 2;
        // Same spacing as the portico: posts at y 1 and 2 on row d outside the front wall, with
        // the awning at y = 3.
        int offset = Math.min(2, doorX - 1);
        if (offset < 1) return;
        BlockState post = style.wood().fence.m_49966_();
        BlockState awning = tier.styledRoof(style).m_49966_();
        int z = d;
        for (int px : new int[]{doorX - offset, doorX + offset})
            for (int dy = 1; dy <= 2; dy++) add(o.m_7918_(px, dy, z), post);
        for (int px = doorX - offset; px <= doorX + offset; px++) add(o.m_7918_(px, 3, z), awning);
    }

    /** A ring of snow or swamp ground cover round the rotated footprint. */
    private void addBiomeGroundRing(BlockPos o, int w, int d) {
        BlockState accent = coldBiome ? Blocks.f_50125_.m_49966_() : swampBiome ? Blocks.f_220833_.m_49966_() : null;
        if (accent == null) return;
        Rotation rot = rotationFor(o);
        // Runs after rotation on world positions, so the footprint's sides swap for a quarter
        // turn.
        boolean swap = rot == Rotation.CLOCKWISE_90 || rot == Rotation.COUNTERCLOCKWISE_90;
        int rw = swap ? d : w;
        int rd = swap ? w : d;
        for (int lx = -1; lx <= rw; lx++) {
            ringCell(o, lx, -1, accent);
            ringCell(o, lx, rd, accent);
        }
        for (int lz = 0; lz < rd; lz++) {
            ringCell(o, -1, lz, accent);
            ringCell(o, rw, lz, accent);
        }
    }

    /** One ring block on top of the ground, unless the plan already has that spot. */
    private void ringCell(BlockPos o, int lx, int lz, BlockState accent) {
        int wx = o.m_123341_() + lx;
        int wz = o.m_123343_() + lz;
        int gy = pad && groundSampler != null
                ? o.m_123342_() + 1
                : groundY(wx, wz, o.m_123342_() - 1) + 1;
        BlockPos p = new BlockPos(wx, gy, wz);
        // A cell already in the plan keeps its block, so the ring never overwrites the building.
        // With no sampler the ring sits on the floor row; with a pad it sits on the pad's grass.
        if (planAt.containsKey(p.m_121878_())) return;
        add(p, accent);
    }

    /** Removes solid non-door blocks from the cells in line with the door. */
    private void clearDoorway(BlockPos o, int w, int d) {
        int doorX = w / 2;
        Set<Long> keep = new HashSet<>();
        // Covers rows d - 3 and d - 2 inside the front wall and row d outside it. Row d - 1, which
        // holds the door, is left alone. Door halves and blocks the test does not mark solid stay.
        for (int dz : new int[]{d - 3, d - 2, d})
            for (int y = 1; y <= 2; y++) keep.add(o.m_7918_(doorX, y, dz).m_121878_());
        plan.removeIf(step -> keep.contains(step.pos().m_121878_())
                && !(step.state().m_60734_() instanceof DoorBlock) && step.state().m_280296_());
        // removeIf shifts indices, so the index is rebuilt.
        rebuildIndex();
    }

    private void rebuildIndex() {
        // Must run after any removal or reordering of plan, since every later index shifts.
        // Positions in plan are unique, so no key is overwritten here.
        planAt.clear();
        for (int i = 0; i < plan.size(); i++) planAt.put(plan.get(i).pos().m_121878_(), i);
    }
}
