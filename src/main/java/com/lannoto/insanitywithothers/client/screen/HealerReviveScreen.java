/*
 * Shows a searchable, paged list of patients from a HealerPackets.Open, lets the user select one,
 * and sends a Raise packet to raise them either in their bed or beside the healer. accept()
 * refreshes a showing screen through update() or opens a new one, keeping a MimicHireScreen's menu
 * data so that closing returns there. The search text and selected patient are static and outlive
 * the screen. Each layout pass filters through matching(), clamps the page and rebuilds every
 * widget, and rebuildKeepingFocus restores the search box's focus and cursor after a rebuild
 * caused by typing. Render draws the title, the daily-uses line and the empty-list messages.
 */
package com.lannoto.insanitywithothers.client.screen;

import com.lannoto.insanitywithothers.common.Network.HealerPackets;
import com.lannoto.insanitywithothers.common.Network.MimicMenuPackets;
import com.lannoto.insanitywithothers.common.Network.SanityNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/**
 * The clinic's "who lives" screen — a searchable, selectable list of
 * patients, and a choice of how they're raised.
 */
public class HealerReviveScreen extends Screen {

    /**
     * Row buttons are ROW - 2 high, leaving a 2-pixel gap between rows.
     */
    private static final int ROW = 22;
    private static final int PANEL_MAXW = 320;

    private HealerPackets.Open data;
    /**
     * Null unless the screen replaced a MimicHireScreen; m_7379_ uses it to go back.
     */
    private final MimicMenuPackets.OpenMenu menu;

    /** Sticks for the session, not the screen. */
    private static String search = "";
    /**
     * Cleared when a refresh no longer lists this patient, and when the screen closes.
     */
    private static UUID picked = null;

    private EditBox searchBox;
    /**
     * An instance field, so it starts at 0 for each new screen, unlike search.
     */
    private int page;
    private int panelX, panelY, panelW, panelH;
    private int perPage;

    public HealerReviveScreen(HealerPackets.Open data, MimicMenuPackets.OpenMenu menu) {
        super(Component.m_237115_("gui.insanitywithothers.healer.title"));
        this.data = data;
        this.menu = menu;
    }

