package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.RescueSession;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Walks a mimic to the player it was rallied to help while
 * {@link com.lannoto.insanitywithothers.common.entity.social.RescueSession} marks that player as
 * helped, and keeps it standing with them. A mimic that has been sent home walks back to its
 * faction's claim instead.
 */
public class RescueGoal extends Goal {
    private final PlayerMimic npc;

    /** Walking to the player, standing with them, walking home, finished. */
    private enum Phase { TRAVEL, HOLD, WITHDRAW, DONE }
    /**
     * Not reset when the goal stops, so a restart for the same player picks up in HOLD.
     */
    private Phase phase = Phase.TRAVEL;

    /**
     * The player this goal was started for, kept so a later start can tell whether it is still the
     * same one.
     */
    private java.util.UUID helping = null;
    /** The player whose march was given up on, skipped while they are still marked as helped. */
    private UUID gaveUpOn = null;
    /** The helped player's last known position. */
    private BlockPos post = null;
    /** Ticks spent walking in the current phase. */
    private int ticks = 0;
    /**
     * Counts ticks in HOLD; a line is spoken every 200. Reset on each start.
     */
    private int talked = 0;

    /**
     * Compared with a squared block distance, so within 8 blocks in any direction counts as
     * reached.
     */
    private static final double POST_RANGE_SQ = 8.0 * 8.0;
    /** How long the walk to someone's side may take before giving up on them. */
    private static final int TRAVEL_PATIENCE = 30 * 60;

    /** How long the walk home may take, the same bound and for the same reason as the walk to the fight. */
    private static final int WITHDRAW_PATIENCE = 40 * 60;

    public RescueGoal(PlayerMimic npc) {
        this.npc = npc;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (npc.isCaptive() || npc.isDowned()) return false;
        // Going home takes precedence over helping anyone.
        if (npc.isGoingHome()) return true;
        UUID who = npc.getRescuing();
        if (who == null) return false;
        if (gaveUpOn != null && !RescueSession.isHelped(gaveUpOn)) gaveUpOn = null;
        return RescueSession.isHelped(who) && !who.equals(gaveUpOn);
    }

    @Override
    public boolean m_8045_() {
        if (phase == Phase.DONE) return false;
        // The walk home runs until it finishes on its own.
        if (phase == Phase.WITHDRAW) return true;
        return npc.getRescuing() != null && RescueSession.isHelped(npc.getRescuing());
    }

    @Override
    public void m_8056_() {
        // Reset on every start, so TRAVEL_PATIENCE (1800 ticks) and WITHDRAW_PATIENCE (2400) count
        // from the latest start.
        ticks = 0;
        talked = 0;
        if (npc.isGoingHome()) {
            phase = Phase.WITHDRAW;
            npc.setRescuingNow(false);
            return;
        }
        UUID was = helping;
        // Past the going-home check, the start check only passes with a non-null target, so
        // helping is non-null below.
        helping = npc.getRescuing();
        npc.setRescuingNow(true);
        // Same player, already standing with them: keep holding.
        if (phase == Phase.HOLD && helping.equals(was)) return;
        phase = Phase.TRAVEL;
        // Logged only when the player changes, not on each restart.
        if (!helping.equals(was) && npc.m_9236_() instanceof ServerLevel level) {
            IWOMod.LOGGER.info("[Rescue] {} is marching to help {}", npc.getBaseName(), nameOf(level, helping));
        }
    }

    @Override
    public void m_8041_() {
        npc.m_21573_().m_26573_();
        // The rescuing flag is kept when the goal stops with a target still set.
        if (npc.getRescuing() == null) npc.setRescuingNow(false);
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return;

        if (phase == Phase.WITHDRAW) { tickWithdraw(level); return; }

        ServerPlayer who = level.m_7654_().m_6846_().m_11259_(helping);
        if (who == null || who.m_284548_() != level) {
            // They have gone where we cannot follow them (another dimension, offline).
            phase = Phase.DONE;
            return;
        }
        // Refreshed every tick, so the walk follows the player as they move.
        post = who.m_20183_();
        double d2 = npc.m_20183_().m_123331_(post);

        switch (phase) {
            case TRAVEL -> {
                if (d2 <= POST_RANGE_SQ) {
                    phase = Phase.HOLD;
                    IWOMod.LOGGER.info("[Rescue] {} has reached {} \u2014 standing with them", npc.getBaseName(), who.m_7755_().getString());
                    npc.speak(Component.m_237115_("speech.insanitywithothers.rescuegoal.arrived"));
                    return;
                }
                // Counted before the patience check, so "coming" is said on the first tick only.
                if (++ticks == 1) npc.speak(Component.m_237115_("speech.insanitywithothers.rescuegoal.coming"));
                // The way is blocked or too long: give up rather than try forever.
                if (ticks > TRAVEL_PATIENCE) {
                    IWOMod.LOGGER.info("[Rescue] {} could not reach {} \u2014 giving up on the march", npc.getBaseName(), who.m_7755_().getString());
                    gaveUpOn = helping;
                    phase = Phase.DONE;
                    return;
                }
                // Only (re)path when no path is in progress, so the navigator is not reset every tick.
                if (!npc.m_21573_().m_26572_()) {
                    npc.m_21573_().m_26519_(post.m_123341_() + 0.5, post.m_123342_(), post.m_123343_() + 0.5, 1.25);
                }
            }
            case HOLD -> {
                // Follow if they move too far away, otherwise stand still and watch them.
                if (d2 > POST_RANGE_SQ) {
                    if (!npc.m_21573_().m_26572_()) {
                        npc.m_21573_().m_26519_(post.m_123341_() + 0.5, post.m_123342_(), post.m_123343_() + 0.5, 1.2);
                    }
                } else {
                    npc.m_21573_().m_26573_();
                    npc.m_21563_().m_24946_(who.m_20185_(), who.m_20188_(), who.m_20189_());
                }
                if (++talked % 200 == 0) npc.speak(Component.m_237115_("speech.insanitywithothers.rescuegoal.holding"));
            }
            default -> {}
        }
    }

    /**
     * Walk home to the faction's claim centre. Finishes on arrival, when there is no home to go to,
     * or after {@link #WITHDRAW_PATIENCE} ticks.
     */
    private void tickWithdraw(ServerLevel level) {
        // Called with 60 on every tick of the walk, not once.
        npc.standDownFor(60);
        Faction mine = FactionManager.get(level).getFactionOf(npc.m_20148_());
        BlockPos home = mine == null ? null : mine.claimCenter();
        // No faction or no claim centre counts as arriving, and clears going home too.
        if (home == null || npc.m_20183_().m_123314_(home, 8.0)) {
            IWOMod.LOGGER.info("[Rescue] {} made it home", npc.getBaseName());
            npc.clearGoingHome();
            phase = Phase.DONE;
            return;
        }
        if (++ticks > WITHDRAW_PATIENCE) {
            IWOMod.LOGGER.info("[Rescue] {} gave up on the walk home \u2014 standing down where it is", npc.getBaseName());
            npc.clearGoingHome();
            phase = Phase.DONE;
            return;
        }
        if (npc.m_21573_().m_26571_()) {
            npc.m_21573_().m_26519_(home.m_123341_() + 0.5, home.m_123342_(), home.m_123343_() + 0.5, 1.25);
        }
    }

    private String nameOf(ServerLevel level, UUID player) {
        ServerPlayer p = level.m_7654_().m_6846_().m_11259_(player);
        return p == null ? "someone" : p.m_7755_().getString();
    }
}
