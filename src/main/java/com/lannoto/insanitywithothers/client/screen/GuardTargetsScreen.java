package com.lannoto.insanitywithothers.client.screen;

import com.lannoto.insanitywithothers.common.Network.GuardOrderPackets;
import com.lannoto.insanitywithothers.common.Network.SanityNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Guard hit list — pick which players this guard may strike, or none (anyone). Long lists search
 * and page; type a name not on the list to add it. Back returns to Guard Orders.
 */
public class GuardTargetsScreen extends Screen {
    /**
     * Each name row takes this many pixels of height; the buttons are 20 tall, which leaves a
     * 2-pixel gap between rows.
     */
    private static final int ROW = 22;
    private static final int PANEL_MAXW = 300;

    private GuardOrderPackets.OpenOrders data;
    private int page, panelX, panelY, panelW, panelH, perPage;
    /** Static, so the filter carries over between visits. */
    private static String search = "";
    private EditBox searchBox;

    public GuardTargetsScreen(GuardOrderPackets.OpenOrders data) {
        super(Component.m_237115_("gui.insanitywithothers.guard_targets.title"));
        this.data = data;
    }

    public static void open(GuardOrderPackets.OpenOrders data) {
        Minecraft.m_91087_().m_91152_(new GuardTargetsScreen(data));
    }

    /** Server pushed a refreshed hit list. */
    public void update(GuardOrderPackets.OpenOrders fresh) {
        this.data = fresh;
        // while the player is typing, keep the search box focused and its cursor in place
        if (searchBox != null && searchBox.m_93696_()) {
            rebuildKeepingFocus();
        } else {
            rebuild();
        }
    }

