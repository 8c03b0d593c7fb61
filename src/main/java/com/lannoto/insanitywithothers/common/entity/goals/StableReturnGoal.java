package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.MimicCrafting;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.LiveFetchJob;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.social.ShopStall;
import com.lannoto.insanitywithothers.common.entity.village.BuildingType;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.Items;

/**
 * Puts one loose animal of the stable's stock — one standing in no stall, unleashed and unridden — back into a
 * stall, using a {@link LiveFetchJob} to lead it there.
 */
public class StableReturnGoal extends Goal {

    private final PlayerMimic npc;
    private final LiveFetchJob job = new LiveFetchJob("Stable");
    /**
     * Counted down once per start check, so 200 checks must pass before a new search.
     */
    private static final int COOLDOWN = 200;               // ticks to wait after a run before searching again
    private BlockPos origin = null;
    private int cooldown = 0;

    public StableReturnGoal(PlayerMimic npc) {
        this.npc = npc;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (cooldown > 0) { cooldown--; return false; }
        if (npc.getRole() != MimicRole.STABLE_MASTER) return false;
        if (!(npc.m_9236_() instanceof ServerLevel level)) return false;
        if (npc.getInventory() == null) return false;
        ShopStall.Stall s = ShopStall.stallOf(npc);
        if (s == null || s.type() != BuildingType.STABLES) return false;
        origin = s.origin();
        if (origin == null) return false;

        // an animal in love means breeding is under way — leave the stock alone
        List<Animal> herd = LiveFetchJob.stock(level, origin);
        if (herd.isEmpty()) return false;
        // If any animal of the stock is in love, nothing is moved.
        for (Animal a : herd) if (a.m_27593_()) return false;

        // the first live animal that is in no stall and not leashed or ridden
        Animal stray = null;
        // Takes the first match only: one stray per run.
        for (Animal a : herd) {
            if (a.m_6084_() && LiveFetchJob.stallOf(origin, a) == null && a.m_21524_() == null
                    && a.m_20197_().isEmpty()) {
                stray = a;
                break;
            }
        }
        if (stray == null) return false;
        // The same tack rule as pairing: at least one Items.f_42655_ on hand, or one crafted now.
        if (npc.getInventory().count(Items.f_42655_) <= 0 && !MimicCrafting.craftTackFor(npc, Items.f_42655_)) return false;

        // If the job cannot start, the goal does not run and the cooldown is not set.
        if (!job.start(level, npc, stray, origin)) return false;
        IWOMod.LOGGER.info("[Stable] {} is putting a loose {} back in a stall at {}", npc.getBaseName(),
                LiveFetchJob.kindOf(stray), origin.m_123344_());
        return true;
    }

    @Override
    public boolean m_8045_() {
        // The goal keeps running only while the job is in some state other than DONE, FAILED or
        // IDLE.
        return job.state() != LiveFetchJob.State.DONE && job.state() != LiveFetchJob.State.FAILED
                && job.state() != LiveFetchJob.State.IDLE;
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return;
        job.tick(level, npc);
    }

    @Override
    public void m_8041_() {
        // The job is reset on every stop, so the next start begins from a fresh job state.
        job.reset(npc);
        npc.m_21573_().m_26573_();
        cooldown = COOLDOWN;
    }
}
