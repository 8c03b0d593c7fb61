package com.lannoto.insanitywithothers.common.event;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Picks a point behind or to the side of an entity, so a sound played there
 * seems to come from that direction.
 *
 * <p>This only computes a position. Nothing is spawned and no blocks are
 * read.</p>
 */
public final class DirectionalSound {

    private DirectionalSound() {
    }

    private static final Random RNG = new Random();

    /** Behind-or-beside arc, as an offset from the entity's yaw: 0 is dead
     *  ahead, 180 is dead astern. */
    private static final double ARC_MIN_DEG = 100.0;
    private static final double ARC_MAX_DEG = 260.0;

    public static final double DEFAULT_MIN_DISTANCE = 3.0;
    public static final double DEFAULT_MAX_DISTANCE = 6.0;

    public static Vec3 behindOrToSideExact(Entity target) {
        return behindOrToSideExact(target, DEFAULT_MIN_DISTANCE, DEFAULT_MAX_DISTANCE);
    }

    public static Vec3 behindOrToSideExact(Entity target, double minDistance, double maxDistance) {
        // Offset is uniform in [100, 260) degrees from where the entity faces, so never within 100
        // degrees of straight ahead. For example, a draw of 0.5 gives 180, directly behind.
        double side = ARC_MIN_DEG + RNG.nextDouble() * (ARC_MAX_DEG - ARC_MIN_DEG);
        return aroundExact(target, target.m_146908_() + side, minDistance, maxDistance);
    }

    public static BlockPos behindOrToSide(Entity target) {
        return behindOrToSide(target, DEFAULT_MIN_DISTANCE, DEFAULT_MAX_DISTANCE);
    }

    public static BlockPos behindOrToSide(Entity target, double minDistance, double maxDistance) {
        return BlockPos.m_274446_(behindOrToSideExact(target, minDistance, maxDistance));
    }

    /**
     * A point at the absolute yaw {@code absoluteYawDeg} around {@code target},
     * between {@code minDistance} and {@code maxDistance} away, near eye height.
     */
    public static Vec3 aroundExact(Entity target, double absoluteYawDeg,
                             double minDistance, double maxDistance) {
        // If maxDistance is below minDistance the spread clamps to zero and the distance is
        // exactly minDistance. With the defaults, a draw of 0.5 gives 4.5 blocks.
        double distance = minDistance + RNG.nextDouble() * Math.max(0.0, maxDistance - minDistance);
        double yaw = Math.toRadians(absoluteYawDeg);
        // Minecraft yaw 0 faces +Z; -sin/cos follows the same convention as
        // the entity's view direction.
        double dx = -Math.sin(yaw) * distance;
        double dz = Math.cos(yaw) * distance;
        // Small vertical jitter around eye height, biased slightly upward.
        double side = (RNG.nextDouble() - 0.35) * 1.5;
        return new Vec3(target.m_20185_() + dx, target.m_20186_() + target.m_20192_() + side, target.m_20189_() + dz);
    }

    /**
     * A point near {@code target} in any direction, between
     * {@code minDistance} and {@code maxDistance} away.
     */
    public static BlockPos around(Entity target, double minDistance, double maxDistance) {
        // Any absolute yaw in [0, 360), unlike the behind-or-beside arc.
        return BlockPos.m_274446_(aroundExact(target, RNG.nextDouble() * 360.0, minDistance, maxDistance));
    }

}
