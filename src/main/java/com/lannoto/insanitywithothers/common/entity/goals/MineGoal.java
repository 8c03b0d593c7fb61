package com.lannoto.insanitywithothers.common.entity.goals;

import com.mojang.datafixers.util.Pair;
import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.compat.ModCompat;
import com.lannoto.insanitywithothers.common.entity.Containers;
import com.lannoto.insanitywithothers.common.entity.MimicCrafting;
import com.lannoto.insanitywithothers.common.entity.MimicInventory;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.Approach;
import com.lannoto.insanitywithothers.common.entity.building.BuildMaterials;
import com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers;
import com.lannoto.insanitywithothers.common.entity.building.Chokepoint;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionJob;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.FactionRoster;
import com.lannoto.insanitywithothers.common.entity.social.HireOrder;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.social.MimicTradeBonus;
import com.lannoto.insanitywithothers.common.entity.social.MimicXp;
import com.lannoto.insanitywithothers.common.entity.village.BuildingGenerator;
import com.lannoto.insanitywithothers.common.entity.village.BuildingType;
import com.lannoto.insanitywithothers.common.entity.village.VillagePlan;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.FurnaceBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Cave-mining + gathering goal.
 *
 *   1. Use the faction's / own mine, or search nearby for a cave opening.
 *   2. Walk to it, or cut an own staircase down to the current level.
 *   3. At the bottom of the staircase carve and furnish a rest-area room.
 *   4. Branch mine: dig 3-wide tunnels out from the room, collecting ore.
 *   5. Unload at the camp chest / furnace, sleep there at night, then go a level deeper.
 *   6. When the pack is full, the trip has run too long or the pickaxe is gone, climb out and go home.
 *
 * Never digs through protected blocks or other mimics' house footprints.
 */
public class MineGoal extends Goal {
    private final PlayerMimic npc;

    private static final int SEARCH_RADIUS = 48;       // blocks to search for a cave
    private static final int MIN_BREAK = 15;            // fastest a block can be broken, before work scaling
    private static final int BREAK_STONE = 20;
    private static final int BREAK_ORE = 30;
    private static final int BREAK_DEEPSLATE = 40;
    private static final int BREAK_OBSIDIAN = 200;
    private static final int MAX_MINE_TICKS = 12000;    // 10 min max mining trip
    private static final int MINE_COOLDOWN = 3600;      // ticks of rest after a finished trip
    /** Freshly-mined minerals carried before heading home. */
    private static final int MAX_MINERALS = 128;

    // Throttle counters for logging / telling why the mine goal is blocked.
    private int captiveGripe = 0;
    /** Same gripe for a mimic hired to {@link HireOrder#MINE}: the blocking reason is sent
     *  to the employer in chat (throttled). */
    private int hiredGripe = 0;
    /** Same gripe for a mimic soloed to the "mine" goal: log why it will not work. */
    private int soloGripe = 0;

    /** Is the mine this mimic works its faction's shared pit-head? */
    private boolean atPitHead(ServerLevel level) {
        Faction fac = npc.workFaction(level);
        if (fac == null || npc.getMinePos() == null) return false;
        var shared = FactionManager.get(level).factionMine(fac);
        // True only for the faction's shared mine position; a mimic's own shaft never counts.
        return shared != null && shared.equals(npc.getMinePos());
    }

    /**
     * The faction works one pit. With none yet, put a MINE on the village plan and walk over
     * to a builder of the faction to ask for it. Returns true when it is walking to a builder.
     */
    private boolean askTownForAMine(ServerLevel level, Faction fac) {
        FactionManager mgr = FactionManager.get(level);
        askTownName = fac.getName();
        var plan = mgr.getVillagePlan(fac.getId());
        if (plan == null) {
            if (!fac.hasHome()) {
                IWOMod.LOGGER.info("[Mine] {} has no pit-head and {} has no settlement to put one in", npc.getLogName(), fac.getName());
                return false;
            }
            // With no plan yet, one is created at the claim center, but only for a faction with a
            // home.
            plan = mgr.createVillagePlan(fac.getId(), fac.claimCenter());
        }
        // A false result is treated as a MINE already being on the build list. The plan is marked
        // dirty either way.
        boolean asked = plan.request(BuildingType.MINE, true);
        mgr.markDirty();
        if (!asked) {
            IWOMod.LOGGER.info("[Mine] {} still has no pit-head — {}'s mine is on the build list",
                    npc.getLogName(), fac.getName());
            return false;
        }

        IWOMod.LOGGER.info("[Mine] {} has nowhere to mine — asking {}'s builder for a MINE", npc.getLogName(),
                fac.getName());
        PlayerMimic builder = null;
        // Squared radius: the nearest same-faction builder within 48 blocks is chosen.
        double best = BUILDER_SEARCH * BUILDER_SEARCH;
        for (PlayerMimic m : level.m_6443_(PlayerMimic.class,
                npc.m_20191_().m_82400_(BUILDER_SEARCH),
                o -> o != npc && o.m_6084_())) {
            // The roster job and the faction both have to match.
            if (!FactionRoster.covers(m, FactionJob.BUILDER)) continue;
            Faction theirs = mgr.getFactionOf(m.m_20148_());
            if (theirs == null || !theirs.getId().equals(fac.getId())) continue;
            double d = m.m_20280_(npc);
            if (d < best) { best = d; builder = m; }
        }
        if (builder == null) {
            IWOMod.LOGGER.info("[Mine] {} found no builder within {} blocks — telling the town instead",
                    npc.getLogName(), (int) BUILDER_SEARCH);
            npc.speak(Component.m_237110_(
                    "speech.insanitywithothers.mine.ask_town", fac.getName()));
            return false;
        }
        IWOMod.LOGGER.info("[Mine] {} is walking to {} ({} blocks off) to ask for it",
                npc.getLogName(), builder.getBaseName(), (int) Math.sqrt(best));
        askTarget = builder;
        askTicks = 0;
        askDone = false;
        phase = Phase.ASK_BUILDER;
        return true;
    }

    /** Walk to {@link #askTarget} and ask. One go, then it stands down. */
    private void tickAskBuilder(ServerLevel level) {
        if (askTarget == null || !askTarget.m_6084_()) {
            IWOMod.LOGGER.info("[Mine] {} lost the builder on the way over — telling the town instead", npc.getLogName());
            npc.speak(Component.m_237110_(
                    "speech.insanitywithothers.mine.ask_town", askTownName));
            askDone = true;
            return;
        }
        double d = npc.m_20280_(askTarget);
        // Within 3 blocks (squared 9) it asks once. The builder's answer depends only on carrying
        // at least 16 stone; nothing is built from here.
        if (d <= SPEAK_RANGE * SPEAK_RANGE) {
            npc.m_21573_().m_26573_();
            npc.m_21563_().m_24960_(askTarget, 30f, 30f);
            IWOMod.LOGGER.info("[Mine] {} reached {} ({} blocks) — asking for a MINE",
                    npc.getLogName(), askTarget.getBaseName(), (int) Math.sqrt(d));
            npc.speak(Component.m_237110_(
                    "speech.insanitywithothers.mine.ask_builder", askTarget.getBaseName()));
            boolean able = askTarget.getStoneCount() >= 16;
            askTarget.speak(Component.m_237110_(
                    able ? "speech.insanitywithothers.mine.builder_yes"
                         : "speech.insanitywithothers.mine.builder_nostone",
                    npc.getBaseName()));
            IWOMod.LOGGER.info("[Mine] {} answered: {} ({} stone)", askTarget.getBaseName(),
                    able ? "will raise it" : "short of stone", askTarget.getStoneCount());
            askDone = true;
            return;
        }
        // Re-path every second; the builder may be moving.
        if (askTicks % 20 == 0) npc.m_21573_().m_5624_(askTarget, 1.0);
        npc.m_21563_().m_24960_(askTarget, 30f, 30f);
        // After ASK_WALK_LIMIT (400) ticks of walking it gives up and tells the town.
        if (++askTicks > ASK_WALK_LIMIT) {
            IWOMod.LOGGER.info("[Mine] {} could not get to {} in {} ticks — telling the town instead",
                    npc.getLogName(), askTarget.getBaseName(), ASK_WALK_LIMIT);
            npc.m_21573_().m_26573_();
            npc.speak(Component.m_237110_(
                    "speech.insanitywithothers.mine.ask_town", askTownName));
            askDone = true;
        }
    }

    /** Position of the block currently being cracked, so its break animation can be
     *  cleared when the target changes or the goal stops. */
    private BlockPos crackPos = null;

    /** Approach helper for walking to the cave mouth; reset on every phase entry. */
    private final Approach approach = new Approach();
    private static final int SWING_INTERVAL = 6;      // ticks between swings

    /** Blocks each further mine level sits below the previous one. */
    private static final int LEVEL_DROP = 4;
    /** Base length of a side tunnel (blocks). See {@link #branchReach}. */
    public static final int BRANCH_BASE = 64;
    /** Blocks of tunnel added per level mined out. */
    public static final int BRANCH_GROWTH = 8;
    /** Longest a side tunnel gets. */
    public static final int BRANCH_LIMIT = 128;

    /**
     * Example: level 0 gives 64, level 3 gives 88, level 8 and beyond give 128. Negative counts
     * are treated as 0.
     */
    public static int branchReach(int levelsMined) {
        return Math.min(BRANCH_LIMIT,
                BRANCH_BASE + Math.max(0, levelsMined) * BRANCH_GROWTH);
    }

    private enum Phase {
        FIND_CAVE,       // searching for nearby natural cave
        WALK_TO_CAVE,    // walking to cave entrance
        DIG_ENTRANCE,    // carving the own-mine staircase down to the current level
        MINE_BRANCH,     // carving the room or branch-mining
        VISIT_CAMP,      // base-camp visit between levels: chest/furnace run, camping bed
        EXIT_MINE,       // heading back to surface
        RETURN_HOME,     // back home to deposit minerals
        ASK_BUILDER      // walking to a builder to ask for a MINE
    }

    private Phase phase = Phase.FIND_CAVE;
    private BlockPos caveEntrance = null;       // entrance block or surface position
    private int walkToCaveTicks = 0;

    /** The cave mouth / pit-head is a chokepoint — mimics queue for it. */
    private final Chokepoint mouthQueue = new Chokepoint();
    private BlockPos mineBase = null;           // top of the staircase
    private BlockPos currentBlock = null;       // block being mined
    private List<BlockPos> branchQueue = new ArrayList<>();  // next blocks to mine
    /** Center the current branch queue fans out from. */
    private BlockPos branchCenter = null;
    private boolean carvingRoom = false;    // true while the queue is the room layout, not tunnels
    private BlockPos roomCenter = null;  // saved room center — tunnels branch from here
    /** Room half-extent: an 11×11 floor. */
    private static final int ROOM_HALF = 5;
    /**
     * Also used by walkToCampSpot, together with branchWalkPos.
     */
    private int branchStuckTimer = 0;           // ticks stuck on current branch block
    private BlockPos branchWalkPos = null;      // last pos when walking to a branch target
    /** Debug "mine lava": the obsidian block being mined. */
    private BlockPos debugLavaTarget = null;
    private int campTimer = 0;                        // deposit-every-8-ticks cadence
    /** The employer's chest took nothing on the last try; unloading there ends. */
    private boolean unloadRefused = false;
    private boolean campSlept = false;                // slept at camp this visit yet?
    private int breakTimer = 0;
    private int swingTimer = 0;
    private int mineTimer = 0;
    private int cooldown = 0;                         // ticks before next mine trip
    private int digDepth = 0;
    /** digDepth is surveyed once per descent rather than re-derived every tick. */
    private boolean stairSurveyed = false;
    private static final int MAX_STAIR_STEPS = 192;

    /** Below this block light the mimic places a torch. */
    private static final int LIGHT_MIN = 8;
    private static final int MINE_TARGET_Y = 11;
    /** Lowest level Y; treated as bedrock. */
    private static final int MINE_BOTTOM_Y = -59;
    /** How far below the mine-head the first level sits. */
    private static final int MIN_DESCENT = 12;
    /** Heading the staircase descends along; the room and tunnels are laid out from it. */
    private Direction mineDir    = Direction.EAST;
    /** True once working a self-dug shaft rather than a natural cave. */
    private boolean inOwnMine = false;

    /** Nothing to mine this trip: end the goal and wait {@link #NO_MINE_RECHECK} ticks
     *  before trying again. */
    private boolean standDown = false;
    private static final int NO_MINE_RECHECK = 600;
    private static final double SPEAK_RANGE = 3.0;
    private static final double BUILDER_SEARCH = 48.0;
    /** Ticks spent walking to a builder before telling the town instead. */
    private static final int ASK_WALK_LIMIT = 400;
    private PlayerMimic askTarget = null;
    private int askTicks = 0;
    private boolean askDone = false;
    private String askTownName = "";

    /** True when the goal stopped mid-trip: canUse() may re-enter to walk out, and start()
     *  continues where it left off. Consumed by the next start(). */
    private boolean resuming = false;

