package com.lannoto.insanitywithothers.common.entity;

import com.lannoto.insanitywithothers.common.entity.social.Towns;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Hands off animals that are plainly someone's property: named, leashed, owned or
 * tamed animals, animals penned by a player mimic, animals in a town pen, and
 * animals in a small enclosure. The ownership check is instant; the enclosure check
 * is cached per-animal so the flood fill only runs once per animal per 30 seconds.
 */
public final class AnimalProtection {
    private AnimalProtection() {}

    /**
     * Blocks of x or z distance from the start at which the fill counts as open ground. Height
     * change never counts.
     */
    private static final int OPEN_GROUND = 12;
    /**
     * On flat open ground the fill reaches distance 12 within about 313 polls, the radius-12
     * diamond, well inside this cap. Only a large winding area hits the cap and reads as enclosed.
     */
    private static final int MAX_CELLS = 900;
    private static final long CACHE_TICKS = 600; // 30s

    /** Explicitly owned or tamed — anyone's pet or property, full stop. */
    public static boolean ownedByPlayer(LivingEntity e) {
        if (e.m_8077_()) return true;
        if (e instanceof Mob mob && mob.m_21523_()) return true;
        if (e instanceof OwnableEntity owned && owned.m_21805_() != null) return true;
        return e instanceof AbstractHorse horse && horse.m_30614_();
    }

    /**
     * Whether an NPC should leave this animal alone RIGHT NOW. Owner protection comes
     * first and holds even while raiding; the pen and enclosure checks underneath
     * do not apply when raiding.
     */
    public static boolean isProtected(ServerLevel level, LivingEntity e,
            boolean raiding, int[] floodBudget) {
        if (ownedByPlayer(e)) return true;
        if (raiding) return false;
        if (e instanceof Animal animal && PlayerMimic.isPennedByAnyMimic(level, animal)) return true;
        if (Towns.inTownPen(level, e.m_20182_())) return true;
        return enclosed(level, e, floodBudget);
    }

    // ===== pen detection =====

    private static final java.util.Map<java.util.UUID, long[]> CACHE = new java.util.HashMap<>();

    private static boolean enclosed(ServerLevel level, LivingEntity e, int[] floodBudget) {
        long now = level.m_46467_();
        long[] hit = CACHE.get(e.m_20148_());
        if (hit != null && now - hit[0] < CACHE_TICKS) return hit[1] == 1L;
        // Per-call cap on fresh flood fills. Past the budget, assume guarded
        // without caching, so it's simply retried later.
        if (floodBudget[0] <= 0) return true;
        floodBudget[0]--;
        // Prune expired entries once the cache grows.
        if (CACHE.size() > 1024) {
            // Only entries past CACHE_TICKS are removed, so the map can stay above 1024 while
            // entries are fresh.
            CACHE.entrySet().removeIf(x -> now - x.getValue()[0] >= CACHE_TICKS);
        }
        boolean result = !reachesOpenGround(level, e.m_20183_());
        CACHE.put(e.m_20148_(), new long[] { now, result ? 1L : 0L });
        return result;
    }

    private static boolean reachesOpenGround(ServerLevel level, BlockPos start) {
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        HashSet<Long> seen = new HashSet<>();
        queue.add(start);
        // Keys are packed positions. stepInto() can shift height, so one column can be seen at
        // several y levels.
        seen.add(start.m_121878_());
        int processed = 0;
        // Post-increment compares before counting, so at most MAX_CELLS cells are polled.
        while (!queue.isEmpty() && processed++ < MAX_CELLS) {
            BlockPos c = queue.poll();
            if (Math.abs(c.m_123341_() - start.m_123341_()) >= OPEN_GROUND
                    || Math.abs(c.m_123343_() - start.m_123343_()) >= OPEN_GROUND) {
                return true; // the animal can wander a real distance laterally
            }
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos next = stepInto(level, c.m_121945_(d));
                if (next != null && seen.add(next.m_121878_())) queue.add(next);
            }
        }
        return false; // pocket closed or search budget spent
    }

    /**
     * The surface a body could stand at entering the side cell {@code at}, or null
     * if the way is blocked. Handles ground stepping down up to three blocks,
     * standing in open space, and stepping up one block.
     */
    private static BlockPos stepInto(ServerLevel level, BlockPos at) {
        // Unloaded neighbours block the fill, which pushes results near unloaded chunks toward
        // enclosed.
        if (!level.m_46749_(at)) return null; // unloaded chunk counts as blocked
        if (passable(level, at)) {
            BlockPos p = at;
            // Checks up to four cells below and lands on the first solid one, allowing a drop of
            // up to three blocks. Four open cells below make a drop that blocks the way.
            for (int down = 0; down <= 3; down++) {
                if (!passable(level, p.m_7495_())) return p;
                p = p.m_7495_();
            }
            return null;
        }
        BlockState st = level.m_8055_(at);
        if (st.m_60734_() instanceof DoorBlock) return null; // a closed door is a wall
        // Anything whose collision reaches above one block cannot be stepped onto.
        if (st.m_60812_(level, at).m_83297_(Direction.Axis.Y) > 1.0) return null;
        BlockPos up = at.m_7494_();
        // Only the single cell above the obstacle is checked for headroom.
        return passable(level, up) ? up : null;
    }

    /** Open doors let animals through — an open gate is not a wall. */
    private static boolean passable(ServerLevel level, BlockPos p) {
        BlockState st = level.m_8055_(p);
        if (st.m_60734_() instanceof DoorBlock) {
            // Doors are judged by this state property rather than by collision shape, so a closed
            // door is impassable and an open one passable.
            return st.m_61143_(DoorBlock.f_52727_);
        }
        return st.m_60812_(level, p).m_83281_();
    }
}
