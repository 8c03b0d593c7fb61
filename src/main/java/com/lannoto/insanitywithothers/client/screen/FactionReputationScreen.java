/*
 * Shows a three-tab panel: factions, mimics, and hired mimics. The panel is built from two lists
 * passed to openWith and is filtered entirely on the client. m_7856_ sizes the panel and adds the
 * tab, filter and search widgets for the current view. The filter callbacks change shared state
 * (view, stance and standing indexes, hideDead, factionIdx, the search strings, scrollOffset) and
 * then call m_232761_. Rendering, scrolling, hover lookup and clicks each walk the filtered list
 * from contentTop + 2 - scrollOffset, summing facRowH or mimicRowH, so those row heights must stay
 * consistent with what renderEntry and renderMimic draw. Clicking a card flips its key in the
 * shared expanded set, which changes that row's height. Clicking a mimic's Level chip sends
 * KitPackets.AskLevel to the server.
 */
package com.lannoto.insanitywithothers.client.screen;

import com.lannoto.insanitywithothers.common.Network.FactionInfoPackets;
import com.lannoto.insanitywithothers.common.Network.KitPackets;
import com.lannoto.insanitywithothers.common.Network.SanityNetwork;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Keeps the server-sent faction and mimic lists for its whole life. All filter, expansion and
 * scroll state lives in instance fields.
 */
public class FactionReputationScreen extends Screen {

    // ── Opens the screen with the given faction and mimic lists.
    //    Starts on the Factions tab.

    public static void openWith(List<FactionInfoPackets.FactionEntryData> data,
                                List<FactionInfoPackets.MimicEntryData>   mimicData) {
        // Null lists are accepted here because the constructor replaces them with empty lists.
        Minecraft.m_91087_().m_91152_(new FactionReputationScreen(data, mimicData));
    }

    // ── Layout ──────────────────────────────────────────────────────────────
    private static final int PANEL_MAXW = 280;
    /**
     * Height of the darker title strip at the top of the panel; the tab row starts just below it
     * at panelY + 24.
     */
    private static final int STRIP_H    = 22;

    // Colors
    private static final int C_PANEL     = 0xC0101010;
    /**
     * Also used as the neutral spine colour, the spine of factions below level 2, and the
     * unhovered Level chip outline.
     */
    private static final int C_OUTLINE   = 0xFF6A6A6A;
    private static final int C_STRIP     = 0xE01A1A22;
    private static final int C_RULE      = 0x40FFFFFF;
    /**
     * Card colours are ARGB; the high byte sets translucency, so C_CARD is a half-transparent
     * black over the panel.
     */
    private static final int C_CARD      = 0x80000000;

    /**
     * Computed in m_7856_ and read by render, chipAt, scrolling and click handling; those hit
     * tests use the same bounds.
     */
    private int panelX, panelY, panelW, panelH;
    /** Y where the scrollable list starts (below the toggle/filter bars). */
    private int contentTop;

    // ── Tabs & filter state ──────────────────────────────────────────────────
    private enum View { FACTIONS, MIMICS, HIRED }
    /**
     * Selects which list is filtered and drawn; the Hired tab reuses the mimic list with an extra
     * hired-only filter.
     */
    private View view = View.FACTIONS;
    /**
     * Pixel offset of the list; every filter change resets it to 0, and render and mouse-scroll
     * clamp it to the content height.
     */
    private int  scrollOffset = 0;
    private boolean hideDead = false;
    /**
     * Built once in the constructor, so it always holds at least "All" at index 0.
     */
    private final List<String> factionOptions = new ArrayList<>(); // "All" + distinct factions
    /**
     * Index into factionOptions; 0 means no faction filter.
     */
    private int factionIdx = 0;
    /**
     * Kept outside the EditBox so the typed text survives when the widgets are created again in
     * m_7856_.
     */
    private String searchText = "";
    private EditBox searchBox;
    private final List<FactionInfoPackets.FactionEntryData>  entries;
    private final List<FactionInfoPackets.MimicEntryData>    mimics;

    public FactionReputationScreen(List<FactionInfoPackets.FactionEntryData> entries,
                                   List<FactionInfoPackets.MimicEntryData> mimics) {
        super(Component.m_237115_("gui.insanitywithothers.faction_reputation_screen.0"));
        // Replacing null with an empty list lets every loop below iterate without null checks.
        this.entries = entries != null ? entries : new ArrayList<>();
        this.mimics = mimics != null ? mimics : new ArrayList<>();
        // "All" goes first so factionIdx 0 can mean "no filter".
        factionOptions.add("All");
        // LinkedHashSet drops duplicate faction names but keeps first-seen order. For example,
        // mimics in factions A, B, A give the options All, A, B.
        LinkedHashSet<String> set = new LinkedHashSet<>();
        for (FactionInfoPackets.MimicEntryData m : this.mimics) set.add(factionOf(m));
        factionOptions.addAll(set);
    }

    private static String factionOf(FactionInfoPackets.MimicEntryData m) {
        // Null and empty faction names collapse to one "No faction" bucket, so both the option
        // list and the filter can match them.
        return m.factionName != null && !m.factionName.isEmpty() ? m.factionName : "No faction";
    }

    // ── Filtering ────────────────────────────────────────────────────────

