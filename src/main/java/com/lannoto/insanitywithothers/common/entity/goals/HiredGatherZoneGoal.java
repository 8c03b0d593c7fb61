package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.Containers;
import com.lannoto.insanitywithothers.common.entity.MimicInventory;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.DigJob;
import com.lannoto.insanitywithothers.common.entity.social.HireOrder;
import com.lannoto.insanitywithothers.common.entity.social.MimicSpecialty;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.Tags;

/**
 * A hired worker gathers a marked zone: it walks through the box and takes every wanted block,
 * trees and stone alike.
 *
 * The rectangle is the selection; the block list is the optional filter. Chests, shulker boxes
 * and unbreakable blocks are never taken.
 */
public class HiredGatherZoneGoal extends Goal {

    /** How far it can reach to hit a block. */
    private static final int REACH = 4;
    /** A zone bigger than this is refused. */
    private static final int MAX_SCAN = 96 * 96 * 64;
    /**
     * Caps one scan's list; the list is rebuilt on every rescan, so blocks beyond the cap are
     * picked up by later scans.
     */
    private static final int MAX_TARGETS = 512;
    /**
     * Ticks between rescans while working; at 20 server ticks a second this is ten seconds.
     */
    private static final int RESCAN_TICKS = 200;

    /**
     * Shared by every message sent through tell, not kept per message.
     */
    private static final int TELL_COOLDOWN = 200;

    private final PlayerMimic npc;
    private final List<BlockPos> targets = new ArrayList<>();
    private final DigJob dig = new DigJob();
    private int rescanIn;
    private int tellCooldown;
    private boolean depositing;
    /** The tool the worker asked for last, so it does not hail the owner about the same thing twice. */
    private Item askedFor;

