/*
 * Runs one military NPC through a dungeon expedition. It adopts or picks its faction's target,
 * gathers at the claim centre, and marches there in short path-found hops. Inside, it breaks the
 * spawner or waits out the hostiles, then loots chests and chest minecarts and walks back along a
 * breadcrumb trail. The phase field picks which tick method runs; each method advances the phase,
 * and finish() ends the trip and starts the cooldown. When walking fails, the NPC digs stairs with
 * one shared set of step fields: down to loot, up a bank, or up out of a hole. A static claim map
 * lets party-mates follow a single digger, and UUID order breaks ties between members.
 */
package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.Containers;
import com.lannoto.insanitywithothers.common.entity.Hostiles;
import com.lannoto.insanitywithothers.common.entity.MimicInventory;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers;
import com.lannoto.insanitywithothers.common.entity.building.DigJob;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.LootValue;
import com.lannoto.insanitywithothers.common.entity.social.StoreWatch;
import com.lannoto.insanitywithothers.common.entity.village.DungeonTargets;
import com.lannoto.insanitywithothers.common.entity.village.FactionWalls;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.vehicle.AbstractMinecartContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;

/**
 * One instance per NPC, with all trip state in its fields. The start method resets that state only
 * when the NPC's expedition flag is off, so an interrupted trip resumes where it stopped.
 */
public class ExpeditionGoal extends Goal {

    private final PlayerMimic npc;

    /**
     * Squared radii compared with squared block distances: arrival at 12 blocks from the target,
     * inside at 4 blocks, home at 10 blocks from the claim centre.
     */
    private static final double ARRIVE_SQ       = 12 * 12;
    private static final double INSIDE_SQ       =  4 *  4;
    private static final double HOME_SQ         = 10 * 10;
    /**
     * MUSTER_WAIT is 300 ticks. The party counts include the NPC itself, so a PARTY_MINIMUM of 2
     * means one companion is enough.
     */
    private static final int    MUSTER_WAIT     = 15 * 20;
    private static final int    PARTY_MINIMUM   = 2;
    /** Ticks after a finished trip before this NPC looks for another. */
    private static final int    COOLDOWN        = 24000 * 5 / 50;
    /** Search radius for a dungeon target around the claim centre. */
    private static final int    REACH           = 400;
    /**
     * 3000 ticks of marching, or of trying to get inside, before the target is given up. Time
     * spent cutting a bank is refunded in tickTravel.
     */
    private static final int    TRAVEL_PATIENCE = 150 * 20;
    /** Length of one march hop. */
    private static final int    LEG             = 16;
    /** Half-size of the cube searched for a spawner. */
    private static final int    SPAWNER_SCAN    = 8;
    /** The breaker works the spawner from within this squared distance. */
    private static final double DIG_SQ          = 3.5 * 3.5;
    private static final double ROOM            = 14.0;   // scan radius for hostiles
    private static final int    QUIET_ENOUGH    = 5 * 20; // ticks with no spawner + no hostile = cleared
    /**
     * Clearing is abandoned after 2400 ticks. Being below the party minimum is tolerated for 60
     * consecutive ticks before retreating.
     */
    private static final int    CLEAR_PATIENCE  = 120 * 20;
    private static final int    ALONE_GRACE     = 3 * 20;

    /**
     * The spawner breaker is chosen again only when this countdown runs out, so roles stay fixed
     * between checks.
     */
    private static final int    ROLE_INTERVAL = 20;

    /** Half-size of the loot search box when no structure box is known. */
    private static final int    LOOT_SCAN      = 10;
    /** Squared distance from which a chest can be opened. */
    private static final double REACH_SQ      = 4.0;
    /** Ticks standing at a chest before the hand goes down. */
    private static final int    OPEN_TIME     = 20;
    /**
     * 1200 ticks. It bounds both guarding a room with no chest left and trying to walk to loot
     * before digging, through the shared lootTicks counter.
     */
    private static final int    LOOT_PATIENCE = 60 * 20;
    /** Chests already emptied or left alone this trip. */
    private final Set<BlockPos> looted = new HashSet<>();
    /**
     * openTimer counts ticks spent standing at the chest. lootTicks is the loot patience counter.
     * haul totals the items taken this trip and is reset only when a new trip starts.
     */
    private BlockPos chest    = null;
    private int      openTimer = 0;
    private int      lootTicks = 0;
    private int      haul      = 0;

    /** The chest minecart being looted, if any. */
    private AbstractMinecartContainer cart = null;
    /** Carts already rifled, dug for, or judged unreachable. */
    private final Set<java.util.UUID> lootedCarts = new HashSet<>();
    /**
     * Countdown between minecart searches, so findCart runs at most once every 20 ticks while no
     * chest is found.
     */
    private int cartScan = 0;

    /** Order for picking the spawner breaker: the lowest rank is picked first. */
    private static int digRank(PlayerMimic m) {
        // Warriors rank 3 and are picked last. Classes other than the three named rank 0 and are
        // picked first, so an archer (1) is picked before a shaman (2).
        var c = m.getMilitaryClass();
        if (c == com.lannoto.insanitywithothers.common.entity.social
                .MilitaryClass.WARRIOR) return 3;
        if (c == com.lannoto.insanitywithothers.common.entity.social
                .MilitaryClass.SHAMAN)  return 2;
        if (c == com.lannoto.insanitywithothers.common.entity.social
                .MilitaryClass.ARCHER)  return 1;
        return 0;
    }

    /**
     * The NPC waits at the target for up to 400 ticks. partyIsUp counts members within 24 blocks
     * of this NPC.
     */
    private static final int REGROUP_WAIT = 20 * 20;  // then go without them
    private static final double REGROUP_RANGE = 24.0; // "gathered" radius

    /**
     * Normal order is MUSTER, TRAVEL, DELVE, CLEAR, LOOT, HOME, DONE. TRAVEL, DELVE, CLEAR and
     * LOOT can jump straight to HOME on giving up. DONE makes the continue check fail.
     */
    private enum Phase { MUSTER, TRAVEL, DELVE, CLEAR, LOOT, HOME, DONE }
    private Phase     phase  = Phase.MUSTER;
    private BlockPos  target = null;
    private BlockPos  muster = null;
    /**
     * Compared with the dungeon kind's label in overFootprint, and inserted into speech and log
     * text.
     */
    private String    kind   = ""; // the target's kind label
    /**
     * The cooldown is counted down only by the start check, one per call. survey throttles the
     * costly dungeon search for this NPC.
     */
    private int musterTicks = 0;
    private int travelTicks = 0;
    private int cooldown    = 0;
    private int survey      = 0;
    /** Last march hop, replanned when reached or boxed in. */
    private BlockPos  lastLeg = null;
    /** Set the first time the NPC gets inside, so the arrival is only
     *  announced once. */
    private boolean inside = false;

    // ── Trail home ───────────────────────────────────────────────────────
    /** Breadcrumbs dropped on the way in, walked back newest first on the
     *  way home. */
    private final ArrayDeque<BlockPos> trail = new ArrayDeque<>();
    /**
     * Ticks spent heading for the newest crumb on the way home. After 100, that crumb is skipped
     * as unreachable.
     */
    private int crumbWait = 0;

    /** Ticks to wait before heading home, staggered by place in the party. */
    private int queueWait = 0;
    /** Ticks spent standing aside for a party-mate on the trail home. */
    private int yieldTicks = 0;

    /** Where the NPC was when the stall watch last saw it move. */
    private BlockPos lastPos = null;
    /**
     * Counts ticks spent within 2 blocks of lastPos (a squared distance of 4).
     */
    private int stallTicks = 0;
    /** Index into TURNS for the next march hop, advanced on each stall. */
    private int detour = 0;
    /**
     * Radian offsets from the straight heading, about 0, 40 and 80 degrees to each side. march
     * tries them in order starting at detour.
     */
    private static final double[] TURNS = {0, 0.7, -0.7, 1.4, -1.4};
    private static final int WALK_STALL = 10 * 20;
    /**
     * Digging to loot gives up after 900 ticks without getting a whole block nearer. MAX_DIG_STEPS
     * caps a stair at 80 steps, whether dug down to loot or up out of a hole.
     */
    private static final int DIG_STALL = 45 * 20;
    private static final int MAX_DIG_STEPS = 80;

    // ── Interior work ────────────────────────────────────────────────────
    private final DigJob dig        = new DigJob();   // the spawner being broken
    private BlockPos     spawner    = null;           // where it is, or null
    private boolean      sawSpawner = false;          // one was found THIS trip
    private boolean      breaker    = false;          // this NPC is on it
    /** The clearing has been announced. */
    private boolean      announced  = false;

    /**
     * Counters for the CLEAR phase: total ticks, consecutive ticks with no hostile nearby,
     * consecutive ticks below the party minimum, and the countdown to the next breaker choice.
     */
    private int clearTicks = 0;
    private int quietTicks = 0;
    private int aloneTicks = 0;
    private int roleTicks  = 0;

