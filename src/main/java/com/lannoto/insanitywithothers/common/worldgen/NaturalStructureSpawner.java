package com.lannoto.insanitywithothers.common.worldgen;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.command.StructureSpawner;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.BuildMaterials;
import com.lannoto.insanitywithothers.common.entity.building.BuildingAtlas;
import com.lannoto.insanitywithothers.common.entity.building.HouseDesign;
import com.lannoto.insanitywithothers.common.entity.building.HousePlans;
import com.lannoto.insanitywithothers.common.entity.building.HouseTier;
import com.lannoto.insanitywithothers.common.entity.building.MimicStyle;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.village.BuildingGenerator;
import com.lannoto.insanitywithothers.common.entity.village.BuildingSigns;
import com.lannoto.insanitywithothers.common.entity.village.BuildingType;
import com.lannoto.insanitywithothers.common.entity.village.FactionSettlementSpawner;
import com.lannoto.insanitywithothers.core.WorldGenConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Spawns structures <b>near players, on demand</b>, instead of during world
 * generation.
 *
 * <p>We scan a grid of spacing-cells around each player.
 * A cell hosts a structure iff {@link StructurePlacement} (deterministic,
 * seed-based) says so AND its origin chunk is already loaded — so we never
 * force-generate terrain, and we never place the same cell twice (persisted
 * in {@link WorldGenStructureData} as a per-cell built flag).
 */
public final class NaturalStructureSpawner {

    private NaturalStructureSpawner() {}

    /** Called periodically from the server tick handler. */
    public static void tick(ServerLevel level) {
        // Built flags are keyed by grid cell (gx, gz), so changing spacing between runs remaps
        // cells. Old flags then point at different ground, and cells near existing builds can be
        // built again.
        int spacing   = WorldGenConfig.WGEN_SPACING.get();
        int separation= WorldGenConfig.WGEN_SEPARATION.get();
        long salt     = WorldGenConfig.WGEN_SALT.get();
        int skip      = WorldGenConfig.WGEN_SKIP_PERCENT.get();
        int scan      = WorldGenConfig.WGEN_SCAN_CHUNKS.get();

        // Worldgen uses the raw world seed.
        long seed = level.m_7328_();
        StructurePlacement.Weights weights = new StructurePlacement.Weights(
                WorldGenConfig.WGEN_W_LONE.get(),
                WorldGenConfig.WGEN_W_BUILDING.get(),
                WorldGenConfig.WGEN_W_RUIN.get(),
                WorldGenConfig.WGEN_W_INHABITED.get(),
                WorldGenConfig.WGEN_W_FACTION.get());

        WorldGenStructureData data = WorldGenStructureData.get(level);

        // Scan areas of nearby players overlap, but a cell is marked built inside this loop before
        // the next player is scanned, so it is built at most once per tick.
        for (ServerPlayer p : level.m_6907_()) {
            if (p.m_5833_()) continue;
            // The shift turns block coordinates into chunk coordinates and floors negatives, so -1
            // maps to -1.
            int pcx = p.m_146903_() >> 4;
            int pcz = p.m_146907_() >> 4;

            // floorDiv rounds toward negative infinity, so cells on the negative side are
            // included. With pcx=-3, scan=8 and spacing=32, the span is floorDiv(-11,32)=-1 to
            // floorDiv(5,32)=0, where plain division would give 0 and miss cell -1.
            int gxMin = Math.floorDiv(pcx - scan, spacing);
            int gxMax = Math.floorDiv(pcx + scan, spacing);
            int gzMin = Math.floorDiv(pcz - scan, spacing);
            int gzMax = Math.floorDiv(pcz + scan, spacing);

            for (int gx = gxMin; gx <= gxMax; gx++) {
                for (int gz = gzMin; gz <= gzMax; gz++) {
                    if (data.isBuilt(gx, gz)) continue;
                    StructurePlacement.Placement pl = StructurePlacement.forCell(
                            seed, gx, gz, spacing, separation, salt, skip, weights);
                    // A null placement is not marked built. forCell is run again for that cell on
                    // every tick a player is in range, which is harmless only because its result
                    // is deterministic.
                    if (pl == null) continue;
                    // Lazy-load only: if the origin chunk is not loaded, skip and
                    // re-evaluate later — never mark built, never force terrain.
                    int ocx = pl.origin().m_123341_() >> 4;
                    int ocz = pl.origin().m_123343_() >> 4;
                    if (!level.m_7232_(ocx, ocz)) continue;

                    // Resolve ground lazily, only for placement-approved cells.
                    // Unbuildable ground at the origin discards the cell for good.
                    BlockPos origin = groundBlock(level,
                            pl.origin().m_123341_(), pl.origin().m_123343_());
                    if (isUnbuildableTerrain(level, origin)) {
                        data.markBuilt(gx, gz);   // permanent result: never recheck
                        continue;
                    }
                    build(level, origin, pl.category(), seed);
                    // Marked only after build returns. If build throws, the cell is left unmarked
                    // and is attempted again on a later tick.
                    data.markBuilt(gx, gz);
                }
            }
        }
    }

