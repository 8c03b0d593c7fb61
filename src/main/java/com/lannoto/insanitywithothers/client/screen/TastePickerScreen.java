package com.lannoto.insanitywithothers.client.screen;

import com.lannoto.insanitywithothers.common.Network.SanityNetwork;
import com.lannoto.insanitywithothers.common.Network.TastePackets;
import com.lannoto.insanitywithothers.common.entity.social.Gifts;
import com.lannoto.insanitywithothers.common.entity.social.PlayerTastes;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Taste picker: browse the gift catalogue and assign an item to the chosen
 *  taste slot. Each item shows the slot it currently sits in; the whole
 *  catalogue shows by default, flip to "mine" to list only the selected
 *  slot's items. Sends TastePackets.Set. */
public class TastePickerScreen extends Screen {

    private static final int CELL = 22;
    private static final int PANEL_MAXW = 340;
    private static final int BH = 14;
    private static final int BROW = 16;
    private static final int TOP = 34;     // panel inset to the first row under the title
    private static final int CHOSEN = 20;
    private static final int MODE = 20;
    private static final int VIEW = 16;
    private static final int SEARCH = 22;
    private static final int BOTTOM = 42;
    /**
     * Fixed height of everything but the grid: 34 + 20 + 20 + 16 + 22 + 42 = 154 px.
     */
    private static final int CHROME = TOP + CHOSEN + MODE + VIEW + SEARCH + BOTTOM;

    private TastePackets.Open data;
    private PlayerTastes.Slot slot = PlayerTastes.Slot.LOVED;
    private int page;
    private int panelX, panelY, panelW, panelH, gridX, gridY, cols, rows, perPage;
    private String search = "";
    private EditBox searchBox;
    private List<Item> shown = List.of();

    private static Component slotName(PlayerTastes.Slot s) {
        return switch (s) {
            case LOVED   -> Component.m_237115_("gui.insanitywithothers.taste.slot_loved");
            case LIKED   -> Component.m_237115_("gui.insanitywithothers.taste.slot_liked");
            case DISLIKED -> Component.m_237115_("gui.insanitywithothers.taste.slot_disliked");
            case HATED   -> Component.m_237115_("gui.insanitywithothers.taste.slot_hated");
        };
    }

    private static int slotColour(PlayerTastes.Slot s) {
        return switch (s) {
            case LOVED   -> 0xFF55FF55; // green
            case LIKED   -> 0xFF9BE38B; // lighter green
            case DISLIKED -> 0xFFFFAA55; // orange
            case HATED   -> 0xFFFF5555; // red
        };
    }

    /** Translucent fill for a cell whose item sits in the given slot (alpha in high byte). */
    private static int slotTint(PlayerTastes.Slot s) {
        return switch (s) {
            case LOVED   -> 0x6622AA22;
            case LIKED   -> 0x66558833;
            case DISLIKED -> 0x66AA6622;
            case HATED   -> 0x66AA2222;
        };
    }

    public TastePickerScreen(TastePackets.Open data) {
        super(Component.m_237115_("gui.insanitywithothers.taste.title"));
        this.data = data;
    }

    /** The server sent a fresh snapshot: rebuild every widget from it. */
    public void update(TastePackets.Open fresh) {
        this.data = fresh;
        // Slot, scope, page and search survive the rebuild, and the page is clamped there if the
        // list shrank.
        this.rebuild();
    }

    private void pick(Item item) {
        SanityNetwork.CHANNEL.sendToServer(new TastePackets.Set(slot, item));
    }

    private boolean onlyMine = false; // false = whole gift catalogue, true = selected slot's items only

    private List<Item> buildShown() {
        List<Item> base = onlyMine ? data.items(slot) : Gifts.catalogue();
        if (search.isBlank()) return base;
        String q = search.toLowerCase(Locale.ROOT);
        List<Item> out = new ArrayList<>();
        for (Item i : base) {
            // Matches either the display name or the registry id against the lower-cased query.
            if (new ItemStack(i).m_41786_().getString().toLowerCase(Locale.ROOT).contains(q)
                    || BuiltInRegistries.f_257033_.m_7981_(i).toString().contains(q)) out.add(i);
        }
        return out;
    }

