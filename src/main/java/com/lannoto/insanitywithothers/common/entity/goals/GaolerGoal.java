package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.Approach;
import com.lannoto.insanitywithothers.common.entity.building.BuildingAtlas;
import com.lannoto.insanitywithothers.common.entity.building.KnownBuilding;
import com.lannoto.insanitywithothers.common.entity.building.Stairway;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.FactionRoster;
import com.lannoto.insanitywithothers.common.entity.village.BuildingGenerator;
import com.lannoto.insanitywithothers.common.entity.village.BuildingType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.AABB;

/**
 * Each tick does at most one thing: herd the gang by night, lock them up one at a time, or watch
 * over them by day. The muster is redone every ROLL_CALL ticks, so the gang can change under any
 * of these.
 */
public class GaolerGoal extends Goal {

    /** A guard takes charge of up to this many prisoners. */
    private static final int GANG = 4;

    /** Close enough to count as at the jail. */
    private static final double THERE = 3.0;
    /** How near to keep watch by day. */
    private static final double WATCH = 6.0;
    /** Ticks between musters of the gang. */
    private static final int ROLL_CALL = 40;
    private static final double INDOORS = 4.0;
    /** How many ticks the guard holds a cell door open for a prisoner before shutting it
     *  again. ~25 seconds. */
    private static final int GIVE_UP_ON_ONE = 500;

    private final PlayerMimic npc;
    private final Approach approach = new Approach();
    /** The prisoners in this guard's charge, rebuilt at every muster. */
    private final List<PlayerMimic> gang = new ArrayList<>();

    private int rollCall = 0;
    private boolean lastWasNight = false;
    private boolean announced = false;
    private boolean saidNoWayIn = false;
    private BlockPos aim = null;
    /** Whether a cell was found with no lever at it — said once, not every tick. */
    private boolean saidNoLever = false;
    /** Ticks spent holding the current cell door open. */
    private int lockTimer = 0;
    /** The offset this guard's gang starts from in the shared prisoner list, fixed at muster. */
    private int gangFrom = 0;
    /** True once the gang has been brought inside the jail and locking up has begun. */
    private boolean locking = false;

