package com.lannoto.insanitywithothers.common.entity.social;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.command.StructureSpawner;
import com.lannoto.insanitywithothers.common.entity.building.BuildMaterials;
import com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers;
import com.lannoto.insanitywithothers.common.entity.building.BuildingAtlas;
import com.lannoto.insanitywithothers.common.entity.building.HouseTier;
import com.lannoto.insanitywithothers.common.entity.village.BuildingGenerator;
import com.lannoto.insanitywithothers.common.entity.village.BuildingSigns;
import com.lannoto.insanitywithothers.common.entity.village.BuildingType;
import com.lannoto.insanitywithothers.common.entity.village.FactionBannerPlacer;
import com.lannoto.insanitywithothers.common.entity.village.FactionWalls;
import com.lannoto.insanitywithothers.common.entity.village.VillagePlan;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;

public final class AbsentBuilding {

    // Days one builder needs for one building, as set in AbsentRates.
    private static int daysPerBuilding() { return AbsentRates.daysPerBuilding(); }
    private static boolean isStone(net.minecraft.world.item.Item i) { return com.lannoto.insanitywithothers.common.entity.building.BuildMaterials.isBuildStone(i); }

    private static final int MAX_BUILDINGS_PER_VISIT = 16;
    private static final int STONE_PER_BUILDING = 64;

    /**
     * How many units one building costs. One unit is one block of the tier's
     * bulk material; a log counts as four units.
     */
    private static final int UNITS_PER_BUILDING = 64;
    /**
     * How many failed sitings one visit tolerates before it stops looking for ground.
     */
    private static final int SITING_TRIES = 8;
    /** Margin, in blocks, kept around a planned footprint. */
    private static final int REACH = 2;
    private static final int DAYS_PER_WALL_PIECE = 4;
    private AbsentBuilding() {}

    public static void catchUp(ServerLevel level, Faction f, int days) {
        // Each town builds on its own plan out of its own warehouse.
        for (Towns.Town town : Towns.of(level, f)) {
            // Towns are served before the wall, so the wall's warehouse fallback only sees what
            // the towns left behind.
            catchUp(level, f, days, town);
        }
        // Then the faction's wall (see fortify below).
        fortify(level, f, days);
    }