    @Override
    protected void m_7856_() {
        shown = buildShown();

        panelW = Math.min(PANEL_MAXW, this.f_96543_ - 20);
        // At the 340 px cap, this gives (340 - 20) / 22 = 14 columns.
        cols = Math.max(1, (panelW - 20) / CELL);
        // Grid fills whatever vertical room the fixed chrome leaves, so a tall
        // screen shows more per page without the pager ever scrolling off-screen.
        rows = Math.max(1, (this.f_96544_ - 20 - CHROME) / CELL);
        // Both factors are at least 1, so perPage is never zero and the page division below is
        // always defined.
        perPage = cols * rows;
        // Ceiling division, and never below 1, so an empty list still counts as one page. For
        // example, 45 items at 30 per page gives (45 + 29) / 30 = 2 pages.
        int pages = Math.max(1, (shown.size() + perPage - 1) / perPage);
        // Clamp the page after the list shrinks. Search, a slot switch in "mine" mode or a fresh
        // snapshot can all leave the old page past the end.
        if (page >= pages) page = pages - 1;
        if (page < 0) page = 0;
        panelH = CHROME + rows * CELL;
        panelX = (this.f_96543_ - panelW) / 2;
        // Keep at least 10 px above the panel even when it is taller than the screen.
        panelY = Math.max(10, (this.f_96544_ - panelH) / 2);

        int x = panelX + 10;
        int w = panelW - 20;

        // ---- slot controls, below the chosen-item row drawn in render ----
        int y = panelY + TOP + CHOSEN;
        // Taste-slot switcher: names the chosen slot and cycles it.
        m_142416_(IwoButton.builder(
                Component.m_237110_("gui.insanitywithothers.taste.setting", slotName(slot)),
                b -> { slot = PlayerTastes.Slot.values()[(slot.ordinal() + 1) % PlayerTastes.Slot.values().length];
                        // Wraps from the last slot constant back to the first. The page is kept
                        // and clamped on rebuild.
                        rebuild(); })
                .bounds(x, y, w, BH).tooltip(Tooltip.m_257550_(Component.m_237115_("gui.insanitywithothers.taste.setting_tip"))).build());
        y += MODE;
        // Scope toggle: the whole catalogue vs. the items of this slot.
        int chosenCount = data.items(slot).size();
        m_142416_(IwoButton.builder(
                Component.m_237110_(onlyMine ? "gui.insanitywithothers.taste.view_mine"
                        : "gui.insanitywithothers.taste.view_all", slotName(slot), chosenCount),
                b -> { onlyMine = !onlyMine; page = 0; rebuild(); })
                .bounds(x, y, w, BH).tooltip(Tooltip.m_257550_(Component.m_237115_("gui.insanitywithothers.taste.view_tip"))).build());
        y += VIEW;
        // ---- search box (filters the grid by name) ----
        searchBox = new EditBox(f_96547_, x, y, w, 18, Component.m_237115_("gui.insanitywithothers.taste.search"));
        searchBox.m_257771_(Component.m_237115_("gui.insanitywithothers.taste.search"));
        searchBox.m_94199_(48);
        // Restores the typed query, since rebuilds create a new box each time.
        searchBox.m_94144_(search);
        searchBox.m_94151_(s -> {
            if (s.equals(search)) return; // re-built widgets re-fire the responder with the same value
            search = s; page = 0;
            shown = buildShown();
            // Keeps the caret and focus instead of a plain rebuild, so typing continues
            // uninterrupted.
            rebuildKeepingFocus();
        });
        m_142416_(searchBox);
        y += SEARCH;

        // ---- item grid: click any cell to assign it to the selected slot ----
        gridX = x;
        gridY = y;

        int from = page * perPage;
        int to = Math.min(shown.size(), from + perPage);
        for (int i = from; i < to; i++) {
            Item item = shown.get(i);
            // Index within the page, laid out row by row. For example, with 14 columns, k = 15
            // lands in column 1 of row 1.
            int k = i - from;
            m_142416_(new ItemButton(gridX + (k % cols) * CELL, gridY + (k / cols) * CELL, item));
        }

        // The pager sits 8 px above the panel bottom, with the clear button one row plus 6 px
        // above it.
        int footerY = panelY + panelH - BH - 8;
        // Clear only the selected slot.
        m_142416_(IwoButton.builder(Component.m_237110_("gui.insanitywithothers.taste.clear", slotName(slot)), b -> SanityNetwork.CHANNEL.sendToServer(new TastePackets.Set(slot, null)))
                .bounds(x, footerY - BH - 6, w, BH).build());
        IwoButton prev = m_142416_(IwoButton.builder(Component.m_237113_("<"), b -> { page--; rebuild(); }).bounds(x, footerY, 24, BH).build());
        // Prev is disabled on the first page and next on the last, so paging clicks never step out
        // of range.
        prev.f_93623_ = page > 0;
        m_142416_(IwoButton.builder(Component.m_237115_("gui.insanitywithothers.taste.close"), b -> m_7379_())
                .bounds(x + 28, footerY, w - 56 - 4, BH).build());
        IwoButton next = m_142416_(IwoButton.builder(Component.m_237113_(">"), b -> { page++; rebuild(); }).bounds(x + w - 24, footerY, 24, BH).build());
        next.f_93623_ = page < pages - 1;
    }

    /** Re-create every widget for a fresh view — used by the slot switcher, the
     *  toggles (All/Mine) and paging, which swap a few labels/buttons whole. Plain
     *  rebuild loses focus, so it is NOT used on search keystrokes (see rebuildKeepingFocus). */
    private void rebuild() {
        this.m_169413_();
        this.m_7856_();
    }