    public static void accept(HealerPackets.Open fresh) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof HealerReviveScreen open) {
            open.update(fresh);
            return;
        }
        // The menu is taken from the hire screen being replaced, so Back can rebuild it.
        MimicMenuPackets.OpenMenu menu = mc.f_91080_ instanceof MimicHireScreen hire
                ? hire.menuData() : null;
        mc.m_91152_(new HealerReviveScreen(fresh, menu));

    }

    /** Refresh in place, keeping the search box focused while typing. */
    private void update(HealerPackets.Open fresh) {
        data = fresh;
        // Drops a selection whose patient is no longer in the fresh data.
        if (picked != null && find(picked) == null) picked = null;
        // Focus is read before rebuilding, because the rebuild creates a new EditBox.
        boolean typing = searchBox != null && searchBox.m_93696_();
        if (typing) rebuildKeepingFocus(); else { this.m_169413_(); this.m_7856_(); }
    }

    private HealerPackets.Patient find(UUID id) {
        // Returns the first patient with this id, or null.
        for (HealerPackets.Patient r : data.patients) if (r.id.equals(id)) return r;
        return null;
    }

    private List<HealerPackets.Patient> matching() {
        List<HealerPackets.Patient> out = new ArrayList<>(data.patients);
        // A blank search keeps every patient; otherwise names and localised roles are matched
        // case-insensitively using Locale.ROOT.
        if (!search.isBlank()) {
            String needle = search.toLowerCase(Locale.ROOT);
            // Role too, by its localised word — they think of their kinds by it,
            // not by the path the server sent.
            out.removeIf(r -> !r.name.toLowerCase(Locale.ROOT).contains(needle)
                    && !I18n.m_118938_(r.role)
                        .toLowerCase(Locale.ROOT).contains(needle));
        }
        return out;
    }

    @Override
    protected void m_7856_() {
        // Layout works on the filtered list, so pages count only matches.
        List<HealerPackets.Patient> all = matching();

        panelW = Math.min(PANEL_MAXW, f_96543_ - 20);
        int chrome = 124;                 // title, stats, search, actions, footer
        // For example a 300-high screen fits (300 - 20 - 124) / 22 = 7 rows.
        perPage = Math.max(1, (f_96544_ - 20 - chrome) / ROW);
        // Fifteen matches at 7 per page give 3 pages; no matches still count as one page.
        int pages = Math.max(1, (all.size() + perPage - 1) / perPage);
        // Clamps a page left past the end after the filter or data shrank.
        page = Math.max(0, Math.min(page, pages - 1));
        // Sized for at least one row even with no matches, so the empty-list message has room.
        panelH = Math.min(f_96544_ - 20,
                chrome + Math.max(1, Math.min(all.size(), perPage)) * ROW);
        panelX = (f_96543_ - panelW) / 2;
        // The panel top stays at least 10 pixels down.
        panelY = Math.max(10, (f_96544_ - panelH) / 2);
        int x = panelX + 10, w = panelW - 20;

        int y = panelY + 38;
        searchBox = new EditBox(this.f_96547_, x, y, w, 18,
                Component.m_237115_("gui.insanitywithothers.healer.search"));
        searchBox.m_257771_(Component.m_237115_("gui.insanitywithothers.healer.search"));
        // Search text is limited to 32 characters.
        searchBox.m_94199_(32);
        searchBox.m_94144_(search);
        // Only a real change updates the static search, resets to page 0 and rebuilds with focus
        // kept.
        searchBox.m_94151_(text -> { if (!text.equals(search)) { search = text; page = 0; rebuildKeepingFocus(); } });
        this.m_142416_(searchBox);
        y += 24;

        int from = page * perPage, to = Math.min(all.size(), from + perPage);
        for (int i = from; i < to; i++) {
            HealerPackets.Patient r = all.get(i);
            // Selection is by id, so it survives paging and filtering.
            boolean on = r.id.equals(picked);
            // Name, role, distance, and a warning when they have no bed.
            String label = (on ? "\u00a7a\u25B6 " : "\u00a77\u25AB ")
                    + r.name + " \u00a78"
                    + I18n.m_118938_(r.role)
                    + " \u00a78\u00B7 " + r.blocks + "m"
                    + (r.hasBed ? "" : " \u00a7c" + I18n.m_118938_(
                            "gui.insanitywithothers.healer.no_bed"));
            this.m_142416_(IwoButton.builder(Component.m_237113_(label), b -> {
                        // Clicking the selected row again clears the selection.
                        picked = r.id.equals(picked) ? null : r.id;
                        rebuild();
                    })
                    .bounds(x, y + (i - from) * ROW, w, ROW - 2)
                    .tooltip(Tooltip.m_257550_(Component.m_237110_(r.hasBed
                            ? "gui.insanitywithothers.healer.row_tip"
                            : "gui.insanitywithothers.healer.row_tip_nobed", r.name)))
                    .build());
        }
        // Advances at least one row even when nothing matched, keeping the action buttons below
        // the message area.
        y += Math.max(1, to - from) * ROW + 4;

        // Two ways to raise the picked patient: in their bed, or beside the healer.
        HealerPackets.Patient sel = picked == null ? null : find(picked);
        // Acting needs a selected patient still in the data and at least one use left today.
        boolean canAct = sel != null && data.left > 0;
        int gap = 4, half = (w - gap) / 2;
        Button inBed = IwoButton.builder(Component.m_237115_("gui.insanitywithothers.healer.in_bed"),
                        b -> raise(false))
                .bounds(x, y, half, 20)
                .tooltip(Tooltip.m_257550_(Component.m_237115_("gui.insanitywithothers.healer.in_bed_tip")))
                .build();
        // In-bed also needs a bed; sel is non-null here whenever canAct is true, because &&
        // short-circuits.
        inBed.f_93623_ = canAct && sel.hasBed;
        this.m_142416_(inBed);
        Button here = IwoButton.builder(Component.m_237115_("gui.insanitywithothers.healer.to_me"),
                        b -> raise(true))
                .bounds(x + half + gap, y, w - half - gap, 20)
                .tooltip(Tooltip.m_257550_(Component.m_237115_("gui.insanitywithothers.healer.to_me_tip")))
                .build();
        // Raising beside the healer does not need a bed.
        here.f_93623_ = canAct;
        this.m_142416_(here);

        // Footer: previous, back, next.
        int footY = panelY + panelH - 26;
        // The back arrow is only on past page 0, and the forward arrow only before the last page;
        // rebuild clamps the page again anyway.
        this.m_142416_(IwoButton.builder(Component.m_237113_("<"),
                        b -> { page--; rebuild(); })
                .bounds(x, footY, 24, 20).build())
                .f_93623_ = page > 0;
        this.m_142416_(IwoButton.builder(Component.m_237115_("gui.insanitywithothers.healer.back"),
                        b -> this.m_7379_())
                .bounds(x + 28, footY, w - 56, 20).build());
        this.m_142416_(IwoButton.builder(Component.m_237113_(">"),
                        b -> { page++; rebuild(); })
                .bounds(x + w - 24, footY, 24, 20).build())
                .f_93623_ = page < pages - 1;
    }

    private void raise(boolean toHealer) {
        // Nothing is sent without a selection; the server decides what a Raise with no uses left
        // does.
        if (picked == null) return;
        SanityNetwork.CHANNEL.sendToServer(new HealerPackets.Raise(data.entityId, picked, toHealer));
    }

    /**
     * A plain rebuild; the search box loses focus, unlike rebuildKeepingFocus.
     */
    private void rebuild() { this.m_169413_(); this.m_7856_(); }

    /** Rebuild without losing the search box's focus or cursor. */
    private void rebuildKeepingFocus() {
        // The cursor is read from the old box before m_169413_ and m_7856_ replace searchBox, then
        // applied to the new box.
        int cursor = searchBox.m_94207_();
        this.m_169413_();
        this.m_7856_();
        this.m_7522_(searchBox);
        searchBox.m_93692_(true);
        searchBox.m_94192_(cursor);
    }

    @Override
    public void m_7379_() {
        // Back to the screen that brought them, if that's where they came from.
        picked = null;
        // Clears the selection but keeps the search; returns to a new MimicHireScreen when the
        // menu data is known.
        if (menu != null) Minecraft.m_91087_().m_91152_(new MimicHireScreen(menu));
        else super.m_7379_();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        this.m_280273_(g);
        IwoPanel.draw(g, panelX, panelY, panelW, panelH);

        int cx = panelX + panelW / 2;
        g.m_280137_(this.f_96547_, I18n.m_118938_("gui.insanitywithothers.healer.title"), cx, panelY + 8, 0xFFD700);
        // With perDay 0 or less, the locked message is shown with 50 and the current level;
        // otherwise the count is green while uses remain and grey when none are left.
        String line = data.perDay <= 0
                ? "§c" + I18n.m_118938_("gui.insanitywithothers.healer.locked", 50, data.level)
                : (data.left > 0 ? "§a" : "§7") + I18n.m_118938_("gui.insanitywithothers.healer.left", data.left, data.perDay);
        g.m_280137_(this.f_96547_, line, cx, panelY + 22, 0xFFFFFF);

        // The empty messages are drawn at a fixed offset inside the one-row list area that layout
        // always reserves.
        if (data.patients.isEmpty()) {
            g.m_280137_(this.f_96547_, "§7" + I18n.m_118938_(
                    "gui.insanitywithothers.healer.nobody"), cx, panelY + 70, 0xAAAAAA);
        } else if (matching().isEmpty()) {
            g.m_280137_(this.f_96547_, "§7" + I18n.m_118938_(
                    "gui.insanitywithothers.healer.no_match"), cx, panelY + 70, 0xAAAAAA);
        }

        // Widgets are drawn after the text, so buttons sit on top of it.
        super.m_88315_(g, mouseX, mouseY, partial);
    }

    @Override
    public boolean m_7043_() { return false; }
}
