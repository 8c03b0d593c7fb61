package com.lannoto.insanitywithothers.common.entity.goals;

import com.mojang.datafixers.util.Pair;
import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.debug.MimicDebug;
import com.lannoto.insanitywithothers.common.entity.MimicInventory;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.BuildDecisions;
import com.lannoto.insanitywithothers.common.entity.building.BuildMaterials;
import com.lannoto.insanitywithothers.common.entity.building.BuildProvisioner;
import com.lannoto.insanitywithothers.common.entity.building.BuildStyle;
import com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers;
import com.lannoto.insanitywithothers.common.entity.building.HouseDesign;
import com.lannoto.insanitywithothers.common.entity.building.HousePlans;
import com.lannoto.insanitywithothers.common.entity.building.HouseSign;
import com.lannoto.insanitywithothers.common.entity.building.HouseTier;
import com.lannoto.insanitywithothers.common.entity.building.MimicStyle;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.MimicDialogue;
import com.lannoto.insanitywithothers.common.entity.village.FactionBannerPlacer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.Heightmap;

public class UpgradeHouseGoal extends Goal {

    private final PlayerMimic npc;

    // ── placement cadence + reach ─────────────────────────────────────────
    private static final int PLACE_INTERVAL      = 5;
    private static final int PLACE_INTERVAL_FAST = 1;
    private int placeInterval() { return npc.isDebugCreative() ? PLACE_INTERVAL_FAST : PLACE_INTERVAL; }
    private static final int UPGRADE_COOLDOWN = 6000;
    private static final int REACH_UP = 3;

    // ── build state ───────────────────────────────────────────────────────
    private List<HouseDesign.PlaceStep> plan = new ArrayList<>();
    private int planIndex = 0;
    private int placeTimer = 0;
    private int cooldown = 0;
    private HouseTier targetTier = null;
    private BlockPos origin = null;
    private BuildMaterials mats = null;
    private BuildDecisions.ShortageResponse cachedResponse = null;
    private boolean fillWindows = false;
    private int plankBudget = 0;
    private boolean doorSkipped = false;
    private boolean windowGapLogged = false;
    private boolean tableNearby = false;
    private static final int MATERIAL_WAIT_TICKS = 600;
    private int materialWait = 0;
    private int stuckStepIdx = -1, stuckStepPauses = 0;
    private static final int STUCK_PAUSES_BEFORE_SUBSTITUTE = 3;
    private int batchWaited = 0;
    private static final int BATCH_RECHECK = 100;
    private static final int BATCH_MAX_WAIT = 6000;
    private int fillWanted = 0;
    private BlockPos fillDig = null;
    private int fillTimer = 0;
    private int fillNoGain = 0;
    private int fillBest = Integer.MAX_VALUE;
    private final Set<Long> fillBad = new HashSet<>();
    private int fillIdle = 0;
    private static final int FILL_BATCH = 64;
    private static final int FILL_NO_GAIN = 200;
    private static final int FILL_GIVE_UP = 1200;
    private static final int TREE_SCAN_COOLDOWN = 1200;
    private boolean noTreesNearbyCached = false;
    /**
     * Starts at half of Long.MIN_VALUE so that clock minus this value cannot overflow on the first
     * check. With Long.MIN_VALUE itself, the difference would wrap negative and the first skip
     * would go unlogged.
     */
    private long skipWoodLoggedAt = Long.MIN_VALUE / 2;

    // size scales with the mimic's social tier
    private int designWidth = 7, designDepth = 7, designHeight = 4;
    private boolean buildHasSecondFloor = false;

    private int planTopY = Integer.MIN_VALUE;
    private HouseDesign.RoofStyle debugRoof = null;
    private BlockPos signPos = null;
    private final List<BlockPos> scaffolds = new ArrayList<>();
    private int scaffoldTimer = 0;
    private BlockPos lastNavPos = null;
    private int navStallTicks = 0;
    private final BuilderHelpers.PillarState pillar = new BuilderHelpers.PillarState();
    private int lastPlanIndex = -1;
    private int noProgressTicks = 0;
    private static final int MAX_SKIP_RETRIES = 2;
    private static final double TRAVEL_RANGE_SQ = 36.0;
    private BlockPos lastBodyPos = null;

    /**
     * Is the mimic walking to the build site rather than stuck? True only while its body has moved
     * since the last check and it is still more than six blocks (horizontally) from its next block.
     */
    private boolean travellingToBuild() {
        BlockPos now = npc.m_20183_();
        boolean moved = lastBodyPos != null && !now.equals(lastBodyPos);
        lastBodyPos = now.m_7949_();
        // The first call after a pause has no previous position, so it never counts as travel.
        // lastBodyPos is updated on every call, moved or not.
        if (!moved || planIndex >= plan.size()) return false;
        return horizDistSq(now, plan.get(planIndex).pos()) > TRAVEL_RANGE_SQ;
    }

    private int perchTicks = 0;
    private BlockPos perchTriedFor = null;   // one try per block — a failed perch must not be retried every tick
    /** Beds placed by THIS build -- a later bed elsewhere in the plan is not the old one. */
    private final Set<BlockPos> bedsThisBuild = new java.util.HashSet<>();
    private static final int PERCH_TICKS = 60;
    private List<BlockPos> ramp = new ArrayList<>();
    private int rampIndex = 0;
    private boolean rampDone = false;
    private final Set<Long> planCells = new HashSet<>();
    private static final int RETRY_LOOKAHEAD = 24;
    private static final int RELOCATE_TICKS = 40;
    private static final int MAX_CLIMB = 4;
    private final Map<BlockPos, Integer> skipRetries = new HashMap<>();

    /** How many times a step with no floor under it is moved to the end of the plan. */
    private static final int MAX_FLOOR_WAIT = 6;
    private final Map<BlockPos, Integer> floorWaitRetries = new HashMap<>();
    private boolean repairScanDone = false;
    private int descentTicks = 0;
    private static final int DESCENT_TIMEOUT = 160;

    private int treeScanCooldown = 0;

    // ── shack demolition tracking ─────────────────────────────────────────
    private final List<BlockPos> demolishQueue = new ArrayList<>();
    private BlockPos demolishFarTarget = null;
    private int demolishFarTicks = 0, demolishFarSkips = 0;
    private static final int DEMOLISH_REACH_PATIENCE = 80;
    private static final double DEMOLISH_REACH_FALLBACK_SQ = 100.0;
    private boolean fellingForBuild = false; // queue is a tree in the footprint, not a shack
    private final List<BlockPos> carveQueue = new ArrayList<>();
    /** Is the mimic carving a dwelling into a hillside instead of building freestanding? */
    private boolean caveDwelling = false, debugBuild = false;
    /** Rotation of the cave design, turning its front away from the hill. */
    private Rotation caveFacing = null;
    private static final float CAVE_DWELLING_CHANCE = 0.20f;
    private BlockPos demolishFinalOrigin = null;
    private boolean demolishRelocating = false;
    private int demolishTimer = 0;
    private boolean borrowedTool = false;
    /** Block whose break crack is mid-animation -- cleared when the break completes. */
    private BlockPos crackingAt = null;

    private enum CrewRole { NONE, OWNER, HELPER }
    private CrewRole crewRole = CrewRole.NONE;
    private boolean crewHalfHigh = false, crewSplitOnX = true, crewTakeover = false;
    private int crewSplitAt = 0;
    private UUID crewHelper = null;
    private static final int CREW_RECRUIT_RADIUS = 24, CREW_RECRUIT_INTERVAL = 100;
    private int crewRecruitTimer = 0;

