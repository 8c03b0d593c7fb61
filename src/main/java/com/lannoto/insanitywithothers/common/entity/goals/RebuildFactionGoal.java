package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.command.StructureSpawner;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.BuildMaterials;
import com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers;
import com.lannoto.insanitywithothers.common.entity.building.HouseTier;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionGoods;
import com.lannoto.insanitywithothers.common.entity.social.FactionJob;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.village.BuildingGenerator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Rebuild goal: mends the village's OWN damaged plot structures. It only ever
 * repairs with what belongs there — every missing block is restored to the
 * state in that plot's {@link BuildingGenerator} scheme, and ONLY plots the
 * village itself raised (recorded "built" in its village plan) are scanned.
 * No plan ⇒ it does nothing.
 */
public class RebuildFactionGoal extends Goal {

    private static final int PLACE_INTERVAL = 12;
    private static final int REACH_SQ = 3 * 3; // within three blocks of the scar
    private static final int GIVE_UP = 200;
    private static final int SURVEY_RANGE_SQ = 64 * 64; // only plots within 64 blocks of the builder get scanned
    private static final int SURVEY_INTERVAL = 60; // rescan at most every ~3s while idle
    private final PlayerMimic npc;
    private BlockPos target = null;
    private BlockState want = null;
    private int timer = 0;
    private int walkTicks = 0;
    /** ticks to stay idle after standing down */
    private static final int REST_AFTER_GIVE_UP = 400;
    private int rest = 0;
    /** how long a plot found unreachable is skipped (300s) */
    private static final long UNREACHABLE_FOR = 300 * 20L;
    /**
     * Shared by every builder on the server, keyed by plot origin only.
     */
    private static final Map<BlockPos, Long> unreachablePlots = new ConcurrentHashMap<>();
    private static final int LONG_ACROSS_SQ = 16; // within 4 blocks across
    private static final int LONG_UP = 8; // and at most this far above
    /** most scaffold blocks this goal raises before it gives up */
    private static final int MAX_PILLAR = 12;
    private final BuilderHelpers.PillarState pillar = new BuilderHelpers.PillarState();
    /** blocks raised this trip: the worker's own scaffold, removed top-down on the way back down */
    private final List<BlockPos> scaffolds = new ArrayList<>();
    private int downTimer = 0;
    private int downTicks = 0;
    private BlockPos pillarFor = null;
    /** scars a builder is working on, server-wide, so two builders don't chase the same missing block */
    private static final Map<BlockPos, Claim> CLAIMED = new ConcurrentHashMap<>();
    private record Claim(UUID who, long at) {}
    /** scar block → game time until which it is left alone after a builder gave up on it */
    private static final Map<BlockPos, Long> hopeless = new ConcurrentHashMap<>();
    private static final long HOPELESS_FOR = 1200 * 20L;
    /** the store had none of the needed material */
    private boolean storeDry = false;
    /** claims older than this are dropped */
    private static final long CLAIM_FRESH = 10 * 20L;
    private BlockPos targetPlot = null; // the plot the current target belongs to
    private int repaired = 0;
    private int surveyCooldown = 0;

    public RebuildFactionGoal(PlayerMimic npc) {
        this.npc = npc;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (rest > 0) { rest--; return false; } // stood down lately
        if (npc.isCaptive()) return false; // tied up
        if (npc.isBuildingHouse() || npc.isUpgradingHouse()) return false;
        if (npc.m_9236_() instanceof ServerLevel level) {
            FactionManager mgr = FactionManager.get(level);
            Faction faction = mgr.getFactionOf(npc.m_20148_());
            if (faction == null) return false;
            // builders, by role or by secondary job
            if (npc.getRole() != MimicRole.BUILDER && npc.getSecondaryJob() != FactionJob.BUILDER) return false;
            // Re-scan the plan only on a throttle; keep the current target
            // in between.
            if (surveyCooldown > 0) { surveyCooldown--; return target != null; }
            // Between scans the goal keeps running on the current target; only every
            // SURVEY_INTERVAL checks is the plan rescanned.
            surveyCooldown = SURVEY_INTERVAL;
            BlockPos before = target;
            pickScar(level, faction, mgr);
            if (target != null && !target.equals(before)) { walkTicks = 0; resetPillar(); }
            return target != null;
        }
        return false;
    }

