package com.lannoto.insanitywithothers.common.entity;
import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.social.Medicine;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.social.MimicSpecialty;
import com.lannoto.insanitywithothers.common.entity.social.MimicXp;
import com.lannoto.insanitywithothers.common.entity.village.BuildingType;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class PlayerMimic extends PathfinderMob {
    /** Where this mimic lives. */
    @Nullable private BlockPos housePos = null;

    /** The site this mimic decided to build on. Null once built or released. */
    @Nullable private BlockPos pendingHomeSite = null;

    /** Floor surveys that came back bad. */
    private int noSiteTries = 0;

    /** Timber shortfalls, capped at 100. */
    private int noWoodTries = 0;
    /** Count of floor surveys that came back bad. */
    public int getNoSiteTries() { return noSiteTries; }
    /** Note one bad floor survey. */
    public void noteNoSite() { noSiteTries++; }
    /** Reset the bad-survey count. */
    public void clearNoSiteTries() { noSiteTries = 0; }

    /**
     * The count stops at 100 instead of growing without bound.
     */
    public void noteNoWood() { if (noWoodTries < 100) noWoodTries++; }

    public void clearNoWood() { noWoodTries = 0; }

    public int getNoWoodTries() { return noWoodTries; }

    /** The site this mimic decided to build on. */
    @Nullable public BlockPos getPendingHomeSite() { return pendingHomeSite; }

    /** Set or clear the pending home site. */
    public void setPendingHomeSite(@Nullable BlockPos pos) { this.pendingHomeSite = pos; }

    /** Point this mimic's house at a different spot. */
    public void relocateHousePos(@Nullable BlockPos pos) {
        this.housePos = pos;
        // Work sites tied to the old house are dropped.
        this.minePos = null;
        // The heading belongs to the mine claim, so it is cleared along with minePos and stored as
        // -1.
        setMineHeading(null);
        this.croftPos = null;
        this.fieldPos = null;
        this.penPos = null;
    }

    // Miner claim: where this miner works.
    @Nullable private BlockPos minePos = null;
    private int mineHeadingOrdinal = -1;
    @Nullable public BlockPos getMinePos() { return minePos; }
    public void setMinePos(@Nullable BlockPos pos) { this.minePos = pos; }
    // The farmer's crofting spot.
    @Nullable private BlockPos croftPos = null;
    @Nullable public BlockPos getCroftPos() { return croftPos; }
    public void setCroftPos(@Nullable BlockPos pos) { this.croftPos = pos; }
    // The farmer's field.
    @Nullable private BlockPos fieldPos = null;
    @Nullable public BlockPos getFieldPos() { return fieldPos; }
    public void setFieldPos(@Nullable BlockPos pos) { this.fieldPos = pos; }

    // Scouting state: fruitless hunts and the tick before which no new scout starts.
    private int scoutFruitless = 0;
    private long scoutNextAt = 0L;
    public int getScoutFruitless() { return scoutFruitless; }
    /**
     * Negative counts are stored as 0.
     */
    public void setScoutFruitless(int n) { this.scoutFruitless = Math.max(0, n); }
    public long getScoutNextAt() { return scoutNextAt; }
    public void setScoutNextAt(long at) { this.scoutNextAt = at; }

    // When this mimic next seeds a sapling (rate-limit).
    private long seedSaplingNextAt = 0L;
    public long getSeedSaplingNextAt() { return seedSaplingNextAt; }
    public void setSeedSaplingNextAt(long at) { this.seedSaplingNextAt = at; }

    // When this mimic next scatters seeds (rate-limit).
    private long seedPacketNextAt = 0L;
    public long getSeedPacketNextAt() { return seedPacketNextAt; }
    public void setSeedPacketNextAt(long at) { this.seedPacketNextAt = at; }

    // This mimic's own remembered stations.
    private final java.util.List<BlockPos> ownStations = new java.util.ArrayList<>();
    public java.util.List<BlockPos> getOwnStations() { return ownStations; }
    /** Add a station, keeping only the eight most recent. */
    public void addOwnStation(BlockPos p) {
        // Removing first means a station already in the list moves to the end as the newest,
        // rather than being stored twice. The removal matches by coordinates.
        ownStations.remove(p);
        ownStations.add(p.m_7949_());
        while (ownStations.size() > 8) ownStations.remove(0);
    }
    public void forgetOwnStation(BlockPos p) { ownStations.remove(p); }

    // Stations this mimic could not reach.
    private final java.util.Set<BlockPos> unreachableStations = new java.util.HashSet<>();
    public java.util.Set<BlockPos> getUnreachableStations() { return unreachableStations; }

    // The material this mimic is waiting for; null when nothing's wanted.
    @Nullable private Item wantedMaterial = null;
    private long wantedSince = 0L;
    private int mineLevelsMined = 0;
    private int woodNeededForHouse = 48;
    private int buildResumeIndex = -1;
    private int craftIndex = 0;
    @Nullable private BlockPos groupRallyPos = null;
    private long groupRallyExpireTick = 0L;
    private boolean finishingTree = false;
    private Item carriedFoodItem = Items.f_42406_;
    @Nullable private BlockPos penPos = null;
    private final MimicInventory inventory = new MimicInventory();
    @Nullable private BlockPos buildOrigin = null;
    private boolean debugCreative = false;
    /** Note that this mimic needs {@code item} but can't get it yet. Stamps the time only
     *  when the wanted item changes; null clears it. */
    public void wantsMaterial(net.minecraft.world.item.Item item) {
        if (item == null) { wantedMaterial = null; return; }
        // The timestamp is set only when the wanted item changes. Asking again for the same item
        // keeps the wait growing instead of restarting it.
        if (wantedMaterial != item) { wantedMaterial = item; wantedSince = this.m_9236_().m_46467_(); }
    }
    public void clearWantedMaterial() { wantedMaterial = null; }
    @Nullable public net.minecraft.world.item.Item getWantedMaterial() { return wantedMaterial; }
    /** Ticks this mimic has been waiting for its wanted material; 0 when nothing's wanted. */
    public long wantedWaitingTicks() {
        // Math.max keeps the wait at zero or above if the world clock reads earlier than
        // wantedSince.
        return wantedMaterial == null ? 0 : Math.max(0, this.m_9236_().m_46467_() - wantedSince);
    }

    /** When this mimic's build last stopped for want of wood. Half of Long.MIN_VALUE so the
     *  subtraction against the clock cannot overflow. */
    private long buildStarvedAt = Long.MIN_VALUE / 2;
    /** Until this game time the mimic chops for a builder. */
    private long chopForBuilderUntil = Long.MIN_VALUE / 2;
    /** How long a build shortfall counts as recent. */
    private static final long BUILD_STARVED_FOR = 1200L;

    /** Record that this mimic's build just stopped for want of wood. */
    public void markBuildStarved() { buildStarvedAt = m_9236_().m_46467_(); }
    /** Wipe the starved flag. */
    public void clearBuildStarved() { buildStarvedAt = Long.MIN_VALUE / 2; }
    /** True while a recent shortfall means the build is waiting on timber. */
    public boolean isBuildStarved() { return m_9236_().m_46467_() - buildStarvedAt < BUILD_STARVED_FOR; }

    /** Open the chop-for-builder window until {@code until}. */
    public void chopForBuilder(long until) { this.chopForBuilderUntil = until; }

    /**
     * This uses the same half-of-MIN_VALUE sentinel as the field, so the subtraction can never
     * overflow.
     */
    public void stopChoppingForBuilder() { chopForBuilderUntil = Long.MIN_VALUE / 2; }

    /**
     * The window ends at chopForBuilderUntil itself. For example, until 6000 means chopping at
     * 5999 but not at 6000. The far-past sentinel makes this false for any real clock.
     */
    public boolean isChoppingForBuilder() { return m_9236_().m_46467_() < chopForBuilderUntil; }

    /** True if any running goal is an instance of one of the given types. */
    public boolean isRunningAny(Class<?>... types) {
        // Goals are matched with isInstance, so subclasses of a listed type also match. With no
        // types given, this always returns false.
        return f_21345_.m_25386_().anyMatch(w -> {
            for (Class<?> t : types) {
                if (t.isInstance(w.m_26015_())) return true;
            }
            return false;
        });
    }

    // ---- the inn ----------------------------------------------------------------
    private boolean innkeeper = false;
    @Nullable private BlockPos innOrigin = null;
    /** Bed-foot → tenant UUID. */
    private final java.util.Map<Long, UUID> rentedRooms = new java.util.HashMap<>();

    private int rentTimer = 0;
    /** Per-room rent arrears: bed-foot → days behind. */
    private final java.util.Map<Long, Integer> roomArrears = new java.util.HashMap<>();
    /**
     * A room reaches the limit on its second missed day.
     */
    private static final int ARREARS_LIMIT = 2;
    /** Rooms where a guest slept but hasn't paid yet. Key: bed-foot. */
    private final java.util.Set<Long> rentDue = new java.util.HashSet<>();

    /** World time until which this mimic will not try an inn again. */
    private long innRefusedUntil = 0L;

    public boolean isInnkeeper() { return innkeeper; }
    @Nullable public BlockPos getInnOrigin() { return innOrigin; }

    /** Rent for one room; a better mood makes it cheaper, never below 4. */
    public int getRoomRent() {
        int base = 12;
        // This uses integer division. Mood 0 gives 12, mood 100 gives 7, and mood 160 or more
        // gives the floor of 4. A negative mood raises the rent, so -40 gives 14.
        return Math.max(4, base - getMood() / 20);
    }

    /** Make this mimic the keeper of the inn at {@code origin}; it takes the first bed itself. */
    public void setupAsInnkeeper(BlockPos origin) {
        innkeeper = true;
        innOrigin = origin.m_7949_();
        setRole(MimicRole.MERCHANT);
        setHousePos(origin);
        List<BlockPos> beds = innBeds();
        // An inn with no bed feet leaves the keeper's bed unchanged.
        if (!beds.isEmpty()) {
            setBedPos(beds.get(0));
            // Entering the keeper under its own id marks this bed as rented, so firstFreeRoom
            // never offers it to a guest.
            rentedRooms.put(beds.get(0).m_121878_(), m_20148_());
        }
    }

    /** The bed feet of this mimic's inn, or an empty list if it keeps none. */
    public List<BlockPos> innBeds() {
        if (innkeeper && innOrigin != null) {
            return BuildingType.INN.bedFeet(innOrigin);
        }
        return List.of();
    }

    /**
     * All room maps and sets are keyed by the bed foot's m_121878_() value. The same bed foot must
     * be passed to every room call.
     */
    @Nullable public UUID roomTenant(BlockPos bedFoot) { return rentedRooms.get(bedFoot.m_121878_()); }

    /** The first inn bed that is not rented, is still a bed, is not occupied and is not
     *  another mimic's bed; null if none. */
    @Nullable public BlockPos firstFreeRoom() {
        // Rooms are only offered on a ServerLevel. On any other level this returns null.
        if (!(this.m_9236_() instanceof ServerLevel sl)) return null;
        for (BlockPos foot : innBeds()) {
            if (rentedRooms.containsKey(foot.m_121878_())) continue;
            var st = sl.m_8055_(foot);
            if (!st.m_204336_(net.minecraft.tags.BlockTags.f_13038_)) continue;  // no bed, no room
            // A bed someone is asleep in is taken.
            if (st.m_61138_(net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61445_)
                    && st.m_61143_(net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61445_)) continue;
            boolean claimedByOther = false;
            // Only mimics within 48 blocks of the bed are checked. A mimic farther away that holds
            // this bed will not stop it being offered.
            for (PlayerMimic other : sl.m_45976_(PlayerMimic.class,
                    new net.minecraft.world.phys.AABB(foot).m_82400_(48))) {
                if (other != this && foot.equals(other.getBedPos())) { claimedByOther = true; break; }
            }
            if (claimedByOther) continue;
            return foot;
        }
        return null;
    }
    // Rooms rented to players, held in rentedRooms like any other.
    private final java.util.Set<Long> playerRooms = new java.util.HashSet<>();
    public void rentRoomTo(UUID renter, BlockPos bedFoot) { rentedRooms.put(bedFoot.m_121878_(), renter); }
    public void rentRoomToPlayer(UUID renter, BlockPos bedFoot) { rentRoomTo(renter, bedFoot); playerRooms.add(bedFoot.m_121878_()); }
    // Is this room rented to a player rather than a mimic?
    public boolean isPlayerRoom(BlockPos bedFoot) { return playerRooms.contains(bedFoot.m_121878_()); }

    /** The room rented to {@code player}, or null. */
    @Nullable public BlockPos roomOf(UUID player) {
        for (BlockPos bed : innBeds()) {
            if (player.equals(roomTenant(bed))) return bed;
        }
        return null;
    }

    public boolean rentOwed(BlockPos bedFoot) { return rentDue.contains(bedFoot.m_121878_()); }

    // Nights paid but not yet slept: bed-foot -> nights left.
    private final java.util.Map<Long, Integer> nightsPaid = new java.util.HashMap<>();
    public int nightsLeft(BlockPos bedFoot) { return nightsPaid.getOrDefault(bedFoot.m_121878_(), 0); }
    /**
     * Zero or negative nights are ignored, so a bad amount can never lower the balance.
     */
    public void addNights(BlockPos bedFoot, int nights) { if (nights > 0) nightsPaid.merge(bedFoot.m_121878_(), nights, Integer::sum); }
    public void spendNight(BlockPos bedFoot) {
        int left = nightsPaid.getOrDefault(bedFoot.m_121878_(), 0);
        // With one night or none left, the entry is removed instead of stored at zero. For
        // example, 3 paid nights become 2 after one night.
        if (left <= 1) nightsPaid.remove(bedFoot.m_121878_());
        else nightsPaid.put(bedFoot.m_121878_(), left - 1);
    }

    /** Note that a tenant slept unpaid — the room now owes its rent. */
    public void noteSleptUnpaid(BlockPos bedFoot) { rentDue.add(bedFoot.m_121878_()); }
    /** Clear the room's debt and arrears. Returns whether rent was owed. */
    public boolean settleRoom(BlockPos bedFoot) {
        // The tenant and any paid nights stay. Only the owed rent and the days behind are cleared.
        boolean owed = rentDue.remove(bedFoot.m_121878_());
        roomArrears.remove(bedFoot.m_121878_());
        return owed;
    }
    /** For a player's room: the skipped rent costs the tenant standing with this mimic and its
     *  faction, the player is told, and the room is vacated. */
    public void chargeUnpaidRent(BlockPos bedFoot) {
        UUID tenant = rentedRooms.get(bedFoot.m_121878_());
        // Mimic tenants are never charged here, and their rooms are not vacated by this call.
        if (tenant == null || !playerRooms.contains(bedFoot.m_121878_())) return;
        if (!(m_9236_() instanceof ServerLevel sl)) return;
        net.minecraft.server.level.ServerPlayer p = sl.m_7654_().m_6846_().m_11259_(tenant);
        int cost = com.lannoto.insanitywithothers.common.entity.social.Offence.UNPAID_RENT.cost(getPersonality());
        adjustPlayerRelationship(tenant, -cost);
        // An offline player still loses standing with this mimic. The faction is not told and no
        // message is sent, but the room is vacated either way.
        if (p != null) {
            com.lannoto.insanitywithothers.common.event.PlayerGrudgeHandler.shareWithFaction(sl, this, p, -cost);
            p.m_5661_(net.minecraft.network.chat.Component.m_237110_(
                    "chat.insanitywithothers.inn.rent_skipped", getBaseName(), cost), false);
        }
        IWOMod.LOGGER.info("[Inn] {} wrote off {}'s unpaid room at {} — -{} and the town told",
                getBaseName(), tenant, bedFoot.m_123344_(), cost);
        vacateRoom(bedFoot);
    }
    public void vacateRoom(BlockPos bedFoot) { rentedRooms.remove(bedFoot.m_121878_()); roomArrears.remove(bedFoot.m_121878_()); rentDue.remove(bedFoot.m_121878_()); playerRooms.remove(bedFoot.m_121878_()); nightsPaid.remove(bedFoot.m_121878_()); }

    /** A room worth visiting about rent: one slept in unpaid first, else one in arrears. */
    @Nullable public BlockPos roomNeedingAVisit() {
        // The set is a HashSet, so which owed room comes first is not defined.
        for (Long k : rentDue) return BlockPos.m_122022_(k);        // slept, unpaid: most urgent
        return roomInArrears();
    }

    /** A room at the arrears limit, or null. */
    @Nullable public BlockPos roomInArrears() {
        // Any room at the limit may be returned, and map order decides which.
        for (java.util.Map.Entry<Long, Integer> e : roomArrears.entrySet()) {
            if (e.getValue() >= ARREARS_LIMIT) return BlockPos.m_122022_(e.getKey());
        }
        return null;
    }

    /** Collect rent for one room from its mimic tenant, if it is alive and can pay.
     *  Returns true when the rent was taken. */
    public boolean takeRentFor(BlockPos bedFoot) {
        UUID id = rentedRooms.get(bedFoot.m_121878_());
        if (id == null || !(this.m_9236_() instanceof ServerLevel sl)) return false;
        // Rent is only collected from a tenant that is loaded as a PlayerMimic and is alive.
        // Otherwise nothing changes.
        if (!(sl.m_8791_(id) instanceof PlayerMimic tenant) || !tenant.m_6084_()) return false;
        int rent = getRoomRent();
        // If payment fails, the debt and arrears stay as they were.
        if (!tenant.payTo(this, rent)) return false;
        rentDue.remove(bedFoot.m_121878_());
        roomArrears.remove(bedFoot.m_121878_());
        IWOMod.LOGGER.info("[Inn] {} COLLECTED {} coin of rent from {} for the room at {}", getBaseName(), rent, tenant.getBaseName(), bedFoot.m_123344_());
        return true;
    }
    /** A tenant didn't pay today. Returns whether the room has reached the arrears limit. */
    public boolean noteMissedRent(BlockPos bedFoot) {
        // Only player rooms keep their slept-unpaid debt.
        if (!playerRooms.contains(bedFoot.m_121878_())) {
            rentDue.remove(bedFoot.m_121878_());
        }
        // merge returns the new count. The first missed day gives 1 and the second gives 2, which
        // reaches ARREARS_LIMIT.
        int misses = roomArrears.merge(bedFoot.m_121878_(), 1, Integer::sum);
        IWOMod.LOGGER.info("[Inn] {} did not get the rent for the room at {} ({} day(s) behind)", getBaseName(), bedFoot.m_123344_(), misses);
        return misses >= ARREARS_LIMIT;
    }
    /** Vacate the room; a living mimic tenant still sleeping there loses its bed and house
     *  and won't try an inn again for a while. */
    public void evictFrom(BlockPos bedFoot) {
        // The tenant is read before vacateRoom, because vacateRoom removes the rented-room entry.
        UUID tid = rentedRooms.get(bedFoot.m_121878_());
        vacateRoom(bedFoot);
        if (tid != null && this.m_9236_() instanceof ServerLevel sl
                && sl.m_8791_(tid) instanceof PlayerMimic m && m.m_6084_() && bedFoot.equals(m.getBedPos())) {
            m.setBedPos(null);
            m.setHousePos(null);
            // Tier 0 and scale -1 are the values written when the tenant loses its house.
            m.setHouseTier(0);
            m.setHouseScale(-1);
            m.noteInnRefused();
        }
    }

    /** Is this room at the arrears limit? */
    public boolean inArrears(BlockPos bedFoot) {
        return roomArrears.getOrDefault(bedFoot.m_121878_(), 0) >= ARREARS_LIMIT;
    }
    /** Debug: run the innkeeper's rent day now. */
    public void debugRentDay() { rentTimer = 24000; tickInnkeeper(); }
    /** The inn turned this mimic away; don't try again for 2400 ticks. */
    public void noteInnRefused() {
        // Without a level the cooldown is 0, so innIsWorthTrying stays true. Refused at 10000, the
        // mimic may try again from 12400.
        innRefusedUntil = this.m_9236_() == null ? 0L : this.m_9236_().m_46467_() + 2400L;
    }
    /** False inside the refusal cooldown. */
    public boolean innIsWorthTrying() {
        return this.m_9236_() == null || this.m_9236_().m_46467_() >= innRefusedUntil;
    }
    /**
     * An ordinal of -1 stands for no heading. Any other value indexes Direction.values().
     */
    @Nullable public Direction getMineHeading() { return mineHeadingOrdinal < 0 ? null : Direction.values()[mineHeadingOrdinal]; }
    public void setMineHeading(@Nullable Direction dir) { this.mineHeadingOrdinal = dir == null ? -1 : dir.ordinal(); }

    public int getMineLevelsMined() { return mineLevelsMined; }
    public void setMineLevelsMined(int n) { this.mineLevelsMined = n; }

    /** The point this mimic was asked to gather at; null once it has expired. */
    @Nullable public BlockPos getGroupRallyPos() {
        if (groupRallyPos == null) return null;
        // The comparison is strictly greater, so the rally still holds on its expire tick. Set at
        // 1000 for 200 ticks, it lasts through tick 1200 and is then cleared the next time it is
        // read.
        if (this.m_9236_() != null && this.m_9236_().m_46467_() > groupRallyExpireTick) {
            groupRallyPos = null;
            return null;
        }
        return groupRallyPos;
    }

    private boolean awayForTimber = false;
    public boolean isAwayForTimber() { return awayForTimber; }
    public void setAwayForTimber(boolean away) { this.awayForTimber = away; }

    public void setGroupRally(BlockPos pos, long durationTicks) {
        groupRallyPos = pos;
        // Without a level the expiry is counted from tick 0.
        groupRallyExpireTick = (this.m_9236_() != null ? this.m_9236_().m_46467_() : 0L) + durationTicks;
    }

    public int getWoodNeededForHouse() { return woodNeededForHouse; }
    public void setWoodNeededForHouse(int n) { this.woodNeededForHouse = n; }

    public int getBuildResumeIndex() { return buildResumeIndex; }
    public void setBuildResumeIndex(int i) { this.buildResumeIndex = i; }

    private long lastSeenTick = -1L;
    public long getLastSeenTick() { return lastSeenTick; }
    public void setLastSeenTick(long t) { this.lastSeenTick = t; }

    @Nullable public BlockPos getBuildOrigin() { return buildOrigin; }
    public void setBuildOrigin(@Nullable BlockPos p) { this.buildOrigin = p; }

    public int getCraftIndex() { return craftIndex; }
    public void setCraftIndex(int i) { this.craftIndex = i; }

    public boolean isFinishingTree() { return finishingTree; }
    public void setFinishingTree(boolean b) { this.finishingTree = b; }

    /**
     * Every ration in the inventory counts, not only the item that addFood adds.
     */
    public int getFoodCount() { return inventory.countMatching(Medicine::isRation); }
    public void addFood(int n) { inventory.add(Items.f_42406_, n); }
    public void addFoodItem(Item item) {
        // carriedFoodItem is overwritten even with null, but a null item adds nothing to the
        // inventory.
        carriedFoodItem = item;
        if (item != null) inventory.add(item, 1);
    }
    public void consumeFood(int n) { inventory.consumeMatching(Medicine::isRation, n); }
    /** The first ration in the inventory, else the last food item added. */
    public Item getCarriedFoodItem() {
        // Slots are scanned in order, so the lowest-numbered ration wins. The stored item is only
        // the fallback.
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack s = inventory.m_8020_(i);
            if (!s.m_41619_() && Medicine.isRation(s)) return s.m_41720_();
        }
        return carriedFoodItem;
    }
    /**
     * Chest food and carried food are the same inventory count.
     */
    public int getChestFood() { return getFoodCount(); }
    public void addChestFood(int n) { addFood(n); }
    public void consumeChestFood(int n) { consumeFood(n); }

    public boolean hasPen() { return penPos != null; }
    @Nullable public BlockPos getPenPos() { return penPos; }
    public void setPenPos(@Nullable BlockPos p) { this.penPos = p; }

    private static final List<Item> MINERAL_ITEMS = List.of(Items.f_42413_, Items.f_151050_, Items.f_42416_,
            Items.f_151053_, Items.f_42417_, Items.f_151051_, Items.f_151052_, Items.f_42415_, Items.f_42616_,
            Items.f_42451_, Items.f_42534_, Items.f_42692_);

    public int getMineralCount() {
        int total = 0;
        for (Item m : MINERAL_ITEMS) total += inventory.count(m);
        return total;
    }
    public int getMineral(Item item) {
        // In debug creative this reports 100000 for any item. getMineralCount and consumeMineral
        // still use the real inventory.
        if (debugCreative) return 100000;
        return inventory.count(item);
    }
    public void addMineral(Item item, int n) {
        // Doubling happens before both storage and XP, so XP counts the doubled amount. For
        // example, 3 ore become 6.
        if (MimicSpecialty.minerDoublesOre(this)) n *= 2;
        inventory.add(item, n);
        MimicXp.mineral(this, n);
    }
    public void consumeMineral(Item item, int n) { inventory.consume(item, n); }
}
