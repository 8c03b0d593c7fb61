/*
 * A client-side Minecraft menu for dealing with one mimic, built from a single OpenMenu packet
 * that holds the data shown and sent back. Each time the screen initialises, it picks the button
 * specs for the active tab, sizes the panel to fit the window, and adds the tab row, the action
 * buttons and the footer. The positions it computes are stored in fields that render reads to draw
 * the panel, the sanity brain, the relationship line and the rules. Buttons either send a packet
 * over SanityNetwork keyed by the mimic's entity id or open another screen. Closing the menu
 * always tells the server first.
 */
package com.lannoto.insanitywithothers.client.screen;

import com.lannoto.insanitywithothers.common.Network.BardPackets;
import com.lannoto.insanitywithothers.common.Network.ClassPackets;
import com.lannoto.insanitywithothers.common.Network.HealerPackets;
import com.lannoto.insanitywithothers.common.Network.KitPackets;
import com.lannoto.insanitywithothers.common.Network.MimicMenuPackets;
import com.lannoto.insanitywithothers.common.Network.QuestPackets;
import com.lannoto.insanitywithothers.common.Network.SanityNetwork;
import com.lannoto.insanitywithothers.common.entity.social.LangText;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Screen that never pauses the game. Picking a tab rebuilds every widget through init, so the
 * layout and button set always match the current tab.
 */
public class MimicMenuScreen extends Screen {

    /**
     * Snapshot of the mimic and of the player's standing with it. Every tab builder, click handler
     * and render reads it.
     */
    private final MimicMenuPackets.OpenMenu data;
    private enum Tab {CHAT, COMMERCE, MISSIONS, CONTRACT}
    /**
     * Survives widget rebuilds because only the tab buttons change it; a new screen always starts
     * on the chat tab.
     */
    private Tab tab = Tab.CHAT;

    public MimicMenuScreen(MimicMenuPackets.OpenMenu data) {
        // The title is the mimic's name as a literal component, not a translation key.
        super(Component.m_237113_(data.name));
        this.data = data;
    }

    /**
     * Replaces whatever screen is open with a fresh menu for this data.
     */
    public static void open(MimicMenuPackets.OpenMenu data) {
        Minecraft.m_91087_().m_91152_(new MimicMenuScreen(data));
    }

    /** One button on the menu: label, action, and whether it's clickable.
     *  {@code wide} spans the full panel width; {@code look} drives the theme. */
    private record Spec(String label, Button.OnPress onPress, boolean enabled,
                        boolean wide, IwoButton.Look look) {
        /**
         * Short form: a half-width button with the PLAIN look.
         */
        Spec(String label, Button.OnPress onPress, boolean enabled) {
            this(label, onPress, enabled, false);
        }
        Spec(String label, Button.OnPress onPress, boolean enabled, boolean wide) {
            this(label, onPress, enabled, wide, IwoButton.Look.PLAIN);
        }
        /**
         * Records are immutable, so this returns a copy with only the look changed; the builders
         * chain it after the constructor.
         */
        Spec as(IwoButton.Look look) { return new Spec(label, onPress, enabled, wide, look); }
    }

    // ---- layout constants ----
    private static final int PANEL_MAXW = 340;
    /**
     * Height of the title strip; needed() and init both start their vertical layout below it.
     */
    private static final int STRIP_H = 22;
    private static final int LINE = 11;

    // IWO panel palette
    private static final int C_STRIP = 0xE01A1A22;
    /**
     * ARGB colours: a mostly opaque dark strip and a faint white for the divider rules.
     */
    private static final int C_RULE  = 0x40FFFFFF;

    // computed in init, used in render
    private int panelX, panelY, panelW, panelH;
    /**
     * Written by init and read by render; render relies on init having run first.
     */
    private int nameY, brainX, brainY, relationshipY, ruleY, footerRuleY;

    /** rows needed to lay out {@code specs} at {@code cols} per row (wide = own row). */
    private static int rowsFor(List<Spec> specs, int cols) {
        // Counts rows the same way the button loop in init places them, so the footer lands under
        // the last row. Example with cols 2 and specs [normal, normal, wide, normal]: the first
        // two fill row 1; the wide one takes row 2; the last starts row 3, so the result is 3.
        int col = 0, rows = 0;
        for (Spec s : specs) {
            if (s.wide()) {
                if (col > 0) { rows++; col = 0; }
                rows++;
            } else if (++col >= cols) {
                rows++;
                col = 0;
            }
        }
        // A partly filled last row still counts as one row.
        return rows + (col > 0 ? 1 : 0);
    }