    public MineGoal(PlayerMimic npc) {
        this.npc = npc;
        // MOVE and LOOK keep other goals that claim the same flags from running alongside this
        // one.
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    /**
     * Gate for starting or re-entering the goal. Every check runs, but only the first blocking
     * reason is kept; that reason is what the logs and the employer's chat message show.
     */
    @Override
    public boolean m_8036_() {
        // A captive that may not work is refused before the debug flags are looked at, so
        // debugging never overrides captivity.
        if (npc.isCaptive() && !npc.getCaptiveState().canWork()) return false;
        // Debug modes skip every other gate except having a real pickaxe.
        if (npc.isDebugMine() || npc.isDebugMineCave() || npc.isDebugMineLava()) return hasRealPickaxe();
        // A paused trip that was already climbing out: let it finish walking out.
        if (resuming && phase == Phase.EXIT_MINE && mineBase != null) return true;
        boolean blocked = false; String no = null;
        if (!npc.workAllowed(3)) { blocked = true; no = "work not allowed"; }
        // Cooldown counts down here.
        if (cooldown > 0) {
            // The cooldown only runs down while this gate is being called, one per call. Ticks
            // during which the gate is not asked do not count.
            cooldown--;
            blocked = true; if (no == null) no = "cooldown " + cooldown;
        }
        // A mimic hired to GATHER or MINE, a faction miner whose faction has a home and a
        // forced (captive) worker may mine without a house of its own.
        boolean hiredGather = npc.isHired() && (npc.getHireOrder() == HireOrder.GATHER
                || npc.getHireOrder() == HireOrder.MINE);
        // Holding the roster job is not enough; the faction must also have a home.
        boolean factionMiner = FactionRoster.covers(npc, FactionJob.MINER)
                && npc.m_9236_() instanceof ServerLevel sl0 && hasFactionHome(sl0);
        boolean forcedMiner = npc.isCaptive() && npc.getCaptiveState().canWork();
        if (!npc.hasHouse() && !hiredGather && !factionMiner && !forcedMiner) {
            blocked = true; if (no == null) no = "no house and not a faction/forced miner";
        }
        // A faction member only mines if the roster gives it the miner job.
        if (!hiredGather && !forcedMiner && !npc.isDebugMine()
                && npc.m_9236_() instanceof ServerLevel mgrLevel) {
            FactionManager mgr = FactionManager.get(mgrLevel);
            Faction f = mgr.getFactionOf(npc.m_20148_());
            if (f != null && !FactionRoster.covers(npc, FactionJob.MINER)) {
                blocked = true; if (no == null) no = "not this faction's miner";
            }
        }
        if (npc.isBuildingHouse()) { blocked = true; if (no == null) no = "busy building a house"; }
        if (npc.getMineralCount() >= MAX_MINERALS) { blocked = true; if (no == null) no = "pack full of minerals (" + npc.getMineralCount() + ")"; }
        if (!hasRealPickaxe()) { blocked = true; if (no == null) no = "no real pickaxe"; }

        if (npc.m_9236_() instanceof ServerLevel nightLevel
                && isNight(nightLevel)) { blocked = true; if (no == null) no = "night"; }

        // Throttled note on why a captive miner cannot work.
        if (blocked && no != null && npc.isCaptive() && ++captiveGripe % 100 == 1) {
            IWOMod.LOGGER.info("[Prisoner] {} cannot mine: {}", npc.getBaseName(), no);
        }
        // Throttled note on why a miner soloed to "mine" will not.
        if (blocked && no != null && "mine".equals(npc.getDebugSoloGoal()) && ++soloGripe % 60 == 1) {
            IWOMod.LOGGER.info("[Mine] {} is soloed to mine and will not: {}", npc.getLogName(), no);
        }
        // A mimic hired to MINE that can't run this trip tells its employer why (throttled).
        if (blocked && no != null && npc.isHired() && npc.getHireOrder() == HireOrder.MINE
                && npc.m_9236_() instanceof ServerLevel msl && ++hiredGripe % 200 == 1) {
            Player boss = msl.m_46003_(npc.getEmployerId());
            // The reason string becomes a translation key through reasonKey.
            if (boss != null) boss.m_5661_(Component.m_237110_(
                    "chat.insanitywithothers.mine.cannot", npc.getBaseName(), Component.m_237115_(reasonKey(no))), true);
        }

        if (blocked) {
            // Still underground from a paused trip: run anyway, just to climb out.
            if (resuming && mineBase != null
                    && npc.m_20183_().m_123342_() < mineBase.m_123342_() - 2) {
                leaveMine("goal gated while still underground — walking out");
                return true;
            }
            return false;
        }
        return true;
    }

    /** Maps the internal blocking reason to the chat translation key shown to the employer. */
    private static String reasonKey(String internal) {
        // Matches the reason strings built in the gate by prefix, because "cooldown N" carries a
        // number. Renaming one of those strings sends the employer the generic key. "work not
        // allowed", the no-house reason and "not this faction's miner" always get the generic key.
        if (internal.startsWith("no real pickaxe")) return "chat.insanitywithothers.mine.why_pick";
        if (internal.startsWith("night"))           return "chat.insanitywithothers.mine.why_night";
        if (internal.startsWith("cooldown"))        return "chat.insanitywithothers.mine.why_rest";
        if (internal.startsWith("pack full"))       return "chat.insanitywithothers.mine.why_full";
        if (internal.startsWith("busy building"))   return "chat.insanitywithothers.mine.why_building";
        return "chat.insanitywithothers.mine.why_other";
    }

    /** Only a faction that actually HAS a home lets its miners mine without a house. */
    private boolean hasFactionHome(ServerLevel level) {
        Faction f = npc.workFaction(level);
        return f != null && f.hasHome();
    }

    /** Mine only with a real pickaxe, unless the miner's trade bonus allows bare-handed stone. */
    private boolean hasRealPickaxe() {
        return npc.hasPickaxe() || MimicTradeBonus.minerBareHandsStone(MimicTradeBonus.Who.of(npc));
    }

    /**
     * RETURN_HOME lasts while the navigation check holds or while unloading at the employer's
     * chest. ASK_BUILDER ends once the ask is done and marks a stand-down, so m_8041_ applies
     * NO_MINE_RECHECK.
     */
    @Override
    public boolean m_8045_() {
        if (standDown) return false;           // nothing to do this trip
        if (phase == Phase.RETURN_HOME) {
            BlockPos drop = employerChest();
            return npc.m_21573_().m_26572_() || (!unloadRefused && drop != null
                    && npc.m_20183_().m_123314_(drop, 2.5) && hasAnyToUnload());
        }
        // Walking to the builder: keep going until it has asked or given up; then stand down.
        if (phase == Phase.ASK_BUILDER) {
            if (!askDone) return true;
            standDown = true;
            return false;
        }
        return true;                           // other phases run until conditions change
    }

    /** Should an in-progress mining trip wrap up and head home? True when the
     *  pack is full, the trip has run too long, or the pickaxe has broken. */
    private boolean tripIsOver() {
        return npc.getMineralCount() >= MAX_MINERALS
                || mineTimer >= MAX_MINE_TICKS
                || !hasRealPickaxe();
    }

    /**
     * The pickaxe is put in hand on every start, including resumes, because m_8041_ always empties
     * the hand.
     */
    @Override
    public void m_8056_() {
        equipPickaxe((ServerLevel) npc.m_9236_());
        // Cleared even on a resume, so a paused descent re-surveys its staircase in case blocks
        // changed while it was away.
        stairSurveyed = false;
        // Resuming a paused trip underground: keep the phase and state as they were.
        if (resuming && mineBase != null
                && (phase == Phase.DIG_ENTRANCE || phase == Phase.MINE_BRANCH
                        || phase == Phase.EXIT_MINE)) {
            // Only an underground phase with a known mineBase resumes. Any other paused phase
            // falls through to a fresh trip from FIND_CAVE.
            resuming = false;
            IWOMod.LOGGER.info("[PlayerMimic] {} resuming mine at depth {} (phase {})",
                    npc.getLogName(), digDepth, phase);
            return;
        }
        // mineBase, caveEntrance and roomCenter are not reset here; FIND_CAVE sets the ones it
        // needs.
        mineTimer = 0;
        breakTimer = 0;
        swingTimer = 0;
        digDepth = 0;
        inOwnMine = false;
        carvingRoom = false;
        campSlept = false;
        debugLavaTarget = null;
        standDown = false;
        askTarget = null;
        askTicks = 0;
        askDone = false;
        unloadRefused = false;
        clearWalkStall();
        branchQueue.clear();
        phase = Phase.FIND_CAVE;
    }

    /** When set, the next stop() ends the trip as finished whatever the phase. */
    private boolean forceAbandon = false;

    /** Horizontal distance from a house within which a mine counts as inside it. */
    public static final int HOUSE_CLEARANCE = 10;

    public void forceAbandonNextStop() { forceAbandon = true; }

    /** Name of the current phase, for the watchdog's log line. */
    public String phaseName() { return phase.name(); }

    /** True while part-way through breaking a block. */
    public boolean isBreakingBlock() { return breakTimer > 0; }

    /**
     * Movement, sleep, the held tool and any crack overlay are always cleared before deciding
     * between a finished trip and a pause.
     */
    @Override
    public void m_8041_() {
        npc.m_21573_().m_26573_();
        if (npc.m_5803_()) npc.m_5796_();
        // Return the pickaxe to inventory.
        unequip((ServerLevel) npc.m_9236_());
        // Clear the crack overlay if we were mid-block.
        if (crackPos != null && npc.m_9236_() instanceof ServerLevel sl) {
            sl.m_6801_(npc.m_19879_(), crackPos, -1);
            crackPos = null;
        }
        // A finished trip gets the full cooldown; anything else is a pause that resumes.
        boolean finished = npc.getMineralCount() >= MAX_MINERALS && phase != Phase.EXIT_MINE
                || mineTimer >= MAX_MINE_TICKS && phase != Phase.EXIT_MINE
                || phase == Phase.RETURN_HOME
                || phase == Phase.FIND_CAVE
                || forceAbandon;
        // && binds tighter than ||. A full pack or an expired trip counts as finished except while
        // in EXIT_MINE, so an interrupted climb resumes and still reaches home. RETURN_HOME and
        // FIND_CAVE always count as finished.
        if (finished) {
            cooldown = MINE_COOLDOWN;
            branchQueue.clear();
            // A forced abandon keeps mineBase, so the last shaft position survives.
            if (!forceAbandon) mineBase = null;
            resuming = false;
        } else {
            // A cooldown of zero lets the next gate call resume straight away.
            cooldown = 0;             // paused mid-trip — resume on the next canUse()
            resuming = true;
        }
        // A stand-down gets its own recheck delay, overriding the above.
        if (standDown) { cooldown = NO_MINE_RECHECK; standDown = false; }
        IWOMod.LOGGER.info("[PlayerMimic] {} mining {} — minerals: {}",
                npc.getLogName(), finished ? "session ended" : "paused (will resume)",
                npc.getMineralCount());
        forceAbandon = false;
    }

    /**
     * A sleeping mimic returns before mineTimer counts up, so a night in the camp bed does not use
     * up MAX_MINE_TICKS.
     */
    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return;

        // Sleeping: only wake for the morning, the bed vanishing, or being hurt.
        if (npc.m_5803_()) {
            BlockPos bedPos = npc.m_21257_().orElse(null);
            boolean bedGone = bedPos == null
                    || !(level.m_8055_(bedPos).m_60734_() instanceof BedBlock);
            if (level.m_46461_() || bedGone || npc.f_20916_ > 0) {
                npc.m_5796_();
                IWOMod.LOGGER.info(
                        "[PlayerMimic] {} woke up ({})", npc.getLogName(),
                        level.m_46461_() ? "morning" : bedGone ? "bed gone" : "attacked");
            } else {
                return;
            }
        }

        mineTimer++;

        // Debug bail: abort the shift and climb back up now.
        if (npc.isDebugMineBail() && phase != Phase.EXIT_MINE && phase != Phase.RETURN_HOME) {
            npc.setDebugMineBail(false);
            carvingRoom = false;
            leaveMine("debug: climb out and test stair repair");
        }

        // Debug camp now: unload into the nearest chest / furnace, and sleep if it is night.
        if (npc.isDebugMineCampNow()) {
            npc.setDebugMineCampNow(false);
            BlockPos chest = nearestBlockOfType(level, ChestBlock.class, 8);
            BlockPos furnace = nearestBlockOfType(level, FurnaceBlock.class, 8);
            int dep = 0, stock = 0;
            while (chest != null && depositToChest(level, chest)) dep++;
            while (furnace != null && stockFurnace(level, furnace)) stock++;
            BlockPos bed = nearestBlockOfType(level, BedBlock.class, 8);
            if (level.m_46462_() && bed != null) {
                npc.m_5802_(bedHead(level, bed));
            }
            IWOMod.LOGGER.info("[PlayerMimic] {} DEBUG camp — deposited {} stacks / loaded {} into furnace{}",
                    npc.getLogName(), dep, stock, (level.m_46462_() && bed != null) ? " / sleeping" : "");
        }

        // Debug mine lava: turn a nearby lava source to obsidian and mine it.
        if (npc.isDebugMineLava()) {
            tickDebugLava(level);
            return;
        }

        // Head out when the trip is over.
        if (phase != Phase.EXIT_MINE && phase != Phase.RETURN_HOME
                && phase != Phase.VISIT_CAMP     // unloading is what empties the pack
                && phase != Phase.ASK_BUILDER
                && tripIsOver()) {
            // This check runs before the phase switch below. The EXIT_MINE phase set by leaveMine
            // therefore already runs in this same tick.
            leaveMine(tripOverReason());
        }

        switch (phase) {
            case FIND_CAVE    -> tickFindCave(level);
            case WALK_TO_CAVE -> tickWalkToCave(level);
            case DIG_ENTRANCE -> tickDigEntrance(level);
            case MINE_BRANCH  -> tickMineBranch(level);
            case VISIT_CAMP   -> tickVisitCamp(level);
            case EXIT_MINE    -> tickExitMine(level);
            case RETURN_HOME  -> tickReturnHome(level);
            case ASK_BUILDER  -> tickAskBuilder(level);
        }
    }

    // ── FIND CAVE ───────────────────────────────────────────────────────────

    private void tickFindCave(ServerLevel level) {
        // Debug mine: skip cave-finding and dig an own staircase right here.
        if (npc.isDebugMine()) {
            // The spot is 3 blocks ahead along mineDir, one below the heightmap position.
            if (npc.getMinePos() == null) {
                BlockPos here = npc.m_20183_().m_5484_(mineDir, 3);
                BlockPos surface = level.m_5452_(
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, here).m_7495_();
                npc.setMinePos(surface);
                npc.setMineHeading(mineDir);
                IWOMod.LOGGER.info("[PlayerMimic] {} DEBUG mine — digging own staircase at {}",
                        npc.getLogName(), surface);
            }
            mineBase = npc.getMinePos();
            mineDir = npc.getMineHeading() != null ? npc.getMineHeading() : mineDir;
            inOwnMine = true;
            enterDigEntrance();
            return;
        }

        // A faction's miners all work the faction's one mine.
        FactionManager fmgr = FactionManager.get(level);
        Faction fac = npc.workFaction(level);
        // The faction mine overrides the mimic's own. Switching to it clears the heading and the
        // level count, because the shared pit is walked into, not cut.
        var shared = fac == null ? null : fmgr.factionMine(fac);
        if (shared != null && !shared.equals(npc.getMinePos())) {
            npc.setMinePos(shared);
            npc.setMineHeading(null);
            npc.setMineLevelsMined(0);
            IWOMod.LOGGER.info("[PlayerMimic] {} works {}'s mine at {}", npc.getLogName(),
                    fac.getName(), shared);
        }

        // A built pit-head is climbed down, not cut as a staircase.
        if (atPitHead(level) && npc.getMineHeading() != null) {
            npc.setMineHeading(null);
            IWOMod.LOGGER.info("[PlayerMimic] {} is at a BUILT pit-head — climbing down it, not cutting a new shaft",
                    npc.getLogName());
        }

        // A faction member without a mine asks the town for one instead of digging its own.
        if (npc.getMinePos() == null && !npc.isDebugMine() && !npc.isHired()) {
            Faction faction = npc.workFaction(level);
            if (faction != null) {
                if (askTownForAMine(level, faction)) return;
                standDown = true;
                return;
            }
        }
        // Reuse the remembered mine unless it now sits inside a house.
        if (npc.getMinePos() != null) {
            boolean insideOwnHouse = sitsInOwnHouse(npc.getMinePos(), npc.getHousePos());
            // The faction pit-head is used even when it lies in a house yard. Any other mine is
            // dropped when it is within HOUSE_CLEARANCE of the own house or inside another mimic's
            // footprint.
            if (atPitHead(level)
                    || (!insideOwnHouse && !BuilderHelpers.isInsideOtherMimicFootprint(level, npc, npc.getMinePos()))) {
                // No heading: a cave or pit-head — walk to its mouth.
                if (npc.getMineHeading() == null) {
                    caveEntrance = npc.getMinePos();
                    walkToCaveTicks = 0;
                    phase = Phase.WALK_TO_CAVE;
                    approach.reset();
                    npc.m_21573_().m_26519_(
                            caveEntrance.m_123341_() + 0.5, caveEntrance.m_123342_(), caveEntrance.m_123343_() + 0.5, 1.0);
                    return;
                }
                // Self-cut shaft: keep deepening it.
                mineBase = chooseMineLocation();
                inOwnMine = true;
                enterDigEntrance();
                return;
            }
            IWOMod.LOGGER.info("[PlayerMimic] {} mine at {} now sits inside a house — releasing it",
                    npc.getLogName(), npc.getMinePos());
            npc.setMinePos(null);
            npc.setMineHeading(null);
            npc.setMineLevelsMined(0);
        }

        BlockPos origin = npc.m_20183_();
        caveEntrance = findCaveEntrance(level, origin);

        if (caveEntrance != null) {
            IWOMod.LOGGER.info("[PlayerMimic] {} found cave at {}", npc.getLogName(), caveEntrance);
            // Remember it; a cave has no staircase heading.
            npc.setMinePos(caveEntrance);
            npc.setMineHeading(null);
            walkToCaveTicks = 0;
            phase = Phase.WALK_TO_CAVE;
            approach.reset();
            npc.m_21573_().m_26519_(
                    caveEntrance.m_123341_() + 0.5, caveEntrance.m_123342_(), caveEntrance.m_123343_() + 0.5, 1.0);
        } else {
            // No cave found — dig our own mine.
            IWOMod.LOGGER.info("[PlayerMimic] {} no cave found — digging own mine", npc.getLogName());
            mineBase = chooseMineLocation();
            inOwnMine = true;
            enterDigEntrance();
        }
    }

