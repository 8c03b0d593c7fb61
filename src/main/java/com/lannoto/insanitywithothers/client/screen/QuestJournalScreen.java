package com.lannoto.insanitywithothers.client.screen;

import com.lannoto.insanitywithothers.client.hud.QuestTrackerHud;
import com.lannoto.insanitywithothers.common.Network.QuestPackets;
import com.lannoto.insanitywithothers.common.Network.SanityNetwork;
import com.lannoto.insanitywithothers.common.entity.social.LangText;
import com.lannoto.insanitywithothers.common.item.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Your quests, active and offered, with Accept/Decline/Abandon actions and a toggle
 * that mirrors a quest into the HUD tracker.
 */
public class QuestJournalScreen extends Screen {

    private List<QuestPackets.QuestData> quests;
    private int scroll = 0;

    private static final int PANEL_MAXW = 300;
    // Card geometry. The action buttons sit inside the card.
    private static final int CARD_H = 66;
    private static final int ROW_H = 72; // CARD_H + 6px gap
    // Desc block sits BELOW the item icon (which is 4..19) so they can never collide.
    private static final int DESC_Y = 27;
    private static final int DESC_LINE = 10;
    private static final int DESC_LINES = 2;  // up to this many lines of description
    private static final int STATUS_Y = 50;      // below the 2 desc lines
    private static final int STRIP_H = 22; // header strip height
    private static final int ICON = 16;   // quest-type icon
    private static final int STAR_W = 20;      // track toggle card column
    private static final int ACTION_Y = 30;    // buttons below the faction/giver line
    // Width for an action button: scales down on a very narrow panel so two always fit.
    private int actionW() { return Math.max(44, Math.min(60, (panelW - 24) / 4)); }
    /** Total width reserved for the Accept/Decline or Abandon/Are-you-sure column. */
    private int actionZone() { return actionW() * 2 + 4 + 6; }
    private static final int C_STRIP = 0xE01A1A22; // themed (non-black) header
    private static final int C_RULE = 0x40FFFFFF;  // hairline under the scroll list
    private int panelX, panelY, panelW, panelH, listTop, listBottom, titleY;

    /** Two-tap abandon: first click flips the button to "Are you sure?", second drops it. */
    private String confirmAbandon = null;

    // ── Filters. Static so they survive rebuilds and reopening the journal. ──
    private static int trackFilter = 0;             // 0 all · 1 tracked · 2 not tracked
    private static String search = "";
    private static int cursor = 0;                  // EditBox caret index, restored on rebuild
    private static boolean typing = false;           // was the search box focused before a rebuild? (only refocus it if so)
    private EditBox searchBox;
    private List<QuestPackets.QuestData> shown = new java.util.ArrayList<>();

    public QuestJournalScreen(List<QuestPackets.QuestData> quests) {
        super(Component.m_237115_("gui.insanitywithothers.quest_journal_screen.0"));
        // A null list is treated as empty, so filtering and rendering need no null checks.
        this.quests = quests != null ? quests : new ArrayList<>();
    }

    /** Re-show: update quests in place if already open, else open. */
    public static void open(List<QuestPackets.QuestData> quests) {
        Minecraft mc = Minecraft.m_91087_();
        // Reusing the open screen keeps its scroll offset and any pending abandon prompt. Only the
        // quest list is swapped.
        if (mc.f_91080_ instanceof QuestJournalScreen existing) {
            existing.quests = quests != null ? quests : new ArrayList<>();
            existing.m_232761_();    // rebuild in place with the new data
        } else {
            mc.m_91152_(new QuestJournalScreen(quests));
        }
    }

