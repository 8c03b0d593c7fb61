/*
 * Shows a mimic's demand taken from an Open packet: the item and count it wants, or a damage ask
 * when the item id resolves to no item, along with the coin price. The return and pay buttons each
 * send one Choice packet carrying the mimic id, then close the screen; walking away closes it
 * without sending anything. Init stores the panel and row positions in fields that render reads,
 * and it turns the choice buttons on or off from the packet's flags.
 */
package com.lannoto.insanitywithothers.client.screen;

import com.lannoto.insanitywithothers.common.Network.DemandPackets;
import com.lannoto.insanitywithothers.common.Network.SanityNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A mimic's demand: return the goods, pay, or walk away. */
public class DemandScreen extends Screen {
    private static final int PANEL_MAXW = 260;
    /**
     * Colour of the 22-pixel header strip drawn across the top of the panel.
     */
    private static final int C_STRIP = 0xE01A1A22;

    private final DemandPackets.Open data;
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    private int askY;
    private int itemY;

    /**
     * Construction goes only through open(), which hands the new screen straight to the client.
     */
    private DemandScreen(DemandPackets.Open data) {
        super(Component.m_237115_("gui.insanitywithothers.demand.title"));
        this.data = data;
    }

    /** Opens the demand screen for the given packet data. */
    public static void open(DemandPackets.Open data) {
        Minecraft.m_91087_().m_91152_(new DemandScreen(data));
    }

    @Override
    protected void m_7856_() {
        panelW = Math.min(PANEL_MAXW, this.f_96543_ - 20);
        // Panel height follows the window but stays within 96..130; a 150-high window gives 110, a
        // 100-high one 96, and a 300-high one 130.
        panelH = Math.min(Math.max(96, this.f_96544_ - 40), 130);
        panelX = (this.f_96543_ - panelW) / 2;
        panelY = (this.f_96544_ - panelH) / 2;

        // Shorter buttons on short windows, so they stay inside the panel.
        int btnH = this.f_96544_ < 200 ? 14 : 18;
        // The two choice buttons share the inner width with a 6-pixel gap; a 260-wide panel gives
        // inner 240 and half 117.
        int inner = panelW - 20;
        int gap = 6;
        int half = (inner - gap) / 2;
        // The ask and the item each get their own row.
        askY = panelY + 28;
        itemY = askY + 12;
        // The choice row sits 8 pixels above the panel bottom, and the walk-away row sits one
        // button height plus 4 pixels above it.
        int y = panelY + panelH - btnH - 8;

        // Return the goods or pay; the player can also walk away.
        Item want = DemandPackets.itemOf(data.itemId);

        // With no resolvable item the return button gets a nothing-to-return label instead of
        // naming the count and item.
        Button give = IwoButton.builder(
                        want == null
                                ? Component.m_237115_("gui.insanitywithothers.demand.return_nothing")
                                : Component.m_237110_("gui.insanitywithothers.demand.return",
                                data.count, I18n.m_118938_(want.m_5524_())),
                        b -> choose(DemandPackets.Choice.What.RETURN))
                .bounds(panelX + 10, y, half, btnH).build();
        // Returning needs both the packet's canReturn flag and a real item; a disabled button
        // explains itself with cannot_undo when there is no item, and no_goods otherwise.
        give.f_93623_ = data.canReturn && want != null;
        if (!give.f_93623_) {
            give.m_257544_(Tooltip.m_257550_(Component.m_237115_(want == null
                    ? "gui.insanitywithothers.demand.cannot_undo"
                    : "gui.insanitywithothers.demand.no_goods")));
        }
        m_142416_(give);

        Button pay = IwoButton.builder(
                        Component.m_237115_("gui.insanitywithothers.demand.pay"),
                        b -> choose(DemandPackets.Choice.What.PAY))
                .bounds(panelX + 10 + half + gap, y, half, btnH).build();
        pay.f_93623_ = data.canPay;
        if (!pay.f_93623_) {
            pay.m_257544_(Tooltip.m_257550_(Component.m_237115_("gui.insanitywithothers.demand.no_coin")));
        }
        m_142416_(pay);

        m_142416_(IwoButton.builder(
                        Component.m_237115_("gui.insanitywithothers.demand.walk_away"),
                        b -> m_7379_())
                .bounds(panelX + 10, y - btnH - 4, inner, btnH).build());
    }

    /**
     * The Choice packet is sent before the screen closes, and closing removes the buttons, so each
     * screen sends at most one choice.
     */
    private void choose(DemandPackets.Choice.What what) {
        SanityNetwork.CHANNEL.sendToServer(new DemandPackets.Choice(data.mimicId, what));
        m_7379_();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        IwoPanel.draw(g, panelX, panelY, panelW, panelH);
        IwoPanel.strip(g, panelX, panelY, panelW, 22, C_STRIP);

        // Which mimic is asking.
        g.m_280137_(this.f_96547_,
                I18n.m_118938_("gui.insanitywithothers.demand.header", data.mimicName),
                panelX + panelW / 2, panelY + 7, 0xFFD700);

        // The item is resolved again on every frame from the packet's id rather than being kept
        // from init.
        Item want = DemandPackets.itemOf(data.itemId);
        g.m_280488_(this.f_96547_, I18n.m_118938_(want == null
                        ? "gui.insanitywithothers.demand.asks_damage"
                        : "gui.insanitywithothers.demand.asks"),
                panelX + 10, askY, 0xAAAAAA);

        if (want != null) {
            g.m_280480_(new ItemStack(want), panelX + 10, itemY);
            g.m_280488_(this.f_96547_, "§f" + data.count + " × " + I18n.m_118938_(want.m_5524_()),
                    panelX + 30, itemY + 5, 0xFFFFFF);

            // The price, drawn in the lane between the name and the right
            // edge, and left off entirely rather than drawn over a long name.
            String or = I18n.m_118938_("gui.insanitywithothers.demand.or_pay");
            // The price is right-aligned to the panel's inner edge; with startX 240, orW 30 and a
            // name ending at 150, 240-34 > 156, so both the word and the coins are drawn.
            int coinsW = CoinIcons.width(data.price);
            int orW = this.f_96547_.m_92895_(or);
            int startX = panelX + panelW - 10 - coinsW;
            int textEnd = panelX + 30 + this.f_96547_.m_92895_(data.count + " × " + I18n.m_118938_(want.m_5524_()));
            if (startX - orW - 4 > textEnd + 6) {
                g.m_280488_(this.f_96547_, or, startX - orW - 4, itemY + 5, 0xAAAAAA);
                CoinIcons.render(g, data.price, startX, itemY);
            } else if (startX > textEnd + 6) {
                CoinIcons.render(g, data.price, startX, itemY);
            }
        } else {
            // With no item row to share, the price takes the item row's left edge instead.
            CoinIcons.render(g, data.price, panelX + 10, itemY);
        }

        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        // Returning false keeps the game running while the demand is on screen.
        return false;
    }
}
