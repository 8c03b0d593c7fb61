package com.lannoto.insanitywithothers.common.entity.social;

import com.lannoto.insanitywithothers.common.entity.building.BuildingAtlas;
import com.lannoto.insanitywithothers.common.entity.building.KnownBuilding;
import com.lannoto.insanitywithothers.common.entity.village.BuildingGenerator;
import com.lannoto.insanitywithothers.common.entity.village.BuildingType;
import com.lannoto.insanitywithothers.common.entity.village.VillagePlan;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Finding, filling and emptying the containers in a faction's buildings.
 *
 * <p>Chests with somewhere to stand beside them are preferred over chests hemmed in by walls.
 */
public final class FactionStores {
    private FactionStores() {}

    /**
     * Every search in this class treats a block as a container by this test alone, so adding or
     * removing a block kind here changes what all of them find.
     */
    public static boolean isChest(BlockState state) {
        return state.m_60713_(Blocks.f_50087_)
                || state.m_60713_(Blocks.f_50618_)
                || state.m_60713_(Blocks.f_50325_);
    }

    /** The chest in {@code f}'s first built plot of the given {@code type}, or null if none stands. */
    public static BlockPos buildingChest(ServerLevel level, Faction f, BuildingType type) {
        return buildingChest(level, FactionManager.get(level).getVillagePlan(f.getId()), type);
    }

    /** As above, from the plan directly. */
    public static BlockPos buildingChest(ServerLevel level, VillagePlan plan, BuildingType type) {
        // Only the first built plot of the type is searched. If that plot has no chest the result
        // is null, even when a later plot of the same type has one.
        if (plan == null) return null;
        for (VillagePlan.Plot p : plan.getPlots()) {
            if (p.type() != type || !p.built()) continue;
            return chestIn(level, p.origin(), type);
        }
        return null;
    }

    /**
     * Every chest inside one plot, up to three blocks above its origin, chests with footing first.
     */
    public static java.util.List<BlockPos> chestsIn(ServerLevel level, BlockPos origin, BuildingType type) {
        java.util.List<BlockPos> standable = new java.util.ArrayList<>();
        java.util.List<BlockPos> hemmedIn = new java.util.ArrayList<>();
        // A null origin gives an empty list rather than an exception.
        if (origin == null) return standable;
        int[] size = BuildingGenerator.sizeFor(origin, type);
        // The scan is a square using the larger footprint side, with both bounds inclusive. A 5×7
        // plot is scanned over 8×8 columns and dy 0..3, which is 256 positions, some of them past
        // the shorter side.
        int side = Math.max(size[0], size[1]);
        for (int dx = 0; dx <= side; dx++)
            for (int dz = 0; dz <= side; dz++)
                for (int dy = 0; dy <= 3; dy++) {
                    BlockPos p = origin.m_7918_(dx, dy, dz);
                    if (!isChest(level.m_8055_(p))) continue;
                    (hasFooting(level, p) ? standable : hemmedIn).add(p.m_7949_());
                }
        // Hemmed-in chests go after every chest with footing, so a caller taking the first element
        // gets one that can be reached if any exists.
        standable.addAll(hemmedIn);
        return standable;
    }

    /** All chests in {@code f}'s built plots of this {@code type} — the reachable ones first per plot. */
    public static java.util.List<BlockPos> buildingChests(ServerLevel level, Faction f, BuildingType type) {
        // A null faction is passed on as a null id, so the result then depends on what the plan
        // lookup returns for null.
        return buildingChests(level, FactionManager.get(level).getVillagePlan(f == null ? null : f.getId()), type);
    }

    public static java.util.List<BlockPos> buildingChests(ServerLevel level, VillagePlan plan, BuildingType type) {
        java.util.List<BlockPos> out = new java.util.ArrayList<>();
        if (plan == null) return out;
        for (VillagePlan.Plot p : plan.getPlots()) {
            if (p.type() != type || !p.built()) continue;
            out.addAll(chestsIn(level, p.origin(), type));
        }
        return out;
    }

