package com.lannoto.insanitywithothers.client.screen;

import com.lannoto.insanitywithothers.common.Network.SanityNetwork;
import com.lannoto.insanitywithothers.common.Network.WandZonePackets;
import com.lannoto.insanitywithothers.common.compat.CuttingBoard;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;

/**
 * The auto-crafter's recipe picker for one mimic.
 *
 * <p>Three recipe books sit as a row of selectors under the title: crafting, cooking
 * (furnace-type recipes plus the Farmer's Delight cooking pot) and the Farmer's Delight
 * cutting board. All of them are read off the client level's recipe manager. The grid
 * can be filtered by item name through the search box.
 *
 * <p>The count is one button cycling {@code 8/16/32/64/∞}.
 *
 * <p>Picking an item sends a {@link WandZonePackets.SetWorkshop}; a fresh
 * {@link WandZonePackets.OpenEditor} handed to {@link #update} refreshes the standing.
 */
public class WorkshopScreen extends Screen {

    /** Panel width ceiling. */
    private static final int PANEL_MAXW = 300;

    private static final int STRIP_H = 22;

    private static final int LINE = 11;

    /** A cell in the grid — one item, square, no room for more. */
    private static final int CELL = 22;

    private static final int C_STRIP = 0xE01A1A22;

    private static final int C_RULE  = 0x40FFFFFF;

    /** The cooking book — furnace-type recipe results plus the Farmer's Delight cooking
     *  pot's. Null until first read. */
    private static List<Item> cooking = null;

    /** The cutting book — every result of a Farmer's Delight cutting recipe, drawn
     *  through {@link CuttingBoard}. Null until first read. */
    private static List<Item> cutting = null;

    /** Which book the grid is reading. */
    private enum Book { CRAFT, COOK, CUT }
    private static Book book = Book.CRAFT;

    /** The crafting book — every crafting recipe result, read off the recipe manager.
     *  Null until first read; cleared on each open. */
    private static List<Item> catalogue = null;

    /** Results the Farmer's Delight cooking pot makes. Collected when the cooking book is
     *  read and used to name the pot zone as the missing one. Stays empty if cooking is
     *  never read. */
    private static final Set<Item> potResults = new HashSet<>();

    /**
     * Reads the current book lazily. The constructor clears the crafting and cooking lists, so
     * those two are read again on each open. The cutting list is never cleared here, so it is read
     * once and kept.
     */
    private static List<Item> catalogue() {
        if (book == Book.CRAFT) {
            if (catalogue == null) catalogue = read(RecipeType.f_44107_);
            return catalogue;
        }
        if (book == Book.COOK) {
            if (cooking == null) cooking = readCooking();
            return cooking;
        }
        if (cutting == null) cutting = readCutting();
        return cutting;
    }

    /**
     * Cooking: the results of the four furnace-type recipe types, plus every recipe whose
     * type is registered as {@code farmersdelight:cooking}.
     *
     * <p>The pot's recipes are found by type key rather than a RecipeType static, so the
     * read works whether or not that type is present.
     */
    private static List<Item> readCooking() {
        List<Item> out = read(RecipeType.f_44108_, RecipeType.f_44110_,
                RecipeType.f_44109_, RecipeType.f_44111_);
        // With no level, read() has also returned an empty list, so the cooking book is empty.
        var level = net.minecraft.client.Minecraft.m_91087_().f_91073_;
        if (level == null) return out;
        var pot = new net.minecraft.resources.ResourceLocation("farmersdelight", "cooking");
        // Seeded with what read() already found, so add() dedupes against every type.
        java.util.Set<Item> seen = new java.util.HashSet<>(out);
        boolean added = false;
        for (var recipe : level.m_7465_().m_44051_()) {
            // The recipe's type is matched by its registry key. A type with no key is skipped.
            var id = net.minecraft.core.registries.BuiltInRegistries.f_256990_.m_7981_(recipe.m_6671_());
            if (id == null || !pot.equals(id)) continue;
            var stack = recipe.m_8043_(level.m_9598_());
            if (stack.m_41619_()) continue;
            // Recorded even when another recipe type already listed the same item.
            potResults.add(stack.m_41720_());
            if (seen.add(stack.m_41720_())) { out.add(stack.m_41720_()); added = true; }
        }
        // read() sorted only the other types' results; the pot's were appended, so sort again.
        if (added) out.sort(java.util.Comparator.comparing(i ->
                new net.minecraft.world.item.ItemStack(i).m_41786_().getString()
                        .toLowerCase(java.util.Locale.ROOT)));
        return out;
    }