    // ── Faction-tab filters / search state ──────────────────────────────
    private String factionSearch = "";
    /**
     * Faction-tab search box; it is only created and added when the Factions view is active.
     */
    private EditBox factionSearchBox;
    // Stance cycle. Index 0 = All.
    private static final String[] STANCE_KEYS =
            { null, "PEACEFUL", "DEFENSIVE", "AGGRESSIVE" };
    /**
     * Index into STANCE_KEYS; slot 0 is null, which filterFactions treats as "any stance".
     */
    private int stanceIdx = 0;
    // Standing cycle — computed from reputation.
    // 0=All 1=Allied (>=50) 2=Friendly (>=15) 3=Neutral (-15..15)
    // 4=Wary (-50..-15)      5=Hostile (<=-50)
    private int standingIdx = 0;
    /**
     * Applies the stance filter, then the standing filter, then a case-insensitive substring
     * search over name and city. An entry must pass all three to be kept, and the input order is
     * preserved.
     */
    private List<FactionInfoPackets.FactionEntryData> filteredFactions() {
        String query = factionSearch.trim().toLowerCase(Locale.ROOT);
        // Clamps the index into the array so an out-of-range stanceIdx cannot throw.
        String stance = STANCE_KEYS[Math.max(0, Math.min(STANCE_KEYS.length - 1, stanceIdx))];
        List<FactionInfoPackets.FactionEntryData> out = new ArrayList<>();
        for (FactionInfoPackets.FactionEntryData e : entries) {
            // Standing is only meaningful once the local player respects
            // (>= level 2). Entries below that never match the standing filter.
            // "All" still shows everything.
            if (stance != null && !stance.equals(e.stance))
                continue;
            // For example, an entry at level 2 with reputation 20 falls in band 2 and only passes
            // when the standing filter is Friendly. The same entry at level 1 is dropped by every
            // standing choice except All.
            if (standingIdx > 0
                    && (e.level < 2 || standingBand(e.reputation) != standingIdx))
                continue;
            if (!query.isEmpty()) {
                // Null names or cities become "", which never contains a non-empty query, so such
                // fields simply fail to match.
                String name = e.factionName == null ? "" : e.factionName.toLowerCase(Locale.ROOT);
                String city = e.cityName    == null ? "" : e.cityName   .toLowerCase(Locale.ROOT);
                if (!name.contains(query) && !city.contains(query))
                    continue;
            }
            out.add(e);
        }
        return out;
    }

    /** Rep -> standing band index (1=Allied .. 5=Hostile), same cutoffs as repLabel. */
    private int standingBand(int rep) {
        // Cutoffs: 50 and up is Allied, 15 to 49 Friendly, -14 to 14 Neutral, -49 to -15 Wary, -50
        // and below Hostile. For example, exactly -15 fails rep > -15 and lands in band 4.
        if (rep >= 50)  return 1;
        if (rep >= 15)  return 2;
        if (rep > -15)  return 3;
        if (rep > -50)  return 4;
        return 5;
    }

    /**
     * Index 0, and any index outside 1..5, fall to the default "All" label.
     */
    private String standingLabel(int idx) {
        return switch (idx) {
            case 1 -> I18n.m_118938_("gui.insanitywithothers.reputation.rep_allied");
            case 2 -> I18n.m_118938_("gui.insanitywithothers.reputation.rep_friendly");
            case 3 -> I18n.m_118938_("gui.insanitywithothers.reputation.rep_neutral");
            case 4 -> I18n.m_118938_("gui.insanitywithothers.reputation.rep_wary");
            case 5 -> I18n.m_118938_("gui.insanitywithothers.reputation.rep_hostile");
            default -> I18n.m_118938_("gui.insanitywithothers.reputation.filter_all");
        };
    }

    /**
     * idx must be a valid STANCE_KEYS index; the stance button's modulo cycle keeps it in 0..3.
     */
    private String stanceLabel(int idx) {
        return idx == 0 ? I18n.m_118938_("gui.insanitywithothers.reputation.filter_all")
                        : translateStance(STANCE_KEYS[idx]);
    }

    /** Filters mimics by active tab, "hide dead", faction filter and name search. */
    private List<FactionInfoPackets.MimicEntryData> filteredMimics() {
        // fac is null for "All" or an out-of-range index, which turns the faction filter off.
        String fac = factionIdx > 0 && factionIdx < factionOptions.size()
                ? factionOptions.get(factionIdx) : null;
        String query = searchText.trim().toLowerCase(Locale.ROOT);
        List<FactionInfoPackets.MimicEntryData> out = new ArrayList<>();
        for (FactionInfoPackets.MimicEntryData m : mimics) {
            // The Mimics tab applies no hired check, so hired mimics appear on both tabs.
            if (view == View.HIRED && !m.hired)        continue;   // Hired tab: only recruits
            // Hide dead mimics when the filter is on.
            if (hideDead && m.dead)                    continue;
            // Comparing through factionOf lets the "No faction" option match mimics with a null or
            // empty faction.
            if (fac != null && !fac.equals(factionOf(m))) continue;
            // With a non-empty query, mimics without a name are always filtered out.
            if (!query.isEmpty() && (m.name == null
                    || !m.name.toLowerCase(Locale.ROOT).contains(query))) continue;
            out.add(m);
        }
        return out;
    }