    // =========================================================================
    // BUILD ROUTING
    // =========================================================================

    private static final BuildingType[] LONE_BUILDING_TYPES = {
            BuildingType.WATCHTOWER, BuildingType.MARKET, BuildingType.TAVERN,
            BuildingType.INN, BuildingType.BAKERY, BuildingType.RESTAURANT,
            BuildingType.STABLES, BuildingType.LIBRARY, BuildingType.SMITHY,
            BuildingType.ALCHEMIST, BuildingType.MINE, BuildingType.COMMON_HOUSE};

    /** The trade a lone building's resident practices. */
    private static MimicRole roleForBuilding(BuildingType type) {
        return switch (type) {
            case SMITHY        -> MimicRole.BLACKSMITH;
            case BAKERY, RESTAURANT -> MimicRole.COOK;
            case TAVERN        -> MimicRole.WAITER;
            case MARKET, INN   -> MimicRole.MERCHANT;
            case LIBRARY       -> MimicRole.SCHOLAR;
            case ALCHEMIST     -> MimicRole.HEALER;
            case MINE          -> MimicRole.MINER;
            case STABLES       -> MimicRole.STABLE_MASTER;
            case FLORIST       -> MimicRole.FLORIST;
            case FISHING_PORT  -> MimicRole.FISHER;
            case SAWMILL, TREE_FARM -> MimicRole.LUMBERJACK;
            case HUNTERS_LODGE -> MimicRole.HUNTER;
            case FARM_PLOT, BARN, ANIMAL_PEN_LARGE -> MimicRole.FARMER;
            case WATCHTOWER, GATE_HOUSE, CASTLE, BARRACKS, JAIL -> MimicRole.GUARD;
            case TOWN_HALL     -> MimicRole.LEADER;
            // Types with no listed trade, such as COMMON_HOUSE, get a builder.
            default            -> MimicRole.BUILDER;
        };
    }