    /**
     * Work on the faction's wall while nobody watched.
     * <p>
     * The builders' days are spent on wall pieces, each paid for from the
     * faction's materials or its warehouse. The first piece that cannot be paid
     * for stops the work until a later visit.
     */
    private static void fortify(ServerLevel level, Faction f, int days) {
        // The wall is dressed on every visit, even when no piece can be afforded.
        FactionWalls.dressWall(level, f);
        // This is integer division: 3 days with 1 builder gives 3 / 4 = 0, so no wall work
        // happens.
        int allowance = days * AbsentRates.hands(level, f, FactionJob.BUILDER) / DAYS_PER_WALL_PIECE;
        if (allowance <= 0 || !f.hasClaim()) return;
        FactionManager mgr = FactionManager.get(level);
        VillagePlan plan = mgr.getVillagePlan(f.getId());
        if (plan == null) return;
        // A wall only goes up once at least three buildings stand.
        int built = 0;
        // Every built plot counts here, wall segments included.
        for (VillagePlan.Plot p : plan.getPlots()) if (p.built()) built++;
        if (built < 3) return;
        // No piece pending: draw up a new ring only if there is none yet, a better
        // grade is now affordable, or buildings stand outside the current one.
        if (FactionWalls.nextPiece(f) < 0) {
            FactionWalls.Grade grade = FactionWalls.gradeFor(level, f);
            // A grade counts as better only when its ordinal is strictly above the stored wall
            // grade.
            boolean better = !f.hasWall() || grade.ordinal() > f.getWallGrade();
            boolean outgrown = false;
            if (f.hasWall()) {
                for (VillagePlan.Plot p : plan.getPlots()) {
                    if (!p.built() || p.type() == BuildingType.WALL_SEGMENT) continue;
                    var span = BuildingGenerator.worldSpanFor(p.origin(), p.type());
                    // The plot's far corner is origin plus span. Any edge past the wall bounds
                    // marks the ring as outgrown.
                    if (p.origin().m_123341_() < f.wallMinX() || p.origin().m_123343_() < f.wallMinZ()
                            || p.origin().m_123341_() + span[0] > f.wallMaxX() || p.origin().m_123343_() + span[1] > f.wallMaxZ()) {
                        outgrown = true;
                        break;
                    }
                }
            }
            if (!better && !outgrown) return;
            net.minecraft.core.BlockPos aim = FactionWalls.approachBearing(level, f);
            if (aim == null) return;
            if (!FactionWalls.planWall(level, f, plan, aim)) return;
            if (outgrown) IWOMod.LOGGER.info("[Absence] {} had buildings standing outside its own wall — it is moving the ring out to take them in", f.getName());
        }
        int laid = 0;
        int pieces = 0;
        for (int i = 0; i < allowance; i++) {
            int piece = FactionWalls.nextPiece(f);
            if (piece < 0) break; // the ring is standing
            // Pay before placing, and stop the first time it runs out.
            FactionWalls.Grade grade =
                    FactionWalls.Grade.values()[Math.max(0, f.getWallGrade())];
            int cost = FactionWalls.payFor(grade, 32);
            net.minecraft.world.item.Item item = FactionWalls.payItem(grade);
            // The faction's own materials are tried first, and the warehouse chests are tried only
            // when that fails.
            if (item != null && cost > 0 && !f.takeMaterial(item, cost)) {
                var store = FactionStores.buildingChest(level, f,
                        BuildingType.STORAGE_WAREHOUSE);
                net.minecraft.world.item.Item it = item;
                int got = store == null || FactionStores.countInSiblings(level, f,
                                BuildingType.STORAGE_WAREHOUSE, store, x -> x == it) < cost ? 0
                        : FactionStores.removeFromSiblings(level, f,
                                BuildingType.STORAGE_WAREHOUSE, store, x -> x == it, cost);
                if (got < cost) {
                    IWOMod.LOGGER.info("[Absence] {} started a wall and ran out of {} — {} piece(s) of the ring stand",
                            f.getName(), item.m_41466_().getString(), pieces);
                    break;
                }
            }
            // laid counts blocks and pieces counts wall pieces; only pieces decides whether the
            // manager is marked dirty.
            laid += FactionWalls.buildPiece(level, f, piece);
            pieces++;
        }
        if (pieces > 0) {
            mgr.markDirty();
            IWOMod.LOGGER.info("[Absence] {} worked on its wall while nobody was watching — {} piece(s), {} block(s){}",
                    f.getName(), pieces, laid,
                    FactionWalls.complete(f) ? " — THE RING IS CLOSED" : " (still building)");
        }
    }