    /**
     * Cutting board: the results of every {@code farmersdelight:cutting} recipe, as
     * reported by {@link CuttingBoard#resultsOf}, sorted by name.
     */
    private static List<Item> readCutting() {
        List<Item> out = new ArrayList<>();
        var level = net.minecraft.client.Minecraft.m_91087_().f_91073_;
        if (level == null) return out;
        var type = new net.minecraft.resources.ResourceLocation("farmersdelight", "cutting");
        java.util.Set<Item> seen = new java.util.HashSet<>();
        for (var recipe : level.m_7465_().m_44051_()) {
            var id = net.minecraft.core.registries.BuiltInRegistries.f_256990_.m_7981_(recipe.m_6671_());
            if (id == null || !type.equals(id)) continue;
            for (var result : CuttingBoard.resultsOf(recipe)) {
                if (seen.add(result.m_41720_())) out.add(result.m_41720_());
            }
        }
        out.sort(java.util.Comparator.comparing(i ->
                new net.minecraft.world.item.ItemStack(i).m_41786_().getString()
                        .toLowerCase(java.util.Locale.ROOT)));
        return out;
    }

    private static List<Item> read(net.minecraft.world.item.crafting.RecipeType<?>... types) {
        List<Item> out = new ArrayList<>();
        var level = net.minecraft.client.Minecraft.m_91087_().f_91073_;
        if (level == null) return out;
        java.util.Set<Item> seen = new java.util.HashSet<>();
        for (var type : types) {
            for (Object recipe : level.m_7465_().m_44013_((RecipeType) type)) {
                var stack = ((Recipe<?>) recipe).m_8043_(level.m_9598_());
                if (stack.m_41619_()) continue;
                if (seen.add(stack.m_41720_())) out.add(stack.m_41720_());
            }
        }
        // Sorted by lower-cased display name under Locale.ROOT, so the order does not shift with
        // the default locale. An item made by several recipes is listed once, where it was first
        // seen.
        out.sort(java.util.Comparator.comparing(i ->
                new net.minecraft.world.item.ItemStack(i).m_41786_().getString()
                        .toLowerCase(java.util.Locale.ROOT)));
        return out;
    }

    private List<Item> shown = new ArrayList<>();

    /** Kept across rebuilds — a rebuild follows every pick, and a search box that
     *  emptied itself on each click would be a search box nobody could use. */
    private static String search = "";

    /** The cursor's place in {@link #search}, kept for the same reason — a rebuild's
     *  fresh box would otherwise lose where the cursor was. */
    private static int cursor = 0;

    private EditBox searchBox;

    /**
     * Static, so the page survives rebuilds and reopens. Init clamps it.
     */
    private static int page = 0;

    /**
     * -1 stands for endless and is shown as ∞.
     */
    private static final int[] COUNTS = {8, 16, 32, 64, -1};

    private WandZonePackets.OpenEditor data;

    private final int mimicId;

    /** The picked recipe's result id, local — updated before the send lands. */
    private String chosen;

    /** The count the button shows — started from the worker's standing, same reason as
     *  the chosen id. A count of 0 (no craft set yet) starts on 16. */
    private int count;

    // ---- layout ----
    private int panelX, panelY, panelW, panelH;
    private int gridX, gridY, cols, rows;
    private int titleY, statusY;

