package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.Containers;
import com.lannoto.insanitywithothers.common.entity.MimicInventory;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.HaulRoutes;
import com.lannoto.insanitywithothers.common.entity.social.WorkHours;
import com.lannoto.insanitywithothers.common.entity.social.WorkshopOrder;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * A HIRED working NPC packs its loose stock away when the day's work is done.
 *
 * At night, unless it is on a night shift, sleeping, resting in bed, captive,
 * fighting, raiding or away on an expedition, a hand carrying anything walks
 * to a chest and empties its inventory into it.
 *
 *   - if it carries the ordered product, that goes to the output chest, and
 *     only the product is put there.
 *   - damageable items are the hand's tools and stay with it.
 */
public class PackDownGoal extends Goal {

    /**
     * Compared against squared distance, so 4 blocks becomes 16.
     */
    private static final int REACH = 4;
    /** How many ticks a hand will walk towards the chest before giving up. */
    private static final int PATIENCE = 400;
    /** Ticks to wait after a trip before trying again. */
    private static final int COOLDOWN = 1200;

    /** The fewest carried items worth a trip. */
    private static final int WORTH_A_TRIP = 1;

    private final PlayerMimic npc;
    private BlockPos target = null;
    private int legTicks = 0;
    private int cooldown = 0;
    private boolean done = false;

    public PackDownGoal(PlayerMimic npc) {
        this.npc = npc;
        // Claims movement and looking, so goals needing either wait while the hand walks to the
        // chest.
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // The cooldown runs down only through these calls, one per call.
        if (cooldown > 0) { cooldown--; return false; }
        if (!npc.isHired()) return false;
        if (!(npc.m_9236_() instanceof ServerLevel sl)) return false;
        if (npc.isCaptive() || npc.m_5448_() != null) return false;
        // A sleeping or resting hand is left alone.
        if (npc.m_5803_() || npc.isRestingInBed()) return false;
        if (npc.isRaidingNow() || npc.isOnExpedition()) return false;
        if (WorkHours.isDaylight(sl)) return false;
        // A hand put on the night shift (Squad) works on, as does a post that keeps night hours.
        if (npc.isNightShift() || WorkHours.onNightShift(npc)) return false;
        if (carried() < WORTH_A_TRIP) return false;
        // The chest lookup probes containers, so it runs last, after every cheaper refusal.
        target = chestFor(sl);
        if (target == null) return false;
        done = false;
        legTicks = 0;
        return true;
    }

    @Override
    public boolean m_8045_() {
        if (done || target == null) return false;
        if (npc.isCaptive() || npc.m_5448_() != null) return false;
        if (!(npc.m_9236_() instanceof ServerLevel sl)) return false;
        if (WorkHours.isDaylight(sl)) return false;
        // Each call counts one step of the walk. After PATIENCE steps the trip is abandoned, and
        // daybreak also ends it.
        return ++legTicks <= PATIENCE;
    }

    @Override
    public void m_8056_() {
        IWOMod.LOGGER.info(
            "[PackDown] {} is knocking off for the night — {} item(s) to put away at {}",
            npc.getBaseName(), carried(), target.m_123344_());
    }

