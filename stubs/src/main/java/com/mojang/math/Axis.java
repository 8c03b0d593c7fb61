// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package com.mojang.math;

import org.joml.Quaternionf;

/** A rotation axis: turns an angle into a JOML quaternion. */
@FunctionalInterface
public interface Axis {
    /** Z positive. */
    Axis f_252403_ = a -> new Quaternionf().rotationZ(a);
    /** Y positive. */
    Axis f_252436_ = a -> new Quaternionf().rotationY(a);

    /** Rotation by an angle in radians. */
    Quaternionf m_252961_(float radians);

    /** Rotation by an angle in degrees. */
    default Quaternionf m_252977_(float degrees) {
        return m_252961_((float) Math.toRadians(degrees));
    }
}
