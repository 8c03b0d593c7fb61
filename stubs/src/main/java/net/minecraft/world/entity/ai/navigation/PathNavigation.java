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
 * Leads a mob along a path by handing each next point to its move control. Paths here are straight
 * lines: one point, the goal (reachable when within the search range).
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
    protected float searchRange() { return (float) f_26494_.m_21133_(Attributes.f_22277_) * maxVisitedNodesMultiplier; }

    // ---- making paths ----
    @Nullable public Path m_7864_(BlockPos pos, int accuracy) { return m_26551_(Set.of(pos), 8, false, accuracy); }
    @Nullable public Path m_6570_(Entity e, int accuracy) { return m_7864_(e.m_20183_(), accuracy); }
    @Nullable public final Path m_26524_(double x, double y, double z, int accuracy) { return m_7864_(BlockPos.m_274561_(x, y, z), accuracy); }
    @Nullable protected Path m_26551_(Set<BlockPos> targets, int regionOffset, boolean offsetUpward, int accuracy) {
        return m_148222_(targets, regionOffset, offsetUpward, accuracy, searchRange());
    }
    /** The straight line to the nearest of the targets; it reaches it when within range. */
    @Nullable protected Path m_148222_(Set<BlockPos> targets, int regionOffset, boolean offsetUpward, int accuracy, float range) {
        if (targets.isEmpty() || f_26494_.m_20186_() < -64) return null;
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (BlockPos t : targets) {
            double d = f_26494_.m_20275_(t.m_123341_() + 0.5, t.m_123342_(), t.m_123343_() + 0.5);
            if (d < bestD) { bestD = d; best = t; }
        }
        boolean reached = Math.sqrt(bestD) <= range + regionOffset;
        BlockPos end = best;
        if (!reached) {
            double f = range / Math.sqrt(bestD);
            end = BlockPos.m_274561_(f_26494_.m_20185_() + (best.m_123341_() + 0.5 - f_26494_.m_20185_()) * f, best.m_123342_(),
                f_26494_.m_20189_() + (best.m_123343_() + 0.5 - f_26494_.m_20189_()) * f);
        }
        targetPos = best;
        if (reached && lineBlocked(best)) {
            // A wall in the way: the walk around it, or (none found) the straight line.
            List<Node> around = route(best, Math.max(1, accuracy));
            if (around != null) return new Path(around, best, true);
        }
        return new Path(List.of(new Node(end.m_123341_(), end.m_123342_(), end.m_123343_())), best, reached);
    }

    private static final int ROUTE_NODES = 12000;

    /** Solid for walking; a door is not when this mob opens doors. */
    private boolean solidAt(BlockPos p) {
        if (this instanceof GroundPathNavigation g && g.m_26576_() && f_26495_.m_8055_(p).m_60734_() instanceof net.minecraft.world.level.block.DoorBlock) return false;
        return !f_26495_.m_8055_(p).m_60812_(f_26495_, p).m_83281_();
    }
    /** Whether a route may lead through p: no collision, or a door this mob opens. */
    private boolean free(BlockPos p) {
        return !solidAt(p) || (opensDoors() && f_26495_.m_8055_(p).m_60734_() instanceof net.minecraft.world.level.block.DoorBlock);
    }
    /** Whether the mob opens doors on its way (ground navigation with canOpenDoors). */
    protected boolean opensDoors() { return false; }
    /** A mob can stand with its feet in p: two free cells over a solid one. */
    private boolean standable(BlockPos p) { return free(p) && free(p.m_7494_()) && solidAt(p.m_7495_()) && !free(p.m_7495_()); }

    /** Whether a wall (two blocks high at the mob's feet level) stands on the straight line to the target. */
    private boolean lineBlocked(BlockPos to) {
        double x = f_26494_.m_20185_(), z = f_26494_.m_20189_();
        int y = f_26494_.m_20183_().m_123342_();
        double dx = to.m_123341_() + 0.5 - x, dz = to.m_123343_() + 0.5 - z;
        double len = Math.sqrt(dx * dx + dz * dz);
        int n = (int) Math.ceil(len * 2);
        // The last stretch (the target and the cell before it) is where the mob stops, not a wall in the way.
        for (int i = 1; i <= n - 3; i++) {
            BlockPos c = BlockPos.m_274561_(x + dx * i / n, y, z + dz * i / n);
            if (solidAt(c.m_7494_()) && (solidAt(c) || solidAt(c.m_6630_(2)))) return true;
        }
        return false;
    }

    /** The walk around obstacles (a breadth-first search over standable cells, one step up or three down), or null. */
    @Nullable private List<Node> route(BlockPos to, int accuracy) {
        BlockPos start = f_26494_.m_20183_();
        java.util.Map<BlockPos, BlockPos> from = new java.util.HashMap<>();
        java.util.ArrayDeque<BlockPos> open = new java.util.ArrayDeque<>();
        from.put(start, start);
        open.add(start);
        while (!open.isEmpty() && from.size() < ROUTE_NODES) {
            BlockPos c = open.poll();
            if (Math.abs(c.m_123341_() - to.m_123341_()) <= accuracy && Math.abs(c.m_123343_() - to.m_123343_()) <= accuracy
                    && Math.abs(c.m_123342_() - to.m_123342_()) <= 2) {
                java.util.LinkedList<Node> nodes = new java.util.LinkedList<>();
                for (BlockPos p = c; !p.equals(start); p = from.get(p)) nodes.addFirst(new Node(p.m_123341_(), p.m_123342_(), p.m_123343_()));
                return nodes.isEmpty() ? null : nodes;
            }
            for (net.minecraft.core.Direction d : net.minecraft.core.Direction.Plane.HORIZONTAL) {
                BlockPos side = c.m_121945_(d);
                for (int dy = 1; dy >= -3; dy--) {
                    BlockPos n = side.m_6630_(dy);
                    if (dy == 1 && !free(c.m_6630_(2))) continue;
                    if (standable(n)) {
                        if (from.putIfAbsent(n, c) == null) open.add(n);
                        break;
                    }
                    if (dy <= 0 && !free(n)) break;
                }
            }
        }
        return null;
    }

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
        if (d2 < reach * reach && Math.abs(next.m_123342_() - f_26494_.m_20186_()) < 1.5) {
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
