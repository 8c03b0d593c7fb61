package com.lannoto.insanitywithothers.client.screen;

import com.lannoto.insanitywithothers.common.economy.Coin;
import com.lannoto.insanitywithothers.common.item.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * A price drawn as coins: diamond, gold and iron coin icons, each with its count.
 */
public final class CoinIcons {

    private static final int ICON = 16, GAP = 5;
    public static final int SMALL = 10;

    private CoinIcons() {}

    /** Draw {@code worth} as diamond / gold / iron coins with counts, left to right from
     * {@code x}, with {@code y} as the top of the icons.  Returns the width drawn. */
    public static int render(GuiGraphics g, int worth, int x, int y) {
        // The three counts are in diamond, gold, iron order, matching the items array below.
        int[] b = Coin.breakdown(worth);
        Item[] items = {ModItems.DIAMOND_COIN.get(), ModItems.GOLD_COIN.get(), ModItems.IRON_COIN.get()};
        Font font = Minecraft.m_91087_().f_91062_;
        int drawn = 0;
        boolean any = false;
        for (int i = 0; i < 3; i++) {
            // Zero counts are skipped, but iron is drawn when nothing came before it, so a worth
            // of 0 still shows an iron coin with "×0".
            if (b[i] <= 0 && !(i == 2 && !any)) continue;    // always show *something*
            g.m_280480_(new ItemStack(items[i]), x + drawn, y);
            String n = "×" + b[i];
            // Centres the count against the 16 px icon: with a 9 px font, (16 - 9) / 2 + 1 = 4 px
            // down.
            g.m_280056_(font, n, x + drawn + ICON + 1, y + (ICON - font.f_92710_) / 2 + 1, 0xFFFFFF, true);
            drawn += ICON + 1 + font.m_92895_(n) + GAP;
            any = true;
        }
        // Drops the gap after the last coin.
        return Math.max(0, drawn - GAP);
    }

    /**
     * One coin icon at 0.625× — 10 px of an item's 16, to sit next to ordinary text.
     * Draws from ({@code x}, {@code y}) as the top-left corner; the caller owns the
     * centering.  Returns the width drawn.
     */
    public static int renderSmall(GuiGraphics g, Item coin, int x, int y) {
        // 16 × 0.625 = 10 px, the same as SMALL.
        final float s = 0.625F;
        g.m_280168_().m_85836_();
        // Moving before scaling keeps x and y in unscaled screen pixels.
        g.m_280168_().m_252880_(x, y, 0f);
        g.m_280168_().m_85841_(s, s, 1f);
        g.m_280480_(new ItemStack(coin), 0, 0);
        // The pop undoes the scale so later drawing is not shrunk.
        g.m_280168_().m_85849_();
        return Math.round(16 * s);
    }

    /** Pixel width {@link #render} would take — for right-aligning a price. */
    public static int width(int worth) {
        // Must skip the same coins and use the same spacing as render, or right-aligned prices
        // drift.
        int[] b = Coin.breakdown(worth);
        Font font = Minecraft.m_91087_().f_91062_;
        int w = 0;
        boolean any = false;
        for (int i = 0; i < 3; i++) {
            if (b[i] <= 0 && !(i == 2 && !any)) continue;
            w += ICON + 1 + font.m_92895_("×" + b[i]) + GAP;
            any = true;
        }
        return Math.max(0, w - GAP);
    }
}
