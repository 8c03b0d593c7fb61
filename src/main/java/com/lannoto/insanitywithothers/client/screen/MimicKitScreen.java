/*
 * Shows a mimic's worn gear and carried items from one received snapshot, as a grid of item cells
 * in a centred panel with a row of buttons at the bottom. Setup on each layout pass sizes the
 * panel to the window and the item counts, then converts both item lists into placed cells, which
 * rendering draws along with a header naming the trained and current class. The swap button asks
 * the server for a swap and closes this screen. The level button opens the level card on the same
 * data.
 */
package com.lannoto.insanitywithothers.client.screen;

import com.lannoto.insanitywithothers.common.Network.KitPackets;
import com.lannoto.insanitywithothers.common.Network.SanityNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Shows what a mimic wears and carries, with buttons to swap, view its level,
 * or close.
 */
public class MimicKitScreen extends Screen {

    /**
     * Translucent fill behind the 24-pixel title band.
     */
    private static final int C_STRIP = 0xE01A1A22;
    private static final int C_RULE = 0x40FFFFFF;
    private static final int C_SLOT = 0x40000000;

    /**
     * Side of one item cell in pixels; the drawn slot is 2 pixels smaller, which leaves a gap
     * between neighbours.
     */
    private static final int CELL = 20;
    private static final int PANEL_MAXW = 320;

    private final KitPackets.Show data;
    private int panelX, panelW, panelH, nameY, headerY, wornY, packLabelY, packY;
    private int panelY;
    private int cols;

    /**
     * An item stack with the top-left screen position of its slot, fixed at layout time.
     */
    private record Cell(int x, int y, ItemStack stack) {}

    private final List<Cell> cells = new ArrayList<>();

    public MimicKitScreen(KitPackets.Show data) {
        super(Component.m_237110_("gui.insanitywithothers.kit.title", data.mimicName));
        this.data = data;
    }

    public static void open(KitPackets.Show data) {
        Minecraft.m_91087_().m_91152_(new MimicKitScreen(data));
    }

