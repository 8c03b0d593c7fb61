package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.compat.ModCompat;
import com.lannoto.insanitywithothers.common.entity.Containers;
import com.lannoto.insanitywithothers.common.entity.MimicCrafting;
import com.lannoto.insanitywithothers.common.entity.MimicInventory;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.BuildMaterials;
import com.lannoto.insanitywithothers.common.entity.building.BuildProvisioner;
import com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers;
import com.lannoto.insanitywithothers.common.entity.building.HouseDesign;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionJob;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.FactionRoster;
import com.lannoto.insanitywithothers.common.entity.social.FactionStores;
import com.lannoto.insanitywithothers.common.entity.social.HireOrder;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.social.MimicSpecialty;
import com.lannoto.insanitywithothers.common.entity.social.MimicTradeBonus;
import com.lannoto.insanitywithothers.common.entity.social.MimicXp;
import com.lannoto.insanitywithothers.common.entity.social.ShopOffer;
import com.lannoto.insanitywithothers.common.entity.social.StoreWatch;
import com.lannoto.insanitywithothers.common.entity.social.TownTools;
import com.lannoto.insanitywithothers.common.entity.social.WorkHours;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Path;

/**
 * Farmer behaviour: gets seed (chest, town store, foraging, or a handed-out packet), tills and sows a
 * plot (the hire zone, the croft's garden, a remembered field or a fresh spot near the house),
 * bone-meals and harvests mature crops, and moves produce into the employer's chest.
 */
public class FarmCropsGoal extends Goal {

    private final PlayerMimic npc;

    // Farm geometry
    private static final int FARM_SIZE = 5;
    private static final int TILL_INTERVAL = 15;   // base work ticks per field action
    private static final int FARM_COOLDOWN = 1200; // ticks before farm work is considered again after a run
    private static final int FARM_COOLDOWN_HIRED = 60; // shorter cooldown for a farmer on a FARM hire order
    private static final int SEARCH_RADIUS = 20;

    private enum Phase { FIND_SPOT, FORAGE, FILL_WATER, TILL, PLANT, HARVEST, FETCH_SEED, DEPOSIT, BONEMEAL, TEND }
    private Phase phase = Phase.FIND_SPOT;

    private BlockPos farmCorner = null;
    private int farmW = FARM_SIZE;
    private int farmD = FARM_SIZE;
    private BlockPos waterTarget = null;
    private List<BlockPos> actionQueue = new ArrayList<>();

    private int actionTimer = 0;
    private int cooldown = 0;

    private static final int TEND_RECHECK = 40; // ticks between re-checks while tending a quiet farm
    private int tendTimer = 0;
    private static final int TEND_MAX_HOLD = 6000; // longest the goal keeps tending without work
    private int tendHeld = 0;

    // Ticks to wait after a failed attempt to grind bones into bone meal.
    private static final int GRIND_BACKOFF = 100;
    private int grindWait = 0;

    public FarmCropsGoal(PlayerMimic npc) {
        this.npc = npc;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /**
     * Start gate. Checks run in order, so an early false return leaves the cooldown untouched.
     * With the debug farm flag every gate is skipped, the cooldown included.
     */
    @Override
    public boolean m_8036_() {
        boolean hiredFarm = onFarmOrder();
        // A FARM order also counts as a gather order, so a farm hand passes the house check
        // without owning a house.
        boolean hiredGather = hiredFarm || (npc.isHired() && npc.getHireOrder() == HireOrder.GATHER);
        // The debug farm flag skips all of these gates.
        if (!npc.isDebugFarm()) {
            if (npc.isCaptive()) return false;
            if (!npc.workAllowed(4)) return false;
            if (npc.isAwayForTimber() && !hiredFarm) return false;
            if (cooldown > 0) {
                cooldown--;
                return false;
            }
            if (!npc.hasHouse() && !hiredGather) return false;
            if (npc.isBuildingHouse() && !hiredFarm) {
                return false; // the own house comes first unless ordered to farm
            }
            // Farming is a daytime trade.
            if (npc.m_9236_() instanceof ServerLevel sl && isNight(sl)) {
                return false;
            }
            // Stay away from a field more than 64 blocks off unless ordered to farm.
            BlockPos field = npc.getFieldPos() != null ? npc.getFieldPos() : farmCorner;
            // This is a squared distance, so 64 * 64 means 64 blocks. A remembered field takes
            // precedence over the current plot.
            if (!hiredFarm && field != null
                    && npc.m_20183_().m_123331_(field) > 64 * 64) return false;
        }

        // A hired farmer takes the hire zone, the croft or a remembered field but never searches
        // for a new plot here, because allowSearch is false.
        if (hiredFarm && farmCorner == null) {
            resolveFarmCorner(false, true);
        }
        if (pickJob(hiredFarm, hiredGather)) return true;
        // No work, but a hired farmer with a field stands watch over it.
        if (hiredFarm && farmCorner != null) {
            phase = Phase.TEND;
            actionQueue.clear();
            if (!nearField()) actionQueue.add(fieldCentre());
            return true;
        }
        return false;
    }

    // Choose and queue the next job; returns true iff something was queued.
    private boolean pickJob(boolean hiredFarm, boolean hiredGather) {
        // Harvest is checked before hoe and seed because doHarvest needs neither. It replants from
        // the seeds it has just got back.
        if (farmCorner != null && hasMatureCrops()) {
            phase = Phase.HARVEST;
            buildHarvestQueue();
            return !actionQueue.isEmpty();
        }
        if (hiredFarm) {
            // Grinding runs before the bone-meal check, so meal ground now can be used in the same
            // pass.
            grindBones();
        }
        if (farmCorner != null && hiredFarm && hasBoneMeal()) {
            buildBonemealQueue();
            if (!actionQueue.isEmpty()) {
                phase = Phase.BONEMEAL;
                // Cleared so that doBonemeal does not log its grass-feeding messages for field
                // crops.
                phaseIsGrowingGrass = false;
                return true;
            }
        }
        // A hired farmer away from his field walks back to it first.
        if (farmCorner != null && hiredFarm && !nearField()) {
            phase = Phase.TEND;
            actionQueue.clear();
            actionQueue.add(fieldCentre());
            return true;
        }
        // A hired farmer only looks for a hoe in the marked chest. Town stores, the smith and
        // crafting are reserved for NPCs that are not on a FARM order.
        if (!hasHoe() && hiredFarm) {
            BlockPos supply = supplyChest();
            if (supply != null && chestHasHoe(supply)) {
                phase = Phase.FETCH_SEED;
                actionQueue.clear();
                actionQueue.add(supply.m_7949_());
                return true;
            }
        }
        if (!hasHoe()) {
            if (hiredFarm) gripe("chat.insanitywithothers.farm.no_hoe");
            if (hiredFarm || !(npc.m_9236_() instanceof ServerLevel sl)) {
                whyNot("it has no hoe");
                return false;
            }
            // Town store first, then the smith, then crafting one.
            BlockPos store = townStore(sl, i -> i instanceof net.minecraft.world.item.HoeItem);
            if (store != null) {
                phase = Phase.FETCH_SEED;
                actionQueue.clear();
                actionQueue.add(store.m_7949_());
                return true;
            }
            if (TownTools.waitForSmith(npc, TownTools.Kind.HOE)) {
                whyNot("it has no hoe — waiting for the smith to forge one");
                return false;
            }
            if (!craftHoe(sl)) {
                // Fetch cobblestone or logs for a hoe from a town store, rate-limited.
                BlockPos mats = npc.f_19797_ >= matsTryAt ? townStore(sl, i ->
                        i == Items.f_42594_
                                || i.m_204114_().m_203656_(net.minecraft.tags.ItemTags.f_13182_))
                        : null;
                if (mats != null) {
                    // Store trips for hoe materials wait 2400 ticks between tries, measured
                    // against the NPC's own tick count.
                    matsTryAt = npc.f_19797_ + 2_400;
                    phase = Phase.FETCH_SEED;
                    actionQueue.clear();
                    actionQueue.add(mats.m_7949_());
                    return true;
                }
                whyNot("it has no hoe and nothing to make one with");
                return false;
            }
        }
        // This is reached only with a hoe in hand or pack, either already held or just crafted.
        TownTools.gotOne(npc, TownTools.Kind.HOE);
        // A hired farmer restocks seed, bone meal or bones from the marked chest.
        if (hiredFarm && (!hasSeeds() || (!hasBoneMeal() && farmCorner != null))) {
            BlockPos supply = supplyChest();
            if (supply != null && (chestHasSeed(supply) || chestHasBoneMeal(supply) || chestHas(supply, Items.f_42500_))) {
                phase = Phase.FETCH_SEED;
                actionQueue.clear();
                actionQueue.add(supply.m_7949_());
                return true;
            }
        }
        // Produce stays in the pack until it is full, and only then is a deposit trip made.
        if (hiredFarm && npc.getInventory() != null && npc.getInventory().isFull()) {
            BlockPos out = outputChest();
            if (out != null) {
                phase = Phase.DEPOSIT;
                actionQueue.clear();
                actionQueue.add(out.m_7949_());
                return true;
            }
        }
        // A hired farmer with an empty supply chest complains to the employer.
        if (!hasSeeds() && hiredFarm && supplyChest() != null) {
            gripe(hasHoe() ? "chat.insanitywithothers.farm.no_seed"
                    : "chat.insanitywithothers.farm.no_hoe");
            return false;
        }
        if (!hasSeeds()) {
            // Seed from a town store, then foraging, then growing grass, then a seed packet.
            if (!hiredFarm && npc.m_9236_() instanceof ServerLevel sl) {
                BlockPos store = townStore(sl, i -> {
                    for (Item seed : seedItems()) if (seed == i) return true;
                    return false;
                });
                if (store != null) {
                    phase = Phase.FETCH_SEED;
                    actionQueue.clear();
                    actionQueue.add(store.m_7949_());
                    return true;
                }
            }
            // The phase is set before the queue is built. growGrass may replace both the phase and
            // the queue.
            phase = Phase.FORAGE;
            buildForageQueue();
            if (actionQueue.isEmpty() && npc.m_9236_() instanceof ServerLevel gl && growGrass(gl)) {
                return true;
            }
            // seedPacket never queues anything; it hands seed straight to the NPC. This pass still
            // returns false, and the next pass sows.
            if (actionQueue.isEmpty() && npc.m_9236_() instanceof ServerLevel sl2) {
                seedPacket(sl2);
            }
            if (actionQueue.isEmpty()) {
                whyNot("it has no seeds, no tall grass to forage and no bone meal to grow any");
            }
            return !actionQueue.isEmpty();
        }
        // Fill an empty bucket so the field centre can be watered.
        if (hasEmptyBucket() && !hasWaterBucket()) {
            BlockPos water = findWater();
            if (water != null) {
                waterTarget = water;
                phase = Phase.FILL_WATER;
                actionQueue.clear();
                actionQueue.add(water.m_7949_());
                return true;
            }
        }

        if (farmCorner == null) {
            resolveFarmCorner(true, hiredGather);
            if (farmCorner == null) {
                whyNot("it found no ground for a field near home (best plot: "
                        + fieldBest + "/" + farmW * farmD + " open cells)");
                // Waits 600 start-gate checks before searching again.
                cooldown = 600;
                return false;
            }
        }

        // The till queue is trimmed to the seed count, and seed is held here. An empty queue
        // therefore means no open cell, and planting takes over.
        phase = Phase.TILL;
        buildTillQueue();
        if (actionQueue.isEmpty()) {
            // Field already tilled; go plant
            phase = Phase.PLANT;
            buildPlantQueue();
        }
        if (actionQueue.isEmpty()) {
            whyNot("its field at " + farmCorner.m_123344_() + " is all sown — waiting for it to ripen");
        }
        return !actionQueue.isEmpty();
    }

    // Pick the plot: the hire zone, the croft's garden, a remembered field still worth working, or
    // (only when allowSearch) a fresh spot near the house.
    private void resolveFarmCorner(boolean allowSearch, boolean hiredGather) {
        // Only a gather or farm hire uses the marked zone. The second corner defaults to the
        // marker, which gives a 1x1 zone that clampFarmSize widens to 3x3.
        BlockPos zoneA = hiredGather ? npc.getHireBuildMarker() : null;
        if (zoneA != null && npc.m_9236_() instanceof ServerLevel sl) {
            BlockPos zoneB = npc.getHireAreaMax() != null ? npc.getHireAreaMax() : zoneA;
            int minX = Math.min(zoneA.m_123341_(), zoneB.m_123341_());
            int minZ = Math.min(zoneA.m_123343_(), zoneB.m_123343_());
            farmW = clampFarmSize(Math.abs(zoneA.m_123341_() - zoneB.m_123341_()) + 1);
            farmD = clampFarmSize(Math.abs(zoneA.m_123343_() - zoneB.m_123343_()) + 1);
            // The heightmap gives the free cell above the surface, and the corner is the block
            // under it.
            BlockPos surface = sl.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    new BlockPos(minX, 0, minZ));
            farmCorner = surface.m_7495_();
        } else if (npc.getCroftPos() != null) {
            // Taking 2 off the garden span and offsetting by 1 leaves a one-block border. For
            // example, a 9 by 7 garden gives a 7 by 5 plot that starts one block in.
            int[] span = HouseDesign.gardenSpan(Math.max(0, npc.getHouseScale()));
            farmW = clampFarmSize(span[0] - 2);
            farmD = clampFarmSize(span[1] - 2);
            farmCorner = npc.getCroftPos().m_7918_(1, 0, 1);
        } else if (npc.getFieldPos() != null && stillMyField(npc.getFieldPos())) {
            farmW = FARM_SIZE;
            farmD = FARM_SIZE;
            farmCorner = npc.getFieldPos();
        } else if (allowSearch) {
            farmW = FARM_SIZE;
            farmD = FARM_SIZE;
            farmCorner = findFarmSpot();
            npc.setFieldPos(farmCorner); // remember the new field
        }
    }

