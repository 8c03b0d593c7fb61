/*
 * Drives a faction builder mimic through raising, or upgrading, one town plot at a time. The start
 * check picks the plot and settles which house tier the builder will pay for. The plot is an
 * unbuilt one from the faction's village plan, a newly planned one, or the lowest-tier built one
 * it can afford to upgrade. Start then turns that plot into an ordered list of place steps from
 * the building generator, and each tick moves an index through that list, walking, climbing on
 * scaffold or reaching from a distance to lay each block. Stop records a finished building in the
 * plan and decorates it. Static maps shared by all builders hold plot claims, give-up counts and
 * drowned plots, so builders don't work the same plot or retry a hopeless one forever.
 */
package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.BuildMaterials;
import com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers;
import com.lannoto.insanitywithothers.common.entity.building.HouseTier;
import com.lannoto.insanitywithothers.common.entity.building.MimicStyle;
import com.lannoto.insanitywithothers.common.entity.social.AbsentBuilding;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionJob;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.FactionRoster;
import com.lannoto.insanitywithothers.common.entity.village.BuildingGenerator;
import com.lannoto.insanitywithothers.common.entity.village.BuildingType;
import com.lannoto.insanitywithothers.common.entity.village.TownReach;
import com.lannoto.insanitywithothers.common.entity.village.VillagePlan;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * One instance belongs to one mimic. Its fields carry the chosen plot, the generated step list and
 * progress through it from the start check through start and tick to stop, which is why start
 * resets them before each run.
 */
public class VillageBuildGoal extends Goal {

    private final PlayerMimic npc;

    /**
     * Ticks between placements, scaled by the mimic's work speed through scaleWorkTicks.
     */
    private static final int PLACE_INTERVAL   = 4;
    /**
     * Number of start-check calls refused after a run stops or a plot is put down; it only counts
     * down while the start check is being polled.
     */
    private static final int BUILD_COOLDOWN   = 400;
    /**
     * Shell units a tier needs on hand before a build can begin; the band-store draw also stops
     * opening new passes once it has taken this many.
     */
    private static final int START_UNITS = 16;

    /**
     * Steps for the current run in placing order; it stays empty until start generates one.
     */
    private List<BuildingGenerator.PlaceStep> plan = new ArrayList<>();
    /**
     * Index of the next step. Any value at or past plan.size() means the run is over, and several
     * paths set it there to end a run.
     */
    private int             planIndex       = 0;
    private int             placeTimer      = 0;
    private int             cooldown        = 0;
    /**
     * Plot chosen by the start check and kept through the run; paths that put a plot down set it
     * to null so stop skips the finishing bookkeeping.
     */
    private VillagePlan.Plot currentPlot    = null;
    /**
     * Origin actually built on. It differs from the plot origin when the floor of a building
     * already begun was found at another height, and stop records this origin as built.
     */
    private BlockPos        builtOrigin     = null;

    /**
     * Scaffold blocks this builder placed while climbing; they are taken down lowest first once
     * the plan is done or when the target is no higher than the builder's feet.
     */
    private final List<BlockPos>       scaffolds  = new ArrayList<>();
    private int                        scaffoldTimer = 0;
    /**
     * Climb state handed to BuilderHelpers on every climbing tick and partly reset by start and by
     * a stalled climb.
     */
    private final BuilderHelpers.PillarState pillar = new BuilderHelpers.PillarState();

    /**
     * Progress watchdog state: the step last watched and the ticks spent without getting closer to
     * it.
     */
    private int lastPlanIndex = -1;
    private int noProgressTicks = 0;
    /**
     * Consecutive skipped steps after which the builder either calls the build finished or puts
     * the plot down.
     */
    private static final int SKIP_LIMIT = 6;
    /**
     * Horizontal distance beyond which a stalled step counts as a far stall instead of being
     * skipped.
     */
    private static final int FAR_STEP = 24;
    /**
     * Far stalls in a row, each one 160 ticks without progress, before the plot is put down.
     */
    private static final int FAR_STALL_LIMIT = 6;
    private int farStalls = 0;
    /**
     * Steps skipped in a row; any placement, earthwork batch or already-placed run resets it.
     */
    private int skipStreak = 0;

    // Plots currently being raised, keyed by origin, so two builders don't work the same one.
    private record Claim(java.util.UUID who, long at) {}
    /**
     * Static, so one map is shared by every builder. The holder restamps its entry from tick and
     * releaseClaim removes it.
     */
    private static final java.util.Map<BlockPos, Claim> RAISING = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Age in ticks after which another builder's claim no longer keeps a plot from being picked.
     */
    private static final long CLAIM_FRESH = 200L;
    /**
     * Per plot origin, how many times a builder put the plot down without placing a single block
     * while standing near it. At GIVE_UP_LIMIT the plot is relocated and its count cleared.
     */
    private static final java.util.Map<BlockPos, Integer> PUT_DOWN = new java.util.concurrent.ConcurrentHashMap<>();
    private static final int GIVE_UP_LIMIT = 3;
    /**
     * Origin this builder holds in RAISING; it stays null during upgrades, which never claim.
     */
    private BlockPos claimedPlot = null;
    /**
     * placedThisRun and the scaffold count together form a work mark. lastWorkAt is the clock time
     * the mark last changed, and it decides whether escapes stay held for building.
     */
    private int placedThisRun = 0;
    private int lastWorkMark = -1;
    private long lastWorkAt = 0;
    /**
     * Plan indices the cached climb spot and stand spot were found for; together with spotAt they
     * let a spot be reused for up to 60 ticks before it is searched for again.
     */
    private int pillarSpotFor = -1;
    private int standSpotFor = -1;
    private long spotAt = 0;
    /**
     * Set once a finished list has been checked for missed blocks, so that extra round happens at
     * most once per run.
     */
    private boolean secondRound = false;
    /**
     * Ticks left to keep heading for a climb spot chosen after a climb stalled.
     */
    private int relocating = 0;
    /**
     * Squared horizontal reach; a target more than 4 blocks across is walked to first.
     */
    private static final double REACH_SQ = 16.0;
    private static final int REACH_UP = 3;
    /**
     * Bounds for laying a block from a distance: up to 8 above, 3 below and 6 across.
     */
    private static final int LONG_REACH_UP = 8;
    private static final int LONG_REACH_ACROSS = 6;
    /**
     * Blocks laid by the long reach in this run, reported when the run finishes.
     */
    private int longReaches = 0;
    private BlockPos standSpot = null;
    /**
     * Smallest squared distance to the current step seen so far, used by the watchdog.
     */
    private double bestToStep = Double.MAX_VALUE;
    /**
     * Cached climb column beside the current step, or null when none was found.
     */
    private BlockPos pillarSpot = null;

    /**
     * Tier paid for in this run. The start check sets it from what the builder can afford, and
     * start falls back to the mimic's house tier if it is still null.
     */
    private HouseTier payTier = null;
    /**
     * Spare shell units already paid for by an item worth several units; they are spent before
     * another item is taken.
     */
    private int shellChange = 0;
    /**
     * True when the plot is an existing building being rebuilt at a higher tier. Such runs take no
     * claim, skip resume detection and the missed-block round, and may break existing blocks in
     * the way.
     */
    private boolean upgrading = false;

    /**
     * Submerged plot origins this builder has already warned about, so each warning is logged once
     * per builder.
     */
    private final java.util.Set<BlockPos> reportedWet = new java.util.HashSet<>();
    /**
     * Submerged origins already dropped from a plan by any builder, so each drop and its warning
     * happen only once across all builders.
     */
    private static final java.util.Set<BlockPos> DROPPED_WET =
            java.util.concurrent.ConcurrentHashMap.newKeySet();

    public VillageBuildGoal(PlayerMimic npc) {
        this.npc = npc;
        // Claims the move and look flags, so goals needing either of them don't run alongside this
        // one.
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /**
     * Logs why the builder declines and always returns false, so callers can return its result
     * directly. Only mimics the roster covers as BUILDER, or debug-creative ones, log anything.
     * Digits and minus signs are folded to '#', so "too far (30 blocks out…)" and "too far (31
     * blocks out…)" count as one reason, logged again only after 6000 ticks unless under test.
     */
    private boolean no(String why) {
        boolean underTest = npc.isDebugCreative();
        if (npc.m_9236_() instanceof ServerLevel serverLevel
                && (underTest || FactionRoster.covers(npc, com.lannoto.insanitywithothers.common.entity.social.FactionJob.BUILDER))) {
            // Same refusal (ignoring numbers) is only logged again after a while
            String kind = why.replaceAll("[0-9-]+", "#");
            long clock = serverLevel.m_46467_();
            if (underTest || !kind.equals(lastRefusal) || clock - lastRefusalAt > 6000L) {
                lastRefusal = kind;
                lastRefusalAt = clock;
                com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                        "[Build] {} is not building: {}", npc.getLogName(), why);
            }
        }
        return false;
    }
    /**
     * Last logged refusal kind and its clock time. The starting value is low enough that the first
     * refusal always passes the 6000-tick check, yet subtracting it from the clock cannot
     * overflow.
     */
    private String lastRefusal = null;
    private long lastRefusalAt = Long.MIN_VALUE / 2;