    private static void catchUp(ServerLevel level, Faction f, int days, Towns.Town town) {
        VillagePlan plan = town == null ? null : town.plan();
        int builders = AbsentRates.hands(level, f, FactionJob.BUILDER);
        // At most MAX_BUILDINGS_PER_VISIT per visit, however long the absence was.
        int wanted = days * builders / daysPerBuilding();
        int allowance = Math.min(wanted, MAX_BUILDINGS_PER_VISIT);
        if (wanted > allowance) {
            IWOMod.LOGGER.info("[Absence] {} had {} day(s) and {} builder(s) — enough for {} building(s), but one visit raises at most {}",
                    f.getName(), days, builders, wanted, MAX_BUILDINGS_PER_VISIT);
        }
        // An allowance of zero returns before the plan and chest checks, so neither of their
        // messages is logged.
        if (allowance <= 0) return;

        FactionManager mgr = FactionManager.get(level);

        if (plan == null) {
            IWOMod.LOGGER.info("[Absence] {} has no village plan — nothing to build from", f.getName());
            return;
        }
        // This chest comes from the town's own plan, while the public overloads below use the
        // faction-wide warehouse. town is non-null from here on, because plan is null whenever
        // town is.
        BlockPos store = FactionStores.buildingChest(level, plan, BuildingType.STORAGE_WAREHOUSE);
        if (store == null) {
            IWOMod.LOGGER.info("[Absence] {}{} has no warehouse chest to build out of",
                    f.getName(), town.capital() ? "" : "'s second town " + town.name());
            return;
        }
        // Buildings raised while nobody watches, paid for out of the town's own
        // stores, at most at the tier its members are housed at.
        int raised = 0;
        int crowded = 0;

        for (int i = 0; i < allowance; i++) {
            // The best tier, up to the members' tier, that the stores can pay for.
            HouseTier townTier = tierOf(level, f);
            // Stores are counted live on every pass, so earlier draws can drop the affordable tier
            // partway through the loop.
            HouseTier pay = BuildMaterials.affordableTier(townTier, t -> canPay(level, f, store, t));
            if (pay == null) {
                // Only say why when nothing was raised at all.
                if (raised == 0) {
                    IWOMod.LOGGER.info("[Absence] {} had {} day(s) to build and cannot pay for any tier down to WOOD: "
                            + "{} stone, {} deepslate, {} plank unit(s), {} obsidian — needs {} bulk of one (plus its trim).",
                            f.getName(), days,
                            unitsInStores(level, f, store, HouseTier.STONE),
                            unitsInStores(level, f, store, HouseTier.DEEPSLATE),
                            unitsInStores(level, f, store, HouseTier.WOOD),
                            trimInStores(level, f, store, HouseTier.OBSIDIAN),
                            UNITS_PER_BUILDING);
                }
                break;
            }
            // A wrecked plot comes first; otherwise a new site is planned,
            // screened by keepOut.
            VillagePlan.Plot plot = plan.nextUnbuilt();
            // A plot from nextUnbuilt is a rebuild of a wrecked one, and the log wording follows
            // that.
            boolean repair = plot != null;
            if (plot == null) {
                // The member count decides what the plan asks for next. keepOut screens each
                // candidate site.
                plot = plan.planNextBuilding(f.size(), level.m_213780_(),
                        (x, z) -> BuilderHelpers.solidGroundY(level, x, z),
                        (at, type) -> keepOut(level, mgr, f, at, plan, type));
            }
            if (plot == null) {
                // No site found: try other ground up to SITING_TRIES times, or
                // stop if the plan needs nothing more.
                boolean wants = plan.wantsAnother(f.size());
                // This gives up at once when the plan wants nothing more, and otherwise after
                // SITING_TRIES failed sitings.
                if (!wants || ++crowded > SITING_TRIES) {
                    IWOMod.LOGGER.info("[Absence] {} stopped after {} building(s): {}", f.getName(), raised,
                            wants ? "it still wants more but found nowhere to put one in " + SITING_TRIES
                                    + " tries (plan radius now " + plan.getRadius() + ")"
                                    : "its plan is complete for " + f.size() + " member(s)");
                    break;
                }
                // The slot is given back only while crowded stays within SITING_TRIES. That
                // counter is shared with the dropped sites below, so the loop is always bounded.
                i--; // a site spent on the ground, not a building
                continue;
            }
            if (standsOnSomething(level, plot)) {
                // A site on top of an existing building is dropped so it can be
                // planned somewhere else.
                IWOMod.LOGGER.info("[Absence] {} planned a {} at {} on top of another building — dropped, so it can be sited somewhere else",
                        f.getName(), plot.type(), plot.origin().m_123344_());
                plan.dropPlot(plot.origin());
                // Retry on other ground, bounded by the same SITING_TRIES.
                if (++crowded <= SITING_TRIES) i--;
                continue;
            }

            int paid = takeUnits(level, f, store, pay, UNITS_PER_BUILDING);
            if (paid < UNITS_PER_BUILDING) {
                // canPay counted these just now, so a shortfall here is unexpected.
                IWOMod.LOGGER.warn("[Absence] {} could see enough {} and only drew {} — no build",
                        f.getName(), pay.name(), paid);
                break;
            }

            var shell = plot.origin();
            // The seed comes only from the origin, so the same plot always gets the same random
            // layout. upgradeOldest reuses this seed.
            var rng = net.minecraft.util.RandomSource.m_216335_(
                    BuildingGenerator.seedFor(shell));
            var hTier = pay;
            com.lannoto.insanitywithothers.common.command.StructureSpawner.placeFactionBuilding(
                    level, shell, plot.type(), hTier, BuildMaterials.biomeStyle(level, shell), rng, false);
            plan.markBuilt(shell, hTier.level);
            com.lannoto.insanitywithothers.common.entity.building.BuildingAtlas.get(level)
                    .forPlot(level, shell, plot.type());
            // Sign and door banner.
            dress(level, f, plot.type(), shell);
            raised++;
            IWOMod.LOGGER.info("[Absence] {} {} a {} at {} while nobody was watching ({} unit(s) of {} taken from its stores{})",
                    f.getName(), repair ? "REBUILT the wrecked" : "raised a new", plot.type(),
                    shell.m_123344_(), paid, pay.name(),
                    pay.level < townTier.level
                            ? " — it could not afford " + townTier.name() : "");
        }

        // Whatever allowance is left goes into upgrading standing buildings.
        int upgraded = upgradeOldest(level, f, mgr, plan, store, allowance - raised);
        if (raised > 0) {
            // Roads between the buildings, stone once the town builds in stone.
            var rng = net.minecraft.util.RandomSource.m_216335_(
                    com.lannoto.insanitywithothers.common.entity.village.BuildingGenerator.seedFor(plan.getCenter()));
            // Roads are paved only when something new stands, and they are stone once the tier
            // reaches STONE.
            com.lannoto.insanitywithothers.common.worldgen.SettlementRoads.pave(level, plan.getCenter(), plan.getPlots(), tierOf(level, f).level >= HouseTier.STONE.level, rng);
        }
        if (raised > 0 || upgraded > 0) {
            // The claim is staked at town.where() only after a visible change.
            mgr.stakeClaim(f, town.where());
            mgr.markDirty();
            IWOMod.LOGGER.info("[Absence] {}{} is {} building(s) larger and {} building(s) better than when you left it",
                    f.getName(), town.capital() ? "" : "'s second town " + town.name(), raised, upgraded);
        }
    }

