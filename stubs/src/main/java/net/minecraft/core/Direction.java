// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;

public enum Direction implements StringRepresentable {
    DOWN(0, -1, 0, -1), UP(0, 1, 0, -1), NORTH(0, 0, -1, 2), SOUTH(0, 0, 1, 0), WEST(-1, 0, 0, 1), EAST(1, 0, 0, 3);

    private final int dx, dy, dz, data2d;

    Direction(int dx, int dy, int dz, int data2d) { this.dx = dx; this.dy = dy; this.dz = dz; this.data2d = data2d; }

    public int m_122429_() { return dx; }

    public int m_122430_() { return dy; }

    public int m_122431_() { return dz; }

    public Vec3i m_122436_() { return new Vec3i(dx, dy, dz); }

    public String m_122433_() { return name().toLowerCase(java.util.Locale.ROOT); }

    @Override public String m_7912_() { return m_122433_(); }

    public Axis m_122434_() { return dx != 0 ? Axis.X : dy != 0 ? Axis.Y : Axis.Z; }

    public int m_122411_() { return ordinal(); }

    public int m_122416_() { return data2d; }

    public Direction m_122424_() {
        return switch (this) { case DOWN -> UP; case UP -> DOWN; case NORTH -> SOUTH; case SOUTH -> NORTH; case WEST -> EAST; case EAST -> WEST; };
    }

    public Direction m_122427_() {
        return switch (this) { case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH; default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this); };
    }

    public Direction m_122428_() { return m_122427_().m_122424_(); }

    public float m_122435_() { return (data2d & 3) * 90.0F; }

    /**
     * floorMod makes a negative index wrap from the end, so here m_122376_(-1) gives EAST and
     * m_122407_(-1) also gives EAST. The game takes the absolute remainder instead and gives UP
     * and WEST.
     */
    public static Direction m_122376_(int i) { return values()[Math.floorMod(i, 6)]; }

    public static Direction m_122407_(int i) {
        for (Direction d : Plane.HORIZONTAL) if (d.data2d == Math.floorMod(i, 4)) return d;
        return NORTH;
    }

    public static Direction m_122364_(double yRot) { return m_122407_((int) Math.floor(yRot / 90.0 + 0.5) & 3); }

    public static Direction m_122402_(String name) {
        for (Direction d : values()) if (d.m_122433_().equals(name)) return d;
        return null;
    }

    public static Direction m_122366_(double x, double y, double z) {
        Direction best = NORTH;
        // Starting below every possible dot product makes a zero vector return DOWN, the first
        // value, in this stub. The game starts from the smallest positive float and so returns
        // NORTH for (0, 0, 0).
        double bestDot = -Double.MAX_VALUE;
        for (Direction d : values()) {
            double dot = x * d.dx + y * d.dy + z * d.dz;
            if (dot > bestDot) { bestDot = dot; best = d; }
        }
        return best;
    }

    public static Direction m_122372_(float x, float y, float z) { return m_122366_(x, y, z); }

    public static Direction m_235672_(RandomSource random) { return values()[random.m_188503_(6)]; }

    public static Stream<Direction> m_235666_() { return Stream.of(values()); }

    public enum Axis implements StringRepresentable, Predicate<Direction> {
        X, Y, Z;

        public String m_122477_() { return name().toLowerCase(java.util.Locale.ROOT); }

        @Override public String m_7912_() { return m_122477_(); }

        public boolean m_122478_() { return this == Y; }

        public boolean m_122479_() { return this != Y; }

        public int m_7863_(int x, int y, int z) { return this == X ? x : this == Y ? y : z; }

        public double m_6150_(double x, double y, double z) { return this == X ? x : this == Y ? y : z; }

        @Override public boolean test(Direction d) { return d != null && d.m_122434_() == this; }
    }

    public enum Plane implements Iterable<Direction>, Predicate<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST), VERTICAL(UP, DOWN);

        private final List<Direction> faces;

        Plane(Direction... faces) { this.faces = List.of(faces); }

        public Direction m_235690_(RandomSource random) { return faces.get(random.m_188503_(faces.size())); }

        public Stream<Direction> m_122557_() { return faces.stream(); }

        @Override public Iterator<Direction> iterator() { return faces.iterator(); }

        @Override public boolean test(Direction d) { return d != null && faces.contains(d); }
    }
}
