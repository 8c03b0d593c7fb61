package com.lannoto.insanitywithothers.common.entity.building;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Builds a {@link HouseDesign} for a resident, seeded from its UUID and the house tier, and shaped by
 * its role, its biome and whether it already has a bed.
 */
public final class HousePlans {
    private HousePlans() {}

    public static HouseDesign designFor(PlayerMimic npc, HouseTier tier, BuildMaterials palette, int scale, boolean cave, Rotation caveRot) {
        return designFor(npc, tier, palette, scale, cave, caveRot, null);
    }

    /** Same, with an optional roof style forced on the design. */
    public static HouseDesign designFor(PlayerMimic npc, HouseTier tier, BuildMaterials palette, int scale, boolean cave, Rotation caveRot,
                                        HouseDesign.RoofStyle forcedRoof) {
        // The same UUID and tier always give the same design. For example, most-significant bits
        // of 2 and tier level 3 give the seed 65.
        RandomSource designRng = RandomSource.m_216335_(npc.m_20148_().getMostSignificantBits() * 31L + tier.level);
        HouseDesign design = new HouseDesign(designRng, tier, palette, npc.getRole(), scale,
                BuildMaterials.isDesertBiome(npc), BuildMaterials.isForestBiome(npc),
                BuildMaterials.isColdBiome(npc), BuildMaterials.isSwampBiome(npc) || BuildMaterials.isJungleBiome(npc),
                !npc.hasBed(), cave, caveRot, forcedRoof);
        // Outside caves, seat the design on the local ground height.
        if (!cave && npc.m_9236_() instanceof ServerLevel sl) {
            // One below the top of the motion-blocking, non-leaf column, so leaves never raise the
            // house.
            design.withGround((x, z) -> sl.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, 0, z)).m_123342_() - 1);
        }
        return design;
    }
}
