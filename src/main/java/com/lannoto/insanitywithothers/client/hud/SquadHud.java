package com.lannoto.insanitywithothers.client.hud;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.client.ClientWorlds;
import com.lannoto.insanitywithothers.client.screen.SquadScreen;
import com.lannoto.insanitywithothers.common.Network.SanityNetwork;
import com.lannoto.insanitywithothers.common.Network.SquadPackets;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.core.HudConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The client side of the squad HUD: the watched companion rows drawn over the hotbar.
 */
@Mod.EventBusSubscriber(modid = "insanitywithothers", value = Dist.CLIENT)
public final class SquadHud {

    private SquadHud() {}

    /** A watched companion, with the stats the drawer shows beside the health bar. */
    public record Known(String name, String className, String playingAs, boolean trained,
                        int courage, int minCourage, int tactic, boolean chosen, int loyalty, boolean free) {}

    private static final Map<UUID, Known> known = new LinkedHashMap<>();

    /** Row height without the detail line. */
    private static final int ROW_H = 22;
    private static final int WIDTH = 96;
    private static final int MARGIN = 4;

    // ---------- watched list ------------------------------------------------------

    /** The watched set, loaded from config the first time anything asks. */
    private static LinkedHashSet<UUID> watched;

    /**
     * Built lazily so the config is read only once per session. Entries that are not valid UUIDs
     * are skipped and duplicates collapse, so the set can end up smaller than the stored list.
     */
    private static LinkedHashSet<UUID> watched() {
        if (watched == null) {
            watched = new LinkedHashSet<>();
            for (String s : HudConfig.WATCHED.get()) {
                try { watched.add(UUID.fromString(s)); }
                catch (IllegalArgumentException ignored) {}
            }
        }
        return watched;
    }

    private static void save() {
        List<String> out = new ArrayList<>();
        for (UUID u : watched()) out.add(u.toString());
        HudConfig.WATCHED.set(out);
        // Stamp the stored list with the current world, so logging into a different
        // one can tell and clear it.
        HudConfig.WATCHED_WORLD.set(worldKey());
        HudConfig.SPEC.save();
    }

    /** Key of the current world, as ClientWorlds reports it. */
    private static String worldKey() { return ClientWorlds.key(); }

    /** Has the store been checked against the current world yet, this session. */
    private static boolean stampChecked = false;

    /** Rows the CURRENT world has confirmed live this session, auto-forget grades by these only. */
    private static final Set<UUID> confirmed = new HashSet<>();
    /** When this world session began, the auto-forget clock only starts here. */
    private static long joinedAtMs = 0;

    /** How often the roster is re-requested from the server while the HUD shows. */
    private static final long REFRESH_MS = 5_000L;
    private static long nextRefresh = 0;

    @SubscribeEvent
    public static void onJoin(ClientPlayerNetworkEvent.LoggingIn event) {
        // Setting this to null forces a fresh read from config on next access. The stamp check
        // then runs against the new world.
        watched = null;
        known.clear();
        confirmed.clear();
        joinedAtMs = System.currentTimeMillis();
        stampChecked = false;
        // Zero makes the first hotbar render after joining request the roster at once.
        nextRefresh = 0;
    }

    /** The next world gets its stamp checked again. */
    @SubscribeEvent
    public static void onLeave(ClientPlayerNetworkEvent.LoggingOut event) {
        stampChecked = false;
    }

    /**
     * Forgets watched rows this world has not confirmed this session, once the
     * configured number of minutes has passed since joining.
     */
    private static void autoForgetUnseen() {
        int minutes = HudConfig.AUTO_FORGET_MINUTES.get();
        // Zero or negative minutes turns auto-forget off. joinedAtMs stays 0 until a LoggingIn
        // event is seen.
        if (minutes <= 0 || joinedAtMs == 0) return;
        // The long literal keeps the product from overflowing int. For example, 30 minutes is
        // 1,800,000 ms.
        if (System.currentTimeMillis() - joinedAtMs < minutes * 60_000L) return; // too early
        List<UUID> ghosts = new ArrayList<>();
        for (UUID u : watched()) if (!confirmed.contains(u)) ghosts.add(u);
        if (ghosts.isEmpty()) return;
        watched().removeAll(ghosts);
        // Keeps the remembered stats in step with the watch list.
        known.keySet().retainAll(watched());
        save();
        LocalPlayer me = Minecraft.m_91087_().f_91074_;
        if (me != null) me.m_5661_(Component.m_237110_(
                "chat.insanitywithothers.hud.auto_forgot", ghosts.size(), minutes), false);
        IWOMod.LOGGER.info("[SquadHud] dropped {} row(s) unseen for {} minute(s) in this world",
                ghosts.size(), minutes);
    }

