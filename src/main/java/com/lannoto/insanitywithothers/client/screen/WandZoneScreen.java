/*
 * Client-side editor for the command wand's box selection: each face of the box gets shrink and
 * grow buttons, a searchable, paged list picks the worker the selection is assigned to, and one
 * mode-dependent row opens guard orders and the patrol route, the build preview, or the gather
 * filter. Everything shown comes from one OpenEditor packet, and button presses only send Adjust,
 * AssignWorker or request packets to the server. The open method swaps in the next packet and
 * rebuilds the same screen instance. Widget building first sizes the panel to the screen and
 * stores the frame and text positions in fields, and drawing then paints the panel and labels at
 * those positions beneath the widgets. Without a selection, a centred note with route, back and
 * close buttons replaces the editor.
 */
package com.lannoto.insanitywithothers.client.screen;

import com.lannoto.insanitywithothers.common.Network.BuildPreviewPackets;
import com.lannoto.insanitywithothers.common.Network.GuardOrderPackets;
import com.lannoto.insanitywithothers.common.Network.SanityNetwork;
import com.lannoto.insanitywithothers.common.Network.WandZonePackets;
import com.lannoto.insanitywithothers.common.item.MimicCommandWandItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * The zone editor: +/- pickers for each face of the selection, and a worker
 * picker that retargets the command without leaving the screen. Rebuilt from
 * every OpenEditor.
 */
public class WandZoneScreen extends Screen {
    /**
     * Upper bound on panel width; narrower screens get the screen width minus a 10-pixel margin on
     * each side.
     */
    private static final int PANEL_MAXW = 360;

    /**
     * Not final because open replaces it on an already-open screen before rebuilding.
     */
    private WandZonePackets.OpenEditor data;
    /**
     * Lives as long as the screen, so the search query, page and focus survive every rebuild
     * triggered by typing, paging or a fresh packet.
     */
    private final WorkerList list = new WorkerList();

    // Frame, computed in init so the chrome and the widgets can't disagree.
    private int panelX, panelY, panelW, panelH;
    // "No zone yet" screen.
    private List<FormattedCharSequence> noSelLines = List.of();
    private int noSelTitleY, noSelTextY, noSelW;
    // Where text goes so it never lands on a widget. 0 = not drawn.
    private final int[] axisY = new int[3];
    private int whoY;

    public WandZoneScreen(WandZonePackets.OpenEditor data) {
        super(Component.m_237115_("gui.insanitywithothers.wand_zone_screen.0"));
        this.data = data;
    }

    /** Show the editor, or rebuild it in place when it is already open. */
    public static void open(WandZonePackets.OpenEditor data) {
        // Reusing the open instance keeps its WorkerList state; creating a new screen would reset
        // the query and page on every server update.
        if (Minecraft.m_91087_().f_91080_ instanceof WandZoneScreen existing) {
            existing.data = data;
            existing.m_232761_();
        } else {
            Minecraft.m_91087_().m_91152_(new WandZoneScreen(data));
        }
    }

    /**
     * Only sends the request; the displayed bounds change only when a new OpenEditor arrives
     * through open.
     */
    private void send(WandZonePackets.Face face) {
        SanityNetwork.CHANNEL.sendToServer(new WandZonePackets.Adjust(face));
    }

    private void assign(int entityId) {
        SanityNetwork.CHANNEL.sendToServer(new WandZonePackets.AssignWorker(entityId));
    }

    /**
     * First worker flagged as assigned here, or -1 when none is; the guard-orders button is
     * disabled on -1.
     */
    private int assignedWorkerId() {
        for (WandZonePackets.OpenEditor.WorkerEntry w : data.workers) {
            if (w.assignedHere) return w.entityId;
        }
        return -1;
    }

    /**
     * Uses the first entry with this id and returns false for an id not in the packet.
     */
    private boolean isAssigned(int entityId) {
        for (WandZonePackets.OpenEditor.WorkerEntry w : data.workers) {
            if (w.entityId == entityId) return w.assignedHere;
        }
        return false;
    }

    /** Lowercased order name, or empty when there is none. */
    private static String orderLabel(String orderName) {
        return orderName == null ? "" : orderName.toLowerCase();
    }