    // ── Init / widgets ──────────────────────────────────────────────────────
    @Override
    protected void m_7856_() {
        // panelW is PANEL_MAXW, or f_96543_ - 20 if that is smaller, and panelX centres it. For
        // example, f_96543_ = 250 gives panelW 230 and panelX 10.
        panelW = Math.min(PANEL_MAXW, f_96543_ - 20);
        // panelY is f_96544_ / 8 clamped to 4..30, and panelH leaves the same gap below with a
        // 60-pixel minimum. For example, f_96544_ = 240 gives panelY 30 and panelH 180.
        panelY = Math.max(4, Math.min(30, f_96544_ / 8));
        panelH = Math.max(60, f_96544_ - panelY * 2);
        panelX = (f_96543_ - panelW) / 2;

        int gap   = 6;
        int inner = panelW - 20;
        // Buttons shrink to 14 pixels when f_96544_ is under 200, so the filter rows still leave
        // room for the list.
        int btnH  = f_96544_ < 200 ? 14 : 18;
        // Filter rows use two equal columns; the tab row uses three.
        int half = (inner - gap) / 2;
        // The third tab takes whatever width the first two leave, so rounding never leaves a gap.
        // With panelW 280: inner is 260, half is 127, slot is 82 and row3W is 84.
        int slot = (inner - gap * 2) / 3, row3W = inner - gap * 2 - slot * 2;
        // Starts just below the 22-pixel title strip.
        int y = panelY + 24;
        m_142416_(toggle(I18n.m_118938_("gui.insanitywithothers.reputation.tab_factions"), View.FACTIONS, panelX + 10,                  y, slot, btnH));
        m_142416_(toggle(I18n.m_118938_("gui.insanitywithothers.reputation.tab_mimics"), View.MIMICS, panelX + 10 + slot + gap,      y, slot, btnH));
        m_142416_(toggle(I18n.m_118938_("gui.insanitywithothers.reputation.tab_hired"), View.HIRED, panelX + 10 + (slot + gap) * 2,  y, row3W, btnH));
        // Advances y past the tab row; each filter row below does the same, and the final y
        // becomes contentTop.
        y += btnH + 4;

        // ── Faction-tab filters + search ──────────────────────────────
        if (view == View.FACTIONS) {
            // Row: stance filter + standing filter
            m_142416_(Button.m_253074_(
                    Component.m_237110_("gui.insanitywithothers.reputation.stance_filter", stanceLabel(stanceIdx)), b -> {
                // Cycles 0→1→2→3→0 across All and the three stances.
                stanceIdx = (stanceIdx + 1) % STANCE_KEYS.length;
                // Resets the scroll so a shorter filtered list does not open scrolled past its
                // end; m_232761_ is then called so the next build shows the new label.
                scrollOffset = 0;
                m_232761_();
            }).m_252987_(panelX + 10, y, half, btnH).m_253136_());
            m_142416_(Button.m_253074_(
                    Component.m_237110_("gui.insanitywithothers.reputation.standing_filter", standingLabel(standingIdx)), b -> {
                // Six positions: 0 is All and 1..5 match the bands returned by standingBand.
                standingIdx = (standingIdx + 1) % 6;
                scrollOffset = 0;
                m_232761_();
            }).m_252987_(panelX + 10 + half + gap, y, half, btnH).m_253136_());
            y += btnH + 4;

            // Substring search across faction name + city (done client-side)
            factionSearchBox = new EditBox(f_96547_, panelX + 10, y, inner, 14,
                    Component.m_237115_("gui.insanitywithothers.reputation.search_faction"));
            factionSearchBox.m_257771_(Component.m_237115_("gui.insanitywithothers.reputation.search_faction_hint"));
            // Re-seeded from factionSearch so the typed query survives when the box is recreated.
            factionSearchBox.m_94144_(factionSearch);
            // The responder stores the text and resets the scroll; the list is refiltered on the
            // next render, since filteredFactions reads factionSearch directly.
            factionSearchBox.m_94151_(s -> { factionSearch = s; scrollOffset = 0; });
            m_142416_(factionSearchBox);
            // Advances past the 14-pixel box plus 4 pixels of spacing.
            y += 18;
        }

        // ── Mimic / Hired filters + search ────────────────────────────
        if (view != View.FACTIONS) {
            m_142416_(Button.m_253074_(
                    Component.m_237115_(hideDead ? "gui.insanitywithothers.reputation.hide_dead_yes"
                                                 : "gui.insanitywithothers.reputation.hide_dead_no"), b -> {
                // Flipping hideDead takes effect on the next filteredMimics call.
                hideDead = !hideDead;
                scrollOffset = 0;
                m_232761_();
            }).m_252987_(panelX + 10, y, half, btnH).m_253136_());
            // factionOptions always contains "All", so factionIdx 0 is always valid here.
            String facLabel = factionOptions.isEmpty() ? "All" : factionOptions.get(factionIdx);
            m_142416_(Button.m_253074_(
                    Component.m_237110_("gui.insanitywithothers.reputation.faction_filter", facLabel), b -> {
                // Math.max(1, …) keeps the modulo from dividing by zero, even though the list is
                // never empty.
                factionIdx = (factionIdx + 1) % Math.max(1, factionOptions.size());
                scrollOffset = 0;
                m_232761_();
            }).m_252987_(panelX + 10 + half + gap, y, half, btnH).m_253136_());
            y += btnH + 4;

            searchBox = new EditBox(f_96547_, panelX + 10, y, inner, 14,
                    Component.m_237115_("gui.insanitywithothers.faction_reputation_screen.1"));
            searchBox.m_257771_(Component.m_237115_("gui.insanitywithothers.faction_reputation_screen.2"));
            // Same re-seeding as the faction search box, using the mimic-tab searchText.
            searchBox.m_94144_(searchText);
            searchBox.m_94151_(s -> { searchText = s; scrollOffset = 0; });
            m_142416_(searchBox);
            y += 18;
        }
        // The list starts 2 pixels below the last widget row; render draws the divider rule just
        // above contentTop.
        contentTop = y + 2;
    }

    private Button toggle(String label, View which, int x, int y, int w, int h) {
        // The § codes are Minecraft formatting: the active tab shows bold yellow, the others gray.
        String txt = (view == which ? "§e§l" : "§7") + label;
        Button b = Button.m_253074_(Component.m_237113_(txt), btn -> {
            view = which; scrollOffset = 0; m_232761_();
        }).m_252987_(x, y, w, h).m_253136_();
        // f_93623_ is false only for the current tab's button, so clicking the active tab has no
        // effect.
        b.f_93623_ = (view != which);
        return b;
    }

    // ── Render ──────────────────────────────────────────────────────────────
    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // hoverChip is cleared each frame and then set by chipAt, so a chip stays highlighted only
        // while the cursor is over it.
        m_280273_(g);
        hoverChip = null;
        chipAt(mouseX, mouseY, true);   // remembers which level chip the cursor is over

        g.m_280509_(panelX, panelY, panelX + panelW, panelY + panelH, C_PANEL);
        g.m_280509_(panelX, panelY, panelX + panelW, panelY + STRIP_H, C_STRIP);
        g.m_280637_(panelX, panelY, panelW, panelH, C_OUTLINE);

        // The Hired view uses the same title as the Mimics view.
        g.m_280137_(f_96547_,
                I18n.m_118938_(view == View.FACTIONS
                        ? "gui.insanitywithothers.reputation.title_factions"
                        : "gui.insanitywithothers.reputation.title_mimics"),
                panelX + panelW / 2, panelY + 7, 0xFFD700);

        int top = contentTop;
        int bottom = panelY + panelH;
        g.m_280509_(panelX + 8, top - 3, panelX + panelW - 8, top - 2, C_RULE);

