package com.lannoto.insanitywithothers.common.compat;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.MimicInventory;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

/**
 * Reads Farmer's Delight's <b>cutting board</b>.
 * <br><br>
 * <b>Process.</b> A cutting recipe is an <i>in-world</i> recipe: someone has to put the
 * ingredient on the board, swing the right tool, and take what comes out. The mimic does
 * all three.
 * <br><br>
 * <b>Safe resolution.</b> The cutting recipe's {@code getResults()} returns a <i>List</i>,
 * so results are read from the {@link #CUTTING} recipes here using {@code getResults()}
 * directly. The mod's classes are only reached through reflection, never referenced.
 */
public final class CuttingBoard {

    private CuttingBoard() {}

    private static final ResourceLocation CUTTING = new ResourceLocation("farmersdelight", "cutting");

    /** Radius around the board in which new drops are collected after a cut. */
    private static final double DROP_RADIUS = 2.0;

    /** The cached cutting recipes. */
    private static List<Recipe<?>> cached;

    /** Game time at which {@link #cached} was filled. */
    private static long cachedAt = Long.MIN_VALUE;

    /** How many ticks the recipe cache is trusted before it is rebuilt. */
    private static final long CACHE_TICKS = 400L;

    /** True when the mod and its board are here. */
    public static boolean available() {
        return ModCompat.isLoaded("farmersdelight") && block() != null;
    }

    /** The cutting board block, or null when the id does not exist. */
    public static Block block() {
        return ModCompat.block("farmersdelight", "cutting_board");
    }

    /** Every cutting recipe the world knows. Cached for {@link #CACHE_TICKS} ticks of game time. */
    public static List<Recipe<?>> recipes(ServerLevel level) {
        // The same list serves until CACHE_TICKS have passed: filled at 1000, it is reused up to
        // 1399 and rebuilt at 1400. If the clock reads below cachedAt, the list is rebuilt at
        // once.
        long now = level.m_46467_();
        if (cached != null && now - cachedAt < CACHE_TICKS && now >= cachedAt) {
            return cached;
        }
        List<Recipe<?>> found = new ArrayList<>();
        // Recipes are picked by their serializer's registry id, so no Farmer's Delight class is
        // ever named here.
        for (Recipe<?> recipe : level.m_7465_().m_44051_()) {
            ResourceLocation serial = BuiltInRegistries.f_256990_.m_7981_(recipe.m_6671_());
            if (serial != null && CUTTING.equals(serial)) {
                found.add(recipe);
            }
        }
        cached = found;
        cachedAt = now;
        return found;
    }

    /** The result stacks a cutting recipe can make - its {@code getResults()} list, or empty. */
    public static List<ItemStack> resultsOf(Recipe<?> recipe) {
        try {
            // Reflection on the concrete class means a recipe without getResults() simply yields
            // nothing instead of failing.
            Object r = recipe.getClass().getMethod("getResults").invoke(recipe);
            if (r instanceof List<?> list) {
                List<ItemStack> out = new ArrayList<>();
                for (Object o : list) {
                    if (o instanceof ItemStack st && !st.m_41619_()) {
                        // These are the recipe's own stacks, added as they are, so callers must
                        // not change them.
                        out.add(st);
                    }
                }
                return out;
            }
        } catch (Throwable t) {
            // No usable getResults(); treated as having no results.
        }
        // Any failure or a non-List return gives an immutable empty list.
        return List.of();
    }

    /** The recipe's tool - what the mimic has to hold to cut. Empty when it cannot be read. */
    public static Ingredient toolFor(Recipe<?> recipe) {
        try {
            Object r = recipe.getClass().getMethod("getTool").invoke(recipe);
            if (r instanceof Ingredient ing) {
                return ing;
            }
        } catch (Throwable t) {
            // No usable getTool(); falls back to the empty ingredient.
        }
        // The fallback is the empty ingredient, so a caller always gets a non-null Ingredient.
        return Ingredient.f_43901_;
    }

    /** The first cutting recipe that makes {@code want}, or null when there is none. */
    public static Recipe<?> recipeFor(ServerLevel level, Item want) {
        if (want == null) {
            return null;
        }
        // Recipes are checked in cache order and the first match wins, even if a later one also
        // makes want.
        for (Recipe<?> candidate : recipes(level)) {
            for (ItemStack result : resultsOf(candidate)) {
                if (result.m_41720_() == want) {
                    return candidate;
                }
            }
        }
        return null;
    }

    /** Every item a cutting recipe can produce. */
    public static Set<Item> everyResult(ServerLevel level) {
        // The linked set keeps the first-seen order and drops items that several recipes share.
        Set<Item> out = new LinkedHashSet<>();
        for (Recipe<?> recipe : recipes(level)) {
            for (ItemStack r : resultsOf(recipe)) {
                out.add(r.m_41720_());
            }
        }
        return out;
    }

    /** The first empty cutting board within {@code range} blocks (3 up and down), or null. */
    public static BlockPos findFree(ServerLevel level, BlockPos origin, int range) {
        Block board = block();
        if (board == null) {
            return null;
        }
        // With range 5 this walks 11 by 7 by 11, which is 847 positions, and stops at the first
        // free board.
        for (BlockPos p : BlockPos.m_121940_(origin.m_7918_(-range, -3, -range),
                origin.m_7918_(range, 3, range))) {
            if (!level.m_8055_(p).m_60713_(board)) {
                continue;
            }
            BlockEntity be = level.m_7702_(p);
            if (be != null && isEmpty(be)) {
                // Returned through m_7949_ rather than as the loop's own position.
                return p.m_7949_();
            }
        }
        return null;
    }

