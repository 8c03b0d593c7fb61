package com.lannoto.insanitywithothers.client.screen;

import com.lannoto.insanitywithothers.common.Network.BuildPreviewPackets;
import com.lannoto.insanitywithothers.common.Network.SanityNetwork;
import com.lannoto.insanitywithothers.common.entity.building.BuildCatalog;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Lets a guide preview a build before committing to it. Picking a structure
 * asks the server to measure it and shows the size, footprint spread and full
 * material bill without placing a single block.
 *
 * Swaps in place: changing structure or page rebuilds the widgets on the
 * existing screen rather than closing and reopening it.
 *
 * When the structure list or the material bill holds more lines than fit,
 * it is paged rather than cut off; the footer stays fixed.
 */
public class BuildPreviewScreen extends Screen {
    private static final int PANEL_MAXW = 380;
    private static final int ROW_H = 16;
    private static final int GAP = 3;
    private static final int ITEM_H = 18;
    private static final int QUOTE_HEADER = 45; // size, size hint, spread, origin

    private final List<BuildCatalog.Option> options = BuildCatalog.options();

    private BuildPreviewPackets.Preview quote;
    private String selected;
    private int mimicId = -1;
    private int page;
    private int itemPage;
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;

    // How much fits, recomputed on every build.
    private int listW;
    private int rows;
    private int itemRoom;

    public BuildPreviewScreen() {
        super(Component.m_237115_("gui.insanitywithothers.build_preview.title"));
    }

    /**
     * Replaces the running preview rather than closing it, so measuring a new
     * structure doesn't drop the player to the world between views.
     */
    public static void show(BuildPreviewPackets.Preview quote) {
        Minecraft mc = Minecraft.m_91087_();
        // An open BuildPreviewScreen is reused, so its structure page and bill page carry over to
        // the new quote.
        BuildPreviewScreen s = mc.f_91080_ instanceof BuildPreviewScreen b ? b : new BuildPreviewScreen();
        // The item page resets only when the quote is for a different key than the one shown. A
        // repeat quote for the same key keeps the bill page. On a fresh screen there is no quote
        // yet, so the page starts at 0.
        if (s.quote == null || !quote.key.equals(s.quote.key)) s.itemPage = 0;
        s.quote = quote;
        s.selected = quote.key;
        s.mimicId = quote.mimicId;
        // A new screen is handed to m_91152_. An open one runs the same two calls as rebuild(), so
        // its widgets pick up the new quote and mimicId.
        if (mc.f_91080_ != s) {
            mc.m_91152_(s);
        } else {
            s.m_169413_();
            s.m_7856_();
        }
    }