    @Override
    public boolean m_8045_() {
        // Keeps running while scaffold stands, even after giving up, so the tick can take the
        // column down first.
        if (!scaffolds.isEmpty()) return true; // still up on the scaffold
        if (walkTicks >= GIVE_UP) { // couldn't get there: stand down, and skip the plot for a while
            // The rest == 0 guard records the stand-down once; later checks see rest > 0 and just
            // return false until walkTicks is reset.
            if (rest == 0) {
                rest = REST_AFTER_GIVE_UP;
                if (targetPlot != null && !storeDry) unreachablePlots.put(targetPlot, npc.m_9236_().m_46467_() + UNREACHABLE_FOR); // an empty store doesn't make the plot unreachable
                // leave this scar alone too, not just the plot
                if (target != null && !storeDry) hopeless.put(target, npc.m_9236_().m_46467_() + HOPELESS_FOR); // an empty store doesn't make the scar hopeless
                if (!storeDry) IWOMod.LOGGER.info("[Rebuild] {} could not get at the repair it wanted ({} at {}, from {}) \u2014 standing down for {}s and leaving that building alone for {}s",
                        npc.getLogName(), want == null ? "?" : want.m_60734_().m_49954_().getString(), target == null ? "?" : target.m_123344_(), npc.m_20183_().m_123344_(), REST_AFTER_GIVE_UP / 20, UNREACHABLE_FOR / 20);
            }
            return false;
        }
        // Otherwise the same test as starting, including the throttled rescan.
        return m_8036_();
    }

    @Override
    public void m_8056_() { target = null; repaired = 0; walkTicks = 0; storeDry = false; downTicks = 0; resetPillar(); }

    @Override
    public void m_8041_() {
        if (target != null) {
            // Remove the claim only if it is still ours; once it goes stale another builder may
            // hold it.
            Claim mine = CLAIMED.get(target);
            if (mine != null && mine.who().equals(npc.m_20148_())) CLAIMED.remove(target);
        }
        npc.m_21573_().m_26573_();
        target = null;
        want = null;
        // stopped while up on the scaffold: leave it where he stands
        if (!scaffolds.isEmpty()) { npc.leaveScaffold(scaffolds); scaffolds.clear(); }
        resetPillar();
    }

    private void resetPillar() { pillar.jumpedFrom = null; pillar.timer = 0; pillar.blockedAttempts = 0; pillar.noRiseCycles = 0; }

