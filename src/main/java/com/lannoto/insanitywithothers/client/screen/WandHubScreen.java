package com.lannoto.insanitywithothers.client.screen;

import com.lannoto.insanitywithothers.common.Network.BuildPreviewPackets;
import com.lannoto.insanitywithothers.common.Network.GuardOrderPackets;
import com.lannoto.insanitywithothers.common.Network.HaulPackets;
import com.lannoto.insanitywithothers.common.Network.SanityNetwork;
import com.lannoto.insanitywithothers.common.Network.SquadPackets;
import com.lannoto.insanitywithothers.common.Network.WandZonePackets;
import com.lannoto.insanitywithothers.common.entity.social.HireOrder;
import com.lannoto.insanitywithothers.common.item.MimicCommandWandItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The wand's one-stop hub: pick a worker and their mode, or open any
 * of the specialised tools, from a single panel.
 *
 * The single source of truth for "which worker am I talking about" is
 * {@link #worker()} — every command reads it, so the panel can never
 * disagree with itself about who it's addressing.
 */
public class WandHubScreen extends Screen {
    private static final int PANEL_MAXW = 340;
    private static final int ROW = 22;

    /**
     * Not final: open() and update() swap the roster on a screen that is already showing.
     */
    private WandZonePackets.OpenEditor data;
    /** Worker chosen in a previous visit. Survives the screen being
     *  reopened, so you don't have to re-pick your worker for every tool. */
    private static int chosenWorker = -1;

    private final WorkerList list = new WorkerList();
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;

    /** Which page of the hub is shown. Remembered across opens so the
     *  wand comes back to the tab you last used. */
    private enum Tab { MIMICS, PAGES }
    private static Tab tab = Tab.MIMICS;

    /** Order filter for the worker list — 0 = all, else an order ordinal + 1. */
    private static int orderFilter = 0;

    public WandHubScreen(WandZonePackets.OpenEditor data) {
        super(Component.m_237115_("gui.insanitywithothers.wand_hub.title"));
        this.data = data;
    }

    public static void open(WandZonePackets.OpenEditor data) {
        Minecraft mc = Minecraft.m_91087_();
        // An existing hub is reused and given the new data, which keeps its WorkerList instance
        // rather than building a fresh one.
        if (mc.f_91080_ instanceof WandHubScreen existing) {
            existing.data = data;
            existing.m_232761_();
        } else {
            mc.m_91152_(new WandHubScreen(data));
        }
    }

    /** Replace the roster in place without reopening the panel. */
    public void update(WandZonePackets.OpenEditor fresh) {
        this.data = fresh;
        m_232761_();
    }

    /** Resolve the chosen worker against the current roster, falling back
     *  to one assigned here, then to the first worker, or -1 if there is none. */
    private int worker() {
        // Honour a deliberate choice first — but only if it still exists.
        for (WandZonePackets.OpenEditor.WorkerEntry w : data.workers) {
            // A chosenWorker that has left the roster falls through to the next rule. It is not
            // reset, so it applies again if that worker reappears.
            if (w.entityId == chosenWorker) return w.entityId;
        }
        for (WandZonePackets.OpenEditor.WorkerEntry w : data.workers) {
            if (w.assignedHere) return w.entityId;
        }
        // An empty roster yields -1. Every command checks who >= 0 (or chosen >= 0) before
        // treating it as a worker.
        return data.workers.isEmpty() ? -1 : data.workers.get(0).entityId;
    }

    private MimicCommandWandItem.Mode mode() {
        MimicCommandWandItem.Mode[] all = MimicCommandWandItem.Mode.values();
        // An out-of-range wandMode falls back to the first mode instead of throwing.
        return data.wandMode >= 0 && data.wandMode < all.length ? all[data.wandMode] : all[0];
    }

    /** Rows in the two-column mode grid: ceil(modes / 2). */
    private static int modeRows() {
        // Example: five modes give (5+1)/2 = 3 rows; four give 2.
        return (MimicCommandWandItem.Mode.values().length + 1) / 2;
    }

    /** Total panel height for a given row height, worker-row count, tab
     *  and pager. One formula so measuring and placing can't disagree. */
    private static int needed(int bh, int workers, boolean paging, Tab tab) {
        // Gap is at least 1 pixel. bh 20 gives gap 2 and row 22; bh 10 gives gap 1 and row 11. The
        // layout repeats this formula, so the two must stay in step.
        int gap = Math.max(1, bh / 10);
        int row = bh + gap;
        int body;
        if (tab == Tab.MIMICS) {
            // Each term here must match a y step in m_7856_: grid +4, filter row +4, search box 22
            // plus the pager row, padded worker rows, then +4 and recall row +4. Change one
            // without the other and buttons overflow or leave gaps.
            body = modeRows() * row + 4            // mode grid
                    + row + 4                      // order filter button
                    + (paging ? 22 + row : 0)      // search box + pager
                    + workers * row + 4            // worker rows
                    + row + 4;                     // recall + spacer
        } else {
            // Counts the rows that layoutPages places: zone, orders, build, gather, torches,
            // workshop, haul and squad. Adding a page button means raising this 8.
            body = 8 * row + 4;                    // the eight page buttons
        }
        // bh + 6 matches the tab row's start at panelY + bh + 6, and the 4 is the spacer after the
        // tabs. Example: bh 20 on the Pages tab gives 20+6+22 + 4 + 180 + 20+10 = 262.
        return bh + 6 + row            // title + the tab row
                + 4 + body             // spacer + body
                + bh + 10;             // close + padding
    }

    @Override
    protected void m_7856_() {
        MimicCommandWandItem.Mode[] modes = MimicCommandWandItem.Mode.values();
        // Keeps a 10-pixel margin each side; narrow screens get a panel under 340 wide.
        panelW = Math.min(PANEL_MAXW, this.f_96543_ - 20);

        // Fit the content to the screen by shrinking buttons, then
        // workers, as a last resort — the Close button never leaves.
        List<WorkerList.Row> all = new ArrayList<>();
        for (WandZonePackets.OpenEditor.WorkerEntry w : data.workers) {
            // The order filter runs before the search, so paging and the empty-list message only
            // count workers that passed it.
            if (!passesOrderFilter(w)) continue;
            all.add(new WorkerList.Row(w.entityId, w.name, w.orderName.toLowerCase()));
        }
        List<WorkerList.Row> matched = list.matching(all);
        int avail = this.f_96544_ - 20;
        // At least one worker row is reserved even when nobody matches, so the single-row "nobody"
        // or "no match" placeholder fits. At most six rows are shown, and the Pages tab reserves
        // none.
        int shownWorkers = tab == Tab.MIMICS ? Math.min(Math.max(matched.size(), 1), 6) : 0;
        boolean paging = tab == Tab.MIMICS && list.needsPaging(matched.size(), shownWorkers);
        int bh = 20;
        while (bh > 10 && needed(bh, shownWorkers, paging, tab) > avail) bh -= 2;
        // Drop worker rows one at a time, keeping at least one. Paging is rechecked each time
        // because fewer visible rows can switch the pager on, which adds height again. The loop
        // stops at one row even if the panel still doesn't fit.
        while (shownWorkers > 1 && needed(bh, shownWorkers, paging, tab) > avail) {
            shownWorkers--;
            paging = list.needsPaging(matched.size(), shownWorkers);
        }
        int gap = Math.max(1, bh / 10);
        int row = bh + gap;
        panelH = needed(bh, shownWorkers, paging, tab);

        panelX = (this.f_96543_ - panelW) / 2;
        // Clamped to 2 so the top, with the title and tabs, stays on screen when the panel is
        // taller than the screen. The bottom may run off instead.
        panelY = Math.max(2, (this.f_96544_ - panelH) / 2);
        int x = panelX + 10;
        int w = panelW - 20;
        int half = (w - 4) / 2;
        int y = panelY + bh + 6;

        // ---- Page tabs ------------------------------------------------
        m_142416_(tabButton(Tab.MIMICS, "gui.insanitywithothers.wand_hub.tab_mimics",
                x, y, half, bh));
        m_142416_(tabButton(Tab.PAGES, "gui.insanitywithothers.wand_hub.tab_pages",
                x + half + 4, y, w - half - 4, bh));
        y += row + 4;

        if (tab == Tab.PAGES) {
            layoutPages(x, y, w, bh, row);
            return;
        }

        // Resolved once per layout, and the click handlers capture this id. Buttons only pick up a
        // new chosenWorker or new data after the layout is rebuilt.
        int chosen = worker();

        // ---- Mode grid: what the Mimic does ---------------------------
        for (int i = 0; i < modes.length; i++) {
            MimicCommandWandItem.Mode m = modes[i];
            boolean current = m == mode();
            int col = i % 2;
            int r = i / 2;
            // A lone last mode spans the full width when the count is odd.
            boolean alone = col == 0 && i == modes.length - 1;
            // The packet carries the ordinal, so reordering Mode changes which mode each number
            // selects.
            final int ord = m.ordinal();
            m_142416_(IwoButton.builder(
                            Component.m_237113_(current ? "§a▸ " : "§f")
                                    .m_7220_(Component.m_237115_("wand.insanitywithothers.mode."
                                            + m.name().toLowerCase() + ".short")),
                            b -> SanityNetwork.CHANNEL.sendToServer(new WandZonePackets.OrderWorker(ord, chosen)))
                    .bounds(x + col * (half + 4), y + r * row, alone ? w : half, bh)
                    .tooltip(Tooltip.m_257550_(Component.m_237110_(
                            chosen >= 0
                                    ? "gui.insanitywithothers.wand_hub.mode_orders"
                                    : "wand.insanitywithothers.mode." + m.name().toLowerCase() + ".tip",
                            Component.m_237115_("wand.insanitywithothers.mode."
                                    + m.name().toLowerCase() + ".short"),
                            Component.m_237115_("wand.insanitywithothers.mode."
                                    + m.name().toLowerCase() + ".tip"))))
                    .build());
        }
        y += modeRows() * row + 4;

        // ---- Order filter: narrow the list by job ---------------------
        // Cycles: all → each order → all.
        m_142416_(IwoButton.builder(
                        Component.m_237110_("gui.insanitywithothers.wand_hub.showing",
                                Component.m_237115_(orderFilterKey())),
                        b -> {
                            // Values run 0..N for N orders and then wrap. With three orders: 0 → 1
                            // → 2 → 3 → 0.
                            orderFilter = (orderFilter + 1) % (HireOrder.values().length + 1);
                            m_232761_();
                        })
                .bounds(x, y, w, bh)
                .tooltip(Tooltip.m_257550_(Component.m_237115_(
                        "gui.insanitywithothers.wand_hub.showing_tip")))
                .build());
        y += row + 4;

        // ---- Search box (only when crowded) ---------------------------
        if (paging) {
            m_142416_(list.searchBox(this.f_96547_, x, y, w, this,
                    s -> m_232761_()));
            y += 22;
        }

        // ---- Worker list: who the command goes to --------------------
        if (data.workers.isEmpty()) {
            // This placeholder fills the one worker row that is always reserved.
            m_142416_(IwoButton.builder(
                            Component.m_237115_("gui.insanitywithothers.wand_hub.nobody"), b -> {})
                    .bounds(x, y, w, bh)
                    .tooltip(Tooltip.m_257550_(Component.m_237115_(
                            "gui.insanitywithothers.wand_hub.nobody_tip")))
                    .build()).f_93623_ = false;
            y += row;
        } else if (matched.isEmpty()) {
            // Nobody passes the order filter or the search.
            m_142416_(IwoButton.builder(
                            Component.m_237115_("gui.insanitywithothers.worker_list.no_match"), b -> {})
                    .bounds(x, y, w, bh).build()).f_93623_ = false;
            y += row;
        } else {
            for (WorkerList.Row r : list.visible(matched, shownWorkers)) {
                boolean current = r.entityId() == worker();
                m_142416_(IwoButton.builder(
                                Component.m_237113_((current ? "§a▸ " : "§f") + r.name()
                                        + " §7(" + r.sub() + ")"),
                                b -> {
                                    // Stored in the static field so the pick survives closing and
                                    // reopening the hub.
                                    chosenWorker = r.entityId();
                                    m_232761_();
                                })
                        .bounds(x, y, w, bh)
                        .tooltip(Tooltip.m_257550_(Component.m_237115_(
                                "gui.insanitywithothers.wand_hub.pick_tip")))
                        .build());
                y += row;
            }
            // Pad so the pager (and the buttons after it) never jump as
            // you page through the list.
            int drawn = list.visible(matched, shownWorkers).size();
            // Example: six rows shown and two on the last page pads four empty rows, so the pager
            // sits where it did on full pages.
            y += (shownWorkers - drawn) * row;
        }
        if (paging) {
            for (Button b : list.pager(x, y, w, bh, matched.size(), shownWorkers, this::m_232761_)) {
                m_142416_(b);
            }
            y += row;
        }
        y += 4;

        // ---- Recall the chosen worker ---------------------------------
        IwoButton recall = m_142416_(IwoButton.builder(
                        Component.m_237115_("gui.insanitywithothers.wand_hub.recall"),
                        b -> SanityNetwork.CHANNEL.sendToServer(new WandZonePackets.RecallWorker(chosen)))
                .bounds(x, y, w, bh)
                .tooltip(Tooltip.m_257550_(Component.m_237115_(chosen >= 0
                        ? "gui.insanitywithothers.wand_hub.recall_tip"
                        : "gui.insanitywithothers.wand_hub.needs_worker")))
                .build());
        // Disabled without a resolved worker, so RecallWorker is only sent with an id of 0 or
        // more.
        recall.f_93623_ = chosen >= 0;
        y += row + 4;

        // ---- Close -----------------------------------------------------
        m_142416_(IwoButton.builder(
                        Component.m_237115_("gui.insanitywithothers.wand_hub.close"),
                        b -> m_7379_())
                .bounds(x, y, w, bh)
                .build());
    }

    /** The tab selector. The active tab is tinted and disabled so you can
     *  see at a glance which set of controls you're looking at. */
    private Button tabButton(Tab which, String key, int x, int y, int w, int h) {
        Button b = IwoButton.builder(
                        Component.m_237113_(tab == which ? "§e§l" : "§7")
                                .m_7220_(Component.m_237115_(key)),
                        btn -> {
                            tab = which;
                            m_232761_();
                        })
                .bounds(x, y, w, h)
                .build();
        // The active tab is disabled, so clicking it again does nothing.
        b.f_93623_ = tab != which;
        return b;
    }

    /** Translation key of the current order filter — 0 means no filter. */
    private static String orderFilterKey() {
        if (orderFilter == 0) return "gui.insanitywithothers.wand_hub.showing_all";
        HireOrder[] orders = HireOrder.values();
        // Clamped to the last order so an out-of-range filter never indexes past the array.
        // passesOrderFilter uses the same clamp, so the label and the list agree.
        return "gui.insanitywithothers.order."
                + orders[Math.min(orderFilter - 1, orders.length - 1)].name().toLowerCase();
    }

    /** Does this worker survive the active order filter? */
    private static boolean passesOrderFilter(WandZonePackets.OpenEditor.WorkerEntry w) {
        if (orderFilter == 0) return true;
        HireOrder[] orders = HireOrder.values();
        // Case is ignored here, while the list shows the order name lower-cased.
        return w.orderName.equalsIgnoreCase(orders[Math.min(orderFilter - 1, orders.length - 1)].name());
    }

    /** The Pages tab: one row per tool. */
    private void layoutPages(int x, int y, int w, int bh, int row) {
        int who = worker();
        // Only the zone label and the build tooltip depend on this; the build button stays enabled
        // without a selection.
        boolean haveZone = data.hasSelection;

        // ---- Zones -----------------------------------------------------
        m_142416_(IwoButton.builder(
                        Component.m_237115_(haveZone
                                ? "gui.insanitywithothers.wand_hub.zone"
                                : "gui.insanitywithothers.wand_hub.zone_none"),
                        b -> WandZoneScreen.open(data))
                .bounds(x, y, w, bh)
                .tooltip(Tooltip.m_257550_(Component.m_237115_(
                        "gui.insanitywithothers.wand_hub.zone_tip")))
                .build());
        y += row;

        m_142416_(IwoButton.builder(
                        Component.m_237115_("gui.insanitywithothers.wand_hub.orders"),
                        b -> SanityNetwork.CHANNEL.sendToServer(new GuardOrderPackets.RequestOrders(who)))
                .bounds(x, y, w, bh)
                .tooltip(Tooltip.m_257550_(Component.m_237115_(who >= 0
                        ? "gui.insanitywithothers.wand_hub.orders_tip"
                        : "gui.insanitywithothers.wand_hub.needs_worker")))
                .build()).f_93623_ = who >= 0;
        y += row;

        m_142416_(IwoButton.builder(
                        Component.m_237115_("gui.insanitywithothers.wand_hub.build"),
                        b -> SanityNetwork.CHANNEL.sendToServer(
                                new BuildPreviewPackets.Request("house:WOOD", who)))
                .bounds(x, y, w, bh)
                // The tooltip says when no zone is selected.
                .tooltip(Tooltip.m_257550_(Component.m_237115_(haveZone
                        ? "gui.insanitywithothers.wand_hub.build_tip"
                        : "gui.insanitywithothers.wand_hub.build_nozone")))
                .build());
        y += row;

        m_142416_(IwoButton.builder(
                        Component.m_237110_(
                                "gui.insanitywithothers.wand_hub.gather",
                                data.filterBlocks.size()),
                        b -> Minecraft.m_91087_().m_91152_(new GatherFilterScreen(data)))
                .bounds(x, y, w, bh)
                .tooltip(Tooltip.m_257550_(Component.m_237115_(
                        "gui.insanitywithothers.wand_hub.gather_tip")))
                .build());
        y += row;

        // Torch toggle; the label depends on the chosen worker's order
        // and torch setting.
        WandZonePackets.OpenEditor.WorkerEntry chosen = null;
        // No match (who is -1 or the worker has gone) leaves chosen null, so the torch label reads
        // off and the workshop label reads none.
        for (WandZonePackets.OpenEditor.WorkerEntry e : data.workers)
            if (e.entityId == who) { chosen = e; break; }
        boolean torches = chosen != null && chosen.torches;
        // These compare orderName exactly, case included.
        boolean canWork = chosen != null && (chosen.orderName.equals("WORK")
                || chosen.orderName.equals("GATHER")
                || chosen.orderName.equals("FOLLOW"));
        boolean minesOwn = chosen != null && chosen.orderName.equals("MINE");

        // The MINE order takes precedence over the torch flag. Otherwise torches on splits into
        // working and idle by order, and torches off shows one label.
        m_142416_(IwoButton.builder(
                        Component.m_237115_(minesOwn
                                ? "gui.insanitywithothers.wand_hub.torches_mine"
                                : torches
                                        ? (canWork
                                                ? "gui.insanitywithothers.wand_hub.torches_on"
                                                : "gui.insanitywithothers.wand_hub.torches_idle")
                                        : "gui.insanitywithothers.wand_hub.torches_off"),
                        b -> SanityNetwork.CHANNEL.sendToServer(
                                new WandZonePackets.ToggleTorches(who)))
                .bounds(x, y, w, bh)
                .tooltip(Tooltip.m_257550_(Component.m_237115_(who >= 0
                        ? "gui.insanitywithothers.wand_hub.torches_tip"
                        : "gui.insanitywithothers.wand_hub.needs_worker")))
                .build()).f_93623_ = who >= 0;
        y += row;

        // ---- Workshop: standing craft jobs ----------------------------
        // The label shows whether the chosen worker has a craft job and
        // whether it is still missing anything.
        String craftLabel = "gui.insanitywithothers.wand_hub.workshop_none";
        // An empty craftItem means no job; craftMissing 0 means nothing is still missing.
        if (chosen != null && !chosen.craftItem.isEmpty()) {
            craftLabel = chosen.craftMissing == 0
                    ? "gui.insanitywithothers.wand_hub.workshop_on"
                    : "gui.insanitywithothers.wand_hub.workshop_waiting";
        }
        m_142416_(IwoButton.builder(
                        Component.m_237115_(craftLabel),
                        b -> WorkshopScreen.open(data, who))
                .bounds(x, y, w, bh)
                .tooltip(Tooltip.m_257550_(Component.m_237115_(who >= 0
                        ? "gui.insanitywithothers.wand_hub.workshop_tip"
                        : "gui.insanitywithothers.wand_hub.needs_worker")))
                .build()).f_93623_ = who >= 0;
        y += row;

        m_142416_(IwoButton.builder(
                        Component.m_237115_("gui.insanitywithothers.wand_hub.haul"),
                        b -> SanityNetwork.CHANNEL.sendToServer(new HaulPackets.Request(who)))
                .bounds(x, y, w, bh)
                .tooltip(Tooltip.m_257550_(Component.m_237115_(who >= 0
                        ? "gui.insanitywithothers.wand_hub.haul_tip"
                        : "gui.insanitywithothers.wand_hub.needs_worker")))
                .build()).f_93623_ = who >= 0;
        y += row;

        // The squad request carries no worker, so this button stays enabled without one.
        m_142416_(IwoButton.builder(
                        Component.m_237115_("gui.insanitywithothers.wand_hub.squad"),
                        b -> SanityNetwork.CHANNEL.sendToServer(new SquadPackets.Request()))
                .bounds(x, y, w, bh)
                .tooltip(Tooltip.m_257550_(Component.m_237115_(
                        "gui.insanitywithothers.wand_hub.squad_tip")))
                .build());
        y += row + 4;

        m_142416_(IwoButton.builder(
                        Component.m_237115_("gui.insanitywithothers.wand_hub.close"),
                        b -> m_7379_())
                .bounds(x, y, w, bh)
                .build());
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Panel and title are drawn before the widgets, so the buttons paint on top.
        m_280273_(g);
        IwoPanel.draw(g, panelX, panelY, panelW, panelH);
        g.m_280653_(this.f_96547_,
                Component.m_237115_("gui.insanitywithothers.wand_hub.title"),
                panelX + panelW / 2, panelY + 8, 0xFFFFFF);
        super.m_88315_(g, mouseX, mouseY, partial);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
