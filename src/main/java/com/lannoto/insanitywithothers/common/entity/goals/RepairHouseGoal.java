package com.lannoto.insanitywithothers.common.entity.goals;

import com.mojang.datafixers.util.Pair;
import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.MimicInventory;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.BuildMaterials;
import com.lannoto.insanitywithothers.common.entity.building.BuildProvisioner;
import com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers;
import com.lannoto.insanitywithothers.common.entity.building.HouseDesign;
import com.lannoto.insanitywithothers.common.entity.building.HousePlans;
import com.lannoto.insanitywithothers.common.entity.building.HouseTier;
import com.lannoto.insanitywithothers.common.entity.building.MimicStyle;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * Lets a mimic fix its own house: shell blocks missing from what its design would have placed
 * are put back, and dark spots on the inside walls get a wall torch.
 *
 * A house where a large share of the shell differs from the design is left alone, since it is
 * more likely a house the mimic did not build than one somebody broke.
 */
public class RepairHouseGoal extends Goal {

    /** How often to look over the house, in ticks. */
    private static final int SCAN_COOLDOWN = 400;
    /** Ticks spent at a block before placing it. */
    private static final int PLACE_INTERVAL = 8;
    /**
     * Most repairs in a single pass. The rest are left for the next pass, because {@code plan} is
     * rebuilt from nothing each time round.
     */
    private static final int MAX_REPAIRS_PER_PASS = 32;
    /** Squared horizontal distance to a block from which it can be placed; height is checked separately. */
    private static final double REACH_H_SQ = 8.0 * 8.0;
    /** How far above his feet a new block can be set from. */
    private static final int REPAIR_REACH_UP = 12;
    /** Ticks spent failing to reach a block before skipping it. */
    private static final int REACH_GIVE_UP = 120;

    private final PlayerMimic npc;
    /**
     * Filled by the start check and worked through from index. Each start rebuilds it from an
     * empty list, and stopping the goal empties it.
     */
    private final List<RepairStep> plan = new ArrayList<>();

    private int cooldown = 0;
    private int index = 0;
    private int timer = 0;
    private int reachTicks = 0;

    private BlockPos origin = null;
    /**
     * Overwritten from the design on every scan. addDarknessFixes uses them to find the inside
     * walls.
     */
    private int width = 7, depth = 7, height = 4;
    private MimicStyle.WoodType wood = MimicStyle.WoodType.OAK;

    /** Plan size found by the last pass, to notice passes that changed nothing. */
    private int lastPlanSize = 0;
    /** Passes in a row that found a plan of the same size. */
    private int stalledPasses = 0;

    /** Planks left to spend on this pass. */
    private int plankBudget = 0;
    /** Whether a table is within reach of the house, read once at the start of the pass. */
    private boolean tableNearby = false;

    public RepairHouseGoal(PlayerMimic npc) {
        this.npc = npc;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (npc.isCaptive()) return false;
        if (!npc.autonomyAllowed()) return false;
        if (!npc.hasHouse()) return false;
        // A house that is still going up is not repaired.
        if (npc.isBuildingHouse() || npc.isUpgradingHouse()) return false;

        // An unfinished build is resumed elsewhere, not repaired here.
        if (npc.getBuildResumeIndex() >= 0) {
            // These early exits set the cooldown on every call and never count it down. So once
            // the condition clears, a full wait still follows.
            cooldown = SCAN_COOLDOWN;
            return false;
        }

        HouseTier tier = HouseTier.fromLevel(npc.getHouseTier());
        if (tier == HouseTier.DIRT) {
            cooldown = SCAN_COOLDOWN;
            return false;
        }

        // A negative scale means the design of this house is not known, so there is nothing to
        // compare it against.
        if (npc.getHouseScale() < 0) {
            // 1600 ticks, since without a known design every scan would come up empty.
            cooldown = SCAN_COOLDOWN * 4;
            return false;
        }

        if (cooldown > 0) { cooldown--; return false; }

        if (npc.m_9236_() instanceof ServerLevel level) {
            origin = npc.getHousePos();
            if (origin == null) return false;

            plan.clear();
            // buildRepairPlan can empty the plan itself when too much of the shell differs. That
            // case lands in the empty branch below.
            buildRepairPlan(level);
            // Nothing missing: check again later.
            if (plan.isEmpty()) {
                cooldown = Math.max(cooldown, SCAN_COOLDOWN);
                lastPlanSize = 0;
                stalledPasses = 0;
                return false;
            }

            // Three passes in a row that leave the same number of gaps usually mean blocks he cannot
            // reach; back off for a long while.
            if (plan.size() == lastPlanSize) {
                // This reaches 3 on the fourth pass in a row of equal size, then the wait is 4000
                // ticks. Sizes are compared after the cap of 32, so passes that each fill the cap
                // also count as equal.
                stalledPasses++;
                if (stalledPasses >= 3) {
                    cooldown = SCAN_COOLDOWN * 10;
                    stalledPasses = 0;
                    return false;
                }
            } else {
                stalledPasses = 0;
            }
            lastPlanSize = plan.size();

            return true;
        }
        return false;
    }

