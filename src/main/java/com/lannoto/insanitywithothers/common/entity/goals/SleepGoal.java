/*
 * Runs a PlayerMimic's night routine as a three-phase state machine: walk to a bed, lie in it, or
 * fight a hostile mob that comes within range, with a mob nearby pre-empting any phase on every
 * tick. Bed choice in findBed prefers the mimic's own bed (rebuilding it if it is gone), then
 * searches around the home or the mimic itself, skipping rooms let by nearby innkeepers, beds
 * marked unreachable and beds claimed by other mimics. Walking is watched for progress, and a bed
 * that is not approached is blacklisted for 12000 ticks. After a failure, noBedCooldown holds the
 * goal off for a while.
 */
package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.Hostiles;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers;
import com.lannoto.insanitywithothers.common.entity.social.WorkHours;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.AABB;

public class SleepGoal extends Goal {

    private final PlayerMimic npc;

    private static final long NIGHT_TIME_START = 12541L;
    private static final long DAY_TIME_END = 24000L;

    /**
     * Compared with a squared block distance, so 4.0 means the mimic must stand within 2 blocks of
     * the bed's foot to lie down.
     */
    private static final double BED_REACH_SQ = 4.0;

    /**
     * Inflates the mimic's bounding box by 10 on every side, so monsters are searched for in a box
     * rather than a sphere.
     */
    private static final double FIGHT_RANGE = 10.0;
    /**
     * Ticks between hit attempts: the timer climbs every fighting tick, and a hit lands only if
     * the target is within reach on the tick the timer reaches 20.
     */
    private static final int ATTACK_COOLDOWN = 20;

    private enum Phase { WALK_TO_BED, SLEEPING, FIGHTING }
    private Phase phase = Phase.WALK_TO_BED;

    private BlockPos bedPos = null;

    /**
     * Refreshed from lettableRooms on every findBed call before searchBedNear reads it.
     */
    private Set<BlockPos> notMine = Set.of();
    private LivingEntity fightTarget = null;
    private int attackTimer = 0;
    private boolean isSleeping = false;

    /**
     * Counts switches to another bed after failing to lie down, and is reset on success, on start
     * and on giving up.
     */
    private int bedTries = 0;
    private static final int MAX_BED_TRIES = 3;

    /**
     * Decremented only in m_8036_, once per call, which returns false while it is positive; it is
     * set to 200 after failing to lie down and to 2400 when no reachable bed is left.
     */
    private int noBedCooldown = 0;
    private static final int NO_BED_REST = 200;

    /**
     * Maps a bed's foot position to the game time until which it is skipped; expired entries are
     * pruned only in giveUpOnBed.
     */
    private final Map<BlockPos, Long> unreachableBeds = new HashMap<>();

    /**
     * Progress watch: walkBest holds the smallest squared distance reached for the bed in walkFor,
     * and walkNoGain counts ticks that failed to beat it by more than 1.0.
     */
    private static final int WALK_NO_GAIN = 100;
    private BlockPos walkFor = null;
    private double walkBest = Double.MAX_VALUE;
    private int walkNoGain = 0;

    public SleepGoal(PlayerMimic npc) {
        this.npc = npc;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }

    @Override
    public boolean m_8036_() {
        // Every later phase relies on this check: m_8037_ casts the level to ServerLevel without
        // testing it.
        if (!(npc.m_9236_() instanceof ServerLevel serverLevel)) return false;

        if (noBedCooldown > 0) { noBedCooldown--; return false; }

        if (npc.traitNeverSleeps()) return false;

        if (!isNight(serverLevel) && !dayOff()) return false;

        // During a night shift or an evening out the goal yields, unless a monster is near, in
        // which case it may still start so the mimic fights.
        if (npc.isNightShift() && npc.isHired() && findNearestMonster(serverLevel) == null) return false;
        if (WorkHours.onNightShift(npc) && findNearestMonster(serverLevel) == null) return false;
        if (EveningOutGoal.wouldGoOut(npc) && findNearestMonster(serverLevel) == null) return false;

        // Building a house takes priority over going to bed.
        if (npc.isBuildingHouse()) return false;

        // findBed has side effects here: it may rebuild the mimic's own bed, or clear its bed
        // position.
        return findBed() != null || findNearestMonster(serverLevel) != null;
    }

    @Override
    public boolean m_8045_() {
        if (!(npc.m_9236_() instanceof ServerLevel serverLevel)) return false;
        if (!isNight(serverLevel) && !dayOff()) return false;
        // In FIGHTING with no bed and no target all three are false, so the goal ends instead of
        // idling.
        return bedPos != null || isSleeping || fightTarget != null;
    }