    // ── WALK TO CAVE ────────────────────────────────────────────────────────

    private void tickWalkToCave(ServerLevel level) {
        // Arrival means within 2.5 of the mouth and no more than 2 blocks off in height.
        boolean atCave = npc.m_20183_().m_123314_(caveEntrance, 2.5)
                && Math.abs(npc.m_20183_().m_123342_() - caveEntrance.m_123342_()) <= 2;
        if (atCave) {
            walkToCaveTicks = 0;
            // Tunnels start right at the cave mouth (inset 0), in every direction except back
            // along mineDir.
            buildBranchQueue(caveEntrance, level, 0);
            phase = Phase.MINE_BRANCH;
            return;
        }

        // Wait our turn at the mouth.
        if (mouthQueue.yield(level, npc, caveEntrance)) return;

        // On a ladder above the mouth: climb straight down.
        if (npc.m_6147_() && npc.m_20186_() > caveEntrance.m_123342_() + 1.0) {
            npc.m_21573_().m_26573_();
            // Moves straight down at 0.2 speed, keeping x and z. Climbing counts toward the
            // 400-tick give-up.
            npc.m_21566_().m_6849_(npc.m_20185_(), caveEntrance.m_123342_(), npc.m_20189_(), 0.2);
            npc.m_21563_().m_24946_(caveEntrance.m_123341_() + 0.5, caveEntrance.m_123342_(),
                    caveEntrance.m_123343_() + 0.5);
            if (walkToCaveTicks % 40 == 1)
                IWOMod.LOGGER.info("[PlayerMimic] {} is climbing down the pit-head ({} to go)",
                        npc.getLogName(), (int) (npc.m_20186_() - caveEntrance.m_123342_()));
            walkToCaveTicks++;
            return;
        }
        // Right over the mouth but still above it: hold the xz spot at the current height.
        boolean overMouth = npc.m_20186_() - caveEntrance.m_123342_() > 2.0
                && npc.m_20183_().m_123331_(new BlockPos(
                        caveEntrance.m_123341_(), npc.m_20183_().m_123342_(), caveEntrance.m_123343_())) < 9.0;
        // More than 2 blocks above and within 3 blocks horizontally (squared 9): path to the spot
        // over the mouth at the current height.
        if (overMouth) {
            if (!npc.m_21573_().m_26572_())
                npc.m_21573_().m_26519_(caveEntrance.m_123341_() + 0.5, npc.m_20186_(), caveEntrance.m_123343_() + 0.5, 1.0);
        } else {
            approach.tick(level, npc, caveEntrance, 1.0, 2.5);
        }
        // Failsafe: an unreachable cave is abandoned and an own mine dug instead.
        if (++walkToCaveTicks > 400) {
            walkToCaveTicks = 0;
            if (atPitHead(level)) {
                // The faction's pit-head: stand down rather than cut a second shaft.
                IWOMod.LOGGER.info("[Mine] {} could not get down {}'s pit-head at {} this trip — standing down, NOT cutting a second shaft",
                        npc.getLogName(), npc.workFaction(level) == null ? "its town"
                                : npc.workFaction(level).getName(), caveEntrance);
                approach.reset();
                standDown = true;
                return;
            }
            IWOMod.LOGGER.info("[PlayerMimic] {} can't walk to cave at {} (walled off) — digging own mine",
                    npc.getLogName(), caveEntrance);
            npc.setMinePos(null);
            npc.setMineHeading(null);
            inOwnMine = true;
            mineBase = chooseMineLocation();
            enterDigEntrance();
        }
    }

    // ── DIG ENTRANCE ────────────────────────────────────────────────────────

    /**
     * Cuts the own-mine staircase one step at a time: stand on the previous step, carve the
     * 3-wide, 3-high cross-section of the next, then step down. When the staircase reaches the
     * current level's Y, the rest-area room is queued and branch mining takes over.
     */
    private void tickDigEntrance(ServerLevel level) {
        if (mineBase == null) { phase = Phase.FIND_CAVE; return; }
        if (npc.getMineHeading() != null) mineDir = npc.getMineHeading();
        // Frame the shaft mouth first (one block per tick); a pit-head is never framed.
        if (!atPitHead(level) && npc.m_20183_().m_123331_(mineBase) <= 36.0
                && placeEntranceFrame(level, mineBase, mineDir)) return;
        int targetY = currentTargetY();

        // digDepth is taken from the first step that is still uncut or wet.
        if (!stairSurveyed) { digDepth = surveyDepth(level, targetY); stairSurveyed = true; }
        BlockPos feet = stairFeet(digDepth);

        // Reached the level's Y.
        if (feet.m_123342_() <= targetY) {
            // At bedrock the mine is reseated or released and the miner climbs out instead of
            // carving a room.
            if (retireExhaustedMine(level)) {
                phase = Phase.EXIT_MINE;
                return;
            }
            // Walk to the last step; at digDepth==0 that is the stair-top standing spot.
            BlockPos hub = digDepth == 0 ? mineBase.m_7494_() : stairFeet(digDepth - 1);
            if (npc.m_20183_().m_123331_(hub) > 4.0) {
                if (!npc.m_21573_().m_26572_())
                    npc.m_21573_().m_26519_(hub.m_123341_() + 0.5, hub.m_123342_(), hub.m_123343_() + 0.5, 1.0);
                tickWalkStall(level, hub);
                return;
            }
            // Carve the rest-area room the level's tunnels branch out from.
            enqueueRoom(hub, level);
            IWOMod.LOGGER.info("[PlayerMimic] {} staircase reached Y={} (level {}) — carving the {}x{} rest-area room ({} blocks)",
                    npc.getLogName(), hub.m_123342_(), npc.getMineLevelsMined(), 2 * ROOM_HALF + 1, 2 * ROOM_HALF + 1,
                    branchQueue.size());
            phase = Phase.MINE_BRANCH;
            return;
        }

        // Stand on the previous step before cutting the next one.
        BlockPos stand = digDepth == 0 ? mineBase.m_7494_() : stairFeetOf(mineBase, mineDir, digDepth - 1);
        // More than 2 blocks from the standing spot: repair treads and walk via the deepest step
        // within follow range.
        if (npc.m_20183_().m_123331_(stand) > 4.0) {
            repairStairsNear(level);
            if (!npc.m_21573_().m_26572_()) {
                BlockPos leg = walkableStepToward(digDepth - 1);
                npc.m_21573_().m_26519_(leg.m_123341_() + 0.5, leg.m_123342_(), leg.m_123343_() + 0.5, 1.0);
            }
            tickWalkStall(level, stand);
            return;
        }
        clearWalkStall(); // arrived at the stand spot — reset stuck timer

        npc.m_21573_().m_26573_();
        Direction perp = mineDir.m_122427_();

        // Seal fluids around the next step across its whole 3-wide cross-section.
        for (int off = -1; off <= 1; off++) {
            BlockPos col = feet.m_5484_(perp, off);
            sealFluidAt(level, col.m_7495_());
            sealFluidAt(level, col);
            sealFluidAt(level, col.m_7494_());
            sealFluidAt(level, col.m_6630_(2));
        }

        // Find the first block of the next step's cross-section that still needs carving.
        BlockPos cut = null;
        l1:
        for (int off : new int[]{1, -1, 0}) {
            for (int dy = 0; dy <= 2; dy++) {
                BlockPos c = feet.m_5484_(perp, off).m_6630_(dy);
                BlockState st = level.m_8055_(c);
                if (needsCarving(st) && !BuilderHelpers.isProtectedBlock(st)
                        && !BuilderHelpers.isInsideOtherMimicFootprint(level, npc, c)) {
                    cut = c; break l1;
                }
            }
        }

        if (cut == null) {
            // Step is open: step down onto it and light the way.
            digDepth++;
            currentBlock = null;
            npc.m_21573_().m_26519_(feet.m_123341_() + 0.5, feet.m_123342_(), feet.m_123343_() + 0.5, 1.0);
            maybeLight(level, stand, mineDir.m_122427_());
        } else {
            if (!cut.equals(currentBlock)) { currentBlock = cut; breakTimer = 0; }
            tickBreakBlock(level, cut);
        }
    }

    // ── STAIRCASE ───────────────────────────────────────────────────────────

    private BlockPos stairFeet(int i) {
        return stairFeetOf(mineBase, mineDir, i);
    }

    /** Feet (standing cell) of staircase step i: i along the heading and i down, starting one
     *  above the mine-head. */
    public static BlockPos stairFeetOf(BlockPos mineBase, Direction mineDir, int i) {
        // Example: mineBase at Y 64 heading east. Step 0 is at Y 65 directly over the head; step 5
        // is five blocks east at Y 60.
        return mineBase.m_7494_().m_5484_(mineDir, i).m_6625_(i); // Y = mineBase.Y + 1 - i
    }

    /** Blocks from the mine-head down to the first level. */
    public static int firstLevelDrop() {
        return MIN_DESCENT;
    }

    /** Does this mine sit in its owner's yard? Horizontal distance only. */
    public static boolean sitsInOwnHouse(BlockPos minePos, BlockPos housePos) {
        // A square of ±10 around the house, at any height.
        return minePos != null && housePos != null
                && Math.abs(minePos.m_123341_() - housePos.m_123341_()) <= HOUSE_CLEARANCE
                && Math.abs(minePos.m_123343_() - housePos.m_123343_()) <= HOUSE_CLEARANCE;
    }

    /** Is the given cell inside the pit-head structure around the mine position? */
    private boolean inPitHead(BlockPos cell) {
        BlockPos shaft = npc.getMinePos();
        if (shaft == null) return false;
        // 5 × 5 columns around the mine position, from 1 below it to 7 above.
        return Math.abs(cell.m_123341_() - shaft.m_123341_()) <= 2
                && Math.abs(cell.m_123343_() - shaft.m_123343_()) <= 2
                && cell.m_123342_() >= shaft.m_123342_() - 1
                && cell.m_123342_() <= shaft.m_123342_() + 5 + 2;
    }

    /** Is {@code cell} inside the staircase corridor (3 wide, tread to headroom)? Used to keep
     *  branch mining from breaking the stairs out from under the miner. */
    private boolean isInStaircase(BlockPos cell) {
        if (mineBase == null || mineDir == null) return false;
        int dx = cell.m_123341_() - mineBase.m_123341_(), dz = cell.m_123343_() - mineBase.m_123343_();
        // Step index from projecting the offset onto the heading. Cells behind the mine head never
        // count.
        int i = dx * mineDir.m_122429_() + dz * mineDir.m_122431_();   // cell's step along the heading
        if (i < 0) return false;
        BlockPos sf = stairFeetOf(mineBase, mineDir, i);
        Direction perp = mineDir.m_122427_();
        int p = (cell.m_123341_() - sf.m_123341_()) * perp.m_122429_() + (cell.m_123343_() - sf.m_123343_()) * perp.m_122431_();
        int dy = cell.m_123342_() - sf.m_123342_();
        // Within one column either side, from the tread (−1) to the top of the 3-high headroom
        // (+2).
        return Math.abs(p) <= 1 && dy >= -1 && dy <= 2;
    }

    /** Tread rebuild tracking, so a tread that will not stay gets given up on. */
    private BlockPos lastTread = null;
    private int lastTreadTick = 0, treadRetries = 0;
    /** Rebuilds of the same tread before giving up on it. */
    private static final int TREAD_GIVE_UP = 8;
    /** Ticks after which a tread's retry count is forgotten. */
    private static final int  TREAD_FORGET = 100;
    private static final int SPREAD_LIMIT = 256;

    /** Rebuild missing treads and clear blocked headroom on the steps around the miner. */
    private void repairStairsNear(ServerLevel level) {
        if (mineBase == null || mineDir == null) return;
        BlockPos here = npc.m_20183_();
        // The mimic's step index along the heading. Steps mi − 3 to mi + 1 are checked, stopping
        // at MAX_STAIR_STEPS and at the bottom Y.
        int mi = (here.m_123341_() - mineBase.m_123341_()) * mineDir.m_122429_()
                + (here.m_123343_() - mineBase.m_123343_()) * mineDir.m_122431_();
        Direction perp = mineDir.m_122427_();
        for (int i = Math.max(0, mi - 3); i <= mi + 1 && i < MAX_STAIR_STEPS; i++) {
            BlockPos sf = stairFeet(i);
            if (sf.m_123342_() <= MINE_BOTTOM_Y) break;
            // Only steps that have already been cut (mostly open) are repaired.
            int open = 0;
            for (int off = -1; off <= 1; off++) {
                for (int dy = 0; dy <= 2; dy++) {
                    if (level.m_8055_(sf.m_5484_(perp, off).m_6630_(dy)).m_60795_()) open++;
                }
            }
            // A step with fewer than 4 of its 9 cells open counts as uncut and is left for
            // digging.
            if (open < 4) continue;
            for (int off = -1; off <= 1; off++) {
                BlockPos col = sf.m_5484_(perp, off);
                // Treads at or above the mine head, or inside the pit-head, are never rebuilt.
                if (col.m_7495_().m_123342_() >= mineBase.m_123342_() || inPitHead(col.m_7495_())) continue;
                BlockState tread = level.m_8055_(col.m_7495_());
                // A tread is rebuilt when it is air or holds any fluid.
                if (tread.m_60795_() || !tread.m_60819_().m_76178_()) {
                    BlockPos t = col.m_7495_();
                    // The retry count restarts for a different tread, or when this tread was last
                    // touched more than TREAD_FORGET ticks ago. After TREAD_GIVE_UP rebuilds, one
                    // more attempt is made with a diagnostic warning. After that the tread is left
                    // alone until the count restarts.
                    if (!t.equals(lastTread) || npc.f_19797_ - lastTreadTick > TREAD_FORGET) {
                        lastTread = t;
                        treadRetries = 0;
                    }
                    lastTreadTick = npc.f_19797_;
                    if (treadRetries < TREAD_GIVE_UP) {
                        treadRetries++;
                        level.m_7731_(t, Blocks.f_50652_.m_49966_(), 3);
                        IWOMod.LOGGER.info("[PlayerMimic] {} rebuilt a broken stair tread at {}",
                                npc.getLogName(), t);
                    } else if (treadRetries == TREAD_GIVE_UP) {
                        treadRetries++;
                        boolean took = level.m_7731_(t, Blocks.f_50652_.m_49966_(), 3);
                        IWOMod.LOGGER.warn("[PlayerMimic] {} has rebuilt the tread at {} {} times running and it will not stay — giving up on it. setBlock returned {}, and the cell reads {} immediately after (cobblestone => something else clears it between ticks; air => the write is going nowhere). loaded={}, mineBase={}, dir={}, step={}, digDepth={}.",
                                npc.getLogName(), t, TREAD_GIVE_UP, took,
                                level.m_8055_(t), level.m_46749_(t), mineBase, mineDir,
                                i, digDepth);
                    }
                }
                for (int dy = 0; dy <= 2; dy++) {
                    BlockPos cell = col.m_6630_(dy);
                    // Headroom is cleared outright, with no timed break and no item credit, and
                    // only below the mine head and outside the pit-head.
                    if (cell.m_123342_() < mineBase.m_123342_() && !inPitHead(cell)) {
                        BlockState cs = level.m_8055_(cell);
                        if (needsCarving(cs) && !BuilderHelpers.isProtectedBlock(cs)) {
                            level.m_46961_(cell, false);
                        }
                    }
                }
            }
        }
    }

