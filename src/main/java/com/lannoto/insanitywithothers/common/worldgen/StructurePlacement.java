package com.lannoto.insanitywithothers.common.worldgen;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

/**
 * Pure world-generation math for grid-placed structures — no level access.
 *
 * <p>The world is cut into a <i>region grid</i> of {@code spacingChunks}-sized
 * cells. Each region owns exactly one candidate, seeded from the world seed,
 * the cell coordinates and a per-structure salt, so the same seed always gives
 * the same placements. A {@code skipPercent} gate thins out the candidates.
 */
public final class StructurePlacement {
    private StructurePlacement() {}

    /** Which builder a placement maps to. */
    public enum Category { LONE_HOUSE, LONE_BUILDING, RUIN, INHABITED_HOUSE, FACTION }

    /**
     * Relative integer weights for the five categories. A non-positive total
     * always picks {@link Category#LONE_HOUSE}.
     */
    public record Weights(int loneHouse, int loneBuilding, int ruin, int inhabited, int faction) {
        int total() { return loneHouse + loneBuilding + ruin + inhabited + faction; }
    }

    /** A chosen placement in a region cell. */
    public record Placement(BlockPos origin, Category category) {}

    /**
     * Candidate for one region cell, or {@code null} if the skip gate fires.
     * The returned origin has y=0 — caller places by surface height.
     */
    public static Placement forCell(long worldSeed, int gridX, int gridZ,
                                    int spacingChunks, int separationChunks,
                                    long salt, int skipPercent, Weights weights) {
        RandomSource r = seeded(worldSeed, gridX, gridZ, salt);
        boolean skip = r.m_188503_(100) < skipPercent; // gate drawn first, always
        // The chunk lands within the first spacing - separation chunks of its cell. With spacing
        // 32 and separation 8 the offsets are 0..23, so chunks in neighbouring cells differ by at
        // least 9. A separation at or above the spacing pins the chunk to the cell's first chunk.
        int range = Math.max(1, spacingChunks - separationChunks);
        int chunkX = gridX * spacingChunks + r.m_188503_(range);
        int chunkZ = gridZ * spacingChunks + r.m_188503_(range);
        int blockX = (chunkX << 4) + r.m_188503_(16);
        int blockZ = (chunkZ << 4) + r.m_188503_(16);
        Category cat = pickCategory(r, weights);
        // Every draw happens before this check, so changing skipPercent never moves the origin or
        // changes the category of a cell that is kept.
        if (skip) return null;
        return new Placement(new BlockPos(blockX, 0, blockZ), cat);
    }

    private static Category pickCategory(RandomSource r, Weights w) {
        int total = w.total();
        if (total <= 0) return Category.LONE_HOUSE; // misconfigured weights: safe default
        int roll = r.m_188503_(total);
        // Weights act as consecutive bands in declaration order. Weights (3, 1, 1, 0, 0) map rolls
        // 0-2, 3 and 4 to the first three categories, and a zero weight is never picked.
        if ((roll -= w.loneHouse()) < 0) return Category.LONE_HOUSE;
        if ((roll -= w.loneBuilding()) < 0) return Category.LONE_BUILDING;
        if ((roll -= w.ruin()) < 0) return Category.RUIN;
        if ((roll -= w.inhabited()) < 0) return Category.INHABITED_HOUSE;
        return Category.FACTION;
    }

    // Mixes world seed, cell and salt with a 64-bit xor-shift/multiply finalizer.
    static RandomSource seeded(long worldSeed, int gridX, int gridZ, long salt) {
        // Changing a multiplier, a mixing step or a salt moves every placement in existing worlds.
        long s = worldSeed
                + (long) gridX * 341873128712L
                + (long) gridZ * 132897987541L
                + salt;
        s = (s ^ (s >>> 33)) * -49064778989728563L;
        s = (s ^ (s >>> 33)) * -4265267296055464877L;
        s = s ^ (s >>> 33);
        return RandomSource.m_216335_(s);
    }
}
