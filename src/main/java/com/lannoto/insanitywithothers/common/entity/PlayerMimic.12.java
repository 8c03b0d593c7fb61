package com.lannoto.insanitywithothers.common.entity;

import com.lannoto.insanitywithothers.common.compat.ModCompat;
import com.lannoto.insanitywithothers.common.entity.building.BuildProvisioner;
import com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers;
import com.lannoto.insanitywithothers.common.entity.building.BuildingAtlas;
import com.lannoto.insanitywithothers.common.entity.building.HouseTier;
import com.lannoto.insanitywithothers.common.entity.social.MimicRelations;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

public class PlayerMimic extends PathfinderMob {

    private final MimicRelations relations = new MimicRelations(this);

    /** Which players' gift tastes this mimic has learned. */
    private final java.util.Set<java.util.UUID> knowsTasteOf = new java.util.HashSet<>();

    /** Refused gift items, per player. */
    private final java.util.Map<java.util.UUID, java.util.Set<Item>> refusedGifts = new java.util.HashMap<>();

    @Nullable
    private BlockPos bedPos = null;   // null = no claimed bed yet
    /**
     * Every mimic starts with 4 splash potions. This count is separate from the inventory.
     */
    private int splashPotionCount = 4;

    private final MimicInventory inventory = new MimicInventory();

    // tool progression steps
    private boolean hasStoneTools = false;
    // which gear items this individual has crafted
    private final java.util.Set<Item> craftedGear = new java.util.HashSet<>();
    // building-block stockpile
    private final java.util.Map<Item, Integer> buildingBlocks = new java.util.HashMap<>();

    private boolean debugCreative = false;

    private int level = 1;


    /** Stone-type building material on hand. */
    public int getStoneCount() {
        // In debug creative mode the count is fixed high and consumeStone and consumeDirt take
        // nothing, so building never runs short.
        if (debugCreative) return 100000;
        return inventory.count(Items.f_42594_) + inventory.count(Items.f_41905_)
                + inventory.count(Items.f_42018_) + inventory.count(Items.f_151035_) + inventory.count(Items.f_151020_)
                + inventory.count(Items.f_41856_) + inventory.count(Items.f_41993_);
    }

