/*
 * Builds and draws the wages screen for one hired worker from the OpenMenu snapshot it is given.
 * Init wraps the state and rule text to the panel width, shrinks the layout until it fits the
 * screen, stores the y positions that render reuses, and adds the pay, bonus and back buttons. Pay
 * and bonus buttons send a DoAction packet carrying the day count or multiple, and back opens
 * MimicHireScreen with the same snapshot. Render draws the panel, headings, coloured state lines
 * and wrapped rules at the stored positions, then the widgets.
 */
package com.lannoto.insanitywithothers.client.screen;

import com.lannoto.insanitywithothers.common.Network.MimicMenuPackets;
import com.lannoto.insanitywithothers.common.Network.SanityNetwork;
import com.lannoto.insanitywithothers.common.entity.social.Loyalty;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * The hired worker's wages screen: loyalty state, pay-day (1/5/10) and
 * bonus (2/4/8) buttons, and the rules that apply to this kind of hire.
 */
public class LoyaltyScreen extends Screen
{
    /**
     * PANEL_MAXW caps the panel width; LINE is the starting line height, which init may lower to
     * as little as 9 to make the content fit.
     */
    private static final int PANEL_MAXW = 300, LINE = 11;

    private final MimicMenuPackets.OpenMenu data;

    /**
     * Init sets these y positions and render reads them, so render relies on init having run; line
     * is the fitted line height both methods share.
     */
    private int panelX, panelY, panelW, panelH, titleY, stateY, wageHeadY, bonusHeadY, rulesY, line = LINE;
    private List<FormattedCharSequence> ruleLines = List.of(), stateLines = List.of();

    public LoyaltyScreen(MimicMenuPackets.OpenMenu data)
    {
        super(Component.m_237115_("gui.insanitywithothers.wages.title"));
        this.data = data;
    }

    /** Total content height, given the button height, row gap, and line height (all fit to the panel). */
    private int needed(int bh, int gap, int line)
    {
        return 8 + line + stateLines.size() * line + 8        // title + state block
                + line + 4 + (bh + gap) + line + 4 + (bh + gap) + 6   // wages + bonus heads and rows
                + ruleLines.size() * line + 6 + bh + 10;      // rules + back button
    }

