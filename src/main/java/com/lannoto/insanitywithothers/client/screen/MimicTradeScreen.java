package com.lannoto.insanitywithothers.client.screen;

import com.lannoto.insanitywithothers.common.Network.MimicMenuPackets;
import com.lannoto.insanitywithothers.common.Network.SanityNetwork;
import com.lannoto.insanitywithothers.common.entity.social.ShopOffer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * The mimic's trade screen: Buy / Sell tabs over a grid of offer cells.
 *
 * <p>Each offer is a grid cell, the bundle price is a tag under the item,
 * hovering shows the details. Shows the mimic's coins, an optional broker
 * line, pages the grid when it does not fit, and dims offers out of stock.
 */
public class MimicTradeScreen extends Screen {

    /** Which side of the ledger. */
    private enum Tab { BUY, SELL }
    /** Last-used tab -- outlives the screen instance. */
    private static Tab tab = Tab.BUY;
    /** Last-used page, same reasoning. */
    private static int page = 0;

    // Shared shop-screen look, drawn by IwoPanel.
    private static final int PANEL_MAXW = 300;
    private static final int STRIP_H = 22;
    private static final int LINE = 11;

    /** Grid cell metrics. */
    private static final int CELL_W = 40;
    private static final int CELL_H = 34;

    private static final int C_STRIP   = 0xE01A1A22;
    private static final int C_RULE    = 0x40FFFFFF;
    private static final int C_CELL    = 0x40000000;
    private static final int C_CELL_HI = 0x80FFFFFF;

    private final MimicMenuPackets.OpenMenu data;
    private int panelX, panelY, panelW, panelH, titleY, coinsY;
    private int gridX, gridY, cols, rows;
    public MimicTradeScreen(MimicMenuPackets.OpenMenu data) {
        super(Component.m_237115_("gui.insanitywithothers.mimic_trade_screen.0"));
        this.data = data;
    }

    /**
     * The offers shown under the active tab. Built fresh every layout pass.
     */
    private List<MimicMenuPackets.OpenMenu.OfferData> shown = new ArrayList<>();

    private List<MimicMenuPackets.OpenMenu.OfferData> offersFor(Tab which) {
        List<MimicMenuPackets.OpenMenu.OfferData> out = new ArrayList<>();
        for (MimicMenuPackets.OpenMenu.OfferData o : data.offers) {
            // Buy: offers the mimic SELLS to you. Sell: offers it BUYS from you.
            if (which == Tab.BUY  && o.sellPrice > 0) out.add(o);
            if (which == Tab.SELL && o.buyPrice  > 0) out.add(o);
        }
        return out;
    }

    /**
     * The floor of 1 keeps pages() and the slot loops from dividing by zero or drawing nothing
     * before a usable layout exists.
     */
    private int perPage() { return Math.max(1, cols * rows); }
    /**
     * Ceiling division with a floor of one page, so an empty tab still has page 0 and the clamp in
     * init never goes negative. For example, 13 offers at 6 per page gives (13 + 5) / 6 = 3 pages.
     */
    private int pages()   { return Math.max(1, (shown.size() + perPage() - 1) / perPage()); }

