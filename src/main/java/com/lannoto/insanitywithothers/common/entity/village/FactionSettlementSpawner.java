package com.lannoto.insanitywithothers.common.entity.village;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.command.StructureSpawner;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.BuildMaterials;
import com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers;
import com.lannoto.insanitywithothers.common.entity.building.BuildingAtlas;
import com.lannoto.insanitywithothers.common.entity.building.HouseTier;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.FactionStores;
import com.lannoto.insanitywithothers.common.entity.social.MilitaryClass;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.worldgen.SettlementRoads;
import com.lannoto.insanitywithothers.core.WorldGenConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.function.ToIntBiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biome;

/**
 * Brings one faction's settlement to life.
 *
 * <p>It:
 * <ol>
 *   <li>picks a build tier from the distance to the world origin</li>
 *   <li>creates the Faction (stance), stocks its {@link FactionStores} for that tier</li>
 *   <li>lays out a {@link VillagePlan} full of buildings (sized by member count)</li>
 *   <li>places each planned building via {@link StructureSpawner#placeFactionBuilding}</li>
 *   <li>stakes the faction's claim</li>
 *   <li>spawns the mimic residents — workers stand in the buildings they work, everyone
 *       is homed in a common house — and registers them into the faction</li>
 * </ol>
 */
public final class FactionSettlementSpawner {

    private FactionSettlementSpawner() {}

    private static final HouseTier[] TIERS = {
            HouseTier.DIRT, HouseTier.WOOD, HouseTier.STONE,
            HouseTier.BRICK, HouseTier.DEEPSLATE, HouseTier.OBSIDIAN
    };

    /** Seed a faction settlement centered at {@code center}. */
    public static void seed(ServerLevel level, BlockPos center, RandomSource rng) {
        FactionManager mgr = FactionManager.get(level);
        HouseTier tier = pickTier(center, level, rng);

        // 1. Faction + stance + auto-named city.
        Faction faction = mgr.createFaction(null, randomStance(rng), new Random(rng.m_188505_()));
        mgr.ensureCityName(faction, new Random(rng.m_188505_()));
        faction.setHome(center.m_123341_(), center.m_123342_(), center.m_123343_());
        faction.setBuildTier(tier.ordinal());

        // 2. Seed the settlement's pooled stores for its tier.
        stockMaterialsForTier(level, faction, tier);

        // 3. Plan the layout.
        VillagePlan plan = mgr.createVillagePlan(faction.getId(), center);
        // The span is kept at least 1 so the random bound stays positive when MAX is below MIN;
        // members then always equals MIN. Example: MIN 4, MAX 8 gives span 5 and 4 to 8 members.
        int span = Math.max(1, WorldGenConfig.WGEN_FACTION_MAX_MEMBERS.get()
                - WorldGenConfig.WGEN_FACTION_MIN_MEMBERS.get() + 1);
        int members = WorldGenConfig.WGEN_FACTION_MIN_MEMBERS.get() + rng.m_188503_(span);
        ToIntBiFunction<Integer, Integer> ground =
                (x, z) -> BuilderHelpers.solidGroundY(level, x, z);
        // The planner is stepped exactly 24 times; the member count passed in sizes what it plans.
        for (int i = 0; i < 24; i++) {
            // Hand the planner the wet-column check before each planning step.
            plan.setWetGround((cx, cz) -> BuilderHelpers.wetColumn(level, cx, cz));
            plan.planNextBuilding(members, rng, ground);
        }

        // 4. Place the buildings.
        int totalPlaced = 0;
        // The loop walks a copy, so changes to the plan's plot list while placing cannot disturb
        // iteration.
        for (VillagePlan.Plot plot : new ArrayList<>(plan.getPlots())) {
            // Wall segments are not placed here; walls come only from the chance-gated step below.
            if (plot.type() == BuildingType.WALL_SEGMENT) continue;
            BlockPos origin = plot.origin();
            StructureSpawner.BuildingResult result = StructureSpawner.placeFactionBuilding(
                    level, origin, plot.type(), tier,
                    BuildMaterials.biomeStyle(level, origin),
                    RandomSource.m_216335_(BuildingGenerator.seedFor(origin)), false);
            totalPlaced += result.blocksPlaced();
            plan.markBuilt(origin, tier.level);
            BuildingAtlas.get(level).forPlot(level, origin, plot.type());
        }

        // 5. Stake the claim.
        mgr.stakeClaim(faction);

        // 5b. From wood tier up, optionally wrap the settlement in walls (chance-gated). Without an
        // approach bearing no walls are built.
        boolean walled = tier.ordinal() >= HouseTier.WOOD.ordinal()
                && rng.m_188503_(100) < WorldGenConfig.WGEN_FACTION_WALL_CHANCE.get();
        if (walled) {
            BlockPos approach = FactionWalls.approachBearing(level, faction);
            if (approach != null) FactionWalls.build(level, faction, plan, approach);
        }

        // 5c. Pave the settlement's roads; the flag marks stone tier or higher.
        // Runs before the residents spawn.
        SettlementRoads.pave(level, center, plan.getPlots(),
                tier.ordinal() >= HouseTier.STONE.ordinal(), rng);

        // 6. Spawn + register the residents.
        int spawned = spawnMembers(level, mgr, faction, plan, tier, members, rng);

        // This runs after every faction, plan and member change above, so the saved state includes
        // them all.
        mgr.markDirty();
        IWOMod.LOGGER.info(
                "[IWO] Faction settlement seeded: {} ({}) at {} — {} blocks, {} plot(s), {} member(s){}",
                faction.getName(), tier.displayName, center, totalPlaced, plan.getPlots().size(), spawned,
                walled ? " + walls" : "");
    }