    /** walk back down the scaffold this goal raised, removing it top block first; leaves it after 200 ticks or once off the column */
    private void comeDown(ServerLevel level) {
        npc.m_21573_().m_26573_();
        npc.holdEscapesForBuild(20);
        if (++downTicks > 200) { npc.leaveScaffold(scaffolds); scaffolds.clear(); return; }
        if (npc.m_20096_() && ++downTimer >= 6) {
            downTimer = 0;
            // Sorted by Y, so the last entry is always the highest block.
            scaffolds.sort(Comparator.comparingInt(Vec3i::m_123342_));
            BlockPos top = scaffolds.get(scaffolds.size() - 1);
            // Not standing on the top block means he has left the column; the rest is left in
            // place.
            if (!npc.m_20183_().m_7495_().equals(top)) { npc.leaveScaffold(scaffolds); scaffolds.clear(); return; }
            // Broken only if it is still scaffold material, but the entry is dropped either way.
            if (BuilderHelpers.isScaffoldMaterial(level.m_8055_(top))) level.m_46961_(top, false);
            scaffolds.remove(scaffolds.size() - 1);
        }
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return;
        FactionManager mgr = FactionManager.get(level);
        Faction faction = mgr.getFactionOf(npc.m_20148_());
        if (faction == null) return;

        // After a stand-down, each tick only works the scaffold down; nothing is mended.
        if (walkTicks >= GIVE_UP) { comeDown(level); return; }

        if (target == null || !level.m_8055_(target).m_60795_()) {
            if (target != null) {
                // the scar got filled by something else — it's no longer a scar
                faction.healScar(target);
                mgr.markDirty();
            }
            pickScar(level, faction, mgr);
            walkTicks = 0;
            if (target == null) { if (!scaffolds.isEmpty()) comeDown(level); return; }
        }

        // Refreshed every tick so the claim never ages past CLAIM_FRESH while this builder is on
        // it.
        CLAIMED.put(target, new Claim(npc.m_20148_(), level.m_46467_()));

        // In reach: close in 3D, or close across and from 3 below to LONG_UP above.
        double distSq = npc.m_20183_().m_123331_(target);
        double flatSq = (npc.m_20183_().m_123341_() - target.m_123341_()) * (double) (npc.m_20183_().m_123341_() - target.m_123341_())
                     + (npc.m_20183_().m_123343_() - target.m_123343_()) * (double) (npc.m_20183_().m_123343_() - target.m_123343_());
        int above = target.m_123342_() - npc.m_20183_().m_123342_();
        // Example: a scar 2 blocks east, 1 north and 6 up gives flatSq = 4 + 1 = 5 and above = 6,
        // so it counts as in reach even though its 3D squared distance is 41, well over REACH_SQ.
        boolean inReach = distSq <= REACH_SQ || (flatSq <= LONG_ACROSS_SQ && above >= -3 && above <= LONG_UP);
        if (!inReach) {
            walkTicks++;
            npc.m_21563_().m_24946_(target.m_123341_(), target.m_123342_(), target.m_123343_());
            if (flatSq <= LONG_ACROSS_SQ && above > LONG_UP) {
                // Close across but far above: pillar up until the scar is
                // within reach.
                npc.m_21573_().m_26573_();
                npc.holdEscapesForBuild(20);
                if (!target.equals(pillarFor)) { pillarFor = target; IWOMod.LOGGER.info("[Rebuild] {} pillars up to the {} at {} ({} up, from {})", npc.getLogName(), want.m_60734_().m_49954_().getString(), target.m_123344_(), above, npc.m_20183_().m_123344_()); }
                // A true result resets walkTicks and downTicks, so a climb in progress never
                // counts as failing to arrive.
                if (BuilderHelpers.tickPillarClimb(level, npc, pillar, scaffolds, LONG_UP)) { walkTicks = 0; downTicks = 0; }
                // Setting walkTicks to GIVE_UP sends the goal down the stand-down path on the next
                // check.
                if (BuilderHelpers.climbIsStuckBlocked(pillar) || BuilderHelpers.climbIsGoingNowhere(pillar) || scaffolds.size() >= MAX_PILLAR) walkTicks = GIVE_UP; // stuck or too high → stand down
                return;
            }
            // out of reach with scaffold still standing: come down before walking
            if (!scaffolds.isEmpty()) { comeDown(level); return; }
            if (!npc.m_21573_().m_26572_()) {
                npc.m_21573_().m_26519_(target.m_123341_() + 0.5, target.m_123342_(), target.m_123343_() + 0.5, 1.0D);
            }
            return;
        }

        npc.m_21573_().m_26573_();
        npc.m_21563_().m_24946_(target.m_123341_(), target.m_123342_(), target.m_123343_());
        timer++;
        // In reach, one block is placed every PLACE_INTERVAL (12) ticks.
        if (timer < PLACE_INTERVAL) return;
        timer = 0;

        // Materials that are faction goods come out of the store; without
        // them the scar isn't mended and the builder stands down.
        Item cost = want.m_60734_().m_5456_();
        // Blocks that are not faction goods cost nothing; goods take one item from the store.
        if (FactionGoods.isGood(cost) && !faction.takeMaterial(cost, 1)) {
            IWOMod.LOGGER.info("[Rebuild] {} cannot mend {}'s wall \u2014 no {} left in the store", npc.getBaseName(), faction.getName(), cost.m_41466_().getString());
            npc.speak(Component.m_237115_("speech.insanitywithothers.rebuildfactiongoal.0"));
            storeDry = true;
            walkTicks = GIVE_UP;
            return;
        }

        level.m_46597_(target, want);
        level.m_5594_(null, target, want.m_60827_().m_56777_(), SoundSource.BLOCKS, 1.0F, want.m_60827_().m_56774_());
        faction.healScar(target);
        mgr.markDirty();
        repaired++;
        if (repaired == 1) {
            npc.speak(Component.m_237115_("speech.insanitywithothers.rebuildfactiongoal.1"));
        }
        IWOMod.LOGGER.info("[Rebuild] {} mended {} at {} for {} (from the building's own scheme)", npc.getBaseName(), want.m_60734_().m_49954_().getString(), target.m_123344_(), faction.getName());
        // Clearing target makes the next tick pick a new scar.
        target = null; // re-pick the next scar
    }

