package com.lannoto.insanitywithothers.common.entity;

import com.lannoto.insanitywithothers.common.compat.ItemHandlerContainer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Resolves a block position to its logical container, treating a double chest as
 * the single merged inventory it is in-game rather than one 27-slot half. Other
 * block entities are used directly when they are a {@link Container}, otherwise
 * wrapped through {@link ItemHandlerContainer}.
 */
public final class Containers {

    private Containers() {}

    public static Container at(Level level, BlockPos pos) {
        // A null position yields null rather than an exception.
        if (pos == null) return null;
        // The merged double is authoritative when there is a chest here; only when the
        // chest yields no container does it fall through to the block entity.
        BlockState state = level.m_8055_(pos);
        if (state.m_60734_() instanceof ChestBlock chest) {
            Container merged = ChestBlock.m_51511_(
                chest, state, level, pos, false);
            // A chest that yields no container falls through to its own block entity.
            if (merged != null) return merged;
        }
        BlockEntity be = level.m_7702_(pos);
        if (be == null) return null;
        if (be instanceof Container c) return c;
        return ItemHandlerContainer.of(be);
    }

    public static boolean present(Level level, BlockPos pos) {
        // Uses the same resolution as at(), so anything at() can wrap counts as present.
        return at(level, pos) != null;
    }
}
