package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.compat.CookingPot;
import com.lannoto.insanitywithothers.common.compat.CuttingBoard;
import com.lannoto.insanitywithothers.common.compat.ItemHandlerContainer;
import com.lannoto.insanitywithothers.common.entity.Containers;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.HireOrder;
import com.lannoto.insanitywithothers.common.entity.social.WorkshopOrder;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;

/**
 * Crafts the goods an order names. Each pass with a CRAFT order is a piece of
 * work anyone would know is happening: walk to the crafting table, stand still
 * for it, say so when there is nothing to do.
 *
 * It fetches from the supply chest, crafts, smelts, cooks in a pot or cuts on
 * a board, and delivers the finished work to the output chest.
 */
public class HiredWorkshopGoal extends Goal {

    /**
     * Compared squared in walkTo, so 4 blocks means a squared distance of 16.
     */
    private static final int REACH = 4;
    /** How close it stands to a table, oven, pot or board to work it. */
    private static final double WORK_REACH = 2.2;
    /** Ticks per crafted piece, before the work scaling. */
    private static final int CRAFT_TICKS = 30;
    /**
     * In ticks. 200 is 10 seconds, shared by every message this goal sends.
     */
    private static final int TELL_COOLDOWN = 200;
    /** Complain when not within reach after 10 seconds. */
    private static final int STUCK_TICKS = 200;
    /** Take up to a stack's worth at a time. */
    private static final int FETCH_STACK = 64;
    /** Come back and empty into the output chest once this many are carried. */
    private static final int DELIVER_AT = 16;
    private static final int POT_RANGE = 12;
    /** How long to wait at a busy pot before going back to the chest. */
    private static final int POT_PATIENCE = 20 * 30;
    /**
     * Five seconds between pot messages.
     */
    private static final int POT_SAY_EVERY = 20 * 5;
    private static final int BOARD_RANGE = 12;
    /** Land an item, then strike, with a beat between. */
    private static final int BOARD_PLACE_TICKS = 10;
    private static final int BOARD_CUT_TICKS = 10;
    private final PlayerMimic npc;

    /**
     * Each tick runs exactly one phase. FETCH is where every other phase returns when something is
     * missing.
     */
    private enum Phase { FETCH, CRAFT, SMELT, POT, BOARD, DELIVER }

    // What this smelts to by being cooked rather than crafted — resolved by
    // searching the recipes, not a list of items that happen to do it.
    private AbstractCookingRecipe smeltingFor(ServerLevel level, Item want) {
        return cookingFor(level, want);
    }

    /** The cooking recipe for an item, in whatever kind of oven suits it. */
    public static AbstractCookingRecipe cookingFor(ServerLevel level, Item want) {
        // The first recipe type in this list holding a recipe for the item wins. When several oven
        // types make the same item, this order decides which one is used.
        for (RecipeType<? extends AbstractCookingRecipe> type :
                java.util.List.of(RecipeType.f_44108_, RecipeType.f_44110_,
                        RecipeType.f_44109_, RecipeType.f_44111_)) {
            for (AbstractCookingRecipe r : level.m_7465_().m_44013_(type)) {
                // Matched on the result item alone, so any recipe whose output is that item
                // counts.
                if (r.m_8043_(level.m_9598_()).m_41720_() == want) return r;
            }
        }
        return null;
    }

    private static boolean isFuel(ItemStack s) {
        return burnTime(s) > 0;
    }

    private static int burnTime(ItemStack s) {
        return net.minecraftforge.common.ForgeHooks.getBurnTime(s, RecipeType.f_44108_);
    }

    /**
     * How good this stack is as fuel: its burn time, or -1 when it does not
     * burn or is needed for the work.
     */
    private int fuelScore(ServerLevel level, ItemStack s,
                          net.minecraft.world.item.crafting.Ingredient sparedInput) {
        if (s.m_41619_()) return -1;
        int burn = burnTime(s);
        if (burn <= 0) return -1;
        // The stuff being smelted cannot also be the fuel.
        if (sparedInput != null && sparedInput.test(s)) return -1;
        // Nor the thing it was sent for, nor anything it is making.
        if (s.m_41720_() == WorkshopOrder.item(npc)) return -1;
        // Everything made while this goal has run is in myWork, intermediates included.
        if (myWork.contains(s.m_41720_())) return -1;
        return burn;
    }

    // The step being made now: the order itself, or an intermediate on the
    // way to it, when the order is made in more than one hop.
    private Item current = null;
    /** The order item the carried-over state below belongs to. */
    private Item orderItem = null;
    private final java.util.Set<Item> produced = new java.util.HashSet<>();
    /** What it has made itself; never burned as fuel. */
    private final java.util.Set<Item> myWork = new java.util.HashSet<>();
    /** How many steps back along the recipe chain to search for materials. */
    private static final int MAX_CHAIN = 3;
    private Phase phase = Phase.FETCH;
    private int craftTimer;
    /**
     * Flips after each piece for a back-to-back crafter, so every other piece skips the wait.
     */
    private boolean bonusPiece;
    private int tellCooldown;
    private int stuckTicks;
    private BlockPos table;
    private int chestFuelBest = 0;
    private int potTicks;
    private int potSay;
    private BlockPos potPos;
    private BlockPos boardPos;
    /**
     * The carried count of the order item before the current cut, set whenever it heads for the
     * board.
     */
    private int madeBefore;
    private int boardTimer;