    public HiredGatherZoneGoal(PlayerMimic npc) {
        this.npc = npc;
        // While this goal runs, the selector keeps other goals that claim movement or looking from
        // running alongside it.
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    private boolean ordered() {
        return npc.isHired()
                && npc.getHireOrder() == HireOrder.GATHER
                && npc.getHireBuildMarker() != null
                && npc.getHireAreaMax() != null;
    }

    @Override
    public boolean m_8036_() {
        // The zone is scanned here, and start relies on this scan having filled the target list.
        if (npc.isCaptive() || !ordered()) return false;
        // A worker may decide this particular day is not for work.
        if (npc.traitSkippingOrdersToday()) return false;
        if (!(npc.m_9236_() instanceof ServerLevel serverLevel)) return false;
        scan(serverLevel);
        return !targets.isEmpty();
    }

    @Override
    public boolean m_8045_() {
        // Depositing keeps the goal alive even after the last target is gone, so a full pack is
        // always emptied first.
        return ordered() && (!targets.isEmpty() || depositing);
    }

    @Override
    public void m_8056_() {
        rescanIn = RESCAN_TICKS;
        depositing = false;
        IWOMod.LOGGER.info("[PlayerMimic] {} gathering {} block(s) from the marked zone {}",
                npc.getLogName(), targets.size(), describeFilter());
    }

    @Override
    public void m_8041_() {
        npc.m_21573_().m_26573_();
        if (npc.m_9236_() instanceof ServerLevel serverLevel) {
            dig.cancel(serverLevel, npc);
        }
        targets.clear();
    }

    /** Whether any slot is empty or holds a stack that is not yet full. */
    private boolean hasRoom() {
        MimicInventory inv = npc.getInventory();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack stack = inv.m_8020_(i);
            // Any stack below its limit counts as room, even one of another item; a drop that does
            // not fit is popped at the block.
            if (stack.m_41619_() || stack.m_41613_() < stack.m_41741_()) return true;
        }
        return false;
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return;
        if (tellCooldown > 0) tellCooldown--;

        // Empty the pack once it is full, and keep at it until the deposit is done.
        if (!depositing && !hasRoom()) {
            depositing = true;
        }
        if (depositing) {
            if (deposit(level)) depositing = false;
            return;
        }

        // The rescan timer only runs while not depositing, because a deposit returns before this
        // point.
        if (--rescanIn <= 0) {
            rescanIn = RESCAN_TICKS;
            scan(level);
        }
        if (targets.isEmpty()) return;

        BlockPos target = targets.get(0);
        BlockState st = level.m_8055_(target);
        // The block may have been broken or changed since the scan, so the target is dropped
        // rather than dug.
        if (st.m_60795_() || !wanted(st)) {
            targets.remove(0);
            dig.cancel(level, npc);
            return;
        }

        // Without a fitting tool it does not dig; it fetches one or asks for it.
        if (!canHarvest(st)) {
            dig.cancel(level, npc);
            // Walk to the supply chest first; canHarvest takes a tool from it once in reach.
            BlockPos chest = npc.getHireSupplyChest();
            // 16.0 is a squared distance of four blocks and must match the limit in canHarvest, or
            // the worker would stop short of the chest and never take from it.
            if (chest != null && npc.m_20275_(chest.m_123341_() + 0.5, chest.m_123342_() + 0.5, chest.m_123343_() + 0.5) > 16.0D) {
                npc.m_21563_().m_24946_(chest.m_123341_() + 0.5, chest.m_123342_() + 0.5, chest.m_123343_() + 0.5);
                if (!npc.m_21573_().m_26572_()) {
                    npc.m_21573_().m_26519_(chest.m_123341_() + 0.5, chest.m_123342_(), chest.m_123343_() + 0.5, 1.0D);
                }
                return;
            }
            // No chest, or nothing fitting in it: ask the owner for one tool.
            npc.m_21573_().m_26573_();
            npc.m_21563_().m_24946_(target.m_123341_() + 0.5, target.m_123342_() + 0.5, target.m_123343_() + 0.5);
            askForTool(level, st);
            return;
        }

        // Walks over when the block is out of reach.
        if (npc.m_20275_(target.m_123341_() + 0.5, target.m_123342_() + 0.5, target.m_123343_() + 0.5) > (REACH * REACH)) {
            dig.cancel(level, npc);
            npc.m_21563_().m_24946_(target.m_123341_() + 0.5, target.m_123342_() + 0.5, target.m_123343_() + 0.5);
            if (!npc.m_21573_().m_26572_()) {
                npc.m_21573_().m_26519_(target.m_123341_() + 0.5, target.m_123342_(), target.m_123343_() + 0.5, 1.0D);
            }
            return;
        }
        npc.m_21573_().m_26573_();
        npc.m_21563_().m_24946_(target.m_123341_() + 0.5, target.m_123342_() + 0.5, target.m_123343_() + 0.5);

        // The dig job breaks the block over several ticks; only go on once it is done.
        if (!dig.active() || !target.equals(dig.target())) {
            dig.begin(target);
        }
        if (!dig.tick(level, npc)) return;

        // Collect the block's drops as if harvested with the held item.
        List<ItemStack> drops = Block.m_49874_(st, level, target, level.m_7702_(target), npc, npc.m_21205_());

        // Worker multipliers: a miner doubles any ore they take; a lumberjack doubles any wood
        // they take. Applied to every drop before it reaches the inventory.
        boolean ore = st.m_204336_(Tags.Blocks.ORES);
        boolean wood = st.m_204336_(BlockTags.f_13106_);
        boolean doubling = (ore && MimicSpecialty.minerDoublesOre(npc))
                || (wood && MimicSpecialty.lumberjackDoublesWood(npc));

        for (ItemStack drop : drops) {
            // For example, a doubling miner taking a block that drops 3 items adds 6.
            int count = doubling ? drop.m_41613_() * 2 : drop.m_41613_();
            int left = npc.getInventory().add(drop.m_41720_(), count);
            if (left > 0) {
                Block.m_49840_(level, target, new ItemStack(drop.m_41720_(), left));
            }
        }
        // Depending on traits, mining ore may cost a point of health or yield one extra drop.
        if (ore && !drops.isEmpty()) {
            if (npc.traitMineHurts()) {
                // Health never drops below 1, so this trait cannot kill the worker.
                npc.m_21153_(Math.max(1.0F, npc.m_21223_() - 1.0F));
            }
            if (npc.traitMineLucky()) {
                // The lucky extra is a single item of the first drop's kind and is not doubled.
                ItemStack first = drops.get(0);
                int left = npc.getInventory().add(first.m_41720_(), 1);
                if (left > 0) {
                    Block.m_49840_(level, target, new ItemStack(first.m_41720_(), left));
                }
            }
        }

        // The held tool wears by one, or by three for an axe on logs with the matching trait.
        ItemStack tool = npc.m_21205_();
        if (tool.m_41763_()) {
            // A matching-trait axe on a log loses 3 durability per block; any other case loses 1.
            int wear = (wood && tool.m_41720_() instanceof AxeItem
                    && npc.traitAxeWearsThrice()) ? 3 : 1;
            // When the tool breaks, the main hand is emptied.
            tool.m_41622_(wear, npc, e -> e.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_));
        }

