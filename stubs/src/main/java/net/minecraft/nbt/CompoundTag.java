// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** A map of named tags. Getters answer 0 / "" / empty for a missing key or a value of another type, as in the game. */
public class CompoundTag implements Tag {
    /**
     * Keys iterate, print and write in insertion order here; the game keeps its tags in a HashMap,
     * so its order is not insertion order.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public byte m_7060_() { return 10; }

    public Tag m_128365_(String key, Tag value) {
        if (value == null) throw new NullPointerException("Invalid null NBT value with key " + key);
        return tags.put(key, value);
    }

    public void m_128344_(String k, byte v) { tags.put(k, NumericTag.of((byte) 1, v)); }

    public void m_128376_(String k, short v) { tags.put(k, NumericTag.of((byte) 2, v)); }

    public void m_128405_(String k, int v) { tags.put(k, NumericTag.of((byte) 3, v)); }

    public void m_128356_(String k, long v) { tags.put(k, NumericTag.of((byte) 4, v)); }

    public void m_128350_(String k, float v) { tags.put(k, NumericTag.of((byte) 5, v)); }

    public void m_128347_(String k, double v) { tags.put(k, NumericTag.of((byte) 6, v)); }

    public void m_128379_(String k, boolean v) { m_128344_(k, (byte) (v ? 1 : 0)); }

    public void m_128359_(String k, String v) { tags.put(k, StringTag.m_129297_(v)); }

    public void m_128382_(String k, byte[] v) { tags.put(k, new ByteArrayTag(v)); }

    public void m_128385_(String k, int[] v) { tags.put(k, new IntArrayTag(v)); }

    public void m_128388_(String k, long[] v) { tags.put(k, new LongArrayTag(v)); }

    public void m_128362_(String k, UUID v) { tags.put(k, NbtUtils.m_129226_(v)); }

    public UUID m_128342_(String k) { return NbtUtils.m_129233_(m_128423_(k)); }

    public boolean m_128403_(String k) { return tags.get(k) instanceof IntArrayTag a && a.m_128648_().length == 4; }

    public Tag m_128423_(String k) { return tags.get(k); }

    public byte m_128435_(String k) { Tag t = tags.get(k); return t == null ? 0 : t.m_7060_(); }

    public boolean m_128441_(String k) { return tags.containsKey(k); }

    /** contains(key, type); type 99 means any number. */
    public boolean m_128425_(String k, int type) {
        byte t = m_128435_(k);
        return t == type || type == 99 && t >= 1 && t <= 6;
    }

    private NumericTag num(String k) { return tags.get(k) instanceof NumericTag n ? n : null; }

    public byte m_128445_(String k) { NumericTag n = num(k); return n == null ? 0 : n.m_7063_(); }

    public short m_128448_(String k) { NumericTag n = num(k); return n == null ? 0 : n.m_7053_(); }

    public int m_128451_(String k) { NumericTag n = num(k); return n == null ? 0 : n.m_7047_(); }

    public long m_128454_(String k) { NumericTag n = num(k); return n == null ? 0 : n.m_7046_(); }

    public float m_128457_(String k) { NumericTag n = num(k); return n == null ? 0 : n.m_7057_(); }

    public double m_128459_(String k) { NumericTag n = num(k); return n == null ? 0 : n.m_7061_(); }

    public boolean m_128471_(String k) { return m_128445_(k) != 0; }

    public String m_128461_(String k) { return tags.get(k) instanceof StringTag s ? s.m_7916_() : ""; }

    public byte[] m_128463_(String k) { return tags.get(k) instanceof ByteArrayTag a ? a.m_128227_() : new byte[0]; }

    public int[] m_128465_(String k) { return tags.get(k) instanceof IntArrayTag a ? a.m_128648_() : new int[0]; }

    public long[] m_128467_(String k) { return tags.get(k) instanceof LongArrayTag a ? a.m_128851_() : new long[0]; }

    public CompoundTag m_128469_(String k) { return tags.get(k) instanceof CompoundTag c ? c : new CompoundTag(); }

    public ListTag m_128437_(String k, int type) {
        return tags.get(k) instanceof ListTag l && (l.isEmpty() || l.m_7264_() == type) ? l : new ListTag();
    }

    public Set<String> m_128431_() { return tags.keySet(); }

    public int m_128440_() { return tags.size(); }

    public boolean m_128456_() { return tags.isEmpty(); }

    public void m_128473_(String k) { tags.remove(k); }

    /** merge: copies the other tag's entries in, merging nested compounds. */
    public CompoundTag m_128391_(CompoundTag other) {
        for (Map.Entry<String, Tag> e : other.tags.entrySet()) {
            if (e.getValue() instanceof CompoundTag c && tags.get(e.getKey()) instanceof CompoundTag mine) mine.m_128391_(c);
            else tags.put(e.getKey(), e.getValue().m_6426_());
        }
        return this;
    }

    public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((k, v) -> copy.tags.put(k, v.m_6426_()));
        return copy;
    }

    public String m_7916_() { return toString(); }

    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().m_7060_());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(0);
    }

    @Override public boolean equals(Object o) { return this == o || o instanceof CompoundTag c && c.tags.equals(tags); }

    @Override public int hashCode() { return tags.hashCode(); }

    /**
     * Keys are printed as they are here; the game's text form quotes and escapes any key holding
     * characters outside letters, digits and _-.+.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder("{");
        tags.forEach((k, v) -> b.append(b.length() > 1 ? "," : "").append(k).append(':').append(v));
        return b.append('}').toString();
    }
}