    /**
     * How many more of {@code item} this one chest can hold.
     */
    public static int roomFor(ServerLevel level, BlockPos chest, Item item) {
        if (chest == null) return 0;
        if (!(level.m_7702_(chest) instanceof Container box)) return 0;
        // Each slot holds at most the smaller of the item's stack limit and the container's limit.
        // With a limit of 16 and a container limit of 64, an empty slot adds 16 and a slot holding
        // 10 of the item adds 6.
        int cap = Math.min(new ItemStack(item).m_41741_(), box.m_6893_());
        int room = 0;
        for (int i = 0; i < box.m_6643_(); i++) {
            ItemStack slot = box.m_8020_(i);
            if (slot.m_41619_()) room += cap;
            else if (slot.m_150930_(item)) room += Math.max(0, cap - slot.m_41613_());
        }
        return room;
    }

    /** A warehouse chest of {@code f} with room for at least {@code count} (and at least one) — else null. */
    public static BlockPos storeWithRoom(ServerLevel level, Faction f, Item item, int count) {
        for (BlockPos c : buildingChests(level, f, BuildingType.STORAGE_WAREHOUSE))
            if (roomFor(level, c, item) >= Math.max(1, count)) return c;
        return null;
    }

    public static BlockPos storeHolding(ServerLevel level, Faction f, java.util.function.Predicate<Item> what) {
        for (BlockPos c : buildingChests(level, f, BuildingType.STORAGE_WAREHOUSE))
            if (countIn(level, c, what) > 0) return c;
        return null;
    }

    /**
     * Siblings — every chest in the plot of the same {@code type}, in any of the faction's towns, that
     * contains {@code chest}. Empty if no such plot is found.
     */
    public static java.util.List<BlockPos> siblingChests(ServerLevel level, Faction f, BuildingType type, BlockPos chest) {
        // Plots are matched by type only, not by whether they are built. The returned list
        // includes the anchor chest itself.
        if (f == null || chest == null) return java.util.List.of();
        for (Towns.Town t : Towns.of(level, f)) {
            for (VillagePlan.Plot p : t.plan().getPlots()) {
                if (p.type() != type) continue;
                java.util.List<BlockPos> inHere = chestsIn(level, p.origin(), type);
                // The whole plot list is returned, so callers must skip the anchor when it has
                // already been handled.
                if (inHere.contains(chest)) return inHere;
            }
        }
        return java.util.List.of();
    }

    /**
     * Every container in the known building this chest sits in, the ones with footing first.
     * Falls back to the chest alone when the building is unknown or no container is found.
     */
    public static java.util.List<BlockPos> chestsAround(ServerLevel level, BlockPos chest) {
        if (chest == null) return java.util.List.of();
        KnownBuilding known = BuildingAtlas.get(level).containing(level, chest);
        if (known == null) return java.util.List.of(chest);
        java.util.List<BlockPos> standable = new java.util.ArrayList<>();
        java.util.List<BlockPos> hemmedIn = new java.util.ArrayList<>();
        for (BlockPos p : BlockPos.m_121940_(known.min(), known.max())) {
            if (!isChest(level.m_8055_(p))) continue;
            (hasFooting(level, p) ? standable : hemmedIn).add(p.m_7949_());
        }
        standable.addAll(hemmedIn);
        return standable.isEmpty() ? java.util.List.of(chest) : standable;
    }

    /** What the anchor and its siblings hold together. */
    public static int countInSiblings(ServerLevel level, Faction f, BuildingType type, BlockPos chest,
                                      java.util.function.Predicate<Item> what) {
        java.util.List<BlockPos> all = siblingChests(level, f, type, chest);
        if (all.isEmpty()) return countIn(level, chest, what); // no siblings known: count the anchor alone
        int n = 0;
        // The anchor is one of the siblings, so it is counted once here, not added separately.
        for (BlockPos c : all) n += countIn(level, c, what);
        return n;
    }

