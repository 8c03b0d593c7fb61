// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.util.random;

public class Weight {
    private final int value;

    private Weight(int value) { this.value = value; }

    /**
     * Builds a new Weight even for 1, where the game reuses one shared instance.
     */
    public static Weight m_146282_(int value) {
        if (value < 0) throw new IllegalArgumentException("Weight should be >= 0");
        return new Weight(value);
    }

    public int m_146281_() { return value; }

    @Override public boolean equals(Object o) { return o instanceof Weight w && w.value == value; }

    @Override public int hashCode() { return value; }

    @Override public String toString() { return Integer.toString(value); }
}
