package com.lannoto.insanitywithothers.common.entity;
import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.building.MimicStyle;
import com.lannoto.insanitywithothers.common.entity.goals.GaolerGoal;
import com.lannoto.insanitywithothers.common.entity.social.CaptiveState;
import com.lannoto.insanitywithothers.common.entity.social.FactionJob;
import com.lannoto.insanitywithothers.common.entity.social.FactionRoster;
import com.lannoto.insanitywithothers.common.entity.social.HireOrder;
import com.lannoto.insanitywithothers.common.entity.social.MilitaryClass;
import com.lannoto.insanitywithothers.common.entity.social.MimicLevel;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.social.MimicTradeBonus;
import com.lannoto.insanitywithothers.core.LevelConfig;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class PlayerMimic extends PathfinderMob {

    private int courage = -1;

    @Nullable
    private BlockPos housePos = null;

    @Nullable
    private BlockPos bedPos = null;

    private boolean restingInBed = false;

    private CaptiveState captiveState = CaptiveState.FREE;
    private long sentenceUntil = 0L;

    @Nullable
    private UUID escortedBy = null;

    private int respawnTimer = 0;

    @Nullable
    private UUID captorFactionId = null;

    private final MimicStyle style = new MimicStyle();

    private MimicRole role = MimicRole.FARMER;

    private MilitaryClass militaryClass = MilitaryClass.NONE;

    private HireOrder hireOrder = HireOrder.FOLLOW;

    private String baseName = "";

    private final MimicInventory inventory = new MimicInventory();

    @Nullable
    private BlockPos doorPos = null;

    private net.minecraft.core.BlockPos cellDoor = null;

    @Nullable private net.minecraft.core.BlockPos rivalBed = null;
    @Nullable private net.minecraft.core.BlockPos rivalHouse = null;
    @Nullable private java.util.UUID rivalId = null;
    @Nullable private String rivalName = null;

    @Nullable
    private java.util.UUID homeContestedBy = null;

    private final java.util.List<net.minecraft.core.BlockPos> extraHouses
            = new java.util.ArrayList<>();

    private int level = 1;
    private int mountCourage = 0;

    /**
     * Compares squared distances, so reach is squared once. The main house is checked before the
     * extra houses.
     */
    public boolean homeWithin(net.minecraft.core.BlockPos pos, double reach) {
        double r2 = reach * reach;
        if (housePos != null && housePos.m_123331_(pos) <= r2) return true;
        for (net.minecraft.core.BlockPos extra : extraHouses) {
            if (extra.m_123331_(pos) <= r2) return true;
        }
        return false;
    }

    public void setRivalClaim(net.minecraft.core.BlockPos bed, net.minecraft.core.BlockPos house,
                              java.util.UUID id, String name) {
        rivalBed = bed;
        rivalHouse = house;
        rivalId = id;
        rivalName = name;
    }

    public void clearRivalClaim() {
        rivalBed = null;
        rivalHouse = null;
        rivalId = null;
        rivalName = null;
    }

    public void addExtraHouse(@Nullable net.minecraft.core.BlockPos p) {
        // Skips null, positions already listed, and the main house.
        if (p == null || extraHouses.contains(p) || p.equals(housePos)) return;
        extraHouses.add(p.m_7949_());
    }

    /**
     * Only the main house and bed are dropped. Extra houses are kept.
     */
    public void loseHomeTo(@Nullable PlayerMimic winner) {
        IWOMod.LOGGER.info("[Rival] {} has lost its home at {} to {} — it will have to start again",
                getLogName(), housePos, winner == null ? "a rival" : winner.getLogName());
        housePos = null;
        bedPos = null;
        homeContestedBy = null;
        speak(net.minecraft.network.chat.Component.m_237115_("speech.insanitywithothers.rival.lost_home"));
    }

    @Nullable
    public BlockPos getDoorPos() { return doorPos; }
    public void setDoorPos(@Nullable BlockPos p) { this.doorPos = p; }

    public boolean isRestingInBed() { return restingInBed; }

    public void setRestingInBed(boolean resting) {
        boolean wasResting = this.restingInBed;
        this.restingInBed = resting;
        // Runs only on the server, and only on the change from not resting to resting.
        if (!resting || wasResting || this.m_9236_().f_46443_) return;
        // Hostiles hunting this mimic lose track of it once it lies down in bed
        for (Mob hunter : this.m_9236_().m_6443_(Mob.class,
                this.m_20191_().m_82400_(48.0),
                other -> other != this
                        && !(other instanceof PlayerMimic)
                        && Hostiles.is(other)
                        && other.m_5448_() == this)) {
            hunter.m_6710_(null);
        }
    }

    public CaptiveState getCaptiveState() { return captiveState; }
    public void setCaptiveState(CaptiveState s) { this.captiveState = s; }

    @Nullable public UUID getEscort() { return escortedBy; }
    public void setEscort(@Nullable UUID guard) { this.escortedBy = guard; }

    public void sentenceTo(int ticks, @Nullable UUID captor) {
        this.captiveState = CaptiveState.LABOR;
        this.captorFactionId = captor;
        // The sentence lasts at least one tick, so sentenceUntil is always past the current time.
        // A value of 0 means no sentence.
        this.sentenceUntil = this.m_9236_().m_46467_() + Math.max(1, ticks);
    }

    public long getSentenceLeft() {
        // Non-captives always report 0 left, even if a stale end time remains.
        if (sentenceUntil <= 0 || !captiveState.isCaptive()) return 0;
        return Math.max(0, sentenceUntil - this.m_9236_().m_46467_());
    }

    private void tickSentence() {
        if (sentenceUntil <= 0) return;
        // Captivity that ended some other way drops the sentence without the release steps below.
        if (!captiveState.isCaptive()) { sentenceUntil = 0; return; }
        if (this.m_9236_().m_46467_() < sentenceUntil) return;
        sentenceUntil = 0;
        this.captiveState = CaptiveState.FREE;
        this.captorFactionId = null;
        // The cell is unlocked only on the server and only when a door was recorded. The cell and
        // escort are cleared either way.
        if (cellDoor != null && this.m_9236_() instanceof net.minecraft.server.level.ServerLevel sl) {
            GaolerGoal.unlockCell(sl, cellDoor);
        }
        setCell(null, null);
        setEscort(null);
        IWOMod.LOGGER.info("[Post] {} has served its time and is released", getBaseName());
        this.speak(net.minecraft.network.chat.Component.m_237115_("speech.insanitywithothers.guardpost.released"));
    }

    public boolean isCaptive() {
        return captiveState != null && captiveState.isCaptive();
    }

    public boolean isFemale() {
        // The lowest bit of the UUID's high half decides this. The UUID does not change, so the
        // result stays the same for this entity.
        long bits = this.m_20148_().getMostSignificantBits();
        return (bits & 1L) == 1L;
    }

    public String getBaseName() {
        // An empty or null name shows as "Mimic".
        return (baseName != null && !baseName.isEmpty()) ? baseName : "Mimic";
    }

    public String getLogName() {
        return getBaseName() + "#" + this.m_19879_();
    }

    /**
     * Captives follow their captive state, hired mimics follow their order, and everyone else is
     * gated by the faction. GATHER allows priorities 2 to 4.
     */
    public boolean workAllowed(int priority) {
        if (isCaptive()) return captiveState.canWork();
        if (isHired()) {
            if (traitSkippingOrdersToday()) return true;
            switch (getHireOrder()) {
                case FREE_WILL: return true;
                case GATHER:    return priority >= 2 && priority <= 4;
                case MINE:      return priority == 3;
                case FARM:      return priority == 4;
                case TEACH:     return priority == 4;
                case BUILD:     return priority == 1;
                default:        return false;
            }
        }
        return factionWorkAllowed(priority);
    }

    private boolean workGateReady = false;
    private long workGateAt = 0L;
    // Indexed by work priority 1..4; slot 0 is unused
    private final boolean[] workGate = {true, true, true, true, true};

    private int farmPriority() {
        return isHired() && hireOrder == HireOrder.FARM
                ? 4
                : tradePriority(8, FactionJob.FARMER);
    }

    private int tradePriority(int base, FactionJob job) {
        return FactionRoster.covers(this, job) ? 4 : base;
    }

    private boolean factionWorkAllowed(int priority) {
        // Priorities outside 1..4 are never gated and would fall outside workGate.
        if (priority < 1 || priority > 4) return true;
        // Off the server the gate is not computed, and all work is allowed.
        if (!(this.m_9236_() instanceof net.minecraft.server.level.ServerLevel sl)) {
            return true;
        }

        long now = sl.m_46467_();
        // The gate is rebuilt at most once every 100 ticks, and always on the first call. Between
        // rebuilds the cached gates, dividesLabour and inFaction are reused, so faction changes
        // take up to 100 ticks to show.
        if (!workGateReady || now - workGateAt >= 100) {
            workGateReady = true;
            workGateAt = now;
            recomputeWorkGate(sl);
        }
        return workGate[priority];
    }

    private boolean dividesLabour = false;
    private boolean inFaction = false;

    public boolean dividesLabour() {
        // Uses the same 100-tick throttle as factionWorkAllowed, so these flags may lag the
        // faction state.
        refreshWorkGate();
        return dividesLabour;
    }

    public boolean mayWorkRole() {
        if (isHired()) return true;
        refreshWorkGate();
        return inFaction;
    }

    private void refreshWorkGate() {
        if (this.m_9236_() instanceof net.minecraft.server.level.ServerLevel sl) {
            long now = sl.m_46467_();
            if (!workGateReady || now - workGateAt >= 100) {
                workGateReady = true;
                workGateAt = now;
                recomputeWorkGate(sl);
            }
        }
    }

    private void recomputeWorkGate(ServerLevel sl) {
        // Every rebuild starts fully open. Each early return below then leaves all gates open
        // instead of keeping the previous result.
        java.util.Arrays.fill(workGate, true);
        dividesLabour = false;
        var mgr = com.lannoto.insanitywithothers.common.entity.social.FactionManager.get(sl);
        var f = mgr.getFactionOf(this.m_20148_());
        inFaction = (f != null);
        // The counter starts at 0, so the first rebuild logs, and after that one rebuild in every
        // 40.
        boolean gateLog = (++gateGripe % 40) == 1;

        if (gateLog && f == null) {
            IWOMod.LOGGER.info("[WorkGate] {} — getFactionOf says NO FACTION, so every gate stays OPEN. Nothing narrows this mimic.",
                    getBaseName());
        }
        if (f == null) return;

        if (com.lannoto.insanitywithothers.common.entity.social.FactionStores.buildingChest(
                sl, f, com.lannoto.insanitywithothers.common.entity.village.BuildingType.STORAGE_WAREHOUSE) == null) {

            if (gateLog) IWOMod.LOGGER.info("[WorkGate] {} of {} — the faction has no working warehouse, "
                    + "so every gate stays OPEN: a band that cannot move goods cannot divide its labour.",
                    getBaseName(), f.getName());
            return;
        }

        dividesLabour = true;

        boolean hasATrade = false;
        for (FactionJob j : FactionJob.realJobs()) {
            if (FactionRoster.covers(this, j)) { hasATrade = true; break; }
        }
        // Covering no roster job, a role still counts as a trade if it has a trade building or is
        // the leader.
        if (!hasATrade) {
            hasATrade = com.lannoto.insanitywithothers.common.entity.village.TradeBuilding.forRole(role) != null
                    || role == com.lannoto.insanitywithothers.common.entity.social.MimicRole.LEADER;
        }

        if (gateLog && !hasATrade) {
            IWOMod.LOGGER.info("[WorkGate] {} of {} — role {} covers NO job and has no workplace, "
                    + "so it counts as spare hands and every gate stays OPEN.",
                    getBaseName(), f.getName(), role);
        }
        // A mimic with no trade counts as spare hands and keeps every gate open.
        if (!hasATrade) return;

        var census = FactionRoster.census(sl, f);

        for (int p = 1; p <= 4; p++) {
            FactionJob job = FactionJob.forWorkPriority(p);
            // A priority with no matching job is never closed.
            if (job == null) continue;
            boolean nobodyAtAll = census.getOrDefault(job,
                    java.util.List.of()).isEmpty();

            // A gate stays open when this mimic covers the job itself, or when nobody in the
            // faction covers it. A job with no workers still gets done.
            workGate[p] = FactionRoster.covers(this, job) || nobodyAtAll;
        }

        // Lumberjacks may always take priority 2 work, whatever the roster says.
        if (role == com.lannoto.insanitywithothers.common.entity.social.MimicRole.LUMBERJACK) {
            workGate[2] = true;
        }

        if (gateLog) {
            StringBuilder counts = new StringBuilder();
            for (int p = 1; p <= 4; p++) {
                FactionJob job = FactionJob.forWorkPriority(p);
                counts.append(' ').append(p).append('=')
                        .append(job == null ? "?" : job.label)
                        .append('(').append(census.getOrDefault(job, java.util.List.of()).size()).append(')')
                        .append(workGate[p] ? "OPEN" : "shut");
            }
            IWOMod.LOGGER.info("[WorkGate] {} of {} — roster {} members —{}",
                    getBaseName(), f.getName(),
                    FactionRoster.members(sl, f).size(), counts);
        }
    }
    private int gateGripe = 0;

    public boolean autonomyAllowed() {
        // Captives never act on their own. Hired mimics do so only under FREE_WILL.
        return !isCaptive() && (!isHired() || getHireOrder() == HireOrder.FREE_WILL);
    }

    public boolean bardWantsToPlay() {
        if (role != MimicRole.BARD || !isHired() || isCaptive()) return false;
        if (this.m_5803_() || isRestingInBed()) return false;
        if (isBuildingHouse() || isUpgradingHouse()) return false;
        if (this.m_5448_() != null) return false;
        if (isRaidingNow()) return false;
        if (isOnExpedition()) return false;
        if (!bardOrderLeavesRoomToPlay()) return false;
        if (isBardSetDone()) return false;
        if (!(this.m_9236_() instanceof ServerLevel sl)) return false;
        net.minecraft.world.entity.player.Player emp = sl.m_46003_(getEmployerId());
        if (emp == null) return false;
        double leash = 48.0;
        // The employer must be online and within 48 blocks, compared as a squared distance.
        if (this.m_20280_(emp) > leash * leash) return false;
        return com.lannoto.insanitywithothers.common.entity.social.WorkHours.isHourFor(
                this, com.lannoto.insanitywithothers.common.entity.social.WorkHours.Duty.PERFORM);
    }

    public boolean bardOrderLeavesRoomToPlay() {
        HireOrder o = getHireOrder();
        return o == HireOrder.FOLLOW || o == HireOrder.STAY;
    }

    @Nullable public UUID getCaptorFactionId() { return captorFactionId; }
    public void setCaptorFactionId(@Nullable UUID id) { this.captorFactionId = id; }

    public int getRespawnTimer() { return respawnTimer; }

    public MimicStyle getStyle() { return style; }

    public MimicRole getRole() { return role; }

    public MilitaryClass getMilitaryClass() { return militaryClass; }
    public void setMilitaryClass(MilitaryClass mc) {
        this.militaryClass = (mc == null) ? MilitaryClass.NONE : mc;
    }

    public void ensureTrained() {
        // Only guards and mercenaries with no class get one. Each of the three classes is equally
        // likely.
        if (militaryClass != MilitaryClass.NONE) return;
        if (role != MimicRole.GUARD && role != MimicRole.MERCENARY) return;
        MilitaryClass[] trained = {
                MilitaryClass.WARRIOR, MilitaryClass.ARCHER, MilitaryClass.SHAMAN
        };
        setMilitaryClass(trained[this.f_19796_.m_188503_(trained.length)]);
        IWOMod.LOGGER.info("[Muster] {} was a {} with no training — made {}",
                getLogName(), role.displayName, militaryClass.displayName);
    }

    public boolean isMilitary() { return militaryClass.isMilitary(); }

    private com.lannoto.insanitywithothers.common.entity.social.FactionJob secondaryJob =
            com.lannoto.insanitywithothers.common.entity.social.FactionJob.NONE;

    public com.lannoto.insanitywithothers.common.entity.social.FactionJob getSecondaryJob() {
        return secondaryJob;
    }

    public void setSecondaryJob(com.lannoto.insanitywithothers.common.entity.social.FactionJob job) {
        this.secondaryJob = (job == null)
                ? com.lannoto.insanitywithothers.common.entity.social.FactionJob.NONE : job;
        rebuildGoals();
    }

    public boolean hasSecondaryJob(com.lannoto.insanitywithothers.common.entity.social.FactionJob job) {
        return this.secondaryJob == job;
    }

    public int getCourage() {
        // A stored -1 means unset and reads as 5. The class minimum raises the base before
        // bonuses, and the total is clamped to 0..10. For example, base 3 with class minimum 6 and
        // level bonus 2 gives 8.
        int base = (courage < 0) ? 5 : courage;
        int fromLevel = LevelConfig.enabled()
                ? MimicTradeBonus.courageBonus(MimicTradeBonus.Who.of(this),
                MimicLevel.courageBonus(level))
                : 0;
        return Math.max(0, Math.min(10,
                Math.max(base, militaryClass.minCourage()) + fromLevel
                        + traitCourage()
                        + mountCourage()));
    }

    public void setCourage(int c) {
        // Clamping here means the unset value -1 cannot be stored again through this setter.
        this.courage = Math.max(0, Math.min(10, c));
    }

    public float cowardice() {
        // Courage 7 gives 0.3, courage 10 gives 0, and courage 0 gives 1.
        return (10 - getCourage()) / 10.0f;
    }

    private int tacticChoice = -1;

    private static final float UNTRAINED = 0.7f;

    @Nullable
    private MilitaryClass assignedClass = null;

    @Nullable public MilitaryClass getAssignedClass() { return assignedClass; }

    public void setAssignedClass(@Nullable MilitaryClass c) {
        // NONE is stored as null, so fightingClass falls back to the trained class. A new
        // assignment clears the chosen tactic back to personality.
        assignedClass = (c == null || c == MilitaryClass.NONE) ? null : c;
        tacticChoice = -1;
        updateWarriorVigor();
        equipForRole();
    }

    public void equipForRole() {
        if (this.m_9236_().f_46443_) return;

        // Weapons are not swapped mid-fight.
        if (isFightingNow()) return;
        switch (fightingClass()) {
            case ARCHER -> {
                switch (MilitaryClass.archerStyle(tacticIndex())) {
                    case ASSASSIN -> drawBestSword();
                    case CROSSBOW -> {
                        // The crossbow style and the default style try the same two ranged items
                        // in opposite order, each falling back to the other.
                        if (!drawFromPack(Items.f_42717_)) drawFromPack(Items.f_42411_);
                    }
                    default -> {
                        if (!drawFromPack(Items.f_42411_)) drawFromPack(Items.f_42717_);
                    }
                }
            }
            case WARRIOR -> {
                drawBestSword();
                // The offhand is filled only when empty, taking one item from the pack.
                if (m_21206_().m_41619_() && inventory.count(Items.f_42740_) > 0) {
                    inventory.consume(Items.f_42740_, 1);
                    this.m_8061_(net.minecraft.world.entity.EquipmentSlot.OFFHAND,
                            new ItemStack(Items.f_42740_));
                }
            }
            case SHAMAN -> {
                if (!drawBestAxe()) drawBestSword();
            }
            default -> {
            }
        }
    }

    public void armWith(ItemStack weapon) {
        ItemStack previous = this.m_21205_().m_41777_();
        this.m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND, weapon);
        if (previous.m_41619_()) return;

        // A previous stack matching the new weapon is not stowed, so the pack does not gain a
        // duplicate.
        if (net.minecraft.world.item.ItemStack.m_150942_(previous, weapon)) return;
        stow(previous);
    }

    public void equipToHand(ItemStack tool) {
        ItemStack had = this.m_21205_();
        if (!had.m_41619_()) {
            stow(had);
        }
        this.m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND, tool);
    }

    public void stow(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return;
        ItemStack over = inventory.m_19173_(stack);
        if (over.m_41619_()) return;
        // Overflow that will not fit in the pack is dropped in the world rather than lost.
        this.m_19983_(over);

        IWOMod.LOGGER.info("[Equip] {}'s pack was full — dropped {} x{} rather than lose it",
                getLogName(), over.m_41786_().getString(), over.m_41613_());
    }

    private boolean drawBestSword() {
        return drawBestOf(i -> i instanceof net.minecraft.world.item.SwordItem);
    }

    private boolean drawBestAxe() {
        return drawBestOf(i -> i instanceof net.minecraft.world.item.AxeItem);
    }

    private boolean drawBestOf(java.util.function.Predicate<net.minecraft.world.item.Item> kind) {
        boolean holding = kind.test(this.m_21205_().m_41720_());
        // -1 lets any matching pack item, even one scoring 0, beat an empty or unmatched hand.
        // Only a strictly better score swaps, so ties keep the held item.
        float best = holding ? weaponScore(this.m_21205_()) : -1f;
        int bestSlot = -1;
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack s = inventory.m_8020_(i);
            if (s.m_41619_() || !kind.test(s.m_41720_())) continue;
            float score = weaponScore(s);
            if (score > best) { best = score; bestSlot = i; }
        }
        // Returns true when a matching item is already held, even without a swap.
        if (bestSlot < 0) return holding;
        ItemStack take = inventory.m_7407_(bestSlot, 1);
        if (take.m_41619_()) return holding;
        ItemStack previous = this.m_21205_().m_41777_();
        this.m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND, take);
        if (!previous.m_41619_()) stow(previous);
        inventory.m_6596_();
        return true;
    }

    private static float weaponScore(ItemStack stack) {
        // Items without a tier score 0.
        return stack.m_41720_() instanceof net.minecraft.world.item.TieredItem t
                ? t.m_43314_().m_6631_() : 0f;
    }

    private boolean drawFromPack(net.minecraft.world.item.Item item) {
        // Already holding the item counts as success and leaves the pack untouched.
        if (this.m_21205_().m_150930_(item)) return true;
        int slot = -1;
        for (int i = 0; i < inventory.m_6643_(); i++) {
            if (inventory.m_8020_(i).m_150930_(item)) { slot = i; break; }
        }
        if (slot < 0) return false;
        ItemStack take = inventory.m_7407_(slot, 1);
        if (take.m_41619_()) return false;
        ItemStack previous = this.m_21205_().m_41777_();
        this.m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND, take);
        stow(previous);
        return true;
    }

    public MilitaryClass fightingClass() {
        return (assignedClass != null) ? assignedClass : militaryClass;
    }

    public boolean isTrainedForRole() {
        MilitaryClass playing = fightingClass();
        // Counts as trained only when the class being played is military and matches the mimic's
        // own class.
        return playing.isMilitary() && playing == militaryClass;
    }

    public int getTacticChoice() { return tacticChoice; }
    public void setTacticChoice(int t) {
        // Only 0..2 are valid tactics. Anything else becomes -1, meaning the personality decides.
        tacticChoice = (t >= 0 && t <= 2) ? t : -1;
        equipForRole();
    }
    public boolean hasChosenTactic() { return tacticChoice >= 0; }

    public int tacticIndex() {
        // With no chosen tactic, the personality picks the tactic.
        return tacticChoice >= 0 ? tacticChoice : getPersonality();
    }

    public boolean steadyEnough() {
        MilitaryClass playing = fightingClass();
        return !playing.isMilitary() || getCourage() >= playing.minCourage();
    }

    public float tacticEffectiveness() {
        float f = 1.0f;
        if (!steadyEnough()) {
            int missing = fightingClass().minCourage() - getCourage();
            // Each point short of the class minimum costs 10%, with a floor of 0.55. For example,
            // minimum 8 with courage 5 gives 0.7. Untrained play then multiplies by 0.7 again, so
            // 0.7 becomes 0.49.
            f = Math.max(0.55f, 1.0f - 0.1f * missing);
        }
        if (fightingClass().isMilitary() && !isTrainedForRole()) {
            f *= UNTRAINED;
        }
        return f;
    }

    public float sanityLossFactor() {
        // Courage 10 gives 0.15 and courage 0 gives 1.0. The product is floored at 0, never
        // negative.
        float fromCourage = 1.0f - getCourage() * 0.085f;
        float fromLevel   = LevelConfig.enabled()
                ? (float) MimicTradeBonus.sanityLossFactor(
                MimicTradeBonus.Who.of(this), MimicLevel.sanityLossFactor(level))
                : 1.0f;
        return Math.max(0.0f, fromCourage * fromLevel
                * (float) traitSanityFactor() * (float) receivedSanityFactor());
    }

    private LivingEntity madnessTarget = null;
    private int madnessTargetTicks = 0;

    public void setMadnessTarget(LivingEntity e, int ticks) {
        this.madnessTarget = e;
        this.madnessTargetTicks = ticks;
    }

    @Nullable
    public LivingEntity getMadnessTarget() {
        if (madnessTarget == null) return null;
        // Targets that have expired, died or are this mimic itself are cleared here when read.
        if (madnessTargetTicks <= 0 || !madnessTarget.m_6084_() || madnessTarget == this) {
            madnessTarget = null;
            return null;
        }
        return madnessTarget;
    }

    public void clearMadnessTarget() {
        madnessTarget = null;
        madnessTargetTicks = 0;
    }

    private LivingEntity grudgeTarget = null;
    private int grudgeTargetTicks = 0;

    public void setGrudgeTarget(LivingEntity e, int ticks) {
        this.grudgeTarget = e;
        this.grudgeTargetTicks = ticks;
    }

    @Nullable
    public LivingEntity getGrudgeTarget() {
        if (grudgeTarget == null) return null;
        if (grudgeTargetTicks <= 0 || !grudgeTarget.m_6084_() || grudgeTarget == this) {
            grudgeTarget = null;
            return null;
        }
        return grudgeTarget;
    }

    public void clearGrudgeTarget() {
        grudgeTarget = null;
        grudgeTargetTicks = 0;
    }
}
