package com.lannoto.insanitywithothers.common.worldgen;

import com.lannoto.insanitywithothers.common.entity.village.BuildingGenerator;
import com.lannoto.insanitywithothers.common.entity.village.BuildingType;
import com.lannoto.insanitywithothers.common.entity.village.VillagePlan;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Lays town roads between a {@link com.lannoto.insanitywithothers.common.entity.village.VillagePlan}'s
 * buildings: a grid of cells (building footprints plus side clearance are
 * blocked, wall segments are ignored) is breadth-first searched from each
 * plot's doorstep to the town centre, and the result is paved, with an
 * occasional lantern post.
 */
public final class SettlementRoads {
    private SettlementRoads() {}

    /** Margin around the plot bounding box the route may wander through. */
    private static final int SEARCH_MARGIN = 24;
    /** A lantern goes up every Nth road block. */
    private static final int LIGHT_SPACING = 7;
    /** Clearance (blocks) kept between roads and building footprints. */
    private static final int WALL_CLEARANCE = 1;

    /**
     * Pave roads from {@code centre} to every plot's doorstep.
     * @param plots    the plan's plots (wall segments are ignored)
     * @param lit      whether to place lantern posts along the roads
     */
    public static void pave(ServerLevel level, BlockPos centre, List<VillagePlan.Plot> plots,
                            boolean lit, RandomSource rng) {
        // Wall segments are dropped before both the bounding box and the blocking pass, so they
        // neither widen the grid nor block cells.
        List<VillagePlan.Plot> real = new ArrayList<>();
        for (VillagePlan.Plot p : plots) {
            if (p.type() != BuildingType.WALL_SEGMENT) real.add(p);
        }
        if (real.isEmpty()) return;

        Grid grid = Grid.of(centre, real);
        // Every route ends at this one hub, so all roads meet at the same cell: the centre itself
        // when it is free, otherwise the nearest free cell within SEARCH_MARGIN rings.
        BlockPos hub = grid.nearestOpen(centre);
        // No free cell within 23 rings of the centre means no roads are laid at all.
        if (hub == null) return;

        for (VillagePlan.Plot plot : real) {
            BlockPos door = doorFront(plot.type(), plot.origin());
            if (door == null) continue;
            List<BlockPos> route = grid.route(door, hub);
            // A plot whose door lies outside the grid or cannot reach the hub gets no road; the
            // other plots still get theirs.
            if (route == null) continue;
            // Each route is laid separately, so the lantern count restarts with every route.
            layRoad(level, route, lit);
        }
    }

    /** The block in front of a plot's door. */
    private static BlockPos doorFront(BuildingType type, BlockPos origin) {
        Rotation rot = BuildingGenerator.rotationFor(origin);
        int[] sz = BuildingGenerator.sizeFor(origin, type);
        int w = sz[0], d = sz[1];
        BlockPos off = BuildingGenerator.rotateOffset(w / 2, 0, d, w, d, rot);
        return origin.m_7918_(off.m_123341_(), off.m_123342_(), off.m_123343_());
    }

    /** Buildable-cell grid over the plots' padded bounding box, with BFS routing. */
    private static final class Grid {
        final int minX, minZ, w, d;
        final boolean[] blocked;

        private Grid(int minX, int minZ, int w, int d) {
            this.minX = minX;
            this.minZ = minZ;
            this.w = w;
            this.d = d;
            this.blocked = new boolean[w * d];
        }

        static Grid of(BlockPos centre, List<VillagePlan.Plot> plots) {
            // The box spans the centre and every footprint, padded by SEARCH_MARGIN on each side.
            // Footprints covering x 0..9 with the centre among them give w = 10 + 48 = 58.
            int minX = centre.m_123341_(), maxX = centre.m_123341_();
            int minZ = centre.m_123343_(), maxZ = centre.m_123343_();
            for (VillagePlan.Plot p : plots) {
                int[] f = footprint(p.type(), p.origin());
                minX = Math.min(minX, f[0]);
                maxX = Math.max(maxX, f[2]);
                minZ = Math.min(minZ, f[1]);
                maxZ = Math.max(maxZ, f[3]);
            }
            minX -= SEARCH_MARGIN; maxX += SEARCH_MARGIN;
            minZ -= SEARCH_MARGIN; maxZ += SEARCH_MARGIN;
            Grid g = new Grid(minX, minZ, maxX - minX + 1, maxZ - minZ + 1);
            for (VillagePlan.Plot p : plots) {
                int[] f = footprint(p.type(), p.origin());
                // The footprint grows by WALL_CLEARANCE on every side; block() drops cells that
                // fall outside the grid.
                for (int x = f[0] - WALL_CLEARANCE; x <= f[2] + WALL_CLEARANCE; x++) {
                    for (int z = f[1] - WALL_CLEARANCE; z <= f[3] + WALL_CLEARANCE; z++) {
                        g.block(x, z);
                    }
                }
            }
            return g;
        }

