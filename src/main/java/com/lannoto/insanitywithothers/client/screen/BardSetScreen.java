/*
 * Shows a bard's settings as sent by the server and turns each setting press into a request back
 * to it. accept either refreshes an already open copy through update or opens a new screen,
 * keeping the hire menu data when it replaces MimicHireScreen. The setting buttons do not change
 * the shown data; they send a BardPackets.Set, and the server's next Open arrives through accept
 * and rebuilds every widget from the fresh data. The search text and chosen tab are static, so
 * they carry over between openings, while the page is clamped on every layout. m_7856_ computes
 * the panel geometry that m_88315_ later draws behind the widgets.
 */
package com.lannoto.insanitywithothers.client.screen;

import com.lannoto.insanitywithothers.common.Network.BardPackets;
import com.lannoto.insanitywithothers.common.Network.MimicMenuPackets;
import com.lannoto.insanitywithothers.common.Network.SanityNetwork;
import com.lannoto.insanitywithothers.common.compat.MelodiesCompat;
import com.lannoto.insanitywithothers.common.entity.social.BardSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.RecordItem;

/** Bard settings panel: play mode, when/loop toggles and a paged, searchable list of records or tunes,
 *  drawn with the shared {@link IwoPanel}/{@link IwoButton}. */
public class BardSetScreen extends Screen {
    /**
     * ROW is the vertical pitch of one list row in pixels; PANEL_MAXW caps the panel width on wide
     * screens.
     */
    private static final int ROW = 22, PANEL_MAXW = 320;

    /**
     * Not final because update swaps in each fresh packet from the server.
     */
    private BardPackets.Open data;
    /**
     * Null when the screen was not opened over MimicHireScreen, in which case m_7379_ falls back
     * to the default close.
     */
    private final MimicMenuPackets.OpenMenu menu;  // for going back to the Hire screen
    /**
     * Static, so it survives reopening; both tab buttons reset it to "" because a search for one
     * list rarely fits the other.
     */
    private static String search = "";
    private static boolean songsTab = false;       // false = Records, true = Songs
    private EditBox searchBox;
    /**
     * May go out of range after a search or refresh; m_7856_ clamps it to the last page.
     */
    private int page;
    /**
     * Set only by m_7856_ and read by m_88315_ and the row builders, so drawing relies on a layout
     * pass having run.
     */
    private int panelX, panelY, panelW, panelH, perPage;

    public BardSetScreen(BardPackets.Open data, MimicMenuPackets.OpenMenu menu) {
        super(Component.m_237115_("gui.insanitywithothers.bard.title"));
        this.data = data;
        this.menu = menu;
    }

    public static void accept(BardPackets.Open fresh) {
        Minecraft mc = Minecraft.m_91087_();
        // An already open screen is updated in place, which keeps its menu link, page and search
        // focus.
        if (mc.f_91080_ instanceof BardSetScreen open) { open.update(fresh); return; }
        // The hire menu data is captured only when the current screen is MimicHireScreen;
        // otherwise the back button just closes.
        MimicMenuPackets.OpenMenu menu = mc.f_91080_ instanceof MimicHireScreen hire ? hire.menuData() : null;
        mc.m_91152_(new BardSetScreen(fresh, menu));
    }

    private void update(BardPackets.Open fresh) {
        this.data = fresh;
        // While the search box reports focus, a server refresh rebuilds through
        // rebuildKeepingFocus so the typed text, focus and cursor carry over to the new box.
        boolean typing = searchBox != null && searchBox.m_93696_();
        if (typing) rebuildKeepingFocus();
        else { m_169413_(); m_7856_(); }
    }

    /** A readable name for an item id — the record name, or the item's own hover name. */
    private static String nameOf(String itemId) {
        // An id that BardSet does not recognise is shown as the raw id, and searches then match
        // against that id.
        Item item = BardSet.byId(itemId);
        if (item == null) return itemId;
        if (item instanceof RecordItem disc) return disc.m_43050_().getString();
        return new ItemStack(item).m_41786_().getString();
    }

    /** The display name of a melody tune — from the tune list, or the title MelodiesCompat gives its id. */
    private String tuneName(String id) {
        // Linear scan of the tune list; a melodyOne that is not in the list still gets a title
        // from MelodiesCompat.
        for (BardPackets.Tune t : data.tunes) if (t.id.equals(id)) return t.name;
        return MelodiesCompat.melodyTitle(id);
    }

