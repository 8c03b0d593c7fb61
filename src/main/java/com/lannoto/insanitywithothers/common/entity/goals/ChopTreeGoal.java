package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.Hostiles;
import com.lannoto.insanitywithothers.common.entity.MimicInventory;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.BuildMaterials;
import com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers;
import com.lannoto.insanitywithothers.common.entity.building.HouseTier;
import com.lannoto.insanitywithothers.common.entity.social.HireOrder;
import com.lannoto.insanitywithothers.common.entity.social.MimicDialogue;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.social.MimicXp;
import com.lannoto.insanitywithothers.common.entity.social.WorkHours;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Makes a mimic cut down a wild tree when it needs wood.
 *
 * <ol>
 *   <li>Search for the nearest wild trunk base within {@link #SEARCH_RADIUS} of the
 *       search origin, and rarely a wider area when that comes up empty.</li>
 *   <li>Flood-fill the trunk and its branches into a log queue (bottom-up), followed
 *       by the leaves around them. Walk to the base.</li>
 *   <li>Break the queued blocks one at a time; logs go straight into the mimic's
 *       inventory. Blocks out of reach are reached by pillaring up on dirt.</li>
 *   <li>When the queue is empty, take the pillar down again and stop.</li>
 * </ol>
 */
public class ChopTreeGoal extends Goal {

    /** How far from the search origin the near scan looks for a tree. */
    private static final int SEARCH_RADIUS = 40;

    /** Ticks between near-range scans while a search comes up dry. */
    private static final int NEAR_RECHECK = 20;

    /** Ticks until the near-range search runs again. */
    private int nearSearchCooldown = 0;
    private static final int MAX_PER_SESSION = 32;
    /** Ticks to stand down after leaving a tree unfinished (2 min). */
    private static final int SESSION_COOLDOWN = 20 * 120;
    /** Horizontal reach (blocks²) from which a log at any height can be felled. */
    private static final double REACH_HORIZ_SQ = 3.5 * 3.5;
    /** Max logs taken into a single tree's queue. */
    private static final int MAX_TREE_LOGS = 128;
    /** How far above the mimic's feet a log can still be reached without pillaring. */
    private static final int REACH_UP = 3;

    private enum Phase {
        WALK_TO_TREE,       // navigating to the trunk base
        CLEAR_OBSTACLE,     // breaking a non-log block in the way
        CHOP_LOG,           // breaking the current target log
        PLACE_SCAFFOLD,     // clearing the column above and jumping
        RISE_SCAFFOLD,      // mid-jump
        REMOVE_SCAFFOLD,    // take the pillar down after the tree is done
    }

    private final PlayerMimic npc;

    // Tree geometry — computed when we pick a tree.
    private BlockPos treeBase    = null;
    private List<BlockPos> logQueue = new ArrayList<>();
    private boolean finishingTree = false;
    private BlockPos currentTarget  = null; // log or obstacle being attacked
    /** The block whose cracks we are currently showing. */
    private BlockPos crackingAt = null;

    private Phase phase       = Phase.WALK_TO_TREE;
    private int breakTimer    = 0;
    private int blocksChopped = 0;
    private int cooldownTimer = 0;

    // Trees this mimic has abandoned, keyed to the game time it gave up.
    // Entries expire after five minutes; at most 32 are kept.
    private final Map<BlockPos, Long> givenUp = new LinkedHashMap<>();

    /**
     * This check also prunes the map, so expiry and the size cap are enforced here. Entries are
     * only added in m_8045_ when a tree is abandoned.
     */
    private boolean gaveUpOn(BlockPos base) {
        long now = npc.m_9236_().m_46467_();
        // 20 * 60 * 5 is 6000 ticks, five minutes at 20 ticks a second. An entry stamped later
        // than now is dropped as well.
        givenUp.values().removeIf(at -> now - at > 20 * 60 * 5 || at > now);
        while (givenUp.size() > 32) givenUp.remove(givenUp.keySet().iterator().next());
        // A match is within 2 blocks on both x and z, at any height, so a base one block over from
        // an abandoned one is still refused.
        for (BlockPos b : givenUp.keySet())
            if (Math.abs(b.m_123341_() - base.m_123341_()) <= 2 && Math.abs(b.m_123343_() - base.m_123343_()) <= 2) return true;
        return false;
    }

    // Countdown to the next "will not chop" log line.
    private int whyGripe = 1;
    // Countdown to the next "found no tree" log line.
    private int noTreeGripe = 1;

    // Ticks without getting closer to the current log before the tree is given up.
    private static final int CHOP_NO_GAIN = 20 * 15;
    /**
     * Integer.MAX_VALUE means there is no reading yet for the current target.
     */
    private int chopBest   = Integer.MAX_VALUE;
    private int chopNoGain = 0;

    // Wider search, only run when the near scan comes up dry, and then rarely.
    private static final int WIDE_TREE_RADIUS = 56;
    private static final int WIDE_BELOW = 4;
    private static final int WIDE_ABOVE = 16;
    private static final int WIDE_SEARCH_INTERVAL = 200;
    private int wideSearchCooldown = 0;

    /** Ticks spent in the same spot before the path ahead is cleared. */
    private static final int STUCK_TICKS = 20;
    private int stuckTimer = 0;
    /** Last position used for stuck detection. */
    private BlockPos lastPos   = null;

    // ── Safe gap descent ──────────────────────────────────────────────────────────
    /** Heights up to this are simply walked down. */
    private static final int MAX_SAFE_FALL = 3;
    /** Ticks between staircase steps. */
    private static final int DESCEND_INTERVAL = 15;
    private int descendTimer = 0;
    /** Descent attempts that found no staircase in any direction. */
    private int descendStuckCycles = 0;
    /** Step blocks the mimic placed on the way down — removed afterwards. */
    private final List<BlockPos> descentBlocks = new ArrayList<>();
    /** Ticks without getting lower before the mimic drops with slow falling. */
    private static final int DESCEND_NO_PROGRESS_LIMIT = 20 * 5;
    /**
     * -1 means nothing is recorded yet, so the first sample never counts as a stall.
     */
    private int lastRecordedHeightAbove = -1;
    private int noHeightProgressTicks = 0;

    private static final int MAX_STAIRCASE_STEPS = 8;
    private final List<BlockPos> pendingStaircase = new ArrayList<>();

    // ── Mob blocking ──────────────────────────────────────────────────────────────
    private LivingEntity blockingMob     = null;
    private int mobPushTimer             = 0;
    private static final int MOB_CHECK_INTERVAL = 20;  // check for blocking mob every second
    private static final int MOB_PUSH_COOLDOWN  = 40;  // push mob every 2 seconds
    private int mobCheckTimer            = 0;

    /** Whether we already tried switching to a closer tree for descent reasons. */
    private boolean triedTreeSwitch = false;

    // ── Ascent handling ───────────────────────────────────────────────────────────────
    /** A tree this many blocks above us counts as a climb. */
    private static final int ASCENT_LIMIT = 3;
    /** If navigation makes no horizontal progress for this many ticks, try pillaring up. */
    private static final int NO_APPROACH_TICKS = 60;
    private int noApproachTicks = 0;
    /** Last horizontal distance, to detect lack of progress. */
    private double lastApproachSq = Double.MAX_VALUE;
    /** Whether we already tried switching to a closer tree for ascent reasons. */
    private boolean triedAscentSwitch = false;
    /** Set while pillaring up to reach a tree's base. */
    private boolean climbingToTree = false;

    // ──────────────────────────────────────────────────────────────────────────────
    // Scaffold
    // ──────────────────────────────────────────────────────────────────────────────

    /** Every pillar block we placed, so we can remove them. */
    private final List<BlockPos> scaffolds = new ArrayList<>();

    private final BuilderHelpers.PillarState pillar = new BuilderHelpers.PillarState();

    // ──────────────────────────────────────────────────────────────────────────────
    // Lifecycle
    // ──────────────────────────────────────────────────────────────────────────────

    public ChopTreeGoal(PlayerMimic npc) {
        this.npc = npc;
        // Claims movement and looking, so other goals needing either cannot run alongside this
        // one.
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (npc.isCaptive()) return false;
        if (!npc.workAllowed(2)) return false;
        // A lumberjack only fells trees in its gathering hours.
        if (npc.getRole() == MimicRole.LUMBERJACK
                && !WorkHours.isHourFor(npc, WorkHours.Duty.GATHER)) return false;
        // cooldownTimer falls by one per call of this check, not per tick. SESSION_COOLDOWN and
        // the 200 set elsewhere therefore count calls.
        if (cooldownTimer > 0) { cooldownTimer--; return false; }

        boolean noHouseYet      = !npc.hasHouse();
        boolean midBuildPause   = npc.getBuildResumeIndex() >= 0;
        boolean hiredGather     = npc.isHired() && npc.getHireOrder() == HireOrder.GATHER;
        int woodUnits = BuildMaterials.plankUnits(npc);

        // No shelter yet and not enough wood to build one.
        boolean needsForHouse   = noHouseYet && woodUnits < npc.getWoodNeededForHouse();

        // The build is waiting on planks or logs.
        Item wanted = npc.getBuildWants();
        boolean buildWantsWood = wanted != null
                && (wanted.m_7968_().m_204117_(ItemTags.f_13168_) || wanted.m_7968_().m_204117_(ItemTags.f_13182_));
        // Whatever the reason, needsWood stays false at 256 plank units or more.
        boolean needsWood = woodUnits < 256 && (noHouseYet || midBuildPause || hiredGather || buildWantsWood);
        // Logs only on calls where the counter is a multiple of 6000.
        if (buildWantsWood && !needsWood && npc.f_19797_ % 6000 == 0) {
            IWOMod.LOGGER.info("[Chop] {} will not chop though the build wants wood: units={} cap={}",
                    npc.getLogName(), woodUnits, 256);
        }

        // Only chop for crafting if we actually lack wood.
        boolean lowWood = woodUnits < 32;
        // A craft index short of the queue size means wooden gear is still to be made.
        boolean craftPending    = npc.getCraftIndex() < CraftWoodenGearGoal.craftQueueSize();
        boolean needsForTasks   = lowWood && craftPending;

        // A dirt house is upgraded with wood, unless the mimic mines today or uses sandstone.
        boolean needsForUpgrade = npc.hasHouse()
                && HouseTier.fromLevel(npc.getHouseTier()) == HouseTier.DIRT
                && woodUnits < 256
                && !npc.minesRatherThanBuildsToday()
                && !BuildMaterials.sandstoneForWood(npc);
        // A lumberjack is the source of the wood, so it stocks up independently of the builder.
        boolean fellsForTrade = npc.getRole() == MimicRole.LUMBERJACK
                && npc.getWoodCount() < 64;
        boolean forBuilder = npc.isChoppingForBuilder() && woodUnits < 128;

        // With none of the six reasons, the goal does not start.
        if (!needsWood && !needsForHouse && !needsForTasks && !needsForUpgrade
                && !fellsForTrade && !forBuilder) {
            if (npc.hasHouse() && HouseTier.fromLevel(npc.getHouseTier()) == HouseTier.DIRT
                    && --whyGripe <= 0) {
                whyGripe = 400;
                IWOMod.LOGGER.info("[Chop] {} will not chop: needsWood={} forHouse={} forTasks={} " +
                    "forUpgrade={} forTrade={} (tier={} minesToday={} craftIdx={}/{})",
                    npc.getLogName(), needsWood, needsForHouse,
                    needsForTasks, needsForUpgrade, fellsForTrade,
                    npc.getHouseTier(), npc.minesRatherThanBuildsToday(),
                    npc.getCraftIndex(), CraftWoodenGearGoal.craftQueueSize());
            }
            return false;
        }

        // While the near scan is cooling down, treeBase is reset so a base from an earlier call is
        // not reused. Only the wide scan can supply one then.
        if (nearSearchCooldown > 0) { nearSearchCooldown--; treeBase = null; }
        else {
            treeBase = findNearestTree();
            // A dry near scan holds off the next one for NEAR_RECHECK calls.
            if (treeBase == null) nearSearchCooldown = NEAR_RECHECK;
        }
        if (treeBase == null) {
            // The wide scan walks a large cube, so it runs only every WIDE_SEARCH_INTERVAL calls.
            if (wideSearchCooldown > 0) wideSearchCooldown--;
            else {
                // The wide area is 113 by 21 by 113, about 268,000 positions. With the cooldown at
                // 200, it runs on every 201st call that reaches here with no near result.
                wideSearchCooldown = WIDE_SEARCH_INTERVAL;
                treeBase = findDistantTree();
                // noteNoWood runs only after the wide scan also fails. clearNoWood below runs
                // whenever either scan finds a base.
                if (treeBase == null) npc.noteNoWood();
            }
        }
        if (treeBase != null) npc.clearNoWood();
        // Same pattern: the first empty search logs, then every 400th.
        if (treeBase == null && --noTreeGripe <= 0) {
            noTreeGripe = 400;
            IWOMod.LOGGER.info("[Chop] {} wants wood but found no tree from {} (y={}, near r={}, " +
                "wide r={} y-{}..y+{})",
                npc.getLogName(), npc.m_20183_().m_123344_(), npc.m_146904_(), SEARCH_RADIUS, WIDE_TREE_RADIUS, WIDE_BELOW, WIDE_ABOVE);
            IWOMod.LOGGER.info("[Chop] {}   trunk bases the near scan saw: {}",
                npc.getLogName(), describeEmptySearch());
        }
        // The base found here is what m_8056_ builds the log queue from.
        return treeBase != null;
    }

    @Override
    public boolean m_8045_() {
        // A lumberjack outside its gathering hours stops at once, except while taking a pillar
        // down.
        if (npc.getRole() == MimicRole.LUMBERJACK
                && phase != Phase.REMOVE_SCAFFOLD
                && !WorkHours.isHourFor(npc, WorkHours.Duty.GATHER)) return false;
        // Taking the pillar down is seen through even with an empty queue, so no pillar is left
        // standing.
        if (phase == Phase.REMOVE_SCAFFOLD) return true; // see it through
        if (logQueue.isEmpty()) return false;
        // Give the tree up if the mimic has not got closer to its target for CHOP_NO_GAIN ticks.
        BlockPos aim = currentTarget != null ? currentTarget : logQueue.get(0);
        // Distance is truncated to whole blocks, and only a drop of two or more below the best so
        // far counts as progress. With a best of 10, a reading of 9 still adds to chopNoGain,
        // while 8 resets it.
        int here = (int) Math.sqrt(npc.m_20183_().m_123331_(aim));
        if (here < chopBest - 1) {
            chopBest = here;
            chopNoGain = 0;
        } else if (++chopNoGain > CHOP_NO_GAIN) {
            // The 15 in this message is CHOP_NO_GAIN in seconds; keep the two in step.
            IWOMod.LOGGER.info("[Chop] {} has not got closer to its log at {} in {}s ({} block(s) out) — giving the tree up",
                    npc.getLogName(), aim.m_123344_(), 15, here);
            if (treeBase != null) {
                // The abandoned base is stamped with the current game time. findNearestTree,
                // findDistantTree and findAlternativeTree then skip it for five minutes.
                givenUp.put(treeBase.m_7949_(), npc.m_9236_().m_46467_());
            }
            logQueue.clear();
            treeBase = null;
            currentTarget = null;
            // The next search waits 200 calls of m_8036_.
            cooldownTimer = 200;
            chopNoGain = 0;
            chopBest = Integer.MAX_VALUE;
            return false;
        }
        return true;
    }

    @Override
    public void m_8056_() {
        blocksChopped  = 0;
        breakTimer     = 0;
        pillar.jumpedFrom = null;
        pillar.timer = 0;
        stuckTimer     = 0;
        descendStuckCycles = 0;
        lastPos        = null;
        descendTimer   = 0;
        lastRecordedHeightAbove = -1;
        noHeightProgressTicks = 0;
        pendingStaircase.clear();
        descentBlocks.clear();
        triedAscentSwitch = false;
        climbingToTree = false;
        noApproachTicks = 0;
        lastApproachSq = Double.MAX_VALUE;
        blockingMob    = null;
        mobPushTimer   = 0;
        mobCheckTimer  = 0;
        triedTreeSwitch = false;
        chopBest = Integer.MAX_VALUE;
        chopNoGain = 0;
        // Paired with setFinishingTree(false) in m_8041_.
        npc.setFinishingTree(true);
        scaffolds.clear();
        logQueue.clear();
        phase = Phase.WALK_TO_TREE;
        // With no base the queue stays empty, and m_8045_ ends the goal on its next call.
        if (treeBase != null) {
            buildLogQueue(treeBase);
            npc.m_21573_().m_26519_(
                    treeBase.m_123341_() + 0.5, treeBase.m_123342_(), treeBase.m_123343_() + 0.5, 1.0D);
        }
    }

    @Override
    public void m_8041_() {
        npc.m_21573_().m_26573_();
        // Don't leave a crack overlay behind on the block being broken.
        if (npc.m_9236_() instanceof ServerLevel sl) {
            clearCracks(sl);
        }
        pendingStaircase.clear();
        // The axe goes back to the pack before the pillar and steps come down. Both removals break
        // only blocks that are still the placed block.
        returnAxe();
        removeAllScaffolds();
        removeDescentBlocks();

        boolean gaveUp = treeBase == null;
        boolean done = !gaveUp && logQueue.isEmpty() && scaffolds.isEmpty();
        if (done)
            MimicXp.completed(npc, MimicRole.LUMBERJACK);
        if (saplingsThisTree > 0) {
            IWOMod.LOGGER.info(
                "[Grove] {} kept {} sapling(s) from the tree ({} in the pack)",
                npc.getLogName(), saplingsThisTree, npc.getSaplingCount());
            saplingsThisTree = 0;
        }
        // Cleared only after done has been read above.
        logQueue.clear();
        scaffolds.clear();
        treeBase      = null;
        currentTarget = null;
        finishingTree = false;
        npc.setFinishingTree(false);
        // A tree left unfinished puts the goal on a long cooldown.
        cooldownTimer = done ? 0 : gaveUp ? cooldownTimer : SESSION_COOLDOWN;
        // A build waiting on wood brings the mimic back sooner.
        Item wanted = npc.getBuildWants();
        if (wanted != null
                && (wanted.m_7968_().m_204117_(ItemTags.f_13168_) || wanted.m_7968_().m_204117_(ItemTags.f_13182_))) {
            // A waiting build caps the cooldown at 200 calls, whether or not the tree was
            // finished.
            cooldownTimer = Math.min(cooldownTimer, 200);
        }
    }

    // ──────────────────────────────────────────────────────────────────────────────
    // Tick
    // ──────────────────────────────────────────────────────────────────────────────

    @Override
    public void m_8037_() {
        // The tick assumes a server level; the cast throws on any other.
        ServerLevel level = (ServerLevel) npc.m_9236_();

        // Social chatter while near the group
        if (npc.getGroupRallyPos() != null) tickGroupChat(level);

        switch (phase) {
            case WALK_TO_TREE  -> tickWalk(level);
            case CLEAR_OBSTACLE -> tickBreak(level, false);
            case CHOP_LOG      -> tickBreak(level, true);
            case PLACE_SCAFFOLD -> tickPlaceScaffold(level);
            case RISE_SCAFFOLD  -> tickRiseScaffold(level);
            case REMOVE_SCAFFOLD -> tickRemoveScaffold(level);
        }
    }

    private int groupChatCooldown = 0;

    private void tickGroupChat(ServerLevel level) {
        if (groupChatCooldown > 0) { groupChatCooldown--; return; }
        for (PlayerMimic other : level.m_45976_(
                PlayerMimic.class, npc.m_20191_().m_82400_(6.0))) {
            if (other == npc || !other.m_6084_()) continue;
            if (npc.getRelations().isFriend(other.m_20148_())) {
                npc.trySpeak(MimicDialogue.Speech.TO_MIMIC);
                npc.getRelations().adjust(other.m_20148_(), 1);
                // 300 ticks is 15 s at 20 ticks a second. Only the first friend found is greeted,
                // and only that friend gains a point.
                groupChatCooldown = 300; // once per 15 s
                break;
            }
        }
    }

    // ── WALK_TO_TREE ─────────────────────────────────────────────────────────────

    private void tickWalk(ServerLevel level) {
        if (logQueue.isEmpty()) return;

        // Clear any leaves already beside the mimic.
        clearNearbyLeaves(level);

        // While a descent is in progress, nothing below runs.
        if (handleDescentIfNeeded(level)) return;

        // Use horizontal distance for walking-completion — we climb by pillar
        // after arriving, so vertical offset to an elevated log is irrelevant here.
        double hd = horizDistSq(npc.m_20183_(), treeBase);

        // REACH_HORIZ_SQ is 12.25. The mimic is in reach 3 blocks straight out from the base or at
        // (3, 1) off it, but not at (3, 2), which is 13.
        if (hd > REACH_HORIZ_SQ) {
            if (handleBlockingMob(level)) return;
            if (handleAscentIfNeeded(level, hd)) return;
            if (clearPathAhead(level))        return;

            // Re-issue navigation if it stalled.
            if (!npc.m_21573_().m_26572_()) {
                // Navigation is reissued only when none is in progress, so an active path is not
                // restarted every tick.
                npc.m_21573_().m_26519_(
                        treeBase.m_123341_() + 0.5, treeBase.m_123342_(), treeBase.m_123343_() + 0.5, 1.0D);
            }
        } else {
            stuckTimer = 0;
            npc.m_21573_().m_26573_();
            advanceToNextLog(level);
        }
    }

    // ── Ascent handling ────────────────────────────────────────────────────────────────────

    /**
     * Handle trees at least {@link #ASCENT_LIMIT} blocks above the mimic.
     * If progress stalls on the way there, try switching to a closer tree once;
     * otherwise start pillaring up.
     */
    private boolean handleAscentIfNeeded(ServerLevel level, double hd) {
        int rise = treeBase.m_123342_() - npc.m_20183_().m_123342_();
        if (rise >= ASCENT_LIMIT) {
            // Progress means the squared horizontal distance fell by more than 0.5 since the last
            // reading. Otherwise the tick counts toward NO_APPROACH_TICKS.
            if (hd < lastApproachSq - 0.5D) {
                // still closing in horizontally — keep walking
                noApproachTicks = 0;
                lastApproachSq = hd;
            } else {
                noApproachTicks++;
                if (noApproachTicks >= NO_APPROACH_TICKS) {
                    noApproachTicks = 0;
                    lastApproachSq = Double.MAX_VALUE;
                    // Only one switch per session; triedAscentSwitch is reset in m_8056_.
                    if (!triedAscentSwitch) {
                        triedAscentSwitch = true;
                        BlockPos alt = findAlternativeTree(level, npc.m_20183_(), treeBase);
                        if (alt != null) {
                            IWOMod.LOGGER.info("[PlayerMimic] {} tree at {} is a {}-block climb — " +
                                    "switching to closer tree at {}", npc.getLogName(), treeBase, rise, alt);
                            treeBase = alt;
                            buildLogQueue(alt);
                            phase = Phase.WALK_TO_TREE;
                            npc.m_21573_().m_26519_(
                                    alt.m_123341_() + 0.5, alt.m_123342_(), alt.m_123343_() + 0.5, 1.0D);
                            return true;
                        }
                    }
                    IWOMod.LOGGER.info("[PlayerMimic] {} cannot walk up to the tree at {} " +
                            "({} blocks above) — pillaring up to it", npc.getLogName(), treeBase, rise);
                    // The rise phase sees this flag and, after one block, returns to walking
                    // instead of chopping.
                    climbingToTree = true;
                    npc.m_21573_().m_26573_();
                    phase = Phase.PLACE_SCAFFOLD;
                    return true;
                }
            }
            return false;
        }
        // Below the climb limit the tracker is reset, so a later climb starts counting fresh.
        noApproachTicks = 0;
        lastApproachSq = hd;
        return false;
    }

    // ── Cracks ────────────────────────────────────────────────────────────────────

    /**
     * Show the cracks for a block being broken and remember where they are shown.
     * Only one block shows cracks at a time.
     */
    private void showCracks(ServerLevel level, BlockPos pos, BlockState st,
                            int ticks, int need) {
        // Moving to a new block takes the overlay off the old one first.
        if (crackingAt != null && !crackingAt.equals(pos)) {
            BuilderHelpers.clearBreakProgress(level, npc, crackingAt);
        }
        crackingAt = pos.m_7949_();
        BuilderHelpers.showBreakProgress(level, npc, pos, st, ticks, need);
    }

    /** Take the cracks off whatever is being cracked. */
    private void clearCracks(ServerLevel level) {
        if (crackingAt == null) return;
        BuilderHelpers.clearBreakProgress(level, npc, crackingAt);
        crackingAt = null;
    }

    // ── Axe handling ─────────────────────────────────────────────────────────────

    /**
     * Hold an axe, taking one from the pack if needed. {@code false} means no axe
     * is held and the mimic breaks with an empty hand.
     */
    private boolean ensureAxeEquipped() {
        ItemStack main = npc.m_21205_();
        if (main.m_41720_() instanceof AxeItem) return true;
        MimicInventory inv = npc.getInventory();
        // When traitForgetsAxe() is true, the pack is never searched.
        if (!npc.traitForgetsAxe() && inv != null) {
            for (int i = 0; i < inv.m_6643_(); i++) {
                ItemStack s = inv.m_8020_(i);
                if (s.m_41720_() instanceof AxeItem) {
                    // The stack goes to the hand and its slot is emptied in the same step, so the
                    // axe is held or packed, not both.
                    npc.equipToHand(s.m_41777_());
                    inv.m_6836_(i, ItemStack.f_41583_);
                    return true;
                }
            }
        }
        // No axe in the pack: clear whatever is held and cut by hand.
        if (!main.m_41619_()) npc.equipToHand(ItemStack.f_41583_);
        return false;
    }

    /** Wear the held axe by one use (three with the matching trait). */
    private void damageAxe() {
        ItemStack axe = npc.m_21205_();
        if (axe.m_41720_() instanceof AxeItem) {
            // When the axe breaks, the callback empties the main hand.
            axe.m_41622_(npc.traitAxeWearsThrice() ? 3 : 1, npc,
                    e -> e.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_));
        }
    }

    /** Put the held axe back into the pack. */
    private void returnAxe() {
        ItemStack axe = npc.m_21205_();
        // Only an axe is put back; any other held item, or an axe with no room for it, stays in hand.
        if (axe.m_41619_() || !(axe.m_41720_() instanceof AxeItem)) return;
        MimicInventory inv = npc.getInventory();
        if (inv == null || !inv.m_19173_(axe.m_41777_()).m_41619_()) return;
        npc.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
    }

    // ── CHOP_LOG ─────────────────────────────────────────────────────────────────

    private void tickBreak(ServerLevel level, boolean isLog) {
        // Without a target, the walk phase picks one again through advanceToNextLog once in reach.
        if (currentTarget == null) {
            phase = Phase.WALK_TO_TREE;
            return;
        }

        BlockState state = level.m_8055_(currentTarget);

        // Block replaced or already gone.
        if (state.m_60795_() || (!isLog(state) && !isLeaf(state) && !isObstacle(state))) {
            breakTimer = 0;
            // When a log has vanished, the queue advances at once. When an obstacle has vanished,
            // CHOP_LOG is entered with the same target, finds air there and advances then.
            if (isLog) advanceToNextLog(level);
            else       phase = Phase.CHOP_LOG;
            return;
        }

        npc.m_21563_().m_24946_(
                currentTarget.m_123341_() + 0.5, currentTarget.m_123342_() + 0.5, currentTarget.m_123343_() + 0.5);
        sendSwingPacket(level);
        // The axe must be in hand before breakTicks is worked out, since the break time is taken
        // from whatever is held.
        ensureAxeEquipped();

        // breakTimer counts ticks spent on the current block, and the cracks show breakTimer out
        // of breakTicks.
        breakTimer++;
        int breakTicks = BuilderHelpers.breakTicks(level, currentTarget, state, npc.m_21205_(), npc);
        showCracks(level, currentTarget, state, breakTimer, breakTicks);
        if (breakTimer < breakTicks) return;
        // Cracks come off before the block goes, so no overlay is left on the empty spot.
        clearCracks(level);

        // Block break.
        breakTimer = 0;
        level.m_5594_(null, currentTarget, state.m_60827_().m_56775_(),
                SoundSource.BLOCKS, 1.0F, state.m_60827_().m_56774_());
        level.m_46796_(2001, currentTarget, Block.m_49956_(state));
        // Leaves give up their saplings before they go.
        if (isLeaf(state)) keepSaplings(level, currentTarget, state);
        // Saplings were taken above while the block was still in place, because their drops are
        // rolled from it. The block goes without drops, and a log is credited to the inventory by
        // hand below.
        level.m_46961_(currentTarget, false);

        if (isLog(state)) {
            // Add log to inventory directly.
            Item logItem = state.m_60734_().m_5456_();
            if (logItem != Items.f_41852_) {
                npc.addLogItem(logItem, 1);
            }
            blocksChopped++;
            damageAxe();

            // Advance past this log in the queue.
            if (!logQueue.isEmpty() && logQueue.get(0).equals(currentTarget)) {
                // Only the queue head is popped here. A log broken out of order stays queued until
                // advanceToNextLog finds it is no longer a log and drops it. Progress tracking
                // restarts only when the head log falls.
                logQueue.remove(0);
                chopBest = Integer.MAX_VALUE;  // new target — reset progress tracker
                chopNoGain = 0;
            }
            advanceToNextLog(level);
        } else {
            // Leaf/obstacle — continue with the queue.
            advanceToNextLog(level);
        }
    }

    // ── PLACE_SCAFFOLD ────────────────────────────────────────────────────────────

    /**
     * Clear the two blocks above the mimic and any leaves around its head, then
     * jump; the block is placed under it once it has risen.
     */
    private void tickPlaceScaffold(ServerLevel level) {
        BlockPos feet = npc.m_20183_();
        // Clear 2 blocks above so there is room to rise.
        for (int dy = 1; dy <= 2; dy++) {
            BlockPos above = feet.m_7918_(0, dy, 0);
            BlockState aboveSt = level.m_8055_(above);
            if (!aboveSt.m_60795_() && (isLeaf(aboveSt) || aboveSt.m_247087_())) {
                breakBlockInstant(level, above, aboveSt);
            }
        }
        // Also clear any leaf blocks around the head so the mimic is not enclosed
        // by leaves after rising.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) continue;
                BlockPos side = feet.m_7918_(dx, 1, dz);
                BlockState sideSt = level.m_8055_(side);
                if (isLeaf(sideSt)) {
                    breakBlockInstant(level, side, sideSt);
                }
            }
        }
        // The jump origin is recorded so the rise phase knows where to place the block once the
        // feet are above it.
        pillar.jumpedFrom = feet.m_7949_();
        pillar.timer = 0;
        npc.m_21569_().m_24901_();
        phase = Phase.RISE_SCAFFOLD;
    }

    // ── RISE_SCAFFOLD ─────────────────────────────────────────────────────────────

    private void tickRiseScaffold(ServerLevel level) {
        BlockPos feet = npc.m_20183_();
        BlockPos from = pillar.jumpedFrom;
        // With no jump recorded there is nothing to place, so chopping resumes.
        if (from == null) {
            phase = Phase.CHOP_LOG;
            advanceToNextLog(level);
            return;
        }

        // The block is placed only once the feet are higher than the jump origin, so it never goes
        // down inside the mimic.
        if (feet.m_123342_() > from.m_123342_()) {
            // Clear any plant occupying the spot under us first.
            BlockState existing = level.m_8055_(from);
            if (isPlant(existing)) {
                breakBlockInstant(level, from, existing);
                existing = level.m_8055_(from);
            }
            // Don't place a block where another entity stands.
            boolean occupiedByOther = !level.m_6443_(
                    LivingEntity.class, new AABB(from), e -> e != npc).isEmpty();
            // A plant in the spot has been cleared first. Another living entity there stops the
            // placement.
            if ((existing.m_60795_() || existing.m_247087_()) && !occupiedByOther) {
                level.m_7731_(from, Blocks.f_50493_.m_49966_(), 3);
                // Only placed blocks are recorded, so removal never touches a block that was
                // already there.
                scaffolds.add(from);
            }
            // Cleared whether or not a block went down. If none did, advanceToNextLog still finds
            // the log too high above the feet and asks for another jump.
            pillar.jumpedFrom = null;

            // Pillaring up to reach the tree takes one block, then walk on.
            if (climbingToTree) {
                climbingToTree = false;
                phase = Phase.WALK_TO_TREE;
                npc.m_21573_().m_26519_(
                        treeBase.m_123341_() + 0.5, treeBase.m_123342_(), treeBase.m_123343_() + 0.5, 1.0D);
                return;
            }

            phase = Phase.CHOP_LOG;
            advanceToNextLog(level);
        } else if (npc.m_20096_()) {
            // Landed without rising, so the jump is tried again.
            pillar.jumpedFrom = null;
            phase = Phase.PLACE_SCAFFOLD;
        }
    }

    // ── REMOVE_SCAFFOLD ───────────────────────────────────────────────────────────

    private int removeScaffoldTimer = 0;
    private static final int REMOVE_SCAFFOLD_INTERVAL = 15; // ticks between removals
    /** Stop keeping saplings once this many are in the pack. */
    private static final int SAPLING_KEEP = 16;

    /**
     * Remove one pillar block per {@link #REMOVE_SCAFFOLD_INTERVAL} ticks, highest
     * first. Breaking directly (no item drop) keeps the inventory clean.
     */
    private void tickRemoveScaffold(ServerLevel level) {
        if (scaffolds.isEmpty()) {
            // With nothing left to remove, the phase returns to chopping if logs remain. Otherwise
            // it returns to walking, where an empty queue does nothing and m_8045_ ends the goal.
            phase = logQueue.isEmpty() ? Phase.WALK_TO_TREE : Phase.CHOP_LOG;
            return;
        }
        removeScaffoldTimer++;
        if (removeScaffoldTimer < REMOVE_SCAFFOLD_INTERVAL) return;
        removeScaffoldTimer = 0;

        // Highest piece first.
        scaffolds.sort(Comparator.comparingInt(Vec3i::m_123342_));
        // Sorted by y ascending, so the last entry is the highest.
        BlockPos highest = scaffolds.remove(scaffolds.size() - 1);
        // Only remove it if it is still a pillar block.
        BlockState st = level.m_8055_(highest);
        // A spot that is no longer pillar material is dropped from the list without being broken.
        if (BuilderHelpers.isScaffoldMaterial(st)) {
            level.m_5594_(null, highest, st.m_60827_().m_56775_(),
                    SoundSource.BLOCKS, 1.0F, st.m_60827_().m_56774_());
            level.m_46796_(2001, highest, Block.m_49956_(st));
            level.m_46961_(highest, false);
        }

        if (scaffolds.isEmpty()) {
            removeScaffoldTimer = 0;
            phase = logQueue.isEmpty() ? Phase.WALK_TO_TREE : Phase.CHOP_LOG;
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────────

    /** Pop completed entries off the log queue, then start breaking the next log. */
    private void advanceToNextLog(ServerLevel level) {
        // Anything at the head that is no longer a log is dropped. That includes the leaf entries
        // queued behind the logs, so once the last log falls the queue empties and the tree counts
        // as finished.
        while (!logQueue.isEmpty()) {
            BlockPos candidate = logQueue.get(0);
            BlockState st = level.m_8055_(candidate);
            if (isLog(st)) break;
            logQueue.remove(0);
        }

        if (logQueue.isEmpty()) {
            // Queue empty = done, but if we're still on a pillar, take it down.
            if (!scaffolds.isEmpty()) {
                // The pillar comes down first; m_8045_ keeps the goal running in that phase.
                phase = Phase.REMOVE_SCAFFOLD;
            }
            return;
        }

        BlockPos next = logQueue.get(0);
        currentTarget = next;

        int npcY = npc.m_20183_().m_123342_();
        int logY = next.m_123342_();
        int relY = logY - npcY;

        // Log is elevated → need to pillar up before we can swing at it.
        if (relY > REACH_UP) {
            // Example: a log at y 70 with feet at y 64 is 6 up, 3 past REACH_UP, so three pillar
            // blocks must be placed first. relY is read from the feet as they stand, so one more
            // block is placed on each pass until the log is within REACH_UP.
            int scaffoldNeeded = relY - REACH_UP;
            if (scaffoldNeeded > 0) {
                phase = Phase.PLACE_SCAFFOLD;
                return;
            }
        }

        // Something in the way of the target log?
        BlockPos obstacle = findObstacleTo(next);
        // The obstacle is cleared first. CHOP_LOG then finds air at its spot and comes back here
        // to aim at the log again.
        if (obstacle != null) {
            currentTarget = obstacle;
            phase = Phase.CLEAR_OBSTACLE;
            return;
        }

        // Ready to break this log.
        currentTarget = next;
        phase = Phase.CHOP_LOG;
    }

    /**
     * A leaf block around the mimic (up to 2 above its feet), or else the first
     * non-log block in the target's column between the mimic's height and the target.
     */
    private BlockPos findObstacleTo(BlockPos target) {
        BlockPos npcPos = npc.m_20183_();
        // Check 3 levels: mimic's own level and above.
        for (int dy = 0; dy <= 2; dy++) {
            // Leaves in the eight blocks around the mimic count as obstacles first, from foot
            // level to two above.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dz == 0) continue;
                    BlockPos check = npcPos.m_7918_(dx, dy, dz);
                    BlockState st = npc.m_9236_().m_8055_(check);
                    if (isLeaf(st)) return check;
                }
            }
        }
        // Also check any solid block between NPC elevation and target (cheap vertical scan).
        int npcY  = npcPos.m_123342_();
        int targetY = target.m_123342_();
        // Then the target's own column is checked, strictly between the mimic's height and the
        // target. For a log at y 70 with feet at 64 this is y 65 to 69, and any non-air, non-log
        // block there is cleared first.
        for (int y = npcY + 1; y < targetY; y++) {
            BlockPos check = new BlockPos(target.m_123341_(), y, target.m_123343_());
            BlockState st = npc.m_9236_().m_8055_(check);
            if (!st.m_60795_() && !isLog(st)) return check;
        }
        return null;
    }

    private void removeAllScaffolds() {
        ServerLevel level = (ServerLevel) npc.m_9236_();
        for (BlockPos p : scaffolds) {
            // Only blocks still of the placed material are broken; the list is emptied either way.
            if (level.m_8055_(p).m_60713_(Blocks.f_50493_)) {
                level.m_46961_(p, false);
            }
        }
        scaffolds.clear();
    }

    // ── Mob blocking ──────────────────────────────────────────────────────────────

    /**
     * Check for mobs standing between the mimic and the tree. If found, stop to
     * push them aside (or hit them, if hostile).
     *
     * Returns true if we stopped to deal with a blocking mob.
     */
    private boolean handleBlockingMob(ServerLevel level) {
        // Don't hammer entity queries every tick — only check once per second
        mobCheckTimer++;
        // Between scans the cached mob is still handled every tick while it lives, so a push cycle
        // is not cut short by the scan interval.
        if (mobCheckTimer < MOB_CHECK_INTERVAL) {
            // Continue dealing with the current blocking mob if we previously found one
            if (blockingMob != null && blockingMob.m_6084_()) {
                dealWithMob(level);
                return true;
            }
            blockingMob = null;
            return false;
        }
        mobCheckTimer = 0;

        // Look for mobs within a 3-block box around the mimic that lie along
        // the line to the tree's base.
        AABB searchBox = npc.m_20191_().m_82377_(3.0, 1.0, 3.0);
        // The box reaches 3 blocks out and 1 up or down from the mimic's own box.
        LivingEntity closest = null;
        double closestDist = Double.MAX_VALUE;
        for (LivingEntity entity : level.m_45976_(LivingEntity.class, searchBox)) {
            if (entity == npc) continue;
            // Only Mob instances count, so players are never pushed or hit.
            if (!(entity instanceof Mob)) continue;

            if (!isBetweenNpcAndTree(entity)) continue;

            double d = npc.m_20280_(entity);
            if (d < closestDist) {
                closestDist = d;
                closest = entity;
            }
        }

        blockingMob = closest;
        if (blockingMob != null) {
            dealWithMob(level);
            return true;
        }
        return false;
    }

    /** Gently push the blocking mob or attack if hostile. */
    private void dealWithMob(ServerLevel level) {
        if (blockingMob == null || !blockingMob.m_6084_()) {
            blockingMob = null;
            return;
        }
        npc.m_21563_().m_24946_(
                blockingMob.m_20185_(), blockingMob.m_20188_(), blockingMob.m_20189_());

        mobPushTimer++;
        // Between actions the mimic only looks at the mob; a push or hit happens once every
        // MOB_PUSH_COOLDOWN ticks.
        if (mobPushTimer < MOB_PUSH_COOLDOWN) return;
        mobPushTimer = 0;

        boolean isHostile = Hostiles.is(blockingMob);

        if (isHostile) {
            // Hostile mobs get swatted (attack).
            npc.m_7327_(blockingMob);
        } else {
            // Passive mobs get gently pushed away from the mimic.
            double dx = blockingMob.m_20185_() - npc.m_20185_();
            double dz = blockingMob.m_20189_() - npc.m_20189_();
            double len = Math.sqrt(dx * dx + dz * dz);
            // A mob at the mimic's exact x and z has no push direction and is left alone.
            if (len > 0) {
                // The push is 0.5 horizontally away from the mimic, plus 0.2 upward.
                blockingMob.m_5997_(dx / len * 0.5, 0.2, dz / len * 0.5);
                blockingMob.f_19864_ = true;
            }
        }

        // Visual swing to show the mimic is dealing with it.
        sendSwingPacket(level);
    }

    /** True if the entity's position projects onto the mimic-to-tree line between the
     *  mimic and a little past the tree. */
    private boolean isBetweenNpcAndTree(LivingEntity entity) {
        if (treeBase == null) return false;
        // Project entity onto line from npc to treeBase.
        double npcX = npc.m_20185_(), npcZ = npc.m_20189_();
        double treeX = treeBase.m_123341_(), treeZ = treeBase.m_123343_();
        double ex = entity.m_20185_(), ez = entity.m_20189_();

        double dx = treeX - npcX;
        double dz = treeZ - npcZ;
        double len2 = dx * dx + dz * dz;
        // When the mimic is less than one block from the tree horizontally, nothing counts as
        // between.
        if (len2 < 1.0) return false; // already at the tree

        // t places the mob's projection on the line. With the mimic at (0, 0) and the tree at (10,
        // 0), a mob at (5, 3) gives 0.5 and one at (12, 0) gives 1.2; both count. One at (-1, 0)
        // gives -0.1 and does not. Sideways distance is not tested here; the search box limits it.
        double t = ((ex - npcX) * dx + (ez - npcZ) * dz) / len2;
        // t = 0 → at npc, t = 1 → at tree. Accept if roughly between (0..1.2).
        return t >= 0 && t <= 1.2;
    }

    // ── Descent handling ──────────────────────────────────────────────────────────

    /**
     * Returns true while the mimic is busy getting down to the ground. Small drops
     * are walked down; larger ones first try a closer tree, then a staircase of
     * dirt steps, and finally a jump with slow falling.
     */
    private boolean handleDescentIfNeeded(ServerLevel level) {
        BlockPos feet = npc.m_20183_();
        int groundY = findGroundBelow(level, feet);
        boolean onHousePlatform = isOnOwnHousePlatform(level, feet);
        if (onHousePlatform) {
            // On the home platform, the lowest walkable ground within 8 blocks is used, so the
            // mimic comes down off the platform even with a floor right under it.
            groundY = Math.min(groundY, findLowestWalkableGroundNearby(level, feet, 8));
        }
        int heightAbove = feet.m_123342_() - groundY;

        // On the platform the mimic never counts as grounded, even at small heights.
        if (heightAbove <= 1 && !onHousePlatform) {
            // Already at ground — clean up any leftover descent blocks.
            if (!descentBlocks.isEmpty()) {
                removeDescentBlocks();
            }
            descendStuckCycles = 0;
            return false;
        }

        // Drops of 2 or 3 are walked, with navigation aimed at the ground straight below.
        if (heightAbove <= MAX_SAFE_FALL && !onHousePlatform) {
            if (!npc.m_21573_().m_26572_()) {
                BlockPos groundPos = new BlockPos(feet.m_123341_(), groundY, feet.m_123343_());
                npc.m_21573_().m_26519_(groundPos.m_123341_() + 0.5, groundPos.m_123342_(), groundPos.m_123343_() + 0.5, 1.0D);
            }
            return true;
        }

        // One alternative-tree attempt per session; the flag is reset in m_8056_.
        if (!triedTreeSwitch) {
            triedTreeSwitch = true;
            BlockPos alt = findAlternativeTree(level, feet, treeBase);
            if (alt != null) {
                IWOMod.LOGGER.info("[PlayerMimic] {} tree at {} needs a {}-block descent — switching to closer tree at {}",
                        npc.getLogName(), treeBase, heightAbove, alt);
                treeBase = alt;
                buildLogQueue(alt);
                phase = Phase.WALK_TO_TREE;
                pendingStaircase.clear();
                removeDescentBlocks();
                descendStuckCycles = 0;
                noHeightProgressTicks = 0;
                lastRecordedHeightAbove = -1;
                npc.m_21573_().m_26519_(
                        alt.m_123341_() + 0.5, alt.m_123342_(), alt.m_123343_() + 0.5, 1.0D);
                return true;
            }
        }

        // One staircase action per DESCEND_INTERVAL ticks.
        descendTimer++;
        if (descendTimer < DESCEND_INTERVAL) return true;
        descendTimer = 0;

        Direction toward = null;
        if (treeBase != null) {
            int ddx = treeBase.m_123341_() - feet.m_123341_();
            int ddz = treeBase.m_123343_() - feet.m_123343_();
            // The dominant axis picks the side, and a tie goes to x: ddx 3 with ddz -3 gives EAST.
            toward = (Math.abs(ddx) >= Math.abs(ddz))
                    ? (ddx >= 0 ? Direction.EAST : Direction.WEST)
                    : (ddz >= 0 ? Direction.SOUTH : Direction.NORTH);
        }
        Direction[] all = {Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST};
        // Try the direction toward the tree first.
        Direction[] order;
        if (toward != null) {
            order = new Direction[4];
            order[0] = toward;
            int i = 1;
            for (Direction d : all) if (d != toward) order[i++] = d;
        } else {
            order = all;
        }

        // Progress is sampled once per DESCEND_INTERVAL, so each stalled sample adds 15 ticks.
        // Seven stalled samples reach 105, past DESCEND_NO_PROGRESS_LIMIT of 100, and trigger the
        // slow-falling drop.
        if (lastRecordedHeightAbove >= 0 && heightAbove >= lastRecordedHeightAbove) {
            noHeightProgressTicks += DESCEND_INTERVAL;
        } else {
            lastRecordedHeightAbove = heightAbove;
            noHeightProgressTicks = 0;
        }

        if (noHeightProgressTicks >= DESCEND_NO_PROGRESS_LIMIT) {
            pendingStaircase.clear();
            forceSafeDescent(npc, toward, all);
            noHeightProgressTicks = 0;
            lastRecordedHeightAbove = -1;
            descendStuckCycles = 0;
            return true;
        }

        // One planned step is handled per interval: filled if needed, then walked onto.
        if (!pendingStaircase.isEmpty()) {
            BlockPos next = pendingStaircase.remove(0);
            BlockState st = level.m_8055_(next);

            if (isPlant(st)) {
                breakBlockInstant(level, next, st);
                st = level.m_8055_(next);
            }

            // Fill the step with dirt if there is nothing to stand on.
            if (st.m_60819_().m_76178_()
                    && (st.m_60795_() || st.m_247087_())) {
                // A step holding fluid is never filled. Placed blocks are recorded so they can be
                // removed later.
                level.m_7731_(next, Blocks.f_50493_.m_49966_(), 3);
                descentBlocks.add(next.m_7949_());
            }

            // Aims at the block above the step, where the feet will stand.
            npc.m_21573_().m_26519_(
                    next.m_123341_() + 0.5,
                    next.m_123342_() + 1,
                    next.m_123343_() + 0.5,
                    1.0D);
            descendStuckCycles = 0;
            return true;
        }

        for (Direction dir : order) {
            // A plan never has more than MAX_STAIRCASE_STEPS steps, nor more steps than the height
            // to descend.
            List<BlockPos> plan = planStaircase(level, feet, dir, Math.min(MAX_STAIRCASE_STEPS, heightAbove));
            if (plan != null) {
                pendingStaircase.addAll(plan);
                descendStuckCycles = 0;
                return true;
            }
        }

        descendStuckCycles++;
        // After four intervals in a row with no plan in any direction, the mimic takes the
        // slow-falling drop.
        if (descendStuckCycles >= 4) {
            forceSafeDescent(npc, toward, all);
            descendStuckCycles = 0;
        }
        return true;
    }

    /**
     * Plan a staircase down in one direction: one step per block out and one down.
     * <p>
     * Returns the step positions (ending at the first step with real ground under
     * it), or null if a step is in fluid, part of a house, blocked overhead, or solid.
     */
    private List<BlockPos> planStaircase(ServerLevel level, BlockPos feet,
                                         Direction dir, int maxSteps) {
        List<BlockPos> steps = new ArrayList<>();
        for (int i = 1; i <= maxSteps; i++) {
            // Step i is i blocks out and i down: from feet at (0, 64, 0) going EAST, step 2 is (2,
            // 62, 0).
            BlockPos stepPos = feet.m_5484_(dir, i).m_6625_(i);
            BlockState st = level.m_8055_(stepPos);

            if (!st.m_60819_().m_76178_()) return null; // never wade/swim
            if (isHouseBlock(stepPos, st)) return null; // never dig into a structure
            // Headroom above the step.
            for (int dy = 1; dy <= 2; dy++) {
                BlockState head = level.m_8055_(stepPos.m_6630_(dy));
                if (!head.m_60795_() && !head.m_247087_() && !isLeaf(head) && !isPlant(head)) return null;
            }
            BlockState below = level.m_8055_(stepPos.m_7495_());
            boolean realGroundHere = !below.m_60795_() && below.m_280296_()
                    && below.m_60819_().m_76178_();
            // The ground test comes before the solidity test below, so the final step may itself
            // be a solid block over ground. It is then stood on rather than filled.
            if (realGroundHere) {
                steps.add(stepPos.m_7949_());
                break; // this step stands on the ground; the staircase ends here
            }

            // A solid step over open air ends this direction.
            if (!st.m_60795_() && !st.m_247087_() && !isPlant(st)) return null; // stone/etc
            steps.add(stepPos.m_7949_());
        }
        // A plan can only be empty when maxSteps is below 1, and it is then reported as no plan.
        return steps.isEmpty() ? null : steps;
    }

    /**
     * Last resort: give the mimic slow falling and send it two blocks out, toward
     * the tree if known, otherwise in a random direction.
     */
    private static void forceSafeDescent(Mob npc, Direction toward, Direction[] all) {
        BlockPos feet = npc.m_20183_();
        // 100 ticks is 5 s at amplifier 0, with the ambient and visible flags off.
        npc.m_7292_(new MobEffectInstance(
                MobEffects.f_19591_, 100, 0, false, false));
        // Without a tree direction, one of the four directions is picked at random.
        Direction jumpDir = (toward != null) ? toward : all[npc.m_217043_().m_188503_(4)];
        BlockPos landing = feet.m_5484_(jumpDir, 2);
        // The target keeps the feet's y, two blocks out, at speed 1.2.
        npc.m_21573_().m_26519_(landing.m_123341_() + 0.5, feet.m_123342_(), landing.m_123343_() + 0.5, 1.2D);
    }

    /**
     * Find another wild tree near {@code from}, not within 3 blocks of
     * {@code avoidBase}, and no more than {@link #ASCENT_LIMIT} blocks up or down.
     * Scored by horizontal distance, with height difference weighted heavily.
     */
    private BlockPos findAlternativeTree(ServerLevel level, BlockPos from,
                                         BlockPos avoidBase) {
        // The area is 193 by 7 by 193, about 260,000 positions, within 3 blocks of the height of
        // from.
        final int WIDE_RADIUS = 96;
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        for (var pos : BlockPos.m_121940_(from.m_7918_(-WIDE_RADIUS, -3, -WIDE_RADIUS),
                                          from.m_7918_(WIDE_RADIUS, 3, WIDE_RADIUS))) {
            if (!isLog(level.m_8055_(pos))) continue;
            if (!npc.passesGatherFilter(level.m_8055_(pos).m_60734_())) continue;
            // Logs within 3 blocks of avoidBase on x and z belong to the tree being left, so
            // avoidBase must not be null.
            if (Math.abs(pos.m_123341_() - avoidBase.m_123341_()) <= 3
                    && Math.abs(pos.m_123343_() - avoidBase.m_123343_()) <= 3) continue;
            BlockState below = level.m_8055_(pos.m_7495_());
            boolean isBase = isWildTreeBase(below);
            if (!isBase || !isWildTree(pos)) continue;
            if (gaveUpOn(pos)) continue;
            if (isTreeClaimedByOther(pos)) continue;
            int vertDiff = Math.abs(pos.m_123342_() - from.m_123342_());
            if (vertDiff > ASCENT_LIMIT) continue;
            // Height counts four times its square. A tree 10 out and 2 up scores 100 + 16 = 116,
            // which beats one 11 out on the level at 121.
            double score = horizDistSq(pos, from) + (vertDiff * vertDiff * 4.0);
            if (score < bestScore) { bestScore = score; best = pos.m_7949_(); }
        }
        return best;
    }

    /** First solid block scanning downward from the mimic; returns block-above-it Y, or mimic-Y if none. */
    private int findGroundBelow(ServerLevel level, BlockPos from) {
        // Scans at most 20 blocks down. With nothing solid in range it returns the mimic's own y,
        // which the caller reads as standing on the ground.
        for (int y = from.m_123342_() - 1; y >= from.m_123342_() - 20; y--) {
            BlockState st = level.m_8055_(new BlockPos(from.m_123341_(), y, from.m_123343_()));
            // Leaves are passed through, so a mimic on a canopy measures to the ground under it.
            if (!st.m_60795_() && !isLeaf(st) && st.m_280296_()) {
                return y + 1;
            }
        }
        return from.m_123342_();
    }

    /**
     * True if the mimic stands on or above its own house's floor with lower
     * walkable ground nearby.
     */
    private boolean isOnOwnHousePlatform(ServerLevel level, BlockPos feet) {
        BlockPos house = npc.getHousePos();
        if (house == null) return false;
        if (Math.abs(feet.m_123341_() - house.m_123341_()) <= 8
                && Math.abs(feet.m_123343_() - house.m_123343_()) <= 8) {
            // Reached only within 8 blocks of the house on x and z.
            BlockState below = level.m_8055_(feet.m_7495_());
            boolean houseFloor = below.m_204336_(BlockTags.f_13090_) || isLog(below)
                    || below.m_60713_(Blocks.f_50091_);
            boolean lowerGroundNearby = findLowestWalkableGroundNearby(level, feet, 8) < feet.m_123342_();
            // Lower ground must exist within 8 blocks, and the feet must be on a floor block or
            // more than 2 above the house's y.
            return lowerGroundNearby && (houseFloor || feet.m_123342_() > house.m_123342_() + 2);
        }
        return false;
    }

    private int findLowestWalkableGroundNearby(ServerLevel level, BlockPos from, int radius) {
        int best = from.m_123342_();
        // With radius 8 this covers 289 columns, each read up to 16 deep at two positions. It can
        // run twice in one walk tick near home.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                BlockPos column = from.m_7918_(dx, 0, dz);
                for (int y = from.m_123342_() - 1; y >= from.m_123342_() - 16; y--) {
                    BlockPos check = new BlockPos(column.m_123341_(), y, column.m_123343_());
                    BlockState solid = level.m_8055_(check);
                    BlockState above = level.m_8055_(check.m_7494_());
                    if (!solid.m_60795_() && !isLeaf(solid)
                            && solid.m_280296_()
                            && (above.m_60795_() || above.m_247087_())) {
                        // Only the first solid block from the top in each column counts, and the
                        // result never exceeds the y of from.
                        best = Math.min(best, y + 1);
                        break;
                    }
                }
            }
        }
        return best;
    }

    /** Remove all dirt steps placed on the way down. */
    private void removeDescentBlocks() {
        if (descentBlocks.isEmpty()) return;
        ServerLevel level = (ServerLevel) npc.m_9236_();
        for (BlockPos p : descentBlocks) {
            BlockState st = level.m_8055_(p);
            if (st.m_60713_(Blocks.f_50493_)) {
                level.m_46961_(p, false);
            }
        }
        descentBlocks.clear();
    }

    // ── General path clear (used during WALK_TO_TREE) ────────────────────────────

    private boolean clearPathAhead(ServerLevel level) {
        BlockPos pos = npc.m_20183_();
        float yaw = npc.m_146908_();
        double rad = Math.toRadians(yaw);
        // Yaw is rounded to a unit step: yaw 0 gives (0, 1), and yaw 45 gives (-1, 1), a diagonal.
        int fx = (int) Math.round(-Math.sin(rad));
        int fz = (int) Math.round( Math.cos(rad));

        // Instantly remove any leaves in front at foot and head level.
        for (int dy = 0; dy <= 1; dy++) {
            BlockPos front = pos.m_7918_(fx, dy, fz);
            BlockState st = level.m_8055_(front);
            if (isLeaf(st)) breakBlockInstant(level, front, st);
        }

        // Stuck detection.
        if (pos.equals(lastPos)) {
            stuckTimer++;
        } else {
            stuckTimer = 0;
            lastPos    = pos;
        }
        // Stuck means the same block position for STUCK_TICKS calls in a row.
        if (stuckTimer < STUCK_TICKS) return false;
        stuckTimer = 0;

        // Break breakable non-house blocks around the mimic; a log in the way
        // becomes the next block to chop instead.
        BlockPos blockingLog = null;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) continue;
                for (int dy = 0; dy <= 1; dy++) {
                    BlockPos check = pos.m_7918_(dx, dy, dz);
                    BlockState st = level.m_8055_(check);
                    // Air, house blocks and blocks whose m_60800_ value is negative are left
                    // alone.
                    if (st.m_60795_() || isHouseBlock(check, st) || st.m_60800_(level, check) < 0) {
                        continue;
                    }
                    // Only the first log found is kept; other logs around are left.
                    if (isLog(st)) {
                        if (blockingLog == null) blockingLog = check;
                    } else {
                        breakBlockInstant(level, check, st);
                    }
                }
            }
        }
        // The wedging log is taken out of its old place and put at the head, so it is chopped next
        // and not queued twice.
        if (blockingLog != null) {
            // Pull the wedging log to the front of the queue and chop it.
            logQueue.remove(blockingLog);
            logQueue.add(0, blockingLog);
            currentTarget = blockingLog;
            phase = Phase.CHOP_LOG;
            IWOMod.LOGGER.info("[PlayerMimic] {} is wedged against the tree itself at {} — felling that log instead of standing in front of it",
                    npc.getLogName(), blockingLog);
            return true;
        }

        return false;
    }

    /** Never auto-clear a house block, protected block, or anything around the mimic's home. */
    private boolean isHouseBlock(BlockPos pos, BlockState st) {
        if (BuilderHelpers.isProtectedBlock(st)) {
            return true;
        }
        if (st.m_204336_(BlockTags.f_13090_) || st.m_204336_(BlockTags.f_13095_)
            || st.m_204336_(BlockTags.f_13103_) || st.m_204336_(BlockTags.f_13097_)
            || st.m_204336_(BlockTags.f_13031_) || st.m_204336_(BlockTags.f_13096_)
            || st.m_204336_(BlockTags.f_13030_) || st.m_204336_(BlockTags.f_13039_)
            || st.m_204336_(BlockTags.f_13032_) || st.m_60713_(Blocks.f_50185_)
            || st.m_60713_(Blocks.f_152498_)) {
            return true;
        }
        BlockPos home = npc.getHousePos();
        // Everything within 8 blocks of home on x and z, from one below its y to six above, counts
        // as house whatever it is.
        return home != null
                && Math.abs(pos.m_123341_() - home.m_123341_()) <= 8
                && Math.abs(pos.m_123343_() - home.m_123343_()) <= 8
                && pos.m_123342_() >= home.m_123342_() - 1
                && pos.m_123342_() <= home.m_123342_() + 6;
    }

    private void clearNearbyLeaves(ServerLevel level) {
        BlockPos pos = npc.m_20183_();
        BlockPos toward = (treeBase != null) ? treeBase : currentTarget;

        int sx = 0, sz = 0;
        if (toward != null) {
            // Each step moves one block along x and z toward the target, diagonally when both
            // differ.
            sx = Integer.compare(toward.m_123341_(), pos.m_123341_());
            sz = Integer.compare(toward.m_123343_(), pos.m_123343_());
        }

        // Leaves ahead, toward the tree.
        for (int step = 1; step <= 2; step++) {
            for (int dy = 0; dy <= 2; dy++) {
                BlockPos check = pos.m_7918_(sx * step, dy, sz * step);
                BlockState st = level.m_8055_(check);
                // At most one leaf block goes per tick.
                if (isLeaf(st)) { breakBlockInstant(level, check, st); return; } // one per tick
            }
        }

        // Otherwise one leaf block in the 3x3 around the mimic, up to head height.
        for (BlockPos check : BlockPos.m_121940_(pos.m_7918_(-1, 0, -1), pos.m_7918_(1, 2, 1))) {
            if (check.equals(pos)) continue;
            BlockState st = level.m_8055_(check);
            if (isLeaf(st)) { breakBlockInstant(level, check, st); return; } // one per tick
        }
    }

    /** Instantly remove a block with visual feedback (particles + sound). */
    private void breakBlockInstant(ServerLevel level, BlockPos pos, BlockState state) {
        level.m_5594_(null, pos, state.m_60827_().m_56775_(),
                SoundSource.BLOCKS, 0.4F, state.m_60827_().m_56774_());
        level.m_46796_(2001, pos, Block.m_49956_(state));
        level.m_46961_(pos, false);
    }

    /** Arm-swing animation, sent to players in this level within 64 blocks. */
    private void sendSwingPacket(ServerLevel level) {
        ClientboundAnimatePacket packet = new ClientboundAnimatePacket(npc, 0);
        for (ServerPlayer sp : level.m_7654_().m_6846_().m_11314_()) {
            // 4096 is 64 squared.
            if (sp.m_9236_() == level && sp.m_20280_(npc) < 4096) {
                sp.f_8906_.m_9829_(packet);
            }
        }
    }

    /**
     * Where to look for wood from: a hired gatherer's marker, else the group's
     * rally point, else the mimic itself.
     */
    private BlockPos searchOrigin() {
        if (npc.isHired() && npc.getHireOrder() == HireOrder.GATHER) {
            var zone = npc.getHireBuildMarker();
            if (zone != null) return zone;
        }
        var rally = npc.getGroupRallyPos();
        return rally != null ? rally : npc.m_20183_();
    }

    /**
     * What {@link #findNearestTree} can see from its origin, in words: counts the
     * trunk bases (logs not standing on a log) in range by why they were refused —
     * the reasons from {@link #trunkRefusal}, or {@code given up on},
     * {@code mimic at its foot}, or {@code usable}.
     */
    private String describeEmptySearch() {
        if (npc.m_9236_() instanceof ServerLevel sl) {
            BlockPos origin = searchOrigin();
            Map<String, Integer> why = new TreeMap<>();
            int bases = 0;
            for (var p : BlockPos.m_121940_(origin.m_7918_(-SEARCH_RADIUS, -2, -SEARCH_RADIUS),
                                            origin.m_7918_(SEARCH_RADIUS, 40, SEARCH_RADIUS))) {
                if (!isLog(sl.m_8055_(p))) continue;
                // Only bases are counted, and unlike the scans, the gather filter is not applied
                // here.
                if (isLog(sl.m_8055_(p.m_7495_()))) continue;
                String r = trunkRefusal(sl, p);
                // Bases are judged here by trunkRefusal, whose leaf box is smaller than
                // isWildTree's. These counts can therefore differ from what the scans accept.
                if (r == null) r = gaveUpOn(p) ? "given up on"
                    : isTreeClaimedByOther(p) ? "mimic at its foot" : "usable";
                why.merge(r, 1, Integer::sum);
                bases++;
            }
            return bases == 0 ? "none (no logs at all in range)" : bases + " " + why;
        }
        return "?";
    }

    /** Find the closest wild tree trunk base within {@link #SEARCH_RADIUS}. */
    private BlockPos findNearestTree() {
        BlockPos origin = searchOrigin();
        BlockPos best  = null;
        double bestDist = Double.MAX_VALUE;

        // The area is 81 by 43 by 81, about 282,000 positions, from 2 below the origin to 40
        // above. Only horizontal distance is compared, and ties keep the first base found.
        for (var pos : BlockPos.m_121940_(origin.m_7918_(-SEARCH_RADIUS, -2, -SEARCH_RADIUS),
                                          origin.m_7918_(SEARCH_RADIUS, 40, SEARCH_RADIUS))) {
            if (!isLog(npc.m_9236_().m_8055_(pos))) continue;
            if (!npc.passesGatherFilter(npc.m_9236_().m_8055_(pos).m_60734_())) continue;
            BlockState below = npc.m_9236_().m_8055_(pos.m_7495_());
            boolean isBase = isWildTreeBase(below);
            if (!isBase || !isWildTree(pos)) continue;
            if (gaveUpOn(pos)) continue;
            // Another mimic is already at this tree.
            if (isTreeClaimedByOther(pos)) continue;
            double dist = horizDistSq(pos, origin);
            if (dist < bestDist) {
                bestDist = dist;
                best = pos.m_7949_();
            }
        }
        return best;
    }

    /** The nearest wild trunk within the wider search area. */
    private BlockPos findDistantTree() {
        BlockPos origin = searchOrigin();
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (var pos : BlockPos.m_121940_(origin.m_7918_(-WIDE_TREE_RADIUS, -WIDE_BELOW, -WIDE_TREE_RADIUS),
                                          origin.m_7918_(WIDE_TREE_RADIUS, WIDE_ABOVE, WIDE_TREE_RADIUS))) {
            if (!isLog(npc.m_9236_().m_8055_(pos))) continue;
            if (!npc.passesGatherFilter(npc.m_9236_().m_8055_(pos).m_60734_())) continue;
            BlockState below = npc.m_9236_().m_8055_(pos.m_7495_());
            boolean isBase = isWildTreeBase(below);
            if (!isBase || !isWildTree(pos)) continue;
            if (gaveUpOn(pos)) continue;
            if (isTreeClaimedByOther(pos)) continue;
            double dist = horizDistSq(pos, origin);
            if (dist < bestDist) {
                bestDist = dist;
                best = pos.m_7949_();
            }
        }
        return best;
    }

    /** True if another mimic stands near the given trunk base. */
    private boolean isTreeClaimedByOther(BlockPos base) {
        // The box reaches 3 blocks out and 4 up or down from the base, and any other mimic inside
        // it claims the tree.
        AABB area = new AABB(base).m_82377_(3, 4, 3);
        for (PlayerMimic other : npc.m_9236_().m_45976_(PlayerMimic.class, area))
            if (other != npc) return true;
        return false;
    }

    /** Flood-fill the tree's logs from `base`, plus the leaves around them. */
    private void buildLogQueue(BlockPos base) {
        logQueue.clear();
        Set<BlockPos> visited = new HashSet<>();
        Queue<BlockPos> bfs = new LinkedList<>();
        bfs.add(base);
        visited.add(base);
        List<BlockPos> logs = new ArrayList<>();
        List<BlockPos> leaves = new ArrayList<>();
        // The cap is checked per polled block, so on a very large tree the fill stops at
        // MAX_TREE_LOGS logs and the rest is never queued.
        while (!bfs.isEmpty() && logs.size() < MAX_TREE_LOGS) {
            BlockPos cur = bfs.poll();
            BlockState st = npc.m_9236_().m_8055_(cur);
            if (isLog(st)) {
                // No neighbour tried from here is lower than this block, so the fill never goes
                // below the level it came from.
                logs.add(cur.m_7949_());
                // Direct neighbours: up and the four horizontal sides.
                for (BlockPos nb : new BlockPos[]{cur.m_7494_(), cur.m_122012_(), cur.m_122019_(),
                        cur.m_122029_(), cur.m_122024_()}) {
                    if (visited.contains(nb)) continue;
                    if (Math.abs(nb.m_123341_() - base.m_123341_()) > 6) continue;
                    if (Math.abs(nb.m_123343_() - base.m_123343_()) > 6) continue;
                    if (!isLog(npc.m_9236_().m_8055_(nb))) continue;
                    if (npc.m_9236_() instanceof ServerLevel sl
                            && BuilderHelpers.nextToBuild(sl, nb)) continue;
                    visited.add(nb);
                    bfs.add(nb);
                }
                // Plus diagonals on the same level and any side one block up, for branches.
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        for (int dy = 0; dy <= 1; dy++) {
                            if (dx == 0 && dz == 0) continue;
                            // The four sides at the same level were handled above. This loop adds
                            // the four same-level diagonals and all eight positions one block up.
                            if (dy == 0 && (dx == 0 || dz == 0)) continue;
                            BlockPos nb = cur.m_7918_(dx, dy, dz);
                            if (visited.contains(nb)) continue;
                            // Keep the horizontal spread within 6 blocks of the base.
                            if (Math.abs(nb.m_123341_() - base.m_123341_()) > 6) continue;
                            // The same 6-block bound applies to the direct neighbours above.
                            if (Math.abs(nb.m_123343_() - base.m_123343_()) > 6) continue;
                            if (!isLog(npc.m_9236_().m_8055_(nb))) continue;
                            // Never climb into a build.
                            if (npc.m_9236_() instanceof ServerLevel sl
                                    && BuilderHelpers.nextToBuild(sl, nb)) continue;
                            visited.add(nb);
                            bfs.add(nb);
                        }
                    }
                }
            }
        }
        // Leaves around each log.
        for (BlockPos log : logs)
            for (BlockPos lp : BlockPos.m_121940_(
                    log.m_7918_(-3, -1, -3), log.m_7918_(3, 3, 3))) {
                // Each log scans a 7 by 5 by 7 box of 245 positions, so a full 128-log tree reads
                // up to 31,360 positions. visited is shared, so a leaf seen from two logs is
                // queued once.
                if (visited.contains(lp)) continue;
                if (isLeaf(npc.m_9236_().m_8055_(lp))) {
                    visited.add(lp);
                    leaves.add(lp.m_7949_());
                }
            }
        // Logs bottom-up, then the leaves.
        logs.sort(Comparator.comparingInt(Vec3i::m_123342_));
        // The sort is stable, so logs on one level keep their fill order. Bottom-up order puts
        // every log ahead of the logs above it.
        logQueue.addAll(logs);
        logQueue.addAll(leaves);
    }

    /**
     * Stow the saplings a broken leaf block would drop, until the pack holds
     * {@link #SAPLING_KEEP}.
     */
    private void keepSaplings(ServerLevel level,
                              BlockPos pos, BlockState state) {
        // The cap is checked once per leaf, so one leaf's drops can take the pack past
        // SAPLING_KEEP.
        if (npc.getSaplingCount() >= SAPLING_KEEP) return;
        // Drops are rolled with the mimic and its held item.
        for (var drop : Block.m_49874_(state, level, pos,
                level.m_7702_(pos), npc, npc.m_21205_())) {
            // Only items in the sapling tag are kept, less the one item excluded here.
            if (!drop.m_204117_(ItemTags.f_13180_)
                    || drop.m_150930_(Items.f_41828_)) continue;
            npc.stow(drop.m_41777_());
            // saplingsThisTree is reported and reset in m_8041_.
            saplingsThisTree += drop.m_41613_();
        }
    }
    private int saplingsThisTree = 0;

    /** True if this log is a wild trunk base, see {@link #trunkRefusal}. */
    static boolean isWildTrunkBase(ServerLevel level, BlockPos pos) {
        return trunkRefusal(level, pos) == null;
    }

    /**
     * Why {@link #isWildTrunkBase} would not name this log, or null if it would:
     * not a log, a log standing on a log, a base on the wrong ground, a log beside
     * a build, or no non-persistent leaves around it.
     */
    static String trunkRefusal(ServerLevel level, BlockPos pos) {
        if (!isLog(level.m_8055_(pos))) return "not a log";
        // A log stacked on a log is not a trunk base.
        BlockState below = level.m_8055_(pos.m_7495_());
        if (isLog(below)) return "not the base";
        if (!isWildTreeBase(below))
            return "stands on " + BuiltInRegistries.f_256975_
                    .m_7981_(below.m_60734_()).m_135815_();
        // The leaf box that follows reaches 4 out and from 1 down to 5 up, smaller than
        // isWildTree's 5 out and 1 down to 10 up.
        if (BuilderHelpers.nextToBuild(level, pos)) return "beside a build";
        // A wild tree has natural (non-persistent) leaves near it.
        for (var p : BlockPos.m_121940_(pos.m_7918_(-4, -1, -4), pos.m_7918_(4, 5, 4)))
            if (isLeaf(level.m_8055_(p))
                    && !(level.m_8055_(p).m_61138_(LeavesBlock.f_54419_)
                            && level.m_8055_(p).m_61143_(LeavesBlock.f_54419_)))
                return null;
        return "no wild leaves round it";
    }

    /** Ground a wild trunk may stand on. */
    private static boolean isWildTreeBase(BlockState below) {
        return below.m_204336_(BlockTags.f_144274_)
            || below.m_60713_(Blocks.f_50440_) || below.m_60713_(Blocks.f_50599_)
            || below.m_60713_(Blocks.f_50195_) || below.m_204336_(BlockTags.f_13029_)
            || below.m_204336_(BlockTags.f_198156_) || below.m_60713_(Blocks.f_49994_);
    }

    /** A wild tree has at least one non-persistent leaf nearby and is not beside a build. */
    private boolean isWildTree(BlockPos pos) {
        if (npc.m_9236_() instanceof ServerLevel sl && BuilderHelpers.nextToBuild(sl, pos)) return false;
        // Leaves lacking the persistence property count as wild, here and in trunkRefusal.
        for (var p : BlockPos.m_121940_(pos.m_7918_(-5, -1, -5), pos.m_7918_(5, 10, 5))) {
            BlockState st = npc.m_9236_().m_8055_(p);
            if (isLeaf(st)
                && !(st.m_61138_(LeavesBlock.f_54419_)
                    && st.m_61143_(LeavesBlock.f_54419_))) return true;
        }
        return false;
    }

    /**
     * Height is ignored.
     */
    private static double horizDistSq(BlockPos a, BlockPos b) {
        double dx = a.m_123341_() - b.m_123341_();
        double dz = a.m_123343_() - b.m_123343_();
        return dx * dx + dz * dz;
    }

    private static boolean isLog(BlockState s)  { return s.m_204336_(BlockTags.f_13106_); }
    private static boolean isLeaf(BlockState s) { return s.m_60734_() instanceof LeavesBlock; }
    private static boolean isPlant(BlockState s) {
        return s.m_60734_() instanceof BushBlock;
    }
    private static boolean isObstacle(BlockState s) {
        // Every non-air block that is not a log counts, and leaves count too.
        return isLeaf(s) || (!s.m_60795_() && !isLog(s));
    }
}
