package com.lannoto.insanitywithothers.client.screen;

import com.lannoto.insanitywithothers.common.Network.MimicMenuPackets;
import com.lannoto.insanitywithothers.common.Network.SanityNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/**
 * Hire screen: a grid of order buttons plus build, wages, mark clearing and dismissal.
 */
public class MimicHireScreen extends Screen {

    private final MimicMenuPackets.OpenMenu data;

    /** Direct data accessor. */
    public MimicMenuPackets.OpenMenu menuData() {
        return data;
    }

    /* Order keys, laid out as a three-column grid. The action buttons below
       stay single full-width rows. */
    private static final String[] ORDER_LABELS = {
            "gui.insanitywithothers.order.follow", "gui.insanitywithothers.order.guard",
            "gui.insanitywithothers.order.free_will", "gui.insanitywithothers.order.build",
            "gui.insanitywithothers.order.gather", "gui.insanitywithothers.order.stay",
            "gui.insanitywithothers.order.craft", "gui.insanitywithothers.order.haul",
            "gui.insanitywithothers.order.mine", "gui.insanitywithothers.order.farm",
            "gui.insanitywithothers.order.teach"};

    private static final int PANEL_MAXW = 280;
    private static final int COLS = 3;
    private static final int LINE = 11;

    /* Geometry computed on init and reused when rendering. */
    private int panelX, panelY, panelW, panelH;
    private int titleY, roleY, hintY, footY;

    /**
     * Keeps the packet as given; every action sent from this screen reuses its entityId, and the
     * wages, build and back buttons hand the same object to the next screen.
     */
    public MimicHireScreen(MimicMenuPackets.OpenMenu data) {
        super(Component.m_237115_("gui.insanitywithothers.mimic_hire_screen.0"));
        this.data = data;
    }

    /* The grid has 3 columns, so the orders take ceil(n / 3) rows; everything
       else stays one full-width row. Tallies the heading block, the rows, the
       action buttons, the optional hint and the footer with a little margin. */
    private int needed(int bh, int gap, boolean hint) {
        // With 11 orders (4 rows), bh 20, gap 4 and the hint: 36 + 96 + 4 * 24 + 15 + 30 = 273.
        return 36 + orderRows() * (bh + gap)        // heading block + the order grid
                + (bh + gap)                        // build
                + (bh + gap)                        // wages
                + (bh + gap)                        // clear marks
                + (bh + gap)                        // dismiss
                + (hint ? LINE + 4 : 0)             // equip note
                + bh + 10;                          // footer row + margin
    }

    private int orderRows() {
        // Ceiling division: 11 labels give (11 + 2) / 3 = 4 rows, the last holding two buttons.
        return (ORDER_LABELS.length + COLS - 1) / COLS;
    }