    private WorkshopScreen(WandZonePackets.OpenEditor data, int mimicId) {
        super(Component.m_237115_("gui.insanitywithothers.workshop.title"));
        this.data = data;
        this.mimicId = mimicId;
        // The crafting and cooking books are re-read on each open.
        catalogue = null;
        cooking = null;
        var w = worker();
        // With no entry for this mimic, nothing is picked.
        this.chosen = w != null ? w.craftItem : "";
        int c = w != null ? w.craftCount : 0;
        // 0 means no craft is set and starts on 16. A negative count is endless and is kept.
        this.count = c != 0 ? c : 16;
    }

    /** Swaps in a fresh standing and rebuilds. */
    public void update(WandZonePackets.OpenEditor fresh) {
        this.data = fresh;
        // Only the standing is replaced. The local pick and count are left as they are.
        m_232761_();
    }

    public static void open(WandZonePackets.OpenEditor data, int mimicId) {
        var mc = net.minecraft.client.Minecraft.m_91087_();
        // Reopening for the same mimic keeps this screen and only swaps the data. The constructor
        // does not run, so the books are not re-read and the local pick and count are kept. A
        // different mimic gets a new screen.
        if (mc.f_91080_ instanceof WorkshopScreen s && s.mimicId == mimicId) {
            s.data = data;
            s.m_232761_();
            return;
        }
        mc.m_91152_(new WorkshopScreen(data, mimicId));
    }

    private WandZonePackets.OpenEditor.WorkerEntry worker() {
        for (var w : data.workers) if (w.entityId == mimicId) return w;
        return null;
    }

