/*
 * Shows a squad roster on the client as a two-column panel. The left column lists workers,
 * filtered by watch state and by search, and paged. The right column shows the selected worker's
 * details, part buttons and stance buttons, and a footer holds the HUD options and Close. m_7856_
 * builds every widget from `data` plus the static selection and filter, and stores the geometry
 * (panel box, perPage, pageTop, right) that m_88315_ reuses to draw bars and text under those
 * widgets. Buttons that change local state rebuild at once; buttons that change worker state send
 * a packet, and a later roster passed to open() is swapped into the open screen.
 */
package com.lannoto.insanitywithothers.client.screen;

import com.lannoto.insanitywithothers.client.hud.SquadHud;
import com.lannoto.insanitywithothers.common.Network.SanityNetwork;
import com.lannoto.insanitywithothers.common.Network.SquadPackets;
import com.lannoto.insanitywithothers.common.Network.WandZonePackets;
import com.lannoto.insanitywithothers.common.entity.social.Loyalty;
import com.lannoto.insanitywithothers.core.HudConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The squad menu. Shows the roster received in a {@link
 * com.lannoto.insanitywithothers.common.Network.SquadPackets.Roster}; its
 * buttons send changes to the server by entity id.
 */
public class SquadScreen extends Screen {

    /** Panel width cap; scales down to fit the screen. */
    private static final int PANEL_MAXW = 380;
    /**
     * Pitch of one list row: the 20px name button, then the health bar at +20..+24 and the loyalty
     * bar at +24..+26.
     */
    private static final int ROW  = 26;
    /** Text line height in the right column. */
    private static final int LINE = 11;
    /** Right column's top offset, below the panel title. */
    private static final int R_TOP = 24;
    /** Footer reserve under the right column (HUD rows + Close). */
    private static final int FOOTER = 74;

    /** Height of a stance column: three stance rows, the gap and the innate row. */
    private static int stanceBlock(int step) {
        // Example: at the maximum pitch of 22 this is 66 + 4 + 22 = 92px.
        return 3 * step + 4 + step;
    }

    /**
     * The right column's label rows, and the pitch its stance rows will take.
     */
    private record Right(int name, int cls, int playing, int courage, int flees,
                         int parts, int note, int stances, int step) { }

    /**
     * Lays out the right column. If the stance rows would get less than 14px,
     * the flee line, then the playing row, then the note row are dropped.
     */
    private static Right layoutRight(int panelY, int panelH, boolean wantPlaying, boolean wantNote) {
        // Offsets are relative to the panel top; callers add panelY themselves. Name, class and
        // courage lines are always kept, and 4px gap plus a 20px parts row always follow them.
        int top = R_TOP;
        int bottom = panelH - FOOTER;
        boolean playing = wantPlaying;
        boolean flees = true;
        boolean note = wantNote;
        int step = 0;
        // Each failed attempt drops one row and recomputes. Example with panelH 200 and every row
        // wanted: bottom is 126, and the steps come out 2, 4, 7 and then 10. The fourth attempt
        // breaks regardless, and the clamp below lifts 10 to 12.
        for (int attempt = 0; ; attempt++) {
            int lines = 2 + (playing ? 1 : 0) + 1 + (flees ? 1 : 0);
            int used = lines * LINE + 4 + 20 + (note ? LINE : 0);
            // Pitch for four rows: three stances and the innate row.
            step = (bottom - top - used - 4) / 4;
            // The attempt cap ends the loop after all three optional rows are gone, even if the
            // pitch is still under 14.
            if (step >= 14 || attempt >= 3) break;
            if (attempt == 0) flees = false;
            else if (attempt == 1) playing = false;
            else note = false;
        }
        // The pitch is kept within 12..22, so on a short panel the stance rows can run past the
        // footer. m_7856_ then skips any row whose bottom would cross the footer.
        step = Math.max(12, Math.min(22, step));
        // Rows are stacked in a fixed order. A dropped row gets -1, which m_88315_ tests with >= 0
        // before drawing, and `stances` is wherever the stack ends.
        int y = top;
        int name = y; y += LINE;
        int cls = y; y += LINE;
        int play = playing ? y : -1; if (playing) y += LINE;
        int cour = y; y += LINE;
        int flee = flees ? y : -1; if (flees) y += LINE;
        y += 4;
        int parts = y; y += 20;
        int noteY = note ? y : -1; if (note) y += LINE;
        return new Right(name, cls, play, cour, flee, parts, noteY, y, step);
    }
    /**
     * Default layout so `right` is never null; m_7856_ replaces it on every build.
     */
    private Right right = layoutRight(0, 200, false, false);

