package com.lannoto.insanitywithothers.client.hud;

import com.lannoto.insanitywithothers.client.ClientWorlds;
import com.lannoto.insanitywithothers.common.Network.QuestPackets;
import com.lannoto.insanitywithothers.common.Network.SanityNetwork;
import com.lannoto.insanitywithothers.common.entity.social.LangText;
import com.lannoto.insanitywithothers.core.HudConfig;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Pin up to four quests to the hotbar HUD: each pinned quest shows its latest state —
 * the place to go, the progress, or the giver to return to once its objective is met.
 *
 * Pins are saved in the HUD config together with a world stamp; when the world changes,
 * the old pins are cleared.
 *
 * While pins exist, this HUD periodically requests a fresh journal from the server.
 */
@Mod.EventBusSubscriber(modid = "insanitywithothers", value = Dist.CLIENT)
public final class QuestTrackerHud {

    private QuestTrackerHud() {}

    private static final int WIDTH = 116;
    private static final int MARGIN = 4;
    private static final int LINE = 10;
    /** Render frames between journal requests while there are pins. */
    private static final int REFRESH_TICKS = 60;

    /**
     * Null until first use. The tracked() method loads it from the config, and onJoin resets it to
     * null so the next access rereads the config.
     */
    private static LinkedHashSet<String> tracked;
    private static List<QuestPackets.QuestData> known = new ArrayList<>();
    private static int refreshIn = 0;
    private static boolean stampChecked = false;

    private static LinkedHashSet<String> tracked() {
        if (tracked == null) {
            tracked = new LinkedHashSet<>(HudConfig.TRACKED.get());
        }
        return tracked;
    }

    private static void save() {
        // Every change rewrites the pins together with the current world stamp, so saved pins
        // always belong to the world they were made in.
        HudConfig.TRACKED.set(new ArrayList<>(tracked()));
        HudConfig.TRACKED_WORLD.set(ClientWorlds.key());
        HudConfig.SPEC.save();
    }

    public static boolean isTracked(String questId) {
        return tracked().contains(questId);
    }

    public static int trackedCount() {
        return tracked().size();
    }

    /** Toggle a quest's pin. Returns false when refused (list full). */
    public static boolean toggle(String questId) {
        // Removal is tried first, so an already pinned quest can always be unpinned, even when all
        // four slots are full.
        if (tracked().remove(questId)) {
            save();
            return true;
        }
        // At most four pins. A fifth toggle is refused and nothing is saved.
        if (tracked().size() >= HudConfig.MAX_TRACKED) {
            return false;
        }
        tracked().add(questId);
        save();
        return true;
    }

    /**
     * Cache the journal list and drop pins for quests that are not in it.
     */
    public static void remember(List<QuestPackets.QuestData> quests) {
        // A null list is treated as empty. retainAll then drops every pin.
        known = quests == null ? new ArrayList<>() : quests;
        // The config is saved only when retainAll actually removed a pin.
        if (tracked().retainAll(idsOf(known))) {
            save();
        }
    }

    private static List<String> idsOf(List<QuestPackets.QuestData> quests) {
        List<String> out = new ArrayList<>();
        for (QuestPackets.QuestData q : quests) {
            out.add(q.questId);
        }
        return out;
    }

    /** Fresh server → fresh cache; the per-world stamp is checked once a world key exists. */
    @SubscribeEvent
    public static void onJoin(ClientPlayerNetworkEvent.LoggingIn e) {
        // Setting this to null forces a reload from the config on the next access. The stamp check
        // then runs again for the new world.
        tracked = null;
        known = new ArrayList<>();
        stampChecked = false;
        refreshIn = 0;
    }

    @SubscribeEvent
    public static void onLeave(ClientPlayerNetworkEvent.LoggingOut e) {
        // Pins stay in memory. onJoin resets them on the next login.
        stampChecked = false;
    }

    private static void checkStamp() {
        String now = ClientWorlds.key();
        if (now.isEmpty()) return;  // no world key yet — check again next frame
        // Set only once a world key exists, so an empty key leaves the check to retry every frame.
        stampChecked = true;
        if (!now.equals(HudConfig.TRACKED_WORLD.get())) {
            if (!tracked().isEmpty()) tracked().clear();
            save();  // stamps the new world (and clears any stale pins from the old one)
        }
    }