    @Override
    protected void m_7856_()
    {
        this.panelW = Math.min(PANEL_MAXW, this.f_96543_ - 20);
        // Both wraps must happen before the fit loop, because needed counts their lines; the width
        // panelW - 20 matches the 10-pixel inset on each side.
        this.ruleLines = this.wrapRules();
        this.stateLines = this.f_96547_.m_92923_(this.stateText(), this.panelW - 20);
        // Shrink the buttons, then the line height, until the content fits
        // the screen. panelH is the fitted result, never more than the
        // screen, so the last button always lands on the panel.
        int gap = 4, bh = 20;
        line = LINE;
        // bh appears three times in needed, so each button step cuts 6 pixels. For example, needed
        // 190 on a 200-high screen (limit 180) becomes 184, then 178 at bh 16, which fits. Line
        // height only shrinks once the buttons reach 14, and the loop stops when both floors are
        // reached.
        while (this.needed(bh, gap, line) > this.f_96544_ - 20 && (bh > 14 || line > 9))
        {
            if (bh > 14) bh -= 2;
            else line--;
        }
        // If even the smallest sizes don't fit, the panel is clamped to the screen and the back
        // button is later clamped inside it.
        this.panelH = Math.min(this.needed(bh, gap, line), this.f_96544_ - 20);
        this.panelX = (this.f_96543_ - this.panelW) / 2;
        this.panelY = Math.max(4, (this.f_96544_ - this.panelH) / 2);
        // The three buttons in a row share the inner width minus two gaps; a 300-wide panel gives
        // w 280 and third (280 - 8) / 3 = 90.
        int x = this.panelX + 10, w = this.panelW - 20, third = (w - 2 * gap) / 3;
        int y;

        this.titleY = this.panelY + 8;
        this.stateY = this.titleY + line;
        y = this.stateY + this.stateLines.size() * line + 8;
        this.wageHeadY = y; y += line + 4;

        int[] batch = {1, 5, 10};
        for (int i = 0; i < batch.length; i++)
        {
            int days = batch[i];
            // The pay_days and bonus keys are in IwoButton's key table, so these buttons get the
            // gold coin look without an explicit look.
            Button pay = this.m_142416_(IwoButton.builder(
                            Component.m_237110_("gui.insanitywithothers.hire.pay_days", days, data.hireCost * days),
                            b -> this.send(MimicMenuPackets.Action.HIRE, days))
                    .bounds(x + i * (third + gap), y, third, bh)
                    .tooltip(Tooltip.m_257550_(Component.m_237110_("gui.insanitywithothers.hire.pay_tip", data.hireCost)))
                    .build());
            // Pay buttons are disabled for a hire who works free.
            pay.f_93623_ = !data.worksFree;
        }
        y += bh + gap; this.bonusHeadY = y; y += line + 4;

        int[] multiples = {2, 4, 8};
        for (int i = 0; i < multiples.length; i++)
        {
            int mult = multiples[i];
            Button bonus = this.m_142416_(IwoButton.builder(
                            Component.m_237110_("gui.insanitywithothers.hire.bonus", data.hireCost * mult, Loyalty.bonusGain(mult)),
                            b -> this.send(MimicMenuPackets.Action.BONUS, mult))
                    .bounds(x + i * (third + gap), y, third, bh)
                    .tooltip(Tooltip.m_257550_(Component.m_237110_("gui.insanitywithothers.hire.bonus_tip", 3)))
                    .build());
            // Bonuses are disabled once loyalty reaches 95.
            bonus.f_93623_ = data.loyalty < 95;
        }
        // The extra 6 matches the +6 after the bonus row in needed.
        y += bh + gap + 6;
        this.rulesY = y; y += this.ruleLines.size() * line + 6;

        // Back to the hire screen.
        this.m_142416_(IwoButton.builder(Component.m_237115_("gui.insanitywithothers.mimic_hire_screen.3"),
                b -> Minecraft.m_91087_().m_91152_(new MimicHireScreen(this.data)))
                .bounds(x, Math.min(y, this.panelY + this.panelH - bh - 4), w, bh).build());
    }

    private void send(MimicMenuPackets.Action action, int arg)
    {
        // Sends only the entity id, action and count; nothing in this screen's data changes here.
        SanityNetwork.CHANNEL.sendToServer(new MimicMenuPackets.DoAction(data.entityId, action, arg, ""));
    }

    /** The state line: loyalty, its mood word, and how their time is held. */
    private Component stateText()
    {
        // Fills the state line with the loyalty number, the translated mood word from
        // Loyalty.moodKey, and either the free-wage text or the days already paid.
        return Component.m_237110_("gui.insanitywithothers.hire.state", data.loyalty,
                I18n.m_118938_(Loyalty.moodKey(data.loyalty)),
                data.worksFree
                        ? I18n.m_118938_("gui.insanitywithothers.squad.wage_free")
                        : I18n.m_118938_("gui.insanitywithothers.squad.wage_days", data.daysPaid));
    }

