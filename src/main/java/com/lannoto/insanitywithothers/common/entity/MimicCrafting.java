package com.lannoto.insanitywithothers.common.entity;

import com.lannoto.insanitywithothers.common.entity.social.MimicSpecialty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Static helpers only; the recipe index below is static state shared by every caller.
 */
public final class MimicCrafting {

    // Shared state of one chain search: items being chased, the depth each
    // item failed at, and the remaining attempt budget.
    private record Search(Set<Item> inProgress, Map<Item, Integer> failedAt, int[] budget) {}
    // Total nested craft attempts one chain search may spend.
    private static final int SEARCH_BUDGET = 64;
    // Alternatives tried per ingredient at each level.
    private static final int OPTIONS_PER_INGREDIENT = 8;

    private MimicCrafting() {
    }

    /**
     * Can the inventory satisfy every ingredient of {@code recipe} right
     * now? Simulates consumption so two ingredients can't share one stack.
     */
    public static boolean canCraft(MimicInventory inv, Recipe<?> recipe) {
        // Per-slot remaining counts let the check spend items without touching the real inventory.
        int n = inv.m_6643_();
        int[] left = new int[n];
        for (int i = 0; i < n; i++) {
            ItemStack s = inv.m_8020_(i);
            left[i] = s.m_41619_() ? 0 : s.m_41613_();
        }
        // Ingredients take the first slot with count left, in slot order, and no other arrangement
        // is tried.
        for (Ingredient ing : recipe.m_7527_()) {
            if (ing.m_43947_())
                continue; // empty slot
            boolean found = false;
            for (int i = 0; i < n; i++) {
                if (left[i] > 0 && ing.test(inv.m_8020_(i))) {
                    left[i]--;
                    found = true;
                    break;
                }
            }
            if (!found)
                return false;
        }
        return true;
    }

    /**
     * Craft {@code recipe} from the inventory: consume the ingredients,
     * add the result, and return it. Returns {@link ItemStack#EMPTY} (and
     * changes nothing) if the recipe can't be satisfied. If a crafter (the
     * mimic doing it) is given, its traits can save or waste material, lose
     * or double the output, and damage the returned stack. A null crafter is
     * the deterministic path.
     */
    public static ItemStack craft(MimicInventory inv, Recipe<?> recipe, ServerLevel level) {
        return craft(inv, recipe, level, null);
    }

    public static ItemStack craft(MimicInventory inv, Recipe<?> recipe, ServerLevel level, PlayerMimic crafter) {
        // The up-front check means a failed craft consumes nothing.
        if (!canCraft(inv, recipe))
            return ItemStack.f_41583_;
        // Consume per the crafter's traits: a crafter may save the material
        // or have a chance to waste an extra one.
        for (Ingredient ing : recipe.m_7527_()) {
            if (ing.m_43947_())
                continue;
            if (MimicSpecialty.crafterSavesMaterial(crafter))
                continue; // material saved
            consumeIngredient(inv, ing);
            // Waste consumes a second item of the same ingredient; if none is left, nothing more
            // is taken.
            if (crafter != null && crafter.m_217043_().m_188500_() < crafter.traitCraftWasteChance())
                consumeIngredient(inv, ing); // sometimes pays twice
        }
        ItemStack out = recipe.m_8043_(level.m_9598_()).m_41777_();
        // Material is already spent by the time the output is lost.
        if (crafter != null && crafter.traitLosesOutput())
            return ItemStack.f_41583_; // the output is lost
        int count = out.m_41613_();
        if (crafter != null && crafter.traitCraftDoubles())
            count *= 2; // bonus yield
        // The inventory gets count items, possibly doubled, while the returned stack keeps the
        // recipe's own count.
        inv.add(out.m_41720_(), count);
        // trait reward for a finished craft
        if (crafter != null)
            crafter.traitCraftReward();
        // damaged output: set to a third of max damage
        if (crafter != null && crafter.traitCraftDamaged() && out.m_41763_())
            out.m_41721_(out.m_41776_() / 3);
        return out;
    }

