package com.lannoto.insanitywithothers.common.entity.building;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;

import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Site evaluation for settling. Higher is better; {@link #POOR_THRESHOLD} and below marks a poor site.
 *
 * <p>The score is built from terrain roughness, liquid under the ground, a biome penalty, and bonuses
 * for nearby water and nearby tagged blocks.
 */
public final class SettleScorer {

    /** A score at or below this is a poor site. */
    public static final int POOR_THRESHOLD = 0;

    /** Minimum score improvement before a freshly found site is worth the move (hysteresis against shuffling). */
    public static final int IMPROVE_MARGIN = 20;

    private SettleScorer() {
    }

    /** Scores the ground around the resident's home, reading an unbuilt dirt-tier pad as its own floor. */
    public static int homeQuality(ServerLevel level, PlayerMimic npc) {
        BlockPos home = npc.getHousePos();
        if (home == null) {
            return 0;
        }

        return settleQuality(level, home, ownBuildOf(npc, home));
    }

    /** Scores the patch around {@code anchor} using the terrain as it is. */
    public static int settleQuality(ServerLevel level, BlockPos anchor) {
        return settleQuality(level, anchor, null);
    }

    /**
     * Scores the patch around {@code anchor} by sampling a 5x5 grid of columns; columns inside
     * {@code ownBuild} read its floor instead of the terrain. Returns -1 when any sampled column is not loaded.
     */
    public static int settleQuality(ServerLevel level, BlockPos anchor, @Nullable BoundingBox ownBuild) {
        if (!BuilderHelpers.isLoadedColumn(level, anchor)) {
            // Returning -1 puts an unloaded anchor below POOR_THRESHOLD, so it reads as a poor
            // site.
            return -1;
        }

        // Roughness is measured against the anchor column's ground, not an average.
        int baseY = columnGround(level, anchor, ownBuild);
        BlockPos ground = new BlockPos(anchor.m_123341_(), baseY, anchor.m_123343_());

        int roughness = 0;
        int liquid = 0;
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                BlockPos col = anchor.m_7918_(dx, 0, dz);
                // An unloaded column cannot be judged, so a partly loaded patch scores like an
                // unloaded anchor.
                if (!BuilderHelpers.isLoadedColumn(level, col)) return -1;

                int gy = columnGround(level, col, ownBuild);
                BlockPos g = new BlockPos(col.m_123341_(), gy, col.m_123343_());
                if (!level.m_8055_(g.m_7495_()).m_60819_().m_76178_()) {
                    liquid++; // the block under the ground level holds fluid
                }

                // One column 3 higher and another 2 lower add 5 roughness, which costs 10 points.
                roughness += Math.abs(gy - baseY);
            }

        }

        if (liquid > 0) {
            // Two fluid columns give -110, far below POOR_THRESHOLD.
            return -100 - liquid * 5; // any fluid in the patch makes the site poor
        }

        // A perfectly flat patch with no biome penalty and both bonuses scores 20, the highest any
        // dry site can reach.
        int score = -roughness * 2;
        Holder<Biome> biome = level.m_204166_(ground);
        if (biome.m_203656_(BiomeTags.f_207603_) || biome.m_203656_(BiomeTags.f_207605_) || biome.m_203656_(BiomeTags.f_207604_)) {
            score -= 40; // biome penalty
        }

        if (hasNearbyAtSurface(level, ground, p -> !level.m_8055_(p).m_60819_().m_76178_())) {
            score += 12; // fluid nearby
        }
        if (hasNearbyAtSurface(level, ground, p -> level.m_8055_(p).m_204336_(BlockTags.f_13106_))) {
            score += 8; // tagged blocks nearby
        }

        return score;
    }

    /**
     * For a dirt-tier home, the 5x5 pad at the home's height, so its columns read as the pad floor;
     * null for every other tier.
     */
    @Nullable
    private static BoundingBox ownBuildOf(PlayerMimic npc, BlockPos home) {
        if (HouseTier.fromLevel(npc.getHouseTier()) != HouseTier.DIRT) {
            return null;
        }

        // The pad runs from the home corner toward +x and +z at a single height. A home at (100,
        // 64, 200) covers x 100–104 and z 200–204.
        return new BoundingBox(home.m_123341_(), home.m_123342_(), home.m_123343_(),
                home.m_123341_() + 5 - 1, home.m_123342_(), home.m_123343_() + 5 - 1);
    }

    private static int columnGround(ServerLevel level, BlockPos col, @Nullable BoundingBox ownBuild) {
        if (ownBuild != null
                && col.m_123341_() >= ownBuild.m_162395_() && col.m_123341_() <= ownBuild.m_162399_()
                && col.m_123343_() >= ownBuild.m_162398_() && col.m_123343_() <= ownBuild.m_162401_()) {
            // Pad columns report the home's y, so an unbuilt pad is scored as level floor rather
            // than as the terrain under it.
            return ownBuild.m_162396_();
        }

        return level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, col).m_123342_();
    }

    /** Samples a ring of eight columns at two radii for a surface block matching the predicate. */
    private static boolean hasNearbyAtSurface(ServerLevel level, BlockPos center, Predicate<BlockPos> match) {
        for (int r : new int[]{8, 16}) {
            for (int i = 0; i < 8; i++) {
                double a = i / 8.0 * Math.PI * 2.0;
                // Ring points are rounded to whole blocks: radius 8 at 45° gives the offset (6,
                // 6).
                BlockPos col = center.m_7918_((int) Math.round(Math.cos(a) * r), 0, (int) Math.round(Math.sin(a) * r));
                if (!BuilderHelpers.isLoadedColumn(level, col)) {
                    continue;
                }

                BlockPos surf = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, col);
                // Both the heightmap cell and the block beneath it are tested, so a match directly
                // under the surface still counts.
                if (match.test(surf) || match.test(surf.m_7495_())) {
                    return true;
                }
            }

        }

        return false;
    }

    /**
     * Picks a better home site around {@code from}, returning the best-scoring anchor whose quality
     * beats {@code currentScore} by more than {@link #IMPROVE_MARGIN}, or null if nothing nearby is good
     * enough. Samples four rings, eight bearings each, skipping unloaded columns and other builds.
     */
    public static BlockPos findBetterSpot(ServerLevel level, BlockPos from, RandomSource rng, int currentScore) {
        // The bar is the current site's score plus a margin, which keeps the resident from shuffling
        // between sites of similar quality.
        BlockPos best = null;
        // For a current score of -30, a candidate must score above -10 to be chosen.
        int bestScore = currentScore + IMPROVE_MARGIN;
        for (int dist : new int[]{24, 40, 56, 72}) {
            for (int i = 0; i < 8; i++) {
                // A jitter of up to 0.3 radians (about 17°) lets repeated searches try slightly
                // different bearings.
                double angle = (i / 8.0) * Math.PI * 2.0 + rng.m_188500_() * 0.3;
                int dx = (int) Math.round(Math.cos(angle) * dist);
                int dz = (int) Math.round(Math.sin(angle) * dist);
                if (!BuilderHelpers.isLoadedColumn(level, from.m_7918_(dx, 0, dz)))continue;

                // The candidate anchor is the heightmap surface position of the sampled column.
                BlockPos cand = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, from.m_7918_(dx, 0, dz));
                // never pick a home site on someone else's build
                if (BuilderHelpers.footprintHasForeignBuild(level, cand, 4)) continue;

                int score = settleQuality(level, cand);
                // A strict comparison means ties keep the earlier candidate, which lies on the
                // same or a nearer ring.
                if (score > bestScore) {
                    bestScore = score;
                    best = cand;
                }
            }
        }

        return best;
    }
}
