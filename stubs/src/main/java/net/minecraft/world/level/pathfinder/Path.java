// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level.pathfinder;

import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** A list of nodes walked one after the other (PathNavigation advances it). */
public class Path {
    private final List<Node> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int next;

    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        this.nodes = List.copyOf(nodes);
        this.target = target;
        this.reached = reached;
    }

    /** advance */
    public void m_77374_() { next++; }
    /** isDone */
    public boolean m_77392_() { return next >= nodes.size(); }
    /** getEndNode */
    @Nullable public Node m_77395_() { return nodes.isEmpty() ? null : nodes.get(nodes.size() - 1); }
    /** getNode */
    public Node m_77375_(int i) { return nodes.get(i); }
    /** getNodeCount */
    public int m_77398_() { return nodes.size(); }
    /** getNextNodeIndex */
    public int m_77399_() { return next; }
    /** setNextNodeIndex */
    public void m_77393_(int i) { next = i; }
    /** getNextNode */
    public Node m_77401_() { return nodes.get(next); }
    /** getNextNodePos */
    public BlockPos m_77400_() { return nodes.get(next).m_77288_(); }
    /** getNextEntityPos-like: the next node's bottom centre */
    public Vec3 nextCentre() { Node n = m_77401_(); return new Vec3(n.f_77271_ + 0.5, n.f_77272_, n.f_77273_ + 0.5); }
    /** getNextEntityPos */
    public Vec3 m_77380_(net.minecraft.world.entity.Entity e) { return nextCentre(); }
    /** canReach */
    public boolean m_77403_() { return reached; }
    /** getTarget */
    public BlockPos m_77406_() { return target; }
    /** sameAs */
    public boolean m_77385_(@Nullable Path o) { return o != null && o.nodes.equals(nodes); }
}