    /** Build tier from the distance to the world origin, nudged by biome + jitter. */
    private static HouseTier pickTier(BlockPos pos, ServerLevel level, RandomSource rng) {
        double dist = Math.sqrt((double) pos.m_123341_() * pos.m_123341_() + (double) pos.m_123343_() * pos.m_123343_());
        // Tiers step every 1500 blocks of horizontal distance, capped at the last tier. Example:
        // distance 4000 gives step 2.
        int step = Math.min((int) (dist / 1500.0), TIERS.length - 1);
        int variance = rng.m_188503_(3) - 1;                       // -1, 0, or +1
        // The index is clamped to 1 through 5, so the lowest result is WOOD. Example: step 0 with
        // variance -1 still gives 1.
        int idx = Math.max(1, Math.min(TIERS.length - 1, step + variance));
        Optional<ResourceKey<Biome>> biomeKey =
                level.m_204166_(pos).m_203543_();
        if (biomeKey.isPresent()) {
            String path = biomeKey.get().m_135782_().m_135815_();
            // Biome floors only raise the tier and never lower it.
            if (path.contains("desert")) idx = Math.max(idx, 2);       // stone
            else if (path.contains("snowy") || path.contains("frozen") || path.contains("ice"))
                idx = Math.max(idx, 1);                                // wood
        }
        return TIERS[idx];
    }

    private static Faction.Stance randomStance(RandomSource rng) {
        int roll = rng.m_188503_(100);
        // A roll of 0 to 99 splits into 15% aggressive, 30% peaceful and 55% defensive.
        if (roll < 15) return Faction.Stance.AGGRESSIVE;
        if (roll < 45) return Faction.Stance.PEACEFUL;
        return Faction.Stance.DEFENSIVE;
    }

    /** Initial pooled materials for the chosen tier. */
    private static void stockMaterialsForTier(ServerLevel level, Faction f, HouseTier tier) {
        switch (tier) {
            case WOOD -> FactionStores.credit(level, f, Items.f_41837_, 40);
            case STONE, BRICK -> FactionStores.credit(level, f, Items.f_42594_, 80);
            case DEEPSLATE, OBSIDIAN -> FactionStores.credit(level, f, Items.f_41999_, 40);
            default -> { /* other tiers start without stock */ }
        }
    }

    /** The job a given building class wants filled; null = no anchored worker. */
    private static MimicRole roleForBuilding(BuildingType type) {
        // TOWN_HALL and CASTLE map to LEADER, but spawnMembers keeps them out of the random job
        // pool.
        return switch (type) {
            case TOWN_HALL, CASTLE      -> MimicRole.LEADER;
            case WATCHTOWER, GATE_HOUSE, BARRACKS, JAIL -> MimicRole.GUARD;
            case SMITHY                 -> MimicRole.CRAFTER;
            case MARKET                 -> MimicRole.MERCHANT;
            case TAVERN, RESTAURANT, BAKERY -> MimicRole.COOK;
            case FARM_PLOT, ANIMAL_PEN_LARGE -> MimicRole.FARMER;
            case STABLES                -> MimicRole.STABLE_MASTER;
            case SAWMILL, TREE_FARM     -> MimicRole.LUMBERJACK;
            case FISHING_PORT           -> MimicRole.FISHER;
            case FLORIST                -> MimicRole.FLORIST;
            case BARN                   -> MimicRole.FARMER;
            case LIBRARY, PORTAL_HALL   -> MimicRole.SCHOLAR;
            case ALCHEMIST              -> MimicRole.HEALER;
            case STORAGE_WAREHOUSE, MINE -> MimicRole.BUILDER;
            case HUNTERS_LODGE          -> MimicRole.HUNTER;
            // COMMON_HOUSE / INN are the dwellings, handled separately.
            default                     -> null;
        };
    }

    private static VillagePlan.Plot firstOfType(VillagePlan plan, BuildingType type) {
        for (VillagePlan.Plot p : plan.getPlots()) if (p.type() == type) return p;
        return null;
    }

