package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.common.compat.ModCompat;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.core.MimicConfig;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;

/**
 * Walks to and picks up nearby useful loose items (food, tools, weapons, armor, blocks…) into
 * the ghost's inventory. Items it has no use for are thrown away instead.
 */
public class PickupItemsGoal extends Goal {
    private final PlayerMimic npc;
    private ItemEntity target = null;
    private int scanCooldown = 0;
    private int reachTimer = 0;

    private static final double PICKUP_RANGE  = 8.0;
    private static final double MAX_DY        = 3.0;  // ignore items this much above/below
    private static final int MAX_REACH_TICKS  = 80;   // give up path after 4s
    // Don't re-reach the same drop over and over (e.g. one floating just out of reach).
    private final Map<Integer, Integer> unreachable = new HashMap<>();

    public PickupItemsGoal(PlayerMimic npc) {
        this.npc = npc;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // When this returns false early, the blacklist below is not aged, so blocked ids keep
        // their count while pickup is off, building or captive.
        if (!MimicConfig.ENABLE_PICKUP.get()) return false;
        if (npc.isBuildingHouse() || npc.isCaptive()) return false;
        // Each entry counts down once per call here, so a count of 200 lasts 200 calls that get
        // past the two gates above.
        unreachable.entrySet().removeIf(e -> { e.setValue(e.getValue() - 1); return e.getValue() <= 0; }); // forget now-retryable drops
        if (scanCooldown > 0) { scanCooldown--; return false; }

        ItemEntity found = findNearbyItem();
        // An empty scan waits 20 calls before the next box search.
        if (found == null) { scanCooldown = 20; return false; }
        target = found;
        return true;
    }

    @Override
    public boolean m_8045_() {
        return target != null && target.m_6084_() && !npc.isBuildingHouse() && !npc.isCaptive();
    }

    @Override
    public void m_8056_() { reachTimer = 0; }

    @Override
    public void m_8041_() {
        target = null;
        // Short rest before scanning for the next item (a longer give-up cooldown is kept).
        scanCooldown = Math.max(scanCooldown, 10);
    }

    @Override
    public void m_8037_() {
        // The target can vanish between ticks, picked up by someone else or despawned, so check
        // before steering toward it.
        if (target == null || !target.m_6084_()) return;
        npc.m_21563_().m_148051_(target);

        // Give up if we can't reach it in a few seconds (caught in terrain, unreachable).
        if (++reachTimer > MAX_REACH_TICKS) {
            giveUpOnTarget();
            return;
        }

        // Whenever navigation is idle, path to the item's CURRENT position — it can fall/roll
        // away from where it was first spotted.
        if (!npc.m_21573_().m_26572_()) {
            Path p = npc.m_21573_().m_7864_(target.m_20183_(), 0);
            // A missing path, or one rejected by m_77403_, blacklists the item at once instead of
            // waiting out the timer.
            if (p == null || !p.m_77403_()) { giveUpOnTarget(); return; } // truly unreachable
            npc.m_21573_().m_26536_(p, 1.1);
        }

        // The base is about 1.41 blocks plus the trait bonus. With a bonus of 0.5, reach is about
        // 1.91, compared squared as about 3.66.
        double reach = Math.sqrt(2.0) + npc.traitPickupRange();
        if (npc.m_20280_(target) < reach * reach) {
            ItemStack stack = target.m_32055_();
            if (isUseful(stack.m_41720_())) {
                // Pour it into the ghost's bag.
                int left = npc.getInventory().m_19173_(stack).m_41613_();
                // left is what did not fit. Only a stack that went in fully ends the ground
                // entity; a partial fit shrinks it in place.
                if (left <= 0) {
                    target.m_146870_();
                } else {
                    stack.m_41764_(left); // bag full? leave the remainder on the ground
                }
                if (npc.m_9236_() instanceof ServerLevel sl) {
                    sl.m_5594_(null, npc.m_20183_(), SoundEvents.f_12019_,
                            SoundSource.NEUTRAL, 0.3F, 1.0F);
                }
            } else {
                // Not useful — it's junk, so get rid of it.
                discardUnwanted(target);
            }
            // Cleared after either outcome, so the continue check fails and the goal stops with
            // its 10-tick rest.
            target = null;
        }
    }

    /**
     * Stop on a drop the ghost can't reach: blacklist it for a while and cool down longer, so it
     * stands down instead of re-pathing to the same unreachable item every couple of seconds.
     */
    private void giveUpOnTarget() {
        // Keyed by entity id, so the same drop is skipped by findNearbyItem for the next 200 aging
        // steps.
        if (target != null) unreachable.put(target.m_19879_(), 200);
        target = null;
        reachTimer = 0;
        scanCooldown = 20;
        npc.m_21573_().m_26573_();
    }