    /**
     * Whether the remembered field is still usable: within 25 blocks of home, loaded, and at least
     * half of its cells farmland or open grass/dirt. An unusable field is forgotten.
     */
    private boolean stillMyField(BlockPos corner) {
        // Only the fixed 5 by 5 layout is checked, whatever size the plot had. At least 13 of the
        // 25 cells must pass.
        BlockPos home = npc.getHousePos() != null ? npc.getHousePos() : npc.m_20183_();
        if (Math.abs(corner.m_123341_() - home.m_123341_()) > 25
                || Math.abs(corner.m_123343_() - home.m_123343_()) > 25
                || !npc.m_9236_().m_46749_(corner)) {
            return false;
        }
        int ok = 0;
        for (int x = 0; x < FARM_SIZE; x++) {
            for (int z = 0; z < FARM_SIZE; z++) {
                BlockPos g = corner.m_7918_(x, 0, z);
                net.minecraft.world.level.block.state.BlockState st = npc.m_9236_().m_8055_(g);
                net.minecraft.world.level.block.state.BlockState over =
                        npc.m_9236_().m_8055_(g.m_7494_());
                if (st.m_60713_(Blocks.f_50093_)
                        || ((st.m_60713_(Blocks.f_50440_) || st.m_60713_(Blocks.f_50493_)) && openAbove(over))) {
                    ok++;
                }
            }
        }
        if (ok * 2 >= FARM_SIZE * FARM_SIZE) {
            return true;
        }
        npc.setFieldPos(null);
        return false;
    }

    /** Keeps a plot side between 3 and 24 blocks. */
    private static int clampFarmSize(int size) {
        return Math.max(3, Math.min(size, 24));
    }

    private boolean hasEmptyBucket() {
        MimicInventory inv = npc.getInventory();
        return inv != null && inv.count(Items.f_42446_) > 0;
    }

    private boolean hasWaterBucket() {
        MimicInventory inv = npc.getInventory();
        return inv != null && inv.count(Items.f_42447_) > 0;
    }

    // Nearest water source block near the house (within 20 blocks).
    private BlockPos findWater() {
        // Scans a 41 by 8 by 41 box, from 4 below to 3 above, and keeps the closest match by
        // squared distance.
        BlockPos origin = npc.getHousePos() != null ? npc.getHousePos() : npc.m_20183_();
        int r = 20;
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (BlockPos p : BlockPos.m_121940_(origin.m_7918_(-r, -4, -r), origin.m_7918_(r, 3, r))) {
            net.minecraft.world.level.block.state.BlockState st = npc.m_9236_().m_8055_(p);
            if (st.m_60734_() == Blocks.f_49990_ && st.m_60819_().m_76170_()) {
                double d = origin.m_123331_(p);
                if (d < bestD) { bestD = d; best = p.m_7949_(); }
            }
        }
        return best;
    }

    private boolean hasHoe() {
        if (npc.m_21205_().m_41720_() instanceof net.minecraft.world.item.HoeItem) return true;
        MimicInventory inv = npc.getInventory();
        if (inv == null) return false;
        for (int i = 0; i < inv.m_6643_(); i++) {
            if (inv.m_8020_(i).m_41720_() instanceof net.minecraft.world.item.HoeItem) return true;
        }
        return false;
    }

    /**
     * The three tables are parallel: entry i of the seeds, crop blocks and foods describes one
     * crop. Two items appear in both the seed and food lists, so for those crops the seed is also
     * the harvest.
     */
    private static final Item[] VANILLA_SEED_ITEMS = {
            Items.f_42404_, Items.f_42619_, Items.f_42620_, Items.f_42733_,
            Items.f_42578_, Items.f_42577_ };
    private static final Block[] VANILLA_SEED_CROPS = {
            Blocks.f_50092_, Blocks.f_50249_, Blocks.f_50250_, Blocks.f_50444_,
            Blocks.f_50190_, Blocks.f_50189_ };
    private static final Item[] VANILLA_SEED_FOODS = {
            Items.f_42405_, Items.f_42619_, Items.f_42620_, Items.f_42732_,
            Items.f_42575_, Items.f_42046_ };

    // Plantable kinds and their food harvests: vanilla plus crops registered through ModCompat,
    // appended after the vanilla entries.
    private static Item[] seedItems = VANILLA_SEED_ITEMS;
    private static Block[] seedCrops = VANILLA_SEED_CROPS;
    private static Item[] seedFoods = VANILLA_SEED_FOODS;
    /**
     * -1 never equals a list size, so the first lookup always builds the tables.
     */
    private static int cachedModded = -1;

    private static final int KEEP_SEED = 64; // most seed taken from a chest, and the float kept when depositing
    private static final int FIELD_LEASH = 8;
    private static final int GRIPE_EVERY = 200;

    /** Rebuild the crop tables only when the number of registered modded crops has changed. */
    private static void refreshTables() {
        java.util.List<ModCompat.Crop> extra = ModCompat.crops();
        // The rebuild is keyed on the count alone, so a change of entries that keeps the same
        // count keeps the old tables.
        if (cachedModded == extra.size()) return;
        cachedModded = extra.size();
        int n = VANILLA_SEED_ITEMS.length + extra.size();
        Item[] si = new Item[n];
        Block[] sc = new Block[n];
        Item[] sf = new Item[n];
        System.arraycopy(VANILLA_SEED_ITEMS, 0, si, 0, VANILLA_SEED_ITEMS.length);
        System.arraycopy(VANILLA_SEED_CROPS, 0, sc, 0, VANILLA_SEED_CROPS.length);
        System.arraycopy(VANILLA_SEED_FOODS, 0, sf, 0, VANILLA_SEED_FOODS.length);
        for (int i = 0; i < extra.size(); i++) {
            ModCompat.Crop c = extra.get(i);
            si[VANILLA_SEED_ITEMS.length + i] = c.seed();
            sc[VANILLA_SEED_ITEMS.length + i] = c.crop();
            sf[VANILLA_SEED_ITEMS.length + i] = c.food();
        }
        seedItems = si;
        seedCrops = sc;
        seedFoods = sf;
    }