    /**
     * Copies the records and keeps those whose display name contains the search text, ignoring
     * case under Locale.ROOT; a blank search keeps all, and the server's order is preserved.
     */
    private List<BardPackets.Track> matching() {
        List<BardPackets.Track> out = new ArrayList<>(data.tracks);
        if (!search.isBlank()) {
            String needle = search.toLowerCase(Locale.ROOT);
            out.removeIf(t -> !nameOf(t.itemId).toLowerCase(Locale.ROOT).contains(needle));
        }
        return out;
    }

    /** The tunes whose name contains the search text. */
    private List<BardPackets.Tune> matchingTunes() {
        // Same filter as matching, but against the tune's own name, so no item lookup is needed.
        List<BardPackets.Tune> out = new ArrayList<>(data.tunes);
        if (!search.isBlank()) {
            String needle = search.toLowerCase(Locale.ROOT);
            out.removeIf(t -> !t.name.toLowerCase(Locale.ROOT).contains(needle));
        }
        return out;
    }

    /** True only while the Songs tab is both open and wanted — when there are no tunes there is no tab
     *  to be on. */
    private boolean onSongs() { return songsTab && !data.tunes.isEmpty(); }

    /** The active tab's Play mode; each tab keeps its own mode. */
    private BardSet.Mode mode() { return BardSet.Mode.byOrdinal(onSongs() ? data.melodyMode : data.mode); }

