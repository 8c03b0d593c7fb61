package com.lannoto.insanitywithothers.common.entity.goals;

import com.mojang.datafixers.util.Pair;
import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.MimicInventory;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.BuildMaterials;
import com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers;
import com.lannoto.insanitywithothers.common.entity.building.HouseSign;
import com.lannoto.insanitywithothers.common.entity.building.HouseTier;
import com.lannoto.insanitywithothers.common.entity.building.MimicStyle;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.HireOrder;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.TallGrassBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * Builds a small earth shelter — walls, a flat roof, a bed and one fixture —
 * digging the earth it needs out of the ground around the site. A hired
 * build order is raised on its marked site instead.
 */
public class BuildHouseGoal extends Goal {

    private final PlayerMimic npc;

    // ── Tuning ──────────────────────────────────────────────────────────────

    public static final int WOOD_REQUIRED = 12;

    /** Ticks to wait before looking for a building spot again after a failure. */
    private static final int FIND_SPOT_COOLDOWN = 200;
    private int findSpotCooldown = 0;

    /** Ticks between placed blocks. */
    private static final int PLACE_INTERVAL = 5;
    /** Debug creative builds: one block a tick. */
    private static final int PLACE_INTERVAL_FAST = 1;
    private static final int REACH_UP = 3;

    private int placeInterval() {
        return npc.isDebugCreative() ? PLACE_INTERVAL_FAST : npc.scaleWorkTicks(PLACE_INTERVAL);
    }

    // ── State ───────────────────────────────────────────────────────────────

    private final List<PlacePlan> buildPlan = new ArrayList<>();
    private int planIndex   = 0;
    private int placeTimer  = 0;

    // No-progress detection — if the same plan index survives too long, defer or skip it.
    private int lastPlanIndex    = -1;
    private int noProgressTicks  = 0;
    private static final int STUCK_LIMIT = 160; // 8 seconds at 20 ticks/s

    /** Ticks with no block laid and no earth dug before the shelter is put
     *  down for now, remembering where it stopped. */
    private static final int BUILD_STALL_LIMIT = 600;
    /**
     * MIN_VALUE makes the first tick always count as progress.
     */
    private int lastProgressMark = Integer.MIN_VALUE;
    private int stallTicks = 0;

    /** How often a stuck block is deferred before it is given up on. */
    private static final int MAX_SKIP_RETRIES = 3;
    /** How many plan slots a stuck block is deferred by. */
    private static final int RETRY_LOOKAHEAD = 24;
    /** Highest climb above the lowest scaffold block before the target block is abandoned. */
    private static final int MAX_CLIMB = 4;
    private final Map<BlockPos, Integer> skipRetries = new HashMap<>();

    private BlockPos     houseOrigin     = null; // corner of the build at floor level (lowest x and z)
    /** Dirt shelter outer footprint and wall height. */
    public static final int SHELTER_W = 5;
    public static final int SHELTER_D = 5;
    public static final int SHELTER_H = 3;
    /**
     * These are overwritten with the shelter size on every fresh start. The resume path sets
     * them to the shelter size as well.
     */
    private int houseWidth  = 7;
    private int houseDepth  = 7;
    private int houseHeight = 4; // floor y + houseHeight = roof y

    /** Highest Y of any plan block; caps how high scaffold climbs may go. */
    private int planTopY = Integer.MIN_VALUE;

    /** Earth chosen for this build: sand on sandy ground, otherwise the mimic's own earth. */
    private Block shelterWall   = Blocks.f_50493_;
    private Block shelterCorner = Blocks.f_50546_;

    /** This run is a hired commission rather than the mimic's own shelter. */
    private boolean hiredJobRun;

    /** The shelter's two doorway cells, kept clear while building. */
    private final List<BlockPos> doorwayCells = new ArrayList<>();

    // ── Goal contract ────────────────────────────────────────────────────────

    public BuildHouseGoal(PlayerMimic npc) {
        this.npc = npc;
        // This claims movement and look control, so other goals using those flags cannot run at
        // the same time.
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (npc.isCaptive())        return false; // a prisoner doesn't build
        if (npc.isEscapingNow())    return false; // the escape outranks building
        // A hired build order with a build type does not run this goal.
        if (npc.isHired() && npc.getHireOrder() == HireOrder.BUILD
                && npc.getHireBuildType() != null) return false;
        // Not allowed to work right now.
        if (!npc.workAllowed(1)) return false;
        // Employed mimics only build on a hired build order.
        boolean hiredBuild = isHiredBuildOrder();
        if (npc.isHired() && !hiredBuild) return false;
        if (!hiredBuild) {
            // Every 30s, check whether the recorded dirt house still stands at all.
            if (npc.hasHouse() && npc.getBuildResumeIndex() < 0 && npc.getBuildOrigin() == null
                    && !npc.isBuildingHouse()
                    && ++paperHouseCheck >= PAPER_HOUSE_CHECK) {
                paperHouseCheck = 0;
                checkPaperHouse();
            }
            // A house of its own needs no shelter, unless a half-raised one is waiting to be finished.
            if (npc.hasHouse() && npc.getBuildResumeIndex() < 0) return false;
            if (npc.isBuildingHouse()) return false;
            if (npc.isWedgedInPit()) return false;
            // A free room at a nearby inn beats building.
            if (checkIntoInn()) return false;
            // Share a nearby friend's house, or wait while one is being built.
            if (adoptSharedHouseOrWait()) return false;
            // A hermit whose faction already has a mine does not build a shelter.
            if (npc.getRole() == MimicRole.HERMIT && npc.m_9236_() instanceof ServerLevel hl) {
                Faction hf = npc.workFaction(hl);
                if (hf != null && FactionManager.get(hl).factionMine(hf) != null) return false;
            }
        } else {
            // Now and then a commissioned build is refused, by obedience chance.
            if (npc.m_217043_().m_188503_(200) == 0
                    && npc.m_217043_().m_188500_() > npc.getObedienceChance()) {
                return false;
            }
        }
        // After repeated failures, cool down briefly before trying again
        if (findSpotCooldown > 0) {
            findSpotCooldown--;
            return false;
        }
        // Wait until the tree being felled is finished.
        if (npc.isFinishingTree()) return false;
        return true;
    }

    /** True when the mimic is hired with a complete build order (site and type). */
    private boolean isHiredBuildOrder() {
        return npc.isHired()
                && npc.getHireOrder() == HireOrder.BUILD
                && npc.getHireBuildMarker() != null
                && npc.getHireBuildType() != null;
    }

    private String hireState() {
        if (!npc.isHired()) return "[not hired]";
        return "[hired order=" + npc.getHireOrder()
                + " build=" + npc.getHireBuildType()
                + " site=" + npc.getHireBuildMarker()
                + " chest=" + npc.getHireSupplyChest() + "]";
    }

    /** True when an innkeeper-mimic within 40 blocks has a free room. */
    private boolean checkIntoInn() {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return false;
        if (!npc.innIsWorthTrying()) return false;
        for (PlayerMimic keeper : level.m_6443_(PlayerMimic.class,
                npc.m_20191_().m_82400_(40), m -> m != npc && m.m_6084_() && m.isInnkeeper())) {
            if (keeper.firstFreeRoom() != null) return true;
        }
        return false;
    }

