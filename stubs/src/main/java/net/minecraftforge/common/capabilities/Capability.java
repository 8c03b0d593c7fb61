// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraftforge.common.capabilities;

/** A named kind of capability; providers compare against it by identity. */
public class Capability<T> {
    private final String name;

    Capability(String name) { this.name = name; }

    public String getName() { return name; }

    /** The LazyOptional of this capability, when it is this one; empty otherwise. */
    public <R> net.minecraftforge.common.util.LazyOptional<R> orEmpty(Capability<R> toCheck,
                                                                     net.minecraftforge.common.util.LazyOptional<T> inst) {
        return this == toCheck ? inst.cast() : net.minecraftforge.common.util.LazyOptional.empty();
    }

    @Override
    public String toString() { return "Capability[" + name + "]"; }
}
