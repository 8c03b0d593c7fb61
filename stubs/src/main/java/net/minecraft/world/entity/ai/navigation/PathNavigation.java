// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.entity.ai.navigation;

import java.util.List;
import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;

/**
 * Leads a mob along a path by handing each next point to its move control. Paths are found over the
 * block grid around the mob (see m_148222_).
 */
public abstract class PathNavigation {
    private static final int STUCK_TICKS = 100;

    protected final Mob f_26494_;
    protected final Level f_26495_;
    @Nullable protected Path f_26496_;
    protected double f_26497_;
    protected int f_26498_;
    protected float f_26505_ = 0.5F;
    private float maxVisitedNodesMultiplier = 1.0F;
    @Nullable private BlockPos targetPos;
    private int lastProgressTick;
    private double bestDistance = Double.MAX_VALUE;

    public PathNavigation(Mob mob, Level level) {
        this.f_26494_ = mob;
        this.f_26495_ = level;
    }

    public void m_26529_(float multiplier) { this.maxVisitedNodesMultiplier = multiplier; }
    public void m_26517_(double speed) { this.f_26497_ = speed; }
    @Nullable public BlockPos m_26567_() { return targetPos; }
    protected float searchRange() { return (float) f_26494_.m_21133_(Attributes.f_22277_); }

