package com.lannoto.insanitywithothers.common.entity.social;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;

/**
 * A rescue riding your screen.
 *
 * <p>When a player's raid is under way, a friendly town nearby may send a
 * party to help, and a boss bar shows how long they will fight beside the
 * player.</p>
 *
 * <p>The clock only runs once a helper has reached the player. If every
 * helper is dead and nobody is at the player's shoulder, the rescue ends.</p>
 */
public final class RescueSession {

    private RescueSession() {
    }

    /** Close enough to count as "here". */
    public static final double ARM_RANGE = 24.0;
    /**
     * Ticks per second, used to convert between ticks and seconds.
     */
    private static final int SEC = 20;

    /** Seconds of help a dispatched party gives once it arrives. */
    public static final int DEFAULT_SECONDS = 60;

    /** One player's rescue. */
    public static final class Rescue {
        /** The rescued player. */
        public final UUID playerId;

        /** The reinforcement's roster members. */
        public final List<UUID> party = new ArrayList<>();
        /** The faction sending help. */
        public final UUID helperFaction;
        final String helperName;
        private final int seconds;
        private final ServerBossEvent bar;

        private boolean armed = false;
        /**
         * In ticks. The default 60 seconds starts at 1,200.
         */
        private int left;

        Rescue(UUID playerId, UUID helperFaction, String name, int seconds) {
            this.playerId = playerId;
            this.helperFaction = helperFaction;
            this.helperName = name;
            this.seconds = seconds;
            this.left = seconds * SEC;
            this.bar = new ServerBossEvent(
                    Component.m_237110_("rescue.insanitywithothers.bar", name),
                    BossEvent.BossBarColor.GREEN, BossEvent.BossBarOverlay.NOTCHED_10);
            // Hidden until a helper arrives and the rescue arms.
            bar.m_8321_(false);
        }

        /** Whether a helper has reached the player yet. */
        public boolean armed() {
            return armed;
        }

        /** Seconds left on the clock. */
        public int secondsLeft() {
            return left / SEC;
        }

        /** Name of the helping faction. */
        public String helper() {
            return helperName;
        }
    }

    /**
     * One rescue per player. begin ends any earlier rescue before storing a new one.
     */
    private static final Map<UUID, Rescue> LIVE = new HashMap<>();

    /** Standing a town must have with the player before it sends help. */
    private static final int FRIENDLY_STANDING = 40;

    /** Never more than this arrive at once. */
    private static final int PARTY_SIZE = 4;

    /**
     * How far a town can be from a pleading player and still hear them, and
     * how many ticks it takes the word to reach it.
     */
    private static final double EARSHOT = 220.0;
    private static final int    WORD_TRAVELS = 300;       // 15s

    public static Rescue of(UUID playerId) {
        return LIVE.get(playerId);
    }

    public static boolean isHelped(UUID playerId) {
        return LIVE.containsKey(playerId);
    }

    /** Light the bar. Anyone who was helping before and is not now goes home. */
    public static Rescue begin(ServerLevel level, ServerPlayer player, Faction helper, int seconds) {
        // The old bar comes down and its helpers are called off before the new rescue replaces it.
        // If there is none, nothing happens.
        end(level, player.m_20148_(), "replaced by a new call for help");
        Rescue r = new Rescue(player.m_20148_(), helper.getId(), helper.getName(), seconds);
        r.bar.m_6543_(player);
        LIVE.put(player.m_20148_(), r);
        IWOMod.LOGGER.info("[Rescue] {} is marching to help {} — {}s on the ground once they arrive",
                helper.getName(), player.m_7755_().getString(), seconds);
        return r;
    }

    /** Add a helper to the player's rescue party, once. */
    public static void join(UUID playerId, PlayerMimic helper) {
        Rescue r = LIVE.get(playerId);
        if (r == null) return;
        // The contains check keeps a helper from being counted twice.
        if (!r.party.contains(helper.m_20148_())) r.party.add(helper.m_20148_());
    }

    // --- dispatch ------------------------------------------------------------

    /** Ticks until word reaches a town, and players whose call has already been answered. */
    private static final Map<UUID, Integer> PENDING = new HashMap<>();   // ticks until word arrives
    /**
     * Once set, this player gets no second dispatch for the same raid, even if nobody came. It
     * clears only when the raid ends or disarms.
     */
    private static final Map<UUID, Boolean> ANSWERED = new HashMap<>();

