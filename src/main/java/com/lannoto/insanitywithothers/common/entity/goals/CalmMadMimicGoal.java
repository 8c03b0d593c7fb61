package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;

import java.util.EnumSet;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.AABB;

/**
 * Calms a nearby mimic that has gone mad: walk up, slap them, and repeat
 * until their sanity is back above {@link #CALMED_AT}. Each slap restores
 * some of the patient's sanity via {@link PlayerMimic#wakeFromMadness}. Only
 * mimics with a madness target, or that have been raving for a while, are
 * picked.
 */
public class CalmMadMimicGoal extends Goal {

    private final PlayerMimic npc;

    private static final double SEARCH_RADIUS = 16.0;
    // How long a mimic has to be raving before anyone steps in, unless it
    // has a madness target.
    private static final int RAVING_TICKS = 400;
    // Minimum sanity of the mimic doing the calming.
    private static final float SANE_ENOUGH = 45f;
    // Patient sanity at which it counts as calmed.
    private static final float CALMED_AT = 35f;
    // Damage dealt per slap.
    private static final float SLAP_DAMAGE = 0.5f;
    // Sanity restored to the patient per slap.
    private static final float SLAP_SANITY = 12f;
    // Ticks between slaps.
    private static final int SLAP_COOLDOWN = 30;
    private static final float TOO_HURT = 0.35f; // below this HP fraction, leave the patient alone
    private PlayerMimic patient;
    private int slapTimer;

    public CalmMadMimicGoal(PlayerMimic npc) {
        this.npc = npc;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return false;
        // The calmer needs 45 or more, while a patient must be below 35. No mimic can be both at
        // once.
        if (npc.getSanity() < SANE_ENOUGH) return false; // can't calm anyone while coming apart itself
        if (npc.isRestingInBed() || npc.isCaptive()) return false; // not while in bed or held captive
        this.patient = findRavingFriend(level);
        return patient != null;
    }

    @Override
    public boolean m_8045_() {
        if (patient == null || !patient.m_6084_()) return false;
        if (npc.getSanity() < SANE_ENOUGH) return false;
        if (patient.getSanity() >= CALMED_AT) return false; // calmed down, by us or otherwise
        // Health fraction: with 20 max health, slapping stops once health drops below 7.
        if (patient.m_21223_() / patient.m_21233_() < TOO_HURT) return false; // too hurt to keep slapping
        // A patient is found within a 16-block box, but is followed out to 32 blocks (squared
        // 1024) before the goal gives up.
        return npc.m_20280_(patient) < 32 * 32f;
    }

    @Override
    public void m_8056_() {
        slapTimer = 0;
    }

    @Override
    public void m_8041_() {
        npc.m_21573_().m_26573_();
        patient = null;
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level) || patient == null) return;
        npc.m_21563_().m_24946_(patient.m_20185_(), patient.m_20188_(), patient.m_20189_());
        // Close to within 2 blocks before slapping
        if (npc.m_20280_(patient) > 2 * 2f) {
            npc.m_21573_().m_5624_(patient, 1.15);
            return;
        }
        npc.m_21573_().m_26573_();
        // The first slap comes 30 ticks after reaching range. Moving out of range pauses the count
        // without resetting it.
        if (++slapTimer < SLAP_COOLDOWN) return;
        slapTimer = 0;
        slap(level);
    }

    private void slap(ServerLevel level) {
        npc.m_6674_(InteractionHand.MAIN_HAND);
        // Each slap deals 0.5 damage, so repeated slaps can push the patient under TOO_HURT and
        // end the goal.
        patient.m_6469_(npc.m_269291_().m_269333_(npc), SLAP_DAMAGE);
        level.m_5594_(null, patient.m_20183_(), SoundEvents.f_12318_, SoundSource.NEUTRAL, 0.7f, 1.3f);
        patient.wakeFromMadness(SLAP_SANITY);
        // The line is spoken only when the random check passes, not on every slap.
        if (npc.m_217043_().m_188499_()) {
            npc.speak(Component.m_237115_("speech.insanitywithothers.calmmadmimicgoal.0"));
        }
    }

    /** The nearest other living PlayerMimic below {@link #CALMED_AT} sanity,
     *  not too hurt and not an enemy, that either has a madness target or
     *  has been raving for at least {@link #RAVING_TICKS}. */
    private PlayerMimic findRavingFriend(ServerLevel level) {
        AABB box = npc.m_20191_().m_82400_(SEARCH_RADIUS);
        FactionManager mgr = FactionManager.get(level);
        PlayerMimic nearest = null;
        double bestDist = Double.MAX_VALUE;
        // The calmer itself and dead mimics are filtered out by the query predicate.
        for (PlayerMimic m : level.m_6443_(PlayerMimic.class, box, e -> e != npc && e.m_6084_())) {
            if (m.getSanity() >= CALMED_AT) continue; // sane enough already
            if (m.m_21223_() / m.m_21233_() < TOO_HURT) continue; // too hurt to slap
            if (mgr.areEnemies(npc.m_20148_(), m.m_20148_())) continue; // enemies are left alone
            boolean agreedVictim = m.getMadnessTarget() != null;
            boolean chronicRaver = m.getCrazyTicks() >= RAVING_TICKS;
            // Needs either a madness target, or at least 400 raving ticks (20 seconds).
            if (!agreedVictim && !chronicRaver) continue;
            double dist = npc.m_20280_(m);
            if (dist < bestDist) { bestDist = dist; nearest = m; }
        }
        return nearest;
    }
}
