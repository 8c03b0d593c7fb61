package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;

import java.util.ArrayList;
import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;

/**
 * Picks up the mimic's own placed stations that are no longer needed: ones
 * left more than 20 blocks from its current house, and spares for which
 * another reachable station of the same kind stands nearer the house.
 * Anything stored inside goes into the mimic's inventory along with the
 * station itself.
 */
public class TidyStationsGoal extends Goal {

    private final PlayerMimic npc;
    /**
     * This counts calls to the start check, so a scan happens once every 200 calls.
     */
    private static final int CHECK_EVERY = 200;
    private static final int STATION_RANGE = 20;
    private static final int SPARE_RANGE = 10;
    /**
     * 20.25 is 4.5 squared, so the station is taken back from within 4.5 blocks.
     */
    private static final double REACH_SQ = 20.25;
    private static final int NO_GAIN_LIMIT = 300;

    private BlockPos target = null;
    private String why = "";
    private int timer = 0;
    private double best = Double.MAX_VALUE;
    private int noGain = 0;

    public TidyStationsGoal(PlayerMimic npc) {
        this.npc = npc;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // The counter resets on reaching 200 even when the scan then finds nothing.
        if (++timer < CHECK_EVERY) return false;
        timer = 0;
        if (npc.getOwnStations().isEmpty()) return false;
        // Busy with other things: leave the stations alone for now.
        if (npc.isHired() || npc.isCaptive()
                || npc.isEscapingNow() || npc.isBuildingHouse() || npc.isUpgradingHouse()) return false;
        if (npc.m_9236_() instanceof ServerLevel level) {
            // pick also sets why, which takeBack later logs.
            target = pick(level);
            return target != null;
        }
        return false;
    }

    private static boolean isStation(BlockState st) {
        return st.m_60713_(Blocks.f_50091_) || st.m_60713_(Blocks.f_50094_);
    }

    private BlockPos pick(ServerLevel level) {
        BlockPos home = npc.getHousePos();
        if (home == null) return null;
        // The loop walks a copy because forgetOwnStation is called inside it.
        for (BlockPos s : new ArrayList<>(npc.getOwnStations())) {
            // Skipped positions stay on the list for a later scan.
            if (!level.m_46749_(s)) continue;
            var st = level.m_8055_(s);
            // A position that no longer holds a station is dropped from the list.
            if (!isStation(st)) { npc.forgetOwnStation(s); continue; }
            int dx = s.m_123341_() - home.m_123341_(), dz = s.m_123343_() - home.m_123343_();
            // Too far from the current house: left behind after a move.
            if (dx * dx + dz * dz > STATION_RANGE * STATION_RANGE) { why = "left behind at its old home"; return s; }
            // A spare only when another reachable one of the same kind is nearer the house.
            if (nearerOne(level, home, st.m_60734_(), s)) { why = "a spare: there is another nearer the house"; return s; }
        }
        return null;
    }

    private boolean nearerOne(ServerLevel level, BlockPos home, Block block, BlockPos s) {
        double mine = s.m_123331_(home);
        for (BlockPos p : BlockPos.m_121940_(home.m_7918_(-SPARE_RANGE, -2, -SPARE_RANGE),
                home.m_7918_(SPARE_RANGE, 6, SPARE_RANGE))) {
            if (p.equals(s)) continue;
            if (!level.m_8055_(p).m_60713_(block)) continue;
            // A station marked unreachable never makes another one a spare.
            if (npc.getUnreachableStations().contains(p)) continue;
            // Another of our own stations only counts when it is nearer (ties
            // broken by position, so two never point at each other), and any
            // candidate must be reachable on foot.
            boolean spare = !npc.getOwnStations().contains(p);
            if (!spare) {
                double d = p.m_123331_(home);
                spare = d < mine || (d == mine && p.m_121878_() < s.m_121878_());
            }
            // Reachability is tested from a standing spot beside the block, not the block itself.
            if (spare && walkableTo(level, p.m_7949_())) return true;
        }
        return false;
    }

    private boolean walkableTo(ServerLevel level, BlockPos spot) {
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos c = spot.m_121945_(d);
            // The side must have two clear blocks for the body and a solid one below.
            if (level.m_8055_(c).m_60812_(level, c).m_83281_()
                    && level.m_8055_(c.m_7494_()).m_60812_(level, c.m_7494_()).m_83281_()
                    && !level.m_8055_(c.m_7495_()).m_60812_(level, c.m_7495_()).m_83281_()) {
                Path path = npc.m_21573_().m_7864_(c, 0);
                // Any single side with an acceptable path is enough.
                if (path != null && path.m_77403_()) return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_8045_() {
        // The goal also ends as soon as the mimic starts escaping.
        return target != null && npc.m_9236_().m_8055_(target).m_60734_() != Blocks.f_50016_
                && isStation(npc.m_9236_().m_8055_(target)) && !npc.isEscapingNow();
    }

    @Override
    public void m_8056_() { best = Double.MAX_VALUE; noGain = 0; }

    @Override
    public void m_8041_() { npc.m_21573_().m_26573_(); target = null; }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level) || target == null) return;
        npc.m_21563_().m_24946_(target.m_123341_() + 0.5, target.m_123342_() + 0.5, target.m_123343_() + 0.5);
        double d = npc.m_20275_(target.m_123341_() + 0.5, target.m_123342_() + 0.5, target.m_123343_() + 0.5);
        if (d > REACH_SQ) {
            // Give it up after too long without getting any closer.
            if (d < best - 1.0) { best = d; noGain = 0; }
            else if (++noGain > NO_GAIN_LIMIT) {
                IWOMod.LOGGER.info("[Tidy] {} cannot get to its {} at {} — leaving it be",
                        npc.getLogName(), level.m_8055_(target).m_60734_().m_49954_().getString(), target.m_123344_());
                // The station is dropped from the mimic's list, so later scans no longer consider
                // it.
                npc.forgetOwnStation(target);
                target = null;
                return;
            }
            if (npc.m_21573_().m_26571_())
                npc.m_21573_().m_26519_(target.m_123341_() + 0.5, target.m_123342_(), target.m_123343_() + 0.5, 1.0);
            return;
        }
        npc.m_21573_().m_26573_();
        takeBack(level, target);
        target = null;
    }

    /** Breaks the station and stows its contents and the station item. */
    private void takeBack(ServerLevel level, BlockPos at) {
        var st = level.m_8055_(at);
        // The block may have changed on the way. Nothing happens then, but the caller still clears
        // the target.
        if (!isStation(st)) return;
        if (level.m_7702_(at) instanceof Container box) {
            for (int i = 0; i < box.m_6643_(); i++) {
                // Slots are emptied into the inventory before the block is replaced.
                ItemStack in = box.m_8016_(i);
                if (!in.m_41619_()) npc.stow(in);
            }
            box.m_6596_();
        }
        level.m_5594_(null, at, st.m_60827_().m_56775_(), SoundSource.BLOCKS, 1f, st.m_60827_().m_56774_());
        level.m_46796_(2001, at, Block.m_49956_(st));
        level.m_7731_(at, Blocks.f_50016_.m_49966_(), 3);
        npc.m_6674_(InteractionHand.MAIN_HAND);
        // The station item is stowed after its contents.
        npc.stow(new ItemStack(st.m_60734_().m_5456_()));
        npc.forgetOwnStation(at);
        IWOMod.LOGGER.info("[Tidy] {} took back its {} at {} ({})",
                npc.getLogName(), st.m_60734_().m_49954_().getString(), at.m_123344_(), why);
    }
}