    /** Y of the level currently being worked: the first level, then LEVEL_DROP lower per level mined. */
    private int currentTargetY() {
        // Example: mine head at Y 70 gives Y 58 for level 0 and Y 46 for level 3, never below
        // MINE_BOTTOM_Y.
        if (mineBase == null) return MINE_BOTTOM_Y;
        int firstLevel = mineBase.m_123342_() - firstLevelDrop();
        return Math.max(MINE_BOTTOM_Y, firstLevel - npc.getMineLevelsMined() * LEVEL_DROP);
    }

    private boolean atBedrock() {
        return currentTargetY() <= MINE_BOTTOM_Y;
    }

    /** At bedrock: start the next staircase from the end of the top gallery, or release the
     *  mine (asking the faction for a new MINE). Returns false while levels remain. */
    private boolean retireExhaustedMine(ServerLevel level) {
        // Returns true for both a reseat and a release; the caller then climbs out.
        if (!atBedrock()) return false;
        FactionManager mgr = FactionManager.get(level);
        Faction fac = mgr.getFactionOf(npc.m_20148_());
        // The new head keeps the current heading, and the level count starts again from 0.
        BlockPos reseat = nextStairhead(level, mgr, fac);
        if (reseat != null) {
            npc.setMinePos(reseat);
            npc.setMineHeading(mineDir);
            npc.setMineLevelsMined(0);
            mineBase = reseat;
            digDepth = 0;
            IWOMod.LOGGER.info("[Mine] {}'s column is worked out to bedrock — the next staircase starts from the end of its top gallery at {}",
                    npc.getLogName(), reseat.m_123344_());
            return true;
        }
        npc.setMinePos(null);
        npc.setMineHeading(null);
        npc.setMineLevelsMined(0);
        if (fac == null) {
            IWOMod.LOGGER.info("[Mine] {} has worked its shaft down to bedrock — it will start a fresh one elsewhere",
                    npc.getLogName());
            return true;
        }
        VillagePlan plan = mgr.getVillagePlan(fac.getId());
        if (plan != null && plan.request(BuildingType.MINE, true)) {
            mgr.markDirty();
            IWOMod.LOGGER.info("[Mine] {}'s pit is worked out to bedrock — asking {}'s builder for a new MINE",
                    npc.getLogName(), fac.getName());
        } else {
            IWOMod.LOGGER.info("[Mine] {}'s pit is worked out — a new MINE is already on {}'s build list",
                    npc.getLogName(), fac.getName());
        }
        return true;
    }

    /** End of the top gallery, if it is open and not too far from the faction's pit. */
    private BlockPos nextStairhead(ServerLevel level, FactionManager mgr, Faction fac) {
        BlockPos room = roomHubCenter();
        if (room == null || mineDir == null) return null;
        // The far end of the top gallery along the perpendicular: ROOM_HALF plus the level-0
        // branch length, 5 + 64 = 69 blocks from the room center, whatever level was mined last.
        BlockPos end = room.m_5484_(mineDir.m_122427_(), ROOM_HALF + branchReach(0));
        if (fac != null) {
            BlockPos pit = mgr.factionMine(fac);
            // Squared distance: an end more than 256 blocks from the faction pit refuses the
            // reseat.
            if (pit != null && end.m_123331_(pit) > 65536.0) return null;
        }
        BlockState st = level.m_8055_(end.m_7494_());
        // The cell above the gallery end must be open, or the reseat is refused.
        if (!st.m_60795_() && !st.m_247087_()) return null;
        return end;
    }

    private BlockPos walkStallPos = null;
    private int walkStallTicks = 0;
    private static final int WALK_STALL_LIMIT = 40;

    private void clearWalkStall() {
        walkStallPos = null;
        walkStallTicks = 0;
    }

    /** Standing still too long on the way to {@code goal}: break the block in the way. */
    private void tickWalkStall(ServerLevel level, BlockPos goal) {
        // Counts ticks on the same block; moving to another block restarts the count.
        BlockPos here = npc.m_20183_();
        if (!here.equals(walkStallPos)) {
            walkStallPos = here;
            walkStallTicks = 0;
            return;
        }
        if (++walkStallTicks < WALK_STALL_LIMIT) return;
        // After 40 still ticks, the first blocker toward the goal at feet or head height is
        // broken. Both axes step by their sign, so the blocker can be diagonal.
        int dx = Integer.signum(goal.m_123341_() - here.m_123341_());
        int dz = Integer.signum(goal.m_123343_() - here.m_123343_());
        if (dx == 0 && dz == 0) {
            walkStallTicks = 0;
            return;
        }
        for (int dy = 0; dy <= 1; dy++) {
            BlockPos ahead = here.m_7918_(dx, dy, dz);
            BlockState st = level.m_8055_(ahead);
            // Air, fittings, blocks with a negative reading from that check, protected blocks and
            // other mimics' footprints are never broken here.
            if (!st.m_60795_() && !isMineDecor(st) && !(st.m_60800_(level, ahead) < 0.0F)
                    && !BuilderHelpers.isProtectedBlock(st)
                    && !BuilderHelpers.isInsideOtherMimicFootprint(level, npc, ahead)) {
                // The count is left as it is while the break is in progress, so breaking continues
                // on the following ticks.
                if (tickBreakBlock(level, ahead)) walkStallTicks = 0;
                return;
            }
        }
        // With nothing breakable ahead, it waits another 40 ticks before trying again.
        walkStallTicks = 0;
    }

    /** Deepest step up to {@code face} within follow range, else the nearest step. */
    private BlockPos walkableStepToward(int face) {
        if (mineBase == null) return npc.m_20183_();
        BlockPos here = npc.m_20183_();
        // Follow range minus 4 blocks is the reach allowed for a path target.
        double reach = npc.m_21133_(Attributes.f_22277_) - 4.0;
        double reachSq = reach * reach;
        BlockPos nearest = mineBase.m_7494_();
        double nearestSq = here.m_123331_(nearest);
        // Step 0 is never tried; the stair-top standing spot is the starting nearest. A face below
        // 1 (digDepth 0) returns the stair top.
        for (int i = face; i > 0; i--) {
            BlockPos p = stairFeet(i);
            double d = here.m_123331_(p);
            if (d <= reachSq) return p;
            if (d < nearestSq) {
                nearestSq = d;
                nearest = p;
            }
        }
        return nearest;
    }

    /** How many staircase steps are already cut and dry, down to the target Y. */
    private int surveyDepth(ServerLevel level, int targetY) {
        int i = 0;
        // Counts consecutive steps whose feet and head cells are dry and already open, capped at
        // MAX_STAIR_STEPS.
        while (i < MAX_STAIR_STEPS) {
            BlockPos feet = stairFeetOf(mineBase, mineDir, i);
            if (feet.m_123342_() <= targetY) break;                             // reached the level's Y
            if (!level.m_6425_(feet).m_76178_()
                    || !level.m_6425_(feet.m_7494_()).m_76178_()) break;        // fluid in the step
            if (needsCarving(level.m_8055_(feet))
                    || needsCarving(level.m_8055_(feet.m_7494_()))) break;     // step not yet cut
            i++;
        }
        return i;
    }

    private void enterDigEntrance() {
        phase = Phase.DIG_ENTRANCE;
        stairSurveyed = false;
    }

    // ── EXIT MINE ───────────────────────────────────────────────────────────

    private void tickExitMine(ServerLevel level) {
        // Climbs until the feet are at or above the mine head's Y, then hands over to RETURN_HOME.
        if (mineBase != null && npc.m_20183_().m_123342_() < mineBase.m_123342_()) {
            repairStairsNear(level);
            BlockPos leg = climbLeg();
            if (!npc.m_21573_().m_26572_()) {
                npc.m_21573_().m_26519_(leg.m_123341_() + 0.5, leg.m_123342_(), leg.m_123343_() + 0.5, 1.0);
            }
            tickWalkStall(level, leg);
            return;
        }
        IWOMod.LOGGER.info("[PlayerMimic] {} climbed out of the mine — heading home", npc.getLogName());
        phase = Phase.RETURN_HOME;
        goHome();
    }

    /** Highest step within follow range, else the nearest step. */
    private BlockPos climbLeg() {
        if (mineBase == null) return npc.m_20183_();
        BlockPos here = npc.m_20183_();
        double reach = npc.m_21133_(Attributes.f_22277_) - 4.0;
        double reachSq = reach * reach;
        int bottomY = currentTargetY();
        BlockPos nearest = mineBase.m_7494_();
        double nearestSq = Double.MAX_VALUE;
        // Scans from the top, so the highest step in reach wins. The scan stops at the current
        // level's bottom step.
        for (int i = 0; i < MAX_STAIR_STEPS; i++) {
            BlockPos p = stairFeet(i);
            double d = here.m_123331_(p);
            if (d <= reachSq) return p;
            if (d < nearestSq) {
                nearestSq = d;
                nearest = p;
            }
            if (p.m_123342_() <= bottomY) break;
        }
        return nearest;
    }

    private void leaveMine(String reason) {
        IWOMod.LOGGER.info("[PlayerMimic] {} leaving mine — {} — climbing out (minerals {}, {} ticks)",
                npc.getLogName(), reason, npc.getMineralCount(), mineTimer);
        phase = Phase.EXIT_MINE;
        npc.m_21573_().m_26573_();
    }

    private String tripOverReason() {
        if (npc.getMineralCount() >= MAX_MINERALS) return "pack full";
        if (mineTimer >= MAX_MINE_TICKS) return "session timed out";
        if (!hasRealPickaxe()) return "pickaxe broke";
        return "trip over";
    }

    // ── MINE BRANCH ─────────────────────────────────────────────────────────

    private void tickMineBranch(ServerLevel level) {
        // With an empty queue, in priority order: furnish the finished room, turn a worked cave
        // into a staircase, visit camp, go a level deeper, or give the mine up at bedrock.
        if (branchQueue.isEmpty()) {
            // Room done: furnish it, then branch out from it.
            if (carvingRoom) {
                furnishRoom(level, roomCenter);
                carvingRoom = false;
                buildBranchQueue(roomCenter, level, ROOM_HALF);
                IWOMod.LOGGER.info("[PlayerMimic] {} rest-area room carved + furnished — branching from the hub ({} targets)",
                        npc.getLogName(), branchQueue.size());
                return;
            }
            // Cave worked out: go down the pit-head, or start an own staircase.
            if (!inOwnMine) {
                // A pit-head is deepened from its own position, not from a newly chosen spot.
                if (atPitHead(level)) {
                    mineBase = npc.getMinePos();
                    inOwnMine = true;
                    stairSurveyed = false;
                    IWOMod.LOGGER.info("[PlayerMimic] {} works the pit-head out — driving the staircase deeper from {}",
                            npc.getLogName(), mineBase);
                    enterDigEntrance();
                    return;
                }
                inOwnMine = true;
                mineBase = chooseMineLocation();
                enterDigEntrance();
                return;
            }
            // The camp visit comes before the level increment. resumeAfterCamp does the increment
            // itself, so a level is counted once either way.
            if (roomHubCenter() != null && hasSpoilsToDeposit()) {
                phase = Phase.VISIT_CAMP;
                campTimer = 0;
                campSlept = false;
                return;
            }
            if (!atBedrock()) {
                npc.setMineLevelsMined(npc.getMineLevelsMined() + 1);
                IWOMod.LOGGER.info("[PlayerMimic] {} level mined out — deepening the same shaft to Y={}",
                        npc.getLogName(), currentTargetY());
                enterDigEntrance();
                return;
            }
            IWOMod.LOGGER.info("[PlayerMimic] {} mine at {} worked out to bedrock — starting a new one next trip",
                    npc.getLogName(), npc.getMinePos());
            npc.setMinePos(null);
            npc.setMineHeading(null);
            npc.setMineLevelsMined(0);
            leaveMine("worked out to bedrock");
            return;
        }
        // Carving the room: work on the nearest cell first.
        if (carvingRoom && branchQueue.size() > 1) {
            BlockPos here = npc.m_20183_();
            int best = 0;
            double bestD = Double.MAX_VALUE;
            for (int i = 0; i < branchQueue.size(); i++) {
                double d = here.m_123331_(branchQueue.get(i));
                if (d < bestD) {
                    bestD = d;
                    best = i;
                }
            }
            if (best != 0) branchQueue.add(0, branchQueue.remove(best));
        }
        BlockPos target = branchQueue.get(0);
        BlockState st = level.m_8055_(target);
        // One entry is dropped per tick, so an already-open cell costs a tick but no swing.
        if (st.m_60795_()) {
            branchQueue.remove(0);
            return;
        }
        // The room carves anything solid that is not a fitting. Tunnels take only ore and stone;
        // other blocks in a tunnel's path stay unless they block the walk below.
        if (carvingRoom ? !needsCarving(st) : !isMineable(st)) {
            branchQueue.remove(0);
            return;
        }
        double distSq = npc.m_20183_().m_123331_(target);
        // Squared reach: 2 blocks in the room, 2.5 in tunnels.
        double reachSq = carvingRoom ? 4.0 : 6.25;
        if (distSq > reachSq) {
            npc.m_21563_().m_24946_(target.m_123341_() + 0.5, target.m_123342_() + 0.5, target.m_123343_() + 0.5);
            BlockPos here = npc.m_20183_();
            int dx = target.m_123341_() - here.m_123341_();
            int dz = target.m_123343_() - here.m_123343_();
            // One block along the larger axis of the offset; ties go to x.
            BlockPos step = Math.abs(dx) >= Math.abs(dz) ? here.m_7918_(Integer.signum(dx), 0, 0)
                    : here.m_7918_(0, 0, Integer.signum(dz));
            // A step is walkable when its feet and head cells are air and its floor is not.
            boolean walkable = !step.equals(here) && level.m_8055_(step).m_60795_()
                    && level.m_8055_(step.m_7494_()).m_60795_() && !level.m_8055_(step.m_7495_()).m_60795_();
            if (walkable) {
                // Step toward the target; if stuck for 3s, place it on the step.
                boolean moving = branchWalkPos != null && !branchWalkPos.equals(here);
                if (branchWalkPos != null && !moving) {
                    branchStuckTimer++;
                } else {
                    branchWalkPos = here;
                    branchStuckTimer = 0;
                }
                npc.m_21573_().m_26573_();
                npc.m_21566_().m_6849_(step.m_123341_() + 0.5, step.m_123342_(), step.m_123343_() + 0.5, 1.0);
                // After 60 ticks (3 s) without changing block, the mimic is set onto the step with
                // its motion zeroed.
                if (branchStuckTimer >= 60) {
                    IWOMod.LOGGER.info("[Mine] {} could not walk to {} in 3s — placing it there", npc.getLogName(),
                            step.m_123344_());
                    npc.m_6034_(step.m_123341_() + 0.5, step.m_123342_(), step.m_123343_() + 0.5);
                    npc.m_20256_(Vec3.f_82478_);
                    branchWalkPos = null;
                    branchStuckTimer = 0;
                }
                return;
            }
            // A hole in the floor ahead: fill it with dirt.
            if (!step.equals(here) && level.m_8055_(step).m_60795_() && level.m_8055_(step.m_7494_()).m_60795_()
                    && level.m_8055_(step.m_7495_()).m_60795_() && !isInStaircase(step.m_7495_())
                    && !inPitHead(step.m_7495_())) {
                level.m_7731_(step.m_7495_(), Blocks.f_50493_.m_49966_(), 3);
                branchStuckTimer = 0;
                return;
            }
            // Something in the way: carve it.
            BlockPos cut = null;
            // Candidates, in order: the step, its head cell, the target, and the cell above the
            // target. Staircase and pit-head cells are never cut.
            for (BlockPos c : new BlockPos[]{step, step.m_7494_(), target, target.m_7494_()}) {
                BlockState cs = level.m_8055_(c);
                if (needsCarving(cs) && !isInStaircase(c) && !inPitHead(c) && !BuilderHelpers.isProtectedBlock(cs)) {
                    cut = c;
                    break;
                }
            }
            if (cut != null) {
                if (!cut.equals(currentBlock)) {
                    currentBlock = cut;
                    breakTimer = 0;
                }
                tickBreakBlock(level, cut);
                branchStuckTimer = 0;
            } else if (++branchStuckTimer > 60) {
                branchQueue.remove(0);
                branchStuckTimer = 0;
            }
            return;
        }
        branchStuckTimer = 0;
        if (tickBreakBlock(level, target)) {
            branchQueue.remove(0);
            // No direction is passed, so the torch goes on any wall or on the floor.
            maybeLight(level, npc.m_20183_(), null);
        }
    }