    @Override
    protected void m_7856_() {
        panelW = Math.min(PANEL_MAXW, this.f_96543_ - 20);
        int inner = panelW - 20;
        int bh = this.f_96544_ < 200 ? 14 : 18;

        // How much of the book the height leaves room for.
        shown = filtered();
        // Never below 1 column. With panelW 300, inner is 280, which gives 12 columns.
        cols = Math.max(1, inner / CELL);
        // Fixed heights from top to bottom: title area, book row, search box, pager, count, status
        // line and the done button. With bh 18 this is 26+22+20+22+22+17+28 = 157; with bh 14 it
        // is 141.
        int chrome = 26 + bh + 4 + 20 + bh + 4 + bh + 4 + LINE + 6 + bh + 10;
        int avail = this.f_96544_ - 20 - chrome;
        rows = Math.max(1, avail / CELL);
        // Runs after shown, cols and rows are set, because pages() reads all three. The upper
        // clamp comes first, and pages() is at least 1, so page ends in 0..pages()-1.
        if (page >= pages()) page = pages() - 1;
        if (page < 0) page = 0;
        // Capped at the screen height less 20. Because rows is at least 1, the content can then
        // overrun, and the done button is clamped back inside the panel.
        panelH = Math.min(this.f_96544_ - 20, chrome + rows * CELL);

        panelX = (this.f_96543_ - panelW) / 2;
        panelY = Math.max(4, (this.f_96544_ - panelH) / 2);
        titleY = panelY + 7;

        // The three recipe books — a row of selectors under the title. Whichever is
        // lit is the book the grid is reading; one click puts up another, no trip.
        int ty = panelY + STRIP_H + 2;
        // Two 4px gaps. The third button takes the remainder, so the row fills inner exactly: with
        // inner 280 the widths are 90, 90 and 92.
        int thirdw = (inner - 8) / 3;
        this.m_142416_(bookButton(Book.CRAFT, "gui.insanitywithothers.workshop.book_craft",
                panelX + 10, ty, thirdw, bh));
        this.m_142416_(bookButton(Book.COOK, "gui.insanitywithothers.workshop.book_cook",
                panelX + 10 + thirdw + 4, ty, thirdw, bh));
        this.m_142416_(bookButton(Book.CUT, "gui.insanitywithothers.workshop.book_cut",
                panelX + 10 + (thirdw + 4) * 2, ty, inner - (thirdw + 4) * 2, bh));
        int sy = ty + bh + 4;
        searchBox = new EditBox(this.f_96547_, panelX + 10, sy, inner, 16,
                Component.m_237115_("gui.insanitywithothers.workshop.search"));
        searchBox.m_257771_(Component.m_237115_("gui.insanitywithothers.workshop.search"));
        searchBox.m_94199_(48);
        searchBox.m_94144_(search);
        this.m_7522_(searchBox);
        searchBox.m_93692_(true);
        // Where the cursor was, not the end — a rebuild follows every keystroke, and
        // jumping to the end on each one makes in-place editing impossible.
        searchBox.m_94192_(Math.min(cursor, search.length()));
        // Text equal to the stored search does nothing, so only real edits reset the page and
        // rebuild.
        searchBox.m_94151_(t -> {
            if (t.equals(search)) return;
            search = t;
            page = 0;
            // Taken before the rebuild, because the rebuilt box is a new widget.
            cursor = searchBox.m_94207_();
            this.m_232761_();
        });
        this.m_142416_(searchBox);

        // Centres the grid. With panelW 300 and 12 columns the offset is (300-264)/2 = 18.
        gridX = panelX + (panelW - cols * CELL) / 2;
        gridY = sy + 20;
        int y = gridY + rows * CELL + 4;
        int third = (inner - 8) / 3;
        this.m_142416_(IwoButton.builder(Component.m_237113_("\u00a77\u25c0"), b -> {
            // Paging stops at the first page and at the last.
            page = Math.max(0, page - 1);
            this.m_232761_();
        }).bounds(panelX + 10, y, third, bh).build());
        var pageLabel = IwoButton.builder(
                Component.m_237113_("\u00a78" + (page + 1) + "/" + pages()), b -> {})
                .bounds(panelX + 10 + third + 4, y, third, bh).build();
        // The page label is display only.
        pageLabel.f_93623_ = false;
        this.m_142416_(pageLabel);
        this.m_142416_(IwoButton.builder(Component.m_237113_("\u00a77\u25b6"), b -> {
            page = Math.min(pages() - 1, page + 1);
            this.m_232761_();
        }).bounds(panelX + 10 + 2 * (third + 4), y, inner - 2 * (third + 4), bh).build());
        y += bh + 4;

        // The count — one button cycling {@code 8/16/32/64/inf}; a change is sent right
        // away when something is picked.
        this.m_142416_(IwoButton.builder(
                Component.m_237110_(count < 0
                        ? "gui.insanitywithothers.workshop.count_endless"
                        : "gui.insanitywithothers.workshop.count", count),
                b -> { count = nextCount(count); sendIfChosen(); this.m_232761_(); })
                .bounds(panelX + 10, y, inner, bh)
                .tooltip(Tooltip.m_257550_(Component.m_237115_("gui.insanitywithothers.workshop.count_tip")))
                .build());
        y += bh + 4;

        // Status sits above the button it explains.
        statusY = y;
        y += LINE + 6;
        // Returns to the hub with the latest standing.
        this.m_142416_(IwoButton.builder(Component.m_237115_("gui.insanitywithothers.workshop.done"), b ->
                net.minecraft.client.Minecraft.m_91087_().m_91152_(new WandHubScreen(data)))
                .bounds(panelX + 10, Math.min(y, panelY + panelH - bh - 4), inner, bh).build());
    }