    /**
     * Declares the MOVE and LOOK flags, so the goal selector does not run this goal alongside
     * other goals that use them.
     */
    public ExpeditionGoal(PlayerMimic npc) {
        this.npc = npc;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    /** Takes up the faction's expedition, choosing one for the faction when
     *  it is due and none is set. */
    @Override
    public boolean m_8036_() {
        // Captives, sleepers and raiders do not start. Non-military NPCs start only with the debug
        // flag, and the level must be the server level.
        if (npc.isCaptive() || npc.isRestingInBed() || npc.isRaidingNow()) return false;
        if (!npc.isMilitary() && !npc.isDebugExpedition()) return false;
        if (!(npc.m_9236_() instanceof ServerLevel sl)) return false;

        // Once out, the party stays out until the trip is done.
        if (npc.isOnExpedition() && phase != Phase.DONE && target != null) return true;

        // While the cooldown set by finish() is above zero, each call that reaches here spends one
        // tick of it and refuses.
        if (cooldown > 0) { cooldown--; return false; }

        FactionManager mgr = FactionManager.get(sl);
        Faction f = mgr.getFactionOf(npc.m_20148_());
        if (f == null || !f.hasHome()) return false;
        // The leader stays home; the debug seed is exempt.
        if (f.isLeader(npc.m_20148_()) && !npc.isDebugExpedition()) return false;

        if (!f.hasExpedition()) {
            long now = sl.m_46467_();
            // The first expedition falls at a random time within five days.
            if (f.getNextExpeditionAt() == 0) {
                // Zero means the time is unset, so 1 is added to keep the value non-zero. Worked:
                // at now = 1000 the first trip falls between tick 1001 and 121000, and 120000
                // ticks is five 24000-tick days.
                f.setNextExpeditionAt(now + 1 + npc.m_217043_().m_188503_(120000));
                mgr.markDirty();
            }
            // Until the due time, no member starts and no survey runs.
            if (now < f.getNextExpeditionAt()) return false;
            // The survey only runs once every two minutes per NPC.
            if (survey > 0) { survey--; return false; }
            // 2400 ticks between surveys. The countdown is per NPC, so each member surveys on its
            // own schedule.
            survey = 120 * 20;
            // The debug seed does not pick a target itself; it only joins one that another member
            // stored on the faction.
            if (npc.isDebugExpedition()) return false;
            // f::isSpent lets the search skip targets that forgetTarget marked spent after an
            // earlier trip left or gave up.
            var found = DungeonTargets.find(
                    sl, f.claimCenter(), REACH, f::isSpent);
            if (found == null) return false;
            // The target is stored on the faction, so every member's start check below picks up
            // the same position and kind.
            f.setExpedition(found.pos(), found.kind().label);
            f.setNextExpeditionAt(now + 120000L);
            IWOMod.LOGGER.info("[Expedition] {} sends a party to {} — the "
                    + "next one in five days", f.getName(), found.kind().label);
            mgr.markDirty();
        }
        // Each member copies the shared target into its own fields; later changes to the faction's
        // copy do not reach a member already out.
        target = f.getExpedition();
        kind   = f.getExpeditionKind();
        return target != null;
    }

    @Override
    public boolean m_8045_() {
        // Stops on capture or bed rest, or once finish() has set DONE and cleared the target.
        // Raiding is checked only at start, so it does not end a trip already under way.
        if (npc.isCaptive() || npc.isRestingInBed()) return false;
        return phase != Phase.DONE && target != null
                && npc.m_9236_() instanceof ServerLevel;
    }

    @Override
    public void m_8056_() {
        // A larger path search budget for the trip; restored in finish().
        npc.m_21573_().m_26529_(
                Math.max(3.0f, PlayerMimic.navNodeMultiplier()));
        // Fresh state only for a new trip. A resumed trip keeps its phase, trail, looted sets and
        // cut totals.
        if (!npc.isOnExpedition()) {
            // A new trip starts fresh.
            phase = Phase.MUSTER; regroupTicks = 0; musterTicks = 0;
            travelTicks = 0; inside = false; spawner = null; breaker = false;
            announced = false;
            sawSpawner = false; trail.clear(); crumbWait = 0;
            looted.clear(); lootedCarts.clear(); climbingOut = false;
            cutting = false; cutTotal = 0; stallCount = 0;
            homeBestY = Integer.MIN_VALUE; homeBestDist = Integer.MAX_VALUE;
            homeNoRise = 0;
            boxKnown = false; cachedBox = null;
            chest = null;
            cart = null; cartScan = 0;
            openTimer = 0; lootTicks = 0; haul = 0;
            aloneTicks = 0; quietTicks = 0; clearTicks = 0;
            npc.setOnExpedition(true);
        }
        // A hop planned before an interruption is never reused, nor the closest approach to the
        // loot made before it: progress is measured afresh from where the member stands now.
        lastLeg = null;
        digBest = Integer.MAX_VALUE; digStall = 0;
        // The rally point is the claim centre, or where the NPC stands
        // without a faction.
        if (npc.m_9236_() instanceof ServerLevel sl) {
            Faction f = FactionManager.get(sl).getFactionOf(npc.m_20148_());
            // The muster point is set once and kept across trips. tickHome also uses it as home
            // when the NPC has no faction.
            if (muster == null) muster = f != null ? f.claimCenter() : npc.m_20183_();
        }
    }

    @Override
    public void m_8041_() {
        // On stop or interruption, both dig jobs are cancelled and the breaking flag is cleared.
        // Phase and trail are kept, so a restart continues the trip.
        npc.m_21573_().m_26573_();
        if (dig.active() && npc.m_9236_() instanceof ServerLevel csl)
            dig.cancel(csl, npc);
        if (npc.m_9236_() instanceof ServerLevel stl)
            stairDig.cancel(stl, npc);
        npc.setBreakingSpawner(false);
    }

    /**
     * Ends the trip. It puts any equipped pickaxe back in the inventory, hands placed scaffold
     * steps to leaveScaffold, and sets COOLDOWN (2400 ticks) for the start check to count down.
     */
    private void finish() {
        npc.setOnExpedition(false);
        npc.setBreakingSpawner(false);
        // Back on the default search budget.
        npc.m_21573_().m_26529_(PlayerMimic.navNodeMultiplier());
        if (npc.m_9236_() instanceof ServerLevel sl) {
            dig.cancel(sl, npc);
            stowPickaxe();
            resetDig(sl, null);
        }
        if (!placedSteps.isEmpty()) {
            npc.leaveScaffold(placedSteps);
            placedSteps.clear();
        }
        // endCut must run before target is cleared, because it looks up this NPC's DIGGERS claim
        // by target.
        if (cutting && npc.m_9236_() instanceof ServerLevel sl) endCut(sl);
        phase    = Phase.DONE;
        target   = null;
        spawner  = null;
        trail.clear();
        breaker = false;
        cooldown = COOLDOWN;
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel sl) || target == null) return;

        // The stall watch runs while marching out, and on the final march home once the trail is
        // used up. The other phases rely on their own patience counters.
        if (phase == Phase.TRAVEL || (phase == Phase.HOME && trail.isEmpty()))
            watchForStalls(sl);