    /**
     * The units of {@code t}'s bulk material in the faction's warehouse chests,
     * counted live.
     */
    public static int unitsInStores(ServerLevel level, Faction f, net.minecraft.core.BlockPos store, HouseTier t) {
        // A log counts as four plank units. For example, 40 planks and 6 logs make 64 units.
        if (t == HouseTier.WOOD) {
            return FactionStores.countInSiblings(level, f, BuildingType.STORAGE_WAREHOUSE, store, BuildMaterials::isPlank)
                    + FactionStores.countInSiblings(level, f, BuildingType.STORAGE_WAREHOUSE, store, BuildMaterials::isLog) * 4;
        }
        // Obsidian shares deepslate's bulk and differs only in its trim.
        if (t == HouseTier.DEEPSLATE || t == HouseTier.OBSIDIAN) {
            return FactionStores.countInSiblings(level, f, BuildingType.STORAGE_WAREHOUSE, store, BuildMaterials::isDeepslate);
        }
        // Every other tier pays its bulk in build stone.
        return FactionStores.countInSiblings(level, f, BuildingType.STORAGE_WAREHOUSE, store, AbsentBuilding::isStone);
    }

    /** The trim for tier {@code t} in the stores; zero if the tier needs none. */
    private static int trimInStores(ServerLevel level, Faction f, net.minecraft.core.BlockPos store, HouseTier t) {
        if (BuildMaterials.trimPrice(t) <= 0) return 0;
        // The block item counts as four pieces and the loose item as one.
        if (t == HouseTier.BRICK) {
            // Each block counts as four loose pieces.
            return FactionStores.countInSiblings(level, f, BuildingType.STORAGE_WAREHOUSE, store,
                    i -> i == net.minecraft.world.item.Items.f_41995_) * 4
                    + FactionStores.countInSiblings(level, f, BuildingType.STORAGE_WAREHOUSE, store,
                    i -> i == net.minecraft.world.item.Items.f_42460_);
        }
        return FactionStores.countInSiblings(level, f, BuildingType.STORAGE_WAREHOUSE, store,
                i -> com.lannoto.insanitywithothers.common.entity.building.BuildMaterials.trimUnits(i, t) > 0);
    }

