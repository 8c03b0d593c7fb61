/*
 * Tracks, per player, what they know of each faction: a knowledge level from NONE to KNOWN, a
 * reputation that the setters clamp to -100..100, a drift stamp and the set of distinct speakers
 * heard from. discover and learnByTalking only ever raise the level, while setLevel can lower it
 * or remove the entry. settleAll pulls reputation that lies beyond a bound back toward it as days
 * pass, and rewindStamps backdates the stamps so more days count as elapsed. save and load write
 * and rebuild the whole map as nested tag lists.
 */
package com.lannoto.insanitywithothers.common.entity.social;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public class FactionKnowledge {

    /**
     * Levels are ordered ints, and the upgrade checks compare them numerically, so the order must
     * stay as it is.
     */
    public static final int NONE  = 0;
    public static final int HEARD = 1;
    public static final int SEEN  = 2;
    public static final int KNOWN = 3;

    /**
     * Marks an entry whose drift has not started, so its first settle only stamps the day.
     */
    public static final long NEVER_AGED = Long.MIN_VALUE;

    /**
     * These thresholds count distinct speakers, not conversations.
     */
    public static final int TALK_FOR_SEEN  = 3;
    public static final int TALK_FOR_KNOWN = 6;

    public static final int DEFAULT_BOUND = 30;
    public static final int DEFAULT_DAYS_PER_POINT = 3;

    public static class Entry {
        public int level = HEARD;
        public int reputation = 0;
        public long lastDriftDay = NEVER_AGED;

        /**
         * A set, so repeat talks with the same speaker add no points.
         */
        public Set<UUID> sources = new HashSet<>();

        public int talk() { return sources.size(); }

        public Entry() {}

        public Entry(int level) { this.level = level; }
    }

    /**
     * Returns the new level when it rose, or NONE when nothing changed, and never lowers the
     * level. For example, with 3 distinct speakers and ceiling SEEN, earned is SEEN, so a HEARD
     * entry becomes SEEN and 2 is returned. With 6 speakers but ceiling HEARD, want is HEARD and
     * NONE is returned. A null speaker still creates a HEARD entry.
     */
    public int learnByTalking(UUID playerUUID, UUID factionUUID, int ceiling, UUID speakerUUID) {
        Map<UUID, Entry> m = byPlayer.computeIfAbsent(playerUUID, k -> new HashMap<>());
        Entry e = m.computeIfAbsent(factionUUID, k -> new Entry(HEARD));
        if (speakerUUID != null) e.sources.add(speakerUUID);
        int earned = e.talk() >= TALK_FOR_KNOWN ? KNOWN : (e.talk() >= TALK_FOR_SEEN ? SEEN : HEARD);
        int want   = Math.min(earned, ceiling);
        if (want > e.level) { e.level = want; return want; }
        return NONE;
    }

    /**
     * Caps what talking can teach: HEARD unless the flag for their town is set, then KNOWN for
     * members and SEEN for others.
     */
    public static int ceilingFor(boolean lastSectorIsTheirTown, boolean youAreMember) {
        if (!lastSectorIsTheirTown) return HEARD;
        return youAreMember ? KNOWN : SEEN;
    }

    /**
     * Returns 0 without creating an entry when the pair is unknown.
     */
    public int talkPoints(UUID playerUUID, UUID factionUUID) {
        Entry e = getEntry(playerUUID, factionUUID);
        return e == null ? 0 : e.talk();
    }

    /**
     * Moves every stamp days earlier, so the next settle sees that many extra elapsed days.
     * Unstamped entries are first given nowTime. A stamp of 100 with days 9 becomes 91, and
     * settling on day 100 at 3 days per point then earns 3. Returns how many entries were touched.
     */
    public int rewindStamps(long days, long nowTime) {
        int n = 0;
        for (Map<UUID, Entry> m : byPlayer.values()) {
            for (Entry e : m.values()) {
                long stamp = e.lastDriftDay == NEVER_AGED ? nowTime : e.lastDriftDay;
                e.lastDriftDay = stamp - days;
                n++;
            }
        }
        return n;
    }

    public boolean settleAll(long worldDay, int daysPerPoint, int snapBound) {
        return settleAll(worldDay, daysPerPoint, snapBound, null);
    }

    /**
     * perFaction may return {daysPerPoint, bound} for a faction's UUID. A null result keeps the
     * defaults. Returns true if any entry's stamp or reputation moved.
     */
    public boolean settleAll(long worldDay, int daysPerPoint, int snapBound, Function<UUID, int[]> perFaction) {
        if (daysPerPoint <= 0) return false;
        boolean changed = false;
        for (Map<UUID, Entry> m : byPlayer.values()) {
            for (Map.Entry<UUID, Entry> fe : m.entrySet()) {
                int per = daysPerPoint, bound = snapBound;
                if (perFaction != null) {
                    int[] oc = perFaction.apply(fe.getKey());
                    if (oc != null) { per = oc[0]; bound = oc[1]; }
                }
                changed |= settle(fe.getValue(), worldDay, per, bound);
            }
        }
        return changed;
    }

    // Moves reputation outside [-snapBound, snapBound] one point back toward the bound per elapsed period.
    private boolean settle(Entry e, long worldDay, int daysPerPoint, int snapBound) {
        // A first settle only starts the clock.
        if (e.lastDriftDay == NEVER_AGED) { e.lastDriftDay = worldDay; return true; }
        // A stamp later than the given day is pulled back to it instead of earning points.
        if (worldDay < e.lastDriftDay)    { e.lastDriftDay = worldDay; return true; }
        // The stamp advances by whole periods only, so leftover days carry over. Stamp 10, day 18,
        // 3 days per point gives earned 2 and a new stamp of 16.
        long earned = (worldDay - e.lastDriftDay) / daysPerPoint;
        if (earned <= 0) return false;
        e.lastDriftDay += earned * daysPerPoint;

        // The min and max stop the move at the bound. With bound 30, -45 goes to -43 and 31 goes
        // to 30, not 29. Values inside the band stay put, though the stamp still advances.
        if      (e.reputation < -snapBound) e.reputation = (int) Math.min(-snapBound, e.reputation + earned);
        else if (e.reputation >  snapBound) e.reputation = (int) Math.max( snapBound, e.reputation - earned);
        return true;
    }

    /**
     * Maps player to faction to entry. Inner maps are created on first write.
     */
    private final Map<UUID, Map<UUID, Entry>> byPlayer = new HashMap<>();

    public Entry getEntry(UUID playerUUID, UUID factionUUID) {
        Map<UUID, Entry> m = byPlayer.get(playerUUID);
        return m != null ? m.get(factionUUID) : null;
    }

    /**
     * For a known player this returns the stored map itself, so changes to it change this state.
     * Unknown players get an immutable empty map.
     */
    public Map<UUID, Entry> getKnownFactions(UUID playerUUID) {
        return byPlayer.getOrDefault(playerUUID, Collections.emptyMap());
    }

    public boolean discover(UUID playerUUID, UUID factionUUID, int newLevel) {
        return discover(playerUUID, factionUUID, newLevel, 0);
    }

    /**
     * Only a new entry takes the clamped seed. For an existing entry the seed is ignored and the
     * level can only rise. Returns true when an entry is created or raised.
     */
    public boolean discover(UUID playerUUID, UUID factionUUID, int newLevel, int reputationSeed) {
        Map<UUID, Entry> m = byPlayer.computeIfAbsent(playerUUID, k -> new HashMap<>());
        Entry e = m.get(factionUUID);
        if (e == null) {
            Entry fresh = new Entry();
            fresh.level = newLevel;
            fresh.reputation = Math.max(-100, Math.min(100, reputationSeed));
            m.put(factionUUID, fresh);
            return true;
        }
        if (newLevel > e.level) { e.level = newLevel; return true; }
        return false;
    }

    /**
     * A level at or below NONE deletes the entry, along with its reputation and sources. Unlike
     * discover, this can lower a level.
     */
    public void setLevel(UUID playerUUID, UUID factionUUID, int level) {
        Map<UUID, Entry> m = byPlayer.computeIfAbsent(playerUUID, k -> new HashMap<>());
        if (level <= NONE) { m.remove(factionUUID); return; }
        m.computeIfAbsent(factionUUID, k -> new Entry()).level = level;
    }

    public void setReputation(UUID playerUUID, UUID factionUUID, int reputation) {
        Map<UUID, Entry> m = byPlayer.computeIfAbsent(playerUUID, k -> new HashMap<>());
        // A missing entry is created at HEARD before the clamped value is stored.
        m.computeIfAbsent(factionUUID, k -> new Entry()).reputation = Math.max(-100, Math.min(100, reputation));
    }

    public void adjustReputation(UUID playerUUID, UUID factionUUID, int delta) {
        Map<UUID, Entry> m = byPlayer.computeIfAbsent(playerUUID, k -> new HashMap<>());
        Entry e = m.computeIfAbsent(factionUUID, k -> new Entry());
        // The result is clamped after adding, so 95 plus 10 gives 100.
        e.reputation = Math.max(-100, Math.min(100, e.reputation + delta));
    }

    public CompoundTag save() {
        CompoundTag out = new CompoundTag();
        ListTag players = new ListTag();
        for (Map.Entry<UUID, Map<UUID, Entry>> pe : byPlayer.entrySet()) {
            CompoundTag pTag = new CompoundTag();
            pTag.m_128362_("Player", pe.getKey());
            ListTag factions = new ListTag();
            for (Map.Entry<UUID, Entry> fe : pe.getValue().entrySet()) {
                CompoundTag fTag = new CompoundTag();
                fTag.m_128362_("Faction", fe.getKey());
                fTag.m_128405_("Level", fe.getValue().level);
                fTag.m_128405_("Rep", fe.getValue().reputation);
                fTag.m_128356_("Drift", fe.getValue().lastDriftDay);
                ListTag src = new ListTag();
                for (UUID s : fe.getValue().sources) {
                    CompoundTag sTag = new CompoundTag();
                    sTag.m_128362_("Id", s);
                    src.add(sTag);
                }
                fTag.m_128365_("Sources", src);
                factions.add(fTag);
            }
            pTag.m_128365_("Factions", factions);
            players.add(pTag);
        }
        out.m_128365_("Knowledge", players);
        return out;
    }

    /**
     * Clears all state first, so the tag fully replaces what was held.
     */
    public void load(CompoundTag tag) {
        byPlayer.clear();
        ListTag players = tag.m_128437_("Knowledge", 10);
        for (int i = 0; i < players.size(); i++) {
            CompoundTag pTag = players.m_128728_(i);
            UUID playerUUID = pTag.m_128342_("Player");
            Map<UUID, Entry> m = new HashMap<>();
            ListTag factions = pTag.m_128437_("Factions", 10);
            for (int j = 0; j < factions.size(); j++) {
                CompoundTag fTag = factions.m_128728_(j);
                Entry e = new Entry();
                e.level  = fTag.m_128451_("Level");
                e.reputation = fTag.m_128451_("Rep");
                // When the first check fails, the entry loads as NEVER_AGED, and its next settle
                // only stamps it.
                e.lastDriftDay = fTag.m_128441_("Drift") ? fTag.m_128454_("Drift") : NEVER_AGED;
                ListTag src = fTag.m_128437_("Sources", 10);
                for (int k = 0; k < src.size(); k++) e.sources.add(src.m_128728_(k).m_128342_("Id"));
                // Older saves stored only a talk count; pad with placeholder speakers to keep it.
                int legacy = fTag.m_128451_("Talk");
                // Placeholders count up from (0,1) and stop once the set reaches the old count.
                // Talk 4 with one real source adds (0,1), (0,2) and (0,3).
                for (int k = 0; k < legacy && e.sources.size() < legacy; k++) e.sources.add(new UUID(0L, k + 1L));
                m.put(fTag.m_128342_("Faction"), e);
            }
            byPlayer.put(playerUUID, m);
        }
    }
}