    /**
     * Pick the nearest plot scar: a missing block WITHIN a plot the village
     * itself raised (in its village plan), restored from that plot's own
     * {@link BuildingGenerator} scheme. Anything not in the plan is ignored.
     */
    private void pickScar(ServerLevel level, Faction faction, FactionManager mgr) {
        target = null;
        want = null;
        targetPlot = null;
        var plan = mgr.getVillagePlan(faction.getId());
        // no plan, or no build tier yet — nothing to maintain
        if (plan == null || faction.getBuildTier() < 0) return;
        double bestSq = Double.MAX_VALUE;
        long clock = level.m_46467_();
        // expire old entries, and also any that lie too far in the future
        unreachablePlots.values().removeIf(until -> until <= clock || until > clock + UNREACHABLE_FOR);
        CLAIMED.values().removeIf(c -> clock - c.at() > CLAIM_FRESH || c.at() > clock);
        hopeless.values().removeIf(until -> until <= clock || until > clock + HOPELESS_FOR);
        for (var plot : plan.getPlots()) {
            if (!plot.built()) continue; // not built yet — nothing to mend
            BlockPos plotPos = plot.origin();
            if (unreachablePlots.containsKey(plotPos)) continue; // proven unreachable lately
            // Range is measured to the plot origin, so scars of a large plot can lie further than
            // 64 blocks away.
            if (npc.m_20183_().m_123331_(plotPos) > (double) SURVEY_RANGE_SQ) continue;
            // Seeded from the plot origin, so every scan regenerates the same scheme for that
            // plot.
            RandomSource srnd = RandomSource.m_216335_(BuildingGenerator.seedFor(plotPos));
            // A negative plot tier falls back to the faction tier; the index is capped at the last
            // HouseTier, so tier 9 with five tiers uses index 4.
            HouseTier stier = HouseTier.values()[Math.min(plot.tier() >= 0 ? plot.tier() : faction.getBuildTier(), HouseTier.values().length - 1)];
            BuildingGenerator sgen = new BuildingGenerator(stier, BuildMaterials.biomeStyle(level, plotPos), srnd, StructureSpawner.isDesert(level, plotPos), StructureSpawner.isCold(level, plotPos), StructureSpawner.isForest(level, plotPos), StructureSpawner.isSwamp(level, plotPos)).withGround(level).withoutPad();
            for (BuildingGenerator.PlaceStep step : sgen.generate(plot.type(), plotPos)) {
                BlockState now = level.m_8055_(step.pos());
                if (!now.m_60795_() || step.state().m_60795_() || step.state().m_60734_() instanceof BushBlock) continue; // already filled, air by design, or a plant
                double d = npc.m_20183_().m_123331_(step.pos());
                if (hopeless.containsKey(step.pos())) continue; // given up on lately
                Claim claim = CLAIMED.get(step.pos());
                // A claim held by this builder does not exclude the scar.
                if (claim != null && !claim.who().equals(npc.m_20148_())) continue; // another builder is on it
                // Strict < keeps the first of equally near scars.
                if (d < bestSq) { bestSq = d; target = step.pos(); want = step.state(); targetPlot = plotPos; }
            }
        }
    }
}