    /**
     * Whether the stores hold one building's bulk of tier {@code t} and its trim.
     */
    private static boolean canPay(ServerLevel level, Faction f, net.minecraft.core.BlockPos store, HouseTier t) {
        // Trim is counted only once the bulk suffices. A tier with no trim price needs bulk only.
        if (unitsInStores(level, f, store, t) < UNITS_PER_BUILDING) return false;
        int due = BuildMaterials.trimPrice(t);
        return due <= 0 || trimInStores(level, f, store, t) >= due;
    }

    /** Take the building's trim, then its bulk. Returns the bulk units drawn. */
    private static int takeUnits(ServerLevel level, Faction f, net.minecraft.core.BlockPos store, HouseTier t, int units) {
        // Trim comes out before the bulk. Callers check canPay first, and those counts are live,
        // so both are expected to be there.
        int trim = BuildMaterials.trimPrice(t);
        if (trim > 0) {
            if (t == HouseTier.BRICK) {
                int loose = FactionStores.removeFromSiblings(level, f, BuildingType.STORAGE_WAREHOUSE, store,
                        i -> i == net.minecraft.world.item.Items.f_42460_, trim);
                if (loose < trim) {
                    FactionStores.removeFromSiblings(level, f, BuildingType.STORAGE_WAREHOUSE, store,
                            i -> i == net.minecraft.world.item.Items.f_41995_,
                            (trim - loose + 3) / 4);
                }
            } else {
                FactionStores.removeFromSiblings(level, f, BuildingType.STORAGE_WAREHOUSE, store,
                        i -> BuildMaterials.trimUnits(i, t) > 0, trim);
            }
        }
        if (t == HouseTier.DEEPSLATE || t == HouseTier.OBSIDIAN) {
            return FactionStores.removeFromSiblings(level, f, BuildingType.STORAGE_WAREHOUSE, store, BuildMaterials::isDeepslate, units);
        }
        if (t == HouseTier.WOOD) {
            int took = FactionStores.removeFromSiblings(level, f, BuildingType.STORAGE_WAREHOUSE, store, BuildMaterials::isPlank, units);
            int rem = units - took;
            if (rem <= 0) return took;
            // Logs are drawn rounded up, so the return can exceed units by up to 3. With 64 asked
            // and 50 planks, rem is 14, 4 logs are taken, and 66 is returned.
            int logs = FactionStores.removeFromSiblings(level, f, BuildingType.STORAGE_WAREHOUSE, store, BuildMaterials::isLog, (rem + 3) / 4);
            return took + logs * 4;
        }
        return FactionStores.removeFromSiblings(level, f, BuildingType.STORAGE_WAREHOUSE, store, AbsentBuilding::isStone, units);
    }

    /** How many buildings {@code days} of a {@code builders}-strong force buy. */
    public static int allowanceFor(int days, int builders) {
        // The formula matches catchUp's wanted, capped at MAX_BUILDINGS_PER_VISIT.
        return Math.min(MAX_BUILDINGS_PER_VISIT, days * builders / daysPerBuilding());
    }

    /** The building's material price. */
    public static int stonePrice() { return STONE_PER_BUILDING; }

    /** The town's trim for tier {@code t} in its warehouse. */
    public static int trimInStores(ServerLevel level, Faction f, HouseTier t) {
        // This uses the faction-wide warehouse, not a town plan's chest, so it can report a
        // different store than catchUp builds from.
        net.minecraft.core.BlockPos store = FactionStores.buildingChest(level, f, BuildingType.STORAGE_WAREHOUSE);
        return store == null ? 0 : trimInStores(level, f, store, t);
    }

    /** The {@code t}-material units the town's warehouse holds, counted live. */
    public static int unitsInStores(ServerLevel level, Faction f, HouseTier t) {
        net.minecraft.core.BlockPos store = FactionStores.buildingChest(level, f, BuildingType.STORAGE_WAREHOUSE);
        return store == null ? 0 : unitsInStores(level, f, store, t);
    }