    /** One of the recipe-book selectors. The lit one is the book on screen; clicking
     *  another swaps the grid to it and rebuilds, losing nothing — the choice is
     *  independent of which book happens to be showing. */
    private net.minecraft.client.gui.components.Button bookButton(Book which, String key,
                                                                   int x, int y, int w, int h) {
        var b = IwoButton.builder(
                Component.m_237113_(book == which ? "\u00a7e\u00a7l" : "\u00a77")
                        .m_7220_(Component.m_237115_(key)), btn -> {
                    book = which;
                    page = 0;
                    this.m_232761_();
                })
                .bounds(x, y, w, h)
                .tooltip(Tooltip.m_257550_(Component.m_237115_(key + "_tip")))
                .build();
        // The current book's button is inactive, so clicking it cannot rebuild onto the same book.
        b.f_93623_ = (book != which); // current = lit and inert
        return b;
    }

    /**
     * Cycles 8→16→32→64→-1→8. Any value not in COUNTS, such as 12 from a worker, restarts at 8.
     */
    private static int nextCount(int current) {
        for (int i = 0; i < COUNTS.length; i++) {
            if (COUNTS[i] == current) return COUNTS[(i + 1) % COUNTS.length];
        }
        return COUNTS[0];
    }

    /**
     * A count change with nothing picked stays local until an item is picked.
     */
    private void sendIfChosen() {
        if (chosen == null || chosen.isEmpty()) return;
        SanityNetwork.CHANNEL.sendToServer(
                new WandZonePackets.SetWorkshop(mimicId, chosen, count));
    }

    private List<Item> filtered() {
        String q = search.trim().toLowerCase(java.util.Locale.ROOT);
        // An empty or blank query shows the whole book.
        if (q.isEmpty()) return catalogue();
        List<Item> out = new ArrayList<>();
        for (Item i : catalogue()) {
            String n = new net.minecraft.world.item.ItemStack(i).m_41786_().getString()
                    .toLowerCase(java.util.Locale.ROOT);
            // Matches a substring of the lower-cased display name against the trimmed, lower-cased
            // query.
            if (n.contains(q)) out.add(i);
        }
        return out;
    }

    private int perPage() {
        return Math.max(1, cols * rows);
    }

    private int pages() {
        // Ceiling division with a floor of 1, so an empty list still shows "1/1". With 60 per
        // page, 60 items make 1 page and 61 make 2.
        return Math.max(1, (shown.size() + perPage() - 1) / perPage());
    }

