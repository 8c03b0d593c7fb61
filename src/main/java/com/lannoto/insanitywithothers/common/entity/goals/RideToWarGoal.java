package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;

import java.util.EnumSet;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;

/**
 * Sends a military mimic that is not already riding to the nearest free, tamed, adult horse
 * within {@link #SEARCH_RADIUS} blocks and mounts it. With debug riding on, the role checks are
 * skipped and untamed horses count too.
 */
public class RideToWarGoal extends Goal {
    private final PlayerMimic npc;
    private static final double SEARCH_RADIUS = 20.0;
    private static final int MOUNT_RANGE = 4;
    private static final int NAV_TIMEOUT = 200;
    private static final int COOLDOWN = 300;

    private AbstractHorse horse;
    private int navTimer;
    private int cooldown;

    public RideToWarGoal(PlayerMimic npc) {
        this.npc = npc;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // Counts down only while the start check is called. It is set again on every stop, mounted
        // or not.
        if (this.cooldown > 0) { this.cooldown--; return false; }
        if (this.npc.m_20159_()) return false;
        if (this.npc.m_9236_() instanceof ServerLevel level) {
            // Only military mimics that are free to act and not in bed; debug riding skips these checks.
            if (!this.npc.isDebugRide()) {
                if (!this.npc.isMilitary()) return false;
                if (!this.npc.autonomyAllowed() || this.npc.isRestingInBed()) return false;
            }
            this.horse = this.findMount(level);
            return this.horse != null;
        }
        return false;
    }

    @Override
    public boolean m_8045_() {
        // navTimer grows only on ticks out of range, so the 200-tick limit bounds the walk, not
        // mounting.
        return this.horse != null && this.horse.m_6084_() && !this.npc.m_20159_()
                && this.navTimer < NAV_TIMEOUT;
    }

    @Override
    public void m_8056_() {
        this.navTimer = 0;
    }

    @Override
    public void m_8041_() {
        this.npc.m_21573_().m_26573_();
        this.horse = null;
        this.cooldown = COOLDOWN;
    }

    @Override
    public void m_8037_() {
        if (this.horse == null) return;
        this.npc.m_21563_().m_24946_(this.horse.m_20185_(), this.horse.m_20188_(),
                this.horse.m_20189_());
        // Squared distance compared against MOUNT_RANGE as it is
        if (this.npc.m_20280_(this.horse) > (double) MOUNT_RANGE) {
            this.navTimer++;
            // A new path is asked for only once navigation reports done, aimed at where the horse
            // is then.
            if (this.npc.m_21573_().m_26571_()) {
                this.npc.m_21573_().m_5624_(this.horse, 1.2);
            }
            return;
        }
        this.npc.m_21573_().m_26573_();
        if (this.npc.m_20329_(this.horse)) {
            if (this.npc.m_9236_() instanceof ServerLevel sl) {
                sl.m_5594_(null, this.horse.m_20183_(),
                        SoundEvents.f_12034_, SoundSource.NEUTRAL, 0.8f, 1.0f);
            }
            this.npc.speak(Component.m_237115_("speech.insanitywithothers.ridetowargoal.0"));
            IWOMod.LOGGER.info("[Cavalry] mimic {} mounted a horse ({})", this.npc.m_19879_(), this.npc.getMilitaryClass());
        }
    }

    private AbstractHorse findMount(ServerLevel level) {
        AbstractHorse best = null;
        double bd = Double.MAX_VALUE;
        for (AbstractHorse h : level.m_6443_(AbstractHorse.class,
                this.npc.m_20191_().m_82400_(SEARCH_RADIUS),
                candidate -> candidate.m_6084_() && !candidate.m_6162_()
                        && candidate.m_20197_().isEmpty())) {
            // Only tamed horses, unless debug riding; the nearest one wins.
            if (h.m_30614_() || this.npc.isDebugRide()) {
                double d = this.npc.m_20280_(h);
                // Strict less-than, so on equal distance the first horse found is kept.
                if (d < bd) { bd = d; best = h; }
            }
        }
        return best;
    }

    /** True if the entity is a horse already ridden by a mimic. */
    public static boolean isTaken(Entity e) {
        // A horse carrying only riders that are not mimics does not count.
        return e instanceof AbstractHorse h && h.m_20197_().stream().anyMatch(r -> r instanceof PlayerMimic);
    }
}
