/*
 * Builds a two-step picker panel. First comes a paged list of chests from the server's Open
 * packet, in which only non-source rows can be chosen; then a paged grid of candidate items for
 * the chosen chest. m_7856_ works out the panel size, chest paging and grid size, then adds every
 * button. m_88315_ draws the header, the status line and the item grid by hand, and m_6375_ turns
 * a left click on a grid cell into an ITEM Toggle packet. The chosen chest, item page and chest
 * page are static, so they outlive any one screen, and each layout pass clamps them. open() reuses
 * a showing HaulScreen by swapping its data instead of stacking a new one.
 */
package com.lannoto.insanitywithothers.client.screen;

import com.lannoto.insanitywithothers.common.Network.HaulPackets;
import com.lannoto.insanitywithothers.common.Network.SanityNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Hauler's picker — pick a chest, then the item.
 */
public class HaulScreen extends Screen {

    /**
     * The panel never gets wider than this, and it also shrinks to the screen width minus 20.
     */
    private static final int PANEL_MAXW = 300;
    private static final int STRIP_H = 22;
    private static final int LINE = 11;
    /**
     * CELL is both the side of a grid cell in pixels and the divisor that gives columns and rows;
     * for example an inner width of 280 gives 280 / 22 = 12 columns.
     */
    private static final int CELL = 22;

    private static final int C_STRIP = 0xE01A1A22;
    private static final int C_RULE = 0x40FFFFFF;

    /**
     * Not final because open() replaces it on a screen that is already showing.
     */
    private HaulPackets.Open data;
    /**
     * Static, so it survives closing and reopening; current() only matches it against non-source
     * rows, so a source position stored here yields no selection.
     */
    private static BlockPos chosen = null;
    private static int page = 0;       // item grid
    /** Which slice of chests is showing. */
    private static int chestPage = 0;

    /**
     * The number of chest rows on one chest page; it is also the divisor in chestPages().
     */
    private int shownChests;
    private boolean chestPaging;
    /**
     * Only ids for which itemOf yields something other than Items.f_41852_, its fallback for an
     * unparsable id, are kept here; grid slots index into this list.
     */
    private List<Item> palette = new ArrayList<>();

    private int panelX, panelY, panelW, panelH;
    private int gridX, gridY, cols, rows;
    private int titleY, sourceY, statusY;

    private HaulScreen(HaulPackets.Open data) {
        super(Component.m_237115_("gui.insanitywithothers.haul.title"));
        this.data = data;
    }

    public static void open(HaulPackets.Open data) {
        Minecraft mc = Minecraft.m_91087_();
        // When this screen is already showing, its data is swapped and m_232761_ is called on it,
        // so the static selection and pages carry over to the new data.
        if (mc.f_91080_ instanceof HaulScreen existing) {
            existing.data = data;
            existing.m_232761_();
        } else {
            mc.m_91152_(new HaulScreen(data));
        }
    }

    /**
     * A linear scan that returns the first destination row at the chosen position, or null when
     * chosen is null, is missing from the data, or only sits on a source row.
     */
    private HaulPackets.Open.Row current() {
        for (HaulPackets.Open.Row r : data.rows) {
            if (!r.source && r.pos.equals(chosen)) return r;
        }
        return null;
    }

