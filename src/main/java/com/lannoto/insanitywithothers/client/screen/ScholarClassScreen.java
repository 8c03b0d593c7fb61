/*
 * Lists the pupils from a ClassPackets.Open snapshot, filtered by a search string and split into
 * pages, with one button per pupil that sends an Enrol request carrying that pupil's id. accept
 * either refreshes the open panel in place with a new snapshot or opens a new one, keeping the
 * hire screen's menu so that closing can return there. Layout works out the panel's size, page
 * count and widget positions, and the draw method reuses those numbers for the status text. The
 * query is static, so it carries over between panels. Widgets are rebuilt on each snapshot, page
 * change or search edit.
 */
package com.lannoto.insanitywithothers.client.screen;

import com.lannoto.insanitywithothers.common.Network.ClassPackets;
import com.lannoto.insanitywithothers.common.Network.MimicMenuPackets;
import com.lannoto.insanitywithothers.common.Network.SanityNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * The class panel. Shows the seats and lists every pupil with a mark for whether
 * it is seated.
 *
 * <p>Click a name to seat or unseat that pupil. Pupils seated beyond the seat
 * count are marked in gold.</p>
 */
public class ScholarClassScreen extends Screen
{
    /**
     * Vertical pitch of one pupil row: a 20-pixel button plus a 2-pixel gap.
     */
    private static final int ROW = 22;
    private static final int PANEL_MAXW = 320;
    /**
     * Height of one wrapped text line; TEXT_ROWS of these are reserved above the search box for
     * the status text.
     */
    private static final int LINE = 11;
    private static final int TEXT_ROWS = 4;

    /**
     * Replaced by update with each new snapshot; matching, enrolled and seatRank all read it.
     */
    private ClassPackets.Open view;
    /**
     * Menu of the hire screen this panel was opened from, or null; it decides where closing goes.
     */
    private final MimicMenuPackets.OpenMenu menu;

    /**
     * Static, so the query outlives this instance and is written back into each new search box,
     * including in the next panel opened.
     */
    private static String search = "";
    private EditBox searchBox;

    /**
     * Zero-based page index, clamped to the valid range on each layout.
     */
    private int page;
    /**
     * Set during layout and read when drawing.
     */
    private int panelX, panelY, panelW, panelH;
    private int perPage;

    public ScholarClassScreen(ClassPackets.Open view, MimicMenuPackets.OpenMenu menu)
    {
        super(Component.m_237115_("gui.insanitywithothers.teach.title"));
        this.view = view;
        this.menu = menu;
    }

    /** Set from {@link ClassPackets.Open}. Refreshes the panel if it is already
     *  open, keeping the search box focused and its cursor in place while typing. */
    public static void accept(ClassPackets.Open view)
    {
        Minecraft mc = Minecraft.m_91087_();
        // An open panel is updated in place rather than replaced, so its page and search survive
        // the refresh.
        if (mc.f_91080_ instanceof ScholarClassScreen open)
        {
            open.update(view);
            return;
        }

        // Keeps the hire screen's menu if that screen is showing, so the back button can return to
        // it.
        MimicMenuPackets.OpenMenu menu = mc.f_91080_ instanceof MimicHireScreen h
            ? h.menuData() : null;
        mc.m_91152_(new ScholarClassScreen(view, menu));
    }

    private void update(ClassPackets.Open view)
    {
        this.view = view;
        // While the search box has focus, a plain rebuild would drop the focus and cursor in the
        // middle of typing.
        boolean typing = searchBox != null && searchBox.m_93696_();
        if (typing)
        {
            rebuildKeepingFocus();
        }
        else
        {
            m_169413_();
            m_7856_();
        }
    }

    /**
     * Returns a new list of the pupils whose name or translated role contains the query, ignoring
     * case; a blank query keeps everyone. Example: "SMI" keeps a pupil named "Smith" and one whose
     * role reads "Blacksmith".
     */
    private List<ClassPackets.Pupil> matching()
    {
        List<ClassPackets.Pupil> out = new ArrayList<>(view.pupils);
        if (!search.isBlank())
        {
            String needle = search.toLowerCase(Locale.ROOT);
            out.removeIf(r -> !r.name.toLowerCase(Locale.ROOT).contains(needle)
                && !I18n.m_118938_(r.role).toLowerCase(Locale.ROOT).contains(needle));
        }
        return out;
    }

    /**
     * Counts over the whole pupil list, not only the pupils that match the search.
     */
    private int enrolled()
    {
        int n = 0;
        for (ClassPackets.Pupil r : view.pupils) if (r.enrolled) n++;
        return n;
    }

