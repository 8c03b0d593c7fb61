package com.lannoto.insanitywithothers.common.compat;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Gives compat mobs with a hunting stance a goal to target the mimics that stance hunts,
 * and calls mobs off mimics their stance does not hunt.
 */
@Mod.EventBusSubscriber(modid = "insanitywithothers")
public final class CompatFactionHandler {

    private static final float SEEK_RANGE = 16.0F;

    private CompatFactionHandler() {}

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent e) {
        if (e.getLevel().f_46443_) return;
        // Returns early when no stances are registered, before any per-mob lookup.
        if (!ModCompat.anyStances()) return;

        if (!(e.getEntity() instanceof Mob mob)) return;
        ModCompat.Stance s = ModCompat.stanceOf(mob);
        // Unregistered and neutral mobs get no goal. The goal's filter checks liveness and hunts()
        // again on every search, so a mimic that becomes captive or downed stops qualifying.
        if (s == null || s == ModCompat.Stance.NEUTRAL) return;

        // A hunting stance targets the living mimics it hunts.
        mob.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(mob, PlayerMimic.class, 10, true, false,
                e2 -> e2 instanceof PlayerMimic m && m.m_6084_() && hunts(s, m)));
    }

    /**
     * Cancels a mob targeting a mimic unless its stance hunts that mimic or the mimic hurt it last.
     */
    @SubscribeEvent
    public static void onChangeTarget(LivingChangeTargetEvent e) {
        if (!ModCompat.anyStances()) return;
        if (!(e.getNewTarget() instanceof PlayerMimic m)) return;

        ModCompat.Stance s = ModCompat.stanceOf(e.getEntity());
        if (s == null) return;

        // A neutral mob never passes here. A hunter whose stance does not hunt this mimic falls
        // through to the revenge check.
        if (s != ModCompat.Stance.NEUTRAL && hunts(s, m)) return; // its stance hunts this mimic
        if (e.getEntity().m_21188_() == m) return; // the mimic hurt it, so the fight is its own

        // Cancelling drops only this target change, not the mob's later choices.
        e.setCanceled(true);

        // Logged once per mob.
        if (CALLED_OFF.put(e.getEntity(), Boolean.TRUE) == null) {
            // The line is logged only when put() returns null, meaning the first call-off for this
            // mob. Weak keys let unloaded mobs leave the map, and the synchronized wrapper guards
            // the shared map.
            IWOMod.LOGGER.info("[Compat] called {} off {} — its stance does not hunt it and it was never hurt by it (alerted by another fight, most likely)",
                    net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES
                            .getKey(e.getEntity().m_6095_()), m.getLogName());
        }
    }

    /** One log line per mob, for as long as the mob is loaded. */
    private static final java.util.Map<net.minecraft.world.entity.Entity, Boolean> CALLED_OFF =
            java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

    /**
     * Whether a mob of this stance should hunt this mimic at all.
     */
    private static boolean hunts(ModCompat.Stance s, PlayerMimic m) {
        // Captive or downed mimics are never hunted.
        if (m.isCaptive() || m.isDowned()) return false;
        return m.isHuntedByStance(s);
    }

    /**
     * How far a hunter looks for its quarry.
     */
    public static float seekRange() {
        // SEEK_RANGE is read only through this method.
        return SEEK_RANGE;
    }
}