    /**
     * Roster being shown; open() replaces it when a newer one arrives.
     */
    private SquadPackets.Roster data;
    /** Last selected worker: stays selected when the screen is reopened. */
    private static int selected = -1;

    /**
     * Panel box in screen pixels, computed in m_7856_ and read back by m_88315_.
     */
    private int panelX, panelY, panelW, panelH;
    private int listW;

    /** Search and paging helpers. */
    private final WorkerList list = new WorkerList();
    /**
     * Every roster member as a list row, rebuilt on each m_7856_.
     */
    private List<WorkerList.Row> rows = List.of();
    /** Rows that pass the watch filter and the list's search. */
    private List<WorkerList.Row> matched = List.of();
    /**
     * perPage and pageTop are fixed in m_7856_ so that m_88315_ pages the same rows from the same
     * top and its bars sit under the buttons.
     */
    private int perPage = 1;
    private int pageTop;
    /** Which slice of the roster the list shows. */
    private static int watchFilter = 0; // 0 all, 1 watched, 2 unwatched

    /**
     * Linear search by entity id; null when the id is not in this roster.
     */
    private SquadPackets.Roster.Member byId(int id) {
        for (SquadPackets.Roster.Member m : data.members) if (m.entityId == id) return m;
        return null;
    }

    public SquadScreen(SquadPackets.Roster roster) {
        super(Component.m_237115_("gui.insanitywithothers.squad.title"));
        this.data = roster;
    }

