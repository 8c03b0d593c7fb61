package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers;
import com.lannoto.insanitywithothers.common.entity.social.StoreWatch;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * A mimic with saplings plants one in clear ground near its home, away from
 * the house itself. Only runs when the mimic is actually carrying saplings.
 *
 * <p>Deliberately simple: pick a random surface spot around home that is dirt,
 * has sky light, is not on a house footprint, and has nothing tree-shaped
 * nearby; ask the pathfinder to get there; place the sapling. Planting is
 * throttled and stops once the area around home is well forested
 * ({@link #GROVE_MAX} trees).
 */
public class PlantTreeGoal extends Goal {

    private final PlayerMimic npc;
    private static final int PLANT_COOLDOWN = 600;     // ~30s between plantings
    private static final int CLEARANCE = 6;            // minimum distance of a spot from home
    private static final int MAX_RADIUS = 16;          // how far a spot can be from home
    private static final int TREE_SPACING = 4;         // don't plant within this of another sapling/trunk
    private static final double REACH_SQ = 2.5 * 2.5;
    private static final int PLANT_TICKS = 12;
    private static final int GROVE_MAX = 8;

    private int cooldown = 0;
    private BlockPos target = null;
    private net.minecraft.world.item.Item sapling = null;
    private int plantTimer = 0;
    private int giveUp = 0;

    // The last 32 spots this mimic planted, so new saplings keep their
    // distance from its own plantings.
    private final java.util.Deque<BlockPos> planted = new java.util.ArrayDeque<>();

    public PlantTreeGoal(PlayerMimic npc) {
        this.npc = npc;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (!(npc.m_9236_() instanceof ServerLevel sl)) return false;
        // Debug override skips the usual preconditions.
        boolean debugPlant = npc.isDebugPlant();
        if (!debugPlant) {
            // The cooldown drops by one per start check, and only outside the debug override.
            // PLANT_COOLDOWN therefore counts start checks, and debug planting ignores any pending
            // cooldown.
            if (cooldown > 0) { cooldown--; return false; }
            if (npc.isCaptive()) return false;
            // No replanting until the mimic has a home.
            if (!npc.hasHouse()) return false;
            // The home-build phase outranks replanting; never start a plant that
            // would just get interrupted the next tick.
            if (npc.isBuildingHouse() || npc.isUpgradingHouse()) return false;
            // Plant by day.
            if (isNight(sl)) return false;
        }
        // A lumberjack respects their work hours — no replanting off the clock.
        if (npc.getRole() == com.lannoto.insanitywithothers.common.entity.social.MimicRole.LUMBERJACK
                && !debugPlant && !com.lannoto.insanitywithothers.common.entity.social.WorkHours
                .isHourFor(npc,
                           com.lannoto.insanitywithothers.common.entity.social.WorkHours.Duty.GATHER)) return false;
        // Nothing to plant with.
        if (npc.getSaplingCount() <= 0) return false;
        // The sapling item is fixed here and reused until the goal stops, even if the inventory
        // changes meanwhile.
        sapling = npc.getFirstSapling();
        if (sapling == null) return false;
        // Enough trees already near home? (Skipped in the debug override.)
        if (!debugPlant && npc.getHousePos() != null && groveSize(sl, npc.getHousePos()) >= GROVE_MAX) {
            // This backs off for 1,200 start checks before the census is repeated.
            cooldown = PLANT_COOLDOWN * 2;   // grove's full — back off longer
            return false;
        }
        target = findPlantSpot(sl);
        // No spot this tick: cool down instead of re-running the 24-try area
        // search every tick.
        if (target == null) cooldown = 200;
        return target != null;
    }

    // Rough grove census: every sapling plus every trunk base log in a
    // 33x21x33 box centred on home.
    private static int groveSize(ServerLevel sl, BlockPos home) {
        int n = 0;
        // The box covers 33 x 21 x 33 = 22,869 block reads per census. The census runs on every
        // start check and again for each planting log line.
        for (BlockPos p : BlockPos.m_121940_(home.m_7918_(-16, -10, -16), home.m_7918_(16, 10, 16))) {
            net.minecraft.world.level.block.state.BlockState st = sl.m_8055_(p);
            if (st.m_204336_(BlockTags.f_13104_)) n++;                                   // a sapling
            else if (st.m_204336_(BlockTags.f_13106_)
                    && ChopTreeGoal.isWildTrunkBase(sl, p)) n++;                         // a foot-level log
        }
        return n;
    }

    @Override
    public boolean m_8045_() {
        // Night, work hours and the grove cap are checked only when starting. Once a target
        // exists, planting carries on through dusk or off-hours.
        return target != null && !npc.isCaptive() && !npc.isBuildingHouse()
                && !npc.isUpgradingHouse() && npc.getSaplingCount() > 0;
    }

    @Override public void m_8056_() { plantTimer = 0; giveUp = 0; }

    @Override
    public void m_8041_() {
        // Stopping always halts the path and resets the cooldown, whether the mimic planted or
        // gave up.
        npc.m_21573_().m_26573_();
        target = null; sapling = null;
        cooldown = PLANT_COOLDOWN;
    }

    @Override
    public void m_8037_() {
        if (target == null) return;
        if (!(npc.m_9236_() instanceof ServerLevel sl)) return;
        // This counts calls while the goal runs. After 400, the target is dropped, which ends the
        // goal and triggers the normal cooldown.
        if (++giveUp > 400) { target = null; return; }   // ~20s stuck
        npc.m_21563_().m_24946_(target.m_123341_() + 0.5, target.m_123342_() + 0.5, target.m_123343_() + 0.5);
        // The squared distance is compared with 6.25, so the mimic must come within 2.5 blocks of
        // the spot before planting begins.
        if (npc.m_20183_().m_123331_(target) > REACH_SQ) {
            if (!npc.m_21573_().m_26572_()) {
                // The path aims at the spot's own height.
                npc.m_21573_().m_26519_(target.m_123341_() + 0.5, target.m_123342_(), target.m_123343_() + 0.5, 1.0D);
            }
            return;
        }
        // Movement stops once in reach. Planting then waits PLANT_TICKS (12) further calls.
        npc.m_21573_().m_26573_();
        if (++plantTimer < PLANT_TICKS) return;
        plantTimer = 0;
        plantAt(sl, target);
        // The target is cleared even when plantAt returned early without planting, so the goal
        // stops and the full 600-call cooldown applies either way.
        target = null;
    }

    private void plantAt(ServerLevel sl, BlockPos spot) {
        // Counts are rechecked at planting time because they may have changed during the walk.
        if (sapling == null || npc.getSaplingCount() <= 0) return;
        if (!(sapling instanceof net.minecraft.world.item.BlockItem bi)) return;
        if (!isPlantable(sl, spot)) return;   // ground shifted while we walked over
        net.minecraft.world.level.block.Block b = bi.m_40614_();
        net.minecraft.world.level.block.state.BlockState state = b.m_49966_();
        // Verify the standard placement rules.
        if (!state.m_60710_(sl, spot)) return;
        npc.consumeSapling(sapling);
        sl.m_5594_(null, spot, state.m_60827_().m_56777_(), SoundSource.BLOCKS, 1.0F,
                state.m_60827_().m_56774_());
        // Flag 3 updates neighbours and sends the change to clients.
        sl.m_7731_(spot, state, 3);
        swing(sl);
        // Only the newest 32 spots are kept, and the oldest is dropped first.
        planted.addLast(spot.m_7949_());
        while (planted.size() > 32) planted.removeFirst();
        com.lannoto.insanitywithothers.IWOMod.LOGGER.info(
                "[Grove] {} planted {} near home at {} (grove {}/{})",
                npc.getLogName(), sapling, spot.m_123344_(),
                npc.getHousePos() != null ? groveSize(sl, npc.getHousePos()) : -1, GROVE_MAX);
    }

    private BlockPos findPlantSpot(ServerLevel sl) {
        BlockPos home = npc.getHousePos();
        // In debug mode, a mimic without a home searches around its own position.
        if (home == null && npc.isDebugPlant()) home = npc.m_20183_();
        if (home == null) return null;
        for (int attempt = 0; attempt < 24; attempt++) {
            int dx = randomOffset(sl), dz = randomOffset(sl);
            // With offsets in -16..16, this leaves a square ring 6 to 16 blocks out, measured on
            // the larger axis.
            if (Math.max(Math.abs(dx), Math.abs(dz)) < CLEARANCE) continue;       // too close to home itself
            // Skip anything still under the home's own small footprint.
            if (dx >= -1 && dx <= 14 && dz >= -1 && dz <= 14) continue;
            BlockPos surface = sl.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    home.m_7918_(dx, 0, dz));
            if (!isPlantable(sl, surface)) continue;
            if (nearTreeOrSapling(sl, surface)) continue;
            if (BuilderHelpers.nextToBuild(sl, surface)
                    || BuilderHelpers.isInsideOtherMimicFootprint(sl, npc, surface)) continue;
            if (StoreWatch.owning(sl, surface) != null) continue;
            return surface;
        }
        return null;
    }

    private int randomOffset(ServerLevel sl) {
        // Uniform offset between -MAX_RADIUS and +MAX_RADIUS.
        return sl.f_46441_.m_188503_((MAX_RADIUS * 2) + 1) - MAX_RADIUS;
    }

    private boolean isPlantable(ServerLevel sl, BlockPos surface) {
        // surface = the block above the ground once heightmap snapped — that's
        // the cell we'd put the sapling in. Ground is the block one below.
        net.minecraft.world.level.block.state.BlockState here = sl.m_8055_(surface);
        if (!here.m_60795_() && !here.m_247087_()) return false;
        net.minecraft.world.level.block.state.BlockState below = sl.m_8055_(surface.m_7495_());
        if (!below.m_204336_(BlockTags.f_144274_) && !below.m_60713_(Blocks.f_50440_)) return false;
        // Only plant where the sky is visible.
        return sl.m_45527_(surface);
    }

    private boolean nearTreeOrSapling(ServerLevel sl, BlockPos spot) {
        // Distance-from-our-own-plantings cap takes precedence.
        for (BlockPos p : planted) if (p.m_123331_(spot) < (TREE_SPACING * TREE_SPACING)) return true;
        // The scanned box is 9 x 5 x 9, from one block below the spot to three above.
        for (BlockPos p : BlockPos.m_121940_(spot.m_7918_(-TREE_SPACING, -1, -TREE_SPACING),
                                             spot.m_7918_( TREE_SPACING,  3,  TREE_SPACING))) {
            net.minecraft.world.level.block.state.BlockState st = sl.m_8055_(p);
            if (st.m_204336_(BlockTags.f_13106_) || st.m_204336_(BlockTags.f_13104_)) return true;
        }
        return false;
    }

    private void swing(ServerLevel sl) {
        ClientboundAnimatePacket pkt = new ClientboundAnimatePacket(npc, 0); // MAIN_HAND
        for (ServerPlayer sp : sl.m_7654_().m_6846_().m_11314_()) {
            // 4096 is 64 squared, so only players in this level within 64 blocks see the swing.
            if (sp.m_9236_() == sl && sp.m_20280_(npc) < 4096D) sp.f_8906_.m_9829_(pkt);
        }
    }

    // MC's day is 24000 ticks; night counts from tick 12541 of the day.
    private boolean isNight(ServerLevel sl) {
        // For example, time 36000 gives 12000, which counts as day. Everything from 12541 to 23999
        // counts as night.
        return (sl.m_46468_() % 24000L) >= 12541L;
    }
}