    @Override
    public void m_8056_() {
        isSleeping = false;
        bedTries = 0;
        npc.setRestingInBed(false);
        fightTarget = null;
        attackTimer = 0;

        bedPos = findBed();
        // With no bed but a monster nearby, the goal starts straight in FIGHTING.
        phase = bedPos != null ? Phase.WALK_TO_BED : Phase.FIGHTING;

        if (bedPos != null) {
            // A bed far from home is only borrowed, so it is not claimed.
            if (!isGuestBed(bedPos)) npc.setBedPos(bedPos);
            // The target is offset by 0.5 on x and z so the path aims at the block's centre.
            npc.m_21573_().m_26519_(
                    bedPos.m_123341_() + 0.5,
                    bedPos.m_123342_(),
                    bedPos.m_123343_() + 0.5,
                    1.0);
        }
    }

    /**
     * bedPos is left as is; m_8056_ chooses it again on the next start.
     */
    @Override
    public void m_8041_() {
        wakeUp();

        npc.m_21573_().m_26573_();
        fightTarget = null;
    }

    @Override
    public void m_8037_() {
        ServerLevel serverLevel = (ServerLevel) npc.m_9236_();

        // The monster search runs every tick, so a mob in range wakes a sleeping mimic at once.
        Mob nearbyMonster = findNearestMonster(serverLevel);
        if (nearbyMonster != null) {
            wakeUp();
            fightTarget = nearbyMonster;
            phase = Phase.FIGHTING;
        } else if (phase == Phase.FIGHTING && fightTarget == null) {
            phase = bedPos != null ? Phase.WALK_TO_BED : Phase.FIGHTING;
            if (bedPos != null) {
                npc.m_21573_().m_26519_(
                        bedPos.m_123341_() + 0.5,
                        bedPos.m_123342_(),
                        bedPos.m_123343_() + 0.5,
                        1.0);
            }
        }

        switch (phase) {
            case WALK_TO_BED -> tickWalkToBed(serverLevel);
            case SLEEPING -> tickSleeping();
            case FIGHTING -> tickFighting(serverLevel);
        }
    }

    private void tickWalkToBed(ServerLevel serverLevel) {
        if (bedPos == null) {
            phase = Phase.FIGHTING;
            return;
        }

        double distSq = npc.m_20183_().m_123331_(bedPos);

        if (distSq > BED_REACH_SQ) {
            // Tracking restarts whenever the bed changes, so progress toward an earlier bed is not
            // counted against the new one.
            if (!bedPos.equals(walkFor)) { walkFor = bedPos.m_7949_(); walkBest = Double.MAX_VALUE; walkNoGain = 0; }
            // A tick counts as progress only when distSq drops more than 1.0 below the best: with
            // walkBest 50, a distSq of 49.2 adds to walkNoGain, and the 101st such tick in a row
            // gives up.
            if (distSq < walkBest - 1.0) { walkBest = distSq; walkNoGain = 0; }
            else if (++walkNoGain > WALK_NO_GAIN) { giveUpOnBed(serverLevel, distSq); return; }
            // The path is requested again only when the navigation check returns false.
            if (!npc.m_21573_().m_26572_()) {
                npc.m_21573_().m_26519_(
                        bedPos.m_123341_() + 0.5,
                        bedPos.m_123342_(),
                        bedPos.m_123343_() + 0.5,
                        1.0);
            }
            return;
        }

        // Movement stops before lying down so the mimic does not keep walking.
        npc.m_21573_().m_26573_();

        BlockState bedState = serverLevel.m_8055_(bedPos);
        // isBedFree may clear a stale occupied flag on this bed as a side effect.
        if (bedState.m_204336_(BlockTags.f_13038_) && isBedFree(bedPos, bedState)) {
            npc.m_5802_(bedPos);
            isSleeping = true;
            npc.setRestingInBed(true);
            phase = Phase.SLEEPING;
            bedTries = 0;
            if (!isGuestBed(bedPos)) npc.setBedPos(bedPos);
            // Record a night spent in its own bed.
            if (bedPos.equals(npc.getBedPos())) npc.noteSleptInOwnBed();
        } else {
            BlockPos rejected = bedPos;
            BlockPos next = findBed();

            // Short-circuiting means bedTries grows only when a different bed was found; the
            // fourth failed switch makes it 4, which exceeds MAX_BED_TRIES.
            if (next == null || next.equals(rejected) || ++bedTries > MAX_BED_TRIES) {
                IWOMod.LOGGER.info("[Sleep] {} cannot lie down at {} ({}) and found no other bed — standing down",
                    npc.getBaseName(), rejected.m_123344_(),
                    bedState.m_204336_(BlockTags.f_13038_) ? "the bed is occupied" : "there is no bed there any more");
                bedTries = 0;
                bedPos = null;
                noBedCooldown = NO_BED_REST;
                // FIGHTING with no bed and no target lets m_8045_ end the goal on its next check.
                phase = Phase.FIGHTING;
            } else {
                bedPos = next;
                if (!isGuestBed(bedPos)) npc.setBedPos(bedPos);
                npc.m_21573_().m_26519_(
                        bedPos.m_123341_() + 0.5,
                        bedPos.m_123342_(),
                        bedPos.m_123343_() + 0.5,
                        1.0);
            }
        }
    }