    /**
     * Start check: it decides whether the builder works now. On success it leaves the plot in
     * currentPlot, the paying tier in payTier and the upgrading flag set for start to use. Each
     * call while cooling down spends one tick of the cooldown and refuses.
     */
    @Override
    public boolean m_8036_() {
        if (cooldown > 0) { cooldown--; return false; }
        if (npc.isCaptive()) return no("captive");
        if (npc.isBuildingHouse() || npc.isUpgradingHouse()) return no("busy with its own house");
        // Only a server level can be built in; anywhere else the check refuses without logging.
        if (!(npc.m_9236_() instanceof ServerLevel level)) return false;
        if (isNight(level)) return no("night");

        FactionManager mgr     = FactionManager.get(level);
        Faction        faction = mgr.getFactionOf(npc.m_20148_());
        if (faction == null) return no("no faction");
        if (!faction.hasHome()) return no("faction has no settlement centre");
        VillagePlan townPlan = mgr.getVillagePlan(faction.getId());
        // Distance is measured from the plan's centre when there is one, else from the faction's
        // claim centre, and the allowed distance is the town radius plus NEIGHBOUR_R. For example,
        // a plan of radius 40 allows 64 blocks, so a mimic 70 blocks out is refused.
        BlockPos townCentre = townPlan != null && townPlan.getCenter() != null
                ? townPlan.getCenter() : faction.claimCenter();
        double far = (townPlan != null ? townPlan.getRadius() : faction.getClaimRadius())
                + NEIGHBOUR_R;
        // The 0.5 offsets measure to the middle of the centre block.
        double dx = npc.m_20185_() - townCentre.m_123341_() - 0.5;
        double dz = npc.m_20189_() - townCentre.m_123343_() - 0.5;
        if (dx * dx + dz * dz > far * far) {
            return no("too far from the town to build in it ("
                    + (int) Math.sqrt(dx * dx + dz * dz) + " blocks out, the town reaches "
                    + (int) far + ")");
        }
        // A mimic whose debug solo goal is this one may build without holding the builder job.
        if (!"villagebuild".equals(npc.getDebugSoloGoal())
                && !FactionRoster.covers(npc, FactionJob.BUILDER))
            return no("not this faction's builder");

        // The aim is one tier above the higher of the mimic's own house tier and the town's tier,
        // capped at the top tier, with a negative town tier counted as 0. For example, an own
        // house at 1 and a town at 2 give an aim of 3.
        HouseTier mine = HouseTier.fromLevel(npc.getHouseTier());
        int townAt = Math.max(mine.level, Math.max(0, faction.getBuildTier()));
        HouseTier want = HouseTier.fromLevel(
                Math.min(HouseTier.values().length - 1, townAt + 1));
        // Best tier the inventory already pays for, no lower than WOOD. If there is none, goods
        // are drawn from the faction's common store and affordability is checked once more.
        HouseTier afford = BuildMaterials.bestAffordableAtLeast(HouseTier.WOOD, this::canPayFor);
        if (afford == null && drawFromBandStore(level, mgr, faction) > 0)
            afford = BuildMaterials.bestAffordableAtLeast(HouseTier.WOOD, this::canPayFor);
        // Nothing is affordable: the builder asks for a material, is flagged as starved and
        // refuses, reporting its count of each shell type.
        if (afford == null) {
            npc.wantsMaterial(net.minecraft.world.item.Items.f_42594_);
            npc.markBuildStarved();
            return no("cannot pay for any tier down to WOOD — stone " + shellOwned(HouseTier.STONE)
                    + ", deepslate " + shellOwned(HouseTier.DEEPSLATE)
                    + ", planks " + shellOwned(HouseTier.WOOD) + " (needs 16 of one, plus any trim)");
        }

        // The tier actually paid is what can be afforded, which may sit below the aim. Any gap
        // becomes a material wish, naming a different item when the aim is WOOD.
        payTier = afford;
        npc.clearBuildStarved();
        if (afford.level < want.level) {
            npc.wantsMaterial(want == HouseTier.WOOD
                    ? net.minecraft.world.item.Items.f_42647_ : net.minecraft.world.item.Items.f_42594_);
        } else {
            npc.clearWantedMaterial();
        }

        // The village plan is created on demand, centred on the faction home coordinates.
        VillagePlan plan = mgr.getVillagePlan(faction.getId());
        if (plan == null) {
            long[] home = faction.getHome();
            plan = mgr.createVillagePlan(faction.getId(),
                    new BlockPos((int) home[0], (int) home[1], (int) home[2]));
        }

        // Highest-priority unbuilt plot that no other builder holds a fresh claim on
        VillagePlan.Plot pending = null;
        // Built plots and walls are never picked here. Among the rest, a lower priority number
        // wins, and ties keep the earlier plot in plan order.
        for (VillagePlan.Plot p : plan.getPlots()) {
            if (p.built() || p.type() == BuildingType.WALL_SEGMENT) continue;
            Claim c = RAISING.get(p.origin());
            // Another builder's claim blocks the plot only while it is younger than CLAIM_FRESH
            // ticks. An older one, or one stamped after this level's clock (left from another
            // world), is taken as abandoned, and the plot can be picked and taken over.
            if (c != null && !c.who().equals(npc.m_20148_()) && c.at() <= level.m_46467_()
                    && level.m_46467_() - c.at() < CLAIM_FRESH) continue;
            // Only a strictly lower priority replaces the current choice.
            if (pending == null || p.type().priority < pending.type().priority) pending = p;
        }
        // A floored building whose site holds water is moved by TownReach instead, and this call
        // picks nothing from the pending plots.
        if (pending != null && BuildingGenerator.hasFloor(pending.type())
                && underWater(level, pending)) {
            String what = TownReach.relocate(level, faction, plan, pending,
                    plan.getCenter() != null ? plan.getCenter() : npc.m_20183_());
            com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                    "[Build] {} finds the {} at {} under water — {}",
                    npc.getLogName(), pending.type(),
                    pending.origin().m_123344_(), what);
            pending = null;
        }
        // A floored plot with nothing player-built on it yet is judged by its site relief. Columns
        // whose ground is player-built report Integer.MIN_VALUE as their height, and wet columns
        // are flagged through wetColumn. A relief above 6 drops the plot and requests its type
        // again, so the town sites it anew.
        if (pending != null && BuildingGenerator.hasFloor(pending.type())
                && !begun(level, pending)) {
            int relief = VillagePlan.siteRelief(pending.origin(), pending.type(),
                    (x, z) -> {
                        int gy = BuilderHelpers.solidGroundY(level, x, z);
                        return BuilderHelpers.isPlayerBuilt(
                                level.m_8055_(new BlockPos(x, gy, z)))
                                ? Integer.MIN_VALUE : gy;
                    },
                    (x, z) -> com.lannoto.insanitywithothers.common.entity.building
                            .BuilderHelpers.wetColumn(level, x, z));
            if (relief > 6) {
                plan.dropPlot(pending.origin());
                plan.request(pending.type());
                mgr.markDirty();
                com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                        "[Build] {} drops the {} planned at {} — the lot is under water or {} blocks off level; {} will site it again",
                        npc.getLogName(), pending.type(), pending.origin().m_123344_(),
                        relief, faction.getName());
                pending = null;
            }
        }
        // Taking over another builder's stale claim is only logged here; start replaces the claim
        // itself.
        if (pending != null) {
            Claim was = RAISING.get(pending.origin());
            if (was != null && !was.who().equals(npc.m_20148_())) {
                com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                        "[Build] {} takes over the {} at {} — its claim was {} tick(s) old",
                        npc.getLogName(), pending.type(), pending.origin().m_123344_(),
                        level.m_46467_() - was.at());
            }
            currentPlot = pending;
            upgrading = false;
            return true;
        }

        // With no pending plot, the plan may site a new building. It is given a wet-ground test,
        // the faction size, a random source, a ground-height lookup and a keep-out test from
        // AbsentBuilding.
        plan.setWetGround((x, z) -> BuilderHelpers.wetColumn(level, x, z));
        currentPlot = plan.planNextBuilding(faction.size(),
                npc.m_217043_(),
                (x, z) -> BuilderHelpers.solidGroundY(level, x, z),
                (at, type) -> AbsentBuilding.keepOut(level,
                        FactionManager.get(level), faction, at,
                        FactionManager.get(level).getVillagePlan(faction.getId()), type));
        // If nothing new can be planned, the lowest-tier built plot below the affordable tier
        // becomes an upgrade run.
        if (currentPlot == null) {
            currentPlot = worstBuilding(plan, faction, afford);
            if (currentPlot != null) { upgrading = true; return true; }
        }
        upgrading = false;

        // Still nothing: the refusal reports the requests held back by member count, the tiers
        // involved and the lowest built tier, so an idle builder can be explained from the log.
        if (currentPlot == null) {
            int low = Integer.MAX_VALUE; int n = 0;
            for (VillagePlan.Plot p : plan.getPlots()) {
                if (!p.built() || p.type() == BuildingType.WALL_SEGMENT) continue;
                n++;
                int at = p.tier() >= 0 ? p.tier() : faction.getBuildTier();
                if (at < low) low = at;
            }
            StringBuilder waiting = new StringBuilder();
            for (BuildingType r : plan.requests()) {
                if (faction.size() < r.minMembers)
                    waiting.append(waiting.length() == 0 ? "" : ", ")
                           .append(r).append(" needs ").append(r.minMembers).append(" members");
            }
            return no("nothing left to plan or upgrade (requests: " + plan.requests()
                    + (waiting.length() > 0 ? " — waiting: " + waiting + ", the faction has "
                            + faction.size() : "")
                    + "; myHouse=" + mine.name() + "/" + mine.level
                    + ", town=" + faction.getBuildTier()
                    + ", aiming=" + want.name() + "/" + want.level
                    + ", canPay=" + afford.name() + "/" + afford.level
                    + ", " + n + " building(s), lowest=" + (low == Integer.MAX_VALUE ? "-" : low) + ")");
        }
        return true;
    }

    /**
     * A tier is affordable with at least 16 shell units and its full trim price on hand. A tier
     * without a trim price passes the trim part, because trimOwned then returns 0 against a price
     * of 0 or less.
     */
    private boolean canPayFor(com.lannoto.insanitywithothers.common.entity.building.HouseTier t) {
        return shellOwned(t) >= START_UNITS && trimOwned(t) >= BuildMaterials.trimPrice(t);
    }

    /**
     * Moves recorded faction goods into the mimic's inventory, but only the share no town chest
     * holds: a record of 100 with 70 in chests leaves 30 to take. Passes go stone, then deepslate,
     * then planks or logs. A new pass starts only while fewer than 16 items are taken, and one
     * call takes at most 64 items in all. Returns the item count taken, marking the manager dirty
     * if any were.
     */
    private int drawFromBandStore(ServerLevel level,
                                                  com.lannoto.insanitywithothers.common.entity.social
                                                          .FactionManager mgr,
                                                  com.lannoto.insanitywithothers.common.entity.social.Faction faction) {
        final int load = 64;
        int taken = 0; StringBuilder what = new StringBuilder();
        // Stone first, then deepslate, then wood; only goods not already sitting in a town chest
        for (int pass = 0; pass < 3 && taken < START_UNITS; pass++) {
            // Loops over a copy of the entries, so takeMaterial is never called while the live
            // view is being iterated.
            for (var e : new ArrayList<>(faction.materialsView().entrySet())) {
                if (taken >= load) break;
                // Keys are item id strings; ids that resolve to the empty item are skipped.
                var item = net.minecraft.core.registries.BuiltInRegistries.f_257033_
                        .m_7745_(net.minecraft.resources.ResourceLocation.m_135820_(e.getKey()));
                if (item == null || item == net.minecraft.world.item.Items.f_41852_) continue;
                int inChests = com.lannoto.insanitywithothers.common.entity.social.FactionStores
                        .countInAllTowns(level, faction, i -> i == item);
                // This is negative when chests hold more than the record says; n is then not
                // positive and nothing is taken.
                int unhoused = e.getValue() - inChests;
                boolean fits = switch (pass) {
                    case 0 -> com.lannoto.insanitywithothers.common.entity.building.BuildMaterials.isBuildStone(item);
                    case 1 -> com.lannoto.insanitywithothers.common.entity.building.BuildMaterials.isDeepslate(item);
                    default -> com.lannoto.insanitywithothers.common.entity.building.BuildMaterials.isPlank(item)
                            || com.lannoto.insanitywithothers.common.entity.building.BuildMaterials.isLog(item);
                };
                if (!fits) continue;
                int n = Math.min(unhoused, load - taken);
                // Items are stowed only when the faction agreed to give them up.
                if (n > 0 && faction.takeMaterial(item, n)) {
                    npc.stow(new net.minecraft.world.item.ItemStack(item, n));
                    taken += n;
                    what.append(what.length() == 0 ? "" : ", ").append(item).append(" x").append(n);
                }
            }
        }
        if (taken > 0) {
            mgr.markDirty();
            com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                    "[Build] {} takes {} from {}'s common store (goods no warehouse chest holds) to get building",
                    npc.getLogName(), what, faction.getName());
        }
        return taken;
    }

    /**
     * Sums each stack's count times the shell units the item is worth for the tier. Debug-creative
     * mimics count as holding an unlimited amount.
     */
    private int shellOwned(com.lannoto.insanitywithothers.common.entity.building.HouseTier t) {
        var inv = npc.getInventory();
        if (npc.isDebugCreative()) return Integer.MAX_VALUE;
        if (inv == null) return 0;
        int n = 0;
        for (int s = 0; s < inv.m_6643_(); s++) {
            var st = inv.m_8020_(s);
            if (!st.m_41619_())
                n += st.m_41613_()
                   * com.lannoto.insanitywithothers.common.entity.building.BuildMaterials
                      .shellUnits(st.m_41720_(), t);
        }
        return n;
    }

    /**
     * The same sum for trim units. It returns 0 at once when the tier has no trim price, before
     * any creative or inventory check.
     */
    private int trimOwned(com.lannoto.insanitywithothers.common.entity.building.HouseTier t) {
        if (com.lannoto.insanitywithothers.common.entity.building.BuildMaterials
                .trimPrice(t) <= 0) return 0;
        if (npc.isDebugCreative()) return Integer.MAX_VALUE;
        var inv = npc.getInventory();
        if (inv == null) return 0;
        int n = 0;
        for (int s = 0; s < inv.m_6643_(); s++) {
            var st = inv.m_8020_(s);
            if (!st.m_41619_())
                n += st.m_41613_()
                   * com.lannoto.insanitywithothers.common.entity.building.BuildMaterials
                      .trimUnits(st.m_41720_(), t);
        }
        return n;
    }

    /**
     * Picks the built, non-wall plot with the lowest tier strictly below the affordable tier,
     * using the town tier for plots with no recorded tier; plots at a negative tier are left
     * alone. For example, with afford at level 2, plots at 0, 1 and 2 give the one at 0. Submerged
     * plots are never picked: each is warned about once per builder and taken off the plan once
     * across all builders.
     */
    private VillagePlan.Plot worstBuilding(VillagePlan plan,
                                                   com.lannoto.insanitywithothers.common.entity.social.Faction faction,
                                                   com.lannoto.insanitywithothers.common.entity.building.HouseTier afford) {
        VillagePlan.Plot worst = null; int worstAt = Integer.MAX_VALUE;
        boolean server = npc.m_9236_() instanceof ServerLevel;
        List<VillagePlan.Plot> drowned = new ArrayList<>();
        for (VillagePlan.Plot p : plan.getPlots()) {
            if (!p.built() || p.type() == BuildingType.WALL_SEGMENT) continue;
            int at = p.tier() >= 0 ? p.tier() : faction.getBuildTier();
            // A plot already at or above the affordable tier cannot be upgraded with what the
            // builder holds.
            if (at < 0 || at >= afford.level) continue;
            if (server && BuilderHelpers.isSubmergedSite((ServerLevel) npc.m_9236_(),
                    p.origin().m_123341_(), p.origin().m_123343_())) {
                if (reportedWet.add(p.origin()))
                    com.lannoto.insanitywithothers.IWOMod.LOGGER.warn(
                            "[Build] {}'s {} at {} stands in water — skipped for upgrades (it would be built swimming)",
                            faction.getName(), p.type(), p.origin().m_123344_());
                drowned.add(p);
                continue;
            }
            if (at < worstAt) { worstAt = at; worst = p; }
        }
        if (server && !drowned.isEmpty()) {
            var fmgr = com.lannoto.insanitywithothers.common.entity.social.FactionManager
                    .get((ServerLevel) npc.m_9236_());
            for (VillagePlan.Plot p : drowned) {
                // The plan drop happens only the first time any builder sees this origin drowned,
                // and the manager is marked dirty only if the plan really removed it.
                if (DROPPED_WET.add(p.origin()) && plan.dropPlot(p.origin())) {
                    fmgr.markDirty();
                    com.lannoto.insanitywithothers.IWOMod.LOGGER.warn(
                            "[Build] {}'s {} at {} is under water and cannot be reached — taken off the town plan so a dry one can be sited. The drowned blocks are left standing",
                            faction.getName(), p.type(), p.origin().m_123344_());
                }
            }
        }
        return worst;
    }

    /**
     * Extra blocks beyond the town radius within which the builder may still start work.
     */
    private static final int NEIGHBOUR_R = 24;

    /** Floor height of a building already started on the plot, or null if nothing player-built stands there. */
    private static Integer begunAt(ServerLevel level,
                                   com.lannoto.insanitywithothers.common.entity.village.VillagePlan.Plot plot) {
        // The footprint is sampled every other column when either side is longer than 9. Each
        // column is scanned upward from 8 below to 8 above the origin for the first player-built
        // block. Interior columns vote for the floor height directly. If only edge columns hold
        // player blocks, their most common height minus one is returned, so a wall base found at y
        // 65 gives a floor of 64.
        BlockPos o = plot.origin();
        int[] span = BuildingGenerator.worldSpanFor(o, plot.type());
        int step = Math.max(span[0], span[1]) > 9 ? 2 : 1;
        java.util.Map<Integer, Integer> inside = new java.util.HashMap<>();
        java.util.Map<Integer, Integer> walls = new java.util.HashMap<>();
        for (int x = 0; x < span[0]; x += step)
            for (int z = 0; z < span[1]; z += step) {
                boolean edge = x == 0 || z == 0 || x >= span[0] - 1 || z >= span[1] - 1;
                for (int y = o.m_123342_() - 8; y <= o.m_123342_() + 8; y++) {
                    BlockState st = level.m_8055_(new BlockPos(o.m_123341_() + x, y, o.m_123343_() + z));
                    if (st.m_60795_() || !BuilderHelpers.isPlayerBuilt(st)) continue;
                    (edge ? walls : inside).merge(y, 1, Integer::sum);
                    break;
                }
            }
        if (!inside.isEmpty()) return commonest(inside);
        if (!walls.isEmpty()) return commonest(walls) - 1;
        return null;
    }

    /**
     * Returns the key with the highest count, preferring the lower key on a tie; for example
     * {64:5, 65:5, 66:2} gives 64. An empty map would give 0, but begunAt only passes maps that
     * hold entries.
     */
    private static int commonest(java.util.Map<Integer, Integer> counts) {
        int best = 0; int n = -1;
        for (var e : counts.entrySet())
            if (e.getValue() > n || e.getValue() == n && e.getKey() < best) {
                best = e.getKey(); n = e.getValue();
            }
        return best;
    }

    /**
     * Samples every other column of the footprint, one block above the origin, and reports water
     * as soon as three sampled cells hold a fluid.
     */
    private static boolean underWater(ServerLevel level,
                                      com.lannoto.insanitywithothers.common.entity.village.VillagePlan.Plot plot) {
        BlockPos o = plot.origin();
        int[] span = BuildingGenerator.worldSpanFor(o, plot.type());
        int wet = 0;
        for (int x = 0; x < span[0]; x += 2)
            for (int z = 0; z < span[1]; z += 2)
                if (!level.m_8055_(o.m_7918_(x, 1, z)).m_60819_().m_76178_()
                        && ++wet >= 3) return true;
        return false;
    }

    private static boolean begun(ServerLevel level,
                                 VillagePlan.Plot plot) {
        return begunAt(level, plot) != null;
    }

    /**
     * Continue check: it keeps the run going while steps remain. When a fresh build first runs out
     * of steps, it counts solid steps not in place plus dry natural blocks left where clearance
     * was planned, and any such count restarts the index at 0 for one more round. Every 20 ticks
     * it also ends the run if the faction's plan no longer lists the plot.
     */
    @Override
    public boolean m_8045_() {
        if (npc.isCaptive()) return false;
        if (planIndex >= plan.size() && !secondRound && !upgrading && !plan.isEmpty()
                && currentPlot != null && npc.m_9236_() instanceof ServerLevel level) {
            secondRound = true;
            int missing = 0;
            // Earthwork steps are left out of this count.
            for (BuildingGenerator.PlaceStep s : plan) {
                if (s.earthwork()) continue;
                if (!s.state().m_60795_()) {
                    if (!inPlace(level, s)) missing++;
                } else {
                    BlockState left = level.m_8055_(s.pos());
                    if (!left.m_60795_() && left.m_60819_().m_76178_()
                            && BuilderHelpers.isNaturalBlock(left)) missing++;
                }
            }
            if (missing > 0) {
                com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                        "[Build] {} goes round the {} once more for {} block(s) it missed",
                        npc.getLogName(), currentPlot != null ? currentPlot.type() : "building",
                        missing);
                planIndex = 0; skipStreak = 0;
                return true;
            }
        }
        if (planIndex >= plan.size()) return false;
        if (!upgrading && currentPlot != null && npc.f_19797_ % 20 == 0
                && npc.m_9236_() instanceof net.minecraft.server.level.ServerLevel lv) {
            var mgr = com.lannoto.insanitywithothers.common.entity.social.FactionManager.get(lv);
            var f = mgr.getFactionOf(npc.m_20148_());
            var vp = f == null ? null : mgr.getVillagePlan(f.getId());
            // The plot is matched by origin, so a plot moved to a new origin by the town counts as
            // let go.
            if (vp != null && vp.getPlots().stream()
                    .noneMatch(p -> p.origin().equals(currentPlot.origin()))) {
                com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                        "[Build] {} stops raising the {} at {} — the town has let go of that plot",
                        npc.getLogName(), currentPlot.type(), currentPlot.origin().m_123344_());
                currentPlot = null;
                return false;
            }
        }
        return true;
    }

    /**
     * Start resets all per-run state, finds where to build, pays the trim, generates the step list
     * and claims the plot. It does nothing when the start check left no plot.
     */
    @Override
    public void m_8056_() {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return;
        if (currentPlot == null) return;
        planIndex    = 0;
        placeTimer   = 0;
        placedThisRun = 0; lastWorkMark = -1; lastWorkAt = level.m_46467_();
        pillarSpotFor = -1;
        standSpotFor = -1; secondRound = false; relocating = 0; longReaches = 0;
        lastPlanIndex = -1; noProgressTicks = 0;
        scaffolds.clear();
        pillar.jumpedFrom = null; pillar.timer = 0;
        BlockPos plot = currentPlot.origin();
        // Resume on the floor of a building already begun here, if any
        Integer floor = upgrading ? null
                : !BuildingGenerator.hasFloor(currentPlot.type()) ? null
                : begunAt(level, currentPlot);
        // When a begun building is found at another height, the plot is moved in the plan to that
        // floor so the new steps line up with the existing blocks. Upgrades keep the recorded
        // origin.
        BlockPos origin = floor == null ? plot
                : new BlockPos(plot.m_123341_(), floor, plot.m_123343_());
        if (!upgrading && !origin.equals(plot)) {
            var owner = com.lannoto.insanitywithothers.common.entity.social.FactionManager
                    .get(level).getFactionOf(npc.m_20148_());
            var vp = owner == null ? null : com.lannoto.insanitywithothers.common.entity.social
                    .FactionManager.get(level).getVillagePlan(owner.getId());
            var moved = vp == null ? null : vp.movePlot(plot, origin);
            if (moved != null) {
                currentPlot = moved;
                com.lannoto.insanitywithothers.common.entity.social.FactionManager
                        .get(level).markDirty();
            }
        }
        builtOrigin     = origin;

        // Trim is paid in full here at the start; shell units are paid block by block through
        // spendUnit.
        HouseTier tier = payTier != null ? payTier : HouseTier.fromLevel(npc.getHouseTier());
        payTier = tier; shellChange = 0;
        consumeUnits(i -> com.lannoto.insanitywithothers.common.entity.building.BuildMaterials
                .trimUnits(i, tier),
                com.lannoto.insanitywithothers.common.entity.building.BuildMaterials
                        .trimPrice(tier));

        // The generator gets the paid tier, a style from owned materials, a random source, desert,
        // cold and forest flags and one shared swamp-or-jungle flag, and it is given the level for
        // ground lookups.
        MimicStyle style = BuildMaterials.ownedStyle(npc, tier);
        BuildingGenerator gen = new BuildingGenerator(tier, style,
                npc.m_217043_(),
                BuildMaterials.isDesertBiome(npc),
                BuildMaterials.isColdBiome(npc),
                BuildMaterials.isForestBiome(npc),
                BuildMaterials.isSwampBiome(npc)
                        || BuildMaterials.isJungleBiome(npc)).withGround(level);
        // The returned list replaces any earlier one, so old steps never carry into a new run.
        plan = gen.generate(currentPlot.type(), origin);

        IWOMod.LOGGER.info("[PlayerMimic] {} is building {} at {} ({} blocks)",
                npc.getLogName(), currentPlot.type(), origin, plan.size());
        // Upgrades claim nothing; a new build stamps its claim with the current tick.
        claimedPlot = upgrading ? null : currentPlot.origin();
        if (claimedPlot != null)
            RAISING.put(claimedPlot, new Claim(npc.m_20148_(), level.m_46467_()));
    }

    /**
     * Removes the claim only while this mimic holds it, so a plot taken over by another builder
     * keeps that builder's claim.
     */
    private void releaseClaim(BlockPos origin) {
        if (origin != null)
            RAISING.computeIfPresent(origin, (k, c) -> c.who().equals(npc.m_20148_()) ? null : c);
    }

    /**
     * Stop runs on every end of a run, finished or not. It always releases the claim, removes
     * scaffold, stops navigation and sets the cooldown; only a finished run does the bookkeeping
     * in between.
     */
    @Override
    public void m_8041_() {
        ServerLevel level = (ServerLevel) npc.m_9236_();
        releaseClaim(claimedPlot); claimedPlot = null;

        // Each tracked position still made of scaffold material is broken without drops.
        for (BlockPos p : scaffolds) {
            if (BuilderHelpers.isScaffoldMaterial(level.m_8055_(p))) {
                level.m_46961_(p, false);
            }
        }
        scaffolds.clear();

        // A run counts as finished only when the index reached the end of a non-empty list with a
        // plot still set. Paths that put a plot down clear currentPlot first, so they skip
        // everything below.
        if (planIndex >= plan.size() && !plan.isEmpty()
                && currentPlot != null && longReaches > 0)
            com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                    "[Build] {} laid {} block(s) of the {} at {} by the long arm — out of reach of any walk or climb",
                    npc.getLogName(), longReaches, currentPlot.type(),
                    currentPlot.origin().m_123344_());

        if (planIndex >= plan.size() && !plan.isEmpty() && currentPlot != null) {
            // The recorded origin is where building actually happened, which may be a resumed
            // floor height.
            BlockPos where = builtOrigin != null ? builtOrigin : currentPlot.origin();
            com.lannoto.insanitywithothers.common.entity.social.FactionManager mgr =
                    com.lannoto.insanitywithothers.common.entity.social.FactionManager.get(level);
            com.lannoto.insanitywithothers.common.entity.social.Faction faction =
                    mgr.getFactionOf(npc.m_20148_());
            if (faction != null) {
                com.lannoto.insanitywithothers.common.entity.village.VillagePlan vp =
                        mgr.getVillagePlan(faction.getId());
                // A plot already marked built is not marked again, unless this run was an upgrade,
                // which re-marks it with the new tier.
                boolean alreadyDone = !upgrading && vp != null && vp.getPlots().stream()
                        .anyMatch(p -> p.built() && p.origin().equals(currentPlot.origin()));
                if (vp != null && !alreadyDone) {
                    vp.markBuilt(currentPlot.origin(), where,
                            payTier == null ? -1 : payTier.level);
                    // Finishing a building paid at a tier above the town's raises the town's tier
                    // to match.
                    if (payTier != null && payTier.level > faction.getBuildTier()) {
                        faction.setBuildTier(payTier.level);
                        IWOMod.LOGGER.info("[Build] {} is now a {} town",
                                faction.getName(), payTier.name());
                    }
                    // Claiming and dirtying happen only when the plan was updated.
                    mgr.stakeClaim(faction);
                    mgr.markDirty();
                }
            }
            IWOMod.LOGGER.info("[PlayerMimic] Finished {} {} at {} in {}",
                    upgrading ? "rebuilding" : "building",
                    currentPlot.type(), where, payTier == null ? "?" : payTier.name());
            // The finished building is then registered with the atlas, given signs, a door banner
            // and a walkable way in from the town square.
            com.lannoto.insanitywithothers.common.entity.building.BuildingAtlas
                    .get(level).forPlot(level, where, currentPlot.type());
            com.lannoto.insanitywithothers.common.entity.village.BuildingSigns
                    .placeFor(level, currentPlot.type(), where);
            var builderFaction = com.lannoto.insanitywithothers.common.entity.social
                    .FactionManager.get(level).getFactionOf(npc.m_20148_());
            if (builderFaction != null) {
                com.lannoto.insanitywithothers.common.entity.village.FactionBannerPlacer
                        .placeDoorBanner(level, builderFaction, currentPlot.type(), where);
                layWayIn(level, builderFaction, where, currentPlot.type());
            }
            if (currentPlot.type() == BuildingType.GATE_HOUSE) {
                var f = builderFaction;
                if (f != null) {
                    com.lannoto.insanitywithothers.common.entity.social
                            .FactionManager.get(level).ensureCityName(f, new java.util.Random());
                    // The city sign goes one block up and one block along x from the built origin.
                    BlockPos signPos = where.m_6630_(1).m_7918_(1, 0, 0);
                    com.lannoto.insanitywithothers.common.entity.village.FactionSignPlacer
                            .placeCitySign(level, signPos, f);
                }
            }
        }
        // Navigation stops and the start check waits out BUILD_COOLDOWN, whether or not the run
        // finished.
        npc.m_21573_().m_26573_();
        cooldown = BUILD_COOLDOWN;
    }

    /**
     * Finds the town whose plan holds the finished plot, then mends the walk from its square to
     * this building's door. It also mends the walk to up to four of the nearest other built,
     * floored plots within 24 blocks. Buildings without a floor, or plots found in no town, get
     * nothing.
     */
    private void layWayIn(ServerLevel level,
                           com.lannoto.insanitywithothers.common.entity.social.Faction f,
                           BlockPos where,
                           com.lannoto.insanitywithothers.common.entity.village.BuildingType type) {
        if (!BuildingGenerator.hasFloor(type)) return;
        com.lannoto.insanitywithothers.common.entity.social.Towns.Town town = null;
        for (var t : com.lannoto.insanitywithothers.common.entity.social.Towns.of(level, f))
            if (t.plan().getPlots().stream().anyMatch(p -> p.origin().equals(where))) {
                town = t; break;
            }
        if (town == null) return;
        BlockPos sq = com.lannoto.insanitywithothers.common.entity.village
                .TownReach.square(level, town.centre());
        wayInFor(level, sq, where, type, "finished the");
        // Also re-check the way in to the nearest few built neighbours
        town.plan().getPlots().stream()
                .filter(p -> p.built() && !p.origin().equals(where)
                        && BuildingGenerator.hasFloor(p.type())
                        && horizDistSq(p.origin(), where) <= 24.0 * 24.0)
                .sorted(Comparator.comparingDouble(p -> horizDistSq(p.origin(), where)))
                .limit(4)
                .forEach(p -> wayInFor(level, sq, p.origin(), p.type(),
                        "walked again the neighbouring"));
    }

    /**
     * Asks TownReach to mend the walk from the square to the door of the building at the given
     * origin. It logs only when a mend was made, stating whether the door is reached now or where
     * the walk still falls short, and why.
     */
    private void wayInFor(ServerLevel level, BlockPos sq, BlockPos at,
                          com.lannoto.insanitywithothers.common.entity.village.BuildingType type,
                          String what) {
        int[] span = BuildingGenerator.worldSpanFor(at, type);
        var way = com.lannoto.insanitywithothers.common.entity.village.TownReach
                .makeWayIn(level, sq, at, span, type);
        if (way.mend() == null) return;
        com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                "[Build] {} {} {} at {}, whose door {} could not be walked to from the square — laid {}, cut {}: {}",
                npc.getLogName(), what, type, at.m_123344_(),
                way.before().door().m_123344_(), way.mend().laid(), way.mend().cut(),
                way.after().door_ok() ? "the square reaches it now"
                        : "still " + com.lannoto.insanitywithothers.common.entity.village
                                .TownReach.shortOf(way.after().stopDoor(),
                                        way.after().doorstep())
                          + (way.mend().why() == null ? "" : " (" + way.mend().why() + ")"));
    }

    /**
     * Each tick does at most one kind of work, tried in this order: take down scaffold when done,
     * pass over steps already in place, clear cells nearby, do earthwork in batches, head for a
     * climb spot, head for a stand spot, walk toward the target, climb on scaffold, remove
     * scaffold, or lay the block from where the builder stands. A watchdog skips or abandons steps
     * that stay out of reach.
     */
    @Override
    public void m_8037_() {
        ServerLevel level = (ServerLevel) npc.m_9236_();
        // The claim is restamped at most every 40 ticks, well inside the 200-tick freshness
        // window, and a missing claim is put back. A claim now held by another builder is left
        // alone.
        if (claimedPlot != null) {
            var c = RAISING.get(claimedPlot);
            if (c == null || c.who().equals(npc.m_20148_())
                    && level.m_46467_() - c.at() >= 40L)
                RAISING.put(claimedPlot, new Claim(npc.m_20148_(), level.m_46467_()));
        }
        // Any placed block or scaffold change counts as recent work
        int mark = placedThisRun * 4096 + scaffolds.size();
        // For example, 3 placed blocks and 2 scaffolds give a mark of 12290. While the mark has
        // changed within the last 200 ticks, escapes are held for another 20 ticks.
        if (mark != lastWorkMark) { lastWorkMark = mark; lastWorkAt = level.m_46467_(); }
        if (level.m_46467_() - lastWorkAt < 200L)
            npc.holdEscapesForBuild(20);
        BuilderHelpers.openNearbyDoors(level, npc, 2);
        // Once every step is done, leftover scaffold is taken down before anything else.
        if (!scaffolds.isEmpty() && planIndex >= plan.size()) {
            tickRemoveScaffold(level); return;
        }
        if (planIndex >= plan.size()) return;

        // Distances to the step are squared block distances from the builder's block position.
        BlockPos stepAt = plan.get(planIndex).pos();
        double toStep = npc.m_20183_().m_123331_(stepAt);
        // The watchdog resets on a new step or when the builder gets at least 0.9 closer in
        // squared distance; after 160 ticks without either, it acts.
        if (planIndex != lastPlanIndex) {
            lastPlanIndex = planIndex; noProgressTicks = 0; bestToStep = toStep;
        } else if (toStep < bestToStep - 0.9) {
            bestToStep = toStep; noProgressTicks = 0;
        } else if (++noProgressTicks > 160) {
            noProgressTicks = 0;
            // A step more than 24 blocks away across is not skipped; it counts a far stall
            // instead, and the sixth in a row puts the plot down with a cooldown.
            if (horizDistSq(npc.m_20183_(), stepAt) > (double) FAR_STEP * FAR_STEP) {
                if (++farStalls >= FAR_STALL_LIMIT) {
                    IWOMod.LOGGER.info(
                            "[Build] {} has not got nearer the {} at {} ({} blocks off, from {}) — putting the plot down for now",
                            npc.getLogName(), currentPlot.type(),
                            currentPlot.origin().m_123344_(),
                            (int) Math.sqrt(horizDistSq(npc.m_20183_(), stepAt)),
                            npc.m_20183_().m_123344_());
                    farStalls = 0; cooldown = BUILD_COOLDOWN;
                    releaseClaim(claimedPlot); claimedPlot = null;
                    currentPlot = null;
                    planIndex = plan.size();
                }
                return;
            }
            farStalls = 0;
            // Near the step, one long-reach attempt comes before skipping it.
            if (reachAndLay(level, plan.get(planIndex))) {
                longReaches++;
                planIndex++; skipStreak = 0; placedThisRun++;
                npc.m_21573_().m_26573_();
                return;
            }
            var missed = plan.get(planIndex);
            BlockPos at = npc.m_20183_();
            IWOMod.LOGGER.info(
                    "[Build] {} skips step {}/{}: {} at {} ({} up, {} across) not reached from {}{}{}{}",
                    npc.getLogName(),
                    planIndex, plan.size(),
                    missed.state().m_60795_() ? "clearance"
                            : missed.state().m_60734_().m_49954_().getString(),
                    missed.pos().m_123344_(),
                    missed.pos().m_123342_() - at.m_123342_(),
                    (int) Math.sqrt(horizDistSq(at, missed.pos())),
                    at.m_123344_(),
                    missed.earthwork() ? " [earthwork]" : "",
                    pillarSpotFor == planIndex
                            ? (pillarSpot != null
                                    ? " — climb spot " + pillarSpot.m_123344_()
                                    : " — no column to climb beside it") : "",
                    standSpotFor == planIndex
                            ? (standSpot != null
                                    ? " — stand spot " + standSpot.m_123344_()
                                    : " — nowhere to stand beside it") : "");
            // The skipped step is simply passed over; the missed-block round may come back to it
            // later.
            planIndex++;
            npc.m_21573_().m_26573_();
            // After six skips in a row on a new build that is nearly done, the build is called
            // finished and the missed-block round is turned off, so stop records it as built.
            if (++skipStreak >= SKIP_LIMIT && !upgrading && nearlyDone(level)) {
                com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                        "[Build] {} calls the {} at {} finished — {} block(s) it cannot get at are left as they are",
                        npc.getLogName(), currentPlot.type(),
                        currentPlot.origin().m_123344_(), missingCount);
                secondRound = true;
                skipStreak = 0;
                planIndex = plan.size();
                return;
            }
            // Otherwise six skips in a row put the plot down. If this run placed nothing while
            // within 20 blocks of the plot, its give-up count grows, and the third such give-up
            // relocates the plot through TownReach. The count is only touched when the other
            // conditions hold.
            if (skipStreak >= SKIP_LIMIT) {
                IWOMod.LOGGER.warn(
                        "[Build] {} skipped {} block(s) in a row without placing one — the rest of this build is out of reach from {}; putting the plot down",
                        npc.getLogName(), skipStreak, npc.m_20183_().m_123344_());
                skipStreak = 0; cooldown = BUILD_COOLDOWN;
                if (!upgrading && currentPlot != null && placedThisRun == 0
                        && horizDistSq(npc.m_20183_(), currentPlot.origin()) <= 20.0 * 20.0
                        && PUT_DOWN.merge(currentPlot.origin(), 1, Integer::sum) >= GIVE_UP_LIMIT) {
                    PUT_DOWN.remove(currentPlot.origin());
                    var mgr = FactionManager.get(level);
                    var f = mgr.getFactionOf(npc.m_20148_());
                    var vp = f == null ? null : mgr.getVillagePlan(f.getId());
                    if (vp != null) {
                        String what = com.lannoto.insanitywithothers.common.entity.village
                                .TownReach.relocate(level, f, vp, currentPlot,
                                        vp.getCenter() != null ? vp.getCenter() : npc.m_20183_());
                        IWOMod.LOGGER.warn(
                                "[Build] {} could not reach the {} at {} {} times — {}",
                                npc.getLogName(), currentPlot.type(),
                                currentPlot.origin().m_123344_(), GIVE_UP_LIMIT, what);
                    }
                }
                releaseClaim(claimedPlot); claimedPlot = null;
                currentPlot = null;
                planIndex = plan.size();
            }
            return;
        }

        // Up to 64 steps already in place are passed over per tick. If any were, the tick ends
        // there and work resumes on the next tick.
        int already = 0;
        while (planIndex < plan.size() && already < 64
                && inPlace(level, plan.get(planIndex))) { planIndex++; already++; }
        if (planIndex >= plan.size()) return;
        if (already > 0) { skipStreak = 0; return; }
        BuildingGenerator.PlaceStep step = plan.get(planIndex);
        BlockPos target = step.pos();
        int relY = target.m_123342_() - npc.m_20183_().m_123342_();

        // Clearance steps within 8 up, 3 down and 6 across are done from where the builder stands,
        // one per scaled place interval, without walking.
        if (step.state().m_60795_() && !step.earthwork() && relY <= 8 && relY >= -3
                && horizDistSq(npc.m_20183_(), target) <= (double) LONG_REACH_ACROSS * LONG_REACH_ACROSS) {
            npc.m_21563_().m_24946_(target.m_123341_() + 0.5, target.m_123342_() + 0.5,
                    target.m_123343_() + 0.5);
            if (++placeTimer < npc.scaleWorkTicks(PLACE_INTERVAL)) return;
            placeTimer = 0;
            if (reachAndLay(level, step)) {
                planIndex++; placedThisRun++; skipStreak = 0; return;
            }
        }

        // Earthwork within 6 blocks across is done in batches of up to 12 consecutive earthwork
        // steps per tick, stopping at the first step that is not earthwork or is too far. Each
        // batch shows one swing and costs no material.
        if (step.earthwork() && horizDistSq(npc.m_20183_(), target) <= (double) LONG_REACH_ACROSS * LONG_REACH_ACROSS) {
            {
                int done = 0;
                while (planIndex < plan.size() && done < 12) {
                    var s = plan.get(planIndex);
                    if (!s.earthwork()
                            || horizDistSq(npc.m_20183_(), s.pos()) > (double) LONG_REACH_ACROSS * LONG_REACH_ACROSS) break;
                    placeEarth(level, s);
                    planIndex++; done++;
                }
                if (done > 0) { sendSwing(level); skipStreak = 0;
                placedThisRun += done; }
                return;
            }
        }

        // After a stalled climb, the builder heads for the new climb spot for up to 60 ticks.
        // Within 0.4 blocks it stops, within 2.5 blocks it steps there by move control, and
        // farther away it paths there.
        if (relocating > 0 && pillarSpot != null) {
            relocating--;
            double rx = pillarSpot.m_123341_() + 0.5 - npc.m_20185_();
            double rz = pillarSpot.m_123343_() + 0.5 - npc.m_20189_();
            if (rx * rx + rz * rz < 0.16) { relocating = 0; }
            else if (rx * rx + rz * rz < 6.25) {
                npc.m_21573_().m_26573_();
                npc.m_21566_().m_6849_(pillarSpot.m_123341_() + 0.5, pillarSpot.m_123342_(),
                        pillarSpot.m_123343_() + 0.5, 1.0);
                return;
            } else {
                npc.m_21573_().m_26519_(pillarSpot.m_123341_() + 0.5, pillarSpot.m_123342_(),
                        pillarSpot.m_123343_() + 0.5, 1.0);
                return;
            }
        }

        // For a target more than 4 blocks across and more than 3 up, a column to climb beside it
        // is found. The search is redone when the step changes or after 60 ticks.
        double horizSq = horizDistSq(npc.m_20183_(), target);
        if (horizSq > REACH_SQ && relY > REACH_UP) {
            if (pillarSpotFor != planIndex || level.m_46467_() - spotAt > 60L) {
                pillarSpotFor = planIndex; spotAt = level.m_46467_();
                pillarSpot = reachable(pillarSpots(level, target, npc.m_20183_()));
            }
            if (pillarSpot != null) {
                double sx = pillarSpot.m_123341_() + 0.5 - npc.m_20185_();
                double sz = pillarSpot.m_123343_() + 0.5 - npc.m_20189_();
                // When close to the spot and within 1.5 blocks of its height, the builder moves
                // there directly instead of pathing.
                if (sx * sx + sz * sz < 6.25 && Math.abs(npc.m_20186_() - pillarSpot.m_123342_()) < 1.5) {
                    npc.m_21573_().m_26573_();
                    npc.m_21566_().m_6849_(pillarSpot.m_123341_() + 0.5, pillarSpot.m_123342_(),
                            pillarSpot.m_123343_() + 0.5, 1.0);
                } else {
                    npc.m_21573_().m_26519_(pillarSpot.m_123341_() + 0.5, pillarSpot.m_123342_(),
                            pillarSpot.m_123343_() + 0.5, 1.0);
                }
                npc.m_21563_().m_24946_(target.m_123341_() + 0.5, target.m_123342_() + 0.5,
                        target.m_123343_() + 0.5);
                return;
            }
        }

        // Otherwise, for steps that are not earthwork, the builder looks for a standing cell
        // within 2 blocks of the target and at most 2 above or below it.
        if (horizSq > REACH_SQ && !step.earthwork()) {
            if (standSpotFor != planIndex || level.m_46467_() - spotAt > 60L) {
                standSpotFor = planIndex; spotAt = level.m_46467_();
                standSpot = reachable(standSpots(level, target, npc.m_20183_()));
            }
            if (standSpot != null) {
                double sx = standSpot.m_123341_() + 0.5 - npc.m_20185_();
                double sz = standSpot.m_123343_() + 0.5 - npc.m_20189_();
                if (sx * sx + sz * sz < 6.25 && Math.abs(npc.m_20186_() - standSpot.m_123342_()) < 1.5) {
                    npc.m_21573_().m_26573_();
                    npc.m_21566_().m_6849_(standSpot.m_123341_() + 0.5, standSpot.m_123342_(),
                            standSpot.m_123343_() + 0.5, 1.0);
                } else {
                    npc.m_21573_().m_26519_(standSpot.m_123341_() + 0.5, standSpot.m_123342_(),
                            standSpot.m_123343_() + 0.5, 1.0);
                }
                npc.m_21563_().m_24946_(target.m_123341_() + 0.5, target.m_123342_() + 0.5,
                        target.m_123343_() + 0.5);
                return;
            }
        }
        // With no spot found, the builder walks toward the target column. Earthwork is approached
        // at floor level just above the built origin; other steps are approached at the builder's
        // own height.
        if (horizSq > REACH_SQ) {
            int walkY = (step.earthwork() && builtOrigin != null)
                    ? builtOrigin.m_123342_() + 1 : npc.m_20183_().m_123342_();
            npc.m_21573_().m_26519_(target.m_123341_() + 0.5, walkY, target.m_123343_() + 0.5, 1.0);
            npc.m_21563_().m_24946_(target.m_123341_() + 0.5, target.m_123342_() + 0.5,
                    target.m_123343_() + 0.5);
            return;
        }
        // Within reach across but more than 3 up, the builder pillars up on scaffold. A jump already
        // taken is followed to its landing, though rising may bring the target within reach.
        if (relY > REACH_UP || pillar.jumpedFrom != null) {
            tickScaffold(level, target);
            return;
        }
        // Once the target is at or below the builder's feet, leftover climbing scaffold comes down
        // before placing.
        if (!scaffolds.isEmpty() && relY <= 0) {
            tickRemoveScaffold(level);
            return;
        }

        // In reach: the builder stops, looks at the target and waits out the place interval.
        npc.m_21573_().m_26573_();
        npc.m_21563_().m_24946_(target.m_123341_() + 0.5, target.m_123342_() + 0.5, target.m_123343_() + 0.5);

        if (++placeTimer < npc.scaleWorkTicks(PLACE_INTERVAL)) return;
        placeTimer = 0;
        // Once the interval has elapsed, this counts as work, which resets the skip streak.
        skipStreak = 0; placedThisRun++;

        // The block already in the cell is broken if it is in the way. That means the upgrade may
        // replace it (no block entity and not protected), or it is a clearable obstacle, or the
        // step is a clearance and the cell holds dry natural ground. Protected blocks are never
        // broken.
        BlockState existing = level.m_8055_(target);
        boolean replacing = upgrading && level.m_7702_(target) == null
                && !BuilderHelpers.isProtectedBlock(existing);
        if (!existing.m_60795_()
                && (replacing
                    || BuilderHelpers.isClearableObstacle(existing)
                    || (step.state().m_60795_() && existing.m_60819_().m_76178_()
                        && BuilderHelpers.isNaturalBlock(existing)))
                && !BuilderHelpers.isProtectedBlock(existing)) {
            level.m_46961_(target, false);
            existing = level.m_8055_(target);
        }

        // A clearance step is done once its cell has been broken or was already empty.
        if (step.state().m_60795_()) {
            planIndex++;
            placeTimer = 0;
            return;
        }

        // A block with collision can't go into a cell another living entity occupies, so the
        // builder waits. If the builder itself stands there, it steps to a free side cell with
        // floor beneath. The exception is a block going exactly at its feet with two cells of
        // headroom, where it is lifted one block to stand on the new block.
        if (!step.state().m_60812_(level, target).m_83281_()) {
            AABB cell = new AABB(target);
            boolean mine = npc.m_20191_().m_82381_(cell);
            boolean other = !level.m_6443_(LivingEntity.class, cell,
                    e -> e != npc && e.m_6084_()).isEmpty();

            if (other) {
                placeTimer = 0;
                return;
            }
            if (mine) {
                // Step aside unless the block goes right under our feet with headroom to hop up onto it
                BlockPos feet = npc.m_20183_();
                if (!target.equals(feet)
                        || !level.m_8055_(target.m_7494_()).m_60795_()
                        || !level.m_8055_(target.m_6630_(2)).m_60795_()) {
                    for (Direction d : Direction.Plane.HORIZONTAL) {
                        BlockPos side = feet.m_121945_(d);
                        if (side.equals(target)) continue;
                        if (level.m_8055_(side).m_60795_()
                                && level.m_8055_(side.m_7494_()).m_60795_()
                                && !level.m_8055_(side.m_7495_())
                                        .m_60812_(level, side.m_7495_()).m_83281_()) {
                            npc.m_21573_().m_26519_(side.m_123341_() + 0.5,
                                    side.m_123342_(), side.m_123343_() + 0.5, 1.0);
                            break;
                        }
                    }
                    placeTimer = 0;
                    return;
                }
                npc.m_6034_(npc.m_20185_(), target.m_123342_() + 1.0, npc.m_20189_());
            }
        }

        // Placement only happens into an empty or replaceable cell; otherwise the step is passed
        // over with the cell as it is. Flag 3 updates neighbours and notifies clients.
        if (existing.m_60795_() || existing.m_247087_()) {
            sendSwing(level);
            level.m_5594_(null, target, step.state().m_60827_().m_56777_(),
                    SoundSource.BLOCKS, 1.0f, step.state().m_60827_().m_56774_());
            level.m_7731_(target, step.state(), 3);
            // Traits may skip the charge or charge a second unit.
            if (!npc.traitSavesBlock()) {
                spendUnit();
                if (npc.traitWastesBlock()) spendUnit();
            }
        }
        planIndex++;
    }

    /**
     * Applies one earthwork step without walking, leaving cells with a block entity or a protected
     * block alone. Digging breaks only dry natural blocks. Filling places into empty or
     * replaceable cells, or over one particular existing block kind when the step asks for one
     * particular other kind, and charges no material.
     */
    private void placeEarth(ServerLevel level, BuildingGenerator.PlaceStep s) {
        BlockPos p = s.pos();
        BlockState now = level.m_8055_(p);
        if (level.m_7702_(p) != null || BuilderHelpers.isProtectedBlock(now)) return;
        if (s.state().m_60795_()) {
            if (now.m_60795_()) return;
            if (BuilderHelpers.isNaturalBlock(now) && now.m_60819_().m_76178_())
                level.m_46961_(p, false);
            return;
        }
        // The exact planned state already in place needs nothing.
        if (now == s.state()) return;
        if (now.m_60795_() || now.m_247087_()
                || (now.m_60713_(net.minecraft.world.level.block.Blocks.f_50493_)
                    && s.state().m_60713_(net.minecraft.world.level.block.Blocks.f_50440_)))
            level.m_7731_(p, s.state(), 3);
    }

    /**
     * Charges one block of shell material; without a paid tier it takes one stone instead. An item
     * worth several units is taken whole and its extra units are kept in shellChange. For example,
     * an item worth 4 pays for this block and the next three.
     */
    private void spendUnit() {
        if (npc.isDebugCreative()) return;
        if (payTier == null) { npc.consumeStone(1); return; }
        // Leftover units from an item worth more than one block are spent first
        if (shellChange > 0) { shellChange--; return; }
        int got = consumeUnits(i -> com.lannoto.insanitywithothers.common.entity.building
                .BuildMaterials.shellUnits(i, payTier), 1);
        if (got > 1) shellChange = got - 1;
    }

    /** Takes items worth at least {@code units}, single-unit items first; returns the units taken. */
    private int consumeUnits(java.util.function.ToIntFunction<net.minecraft.world.item.Item> worth,
                             int units) {
        // Two passes: the first takes only items worth exactly one unit, and the second the rest,
        // each rounded up to whole items. For example, 5 units with 3 one-unit items and a stack
        // of items worth 4: the first pass takes 3, the second takes (5-3+3)/4 = 1 item, and 7
        // units are returned. It returns fewer than asked when the inventory runs short.
        if (units <= 0 || npc.isDebugCreative()) return 0;
        com.lannoto.insanitywithothers.common.entity.MimicInventory inv = npc.getInventory();
        if (inv == null) return 0;
        int taken = 0;
        for (int pass = 0; pass < 2 && taken < units; pass++)
            for (int s = 0; s < inv.m_6643_() && taken < units; s++) {
                net.minecraft.world.item.ItemStack st = inv.m_8020_(s);
                if (st.m_41619_()) continue;
                int w = worth.applyAsInt(st.m_41720_());
                // Items worth nothing for this purpose are skipped in both passes.
                if (w <= 0 || (pass == 0) != (w == 1)) continue;
                int need = (units - taken + w - 1) / w;
                int take = Math.min(need, st.m_41613_());
                st.m_41774_(take);
                // An emptied slot is set to the empty stack.
                if (st.m_41619_()) inv.m_6836_(s, net.minecraft.world.item.ItemStack.f_41583_);
                taken += take * w;
            }
        // The inventory is marked changed even when nothing was taken.
        inv.m_6596_();
        return taken;
    }

    /**
     * Missing solid blocks found by the last nearlyDone call, used in the finish log.
     */
    private int missingCount = 0;

    /**
     * Lays one step from where the builder stands, within 3 below, 8 above and 6 across. It
     * returns false only when out of that range, or when a colliding block would go into a cell
     * holding a living entity, including the builder. Every other case returns true and counts the
     * step as done, even an occupied cell left as it was. Guarded cells, with a block entity or a
     * protected block, are never broken.
     */
    private boolean reachAndLay(ServerLevel level, BuildingGenerator.PlaceStep s) {
        BlockPos at = npc.m_20183_();
        BlockPos p = s.pos();
        int dy = p.m_123342_() - at.m_123342_();
        if (dy < -3 || dy > LONG_REACH_UP
                || horizDistSq(at, p) > (double) LONG_REACH_ACROSS * LONG_REACH_ACROSS)
            return false;
        if (s.earthwork()) { placeEarth(level, s); return true; }
        BlockState now = level.m_8055_(p);
        boolean guarded = level.m_7702_(p) != null || BuilderHelpers.isProtectedBlock(now);
        if (s.state().m_60795_()) {
            if (!now.m_60795_() && !guarded
                    && now.m_60819_().m_76178_()
                    && BuilderHelpers.isNaturalBlock(now)) level.m_46961_(p, false);
            return true;
        }
        if (!now.m_60795_() && !guarded && BuilderHelpers.isClearableObstacle(now)) {
            level.m_46961_(p, false); now = level.m_8055_(p);
        }
        // A cell still holding something that is not replaceable is left as it is, yet the step
        // still counts as done.
        if (!now.m_60795_() && !now.m_247087_()) return true;
        if (!s.state().m_60812_(level, p).m_83281_()
                && !level.m_6443_(LivingEntity.class, new AABB(p),
                        e -> e.m_6084_()).isEmpty()) return false;
        sendSwing(level);
        level.m_5594_(null, p, s.state().m_60827_().m_56777_(),
                SoundSource.BLOCKS, 1.0f, s.state().m_60827_().m_56774_());
        level.m_7731_(p, s.state(), 3);
        if (!npc.traitSavesBlock()) {
            spendUnit();
            if (npc.traitWastesBlock()) spendUnit();
        }
        return true;
    }

    /**
     * Counts solid, non-earthwork steps that are not in place. The build is nearly done when at
     * most the larger of 8 and a twentieth of them are missing: 400 solid steps allow 20 missing,
     * 100 allow 8. A list with no solid steps is never nearly done.
     */
    private boolean nearlyDone(ServerLevel level) {
        int solid = 0, missing = 0;
        for (BuildingGenerator.PlaceStep s : plan) {
            if (s.earthwork() || s.state().m_60795_()) continue;
            solid++;
            if (!inPlace(level, s)) missing++;
        }
        missingCount = missing;
        return solid > 0 && missing <= Math.max(8, solid / 20);
    }

    /**
     * A clearance step is done when its cell is empty, or for earthwork when it holds anything not
     * natural. An earthwork fill is done on a dry cell with collision, and a solid step when the
     * planned block kind is there. Outside upgrades, any other solid, non-replaceable block that
     * is not an obstacle also counts, so the builder builds around what stands there; upgrades
     * insist on the planned kind.
     */
    private boolean inPlace(ServerLevel level, BuildingGenerator.PlaceStep s) {
        BlockState now = level.m_8055_(s.pos());
        if (s.state().m_60795_())
            return now.m_60795_()
                    || (s.earthwork() && !BuilderHelpers.isNaturalBlock(now));
        if (s.earthwork())
            return now.m_60819_().m_76178_()
                    && !now.m_60812_(level, s.pos()).m_83281_();
        if (now.m_60713_(s.state().m_60734_())) return true;
        return !upgrading && !now.m_60795_()
                && !now.m_247087_()
                && !BuilderHelpers.isClearableObstacle(now);
    }

    /**
     * Finds candidate climb columns within 2 blocks of the target, leaving out the target's own
     * column. Each column's ground is the first dry floor with collision found scanning down from
     * the target's height to 6 below the builder; a floor whose shape rises above one block rules
     * the column out. The stand cell must be at most one above the builder, and the column clear
     * and dry up to one above the height 3 below the target.
     */
    private static List<BlockPos> pillarSpots(ServerLevel level, BlockPos target, BlockPos from) {
        List<BlockPos> all = new ArrayList<>();
        for (int dx = -2; dx <= 2; dx++)
            for (int dz = -2; dz <= 2; dz++) {
                if (dx == 0 && dz == 0) continue;
                int x = target.m_123341_() + dx, z = target.m_123343_() + dz;
                BlockPos stand = null;
                for (int y = target.m_123342_(); y >= from.m_123342_() - 6; y--) {
                    BlockPos floor = new BlockPos(x, y - 1, z);
                    BlockState f = level.m_8055_(floor);
                    if (f.m_60812_(level, floor).m_83281_() || !f.m_60819_().m_76178_()) continue;
                    if (f.m_60812_(level, floor).m_83297_(Direction.Axis.Y) > 1.0) break;
                    stand = new BlockPos(x, y, z); break;
                }
                if (stand == null || stand.m_123342_() > from.m_123342_() + 1) continue;
                boolean clear = true;
                int top = Math.max(stand.m_123342_(), target.m_123342_() - REACH_UP) + 1;
                for (int y = stand.m_123342_(); y <= top && clear; y++) {
                    BlockPos p = new BlockPos(x, y, z);
                    if (!level.m_8055_(p).m_60812_(level, p).m_83281_()
                            || !level.m_8055_(p).m_60819_().m_76178_()) clear = false;
                }
                if (clear) all.add(stand);
            }
        // Sorted nearest first by squared distance from the builder.
        all.sort(java.util.Comparator.comparingDouble(from::m_123331_));
        return all;
    }

    /**
     * Finds standing cells within 2 blocks across of the target and at most 2 above or below it.
     * Each needs a dry floor with collision no taller than one block, and two empty cells for body
     * and head, the lower one dry. Sorted nearest to the builder first.
     */
    private static List<BlockPos> standSpots(ServerLevel level, BlockPos target, BlockPos from) {
        List<BlockPos> all = new ArrayList<>();
        for (int dx = -2; dx <= 2; dx++)
            for (int dz = -2; dz <= 2; dz++) {
                if (dx == 0 && dz == 0) continue;
                for (int dy = -REACH_UP + 1; dy <= REACH_UP - 1; dy++) {
                    BlockPos s = target.m_7918_(dx, dy, dz);
                    BlockPos floor = s.m_7495_();
                    BlockState f = level.m_8055_(floor);
                    if (!f.m_60812_(level, floor).m_83281_() && f.m_60819_().m_76178_()
                            && !(f.m_60812_(level, floor).m_83297_(Direction.Axis.Y) > 1.0)
                            && level.m_8055_(s).m_60812_(level, s).m_83281_()
                            && level.m_8055_(s.m_7494_()).m_60812_(level, s.m_7494_()).m_83281_()
                            && level.m_8055_(s).m_60819_().m_76178_()) all.add(s);
                }
            }
        all.sort(java.util.Comparator.comparingDouble(from::m_123331_));
        return all;
    }

    /**
     * Returns the first of the four nearest spots that a computed path can reach, else the nearest
     * spot, so a spot is chosen even when no path works. It returns null only for an empty list.
     */
    private BlockPos reachable(List<BlockPos> spots) {
        if (spots.isEmpty()) return null;
        for (int i = 0; i < Math.min(4, spots.size()); i++) {
            var p = npc.m_21573_().m_7864_(spots.get(i), 0);
            if (p != null && p.m_77403_()) return spots.get(i);
        }
        return spots.get(0);
    }

    /**
     * Advances the pillar climb through BuilderHelpers. When the helper reports the climb stuck or
     * going nowhere, the climb state is reset and a new climb column is sought away from the
     * current one, and the builder relocates there for up to 60 ticks. With no column at all, it
     * tries the long reach on the current step instead.
     */
    private void tickScaffold(ServerLevel level, BlockPos target) {
        BuilderHelpers.tickPillarClimb(level, npc, pillar, scaffolds, 8);
        if (BuilderHelpers.climbIsStuckBlocked(pillar)
                || BuilderHelpers.climbIsGoingNowhere(pillar)) {
            pillar.jumpedFrom = null; pillar.blockedAttempts = 0; pillar.noRiseCycles = 0;
            BlockPos here = npc.m_20183_();
            List<BlockPos> spots = pillarSpots(level, target, here);
            spots.removeIf(s -> s.m_123341_() == here.m_123341_()
                    && s.m_123343_() == here.m_123343_());
            BlockPos next = reachable(spots);
            if (next != null) {
                pillarSpot = next; pillarSpotFor = planIndex;
                spotAt = level.m_46467_(); relocating = 60;
                IWOMod.LOGGER.info(
                        "[Build] {} cannot climb at {} toward {} — moving the climb to {}",
                        npc.getLogName(), here.m_123344_(), target.m_123344_(),
                        next.m_123344_());
            } else if (planIndex < plan.size()
                    && reachAndLay(level, plan.get(planIndex))) {
                longReaches++;
                planIndex++; placedThisRun++; skipStreak = 0;
            }
        }
    }

    /**
     * Breaks one scaffold block every 10 ticks, lowest first. A position that no longer holds
     * scaffold material is just dropped from the list.
     */
    private void tickRemoveScaffold(ServerLevel level) {
        scaffoldTimer++;
        if (scaffoldTimer < 10) return;
        scaffoldTimer = 0;
        if (scaffolds.isEmpty()) return;
        scaffolds.sort(Comparator.comparingInt(Vec3i::m_123342_));
        BlockPos lowest = scaffolds.remove(0);
        if (BuilderHelpers.isScaffoldMaterial(level.m_8055_(lowest))) {
            level.m_46961_(lowest, false);
        }
    }

    /**
     * Squared distance in the x-z plane, ignoring height.
     */
    private static double horizDistSq(BlockPos a, BlockPos b) {
        double dx = a.m_123341_() - b.m_123341_();
        double dz = a.m_123343_() - b.m_123343_();
        return dx * dx + dz * dz;
    }

    /**
     * Sends the arm-swing animation to players in the same level within 64 blocks (4096 squared),
     * since blocks placed through the level show no swing of their own.
     */
    private void sendSwing(ServerLevel level) {
        net.minecraft.network.protocol.game.ClientboundAnimatePacket pkt =
                new net.minecraft.network.protocol.game.ClientboundAnimatePacket(npc, 0);
        for (net.minecraft.server.level.ServerPlayer sp :
                level.m_7654_().m_6846_().m_11314_())
            if (sp.m_9236_() == level && sp.m_20280_(npc) < 4096.0)
                sp.f_8906_.m_9829_(pkt);
    }

    /**
     * Counts day time at or past 12541 within a 24000-tick day as night; the day time is taken
     * modulo the day length so it works on any day.
     */
    private boolean isNight(ServerLevel level) {
        return (level.m_46468_() % 24000L) >= 12541;
    }
}
