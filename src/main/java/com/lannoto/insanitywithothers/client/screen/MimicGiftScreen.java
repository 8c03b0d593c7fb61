/*
 * Builds a paged grid of the local player's non-empty inventory stacks inside a centred panel,
 * with a row of amount buttons and a bottom button that opens MimicMenuScreen with the same menu
 * data. Layout is computed in the init override from the screen size, and every page or amount
 * change re-runs it so labels and pages are rebuilt. Render and click handling walk the grid with
 * the same cell geometry, so a click hits exactly the slot drawn under it. A left click on an item
 * sends a GIFT action with the chosen amount and item id, then closes, which also sends a CLOSE
 * action.
 */
package com.lannoto.insanitywithothers.client.screen;

import com.lannoto.insanitywithothers.common.Network.MimicMenuPackets;
import com.lannoto.insanitywithothers.common.Network.SanityNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class MimicGiftScreen extends Screen {

    private final MimicMenuPackets.OpenMenu data;
    private final List<ItemStack> items = new ArrayList<>();

    /**
     * Each grid cell is CELL pixels square; PANEL_MAXW caps the panel width on wide screens.
     */
    private static final int CELL = 20, LINE = 11, PANEL_MAXW = 220;

    // Layout, recomputed in init() from the current screen size.
    private int panelX, panelY, panelW, panelH;
    private int gridX, gridY, cols, rows;
    private int titleY, hintY;

    // Page persists across reopen/rescale.
    private static int page = 0;

    public MimicGiftScreen(MimicMenuPackets.OpenMenu data) {
        super(Component.m_237115_("gui.insanitywithothers.mimic_gift_screen.0"));
        this.data = data;
    }

    /**
     * Never zero, so pages() and itemAt() can divide and multiply by it safely even before layout.
     */
    private int perPage() { return Math.max(1, cols * rows); }
    /**
     * Ceiling division: 30 items at 10 per page gives (30+9)/10 = 3 pages; an empty inventory
     * still reports 1 page.
     */
    private int pages() { return Math.max(1, (items.size() + perPage() - 1) / perPage()); }

    @Override
    protected void m_7856_() {
        // The list is refilled on every layout pass, so it follows inventory changes between page
        // turns.
        items.clear();
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null) {
            for (ItemStack s : player.m_150109_().f_35974_) {
                if (!s.m_41619_()) items.add(s);
            }
        }

        panelW = Math.min(PANEL_MAXW, this.f_96543_ - 20);
        int inner = panelW - 20;

        // Grid drives the height: rows are capped to fit the screen, and
        // an overflowing inventory is split into pages.
        cols = Math.max(1, inner / CELL);
        // Short screens (under 200 px) get 14 px buttons instead of 20 to leave room for the grid.
        int bh = this.f_96544_ < 200 ? 14 : 20;
        // Fixed vertical space outside the grid: title and hint, the amount row, the bottom button
        // and padding; with bh 20 this is 90.
        int chrome = 36 + bh + 4 + bh + 10;
        // At height 240 the budget is 240-20-90-24 = 106, giving 5 rows; at width 480 the panel is
        // 220 wide, giving 10 columns.
        int gridBudget = this.f_96544_ - 20 - chrome - 24;
        rows = Math.max(1, gridBudget / CELL);
        boolean paging = items.size() > cols * rows;
        // Without paging, rows shrink to what the items need: 23 items in 10 columns keeps 3 rows,
        // not 5.
        if (!paging) rows = Math.max(1, Math.min(rows, (items.size() + cols - 1) / cols));
        // The static page may point past the end after the inventory shrank or the grid grew, so
        // it is clamped to the last valid page.
        if (page >= pages()) page = pages() - 1;
        if (page < 0) page = 0;

        panelH = Math.min(this.f_96544_ - 20,
                chrome + rows * CELL + (paging ? 24 : 0));
        panelX = (this.f_96543_ - panelW) / 2;
        panelY = Math.max(4, (this.f_96544_ - panelH) / 2);

        titleY = panelY + 8;
        hintY = titleY + LINE;
        gridX = panelX + (panelW - cols * CELL) / 2;
        gridY = hintY + LINE + 6;
        int y = gridY + rows * CELL;

        if (paging) {
            // The pager row splits the inner width into three buttons with 4 px gaps; the right
            // button takes the leftover pixels.
            int third = (panelW - 20 - 8) / 3;
            this.m_142416_(Button.m_253074_(Component.m_237113_("§7◀"), b -> {
                page = Math.max(0, page - 1); this.m_232761_();
            }).m_252987_(panelX + 10, y, third, 20).m_253136_());
            var pageLabel = this.m_142416_(Button.m_253074_(
                    Component.m_237113_("§8" + (page + 1) + "/" + pages()),
                    b -> {}).m_252987_(panelX + 10 + third + 4, y, third, 20).m_253136_());
            // The middle button only shows the page number; its flag is cleared and its handler
            // does nothing.
            pageLabel.f_93623_ = false;
            this.m_142416_(Button.m_253074_(Component.m_237113_("§7▶"), b -> {
                page = Math.min(pages() - 1, page + 1); this.m_232761_();
            }).m_252987_(panelX + 10 + 2 * (third + 4), y, panelW - 20 - 2 * (third + 4), 20).m_253136_());
            y += 24;
        }

        // Amount picker: how many of the clicked item to gift.
        int slots = AMOUNTS.length;
        // With a 220 px panel each amount button is (200-16)/5 = 36 px wide.
        int aw = (panelW - 20 - (slots - 1) * 4) / slots;
        for (int i = 0; i < slots; i++) {
            final int n = AMOUNTS[i];
            var b = this.m_142416_(Button.m_253074_(
                    Component.m_237113_((amount == n ? "§e§l" : "§7") + n),
                    btn -> { amount = n; this.m_232761_(); })
                    .m_252987_(panelX + 10 + i * (aw + 4), y, aw, bh).m_253136_());
            // The currently chosen amount is highlighted in its label and has this flag cleared,
            // setting it apart from the others.
            b.f_93623_ = amount != n;
        }
        y += bh + 4;

        this.m_142416_(Button.m_253074_(
                Component.m_237115_("gui.insanitywithothers.mimic_gift_screen.1"),
                btn -> Minecraft.m_91087_().m_91152_(new MimicMenuScreen(data)))
                .m_252987_(panelX + 10, y, panelW - 20, bh).m_253136_());
    }

    private static final int[] AMOUNTS = {1, 8, 16, 32, 64};
    private int amount = 1;

    /** Item shown at grid slot {@code slot} of the current page, or null. */
    private ItemStack itemAt(int slot) {
        // Slots are filled in order, so the first null marks the end of the current page and the
        // loops below stop there.
        int idx = page * perPage() + slot;
        return idx < items.size() ? items.get(idx) : null;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        g.m_280509_(panelX, panelY, panelX + panelW, panelY + panelH, 0xC0101010);
        g.m_280637_(panelX, panelY, panelW, panelH, 0xFF6A6A6A);

        int cx0 = panelX + panelW / 2;
        g.m_280137_(this.f_96547_,
                I18n.m_118938_("gui.insanitywithothers.mimic_gift_screen.text0", data.name),
                cx0, titleY, 0xFFD700);
        g.m_280137_(this.f_96547_,
                I18n.m_118938_("gui.insanitywithothers.mimic_gift_screen.text1"),
                cx0, hintY, 0xAAAAAA);

        ItemStack hovered = null;
        // Hover uses the full cell, while the drawn box is 2 px smaller to leave a gap between
        // cells.
        for (int slot = 0; slot < cols * rows; slot++) {
            ItemStack stack = itemAt(slot);
            if (stack == null) break;
            int cx = gridX + (slot % cols) * CELL;
            int cy = gridY + (slot / cols) * CELL;
            boolean hover = mouseX >= cx && mouseX < cx + CELL
                    && mouseY >= cy && mouseY < cy + CELL;
            g.m_280509_(cx, cy, cx + CELL - 2, cy + CELL - 2,
                    hover ? 0x80FFFFFF : 0x40000000);
            g.m_280480_(stack, cx + 2, cy + 2);           // 16px icon
            g.m_280370_(this.f_96547_, stack, cx + 2, cy + 2);
            if (hover) hovered = stack;
        }

        // The hovered item's tooltip is drawn after the widgets so it appears on top of them.
        super.m_88315_(g, mouseX, mouseY, partialTick);
        if (hovered != null) g.m_280153_(this.f_96547_, hovered, mouseX, mouseY);
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Only the left button gifts; other buttons and clicks outside the grid go to the widgets.
        if (button == 0) {
            for (int slot = 0; slot < cols * rows; slot++) {
                ItemStack stack = itemAt(slot);
                if (stack == null) break;
                int cx = gridX + (slot % cols) * CELL;
                int cy = gridY + (slot / cols) * CELL;
                if (mx >= cx && mx < cx + CELL && my >= cy && my < cy + CELL) {
                    // The item is identified to the server by its registry id string, alongside
                    // the selected amount.
                    String id = BuiltInRegistries.f_257033_.m_7981_(
                            stack.m_41720_()).toString();
                    SanityNetwork.CHANNEL.sendToServer(new MimicMenuPackets.DoAction(
                            data.entityId, MimicMenuPackets.Action.GIFT, amount, id));
                    // Close after gifting.
                    this.m_7379_();
                    return true;
                }
            }
        }
        return super.m_6375_(mx, my, button);
    }

    @Override
    public void m_7379_() {
        // Sent on every close, whether after a gift or when the player leaves the screen.
        SanityNetwork.CHANNEL.sendToServer(new MimicMenuPackets.DoAction(
                data.entityId, MimicMenuPackets.Action.CLOSE, 0, ""));
        super.m_7379_();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
