// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    int m_203632_();

    Holder<T> m_203662_(int i);

    Stream<Holder<T>> m_203614_();

    default boolean m_203333_(Holder<T> h) { return m_203614_().anyMatch(x -> x.equals(h)); }

    static <T> HolderSet<T> m_205800_(List<? extends Holder<T>> list) { return new Direct<>(List.copyOf(list)); }

    @SafeVarargs
    static <T> HolderSet<T> m_205809_(Holder<T>... holders) { return new Direct<>(List.of(holders)); }

    record Direct<T>(List<Holder<T>> contents) implements HolderSet<T> {
        public int m_203632_() { return contents.size(); }

        public Holder<T> m_203662_(int i) { return contents.get(i); }

        public Stream<Holder<T>> m_203614_() { return contents.stream(); }

        @Override public Iterator<Holder<T>> iterator() { return contents.iterator(); }
    }
}
