// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

/** A named block-state property with a fixed list of values. */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> clazz;

    protected Property(String name, Class<T> clazz) { this.name = name; this.clazz = clazz; }

    /** getName */
    public String m_61708_() { return name; }
    /** getValueClass */
    public Class<T> m_61709_() { return clazz; }
    /** getPossibleValues */
    public abstract Collection<T> m_6908_();
    /** getName(value) */
    public abstract String m_6940_(T value);
    /** getValue(name) */
    public Optional<T> m_6215_(String s) {
        for (T v : m_6908_()) if (m_6940_(v).equals(s)) return Optional.of(v);
        return Optional.empty();
    }
    /** the first value: what a fresh state holds */
    public T first() { return List.copyOf(m_6908_()).get(0); }

    @Override public String toString() { return name; }
}