    @Override
    public boolean m_8045_() {
        // Runs until every step has had its one try, and stops as soon as a build or upgrade
        // begins.
        return index < plan.size()
                && npc.hasHouse()
                && !npc.isBuildingHouse()
                && !npc.isUpgradingHouse();
    }

    @Override
    public void m_8056_() {
        index = 0;
        timer = 0;
        reachTicks = 0;

        // Stock for the whole pass, taken once.
        plankBudget = npc.getWoodCount() * 4;       // 1 log -> 4 planks
        // Read once per pass, within 10 of the house origin. A table placed or broken mid-pass
        // only counts from the next pass.
        tableNearby = npc.m_9236_() instanceof ServerLevel sl
                && (origin != null && BuildProvisioner.tableInReach(sl, origin, 10));
        IWOMod.LOGGER.info("[PlayerMimic] Repairing house at {} ({} blocks)", origin, plan.size());
    }

    @Override
    public void m_8041_() {
        npc.m_21573_().m_26573_();
        cooldown = SCAN_COOLDOWN;
        // Clearing here means an interrupted pass never resumes at its old index. The next start
        // rescans from nothing.
        plan.clear();
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return;

        // Runs every tick, even after the plan is used up.
        BuilderHelpers.openNearbyDoors(level, npc, 2);

        if (index >= plan.size()) return;
        RepairStep step = plan.get(index);
        BlockPos target = step.pos();

        BlockPos feet = npc.m_20183_();
        int dx = target.m_123341_() - feet.m_123341_();
        int dz = target.m_123343_() - feet.m_123343_();
        // For example, 6 across and 5 along gives 61, inside the limit of 64. Height is left to
        // canPlaceFrom.
        boolean nearEnough = (dx * dx + dz * dz) <= REACH_H_SQ;   // horizontal distance only
        boolean lowEnough = BuilderHelpers.canPlaceFrom(level, feet, target, REPAIR_REACH_UP);
        if (nearEnough && lowEnough) {
            reachTicks = 0;
            npc.m_21573_().m_26573_();
            npc.m_21563_().m_24946_(target.m_123341_() + 0.5, target.m_123342_() + 0.5, target.m_123343_() + 0.5);

            // The timer is not reset while he walks, so the first placement after arriving can
            // come in fewer than 8 ticks.
            timer++;
            if (timer < PLACE_INTERVAL) return;
            timer = 0;

            // Re-check at the moment of placing: the player may have filled it in again.
            BlockState existing = level.m_8055_(target);
            // Payment is asked for only when the spot is still open, so a block filled in
            // meanwhile costs nothing. If payment fails, the gap stays and a later scan finds it
            // again.
            if ((existing.m_60795_() || existing.m_247087_()
                    || BuilderHelpers.isClearableObstacle(existing))
                    && chargeFor(level, step.state())) {
                // Air and replaceable blocks are simply overwritten; a clearable obstacle is broken first.
                if (!existing.m_60795_() && !existing.m_247087_()) level.m_46961_(target, false);
                place(level, step);
            }
            // Moves on whether or not anything was placed, so each step gets one try per pass.
            index++;
            return;
        }

        // A block he cannot get to is skipped rather than holding up the rest of the repair.
        if (++reachTicks > REACH_GIVE_UP) {
            IWOMod.LOGGER.info("[Repair] {} cannot reach {} ({} up, {} along) \u2014 leaving that one",
                    npc.getLogName(), target, target.m_123342_() - feet.m_123342_(),
                    (int) Math.sqrt(dx * dx + dz * dz));
            // Reset so the next block gets its own 120 ticks.
            reachTicks = 0;
            index++;
            return;
        }

        // Walk towards the current block, keeping his own height
        npc.m_21573_().m_26519_(target.m_123341_() + 0.5, npc.m_20183_().m_123342_(), target.m_123343_() + 0.5, 1.0);
        npc.m_21563_().m_24946_(target.m_123341_() + 0.5, target.m_123342_() + 0.5, target.m_123343_() + 0.5);
    }

