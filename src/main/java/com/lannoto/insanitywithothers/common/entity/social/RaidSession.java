package com.lannoto.insanitywithothers.common.entity.social;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * A raid on a player: a siege clock plus the roster of the attacking party.
 * {@link RaidSession.Raid} is mutable and ticked, one per raided player, kept
 * by the {@link RaidSession.Store} so it survives a restart. This class is the
 * store and the lifecycle only.
 */
public final class RaidSession {

    /**
     * Ticks per second. A raid of 120 seconds starts with 2400 ticks on its clock.
     */
    private static final int SEC = 20;

    private RaidSession() {}

    public static final double ARM_RANGE = 24.0;

    /** How long the party may take to arrive before the raid is called off. */
    private static final int NEVER_CAME = 6000; // five minutes
    /** How long they may be away once there before the raid ends. */
    private static final int GONE_QUIET = 400;

    /** How long a raid runs, in seconds, for the given standing. */
    public static int secondsFor(int standing) {
        // Thresholds run from the harshest standing up, so the first match wins: -95 or lower
        // gives 300 seconds, -90 gives 240, -72 gives 180, and -71 or higher gives 120.
        if (standing <= -95) return 300; // five minutes
        if (standing <= -85) return 240; // four
        if (standing <= -72) return 180; // three
        return 120;                      // two
    }

    /** One live raid. Ticked, and saved with the level. */
    public static final class Raid {
        public final UUID playerId;
        public final RaidTarget target;
        /**
         * Ids only, not entities, so the roster survives raiders unloading and a save; each raider
         * appears at most once.
         */
        public final List<UUID> party = new ArrayList<>();
        public final int deathCap;
        final String attackerName;
        /** The attacking faction, put on a raid cooldown when the raid ends. */
        UUID attackerFaction;
        private final int seconds;
        private final ServerBossEvent bar;
        private boolean armed = false;
        private int left;
        private int deaths = 0;
        /**
         * Counts consecutive ticks with no raider in range. It is not saved, so it restarts at
         * zero after a load.
         */
        int awayTicks = 0;
        /**
         * Counts ticks spent unarmed. It is not reset on arming, so it only matters before the
         * party first arrives.
         */
        int approachTicks = 0;
        /** A staged party: they walk off for {@code WALK_OFF} ticks and then
            return to their own town — the walking lives in {@link #tickGoingHome}. */
        boolean staged = false;
        public void setStaged(boolean on) { this.staged = on; }

        Raid(UUID playerId, RaidTarget target, int seconds, int deathCap, String name) {
            this.playerId = playerId;
            this.target = target;
            this.seconds = seconds;
            this.deathCap = deathCap;
            this.attackerName = name;
            this.left = seconds * SEC;
            this.bar = new ServerBossEvent(
                    Component.m_237110_("raid.insanitywithothers.bar", new Object[]{name}),
                    BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_10);
            // A restored raid shows its bar again only if it was already armed.
            this.bar.m_8321_(false); // shown only once the clock really runs
        }

        public boolean armed() { return armed; }
        public int secondsLeft() { return left / SEC; }
        public int deaths() { return deaths; }
        public void setAttackerFaction(UUID id) { this.attackerFaction = id; }

        /** Notes a death, and says whether the death cap is met. */
        public boolean countDeath() {
            deaths++;
            return deaths >= deathCap;
        }

        CompoundTag toTag() {
            CompoundTag t = new CompoundTag();
            t.m_128362_("Player", playerId);
            t.m_128365_("Target", target.save());
            t.m_128359_("Name", attackerName);
            // Optional. Without it, ending the raid puts no one on cooldown.
            if (attackerFaction != null) t.m_128362_("Faction", attackerFaction);
            t.m_128405_("Seconds", seconds);
            t.m_128405_("Left", left);
            t.m_128405_("DeathCap", deathCap);
            t.m_128405_("Deaths", deaths);
            t.m_128379_("Armed", armed);
            t.m_128379_("Staged", staged);
            t.m_128405_("Approach", approachTicks);
            ListTag ids = new ListTag();
            for (UUID u : party) {
                CompoundTag e = new CompoundTag();
                e.m_128362_("U", u);
                ids.add(e);
            }
            t.m_128365_("Party", ids);
            return t;
        }

