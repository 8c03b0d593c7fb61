/*
 * Keeps a per-server register of dead mimics keyed by mimic UUID, capped at MAX_CORPSES entries by
 * dropping the entry with the lowest when value. record, forget and eviction change the shared
 * map, and record and forget then call m_77762_; get, all and byName only read it. m_7176_ writes
 * every entry into a "Corpses" list, and load rebuilds the map from that list. Instances come from
 * get(ServerLevel), which passes load and the constructor under DATA_NAME.
 */
package com.lannoto.insanitywithothers.common.entity.social;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * World-wide corpse register. Every mimic that dies leaves a small record
 * here, keyed by the mimic's UUID; only the newest MAX_CORPSES are kept.
 *
 * Stored via Minecraft's SavedData system so it survives world restarts.
 */
public class MimicCorpseData extends SavedData {

    private static final String DATA_NAME = "iwo_mimic_corpses";
    public static final int MAX_CORPSES = 64;

    /** One corpse. Mutable bean for NBT serialization. */
    public static class Corpse {
        public UUID mimicId;
        public String name = "Mimic";
        public String role = "";
        public String faction = "";
        public String cause = "";
        public long when = 0L;
        public BlockPos where = BlockPos.f_121853_;
        public String type = "";
        public UUID factionId = null;
        public CompoundTag nbt = new CompoundTag();
    }

    /**
     * Keyed by mimicId, so recording the same mimic twice replaces its earlier corpse instead of
     * adding a second one.
     */
    private final Map<UUID, Corpse> corpses = new HashMap<>();

    public static MimicCorpseData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_().m_164861_(
                MimicCorpseData::load,
                MimicCorpseData::new,
                DATA_NAME
        );
    }

    public void record(Corpse c) {
        // A record without an id is dropped silently because the map needs a key.
        if (c == null || c.mimicId == null) return;
        corpses.put(c.mimicId, c);
        // Eviction runs after the insert, so with 64 corpses kept, a new corpse whose when is
        // lower than all of them is removed again at once.
        evictOldest();
        m_77762_();
    }

    public Corpse get(UUID mimic) { return corpses.get(mimic); }

    public void forget(UUID mimic) {
        if (corpses.remove(mimic) != null) m_77762_();
    }

    /** All corpses, newest first. */
    public List<Corpse> all() {
        List<Corpse> out = new ArrayList<>(corpses.values());
        // Sorted by when, descending; corpses with equal when keep HashMap iteration order, which
        // has no defined order.
        out.sort(Comparator.<Corpse>comparingLong(c -> c.when).reversed());
        return out;
    }

    /** All corpses with the given mimic name (case-insensitive), newest first. */
    public List<Corpse> byName(String name) {
        List<Corpse> out = new ArrayList<>();
        if (name == null) return out;
        for (Corpse c : all()) {
            // Only the query is trimmed, so " Bob " matches a stored "bob" but "Bob" does not
            // match a stored " Bob".
            if (c.name != null && c.name.equalsIgnoreCase(name.trim())) out.add(c);
        }
        return out;
    }

    private void evictOldest() {
        while (corpses.size() > MAX_CORPSES) {
            // Each pass scans every entry for the smallest when and removes one; with strict < the
            // first minimum found wins ties.
            UUID oldest = null; long best = Long.MAX_VALUE;
            for (Corpse c : corpses.values()) {
                if (c.when < best) { best = c.when; oldest = c.mimicId; }
            }
            // Stops the loop when no entry has when below Long.MAX_VALUE, so it cannot spin
            // forever.
            if (oldest == null) break;
            corpses.remove(oldest);
        }
    }

    /* ───── NBT ───── */

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Corpse c : corpses.values()) {
            CompoundTag e = new CompoundTag();
            e.m_128362_("Id", c.mimicId);
            e.m_128359_("Name", c.name    == null ? "" : c.name);
            e.m_128359_("Role", c.role    == null ? "" : c.role);
            e.m_128359_("Faction", c.faction == null ? "" : c.faction);
            e.m_128359_("Cause", c.cause    == null ? "" : c.cause);
            e.m_128356_("When", c.when);
            // The position is packed into one long; a null position falls back to f_121853_.
            e.m_128356_("Where", (c.where == null ? BlockPos.f_121853_ : c.where).m_121878_());
            e.m_128359_("Type", c.type == null ? "" : c.type);
            // FactionId is written only when set; load checks for the key and restores null
            // otherwise.
            if (c.factionId != null) e.m_128362_("FactionId", c.factionId);
            e.m_128365_("Nbt", c.nbt == null ? new CompoundTag() : c.nbt);
            list.add(e);
        }
        tag.m_128365_("Corpses", list);
        return tag;
    }

    public static MimicCorpseData load(CompoundTag tag) {
        MimicCorpseData data = new MimicCorpseData();
        // 10 is the NBT compound tag type, so only compound entries are read from the list.
        ListTag list = tag.m_128437_("Corpses", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.m_128728_(i);
            // Entries without an Id are skipped because they would have no map key.
            if (!e.m_128403_("Id")) continue;
            Corpse c = new Corpse();
            c.mimicId = e.m_128342_("Id");
            c.name    = e.m_128461_("Name");
            c.role    = e.m_128461_("Role");
            c.faction = e.m_128461_("Faction");
            c.cause   = e.m_128461_("Cause");
            c.when    = e.m_128454_("When");
            c.where   = BlockPos.m_122022_(e.m_128454_("Where"));
            c.type    = e.m_128461_("Type");
            c.factionId = e.m_128403_("FactionId") ? e.m_128342_("FactionId") : null;
            c.nbt     = e.m_128469_("Nbt");
            // A later entry with a duplicate id replaces the earlier one; load does not evict, so
            // an oversized list stays until the next record.
            data.corpses.put(c.mimicId, c);
        }
        return data;
    }
}
