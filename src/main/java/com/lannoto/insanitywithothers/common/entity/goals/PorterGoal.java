/*
 * Runs a porter's carrying job for one faction member. When the npc is allowed and off cooldown,
 * planRun picks a single run in priority order, and setRun records a source chest, a destination
 * chest or a person, and an item filter. Each tick then walks the npc to the cell beside the
 * source and loads up to LOAD items. It then either walks to the destination cell and shelves the
 * load, or walks to the recipient and hands it over. Failed handoffs, and surplus taken off a
 * worker, are turned by fallBackToStore into a shelving leg to a store, reusing the same TO_DEST
 * path.
 */
package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.Approach;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionGoods;
import com.lannoto.insanitywithothers.common.entity.social.FactionJob;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.FactionStores;
import com.lannoto.insanitywithothers.common.entity.village.BuildingType;
import com.lannoto.insanitywithothers.common.entity.village.WorkshopSupply;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class PorterGoal extends Goal {

    /**
     * Most items a single load may take; it is the limit passed to FactionStores.take, and also
     * the smithy stock level at which a forge metal no longer needs topping up.
     */
    private static final int LOAD = 24;
    /// Fewest items in the stores that make a supply trip worth making.
    private static final int WORTH_A_TRIP = 8;

    /**
     * Number of refused start checks after a run ends before planning is tried again.
     */
    private static final int COOLDOWN = 200;
    private static final double REACH = 2.5;
    /// How close to the cell beside the chest the porter must be for work to begin.
    private static final double AT_CELL = 1.6;
    /**
     * Ticks allowed for one walking leg; the log divides by 20, so 700 reads as 35s.
     */
    private static final int LEG_PATIENCE = 700;
    /**
     * The npc's bounding box is grown by this much on each side to find members waiting for
     * materials.
     */
    private static final double WORKER_RANGE = 64.0;

    /**
     * TO_SOURCE walks to and loads at the source; TO_DEST shelves at the destination or hands to
     * deliverTo; DONE means no run is active.
     */
    private enum Step {TO_SOURCE, TO_DEST, DONE}

    private final PlayerMimic npc;
    private final Approach walk = new Approach();

    private Step step = Step.DONE;
    private BlockPos from = null;
    private BlockPos to = null;
    /// The cell beside each chest, from FactionStores.standNextTo — the porter paths to these
    /// rather than to the chests.
    private BlockPos fromCell = null;
    private BlockPos toCell = null;
    /**
     * Label used in speech and logs, set by setRun and replaced with a surplus label when a
     * worker's surplus is taken back.
     */
    private String what = "supplies";

    /// What a load at the source is allowed to take.
    private Predicate<Item> carrying = i -> false;
    /**
     * Sum of the quantities in load after loading.
     */
    private int carried = 0;
    /// What was actually taken from the shelf, by item.
    private final Map<Item, Integer> load = new LinkedHashMap<>();

    /// A delivery that is handed over rather than shelved. Null when the load goes to a chest
    /// instead.
    private PlayerMimic deliverTo = null;
    /**
     * -1 means the handoff is material for a worker's pack; 1 or 2 is the armour tier to dress a
     * soldier in.
     */
    private int deliverTier = -1;

    /**
     * Counts ticks spent on the current leg against LEG_PATIENCE, reset whenever a new leg starts.
     */
    private int legTicks = 0;
    private int cooldown = 0;
    /**
     * Only ever increases, so gripe's modulo test spaces out its log lines.
     */
    private int quietFor = 0;

    public PorterGoal(PlayerMimic npc) {
        this.npc = npc;
        // MOVE and LOOK are claimed because the goal both paths the npc and turns it to face a
        // recipient.
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // Each call while cooling down uses up one count, so COOLDOWN 200 means 200 refused calls
        // before any planning.
        if (cooldown > 0) {
            cooldown--;
            return false;
        }
        if (npc.isCaptive() || npc.isRestingInBed() || npc.isRaidingNow() || npc.isOnExpedition()) return false;
        if (!(npc.m_9236_() instanceof ServerLevel level)) return false;
        if (!npc.hasSecondaryJob(FactionJob.PORTER) && !npc.isDebugPorter()) return false;
        // A porter assigned by debug ignores the autonomy check.
        if (!npc.isDebugPorter() && !npc.autonomyAllowed()) return false;

        Faction faction = FactionManager.get(level).getFactionOf(npc.m_20148_());
        // Without a faction home there are no faction stores to plan from.
        if (faction == null || !faction.hasHome()) return false;
        // Planning itself is the start test: a run is set up as a side effect only when true comes
        // back.
        return planRun(level, faction);
    }

    @Override
    public boolean m_8045_() {
        // The run keeps going until some step sets DONE, or the npc leaves a server level or is
        // captured.
        return step != Step.DONE && this.npc.m_9236_() instanceof ServerLevel && !npc.isCaptive();
    }

    @Override
    public void m_8056_() {
        legTicks = 0;
    }

    @Override
    public void m_8041_() {
        // Ending for any reason clears movement and the walker and starts the cooldown, so a run
        // cut short is not replanned at once.
        npc.m_21573_().m_26573_();
        walk.reset();
        step = Step.DONE;
        cooldown = COOLDOWN;
    }

    /// Decide the next run: armour sets to soldiers who need them, forge metal to the smithy,
    /// finished work back to the warehouse, material to a stalled worker, then workshop supplies.
    private boolean planRun(ServerLevel level, Faction faction) {
        BlockPos warehouse = FactionStores.buildingChest(level, faction, BuildingType.STORAGE_WAREHOUSE);
        BlockPos smithy = FactionStores.buildingChest(level, faction, BuildingType.SMITHY);
        // Every run but the armour handoff falls back to the warehouse as source or destination,
        // so nothing is planned without it.
        if (warehouse == null) {
            gripe(faction, "no warehouse chest to work with");
            return false;
        }

        if (smithy != null) {
            // Diamond (2) before iron.
            for (int tier = 2; tier >= 1; tier--) {
                Item head = ArmorSmithGoal.pieceFor(tier, EquipmentSlot.HEAD);
                // Whole sets are counted by their head piece only.
                int sets = FactionStores.countIn(level, smithy, s -> s == head);
                if (sets < 1) continue;
                PlayerMimic needs = ArmorSmithGoal.soldierNeeding(level, faction, smithy, tier);
                if (needs == null) {
                    gripe(faction, sets + " tier-" + tier + " set(s) waiting at " + smithy.m_123344_()
                            + " and no soldier in the claim needs one — going to the store instead");
                } else {
                    final int t = tier;
                    // setRun clears deliverTo and deliverTier, so they must be set after it, not
                    // before.
                    if (setRun(level, smithy, null, s -> isPieceOf(s, t),
                            t >= 2 ? "a diamond set" : "an iron set")) {
                        deliverTo = needs;
                        deliverTier = tier;
                        return true;
                    }
                }
            }
        }

        // Top the smithy up with the forge metal the stores hold most of, when they hold
        // enough for a trip.
        Item stocked = null;
        int stockedQty = 0;
        // With no smithy the loop runs over an empty array, so countIn is never given a null
        // chest.
        for (Item metal : smithy == null ? new Item[0] : FORGE_METALS) {
            // A metal the smithy already holds a full LOAD of (24 or more) is skipped.
            if (FactionStores.countIn(level, smithy, i -> i == metal) >= LOAD) continue;
            int q = FactionStores.countInStores(level, faction, i -> i == metal);
            // Strict comparison keeps the earlier metal on a tie. For example, stores holding 5 of
            // the first metal and 12 of the second pick the second, and 12 ≥ 8 makes the trip.
            if (q > stockedQty) {
                stockedQty = q;
                stocked = metal;
            }
        }
        if (stocked != null && stockedQty >= WORTH_A_TRIP) {
            Item pick = stocked;
            BlockPos src = FactionStores.storeHolding(level, faction, i -> i == pick);
            // If no single store is reported as holding the metal, the warehouse is used as the
            // source.
            return setRun(level, src != null ? src : warehouse, smithy, i -> i == pick, name(pick));
        }

        // Anything in the smithy that is not metal goes back to the warehouse.
        if (smithy != null && FactionStores.countIn(level, smithy, i -> !isMetal(i)) >= 1) {
            return setRun(level, smithy, warehouse,
                    i -> !isMetal(i), "finished work");
        }

        // A worker stalled waiting for a material gets it brought to him.
        PlayerMimic stalled = stalledWorker(level, faction, warehouse);
        if (stalled != null) {
            Item want = stalled.getWantedMaterial();
            IWOMod.LOGGER.info("[Porter] {} is taking {} to {} — stalled for {}s waiting for it",
                    npc.getLogName(), name(want), stalled.getLogName(), stalled.wantedWaitingTicks() / 20);
            BlockPos src = FactionStores.storeHolding(level, faction, i -> i == want);
            // The destination is null and deliverTo is set just below, so after loading, the tick
            // hands the material to the worker instead of shelving it.
            setRun(level, src != null ? src : warehouse, null, i -> i == want, name(want));
            // Not a chest — the hand is the destination.
            deliverTo = stalled;
            deliverTier = -1;
            return true;
        }

        return supplyRun(level, faction, warehouse);
    }

    /// The member who has waited longest for a material the faction stores hold.
    private PlayerMimic stalledWorker(ServerLevel level, Faction faction, BlockPos warehouse) {
        PlayerMimic worst = null;
        long longest = -1;
        // Candidates are other living, free members of the same faction inside the grown bounding
        // box.
        for (PlayerMimic m : level.m_6443_(PlayerMimic.class,
                npc.m_20191_().m_82400_(WORKER_RANGE),
                o -> o != npc && o.m_6084_() && !o.isCaptive() && faction.isMember(o.m_20148_()))) {
            Item want = m.getWantedMaterial();
            if (want == null) continue;
            // A worker whose wanted item is absent from every store is passed over, since a trip
            // could bring nothing.
            if (FactionStores.countInStores(level, faction, i -> i == want) <= 0) continue;
            long waited = m.wantedWaitingTicks();
            // The longest wait wins; starting from -1 lets a worker with a wait of zero still be
            // chosen.
            if (waited > longest) {
                longest = waited;
                worst = m;
            }
        }
        return worst;
    }

    /// Carry a workshop's wanted item from the stores when the workshop is short and the
    /// stores hold a trip's worth.
    private boolean supplyRun(ServerLevel level, Faction faction, BlockPos warehouse) {
        String starved = null;
        for (BuildingType type : WorkshopSupply.suppliable()) {
            BlockPos dest = FactionStores.buildingChest(level, faction, type);
            // A workshop whose chest is the warehouse itself is skipped, since the item would
            // travel from and to the same place.
            if (dest == null || dest.equals(warehouse)) continue;
            for (WorkshopSupply.Need need : WorkshopSupply.needsOf(type)) {
                Item item = need.item();
                // Needs already met at the workshop are skipped; the first unmet need with enough
                // stock ends the search.
                if (FactionStores.countIn(level, dest, i -> i == item) >= need.want()) continue;
                int inStore = FactionStores.countInStores(level, faction, i -> i == item);
                if (inStore <= 0) continue;
                if (inStore < WORTH_A_TRIP) {
                    // Only the first short need is kept for the log, so one gripe line names one
                    // shortage.
                    if (starved == null) {
                        starved = type + " wants " + name(item) + " and the store has only "
                                + inStore + " (a trip is worth making at " + WORTH_A_TRIP + ")";
                    }
                    continue;
                }
                IWOMod.LOGGER.info("[Porter] {} is taking {} to the {} ({} there, wants {})",
                        npc.getLogName(), name(item), type,
                        FactionStores.countIn(level, dest, i -> i == item), need.want());
                BlockPos src = FactionStores.storeHolding(level, faction, i -> i == item);
                return setRun(level, src != null ? src : warehouse, dest, i -> i == item, name(item));
            }
        }
        // Short needs are reported only when no run was planned.
        if (starved != null) gripe(faction, starved);
        return false;
    }

    /// Logs only one call in 600.
    private void gripe(Faction faction, String why) {
        // The pre-increment makes the first call log, then calls 601, 1201 and so on; every other
        // call returns silently.
        if (++quietFor % 600 != 1) return;
        IWOMod.LOGGER.info("[Porter] {} has nothing to carry for {}: {}",
                npc.getLogName(), faction.getName(), why);
    }

    /// Is this item a piece of the given tier's set.
    private static boolean isPieceOf(Item item, int tier) {
        // An item counts as a piece if it matches the tier's item for any slot in SET_SLOTS.
        for (EquipmentSlot slot : ArmorSmithGoal.SET_SLOTS) {
            if (ArmorSmithGoal.pieceFor(tier, slot) == item) return true;
        }
        return false;
    }

    /**
     * Resets all per-run state and always returns true, so callers can return its result directly.
     * A null dst means the load will be handed to a person set afterwards.
     */
    private boolean setRun(ServerLevel level, BlockPos src, BlockPos dst,
                           Predicate<Item> pick, String label) {
        this.from = src;
        this.to = dst;
        // The porter paths to the cell beside each chest rather than to the chest block.
        this.fromCell = FactionStores.standNextTo(level, src);
        this.toCell = dst == null ? null : FactionStores.standNextTo(level, dst);
        this.carrying = pick;
        this.what = label;
        this.carried = 0;
        this.deliverTo = null;
        this.deliverTier = -1;
        this.step = Step.TO_SOURCE;
        this.legTicks = 0;
        walk.reset();
        return true;
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level) || step == Step.DONE) return;

        // A handoff whose man is gone goes to a store instead.
        if (step == Step.TO_DEST && deliverTo != null) {
            if (!deliverTo.m_6084_()) {
                fallBackToStore(level);
                return;
            }
            handTo(level);
            return;
        }

        BlockPos cell = step == Step.TO_SOURCE ? fromCell : toCell;
        BlockPos chest = step == Step.TO_SOURCE ? from : to;
        // A missing cell or chest ends the run quietly, with no log line.
        if (cell == null || chest == null) {
            step = Step.DONE;
            return;
        }

        // Work starts only once standing at the cell beside the chest.
        if (!atTheChest(cell, chest)) {
            // The walker is driven toward the cell each tick until atTheChest holds, and can
            // report that it gave up.
            walk.tick(level, npc, cell, 1.0, AT_CELL);
            if (walk.gaveUp()) {
                IWOMod.LOGGER.info("[Porter] {} cannot reach {} at {} — it needed to stand at {} and found no way there",
                        npc.getLogName(), step == Step.TO_SOURCE ? "the store" : "the delivery",
                        chest.m_123344_(), cell.m_123344_());
                giveUp();
                return;
            }
            // The patience count rises only on ticks spent walking, and resets on arrival.
            if (++legTicks > LEG_PATIENCE) {
                IWOMod.LOGGER.info("[Porter] {} gave up on the walk to {} after {}s — it got as far as {}, needing {}",
                        npc.getLogName(), chest.m_123344_(), LEG_PATIENCE / 20,
                        npc.m_20183_().m_123344_(), cell.m_123344_());
                giveUp();
            }
            return;
        }

        npc.m_21573_().m_26573_();
        legTicks = 0;

        // Arrival at the source loads and arrival at the destination unloads; each happens in a
        // single tick.
        if (step == Step.TO_SOURCE) load(level);
        else unload(level);
    }

    /// Close to the cell, and within reach of the chest.
    private boolean atTheChest(BlockPos cell, BlockPos chest) {
        return npc.m_20183_().m_123314_(cell, AT_CELL)
                && npc.m_20183_().m_123314_(chest, REACH);
    }

    private void load(ServerLevel level) {
        // The quantities recorded here are what unload and the handoffs later move, not the raw
        // filter.
        load.clear();
        load.putAll(FactionStores.take(level, from, carrying, LOAD, npc));
        carried = load.values().stream().mapToInt(Integer::intValue).sum();
        // An empty load ends the run with a cooldown, leaving the destination unvisited.
        if (carried <= 0) {
            step = Step.DONE;
            cooldown = COOLDOWN;
            return;
        }
        level.m_5594_(null, npc.m_20183_(), SoundEvents.f_11749_,
                SoundSource.BLOCKS, 0.6F, 1.0F);
        npc.speak(Component.m_237110_("speech.insanitywithothers.portergoal.loaded", carried, what));
        IWOMod.LOGGER.info("[Porter] {} loaded {} {} at {} — taking it to {}",
                npc.getLogName(), carried, this.what, from.m_123344_(),
                deliverTo != null ? deliverTo.getLogName() + " (" + deliverTo.getMilitaryClass() + ")"
                        : "the chest at " + to.m_123344_() + ", standing at " + toCell.m_123344_());
        step = Step.TO_DEST;
        walk.reset();
    }

    private void unload(ServerLevel level) {
        int delivered = 0;
        for (var e : load.entrySet()) {
            // Moves no more than the pack still holds.
            int want = Math.min(e.getValue(), npc.getInventory().count(e.getKey()));
            if (want <= 0) continue;
            int taken = npc.getInventory().consume(e.getKey(), want);
            int left = FactionStores.insert(level, to, e.getKey(), taken);
            if (left > 0) npc.getInventory().add(e.getKey(), left);
            delivered += taken - left;
        }
        // The load is cleared even when some items came back, so whatever stayed in the pack is no
        // longer tracked as cargo.
        load.clear();
        level.m_5594_(null, npc.m_20183_(), SoundEvents.f_11747_,
                SoundSource.BLOCKS, 0.6F, 1.0F);
        if (delivered > 0) {
            npc.speak(Component.m_237110_("speech.insanitywithothers.portergoal.delivered", what));
            IWOMod.LOGGER.info("[Porter] {} DELIVERED {} {} to {}",
                    npc.getLogName(), delivered, this.what, to.m_123344_());
        } else {
            IWOMod.LOGGER.info("[Porter] {} reached {} with nothing that would fit",
                    npc.getLogName(), to.m_123344_());
        }
        step = Step.DONE;
        cooldown = COOLDOWN;
    }

    /// Walk to the man and put the gear in his hands.
    private void handTo(ServerLevel level) {
        // Distances are compared squared, so the reach test is against 2.5 × 2.5 = 6.25.
        if (npc.m_20280_(deliverTo) > REACH * REACH) {
            walk.to(level, npc, deliverTo.m_20183_(), 1.0, REACH);
            // A handoff leg shares LEG_PATIENCE with chest legs; a blocked or slow walk turns into
            // a store run rather than a failure.
            if (walk.gaveUp() || ++legTicks > LEG_PATIENCE) {
                IWOMod.LOGGER.info("[Porter] {} could not get {} to {} — taking it to the store instead",
                        npc.getLogName(), what, deliverTo.getLogName());
                fallBackToStore(level);
            }
            return;
        }
        npc.m_21573_().m_26573_();
        npc.m_21563_().m_24960_(deliverTo, 30.0F, 30.0F);

        // Materials go into the man's pack.
        if (deliverTier < 0) {
            handMaterials(level);
            return;
        }

        // Armour pieces are taken out of the porter's pack by their loaded counts, and the soldier
        // is then dressed for the tier through ArmorSmithGoal.
        for (var e : load.entrySet()) npc.getInventory().consume(e.getKey(), e.getValue());
        load.clear();
        ArmorSmithGoal.dress(level, deliverTo, deliverTier);

        npc.speak(Component.m_237115_("speech.insanitywithothers.portergoal.0"));
        IWOMod.LOGGER.info("[Porter] {} DELIVERED {} to {} ({})",
                npc.getLogName(), what, deliverTo.getLogName(), deliverTo.getMilitaryClass());
        deliverTo = null;
        step = Step.DONE;
        cooldown = COOLDOWN;
    }

    /// Hand material to the man it was fetched for, into his pack. If it will not fit, his
    /// junk is dropped and his surplus is taken back to a store.
    private void handMaterials(ServerLevel level) {
        // The first entry of the load, in insertion order, is taken as the wanted item, and room
        // is checked for the whole load's total.
        Item wanted = load.keySet().stream().findFirst().orElse(null);
        int total = load.values().stream().mapToInt(Integer::intValue).sum();

        Map<Item, Integer> back = new LinkedHashMap<>();
        int binned = 0;
        // Junk is dropped and surplus taken off only when the whole load would not fit; otherwise
        // the worker's pack is left alone.
        if (wanted != null && !deliverTo.getInventory().canAccept(wanted, total)) {
            binned = dropJunkFrom(level, deliverTo);
            back = takeSurplusFrom(deliverTo, wanted);
        }

        int given = 0;
        for (var e : load.entrySet()) {
            int have = npc.getInventory().consume(e.getKey(), e.getValue());
            if (have <= 0) continue;
            // The add call returns how many did not fit, so given counts only what the worker
            // actually received.
            int left = deliverTo.getInventory().add(e.getKey(), have);
            given += have - left;
            // Whatever will not fit stays with the porter.
            if (left > 0) npc.getInventory().add(e.getKey(), left);
        }
        load.clear();
        // Any delivery ends the worker's wait.
        if (given > 0) deliverTo.clearWantedMaterial();

        npc.speak(Component.m_237115_("speech.insanitywithothers.portergoal.0"));
        IWOMod.LOGGER.info("[Porter] {} DELIVERED {} x{} to {} ({}){}{}",
                npc.getLogName(), what, given, deliverTo.getLogName(), deliverTo.getRole(),
                back.isEmpty() ? "" : " — and took "
                        + back.values().stream().mapToInt(Integer::intValue).sum()
                        + " surplus item(s) off it for the store",
                binned == 0 ? "" : ", binning " + binned + " piece(s) of rubbish");

        // The surplus taken off the worker goes to a store.
        if (!back.isEmpty()) {
            // The load was just cleared, so it now holds only the surplus; fallBackToStore sets a
            // store as the destination and the run continues as a shelving leg under TO_DEST.
            this.load.putAll(back);
            this.carried = back.values().stream().mapToInt(Integer::intValue).sum();
            this.what = "surplus from " + deliverTo.getBaseName();
            fallBackToStore(level);
            return;
        }
        deliverTo = null;
        step = Step.DONE;
        cooldown = COOLDOWN;
    }

    /// Takes everything but the kept item that FactionGoods counts as surplus on the worker.
    private Map<Item, Integer> takeSurplusFrom(PlayerMimic worker, Item keep) {
        // Records only what actually reached the porter's pack, which is what the store leg will
        // try to unload.
        Map<Item, Integer> got = new LinkedHashMap<>();
        for (Item item : FactionGoods.all()) {
            if (item == keep) continue;
            int surplus = FactionGoods.surplusOf(worker, item);
            if (surplus <= 0) continue;
            int taken = worker.getInventory().consume(item, surplus);
            if (taken <= 0) continue;
            int noRoom = npc.getInventory().add(item, taken);
            // Surplus that does not fit in the porter's pack is handed back to the worker, so
            // nothing is lost between the two packs.
            if (noRoom > 0) worker.getInventory().add(item, noRoom);
            if (taken - noRoom > 0) got.merge(item, taken - noRoom, Integer::sum);
        }
        return got;
    }

    /// Items dropped from a worker's pack to make room.
    private static final Item[] JUNK = {
            Items.f_42583_, Items.f_42675_, Items.f_42591_, Items.f_42529_};

    /// Metals the smithy is kept stocked with.
    private static final Item[] FORGE_METALS = {
            Items.f_42416_, Items.f_42415_};

    private static final int SETS_WORTH = 24;

    /**
     * Covers a wider set than FORGE_METALS; the smithy returns anything outside this set to the
     * warehouse as finished work.
     */
    public static boolean isMetal(Item i) {
        return i == Items.f_42416_ || i == Items.f_42415_
                || i == Items.f_42417_ || i == Items.f_151052_
                || i == Items.f_42418_ || i == Items.f_42413_;
    }

    private static String name(Item i) {
        // Turns the item's registry path into a spaced label for speech and logs by replacing
        // underscores with spaces.
        return BuiltInRegistries.f_257033_.m_7981_(i).m_135815_().replace('_', ' ');
    }

    private int dropJunkFrom(ServerLevel level, PlayerMimic worker) {
        int binned = 0;
        for (Item junk : JUNK) {
            // Takes up to 64 of each junk item per call, so a larger stack is only partly binned.
            int n = worker.getInventory().consume(junk, 64);
            if (n <= 0) continue;
            binned += n;
            // Each binned stack is spawned as a dropped item half a block above the worker's
            // position.
            ItemEntity drop = new ItemEntity(level, worker.m_20185_(), worker.m_20186_() + 0.5,
                    worker.m_20189_(), new ItemStack(junk, n));
            drop.m_32060_();
            level.m_7967_(drop);
        }
        return binned;
    }

    /// The handoff cannot be kept; the gear goes to a store with room, else the warehouse.
    private void fallBackToStore(ServerLevel level) {
        deliverTo = null;
        Faction f = FactionManager.get(level).getFactionOf(npc.m_20148_());
        Item first = load.keySet().stream().findFirst().orElse(null);
        BlockPos store = f == null ? null
                : first == null ? null : FactionStores.storeWithRoom(level, f, first, 1);
        // With no store found, a further store is requested, and the warehouse is used even though
        // it may be full.
        if (store == null && f != null) {
            if (first != null) {
                FactionStores.needAnotherStore(level, f, "a porter had nowhere to put " + name(first));
            }
            store = FactionStores.buildingChest(level, f, BuildingType.STORAGE_WAREHOUSE);
        }
        // No faction or no warehouse leaves nowhere to carry the items, so the run ends with them
        // still in the pack.
        if (store == null) {
            giveUp();
            return;
        }
        // Step stays TO_DEST and deliverTo is now null, so the next tick walks to this store's
        // cell and unloads there.
        to = store;
        toCell = FactionStores.standNextTo(level, store);
        legTicks = 0;
        walk.reset();
    }

    /**
     * Shared end for failed legs: the run stops with the cooldown started, and any items carried
     * stay in the porter's pack.
     */
    private void giveUp() {
        step = Step.DONE;
        cooldown = COOLDOWN;
        npc.m_21573_().m_26573_();
        walk.reset();
    }
}