    @Override
    protected void m_7856_() {
        panelW = Math.min(PANEL_MAXW, this.f_96543_ - 20);
        panelH = Math.max(80, this.f_96544_ - 16);
        panelX = (this.f_96543_ - panelW) / 2;
        // Example: screen height 240 gives panelH 224 and panelY 8. On very short screens panelH
        // stays at 80 and panelY at 4, so the panel can run past the bottom.
        panelY = Math.max(4, (this.f_96544_ - panelH) / 2);
        this.titleY = panelY + 7;

        // Apply filters here too, so a rebuild never resurrects hidden quests.
        this.shown = filtered();

        int y = panelY + STRIP_H + 4;
        int fw = Math.min(96, (panelW - 24) / 3);
        String fk = trackFilter == 0 ? "gui.insanitywithothers.journal.filter_all"
                : trackFilter == 1 ? "gui.insanitywithothers.journal.filter_tracked"
                : "gui.insanitywithothers.journal.filter_untracked";
        m_142416_(IwoButton.builder(Component.m_237115_(fk), b -> {
            // Cycles 0, 1, 2, 0 (all, tracked, not tracked). scroll resets because the old offset
            // may exceed the new, shorter list.
            trackFilter = (trackFilter + 1) % 3;
            scroll = 0; m_232761_();
        }).bounds(panelX + 8, y, fw, 16).build());

        // The box starts 4 px right of the filter button and ends 8 px in from the panel's right
        // edge, mirroring the filter button's 8 px left inset.
        searchBox = new EditBox(this.f_96547_, panelX + 12 + fw, y, panelW - 20 - fw, 16,
                Component.m_237115_("gui.insanitywithothers.journal.search"));
        searchBox.m_257771_(Component.m_237115_("gui.insanitywithothers.journal.search"));
        searchBox.m_94144_(search);
        // Only REFOCUS the box if it was already focused.
        if (typing) {
            this.m_7522_(searchBox);
            searchBox.m_93692_(true);
            searchBox.m_94192_(Math.min(cursor, search.length()));    // keep caret put on rebuild
        }
        // Set last, outside the typing block, so setValue() above doesn't fire it.
        searchBox.m_94151_(q -> {
            if (q.equals(search)) return;          // ignore setValue() echoes + no-op keystrokes
            // Setting typing makes the rebuilt search box take focus back, so keystrokes keep
            // landing in it.
            search = q; scroll = 0; typing = true;
            // Read the caret before the rebuild, because the rebuild creates a new box that
            // restores this saved index.
            cursor = searchBox.m_94207_();
            m_232761_();
        });
        m_142416_(searchBox);

        this.listTop = y + 20;
        // Done sits at panelY + panelH - 26 and is 20 px tall, so it starts 4 px below listBottom
        // and ends 6 px above the panel bottom.
        this.listBottom = panelY + panelH - 30;   // space for the centred Done
        rebuild();
    }

    /** Apply search + the tracked/untracked filter. */
    private List<QuestPackets.QuestData> filtered() {
        // The query is trimmed and lowercased with Locale.ROOT, so matching does not depend on the
        // player's locale. A blank query keeps every quest that passes the track filter.
        String q = search.trim().toLowerCase(Locale.ROOT);
        List<QuestPackets.QuestData> out = new java.util.ArrayList<>();
        for (QuestPackets.QuestData qd : quests) {
            // Tracking is read when the list is built. Under the "tracked" filter, untracking a
            // quest drops it on the rebuild the star triggers.
            boolean tr = QuestTrackerHud.isTracked(qd.questId);
            if (trackFilter == 1 && !tr) continue;
            if (trackFilter == 2 && tr) continue;
            if (!q.isEmpty()) {
                // The fields are joined by spaces into one string, so a query can match across the
                // end of one field and the start of the next.
                String hay = (LangText.read(qd.title) + " " + LangText.read(qd.description)
                        + " " + qd.factionName + " " + qd.giverName).toLowerCase(Locale.ROOT);
                if (!hay.contains(q)) continue;
            }
            out.add(qd);
        }
        return out;
    }