    public HiredWorkshopGoal(PlayerMimic npc) {
        this.npc = npc;
        // Claims movement and looking, so other goals using those flags are held off while this
        // one runs.
        m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    // Without a chest, a block, or something to make, it does not have an
    // order.
    private boolean ordered() {
        return npc.isHired()
                && npc.getHireOrder() == HireOrder.CRAFT
                && WorkshopOrder.missing(npc)
                    == com.lannoto.insanitywithothers.common.entity.social.WorkshopOrder.Missing.NOTHING
                && WorkshopOrder.stillWanted(npc);
    }

    @Override
    public boolean m_8036_() {
        return !npc.isCaptive()
                && ordered()
                && npc.m_9236_() instanceof ServerLevel
                && !npc.traitSkippingOrdersToday();
    }

    @Override
    public boolean m_8045_() {
        // Still running in DELIVER after the order no longer holds, for example once the last
        // piece is made, so finished goods still reach the output chest.
        if (ordered()) return true;
        // Still owed to the chest, when made.
        return phase == Phase.DELIVER && npc.isHired()
                && npc.getHireOrder() == HireOrder.CRAFT
                && npc.getHireOutputChest() != null;
    }

    @Override
    public void m_8056_() {
        // current, produced and myWork carry over from an earlier run of this goal on the same
        // entity while the order item stays the same.
        Item order = WorkshopOrder.item(npc);
        if (order != orderItem) {
            current = null;
            produced.clear();
            myWork.clear();
            orderItem = order;
        }
        phase = Phase.FETCH;
        craftTimer = 0;
        stuckTicks = 0;
        potTicks = 0;
        potSay = 0;
        potPos = null;
        boardPos = null;
        boardTimer = 0;
        // The chest's fuel is unknown until it has been looked at; until then
        // assume it may hold better than what is carried.
        chestFuelBest = Integer.MAX_VALUE;
        IWOMod.LOGGER.info("[PlayerMimic] {} opens the workshop: {} x{}",
                npc.getLogName(), WorkshopOrder.item(npc),
                WorkshopOrder.wanted(npc));
    }

    @Override
    public void m_8041_() {
        npc.m_21573_().m_26573_();
        table = null;
        potPos = null;
        boardPos = null;
        boardTimer = 0;
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return;
        if (tellCooldown > 0) tellCooldown--;

        switch (phase) {
            case FETCH -> tickFetch(level);
            case CRAFT -> tickCraft(level);
            case SMELT -> tickSmelt(level);
            case POT -> tickPot(level);
            case BOARD -> tickBoard(level);
            case DELIVER -> tickDeliver(level);
        }
    }

    private void tickFetch(ServerLevel level) {
        Item want = WorkshopOrder.item(npc);

        // The inventory can settle this without going anywhere.
        if (com.lannoto.insanitywithothers.common.entity.MimicCrafting
                .findRecipeFor(npc.getInventory(), level, want) != null) {
            current = want;
            phase = Phase.CRAFT;
            return;
        }
        // Last trip narrowed it to an intermediate that can be made from
        // what is carried. Go and make that; the rest comes on a later one.
        if (current != null && current != want
                && com.lannoto.insanitywithothers.common.entity.MimicCrafting
                    .findRecipeFor(npc.getInventory(), level, current) != null) {
            phase = Phase.CRAFT;
            return;
        }
        // Smelted rather than crafted: with the input and fuel in hand, and
        // no better fuel known to be in the chest, go straight to the oven.
        AbstractCookingRecipe smelt = smeltingFor(level, want);
        // Only the first ingredient of the cooking recipe is checked for.
        if (smelt != null && !smelt.m_7527_().isEmpty()) {
            net.minecraft.world.item.crafting.Ingredient in = smelt.m_7527_().get(0);
            boolean input = false;
            for (int i = 0; i < npc.getInventory().m_6643_(); i++) {
                ItemStack s = npc.getInventory().m_8020_(i);
                if (!s.m_41619_() && in.test(s)) { input = true; break; }
            }
            int fuel = carriedFuelScore(level, in);
            // Carried fuel has to score at least as high as the chest's best. While chestFuelBest
            // is still Integer.MAX_VALUE, this always fails, so the first smelting trip goes
            // through the chest. Example: carrying fuel that scores 1600 while the chest's best
            // scores 16000 sends it to the chest first.
            if (input && fuel > 0 && fuel >= chestFuelBest) {
                phase = Phase.SMELT;
                return;
            }
        }
        // Made in a cooking pot: with every ingredient carried, go straight
        // to it.
        net.minecraft.world.item.crafting.Recipe<?> potRecipe =
                CookingPot.available() ? CookingPot.recipeFor(level, want) : null;
        if (potRecipe != null && holdsAllFor(potRecipe)) {
            current = want;
            phase = Phase.POT;
            return;
        }
        // Cut on a cutting board: with every ingredient and the tool carried,
        // go straight to it.
        net.minecraft.world.item.crafting.Recipe<?> boardRecipe =
                CuttingBoard.available() ? CuttingBoard.recipeFor(level, want) : null;
        if (boardRecipe != null && holdsAllFor(boardRecipe)
                && CookingPot.firstHeld(npc.getInventory(),
                        CuttingBoard.toolFor(boardRecipe)) != null) {
            current = want;
            madeBefore = countOf(want);
            phase = Phase.BOARD;
            return;
        }

        BlockPos chest = npc.getHireSupplyChest();
        // This returns every tick until the chest is reached. Everything below runs only when it
        // is in reach.
        if (!walkTo(chest)) return;
        Container c = Containers.at(level, chest);
        if (c == null) {
            tell(level, "chat.insanitywithothers.workshop.no_supply");
            return;
        }

        // The whole chain is settled against this stock before anything
        // moves.
        current = resolve(level, want, c, 0);
        if (com.lannoto.insanitywithothers.common.entity.MimicCrafting
                .findRecipeFor(npc.getInventory(), level, current) != null) {
            phase = Phase.CRAFT;
            return;
        }

        // A recipe the inventory and chest together cover, else any recipe
        // for it.
        net.minecraft.world.item.crafting.Recipe<?> recipe
                = chestRecipeFor(level, current, c);
        if (recipe == null) {
            recipe = com.lannoto.insanitywithothers.common.entity.MimicCrafting
                    .anyRecipeFor(level, current);
        }
        if (recipe == null) {
            // No crafting recipe: try smelting, then a pot, then a board.
            AbstractCookingRecipe smelting = smeltingFor(level, current);
            if (smelting != null) {
                fetchForSmelting(level, c, chest, smelting);
                return;
            }
            // A pot needs its ingredients and its container fetched.
            if (potRecipe != null && current == want) {
                fetchForPot(level, c, chest, potRecipe);
                return;
            }
            // A board needs its ingredients and its tool fetched.
            if (boardRecipe != null && current == want) {
                fetchForBoard(level, c, chest, boardRecipe);
                return;
            }
            tell(level, "chat.insanitywithothers.workshop.impossible");
            return;
        }

        // Take up to a stack of each ingredient.
        boolean took = false;
        for (Ingredient ing : recipe.m_7527_()) {
            if (ing.m_43947_()) continue;
            if (takeMatching(c, ing)) took = true;
        }
        // One ingredient taken is enough to try crafting. tickCraft sends it back to FETCH when
        // the recipe is still not covered.
        if (took) {
            c.m_6596_();
            level.m_5594_(null, chest, SoundEvents.f_11747_,
                    SoundSource.BLOCKS, 0.4f, 1.0f);
            phase = Phase.CRAFT;
            return;
        }
        // Nothing taken: what there is to show for the trip gets delivered.
        if (countOf(want) > 0) { phase = Phase.DELIVER; return; }
        // Nothing it could take has the stuff. Say what would turn this over.
        askForMaterials(level, recipe, c);
    }

    /**
     * What to go and make, when the order is made through a chain of
     * intermediates. Resolved against the chest in hand: the first thing
     * back along the chain that can actually be begun is the step taken now.
     */
    private Item resolve(ServerLevel level, Item want, Container chest, int depth) {
        Item found = search(level, want, chest, depth);
        return found != null ? found : want;
    }

    /** What it would go and make for the order. */
    public static Item plannedStep(ServerLevel level, PlayerMimic npc, Container chest) {
        // A throwaway instance. It reads only the entity's inventory and the given chest, and
        // leaves the running goal's state untouched.
        return new HiredWorkshopGoal(npc).resolve(level,
                com.lannoto.insanitywithothers.common.entity.social.WorkshopOrder.item(npc), chest, 0);
    }

    /** The first thing along the chain that can be started now. */
    private Item search(ServerLevel level, Item want,
                        Container chest, int depth) {
        // This is checked before the depth limit, so with MAX_CHAIN at 3 the item at depth 3 is
        // still tried. That is the order, an ingredient, that ingredient's ingredient, and one
        // more. The first hit wins, in recipe order, then ingredient order, then option order.
        if (canStart(level, want, chest)) return want;
        if (depth >= MAX_CHAIN) return null;
        for (net.minecraft.world.item.crafting.Recipe<?> recipe
                : recipesFor(level, want)) {
            for (Ingredient ing : missingFor(recipe, chest)) {
                // Any option for the ingredient that can be started is enough.
                for (ItemStack option : ing.m_43908_()) {
                    Item step = option.m_41720_();
                    // Skipping the item itself stops a recipe that takes its own output from
                    // recursing straight back into it. Longer loops end only at the depth limit.
                    if (step == want) continue;
                    Item deeper = search(level, step, chest, depth + 1);
                    if (deeper != null) return deeper;
                }
            }
        }
        return null;
    }

    // A recipe is within reach when its inventory with the chest's stock
    // laid over it would cover every ingredient.
    private boolean canStart(ServerLevel level, Item want, Container chest) {
        return chestRecipeFor(level, want, chest) != null;
    }

    private net.minecraft.world.item.crafting.Recipe<?> chestRecipeFor(
            ServerLevel level, Item want, Container chest) {
        for (net.minecraft.world.item.crafting.Recipe<?> recipe
                : recipesFor(level, want)) {
            if (missingFor(recipe, chest).isEmpty()) return recipe;
        }
        return null;
    }

    private java.util.List<net.minecraft.world.item.crafting.Recipe<?>>
            recipesFor(ServerLevel level, Item want) {
        java.util.List<net.minecraft.world.item.crafting.Recipe<?>> out
                = new java.util.ArrayList<>();
        for (net.minecraft.world.item.crafting.Recipe<?> r
                : level.m_7465_()
                    .m_44013_(net.minecraft.world.item.crafting.RecipeType
                        .f_44107_)) {
            if (r.m_8043_(level.m_9598_()).m_41720_() == want) out.add(r);
        }
        return out;
    }

    /** Copies of the inventory and chest stacks together, to count against
     *  without moving anything. */
    private java.util.List<ItemStack> pool(Container chest) {
        java.util.List<ItemStack> out = new java.util.ArrayList<>();
        com.lannoto.insanitywithothers.common.entity.MimicInventory inv
                = npc.getInventory();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (!s.m_41619_()) out.add(s.m_41777_());
        }
        for (int i = 0; i < chest.m_6643_(); i++) {
            ItemStack s = chest.m_8020_(i);
            if (!s.m_41619_()) out.add(s.m_41777_());
        }
        return out;
    }

