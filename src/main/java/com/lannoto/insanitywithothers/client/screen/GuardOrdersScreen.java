package com.lannoto.insanitywithothers.client.screen;

import com.lannoto.insanitywithothers.common.Network.GuardOrderPackets;
import com.lannoto.insanitywithothers.common.Network.SanityNetwork;
import com.lannoto.insanitywithothers.common.entity.social.GuardOrders;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The orders panel, for a guard and a follow alike — the stance row changes
 * with the kind of order.
 *
 *  - Stance: on guard, Hold/Patrol; on a follow, Hold/Walk.
 *  - Reach: how far afield they will go.
 *  - Engage: one toggle per combat call, plus a Stand down row.
 *  - Targets: which kinds they'll stop.
 *  - Spares: the creature list.
 *  - Named: the player list, shown only when players are targeted.
 *  - Apply to all: push these same settings to every servant you hold.
 */
public class GuardOrdersScreen extends Screen {

    /**
     * Not final: open() swaps in fresh data on a screen already showing, and send() reads mimicId
     * from this field at click time.
     */
    private GuardOrderPackets.OpenOrders data;

    // Shared row sizing: rows start comfortable and shrink together only as far
    // as the screen needs, down to ROW_MIN, so the gaps stay even.
    private static final int ROW_H = 20;
    /**
     * The shrink loop steps down by 2 from ROW_H, so rows take only the heights 20, 18, 16 or 14.
     */
    private static final int ROW_MIN = 14;
    private static final int GAP = 4;
    /**
     * The face grid steps 28 pixels. The layout writes this as 28, while needed() writes it as
     * FACE + 4, so the two must stay equal.
     */
    private static final int FACE = 24;
    private static final int PANEL_MAXW = 320;

    private int panelX, panelY, panelW, panelH;
    private int rowH = ROW_H;
    /**
     * Set during layout so render can draw the "stops" label just above the face grid.
     */
    private int facesLabelY;

    /**
     * Private; screens are reached through open() so a refresh can reuse one already showing.
     */
    private GuardOrdersScreen(GuardOrderPackets.OpenOrders data) {
        super(Component.m_237115_("gui.insanitywithothers.guard_orders.title"));
        this.data = data;
    }

    /** Opens the screen, or folds fresh settings into one already open. */
    public static void open(GuardOrderPackets.OpenOrders data) {
        Minecraft mc = Minecraft.m_91087_();
        // A refresh while this panel is up updates it in place instead of building a second
        // screen.
        if (mc.f_91080_ instanceof GuardOrdersScreen existing) {
            existing.data = data;
            existing.rebuild();
        } else {
            mc.m_91152_(new GuardOrdersScreen(data));
        }
    }

    /** Re-lays the buttons after the data changes. */
    private void rebuild() {
        m_169413_();
        m_7856_();
    }

    /**
     * Total panel height at a given row size: margins and the face-icon grid in
     * full, the text rows and gaps scaled by {@code rh}.
     */
    private static int needed(int rh, int textRows, int faceRows, boolean playerRow) {
        // The leading 24 matches y = panelY + 24 in the layout, and the 14 is the label gap above
        // the grid. Example: rh 20, four text rows, one face row, no player row gives 24 + 96 + 14
        // + 28 + 24 + 24 + 30 = 240.
        return 24
                + textRows * (rh + GAP) + 14                                  // rows + faces label
                + faceRows * (FACE + 4)                                       // face grid
                + rh + GAP                                                    // spares
                + (playerRow ? rh + GAP : 0)                                  // named
                + rh + GAP                                                    // apply-to-all
                + rh + 10;                                                    // done
    }

