package com.lannoto.insanitywithothers.common.entity;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * The one definition of "hostile mob" the mod uses, keyed on the {@link Enemy}
 * marker rather than on {@link net.minecraft.world.entity.monster.Monster}, which
 * leaves out several hostile kinds.
 */
public final class Hostiles {

    private Hostiles() {}

    /**
     * Is this entity one the mod should treat as hostile? A monster kind that is not
     * a calm neutral mob.
     */
    public static boolean is(Entity e) {
        // The Enemy marker is checked first. A neutral mob without it is never hostile, angry or
        // not.
        if (!isMonsterKind(e)) return false;
        // An angry neutral monster counts whatever it is targeting.
        if (e instanceof NeutralMob neutral && !neutral.m_21660_()) {
            // A neutral mob that isn't angry counts only while targeting a player or mimic.
            LivingEntity aim = e instanceof Mob mob ? mob.m_5448_() : null;
            return aim instanceof Player || aim instanceof PlayerMimic;
        }
        return true;
    }

    /**
     * Whether this thing is a monster at all, by the {@link Enemy} marker. Distinct
     * from "hostile right now" ({@link #is}).
     */
    public static boolean isMonsterKind(Entity e) {
        return e instanceof Enemy;
    }

    /** Every living hostile Mob intersecting the box. */
    public static List<Mob> in(Level level, AABB box) {
        // Only Mob entities are listed, so an Enemy that is not a Mob passes is() but never
        // appears here. Dead mobs are dropped.
        return level.m_6443_(Mob.class, box, m -> m.m_6084_() && is(m));
    }

    /** Whether any hostile sits in the box. */
    public static boolean any(Level level, AABB box) {
        // Builds the full list rather than stopping at the first match.
        return !in(level, box).isEmpty();
    }
}