        // Only the list for the current view is built; the other reference stays null and is only
        // read under the matching view check.
        List<FactionInfoPackets.MimicEntryData> shown =
                view == View.FACTIONS ? null : filteredMimics();
        List<FactionInfoPackets.FactionEntryData> shownFacs =
                view == View.FACTIONS ? filteredFactions() : null;
        boolean empty = view == View.FACTIONS ? shownFacs.isEmpty() : shown.isEmpty();
        // "None known" appears only on the Factions tab when no entries exist at all; every other
        // empty result, including an empty mimic list, shows "none match".
        if (empty) {
            g.m_280137_(f_96547_,
                    I18n.m_118938_(view == View.FACTIONS && entries.isEmpty()
                            ? "gui.insanitywithothers.reputation.none_known"
                            : "gui.insanitywithothers.reputation.none_match"),
                    panelX + panelW / 2, top + 30, 0xAAAAAA);
            // super.m_88315_ still runs before the early return, so the tabs and filters stay
            // drawn over an empty list.
            super.m_88315_(g, mouseX, mouseY, partialTick);
            return;
        }

        // Clip the scrollable list to the panel bottom.
        int content = 4;
        // Total height is a 4-pixel margin plus every row's height. For example, content 400 with
        // a visible area of 150 gives maxScroll 250.
        if (view == View.FACTIONS)
            for (FactionInfoPackets.FactionEntryData e : shownFacs) content += facRowH(e);
        else
            for (FactionInfoPackets.MimicEntryData m : shown) content += mimicRowH(m);
        int maxScroll = Math.max(0, content - (bottom - top));
        // Clamps the offset after a filter or collapse shrinks the list, so the last card stays at
        // the bottom edge.
        if (scrollOffset > maxScroll) scrollOffset = maxScroll;

        // Starts the clip region that the matching m_280618_ call below must close before super
        // draws the widgets.
        g.m_280588_(panelX, top, panelX + panelW, bottom);
        // The row walk starts 2 pixels into the list; chipAt, mouse-scroll and click handling use
        // the same start.
        int y = top + 2 - scrollOffset;
        if (view == View.FACTIONS) {
            for (FactionInfoPackets.FactionEntryData e : shownFacs) {
                int fh = facRowH(e);
                // Rows wholly above or below the viewport are skipped; partly visible rows are
                // drawn and cut by the clip.
                if (y + fh > top && y < bottom)
                    renderEntry(g, panelX + 8, y, panelW - 16, e);
                y += fh;
            }
        } else {
            for (FactionInfoPackets.MimicEntryData m : shown) {
                int h = mimicRowH(m);
                if (y + h > top && y < bottom) renderMimic(g, panelX + 8, y, panelW - 16, m);
                y += h;
            }
        }
        // Ends the clip before super.m_88315_, so widgets outside the list area are not cut.
        g.m_280618_();
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /**
     * Row pitch for each diary, village, summary and town line.
     */
    private static final int LINE_H = 11;
    /**
     * Distance from the diary or village hint down to the first expanded line.
     */
    private static final int STRIP_GAP = 12;
    private static final int CARD_PAD  = 5;

    /**
     * Spacing counted into every row height; mimic cards paint to 3 pixels short of the row end.
     */
    private static final int CARD_GAP  = 4;

    /**
     * Diary hint offset inside a mimic card.
     */
    private static final int MIMIC_STRIP_Y = 34;

    /**
     * The Hired tab moves the hint 11 pixels lower to fit the position and loyalty row drawn at y
     * + 34.
     */
    private static final int HIRED_STRIP_Y = 45;
    private static final int FAC_STRIP_Y   = 42;
    /**
     * Full height, gap included, of a faction card below level 3, which has no village block.
     */
    private static final int FAC_BASE_H    = FAC_STRIP_Y + 4;

    /**
     * Gray for the dead, green at 15 and up, red at -15 and below, outline gray in between.
     */
    private int spineFor(int rep, boolean dead) {
        if (dead) return 0xFF444444;
        if (rep >= 15) return 0xFF3FA13F;
        if (rep <= -15) return 0xFFB33A3A;
        return C_OUTLINE;
    }

    // Bounds of the "Level" chip on a mimic card (x, y, w, h).
    // Hidden for dead mimics / no mimic id.
    private int[] levelChip(int x, int y, int w, FactionInfoPackets.MimicEntryData m) {
        // The chip is absent for dead mimics or a null mimicId, so neither rendering nor clicking
        // can target them.
        if (m == null || m.dead || m.mimicId == null) return null;
        int cw = f_96547_.m_92895_(I18n.m_118938_("gui.insanitywithothers.reputation.level_chip")) + 10;
        // The chip is the label width plus 10, sits 6 pixels from the card's right edge and 2
        // pixels above the diary hint row, and is 13 pixels tall.
        return new int[] { x + w - cw - 6, stripY(y) - 2, cw, 13 };
    }

    // Level chip hovered this frame — read by renderLevelChip to highlight it.
    private int[] hoverChip = null;

    // Finds the mimic whose level chip is under the cursor; optionally remembers it as hovered.
    private FactionInfoPackets.MimicEntryData chipAt(double mx, double my, boolean wantHover) {
        // Mimic views only; the Factions view has no chips.
        if (view == View.FACTIONS) return null;
        int top = contentTop, bottom = panelY + panelH;
        // Points outside the list viewport return null, so chips scrolled above contentTop or
        // below the panel cannot be hovered or clicked.
        if (my < top || my >= bottom || mx < panelX || mx >= panelX + panelW) return null;
        int y = top + 2 - scrollOffset;
        // Repeats render's row walk over the same filtered list and heights, so the chip bounds
        // match what was drawn.
        for (FactionInfoPackets.MimicEntryData m : filteredMimics()) {
            int h = mimicRowH(m);
            int[] c = levelChip(panelX + 8, y, panelW - 16, m);
            if (c != null && mx >= c[0] && mx < c[0] + c[2] && my >= c[1] && my < c[1] + c[3]) {
                // The click path passes wantHover false, so only render's call updates hoverChip.
                if (wantHover) hoverChip = c;
                return m;
            }
            y += h;
        }
        return null;
    }