        /**
         * Returns null when the target can't be read. The caller must drop that entry rather than
         * keep it.
         */
        static Raid fromTag(CompoundTag t) {
            RaidTarget target = RaidTarget.load(t.m_128469_("Target"));
            if (target == null) return null;
            Raid r = new Raid(t.m_128342_("Player"), target,
                    t.m_128451_("Seconds"), t.m_128451_("DeathCap"), t.m_128461_("Name"));
            if (t.m_128403_("Faction")) r.attackerFaction = t.m_128342_("Faction");
            // The constructor set a full clock; the saved remaining ticks override it.
            r.left = t.m_128451_("Left");
            r.deaths = t.m_128451_("Deaths");
            r.armed = t.m_128471_("Armed");
            r.staged = t.m_128471_("Staged");
            r.approachTicks = t.m_128451_("Approach");
            // Type 10 is the NBT compound type, matching the one-entry compounds written by toTag.
            ListTag ids = t.m_128437_("Party", 10);
            for (int i = 0; i < ids.size(); i++) r.party.add(ids.m_128728_(i).m_128342_("U"));
            return r;
        }
    }

    /**
     * Keyed by player id, so a player has at most one raid. The map is shared by every level, not
     * kept per level.
     */
    private static final Map<UUID, Raid> LIVE = new HashMap<>();

    /** The live raid on this player, or null. */
    public static Raid of(UUID playerId) { return LIVE.get(playerId); }

    /** Is this one already living through a raid? */
    public static boolean isRaided(UUID playerId) { return LIVE.containsKey(playerId); }

    // ── Saved live raids ────────────────────────────────────────────────────
    // Live raids are saved with the level so they survive a restart.

    private static final String SAVE_NAME = "iwo_raids";

    public static final class Store extends SavedData {

        private ListTag pending = new ListTag();

        public static Store get(ServerLevel level) {
            return level.m_8895_().m_164861_(Store::load, Store::new, SAVE_NAME);
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            ListTag list = new ListTag();
            for (Raid r : LIVE.values()) list.add(r.toTag());
            // Raids still waiting on their player are written back unchanged, so a save before
            // they log in does not lose them.
            list.addAll(pending); // keep the ones waiting on their player
            tag.m_128365_("Raids", list);
            return tag;
        }

        public static Store load(CompoundTag tag) {
            Store s = new Store();
            s.pending = tag.m_128437_("Raids", 10).m_6426_();
            return s;
        }
    }

    /** Rebuilds saved raids once their player is in this level. */
    private static void restore(ServerLevel level) {
        Store store = Store.get(level);
        if (store.pending.isEmpty()) return;
        // Walks backwards so removing an entry never shifts the ones not yet visited.
        for (int i = store.pending.size() - 1; i >= 0; i--) {
            CompoundTag t = store.pending.m_128728_(i);
            if (!t.m_128403_("Player")) { store.pending.remove(i); continue; }
            UUID id = t.m_128342_("Player");
            // The in-memory raid is newer than the saved one, so the saved copy is dropped.
            if (LIVE.containsKey(id)) { store.pending.remove(i); continue; } // already live
            ServerPlayer p = level.m_7654_().m_6846_().m_11259_(id);
            if (p == null || p.m_284548_() != level) continue; // not here yet — keep waiting
            Raid r = Raid.fromTag(t);
            if (r == null) { store.pending.remove(i); continue; }
            r.bar.m_6543_(p);
            r.bar.m_8321_(r.armed);
            LIVE.put(id, r);
            store.pending.remove(i);
            // The list just lost an entry, so the saved data must be rewritten.
            store.m_77762_();
            IWOMod.LOGGER.info(
                    "[Raid] restored the raid on {} by {} — {}s left, {} raider(s)",
                    p.m_7755_().getString(), r.attackerName, r.secondsLeft(), r.party.size());
        }
    }

