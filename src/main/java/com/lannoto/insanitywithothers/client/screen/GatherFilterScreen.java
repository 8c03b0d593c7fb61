package com.lannoto.insanitywithothers.client.screen;

import com.lannoto.insanitywithothers.common.Network.SanityNetwork;
import com.lannoto.insanitywithothers.common.Network.WandZonePackets;
import com.lannoto.insanitywithothers.common.entity.building.MimicStyle;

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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * The gather filter checklist: tick the blocks the gatherer should touch (or
 * spare). A strip of <b>presets</b> fills the list in one click; below, a
 * search <b>box</b> narrows a catalog of every block with an item form and a
 * <b>paged</b> grid of toggle buttons shows the matches. Each toggle is its own
 * sync packet and the server echoes the fresh set back through {@link #update},
 * so the grid always mirrors what the gatherer will obey.
 */
public class GatherFilterScreen extends Screen {

    /**
     * Grid pitch in pixels; each cell is drawn CELL - 2 wide, so neighbouring buttons keep a 2 px
     * gap.
     */
    private static final int CELL = 22;
    private static final int PANEL_MAXW = 340;

    private static final int BH = 14;   // small button height
    private static final int BROW = BH + 2;   // preset button row pitch

    /**
     * Fixed vertical layout. The panel hugs its content: {@code CHROME +
     * rows * CELL} tall.
     */
    private static final int TOP = 34;       // title + count → preset row 1
    private static final int PRESETS = 2 * BROW + 4;   // 2 preset rows + gap
    private static final int MODE = BH + 6;      // mode toggle row
    private static final int SEARCH = 18 + 4;    // search box + gap
    private static final int BOTTOM = 22 + BH + 6;    // clear row + footer + pad
    /**
     * CHROME = 34 + 36 + 20 + 22 + 42 = 154 px of non-grid height, which init() subtracts before
     * fitting grid rows.
     */
    private static final int CHROME = TOP + PRESETS + MODE + SEARCH + BOTTOM;

    /**
     * Replaced wholesale by update(); never edited locally, so the grid only changes after the
     * server answers.
     */
    private WandZonePackets.OpenEditor data;
    /** Zero-based page of the filtered catalog being shown. */
    private int page;

    /**
     * Layout, computed in {@code init()} from the window size. The panel is
     * sized to its content ({@code CHROME + rows * CELL} tall) and centred, so it
     * tracks the window's aspect ratio and never runs out the bottom.
     */
    private int panelX, panelY, panelW, panelH;
    /** Grid origin (top-left button) and shape. */
    private int gridX, gridY, cols, rows, perPage;

    /** The live search filter; empty shows the whole catalog. */
    private String search = "";
    private EditBox searchBox;
    /** Catalog entries matching {@link #search}; rebuilt by {@link #buildShown()}. */
    private List<Block> shown = List.of();

    /** Curated blocks listed first in the catalog, before the rest of the registry. */
    private static final Block[] CATALOG = {
            // The wood preset.
            Blocks.f_49999_, Blocks.f_50000_, Blocks.f_50001_, Blocks.f_50002_,
            Blocks.f_50003_, Blocks.f_50004_, Blocks.f_220832_, Blocks.f_271170_,
            Blocks.f_50695_, Blocks.f_50686_,
            // The mining preset.
            Blocks.f_49997_, Blocks.f_49996_, Blocks.f_152505_, Blocks.f_49995_,
            Blocks.f_50173_, Blocks.f_50059_, Blocks.f_50089_, Blocks.f_50264_,
            Blocks.f_50331_, Blocks.f_152469_, Blocks.f_152468_, Blocks.f_152506_,
            Blocks.f_152467_, Blocks.f_152473_, Blocks.f_152472_, Blocks.f_152474_,
            Blocks.f_152479_, Blocks.f_50722_,
            // The stone preset.
            Blocks.f_50069_, Blocks.f_50652_, Blocks.f_152550_, Blocks.f_152551_,
            Blocks.f_50122_, Blocks.f_50228_, Blocks.f_50334_, Blocks.f_152496_,
            Blocks.f_152497_,
            // The ground preset.
            Blocks.f_50493_, Blocks.f_50440_, Blocks.f_50546_, Blocks.f_49992_,
            Blocks.f_49993_, Blocks.f_49994_, Blocks.f_50129_,
            // Extras.
            Blocks.f_50127_, Blocks.f_50134_};

    /** Wood: modded logs are appended by {@link #applyWoodPreset()}. */
    private static final Block[] PRESET_WOOD = {
            Blocks.f_49999_, Blocks.f_50000_, Blocks.f_50001_, Blocks.f_50002_,
            Blocks.f_50003_, Blocks.f_50004_, Blocks.f_220832_, Blocks.f_271170_,
            Blocks.f_50695_, Blocks.f_50686_};
    /** Mining: the ore blocks. */
    private static final Block[] PRESET_MINING = {
            Blocks.f_49997_, Blocks.f_49996_, Blocks.f_152505_, Blocks.f_49995_,
            Blocks.f_50173_, Blocks.f_50059_, Blocks.f_50089_, Blocks.f_50264_,
            Blocks.f_50331_, Blocks.f_152469_, Blocks.f_152468_, Blocks.f_152506_,
            Blocks.f_152467_, Blocks.f_152473_, Blocks.f_152472_, Blocks.f_152474_,
            Blocks.f_152479_, Blocks.f_50722_};
    /** Stone and its variants. */
    private static final Block[] PRESET_STONE = {
            Blocks.f_50069_, Blocks.f_50652_, Blocks.f_152550_, Blocks.f_152551_,
            Blocks.f_50122_, Blocks.f_50228_, Blocks.f_50334_, Blocks.f_152496_,
            Blocks.f_152497_};
    /** Ground cover blocks. */
    private static final Block[] PRESET_GROUND = {
            Blocks.f_50493_, Blocks.f_50440_, Blocks.f_50546_, Blocks.f_49992_,
            Blocks.f_49993_, Blocks.f_49994_, Blocks.f_50129_};

    /** The browse catalog, built lazily by {@link #catalog()}. */
    private static List<Block> catalog;

    public GatherFilterScreen(WandZonePackets.OpenEditor data) {
        super(Component.m_237115_("gui.insanitywithothers.gather_filter_screen.0"));
        this.data = data;
    }

    /** Server echo after a toggle: adopt the fresh set and re-draw the grid. */
    public void update(WandZonePackets.OpenEditor fresh) {
        this.data = fresh;
        rebuild();
    }

    /**
     * Registry ids are lowercase, which is why buildShown() can match them against a lowercased
     * query without lowercasing them again.
     */
    private static String idOf(Block b) {
        return BuiltInRegistries.f_256975_.m_7981_(b).toString();
    }

    private void toggle(Block b) {
        // Sends only. The cell keeps its old tint until the server's echo reaches update() and the
        // widgets are rebuilt.
        SanityNetwork.CHANNEL.sendToServer(new WandZonePackets.ToggleFilterBlock(idOf(b)));
    }

    /** Replace the whole filter with a preset. */
    private void applyPreset(Block[] preset) {
        List<String> ids = new ArrayList<>();
        for (Block b : preset) ids.add(idOf(b));
        // Replaces the list but not the filter mode.
        SanityNetwork.CHANNEL.sendToServer(new WandZonePackets.SetFilterBlocks(ids));
    }

    /** Wood preset: the base row plus every modded log. */
    private void applyWoodPreset() {
        List<String> ids = new ArrayList<>();
        for (Block b : PRESET_WOOD) ids.add(idOf(b));
        for (Block b : moddedLogs()) ids.add(idOf(b));
        SanityNetwork.CHANNEL.sendToServer(new WandZonePackets.SetFilterBlocks(ids));
    }

    /** Logs of the wood types that are not spawn-rollable, without duplicates. */
    private static List<Block> moddedLogs() {
        List<Block> out = new ArrayList<>();
        for (MimicStyle.WoodType wt : MimicStyle.WoodType.values()) {
            // Several wood types can name the same log, so contains() keeps each log once.
            if (!wt.isSpawnRollable() && !out.contains(wt.log)) out.add(wt.log);
        }
        return out;
    }

    /**
     * The full block catalog for browsing, built once: the curated list, the
     * modded logs, then every other block with an item form.
     */
    private static List<Block> catalog() {
        // Cached in a static field for the life of the class and never rebuilt; every screen
        // instance shares this one list.
        if (catalog == null) {
            List<Block> out = new ArrayList<>(List.of(CATALOG));
            // Curated blocks come first, then modded logs, then the registry; contains() keeps any
            // block from appearing twice.
            for (Block b : moddedLogs()) if (!out.contains(b)) out.add(b);
            for (Block b : BuiltInRegistries.f_256975_) {
                if (b == Blocks.f_50016_) continue;
                if (b.m_5456_() == Items.f_41852_) continue; // no item form to render
                if (!out.contains(b)) out.add(b);
            }
            catalog = out;
        }
        return catalog;
    }

    /**
     * The catalog narrowed by {@link #search}, matched against each
     * block's display name and its namespaced id (so a mod prefix such as
     * {@code minecraft:} narrows a pack's blocks too). An
     * empty query returns the whole list unchanged.
     */
    private List<Block> buildShown() {
        List<Block> all = catalog();
        // Returns the shared cached list itself, not a copy, so callers must not modify it.
        if (search.isBlank()) return all;
        String q = search.toLowerCase(Locale.ROOT);
        List<Block> out = new ArrayList<>();
        for (Block b : all) {
            // Display names are lowercased with Locale.ROOT so case folding does not depend on the
            // player's locale.
            if (b.m_49954_().getString().toLowerCase(Locale.ROOT).contains(q)
                    || idOf(b).contains(q)) {
                out.add(b);
            }
        }
        return out;
    }

    @Override
    protected void m_7856_() {
        // Recompute the filtered catalog, then size the panel to the window:
        // the grid takes what the screen height allows (between chrome rows) and
        // the panel hugs its content.
        shown = buildShown();

        // The 10 px margins keep the panel off the window edges. For example, a 427x240 window
        // gives panelW = 340, cols = 320 / 22 = 14 and rows = (240 - 20 - 154) / 22 = 3, so 42
        // cells per page.
        panelW = Math.min(PANEL_MAXW, this.f_96543_ - 20);
        cols = Math.max(1, (panelW - 20) / CELL);
        rows = Math.max(1, (this.f_96544_ - 20 - CHROME) / CELL);
        perPage = cols * rows;

        // Ceiling division: 100 matches at 42 per page gives 3 pages. An empty list still counts
        // as one page, so the pager reads "1 / 1".
        int pages = Math.max(1, (shown.size() + perPage - 1) / perPage);
        // A narrower search or a smaller echoed list can leave page past the end; this pulls it
        // back to the last page.
        if (page >= pages) page = pages - 1;
        if (page < 0) page = 0;

        panelH = CHROME + rows * CELL;
        panelX = (this.f_96543_ - panelW) / 2;
        // A window shorter than the panel pins it 10 px from the top rather than centring it
        // off-screen.
        panelY = Math.max(10, (this.f_96544_ - panelH) / 2);

        int x = panelX + 10;
        int w = panelW - 20;   // full content width for the search + stretch rows

        // Two paired preset rows (each button splits the width): row1 = wood +
        // mining, row2 = stone + ground. Then the mode row, the search box,
        // the grid, and the clear / nav / done footer.
        int y = panelY + TOP;
        // With w = 321, the left button gets 158 px and the right one gets 321 - 158 - 4 = 159 px,
        // so odd widths lose no pixel.
        int half = (w - 4) / 2;
        this.m_142416_(IwoButton.builder(
                Component.m_237115_("gui.insanitywithothers.gather_filter_screen.1"),
                        b -> applyWoodPreset()).bounds(x, y, half, BH).build());
        this.m_142416_(IwoButton.builder(
                Component.m_237115_("gui.insanitywithothers.gather_filter_screen.2"),
                b -> applyPreset(PRESET_MINING)).bounds(x + half + 4, y, w - half - 4, BH).build());
        y += BROW;
        this.m_142416_(IwoButton.builder(
                Component.m_237115_("gui.insanitywithothers.gather_filter_screen.3"),
                b -> applyPreset(PRESET_STONE)).bounds(x, y, half, BH).build());
        this.m_142416_(IwoButton.builder(
                Component.m_237115_("gui.insanitywithothers.gather_filter_screen.4"),
                b -> applyPreset(PRESET_GROUND)).bounds(x + half + 4, y, w - half - 4, BH).build());

        // Mode toggle: listed blocks are the only ones gathered / the ones spared.
        // The label names the live mode; clicking flips it.
        y += MODE;
        // The label is chosen once per init(), so it only flips after the server echoes the new
        // mode.
        this.m_142416_(IwoButton.builder(
                Component.m_237115_(data.filterBlacklist
                                ? "gui.insanitywithothers.filter.mode_exclude_blocks"
                                : "gui.insanitywithothers.filter.mode_only_blocks"),
                b -> SanityNetwork.CHANNEL.sendToServer(new WandZonePackets.ToggleFilterMode()))
                .bounds(x, y, w, BH)
                .tooltip(Tooltip.m_257550_(Component.m_237115_(
                        "gui.insanitywithothers.gather_filter_screen.mode_tip")))
                .build());

        // Search box below mode. Typing re-filters the grid live; focus is carried
        // across the rebuild by rebuildKeepingFocus(), while plain rebuilds (paging, synced list) drop it.
        y += MODE;
        this.searchBox = new EditBox(this.f_96547_, x, y, w, 18,
                Component.m_237115_("gui.insanitywithothers.gather_filter_screen.search"));
        this.searchBox.m_257771_(Component.m_237115_("gui.insanitywithothers.gather_filter_screen.search"));
        this.searchBox.m_94199_(48);
        // The query lives in this.search rather than in the widget, so it survives every rebuild,
        // including paging and server echoes.
        this.searchBox.m_94144_(this.search);
        // Equal strings are no-ops; a rebuild here would recursively re-fire.
        this.searchBox.m_94151_(s -> {
            if (s.equals(this.search)) return;
            this.search = s;
            // A new query can shrink the list, so paging restarts at the first page.
            this.page = 0;
            this.shown = buildShown();
            // Carry focus across the rebuild: a plain rebuild() drops the
            // EditBox's focus (the widget list is cleared, so it can't reclaim
            // it in init()), which would stop typing after the first keystroke.
            rebuildKeepingFocus();
        });
        this.m_142416_(this.searchBox);

        // BH + 8 = 22 = SEARCH. The grid therefore begins at panelY + 112, matching the CHROME
        // sum.
        y += BH + 8;
        this.gridX = x;
        this.gridY = y;

        int from = page * perPage, to = Math.min(shown.size(), from + perPage);
        for (int i = from; i < to; i++) {
            Block b = shown.get(i);
            int k = i - from;
            // k indexes within the page. With 14 columns, k = 15 sits at column 1 of row 1.
            this.m_142416_(new BlockButton(
                    gridX + (k % cols) * CELL, gridY + (k / cols) * CELL,
                    b, data.filterBlocks.contains(idOf(b))));
        }

        // Clear, then the done / nav row pinned to the panel bottom.
        int footerY = panelY + panelH - 8 - BH;
        // Places the clear row 42 px above the panel bottom, which is exactly BOTTOM, directly
        // under the last grid row.
        y = footerY - 20;
        this.m_142416_(IwoButton.builder(
                Component.m_237115_("gui.insanitywithothers.gather_filter_screen.5"),
                b -> SanityNetwork.CHANNEL.sendToServer(new WandZonePackets.ClearFilter()))
                .bounds(x, y, w, BH)
                .tooltip(Tooltip.m_257550_(Component.m_237115_(
                        "gui.insanitywithothers.gather_filter_screen.clear_tip")))
                .build());

        // page-- has no lower bound of its own; init() clamps page back to zero if it goes
        // negative.
        IwoButton prev = this.m_142416_(IwoButton.builder(Component.m_237113_("<"), b -> { page--; rebuild(); })
                .bounds(x, footerY, 24, BH).build());
        prev.f_93623_ = page > 0;
        // Back to the wand hub.
        this.m_142416_(IwoButton.builder(
                Component.m_237115_("gui.insanitywithothers.gather_filter_screen.6"),
                b -> WandHubScreen.open(data)).bounds(x + 28, footerY, (w - 56 - 4) / 2, BH).build());
        // The two middle buttons share w - 56 between the 24 px arrows. For w = 320, each is 130
        // px with a 4 px gap and ends at w - 28.
        this.m_142416_(IwoButton.builder(
                Component.m_237115_("gui.insanitywithothers.gather_filter_screen.7"),
                b -> m_7379_()).bounds(x + 28 + (w - 56 - 4) / 2 + 4, footerY, (w - 56 - 4) / 2, BH).build());
        IwoButton next = this.m_142416_(IwoButton.builder(Component.m_237113_(">"), b -> { page++; rebuild(); })
                .bounds(x + w - 24, footerY, 24, BH).build());
        next.f_93623_ = page < pages - 1;
    }

    /** Re-init widgets with the fresh filter; keeps the current page (clamped to the list). */
    private void rebuild() {
        // Widgets are cleared first; otherwise init() would add a second copy of every button.
        this.m_169413_();
        this.m_7856_();
    }

    /**
     * A full {@link #rebuild()} that keeps the search box's cursor and focus —
     * used by the live {@link #searchBox} responder, where losing focus after
     * each keystroke-driven re-layout would stop further typing.
     */
    private void rebuildKeepingFocus() {
        // init() reassigns searchBox, so the cursor is read from the old box here, and the calls
        // after init() act on the new box.
        int cursor = searchBox.m_94207_();
        this.m_169413_();
        this.m_7856_();
        m_7522_(searchBox);
        searchBox.m_93692_(true);
        searchBox.m_94192_(cursor);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        m_280273_(g);
        IwoPanel.draw(g, panelX, panelY, panelW, panelH);
        g.m_280653_(this.f_96547_,
                Component.m_237115_("gui.insanitywithothers.gather_filter_screen.text0"),
                panelX + panelW / 2, panelY + 8, 0xFFFFFF);

        // Same ceiling division as init(), so the pager agrees with the grid's clamping.
        int pages = Math.max(1, (shown.size() + perPage - 1) / perPage);
        Component sub = data.filterBlocks.isEmpty()
                ? Component.m_237115_("gui.insanitywithothers.gather_filter_screen.none")
                : Component.m_237110_("gui.insanitywithothers.gather_filter_screen.chosen",
                        data.filterBlocks.size());
        g.m_280614_(this.f_96547_, sub, panelX + 10, panelY + 22, 0xA0A0A0, false);
        // Width is measured on the plain text without the "§8" prefix, so the pager stays flush
        // with the right margin.
        String pager = (page + 1) + " / " + pages;
        g.m_280614_(this.f_96547_, Component.m_237113_("§8" + pager),
                panelX + panelW - 10 - this.f_96547_.m_92895_(pager), panelY + 22, 0xA0A0A0, false);

        // No-match hint at the top of the grid area.
        if (shown.isEmpty()) {
            g.m_280614_(this.f_96547_, Component.m_237115_("gui.insanitywithothers.gather_filter_screen.no_match"),
                    gridX, gridY + 4, 0x808080, false);
        }

        super.m_88315_(g, mouseX, mouseY, partial); // buttons + tooltips on top
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /** A grid cell: renders the block, tinted green when included and red when excluded. */
    private class BlockButton extends Button {
        private final Block block;
        private final boolean marked;

        BlockButton(int x, int y, Block block, boolean marked) {
            // The press handler given to the superclass does nothing; toggling happens in the
            // override below.
            super(x, y, CELL - 2, CELL - 2, Component.m_237119_(), b -> {}, f_252438_);
            this.block = block;
            // A snapshot of the filter when the cell was built; it is refreshed only by a rebuild.
            this.marked = marked;
            this.m_257544_(Tooltip.m_257550_(Component.m_237110_(marked
                    ? (data.filterBlacklist ? "gui.insanitywithothers.gather_filter_screen.excluded" : "gui.insanitywithothers.gather_filter_screen.included")
                    : "gui.insanitywithothers.gather_filter_screen.unmarked", block.m_49954_())));
        }

        @Override public void m_5691_() { toggle(block); }

        @Override
        protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partial) {
            int x = m_252754_(), y = m_252907_(), s = f_93618_;
            // Tint reads by mode: green = gather (whitelist), red = spare (blacklist).
            int tint = marked
                    ? (data.filterBlacklist ? 0x66AA2222 : 0x6622AA22) : 0x66000000;
            int border = marked
                    ? (data.filterBlacklist ? 0xFFFF5555 : 0xFF55FF55) : 0xFF555555;
            g.m_280509_(x, y, x + s, y + s, tint);
            g.m_280637_(x, y, s, s, m_274382_() ? 0xFFFFFFFF : border);
            // The block's item form, built each frame from the block.
            g.m_280480_(new ItemStack(block), x + (s - 16) / 2, y + (s - 16) / 2);
            // A struck line for marked blocks in blacklist mode, so the tint is unambiguous.
            if (marked && data.filterBlacklist) {
                g.m_280509_(x + 2, y + s / 2, x + s - 2, y + s / 2 + 1, 0xFFFF4040);
            }
        }
    }
}
