package com.lannoto.insanitywithothers.common.entity.building;

import com.lannoto.insanitywithothers.common.entity.MimicCrafting;
import com.lannoto.insanitywithothers.common.entity.MimicInventory;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Blocks;

/**
 * Shared "take one of {@code item} from the builder's inventory, crafting it if
 * need be" support for the builders. When a needed piece is out but a recipe
 * exists for it, it gets crafted on the spot (table recipes when a crafting
 * table is in reach, plain recipes otherwise) into the builder's inventory.
 */
public final class BuildProvisioner {
    private BuildProvisioner() {}

    /** Plank count a builder tops its stock up to when a piece it is about to
     *  place needs crafting. */
    private static final int PLANK_STOCK_CAP = 12;

    /**
     * Take one {@code item} from {@code npc}'s inventory, crafting it on the
     * spot if needed. Returns true if one was taken (always true for a debug
     * creative builder), false if it could not be produced right now.
     */
    public static boolean provideOne(PlayerMimic npc, ServerLevel level, Item item, boolean tableInReach) {
        MimicInventory inv = npc.getInventory();
        if (inv == null || item == null) return false;
        if (npc.isDebugCreative()) return true;
        if (inv.count(item) > 0) {
            inv.consume(item, 1);
            return true;
        }
        if (ensureCrafted(npc, level, item, tableInReach) && inv.count(item) > 0) {
            inv.consume(item, 1);
            return true;
        }
        return false;
    }

    private static boolean ensureCrafted(PlayerMimic npc, ServerLevel level, Item item, boolean tableAvailable) {
        MimicInventory inv = npc.getInventory();
        Recipe<?> r = MimicCrafting.findRecipeFor(inv, level, item, !tableAvailable);
        if (r != null) {
            MimicCrafting.craft(inv, r, level);
            return true;
        }
        if (recipeUsesPlanks(level, item)) BuildMaterials.sandIntoPlanks(npc, PLANK_STOCK_CAP);
        if (stockPlanks(npc, level)) {
            r = MimicCrafting.findRecipeFor(inv, level, item, !tableAvailable);
            if (r != null) { MimicCrafting.craft(inv, r, level); return true; }
        }
        return MimicCrafting.craftChain(inv, level, item, 3);
    }

    /** Tops the builder's plank stock up to the cap by crafting any plank
     *  recipe it can, at most eight times. True if any planks were made, or
     *  are already on hand. */
    private static boolean stockPlanks(PlayerMimic npc, ServerLevel level) {
        MimicInventory inv = npc.getInventory();
        if (inv.countMatching(s -> s.m_204117_(ItemTags.f_13168_)) >= PLANK_STOCK_CAP) return true;
        boolean madeAny = false;
        int guard = 0;
        while (inv.countMatching(s -> s.m_204117_(ItemTags.f_13168_)) < PLANK_STOCK_CAP && guard++ < 8) {
            Recipe<?> plankRecipe = findCraftablePlankRecipe(inv, level);
            if (plankRecipe == null) break;
            MimicCrafting.craft(inv, plankRecipe, level);
            madeAny = true;
        }
        return madeAny || inv.countMatching(s -> s.m_204117_(ItemTags.f_13168_)) > 0;
    }

    private static boolean recipeUsesPlanks(ServerLevel level, Item item) {
        ItemStack plank = new ItemStack(Items.f_42647_);
        for (Recipe<?> recipe : level.m_7465_().m_44013_(RecipeType.f_44107_)) {
            if (!recipe.m_8043_(level.m_9598_()).m_150930_(item)) continue;
            for (Ingredient ing : recipe.m_7527_()) {
                if (ing.test(plank)) return true;
            }
        }
        return false;
    }

    private static Recipe<?> findCraftablePlankRecipe(MimicInventory inv, ServerLevel level) {
        for (Recipe<?> recipe : level.m_7465_().m_44013_(RecipeType.f_44107_)) {
            ItemStack out = recipe.m_8043_(level.m_9598_());
            if (!out.m_204117_(ItemTags.f_13168_)) continue;
            if (MimicCrafting.canCraft(inv, recipe)) return recipe;
        }
        return null;
    }

    /** True if a crafting table is placed within {@code radius} of {@code origin}. */
    public static boolean tableInReach(ServerLevel level, BlockPos origin, int radius) {
        for (BlockPos p : BlockPos.m_121940_(origin.m_7918_(-radius, -2, -radius), origin.m_7918_(radius, 3, radius))) {
            if (level.m_8055_(p).m_60713_(Blocks.f_50091_)) return true;
        }
        return false;
    }
}