    /** Re-lay-out after each search keystroke while keeping the caret focused and
     *  in place, so typing a multi-letter term isn't broken by a full rebuild. */
    private void rebuildKeepingFocus() {
        // Read the caret before the old box is removed, because the new box starts from the
        // restored text.
        int cursor = searchBox.m_94207_();
        this.m_169413_();              // removes the old box (drops focus)…
        this.m_7856_();                // …re-creates the grid (keeps `search`)…
        // Order matters: the screen's focus moves to the new box first, and only then are the
        // box's focus flag and caret set.
        this.m_7522_(searchBox);       // …and hands focus back to the new box.
        searchBox.m_93692_(true);
        searchBox.m_94192_(cursor);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        this.m_280273_(g);
        // Panel behind the widgets (IwoPanel).
        IwoPanel.draw(g, panelX, panelY, panelW, panelH);
        g.m_280653_(f_96547_, Component.m_237115_("gui.insanitywithothers.taste.title"),
                panelX + panelW / 2, panelY + 8, 0xFFFFFF);
        // Same page count as in layout, recomputed because the shown list can change between
        // layouts.
        int pages = Math.max(1, (shown.size() + perPage - 1) / perPage);
        g.m_280614_(f_96547_, Component.m_237113_("§8" + (page + 1) + " / " + pages),
                panelX + panelW - 10 - f_96547_.m_92895_((page + 1) + " / " + pages), panelY + 22, 0xA0A0A0, false);

        // ---- chosen-item row: one cell per slot showing what's in it ----
        int sx = panelX + 10;
        int sy = panelY + TOP - 2;
        for (PlayerTastes.Slot s : PlayerTastes.Slot.values()) {
            List<Item> in = data.items(s);
            // Highlight the cell of the slot being edited.
            int cellFill = s == slot ? 0x66FFFFFF : 0x33000000;
            g.m_280509_(sx, sy, sx + 18, sy + 18, cellFill);
            g.m_280637_(sx, sy, 18, 18, s == slot ? 0xFFFFFFFF : slotColour(s));
            if (!in.isEmpty()) {
                // Only the first item of a slot is drawn; a count is added when the slot holds
                // more than one.
                g.m_280480_(new ItemStack(in.get(0)), sx + 1, sy + 1);
                if (in.size() > 1) {
                    String n = in.size() + "";
                    g.m_280056_(f_96547_, "§f" + n, sx + 18 - 1 - f_96547_.m_92895_(n), sy + 11, 0xFFFFFF, true);
                }
            }
            // Each slot cell steps 22 px, an 18 px cell plus a 4 px gap.
            sx += 18 + 4;
        }
        // The legend starts just after the last slot cell.
        g.m_280614_(f_96547_, Component.m_237115_("gui.insanitywithothers.taste.legend"), sx + 4, sy + 5, 0xA0A0A0, false);
        if (shown.isEmpty()) {
            // "Empty" is shown only for an unfiltered "mine" view; any other empty grid means
            // nothing matched.
            g.m_280614_(f_96547_, onlyMine && search.isBlank()
                            ? Component.m_237110_("gui.insanitywithothers.taste.list_empty", slotName(slot))
                            : Component.m_237115_("gui.insanitywithothers.taste.no_match"),
                    gridX, gridY + 4, 0x808080, false);
        }
        super.m_88315_(g, mouseX, mouseY, partial);
    }

    @Override public boolean m_7043_() { return false; }

    private class ItemButton extends Button {
        private final Item item;
        private final PlayerTastes.Slot in;

        ItemButton(int x, int y, Item item) {
            // A 20 px button in a 22 px cell leaves a 2 px gap. The press lambda is empty because
            // the override below sends the pick.
            super(x, y, CELL - 2, CELL - 2, Component.m_237119_(), b -> {}, f_252438_);
            this.item = item;
            // The slot is captured once per widget. A new snapshot takes effect only because
            // update() rebuilds every cell.
            this.in = data.slotOf(item);
            // A free item's tooltip names the slot it would go into, while a taken item's tooltip
            // names the slot it is already in.
            m_257544_(Tooltip.m_257550_(in == null
                    ? Component.m_237110_("gui.insanitywithothers.taste.pick_tip", new ItemStack(item).m_41786_(), slotName(slot))
                    : Component.m_237110_("gui.insanitywithothers.taste.clear_tip", new ItemStack(item).m_41786_(), slotName(in))));
        }

        /**
         * Sends the slot selected at click time, not the slot in `in`, so a taken item can be
         * moved to another slot.
         */
        @Override public void m_5691_() { pick(item); }

        @Override
        protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partial) {
            // Translucent fill tinted by its assignment, or neutral if free;
            // bright border on hover. Then the item on top.
            int fill = in == null ? 0x66000000 : slotTint(in);
            int border = in == null ? 0xFF555555 : slotColour(in);
            g.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, fill);
            g.m_280637_(m_252754_(), m_252907_(), f_93618_, f_93619_, m_274382_() ? 0xFFFFFFFF : border);
            // Centres the 16 px item icon inside the 20 px button, a 2 px offset on each side.
            g.m_280480_(new ItemStack(item), m_252754_() + (f_93618_ - 16) / 2, m_252907_() + (f_93619_ - 16) / 2);
        }
    }
}
