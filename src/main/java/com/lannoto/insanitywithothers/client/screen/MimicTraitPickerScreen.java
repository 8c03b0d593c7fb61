package com.lannoto.insanitywithothers.client.screen;

import com.lannoto.insanitywithothers.common.Network.SanityNetwork;
import com.lannoto.insanitywithothers.common.Network.TraitPackets;
import com.lannoto.insanitywithothers.common.entity.social.MimicTrait;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/**
 * The trait picker: a paged list of toggle buttons sized to the window, a
 * category filter, a search box, bulk give/clear buttons and a lore card on hover.
 *
 * <p>Every toggle goes to the server; a fresh snapshot arrives through
 * {@link #accept}, so the counts and the marks are the server's, not what the
 * client guessed.
 */
public class MimicTraitPickerScreen extends Screen {

    private static final int C_HEAD  = 0xFFFFD700;
    private static final int C_LABEL = 0xFFAAAAAA;
    private static final int ROW     = 20;

    private static final int PANEL_MAXW = 340;

    /** Height reserved for the counts line. */
    private static final int COUNTS_H = 16;

    private TraitPackets.Open data;

    /** Persisted across {@link #accept} rebuilds, and across reopening. */
    private static String search = "";
    /** The active category FILTER (null = all). Click a category button to narrow
     * the list to just that category; click All to show everything. */
    private static MimicTrait.Category filter = null;

    /** Category buttons packed across a fixed width -- 7 per row -- so the tiles
     * never overrun the panel. */
    private static final int FILTER_COLS = 7;
    /** How many rows the category filter needs: the "All" tile plus one per
     * category, folded at {@link #FILTER_COLS}. Shared by the panel size AND the
     * layout, or they disagree and the filter runs off the panel. */
    private static int filterRows() {
        // One extra slot for "All", then a ceiling division by the column count. For example, 8
        // categories would give 9 slots, which is 2 rows.
        int slots = MimicTrait.Category.values().length + 1;
        return (slots + FILTER_COLS - 1) / FILTER_COLS;
    }

    /** The live search box -- kept so {@link #accept} can restore FOCUS too. */
    private EditBox searchBox;

    private int page;
    private int panelX, panelY, panelW, panelH, perPage;

    public MimicTraitPickerScreen(TraitPackets.Open data) {
        super(Component.m_237110_("gui.insanitywithothers.traitpick.title", new Object[]{data.mimicName}));
        this.data = data;
    }

    /**
     * Accept a fresh server snapshot: updates an open picker in place, keeping
     * focus in the search box while typing, or opens a new one.
     */
    public static void accept(TraitPackets.Open fresh) {
        Minecraft mc = Minecraft.m_91087_();
        // Updating in place keeps page, which is an instance field. search and filter are static
        // and survive a fresh screen as well.
        if (mc.f_91080_ instanceof MimicTraitPickerScreen open) {
            open.update(fresh);
        } else {
            mc.m_91152_(new MimicTraitPickerScreen(fresh));
        }
    }

    private void update(TraitPackets.Open fresh) {
        this.data = fresh;
        // Decided before the rebuild, since the rebuild replaces searchBox with a new box.
        boolean typing = searchBox != null && searchBox.m_93696_();
        if (typing) {
            // Keep the caret where the user left it while we rebuild the page.
            rebuildKeepingFocus();
        } else {
            this.m_169413_();   // re-runs init -- counts + marks refresh
            this.m_7856_();
        }
    }

    private static String nameOf(String trait) {
        MimicTrait t = MimicTrait.byName(trait);
        // An unknown trait id is shown raw instead of failing the row.
        return t == null ? trait : I18n.m_118938_(t.nameKey());
    }

    /** How many rows of this category the server sent. */
    private int countIn(MimicTrait.Category c) {
        int n = 0;
        for (TraitPackets.Row r : data.rows) if (r.category == c.ordinal()) n++;
        return n;
    }

    /** The rows the current FILTER and SEARCH leave visible. */
    private List<TraitPackets.Row> matching() {
        List<TraitPackets.Row> out = new ArrayList<>();
        // Locale.ROOT keeps case folding the same under every default locale, so matching never
        // depends on the player's language settings.
        String needle = search.toLowerCase(Locale.ROOT);
        for (TraitPackets.Row r : data.rows) {
            if (filter != null && r.category != filter.ordinal()) continue;
            // A blank or all-space search matches everything. Any other text is matched as typed,
            // spaces included.
            if (!search.isBlank()
                    && !nameOf(r.trait).toLowerCase(Locale.ROOT).contains(needle)) continue;
            out.add(r);
        }
        return out;
    }