    public UpgradeHouseGoal(PlayerMimic npc) {
        this.npc = npc;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // periodic answer to "why didn't it try?" — the gate is never silent
        if (npc.f_19797_ % 6000 == 0 && npc.hasHouse() && npc.getHouseTier() < 2)
            com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                    "[Upgrade?] {} esc={} cap={} crew={} auton={} plan={}/{} matWait={} cd={} resumeIdx={} building={} upgrading={} night={} tier={}",
                    npc.getLogName(), npc.isEscapingNow(), npc.isCaptive(), npc.getCrewSite() != null,
                    npc.autonomyAllowed(), planIndex, plan.size(), materialWait, cooldown,
                    npc.getBuildResumeIndex(), npc.isBuildingHouse(), npc.isUpgradingHouse(),
                    npc.m_9236_() instanceof ServerLevel dsl && isNight(dsl) && npc.hasShelter(),
                    npc.getHouseTier());
        // Escaping overrides everything, even a debug order.
        if (npc.isEscapingNow()) return false;
        // a debug build order always starts
        if (npc.getDebugBuild() != null) { targetTier = npc.getDebugBuild().tier(); return true; }
        if (npc.isCaptive()) return false;
        // a crew helper builds at the owner's tier
        if (npc.getCrewSite() != null && npc.getCrewPlan() != null && !npc.getCrewPlan().isEmpty()) { targetTier = HouseTier.fromLevel(npc.getCrewTier()); return true; }
        if (!npc.autonomyAllowed()) return false;
        if (npc.isAwayForTimber()) return false;
        // This resume branch sits ahead of the cooldown and the house checks, so a build already
        // begun is never held back by UPGRADE_COOLDOWN.
        if (!plan.isEmpty() && planIndex < plan.size() && targetTier != null) {
            // materialWait counts down once per call here, not per tick. m_8045_ also requires it
            // to be zero, so a paused build stays parked until this countdown drains.
            if (materialWait > 0) { materialWait--; return false; }
            // a build already begun resumes once a batch is in hand, or after waiting long enough with something in hand
            int have = BuildMaterials.ownedBaseUnits(npc, targetTier);
            // The batch is capped at what is left of the plan. On the wood tier with 40 steps left
            // it needs 40 units; with 500 left it needs 128. It never asks for fewer than 1.
            int need = Math.min(batchFor(targetTier), Math.max(1, plan.size() - planIndex));
            // With nothing in hand it keeps waiting however long it takes. With something in hand
            // it stops waiting once batchWaited reaches BATCH_MAX_WAIT, which is 60 rechecks of
            // BATCH_RECHECK each.
            if (have < need && (batchWaited < BATCH_MAX_WAIT || have <= 0)) {
                materialWait = BATCH_RECHECK;
                npc.buildWaitsFor(wantedMaterialFor(npc, targetTier));
                batchWaited += BATCH_RECHECK;
                if (batchWaited % 1200 == 0)
                    com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                            "[Build] {} is gathering a batch before going back to its {}: has {} of {} unit(s)",
                            npc.getLogName(), targetTier.displayName, have, need);
                return false;
            }
            if (batchWaited > 0) com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                    "[Build] {} goes back to its {} with {} unit(s) in hand{}", npc.getLogName(),
                    targetTier.displayName, have, have < need ? " (waited long enough)" : "");
            batchWaited = 0;
            return true;
        }
        // The cooldown counts down once per call and applies only when no build is in progress.
        if (cooldown > 0) { cooldown--; return false; }
        if (!npc.hasHouse()) return false;
        if (npc.getBuildResumeIndex() >= 0) return false;
        if (npc.isBuildingHouse()) return false;
        if (npc.isUpgradingHouse()) return false;
        if (npc.m_9236_() instanceof ServerLevel nightLevel && isNight(nightLevel) && npc.hasShelter()) return false;

        HouseTier current = HouseTier.fromLevel(npc.getHouseTier());
        if (current.isMax()) return false;
        HouseTier next = current.next();
        // if the next rung is out of reach but a later one is affordable, jump to the highest affordable rung
        HouseTier jump = BuildMaterials.bestAffordableAtLeast(next, this::canAffordTier);
        // Only a jump upward replaces next; a null or equal result keeps the next rung.
        if (jump != null && jump.level > next.level) {
            com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                    "[Build] {} cannot pay for {} but CAN for {} — jumping the rung", npc.getLogName(), next.displayName, jump.displayName);
            next = jump;
        }
        MimicStyle eliteStyle = BuildMaterials.ownedStyle(npc, next);
        // the rank costs a little rare mineral — wait until it can pay that
        int trimCost = next.upgradeTrimCost(eliteStyle);
        Item trimItem = next.upgradeTrimItem(eliteStyle);
        // An unpaid trim blocks the rung entirely, whatever base units are held.
        if (trimCost > 0 && trimItem != null && npc.getMineral(trimItem) < trimCost) return false;
        int ownedBase = BuildMaterials.ownedBaseUnits(npc, next);
        // no wood and no trees nearby, but stone in the pack: skip the wood tier and build stone
        if (next == HouseTier.WOOD && ownedBase <= 0 && !BuildMaterials.sandstoneForWood(npc) && npc.m_9236_() instanceof ServerLevel woodLevel && noTreesNearby(woodLevel)) {
            HouseTier skipTo = next.next();
            int skipOwned = BuildMaterials.ownedBaseUnits(npc, skipTo);
            if (skipOwned > 0) {
                long clock = npc.m_9236_().m_46467_();
                // Logged at most once per 6000 game-clock ticks, although this check may run far
                // more often.
                if (clock - skipWoodLoggedAt > TREE_SCAN_COOLDOWN * 5L) {
                    skipWoodLoggedAt = clock;
                    IWOMod.LOGGER.info("[PlayerMimic] {} has no wood and no trees nearby — skipping wood tier for stone", npc.getLogName());
                }
                next = skipTo;
                ownedBase = skipOwned;
            }
        }
        // too little wood to start the wood tier: skip to the next tier if that one can be started
        if (next == HouseTier.WOOD && ownedBase > 0 && ownedBase < minStartFor(next) && !BuildMaterials.sandstoneForWood(npc)) {
            HouseTier skipTo = next.next();
            int skipOwned = BuildMaterials.ownedBaseUnits(npc, skipTo);
            if (skipOwned > 0 && skipOwned >= minStartFor(skipTo)) { next = skipTo; ownedBase = skipOwned; }
        }
        if (ownedBase <= 0) return false;
        if (ownedBase < minStartFor(next)) {
            // say what this rung is waiting for
            npc.buildWaitsFor(wantedMaterialFor(npc, next));
            if (npc.f_19797_ % 6000 == 0) IWOMod.LOGGER.info(
                    "[Build] {} is saving for {}: has {} of {} unit(s), wants {}",
                    npc.getLogName(), next.displayName, ownedBase, minStartFor(next), wantedMaterialFor(npc, next));
            return false;
        }
        // cleared — build the rung actually affordable, not necessarily the next one
        targetTier = next;
        return true;
    }

    private HouseDesign newDesign(HouseTier tier, BuildMaterials palette, boolean cave, Rotation caveRot) {
        // The saved scale is reused only for the tier the house already has.
        int scale = (npc.getHouseScale() >= 0 && tier.level == npc.getHouseTier()) ? npc.getHouseScale() : socialScale();
        return HousePlans.designFor(npc, tier, palette, scale, cave, caveRot, debugRoof);
    }

    /** Structural unit cost of a tier — generated once and memoised. */
    private final EnumMap<HouseTier, Integer> costed = new EnumMap<>(HouseTier.class);
    private int buildScale = 0;

    /** Units in hand needed to START a tier: the shell's cost, capped at what can be banked for it. */
    private int startMinimum(HouseTier t) {
        // The dirt tier asks for a flat 32 units.
        if (t == HouseTier.DIRT) return 32;
        return Math.min(structuralCost(t), bankableCap(t));
    }

    /** Largest starting lump a tier may ask for. */
    private static int bankableCap(HouseTier t) {
        // Wood asks at most 256 and stone at most 640; other tiers are uncapped.
        return t == HouseTier.WOOD ? 256 : t == HouseTier.STONE ? 640 : Integer.MAX_VALUE;
    }

    /** Could this mimic start the given tier now: its trim paid and enough base units in hand? */
    private boolean canAffordTier(HouseTier t) {
        MimicStyle style = BuildMaterials.ownedStyle(npc, t);
        int trim = t.upgradeTrimCost(style);
        Item trimItem = t.upgradeTrimItem(style);
        if (trim > 0 && trimItem != null && npc.getMineral(trimItem) < trim) return false;
        int owned = BuildMaterials.ownedBaseUnits(npc, t);
        return owned > 0 && owned >= minStartFor(t);
    }

    /** Start minimum, plus a sixth on top unless the mimic settles for shortages. */
    private int minStartFor(HouseTier t) {
        if (cachedResponse == null) cachedResponse = BuildDecisions.chooseShortageResponse(npc);
        int shell = startMinimum(t);
        if (cachedResponse == BuildDecisions.ShortageResponse.SETTLE) return shell;
        // Adds a sixth, capped by bankableCap. A shell of 96 asks for 112. A wood shell costing
        // 300 is first capped to 256 by startMinimum, then 256 + 42 is capped back to 256.
        return Math.min(shell + shell / 6, bankableCap(t));
    }

    /**
     * Total base units a finished shell of this tier costs, worked out once by generating its design at the house
     * position and counting the structure + roof placements. Falls back to a flat estimate with no house position.
     */
    private int structuralCost(HouseTier tier) {
        Integer known = costed.get(tier);
        if (known != null) return known;
        BlockPos at = npc.getHousePos();
        // Without a house position it uses a flat estimate, and that estimate is not memoised.
        if (at == null) return tier == HouseTier.WOOD ? 48 : tier.upgradeStoneCost();
        int cost = 0;
        // Only design steps are counted; foundation and door steps are added later in
        // beginConstruction, so they are not part of the cost.
        for (HouseDesign.PlaceStep step : newDesign(tier, BuildMaterials.resolve(npc, tier, false), false, null).generate(at))
            if (step.category() == HouseDesign.Category.STRUCTURE || step.category() == HouseDesign.Category.ROOF) cost++;
        costed.put(tier, cost);
        IWOMod.LOGGER.info("[PlayerMimic] {} costed {} at {} shell units (has {})",
                npc.getLogName(), tier.displayName, cost, BuildMaterials.ownedBaseUnits(npc, tier));
        return cost;
    }

    /** scans the surroundings for log blocks — no trees nearby means no wood tier is possible */
    private boolean noTreesNearby(ServerLevel level) {
        // The cooldown counts calls, so a scan runs at most once per TREE_SCAN_COOLDOWN calls.
        if (treeScanCooldown > 0) { treeScanCooldown--; return noTreesNearbyCached; }
        treeScanCooldown = TREE_SCAN_COOLDOWN;
        BlockPos center = npc.hasHouse() ? npc.getHousePos() : npc.m_20183_();
        // A grid of 25 by 25 columns, 4 apart, with 9 heights checked each: at most 5625 block
        // reads.
        int radius = 48, stride = 4;
        for (int dx = -radius; dx <= radius; dx += stride)
            for (int dz = -radius; dz <= radius; dz += stride) {
                BlockPos surface = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, center.m_7918_(dx, 0, dz));
                for (int dy = -2; dy <= 6; dy++)
                    if (level.m_8055_(surface.m_6630_(dy)).m_204336_(BlockTags.f_13106_)) { noTreesNearbyCached = false; return false; }
            }
        noTreesNearbyCached = true;
        return true;
    }

    @Override
    public boolean m_8045_() {
        if (!npc.isUpgradingHouse()) return false;
        if (npc.isEscapingNow()) return false;
        // Pending demolition keeps it running regardless of materialWait.
        if (demolishFinalOrigin != null || !demolishQueue.isEmpty()) return true;
        // finished: keep running while descending or taking down scaffolds
        if (planIndex >= plan.size() && !plan.isEmpty()) return descentTicks < 200 && (!scaffolds.isEmpty() || (origin != null && npc.m_20183_().m_123342_() > origin.m_123342_() + 1));
        return planIndex < plan.size() && materialWait == 0;
    }

    @Override
    public void m_8056_() {
        npc.setUpgradingHouse(true);
        lastPlanIndex = -1;
        noProgressTicks = 0;
        repairScanDone = false;
        descentTicks = 0;
        perchTicks = 0;
        perchTriedFor = null;
        ramp.clear();
        rampIndex = 0;
        rampDone = false;
        scaffolds.clear();
        pillar.jumpedFrom = null;
        pillar.timer = 0;
        pillar.blockedAttempts = 0;
        // a build paused for materials RESUMES with the plan still in hand
        if (!plan.isEmpty() && planIndex < plan.size() && targetTier != null) {
            placeTimer = 0;
            // Four planks per counted log, matching the charge in spendBase. The budget is rebuilt
            // from the current log count every time the build starts or resumes.
            plankBudget = npc.getWoodCount() * 4;
            refreshTableNearby();
            com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                    "[PlayerMimic] {} resuming house upgrade from block {}/{}",
                    npc.getLogName(), planIndex, plan.size());
            return;
        }
        planIndex = 0;
        fillBad.clear();
        fillWanted = 0;
        placeTimer = 0;
        doorSkipped = false;
        windowGapLogged = false;
        skipRetries.clear();
        floorWaitRetries.clear();

        // ── crew helper: fill MY half of the plan the owner made ──────────
        if (npc.getCrewSite() != null && npc.getCrewPlan() != null && !npc.getCrewPlan().isEmpty()) {
            crewRole = CrewRole.HELPER;
            crewHalfHigh = npc.isCrewHalfHigh();
            origin = npc.getCrewSite();
            targetTier = HouseTier.fromLevel(npc.getCrewTier());
            plan = new ArrayList<>(npc.getCrewPlan());
            fillWindows = BuildDecisions.fillWindowWithDirt(npc);
            mats = BuildMaterials.resolve(npc, targetTier, fillWindows);
            buildScale = npc.getHouseScale();
            caveDwelling = false;
            caveFacing = null;
            debugBuild = false;
            measureCrewSplit();
            plankBudget = npc.getWoodCount() * 4;
            com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                    "[PlayerMimic] {} joins {}'s build as a helper — taking the {} half of {} block(s)",
                    npc.getLogName(), npc.getCrewOwner(),
                    crewHalfHigh ? "far" : "near", plan.size());
            return;
        }
        crewRole = CrewRole.NONE;

        // ── debug build: an ordered tier and roof at an explicit origin ──
        MimicDebug.BuildRequest req = npc.getDebugBuild();
        if (req != null) {
            // The order is consumed on first use, so it does not restart on the next call.
            npc.clearDebugBuild();
            debugBuild = true;
            targetTier = req.tier();
            debugRoof = req.roof(); // null = rolled by the design
            origin = req.origin();
            caveDwelling = false;
            caveFacing = null;
            // Costs were worked out for other tiers or scales, and this build may differ.
            costed.clear();   // tier may differ from a prior build
            npc.setHousePos(origin);
            npc.setHouseTier(targetTier.level);
            com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                    "[PlayerMimic] {} DEBUG build ordered: {} roof={} at {}",
                    npc.getLogName(), targetTier.displayName,
                    debugRoof == null ? "rolled" : debugRoof, origin);
            // The plan must exist before clearing, since the cleared volume is the plan's bounds.
            beginConstruction();
            // a debug build clears its volume so the result can be seen
            if (npc.m_9236_() instanceof ServerLevel dbgLevel) clearDebugFootprint(dbgLevel);
            return;
        }
        debugRoof = null; // survival upgrades roll their own
        debugBuild = false;

        origin = npc.getHousePos();
        // No house position means nothing to upgrade, so the flag is dropped at once.
        if (origin == null) { npc.setUpgradingHouse(false); return; }

        // ── DIRT SHACK: queue demolition, defer build start ────────────
        if (HouseTier.fromLevel(npc.getHouseTier()) == HouseTier.DIRT
                && npc.m_9236_() instanceof ServerLevel shackLevel) {
            BlockPos relocateTarget = demolishRelocating ? demolishFinalOrigin : npc.getPendingHomeSite();
            // The pending site is taken once; if demolition is queued, it lives on in
            // demolishFinalOrigin, and a demolition cut short by another goal moves there still.
            npc.setPendingHomeSite(null);
            queueOldShackDemolition(shackLevel, origin);
            if (!demolishQueue.isEmpty()) {
                // demolition first; construction starts when the queue drains
                demolishFinalOrigin = relocateTarget != null ? relocateTarget : origin;
                demolishRelocating = relocateTarget != null;
                if (demolishRelocating) {
                    com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                            "[PlayerMimic] {} will relocate from the dirt shack to a better zone at {}",
                            npc.getLogName(), relocateTarget);
                }
                return;
            }
            // no blocks found to demolish — move immediately if relocating
            if (relocateTarget != null) {
                // Nothing to demolish, so the move is committed immediately rather than after
                // demolition.
                origin = relocateTarget;
                npc.relocateHousePos(relocateTarget);
            }
        }

        if (npc.m_9236_() instanceof ServerLevel startLevel) {
            startConstructionOrCave(startLevel, origin);
        } else {
            beginConstruction();
        }
    }

    /**
     * Clear the plan's bounding volume from the floor up for a debug build, leaving air, logs and leaves alone.
     */
    private void clearDebugFootprint(ServerLevel level) {
        if (plan.isEmpty() || origin == null) return;
        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (HouseDesign.PlaceStep step : plan) {
            BlockPos p = step.pos();
            minX = Math.min(minX, p.m_123341_()); maxX = Math.max(maxX, p.m_123341_());
            minZ = Math.min(minZ, p.m_123343_()); maxZ = Math.max(maxZ, p.m_123343_());
            maxY = Math.max(maxY, p.m_123342_());
        }
        // Clearing starts at the floor, so foundation cells below the origin are left alone.
        int minY = origin.m_123342_();
        if (maxY < minY) return;
        int cleared = 0;
        for (BlockPos p : BlockPos.m_121940_(new BlockPos(minX, minY, minZ), new BlockPos(maxX, maxY, maxZ))) {
            BlockState st = level.m_8055_(p);
            if (st.m_60795_()) continue;
            if (st.m_204336_(BlockTags.f_13106_)) continue;
            if (st.m_204336_(BlockTags.f_13035_)) continue;
            level.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
            cleared++;
        }
        com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                "[PlayerMimic] {} DEBUG cleared {} block(s) from the build volume", npc.getLogName(), cleared);
    }

    /** Generates the plan once the final origin is known. */
    private void beginConstruction() {
        fillWindows = BuildDecisions.fillWindowWithDirt(npc);
        mats = BuildMaterials.resolve(npc, targetTier, fillWindows);
        buildScale = socialScale();
        npc.setHouseScale(buildScale);
        // The design is built first because the ground fits below need its width and depth.
        HouseDesign design = HousePlans.designFor(npc, targetTier, mats, buildScale, caveDwelling, caveFacing,
                debugRoof);
        // settle the footprint onto the ground before generating the plan
        if (!debugBuild && !caveDwelling && npc.m_9236_() instanceof ServerLevel groundLvl) {
            BlockPos lifted = BuilderHelpers.liftToFootprintGround(groundLvl, origin, design.getWidth(), design.getDepth());
            if (!lifted.equals(origin)) {
                origin = lifted;
                npc.setHousePos(origin);
                com.lannoto.insanitywithothers.IWOMod.LOGGER.info("[PlayerMimic] {} raised its house floor to y={} to sit on the slope, not under it", npc.getLogName(), origin.m_123342_());
            }
        }
        // and off a steep drop that would need a deep foundation
        if (!debugBuild && !caveDwelling && crewRole == CrewRole.NONE && npc.m_9236_() instanceof ServerLevel dropLvl) {
            int w = design.getWidth(), d = design.getDepth();
            BlockPos steady = BuilderHelpers.shiftOffDrop(dropLvl, npc, origin, w, d, 8);
            if (!steady.equals(origin)) {
                com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                        "[PlayerMimic] {} moved its house off the drop, {} → {} — the old spot needed a deep foundation, this one very little",
                        npc.getLogName(), origin, steady);
                origin = steady;
                npc.setHousePos(origin);
            }
        }
        // and off water in the footprint
        if (npc.m_9236_() instanceof ServerLevel waterLvl) {
            BlockPos dry = BuilderHelpers.shiftOffWater(
                    waterLvl, origin, design.getWidth(), design.getDepth(), 12);
            // Null means no dry spot within 12 blocks, and the origin stays where it was.
            if (dry == null) {
                com.lannoto.insanitywithothers.IWOMod.LOGGER.warn(
                        "[PlayerMimic] {} is building at {} with water in the footprint — no dry ground within 12 blocks to shift to",
                        npc.getLogName(), origin);
            } else if (!dry.equals(origin)) {
                com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                        "[PlayerMimic] {} shifted its house {} block(s) off the water, {} → {}",
                        npc.getLogName(), origin.m_123333_(dry), origin, dry);
                origin = dry;
                npc.setHousePos(origin);
            }
        }
        // remember which beds THIS build places, so the old one can be told apart
        bedsThisBuild.clear();
        // Generated only after every shift, so each step sits at the final origin.
        plan = design.generate(origin);
        designWidth = design.getWidth();
        designDepth = design.getDepth();
        designHeight = design.getHeight();
        buildHasSecondFloor = design.hasSecondFloor();
        signPos = design.frontOfDoor(origin);
        npc.setDoorPos(design.doorPos(origin));
        // the mimic's style is applied as a second pass over the generated plan
        BuildStyle style = BuildStyle.of(npc);
        style.apply(plan, origin, designWidth, designDepth);
        com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                "[PlayerMimic] {} builds {} — {} block(s)", npc.getLogName(), style, plan.size());
        // owner mode: look for a friend to raise it with
        if (npc.m_9236_() instanceof ServerLevel crewLvl) recruitCrew(crewLvl);
        // fell trees in the footprint, then put foundation and door steps at the front of the plan
        if (npc.m_9236_() instanceof ServerLevel lvl) {
            // Felling fills demolishQueue, so m_8037_ clears the trees before placing any block.
            clearInteriorTrees(lvl);
            addFoundationSteps(lvl);
            addDoorSteps(lvl);
        }
        // Measured after the foundation and door steps were added, so both count toward planTopY
        // and planCells.
        planTopY = Integer.MIN_VALUE;
        planCells.clear();
        for (HouseDesign.PlaceStep step : plan) {
            planTopY = Math.max(planTopY, step.pos().m_123342_());
            planCells.add(step.pos().m_121878_());
        }
        plankBudget = npc.getWoodCount() * 4;
        tableNearby = npc.m_9236_() instanceof ServerLevel tableLevel
                && BuildProvisioner.tableInReach(tableLevel, origin, 10);
        com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                "[PlayerMimic] {} upgrading house to {} ({} blocks, palette wall={})",
                npc.getLogName(), targetTier.displayName, plan.size(), mats.wall);
    }

    @Override
    public void m_8041_() {
        // a pause for materials keeps its material note
        if (materialWait <= 0) npc.buildWaitsFor(null);
        if (crewRole == CrewRole.HELPER) { npc.leaveCrew(); crewRole = CrewRole.NONE; }
        // scaffolding is always removed, however the job ended
        ServerLevel level = (ServerLevel) npc.m_9236_();
        // Only blocks still scaffold material are broken; a replaced block stays.
        for (BlockPos p : scaffolds)
            if (BuilderHelpers.isScaffoldMaterial(level.m_8055_(p))) level.m_46961_(p, false);
        scaffolds.clear();
        // hand back any borrowed tool
        if (!demolishQueue.isEmpty() || demolishFinalOrigin != null) unequipDemolishTool(level);
        if (!carveQueue.isEmpty()) unequipCarveTool(level);
        // Reached only with the plan spent. It sets the new tier, clears the resume index and
        // starts the cooldown.
        if (planIndex >= plan.size() && !plan.isEmpty()) {
            npc.setHouseTier(targetTier.level);
            npc.buildWaitsFor(null);
            npc.setBuildResumeIndex(-1);
            IWOMod.LOGGER.info("[PlayerMimic] {} upgraded house to {}!", npc.getLogName(), targetTier.displayName);
            // cooldown before the next rung; shortage response and costs are re-read fresh
            cooldown = UPGRADE_COOLDOWN;
            cachedResponse = null;
            // Costs and the shortage response are recomputed for the next rung.
            costed.clear();
            if (origin != null && signPos != null)
                HouseSign.placeOrUpdate(level, npc, signPos.m_123341_(), signPos.m_123342_(), signPos.m_123343_());
        }
        npc.setUpgradingHouse(false);
        npc.m_21573_().m_26573_();
    }

    @Override
    public void m_8037_() {
        ServerLevel level = (ServerLevel) npc.m_9236_();

        // demolition before construction
        if (demolishFinalOrigin != null || !demolishQueue.isEmpty()) {
            tickDemolishShack(level); return;
        }
        if (!carveQueue.isEmpty()) {
            tickCarveChamber(level); return;
        }

        // digging earth for the fill on site
        if (fillWanted > 0) { tickDigFill(level); return; }

        BuilderHelpers.openNearbyDoors(level, npc, 2);

        // While a helper still works, the owner holds off the repair scan and the banner.
        boolean crewStillWorking = crewRole == CrewRole.OWNER && !crewTakeover;
        // once the plan is spent: one repair sweep for structural gaps, then the faction banner
        if (planIndex >= plan.size() && !plan.isEmpty() && !repairScanDone && !crewStillWorking) {
            repairScanDone = true;
            runFinalRepairScan(level);
            Faction finished = FactionManager.get(level).getFactionOf(npc.m_20148_());
            if (finished != null) FactionBannerPlacer.placeHouseBanner(level, finished, npc);
        }

        if (planIndex >= plan.size()) {
            // A crew member's first exhaustion returns here; a solo mimic falls through to
            // descending.
            if (crewRole != CrewRole.NONE && onPlanExhausted(level)) return;
            // plan finished but still up on the build — walk the ramp or the upper floor down
            if (origin != null && npc.m_20183_().m_123342_() > origin.m_123342_() + 1) {
                descentTicks++;
                npc.pausePerchEscape(RELOCATE_TICKS);
                // Within two blocks above wall height it is taken as standing on the upper floor.
                boolean atUpperFloor = npc.m_20183_().m_123342_() <= origin.m_123342_() + designHeight + 2;
                // The ramp is used first, then the footprint centre, and after DESCENT_TIMEOUT it
                // steps off the edge.
                if (!ramp.isEmpty() && descentTicks <= DESCENT_TIMEOUT) {
                    if (npc.m_21573_().m_26571_()) {
                        BlockPos base = ramp.get(0);
                        int by = BuilderHelpers.solidGroundY(level, base.m_123341_(), base.m_123343_());
                        npc.m_21573_().m_26519_(base.m_123341_() + 0.5, by + 1, base.m_123343_() + 0.5, 1.0);
                    }
                } else if (atUpperFloor && insideFootprint(npc.m_20183_()) && descentTicks <= DESCENT_TIMEOUT) {
                    if (npc.m_21573_().m_26571_())
                        npc.m_21573_().m_26519_(origin.m_123341_() + designWidth / 2 + 0.5,
                                origin.m_123342_() + 1, origin.m_123343_() + designDepth / 2 + 0.5, 1.0);
                } else {
                    // no ramp or timed out: step off the build and drop
                    npc.descendFromBuild(origin, designWidth, designDepth);
                }
                return;
            }
            // descended to ground — remove scaffolding
            if (!scaffolds.isEmpty()) tickRemoveScaffold(level);
            return;
        }

        // progress watchdog: 8 seconds without the plan advancing (not counting travel) defers
        // the stuck step, and after MAX_SKIP_RETRIES deferrals places it directly
        if (planIndex != lastPlanIndex) { lastPlanIndex = planIndex; noProgressTicks = 0; }
        else if (travellingToBuild()) { noProgressTicks = 0; }
        else if (++noProgressTicks > 160) {
            noProgressTicks = 0;
            npc.m_21573_().m_26573_();
            HouseDesign.PlaceStep stuckStep = plan.get(planIndex);
            // Retries are keyed by position and cleared only on a fresh start, so a resumed build
            // remembers earlier deferrals.
            int retries = skipRetries.getOrDefault(stuckStep.pos(), 0);
            if (retries < MAX_SKIP_RETRIES) {
                skipRetries.put(stuckStep.pos(), retries + 1);
                // The stuck step goes 24 steps further on, or to the end. For example, at index
                // 100 of 110, the removal leaves 109 and it is reinserted at 109, last.
                plan.remove(planIndex);
                int retryAt = Math.min(planIndex + RETRY_LOOKAHEAD, plan.size());
                plan.add(retryAt, stuckStep);
                com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                        "[PlayerMimic] {} deferring block {} ({}) — retry {}/{} in {} block(s)",
                        npc.getLogName(), stuckStep.pos(), stuckStep.category(),
                        retries + 1, MAX_SKIP_RETRIES, retryAt - planIndex);
            } else {
                com.lannoto.insanitywithothers.IWOMod.LOGGER.warn(
                        "[PlayerMimic] {} couldn't reach block {} ({}) after {} tries — placing it directly",
                        npc.getLogName(), stuckStep.pos(), stuckStep.category(), MAX_SKIP_RETRIES);
                // Placed with no reach check, and the index moves on whatever placeBlock returns.
                placeBlock(level, stuckStep);
                planIndex++;
            }
            return;
        }

        // let a walk to a perch or a relocation finish before trying again
        if (perchTicks > 0) {
            perchTicks--;
            if (npc.m_21573_().m_26571_()) perchTicks = 0; else return;
        }
        if (pillar.relocateTicks > 0) { pillar.relocateTicks--; if (!npc.m_21573_().m_26571_()) return; else pillar.relocateTicks = 0; }

        refreshCrewStatus(level);
        if (crewRole == CrewRole.NONE && ++crewRecruitTimer >= CREW_RECRUIT_INTERVAL) {
            crewRecruitTimer = 0; recruitCrew(level);
        }
        // on a shared build, skip the steps that belong to the other half
        while (planIndex < plan.size() && !crewOwnsStep(plan.get(planIndex))) planIndex++;
        if (planIndex >= plan.size()) { onPlanExhausted(level); return; }
        HouseDesign.PlaceStep step = plan.get(planIndex);
        BlockPos target = step.pos();
        int relY = target.m_123342_() - npc.m_20183_().m_123342_();

        // ── roof pathing ──────────────────────────────────────────────────
        // roof block: above wall top, or at wall top with a second floor
        int wallTopY = origin != null ? origin.m_123342_() + designHeight : Integer.MAX_VALUE;
        boolean aboveWalls = origin != null && (target.m_123342_() > wallTopY
                || (buildHasSecondFloor && target.m_123342_() == wallTopY));
        // Standing inside the footprint counts as having a way up, and no ramp is laid.
        if (aboveWalls && !rampDone && insideFootprint(npc.m_20183_())) rampDone = true;
        boolean roofFromAbove = aboveWalls && rampDone;
        // Roof work from above skips the reach check entirely.
        boolean withinReach = roofFromAbove || BuilderHelpers.canPlaceFrom(level, npc.m_20183_(), target, 5 + npc.traitBuildReach());

        if (!withinReach) {
            // second floor above the walls while outside: walk inside the footprint first
            if (buildHasSecondFloor && aboveWalls && !rampDone && origin != null
                    && !insideFootprint(npc.m_20183_())
                    && pillar.relocateTicks <= 0) {                // cooldown: no per-tick path spam
                BlockPos inward = new BlockPos(origin.m_123341_() + designWidth / 2, origin.m_123342_() + 1, origin.m_123343_() + designDepth / 2);
                boolean pathed = npc.m_21573_().m_26519_(inward.m_123341_() + 0.5, inward.m_123342_(), inward.m_123343_() + 0.5, 1.0);
                if (pathed) {
                    pillar.relocateTicks = RELOCATE_TICKS;
                    npc.m_21563_().m_24946_(inward.m_123341_() + 0.5, inward.m_123342_() + 1.0, inward.m_123343_() + 0.5);
                    return;
                }
            }
            // findPerch runs once per target; perchTriedFor is set even when it finds nothing.
            BlockPos perch = target.equals(perchTriedFor) ? null
                    : BuilderHelpers.findPerch(level, target, origin != null ? origin.m_123342_() : npc.m_20183_().m_123342_());
            perchTriedFor = target.m_7949_();
            if (perch != null && !perch.equals(npc.m_20183_()) && perchTicks <= 0
                    && npc.m_21573_().m_26519_(perch.m_123341_() + 0.5, perch.m_123342_(), perch.m_123343_() + 0.5, 1.0)) {
                perchTicks = PERCH_TICKS;
                npc.m_21563_().m_24946_(target.m_123341_() + 0.5, target.m_123342_() + 0.5, target.m_123343_() + 0.5);
                return;
            }
            // construction ramp up to roof height from outside
            if (origin != null && !insideFootprint(npc.m_20183_())
                    && tickRamp(level, target)) return;
            if (origin != null && rampDone && tickRoofCatwalk(level, target)) return;
            // roof above the walls while outside: go to an interior column that can reach it
            if (origin != null && target.m_123342_() > origin.m_123342_() + designHeight
                    && !insideFootprint(npc.m_20183_())) {
                BlockPos inward = BuilderHelpers.findOpenInteriorColumn(level, npc.m_20183_(), origin,
                        designWidth, designDepth, origin.m_123342_() + 1, origin.m_123342_() + designHeight + 3);
                boolean pathed = npc.m_21573_().m_26519_(inward.m_123341_() + 0.5, inward.m_123342_(), inward.m_123343_() + 0.5, 1.0);
                com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                        "[PlayerMimic] {} {} inside to build {} (interior column {})",
                        npc.getLogName(), pathed ? "going" : "could NOT path", target, inward);
                if (pathed) {
                    pillar.jumpedFrom = null;
                    pillar.relocateTicks = RELOCATE_TICKS;
                    npc.m_21563_().m_24946_(inward.m_123341_() + 0.5, inward.m_123342_() + 1.0, inward.m_123343_() + 0.5);
                    return;
                }
            }
            tickScaffold(level, target);
            return;
        }

        double horizSq = horizDistSq(npc.m_20183_(), target);
        // roof blocks placed from above skip the approach
        if (!roofFromAbove && horizSq > 9.0) {
            boolean elevated = origin != null && npc.m_20183_().m_123342_() > origin.m_123342_() + 1;
            if (elevated && rampDone && tickRoofCatwalk(level, target)) return;
            npc.m_21573_().m_26519_(target.m_123341_() + 0.5, npc.m_20183_().m_123342_(), target.m_123343_() + 0.5, 1.0);
            npc.m_21563_().m_24946_(target.m_123341_() + 0.5, target.m_123342_() + 0.5, target.m_123343_() + 0.5);
            BlockPos feetNow = npc.m_20183_();
            if (feetNow.equals(lastNavPos)) {
                // After 40 ticks on the same cell it bridges toward the target. Resetting the
                // count to 30 repeats the bridge every 10 ticks while stuck.
                if (++navStallTicks >= 40) {
                    // standing still for 2 seconds: bridge toward the target
                    BuilderHelpers.tickBridgeToward(level, npc, target, scaffolds,
                            (origin != null ? origin.m_123342_() : npc.m_20183_().m_123342_()) + 1);
                    navStallTicks = 30;
                }
            } else { lastNavPos = feetNow; navStallTicks = 0; }
            return;
        }
        navStallTicks = 0;

        // take scaffolding down once the target is not above
        if (!scaffolds.isEmpty() && relY <= 0) { tickRemoveScaffold(level); return; }

        // ── standard placement ────────────────────────────────────────────
        npc.m_21573_().m_26573_();
        npc.m_21563_().m_24946_(target.m_123341_() + 0.5, target.m_123342_() + 0.5, target.m_123343_() + 0.5);
        placeTimer++;
        // One block per 5 ticks, or every tick for a debug creative mimic.
        if (placeTimer < placeInterval()) return;
        placeTimer = 0;

        // furniture with no floor under it yet waits
        if (floatsWithoutFloor(level, step)) {
            deferUntilFloor(level, step);
            return;
        }
        if (placeBlock(level, step)) planIndex++;
    }

    private boolean placeBlock(ServerLevel level, HouseDesign.PlaceStep step) {
        HouseDesign.Category cat = step.category();
        BlockState wanted = step.state();

        // already satisfied — nothing to charge
        if (level.m_8055_(step.pos()) == wanted) return true;

        BlockPos target = step.pos();
        BlockState existing = level.m_8055_(target);
        // never clear inside another mimic's house
        boolean insideNeighborFootprint = BuilderHelpers.isInsideOtherMimicFootprint(level, npc, target);
        // Obstacles are cleared here, but never inside another mimic's footprint.
        if (!insideNeighborFootprint && !existing.m_60795_() && clearsForBuild(existing)) {
            demolish(level, target, existing);
            existing = level.m_8055_(target);
        }
        // clear head space above the block
        BlockPos head = target.m_7494_();
        BlockState headSt = level.m_8055_(head);
        if (!insideNeighborFootprint && !headSt.m_60795_() && clearsForBuild(headSt))
            demolish(level, head, headSt);
        // protected blocks already matching are kept; an existing bed is never replaced
        if (isProtected(existing) && existing.m_60734_() == step.state().m_60734_()) return true;
        // An existing bed in the cell is always kept, whatever the step asks for.
        if (existing.m_204336_(BlockTags.f_13038_)) return true;
        if (!existing.m_60795_() && !existing.m_247087_()) {
            if (step.category() != HouseDesign.Category.STRUCTURE
                    && step.category() != HouseDesign.Category.ROOF
                    && step.category() != HouseDesign.Category.WINDOW) {
                // other pieces leave an occupied cell alone, unless a bed or the matching block has to go there
                if ((!step.state().m_204336_(BlockTags.f_13038_) || existing.m_204336_(BlockTags.f_13038_))
                        && (!step.state().m_60713_(Blocks.f_50091_) || existing.m_60713_(Blocks.f_50091_)))
                    return true;
            }
        }
        // pay for the block; windows, doors and furniture that cannot be paid are left out instead of pausing
        switch (cat) {
            case STRUCTURE, ROOF -> {
                // A mimic with traitSavesBlock places shell blocks without paying at all.
                if (!npc.traitSavesBlock()) {
                    // Short of earth, it first tries digging fill on site and only pauses if that
                    // cannot start. Returning false keeps planIndex on this step either way.
                    if (!spendBase(level, wanted)) { if (BuildMaterials.isEarthBlock(wanted.m_60734_()) && startDigFill(level)) return false; pauseForMaterial(wanted); return false; }
                    // a wasteful worker spends a second block
                    if (npc.traitWastesBlock()) spendBase(level, wanted);
                }
            }
            case WINDOW -> {
                {
                    BlockState current = level.m_8055_(step.pos());
                    // A fence in a window cell comes out before payment. An unpaid window is
                    // therefore left as an opening.
                    if (current.m_60734_() instanceof FenceBlock)
                        level.m_7731_(step.pos(), Blocks.f_50016_.m_49966_(), 3);
                }
                if (!spendWindow(level, wanted)) {
                    if (!windowGapLogged) {
                        windowGapLogged = true;
                        IWOMod.LOGGER.info("[PlayerMimic] {} cannot glaze its windows (no glass or panes) — leaving them open", npc.getLogName());
                    }
                    return true;
                }
            }
            case DOOR -> {
                // The upper half is never charged on its own: it is skipped when the lower half
                // was, and otherwise placed free.
                if (wanted.m_61138_(DoorBlock.f_52730_)
                        && wanted.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.UPPER)
                    { if (doorSkipped) return true; }
                else {
                    if (!payDoor(level, wanted)) {
                        if (!doorSkipped) com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                                "[PlayerMimic] {} cannot pay for its door (planks={}, table in reach={}) — leaving the doorway open",
                                npc.getLogName(), BuildMaterials.plankUnits(npc), tableNearby);
                        // doorSkipped carries the lower half's outcome to the upper half that
                        // follows. It also keeps the message to one per skipped door.
                        doorSkipped = true; return true;
                    }
                    doorSkipped = false;
                }
            }
            default -> {
                // Unpaid furniture, decoration and lights are left out, and the plan moves on.
                if (!chargeFurniture(level, wanted)) return true;
            }
        }
        // an occupied cell is cleared only once the block is paid for
        existing = level.m_8055_(target);
        if (!existing.m_60795_() && !existing.m_247087_()) demolish(level, target, existing);
        // show the block in hand and swing
        ItemStack held = new ItemStack(step.state().m_60734_().m_5456_());
        broadcastEquip(level, held);
        sendSwing(level);
        level.m_5594_(null, target, step.state().m_60827_().m_56777_(),
                SoundSource.BLOCKS, 1f, step.state().m_60827_().m_56774_());
        // A bed with a part property goes through placeBedPair so both halves are set together.
        if (step.state().m_204336_(BlockTags.f_13038_) && step.state().m_61138_(BedBlock.f_49440_))
            BuilderHelpers.placeBedPair(level, target, step.state());
        else
            level.m_7731_(target, step.state(), 3);
        // a bed foot placed by this build becomes the respawn bed; the old bed elsewhere is removed
        if (step.state().m_204336_(BlockTags.f_13038_) && step.state().m_61138_(BedBlock.f_49440_)
                && step.state().m_61143_(BedBlock.f_49440_) == BedPart.FOOT) {
            BlockPos oldBed = npc.getBedPos();
            // The old bed is removed only when it is somewhere else and was not placed by this
            // same build. A plan with two beds therefore keeps both.
            if (oldBed != null && !oldBed.equals(target) && !bedsThisBuild.contains(oldBed))
                removeOldBed(level, oldBed);
            bedsThisBuild.add(target.m_7949_());
            npc.setBedPos(target.m_7949_());
            IWOMod.LOGGER.info("[PlayerMimic] Registered respawn bed at {}", target);
        }
        return true;
    }

    /**
     * Would this furniture, decoration or light stand on nothing? Wall torches, ladders, wall signs and
     * hanging lanterns are exempt; a bed needs floor under both of its halves.
     */
    private static boolean floatsWithoutFloor(ServerLevel level, HouseDesign.PlaceStep step) {
        HouseDesign.Category cat = step.category();
        if (cat != HouseDesign.Category.FURNITURE && cat != HouseDesign.Category.DECORATION && cat != HouseDesign.Category.LIGHT) return false;
        BlockState st = step.state();
        Block b = st.m_60734_();
        // Blocks that hang from a wall or ceiling skip the floor check.
        if (b instanceof WallTorchBlock) return false;
        if (b instanceof LadderBlock) return false;
        if (b instanceof WallSignBlock) return false;
        if (b instanceof LanternBlock && st.m_61138_(LanternBlock.f_153459_) && st.m_61143_(LanternBlock.f_153459_)) return false;
        BlockPos target = step.pos();
        // The foot's partner is one step along the facing and the head's is one step against it.
        // Both cells need a floor.
        if (st.m_204336_(BlockTags.f_13038_) && st.m_61138_(BedBlock.f_54117_) && st.m_61138_(BedBlock.f_49440_)) {
            Direction face = st.m_61143_(BedBlock.f_54117_);
            BlockPos partner = st.m_61143_(BedBlock.f_49440_) == BedPart.FOOT
                    ? target.m_121945_(face) : target.m_121945_(face.m_122424_());
            return !hasFloorBelow(level, target) || !hasFloorBelow(level, partner);
        }
        return !hasFloorBelow(level, target);
    }

    private static boolean hasFloorBelow(ServerLevel level, BlockPos pos) {
        BlockState below = level.m_8055_(pos.m_7495_());
        // Any block that is neither air nor replaceable counts as a floor.
        return !below.m_60795_() && !below.m_247087_();
    }

    /**
     * Move a step with no floor under it to the end of the plan. After MAX_FLOOR_WAIT rounds it is
     * placed anyway if it is a bed and this build has placed none yet; otherwise it is dropped.
     */
    private void deferUntilFloor(ServerLevel level, HouseDesign.PlaceStep step) {
        npc.m_21573_().m_26573_();
        // Removing at planIndex slides the next step into the same index, so the index itself does
        // not advance.
        plan.remove(planIndex);
        int waited = floorWaitRetries.getOrDefault(step.pos(), 0);
        if (waited < MAX_FLOOR_WAIT) {
            floorWaitRetries.put(step.pos(), waited + 1);
            plan.add(step);
        } else if (step.state().m_204336_(BlockTags.f_13038_) && bedsThisBuild.isEmpty()) {
            placeBlock(level, step);
        } else {
            IWOMod.LOGGER.info("[PlayerMimic] {} dropped {} at {} — no floor ever came under it",
                    npc.getLogName(), step.category(), step.pos());
        }
        // The step at planIndex has changed while the index has not, so the progress watchdog is
        // reset.
        lastPlanIndex = -1;
        placeTimer = 0;
    }

    /** Break the body's superseded bed — drop it as an item, clear both halves. */
    private void removeOldBed(ServerLevel level, BlockPos oldFoot) {
        BlockState oldState = level.m_8055_(oldFoot);
        if (!oldState.m_204336_(BlockTags.f_13038_)) return;
        Block.m_49840_(level, oldFoot, new ItemStack(oldState.m_60734_()));
        level.m_7731_(oldFoot, Blocks.f_50016_.m_49966_(), 3);
        if (oldState.m_61138_(BedBlock.f_54117_)) {
            BlockPos oldHead = oldFoot.m_121945_(oldState.m_61143_(BedBlock.f_54117_));
            if (level.m_8055_(oldHead).m_204336_(BlockTags.f_13038_))
                level.m_7731_(oldHead, Blocks.f_50016_.m_49966_(), 3);
        }
        IWOMod.LOGGER.info("[PlayerMimic] {} cleared out its old bed at {} (dropped it)",
                npc.getLogName(), oldFoot);
    }

    /** Whose pack pays for a block: a helper's live crew owner, otherwise the worker itself. */
    private PlayerMimic payer() {
        if (crewRole == CrewRole.HELPER && npc.getCrewOwner() != null) {
            // A helper is paid for by its owner only while the owner is loaded and alive;
            // otherwise it pays from its own pack.
            if (npc.m_9236_() instanceof ServerLevel helperLevel
                    && helperLevel.m_8791_(npc.getCrewOwner()) instanceof PlayerMimic owner
                    && owner.m_6084_()) return owner;
            return npc;
        }
        return npc;
    }

    /** Shell material: earth from the dirt count, other blocks from the pack, wood counters as the fallback. */
    private boolean spendBase(ServerLevel level, BlockState state) {
        PlayerMimic payer = payer();
        Block b = state.m_60734_();
        if (BuildMaterials.isEarthBlock(b)) {
            if (payer.getDirtCount() <= 0) return false;
            payer.consumeDirt(1);
            return true;
        }
        Item item = b.m_5456_();
        if (item == null) return false;
        // The pack or a craft pays first. The log-based plank budget applies only on the wood tier
        // and only to blocks in that tag.
        if (BuildProvisioner.provideOne(payer, level, item, tableNearby)) return true;
        // wood counters still pay for planks on the wood tier, one log per four planks
        if (targetTier == HouseTier.WOOD && state.m_204336_(BlockTags.f_13090_)
                && plankBudget > 0 && payer.getWoodCount() > 0) {
            plankBudget--;
            // The log is charged on every fourth plank. With 2 logs the budget is 8: planks one to
            // three cost nothing, the fourth brings the budget to 4 and takes a log, and the
            // eighth brings it to 0 and takes the second.
            if (plankBudget % 4 == 0) payer.consumeWood(1);
            return true;
        }
        return false;
    }

    /** Window filling: earth from the dirt count, anything else from the pack. */
    private boolean spendWindow(ServerLevel level, BlockState state) {
        PlayerMimic payer = payer();
        Block b = state.m_60734_();
        if (BuildMaterials.isEarthBlock(b)) {
            if (payer.getDirtCount() <= 0) return false;
            payer.consumeDirt(1);
            return true;
        }
        Item item = b.m_5456_();
        // An item equal to Items.f_41852_ is treated as having no item, so the window goes unpaid.
        if (item == null || item == Items.f_41852_) return false;
        return BuildProvisioner.provideOne(payer, level, item, tableNearby);
    }

    /** counts wood blocks demolished — every 4 = 1 log reclaimed */
    private int reclaimPlankFrac = 0;

    // ── dirt shack demolition ─────────────────────────────────────────────

    /**
     * Queue the old 5x5 dirt shack's blocks, top layer first, plus its sign, for demolition.
     * If no shack blocks are found, queues nothing.
     */
    private void queueOldShackDemolition(ServerLevel level, BlockPos shackOrigin) {
        demolishQueue.clear();
        fellingForBuild = false;
        demolishTimer = 0;
        // Top layer first, so the roof comes down before the walls holding it.
        for (int y = 3; y >= 0; y--) {
            for (int x = 0; x < 5; x++) {
                for (int z = 0; z < 5; z++) {
                    BlockPos p = shackOrigin.m_7918_(x, y, z);
                    BlockState st = level.m_8055_(p);
                    if (!st.m_60795_() && BuilderHelpers.isStarterShackBlock(st)) {
                        demolishQueue.add(p.m_7949_());
                    }
                }
            }
        }
        // include the SIGN at offset (3,1,5)
        BlockPos signPos = shackOrigin.m_7918_(3, 1, 5);
        BlockState signState = level.m_8055_(signPos);
        if (signState.m_204336_(BlockTags.f_13068_) || signState.m_204336_(BlockTags.f_13067_)) {
            demolishQueue.add(signPos.m_7949_());
        }
    }

    private void tickDemolishShack(ServerLevel level) {
        if (demolishQueue.isEmpty()) {
            unequipDemolishTool(level);
            // a tree was felled in the footprint: the build is already planned
            if (fellingForBuild) { fellingForBuild = false; return; }
            // demolition finished: commit the relocation, then build
            BlockPos finalOrigin = demolishFinalOrigin != null ? demolishFinalOrigin : npc.getHousePos();
            // The house position moves only after the old shack is gone. relocateHousePos is not
            // called for a build on the same spot.
            if (demolishRelocating && demolishFinalOrigin != null) {
                npc.relocateHousePos(demolishFinalOrigin);
            }
            demolishFinalOrigin = null;
            demolishRelocating = false;
            startConstructionOrCave(level, finalOrigin);
            return;
        }

        // Cells already air are dropped first, such as blocks taken by something else in the
        // meantime.
        while (!demolishQueue.isEmpty() && level.m_8055_(demolishQueue.get(0)).m_60795_())
            demolishQueue.remove(0);
        if (demolishQueue.isEmpty()) return;

        BlockPos target = demolishQueue.get(0);
        BlockState st = level.m_8055_(target);
        double horizSq = horizDistSq(npc.m_20183_(), target);
        if (horizSq > 6.25) {
            // walk INTO reach before chipping
            if (!target.equals(demolishFarTarget)) {
                demolishFarTarget = target;
                demolishFarTicks = 0;
            }
            // Beyond 2.5 blocks of reach, it walks for DEMOLISH_REACH_PATIENCE ticks. After that,
            // a block within 10 blocks is broken from where it stands, and a farther one goes to
            // the back of the queue.
            if (++demolishFarTicks > DEMOLISH_REACH_PATIENCE) {
                if (horizSq > DEMOLISH_REACH_FALLBACK_SQ) {
                    // far and unreachable: move it to the back of the queue, give up after a full round
                    if (++demolishFarSkips > demolishQueue.size() + 4) {
                        com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                                "[PlayerMimic] {} cannot get within reach of any of the {} block(s) left to clear — leaving them where they are and building on",
                                npc.getLogName(), demolishQueue.size());
                        demolishQueue.clear();
                        demolishFarSkips = 0;
                        demolishFarTarget = null;
                        return;
                    }
                    demolishQueue.add(demolishQueue.remove(0));
                    demolishFarTarget = null;
                    demolishFarTicks = 0;
                    return;
                }
                // close enough: break it from where it stands
                if (demolishFarTicks == DEMOLISH_REACH_PATIENCE + 1)
                    com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                            "[PlayerMimic] {} cannot walk within reach of {} at {} ({} blocks off) — breaking it from where it stands",
                            npc.getLogName(), st.m_60734_().m_49954_().getString(),
                            target.m_123344_(), (int) Math.sqrt(horizSq));
            } else {
                if (!npc.m_21573_().m_26572_())
                    npc.m_21573_().m_26519_(target.m_123341_() + 0.5, target.m_123342_(), target.m_123343_() + 0.5, 1.0);
                return;
            }
        } else {
            // Getting within reach of any block resets the rotation count.
            demolishFarTicks = 0;
            demolishFarSkips = 0;
        }

        ItemStack tool = equipBestToolFor(level, st);
        int need = BuilderHelpers.breakTicks(level, target, st, tool, npc);
        demolishTimer++;
        showCracks(level, target, st, demolishTimer, need);
        if (demolishTimer % 4 == 0) sendSwing(level);
        if (demolishTimer < need) return;
        clearCracks(level);
        demolishTimer = 0;

        if (!demolishSpecialCase(level, target, st)) demolish(level, target, st);
        demolishQueue.remove(0);
    }

    /** Entry point for every fresh build site: sometimes a cave dwelling on a hillside, otherwise a freestanding house. */
    private void startConstructionOrCave(ServerLevel level, BlockPos finalOrigin) {
        Direction hillDir = findHillsideDirection(level, finalOrigin);
        // The roll is made only when a hillside exists. Otherwise it always builds freestanding.
        if (hillDir != null && level.f_46441_.m_188501_() < CAVE_DWELLING_CHANCE) {
            caveDwelling = true;
            caveFacing = rotationFacingAwayFrom(hillDir);
            // Local cell (3,7) is the middle of the chamber's last row. Shifting the origin back
            // by its rotated offset puts that cell on finalOrigin. With NONE the offset is
            // (3,0,7); with CLOCKWISE_90 it is (0,0,3).
            BlockPos doorLocal = rotateCaveLocal(3, 7, 0);
            BlockPos caveOrigin = finalOrigin.m_7918_(-doorLocal.m_123341_(), 0, -doorLocal.m_123343_());
            origin = caveOrigin;
            queueCaveChamber(level, caveOrigin);
            com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                    "[PlayerMimic] {} found a hillside to the {} and will carve a cave dwelling instead of building freestanding", npc.getLogName(), hillDir);
            return;
        }
        origin = finalOrigin;
        beginConstruction();
    }

    /**
     * Find a horizontal direction where the surface stays at least 7 blocks above the origin
     * for the next 8 blocks out — a hillside.
     */
    @Nullable
    private Direction findHillsideDirection(ServerLevel level, BlockPos origin) {
        // Directions are tried in Direction.Plane.HORIZONTAL order, and the first steep one wins.
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            boolean steepEnough = true;
            for (int i = 1; i <= 8; i++) {
                BlockPos probe = origin.m_5484_(dir, i);
                int surfaceY = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, probe).m_123342_() - 1;
                // The heightmap gives the first free cell, so minus 1 is the top block. Every one
                // of the 8 probes must reach origin + 7; a single low probe rejects that
                // direction.
                if (surfaceY < origin.m_123342_() + 4 + 3) {
                    steepEnough = false;
                    break;
                }
            }
            if (steepEnough) return dir;
        }
        return null;
    }

    /** Return the rotation that turns the design's south face (the front) away from the hill. */
    private Rotation rotationFacingAwayFrom(Direction hillDir) {
        Direction needed = hillDir.m_122424_();
        for (Rotation r : Rotation.values()) {
            if (r.m_55954_(Direction.SOUTH) == needed) return r;
        }
        return Rotation.NONE;
    }

    /**
     * Queue every cell of the 7x8x4 chamber for carving.
     * Rotation-aware: each local cell maps through {@link #rotateCaveLocal}.
     */
    private void queueCaveChamber(ServerLevel level, BlockPos caveOrigin) {
        carveQueue.clear();
        for (int lx = 0; lx < 7; lx++) {
            for (int lz = 0; lz < 8; lz++) {
                for (int ly = 0; ly < 4; ly++) {
                    BlockPos local = rotateCaveLocal(lx, lz, ly);
                    carveQueue.add(caveOrigin.m_121955_(local).m_7949_());
                }
            }
        }
    }

    /** Maps a local chamber cell (lx,lz,y) to an offset under the {@link #caveFacing} rotation. */
    private BlockPos rotateCaveLocal(int lx, int lz, int y) {
        int w = 7, d = 8;
        return switch (caveFacing) {
            // The chamber is 7 wide and 8 deep. A quarter turn swaps the two extents, so the lz
            // axis becomes x here.
            case CLOCKWISE_90        -> new BlockPos(d - 1 - lz, y, lx);
            case CLOCKWISE_180       -> new BlockPos(w - 1 - lx, y, d - 1 - lz);
            case COUNTERCLOCKWISE_90 -> new BlockPos(lz, y, w - 1 - lx);
            case NONE                -> new BlockPos(lx, y, lz);
        };
    }

    /** Breaks chamber blocks in queue order; once the queue drains, starts construction. */
    private void tickCarveChamber(ServerLevel level) {
        if (carveQueue.isEmpty()) {
            unequipCarveTool(level);
            // origin / caveDwelling / caveFacing were set when the cave was chosen
            beginConstruction();
            return;
        }
        BlockPos target = carveQueue.get(0);
        BlockState st = level.m_8055_(target);
        // Air, and cells that fail the fluid check, are passed over rather than broken.
        if (st.m_60795_() || !st.m_60819_().m_76178_()) { carveQueue.remove(0); return; }

        double horizSq = horizDistSq(npc.m_20183_(), target);
        if (horizSq > 6.25) {
            if (!npc.m_21573_().m_26572_()) npc.m_21573_().m_26519_(target.m_123341_() + 0.5, target.m_123342_(), target.m_123343_() + 0.5, 1.0);
            return;
        }

        ItemStack tool = equipBestToolFor(level, st);
        int need = BuilderHelpers.breakTicks(level, target, st, tool, npc);
        // The carve shares demolishTimer with shack demolition; the two queues never run in the
        // same tick.
        demolishTimer++;
        showCracks(level, target, st, demolishTimer, need);
        if (demolishTimer % 4 == 0) sendSwing(level);
        if (demolishTimer < need) return;
        clearCracks(level);
        demolishTimer = 0;
        // Carved cells are broken directly, not through demolish(), so nothing is credited to the
        // pack.
        level.m_46961_(target, false);
        carveQueue.remove(0);
    }

    private boolean demolishSpecialCase(ServerLevel level, BlockPos target, BlockState st) {
        Block b = st.m_60734_();
        if (b == Blocks.f_50091_) {
            npc.addLogItem(npc.getStyle().wood().log.m_5456_(), 1);
            level.m_46961_(target, false); return true;
        }
        if (st.m_204336_(BlockTags.f_13038_)) {
            level.m_46961_(target, false); return true;
        }
        return false;
    }

    /** Equip the digging tool from the pack that breaks this block fastest, if it beats the held item. */
    private ItemStack equipBestToolFor(ServerLevel level, BlockState st) {
        ItemStack held = npc.m_21205_();
        MimicInventory inv = npc.getInventory();
        if (inv == null) return held;
        // An empty hand counts as speed 1.0. A pack tool is taken only if it is strictly faster,
        // and only a DiggerItem qualifies.
        float bestSpeed = held.m_41619_() ? 1.0f : held.m_41691_(st);
        int bestSlot = -1;
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack cand = inv.m_8020_(i);
            if (cand.m_41619_() || !(cand.m_41720_() instanceof DiggerItem)) continue;
            float sp = cand.m_41691_(st);
            if (sp > bestSpeed) { bestSpeed = sp; bestSlot = i; }
        }
        if (bestSlot < 0) return held;
        ItemStack tool = inv.m_8020_(bestSlot).m_41777_();
        // The tool's slot is emptied and whatever was held is stowed. borrowedTool records the
        // swap so that unequipDemolishTool puts it away.
        inv.m_6836_(bestSlot, ItemStack.f_41583_);
        npc.stow(held.m_41777_());
        npc.m_8061_(EquipmentSlot.MAINHAND, tool);
        broadcastEquip(level, tool);
        borrowedTool = true;
        com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                "[PlayerMimic] {} takes {} to break {}", npc.getLogName(),
                tool.m_41786_().getString(), st.m_60734_().m_49954_().getString());
        return tool;
    }

    // ── crew: several mimics, one house (OWNER mode) ──────────────────────

    /** Bring in a free, friendly mimic nearby as a helper; the plan is split along its longer axis. */
    private void recruitCrew(ServerLevel level) {
        if (crewRole != CrewRole.NONE || plan.isEmpty() || origin == null) return;
        List<PlayerMimic> friends = level.m_6443_(PlayerMimic.class,
                npc.m_20191_().m_82400_(CREW_RECRUIT_RADIUS),
                m -> m != npc && m.m_6084_() && !m.isBuildingHouse() && !m.isUpgradingHouse()
                        && !m.isCaptive()
                        && m.getCrewSite() == null && m.getGroupRallyPos() == null
                        && npc.getRelations().isFriend(m.m_20148_()));
        if (friends.isEmpty()) return;
        PlayerMimic helper = friends.get(0);
        crewRole = CrewRole.OWNER;
        crewHalfHigh = false;
        crewTakeover = false;
        crewHelper = helper.m_20148_();
        measureCrewSplit();

        helper.joinCrew(origin, true, npc.m_20148_(), plan, targetTier.level);
        helper.setHouseScale(buildScale);
        IWOMod.LOGGER.info("[PlayerMimic] {} recruited {} to help build — {} block(s), split on {} at {}",
                npc.getLogName(), helper.getLogName(), plan.size(),
                crewSplitOnX ? "X" : "Z", crewSplitAt);
        npc.trySpeak(MimicDialogue.Speech.TO_MIMIC);
    }

    /** An OWNER whose helper is dead or has left the crew takes the whole plan back over. */
    private void refreshCrewStatus(ServerLevel level) {
        if (crewRole != CrewRole.OWNER || crewTakeover || crewHelper == null) return;
        Entity e = level.m_8791_(crewHelper);
        // The helper still counts while it is loaded, alive and has a crew site. Any other state
        // hands the whole plan back to the owner.
        if (e instanceof PlayerMimic hm && hm.m_6084_() && hm.getCrewSite() != null) return;
        crewTakeover = true;
        // Restarting at 0 lets the owner sweep the helper's half. Cells already holding their
        // exact state return true in placeBlock without a charge.
        planIndex = 0;
        com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                "[PlayerMimic] {} lost its helper — taking the whole plan back over", npc.getLogName());
    }

    /**
     * This mimic's share of the plan is spent. An owner restarts the plan to sweep the whole house;
     * a helper leaves the crew and stops. Returns true when the caller should stop this tick.
     */
    private boolean onPlanExhausted(ServerLevel level) {
        if (crewRole == CrewRole.OWNER && !crewTakeover) {
            // The first exhaustion of the owner's half turns into a full sweep. Only the second
            // exhaustion ends the build.
            crewTakeover = true;
            planIndex = 0;
            IWOMod.LOGGER.info("[PlayerMimic] {} finished its half and is sweeping the whole house for anything its helper left", npc.getLogName());
            return true;
        }
        if (crewRole == CrewRole.HELPER) {
            IWOMod.LOGGER.info("[PlayerMimic] {} finished its half of the build and is standing down", npc.getLogName());
            npc.leaveCrew();
            crewRole = CrewRole.NONE;
            plan = new ArrayList<>();
            planIndex = 0;
            npc.setUpgradingHouse(false); // ends the goal: m_8045_ keys on this
            return true;
        }
        if (crewRole != CrewRole.NONE) {
            IWOMod.LOGGER.info("[PlayerMimic] {} ends its build: role={} takeover={} {} step(s)", npc.getLogName(), crewRole, crewTakeover, plan.size());
        }
        return false;
    }

    /** Split the plan at the midpoint of its longer horizontal axis. */
    private void measureCrewSplit() {
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
        for (HouseDesign.PlaceStep s : plan) {
            minX = Math.min(minX, s.pos().m_123341_());
            maxX = Math.max(maxX, s.pos().m_123341_());
            minZ = Math.min(minZ, s.pos().m_123343_());
            maxZ = Math.max(maxZ, s.pos().m_123343_());
        }
        // An empty plan leaves min above max. The split is then on X at MAX_VALUE, so every step
        // falls in the low half.
        if (minX > maxX) { crewSplitOnX = true; crewSplitAt = Integer.MAX_VALUE; return; }
        crewSplitOnX = (maxX - minX) >= (maxZ - minZ);
        // For a non-negative sum this rounds the midpoint up. For example, x from 10 to 16 splits
        // at 13: the high half gets 13..16 and the low half 10..12. Integer division truncates
        // toward zero, so x from -16 to -10 splits at -12.
        crewSplitAt = crewSplitOnX ? (minX + maxX + 1) / 2 : (minZ + maxZ + 1) / 2;
    }

    /** Is this step THIS mimic's on a shared build? Solo and takeover own everything. */
    private boolean crewOwnsStep(HouseDesign.PlaceStep step) {
        if (crewRole == CrewRole.NONE || crewTakeover) return true;
        int coord = crewSplitOnX ? step.pos().m_123341_() : step.pos().m_123343_();
        // The owner keeps crewHalfHigh false and passes true to the helper in recruitCrew. The
        // owner therefore places coordinates below crewSplitAt and the helper places the rest.
        return (coord >= crewSplitAt) == crewHalfHigh;
    }

    // ── breakage crack progression ────────────────────────────────────────

    /** Show crack progression while swinging. */
    private void showCracks(ServerLevel level, BlockPos pos, BlockState st, int ticks, int need) {
        if (crackingAt != null && !crackingAt.equals(pos))
            BuilderHelpers.clearBreakProgress(level, npc, crackingAt);
        crackingAt = pos.m_7949_();
        BuilderHelpers.showBreakProgress(level, npc, pos, st, ticks, need);
    }

    /** Remove crack animation. */
    private void clearCracks(ServerLevel level) {
        if (crackingAt == null) return;
        BuilderHelpers.clearBreakProgress(level, npc, crackingAt);
        crackingAt = null;
    }

    private void unequipDemolishTool(ServerLevel level) {
        clearCracks(level);
        // Without a borrowed tool, the hand is left as it is; only the crack overlay is cleared.
        if (!borrowedTool) return;
        ItemStack held = npc.m_21205_();
        npc.stow(held.m_41777_());
        npc.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        broadcastEquip(level, ItemStack.f_41583_);
        borrowedTool = false;
    }

    private void unequipCarveTool(ServerLevel level) {
        unequipDemolishTool(level);
    }

    /** Break a block and keep what it is worth: earth, minerals, logs (one per four wood blocks), or stone. */
    private void demolish(ServerLevel level, BlockPos pos, BlockState st) {
        Block b = st.m_60734_();
        // The first matching branch decides the credit, so a block in several groups is credited
        // only once.
        if (BuildMaterials.isEarthBlock(b)) npc.addEarth(b.m_5456_(), 1);
        else if (b == Blocks.f_50062_) npc.addMineral(Items.f_41856_, 1);
        else if (b == Blocks.f_50080_ || b == Blocks.f_50723_) npc.addMineral(Items.f_41999_, 1);
        else if (st.m_204336_(BlockTags.f_13106_)) {
            Block logBlock = MimicStyle.WoodType.logForAnyWoodBlock(b);
            if (logBlock != null) npc.addLogItem(logBlock.m_5456_(), 1);
        }
        else if (isWoodBuild(st)) {
            // One log per four wood blocks, across all wood types. The log's type is that of the
            // fourth block.
            if (++reclaimPlankFrac >= 4) {
                reclaimPlankFrac = 0;
                Block logBlock = MimicStyle.WoodType.logForAnyWoodBlock(b);
                if (logBlock != null) npc.addLogItem(logBlock.m_5456_(), 1);
            }
        }
        else if (b == Blocks.f_50185_ || b == Blocks.f_152498_) {
            // These two blocks go back into the pack as themselves.
            MimicInventory inv = npc.getInventory();
            if (inv != null) inv.add(b.m_5456_(), 1);
        }
        else if (st.m_60834_()) npc.addStone(1);
        level.m_46961_(pos, false);
    }

    private static boolean isWoodBuild(BlockState st) {
        return st.m_204336_(BlockTags.f_13090_) || st.m_204336_(BlockTags.f_13097_)
                || st.m_204336_(BlockTags.f_13096_) || st.m_204336_(BlockTags.f_13095_)
                || st.m_204336_(BlockTags.f_13098_);
    }

    /** Sand for sandy sites or sandstone builders, otherwise dirt. */
    private BlockState levelingState(ServerLevel level) {
        boolean sandy = BuildMaterials.sandstoneForWood(npc)
                || (origin != null && level.m_8055_(origin.m_7495_()).m_204336_(BlockTags.f_13029_));
        return (sandy ? Blocks.f_49992_ : Blocks.f_50493_).m_49966_();
    }

    /** Fill up to 8 blocks of unsupported ground under the footprint, lowest first, at the front of the plan. */
    private void addFoundationSteps(ServerLevel level) {
        if (origin == null || caveDwelling || plan.isEmpty()) return;
        List<HouseDesign.PlaceStep> foundation = new ArrayList<>();
        BlockState fill = levelingState(level);
        for (int x = 0; x < designWidth; x++) for (int z = 0; z < designDepth; z++) {
            // Walks down from the floor until the first supporting block, at most 8 cells. A
            // column that is solid directly under the floor adds nothing.
            for (int down = 0; down < 8; down++) {
                BlockPos p = origin.m_7918_(x, -1 - down, z);
                BlockState st = level.m_8055_(p);
                // plants are not a floor either
                boolean unsupported = st.m_60795_() || st.m_247087_() || !st.m_60819_().m_76178_()
                        || BuilderHelpers.isPlant(st);
                if (!unsupported) break;
                foundation.add(new HouseDesign.PlaceStep(p.m_7949_(), fill, HouseDesign.Category.STRUCTURE));
            }
        }
        if (foundation.isEmpty()) return;
        // Lowest first, so each fill block has the one below it already placed when its turn
        // comes.
        foundation.sort(java.util.Comparator.comparingInt(s -> s.pos().m_123342_()));
        plan.addAll(0, foundation);
        com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                "[PlayerMimic] {} foundation needs {} blocks under the new house", npc.getLogName(), foundation.size());
    }

    /**
     * Door steps: walking out from the door, one block lower per step, lay dirt wherever the ground
     * is below the step, up to 10 steps. Added at the front of the plan.
     */
    private void addDoorSteps(ServerLevel level) {
        if (origin == null || caveDwelling || signPos == null) return;
        BlockPos door = npc.getDoorPos();
        if (door == null) return;
        int dx = Integer.signum(signPos.m_123341_() - door.m_123341_());
        int dz = Integer.signum(signPos.m_123343_() - door.m_123343_());
        if (dx == 0 && dz == 0) return;
        Set<Long> planned = new HashSet<>();
        for (HouseDesign.PlaceStep step : plan) planned.add(step.pos().m_121878_());
        List<HouseDesign.PlaceStep> steps = new ArrayList<>();
        int floorY = origin.m_123342_();
        for (int i = 0; i < 10; i++) {
            BlockPos col = door.m_7918_(dx * (i + 1), 0, dz * (i + 1));
            // Each column out from the door is one block lower. With floor 64, step i=0 is at 64
            // and i=1 at 63. The walk stops at the first column whose ground already reaches its
            // step height.
            int stepY = floorY - i;
            int groundY = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, col).m_123342_() - 1;
            if (groundY >= stepY) break;
            BlockPos stepPos = new BlockPos(col.m_123341_(), stepY, col.m_123343_());
            // A cell the plan already fills is passed over, but the walk continues beyond it.
            if (planned.contains(stepPos.m_121878_())) continue;
            BlockState here = level.m_8055_(stepPos);
            if (here.m_60795_() || here.m_247087_() || !here.m_60819_().m_76178_())
                steps.add(new HouseDesign.PlaceStep(stepPos.m_7949_(), Blocks.f_50493_.m_49966_(), HouseDesign.Category.STRUCTURE));
        }
        if (steps.isEmpty()) return;
        // Inserted at index 0 after the foundation was inserted there too. The final order is door
        // steps, then foundation, then the design.
        plan.addAll(0, steps);
        IWOMod.LOGGER.info("[PlayerMimic] {} needs {} step(s) up to its door", npc.getLogName(), steps.size());
    }

    /** Queue logs and leaves in and just around the footprint to be felled before building. */
    private void clearInteriorTrees(ServerLevel level) {
        if (origin == null) return;
        int queued = 0;
        // Top down and one cell beyond the footprint on each side. Blocks are queued for
        // demolition, not broken here.
        for (int y = designHeight + 8; y >= 0; y--)
            for (int x = -1; x <= designWidth; x++)
                for (int z = -1; z <= designDepth; z++) {
                    BlockPos pos = origin.m_7918_(x, y, z);
                    BlockState st = level.m_8055_(pos);
                    if (st.m_204336_(BlockTags.f_13106_) || st.m_204336_(BlockTags.f_13035_)) {
                        demolishQueue.add(pos.m_7949_());
                        // Tells tickDemolishShack that draining this queue must not start a second
                        // construction.
                        fellingForBuild = true;
                        queued++;
                    }
                }
        if (queued > 0) IWOMod.LOGGER.info(
                "[PlayerMimic] {} is felling {} block(s) of tree standing in the footprint before it builds",
                npc.getLogName(), queued);
    }

    private static boolean clearsForBuild(BlockState st) {
        boolean tree = st.m_204336_(BlockTags.f_13106_) || st.m_204336_(BlockTags.f_13035_);
        // A protected block is never cleared, even when it is an obstacle or tree.
        return (BuilderHelpers.isClearableObstacle(st) || tree) && !BuilderHelpers.isProtectedBlock(st);
    }

    /** Pay for furniture; beds and blocks without an item are free. */
    private boolean chargeFurniture(ServerLevel level, BlockState state) {
        if (state.m_204336_(BlockTags.f_13038_)) return true;
        Item item = state.m_60734_().m_5456_();
        if (item == null || item == Items.f_41852_) {
            // Only f_50082_ is charged a substitute item when it has none of its own; every other
            // item-less block is placed free.
            if (state.m_60734_() != Blocks.f_50082_) return true;
            item = Items.f_42000_;
        }
        return BuildProvisioner.provideOne(npc, level, item, tableNearby);
    }

    private boolean payDoor(ServerLevel level, BlockState state) {
        Item item = state.m_60734_().m_5456_();
        if (item == null || item == Items.f_41852_) return false;
        // Rechecked only when no table was found before, since a table might have appeared since
        // then.
        if (!tableNearby) refreshTableNearby();
        return BuildProvisioner.provideOne(npc, level, item, tableNearby);
    }

    private static Item wantedMaterialFor(PlayerMimic npc, HouseTier t) {
        if (t == HouseTier.DIRT) return Items.f_42329_;
        if (t == HouseTier.WOOD) return BuildMaterials.sandstoneForWood(npc) ? Items.f_41856_ : Items.f_42647_;
        return Items.f_42594_;
    }

    /** Units to gather before walking back to a build already begun. */
    private static int batchFor(HouseTier t) {
        return t == HouseTier.WOOD ? 128 : 32;
    }

    private void refreshTableNearby() {
        if (origin != null && npc.m_9236_() instanceof ServerLevel tableLevel)
            tableNearby = BuildProvisioner.tableInReach(tableLevel, origin, 10);
    }

    // ── material waiting + dig-to-order ───────────────────────────────────

    /** A stair or slab that cannot be crafted without a table is replaced by the palette's wall block. */
    private boolean substituteStuckStep(BlockState shortOf) {
        if (mats == null || mats.wall == null || planIndex < 0 || planIndex >= plan.size()) return false;
        Block b = shortOf.m_60734_();
        boolean derived = b instanceof StairBlock || b instanceof SlabBlock;
        // Only stairs and slabs are swapped, and only while no table is in reach to craft them.
        if (!derived || tableNearby) return false;
        HouseDesign.PlaceStep st = plan.get(planIndex);
        // The step keeps its position and category; only the block changes.
        plan.set(planIndex, new HouseDesign.PlaceStep(st.pos(), mats.wall.m_49966_(), st.category()));
        IWOMod.LOGGER.info(
                "[PlayerMimic] {} cannot craft {} (no crafting table in reach) after {} pauses at block {}/{} — laying {} there instead so the house can finish",
                npc.getLogName(), BuiltInRegistries.f_256975_.m_7981_(b), stuckStepPauses, planIndex, plan.size(),
                BuiltInRegistries.f_256975_.m_7981_(mats.wall));
        return true;
    }

    /** Park the build when out of material; after repeated pauses on one step, try a substitute block. */
    private void pauseForMaterial(BlockState shortOf) {
        refreshTableNearby();
        // Pauses are counted per plan index, and the index survives a pause, so repeated stops on
        // one step add up.
        if (planIndex == stuckStepIdx) stuckStepPauses++;
        else { stuckStepIdx = planIndex; stuckStepPauses = 1; }
        if (stuckStepPauses >= STUCK_PAUSES_BEFORE_SUBSTITUTE && substituteStuckStep(shortOf)) {
            stuckStepPauses = 0;
            // A swapped step needs no wait; the build carries on at once.
            materialWait = 0;
            batchWaited = 0;
            return;
        }
        // About 600 calls to m_8036_ before it re-checks the batch.
        materialWait = MATERIAL_WAIT_TICKS;
        batchWaited = 0;
        npc.buildWaitsFor(BuildMaterials.isEarthBlock(shortOf.m_60734_()) ? shortOf.m_60734_().m_5456_()
                : mats != null && mats.wall != null ? mats.wall.m_5456_() : null);
        IWOMod.LOGGER.info("[PlayerMimic] {} upgrade to {} paused at block {}/{} — out of material (short of {} at {})",
                npc.getLogName(), targetTier != null ? targetTier.displayName : "?", planIndex, plan.size(),
                BuiltInRegistries.f_256975_.m_7981_(shortOf.m_60734_()),
                planIndex < plan.size() ? plan.get(planIndex).pos().m_123344_() : "?");
        MimicInventory inv = payer().getInventory();
        IWOMod.LOGGER.info(
                "[PlayerMimic] {}   pack at pause: {}x{} exact, {} planks, {} logs, table in reach={}, pause #{} on this block",
                npc.getLogName(), inv.count(shortOf.m_60734_().m_5456_()),
                BuiltInRegistries.f_256975_.m_7981_(shortOf.m_60734_()),
                inv.countMatching(is -> is.m_204117_(ItemTags.f_13168_)),
                inv.countMatching(is -> is.m_204117_(ItemTags.f_13182_)), tableNearby, stuckStepPauses);
    }

    /** Start digging earth on site for the fill the next stretch of the plan needs. */
    private boolean startDigFill(ServerLevel level) {
        if (origin == null) return false;
        if (!payer().getInventory().canAccept(Items.f_42329_, 1)) return false;
        int ahead = 0;
        // Counts earth steps not yet in place, at most FILL_BATCH of them, to size the dig.
        for (int i = planIndex; i < plan.size() && ahead < FILL_BATCH; i++) {
            BlockState s = plan.get(i).state();
            if (BuildMaterials.isEarthBlock(s.m_60734_()) && level.m_8055_(plan.get(i).pos()) != s) ahead++;
        }
        fillDig = findFillSpot(level);
        if (fillDig == null) return false;
        // At least one block, so a spot can be dug even when no earth step lies ahead.
        fillWanted = Math.max(1, ahead);
        fillTimer = 0;
        fillNoGain = 0;
        fillIdle = 0;
        fillBest = Integer.MAX_VALUE;
        IWOMod.LOGGER.info("[Build] {} has no dirt for the fill under its {} — digging {} on site first",
                npc.getLogName(), targetTier != null ? targetTier.displayName : "house", fillWanted);
        return true;
    }

    private void tickDigFill(ServerLevel level) {
        PlayerMimic purse = payer();
        // The dig ends once the payer holds enough earth or its pack cannot take another block.
        if (purse.getDirtCount() >= fillWanted || !purse.getInventory().canAccept(Items.f_42329_, 1)) {
            IWOMod.LOGGER.info("[Build] {} dug its fill ({} earth in hand) — back to the {}", npc.getLogName(),
                    purse.getDirtCount(), targetTier != null ? targetTier.displayName : "house");
            endDigFill(level);
            return;
        }
        // nothing dug for a minute: give up on the dig
        if (++fillIdle > FILL_GIVE_UP) {
            IWOMod.LOGGER.info("[Build] {} dug no fill for {}s ({} earth in hand) — stopping the dig",
                    npc.getLogName(), FILL_GIVE_UP / 20, purse.getDirtCount());
            boolean none = purse.getDirtCount() <= 0;
            if (fillDig != null) fillBad.add(fillDig.m_121878_());
            endDigFill(level);
            if (none) pauseForMaterial(Blocks.f_50493_.m_49966_());
            return;
        }
        if (fillDig == null || !diggableFill(level, fillDig)) {
            if (fillDig != null) level.m_6801_(npc.m_19879_(), fillDig, -1);
            fillDig = findFillSpot(level);
            fillTimer = 0;
            fillNoGain = 0;
            fillBest = Integer.MAX_VALUE;
            if (fillDig == null) {
                boolean none = purse.getDirtCount() <= 0;
                endDigFill(level);
                if (none) pauseForMaterial(Blocks.f_50493_.m_49966_());
                return;
            }
        }
        double d2 = npc.m_20275_(fillDig.m_123341_() + 0.5, fillDig.m_123342_() + 0.5, fillDig.m_123343_() + 0.5);
        // Must be within 4.5 blocks and able to touch the block before breaking it.
        if (d2 <= 20.25 && BuilderHelpers.canTouch(level, npc, fillDig)) {
            npc.m_21573_().m_26573_();
            npc.m_21563_().m_24946_(fillDig.m_123341_() + 0.5, fillDig.m_123342_() + 0.5, fillDig.m_123343_() + 0.5);
            BlockState st = level.m_8055_(fillDig);
            int need = Math.max(1, BuilderHelpers.breakTicks(level, fillDig, st, npc.m_21205_(), npc));
            if (fillTimer % 5 == 0) npc.m_6674_(InteractionHand.MAIN_HAND);
            fillTimer++;
            // Maps progress to crack stages 0..9. With need 20 and a timer of 10 it shows stage 5.
            level.m_6801_(npc.m_19879_(), fillDig, Math.min(9, fillTimer * 10 / need));
            if (fillTimer < need) return;
            Item earned = BuildMaterials.earthDropOf(level, fillDig, st);
            level.m_6801_(npc.m_19879_(), fillDig, -1);
            level.m_46953_(fillDig, false, npc);
            // what does not fit in the pack is dropped
            if (purse.getInventory().add(earned, 1) > 0) npc.m_19983_(new ItemStack(earned));
            fillDig = null;
            fillTimer = 0;
            fillIdle = 0;
            return;
        }
        // walking to the spot: give it up if the distance stops shrinking
        int here = (int) Math.sqrt(d2);
        // Distance in whole blocks must fall at least two below the best so far to count as
        // progress. From 10, reaching 8 counts but 9 does not.
        if (here < fillBest - 1) { fillBest = here; fillNoGain = 0; }
        else if (++fillNoGain > FILL_NO_GAIN) {
            IWOMod.LOGGER.info("[Build] {} cannot get at the dirt at {} from {} — trying another spot",
                    npc.getLogName(), fillDig.m_123344_(), npc.m_20183_().m_123344_());
            fillBad.add(fillDig.m_121878_());
            level.m_6801_(npc.m_19879_(), fillDig, -1);
            fillDig = null;
            return;
        }
        if (npc.m_21573_().m_26571_())
            npc.m_21573_().m_26519_(fillDig.m_123341_() + 0.5, fillDig.m_123342_() + 1, fillDig.m_123343_() + 0.5, 1.0);
        // Break progress is not kept while walking to a spot.
        fillTimer = 0;
    }

    private void endDigFill(ServerLevel level) {
        if (fillDig != null) level.m_6801_(npc.m_19879_(), fillDig, -1);
        fillWanted = 0;
        fillDig = null;
        fillTimer = 0;
        placeTimer = 0;
    }

    public boolean isDiggingFill() {
        // Requires an active break within the first 200 idle ticks, not just a pending dig.
        return fillWanted > 0 && fillDig != null && fillTimer > 0 && fillIdle < 200;
    }

    /** Nearest diggable earth, off the plan's remaining columns: first around the feet when well below the floor, then in a ring around the footprint. */
    private BlockPos findFillSpot(ServerLevel level) {
        if (origin == null) return null;
        Set<Long> planColumns = new HashSet<>();
        for (int i = planIndex; i < plan.size(); i++) {
            BlockPos p = plan.get(i).pos();
            // & binds tighter than ^, so this is (x << 32) ^ (z & 0xffffffff). X fills the high 32
            // bits and z the low 32, and a negative z cannot spill into the x half. The same key
            // is built by the two look-ups below, so all three must stay identical.
            planColumns.add((long) p.m_123341_() << 32 ^ p.m_123343_() & 0xffffffffL);
        }
        BlockPos feet = npc.m_20183_();
        // Three or more blocks below the floor, it first looks around its feet so it does not have
        // to climb out first.
        if (feet.m_123342_() < origin.m_123342_() - 2) {
            BlockPos best = null;
            double bestDist = Double.MAX_VALUE;
            for (BlockPos p : BlockPos.m_121940_(feet.m_7918_(-4, 0, -4), feet.m_7918_(4, 3, 4))) {
                if (planColumns.contains((long) p.m_123341_() << 32 ^ p.m_123343_() & 0xffffffffL)
                        || fillBad.contains(p.m_121878_())) continue;
                BlockState st = level.m_8055_(p);
                if (!BuildMaterials.isEarthBlock(st.m_60734_()) && !st.m_60713_(Blocks.f_50440_)) continue;
                // only earth with an open face
                boolean open = false;
                for (Direction dir : Direction.values())
                    if (level.m_8055_(p.m_121945_(dir)).m_60795_()) { open = true; break; }
                if (!open) continue;
                double dd = p.m_123331_(feet);
                if (dd < bestDist && diggableFill(level, p) && BuilderHelpers.canTouch(level, npc, p)) {
                    bestDist = dd;
                    best = p.m_7949_();
                }
            }
            if (best != null) return best;
        }
        // ring 3..13 blocks out from the footprint; sand allowed only on the second pass
        for (int pass = 0; pass < 2; pass++) {
            boolean allowSand = pass == 1;
            int inner = 3, outer = 13;
            BlockPos best = null;
            double bestDist = Double.MAX_VALUE;
            // With origin x 0 and width 7 this scans x -13..19. Anything from -3 to 9 is skipped
            // as too close.
            for (int x = origin.m_123341_() - outer; x < origin.m_123341_() + designWidth + outer; x++)
                for (int z = origin.m_123343_() - outer; z < origin.m_123343_() + designDepth + outer; z++) {
                    boolean inRing = x < origin.m_123341_() - inner || x >= origin.m_123341_() + designWidth + inner
                            || z < origin.m_123343_() - inner || z >= origin.m_123343_() + designDepth + inner;
                    if (!inRing || planColumns.contains((long) x << 32 ^ z & 0xffffffffL)) continue;
                    BlockPos ground = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                            new BlockPos(x, origin.m_123342_(), z)).m_7495_();
                    // Only ground from 4 below the floor up to floor level is used.
                    if (ground.m_123342_() > origin.m_123342_() || ground.m_123342_() < origin.m_123342_() - 4
                            || fillBad.contains(ground.m_121878_())) continue;
                    BlockState st = level.m_8055_(ground);
                    // Sand becomes acceptable only on the second pass, after no earth was found.
                    boolean matches = st.m_204336_(BlockTags.f_144274_) || st.m_60713_(Blocks.f_50440_)
                            || allowSand && st.m_204336_(BlockTags.f_13029_);
                    if (!matches) continue;
                    double dd = ground.m_123331_(feet);
                    if (dd < bestDist && diggableFill(level, ground)) {
                        bestDist = dd;
                        best = ground;
                    }
                }
            if (best != null) return best;
        }
        return null;
    }

    private boolean diggableFill(ServerLevel level, BlockPos p) {
        BlockState st = level.m_8055_(p);
        if (!BuildMaterials.isEarthBlock(st.m_60734_()) && !st.m_60713_(Blocks.f_50440_)) return false;
        if (!level.m_6425_(p.m_7494_()).m_76178_()) return false;
        // Never digs next to the build or inside another mimic's footprint.
        if (BuilderHelpers.nextToBuild(level, p)) return false;
        return !BuilderHelpers.isInsideOtherMimicFootprint(level, npc, p);
    }

    /** Re-queue structure and roof steps that are still air or replaceable. */
    private void runFinalRepairScan(ServerLevel level) {
        List<HouseDesign.PlaceStep> missing = new ArrayList<>();
        for (HouseDesign.PlaceStep step : plan) {
            var cat = step.category();
            if (cat != HouseDesign.Category.STRUCTURE && cat != HouseDesign.Category.ROOF) continue;
            BlockState existing = level.m_8055_(step.pos());
            // Appending revives the build: planIndex was already at the end and now points at the
            // first gap.
            if (existing.m_60795_() || existing.m_247087_()) missing.add(step);
        }
        if (missing.isEmpty()) return;
        IWOMod.LOGGER.info("[PlayerMimic] {} final repair pass: {} structural gap(s) found, patching",
                npc.getLogName(), missing.size());
        plan.addAll(missing);
    }

    // ── rooftop ramp ──────────────────────────────────────────────────────

    private boolean tickRamp(ServerLevel level, BlockPos target) {
        if (ramp.isEmpty()) {
            // The ramp is planned once per build; an empty plan marks it done.
            if (rampDone || planTopY == Integer.MIN_VALUE) return false;
            BlockPos roofTop = new BlockPos(target.m_123341_(), planTopY, target.m_123343_());
            rampIndex = 0;
            ramp = BuilderHelpers.planRamp(roofTop, origin, designWidth, designDepth, npc.m_20183_().m_123342_());
            if (ramp.isEmpty()) { rampDone = true; return false; }
            com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                    "[PlayerMimic] {} laying a {}-step ramp up to roof height {} (first roof block {})",
                    npc.getLogName(), ramp.size(), planTopY, target);
        }
        // Steps already solid are passed over, so a partly laid ramp resumes where it stopped.
        while (rampIndex < ramp.size()) {
            BlockState at = level.m_8055_(ramp.get(rampIndex));
            if (at.m_60795_() || at.m_247087_()) break;   // first step not yet laid
            rampIndex++;
        }
        if (rampIndex >= ramp.size()) {
            if (!rampDone) {
                rampDone = true;
                com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                        "[PlayerMimic] {} ramp finished — working the roof from up top", npc.getLogName());
            }
            // walk up to the top of the finished ramp
            BlockPos top = ramp.get(ramp.size() - 1);
            // Keeps walking up until it stands above the ramp's top step.
            if (npc.m_20183_().m_123342_() <= top.m_123342_()) {
                npc.m_21573_().m_26519_(top.m_123341_() + 0.5, top.m_123342_() + 1, top.m_123343_() + 0.5, 1.0);
                npc.m_21563_().m_24946_(target.m_123341_() + 0.5, target.m_123342_() + 0.5, target.m_123343_() + 0.5);
                return true;
            }
            return false;
        }
        BlockPos next = ramp.get(rampIndex);
        // A step is laid only from within 3 blocks horizontally and with placement reach.
        if (BuilderHelpers.canPlaceFrom(level, npc.m_20183_(), next) && !(horizDistSq(npc.m_20183_(), next) > 9.0)) {
            level.m_7731_(next, BuilderHelpers.scaffoldMaterial(level, next).m_49966_(), 3);
            // Ramp blocks join the scaffolds list, so they come down with the rest.
            scaffolds.add(next.m_7949_());
            rampIndex++;
            return true;
        }
        // walk toward the next step
        npc.m_21573_().m_26519_(next.m_123341_() + 0.5, next.m_123342_(), next.m_123343_() + 0.5, 1.0);
        return true;
    }

    /** On the roof: lay a scaffold under the next standing cell toward the target and step onto it. */
    private boolean tickRoofCatwalk(ServerLevel level, BlockPos target) {
        BlockPos feet = npc.m_20183_();
        // Climbs at most one block per cell and never above one below the target. With feet at 66
        // and target at 70 it stands at 67; with feet at 70 and target at 70 it stands at 69.
        int walkY = Math.min(target.m_123342_() - 1, feet.m_123342_() + 1);
        int dx = Integer.compare(target.m_123341_(), feet.m_123341_());
        int dz = Integer.compare(target.m_123343_(), feet.m_123343_());
        if (dx == 0 && dz == 0) return false;

        // one standing cell at a time along the greater axis
        boolean alongX = Math.abs(target.m_123341_() - feet.m_123341_()) >= Math.abs(target.m_123343_() - feet.m_123343_());
        BlockPos stand = alongX
                ? new BlockPos(feet.m_123341_() + dx, walkY, feet.m_123343_())
                : new BlockPos(feet.m_123341_(), walkY, feet.m_123343_() + dz);

        BlockPos support = stand.m_7495_();
        // never put scaffolding on a plan cell or the target itself
        if (planCells.contains(support.m_121878_()) || support.equals(target)) return false;

        BlockState supportSt = level.m_8055_(support);
        if (supportSt.m_60795_() || supportSt.m_247087_()) {
            level.m_7731_(support, BuilderHelpers.scaffoldMaterial(level, support).m_49966_(), 3);
            scaffolds.add(support.m_7949_());
        } else if (!supportSt.m_60783_(level, support, Direction.UP)) {
            return false;
        }

        npc.m_21573_().m_26519_(stand.m_123341_() + 0.5, stand.m_123342_(), stand.m_123343_() + 0.5, 1.0);
        npc.m_21563_().m_24946_(target.m_123341_() + 0.5, target.m_123342_() + 0.5, target.m_123343_() + 0.5);
        return true;
    }

    private boolean insideFootprint(BlockPos p) {
        if (origin == null) return false;
        // The outer ring, which holds the walls, is excluded. For a width of 7 and origin x 0, x
        // must be 1..5.
        return p.m_123341_() >= origin.m_123341_() + 1 && p.m_123341_() <= origin.m_123341_() + designWidth - 2
                && p.m_123343_() >= origin.m_123343_() + 1 && p.m_123343_() <= origin.m_123343_() + designDepth - 2;
    }

    // ── scaffold building / pillar climb / descent ────────────────────────

    private void tickScaffold(ServerLevel level, BlockPos target) {
        // abandon the block once the pillar has climbed MAX_CLIMB above its lowest scaffold
        int scaffoldBase = Integer.MAX_VALUE;
        for (BlockPos s : scaffolds) scaffoldBase = Math.min(scaffoldBase, s.m_123342_());
        // Four above the lowest scaffold drops the step outright; it is not deferred.
        if (scaffoldBase != Integer.MAX_VALUE
                && npc.m_20183_().m_123342_() - scaffoldBase >= MAX_CLIMB) {
            pillar.jumpedFrom = null;
            IWOMod.LOGGER.warn("[PlayerMimic] {} climbed {} from {} — too high, abandoning the block",
                    npc.getLogName(), npc.m_20183_().m_123342_() - scaffoldBase, scaffoldBase);
            planIndex++;
            return;
        }
        // never climb past the scaffold cap derived from the plan's top
        int roofLine = BuilderHelpers.scaffoldCapY(planTopY);
        // Past the cap the current step is dropped too, and the index moves on.
        if (planTopY != Integer.MIN_VALUE && npc.m_20183_().m_123342_() >= roofLine) {
            pillar.jumpedFrom = null;
            HouseDesign.PlaceStep dropped = planIndex < plan.size() ? plan.get(planIndex) : null;
            IWOMod.LOGGER.warn("[PlayerMimic] {} at Y={} hit the scaffold cap (roofLine={}, planTop={}) — dropping {} {}",
                    npc.getLogName(), npc.m_20183_().m_123342_(), roofLine, planTopY,
                    dropped == null ? "?" : dropped.category(), dropped == null ? "?" : dropped.pos());
            planIndex++;
            return;
        }
        boolean blockedAbove = BuilderHelpers.climbIsStuckBlocked(pillar);
        boolean goingNowhere = BuilderHelpers.climbIsGoingNowhere(pillar);
        if (blockedAbove || goingNowhere) {
            // climbing here gets nowhere: relocate to an open column inside the footprint
            pillar.jumpedFrom = null;
            pillar.blockedAttempts = 0;
            pillar.noRiseCycles = 0;
            BlockPos feet = npc.m_20183_();
            BlockPos inward = BuilderHelpers.findOpenInteriorColumn(level, feet, origin, designWidth, designDepth,
                    origin.m_123342_() + 1, origin.m_123342_() + designHeight + 3);
            npc.m_21573_().m_26519_(inward.m_123341_() + 0.5, inward.m_123342_(), inward.m_123343_() + 0.5, 1.0);
            pillar.relocateTicks = RELOCATE_TICKS;
            IWOMod.LOGGER.info("[PlayerMimic] {} climb {} at {} (feetY={} target={} rel={}) — relocating to clear column {}",
                    npc.getLogName(), blockedAbove ? "BLOCKED overhead" : "GAINING NOTHING",
                    feet, feet.m_123342_(), target, target.m_123342_() - feet.m_123342_(), inward);
            return;
        }
        BuilderHelpers.tickPillarClimb(level, npc, pillar, scaffolds, 10);
    }

    private void tickRemoveScaffold(ServerLevel level) {
        scaffoldTimer++;
        if (scaffoldTimer < 12) return;   // ~0.6 s per block
        scaffoldTimer = 0;
        if (scaffolds.isEmpty()) return;
        // Highest first, so it never takes out a block that one above it rests on.
        scaffolds.sort(Comparator.comparingInt(Vec3i::m_123342_));
        BlockPos highest = scaffolds.remove(scaffolds.size() - 1);
        // A block no longer scaffold material is left in place; the entry is still dropped.
        if (BuilderHelpers.isScaffoldMaterial(level.m_8055_(highest)))
            level.m_46961_(highest, false);
    }

    // ── helpers ───────────────────────────────────────────────────────────

    private static boolean isProtected(BlockState st) {
        Block b = st.m_60734_();
        return st.m_204336_(BlockTags.f_13038_)   // beds
                || b == Blocks.f_50087_
                || b == Blocks.f_50091_
                || b == Blocks.f_50094_
                || b == Blocks.f_50078_;
    }

    private static double horizDistSq(BlockPos a, BlockPos b) {
        double dx = a.m_123341_() - b.m_123341_();
        double dz = a.m_123343_() - b.m_123343_();
        return dx * dx + dz * dz;
    }

    /** Show the item in the mimic's main hand to nearby players. */
    private void broadcastEquip(ServerLevel level, ItemStack item) {
        ClientboundSetEquipmentPacket pkt = new ClientboundSetEquipmentPacket(npc.m_19879_(),
                List.of(Pair.of(EquipmentSlot.MAINHAND, item)));
        broadcast(level, pkt);
    }

    private void sendSwing(ServerLevel level) {
        broadcast(level, new ClientboundAnimatePacket(npc, 0));
    }

    /** Send to players in this level within 64 blocks. */
    private void broadcast(ServerLevel level, Packet<?> pkt) {
        for (ServerPlayer sp : level.m_7654_().m_6846_().m_11314_())
            if (sp.m_9236_() == level && sp.m_20280_(npc) < 4096.0) sp.f_8906_.m_9829_(pkt);
    }

    private boolean isNight(ServerLevel level) {
        return level.m_46468_() % 24000L >= 12541L;
    }

    /** House scale from social standing: faction size, otherwise the number of trusted mimics nearby. */
    private int socialScale() {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return 0;
        FactionManager mgr = FactionManager.get(level);
        Faction fac = mgr.getFactionOf(npc.m_20148_());
        // A faction of 4 or more gives 2. A faction of 3 also gives 2, since 1 + min(1, 3/3) = 2.
        // Factions of 1 or 2 give 1. Without a faction the result is 0 or 1.
        if (fac != null) return fac.size() >= 4 ? 2 : 1 + Math.min(1, fac.size() / 3);
        int trusted = 0;
        for (PlayerMimic other : level.m_6443_(PlayerMimic.class, npc.m_20191_().m_82400_(48.0),
                m -> m != npc && m.m_6084_())) {
            if (npc.getRelations().isFriend(other.m_20148_()) || other.getRelations().isFriend(npc.m_20148_())) trusted++;
        }
        return trusted >= 2 ? 1 : 0;
    }
}