        // DONE does nothing here; the continue check ends the goal.
        switch (phase) {
            case MUSTER -> tickMuster(sl);
            case TRAVEL -> tickTravel(sl);
            case DELVE  -> tickDelve(sl);
            case CLEAR  -> tickClear(sl);
            case LOOT   -> tickLoot(sl);
            case HOME   -> tickHome(sl);
            default     -> {}
        }
    }

    /** Enough party members on the expedition are close by. */
    private boolean partyIsUp(ServerLevel sl) {
        // Counts living mimics on any expedition within 24 blocks, itself included, so one
        // companion in range meets PARTY_MINIMUM.
        return sl.m_6443_(PlayerMimic.class,
                npc.m_20191_().m_82400_(REGROUP_RANGE),
                m -> m.m_6084_() && m.isOnExpedition()).size()
                        >= PARTY_MINIMUM;
    }

    /** Ticks spent waiting at the target for the rest of the party. */
    private int regroupTicks = 0;

    private void tickMuster(ServerLevel sl) {
        // Without a rally point the party leaves at once.
        if (muster == null) { phase = Phase.TRAVEL; return; }

        BlockPos feet = npc.m_20183_();
        // Walks to within 6 blocks of the rally point, re-issuing the path only after the previous
        // one has finished, then stands still.
        if (!feet.m_123314_(muster, 6.0)) {
            if (npc.m_21573_().m_26571_())
                npc.m_21573_().m_26519_(muster.m_123341_()+0.5, muster.m_123342_(),
                        muster.m_123343_()+0.5, 1.1);
        } else {
            npc.m_21573_().m_26573_();
        }

        // The muster call is spoken only on the first muster tick.
        if (++musterTicks == 1)
            npc.speak(Component.m_237110_(
                    "speech.insanitywithothers.expeditiongoal.muster", kind));

        // Counted in a box 10 blocks around the rally point rather than around this NPC, so
        // members still walking in are not counted.
        long here = sl.m_6443_(PlayerMimic.class,
                new AABB(muster).m_82400_(10),
                m -> m.m_6084_() && m.isOnExpedition()).size();
        // Depart when the party is made, or alone once the wait runs out.
        if (here >= PARTY_MINIMUM
                || musterTicks > MUSTER_WAIT) {
            IWOMod.LOGGER.info("[Expedition] {} sets out for {} at {} with {} in the party",
                    npc.getBaseName(), kind, target.m_123344_(), here);
            npc.speak(Component.m_237115_(
                    "speech.insanitywithothers.expeditiongoal.0"));
            phase = Phase.TRAVEL;
        }
    }

    /** Standing within the target structure's box counts as arrived;
     *  dungeons are not judged this way. */
    private boolean overFootprint(ServerLevel sl) {
        // Dungeons count as arrived only by the 12-block radius in tickTravel.
        if (DungeonTargets.Kind.DUNGEON.label.equals(kind)) return false;
        BlockPos fp = npc.m_20183_();
        int ddx = fp.m_123341_() - target.m_123341_(), ddz = fp.m_123343_() - target.m_123343_();
        // Anything more than 40 blocks from the target horizontally is ruled out before the
        // structure box is looked up.
        if (ddx * ddx + ddz * ddz > 40 * 40) return false;
        var box = structureBox(sl);
        if (box == null) return false;
        // Only x and z are tested, so standing above or below the box still counts as over it.
        return fp.m_123341_() >= box.m_162395_() && fp.m_123341_() <= box.m_162399_()
            && fp.m_123343_() >= box.m_162398_() && fp.m_123343_() <= box.m_162401_();
    }

    /**
     * cutting is set by startCut and cleared by endCut. cutDir is the side being climbed.
     */
    private boolean cutting = false;
    private Direction cutDir = null;
    /** Consecutive stalls — the bank trigger fires on the second. */
    private int stallCount = 0;
    /** Steps cut over all the banks of this trip, capped by MAX_CUT_STEPS. */
    private int cutTotal = 0;
    /**
     * Cap on steps cut up banks over a whole trip.
     */
    private static final int MAX_CUT_STEPS = 40;

    /** Which side to cut steps on, toward the next leg (or the target), or
     *  null when no bank is there to cut. */
    private Direction bankDirection(ServerLevel sl) {
        // Heads for the planned hop when there is one, otherwise for the target.
        BlockPos to = lastLeg != null ? lastLeg : target;
        int hx = to.m_123341_() - npc.m_146903_();
        int hz = to.m_123343_() - npc.m_146907_();
        var ax = hx > 0 ? Direction.EAST
                : hx < 0 ? Direction.WEST : null;
        var az = hz > 0 ? Direction.SOUTH
                : hz < 0 ? Direction.NORTH : null;
        // The axis with the larger offset is tried first. Worked: 10 east and 3 north gives EAST,
        // then NORTH. A zero offset gives null for that axis, which bankAt and the loop below
        // reject.
        Direction first = Math.abs(hx) >= Math.abs(hz) ? ax : az;
        Direction second = (first == ax) ? az : ax;
        // A bank right beside the feet comes first.
        if (bankAhead(sl, first)) return first;
        if (bankAhead(sl, second)) return second;
        // Then a dry cell the NPC can step onto, with the bank beyond it.
        for (var dir : new Direction[] { first, second }) {
            if (dir == null) continue;
            BlockPos a = npc.m_20183_().m_121945_(dir);
            if (BuilderHelpers.canStandAt(sl, a)
                    && sl.m_6425_(a).m_76178_()
                    && bankAt(sl, a, dir)) {
                // cutApproach is this method's second output; tickCut walks onto that cell before
                // it starts digging.
                cutApproach = a.m_7949_();
                return dir;
            }
        }
        return null;
    }
    /** The cell to step onto before cutting, if the bank is one cell away. */
    private BlockPos cutApproach = null;
    private boolean bankAhead(ServerLevel sl, Direction d) {
        return bankAt(sl, npc.m_20183_(), d);
    }

    /** A solid two-high face beside {@code from} that is neither in the
     *  two excluded block tags nor player-built. */
    private boolean bankAt(ServerLevel sl, BlockPos from, Direction d) {
        // Both the cell beside and the cell above it must be solid, so a one-block rise does not
        // count as a bank.
        if (d == null) return false;
        BlockPos a = from.m_121945_(d);
        for (BlockPos c : new BlockPos[] { a, a.m_7494_() }) {
            var st = sl.m_8055_(c);
            if (!solidAt(sl, c)) return false;
            if (st.m_204336_(BlockTags.f_13106_)
               || st.m_204336_(BlockTags.f_13035_))
                return false;
            if (BuilderHelpers.isPlayerBuilt(st)) return false;
        }
        return true;
    }

    private void startCut(ServerLevel sl, Direction d) {
        var approach = cutApproach;   // resetDig would erase it
        // Drops any stair claim and step state, because the bank cut reuses digDir, digCell and
        // stepTo.
        resetDig(sl, null);
        cutApproach = approach;
        cutting = true; cutDir = d;
        digDir = d;
        // Claim the cut so party-mates follow instead of cutting their own.
        DIGGERS.put(target.m_7949_(), new Digger(npc.m_20148_(), sl.m_46467_()));
        IWOMod.LOGGER.info("[Expedition] {} is stuck at the foot of a bank at {} "
                + "— cutting steps up it ({})",
                npc.getBaseName(), npc.m_20183_().m_123344_(), d);
    }

    /** One climb-step; true while cutting or following a party-mate who is. */
    private boolean tickCut(ServerLevel sl) {
        long now = sl.m_46467_();
        // A member that is not cutting follows a live cutter for this target. The cutter's claim
        // must be renewed within 200 ticks and the cutter within 32 blocks. Returning true
        // suspends the follower's own marching.
        if (!cutting) {
            var dv = DIGGERS.get(target);
            if (dv != null && !dv.who().equals(npc.m_20148_())
                    && now - dv.seen() < 200
                    && sl.m_8791_(dv.who()) instanceof PlayerMimic lead
                    && lead.m_6084_()
                    && lead.m_20280_(npc) < 32 * 32) {
                // The follower re-targets the lead when its path is done, or every 40 ticks.
                if (npc.m_21573_().m_26571_() || now % 40 == 0)
                    npc.m_21573_().m_5624_(lead, 1.1);
                return true;
            }
            return false;
        }
        // The cutter renews its claim every tick, so followers keep seeing it as fresh.
        DIGGERS.put(target.m_7949_(), new Digger(npc.m_20148_(), now));
        // Step onto the cut's foot before picking blocks.
        if (cutApproach != null) {
            var foot = npc.m_20183_();
            // Only x and z are compared, so reaching the cell at any height counts.
            if (foot.m_123341_() == cutApproach.m_123341_()
                    && foot.m_123343_() == cutApproach.m_123343_()) {
                cutApproach = null; stepWait = 0;
            } else {
                npc.m_21566_().m_6849_(cutApproach.m_123341_() + 0.5,
                        cutApproach.m_123342_(), cutApproach.m_123343_() + 0.5, 1.0);
                // The NPC has 60 ticks to step onto the cell; after that the cut is dropped.
                if (++stepWait > 60) {
                    cutApproach = null; endCut(sl); return false;
                }
                return true;
            }
        }
        // The top-of-bank test runs only between steps, not while a cell is being dug or a step
        // walked onto.
        boolean midStep = stepTo != null || digCell != null;
        if (!midStep && !bankAhead(sl, cutDir)) {
            IWOMod.LOGGER.info("[Expedition] {} is up the bank at {} — {} step(s) cut",
                    npc.getBaseName(), npc.m_20183_().m_123344_(),
                    digSteps);
            endCut(sl);
            return false;
        }
        // A point 8 blocks along cutDir gives tickStairUp its heading. Since digDir was set to
        // cutDir, that direction is tried first.
        BlockPos ahead = npc.m_20183_().m_5484_(cutDir, 8);
        String why = null;
        // Worked: 35 steps from earlier banks plus 5 in this one reaches 40 and stops the cut.
        if (cutTotal + digSteps >= MAX_CUT_STEPS)
            why = "it has cut " + MAX_CUT_STEPS + " steps this trip already";
        else if (!tickStairUp(sl, ahead, false)) why = stairWhy;
        if (why != null) {
            IWOMod.LOGGER.info("[Expedition] {} cannot cut up the bank at {}: {}",
                    npc.getBaseName(), npc.m_20183_().m_123344_(), why);
            endCut(sl);
            // Turns the next march hop, so the NPC does not walk straight back into the same bank.
            detour = (detour + 1) % TURNS.length;
            return false;
        }
        return true;
    }

    private void endCut(ServerLevel sl) {
        // Adds this bank's steps to the trip total before resetDig sets digSteps back to zero.
        cutTotal += digSteps;
        var dv = target == null ? null : DIGGERS.get(target);
        // Releases the claim only when this NPC holds it, so a follower's endCut cannot erase the
        // cutter's claim.
        if (dv != null && dv.who().equals(npc.m_20148_())) DIGGERS.remove(target);
        cutting = false; cutApproach = null; resetDig(sl, null);
        lastLeg = null;     // re-march over the new ground
        stallCount = 0;
    }

    private void tickTravel(ServerLevel sl) {
        // Arrival is being within 12 blocks of the target, or standing over the structure's
        // footprint.
        if (npc.m_20183_().m_123331_(target) <= ARRIVE_SQ
                || overFootprint(sl)) {
            // Wait at the target for the party, then go in without them.
            if (!partyIsUp(sl) && ++regroupTicks <= REGROUP_WAIT) {
                npc.m_21573_().m_26573_();
                npc.m_21563_().m_24946_(target.m_123341_()+0.5,
                        target.m_123342_()+1.5, target.m_123343_()+0.5);
                if (regroupTicks == 1) {
                    npc.speak(Component.m_237110_(
                            "speech.insanitywithothers.expeditiongoal.muster", kind));
                    IWOMod.LOGGER.info("[Expedition] {} is first to {} — "
                            + "holding at the door for the party",
                            npc.getBaseName(), kind);
                }
                return;
            }
            // The first crumb is dropped at the door; the trail is what HOME walks back.
            phase = Phase.DELVE; dropCrumb(); travelTicks = 0;
            npc.speak(Component.m_237115_(
                    "speech.insanitywithothers.expeditiongoal.1"));
            IWOMod.LOGGER.info("[Expedition] {} reached {} at {} ({})",
                    npc.getBaseName(), kind, target.m_123344_(),
                    partyIsUp(sl) ? "the party is up"
                                  : "alone — nobody else made it in time");
            return;
        }
        // Giving up marks the target spent for the whole faction before heading home.
        if (++travelTicks > TRAVEL_PATIENCE) {
            npc.speak(Component.m_237115_(
                    "speech.insanitywithothers.expeditiongoal.2"));
            IWOMod.LOGGER.info("[Expedition] {} gave up reaching {} — heading home",
                    npc.getBaseName(), kind);
            forgetTarget(sl);
            phase = Phase.HOME;
            return;
        }

        // Time spent cutting steps does not count against the patience.
        if (tickCut(sl)) { travelTicks--; return; }

        // A new hop is planned when there is none, when within 3 blocks of the last one, or when
        // the current path has finished. Otherwise the current path keeps running.
        boolean needLeg = lastLeg == null
                || npc.m_20183_().m_123331_(lastLeg) < 3 * 3
                || npc.m_21573_().m_26571_();
        if (needLeg) {
            lastLeg = march(sl, target);
            if (npc.isDebugExpedition() && travelTicks % 40 == 0)
                IWOMod.LOGGER.info("[Expedition] {} marching — {} blocks to go, next leg {}",
                        npc.getBaseName(),
                        (int) Math.sqrt(npc.m_20183_().m_123331_(target)),
                        lastLeg == null ? "none" : lastLeg.m_123344_());
        }
    }

    /** One hop toward {@code dest}: a path that reaches a hop end wins,
     *  else the path ending nearest the destination, else any accepted
     *  move, else a blind step straight ahead.
     *
     *  @return the hop just walked, for the arrival and replan checks. */
    private BlockPos march(ServerLevel sl, BlockPos dest) {
        // The hops cannot find the gate round a long town wall: a march between the town inside
        // its wall and the land outside goes by a spot four blocks out from the gate, and outside
        // it takes no hop that ends within the wall.
        Faction f = FactionManager.get(sl).getFactionOf(npc.m_20148_());
        // With no wall or no faction there is no gate, and the hops are unconstrained.
        BlockPos gate = f == null || !f.hasWall() ? null : f.getGate();
        boolean keepOut = false;
        if (gate != null) {
            // The wall the gate sits on picks the offset: x+4 for the max-x wall, x-4 for the
            // min-x wall, otherwise z+4 for the max-z wall or z-4. Worked: a gate on the max-x
            // wall gives out = gate + (4, 0, 0).
            int ox = gate.m_123341_() == f.wallMaxX() ? 4 : gate.m_123341_() == f.wallMinX() ? -4 : 0;
            int oz = ox != 0 ? 0 : gate.m_123343_() == f.wallMaxZ() ? 4 : -4;
            BlockPos out = gate.m_7918_(ox, 0, oz);
            boolean in = FactionWalls.insideWalls(f, npc.m_20183_());
            // When start and destination are on different sides of the wall, the spot outside the
            // gate becomes the destination. From outside, this holds only until the NPC is within
            // 4 blocks of that spot; then it heads through the gate.
            if (in != FactionWalls.insideWalls(f, dest) && (in || npc.m_20183_().m_123331_(out) > 4 * 4)) dest = out;
            // Once outside with an outside destination, no hop may end inside the ring.
            keepOut = !in && !FactionWalls.insideWalls(f, dest);
            // Outside, with the wall across the way, it goes by the ring's corner four blocks out
            // that it sees directly and that lies nearest the destination.
            if (keepOut && crosses(f, npc.m_20183_(), dest)) {
                BlockPos best = null;
                for (int cx : new int[] { f.wallMinX() - 4, f.wallMaxX() + 4 })
                    for (int cz : new int[] { f.wallMinZ() - 4, f.wallMaxZ() + 4 }) {
                        BlockPos c = new BlockPos(cx, npc.m_20183_().m_123342_(), cz);
                        if (!crosses(f, npc.m_20183_(), c)
                                && (best == null || c.m_123331_(dest) < best.m_123331_(dest))) best = c;
                    }
                if (best != null) dest = best;
            }
        }
        Path bestPath = null;
        BlockPos bestLeg = null;
        // A path counts as progress only if it ends at a squared distance more than 4 below the
        // current one. Worked: from squared distance 100, a path ending at 96 or more is not
        // taken.
        double bestLeft = npc.m_20183_().m_123331_(dest) - 4;
        for (int i = 0; i < TURNS.length; i++) {
            // Starting at detour rotates the first turn tried, so after a stall the replan prefers
            // a new angle. Each turn is tried at 16 blocks, then at 8.
            double turn = TURNS[(i + detour) % TURNS.length];
            for (int reach : new int[] { LEG, LEG / 2 }) {
                BlockPos leg = legAt(sl, dest, reach, turn);
                if (keepOut && FactionWalls.insideWalls(f, leg)) continue;
                Path headed = npc.m_21573_().m_7864_(leg, 1);
                if (headed != null && headed.m_77395_() != null) {
                    // A complete path to a hop end that the navigator accepts is taken at once.
                    // Otherwise the path ending nearest the destination is remembered.
                    if (headed.m_77403_()
                            && npc.m_21573_().m_26536_(headed, 1.15))
                        return leg;
                    double left = headed.m_77395_().m_77288_()
                            .m_123331_(dest);
                    if (left < bestLeft) {
                        bestLeft = left;
                        bestPath = headed;
                        bestLeg = leg;
                    }
                }
            }
        }
        // No complete path was found, so the partial path that got nearest is used.
        if (bestPath != null && npc.m_21573_().m_26536_(bestPath, 1.15))
            return bestLeg;
        // Fallback when no computed path made progress: move orders to the same turned hops in the
        // same order, each at ground height and then at the NPC's own height.
        for (int i = 0; i < TURNS.length; i++) {
            double turn = TURNS[(i + detour) % TURNS.length];
            for (int reach : new int[] { LEG, LEG / 2 }) {
                BlockPos leg = legAt(sl, dest, reach, turn);
                if (keepOut && FactionWalls.insideWalls(f, leg)) continue;
                // The leg's own ground first, then the NPC's own height.
                if (npc.m_21573_().m_26519_(leg.m_123341_()+0.5,
                        leg.m_123342_(), leg.m_123343_()+0.5, 1.15)) return leg;
                if (npc.m_21573_().m_26519_(leg.m_123341_()+0.5,
                        npc.m_20186_(), leg.m_123343_()+0.5, 1.15)) return leg;
            }
        }
        // Last resort: a direct movement order 16 blocks straight ahead at the current height,
        // bypassing the navigator.
        BlockPos leg = legAt(sl, dest, LEG, 0);
        npc.m_21566_().m_6849_(leg.m_123341_()+0.5, npc.m_20186_(),
                leg.m_123343_()+0.5, 1.15);
        return leg;
    }

    /** Whether the straight line from a to b passes within the wall's ring. */
    private static boolean crosses(Faction f, BlockPos a, BlockPos b) {
        // Samples n+1 points along the line, about one per block. Integer division truncates
        // toward a, and height is set to 0. Worked: from x 0 to x 10, n is 11 and the samples are
        // x = 0, 0, 1, ..., 10.
        int n = (int) Math.sqrt(a.m_123331_(b)) + 1;
        for (int i = 0; i <= n; i++)
            if (FactionWalls.insideWalls(f, new BlockPos(a.m_123341_() + (b.m_123341_() - a.m_123341_()) * i / n, 0,
                    a.m_123343_() + (b.m_123343_() - a.m_123343_()) * i / n))) return true;
        return false;
    }

    // ── Stall watch ──────────────────────────────────────────────────────
    private void watchForStalls(ServerLevel sl) {
        // Moving more than 2 blocks from the last seen spot resets the watch and the
        // consecutive-stall count.
        if (lastPos == null || npc.m_20183_().m_123331_(lastPos) > 4.0) {
            lastPos = npc.m_20183_(); stallTicks = 0; stallCount = 0;
            return;
        }
        // Every 60 ticks spent within that radius counts as one stall.
        if (++stallTicks < 3 * 20) return;
        stallTicks = 0;
        // A second stall in a row on the march: try cutting steps up a bank.
        if (phase == Phase.TRAVEL && !cutting && ++stallCount >= 2
                && cutTotal < MAX_CUT_STEPS) {
            // On the second consecutive stall, with cut steps to spare, a bank beside or one cell
            // ahead is cut instead of turning.
            var dir = bankDirection(sl);
            if (dir != null) { startCut(sl, dir); return; }
        }
        // Otherwise the next hop turns to the next TURNS entry, and lastLeg is cleared to force a
        // replan.
        detour = (detour + 1) % TURNS.length;
        lastLeg = null;     // replan, hopefully at an angle that gets somewhere
        if (npc.isDebugExpedition())
            IWOMod.LOGGER.info("[Expedition] {} is stuck — trying a way round",
                    npc.getBaseName());
    }

    /** A hop end {@code reach} blocks toward {@code dest}, turned by
     *  {@code turn} radians, on the ground there; {@code dest} itself when
     *  it is within reach and unturned. */
    private BlockPos legAt(ServerLevel sl, BlockPos dest, int reach,
                           double turn) {
        // Measured from the NPC's exact position, not its block.
        double dx = dest.m_123341_() - npc.m_20185_(), dz = dest.m_123343_() - npc.m_20189_();
        double flat = Math.sqrt(dx * dx + dz * dz);
        // Within reach and unturned, the destination itself is returned, keeping its own height.
        if (flat <= reach && turn == 0) return dest;
        double ux = dx / flat, uz = dz / flat;
        if (turn != 0) {
            double cos = Math.cos(turn), sin = Math.sin(turn);
            // Rotates the unit heading by turn radians in the x–z plane.
            double rx = ux*cos - uz*sin, rz = ux*sin + uz*cos;
            ux = rx; uz = rz;
        }
        int x = (int) Math.round(npc.m_20185_() + ux * reach);
        int z = (int) Math.round(npc.m_20189_() + uz * reach);
        // The hop's height comes from the ground at its end, so hops follow the terrain rather
        // than the NPC's current level.
        int y = BuilderHelpers.solidGroundY(sl, x, z) + 1;
        return new BlockPos(x, y, z);
    }

    // ── Interior ─────────────────────────────────────────────────────────

    private void tickDelve(ServerLevel sl) {
        // Crumbs keep dropping while going in, so the way home retraces the interior too.
        dropCrumb();
        double d = npc.m_20183_().m_123331_(target);
        // Inside means within 4 blocks of the target, or over the structure footprint.
        if (!(d <= INSIDE_SQ) && !overFootprint(sl)) {
            if (npc.m_21573_().m_26571_() && !npc.m_21573_().m_26519_(
                    target.m_123341_()+0.5, target.m_123342_(), target.m_123343_()+0.5, 1.0)) {
                // No way to the target itself: try a random spot around it.
                BlockPos rim = target.m_7918_(npc.m_217043_().m_188503_(9) - 4, 0,
                        npc.m_217043_().m_188503_(9) - 4);
                // The fallback spot is offset -4 to 4 on x and z, for example (-4, +4), and raised
                // to the ground there.
                int y = BuilderHelpers.solidGroundY(sl, rim.m_123341_(), rim.m_123343_()) + 1;
                npc.m_21573_().m_26519_(rim.m_123341_()+0.5, y, rim.m_123343_()+0.5, 1.0);
            }
            // travelTicks was reset to 0 on arrival, so getting inside has its own 3000-tick
            // allowance.
            if (++travelTicks > TRAVEL_PATIENCE) {
                npc.speak(Component.m_237115_(
                        "speech.insanitywithothers.expeditiongoal.4"));
                IWOMod.LOGGER.info("[Expedition] {} could not get into {} — heading home",
                        npc.getBaseName(), kind);
                forgetTarget(sl);
                phase = Phase.HOME;
            }
            return;
        }
        npc.m_21573_().m_26573_();
        npc.m_21563_().m_24946_(target.m_123341_()+0.5, target.m_123342_()+1,
                target.m_123343_()+0.5);
        // The first arrival is announced once per trip; a resumed trip does not repeat it.
        if (!inside) {
            inside = true;
            npc.speak(Component.m_237115_(
                    "speech.insanitywithothers.expeditiongoal.3"));
            IWOMod.LOGGER.info("[Expedition] {} is INSIDE {} at {}",
                    npc.getBaseName(), kind, target.m_123344_());
        }
        // DELVE hands over to CLEAR on the same tick the NPC is inside.
        phase = Phase.CLEAR;
        travelTicks = 0;
        clearTicks = 0;
    }

    private void tickClear(ServerLevel sl) {
        // The party here is every member on an expedition within 22 blocks, this NPC included.
        List<PlayerMimic> party = partyHere(sl);
        if (party.size() < PARTY_MINIMUM) {
            // Worked: 61 consecutive ticks below the minimum start the retreat, and a single tick
            // with company resets the count.
            if (++aloneTicks > ALONE_GRACE) {
                npc.speak(Component.m_237115_(
                        "speech.insanitywithothers.expeditiongoal.5"));
                IWOMod.LOGGER.info("[Expedition] {} is alone in {} — retreating",
                        npc.getBaseName(), kind);
                leaveClearing(sl);
                return;
            }
        } else {
            aloneTicks = 0;
        }
        // Searches again when no spawner is known or the known block is no longer a spawner, as
        // after a party-mate breaks it.
        if (spawner == null || !sl.m_8055_(spawner).m_60713_(Blocks.f_50085_))
            spawner = findSpawner(sl);
        // Remembers that a spawner was seen this trip, so its disappearance below counts as
        // cleared.
        if (spawner != null) sawSpawner = true;
        // One party member breaks the spawner; the rest hold the room.
        if (roleTicks-- <= 0) {
            roleTicks = ROLE_INTERVAL;
            boolean wasBreaker = breaker;
            // Every member runs the same choice over its own party list, so members that see the
            // same party agree on a single breaker.
            breaker = spawner != null && chooseBreaker(party) == npc;
            if (breaker && !wasBreaker) takeUpTheJob(sl, party);
            // A member that loses the breaker role cancels its dig and puts the pickaxe away.
            if (!breaker && wasBreaker) {
                dig.cancel(sl, npc);
                stowPickaxe();
            }
            npc.setBreakingSpawner(breaker);
        }
        if (breaker) workTheSpawner(sl);
        else holdTheRoom(sl);
        // workTheSpawner may already have moved this NPC to LOOT through cleared().
        if (phase != Phase.CLEAR) return;
        if (spawner == null) {
            // A spawner seen this trip and now gone ends the clearing at once, even with hostiles
            // about.
            if (sawSpawner) { cleared(sl); return; }
            boolean hostiles = Hostiles.any(sl, npc.m_20191_().m_82400_(ROOM));
            // With no spawner ever seen, the room counts as clear after more than 100 consecutive
            // ticks with no hostile within 14 blocks.
            quietTicks = hostiles ? 0 : quietTicks + 1;
            if (quietTicks > QUIET_ENOUGH && cleared(sl)) return;
        }
        if (++clearTicks > CLEAR_PATIENCE) {
            npc.speak(Component.m_237115_(
                    "speech.insanitywithothers.expeditiongoal.6"));
            IWOMod.LOGGER.info("[Expedition] {} gave up clearing {}",
                    npc.getBaseName(), kind);
            leaveClearing(sl);
        }
    }

    /**
     * Moves only this NPC to LOOT; each member reaches it through its own tick. The return value
     * is true on every path, so callers use it just to stop.
     */
    private boolean cleared(ServerLevel sl) {
        if (!announced) {
            announced = true;
            npc.speak(Component.m_237115_(
                    "speech.insanitywithothers.expeditiongoal.7"));
            IWOMod.LOGGER.info("[Expedition] {} CLEARED {} at {}",
                    npc.getBaseName(), kind, target.m_123344_());
        }
        dig.cancel(sl, npc);
        npc.setBreakingSpawner(false);
        breaker = false;
        stowPickaxe();
        phase = Phase.LOOT;
        lootTicks = 0;
        openTimer = 0;
        return true;
    }

    /**
     * Shared exit from inside the target (retreat, giving up, a full inventory, finished looting):
     * marks the target spent, switches to HOME and staggers the departures.
     */
    private void leaveClearing(ServerLevel sl) {
        dig.cancel(sl, npc);
        npc.setBreakingSpawner(false);
        breaker = false;
        stowPickaxe();
        forgetTarget(sl);
        phase = Phase.HOME;
        travelTicks = 0;
        lastLeg = null;
        // Leave one at a time, in a fixed order across the party.
        List<PlayerMimic> party = partyHere(sl);
        // Sorted by UUID, each member waits 30 ticks per member ahead of it; the third in order
        // waits 60. A member missing from the list gets index -1 and does not wait.
        party.sort(Comparator.comparing(Entity::m_20148_));
        queueWait = Math.max(0, party.indexOf(npc)) * 30;
        yieldTicks = 0;
    }

    private List<PlayerMimic> partyHere(ServerLevel sl) {
        // Copied into a new list so callers can sort it.
        return new ArrayList<>(sl.m_6443_(PlayerMimic.class,
                npc.m_20191_().m_82400_(22.0),
                m -> m.m_6084_() && m.isOnExpedition()));
    }

    /** The target itself if it is a spawner, else the nearest spawner around
     *  the NPC. */
    private BlockPos findSpawner(ServerLevel sl) {
        // The target is checked first. Then every block in a cube 8 blocks each way around the NPC
        // (17 wide) is scanned, keeping the nearest spawner.
        if (target != null && sl.m_8055_(target).m_60713_(Blocks.f_50085_)) return target;
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        BlockPos me = npc.m_20183_();
        for (BlockPos p : BlockPos.m_121940_(
                me.m_7918_(-SPAWNER_SCAN, -SPAWNER_SCAN, -SPAWNER_SCAN),
                me.m_7918_(SPAWNER_SCAN, SPAWNER_SCAN, SPAWNER_SCAN))) {
            if (!sl.m_8055_(p).m_60713_(Blocks.f_50085_)) continue;
            double d = p.m_123331_(me);
            if (d < bestD) {
                bestD = d;
                // The position is copied because the iterator reuses one mutable position for
                // every block.
                best = p.m_7949_();
            }
        }
        return best;
    }

    /** By rank, then whoever has a pickaxe, then by UUID. */
    private PlayerMimic chooseBreaker(List<PlayerMimic> party) {
        // min picks the lowest key: rank, then 0 for holding a pickaxe before 1 without, then
        // UUID. Worked: of two archers, the one with a pickaxe is picked. The result is null only
        // for an empty list.
        return party.stream()
                .min(Comparator.comparingInt(ExpeditionGoal::digRank)
                        .thenComparingInt(m -> bestPickaxeSlot(m) >= 0 ? 0 : 1)
                        .thenComparing((Function<PlayerMimic, UUID>) Entity::m_20148_))
                .orElse(null);
    }

    /** Becomes the breaker, borrowing a party-mate's pickaxe if it has none. */
    private void takeUpTheJob(ServerLevel sl, List<PlayerMimic> party) {
        int slot = bestPickaxeSlot(npc);
        String from = null;
        if (slot < 0) {
            // The first party-mate with a pickaxe gives up its best one: their slot is emptied and
            // a copy is stowed here.
            for (PlayerMimic mate : party) {
                if (mate == npc) continue;
                int theirs = bestPickaxeSlot(mate);
                if (theirs < 0) continue;
                ItemStack pick = mate.getInventory().m_8020_(theirs).m_41777_();
                mate.getInventory().m_6836_(theirs, ItemStack.f_41583_);
                npc.stow(pick);
                from = mate.getBaseName();
                slot = bestPickaxeSlot(npc);
                break;
            }
        }
        // Equips the pickaxe if the inventory now holds one.
        ensurePickaxe();
        // The speech key and the log say whether the spawner is worked with a pickaxe or by hand.
        npc.speak(Component.m_237115_(slot >= 0
                ? "speech.insanitywithothers.expeditiongoal.spawner_with_pick"
                : "speech.insanitywithothers.expeditiongoal.spawner_by_hand"));
        IWOMod.LOGGER.info("[Expedition] {} ({}) works the spawner {}{} — {} holding the room",
                npc.getBaseName(), npc.getMilitaryClass().displayName,
                slot >= 0 ? "with " + npc.m_21205_().m_41786_().getString() : "BY HAND",
                from != null ? " (borrowed from " + from + ")" : "",
                Math.max(0, party.size() - 1));
    }

    /** Inventory slot of the fastest pickaxe, or -1. */
    private static int bestPickaxeSlot(PlayerMimic m) {
        // A null inventory counts as having no pickaxe.
        MimicInventory inv = m.getInventory();
        if (inv == null) return -1;
        int best = -1;
        float bestSpeed = -1.0f;
        for (int i = 0; i < inv.m_6643_(); i++) {
            // The strict comparison keeps the first slot among equally fast pickaxes.
            if (inv.m_8020_(i).m_41720_() instanceof PickaxeItem p
                    && p.m_43314_().m_6624_() > bestSpeed) {
                bestSpeed = p.m_43314_().m_6624_();
                best = i;
            }
        }
        return best;
    }

    private void ensurePickaxe() {
        // Nothing to do when a pickaxe is already in hand. Otherwise the best one moves into the
        // main hand and the old hand item goes back into the inventory.
        if (npc.m_21205_().m_41720_() instanceof PickaxeItem) return;
        int slot = bestPickaxeSlot(npc);
        if (slot >= 0 && npc.getInventory() != null) {
            ItemStack held = npc.m_21205_();
            ItemStack tool = npc.getInventory().m_8020_(slot).m_41777_();
            npc.getInventory().m_6836_(slot, ItemStack.f_41583_);
            npc.m_8061_(EquipmentSlot.MAINHAND, tool);
            // The held stack was read before the hand was replaced, and a copy of it is stowed.
            npc.stow(held.m_41777_());
        }
    }

    private void stowPickaxe() {
        ItemStack main = npc.m_21205_();
        // Only a pickaxe in the main hand is put away; any other held item stays equipped.
        if (!main.m_41619_() && main.m_41720_() instanceof PickaxeItem) {
            npc.stow(main.m_41777_());
            npc.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        }
    }

    private void workTheSpawner(ServerLevel sl) {
        if (spawner == null) return;
        // Beyond 3.5 blocks the dig is cancelled and the NPC walks closer. Once back in range a
        // fresh dig begins.
        if (npc.m_20183_().m_123331_(spawner) > DIG_SQ) {
            if (dig.active()) dig.cancel(sl, npc);
            if (npc.m_21573_().m_26571_())
                npc.m_21573_().m_26519_(spawner.m_123341_()+0.5, spawner.m_123342_(),
                        spawner.m_123343_()+0.5, 1.0);
            return;
        }
        npc.m_21573_().m_26573_();
        npc.m_21563_().m_24946_(spawner.m_123341_()+0.5, spawner.m_123342_()+0.5,
                spawner.m_123343_()+0.5);
        ensurePickaxe();
        if (!dig.active()) dig.begin(spawner);
        // A true result means the spawner block is broken, which ends the clearing for the
        // breaker.
        if (dig.tick(sl, npc)) {
            IWOMod.LOGGER.info("[Expedition] {} BROKE the spawner at {}",
                    npc.getBaseName(), spawner.m_123344_());
            spawner = null;
            cleared(sl);
        }
    }

    /** Stays near the spawner (or the target) and watches the nearest hostile. */
    private void holdTheRoom(ServerLevel sl) {
        // Guards the spawner when one is known, otherwise the target.
        BlockPos hold = spawner != null ? spawner : target;
        if (hold == null) return;
        double d = npc.m_20183_().m_123331_(hold);
        // Beyond 6 blocks the NPC walks back. Within that, it watches the nearest hostile within
        // 14 blocks, or with none it stops once within 3 blocks.
        if (d > 36.0) {
            if (npc.m_21573_().m_26571_())
                npc.m_21573_().m_26519_(hold.m_123341_()+0.5, hold.m_123342_(),
                        hold.m_123343_()+0.5, 1.1);
            return;
        }
        Mob near = Hostiles.in(sl, npc.m_20191_().m_82400_(ROOM)).stream()
                .min(Comparator.comparingDouble(npc::m_20280_)).orElse(null);
        if (near != null) npc.m_21563_().m_24960_(near, 30.0f, 30.0f);
        else if (d < 9.0) npc.m_21573_().m_26573_();
    }

    private void tickLoot(ServerLevel sl) {
        boolean hostiles = Hostiles.any(sl, npc.m_20191_().m_82400_(ROOM));
        // A full inventory ends looting before anything else is looked at.
        if (npc.getInventory() != null && npc.getInventory().isFull()) {
            npc.speak(Component.m_237115_(
                    "speech.insanitywithothers.expeditiongoal.8"));
            IWOMod.LOGGER.info("[Expedition] {} is FULL — leaving {} with {} item(s)",
                    npc.getBaseName(), kind, haul);
            leaveClearing(sl);
            return;
        }
        // Searches again when no chest is held or the held one has gone.
        if (chest == null || !Containers.present(sl, chest)) chest = findLoot(sl);
        if (chest != null) {
            // Chests come before carts, so finding a chest drops the cart target.
            cart = null;
        } else if (cart == null || !cart.m_6084_() || lootedCarts.contains(cart.m_20148_())) {
            cart = null;
            // Carts are searched for only while no chest is left.
            if (--cartScan <= 0) {
                cartScan = 20;
                cart = findCart(sl);
                if (cart != null)
                    IWOMod.LOGGER.info("[Expedition] {} goes for a chest minecart at {} in {} ({} blocks off)",
                            npc.getBaseName(), cart.m_20183_().m_123344_(), kind,
                            (int) npc.m_20270_(cart));
            }
        }
        if (chest == null && cart != null) {
            tickCart(sl);
            return;
        }
        // With no loot left and no hostiles the NPC leaves. With hostiles it guards for up to
        // LOOT_PATIENCE ticks first.
        if (chest == null) {
            if (!hostiles) {
                doneHere(sl);
                return;
            }
            holdTheRoom(sl);
            if (++lootTicks > LOOT_PATIENCE) {
                npc.speak(Component.m_237115_(
                        "speech.insanitywithothers.expeditiongoal.9"));
                doneHere(sl);
            }
            return;
        }
        // REACH_SQ of 4 means within 2 blocks.
        if (npc.m_20183_().m_123331_(chest) > REACH_SQ) {
            npc.m_21563_().m_24946_(chest.m_123341_()+0.5, chest.m_123342_()+0.5,
                    chest.m_123343_()+0.5);
            // A chest that cannot be reached is added to looted, so findLoot passes over it.
            if (!reachOrDig(sl, chest)) {
                looted.add(chest);
                chest = null;
            }
            return;
        }
        npc.m_21573_().m_26573_();
        npc.m_21563_().m_24946_(chest.m_123341_()+0.5, chest.m_123342_()+0.5,
                chest.m_123343_()+0.5);
        // The NPC stands at the chest for 20 ticks before taking anything.
        if (++openTimer < OPEN_TIME) return;
        openTimer = 0;
        emptyIt(sl, chest);
        looted.add(chest);
        chest = null;
    }

    /** A dig claim, and when the holder last renewed it. */
    private record Digger(UUID who, long seen) {}

    /** Who is digging toward each position, shared by all NPCs, so
     *  party-mates follow one digger instead of each digging their own. */
    private static final Map<BlockPos, Digger> DIGGERS = new ConcurrentHashMap<>();
    /** The block being cut for a stair, down to loot or up a bank. */
    private final DigJob stairDig = new DigJob();
    /** The position the current stair is dug toward. */
    private BlockPos digGoal = null;
    /** The cell being cut right now. */
    private BlockPos digCell = null;
    /** The stair step being walked onto. */
    private BlockPos stepTo = null;
    /**
     * True once a stair is being dug toward digGoal. While false, reachOrDig only walks or
     * follows.
     */
    private boolean  digging = false;
    /** Direction of the current stair. */
    private Direction digDir = null;
    /** Directions that failed from the current standing block. */
    private final Set<Direction> blockedHere = EnumSet.noneOf(Direction.class);
    /** Ticks spent trying to reach the current step. */
    private int stepWait = 0;
    /** Closest approach to the dig goal so far, in whole blocks, and ticks
     *  without getting closer. */
    private int digBest   = Integer.MAX_VALUE;
    /**
     * digSteps counts completed steps in the current stair; pathCheck paces the walkability check
     * while digging.
     */
    private int digStall  = 0;
    private int digSteps  = 0;
    private int pathCheck = 0;
    /** Why the last stair pick found no way on, for the log. */
    private String stairWhy = "";
    /**
     * Goals more than 40 blocks below the feet are given up rather than dug to.
     */
    private static final int MAX_DIG_DEPTH = 40;

    /** Walks to {@code goal}, digging a stair down to it when it cannot be
     *  walked to; false once it should be given up. */
    private boolean reachOrDig(ServerLevel sl, BlockPos goal) {
        // A new goal resets all stair state and the loot patience.
        if (!goal.equals(digGoal)) resetDig(sl, goal);
        BlockPos feet = npc.m_20183_();
        // Distance in whole blocks; only a value below the best so far counts as progress.
        int d = (int) Math.round(Math.sqrt(feet.m_123331_(goal)));
        if (d < digBest) {
            digBest = d;
            digStall = 0;
        } else {
            digStall++;
        }
        long now = sl.m_46467_();
        if (!digging) {
            // Follow a party-mate already digging toward this goal.
            var dv = DIGGERS.get(goal);
            if (dv != null && !dv.who().equals(npc.m_20148_())
                    && now - dv.seen() < 200
                    && sl.m_8791_(dv.who()) instanceof PlayerMimic lead
                    && lead.m_6084_()) {
                if (npc.m_21573_().m_26571_() || now % 40 == 0)
                    npc.m_21573_().m_5624_(lead, 1.1);
                return true;
            }
            if (npc.m_21573_().m_26571_())
                npc.m_21573_().m_26519_(goal.m_123341_()+0.5, goal.m_123342_(),
                        goal.m_123343_()+0.5, 1.1);
            // After more than 200 ticks without getting nearer, a goal over 40 blocks down is
            // abandoned.
            if (digStall > 200 && feet.m_123342_() - goal.m_123342_() > MAX_DIG_DEPTH) {
                IWOMod.LOGGER.info("[Expedition] {} cannot walk to the loot at {} and it is {} blocks down — too deep to dig to",
                        npc.getBaseName(), goal.m_123344_(), feet.m_123342_() - goal.m_123342_());
                return false;
            }
            // Digging starts only when the goal is level with or below the feet. A goal above is
            // left to walking until the patience runs out.
            if (digStall > 200 && goal.m_123342_() <= feet.m_123342_()) {
                digging = true;
                digStall = 0;
                // The shared map is pruned only when it holds over 64 claims, removing those not
                // renewed for 6000 ticks.
                if (DIGGERS.size() > 64)
                    DIGGERS.values().removeIf(x -> now - x.seen() > 6000L);
                DIGGERS.put(goal.m_7949_(), new Digger(npc.m_20148_(), now));
                IWOMod.LOGGER.info("[Expedition] {} cannot walk to the loot at {} ({} below, {} blocks off) — digging down to it",
                        npc.getBaseName(), goal.m_123344_(), feet.m_123342_() - goal.m_123342_(), d);
                return true;
            }
            // While walking, each tick spends loot patience; false tells the caller to give the
            // goal up.
            return ++lootTicks <= LOOT_PATIENCE;
        }
        DIGGERS.put(goal.m_7949_(), new Digger(npc.m_20148_(), now));
        // Every few seconds, check whether the rest can be walked.
        if (++pathCheck % 60 == 0) {
            Path path = npc.m_21573_().m_7864_(goal, 1);
            Node end = path == null ? null : path.m_77395_();
            if (path != null && path.m_77403_() && end != null
                    && end.m_77288_().m_123331_(goal) <= 4.0) {
                stairDig.cancel(sl, npc);
                digging = false;
                digStall = 0;
                npc.m_21573_().m_26536_(path, 1.1);
                IWOMod.LOGGER.info("[Expedition] {} broke through after {} step(s) — walking the rest of the way to {}",
                        npc.getBaseName(), digSteps, goal.m_123344_());
                return true;
            }
        }
        // The step cap is checked first, then the no-progress timeout, and only then is a step
        // dug.
        String why = digSteps >= MAX_DIG_STEPS ? "the stair is already " + digSteps + " steps long"
                : digStall > DIG_STALL ? "no nearer in 45s of digging" : null;
        if (why == null && !tickStair(sl, goal))
            why = "no way on from here — " + stairWhy;
        if (why != null) {
            IWOMod.LOGGER.info("[Expedition] {} gives up digging to {} at {}: {}",
                    npc.getBaseName(), goal.m_123344_(), feet.m_123344_(), why);
            resetDig(sl, null);
            return false;
        }
        return true;
    }

    private void resetDig(ServerLevel sl, BlockPos goal) {
        // Releases this NPC's claim on the old goal before switching to the new one.
        if (digGoal != null) {
            var dv = DIGGERS.get(digGoal);
            if (dv != null && dv.who().equals(npc.m_20148_())) DIGGERS.remove(digGoal);
        }
        stairDig.cancel(sl, npc);
        digGoal = goal == null ? null : goal.m_7949_();
        digCell = null;
        stepTo = null;
        digging = false;
        digDir = null;
        blockedHere.clear();
        stepWait = 0;
        digStall = 0;
        digSteps = 0;
        pathCheck = 0;
        digBest = Integer.MAX_VALUE;
        // Only a real goal resets loot patience; the resetDig(null) calls from cuts and climbs
        // leave it unchanged.
        if (goal != null) lootTicks = 0;
    }

    /** One tick of digging a stair toward {@code goal}, down if it is below;
     *  false when no direction is open. */
    private boolean tickStair(ServerLevel sl, BlockPos goal) {
        npc.m_21573_().m_26573_();
        BlockPos feet = npc.m_20183_();
        // Three states are handled in turn: a cell being broken, a step being walked onto, and
        // choosing the next step.
        if (digCell != null) {
            if (stairDig.active()) {
                ensurePickaxe();
                npc.m_21563_().m_24946_(digCell.m_123341_()+0.5, digCell.m_123342_()+0.5,
                        digCell.m_123343_()+0.5);
                stairDig.tick(sl, npc);
                return true;
            }
            // A dig that ended with the cell still solid refuses that direction from this block.
            if (solidAt(sl, digCell) && digDir != null) {
                blockedHere.add(digDir);
                digDir = null;
            }
            digCell = null;
        }
        if (stepTo != null) {
            // Being below the step also counts, as after dropping down.
            boolean there = feet.m_123341_() == stepTo.m_123341_()
                    && feet.m_123343_() == stepTo.m_123343_()
                    && feet.m_123342_() <= stepTo.m_123342_();
            if (!there) {
                npc.m_21566_().m_6849_(stepTo.m_123341_()+0.5, stepTo.m_123342_(),
                        stepTo.m_123343_()+0.5, 1.0);
                // The NPC has 60 ticks to reach the step before that direction is refused.
                if (++stepWait > 60) {
                    stepTo = null;
                    if (digDir != null) blockedHere.add(digDir);
                    digDir = null;
                }
                return true;
            }
            stepTo = null;
            // Reaching a step counts it, clears the refusals (they applied to the previous block)
            // and drops a crumb for the way home.
            digSteps++;
            blockedHere.clear();
            dropCrumb();
        }
        // The stair goes down while the feet are above the goal, otherwise level.
        boolean down = feet.m_123342_() > goal.m_123342_();
        Direction dir = pickDir(sl, feet, goal, down);
        if (dir == null) return false;
        digDir = dir;
        // Going down, the step is one block lower, and three cells are cleared from head height
        // down to the step. Level, two are cleared. Each tick starts on only the first solid cell,
        // from the top.
        BlockPos step = down ? feet.m_121945_(dir).m_7495_() : feet.m_121945_(dir);
        BlockPos[] cells = down ? new BlockPos[] { step.m_6630_(2), step.m_7494_(), step }
                : new BlockPos[] { step.m_7494_(), step };
        for (BlockPos c : cells) {
            if (solidAt(sl, c)) {
                ensurePickaxe();
                digCell = c.m_7949_();
                stairDig.begin(digCell);
                return true;
            }
        }
        // All cells are open, so the NPC walks onto the step.
        stepTo = step.m_7949_();
        stepWait = 0;
        return true;
    }

    /** The first open direction toward {@code goal}; going down, any
     *  horizontal direction will do. Records the refusals in stairWhy. */
    private Direction pickDir(ServerLevel sl, BlockPos feet, BlockPos goal, boolean down) {
        int hx = goal.m_123341_() - feet.m_123341_();
        int hz = goal.m_123343_() - feet.m_123343_();
        Direction ax = hx > 0 ? Direction.EAST : hx < 0 ? Direction.WEST : null;
        Direction az = hz > 0 ? Direction.SOUTH : hz < 0 ? Direction.NORTH : null;
        List<Direction> order = new ArrayList<>();
        // The axis with the larger offset comes first, and a zero offset adds nothing.
        if (Math.abs(hx) >= Math.abs(hz)) {
            if (ax != null) order.add(ax);
            if (az != null) order.add(az);
        } else {
            if (az != null) order.add(az);
            if (ax != null) order.add(ax);
        }
        // Keep going the way the stair already runs.
        if (digDir != null && order.remove(digDir)) order.add(0, digDir);
        // Going down, the remaining horizontal directions follow as fallbacks.
        if (down) {
            if (digDir != null && !order.contains(digDir)) order.add(digDir);
            for (Direction d : Direction.Plane.HORIZONTAL)
                if (!order.contains(d)) order.add(d);
        }
        StringBuilder why = new StringBuilder();
        for (Direction d : order) {
            if (blockedHere.contains(d)) {
                why.append(d).append(": refused before; ");
                continue;
            }
            String no = blocked(sl, feet, d, down);
            if (no == null) return d;
            why.append(d).append(": ").append(no).append("; ");
        }
        // The refusals are saved for the caller's give-up log.
        stairWhy = why.toString();
        return null;
    }

    /** Why a stair step in direction {@code d} cannot be dug, or null. */
    private String blocked(ServerLevel sl, BlockPos feet, Direction d, boolean down) {
        BlockPos step = down ? feet.m_121945_(d).m_7495_() : feet.m_121945_(d);
        BlockPos[] cells = down ? new BlockPos[] { step.m_6630_(2), step.m_7494_(), step }
                : new BlockPos[] { step.m_7494_(), step };
        for (BlockPos c : cells) {
            // Cells in unloaded chunks are refused rather than read.
            if (!sl.m_46749_(c)) return "unloaded";
            BlockState st = sl.m_8055_(c);
            if (!st.m_60819_().m_76178_()) return "fluid in the way";
            if (solidAt(sl, c)) {
                // A negative destroy speed marks the block as unbreakable.
                if (st.m_60800_(sl, c) < 0.0f)
                    return "unbreakable " + st.m_60734_().m_49954_().getString();
                if (BuilderHelpers.isPlayerBuilt(st))
                    return "built block (" + st.m_60734_().m_49954_().getString() + ")";
            }
            // A cell is refused when any of its six neighbours holds fluid.
            for (Direction n : Direction.values())
                if (!sl.m_6425_(c.m_121945_(n)).m_76178_()) return "fluid beside it";
        }
        BlockPos under = step.m_7495_();
        // Solid ground must lie within four blocks under the step. Worked: air, air, stone is a
        // short drop and passes; four blocks of air refuse.
        for (int fall = 0; fall <= 3; fall++) {
            BlockPos u = under.m_6625_(fall);
            if (!sl.m_6425_(u).m_76178_()) return "fluid below";
            if (solidAt(sl, u)) return null;
        }
        return "a drop of more than three";
    }

    /** The position is in a watched store or near an NPC's house. */
    public static boolean inSomebodysHome(ServerLevel level, BlockPos p) {
        // A watched store counts first. Then any mimic with a house within 24 blocks counts, if
        // that house is within 10 blocks horizontally and 8 vertically of the position.
        if (StoreWatch.owning(level, p) != null) return true;
        for (PlayerMimic m : level.m_6443_(PlayerMimic.class, new AABB(p).m_82400_(24.0),
                o -> o.getHousePos() != null)) {
            BlockPos h = m.getHousePos();
            if (Math.abs(p.m_123341_() - h.m_123341_()) <= 10
                    && Math.abs(p.m_123343_() - h.m_123343_()) <= 10
                    && Math.abs(p.m_123342_() - h.m_123342_()) <= 8)
                return true;
        }
        return false;
    }

    private static boolean solidAt(ServerLevel sl, BlockPos p) {
        BlockState st = sl.m_8055_(p);
        // Solid means a non-air block whose collision shape at that position is not empty.
        return !st.m_60795_() && !st.m_60812_(sl, p).m_83281_();
    }

    private void tickCart(ServerLevel sl) {
        // The cart is walked or dug to at its current block. A cart that cannot be reached is
        // remembered by UUID and skipped.
        if (npc.m_20280_(cart) > REACH_SQ) {
            npc.m_21563_().m_148051_(cart);
            if (!reachOrDig(sl, cart.m_20183_())) {
                lootedCarts.add(cart.m_20148_());
                cart = null;
            }
            return;
        }
        npc.m_21573_().m_26573_();
        npc.m_21563_().m_148051_(cart);
        if (++openTimer < OPEN_TIME) return;
        openTimer = 0;
        emptyBox(sl, cart, cart.m_20183_());
        lootedCarts.add(cart.m_20148_());
        cart = null;
    }

    /** The nearest chest minecart in the structure worth going for. */
    private AbstractMinecartContainer findCart(ServerLevel sl) {
        if (target == null) return null;
        BoundingBox box = structureBox(sl);
        // Searches the structure box, or a 10-block inflation around the target when no box is
        // known.
        AABB area = box != null ? AABB.m_82321_(box) : new AABB(target).m_82400_(LOOT_SCAN);
        AbstractMinecartContainer best = null;
        double bestSq = Double.MAX_VALUE;
        for (AbstractMinecartContainer c : sl.m_45976_(AbstractMinecartContainer.class, area)) {
            if (!c.m_6084_() || lootedCarts.contains(c.m_20148_())) continue;
            // A cart more than 40 blocks below the NPC is marked done at once.
            if (npc.m_146904_() - c.m_146904_() > MAX_DIG_DEPTH) {
                lootedCarts.add(c.m_20148_());
                IWOMod.LOGGER.info("[Expedition] {} leaves the chest minecart at {} alone — {} blocks down, too deep to dig to",
                        npc.getBaseName(), c.m_20183_().m_123344_(),
                        npc.m_146904_() - c.m_146904_());
                continue;
            }
            // Fill the cart from its loot table before checking it.
            c.m_219949_(null);
            // A cart that is empty after filling is marked done so later scans skip it.
            if (c.m_7983_()) {
                lootedCarts.add(c.m_20148_());
                continue;
            }
            double d = c.m_20280_(npc);
            if (d < bestSq) {
                bestSq = d;
                best = c;
            }
        }
        return best;
    }

    private void doneHere(ServerLevel sl) {
        npc.speak(Component.m_237115_(haul > 0
                ? "speech.insanitywithothers.expeditiongoal.done_laden"
                : "speech.insanitywithothers.expeditiongoal.done_empty"));
        IWOMod.LOGGER.info("[Expedition] {} leaves {} carrying {} item(s)",
                npc.getBaseName(), kind, haul);
        leaveClearing(sl);
    }

    private void emptyIt(ServerLevel sl, BlockPos at) {
        emptyBox(sl, Containers.at(sl, at), at);
    }

    /** Takes what the NPC wants from {@code box} and leaves the rest. */
    private void emptyBox(ServerLevel sl, Container box, BlockPos at) {
        // A missing or empty container yields nothing: no sound, no swing, no speech.
        if (box == null) return;
        if (box.m_7983_()) return;
        sl.m_5594_(null, at, SoundEvents.f_11749_, SoundSource.BLOCKS, 0.6f, 0.9f);
        npc.m_6674_(InteractionHand.MAIN_HAND);
        int took = 0;
        int left = 0;
        ItemStack prize = ItemStack.f_41583_;
        // Each stack is either taken as far as the inventory accepts, with the remainder written
        // back into the slot, or counted as left behind.
        for (int i = 0; i < box.m_6643_(); i++) {
            ItemStack in = box.m_8020_(i);
            if (in.m_41619_()) continue;
            if (npc.getInventory() == null || npc.getInventory().isFull()) {
                left += in.m_41613_();
                continue;
            }
            if (!LootValue.wantsIt(npc, in)) {
                left += in.m_41613_();
                continue;
            }
            ItemStack over = npc.getInventory().m_19173_(in.m_41777_());
            // The count moved is the stack size minus what did not fit.
            int moved = in.m_41613_() - over.m_41613_();
            if (moved <= 0) {
                left += in.m_41613_();
                continue;
            }
            // prize is the most valuable stack taken, named in the speech; the first stack taken
            // seeds it.
            if (prize.m_41619_() || LootValue.worth(in.m_41720_()) > LootValue.worth(prize.m_41720_()))
                prize = in.m_41777_();
            took += moved;
            left += over.m_41613_();
            box.m_6836_(i, over);
        }
        box.m_6596_();
        sl.m_5594_(null, at, SoundEvents.f_11747_, SoundSource.BLOCKS, 0.6f, 0.9f);
        // haul grows by the items actually moved and feeds the leaving and homecoming speeches.
        haul += took;
        if (took > 0) {
            npc.speak(Component.m_237110_(
                    "speech.insanitywithothers.expeditiongoal.worth_carrying", prize.m_41786_()));
            IWOMod.LOGGER.info("[Expedition] {} took {} item(s) from a chest in {}, left {} beneath it (its standard: worth {}+)",
                    npc.getBaseName(), took, kind, left, LootValue.standard(npc));
        } else {
            IWOMod.LOGGER.info("[Expedition] {} opened a chest in {} and took NOTHING — all {} item(s) are beneath a band carrying this kit (its standard: worth {}+)",
                    npc.getBaseName(), kind, left, LootValue.standard(npc));
            // The complaint is spoken only when items were there but none were taken.
            if (left > 0)
                npc.speak(Component.m_237115_(
                        "speech.insanitywithothers.expeditiongoal.10"));
        }
    }

    /** The nearest non-empty container in the structure (or around the
     *  target) not yet looted and not in somebody's home. */
    private BlockPos findLoot(ServerLevel sl) {
        if (target == null) return null;
        BlockPos best = null;
        double bestSq = Double.MAX_VALUE;
        BoundingBox box = structureBox(sl);
        // The bounds are the structure box, or a 21-block cube around the target.
        int minX = box != null ? box.m_162395_() : target.m_123341_() - LOOT_SCAN;
        int maxX = box != null ? box.m_162399_() : target.m_123341_() + LOOT_SCAN;
        int minZ = box != null ? box.m_162398_() : target.m_123343_() - LOOT_SCAN;
        int maxZ = box != null ? box.m_162401_() : target.m_123343_() + LOOT_SCAN;
        int minY = box != null ? box.m_162396_() : target.m_123342_() - LOOT_SCAN;
        int maxY = box != null ? box.m_162400_() : target.m_123342_() + LOOT_SCAN;
        // Walks the chunks covering the bounds and skips any chunk the lookup returns as null.
        // Candidate positions are then filtered by the bounds and the looted set.
        for (int cx = minX >> 4; cx <= maxX >> 4; cx++) {
            for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) {
                LevelChunk chunk = sl.m_7726_().m_7131_(cx, cz);
                if (chunk == null) continue;
                for (BlockPos p : chunk.m_5928_()) {
                    if (p.m_123342_() < minY || p.m_123342_() > maxY || looted.contains(p)) continue;
                    if (p.m_123341_() < minX || p.m_123341_() > maxX
                            || p.m_123343_() < minZ || p.m_123343_() > maxZ) continue;
                    Container c = Containers.at(sl, p);
                    if (c == null || c.m_7983_()) continue;
                    // A chest in someone's home goes into looted, so the test and the log run only
                    // once per chest.
                    if (inSomebodysHome(sl, p)) {
                        looted.add(p.m_7949_());
                        IWOMod.LOGGER.info("[Expedition] {} leaves the chest at {} alone — it is in somebody's building, not the ruin",
                                npc.getBaseName(), p.m_123344_());
                        continue;
                    }
                    double d = p.m_123331_(npc.m_20183_());
                    if (d < bestSq) {
                        bestSq = d;
                        best = p.m_7949_();
                    }
                }
            }
        }
        return best;
    }

    /** The box enclosing every structure started in the target's chunk,
     *  worked out once per trip; null until that chunk is loaded. */
    private BoundingBox structureBox(ServerLevel sl) {
        // Cached once computed. A null chunk leaves the box unknown, so a later call retries.
        if (boxKnown) return cachedBox;
        boxKnown = true;
        LevelChunk chunk = sl.m_7726_().m_7131_(target.m_123341_() >> 4, target.m_123343_() >> 4);
        if (chunk == null) {
            boxKnown = false;
            return null;
        }
        // Unites the boxes of all structure starts in the chunk. With no starts the result stays
        // null but is still cached as known.
        for (Map.Entry<Structure, StructureStart> e : chunk.m_6633_().entrySet()) {
            BoundingBox b = e.getValue().m_73601_();
            if (cachedBox == null) {
                cachedBox = b;
                continue;
            }
            cachedBox = BoundingBox.m_162388_(List.of(cachedBox, b)).orElse(cachedBox);
        }
        if (cachedBox != null)
            IWOMod.LOGGER.info("[Expedition] {} is searching the whole of {} — {}x{}x{} blocks",
                    npc.getBaseName(), kind, cachedBox.m_71056_(), cachedBox.m_71057_(),
                    cachedBox.m_71058_());
        return cachedBox;
    }

    private BoundingBox cachedBox = null;
    private boolean boxKnown = false;

    /** Waits for a close party-mate with a lower UUID, for a limited time. */
    private boolean standAside(ServerLevel sl) {
        // Only mimics within 2.5 blocks count, and the one with the lower UUID goes first.
        boolean blocked = false;
        for (PlayerMimic mate : sl.m_6443_(PlayerMimic.class, npc.m_20191_().m_82400_(2.5),
                m -> m != npc && m.m_6084_() && m.isOnExpedition())) {
            if (mate.m_20148_().compareTo(npc.m_20148_()) < 0) {
                blocked = true;
                break;
            }
        }
        if (!blocked) {
            yieldTicks = 0;
            return false;
        }
        // Worked: when two members meet, the one with the higher UUID stops for at most 60 ticks,
        // then walks on until they separate.
        if (++yieldTicks > 60) return false;
        npc.m_21573_().m_26573_();
        return true;
    }

    private void dropCrumb() {
        BlockPos here = npc.m_20183_();
        // No crumb is dropped within 2 blocks of the last one. Beyond 96 crumbs the oldest goes,
        // so a long trip loses the stretch nearest home.
        if (!trail.isEmpty() && trail.peekLast().m_123331_(here) < 4.0) return;
        if (trail.size() >= 96) trail.pollFirst();
        trail.addLast(here.m_7949_());
    }

    private void tickHome(ServerLevel sl) {
        Faction f = FactionManager.get(sl).getFactionOf(npc.m_20148_());
        // Home is the faction's claim centre, or the rally point when the NPC has no faction.
        BlockPos home = f != null ? f.claimCenter() : muster;
        if (home == null) {
            finish();
            return;
        }
        // Within 10 blocks counts as home, on home's side of the town wall.
        if (npc.m_20183_().m_123331_(home) <= HOME_SQ
                && FactionWalls.insideWalls(f, npc.m_20183_()) == FactionWalls.insideWalls(f, home)) {
            npc.speak(Component.m_237115_(haul > 0
                    ? "speech.insanitywithothers.expeditiongoal.home_laden"
                    : "speech.insanitywithothers.expeditiongoal.home_empty"));
            IWOMod.LOGGER.info("[Expedition] {} is home from {} carrying {} item(s)",
                    npc.getBaseName(), kind, haul);
            finish();
            return;
        }
        if (!trail.isEmpty()) {
            // The staggered departure and giving way apply only while there are crumbs to walk.
            if (queueWait > 0) {
                queueWait--;
                npc.m_21573_().m_26573_();
                return;
            }
            if (standAside(sl)) return;
        }
        // Walk the trail back, newest crumb first.
        while (!trail.isEmpty()) {
            BlockPos crumb = trail.peekLast();
            if (npc.m_20183_().m_123331_(crumb) <= 6.0) {
                trail.pollLast();
                crumbWait = 0;
                continue;
            }
            if (npc.m_21573_().m_26571_() || crumbWait % 20 == 0)
                npc.m_21573_().m_26519_(crumb.m_123341_()+0.5, crumb.m_123342_(),
                        crumb.m_123343_()+0.5, 1.1);
            if (++crumbWait > 100) {
                trail.pollLast();
                crumbWait = 0;
            }
            // While crumbs remain the method returns, clearing lastLeg so the march home starts
            // fresh once the trail runs out.
            if (!trail.isEmpty()) {
                lastLeg = null;
                return;
            }
            break;
        }
        // After the trail, the NPC marches home in hops. Every 20th tick, homeRising decides
        // whether to start climbing instead.
        if (!climbingOut) {
            boolean startClimb = ++homeCheck % 20 == 0 && homeRising(sl);
            if (!startClimb) {
                boolean needLeg = lastLeg == null
                        || npc.m_20183_().m_123331_(lastLeg) < 3 * 3
                        || npc.m_21573_().m_26571_();
                if (needLeg) lastLeg = march(sl, home);
                return;
            }
        }
        // Cutting a stair up out of a hole.
        if (stepTo == null && digCell == null && ++homeCheck % 10 == 0 && !npc.isDownAHole()) {
            IWOMod.LOGGER.info("[Expedition] {} is out — {} step(s) cut up to the surface",
                    npc.getBaseName(), digSteps);
            climbingOut = false;
            resetDig(sl, null);
        } else if (digSteps >= MAX_DIG_STEPS || !tickStairUp(sl, home, true)) {
            IWOMod.LOGGER.info("[Expedition] {} cannot cut its way up from {}: {}",
                    npc.getBaseName(), npc.m_20183_().m_123344_(), stairWhy);
            climbingOut = false;
            resetDig(sl, null);
        }
    }

    private boolean climbingOut = false;
    /** Blocks placed as stair steps, handed back in finish(). */
    private final List<BlockPos> placedSteps = new ArrayList<>();
    /**
     * homeBestY and homeBestDist are the best height and distance from home seen this trip, reset
     * only at trip start. homeNoRise counts checks without improvement.
     */
    private int homeCheck = 0;
    private int homeBestY = Integer.MIN_VALUE;
    private int homeNoRise = 0;
    private int homeBestDist = Integer.MAX_VALUE;

    /** Called every second on the way home; true once the NPC has stopped
     *  getting higher or nearer home while down a hole, which starts the
     *  stair up. */
    private boolean homeRising(ServerLevel sl) {
        int y = npc.m_20183_().m_123342_();
        if (y > homeBestY) {
            homeBestY = y;
            homeNoRise = 0;
            return false;
        }
        Faction f = FactionManager.get(sl).getFactionOf(npc.m_20148_());
        BlockPos home = f != null ? f.claimCenter() : muster;
        if (home != null) {
            int d = (int) Math.sqrt(npc.m_20183_().m_123331_(home));
            // Getting nearer must beat the best by 2 whole blocks to count; a best of 50 needs 48.
            if (d < homeBestDist - 1) {
                homeBestDist = d;
                homeNoRise = 0;
                return false;
            }
        }
        // 30 checks in a row without rising or getting nearer, while down a hole, start the climb.
        if (++homeNoRise >= 30 && npc.isDownAHole()) {
            homeNoRise = 0;
            resetDig(sl, null);
            climbingOut = true;
            IWOMod.LOGGER.info("[Expedition] {} is down a hole at {} and getting no higher — cutting a stair up",
                    npc.getBaseName(), npc.m_20183_().m_123344_());
            return true;
        }
        return false;
    }

    /** One tick of cutting a stair upward toward {@code toward}; with
     *  {@code anyWay} every horizontal direction is tried. False when no
     *  direction is open. */
    private boolean tickStairUp(ServerLevel sl, BlockPos toward, boolean anyWay) {
        npc.m_21573_().m_26573_();
        BlockPos feet = npc.m_20183_();
        if (digCell != null) {
            if (stairDig.active()) {
                ensurePickaxe();
                npc.m_21563_().m_24946_(digCell.m_123341_()+0.5, digCell.m_123342_()+0.5,
                        digCell.m_123343_()+0.5);
                stairDig.tick(sl, npc);
                return true;
            }
            if (solidAt(sl, digCell) && digDir != null) {
                blockedHere.add(digDir);
                digDir = null;
            }
            digCell = null;
        }
        if (stepTo != null) {
            // The step is reached when x and z match and the feet are at least at its height.
            if (feet.m_123342_() < stepTo.m_123342_() || feet.m_123341_() != stepTo.m_123341_()
                    || feet.m_123343_() != stepTo.m_123343_()) {
                npc.m_21566_().m_6849_(stepTo.m_123341_()+0.5, stepTo.m_123342_(),
                        stepTo.m_123343_()+0.5, 1.0);
                npc.m_21569_().m_24901_();
                if (++stepWait > 60) {
                    stepTo = null;
                    if (digDir != null) blockedHere.add(digDir);
                    digDir = null;
                }
                return true;
            }
            stepTo = null;
            digSteps++;
            blockedHere.clear();
        }
        int hx = toward.m_123341_() - feet.m_123341_();
        int hz = toward.m_123343_() - feet.m_123343_();
        List<Direction> order = new ArrayList<>();
        // The current stair direction comes first, then the larger-offset axis toward the heading,
        // then the other axis. With anyWay, all four follow, and the LinkedHashSet drops repeats
        // while keeping first places.
        if (digDir != null) order.add(digDir);
        Direction ax = hx >= 0 ? Direction.EAST : Direction.WEST;
        Direction az = hz >= 0 ? Direction.SOUTH : Direction.NORTH;
        if (Math.abs(hx) >= Math.abs(hz)) {
            order.add(ax);
            order.add(az);
        } else {
            order.add(az);
            order.add(ax);
        }
        if (anyWay) {
            for (Direction d : Direction.Plane.HORIZONTAL) order.add(d);
        }
        StringBuilder why = new StringBuilder();
        for (Direction d : new LinkedHashSet<>(order)) {
            if (blockedHere.contains(d)) continue;
            String no = blockedUp(sl, feet, d);
            if (no != null) {
                why.append(d).append(": ").append(no).append("; ");
                continue;
            }
            digDir = d;
            BlockPos step = feet.m_121945_(d).m_7494_();
            // Three cells must be open: two above the feet for headroom while rising, the step,
            // and the cell above the step.
            for (BlockPos c : new BlockPos[] { feet.m_6630_(2), step, step.m_7494_() }) {
                if (solidAt(sl, c)) {
                    ensurePickaxe();
                    digCell = c.m_7949_();
                    stairDig.begin(digCell);
                    return true;
                }
            }
            // Nothing to stand on: place a scaffold block as the step.
            BlockPos floor = step.m_7495_();
            if (!solidAt(sl, floor)) {
                // The placed block is recorded so finish() can hand it to leaveScaffold.
                sl.m_7731_(floor, BuilderHelpers.scaffoldMaterial(sl, floor).m_49966_(), 3);
                placedSteps.add(floor.m_7949_());
            }
            stepTo = step.m_7949_();
            stepWait = 0;
            return true;
        }
        stairWhy = why.toString();
        return false;
    }

    /** Why a step up in direction {@code d} cannot be cut, or null. */
    private String blockedUp(ServerLevel sl, BlockPos feet, Direction d) {
        BlockPos step = feet.m_121945_(d).m_7494_();
        BlockPos floor = step.m_7495_();
        // A missing floor is acceptable only where tickStairUp can place a scaffold block; fluid
        // there refuses the step.
        if (!solidAt(sl, floor)) {
            BlockState fs = sl.m_8055_(floor);
            if (!fs.m_60819_().m_76178_()) return "fluid where the step would go";
            if (!fs.m_60795_() && !fs.m_247087_()) return "nothing to step up onto";
        }
        // The same unloaded, fluid and unbreakable checks as the downward stair, on the three
        // cells the upward step needs.
        for (BlockPos c : new BlockPos[] { feet.m_6630_(2), step, step.m_7494_() }) {
            if (!sl.m_46749_(c)) return "unloaded";
            BlockState st = sl.m_8055_(c);
            if (!st.m_60819_().m_76178_()) return "fluid in the way";
            if (solidAt(sl, c)) {
                if (st.m_60800_(sl, c) < 0.0f)
                    return "unbreakable " + st.m_60734_().m_49954_().getString();
                if (BuilderHelpers.isPlayerBuilt(st))
                    return "built block (" + st.m_60734_().m_49954_().getString() + ")";
            }
            for (Direction n : Direction.values())
                if (!sl.m_6425_(c.m_121945_(n)).m_76178_()) return "fluid beside it";
        }
        return null;
    }

    /** Drops the faction's expedition and marks its target spent. */
    private void forgetTarget(ServerLevel sl) {
        // Clears the shared target for all members and marks it spent, so later surveys skip it.
        // Members already out keep their own copy of target.
        FactionManager mgr = FactionManager.get(sl);
        Faction f = mgr.getFactionOf(npc.m_20148_());
        if (f != null) {
            f.clearExpedition();
            f.markSpent(target);
            mgr.markDirty();
        }
    }
}