    @Override
    protected void m_7856_() {
        panelW = Math.min(PANEL_MAXW, this.f_96543_ - 20);
        int faces = GuardOrders.Target.values().length;
        // Counts how many 28-pixel cells fit across the inner width, clamped to 1..faces. A 320
        // panel gives 300 / 28 = 10, capped at the six targets, so one row.
        int perRow = Math.max(1, Math.min(faces, (panelW - 20) / 28));
        // Ceiling division, so a partly filled last row still counts.
        int faceRows = (faces + perRow - 1) / perRow;
        // Must equal the number of rowH rows placed above the grid, or the panel height drifts
        // from the buttons.
        int textRows = 4;                                   // stance, reach, engage, stand down
        // Read from the current data so the named row is counted in the height before anything is
        // placed.
        boolean playerRow = (data.targets & GuardOrders.Target.PLAYERS.bit) != 0;

        // Size the rows to the screen before anything is placed, shrinking
        // them until the panel fits or the minimum row height is reached.
        rowH = ROW_H;
        // Stops at the first height that fits. If even ROW_MIN is too tall, panelH is clamped
        // below and only Done is pulled back inside.
        while (rowH > ROW_MIN
                && needed(rowH, textRows, faceRows, playerRow) > this.f_96544_ - 20) {
            rowH -= 2;
        }
        panelH = Math.min(needed(rowH, textRows, faceRows, playerRow), this.f_96544_ - 20);
        panelX = (this.f_96543_ - panelW) / 2;
        // Never closer than 10 pixels to the top, even when the panel fills the screen.
        panelY = Math.max(10, (this.f_96544_ - panelH) / 2);
        int x = panelX + 10;
        int w = panelW - 20;
        // Leaves room for the name line drawn at panelY + 7.
        int y = panelY + 24;

        // Stance — Patrol/Hold only exists for a guard; a follow has Hold/Walk.
        if (data.following) {
            // Every toggle here shows the state the screen was given. A click only sends the
            // order, and the label changes when fresh data comes through open().
            m_142416_(IwoButton.builder(
                            Component.m_237115_(data.holding
                                    ? "gui.insanitywithothers.follow_orders.holding"
                                    : "gui.insanitywithothers.follow_orders.walking"),
                            b -> send(GuardOrderPackets.SetOrder.Kind.HOLD, 0))
                    .bounds(x, y, w, rowH)
                    .tooltip(Tooltip.m_257550_(Component.m_237115_(
                            "gui.insanitywithothers.follow_orders.hold_tip")))
                    .build());
        } else {
            m_142416_(IwoButton.builder(
                            Component.m_237115_(data.patrols
                                    ? "gui.insanitywithothers.guard_orders.stance_patrol"
                                    : "gui.insanitywithothers.guard_orders.stance_hold"),
                            b -> send(GuardOrderPackets.SetOrder.Kind.PATROL, 0))
                    .bounds(x, y, w, rowH)
                    .tooltip(Tooltip.m_257550_(Component.m_237115_(data.hasArea
                            ? "gui.insanitywithothers.guard_orders.stance_tip"
                            : "gui.insanitywithothers.guard_orders.stance_tip_post")))
                    .build());
        }
        y += rowH + GAP;

        // Four wordings: follow or guard, each with a near or anywhere variant.
        m_142416_(IwoButton.builder(
                        Component.m_237115_(data.following
                                ? data.zoneOnly
                                    ? "gui.insanitywithothers.follow_orders.reach_near"
                                    : "gui.insanitywithothers.follow_orders.reach_anywhere"
                                : data.zoneOnly
                                    ? "gui.insanitywithothers.guard_orders.reach_zone"
                                    : "gui.insanitywithothers.guard_orders.reach_anywhere"),
                        b -> send(GuardOrderPackets.SetOrder.Kind.ZONE_ONLY, 0))
                .bounds(x, y, w, rowH)
                .tooltip(Tooltip.m_257550_(Component.m_237115_(data.following
                        ? "gui.insanitywithothers.follow_orders.reach_tip"
                        : "gui.insanitywithothers.guard_orders.reach_tip")))
                .build());
        y += rowH + GAP;

        // Engage row — one toggle per combat call, side by side.
        GuardOrders.Engage[] engs = GuardOrders.Engage.values();
        int cols = engs.length;
        // Equal widths with 4 pixels between them. With three calls on a 300 width that is (300 -
        // 8) / 3 = 97, and integer division leaves any remainder unused at the right.
        int cw = (w - (cols - 1) * 4) / cols;
        for (int i = 0; i < cols; i++) {
            GuardOrders.Engage e = engs[i];
            boolean on = (data.engage & e.bit) != 0;
            // The ordinal is what is sent, so reordering Engage changes what each index means on
            // the other end.
            m_142416_(IwoButton.builder(
                            Component.m_237113_(on ? "§a✔ " : "§8✘ ")
                                    .m_7220_(Component.m_237115_(e.title())),
                            b -> send(GuardOrderPackets.SetOrder.Kind.ENGAGE, e.ordinal()))
                    .bounds(x + i * (cw + 4), y, cw, rowH)
                    .tooltip(Tooltip.m_257550_(
                            Component.m_237115_(e.title() + ".tip")))
                    .build());
        }
        y += rowH + GAP;

        // Stand down — clears every engage call; inactive once nothing is engaged.
        boolean standing = data.engage == 0;
        m_142416_(IwoButton.builder(
                        Component.m_237115_(standing
                                ? "gui.insanitywithothers.follow_orders.stood_down"
                                : "gui.insanitywithothers.follow_orders.stand_down"),
                        b -> send(GuardOrderPackets.SetOrder.Kind.STAND_DOWN, 0))
                .bounds(x, y, w, rowH)
                .tooltip(Tooltip.m_257550_(
                        Component.m_237115_("gui.insanitywithothers.follow_orders.stand_down_tip")))
                .build())
                .f_93623_ = !standing;
        y += rowH + GAP;

        // Target grid.
        facesLabelY = y;
        // The 14 pixels for the label, matching the +14 in needed().
        y += 14;
        GuardOrders.Target[] targets = GuardOrders.Target.values();
        for (int i = 0; i < targets.length; i++) {
            GuardOrders.Target t = targets[i];
            boolean on = (data.targets & t.bit) != 0;
            // Row-major: index 7 with six per row lands at column 1, row 1.
            int col = i % perRow, row = i / perRow;
            int bx = x + col * 28, by = y + row * 28;
            m_142416_(new FaceButton(bx, by, t, on,
                    () -> send(GuardOrderPackets.SetOrder.Kind.TARGET, t.ordinal())));
        }
        y += faceRows * 28 + GAP;

        // Spares — opens the creature list.
        boolean only = data.onlyListed;
        m_142416_(IwoButton.builder(
                        Component.m_237110_(only
                                ? "gui.insanitywithothers.guard_orders.spares_only"
                                : "gui.insanitywithothers.guard_orders.spares", data.spares.size()),
                        b -> Minecraft.m_91087_().m_91152_(new GuardSparesScreen(data)))
                .bounds(x, y, w, rowH)
                .tooltip(Tooltip.m_257550_(Component.m_237115_(
                        only ? "gui.insanitywithothers.guard_orders.spares_only_tip"
                             : "gui.insanitywithothers.guard_orders.spares_tip")))
                .build());
        y += rowH + GAP;

        // Named — only exists when players are in the target set at all.
        if (playerRow) {
            m_142416_(IwoButton.builder(
                            Component.m_237110_(data.hits.isEmpty()
                                    ? "gui.insanitywithothers.guard_orders.players_any"
                                    : "gui.insanitywithothers.guard_orders.players_named",
                                    data.hits.size()),
                            b -> GuardTargetsScreen.open(data))
                    .bounds(x, y, w, rowH)
                    .tooltip(Tooltip.m_257550_(Component.m_237115_(
                            data.hits.isEmpty()
                                    ? "gui.insanitywithothers.guard_orders.players_any_tip"
                                    : "gui.insanitywithothers.guard_orders.players_named_tip")))
                    .build());
            y += rowH + GAP;
        }

        // Push this exact set to every servant you hold.
        m_142416_(IwoButton.builder(
                        Component.m_237115_("gui.insanitywithothers.guard_orders.apply_all"),
                        b -> send(GuardOrderPackets.SetOrder.Kind.APPLY_ALL, 0))
                .bounds(x, y, w, rowH)
                .tooltip(Tooltip.m_257550_(
                        Component.m_237115_("gui.insanitywithothers.guard_orders.apply_all_tip")))
                .build());
        y += rowH + GAP;

        // Clamped so Done stays inside the panel when the rows overflow at ROW_MIN, even if it
        // then overlaps the row above.
        m_142416_(IwoButton.builder(
                        Component.m_237115_("gui.insanitywithothers.guard_orders.done"),
                        b -> m_7379_())
                .bounds(x, Math.min(y, panelY + panelH - rowH - 4), w, rowH).build());
    }

