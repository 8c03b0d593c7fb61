// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.core;

public class Vec3i implements Comparable<Vec3i> {
    public static final Vec3i f_123288_ = new Vec3i(0, 0, 0);
    protected int x, y, z;

    public Vec3i(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    public int m_123341_() { return x; }

    public int m_123342_() { return y; }

    public int m_123343_() { return z; }

    /**
     * Always builds a new vector, even for a zero offset, where the game's Vec3i hands back
     * itself.
     */
    public Vec3i m_7918_(int dx, int dy, int dz) { return new Vec3i(x + dx, y + dy, z + dz); }

    public Vec3i m_121955_(Vec3i o) { return m_7918_(o.x, o.y, o.z); }

    public Vec3i m_121996_(Vec3i o) { return m_7918_(-o.x, -o.y, -o.z); }

    public Vec3i m_7494_() { return m_6630_(1); }

    public Vec3i m_6630_(int n) { return m_5484_(Direction.UP, n); }

    public Vec3i m_7495_() { return m_6625_(1); }

    public Vec3i m_6625_(int n) { return m_5484_(Direction.DOWN, n); }

    public Vec3i m_5484_(Direction d, int n) {
        return n == 0 ? this : m_7918_(d.m_122429_() * n, d.m_122430_() * n, d.m_122431_() * n);
    }

    public Vec3i m_7724_(Vec3i o) {
        return new Vec3i(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x);
    }

    public double m_123331_(Vec3i o) { return m_203198_(o.x, o.y, o.z); }

    public double m_203198_(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double m_203193_(Position p) {
        double dx = x + 0.5 - p.m_7096_(), dy = y + 0.5 - p.m_7098_(), dz = z + 0.5 - p.m_7094_();
        return dx * dx + dy * dy + dz * dz;
    }

    public boolean m_123314_(Vec3i o, double dist) { return m_123331_(o) < dist * dist; }

    public int m_123333_(Vec3i o) { return Math.abs(o.x - x) + Math.abs(o.y - y) + Math.abs(o.z - z); }

    public String m_123344_() { return x + ", " + y + ", " + z; }

    @Override
    public int compareTo(Vec3i o) {
        // Orders by y, then z, then x, as the game does, but with Integer.compare where the game
        // subtracts coordinates.
        return y != o.y ? Integer.compare(y, o.y) : z != o.z ? Integer.compare(z, o.z) : Integer.compare(x, o.x);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Vec3i v && v.x == x && v.y == y && v.z == z;
    }

    @Override
    public int hashCode() { return (y + z * 31) * 31 + x; }

    @Override
    public String toString() { return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}"; }
}