    @Override
    protected void m_7856_() {
        // The tab row is offered whenever any tune exists, independent of which tab is chosen.
        boolean tabs = !data.tunes.isEmpty();
        boolean songs = onSongs();
        // Only the active tab's list is filtered; the other stays empty so rows counts one list.
        List<BardPackets.Track> all = songs ? List.of() : matching();
        List<BardPackets.Tune> tunes = songs ? matchingTunes() : List.of();
        int rows = songs ? tunes.size() : all.size();

        panelW = Math.min(PANEL_MAXW, this.f_96543_ - 20);
        // Height taken by everything but the list rows.
        int chrome = 24 + (tabs ? 24 : 0) + 24 + 24 + 24 + 24 + 26 + 10;
        // Rows that fit, at least one: a 400-pixel-high screen without tabs gives (400 - 20 - 156)
        // / 22 = 10.
        perPage = Math.max(1, (this.f_96544_ - 20 - chrome) / ROW);
        // Ceiling division with a floor of one page, so 23 rows at 10 per page give 3 pages and an
        // empty list still has page 0.
        int pages = Math.max(1, (rows + perPage - 1) / perPage);
        page = Math.max(0, Math.min(page, pages - 1));
        // The panel fits the rows on this page but always reserves one row, which is where the
        // no-match text is drawn, and never exceeds the screen height minus 20.
        panelH = Math.min(this.f_96544_ - 20, chrome + Math.max(1, Math.min(rows, perPage)) * ROW);

        panelX = (this.f_96543_ - panelW) / 2;
        panelY = Math.max(10, (this.f_96544_ - panelH) / 2);
        int x = panelX + 10, w = panelW - 20, gap = 4;
        int y = panelY + 24;

        // Records vs Songs tabs, only offered when there are tunes.
        if (tabs) {
            int tw = (w - gap) / 2;
            Button records = IwoButton.builder(Component.m_237115_("gui.insanitywithothers.bard.tab.records"), press -> {
                songsTab = false; search = ""; page = 0; rebuild();
            }).bounds(x, y, tw, 20)
                    .tooltip(Tooltip.m_257550_(Component.m_237115_("gui.insanitywithothers.bard.tab.records_tip"))).build();
            // The current tab's button is set to false, so only the other tab can be pressed.
            records.f_93623_ = songs;
            m_142416_(records);
            Button melodies = IwoButton.builder(Component.m_237115_("gui.insanitywithothers.bard.tab.songs"), press -> {
                songsTab = true; search = ""; page = 0; rebuild();
            }).bounds(x + tw + gap, y, w - tw - gap, 20)
                    .tooltip(Tooltip.m_257550_(Component.m_237115_("gui.insanitywithothers.bard.tab.songs_tip"))).build();
            melodies.f_93623_ = !songs;
            m_142416_(melodies);
            y += 24;
        }

        // Play mode.
        BardSet.Mode[] modes = BardSet.Mode.values();
        // Splits the row evenly among all modes with gaps between them; any remainder pixels are
        // left unused on the right.
        int mw = (w - gap * (modes.length - 1)) / modes.length;
        for (int i = 0; i < modes.length; i++) {
            BardSet.Mode m = modes[i];
            // The Songs tab has its own tooltip keys.
            String tip = songs
                    ? "gui.insanitywithothers.bard.melody.mode." + m.name().toLowerCase(Locale.ROOT) + "_tip"
                    : m.titleKey() + "_tip";
            // The Songs tab sends MELODY_MODE and the Records tab sends MODE, each carrying the
            // mode's ordinal, because each tab keeps its own mode on the server.
            Button b = IwoButton.builder(Component.m_237115_(m.titleKey()),
                    btn -> send(songs ? BardPackets.Op.MELODY_MODE : BardPackets.Op.MODE, m.ordinal(), "")
            ).bounds(x + i * (mw + gap), y, mw, 20)
                    .tooltip(Tooltip.m_257550_(Component.m_237115_(tip))).build();
            // The button for the mode already in effect is set to false, so pressing it again is
            // not offered.
            b.f_93623_ = mode() != m;
            m_142416_(b);
        }
        y += 24;

        // Play / stop.
        m_142416_(IwoButton.builder(Component.m_237115_(data.onDuty
                    ? "gui.insanitywithothers.bard.stop" : "gui.insanitywithothers.bard.play"),
                press -> send(BardPackets.Op.PLAY, 0, "")).bounds(x, y, w, 20)
                .tooltip(Tooltip.m_257550_(Component.m_237115_(data.onDuty
                    ? "gui.insanitywithothers.bard.stop_tip" : "gui.insanitywithothers.bard.play_tip"))).build());
        y += 24;

        // When (cycles to the next option) + Loop, half a row each.
        int halfW = (w - gap) / 2;
        // The button shows the current When and sends the ordinal of when.next(), so repeated
        // presses step through the options.
        BardSet.When when = BardSet.When.byOrdinal(data.when);
        m_142416_(IwoButton.builder(Component.m_237110_("gui.insanitywithothers.bard.when",
                        Component.m_237115_(when.titleKey())),
                press -> send(BardPackets.Op.WHEN, when.next().ordinal(), "")).bounds(x, y, halfW, 20)
                .tooltip(Tooltip.m_257550_(Component.m_237115_("gui.insanitywithothers.bard.when_tip"))).build());
        // Sends the opposite of the current loop flag as 1 or 0.
        m_142416_(IwoButton.builder(Component.m_237115_(data.loop
                        ? "gui.insanitywithothers.bard.loop_on" : "gui.insanitywithothers.bard.loop_off"),
                press -> send(BardPackets.Op.LOOP, data.loop ? 0 : 1, ""))
                .bounds(x + halfW + gap, y, w - halfW - gap, 20)
                .tooltip(Tooltip.m_257550_(Component.m_237115_(data.loop
                    ? "gui.insanitywithothers.bard.loop_on_tip" : "gui.insanitywithothers.bard.loop_off_tip"))).build());
        y += 24;

        // Search.
        String searchKey = songs ? "gui.insanitywithothers.bard.song_search" : "gui.insanitywithothers.bard.search";
        searchBox = new EditBox(f_96547_, x, y, w, 18, Component.m_237115_(searchKey));
        searchBox.m_257771_(Component.m_237115_(searchKey));
        searchBox.m_94199_(32);
        searchBox.m_94144_(search);
        // Returns early when the text equals the stored search, so a no-op change does not
        // rebuild; a real change resets to page 0 because the filtered list changed length.
        searchBox.m_94151_(t -> { if (t.equals(search)) return; search = t; page = 0; rebuildKeepingFocus(); });
        m_142416_(searchBox);
        y += 24;

        // Song/tune rows: a name/star button plus a 1× button that picks only that entry.
        int oneW = 26;
        // Slices this page from the filtered list: page 2 with 10 per page and 23 rows covers
        // indices 20 to 22.
        int from = page * perPage, to = Math.min(rows, from + perPage);
        for (int i = from; i < to; i++) {
            int ry = y + (i - from) * ROW;
            if (songs) addTuneRow(tunes.get(i), x, ry, w, oneW, gap);
            else addTrackRow(all.get(i), x, ry, w, oneW, gap);
        }

        // Page bar.
        int footY = panelY + panelH - 26;
        // The page arrows edit page and rebuild locally; each is set to false at its end of the
        // range.
        m_142416_(IwoButton.builder(Component.m_237113_("<"), press -> { page--; rebuild(); })
                .bounds(x, footY, 24, 20).build()).f_93623_ = page > 0;
        // Goes through m_7379_, so Back returns to the hire screen when menu data is held.
        m_142416_(IwoButton.builder(Component.m_237115_("gui.insanitywithothers.bard.back"),
                press -> m_7379_()).bounds(x + 28, footY, w - 56, 20).build());
        m_142416_(IwoButton.builder(Component.m_237113_(">"), press -> { page++; rebuild(); })
                .bounds(x + w - 24, footY, 24, 20).build()).f_93623_ = page < pages - 1;
    }

