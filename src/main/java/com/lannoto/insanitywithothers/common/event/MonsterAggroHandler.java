package com.lannoto.insanitywithothers.common.event;

import com.lannoto.insanitywithothers.common.entity.Hostiles;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.core.PlayerInteractionConfig;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Every {@link Hostiles} mob — except {@link NeutralMob}s — gets a
 * {@link NearestAttackableTargetGoal net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal}
 * aimed at {@link PlayerMimic}. Captive mimics are excluded via the goal's
 * target predicate.
 */
@Mod.EventBusSubscriber(modid = "insanitywithothers")
public final class MonsterAggroHandler {

    private static final int PRIORITY = 3;
    private static final int RECHECK  = 10;

    private MonsterAggroHandler() {}

    @SubscribeEvent
    public static void onMobSpawn(EntityJoinLevelEvent event) {
        // Goals are added only in the server level.
        if (event.getLevel().m_5776_()) return;
        // The setting is read as each mob joins, so mobs already loaded are not changed when it is
        // toggled.
        if (!PlayerInteractionConfig.MONSTERS_HUNT_MIMICS.get()) return;

        if (!(event.getEntity() instanceof Mob mob)) return;
        if (!Hostiles.is(mob))        return;   // passive mobs stay passive
        if (mob instanceof NeutralMob) return;  // neutral mobs stay neutral
        // Mimics never get this goal, even if they count as hostile.
        if (mob instanceof PlayerMimic) return;

        // The targeting goal checks for a new target about every 10 ticks, needs sight of the
        // mimic but not a path to it, and skips captive mimics.
        mob.f_21346_.m_25352_(PRIORITY,
                new NearestAttackableTargetGoal<>(mob, PlayerMimic.class,
                        RECHECK, true, false,
                        living -> living instanceof PlayerMimic m && !m.isCaptive()));
    }
}