    /** total panel height needed for a layout (uses control height bh + gap g). */
    private static int needed(int bh, int gap, int tabRows, int tabH, int rows) {
        // The fixed header adds up to 59 (22+4+16+11+2+4), the same offset init gives the first
        // tab row. Example with bh 18, gap 4, one tab row of height 18 and 5 action rows: 59 + 26
        // + 110 + 40 = 235.
        return STRIP_H + 4 + 16 + LINE + 2 + 4   // title strip, brain row, relationship line, rule
                + tabRows * (tabH + gap) + 4   // tab row(s)
                + rows * (bh + gap)            // action rows
                + 12 + bh + 10;                // footer rule + footer row + bottom pad
    }

    @Override
    protected void m_7856_() {
        // Builds the spec list first because the row count drives the panel height.
        List<Spec> specs = switch (tab) {
            case CHAT -> chatSpecs();
            case COMMERCE -> commerceSpecs();
            case MISSIONS -> missionSpecs();
            case CONTRACT -> contractSpecs();
        };
        // clamp to the physical window BEFORE laying out, so narrow screens
        // never push the last button off-screen (it wraps instead).
        panelW = Math.min(PANEL_MAXW, f_96543_ - 20);
        // Inner width leaves a 10-pixel margin on each side. A 300-wide window gives panelW 280
        // and inner 260.
        int inner = panelW - 20;

        // 2-column grid whenever the panel can fit two readable columns;
        // full-width ("wide") buttons still get their own row at any size.
        int gap = 4;
        // With inner 260: two columns, bw = (260 - 4) / 2 = 128.
        int cols = inner >= 200 ? 2 : 1;
        int bw = (inner - gap * (cols - 1)) / cols;
        int rows = rowsFor(specs, cols);

        // tabs: 4-up when the inner width allows (>= 260), otherwise
        // 2 rows of 2 so the labels aren't truncated.
        int tabRows = inner >= 260 ? 1 : 2;
        // With inner 260: one row of four, tabW = (260 - 12) / 4 = 62. With inner 200: two rows of
        // two, tabW = (200 - 4) / 2 = 98.
        int tabsPerRow = 4 / tabRows;                       // 4 for 1 row, 2 for 2 rows
        int tabW = (inner - gap * (tabsPerRow - 1)) / tabsPerRow;
        // ROW is the action-button height and BTN_H the tab and footer height. They always shrink
        // together, so they stay equal.
        int ROW = 18, BTN_H = 18;

        // shrink the button/tab row height before clamping the PANEL to the
        // screen, so a tiny GUI scale can't leave the footer off the bottom edge.
        while (ROW > 14 && needed(ROW, gap, tabRows, BTN_H, rows) > f_96544_ - 20) {
            // Steps down 18, 16, 14 and stops at 14. If even 14 doesn't fit, the panel height is
            // clamped below instead.
            ROW -= 2;
            BTN_H -= 2;
        }
        // The panel can end up shorter than its content on very small windows; footY below keeps
        // the footer inside it.
        panelH = Math.min(needed(ROW, gap, tabRows, BTN_H, rows), f_96544_ - 20);
        panelX = (f_96543_ - panelW) / 2;
        // Centred vertically but never closer than 4 pixels to the top.
        panelY = Math.max(4, (f_96544_ - panelH) / 2);

        int x = panelX + 10;
        nameY = panelY + 7;
        brainX = x;
        brainY = panelY + STRIP_H + 4;
        relationshipY = brainY + 16;
        ruleY = relationshipY + LINE + 2;
        // ty is panelY + 59, matching the header term in needed().
        int ty = ruleY + 4;

        // ---- tabs ----
        Tab[] all = {Tab.CHAT, Tab.COMMERCE, Tab.MISSIONS, Tab.CONTRACT};
        String[] labels = {
                I18n.m_118938_("gui.insanitywithothers.menu.tab_chat"),
                I18n.m_118938_("gui.insanitywithothers.menu.tab_trade"),
                I18n.m_118938_("gui.insanitywithothers.menu.tab_quests"),
                I18n.m_118938_("gui.insanitywithothers.menu.tab_contract")};
        for (int i = 0; i < all.length; i++) {
            // Fills tabs left to right, then wraps. With two per row, CONTRACT (i = 3) lands at
            // col 1, row 1.
            int col = i % tabsPerRow, row = i / tabsPerRow;
            this.m_142416_(tabButton(labels[i], all[i],
                    x + col * (tabW + gap), ty + row * (BTN_H + gap), tabW, BTN_H));
        }
        // The extra gap separates the tabs from the first action row.
        int y = ty + tabRows * (BTN_H + gap) + gap;

        // ---- action rows for the active tab ----
        int col = 0, r = 0;
        for (Spec s : specs) {
            // a full-width button always gets its own row — wrap any half-filled row first
            if (s.wide() && col > 0) { col = 0; r++; }
            // Wide buttons always start at col 0, so their x is the left margin and their width
            // spans the whole inner area.
            int thisW = s.wide() ? inner : bw;
            Button b = IwoButton.builder(Component.m_237113_(s.label), s.onPress())
                    .look(s.look())
                    .bounds(x + col * (bw + gap), y + r * (ROW + gap), thisW, ROW)
                    .build();
            // Inactive buttons draw greyed out and ignore clicks; this is how the unavailable and
            // info-only specs are shown.
            b.f_93623_ = s.enabled();
            this.m_142416_(b);
            if (s.wide()) { col = 0; r++; continue; }   // a wide button is its own row
            if (++col >= cols) { col = 0; r++; }
        }
        // Moves past all counted action rows, then 6 pixels to the footer rule and 6 more to the
        // footer buttons, the 12 in needed().
        y += rows * (ROW + gap) + 6;
        footerRuleY = y;
        y += 6;

        // ---- footer: close + guide ----
        int guideW = Math.min(70, inner / 3);
        int leaveW = inner - guideW - gap;
        // keep the footer row fully on-screen even if rounding/clamping ate the pad
        int footY = Math.min(y, panelY + panelH - BTN_H - 4);
        // The close button goes through the overridden onClose, so the server's CLOSE message is
        // sent.
        this.m_142416_(IwoButton.builder(
                        Component.m_237115_("gui.insanitywithothers.mimic_menu_screen.0"), b -> m_7379_())
                .bounds(x, footY, leaveW, BTN_H).build());
        this.m_142416_(IwoButton.builder(
                        Component.m_237115_("gui.insanitywithothers.guide.button"),
                        b -> GuideScreen.open(this))
                .bounds(x + leaveW + gap, footY, guideW, BTN_H).build());
    }