    private static void build(ServerLevel level, BlockPos ground,
                              StructurePlacement.Category cat, long seed) {
        // The rng is seeded from the ground position, so the same spot always yields the same
        // tier, category details and design.
        RandomSource rng = RandomSource.m_216335_(BuildingGenerator.seedFor(ground));
        HouseTier tier = pickTierByDistance(level, ground, rng);
        MimicStyle style = BuildMaterials.biomeStyle(level, ground);
        boolean desert = StructureSpawner.isDesert(level, ground);
        boolean forest = StructureSpawner.isForest(level, ground);
        boolean cold   = StructureSpawner.isCold(level, ground);
        boolean swamp  = StructureSpawner.isSwamp(level, ground);

        switch (cat) {
            case INHABITED_HOUSE -> {
                int scale = rng.m_188503_(3);
                MimicRole role = MimicRole.assign(rng.m_188503_(3), rng);
                BuildMaterials m = BuildMaterials.debugResolve(tier, style, rng);
                HouseDesign design = new HouseDesign(rng, tier, m, role, scale,
                        desert, forest, cold, swamp, false, false, Rotation.NONE);
                placeHouseWorldgen(level, ground, design, 0f, rng);
                PlayerMimic resident = StructureSpawner.spawnMimicAtHouse(
                        level, ground, tier, role, -1, rng);
                if (resident != null) {
                    // With no resident, the house simply stays empty.
                    standInside(level, resident, ground, design.getWidth(), design.getDepth());
                }
                IWOMod.LOGGER.info("[IWO worldgen] Inhabited house ({}, {}) at {}",
                        tier.displayName, role.displayName, ground);
            }
            case FACTION -> {
                FactionSettlementSpawner.seed(level, ground, rng);
                IWOMod.LOGGER.info("[IWO worldgen] Faction settlement at {}", ground);
            }
            case RUIN -> {
                // A slice are crumbling-but-lived-in: their resident repairs them.
                if (rng.m_188503_(100) < WorldGenConfig.WGEN_RUIN_INHABITED.get()) {
                    buildInhabitedRuin(level, ground, tier, desert, forest, cold, swamp, rng);
                    // break leaves the switch, so an inhabited ruin skips the plain rubble ruin
                    // below.
                    break;
                }
                // Deliberately SKEWED toward the low end of the damage range: the
                // min of two rolls gives a triangular distribution.
                int dmgMin = WorldGenConfig.WGEN_RUIN_DMG_MIN.get();
                // Clamping the max up to the min keeps range at least 1, as nextInt needs a
                // positive bound even when the config pair is inverted.
                int dmgMax = Math.max(dmgMin, WorldGenConfig.WGEN_RUIN_DMG_MAX.get());
                int range = dmgMax - dmgMin + 1;
                // Taking the minimum of two uniform rolls skews damage low. With a 20..60 config,
                // range is 41, so a roll of 0 has chance 81/1681 (about 4.8%) while 40 has 1/1681,
                // and the mean roll is about 13, giving roughly 33% damage.
                int roll = Math.min(rng.m_188503_(range), rng.m_188503_(range));
                float damage = (dmgMin + roll) / 100f;
                // These are rubble, not lived-in, so no resident is spawned.
                if (rng.m_188503_(3) == 0) {
                    // Wrecked HOUSE.
                    int scale = rng.m_188503_(3);
                    // Uninhabited houses may draw any role, including ones assign would not
                    // produce.
                    MimicRole role = MimicRole.values()[rng.m_188503_(MimicRole.values().length)];
                    BuildMaterials m = BuildMaterials.debugResolve(tier, style, rng);
                    HouseDesign design = new HouseDesign(rng, tier, m, role, scale,
                            desert, forest, cold, swamp, false, false, Rotation.NONE);
                    placeHouseWorldgen(level, ground, design, damage, rng);
                    IWOMod.LOGGER.info("[IWO worldgen] Ruined house ({}, {}%) at {}",
                            tier.displayName, (int) (damage * 100), ground);
                } else {
                    // Wrecked COMMERCIAL / civic building via BuildingGenerator.
                    BuildingType type;
                    // WALL_SEGMENT is rerolled until another type comes up. This ends only while
                    // BuildingType has some other value.
                    do { type = BuildingType.values()[rng.m_188503_(BuildingType.values().length)]; }
                    while (type == BuildingType.WALL_SEGMENT);
                    BuildingGenerator gen = new BuildingGenerator(
                            tier, style, rng, desert, cold, forest, swamp).withGround(level);
                    placeBuildingSteps(level, gen.generate(type, ground),
                            ground.m_123342_(), damage, rng, StructureLoot.themeFor(type));
                    IWOMod.LOGGER.info("[IWO worldgen] Ruined building {} ({}, {}%) at {}",
                            type, tier.displayName, (int) (damage * 100), ground);
                }
            }
            case LONE_BUILDING -> {
                BuildingType type =
                        LONE_BUILDING_TYPES[rng.m_188503_(LONE_BUILDING_TYPES.length)];
                BuildingGenerator gen = new BuildingGenerator(
                        tier, style, rng, desert, cold, forest, swamp).withGround(level);
                List<BuildingGenerator.PlaceStep> steps = gen.generate(type, ground);
                placeBuildingSteps(level, steps, ground.m_123342_(), 0f, rng,
                        StructureLoot.themeFor(type));
                BuildingSigns.placeFor(level, type, ground);
                // Record the lot in the building atlas.
                BuildingAtlas.get(level).forPlot(level, ground, type);
                IWOMod.LOGGER.info("[IWO worldgen] Lone building {} ({}) at {}",
                        type, tier.displayName, ground);
                // A slice of buildings get a resident whose role fits the building.
                if (rng.m_188503_(100)
                        < com.lannoto.insanitywithothers.core.WorldGenConfig.WGEN_BUILDING_INHABITED.get()) {
                    MimicRole role = roleForBuilding(type);
                    PlayerMimic resident = StructureSpawner.spawnMimicAtHouse(
                            level, ground, tier, role, -1, rng);
                    if (resident != null) {
                        // size[0] is passed as width and size[1] as depth.
                        int[] size = BuildingGenerator.sizeFor(ground, type);
                        standInside(level, resident, ground, size[0], size[1]);
                    }
                    IWOMod.LOGGER.info("[IWO worldgen]   \u21b3 resident {} lives/works here",
                            role.displayName);
                }
            }
            default -> {
                // Lone, uninhabited house.
                int scale = rng.m_188503_(3);
                MimicRole role = MimicRole.values()[rng.m_188503_(MimicRole.values().length)];
                BuildMaterials m = BuildMaterials.debugResolve(tier, style, rng);
                HouseDesign design = new HouseDesign(rng, tier, m, role, scale,
                        desert, forest, cold, swamp, false, false, Rotation.NONE);
                placeHouseWorldgen(level, ground, design, 0f, rng);
                IWOMod.LOGGER.info("[IWO worldgen] Lone house ({}, scale {}) at {}",
                        tier.displayName, scale, ground);
            }
        }
    }