    private void tickSleeping() {
        if (bedPos == null) return;

        // If npc.m_5803_() turns false while this phase thinks it sleeps, the mimic stands down
        // rather than waiting by the bed.
        if (!npc.m_5803_()) {
            isSleeping = false;
            npc.setRestingInBed(false);
            bedPos = null;
            phase = Phase.FIGHTING;
            noBedCooldown = NO_BED_REST;
            IWOMod.LOGGER.info("[Sleep] {} was woken by something else — standing down instead of watching an empty bed",
                    npc.getBaseName());
            return;
        }

        npc.m_21573_().m_26573_();
        npc.m_21563_().m_24946_(
                bedPos.m_123341_() + 0.5,
                bedPos.m_123342_() + 0.5,
                bedPos.m_123343_() + 0.5);
    }

    private void tickFighting(ServerLevel serverLevel) {
        // Runs every fighting tick, so the mimic is forced to a standing pose even if something
        // lays it down mid-fight.
        wakeUp();

        // The target is replaced when it is gone or fails either check; when none is found the
        // phase returns to the bed, if there is one.
        if (fightTarget == null || !fightTarget.m_6084_() || !npc.m_21574_().m_148306_(fightTarget)) {
            fightTarget = findNearestMonster(serverLevel);
            if (fightTarget == null) {
                phase = bedPos != null ? Phase.WALK_TO_BED : Phase.FIGHTING;
                return;
            }
        }

        npc.m_21573_().m_5624_(fightTarget, 1.2);
        npc.m_21563_().m_24946_(
                fightTarget.m_20185_(),
                fightTarget.m_20188_(),
                fightTarget.m_20189_());

        attackTimer++;
        if (attackTimer < ATTACK_COOLDOWN) return;
        attackTimer = 0;

        // Melee reach: within three blocks.
        if (npc.m_20280_(fightTarget) <= 9.0) {
            npc.m_7327_(fightTarget);
            sendSwing(serverLevel);
        }
    }

    /**
     * Calling it when not asleep is harmless: only the m_5796_ call depends on m_5803_, and the
     * pose and resting flag are always reset.
     */
    private void wakeUp() {
        if (npc.m_5803_()) {
            npc.m_5796_();
        }
        npc.m_20124_(Pose.STANDING);
        isSleeping = false;
        npc.setRestingInBed(false);
    }

    private void giveUpOnBed(ServerLevel serverLevel, double distSq) {
        // Example: at game time 30000 the bed is skipped until 42000, and at exactly 42000
        // unreachableTonight is false again.
        long now = serverLevel.m_46467_();
        unreachableBeds.values().removeIf(until -> until <= now);
        unreachableBeds.put(bedPos.m_7949_(), now + 12000L);

        IWOMod.LOGGER.info("[Sleep] {} cannot get to its bed at {} ({} blocks off, from {}) — not trying it again tonight",
            npc.getLogName(), bedPos.m_123344_(),
            (int) Math.sqrt(distSq), npc.m_20183_().m_123344_());

        walkBest = Double.MAX_VALUE;
        walkNoGain = 0;
        // findBed now passes over this bed, including the mimic's own bed, which stays recorded
        // but is skipped for the night.
        BlockPos other = findBed();
        if (other != null) {
            bedPos = other;
            npc.m_21573_().m_26519_(
                other.m_123341_() + 0.5, other.m_123342_(), other.m_123343_() + 0.5, 1.0);
        } else {
            bedPos = null;
            npc.m_21573_().m_26573_();
            noBedCooldown = 2400;
        }
    }

    /**
     * The comparison is strict, so a bed becomes usable again on the tick its time is reached.
     */
    private boolean unreachableTonight(BlockPos bed) {
        Long until = unreachableBeds.get(bed);
        return until != null && until > npc.m_9236_().m_46467_();
    }