    @Override
    protected void m_7856_() {
        // For example a 250-wide screen gives panelW 230 and inner 210, which makes 210 / 22 = 9
        // columns.
        panelW = Math.min(PANEL_MAXW, f_96543_ - 20);
        int inner = panelW - 20;
        // Buttons are 14 high on screens under 200 tall, otherwise 18.
        int bh = f_96544_ < 200 ? 14 : 18;
        int gap = 4;

        palette = new ArrayList<>();
        for (String id : data.candidates) {
            Item item = itemOf(id);
            if (item != Items.f_41852_) palette.add(item);
        }

        cols = Math.max(1, inner / CELL);
        int rowH = bh + gap;
        // Room is kept for one or two header lines even when the text wraps to more, because
        // render draws at most two.
        int headH = LINE * Math.max(1, Math.min(2, headerLines().size())) + 6;
        // Vertical space that belongs to neither the chest list nor the grid; with bh 18, rowH 22
        // and headH 28 it is 26+28+11+6+22+18+10 = 121.
        int fixed = 26 + headH + LINE + 6 + rowH + bh + 10;
        // This space is shared by the chest rows and the grid, and is never less than one row plus
        // one cell; on a 300-high screen it is 300 - 20 - 121 = 159.
        int forLists = Math.max(rowH + CELL, f_96544_ - 20 - fixed);

        // Chests first, then the items under them.
        // The chest rows claim what they actually need, capped so they cannot
        // push the item grid off the bottom of a small screen, and paged when
        // there are more than can show.
        int wantChest = data.rows.size();
        // With forLists 159 and rowH 22 there is room for (159 - 22) / 22 = 6 rows, which keeps at
        // least one grid cell; ten chests would then need paging.
        int roomForChests = Math.max(1, Math.min(wantChest, (forLists - CELL) / rowH));
        // One fewer on a paged list, to leave room for the pager control.
        chestPaging = wantChest > roomForChests;
        // Continuing the example, 6 becomes 5 shown, and chestPages() gives (10 + 4) / 5 = 2.
        if (chestPaging) roomForChests = Math.max(1, roomForChests - 1);
        shownChests = Math.min(wantChest, roomForChests);
        // Clamps a stale static page, for example after the server sends fewer rows.
        if (chestPage >= chestPages()) chestPage = chestPages() - 1;
        if (chestPage < 0) chestPage = 0;
        int chestBlock = shownChests * rowH + (chestPaging ? rowH : 0);
        // A first estimate that only sizes panelH; the grid's real row count is computed again
        // once y is known.
        rows = Math.max(1, (forLists - chestBlock) / CELL);
        if (page >= pages()) page = pages() - 1;
        if (page < 0) page = 0;

        // The panel is capped at the screen height minus 20, so the grid rows computed later may
        // be fewer than this estimate.
        panelH = Math.min(f_96544_ - 20, fixed + chestBlock + rows * CELL);
        panelX = (f_96543_ - panelW) / 2;
        // The panel top stays at least 4 pixels down even when the panel fills the screen.
        panelY = Math.max(4, (f_96544_ - panelH) / 2);
        int x = panelX + 10;

        titleY = panelY + 7;
        int y = panelY + STRIP_H + 4;
        sourceY = y;
        // Skips the two header lines drawn in render at sourceY.
        y += LINE * 2 + 6;

        // The chests the hauler is working between.
        int roleW = Math.min(74, inner / 3);
        // Step 1 — pick the destination chest. Source chests are listed too,
        // but cannot be picked.
        // Only the chests on the current chest page are listed.
        int firstChest = chestPage * Math.max(1, shownChests);
        // The last chest page can hold fewer than shownChests rows.
        int lastChest = Math.min(data.rows.size(), firstChest + shownChests);
        // This checks whether the stored choice is a destination on this page; if it is not, the
        // choice falls back below.
        boolean visible = false;
        for (int i = firstChest; i < lastChest; i++) {
            HaulPackets.Open.Row r = data.rows.get(i);
            if (!r.source && r.pos.equals(chosen)) { visible = true; break; }
        }
        // The fallback is the first non-source row on the page; on a page with only sources,
        // chosen stays null and grid clicks do nothing.
        if (!visible) {
            // Default to the first *receiving* chest on this page.
            chosen = null;
            for (int i = firstChest; i < lastChest; i++) {
                if (!data.rows.get(i).source) { chosen = data.rows.get(i).pos; break; }
            }
        }
        HaulPackets.Open.Row pick = current();
        for (int i = firstChest; i < lastChest; i++) {
            HaulPackets.Open.Row r = data.rows.get(i);
            // Positions are compared rather than rows, because current() returns a row from the
            // same list.
            boolean isCurrent = pick != null && r.pos.equals(pick.pos);
            // Copied to a local so the click lambdas capture this row's position.
            BlockPos here = r.pos;
            // The role toggle: a source is emptied, a destination filled.
            this.m_142416_(IwoButton.builder(Component.m_237115_(r.source
                    ? "gui.insanitywithothers.haul.role_source"
                    : "gui.insanitywithothers.haul.role_dest"),
                    b -> SanityNetwork.CHANNEL.sendToServer(new HaulPackets.Toggle(
                            data.mimicId, here, "",
                            HaulPackets.Toggle.What.ROLE)))
                    .bounds(x, y, roleW, bh)
                    .tooltip(Tooltip.m_257550_(Component.m_237115_(
                            "gui.insanitywithothers.haul.role_tip")))
                    .build());

            // Source rows say they are emptied; destination rows list their filtered items, or
            // "anything" when the filter is empty.
            String what = r.source
                    ? I18n("gui.insanitywithothers.haul.takes_from_here")
                    : (r.items.isEmpty()
                            ? I18n("gui.insanitywithothers.haul.anything")
                            : names(r.items));
            // A click stores this chest, resets the item page to 0 and calls m_232761_, so the
            // grid shows the first page for the new chest; the marker prefix shows the current row
            // and a red mark shows a chest that is not present.
            this.m_142416_(IwoButton.builder(Component.m_237113_(
                                (isCurrent ? "\u00a7a\u25B8 " : "\u00a7f")
                                + (r.present ? "" : "\u00a7c⚠ ")
                                + shortPos(r.pos) + " \u00a77" + what),
                            b -> { chosen = here; page = 0; this.m_232761_(); })
                    .bounds(x + roleW + gap, y, inner - roleW - gap, bh)
                    .tooltip(Tooltip.m_257550_(Component.m_237115_(!r.present
                            ? "gui.insanitywithothers.haul.dest_gone"
                            : r.source
                            ? "gui.insanitywithothers.haul.source_tip"
                            : "gui.insanitywithothers.haul.dest_tip")))
                    .build())
                    // Source rows just sit there — the list reads as a route.
                    .f_93623_ = !r.source;
            // One rowH per listed chest, which matches the chestBlock height reserved in the
            // estimate.
            y += rowH;
        }
        // The placeholder button does nothing on click and has f_93623_ set false.
        if (data.rows.isEmpty()) {
            // With no routes yet, say how many marks are waiting on the wand.
            this.m_142416_(IwoButton.builder(
                            data.wandMarks > 0
                                    ? Component.m_237110_("gui.insanitywithothers.haul.on_the_wand",
                                            data.wandMarks)
                                    : Component.m_237115_("gui.insanitywithothers.haul.no_routes"),
                            b -> { })
                    .bounds(x, y, inner, bh)
                    .build())
                    .f_93623_ = false;
            y += rowH;
        }
        // Hold the item list in place whichever way the chest list fell.
        y += (shownChests - Math.max(0, lastChest - firstChest)) * rowH;
        // The chest pager only moves forward and wraps with a modulo, so from page 2 of 2 it goes
        // back to page 1.
        if (chestPaging) {
            this.m_142416_(IwoButton.builder(
                            Component.m_237110_("gui.insanitywithothers.haul.chest_page",
                                    chestPage + 1, chestPages()),
                            b -> { chestPage = (chestPage + 1) % chestPages(); this.m_232761_(); })
                    .bounds(x, y, inner, bh)
                    .tooltip(Tooltip.m_257550_(Component.m_237115_(
                            "gui.insanitywithothers.haul.chest_page_tip")))
                    .build());
            y += rowH;
        }
        // The status line sits directly under the chest block, and the grid starts LINE + 6 below
        // it.
        statusY = y;
        y += LINE + 6;

        // Step 2 — the item grid, for the chest just chosen above.
        int doneY = panelY + panelH - bh - 4;
        // The pager row sits one button height plus a gap above Done, and the grid must end above
        // it.
        int pagerY = doneY - bh - gap;
        // The grid is centred in the panel; any width left over from the integer column count is
        // split on both sides.
        gridX = panelX + (panelW - cols * CELL) / 2;
        gridY = y;
        // Build the grid to the room actually left, now the chest list has
        // shown its real height instead of an assumed maximum.
        rows = Math.max(1, (pagerY - gridY) / CELL);
        // A new row count changes perPage, so the item page is clamped again.
        if (page >= pages()) page = pages() - 1;
        if (page < 0) page = 0;

        // A single pager cycles through the item pages.
        int half = (inner - gap) / 2;
        // Despite its name, this single button only steps forward and wraps to page 1 after the
        // last; its label shows current/total.
        Button prev = this.m_142416_(IwoButton.builder(
                        Component.m_237113_("\u00a77\u25C0 \u25B6 " + (page + 1) + "/" + pages()),
                        b -> { page = (page + 1) % pages(); this.m_232761_(); })
                .bounds(x, pagerY, half, bh)
                .tooltip(Tooltip.m_257550_(Component.m_237115_(
                        "gui.insanitywithothers.haul.page_tip")))
                .build());
        // f_93623_ is set from pages() > 1, so it is off when everything fits on one page.
        prev.f_93623_ = pages() > 1;
        // Clear sends CLEAR for the current destination row and does nothing when no destination
        // is chosen.
        this.m_142416_(IwoButton.builder(
                        Component.m_237115_("gui.insanitywithothers.haul.clear"),
                        b -> {
                            HaulPackets.Open.Row row = current();
                            if (row != null) SanityNetwork.CHANNEL.sendToServer(
                                    new HaulPackets.Toggle(data.mimicId, row.pos, "",
                                            HaulPackets.Toggle.What.CLEAR));
                        })
                .bounds(x + half + gap, pagerY, inner - half - gap, bh)
                .tooltip(Tooltip.m_257550_(Component.m_237115_(
                        "gui.insanitywithothers.haul.clear_tip")))
                .build());
        // Done calls m_7379_.
        this.m_142416_(IwoButton.builder(
                        Component.m_237115_("gui.insanitywithothers.workshop.done"),
                        b -> this.m_7379_())
                .bounds(x, doneY, inner, bh).build());
    }