    private void rebuild() {
        int y = listTop - scroll;
        for (QuestPackets.QuestData q : shown) {
            // Buttons go only on cards lying wholly between listTop and listBottom. Rendering also
            // draws part-visible cards, so a half-scrolled card shows without buttons instead of
            // having buttons hang over the header or the Done row.
            if (y >= listTop && y + CARD_H <= listBottom) {
                // Per-row id captured by the button callbacks.
                String id = q.questId;
                boolean offered = q.state.equals("OFFERED");
                boolean done = q.progress >= q.targetCount && q.targetCount > 0;

                // ── Track toggle ★ in the right-hand star column, top of the card.
                int bw = actionW();
                int rowRight = panelX + panelW - 6;
                // At most 4 quests can be tracked; the star is disabled once that is reached.
                boolean tracked = QuestTrackerHud.isTracked(id);
                boolean noRoom = !tracked && QuestTrackerHud.trackedCount() >= 4;
                var star = IwoButton.builder(Component.m_237113_(tracked ? "§e★" : noRoom ? "§8☆" : "§7☆"),
                        b -> {
                            QuestTrackerHud.toggle(id);
                            m_232761_();
                        }).bounds(rowRight - STAR_W + 2, y + 4, STAR_W - 2, 18);
                star.tooltip(Tooltip.m_257550_(Component.m_237110_(
                        tracked
                                ? "gui.insanitywithothers.journal.untrack"
                                : noRoom
                                ? "gui.insanitywithothers.journal.track_full"
                                : "gui.insanitywithothers.journal.track",
                        new Object[]{4})));
                var starBtn = m_142416_(star.build());
                // This is set from noRoom, so a fifth quest cannot be added once 4 are tracked,
                // while a tracked star stays clickable and can always be untracked. The limit 4
                // also appears in the check above and in the tooltip argument, so keep all three
                // equal.
                starBtn.f_93623_ = !noRoom;

                // ── Actions: OFFERED gets Accept/Decline, ACTIVE gets Abandon (2-tap) ──
                if (offered) {
                    m_142416_(IwoButton.builder(
                            Component.m_237115_("gui.insanitywithothers.quest_journal_screen.1"),
                            b -> send(QuestPackets.Act.ACCEPT, id)
                    ).bounds(rowRight - bw * 2 - 4, y + ACTION_Y, bw, 18).build());
                    m_142416_(IwoButton.builder(
                            Component.m_237115_("gui.insanitywithothers.quest_journal_screen.2"),
                            b -> send(QuestPackets.Act.DECLINE, id)
                    ).bounds(rowRight - bw, y + ACTION_Y, bw, 18).build());
                } else {
                    // One button, two taps.
                    boolean asking = id.equals(confirmAbandon);
                    m_142416_(IwoButton.builder(
                            Component.m_237115_(asking
                                    ? "gui.insanitywithothers.journal.abandon_sure"
                                    : "gui.insanitywithothers.journal.abandon"),
                            b -> {
                                // asking is fixed when the button is built. The first tap only
                                // records this id and rebuilds to relabel the button, and the tap
                                // on the rebuilt button sends ABANDON. Since confirmAbandon holds
                                // a single id, tapping another quest's Abandon moves the prompt
                                // there.
                                if (asking) {
                                    confirmAbandon = null;
                                    send(QuestPackets.Act.ABANDON, id);
                                } else {
                                    confirmAbandon = id;
                                    m_232761_();
                                }
                            }
                    ).bounds(rowRight - bw * 2 - 4, y + ACTION_Y, bw * 2 + 4, 18)
                            .tooltip(Tooltip.m_257550_(
                                    Component.m_237115_("gui.insanitywithothers.journal.abandon_tip")))
                            .build());
                }
            }
            y += ROW_H;
        }
        // Done, centred.
        m_142416_(IwoButton.builder(Component.m_237115_("gui.insanitywithothers.quest_journal_screen.4"), b -> this.m_7379_())
                .bounds(panelX + (panelW / 2) - 40, panelY + panelH - 26, 80, 20).build());
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        this.m_280273_(g);   // background behind the panel
        IwoPanel.draw(g, panelX, panelY, panelW, panelH);
        IwoPanel.strip(g, panelX, panelY, panelW, STRIP_H, C_STRIP);
        int panelCX = panelX + (panelW / 2);
        g.m_280137_(this.f_96547_, I18n.m_118938_("gui.insanitywithothers.quest_journal_screen.text0", new Object[0]), panelCX, this.titleY, 0xFFD700);
        // Hairline rule under the scroll list.
        g.m_280509_(panelX + 8, this.listBottom + 2, panelX + panelW - 8, this.listBottom + 3, C_RULE);

        // No visible rows means either no quests at all, or every quest hidden by the filter or
        // search. The second hint line appears only in the first case. super is still called, so
        // the filter, search box and Done button are drawn.
        if (this.shown.isEmpty()) {
            boolean none = this.quests.isEmpty();
            g.m_280137_(this.f_96547_, I18n.m_118938_(none ? "gui.insanitywithothers.quest_journal_screen.text1" : "gui.insanitywithothers.journal.none_match", new Object[0]), panelCX, this.listTop + 20, 0xAAAAAA);
            if (none) {
                g.m_280137_(this.f_96547_, I18n.m_118938_("gui.insanitywithothers.quest_journal_screen.text2", new Object[0]), panelCX, this.listTop + 34, 0x888888);
            }
            super.m_88315_(g, mx, my, pt);
            return;
        }

        int y = listTop - scroll;
        g.m_280588_(panelX, listTop, panelX + panelW, listBottom);
        for (QuestPackets.QuestData q : shown) {
            // Draw if any part of the card is visible (cull only fully-offscreen rows).
            if (y + ROW_H > listTop && y < listBottom) {
                renderQuest(g, panelX + 6, y, panelW - 12, q);
            }
            y += ROW_H;
        }
        g.m_280618_();
        super.m_88315_(g, mx, my, pt);
    }