    // ── Mimics / Hired card: a 2px reputation-colored left spine, then name,
    //    faction + reputation, a thin centered reputation bar and diary.
    private void renderMimic(GuiGraphics g, int x, int y, int w, FactionInfoPackets.MimicEntryData m) {
        int h = mimicRowH(m);
        // Card height comes from mimicRowH, so expanding the diary grows the card and the list
        // together.
        g.m_280509_(x, y, x + w, y + h - 3, C_CARD);
        // The spine is a fixed 31 pixels, whatever the card height.
        g.m_280509_(x, y, x + 2, y + 31, spineFor(m.relationship, m.dead));

        g.m_280488_(f_96547_, I18n.m_118938_("gui.insanitywithothers.faction_reputation_screen.text0", m.name), x + 6, y + 4, 0xFFFFFF);

        // Reputation on the right (hidden when dead), faction on the left.
        String repText = m.dead ? ""
                : (m.relationship > 0 ? "+" : "") + m.relationship + " " + repLabel(m.relationship);
        // repW reserves room on the right so the faction text is truncated first; the faction text
        // never gets narrower than 30 pixels.
        int repW = repText.isEmpty() ? 0 : f_96547_.m_92895_(repText) + 6;
        if (!repText.isEmpty())
            g.m_280488_(f_96547_, repText, x + w - f_96547_.m_92895_(repText) - 6, y + 15, repColor(m.relationship));
        String faction = (m.factionName == null || m.factionName.isEmpty())
                ? I18n.m_118938_("gui.insanitywithothers.reputation.no_faction")
                : I18n.m_118938_("gui.insanitywithothers.reputation.faction_bracket", m.factionName);
        g.m_280488_(f_96547_, f_96547_.m_92834_(faction, Math.max(30, w - 12 - repW)), x + 6, y + 15, 0xAAAAAA);

        // Dead cards show the dead label in place of reputation and return before the bar, hired
        // row, diary hint and Level chip are drawn.
        if (m.dead) {
            String dead = I18n.m_118938_("gui.insanitywithothers.faction_reputation_screen.text1");
            g.m_280488_(f_96547_, dead, x + w - f_96547_.m_92895_(dead) - 6, y + 15, 0xFF4444);
            return;
        }

        // Reputation bar, thin and centered, between an angry and a happy face.
        int barX = x + 22, barW = w - 44;
        // Only the face matching the sign is lit; at reputation 0 both stay gray.
        drawFace(g, x + 5,     y + 23, false, m.relationship < 0);   // angry side
        renderRepBar(g, barX, y + 25, barW, m.relationship);
        drawFace(g, x + w - 14, y + 23, true, m.relationship > 0);   // happy side

        // These three draw in order, and each returns early when it has nothing to show.
        renderHire(g, x, y, w, m);
        renderFeelings(g, x, y, w, m);
        renderLevelChip(g, x, y, w, m);
    }

    /** "Level" button on the mimic's own card, highlighted while hovered. */
    private void renderLevelChip(GuiGraphics g, int x, int y, int w, FactionInfoPackets.MimicEntryData m) {
        int[] chip = levelChip(x, y, w, m);
        if (chip == null) return;
        // The chip counts as hovered when render's chipAt stored a chip with the same top-left
        // corner.
        boolean over = hoverChip != null && hoverChip[0] == chip[0] && hoverChip[1] == chip[1];
        g.m_280509_(chip[0], chip[1], chip[0] + chip[2], chip[1] + chip[3], over ? 0xFF4A4A5A : 0xFF2A2A33);
        g.m_280637_(chip[0], chip[1], chip[2], chip[3], over ? 0xFFFFD700 : C_OUTLINE);
        String lbl = I18n.m_118938_("gui.insanitywithothers.reputation.level_chip");
        g.m_280488_(f_96547_, lbl, chip[0] + (chip[2] - f_96547_.m_92895_(lbl)) / 2, chip[1] + 3, over ? 0xFFFFD700 : 0xFFCCCCCC);
    }

    /** Hired section: where the recruit is stationed + loyalty, above their diary. */
    private void renderHire(GuiGraphics g, int x, int y, int w, FactionInfoPackets.MimicEntryData m) {
        // On the Mimics tab nothing is drawn, and stripY keeps the hint at the shorter offset.
        if (view != View.HIRED) return;   // the Hired tab is the only recruit surface
        // The coordinates are shown only when hasPos is set.
        String where = m.hasPos
                ? I18n.m_118938_("gui.insanitywithothers.hired.at", m.px, m.py, m.pz)
                : I18n.m_118938_("gui.insanitywithothers.hired.unknown");
        String loyal = I18n.m_118938_("gui.insanitywithothers.hired.loyalty", m.loyalty);
        g.m_280488_(f_96547_, loyal, x + w - 6 - f_96547_.m_92895_(loyal), y + 34,
                m.loyalty >= 60 ? 0x66DD66 : (m.loyalty >= 25 ? 0xDDBB55 : 0xDD5555));
        // The position text is truncated so it cannot run into the right-aligned loyalty text.
        g.m_280488_(f_96547_, f_96547_.m_92834_(where, Math.max(30, w - 18 - f_96547_.m_92895_(loyal))),
                x + 6, y + 34, 0x99BBDD);
    }

    /**
     * Offset of the diary hint row, and with it the Level chip, for the current tab.
     */
    private int stripY(int y) { return y + (view == View.HIRED ? HIRED_STRIP_Y : MIMIC_STRIP_Y); }