    /**
     * The pupil's 1-based position among enrolled pupils in list order; for a pupil who is not
     * enrolled it is the count of enrolled pupils before it. Example: enrolled flags [yes, no,
     * yes] give the third pupil rank 2.
     */
    private int seatRank(ClassPackets.Pupil pupil)
    {
        int n = 0;
        for (ClassPackets.Pupil r : view.pupils)
        {
            if (r.enrolled) n++;
            if (r == pupil) break;
        }
        return n;
    }

    @Override
    protected void m_7856_()
    {
        List<ClassPackets.Pupil> all = matching();
        this.panelW = Math.min(PANEL_MAXW, this.f_96543_ - 20);
        // Height of everything in the panel besides the pupil rows.
        int chrome = 154;
        // Rows that fit after the chrome and 10-pixel margins, never fewer than one. Example: a
        // screen height of 400 gives (400 - 20 - 154) / 22 = 10 rows.
        this.perPage = Math.max(1, (this.f_96544_ - 20 - chrome) / ROW);
        // Ceiling division; an empty list still counts as one page.
        int pages = Math.max(1, (all.size() + perPage - 1) / perPage);
        // Pulls back a stale page, for example to page 0 when a search shrinks three pages to one.
        this.page = Math.max(0, Math.min(this.page, pages - 1));

        // Keeps at least one row of height, which leaves room for the empty-list message.
        int rowsNow = Math.max(1, Math.min(all.size(), perPage));
        this.panelH = Math.min(this.f_96544_ - 20, chrome
            + rowsNow * ROW);
        this.panelX = (this.f_96543_ - panelW) / 2;
        this.panelY = Math.max(10, (this.f_96544_ - panelH) / 2);
        int x = panelX + 10;
        int w = panelW - 20;
        int y = panelY + 20 + LINE * TEXT_ROWS;

        searchBox = new EditBox(this.f_96547_, x, y, w, 18,
            Component.m_237115_("gui.insanitywithothers.teach.search"));
        searchBox.m_257771_(Component.m_237115_("gui.insanitywithothers.teach.search"));
        searchBox.m_94199_(32);
        searchBox.m_94144_(search);
        // Unchanged text is ignored; any real change goes back to the first page and rebuilds
        // without losing focus.
        searchBox.m_94151_(t ->
        {
            if (t.equals(search)) return;
            search = t;
            page = 0;
            rebuildKeepingFocus();
        });
        m_142416_(searchBox);
        y += 24;

        Button clear = IwoButton.builder(Component.m_237115_(
            "gui.insanitywithothers.teach.dismiss_all"), btn -> send(new UUID(0L, 0L)))
            .bounds(x, y, w, 20)
            .tooltip(Tooltip.m_257550_(Component.m_237115_(
                "gui.insanitywithothers.teach.dismiss_all_tip")))
            .build();
        // Enabled only while at least one pupil is enrolled.
        clear.f_93623_ = enrolled() > 0;
        m_142416_(clear);
        y += 24;

        // A negative seat count is treated as zero, which makes every enrolled pupil count as
        // overflow.
        int seats = Math.max(0, view.seats);
        int from = page * perPage;
        int to = Math.min(all.size(), from + perPage);

        for (int i = from; i < to; i++)
        {
            ClassPackets.Pupil r = all.get(i);

            // Example: with 2 seats, the third enrolled pupil has rank 3 > 2, so it gets the gold
            // mark and the over-limit tooltip.
            boolean overflow = r.enrolled && seatRank(r) > seats;
            // Section-sign colour codes: gold tick for overflow, green tick for seated, grey
            // square for not enrolled.
            String mark = r.enrolled ? (overflow ? "\u00a76\u2714 " : "\u00a7a\u2714 ") : "\u00a77\u25AB ";
            String label = mark + r.name
                + " \u00a78" + I18n.m_118938_(r.role) + " \u00a78lv" + r.level
                + " \u00a78\u00B7 " + r.blocks + "m";
            // A click only sends the request; the rows change when a new snapshot is passed to
            // accept.
            m_142416_(IwoButton.builder(Component.m_237113_(label),
                    btn -> send(r.id))
                .bounds(x, y + (i - from) * ROW, w, 20)
                .tooltip(Tooltip.m_257550_(Component.m_237110_(overflow
                    ? "gui.insanitywithothers.teach.over_tip"
                    : r.enrolled ? "gui.insanitywithothers.teach.off_tip"
                        : "gui.insanitywithothers.teach.on_tip", r.name)))
                .build());
        }

        // The footer is pinned to the panel's bottom edge, whatever the number of rows.
        int footY = panelY + panelH - 26;
        var prev = m_142416_(
            IwoButton.builder(Component.m_237113_("<"), btn -> { page--; rebuild(); })
                .bounds(x, footY, 24, 20).build());
        // Previous is disabled on the first page and next on the last, so the page never leaves
        // its range.
        prev.f_93623_ = page > 0;
        m_142416_(IwoButton.builder(
                Component.m_237115_("gui.insanitywithothers.teach.back"), btn -> m_7379_())
            .bounds(x + 28, footY, w - 56, 20).build());
        var next = m_142416_(
            IwoButton.builder(Component.m_237113_(">"), btn -> { page++; rebuild(); })
                .bounds(x + w - 24, footY, 24, 20).build());
        next.f_93623_ = page < pages - 1;
    }

