package com.lannoto.insanitywithothers.common.compat;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.MimicInventory;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.block.Block;

/**
 * Lets mimics cook in a Farmer's Delight cooking pot: finding a heated pot, loading a recipe's
 * ingredients and vessel, and collecting the meal.
 */
public final class CookingPot {

    private CookingPot() {}

    /** The pot's ingredient slots. */
    public static final int INGREDIENTS = 6;
    /** Where the finished meal is shown. */
    public static final int MEAL_SLOT = 6;
    /** Where the vessel for the meal goes. */
    public static final int CONTAINER_SLOT = 7;
    /** Where the packed meal ends up. */
    public static final int OUTPUT_SLOT = INGREDIENTS + 2;

    /**
     * Recipes are kept only when their type's registry key equals this location.
     */
    private static final ResourceLocation COOKING = new ResourceLocation("farmersdelight", "cooking");

    /**
     * Whether Farmer's Delight is loaded and has a cooking pot.
     */
    public static boolean available() {
        return ModCompat.isLoaded("farmersdelight") && block() != null;
    }

    /** The cooking pot block, resolved by registry. */
    public static Block block() {
        return ModCompat.block("farmersdelight", "cooking_pot");
    }

    /**
     * Whether there is still a cooking pot at this position with a heat source below it.
     */
    public static boolean stillHeated(ServerLevel level, BlockPos pot) {
        Block b = block();
        if (b == null || pot == null) return false;
        // The position must still hold the pot block itself, and the block below must be in
        // farmersdelight:heat_sources.
        if (!level.m_8055_(pot).m_60713_(b)) return false;
        return level.m_8055_(pot.m_7495_())
                .m_204336_(TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("farmersdelight", "heat_sources")));
    }

    /**
     * A cooking pot with a heat source below it within range, or null.
     */
    public static BlockPos findHeated(ServerLevel level, BlockPos origin, int range) {
        Block pot = block();
        if (pot == null) return null;
        TagKey<Block> heat = TagKey.m_203882_(Registries.f_256747_,
                new ResourceLocation("farmersdelight", "heat_sources"));
        // The scan box is (2·range+1) wide on x and z and 7 blocks tall. For range 8 that is
        // 17×7×17 = 2023 positions. The first match in iteration order wins, not the nearest one.
        for (BlockPos p : BlockPos.m_121940_(origin.m_7918_(-range, -3, -range),
                origin.m_7918_(range, 3, range))) {
            if (!level.m_8055_(p).m_60713_(pot)) continue;
            if (!level.m_8055_(p.m_7495_()).m_204336_(heat)) continue;
            return p.m_7949_();
        }
        return null;
    }

    /** The inventory of the block entity at this position, as a container. */
    public static ItemHandlerContainer inventoryAt(ServerLevel level, BlockPos p) {
        return ItemHandlerContainer.of(level.m_7702_(p));
    }

    // ── What there is to cook ──────────────────────────────────────────────────
    //
    // Cached for CACHE_TICKS, or until the game time goes backwards.

    private static List<Recipe<?>> cached;
    private static long cachedAt = Long.MIN_VALUE;
    private static final long CACHE_TICKS = 400L;

    /** Every Farmer's Delight cooking recipe the recipe manager knows. */
    public static List<Recipe<?>> recipes(ServerLevel level) {
        long now = level.m_46467_();
        // The null check must come first. With cachedAt at Long.MIN_VALUE, now − cachedAt
        // overflows to a negative number and would pass the age test. For example, a list built at
        // tick 1000 is reused through tick 1399 and rebuilt at tick 1400, or as soon as the time
        // drops below 1000. One cache serves every level passed in.
        if (cached != null && now - cachedAt < CACHE_TICKS && now >= cachedAt) return cached;
        List<Recipe<?>> out = new ArrayList<>();
        for (Recipe<?> r : level.m_7465_().m_44051_()) {
            ResourceLocation typeKey = BuiltInRegistries.f_256990_.m_7981_(r.m_6671_());
            if (typeKey != null && COOKING.equals(typeKey)) out.add(r);
        }
        cached = out;
        cachedAt = now;
        return out;
    }

    /** The first recipe that makes this item, or null. */
    public static Recipe<?> recipeFor(ServerLevel level, Item want) {
        if (want == null || want == Items.f_41852_) return null;
        for (Recipe<?> r : recipes(level)) {
            // Returns the first match in recipe list order. Later recipes for the same item are
            // never chosen.
            if (r.m_8043_(level.m_9598_()).m_41720_() == want) return r;
        }
        return null;
    }

    /**
     * The first cooking recipe whose ingredients are all in this inventory, or null.
     */
    public static Recipe<?> recipeFromPack(ServerLevel level, MimicInventory inv) {
        if (inv == null) return null;
        for (Recipe<?> r : recipes(level)) {
            boolean haveAll = true;
            for (Ingredient ing : r.m_7527_()) {
                // Ingredients for which m_43947_ is true are skipped both here and in load, so the
                // two agree on what counts.
                if (ing.m_43947_()) continue;
                // This only checks that the inventory holds at least one matching item. Two
                // ingredients satisfied by the same item both pass with a single item held, and
                // load may then report MISSING_INGREDIENT.
                if (firstHeld(inv, ing) == null) { haveAll = false; break; }
            }
            if (haveAll) return r;
        }
        return null;
    }

    /** The first item matching this ingredient that the inventory holds, or null. */
    public static Item firstHeld(MimicInventory inv, Ingredient ing) {
        for (ItemStack opt : ing.m_43908_()) {
            if (!opt.m_41619_() && inv.count(opt.m_41720_()) > 0) return opt.m_41720_();
        }
        return null;
    }

    /**
     * The vessel a recipe's meal is packed in, or EMPTY when it needs none.
     *
     * <p>Asks the recipe's own getOutputContainer() if it has one, else the meal's crafting remainder.</p>
     */
    public static ItemStack containerFor(ServerLevel level, Recipe<?> recipe) {
        if (recipe == null) return ItemStack.f_41583_;
        // Looked up reflectively, so there is no compile-time dependency on the recipe class.
        try {
            // Any Throwable falls back to the crafting remainder, including a missing method, so
            // this works with any recipe class.
            Object got = recipe.getClass().getMethod("getOutputContainer").invoke(recipe);
            // An empty stack from the recipe also falls back to the remainder.
            if (got instanceof ItemStack st && !st.m_41619_()) return st;
        } catch (Throwable ignored) {}
        ItemStack meal = recipe.m_8043_(level.m_9598_());
        return meal.hasCraftingRemainingItem() ? meal.getCraftingRemainingItem() : ItemStack.f_41583_;
    }

    /** Whether all ingredient slots are empty. */
    public static boolean isIdle(ItemHandlerContainer c) {
        for (int i = 0; i < INGREDIENTS; i++) {
            if (!c.m_8020_(i).m_41619_()) return false;
        }
        return true;
    }

    public enum Load { STARTED, BUSY, MISSING_INGREDIENT, REFUSED }

    /**
     * Fill the pot for a recipe.
     *
     * <p>One held item per ingredient, then the vessel if the mimic has one. A missing or refused
     * ingredient empties the pot back into the mimic's pack.</p>
     */
    public static Load load(ServerLevel level, PlayerMimic npc, ItemHandlerContainer c,
                            Recipe<?> recipe, BlockPos pot) {
        // The pot counts as busy when any ingredient slot 0–5 holds something. The meal, container
        // and output slots are not checked.
        if (!isIdle(c)) return Load.BUSY;
        MimicInventory inv = npc.getInventory();
        if (inv == null) return Load.REFUSED;

        // Ingredients fill the slots in order; any beyond the pot's ingredient slots are left out.
        int slot = 0;
        for (Ingredient ing : recipe.m_7527_()) {
            if (ing.m_43947_()) continue;
            // A recipe with more than six counted ingredients loads only the first six and still
            // returns STARTED.
            if (slot >= INGREDIENTS) break;
            Item held = firstHeld(inv, ing);
            // Earlier ingredients were already taken from the pack, so unload gives them back.
            if (held == null) { unload(c, inv); return Load.MISSING_INGREDIENT; }
            if (!c.place(slot, new ItemStack(held))) {
                IWOMod.LOGGER.info("[Cook] {} could not put {} into the pot at {} — unloading",
                        npc.getBaseName(), held.m_41466_().getString(), pot);
                unload(c, inv);
                return Load.REFUSED;
            }
            // The item is taken from the pack only after place() succeeds, so a refused item stays
            // with the mimic.
            inv.consume(held, 1);
            slot++;
        }

        ItemStack vessel = containerFor(level, recipe);
        // A vessel already in slot 7 is left alone and none is added.
        if (!vessel.m_41619_() && c.m_8020_(CONTAINER_SLOT).m_41619_()) {
            Item need = vessel.m_41720_();
            if (inv.count(need) <= 0) {
                // Cooks anyway; without the vessel the meal stays in the meal slot.
                IWOMod.LOGGER.info("[Cook] {} has no {} for the pot at {} — the meal will sit in the display slot where nothing can reach it",
                        npc.getBaseName(), vessel.m_41786_().getString(), pot);
            } else if (c.place(CONTAINER_SLOT, new ItemStack(need))) {
                inv.consume(need, 1);
            } else {
                IWOMod.LOGGER.info("[Cook] {} could not put a {} in the pot at {}",
                        npc.getBaseName(), vessel.m_41786_().getString(), pot);
            }
        }
        return Load.STARTED;
    }

    /**
     * Take the meal out and pocket it.
     *
     * <p>From the output slot if there is a meal there, otherwise from the meal slot.</p>
     *
     * @return how much was taken
     */
    public static int collect(PlayerMimic npc, ItemHandlerContainer c, BlockPos pot, boolean explain) {
        // The output slot is slot 8 (INGREDIENTS + 2) and is tried first. The meal slot 6 is used
        // only when slot 8 is empty.
        ItemStack meal = c.m_8020_(OUTPUT_SLOT);
        int from = OUTPUT_SLOT;
        if (meal.m_41619_()) {
            meal = c.m_8020_(MEAL_SLOT);
            from = MEAL_SLOT;
        }
        if (meal.m_41619_()) return 0;
        MimicInventory inv = npc.getInventory();
        if (inv == null) return 0;
        // Asks for the whole stack, but the handler may give back less or nothing. took is what
        // actually came out.
        ItemStack got = c.m_7407_(from, meal.m_41613_());
        int took = got.m_41613_();
        if (took <= 0) {
            if (explain) {
                IWOMod.LOGGER.info("[Cook] {} cannot take {} out of slot {} of the pot at {} — no face of it allows that. The right vessel in the container slot is what moves a meal to the slot that can be reached.",
                        npc.getBaseName(), meal.m_41786_().getString(),
                        from, pot);
            }
            return 0;
        }
        int spare = inv.add(got.m_41720_(), took);
        // Whatever the pack cannot hold is passed to m_19983_ as a new stack, not left in the pot.
        if (spare > 0) npc.m_19983_(new ItemStack(got.m_41720_(), spare));
        npc.addFoodItem(got.m_41720_());
        // The sanity change is applied only for a nonzero trait value, and it may be negative.
        if (npc.traitCookSanity() != 0.0) npc.addSanity((float) npc.traitCookSanity());
        IWOMod.LOGGER.info("[Cook] {} took {} x{} out of the pot at {}",
                npc.getBaseName(), got.m_41786_().getString(), took, pot);
        return took;
    }

    /** Empties the ingredient slots back into the mimic's pack. */
    public static void unload(ItemHandlerContainer c, MimicInventory inv) {
        for (int i = 0; i < INGREDIENTS; i++) {
            ItemStack st = c.m_8020_(i);
            if (st.m_41619_()) continue;
            // Only what the handler releases goes back to the pack. A stack it refuses stays in
            // the pot.
            ItemStack back = c.m_7407_(i, st.m_41613_());
            if (!back.m_41619_()) inv.add(back.m_41720_(), back.m_41613_());
        }
    }
}