    @Override
    protected void m_7856_() {
        panelW = Math.min(PANEL_MAXW, this.f_96543_ - 20);
        int pad = 10;
        int inner = panelW - pad * 2;
        int bh = this.f_96544_ < 200 ? 14 : 18;

        shown = offersFor(tab);
        cols = Math.max(1, inner / CELL_W);
        boolean broker = !data.brokerName.isEmpty() && data.brokerPct > 0;
        // Chrome = title strip + coins + tabs + footer.
        int header = STRIP_H + LINE + 4 + (broker ? LINE - 1 : 0) + bh + 6;
        int footer = bh + 10;
        // Size the grid to what fits, page the rest.
        rows = Math.max(1, (this.f_96544_ - pad * 2 - (header + footer) - (bh + 4)) / CELL_H);
        boolean paged = shown.size() > cols * rows;
        // Without paging, shrink to the rows the offers actually fill, so 5 offers in 7 columns
        // gives one row. The floor of 1 leaves room for the empty-tab message.
        if (!paged) rows = Math.max(1, Math.min(rows, (shown.size() + cols - 1) / cols));
        // The page is static and outlives the screen. A shorter offer list since the last visit
        // would leave it past the end, so clamp it down first, then up.
        if (page >= pages()) page = pages() - 1;
        if (page < 0) page = 0;

        // Capped to the window minus padding. The back button below is clamped to this same bottom
        // edge.
        panelH = Math.min(this.f_96544_ - pad * 2,
            header + footer + rows * CELL_H + (paged ? bh + 4 : 0));
        panelX = (this.f_96543_ - panelW) / 2;
        panelY = Math.max(4, (this.f_96544_ - panelH) / 2);

        titleY = panelY + 7;
        coinsY = panelY + STRIP_H + 3;

        // Tabs -- the two sides of the ledger, side by side.
        int y = coinsY + LINE + 3 + (broker ? LINE - 1 : 0);
        int half = (inner - 4) / 2;
        this.m_142416_(tabButton(Tab.BUY, "gui.insanitywithothers.trade.tab_buy",
            panelX + pad, y, half, bh));
        this.m_142416_(tabButton(Tab.SELL, "gui.insanitywithothers.trade.tab_sell",
            panelX + pad + half + 4, y, half, bh));
        y += bh + 6;

        gridX = panelX + (panelW - cols * CELL_W) / 2;
        gridY = y;
        y += rows * CELL_H;

        if (paged) {
            int navW = (inner - 8) / 3;
            this.m_142416_(IwoButton.builder(
                    Component.m_237113_("§7◀"), b -> { page = Math.max(0, page - 1); this.m_232761_(); }
                ).bounds(panelX + pad, y, navW, bh).build());
            Button pw = this.m_142416_(IwoButton.builder(
                    Component.m_237113_("§8" + (page + 1) + "/" + pages()), b -> {}
                ).bounds(panelX + pad + navW + 4, y, navW, bh).build());
            // The page counter is drawn as a button only for the look. Its handler is empty and it
            // gets a false f_93623_.
            pw.f_93623_ = false;
            // The right arrow takes the remaining width, so integer rounding in navW leaves no gap
            // at the panel edge.
            int left = pad + 2 * (navW + 4);
            this.m_142416_(IwoButton.builder(
                    Component.m_237113_("§7▶"), b -> { page = Math.min(pages() - 1, page + 1); this.m_232761_(); }
                ).bounds(panelX + left, y, inner - 2 * (navW + 4), bh).build());
            y += bh + 4;
        }

        this.m_142416_(IwoButton.builder(
            Component.m_237115_("gui.insanitywithothers.mimic_trade_screen.1"),
            b -> Minecraft.m_91087_().m_91152_(new MimicMenuScreen(data))  // back to the Menu face
        ).bounds(panelX + pad, Math.min(y, panelY + panelH - bh - 4), inner, bh).build());
    }

    /** One tab -- the selected one is marked and inert. */
    private Button tabButton(Tab which, String key, int x, int y, int w, int h) {
        Button b = IwoButton.builder(
            Component.m_237113_(tab == which ? "§e§l" : "§7")
                .m_7220_(Component.m_237115_(key)),
            btn -> { tab = which; page = 0; this.m_232761_(); })
            .bounds(x, y, w, h).build();
        // Only the unselected tab gets a true f_93623_. Clicking the current tab would otherwise
        // reset the page to 0.
        b.f_93623_ = tab != which;
        return b;
    }

    /** The offer under the cursor -- single hit-test, the render shares it so
     * the highlighted cell is the one the tooltip describes. */
    private MimicMenuPackets.OpenMenu.OfferData offerAt(double mx, double my) {
        // Must walk the slots exactly as the render loop does, or the highlighted cell and the
        // clicked offer disagree.
        int first = page * perPage();
        for (int slot = 0; slot < perPage() && first + slot < shown.size(); slot++) {
            int cx = gridX + (slot % cols) * CELL_W;
            int cy = gridY + (slot / cols) * CELL_H;
            if (mx >= cx && mx < cx + CELL_W && my >= cy && my < cy + CELL_H) {
                return shown.get(first + slot);
            }
        }
        return null;
    }

    /** The unit price on the active tab; bundle size and price derive from it. */
    private int unitOf(MimicMenuPackets.OpenMenu.OfferData o) {
        return tab == Tab.BUY ? o.sellPrice : o.buyPrice;
    }
    private int qtyOf(MimicMenuPackets.OpenMenu.OfferData o)   { return ShopOffer.bundleFor(unitOf(o)); }
    private int priceOf(MimicMenuPackets.OpenMenu.OfferData o) { return ShopOffer.bundlePrice(unitOf(o)); }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        IwoPanel.draw(g, panelX, panelY, panelW, panelH);
        IwoPanel.strip(g, panelX, panelY, panelW, STRIP_H, C_STRIP);

        int cx0 = panelX + panelW / 2;
        g.m_280137_(this.f_96547_,
            I18n.m_118938_("gui.insanitywithothers.mimic_trade_screen.text0", this.data.name), cx0, titleY, 0xFFD700);
        g.m_280137_(this.f_96547_,
            I18n.m_118938_("gui.insanitywithothers.trade.purse", this.data.mimicCoins), cx0, coinsY, 0xFFFFFF);
        if (!this.data.brokerName.isEmpty() && this.data.brokerPct > 0) {
            g.m_280137_(this.f_96547_, I18n.m_118938_("gui.insanitywithothers.trade.broker",
                this.data.brokerName, this.data.brokerPct), cx0, coinsY + LINE - 1, 0x55FF55);
        }
        g.m_280509_(panelX + 8, gridY - 4, panelX + panelW - 8, gridY - 3, C_RULE);