    /**
     * Notice players whose raid is under way and, once word has travelled,
     * send the nearest friendly town's help.
     */
    public static void maybeDispatch(ServerLevel level) {
        for (ServerPlayer p : level.m_7654_().m_6846_().m_11314_()) {
            // Players in other dimensions are left to their own level's tick.
            if (p.m_284548_() != level) continue;
            UUID id = p.m_20148_();

            RaidSession.Raid raid = RaidSession.of(id);
            // Resetting both means a later raid waits the full delay again.
            if (raid == null || !raid.armed()) { PENDING.remove(id); ANSWERED.remove(id); continue; }
            if (Boolean.TRUE.equals(ANSWERED.get(id)) || isHelped(id)) continue;

            // Word has to reach them before anyone sets out.
            int wait = PENDING.getOrDefault(id, WORD_TRAVELS);
            // A fresh player starts at 300 and counts down once per call. Dispatch happens on the
            // call after the count reaches 0, roughly 15 seconds.
            if (wait > 0) { PENDING.put(id, wait - 1); continue; }
            // Marked before the search, so a failed search or an empty muster is not retried for
            // this raid.
            ANSWERED.put(id, Boolean.TRUE);

            Faction friend = friendliestNearby(level, p, raid.attackerFaction);
            if (friend == null) {
                IWOMod.LOGGER.info("[Rescue] nobody is coming for {} — no faction within {} blocks thinks well enough of them (needs {}+)",
                        p.m_7755_().getString(), (int) EARSHOT, FRIENDLY_STANDING);
                continue;
            }
            dispatch(level, p, friend, DEFAULT_SECONDS);
        }
    }

    /** The nearest town that likes this player enough, if any is near enough to hear them. */
    private static Faction friendliestNearby(ServerLevel level, ServerPlayer p, UUID attacker) {
        FactionManager mgr = FactionManager.get(level);
        Faction best = null;
        // Starting at 220² = 48,400 means farther towns never win. The strict < keeps the earlier
        // town on a tie.
        double bestSq = EARSHOT * EARSHOT;
        for (Faction f : mgr.getAllFactions()) {
            if (attacker != null && f.getId().equals(attacker)) continue;   // never the war party in question
            if (!f.hasHome() || f.isAggressive()) continue;
            FactionKnowledge.Entry e = mgr.getKnowledge().getEntry(p.m_20148_(), f.getId());
            // Unlike raids, a town with no entry for this player never helps.
            if (e == null || e.reputation < FRIENDLY_STANDING) continue;
            long[] h = f.getHome();
            double dx = p.m_20185_() - h[0], dz = p.m_20189_() - h[2];
            double d = dx * dx + dz * dz;
            // Closest town with anyone on its roster wins.
            if (d < bestSq
                    && !FactionRoster.members(level, f).isEmpty()) {
                bestSq = d; best = f;
            }
        }
        return best;
    }

    public static int dispatch(ServerLevel level, ServerPlayer p, Faction friend, int seconds) {
        Muster.Party party = Muster.pick(level, friend, false);
        if (!party.any()) {
            IWOMod.LOGGER.info("[Rescue] {} would come for {} but {}",
                    friend.getName(), p.m_7755_().getString(), party.refusal());
            return 0;
        }
        // The rescue must be live before join, since join ignores players without one.
        begin(level, p, friend, seconds);
        int sent = 0;
        for (PlayerMimic m : party.marching()) {
            // No more than four are sent, even if the muster offered more.
            if (sent >= PARTY_SIZE) break;
            m.sendToRescue(p.m_20148_());
            join(p.m_20148_(), m);     // pins their name to the rescue's books
            sent++;
            IWOMod.LOGGER.info("[Rescue] {} of {} sets out for {}", m.getBaseName(), friend.getName(), p.m_7755_().getString());
        }
        // Reached only if the muster reported someone but marched nobody. The rescue just begun is
        // then taken down.
        if (sent == 0) { end(level, p.m_20148_(), "nobody could be spared after all"); return 0; }
        p.m_213846_(Component.m_237110_("rescue.insanitywithothers.coming", friend.getName(), sent));
        return sent;
    }

    // --- clock ---------------------------------------------------------------