    /**
     * Pay for one block. Some blocks cost nothing, including the upper half of a door and blocks
     * without an item (other than the wall torch, which costs a torch). Otherwise the provisioner is
     * asked for the item; planks and logs can still be paid from this pass's plank budget. Returns
     * false if the block cannot be paid for, so the gap is left.
     */
    private boolean chargeFor(ServerLevel level, BlockState state) {
        Block block = state.m_60734_();
        // Blocks with this tag are placed without payment.
        if (state.m_204336_(BlockTags.f_13038_)) return true;
        // Only the lower half of a door is paid for.
        if (block instanceof DoorBlock && state.m_61143_(DoorBlock.f_52730_) != DoubleBlockHalf.LOWER) return true;
        // Blocks whose item is null or Items.f_41852_ are free. The exception is the wall torch
        // queued by addWallTorchIfDark, which is charged as the item counted there.
        Item item = block.m_5456_();
        if (item == null || item == Items.f_41852_) {
            if (block != Blocks.f_50082_) return true;
            item = Items.f_42000_;
        }
        if (BuildProvisioner.provideOne(npc, level, item, tableNearby)) return true;

        boolean wood = state.m_204336_(BlockTags.f_13090_) || state.m_204336_(BlockTags.f_13097_);
        // This fallback runs only after the provisioner refuses, and only for the two tags above.
        // The wood count is checked as well as the budget, since wood can be spent after the
        // budget was set.
        if (!wood || plankBudget <= 0 || npc.getWoodCount() <= 0) return false;
        plankBudget--;
        // Starting with 2 logs gives a budget of 8. A log goes when the budget falls to 4 and
        // again at 0, on the 4th and 8th fallback block.
        if (plankBudget % 4 == 0) npc.consumeWood(1);   // one log per four planks
        return true;
    }

    // ── Planning ───────────────────────────────────────────────────────

    /** Build the list of missing bits by scanning the house against a fresh plan of its normal shape. */
    private void buildRepairPlan(ServerLevel level) {
        HouseTier tier = HouseTier.fromLevel(npc.getHouseTier());
        BuildMaterials palette = BuildMaterials.resolve(npc, tier, false);
        HouseDesign design = HousePlans.designFor(npc, tier, palette, npc.getHouseScale(), false, Rotation.NONE);
        // Kept in fields for addDarknessFixes.
        width = design.getWidth();
        depth = design.getDepth();
        height = design.getHeight();

        int shell = 0;   // shell blocks checked, whether missing or standing
        // Only the four shell categories are counted or compared. Every other category in the
        // design is ignored.
        for (HouseDesign.PlaceStep step : design.generate(origin)) {
            switch (step.category()) {
                case STRUCTURE, ROOF, WINDOW, DOOR -> {
                    shell++;
                    addIfMissing(level, step.pos(), step.state());
                }
                default -> {}
            }
        }

        // When more than a fifth of the shell is missing, this is taken to be a house the mimic did
        // not design rather than one somebody broke, and it is left alone for a long while.
        if (!plan.isEmpty() && shell > 0 && plan.size() > shell / 5) {
            // shell / 5 is integer division. With 60 shell blocks, 13 or more gaps leave the house
            // alone. With fewer than 5, the limit is 0, so a single gap does.
            IWOMod.LOGGER.info("[Repair] {} leaves its house alone: {} of {} shell blocks differ, "
                    + "which is a house it did not design rather than one somebody broke",
                    npc.getLogName(), plan.size(), shell);
            plan.clear();
            cooldown = SCAN_COOLDOWN * 4;
            return;
        }

        // Inside lighting, after the shape is checked.
        addDarknessFixes(level, origin);

        // Put them back going up.
        plan.sort(Comparator.comparingInt(a -> a.pos().m_123342_()));
        // Only so many per pass; the rest come back in the next plan.
        if (plan.size() > MAX_REPAIRS_PER_PASS) {
            // Torches are added after the threshold, so they never count toward the fifth. Cutting
            // after the stable sort keeps the lowest 32 steps, same-height steps in scan order.
            // Torches, two above the origin, can wait a pass behind low shell gaps.
            plan.subList(MAX_REPAIRS_PER_PASS, plan.size()).clear();
        }
    }