        // The empty state names the TAB it is empty under.
        if (shown.isEmpty()) {
            g.m_280137_(this.f_96547_, I18n.m_118938_(tab == Tab.BUY
                ? "gui.insanitywithothers.trade.nothing_to_sell"
                : "gui.insanitywithothers.trade.buying_nothing"), cx0, gridY + 12, 0xAAAAAA);
            super.m_88315_(g, mouseX, mouseY, partialTick);
            return;
        }

        MimicMenuPackets.OpenMenu.OfferData hovered = offerAt(mouseX, mouseY);
        int first = page * perPage();
        for (int slot = 0; slot < perPage() && first + slot < shown.size(); slot++) {
            MimicMenuPackets.OpenMenu.OfferData o = shown.get(first + slot);
            int cx = gridX + (slot % cols) * CELL_W;
            int cy = gridY + (slot / cols) * CELL_H;
            // Compared by reference: offerAt returns the same element from shown, so only that
            // cell lights up.
            boolean hot = o == hovered;

            g.m_280509_(cx + 1, cy + 1, cx + CELL_W - 1, cy + CELL_H - 1, hot ? 0x60FFFFFF : C_CELL);
            if (hot) g.m_280637_(cx + 1, cy + 1, CELL_W - 2, CELL_H - 2, C_CELL_HI);

            // The stack count is the bundle size, so the item overlay shows how many a click
            // trades.
            ItemStack stack = new ItemStack(
                BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(o.itemId)),
                qtyOf(o));
            int ix = cx + (CELL_W - 16) / 2;
            int iy = cy + 3;
            g.m_280480_(stack, ix, iy);
            g.m_280370_(this.f_96547_, stack, ix, iy);

            // The bundle price, centred under the item.
            String price = String.valueOf(priceOf(o));
            int lw = this.f_96547_.m_92895_(price);
            g.m_280056_(this.f_96547_, price, cx + (CELL_W - lw) / 2, cy + CELL_H - 12,
                tab == Tab.BUY ? 0xFFD700 : 0x55FF55, false);

            // An offer without stock for a full bundle is DIMMED.
            if (tab == Tab.BUY && o.stock < qtyOf(o)) {
                g.m_280509_(cx + 1, cy + 1, cx + CELL_W - 1, cy + CELL_H - 1, 0x99101010);
            }
        }

        // Widgets are drawn before the tooltip so the tooltip sits on top of the buttons.
        super.m_88315_(g, mouseX, mouseY, partialTick);

        if (hovered != null) {
            // A single item is enough here. Its name and max stack size are all the tooltip reads
            // from it.
            ItemStack stack = new ItemStack(
                BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(hovered.itemId)));
            List<Component> lines = new ArrayList<>();
            lines.add(stack.m_41786_());
            lines.add(Component.m_237110_(tab == Tab.BUY
                    ? "gui.insanitywithothers.trade.costs" : "gui.insanitywithothers.trade.pays",
                    new Object[]{qtyOf(hovered), priceOf(hovered)}));
            // Stock only on the buy side -- the mimic's supply.
            if (tab == Tab.BUY) {
                lines.add(Component.m_237110_(hovered.stock > 0
                    ? "gui.insanitywithothers.trade.in_stock"
                    : "gui.insanitywithothers.trade.out_of_stock", new Object[]{hovered.stock}));
            }
            // Say what a bundle of an unstackable gets you in slots.
            int q = qtyOf(hovered);
            // Only when a bundle of more than one is of an item whose max stack is 1, that is, one
            // slot per item.
            if (q > 1 && stack.m_41741_() == 1) {
                lines.add(Component.m_237110_("gui.insanitywithothers.trade.any_slots", new Object[]{q})
                    .m_130940_(ChatFormatting.GRAY));
            }
            g.m_280666_(this.f_96547_, lines, mouseX, mouseY);
        }
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        if (button == 0) {
            MimicMenuPackets.OpenMenu.OfferData o = offerAt(mx, my);
            if (o != null) {
                // The item id alone names the offer. The server gets no price or quantity from the
                // client.
                send(tab == Tab.BUY ? MimicMenuPackets.Action.BUY : MimicMenuPackets.Action.SELL,
                    0, o.itemId);
                return true;
            }
        }
        return super.m_6375_(mx, my, button);
    }

    private void send(MimicMenuPackets.Action action, int arg, String str) {
        SanityNetwork.CHANNEL.sendToServer(
            new MimicMenuPackets.DoAction(data.entityId, action, arg, str));
    }

    // No pause.
    @Override
    public boolean m_7043_() { return false; }

    @Override
    public void m_7379_() {
        // The server is told the trade session is over before the screen itself closes.
        send(MimicMenuPackets.Action.CLOSE, 0, "");
        super.m_7379_();
    }
}