    // ── RETURN HOME ─────────────────────────────────────────────────────────

    private void tickReturnHome(ServerLevel level) {
        // A hired miner unloads into its employer's chest first.
        BlockPos drop = employerChest();
        // Unloads one stack every 8 ticks while within 2.5 of the chest; kept items stay on the
        // mimic.
        if (drop != null && hasAnyToUnload()) {
            if (!npc.m_20183_().m_123314_(drop, 2.5)) {
                if (!npc.m_21573_().m_26572_()) {
                    npc.m_21573_().m_26519_(drop.m_123341_() + 0.5, drop.m_123342_(), drop.m_123343_() + 0.5, 1.0);
                }
                tickWalkStall(level, drop);
                return;
            }
            npc.m_21573_().m_26573_();
            npc.m_21563_().m_24946_(drop.m_123341_() + 0.5, drop.m_123342_() + 0.5, drop.m_123343_() + 0.5);
            if (++campTimer >= 8) {
                campTimer = 0;
                sendSwing(level);
                if (!depositToChest(level, drop)) unloadRefused = true;
            }
            return;
        }
        // When the navigation check fails here, the phase drops back to FIND_CAVE, which m_8041_
        // counts as finished.
        if (!npc.m_21573_().m_26572_()) {
            phase = Phase.FIND_CAVE;
            npc.m_21573_().m_26573_();
        }
    }

    /** The output (else supply) chest of a mimic hired to MINE, if it still exists. */
    private BlockPos employerChest() {
        if (!npc.isHired() || npc.getHireOrder() != HireOrder.MINE) return null;
        BlockPos out = npc.getHireOutputChest();
        if (out == null) out = npc.getHireSupplyChest();
        if (out != null && npc.m_9236_() instanceof ServerLevel sl) {
            // Null when neither chest is set or the chosen one is gone. The supply chest is not
            // tried when an output chest is set but missing.
            return Containers.present(sl, out) ? out : null;
        }
        return null;
    }

    // ── VISIT CAMP ──────────────────────────────────────────────────────────

    private void tickVisitCamp(ServerLevel level) {
        BlockPos hub = roomHubCenter();
        if (hub == null) {
            resumeAfterCamp();
            return;
        }
        BlockPos chest = campChestPos(hub);
        // A miner more than 1 block below the hub climbs the staircase first.
        if (npc.m_20183_().m_123342_() < hub.m_123342_() - 1) {
            repairStairsNear(level);
            BlockPos leg = climbLeg();
            if (!npc.m_21573_().m_26572_()) {
                npc.m_21573_().m_26519_(leg.m_123341_() + 0.5, leg.m_123342_(), leg.m_123343_() + 0.5, 1.0);
            }
            tickWalkStall(level, leg);
            return;
        }
        if (!npc.m_20183_().m_123314_(chest, 2.5)) {
            campTimer = 0;
            walkToCampSpot(level, chest);
            return;
        }
        npc.m_21573_().m_26573_();
        // Checked on every tick at the chest, before unloading.
        hermitSettles(level, hub);
        if (hasAnyToUnload()) {
            npc.m_21563_().m_24946_(chest.m_123341_() + 0.5, chest.m_123342_() + 0.5, chest.m_123343_() + 0.5);
            if (++campTimer >= 8) {
                campTimer = 0;
                sendSwing(level);
                // The chest refuses raw ores and the furnace fuels, so once only those remain they
                // go to the furnace, one stack per round.
                if (!depositToChest(level, chest) && !stockFurnace(level, campFurnacePos(hub))) {
                    IWOMod.LOGGER.info("[PlayerMimic] {} camp chest and furnace take nothing more — back to mining",
                            npc.getLogName());
                    resumeAfterCamp();
                }
            }
            return;
        }
        if (restAtCampIfNight(level, hub)) return;
        IWOMod.LOGGER.info("[PlayerMimic] {} done at camp — back to mining", npc.getLogName());
        resumeAfterCamp();
    }

    /** A houseless HERMIT takes the mine camp as its home. */
    private void hermitSettles(ServerLevel level, BlockPos hub) {
        if (npc.getRole() != MimicRole.HERMIT) return;
        if (npc.hasHouse()) return;
        BlockPos bed = campBedPos(hub);
        // Needs the camp bed actually in place. The hub becomes the mimic's house position.
        if (!(level.m_8055_(bed).m_60734_() instanceof BedBlock)) return;
        npc.setHousePos(hub);
        npc.setBedPos(bed);
        IWOMod.LOGGER.info("[Mine] {} is a HERMIT and has taken the mine camp at {} as its home — it lives down the shaft now",
                npc.getLogName(), hub.m_123344_());
    }

    private boolean hasAnyToUnload() {
        if (npc.getInventory() == null) return false;
        for (int i = 0; i < npc.getInventory().m_6643_(); i++) {
            ItemStack s = npc.getInventory().m_8020_(i);
            if (!s.m_41619_() && !isKeepItem(s.m_41720_())) return true;
        }
        return false;
    }

    /** At night, sleep once in the camp bed. True while walking to it or sleeping. */
    private boolean restAtCampIfNight(ServerLevel level, BlockPos hub) {
        // campSlept stops it lying down again after waking during the same visit.
        if (campSlept || !level.m_46462_()) return false;
        BlockPos bed = campBedPos(hub);
        if (!(level.m_8055_(bed).m_60734_() instanceof BedBlock)) return false;
        bed = bedHead(level, bed);
        if (!npc.m_20183_().m_123314_(bed, 2.0)) {
            walkToCampSpot(level, bed);
            return true;
        }
        npc.m_5802_(bed);
        campSlept = true;
        IWOMod.LOGGER.info("[PlayerMimic] {} resting in its mine camp until morning", npc.getLogName());
        return true;
    }

    private void resumeAfterCamp() {
        if (npc.m_5803_()) npc.m_5796_();
        npc.m_21573_().m_26573_();
        // This replaces the increment in tickMineBranch, so the next descent goes one level deeper
        // unless the mine is at bedrock.
        if (mineBase != null && !atBedrock()) {
            npc.setMineLevelsMined(npc.getMineLevelsMined() + 1);
        }
        enterDigEntrance();
    }

    /** Path to a camp spot; when stuck, steer directly, and after 3s place the mimic there. */
    private void walkToCampSpot(ServerLevel level, BlockPos target) {
        if (!npc.m_21573_().m_26572_()) {
            npc.m_21573_().m_26519_(target.m_123341_() + 0.5, target.m_123342_(), target.m_123343_() + 0.5, 1.0);
        }
        BlockPos here = npc.m_20183_();
        // While the mimic stays on the same block: after 10 ticks it steers straight at the
        // target, after 60 it is set there.
        if (branchWalkPos != null && branchWalkPos.equals(here)) {
            if (++branchStuckTimer >= 10) {
                npc.m_21573_().m_26573_();
                npc.m_21566_().m_6849_(target.m_123341_() + 0.5, target.m_123342_(), target.m_123343_() + 0.5, 1.0);
                if (branchStuckTimer >= 60) {
                    IWOMod.LOGGER.info("[Mine] {} could not walk to its camp spot {} in 3s — placing it",
                            npc.getLogName(), target.m_123344_());
                    npc.m_6034_(target.m_123341_() + 0.5, target.m_123342_(), target.m_123343_() + 0.5);
                    npc.m_20256_(Vec3.f_82478_);
                    branchWalkPos = null;
                    branchStuckTimer = 0;
                }
            }
            return;
        }
        branchWalkPos = here;
        branchStuckTimer = 0;
    }

    /** Enough non-kept items carried to be worth a camp visit. */
    private boolean hasSpoilsToDeposit() {
        if (npc.getInventory() == null) return false;
        int spoils = 0;
        for (int i = 0; i < npc.getInventory().m_6643_(); i++) {
            ItemStack s = npc.getInventory().m_8020_(i);
            if (!s.m_41619_() && !isKeepItem(s.m_41720_())) spoils += s.m_41613_();
        }
        // Counts items, not stacks: 128 items of non-kept goods trigger a camp visit.
        return spoils >= MAX_MINERALS;
    }

    private BlockPos nearestBlockOfType(ServerLevel level, Class<? extends Block> type, int r) {
        BlockPos me = npc.m_20183_();
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (BlockPos p : BlockPos.m_121940_(me.m_7918_(-r, -r, -r), me.m_7918_(r, r, r))) {
            if (type.isInstance(level.m_8055_(p).m_60734_())) {
                double d = me.m_123331_(p);
                if (d < bestD) {
                    bestD = d;
                    best = p.m_7949_();
                }
            }
        }
        return best;
    }

    // ── FLUIDS / LAVA ───────────────────────────────────────────────────────

    /** Seal a fluid cell: a lava source becomes obsidian if it can be poured on and mined,
     *  anything else becomes cobblestone. */
    private void sealFluidAt(ServerLevel level, BlockPos pos) {
        FluidState fs = level.m_6425_(pos);
        if (fs.m_76178_()) return;
        // A lava source becomes the mineable block only when a water bucket and an
        // obsidian-capable pickaxe are both carried.
        if (fs.m_76170_() && fs.m_205070_(FluidTags.f_13132_) && hasWaterBucket() && canMineObsidian()) {
            level.m_7731_(pos, Blocks.f_50080_.m_49966_(), 3);
            level.m_46796_(1501, pos, 0);
            IWOMod.LOGGER.info("[PlayerMimic] {} poured water on a lava source -> obsidian at {}", npc.getLogName(),
                    pos);
            return;
        }
        // Any other cell holding fluid, flowing or source, including a block that holds fluid, is
        // replaced outright by the seal block.
        level.m_7731_(pos, Blocks.f_50652_.m_49966_(), 3);
    }

    private boolean hasWaterBucket() {
        if (npc.m_21205_().m_150930_(Items.f_42447_)) return true;
        MimicInventory inv = npc.getInventory();
        return inv != null && inv.count(Items.f_42447_) > 0;
    }

    private boolean canMineObsidian() {
        if (isObsidianPick(npc.m_21205_())) return true;
        MimicInventory inv = npc.getInventory();
        if (inv == null) return false;
        for (int i = 0; i < inv.m_6643_(); i++) {
            if (isObsidianPick(inv.m_8020_(i))) return true;
        }
        return false;
    }

    private static boolean isObsidianPick(ItemStack st) {
        // Must be a pickaxe that passes the correct-tool check for that block's default state.
        return st.m_41720_() instanceof PickaxeItem && st.m_41735_(Blocks.f_50080_.m_49966_());
    }

    private BlockPos nearestLavaSource(ServerLevel level, int r) {
        BlockPos me = npc.m_20183_();
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (BlockPos p : BlockPos.m_121940_(me.m_7918_(-r, -r, -r), me.m_7918_(r, r, r))) {
            FluidState fs = level.m_6425_(p);
            if (fs.m_76170_() && fs.m_205070_(FluidTags.f_13132_)) {
                double d = me.m_123331_(p);
                if (d < bestD) {
                    bestD = d;
                    best = p.m_7949_();
                }
            }
        }
        return best;
    }

    private BlockPos nearestObsidian(ServerLevel level, int r) {
        BlockPos me = npc.m_20183_();
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (BlockPos p : BlockPos.m_121940_(me.m_7918_(-r, -r, -r), me.m_7918_(r, r, r))) {
            if (level.m_8055_(p).m_60713_(Blocks.f_50080_)) {
                double d = me.m_123331_(p);
                if (d < bestD) {
                    bestD = d;
                    best = p.m_7949_();
                }
            }
        }
        return best;
    }