    /** Uses up one item of the pool that matches; false when none does. */
    private static boolean takeFromPool(java.util.List<ItemStack> pool,
                                        Ingredient ing) {
        for (ItemStack s : pool) {
            if (!s.m_41619_() && ing.test(s)) { s.m_41774_(1); return true; }
        }
        return false;
    }

    private java.util.List<Ingredient> missingFor(
            net.minecraft.world.item.crafting.Recipe<?> recipe, Container chest) {
        // The pool holds copies, so the counting below can use items up without touching the chest
        // or the inventory. Each ingredient slot consumes one item. Example: a recipe needing
        // three of one thing, with two in the pool, reports one missing.
        java.util.List<ItemStack> have = pool(chest);
        java.util.List<Ingredient> missing = new java.util.ArrayList<>();

        for (Ingredient ing : recipe.m_7527_()) {
            if (ing.m_43947_()) continue;
            // Items are matched in recipe order without backtracking. An item taken by an earlier
            // ingredient that accepts several things is not offered to a later one.
            if (takeFromPool(have, ing)) continue;
            missing.add(ing);
        }
        return missing;
    }

    /** Take everything the chest holds that matches, up to a stack. */
    private boolean takeMatching(Container chest, Ingredient ing) {
        int got = 0;
        // The 64 cap covers all slots together. The loop stops at the first matching stack the
        // inventory takes none of, and the chest's later slots are left alone.
        for (int i = 0; i < chest.m_6643_() && got < FETCH_STACK; i++) {
            ItemStack s = chest.m_8020_(i);
            if (s.m_41619_() || !ing.test(s)) continue;
            int take = Math.min(FETCH_STACK - got, s.m_41613_());
            int leftover = npc.getInventory().add(s.m_41720_(), take);
            int took = take - leftover;
            if (took <= 0) break;       // carried full
            s.m_41774_(took);
            // The emptied stack is replaced by the empty stack so the slot reads as free.
            if (s.m_41619_()) chest.m_6836_(i, ItemStack.f_41583_);
            got += took;
        }
        if (got > 0) chest.m_6596_();
        return got > 0;
    }

