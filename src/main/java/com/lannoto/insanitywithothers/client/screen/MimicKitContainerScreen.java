/*
 * Draws the mimic kit menu as a flat beveled panel with an inset well behind each slot: six gear
 * slots, the menu's pack slots, three player inventory rows and the hotbar. Wells follow the
 * menu's row offsets on an 18-pixel grid that starts 8 pixels in, so they line up with the slots,
 * and the label pass wraps the title and names the gear row.
 */
package com.lannoto.insanitywithothers.client.screen;

import com.lannoto.insanitywithothers.common.menu.MimicKitMenu;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;

/**
 * The mimic's kit as a container screen: the gear row, the pack slots and the player's
 * inventory, drawn on a plain beveled panel.
 */
public class MimicKitContainerScreen extends AbstractContainerScreen<MimicKitMenu> {
    // Plain beveled panel palette.
    private static final int PANEL = 0xFFC6C6C6, PANEL_HI = 0xFFFFFFFF, PANEL_LO = 0xFF555555;
    private static final int SLOT_WELL = 0xFF8B8B8B, SLOT_LO = 0xFF373737, SLOT_HI = 0xFFFFFFFF;
    private static final int TEXT = 0x404040, GEAR_WELL = 0xFF9A8B7A;

    public MimicKitContainerScreen(MimicKitMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.f_97726_ = 176;
        this.f_97727_ = menu.height();
        // f_97731_ places the caption drawn with f_169604_ 11 pixels above the player inventory
        // rows.
        this.f_97731_ = menu.playerY() - 11;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Title caption at the panel's top-left.
        this.f_97728_ = 8;
        this.f_97729_ = 6;
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x = f_97735_, y = f_97736_;
        // Beveled panel back.
        g.m_280509_(x, y, x + f_97726_, y + f_97727_, PANEL);
        // Light top and left edges with dark bottom and right edges make the panel look raised;
        // the wells reverse this so they look sunk.
        g.m_280509_(x, y, x + f_97726_, y + 1, PANEL_HI);
        g.m_280509_(x, y, x + 1, y + f_97727_, PANEL_HI);
        g.m_280509_(x, y + f_97727_ - 1, x + f_97726_, y + f_97727_, PANEL_LO);
        g.m_280509_(x + f_97726_ - 1, y, x + f_97726_, y + f_97727_, PANEL_LO);
        // Gear row (6 slots) on its own well colour.
        for (int i = 0; i < 6; i++) well(g, x + 8 + i * 18 - 1, y + MimicKitMenu.GEAR_Y - 1, GEAR_WELL);
        // Cargo + your inventory: each slot gets its well.
        for (int i = 0; i < f_97732_.packCount(); i++)
            well(g, x + 8 + (i % 9) * 18 - 1, y + MimicKitMenu.PACK_Y + (i / 9) * 18 - 1, SLOT_WELL);
        // Pack slots above wrap nine per row, so index 10 sits in column 1 of the second row;
        // player rows and the hotbar use the menu's own offsets.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                well(g, x + 8 + col * 18 - 1, y + f_97732_.playerY() + row * 18 - 1, SLOT_WELL);
        for (int col = 0; col < 9; col++)
            well(g, x + 8 + col * 18 - 1, y + f_97732_.hotbarY() - 1, SLOT_WELL);
    }

    /**
     * Starts 1 pixel before the slot's corner and spans 18 pixels, framing a 16-pixel item with a
     * one-pixel border.
     */
    private void well(GuiGraphics g, int x, int y, int fill) {
        g.m_280509_(x, y, x + 18, y + 18, fill);
        g.m_280509_(x, y, x + 18, y + 1, SLOT_LO);
        g.m_280509_(x, y, x + 1, y + 18, SLOT_LO);
        g.m_280509_(x, y + 17, x + 18, y + 18, SLOT_HI);
        g.m_280509_(x + 17, y, x + 18, y + 18, SLOT_HI);
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {
        // Title wrapped to the panel width, at most two lines.
        List<FormattedCharSequence> titleLines =
                this.f_96547_.m_92923_(f_96539_, f_97726_ - f_97728_ - 6);
        // The title wraps to 176 - 8 - 6 = 162 pixels, and only the first two lines are drawn, 10
        // pixels apart.
        for (int i = 0; i < Math.min(2, titleLines.size()); i++) {
            g.m_280649_(this.f_96547_, titleLines.get(i), f_97728_, f_97729_ + i * 10, TEXT, false);
        }
        // Kit header beside the gear row.
        g.m_280056_(this.f_96547_, Component.m_237115_("gui.insanitywithothers.kit.gear_row").getString(),
                MimicKitMenu.GEAR_LABEL_X, 35, TEXT, false);
        g.m_280614_(this.f_96547_, this.f_169604_, f_97730_, f_97731_, TEXT, false);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        // The background is drawn first and the final call comes after the menu, so whatever it
        // draws lies above the slots.
        super.m_88315_(g, mouseX, mouseY, partialTick);
        this.m_280072_(g, mouseX, mouseY);
    }
}
