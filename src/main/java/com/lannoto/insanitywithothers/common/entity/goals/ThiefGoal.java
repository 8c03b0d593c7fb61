/*
 * Drives a criminal mimic through one theft. A start check picks the nearest non-empty chest in a
 * scan box around the mimic that stands on a built plot of a rival faction, and each tick then
 * dispatches on phase. APPROACH walks and sneaks toward the chest until it is within 2 blocks and
 * in clear view. LOOT holds there for LOOT_TIME ticks, during which nearby watchers can mark the
 * thief wanted, then takes part of one stack. FLEE runs toward the house. targetChest, phase and
 * the timers are shared by the start check, the tick handlers and the stop handler, which clears
 * sneaking and arms the cooldown.
 */
package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.MimicDialogue;
import com.lannoto.insanitywithothers.common.entity.social.MimicSpecialty;
import com.lannoto.insanitywithothers.common.entity.social.StoreWatch;
import com.lannoto.insanitywithothers.common.entity.village.BuildingGenerator;
import com.lannoto.insanitywithothers.common.entity.village.VillagePlan;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Criminal role: walk to a non-empty chest standing on a built plot of a
 * rival faction, sneak up to it, take part of one stack, then run home.
 *
 * <p>Being seen while looting by a nearby mimic that is a law enforcer or
 * has a house (within 10 blocks) marks the thief as wanted.
 */
public class ThiefGoal extends Goal {

    private final PlayerMimic npc;

    /**
     * Armed by m_8041_ on every stop, whether the theft worked or not, and counted down by one on
     * each call of m_8036_, which refuses to start until it reaches zero.
     */
    private static final int STEAL_COOLDOWN  = 2400; // ticks between jobs
    private static final int LOOT_TIME       = 60;   // ticks with the hand in the box
    /**
     * Cast to int for the scan, giving a box 65 blocks wide and 10 high (offsets -4 to +5) around
     * the mimic.
     */
    private static final double SEARCH_RADIUS = 32;
    /** Walking for this long means something is in the way. */
    private static final int APPROACH_PATIENCE = 400;

    private enum Phase { APPROACH, LOOT, FLEE }
    /**
     * The chosen targetChest is not reset on start, but m_8056_ puts this back to APPROACH each
     * time the goal begins.
     */
    private Phase phase = Phase.APPROACH;
    private BlockPos targetChest = null;
    private int lootTimer = 0;
    private int approachTicks = 0;
    private int cooldown = 0;

    public ThiefGoal(PlayerMimic npc) {
        this.npc = npc;
        m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (cooldown > 0) { cooldown--; return false; }
        if (npc.isCaptive()) return false;
        if (!npc.getRole().isCriminal()) return false;
        if (!npc.mayWorkRole()) return false;
        if (npc.traitNeverSteals()) return false;
        if (npc.isBuildingHouse()) return false;
        if (npc.m_9236_() instanceof ServerLevel level) {
            targetChest = findForeignChest(level);
            return targetChest != null;
        }
        return false;
    }

    @Override
    public boolean m_8045_() {
        if (npc.isCaptive()) return false;
        // FLEE lasts only while the path issued toward home is still under way, so stopping that
        // path in tickFlee ends the goal.
        if (phase == Phase.FLEE) return npc.m_21573_().m_26572_();
        return true;
    }

    @Override
    public void m_8056_() {
        phase = Phase.APPROACH;
        lootTimer = 0;
        approachTicks = 0;
    }

    @Override
    public void m_8041_() {
        npc.m_20260_(false);
        npc.setSneakingAbout(false);
        npc.m_21573_().m_26573_();
        targetChest = null;
        cooldown = STEAL_COOLDOWN;
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return;
        switch (phase) {
            case APPROACH -> tickApproach(level);
            case LOOT     -> tickLoot(level);
            case FLEE     -> tickFlee(level);
        }
    }

    // =========================================================================