    /** Put {@code item} into the anchor first, then into its siblings. */
    public static int insertIntoSiblings(ServerLevel level, Faction f, BuildingType type, BlockPos chest,
                                         Item item, int count) {
        // Siblings are tried only with what the anchor would not take. Returns 0 once everything
        // is placed.
        int left = insert(level, chest, item, count);
        if (left <= 0) return 0;
        for (BlockPos c : siblingChests(level, f, type, chest)) {
            // The anchor has already been filled as far as it will go; skipping it avoids a second
            // pass over the same chest.
            if (c.equals(chest)) continue;
            left = insert(level, c, item, left);
            if (left <= 0) return 0;
        }
        return left; // what no chest would take
    }

    public static int insertStackIntoSiblings(ServerLevel level, Faction f, BuildingType type, BlockPos chest,
                                              ItemStack proto, int count) {
        int left = insertStack(level, chest, proto, count);
        if (left <= 0) return 0;
        for (BlockPos c : siblingChests(level, f, type, chest)) {
            if (c.equals(chest)) continue;
            left = insertStack(level, c, proto, left);
            if (left <= 0) return 0;
        }
        return left;
    }

    /** Take from the anchor first, then from the siblings. */
    public static int removeFromSiblings(ServerLevel level, Faction f, BuildingType type, BlockPos chest,
                                         java.util.function.Predicate<Item> what, int max) {
        int taken = remove(level, chest, what, max);
        // A max of zero or below returns 0 straight away, because remove takes nothing and 0 >=
        // max.
        if (taken >= max) return taken;
        for (BlockPos c : siblingChests(level, f, type, chest)) {
            if (c.equals(chest)) continue;
            // Asking only for max - taken keeps the total from ever going over max.
            taken += remove(level, c, what, max - taken);
            if (taken >= max) return taken;
        }
        return taken;
    }

    public static ItemStack removeStackFromSiblings(ServerLevel level, Faction f, BuildingType type, BlockPos chest,
                                                    java.util.function.Predicate<ItemStack> what, int max) {
        // Only one stack comes back, from the first chest that has a match. The result may be
        // smaller than max even when the siblings together hold more.
        ItemStack got = removeStack(level, chest, what, max);
        if (!got.m_41619_()) return got;
        for (BlockPos c : siblingChests(level, f, type, chest)) {
            if (c.equals(chest)) continue;
            got = removeStack(level, c, what, max);
            if (!got.m_41619_()) return got;
        }
        return ItemStack.f_41583_;
    }

    /**
     * Everything matching {@code what} held in the warehouse chests of the faction's village plan.
     */
    public static int countInStores(ServerLevel level, Faction f, java.util.function.Predicate<Item> what) {
        int n = 0;
        for (BlockPos c : buildingChests(level, f, BuildingType.STORAGE_WAREHOUSE)) n += countIn(level, c, what);
        return n;
    }

    public static int countInStores(ServerLevel level, VillagePlan plan, java.util.function.Predicate<Item> what) {
        int n = 0;
        for (BlockPos c : buildingChests(level, plan, BuildingType.STORAGE_WAREHOUSE)) n += countIn(level, c, what);
        return n;
    }

    /** Every warehouse in every town the faction holds. */
    public static int countInAllTowns(ServerLevel level, Faction f, java.util.function.Predicate<Item> what) {
        int n = 0;
        // Each town's own plan is counted, so warehouses in every town add up, not only those of
        // the faction's main plan.
        for (Towns.Town t : Towns.of(level, f)) n += countInStores(level, t.plan(), what);
        return n;
    }

    /**
     * The chest inside a built {@code type}: the first one with somewhere to stand beside it, else the
     * first one found, else null.
     */
    public static BlockPos chestIn(ServerLevel level, BlockPos origin, BuildingType type) {
        // The scan order matches chestsIn. Keep both loops in the same order so this returns the
        // same chest as the first element of chestsIn.
        int[] size = BuildingGenerator.sizeFor(origin, type);
        int side = Math.max(size[0], size[1]);
        BlockPos anyChest = null;
        for (int dx = 0; dx <= side; dx++)
            for (int dz = 0; dz <= side; dz++)
                for (int dy = 0; dy <= 3; dy++) {
                    BlockPos p = origin.m_7918_(dx, dy, dz);
                    if (!isChest(level.m_8055_(p))) continue;
                    if (anyChest == null) anyChest = p;
                    // The first chest found is kept as a fallback. A chest with footing further on
                    // still takes precedence over it.
                    if (hasFooting(level, p)) return p;
                }
        return anyChest;
    }