    /** One record: a star toggle with its name and ownership, and a 1× button that picks it as the one. */
    private void addTrackRow(BardPackets.Track t, int x, int ry, int w, int oneW, int gap) {
        boolean isOne = t.itemId.equals(data.one);
        String marker = t.starred ? "§e★ " : "§8☆ ";
        // Unowned records are greyed and tagged, but stay listed so they can still be starred.
        String label = marker + (t.owned ? "§f" : "§8") + nameOf(t.itemId)
                + (t.owned ? "" : " §8" + I18n.m_118938_("gui.insanitywithothers.bard.unowned"));
        m_142416_(IwoButton.builder(Component.m_237113_(label),
                b -> send(BardPackets.Op.STAR, 0, t.itemId)
        ).bounds(x, ry, w - oneW - gap, 20).tooltip(Tooltip.m_257550_(Component.m_237110_(t.owned
                    ? (t.starred ? "gui.insanitywithothers.bard.unstar_tip"
                                 : "gui.insanitywithothers.bard.star_tip")
                    : "gui.insanitywithothers.bard.unowned_tip", nameOf(t.itemId)))).build());
        Button one = IwoButton.builder(Component.m_237113_(isOne ? "§a1×" : "§71×"),
                b -> send(BardPackets.Op.ONE, 0, t.itemId)
        ).bounds(x + w - oneW, ry, oneW, 20)
                .tooltip(Tooltip.m_257550_(Component.m_237110_("gui.insanitywithothers.bard.one_tip", nameOf(t.itemId)))).build();
        // The 1× button is offered only for owned records, and not for the record that is already
        // the one while ONE mode is in effect.
        one.f_93623_ = t.owned && (!isOne || mode() != BardSet.Mode.ONE);
        m_142416_(one);
    }

    /** One tune: a star toggle with its name, and a 1× button that picks it as the one. */
    private void addTuneRow(BardPackets.Tune t, int x, int ry, int w, int oneW, int gap) {
        boolean isOne = t.id.equals(data.melodyOne);
        String marker = t.starred ? "§e★ " : "§8☆ ";
        String label = marker + "§f" + t.name;
        m_142416_(IwoButton.builder(Component.m_237113_(label),
                b -> send(BardPackets.Op.MELODY_STAR, 0, t.id)
        ).bounds(x, ry, w - oneW - gap, 20)
                .tooltip(Tooltip.m_257550_(Component.m_237110_(t.starred
                    ? "gui.insanitywithothers.bard.melody.unstar_tip" : "gui.insanitywithothers.bard.melody.star_tip", t.name))).build());
        Button one = IwoButton.builder(Component.m_237113_(isOne ? "§a1×" : "§71×"),
                b -> send(BardPackets.Op.MELODY_ONE, 0, t.id)
        ).bounds(x + w - oneW, ry, oneW, 20)
                .tooltip(Tooltip.m_257550_(Component.m_237110_("gui.insanitywithothers.bard.melody.one_tip", t.name))).build();
        // Same rule as for records minus the ownership check, since tunes carry no owned flag.
        one.f_93623_ = !isOne || mode() != BardSet.Mode.ONE;
        m_142416_(one);
    }

