package com.lannoto.insanitywithothers.common.entity;
import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.compat.ModCompat;
import com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers;
import com.lannoto.insanitywithothers.common.entity.goals.MineGoal;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import java.util.ArrayList;
import java.util.Arrays;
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class PlayerMimic extends PathfinderMob {
    private boolean buildingHouse = false;
    @Nullable
    private net.minecraft.core.BlockPos housePos = null;
    /**
     * -1 means no resume point; the watchdog relies on this when deciding on a full reset.
     */
    private int buildResumeIndex = -1;
    @Nullable
    private net.minecraft.world.item.Item buildWants = null;

    // watchdog: if the mimic is physically stuck for too long, abandon its
    // current task so something else gets a chance.
    private int watchdogTimer = 0;
    /** Last idle notice (tick count) — see the watchdog idle branch. */
    private int lastIdleNoticeAt = -100_000;
    private net.minecraft.core.BlockPos watchdogLastPos = null;
    private int watchdogConsecutiveStuck = 0;
    // Where the last watchdog nudge happened and when; a later stall far away
    // or much later starts the escalation count from zero again.
    private net.minecraft.core.BlockPos watchdogWarnPos = null;
    private int watchdogWarnAt = 0;
    // The last place the watchdog teleport-rescued this mob, and the game time of that rescue.
    private net.minecraft.core.BlockPos watchdogLastRescue = null;
    /**
     * Long.MIN_VALUE marks that no rescue has happened yet.
     */
    private long watchdogLastRescueAt = Long.MIN_VALUE;
    @Nullable
    private net.minecraft.core.BlockPos buildOrigin = null;

    // debug-only: while set, a single goal runs in isolation and the watchdog stands down.
    private String debugSoloGoal = null;

    /** In-progress pillar climb out of a pit. */
    private BuilderHelpers.PillarState pitClimb = null;

    /** Which wall a pit climb is using. */
    private net.minecraft.core.Direction climbWallDir = null;

    /** Build hold: while > 0 the watchdog stands down. */
    private int buildHold = 0;

    private final StallWatch stallWatch = new StallWatch();

    // pit escape: walls that could not be reached, and progress toward the current wall cell
    private final java.util.EnumSet<net.minecraft.core.Direction> hugFailed = java.util.EnumSet.noneOf(
            net.minecraft.core.Direction.class);
    private net.minecraft.core.BlockPos hugTarget = null;
    private int hugBest = Integer.MAX_VALUE;
    private int hugTries = 0;

    private boolean innkeeper = false;
    @Nullable private net.minecraft.core.BlockPos innOrigin = null;
    /**
     * Keys are packed bed positions, read back as block positions during the daily check.
     */
    private final Map<Long, java.util.UUID> rentedRooms = new HashMap<>();
    private int rentTimer = 0;
    private final Map<Long, Integer> roomArrears = new HashMap<>();
    private final Set<Long> rentDue = new HashSet<>();

    private int level = 1;

    public java.util.List<String> stallReport() {
        return stallWatch.reportNow(this);
    }

    /** Once a second, applies the effect of every armor set bonus the mimic wears enough pieces of. */
    private void tickSetBonuses() {
        if (!(m_9236_() instanceof ServerLevel)) {
            return;
        }
        List<ModCompat.SetBonus> bonuses = ModCompat.setBonuses();
        if (bonuses.isEmpty()) {
            return;
        }
        if (f_19797_ % 20 != 0) {
            return;
        }
        for (ModCompat.SetBonus b : bonuses) {
            int amp = ModCompat.mimicAmplifier(b.amplifier(), b.drawback());
            // A negative amplifier means this bonus is not applied to mimics at all.
            if (amp < 0 || wornPiecesOf(b.tier()) < b.minPieces()) {
                continue;
            }
            // The effect lasts 60 ticks while it is refreshed every 20, so it never lapses while
            // the set is worn and runs out within three seconds after pieces come off.
            m_7292_(new MobEffectInstance(b.effect(), 60, amp, false, false));
        }
    }

    /** Once a second, fills empty armor slots that the current hazards demand. */
    private void tickHazardGear() {
        if (!(m_9236_() instanceof ServerLevel world)) {
            return;
        }
        if (!ModCompat.anyHazards()) {
            return;
        }
        if (f_19797_ % 20 != 0) {
            return;
        }
        MimicInventory inv = getInventory();
        // A missing inventory counts as owning nothing.
        EnumSet<EquipmentSlot> slots = ModCompat.demandedSlots(this, it -> inv != null && inv.count(it) > 0);
        // Faction members also cover their head, but only while some hazard is active, because of
        // the early return above.
        if (keepsHeadCovered(world)) {
            slots.add(EquipmentSlot.HEAD);
        }
        for (EquipmentSlot slot : slots) {
            // Occupied slots are never swapped, only empty ones filled.
            if (!m_6844_(slot).m_41619_()) {
                continue;
            }
            coverSlot(world, slot);
        }
    }

    private boolean keepsHeadCovered(ServerLevel world) {
        return FactionManager.get(world).getFactionOf(m_20148_()) != null;
    }

    /** Wears the best owned piece for the slot, crafting a leather one if none is owned. */
    private boolean coverSlot(ServerLevel world, EquipmentSlot slot) {
        MimicInventory inv = getInventory();
        if (inv == null) {
            return false;
        }
        if (wearBestOwnedFor(inv, slot)) {
            return true;
        }
        Item leather = leatherFor(slot);
        if (leather == null) {
            return false;
        }
        if (!MimicCrafting.craftChain(inv, world, leather, 2)) {
            return false;
        }
        return wearBestOwnedFor(inv, slot);
    }

    private boolean wearBestOwnedFor(MimicInventory inv, EquipmentSlot slot) {
        int bestIdx = -1;
        // Starting at -1 lets a piece scoring 0 qualify; ties keep the earliest slot because the
        // comparison is strict.
        int bestScore = -1;
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (!s.m_41619_() && s.m_41720_() instanceof ArmorItem armor && armor.m_40402_() == slot) {
                int score = GearScore.armor(s, GearScore.tasteOf(this));
                if (score > bestScore) {
                    bestScore = score;
                    bestIdx = i;
                }
            }
        }
        if (bestIdx < 0) {
            return false;
        }
        // Only one item is taken from the chosen stack, so the rest stays in the inventory.
        ItemStack piece = inv.m_8020_(bestIdx).m_41620_(1);
        m_8061_(slot, piece);
        return true;
    }

    /**
     * Slots other than the four armor slots get null, which makes coverSlot give up.
     */
    private Item leatherFor(EquipmentSlot slot) {
        switch (slot) {
            case HEAD:
                return Items.f_42407_;
            case CHEST:
                return Items.f_42408_;
            case LEGS:
                return Items.f_42462_;
            case FEET:
                return Items.f_42463_;
            default:
                return null;
        }
    }

    private int wornPiecesOf(String tierName) {
        // gearTiers wins; wornSets is only consulted when that count is zero.
        int n = countWorn(ModCompat.gearTiers(), tierName);
        if (n > 0) {
            return n;
        }
        return countWorn(ModCompat.wornSets(), tierName);
    }

    /** Counts worn pieces of the first tier with the given name. */
    private int countWorn(List<ModCompat.GearTier> from, String tierName) {
        // Only the first tier with this name counts; a tier lacking a piece can reach at most
        // three.
        for (ModCompat.GearTier t : from) {
            if (!t.name().equals(tierName)) {
                continue;
            }
            int n = 0;
            if (t.helmet() != null && m_6844_(EquipmentSlot.HEAD).m_150930_(t.helmet())) {
                n++;
            }
            if (t.chest() != null && m_6844_(EquipmentSlot.CHEST).m_150930_(t.chest())) {
                n++;
            }
            if (t.legs() != null && m_6844_(EquipmentSlot.LEGS).m_150930_(t.legs())) {
                n++;
            }
            if (t.boots() != null && m_6844_(EquipmentSlot.FEET).m_150930_(t.boots())) {
                n++;
            }
            return n;
        }
        return 0;
    }

    private void tickWatchdog() {
        BlockPos currentPos = m_20183_();
        // Each stand-down case also moves watchdogLastPos here, so a stall is timed from where
        // normal work resumes.
        if (m_5803_()) {
            watchdogTimer = 0;
            watchdogLastPos = currentPos;
            watchdogConsecutiveStuck = 0;
            watchdogWarnPos = null;
            return;
        }
        if (tradeStandsStill()) {
            watchdogTimer = 0;
            watchdogLastPos = currentPos;
            watchdogConsecutiveStuck = 0;
            watchdogWarnPos = null;
            return;
        }
        if (buildHold > 0) {
            watchdogTimer = 0;
            watchdogLastPos = currentPos;
            watchdogConsecutiveStuck = 0;
            watchdogWarnPos = null;
            return;
        }
        if (debugSoloGoal != null) {
            watchdogTimer = 0;
            watchdogLastPos = currentPos;
            watchdogConsecutiveStuck = 0;
            watchdogWarnPos = null;
            return;
        }
        // Stuck means the same block as on the previous call; the first call never counts as stuck
        // because watchdogLastPos starts null.
        boolean physicallyStuck = watchdogLastPos != null && watchdogLastPos.equals(currentPos);
        if (!physicallyStuck) {
            watchdogTimer = 0;
            watchdogLastPos = currentPos;
            // moved: forget the escalation once the last nudge is old or far away
            if (watchdogWarnPos == null || f_19797_ - watchdogWarnAt > 1200
                    || currentPos.m_123331_(watchdogWarnPos) > 36.0) {
                watchdogConsecutiveStuck = 0;
                watchdogWarnPos = null;
            }
            return;
        }
        // standing still with nothing to do is idling, not being stuck
        if (m_21573_().m_26571_() && !m_21566_().m_24995_() && onlyIdleGoalsRunning()) {
            watchdogTimer = 0;
            watchdogConsecutiveStuck = 0;
            watchdogWarnPos = null;
            // lastIdleNoticeAt starts far in the past, so the first idle notice is logged at once
            // and later ones at most every 12000 ticks.
            if (f_19797_ - lastIdleNoticeAt > 12000) {
                lastIdleNoticeAt = f_19797_;
                IWOMod.LOGGER.info("[PlayerMimic] {} has nothing to do and stands idle at {} (role={}, tier={}, wood={}, stone={}, axe={}, pick={}, wants={}, houseWants={})",
                        getLogName(), currentPos, getRole(), getHouseTier(),
                        getWoodCount(), getStoneCount(),
                        !getBestAxe().m_41619_(), hasPickaxe(),
                        getWantedMaterial() == null ? "-" : getWantedMaterial(), buildWants == null ? "-" : buildWants);
            }
            return;
        }
        watchdogTimer++;
        // 600 stuck calls in a row trigger a nudge, then the count starts again.
        if (watchdogTimer < 600) {
            return;
        }
        watchdogTimer = 0;
        watchdogConsecutiveStuck++;
        watchdogWarnPos = currentPos;
        watchdogWarnAt = f_19797_;
        StringBuilder running = new StringBuilder();
        for (WrappedGoal w : f_21345_.m_25386_().toList()) {
            if (running.length() > 0) {
                running.append('+');
            }
            running.append(w.m_26015_().getClass().getSimpleName());
        }
        // Role and stock details are only logged when no goal runs, to show why nothing was
        // picked.
        String idleWhy = "";
        if (running.length() == 0) {
            idleWhy = ", role=" + getRole() + " tier=" + getHouseTier() + " wood=" + getWoodCount() + " stone="
                    + getStoneCount() + " axe=" + !getBestAxe().m_41619_() + " pick=" + hasPickaxe() + " minesToday="
                    + minesRatherThanBuildsToday() + " hired=" + isHired() + " auton=" + autonomyAllowed() + " wants="
                    + (getWantedMaterial() == null ? "-" : getWantedMaterial()) + " houseWants="
                    + (buildWants == null ? "-" : buildWants) + " sanity=" + (int) getSanity();
        }
        String mineLeg = "";
        // If several MineGoals run, the last one found is reported.
        for (WrappedGoal w : f_21345_.m_25386_().toList()) {
            if (w.m_26015_() instanceof MineGoal mg) {
                mineLeg = ", mineLeg=" + mg.phaseName() + (mg.isBreakingBlock() ? "(digging)" : "");
            }
        }
        IWOMod.LOGGER.warn("[PlayerMimic] {} watchdog triggered at {} (wood={}, building={}, house={}, resumeIdx={}, consecutiveStuck={}, running={}, navIdle={}{})",
                getLogName(), currentPos, getWoodCount(), buildingHouse, housePos,
                buildResumeIndex, watchdogConsecutiveStuck,
                running.length() == 0 ? "(nothing)" : running, m_21573_().m_26571_(),
                mineLeg + idleWhy);
        buildingHouse = false;
        // Steps the build progress back four places so a retry re-places the last few steps; 10
        // becomes 6, while 0 to 4 are left as they are.
        if (buildResumeIndex > 4) {
            buildResumeIndex -= 4;
        }
        // Only clears buildOrigin when there is no wood, house or resume point left to continue
        // from.
        if (getWoodCount() == 0 && housePos == null && buildResumeIndex < 0) {
            buildOrigin = null;
            IWOMod.LOGGER.info("[PlayerMimic] Watchdog: full reset \u2014 will chop trees fresh");
        }
        m_21573_().m_26573_();
        for (WrappedGoal wrapped : f_21345_.m_25386_().toList()) {
            wrapped.m_8041_();
        }
        // repeated stalls: teleport to nearby safe ground instead of nudging again
        if (watchdogConsecutiveStuck >= 2) {
            BlockPos rescue = findNearbySafeGround(currentPos);
            if (rescue != null) {
                if (buildingHouse || buildOrigin != null) {
                    buildOrigin = null;
                    buildResumeIndex = -1;
                    IWOMod.LOGGER.info("[PlayerMimic] Watchdog: abandoning current build attempt after repeated teleport rescue");
                }
                for (WrappedGoal wrapped : f_21345_.m_25386_().toList()) {
                    if (wrapped.m_26015_() instanceof MineGoal mineGoal) {
                        // The abandon flag must be set before the stop call below, so that stop
                        // sees it.
                        mineGoal.forceAbandonNextStop();
                    }
                    wrapped.m_26015_().m_8041_();
                }
                m_6021_(rescue.m_123341_() + 0.5, rescue.m_123342_(), rescue.m_123343_() + 0.5);
                IWOMod.LOGGER.warn("[PlayerMimic] Watchdog: teleport rescue to {} after {} failed nudges", rescue,
                        watchdogConsecutiveStuck);
                watchdogConsecutiveStuck = 0;
                watchdogWarnPos = null;
                // The next stuck check measures from the rescue spot, not the old position.
                watchdogLastPos = rescue;
                watchdogLastRescue = rescue.m_7949_();
                watchdogLastRescueAt = m_9236_().m_46467_();
                return;
            }
        }
        watchdogLastPos = currentPos;
        // small random hop to shake loose
        m_20334_((f_19796_.m_188500_() - 0.5) * 0.15, 0.15, (f_19796_.m_188500_() - 0.5) * 0.15);
    }

    /** Once a day, frees rooms whose tenant sleeps elsewhere and marks the rest as due. */
    private void tickInnkeeper() {
        if (!innkeeper || innOrigin == null) {
            return;
        }
        if (!(m_9236_() instanceof ServerLevel world)) {
            return;
        }
        // 24000 calls make one game day at one call per tick.
        if (++rentTimer < 24000) {
            return;
        }
        rentTimer = 0;
        // Rooms to free are gathered first and removed after the loop, because removing from
        // rentedRooms while iterating its entry set would throw.
        List<Long> toFree = new ArrayList<>();
        for (Map.Entry<Long, UUID> e : rentedRooms.entrySet()) {
            UUID renter = e.getValue();
            // Rooms held by the innkeeper itself are never freed or charged.
            if (renter.equals(m_20148_())) {
                continue;
            }
            Entity ent = world.m_8791_(renter);
            // Only a loaded, living PlayerMimic tenant is judged; any other renter keeps the room
            // and is not marked due.
            if (ent instanceof PlayerMimic tenant && tenant.m_6084_()) {
                BlockPos bed = BlockPos.m_122022_(e.getKey());
                if (!bed.equals(tenant.getBedPos())) {
                    toFree.add(e.getKey());
                    continue;
                }
                rentDue.add(e.getKey());
            }
        }
        // Freeing a room also drops its due flag and arrears so no stale debt follows the room to
        // the next tenant.
        for (Long k : toFree) {
            rentedRooms.remove(k);
            rentDue.remove(k);
            roomArrears.remove(k);
        }
    }

    private boolean ravineTrapped = false;
    private int ravineBestY = Integer.MIN_VALUE;
    private static final int RAVINE_DEPTH_MIN = 4;
    private static final int MAX_CLIMB_RISE = 32;
    private int climbFromY = Integer.MIN_VALUE;
    /** Give-up memory: height near which a climb gave up, valid until {@link #climbBlockUntil}. */
    private int climbGiveUpY = Integer.MIN_VALUE;
    private long climbBlockUntil = 0L;
    /** One minute at 20 ticks per second. */
    private static final long CLIMB_RETRY_BLOCK_TICKS = 20 * 60;

    /** True when an escape climb may be started at {@code feet}: no give-up is
     *  remembered, it has expired, or the mimic is well below the give-up height. */
    private boolean climbAllowedHere(ServerLevel world, BlockPos feet) {
        if (climbGiveUpY == Integer.MIN_VALUE) return true;
        // An expired give-up is forgotten here, so later calls take the first branch.
        if (world.m_46467_() >= climbBlockUntil) { climbGiveUpY = Integer.MIN_VALUE; return true; }
        // With a give-up at Y 60, a climb may start at Y 55 or lower but not at 56 or higher until
        // the block expires.
        return feet.m_123342_() < climbGiveUpY - 4;
    }

    /** Currently escaping from a ravine. */
    public boolean isEscapingNow() { return ravineTrapped; }

    public boolean isDownAHole() {
        // Always false outside a server level.
        if (!(m_9236_() instanceof ServerLevel world))
            return false;
        return !isOutOfTheHole(world, m_20183_());
    }

    private int vehicleIdleTicks = 0;
    private UUID vehicleRidden = null;

    public void setVehicleIdleTicks(int v) {
        vehicleIdleTicks = v;
    }

    public int bumpVehicleIdleTicks() {
        return ++vehicleIdleTicks;
    }

    /** Records the ridden vehicle; a different one (or none) restarts the idle clock. */
    public void noteVehicle(@Nullable java.util.UUID id) {
        // The same vehicle keeps its idle count; leaving or switching vehicles restarts it.
        if (id == null || !id.equals(vehicleRidden)) {
            vehicleRidden = id;
            vehicleIdleTicks = 0;
        }
    }

    private int pitTicks = 0;
    private static final int RIM_SAMPLE_RADIUS = 14;
    private static final int RIM_DEPTH_MIN = 3;

    private void escapeReadingUnclear() {
        // Unclear readings wind the wait down by one check's worth instead of clearing it, so a
        // brief odd reading does not undo a nearly finished wait; 160 needs 20 unclear checks to
        // reach zero.
        pitTicks = Math.max(0, pitTicks - 8);
        if (pitTicks == 0)
            ravineTrapped = false;
    }

    private void tickVehicle() {
        if (!(m_9236_() instanceof ServerLevel world))
            return;
        Entity vh = m_20202_();
        if (!Vehicles.isVehicle(vh)) {
            noteVehicle(null);
            return;
        }
        noteVehicle(vh.m_20148_());
        String why = Vehicles.dismountReason(world, this, vh);
        if (why != null)
            Vehicles.dismount(this, why);
    }

    private void tickRavineEscape() {
        if (!(m_9236_() instanceof ServerLevel world))
            return;
        // cheap throttle: runs every 8 ticks
        if ((f_19797_ & 7) != 0)
            return;

        if (isCaptive() || miningExemptionHolds() || isPenningNow()
                || isFightingNow() || isOnOwnWall() || standingWithEmployer()
                || buildHold > 0) {
            pitTicks = 0;
            ravineTrapped = false;
            ravineBestY = Integer.MIN_VALUE;
            return;
        }
        // Already climbing out of a pit: leave it alone.
        if (pitClimb != null) {
            pitTicks = 0;
            return;
        }
        BlockPos feet = m_20183_();
        if (!m_20096_() || m_20069_())
            return;
        if (!openShaftAbove(world, feet)) {
            boolean roofd = diggableRoofAbove(world, feet);
            if (!roofd) {
                escapeReadingUnclear();
                return;
            }
        }
        // Logs once every 160 ticks, which is every 20th check.
        if (f_19797_ % 160 == 0) {
            Direction wd = nearestWallDir(world, feet, 4);
            if (wd != null) {
                int rim = rimHeight(world, feet);
                IWOMod.LOGGER.info("[Escape] {} ravine-check at {}: wall={} built={} rim={} below={} bestY={} waited={}/{} trapped={}",
                        getLogName(), feet.m_123344_(), wd, nearestWallIsBuilt(world, feet),
                        rim, rim - feet.m_123342_(),
                        ravineBestY == Integer.MIN_VALUE ? "-" : Integer.valueOf(ravineBestY),
                        pitTicks, 160, ravineTrapped);
            }
        }
        if (nearestWallDir(world, feet, 4) == null) {
            escapeReadingUnclear();
            return;
        }
        if (nearestWallIsBuilt(world, feet)) {
            escapeReadingUnclear();
            return;
        }
        // The pit criterion: the surrounding ground rim lies well above us.
        int escRim = rimHeight(world, feet);
        // Leaving pit depth clears the failed-wall memory too, so every wall is tried again in the
        // next pit.
        if (escRim - feet.m_123342_() < RAVINE_DEPTH_MIN) {
            pitTicks = 0;
            ravineTrapped = false;
            ravineBestY = Integer.MIN_VALUE;
            hugFailed.clear();
            hugTarget = null;
            return;
        }
        // Still gaining height: not trapped.
        if (feet.m_123342_() > ravineBestY) {
            ravineBestY = feet.m_123342_();
            pitTicks = 0; ravineTrapped = false;
            return;
        }
        if (!ravineTrapped) {
            ravineTrapped = true;
            IWOMod.LOGGER.info("[PlayerMimic] {} is boxed in at {} \u2014 cannot reach the surface; dropping other work and looking for a wall to climb", getLogName(), feet);
        }
        // Each check stands for 8 ticks, so reaching 160 takes 20 checks in a row with no new best
        // height.
        pitTicks += 8;
        if (pitTicks < 160)
            return;
        net.minecraft.core.Direction wallDir = climbableWallDir(world, feet, 8, hugFailed);
        if (wallDir != null) {
            // Walk to the wall cell first, then climb from there.
            net.minecraft.core.BlockPos hug = wallHugCell(world, feet, wallDir);
            if (hug != null && !feet.equals(hug)) {
                if (!hug.equals(hugTarget)) {
                    hugTarget = hug;
                    hugBest = Integer.MAX_VALUE;
                    hugTries = 0;
                    IWOMod.LOGGER.info("[PlayerMimic] {} trapped in a ravine at {} \u2014 walking to the {} wall to climb out",
                            getLogName(), feet, wallDir);
                }
                // Horizontal Manhattan distance to the wall cell; after 9 checks in a row without
                // getting closer, this wall is dropped for the rest of the pit.
                int dn = Math.abs(feet.m_123341_() - hug.m_123341_()) + Math.abs(feet.m_123343_() - hug.m_123343_());
                if (dn < hugBest) {
                    hugBest = dn;
                    hugTries = 0;
                } else if (++hugTries > 8) {
                    hugFailed.add(wallDir);
                    hugTarget = null;
                    IWOMod.LOGGER.info("[PlayerMimic] {} cannot get to the {} wall from {} \u2014 trying another way out", getLogName(), wallDir, feet);
                    return;
                }
                m_21573_().m_26519_(hug.m_123341_() + 0.5, hug.m_123342_(), hug.m_123343_() + 0.5, 1.0);
                return;
            }
            hugTarget = null;
            // The give-up memory is only consulted once the mimic stands at the wall.
            if (!climbAllowedHere(world, feet)) {
                IWOMod.LOGGER.info("[PlayerMimic] {} will not climb the ravine wall again at {} \u2014 a climb already gave up near this height", getLogName(), feet);
                return;
            }
            climbWallDir = wallDir;
            climbFromY = feet.m_123342_();
            pitClimb = new BuilderHelpers.PillarState();
            IWOMod.LOGGER.info("[PlayerMimic] {} at the ravine wall \u2014 climbing out toward {}", getLogName(), wallDir);
            return;
        }
        // No wall to climb: teleport to nearby safe ground.
        net.minecraft.core.BlockPos rescue = findNearbySafeGround(feet);
        if (rescue == null)
            return;
        for (net.minecraft.world.entity.ai.goal.WrappedGoal w : f_21345_.m_25386_().toList()) {
            if (w.m_26015_() instanceof MineGoal mg)
                mg.forceAbandonNextStop();
            w.m_26015_().m_8041_();
        }
        m_21573_().m_26573_();
        m_6021_(rescue.m_123341_() + 0.5, rescue.m_123342_(), rescue.m_123343_() + 0.5);
        // Moves the watchdog's reference point so the teleport is not read as movement or a stall
        // at the old spot.
        watchdogLastPos = rescue;
        IWOMod.LOGGER.warn("[PlayerMimic] {} boxed in at {} with no climbable wall \u2014 teleport-rescued to {}", getLogName(), feet, rescue);
    }

    private static boolean leadsIntoAPit(ServerLevel world, BlockPos feet, Direction exit, int drop) {
        BlockPos landing = feet.m_121945_(exit).m_6625_(drop);
        // A pit if the rim around the landing cell lies at least RAVINE_DEPTH_MIN above it.
        return rimHeight(world, landing) - landing.m_123342_() >= RAVINE_DEPTH_MIN;
    }

    /** Samples the ground height on a ring of radius 14 in 8 directions and returns
     *  the third-lowest; player-built columns count as level with {@code start}. */
    private static int rimHeight(ServerLevel world, BlockPos start) {
        int[] s = new int[8];
        for (int i = 0; i < 8; i++) {
            double a = i * 0.7853981633974483;
            // With radius 14 a diagonal sample rounds to an offset of 10 on each axis, since 14
            // times cos 45 degrees is about 9.9.
            int x = start.m_123341_() + (int) Math.round(Math.cos(a) * RIM_SAMPLE_RADIUS);
            int z = start.m_123343_() + (int) Math.round(Math.sin(a) * RIM_SAMPLE_RADIUS);
            int gy = BuilderHelpers.solidGroundY(world, x, z);
            // A player-built column reads as level with start, so it can never make a spot look
            // deeper than the ground around it; other samples use the cell above solid ground.
            s[i] = BuilderHelpers.isPlayerBuilt(world.m_8055_(new BlockPos(x, gy, z))) ? start.m_123342_() : gy + 1;
        }
        // Taking the third-lowest of eight samples ignores the two lowest, so a channel dipping
        // the ring at two points does not pull the rim down; sorted [60, 61, 70, ...] gives 70.
        Arrays.sort(s);
        return s[2];
    }

    private static boolean canReachSurface(ServerLevel world, BlockPos start) {
        return surfaceRouteFrom(world, start) != null;
    }
}