    private void fetchForSmelting(ServerLevel level, Container chest,
                                  BlockPos chestPos, AbstractCookingRecipe recipe) {
        net.minecraft.world.item.crafting.Ingredient input
                = recipe.m_7527_().isEmpty() ? null : recipe.m_7527_().get(0);
        boolean haveInput = false;
        for (int i = 0; i < npc.getInventory().m_6643_(); i++) {
            ItemStack s = npc.getInventory().m_8020_(i);
            if (!s.m_41619_() && input != null && input.test(s)) haveInput = true;
        }
        // What it is carrying already has a score of its own; fuel from the
        // chest is only taken when it beats that.
        int carried = carriedFuelScore(level, input);
        boolean haveFuel = carried > 0;
        boolean took = false;

        if (!haveInput && !recipe.m_7527_().isEmpty()) {
            took = takeMatching(chest, recipe.m_7527_().get(0));
            if (!took) {
                tell(level, "chat.insanitywithothers.workshop.needs",
                        recipe.m_7527_().get(0).m_43908_().length > 0
                            ? recipe.m_7527_().get(0).m_43908_()[0]
                                .m_41786_().getString() : "?");
                return;
            }
        }

        // Note the chest's best fuel for later, and take up to 8 of it when
        // it beats what is carried.
        int bestSlot = -1;
        // Starting from the carried score means chest fuel is taken only when it scores strictly
        // higher. An equal score leaves bestSlot at -1, and nothing is taken.
        int bestScore = carried;
        // This is rebuilt from zero on every visit. fuelScore gives -1 for anything it will not
        // burn, so a chest with no usable fuel leaves 0 here, and tickSmelt then never sends it
        // back for fuel.
        chestFuelBest = 0;
        for (int i = 0; i < chest.m_6643_(); i++) {
            int score = fuelScore(level, chest.m_8020_(i), input);
            if (score > chestFuelBest) chestFuelBest = score;
            if (score > bestScore) { bestScore = score; bestSlot = i; }
        }
        boolean gotFuel = haveFuel;
        if (bestSlot >= 0) {
            ItemStack s = chest.m_8020_(bestSlot);
            int take = Math.min(8, s.m_41613_());
            int leftover = npc.getInventory().add(s.m_41720_(), take);
            int got = take - leftover;
            if (got > 0) {
                s.m_41774_(got);
                if (s.m_41619_()) chest.m_6836_(bestSlot, ItemStack.f_41583_);
                gotFuel = true;
                IWOMod.LOGGER.info(
                        "[Workshop] {} takes {} x {} as fuel (score {} beats the {} it was carrying)",
                        npc.getBaseName(), got,
                        new ItemStack(s.m_41720_()).m_41786_().getString(),
                        bestScore, carried);
            }
        }
        if (!gotFuel) {
            tell(level, "chat.insanitywithothers.workshop.needs_fuel");
            return;
        }

        took = true;
        if (took) chest.m_6596_();
        phase = Phase.SMELT;
    }

    private void tickSmelt(ServerLevel level) {
        Item want = WorkshopOrder.item(npc);
        // Match the oven to what is being made.
        BlockPos furnace = findFurnace(level, npc, smeltingFor(level, want));
        if (furnace == null) {
            tell(level, "chat.insanitywithothers.workshop.no_furnace");
            phase = Phase.FETCH;
            return;
        }
        if (!walkTo(furnace, WORK_REACH)) return;
        npc.m_21573_().m_26573_();
        npc.m_21563_().m_24946_(furnace.m_123341_() + 0.5,
                furnace.m_123342_() + 0.5, furnace.m_123343_() + 0.5);

        if (!(level.m_7702_(furnace) instanceof AbstractFurnaceBlockEntity oven)) {
            phase = Phase.FETCH;
            return;
        }
        // Re-find the recipe each tick.
        AbstractCookingRecipe recipe = smeltingFor(level, want);
        if (recipe == null) { phase = Phase.FETCH; return; }

        net.minecraft.world.item.crafting.Ingredient inputIng
                = recipe.m_7527_().isEmpty() ? null : recipe.m_7527_().get(0);
        // Take out whatever the oven has finished.
        ItemStack done = oven.m_8020_(2);
        if (!done.m_41619_()) {
            int leftover = npc.getInventory().add(
                    done.m_41720_(), done.m_41613_());
            int got = done.m_41613_() - leftover;
            if (got > 0 && done.m_41720_() != want) {
                done.m_41774_(got);
                oven.m_6596_();
            } else if (got > 0) {
                com.lannoto.insanitywithothers.common.entity.social
                        .MimicXp.orderVanillaXp(npc,
                        recipe.m_43750_() * got, 5);
                // Oven output counts toward the order and is marked as its own work, so it is
                // never burned as fuel.
                WorkshopOrder.addMade(npc, got);
                produced.add(want);
                myWork.add(want);
                done.m_41774_(got);
                oven.m_6596_();
                // Deliver once the order is met or enough is carried.
                if (!WorkshopOrder.stillWanted(npc)
                        || countOf(want) >= DELIVER_AT) {
                    phase = Phase.DELIVER;
                    return;
                }
            }
        }
        boolean loaded = false;

        // Slot 0: keep it fed.
        if (inputIng != null && oven.m_8020_(0).m_41613_() < 8) {
            loaded = moveInto(oven, 0, inputIng::test);
        }
        // Slot 1: fuel, the same stack only. When what it carries scores
        // below the chest's best, it goes back for the better fuel.
        if (oven.m_8020_(1).m_41613_() < 4) {
            int slot = bestFuelSlot(level, inputIng);
            // fuelScoreAt clamps to 0, so carrying no fuel counts as 0 and sends it back whenever
            // the chest held any. Once the better fuel it took runs out, the carried best falls
            // below chestFuelBest again and another trip follows.
            if (fuelScoreAt(level, slot, inputIng) < chestFuelBest) {
                IWOMod.LOGGER.info("[Workshop] {} goes back to the chest for better fuel ({} < {})",
                        npc.getBaseName(), fuelScoreAt(level, slot, inputIng),
                        chestFuelBest);
                phase = Phase.FETCH;
                return;
            }
            if (slot >= 0) {
                Item fuel = npc.getInventory().m_8020_(slot).m_41720_();
                // The predicate accepts one item kind, and moveInto only merges into a slot
                // holding a stackable match, so a second kind of fuel is never mixed into slot 1.
                loaded |= moveInto(oven, 1, s -> s.m_41720_() == fuel);
            }
        }
        if (loaded) oven.m_6596_();
        // A lit oven with only fuel left and nothing to smelt or collect ends the SMELT phase.
        if (!loaded && oven.m_8020_(0).m_41619_() && oven.m_8020_(2).m_41619_()) {
            // Nothing to smelt, nothing to collect, nothing it can load:
            // back to the chest.
            phase = Phase.FETCH;
        }
    }