    private void tickDebugLava(ServerLevel level) {
        npc.m_21573_().m_26573_();
        // One conversion per target. Later ticks mine that same cell until it is gone.
        if (debugLavaTarget == null) {
            BlockPos src = nearestLavaSource(level, 6);
            if (src != null && hasWaterBucket() && canMineObsidian()) {
                level.m_7731_(src, Blocks.f_50080_.m_49966_(), 3);
                level.m_46796_(1501, src, 0);
                debugLavaTarget = src.m_7949_();
                currentBlock = null;
                IWOMod.LOGGER.info("[PlayerMimic] {} DEBUG lava — poured water: lava source -> obsidian at {}",
                        npc.getLogName(), src);
                return;
            }
            // With no source to convert, the nearest existing block of that kind within 6 is mined
            // instead.
            debugLavaTarget = nearestObsidian(level, 6);
            if (debugLavaTarget == null) {
                IWOMod.LOGGER.info("[PlayerMimic] {} DEBUG lava — nothing to do ({})", npc.getLogName(),
                        src == null ? "no lava source nearby" : "missing water bucket / diamond pickaxe");
                finishDebugLava();
            }
            return;
        }
        if (!level.m_8055_(debugLavaTarget).m_60713_(Blocks.f_50080_)) {
            int carried = npc.getInventory() == null ? 0 : npc.getInventory().count(Items.f_41999_);
            IWOMod.LOGGER.info("[PlayerMimic] {} DEBUG lava — obsidian mined, carrying {} obsidian home",
                    npc.getLogName(), carried);
            finishDebugLava();
            return;
        }
        if (!debugLavaTarget.equals(currentBlock)) {
            currentBlock = debugLavaTarget;
            breakTimer = 0;
        }
        tickBreakBlock(level, debugLavaTarget);
    }

    private void finishDebugLava() {
        npc.setDebugMineLava(false);
        debugLavaTarget = null;
        currentBlock = null;
        npc.m_21573_().m_26573_();
        phase = Phase.RETURN_HOME;
    }

    // ── BREAKING ────────────────────────────────────────────────────────────