    private void renderFeelings(GuiGraphics g, int x, int y, int w, FactionInfoPackets.MimicEntryData m) {
        // Expansion is looked up by keyOf, the same key the click handler toggles.
        boolean open = expanded.contains(keyOf(m));
        String hint = I18n.m_118938_(open ? "gui.insanitywithothers.diary.hide"
                : "gui.insanitywithothers.diary.show", m.diary.size(), m.diaryTotal);
        // The hint shows how many diary lines were sent against diaryTotal; knownWell picks the
        // brighter colour.
        g.m_280488_(f_96547_, hint, x + 6, stripY(y), m.knownWell ? 0xFFCC66 : 0xAA8844);
        if (!open) return;
        int ly = stripY(y) + 12;
        // An empty diary still uses one line, matching mimicRowH's Math.max(1, …).
        if (m.diary.isEmpty()) {
            g.m_280488_(f_96547_, I18n.m_118938_("gui.insanitywithothers.diary.none"), x + 10, ly, 0x888888);
            return;
        }
        for (FactionInfoPackets.DiaryLineData d : m.diary) {
            // Each entry is truncated to the card width minus 20 pixels and placed LINE_H below
            // the last.
            g.m_280488_(f_96547_, f_96547_.m_92834_(diaryLine(d), w - 20), x + 10, ly, 0xDDDDDD);
            ly += LINE_H;
        }
    }