    public GaolerGoal(PlayerMimic npc) {
        this.npc = npc;
        // Claiming MOVE and LOOK keeps other goals that use those flags from steering him at the
        // same time.
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // The guard will not start while he is a captive, in bed, raiding, or away on an
        // expedition. He also needs a faction that has a home.
        if (npc.isCaptive() || npc.isRestingInBed() || npc.isRaidingNow() || npc.isOnExpedition()) {
            return false;
        }
        if (!(npc.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        if (!npc.isMilitary() && !npc.isDebugGaoler()) {
            return false;
        }
        FactionManager mgr = FactionManager.get(level);
        Faction f = mgr.getFactionOf(npc.m_20148_());
        if (f == null || !f.hasHome()) {
            return false;
        }
        muster(level, mgr, f);
        return !gang.isEmpty();
    }

    @Override
    public boolean m_8045_() {
        // Carrying on needs only a non-empty gang, a server level and freedom. A guard that stops
        // being military keeps going until a muster leaves his gang empty.
        return !gang.isEmpty() && npc.m_9236_() instanceof ServerLevel && !npc.isCaptive();
    }

    @Override
    public void m_8041_() {
        // This stops the path and resets the approach so a half-finished route is not resumed
        // later.
        npc.m_21573_().m_26573_();
        approach.reset();
    }

    /**
     * Rebuild this guard's gang from the faction's working prisoners nearby.
     *
     * <p>Every living, free soldier of the faction other than the leader (or a debug gaoler)
     * is a jailer; prisoners are dealt out in order, GANG to each jailer.
     */
    private void muster(ServerLevel level, FactionManager mgr, Faction f) {
        gang.clear();

        // Every prisoner of this faction that may be made to work.
        List<PlayerMimic> prisoners = new ArrayList<>();
        for (PlayerMimic m : level.m_6443_(PlayerMimic.class, npc.m_20191_().m_82400_(96),
                p -> p.m_6084_() && p.isCaptive() && p.getCaptiveState().canWork())) {
            if (f.getId().equals(m.getCaptorFactionId())) {
                prisoners.add(m);
            }
        }
        if (prisoners.isEmpty()) {
            return;
        }
        // Sorting by UUID gives every jailer the same prisoner order, so their shares do not
        // overlap. Only captives within 96 blocks of this guard are counted, so guards standing in
        // different places may see different lists.
        prisoners.sort(java.util.Comparator.comparing(PlayerMimic::m_20148_));

        // The jailers, sorted the same way so each gets a fixed share.
        List<PlayerMimic> gaolers = FactionRoster.members(level, f).stream()
                .filter(candidate -> candidate.m_6084_() && !candidate.isCaptive()
                        && ((candidate.isMilitary() && !f.isLeader(candidate.m_20148_())) || candidate.isDebugGaoler()))
                .sorted(java.util.Comparator.comparing(PlayerMimic::m_20148_))
                .toList();
        // The jailer list is sorted the same way, so this index is this guard's fixed position in
        // the deal.
        int mine = gaolers.indexOf(npc);
        if (mine < 0) {
            return;
        }

        // Each jailer takes the next GANG prisoners in order.
        int from = mine * GANG;
        // With jailer index 2 and GANG 4, this guard takes prisoners 8 to 11. With 9 prisoners he
        // takes only prisoner 8, and with 8 or fewer he takes none and the gang stays empty.
        int to = Math.min(prisoners.size(), from + GANG);
        for (int i = from; i < to; i++) {
            prisoners.get(i).setEscort(npc.m_20148_());
        }
        // Where this gang starts in the shared list, used to spread the cells.
        gangFrom = from;
        for (int i = from; i < to; i++) {
            gang.add(prisoners.get(i));
        }
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        FactionManager mgr = FactionManager.get(level);
        Faction f = mgr.getFactionOf(npc.m_20148_());
        if (f == null) {
            return;
        }

        if (--rollCall <= 0) {
            rollCall = ROLL_CALL;
            muster(level, mgr, f);
        }
        if (gang.isEmpty()) {
            return;
        }

        boolean night = isNight(level)
                // A prisoner still serving a sentence keeps the gang locked up whatever the hour.
                || gang.stream().anyMatch(prisoner -> prisoner.getSentenceLeft() > 0L);

        // A change of state drops whatever they were doing and names it once.
        if (night != lastWasNight) {
            lastWasNight = night;
            approach.reset();
            // Any switch abandons the half-done lock-up. The next night begins by herding the gang
            // again.
            locking = false;
            lockTimer = 0;
            resetWarnings();
            if (!night) {
                // Day: a turned-out prisoner no longer has a cell.
                for (PlayerMimic p : gang) {
                    p.setCell(null, null);
                }
            }
            npc.speak(Component.m_237115_(night
                    ? "speech.insanitywithothers.gaolergoal.lock_up"
                    : "speech.insanitywithothers.gaolergoal.turn_out"));
            IWOMod.LOGGER.info("[Gaoler] {} takes {} prisoner(s) {}",
                    npc.getBaseName(), gang.size(), night ? "to the cells" : "back to the workings");
        }

        BlockPos jail = mgr.factionJail(level, f);

        if (night) {
            if (jail == null) {
                if (!announced) {
                    announced = true;
                    IWOMod.LOGGER.info("[Gaoler] {} has nowhere to put them — {} has no jail",
                            npc.getBaseName(), f.getName());
                }
                return; // stand at post; there is nothing better to do
            }
            // Once locking starts, herding is skipped until day and night next switch, even if
            // someone steps back out of the jail.
            if (!locking && !allInside(level, mgr.factionJailPlot(f))) {
                herd(level, jail);
            } else {
                locking = true;
                lockUp(level, f);
            }
        } else {
            watchOver(level);
        }
    }

    /**
     * This clears the once-only warnings so they can be logged again after the next switch.
     */
    private void resetWarnings() {
        announced = false;
        saidNoWayIn = false;
        saidNoLever = false;
    }

    /** The guard and every living prisoner of the gang stand inside the jail's footprint. */
    private boolean allInside(ServerLevel level, BlockPos jail) {
        if (!inJail(jail, npc.m_20183_())) {
            return false;
        }
        for (PlayerMimic p : gang) {
            if (!p.m_6084_()) {
                continue;
            }
            if (inJail(jail, p.m_20183_())) {
                continue;
            }
            // A prisoner standing at his assigned cell counts as inside.
            if (p.getCellPos() != null && p.m_20183_().m_123314_(p.getCellPos(), 2.0)) {
                continue;
            }
            return false;
        }
        return true;
    }

    private boolean inJail(BlockPos jail, BlockPos who) {
        int[] span = BuildingGenerator.worldSpanFor(jail, BuildingType.JAIL);
        // x and z are half-open ranges from the jail corner. The height range goes from one below
        // the corner to two above span[2], both ends included.
        return who.m_123341_() >= jail.m_123341_() && who.m_123341_() < jail.m_123341_() + span[0]
                && who.m_123343_() >= jail.m_123343_() && who.m_123343_() < jail.m_123343_() + span[1]
                && who.m_123342_() >= jail.m_123342_() - 1
                && who.m_123342_() <= jail.m_123342_() + span[2] + 2;
    }

    /**
     * Open each prisoner his door, wait for him to go in, and shut it.
     *
     * <p>The guard walks to the cell's lever, opens the door, and throws the lever back once
     * the prisoner is inside; if he does not go in within GIVE_UP_ON_ONE ticks the door is
     * shut and his cell dropped.
     */
    private void lockUp(ServerLevel level, Faction f) {
        BlockPos plot = FactionManager.get(level).factionJailPlot(f);
        if (plot == null) {
            return;
        }
        List<BuildingGenerator.JailCell> cells = BuildingGenerator.jailCells(plot);
        if (cells.isEmpty()) {
            return;
        }

        for (int i = 0; i < gang.size(); i++) {
            PlayerMimic p = gang.get(i);
            if (!p.m_6084_()) {
                continue;
            }

            BuildingGenerator.JailCell cell = freeCell(level, cells, i, p);
            if (cell == null) {
                continue;
            }
            if (p.getCellPos() == null) {
                p.setCell(cell.inside(), cell.door());
                IWOMod.LOGGER.info("[Gaoler] {} puts {} in the cell at {}",
                        npc.getBaseName(), p.getBaseName(), cell.inside().m_123344_());
            }

            boolean open = doorOpen(level, cell.door());

            // Inside and the door is shut behind him — this cell is done.
            boolean in = p.m_20183_().m_123314_(cell.inside(), open ? 2.0 : 3.5);
            if (in && !open) {
                continue;
            }
            if (in) {
                // He is in and the door stands open. Shut it.
                throwLever(level, cell.lever(), false);
                npc.speak(Component.m_237115_("speech.insanitywithothers.gaolergoal.0"));
                IWOMod.LOGGER.info("[Gaoler] {} locks {} in at {}",
                        npc.getBaseName(), p.getBaseName(), cell.inside().m_123344_());
                lockTimer = 0;
                // Each pass handles only the first unfinished prisoner and then returns. Later
                // prisoners wait until the ones before them are locked in or dropped.
                return; // one a tick; the rest follow on the next
            }

            // Out of reach of the lever — walk to it first.
            if (!npc.m_20183_().m_123314_(cell.lever(), 2.0)) {
                // The route goes through the stairs of the building holding the lever, so a lever
                // on another floor is reached by climbing.
                approach.tick(level, npc,
                        upstairsVia(npc, plot, cell.lever()), 1.0, 2.0);
                return;
            }

            // Have the door open, and be waiting to shut it behind him.
            npc.m_21573_().m_26573_();
            npc.m_21563_().m_24946_(cell.door().m_123341_() + 0.5, cell.door().m_123342_() + 0.5, cell.door().m_123343_() + 0.5);
            // lockTimer is a single counter for the whole gang. That works only because one cell
            // is handled at a time, and it is reset every time a lever is thrown.
            if (!open) {
                throwLever(level, cell.lever(), true);
                IWOMod.LOGGER.info("[Gaoler] {} opens the cell at {} for {}",
                        npc.getBaseName(), cell.inside().m_123344_(), p.getBaseName());
                lockTimer = 0;
            } else if (++lockTimer > GIVE_UP_ON_ONE) {
                // He will not go in. Shut the door and drop his cell.
                throwLever(level, cell.lever(), false);
                lockTimer = 0;
                // With his cell cleared, the next pass picks a cell for him again through
                // freeCell, and the wait starts over.
                p.setCell(null, null);
                IWOMod.LOGGER.info("[Gaoler] {} gave up waiting for {} and shut the cell at {}",
                        npc.getBaseName(), p.getBaseName(), cell.inside().m_123344_());
            }
            return;
        }

        // This is reached only when every living prisoner is skipped or already shut in.
        npc.m_21573_().m_26573_();
        PlayerMimic nearest = gang.stream()
                .filter(LivingEntity::m_6084_)
                .min(java.util.Comparator.comparingDouble(npc::m_20280_)).orElse(null);
        if (nearest != null) {
            npc.m_21563_().m_24960_(nearest, 30, 30);
        }
    }

    /**
     * The next position on the way to a target, routed through the stairs of the building
     * that contains it, so a target on another floor is reached by climbing.
     */
    public static BlockPos upstairsVia(PlayerMimic who, BlockPos jailPlot, BlockPos target) {
        // With no target, or off the server, the target is returned as it stands.
        if (target == null || !(who.m_9236_() instanceof ServerLevel level)) {
            return target;
        }
        KnownBuilding b = BuildingAtlas.get(level).containing(level, target);
        return Stairway.nextStepTo(level, b, who.m_20183_(), target);
    }

    /**
     * The prisoner's own cell if he has one; otherwise the first cell, starting from this
     * gang's offset, that no other living captive stands at and no other gang member holds.
     * If every cell is taken, the cell at the offset is returned anyway.
     */
    private BuildingGenerator.JailCell freeCell(ServerLevel level,
            List<BuildingGenerator.JailCell> cells, int i, PlayerMimic p) {
        if (p.getCellPos() != null) {
            for (BuildingGenerator.JailCell c : cells) {
                if (c.inside().equals(p.getCellPos())) {
                    return c;
                }
            }
        }
        for (int n = 0; n < cells.size(); n++) {
            // Cells are tried in turn, starting from this gang's offset plus the prisoner's place
            // in the gang. With gangFrom 4, i 1 and 6 cells the order is 5, 0, 1, 2, 3, 4, so
            // gangs start on different cells.
            BuildingGenerator.JailCell c = cells.get((gangFrom + i + n) % cells.size());
            boolean taken = false;
            // A cell counts as taken when any other living captive stands within 2 blocks of its
            // inside, even one from another faction or gang.
            for (PlayerMimic other : level.m_6443_(PlayerMimic.class,
                    new AABB(c.inside()).m_82400_(2.0),
                    m -> m != p && m.m_6084_() && m.isCaptive())) {
                if (other != null) {
                    taken = true;
                    break;
                }
            }
            if (!taken) {
                for (PlayerMimic other : gang) {
                    if (other != p && c.inside().equals(other.getCellPos())) {
                        taken = true;
                        break;
                    }
                }
            }
            if (!taken) {
                return c;
            }
        }
        // When every cell looks taken, this cell may already be held or occupied. Two prisoners
        // can then be given the same cell.
        return cells.get((gangFrom + i) % cells.size());
    }

    /** Open a prisoner's door — the lever near it, else the bare door. */
    public static void unlockCell(ServerLevel level, BlockPos door) {
        if (door == null) {
            return;
        }
        // Look for an unthrown lever around the door first and throw it.
        for (BlockPos p : BlockPos.m_121940_(door.m_7918_(-2, -1, -2), door.m_7918_(2, 1, 2))) {
            var st = level.m_8055_(p);
            if (st.m_60734_() instanceof net.minecraft.world.level.block.LeverBlock lb
                    && !st.m_61143_(net.minecraft.world.level.block.LeverBlock.f_54622_)) {
                lb.m_54676_(st, level, p.m_7949_());
                return;
            }
        }
        var st = level.m_8055_(door);
        if (st.m_60734_() instanceof net.minecraft.world.level.block.DoorBlock d) {
            d.m_153165_(null, level, st, door, true);
        }
    }

    /** Whether a cell's door is standing open. */
    public static boolean doorOpen(ServerLevel level, BlockPos door) {
        var st = level.m_8055_(door);
        return st.m_60734_() instanceof net.minecraft.world.level.block.DoorBlock
                && st.m_61143_(net.minecraft.world.level.block.DoorBlock.f_52727_);
    }

    /** Set a cell's lever to the given state. */
    private void throwLever(ServerLevel level, BlockPos lever, boolean on) {
        var st = level.m_8055_(lever);
        if (st.m_60734_() instanceof net.minecraft.world.level.block.LeverBlock lb) {
            // Returning early when the lever is already in the wanted state keeps repeated calls
            // from flipping it back.
            if (st.m_61143_(net.minecraft.world.level.block.LeverBlock.f_54622_) == on) {
                return;
            }
            // Swing the arm so the throw is seen.
            npc.m_6674_(InteractionHand.MAIN_HAND);
            lb.m_54676_(st, level, lever);
        } else if (!saidNoLever) {
            // The missing lever is logged once until the next day-night switch clears the flag.
            saidNoLever = true;
            IWOMod.LOGGER.info(
                    "[Gaoler] {} reached for the lever at {} and there isn't one — the cell cannot be opened",
                    npc.getBaseName(), lever.m_123344_());
        }
    }

    /** By day, keep the nearest prisoner of the gang in sight. */
    private void watchOver(ServerLevel level) {
        PlayerMimic nearest = gang.stream()
                .filter(LivingEntity::m_6084_)
                .min(java.util.Comparator.comparingDouble(npc::m_20280_)).orElse(null);
        if (nearest == null) {
            return;
        }
        // The squared distance is compared against WATCH squared (36). Within 6 blocks the guard
        // stands still and only looks at the prisoner.
        if (npc.m_20280_(nearest) <= WATCH * WATCH) {
            npc.m_21573_().m_26573_();
            npc.m_21563_().m_24960_(nearest, 30, 30);
            return;
        }
        // Only retarget once the prisoner has moved more than three blocks from the last aim.
        BlockPos at = nearest.m_20183_();
        // 9 is three blocks squared. Keeping the old aim otherwise stops the approach from being
        // reset every tick.
        if (aim == null || at.m_123331_(aim) > 9) {
            aim = at;
            approach.reset();
        }
        approach.tick(level, npc, aim, 1.0, WATCH);
    }

    /** Lead the gang to the jail. */
    private void herd(ServerLevel level, BlockPos where) {
        boolean allThere = true;
        for (PlayerMimic p : gang) {
            if (!p.m_6084_()) {
                continue;
            }
            if (p.m_20183_().m_123314_(where, THERE)) {
                continue;
            }
            allThere = false;
            // Turn him toward the jail.
            p.m_21563_().m_24946_(where.m_123341_() + 0.5, where.m_123342_() + 1, where.m_123343_() + 0.5);
        }
        if (allThere && npc.m_20183_().m_123314_(where, THERE)) {
            npc.m_21573_().m_26573_();
            PlayerMimic nearest = gang.stream()
                    .filter(LivingEntity::m_6084_)
                    .min(java.util.Comparator.comparingDouble(npc::m_20280_)).orElse(null);
            if (nearest != null) {
                npc.m_21563_().m_24960_(nearest, 30, 30);
            }
        } else {
            approach.tick(level, npc, where, 1.0, THERE);
            if (approach.gaveUp() && !saidNoWayIn) {
                saidNoWayIn = true;
                IWOMod.LOGGER.info("[Gaoler] {} cannot get to {} — it found no way in", npc.getBaseName(), where.m_123344_());
            }
        }
    }

    private boolean isNight(ServerLevel level) {
        // Only the time within the current 24000-tick day matters. Game time 36000 gives 12000,
        // which is not night, and 37000 gives 13000, which is.
        long t = level.m_46468_() % 24000L;
        return t >= 12541L;
    }

    /**
     * Whether a free, living soldier of the prisoner's captor faction is within eight blocks
     * of him.
     */
    public static boolean watched(ServerLevel level, PlayerMimic prisoner) {
        if (prisoner.getCaptorFactionId() == null) {
            return false;
        }
        // The captor faction is looked up again for every candidate. A soldier with no faction
        // never matches, because the captor id was checked for null above.
        return !level.m_6443_(PlayerMimic.class, prisoner.m_20191_().m_82400_(8),
                m -> m.m_6084_() && !m.isCaptive() && m.isMilitary()
                        && prisoner.getCaptorFactionId().equals(
                                FactionManager.get(level).getFactionOf(m.m_20148_()) == null
                                        ? null
                                        : FactionManager.get(level).getFactionOf(m.m_20148_()).getId()))
                .isEmpty();
    }
}