    public static Item[] seedItems() { refreshTables(); return seedItems; }
    public static Block[] seedCrops() { refreshTables(); return seedCrops; }
    private static Item[] seedFoods() { refreshTables(); return seedFoods; }

    /** Melon, pumpkin, or a registered modded stem fruit. */
    public static boolean isStemFruit(Block b) {
        return b == Blocks.f_50186_ || b == Blocks.f_50133_ || ModCompat.isRegisteredStemFruit(b);
    }

    /** Index of the crop block in the crop table, or -1. */
    private static int cropIndex(Block crop) {
        Block[] all = seedCrops();
        for (int i = 0; i < all.length; i++) if (all[i] == crop) return i;
        return -1;
    }

    /** The crop most represented among the four horizontal neighbours, or null. */
    private static Block neighbourCrop(ServerLevel level, BlockPos pos) {
        // Ties go to the crop listed first, because only a strictly higher count replaces the
        // leader.
        int[] counts = new int[seedCrops().length];
        for (Direction d : Direction.Plane.HORIZONTAL) {
            int i = cropIndex(level.m_8055_(pos.m_121945_(d)).m_60734_());
            if (i >= 0) counts[i]++;
        }
        int best = -1;
        int bestCount = 0;
        for (int i = 0; i < counts.length; i++) if (counts[i] > bestCount) { bestCount = counts[i]; best = i; }
        return best < 0 ? null : seedCrops()[best];
    }

    /** The FARM order's supply or output chest, falling back to the other one; null if none is present. */
    private BlockPos supplyChest() { return employerChest(true); }
    private BlockPos outputChest() { return employerChest(false); }
    private BlockPos employerChest(boolean supply) {
        if (npc.isHired() && npc.getHireOrder() == HireOrder.FARM) {
            BlockPos first = supply ? npc.getHireSupplyChest() : npc.getHireOutputChest();
            BlockPos second = supply ? npc.getHireOutputChest() : npc.getHireSupplyChest();
            BlockPos at = first != null ? first : second;
            return at != null && npc.m_9236_() instanceof ServerLevel sl
                    && Containers.present(sl, at) ? at : null;
        }
        return null;
    }

    /** True if the field chest holds a hoe the farmer could take. */
    private boolean chestHasHoe(BlockPos at) {
        if (npc.m_9236_() instanceof ServerLevel sl) {
            Container c = Containers.at(sl, at);
            if (c == null) return false;
            for (int i = 0; i < c.m_6643_(); i++) {
                if (c.m_8020_(i).m_41720_() instanceof net.minecraft.world.item.HoeItem) return true;
            }
        }
        return false;
    }

    /** True if the field chest holds any recognised seed. */
    private boolean chestHasSeed(BlockPos at) {
        if (npc.m_9236_() instanceof ServerLevel sl) {
            Container c = Containers.at(sl, at);
            if (c == null) return false;
            for (int i = 0; i < c.m_6643_(); i++) {
                net.minecraft.world.item.ItemStack st = c.m_8020_(i);
                if (st.m_41619_()) continue;
                for (Item seed : seedItems()) if (st.m_150930_(seed)) return true;
            }
        }
        return false;
    }

    /** Take a hoe (or two cobblestone and two logs to make one), bone meal, bones and up to
     *  {@link #KEEP_SEED} seeds from the chest. */
    private void doFetchSeed(net.minecraft.server.level.ServerLevel level, BlockPos at) {
        Container c = Containers.at(level, at);
        if (c == null) { actionQueue.clear(); return; }
        MimicInventory inv = npc.getInventory();
        if (inv == null) { actionQueue.clear(); return; }
        if (!hasHoe()) {
            for (int i = 0; i < c.m_6643_(); i++) {
                net.minecraft.world.item.ItemStack st = c.m_8020_(i);
                if (!(st.m_41720_() instanceof net.minecraft.world.item.HoeItem)) continue;
                // Takes one hoe from the first hoe slot found and stops there, whether or not the
                // pack had room for it.
                if (inv.add(st.m_41720_(), 1) == 0) {
                    st.m_41774_(1); c.m_6596_();
                    IWOMod.LOGGER.info("[Farm] {} took a hoe from the marked chest at {}", npc.getBaseName(), at);
                }
                break;
            }
        }
        // No hoe in the chest: take materials for one.
        if (!hasHoe()) {
            int cobble = 0, logs = 0;
            // Takes at most two of each material, and a stack is drawn from only in part. For
            // example, a stack of 5 logs with 1 already taken gives 1 more.
            for (int i = 0; i < c.m_6643_() && (cobble < 2 || logs < 2); i++) {
                net.minecraft.world.item.ItemStack st = c.m_8020_(i);
                if (st.m_41619_()) continue;
                boolean isCobble = st.m_150930_(Items.f_42594_) && cobble < 2;
                boolean isLog = st.m_204117_(net.minecraft.tags.ItemTags.f_13182_) && logs < 2;
                if (!isCobble && !isLog) continue;
                int want = Math.min(st.m_41613_(), 2 - (isCobble ? cobble : logs));
                int got = want - inv.add(st.m_41720_(), want);
                if (got > 0) {
                    st.m_41774_(got); c.m_6596_();
                    if (isCobble) cobble += got; else logs += got;
                }
            }
            if (cobble + logs > 0) {
                hoeTryAt = 0; // allow a crafting attempt right away
                IWOMod.LOGGER.info("[Farm] {} took {} cobblestone and {} log(s) from {} to make a hoe",
                        npc.getLogName(), cobble, logs, at.m_123344_());
            }
        }
        // Bone meal and bones: one stack of each.
        for (Item want : new Item[]{ Items.f_42499_, Items.f_42500_ }) {
            for (int i = 0; i < c.m_6643_(); i++) {
                net.minecraft.world.item.ItemStack st = c.m_8020_(i);
                if (!st.m_150930_(want)) continue;
                int n = st.m_41613_();
                int left = inv.add(want, n);
                int got = n - left;
                if (got > 0) { st.m_41774_(got); c.m_6596_(); }
                break;
            }
        }
        int taken = 0;
        // The cap covers all seed kinds together. For example, stacks of 40 and 30 give 40 and
        // then 24.
        for (int i = 0; i < c.m_6643_() && taken < KEEP_SEED; i++) {
            net.minecraft.world.item.ItemStack st = c.m_8020_(i);
            if (st.m_41619_()) continue;
            boolean isSeed = false;
            for (Item seed : seedItems()) if (st.m_150930_(seed)) { isSeed = true; break; }
            if (!isSeed) continue;
            int want = Math.min(st.m_41613_(), KEEP_SEED - taken);
            int left = inv.add(st.m_41720_(), want);
            int got = want - left;
            if (got <= 0) break; // inventory full
            st.m_41774_(got); c.m_6596_(); taken += got;
        }
        IWOMod.LOGGER.info("[Farm] {} drew {} seed(s) from the marked chest at {}", npc.getBaseName(), taken, at);
        actionQueue.clear();
        // Returns to FIND_SPOT, so the next start gate picks whatever job the new stock allows.
        phase = Phase.FIND_SPOT;
    }

    /** Put seeds (above a float of {@link #KEEP_SEED} per kind) and crop foods into the chest. */
    private void doDeposit(net.minecraft.server.level.ServerLevel level, BlockPos at) {
        Container c = Containers.at(level, at);
        if (c == null) { actionQueue.clear(); return; }
        MimicInventory inv = npc.getInventory();
        if (inv == null) { actionQueue.clear(); return; }
        int stored = 0;
        // Items that are both seed and food come up twice. On the second pass the recount finds
        // nothing above the float.
        for (Item item : depositable()) {
            int have = inv.count(item);
            if (have <= 0) continue;
            // Each seed kind keeps 64 for sowing, while foods are all handed over. For example,
            // 100 of one seed stores 36 and keeps 64.
            int keep = isSeedItem(item) ? KEEP_SEED : 0;
            int give = have - keep;
            if (give <= 0) continue;
            int placed = putInChest(c, item, give);
            // Only what the chest actually took is removed from the pack.
            if (placed > 0) { inv.consume(item, placed); stored += placed; }
        }
        c.m_6596_();
        IWOMod.LOGGER.info("[Farm] {} stored {} item(s) in the marked chest at {}", npc.getBaseName(), stored, at);
        actionQueue.clear();
        phase = Phase.FIND_SPOT;
    }

    /** True for an item that is one of the recognised seeds. */
    private static boolean isSeedItem(Item item) {
        for (Item seed : seedItems()) if (seed == item) return true;
        return false;
    }

    /** Seeds plus the crops' foods. */
    private static java.util.List<Item> depositable() {
        java.util.List<Item> out = new java.util.ArrayList<>();
        java.util.Collections.addAll(out, seedItems());
        java.util.Collections.addAll(out, seedFoods());
        return out;
    }