    /** Is there somewhere to stand beside this chest? */
    private static boolean hasFooting(ServerLevel level, BlockPos chest) {
        // Only the four level neighbours are checked. A chest whose only standing spot is one
        // block lower counts as hemmed in here, although standNextTo would find that spot.
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.Plane.HORIZONTAL)
            if (standable(level, chest.m_121945_(d))) return true;
        return false;
    }

    /**
     * The nearest chest around {@code centre}, searched in growing square rings out to {@code radius},
     * from two blocks below to three above.
     */
    public static BlockPos chestNear(ServerLevel level, BlockPos centre, int radius) {
        // Rings start at 1, so the centre column itself is never searched.
        for (int r = 1; r <= radius; r++)
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++) {
                    // Only columns exactly r out are visited, forming the ring's edge; r = 2
                    // visits 16 columns. Each column is checked from dy -2 to 3. Ties within a
                    // ring go to the lowest dx, then dz, then dy.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    for (int dy = -2; dy <= 3; dy++) {
                        BlockPos p = centre.m_7918_(dx, dy, dz);
                        if (isChest(level.m_8055_(p))) return p;
                    }
                }
        return null;
    }

    /** Somewhere standable beside a chest, else the chest's own position. */
    public static BlockPos standNextTo(ServerLevel level, BlockPos chest) {
        // Horizontal neighbours first, then one block below them.
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.Plane.HORIZONTAL) {
            BlockPos p = chest.m_121945_(d);
            if (standable(level, p)) return p;
        }
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.Plane.HORIZONTAL) {
            BlockPos p = chest.m_121945_(d).m_7495_();
            if (standable(level, p)) return p;
        }
        // Callers always get a position, never null.
        return chest;
    }

    private static boolean standable(ServerLevel level, BlockPos p) {
        return com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers.canStandAt(level, p);
    }

    // === Container helpers

    /** Put up to {@code count} {@code item} into a chest: matching stacks first, then empty slots. Returns what did not fit. */
    public static int insert(ServerLevel level, BlockPos chest, Item item, int count) {
        // With no chest or no container, the full count comes back as unplaced.
        if (chest == null) return count;
        if (!(level.m_7702_(chest) instanceof Container box)) return count;
        int left = count;
        // The first pass tops up existing matching stacks and the second uses empty slots, so
        // partial stacks are filled before new slots are taken.
        for (int pass = 0; pass < 2 && left > 0; pass++) {
            for (int i = 0; i < box.m_6643_() && left > 0; i++) {
                ItemStack slot = box.m_8020_(i);
                if (pass == 0) {
                    if (!slot.m_41619_() && slot.m_150930_(item)) {
                        int room = Math.min(slot.m_41741_(), box.m_6893_()) - slot.m_41613_();
                        // Room can be zero or negative for a full or over-full stack. The put > 0
                        // check keeps such a stack from shrinking.
                        int put = Math.min(room, left);
                        if (put > 0) { slot.m_41769_(put); left -= put; }
                    }
                } else if (slot.m_41619_()) {
                    ItemStack fresh = new ItemStack(item);
                    int put = Math.min(fresh.m_41741_(), left);
                    fresh.m_41764_(put);
                    box.m_6836_(i, fresh);
                    left -= put;
                }
            }
        }
        // The container is marked changed even when nothing was inserted.
        box.m_6596_();
        return left;
    }

    /** Take up to {@code max} of anything matching {@code what} out of a chest. Returns how much came out. */
    public static int remove(ServerLevel level, BlockPos chest, java.util.function.Predicate<Item> what, int max) {
        if (chest == null || max <= 0) return 0;
        if (!(level.m_7702_(chest) instanceof Container box)) return 0;
        int taken = 0;
        for (int i = 0; i < box.m_6643_() && taken < max; i++) {
            ItemStack slot = box.m_8020_(i);
            if (slot.m_41619_() || !what.test(slot.m_41720_())) continue;
            int n = Math.min(slot.m_41613_(), max - taken);
            slot.m_41774_(n);
            // A slot emptied by shrinking is replaced with the shared empty stack.
            if (slot.m_41619_()) box.m_6836_(i, ItemStack.f_41583_);
            taken += n;
        }
        if (taken > 0) box.m_6596_();
        return taken;
    }

    /** What a chest is holding that {@code what} matches. */
    public static int countIn(ServerLevel level, BlockPos chest, java.util.function.Predicate<Item> what) {
        if (chest == null) return 0;
        if (!(level.m_7702_(chest) instanceof Container box)) return 0;
        int n = 0;
        for (int i = 0; i < box.m_6643_(); i++) {
            ItemStack slot = box.m_8020_(i);
            if (!slot.m_41619_() && what.test(slot.m_41720_())) n += slot.m_41613_();
        }
        return n;
    }

    /**
     * Credit {@code count} of {@code item} to a warehouse with room (else the main warehouse) and book
     * the full count on the faction. If not all of it fits, another warehouse is asked for.
     * Returns how many were actually stored.
     */
    public static int credit(ServerLevel level, Faction f, Item item, int count) {
        if (f == null || count <= 0) return 0;
        // Room for a single item is enough to pick this chest, so insert may still leave part of
        // the count over.
        BlockPos store = storeWithRoom(level, f, item, 1);
        // The fallback is the first warehouse chest, even if it is full.
        if (store == null) store = buildingChest(level, f, BuildingType.STORAGE_WAREHOUSE);
        // Stored is count minus what did not fit: a credit of 100 with 40 left over stores 60.
        int stored = store == null ? 0 : count - insert(level, store, item, count);
        if (stored < count)
            needAnotherStore(level, f, "a credit of " + count + " could not all fit");
        // The faction is booked for the whole count whatever was stored, so its tally can exceed
        // what the chests hold.
        f.addMaterial(item, count);
        return stored;
    }

    /**
     * Ask the faction's plan for another warehouse. The request is only recorded (and the save marked
     * dirty) when the plan accepts it; otherwise one is already on the build list.
     */
    public static void needAnotherStore(ServerLevel level, Faction f, String why) {
        if (f == null) return;
        VillagePlan plan = FactionManager.get(level).getVillagePlan(f.getId());
        if (plan == null) return;
        // The chest count is taken only for the log line.
        int standing = buildingChests(level, f, BuildingType.STORAGE_WAREHOUSE).size();
        // When the plan refuses the request, the save is not marked dirty.
        if (!plan.request(BuildingType.STORAGE_WAREHOUSE, false)) {
            com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                    "[Store] {} is still short of room ({}) — another warehouse is ALREADY on the build list", f.getName(), why);
            return;
        }
        FactionManager.get(level).markDirty();
        com.lannoto.insanitywithothers.IWOMod.LOGGER.info("[Store] {} has asked for ANOTHER warehouse — {} ({} container(s) standing)",
                f.getName(), why, standing);
    }

    /** As {@link #insert} but for a specific stack — only stacks with the same item and tags are topped up. */
    public static int insertStack(ServerLevel level, BlockPos chest, ItemStack proto, int count) {
        // A null or empty prototype places nothing and returns the full count.
        if (chest == null || proto == null || proto.m_41619_()) return count;
        if (!(level.m_7702_(chest) instanceof Container box)) return count;
        int left = count;
        for (int pass = 0; pass < 2 && left > 0; pass++) {
            for (int i = 0; i < box.m_6643_() && left > 0; i++) {
                ItemStack slot = box.m_8020_(i);
                if (pass == 0) {
                    if (!slot.m_41619_() && ItemStack.m_150942_(slot, proto)) {
                        int room = Math.min(slot.m_41741_(), box.m_6893_()) - slot.m_41613_();
                        int put = Math.min(room, left);
                        if (put > 0) { slot.m_41769_(put); left -= put; }
                    }
                } else if (slot.m_41619_()) {
                    // Each new slot is a copy of the prototype, so its tags carry over and the
                    // caller's stack is not shared with the chest.
                    ItemStack fresh = proto.m_41777_();
                    int put = Math.min(fresh.m_41741_(), left);
                    fresh.m_41764_(put);
                    box.m_6836_(i, fresh);
                    left -= put;
                }
            }
        }
        box.m_6596_();
        return left;
    }

    /** What a chest holds that {@code what} matches, tested against the whole stack. */
    public static int countStacks(ServerLevel level, BlockPos chest, java.util.function.Predicate<ItemStack> what) {
        if (chest == null) return 0;
        if (!(level.m_7702_(chest) instanceof Container box)) return 0;
        int n = 0;
        for (int i = 0; i < box.m_6643_(); i++) {
            ItemStack slot = box.m_8020_(i);
            if (!slot.m_41619_() && what.test(slot)) n += slot.m_41613_();
        }
        return n;
    }

    /** Remove up to {@code max} from the first stack matching {@code what} and return it — never crosses two. */
    public static ItemStack removeStack(ServerLevel level, BlockPos chest,
                                        java.util.function.Predicate<ItemStack> what, int max) {
        if (chest == null || max <= 0) return ItemStack.f_41583_;
        if (!(level.m_7702_(chest) instanceof Container box)) return ItemStack.f_41583_;
        for (int i = 0; i < box.m_6643_(); i++) {
            ItemStack slot = box.m_8020_(i);
            if (slot.m_41619_() || !what.test(slot)) continue;
            int n = Math.min(slot.m_41613_(), max);
            // Copying the slot keeps its tags on the returned stack. The count is then set to the
            // amount taken.
            ItemStack got = slot.m_41777_();
            got.m_41764_(n);
            slot.m_41774_(n);
            if (slot.m_41619_()) box.m_6836_(i, ItemStack.f_41583_);
            box.m_6596_();
            // Stops at the first matching slot, so the result never merges items from two slots.
            return got;
        }
        return ItemStack.f_41583_;
    }

    /**
     * Move up to {@code max} of whatever matches {@code what} into {@code into}'s inventory. Only what
     * the inventory accepts leaves the chest.
     *
     * @return item → how many were moved, in the order they were taken
     */
    public static java.util.Map<Item, Integer> take(ServerLevel level, BlockPos chest,
                                                    java.util.function.Predicate<Item> what, int max,
                                                    com.lannoto.insanitywithothers.common.entity.PlayerMimic into) {
        java.util.Map<Item, Integer> got = new java.util.LinkedHashMap<>();
        if (chest == null || max <= 0) return got;
        if (!(level.m_7702_(chest) instanceof Container box)) return got;
        int moved = 0;
        for (int i = 0; i < box.m_6643_() && moved < max; i++) {
            ItemStack slot = box.m_8020_(i);
            if (slot.m_41619_() || !what.test(slot.m_41720_())) continue;
            int want = Math.min(slot.m_41613_(), max - moved);
            // The return value is treated as the count the inventory did not take. A slot the
            // inventory refuses stays untouched and the scan goes on to later slots.
            int leftOver = into.getInventory().add(slot.m_41720_(), want);
            int accepted = want - leftOver;
            if (accepted > 0) {
                Item item = slot.m_41720_();
                // Only the accepted amount leaves the chest.
                slot.m_41774_(accepted);
                if (slot.m_41619_()) box.m_6836_(i, ItemStack.f_41583_);
                got.merge(item, accepted, Integer::sum);   // the same item may sit in several slots
                moved += accepted;
            }
        }
        if (moved > 0) box.m_6596_();
        return got;
    }
}