    /**
     * Only slots on the current page that hold an item answer. Blank cells on a partly filled last
     * page return null.
     */
    private Item itemAt(double mx, double my) {
        int first = page * perPage();
        for (int slot = 0; slot < perPage() && first + slot < shown.size(); slot++) {
            int cx = gridX + (slot % cols) * CELL;
            int cy = gridY + (slot / cols) * CELL;
            if (mx >= cx && mx < cx + CELL && my >= cy && my < cy + CELL) {
                return shown.get(first + slot);
            }
        }
        return null;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        this.m_280273_(g);
        IwoPanel.draw(g, panelX, panelY, panelW, panelH);
        IwoPanel.strip(g, panelX, panelY, panelW, STRIP_H, C_STRIP);
        g.m_280653_(this.f_96547_, Component.m_237115_("gui.insanitywithothers.workshop.title"),
                panelX + panelW / 2, titleY, 0xFFD700);

        // The grid: one square cell per recipe, the picked one lit.
        Item hover = itemAt(mouseX, mouseY);
        int first = page * perPage();
        for (int slot = 0; slot < perPage() && first + slot < shown.size(); slot++) {
            Item item = shown.get(first + slot);
            int cx = gridX + (slot % cols) * CELL;
            int cy = gridY + (slot / cols) * CELL;
            String id = net.minecraft.core.registries.BuiltInRegistries.f_257033_
                    .m_7981_(item).toString();
            // chosen holds a registry id string, so cells are matched by id rather than by Item.
            boolean picked = id.equals(chosen);
            g.m_280509_(cx + 1, cy + 1, cx + CELL - 1, cy + CELL - 1,
                    picked ? 0x66225522 : (item == hover) ? 0x60FFFFFF : 0x40000000);
            // A 20×20 outline inside the 22px cell, one pixel in on each side.
            if (picked) g.m_280637_(cx + 1, cy + 1, 20, 20, 0xFF55FF55);
            g.m_280480_(new net.minecraft.world.item.ItemStack(item), cx + 3, cy + 3);
        }
        if (shown.isEmpty()) {
            g.m_280056_(this.f_96547_, I18nSafe("gui.insanitywithothers.workshop.no_match"),
                    panelX + 12, gridY + 6, 0x808080, false);
        }

        // The worker's standing line, clipped to the panel width.
        var w = worker();
        String line; int colour = 0xFFC9A227;
        if (w == null || chosen == null || chosen.isEmpty()) {
            line = I18nSafe("gui.insanitywithothers.workshop.pick_something");
        } else {
            // Codes 1 to 4 each name what is missing. Any other value, 0 included, reads as ready.
            switch (w.craftMissing) {
                case 1 -> line = I18nSafe("gui.insanitywithothers.workshop.missing_item");
                case 2 -> line = I18nSafe("gui.insanitywithothers.workshop.missing_supply_chest");
                case 3 -> line = I18nSafe("gui.insanitywithothers.workshop.missing_output_chest");
                // Names the kind of zone the pick needs.
                case 4 -> line = I18nSafe(zoneKey());
                default -> { colour = 0xFF3FA13F;
                    line = I18n.m_118938_("gui.insanitywithothers.workshop.ready",
                            w.craftMade, w.craftCount < 0 ? "\u221e" : String.valueOf(w.craftCount)); }
            }
        }
        g.m_280056_(this.f_96547_, this.f_96547_.m_92834_(line, panelW - 20), panelX + 10, statusY, colour, false);
        g.m_280509_(panelX + 8, statusY - 4, panelX + panelW - 8, statusY - 3, C_RULE);

        // Widgets are drawn after the grid. The item tooltip is drawn last so it sits over the
        // buttons.
        super.m_88315_(g, mouseX, mouseY, partial);
        if (hover != null) g.m_280153_(this.f_96547_, new net.minecraft.world.item.ItemStack(hover), mouseX, mouseY);
    }

    /** Which zone the pick is missing: the pot zone for a cooking-pot result, the fire zone
     *  for anything else in the cooking book, the board zone for a cutting-book result, and
     *  a generic zone otherwise (including when those books have not been read). */
    private String zoneKey() {
        // The pot results are filled only when the cooking book is read. Reading the current book
        // here means a screen still on crafting can only answer with the generic key.
        catalogue(); // ensure the current book is read
        // An id that does not parse gives null and falls through to the generic key.
        var id = net.minecraft.resources.ResourceLocation.m_135820_(chosen);
        Item item = id == null ? null
                : net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7745_(id);
        // Checked before the cooking list, because pot results are also in the cooking list and
        // would otherwise name the fire zone.
        if (item != null && potResults.contains(item))
            return "gui.insanitywithothers.workshop.missing_zone_pot";
        // Cooking book before cutting book; the generic key is the fallback.
        if (item != null && cooking != null && cooking.contains(item))
            return "gui.insanitywithothers.workshop.missing_zone_fire";
        if (item != null && cutting != null && cutting.contains(item))
            return "gui.insanitywithothers.workshop.missing_zone_board";
        return "gui.insanitywithothers.workshop.missing_zone";
    }

    private static String I18nSafe(String key) {
        return I18n.m_118938_(key);
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        if (button == 0) {
            Item picked = itemAt(mx, my);
            if (picked != null) {
                String id = net.minecraft.core.registries.BuiltInRegistries.f_257033_
                        .m_7981_(picked).toString();
                // Click the lit one again to put it down.
                chosen = id.equals(chosen) ? "" : id;
                // Unlike sendIfChosen, this also sends after a deselect, with an empty id.
                SanityNetwork.CHANNEL.sendToServer(
                        new WandZonePackets.SetWorkshop(mimicId, chosen, count));
                return true;
            }
        }
        return super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_7043_() { return false; }
}