    private Button tabButton(String label, Tab which, int x, int y, int w, int h) {
        // Section-sign formatting codes: the active tab is bold yellow, the others grey.
        String txt = (tab == which ? "§e§l" : "§7") + label;
        // Switching sets the tab and rebuilds all widgets, which re-runs init with the new tab's
        // specs.
        Button b = IwoButton.builder(Component.m_237113_(txt),
                        btn -> { tab = which; this.m_232761_(); })
                .bounds(x, y, w, h).build();
        // The current tab's button is disabled, so it can't be clicked again.
        b.f_93623_ = (tab != which);
        return b;
    }

    // ---- tab contents ----

    private List<Spec> chatSpecs() {
        // All chat buttons act through the menu packet with no arguments, except the gift button,
        // which opens a screen.
        List<Spec> s = new ArrayList<>();
        s.add(new Spec("§e" + I18n.m_118938_("gui.insanitywithothers.menu.say_hello"),
                b -> send(MimicMenuPackets.Action.TALK, 0, ""), true).as(IwoButton.Look.TALK));

        s.add(new Spec("§f" + I18n.m_118938_("gui.insanitywithothers.menu.how_day"),
                b -> send(MimicMenuPackets.Action.HOW_DAY, 0, ""), true).as(IwoButton.Look.TALK));

        s.add(new Spec("§b" + I18n.m_118938_("gui.insanitywithothers.menu.deep_talk"),
                b -> send(MimicMenuPackets.Action.DEEP_TALK, 0, ""), true).as(IwoButton.Look.TALK));

        s.add(new Spec("§f" + I18n.m_118938_("gui.insanitywithothers.menu.tale"),
                b -> send(MimicMenuPackets.Action.TALE, 0, ""), true).as(IwoButton.Look.TALK));

        s.add(new Spec("§d" + I18n.m_118938_("gui.insanitywithothers.menu.compliment"),
                b -> send(MimicMenuPackets.Action.COMPLIMENT, 0, ""), true).as(IwoButton.Look.TALK));

        s.add(new Spec("§c" + I18n.m_118938_("gui.insanitywithothers.menu.insult"),
                b -> send(MimicMenuPackets.Action.INSULT, 0, ""), true).as(IwoButton.Look.DANGER));

        // learn what this mimic enjoys — greyed out when it can't be asked
        s.add(new Spec("§d" + I18n.m_118938_("gui.insanitywithothers.menu.ask_likes"),
                b -> send(MimicMenuPackets.Action.ASK_LIKES, 0, ""), data.canAskLikes).as(IwoButton.Look.TALK));

        // Opens the gift screen locally instead of sending a packet.
        s.add(new Spec("§a" + I18n.m_118938_("gui.insanitywithothers.menu.give_gift"),
                b -> openGift(), true).as(IwoButton.Look.GIFT));

        // a pending gift from the mimic goes first, opened straight from the button
        if (data.giftPending)
            s.add(0, new Spec("§a§l" + I18n.m_118938_("gui.insanitywithothers.menu.gift_pending"),
                b -> net.minecraft.client.Minecraft.m_91087_().m_91152_(new GiftOfferScreen(data)),
                true, true).as(IwoButton.Look.GIFT));

        // taste: set it first, then tell it to the mimic; once known the button sets it again
        if (!data.tasteSet)
            s.add(new Spec("§b" + I18n.m_118938_("gui.insanitywithothers.menu.set_taste"),
                    b -> send(MimicMenuPackets.Action.SET_TASTE, 0, ""), true));
        else if (!data.knowsMyTaste)
            s.add(new Spec("§b§l" + I18n.m_118938_("gui.insanitywithothers.menu.tell_taste"),
                    b -> send(MimicMenuPackets.Action.TELL_TASTE, 0, ""), true));
        else
            s.add(new Spec("§7" + I18n.m_118938_("gui.insanitywithothers.menu.taste_known"),
                    b -> send(MimicMenuPackets.Action.SET_TASTE, 0, ""), true));

        // The business button also closes the commerce tab; both lists end with it.
        s.add(new Spec("§6" + I18n.m_118938_("gui.insanitywithothers.menu.business"),
                b -> send(MimicMenuPackets.Action.BUSINESS, 0, ""), true).as(IwoButton.Look.TRADE));
        return s;
    }

