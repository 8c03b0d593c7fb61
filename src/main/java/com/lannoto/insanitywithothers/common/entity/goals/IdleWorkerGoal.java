package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.Approach;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionJob;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.FactionRoster;
import com.lannoto.insanitywithothers.common.entity.social.FactionStores;
import com.lannoto.insanitywithothers.common.entity.social.TownTools;
import com.lannoto.insanitywithothers.common.entity.village.BuildingType;

import java.util.EnumSet;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * A worker short of the material it wants doesn't just stand around. In SUPPLY mode it fetches the
 * material from a faction store itself, when no porter covers the town or it has waited too long.
 * In COMPANY_ONLY mode it walks to a nearby faction member who is also waiting and voices its want.
 *
 * This does NOT re-request the material.
 */
public class IdleWorkerGoal extends Goal {

    /** SUPPLY fetches from the stores; COMPANY_ONLY only seeks company. */
    public enum Mode { SUPPLY, COMPANY_ONLY }

    private final PlayerMimic npc;

    /** What this one is about to do. */
    private enum Plan { TALK, FETCH }

    /** How long a want may wait for a porter before the worker fetches it itself — two minutes. */
    private static final int PATIENCE = 20 * 120;

    /** How close counts as arrived. */
    private static final double REACH = 3.0;

    /** How far to look for a waiting colleague. */
    private static final double COMPANY = 20.0;

    /** Cooldown after the goal stops — ten seconds. */
    private static final int RETHINK = 20 * 10;

    private final Approach walk = new Approach();
    private final Mode mode;
    private Plan plan;
    private BlockPos target;
    private PlayerMimic company;
    private int ticks;
    private boolean done;
    private int cooldown;

    public IdleWorkerGoal(PlayerMimic npc) {
        this(npc, Mode.SUPPLY);
    }

    public IdleWorkerGoal(PlayerMimic npc, Mode mode) {
        this.npc = npc;
        this.mode = mode;
        m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (cooldown > 0) { cooldown--; return false; }
        // Captive and hired mimics never use this goal.
        if (npc.isCaptive() || npc.isHired()) return false;
        if (!(npc.m_9236_() instanceof ServerLevel level)) return false;
        // Skipped while either of these holds.
        if (npc.m_5803_() || npc.m_5448_() != null) return false;

        FactionManager mgr = FactionManager.get(level);
        Faction f = mgr.getFactionOf(npc.m_20148_());
        if (f == null) return false; // not in a faction

        // Fetch from a store holding the wanted material, when no porter is around to bring it
        // or the want has waited too long.
        Item want = npc.getWantedMaterial();
        // Cleared first so a plan that fails leaves nothing stale behind for the continue check.
        target = null;
        company = null;
        if (want != null && mode == Mode.SUPPLY) {
            Predicate<Item> fills = TownTools.fills(want);
            BlockPos store = FactionStores.storeHolding(level, f, fills);
            // a tool want may also be filled from the smithy's chest
            if (store == null) {
                var jt = TownTools.of(want);
                if (jt != null) {
                    BlockPos forge = FactionStores.buildingChest(level, f, BuildingType.SMITHY);
                    // The smithy chest is used only if it actually holds something that fills the
                    // want.
                    if (forge != null && FactionStores.countIn(level, forge, fills) > 0) store = forge;
                }
            }
            if (store != null && FactionStores.countIn(level, store, fills) > 0) {
                // Fetches at once when no porter covers the town; otherwise only after the want
                // has waited 2400 ticks.
                if (npc.wantedWaitingTicks() > PATIENCE || !hasPorter(level, f)) {
                    plan = Plan.FETCH; target = store; ticks = 0;
                    IWOMod.LOGGER.info("[Idle] {} is short of {} and the warehouse has some — fetching it itself ({})",
                            npc.getLogName(), want, hasPorter(level, f)
                                    ? "waited too long for the porter" : "no porter in town");
                    return true;
                }
            }
        }
        // SUPPLY mode never seeks company, and COMPANY_ONLY mode never fetches.
        if (mode == Mode.SUPPLY || want == null) return false;

        company = nearestIdle(level, f);
        if (company == null) return false;
        plan = Plan.TALK; ticks = 0;
        return true;
    }

    /** Is another living member of the faction covering the porter job? */
    private boolean hasPorter(ServerLevel level, Faction f) {
        for (PlayerMimic m : FactionRoster.members(level, f)) {
            if (m == npc || !m.m_6084_()) continue;
            if (FactionRoster.covers(m, FactionJob.PORTER)) return true;
        }
        return false;
    }

