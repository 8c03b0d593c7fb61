// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

/** A shape: here either empty or one box (full blocks). */
public class VoxelShape {
    private final AABB box;

    VoxelShape(AABB box) { this.box = box; }

    /** isEmpty */
    public boolean m_83281_() { return box == null; }

    /** bounds */
    public AABB m_83215_() {
        if (box == null) throw new UnsupportedOperationException("No bounds for empty shape.");
        return box;
    }

    /** max(axis) */
    public double m_83297_(net.minecraft.core.Direction.Axis axis) {
        return box == null ? Double.NEGATIVE_INFINITY : axis.m_6150_(box.f_82291_, box.f_82292_, box.f_82293_);
    }
}
