/*
 * Lets the player choose a build option from BuildCatalog for the hired entity. m_7856_ fits a
 * one- or two-column grid to the screen, adds one page of option buttons and a page bar only when
 * the catalogue does not fit, then Back and Close. m_88315_ repeats the same slot arithmetic to
 * draw each option's item icon left of its button, so the two loops must stay in step. Choosing an
 * option sends SET_BUILD_TYPE with its key and returns to MimicHireScreen; the page number is
 * static and clamped on every layout.
 */
package com.lannoto.insanitywithothers.client.screen;

import com.lannoto.insanitywithothers.common.Network.MimicMenuPackets;
import com.lannoto.insanitywithothers.common.Network.SanityNetwork;
import com.lannoto.insanitywithothers.common.entity.building.BuildCatalog;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** A picker for what to build — a paged grid of catalogue options, each with its icon. */
public class BuildPickerScreen extends Screen {
    private final MimicMenuPackets.OpenMenu data;
    /**
     * Read once per screen instance; page and slot math index into this list.
     */
    private final List<BuildCatalog.Option> options = BuildCatalog.options();
    private static final int PANEL_MAXW = 340;  // a wider two-column panel; falls back to 1 col when narrow
    /**
     * BH is the button height; ICON is the space left of each button where its icon is drawn.
     */
    private static final int BH = 18, GAP = 3, ICON = 20, LINE = 11, MIN_LABEL = 100;
    private int panelX, panelY, panelW, panelH, listX, listY, cols, rows, labelW, titleY, hintY;
    /**
     * Static, so reopening the picker shows the last page viewed, after clamping.
     */
    private static int page = 0;   // kept across opens

    public BuildPickerScreen(MimicMenuPackets.OpenMenu data) {
        super(Component.m_237115_("gui.insanitywithothers.build_picker_screen.0"));
        this.data = data;
    }

    private void send(MimicMenuPackets.Action action, String strArg) {
        // The int argument is always 0; the option key rides in strArg.
        SanityNetwork.CHANNEL.sendToServer(new MimicMenuPackets.DoAction(data.entityId, action, 0, strArg));
    }

    private int pages() {
        // Ceiling division: 7 options on a 2×3 grid give 6 per page and 2 pages.
        int perPage = Math.max(1, cols * rows);
        return Math.max(1, (options.size() + perPage - 1) / perPage);
    }