    public static boolean craftChain(MimicInventory inv, ServerLevel level, Item want, int depth) {
        // Each top-level call gets a fresh memo, cycle set and budget, so no state leaks between
        // searches.
        return craftChain(inv, level, want, depth, new Search(new HashSet<>(), new HashMap<>(), new int[] { SEARCH_BUDGET }));
    }

    /**
     * True means want was crafted directly or one of its missing ingredients was made at a lower
     * level. want itself may still be missing.
     */
    private static boolean craftChain(MimicInventory inv, ServerLevel level, Item want, int depth, Search s) {
        if (want == null || depth < 0)
            return false;
        // A recipe tree re-converges: the shared memo lets a sub-goal fail
        // once, not exponentially. A recorded failure only short-circuits
        // attempts with the same or less depth to work with — a shallow
        // failure must not poison a later deep attempt.
        Integer was = s.failedAt.get(want);
        // Example: a failure recorded at depth 2 blocks later tries at depth 2 or 1, but a try at
        // depth 3 still runs.
        if (was != null && was >= depth) return false;
        // shared cap on attempts across the whole search (see SEARCH_BUDGET).
        if (s.budget[0]-- <= 0) return false;
        if (!s.inProgress.add(want))
            return false; // cycle / already chasing this exact item
        boolean ok = false;
        try {
            // Direct: the inventory already satisfies a recipe for it.
            Recipe<?> direct = findRecipeFor(inv, level, want);
            if (direct != null) {
                // The nested craft has no crafter, so traits never apply inside a chain.
                craft(inv, direct, level);
                return ok = true;
            }
            if (depth == 0)
                return false;
            // Indirect: take the first recipe for the item and try to craft
            // each ingredient that isn't held, one level deeper.
            Recipe<?> generic = anyRecipeFor(level, want);
            if (generic == null)
                return false;
            boolean progressed = false;
            for (Ingredient ing : generic.m_7527_()) {
                if (ing.m_43947_())
                    continue; // empty slot
                // Fall back to the next ingredient whenever this one has no options.
                ItemStack[] opts = ing.m_43908_();
                if (opts.length == 0)
                    continue; // nothing can satisfy this slot
                // already in hand? skip.
                boolean held = false;
                // Holding a single item of any option counts as covered, whatever the recipe
                // needs.
                for (ItemStack o : opts)
                    if (inv.count(o.m_41720_()) > 0) {
                        held = true;
                        break;
                    }
                if (held)
                    continue;
                // otherwise try to craft one of the first few options
                Set<Item> tried = new HashSet<>();
                for (ItemStack o : opts) {
                    // Repeated options are skipped without using up one of the eight tries.
                    if (!tried.add(o.m_41720_()))
                        continue;
                    // An item is added before the size check, so at most eight distinct options
                    // are chased. Once the shared budget runs out the loop stops early.
                    if (tried.size() > OPTIONS_PER_INGREDIENT || s.budget[0] <= 0)
                        break;
                    if (craftChain(inv, level, o.m_41720_(), depth - 1, s)) {
                        progressed = true;
                        // One successful sub-craft is enough progress for this level.
                        break;
                    }
                }
            }
            if (!progressed)
                return false;
            // retry now that an ingredient was made
            Recipe<?> again = findRecipeFor(inv, level, want);
            if (again != null)
                craft(inv, again, level);
            return ok = true;
        } finally {
            // The item leaves the chase set on every exit, so sibling branches may chase it again.
            s.inProgress.remove(want);
            // merge with max keeps the deepest failure, which blocks the widest range of later
            // tries.
            if (!ok) s.failedAt.merge(want, depth, Math::max); // remember the depth that FAILED
        }
    }

    /**
     * Result item -> crafting recipes index. Rebuilt when the level's recipe
     * manager is a different instance or the index was invalidated on
     * datapack sync.
     */
    private static Map<Item, List<Recipe<?>>> byOutput = null;
    private static RecipeManager indexedFor = null;

    /**
     * Clearing both fields makes the next lookup rebuild.
     */
    public static void invalidateIndex() {
        byOutput = null;
        indexedFor = null;
    }