    /** Icon for the quest's ACTUAL objective, not a flat per-type placeholder. FETCH_ITEM
     *  shows the item you have to bring; kill quests try to show the mob's spawn egg. */
    private ItemStack questIcon(QuestPackets.QuestData q) {
        if (!q.targetId.isEmpty()) {
            ResourceLocation id = ResourceLocation.m_135820_(q.targetId);
            // A malformed targetId gives null here and skips straight to the per-type icon.
            if (id != null) {
                Item it = BuiltInRegistries.f_257033_.m_7745_(id);
                // This comparison is the not-found test for the item lookup.
                if (it != Items.f_41852_)
                    return new ItemStack(it);
                // Not an item — try the mob's spawn egg before falling back to the type icon.
                Item egg = BuiltInRegistries.f_257033_.m_7745_(
                        new ResourceLocation(id.m_135827_(), id.m_135815_() + "_spawn_egg"));
                if (egg != Items.f_41852_)
                    return new ItemStack(egg);
            }
        }
        Item ic = switch (q.type) {
            case "FETCH_ITEM"      -> Items.f_42009_;
            case "GATHER_FLOWERS"  -> Items.f_41940_;
            case "KILL_MOBS"       -> Items.f_42383_;
            case "KILL_ANIMALS"    -> Items.f_42579_;
            case "ASSASSINATE"     -> Items.f_42680_;
            case "DELIVER_BOOK"    -> Items.f_42615_;
            case "EXPLORE"         -> Items.f_42522_;
            case "WAR"             -> Items.f_42740_;
            default                -> Items.f_42516_;
        };
        return new ItemStack(ic);
    }

