package com.lannoto.insanitywithothers.common.entity.social;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * a player's home is their bed (or respawn anchor). if none is set, it lies in
 * another dimension, or the block is no longer there, there is no home and no
 * last-known position stands in for it.
 */
public final class PlayerHome {
    private PlayerHome() {}

    public enum Refusal {
        NO_BED("they have never slept anywhere — no bed, no base"),
        OTHER_WORLD("their bed is in another dimension"),
        BED_GONE("the bed they set is not there any more");
        public final String why;
        Refusal(String why) { this.why = why; }
    }

    /** their bed, or null if none that is really there. */
    public static BlockPos of(ServerLevel level, ServerPlayer player) {
        // refuse() passes only when the bed is set, in this level and still standing, so null here
        // always matches one Refusal.
        return refuse(level, player) == null ? player.m_8961_() : null;
    }

    /** why there is no home to go to, or null where there is one. */
    public static Refusal refuse(ServerLevel level, ServerPlayer player) {
        if (player == null) return Refusal.NO_BED;
        BlockPos bed = player.m_8961_();
        if (bed == null) return Refusal.NO_BED;
        // a bed set in another dimension is refused even if a matching block stands at the same
        // coordinates here.
        if (player.m_8963_() != level.m_46472_()) return Refusal.OTHER_WORLD;
        BlockState state = level.m_8055_(bed);
        // the block tag or the one other block is accepted; anything else at the spot, air
        // included, is BED_GONE.
        if (!state.m_204336_(BlockTags.f_13038_) && !state.m_60713_(Blocks.f_50724_)) return Refusal.BED_GONE;
        return null;
    }
}