    /**
     * Toggles send 0 as the argument; ENGAGE and TARGET send the constant's ordinal.
     */
    private void send(GuardOrderPackets.SetOrder.Kind kind, int arg) {
        SanityNetwork.CHANNEL.sendToServer(
                new GuardOrderPackets.SetOrder(data.mimicId, kind, arg));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        IwoPanel.draw(graphics, panelX, panelY, panelW, panelH);
        // An empty military class leaves the name alone, with no dash.
        String who = data.name + (data.militaryClass.isEmpty() ? ""
                : " §7— " + data.militaryClass.toLowerCase());
        graphics.m_280653_(this.f_96547_, Component.m_237113_("§b" + who),
                panelX + panelW / 2, panelY + 7, 0xFFFFFF);
        graphics.m_280614_(this.f_96547_,
                Component.m_237115_("gui.insanitywithothers.guard_orders.stops"),
                panelX + 10, facesLabelY, 0xA0A0A0, false);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * A target button drawn as an item icon: bright with a green border when
     * the brothers stop it, washed dark when they won't.
     */
    private class FaceButton extends Button {
        private final GuardOrders.Target target;
        /**
         * Fixed at construction; a toggle shows only after the next rebuild.
         */
        private final boolean on;

        FaceButton(int x, int y, GuardOrders.Target target, boolean on, Runnable onPress) {
            super(x, y, FACE, FACE, Component.m_237119_(),
                    b -> onPress.run(), f_252438_);
            this.target = target;
            this.on = on;
            m_257544_(Tooltip.m_257550_(Component.m_237115_(target.title())));
        }

        @Override
        protected void m_87963_(GuiGraphics graphics, int mx, int my, float pt) {
            // on = green border; off = grey border; hovered = white.
            int border = on ? 0xFF55FF55 : 0xFF555555;
            graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_,
                    on ? 0x66225522 : 0x66000000);
            graphics.m_280637_(m_252754_(), m_252907_(), f_93618_, f_93619_,
                    m_274382_() ? 0xFFFFFFFF : border);

            ItemStack icon = iconFor(target);
            // Centres the 16-pixel icon: (24 - 16) / 2 = 4 pixels in from each side.
            graphics.m_280480_(icon, m_252754_() + (f_93618_ - 16) / 2, m_252907_() + (f_93619_ - 16) / 2);

            // "Will spare" reads as ignored — a dark wash over the icon.
            if (!on) {
                // Inset by 1 so the border stays visible over the wash.
                graphics.m_280509_(m_252754_() + 1, m_252907_() + 1,
                        m_252754_() + f_93618_ - 1, m_252907_() + f_93619_ - 1, 0x99101010);
            }
        }
    }

    /** An item icon standing for each target kind. */
    private static ItemStack iconFor(GuardOrders.Target t) {
        // No default branch, so a new Target constant will not compile until it gets an icon here.
        Item item = switch (t) {
            case MONSTERS -> Items.f_42681_;
            case ENEMY_MIMICS -> Items.f_42383_;
            case HOSTILE_MIMICS -> Items.f_42420_;
            case STRANGE_MIMICS -> Items.f_42680_;
            case ANIMALS -> Items.f_42554_;
            case PLAYERS -> Items.f_42740_;
        };
        return new ItemStack(item);
    }
}
