package com.lannoto.insanitywithothers.common.entity.village;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers;
import com.lannoto.insanitywithothers.common.entity.building.BuildingAtlas;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;

/**
 * Where a mimic may actually stand. A `BuildingType` knows its footprint
 * but not where inside it there is ground space, so this finds a standable
 * cell inside a building, or else on open ground around it.
 */
public final class StandingRoom {

    /** How far the nearest floor is allowed to be.                        */
    private static final int OUT_RING = 7;

    private StandingRoom() {}

    /** Inside, if there is any inside to be had; else the street. Null is
     *  an honest answer — see `openGround`.                              */
    public static BlockPos forBuilding(ServerLevel level, BlockPos origin,
                                       BuildingType type, RandomSource rng) {
        // With no type the anchor is a bare position, so only a 1×1 ring around it is searched.
        if (type == null) return openGround(level, origin);
        BlockPos in = indoors(level, origin, type, rng);
        // Outdoors is tried only when the building has no floor or no free indoor cell.
        return in != null ? in : outdoors(level, origin, type);
    }

    /** The nearest standable, unroofed ground within a short walk of
     *  {@code near}, or null.                                             */
    public static BlockPos openGround(ServerLevel level, BlockPos near) {
        return ring(level, near, 1, 1);
    }

    /** A standable cell INSIDE the footprint, or null if there isn't one. */
    public static BlockPos indoors(ServerLevel level, BlockPos origin,
                                   BuildingType type, RandomSource rng) {
        // no floor → not enterable
        if (!BuildingGenerator.hasFloor(type)) return null;

        int[] span = BuildingGenerator.worldSpanFor(origin, type);
        List<BlockPos> free = new ArrayList<>();
        // the wall ring is 1 deep, so the room is the footprint less 1 on
        // every side
        for (int x = 1; x <= span[0] - 2; x++) {
            for (int z = 1; z <= span[1] - 2; z++) {
                BlockPos foot = origin.m_7918_(x, 1, z);
                if (level.m_46749_(foot)
                        && BuilderHelpers.canStandAt(level, foot)) free.add(foot);
            }
        }
        // A random pick among free cells, whereas ring returns the first hit in scan order.
        return free.isEmpty() ? null
                : free.get(rng.m_188503_(free.size()));
    }

    /** Standable, unroofed ground just outside a footprint, or null (logged)
     *  if none lies within {@code OUT_RING} blocks.                       */
    public static BlockPos outdoors(ServerLevel level, BlockPos origin, BuildingType type) {
        int[] span = BuildingGenerator.worldSpanFor(origin, type);
        BlockPos found = ring(level, origin, span[0], span[1]);
        if (found == null) {
            IWOMod.LOGGER.info(
                    "[Spawn] nowhere to stand within {} blocks of the {} at {}"
                            + " — a body will have to be placed on its own floor instead",
                    OUT_RING, type, origin.m_123344_());
        }
        return found;
    }

    /** First standable cell on the nearest ring around a footprint of the
     *  given span that has no roof over it. */
    private static BlockPos ring(ServerLevel level, BlockPos origin,
                                 int spanX, int spanZ) {
        BuildingAtlas atlas = BuildingAtlas.get(level);
        for (int r = 1; r <= OUT_RING; r++) {
            // The footprint grown by r on every side; only its border is tested. For a 5×5
            // footprint, r=1 checks the 24 border cells of a 7×7 square.
            for (int x = -r; x <= spanX - 1 + r; x++) {
                for (int z = -r; z <= spanZ - 1 + r; z++) {
                    if (x != -r && x != spanX - 1 + r
                            && z != -r && z != spanZ - 1 + r) continue;
                    int wx = origin.m_123341_() + x;
                    int wz = origin.m_123343_() + z;
                    // Height comes from each column's ground, not from the origin's y, so sloped
                    // ground around the building is followed.
                    BlockPos foot = new BlockPos(wx,
                            BuilderHelpers.solidGroundY(level, wx, wz) + 1, wz);
                    // cells under a roof the atlas knows of don't count
                    if (level.m_46749_(foot)
                            && BuilderHelpers.canStandAt(level, foot)
                            && atlas.roofOver(level, foot) == null) return foot;
                }
            }
        }
        // Null after all OUT_RING rings have failed.
        return null;
    }
}
