// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

/** The game rules, at their defaults (plus whatever set() changes). */
public class GameRules {
    /**
     * This one shared instance serves every level here, while the game keeps its rules per server
     * and saves them with the world.
     */
    public static final GameRules DEFAULT = new GameRules();

    public static final Key<BooleanValue> f_46131_ = new Key<>("doFireTick", 1);
    public static final Key<BooleanValue> f_46132_ = new Key<>("mobGriefing", 1);
    public static final Key<BooleanValue> f_46133_ = new Key<>("keepInventory", 0);
    public static final Key<BooleanValue> f_46134_ = new Key<>("doMobSpawning", 1);
    public static final Key<BooleanValue> f_46135_ = new Key<>("doMobLoot", 1);
    public static final Key<BooleanValue> f_46136_ = new Key<>("doTileDrops", 1);
    public static final Key<BooleanValue> f_46140_ = new Key<>("doDaylightCycle", 1);
    public static final Key<IntegerValue> f_46143_ = new Key<>("randomTickSpeed", 3);

    private final Map<String, Integer> values = new HashMap<>();

    /** getBoolean */
    public boolean m_46207_(Key<BooleanValue> key) { return m_46215_(key) != 0; }
    /** getInt */
    public int m_46215_(Key<?> key) { return values.getOrDefault(key.id, key.def); }

    public void set(Key<?> key, int value) { values.put(key.id, value); }

    public static final class Key<T> {
        final String id;
        final int def;
        Key(String id, int def) { this.id = id; this.def = def; }
        /** getId */
        public String m_46328_() { return id; }
        @Override public String toString() { return id; }
    }

    public static class BooleanValue {}

    public static class IntegerValue {}
}