    @Override
    protected void m_7856_() {
        panelW = Math.min(PANEL_MAXW, this.f_96543_ - 20);

        // The column widths first - ellipsise() measures against them.
        listW = Math.max(90, (panelW - 30) / 2);

        // How many rows fit beside the title and the fixed footer.
        int chrome = 56;
        // At least one row even on tiny windows. For example, height 240 gives (240 - 20 - 56) /
        // 19 = 8 rows.
        rows = Math.max(1, (this.f_96544_ - 20 - chrome) / (ROW_H + GAP));

        // This rounds up: 17 options over 8 rows is 3 pages. An empty catalogue still has one
        // page, so page clamps to 0.
        int pages = Math.max(1, (options.size() + rows - 1) / rows);
        if (page >= pages) page = pages - 1;
        if (page < 0) page = 0;

        // The panel grows to fit the list or the bill, but never past the screen.
        int listH = rows * (ROW_H + GAP);
        // This is 0 before any quote. Otherwise it is the header plus one row per item, e.g. 5
        // items give 45 + 90 = 135.
        int billH = quote == null ? 0 : QUOTE_HEADER + quote.itemIds.size() * ITEM_H;
        // The cap is what forces the list and bill to page instead of running off screen.
        panelH = Math.min(this.f_96544_ - 20, chrome + Math.max(listH, billH));
        panelX = (this.f_96543_ - panelW) / 2;
        panelY = Math.max(10, (this.f_96544_ - panelH) / 2);

        int x = panelX + 10;
        int y = panelY + 24;
        int from = page * rows;
        int to = Math.min(options.size(), from + rows);
        for (int i = from; i < to; i++) {
            BuildCatalog.Option o = options.get(i);
            boolean isSel = o.key().equals(selected);
            m_142416_(IwoButton.builder(
                            Component.m_237113_(isSel ? "» " : "")
                                    .m_7220_(BuildCatalog.titleFor(o.key()))
                                    .m_130940_(isSel ? ChatFormatting.YELLOW : ChatFormatting.WHITE),
                            b -> {
                                // mimicId is sent as is, -1 included. The highlight moves on the
                                // next re-layout, not on this click.
                                selected = o.key();
                                // Ask the server to measure it. The reply is pushed
                                // back as a Preview packet.
                                SanityNetwork.CHANNEL.sendToServer(
                                        new BuildPreviewPackets.Request(o.key(), mimicId));
                            })
                    .bounds(x, y + (i - from) * (ROW_H + GAP), listW, ROW_H)
                    .tooltip(Tooltip.m_257550_(Component.m_237115_("gui.insanitywithothers.build_preview.pick_tip")))
                    .build());
        }

        // The material bill below the quote is paged too, so a long bill
        // doesn't run off the bottom of the panel.
        int rx = panelX + panelW - 10 - listW;
        int itemsTop = panelY + 24 + QUOTE_HEADER;
        // Rows left between the quote header and 28px above the panel bottom. It can be 0, and
        // then no bill lines are drawn.
        itemRoom = Math.max(0, (panelY + panelH - 28 - itemsTop) / ITEM_H);
        // A pager appears only when the bill overflows and at least one row fits.
        if (quote != null && quote.itemIds.size() > itemRoom && itemRoom > 0) {
            // One row is given up to the pager. For example, room 6 with 10 items becomes 5 per
            // page and 2 pages.
            itemRoom = Math.max(1, itemRoom - 1); // make room for the pager
            int itemPages = (quote.itemIds.size() + itemRoom - 1) / itemRoom;
            // The clamp is needed because a new or shorter bill may have fewer pages than the one
            // last shown.
            if (itemPage >= itemPages) itemPage = itemPages - 1;
            if (itemPage < 0) itemPage = 0;
            // The pager sits in the row freed above.
            int py = itemsTop + itemRoom * ITEM_H;
            m_142416_(IwoButton.builder(Component.m_237113_("<"),
                    b -> { itemPage--; rebuild(); })
                    .bounds(rx, py, 20, ROW_H).build()).f_93623_ = itemPage > 0;
            m_142416_(IwoButton.builder(Component.m_237113_(">"),
                    b -> { itemPage++; rebuild(); })
                    .bounds(rx + listW - 20, py, 20, ROW_H).build()).f_93623_ = itemPage < itemPages - 1;
        } else {
            // The bill fits, or no row does, so drawing starts from the first item.
            itemPage = 0;
        }

        // Page controls are always fixed to the panel bottom.
        int footerY = panelY + panelH - 24;

        m_142416_(IwoButton.builder(Component.m_237113_("<"),
                        b -> { page--; rebuild(); })
                .bounds(x, footerY, 20, 20).build()).f_93623_ = page > 0;
        m_142416_(IwoButton.builder(Component.m_237113_(">"),
                        b -> { page++; rebuild(); })
                .bounds(x + listW - 20, footerY, 20, 20).build()).f_93623_ = page < pages - 1;

        m_142416_(IwoButton.builder(Component.m_237115_("gui.insanitywithothers.build_preview.close"), b -> m_7379_())
                .bounds(x + 22, footerY, Math.max(40, listW - 44), 20).build());

        // Ordering needs a mimic to build it and a quote with blocks in it.
        boolean canOrder = mimicId >= 0 && quote != null && quote.blocks > 0;
        m_142416_(IwoButton.builder(
                        Component.m_237115_("gui.insanitywithothers.build_preview.commission"),
                        b -> {
                            SanityNetwork.CHANNEL.sendToServer(
                                    new BuildPreviewPackets.Commission(mimicId, quote.key));
                            m_7379_();
                        })
                .bounds(rx, footerY, listW, 20)
                .tooltip(Tooltip.m_257550_(Component.m_237115_(mimicId < 0
                        ? "gui.insanitywithothers.build_preview.commission_nobody"
                        : "gui.insanitywithothers.build_preview.commission_tip")))
                .build()).f_93623_ = canOrder;
    }

