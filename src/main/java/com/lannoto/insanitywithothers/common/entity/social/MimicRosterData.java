package com.lannoto.insanitywithothers.common.entity.social;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * World roster of every mimic each player has been introduced to, keyed by
 * player UUID and then by mimic UUID, plus the set of mimics that have died.
 */
public class MimicRosterData extends SavedData {
    /**
     * Storage key passed to get; changing it leaves rosters already saved under the old name
     * unread.
     */
    private static final String DATA_NAME = "iwo_mimic_roster";

    public static class MetEntry {
        public UUID mimicId;
        public String name = "Mimic";
        public String factionName = "";
        public String roleName = "";
        /**
         * Relationship, hiring, loyalty and position are kept per player, so two players can
         * remember the same mimic differently.
         */
        public int relationship = 0;
        /** Remembered employment terms. */
        public boolean hired = false;
        public int loyalty = 0;
        // Last known block position of the mimic, valid only when hasPos is set.
        public boolean hasPos = false;
        public int px, py, pz;
        /** Derived at read time from the dead set; not persisted per entry. */
        public boolean dead = false;
    }

    /**
     * Outer key is the player, inner key the mimic; an inner map exists only once that player has
     * met a mimic.
     */
    private final Map<UUID, Map<UUID, MetEntry>> byPlayer = new HashMap<>();
    /** Mimics that have died in this world, by UUID; shared across all players. */
    private final Set<UUID> dead = new HashSet<>();