    private List<Spec> commerceSpecs() {
        List<Spec> s = new ArrayList<>();
        // your own hired staff don't trade with you
        if (data.hired && data.ownedByMe) {
            s.add(new Spec("§8" + I18n.m_118938_("gui.insanitywithothers.menu.trade_own_staff"), b -> {}, false));
            s.add(new Spec("§6" + I18n.m_118938_("gui.insanitywithothers.menu.business"),
                    b -> send(MimicMenuPackets.Action.BUSINESS, 0, ""), true).as(IwoButton.Look.TRADE));
            return s;
        }
        // one Trade button — their own shop if they have one, otherwise ask the server
        s.add(new Spec("§a" + I18n.m_118938_("gui.insanitywithothers.menu.trade"),
            b -> {
                // hasShop decides locally: the trade screen opens at once; otherwise the server is
                // asked.
                if (data.hasShop) openTrade();
                else send(MimicMenuPackets.Action.ASK_TRADE, 0, "");
            }, true).as(IwoButton.Look.TRADE));

        // ── room rental: a full-width status line plus 1/3/7-night offers ──
        if (data.roomRent > 0) {
            String where = "";
            // Coordinates are shown only for the player's own room and a non-zero packed position.
            // BlockPos.of unpacks the long into x, y and z.
            if (data.roomIsMine && data.roomPos != 0L) {
                BlockPos bp = BlockPos.m_122022_(data.roomPos);
                where = " §7@ " + bp.m_123341_() + ", " + bp.m_123342_() + ", " + bp.m_123343_();
            }
            // A disabled wide status line: the nights left when the room is the player's,
            // otherwise the nightly price.
            s.add(new Spec(data.roomIsMine
                    ? "§b§l" + I18n.m_118938_("gui.insanitywithothers.menu.room_yours", data.roomNightsLeft) + where
                    : "§b" + I18n.m_118938_("gui.insanitywithothers.menu.room_rent", data.roomRent),
                    b -> {}, false, true));
            // Each offer costs rent times nights. A rent of 5 gives prices of 5, 15 and 35. The
            // night count goes to the server as the int argument of RENT_ROOM.
            for (int n : new int[]{1, 3, 7}) {
                final int nights = n;
                s.add(new Spec("§e" + I18n.m_118938_("gui.insanitywithothers.menu.room_nights",
                        nights, data.roomRent * nights),
                        b -> send(MimicMenuPackets.Action.RENT_ROOM, nights, ""), true).as(IwoButton.Look.MONEY));
            }
        }

        s.add(new Spec("§6" + I18n.m_118938_("gui.insanitywithothers.menu.business"),
            b -> send(MimicMenuPackets.Action.BUSINESS, 0, ""), true).as(IwoButton.Look.TRADE));
        return s;
    }