    // --- the board itself, through a mod class we have not referenced ------

    /** True when the board entity exists and holds nothing. */
    public static boolean isEmptyBoard(BlockEntity be) {
        return be != null && isEmpty(be);
    }

    /**
     * Any reflection failure reads as not empty, so such a board is skipped by findFree and
     * refused as BUSY by place.
     */
    private static boolean isEmpty(BlockEntity be) {
        try {
            Object r = be.getClass().getMethod("isEmpty").invoke(be);
            return r instanceof Boolean b && b;
        } catch (Throwable t) {
            return false;
        }
    }

    /** What a turn at the board ended in. */
    public enum Cut { DONE, BUSY, NO_INPUT, NO_TOOL, REFUSED }

    /** Put one ingredient on the free board, one item at a time, just as a player does. */
    public static Cut place(ServerLevel level, PlayerMimic npc, BlockPos pos, Recipe<?> recipe) {
        BlockEntity be = level.m_7702_(pos);
        if (be == null) {
            return Cut.REFUSED;
        }
        if (!isEmpty(be)) {
            return Cut.BUSY;
        }
        MimicInventory inv = npc.getInventory();
        if (inv == null) {
            return Cut.REFUSED;
        }
        // Only the first ingredient is placed; a recipe with none asks for the empty ingredient.
        List<Ingredient> ins = recipe.m_7527_();
        Ingredient want = ins.isEmpty() ? Ingredient.f_43901_ : ins.get(0);
        Item one = CookingPot.firstHeld(inv, want);
        if (one == null) {
            return Cut.NO_INPUT;
        }
        // Checked before placing, so the food is not put down with nothing to cut it with.
        if (CookingPot.firstHeld(inv, toolFor(recipe)) == null) {
            return Cut.NO_TOOL;
        }
        ItemStack left = addItem(be, new ItemStack(one));
        // addItem returns what is left over; null means the call failed. Only a fully taken item
        // is consumed from the inventory.
        if (left != null && left.m_41619_()) {
            inv.consume(one, 1);
            return Cut.DONE;
        }
        // The board did not take the whole item, so the mimic keeps it.
        return Cut.REFUSED;
    }

    /** Swing the tool and take whatever new drops appear around the board. */
    public static Cut chop(ServerLevel level, PlayerMimic npc, BlockPos pos, Recipe<?> recipe) {
        BlockEntity be = level.m_7702_(pos);
        if (be == null) {
            return Cut.REFUSED;
        }
        MimicInventory inv = npc.getInventory();
        if (inv == null) {
            return Cut.REFUSED;
        }
        Item chopTool = CookingPot.firstHeld(inv, toolFor(recipe));
        if (chopTool == null) {
            return Cut.NO_TOOL;
        }
        // Count what is already on the ground, so that THIS cut's results can be told
        // apart from every other thing some player dropped.
        AABB around = new AABB(pos).m_82400_(DROP_RADIUS);
        // Entity ids of drops already there; anything not in this set after the cut counts as its
        // output.
        Set<Integer> before = new HashSet<>();
        for (ItemEntity item : level.m_45976_(ItemEntity.class, around)) {
            before.add(item.m_19879_());
        }
        if (!process(be, new ItemStack(chopTool))) {
            // The cut failed: take the stored item back off the board.
            ItemStack back = removeItem(be);
            if (back != null && !back.m_41619_()) {
                // A failed cut hands the stored item back so it is not stranded on the board.
                inv.add(back.m_41720_(), back.m_41613_());
            }
            return Cut.REFUSED;
        }
        // New ground items near the board are the ones this cut dropped - take them.
        int took = 0;
        for (ItemEntity item : level.m_45976_(ItemEntity.class, around)) {
            if (before.contains(item.m_19879_())) {
                continue;
            }
            ItemStack st = item.m_32055_();
            if (st.m_41619_()) {
                continue;
            }
            // add returns what would not fit. A stack of 5 with room for 3 gives spare 2: took
            // rises by 3 and the ground stack shrinks to 2.
            int spare = inv.add(st.m_41720_(), st.m_41613_());
            took += st.m_41613_() - spare;
            if (spare <= 0) {
                // The whole stack fitted, so the ground entity is removed and the item is not
                // counted twice.
                item.m_146870_();
            } else {
                st.m_41764_(spare);
            }
        }
        IWOMod.LOGGER.info("[Board] {} cut something at {} and took {} item(s)",
                npc.getBaseName(), pos, took);
        return Cut.DONE;
    }

    private static ItemStack addItem(BlockEntity be, ItemStack s) {
        try {
            // Looked up with an ItemStack parameter; a method of another signature counts as
            // missing.
            Object r = be.getClass().getMethod("addItem", ItemStack.class).invoke(be, s);
            return r instanceof ItemStack st ? st : null;
        } catch (Throwable t) {
            return null;
        }
    }

    private static ItemStack removeItem(BlockEntity be) {
        try {
            Object r = be.getClass().getMethod("removeItem").invoke(be);
            // A failure or a non-stack return gives the empty stack, never null.
            return r instanceof ItemStack st ? st : ItemStack.f_41583_;
        } catch (Throwable t) {
            return ItemStack.f_41583_;
        }
    }

    private static boolean process(BlockEntity be, ItemStack tool) {
        try {
            Method m = be.getClass().getMethod(
                    "processStoredItemUsingTool", ItemStack.class, Player.class);
            // No player is passed; the cut is made with the tool stack alone.
            Object r = m.invoke(be, tool, null);
            return r instanceof Boolean b && b;
        } catch (Throwable t) {
            return false;
        }
    }
}