    /** Starts a raid on a player, replacing any live one. Add the party with {@link #join}. */
    public static Raid begin(ServerLevel level, ServerPlayer player, RaidTarget target,
                             int seconds, int deathCap, String attackerName) {
        // Ending the old raid first hides its bar, applies its cooldown and recalls its party
        // before the map entry is overwritten.
        end(level, player.m_20148_(), "replaced by a new raid"); // one raid at a time
        Raid r = new Raid(player.m_20148_(), target, seconds, deathCap, attackerName);
        r.bar.m_6543_(player); // hidden until armed
        LIVE.put(player.m_20148_(), r);
        IWOMod.LOGGER.info(
                "[Raid] {} is being raided by {} — {}s on the ground once they arrive, death cap {}",
                player.m_7755_().getString(), attackerName, seconds, deathCap);
        return r;
    }

    /** Enroll one of the attacking party. */
    public static void join(UUID playerId, PlayerMimic raider) {
        Raid r = LIVE.get(playerId);
        // Does nothing if the player has no live raid; adding a raider twice is ignored.
        if (r == null || r.party.contains(raider.m_20148_())) return;
        r.party.add(raider.m_20148_());
    }

    /**
     * Advance every live raid, ending the ones the party can no longer finish.
     * Mutation rides a copied key set so ending a raid mid-walk is safe.
     */
    public static void tick(ServerLevel level) {
        // Staged parties keep counting down even when no raid is live, so this runs before the
        // early return.
        tickGoingHome(level); // staged parties walking off
        // Restore before ticking, so a player who just arrived in this level counts down this same
        // tick.
        restore(level);
        if (!LIVE.isEmpty())
            Store.get(level).m_77762_(); // a live raid changes every tick
        if (LIVE.isEmpty()) return;

        // Ending a raid removes it from the map, so the loop walks a copy of the keys.
        for (UUID id : List.copyOf(LIVE.keySet())) {
            Raid r = LIVE.get(id);
            ServerPlayer p = level.m_7654_().m_6846_().m_11259_(id);
            if (p == null) { end(level, id, "the player left"); continue; }
            // The clock is paused while the player is in another level, and the raid is not ended.
            if (p.m_284548_() != level) continue; // elsewhere — wait for them to return

            List<PlayerMimic> here = raidersNear(level, r, p);

            if (!r.armed) {
                if (here.isEmpty()) {
                    // 6000 ticks is 300 seconds for the party to first come within range.
                    if (++r.approachTicks > NEVER_CAME)
                        end(level, id, "they never arrived — the party could not reach you");
                    continue;
                }
                r.armed = true;
                r.bar.m_8321_(true);
                IWOMod.LOGGER.info(
                        "[Raid] the party has reached {} — {}s on the clock",
                        p.m_7755_().getString(), r.secondsLeft());
            }

            // The first armed tick already counts. At 2400 ticks the bar reads 2399/2400 and the
            // time shows 1:59 only when a whole second is reached.
            r.left--;
            // Progress is the share of the whole clock left, clamped so it never goes below zero.
            r.bar.m_142711_(Math.max(0f, (float) r.left / (r.seconds * SEC)));
            if (r.left % SEC == 0)
                r.bar.m_6456_(Component.m_237110_("raid.insanitywithothers.bar_time",
                        new Object[]{r.attackerName, r.secondsLeft() / 60,
                        String.format("%02d", r.secondsLeft() % 60)}));

            // Raiders are looked up in this level only, so one in another level counts as gone.
            if (here.isEmpty() && r.party.stream().noneMatch(u -> aliveRaider(level, u))) {
                end(level, id, "the party is finished");
                continue;
            }
            if (here.isEmpty()) {
                // 400 ticks is 20 seconds in a row with no living raider within range.
                if (++r.awayTicks > GONE_QUIET) { end(level, id, "the party has gone"); continue; }
            } else {
                r.awayTicks = 0;
            }
            // The time check comes last, so a raid whose party is gone ends with that reason even
            // on its final tick.
            if (r.left <= 0) end(level, id, "time is up");
        }
    }

