package com.lannoto.insanitywithothers.common.entity;
import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.debug.MimicDebug;
import com.lannoto.insanitywithothers.common.entity.goals.BuildHouseGoal;
import com.lannoto.insanitywithothers.common.entity.goals.CombatGoal;
import com.lannoto.insanitywithothers.common.entity.goals.PlayerReactionGoal;
import com.lannoto.insanitywithothers.common.entity.goals.RideToWarGoal;
import com.lannoto.insanitywithothers.common.entity.social.FactionJob;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.item.Item;

public class PlayerMimic extends PathfinderMob {
    /** Faction holding this mimic captive, if any. */
    @Nullable private java.util.UUID captorFactionId = null;

    private boolean nameAssigned = false;
    private MimicRole role = MimicRole.FARMER;
    /** Base mimic name. */
    private String baseName = "";

    // ---------------- DEBUG-ONLY OVERRIDES ----------------
    private boolean debugCreative = false;
    private String debugSoloGoal = null;
    private MimicDebug.BuildRequest debugBuild = null;
    private String debugExplore = null;
    private boolean debugMine = false;
    private boolean debugMineCave = false;
    private boolean debugMineBail = false;
    private boolean debugMineLava = false;
    private boolean debugFarm = false;
    private boolean debugHunt = false;
    private boolean debugPlant = false;
    private boolean debugPen = false;
    private boolean debugBreed = false;
    private boolean debugCull = false;
    private boolean debugGather = false;
    private boolean debugSmith = false;
    private boolean debugAlchemy = false;
    private boolean debugRide = false;
    private boolean debugPatrol = false;
    private boolean debugReact = false;
    private boolean debugGarrison = false;
    private boolean debugFortify = false;
    private boolean debugCaravan = false;
    private boolean debugRaid = false;
    private boolean debugLoot = false;
    private boolean debugSack = false;
    private boolean onExpedition = false;
    private boolean debugExpedition = false;
    private boolean breakingSpawner = false;
    private boolean debugGaoler = false;
    private boolean debugStable = false;
    private boolean debugTend = false;
    private boolean debugFetch = false;
    private boolean debugInn = false;
    private boolean underThreat = false;
    private boolean raidingNow = false;
    private boolean sparesCivilians = false;
    private Item debugGatherMat = null;
    private BlockPos debugApproachTo = null;

    public boolean isDebugCreative() { return debugCreative; }
    public void setDebugCreative(boolean on) { this.debugCreative = on;
        // Only switching on equips the kit. Switching off leaves the mimic's equipment as it is.
        if (on) com.lannoto.insanitywithothers.common.debug.MimicDebug.equipCreativeKit(this);
    }

    public String getDebugSoloGoal() { return debugSoloGoal; }

    /** Set or clear the solo-goal override and schedule a goal rebuild. */
    public void setSoloGoal(String key) {
        // Null or blank clears the override. Other keys are lowercased, so "TEND" and "tend"
        // select the same goal.
        this.debugSoloGoal = (key == null || key.isBlank()) ? null : key.toLowerCase();
        // Only marks goals stale. The new set takes effect when applyGoalRebuild runs.
        this.rebuildGoals();
    }
    public void clearSoloGoal() { this.setSoloGoal(null); }

    /** Set when the goal set is stale; applyGoalRebuild does the actual rebuild. */
    private boolean goalsDirty = false;

    /** Marks goals stale; cheap. */
    private void rebuildGoals() {
        // Repeated calls before a rebuild collapse into one rebuild.
        this.goalsDirty = true;
    }