    private ItemEntity findNearbyItem() {
        AABB box = npc.m_20191_().m_82400_(PICKUP_RANGE);
        // Items more than MAX_DY above or below are filtered out even though the box reaches 8
        // blocks vertically.
        List<ItemEntity> items = npc.m_9236_().m_6443_(ItemEntity.class, box,
                e -> e.m_6084_() && !e.m_32055_().m_41619_() && !e.m_32063_() && !unreachable.containsKey(e.m_19879_())
                        && !ModCompat.isShunned(e.m_32055_().m_41720_())
                        && Math.abs(e.m_20186_() - npc.m_20186_()) <= MAX_DY);
        ItemEntity best = null;
        double bestDist = Double.MAX_VALUE;
        // Compares squared distances. On a tie the first entity in list order wins.
        for (ItemEntity e : items) {
            double d = npc.m_20280_(e);
            if (d < bestDist) { bestDist = d; best = e; }
        }
        // Pick only items reachable on foot. An unpathable one (on a cliff, or across a gap) is
        // blacklisted so the search moves on to the next item instead of re-picking it forever.
        if (best != null) {
            // Only the nearest candidate is path-checked. If it fails, this call finds nothing and
            // the next scan, 20 calls later, moves to the next one.
            Path p = npc.m_21573_().m_7864_(best.m_20183_(), 0);
            if (p == null || !p.m_77403_()) { unreachable.put(best.m_19879_(), 200); return null; }
        }
        return best;
    }

    private boolean isUseful(Item item) {
        if (item.m_41472_()) return true;
        if (item instanceof TieredItem) return true;
        if (item instanceof ArmorItem) return true;
        if (item instanceof BlockItem) return true; // building materials / logs
        ItemStack s = new ItemStack(item);
        if (s.m_204117_(ItemTags.f_13182_) || s.m_204117_(ItemTags.f_13168_)) return true;
        return item == Items.f_42416_ || item == Items.f_42417_ || item == Items.f_42415_
                || item == Items.f_42413_ || item == Items.f_42616_
                || item == Items.f_42398_ || item == Items.f_42401_ || item == Items.f_42454_
                || item == Items.f_42451_
                || item == Items.f_42484_;
    }

    /**
     * Dispose of an item the ghost has no use for. If there's a hazard or a cliff edge nearby,
     * drop it down there; otherwise give it a gentle flick away from the ghost. Either way it
     * can't be picked up again for a short while.
     */
    private void discardUnwanted(ItemEntity item) {
        // Only on a server level; elsewhere the junk stays where it lies.
        if (!(npc.m_9236_() instanceof ServerLevel sl)) return;
        BlockPos hazard = findHazardOrCliff(sl);
        if (hazard != null) {
            // Roll it into the hazard/down the cliff.
            item.m_6034_(hazard.m_123341_() + 0.5, hazard.m_123342_() + 1.0, hazard.m_123343_() + 0.5);
            item.m_20334_(0, -0.2, 0);
            npc.m_6674_(InteractionHand.MAIN_HAND);
        } else {
            // Nothing to throw it over — shove it a short way off, away from the ghost.
            double dx = item.m_20185_() - npc.m_20185_();
            double dz = item.m_20189_() - npc.m_20189_();
            // The +0.01 avoids dividing by zero when the item sits on the ghost's x/z; then it
            // only pops up. Example: dx=3, dz=4 gives len 5.01 and a push of about (0.24, 0.2,
            // 0.32).
            double len = Math.sqrt(dx * dx + dz * dz) + 0.01;
            item.m_20334_((dx / len) * 0.4, 0.2, (dz / len) * 0.4);
        }
        item.m_32010_(60); // pickup delay, so it isn't grabbed straight back
    }

    /** A nearby hazard block or a drop (5+ deep) the ghost can shove an item into; null if none. */
    private BlockPos findHazardOrCliff(ServerLevel level) {
        BlockPos origin = npc.m_20183_();

        // First: a hazard block around foot level.
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                for (int dy = -3; dy <= 1; dy++) {
                    BlockPos p = origin.m_7918_(dx, dy, dz);
                    BlockState st = level.m_8055_(p);
                    if (st.m_60713_(Blocks.f_49991_)
                            || st.m_60713_(Blocks.f_50083_)
                            || st.m_60713_(Blocks.f_50683_)) {
                        return p;
                    }
                }
            }
        }

        // Second: a deep drop (skip small steps).
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                BlockPos p = origin.m_7918_(dx, -1, dz);
                // Only columns whose block one below foot level is open can start a drop.
                if (!level.m_8055_(p).m_60795_()) continue;
                int air = 0;
                BlockPos scan = p;
                // Capped at 6, so the scan stops early. 5 or more means y-1 through y-5 are all
                // open.
                while (air < 6 && level.m_8055_(scan).m_60795_()) { air++; scan = scan.m_7495_(); }
                // Returns the foot-level spot; discardUnwanted places the item one block above it.
                if (air >= 5) return origin.m_7918_(dx, 0, dz); // dump it on the edge above
            }
        }
        return null;
    }
}