    /**
     * An open squad screen keeps its instance, so the static selection and filter carry over.
     * Otherwise a new screen is opened with the roster.
     */
    public static void open(SquadPackets.Roster roster) {
        // Let the HUD keep the latest roster.
        SquadHud.remember(roster);
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof SquadScreen s) {
            s.data = roster;            // swap content and rebuild
            s.m_232761_();
        } else {
            mc.m_91152_(new SquadScreen(roster));
        }
    }

    /**
     * Falls back to the first member when the stored id is absent, e.g. -1 at first use or a
     * worker who left. Returns null only for an empty roster.
     */
    private SquadPackets.Roster.Member current() {
        for (SquadPackets.Roster.Member m : data.members)
            if (m.entityId == selected) return m;
        return data.members.isEmpty() ? null : data.members.get(0);
    }

    /**
     * The number sent in SetClass for each part. The innate button sends -1 instead and never
     * calls this.
     */
    private static int classOrdinal(String name) {
        return switch (name) {
            case "WARRIOR" -> 1; case "ARCHER" -> 2; case "SHAMAN" -> 3; default -> 0;
        };
    }

    /**
     * The empty part key of the innate button falls to the default circle glyph.
     */
    private static String partGlyph(String name) {
        return switch (name) {
            case "WARRIOR" -> "⚔"; case "ARCHER" -> "➶"; case "SHAMAN" -> "✦"; default -> "○";
        };
    }

    /** Stance keys of a part, indexed by tactic. */
    private static String[] stancesOf(String className) {
        // Array index is the tactic number sent in SetTactic and compared with m.tactic. Any other
        // part, such as "NONE", gives no stances, so neither stance buttons nor the innate button
        // are built.
        return switch (className) {
            case "WARRIOR" -> new String[] { "tank", "balanced", "aggressive" };
            case "ARCHER"  -> new String[] { "bow", "crossbow", "assassin" };
            case "SHAMAN"  -> new String[] { "buff", "both", "debuff" };
            default -> new String[0];
        };
    }

    /**
     * Runs on every rebuild. All widget positions are recomputed from scratch, and the filter,
     * search and selection are read from their stored state.
     */
    @Override
    protected void m_7856_() {
        // Keeps a 10px margin each side of the screen. Each column takes half of the panel after
        // 10px margins and a 10px gap, never under 100. Example: width 300 gives panelW 280 and
        // listW 125.
        panelW = Math.min(PANEL_MAXW, this.f_96543_ - 20);
        listW  = Math.max(100, (panelW - 30) / 2);

        rows = new ArrayList<>();
        for (SquadPackets.Roster.Member m : data.members)
            rows.add(new WorkerList.Row(m.entityId, m.uuid, m.name, m.className.toLowerCase()));

        // Filter 1 keeps only watched rows and 2 only unwatched ones; 0 keeps all.
        List<WorkerList.Row> byWatch = new ArrayList<>();
        for (WorkerList.Row r : rows) {
            boolean watched = SquadHud.isWatched(r.uuid());
            if (watchFilter != 0) {
                if (watchFilter == 1 && !watched) continue;
                if (watchFilter == 2 && watched) continue;
            }
            byWatch.add(r);
        }
        matched = list.matching(byWatch);

        // Size the panel for whichever column is taller.
        int shown = Math.max(1, matched.size());
        // The right column wants 90 + 92 + 74 = 256px. Example: three matched rows (78px) on a
        // screen 300 high give min(280, 154 + 256) = 280.
        int chrome = 154;
        int rightNeeds = 90 + stanceBlock(22) + FOOTER; // labels, parts row + stances
        panelH = Math.min(this.f_96544_ - 20,
                chrome + Math.max(shown * ROW, rightNeeds));
        this.panelX = (this.f_96543_ - panelW) / 2;
        this.panelY = Math.max(10, (this.f_96544_ - panelH) / 2);
        int x = panelX + 10;
        int y = panelY + 24;

        // Watch filter: cycles all / watched / unwatched.
        String filterKey = switch (watchFilter) {
            case 1 -> "gui.insanitywithothers.squad.filter_watched";
            case 2 -> "gui.insanitywithothers.squad.filter_unwatched";
            default -> "gui.insanitywithothers.squad.filter_all";
        };
        // Each press advances 0 → 1 → 2 → 0 and rebuilds, which reapplies the filter.
        this.m_142416_(IwoButton.builder(Component.m_237115_(filterKey),
                button -> { watchFilter = (watchFilter + 1) % 3; m_232761_(); })
                .bounds(x, y, listW, 18)
                .tooltip(Tooltip.m_257550_(Component.m_237115_("gui.insanitywithothers.squad.filter_tip")))
                .build());
        y += 20;

        // Roster list with search and pages.
        this.perPage = Math.max(1, (panelY + panelH - FOOTER - y) / ROW);
        // With paging on, one row is given up to the search box and one to the pager row under the
        // list, never going below one.
        boolean paging = list.needsPaging(matched.size(), perPage);
        if (paging) {
            this.perPage = Math.max(1, this.perPage - 1);
            this.m_142416_(list.searchBox(this.f_96547_, x, y, listW, this,
                    text -> m_232761_()));
            y += 20;
            this.perPage = Math.max(1, this.perPage - 1);
        }
        // Stored so m_88315_ starts its bars at the same y as these buttons.
        this.pageTop = y;

        for (WorkerList.Row r : list.visible(matched, perPage)) {
            SquadPackets.Roster.Member m = byId(r.entityId());
            if (m == null) continue;
            boolean cur = current() != null && current().entityId == m.entityId;
            // Name button (select/inspect on hover) + night-shift toggle.
            final SquadPackets.Roster.Member fm = m;
            // The tooltip's flee value is (10 - courage) * 10 percent, the same point drawFearLine
            // marks. For example, courage 7 gives 30.
            this.m_142416_(IwoButton.builder(
                    Component.m_237113_((cur ? "§a▸ " : "§f") + m.name),
                    button -> { selected = fm.entityId; m_232761_(); })
                    .bounds(x, y, listW - 48, 20)
                    .tooltip(Tooltip.m_257550_(Component.m_237110_("gui.insanitywithothers.squad.member_tip",
                            (int) m.health, (int) m.maxHealth, m.armour,
                            m.weapon.isEmpty() ? "—" : m.weapon,
                            m.courage, (10 - m.courage) * 10, m.loyalty,
                            Component.m_237115_(Loyalty.moodKey(m.loyalty)),
                            Component.m_237110_(m.free
                                    ? "gui.insanitywithothers.squad.wage_free"
                                    : "gui.insanitywithothers.squad.wage_days", m.daysPaid))))
                    .build());
            // Only sends the toggle and does not rebuild. The icon follows m.nightShift from the
            // roster being shown.
            this.m_142416_(IwoButton.builder(
                    Component.m_237113_(m.nightShift ? "§e☀" : "§7☾"),
                    button -> SanityNetwork.CHANNEL.sendToServer(
                        new WandZonePackets.ToggleNightShift(fm.entityId)))
                    .bounds(x + listW - 46, y, 22, 20)
                    .tooltip(Tooltip.m_257550_(Component.m_237110_(m.nightShift
                            ? "gui.insanitywithothers.squad.night_on"
                            : "gui.insanitywithothers.squad.night_off",
                            8)))
                    .build());
            // Watch toggle. With the cap reached the empty eye greys out
            // instead of failing when pressed; the tooltip explains the limit.
            boolean watched = SquadHud.isWatched(m.uuid);
            // Three watched workers is the cap. Already watched rows stay enabled so they can
            // still be unwatched.
            final boolean full = !watched && SquadHud.watchedCount() >= 3;
            IwoButton eye = this.m_142416_(IwoButton.builder(
                    Component.m_237113_(watched ? "§a◉" : full ? "§8○" : "§7○"),
                    button -> { SquadHud.toggleWatched(fm.uuid); m_232761_(); })
                    .bounds(x + listW - 22, y, 22, 20)
                    .tooltip(Tooltip.m_257550_(Component.m_237110_(
                            watched ? "gui.insanitywithothers.squad.unwatch"
                                    : full ? "gui.insanitywithothers.squad.watch_full"
                                           : "gui.insanitywithothers.squad.watch",
                            3)))
                    .build());
            // A full cap disables only the empty eye.
            eye.f_93623_ = !full;
            y += ROW;
        }

        // Pager under the visible page.
        if (paging) {
            // Pager buttons go directly below the last visible row; their callback rebuilds to
            // show the new page.
            for (Button b : list.pager(x, y, listW, 18,
                    matched.size(), perPage, this::m_232761_)) this.m_142416_(b);
        }

        // Right column: part and stance buttons of the selected worker.
        SquadPackets.Roster.Member m = current();
        // Right column is the same width as the list, flush with the panel's right margin.
        int rx = panelX + panelW - 10 - listW;
        // The playing row is wanted only when the part differs from the worker's own class. The
        // trained/untrained note is wanted only when a part is set (playingAs not "NONE").
        right = layoutRight(panelY, panelH,
            m != null && !m.playingAs.equals(m.className),      // something to show
            m != null && !m.playingAs.equals("NONE"));
        int ry = panelY + right.parts();
        if (m != null) {
            // Four buttons: "" = innate / your own class, then each learned part.
            // Glyphs keep the buttons narrow.
            String[] parts = { "", "WARRIOR", "ARCHER", "SHAMAN" };
            // Four buttons with 2px gaps. Example: listW 125 gives pw 29 and 4·29 + 3·2 = 122px.
            int pw = (listW - 6) / 4;
            for (int i = 0; i < parts.length; i++) {
                String part = parts[i];
                // The innate button is highlighted when the worker plays its own class.
                boolean cur = part.isEmpty() ? m.playingAs.equals(m.className) : m.playingAs.equals(part);
                int ord = part.isEmpty() ? -1 : classOrdinal(part);
                String label = partGlyph(part);
                this.m_142416_(IwoButton.builder(
                        Component.m_237113_((cur ? "§a" : "§7") + label),
                        button -> SanityNetwork.CHANNEL.sendToServer(
                            new SquadPackets.SetClass(m.entityId, ord)))
                        .bounds(rx + i * (pw + 2), ry, pw, 20)
                        .tooltip(Tooltip.m_257550_(Component.m_237115_(part.isEmpty()
                                ? "gui.insanitywithothers.squad.part_innate_tip"
                                : "gui.insanitywithothers.squad.part_tip." + part.toLowerCase())))
                        .build());
            }
            // Stances start right after the last label row chosen by layoutRight.
            ry = panelY + right.stances();
            // Stances of the worker's current part.
            String[] stances = stancesOf(m.playingAs);
            for (int i = 0; i < stances.length; i++) {
                // Stops at the first stance whose bottom edge would cross into the footer.
                if (ry + i * right.step() + right.step() - 2 > panelY + panelH - FOOTER) break;
                boolean cur = (m.tactic == i);
                final int idx = i;
                this.m_142416_(IwoButton.builder(
                        Component.m_237113_(cur ? "§a▸ " : "§f")
                                .m_7220_(Component.m_237115_(
                                        "gui.insanitywithothers.squad.stance." + stances[i])),
                        button -> SanityNetwork.CHANNEL.sendToServer(
                            new SquadPackets.SetTactic(m.entityId, idx)))
                        .bounds(rx, ry + i * right.step(), listW, right.step() - 2)
                        .tooltip(Tooltip.m_257550_(Component.m_237115_(
                                "gui.insanitywithothers.squad.stance." + stances[i] + ".tip")))
                        .build());
            }
            // Innate stand-in: sets the learned stance aside. Greyed out when
            // no stance is chosen.
            if (stances.length > 0 && ry + stances.length * right.step() + 4 + right.step() - 2 <= panelY + panelH - FOOTER) {
                // Added only when the worker's part has stances and the button, placed 4px below
                // them, still fits above the footer. It sends tactic -1.
                var innateBtn = this.m_142416_(IwoButton.builder(
                        Component.m_237115_(m.chosen
                                ? "gui.insanitywithothers.squad.innate"
                                : "gui.insanitywithothers.squad.innate_on"),
                        button -> SanityNetwork.CHANNEL.sendToServer(
                            new SquadPackets.SetTactic(m.entityId, -1)))
                        .bounds(rx, ry + stances.length * right.step() + 4, listW, right.step() - 2)
                        .tooltip(Tooltip.m_257550_(Component.m_237115_(
                                "gui.insanitywithothers.squad.innate_tip")))
                        .build());
                // Enabled only when m.chosen is set, so with no stance chosen it shows the
                // innate_on label and cannot be pressed.
                innateBtn.f_93623_ = m.chosen;
            }
        }
        // HUD options above Close: on/off, detail line and tidy, spanning the panel.
        int fx = panelX + 10;
        int fw = panelW - 20;
        // The footer starts FOOTER px above the panel bottom. It holds two 20px HUD rows 24px
        // apart and then Close at panelH - 26, which is 20 + 4 + 20 + 4 + 20 + 6 = 74.
        int fy = panelY + panelH - FOOTER;
        // Left half of the first footer row; the detail button takes the rest after a 4px gap.
        int fh = (fw - 4) / 2;
        this.m_142416_(IwoButton.builder(
                Component.m_237115_(SquadHud.enabled()
                        ? "gui.insanitywithothers.squad.hud_on"
                        : "gui.insanitywithothers.squad.hud_off"),
                button -> { SquadHud.setEnabled(!SquadHud.enabled()); m_232761_(); })
                .bounds(fx, fy, fh, 20)
                .tooltip(Tooltip.m_257550_(Component.m_237110_(
                        "gui.insanitywithothers.squad.hud_tip", 3)))
                .build());
        // Disabled while the HUD itself is off.
        this.m_142416_(IwoButton.builder(
                Component.m_237115_(HudConfig.SHOW_DETAIL.get()
                        ? "gui.insanitywithothers.squad.hud_detail_on"
                        : "gui.insanitywithothers.squad.hud_detail_off"),
                button -> { HudConfig.SHOW_DETAIL.set(!HudConfig.SHOW_DETAIL.get());
                    // Writes the changed config so the setting persists beyond this screen.
                    HudConfig.SPEC.save();
                    m_232761_(); })
                .bounds(fx + fh + 4, fy, fw - fh - 4, 20)
                .tooltip(Tooltip.m_257550_(
                        Component.m_237115_("gui.insanitywithothers.squad.hud_detail_tip")))
                .build()).f_93623_ = SquadHud.enabled();
        // Tidy: forget watched workers that are not in this roster.
        int ghosts = Math.max(0, SquadHud.watchedCount() - watchedHere());
        // Counts watched entries beyond those in this roster, never below zero; e.g. 3 watched
        // with 1 present gives 2. The button is enabled only when that count is positive, and it
        // passes this roster's UUIDs to SquadHud.forget.
        this.m_142416_(IwoButton.builder(
                Component.m_237110_(ghosts > 0
                        ? "gui.insanitywithothers.squad.hud_tidy"
                        : "gui.insanitywithothers.squad.hud_tidy_none", ghosts),
                button -> { SquadHud.forget(shownUuids()); m_232761_(); })
                .bounds(fx, fy + 24, fw, 20)
                .tooltip(Tooltip.m_257550_(
                        Component.m_237115_("gui.insanitywithothers.squad.hud_tidy_tip")))
                .build()).f_93623_ = ghosts > 0;
        // Centered 96px button on the last footer row.
        this.m_142416_(IwoButton.builder(Component.m_237115_("gui.insanitywithothers.squad.close"),
                button -> this.m_7379_())
                .bounds(panelX + panelW / 2 - 48, panelY + panelH - 26, 96, 20).build());
    }

    /** Watched workers in this roster. */
    private int watchedHere() {
        // Used only for the tidy button's count.
        int n = 0;
        for (SquadPackets.Roster.Member m : data.members)
            if (SquadHud.isWatched(m.uuid)) n++;
        return n;
    }

    /** UUIDs of every worker in this roster. */
    private Set<UUID> shownUuids() {
        // Set of UUIDs handed to SquadHud.forget by the tidy button.
        Set<UUID> out = new HashSet<>();
        for (SquadPackets.Roster.Member m : data.members) out.add(m.uuid);
        return out;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // Background first, then the panel and title, so widgets drawn by the super call at the
        // end sit on top.
        this.m_280273_(g);
        IwoPanel.draw(g, panelX, panelY, panelW, panelH);
        g.m_280653_(f_96547_, Component.m_237115_("gui.insanitywithothers.squad.title"),
                panelX + panelW / 2, panelY + 8, 0xFFFFFF);

        // With nobody in the roster only the message and the widgets are drawn.
        if (data.members.isEmpty()) {
            g.m_280554_(f_96547_, Component.m_237115_("gui.insanitywithothers.squad.nobody"),
                    panelX + 10, panelY + 30, panelW - 20, 0xA0A0A0);
            super.m_88315_(g, mouseX, mouseY, pt);
            return;
        }
        // Shown when the filter or search hides every row; the roster itself still has members.
        if (matched.isEmpty()) {
            g.m_280554_(f_96547_, Component.m_237115_("gui.insanitywithothers.squad.none_match"),
                    panelX + 10, pageTop + 4, listW, 0x808080);
        }
        // Health bars follow the paged rows; the widgets were placed to match.
        int x = panelX + 10;
        // Walks the same page as m_7856_, from pageTop with the same perPage, so each bar lands
        // under its name button.
        int y = pageTop;
        for (WorkerList.Row r : list.visible(matched, perPage)) {
            SquadPackets.Roster.Member m = byId(r.entityId());
            if (m == null) continue;
            // A maxHealth of zero or below gives an empty bar instead of a division. Overhealing
            // is capped at a full bar.
            float frac = m.maxHealth <= 0 ? 0 : Math.min(1f, m.health / m.maxHealth);
            int barW = listW - 24;
            // Example: barW 101 at half health fills 50px.
            int w = (int) (barW * frac);
            // Green above one half, amber above one quarter, otherwise red.
            int col = frac > 0.5f ? 0xFF3FA13F : frac > 0.25f ? 0xFFC9A227 : 0xFFB33A3A;
            g.m_280509_(x, y + 20, x + barW, y + 24, 0xFF202020);
            g.m_280509_(x, y + 20, x + w, y + 24, col);
            // The line they flee at.
            drawFearLine(g, x, y + 19, barW, m.courage);
            // Loyalty as a second bar.
            int lbar = barW;
            // Loyalty is clamped to 0..100 before scaling; e.g. 75 on a 101px bar fills 75px.
            int lw = (int) (lbar * Math.max(0, Math.min(100, m.loyalty)) / 100.0);
            // Blue from 55 up, amber from 30, red below.
            int lcol = m.loyalty >= 55 ? 0xFF3F7FA1 : m.loyalty >= 30 ? 0xFFC9A227 : 0xFFB33A3A;
            g.m_280509_(x, y + 24, x + lbar, y + 26, 0xFF202020);
            g.m_280509_(x, y + 24, x + lw, y + 26, lcol);
            y += ROW;
        }

        SquadPackets.Roster.Member m = current();
        if (m != null) {
            int rx = panelX + panelW - 10 - listW;
            // Name, class, playing-as part, courage and the flee point.
            g.m_280614_(f_96547_, Component.m_237113_("§f" + m.name), rx, panelY + right.name(), 0xFFFFFF, false);
            g.m_280614_(f_96547_, Component.m_237115_("gui.insanitywithothers.squad.class." + m.className.toLowerCase()),
                    rx, panelY + right.cls(), 0xA0A0A0, false);
            if (right.playing() >= 0)
                g.m_280614_(f_96547_,
                    Component.m_237110_("gui.insanitywithothers.squad.playing",
                        Component.m_237115_("gui.insanitywithothers.squad.part_name." + m.playingAs.toLowerCase())),
                    rx, panelY + right.playing(), 0xFFC9A227, false);
            // The courage line turns red when courage is below the worker's minCourage.
            int cc = m.courage >= m.minCourage ? 0xA0A0A0 : 0xFFB33A3A;
            g.m_280614_(f_96547_, Component.m_237110_(
                    "gui.insanitywithothers.squad.courage", m.courage, m.minCourage),
                    rx, panelY + right.courage(), cc, false);
            if (right.flees() >= 0)
                g.m_280614_(f_96547_, Component.m_237110_(
                        "gui.insanitywithothers.squad.flees_at", Math.round((10 - m.courage) * 10)),
                        rx, panelY + right.flees(), 0x808080, false);
            // Whether the played part is trained.
            if (right.note() >= 0)
            g.m_280614_(f_96547_,
                Component.m_237115_(m.trained
                    ? "gui.insanitywithothers.squad.part_trained" : "gui.insanitywithothers.squad.part_untrained"),
                rx, panelY + right.note(), m.trained ? 0xFF3FA13F : 0xFFC9A227, false);
        }
        // Widgets are drawn last, over the bars and labels.
        super.m_88315_(g, mouseX, mouseY, pt);
    }

    /**
     * Marks on a health bar the fraction below which the worker flees.
     */
    public static void drawFearLine(GuiGraphics g,
            int x, int top, int barW, int courage) {
        // Example: courage 7 gives 0.3, and on a 101px bar the mark sits at x + 30. Courage 10 or
        // more draws nothing, and courage 0 or less clamps to the bar's last pixel.
        final float at = (10 - courage) / 10.0F;
        if (at <= 0f) return;
        int px = x + Math.min(barW - 1, Math.round(barW * Math.min(1f, at)));
        g.m_280509_(px, top, px + 1, top + 6, 0xFFFF3030);
    }

    /**
     * Keeps the game running while the menu is open.
     */
    @Override public boolean m_7043_() { return false; }
}
