/*
 * Draws the client view of a PurseMenu from flat colored rectangles. m_7286_ paints the panel and
 * every slot well, m_280003_ writes the two labels and the coin total, and m_88315_ wraps the
 * super render between m_280273_ and m_280072_. Layout numbers live in inherited fields set in the
 * constructor and m_7856_, so well positions and label positions must be changed together. The
 * total is recomputed from the first eight menu slots on each m_280003_ call.
 */
package com.lannoto.insanitywithothers.client.screen;

import com.lannoto.insanitywithothers.common.item.CoinItem;
import com.lannoto.insanitywithothers.common.item.ModItems;
import com.lannoto.insanitywithothers.common.menu.PurseMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Purse screen: eight coin slots under the title, the player's inventory
 * below, and the total coin value shown beside the title.
 */
public class PurseScreen extends AbstractContainerScreen<PurseMenu> {

    private static final int PANEL     = 0xFFC6C6C6;
    private static final int PANEL_HI  = 0xFFFFFFFF;
    private static final int PANEL_LO  = 0xFF555555;
    private static final int SLOT_WELL = 0xFF8B8B8B;
    private static final int SLOT_LO   = 0xFF373737;
    private static final int SLOT_HI   = 0xFFFFFFFF;
    private static final int TEXT      = 0x404040;

    public PurseScreen(PurseMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        f_97726_ = 176;
        f_97727_ = 133;              // one row of coins above the pack
        // 133 - 94 = 39, which puts this label row just above the first inventory well row at
        // local y 50.
        f_97731_ = f_97727_ - 94;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        f_97728_ = 8;
        f_97729_ = 6;
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x = f_97735_;
        int y = f_97736_;
        // Body fill first, then light top and left edges and dark bottom and right edges drawn
        // over it, so the edge calls must stay after the fill.
        g.m_280509_(x, y, x + f_97726_, y + f_97727_, PANEL);
        g.m_280509_(x, y, x + f_97726_, y + 1, PANEL_HI);
        g.m_280509_(x, y, x + 1, y + f_97727_, PANEL_HI);
        g.m_280509_(x, y + f_97727_ - 1, x + f_97726_, y + f_97727_, PANEL_LO);
        g.m_280509_(x + f_97726_ - 1, y, x + f_97726_, y + f_97727_, PANEL_LO);

        // Coin slots.
        for (int i = 0; i < 8; i++) {
            // Each well sits one pixel up and left of slot position 17 + i * 18, 20, so well 7
            // spans local x 142 to 160.
            drawWell(g, x + 17 + i * 18 - 1, y + 20 - 1);
        }

        // Player inventory, then hotbar.
        int ox = x + 8 - 1;
        // Three rows from local y 50 end at 104; the hotbar at oy + 58 (local 108) leaves a
        // 4-pixel gap and ends at 126, inside the 133 height.
        int oy = y + 51 - 1;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                drawWell(g, ox + col * 18, oy + row * 18);
            }
        }
        for (int col = 0; col < 9; col++) {
            drawWell(g, ox + col * 18, oy + 58);
        }
    }

    /**
     * An 18-square well with dark top and left lines and light bottom and right lines, drawn after
     * the fill so they cover its border pixels.
     */
    private void drawWell(GuiGraphics g, int x, int y) {
        g.m_280509_(x, y, x + 18, y + 18, SLOT_WELL);
        g.m_280509_(x, y, x + 18, y + 1, SLOT_LO);
        g.m_280509_(x, y, x + 1, y + 18, SLOT_LO);
        g.m_280509_(x, y + 17, x + 18, y + 18, SLOT_HI);
        g.m_280509_(x + 17, y, x + 18, y + 18, SLOT_HI);
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {
        // Coordinates here are relative to the panel origin, without f_97735_ and f_97736_.
        g.m_280614_(f_96547_, f_96539_, f_97728_, f_97729_, TEXT, false);
        g.m_280614_(f_96547_, f_169604_, f_97730_, f_97731_, TEXT, false);

        // Total value of the coins in the purse slots.
        int value = 0;
        for (int i = 0; i < 8; i++) {
            // Only indices 0 to 7 are summed, matching the eight coin wells; for example three
            // coins of value 5 and two of value 1 give 17.
            ItemStack s = f_97732_.m_38853_(i).m_7993_();
            if (s.m_41720_() instanceof CoinItem c) {
                value += c.getValue() * s.m_41613_();
            }
        }
        // Nothing is drawn when no slot holds a CoinItem.
        if (value > 0) {
            Component v = Component.m_237110_("gui.insanitywithothers.purse.value", value);
            int w = f_96547_.m_92852_(v);
            // Right-aligns the text 8 pixels from the panel edge; with w 20 it starts at 148 and
            // the icon at 136, one pixel higher.
            int x = f_97726_ - 8 - w;
            CoinIcons.renderSmall(g, ModItems.IRON_COIN.get(), x - 10 - 2, f_97729_ - 1);
            g.m_280614_(f_96547_, v, x, f_97729_, 0x7A5C10, false);
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // m_280273_ runs before super so its output lies underneath, and m_280072_ runs last so it
        // draws on top.
        this.m_280273_(g);
        super.m_88315_(g, mouseX, mouseY, partialTick);
        this.m_280072_(g, mouseX, mouseY);
    }
}