    /** Rebuilds the goal set: the full base set without a solo goal, otherwise
     *  the basics, the solo goal and any enabled debug extras. */
    private void applyGoalRebuild() {
        // Stop running goals before removing them all.
        for (net.minecraft.world.entity.ai.goal.WrappedGoal g
                : new java.util.ArrayList<>(this.f_21345_.m_148105_())) {
            if (g.m_7620_()) g.m_8041_();
        }
        // The predicate accepts every goal, so the goal set is empty before anything is re-added.
        this.f_21345_.m_262460_(g -> true);

        // Without a solo goal, every debug flag below is ignored; only the base set is installed.
        if (debugSoloGoal == null) {
            // No solo goal: full base set.
            this.m_8099_();
            return;
        }

        // Basics first (swimming, doors), then the chosen goal.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(0, new net.minecraft.world.entity.ai.goal.OpenDoorGoal(this, true));
        net.minecraft.world.entity.ai.goal.Goal solo =
                com.lannoto.insanitywithothers.common.debug.MimicDebug.createGoal(debugSoloGoal, this);
        // An unknown solo key yields null, which leaves only the basics and any enabled extras.
        if (solo != null) this.f_21345_.m_25352_(1, solo);

        if (debugRide) this.f_21345_.m_25352_(2, new RideToWarGoal(this));
        // Patrol, react, raid, expedition and garrison each add their own CombatGoal at priority
        // 0, so enabling several adds several instances.
        if (debugPatrol) this.f_21345_.m_25352_(0, new CombatGoal(this));
        if (debugReact) {
            this.f_21345_.m_25352_(0, new CombatGoal(this));
            this.f_21345_.m_25352_(2, new PlayerReactionGoal(this));
        }
        if (debugGaoler) this.f_21345_.m_25352_(0, new com.lannoto.insanitywithothers.common.entity.goals.GaolerGoal(this));
        if (debugInn) this.f_21345_.m_25352_(2, new BuildHouseGoal(this));
        if (debugRaid) { this.f_21345_.m_25352_(0, new CombatGoal(this)); }
        if (debugExpedition) { this.f_21345_.m_25352_(0, new CombatGoal(this)); this.f_21345_.m_25352_(7, new com.lannoto.insanitywithothers.common.entity.goals.DepositToStoreGoal(this)); }
        // The "tend" and "prisoner" checks match only because setSoloGoal lowercases the key.
        if ("tend".equals(debugSoloGoal)) {
            this.f_21345_.m_25352_(0, new com.lannoto.insanitywithothers.common.entity.goals.StablePairGoal(this));
            this.f_21345_.m_25352_(7, new com.lannoto.insanitywithothers.common.entity.goals.StableReturnGoal(this));
        }
        if ("prisoner".equals(debugSoloGoal)) {
            // Priority comes from tradePriority rather than the fixed 7 used elsewhere, so it can
            // vary with the mimic's trade.
            this.f_21345_.m_25352_(this.tradePriority(7, FactionJob.MINER), new com.lannoto.insanitywithothers.common.entity.goals.MineGoal(this));
            this.f_21345_.m_25352_(8, new com.lannoto.insanitywithothers.common.entity.goals.DepositToStoreGoal(this));
        }
        if (debugFetch) { this.f_21345_.m_25352_(0, new com.lannoto.insanitywithothers.common.entity.goals.FetchLivestockGoal(this)); }
        // When "tend" is the solo goal, the stable pair and return goals above replace
        // TendStableGoal.
        if (debugTend && !"tend".equals(debugSoloGoal)) { this.f_21345_.m_25352_(4, new com.lannoto.insanitywithothers.common.entity.goals.TendStableGoal(this)); }
        if (debugGarrison) { this.f_21345_.m_25352_(0, new CombatGoal(this)); this.f_21345_.m_25352_(8, new com.lannoto.insanitywithothers.common.entity.goals.PatrolTerritoryGoal(this)); }
    }


    public MimicDebug.BuildRequest getDebugBuild() { return this.debugBuild; }
    public void setDebugBuild(MimicDebug.BuildRequest req) { this.debugBuild = req; }
    public void clearDebugBuild() { this.debugBuild = null; }

    public String getDebugExplore() { return this.debugExplore; }

    public void setDebugExplore(String explore) { this.debugExplore = explore; }

    public void clearDebugExplore() { this.debugExplore = null; }

    public boolean isDebugMine() { return this.debugMine; }

    public void setDebugMine(boolean on) { this.debugMine = on; }

    public boolean isDebugMineCave() { return this.debugMineCave; }
    public void setDebugMineCave(boolean on) { this.debugMineCave = on; }

    public boolean isDebugMineBail() { return this.debugMineBail; }
    public void setDebugMineBail(boolean on) { this.debugMineBail = on; }
    public boolean isDebugMineLava() { return this.debugMineLava; }
    public void setDebugMineLava(boolean on) { this.debugMineLava = on; }

    public boolean isDebugFarm() { return this.debugFarm; }

    public void setDebugFarm(boolean on) { this.debugFarm = on; }

    public boolean isDebugHunt() { return this.debugHunt; }

    public void setDebugHunt(boolean on) { this.debugHunt = on; }

    public boolean isDebugPlant() { return this.debugPlant; }

    public void setDebugPlant(boolean on) { this.debugPlant = on; }

