/*
 * Shows every creature that has a spawn egg as a paged grid, so a player can mark which ones a
 * servant spares or, in the other list mode, attacks exclusively. catalog() scans the item
 * registry once into a static list that every instance shares, and m_7856_ sizes the grid to the
 * screen, clamps the page and places one SpareButton for each egg on that page. Clicks on the mode
 * toggle and on the tiles only send packets. Tiles keep the state they were built with until
 * update() brings fresh OpenOrders. Back passes the same data to GuardOrdersScreen.open.
 */
package com.lannoto.insanitywithothers.client.screen;

import com.lannoto.insanitywithothers.common.Network.GuardOrderPackets;
import com.lannoto.insanitywithothers.common.Network.SanityNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;

/**
 * The spare list, drawn as spawn eggs — picture instead of name, paged
 * through the whole catalog.
 *
 * A click toggles a creature and tells the server at once; the tile tells
 * you which way the creature stands:
 *   - green        — listed, in "only these" mode
 *   - red, struck  — listed, spared
 *   - dark         — not listed
 */
public class GuardSparesScreen extends Screen {

    /**
     * Grid pitch; each tile is CELL - 2 square, which leaves a 2 px gap between neighbours.
     */
    private static final int CELL = 22;
    private static final int PANEL_MAXW = 340;

    /** Every spawn-egg type in the game, found once. */
    private static List<Egg> catalog;

    /**
     * Replaced whole by update(). SpareButton reads mimicId through the outer instance when
     * clicked, so a click uses whatever data is current then.
     */
    private GuardOrderPackets.OpenOrders data;
    /**
     * Zero-based page index. It survives rebuilds and updates, and m_7856_ pulls it back into
     * range.
     */
    private int page;

    private int panelX, panelY, panelW, panelH;
    private int gridX, gridY;
    private int cols, rows, perPage;

    private record Egg(EntityType<?> type, Item item) {}

    public GuardSparesScreen(GuardOrderPackets.OpenOrders data) {
        super(Component.m_237115_("gui.insanitywithothers.guard_spares.title"));
        this.data = data;
    }

    /** Takes fresh settings from the server and re-lays the page. */
    public void update(GuardOrderPackets.OpenOrders fresh) {
        data = fresh;
        m_169413_();
        m_7856_();
    }

    /** Every spawn-egg type in the item registry. */
    private static List<Egg> catalog() {
        // Built on first use only. The list keeps registry iteration order, which decides which
        // page each creature lands on, and drops any egg whose m_43228_(null) gives null.
        if (catalog == null) {
            List<Egg> out = new ArrayList<>();
            for (Item item : BuiltInRegistries.f_257033_) {
                if (item instanceof SpawnEggItem egg) {
                    EntityType<?> t = egg.m_43228_(null);
                    if (t != null) out.add(new Egg(t, item));
                }
            }
            catalog = out;
        }
        return catalog;
    }

    @Override
    protected void m_7856_() {
        List<Egg> all = catalog();

        panelW = Math.min(PANEL_MAXW, this.f_96543_ - 20);
        // With a 340 px panel: (340 - 20) / 22 = 14 columns.
        cols = Math.max(1, (panelW - 20) / CELL);

        // Fixed height from the screen size; the rest is paged.
        int chrome = 112;
        // The 112 px of chrome holds the title, page label, mode toggle and footer. On a 480 px
        // screen: (480 - 20 - 112) / 22 = 15 rows, so perPage = 14 * 15 = 210.
        rows = Math.max(1, (this.f_96544_ - 20 - chrome) / CELL);
        perPage = cols * rows;
        // Ceiling division with a floor of one page, so an empty catalog still shows page 1 of 1.
        // For example, 250 eggs at 210 per page gives 2 pages.
        int pages = Math.max(1, (all.size() + perPage - 1) / perPage);
        // A resize can cut the page count below the saved page, so the page is pulled back to the
        // last one that exists.
        if (page >= pages) page = pages - 1;
        if (page < 0) page = 0;

        // Capped at the screen height minus margins, so on a tiny screen the fixed chrome and the
        // single forced row can run past the panel.
        panelH = Math.min(this.f_96544_ - 20, chrome + rows * CELL);
        panelX = (this.f_96543_ - panelW) / 2;
        panelY = Math.max(10, (this.f_96544_ - panelH) / 2);
        int x = panelX + 10;
        int w = panelW - 20;
        int y = panelY + 34;

        // List mode toggle: spare these, or attack only these.
        m_142416_(IwoButton.builder(Component.m_237115_(data.onlyListed
                                ? "gui.insanitywithothers.guard_spares.mode_only"
                                : "gui.insanitywithothers.guard_spares.mode_never"),
                        b -> SanityNetwork.CHANNEL.sendToServer(new GuardOrderPackets.SetOrder(
                                data.mimicId, GuardOrderPackets.SetOrder.Kind.LIST_MODE, 0)))
                .bounds(x, y, w, 20)
                .tooltip(Tooltip.m_257550_(Component.m_237115_(
                        "gui.insanitywithothers.guard_spares.mode_tip")))
                .build());
        // Steps past the 20 px toggle plus a 6 px gap.
        y += 26;

        gridX = x;
        gridY = y;

        int from = page * perPage;
        int to = Math.min(all.size(), from + perPage);
        for (int i = from; i < to; i++) {
            Egg e = all.get(i);
            // The registry key as a string. It is the same form that data.spares is checked
            // against and that ToggleSpare sends.
            String id = BuiltInRegistries.f_256780_.m_7981_(e.type()).toString();
            // Position within the page. For example, with 14 columns k = 17 sits at column 3, row
            // 1.
            int k = i - from;
            m_142416_(new SpareButton(gridX + k % cols * CELL,
                    gridY + k / cols * CELL, e, id, data.spares.contains(id)));
        }

        // Page navigation and back, fixed at the panel's bottom edge.
        int footerY = panelY + panelH - 26;
        // Greyed out on the first page by clearing the active flag. The next button is likewise
        // inactive on the last page.
        m_142416_(IwoButton.builder(Component.m_237113_("<"),
                        b -> { page--; rebuild(); })
                .bounds(x, footerY, 24, 20).build())
                .f_93623_ = page > 0;
        // This screen is the current one, so open builds a new orders screen from the same data.
        m_142416_(IwoButton.builder(Component.m_237115_(
                        "gui.insanitywithothers.guard_spares.back"),
                        b -> GuardOrdersScreen.open(data))
                .bounds(x + 28, footerY, w - 56, 20).build());
        m_142416_(IwoButton.builder(Component.m_237113_(">"),
                        b -> { page++; rebuild(); })
                .bounds(x + w - 24, footerY, 24, 20).build())
                .f_93623_ = page < pages - 1;
    }

