// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level.levelgen.structure;

import java.util.Optional;
import net.minecraft.core.BlockPos;

/** A box of whole blocks, both corners inclusive. */
public class BoundingBox {
    private final int minX, minY, minZ, maxX, maxY, maxZ;

    /**
     * The game logs an error on inverted corners before swapping them; this stub swaps them
     * silently.
     */
    public BoundingBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        this.minX = Math.min(minX, maxX); this.minY = Math.min(minY, maxY); this.minZ = Math.min(minZ, maxZ);
        this.maxX = Math.max(minX, maxX); this.maxY = Math.max(minY, maxY); this.maxZ = Math.max(minZ, maxZ);
    }

    /** encapsulatingBoxes */
    public static Optional<BoundingBox> m_162388_(Iterable<BoundingBox> boxes) {
        BoundingBox out = null;
        for (BoundingBox b : boxes) {
            // With a single box this returns that same instance, where the game returns a new
            // copy; boxes here are immutable, unlike the game's.
            out = out == null ? b : new BoundingBox(Math.min(out.minX, b.minX), Math.min(out.minY, b.minY), Math.min(out.minZ, b.minZ),
                    Math.max(out.maxX, b.maxX), Math.max(out.maxY, b.maxY), Math.max(out.maxZ, b.maxZ));
        }
        return Optional.ofNullable(out);
    }

    public int m_162395_() { return minX; }
    public int m_162396_() { return minY; }
    public int m_162398_() { return minZ; }
    public int m_162399_() { return maxX; }
    public int m_162400_() { return maxY; }
    public int m_162401_() { return maxZ; }
    /** getXSpan */
    public int m_71056_() { return maxX - minX + 1; }
    /** getYSpan */
    public int m_71057_() { return maxY - minY + 1; }
    /** getZSpan */
    public int m_71058_() { return maxZ - minZ + 1; }
    /** isInside */
    public boolean m_71051_(BlockPos p) {
        return p.m_123341_() >= minX && p.m_123341_() <= maxX && p.m_123342_() >= minY && p.m_123342_() <= maxY && p.m_123343_() >= minZ && p.m_123343_() <= maxZ;
    }
    /** getCenter */
    public BlockPos m_162394_() { return new BlockPos(minX + (maxX - minX + 1) / 2, minY + (maxY - minY + 1) / 2, minZ + (maxZ - minZ + 1) / 2); }

    @Override public boolean equals(Object o) {
        return o instanceof BoundingBox b && b.minX == minX && b.minY == minY && b.minZ == minZ && b.maxX == maxX && b.maxY == maxY && b.maxZ == maxZ;
    }
    @Override public int hashCode() { return java.util.Objects.hash(minX, minY, minZ, maxX, maxY, maxZ); }
    @Override public String toString() { return "BoundingBox[" + minX + "," + minY + "," + minZ + " -> " + maxX + "," + maxY + "," + maxZ + "]"; }
}