    private BlockPos findBed() {
        BlockPos own = npc.getBedPos();
        // The own bed is returned if it passes the tag check, without testing isBedFree or its
        // distance.
        if (own != null && !unreachableTonight(own)) {
            BlockState ownSt = npc.m_9236_().m_8055_(own);
            if (ownSt.m_204336_(BlockTags.f_13038_)) return own;

            // The own bed is gone; try to put a new one in its place.
            if (npc.m_9236_() instanceof ServerLevel sl && tryReplaceBed(sl, own)) return own;

            // Reached only when the own bed is gone and cannot be rebuilt, so the mimic loses its
            // claim.
            npc.setBedPos(null);
        }

        BlockPos home = npc.getHousePos();
        notMine = lettableRooms();
        BlockPos found = searchBedNear(home != null ? home : npc.m_20183_(), 16);
        // A second, smaller search around the mimic runs only when it is more than 24 blocks (576
        // squared) from home.
        if (found == null && home != null && home.m_123331_(npc.m_20183_()) > 24.0 * 24.0) {
            found = searchBedNear(npc.m_20183_(), 10);
        }
        return found;
    }

    private Set<BlockPos> lettableRooms() {
        Set<BlockPos> out = new HashSet<>();
        if (!(npc.m_9236_() instanceof ServerLevel sl)) return out;
        // Only innkeepers whose boxes fall within 48 blocks of the mimic's box are consulted; the
        // mimic itself is excluded.
        for (PlayerMimic keeper : sl.m_6443_(PlayerMimic.class,
                npc.m_20191_().m_82400_(48.0), m -> m != npc && m.m_6084_() && m.isInnkeeper())) {
            for (BlockPos bed : keeper.innBeds()) {
                // A room let to this npc stays available to it.
                UUID tenant = keeper.roomTenant(bed);
                if (tenant != null && tenant.equals(npc.m_20148_())) continue;
                out.add(bed);
            }
        }
        return out;
    }

    private BlockPos searchBedNear(BlockPos origin, int r) {
        // The box spans 2 below to 8 above the origin; with r = 16 that is 33 × 11 × 33 positions,
        // and the first match in iteration order wins, not the nearest.
        for (BlockPos pos : BlockPos.m_121940_(
                origin.m_7918_(-r, -2, -r),
                origin.m_7918_(r, 8, r))) {
            BlockState st = npc.m_9236_().m_8055_(pos);
            // Only the FOOT half matches, so each bed is reported once, by its foot position;
            // isBedFree may clear stale flags during the scan.
            if (st.m_204336_(BlockTags.f_13038_)
                    && st.m_61138_(BedBlock.f_49440_)
                    && st.m_61143_(BedBlock.f_49440_) == BedPart.FOOT
                    && !notMine.contains(pos.m_7949_())
                    && !unreachableTonight(pos.m_7949_())
                    && isBedFree(pos.m_7949_(), st)
                    && (!(npc.m_9236_() instanceof ServerLevel sl)
                        || !BuilderHelpers.isInsideOtherMimicFootprint(sl, npc, pos))) {
                return pos.m_7949_();
            }
        }

        return null;
    }

    /** A bed more than 24 blocks from home counts as a guest bed. */
    private boolean isGuestBed(BlockPos bed) {
        BlockPos home = npc.getHousePos();
        // With no home nothing is a guest bed; a bed 25 blocks away gives 625 > 576 and counts as
        // one.
        return home != null && bed != null && bed.m_123331_(home) > 24.0 * 24.0;
    }

    /**
     * Places a new east-facing bed where the own bed used to be, if both the foot and head spots are free.
     */
    private boolean tryReplaceBed(ServerLevel sl, BlockPos footPos) {
        BlockState footSt = sl.m_8055_(footPos);
        // The head spot is one block east of the foot, and both spots must pass the same two state
        // checks before anything is placed.
        if (!footSt.m_60795_() && !footSt.m_247087_()) return false;

        Direction facing = Direction.EAST;
        BlockPos headPos = footPos.m_121945_(facing);
        BlockState headSt = sl.m_8055_(headPos);
        if (!headSt.m_60795_() && !headSt.m_247087_()) return false;

        sl.m_7731_(footPos, Blocks.f_50028_.m_49966_()
                .m_61124_(BedBlock.f_54117_, facing).m_61124_(BedBlock.f_49440_, BedPart.FOOT), 3);
        sl.m_7731_(headPos, Blocks.f_50028_.m_49966_()
                .m_61124_(BedBlock.f_54117_, facing).m_61124_(BedBlock.f_49440_, BedPart.HEAD), 3);
        IWOMod.LOGGER.info("[PlayerMimic] {} replaced its destroyed bed at {}", npc.getLogName(), footPos);
        return true;
    }

