package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionJob;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.FactionRoster;
import com.lannoto.insanitywithothers.common.entity.village.BuildingSigns;
import com.lannoto.insanitywithothers.common.entity.village.BuildingType;
import com.lannoto.insanitywithothers.common.entity.village.TradeBuilding;
import com.lannoto.insanitywithothers.common.entity.village.VillagePlan;

import java.util.EnumSet;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * A trade keeper whose workplace is missing from its faction's village plan
 * requests it there, then walks to the nearest builder of its faction and asks
 * for it in person. With no builder nearby the request still stands.
 */
public class AskForWorkplaceGoal extends Goal {

    private final PlayerMimic npc;
    /**
     * Counted down once per call of the start check while it returns false, and set again after
     * every ask, whether or not a builder was reached.
     */
    private static final int COOLDOWN = 4800; // a re-ask every few minutes - not a loop
    private static final double SEARCH = 16.0;
    /**
     * Compared against the squared distance, so a builder within 3 blocks (9 squared) is close
     * enough to be asked.
     */
    private static final double SPEAK = 3.0;
    /**
     * Counts tick calls spent walking; tick also sets it to end the goal once the ask is spoken.
     */
    private static final int WALK_LIMIT = 200;

    private int cooldown = 0;
    private PlayerMimic target = null;
    private BuildingType asking = null;
    private int walked = 0;

    public AskForWorkplaceGoal(PlayerMimic npc) {
        this.npc = npc;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // The cooldown is checked first, so nothing else, including the plan lookup, runs while it
        // counts down.
        if (cooldown > 0) {
            cooldown--;
            return false;
        }
        // Captives and hired hands do not ask for workplaces.
        if (npc.isCaptive() || npc.isHired()) return false;
        if (!(npc.m_9236_() instanceof ServerLevel level)) return false;
        // Only a keeper of a trade building has a workplace to ask for.
        TradeBuilding trade = TradeBuilding.of(npc);
        if (trade == null) return false;
        FactionManager mgr = FactionManager.get(level);
        Faction fac = mgr.getFactionOf(npc.m_20148_());
        if (fac == null || !fac.hasHome()) return false;

        // The request goes onto the faction's village plan, created on demand.
        VillagePlan plan = mgr.getVillagePlan(fac.getId());
        // The new plan is centred on the faction's claim centre.
        if (plan == null) plan = mgr.createVillagePlan(fac.getId(), fac.claimCenter());
        BuildingType missing = trade.missingIn(plan);
        if (missing == null) return false; // it stands - work!
        // The plan is marked dirty whether or not the request is new.
        boolean isNew = plan.request(missing, trade.stopsWork());
        mgr.markDirty();
        // Only a new request leads to the walk; a repeat just waits out the cooldown.
        if (!isNew) {
            cooldown = COOLDOWN; // already on the board - stop asking, the order stands
            return false;
        }
        IWOMod.LOGGER.info("[Workplace] {} ({}) has no {} — asking {} for one{}",
                npc.getLogName(), npc.getRole(), missing,
                fac.getName(), trade.stopsWork() ? " (and cannot work until it stands)" : " (carrying on meanwhile)");

        target = nearestBuilder(level, fac);
        asking = missing;
        // Reset here so each walk gets the full WALK_LIMIT.
        walked = 0;
        if (target == null) {
            // Nobody to ask - the request stands anyway.
            IWOMod.LOGGER.info("[Workplace] {} found no builder within {} blocks — the request stands anyway",
                    npc.getLogName(), (int) SEARCH);
            npc.speak(Component.m_237110_("speech.insanitywithothers.workplace.ask_town",
                    BuildingSigns.labelFor(missing)));
            // The goal never runs on this path, so the cooldown has to be set here rather than in
            // the method that clears the target.
            cooldown = COOLDOWN;
            return false;
        }
        return true;
    }

    /** Nearest living builder of the same faction within the search range, or null. */
    private PlayerMimic nearestBuilder(ServerLevel level, Faction fac) {
        FactionManager mgr = FactionManager.get(level);
        PlayerMimic best = null;
        // The search box is a cube of 16 blocks each way, and its corners reach about 27.7 blocks;
        // starting from 16 squared (256) keeps only builders within a 16-block radius.
        double bestD = SEARCH * SEARCH;
        for (PlayerMimic m : level.m_6443_(PlayerMimic.class,
                npc.m_20191_().m_82400_(SEARCH),
                q -> q != npc && q.m_6084_())) {
            if (!FactionRoster.covers(m, FactionJob.BUILDER)) continue;
            Faction theirs = mgr.getFactionOf(m.m_20148_());
            // Factions are compared by id, not by object.
            if (theirs == null || !theirs.getId().equals(fac.getId())) continue;
            double d = m.m_20280_(npc);
            if (d < bestD) { bestD = d; best = m; }
        }
        return best;
    }

    @Override
    public boolean m_8045_() {
        // Ends when the builder dies, the walk runs past WALK_LIMIT, or the ask has been made.
        return target != null && target.m_6084_() && walked < WALK_LIMIT;
    }

    @Override
    public void m_8041_() {
        // Every run ends with navigation stopped and the full cooldown set, whether or not the
        // builder was reached.
        npc.m_21573_().m_26573_();
        target = null;
        asking = null;
        cooldown = COOLDOWN;
    }

    @Override
    public void m_8037_() {
        if (target == null || asking == null) return;
        double d = npc.m_20280_(target);
        if (d <= SPEAK * SPEAK) {
            npc.m_21573_().m_26573_();
            npc.m_21563_().m_24960_(target, 30.0f, 30.0f);
            String what = BuildingSigns.labelFor(asking);
            IWOMod.LOGGER.info("[Workplace] {} reached {} ({} blocks) — asking for a {}",
                    npc.getLogName(), target.getBaseName(), (int) Math.sqrt(d), asking);
            npc.speak(Component.m_237110_("speech.insanitywithothers.workplace.ask_builder",
                    target.getBaseName(), what));
            // Whether the builder has at least 16 stone only picks the reply; nothing else changes
            // here.
            boolean able = target.getStoneCount() >= 16;
            target.speak(Component.m_237110_(able
                            ? "speech.insanitywithothers.workplace.builder_yes"
                            : "speech.insanitywithothers.workplace.builder_nostone",
                    npc.getBaseName(), what));
            IWOMod.LOGGER.info("[Workplace] {} answered: {} ({} stone)",
                    target.getBaseName(), able ? "will raise it" : "short of stone",
                    target.getStoneCount());
            walked = WALK_LIMIT; // ends the goal on the next continue check
            return;
        }
        // A fresh path every 20 tick calls follows a builder who moves; the first call, with
        // walked at 0, paths at once, so up to 10 paths are requested before the limit.
        if (walked % 20 == 0) {
            npc.m_21573_().m_5624_(target, 1.0);
        }
        walked++;
    }
}