    /**
     * Dump surplus items into a storage container near home, making a chest when none is found.
     * A reserve of each kept item stays on hand, and building materials stay in the pack
     * until the house has reached their tier.
     */
    public void storeAllMineralsInChest() {
        // Runs on the server only.
        if (!(this.m_9236_() instanceof ServerLevel sLevel)) return;
        BlockPos home = this.getHousePos();
        // A mimic without a house stores nothing.
        if (home == null) return;

        // ---- find - or build - a storage container near home ----
        net.minecraft.world.Container chest = null;
        // The search box runs from -12 to 12 in x and z and from -2 to 6 in y, 25 by 9 by 25
        // positions, and the first container found is used.
        for (BlockPos p : BlockPos.m_121940_(
                home.m_7918_(-12, -2, -12), home.m_7918_(12, 6, 12))) {
            net.minecraft.world.Container c = BuilderHelpers.storageAt(sLevel, p);
            if (c != null) {
                chest = c;
                break;
            }
        }
        if (chest == null) {
            chest = placeOwnChest(sLevel, home);
        }
        // Placing a chest can fail. Then nothing is stored this time.
        if (chest == null) return;

        Map<Item, Integer> keep = new HashMap<>();
        keep.put(Items.f_42594_, 16);
        keep.put(Items.f_42413_, 8);
        keep.put(Items.f_42414_, 8);
        keep.put(Items.f_42416_, 4);
        keep.put(Items.f_41837_, 8);
        // tier materials stay in pocket until the house has reached that tier
        int houseTierNow = this.getHouseTier();
        // These budgets are shared across all matching stacks in slot order, so earlier slots get
        // their hold first. Once the house reaches the tier the budget is 0 and those materials
        // are stored like anything else.
        int woodBudget = houseTierNow < HouseTier.WOOD.level ? 256 : 0;   // wood kept
        int stoneBudget = houseTierNow < HouseTier.STONE.level ? 640 : 0; // stone-tier stuff kept
        // and a stack of every tier-chain item and ore product
        if (this.m_9236_() instanceof ServerLevel sl) {
            // Merging with max raises an item already in the keep map to at least 64 and never
            // lowers a larger reserve.
            for (Item it : ModCompat.tierChainItems(sl)) keep.merge(it, 64, Math::max);
            for (Item p : ModCompat.oreProducts(sl)) keep.merge(p, 64, Math::max);
        }

        MimicInventory inv = this.getInventory();
        if (inv == null) return;
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack stack = inv.m_8020_(i);
            // Empty slots are skipped before any reserve is worked out.
            if (stack.m_41619_()) continue;
            if (stack.m_41763_()) continue;        // never store damageable items
            if (stack.m_204117_(ItemTags.f_13180_)) continue; // saplings are never stored
            int reserve = keep.getOrDefault(stack.m_41720_(), 0);
            if (woodBudget > 0 && (stack.m_204117_(ItemTags.f_13182_)
                    || stack.m_204117_(ItemTags.f_13168_))) {
                int per = stack.m_204117_(ItemTags.f_13182_) ? 4 : 1;
                // Each item in the first tag counts 4 toward the wood budget, others count 1, and
                // hold rounds up. With a budget of 6 and per 4, hold is (6+3)/4 = 2, the budget
                // drops by 8 to -2, and no later wood stack is held back.
                int hold = Math.min(stack.m_41613_(), (woodBudget + per - 1) / per);
                woodBudget -= hold * per;
                // Taking the max keeps whichever reserve is larger, the fixed keep amount or the
                // tier hold, so neither rule can lower the other.
                reserve = Math.max(reserve, hold);
            } else if (stoneBudget > 0 && (stack.m_150930_(Items.f_42594_)
                    || stack.m_150930_(Items.f_41905_) || stack.m_150930_(Items.f_42018_)
                    || stack.m_150930_(Items.f_151035_) || stack.m_150930_(Items.f_151020_)
                    || stack.m_150930_(Items.f_41856_) || stack.m_150930_(Items.f_41993_))) {
                // Stone items count 1 each against the shared 640 budget. With 700 spread over
                // slots of 64, the first ten slots are held in full and the eleventh holds none.
                int hold = Math.min(stack.m_41613_(), stoneBudget);
                stoneBudget -= hold;
                reserve = Math.max(reserve, hold);
            }
            int surplus = stack.m_41613_() - reserve;
            // Stacks at or under their reserve stay entirely in the pack.
            if (surplus <= 0) continue;

            // toStore is a separate stack of the surplus size that the chest loop drains. Whatever
            // is left in it afterwards did not fit, which is how stored is worked out below.
            ItemStack toStore = stack.m_255036_(surplus);
            // Transfer into chest
            for (int cs = 0; cs < chest.m_6643_() && !toStore.m_41619_(); cs++) {
                ItemStack slot = chest.m_8020_(cs);
                if (slot.m_41619_()) {
                    // The chest gets a copy before toStore is zeroed, so the stack put in the
                    // chest is not the one being cleared.
                    chest.m_6836_(cs, toStore.m_41777_());
                    toStore.m_41764_(0);
                } else if (ItemStack.m_150942_(slot, toStore) && slot.m_41613_() < slot.m_41741_()) {
                    int room = slot.m_41741_() - slot.m_41613_();
                    int take = Math.min(room, toStore.m_41613_());
                    slot.m_41769_(take);
                    chest.m_6836_(cs, slot);
                    toStore.m_41774_(take);
                }
            }
            // Remove whatever was stored from inventory.
            int stored = surplus - toStore.m_41613_();
            if (stored > 0) stack.m_41774_(stored);
            inv.m_6836_(i, stack.m_41619_() ? ItemStack.f_41583_ : stack);
        }
        // Tools are fetched after storing so pack slots freed by the transfer can take them.
        retrieveToolsFromChest(chest);
        // The chest is marked changed once, after every insert and removal above.
        chest.m_6596_();
    }

    /**
     * No container near home: obtain a chest and place it on open ground near home.
     * Returns the new chest, or null, in which case the caller tries again later.
     */
    private net.minecraft.world.Container placeOwnChest(ServerLevel level, BlockPos home) {
        // The chest item must be provided first, and without it no placement is tried.
        if (!BuildProvisioner.provideOne(this, level, Items.f_42009_,
                BuildProvisioner.tableInReach(level, home, 10))) return null;
        // Rings 1 to 4 in each of the four horizontal directions give 16 candidates, nearest ring
        // first.
        for (int r = 1; r <= 4; r++) {
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos at = home.m_5484_(d, r).m_7494_();
                int gy = BuilderHelpers.solidGroundY(level, at.m_123341_(), at.m_123343_());
                BlockPos spot = new BlockPos(at.m_123341_(), gy + 1, at.m_123343_());
                if (!level.m_46749_(spot) || !level.m_8055_(spot).m_60795_()) continue;
                if (!level.m_8055_(spot.m_7495_()).m_60783_(
                        level, spot.m_7495_(), Direction.UP)) continue;
                // A spot inside any building known to the atlas is passed over, so the chest never
                // lands inside a house.
                if (BuildingAtlas.get(level).containing(level, spot) != null) continue;
                level.m_7731_(spot, Blocks.f_50087_.m_49966_(), 3);
                if (level.m_7702_(spot) instanceof net.minecraft.world.level.block.entity.ChestBlockEntity made) {
                    com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                            "[PlayerMimic] {} had nowhere to store anything, so it made a chest at {}",
                            this.getLogName(), spot.m_123344_());
                    return made;
                }
            }
        }
        // The chest provided above goes back into the pack so a later call can try to place it
        // again.
        this.getInventory().add(Items.f_42009_, 1); // no spot found - keep the chest for later
        return null;
    }

    /** For each tool kind not carried, take the highest-tier one of that kind out of the chest. */
    private void retrieveToolsFromChest(net.minecraft.world.Container chest) {
        MimicInventory inv = this.getInventory();
        if (inv == null) return;
        for (Class<?> kind : new Class[]{
                net.minecraft.world.item.PickaxeItem.class, net.minecraft.world.item.AxeItem.class,
                net.minecraft.world.item.ShovelItem.class, net.minecraft.world.item.SwordItem.class}) {
            // skip kinds already carried
            boolean have = false;
            for (int i = 0; i < inv.m_6643_() && !have; i++)
                if (kind.isInstance(inv.m_8020_(i).m_41720_())) have = true;
            // Only the main hand counts here, besides the pack.
            if (kind.isInstance(this.m_21205_().m_41720_())) have = true;
            if (have) continue;
            // Items that are not tiered score tier 0. A strict > keeps the earliest slot on ties.
            int best = -1, bestTier = -1;
            for (int cs = 0; cs < chest.m_6643_(); cs++) {
                ItemStack st = chest.m_8020_(cs);
                if (st.m_41619_() || !kind.isInstance(st.m_41720_())) continue;
                int tier = st.m_41720_() instanceof net.minecraft.world.item.TieredItem ti ? ti.m_43314_().m_6604_() : 0;
                if (tier > bestTier) { bestTier = tier; best = cs; }
            }
            if (best < 0) continue;
            ItemStack tool = chest.m_8020_(best);
            ItemStack one = tool.m_41620_(1);
            chest.m_6836_(best, tool.m_41619_() ? ItemStack.f_41583_ : tool);
            // The add hands back what did not fit. Anything left means the pack had no room.
            if (inv.m_19173_(one).m_41619_()) {
                com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                        "[PlayerMimic] {} took its {} back out of the chest", this.getLogName(), one.m_41720_());
            } else {
                // pack full: leave it where it was
                chest.m_6836_(best, one);
            }
        }
    }

    /** Alias for {@link #getMineralCount()}. */
    public int getChestMineralCount() {
        return getMineralCount();
    }

    public void addStone(int n) {
        inventory.add(Items.f_42594_, n);
    }

    public void consumeStone(int n) {
        if (debugCreative) return;
        inventory.consume(Items.f_42594_, n);
    }

    /** All earth items on hand. */
    public int getDirtCount() {
        if (debugCreative) return 100000;
        return inventory.countMatching(s -> com.lannoto.insanitywithothers.common.entity.building.BuildMaterials.isEarthItem(s.m_41720_()));
    }

    public void addDirt(int n) { inventory.add(Items.f_42329_, n); }

    /** Bank a specific earth item as it is. */
    public void addEarth(Item item, int n) { inventory.add(item, n); }

    /** Consumes the preferred earth items first, then any other earth item. */
    public void consumeDirt(int n) {
        if (debugCreative) return;
        // Earth is used in a fixed order: the first item, then the second, then any earth item.
        // For n = 10 with 4 and 3 on hand, it takes 4, then 3, then 3 from other earth items.
        int fromDirt = Math.min(n, inventory.count(Items.f_42329_));
        if (fromDirt > 0) inventory.consume(Items.f_42329_, fromDirt);
        int rem = n - fromDirt;
        if (rem <= 0) return;
        int fromSand = Math.min(rem, inventory.count(Items.f_41830_));
        if (fromSand > 0) inventory.consume(Items.f_41830_, fromSand);
        rem -= fromSand;
        if (rem <= 0) return;
        // Whatever remains after the two preferred items comes from any item the earth check
        // accepts.
        inventory.consumeMatching(s -> com.lannoto.insanitywithothers.common.entity.building.BuildMaterials.isEarthItem(s.m_41720_()), rem);
    }

    /** Number of carried saplings. */
    public int getSaplingCount() {
        return inventory.countMatching(s -> s.m_204117_(ItemTags.f_13180_));
    }

    /** The first carried sapling - null when none. */
    @Nullable
    public Item getFirstSapling() {
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack s = inventory.m_8020_(i);
            if (!s.m_41619_() && s.m_204117_(ItemTags.f_13180_)) return s.m_41720_();
        }
        return null;
    }

    /** Take one sapling out of the pack. */
    public void consumeSapling(Item sapling) { inventory.consume(sapling, 1); }

    public boolean hasStoneTools() { return hasStoneTools; }
    public void setHasStoneTools(boolean b) { this.hasStoneTools = b; }

    // --- gear & blocks ---------------------------------------------------

    /** Has this individual crafted {@code item} yet? */
    public boolean hasCraftedGear(Item item) { return craftedGear.contains(item); }
    public void markGearCrafted(Item item) { craftedGear.add(item); }

    /** Add to the building-block stockpile. */
    public void addBuildingBlock(Item item, int n) { buildingBlocks.merge(item, n, Integer::sum); }

    public int getBuildingBlock(Item item) { return buildingBlocks.getOrDefault(item, 0); }

    /** true if a pickaxe is held in the main hand or carried. */
    public boolean hasPickaxe() {
        if (this.m_21205_().m_41720_() instanceof net.minecraft.world.item.PickaxeItem) return true;
        MimicInventory inv = this.getInventory();
        if (inv == null) return false;
        for (int i = 0; i < inv.m_6643_(); i++) {
            if (inv.m_8020_(i).m_41720_() instanceof net.minecraft.world.item.PickaxeItem) return true;
        }
        return false;
    }

    /**
     * Some days a mimic would rather mine than build: deterministic per game-day
     * and per mimic, and only while it has a pickaxe.
     */
    public boolean minesRatherThanBuildsToday() {
        if (!hasPickaxe()) return false;
        // A game day is 24000 ticks, so the answer stays fixed for a mimic for a whole day. At
        // time 50000, day is 2.
        long day = this.m_9236_().m_46468_() / 24000L;
        long seed = this.m_20148_().getLeastSignificantBits() * 31L + day;
        // These are shift-and-multiply steps from the MurmurHash3 64-bit finalizer. They spread
        // the UUID and day bits so the low bit changes from day to day.
        seed ^= seed >>> 33; seed *= 0xff51afd7ed558ccdL; seed ^= seed >>> 33;
        // The low bit is 0 on roughly half of all days.
        return (seed & 1L) == 0L;
    }

    /** The best pickaxe owned; never empty. */
    public net.minecraft.world.item.ItemStack getBestPickaxe() {
        // best of the picks, not of everything the mimic happens to be holding
        net.minecraft.world.item.ItemStack scanned =
                bestOwnedOfClass(net.minecraft.world.item.PickaxeItem.class);
        if (!scanned.m_41619_()) return scanned;
        // Fallbacks go by ownership, and crafted gear counts even with no stack left. A new stack
        // is returned, not the owned one.
        if (owns(Items.f_42390_)) return new net.minecraft.world.item.ItemStack(Items.f_42390_);
        if (owns(Items.f_42395_)) return new net.minecraft.world.item.ItemStack(Items.f_42395_);
        if (owns(Items.f_42385_)) return new net.minecraft.world.item.ItemStack(Items.f_42385_);
        if (owns(Items.f_42427_)) return new net.minecraft.world.item.ItemStack(Items.f_42427_);
        // nothing owned: fall back to a default pickaxe
        return new net.minecraft.world.item.ItemStack(Items.f_42422_);
    }

    /** Owned: crafted, held in either hand, or in the pack. */
    private boolean owns(Item item) {
        // Crafted gear counts as owned even if the item is no longer carried.
        if (craftedGear.contains(item)) return true;
        if (this.m_21205_().m_150930_(item) || this.m_21206_().m_150930_(item)) return true;
        return inventory.count(item) > 0;
    }

    /** Has a bow - crafted, carried, or a mod's equivalent (see {@link #ownsKind}). */
    public boolean hasBow() {
        return owns(Items.f_42411_) || ownsKind(net.minecraft.world.item.BowItem.class);
    }

    /** Has a crossbow - crafted, carried, or a mod's equivalent. */
    public boolean hasCrossbow() {
        return owns(Items.f_42717_) || ownsKind(net.minecraft.world.item.CrossbowItem.class);
    }

    /** A bow, crossbow or firearm on hand. */
    public boolean hasRangedWeapon() { return hasBow() || hasCrossbow() || hasFirearm(); }

    /** Carries or wields a firearm (only with Steamatic active). */
    public boolean hasFirearm() {
        if (!com.lannoto.insanitywithothers.common.compat.SteamaticCompat.active()) return false;
        // Only the main hand and the pack are checked, not the off hand.
        if (com.lannoto.insanitywithothers.common.compat.SteamaticCompat.isFirearm(this.m_21205_())) return true;
        for (int i = 0; i < inventory.m_6643_(); i++) {
            if (com.lannoto.insanitywithothers.common.compat.SteamaticCompat.isFirearm(inventory.m_8020_(i))) return true;
        }
        return false;
    }

    /** A ranged weapon with something to shoot: a firearm, or a bow or crossbow
     *  with arrows (or the trait to shoot without them). */
    public boolean canShootSomething() {
        // A firearm is enough alone. A bow or crossbow also needs arrows or the trait to shoot
        // without them.
        return hasFirearm() || ((this.hasBow() || this.hasCrossbow())
                && (this.hasArrows() || this.traitShootsWithoutArrows()));
    }

    /** Fires the arrow, plus a second one with the extra-arrow trait. Damage is
     *  halved without real arrows and doubled by the trait; real arrows are used up. */
    public void looseArrow(ServerLevel level, net.minecraft.world.entity.projectile.Arrow arrow,
                           double dx, double dy, double dz, float velocity, float spread, double baseDamage) {
        // Damage example: base 4.0 with no real arrows and the doubling trait gives 4.0 × 0.5 ×
        // 2.0 = 4.0.
        arrow.m_6686_(dx, dy, dz, velocity, spread);
        double dmg = baseDamage;
        boolean improvised = !this.hasArrows();
        if (improvised) dmg *= 0.5;
        if (this.traitArrowDoubles()) dmg *= 2.0;
        arrow.m_36781_(dmg);
        level.m_7967_(arrow);
        if (this.traitExtraArrow()) {
            net.minecraft.world.entity.projectile.Arrow second =
                    new net.minecraft.world.entity.projectile.Arrow(level, this);
            second.m_6034_(arrow.m_20185_(), arrow.m_20186_(), arrow.m_20189_());
            // The second arrow starts at the first arrow's position with twice the spread and the
            // same damage.
            second.m_6686_(dx, dy, dz, velocity, spread * 2.0f);
            second.m_36781_(dmg);
            level.m_7967_(second);
            // With real arrows the extra shot uses its own arrow, so a double shot takes two.
            // Improvised shots take none.
            if (!improvised) this.consumeArrow();
        }
        if (!improvised) this.consumeArrow();
    }

    /** Has a shield - crafted, carried, or a mod's equivalent. */
    public boolean hasShield() {
        return owns(Items.f_42740_) || ownsKind(net.minecraft.world.item.ShieldItem.class);
    }

    /** Crafted, held or carried gear of the given item class. */
    private boolean ownsKind(Class<?> kind) {
        for (net.minecraft.world.item.Item made : craftedGear)
            if (kind.isInstance(made)) return true;
        if (kind.isInstance(this.m_21205_().m_41720_())
                || kind.isInstance(this.m_21206_().m_41720_())) return true;
        if (inventory == null) return false;
        for (int i = 0; i < inventory.m_6643_(); i++)
            if (kind.isInstance(inventory.m_8020_(i).m_41720_())) return true;
        return false;
    }

    /** The held or carried shield with the highest max durability, or a new shield if none. */
    public net.minecraft.world.item.ItemStack getBestShield() {
        net.minecraft.world.item.ItemStack best = net.minecraft.world.item.ItemStack.f_41583_;
        // Starting at -1 lets any shield qualify, even one with a max durability of 0. Hands are
        // checked first, and a strict > keeps them on ties.
        int bestScore = -1;
        for (net.minecraft.world.item.ItemStack s : new net.minecraft.world.item.ItemStack[]{this.m_21205_(), this.m_21206_()}) {
            if (s.m_41720_() instanceof net.minecraft.world.item.ShieldItem && s.m_41776_() > bestScore) {
                bestScore = s.m_41776_(); best = s.m_41777_();
            }
        }
        if (inventory != null) {
            for (int i = 0; i < inventory.m_6643_(); i++) {
                net.minecraft.world.item.ItemStack s = inventory.m_8020_(i);
                if (s.m_41720_() instanceof net.minecraft.world.item.ShieldItem && s.m_41776_() > bestScore) {
                    bestScore = s.m_41776_(); best = s.m_41777_();
                }
            }
        }
        if (best.m_41619_()) return new net.minecraft.world.item.ItemStack(Items.f_42740_);
        // The result is a single-item copy, never the owned stack.
        best.m_41764_(1);
        return best;
    }

    public boolean hasSplashPotions() { return splashPotionCount > 0; }
    public int getSplashPotionCount()  { return splashPotionCount; }

    /** Count of arrows actually carried. */
    public int getMimicArrowCount() {
        return inventory.count(Items.f_42412_);
    }

    public boolean hasArrows() {
        return getMimicArrowCount() > 0;
    }

    /** Remove one arrow from inventory. */
    public void consumeArrow() {
        inventory.consume(Items.f_42412_, 1);
    }

    /** Add n arrows to inventory. */
    public void addArrows(int n) {
        // Zero or negative amounts are ignored.
        if (n > 0) inventory.add(Items.f_42412_, n);
    }

    /** Consume one splash potion (after use). */
    public void consumeSplashPotion() {
        // The count never goes below zero.
        if (splashPotionCount > 0) splashPotionCount--;
    }

    /** Add splash potions. */
    public void addSplashPotions(int n) {
        splashPotionCount += n;
    }

    /** Best owned sword, or EMPTY. */
    public net.minecraft.world.item.ItemStack getBestSword() {
        net.minecraft.world.item.ItemStack scanned =
                bestOwnedOfClass(net.minecraft.world.item.SwordItem.class);
        if (!scanned.m_41619_()) return scanned;
        if (owns(Items.f_42393_)) return new net.minecraft.world.item.ItemStack(Items.f_42393_);
        if (owns(Items.f_42388_)) return new net.minecraft.world.item.ItemStack(Items.f_42388_);
        if (owns(Items.f_42383_)) return new net.minecraft.world.item.ItemStack(Items.f_42383_);
        if (owns(Items.f_42425_)) return new net.minecraft.world.item.ItemStack(Items.f_42425_);
        if (owns(Items.f_42420_)) return new net.minecraft.world.item.ItemStack(Items.f_42420_);
        // Unlike getBestPickaxe, this can return EMPTY.
        return net.minecraft.world.item.ItemStack.f_41583_;
    }

    /** The highest-scoring held or carried item of the given class, scored by the
     *  mimic's own taste, or EMPTY. */
    private net.minecraft.world.item.ItemStack bestOwnedOfClass(Class<?> toolClass) {
        net.minecraft.world.item.ItemStack best = net.minecraft.world.item.ItemStack.f_41583_;
        // Starting at 0 means an item scoring 0 or less is never picked, and the getBest methods
        // then fall back to the owns checks.
        int bestScore = 0;
        for (net.minecraft.world.item.ItemStack hand
                : new net.minecraft.world.item.ItemStack[]{this.m_21205_(), this.m_21206_()}) {
            if (hand.m_41619_() || !toolClass.isInstance(hand.m_41720_())) continue;
            int s = GearScore.weapon(hand, GearScore.tasteOf(this));
            // A copy is kept so callers cannot change the held or carried stack through the
            // result.
            if (s > bestScore) { bestScore = s; best = hand.m_41777_(); }
        }
        if (inventory != null) {
            for (int i = 0; i < inventory.m_6643_(); i++) {
                net.minecraft.world.item.ItemStack s = inventory.m_8020_(i);
                if (s.m_41619_() || !toolClass.isInstance(s.m_41720_())) continue;
                int sc = GearScore.weapon(s, GearScore.tasteOf(this));
                if (sc > bestScore) { bestScore = sc; best = s.m_41777_(); }
            }
        }
        return best;
    }

    /** Best owned axe, or EMPTY. */
    public net.minecraft.world.item.ItemStack getBestAxe() {
        net.minecraft.world.item.ItemStack scanned =
                bestOwnedOfClass(net.minecraft.world.item.AxeItem.class);
        if (!scanned.m_41619_()) return scanned;
        if (owns(Items.f_42396_)) return new net.minecraft.world.item.ItemStack(Items.f_42396_);
        if (owns(Items.f_42391_)) return new net.minecraft.world.item.ItemStack(Items.f_42391_);
        if (owns(Items.f_42386_)) return new net.minecraft.world.item.ItemStack(Items.f_42386_);
        if (owns(Items.f_42428_)) return new net.minecraft.world.item.ItemStack(Items.f_42428_);
        if (owns(Items.f_42423_)) return new net.minecraft.world.item.ItemStack(Items.f_42423_);
        return net.minecraft.world.item.ItemStack.f_41583_;
    }

    // --- social ---------------------------------------------------------

    public MimicRelations getRelations() {
        return relations;
    }

    public boolean knowsTasteOf(UUID player) { return knowsTasteOf.contains(player); }

    /** @return true if this is a newly learned taste. */
    public boolean learnTasteOf(UUID player) { return knowsTasteOf.add(player); }

    public void forgetTasteOf(UUID player) { knowsTasteOf.remove(player); }

    /**
     * This is the live set, so changes made by callers affect this mimic.
     */
    public java.util.Set<UUID> knownTastes() { return knowsTasteOf; }

    /** Has this item been refused for this player? */
    public boolean hasRefused(UUID player, Item item) {
        java.util.Set<Item> s = refusedGifts.get(player);
        return s != null && s.contains(item);
    }

    public void rememberRefusal(UUID player, Item item) {
        // Each player's refusal set is created on their first refusal.
        refusedGifts.computeIfAbsent(player, u -> new java.util.HashSet<>()).add(item);
    }

    // --- gifts -----------------------------------------------------------

    private Item pendingGiftItem = null;
    private int pendingGiftCount = 0;
    private java.util.UUID pendingGiftFor = null;     // who it's offered to
    private long pendingGiftUntil = 0L;           // game time the offer lapses

    /** How long a gift offer stays open, in ticks. */
    public static final int GIFT_OFFER_TICKS = 2400;

    /**
     * There is a single pending offer, and a new offer replaces any earlier one.
     */
    public void offerGift(java.util.UUID player, Item item, int count) {
        pendingGiftFor = player;
        pendingGiftItem = item;
        pendingGiftCount = count;
        // The offer is valid up to and including this tick. Made at tick 1000, it lapses after
        // tick 3400.
        this.pendingGiftUntil = this.m_9236_().m_46467_() + GIFT_OFFER_TICKS;
    }

    /** A valid, unexpired offer for THIS player. */
    public boolean hasGiftFor(java.util.UUID player) {
        // The item must be set, the player must match, and the offer must not have expired.
        return pendingGiftItem != null && player.equals(pendingGiftFor)
                && this.m_9236_().m_46467_() <= pendingGiftUntil;
    }

    public Item pendingGiftItem() { return pendingGiftItem; }

    public int pendingGiftCount() { return pendingGiftCount; }

    public UUID pendingGiftFor() { return pendingGiftFor; }

    /** Clear the offer and return what it was. */
    public Item lapseGiftOffer() {
        // Returns null when no offer was pending.
        Item was = pendingGiftItem;
        pendingGiftItem = null;
        pendingGiftCount = 0;
        pendingGiftFor = null;
        pendingGiftUntil = 0L;
        return was;
    }

    @Nullable
    public BlockPos getBedPos() { return bedPos; }
    public void setBedPos(@Nullable BlockPos p) { this.bedPos = p; }


    // --- rivals ----------------------------------------------------------

    @Nullable private BlockPos rivalBed = null;
    @Nullable private BlockPos rivalHouse = null;
    @Nullable private java.util.UUID rivalId = null;
    @Nullable private String rivalName = null;

    @Nullable private java.util.UUID homeContestedBy = null;

    private final java.util.List<BlockPos> extraHouses = new java.util.ArrayList<>();

    private static final int WORK_GATE_REFRESH = 100;

    // ---- rival house ----

    @Nullable
    public BlockPos getRivalBed() {
        return rivalBed;
    }

    /** Rival house position, or null. */
    @Nullable
    public BlockPos getRivalHouse() {
        return rivalHouse;
    }

    @Nullable public java.util.UUID getRivalId() { return rivalId; }

    /** This mimic's other houses. */
    public java.util.List<BlockPos> getExtraHouses() { return extraHouses; }

    @Nullable public String getRivalName() { return rivalName; }

}