    private boolean isBedFree(BlockPos pos, BlockState st) {
        // A bed flagged occupied is refused off a server level, or when sleeperIn finds someone in
        // either half.
        if (st.m_61138_(BedBlock.f_49441_) && st.m_61143_(BedBlock.f_49441_)) {
            if (!(npc.m_9236_() instanceof ServerLevel lvl)) return false;
            if (sleeperIn(lvl, pos) != null) return false;
            // Only a sleeper actually lying in it counts the bed as taken; a stale flag is cleared.
            clearOccupied(lvl, pos, st);
        }
        if (npc.m_9236_() instanceof ServerLevel level) {
            // Only mimics inside a box reaching one block beyond the bed are checked for a claim
            // on it.
            for (PlayerMimic other : level.m_45976_(PlayerMimic.class,
                    new AABB(pos).m_82400_(1.0))) {
                if (other != npc && pos.equals(other.getBedPos())) return false;
            }
            return true;
        }
        return true;
    }

    /** Returns the entity asleep in this bed, or null if there is none. */
    private static net.minecraft.world.entity.LivingEntity sleeperIn(ServerLevel level, BlockPos bed) {
        BlockState st = level.m_8055_(bed);
        // Example: a foot at (0, 64, 0) facing east has its twin at (1, 64, 0), and a head looks
        // back the opposite way.
        BlockPos twin = bed;
        if (st.m_61138_(BedBlock.f_49440_) && st.m_61138_(BedBlock.f_54117_)) {
            Direction facing = st.m_61143_(BedBlock.f_54117_);
            twin = st.m_61143_(BedBlock.f_49440_) == BedPart.FOOT
                ? bed.m_121945_(facing) : bed.m_121945_(facing.m_122424_());
        }
        for (net.minecraft.world.entity.LivingEntity e : level.m_45976_(
                net.minecraft.world.entity.LivingEntity.class, new AABB(bed).m_82400_(1.5))) {
            BlockPos at = e.m_21257_().orElse(null);
            // A sleeper counts when its recorded bed position is either half of the bed.
            if (e.m_5803_() && (bed.equals(at) || twin.equals(at))) return e;
        }
        return null;
    }

    private static void clearOccupied(ServerLevel level, BlockPos pos, BlockState st) {
        level.m_7731_(pos, st.m_61124_(BedBlock.f_49441_, false), 3);
        Direction facing = st.m_61143_(BedBlock.f_54117_);
        // Both halves are cleared so the bed does not keep showing as occupied from its other
        // half.
        BlockPos twin = st.m_61143_(BedBlock.f_49440_) == BedPart.FOOT
            ? pos.m_121945_(facing) : pos.m_121945_(facing.m_122424_());
        BlockState twinSt = level.m_8055_(twin);
        if (twinSt.m_204336_(BlockTags.f_13038_) && twinSt.m_61138_(BedBlock.f_49441_)
                && twinSt.m_61143_(BedBlock.f_49441_)) {
            level.m_7731_(twin, twinSt.m_61124_(BedBlock.f_49441_, false), 3);
        }
        IWOMod.LOGGER.info("[Sleep] bed at {} was still flagged occupied with nobody in it — cleared", pos.m_123344_());
    }

    private Mob findNearestMonster(ServerLevel serverLevel) {
        List<Mob> monsters = Hostiles.in(serverLevel,
                npc.m_20191_().m_82400_(FIGHT_RANGE));

        if (monsters.isEmpty()) return null;

        Mob closest = null;
        double best = Double.MAX_VALUE;
        for (Mob m : monsters) {
            // Mobs that fail this check are skipped even when closer; the smallest m_20280_ value
            // wins, and null comes back if none pass.
            if (!npc.m_21574_().m_148306_(m)) continue;
            double d = npc.m_20280_(m);
            if (d < best) {
                best = d;
                closest = m;
            }
        }
        return closest;
    }

    private boolean isNight(ServerLevel serverLevel) {
        return WorkHours.isSleepingHours(serverLevel);
    }

    private boolean dayOff() {
        return WorkHours.sleepsByDay(npc);
    }

    private void sendSwing(ServerLevel serverLevel) {
        ClientboundAnimatePacket pkt = new ClientboundAnimatePacket(npc, 0);
        for (ServerPlayer sp : serverLevel.m_7654_().m_6846_().m_11314_()) {
            // Only players in the same level within 64 blocks, compared as 64 * 64, receive the
            // swing packet.
            if (sp.m_9236_() == serverLevel && sp.m_20280_(npc) < 64 * 64) {
                sp.f_8906_.m_9829_(pkt);
            }
        }
    }
}