    private List<Spec> missionSpecs() {
        List<Spec> s = new ArrayList<>();
        // hand finished errands in
        for (int i = 0; i < data.readyQuestIds.size(); i++) {
            final String id = data.readyQuestIds.get(i), title =
                    LangText.read(data.readyQuestTitles.get(i));
            s.add(new Spec("§a✔ " + I18n.m_118938_("gui.insanitywithothers.menu.hand_in", title),
                    b -> {
                        SanityNetwork.CHANNEL.sendToServer(
                                new QuestPackets.QuestAction(QuestPackets.Act.TURN_IN, data.entityId, id));
                        // Closing after hand-in also sends the CLOSE action through onClose.
                        m_7379_();
                    }, true).as(IwoButton.Look.GOOD));
        }
        // Errands can't be asked of the player's own hired staff; a disabled note replaces the
        // request button.
        if (data.hired && data.ownedByMe) {
            s.add(new Spec("§8" + I18n.m_118938_("gui.insanitywithothers.menu.no_errands"), b -> {}, false));
        } else {
            s.add(new Spec("§d" + I18n.m_118938_("gui.insanitywithothers.menu.ask_quest"),
                b -> requestQuest(), true));
        }
        return s;
    }

    private List<Spec> contractSpecs() {
        List<Spec> s = new ArrayList<>();
        // Three cases: not hired, hired by this player, or hired by someone else, which only shows
        // a disabled note.
        if (!data.hired) {
            // the leader can't be hired — shown disabled with the reason
            if (MimicRole.LEADER.titleKey().equals(data.roleName)) {
                s.add(new Spec("§8" + I18n.m_118938_("gui.insanitywithothers.menu.hire_leader"), b -> {}, false));
            } else {
                // Free workers get the YES look and the hire-free label; others show hireCost with
                // the MONEY look. Hiring closes the menu.
                s.add(new Spec(data.worksFree
                      ? "§d" + I18n.m_118938_("gui.insanitywithothers.menu.hire_free")
                      : "§b" + I18n.m_118938_("gui.insanitywithothers.menu.hire_cost", data.hireCost),
                      b -> sendAndClose(MimicMenuPackets.Action.HIRE, 0, ""), true)
                      .as(data.worksFree ? IwoButton.Look.YES : IwoButton.Look.MONEY));
            }
            s.add(new Spec("§b" + I18n.m_118938_("gui.insanitywithothers.menu.ask_class"),
                b -> send(MimicMenuPackets.Action.ASK_CLASS, 0, ""), true));
        } else if (data.ownedByMe) {
            // opens the hire-management screen
            s.add(new Spec("§b" + I18n.m_118938_("gui.insanitywithothers.menu.orders"),
                    b -> openHireManage(), true).as(IwoButton.Look.ORDERS));

            // an explorer at level 25+ can be asked where they've scouted
            if (MimicRole.EXPLORER.titleKey().equals(data.roleName) && data.level >= 25) {
                s.add(new Spec("§b" + I18n.m_118938_("gui.insanitywithothers.menu.ask_scouted"),
                        b -> net.minecraft.client.Minecraft.m_91087_().m_91152_(
                                new ScoutAskScreen(data.entityId, data.name, data.level, this)),
                        true));
            }
            // Role buttons come between orders and kit, so their position in the grid depends on
            // the role.
            addRoleAbility(s);
            s.add(new Spec("§e" + I18n.m_118938_("gui.insanitywithothers.menu.show_kit"),
                b -> askKit(), true));
            s.add(new Spec("§c" + I18n.m_118938_("gui.insanitywithothers.menu.dismiss"),
                    b -> sendAndClose(MimicMenuPackets.Action.DISMISS, 0, ""), true)
                    .as(IwoButton.Look.NO));
        } else {
            s.add(new Spec("§8" + I18n.m_118938_("gui.insanitywithothers.menu.employed_elsewhere"),
                b -> {}, false));
        }
        return s;
    }