    private void tickPot(ServerLevel level) {
        Item want = WorkshopOrder.item(npc);
        net.minecraft.world.item.crafting.Recipe<?> recipe
                = CookingPot.recipeFor(level, want);
        if (recipe == null) { phase = Phase.FETCH; return; }

        // A pot that is no longer heated is dropped; find another rather
        // than standing over a cold one.
        if (potPos != null && !CookingPot.stillHeated(level, potPos)) potPos = null;
        BlockPos pot = potPos != null ? potPos
                : CookingPot.findHeated(level, npc.m_20183_(), POT_RANGE);
        potPos = pot;
        if (pot == null) {
            tell(level, "chat.insanitywithothers.workshop.no_pot");
            phase = Phase.FETCH;
            return;
        }
        if (!walkTo(pot, WORK_REACH)) return;
        npc.m_21573_().m_26573_();
        npc.m_21563_().m_24946_(pot.m_123341_() + 0.5,
                pot.m_123342_() + 0.5, pot.m_123343_() + 0.5);

        ItemHandlerContainer c = CookingPot.inventoryAt(level, pot);
        if (c == null) { phase = Phase.FETCH; return; }

        // Collect what the pot has finished.
        if (potSay > 0) potSay--;
        int got = CookingPot.collect(npc, c, pot, potSay == 0);
        if (got > 0) {
            // Collecting anything resets the patience count, so a busy pot that keeps producing is
            // never abandoned.
            potTicks = 0;
            WorkshopOrder.addMade(npc, got);
            produced.add(want);
            myWork.add(want);
            if (!WorkshopOrder.stillWanted(npc)
                    || countOf(want) >= DELIVER_AT) {
                phase = Phase.DELIVER;
                return;
            }
        } else if (potSay == 0) {
            potSay = POT_SAY_EVERY;
        }

        if (!CookingPot.isIdle(c)) {
            // Wait for a busy pot, but not forever.
            potTicks++;
            if (potTicks > POT_PATIENCE) {
                IWOMod.LOGGER.info("[Workshop] {} has waited {}s at the pot at {} with nothing to show for it — going back to the chest",
                        npc.getBaseName(), potTicks / 20, pot);
                potTicks = 0;
                phase = Phase.FETCH;
            }
            return;
        }
        potTicks = 0;

        switch (CookingPot.load(level, npc, c, recipe, pot)) {
            case STARTED -> IWOMod.LOGGER.info(
                    "[Workshop] {} set a pot going at {} — {}",
                    npc.getBaseName(), pot,
                    recipe.m_8043_(level.m_9598_()).m_41786_().getString());
            case BUSY -> { }
            // Any result other than started or busy ends the POT phase.
            default -> phase = Phase.FETCH;
        }
    }

    /** Take what the pot recipe asks from the chest, and its container when
     *  none is carried. */
    private void fetchForPot(ServerLevel level, Container chest, BlockPos chestPos,
                             net.minecraft.world.item.crafting.Recipe<?> recipe) {
        boolean took = false;
        for (Ingredient ing : recipe.m_7527_()) {
            if (ing.m_43947_()) continue;
            if (takeMatching(chest, ing)) took = true;
        }
        net.minecraft.world.item.ItemStack vessel
                = CookingPot.containerFor(level, recipe);
        if (!vessel.m_41619_()
                && countOf(vessel.m_41720_()) <= 0) {
            // A vessel is fetched only when none is carried. A missing vessel is reported, but
            // ingredients already taken still send it to the pot.
            if (takeMatching(chest, Ingredient.m_43927_(vessel))) took = true;
            else tell(level, "chat.insanitywithothers.workshop.needs_vessel",
                    vessel.m_41786_().getString());
        }
        if (took) {
            chest.m_6596_();
            level.m_5594_(null, chestPos, SoundEvents.f_11747_,
                    SoundSource.BLOCKS, 0.4f, 1.0f);
            phase = Phase.POT;
            return;
        }
        if (countOf(WorkshopOrder.item(npc)) > 0) { phase = Phase.DELIVER; return; }
        askForMaterials(level, recipe, chest);
    }

    /** Has every ingredient to hand — so the recipe can be begun without a
     *  trip to the chest. */
    private boolean holdsAllFor(net.minecraft.world.item.crafting.Recipe<?> recipe) {
        com.lannoto.insanitywithothers.common.entity.MimicInventory inv
                = npc.getInventory();
        if (inv == null) return false;
        for (Ingredient ing : recipe.m_7527_()) {
            if (ing.m_43947_()) continue;
            if (CookingPot.firstHeld(inv, ing) == null) return false;
        }
        return true;
    }