    private static List<Recipe<?>> recipesMaking(ServerLevel level, Item wanted) {
        RecipeManager rm = level.m_7465_();
        Map<Item, List<Recipe<?>>> idx = byOutput;
        // The manager is compared by identity, so a new manager instance forces a rebuild even
        // without a sync event.
        if (idx == null || indexedFor != rm) {
            // The index is built in a local map and published only when complete.
            idx = new HashMap<>();
            for (Recipe<?> r : rm.m_44013_(RecipeType.f_44107_)) {
                ItemStack out = r.m_8043_(level.m_9598_());
                // Recipes with no output cannot be looked up by result, so they are left out.
                if (out.m_41619_()) continue;
                idx.computeIfAbsent(out.m_41720_(), k -> new ArrayList<>()).add(r);
            }
            byOutput = idx;
            indexedFor = rm;
        }
        // The empty list returned for an unknown item is shared and immutable.
        return idx.getOrDefault(wanted, List.of());
    }

    /**
     * Registered on the Forge event bus for this mod id. A datapack sync drops the index so
     * reloaded recipes are read again.
     */
    @Mod.EventBusSubscriber(modid = "insanitywithothers")
    public static final class IndexReset {
        @SubscribeEvent
        public static void onDatapackSync(OnDatapackSyncEvent e) {
            invalidateIndex();
        }
    }

    /** A crafting recipe the 2x2 player grid can hold (no crafting table). */
    public static boolean fitsInHandGrid(Recipe<?> recipe) {
        // Anything that is not a crafting recipe never fits, so it always counts as needing a
        // table.
        return recipe instanceof CraftingRecipe cr && cr.m_8004_(2, 2);
    }

    /** Would crafting this recipe need a crafting table? */
    public static boolean needsTable(Recipe<?> recipe) {
        return !fitsInHandGrid(recipe);
    }

    /**
     * A recipe that produces {@code wanted} AND satisfies the inventory.
     * {@code handOnly} restricts it to hand-craftable recipes.
     */
    public static Recipe<?> findRecipeFor(MimicInventory inv, ServerLevel level, Item wanted, boolean handOnly) {
        for (Recipe<?> r : recipesMaking(level, wanted))
            if (canCraft(inv, r) && (!handOnly || !needsTable(r)))
                return r;
        return null;
    }

    /** A recipe that produces {@code wanted} and satisfies the inventory, table or not. */
    public static Recipe<?> findRecipeFor(MimicInventory inv, ServerLevel level, Item wanted) {
        for (Recipe<?> r : recipesMaking(level, wanted))
            if (canCraft(inv, r))
                return r;
        return null;
    }

    /** A recipe that merely produces {@code wanted}, craftable or not. */
    public static Recipe<?> anyRecipeFor(ServerLevel level, Item wanted) {
        List<Recipe<?>> r = recipesMaking(level, wanted);
        // The first recipe in the manager's order is used, even if another recipe for the same
        // item is easier.
        return r.isEmpty() ? null : r.get(0);
    }