    /** Run every live rescue, and arm one if it has just reached its player. */
    public static void tick(ServerLevel level) {
        // Runs before the empty check, so new calls are noticed even when no rescue is live.
        maybeDispatch(level);
        if (LIVE.isEmpty()) return;

        // A copy, because end removes entries from LIVE during the loop.
        for (UUID id : List.copyOf(LIVE.keySet())) {
            Rescue r = LIVE.get(id);
            ServerPlayer p = level.m_7654_().m_6846_().m_11259_(id);
            if (p == null) { end(level, id, "the player left"); continue; }
            // The clock does not run while the player is in another level.
            if (p.m_284548_() != level) continue;          // in another dimension; the bar keeps them

            List<PlayerMimic> here = helpersNear(level, r, p);

            if (!r.armed) {
                if (here.isEmpty()) {
                    if (r.party.stream().noneMatch(u -> aliveHelper(level, u)))
                        end(level, id, "the reinforcements was wiped out");
                    continue;          // still on the road
                }
                r.armed = true;
                r.bar.m_8321_(true);
                p.m_213846_(Component.m_237110_("rescue.insanitywithothers.arrived", r.helperName));
                IWOMod.LOGGER.info("[Rescue] {} has reached {} — {}s on the clock",
                        r.helperName, p.m_7755_().getString(), r.secondsLeft());
            }

            // The clock only counts down once armed; the continue above keeps it still until then.
            r.left--;
            // Falls from 1 toward 0, clamped so it never goes negative.
            r.bar.m_142711_(Math.max(0f, (float) r.left / (r.seconds * SEC)));
            // Retitled once per second. For example, 1,180 ticks left is 59 seconds, shown as 0
            // minutes and "59".
            if (r.left % SEC == 0)
                r.bar.m_6456_(Component.m_237110_("rescue.insanitywithothers.bar_time",
                        r.helperName, r.secondsLeft() / 60, String.format("%02d", r.secondsLeft() % 60)));

            // Everyone you brought is dead and there is still time on the
            // clock: the rescue can no longer be kept, so end it.
            if (here.isEmpty() && r.party.stream().noneMatch(u -> aliveHelper(level, u))) {
                // Reached only when no helper is near and none is alive anywhere in this level. A
                // living helper elsewhere keeps the rescue going.
                end(level, id, "the reinforcements was wiped out");
                continue;
            }
            // An armed rescue ends after seconds × 20 counted ticks.
            if (r.left <= 0) end(level, id, "their time was up");
        }
    }

    /** Stop the clock and release whoever is still holding. */
    public static void end(ServerLevel level, UUID playerId, String why) {
        Rescue r = LIVE.remove(playerId);
        if (r == null) return;
        // Removes every player from the bar, then hides it.
        r.bar.m_7706_();
        r.bar.m_8321_(false);

        ServerPlayer p = level.m_7654_().m_6846_().m_11259_(playerId);
        if (p != null) p.m_213846_(Component.m_237110_("rescue.insanitywithothers.over", r.helperName));

        for (UUID u : r.party) {
            // Only living helpers found in this level are called off. Dead or absent ones are
            // skipped.
            if (level.m_8791_(u) instanceof PlayerMimic m && m.m_6084_()) m.callOffRescue();
        }
        IWOMod.LOGGER.info("[Rescue] over for {} — {}", playerId, why);
    }

    // --- queries -------------------------------------------------------------

    private static List<PlayerMimic> helpersNear(ServerLevel level, Rescue r, ServerPlayer p) {
        List<PlayerMimic> out = new ArrayList<>();
        for (UUID u : r.party) {
            // 24 × 24 = 576, the square of ARM_RANGE.
            if (level.m_8791_(u) instanceof PlayerMimic m && m.m_6084_() && m.m_20280_(p) <= ARM_RANGE * ARM_RANGE) out.add(m);
        }
        return out;
    }

    private static boolean aliveHelper(ServerLevel level, UUID u) {
        return level.m_8791_(u) instanceof PlayerMimic m && m.m_6084_();
    }

    public static boolean isHelping(UUID playerId, PlayerMimic m) {
        Rescue r = LIVE.get(playerId);
        // True only while the player's rescue is live and lists this helper.
        return r != null && r.party.contains(m.m_20148_());
    }
}
