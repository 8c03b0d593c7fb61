/*
 * Holds a fixed table of the goods a village deals in, each with an amount it holds back, and
 * works out how much of each a mimic could spare. isGood and all read only which items are in the
 * table; keepBack gives an item's threshold; surplusOf takes the threshold and the mimic's purse
 * count off its inventory count, and totalSurplus adds that up across the table. Nothing writes to
 * the table after the static block fills it.
 */
package com.lannoto.insanitywithothers.common.entity.social;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;

/**
 * The things a village keeps, and the amounts that count as keeping them.
 * Anything over the line is surplus; anything NOT listed is never offered.
 */
public final class FactionGoods {

    private FactionGoods() {}

    /**
     * A LinkedHashMap keeps the insertion order, so all() and totalSurplus walk the items in the
     * order the static block lists them.
     */
    private static final java.util.Map<net.minecraft.world.item.Item, Integer> KEEP = new java.util.LinkedHashMap<>();
    static {
        // An entry of 0 means nothing is held back, so all of that item beyond the purse counts as
        // surplus; the later entries hold back 4, 6, 8 or 16.
        KEEP.put(net.minecraft.world.item.Items.f_42416_, 0);
        KEEP.put(net.minecraft.world.item.Items.f_151050_, 0);
        KEEP.put(net.minecraft.world.item.Items.f_42417_, 0);
        KEEP.put(net.minecraft.world.item.Items.f_151053_, 0);
        KEEP.put(net.minecraft.world.item.Items.f_151052_, 0);
        KEEP.put(net.minecraft.world.item.Items.f_151051_, 0);
        KEEP.put(net.minecraft.world.item.Items.f_42415_, 0);
        KEEP.put(net.minecraft.world.item.Items.f_42616_, 0);
        KEEP.put(net.minecraft.world.item.Items.f_42534_, 0);
        KEEP.put(net.minecraft.world.item.Items.f_42451_, 0);
        KEEP.put(net.minecraft.world.item.Items.f_42413_, 0);
        KEEP.put(net.minecraft.world.item.Items.f_42419_, 0);
        KEEP.put(net.minecraft.world.item.Items.f_41999_, 0);
        KEEP.put(net.minecraft.world.item.Items.f_42454_, 0);
        KEEP.put(net.minecraft.world.item.Items.f_42401_, 0);
        KEEP.put(net.minecraft.world.item.Items.f_42402_, 0);
        KEEP.put(net.minecraft.world.item.Items.f_42484_, 0);
        KEEP.put(net.minecraft.world.item.Items.f_42584_, 0);
        KEEP.put(net.minecraft.world.item.Items.f_42588_, 0);
        KEEP.put(net.minecraft.world.item.Items.f_42546_, 0);
        KEEP.put(net.minecraft.world.item.Items.f_42575_, 0);
        KEEP.put(net.minecraft.world.item.Items.f_42587_, 0);
        KEEP.put(net.minecraft.world.item.Items.f_42410_, 4);
        KEEP.put(net.minecraft.world.item.Items.f_42619_, 4);
        KEEP.put(net.minecraft.world.item.Items.f_42732_, 4);
        KEEP.put(net.minecraft.world.item.Items.f_42406_, 6);
        KEEP.put(net.minecraft.world.item.Items.f_42580_, 6);
        KEEP.put(net.minecraft.world.item.Items.f_42486_, 6);
        KEEP.put(net.minecraft.world.item.Items.f_42582_, 6);
        KEEP.put(net.minecraft.world.item.Items.f_42659_, 6);
        KEEP.put(net.minecraft.world.item.Items.f_42405_, 8);
        KEEP.put(net.minecraft.world.item.Items.f_41837_, 8);
        KEEP.put(net.minecraft.world.item.Items.f_42594_, 16);
        KEEP.put(net.minecraft.world.item.Items.f_41905_, 16);
        KEEP.put(net.minecraft.world.item.Items.f_42329_, 16);
    }

    public static boolean isGood(net.minecraft.world.item.Item item) {
        return KEEP.containsKey(item);
    }

    /** How much you keep back before you'll sell to a neighbour. */
    public static int keepBack(net.minecraft.world.item.Item item) {
        // Items not in the table get Integer.MAX_VALUE as their keep-back.
        return KEEP.getOrDefault(item, Integer.MAX_VALUE);
    }

    public static Iterable<net.minecraft.world.item.Item> all() {
        return KEEP.keySet();
    }

    /** Surplus they could part with: what's over the line and not in their purse. */
    public static int surplusOf(PlayerMimic m, net.minecraft.world.item.Item item) {
        // A mimic with no inventory has nothing to spare.
        if (m.getInventory() == null) return 0;
        // Example: 10 in the inventory, a keep-back of 4 and 3 in the purse leaves 10 - 4 - 3 = 3
        // to sell; a negative result is clamped to 0.
        return Math.max(0, m.getInventory().count(item) - keepBack(item) - m.purseCount(item));
    }

    /** Everything they would sell if asked, totalled. */
    public static int totalSurplus(PlayerMimic m) {
        int n = 0;
        // Only items in the table are summed, so anything else a mimic carries never adds to the
        // total.
        for (net.minecraft.world.item.Item item : KEEP.keySet()) n += surplusOf(m, item);
        return n;
    }
}