    /** The header text summarising the routes, wrapped to the panel width. */
    private List<FormattedCharSequence> headerLines() {
        // Counts roles across all rows, not only the current chest page.
        int sources = 0, dests = 0;
        for (HaulPackets.Open.Row r : data.rows) { if (r.source) sources++; else dests++; }

        String head;
        // The round-trip text needs at least one source and one destination; with no routes but
        // wand marks it asks for them, and every other case falls to the no-source text.
        if (sources > 0 && dests > 0) {
            head = I18n.m_118938_("gui.insanitywithothers.haul.round", sources, dests);
        } else if (data.rows.isEmpty() && data.wandMarks > 0) {
            head = I18n.m_118938_("gui.insanitywithothers.haul.hand_them_over", data.wandMarks);
        } else {
            head = I18n("gui.insanitywithothers.haul.no_source");
        }
        // Wrapped to panelW - 20, the same inner width the buttons use.
        return f_96547_.m_92923_(Component.m_237113_(head), panelW - 20);
    }

    /**
     * Ceiling division: 10 rows at 5 per page gives (10 + 4) / 5 = 2. With no rows, shownChests is
     * 0, so per becomes 1 and the result is still at least 1.
     */
    private int chestPages() {
        int per = Math.max(1, shownChests);
        return Math.max(1, (data.rows.size() + per - 1) / per);
    }