    private void tickBoard(ServerLevel level) {
        Item want = WorkshopOrder.item(npc);
        net.minecraft.world.item.crafting.Recipe<?> recipe
                = CuttingBoard.recipeFor(level, want);
        if (recipe == null) { phase = Phase.FETCH; return; }

        if (boardPos != null
                && !level.m_8055_(boardPos).m_60713_(CuttingBoard.block())) {
            boardPos = null;
        }
        BlockPos board = boardPos != null ? boardPos
                : CuttingBoard.findFree(level, npc.m_20183_(), BOARD_RANGE);
        boardPos = board;
        if (board == null) {
            tell(level, "chat.insanitywithothers.workshop.no_board");
            phase = Phase.FETCH;
            return;
        }
        if (!walkTo(board, WORK_REACH)) return;
        npc.m_21573_().m_26573_();
        npc.m_21563_().m_24946_(board.m_123341_() + 0.5,
                board.m_123342_() + 0.5, board.m_123343_() + 0.5);

        boolean laid = !CuttingBoard.isEmptyBoard(
                level.m_7702_(board));
        // The delay depends on what the board holds, placing when empty and cutting when laden.
        // Each action waits its own scaled ticks.
        if (++boardTimer < npc.scaleWorkTicks(laid ? BOARD_CUT_TICKS
                : BOARD_PLACE_TICKS)) return;
        boardTimer = 0;

        // An empty board gets the item placed on it; a laden one gets cut.
        if (!laid) {
            if (CuttingBoard.place(level, npc, board, recipe) != CuttingBoard.Cut.DONE) {
                phase = Phase.FETCH;
            }
            return;
        }
        switch (CuttingBoard.chop(level, npc, board, recipe)) {
            case DONE -> {
                // Made is measured as the change in the carried count since the baseline. Example:
                // carrying 3 before the cut and 5 after counts 2.
                int made = countOf(want) - madeBefore;
                if (made > 0) {
                    WorkshopOrder.addMade(npc, made);
                    produced.add(want);
                    myWork.add(want);
                }
                madeBefore = countOf(want);
                if (!WorkshopOrder.stillWanted(npc) || countOf(want) >= DELIVER_AT) {
                    phase = Phase.DELIVER;
                }
                // Otherwise it stays at the board for the next one.
            }
            default -> phase = Phase.FETCH;
        }
    }

    /** Take what the cut asks from the chest, and the tool for it when none
     *  is carried. */
    private void fetchForBoard(ServerLevel level, Container chest, BlockPos chestPos,
                               net.minecraft.world.item.crafting.Recipe<?> recipe) {
        boolean took = false;
        for (Ingredient ing : recipe.m_7527_()) {
            if (ing.m_43947_()) continue;
            if (takeMatching(chest, ing)) took = true;
        }
        Ingredient tool = CuttingBoard.toolFor(recipe);
        if (!tool.m_43947_()
                && CookingPot.firstHeld(npc.getInventory(), tool) == null) {
            if (takeMatching(chest, tool)) took = true;
            else {
                net.minecraft.world.item.ItemStack[] opts = tool.m_43908_();
                tell(level, "chat.insanitywithothers.workshop.needs_tool",
                        opts.length == 0 ? "?" : opts[0].m_41786_().getString());
            }
        }
        if (took) {
            chest.m_6596_();
            level.m_5594_(null, chestPos, SoundEvents.f_11747_,
                    SoundSource.BLOCKS, 0.4f, 1.0f);
            // The baseline is taken when it leaves the chest, so the first cut is measured against
            // it.
            madeBefore = countOf(WorkshopOrder.item(npc));
            phase = Phase.BOARD;
            return;
        }
        if (countOf(WorkshopOrder.item(npc)) > 0) { phase = Phase.DELIVER; return; }
        askForMaterials(level, recipe, chest);
    }

    /** The carried stack with the best score, or -1 when nothing it holds
     *  burns at all. */
    private int bestFuelSlot(ServerLevel level,
                             net.minecraft.world.item.crafting.Ingredient sparedInput) {
        com.lannoto.insanitywithothers.common.entity.MimicInventory inv
                = npc.getInventory();
        int best = -1;
        // Starting at 0 means only positive scores qualify, so a slot that does not burn or is
        // spared is never picked.
        int bestScore = 0;
        for (int i = 0; i < inv.m_6643_(); i++) {
            int score = fuelScore(level, inv.m_8020_(i), sparedInput);
            if (score > bestScore) { bestScore = score; best = i; }
        }
        return best;
    }

    private int fuelScoreAt(ServerLevel level, int slot,
                            net.minecraft.world.item.crafting.Ingredient sparedInput) {
        // Carrying no fuel scores 0 here, not -1, so it compares cleanly against chestFuelBest.
        return slot < 0 ? 0
                : Math.max(0, fuelScore(level,
                        npc.getInventory().m_8020_(slot), sparedInput));
    }

    private int carriedFuelScore(ServerLevel level,
                                 net.minecraft.world.item.crafting.Ingredient sparedInput) {
        int slot = bestFuelSlot(level, sparedInput);
        return slot < 0 ? 0 : fuelScore(level,
                npc.getInventory().m_8020_(slot), sparedInput);
    }

