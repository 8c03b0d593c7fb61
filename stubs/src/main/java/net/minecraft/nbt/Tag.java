// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** An NBT value. Ids as in the game: 1 byte .. 6 double, 7 byte[], 8 string, 9 list, 10 compound, 11 int[], 12 long[]. */
public interface Tag {
    byte f_178193_ = 0, f_178194_ = 1, f_178195_ = 2, f_178196_ = 3, f_178197_ = 4, f_178198_ = 5, f_178199_ = 6,
            f_178200_ = 7, f_178201_ = 8, f_178202_ = 9, f_178203_ = 10, f_178204_ = 11, f_178205_ = 12, f_178206_ = 99;

    byte m_7060_();

    Tag m_6426_();

    String m_7916_();

    /** Stand-in: writes the payload (no id, no name). */
    void write(DataOutput out) throws IOException;

    /** Stand-in: reads a payload of the given id. */
    static Tag read(byte id, DataInput in) throws IOException {
        switch (id) {
            case 1: return NumericTag.of(id, in.readByte());
            case 2: return NumericTag.of(id, in.readShort());
            case 3: return NumericTag.of(id, in.readInt());
            case 4: return NumericTag.of(id, in.readLong());
            case 5: return NumericTag.of(id, in.readFloat());
            case 6: return NumericTag.of(id, in.readDouble());
            case 7: { byte[] a = new byte[in.readInt()]; in.readFully(a); return new ByteArrayTag(a); }
            case 8: return StringTag.m_129297_(in.readUTF());
            case 9: {
                byte type = in.readByte();
                int n = in.readInt();
                ListTag l = new ListTag();
                for (int i = 0; i < n; i++) l.add(read(type, in));
                return l;
            }
            case 10: {
                CompoundTag c = new CompoundTag();
                for (byte t; (t = in.readByte()) != 0; ) { String k = in.readUTF(); c.m_128365_(k, read(t, in)); }
                return c;
            }
            case 11: { int[] a = new int[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readInt(); return new IntArrayTag(a); }
            case 12: { long[] a = new long[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readLong(); return new LongArrayTag(a); }
            default: throw new IOException("Unknown NBT tag id " + id);
        }
    }
}