    @SubscribeEvent
    public static void onRenderOverlay(RenderGuiOverlayEvent.Post event) {
        // This draws once per frame, after the hotbar overlay.
        if (event.getOverlay() != VanillaGuiOverlay.HOTBAR.type()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.f_91066_.f_92062_ || mc.f_91066_.f_92063_) return;
        // The stamp is checked before the pins are read, so pins from another world are cleared
        // before they can be drawn.
        if (!stampChecked) checkStamp();
        if (tracked().isEmpty()) return;

        /* Periodically pull fresh quest state from the server. */
        if (--refreshIn <= 0) {
            refreshIn = REFRESH_TICKS;
            SanityNetwork.CHANNEL.sendToServer(new QuestPackets.RequestJournal(false));
        }

        // Order follows pin order, since LinkedHashSet keeps insertion order. A pin with no
        // matching journal entry is skipped.
        List<QuestPackets.QuestData> show = new ArrayList<>();
        for (String id : tracked()) {
            for (QuestPackets.QuestData q : known) {
                if (q.questId.equals(id)) {
                    show.add(q);
                    break;
                }
            }
        }
        if (show.isEmpty()) return;

        Font font = mc.f_91062_;
        GuiGraphics gg = event.getGuiGraphics();
        /* Positions are computed in scaled units:
         * x = screenWidth/scale - width - margin keeps the panel at the right edge at any size. */
        float s = HudConfig.SCALE.get().floatValue();
        gg.m_280168_().m_85836_();
        gg.m_280168_().m_85841_(s, s, 1f);
        // Example: scaled width 480 at scale 1.5 gives 320 - 116 - 4 = 200.
        int x = (int) (mc.m_91268_().m_85445_() / s) - WIDTH - MARGIN;
        int y = 34;
        // Height is 12 for the title plus 23 per quest, for example 58 for two quests, plus one
        // more line per quest that shows return coordinates.
        int h = 12 + show.size() * (LINE * 2 + 3);
        for (QuestPackets.QuestData q : show) {
            if (q.targetCount > 0 && q.progress >= q.targetCount
                    && !q.type.equals("DELIVER_BOOK") && q.giverPos != 0) h += LINE;
        }
        fillRect(gg, x, y, x + WIDTH, y + h, 0x80101010);
        event.getGuiGraphics().m_280614_(font,
                Component.m_237115_("gui.insanitywithothers.tracker.title"),
                x + MARGIN, y + 3, 0xFFD700, false);
        int ty = y + 14;
        for (QuestPackets.QuestData q : show) {
            // A quest with targetCount 0 never counts as done.
            boolean done = q.targetCount > 0 && q.progress >= q.targetCount;
            String title = fit(font, LangText.read(q.title), WIDTH - 8);
            event.getGuiGraphics().m_280056_(font, (done ? "§a" : "§f") + title,
                    x + MARGIN, ty, 0xFFFFFF, false);
            String line;
            String coords = null;
            // A position of 0 is treated as "none", so that branch is skipped.
            if (done && q.type.equals("DELIVER_BOOK")) {
                line = LangText.read(q.description);   // to whom the book goes
            } else if (done && q.giverPos != 0) {
                BlockPos back = BlockPos.m_122022_(q.giverPos);
                line = I18n.m_118938_("gui.insanitywithothers.journal.return_to", q.giverName);
                coords = I18n.m_118938_("gui.insanitywithothers.journal.return_at",
                        back.m_123341_(), back.m_123342_(), back.m_123343_());
            } else if (q.targetPos != 0) {
                BlockPos to = BlockPos.m_122022_(q.targetPos);
                line = I18n.m_118938_("gui.insanitywithothers.journal.go_to",
                        to.m_123341_(), to.m_123342_(), to.m_123343_());
            } else if (q.targetCount > 0) {
                line = I18n.m_118938_("gui.insanitywithothers.quest_journal_screen.progress",
                        q.progress, q.targetCount);
            } else {
                // States other than OFFERED with no target get a blank second line.
                line = q.state.equals("OFFERED") ? I18n.m_118938_("gui.insanitywithothers.tracker.offered") : "";
            }
            event.getGuiGraphics().m_280056_(font, (done ? "§a" : "§7") + fit(font, line, WIDTH - 8),
                    x + MARGIN, ty + LINE, 0xAAAAAA, false);
            ty += LINE * 2 + 3;
            // Return coordinates get their own green line.
            if (coords != null) {
                event.getGuiGraphics().m_280056_(font, "§a" + fit(font, coords, WIDTH - 8),
                        x + MARGIN, ty - 3, 0xAAAAAA, false);
                ty += LINE;
            }
        }
        gg.m_280168_().m_85849_();
    }

    private static void fillRect(GuiGraphics g, int x1, int y1, int x2, int y2, int colour) {
        g.m_280509_(x1, y1, x2, y2, colour);
    }

    private static String fit(Font font, String s, int width) {
        // Null becomes "". Text that already fits is returned unchanged.
        if (s == null || s.isEmpty() || font.m_92895_(s) <= width) return s == null ? "" : s;
        // At least 4 pixels of text are kept before the ellipsis, even for very narrow widths.
        return font.m_92834_(s, Math.max(4, width - font.m_92895_("…"))) + "…";
    }
}