    private void tickApproach(ServerLevel level) {
        // The chest may have been broken or replaced since it was chosen; the thief then heads
        // home empty-handed.
        if (targetChest == null || !level.m_8055_(targetChest).m_60713_(Blocks.f_50087_)) {
            startFlee();
            return;
        }
        // Within 8 blocks, sneak; within 2 and in sight, stop and loot.
        double distSq = npc.m_20183_().m_123331_(targetChest);
        // These are squared distances: 64 is 8 blocks and 4 is 2 blocks. At 6 blocks (36) it
        // sneaks but keeps walking, and at 2 blocks (4) it loots if the ray test passes.
        // setSneakingAbout is not switched off again before m_8041_.
        if (distSq < 64) {
            npc.m_20260_(true); npc.setSneakingAbout(true);
        }
        if (distSq <= 4.0 && canSeeChest(level)) {
            npc.m_21573_().m_26573_();
            phase = Phase.LOOT;
            lootTimer = 0;
            return;
        }
        // A new path is set only when none is under way, so the mimic is not re-routed every tick.
        if (!npc.m_21573_().m_26572_()) {
            npc.m_21573_().m_26519_(targetChest.m_123341_() + 0.5, targetChest.m_123342_(),
                    targetChest.m_123343_() + 0.5, 0.9);
        }
        // Every approach tick counts, so 400 ticks without reaching loot range sends it home.
        if (++approachTicks > APPROACH_PATIENCE) {
            IWOMod.LOGGER.info("[PlayerMimic] Thief could not get at the chest at {} — giving up", targetChest);
            startFlee();
        }
    }

    private void startFlee() {
        phase = Phase.FLEE;
        // Without a house, the flee target is the mimic's own spot, which tickFlee treats as
        // already home, so FLEE ends almost at once.
        BlockPos home = npc.getHousePos() != null ? npc.getHousePos() : npc.m_20183_();
        npc.m_21573_().m_26519_(home.m_123341_() + 0.5, home.m_123342_(),
                home.m_123343_() + 0.5, 1.3);
    }

    private boolean canSeeChest(ServerLevel level) {
        // Ray from the eye to the chest centre; a miss or a hit on the chest
        // itself both mean a clear view.
        Vec3 eye = npc.m_146892_();
        Vec3 at  = Vec3.m_82512_(targetChest);
        BlockHitResult hit = level.m_45547_(new ClipContext(eye, at,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, npc));
        // A miss or a hit on the chest's own block both count as a clear view; a hit on any other
        // block means the view is blocked.
        return hit.m_6662_() == HitResult.Type.MISS || hit.m_82425_().equals(targetChest);
    }

    private void tickLoot(ServerLevel level) {
        npc.m_21563_().m_24946_(targetChest.m_123341_() + 0.5,
                targetChest.m_123342_() + 0.5, targetChest.m_123343_() + 0.5);
        lootTimer++;
        // The opening sound plays once on entering LOOT, and the particles every tenth tick, which
        // gives six puffs across the 60 ticks.
        if (lootTimer == 1) {
            level.m_5594_(null, targetChest, SoundEvents.f_11749_, SoundSource.BLOCKS, 0.4f, 0.8f);
        }
        if (lootTimer % 10 == 0) {
            level.m_8767_(ParticleTypes.f_123762_, targetChest.m_123341_() + 0.5,
                    targetChest.m_123342_() + 1, targetChest.m_123343_() + 0.5,
                    1, 0.1, 0.1, 0.1, 0);
        }
        // Sneaking is not a cloak: being seen while still looting makes you wanted.
        if (isObserved(level)) {
            // This is checked on every loot tick, so a watcher who keeps looking sets the flag and
            // logs again each tick, and being seen never cuts the loot short.
            npc.setWanted(true);
            IWOMod.LOGGER.info("[PlayerMimic] Thief spotted stealing — now WANTED");
        }
        if (lootTimer < LOOT_TIME) return;
        // Take part of the first non-empty stack into the thief's inventory.
        ItemStack got = ItemStack.f_41583_;
        // If the block entity is not a Container, got stays empty and only the closing sound, the
        // log and the flee follow.
        if (level.m_7702_(targetChest) instanceof Container box) {
            for (int i = 0; i < box.m_6643_(); i++) {
                ItemStack slot = box.m_8020_(i);
                if (!slot.m_41619_()) {
                    // The amount from thiefHaul is capped by the stack size. Asking 32 of a stack
                    // of 10 takes all 10, while from a stack of 64 it takes 32 and leaves 32 in
                    // the slot. Only the first non-empty slot is touched.
                    int take = MimicSpecialty.thiefHaul(npc, 32);
                    got = slot.m_41620_(Math.min(take, slot.m_41613_()));
                    box.m_6596_();
                    npc.getInventory().m_19173_(got);
                    break;
                }
            }
        }
        // The theft is recorded, voiced and reported to StoreWatch only when something was taken.
        if (!got.m_41619_()) {
            npc.onTheft(got);
            npc.trySpeak(MimicDialogue.Speech.THEFT);
            StoreWatch.report(level, targetChest, npc, got);
        }
        level.m_5594_(null, targetChest, SoundEvents.f_11747_, SoundSource.BLOCKS, 0.4f, 0.8f);
        IWOMod.LOGGER.info("[PlayerMimic] Thief looted {} from the chest at {}",
                got.m_41619_() ? "nothing — it was empty"
                        : got.m_41613_() + " " + BuiltInRegistries.f_257033_.m_7981_(got.m_41720_()).m_135815_().replace('_', ' '),
                targetChest);
        startFlee();
    }