    public boolean isDebugPen() { return this.debugPen; }

    public void setDebugPen(boolean on) { this.debugPen = on; }

    public boolean isDebugBreed() { return this.debugBreed; }

    public void setDebugBreed(boolean on) { this.debugBreed = on; }

    public boolean isDebugCull() { return this.debugCull; }

    public void setDebugCull(boolean on) { this.debugCull = on; }

    public boolean isDebugStable() { return this.debugStable; }

    public void setDebugStable(boolean on) { this.debugStable = on; }

    public boolean isDebugTend() { return this.debugTend; }

    public void setDebugTend(boolean on) {
        // Rebuilds only while a solo goal is set, because the base goal set does not read these
        // flags.
        this.debugTend = on; if (this.debugSoloGoal != null) this.rebuildGoals();
    }

    public boolean isDebugFetch() { return this.debugFetch; }

    public void setDebugFetch(boolean on) {
        this.debugFetch = on; if (this.debugSoloGoal != null) this.rebuildGoals();
    }

    public boolean isDebugInn() { return this.debugInn; }

    public void setDebugInn(boolean on) {
        this.debugInn = on; if (this.debugSoloGoal != null) this.rebuildGoals();
    }

    public boolean isDebugGather() { return this.debugGather; }

    public void setDebugGather(boolean on) { this.debugGather = on; }

    public boolean isDebugSmith() { return this.debugSmith; }

    public void setDebugSmith(boolean on) { this.debugSmith = on; }
    public boolean isDebugAlchemy() { return this.debugAlchemy; }

    public void setDebugAlchemy(boolean on) { this.debugAlchemy = on; }
    public boolean isDebugRide() { return this.debugRide; }
    public void setDebugRide(boolean on) { this.debugRide = on; if (this.debugSoloGoal != null) this.rebuildGoals(); }
    public boolean isDebugRaid() { return this.debugRaid; }
    public void setDebugRaid(boolean on) { this.debugRaid = on; if (this.debugSoloGoal != null) this.rebuildGoals(); }
    public boolean isDebugLoot() { return this.debugLoot; }
    public void setDebugLoot(boolean on) { this.debugLoot = on; }
    public boolean isDebugSack() { return this.debugSack; }
    public void setDebugSack(boolean on) { this.debugSack = on; }
    public boolean isRaidingNow() { return this.raidingNow; }
    public void setRaidingNow(boolean on) { this.raidingNow = on; }
    public boolean isOnExpedition() { return this.onExpedition; }
    public void setOnExpedition(boolean on) { this.onExpedition = on; }

    /** Gives the mimic a random name on the server, once. */
    public void ensureNamed() {
        // Returns early once named, so a later nameAs is not overwritten by a random name.
        if (this.nameAssigned || this.m_9236_().f_46443_) return;
        String genName = com.lannoto.insanitywithothers.common.entity.MimicNameGenerator.generate(this.m_217043_());
        this.m_6593_(this.buildNameTag(genName));
        this.m_20340_(true);
        // baseName keeps the plain generated name, while the display uses the tag built from it.
        this.baseName = genName; this.nameAssigned = true;
        IWOMod.LOGGER.info("[PlayerMimic] Assigned name '{}' role={}", genName, this.role);
    }

    /** Manual name override; the stored base name drops dots. */
    public void nameAs(String name) {
        // Null or empty names are ignored. A name of only spaces is still accepted.
        if (name == null || name.isEmpty()) return;
        // The regex escapes the dot so only literal dots are dropped. "J.R." is stored as "JR",
        // while the displayed name keeps "J.R.".
        this.baseName = name.replaceAll("\\.", "");
        // The displayed name is the raw argument, not buildNameTag, unlike ensureNamed.
        this.m_6593_(Component.m_237113_(name));
        this.m_20340_(true);
        this.nameAssigned = true;
    }

    public boolean isBreakingSpawner() { return this.breakingSpawner; }

    public void setBreakingSpawner(boolean on) { this.breakingSpawner = on; }

    public BlockPos getDebugApproachTo() { return this.debugApproachTo; }

    public void setDebugApproachTo(BlockPos to) { this.debugApproachTo = to; }

    /** Holding cell: inside point and door point, null until assigned. */
    private net.minecraft.core.BlockPos cellPos = null;
    private net.minecraft.core.BlockPos cellDoor = null;

    public net.minecraft.core.BlockPos getCellPos() { return this.cellPos; }

