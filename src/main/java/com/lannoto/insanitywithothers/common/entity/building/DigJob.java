package com.lannoto.insanitywithothers.common.entity.building;

import com.mojang.datafixers.util.Pair;
import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.MimicInventory;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.MimicXp;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A reusable block-dig: equip the best tool, swing, and clear a block over the
 * digger's {@code breakTicks} and nothing else — no scaffold, no placing,
 * no container grab.
 */
public class DigJob {
    /** Skip the line-of-sight and structure tests. */
    private boolean force = false;
    public DigJob forced() { this.force = true; return this; }

    /** Hand-swap: move the best on-hand tool into the main hand (the breaker
     *  needs it equipped) and stow what was there back into the inventory. */
    private static void equipBestTool(ServerLevel level, Mob digger, BlockState st) {
        if (!(digger instanceof PlayerMimic npc)) return;
        MimicInventory inv = npc.getInventory();
        if (inv == null) return;
        ItemStack held = npc.m_21205_();
        float bestSpeed = held.m_41619_() ? 1.0f : held.m_41691_(st);
        int bestSlot = -1;
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack cand = inv.m_8020_(i);
            if (cand.m_41619_() || !(cand.m_41720_() instanceof DiggerItem)) continue;
            float sp = cand.m_41691_(st);
            if (sp > bestSpeed) { bestSpeed = sp; bestSlot = i; }
        }
        if (bestSlot < 0) return;
        ItemStack tool = inv.m_8020_(bestSlot).m_41777_();
        inv.m_6836_(bestSlot, ItemStack.f_41583_);
        npc.stow(held.m_41777_()); // back to the bag, not dropped on the floor
        npc.m_8061_(EquipmentSlot.MAINHAND, tool);
        var pkt = new ClientboundSetEquipmentPacket(
                npc.m_19879_(), List.of(Pair.of(
                EquipmentSlot.MAINHAND, tool.m_41777_())));
        for (ServerPlayer sp : level.m_7654_().m_6846_().m_11314_()) {
            if (sp.m_9236_() == level && sp.m_20280_(npc) < 4096) sp.f_8906_.m_9829_(pkt);
        }
        IWOMod.LOGGER.info("[Dig] {} takes {} to dig {}",
                npc.getLogName(), tool.m_41786_().getString(), st.m_60734_().m_49954_().getString());
    }

    /** Whether there is an unobstructed sight line from the digger's eyes to
     *  the block. A block touching the feet or head cell always counts, so
     *  point-blank digging holds. */
    private static boolean canSee(ServerLevel level, Mob digger, BlockPos target) {
        BlockPos feet = digger.m_20183_();
        BlockPos head = feet.m_7494_();
        if (touching(feet, target) || touching(head, target)) return true;
        Vec3 eye = digger.m_146892_();
        Vec3 at = new Vec3(
                target.m_123341_() + 0.5, target.m_123342_() + 0.5, target.m_123343_() + 0.5);
        BlockHitResult hit = level.m_45547_(
                new ClipContext(eye, at,
                        ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, digger));
        return hit.m_6662_() == HitResult.Type.MISS
                || hit.m_82425_().equals(target);
    }

    private static boolean touching(BlockPos a, BlockPos b) {
        return Math.abs(a.m_123341_() - b.m_123341_())
                + Math.abs(a.m_123342_() - b.m_123342_())
                + Math.abs(a.m_123343_() - b.m_123343_()) <= 1;
    }

    private BlockPos target;
    private int ticks;

    public boolean active() { return target != null; }
    public BlockPos target() { return target; }

    /** Dig {@code pos}. Replaces any dig in progress. */
    public void begin(BlockPos pos) {
        this.target = pos.m_7949_();
        this.ticks = 0;
    }

    public void cancel(ServerLevel level, Mob digger) {
        if (target != null) level.m_6801_(digger.m_19879_(), target, -1);
        target = null;
        ticks = 0;
    }

    /** Tick the dig. True exactly when the block breaks this tick; false while
     *  digging or on give-up. */
    public boolean tick(ServerLevel level, Mob digger) {
        if (target == null) return false;
        BlockState st = level.m_8055_(target);
        if (st.m_60795_()) { target = null; ticks = 0; return false; }
        if (!force && !canSee(level, digger, target)) { cancel(level, digger); return false; }
        // A building block is not a block to strip-mine.
        if (!force && BuilderHelpers.isStructure(level, target)) {
            IWOMod.LOGGER.info(
                    "[Dig] {} stopped short of {} — that is part of a building, not rock",
                    digger.m_7755_().getString(), target.m_123344_());
            cancel(level, digger);
            return false;
        }
        if (ticks == 0) equipBestTool(level, digger, st);
        // Log (at most every 200 ticks) when a mimic starts digging close to its own house.
        if (ticks == 0 && digger instanceof PlayerMimic homeDigger
                && homeDigger.hasHouse() && homeDigger.getHousePos() != null
                && Math.abs(target.m_123341_() - homeDigger.getHousePos().m_123341_()) <= 6
                && Math.abs(target.m_123343_() - homeDigger.getHousePos().m_123343_()) <= 6
                && homeDigger.f_19797_ - homeDigger.homeDigLogAt > 200) {
            homeDigger.homeDigLogAt = homeDigger.f_19797_;
            IWOMod.LOGGER.info(
                    "[Dig] {} digs {} at {} — {} blocks from its own house at {}; goals: {}",
                    homeDigger.getLogName(), st.m_60734_().m_49954_().getString(), target.m_123344_(),
                    (int) Math.sqrt(homeDigger.getHousePos().m_123331_(target)),
                    homeDigger.getHousePos().m_123344_(), homeDigger.runningGoalNames());
        }

        int need = BuilderHelpers.breakTicks(level, target, st, digger.m_21205_(), digger);
        if (need == Integer.MAX_VALUE) { cancel(level, digger); return false; }
        ticks++;
        BuilderHelpers.showBreakProgress(level, digger, target, st, ticks, need);
        if (ticks % 4 == 1) digger.m_6674_(InteractionHand.MAIN_HAND);
        if (ticks < need) return false;
        level.m_5594_(null, target, st.m_60827_().m_56775_(), SoundSource.BLOCKS, 1.0f, st.m_60827_().m_56774_());
        level.m_46796_(2001, target, Block.m_49956_(st));
        level.m_6801_(digger.m_19879_(), target, -1);
        level.m_46961_(target, false);
        // Credit the broken block to the mimic's order stats.
        if (digger instanceof PlayerMimic pm) {
            MimicXp.orderBlockBroken(
                    pm, st.m_60834_());
        }
        target = null;
        ticks = 0;
        return true;
    }
}
