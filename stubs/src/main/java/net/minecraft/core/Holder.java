// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.core;

import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T m_203334_();

    Optional<ResourceKey<T>> m_203543_();

    boolean m_203656_(TagKey<T> tag);

    /**
     * Always true here, even for a reference with no value; in the game an unbound reference
     * answers false.
     */
    default boolean m_203633_() { return true; }

    default boolean m_203565_(ResourceKey<T> key) { return m_203543_().map(k -> k == key).orElse(false); }

    default boolean m_203373_(ResourceLocation id) { return m_203543_().map(k -> k.m_135782_().equals(id)).orElse(false); }

    default Stream<TagKey<T>> m_203616_() { return Stream.empty(); }

    static <T> Holder<T> m_205709_(T value) { return new Direct<>(value); }

    record Direct<T>(T value) implements Holder<T> {
        public T m_203334_() { return value; }

        public Optional<ResourceKey<T>> m_203543_() { return Optional.empty(); }

        public boolean m_203656_(TagKey<T> tag) { return false; }
    }

    /** A registered value; its key and tags come from its registry. */
    class Reference<T> implements Holder<T> {
        private final Registry<T> registry;
        private final T value;

        public Reference(Registry<T> registry, T value) {
            this.registry = registry;
            this.value = value;
        }

        public T m_203334_() { return value; }

        public Optional<ResourceKey<T>> m_203543_() { return registry.m_7854_(value); }

        public ResourceKey<T> m_205785_() { return m_203543_().orElseThrow(() -> new IllegalStateException("Unregistered " + value)); }

        public boolean m_203656_(TagKey<T> tag) { return registry.isIn(tag, value); }

        @Override public Stream<TagKey<T>> m_203616_() { return registry.tagsOf(value); }

        @Override public String toString() { return "Reference{" + m_203543_().map(Object::toString).orElse("?") + "=" + value + "}"; }
    }
}