    /** Pixels the panel needs at a given row height. */
    private static int needed(int bh, int workerRows, boolean paging) {
        // Worked example: bh 18 gives gap 1 and row 19, so four worker rows without paging need
        // 287 pixels, and with paging 328 (22 for the search box plus 19 for the pager).
        int gap = Math.max(1, bh / 10);
        int row = bh + gap;
        return bh + 6            // title
                + 26             // sub + blurb
                + 3 * (11 + row) // axis label + one button row, three axes
                + 6 + 12         // gap + "assign to" label
                + (paging ? 22 : 0) // search box
                + workerRows * row  // worker rows
                + (paging ? row : 0) // pager
                + 6 + row        // gap + mode button
                + bh + 10;       // back row + margin
    }

    @Override
    protected void m_7856_() {
        // With no selection there are no face buttons or worker list, so this branch builds its
        // own small layout and returns before the editor layout runs.
        if (!data.hasSelection) {
            // Centre the note and its buttons as one block.
            int cx = this.f_96543_ / 2;
            this.noSelW = Math.min(320, this.f_96543_ - 20);
            this.noSelLines = this.f_96547_.m_92923_(Component.m_237115_(
                    data.markingRoute
                            ? "gui.insanitywithothers.wand_zone_screen.marking_note"
                            : "gui.insanitywithothers.wand_zone_screen.text1"), noSelW);
            // While a route is being marked, only the marking note is shown and the second
            // paragraph is left out.
            var second = data.markingRoute ? List.<FormattedCharSequence>of()
                    : this.f_96547_.m_92923_(Component.m_237115_(
                            "gui.insanitywithothers.wand_zone_screen.text2"), noSelW);
            // The wrapped lines are copied into an ArrayList so the second paragraph can be
            // appended whatever list type the split returned.
            this.noSelLines = new java.util.ArrayList<>(noSelLines);
            this.noSelLines.addAll(second);

            int lineH = this.f_96547_.f_92710_ + 1;
            // Title line plus 4, the note lines, 8 of spacing, then two 20-pixel button rows with
            // 4 between them, so the block can be centred as one unit.
            int blockH = (lineH + 4) + noSelLines.size() * lineH + 8 + 20 + 4 + 20;
            // Clamped to 6 so a block taller than the screen starts near the top instead of at a
            // negative y.
            int top = Math.max(6, (this.f_96544_ - blockH) / 2);
            this.noSelTitleY = top;
            this.noSelTextY = top + lineH + 4;
            top += lineH + 4 + noSelLines.size() * lineH + 8;

            int bw = Math.min(200, this.f_96543_ - 20);
            this.m_142416_(IwoButton.builder(
                            Component.m_237110_("gui.insanitywithothers.patrol_route.open", data.routePoints.size()),
                            b -> PatrolRouteScreen.open(data))
                    .bounds(cx - bw / 2, top, bw, 20)
                    .tooltip(Tooltip.m_257550_(Component.m_237115_(
                            "gui.insanitywithothers.patrol_route.open_tip")))
                    .build());
            // Two buttons share bw with an 8-pixel gap, and the second takes any odd pixel; for bw
            // 200 both are 96 wide, the second starting 104 in.
            int halfB = (bw - 8) / 2;
            this.m_142416_(IwoButton.builder(
                            Component.m_237115_("gui.insanitywithothers.wand_hub.back"),
                            b -> WandHubScreen.open(data))
                    .bounds(cx - bw / 2, top + 24, halfB, 20)
                    .build());
            this.m_142416_(IwoButton.builder(
                            Component.m_237115_("gui.insanitywithothers.wand_zone_screen.1"),
                            b -> this.m_7379_())
                    .bounds(cx - bw / 2 + halfB + 8, top + 24, bw - halfB - 8, 20)
                    .build());
            return;
        }

        // The packet carries the wand mode as an ordinal, so it is compared against the enum's
        // ordinals.
        boolean guarding = data.wandMode == MimicCommandWandItem.Mode.GUARD.ordinal();
        boolean building = data.wandMode == MimicCommandWandItem.Mode.BUILD.ordinal();

        List<WorkerList.Row> all = new ArrayList<>();
        for (WandZonePackets.OpenEditor.WorkerEntry w : data.workers) {
            all.add(new WorkerList.Row(w.entityId, w.name, orderLabel(w.orderName)));
        }
        // Filtering happens before sizing so the row count and the paging decision reflect only
        // the workers that match the query.
        List<WorkerList.Row> matched = list.matching(all);

        // Shrink the row height first, then the number of worker rows, until
        // the panel fits the screen.
        this.panelW = Math.min(PANEL_MAXW, this.f_96543_ - 20);
        int avail = this.f_96544_ - 20;
        // At least one row is reserved so the empty placeholder has a place, and at most four are
        // shown per page.
        int workerRows = Math.min(Math.max(matched.size(), 1), 4);
        boolean paging = list.needsPaging(matched.size(), workerRows);
        // Row height steps down 18, 16, 14, 12, 10 and stops at 10 even if the panel still does
        // not fit.
        int bh = 18;
        while (bh > 10 && needed(bh, workerRows, paging) > avail) bh -= 2;
        // Only once row height is at its minimum are worker rows removed; paging is recomputed
        // each time because fewer rows can make it necessary, e.g. three matches with rows cut to
        // two adds the search box and pager.
        while (workerRows > 1 && needed(bh, workerRows, paging) > avail) {
            workerRows--;
            paging = list.needsPaging(matched.size(), workerRows);
        }
        int gap = Math.max(1, bh / 10);
        int row = bh + gap;
        this.panelH = needed(bh, workerRows, paging);
        panelX = (this.f_96543_ - panelW) / 2;
        // If even the minimum layout is taller than the screen, the panel is pinned 2 pixels from
        // the top and overflows downward.
        panelY = Math.max(2, (this.f_96544_ - panelH) / 2);

        int x = panelX + 10, w = panelW - 20;
        // Four buttons with three 3-pixel gaps; for w 340 each is 82 wide and they start at
        // offsets 0, 85, 170 and 255.
        int qw = (w - 9) / 4;
        // Skips the title and sub-heading rows, matching the first two terms of needed so the
        // widgets line up with the drawn header.
        int y = panelY + bh + 6 + 26;

        for (int axis = 0; axis < 3; axis++) {
            axisY[axis] = y;
            y += 11;
            // Each axis row lists the low face's shrink and grow, then the high face's grow and
            // shrink, so the outer buttons shrink and the inner ones grow.
            WandZonePackets.Face[] faces = switch (axis) {
                case 0 -> new WandZonePackets.Face[]{WandZonePackets.Face.WEST_SHRINK, WandZonePackets.Face.WEST_GROW, WandZonePackets.Face.EAST_GROW, WandZonePackets.Face.EAST_SHRINK};
                case 1 -> new WandZonePackets.Face[]{WandZonePackets.Face.NORTH_SHRINK, WandZonePackets.Face.NORTH_GROW, WandZonePackets.Face.SOUTH_GROW, WandZonePackets.Face.SOUTH_SHRINK};
                default -> new WandZonePackets.Face[]{WandZonePackets.Face.DOWN_SHRINK, WandZonePackets.Face.DOWN_GROW, WandZonePackets.Face.UP_GROW, WandZonePackets.Face.UP_SHRINK};
            };
            // Label keys for the twelve buttons, numbered in the same order as the faces above.
            String[] ss = switch (axis) {
                case 0 -> new String[]{"2", "3", "4", "5"};
                case 1 -> new String[]{"6", "7", "8", "9"};
                default -> new String[]{"10", "11", "12", "13"};
            };
            for (int i = 0; i < 4; i++) {
                // Copied into a per-iteration local so each button's lambda captures its own face.
                WandZonePackets.Face f = faces[i];
                this.m_142416_(IwoButton.builder(Component.m_237115_("gui.insanitywithothers.wand_zone_screen." + ss[i]), b -> send(f))
                        .bounds(x + i * (qw + 3), y, qw, bh).build());
            }
            y += row;
        }

        y += 6;
        this.whoY = y;
        y += 12;

        // The search box exists only while paging is needed, which includes any non-blank query,
        // so the box stays up while the user is still typing.
        if (paging) {
            this.m_142416_(list.searchBox(this.f_96547_, x, y, w, this, s -> this.m_232761_()));
            y += 22;
        }

        // An inactive button holds the row's place; its text tells apart no workers at all from no
        // workers matching the query.
        if (matched.isEmpty()) {
            this.m_142416_(IwoButton.builder(Component.m_237115_(data.workers.isEmpty()
                            ? "gui.insanitywithothers.wand_hub.nobody"
                            : "gui.insanitywithothers.worker_list.no_match"), b -> {})
                    .bounds(x, y, w, bh).build()).f_93623_ = false;
        } else {
            int drawn = 0;
            for (WorkerList.Row r : list.visible(matched, workerRows)) {
                boolean assigned = isAssigned(r.entityId());
                // The star and colour codes mark the worker currently assigned; the secondary text
                // is the lowercased order name.
                this.m_142416_(IwoButton
                        .builder(Component.m_237113_((assigned ? "§e★ " : "§f") + r.name() + " §7(" + r.sub() + ")"),
                                b -> assign(r.entityId()))
                        .bounds(x, y + drawn * row, w, bh)
                        .tooltip(Tooltip.m_257550_(Component.m_237115_("gui.insanitywithothers.wand_zone_screen.assign_tip")))
                        .build());
                drawn++;
            }
        }
        // Advances by the reserved row count, not the number drawn, so a short last page leaves
        // the rows below where needed placed them.
        y += workerRows * row;

        if (paging) {
            // Paging buttons change the page in the WorkerList and then rebuild, so visible picks
            // the new slice.
            for (Button b : list.pager(x, y, w, bh, matched.size(), workerRows, () -> this.m_232761_())) {
                this.m_142416_(b);
            }
            y += row;
        }

        y += 6;
        // Read once at build time and captured by the guard and build lambdas; it only changes on
        // the next rebuild.
        int who = assignedWorkerId();

        // The only row that depends on the wand's mode: guard orders and the
        // patrol route, the build preview, or the gather filter.
        if (guarding) {
            // Guard orders and the patrol route share the row with a 4-pixel gap, the right button
            // taking the remainder.
            int halfW = (w - 4) / 2;
            this.m_142416_(IwoButton
                    .builder(Component.m_237115_("gui.insanitywithothers.wand_zone_screen.guard_orders"),
                            b -> SanityNetwork.CHANNEL.sendToServer(new GuardOrderPackets.RequestOrders(who)))
                    .bounds(x, y, halfW, bh)
                    .tooltip(Tooltip.m_257550_(Component.m_237115_(who >= 0
                            ? "gui.insanitywithothers.wand_zone_screen.guard_orders_tip"
                            : "gui.insanitywithothers.wand_zone_screen.guard_orders_none")))
                    .build()).f_93623_ = who >= 0;
            this.m_142416_(IwoButton
                    .builder(Component.m_237110_("gui.insanitywithothers.patrol_route.open", data.routePoints.size()),
                            b -> PatrolRouteScreen.open(data))
                    .bounds(x + halfW + 4, y, w - halfW - 4, bh)
                    .tooltip(Tooltip.m_257550_(Component.m_237115_("gui.insanitywithothers.patrol_route.open_tip")))
                    .build());
        } else if (building) {
            // Requests a preview for a fixed house design, passing the assigned worker id, which
            // is -1 when none is assigned.
            this.m_142416_(IwoButton
                    .builder(Component.m_237115_("gui.insanitywithothers.wand_zone_screen.build_preview"),
                            b -> SanityNetwork.CHANNEL.sendToServer(new BuildPreviewPackets.Request("house:WOOD", who)))
                    .bounds(x, y, w, bh)
                    .tooltip(Tooltip.m_257550_(Component.m_237115_("gui.insanitywithothers.wand_zone_screen.build_preview_tip")))
                    .build());
        } else {
            // Any other mode gets the gather filter, whose label shows the count of filter blocks.
            this.m_142416_(IwoButton
                    .builder(Component.m_237110_("gui.insanitywithothers.wand_hub.gather", data.filterBlocks.size()),
                            b -> Minecraft.m_91087_().m_91152_(new GatherFilterScreen(data)))
                    .bounds(x, y, w, bh)
                    .tooltip(Tooltip.m_257550_(Component.m_237115_("gui.insanitywithothers.wand_hub.gather_tip")))
                    .build());
        }
        y += row;
        // Three buttons with two 4-pixel gaps, the last taking the remainder; for w 340 they are
        // 110, 110 and 112 wide.
        int third = (w - 8) / 3;
        // The CLEAR face is sent through the same Adjust packet as the face buttons.
        this.m_142416_(IwoButton.builder(Component.m_237115_("gui.insanitywithothers.wand_zone_screen.14"), b -> send(WandZonePackets.Face.CLEAR))
                .bounds(x, y, third, bh).build());
        this.m_142416_(IwoButton.builder(Component.m_237115_("gui.insanitywithothers.wand_hub.back"),
                        b -> WandHubScreen.open(data))
                .bounds(x + third + 4, y, third, bh).build());
        this.m_142416_(IwoButton.builder(Component.m_237115_("gui.insanitywithothers.wand_zone_screen.15"), b -> this.m_7379_())
                .bounds(x + 2 * (third + 4), y, w - 2 * (third + 4), bh).build());
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);