    // ---- making paths ----
    @Nullable public Path m_7864_(BlockPos pos, int accuracy) { return m_26551_(Set.of(pos), 8, false, accuracy); }
    @Nullable public Path m_6570_(Entity e, int accuracy) { return m_7864_(e.m_20183_(), accuracy); }
    @Nullable public final Path m_26524_(double x, double y, double z, int accuracy) { return m_7864_(BlockPos.m_274561_(x, y, z), accuracy); }
    @Nullable protected Path m_26551_(Set<BlockPos> targets, int regionOffset, boolean offsetUpward, int accuracy) {
        return m_148222_(targets, regionOffset, offsetUpward, accuracy, searchRange());
    }
    /**
     * A search over the cells a mob can stand in (A*), out to the range around it plus the offset, visiting at
     * most sixteen cells per block of follow range (times the multiplier). It steps up one block, drops up to
     * three, goes across corners only where both sides are open, through doors it can open and across water
     * at the water's cost; fences, gates and walls stand a block and a half high, so it neither climbs nor
     * stands on them. The path ends within the accuracy of the nearest target; when none is reached, it ends at
     * the cell nearest that target (and cannot reach it).
     */
    @Nullable protected Path m_148222_(Set<BlockPos> targets, int regionOffset, boolean offsetUpward, int accuracy, float range) {
        if (targets.isEmpty() || f_26494_.m_20186_() < -64) return null;
        BlockPos start = f_26494_.m_20183_();
        if (!free(start) && standable(start.m_7494_())) start = start.m_7494_();   // feet in a block it steps up out of
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (BlockPos t : targets) {
            double d = t.m_123331_(start);
            if (d < bestD) { bestD = d; best = t; }
        }
        BlockPos goal = offsetUpward ? best.m_7494_() : best;
        targetPos = best;
        double region = range + regionOffset;
        int budget = Math.max(64, (int) (range * 16 * maxVisitedNodesMultiplier));
        java.util.Map<BlockPos, BlockPos> from = new java.util.HashMap<>();
        java.util.Map<BlockPos, Double> cost = new java.util.HashMap<>();
        java.util.PriorityQueue<Object[]> open = new java.util.PriorityQueue<>(java.util.Comparator.comparingDouble(o -> (Double) o[1]));
        from.put(start, start);
        cost.put(start, 0.0);
        open.add(new Object[] {start, h(start, goal)});
        BlockPos end = start, nearest = start;
        double nearestH = h(start, goal);
        boolean reached = false;
        java.util.Set<BlockPos> closed = new java.util.HashSet<>();   // the cells visited, counted against the budget
        while (!open.isEmpty() && closed.size() < budget) {
            BlockPos c = (BlockPos) open.poll()[0];
            if (!closed.add(c)) continue;   // an older entry for a cell already visited: not a visit
            if (reachedAt(c, goal, accuracy)) { end = c; reached = true; break; }
            double hc = h(c, goal);
            if (hc < nearestH) { nearestH = hc; nearest = c; }
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) continue;
                if (dx != 0 && dz != 0 && !(open(c.m_7918_(dx, 0, 0)) && open(c.m_7918_(0, 0, dz)))) continue;
                BlockPos n = next(c, dx, dz);
                if (n == null || Math.abs(n.m_123341_() - start.m_123341_()) > region || Math.abs(n.m_123343_() - start.m_123343_()) > region) continue;
                double g = cost.get(c) + Math.sqrt(dx * dx + dz * dz) + Math.abs(n.m_123342_() - c.m_123342_()) * 0.5 + malus(n);
                Double old = cost.get(n);
                if (old != null && old <= g) continue;
                cost.put(n, g);
                from.put(n, c);
                open.add(new Object[] {n, g + h(n, goal)});
            }
        }
        if (!reached) end = nearest;
        java.util.LinkedList<Node> nodes = new java.util.LinkedList<>();
        for (BlockPos p = end; !p.equals(start); p = from.get(p)) nodes.addFirst(new Node(p.m_123341_(), p.m_123342_(), p.m_123343_()));
        // Within reach already, or next to a target it can stand on: it ends on the target itself.
        if (reached && !end.equals(goal) && standable(goal) && end.m_123333_(goal) <= 2 && Math.abs(end.m_123342_() - goal.m_123342_()) <= 1)
            nodes.add(new Node(goal.m_123341_(), goal.m_123342_(), goal.m_123343_()));
        if (nodes.isEmpty()) nodes.add(new Node(end.m_123341_(), end.m_123342_(), end.m_123343_()));
        return new Path(nodes, best, reached);
    }

    private static double h(BlockPos a, BlockPos b) { return Math.sqrt(a.m_123331_(b)); }
    /** Within the accuracy across, counted along the axes (a diagonal neighbour is two away), and at most a block more than it up or down. */
    private static boolean reachedAt(BlockPos c, BlockPos goal, int accuracy) {
        return Math.abs(c.m_123341_() - goal.m_123341_()) + Math.abs(c.m_123343_() - goal.m_123343_()) <= accuracy
            && Math.abs(c.m_123342_() - goal.m_123342_()) <= accuracy + 1;
    }
    /** Where a step from c along (dx, dz) lands: the same level, one up (with head room over c), or up to three down; null for none. */
    @Nullable private BlockPos next(BlockPos c, int dx, int dz) {
        BlockPos side = c.m_7918_(dx, 0, dz);
        if (standable(side)) return side;
        if (!open(side)) return free(c.m_6630_(2)) && standable(side.m_7494_()) ? side.m_7494_() : null;
        for (int down = 1; down <= 3; down++) {
            BlockPos n = side.m_6625_(down);
            if (standable(n)) return n;
            if (!free(n)) return null;
        }
        return null;
    }
    /** Free for a body two blocks tall with its feet in p. */
    private boolean open(BlockPos p) { return free(p) && free(p.m_7494_()); }
    /** A mob can stand with its feet in p: room for its body over a block it can stand on (not a fence or wall), or water. */
    private boolean standable(BlockPos p) {
        if (!open(p)) return false;
        if (water(p)) return true;
        BlockPos below = p.m_7495_();
        return solidAt(below) && !tall(below) && !(opensDoors() && f_26495_.m_8055_(below).m_60734_() instanceof net.minecraft.world.level.block.DoorBlock);
    }
    private boolean water(BlockPos p) { return f_26495_.m_6425_(p).m_205070_(net.minecraft.tags.FluidTags.f_13131_); }
    private float malus(BlockPos p) { return water(p) ? Math.max(0F, f_26494_.m_21439_(net.minecraft.world.level.pathfinder.BlockPathTypes.WATER)) : 0F; }
    /** A fence, gate or wall: its box stands a block and a half high. */
    private boolean tall(BlockPos p) { return f_26495_.m_8055_(p).m_60812_(f_26495_, p).m_83297_(net.minecraft.core.Direction.Axis.Y) > 1.0; }
    /** Solid for walking; a door is not when this mob opens doors. */
    private boolean solidAt(BlockPos p) {
        if (opensDoors() && f_26495_.m_8055_(p).m_60734_() instanceof net.minecraft.world.level.block.DoorBlock) return false;
        return !f_26495_.m_8055_(p).m_60812_(f_26495_, p).m_83281_();
    }
    /** Whether a body may be in p: no collision (or a door this mob opens), no lava, and no fence, gate or wall top below. */
    private boolean free(BlockPos p) {
        return !solidAt(p) && !f_26495_.m_6425_(p).m_205070_(net.minecraft.tags.FluidTags.f_13132_) && !(tall(p.m_7495_()) && solidAt(p.m_7495_()));
    }
    /** Whether the mob opens doors on its way (ground navigation with canOpenDoors). */
    protected boolean opensDoors() { return false; }

    // ---- following them ----
    public boolean m_26519_(double x, double y, double z, double speed) { return m_26536_(m_26524_(x, y, z, 1), speed); }
    public boolean m_5624_(Entity e, double speed) {
        Path p = m_6570_(e, 1);
        return p != null && m_26536_(p, speed);
    }
    public boolean m_26536_(@Nullable Path path, double speed) {
        if (path == null) { f_26496_ = null; return false; }
        f_26496_ = path;
        f_26497_ = speed;
        lastProgressTick = f_26498_;
        bestDistance = Double.MAX_VALUE;
        if (path.m_77392_()) return false;
        targetPos = path.m_77406_();
        return true;
    }
    @Nullable public Path m_26570_() { return f_26496_; }
    public boolean m_26571_() { return f_26496_ == null || f_26496_.m_77392_(); }
    public boolean m_26572_() { return !m_26571_(); }
    public void m_26573_() { f_26496_ = null; }

    public void m_7638_() {
        f_26498_++;
        if (m_26571_()) return;
        BlockPos next = f_26496_.m_77400_();
        double tx = next.m_123341_() + 0.5, tz = next.m_123343_() + 0.5;
        double dx = tx - f_26494_.m_20185_(), dz = tz - f_26494_.m_20189_();
        double d2 = dx * dx + dz * dz;
        float reach = f_26494_.m_20205_() > 0.75F ? f_26494_.m_20205_() / 2.0F : 0.75F - f_26494_.m_20205_() / 2.0F;
        if (d2 < reach * reach && Math.abs(next.m_123342_() - f_26494_.m_20186_()) < 1.0) {
            f_26496_.m_77374_();
            bestDistance = Double.MAX_VALUE;
            lastProgressTick = f_26498_;
            if (m_26571_()) { f_26494_.m_21566_().m_6849_(f_26494_.m_20185_(), f_26494_.m_20186_(), f_26494_.m_20189_(), 0); return; }
            return;
        }
        if (d2 < bestDistance - 0.01) { bestDistance = d2; lastProgressTick = f_26498_; }
        else if (f_26498_ - lastProgressTick > STUCK_TICKS) { m_26573_(); return; }
        f_26494_.m_21566_().m_6849_(tx, next.m_123342_(), tz, f_26497_);
    }

    public boolean m_6342_(BlockPos pos) { return !f_26495_.m_8055_(pos.m_7495_()).m_60795_(); }
}