    // ---- the hired mimic's role ability (bard / scholar / healer request packets).
    //   A level too low for the scholar or healer shows the button greyed out
    //   with the required level. ----
    private void addRoleAbility(List<Spec> s) {
        // At most one button is added; any other role adds none.
        String r = data.roleName;
        if (MimicRole.BARD.titleKey().equals(r)) {
            s.add(new Spec("§b" + I18n.m_118938_("gui.insanitywithothers.bard.button"),
                    b -> ask(new BardPackets.Ask(data.entityId)), true));
        } else if (MimicRole.SCHOLAR.titleKey().equals(r)) {
            // Scholar needs level 10. Below that the label turns dark grey, gains the needed
            // level, and the button is disabled.
            int need = 10;
            boolean can = data.level >= need;
            s.add(new Spec((can ? "§b" : "§8") + I18n.m_118938_("gui.insanitywithothers.teach.button")
                    + (can ? "" : " " + I18n.m_118938_("gui.insanitywithothers.menu.needs_level", need)),
                    b -> ask(new ClassPackets.Ask(data.entityId)), can));
        } else if (MimicRole.HEALER.titleKey().equals(r)) {
            // Same pattern as the scholar, with a threshold of 50.
            int need = 50;
            boolean can = data.level >= need;
            s.add(new Spec((can ? "§b" : "§8") + I18n.m_118938_("gui.insanitywithothers.healer.button")
                    + (can ? "" : " " + I18n.m_118938_("gui.insanitywithothers.menu.needs_level", need)),
                    b -> ask(new HealerPackets.Ask(data.entityId)), can));
        }
    }

    /**
     * Sends a role-specific request packet as is; these skip DoAction and the menu stays open.
     */
    private void ask(Object pkt) {
        SanityNetwork.CHANNEL.sendToServer(pkt);
    }

    /** Ask the hired mimic to show you what's in its pack. */
    private void askKit() {
        SanityNetwork.CHANNEL
                .sendToServer(new KitPackets.Ask(data.entityId));
    }

    private void openGift() {
        net.minecraft.client.Minecraft.m_91087_().m_91152_(new MimicGiftScreen(data));
    }

    // ---- render ----

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Background first, then the panel, text and rules; widgets are drawn last by super.render
        // so they sit on top.
        this.m_280273_(g);

        // IWO panel + title strip
        IwoPanel.draw(g, panelX, panelY, panelW, panelH);
        IwoPanel.strip(g, panelX, panelY, panelW, STRIP_H, C_STRIP);
        g.m_280137_(this.f_96547_,
                I18n.m_118938_("gui.insanitywithothers.mimic_menu_screen.text0", data.name),
                panelX + panelW / 2, nameY, 0xFFFFFF);

        // ---- brain icon + sanity ----
        ResourceLocation brain = brainTexture(data.sanity);
        final int BRAIN_FRAMES = 20;
        // The frame advances every 80 ms and loops after 20 frames (1.6 s). At 1000 ms, 1000/80 =
        // 12, so v = 192.
        int brainFrame = (int)((Util.m_137550_() / 80L) % BRAIN_FRAMES);
        // Reads a 16×16 region from a texture treated as 16 wide and 320 tall, the 20 stacked
        // frames.
        g.m_280163_(brain, brainX, brainY, 0f, brainFrame * 16, 16, 16, 16, 320);
        g.m_280488_(this.f_96547_,
                sanityLabel(data.sanity) + " §7" + String.format("%.1f", data.sanity),
                brainX + 20, brainY + 4, sanityColor(data.sanity));

        // ---- relationship on its own line ----
        String rel = data.relationship >= 15 ? "§a" + I18n.m_118938_("gui.insanitywithothers.menu.rel_friendly") :
                data.relationship <= -15 ? "§c" + I18n.m_118938_("gui.insanitywithothers.menu.rel_wary") : "§7" + I18n.m_118938_("gui.insanitywithothers.menu.rel_neutral");
        // The angry and inverted-sanity tags append to the base word, so both can show at once.
        if (data.angry)
            rel += " §4§l" + I18n.m_118938_("gui.insanitywithothers.menu.rel_angry");
        if (data.invertedSanity)
            rel += " §5" + I18n.m_118938_("gui.insanitywithothers.mimic_menu_screen.text1");
        g.m_280056_(this.f_96547_, rel, brainX, relationshipY, 0xFFFFFF, false);

