/*
 * Keeps one symmetric relation score for each unordered pair of factions, clamped to -100..100.
 * Unknown pairs, a faction paired with itself and null ids all read as 0. describe turns a score
 * into a banded word, and save and load move the map through a tag list keyed by the pair string.
 */
package com.lannoto.insanitywithothers.common.entity.social;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public class FactionRelations {

    /**
     * describe uses these as the edges of its war and ally bands.
     */
    public static final int WAR_AT  = -60;
    public static final int ALLY_AT =  60;
    public static final int BOUND   = 100;

    private final Map<String, Integer> byPair = new HashMap<>();

    // Order-independent key for a pair of factions.
    private static String key(UUID a, UUID b) {
        // Putting the smaller UUID first by compareTo makes (a,b) and (b,a) share one entry.
        return a.compareTo(b) <= 0 ? a + "|" + b : b + "|" + a;
    }

    public int get(UUID a, UUID b) {
        if (a == null || b == null || a.equals(b)) return 0;
        return byPair.getOrDefault(key(a, b), 0);
    }

    /**
     * Invalid pairs and a zero delta return the current value and store nothing. For example, 50
     * plus 70 is clamped to 100.
     */
    public int adjust(UUID a, UUID b, int delta) {
        if (a == null || b == null || a.equals(b) || delta == 0) return get(a, b);
        int now = Math.max(-BOUND, Math.min(BOUND, get(a, b) + delta));
        byPair.put(key(a, b), now);
        return now;
    }

    public void set(UUID a, UUID b, int value) {
        if (a == null || b == null || a.equals(b)) return;
        byPair.put(key(a, b), Math.max(-BOUND, Math.min(BOUND, value)));
    }

    /**
     * Removes every pair that names this faction on either side of the separator.
     */
    public void forget(UUID faction) {
        if (faction == null) return;
        String tag = faction.toString();
        byPair.keySet().removeIf(k -> k.startsWith(tag + "|") || k.endsWith("|" + tag));
    }

    /**
     * Bands run as follows: -60 and below is at war, -59..-30 hostile, -29..-1 cool, 0
     * indifferent, 1..29 friendly, 30..59 warm, and 60 and up allied.
     */
    public static String describe(int n) {
        if (n <= WAR_AT)  return "at war (" + n + ")";
        if (n <= -30)     return "hostile (" + n + ")";
        if (n <  0)       return "cool (" + n + ")";
        if (n == 0)       return "indifferent";
        if (n <  30)      return "friendly (" + n + ")";
        if (n <  ALLY_AT) return "warm (" + n + ")";
        return "allied (" + n + ")";
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        ListTag list = new ListTag();
        for (Map.Entry<String, Integer> e : byPair.entrySet()) {
            CompoundTag row = new CompoundTag();
            row.m_128359_("Pair", e.getKey());
            row.m_128405_("N", e.getValue());
            list.add(row);
        }
        t.m_128365_("Pairs", list);
        return t;
    }

    /**
     * Clears first, then restores the pair strings exactly as saved.
     */
    public void load(CompoundTag t) {
        byPair.clear();
        ListTag list = t.m_128437_("Pairs", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag row = list.m_128728_(i);
            byPair.put(row.m_128461_("Pair"), row.m_128451_("N"));
        }
    }
}
