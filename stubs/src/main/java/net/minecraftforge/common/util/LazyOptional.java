// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraftforge.common.util;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

/** A capability instance made on first use; empty when the provider has none. */
public class LazyOptional<T> {
    private static final LazyOptional<Void> EMPTY = new LazyOptional<>(null);

    private final NonNullSupplier<T> supplier;
    private T value;
    private boolean valid = true;

    private LazyOptional(NonNullSupplier<T> supplier) { this.supplier = supplier; }

    public static <T> LazyOptional<T> of(NonNullSupplier<T> supplier) {
        return supplier == null ? empty() : new LazyOptional<>(supplier);
    }

    @SuppressWarnings("unchecked")
    public static <T> LazyOptional<T> empty() { return (LazyOptional<T>) EMPTY; }

    private synchronized T value() {
        if (!valid || supplier == null) return null;
        if (value == null) value = Objects.requireNonNull(supplier.get(), "LazyOptional supplier returned null");
        return value;
    }

    public boolean isPresent() { return supplier != null && valid; }

    public void ifPresent(Consumer<? super T> consumer) {
        T v = value();
        if (v != null) consumer.accept(v);
    }

    public Optional<T> resolve() { return Optional.ofNullable(value()); }

    public T orElse(T other) {
        T v = value();
        return v != null ? v : other;
    }

    public T orElseThrow() { return resolve().orElseThrow(); }

    @SuppressWarnings("unchecked")
    public <X> LazyOptional<X> cast() { return (LazyOptional<X>) this; }

    /** The provider drops this instance (e.g. its block entity was removed). */
    public void invalidate() { valid = false; }
}