    private void send(BardPackets.Op op, int value, String itemId) {
        // Every setting goes out as this one packet; ops that need no number send 0 and ops that
        // need no id send "".
        SanityNetwork.CHANNEL.sendToServer(new BardPackets.Set(data.entityId, op, value, itemId));
    }

    /**
     * Discards all widgets and lays them out again from current state, used after tab or page
     * changes.
     */
    private void rebuild() { m_169413_(); m_7856_(); }

    private void rebuildKeepingFocus() {
        // The cursor is read before the rebuild because m_7856_ replaces searchBox with a new
        // EditBox, which then gets focus and the old cursor back.
        int cursor = searchBox.m_94207_();
        m_169413_(); m_7856_();
        m_7522_(searchBox); searchBox.m_93692_(true); searchBox.m_94192_(cursor);
    }

    @Override
    public void m_7379_() {
        // Reopens the hire screen with the menu data it came from instead of closing to the game.
        if (menu != null) Minecraft.m_91087_().m_91152_(new MimicHireScreen(menu));
        else super.m_7379_();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        m_280273_(graphics);
        IwoPanel.draw(graphics, panelX, panelY, panelW, panelH);
        int cx = panelX + panelW / 2;
        String sub;
        // The Songs tab's status comes from songsLine; the Records tab's depends on mode, naming
        // the one record, the starred count or the owned count.
        if (onSongs()) sub = songsLine();
        else sub = switch (mode()) {
            case ONE -> data.one.isBlank()
                    ? I18n.m_118938_("gui.insanitywithothers.bard.one_none")
                    : I18n.m_118938_("gui.insanitywithothers.bard.one_is", nameOf(data.one));
            // starred counts only records that are both starred and owned.
            case FAVOURITES -> I18n.m_118938_("gui.insanitywithothers.bard.fav_count", starred());
            default -> I18n.m_118938_("gui.insanitywithothers.bard.random_is", owned());
        };
        graphics.m_280137_(f_96547_, I18n.m_118938_("gui.insanitywithothers.bard.title"), cx, panelY + 8, 0xFFD700);
        // While the bard is off duty, the mode status is replaced by a yellow off-duty notice near
        // the panel's bottom.
        graphics.m_280137_(f_96547_,
                data.onDuty ? "§7" + sub : "§e" + I18n.m_118938_("gui.insanitywithothers.bard.off_duty"), cx, panelY + panelH - 38, 0xAAAAAA);

        // No matches — drawn in the list area.
        if (onSongs() ? matchingTunes().isEmpty() : matching().isEmpty())
            graphics.m_280137_(f_96547_, "§7" + I18n.m_118938_(onSongs()
                    ? "gui.insanitywithothers.bard.melody.no_match" : "gui.insanitywithothers.bard.no_match"),
                    cx, panelY + 126 + (data.tunes.isEmpty() ? 0 : 24), 0xAAAAAA);
        // Drawn last so the buttons appear on top of the panel and text.
        super.m_88315_(graphics, mouseX, mouseY, partial);
    }

    /** The Songs tab's status line. */
    private String songsLine() {
        // A missing instrument overrides the mode text on the Songs tab.
        if (!data.hasInstrument)
            return "§e" + I18n.m_118938_("gui.insanitywithothers.bard.melody.no_instrument");
        return switch (mode()) {
            case ONE -> data.melodyOne.isBlank()
                    ? I18n.m_118938_("gui.insanitywithothers.bard.melody.one_none")
                    : I18n.m_118938_("gui.insanitywithothers.bard.one_is", tuneName(data.melodyOne));
            case FAVOURITES -> I18n.m_118938_("gui.insanitywithothers.bard.melody.fav_count", starredTunes());
            // Random draws from the whole tune list, so it reports every tune, not only starred
            // ones.
            default -> I18n.m_118938_("gui.insanitywithothers.bard.melody.random_is", data.tunes.size());
        };
    }

    private int starred() {
        int n = 0;
        for (BardPackets.Track t : data.tracks) if (t.starred && t.owned) n++;
        return n;
    }

    private int starredTunes() {
        int n = 0;
        for (BardPackets.Tune t : data.tunes) if (t.starred) n++;
        return n;
    }

    private int owned() {
        int n = 0;
        for (BardPackets.Track t : data.tracks) if (t.owned) n++;
        return n;
    }

    @Override
    public boolean m_7043_() { return false; }
}