    /** One tick of breaking {@code pos}. Returns true once the block is gone. */
    private boolean tickBreakBlock(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_()) return true;
        ensureCorrectTool(level, state);
        npc.m_21563_().m_24946_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5);
        swingTimer++;
        if (swingTimer >= SWING_INTERVAL) {
            swingTimer = 0;
            sendSwing(level);
            level.m_5594_(null, pos, state.m_60827_().m_56778_(), SoundSource.BLOCKS, 0.25F,
                    state.m_60827_().m_56774_() * 0.5F);
        }
        breakTimer++;
        int breakTime = getBreakTime(state);
        if (crackPos != null && !crackPos.equals(pos)) {
            level.m_6801_(npc.m_19879_(), crackPos, -1);
        }
        crackPos = pos.m_7949_();
        // The crack stage rises from 0 to 9 with progress. With breakTime 20 it shows stage 5 at
        // tick 10 and stage 9 from tick 18; −1 clears it. The previous position is cleared first,
        // so each mimic shows at most one crack.
        level.m_6801_(npc.m_19879_(), pos, (int) Math.min(9L, 10L * breakTimer / Math.max(1, breakTime)));
        if (breakTimer < breakTime) return false;
        breakTimer = 0;
        level.m_6801_(npc.m_19879_(), pos, -1);
        crackPos = null;
        level.m_5594_(null, pos, state.m_60827_().m_56775_(), SoundSource.BLOCKS, 1.0F, state.m_60827_().m_56774_());
        level.m_46796_(2001, pos, Block.m_49956_(state));
        // The mined item is credited by hand below, from the state read before the block was
        // removed.
        level.m_46961_(pos, false);
        damagePickaxe();
        npc.onMiningProgress();
        // Every neighbour of the new hole is sealed, so breaking into a fluid pocket closes it on
        // the same tick.
        for (Direction d : Direction.values()) {
            sealFluidAt(level, pos.m_121945_(d));
        }
        // Shore up a falling block left overhead.
        BlockPos above = pos.m_7494_();
        BlockState aboveSt = level.m_8055_(above);
        // A falling block left over the new hole is replaced at once with a solid block chosen by
        // its kind.
        if (aboveSt.m_60734_() instanceof FallingBlock) {
            Block shore = aboveSt.m_60713_(Blocks.f_49993_) ? Blocks.f_50394_
                    : aboveSt.m_204336_(BlockTags.f_13029_) ? Blocks.f_50062_ : Blocks.f_50652_;
            level.m_7731_(above, shore.m_49966_(), 3);
        }
        // Collect what was mined.
        if (isOre(state) && npc.passesGatherFilter(state.m_60734_()) && npc.hasPickaxe()) {
            MimicXp.orderVanillaXp(npc, state.getExpDrop(level, level.f_46441_, pos, 0, 0), 6);
            npc.addMineral(ModCompat.isModdedOre(state)
                    ? ModCompat.primaryDrop(level, pos, state, state.m_60734_().m_5456_()) : getMineralItem(state), 1);
            if (npc.traitMineHurts()) {
                // Costs one health but never takes it below 1.
                npc.m_21153_(Math.max(1.0F, npc.m_21223_() - 1.0F));
                IWOMod.LOGGER.info("[Mine] {} took a knock from the rock", npc.getBaseName());
            }
            if (npc.traitMineLucky()) {
                // The extra comes from getMineralItem, not from the ModCompat drop used above for
                // modded ores.
                npc.addMineral(getMineralItem(state), 1);
                IWOMod.LOGGER.info("[Mine] {} turned up something extra", npc.getBaseName());
            }
        } else if (state.m_60713_(Blocks.f_50080_)) {
            npc.addMineral(Items.f_41999_, 1);
        } else if (isStone(state)) {
            Block b = state.m_60734_();
            // These four block kinds only raise the stone counter. Every other stone-tagged block
            // goes into the inventory as its own item, or to the counter when there is no
            // inventory.
            if (b != Blocks.f_50069_ && b != Blocks.f_50652_ && b != Blocks.f_152550_ && b != Blocks.f_152551_) {
                MimicInventory inv = npc.getInventory();
                if (inv != null) {
                    inv.add(b.m_5456_(), 1);
                } else {
                    npc.addStone(1);
                }
            } else {
                npc.addStone(1);
            }
        } else if (state.m_204336_(BlockTags.f_13029_)) {
            MimicInventory inv = npc.getInventory();
            if (inv != null) inv.add(Items.f_41856_, 1);
        } else if (state.m_60713_(Blocks.f_50125_) || state.m_60713_(Blocks.f_50127_)
                || state.m_60713_(Blocks.f_152499_)) {
            MimicInventory inv = npc.getInventory();
            if (inv != null) inv.add(Items.f_41979_, 1);
        } else if (state.m_60713_(Blocks.f_220864_) || state.m_60713_(Blocks.f_220834_)) {
            MimicInventory inv = npc.getInventory();
            if (inv != null) inv.add(Items.f_220186_, 1);
        }
        return true;
    }

    /** Queue an ore block in the tunnel wall if any of its faces is exposed. */
    private void queueIfVisibleOre(ServerLevel level, BlockPos p) {
        BlockState st = level.m_8055_(p);
        if (!isOre(st) || !npc.passesGatherFilter(st.m_60734_())) return;
        for (Direction d : Direction.values()) {
            BlockState side = level.m_8055_(p.m_121945_(d));
            // A single open neighbour on any of the six faces is enough.
            if (side.m_60795_() || side.m_247087_()) {
                branchQueue.add(p.m_7949_());
                return;
            }
        }
    }

    /** Queue 3-wide, 3-high tunnels out from {@code center} in every direction except back
     *  along the entrance, starting {@code inset} blocks out. */
    private void buildBranchQueue(BlockPos center, ServerLevel level, int inset) {
        branchQueue.clear();
        branchCenter = center.m_7949_();
        int branchLen = branchReach(npc.getMineLevelsMined());
        // Three of the four horizontal directions; the one opposite mineDir is left out.
        Direction entrance = mineDir.m_122424_();
        for (Direction dir : new Direction[]{Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST}) {
            if (dir == entrance) continue;
            // Each tunnel is queued to its full length before the next, so tunnels are mined one
            // at a time. A 64-block tunnel queues up to 576 body cells plus ore.
            for (int i = inset + 1; i <= inset + branchLen; i++) {
                BlockPos p = center.m_5484_(dir, i);
                // A tunnel stops at the first step that reaches a house yard, another mimic's
                // footprint, or the staircase.
                if (isNearAnyHouse(level, p) || isInStaircase(p) || isInStaircase(p.m_7494_())) break;
                for (int dy = 0; dy <= 2; dy++) {
                    for (int side = -1; side <= 1; side++) {
                        BlockPos mp = side == 0 ? p.m_7918_(0, dy, 0)
                                : p.m_121945_(side < 0 ? dir.m_122428_() : dir.m_122427_()).m_7918_(0, dy, 0);
                        // Only ore and stone are queued.
                        if (!isInStaircase(mp) && isMineable(level.m_8055_(mp))) {
                            branchQueue.add(mp.m_7949_());
                        }
                    }
                }
                // Ore showing in the walls, floor and ceiling.
                for (int side = -2; side <= 2; side += 4) {
                    for (int dy = -1; dy <= 3; dy++) {
                        BlockPos wall = p.m_5484_(side < 0 ? dir.m_122428_() : dir.m_122427_(), 2).m_7918_(0, dy, 0);
                        queueIfVisibleOre(level, wall);
                    }
                }
                for (int side = -1; side <= 1; side++) {
                    BlockPos col = side == 0 ? p : p.m_121945_(side < 0 ? dir.m_122428_() : dir.m_122427_());
                    queueIfVisibleOre(level, col.m_7495_());
                    queueIfVisibleOre(level, col.m_7918_(0, 3, 0));
                }
            }
        }
    }

    // ── CAMP ROOM ───────────────────────────────────────────────────────────

    /** Queue the rest-area room beside the bottom step, plus the doorway into it. */
    private void enqueueRoom(BlockPos arrival, ServerLevel level) {
        branchQueue.clear();
        carvingRoom = true;
        Direction perp = mineDir.m_122427_();
        // Across the heading from the bottom step: the doorway is at 2, and the room floor runs
        // from 3 to 13 (center 8 ± ROOM_HALF). The staircase spans −1 to 1 across, so doorway and
        // room leave no uncut gap.
        roomCenter = arrival.m_5484_(perp, 8).m_7949_();
        for (int dy = 0; dy <= 1; dy++) {
            addRoomCell(level, arrival.m_5484_(perp, 2).m_6630_(dy));
        }
        // Rings are queued from the center outward. A full 11 × 11 × 3 room is at most 363 cells
        // plus the 2-high doorway. tickMineBranch reorders them nearest-first anyway.
        for (int ring = 0; ring <= ROOM_HALF; ring++) {
            for (int da = -ring; da <= ring; da++) {
                for (int dp = -ring; dp <= ring; dp++) {
                    if (Math.max(Math.abs(da), Math.abs(dp)) != ring) continue;
                    BlockPos col = roomCenter.m_5484_(mineDir, da).m_5484_(perp, dp);
                    for (int dy = 0; dy <= 2; dy++) {
                        addRoomCell(level, col.m_6630_(dy));
                    }
                }
            }
        }
    }

    private void addRoomCell(ServerLevel level, BlockPos c) {
        BlockState st = level.m_8055_(c);
        if (!needsCarving(st)) return;
        // Protected cells and other mimics' footprints are left out of the room.
        if (!BuilderHelpers.isProtectedBlock(st) && !BuilderHelpers.isInsideOtherMimicFootprint(level, npc, c)) {
            branchQueue.add(c.m_7949_());
        }
    }

    /** Crafting table, furnace and chest on one wall, a bed opposite, torches in the corners. */
    private void furnishRoom(ServerLevel level, BlockPos center) {
        if (center == null) return;
        Direction perp = mineDir.m_122427_();
        // The furniture row is 4 toward the negative perpendicular, which is the side nearer the
        // staircase: the room center is 8 toward the positive side, so the row is 4 from the
        // bottom step.
        BlockPos wall = center.m_5484_(perp, -4);
        placeFurniture(level, wall.m_5484_(mineDir, -1), Blocks.f_50091_.m_49966_());
        placeFurniture(level, wall,
                Blocks.f_50094_.m_49966_().m_61124_(BlockStateProperties.f_61374_, perp));
        placeFurniture(level, wall.m_5484_(mineDir, 1),
                Blocks.f_50087_.m_49966_().m_61124_(BlockStateProperties.f_61374_, perp));
        // The bed goes in before the corner torches. Its foot cell is the same cell as the corner
        // at −4 along the heading and +4 across, so that corner keeps the bed and gets no torch.
        placeBed(level, center.m_5484_(perp, 4).m_5484_(mineDir, -4), mineDir);
        for (int sa : new int[]{-4, 4}) {
            for (int sp : new int[]{-4, 4}) {
                placeFurniture(level, center.m_5484_(mineDir, sa).m_5484_(perp, sp), Blocks.f_50081_.m_49966_());
            }
        }
    }

    private void placeFurniture(ServerLevel level, BlockPos pos, BlockState state) {
        if (!level.m_8055_(pos).m_60795_()) return;
        if (!level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP)) return;
        level.m_7731_(pos, state, 3);
    }

    private void placeBed(ServerLevel level, BlockPos foot, Direction dir) {
        BlockPos head = foot.m_121945_(dir);
        if (!level.m_8055_(foot).m_60795_() || !level.m_8055_(head).m_60795_()) return;
        if (!level.m_8055_(foot.m_7495_()).m_60783_(level, foot.m_7495_(), Direction.UP)
                || !level.m_8055_(head.m_7495_()).m_60783_(level, head.m_7495_(), Direction.UP)) return;
        BlockState bed = Blocks.f_50028_.m_49966_().m_61124_(BedBlock.f_54117_, dir);
        level.m_7731_(foot, bed.m_61124_(BedBlock.f_49440_, BedPart.FOOT), 3);
        level.m_7731_(head, bed.m_61124_(BedBlock.f_49440_, BedPart.HEAD), 3);
    }

    /** Center of the first level's room. */
    private BlockPos roomHubCenter() {
        if (mineBase == null || mineDir == null) return null;
        // Step 12 is the last cut step of the first level. With MIN_DESCENT 12, step 13 is the
        // first whose feet reach mineBase.Y − 12, so stairFeet(12) is that level's hub. The room
        // center sits 8 along the perpendicular, as in enqueueRoom. If MIN_DESCENT or the room
        // offset changes, this point no longer matches the carved room.
        return stairFeet(12).m_5484_(mineDir.m_122427_(), 8);
    }

    private BlockPos campFurnacePos(BlockPos c) {
        // Must match furnishRoom: the furnace stands at the wall row, 4 toward the negative
        // perpendicular from the center.
        return c.m_5484_(mineDir.m_122427_(), -4);
    }

    private BlockPos campChestPos(BlockPos c) {
        // One step along the heading from the furnace, where furnishRoom puts the chest.
        return campFurnacePos(c).m_5484_(mineDir, 1);
    }

    private BlockPos campBedPos(BlockPos c) {
        // The foot cell of the bed furnishRoom places; restAtCampIfNight converts it to the head
        // cell.
        return c.m_5484_(mineDir.m_122427_(), 4).m_5484_(mineDir, -4);
    }

    private BlockPos bedHead(ServerLevel level, BlockPos bedPos) {
        BlockState bs = level.m_8055_(bedPos);
        if (bs.m_60734_() instanceof BedBlock && bs.m_61143_(BedBlock.f_49440_) == BedPart.FOOT) {
            return bedPos.m_121945_(bs.m_61143_(BedBlock.f_54117_));
        }
        return bedPos;
    }

    // ── INVENTORY ───────────────────────────────────────────────────────────

    private static boolean isSmeltableRaw(Item it) {
        return it == Items.f_151050_ || it == Items.f_151053_ || it == Items.f_151051_;
    }

    /** Items the miner keeps on itself instead of depositing. */
    private static boolean isKeepItem(Item it) {
        // These stay on the mimic through every unload; hasAnyToUnload and hasSpoilsToDeposit skip
        // them too.
        return it instanceof DiggerItem || it instanceof SwordItem || it == Items.f_42000_
                || it == Items.f_42778_ || it.m_41472_() || it == Items.f_42446_ || it == Items.f_42447_
                || it == Items.f_42448_;
    }

    /** Move one stack (or part of it) into the chest. Raw ores and fuel stay for the furnace. */
    private boolean depositToChest(ServerLevel level, BlockPos chestPos) {
        Container chest = chestContainer(level, chestPos);
        if (chest == null || npc.getInventory() == null) return false;
        MimicInventory inv = npc.getInventory();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (s.m_41619_()) continue;
            Item it = s.m_41720_();
            // Raw ores and the two furnace fuels are held back for stockFurnace.
            if (isKeepItem(it) || isSmeltableRaw(it) || it == Items.f_42413_ || it == Items.f_42414_) continue;
            // A copy goes in, and the real stack shrinks only by what fit. The method returns
            // after the first stack that moved any items, so each call moves at most one stack.
            ItemStack leftover = insertIntoContainer(chest, s.m_41777_());
            int done = s.m_41613_() - leftover.m_41613_();
            if (done > 0) {
                s.m_41774_(done);
                if (s.m_41619_()) inv.m_6836_(i, ItemStack.f_41583_);
                return true;
            }
        }
        return false;
    }

    /** Move one stack of raw ore (input slot) or coal/charcoal (fuel slot) into the furnace. */
    private boolean stockFurnace(ServerLevel level, BlockPos furnacePos) {
        if (!(level.m_7702_(furnacePos) instanceof Container fc) || npc.getInventory() == null) return false;
        MimicInventory inv = npc.getInventory();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (s.m_41619_()) continue;
            // Slot 0 takes raw ores and slot 1 the two fuels; everything else is skipped.
            int slot = isSmeltableRaw(s.m_41720_()) ? 0
                    : s.m_41720_() != Items.f_42413_ && s.m_41720_() != Items.f_42414_ ? -1 : 1;
            if (slot < 0) continue;
            ItemStack cur = fc.m_8020_(slot);
            boolean moved = false;
            if (cur.m_41619_()) {
                // An empty slot takes the whole stack.
                fc.m_6836_(slot, s.m_41777_());
                inv.m_6836_(i, ItemStack.f_41583_);
                moved = true;
            } else if (ItemStack.m_150942_(cur, s)) {
                // Merges only up to the stack's maximum size.
                int m = Math.min(cur.m_41741_() - cur.m_41613_(), s.m_41613_());
                if (m > 0) {
                    cur.m_41769_(m);
                    s.m_41774_(m);
                    if (s.m_41619_()) inv.m_6836_(i, ItemStack.f_41583_);
                    moved = true;
                }
            }
            if (moved) {
                BlockEntity be = level.m_7702_(furnacePos);
                if (be != null) be.m_6596_();
                return true;
            }
        }
        return false;
    }

    private static Container chestContainer(ServerLevel level, BlockPos pos) {
        BlockState st = level.m_8055_(pos);
        if (st.m_60734_() instanceof ChestBlock cb) {
            // ChestBlock's own container lookup is tried first, then any container block entity.
            Container c = ChestBlock.m_51511_(cb, st, level, pos, true);
            if (c != null) return c;
        }
        return level.m_7702_(pos) instanceof Container c ? c : null;
    }

    /** Insert into matching stacks first, then empty slots. Returns what did not fit. */
    private static ItemStack insertIntoContainer(Container c, ItemStack stack) {
        for (int i = 0; i < c.m_6643_() && !stack.m_41619_(); i++) {
            ItemStack slot = c.m_8020_(i);
            if (!slot.m_41619_() && ItemStack.m_150942_(slot, stack)) {
                // Each slot holds at most the smaller of the item's maximum stack size and the
                // container's limit.
                int space = Math.min(slot.m_41741_(), c.m_6893_()) - slot.m_41613_();
                if (space > 0) {
                    int m = Math.min(space, stack.m_41613_());
                    slot.m_41769_(m);
                    stack.m_41774_(m);
                }
            }
        }
        // Empty slots are filled only after every matching stack has been topped up.
        for (int i = 0; i < c.m_6643_() && !stack.m_41619_(); i++) {
            if (c.m_8020_(i).m_41619_()) {
                ItemStack put = stack.m_41777_();
                put.m_41764_(Math.min(Math.min(stack.m_41741_(), c.m_6893_()), stack.m_41613_()));
                c.m_6836_(i, put);
                stack.m_41774_(put.m_41613_());
            }
        }
        return stack;
    }

    // ── SITE SELECTION ──────────────────────────────────────────────────────

    private boolean isNearAnyHouse(ServerLevel level, BlockPos pos) {
        BlockPos ownHouse = npc.getHousePos();
        if (ownHouse != null && Math.abs(pos.m_123341_() - ownHouse.m_123341_()) <= HOUSE_CLEARANCE
                && Math.abs(pos.m_123343_() - ownHouse.m_123343_()) <= HOUSE_CLEARANCE) {
            return true;
        }
        return BuilderHelpers.isInsideOtherMimicFootprint(level, npc, pos);
    }

    /** Scan below the origin for a 2-high air gap next to stone, away from liquids and houses. */
    private BlockPos findCaveEntrance(ServerLevel level, BlockPos origin) {
        // Scans layers 5 to 39 below in steps of 2 (18 layers), on a grid every 4 blocks over ±48
        // (25 × 25 columns). That is up to 11,250 candidates, and each one with stone beside it
        // also scans 125 cells for liquid. The first hit in scan order wins, not the nearest:
        // shallowest layer first, then lowest x, then lowest z.
        for (int dy = -5; dy >= -40; dy -= 2) {
            for (int dx = -SEARCH_RADIUS; dx <= SEARCH_RADIUS; dx += 4) {
                for (int dz = -SEARCH_RADIUS; dz <= SEARCH_RADIUS; dz += 4) {
                    BlockPos check = origin.m_7918_(dx, dy, dz);
                    // A candidate needs open feet and head cells. One stone neighbour among the
                    // four sides and the cell below is enough.
                    if (!level.m_8055_(check).m_60795_() || !level.m_8055_(check.m_7494_()).m_60795_()) continue;
                    boolean hasStone = false;
                    for (BlockPos nb : List.of(check.m_122012_(), check.m_122019_(), check.m_122029_(),
                            check.m_122024_(), check.m_7495_())) {
                        if (isStone(level.m_8055_(nb))) {
                            hasStone = true;
                            break;
                        }
                    }
                    if (hasStone && !isNearLiquid(level, check, 2) && !isInsideAnotherMimicHouse(level, check)) {
                        return check.m_7949_();
                    }
                }
            }
        }
        return null;
    }

    private boolean isNearLiquid(ServerLevel level, BlockPos center, int radius) {
        for (BlockPos p : BlockPos.m_121940_(center.m_7918_(-radius, -radius, -radius),
                center.m_7918_(radius, radius, radius))) {
            if (!level.m_8055_(p).m_60819_().m_76178_()) return true;
        }
        return false;
    }

    /** The remembered mine, or a new surface spot away from the house (which also becomes the
     *  faction's mine if it has none). */
    private BlockPos chooseMineLocation() {
        BlockPos existing = npc.getMinePos();
        if (existing != null) {
            // An existing mine keeps its stored heading; without one, the heading is worked out
            // from the house.
            mineDir = npc.getMineHeading() != null ? npc.getMineHeading() : digDirectionAwayFromHouse();
            return existing;
        }
        BlockPos house = npc.getHousePos() != null ? npc.getHousePos() : npc.m_20183_();
        Direction away = digDirectionAwayFromHouse();
        BlockPos spot = findValidMineSurfaceSpot(house, away);
        npc.setMinePos(spot);
        npc.setMineHeading(away);
        mineDir = away;
        // The new spot becomes the faction's mine only when the faction has none yet.
        if (npc.m_9236_() instanceof ServerLevel nsl) {
            FactionManager mgr = FactionManager.get(nsl);
            Faction f = mgr.getFactionOf(npc.m_20148_());
            if (f != null && !f.hasMine()) {
                f.setMinePos(spot);
                mgr.markDirty();
                IWOMod.LOGGER.info("[PlayerMimic] {} sank {}'s mine at {}", npc.getLogName(), f.getName(), spot);
            }
        }
        return spot;
    }

    /** Walk outward from the house (or past the faction claim) for a dry surface spot
     *  outside houses and planned buildings; falls back to the first candidate. */
    private BlockPos findValidMineSurfaceSpot(BlockPos house, Direction away) {
        if (!(npc.m_9236_() instanceof ServerLevel sl)) return house.m_5484_(away, 16);
        BlockPos base = house;
        int start = 16;
        FactionManager mgr = FactionManager.get(sl);
        Faction faction = mgr.getFactionOf(npc.m_20148_());
        if (faction != null && faction.hasClaim()) {
            base = faction.claimCenter();
            start = faction.getClaimRadius() + 8;
        }
        BlockPos fallback = null;
        // Five candidates, at start and then every 6 blocks up to start + 24 along away. With no
        // claim that is 16 to 40 blocks from the house; with a claim, radius + 8 to radius + 32
        // from the claim center.
        for (int dist = start; dist <= start + 24; dist += 6) {
            BlockPos candidate = base.m_5484_(away, dist);
            BlockPos surface = sl.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, candidate).m_7495_();
            if (fallback == null) fallback = surface;
            if (sl.m_8055_(surface).m_60819_().m_76178_() && sl.m_8055_(surface.m_7494_()).m_60819_().m_76178_()
                    && !isInsideAnotherMimicHouse(sl, surface) && !isInsideFactionBuild(sl, surface)) {
                return surface;
            }
        }
        // If nothing is dry and clear, the first candidate is returned even though it failed the
        // checks.
        return fallback;
    }

    private boolean isInsideFactionBuild(ServerLevel level, BlockPos pos) {
        FactionManager mgr = FactionManager.get(level);
        for (Faction f : mgr.getAllFactions()) {
            VillagePlan plan = mgr.getVillagePlan(f.getId());
            if (plan == null) continue;
            for (VillagePlan.Plot plot : plan.getPlots()) {
                int[] size = BuildingGenerator.sizeFor(plot.origin(), plot.type());
                // Each plot becomes a square from origin − 6 to origin + its larger side + 6.
                int side = Math.max(size[0], size[1]) + 6;
                if (pos.m_123341_() >= plot.origin().m_123341_() - 6
                        && pos.m_123341_() <= plot.origin().m_123341_() + side
                        && pos.m_123343_() >= plot.origin().m_123343_() - 6
                        && pos.m_123343_() <= plot.origin().m_123343_() + side) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isInsideAnotherMimicHouse(ServerLevel level, BlockPos pos) {
        // The mimic's own house yard counts too. Other mimics are looked for within 20 blocks of
        // the spot.
        BlockPos ownHouse = npc.getHousePos();
        if (ownHouse != null && Math.abs(pos.m_123341_() - ownHouse.m_123341_()) <= HOUSE_CLEARANCE
                && Math.abs(pos.m_123343_() - ownHouse.m_123343_()) <= HOUSE_CLEARANCE) {
            return true;
        }
        for (PlayerMimic other : level.m_45976_(PlayerMimic.class, new AABB(pos).m_82400_(20.0))) {
            if (other == npc) continue;
            BlockPos otherHouse = other.getHousePos();
            if (otherHouse != null && Math.abs(pos.m_123341_() - otherHouse.m_123341_()) <= HOUSE_CLEARANCE
                    && Math.abs(pos.m_123343_() - otherHouse.m_123343_()) <= HOUSE_CLEARANCE) {
                return true;
            }
        }
        return false;
    }

    // ── ENTRANCE FRAME ──────────────────────────────────────────────────────

    /** Place the next piece of the entrance frame, torches or sign. Returns true if something
     *  was placed this tick. */
    private boolean placeEntranceFrame(ServerLevel level, BlockPos mineBase, Direction dir) {
        Block material = entranceFrameMaterial();
        Direction out = dir.m_122424_();
        Direction left = dir.m_122427_();
        Direction right = dir.m_122428_();
        // Two-high posts on both sides of the mouth (1 and 2 above the head) and a three-wide
        // lintel at 3, placed in this order, one per call. Cells already holding the material, or
        // any non-open block, are skipped.
        List<BlockPos> frame = List.of(mineBase.m_121945_(left).m_6630_(1), mineBase.m_121945_(left).m_6630_(2),
                mineBase.m_121945_(right).m_6630_(1), mineBase.m_121945_(right).m_6630_(2),
                mineBase.m_121945_(left).m_6630_(3), mineBase.m_6630_(3), mineBase.m_121945_(right).m_6630_(3));
        for (BlockPos p : frame) {
            if (level.m_8055_(p).m_60713_(material)) continue;
            BlockState existing = level.m_8055_(p);
            if (!existing.m_60795_() && !existing.m_247087_()) continue;
            // Running out of material returns false, so digging goes on. Torches and sign are only
            // reached once every frame cell is done.
            if (!chargeEntranceMaterial(material)) return false;
            level.m_46597_(p, material.m_49966_());
            return true;
        }
        for (Direction s : List.of(left, right)) {
            // One block outward from each post at height 2, facing out. The first side with no
            // torch to be had ends the torch step.
            BlockPos t = mineBase.m_121945_(s).m_6630_(2).m_121945_(out);
            if (!level.m_8055_(t).m_60795_()) continue;
            BlockState torch = Blocks.f_50082_.m_49966_().m_61124_(WallTorchBlock.f_58119_, out);
            if (!torch.m_60710_(level, t)) continue;
            if (ensureTorch(level)) {
                level.m_7731_(t, torch, 3);
                consumeTorch();
                return true;
            }
            break;
        }
        BlockPos signPos = mineBase.m_6630_(3).m_121945_(out);
        // Returns false once a sign stands there, which is what ends framing for good.
        return !(level.m_7702_(signPos) instanceof SignBlockEntity) && placeMineSign(level, signPos, out);
    }

    private boolean placeMineSign(ServerLevel level, BlockPos pos, Direction facing) {
        BlockState existing = level.m_8055_(pos);
        if (!existing.m_60795_() && !existing.m_247087_()) return false;
        BlockState signState = Blocks.f_50158_.m_49966_()
                .m_61124_(BlockStateProperties.f_61374_, facing);
        if (!signState.m_60710_(level, pos)) return false;
        level.m_7731_(pos, signState, 3);
        if (level.m_7702_(pos) instanceof SignBlockEntity sign) {
            SignText text = sign.m_277142_().m_276913_(0, Component.m_237115_("chat.insanitywithothers.mine_goal.0"))
                    .m_276913_(1, Component.m_237113_(npc.getBaseName()));
            sign.m_276956_(text, true);
            sign.m_6596_();
            level.m_7260_(pos, signState, signState, 3);
        }
        IWOMod.LOGGER.info("[PlayerMimic] {} marked its mine entrance at {}", npc.getLogName(), pos);
        return true;
    }

    /** Sandstone in deserts (if it carries sand), logs in wooded/cold/jungle/swamp biomes,
     *  cobblestone elsewhere. */
    private Block entranceFrameMaterial() {
        if (BuildMaterials.isDesertBiome(npc)) {
            MimicInventory inv = npc.getInventory();
            // Outside a desert, or without the item, this falls through to the biome checks below.
            if (inv != null && inv.count(Items.f_41856_) > 0) return Blocks.f_50062_;
        }
        if (!BuildMaterials.isForestBiome(npc) && !BuildMaterials.isColdBiome(npc) && !BuildMaterials.isJungleBiome(npc)
                && !BuildMaterials.isSwampBiome(npc)) {
            return Blocks.f_50652_;
        }
        return BuildMaterials.chooseOwnedWood(npc).log;
    }

    private boolean chargeEntranceMaterial(Block material) {
        // That block is paid from the stone counter; any other material comes from the inventory.
        if (material == Blocks.f_50652_) {
            if (npc.getStoneCount() < 1) return false;
            npc.consumeStone(1);
            return true;
        }
        MimicInventory inv = npc.getInventory();
        if (inv == null) return false;
        Item item = material.m_5456_();
        if (inv.count(item) < 1) return false;
        inv.consume(item, 1);
        return true;
    }

    private Direction digDirectionAwayFromHouse() {
        BlockPos house = npc.getHousePos();
        if (house == null) return npc.m_6350_();
        int dx = npc.m_20183_().m_123341_() - house.m_123341_();
        int dz = npc.m_20183_().m_123343_() - house.m_123343_();
        if (dx == 0 && dz == 0) return Direction.EAST;
        // Dominant axis of the offset from the house to the mimic, ties going to x. Standing on
        // the house position gives EAST.
        return Math.abs(dx) >= Math.abs(dz) ? dx >= 0 ? Direction.EAST : Direction.WEST
                : dz >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    private void goHome() {
        // With no house, it paths to where it already stands.
        BlockPos home = npc.getHousePos() != null ? npc.getHousePos() : npc.m_20183_();
        npc.m_21573_().m_26519_(home.m_123341_() + 0.5, home.m_123342_(), home.m_123343_() + 0.5, 1.0);
    }

    // ── LIGHTING ────────────────────────────────────────────────────────────

    /** Place a torch if block light here is too low: on the side walls, else any wall, else the floor. */
    private void maybeLight(ServerLevel level, BlockPos feet, Direction perp) {
        if (level.m_45517_(LightLayer.BLOCK, feet) >= LIGHT_MIN) return;
        if (!ensureTorch(level)) return;
        if (perp != null) {
            // Head height before feet, and the +1 side before −1. The torch goes in the open cell
            // beside the miner, facing back toward it, mounted on the wall beyond.
            for (BlockPos base : List.of(feet.m_7494_(), feet)) {
                for (int side : new int[]{1, -1}) {
                    Direction toWall = side == 1 ? perp : perp.m_122424_();
                    BlockPos cell = base.m_5484_(perp, side);
                    if (!level.m_8055_(cell).m_60795_()) continue;
                    BlockState wt = Blocks.f_50082_.m_49966_()
                            .m_61124_(WallTorchBlock.f_58119_, toWall.m_122424_());
                    if (wt.m_60710_(level, cell)) {
                        level.m_7731_(cell, wt, 3);
                        consumeTorch();
                        return;
                    }
                }
            }
        }
        for (BlockPos cell : List.of(feet.m_7494_(), feet)) {
            if (!level.m_8055_(cell).m_60795_()) continue;
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockState wall = Blocks.f_50082_.m_49966_()
                        .m_61124_(WallTorchBlock.f_58119_, d.m_122424_());
                if (!wall.m_60710_(level, cell)) continue;
                level.m_7731_(cell, wall, 3);
                consumeTorch();
                return;
            }
        }
        // Last resort: a standing torch on the floor, feet cell first.
        for (BlockPos cell : List.of(feet, feet.m_7494_())) {
            if (!level.m_8055_(cell).m_60795_()) continue;
            BlockState floor = Blocks.f_50081_.m_49966_();
            if (!floor.m_60710_(level, cell)) continue;
            level.m_7731_(cell, floor, 3);
            consumeTorch();
            return;
        }
    }

    /** Has a torch, crafting one if it can. */
    private boolean ensureTorch(ServerLevel level) {
        MimicInventory inv = npc.getInventory();
        if (inv == null) return false;
        if (inv.count(Items.f_42000_) > 0) return true;
        // Crafts at most one recipe's output per call.
        Recipe<?> r = MimicCrafting.findRecipeFor(inv, level, Items.f_42000_, true);
        if (r != null) MimicCrafting.craft(inv, r, level);
        return inv.count(Items.f_42000_) > 0;
    }

    private void consumeTorch() {
        MimicInventory inv = npc.getInventory();
        if (inv != null) inv.consume(Items.f_42000_, 1);
    }

    // ── BLOCK CLASSIFICATION ────────────────────────────────────────────────

    private static boolean needsCarving(BlockState st) {
        // Open cells and fittings are never carved, so torches and ladders left in tunnels survive
        // later mining.
        if (st.m_60795_() || st.m_247087_()) return false;
        return !isMineDecor(st);
    }

    /** Torches, ladders, rails and similar fittings that are walked past, not carved. */
    private static boolean isMineDecor(BlockState st) {
        return st.m_60713_(Blocks.f_50081_) || st.m_60713_(Blocks.f_50082_) || st.m_60713_(Blocks.f_50139_)
                || st.m_60713_(Blocks.f_50140_) || st.m_60713_(Blocks.f_50681_) || st.m_60713_(Blocks.f_50155_)
                || st.m_204336_(BlockTags.f_13068_) || st.m_204336_(BlockTags.f_13067_)
                || st.m_204336_(BlockTags.f_13095_);
    }

    private int getBreakTime(BlockState state) {
        return breakTimeFor(npc, state);
    }

    /** Ticks to break a block: base time by block kind, scaled by the held pickaxe's speed. */
    public static int breakTimeFor(PlayerMimic npc, BlockState state) {
        String name = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).m_135815_();
        int base;
        // The name checks run before the ore check. So a deepslate ore takes BREAK_DEEPSLATE (40),
        // not BREAK_ORE (30), and any block whose id contains "obsidian" takes 200.
        if (name.contains("obsidian")) {
            base = BREAK_OBSIDIAN;
        } else if (name.contains("deepslate")) {
            base = BREAK_DEEPSLATE;
        } else if (isOre(state)) {
            base = BREAK_ORE;
        } else {
            base = BREAK_STONE;
        }
        ItemStack pick = npc.m_21205_();
        if (pick.m_41720_() instanceof PickaxeItem p) {
            float speed = p.m_43314_().m_6624_();
            // The base time is scaled against a reference pickaxe speed of 2. Speed 2 leaves it
            // unchanged; speed 8 turns 200 into 50 and 20 into 5. The result is never below 4.
            base = Math.max(4, Math.round(base * (2.0F / speed)));
        } else if (!isOre(state) && MimicTradeBonus.minerBareHandsStone(MimicTradeBonus.Who.of(npc))) {
            base = Math.max(4, Math.round(base * 0.33333334F));
        }
        // Results from 5 to 14 are raised to MIN_BREAK (15); only a result of 4 keeps that pace.
        // Stone (20) with speed 8 gives 5, which becomes 15. Obsidian with speed 8 stays at 50.
        // Bare-handed stone gives 20 × ⅓ ≈ 7, which becomes 15.
        int paced = base <= 4 ? Math.max(4, base) : Math.max(MIN_BREAK, base);
        // The mimic's own work scaling is applied last, with a floor of 3 ticks.
        return Math.max(3, npc.scaleWorkTicks(paced));
    }

    private static boolean isMineable(BlockState st) {
        return isOre(st) || isStone(st);
    }

    private static boolean isOre(BlockState st) {
        return ModCompat.isModdedOre(st) || st.m_204336_(BlockTags.f_144262_) || st.m_204336_(BlockTags.f_144258_)
                || st.m_204336_(BlockTags.f_13043_) || st.m_204336_(BlockTags.f_144259_)
                || st.m_204336_(BlockTags.f_144263_) || st.m_204336_(BlockTags.f_144260_)
                || st.m_204336_(BlockTags.f_144261_) || st.m_204336_(BlockTags.f_144264_);
    }

    private static boolean isStone(BlockState st) {
        return st.m_204336_(BlockTags.f_13061_) || st.m_60713_(Blocks.f_50652_) || st.m_60713_(Blocks.f_152551_)
                || st.m_60713_(Blocks.f_152497_);
    }

    /** The item an ore block yields as a mineral. */
    private static Item getMineralItem(BlockState st) {
        if (st.m_204336_(BlockTags.f_144262_)) return Items.f_42413_;
        if (st.m_204336_(BlockTags.f_144258_)) return Items.f_151050_;
        if (st.m_204336_(BlockTags.f_13043_)) return Items.f_151053_;
        if (st.m_204336_(BlockTags.f_144259_)) return Items.f_42415_;
        if (st.m_204336_(BlockTags.f_144263_)) return Items.f_42616_;
        if (st.m_204336_(BlockTags.f_144260_)) return Items.f_42451_;
        if (st.m_204336_(BlockTags.f_144261_)) return Items.f_42534_;
        if (st.m_204336_(BlockTags.f_144264_)) return Items.f_151051_;
        if (st.m_60713_(Blocks.f_50228_)) return Items.f_42064_;
        if (st.m_60713_(Blocks.f_50334_)) return Items.f_42170_;
        if (st.m_60713_(Blocks.f_50122_)) return Items.f_41958_;
        if (st.m_60713_(Blocks.f_152550_)) return Items.f_151035_;
        if (st.m_60713_(Blocks.f_152551_)) return Items.f_151035_;
        return Items.f_42594_;
    }

    // ── TOOLS / PACKETS ─────────────────────────────────────────────────────

    /** Move the fastest pickaxe from the inventory into the main hand. */
    private void equipPickaxe(ServerLevel level) {
        MimicInventory inv = npc.getInventory();
        if (inv == null) return;
        int bestSlot = -1;
        float bestSpeed = -1.0F;
        for (int i = 0; i < inv.m_6643_(); i++) {
            if (inv.m_8020_(i).m_41720_() instanceof PickaxeItem p) {
                float sp = p.m_43314_().m_6624_();
                // Strictly faster wins, so among equal speeds the first slot is used. The slot is
                // emptied once the copy is in hand.
                if (sp > bestSpeed) {
                    bestSpeed = sp;
                    bestSlot = i;
                }
            }
        }
        if (bestSlot >= 0) {
            npc.m_8061_(EquipmentSlot.MAINHAND, inv.m_8020_(bestSlot).m_41777_());
            inv.m_6836_(bestSlot, ItemStack.f_41583_);
            ClientboundSetEquipmentPacket pkt = new ClientboundSetEquipmentPacket(npc.m_19879_(),
                    List.of(Pair.of(EquipmentSlot.MAINHAND, npc.m_21205_())));
            broadcast(level, pkt);
        }
    }

    /** Put a held pickaxe/shovel back into the inventory and empty the main hand. */
    private void unequip(ServerLevel level) {
        ItemStack main = npc.m_21205_();
        // Only a pickaxe or shovel is put back into the inventory; the main hand is emptied
        // whatever it held.
        if (!main.m_41619_()
                && (main.m_41720_() instanceof PickaxeItem || main.m_41720_() instanceof ShovelItem)) {
            MimicInventory inv = npc.getInventory();
            if (inv != null) {
                ItemStack rest = inv.m_19173_(main.m_41777_());
                if (!rest.m_41619_()) npc.m_19983_(rest);
            }
        }
        npc.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        ClientboundSetEquipmentPacket pkt = new ClientboundSetEquipmentPacket(npc.m_19879_(),
                List.of(Pair.of(EquipmentSlot.MAINHAND, ItemStack.f_41583_)));
        broadcast(level, pkt);
    }

    /** Swap to a shovel for shovel-mineable blocks, a pickaxe otherwise. */
    private void ensureCorrectTool(ServerLevel level, BlockState state) {
        boolean wantsShovel = state.m_204336_(BlockTags.f_144283_);
        ItemStack held = npc.m_21205_();
        boolean holdingShovel = held.m_41720_() instanceof ShovelItem;
        boolean holdingPickaxe = held.m_41720_() instanceof PickaxeItem;
        if (wantsShovel && holdingShovel) return;
        if (!wantsShovel && holdingPickaxe) return;
        Class<?> wantedClass = wantsShovel ? ShovelItem.class : PickaxeItem.class;
        MimicInventory inv = npc.getInventory();
        if (inv == null) return;
        int foundSlot = -1;
        for (int i = 0; i < inv.m_6643_(); i++) {
            // Takes the first matching slot, not the fastest. The held item swaps into that slot.
            if (wantedClass.isInstance(inv.m_8020_(i).m_41720_())) {
                foundSlot = i;
                break;
            }
        }
        if (foundSlot < 0) return;
        ItemStack incoming = inv.m_8020_(foundSlot).m_41777_();
        ItemStack outgoing = held.m_41777_();
        inv.m_6836_(foundSlot, outgoing);
        npc.m_8061_(EquipmentSlot.MAINHAND, incoming);
        ClientboundSetEquipmentPacket pkt = new ClientboundSetEquipmentPacket(npc.m_19879_(),
                List.of(Pair.of(EquipmentSlot.MAINHAND, npc.m_21205_())));
        broadcast(level, pkt);
    }

    private void damagePickaxe() {
        ItemStack held = npc.m_21205_();
        if (held.m_41720_() instanceof PickaxeItem || held.m_41720_() instanceof ShovelItem) {
            // When the tool breaks, the callback empties the main hand.
            held.m_41622_(1, npc, e -> e.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_));
        }
    }

    private void sendSwing(ServerLevel level) {
        ClientboundAnimatePacket pkt = new ClientboundAnimatePacket(npc, 0);
        broadcast(level, pkt);
    }

    /** Send to players in this level within 64 blocks. */
    private void broadcast(ServerLevel level, Packet<?> pkt) {
        for (ServerPlayer sp : level.m_7654_().m_6846_().m_11314_()) {
            // 4096 is 64 squared.
            if (sp.m_9236_() == level && sp.m_20280_(npc) < 4096.0) {
                sp.f_8906_.m_9829_(pkt);
            }
        }
    }

    private boolean isNight(ServerLevel level) {
        return level.m_46468_() % 24000L >= 12541L;
    }
}