        /** {@code {minWorldX, minWorldZ, maxWorldX, maxWorldZ}} of a rotated plot. */
        static int[] footprint(BuildingType type, BlockPos origin) {
            int[] sz = BuildingGenerator.sizeFor(origin, type);
            Rotation rot = BuildingGenerator.rotationFor(origin);
            // A quarter turn swaps width and depth, while a half turn keeps them. In both cases
            // the origin is the minimum corner.
            boolean quarter = rot == Rotation.CLOCKWISE_90 || rot == Rotation.COUNTERCLOCKWISE_90;
            int fw = quarter ? sz[1] : sz[0];
            int fd = quarter ? sz[0] : sz[1];
            return new int[]{origin.m_123341_(), origin.m_123343_(),
                    origin.m_123341_() + fw - 1, origin.m_123343_() + fd - 1};
        }

        boolean inside(int x, int z) {
            return x >= minX && z >= minZ && x < minX + w && z < minZ + d;
        }

        /**
         * Cells are stored x-major, so with d = 50 the cell (minX + 2, minZ + 7) is index 107.
         * route() decodes indices with / d and % d, so the two must change together.
         */
        int idx(int x, int z) { return (x - minX) * d + (z - minZ); }

        void block(int x, int z) {
            if (inside(x, z)) blocked[idx(x, z)] = true;
        }

        boolean free(int x, int z) { return inside(x, z) && !blocked[idx(x, z)]; }

        /** Nearest open cell to {@code from} by ring search (handles a blocked centre). */
        BlockPos nearestOpen(BlockPos from) {
            for (int r = 0; r < SEARCH_MARGIN; r++) {
                for (int dx = -r; dx <= r; dx++) {
                    for (int dz = -r; dz <= r; dz++) {
                        // Only the border of the square of radius r is tested, so cells are tried
                        // ring by ring by Chebyshev distance. Ties go to the smaller dx, then the
                        // smaller dz.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                        int x = from.m_123341_() + dx, z = from.m_123343_() + dz;
                        if (free(x, z)) return new BlockPos(x, from.m_123342_(), z);
                    }
                }
            }
            return null;
        }

        /** BFS from {@code from} to {@code to} over free cells; null if unreachable. */
        List<BlockPos> route(BlockPos from, BlockPos to) {
            // The start only has to be inside the grid, not free, because it is seeded directly; a
            // doorstep in a clearance band can still step out. The goal must be free.
            if (!inside(from.m_123341_(), from.m_123343_()) || !free(to.m_123341_(), to.m_123343_())) return null;
            int[] prev = new int[w * d];
            Arrays.fill(prev, -1);
            boolean[] seen = new boolean[w * d];
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            int start = idx(from.m_123341_(), from.m_123343_());
            int goal = idx(to.m_123341_(), to.m_123343_());
            seen[start] = true;
            queue.add(start);
            while (!queue.isEmpty()) {
                int cur = queue.poll();
                // The goal was marked seen when it was queued, so stopping here loses nothing, and
                // the seen check below still holds.
                if (cur == goal) break;
                int cx = minX + cur / d, cz = minZ + cur % d;
                for (Direction dir : Direction.Plane.HORIZONTAL) {
                    int nx = cx + dir.m_122429_(), nz = cz + dir.m_122431_();
                    if (!free(nx, nz)) continue;
                    int ni = idx(nx, nz);
                    if (seen[ni]) continue;
                    seen[ni] = true;
                    prev[ni] = cur;
                    queue.add(ni);
                }
            }
            if (!seen[goal]) return null;
            List<BlockPos> path = new ArrayList<>();
            // This walks predecessors back from the goal. prev[start] stays -1, so the walk ends
            // at the start either way.
            for (int at = goal; at != -1; at = prev[at]) {
                // Every path point keeps the doorstep's Y, and paveAt looks for ground around that
                // height.
                path.add(new BlockPos(minX + at / d, from.m_123342_(), minZ + at % d));
                if (at == start) break;
            }
            Collections.reverse(path);
            return path;
        }
    }