    @Override
    protected void m_7856_() {
        this.panelW = Math.min(PANEL_MAXW, this.f_96543_ - 20);

        /* Tiered autosize: shrink the button height, then the gap, then drop the
           equip hint, so the same stack fits ever smaller windows. */
        int gap = 4;
        int bh = 20;
        boolean hint = true;
        // Each pass shrinks one thing: bh 20 to 14 in steps of 2, then gap 4 to 2, then drops the
        // hint. At the floor the stack needs 36 + 64 + 64 + 24 = 188, and taller-than-window
        // panels are left to overflow past the bottom.
        while (needed(bh, gap, hint) > this.f_96544_ - 8) {
            if (bh > 14) bh -= 2;
            else if (gap > 2) gap -= 1;
            else if (hint) hint = false;
            else break;
        }
        this.panelH = needed(bh, gap, hint);
        this.panelX = (this.f_96543_ - panelW) / 2;
        this.panelY = Math.max(2, (this.f_96544_ - panelH) / 2);

        int x = this.panelX + 10;
        int w = this.panelW - 20;
        /* Order grid: three equal columns; the last column takes any remainder so
           the row spans the full inner width. */
        int cw = (w - gap * 2) / COLS;

        this.titleY = panelY + 8;
        this.roleY = titleY + LINE;

        int y = roleY + LINE + 6;                          // start of the order grid
        for (int i = 0; i < ORDER_LABELS.length; i++) {
            // The order sent is the array index, so reordering ORDER_LABELS changes which order
            // each button sends. The copy is final so the lambda can capture it.
            final int order = i, col = i % COLS, row = i / COLS;
            int bw = col == COLS - 1 ? w - 2 * (cw + gap) : cw;
            this.m_142416_(IwoButton.builder(
                    Component.m_237110_("gui.insanitywithothers.order.styled",
                            Component.m_237115_(ORDER_LABELS[i])),
                    b -> send(MimicMenuPackets.Action.SET_ORDER, order, ""))
                    .bounds(x + col * (cw + gap), y + row * (bh + gap), bw, bh)
                    .build());
        }
        // Advances by whole rows even when the last row is only partly filled.
        y += orderRows() * (bh + gap);

        this.m_142416_(IwoButton.builder(
                Component.m_237115_("gui.insanitywithothers.mimic_hire_screen.1"),
                b -> Minecraft.m_91087_().m_91152_(new BuildPickerScreen(data)))
                .bounds(x, y, w, bh).build());
        y += bh + gap;
        this.m_142416_(IwoButton.builder(
                Component.m_237110_("gui.insanitywithothers.hire.wages", data.loyalty),
                b -> Minecraft.m_91087_().m_91152_(new LoyaltyScreen(data)))
                .bounds(x, y, w, bh)
                .tooltip(Tooltip.m_257550_(Component.m_237115_("gui.insanitywithothers.hire.wages_tip")))
                .build());
        y += bh + gap;
        this.m_142416_(IwoButton.builder(
                Component.m_237115_("gui.insanitywithothers.hire.clear_marks"),
                b -> send(MimicMenuPackets.Action.CLEAR_MARKS, 0, ""))
                .bounds(x, y, w, bh)
                .tooltip(Tooltip.m_257550_(Component.m_237115_("gui.insanitywithothers.hire.clear_marks_tip")))
                .build());
        y += bh + gap;
        this.m_142416_(IwoButton.builder(
                Component.m_237115_("gui.insanitywithothers.mimic_hire_screen.2"),
                b -> {
                    // Sends DISMISS first; the close that follows sends CLOSE, so the server sees
                    // DISMISS then CLOSE.
                    send(MimicMenuPackets.Action.DISMISS, 0, "");
                    this.m_7379_();
                })
                .bounds(x, y, w, bh).build());
        y += bh + gap;

        // -1 means no hint; the render check hintY > 0 relies on this.
        this.hintY = hint ? y : -1;
        if (hint) y += LINE + 4;

        /* Footer: back to the mimic menu and the in-game guide, side by side. */
        int guideW = Math.min(70, w / 3);
        // Example: w 260 gives guideW 70 and backW 260 - 70 - 4 = 186.
        int backW = w - guideW - gap;
        this.footY = y;
        this.m_142416_(IwoButton.builder(
                Component.m_237115_("gui.insanitywithothers.mimic_hire_screen.3"),
                b -> Minecraft.m_91087_().m_91152_(new MimicMenuScreen(data)))
                .bounds(x, footY, backW, bh).build());
        this.m_142416_(IwoButton.builder(
                Component.m_237115_("gui.insanitywithothers.guide.button"),
                b -> GuideScreen.open(this))
                .bounds(x + backW + gap, footY, guideW, bh).build());
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);

        IwoPanel.draw(g, panelX, panelY, panelW, panelH);
        int cx = panelX + panelW / 2;
        g.m_280137_(this.f_96547_, I18n.m_118938_("gui.insanitywithothers.mimic_hire_screen.text0", data.name), cx, titleY, 0xFFD700);
        g.m_280137_(this.f_96547_, I18n.m_118938_("gui.insanitywithothers.mimic_hire_screen.text1", I18n.m_118938_(data.roleName), I18n.m_118938_(data.isMercenary ? "gui.insanitywithothers.hire.mercenary" : "gui.insanitywithothers.hire.loyal")), cx, roleY, 0xAAAAAA);
        /* The equip note sits in the space above the footer; it is skipped
           when it would not fit. */
        if (hintY > 0 && hintY + LINE <= footY) {
            g.m_280137_(this.f_96547_, I18n.m_118938_("gui.insanitywithothers.hire.equip_hint"), cx, hintY, 0x888888);
        }
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    private void send(MimicMenuPackets.Action action, int arg, String s) {
        // SET_ORDER carries the order index in arg; the other actions here send 0 and an empty
        // string.
        SanityNetwork.CHANNEL.sendToServer(new MimicMenuPackets.DoAction(data.entityId, action, arg, s));
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_7379_() {
        // CLOSE goes out before the parent closes the screen, and the dismiss button relies on
        // this path too.
        send(MimicMenuPackets.Action.CLOSE, 0, "");
        super.m_7379_();
    }
}
