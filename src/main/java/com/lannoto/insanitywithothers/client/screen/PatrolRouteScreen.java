/*
 * Edits a patrol route on the client from the values in a WandZonePackets.OpenEditor packet. open
 * reuses a route screen already showing by swapping its data and rebuilding widgets, otherwise it
 * shows a new one. Every editing button only sends an Adjust packet naming a Face; the screen
 * never changes its own data and shows a change once the server's next OpenEditor reaches open.
 * m_7856_ lays out a marking toggle, space for the point list, undo and clear, a loop toggle, a
 * width row and a back/close footer, storing listY and listRows for m_88315_ to draw the list.
 */
package com.lannoto.insanitywithothers.client.screen;

import com.lannoto.insanitywithothers.common.Network.SanityNetwork;
import com.lannoto.insanitywithothers.common.Network.WandZonePackets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class PatrolRouteScreen extends Screen {

    private static final int PANEL_MAXW = 300;

    /**
     * Not final, because open replaces it on a screen already showing.
     */
    private WandZonePackets.OpenEditor data;
    private int panelX, panelY, panelW, panelH;
    private int listY, listRows;

    private PatrolRouteScreen(WandZonePackets.OpenEditor data) {
        super(Component.m_237115_("gui.insanitywithothers.patrol_route.title"));
        this.data = data;
    }

    /** Opens fresh, or — when the route editor is already open — keeps that
     *  screen and just rebuilds its widgets with the server's new data. */
    public static void open(WandZonePackets.OpenEditor data) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof PatrolRouteScreen existing) {
            // Data is replaced before the rebuild so the new widgets read the new values.
            existing.data = data;
            existing.m_232761_();
        } else {
            mc.m_91152_(new PatrolRouteScreen(data));
        }
    }

    private void send(WandZonePackets.Face face) {
        SanityNetwork.CHANNEL.sendToServer(new WandZonePackets.Adjust(face));
    }

    @Override
    protected void m_7856_() {
        int n = data.routePoints.size();
        panelW = Math.min(PANEL_MAXW, f_96543_ - 20);
        // Buttons shrink to 14 px on screens under 220 px tall; each row adds 4 px of spacing.
        int bh = f_96544_ < 220 ? 14 : 18;
        int row = bh + 4;
        // The panel is kept between 150 and 210 px tall, or taller where the screen has room for
        // every route point; the 150 minimum applies even on screens shorter than that.
        panelH = Math.min(Math.max(150, f_96544_ - 40),
                Math.max(210, 24 + 3 * row + Math.max(1, n) * 10 + 6 + 2 * bh + 12));
        // Example at height 480 with 3 points: bh 18, row 22, first bound 440, second max(210,
        // 174) = 210, so panelH is 210 and panelY 135.
        panelX = (f_96543_ - panelW) / 2;
        panelY = (f_96544_ - panelH) / 2;
        int x = panelX + 10, w = panelW - 20;
        int y = panelY + 24;

        m_142416_(IwoButton.builder(Component.m_237115_(data.markingRoute
                ? "gui.insanitywithothers.patrol_route.marking_on"
                : "gui.insanitywithothers.patrol_route.marking_off"),
                b -> send(WandZonePackets.Face.ROUTE_MARK_TOGGLE))
                .bounds(x, y, w, bh)
                .tooltip(Tooltip.m_257550_(Component.m_237115_("gui.insanitywithothers.patrol_route.marking_tip")))
                .build());
        y += row;

        // remember where the point list starts; it is drawn in render()
        listY = y;
        // Room for 10 px per route point, at least one line for the empty message, plus a 6 px
        // gap; only as many lines as fit above the back/close row are shown.
        int footY = panelY + panelH - bh - 8;
        // Continuing the example: listY 181, footY 319, (319 - 4 - 44 - 18 - 6 - 181) / 10 = 6
        // lines fit, so all 3 points get a line. With no points one line is still kept for the
        // empty message.
        listRows = Math.max(1, Math.min(Math.max(1, n), (footY - 4 - 2 * row - bh - 6 - listY) / 10));
        y += listRows * 10 + 6;

        Button undo = IwoButton.builder(Component.m_237115_("gui.insanitywithothers.patrol_route.undo"),
                b -> send(WandZonePackets.Face.ROUTE_DROP_LAST))
                .bounds(x, y, (w - 4) / 2, bh).build();
        // Undo and clear have f_93623_ set only while the route has points.
        undo.f_93623_ = n > 0;
        m_142416_(undo);
        Button clear = IwoButton.builder(Component.m_237115_("gui.insanitywithothers.patrol_route.clear"),
                b -> send(WandZonePackets.Face.ROUTE_CLEAR))
                .bounds(x + (w - 4) / 2 + 4, y, w - (w - 4) / 2 - 4, bh).build();
        clear.f_93623_ = n > 0;
        m_142416_(clear);
        y += row;

        m_142416_(IwoButton.builder(Component.m_237115_(data.routeLoops
                ? "gui.insanitywithothers.patrol_route.loop_on"
                : "gui.insanitywithothers.patrol_route.loop_off"),
                b -> send(WandZonePackets.Face.ROUTE_LOOP_TOGGLE))
                .bounds(x, y, w, bh)
                .tooltip(Tooltip.m_257550_(Component.m_237115_("gui.insanitywithothers.patrol_route.loop_tip")))
                .build());
        y += row;

        // The width row puts 24 px minus and plus buttons at the ends with a label between; the
        // label's action does nothing and its f_93623_ is false.
        int s = 24;
        Button minus = IwoButton.builder(Component.m_237113_("\u2212"),
                b -> send(WandZonePackets.Face.ROUTE_NARROWER))
                .bounds(x, y, s, bh).build();
        // Minus is only live above width 2 and plus only below 64; the server still decides the
        // new width.
        minus.f_93623_ = data.routeWidth > 2;
        m_142416_(minus);
        m_142416_(IwoButton.builder(
                        Component.m_237110_("gui.insanitywithothers.patrol_route.width", data.routeWidth),
                        b -> {})
                .bounds(x + s + 4, y, w - 2 * (s + 4), bh)
                .tooltip(Tooltip.m_257550_(Component.m_237115_("gui.insanitywithothers.patrol_route.width_tip")))
                .build()).f_93623_ = false;
        Button plus = IwoButton.builder(Component.m_237113_("+"),
                b -> send(WandZonePackets.Face.ROUTE_WIDER))
                .bounds(x + w - s, y, s, bh).build();
        plus.f_93623_ = data.routeWidth < 64;
        m_142416_(plus);
        y += row;

        int fh = (w - 4) / 2;
        // Back hands the same data to WandZoneScreen.open.
        m_142416_(IwoButton.builder(Component.m_237115_("gui.insanitywithothers.wand_hub.back"),
                        b -> WandZoneScreen.open(data))
                .bounds(x, panelY + panelH - bh - 8, fh, bh).build());
        m_142416_(IwoButton.builder(Component.m_237115_("gui.insanitywithothers.wand_zone_screen.15"),
                        b -> m_7379_())
                .bounds(x + fh + 4, panelY + panelH - bh - 8, w - fh - 4, bh).build());
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        IwoPanel.draw(g, panelX, panelY, panelW, panelH);
        int cx = panelX + panelW / 2;
        // The header is given the point count and the number 8.
        g.m_280653_(f_96547_, Component.m_237110_(
                "gui.insanitywithothers.patrol_route.header", data.routePoints.size(), 8),
                cx, panelY + 8, 0xFFFFFF);

        if (data.routePoints.isEmpty()) {
            g.m_280614_(f_96547_, Component.m_237115_("gui.insanitywithothers.patrol_route.empty"),
                    panelX + 12, listY, 0xAAAAAA, false);
        } else {
            // Points beyond listRows are not drawn; labels count from 1 and show the point's three
            // values.
            for (int i = 0; i < Math.min(data.routePoints.size(), listRows); i++) {
                int[] p = data.routePoints.get(i);
                g.m_280614_(f_96547_, Component.m_237110_("gui.insanitywithothers.patrol_route.point",
                                i + 1, p[0], p[1], p[2]),
                        panelX + 12, listY + i * 10, i == 0 ? 0xFFD700 : 0xCCCCCC, false);
            }
        }
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() { return false; }
}