        // ---- thin rules ----
        g.m_280509_(panelX + 8, ruleY,       panelX + panelW - 8, ruleY + 1,       C_RULE);
        g.m_280509_(panelX + 8, footerRuleY, panelX + panelW - 8, footerRuleY + 1, C_RULE);

        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    // ---- commands ----

    // ask the server for an errand from this mimic, then close
    private void requestQuest() {
        // The errand request carries no quest id, only the mimic's entity id.
        SanityNetwork.CHANNEL.sendToServer(
                new QuestPackets.QuestAction(
                        QuestPackets.Act.REQUEST_FROM_MIMIC,
                        data.entityId, ""));
        m_7379_();
    }

    private void openTrade() {
        Minecraft.m_91087_().m_91152_(new MimicTradeScreen(data));
    }

    /** The dedicated hire-management screen. */
    private void openHireManage() {
        Minecraft.m_91087_().m_91152_(new MimicHireScreen(data));
    }

    /**
     * Every menu action goes through DoAction with the mimic's entity id. Only room rental uses
     * the int argument, and the string argument is empty in every call here.
     */
    private void send(MimicMenuPackets.Action action, int arg, String strArg) {
        SanityNetwork.CHANNEL.sendToServer(
                new MimicMenuPackets.DoAction(data.entityId, action, arg, strArg));
    }

    /**
     * Sends first, then closes, so the server receives the action before the CLOSE that onClose
     * sends.
     */
    private void sendAndClose(MimicMenuPackets.Action action, int arg, String strArg) {
        send(action, arg, strArg);
        m_7379_();
    }

    // looking at someone shouldn't pause the world under you
    @Override
    public boolean m_7043_() { return false; }

    @Override
    public void m_7379_() {
        send(MimicMenuPackets.Action.CLOSE, 0, "");   // tell the server the menu closed
        super.m_7379_();
    }

    // ---- sanity helpers ----

    // sanity ladder icons (20-frame strips of 16px)
    private static final ResourceLocation T_SANE    = new ResourceLocation("insanitywithothers", "textures/hud/sane.png");
    private static final ResourceLocation T_MEDIUM  = new ResourceLocation("insanitywithothers", "textures/hud/sanity_medium.png");
    private static final ResourceLocation T_LOW     = new ResourceLocation("insanitywithothers", "textures/hud/sanity_low.png");
    private static final ResourceLocation T_ALMOST  = new ResourceLocation("insanitywithothers", "textures/hud/sanity_almost_crazy.png");
    private static final ResourceLocation T_CRAZY   = new ResourceLocation("insanitywithothers", "textures/hud/sanity_broken.png");

    /**
     * Thresholds of 80/60/40/20 are inclusive at the lower end and shared with sanityLabel and
     * sanityColor; changing one means changing all three. Example: 59.9 gives the low icon, the
     * disturbed label and orange.
     */
    private ResourceLocation brainTexture(float s) {
        if (s >= 80f) return T_SANE;
        if (s >= 60f) return T_MEDIUM;
        if (s >= 40f) return T_LOW;
        if (s >= 20f) return T_ALMOST;
        return T_CRAZY;
    }

    private String sanityLabel(float s) {
        if (s >= 80f) return "§a" + I18n.m_118938_("gui.insanitywithothers.menu.sanity_sane");
        if (s >= 60f) return "§e" + I18n.m_118938_("gui.insanitywithothers.menu.sanity_uneasy");
        if (s >= 40f) return "§6" + I18n.m_118938_("gui.insanitywithothers.menu.sanity_disturbed");
        if (s >= 20f) return "§c" + I18n.m_118938_("gui.insanitywithothers.menu.sanity_unhinged");
        return "§4" + I18n.m_118938_("gui.insanitywithothers.menu.sanity_insane");
    }

    /**
     * Colours are RGB with no alpha and match the section-sign code used in sanityLabel for each
     * band.
     */
    private int sanityColor(float s) {
        if (s >= 80f) return 0x55FF55;
        if (s >= 60f) return 0xFFFF55;
        if (s >= 40f) return 0xFFAA00;
        if (s >= 20f) return 0xFF5555;
        return 0xAA0000;
    }
}