    @Override
    protected void m_7856_() {
        List<TraitPackets.Row> all = matching();

        // SIZED -- not just positioned, so the filter rows stay inside a short window.
        int pad = 10;
        this.panelW = Math.min(PANEL_MAXW, this.f_96543_ - pad * 2);
        int header = 24 + 24 + COUNTS_H + 26;   // title, search row, counts, paging row
        int footer = 10;   // the panel's bottom margin
        // The chrome around the list -- title, FILTER ROWS, search, counts, paging --
        // the rows that fit are whatever is LEFT.
        int filterH = 22 * filterRows();
        // The rows left after all chrome, with at least 1. For example, at height 300 with 2
        // filter rows: (300 - 20 - (90 + 10 + 44)) / 20 = 6.
        this.perPage = Math.max(1, (this.f_96544_ - pad * 2 - (header + footer + filterH)) / ROW);
        int pages = Math.max(1, (all.size() + perPage - 1) / perPage);
        // A fresh snapshot or a narrower filter can shrink the list below the current page.
        this.page = Math.max(0, Math.min(page, pages - 1));

        // Never zero rows, so the empty-state message still has a line inside the panel.
        int shown = Math.max(1, Math.min(all.size(), perPage));
        this.panelH = Math.min(this.f_96544_ - pad * 2, header + footer + shown * ROW + filterH);
        this.panelX = (this.f_96543_ - panelW) / 2;
        this.panelY = Math.max(pad, (this.f_96544_ - panelH) / 2);

        int x = panelX + 10;
        int w = panelW - 20;
        int gap = 3;

        int y = panelY + 8 + 14;

        // CATEGORY FILTER -- click one to narrow the list to just that
        // category, click All to clear. Packed 7 per row inside the panel.
        MimicTrait.Category[] cats = MimicTrait.Category.values();
        // For example, w = 320 gives (320 - 18) / 7 = 43 pixels per tile.
        int cw = (w - gap * (FILTER_COLS - 1)) / FILTER_COLS;   // button width at the fixed 7-col grid
        Button allB = IwoButton.builder(
                Component.m_237115_("gui.insanitywithothers.traitpick.all"),
                b -> { filter = null; page = 0; rebuild(); })
            .bounds(x, y, cw, 18).build();
        // "All" only has a true f_93623_ while some filter is set.
        allB.f_93623_ = filter != null;
        this.m_142416_(allB);
        for (int i = 0; i < cats.length; i++) {
            MimicTrait.Category c = cats[i];
            int inCat = countIn(c);
            // Slot 7 wraps to column 0 of the second row, because "All" took slot 0.
            int slot = i + 1;                                  // "All" holds slot 0
            int bx = x + ((slot % FILTER_COLS) * (cw + gap));
            int by = y + ((slot / FILTER_COLS) * 22);
            Button b = IwoButton.builder(
                    Component.m_237115_("gui.insanitywithothers.traitpick.cat." + c.name().toLowerCase(Locale.ROOT)),
                    btn -> { filter = c; page = 0; rebuild(); })
                .bounds(bx, by, cw, 18)
                // An empty category is GREYED and says so, instead of vanishing.
                .tooltip(Tooltip.m_257550_(inCat == 0
                    ? Component.m_237115_("gui.insanitywithothers.traitpick.cat_empty")
                    : Component.m_237115_("gui.insanitywithothers.traitpick.cat_tip")))
                .build();
            // A category with no rows gets false even when it is not the current filter.
            b.f_93623_ = filter != c && inCat > 0;
            this.m_142416_(b);
        }
        y += 22 * filterRows();   // step by the rows the filter ACTUALLY used

        // SEARCH -- filters the list while you type.
        this.searchBox = new EditBox(this.f_96547_, x, y, w - 90, 18,
            Component.m_237115_("gui.insanitywithothers.traitpick.search"));
        this.searchBox.m_257771_(Component.m_237115_("gui.insanitywithothers.traitpick.search"));
        this.searchBox.m_94199_(32);
        this.searchBox.m_94144_(search);
        this.searchBox.m_94151_(s -> {
            // The rebuild recreates this box. Without the guard, a callback carrying the same text
            // would rebuild for nothing and reset the page.
            if (s.equals(search)) return;           // unchanged text -- nothing to redo
            search = s;
            // The matching list changes with the text, so the old page number may no longer exist.
            page = 0;
            rebuildKeepingFocus();                   // keep typing across the rebuild
        });
        this.m_142416_(searchBox);

        // Bulk actions. THIS CATEGORY when filtered, ALL BUFFS when not.
        this.m_142416_(IwoButton.builder(
                Component.m_237115_("gui.insanitywithothers.traitpick.give_all"),
                b -> send(TraitPackets.Op.ALL_OF_KIND, filter == null ? "BUFF" : filter.name()))
            .bounds(x + w - 86, y, 42, 18)
            .tooltip(Tooltip.m_257550_(Component.m_237115_(filter == null
                ? "gui.insanitywithothers.traitpick.give_all_buffs_tip"
                : "gui.insanitywithothers.traitpick.give_all_tip")))
            .build());
        this.m_142416_(IwoButton.builder(
                Component.m_237115_("gui.insanitywithothers.traitpick.clear"),
                b -> send(TraitPackets.Op.CLEAR, ""))
            .bounds(x + w - 42, y, 42, 18)
            .tooltip(Tooltip.m_257550_(Component.m_237115_("gui.insanitywithothers.traitpick.clear_tip")))
            .build());
        y += 22;   // the search box + bulk row
        // Render reads this after init has run. Before any init it stays 0.
        this.countsY = y;
        y += COUNTS_H; // the counts are drawn into the gap this reserves

        // One page of the LIST -- mark and label, lore on hover.
        int from = page * perPage;
        // The last page may be partial, so stop at the list end.
        int to = Math.min(all.size(), from + perPage);
        for (int i = from; i < to; i++) {
            TraitPackets.Row r = all.get(i);
            int ry = y + (i - from) * ROW;

            MimicTrait t = MimicTrait.byName(r.trait);
            // GREEN = buff. RED = not a buff.
            String label = (r.has ? "§a✔ " : "§8· ")
                + (r.buff ? "§a" : "§c") + nameOf(r.trait)
                // Mark a trait that is not eligible for this mimic.
                + (r.eligible ? "" : " §8" + I18n.m_118938_("gui.insanitywithothers.traitpick.offrole"));
            this.m_142416_(IwoButton.builder(
                    Component.m_237113_(label),
                    b -> send(TraitPackets.Op.TOGGLE, r.trait))
                .bounds(x, ry, w, 18)
                .tooltip(Tooltip.m_257550_(t == null
                    ? Component.m_237113_(r.trait)
                    : Component.m_237115_(t.descKey())))
                .build());
        }

        // The footer is anchored to the panel bottom rather than to the list, so it stays put on a
        // short page.
        int footY = panelY + panelH - 26;
        // Paging -- narrow < > buttons FLANKING the back button.
        Button prev = this.m_142416_(IwoButton.builder(
                Component.m_237113_("<"),
                b -> { page--; rebuild(); })
            .bounds(x, footY, 24, 20).build());
        prev.f_93623_ = page > 0;

        this.m_142416_(IwoButton.builder(
                Component.m_237115_("gui.insanitywithothers.traitpick.back"),
                b -> m_7379_())
            .bounds(x + 28, footY, w - 56, 20).build());

        Button next = this.m_142416_(IwoButton.builder(
                Component.m_237113_(">"),
                b -> { page++; rebuild(); })
            .bounds(x + w - 24, footY, 24, 20).build());
        next.f_93623_ = page < pages - 1;
    }