    @Override
    protected void m_7856_() {
        // Layout can run again on the same screen, for example after a resize, so the old cells
        // are cleared before new ones are placed.
        this.cells.clear();
        /* Width is the minimum that fits, and the equipment rows wrap to the
           column count. */
        this.panelW = Math.min(PANEL_MAXW, this.f_96543_ - 20);
        int inner = this.panelW - 20;
        // Columns fill the inner width but stay between 4 and 12: a 320-wide panel gives 300 / 20
        // = 15, clamped to 12.
        this.cols = Math.max(4, Math.min(inner / CELL, 12));

        // Reserves rows for six worn slots: one row at 6 or more columns, two rows at 4 or 5.
        int wornRows = (6 + cols - 1) / cols;
        // An empty pack still takes one row, so the label and the buttons stay put; 14 items at 12
        // columns need 2 rows.
        int packRows = Math.max(1, (data.pack.size() + cols - 1) / cols);

        /* Height follows the content, capped to the window. */
        int h = 58 + wornRows * CELL + 6 + 12 + packRows * CELL + 8 + 20 + 10;
        // With one worn row and two pack rows the content asks for 58 + 20 + 6 + 12 + 40 + 8 + 20
        // + 10 = 174 pixels; shorter windows clip it to their height minus 20.
        this.panelH = Math.min(h, this.f_96544_ - 20);
        this.panelX = (this.f_96543_ - panelW) / 2;
        this.panelY = Math.max(4, (this.f_96544_ - panelH) / 2);
        int x = this.panelX + 10;

        this.nameY = panelY + 7;
        this.headerY = panelY + 24 + 2;
        // Leaves room for the rule under the header and for the worn label, which is drawn 12
        // pixels above this row.
        this.wornY = headerY + 12 + 10 + 12;
        this.packLabelY = wornY + wornRows * CELL + 6;
        this.packY = packLabelY + 12;

        // Both lists fill their rows left to right, wrapping every cols cells, and start at the
        // same left margin.
        for (int i = 0; i < data.worn.size(); i++) {
            cells.add(new Cell(x + (i % cols) * CELL, wornY + (i / cols) * CELL, data.worn.get(i)));
        }
        for (int i = 0; i < data.pack.size(); i++) {
            cells.add(new Cell(x + (i % cols) * CELL, packY + (i / cols) * CELL, data.pack.get(i)));
        }

        /* Swap, level and close share the bottom row. */
        int bw = (panelW - 28) / 3;
        // Three buttons of width bw with 4-pixel gaps between them, anchored 28 pixels above the
        // panel's bottom edge so they follow the capped height.
        this.m_142416_(IwoButton.builder(
                Component.m_237115_("gui.insanitywithothers.kit.swap"),
                b -> {
                    SanityNetwork.CHANNEL.sendToServer(new KitPackets.Swap(data.mimicId));
                    m_7379_();
                })
                .bounds(panelX + 10, panelY + panelH - 28, bw, 20)
                .tooltip(Tooltip.m_257550_(Component.m_237115_("gui.insanitywithothers.kit.swap_tip")))
                .build());
        this.m_142416_(IwoButton.builder(
                Component.m_237115_("gui.insanitywithothers.kit.level"),
                b -> MimicLevelScreen.open(data))
                .bounds(panelX + 14 + bw, panelY + panelH - 28, bw, 20)
                .tooltip(Tooltip.m_257550_(Component.m_237115_("gui.insanitywithothers.kit.level_tip")))
                .build());
        this.m_142416_(IwoButton.builder(
                Component.m_237115_("gui.insanitywithothers.kit.close"),
                b -> m_7379_())
                .bounds(panelX + 18 + bw * 2, panelY + panelH - 28, bw, 20).build());
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        IwoPanel.draw(g, panelX, panelY, panelW, panelH);
        IwoPanel.strip(g, panelX, panelY, panelW, 24, C_STRIP);

        g.m_280137_(this.f_96547_,
                Component.m_237110_("gui.insanitywithothers.kit.title", data.mimicName).getString(),
                panelX + panelW / 2, nameY, 0xFFD700);

        String trained = pretty(data.trained);
        // When the trained and the played class match, a single name is shown; otherwise both. The
        // colour is green when fitForRole is set, orange when not.
        String header = data.trained.equals(data.playing)
                ? Component.m_237110_("gui.insanitywithothers.kit.trained_as", trained).getString()
                : Component.m_237110_("gui.insanitywithothers.kit.playing",
                        trained, pretty(data.playing)).getString();
        g.m_280488_(this.f_96547_, header, panelX + 10, headerY,
                data.fitForRole ? 0xFF90EE90 : 0xFFFFAA55);
        int ruleY = headerY + 12;
        g.m_280509_(panelX + 8, ruleY, panelX + panelW - 8, ruleY + 1, C_RULE);

        g.m_280488_(this.f_96547_, Component.m_237115_("gui.insanitywithothers.kit.worn").getString(), panelX + 10, wornY - 12, 0xFFAAAAAA);
        g.m_280488_(this.f_96547_, data.pack.isEmpty()
                ? Component.m_237115_("gui.insanitywithothers.kit.empty").getString()
                : Component.m_237110_("gui.insanitywithothers.kit.carrying", data.pack.size()).getString(),
                panelX + 10, packLabelY, 0xFFAAAAAA);

        // Remembers the stack under the cursor so its tooltip can be drawn once the buttons have
        // been drawn, keeping it on top.
        ItemStack hovered = null;
        for (Cell c : cells) {
            // The slot background is drawn even for empty stacks, so empty worn slots still show
            // as cells.
            g.m_280509_(c.x(), c.y(), c.x() + CELL - 2, c.y() + CELL - 2, C_SLOT);
            if (!c.stack().m_41619_()) {
                g.m_280480_(c.stack(), c.x() + 2, c.y() + 2);
                // Draws the overlay for the stack, such as its count, at the same offset as the
                // icon.
                g.m_280370_(this.f_96547_, c.stack(), c.x() + 2, c.y() + 2);
            }
            // Hit-tests the same 18-pixel square as the slot, and only non-empty stacks count; if
            // cells overlap, the last one drawn wins.
            if (mouseX >= c.x() && mouseX < c.x() + CELL - 2 && mouseY >= c.y() && mouseY < c.y() + CELL - 2 && !c.stack().m_41619_()) {
                hovered = c.stack();
            }
        }

        super.m_88315_(g, mouseX, mouseY, partialTick);
        if (hovered != null) g.m_280153_(f_96547_, hovered, mouseX, mouseY);
    }

    /* Capitalises an enum name for display; "-" when missing. */
    private static String pretty(String enumName) {
        if (enumName == null || enumName.isEmpty()) return "-";
        // Keeps the first character and lowercases the rest, so "FOO_BAR" becomes "Foo_bar";
        // underscores are left as they are.
        return enumName.charAt(0) + enumName.substring(1).toLowerCase();
    }

    @Override
    public boolean m_7043_() { return false; }
}