    /**
     * Find dark spots on the inside walls of the house and queue a wall torch for each one. Only
     * done while he carries torches.
     */
    private void addDarknessFixes(ServerLevel level, BlockPos origin) {
        MimicInventory inv = npc.getInventory();
        // One torch carried is enough to queue any number of torch steps. Each is paid for only
        // when placed.
        if (inv == null || inv.count(Items.f_42000_) <= 0) return;

        // Two up from the floor, every few blocks along each wall.
        int stride = 4;
        int y = origin.m_123342_() + 2;
        // Runs from x = 2 while x < width - 2, every 4. A width of 7 gives only x = 2, and 11
        // gives 2 and 6. Offsets 1 and width - 2 (or depth - 2) sit one block in from each side.
        for (int x = 2; x < width - 2; x += stride) {
            addWallTorchIfDark(level, new BlockPos(origin.m_123341_() + x, y, origin.m_123343_() + depth - 2), Direction.NORTH);
            addWallTorchIfDark(level, new BlockPos(origin.m_123341_() + x, y, origin.m_123343_() + 1),          Direction.SOUTH);
        }
        for (int z = 2; z < depth - 2; z += stride) {
            addWallTorchIfDark(level, new BlockPos(origin.m_123341_() + 1,          y, origin.m_123343_() + z), Direction.EAST);
            addWallTorchIfDark(level, new BlockPos(origin.m_123341_() + width - 2, y, origin.m_123343_() + z), Direction.WEST);
        }
    }

    private void addWallTorchIfDark(ServerLevel level, BlockPos pos, Direction facingIntoRoom) {
        BlockState here = level.m_8055_(pos);
        // Skip spots that already hold one of these blocks.
        if (here.m_60713_(Blocks.f_50082_) || here.m_60713_(Blocks.f_50123_)) return;
        // Bright enough already.
        if (level.m_45524_(pos, 0) >= 7) return;
        // Only where the spot is free or can be cleared.
        if (!here.m_60795_() && !here.m_247087_() && !BuilderHelpers.isClearableObstacle(here)) return;
        // The torch faces facingIntoRoom, so it hangs on the wall behind it.
        plan.add(new RepairStep(pos.m_7949_(),
                Blocks.f_50082_.m_49966_().m_61124_(WallTorchBlock.f_58119_, facingIntoRoom)));
    }

    /** Queue this block for replacement only if it is genuinely gone. */
    private void addIfMissing(ServerLevel level, BlockPos pos, BlockState state) {
        BlockState existing = level.m_8055_(pos);
        // Only air, replaceable blocks or clearable obstacles count as missing. A different solid
        // block where the design has another is left in place.
        if (!existing.m_60795_() && !existing.m_247087_()
                && !BuilderHelpers.isClearableObstacle(existing))
            return;
        // Protected blocks are never overwritten.
        if (BuilderHelpers.isProtectedBlock(existing)) return;
        plan.add(new RepairStep(pos.m_7949_(), state));
    }

    // ── Placement ──────────────────────────────────────────────────────

    /**
     * Place one repaired bit the way the build goal does: nearby players see the matching item in
     * his hand and his arm swing, and the block's place sound plays.
     */
    private void place(ServerLevel level, RepairStep step) {
        // The item is only shown to players. The mimic's own hand is not changed here.
        ItemStack held = new ItemStack(step.state().m_60734_().m_5456_());

        ClientboundSetEquipmentPacket equip = new ClientboundSetEquipmentPacket(
                npc.m_19879_(), List.of(Pair.of(EquipmentSlot.MAINHAND, held)));
        ClientboundAnimatePacket swing = new ClientboundAnimatePacket(npc, 0); // 0 = swing main hand

        for (ServerPlayer sp : level.m_7654_().m_6846_().m_11314_()) {
            // Same level and under 64 blocks (4096 squared).
            if (sp.m_9236_() == level && sp.m_20280_(npc) < 64 * 64) {
                sp.f_8906_.m_9829_(equip);
                sp.f_8906_.m_9829_(swing);
            }
        }

        level.m_5594_(null, step.pos(), step.state().m_60827_().m_56777_(),
                SoundSource.BLOCKS, 1.0f, step.state().m_60827_().m_56774_());

        // Doors go in as both halves at once, from the lower block up.
        if (step.state().m_60734_() instanceof net.minecraft.world.level.block.DoorBlock) {
            // An upper-half step rebuilds from the block below, so either half puts back the whole
            // door.
            BlockPos lowerPos = step.state().m_61143_(net.minecraft.world.level.block.DoorBlock.f_52730_)
                    == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER
                    ? step.pos().m_7495_() : step.pos();
            BlockState lower = step.state().m_61124_(net.minecraft.world.level.block.DoorBlock.f_52730_,
                    net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER);
            // Flag 2, so neither half reacts to its neighbours before the other exists. The single
            // update below follows once both are in.
            level.m_7731_(lowerPos, lower, 2);
            level.m_7731_(lowerPos.m_7494_(), lower.m_61124_(net.minecraft.world.level.block.DoorBlock.f_52730_,
                    net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER), 2);
            // Neighbours are notified once, from the lower half.
            level.m_6289_(lowerPos, lower.m_60734_());
            return;
        }
        level.m_7731_(step.pos(), step.state(), 3);
    }

    // A block to put back and the state to put there
    private record RepairStep(BlockPos pos, BlockState state) {}
}
