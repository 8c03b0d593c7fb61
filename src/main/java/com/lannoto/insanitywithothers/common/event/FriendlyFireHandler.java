package com.lannoto.insanitywithothers.common.event;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.GuardOrders;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Cancels friendly fire involving {@link PlayerMimic}s:
 *
 * 1. An employer accidentally hitting their own mimic.
 *
 * 2. A mimic's projectile hitting its employer, a mimic with the same
 * employer, or a mimic that is not a faction enemy.
 *
 * 3. A mimic attacking a horse ridden by another mimic that is not a
 * faction enemy.
 */
public class FriendlyFireHandler {

    /** Protects a mimic from accidental hits by its employer. */
    @SubscribeEvent
    public void onEmployerSwing(LivingAttackEvent event) {
        if (!(event.getEntity() instanceof PlayerMimic hit)) return;
        if (!(event.getSource().m_7639_() instanceof Player p)) return;
        // A mimic with no employer never matches here, so this handler never protects it.
        if (!p.m_20148_().equals(hit.getEmployerId())) return; // not the boss

        if (p.m_6047_()) return;       // sneaking = deliberate strike
        if (hit.m_5448_() == p) return;     // this IS their combat target -> real hit lands

        // A mimic on the hit list may be struck by the employer directly.
        if (GuardOrders.onHitList(hit, p.m_36316_().getName())) return;

        // Reached only for an employer hit that is not sneaking, not against the mimic's target
        // and not covered by its hit list.
        event.setCanceled(true);
    }

    /**
     * Cancels a mimic's projectile hitting its employer (unless the employer is
     * on its hit list while it is under orders), a mimic sharing the same
     * employer, or any other mimic that is not a faction enemy.
     */
    @SubscribeEvent
    public void onShotAtFriend(LivingAttackEvent event) {
        // 1. Only projectiles.
        if (!(event.getSource().m_7640_() instanceof Projectile)) return;

        Entity shooter = event.getSource().m_7639_();

        // 2. Fired by a mimic on the server.
        if (!(shooter instanceof PlayerMimic gunner)) return;
        // Faction lookups need a ServerLevel, so client-side events are left alone.
        if (!(gunner.m_9236_() instanceof ServerLevel level)) return;

        // 3. Hitting a player: only the employer is protected.
        if (event.getEntity() instanceof Player p) {
            // An employerless gunner also falls through here, so its shots at players are never
            // cancelled.
            if (!p.m_20148_().equals(gunner.getEmployerId())) return; // not the boss: allow

            // Both conditions are needed. Being on the hit list alone does not let a shot through
            // unless the mimic is under orders.
            boolean askedFor = GuardOrders.underOrders(gunner)
                    && GuardOrders.onHitList(gunner, p.m_36316_().getName());
            if (!askedFor) event.setCanceled(true);
            return;
        }

        // 4. Hitting another mimic.
        if (!(event.getEntity() instanceof PlayerMimic victim)) return;
        if (gunner == victim) return;

        UUID boss = gunner.getEmployerId();
        // The null check keeps two employerless mimics from counting as colleagues. They go on to
        // the faction check instead.
        if (boss != null && boss.equals(victim.getEmployerId())) {
            // Same employer: never hurt each other.
            event.setCanceled(true);
            return;
        }

        // Mimics with different employers may only shoot each other when their factions are
        // enemies.
        if (FactionManager.get(level).areEnemies(gunner.m_20148_(), victim.m_20148_())) return;
        event.setCanceled(true);
    }

    /** Cancels a mimic attacking a horse ridden by a mimic that is not its faction enemy. */
    @SubscribeEvent
    public void onAttack(LivingAttackEvent event) {
        if (!(event.getEntity() instanceof AbstractHorse horse)) return;
        if (!(horse.m_9236_() instanceof ServerLevel level)) return;

        // There is no Projectile check here, so melee and ranged attacks on the mount are both
        // covered.
        Entity direct = event.getSource().m_7639_();
        if (!(direct instanceof PlayerMimic shooter)) return;

        PlayerMimic friend = riderOrOwner(horse);
        if (friend == null) return; // no mimic rider
        if (friend == shooter) return;

        // Faction enemies may attack each other's mounts.
        if (FactionManager.get(level).areEnemies(shooter.m_20148_(), friend.m_20148_()))
            return;

        event.setCanceled(true);
    }

    /** The first {@link PlayerMimic} riding this horse, or {@code null}. */
    private static PlayerMimic riderOrOwner(AbstractHorse horse) {
        // Only the first mimic passenger counts; other passengers are ignored.
        for (Entity passenger : horse.m_20197_()) {
            if (passenger instanceof PlayerMimic pm) return pm;
        }
        return null;
    }

    /**
     * Whether {@code candidate} is a horse ridden by {@code viewer} itself or
     * by a mimic that is not {@code viewer}'s faction enemy.
     */
    public static boolean isFriendlyMount(PlayerMimic viewer, LivingEntity candidate) {
        if (!(candidate instanceof AbstractHorse horse)) return false;
        if (!(horse.m_9236_() instanceof ServerLevel level)) return false;

        PlayerMimic rider = riderOrOwner(horse);
        if (rider == null) return false; // no mimic rider
        // A viewer's own mount is friendly without consulting factions.
        return rider == viewer || !FactionManager.get(level).areEnemies(viewer.m_20148_(), rider.m_20148_());
    }
}