    private static void layRoad(ServerLevel level, List<BlockPos> route, boolean lit) {
        int laid = 0;
        for (int i = 0; i < route.size(); i++) {
            BlockPos step = route.get(i);
            int paved = paveAt(level, step.m_123341_(), step.m_123343_(), step.m_123342_());
            if (paved == Integer.MIN_VALUE) continue; // no ground near here
            if (lit) {
                // Only columns that were actually paved advance the counter, so a lantern comes
                // every 7th paved block rather than every 7th route step.
                laid++;
                if (laid % LIGHT_SPACING == 0) {
                    // Perpendicular to the local direction of travel.
                    BlockPos prev = route.get(Math.max(0, i - 1));
                    BlockPos next = route.get(Math.min(route.size() - 1, i + 1));
                    // The cells on both sides give the local heading. At a turn the heading is
                    // diagonal, e.g. (1, 1), which makes the side step (-1, 1).
                    int dx = Integer.signum(next.m_123341_() - prev.m_123341_());
                    int dz = Integer.signum(next.m_123343_() - prev.m_123343_());
                    // A one-block route has no heading, so z is used to make sure a side is still
                    // chosen.
                    if (dx == 0 && dz == 0) dz = 1;
                    // (-dz, dx) turns the heading a quarter: travelling +x gives a side step of
                    // +z.
                    standLantern(level, step.m_123341_(), step.m_123343_(), paved, -dz, dx);
                }
            }
        }
    }

    /**
     * Paves the topmost natural-ground block between {@code refY + 2} and
     * {@code refY - 3}. Returns the Y of the paved block, or
     * {@link Integer#MIN_VALUE} if the column was skipped (no natural ground,
     * or something solid sits on top of it).
     */
    private static int paveAt(ServerLevel level, int x, int z, int refY) {
        // Six heights are tried top first, from two above the path height to three below it.
        for (int y = refY + 2; y >= refY - 3; y--) {
            BlockPos at = new BlockPos(x, y, z);
            if (!isNaturalGround(level.m_8055_(at))) continue;
            BlockState above = level.m_8055_(at.m_7494_());
            // A covered ground block ends the search for this column instead of trying lower
            // blocks, so nothing beneath an obstruction is paved.
            if (!above.m_60795_() && !above.m_247087_()) return Integer.MIN_VALUE;
            level.m_7731_(at, Blocks.f_152481_.m_49966_(), 3);
            return y;
        }
        return Integer.MIN_VALUE;
    }

    /** Terrain blocks only. */
    private static boolean isNaturalGround(BlockState st) {
        return st.m_60713_(Blocks.f_50440_) || st.m_60713_(Blocks.f_50493_) || st.m_60713_(Blocks.f_50546_)
                || st.m_60713_(Blocks.f_50599_) || st.m_60713_(Blocks.f_152549_) || st.m_60713_(Blocks.f_50195_)
                || st.m_60713_(Blocks.f_49992_) || st.m_60713_(Blocks.f_49994_);
    }

    /** Stands a lantern post right beside the road, if that footing exists. */
    private static void standLantern(ServerLevel level, int x, int z, int roadY, int sx, int sz) {
        // Try one side first, then the other.
        for (int side = 1; side >= -1; side -= 2) {
            // Side 1 steps along (sx, sz); side -1 steps the opposite way.
            int px = x + sx * side, pz = z + sz * side;
            BlockPos post = new BlockPos(px, roadY + 1, pz);
            // The post needs solid footing and must never stand on a road block, which keeps posts
            // off the road itself.
            if (!level.m_8055_(post.m_7495_()).m_60804_(level, post.m_7495_())
                    || level.m_8055_(post.m_7495_()).m_60713_(Blocks.f_152481_)) continue;
            // Both the post cell and the cell above it must be empty, since two blocks are placed.
            if (!level.m_8055_(post).m_60795_() || !level.m_8055_(post.m_7494_()).m_60795_()) continue;
            level.m_7731_(post, Blocks.f_50132_.m_49966_(), 3);
            level.m_7731_(post.m_7494_(), Blocks.f_50681_.m_49966_(), 3);
            return;
        }
    }
}