    @Override
    protected void m_7856_() {
        panelW = Math.min(PANEL_MAXW, this.f_96543_ - 20);
        int inner = panelW - 10 - 10;  // panel pad
        // A column needs ICON + MIN_LABEL + GAP: a 340 panel gives inner 320 and (323) / 123 = 2
        // columns, while a 130 panel gives 0, raised to 1.
        cols = Math.max(1, Math.min(2, (inner + GAP) / (ICON + MIN_LABEL + GAP)));
        // Label width after sharing gaps and icons: two columns on inner 320 give (320 - 3) / 2 -
        // 20 = 138.
        labelW = (inner - GAP * (cols - 1)) / cols - ICON;
        int chrome = 64;     // height taken by everything but the list rows and the page bar
        // One row's height is held back for a page bar: a 240-pixel-high screen gives (240 - 20 -
        // 64 - 21) / 21 = 6 rows.
        rows = Math.max(1, (this.f_96544_ - 20 - chrome - (BH + GAP)) / (BH + GAP));
        // Page when the catalogue does not fit; a page is cols x rows. Otherwise shrink to the catalogue.
        int perPage = cols * rows;
        boolean paging = options.size() > perPage;
        // Without paging the grid shrinks to the catalogue: 7 options in 2 columns need 4 rows.
        if (!paging) rows = Math.max(1, Math.min(rows, (options.size() + cols - 1) / cols));
        // Clamped after rows is final, since pages depends on it.
        if (page >= pages()) page = pages() - 1;
        if (page < 0) page = 0;
        panelH = Math.min(this.f_96544_ - 20, chrome + rows * (BH + GAP) + (paging ? BH + GAP : 0));
        panelX = (this.f_96543_ - panelW) / 2;
        panelY = Math.max(4, (this.f_96544_ - panelH) / 2);
        titleY = panelY + 8; hintY = titleY + LINE;
        // The list starts ICON to the right so each icon fits at x - ICON beside its button.
        listX = panelX + 10 + ICON; listY = hintY + LINE + 6;

        int first = page * cols * rows;
        int last = Math.min(options.size(), first + cols * rows);
        for (int i = first; i < last; i++) {
            BuildCatalog.Option o = options.get(i);
            int slot = i - first;
            int col = slot % cols, row = slot / cols;
            int x = listX + col * (ICON + labelW + GAP);
            // The option key is sent before switching back, so the hire screen opens right after
            // the request.
            m_142416_(IwoButton.builder(Component.m_237119_()
                            .m_7220_(BuildCatalog.titleFor(o.key())).m_130940_(ChatFormatting.WHITE),
                    b -> { send(MimicMenuPackets.Action.SET_BUILD_TYPE, o.key()); back(); })
                    .bounds(x, listY + row * (BH + GAP), labelW, BH).build());
        }

        // Page bar, then Back / Close side by side.
        int y = listY + rows * (BH + GAP);
        if (paging) {
            int third = (panelW - 20 - GAP * 2) / 3;
            // Both arrows clamp the static page to the valid range before m_232761_.
            m_142416_(IwoButton.builder(Component.m_237113_("§7◀"), b -> { page = Math.max(0, page - 1); m_232761_(); })
                    .bounds(panelX + 10, y, third, BH).build());
            // A page counter such as 2/3, set inactive and with an empty action.
            m_142416_(IwoButton.builder(Component.m_237113_("§8" + (page + 1) + "/" + pages()), b -> { })
                    .bounds(panelX + 10 + third + GAP, y, third, BH).build()).f_93623_ = false;
            m_142416_(IwoButton.builder(Component.m_237113_("§7▶"), b -> { page = Math.min(pages() - 1, page + 1); m_232761_(); })
                    .bounds(panelX + 10 + 2 * (third + GAP), y, panelW - 20 - 2 * (third + GAP), BH).build());
            y += BH + GAP;
        }
        // Back and Close split the remaining width evenly.
        int half = (panelW - 10 - 10 - GAP) / 2;
        m_142416_(IwoButton.builder(Component.m_237115_("gui.insanitywithothers.build_picker_screen.1"),
                b -> back()).bounds(panelX + 10, y, half, BH).build());
        m_142416_(IwoButton.builder(Component.m_237115_("gui.insanitywithothers.build_picker_screen.2"),
                b -> m_7379_()).bounds(panelX + 10 + half + GAP, y, half, BH).build());
    }

    private void back() {
        // Opens a new hire screen over the same menu data rather than closing.
        Minecraft.m_91087_().m_91152_(new MimicHireScreen(data));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        IwoPanel.draw(graphics, panelX, panelY, panelW, panelH);
        int cx = panelX + panelW / 2;
        graphics.m_280137_(f_96547_,
                I18n.m_118938_("gui.insanitywithothers.build_picker_screen.text0", data.name),
                cx, titleY, 0xFFFFFF);
        graphics.m_280137_(f_96547_, I18n.m_118938_("gui.insanitywithothers.build_picker_screen.hint"),
                cx, hintY, 0x909090);
        int first = page * cols * rows;
        int last = Math.min(options.size(), first + cols * rows);
        for (int i = first; i < last; i++) {
            int slot = i - first;
            int col = slot % cols, row = slot / cols;
            int x = listX + col * (ICON + labelW + GAP);
            // Same slot arithmetic as m_7856_, so each icon lines up with its option button.
            graphics.m_280480_(new ItemStack(options.get(i).icon()), x - ICON, listY + row * (BH + GAP));
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() { return false; }
}