    private void send(UUID pupil)
    {
        SanityNetwork.CHANNEL.sendToServer(new ClassPackets.Enrol(view.entityId, pupil));
    }

    private void rebuild()
    {
        m_169413_();
        m_7856_();
    }

    /**
     * The cursor is read before the rebuild because layout replaces searchBox with a new box; that
     * new box then gets focus and the old cursor.
     */
    private void rebuildKeepingFocus()
    {
        int cursor = searchBox.m_94207_();
        m_169413_();
        m_7856_();
        m_7522_(searchBox);
        searchBox.m_93692_(true);
        searchBox.m_94192_(cursor);
    }

    @Override
    public void m_7379_()
    {
        // With a saved menu, closing opens a new hire screen built from it; otherwise the
        // superclass behaviour runs.
        if (menu != null) Minecraft.m_91087_().m_91152_(new MimicHireScreen(menu));
        else super.m_7379_();
    }

    @Override
    public boolean m_7043_()
    {
        return false;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial)
    {
        m_280273_(g);
        IwoPanel.draw(g, panelX, panelY, panelW, panelH);

        int cx = panelX + panelW / 2;
        g.m_280137_(this.f_96547_, I18n.m_118938_("gui.insanitywithothers.teach.title"),
            cx, panelY + 8, 0xFFD700);

        String state;
        // Only the first failing condition is shown, checked in this order: no XP rate, off duty,
        // no room marked, otherwise ready.
        if (view.xpPerMin <= 0)
        {
            state = "\u00a7c" + I18n.m_118938_("gui.insanitywithothers.teach.too_green_line", view.level);
        }
        else if (!view.onDuty)
        {
            state = "\u00a7e" + I18n.m_118938_("gui.insanitywithothers.teach.not_on_duty");
        }
        else if (!view.roomMarked)
        {
            state = "\u00a7e" + I18n.m_118938_("gui.insanitywithothers.teach.no_room_line");
        }
        else
        {
            state = "\u00a7a" + I18n.m_118938_("gui.insanitywithothers.teach.ready");
        }
        // wrapped returns the y below its last line, so the seat line follows however many lines
        // the status wrapped to.
        int ty = wrapped(g, state, cx, panelY + 20, 0xFFFFFF);

        wrapped(g, "\u00a77" + I18n.m_118938_("gui.insanitywithothers.teach.seats",
            enrolled(), view.seats, view.xpPerMin), cx, ty, 0xAAAAAA);

        // An empty class and a search that matches nobody get different messages.
        if (view.pupils.isEmpty())
        {
            g.m_280137_(this.f_96547_, "\u00a77"
                + I18n.m_118938_("gui.insanitywithothers.teach.nobody"),
                cx, panelY + 110, 0xAAAAAA);
        }
        else if (matching().isEmpty())
        {
            g.m_280137_(this.f_96547_, "\u00a77"
                + I18n.m_118938_("gui.insanitywithothers.teach.no_match"),
                cx, panelY + 110, 0xAAAAAA);
        }

        super.m_88315_(g, mouseX, mouseY, partial);
    }

    /**
     * Splits the text to the panel width minus 16, draws each line centred on cx and returns the
     * next free y.
     */
    private int wrapped(GuiGraphics g, String text, int cx, int y, int colour)
    {
        for (FormattedCharSequence line : this.f_96547_.m_92923_(
            Component.m_237113_(text), panelW - 16))
        {
            g.m_280364_(this.f_96547_, line, cx, y, colour);
            y += LINE;
        }
        return y;
    }
}