    /** Where the counts line goes -- recorded by init, read by render. */
    private int countsY = 0;

    private int countsY() { return countsY; }

    private void send(TraitPackets.Op op, String arg) {
        SanityNetwork.CHANNEL.sendToServer(new TraitPackets.Set(data.entityId, op, arg));
    }

    private void rebuild() { this.m_169413_(); this.m_7856_(); }

    /** Rebuild the list around a kept cursor (search-as-you-type). */
    private void rebuildKeepingFocus() {
        // Read from the old box before the rebuild replaces it. Afterwards searchBox refers to the
        // new box, which gets the focus and the cursor.
        int cursor = searchBox.m_94207_();
        this.m_169413_(); this.m_7856_();
        this.m_7522_(searchBox); searchBox.m_93692_(true);
        searchBox.m_94192_(cursor);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        this.m_280273_(g);
        IwoPanel.draw(g, panelX, panelY, panelW, panelH);

        int cx = panelX + panelW / 2;
        g.m_280653_(this.f_96547_, this.f_96539_, cx, panelY + 7, C_HEAD);

        // Owned / total / shown counts.
        int have = 0;
        for (TraitPackets.Row r : data.rows) if (r.has) have++;
        // Recomputed every frame, so the shown count always matches the current search and filter.
        List<TraitPackets.Row> shown = matching();
        g.m_280137_(this.f_96547_,
            "§7" + I18n.m_118938_("gui.insanitywithothers.traitpick.count", have, data.rows.size(), shown.size()),
            cx, countsY(), C_LABEL);

        // The empty state says why: no search match, an empty category, or nothing at all.
        if (shown.isEmpty()) {
            // Order matters: a search with no hits is reported before an empty category, and
            // "nothing" only applies with no search and no filter.
            String key = !search.isBlank() ? "gui.insanitywithothers.traitpick.no_match"
                : filter != null ? "gui.insanitywithothers.traitpick.cat_empty"
                : "gui.insanitywithothers.traitpick.nothing";
            g.m_280137_(this.f_96547_, "§7" + I18n.m_118938_(key), cx, countsY() + COUNTS_H, C_LABEL);
        }

        super.m_88315_(g, mouseX, mouseY, partial);
    }

    // No pause.
    @Override
    public boolean m_7043_() { return false; }
}