    /** A copy of the non-empty stacks — the simulation consumes this, not the real stock. */
    private static List<ItemStack> snapshotInventory(MimicInventory inv) {
        List<ItemStack> copy = new ArrayList<>();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (!s.m_41619_())
                copy.add(s.m_41777_());
        }
        return copy;
    }

    /** Consume one matching count-item from the snapshot. */
    private static boolean consumeFromSnapshot(List<ItemStack> snap, Ingredient ing) {
        for (ItemStack s : snap) {
            // Stacks drained to zero stay in the list and are passed over by the count check.
            if (s.m_41613_() > 0 && ing.test(s)) {
                s.m_41774_(1);
                return true;
            }
        }
        return false;
    }

    /**
     * Consume one count-item matching {@code ing} from the inventory, in place.
     */
    private static void consumeIngredient(MimicInventory inv, Ingredient ing) {
        // Scans every slot, not only usable ones. If nothing matches, it does nothing and reports
        // nothing.
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (s.m_41619_() || !ing.test(s))
                continue;
            s.m_41774_(1);
            // A drained stack is replaced by the shared empty stack.
            if (s.m_41619_())
                inv.m_6836_(i, ItemStack.f_41583_);
            inv.m_6596_();
            return;
        }
    }

    // Items the mimic wants to craft, in priority order.
    public static List<Item> craftingWishlist(boolean needsWeapon, boolean needsPickaxe, boolean needsFood, boolean isCrafter) {
        // List order is priority, so insert new items where their rank belongs.
        List<Item> wish = new ArrayList<>();
        // combat kit and tools: only when lacking
        if (needsWeapon)
            wish.addAll(List.of(Items.f_42383_, Items.f_42425_, Items.f_42420_));
        if (needsPickaxe)
            wish.addAll(List.of(Items.f_42385_, Items.f_42427_, Items.f_42422_));
        if (needsFood)
            wish.add(Items.f_42406_);
        // These five entries are added on every call, whatever the flags.
        wish.add(Items.f_42468_);
        wish.add(Items.f_42469_);
        wish.add(Items.f_42470_);
        wish.add(Items.f_42471_);
        wish.add(Items.f_42740_);
        // extra items for a mimic who crafts
        if (isCrafter)
            wish.addAll(List.of(Items.f_41960_, Items.f_41962_, Items.f_42009_, Items.f_42000_,
                    Items.f_41963_, Items.f_42342_, Items.f_42446_));
        return wish;
    }

    /** Fixed mimic-only recipes: result item -> required material stacks. */
    public static final Map<Item, ItemStack[]> MIMIC_ONLY = Map.of(Items.f_42655_, new ItemStack[] { new ItemStack(Items.f_42454_, 3) },
    Items.f_42450_, new ItemStack[] { new ItemStack(Items.f_42454_, 5), new ItemStack(Items.f_42416_, 2) },
    Items.f_42654_, new ItemStack[] { new ItemStack(Items.f_42454_, 7) },
    Items.f_42651_, new ItemStack[] { new ItemStack(Items.f_42416_, 7) },
    Items.f_42653_, new ItemStack[] { new ItemStack(Items.f_42415_, 7) }
    );

    // Does the inventory hold every material of the mimic-only recipe?
    public static boolean canCraftMimicOnly(MimicInventory inv, Item item) {
        ItemStack[] r = MIMIC_ONLY.get(item);
        if (r == null || inv == null)
            return false;
        for (ItemStack req : r)
            if (inv.count(req.m_41720_()) < req.m_41613_())
                return false;
        return true;
    }

    // Consume the mats (count-based) and add the finished item.
    public static boolean craftMimicOnly(MimicInventory inv, Item item) {
        if (!canCraftMimicOnly(inv, item))
            return false;
        for (ItemStack req : MIMIC_ONLY.get(item))
            inv.consume(req.m_41720_(), req.m_41613_());
        // Always one item is made, whatever the material cost.
        inv.add(item, 1);
        return true;
    }

    // Real recipe first, mimic-only recipe as fallback.
    public static boolean canCraftTack(MimicInventory inv, ServerLevel level, Item item) {
        if (inv == null || item == null)
            return false;
        // With no level, only mimic-only recipes are considered.
        if (level != null && findRecipeFor(inv, level, item) != null)
            return true;
        return canCraftMimicOnly(inv, item);
    }

    // Forms taking the mimic instead of its inventory
    public static boolean canCraftTackFor(PlayerMimic npc, Item item) {
        return npc != null && canCraftTack(npc.getInventory(), levelOf(npc), item);
    }

    public static boolean craftTackFor(PlayerMimic npc, Item item) {
        return npc != null && craftTack(npc.getInventory(), levelOf(npc), item);
    }

    private static ServerLevel levelOf(PlayerMimic npc) {
        // A level that is not a ServerLevel yields null, which limits the mimic to mimic-only
        // recipes.
        return npc.m_9236_() instanceof ServerLevel sl ? sl : null;
    }

    // Crafts the item: real recipe first, mimic-only recipe as fallback.
    public static boolean craftTack(MimicInventory inv, ServerLevel level, Item item) {
        if (inv == null || item == null)
            return false;
        if (level != null) {
            Recipe<?> real = findRecipeFor(inv, level, item);
            // Without a crafter the output cannot be lost, so an empty result here means the
            // recipe could not be met.
            if (real != null && !craft(inv, real, level).m_41619_())
                return true;
        }
        return craftMimicOnly(inv, item);

    }

}