    /**
     * What this town can afford, by its own warehouse; null if it has none.
     */
    public static HouseTier affordableTier(ServerLevel level, Faction f) {
        net.minecraft.core.BlockPos store = FactionStores.buildingChest(level, f, BuildingType.STORAGE_WAREHOUSE);
        if (store == null) return null;
        return BuildMaterials.affordableTier(tierOf(level, f), t -> canPay(level, f, store, t));
    }

    /** The tier the town's members are working at. */
    public static HouseTier townTier(ServerLevel level, Faction f) { return tierOf(level, f); }

    /** The stone units in the town's warehouse. */
    public static int stoneInStores(ServerLevel level, Faction f) {
        return unitsInStores(level, f, HouseTier.STONE);
    }

    /**
     * Whether a planned site must be refused: another faction's claim, an
     * overlapping plot, the band along the faction's own wall, or built-up
     * ground at the edges and middle of the footprint.
     */
    public static boolean keepOut(ServerLevel level,
            FactionManager mgr,
            Faction f, net.minecraft.core.BlockPos at, VillagePlan own, BuildingType type) {
        Faction claim = mgr.claimAt(at);
        // Only another faction's claim refuses a site; the faction's own claim or no claim lets it
        // through.
        if (claim != null && !claim.getId().equals(f.getId())) return true;
        if (mgr.plotOverlaps(at, type, own)) return true;
        if (f.hasWall() && wallBand(f, at, type)) return true;
        // Sample the footprint grown by REACH: both edges and the middle on each axis.
        int[] span = BuildingGenerator.worldSpanFor(at, type);
        // For a span of 7, w is 7 - 1 + 2 = 8, so the x offsets sampled are -2, 4 and 8. That
        // makes nine points, each checked at ground level and one block below.
        int w = Math.max(1, span[0]) - 1 + REACH;
        int d = Math.max(1, span[1]) - 1 + REACH;
        for (int dx : new int[]{-REACH, w / 2, w}) {
            for (int dz : new int[]{-REACH, d / 2, d}) {
                BlockPos p = at.m_7918_(dx, 0, dz);
                if (com.lannoto.insanitywithothers.common.entity.building.BuildingAtlas.get(level)
                        .containing(level, p) != null) return true;
                if (com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers.looksManMade(level.m_8055_(p))
                        || com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers.looksManMade(level.m_8055_(p.m_7495_())))
                    return true;
            }
        }
        return false;
    }

    /**
     * Whether the footprint, grown by REACH, falls within the band along the
     * faction's wall. Ground well inside the wall is not refused.
     */
    private static boolean wallBand(Faction f, BlockPos at, BuildingType type) {
        var span = BuildingGenerator.worldSpanFor(at, type);
        // Both ends of the footprint are pushed out by REACH.
        int x0 = at.m_123341_() - REACH, x1 = at.m_123341_() + span[0] + REACH;
        int z0 = at.m_123343_() - REACH, z1 = at.m_123343_() + span[1] + REACH;
        // Width of the band on either side of the wall's bounds.
        int thick = 4;
        // A footprint more than 4 blocks clear of the wall bounds on any side lies outside the
        // band.
        if (x1 < f.wallMinX() - thick || x0 > f.wallMaxX() + thick
                || z1 < f.wallMinZ() - thick || z0 > f.wallMaxZ() + thick) return false;
        // Well inside the wall is open ground.
        boolean insideX = x0 > f.wallMinX() + thick && x1 < f.wallMaxX() - thick;
        boolean insideZ = z0 > f.wallMinZ() + thick && z1 < f.wallMaxZ() - thick;
        return !(insideX && insideZ);
    }

    private static void dress(ServerLevel level, Faction f, BuildingType type,
            net.minecraft.core.BlockPos origin) {
        BuildingSigns.placeFor(level, type, origin);
        // The door carries the faction's banner.
        FactionBannerPlacer.placeDoorBanner(level, f, type, origin);
    }