    /**
     * Compares the stored list's world stamp with the current world and clears the
     * list when they differ. Retried on every hotbar render until a world key exists.
     */
    private static void checkStamp() {
        String now = worldKey();
        // An empty key leaves stampChecked false, so the next hotbar render tries again.
        if (now.isEmpty()) return;   // no level yet — ask again, next pulse
        stampChecked = true;
        String were = HudConfig.WATCHED_WORLD.get();
        IWOMod.LOGGER.info("[SquadHud] stamp check: now='{}' were='{}' rows={} -> {}",
                now, were, watched().size(), now.equals(were) ? "KEEP" : "CLEAR");
        if (now.equals(were)) return;
        // An empty list is still saved, so that it carries this world's stamp.
        if (watched().isEmpty()) { save(); return; } // nothing to lose, just adopt the place
        IWOMod.LOGGER.info("[SquadHud] Watched list belonged to '{}', this is '{}' — clearing {} row(s)",
                were, now, watched().size());
        watched().clear();
        save();
    }

    /** Drops one companion from the list and tells the player it fell. */
    public static void forget(UUID id, String name) {
        known.remove(id);
        // The remembered stats are dropped even when the id was not watched. The chat message is
        // only sent when a watched row actually went.
        if (!watched().remove(id)) return;   // wasn't on the list — nothing to say
        save();
        LocalPlayer me = Minecraft.m_91087_().f_91074_;
        if (me != null && !name.isBlank())
            me.m_5661_(Component.m_237110_(
                    "chat.insanitywithothers.hud.companion_fell", name), false);
    }