    /** Ends a raid: put the attackers on cooldown, hide the bar, recall the party. */
    public static void end(ServerLevel level, UUID playerId, String why) {
        // Removing first makes a second call for the same player a no-op.
        Raid r = LIVE.remove(playerId);
        if (r == null) return;
        Store.get(level).m_77762_(); // drop it from the saved copy, too
        if (r.attackerFaction != null)
            RaidCooldown.get(level).raided(level, playerId, r.attackerFaction);
        r.bar.m_7706_();
        r.bar.m_8321_(false);
        for (UUID u : r.party)
            if (level.m_8791_(u) instanceof PlayerMimic m && m.m_6084_()) m.callOffRaid();
        // A staged party walks off for a while before it is sent back home.
        if (r.staged) {
            // A later staged end for the same player overwrites this countdown and party.
            GOING_HOME.put(playerId, WALK_OFF);
        }
        IWOMod.LOGGER.info("[Raid] over for {} — {}{}",
                playerId, why, r.staged ? " (a staged party — they walk off, then go back)" : "");
        // The party is snapshotted, so the walk home acts on exactly these raiders.
        if (r.staged)
            STAGED_PARTY.put(playerId, List.copyOf(r.party));
    }

    // ── Staged parties walking off before going home ───────────────────────
    /** {pid → ticks left} staged raid whose party is walking away; the
        party recorded by id so it's theirs, not whoever is around later. */
    private static final Map<UUID, Integer> GOING_HOME = new HashMap<>();
    private static final Map<UUID, List<UUID>> STAGED_PARTY = new HashMap<>();
    /**
     * 300 ticks is 15 seconds.
     */
    private static final int WALK_OFF = 300; // ~15s before they are sent home
    /** The server tick on which the walk-off countdowns last advanced. */
    private static int lastHomeTick = -1;

    private static void tickGoingHome(ServerLevel level) {
        if (GOING_HOME.isEmpty()) return;
        int now = level.m_7654_().m_129921_();
        if (now == lastHomeTick) return; // once per game tick, whichever level comes first
        lastHomeTick = now;
        for (UUID id : List.copyOf(GOING_HOME.keySet())) {
            // This decrements once per game tick, however many levels call it.
            int left = GOING_HOME.get(id) - 1;
            if (left > 0) { GOING_HOME.put(id, left); continue; }
            GOING_HOME.remove(id);
            List<UUID> party = STAGED_PARTY.remove(id);
            // When the countdown expires, the entry is dropped even if some raiders weren't
            // loaded. Those raiders are not retried.
            if (party == null) continue;
            int home = 0;
            for (UUID u : party)
                for (ServerLevel lv : level.m_7654_().m_129785_())
                if (lv.m_8791_(u) instanceof PlayerMimic m && m.m_6084_()) {
                    BlockPos back = m.getStagedFrom();
                    if (back == null) continue;
                    // Adding 0.5 to x and z lands them in the centre of the block rather than on
                    // its corner.
                    m.m_6021_(back.m_123341_() + 0.5, back.m_123342_(), back.m_123343_() + 0.5);
                    m.clearStagedFrom();
                    home++;
                }
            if (home > 0) IWOMod.LOGGER.info(
                    "[Raid] {} staged raider(s) returned to their town", home);
        }
    }

    private static List<PlayerMimic> raidersNear(ServerLevel level, Raid r, ServerPlayer p) {
        List<PlayerMimic> out = new ArrayList<>();
        for (UUID u : r.party)
            if (level.m_8791_(u) instanceof PlayerMimic m
                    && m.m_6084_() && m.m_20280_(p) <= ARM_RANGE * ARM_RANGE) out.add(m);
        return out;
    }

    private static boolean aliveRaider(ServerLevel level, UUID u) {
        return level.m_8791_(u) instanceof PlayerMimic m && m.m_6084_();
    }
}
