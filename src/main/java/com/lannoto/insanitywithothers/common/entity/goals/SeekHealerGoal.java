package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.Approach;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.Medicine;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;

/**
 * A badly hurt mimic walks to its faction's infirmary and waits there to be seen. If nobody has patched
 * it up within WAIT_LIMIT ticks, it helps itself to a potion (or an apple) from the infirmary chest.
 */
public class SeekHealerGoal extends Goal {

    /**
     * DONE makes the continue check fail, so each tick path ends the visit by setting it.
     */
    private enum Step { TRAVEL, WAITING, DONE }

    /** Arrived: this close to the ward is "in the ward". */
    private static final double AT_WARD = 3.0;
    /** Ticks waiting at the ward before the mimic helps itself from the medicine shelf. */
    private static final int WAIT_LIMIT = 500;
    /** Ticks allowed on the road before the mimic gives up on the trip. */
    private static final int LEG_LIMIT = 900;
    /**
     * These cooldowns are counted down once per start-check call. A mimic still badly hurt when
     * the visit ends gets the longer one.
     */
    private static final int COOLDOWN_AFTER = 300;
    private static final int COOLDOWN_AFTER_FAILED_VISIT = 1200;

    /** Don't set off while something hostile that is after the mimic is within this many blocks. */
    private static final double STILL_FIGHTING = 16;

    /** Ticks before the same refusal is logged again. */
    private static final int GRIPE_EVERY = 1200;

    /** Ticks between status log lines while a visit is running. */
    private static final int HEARTBEAT = 60;

    private final Approach walk = new Approach();
    private Step step = Step.DONE;
    private BlockPos ward = null;
    private int legTicks = 0;
    private int waited = 0;
    private int cooldown = 0;
    private int beat = 0;

    // log dedup: repeat the same refusal only every GRIPE_EVERY ticks
    private String lastGripe = null;
    /**
     * A start of MIN/2 lets clock − lastGripeAt stay positive without overflow, so the first gripe
     * always logs. With Long.MIN_VALUE the difference would wrap negative.
     */
    private long lastGripeAt = Long.MIN_VALUE / 2;

    private final PlayerMimic npc;

