// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class StringTag implements Tag {
    private final String value;

    private StringTag(String value) { this.value = value; }

    /**
     * Null becomes "" here; the game's factory throws a NullPointerException on null.
     */
    public static StringTag m_129297_(String value) { return new StringTag(value == null ? "" : value); }

    public byte m_7060_() { return 8; }

    public Tag m_6426_() { return this; }

    public String m_7916_() { return value; }

    public void write(DataOutput out) throws IOException { out.writeUTF(value); }

    @Override public boolean equals(Object o) { return o instanceof StringTag s && s.value.equals(value); }

    @Override public int hashCode() { return value.hashCode(); }

    @Override public String toString() { return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"'; }
}
