/*
 * Carries out a hunter's order to bring a live animal to a stables plot. The start check validates
 * the order and its target position, makes sure a lead is held or can be crafted, and picks a
 * quarry (the ordered kind first, then any free animal suited to the plot) before starting the
 * shared LiveFetchJob. Each tick then advances that job until it reports DONE, FAILED or IDLE, the
 * order disappears, or ERRAND_LIMIT ticks pass. Delivery and giving up both clear the order, so a
 * finished or failed errand is not picked up again.
 */
package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.MimicCrafting;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.LiveFetchJob;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.social.Towns;
import com.lannoto.insanitywithothers.common.entity.village.BuildingType;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.Items;

public class FetchLivestockGoal extends Goal {

    private final PlayerMimic npc;
    /**
     * 180 × 20 = 3600 ticks, about three minutes at 20 ticks per second, counted by ticks in the
     * continue check.
     */
    private static final int ERRAND_LIMIT = 180 * 20;

    /**
     * One job object is reused for every errand; the stop step resets it, so each activation must
     * call job.start again.
     */
    private final LiveFetchJob job = new LiveFetchJob("Hunter");
    private int ticks = 0;
    private boolean announced = false;

    public FetchLivestockGoal(PlayerMimic npc) {
        this.npc = npc;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    @SuppressWarnings("null")
    public boolean m_8036_() {
        Class<? extends Animal> want = npc.getStableOrder();
        if (want == null) return false;
        // Only hunters take the order, unless the debug-fetch flag is set.
        if (npc.getRole() != MimicRole.HUNTER && !npc.isDebugFetch()) return false;
        if (!(npc.m_9236_() instanceof ServerLevel level)) return false;
        if (npc.getInventory() == null) return false;

        BlockPos stables = npc.getStableOrderAt();
        // An order with no destination is dropped, so this check does not fail the same way every
        // time it runs.
        if (stables == null) { npc.clearStableOrder(); return false; }

        // A live animal needs a lead — no lead, no errand. Otherwise try crafting one.
        if (npc.getInventory().count(Items.f_42655_) <= 0
                && !MimicCrafting.craftTackFor(npc, Items.f_42655_)) {
            IWOMod.LOGGER.info("[Hunter] {} has no lead and no leather — cannot take a live animal",
                npc.getBaseName());
            // giveUp clears the order, so the failure is announced once instead of being retried
            // on every check.
            giveUp(); return false;
        }
        Faction mine = FactionManager.get(level).getFactionOf(npc.m_20148_());
        BuildingType kind = Towns.plotTypeAt(level, mine, stables);
        // A position with no known plot type is treated as stables.
        if (kind == null) kind = BuildingType.STABLES;
        // The ordered animal first, else any free animal suited to the plot.
        Animal quarry = LiveFetchJob.findFree(level, npc, stables, want, kind);
        // Passing null as the class lets any free animal suited to the plot be taken.
        if (quarry == null) quarry = LiveFetchJob.findFree(level, npc, stables, null, kind);
        if (quarry == null) {
            IWOMod.LOGGER.info("[Hunter] {} found nothing alive to fetch within {} blocks",
                npc.getBaseName(), 64);
            giveUp(); return false;
        }
        if (!job.start(level, npc, quarry, stables, kind)) {
            IWOMod.LOGGER.info("[Hunter] {} found the {} at {} full — the order is off",
                npc.getBaseName(), kind, stables.m_123344_());
            giveUp(); return false;
        }
        // Counters are reset per errand; clearing announced lets the next errand speak its
        // setting-out line again.
        ticks = 0; announced = false;
        return true;
    }

    @Override
    public boolean m_8045_() {
        // IDLE also ends the errand, so a job that never left or returned to idle is not ticked
        // forever.
        return npc.getStableOrder() != null
            && ticks < ERRAND_LIMIT
            && job.state() != LiveFetchJob.State.DONE
            && job.state() != LiveFetchJob.State.FAILED
            && job.state() != LiveFetchJob.State.IDLE;
    }

    @Override
    public void m_8056_() {
        if (!announced) {
            npc.speak(Component.m_237110_("speech.insanitywithothers.stable.fetch_setting_out",
                new Object[] { Component.m_237113_(LiveFetchJob.kindOf(job.quarry())) }));
            announced = true;
        }
    }

    @SuppressWarnings("null")
    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return;
        ticks++;
        LiveFetchJob.State s = job.tick(level, npc);
        // delivered clears the order, so the continue check fails on the next pass and stop runs
        // without calling giveUp.
        if (s == LiveFetchJob.State.DONE) delivered();
        // FAILED: m_8045_() returns false, and m_8041_() gives up the order.
    }

    @Override
    public void m_8041_() {
        // Giving up happens only if the errand was not delivered and the order still stands, so an
        // order cleared elsewhere ends silently.
        if (job.state() != LiveFetchJob.State.DONE && npc.getStableOrder() != null) giveUp();
        job.reset(npc);
        npc.m_21573_().m_26573_();
    }

    private void delivered() {
        Animal a = job.quarry();
        IWOMod.LOGGER.info("[Hunter] {} DELIVERED a live {} to the stables at {} — errand complete",
            npc.getBaseName(), a == null ? "animal" : LiveFetchJob.kindOf(a),
            String.valueOf(npc.getStableOrderAt()));
        npc.speak(Component.m_237115_("speech.insanitywithothers.stable.fetch_delivered"));
        npc.clearStableOrder();
    }

    private void giveUp() {
        npc.speak(Component.m_237115_("speech.insanitywithothers.stable.fetch_failed"));
        npc.clearStableOrder();
    }
}