    /** Put {@code amount} of {@code item} into the container, filling empty slots and topping up
     *  matching stacks in slot order. Returns the count actually stored. */
    private static int putInChest(Container c, Item item, int amount) {
        int placed = 0;
        for (int i = 0; i < c.m_6643_() && placed < amount; i++) {
            net.minecraft.world.item.ItemStack st = c.m_8020_(i);
            if (st.m_41619_()) {
                // Empty slots get new stacks capped at the item's stack size. Existing stacks are
                // topped up only when they hold the same item.
                int give = Math.min(amount - placed, item.m_41459_());
                c.m_6836_(i, new net.minecraft.world.item.ItemStack(item, give));
                placed += give;
            } else if (st.m_150930_(item) && st.m_41613_() < st.m_41741_()) {
                int give = Math.min(amount - placed, st.m_41741_() - st.m_41613_());
                st.m_41769_(give);
                placed += give;
            }
        }
        return placed;
    }

    /** Centre of the plot, one block above the ground. */
    private BlockPos fieldCentre() {
        // Uses integer halves, so both a 5-wide and a 4-wide plot have their centre at offset 2.
        return farmCorner.m_7918_(farmW / 2, 1, farmD / 2);
    }

    /** Whether the farmer is within 8 blocks of the field centre. */
    private boolean nearField() {
        return farmCorner != null
                && npc.m_20183_().m_123314_(fieldCentre(), FIELD_LEASH);
    }

    /**
     * Stand still facing the field, re-checking for work every {@link #TEND_RECHECK} ticks; walk
     * back to the field when away from it.
     */
    private void tendStanding(ServerLevel level) {
        // Navigation is stopped every tick so the farmer holds still while looking at the field.
        npc.m_21573_().m_26573_();
        if (farmCorner != null) {
            BlockPos c = fieldCentre();
            npc.m_21563_().m_24946_(c.m_123341_() + 0.5, c.m_123342_() + 1.0, c.m_123343_() + 0.5);
        }
        if (++tendTimer < TEND_RECHECK) return;
        tendTimer = 0;
        if (!nearField()) {
            // The walk back goes through the normal tick loop, which heads for the queued centre
            // without swinging.
            if (farmCorner != null) actionQueue.add(fieldCentre());
            return;
        }
        // Reuses the hired job choice. With no job found, the queue is cleared and the standing
        // watch goes on.
        if (pickJob(true, true)) return;
        phase = Phase.TEND;
        actionQueue.clear();
    }

    /** Grind a carried bone into bone meal when none is held; backs off after a failed attempt. */
    private void grindBones() {
        // The backoff counts down once per call to this method, not once per tick.
        if (grindWait > 0) { grindWait--; return; }
        if (hasBoneMeal()) return;
        MimicInventory inv = npc.getInventory();
        if (inv == null || inv.count(Items.f_42500_) <= 0) return;
        if (npc.m_9236_() instanceof ServerLevel sl) {
            if (MimicCrafting.craftChain(inv, sl, Items.f_42499_, 0)) {
                IWOMod.LOGGER.info("[Farm] {} ground a bone into bone meal ({} left, {} meal)",
                        npc.getBaseName(), inv.count(Items.f_42500_), inv.count(Items.f_42499_));
            } else {
                grindWait = GRIND_BACKOFF;
            }
        }
    }

    /** True if the container holds that specific item. */
    private boolean chestHas(BlockPos at, Item item) {
        if (npc.m_9236_() instanceof ServerLevel sl) {
            Container c = Containers.at(sl, at);
            if (c == null) return false;
            for (int i = 0; i < c.m_6643_(); i++) {
                if (c.m_8020_(i).m_150930_(item)) return true;
            }
        }
        return false;
    }

    /** True when the farmer carries any bone meal. */
    private boolean hasBoneMeal() {
        MimicInventory inv = npc.getInventory();
        return inv != null && inv.count(Items.f_42499_) > 0;
    }

    /** True when the field chest holds bone meal. */
    private boolean chestHasBoneMeal(BlockPos at) {
        if (npc.m_9236_() instanceof ServerLevel sl) {
            Container c = Containers.at(sl, at);
            if (c == null) return false;
            for (int i = 0; i < c.m_6643_(); i++) {
                if (c.m_8020_(i).m_150930_(Items.f_42499_)) return true;
            }
        }
        return false;
    }

    /** Scan the farm field for bonemealable crops that can still grow. */
    private void buildBonemealQueue() {
        actionQueue.clear();
        if (farmCorner == null || !(npc.m_9236_() instanceof ServerLevel sl)) return;
        for (int x = 0; x < farmW; x++) {
            for (int z = 0; z < farmD; z++) {
                BlockPos p = farmCorner.m_7918_(x, 1, z);
                net.minecraft.world.level.block.state.BlockState st = sl.m_8055_(p);
                if (st.m_60734_() instanceof BonemealableBlock g && g.m_7370_(sl, p, st, false)) {
                    actionQueue.add(p.m_7949_());
                }
            }
        }
    }