    public SeekHealerGoal(PlayerMimic npc) {
        this.npc = npc;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    /** Logs why the mimic is not going for treatment, deduplicated per reason. */
    private void gripe(String why) {
        long clock = npc.m_9236_().m_46467_();
        // Only a repeat of the same reason is held back. A different reason logs at once and
        // restarts the window.
        if (why.equals(lastGripe) && clock - lastGripeAt < GRIPE_EVERY) return;
        lastGripe = why;
        lastGripeAt = clock;
        IWOMod.LOGGER.info("[Infirmary] {} is not going for treatment: {}", npc.getLogName(), why);
    }

    @Override
    public boolean m_8036_() {
        if (cooldown > 0) { cooldown--; return false; }   // silent while cooling down
        if (!(npc.m_9236_() instanceof ServerLevel level)) return false;
        if (!Medicine.badlyHurt(npc)) return false;       // not hurt enough — the common case, cheap and silent
        if (npc.isCaptive() || npc.isHired()) { gripe("it is not its own master"); return false; }
        if (npc.m_5803_() || npc.isRestingInBed()) { gripe("it is asleep"); return false; }
        if (npc.m_5448_() != null) { gripe("it is still fighting — it should be drinking what the healer gave it"); return false; }
        // don't leave while something hostile nearby is after us
        if (enemyNear(level)) { gripe("the fight is not over yet — something hostile is still within 16 blocks"); return false; }
        // The cheap checks above run first. The faction and infirmary lookups happen only for a
        // badly hurt, free, awake mimic out of combat.
        Faction f = FactionManager.get(level).getFactionOf(npc.m_20148_());
        if (f == null) { gripe("it belongs to no faction, so it has no infirmary"); return false; }
        ward = Medicine.infirmary(level, f);
        if (ward == null) { gripe("its faction has no ALCHEMIST building to go to"); return false; }
        // a healer doesn't queue at her own ward
        if (npc.getRole() == MimicRole.HEALER && npc.m_20183_().m_123314_(ward, AT_WARD)) {
            gripe("it IS the healer and it is already standing in its own ward");
            return false;
        }
        // Visit state is reset here because the start hook only clears legTicks.
        step = Step.TRAVEL;
        legTicks = 0;
        waited = 0;
        walk.reset();
        IWOMod.LOGGER.info("[Infirmary] {} is badly hurt ({} of {} hp) and is making for the infirmary at {} — {} blocks",
                npc.getLogName(), (int) npc.m_21223_(), (int) npc.m_21233_(),
                ward.m_123344_(), (int) Math.sqrt(npc.m_20183_().m_123331_(ward)));
        npc.speak(Component.m_237115_("speech.insanitywithothers.healer.seeking"));
        return true;
    }

    @Override
    public boolean m_8045_() {
        if (step == Step.DONE || ward == null) return false;
        if (npc.isCaptive()) return false;
        if (!(npc.m_9236_() instanceof ServerLevel level)) return false;
        if (npc.m_5448_() != null) {
            IWOMod.LOGGER.info("[Infirmary] {} was caught on the way to the infirmary — the trip is off", npc.getLogName());
            return false;
        }
        if (!Medicine.worthTreating(npc)) {
            IWOMod.LOGGER.info("[Infirmary] {} has been patched up ({} of {} hp) — it can go back to work",
                    npc.getLogName(), (int) npc.m_21223_(), (int) npc.m_21233_());
            return false;
        }
        return true;
    }

    @Override
    public void m_8056_() { legTicks = 0; }

    @Override
    public void m_8041_() {
        npc.m_21573_().m_26573_();
        walk.reset();
        // Leaving still badly hurt (gave up, no medicine, caught) waits 1200 calls. Otherwise 300.
        cooldown = Medicine.badlyHurt(npc) ? COOLDOWN_AFTER_FAILED_VISIT : COOLDOWN_AFTER;
        step = Step.DONE;
        ward = null;
    }

    @Override
    public void m_8037_() {
        // Without a ward the visit is marked DONE and ends at the next continue check.
        if (!(npc.m_9236_() instanceof ServerLevel level) || ward == null) { step = Step.DONE; return; }
        heartbeat();
        switch (step) {
            case TRAVEL -> tickTravel(level);
            case WAITING -> tickWaiting(level);
            case DONE -> { }
        }
    }

    /** The visit's status line — step, progress and hp — every {@link #HEARTBEAT} ticks.
     *  Rides on tick() so it logs only while the visit is running. */
    private void heartbeat() {
        // The beat counter is never reset, so a visit's first status line can come before 60
        // ticks.
        if (++beat % HEARTBEAT != 0) return;
        String where = switch (step) {
            case TRAVEL -> (int) Math.sqrt(npc.m_20183_().m_123331_(ward)) + " blocks to the ward";
            case WAITING -> "at the ward, waiting to be seen — " + (WAIT_LIMIT - waited) / 20 + "s before it helps itself";
            default -> "";
        };
        IWOMod.LOGGER.info("[Infirmary] {} — {} — {} ({} of {} hp)",
                npc.getLogName(), step, where, (int) npc.m_21223_(), (int) npc.m_21233_());
    }

    private void tickTravel(ServerLevel level) {
        if (npc.m_20183_().m_123314_(ward, AT_WARD)) {        // in the ward, by distance
            npc.m_21573_().m_26573_();
            walk.reset();
            waited = 0;
            step = Step.WAITING;
            IWOMod.LOGGER.info("[Infirmary] {} has reached the infirmary and is waiting to be seen", npc.getLogName());
            return;
        }
        walk.to(level, npc, ward, 1.0, AT_WARD);
        // legTicks counts only travel ticks; waiting at the ward has its own limit.
        if (walk.gaveUp() || ++legTicks > LEG_LIMIT) {
            IWOMod.LOGGER.info("[Infirmary] {} could not reach the infirmary — giving up on treatment", npc.getLogName());
            step = Step.DONE;
        }
    }

    /** At the ward: stand still, face the ward and wait to be seen. After WAIT_LIMIT ticks the mimic
     *  takes a potion (or, failing that, an apple) from the infirmary chest and heals itself. */
    private void tickWaiting(ServerLevel level) {
        // Navigation is stopped every tick so nothing nudges the mimic off its spot while it
        // waits.
        npc.m_21573_().m_26573_();
        npc.m_21563_().m_24946_(ward.m_123341_() + 0.5, ward.m_123342_() + 1.0, ward.m_123343_() + 0.5);

        // WAIT_LIMIT is 500 ticks, 25 s at 20 ticks per second.
        if (++waited < WAIT_LIMIT) return;      // waiting to be seen

        // self-serve: a potion first, an apple if there is none
        Faction f = FactionManager.get(level).getFactionOf(npc.m_20148_());
        BlockPos shelf = Medicine.infirmaryChest(level, f);
        ItemStack med = shelf == null ? ItemStack.f_41583_ : Medicine.drawPotion(level, shelf);
        // An apple is tried only when a chest exists and no potion came out of it.
        if (med.m_41619_() && shelf != null) med = Medicine.drawApple(level, shelf);

        if (med.m_41619_()) {
            IWOMod.LOGGER.info("[Infirmary] {} waited {}s and the medicine shelf is empty — no healer and no medicine",
                    npc.getLogName(), WAIT_LIMIT / 20);
            npc.speak(Component.m_237115_("speech.insanitywithothers.healer.no_help"));
            // The mimic is still badly hurt here, so the longer cooldown applies.
            step = Step.DONE;
            return;
        }

        float before = npc.m_21223_();
        npc.m_5634_(Medicine.healFrom(med));
        level.m_8767_(ParticleTypes.f_123750_, npc.m_20185_(), npc.m_20188_() + 0.2, npc.m_20189_(),
                5, 0.35, 0.35, 0.35, 0.0);
        level.m_5594_(null, npc.m_20183_(), SoundEvents.f_11911_, SoundSource.NEUTRAL, 0.7F, 1.0F);
        npc.speak(Component.m_237115_("speech.insanitywithothers.healer.self_serve"));
        IWOMod.LOGGER.info("[Infirmary] {} gave up waiting and helped itself to {} — {} → {} of {} hp",
                npc.getLogName(), med.m_41786_().getString(),
                (int) before, (int) npc.m_21223_(), (int) npc.m_21233_());
        step = Step.DONE;
    }

    /** Something alive within STILL_FIGHTING blocks that is targeting the mimic or last hurt it. */
    private boolean enemyNear(ServerLevel level) {
        for (LivingEntity e : level.m_6443_(LivingEntity.class, npc.m_20191_().m_82400_(STILL_FIGHTING),
                o -> o != npc && o.m_6084_())) {
            // Either condition is enough: a mob targeting the mimic, or anything that last hurt
            // it.
            if (e instanceof Mob mob && mob.m_5448_() == npc) return true;
            if (e.m_21214_() == npc) return true;
        }
        return false;
    }
}