    public net.minecraft.core.BlockPos getCellDoor() { return this.cellDoor; }

    /**
     * Inside point and door are always replaced together. Passing nulls clears the cell.
     */
    public void setCell(net.minecraft.core.BlockPos inside, net.minecraft.core.BlockPos door) {
        this.cellPos = inside; this.cellDoor = door;
    }

    private boolean debugPorter = false;

    public boolean isDebugPorter() { return this.debugPorter; }

    public void setDebugPorter(boolean on) { this.debugPorter = on; if (this.debugSoloGoal != null) this.rebuildGoals(); }

    private net.minecraft.core.BlockPos diningSeat = null;
    private boolean dinerServed = false;

    public net.minecraft.core.BlockPos getDiningSeat() { return this.diningSeat; }

    public void setDiningSeat(net.minecraft.core.BlockPos seat) { this.diningSeat = seat; }

    /**
     * Waiting requires a seat and no service yet. Setting a new seat does not reset the served
     * flag.
     */
    public boolean isWaitingToOrder() { return this.diningSeat != null && !this.dinerServed; }

    public boolean wasServed() { return this.dinerServed; }

    public void setServed(boolean served) { this.dinerServed = served; }

    @javax.annotation.Nullable private net.minecraft.world.item.Item kitchenOrder = null;
    @javax.annotation.Nullable private java.util.UUID kitchenOrderBy = null;
    private boolean kitchenReady = false;

    @javax.annotation.Nullable public net.minecraft.world.item.Item getKitchenOrder() { return this.kitchenOrder; }
    @javax.annotation.Nullable public java.util.UUID getKitchenOrderBy() { return this.kitchenOrderBy; }
    public boolean isKitchenOrderReady() { return this.kitchenReady; }
    public void setKitchenOrderReady(boolean ready) { this.kitchenReady = ready; }
    /** First order wins; another diner's order is refused until it is cleared. */
    public boolean takeKitchenOrder(net.minecraft.world.item.Item dish, PlayerMimic from) {
        if (dish == null || from == null) return false;
        // The current orderer may replace its own order. Anyone else is refused while an order is
        // held.
        if (this.kitchenOrder != null && !from.m_20148_().equals(this.kitchenOrderBy)) return false;
        // A new or replaced dish always starts as not ready.
        this.kitchenOrder = dish; this.kitchenOrderBy = from.m_20148_(); this.kitchenReady = false;
        return true;
    }
    public void clearKitchenOrder() { this.kitchenOrder = null; this.kitchenOrderBy = null; this.kitchenReady = false; }

    @javax.annotation.Nullable private Class<? extends net.minecraft.world.entity.animal.Animal> stableOrder = null;
    @javax.annotation.Nullable private java.util.UUID stableOrderBy = null;
    @javax.annotation.Nullable private net.minecraft.core.BlockPos stableOrderAt = null;
    private int stableOrderFee = 0;

    @javax.annotation.Nullable public Class<? extends net.minecraft.world.entity.animal.Animal> getStableOrder() { return this.stableOrder; }
    @javax.annotation.Nullable public java.util.UUID getStableOrderBy() { return this.stableOrderBy; }
    @javax.annotation.Nullable public net.minecraft.core.BlockPos getStableOrderAt() { return this.stableOrderAt; }
    public int getStableOrderFee() { return this.stableOrderFee; }
    /** One order at a time; another sender's order is refused until it is cleared. */
    public boolean takeStableOrder(Class<? extends net.minecraft.world.entity.animal.Animal> kind, net.minecraft.core.BlockPos stable, PlayerMimic from, int fee) {
        if (kind == null || stable == null || from == null) return false;
        // The same sender may overwrite its order, including stable and fee. A different sender
        // gets false while one is held.
        if (this.stableOrder != null && !from.m_20148_().equals(this.stableOrderBy)) return false;
        this.stableOrder = kind; this.stableOrderBy = from.m_20148_(); this.stableOrderAt = stable; this.stableOrderFee = fee;
        return true;
    }
    /**
     * Clearing also resets the fee to 0, so a read after clearing never returns a stale fee.
     */
    public void clearStableOrder() { this.stableOrder = null; this.stableOrderBy = null; this.stableOrderAt = null; this.stableOrderFee = 0; }

    private boolean debugShopkeeper = false;

    public boolean isDebugShopkeeper() { return this.debugShopkeeper; }

    public void setDebugShopkeeper(boolean on) {
        this.debugShopkeeper = on;
    }

