/*
 * Shows a centred dialog for a gift offer: the constructor resolves the gift item from its id,
 * init stacks three action buttons, and render draws the panel, title and offered item beneath
 * those buttons. Each button sends one DoAction packet for the offering entity and then closes the
 * screen, so a single click ends the dialog.
 */
package com.lannoto.insanitywithothers.client.screen;

import com.lannoto.insanitywithothers.common.Network.MimicMenuPackets;
import com.lannoto.insanitywithothers.common.Network.SanityNetwork;
import com.lannoto.insanitywithothers.common.Network.TastePackets;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** The small dialog for gifting interaction: take, refuse, or throw. */
public class GiftOfferScreen extends Screen {

    private static final int PANEL_W = 230;
    private static final int BH = 18;   // action button height
    private static final int BROW = BH + 4;   // action button row pitch

    private final MimicMenuPackets.OpenMenu data;
    private final Item item;

    /** Layout, computed in {@code init()} from the window size. */
    private int panelX, panelY, panelH;

    public GiftOfferScreen(MimicMenuPackets.OpenMenu data) {
        super(Component.m_237110_("gui.insanitywithothers.gift_offer.title", data.name));
        this.data = data;
        // The lookup may yield null, which render checks before drawing the item row.
        this.item = TastePackets.item(data.giftItemId);
    }

    /**
     * Sends the action with 0 and an empty string as its other arguments, then closes the dialog
     * right away.
     */
    private void answer(MimicMenuPackets.Action action) {
        SanityNetwork.CHANNEL.sendToServer(new MimicMenuPackets.DoAction(data.entityId, action, 0, ""));
        this.m_7379_();
    }

    @Override
    protected void m_7856_() {
        // Three rows at the 22 pitch plus the 56 header and 8 padding make 56 + 66 + 8 = 130.
        panelH = 56 + 3 * BROW + 8;
        panelX = (this.f_96543_ - PANEL_W) / 2;
        // Centred vertically but never less than 10 from the top, so a short window keeps the
        // title on screen.
        panelY = Math.max(10, (this.f_96544_ - panelH) / 2);
        int x = panelX + 10, w = PANEL_W - 20;

        // Buttons start 56 below the panel top, clear of the item row drawn from 28 to 46; the
        // last ends at 56 + 2 * 22 + 18 = 118, leaving 12 of the 130.
        int y = panelY + 30 + (18 + 8);   // below the item row
        this.m_142416_(IwoButton.builder(
                Component.m_237115_("gui.insanitywithothers.gift_offer.take"),
                        b -> answer(MimicMenuPackets.Action.TAKE_GIFT))
                .bounds(x, y, w, BH).build());
        y += BROW;
        this.m_142416_(IwoButton.builder(
                Component.m_237115_("gui.insanitywithothers.gift_offer.decline"),
                b -> answer(MimicMenuPackets.Action.REFUSE_GIFT))
                .bounds(x, y, w, BH)
                .tooltip(Tooltip.m_257550_(Component.m_237115_("gui.insanitywithothers.gift_offer.decline_tip")))
                .build());
        y += BROW;
        this.m_142416_(IwoButton.builder(
                Component.m_237115_("gui.insanitywithothers.gift_offer.throw"),
                b -> answer(MimicMenuPackets.Action.THROW_GIFT))
                .bounds(x, y, w, BH)
                .tooltip(Tooltip.m_257550_(Component.m_237115_("gui.insanitywithothers.gift_offer.throw_tip")))
                .build());
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        m_280273_(g);
        IwoPanel.draw(g, panelX, panelY, PANEL_W, panelH);

        g.m_280653_(this.f_96547_,
                Component.m_237110_("gui.insanitywithothers.gift_offer.title", data.name),
                panelX + PANEL_W / 2, panelY + 10, 0xFFFFFF);

        // The offered item.
        if (item != null) {
            // The count is floored at 1 so a zero or negative value still yields a drawable stack.
            ItemStack stack = new ItemStack(item, Math.max(1, data.giftCount));
            int ix = panelX + 12, iy = panelY + 28;
            g.m_280480_(stack, ix, iy);
            g.m_280370_(this.f_96547_, stack, ix, iy);
            // The " x" count suffix is appended only when more than one item is offered.
            g.m_280614_(this.f_96547_, stack.m_41786_().m_6881_()
                            .m_7220_(data.giftCount > 1 ? Component.m_237113_(" §7x" + data.giftCount) : Component.m_237119_()),
                    ix + 22, iy + 4, 0xFFFFFF, false);
        }

        // Drawn last so the buttons and their tooltips sit over the panel.
        super.m_88315_(g, mouseX, mouseY, partial);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