    /** Rebuilds against the current page and data, without reopening the screen. */
    private void rebuild() {
        m_169413_();
        m_7856_();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        IwoPanel.draw(graphics, panelX, panelY, panelW, panelH);
        graphics.m_280653_(this.f_96547_, Component.m_237115_(data.onlyListed
                        ? "gui.insanitywithothers.guard_spares.title_only"
                        : "gui.insanitywithothers.guard_spares.title"),
                panelX + panelW / 2, panelY + 8, 0xFFFFFF);
        // Repeats the page count from m_7856_ so the label agrees with the arrows.
        int pages = Math.max(1, (catalog().size() + perPage - 1) / perPage);
        graphics.m_280614_(this.f_96547_, Component.m_237113_("§8" + (page + 1) + " / " + pages),
                panelX + 10, panelY + 22, 0xA0A0A0, false);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /** One creature's egg; a click toggles it on the server's spare list. */
    private class SpareButton extends Button {
        private final Egg egg;
        private final boolean marked;

        SpareButton(int x, int y, Egg egg, String id, boolean marked) {
            // A click only sends the toggle. This tile's colour and tooltip stay as built until
            // the next update().
            super(x, y, CELL - 2, CELL - 2, Component.m_237119_(),
                    b -> SanityNetwork.CHANNEL.sendToServer(new GuardOrderPackets.ToggleSpare(
                            GuardSparesScreen.this.data.mimicId, id)),
                    f_252438_);
            this.egg = egg;
            this.marked = marked;
            // One of four tooltip keys, chosen by whether the creature is listed and by the list
            // mode, each filled in with the creature's name.
            m_257544_(Tooltip.m_257550_(Component.m_237110_(
                    marked
                            ? GuardSparesScreen.this.data.onlyListed
                                    ? "gui.insanitywithothers.guard_spares.only_on"
                                    : "gui.insanitywithothers.guard_spares.sparing"
                            : GuardSparesScreen.this.data.onlyListed
                                    ? "gui.insanitywithothers.guard_spares.only_off"
                                    : "gui.insanitywithothers.guard_spares.will_attack",
                    egg.type().m_20676_())));
        }

        @Override
        protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            boolean onlyListed = GuardSparesScreen.this.data.onlyListed;
            // Listed: green in "only these" mode, red when spared; unlisted: dark.
            int tint = marked ? onlyListed ? 0x6622AA22 : 0x66AA2222 : 0x66000000;
            int border = marked ? onlyListed ? 0xFF55FF55 : 0xFFFF5555 : 0xFF555555;
            graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, tint);
            graphics.m_280637_(m_252754_(), m_252907_(), f_93618_, f_93619_,
                    m_274382_() ? 0xFFFFFFFF : border);
            graphics.m_280480_(new ItemStack(egg.item()),
                    m_252754_() + (f_93618_ - 16) / 2, m_252907_() + (f_93619_ - 16) / 2);
            // A spared creature gets a strike through its egg.
            if (marked && !onlyListed) {
                // A 1 px red line across the vertical middle, inset 2 px from each side.
                graphics.m_280509_(m_252754_() + 2, m_252907_() + f_93619_ / 2,
                        m_252754_() + f_93618_ - 2, m_252907_() + f_93619_ / 2 + 1, 0xFFFF4040);
            }
        }
    }
}