    public boolean isDebugGaoler() { return this.debugGaoler; }

    public void setDebugGaoler(boolean on) { this.debugGaoler = on; if (this.debugSoloGoal != null) this.rebuildGoals(); }

    private boolean debugRecruit = false;

    public boolean isDebugRecruit() { return this.debugRecruit; }

    public void setDebugRecruit(boolean on) {
        this.debugRecruit = on;
        if (this.debugSoloGoal != null) this.rebuildGoals();
    }

    /** Items carried in the mimic's purse, by count. */
    private final java.util.Map<net.minecraft.world.item.Item, Integer> purse = new java.util.HashMap<>();

    public void addToPurse(net.minecraft.world.item.Item item, int count) {
        // Null items and non-positive counts are ignored. Repeated adds of one item sum, so 3 then
        // 4 gives 7.
        if (item == null || count <= 0) return;
        purse.merge(item, count, Integer::sum);
    }

    public int purseCount(net.minecraft.world.item.Item item) {
        return purse.getOrDefault(item, 0);
    }

    /** Spends up to {@code count} of {@code item}; returns what was actually paid. */
    public int spendFromPurse(net.minecraft.world.item.Item item, int count) {
        // Clamps to what is held and treats a negative count as 0. For example, have 5 and count 8
        // pays 5 and removes the entry; have 5 and count 3 pays 3 and leaves 2.
        int have = purseCount(item), paid = Math.min(have, Math.max(0, count));
        if (paid <= 0) return 0;
        // Entries never stay in the map at zero, so purseCount falls back to its default of 0.
        if (have - paid <= 0) purse.remove(item); else purse.put(item, have - paid);
        return paid;
    }

    /** The faction this mimic works for: the captor's while captive, otherwise its own. */
    @javax.annotation.Nullable
    public com.lannoto.insanitywithothers.common.entity.social.Faction workFaction(net.minecraft.server.level.ServerLevel level) {
        var mgr = com.lannoto.insanitywithothers.common.entity.social.FactionManager.get(level);
        // If the captor faction id no longer resolves, the mimic falls back to its own faction.
        if (this.isCaptive() && this.captorFactionId != null) {
            var captor = mgr.getFaction(this.captorFactionId);
            if (captor != null) return captor;
        }
        // Returns null when the mimic belongs to no faction.
        return mgr.getFactionOf(this.m_20148_());
    }

    public boolean joinedUnderThreat() {
        return this.underThreat;
    }

    public void setJoinedUnderThreat(boolean under) {
        this.underThreat = under;
    }

    public boolean isDebugExpedition() { return this.debugExpedition; }

    public void setDebugExpedition(boolean on) { this.debugExpedition = on; if (this.debugSoloGoal != null) this.rebuildGoals(); }

    public boolean raidSparesCivilians() { return this.sparesCivilians; }

    public void setRaidSparesCivilians(boolean on) { this.sparesCivilians = on; }
    public boolean isDebugCaravan() { return this.debugCaravan; }
    public void setDebugCaravan(boolean on) { this.debugCaravan = on; if (this.debugSoloGoal != null) this.rebuildGoals(); }

    public boolean isDebugPatrol() { return this.debugPatrol; }

    public void setDebugPatrol(boolean on) { this.debugPatrol = on; if (this.debugSoloGoal != null) this.rebuildGoals(); }

    public void setDebugReact(boolean on) { this.debugReact = on; if (this.debugSoloGoal != null) this.rebuildGoals(); }

    public boolean isDebugFortify() { return this.debugFortify; }

    public void setDebugFortify(boolean on) { this.debugFortify = on; }

    public boolean isDebugGarrison() { return this.debugGarrison; }

    public void setDebugGarrison(boolean on) { this.debugGarrison = on; if (this.debugSoloGoal != null) this.rebuildGoals(); }

    public net.minecraft.world.item.Item getDebugGatherMat() { return this.debugGatherMat; }

    public void setDebugGatherMat(net.minecraft.world.item.Item item) { this.debugGatherMat = item; }

    private boolean debugMineCampNow = false;
    public boolean isDebugMineCampNow() { return this.debugMineCampNow; }
    public void setDebugMineCampNow(boolean on) { this.debugMineCampNow = on; }
    private static final int CHAT_FATIGUE_WINDOW = 100;
    private static final int CHAT_FATIGUE_LIMIT = 5;
    private static final int CHAT_FATIGUE_PENALTY = 3;
}
