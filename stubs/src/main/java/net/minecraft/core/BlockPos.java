// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.core;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class BlockPos extends Vec3i {
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);

    public BlockPos(int x, int y, int z) { super(x, y, z); }

    public BlockPos(Vec3i v) { this(v.m_123341_(), v.m_123342_(), v.m_123343_()); }

    public static BlockPos m_274561_(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public static BlockPos m_274446_(Position p) { return m_274561_(p.m_7096_(), p.m_7098_(), p.m_7094_()); }

    public long m_121878_() { return m_121882_(x, y, z); }

    public static long m_121882_(int x, int y, int z) {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | ((long) y & 0xFFFL);
    }

    public static BlockPos m_122022_(long packed) {
        return new BlockPos((int) (packed >> 38), (int) (packed << 52 >> 52), (int) (packed << 26 >> 38));
    }

    /** Every position in the box between two corners (inclusive); one shared mutable position, as in the game. */
    public static Iterable<BlockPos> m_121940_(BlockPos a, BlockPos b) {
        int x0 = Math.min(a.x, b.x), y0 = Math.min(a.y, b.y), z0 = Math.min(a.z, b.z);
        int x1 = Math.max(a.x, b.x), y1 = Math.max(a.y, b.y), z1 = Math.max(a.z, b.z);
        long total = (long) (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1);
        return () -> new Iterator<>() {
            final MutableBlockPos cur = new MutableBlockPos();
            long i;

            public boolean hasNext() { return i < total; }

            public BlockPos next() {
                if (i >= total) throw new NoSuchElementException();
                int w = x1 - x0 + 1, h = y1 - y0 + 1;
                long n = i++;
                return cur.m_122178_(x0 + (int) (n % w), y0 + (int) (n / w % h), z0 + (int) (n / w / h));
            }
        };
    }

    @Override public BlockPos m_7918_(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(x + dx, y + dy, z + dz);
    }

    @Override public BlockPos m_121955_(Vec3i o) { return m_7918_(o.x, o.y, o.z); }

    @Override public BlockPos m_121996_(Vec3i o) { return m_7918_(-o.x, -o.y, -o.z); }

    @Override public BlockPos m_7494_() { return m_121945_(Direction.UP); }

    @Override public BlockPos m_6630_(int n) { return m_5484_(Direction.UP, n); }

    @Override public BlockPos m_7495_() { return m_121945_(Direction.DOWN); }

    @Override public BlockPos m_6625_(int n) { return m_5484_(Direction.DOWN, n); }

    @Override public BlockPos m_5484_(Direction d, int n) {
        return m_7918_(d.m_122429_() * n, d.m_122430_() * n, d.m_122431_() * n);
    }

    public BlockPos m_121945_(Direction d) { return m_5484_(d, 1); }

    public BlockPos m_122012_() { return m_121945_(Direction.NORTH); }

    public BlockPos m_122013_(int n) { return m_5484_(Direction.NORTH, n); }

    public BlockPos m_122019_() { return m_121945_(Direction.SOUTH); }

    public BlockPos m_122020_(int n) { return m_5484_(Direction.SOUTH, n); }

    public BlockPos m_122024_() { return m_121945_(Direction.WEST); }

    public BlockPos m_122025_(int n) { return m_5484_(Direction.WEST, n); }

    public BlockPos m_122029_() { return m_121945_(Direction.EAST); }

    public BlockPos m_122030_(int n) { return m_5484_(Direction.EAST, n); }

    public BlockPos m_7949_() { return this; }

    public MutableBlockPos m_122032_() { return new MutableBlockPos(x, y, z); }

    /**
     * MutableBlockPos inherits BlockPos's offset methods unchanged, so a zero offset such as
     * m_7918_(0, 0, 0) or m_5484_(d, 0) returns this mutable position itself. In the game these
     * calls on a mutable position give an immutable copy.
     */
    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() { this(0, 0, 0); }

        public MutableBlockPos(int x, int y, int z) { super(x, y, z); }

        public MutableBlockPos(double x, double y, double z) { this((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }

        public MutableBlockPos m_122178_(int x, int y, int z) { this.x = x; this.y = y; this.z = z; return this; }

        public MutableBlockPos m_122169_(double x, double y, double z) {
            return m_122178_((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        }

        public MutableBlockPos m_122190_(Vec3i v) { return m_122178_(v.x, v.y, v.z); }

        public MutableBlockPos m_122154_(Vec3i v, Direction d) { return m_122178_(v.x + d.m_122429_(), v.y + d.m_122430_(), v.z + d.m_122431_()); }

        public MutableBlockPos m_122159_(Vec3i v, Direction d) { return m_122154_(v, d); }

        public MutableBlockPos m_122155_(Vec3i v, int dx, int dy, int dz) { return m_122178_(v.x + dx, v.y + dy, v.z + dz); }

        public MutableBlockPos m_122173_(Direction d) { return m_122175_(d, 1); }

        public MutableBlockPos m_122175_(Direction d, int n) {
            return m_122178_(x + d.m_122429_() * n, y + d.m_122430_() * n, z + d.m_122431_() * n);
        }

        public MutableBlockPos m_122184_(int dx, int dy, int dz) { return m_122178_(x + dx, y + dy, z + dz); }

        public MutableBlockPos m_142451_(int v) { x = v; return this; }

        public MutableBlockPos m_142448_(int v) { y = v; return this; }

        public MutableBlockPos m_142443_(int v) { z = v; return this; }

        @Override public BlockPos m_7949_() { return new BlockPos(x, y, z); }
    }
}