    /**
     * Builds a damaged house with a RESIDENT assigned to it, who is meant to
     * repair it. The resident's house tier, scale and position are bound before
     * the design is drawn, so the wrecked footprint is the resident's own.
     */
    private static void buildInhabitedRuin(ServerLevel level, BlockPos ground,
                                           HouseTier tier, boolean desert, boolean forest,
                                           boolean cold, boolean swamp, RandomSource rng) {
        // If the entity cannot be created, nothing is built, yet tick still marks the cell built.
        PlayerMimic npc = IWOMod.NEUTRAL_MIMIC.get().m_20615_(level);
        if (npc == null) return;
        int scale = rng.m_188503_(3);
        MimicRole role = MimicRole.assign(rng.m_188503_(3), rng);
        npc.m_7678_(ground.m_123341_() + 0.5, ground.m_123342_() + 1, ground.m_123343_() + 0.5,
                rng.m_188501_() * 360f, 0f);
        npc.setRole(role);
        // The entity is in the world before its house data is set.
        level.m_7967_(npc);
        // Bind house tier/scale/pos before resolving the palette and the design.
        npc.setHouseTier(tier.level);
        npc.setHouseScale(scale);
        npc.setHousePos(ground);
        // The palette and design read the tier, scale and position just set on npc, so these calls
        // must stay after the setters.
        BuildMaterials palette = BuildMaterials.resolve(npc, tier, false);
        HouseDesign design = HousePlans.designFor(npc, tier, palette, scale,
                false, Rotation.NONE);

        int dmgMin = WorldGenConfig.WGEN_RUIN_DMG_MIN.get();
        int dmgMax = Math.max(dmgMin, WorldGenConfig.WGEN_RUIN_DMG_MAX.get());
        int range = dmgMax - dmgMin + 1;
        float damage = (dmgMin + Math.min(rng.m_188503_(range), rng.m_188503_(range))) / 100f;
        placeHouseWorldgen(level, ground, design, damage, rng);
        standInside(level, npc, ground, design.getWidth(), design.getDepth());
        IWOMod.LOGGER.info("[IWO worldgen] Inhabited RUIN ({}, {}, {}%) at {} — {} will repair it",
                tier.displayName, role.displayName, (int) (damage * 100), ground, npc.getLogName());
    }

    /** Record a freshly-generated lot in the building atlas, at the centre of a
     *  square of the given {@code side}, one block above the origin. */
    private static void learnBuilding(ServerLevel level, BlockPos origin, int side, String label) {
        // side/2 is integer division, so side 7 records the point at offset (3, 1, 3).
        BuildingAtlas.get(level).learn(level, origin.m_7918_(side / 2, 1, side / 2), label);
    }

