// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * A level's saved data, by name, kept in memory. Data saved (m_164855_ set, or save()) is kept as NBT too,
 * so a load after a save goes through the mod's own load function as in the game.
 */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Map<String, CompoundTag> saved = new HashMap<>();

    /** computeIfAbsent(load, create, name) */
    public synchronized <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        T t = m_164858_(load, name);
        if (t != null) return t;
        T made = create.get();
        m_164855_(name, made);
        return made;
    }

    /** get(load, name) */
    @SuppressWarnings("unchecked")
    @Nullable
    public synchronized <T extends SavedData> T m_164858_(Function<CompoundTag, T> load, String name) {
        SavedData d = cache.get(name);
        if (d == null && saved.containsKey(name)) {
            d = load.apply(saved.get(name).m_128469_("data"));
            if (d != null) cache.put(name, d);
        }
        return (T) d;
    }

    /** set */
    public synchronized void m_164855_(String name, SavedData data) { cache.put(name, data); }

    /** save: writes each dirty data to NBT (kept in memory) */
    public synchronized void m_78151_() {
        for (Map.Entry<String, SavedData> e : cache.entrySet()) {
            if (!e.getValue().m_77764_()) continue;
            CompoundTag root = new CompoundTag();
            root.m_128365_("data", e.getValue().m_7176_(new CompoundTag()));
            saved.put(e.getKey(), root);
            e.getValue().m_77760_(false);
        }
    }

    /** Forgets the live objects so the next get loads them from the saved NBT (a world reload). */
    public synchronized void reload() { m_78151_(); cache.clear(); }
}