    private void renderQuest(GuiGraphics g, int x, int y, int w, QuestPackets.QuestData q) {
        boolean offered = q.state.equals("OFFERED");
        // done needs targetCount > 0, so a quest with a zero target never counts as done even
        // though 0 >= 0.
        boolean done = q.targetCount > 0 && q.progress >= q.targetCount;

        // Row chrome: dark card + coloured accent bar.
        g.m_280509_(x, y, x + w, y + CARD_H, 0x80000000);
        // offered is checked first, so an offered quest keeps the blue bar even if its progress
        // already meets the target.
        g.m_280509_(x, y, x + 2, y + CARD_H,
                offered ? 0xFF55CCFF : done ? 0xFF55FF55 : 0xFF6A6A6A);

        // Item for the quest's actual objective, on the left.
        g.m_280480_(questIcon(q), x + 6, y + 4);

        int ix = x + 6 + ICON + 6;
        g.m_280488_(this.f_96547_, I18n.m_118938_("gui.insanitywithothers.quest_journal_screen.text3", new Object[]{LangText.read(q.title)}), ix, y + 4, 0xFFE070);
        String from = !q.factionName.isEmpty() ? q.factionName
                : (!q.giverName.isEmpty() ? I18n.m_118938_("gui.insanitywithothers.quest_journal_screen.from_wanderer", new Object[]{q.giverName}) : I18n.m_118938_("gui.insanitywithothers.quest_journal_screen.from_unknown", new Object[0]));
        g.m_280488_(this.f_96547_, I18n.m_118938_("gui.insanitywithothers.quest_journal_screen.text4", new Object[]{from}), ix, y + DESC_Y - 12, 0x888888);
        // Description: word-wrapped to the width left of the action column, up to DESC_LINES (2).
        int descW = Math.max(30, w - 16 - actionZone());
        List<FormattedCharSequence> dl = this.f_96547_.m_92923_(
                Component.m_237113_(I18n.m_118938_("gui.insanitywithothers.quest_journal_screen.text5", new Object[]{LangText.read(q.description)})), descW);
        for (int i = 0; i < Math.min(DESC_LINES, dl.size()); i++) {
            g.m_280649_(this.f_96547_, dl.get(i), x + 6, y + DESC_Y + i * DESC_LINE, 0xAAAAAA, false);
        }
        // More text than fits: mark the last shown line with an ellipsis.
        if (dl.size() > DESC_LINES) {
            // The ellipsis is drawn on the last shown line, right after that line's pixel width.
            g.m_280056_(this.f_96547_, "§8…", x + 6 + this.f_96547_.m_92724_(dl.get(DESC_LINES - 1)),
                    y + DESC_Y + (DESC_LINES - 1) * DESC_LINE, 0xAAAAAA, false);
        }

        // ── Status line ──
        // OFFERED: no progress to show, say what accepting does.
        // ACTIVE: where to go, where to return, or the plain progress count.
        if (offered) {
            g.m_280488_(this.f_96547_, I18n.m_118938_("gui.insanitywithothers.quest_journal_screen.text6", new Object[0]), x + 6, y + STATUS_Y, 0x55CCFF);
        } else {
            String progStr;
            if (done) {
                progStr = q.giverPos != 0
                        ? I18n.m_118938_("gui.insanitywithothers.journal.return_to_at", new Object[]{q.giverName, BlockPos.m_122022_(q.giverPos).m_123341_(), BlockPos.m_122022_(q.giverPos).m_123342_(), BlockPos.m_122022_(q.giverPos).m_123343_()})
                        : I18n.m_118938_("gui.insanitywithothers.journal.return_to", new Object[]{q.giverName});
            } else if (q.targetPos != 0) {
                BlockPos tp = BlockPos.m_122022_(q.targetPos);
                progStr = I18n.m_118938_("gui.insanitywithothers.journal.go_to", new Object[]{tp.m_123341_(), tp.m_123342_(), tp.m_123343_()});
            } else {
                progStr = I18n.m_118938_("gui.insanitywithothers.quest_journal_screen.progress", new Object[]{q.progress, q.targetCount});
            }
            // Done: say who to return to, in green, with the quest giver's position below.
            if (done) {
                // A book goes to whom its description names, not back to the giver.
                String turn = q.type.equals("DELIVER_BOOK") ? LangText.read(q.description)
                        : I18n.m_118938_("gui.insanitywithothers.journal.return_to", new Object[]{q.giverName});
                // Stop where the action buttons start, ellipsising so it can't run under them.
                int fit = Math.max(40, w - 12 - actionZone());
                if (this.f_96547_.m_92895_(turn) > fit)
                    turn = this.f_96547_.m_92834_(turn, fit - this.f_96547_.m_92895_("…")) + "…";
                g.m_280488_(this.f_96547_, "§a" + turn, x + 6, y + STATUS_Y, 0x55FF55);
                if (q.giverPos != 0 && !q.type.equals("DELIVER_BOOK")) {
                    BlockPos gp = BlockPos.m_122022_(q.giverPos);
                    g.m_280488_(this.f_96547_, "§a" + I18n.m_118938_("gui.insanitywithothers.journal.return_at", new Object[]{gp.m_123341_(), gp.m_123342_(), gp.m_123343_()}),
                            x + 6, y + STATUS_Y + 10, 0x55FF55);
                }
            } else {
                // Same fit as the done branch: only ellipsise when it doesn't fit.
                int avail = Math.max(40, w - 12 - actionZone());
                String clipped;
                if (this.f_96547_.m_92895_(progStr) <= avail) {
                    clipped = progStr;
                } else {
                    int keep = avail - this.f_96547_.m_92895_("…");
                    clipped = this.f_96547_.m_92834_(progStr, keep) + "…";
                }
                g.m_280488_(this.f_96547_, "§f" + clipped, x + 6, y + STATUS_Y, 0xFFFFFF);
            }
            if (!done && q.targetCount > 0) {
                int pbW = Math.max(20, w - 12);
                // The targetCount > 0 guard above rules out division by zero, and Math.min caps
                // the bar when progress overshoots. Example: pbW 276 with 3 of 10 gives 82 px.
                int fill = (int) (pbW * Math.min(1.0, (double) q.progress / q.targetCount));
                g.m_280509_(x + 6, y + STATUS_Y + 10, x + 6 + pbW, y + STATUS_Y + 12, 0xFF202020);
                g.m_280509_(x + 6, y + STATUS_Y + 10, x + 6 + fill, y + STATUS_Y + 12,
                        done ? 0xFF3FA13F : 0xFFC9A227);
            }
        }

        String rw = "§6" + q.rewardCoins;
        String rparts = "";
        if (!q.rewardItem.isEmpty()) rparts += " §7+item";
        if (q.companion) rparts += " §d+companion";
        String rep = I18n.m_118938_("gui.insanitywithothers.quest_journal_screen.text7", new Object[]{q.rewardRep});

        int rx = x + w - 6 - STAR_W;
        int rwW = this.f_96547_.m_92895_(rw);
        int partsW = this.f_96547_.m_92895_(rparts);
        // Reward line (coin, figure, extras) right-aligned against the star column,
        // rep on the line below.
        int ax = rx - (11 + rwW + partsW);
        CoinIcons.renderSmall(g, ModItems.IRON_COIN.get(), ax, y + 3);
        g.m_280488_(this.f_96547_, rw, ax + 10 + 1, y + 4, 0xFFD700);
        if (!rparts.isEmpty()) {
            g.m_280488_(this.f_96547_, rparts, ax + 10 + 1 + rwW, y + 4, 0xFFD700);
        }
        g.m_280488_(this.f_96547_, rep, rx - this.f_96547_.m_92895_(rep), y + 15, 0x55FF55);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        int total = shown.size() * ROW_H;
        int view = listBottom - listTop;
        // The furthest scroll is the total card height minus the view height, never below 0.
        // Example: 5 cards are 360 px, so with a 200 px view the list scrolls 0..160, 20 px per
        // wheel step.
        int max = Math.max(0, total - view);
        scroll = (int) Math.max(0, Math.min(max, scroll - delta * 20));
        // Rebuild so each row's buttons follow the card on scroll.
        m_232761_();
        return true;
    }

    private void send(QuestPackets.Act act, String questId) {
        SanityNetwork.CHANNEL.sendToServer(new QuestPackets.QuestAction(act, 0, questId));
    }

    @Override
    public boolean m_7043_() { return false; }
}