    private void tickFlee(ServerLevel level) {
        BlockPos home = npc.getHousePos() != null ? npc.getHousePos() : npc.m_20183_();
        double distHome = npc.m_20183_().m_123331_(home);
        // This is a squared distance, so the mimic stops moving within 4 blocks of home; with the
        // path stopped, m_8045_ then ends the goal.
        if (distHome < 16) {
            npc.m_20260_(false);
            npc.m_21573_().m_26573_();
            return;
        }
        if (!npc.m_21573_().m_26572_()) {
            npc.m_21573_().m_26519_(home.m_123341_() + 0.5, home.m_123342_(),
                    home.m_123343_() + 0.5, 1.3);
        }
    }

    // =========================================================================

    private BlockPos findForeignChest(ServerLevel level) {
        BlockPos origin = npc.m_20183_();
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;

        FactionManager mgr = FactionManager.get(level);
        Faction mine = mgr.getFactionOf(npc.m_20148_());
        // A mimic with no faction has no rivals to rob.
        if (mine == null) return null;

        // Collect the built plots of rival factions within 64 blocks.
        List<VillagePlan.Plot> theirs = new ArrayList<>();
        for (UUID rivalId : mine.getRivals()) {
            VillagePlan plan = mgr.getVillagePlan(rivalId);
            if (plan == null) continue;
            for (var plot : plan.getPlots()) {
                if (!plot.built()) continue;
                // 4096 is 64 squared, so only plots whose origin lies within 64 blocks are kept,
                // although the block scan itself reaches only 32.
                if (plot.origin().m_123331_(origin) > 4096.0) continue;
                theirs.add(plot);
            }
        }
        // With no candidate plot, the block scan is skipped.
        if (theirs.isEmpty()) return null;

        for (BlockPos pos : BlockPos.m_121940_(
                origin.m_7918_(-(int) SEARCH_RADIUS, -4, -(int) SEARCH_RADIUS),
                origin.m_7918_((int) SEARCH_RADIUS, 5, (int) SEARCH_RADIUS))) {
            if (!level.m_8055_(pos).m_60713_(Blocks.f_50087_)) continue;
            boolean onTheirGround = false;
            for (var plot : theirs) {
                BlockPos o = plot.origin();
                int[] span = BuildingGenerator.worldSpanFor(o, plot.type());
                // A chest counts as on a plot when, on x and z, it lies from one block before the
                // origin up to the span reported for that plot type, and sits within 6 blocks of
                // the origin height.
                if (pos.m_123341_() >= o.m_123341_() - 1 && pos.m_123341_() <= o.m_123341_() + span[0]
                        && pos.m_123343_() >= o.m_123343_() - 1 && pos.m_123343_() <= o.m_123343_() + span[1]
                        && Math.abs(pos.m_123342_() - o.m_123342_()) <= 6) {
                    onTheirGround = true;
                    break;
                }
            }
            if (!onTheirGround) continue;
            // Empty containers are skipped; a chest block without a Container entity is still a
            // candidate.
            if (level.m_7702_(pos) instanceof Container box && box.m_7983_()) continue;
            double d = pos.m_123331_(origin);
            // Keeps the nearest chest. m_7949_ copies the position because the scan reuses one
            // mutable position for every step.
            if (d < bestDist) { bestDist = d; best = pos.m_7949_(); }
        }
        return best;
    }

    private boolean isObserved(ServerLevel level) {
        // Watchers are other live mimics inside the thief's bounding box grown by 10 blocks that
        // enforce the law or own a house. One counts only when its m_21574_ check accepts the
        // thief.
        List<PlayerMimic> watchers = level.m_6443_(PlayerMimic.class,
                npc.m_20191_().m_82400_(10), m -> m != npc && m.m_6084_()
                        && (m.getRole().isLawEnforcer() || m.getHousePos() != null));
        for (PlayerMimic w : watchers) {
            if (w.m_21574_().m_148306_(npc)) return true;
        }
        return false;
    }
}