    private PlayerMimic nearestIdle(ServerLevel level, Faction f) {
        FactionManager mgr = FactionManager.get(level);
        PlayerMimic best = null;
        double bestD = COMPANY * COMPANY;
        for (PlayerMimic m : level.m_6443_(PlayerMimic.class,
                npc.m_20191_().m_82400_(COMPANY), other -> other != npc && other.m_6084_())) {
            if (m.getWantedMaterial() == null) continue; // they are working, not waiting
            Faction theirs = mgr.getFactionOf(m.m_20148_());
            if (theirs == null || !theirs.getId().equals(f.getId())) continue;
            double d = m.m_20280_(npc);
            if (d < bestD) { bestD = d; best = m; }
        }
        return best;
    }

    @Override
    public boolean m_8045_() {
        // 2400 / 4 = 600 ticks. The count includes walking time, so a long walk uses up the same
        // budget.
        if (done || ticks > PATIENCE / 4) return false; // give up after half a minute
        return switch (plan) {
            case TALK -> company != null && company.m_6084_();
            case FETCH -> target != null;
        };
    }

    @Override
    public void m_8041_() {
        npc.m_21573_().m_26573_();
        target = null;
        company = null;
        // Reset here so the next start does not end at once on the previous run's flag.
        done = false;
        cooldown = RETHINK;
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return;
        ticks++;

        if (plan == Plan.TALK) {
            double d = npc.m_20280_(company);
            if (d > REACH * REACH) {
                // ticks is 1 on the first tick, so the path is set at once and then renewed every
                // 20 ticks.
                if (ticks % 20 == 1) npc.m_21573_().m_5624_(company, 0.9);
                return;
            }
            npc.m_21573_().m_26573_();
            npc.m_21563_().m_24960_(company, 30.0f, 30.0f);
            // The 120-tick marks count from the start, walking included; one that lands after tick
            // 600 never comes, so a late arrival says nothing.
            if (ticks % 120 == 0) {
                npc.speak(Component.m_237110_("speech.insanitywithothers.idle.waiting",
                        npc.getWantedMaterial() == null ? "" : npc.getWantedMaterial().m_41466_()));
                done = true; // say it once
            }
            return;
        }

        // FETCH: walk to a store holding the want and take it.
        double d = npc.m_20275_(target.m_123341_() + 0.5, target.m_123342_(), target.m_123343_() + 0.5);
        if (d > REACH * REACH) {
            walk.to(level, npc, target, 1.0, 2.4);
            return;
        }
        npc.m_21573_().m_26573_();
        Item want = npc.getWantedMaterial();
        if (want == null) { done = true; return; }
        if (plan == Plan.FETCH && TownTools.of(want) != null) {
            // a tool want: take one matching stack as it is and stow it
            Predicate<Item> fills = TownTools.fills(want);
            ItemStack got = FactionStores.removeStack(level, target, s -> fills.test(s.m_41720_()), 1);
            if (!got.m_41619_()) {
                npc.stow(got);
                npc.clearWantedMaterial();
                IWOMod.LOGGER.info("[Idle] {} fetched a {} from {} to get back to work",
                        npc.getLogName(), got.m_41720_(), target.m_123344_());
            } else {
                IWOMod.LOGGER.info("[Idle] {} found no {} there after all", npc.getLogName(), want);
            }
            done = true;
            return;
        } else if (plan == Plan.FETCH) {
            // A material want: carry up to 32 of the exact item.
            int take = 32;
            // Matches the exact item only, never a substitute that would fill the want.
            int took = FactionStores.remove(level, target, i -> i == want, take);
            if (took > 0) {
                // Take the same amount off the faction's material tally.
                var mine = FactionManager.get(level).getFactionOf(npc.m_20148_());
                // The tally is reduced by the amount actually removed, which may be under 32, and
                // the save is marked only if the tally changed.
                if (mine != null && mine.takeMaterialMatching(i -> i == want, took) > 0) {
                    FactionManager.get(level).markDirty();
                }
                int spare = npc.getInventory().add(want, took);
                // What the pack cannot take is dropped at its feet rather than lost.
                if (spare > 0) npc.m_19983_(new ItemStack(want, spare));
                npc.clearWantedMaterial();
                IWOMod.LOGGER.info("[Idle] {} carried {} x{} from the warehouse to get back to work",
                        npc.getLogName(), want, took);
            } else {
                IWOMod.LOGGER.info("[Idle] {} found no {} in the warehouse after all", npc.getLogName(), want);
            }
            done = true;
            return;
        }
        done = true;
    }
}