    @Override
    public void m_8041_() {
        npc.m_21573_().m_26573_();
        target = null;
        done = false;
        // Set whether or not anything was moved, so even a failed trip waits COOLDOWN before the
        // next try.
        cooldown = COOLDOWN;
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel sl)) { done = true; return; }
        if (target == null) { done = true; return; }

        double d = npc.m_20275_(target.m_123341_() + 0.5, target.m_123342_() + 0.5, target.m_123343_() + 0.5);
        npc.m_21563_().m_24946_(target.m_123341_() + 0.5, target.m_123342_() + 0.5, target.m_123343_() + 0.5);

        if (d > REACH * REACH) {
            // A new path is requested only when the old one has finished, not re-planned every
            // tick.
            if (!npc.m_21573_().m_26572_()) {
                npc.m_21573_().m_26519_(target.m_123341_() + 0.5, target.m_123342_(), target.m_123343_() + 0.5, 1.0);
            }
            return;
        }
        npc.m_21573_().m_26573_();
        emptyInto(sl);
        // Finished after one attempt at the chest, even if nothing fitted.
        done = true;
    }

    // ── Inventory ──────────────────────────────────────────────────────────

    private int carried() {
        MimicInventory inv = npc.getInventory();
        if (inv == null) return 0;
        int n = 0;
        for (int i = 0; i < inv.m_6643_(); i++) n += inv.m_8020_(i).m_41613_();
        return n;
    }

    /**
     * Where the stock goes — the OUTPUT chest if the hand carries the ordered
     * product, otherwise the supply chest, then the output chest, then the
     * first present chest on its haul routes. Null if none is there.
     */
    private BlockPos chestFor(ServerLevel sl) {
        Item made = ordered();
        BlockPos out = npc.getHireOutputChest();
        BlockPos in = npc.getHireSupplyChest();
        // The output chest comes first only while the ordered product is actually carried. Other
        // goods then stay carried until a later trip.
        if (made != null && out != null && npc.getInventory() != null
                && npc.getInventory().count(made) > 0
                && Containers.present(sl, out)) return out;
        if (in != null && Containers.present(sl, in)) return in;
        if (out != null && Containers.present(sl, out)) return out;
        for (HaulRoutes.Entry e : HaulRoutes.entries(npc)) {
            if (Containers.present(sl, e.pos())) return e.pos();
        }
        return null;
    }

    private void emptyInto(ServerLevel sl) {
        Container chest = Containers.at(sl, target);
        // A chest that has gone leaves the inventory untouched.
        if (chest == null) return;
        MimicInventory inv = npc.getInventory();
        if (inv == null) return;

        Item made = ordered();
        boolean deliveringProducts = made != null && target.equals(npc.getHireOutputChest())
                && inv.count(made) > 0;
        int moved = 0, kinds = 0;
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (s.m_41619_()) continue;
            // Deliveries stop at the product. The tools come home.
            if (deliveringProducts && s.m_41720_() != made) continue;
            // The ordered product goes in even if it is damageable. Any other damageable item
            // stays with the hand.
            if (s.m_41720_() != made && isWorkingKit(s)) continue;

            int before = s.m_41613_();
            // A copy goes in, so the carried stack shrinks only by what fitted. If the chest is
            // full, took is 0 and the stack is unchanged.
            int left = putIn(chest, s.m_41777_());
            int took = before - left;
            if (took <= 0) continue;
            s.m_41774_(took);
            // Emptied slots are replaced with the shared empty stack.
            if (s.m_41619_()) inv.m_6836_(i, ItemStack.f_41583_);
            moved += took;
            kinds++;
        }
        // If nothing moved, no change is marked and no sound plays.
        if (moved <= 0) return;
        inv.m_6596_();
        chest.m_6596_();
        sl.m_5594_(null, target, SoundEvents.f_11747_, SoundSource.BLOCKS, 0.4f, 1.0f);
        IWOMod.LOGGER.info(
            "[PackDown] {} put {} item(s) of {} kind(s) away in the {} chest at {}",
            npc.getBaseName(), moved, kinds,
            deliveringProducts ? "output" : "supply", target.m_123344_());
    }

    /** Damageable items are the hand's tools and stay with it. */
    private boolean isWorkingKit(ItemStack s) { return s.m_41763_(); }

    /** The item this hand was last fed to produce, if it was given an order. */
    private Item ordered() {
        Item made = WorkshopOrder.item(npc);
        // The sentinel item counts as no order, the same as null.
        return (made == null || made == Items.f_41852_) ? null : made;
    }

    /** Puts a copy of the stack into the chest, topping up matching stacks
     * first and then filling empty slots; returns how many didn't fit. */
    private int putIn(Container chest, ItemStack stack) {
        int left = stack.m_41613_();
        int max = stack.m_41741_();
        // Pass 0 tops up matching stacks and pass 1 fills empty slots, so existing stacks are
        // filled before new slots are used. Example: 40 items against a slot holding 50 of a
        // 64-stack leaves 14 in that slot and puts 26 in an empty one.
        for (int pass = 0; pass < 2 && left > 0; pass++) {
            for (int i = 0; i < chest.m_6643_() && left > 0; i++) {
                ItemStack in = chest.m_8020_(i);
                if (pass == 0) {
                    if (!in.m_41619_() && ItemStack.m_150942_(in, stack)) {
                        // Each slot is capped by both the item's stack size and the container's
                        // own limit.
                        int room = Math.min(max, chest.m_6893_()) - in.m_41613_();
                        if (room <= 0) continue;
                        int move = Math.min(room, left);
                        in.m_41769_(move);
                        chest.m_6836_(i, in);
                        left -= move;
                    }
                } else if (in.m_41619_()) {
                    int move = Math.min(Math.min(max, chest.m_6893_()), left);
                    ItemStack put = stack.m_41777_();
                    put.m_41764_(move);
                    chest.m_6836_(i, put);
                    left -= move;
                }
            }
        }
        return left;
    }
}