    /**
     * True when this mimic has moved into a trusted mimic's finished house, or
     * should wait because a trusted mimic nearby is still building one.
     *
     * A finished house gets a second bed placed for this mimic; when there is
     * no room for one, the house is remembered in {@code noRoomAt} and the
     * mimic builds its own unless someone nearby is still building.
     */
    private boolean adoptSharedHouseOrWait() {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return false;
        // A half-raised shelter of its own is not "joining" anybody — it is waiting to be finished.
        if (npc.getBuildOrigin() != null || npc.getBuildResumeIndex() >= 0) return false;
        PlayerMimic bestFinished = null;
        PlayerMimic bestBuilding = null;
        double bestFinishedDist = Double.MAX_VALUE;
        double bestBuildingDist = Double.MAX_VALUE;
        for (PlayerMimic other : level.m_6443_(PlayerMimic.class,
                npc.m_20191_().m_82400_(24), m -> m != npc && m.m_6084_() && trustedHouseMate(level, m))) {
            double d = npc.m_20280_(other);
            boolean building = other.isBuildingHouse() || other.getBuildOrigin() != null
                    || other.getBuildResumeIndex() >= 0;
            // Houses already found to have no room are skipped. Otherwise the same full house
            // would be tried again on every check.
            if (!building && other.hasHouse() && other.bedStillExists()
                    && !noRoomAt.contains(other.getHousePos())
                    && d < bestFinishedDist) {
                bestFinished = other; bestFinishedDist = d;
            } else if (building && d < bestBuildingDist) {
                bestBuilding = other; bestBuildingDist = d;
            }
        }
        if (bestFinished != null) {
            BlockPos home = bestFinished.getHousePos();
            if (!placeSecondBedFor(level, home)) {
                // No room for a second bed: remember it, wait for a builder nearby or build its own.
                noRoomAt.add(home.m_7949_());
                IWOMod.LOGGER.info("[PlayerMimic] {} would share {}'s house at {}, but there is no room for a second bed \u2014 it will build its own",
                        npc.getLogName(), bestFinished.getLogName(), home);
                // Even with no room for a bed, the mimic still waits if a trusted mimic nearby is
                // building.
                return bestBuilding != null;
            }
            npc.setHousePos(home);
            npc.setHouseTier(bestFinished.getHouseTier());
            npc.setBuildOrigin(null);
            npc.setBuildResumeIndex(-1);
            IWOMod.LOGGER.info("[PlayerMimic] {} shares house with {} at {}",
                    npc.getLogName(), bestFinished.getLogName(), home);
            return true;
        }
        return bestBuilding != null;
    }

    /** Houses that had no room for a second bed. */
    private final Set<BlockPos> noRoomAt = new HashSet<>();

    /** Ticks between paper-house checks (30s). */
    private int paperHouseCheck = 0;
    private static final int PAPER_HOUSE_CHECK = 600;

    /** A dirt house with no bed, nobody building it and barely any walls is
     *  forgotten so the mimic builds again; with walls standing and a
     *  housemate, it tries to get its own bed there. */
    private void checkPaperHouse() {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return;
        if (npc.getHouseTier() != HouseTier.DIRT.level || npc.bedStillExists()) return;
        BlockPos home = npc.getHousePos();
        if (home == null || !level.m_46749_(home)) return;
        // A house somebody is already building stands: leave it to them.
        AABB around = new AABB(home).m_82400_(32);
        if (!level.m_6443_(PlayerMimic.class, around,
                m -> m != npc && m.m_6084_() && home.equals(m.getBuildOrigin())).isEmpty()) return;
        int walls = 0;
        for (int dx = 0; dx < SHELTER_W; dx++) {
            for (int dz = 0; dz < SHELTER_D; dz++) {
                // This skips interior cells and keeps only the perimeter, which is 16 cells on a
                // 5x5 shelter. With the doorway open, at most 15 count at this height.
                if (dx != 0 && dz != 0 && dx != SHELTER_W - 1 && dz != SHELTER_D - 1) continue;
                BlockState ring = level.m_8055_(home.m_7918_(dx, 1, dz));
                if (!ring.m_60795_() && !ring.m_247087_()) walls++;
            }
        }
        // Fewer than eight perimeter blocks standing one above the floor means the shelter is
        // treated as never really built.
        if (walls < 8) {
            IWOMod.LOGGER.warn("[PlayerMimic] {} had a house on paper only at {} \u2014 {} wall block(s), no bed, " +
                    "nobody building it \u2014 forgetting it to build again", npc.getLogName(), home, walls);
            npc.setHousePos(null);
            return;
        }
        boolean housemate = !level.m_6443_(PlayerMimic.class, around,
                m -> m != npc && m.m_6084_() && home.equals(m.getHousePos()) && m.bedStillExists()).isEmpty();
        if (housemate && placeSecondBedFor(level, home)) {
            IWOMod.LOGGER.info("[PlayerMimic] {} found room for its own bed in the shared house at {}",
                    npc.getLogName(), home);
        }
    }

    // ── House bookkeeping ───────────────────────────────────────────────────