    /** Re-lays the widgets in place for a new page or item page. */
    private void rebuild() {
        m_169413_();
        m_7856_();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        m_280273_(g);
        IwoPanel.draw(g, panelX, panelY, panelW, panelH);
        g.m_280653_(this.f_96547_, Component.m_237115_("gui.insanitywithothers.build_preview.title"),
                panelX + panelW / 2, panelY + 8, 0xFFFFFF);

        int rx = panelX + panelW - 10 - listW;
        int ry = panelY + 24;

        if (quote == null || quote.blocks == 0) {
            g.m_280554_(this.f_96547_, Component.m_237115_(quote == null
                            ? "gui.insanitywithothers.build_preview.pick"
                            : "gui.insanitywithothers.build_preview.nothing"),
                    rx, ry, listW, 0xA0A0A0);
            super.m_88315_(g, mouseX, mouseY, partial);
            return;
        }

        g.m_280614_(this.f_96547_,
                Component.m_237113_("§f" + quote.width + " × " + quote.depth + " × " + quote.height),
                rx, ry, 0xFFFFFF, false);
        g.m_280614_(this.f_96547_, Component.m_237115_("gui.insanitywithothers.build_preview.size_hint")
                        .m_7220_(Component.m_237113_(" · "))
                        .m_7220_(Component.m_237110_("gui.insanitywithothers.build_preview.blocks", quote.blocks)),
                rx, ry + 10, 0x808080, false);
        // How far the build spreads from its anchor on each side, kept to one line.
        String spread = Component.m_237110_("gui.insanitywithothers.build_preview.spread",
                        -Math.min(0, quote.offX), Math.max(0, quote.offX + quote.width - 1),
                        -Math.min(0, quote.offZ), Math.max(0, quote.offZ + quote.depth - 1))
                .getString();
        g.m_280614_(this.f_96547_, Component.m_237113_(ellipsise(spread, listW)), rx, ry + 21, 0x808080, false);
        g.m_280614_(this.f_96547_,
                Component.m_237113_("§8at " + quote.originX + ", " + quote.originY + ", " + quote.originZ),
                rx, ry + 32, 0x808080, false);

        int iy = ry + QUOTE_HEADER;
        // itemRoom comes from the last layout, so the drawn slice always matches the pager state.
        int from = itemPage * itemRoom;
        int to = Math.min(quote.itemIds.size(), from + itemRoom);
        for (int i = from; i < to; i++) {
            Item item = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(quote.itemIds.get(i)));
            int n = quote.counts.get(i);
            g.m_280203_(new ItemStack(item), rx, iy - 1);
            // The stack breakdown covers 64 or more only. For example, 150 shows (2×64+22) and 128
            // shows (2×64).
            String stacks = n >= 64 ? " §8(" + n / 64 + "×64" + (n % 64 > 0 ? "+" + n % 64 : "") + ")" : "";
            String line = "§f" + n + " §7" + new ItemStack(item).m_41786_().getString() + stacks;
            g.m_280614_(this.f_96547_, Component.m_237113_(ellipsise(line, listW - 22)),
                    rx + 20, iy + 3, 0xFFFFFF, false);
            iy += ITEM_H;
        }
        if (quote.itemIds.size() > itemRoom && itemRoom > 0) {
            // For example, 12 items at 5 per page on the second page reads "6–10 of 12".
            String label = "§8" + (from + 1) + "–" + to + " of " + quote.itemIds.size();
            g.m_280653_(this.f_96547_, Component.m_237113_(label),
                    rx + listW / 2, panelY + 24 + QUOTE_HEADER + itemRoom * ITEM_H + 4, 0x808080);
        }

        super.m_88315_(g, mouseX, mouseY, partial);
    }

    /** Trims a string to fit a pixel width, without word-wrapping it. */
    private String ellipsise(String s, int maxWidth) {
        // Each step re-measures the whole prefix plus the ellipsis. If not even one character
        // fits, only "…" comes back.
        if (this.f_96547_.m_92895_(s) <= maxWidth) return s;
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (this.f_96547_.m_92895_(b.toString() + c + "…") > maxWidth) break;
            b.append(c);
        }
        return b + "…";
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