    /** The rule lines for this hire's employment style. */
    private String[] rulesFor()
    {
        // worksFree is checked before isMercenary, so a free hire gets the devoted rules even if
        // it is also a mercenary; the numbers are filled into the translated text.
        if (data.worksFree)
            return new String[]{
                    I18n.m_118938_("gui.insanitywithothers.wages.rule_devoted"),
                    I18n.m_118938_("gui.insanitywithothers.wages.rule_devotion_ends", 50),
                    I18n.m_118938_("gui.insanitywithothers.wages.rule_bed"),
                    I18n.m_118938_("gui.insanitywithothers.wages.rule_gift", 10),
                    I18n.m_118938_("gui.insanitywithothers.wages.rule_free_sour"),
                    I18n.m_118938_("gui.insanitywithothers.wages.rule_night", 8),
                    I18n.m_118938_("gui.insanitywithothers.wages.rule_hit", 2)};
        if (data.isMercenary)
            return new String[]{
                    I18n.m_118938_("gui.insanitywithothers.wages.rule_paid"),
                    I18n.m_118938_("gui.insanitywithothers.wages.rule_ahead", 3),
                    I18n.m_118938_("gui.insanitywithothers.wages.rule_merc_coin"),
                    I18n.m_118938_("gui.insanitywithothers.wages.rule_merc_rate"),
                    I18n.m_118938_("gui.insanitywithothers.wages.rule_merc_unpaid"),
                    I18n.m_118938_("gui.insanitywithothers.wages.rule_night", 8),
                    I18n.m_118938_("gui.insanitywithothers.wages.rule_hit", 2)};
        return new String[]{
                I18n.m_118938_("gui.insanitywithothers.wages.rule_paid"),
                I18n.m_118938_("gui.insanitywithothers.wages.rule_ahead", 3),
                I18n.m_118938_("gui.insanitywithothers.wages.rule_bed"),
                I18n.m_118938_("gui.insanitywithothers.wages.rule_gift", 10),
                I18n.m_118938_("gui.insanitywithothers.wages.rule_unpaid"),
                I18n.m_118938_("gui.insanitywithothers.wages.rule_night", 8),
                I18n.m_118938_("gui.insanitywithothers.wages.rule_hit", 2)};
    }

    /**
     * Each rule is wrapped on its own, so a rule's wrapped lines never run into the next rule.
     */
    private List<FormattedCharSequence> wrapRules()
    {
        List<FormattedCharSequence> out = new ArrayList<>();
        for (String rule : this.rulesFor())
            out.addAll(this.f_96547_.m_92923_(Component.m_237113_(rule), this.panelW - 20));
        return out;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick)
    {
        // The background goes first and the panel over it, so all the text below lands on the
        // panel face.
        this.m_280273_(graphics);
        com.lannoto.insanitywithothers.client.screen.IwoPanel.draw(graphics, this.panelX, this.panelY, this.panelW, this.panelH);

        int centreX = this.panelX + this.panelW / 2;
        graphics.m_280137_(this.f_96547_,
                I18n.m_118938_("gui.insanitywithothers.wages.title_named", data.name),
                centreX, this.titleY, 0xFFD700);

        // Loyalty of 55 or more is blue, 30 to 54 gold, and below 30 red; a loyalty of 40 draws
        // gold.
        int stateColour = data.loyalty >= 55 ? 0xFF3F7FA1 : data.loyalty >= 30 ? 0xFFC9A227 : 0xFFB33A3A;
        for (int i = 0; i < this.stateLines.size(); i++)
        {
            FormattedCharSequence sentence = this.stateLines.get(i);
            graphics.m_280649_(this.f_96547_, sentence,
                    centreX - this.f_96547_.m_92724_(sentence) / 2, this.stateY + i * line, stateColour, false);
        }

        // The heading switches to the no-wage key for free hires but is still given hireCost as
        // its argument.
        graphics.m_280614_(this.f_96547_,
                Component.m_237110_(data.worksFree
                        ? "gui.insanitywithothers.wages.no_wage"
                        : "gui.insanitywithothers.wages.wage_head", data.hireCost),
                this.panelX + 10, this.wageHeadY, 0xFFAAAAAA, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("gui.insanitywithothers.wages.bonus_head"),
                this.panelX + 10, this.bonusHeadY, 0xFFAAAAAA, false);

        // A one-pixel translucent divider placed 5 pixels above the first rule line.
        graphics.m_280509_(this.panelX + 8, this.rulesY - 5, this.panelX + this.panelW - 8, this.rulesY - 4, 0x40FFFFFF);
        for (int i = 0; i < this.ruleLines.size(); i++)
            graphics.m_280649_(this.f_96547_, this.ruleLines.get(i), this.panelX + 10, this.rulesY + i * line, 0xFF909090, false);

        // Called last so the buttons draw over the panel and text.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Returning false keeps the game running while this screen is open.
     */
    @Override
    public boolean m_7043_() { return false; }
}
