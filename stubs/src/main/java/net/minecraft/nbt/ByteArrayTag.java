// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class ByteArrayTag implements Tag {
    private final byte[] data;

    public ByteArrayTag(byte[] data) { this.data = data; }

    public byte[] m_128227_() { return data; }

    public byte m_7060_() { return 7; }

    public Tag m_6426_() { return new ByteArrayTag(data.clone()); }

    /**
     * Gives [1, 2] here; the game's text form is SNBT, as in [B;1B,2B].
     */
    public String m_7916_() { return Arrays.toString(data); }

    public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (byte v : data) out.writeByte(v);
    }

    @Override public boolean equals(Object o) { return o instanceof ByteArrayTag a && Arrays.equals(a.data, data); }

    @Override public int hashCode() { return Arrays.hashCode(data); }

    @Override public String toString() { return m_7916_(); }
}
