// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** byte, short, int, long, float and double tags (one class; the id says which). */
public class NumericTag implements Tag {
    private final byte id;
    private final Number value;

    private NumericTag(byte id, Number value) { this.id = id; this.value = value; }

    public static NumericTag of(byte id, Number v) {
        return new NumericTag(id, switch (id) {
            case 1 -> v.byteValue(); case 2 -> v.shortValue(); case 3 -> v.intValue(); case 4 -> v.longValue();
            case 5 -> v.floatValue(); default -> v.doubleValue();
        });
    }

    public byte m_7060_() { return id; }

    public Tag m_6426_() { return this; }

    public long m_7046_() { return value.longValue(); }

    public int m_7047_() { return value.intValue(); }

    public short m_7053_() { return value.shortValue(); }

    public byte m_7063_() { return value.byteValue(); }

    public double m_7061_() { return value.doubleValue(); }

    public float m_7057_() { return value.floatValue(); }

    public Number m_8103_() { return value; }

    /**
     * Gives the bare number here, as in 5; the game's text form adds the type suffix, as in 5b, as
     * toString below does.
     */
    public String m_7916_() { return String.valueOf(value); }

    public void write(DataOutput out) throws IOException {
        switch (id) {
            case 1 -> out.writeByte(value.byteValue()); case 2 -> out.writeShort(value.shortValue());
            case 3 -> out.writeInt(value.intValue()); case 4 -> out.writeLong(value.longValue());
            case 5 -> out.writeFloat(value.floatValue()); default -> out.writeDouble(value.doubleValue());
        }
    }

    @Override public boolean equals(Object o) { return o instanceof NumericTag n && n.id == id && n.value.equals(value); }

    @Override public int hashCode() { return value.hashCode() * 31 + id; }

    @Override public String toString() {
        return value + switch (id) { case 1 -> "b"; case 2 -> "s"; case 4 -> "L"; case 5 -> "f"; case 6 -> "d"; default -> ""; };
    }
}