    /** Put a second bed on the first free, supported two-cell spot near the house origin. */
    private boolean placeSecondBedFor(ServerLevel level, BlockPos houseOrigin) {
        // Each larger radius rescans the inner cells too. The first foot cell that has a sturdy
        // top below it and a free cell beside it wins.
        for (int radius = 1; radius <= 4; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    BlockPos foot = houseOrigin.m_7918_(dx, 0, dz);
                    BlockState footSt = level.m_8055_(foot);
                    if (!footSt.m_60795_() && !footSt.m_247087_()) continue;
                    BlockPos below = foot.m_7495_();
                    if (!level.m_8055_(below).m_60783_(level, below, Direction.UP)) continue;
                    for (Direction facing : Direction.Plane.HORIZONTAL) {
                        BlockPos head = foot.m_121945_(facing);
                        BlockState headSt = level.m_8055_(head);
                        if (!headSt.m_60795_() && !headSt.m_247087_()) continue;
                        level.m_7731_(foot, Blocks.f_50028_.m_49966_()
                                .m_61124_(BedBlock.f_54117_, facing)
                                .m_61124_(BedBlock.f_49440_, BedPart.FOOT), 3);
                        level.m_7731_(head, Blocks.f_50028_.m_49966_()
                                .m_61124_(BedBlock.f_54117_, facing)
                                .m_61124_(BedBlock.f_49440_, BedPart.HEAD), 3);
                        npc.setBedPos(foot.m_7949_());
                        IWOMod.LOGGER.info("[PlayerMimic] {} got a second bed at {} in the shared house",
                                npc.getLogName(), foot);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Friends or members of the same faction may share a house. */
    private boolean trustedHouseMate(ServerLevel level, PlayerMimic other) {
        // An innkeeper living in its inn does not take housemates.
        if (other.isInnkeeper() && other.getHousePos() != null
                && other.getHousePos().equals(other.getInnOrigin())) return false;
        if (npc.getRelations().isFriend(other.m_20148_())
                || other.getRelations().isFriend(npc.m_20148_())) return true;
        FactionManager mgr = FactionManager.get(level);
        Faction mine = mgr.getFactionOf(npc.m_20148_());
        Faction theirs = mgr.getFactionOf(other.m_20148_());
        return mine != null && theirs != null && mine.getId().equals(theirs.getId());
    }

    // ── Goal run logic ───────────────────────────────────────────────────────

    @Override
    public boolean m_8045_() {
        if (dirtPaused)                   return false;   // put down for now
        if (npc.isEscapingNow())           return false;
        if (!npc.isBuildingHouse())           return false;
        // A hired mimic only keeps going on a commissioned run.
        if (npc.isHired() && !hiredJobRun)    return false;
        // The employer withdrew the build order mid-run.
        if (hiredJobRun && !isHiredBuildOrder()) return false;
        // Once the plan is done, tidyingUp keeps the goal running. The tick clears it only after
        // the scaffolds are gone and the mimic is off the roof.
        if (planIndex < buildPlan.size()) return true;
        // Plan done: keep going until scaffolds are gone and the mimic is off the roof.
        return tidyingUp;
    }

    @Override
    public void m_8056_() {
        npc.setBuildingHouse(true);
        hiredJobRun   = false;
        placeTimer    = 0;
        dirtPaused    = false;
        digFailTicks  = 0;
        digTimer      = 0;
        gatheringDirt = false;
        // It starts true so the tidy-up phase always runs after the last block.
        tidyingUp     = true;
        lastPlanIndex   = -1;
        noProgressTicks = 0;
        lastProgressMark = Integer.MIN_VALUE;
        stallTicks = 0;
        staircase.jumpedFrom = null; // a fresh shift has no stale ledge memory
        staircase.timer = 0;
        staircase.blockedAttempts = 0;

        // Resume from the index saved on the mimic.
        if (!npc.isHired() && resumeIndex < 0 && npc.getBuildResumeIndex() >= 0) {
            resumeIndex   = npc.getBuildResumeIndex();
            houseOrigin   = npc.getBuildOrigin();
            // A new goal instance holds only the default earth, so the earth is chosen again.
            if (houseOrigin != null) chooseShelterMaterial((ServerLevel) npc.m_9236_());
        }
        if (!npc.isHired() && resumeIndex >= 0 && houseOrigin != null) {
            buildPlan.clear();
            // The saved index points into a plan that is rebuilt here. It only lines up if the
            // plan comes out in the same order as before. The size is reset to the shelter size;
            // the earth fields are reused as they stand unless the index came from the mimic.
            houseWidth  = SHELTER_W;
            houseDepth  = SHELTER_D;
            houseHeight = SHELTER_H;
            generateBuildPlan();
            planIndex   = resumeIndex;
            resumeIndex = -1;
            // Leftover scaffold blocks from the previous run are removed.
            ServerLevel lvl = (ServerLevel) npc.m_9236_();
            for (BlockPos p : buildScaffolds) {
                if (BuilderHelpers.isScaffoldMaterial(lvl.m_8055_(p)))
                    lvl.m_46961_(p, false);
            }
            buildScaffolds.clear();
            IWOMod.LOGGER.info("[PlayerMimic] {} resuming dirt shelter from block {}/{} (dirt={}) {}",
                    npc.getLogName(), planIndex, buildPlan.size(), npc.getDirtCount(), hireState());
            return;
        }

        planIndex = 0;
        buildPlan.clear();
        skipRetries.clear();
        houseWidth  = SHELTER_W;
        houseDepth  = SHELTER_D;
        houseHeight = SHELTER_H;

        // A commissioned build is raised on its marked site; otherwise the
        // mimic picks its own flat spot.
        BlockPos commissionedSite = isHiredBuildOrder() ? resolveHiredBuildSpot() : null;
        hiredJobRun = commissionedSite != null;

        houseOrigin = commissionedSite;
        if (houseOrigin == null) {
            houseOrigin = findFlatSpot();
            // Failed searches count toward ScoutRelocateGoal's look elsewhere; a find clears them.
            if (houseOrigin == null) npc.noteNoSite();
            else npc.clearNoSiteTries();
        }
        if (houseOrigin == null) {
            IWOMod.LOGGER.warn("[PlayerMimic] {} could not find flat spot (wood={}) \u2014 retrying in 10s",
                    npc.getLogName(), npc.getWoodCount());
            npc.setBuildingHouse(false);
            findSpotCooldown = FIND_SPOT_COOLDOWN;
            return;
        }
        // Persist the origin so the build stays resumable.
        npc.setBuildOrigin(houseOrigin);
        IWOMod.LOGGER.info("[PlayerMimic] {} starting {} at {} {}",
                npc.getLogName(), hiredJobRun ? "a commissioned build" : "its own dirt shelter", houseOrigin, hireState());

        // The house position is claimed at the start of the build. That makes the mimic count as
        // housed mid-build, which is why the can-start check treats a saved resume index as an
        // exception.
        if (!npc.hasHouse()) npc.setHousePos(houseOrigin);

        // ── Pre-flight: clear the footprint, pick the earth, level the floor.
        clearFootprint((ServerLevel) npc.m_9236_());

        // The earth must be chosen before prepareGround, which fills floor gaps with the wall
        // earth. It must also be chosen before generateBuildPlan, which reads the wall and corner
        // blocks.
        chooseShelterMaterial((ServerLevel) npc.m_9236_());
        prepareGround((ServerLevel) npc.m_9236_());

        generateBuildPlan();

        npc.setWoodNeededForHouse(0);
        IWOMod.LOGGER.info("[PlayerMimic] {} dirt shelter plan: {} blocks ({}x{}x{})",
                npc.getLogName(), buildPlan.size(), houseWidth, houseHeight, houseDepth);
    }

    @Override
    public void m_8041_() {
        ServerLevel level = (ServerLevel) npc.m_9236_();
        // A build put down for now while the mimic stands high up: get it down safely first.
        int heightAboveGround = heightAboveGround(level);
        // The early return skips the scaffold sweep below, so both the scaffolds and any descent
        // steps stay in the list. They are broken on the next resume.
        if (dirtPaused && heightAboveGround > 2) {
            npc.m_21573_().m_26573_();
            descendSafely(level);
            npc.setBuildingHouse(false);
            return;
        }
        // Remove any scaffold blocks left standing.
        for (BlockPos p : buildScaffolds) {
            if (BuilderHelpers.isScaffoldMaterial(level.m_8055_(p)))
                level.m_46961_(p, false);
        }
        buildScaffolds.clear();
        // A paused build never counts as complete, even when the plan index has reached the end.
        if (planIndex >= buildPlan.size() && !buildPlan.isEmpty() && !dirtPaused) {
            boolean wasHiredJob = isHiredBuildOrder();
            // The mimic's own shelter becomes its house (claimed at the start of the build) and gets its sign.
            if (!wasHiredJob && (!npc.hasHouse() || houseOrigin.equals(npc.getHousePos()))) {
                npc.setHousePos(houseOrigin);
                npc.setHouseTier(HouseTier.DIRT.level);
                BlockPos doorFoot = new BlockPos(
                        houseOrigin.m_123341_() + houseWidth / 2,
                        houseOrigin.m_123342_(),
                        houseOrigin.m_123343_() + houseDepth - 1);
                HouseSign.placeOrUpdate(level, npc, doorFoot.m_123341_(),
                        doorFoot.m_123342_(), doorFoot.m_123343_());
            }
            npc.setBuildingHouse(false);
            resumeIndex = -1;
            npc.setBuildResumeIndex(-1);
            npc.setBuildOrigin(null);
            if (wasHiredJob) {
                // The commission is done: clear the order, go back to following, tell the employer.
                npc.setHireBuildMarker(null);
                npc.setHireAreaMax(null);
                npc.setHireOrder(HireOrder.FOLLOW);
                notifyEmployerBuildDone();
            }
            IWOMod.LOGGER.info("[PlayerMimic] {} dirt shelter complete at {} ({} dirt remaining)",
                    npc.getLogName(), houseOrigin, npc.getDirtCount());
        } else {
            // Stopped early — persist where we are so the next run resumes here.
            if (!isHiredBuildOrder() && houseOrigin != null && planIndex < buildPlan.size()) {
                resumeIndex = planIndex;
                npc.setBuildResumeIndex(planIndex);
                npc.setBuildOrigin(houseOrigin);
            }
            npc.setBuildingHouse(false);
        }
        npc.m_21573_().m_26573_();
    }

    // ── Tick ─────────────────────────────────────────────────────────────────

    /** Temporary blocks placed to climb or bridge; removed again when done. */
    private final List<BlockPos> buildScaffolds = new ArrayList<>();
    private int        scaffoldTimer = 0;

    // ── Navigation stall detection ────────────────────────────────────────────
    // When the mimic stops moving while walking to a far plan block, it
    // bridges toward the target with temporary blocks.
    private BlockPos lastNavPos       = null;
    private int      navStallTicks    = 0;
    /** Ticks between scaffold steps. */
    private static final int SCAFFOLD_INTERVAL = 10;

    /** Shared climb/staircase state machine — see {@link BuilderHelpers.StaircaseState}. */
    private final BuilderHelpers.StaircaseState staircase = new BuilderHelpers.StaircaseState();

    private int      descentTimer = 0;
    private static final int DESCENT_STEP_INTERVAL = 8;

    /** Set when the build is put down for now (no dirt to dig, or stalled). */
    private boolean dirtPaused = false;

    /** Ticks the mimic has failed to find dirt to dig. */
    private int digFailTicks = 0;
    /** Ticks per dig stroke without a shovel; half that with one. */
    private static final int DIG_INTERVAL = 6;
    /** Pause the build if this many ticks pass without finding dirt. */
    private static final int DIG_FAIL_LIMIT = 60;
    /** Most earth gathered in one batch. */
    private static final int DIRT_BATCH = 16;

    private boolean gatheringDirt = false;
    /** Ticks since the last dig stroke. */
    private int digTimer = 0;

    /** Post-build cleanup: scaffolds removed and the mimic off the roof. */
    private boolean tidyingUp = false;
    /** Plan index to resume from; -1 when there is none. */
    private int resumeIndex = -1;

    @Override
    public void m_8037_() {
        ServerLevel level = (ServerLevel) npc.m_9236_();
        BuilderHelpers.openNearbyDoors(level, npc, 2);
        keepDoorwayClear(level);
        // Save progress on the mimic so the build can resume.
        if (!isHiredBuildOrder() && houseOrigin != null && planIndex < buildPlan.size()) {
            npc.setBuildResumeIndex(planIndex);
            npc.setBuildOrigin(houseOrigin);
        }

        // Laying or digging counts as progress; a mimic that does neither for
        // long puts the shelter down for now.
        int progress = planIndex * 1000 + npc.getDirtCount();
        if (progress != lastProgressMark) {
            lastProgressMark = progress;
            stallTicks = 0;
        } else if (++stallTicks > BUILD_STALL_LIMIT) {
            stallTicks = 0;
            resumeIndex = planIndex;
            npc.setBuildResumeIndex(planIndex);
            npc.setBuildOrigin(houseOrigin);
            dirtPaused = true;
            findSpotCooldown = FIND_SPOT_COOLDOWN;
            IWOMod.LOGGER.info("[PlayerMimic] {} has laid nothing and dug nothing for {}s at {} "
                            + "(block {}/{}, dirt={}) \u2014 putting the shelter down for now",
                    npc.getLogName(), BUILD_STALL_LIMIT / 20, npc.m_20183_().m_123344_(),
                    planIndex, buildPlan.size(), npc.getDirtCount());
            return;
        }

        // ── Tidy-up: scaffolds down, then off the roof ─────────────────────
        if (planIndex >= buildPlan.size()) {
            if (!buildScaffolds.isEmpty()) {
                tickRemoveBuildScaffold(level);
                return;
            }
            if (houseOrigin != null
                    && npc.m_20183_().m_123342_() > houseOrigin.m_123342_() + 1) {
                dropOffRoof(level);
                return;
            }
            tidyingUp = false;
            return; // goal will end on next canContinueToUse tick
        }

        // Gather earth in batches when the pocket runs dry.
        {
            int need = remainingDirtNeeded();
            if (need > 0) {
                // Earth is gathered in batches. Gathering starts only once the pocket is empty and
                // stops at min(need, 16). With 40 blocks still needed, the mimic digs 16; with 5
                // needed, it digs exactly 5.
                int batch = Math.min(need, DIRT_BATCH);
                if (gatheringDirt) {
                    if (npc.getDirtCount() < batch) {
                        tickGatherDirt(level);
                        return;
                    }
                    gatheringDirt = false;
                } else if (npc.getDirtCount() <= 0) {
                    gatheringDirt = true;
                    tickGatherDirt(level);
                    return;
                }
            }
        }

        // Watchdog: if the NPC is stuck on the same plan index, defer or skip it
        if (planIndex != lastPlanIndex) {
            lastPlanIndex   = planIndex;
            noProgressTicks = 0;
        } else {
            noProgressTicks++;
            if (noProgressTicks > STUCK_LIMIT) {
                noProgressTicks = 0;
                npc.m_21573_().m_26573_();
                // Retry the stuck block later with a bounded budget instead of dropping it.
                PlacePlan stuckPlan = buildPlan.get(planIndex);
                // Retry counts are keyed by position and are cleared only on a fresh start. A
                // resumed build keeps the counts it had.
                int retries = skipRetries.getOrDefault(stuckPlan.pos(), 0);
                if (retries < MAX_SKIP_RETRIES) {
                    skipRetries.put(stuckPlan.pos(), retries + 1);
                    buildPlan.remove(planIndex);
                    // This is computed after the removal, so the list is already one shorter. For
                    // example, with 50 entries at index 40, the list becomes 49 and retryAt is
                    // min(64, 49) = 49, which puts the block back at the very end.
                    int retryAt = Math.min(planIndex + RETRY_LOOKAHEAD, buildPlan.size());
                    buildPlan.add(retryAt, stuckPlan);
                    IWOMod.LOGGER.info("[PlayerMimic] {} deferring shelter block {} \u2014 retry {}/{} in {} block(s)",
                            npc.getLogName(), stuckPlan.pos(), retries + 1, MAX_SKIP_RETRIES, retryAt - planIndex);
                } else {
                    IWOMod.LOGGER.warn("[PlayerMimic] {} gave up on shelter block {} after {} tries",
                            npc.getLogName(), stuckPlan.pos(), MAX_SKIP_RETRIES);
                    planIndex++;
                }
                return;
            }
        }

        PlacePlan plan   = buildPlan.get(planIndex);
        BlockPos   target = plan.pos();

        int     relY = target.m_123342_() - npc.m_20183_().m_123342_();
        double horizSq = horizDistSq(npc.m_20183_(), target);

        // If too far horizontally, walk toward it
        if (horizSq > 9.0) { // > 3 blocks
            npc.m_21573_().m_26519_(target.m_123341_() + 0.5,
                    npc.m_20183_().m_123342_(),
                    target.m_123343_() + 0.5, 1.0);
            npc.m_21563_().m_24946_(target.m_123341_() + 0.5,
                    target.m_123342_() + 0.5,
                    target.m_123343_() + 0.5);
            // Stuck for 2s: bridge toward the target with temporary blocks.
            BlockPos feetNow = npc.m_20183_();
            if (feetNow.equals(lastNavPos)) {
                navStallTicks++;
                if (navStallTicks >= 40) {
                    BuilderHelpers.tickBridgeToward(level, npc, target, buildScaffolds,
                            (houseOrigin != null ? houseOrigin.m_123342_() : npc.m_20183_().m_123342_()) + 1);
                    // Setting the counter to 30 rather than 0 means the next bridge step comes
                    // after 10 more stalled ticks, not 40.
                    navStallTicks = 30; // retry every 10 ticks after that
                }
            } else {
                lastNavPos    = feetNow;
                navStallTicks = 0;
            }
            return;
        }
        navStallTicks = 0;

        // Out of reach vertically: climb on scaffolding
        if (!BuilderHelpers.canPlaceFrom(level, npc.m_20183_(), target, REACH_UP + npc.traitBuildReach())) {
            tickBuildScaffold(level, target);
            return;
        }

        // Back at or above the target level — take the scaffold back down gradually
        if (!buildScaffolds.isEmpty() && relY <= 0) {
            tickRemoveBuildScaffold(level);
            return;
        }

        npc.m_21573_().m_26573_();
        npc.m_21563_().m_24946_(target.m_123341_() + 0.5,
                target.m_123342_() + 0.5,
                target.m_123343_() + 0.5);

        placeTimer++;
        if (placeTimer < placeInterval()) return;
        placeTimer = 0;

        // Plants, earth, leaves and logs in the target cell are cleared first;
        // protected blocks are skipped, never broken.
        BlockState existing = level.m_8055_(target);
        // A cell that already holds the planned block is not broken. Since it isn't air or
        // replaceable either, the block below just counts it as done.
        if (!existing.m_60795_() && !existing.m_60713_(plan.state().m_60734_())
                && !isProtectedBlock(existing) && isClearableObstacle(existing)
                && !BuilderHelpers.isInsideOtherMimicFootprint(level, npc, target)) {
            // A cleared log goes into the mimic's stock.
            boolean wasLog = existing.m_204336_(BlockTags.f_13106_);
            Item logItem = existing.m_60734_().m_5456_();
            level.m_46961_(target, false);
            if (wasLog && logItem != Items.f_41852_) npc.addLogItem(logItem, 1);
            existing = level.m_8055_(target);
        }
        // Protected blocks are never broken. The plan entry is passed over and the block stays as
        // it is.
        if (isProtectedBlock(existing)) { planIndex++; return; }
        // Material is spent only when something is actually placed. An occupied cell advances
        // planIndex without costing earth.
        if (existing.m_60795_() || existing.m_247087_()) {
            boolean costsMaterial = isMaterialBlock(plan.state());
            if (costsMaterial) {
                if (npc.getDirtCount() <= 0) return;   // pocket is dry
                // A mimic with the saving trait lays the block for free. A wasteful one pays two
                // when it has at least two, and one otherwise.
                if (!npc.traitSavesBlock()) {
                    if (npc.traitWastesBlock() && npc.getDirtCount() >= 2) {
                        npc.consumeDirt(2);             // heavy-handed: two blocks for one
                    } else {
                        npc.consumeDirt(1);
                    }
                }
            }

            // Swing + equip animation packets
            var swingPkt = new ClientboundAnimatePacket(npc, 0);
            ItemStack heldItem = new ItemStack(plan.state().m_60734_().m_5456_());
            var equipPkt = new ClientboundSetEquipmentPacket(
                    npc.m_19879_(), List.of(Pair.of(
                    EquipmentSlot.MAINHAND, heldItem)));
            for (ServerPlayer sp : level.m_7654_().m_6846_().m_11314_()) {
                if (sp.m_9236_() == level && sp.m_20280_(npc) < 64 * 64) {
                    sp.f_8906_.m_9829_(swingPkt);
                    sp.f_8906_.m_9829_(equipPkt);
                }
            }
            level.m_5594_(null, target, plan.state().m_60827_().m_56777_(),
                    SoundSource.BLOCKS, 1.0F, plan.state().m_60827_().m_56774_());

            if (plan.state().m_204336_(BlockTags.f_13038_)
                    && plan.state().m_61138_(BedBlock.f_49440_)) {
                BuilderHelpers.placeBedPair(level, target, plan.state());
            } else {
                level.m_7731_(target, plan.state(), 3);
            }

            if (plan.state().m_204336_(BlockTags.f_13038_)) {
                // This runs for each bed-tag entry that gets placed, so a later entry overwrites
                // the earlier position.
                npc.setBedPos(target.m_7949_());
                IWOMod.LOGGER.info("[PlayerMimic] Registered bed at {}", target);
            }
        }
        planIndex++;
    }

    /** Climb toward a target block that is out of reach, using the shared
     *  staircase helper; the block is abandoned when the climb gets too high. */
    private void tickBuildScaffold(ServerLevel level, BlockPos target) {
        BlockPos feet = npc.m_20183_();
        int currentRelY = target.m_123342_() - feet.m_123342_();
        // Within one block above the feet the target is treated as reachable, so no scaffold is
        // placed.
        if (currentRelY <= 1) { staircase.jumpedFrom = null; return; } // close
        // The climb is measured from the lowest scaffold block, not the ground.
        int scaffoldBase = Integer.MAX_VALUE;
        for (BlockPos s : buildScaffolds) scaffoldBase = Math.min(scaffoldBase, s.m_123342_());
        if (scaffoldBase != Integer.MAX_VALUE && feet.m_123342_() - scaffoldBase >= MAX_CLIMB) {
            staircase.jumpedFrom = null;
            IWOMod.LOGGER.warn("[PlayerMimic] {} climbed {} from {} \u2014 too high, abandoning the block",
                    npc.getLogName(), feet.m_123342_() - scaffoldBase, scaffoldBase);
            planIndex++;
            return;
        }
        // Never climb past the scaffold cap derived from the highest plan block.
        int roofLine = BuilderHelpers.scaffoldCapY(planTopY);
        if (planTopY != Integer.MIN_VALUE && feet.m_123342_() >= roofLine) {
            staircase.jumpedFrom = null;
            IWOMod.LOGGER.warn("[PlayerMimic] {} at Y={} hit the shelter scaffold cap (roofLine={}, planTop={}) \u2014 dropping {}",
                    npc.getLogName(), feet.m_123342_(), roofLine, planTopY,
                    planIndex < buildPlan.size() ? buildPlan.get(planIndex).pos() : "?");
            planIndex++;
            return;
        }
        // Staircase keeps getting blocked: walk to an open column inside the footprint.
        if (BuilderHelpers.staircaseStuckBlocked(staircase)) {
            staircase.jumpedFrom = null;
            staircase.blockedAttempts = 0;
            BlockPos inward = BuilderHelpers.findOpenInteriorColumn(level, feet, houseOrigin, houseWidth, houseDepth,
                    houseOrigin.m_123342_(), houseOrigin.m_123342_() + houseHeight + 2);
            npc.m_21573_().m_26519_(inward.m_123341_() + 0.5, inward.m_123342_(),
                    inward.m_123343_() + 0.5, 1.0);
            return;
        }
        // Clear replaceable or clearable blocks up to three above the head;
        // protected blocks stay.
        for (int dy = 1; dy <= 3; dy++) {
            BlockPos above = feet.m_6630_(dy);
            BlockState aboveSt = level.m_8055_(above);
            if (aboveSt.m_60795_()) continue;
            if (isProtectedBlock(aboveSt)) continue;
            if (aboveSt.m_247087_() || isClearableObstacle(aboveSt)) {
                level.m_46961_(above, false);
            }
        }
        BuilderHelpers.tickStaircaseClimb(level, npc, staircase,
                target, buildScaffolds, SCAFFOLD_INTERVAL);
    }

    /** Remove the highest scaffold block, one every SCAFFOLD_INTERVAL ticks,
     *  returning its earth to the pocket. */
    private void tickRemoveBuildScaffold(ServerLevel level) {
        scaffoldTimer++;
        if (scaffoldTimer < SCAFFOLD_INTERVAL) return;
        scaffoldTimer = 0;
        if (buildScaffolds.isEmpty()) return;
        // Highest first
        buildScaffolds.sort(Comparator.<BlockPos>comparingInt(Vec3i::m_123342_));
        BlockPos highest = buildScaffolds.remove(buildScaffolds.size() - 1);
        BlockState st = level.m_8055_(highest);
        if (BuilderHelpers.isScaffoldMaterial(st)) {
            level.m_46961_(highest, false);
            npc.addEarth(st.m_60734_().m_5456_(), 1);
        }
    }

    /** 2D horizontal distance squared — ignores Y. */
    private static double horizDistSq(BlockPos a, BlockPos b) {
        double dx = a.m_123341_() - b.m_123341_();
        double dz = a.m_123343_() - b.m_123343_();
        return dx * dx + dz * dz;
    }

    // ── Build plan generation ─────────────────────────────────────────────────

    private void generateBuildPlan() {
        Block       dirt  = shelterWall;
        Block       corner= shelterCorner;
        Block       bed   = BuildMaterials.randomBed(npc.m_217043_());
        BlockPos    o     = houseOrigin;
        int w = houseWidth, d = houseDepth, h = houseHeight;
        // For a 5x5 shelter, the door sits at x + 2 in the south wall at z + 4. The finished-house
        // sign in the stop logic uses the same cell.
        int doorX = o.m_123341_() + w / 2;
        int doorZ = o.m_123343_() + d - 1;

        // The two doorway cells in the south wall stay open.
        doorwayCells.clear();
        doorwayCells.add(new BlockPos(doorX, o.m_123342_(), doorZ));
        doorwayCells.add(new BlockPos(doorX, o.m_123342_() + 1, doorZ));

        // ── Shelter shell: earth walls, corner columns of the corner block ──
        for (int y = o.m_123342_(); y < o.m_123342_() + h; y++) {
            for (int x = o.m_123341_(); x < o.m_123341_() + w; x++) {
                for (int z = o.m_123343_(); z < o.m_123343_() + d; z++) {
                    boolean southWall = z == o.m_123343_() + d - 1;
                    boolean isWall   = (z == o.m_123343_())
                            || southWall
                            || (x == o.m_123341_())
                            || (x == o.m_123341_() + w - 1);
                    if (!isWall) continue;
                    boolean isCornerCol = (x == o.m_123341_() && z == o.m_123343_())
                            || (x == o.m_123341_() + w - 1 && z == o.m_123343_())
                            || (x == o.m_123341_() && z == o.m_123343_() + d - 1)
                            || (x == o.m_123341_() + w - 1 && z == o.m_123343_() + d - 1);
                    if (isCornerCol) {
                        add(new BlockPos(x, y, z), corner.m_49966_());
                        continue;
                    }
                    // Doorway: two cells left open
                    if (southWall && x == doorX
                            && (y == o.m_123342_() || y == o.m_123342_() + 1)) continue;
                    // A falling block over the doorway would drop into it
                    boolean overDoorway = southWall && x == doorX && y == o.m_123342_() + 2;
                    // A falling block directly over the open doorway would drop into it. The
                    // corner block is used there instead.
                    Block wallBlock = overDoorway && dirt instanceof FallingBlock ? corner : dirt;
                    add(new BlockPos(x, y, z), wallBlock.m_49966_());
                }
            }
        }
        // ── Roof: solid, laid after the walls ─────────────────────────────
        Block roofBlock = dirt instanceof FallingBlock ? corner : dirt;
        int roofY = o.m_123342_() + h;
        for (int x = o.m_123341_(); x < o.m_123341_() + w; x++)
            for (int z = o.m_123343_(); z < o.m_123343_() + d; z++)
                add(new BlockPos(x, roofY, z), roofBlock.m_49966_());

        // ── Bed and one fixture inside ──────────────────────────────────────
        BlockPos bedFoot = new BlockPos(o.m_123341_() + 1, o.m_123342_(), o.m_123343_() + 1);
        BlockPos bedHead = bedFoot.m_122029_();
        add(bedFoot, bed.m_49966_().m_61124_(BedBlock.f_54117_, Direction.EAST).m_61124_(BedBlock.f_49440_, BedPart.FOOT));
        add(bedHead, bed.m_49966_().m_61124_(BedBlock.f_54117_, Direction.EAST).m_61124_(BedBlock.f_49440_, BedPart.HEAD));
        add(new BlockPos(o.m_123341_() + w - 2, o.m_123342_(), o.m_123343_() + 1),
                Blocks.f_50091_.m_49966_());

        // Highest plan block, used as the scaffold cap.
        planTopY = Integer.MIN_VALUE;
        // On a finished plan this is the roof row, origin y + houseHeight.
        for (PlacePlan p : buildPlan) planTopY = Math.max(planTopY, p.pos().m_123342_());
    }

    private void add(BlockPos pos, BlockState state) {
        buildPlan.add(new PlacePlan(pos.m_7949_(), state));
    }

    private static boolean isPlant(BlockState state) {
        return state.m_204336_(BlockTags.f_13041_)
                || state.m_204336_(BlockTags.f_13037_)
                || state.m_204336_(BlockTags.f_13040_)
                || state.m_60734_() instanceof TallGrassBlock
                || state.m_60734_() instanceof DoublePlantBlock;
    }

    /** Blocks that may be broken when they stand where a plan block goes. */
    private static boolean isClearableObstacle(BlockState state) {
        return isPlant(state)
                || state.m_204336_(BlockTags.f_144274_)
                || state.m_204336_(BlockTags.f_13029_)
                || state.m_204336_(BlockTags.f_13035_)
                || state.m_204336_(BlockTags.f_13106_)   // logs
                || state.m_60713_(Blocks.f_49994_)
                || state.m_60713_(Blocks.f_50129_)
                || state.m_60713_(Blocks.f_50127_)
                || state.m_60713_(Blocks.f_152544_);
    }

    /** Blocks the build must never break. */
    private static boolean isProtectedBlock(BlockState state) {
        Block b = state.m_60734_();
        return b == Blocks.f_50028_
            || b == Blocks.f_50066_
            || state.m_204336_(BlockTags.f_13038_)
            || b == Blocks.f_50087_
            || b == Blocks.f_50091_
            || b == Blocks.f_50094_
            || b == Blocks.f_50081_
            || b == Blocks.f_50082_;
    }

    /** Plan blocks that cost one earth from the pocket. */
    private static boolean isMaterialBlock(BlockState state) {
        return state.m_204336_(BlockTags.f_144274_) || state.m_204336_(BlockTags.f_13029_)
                || state.m_60713_(Blocks.f_50062_);
    }

    /** Sand walls on sandy ground; otherwise the earth the mimic chooses. */
    private void chooseShelterMaterial(ServerLevel level) {
        boolean sandy = level.m_8055_(houseOrigin.m_7495_()).m_204336_(BlockTags.f_13029_);
        if (sandy) {
            shelterWall   = Blocks.f_49992_;
            shelterCorner = Blocks.f_50062_;
            return;
        }
        MimicStyle.EarthType earth = BuildMaterials.chooseOwnedEarth(npc);
        shelterWall   = earth.dirt;
        shelterCorner = earth.coarse;
    }

    /** Fill unsupported floor cells under the footprint and in front of the door with wall earth. */
    private void prepareGround(ServerLevel level) {
        BlockPos o = houseOrigin;
        BlockState fill = shelterWall.m_49966_();
        for (int x = o.m_123341_(); x < o.m_123341_() + houseWidth; x++) {
            for (int z = o.m_123343_(); z < o.m_123343_() + houseDepth; z++) {
                BlockPos floor = new BlockPos(x, o.m_123342_() - 1, z);
                if (!level.m_8055_(floor).m_60783_(level, floor, Direction.UP))
                    level.m_7731_(floor, fill, 3);
            }
        }
        // The block in front of the door.
        BlockPos doorOut = new BlockPos(o.m_123341_() + houseWidth / 2,
                o.m_123342_() - 1, o.m_123343_() + houseDepth);
        if (!level.m_8055_(doorOut).m_60783_(level, doorOut, Direction.UP))
            level.m_7731_(doorOut, fill, 3);
    }

    private int remainingDirtNeeded() {
        int n = 0;
        for (int i = planIndex; i < buildPlan.size(); i++)
            if (isMaterialBlock(buildPlan.get(i).state())) n++;
        return n;
    }

    /** Equip a shovel from the inventory if one isn't already in hand.
     *  Returns whether a shovel is in hand. */
    private boolean equipShovelForDigging(ServerLevel level) {
        if (npc.m_21205_().m_41720_() instanceof ShovelItem) return true;
        MimicInventory inv = npc.getInventory();
        if (inv == null) return false;
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (s.m_41720_() instanceof ShovelItem) {
                // The mainhand gets a copy of the shovel, and the inventory stack stays where it
                // is.
                npc.m_8061_(EquipmentSlot.MAINHAND, s.m_41777_());
                var pkt = new ClientboundSetEquipmentPacket(
                        npc.m_19879_(), List.of(Pair.of(
                        EquipmentSlot.MAINHAND, s.m_41777_())));
                for (ServerPlayer sp : level.m_7654_().m_6846_().m_11314_())
                    if (sp.m_9236_() == level && sp.m_20280_(npc) < 64 * 64)
                        sp.f_8906_.m_9829_(pkt);
                return true;
            }
        }
        return false;
    }

    /** Walk to the nearest diggable ground and dig it into the pocket. */
    private void tickGatherDirt(ServerLevel level) {
        BlockPos dig = findDirtToDig(level);
        if (dig == null) {
            if (++digFailTicks > DIG_FAIL_LIMIT) {
                resumeIndex = planIndex;
                npc.setBuildResumeIndex(planIndex);
                npc.setBuildOrigin(houseOrigin);
                dirtPaused = true;
                findSpotCooldown = FIND_SPOT_COOLDOWN;
                digFailTicks = 0;
                IWOMod.LOGGER.info("[PlayerMimic] {} no diggable ground near {} \u2014 backing off shelter build",
                        npc.getLogName(), houseOrigin);
            }
            return;
        }
        digFailTicks = 0;

        // 6.25 is 2.5 squared. Digging happens only within two and a half blocks horizontally.
        if (horizDistSq(npc.m_20183_(), dig) > 6.25d) {
            npc.m_21573_().m_26519_(dig.m_123341_() + 0.5, npc.m_20183_().m_123342_(),
                    dig.m_123343_() + 0.5, 1.0);
            npc.m_21563_().m_24946_(dig.m_123341_() + 0.5, dig.m_123342_() + 0.5, dig.m_123343_() + 0.5);
            return;
        }

        npc.m_21573_().m_26573_();
        npc.m_21563_().m_24946_(dig.m_123341_() + 0.5, dig.m_123342_() + 0.5, dig.m_123343_() + 0.5);
        // A shovel digs twice as fast; bare hands still work.
        boolean shovel = equipShovelForDigging(level);
        var swingPkt = new ClientboundAnimatePacket(npc, 0);
        for (ServerPlayer sp : level.m_7654_().m_6846_().m_11314_())
            if (sp.m_9236_() == level && sp.m_20280_(npc) < 64 * 64)
                sp.f_8906_.m_9829_(swingPkt);

        digTimer++;
        // A stroke takes 6 ticks bare-handed and 3 with a shovel.
        if (digTimer < (shovel ? DIG_INTERVAL / 2 : DIG_INTERVAL)) return;
        digTimer = 0;

        BlockState st = level.m_8055_(dig);
        Item earned = BuildMaterials.earthDropOf(level, dig, st);
        level.m_5594_(null, dig, st.m_60827_().m_56775_(), SoundSource.BLOCKS,
                0.8F, st.m_60827_().m_56774_());
        level.m_46796_(2001, dig, Block.m_49956_(st));   // block-break particles, no drop
        level.m_46961_(dig, false);   // goes into the pocket, not spawned
        npc.addEarth(earned, 1);
    }

    /** Nearest dirt or grass around the site; sand only when there is none. */
    private BlockPos findDirtToDig(ServerLevel level) {
        BlockPos best = scanForDigSpot(level, false);
        if (best == null) best = scanForDigSpot(level, true);
        return best;
    }

    private BlockPos scanForDigSpot(ServerLevel level, boolean allowSand) {
        BlockPos o = houseOrigin != null ? houseOrigin : npc.m_20183_();
        int cx = o.m_123341_() + houseWidth / 2;
        int cz = o.m_123343_() + houseDepth / 2;
        // Search a ring around the site, leaving the footprint and its edge alone.
        int inner = Math.max(houseWidth, houseDepth) / 2 + 3;
        int outer = inner + 10;
        BlockPos feet = npc.m_20183_();
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (int dx = -outer; dx <= outer; dx++) {
            for (int dz = -outer; dz <= outer; dz++) {
                if (Math.max(Math.abs(dx), Math.abs(dz)) < inner) continue;
                int x = cx + dx;
                int z = cz + dz;
                if (insideFootprint(x, z)) continue;
                // Top surface block, ignoring leaves.
                BlockPos ground = level.m_5452_(
                                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, o.m_123342_(), z))
                        .m_7495_();
                // Only ground within one block below the floor up to floor level.
                if (ground.m_123342_() < o.m_123342_() - 1) continue;
                // No fluid above it.
                if (!level.m_6425_(ground.m_7494_()).m_76178_()) continue;
                BlockState st = level.m_8055_(ground);
                boolean matches = st.m_204336_(BlockTags.f_144274_)
                        || st.m_60713_(Blocks.f_50440_)
                        || (allowSand && st.m_204336_(BlockTags.f_13029_));
                if (ground.m_123342_() <= o.m_123342_() && matches) {
                    double d = ground.m_123331_(feet);
                    if (d < bestDist && !BuilderHelpers.nextToBuild(level, ground)) {
                        bestDist = d;
                        best = ground;
                    }
                }
            }
        }
        return best;
    }

    /** Keep the two doorway cells empty; earth goes back into the pocket. */
    private void keepDoorwayClear(ServerLevel level) {
        if (doorwayCells.isEmpty()) return;
        for (BlockPos cell : doorwayCells) {
            BlockState st = level.m_8055_(cell);
            if (st.m_60795_()) continue;
            if (BuildMaterials.isEarthBlock(st.m_60734_())) {
                level.m_46961_(cell, false);
                npc.addEarth(st.m_60734_().m_5456_(), 1);
                // The cell is also dropped from the scaffold list, so tidy-up does not break it
                // again or credit its earth a second time.
                buildScaffolds.remove(cell);
            } else if (!BuilderHelpers.isProtectedBlock(st)) {
                level.m_46961_(cell, false);
            }
        }
    }

    private boolean insideFootprint(int x, int z) {
        if (houseOrigin == null) return false;
        // The footprint check adds a one-block margin on every side.
        return x >= houseOrigin.m_123341_() - 1 && x <= houseOrigin.m_123341_() + houseWidth
                && z >= houseOrigin.m_123343_() - 1 && z <= houseOrigin.m_123343_() + houseDepth;
    }

    /** Clear logs, leaves, plants and replaceable blocks from the footprint and
     *  the space above it before building. */
    private void clearFootprint(ServerLevel level) {
        if (houseOrigin == null) return;
        BlockPos o = houseOrigin;
        // The cleared box reaches one block past the near edges and two past the far ones, up to
        // eight blocks above the wall top.
        for (int x = o.m_123341_() - 1; x <= o.m_123341_() + houseWidth + 1; x++) {
            for (int z = o.m_123343_() - 1; z <= o.m_123343_() + houseDepth + 1; z++) {
                for (int y = o.m_123342_(); y <= o.m_123342_() + houseHeight + 8; y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState st = level.m_8055_(pos);
                    if (st.m_60795_() || BuilderHelpers.isPlayerBuilt(st)) continue;
                    if (BuilderHelpers.nextToBuild(level, pos)) continue;
                    if (st.m_204336_(BlockTags.f_13106_) || st.m_204336_(BlockTags.f_13035_)
                            || st.m_204336_(BlockTags.f_13041_) || st.m_204336_(BlockTags.f_13037_)
                            || st.m_60734_() instanceof TallGrassBlock
                            || st.m_60734_() instanceof DoublePlantBlock
                            || st.m_247087_())
                        level.m_46961_(pos, false);
                }
            }
        }
    }

    /** The flattest dry spot inside the hired area, or the surface at the
     *  marker when no area is set or nothing fits. */
    private BlockPos resolveHiredBuildSpot() {
        BlockPos pos1 = npc.getHireBuildMarker();
        if (pos1 == null) return null;
        ServerLevel level = (ServerLevel) npc.m_9236_();
        BlockPos pos2 = npc.getHireAreaMax();
        // With no area set, the build goes on the heightmap surface at the marker itself, ignoring
        // leaves.
        if (pos2 == null) return level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos1);
        int minX = Math.min(pos1.m_123341_(), pos2.m_123341_());
        int maxX = Math.max(pos1.m_123341_(), pos2.m_123341_());
        int minZ = Math.min(pos1.m_123343_(), pos2.m_123343_());
        int maxZ = Math.max(pos1.m_123343_(), pos2.m_123343_());
        // Shrink the box to fit the marked area, but no smaller than 4.
        houseWidth = Math.max(4, Math.min(houseWidth, maxX - minX + 1));
        houseDepth = Math.max(4, Math.min(houseDepth, maxZ - minZ + 1));
        // Sample about 20 positions per axis at most.
        int strideX = Math.max(1, (maxX - minX) / 20);
        int strideZ = Math.max(1, (maxZ - minZ) / 20);
        BlockPos best = null;
        int bestScore = Integer.MAX_VALUE;
        // The loop stops where the footprint would run past the area's far edge.
        for (int x = minX; x <= maxX - houseWidth + 1; x += strideX) {
            for (int z = minZ; z <= maxZ - houseDepth + 1; z += strideZ) {
                BlockPos corner = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, 0, z));
                if (footprintHasLiquid(level, corner, houseWidth, houseDepth)) continue;
                int score = flatnessScore(level, corner, houseWidth, houseDepth);
                if (score < bestScore) {
                    bestScore = score;
                    best = corner;
                }
            }
        }
        if (best != null) return best;
        houseDepth = 4;
        houseWidth = 4;
        return level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos1);
    }

    private void notifyEmployerBuildDone() {
        if (!(npc.m_9236_() instanceof ServerLevel level) || npc.getEmployerId() == null) return;
        Player player = level.m_46003_(npc.getEmployerId());
        if (player != null) {
            player.m_5661_(Component.m_237113_("\u00a7a" + npc.getBaseName()
                    + " \u00a77has finished the build you commissioned."), false);
        }
    }

    /** Pick the flattest of 60 random spots within 40 blocks; when none is
     *  flat enough, take the first dry spot along the eight compass rays. */
    private BlockPos findFlatSpot() {
        ServerLevel level = (ServerLevel) npc.m_9236_();
        BlockPos origin = npc.m_20183_();
        RandomSource rng = npc.m_217043_();
        BlockPos best = null;
        int bestScore = Integer.MAX_VALUE;
        for (int attempt = 0; attempt < 60; attempt++) {
            // nextInt(81) - 40 gives offsets from -40 to 40 inclusive.
            int dx = rng.m_188503_(81) - 40;
            int dz = rng.m_188503_(81) - 40;
            int tx = origin.m_123341_() + dx;
            int tz = origin.m_123343_() + dz;
            int groundY = BuilderHelpers.solidGroundY(level, tx, tz);
            BlockPos corner = new BlockPos(tx, groundY + 1, tz);
            // The corner and the cell above it must both be air for the mimic to stand there.
            if (!level.m_8055_(corner).m_60795_() || !level.m_8055_(corner.m_7494_()).m_60795_()) continue;
            if (hasHardCeiling(level, corner, 6)) continue;
            if (footprintHasLiquid(level, corner, houseWidth, houseDepth)) continue;
            if (overlapsOtherMimicHouse(level, corner)) continue;
            if (BuilderHelpers.footprintHasForeignBuild(level, corner, Math.max(houseWidth, houseDepth) / 2 + 1)) continue;
            // Trees in the footprint count against a spot.
            int score = flatnessScore(level, corner, houseWidth, houseDepth)
                    + footprintTreeCount(level, corner, houseWidth, houseDepth) * 3;
            if (score < bestScore) {
                bestScore = score;
                best = corner;
            }
        }
        // For a 5x5 footprint the threshold is 5 * 5 * 6 = 150.
        int threshold = houseWidth * houseDepth * 6;
        if (best != null && bestScore <= threshold) return best;

        // The fallback tries 9 distances (8 to 40 in steps of 4) along 8 rays, 72 spots in all.
        // The first dry one wins, and it uses the fixed 5x5x3 size regardless of the earlier
        // checks.
        for (int dist = 8; dist <= 40; dist += 4) {
            for (int[] dir : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}}) {
                int fx = origin.m_123341_() + dir[0] * dist;
                int fz = origin.m_123343_() + dir[1] * dist;
                BlockPos candidate = new BlockPos(fx, BuilderHelpers.solidGroundY(level, fx, fz) + 1, fz);
                if (level.m_8055_(candidate).m_60795_() && level.m_8055_(candidate.m_7494_()).m_60795_()
                        && !hasHardCeiling(level, candidate, 6) && !footprintHasLiquid(level, candidate, SHELTER_W, SHELTER_D)
                        && !overlapsOtherMimicHouse(level, candidate)
                        && !BuilderHelpers.footprintHasForeignBuild(level, candidate, 3)) {
                    houseWidth = SHELTER_W;
                    houseDepth = SHELTER_D;
                    houseHeight = SHELTER_H;
                    IWOMod.LOGGER.warn("[PlayerMimic] Fallback dry spot at {}", candidate);
                    return candidate;
                }
            }
        }
        IWOMod.LOGGER.warn("[PlayerMimic] No dry spot found anywhere nearby!");
        return null;
    }

    /** True when another mimic's house or build site is too close to this spot. */
    private boolean overlapsOtherMimicHouse(ServerLevel level, BlockPos corner) {
        // For a 5x5 shelter this is 5 + 9 + 4 = 18 blocks. The entity search box adds another 40
        // on top.
        double maxFootprint = Math.max(houseWidth, houseDepth) + 9 + 4;
        BlockPos center = corner.m_7918_(houseWidth / 2, 0, houseDepth / 2);
        List<PlayerMimic> nearby = level.m_6443_(PlayerMimic.class,
                new AABB(center).m_82400_(maxFootprint + 40.0), m -> m != npc);
        for (PlayerMimic other : nearby) {
            // A mimic with a house is measured from that house. Otherwise its build origin is
            // used, so half-raised sites also block the spot.
            BlockPos otherHouse = other.hasHouse() ? other.getHousePos() : other.getBuildOrigin();
            if (otherHouse == null) continue;
            double dist = Math.sqrt(otherHouse.m_123331_(center));
            if (dist < maxFootprint) return true;
        }
        return false;
    }

    private boolean footprintHasLiquid(ServerLevel level, BlockPos corner, int w, int d) {
        return BuilderHelpers.footprintHasLiquid(level, corner, w, d);
    }

    /** Log blocks inside the footprint up to six blocks high. */
    private int footprintTreeCount(ServerLevel level, BlockPos corner, int w, int d) {
        int trees = 0;
        for (int x = 0; x < w; x++) {
            for (int z = 0; z < d; z++) {
                for (int dy = 0; dy <= 6; dy++) {
                    if (level.m_8055_(corner.m_7918_(x, dy, z)).m_204336_(BlockTags.f_13106_)) trees++;
                }
            }
        }
        return trees;
    }

    /** A solid block (not leaves, logs or plants) between 2 and {@code up} blocks above the spot. */
    private boolean hasHardCeiling(ServerLevel level, BlockPos stand, int up) {
        // The scan starts at 2 because the corner and the cell above it are already required to be
        // air.
        for (int dy = 2; dy <= up; dy++) {
            BlockState st = level.m_8055_(stand.m_6630_(dy));
            if (!st.m_60795_() && !st.m_204336_(BlockTags.f_13035_) && !st.m_204336_(BlockTags.f_13106_)
                    && !BuilderHelpers.isPlant(st) && st.m_280296_()) {
                return true;
            }
        }
        return false;
    }

    /** Sum of height differences from the corner across the footprint; lower is flatter. */
    private int flatnessScore(ServerLevel level, BlockPos corner, int w, int d) {
        int baseY = corner.m_123342_();
        int score = 0;
        for (int x = 0; x < w; x++) {
            for (int z = 0; z < d; z++) {
                // The +1 turns the ground height into the height where the mimic stands. For
                // example, with the corner at 64 and one cell at 66, that cell adds 2.
                int gy = BuilderHelpers.solidGroundY(level, corner.m_123341_() + x, corner.m_123343_() + z) + 1;
                score += Math.abs(gy - baseY);
            }
        }
        return score;
    }

    private record PlacePlan(BlockPos pos, BlockState state) {}

    /** Air blocks below the mimic's feet, up to 24. */
    private int heightAboveGround(ServerLevel level) {
        BlockPos scan = npc.m_20183_().m_7495_();
        int drop = 0;
        // This counts air cells straight down and stops at 24.
        for (; drop < 24 && level.m_8055_(scan).m_60795_(); scan = scan.m_7495_(), drop++) {}
        return drop;
    }

    /** Slow falling and a push away from the shelter's centre, off the roof. */
    private void dropOffRoof(ServerLevel level) {
        npc.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 60, 0, false, false));
        npc.m_21573_().m_26573_();
        BlockPos feet = npc.m_20183_();
        int cx = (houseOrigin != null ? houseOrigin.m_123341_() : feet.m_123341_()) + houseWidth / 2;
        int cz = (houseOrigin != null ? houseOrigin.m_123343_() : feet.m_123343_()) + houseDepth / 2;
        double dx = feet.m_123341_() + 0.5 - cx;
        double dz = feet.m_123343_() + 0.5 - cz;
        double len = Math.sqrt(dx * dx + dz * dz);
        // A mimic standing at the centre has no direction to be pushed in, so it is sent east.
        if (len < 0.1) {
            dx = 1.0;
            dz = 0.0;
            len = 1.0;
        }
        // The horizontal speed is set to 0.28 away from the centre, and the vertical speed is
        // kept.
        npc.m_20334_(dx / len * 0.28, npc.m_20184_().f_82480_, dz / len * 0.28);
    }

    /** Get down from a height: a dirt staircase if one can be placed,
     *  otherwise slow falling. */
    private void descendSafely(ServerLevel level) {
        BlockPos feet = npc.m_20183_();
        int drop = 0;
        BlockPos scan;
        for (scan = feet.m_7495_(); drop < 24 && level.m_8055_(scan).m_60795_(); scan = scan.m_7495_(), drop++) {}
        // Using the same drop measure as the stop logic, a drop of two or less needs no help.
        if (drop <= 2) return;
        BlockPos ground = scan;
        boolean built = tryBuildDirtStaircase(level, feet, ground);
        if (built) {
            npc.m_21573_().m_26519_(ground.m_123341_() + 0.5, ground.m_123342_() + 1, ground.m_123343_() + 0.5, 1.0);
            return;
        }
        // Fall distance is reset so the drop already fallen causes no damage on landing.
        npc.f_19789_ = 0.0F;
        npc.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 100, 0, false, false));
        npc.m_20334_(npc.m_20184_().f_82479_ * 0.2, -0.2, npc.m_20184_().f_82481_ * 0.2);
        IWOMod.LOGGER.info("[PlayerMimic] Emergency descent from roof ({}-block drop with slow falling)", drop);
    }

    /** Place dirt steps leading down and away from the house origin; the
     *  steps are tracked as scaffolds. Returns whether any were placed. */
    private boolean tryBuildDirtStaircase(ServerLevel level, BlockPos feet, BlockPos ground) {
        int height = feet.m_123342_() - ground.m_123342_();
        if (height <= 1) return false;
        // The direction is taken from the origin corner, not the centre. Standing exactly on the
        // origin's x and z gives no direction, so east is used.
        int dx = Integer.signum(feet.m_123341_() - (houseOrigin != null ? houseOrigin.m_123341_() : feet.m_123341_()));
        int dz = Integer.signum(feet.m_123343_() - (houseOrigin != null ? houseOrigin.m_123343_() : feet.m_123343_()));
        if (dx == 0 && dz == 0) dx = 1;
        int placed = 0;
        BlockPos step = feet;
        // Each step goes one down and one out. Only air cells get a block, and the loop stops once
        // a step is within one block of the ground.
        for (int i = 0; i < height + 2; i++) {
            BlockPos below = step.m_7495_();
            BlockPos next = new BlockPos(below.m_123341_() + dx, below.m_123342_(), below.m_123343_() + dz);
            if (level.m_8055_(next).m_60795_()) {
                level.m_7731_(next, Blocks.f_50493_.m_49966_(), 3);
                buildScaffolds.add(next);
                placed++;
            }
            step = next.m_7494_();
            if (next.m_123342_() <= ground.m_123342_() + 1) break;
        }
        return placed > 0;
    }
}