    /**
     * Drops every watched row whose companion is NOT loaded here.
     * @return how many rows went
     */
    public static int forgetAbsent() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return 0;
        Set<UUID> here = new HashSet<>();
        for (Entity e : mc.f_91073_.m_104735_()) {
            if (e instanceof PlayerMimic pm) here.add(pm.m_20148_());
        }
        return forget(here);
    }

    /**
     * Drops every watched row NOT in {@code keep}.
     * @return how many rows went
     */
    public static int forget(Set<UUID> keep) {
        int before = watched().size();
        watched().removeIf(u -> !keep.contains(u));
        // The count is taken from the size difference, so ids in keep that were never watched do
        // not count.
        int gone = before - watched().size();
        if (gone > 0) {
            known.keySet().retainAll(watched());
            save();
        }
        return gone;
    }

    public static boolean isWatched(UUID id) { return watched().contains(id); }

    public static int watchedCount() { return watched().size(); }
    public static boolean enabled() { return HudConfig.ENABLED.get(); }

    /** Toggle one run on the watch list. @return false if the list is full. */
    public static boolean toggleWatched(UUID id) {
        if (watched().remove(id)) { save(); return true; }
        // The list holds at most 3 rows. Removal is checked first, so a full list can still be
        // toggled off.
        if (watched().size() >= HudConfig.MAX_WATCHED) return false;
        watched().add(id);
        save();
        return true;
    }

    public static void setEnabled(boolean on) {
        HudConfig.ENABLED.set(on);
        HudConfig.SPEC.save();
    }

    /** Fill in the drawer's data for the runs on the server's list. */
    public static void remember(SquadPackets.Roster roster) {
        for (SquadPackets.Roster.Member m : roster.members) {
            // A later roster replaces earlier stats for the same id. Every member counts as
            // confirmed, whether watched or not.
            known.put(m.uuid, new Known(m.name, m.className, m.playingAs, m.trained, m.courage, m.minCourage, m.tactic, m.chosen, m.loyalty, m.free));
            confirmed.add(m.uuid);
        }
    }

    // ---------- render ------------------------------------------------------------

    @SubscribeEvent
    public static void onRenderOverlay(RenderGuiOverlayEvent.Post event) {
        // Drawn right after the hotbar.
        if (event.getOverlay() != VanillaGuiOverlay.HOTBAR.type()) return;
        Minecraft mc = Minecraft.m_91087_();
        // Nothing runs here without a level and player, not even the stamp check.
        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.f_91066_.f_92062_) return;
        if (!stampChecked) checkStamp();
        if (!HudConfig.ENABLED.get() || watched().isEmpty()) return;
        long now = System.currentTimeMillis();
        if (now >= nextRefresh) {
            nextRefresh = now + REFRESH_MS;
            SanityNetwork.CHANNEL.sendToServer(
                    new SquadPackets.Request(false));
        }
        // The roster request above still goes out while this is set; only the drawing stops.
        if (mc.f_91066_.f_92063_) return;   // debug screen open

        // The living bits come from the world; the rest was remembered.
        List<PlayerMimic> found = new ArrayList<>();
        Map<UUID, PlayerMimic> byId = new LinkedHashMap<>();
        for (Entity e : mc.f_91073_.m_104735_()) {
            if (e instanceof PlayerMimic pm
                    && watched().contains(pm.m_20148_()))
                byId.put(pm.m_20148_(), pm);
        }
        // Watched companions loaded in this world count as confirmed for it.
        confirmed.addAll(byId.keySet());
        autoForgetUnseen();
        // Auto-forget may have removed every row, so the empty case is checked again.
        if (watched().isEmpty()) return;   // that was everyone, the auto-forget just emptied us
        found.clear();
        // found follows watched() order, so index i in the draw loop matches its UUID. An entry is
        // null when that companion is not loaded.
        for (UUID u : watched()) found.add(byId.get(u));

        GuiGraphics g = event.getGuiGraphics();
        float s = HudConfig.SCALE.get().floatValue();
        // Pushed here and popped at the end. The loop below only uses continue, so the pop is
        // always reached.
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(s, s, 1f);
        Font font = mc.f_91062_;
        boolean detail = HudConfig.SHOW_DETAIL.get();
        // Detail mode adds a 9 px line, giving 31 px rows instead of 22.
        int rowH = detail ? 31 : ROW_H;
        int x = MARGIN;
        int y = MARGIN + 30;
        int i = 0;
        for (UUID u : watched()) {
            var pm = found.get(i++);
            // i was already incremented, hence i - 1. With 22 px rows the third row starts at 34 +
            // 2 * 22 = 78.
            int top = y + (i - 1) * rowH;

            // The box stops 3 px short of the row height, leaving a gap between rows.
            g.m_280509_(x, top, x + WIDTH, top + rowH - 3, 0x80101010);
            if (pm == null) {
                // Not loaded here: show the remembered name as away.
                Known last = known.get(u);
                String word = (last == null || last.name().isBlank())
                        ? I18n.m_118938_("gui.insanitywithothers.hud.unknown")
                        : "§8" + trim(font, last.name(), WIDTH - 6);
                g.m_280614_(font, Component.m_237113_(word),
                        x + 3, top + 3, 0x808080, false);
                g.m_280614_(font,
                        Component.m_237115_("gui.insanitywithothers.hud.away"),
                        x + 3, top + 13, 0x606060, false);
                continue;
            }
            String name = displayName(pm, u);
            g.m_280614_(font, Component.m_237113_(trim(font, name, WIDTH - 6)),
                    x + 3, top + 3, 0xFFFFFF, false);

            // Health, green above half, yellow above a quarter, red below.
            float frac = pm.m_21233_() <= 0 ? 0 : Math.min(1f, pm.m_21223_() / pm.m_21233_());
            // The bar spans up to 90 px; a fraction of 0.5 gives 45 px.
            int bw = (int) ((WIDTH - 6) * frac);
            // Exactly 0.5 counts as yellow and exactly 0.25 as red, since both tests are strict.
            int colour = frac > 0.5f ? 0xFF3FA13F : frac > 0.25f ? 0xFFC9A227 : 0xFFB33A3A;
            g.m_280509_(x + 3, top + 13, x + WIDTH - 3, top + 17, 0xFF202020);
            g.m_280509_(x + 3, top + 13, x + 3 + bw, top + 17, colour);

            Known stats = known.get(u);
            if (stats != null) {
                // Fear line over the health bar.
                SquadScreen.drawFearLine(g, x + 3, top + 12, WIDTH - 6, stats.courage());
                // Loyalty, a thin bar under the health bar.
                int lw = (int) ((WIDTH - 6) * java.lang.Math.max(0, java.lang.Math.min(100, stats.loyalty())) / 100.0);
                // At 55 and above the bar is blue, from 30 it is yellow, and below 30 it is red.
                int lcol = stats.loyalty() >= 55 ? 0xFF3F7FA1 : stats.loyalty() >= 30 ? 0xFFC9A227 : 0xFFB33A3A;
                g.m_280509_(x + 3, top + 18, x + WIDTH - 3, top + 19, 0xFF202020);
                g.m_280509_(x + 3, top + 18, x + 3 + lw, top + 19, lcol);
            }

            if (detail) {
                Known k = known.get(u);
                if (k != null) {
                    boolean steady = k.courage() >= k.minCourage();
                    // Class and stance; an untrained stance is marked with "*".
                    String part = k.playingAs();
                    // NONE shows only the no-class text. Otherwise the stance is looked up by
                    // playingAs, not className.
                    String line = part.equals("NONE") ? I18n.m_118938_("class.insanitywithothers.none")
                            : I18n.m_118938_("class.insanitywithothers." + part.toLowerCase()) + " · "
                                    + I18n.m_118938_("gui.insanitywithothers.squad.stance." + stanceName(part, k.tactic()))
                                    + (k.trained() ? "" : "*");
                    // 30 px is held back on the right for the courage number.
                    g.m_280614_(font, Component.m_237113_(trim(font, line, WIDTH - 30)),
                            x + 3, top + 20, 0x909090, false);
                    // Courage as a number, red once it drops under the minimum.
                    g.m_280614_(font,
                            Component.m_237113_((steady ? "§8" : "§c") + k.courage()),
                            x + WIDTH - 3 - font.m_92895_(String.valueOf(k.courage())), top + 20, 0x909090, false);
                }
            }
        }
        g.m_280168_().m_85849_();
    }

    private static String displayName(PlayerMimic pm, UUID id) {
        // A custom name wins, then the remembered name, then the entity's own name.
        Component custom = pm.m_7770_();
        // A blank custom name falls through to the remembered name.
        if (custom != null && !custom.getString().isBlank()) return custom.getString();
        Known k = known.get(id);
        if (k != null && !k.name().isBlank()) return k.name();
        return pm.m_7755_().getString();
    }

    /** Stance names per class, indexed by tactic; empty when there is none. */
    private static String stanceName(String className, int tactic) {
        String[] stances;
        switch (className) {
            case "ARCHER": stances = new String[]{"bow", "crossbow", "assassin"}; break;
            case "WARRIOR": stances = new String[]{"tank", "balanced", "aggressive"}; break;
            case "SHAMAN": stances = new String[]{"buff", "both", "debuff"}; break;
            default: stances = new String[0];
        }
        // A tactic out of range, or an unknown class, gives an empty stance name.
        return tactic >= 0 && tactic < stances.length ? stances[tactic] : "";
    }

    /**
     * Characters are added only while the text plus the ellipsis still fits. If not even one fits,
     * the result is the ellipsis alone.
     */
    private static String trim(Font font, String s, int max) {
        if (font.m_92895_(s) <= max) return s;
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (font.m_92895_(b.toString() + c + "…") > max) break;
            b.append(c);
        }
        return b + "…";
    }
}