    /**
     * Never below 1, so the divisions in pages() and the slot maths cannot divide by zero.
     */
    private int perPage() { return Math.max(1, cols * rows); }

    /**
     * For example 30 items in a 9 by 3 grid (27 per page) make 2 pages; an empty palette counts as
     * 1 page.
     */
    private int pages() {
        return Math.max(1, (palette.size() + perPage() - 1) / perPage());
    }

    /**
     * Hit-tests only the slots filled on the current page, each as a half-open square from cx to
     * cx + CELL; it returns null over empty slots or outside the grid.
     */
    private Item itemAt(double mx, double my) {
        int first = page * perPage();
        for (int slot = 0; slot < perPage() && first + slot < palette.size(); slot++) {
            int cx = gridX + (slot % cols) * CELL;
            int cy = gridY + (slot / cols) * CELL;
            if (mx >= cx && mx < cx + CELL && my >= cy && my < cy + CELL) {
                return palette.get(first + slot);
            }
        }
        return null;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Dim the world behind the panel.
        this.m_280273_(g);
        // Panel and title strip come first, so all the text and widgets draw over them.
        IwoPanel.draw(g, panelX, panelY, panelW, panelH);
        IwoPanel.strip(g, panelX, panelY, panelW, STRIP_H, C_STRIP);
        g.m_280653_(this.f_96547_,
                Component.m_237110_("gui.insanitywithothers.haul.title_named", data.mimicName),
                panelX + panelW / 2, titleY, 0xFFD700);

        // Uses the same counting as headerLines; the header is grey when the route is workable and
        // amber otherwise.
        int sources = 0, dests = 0;
        for (HaulPackets.Open.Row r : data.rows) { if (r.source) sources++; else dests++; }
        boolean workable = sources > 0 && dests > 0;
        int headColour = workable ? 0xFFAAAAAA : 0xFFC9A227;

        List<FormattedCharSequence> headLines = headerLines();
        // Draws at most two lines, matching the header height reserved in layout.
        for (int i = 0; i < Math.min(2, headLines.size()); i++)
            g.m_280649_(this.f_96547_, headLines.get(i), panelX + 10, sourceY + i * LINE, headColour, false);

        HaulPackets.Open.Row pick = current();
        // A thin rule above the status line.
        g.m_280509_(panelX + 8, statusY - 4, panelX + panelW - 8, statusY - 3, C_RULE);
        // Amber when no destination is picked, grey with the chest position when one is.
        g.m_280056_(this.f_96547_,
                this.f_96547_.m_92834_(pick == null
                        ? I18n("gui.insanitywithothers.haul.pick_a_chest")
                        : I18n.m_118938_("gui.insanitywithothers.haul.choose",
                                "\u00a7a" + shortPos(pick.pos)), panelW - 20),
                panelX + 10, statusY, pick == null ? 0xFFC9A227 : 0xFFAAAAAA, false);

        // Draw the item grid by hand.
        Item hover = itemAt(mouseX, mouseY);
        // Uses the same slot-to-cell arithmetic as itemAt, so drawn cells and hit tests line up.
        int first = page * perPage();
        for (int slot = 0; slot < perPage() && first + slot < palette.size(); slot++) {
            Item item = palette.get(first + slot);
            int cx = gridX + (slot % cols) * CELL, cy = gridY + (slot / cols) * CELL;
            // An item counts as picked when its registry id string is in the row's item list, the
            // same string form that the click sends.
            boolean picked = pick != null && pick.items.contains(
                    BuiltInRegistries.f_257033_.m_7981_(item).toString());
            // The fill marks the chosen item, and lightens the one under the cursor.
            g.m_280509_(cx + 1, cy + 1, cx + CELL - 1, cy + CELL - 1,
                    picked ? 0x66225522
                            : item == hover ? 0x60FFFFFF : 0x40000000);
            // An outline around the chosen item.
            if (picked) g.m_280637_(cx + 1, cy + 1, CELL - 2, CELL - 2, 0xFF55FF55);
            // Icons are inset 3 pixels inside the 22-pixel cell.
            g.m_280480_(new ItemStack(item), cx + 3, cy + 3);
        }

        // Widgets draw after the grid, and the item tooltip after everything else.
        super.m_88315_(g, mouseX, mouseY, partial);
        // Drawn last, over everything else.
        if (hover != null) g.m_280153_(f_96547_, new ItemStack(hover), mouseX, mouseY);
    }