    /** Apply one bone meal at {@code pos}; clears the queue when out of bone meal. */
    private void doBonemeal(ServerLevel level, BlockPos pos) {
        MimicInventory inv = npc.getInventory();
        if (inv == null || inv.count(Items.f_42499_) <= 0) { actionQueue.clear(); return; }
        net.minecraft.world.level.block.state.BlockState st = level.m_8055_(pos);
        if (st.m_60734_() instanceof BonemealableBlock g) {
            // A failed valid-target check spends nothing.
            if (!g.m_7370_(level, pos, st, false)) {
                if (phaseIsGrowingGrass) {
                    IWOMod.LOGGER.info("[Farm] {} cannot feed the grass at {} — something is on it",
                            npc.getLogName(), pos.m_123344_());
                }
                return;
            }
            // When this check fails, the bone meal is kept and the tick loop drops the cell.
            if (!g.m_214167_(level, level.m_213780_(), pos, st)) return;
            g.m_214148_(level, level.m_213780_(), pos, st);
            // One bone meal is consumed after the growth has been applied, whatever the trait and
            // spread branches below then do.
            inv.consume(Items.f_42499_, 1);
            // With this trait the bone meal is spent without the effect being shown.
            if (npc.traitBonemealFails()) return;
            IWOMod.LOGGER.info("[Farm] {} used a pinch of bone meal at {} ({} left)",
                    npc.getBaseName(), pos, inv.count(Items.f_42499_));
            level.m_46796_(2005, pos, 0);
            // The trade bonus spreads the growth to the eight neighbouring cells.
            if (!MimicTradeBonus.bonemealSpreads(MimicTradeBonus.Who.of(npc))) return;
            // Neighbours grow for free: no extra bone meal is consumed, though each neighbour must
            // still pass both checks.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dz == 0) continue;
                    BlockPos p = pos.m_7918_(dx, 0, dz);
                    net.minecraft.world.level.block.state.BlockState n = level.m_8055_(p);
                    if (n.m_60734_() instanceof BonemealableBlock nb
                            && nb.m_7370_(level, p, n, false)
                            && nb.m_214167_(level, level.m_213780_(), p, n)) {
                        nb.m_214148_(level, level.m_213780_(), p, n);
                        level.m_46796_(2005, p, 0);
                    }
                }
            }
        } else if (phaseIsGrowingGrass) {
            IWOMod.LOGGER.info("[Farm] {} found no grass block left at {} to feed",
                    npc.getLogName(), pos.m_123344_());
        }
    }

    private int gripeTimer = 0;

    /** A store of this NPC's faction holding an item matching {@code what}, or {@code null} when
     *  there is none or the NPC does not divide labour. */
    private BlockPos townStore(net.minecraft.server.level.ServerLevel level,
            java.util.function.Predicate<Item> what) {
        // An NPC that does not divide labour never uses town stores.
        if (!npc.dividesLabour()) return null;
        Faction f = FactionManager.get(level).getFactionOf(npc.m_20148_());
        return f == null ? null
                : FactionStores.storeHolding(level, f, what);
    }

    /**
     * Try to craft a stone or wooden hoe, at most once every 1200 ticks. A crafting table counts as
     * available for an NPC that divides labour, or when one is in reach of home or of the NPC.
     */
    private boolean craftHoe(net.minecraft.server.level.ServerLevel level) {
        // hoeTryAt is set before the attempt, so a failed try also waits 1200 ticks. doFetchSeed
        // resets it to 0 after taking materials.
        if (npc.f_19797_ < hoeTryAt) return false;
        hoeTryAt = npc.f_19797_ + 1_200;
        BlockPos home = npc.getHousePos() != null ? npc.getHousePos() : npc.m_20183_();
        // Looks for a crafting table within 12 blocks of home or within 6 blocks of the NPC.
        boolean table = npc.dividesLabour()
                || BuildProvisioner.tableInReach(level, home, 12)
                || BuildProvisioner.tableInReach(
                        level, npc.m_20183_(), 6);
        // The first item in this pair is tried first, and at most one hoe is made.
        for (Item hoe : new Item[]{ Items.f_42429_, Items.f_42424_ }) {
            if (BuildProvisioner.provideOne(npc, level, hoe,
                    table)) {
                npc.stow(new net.minecraft.world.item.ItemStack(hoe));
                IWOMod.LOGGER.info("[Farm] {} made itself a {}", npc.getLogName(),
                        net.minecraft.core.registries.BuiltInRegistries.f_257033_
                                .m_7981_(hoe).m_135815_());
                return true;
            }
        }
        return false;
    }

    /** Earliest tick for the next hoe-crafting attempt. */
    private int hoeTryAt = 0;
    /** Earliest tick for the next trip to a store for hoe materials. */
    private int matsTryAt = 0;

    private void whyNot(String why) {
        // Log why a farmer is idle, at most once every 6000 ticks.
        boolean farmer = npc.getRole() == MimicRole.FARMER
                || FactionRoster.covers(
                        npc, FactionJob.FARMER);
        // lastWhy starts at -100000, so the first report always clears the 6000-tick gap.
        if (farmer && npc.f_19797_ - lastWhy >= 6_000) {
            lastWhy = npc.f_19797_;
            IWOMod.LOGGER.info("[Farm] {} (a farmer) is not farming: {}", npc.getLogName(), why);
        }
    }

    private int lastWhy = -100_000;

    private void gripe(String key) {
        if (!npc.isHired() || npc.getEmployerId() == null) return;
        // The counter only rises on calls that reach this line. The message goes out on calls 1,
        // 201, 401 and so on.
        if (++gripeTimer % GRIPE_EVERY != 1) return;
        if (npc.m_9236_() instanceof ServerLevel sl) {
            net.minecraft.world.entity.player.Player boss = sl.m_46003_(npc.getEmployerId());
            // Nothing is sent when the employer is not in this level.
            if (boss != null) boss.m_5661_(
                    Component.m_237110_(key, npc.getBaseName()), true);
        }
    }

    private boolean hasSeeds() {
        MimicInventory inv = npc.getInventory();
        if (inv == null) return false;
        for (Item seed : seedItems()) {
            if (inv.count(seed) > 0) return true;
        }
        return false;
    }

    /**
     * Continue gate. tendHeld only counts while the tend conditions hold, and short-circuiting
     * stops the count at TEND_MAX_HOLD. After that, the goal continues only while targets are
     * queued.
     */
    @Override
    public boolean m_8045_() {
        // A hired farmer keeps tending while on duty, bounded by TEND_MAX_HOLD.
        if (phase == Phase.TEND && onFarmOrder() && !offDuty() && ++tendHeld < TEND_MAX_HOLD) return true;
        // House building interrupts farm work unless the farmer is on a FARM order.
        return !actionQueue.isEmpty() && (!npc.isBuildingHouse() || onFarmOrder());
    }

    /** Captive, sleeping, fighting, night or bedtime. */
    private boolean offDuty() {
        if (npc.isCaptive() || npc.m_5803_() || npc.m_5448_() != null) return true;
        if (npc.m_9236_() instanceof ServerLevel sl && isNight(sl)) return true;
        return WorkHours.isBedtimeFor(npc);
    }

    /** Whether the NPC is hired with the FARM order. */
    private boolean onFarmOrder() {
        return npc.isHired() && npc.getHireOrder() == HireOrder.FARM;
    }

    /**
     * Counters reset on every start. Resetting tendHeld here is what renews the tending limit.
     */
    @Override
    public void m_8056_() {
        actionTimer = 0;
        tendTimer = 0;
        tendHeld = 0;
        IWOMod.LOGGER.info("[Farm] {} (lvl {}) starts {} on {} block(s) — {} ticks each (base {}, work speed {}%)",
                npc.getBaseName(), npc.getLevel(), phase, actionQueue.size(),
                npc.scaleWorkTicks(TILL_INTERVAL), TILL_INTERVAL,
                Math.round((1.0 / Math.max(0.01, npc.workTimeFactor()) - 1.0) * 100.0));
    }

    /**
     * Stopping always empties the hand. Because the empty stack is not a hoe, equipTool moves a
     * held hoe back into the pack.
     */
    @Override
    public void m_8041_() {
        npc.m_21573_().m_26573_();
        unequipTool((ServerLevel) npc.m_9236_());
        // Under a FARM order work resumes after 60 start-gate checks; otherwise it resumes after
        // 1200.
        cooldown = onFarmOrder() ? FARM_COOLDOWN_HIRED : FARM_COOLDOWN;
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return;

        // TEND with nothing queued is the standing watch. TEND with the centre queued falls
        // through to the walk below.
        if (phase == Phase.TEND && actionQueue.isEmpty()) { tendStanding(level); return; }

        // Stop a sowing or tilling run that has run out of seed or hoe.
        if (!actionQueue.isEmpty()) {
            String missing = phase == Phase.PLANT && !hasSeeds() ? "chat.insanitywithothers.farm.no_seed"
                    : phase == Phase.TILL && !hasHoe() ? "chat.insanitywithothers.farm.no_hoe" : null;
            if (missing != null) {
                IWOMod.LOGGER.info("[Farm] {} stops {} with {} cell(s) left — {}", npc.getBaseName(), phase,
                        actionQueue.size(),
                        missing.endsWith("no_seed") ? "no seed left to sow" : "no hoe to till with");
                actionQueue.clear();
                gripe(missing);
                npc.m_21573_().m_26573_();
                return;
            }
        }

        if (actionQueue.isEmpty()) return;

        BlockPos target = actionQueue.get(0);
        double distSq = npc.m_20183_().m_123331_(target);

        // This is a squared distance, so work starts within about 2.4 blocks.
        if (distSq > 6) {
            npc.m_21563_().m_24946_(target.m_123341_() + 0.5, target.m_123342_() + 0.5, target.m_123343_() + 0.5);
            // The path request is guarded by the navigation state, so an active route is not
            // restarted every tick.
            if (!npc.m_21573_().m_26572_()) {
                npc.m_21573_().m_26519_(target.m_123341_() + 0.5, target.m_123342_(), target.m_123343_() + 0.5, 1.0);
            }
            // Skip a target that has not been approached for WALK_IDLE ticks.
            if (!target.equals(walkTarget)) {
                walkTarget = target; walkBest = distSq; walkIdle = 0;
            } else if (distSq < walkBest - 0.5) {
                walkBest = distSq; walkIdle = 0;
            } else if (++walkIdle > WALK_IDLE) {
                IWOMod.LOGGER.info("[Farm] {} could not get to the {} cell at {} (stuck {} blocks off) — skipping it",
                        npc.getLogName(), phase, target.m_123344_(), (int) Math.sqrt(distSq));
                actionQueue.remove(0);
                walkTarget = null;
                npc.m_21573_().m_26573_();
                // Remember unreachable tufts so foraging does not queue them again.
                if (phase == Phase.FORAGE) {
                    // The set is capped by clearing it entirely once it passes 256 entries.
                    if (unreachableTufts.size() > 256) unreachableTufts.clear();
                    unreachableTufts.add(target.m_7949_());
                }
                // Three unreachable cells in a row near an own-chosen field: give the field up.
                boolean fieldWork = phase == Phase.TILL || phase == Phase.PLANT || phase == Phase.HARVEST;
                // fieldSkips counts the cells skipped since the last target was reached. Only a
                // field the NPC chose itself, within 24 blocks, is abandoned this way.
                if (fieldWork && farmCorner != null
                        && npc.m_20183_().m_123331_(farmCorner) <= 24 * 24
                        && ++fieldSkips >= 3 && !onFarmOrder()
                        && npc.getCroftPos() == null) {
                    IWOMod.LOGGER.info("[Farm] {} cannot reach its field at {} — giving it up and looking for another",
                            npc.getLogName(), farmCorner.m_123344_());
                    // badFields keeps findFarmSpot from choosing any corner within 3 blocks of
                    // this one again.
                    badFields.add(farmCorner.m_7949_());
                    if (farmCorner.equals(npc.getFieldPos())) npc.setFieldPos(null);
                    farmCorner = null;
                    actionQueue.clear();
                    fieldSkips = 0;
                }
            }
            return;
        }
        // Reaching a target ends the walk tracking and breaks the run of unreachable cells.
        walkTarget = null;
        fieldSkips = 0;
        npc.m_21573_().m_26573_();
        npc.m_21563_().m_24946_(target.m_123341_() + 0.5, target.m_123342_() + 0.5, target.m_123343_() + 0.5);

        // For example, a scaled time of 15 and a trait factor of 0.5 give 7.5, which rounds to 8
        // ticks per action. The minimum is 1 tick.
        actionTimer++;
        // Work time scales with the NPC's work speed and its till trait.
        if (actionTimer < Math.max(1, (int) Math.round(npc.scaleWorkTicks(TILL_INTERVAL) * npc.traitTillFactor()))) {
            // Swings on the first tick and every eighth tick after that, but never while tending.
            if (phase != Phase.TEND && (actionTimer == 1 || actionTimer % 8 == 0)) sendSwing(level);
            return;
        }
        actionTimer = 0;

        // Fetch, deposit, foraging and running out of bone meal can clear the queue inside the
        // handler, so the removal afterwards is guarded.
        switch (phase) {
            case FILL_WATER -> doFill(level, target);
            case FORAGE -> doForage(level, target);
            case TILL -> doTill(level, target);
            case PLANT -> doPlant(level, target);
            case HARVEST -> doHarvest(level, target);
            case FETCH_SEED -> doFetchSeed(level, target);
            case DEPOSIT -> doDeposit(level, target);
            case BONEMEAL -> doBonemeal(level, target);
            default -> {}
        }
        // Remove the processed block so the next one becomes index 0
        if (!actionQueue.isEmpty()) actionQueue.remove(0);

        // Advance phase if queue exhausted
        if (actionQueue.isEmpty()) {
            // Finishing TILL builds the plant queue straight away, so sowing follows in the same
            // run. PLANT stays as it is until the next start.
            if (phase == Phase.FILL_WATER) {
                // After filling, go to find spot again
                phase = Phase.FIND_SPOT;
            } else if (phase == Phase.TILL) {
                // Done tilling; plant
                phase = Phase.PLANT;
                buildPlantQueue();
            } else if (phase == Phase.PLANT) {
                IWOMod.LOGGER.info("[PlayerMimic] Farm planted at {}", farmCorner);
            }
        }
    }

    // FILL_WATER — fill an empty bucket at the water source
    private void doFill(ServerLevel level, BlockPos pos) {
        net.minecraft.world.level.block.state.BlockState st = level.m_8055_(pos);
        // The cell is checked again because it may have changed since it was queued. One empty
        // bucket is swapped for one full bucket.
        if (st.m_60734_() == Blocks.f_49990_ && st.m_60819_().m_76170_()) {
            MimicInventory inv = npc.getInventory();
            if (inv == null || inv.count(Items.f_42446_) == 0) return;
            inv.consume(Items.f_42446_, 1);
            inv.add(Items.f_42447_, 1);
            level.m_5594_(null, pos, SoundEvents.f_11781_, SoundSource.BLOCKS, 0.8f, 1.0f);
            IWOMod.LOGGER.info("[PlayerMimic] Filled a water bucket for irrigation at {}", pos);
        }
    }

    // TILL — turn grass or dirt into farmland, wearing the hoe
    private void doTill(ServerLevel level, BlockPos pos) {
        net.minecraft.world.level.block.state.BlockState st = level.m_8055_(pos);
        // Without a hoe the cell is left as it is, and the tick loop still removes it from the
        // queue.
        if (!ensureHoeEquipped(level)) return;

        if (st.m_60713_(Blocks.f_50440_) || st.m_60713_(Blocks.f_50493_)) {
            // Transform in place (simulates right-click hoe) with the tilling sound
            level.m_5594_(null, pos, Blocks.f_50093_.m_49966_()
                            .m_60827_().m_56777_(),
                    SoundSource.BLOCKS, 0.8f, 1.0f);
            level.m_7731_(pos, Blocks.f_50093_.m_49966_(), 3);
            damageHoe();

            // Also break any plant on top
            BlockPos over = pos.m_7494_();
            if (level.m_8055_(over).m_60734_() instanceof net.minecraft.world.level.block.BushBlock) {
                level.m_46961_(over, false);
            }

            // Drop water in centre if we have a bucket
            BlockPos center = farmCorner.m_7918_(farmW / 2, 0, farmD / 2);
            if (pos.equals(center)) {
                MimicInventory inv = npc.getInventory();
                if (inv != null && inv.count(Items.f_42447_) > 0) {
                    inv.consume(Items.f_42447_, 1);
                    inv.add(Items.f_42446_, 1); // return empty bucket to inventory
                    level.m_7731_(center, Blocks.f_49990_.m_49966_(), 3);
                }
            }
            // With this trait the cell is sown in the same stroke (doPlant takes the cell above).
            if (npc.traitTillsAndSows()) doPlant(level, pos.m_7494_());
        }
    }

    // FORAGE — break a tall grass / fern tuft; half the time it yields a wheat seed.
    private void doForage(ServerLevel level, BlockPos pos) {
        net.minecraft.world.level.block.state.BlockState st = level.m_8055_(pos);
        if (!givesSeed(st)) return;
        level.m_5594_(null, pos, st.m_60827_().m_56775_(), SoundSource.BLOCKS, 0.6f, 1.0f);
        level.m_46796_(2001, pos, net.minecraft.world.level.block.Block.m_49956_(st));
        level.m_46961_(pos, false);
        if (npc.m_217043_().m_188501_() < 0.5f) {
            MimicInventory inv = npc.getInventory();
            if (inv != null) inv.add(Items.f_42404_, 1);
        }
        // With this trait a tuft also gives one random other seed or seed crop.
        MimicInventory bag = npc.getInventory();
        if (npc.traitForagesSeed() && bag != null) {
            Item[] extra = { Items.f_42733_, Items.f_42619_, Items.f_42620_,
                             Items.f_42578_, Items.f_42577_ };
            bag.add(extra[npc.m_217043_().m_188503_(extra.length)], 1);
        }
        // Six wheat seeds are enough; stop foraging.
        MimicInventory inv = npc.getInventory();
        if (inv != null && inv.count(Items.f_42404_) >= 6) {
            actionQueue.clear();
        }
    }

    private int outOfSeasonLogged = 0;

    private static final int FORAGE_FAR = 40;     // outer radius of the surface forage sweep
    private static final int SEED_PACKET = 8;     // wheat seeds handed out when there is no other way
    private static final long PACKET_EVERY = 168_000; // ticks between seed packets
    private static final double SELLER_NEAR = 48.0; // range in which a seed seller is looked for

    // PLANT — sow a seed the NPC holds on the farmland below pos
    private void doPlant(ServerLevel level, BlockPos pos) {
        // A trampled cell that turned back to dirt is tilled again.
        BlockPos ground = pos.m_7495_();
        net.minecraft.world.level.block.state.BlockState below = level.m_8055_(ground);
        if (below.m_60713_(Blocks.f_50493_)) {
            level.m_7731_(ground, Blocks.f_50093_.m_49966_(), 3);
            below = level.m_8055_(ground);
            IWOMod.LOGGER.info("[Farm] {} re-tilled a bare cell at {},{},{} — trampled or dried",
                    npc.getBaseName(), ground.m_123341_(),
                    ground.m_123342_(), ground.m_123343_());
        }
        // pos is the cell above the ground; the ground must be tilled and pos empty before a seed
        // goes in.
        if (!below.m_60713_(Blocks.f_50093_)) return;
        if (!level.m_8055_(pos).m_60795_()) return;

        MimicInventory inv = npc.getInventory();
        if (inv == null) return;
        // Collect the held seeds that can grow now and survive here.
        int[] pool = new int[seedItems().length];
        int poolSize = 0;
        int heldButOutOfSeason = 0;
        // A held seed kind enters the pool only if it passes both the season check and the
        // survival check at this cell.
        for (int i = 0; i < seedItems().length; i++) {
            if (inv.count(seedItems()[i]) > 0) {
                if (!ModCompat
                        .canGrowNow(level, pos, seedCrops()[i])) {
                    heldButOutOfSeason++;
                    continue;
                }
                if (seedCrops()[i].m_49966_().m_60710_(level, pos)) pool[poolSize++] = i;
            }
        }
        if (poolSize == 0) {
            // Log the out-of-season case only once per run of misses.
            if (heldButOutOfSeason > 0 && ++outOfSeasonLogged <= 1) {
                IWOMod.LOGGER.info("[Farm] {} holds {} kind(s) of seed but none of them grow in {}"
                        + " — leaving the field tilled until the season turns",
                        npc.getBaseName(), heldButOutOfSeason,
                        ModCompat.seasonName(level));
            }
            return;
        }
        outOfSeasonLogged = 0;
        int pick = -1;
        Block match = neighbourCrop(level, pos); // prefer the neighbours' crop
        if (match != null) {
            int mi = cropIndex(match);
            // The neighbours' crop is used only when it passes the same three tests as the pool.
            if (mi >= 0 && inv.count(seedItems()[mi]) > 0
                    && ModCompat.canGrowNow(level, pos, seedCrops()[mi])
                    && seedCrops()[mi].m_49966_().m_60710_(level, pos)) {
                pick = mi;
            }
        }
        // Otherwise each eligible kind has an equal chance.
        if (pick < 0) pick = pool[npc.m_217043_().m_188503_(poolSize)];
        Item seed = seedItems()[pick];
        Block crop = seedCrops()[pick];
        // The seed is consumed before the hand shows a fresh stack of it, and equipTool moves a
        // held hoe into the pack.
        inv.consume(seed, 1);
        equipTool(level, new net.minecraft.world.item.ItemStack(seed));
        level.m_5594_(null, pos, crop.m_49966_().m_60827_().m_56777_(), SoundSource.BLOCKS, 0.6f, 1.0f);
        level.m_7731_(pos, crop.m_49966_(), 3);
        // With this trait the new crop gets one free growth step.
        if (npc.traitGrowsOnPlanting() && level.m_8055_(pos).m_60734_() instanceof BonemealableBlock g) {
            net.minecraft.world.level.block.state.BlockState st = level.m_8055_(pos);
            if (g.m_7370_(level, pos, st, false)) {
                g.m_214148_(level, level.m_213780_(), pos, st);
                level.m_46796_(2005, pos, 0);
            }
        }
    }

    // HARVEST — harvest a mature crop and replant
    private void doHarvest(ServerLevel level, BlockPos pos) {
        net.minecraft.world.level.block.state.BlockState st = level.m_8055_(pos);
        // Checked again because the cell may have changed since the queue was built.
        if (!isMatureCrop(st)) return;
        // Harvesting counts as completed farmer work.
        MimicXp.completed(npc, MimicRole.FARMER);

        // The result is ignored: harvesting works without a hoe.
        ensureHoeEquipped(level);
        // Swing sound + animation
        level.m_5594_(null, pos, st.m_60827_().m_56775_(), SoundSource.BLOCKS, 0.8f, 1.0f);
        level.m_46796_(2001, pos, net.minecraft.world.level.block.Block.m_49956_(st));

        // The block and the state st are captured before breaking, so the drops and the replant
        // below still see the old crop. The harvest is credited directly to the NPC.
        final Block crop = st.m_60734_();
        level.m_46961_(pos, false);

        MimicInventory inv = npc.getInventory();
        // A farmer with this specialty gets double yield.
        int yield = MimicSpecialty.farmerDoublesCrop(npc) ? 2 : 1;

        // Stem fruit (melon/pumpkin): its drops go to the inventory, nothing is replanted.
        if (isStemFruit(crop)) {
            // Each drop stack is multiplied by the yield; for example, a stack of 3 becomes 6 with
            // the specialty.
            for (net.minecraft.world.item.ItemStack drop : Block.m_49869_(st, level, pos, null)) {
                if (inv != null) inv.add(drop.m_41720_(), drop.m_41613_() * yield);
            }
            return;
        }

        int idx = cropIndex(crop);
        if (idx < 0) return;

        // The food is added once per yield step, so twice with the specialty.
        for (int i = 0; i < yield; i++) {
            npc.addFoodItem(seedFoods()[idx]);
        }
        // One or two seeds back, unless the trait loses them.
        if (inv != null && !npc.traitHarvestLosesSeed()) inv.add(seedItems()[idx], 1 + npc.m_217043_().m_188503_(2));

        // Replant only when a seed is left to spend.
        if (inv != null && inv.consume(seedItems()[idx], 1) > 0) {
            level.m_7731_(pos, crop.m_49966_(), 3);
        }
    }

    // Tufts within 20 blocks of home first, then a surface sweep out to FORAGE_FAR.
    private void buildForageQueue() {
        actionQueue.clear();
        BlockPos origin = npc.getHousePos() != null ? npc.getHousePos() : npc.m_20183_();
        // Searches 20 blocks around home, from 2 below to 3 above, first. The wider surface sweep
        // runs only if that finds nothing.
        forageIn(origin, 20, 2, 3);
        if (actionQueue.isEmpty()) forageSurface(origin, FORAGE_FAR);
        // This pause is cleared again by growGrass when it finds a job.
        if (actionQueue.isEmpty()) cooldown = 600;
    }

    /**
     * Last resort for a seedless farmer: ask to buy seed when a seller is near, otherwise get a
     * small packet of wheat seeds, at most once every {@link #PACKET_EVERY} ticks.
     */
    private void seedPacket(ServerLevel level) {
        if (BuildMaterials.sandstoneForWood(npc)) return;
        long now = level.m_46467_();
        // The packet timer uses the level's game time and is kept on the NPC rather than in this
        // goal.
        if (now < npc.getSeedPacketNextAt()) return;
        // A purchase request is made only when no other material is wanted, and it pushes the next
        // packet back by one 24000-tick day.
        if (npc.getWantedMaterial() == null && ShopOffer.sellerNear(level, npc, SELLER_NEAR, i -> i == Items.f_42404_)) {
            npc.wantsMaterial(Items.f_42404_);
            npc.setSeedPacketNextAt(now + 24_000L);
            IWOMod.LOGGER.info("[Farm] {} has nothing to sow and somebody nearby sells seed — it will buy some",
                    npc.getLogName());
            return;
        }
        // A wheat-seed request left from an earlier pass is dropped before the packet is handed
        // over.
        if (npc.getWantedMaterial() == Items.f_42404_) npc.clearWantedMaterial();
        npc.stow(new ItemStack(Items.f_42404_, SEED_PACKET));
        // 168000 ticks is seven 24000-tick days, which is the figure the log prints.
        npc.setSeedPacketNextAt(now + PACKET_EVERY);
        npc.speak(Component.m_237115_("speech.insanitywithothers.farm.seed_packet"));
        IWOMod.LOGGER.info("[Farm] {} had nothing to sow and no way to get any — it is given {} wheat seeds (next in {} days at the soonest)",
                npc.getLogName(), SEED_PACKET, PACKET_EVERY / 24_000L);
    }

    /**
     * With no tufts to forage: bone-meal a grass block near home so tall grass grows, or fetch bone
     * meal or bones from a town store (rate-limited). Returns whether a job was queued.
     */
    private boolean growGrass(ServerLevel level) {
        // Clearing the backoff forces a grind attempt right now.
        grindWait = 0;
        grindBones();
        if (!hasBoneMeal()) {
            if (npc.f_19797_ < boneTryAt) return false;
            // Store trips for bone meal or bones wait 2400 ticks between tries. The wait starts
            // even when no store is found.
            boneTryAt = npc.f_19797_ + 2_400;
            BlockPos store = townStore(level, i -> i == Items.f_42499_ || i == Items.f_42500_);
            if (store == null) return false;
            phase = Phase.FETCH_SEED;
            actionQueue.clear();
            actionQueue.add(store.m_7949_());
            // Clears the pause that buildForageQueue just set, so the trip can start.
            cooldown = 0;
            return true;
        }
        BlockPos grass = grassToFeed(level);
        if (grass == null) return false;
        phase = Phase.BONEMEAL;
        phaseIsGrowingGrass = true;
        actionQueue.clear();
        actionQueue.add(grass);
        cooldown = 0;
        IWOMod.LOGGER.info("[Farm] {} has no grass to forage seed from — bone meal on the grass at {}",
                npc.getLogName(), grass.m_123344_());
        return true;
    }

    private int boneTryAt = 0;
    private boolean phaseIsGrowingGrass = false;
    private BlockPos walkTarget = null;
    private double walkBest = Double.MAX_VALUE;
    private int walkIdle = 0;
    private static final int WALK_IDLE = 400;
    private int fieldSkips = 0;
    private final Set<BlockPos> badFields = new HashSet<>();
    private final Set<BlockPos> unreachableTufts = new HashSet<>();

    /** A reachable open grass block 3 to 20 blocks from home, outside the field and away from builds. */
    private BlockPos grassToFeed(ServerLevel level) {
        BlockPos origin = npc.getHousePos() != null ? npc.getHousePos() : npc.m_20183_();
        int paths = 0; // path computations are capped per call
        for (int d = 3; d <= 20; d++) {
            for (int dx = -d; dx <= d; dx++) {
                for (int dz = -d; dz <= d; dz++) {
                    // Keeps only the cells on the ring at Chebyshev distance d, so nearer rings
                    // are tried first.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != d) continue;
                    int x = origin.m_123341_() + dx;
                    int z = origin.m_123343_() + dz;
                    // Block coordinates shifted right by 4 give chunk coordinates. Cells in
                    // unloaded chunks are skipped.
                    if (!level.m_7232_(x >> 4, z >> 4)) continue;
                    BlockPos top = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                            new BlockPos(x, 0, z));
                    BlockPos g = top.m_7495_();
                    // The ground must lie between 3 below and 2 above the origin's height.
                    if (g.m_123342_() < origin.m_123342_() - 3 || g.m_123342_() > origin.m_123342_() + 2) continue;
                    if (!level.m_8055_(g).m_60713_(Blocks.f_50440_) || !level.m_8055_(top).m_60795_()) continue;
                    if (farmCorner != null && x >= farmCorner.m_123341_() && x < farmCorner.m_123341_() + farmW
                            && z >= farmCorner.m_123343_() && z < farmCorner.m_123343_() + farmD) continue;
                    if (BuilderHelpers.nextToBuild(level, top)) continue;
                    // After 8 path computations the search gives up, even if rings are left.
                    if (++paths > 8) return null;
                    Path path = npc.m_21573_().m_7864_(top, 1);
                    if (path != null && path.m_77403_()) return g.m_7949_();
                }
            }
        }
        return null;
    }

    private void forageIn(BlockPos origin, int r, int down, int up) {
        // The queue takes at most 16 targets.
        for (BlockPos p : BlockPos.m_121940_(origin.m_7918_(-r, -down, -r), origin.m_7918_(r, up, r))) {
            if (!npc.m_9236_().m_46749_(p)) {
                continue; // never load a chunk for foraging
            }
            if (givesSeed(npc.m_9236_().m_8055_(p)) && !unreachableTufts.contains(p)) {
                actionQueue.add(p.m_7949_());
                if (actionQueue.size() >= 16) return;
            }
        }
    }

    /** Surface sweep in rings from 21 out to {@code r}, over loaded chunks only, checking the top block. */
    private void forageSurface(BlockPos origin, int r) {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return;
        // Starts at 21 to continue beyond the 20-block box that forageIn already covered.
        for (int d = 21; d <= r; d++) {
            for (int dx = -d; dx <= d; dx++) {
                for (int dz = -d; dz <= d; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != d) continue;
                    int x = origin.m_123341_() + dx;
                    int z = origin.m_123343_() + dz;
                    if (!level.m_7232_(x >> 4, z >> 4)) continue;
                    BlockPos top = level.m_5452_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                            new BlockPos(x, 0, z));
                    if (!givesSeed(level.m_8055_(top))) continue;
                    if (unreachableTufts.contains(top)) continue;
                    actionQueue.add(top.m_7949_());
                    if (actionQueue.size() >= 16) return;
                }
            }
        }
    }

    private static boolean givesSeed(net.minecraft.world.level.block.state.BlockState st) {
        return st.m_60734_() instanceof net.minecraft.world.level.block.TallGrassBlock
                || st.m_60713_(Blocks.f_50359_) || st.m_60713_(Blocks.f_50360_);
    }

    // buildTillQueue — open grass or dirt cells inside the farm
    private void buildTillQueue() {
        // Cells are queued x by x, running through z within each x. The trim below cuts from the
        // end; for example, 25 open cells and 9 seeds till the first 9.
        actionQueue.clear();
        if (farmCorner == null) return;
        for (int x = 0; x < farmW; x++) {
            for (int z = 0; z < farmD; z++) {
                BlockPos p = farmCorner.m_7918_(x, 0, z);
                net.minecraft.world.level.block.state.BlockState st = npc.m_9236_().m_8055_(p);
                if (!((st.m_60713_(Blocks.f_50440_) || st.m_60713_(Blocks.f_50493_))
                        && openAbove(npc.m_9236_().m_8055_(p.m_7494_())))) continue;
                actionQueue.add(p.m_7949_());
            }
        }
        // Till no more cells than there are seeds to sow.
        int seeds = seedCount();
        while (actionQueue.size() > seeds) actionQueue.remove(actionQueue.size() - 1);
    }

    private int seedCount() {
        MimicInventory inv = npc.getInventory();
        if (inv == null) return 0;
        int n = 0;
        for (Item seed : seedItems()) n += inv.count(seed);
        return n;
    }

    // buildPlantQueue — empty cells above farmland (or dirt, which doPlant tills again)
    private void buildPlantQueue() {
        actionQueue.clear();
        if (farmCorner == null) return;
        for (int x = 0; x < farmW; x++) {
            for (int z = 0; z < farmD; z++) {
                BlockPos p = farmCorner.m_7918_(x, 1, z); // above farmland
                net.minecraft.world.level.block.state.BlockState ground = npc.m_9236_().m_8055_(p.m_7495_());
                if (!npc.m_9236_().m_8055_(p).m_60795_()) continue;
                if (!(ground.m_60713_(Blocks.f_50093_) || ground.m_60713_(Blocks.f_50493_))) continue;
                actionQueue.add(p.m_7949_());
            }
        }
    }

    // buildHarvestQueue — mature crops in farm corner
    private void buildHarvestQueue() {
        actionQueue.clear();
        if (farmCorner == null) return;
        for (int x = 0; x < farmW; x++) {
            for (int z = 0; z < farmD; z++) {
                BlockPos p = farmCorner.m_7918_(x, 1, z);
                net.minecraft.world.level.block.state.BlockState st = npc.m_9236_().m_8055_(p);
                if (isMatureCrop(st)) actionQueue.add(p.m_7949_());
            }
        }
    }

    /** True if any crop in the field is mature. */
    private boolean hasMatureCrops() {
        if (farmCorner == null) return false;
        for (int x = 0; x < farmW; x++) {
            for (int z = 0; z < farmD; z++) {
                if (isMatureCrop(npc.m_9236_().m_8055_(farmCorner.m_7918_(x, 1, z)))) return true;
            }
        }
        return false;
    }

    private boolean isMatureCrop(net.minecraft.world.level.block.state.BlockState st) {
        if (st.m_60734_() instanceof CropBlock crop) return crop.m_52307_(st);
        // A stem fruit block is always ready to harvest.
        return isStemFruit(st.m_60734_());
    }

    // findFarmSpot — nearest ring (6 to 20 blocks out) with a plot at least three quarters open
    private BlockPos findFarmSpot() {
        BlockPos origin = npc.getHousePos() != null ? npc.getHousePos() : npc.m_20183_();
        net.minecraft.server.level.ServerLevel sl = (net.minecraft.server.level.ServerLevel) npc.m_9236_();
        // Three quarters of the plot, rounded up; for example, 25 cells need 19.
        int need = (farmW * farmD * 3 + 3) / 4;
        fieldBest = 0;
        // Rings are tried every 2 blocks from 6 to 20, with corners on a 2-block grid. The first
        // ring with any qualifying plot wins, even if a farther ring holds a better one.
        for (int dist = 6; dist <= 20; dist += 2) {
            BlockPos best = null;
            // A score must reach need to count. Within a ring the highest score wins, and ties
            // keep the first one found.
            int bestScore = need - 1;
            for (int dx = -dist; dx <= dist; dx += 2) {
                for (int dz = -dist; dz <= dist; dz += 2) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != dist) continue;
                    // Keep clear of the area right next to the house.
                    if (dx + farmW > -1 && dx <= 14 && dz + farmD > -1 && dz <= 14) continue;
                    BlockPos np = origin.m_7918_(dx, 0, dz);
                    // Only plots whose chunks are already loaded.
                    if (!sl.m_7232_(np.m_123341_() >> 4, np.m_123343_() >> 4)) continue;
                    // Both the near and the far corner must lie in loaded chunks, so scoring never
                    // loads one.
                    if (!sl.m_7232_(np.m_7918_(farmW, 0, farmD).m_123341_() >> 4,
                            np.m_7918_(farmW, 0, farmD).m_123343_() >> 4)) continue;
                    BlockPos corner = sl.m_5452_(
                            net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                            origin.m_7918_(dx, 0, dz)).m_7495_();
                    if (nearBadField(corner)) continue;
                    int score = fieldScore(sl, corner);
                    // fieldBest records the best score seen, even one below need, for the idle
                    // report.
                    if (score > fieldBest) fieldBest = score;
                    if (score <= bestScore) continue;
                    BlockPos mid = corner.m_7918_(farmW / 2, 1, farmD / 2);
                    if (BuilderHelpers.isInsideOtherMimicFootprint(sl, npc, mid)) continue;
                    if (StoreWatch.owning(sl, mid) != null) continue;
                    best = corner;
                    bestScore = score;
                }
            }
            if (best != null) return best;
        }
        return null;
    }

    /** Whether the corner lies within 3 blocks of a field given up as unreachable. */
    private boolean nearBadField(BlockPos corner) {
        for (BlockPos b : badFields) {
            if (Math.abs(b.m_123341_() - corner.m_123341_()) <= 3
                    && Math.abs(b.m_123343_() - corner.m_123343_()) <= 3) return true;
        }
        return false;
    }

    /** Best plot score of the last site search, for the idle report. */
    private int fieldBest = 0;

    /** Number of open grass/dirt cells in the plot, or -1 when a player-built block stands on it or
     *  any cell is already farmland. */
    private int fieldScore(net.minecraft.server.level.ServerLevel sl, BlockPos corner) {
        int ok = 0;
        for (int x = 0; x < farmW; x++) {
            for (int z = 0; z < farmD; z++) {
                BlockPos g = corner.m_7918_(x, 0, z);
                net.minecraft.world.level.block.state.BlockState over = sl.m_8055_(g.m_7494_());
                if (BuilderHelpers.isPlayerBuilt(over) && !over.m_60795_()) {
                    return -1;
                }
                net.minecraft.world.level.block.state.BlockState st = sl.m_8055_(g);
                // Any tilled cell rules the whole plot out.
                if (st.m_60713_(Blocks.f_50093_)) return -1;
                if ((st.m_60713_(Blocks.f_50440_) || st.m_60713_(Blocks.f_50493_)) && openAbove(over)) ok++;
            }
        }
        return ok;
    }

    /** Farmable above-ground: air, or a plant that breaks away. */
    private static boolean openAbove(net.minecraft.world.level.block.state.BlockState over) {
        return over.m_60795_() || over.m_60734_() instanceof net.minecraft.world.level.block.BushBlock;
    }

    /** Put {@code item} in the main hand and send the equipment change to players within 64 blocks;
     *  a hoe displaced by something else goes back into the pack. */
    private void equipTool(ServerLevel level, net.minecraft.world.item.ItemStack item) {
        net.minecraft.world.item.ItemStack held = npc.m_21205_();
        if (held.m_41720_() instanceof net.minecraft.world.item.HoeItem && !(item.m_41720_() instanceof net.minecraft.world.item.HoeItem)) {
            MimicInventory inv = npc.getInventory();
            if (inv != null) inv.m_19173_(held.m_41777_());
        }
        npc.m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND, item);
        net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket pkt =
                new net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket(npc.m_19879_(),
                        java.util.List.of(com.mojang.datafixers.util.Pair.of(
                                net.minecraft.world.entity.EquipmentSlot.MAINHAND, item)));
        for (net.minecraft.server.level.ServerPlayer sp : level.m_7654_().m_6846_().m_11314_()) {
            // The distance is squared, so 64 * 64 means 64 blocks.
            if (sp.m_9236_() == level && sp.m_20280_(npc) < 64 * 64) {
                sp.f_8906_.m_9829_(pkt);
            }
        }
    }

    /** Show an empty hand. */
    private void unequipTool(ServerLevel level) {
        equipTool(level, net.minecraft.world.item.ItemStack.f_41583_);
    }

    /** Move a hoe from the pack into the main hand if none is held, and broadcast the change.
     *  Returns whether a hoe is in hand. */
    private boolean ensureHoeEquipped(ServerLevel level) {
        if (npc.m_21205_().m_41720_() instanceof net.minecraft.world.item.HoeItem) return true;
        MimicInventory inv = npc.getInventory();
        if (inv == null) return false;
        for (int i = 0; i < inv.m_6643_(); i++) {
            net.minecraft.world.item.ItemStack s = inv.m_8020_(i);
            if (s.m_41720_() instanceof net.minecraft.world.item.HoeItem) {
                // The copy goes to the hand and the slot is emptied, so the hoe never sits in both
                // at once.
                npc.equipToHand(s.m_41777_());
                inv.m_6836_(i, net.minecraft.world.item.ItemStack.f_41583_);
                net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket pkt =
                        new net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket(npc.m_19879_(),
                                java.util.List.of(com.mojang.datafixers.util.Pair.of(
                                        net.minecraft.world.entity.EquipmentSlot.MAINHAND, npc.m_21205_())));
                for (net.minecraft.server.level.ServerPlayer sp : level.m_7654_().m_6846_().m_11314_()) {
                    if (sp.m_9236_() == level && sp.m_20280_(npc) < 64 * 64) {
                        sp.f_8906_.m_9829_(pkt);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /** Damage the hoe that is in the hand; an NPC with the trait wears it twice as fast. */
    private void damageHoe() {
        net.minecraft.world.item.ItemStack hoe = npc.m_21205_();
        if (hoe.m_41720_() instanceof net.minecraft.world.item.HoeItem) {
            // When the hoe breaks, the callback clears the main hand.
            hoe.m_41622_(npc.traitToolWearsTwice() ? 2 : 1, npc, e -> e.m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND, net.minecraft.world.item.ItemStack.f_41583_));
        }
    }

    /** Send a main-hand swing animation to players within 64 blocks. */
    private void sendSwing(ServerLevel level) {
        net.minecraft.network.protocol.game.ClientboundAnimatePacket pkt =
                new net.minecraft.network.protocol.game.ClientboundAnimatePacket(npc, 0);
        for (net.minecraft.server.level.ServerPlayer sp : level.m_7654_().m_6846_().m_11314_()) {
            if (sp.m_9236_() == level && sp.m_20280_(npc) < 64 * 64) {
                sp.f_8906_.m_9829_(pkt);
            }
        }
    }

    private boolean isNight(ServerLevel level) {
        long dayLength = 24000;
        long time = level.m_46468_() % dayLength;
        // Only the time within the current 24000-tick cycle counts. For example, 36000 maps to
        // 12000, which is day; 12541 to 23999 is night.
        return time >= 12541;
    }
}
