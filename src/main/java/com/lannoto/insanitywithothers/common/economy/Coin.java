package com.lannoto.insanitywithothers.common.economy;

import com.lannoto.insanitywithothers.common.item.CoinItem;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** The three currency denominations. Worths derive from the item's denomination. */
public enum Coin {
    /**
     * Each constant is tied to one denomination. The static check below needs every denomination
     * covered.
     */
    IRON(CoinItem.Denomination.IRON),
    GOLD(CoinItem.Denomination.GOLD),
    DIAMOND(CoinItem.Denomination.DIAMOND);

    /** Integer worth for a single coin (the NPC wallet's currency unit). */
    public final int worth;

    /**
     * Identity of this field is what fromItem() and the static check compare. The worth is copied
     * from it once, at construction.
     */
    private final CoinItem.Denomination denomination;
    /**
     * Stays null until setItem() is called. While it is null, descriptionId() falls back to the
     * key built from the constant's name.
     */
    private Item item;

    static {
        // Fail fast at class-load: every CoinItem.Denomination must map to a Coin
        // constant, otherwise fromItem() walking values() misses that coin.
        for (CoinItem.Denomination d : CoinItem.Denomination.values()) {
            // Java builds enum constants before this static block runs, so values() is complete
            // here.
            boolean mapped = false;
            for (Coin c : Coin.values()) {
                if (c.denomination == d) { mapped = true; break; }
            }
            if (!mapped) {
                throw new IllegalStateException("CoinItem.Denomination." + d.name()
                        + " has no matching Coin constant — add it here, or fromItem() will not "
                        + "recognise that coin as money.");
            }
        }
    }

    Coin(CoinItem.Denomination denomination) {
        this.denomination = denomination;
        this.worth = denomination.value;
    }

    public CoinItem.Denomination denomination() { return denomination; }

    public void setItem(Item item) { this.item = item; }
    public Item getItem() { return item; }

    public ItemStack stack(int count) { return new ItemStack(item, count); }

    /**
     * Returns null for any item that is neither a CoinItem with a mapped denomination nor an item
     * wired in through setItem().
     */
    public static Coin fromItem(Item item) {
        // Case 1: an actual CoinItem — map by denomination.
        if (item instanceof CoinItem coin) {
            for (Coin c : values()) {
                if (c.denomination == coin.getDenomination()) return c;
            }
        }

        // Case 2: the item is the one wired into Coin.item.
        for (Coin c : values()) {
            if (c.item == item) return c;
        }
        return null;
    }

    /**
     * Splits a worth value into denominations, largest first: [diamonds, gold, iron].
     * Worth 0 returns [0,0,0].
     */
    public static int[] breakdown(int worth) {
        // Largest first, each remainder passed down. If gold were worth 10 and diamond 100, worth
        // 145 gives [1, 4, 5].
        int diamonds = worth / DIAMOND.worth;
        worth %= DIAMOND.worth;
        int gold = worth / GOLD.worth;
        worth %= GOLD.worth;
        int iron = worth;
        return new int[] { diamonds, gold, iron };
    }

    /** Player-facing price text, e.g. "1 × Diamond Coin, 4 × Iron Coin". */
    public static Component describe(int worth) {
        int[] b = breakdown(worth);
        // Must stay in the same index order as breakdown(): diamonds, gold, iron.
        Coin[] order = { DIAMOND, GOLD, IRON };
        MutableComponent out = Component.m_237119_();
        // Stays true until something is appended. It decides both the comma and whether iron is
        // kept for a zero total.
        boolean first = true;
        for (int i = 0; i < 3; i++) {
            if (b[i] <= 0 && !(i == 2 && first)) continue; // skip zero, but keep iron for 0 total
            if (!first) out.m_130946_(", ");
            // " × " is literal punctuation; the coin name comes from its translation key.
            out.m_7220_(Component.m_237113_(b[i] + " × "))
               .m_7220_(Component.m_237115_(order[i].descriptionId()));
            first = false;
        }
        return out;
    }

    /** Translation key for this coin's item name — the registered item's own key when it
     *  exists, else the singular-coin key built from the constant's name. */
    private String descriptionId() {
        if (item != null) return item.m_5524_();
        return "item.insanitywithothers." + name().toLowerCase(java.util.Locale.ROOT) + "_coin";
    }

    /** Terse internal form for logs/debug ("1D 0G 4I"). Not for players. */
    public static String debugFormat(int worth) {
        // Indices follow breakdown(): 0 is diamonds, 1 gold, 2 iron.
        int[] b = breakdown(worth);
        return b[0] + "D " + b[1] + "G " + b[2] + "I";
    }
}