        if (!data.hasSelection) {
            int cx = this.f_96543_ / 2;
            g.m_280653_(this.f_96547_,
                    Component.m_237115_("gui.insanitywithothers.wand_zone_screen.text0"),
                    cx, noSelTitleY, 0xFFFFFF);
            // Amber while marking a route, grey otherwise, matching which note init chose.
            int colour = data.markingRoute ? 0xFFB020 : 0xAAAAAA;
            int lineH = this.f_96547_.f_92710_ + 1;
            // Each wrapped line is centred on its own width and placed one font line plus one
            // pixel below the last, matching init's block height.
            for (int i = 0; i < noSelLines.size(); i++) {
                FormattedCharSequence line = noSelLines.get(i);
                g.m_280649_(this.f_96547_, line,
                        cx - this.f_96547_.m_92724_(line) / 2, noSelTextY + i * lineH, colour, false);
            }
            // The super call draws the widgets, so it comes after the text and again after the
            // panel below, keeping widgets on top.
            super.m_88315_(g, mouseX, mouseY, partialTick);
            return;
        }

        IwoPanel.draw(g, panelX, panelY, panelW, panelH);
        int cx = panelX + panelW / 2;

        g.m_280653_(this.f_96547_, Component.m_237115_("gui.insanitywithothers.wand_zone_screen.text3"), cx, panelY + 8, 0xFFFFFF);
        // Bounds are inclusive, so size is difference plus one; x1 0 and x2 4 give a width of 5.
        int w = data.x2 - data.x1 + 1, h = data.y2 - data.y1 + 1, d = data.z2 - data.z1 + 1;
        g.m_280653_(this.f_96547_,
                Component.m_237110_("gui.insanitywithothers.wand_zone_screen.size", w, h, d, w * h * d),
                cx, panelY + 22, 0xE0E0E0);
        g.m_280653_(this.f_96547_,
                Component.m_237113_("§8" + data.x1 + ", " + data.y1 + ", " + data.z1 + "  →  " + data.x2 + ", " + data.y2 + ", " + data.z2),
                cx, panelY + 33, 0x909090);

        String[] keys = {"text4", "text5", "text6"};
        for (int i = 0; i < 3; i++) {
            // Skips any axis label whose y is still 0, the unset value.
            if (axisY[i] > 0) {
                g.m_280653_(this.f_96547_,
                        Component.m_237115_("gui.insanitywithothers.wand_zone_screen." + keys[i]),
                        cx, axisY[i], 0x808080);
            }
        }
        // Label text depends on whether the packet lists any workers at all, not on the filtered
        // list.
        if (whoY > 0) {
            g.m_280653_(this.f_96547_,
                    Component.m_237115_(data.workers.isEmpty() ? "gui.insanitywithothers.wand_zone_screen.text7" : "gui.insanitywithothers.wand_zone_screen.text8"),
                    cx, whoY, 0x808080);
        }
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() { return false; }
}