    /** Online players plus everyone named on the hit list, narrowed by the search, sorted A-Z. */
    private List<String> names() {
        // Starts from the online players and adds listed names that match no online player,
        // ignoring case, so an offline target still shows up as a row.
        List<String> out = new ArrayList<>(data.online);
        for (String named : data.hits) {
            boolean already = false;
            for (String o : out)
                if (o.equalsIgnoreCase(named)) {
                    already = true;
                    break;
                }
            if (!already)
                out.add(named);
        }
        if (!search.isBlank()) {
            // Locale.ROOT keeps the case-insensitive match the same whatever the system's default
            // locale is.
            String needle = search.toLowerCase(java.util.Locale.ROOT);
            out.removeIf(n -> !n.toLowerCase(java.util.Locale.ROOT).contains(needle));
        }
        out.sort(String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    /** The filter is free text — if it's not an exact match for anyone we know, offer it as an add. */
    private boolean typedIsNew() {
        String t = search.trim();
        // Text longer than 16 characters cannot be a player name, so it never gets an add row.
        if (t.isEmpty() || t.length() > 16)
            return false; // 16 = max player name length
        for (String n : data.online)
            if (n.equalsIgnoreCase(t))
                return false;
        for (String n : data.hits)
            if (n.equalsIgnoreCase(t))
                return false;
        return true;
    }

    /**
     * The match ignores case, so an online row is ticked even when the hit list spells the name
     * with different case.
     */
    private boolean named(String who) {
        for (String n : data.hits)
            if (n.equalsIgnoreCase(who))
                return true;
        return false;
    }

    @Override
    protected void m_7856_() {
        List<String> all = names();
        // panel width capped, height fits as many name rows as the window allows
        panelW = Math.min(PANEL_MAXW, f_96543_ - 20);
        boolean addRow = typedIsNew();
        // The fixed height is 130 pixels for the title, the state line, the search box, the anyone
        // button and the footer, plus 24 when the add row is shown.
        int chrome = 130 + (addRow ? 24 : 0);
        // For example, a window 260 pixels tall gives (260 - 20 - 130) / 22 = 5 rows per page, and
        // there is always at least 1.
        perPage = Math.max(1, (f_96544_ - 20 - chrome) / ROW);
        // This is ceiling division, so 11 names at 5 per page gives 3 pages, and an empty list
        // still counts as 1 page.
        int pages = Math.max(1, (all.size() + perPage - 1) / perPage);
        // The list can shrink through a server update or a narrower filter, so the current page is
        // pulled back into range.
        if (page >= pages)
            page = pages - 1;
        if (page < 0)
            page = 0;
        // The panel is sized for the rows that page actually shows; for example, 3 names give a
        // height of 130 + 66 = 196.
        panelH = Math.min(f_96544_ - 20, chrome + Math.min(all.size(), perPage) * ROW);
        panelX = (f_96543_ - panelW) / 2;
        panelY = Math.max(10, (f_96544_ - panelH) / 2);
        int x = panelX + 10, w = panelW - 20;

        // one column: title, one-line state, search, [+add], [anyone], names, footer
        int y = panelY + 36;

        searchBox = new EditBox(f_96547_, x, y, w, 18, Component.m_237115_("gui.insanitywithothers.guard_targets.search"));
        searchBox.m_257771_(Component.m_237115_("gui.insanitywithothers.guard_targets.search"));
        searchBox.m_94199_(16);
        searchBox.m_94144_(search); // filter carries between visits — see `search`
        // The responder is attached after the value is set, so restoring the saved filter does not
        // itself cause a rebuild.
        searchBox.m_94151_(t -> {
            if (t.equals(search))
                return; // unchanged text: nothing to refilter
            search = t;
            // A new filter changes the list, so paging starts again from the first page.
            page = 0;
            // A rebuild replaces this box, so typing would lose focus unless focus is carried
            // over.
            rebuildKeepingFocus();
        });
        m_142416_(searchBox);
        y += 24;
        if (addRow) {
            String typed = search.trim();
            m_142416_(IwoButton.builder(Component.m_237110_("gui.insanitywithothers.guard_targets.add", typed), b -> SanityNetwork.CHANNEL.sendToServer(
                    new com.lannoto.insanitywithothers.common.Network.GuardOrderPackets.ToggleHit(data.mimicId, typed)))
                    .bounds(x, y, w, 20).tooltip(Tooltip.m_257550_(Component.m_237110_("gui.insanitywithothers.guard_targets.add_tip", typed)))
                    .build());
            y += 24;
        }
        IwoButton anyone = m_142416_(IwoButton.builder(Component.m_237115_("gui.insanitywithothers.guard_targets.anyone"), b -> SanityNetwork.CHANNEL
                .sendToServer(new GuardOrderPackets.ToggleHit(data.mimicId, "")))
                .bounds(x, y, w, 20).tooltip(Tooltip.m_257550_(Component.m_237115_("gui.insanitywithothers.guard_targets.anyone_tip"))).build());
        // With no names on the list, this button is disabled.
        anyone.f_93623_ = !data.hits.isEmpty(); // already anyone → nothing to clear
        y += 26;

        String me = Minecraft.m_91087_().f_91074_ == null ? "" : Minecraft.m_91087_().f_91074_.m_36316_().getName();
        int from = page * perPage, to = Math.min(all.size(), from + perPage);
        for (int i = from; i < to; i++) {
            final String who = all.get(i);
            boolean on = named(who);
            boolean self = who.equalsIgnoreCase(me);
            // Rows for online players take their spelling straight from the online list, so an
            // exact contains() check is enough here.
            boolean offline = !data.online.contains(who); // named on the list but not online
            // §c, §7 and §8 are the standard chat colour codes for red, grey and dark grey.
            String label = (on ? "§c✘ " : "§7▫ ") + who + (self ? " §8(you)" : "") + (offline ? " §8(offline)" : "");
            m_142416_(IwoButton.builder(Component.m_237113_(label), b -> SanityNetwork.CHANNEL
                    .sendToServer(new GuardOrderPackets.ToggleHit(data.mimicId, who)))
                    .bounds(x, y + (i - from) * ROW, w, 20)
                    .tooltip(Tooltip.m_257550_(Component.m_237110_(
                            on ? "gui.insanitywithothers.guard_targets.on_tip" : self ? "gui.insanitywithothers.guard_targets.self_tip"
                                    : "gui.insanitywithothers.guard_targets.off_tip", who)))
                    .build());
        }

        // The footer is pinned to the bottom of the panel, not placed after the last row.
        int footerY = panelY + panelH - 26;
        IwoButton prev = m_142416_(IwoButton.builder(Component.m_237113_("<"), b -> {
            page--;
            rebuild();
        }).bounds(x, footerY, 24, 20).build());
        // Prev and next are disabled at the first and last page, so the page number never leaves
        // range.
        prev.f_93623_ = page > 0;
        m_142416_(IwoButton.builder(Component.m_237115_("gui.insanitywithothers.guard_targets.back"), b -> GuardOrdersScreen.open(data))
                .bounds(x + 28, footerY, w - 56, 20).build());
        IwoButton next = m_142416_(IwoButton.builder(Component.m_237113_(">"), b -> {
            page++;
            rebuild();
        }).bounds(x + w - 24, footerY, 24, 20).build());
        next.f_93623_ = page < pages - 1;
    }

    private void rebuild() {
        m_169413_();
        m_7856_();
    }

    /** Rebuilds the widgets but keeps the search box focused with its cursor in place. */
    private void rebuildKeepingFocus() {
        // Read the cursor first, because init creates a new search box; the focus calls below then
        // apply to that new box.
        int cursor = searchBox.m_94207_();
        m_169413_();
        m_7856_();
        m_7522_(searchBox);
        searchBox.m_93692_(true);
        searchBox.m_94192_(cursor);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        m_280273_(g);
        IwoPanel.draw(g, panelX, panelY, panelW, panelH);
        g.m_280653_(f_96547_, Component.m_237110_("gui.insanitywithothers.guard_targets.title_named", data.name), panelX + panelW / 2,
                panelY + 8, 0xFFFFFF);
        // one-line state: anyone, or how many are named
        g.m_280653_(f_96547_, Component.m_237110_(
                data.hits.isEmpty() ? "gui.insanitywithothers.guard_targets.state_anyone" : "gui.insanitywithothers.guard_targets.state_only", data.hits.size()),
                panelX + panelW / 2, panelY + 22, 0xFFAAAAAA);
        super.m_88315_(g, mouseX, mouseY, partial);
    }

    @Override
    public boolean m_7043_() {
        return false; // the game keeps running behind this screen
    }
}