    /** A left click on a grid cell toggles that item for the chosen chest. */
    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Only button 0 is checked for the grid.
        if (button == 0) {
            Item picked = itemAt(mx, my);
            HaulPackets.Open.Row row = current();
            // The click is consumed only when an item and a destination both exist; otherwise it
            // goes to super, so buttons still receive it.
            if (picked != null && row != null) {
                // Nothing changes locally; the highlight follows row.items from the next Open
                // packet.
                SanityNetwork.CHANNEL.sendToServer(new HaulPackets.Toggle(
                        data.mimicId, row.pos,
                        BuiltInRegistries.f_257033_.m_7981_(picked).toString(),
                        HaulPackets.Toggle.What.ITEM));
                // Returning true stops the click from also reaching widgets.
                return true;
            }
        }
        return super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_7043_() { return false; }

    /**
     * Joins display names with commas and stops once the text passes 28 characters, then adds an
     * ellipsis. The check runs after each append, so the last name is kept whole and the text can
     * exceed 28; for example names of 12, 12 and 12 characters reach 26, then 40, then stop.
     */
    private static String names(List<String> ids) {
        StringBuilder sb = new StringBuilder();
        for (String id : ids) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(new ItemStack(itemOf(id)).m_41786_().getString());
            if (sb.length() > 28) { sb.append("…"); break; }
        }
        return sb.toString();
    }

    private static Item itemOf(String id) {
        // An id that does not parse gives null here and falls back to Items.f_41852_.
        ResourceLocation rl = ResourceLocation.m_135820_(id);
        return rl == null ? Items.f_41852_ : BuiltInRegistries.f_257033_.m_7745_(rl);
    }

    private static String shortPos(BlockPos p) {
        // Formats the position as "x,y,z" with no spaces.
        return p.m_123341_() + "," + p.m_123342_() + "," + p.m_123343_();
    }

    /**
     * Called with only a key; calls that need format arguments use the class's m_118938_ directly.
     */
    private static String I18n(String key) {
        return net.minecraft.client.resources.language.I18n.m_118938_(key);
    }
}