    private String diaryLine(FactionInfoPackets.DiaryLineData d) {
        // The translation key is built from the lower-cased fact name.
        String key = "diary.insanitywithothers.line." + d.fact.toLowerCase(Locale.ROOT);
        // When an item id is present, the item's display name is passed as the translation
        // argument, and like/dislike is not used.
        if (!d.itemId.isEmpty()) {
            Item item = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(d.itemId));
            return I18n.m_118938_(key, new ItemStack(item).m_41786_().getString());
        }
        // GREETING lines use the bare key; every other fact gets a ".like" or ".dislike" suffix.
        if ("GREETING".equals(d.fact)) return I18n.m_118938_(key);
        return I18n.m_118938_(key + (d.like ? ".like" : ".dislike"));
    }

    private int mimicRowH(FactionInfoPackets.MimicEntryData m) {
        int strip = view == View.HIRED ? HIRED_STRIP_Y : MIMIC_STRIP_Y;
        // A collapsed card ends one font row below the hint. On the Mimics tab that is
        // MIMIC_STRIP_Y + f_92710_, plus CARD_PAD and CARD_GAP.
        int bottom = strip + f_96547_.f_92710_;      // card always shows a diary band
        if (expanded.contains(keyOf(m))) {
            int lines = Math.max(1, m.diary.size());
            // Expanded, the card grows by STRIP_GAP plus LINE_H for each diary line after the
            // first. For example, 3 lines on the Mimics tab give 34 + 12 + 22 + f_92710_ before
            // padding.
            bottom = strip + STRIP_GAP + (lines - 1) * LINE_H + f_96547_.f_92710_;
        }
        return bottom + CARD_PAD + CARD_GAP;
    }

    private static String keyOf(FactionInfoPackets.MimicEntryData m) {
        // Name plus faction separated by a NUL character. Two mimics with the same name and
        // faction share one expansion state, and a null name concatenates as "null".
        return m.name + "\0" + (m.factionName == null ? "" : m.factionName);
    }

    /**
     * Holds both mimic keys and "fac:"-prefixed faction keys. Tab switches do not clear it, so
     * cards stay open for the life of the screen.
     */
    private final Set<String> expanded = new HashSet<>();

    private void drawFace(GuiGraphics g, int x, int y, boolean happy, boolean active) {
        // Green for a lit happy face, red for a lit angry face, gray when not lit.
        int col = active ? (happy ? 0xFF33DD33 : 0xFFDD3333) : 0xFF555555;
        // Draws an 8 by 8 face from 1-pixel rectangles: two eyes, then a mouth whose corner pixels
        // sit above or below the bar.
        g.m_280509_(x + 2, y + 2, x + 3, y + 4, col);   // eyes
        g.m_280509_(x + 6, y + 2, x + 7, y + 4, col);
        if (happy) {                               // smile: flat bottom + upturned ends
            g.m_280509_(x + 2, y + 6, x + 7, y + 7, col);
            g.m_280509_(x + 1, y + 5, x + 2, y + 6, col);
            g.m_280509_(x + 7, y + 5, x + 8, y + 6, col);
        } else {                                   // frown: flat top + downturned ends
            g.m_280509_(x + 2, y + 6, x + 7, y + 7, col);
            g.m_280509_(x + 1, y + 7, x + 2, y + 8, col);
            g.m_280509_(x + 7, y + 7, x + 8, y + 8, col);
        }
    }

    private void renderEntry(GuiGraphics g, int x, int y, int w,
                             FactionInfoPackets.FactionEntryData e) {
        // The card height excludes CARD_GAP so consecutive cards are separated by empty space.
        int card = facRowH(e) - CARD_GAP;

        // Card panel + a side spine colored by reputation once respected
        // (same card-per-entity look as the mimics list).
        g.m_280509_(x, y, x + w, y + card, C_CARD);
        // Below level 2 the spine stays neutral, so reputation is not revealed through its colour.
        g.m_280509_(x, y, x + 2, y + card, e.level >= 2 ? spineFor(e.reputation, false) : C_OUTLINE);

        // Right slot: ruined flag (any level) or stance/location
        // (level 3 only).
        String stance = "";
        // A ruined faction shows only the ruined flag on the right, at any level; stance and
        // location need level 3 and no ruin.
        if (e.ruined) {
            String ruin = I18n.m_118938_("gui.insanitywithothers.faction_reputation_screen.ruined");
            g.m_280488_(f_96547_, ruin, x + w - 6 - f_96547_.m_92895_(ruin), y + 4, 0xFF6666);
            stance = ruin;
        } else if (e.level >= 3) {
            // The coordinates are shown in dark gray through the §8 code and omitted when
            // hasLocation is false.
            String loc = e.hasLocation ? "§8[" + e.x + ", " + e.z + "]" : "";
            stance = I18n.m_118938_("gui.insanitywithothers.faction_reputation_screen.text5", translateStance(e.stance), loc);
            g.m_280488_(f_96547_, stance, x + w - 6 - f_96547_.m_92895_(stance), y + 4, 0x55CCFF);
        }

        // Faction name, then city line.
        int nameRoom = Math.max(40, w - 12 - (stance.isEmpty() ? 0 : f_96547_.m_92895_(stance) + 6));
        // The name is truncated to the space left of the right-side text, but never below 40
        // pixels.
        g.m_280488_(f_96547_, f_96547_.m_92834_(I18n.m_118938_("gui.insanitywithothers.faction_reputation_screen.text2", e.factionName), nameRoom), x + 6, y + 4, 0xFFFFFF);
        g.m_280488_(f_96547_, f_96547_.m_92834_(I18n.m_118938_("gui.insanitywithothers.faction_reputation_screen.text3", e.cityName), w - 12), x + 6, y + 16, 0xAAAAAA);

        // Level 2 and up show the bar and numeric standing; the bar shrinks to fit the label, with
        // a 40-pixel minimum.
        if (e.level >= 2) {
            String label = (e.reputation > 0 ? "+" : "") + e.reputation + " " + repLabel(e.reputation);
            int labelW = f_96547_.m_92895_(label) + 8;
            int barW = Math.max(40, w - 12 - labelW);
            renderRepBar(g, x + 6, y + 30, barW, e.reputation);
            g.m_280488_(f_96547_, label, x + 6 + barW + 4, y + 28, repColor(e.reputation));
        } else {
            // Below level 2 a placeholder text stands where the bar would be.
            g.m_280488_(f_96547_, I18n.m_118938_("gui.insanitywithothers.faction_reputation_screen.text4"), x + 6, y + 28, 0x666666);
        }

        // Draws the village block, which returns immediately below level 3 to match facRowH's base
        // height.
        renderVillage(g, x, y, w, e);
    }

    /** Built-settlement readout for this faction: a summary plus a
     *  collapsible blueprint list (type, coordinates, built/unbuilt). */
    private void renderVillage(GuiGraphics g, int x, int y, int w,
                               FactionInfoPackets.FactionEntryData e) {
        // Level 3 only.
        if (e.level < 3) return;
        // The "fac:" key is shared with facRowH and the click handler; factions with the same name
        // share one state.
        boolean open = expanded.contains("fac:" + e.factionName);
        String hint = I18n.m_118938_(open ? "gui.insanitywithothers.village.hide"
                : "gui.insanitywithothers.village.show", e.places.size());
        g.m_280488_(f_96547_, hint, x + 6, y + FAC_STRIP_Y, 0xFFCC66);
        if (!open) return;
        int ly = y + FAC_STRIP_Y + STRIP_GAP;
        // Tracks the last town header drawn; a town that reappears after another town gets its
        // header again.
        String town = null;   // town whose header was drawn last
        // Summary lines are pre-wrapped, so villageLines can count them exactly.
        for (FormattedCharSequence line : summaryLines(e)) {
            g.m_280648_(f_96547_, line, x + 10, ly, 0x99BBDD);
            ly += LINE_H;
        }
        // With no places, one "nothing" line is drawn; villageLines reserves that same line.
        if (e.places.isEmpty()) {
            g.m_280488_(f_96547_, I18n.m_118938_("gui.insanitywithothers.village.nothing"), x + 10, ly, 0x888888);
            return;
        }
        for (FactionInfoPackets.PlaceData p : e.places) {
            // Group settlements under a small town header, indenting their
            // blueprints beneath it.
            if (e.settlements > 1 && p.town != null && !p.town.equals(town)) {
                // Headers appear only when the faction has more than one settlement and the town
                // changes from the previous place.
                town = p.town;
                g.m_280488_(f_96547_, f_96547_.m_92834_(
                        I18n.m_118938_("gui.insanitywithothers.village.town", town, p.x, p.z), w - 20),
                        x + 10, ly, 0xFFCC66);
                ly += LINE_H;
            }
            // The building's translation key is built from the lower-cased place type.
            String line = I18n.m_118938_("gui.insanitywithothers.village.place",
                    I18n.m_118938_("building.insanitywithothers."
                            + p.type.toLowerCase(Locale.ROOT)), p.x, p.z);
            // Built places are light and unbuilt ones dim; places indent 16 pixels under town
            // headers, or 10 pixels otherwise.
            g.m_280488_(f_96547_, f_96547_.m_92834_(line, w - 20),
                    x + (e.settlements > 1 ? 16 : 10), ly,
                    p.built ? 0xDDDDDD : 0x777777);
            ly += LINE_H;
        }
    }

    /** Summary lines for the village block (wrapped to the card width). */
    private List<FormattedCharSequence> summaryLines(FactionInfoPackets.FactionEntryData e) {
        // More than one settlement uses the towns text with a settlement count; otherwise the
        // shorter summary is used.
        String text = e.settlements > 1
                ? I18n.m_118938_("gui.insanitywithothers.village.towns", e.population, e.settlements, e.claimRadius)
                : I18n.m_118938_("gui.insanitywithothers.village.summary", e.population, e.claimRadius);
        return f_96547_.m_92923_(Component.m_237113_(text), villageTextW());
    }

    /**
     * Matches the card text area: a card is panelW - 16 wide and the block is inset by 20, with a
     * 40-pixel minimum.
     */
    private int villageTextW() { return Math.max(40, panelW - 16 - 20); }

    /** How many blueprint/summary lines the village block wants (for sizing +
     *  clipping — one row per settlement header and per blueprint). */
    private int villageLines(FactionInfoPackets.FactionEntryData e) {
        // Counts the same lines renderVillage draws: the wrapped summary, at least one place row
        // (the "nothing" line for an empty list), plus town headers.
        int lines = summaryLines(e).size() + Math.max(1, e.places.size());
        // Headers are counted with the same change-of-town rule renderVillage uses, so heights
        // match a repeated town.
        if (e.settlements > 1) {
            String town = null;
            for (FactionInfoPackets.PlaceData p : e.places)
                if (p.town != null && !p.town.equals(town)) { town = p.town; lines++; }
        }
        return lines;
    }

    private int facRowH(FactionInfoPackets.FactionEntryData e) {
        // Below level 3 the card keeps a fixed height and clicks never expand it.
        if (e.level < 3) return FAC_BASE_H;   // no village block below level 3
        int bottom = FAC_STRIP_Y + f_96547_.f_92710_;
        if (expanded.contains("fac:" + e.factionName))
            bottom = FAC_STRIP_Y + STRIP_GAP + (villageLines(e) - 1) * LINE_H + f_96547_.f_92710_;
        return bottom + CARD_PAD + CARD_GAP;
    }

    private void renderRepBar(GuiGraphics g, int x, int y, int w, int rep) {
        g.m_280509_(x, y, x + w, y + 6, 0xFF333333);
        // The bar grows outward from the centre: green to the right for positive values, red to
        // the left for negative ones.
        int mid = x + w / 2;
        int shown = Math.max(-100, Math.min(100, rep));
        // Reputation is clamped to ±100 and scaled to half the width. For example, w = 100 and rep
        // 30 give fill 15; rep -150 gives -50, filling the whole left half; rep 1 truncates to 0.
        int fill  = (int) ((shown / 100.0) * (w / 2.0));
        if (fill >= 0) g.m_280509_(mid, y, mid + fill, y + 6, 0xFF44CC44);
        else           g.m_280509_(mid + fill, y, mid, y + 6, 0xFFCC4444);
        // A white tick one pixel taller than the bar at each end marks zero.
        g.m_280509_(mid, y - 1, mid + 1, y + 7, 0xFFFFFFFF);
    }

    private String repLabel(int rep) {
        // Same cutoffs as standingBand, so the label always names the band the standing filter
        // matches.
        if (rep >= 50)  return I18n.m_118938_("gui.insanitywithothers.reputation.rep_allied");
        if (rep >= 15)  return I18n.m_118938_("gui.insanitywithothers.reputation.rep_friendly");
        if (rep > -15)  return I18n.m_118938_("gui.insanitywithothers.reputation.rep_neutral");
        if (rep > -50)  return I18n.m_118938_("gui.insanitywithothers.reputation.rep_wary");
        return I18n.m_118938_("gui.insanitywithothers.reputation.rep_hostile");
    }

    /**
     * Only three colours: 15 and up green, -14 to 14 gray, -15 and below red.
     */
    private int repColor(int rep) {
        if (rep >= 15) return 0x55FF55;
        if (rep > -15) return 0xCCCCCC;
        return 0xFF5555;
    }

    private String translateStance(String stance) {
        // Any stance value outside the three known names is shown as "???".
        return switch (stance) {
            case "PEACEFUL"   -> I18n.m_118938_("gui.insanitywithothers.reputation.stance_peaceful");
            case "DEFENSIVE"  -> I18n.m_118938_("gui.insanitywithothers.reputation.stance_defensive");
            case "AGGRESSIVE" -> I18n.m_118938_("gui.insanitywithothers.reputation.stance_aggressive");
            default           -> "???";
        };
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Recomputes the content height exactly as render does, so both clamp to the same maximum.
        int top = contentTop;
        int bottom = panelY + panelH;
        int content = 4;
        if (view == View.FACTIONS)
            for (FactionInfoPackets.FactionEntryData e : filteredFactions()) content += facRowH(e);
        else
            for (FactionInfoPackets.MimicEntryData m : filteredMimics()) content += mimicRowH(m);
        int maxScroll = Math.max(0, content - (bottom - top));
        // Each scroll step moves 16 pixels; positive delta scrolls toward the top. For example,
        // offset 40 with delta 1 becomes 24.
        scrollOffset = (int) Math.max(0, Math.min(maxScroll, scrollOffset - delta * 16));
        // Always reports the scroll as handled, even outside the panel.
        return true;
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Faction tab — clicking a card toggles its village/blueprint block.
        if (view == View.FACTIONS && button == 0) {
            // Only clicks inside the list viewport count; clicks on the filter widgets above are
            // left to super.
            int top = contentTop, bottom = panelY + panelH;
            if (my >= top && my < bottom && mx >= panelX && mx < panelX + panelW) {
                int y = top + 2 - scrollOffset;
                for (FactionInfoPackets.FactionEntryData e : filteredFactions()) {
                    int h = facRowH(e);
                    // Row heights include CARD_GAP, so a click in the gap under a card toggles
                    // that card.
                    if (my >= y && my < y + h) {
                        if (e.level >= 3) {   // village block is level 3 only
                            String k = "fac:" + e.factionName;
                            // Set.remove returns false when the key was absent, which turns this
                            // into a toggle.
                            if (!expanded.remove(k)) expanded.add(k);
                        }
                        // A click on a card below level 3 is still consumed, even though nothing
                        // changes.
                        return true;
                    }
                    y += h;
                }
            }
        }
        // "Level" chip on a mimic card — asks the server for this mimic's level.
        if (view != View.FACTIONS && button == 0) {
            // Checked before the diary toggle, so clicking the chip sends the request without
            // opening or closing the diary.
            FactionInfoPackets.MimicEntryData chipped = chipAt(mx, my, false);
            if (chipped != null && chipped.mimicId != null) {
                // The request carries only the mimic id; nothing on this screen changes until a
                // reply arrives.
                SanityNetwork.CHANNEL.sendToServer(
                        new KitPackets.AskLevel(chipped.mimicId));
                return true;
            }
        }
        // Mimics / Hired — clicking a card toggles its diary.
        if (view != View.FACTIONS && button == 0) {
            int top = contentTop, bottom = panelY + panelH;
            if (my >= top && my < bottom && mx >= panelX && mx < panelX + panelW) {
                int y = top + 2 - scrollOffset;
                for (FactionInfoPackets.MimicEntryData m : filteredMimics()) {
                    int h = mimicRowH(m);
                    if (my >= y && my < y + h) {
                        String k = keyOf(m);
                        // Flips this mimic's diary; the next render's mimicRowH picks up the new
                        // height.
                        if (!expanded.remove(k)) expanded.add(k);
                        return true;
                    }
                    y += h;
                }
            }
        }
        // Clicks that none of the cases handle fall through to the widgets.
        return super.m_6375_(mx, my, button);
    }

    /** The screen doesn't pause the game. */
    @Override
    public boolean m_7043_() { return false; }
}
