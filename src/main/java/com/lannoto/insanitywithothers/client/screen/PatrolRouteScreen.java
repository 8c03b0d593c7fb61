package com.lannoto.insanitywithothers.client.screen;

import com.lannoto.insanitywithothers.common.Network.SanityNetwork;
import com.lannoto.insanitywithothers.common.Network.WandZonePackets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Editor for the wand's patrol route. Every control only sends a request to the server.
 */
public class PatrolRouteScreen extends Screen {

    private static final int PANEL_MAXW = 300;

    private WandZonePackets.OpenEditor data;
    private int panelX, panelY, panelW, panelH;
    private int listY;

    private PatrolRouteScreen(WandZonePackets.OpenEditor data) {
        super(Component.translatable("gui.insanitywithothers.patrol_route.title"));
        this.data = data;
    }

    /** Opens fresh, or — when the route editor is already open — keeps that
     *  screen and just rebuilds its widgets with the server's new data. */
    public static void open(WandZonePackets.OpenEditor data) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen instanceof PatrolRouteScreen existing) {
            // data is not final so the open editor can take new server data in place;
            // rebuildWidgets() runs init() again so labels and enabled states follow it.
            existing.data = data;
            existing.rebuildWidgets();
        } else {
            mc.setScreen(new PatrolRouteScreen(data));
        }
    }

    private void send(WandZonePackets.Face face) {
        // Nothing changes locally. The screen shows new state only when fresh data arrives through
        // open().
        SanityNetwork.CHANNEL.sendToServer(new WandZonePackets.Adjust(face));
    }

    @Override
    protected void init() {
        int n = data.routePoints.size();
        panelW = Math.min(PANEL_MAXW, width - 20);
        // The panel is kept between 150 and 210 px tall; the 150 minimum applies even on screens
        // shorter than that.
        panelH = Math.min(Math.max(150, height - 40), 210);
        panelX = (width - panelW) / 2;
        panelY = (height - panelH) / 2;

        // Screens shorter than 220 px get 14 px buttons instead of 18.
        int bh = height < 220 ? 14 : 18;
        int row = bh + 4;
        int x = panelX + 10, w = panelW - 20;
        int y = panelY + 24;

        addRenderableWidget(IwoButton.builder(Component.translatable(data.markingRoute
                ? "gui.insanitywithothers.patrol_route.marking_on"
                : "gui.insanitywithothers.patrol_route.marking_off"),
                b -> send(WandZonePackets.Face.ROUTE_MARK_TOGGLE))
                .bounds(x, y, w, bh)
                .tooltip(Tooltip.create(Component.translatable("gui.insanitywithothers.patrol_route.marking_tip")))
                .build());
        y += row;

        // remember where the point list starts; it is drawn in render()
        listY = y;
        // Room for 10 px per route point, at least one line for the empty message, plus a 6 px
        // gap.
        y += Math.max(1, n) * 10 + 6;

        Button undo = IwoButton.builder(Component.translatable("gui.insanitywithothers.patrol_route.undo"),
                b -> send(WandZonePackets.Face.ROUTE_DROP_LAST))
                .bounds(x, y, (w - 4) / 2, bh).build();
        // Undo and clear do nothing without points, so they are disabled.
        undo.active = n > 0;
        addRenderableWidget(undo);
        Button clear = IwoButton.builder(Component.translatable("gui.insanitywithothers.patrol_route.clear"),
                b -> send(WandZonePackets.Face.ROUTE_CLEAR))
                .bounds(x + (w - 4) / 2 + 4, y, w - (w - 4) / 2 - 4, bh).build();
        clear.active = n > 0;
        addRenderableWidget(clear);
        y += row;

        addRenderableWidget(IwoButton.builder(Component.translatable(data.routeLoops
                ? "gui.insanitywithothers.patrol_route.loop_on"
                : "gui.insanitywithothers.patrol_route.loop_off"),
                b -> send(WandZonePackets.Face.ROUTE_LOOP_TOGGLE))
                .bounds(x, y, w, bh)
                .tooltip(Tooltip.create(Component.translatable("gui.insanitywithothers.patrol_route.loop_tip")))
                .build());
        y += row;

        int s = 24;
        Button minus = IwoButton.builder(Component.literal("\u2212"),
                b -> send(WandZonePackets.Face.ROUTE_NARROWER))
                .bounds(x, y, s, bh).build();
        // Narrowing stops at 2 and widening at 64. The middle button is inactive and only shows
        // the current width.
        minus.active = data.routeWidth > 2;
        addRenderableWidget(minus);
        addRenderableWidget(IwoButton.builder(
                        Component.translatable("gui.insanitywithothers.patrol_route.width", data.routeWidth),
                        b -> {})
                .bounds(x + s + 4, y, w - 2 * (s + 4), bh)
                .tooltip(Tooltip.create(Component.translatable("gui.insanitywithothers.patrol_route.width_tip")))
                .build()).active = false;
        Button plus = IwoButton.builder(Component.literal("+"),
                b -> send(WandZonePackets.Face.ROUTE_WIDER))
                .bounds(x + w - s, y, s, bh).build();
        plus.active = data.routeWidth < 64;
        addRenderableWidget(plus);
        y += row;

        int fh = (w - 4) / 2;
        addRenderableWidget(IwoButton.builder(Component.translatable("gui.insanitywithothers.wand_hub.back"),
                        b -> WandZoneScreen.open(data))
                .bounds(x, panelY + panelH - bh - 8, fh, bh).build());
        addRenderableWidget(IwoButton.builder(Component.translatable("gui.insanitywithothers.wand_zone_screen.15"),
                        b -> onClose())
                .bounds(x + fh + 4, panelY + panelH - bh - 8, w - fh - 4, bh).build());
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderBackground(g);
        IwoPanel.draw(g, panelX, panelY, panelW, panelH);
        int cx = panelX + panelW / 2;
        g.drawCenteredString(font, Component.translatable(
                "gui.insanitywithothers.patrol_route.header", data.routePoints.size(), 8),
                cx, panelY + 8, 0xFFFFFF);

        if (data.routePoints.isEmpty()) {
            g.drawString(font, Component.translatable("gui.insanitywithothers.patrol_route.empty"),
                    panelX + 12, listY, 0xAAAAAA, false);
        } else {
            for (int i = 0; i < data.routePoints.size(); i++) {
                int[] p = data.routePoints.get(i);
                g.drawString(font, Component.translatable("gui.insanitywithothers.patrol_route.point",
                                i + 1, p[0], p[1], p[2]),
                        panelX + 12, listY + i * 10, i == 0 ? 0xFFD700 : 0xCCCCCC, false);
            }
        }
        super.render(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
