package com.lannoto.insanitywithothers.common.item;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Pays and charges a player using coins — loose and inside purses.
 *
 * All math is in iron-coin equivalents.
 */
public final class CoinHelper {

    private CoinHelper() {}

    /* ---------------------------------------------------------------------
     * Reading the wallet
     * --------------------------------------------------------------------- */

    /** Total spendable value: loose coins plus everything inside carried purses. */
    public static int totalValue(Player player) {
        int total = 0;
        Inventory inv = player.m_150109_();

        // Only the main inventory list is counted. Both the purse contents here and the removal in
        // removeAllCoins read that same list.
        for (ItemStack stack : inv.f_35974_) {
            if (stack.m_41720_() instanceof CoinItem coin) {
                total += coin.getValue() * stack.m_41613_();
            } else if (stack.m_41720_() instanceof PurseItem) {
                total += PurseContents.coinValue(stack);
            }
        }
        return total;
    }

    public static boolean canAfford(Player player, int value) {
        return totalValue(player) >= value;
    }

    /* ---------------------------------------------------------------------
     * Spending
     * --------------------------------------------------------------------- */

    /**
     * Charges the player by removing every coin they carry and giving back
     * the change in whole denominations.
     *
     * @return false, doing nothing, if they cannot afford it. Never partially charges.
     */
    public static boolean charge(Player player, int value) {
        if (!canAfford(player, value)) return false;

        // Charging takes away every coin and then returns the difference. Carrying one diamond
        // coin (81) and paying 10 gives back 71, which is 7 gold and 8 iron.
        int have = totalValue(player);
        // Coins are removed before change is given, so the new change is never swept up with the
        // old coins.
        removeAllCoins(player);
        giveChange(player, have - value);
        return true;
    }

    /**
     * Pays the player the given value in coins.
     * Coins go into a carried purse first, then the inventory.
     */
    public static void pay(Player player, int value) {
        giveChange(player, value);
    }

    /* ---------------------------------------------------------------------
     * Internals
     * --------------------------------------------------------------------- */

    private static void removeAllCoins(Player player) {
        Inventory inv = player.m_150109_();

        // Loose coins in the main inventory, and coins inside purses there.
        NonNullList<ItemStack> items = inv.f_35974_;
        for (int i = 0; i < items.size(); i++) {
            ItemStack st = items.get(i);
            if (st.m_41720_() instanceof CoinItem) {
                // The whole stack is cleared whatever its count, because its value is already part
                // of `have`.
                items.set(i, ItemStack.f_41583_);
            } else if (st.m_41720_() instanceof PurseItem && !PurseContents.isEmpty(st)) {
                NonNullList<ItemStack> contents = PurseContents.read(st);
                boolean touched = false;
                for (int s = 0; s < contents.size(); s++) {
                    if (contents.get(s).m_41720_() instanceof CoinItem) {
                        contents.set(s, ItemStack.f_41583_);
                        touched = true;
                    }
                }
                // A purse is written back only if at least one coin slot was cleared.
                if (touched) PurseContents.write(st, contents);
            }
        }
    }

    /**
     * Converts the value into the largest coins that fit and gives them,
     * putting coins into the player's purses before their bare inventory.
     */
    private static void giveChange(Player player, int value) {
        // A value of zero or less gives nothing.
        if (value <= 0) return;

        int dValue = CoinItem.Denomination.DIAMOND.value;
        int gValue = CoinItem.Denomination.GOLD.value;

        // Greedy split using the largest coins first. A value of 100 gives 1 diamond (81), then 19
        // gives 2 gold (18), leaving 1 iron.
        int diamonds = value / dValue; value %= dValue;
        int golds    = value / gValue; value %= gValue;
        int irons    = value;

        if (diamonds > 0) giveCoins(player, ModItems.DIAMOND_COIN.get(), diamonds);
        if (golds    > 0) giveCoins(player, ModItems.GOLD_COIN.get(),    golds);
        if (irons    > 0) giveCoins(player, ModItems.IRON_COIN.get(),    irons);
    }

    private static void giveCoins(Player player, Item coin, int count) {
        while (count > 0) {
            // Coins are handed out in stacks of at most 64.
            int stackSize = Math.min(count, 64);
            ItemStack stack = new ItemStack(coin, stackSize);

            // Prefer a purse.
            if (intoAPurse(player, stack)) {
                count -= stackSize;
                continue;
            }
            // If the inventory does not accept the stack, it is dropped at the player instead.
            if (!player.m_150109_().m_36054_(stack)) {
                player.m_36176_(stack, false);
            }
            count -= stackSize;
        }
    }

    /** Tries to put coins into any purse the player carries. */
    private static boolean intoAPurse(Player player, ItemStack coins) {
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (!(stack.m_41720_() instanceof PurseItem)) continue;

            NonNullList<ItemStack> contents = PurseContents.read(stack);
            for (int i = 0; i < contents.size(); i++) {
                ItemStack in = contents.get(i);
                if (in.m_41619_()) {
                    // A copy goes into an empty slot, so the caller's stack is never stored in the
                    // purse itself.
                    contents.set(i, coins.m_41777_());
                    PurseContents.write(stack, contents);
                    return true;
                }
                if (ItemStack.m_150942_(in, coins)
                        && in.m_41613_() + coins.m_41613_() <= in.m_41741_()) {
                    in.m_41769_(coins.m_41613_());
                    PurseContents.write(stack, contents);
                    return true;
                }
            }
        }
        return false;
    }
}