    /** Spawns the members, anchoring them to their jobs + homes. Returns the spawn count. */
    private static int spawnMembers(ServerLevel level, FactionManager mgr, Faction faction,
                                    VillagePlan plan, HouseTier tier, int members, RandomSource rng) {
        BlockPos center = plan.getCenter();

        // Bucket the plan's buildings by what they're for.
        List<VillagePlan.Plot> commonHouses = new ArrayList<>();
        List<VillagePlan.Plot> jobPlots = new ArrayList<>();
        VillagePlan.Plot innPlot = null;
        for (VillagePlan.Plot p : plan.getPlots()) {
            if (p.type() == BuildingType.COMMON_HOUSE) { commonHouses.add(p); continue; }
            if (p.type() == BuildingType.INN) { innPlot = p; continue; }
            // Seats are left out of the job pool; otherwise random job picks could make more
            // LEADERs and each would replace the faction leader.
            if (p.type() == BuildingType.TOWN_HALL || p.type() == BuildingType.CASTLE) continue; // leader seat, not a generic job
            if (roleForBuilding(p.type()) != null) jobPlots.add(p);
        }
        // The seat prefers TOWN_HALL and falls back to CASTLE.
        boolean hasSeat = firstOfType(plan, BuildingType.TOWN_HALL) != null
                || firstOfType(plan, BuildingType.CASTLE) != null;
        boolean leaderAssigned = false;

        // If there is an inn, at most one member is made its innkeeper (60% roll per member).
        boolean innkeeperAssigned = false;

        int houseCursor = 0;
        int spawned = 0;
        for (int i = 0; i < members; i++) {
            MimicRole role;
            BlockPos anchor;
            BuildingType anchorType;

            boolean makeInnkeeper = false;
            // When a seat exists, the first member is always the leader.
            if (!leaderAssigned && hasSeat) {
                role = MimicRole.LEADER;
                VillagePlan.Plot seat = firstOfType(plan, BuildingType.TOWN_HALL);
                if (seat == null) seat = firstOfType(plan, BuildingType.CASTLE);
                // seat is non-null here because hasSeat held.
                anchor = seat.origin();
                anchorType = seat.type();
                leaderAssigned = true;
            } else if (!innkeeperAssigned && innPlot != null && rng.m_188503_(100) < 60) {
                // The innkeeper is a MERCHANT standing at the inn.
                role = MimicRole.MERCHANT;
                anchor = innPlot.origin();
                anchorType = innPlot.type();
                makeInnkeeper = true;
                innkeeperAssigned = true;
            } else if (!jobPlots.isEmpty() && rng.m_188503_(100) < 70) {
                VillagePlan.Plot job = jobPlots.get(rng.m_188503_(jobPlots.size()));
                role = roleForBuilding(job.type());
                anchor = job.origin();
                anchorType = job.type();
            } else {
                // Any MimicRole value can be drawn here, except LEADER once a leader is seated,
                // and the GUARD check below applies to these members too.
                MimicRole[] choices = MimicRole.values();
                do {
                    role = choices[rng.m_188503_(choices.length)];
                } while (leaderAssigned && role == MimicRole.LEADER);
                // Commoners start at a common house; if the plan built none, at the center.
                boolean housed = !commonHouses.isEmpty();
                // The cursor has not advanced yet, so a commoner stands in the same house it is
                // homed in.
                anchor = housed ? commonHouses.get(houseCursor % commonHouses.size()).origin() : center;
                anchorType = housed ? BuildingType.COMMON_HOUSE : null;
            }

            // Every member is homed in the next common house in turn, or at the center if there is none.
            BlockPos home = commonHouses.isEmpty() ? center
                    : commonHouses.get(houseCursor % commonHouses.size()).origin();
            if (!commonHouses.isEmpty()) houseCursor++;

            PlayerMimic mimic = new PlayerMimic(IWOMod.NEUTRAL_MIMIC.get(), level);
            // Spawn the body standing in its anchor building when possible, else just above the anchor.
            BlockPos feet = StandingRoom.forBuilding(level, anchor, anchorType, rng);
            // anchorType is null for unhoused commoners, and feet falls back to the block above
            // the anchor.
            if (feet == null) feet = anchor.m_7494_();
            // The +0.5 offsets put the body at block center, and yaw is random in 0 to 360.
            mimic.m_7678_(feet.m_123341_() + 0.5, feet.m_123342_(), feet.m_123343_() + 0.5,
                    rng.m_188501_() * 360f, 0f);
            mimic.setRole(role);
            mimic.setPersonality(rng.m_188503_(3)); // one of three personalities
            // Guards get a random martial class.
            if (role == MimicRole.GUARD) {
                MilitaryClass[] trained = { MilitaryClass.WARRIOR, MilitaryClass.ARCHER, MilitaryClass.SHAMAN };
                mimic.setMilitaryClass(trained[rng.m_188503_(trained.length)]);
            }
            mimic.setHouseTier(tier.level);
            mimic.setHousePos(home);
            level.m_7967_(mimic);
            // The entity is spawned before it is registered; the faction records it by UUID.
            mgr.addToFaction(faction.getId(), mimic.m_20148_());
            if (role == MimicRole.LEADER) faction.setLeader(mimic.m_20148_());

            // Make the chosen merchant the innkeeper of the inn.
            if (makeInnkeeper) mimic.setupAsInnkeeper(anchor);
            spawned++;
        }
        return spawned;
    }
}
