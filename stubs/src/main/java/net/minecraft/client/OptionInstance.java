// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.client;

/** One option's value. */
public final class OptionInstance<T> {
    private final String caption;
    private T value;

    public OptionInstance(String caption, T initialValue) {
        this.caption = caption;
        this.value = initialValue;
    }

    /** get */
    public T m_231551_() { return value; }

    /** set */
    public void m_231514_(T value) { this.value = value; }

    @Override
    public String toString() { return caption + "=" + value; }
}