    public static MimicRosterData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_().m_164861_(
                MimicRosterData::load, MimicRosterData::new, DATA_NAME);
    }

    /** Record an introduction, creating or overwriting the player's entry for the mimic. */
    public void meet(UUID player, UUID mimic, String name, String factionName, String roleName, int relationship) {
        // Re-meeting reuses the existing entry, so hired, loyalty and last position survive; only
        // name, faction, role and relationship are overwritten.
        Map<UUID, MetEntry> m = byPlayer.computeIfAbsent(player, k -> new HashMap<>());
        MetEntry e = m.computeIfAbsent(mimic, k -> new MetEntry());
        e.mimicId = mimic;
        e.name = name;
        e.factionName = factionName;
        e.roleName = roleName;
        e.relationship = relationship;
        // Called even when nothing changed, unlike the update methods below.
        m_77762_();
    }

    /** Refresh a known mimic's remembered employment terms and last-seen position. */
    public void reportHired(UUID employer, UUID mimic, boolean hired, int loyalty, int x, int y, int z) {
        // Never creates entries: a report about a mimic the employer has not met is dropped.
        Map<UUID, MetEntry> m = byPlayer.get(employer);
        if (m == null) return;
        MetEntry e = m.get(mimic);
        if (e == null) return;
        // A first report always counts as a move, since no position is stored yet.
        boolean moved = !e.hasPos || e.px != x || e.py != y || e.pz != z;
        // Skipping unchanged reports keeps m_77762_ from running on every repeated call.
        if (e.hired == hired && e.loyalty == loyalty && !moved) return;
        e.hired = hired;
        e.loyalty = loyalty;
        e.hasPos = true;
        e.px = x;
        e.py = y;
        e.pz = z;
        m_77762_();
    }

    /** Forget that a mimic is hired. */
    public void clearHired(UUID employer, UUID mimic) {
        Map<UUID, MetEntry> m = byPlayer.get(employer);
        if (m == null) return;
        MetEntry e = m.get(mimic);
        // Loyalty and last position are kept; only the flag drops.
        if (e != null && e.hired) {
            e.hired = false;
            m_77762_();
        }
    }

    /** Update a remembered mimic's relationship, if the entry exists. */
    public void updateRelationship(UUID player, UUID mimic, int relationship) {
        Map<UUID, MetEntry> m = byPlayer.get(player);
        if (m == null) return;
        MetEntry e = m.get(mimic);
        if (e != null && e.relationship != relationship) {
            e.relationship = relationship;
            m_77762_();
        }
    }

    /** True if ANY character in this world has been introduced to this mimic. */
    public boolean isKnownToAnybody(UUID mimic) {
        // Linear in the number of players; returns as soon as any roster holds the mimic.
        for (Map<UUID, MetEntry> m : byPlayer.values()) {
            if (m.containsKey(mimic)) return true;
        }
        return false;
    }

    /** Record that a mimic has died (idempotent). */
    public void markDead(UUID mimic) {
        // Set.add returns false for a repeat, so a second death changes nothing.
        if (dead.add(mimic)) {
            m_77762_();
        }
    }

    /** True if this mimic has died at some point in this world. */
    public boolean isDead(UUID mimic) {
        return dead.contains(mimic);
    }

    /** The {@link MetEntry}s this character knows, for the roster screen:
     *  living mimics first, dead ones at the tail, each group ordered by
     *  relationship, highest first. */
    public List<MetEntry> forPlayer(UUID player) {
        List<MetEntry> out = new ArrayList<>();
        Map<UUID, MetEntry> m = byPlayer.get(player);
        // An unknown player gets an empty list, not null.
        if (m == null) return out;
        for (MetEntry e : m.values()) {
            // Writes the flag onto the stored entries, and the list holds those same entries
            // rather than copies.
            e.dead = dead.contains(e.mimicId);
            out.add(e);
        }
        // Living before dead, then relationship descending; Integer.compare avoids subtraction
        // overflow. Equal relationships keep HashMap order, so ties have no fixed order.
        out.sort((a, b) -> a.dead != b.dead
                ? (a.dead ? 1 : -1)
                : Integer.compare(b.relationship, a.relationship));
        return out;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag players = new ListTag();
        for (Map.Entry<UUID, Map<UUID, MetEntry>> pe : byPlayer.entrySet()) {
            CompoundTag pTag = new CompoundTag();
            pTag.m_128362_("Player", pe.getKey());
            ListTag mimics = new ListTag();
            for (MetEntry e : pe.getValue().values()) {
                CompoundTag t = new CompoundTag();
                t.m_128362_("Mimic", e.mimicId);
                t.m_128359_("Name", e.name);
                t.m_128359_("Faction", e.factionName);
                t.m_128359_("Role", e.roleName);
                t.m_128405_("Rel", e.relationship);
                t.m_128379_("Hired", e.hired);
                t.m_128405_("Loyalty", e.loyalty);
                t.m_128379_("HasPos", e.hasPos);
                // Coordinates are written only when hasPos is set; dead is never written, since
                // forPlayer rebuilds it from the dead set.
                if (e.hasPos) {
                    t.m_128405_("PX", e.px);
                    t.m_128405_("PY", e.py);
                    t.m_128405_("PZ", e.pz);
                }
                mimics.add(t);
            }
            pTag.m_128365_("Mimics", mimics);
            players.add(pTag);
        }
        tag.m_128365_("Roster", players);

        ListTag deadList = new ListTag();
        for (UUID d : dead) {
            CompoundTag t = new CompoundTag();
            t.m_128362_("Id", d);
            deadList.add(t);
        }
        tag.m_128365_("Dead", deadList);
        return tag;
    }

    public static MimicRosterData load(CompoundTag tag) {
        MimicRosterData data = new MimicRosterData();
        // 10 is the NBT compound tag type
        ListTag players = tag.m_128437_("Roster", 10);
        for (int i = 0; i < players.size(); i++) {
            CompoundTag pTag = players.m_128728_(i);
            UUID player = pTag.m_128342_("Player");
            Map<UUID, MetEntry> m = new HashMap<>();
            ListTag mimics = pTag.m_128437_("Mimics", 10);
            for (int j = 0; j < mimics.size(); j++) {
                CompoundTag t = mimics.m_128728_(j);
                MetEntry e = new MetEntry();
                e.mimicId = t.m_128342_("Mimic");
                e.name = t.m_128461_("Name");
                e.factionName = t.m_128461_("Faction");
                e.roleName = t.m_128461_("Role");
                e.relationship = t.m_128451_("Rel");
                e.hired = t.m_128471_("Hired");
                e.loyalty = t.m_128451_("Loyalty");
                e.hasPos = t.m_128471_("HasPos");
                e.px = t.m_128451_("PX");
                e.py = t.m_128451_("PY");
                e.pz = t.m_128451_("PZ");
                // Entries are keyed by their stored mimic id, so a repeated id keeps the last one
                // read.
                m.put(e.mimicId, e);
            }
            // A player listed twice keeps only the later roster.
            data.byPlayer.put(player, m);
        }
        ListTag deadList = tag.m_128437_("Dead", 10);
        for (int i = 0; i < deadList.size(); i++) {
            data.dead.add(deadList.m_128728_(i).m_128342_("Id"));
        }
        return data;
    }

    /** Clear the dead flag on a mimic. */
    public void markAlive(UUID mimic) {
        // Only calls m_77762_ when the mimic was actually in the dead set.
        if (dead.remove(mimic)) {
            m_77762_();
        }
    }
}