    /**
     * Spend the leftover allowance re-facing standing buildings, lowest tier
     * first, up to the best tier the stores can pay for.
     */
    private static int upgradeOldest(ServerLevel level, Faction f, FactionManager mgr, VillagePlan plan,
            BlockPos store, int allowance) {
        if (allowance <= 0) return 0;
        HouseTier townTier = tierOf(level, f);
        int done = 0;
        for (int i = 0; i < allowance; i++) {
            HouseTier pay = BuildMaterials.affordableTier(townTier, t -> canPay(level, f, store, t));
            if (pay == null) break;
            // A plot without a tier of its own counts at the faction's build tier.
            VillagePlan.Plot worst = null;
            for (VillagePlan.Plot p : plan.getPlots()) {
                if (!p.built() || p.type() == BuildingType.WALL_SEGMENT) continue;
                // A plot with no tier takes the faction's build tier. If that is negative too, the
                // plot is never picked.
                int at = p.tier() >= 0 ? p.tier() : f.getBuildTier();
                // Only plots strictly below the affordable tier qualify, and the lowest of them is
                // chosen.
                if (at >= 0 && at < pay.level
                        && (worst == null || at < (worst.tier() >= 0 ? worst.tier() : f.getBuildTier()))) {
                    worst = p;
                }
            }
            if (worst == null) {
                if (done == 0) {
                    IWOMod.LOGGER.info("[Absence] {} upgraded nothing: it can afford {} and every building it has is already at that tier or better — it has to reach {} before there is anything to improve",
                            f.getName(), pay.name(), townTier.isMax() ? "a higher tier" : townTier.next().name());
                }
                break;
            }
            int paid = takeUnits(level, f, store, pay, UNITS_PER_BUILDING);
            // A short draw stops all further upgrades in this visit.
            if (paid < UNITS_PER_BUILDING) break;
            BlockPos origin = worst.origin();
            int changed = StructureSpawner.upgradeFactionBuilding(level, origin, worst.type(), pay,
                    BuildMaterials.biomeStyle(level, origin), RandomSource.m_216335_(BuildingGenerator.seedFor(origin)));
            // Recording the new tier keeps the plot from being picked again at the same tier.
            plan.setPlotTier(origin, pay.level);
            BuildingAtlas.get(level).forPlot(level, origin, worst.type());
            dress(level, f, worst.type(), origin);
            done++;
            IWOMod.LOGGER.info("[Absence] {} rebuilt its {} at {} in {} while nobody was watching — {} block(s) re-faced, {} unit(s) taken from its stores",
                    f.getName(), worst.type(), origin.m_123344_(), pay.name(), changed, paid);
        }
        return done;
    }

    /** The tier the town's builders have reached — the highest any member is
     * housed at. A faction with nobody yet housed is still building at WOOD. */
    private static HouseTier tierOf(ServerLevel level, Faction f) {
        int best = -1;
        for (var m : FactionRoster.members(level, f)) {
            best = Math.max(best, m.getHouseTier());
        }
        // With no members, or none housed (all below zero), the tier falls back to WOOD.
        HouseTier tier = HouseTier.fromLevel(best < 0 ? HouseTier.WOOD.level : best);
        // Remember the highest tier the faction has reached.
        if (tier.level > f.getBuildTier()) f.setBuildTier(tier.level);
        return tier;
    }

    /**
     * Whether a registered building already stands on the plot's footprint,
     * sampled at its corners and middles, at ground level and one below.
     */
    private static boolean standsOnSomething(ServerLevel level, VillagePlan.Plot plot) {
        net.minecraft.core.BlockPos o = plot.origin();
        int[] span = BuildingGenerator.worldSpanFor(o, plot.type());
        BuildingAtlas atlas = BuildingAtlas.get(level);
        // Unlike keepOut, there is no REACH margin here. The step is half the span, so a span of 8
        // samples offsets 0, 4 and 8, and a span of 1 samples 0 and 1.
        int w = Math.max(1, span[0]), d = Math.max(1, span[1]);
        for (int x = 0; x <= w; x += Math.max(1, w / 2)) {
            for (int z = 0; z <= d; z += Math.max(1, d / 2)) {
                BlockPos p = o.m_7918_(x, 0, z);
                if (atlas.containing(level, p) != null) return true;
                if (atlas.containing(level, p.m_7495_()) != null) return true;
            }
        }
        return false;
    }
}