    /** Moves the npc to the free floor cell nearest the centre of the footprint. */
    private static void standInside(ServerLevel level, PlayerMimic npc,
                                    BlockPos origin, int width, int depth) {
        int floorY = origin.m_123342_() + 1;
        // The centre is the footprint midpoint. With width 7, cx is origin+3.5, which is exactly
        // cell 3's centre.
        double cx = origin.m_123341_() + width / 2.0;
        double cz = origin.m_123343_() + depth / 2.0;
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < depth; z++) {
                BlockPos p = new BlockPos(origin.m_123341_() + x, floorY, origin.m_123343_() + z);
                // A cell needs two free cells and, below them, a block that passes the same
                // solidity test isGround uses.
                if (level.m_8055_(p).m_60795_()
                        && level.m_8055_(p.m_7494_()).m_60795_()
                        && level.m_8055_(p.m_7495_()).m_280296_()) {
                    double dx = p.m_123341_() + 0.5 - cx;
                    double dz = p.m_123343_() + 0.5 - cz;
                    double d = dx * dx + dz * dz;
                    if (d < bestDist) { bestDist = d; best = p; }
                }
            }
        }
        // If no cell qualifies, the npc stays where it spawned.
        if (best != null) npc.m_6021_(best.m_123341_() + 0.5, best.m_123342_(), best.m_123343_() + 0.5);
    }

    /** Places a worldgen house with the HOME loot theme. */
    private static void placeHouseWorldgen(ServerLevel level, BlockPos buildOrigin,
                                           HouseDesign design, float damageRate, RandomSource rng) {
        placeHouseWorldgen(level, buildOrigin, design, damageRate, rng, StructureLoot.Theme.HOME);
    }

    /**
     * Places a worldgen house: clears stray blocks inside its shell, applies
     * damage, fills loot and extends standing floor blocks down to the ground.
     */
    private static void placeHouseWorldgen(ServerLevel level, BlockPos buildOrigin,
                                           HouseDesign design, float damageRate,
                                           RandomSource rng, StructureLoot.Theme theme) {
        // The ground lookup must be attached before generate, which builds the plan.
        design.withGround((x, z) -> groundBlock(level, x, z).m_123342_());
        List<HouseDesign.PlaceStep> plan = design.generate(buildOrigin);
        int floorY = buildOrigin.m_123342_();

        // Clear blocks inside the shell's bounding box above the floor that the
        // plan does not own (beds and chests are left alone).
        Set<Long> planCells = new HashSet<>();
        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        boolean anyShell = false;
        for (HouseDesign.PlaceStep s : plan) {
            planCells.add(s.pos().m_121878_());
            HouseDesign.Category c = s.category();
            // Only shell categories widen the box, so decorations and furniture cannot enlarge the
            // cleared area.
            if (c != HouseDesign.Category.STRUCTURE && c != HouseDesign.Category.ROOF
                    && c != HouseDesign.Category.WINDOW && c != HouseDesign.Category.DOOR) {
                continue;
            }
            BlockPos p = s.pos();
            minX = Math.min(minX, p.m_123341_()); maxX = Math.max(maxX, p.m_123341_());
            minZ = Math.min(minZ, p.m_123343_()); maxZ = Math.max(maxZ, p.m_123343_());
            maxY = Math.max(maxY, p.m_123342_());
            anyShell = true;
        }
        // With no shell steps, the bounds would still hold their MAX/MIN sentinels, so the
        // clearing pass is skipped.
        if (anyShell) {
            BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
            for (int x = minX; x <= maxX; x++)
            for (int y = floorY + 1; y <= maxY; y++)
            for (int z = minZ; z <= maxZ; z++) {
                m.m_122178_(x, y, z);
                if (planCells.contains(m.m_121878_())) continue; // the build owns this cell
                BlockState st = level.m_8055_(m);
                if (st.m_60795_() || st.m_204336_(BlockTags.f_13038_) || st.m_60734_() == Blocks.f_50087_) {
                    continue;
                }
                // Flag 2 sends the change to clients without notifying neighbours, while plan
                // blocks are placed with flag 3.
                level.m_7731_(m, Blocks.f_50016_.m_49966_(), 2);
            }
        }
        // Clear the two cells at and above each decoration step that the plan
        // does not own (water, beds and chests are left alone).
        BlockPos.MutableBlockPos ym = new BlockPos.MutableBlockPos();
        for (HouseDesign.PlaceStep s : plan) {
            if (s.category() != HouseDesign.Category.DECORATION) continue;
            for (int dy = 0; dy <= 1; dy++) {
                ym.m_122178_(s.pos().m_123341_(), s.pos().m_123342_() + dy, s.pos().m_123343_());
                if (planCells.contains(ym.m_121878_())) continue; // plan owns it
                BlockState yst = level.m_8055_(ym);
                if (yst.m_60795_() || yst.m_60734_() == Blocks.f_49990_
                        || yst.m_204336_(BlockTags.f_13038_) || yst.m_60734_() == Blocks.f_50087_) {
                    continue;
                }
                level.m_7731_(ym, Blocks.f_50016_.m_49966_(), 2);
            }
        }

        // Standing floor blocks, for the foundation pass below.
        List<BlockPos> survivingFloor = new ArrayList<>();
        // All standing blocks of this house (non-rubble).
        List<BlockPos> placedCells = new ArrayList<>();

        // Door HALVES damage as a UNIT: one coin flip keyed on the lower half,
        // memoized so the top half shares the bottom's fate — neither an orphan
        // standing half nor a black-hole gap.
        Map<Long, Boolean> doorMemo = new HashMap<>();
        for (HouseDesign.PlaceStep s : plan) {
            BlockState st = s.state();
            if (st == null) continue; // nothing to place
            // A floor block is a STRUCTURE step exactly at floorY.
            boolean isFloor = s.pos().m_123342_() == floorY
                    && s.category() == HouseDesign.Category.STRUCTURE;
            Dmg d = damageDecision(st, s.pos(), isFloor, damageRate, rng, doorMemo);
            if (d == Dmg.GAP) continue;
            if (d == Dmg.RUBBLE) {
                level.m_7731_(s.pos(), Blocks.f_50652_.m_49966_(), 3);
                continue;
            }
            level.m_7731_(s.pos(), st, 3);
            // Only STANDING floors grow a footing.
            if (isFloor) survivingFloor.add(s.pos().m_7949_());
            placedCells.add(s.pos().m_7949_());
        }

        if (WorldGenConfig.WGEN_LOOT_ENABLED.get()) {
            // Loot runs after every block is down so containers exist, and damaged houses are
            // flagged.
            StructureLoot.fill(level, placedCells, theme, damageRate > 0f, rng);
        }
        // Only undamaged houses are recorded in the building atlas.
        if (damageRate <= 0f) {
            learnBuilding(level, buildOrigin,
                    Math.max(design.getWidth(), design.getDepth()), "a house");
        }

        // FOUNDATION: extend each standing solid floor block straight down
        // through air, replaceable blocks and fluids, at most 16 blocks.
        for (BlockPos fp : survivingFloor) {
            BlockState footing = level.m_8055_(fp);
            if (!footing.m_280296_()) continue;
            // The footing is copied down until the first block that is not air, replaceable or
            // fluid, at most 16 blocks.
            for (int down = 1; down <= 16; down++) {
                BlockPos p = fp.m_6625_(down);
                BlockState st = level.m_8055_(p);
                boolean gap = st.m_60795_() || st.m_247087_()
                        || !st.m_60819_().m_76178_();
                if (!gap) break;
                level.m_7731_(p, footing, 3);
            }
        }
    }

    /** Places generator steps with the HOME loot theme. */
    private static void placeBuildingSteps(ServerLevel level, List<BuildingGenerator.PlaceStep> steps,
                                           int floorY, float damageRate, RandomSource rng) {
        placeBuildingSteps(level, steps, floorY, damageRate, rng, StructureLoot.Theme.HOME);
    }

    /** Levels the pad, places the non-air steps with damage applied, then fills loot. */
    private static void placeBuildingSteps(ServerLevel level, List<BuildingGenerator.PlaceStep> steps,
                                           int floorY, float damageRate, RandomSource rng,
                                           StructureLoot.Theme theme) {
        // The pad is levelled first because it clears everything above floor height. Any step
        // placed before it would be wiped.
        levelBuildingPad(level, steps, floorY);
        Map<Long, Boolean> doorMemo = new HashMap<>();
        List<BlockPos> placedCells = new ArrayList<>();
        for (BuildingGenerator.PlaceStep s : steps) {
            BlockState st = s.state();
            // Air steps are skipped here, since the pad pass has already cleared the space above
            // the floor.
            if (st == null || st.m_60795_()) continue;
            // Unlike houses, any non-air step at floorY counts as floor, whatever its kind.
            boolean isFloor = s.pos().m_123342_() == floorY;
            Dmg d = damageDecision(st, s.pos(), isFloor, damageRate, rng, doorMemo);
            if (d == Dmg.GAP) continue;
            if (d == Dmg.RUBBLE) {
                level.m_7731_(s.pos(), Blocks.f_50652_.m_49966_(), 3);
                continue;
            }
            level.m_7731_(s.pos(), st, 3);
            placedCells.add(s.pos().m_7949_());
        }
        if (WorldGenConfig.WGEN_LOOT_ENABLED.get()) {
            StructureLoot.fill(level, placedCells, theme, damageRate > 0f, rng);
        }
    }

    /**
     * Flattens the building's footprint (plus a one-block rim): a surface layer
     * at floor height, filler down through gaps below it (at most 16 blocks),
     * and everything above cleared up to the building's top.
     */
    private static void levelBuildingPad(ServerLevel level, List<BuildingGenerator.PlaceStep> steps,
                                         int floorY) {
        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        boolean any = false;
        for (BuildingGenerator.PlaceStep s : steps) {
            if (s.state() == null || s.state().m_60795_()) continue;
            BlockPos p = s.pos();
            minX = Math.min(minX, p.m_123341_()); maxX = Math.max(maxX, p.m_123341_());
            minZ = Math.min(minZ, p.m_123343_()); maxZ = Math.max(maxZ, p.m_123343_());
            maxY = Math.max(maxY, p.m_123342_());
            any = true;
        }
        if (!any) return;
        // Each side grows by one, giving a one-block rim around the footprint.
        minX--; maxX++;
        minZ--; maxZ++;
        int padY = floorY;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                m.m_122178_(x, padY, z);
                // The whole pad row, rim included, is overwritten at floor height. Building steps
                // at floorY replace it afterwards.
                level.m_7731_(m, Blocks.f_50440_.m_49966_(), 2);
                // Filling stops at the first block that is not air, replaceable or fluid, and goes
                // at most 16 blocks down.
                for (int y = padY - 1; y >= padY - 16; y--) {
                    m.m_122178_(x, y, z);
                    BlockState st = level.m_8055_(m);
                    boolean gap = st.m_60795_() || st.m_247087_()
                            || !st.m_60819_().m_76178_();
                    if (!gap) break;
                    level.m_7731_(m, Blocks.f_50493_.m_49966_(), 2);
                }
                // Clearing reaches only the building's highest block, not the sky.
                for (int y = padY + 1; y <= maxY; y++) {
                    m.m_122178_(x, y, z);
                    if (!level.m_8055_(m).m_60795_()) {
                        level.m_7731_(m, Blocks.f_50016_.m_49966_(), 2);
                    }
                }
            }
        }
    }

    /** Per-block fates for a damaged build. */
    private enum Dmg { PLACE, GAP, RUBBLE }

    /**
     * Decides whether a block of a damaged build is placed, left as a gap, or
     * replaced by rubble. Both door halves share one memoized roll keyed on the
     * lower half; floor blocks are hit at a reduced rate.
     */
    private static Dmg damageDecision(BlockState st, BlockPos pos, boolean isFloor,
            float damageRate, RandomSource rng, Map<Long, Boolean> doorMemo) {
        // Undamaged builds return here without drawing from rng.
        if (damageRate <= 0f) return Dmg.PLACE;
        if (st.m_60734_() instanceof DoorBlock && st.m_61138_(DoorBlock.f_52730_)) {
            // The upper half keys on the block below it, so both halves share one entry.
            BlockPos lower = st.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.UPPER
                    ? pos.m_7495_() : pos;
            // The first half seen rolls and stores the result under the lower half's key, so the
            // two halves agree whichever order the plan lists them in. Doors are never turned into
            // rubble.
            boolean removed = doorMemo.computeIfAbsent(lower.m_121878_(),
                    k -> rng.m_188501_() < damageRate);
            return removed ? Dmg.GAP : Dmg.PLACE;
        }
        // Floors are skipped at 30% of the rate, so damage 0.4 leaves floor gaps at 0.12 and the
        // house keeps most of its footing.
        float skipChance = isFloor ? damageRate * 0.3f : damageRate;
        if (rng.m_188501_() < skipChance) {
            // Damaged spots leave rubble sometimes, not just holes
            return rng.m_188501_() < 0.25f ? Dmg.RUBBLE : Dmg.GAP;
        }
        return Dmg.PLACE;
    }

    /** Builds an inhabited ruin on the ground below {@code where}. Returns the ground block used. */
    public static BlockPos debugBuildInhabitedRuin(ServerLevel level, BlockPos where) {
        // Unlike tick, the debug entry points skip the terrain check and set no built flag.
        BlockPos ground = groundBlock(level, where.m_123341_(), where.m_123343_());
        RandomSource rng = RandomSource.m_216335_(BuildingGenerator.seedFor(ground));
        buildInhabitedRuin(level, ground, pickTierByDistance(level, ground, rng),
                StructureSpawner.isDesert(level, ground), StructureSpawner.isForest(level, ground),
                StructureSpawner.isCold(level, ground), StructureSpawner.isSwamp(level, ground), rng);
        return ground;
    }

    public static BlockPos debugBuildHere(ServerLevel level, BlockPos where,
                                          StructurePlacement.Category cat) {
        BlockPos ground = groundBlock(level, where.m_123341_(), where.m_123343_());
        // Diagnostic: logs the resolved ground height next to the raw heightmaps.
        IWOMod.LOGGER.info("[IWO worldgen DEBUG] {} at x={} z={}: resolved groundY={}  "
                        + "(worldSurface={}, motionBlockingNoLeaves={})",
                cat, where.m_123341_(), where.m_123343_(), ground.m_123342_(),
                level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE,
                        where.m_123341_(), where.m_123343_()),
                level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        where.m_123341_(), where.m_123343_()));
        build(level, ground, cat, level.m_7328_());
        return ground;
    }

    // =========================================================================
    // TERRAIN / BIOME HELPERS
    // =========================================================================

    /** Fluid at or just above the ground, or one of a few unsuitable surface blocks, rules the spot out. */
    private static boolean isUnbuildableTerrain(ServerLevel level, BlockPos ground) {
        BlockState g = level.m_8055_(ground);
        if (g.m_60819_().m_76170_()) return true;
        if (g.m_60713_(Blocks.f_50126_) || g.m_60713_(Blocks.f_50449_)
                || g.m_60713_(Blocks.f_50354_) || g.m_60713_(Blocks.f_50568_)) return true;
        // Fluid one above would flood the build
        if (!level.m_8055_(ground.m_7494_()).m_60819_().m_76178_()) return true;
        return false;
    }

    /** The topmost ground block at {@code (x,z)}. */
    private static BlockPos groundBlock(ServerLevel level, int x, int z) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos(
                x, level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z), z);
        int floor = level.m_141937_() + 1;
        // Walk down past non-ground blocks (plants, logs, leaves) to the real ground.
        while (m.m_123342_() > floor) {
            if (isGround(level.m_8055_(m))) return m.m_7949_();
            m.m_122173_(Direction.DOWN);
        }
        BlockPos top = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                new BlockPos(x, 0, z));
        return top.m_7495_();
    }

    /** True for an actual ground block we can build a foundation on. */
    private static boolean isGround(BlockState s) {
        if (!s.m_280296_()) return false;
        // These two tags are solid but not ground, so the walk continues through them.
        if (s.m_204336_(BlockTags.f_13106_) || s.m_204336_(BlockTags.f_13035_)) return false;
        return true;
    }

    /**
     * Picks an appropriate HouseTier for a location based on distance from the world origin.
     * Closer = rougher/more primitive housing; farther = fancier materials.
     * A little random variance keeps each build from looking identical.
     */
    private static HouseTier pickTierByDistance(ServerLevel level, BlockPos pos, RandomSource rng) {
        HouseTier[] tiers = {HouseTier.DIRT, HouseTier.WOOD, HouseTier.STONE,
                HouseTier.BRICK, HouseTier.DEEPSLATE, HouseTier.OBSIDIAN};

        // Horizontal distance from the world origin in block coordinates
        double dist = Math.sqrt((double) pos.m_123341_() * pos.m_123341_() + (double) pos.m_123343_() * pos.m_123343_());
        // Roughly 1 tier step per 1500 blocks, capped at OBSIDIAN (index 5)
        int step = Math.min((int) (dist / 1500.0), tiers.length - 1);

        // ±1 tier of randomness, never below WOOD
        int variance = rng.m_188503_(3) - 1; // -1, 0, or +1
        // The result is clamped to 1..5, so DIRT is never chosen. For example, step 0 with
        // variance -1 still gives WOOD.
        int idx = Math.max(1, Math.min(tiers.length - 1, step + variance));

        // Biome nudges: deserts at least STONE, cold biomes at least WOOD
        Optional<ResourceKey<Biome>> biomeKey = level.m_204166_(pos).m_203543_();
        if (biomeKey.isPresent()) {
            // This is a substring test on the biome path, so any path containing "ice" counts as
            // cold.
            String path = biomeKey.get().m_135782_().m_135815_();
            if (path.contains("desert")) {
                // The biome floor is applied after the clamp, so variance can never pull a desert
                // below STONE.
                idx = Math.max(idx, 2); // at least STONE
            } else if (path.contains("snowy") || path.contains("frozen") || path.contains("ice")) {
                idx = Math.max(idx, 1); // at least WOOD
            }
        }
        return tiers[idx];
    }
}
