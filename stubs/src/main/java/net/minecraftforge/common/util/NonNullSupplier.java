// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraftforge.common.util;

/** A supplier that never answers null. */
@FunctionalInterface
public interface NonNullSupplier<T> {
    T get();
}