    /** Moves up to 8 from the first carried stack that matches and fits into
     *  {@code slot}; true when anything moved. */
    private boolean moveInto(AbstractFurnaceBlockEntity oven, int slot,
                             java.util.function.Predicate<ItemStack> accepts) {
        com.lannoto.insanitywithothers.common.entity.MimicInventory inv
                = npc.getInventory();
        // At most 8 move from one carried stack per call, and the method returns after the first
        // move. A matching stack that cannot merge with what is already in the slot is passed over
        // for the next one.
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (s.m_41619_() || !accepts.test(s)) continue;
            ItemStack in = oven.m_8020_(slot);
            if (in.m_41619_()) {
                oven.m_6836_(slot, s.m_41620_(Math.min(8, s.m_41613_())));
                return true;
            }
            if (ItemStack.m_150942_(in, s)) {
                int room = in.m_41741_() - in.m_41613_();
                if (room > 0) {
                    int move = Math.min(room, Math.min(8, s.m_41613_()));
                    in.m_41769_(move);
                    s.m_41774_(move);
                    return true;
                }
            }
        }
        return false;
    }

    public static BlockPos findFurnace(ServerLevel level, PlayerMimic npc) {
        return findFurnace(level, npc, null);
    }

    /**
     * The nearest oven in the zone of the kind the recipe asks for; when no
     * suitable one exists, the nearest oven of any kind.
     */
    public static BlockPos findFurnace(ServerLevel level, PlayerMimic npc,
                                       AbstractCookingRecipe recipe) {
        BlockPos best = null;
        BlockPos fallback = null;      // nearest of any kind — better than none
        double nearest = Double.MAX_VALUE;
        double nearestAny = Double.MAX_VALUE;
        for (BlockPos p : zoneOf(npc)) {
            if (!(level.m_7702_(p) instanceof AbstractFurnaceBlockEntity oven)) continue;
            double d = npc.m_20275_(p.m_123341_() + 0.5, p.m_123342_() + 0.5,
                    p.m_123343_() + 0.5);
            // The fallback is recorded before the suitability check, so it covers every oven in
            // the zone.
            if (d < nearestAny) { nearestAny = d; fallback = p.m_7949_(); }
            if (!suits(recipe, oven)) continue;
            if (d < nearest) { nearest = d; best = p.m_7949_(); }
        }
        return best != null ? best : fallback;
    }

    /** Which oven a recipe wants: a smoker for smoking, a blast furnace for
     *  blasting, the ordinary furnace for everything else that cooks. */
    private static boolean suits(AbstractCookingRecipe recipe,
                                 AbstractFurnaceBlockEntity oven) {
        // The one-argument findFurnace passes null and so takes the nearest oven of any kind.
        if (recipe == null) return true;        // no recipe; any oven fits
        if (recipe instanceof net.minecraft.world.item.crafting.SmokingRecipe)
            return oven instanceof net.minecraft.world.level.block.entity.SmokerBlockEntity;
        if (recipe instanceof net.minecraft.world.item.crafting.BlastingRecipe)
            return oven instanceof net.minecraft.world.level.block.entity.BlastFurnaceBlockEntity;
        return oven instanceof net.minecraft.world.level.block.entity
                .FurnaceBlockEntity;
    }

    // ==== find the crafting table ====

    /** The nearest crafting table in the zone, or null. */
    public static BlockPos findTable(ServerLevel level, PlayerMimic npc) {
        BlockPos best = null;
        double nearest = Double.MAX_VALUE;
        for (BlockPos p : zoneOf(npc)) {
            if (!level.m_8055_(p).m_60713_(Blocks.f_50091_)) continue;
            double d = npc.m_20275_(p.m_123341_() + 0.5, p.m_123342_() + 0.5,
                    p.m_123343_() + 0.5);
            if (d < nearest) { nearest = d; best = p.m_7949_(); }
        }
        return best;
    }

    /**
     * Every block of the hired area, from the build marker to the area's far
     * corner and four blocks above and below; empty when there is no marker.
     */
    private static Iterable<BlockPos> zoneOf(PlayerMimic npc) {
        BlockPos a = npc.getHireBuildMarker();
        BlockPos b = npc.getHireAreaMax();
        if (a == null) return java.util.List.of();
        // With no far corner, the zone is the marker's own column, 4 blocks above and below it, 9
        // blocks tall.
        if (b == null) b = a;
        // Corners are sorted by min and max, so the marker may be any corner of the area.
        return BlockPos.m_121940_(
                new BlockPos(Math.min(a.m_123341_(), b.m_123341_()),
                        Math.min(a.m_123342_(), b.m_123342_()) - 4,
                        Math.min(a.m_123343_(), b.m_123343_())),
                new BlockPos(Math.max(a.m_123341_(), b.m_123341_()),
                        Math.max(a.m_123342_(), b.m_123342_()) + 4,
                        Math.max(a.m_123343_(), b.m_123343_())));
    }

    /**
     * Tells the employer, in one short summary, which ingredients the recipe
     * is short of.
     */
    private void askForMaterials(ServerLevel level,
                                 net.minecraft.world.item.crafting.Recipe<?> recipe,
                                 Container chest) {
        java.util.LinkedHashMap<String, Integer> short_ = new java.util.LinkedHashMap<>();
        for (Ingredient ing : missingFor(recipe, chest)) {
            if (ing.m_43908_().length == 0) continue;
            String name = ing.m_43908_()[0].m_41786_().getString();
            // Shortages are grouped by the display name of the ingredient's first option. The map
            // keeps recipe order. Example: three ingredient slots short of the same item and one
            // of another give "Iron Ingot x3, Stick".
            short_.merge(name, 1, Integer::sum);
        }
        StringBuilder wants = new StringBuilder();
        for (var e : short_.entrySet()) {
            if (wants.length() > 0) wants.append(", ");
            wants.append(e.getKey());
            if (e.getValue() > 1) wants.append(" x").append(e.getValue());
            // The length is checked after appending, so the text can pass 60 characters by one
            // entry.
            if (wants.length() > 60) break;       // a wall of text goes unread
        }
        tell(level, "chat.insanitywithothers.workshop.needs", wants.toString());
    }

    private void tickCraft(ServerLevel level) {
        Item want = WorkshopOrder.item(npc);
        Item making = current == null ? want : current;
        net.minecraft.world.item.crafting.Recipe<?> recipe
                = com.lannoto.insanitywithothers.common.entity.MimicCrafting
                .findRecipeFor(npc.getInventory(), level, making);
        if (recipe == null) { phase = Phase.FETCH; return; }

        // Only some recipes need a crafting table; the rest are made in hand.
        if (com.lannoto.insanitywithothers.common.entity.MimicCrafting
                .needsTable(recipe)) {
            // A cached table is checked again every tick and searched for afresh once it is gone.
            if (table == null || !level.m_8055_(table).m_60713_(Blocks.f_50091_)) {
                table = findTable(level, npc);
            }
            if (table == null) {
                // Say so rather than standing mute.
                tell(level, "chat.insanitywithothers.workshop.no_table");
                return;
            }
            if (!walkTo(table, WORK_REACH)) return;
        }

        npc.m_21573_().m_26573_();
        npc.m_21563_().m_24946_(
                (table != null ? table.m_123341_() : npc.m_20185_()) + 0.5,
                (table != null ? table.m_123342_() : npc.m_20186_()) + 1.0,
                (table != null ? table.m_123343_() : npc.m_20189_()) + 0.5);
        // Work time is the scaled craft ticks plus the trait gap. Example: with no scaling and no
        // gap, a piece every 30 ticks.
        if (++craftTimer < npc.scaleWorkTicks(CRAFT_TICKS) + npc.traitCraftGap()) return;
        // A back-to-back crafter makes every other piece without the wait.
        bonusPiece = npc.traitCraftsBackToBack() && !bonusPiece;
        craftTimer = bonusPiece
                ? npc.scaleWorkTicks(CRAFT_TICKS) + npc.traitCraftGap() : 0;

        ItemStack made = com.lannoto.insanitywithothers.common.entity.MimicCrafting
                .craft(npc.getInventory(), recipe, level, npc);
        // A craft that yields nothing ends the CRAFT phase without counting anything.
        if (made.m_41619_()) { phase = Phase.FETCH; return; }
        com.lannoto.insanitywithothers.common.entity.social.MimicXp
                .orderCraftMaterials(npc, recipe.m_7527_().size());
        myWork.add(made.m_41720_());
        // An intermediate is not the order — it does not count toward the
        // quantity, and is not handed over at the output chest.
        if (making == want) {
            WorkshopOrder.addMade(npc, made.m_41613_());
            produced.add(want);
        }

        npc.m_6674_(net.minecraft.world.InteractionHand.MAIN_HAND);
        level.m_5594_(null, npc.m_20183_(), SoundEvents.f_12635_,
                SoundSource.BLOCKS, 0.6f, 1.2f);

        // An intermediate is not what it was sent for. Turn around and go
        // after the materials for the next step.
        if (making != want) { phase = Phase.FETCH; return; }
        // Deliver once the order is met or enough is carried.
        if (!WorkshopOrder.stillWanted(npc) || countOf(want) >= DELIVER_AT) {
            phase = Phase.DELIVER;
        }
    }

    // ==== deliver ====

    private void tickDeliver(ServerLevel level) {
        BlockPos out = npc.getHireOutputChest();
        if (!walkTo(out)) return;
        Container c = Containers.at(level, out);
        if (c == null) {
            tell(level, "chat.insanitywithothers.workshop.no_output");
            return;
        }

        Item want = WorkshopOrder.item(npc);
        com.lannoto.insanitywithothers.common.entity.MimicInventory inv
                = npc.getInventory();
        boolean moved = false;
        // Only the finished work that was asked for — never the chest's own
        // stock, and never the intermediates it made along the way.
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            // Only the order item or something it made for the order is moved. Other carried stock
            // stays in the inventory.
            if (s.m_41619_()
                    || (s.m_41720_() != want && !produced.contains(s.m_41720_()))) continue;
            ItemStack rest = putIn(c, s);
            // A change in count is what marks a stack as moved, including partial moves into a
            // nearly full chest.
            if (rest.m_41613_() != s.m_41613_()) moved = true;
            inv.m_6836_(i, rest.m_41619_() ? ItemStack.f_41583_ : rest);
        }
        if (moved) {
            c.m_6596_();
            level.m_5594_(null, out, SoundEvents.f_11747_,
                    SoundSource.BLOCKS, 0.4f, 1.0f);
        } else if (countOf(want) > 0) {
            tell(level, "chat.insanitywithothers.workshop.output_full");
            return;
        }

        // The done message is sent after the delivery that finishes the order, and then the goal
        // can stop at the next continue check.
        if (!WorkshopOrder.stillWanted(npc)) {
            tell(level, "chat.insanitywithothers.workshop.done",
                    String.valueOf(WorkshopOrder.made(npc)));
        }
        phase = Phase.FETCH;
    }

    // ==== movement ====

    private boolean walkTo(BlockPos target) {
        return walkTo(target, REACH);
    }

    private boolean walkTo(BlockPos target, double reach) {
        if (target == null) return false;
        double d = npc.m_20275_(target.m_123341_() + 0.5, target.m_123342_() + 0.5,
                target.m_123343_() + 0.5);
        // Distances here are squared, so reach is squared to compare. A reach of 2.2 means within
        // about 4.84.
        if (d <= reach * reach) { stuckTicks = 0; return true; }
        // Close (within four blocks) and stuck for a while: count it as
        // reached rather than give up on it.
        if (stuckTicks > 100 && d <= 16.0) return true;
        npc.m_21563_().m_24946_(target.m_123341_() + 0.5, target.m_123342_() + 0.5,
                target.m_123343_() + 0.5);
        if (!npc.m_21573_().m_26572_()) {
            npc.m_21573_().m_26519_(target.m_123341_() + 0.5,
                    target.m_123342_(), target.m_123343_() + 0.5, 1.0);
        }
        // After 200 ticks out of reach it complains and the count restarts. That also restarts the
        // 100-tick wait before close enough counts as reached.
        if (++stuckTicks > STUCK_TICKS) {
            stuckTicks = 0;
            if (npc.m_9236_() instanceof ServerLevel sl) {
                tell(sl, "chat.insanitywithothers.workshop.cannot_reach");
            }
        }
        return false;
    }

    // ==== inventory ====

    private int countOf(Item item) {
        com.lannoto.insanitywithothers.common.entity.MimicInventory inv
                = npc.getInventory();
        int n = 0;
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (s.m_41720_() == item) n += s.m_41613_();
        }
        return n;
    }

    /** Puts what a chest will take of the stack in it, returns the rest. */
    private static ItemStack putIn(Container chest, ItemStack stack) {
        // Works on a copy, so the caller's stack is unchanged. The caller replaces its slot with
        // what is returned.
        ItemStack rest = stack.m_41777_();
        for (int i = 0; i < chest.m_6643_() && !rest.m_41619_(); i++) {
            ItemStack slot = chest.m_8020_(i);
            // An empty slot takes the whole remainder in one go. Partial stacks are topped up only
            // in slots that come before the first empty one.
            if (slot.m_41619_()) {
                chest.m_6836_(i, rest.m_41777_());
                rest = ItemStack.f_41583_;
                break;
            }
            if (ItemStack.m_150942_(slot, rest)) {
                // Room is limited by both the item's own stack size and the container's per-slot
                // limit.
                int room = Math.min(slot.m_41741_(), chest.m_6893_())
                        - slot.m_41613_();
                if (room > 0) {
                    int move = Math.min(room, rest.m_41613_());
                    slot.m_41769_(move);
                    rest.m_41774_(move);
                }
            }
        }
        return rest;
    }

    private void tell(ServerLevel level, String key) {
        tell(level, key, null);
    }

    private void tell(ServerLevel level, String key, String arg) {
        // One cooldown covers every message, and a message sent during it is dropped rather than
        // queued.
        if (tellCooldown > 0 || npc.getEmployerId() == null) return;
        // The cooldown is set before the employer is looked up, so an absent employer still uses
        // it up.
        tellCooldown = TELL_COOLDOWN;
        net.minecraft.world.entity.player.Player player
                = level.m_46003_(npc.getEmployerId());
        if (player == null) return;
        player.m_5661_(arg == null
                ? Component.m_237110_(key, npc.getBaseName())
                : Component.m_237110_(key, npc.getBaseName(), arg), true);
    }
}