        // The target is removed only after a finished dig, so an unfinished one is tried again
        // next tick.
        targets.remove(0);
    }

    /**
     * True when the worker holds something that harvests this block, or could equip such a tool
     * from its pack or from the supply chest it stands at.
     */
    private boolean canHarvest(BlockState st) {
        // A block that needs no tool is always harvestable, even bare-handed.
        if (!st.m_60834_()) return true;
        ItemStack held = npc.m_21205_();
        if (!held.m_41619_() && held.m_41735_(st)) return true;

        // The worker's own pack may still hold a fitting tool.
        MimicInventory inv = npc.getInventory();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack stack = inv.m_8020_(i);
            if (!stack.m_41619_() && stack.m_41735_(st)) {
                // equip puts a copy in the hand, so the slot must be emptied or the tool would
                // exist twice. Emptied first, it can take what was in the hand.
                inv.m_6836_(i, ItemStack.f_41583_);
                equip(stack);
                return true;
            }
        }
        // Then the supply chest, but only when standing at it.
        BlockPos chest = npc.getHireSupplyChest();
        Container chestInv = chest == null ? null : Containers.at(npc.m_9236_(), chest);
        // Same four-block limit as the walk in tick.
        if (chestInv != null && npc.m_20275_(chest.m_123341_() + 0.5, chest.m_123342_() + 0.5, chest.m_123343_() + 0.5) <= 16.0D) {
            for (int i = 0; i < chestInv.m_6643_(); i++) {
                ItemStack stack = chestInv.m_8020_(i);
                if (!stack.m_41619_() && stack.m_41735_(st)) {
                    equip(stack);
                    chestInv.m_6836_(i, ItemStack.f_41583_);
                    // Marks the chest as changed so its new contents are saved.
                    chestInv.m_6596_();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Puts the tool in the hand. What was in the hand goes into the pack.
     */
    private void equip(ItemStack tool) {
        // Copied before the hand slot is overwritten, so the old item is not lost.
        ItemStack previous = npc.m_21205_().m_41777_();
        npc.m_8061_(EquipmentSlot.MAINHAND, tool.m_41777_());
        if (!previous.m_41619_()) {
            ItemStack rest = npc.getInventory().m_19173_(previous);
            if (!rest.m_41619_()) {
                Block.m_49840_(npc.m_9236_(), npc.m_20183_(), rest);
            }
        }
    }

    /**
     * Asks the owner for a fitting tool. The same request is repeated only after the message
     * cooldown has run out.
     */
    private void askForTool(ServerLevel level, BlockState st) {
        Item want = toolFor(st);
        // tell still holds back every message during the cooldown, so a request for a different
        // tool waits too; askedFor is updated even when tell sends nothing.
        if (want == askedFor && tellCooldown > 0) return;
        askedFor = want;
        // § codes are Minecraft formatting codes: yellow text with the tool and block names in
        // white.
        tell(level, "§eI need a §f" + new ItemStack(want).m_41786_().getString()
                + "§e to take the §f" + st.m_60734_().m_49954_().getString()
                + "§e. Hand me one, or leave it in the supply chest.");
    }

    private static Item toolFor(BlockState st) {
        if (st.m_204336_(BlockTags.f_144282_)) return Items.f_42422_;
        if (st.m_204336_(BlockTags.f_144280_)) return Items.f_42423_;
        if (st.m_204336_(BlockTags.f_144283_)) return Items.f_42421_;
        if (st.m_204336_(BlockTags.f_144281_)) return Items.f_42424_;
        // A block in no mineable tag falls back to a pickaxe request.
        return Items.f_42422_;
    }

    private boolean wanted(BlockState st) {
        if (st.m_60795_()) return false;
        // Storage is never something it walks off with.
        if (st.m_60734_() instanceof ChestBlock
                || st.m_204336_(BlockTags.f_13083_)) {
            return false;
        }
        // Unbreakable blocks have a negative hardness and are skipped.
        if (st.m_60800_(npc.m_9236_(), BlockPos.f_121853_) < 0.0F) return false;
        // The owner's filter decides the rest.
        return npc.passesGatherFilter(st.m_60734_());
    }

    /** Collects the wanted blocks in the zone, nearest first. */
    private void scan(ServerLevel level) {
        targets.clear();
        BlockPos marker = npc.getHireBuildMarker();
        BlockPos areaMax = npc.getHireAreaMax();
        if (marker == null || areaMax == null) return;

        // Either corner may be the smaller, so the box is normalised first.
        BlockPos min = new BlockPos(
                Math.min(marker.m_123341_(), areaMax.m_123341_()),
                Math.min(marker.m_123342_(), areaMax.m_123342_()),
                Math.min(marker.m_123343_(), areaMax.m_123343_()));
        BlockPos max = new BlockPos(
                Math.max(marker.m_123341_(), areaMax.m_123341_()),
                Math.max(marker.m_123342_(), areaMax.m_123342_()),
                Math.max(marker.m_123343_(), areaMax.m_123343_()));

        // Computed as a long with inclusive bounds: corners (0,0,0) and (9,4,9) give 10 * 5 * 10 =
        // 500 blocks; the limit is 96 * 96 * 64 = 589,824.
        long volume = (long) (max.m_123341_() - min.m_123341_() + 1) * (max.m_123342_() - min.m_123342_() + 1) * (max.m_123343_() - min.m_123343_() + 1);
        if (volume > MAX_SCAN) {
            // The list is already empty, so canUse fails and the worker stays idle until the zone
            // is made smaller.
            tell(level, "§eThat zone is too big for me to work through — mark a smaller one.");
            return;
        }

        BlockPos supply = npc.getHireSupplyChest();
        for (BlockPos p : BlockPos.m_121940_(min, max)) {
            // The cap applies in iteration order, so the list holds the nearest of the first 512
            // found, not the nearest in the whole zone.
            if (targets.size() >= MAX_TARGETS) break;
            // It never strips its own supply chest.
            if (supply != null && p.equals(supply)) continue;
            if (wanted(level.m_8055_(p))) {
                // betweenClosed reuses one mutable position, so each kept position must be copied.
                targets.add(p.m_7949_());
            }
        }
        // Nearest first.
        targets.sort(Comparator.comparingDouble(
                pos -> npc.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5)));
    }

    /**
     * Sends a status message to its employer, at most once per cooldown.
     */
    private void tell(ServerLevel level, String msg) {
        // The cooldown starts even when the employer is offline, so that message is lost.
        if (tellCooldown > 0 || npc.getEmployerId() == null) return;
        tellCooldown = TELL_COOLDOWN;
        Player player = level.m_46003_(npc.getEmployerId());
        if (player != null) {
            player.m_5661_(Component.m_237113_(msg), true);
        }
    }

    /**
     * Short description of the block filter, for the log.
     */
    private String describeFilter() {
        Set<Block> filter = npc.getHireBlockFilter();
        if (filter.isEmpty()) {
            return "(everything in it)";
        }
        return (npc.isHireBlockFilterBlacklist() ? "(all but " : "(only ") + filter.size() + " kind(s))";
    }

    /**
     * Walks to the supply chest and empties the pack into it; without a usable chest, or when the
     * pack is still full afterwards, it hands the items to the employer instead. Returns true once
     * the deposit is done.
     */
    private boolean deposit(ServerLevel level) {
        BlockPos chest = npc.getHireSupplyChest();
        if (chest == null || !Containers.present(level, chest)) {
            // No chest to bring it to, so the employer gets it.
            return handToEmployer(level);
        }

        if (npc.m_20275_(chest.m_123341_() + 0.5, chest.m_123342_() + 0.5, chest.m_123343_() + 0.5) > 16.0D) {
            npc.m_21563_().m_24946_(chest.m_123341_() + 0.5, chest.m_123342_() + 0.5, chest.m_123343_() + 0.5);
            if (!npc.m_21573_().m_26572_()) {
                npc.m_21573_().m_26519_(chest.m_123341_() + 0.5, chest.m_123342_(), chest.m_123343_() + 0.5, 1.0D);
            }
            return false;
        }
        npc.m_21573_().m_26573_();

        Container chestInv = Containers.at(level, chest);
        // The chest may be present yet not give a container, so this is checked again.
        if (chestInv == null) return handToEmployer(level);

        MimicInventory inv = npc.getInventory();
        boolean moved = false;
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack stack = inv.m_8020_(i);
            if (stack.m_41619_()) continue;
            ItemStack rest = putIn(chestInv, stack);
            if (rest.m_41613_() != stack.m_41613_()) moved = true;
            inv.m_6836_(i, rest.m_41619_() ? ItemStack.f_41583_ : rest);
        }
        if (moved) {
            chestInv.m_6596_();
            level.m_5594_(null, chest, SoundEvents.f_11749_,
                    SoundSource.BLOCKS, 0.4F, 1.0F);
        }

        // A slot freed by even one moved item counts as room, so only a completely stuck pack goes
        // to the employer.
        if (!hasRoom()) {
            // Still full: the chest is full too.
            return handToEmployer(level);
        }
        return true;
    }

    /**
     * No chest to put it in — walk back to the owner and hand it over, instead of stopping to
     * stand there with a full inventory it will never empty.
     */
    private boolean handToEmployer(ServerLevel level) {
        if (npc.getEmployerId() == null) {
            tell(level, "§eMy pack is full — give me a chest to put this in.");
            // Returning false keeps depositing set, so the goal retries every tick; tell throttles
            // the repeated message.
            return false;
        }
        Player player = level.m_46003_(npc.getEmployerId());
        if (player == null) {
            tell(level, "§eMy pack is full and I cannot find you.");
            return false;
        }
        // 9.0 is a squared distance of three blocks.
        if (npc.m_20280_(player) > 9.0D) {
            npc.m_21563_().m_24960_(player, 30.0F, 30.0F);
            if (!npc.m_21573_().m_26572_()) {
                npc.m_21573_().m_5624_(player, 1.0D);
            }
            return false;
        }
        npc.m_21573_().m_26573_();

        MimicInventory inv = npc.getInventory();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack stack = inv.m_8020_(i);
            if (stack.m_41619_()) continue;
            if (!player.m_150109_().m_36054_(stack)) {
                // The player's own pack is full too — drop what is left at their feet.
                player.m_36176_(stack, false);
            }
            // The slot is cleared whether the items went into the player's pack or were dropped.
            inv.m_6836_(i, ItemStack.f_41583_);
        }
        level.m_5594_(null, npc.m_20183_(), SoundEvents.f_12019_,
                SoundSource.PLAYERS, 0.5F, 1.0F);
        return true;
    }

    /** Puts a copy of `stack` into `chest`, topping up matching stacks until an empty slot takes the rest, and returns what is left over. */
    private static ItemStack putIn(Container chest, ItemStack stack) {
        ItemStack rest = stack.m_41777_();
        for (int i = 0; i < chest.m_6643_() && !rest.m_41619_(); i++) {
            ItemStack slot = chest.m_8020_(i);
            if (slot.m_41619_()) {
                // The first empty slot takes all that is left, so matching stacks further along
                // are not topped up.
                chest.m_6836_(i, rest.m_41777_());
                return ItemStack.f_41583_;
            }
            if (ItemStack.m_150942_(slot, rest)) {
                // Room is bounded by the smaller of the item's and the chest's stack limits: a
                // 40-item stack with both limits at 64 takes 24 more.
                int room = Math.min(slot.m_41741_(), chest.m_6893_()) - slot.m_41613_();
                if (room > 0) {
                    int move = Math.min(room, rest.m_41613_());
                    slot.m_41769_(move);
                    rest.m_41774_(move);
                }
            }
        }
        return rest;
    }
}
