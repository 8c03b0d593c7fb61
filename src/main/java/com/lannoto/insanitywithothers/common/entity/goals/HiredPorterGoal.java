package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.Containers;
import com.lannoto.insanitywithothers.common.entity.MimicInventory;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.HaulRoutes;
import com.lannoto.insanitywithothers.common.entity.social.HireOrder;
import com.lannoto.insanitywithothers.common.entity.social.MimicXp;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Carry what was ordered to where it goes — a {@link HireOrder#HAUL haul} job.
 *
 * <h3>Standalone handbook</h3>
 * <ul>
 *   <li><b>Mechanism:</b> TAKE from the nearest source holding a routable item,
 *       as much of that item as the inventory holds. CARRY it to the chest that
 *       routes it, depositing only the carried item. Rest for
 *       {@link #IDLE_TICKS} when no source has anything to carry.</li>
 *   <li><b>Completion / returns:</b> the goal never completes — it runs while
 *       the order does.</li>
 *   <li><b>Edge cases:</b> routes must be ready ({@link HaulRoutes#ready}); a
 *       missing source or destination, a full destination or an unreachable
 *       target is told to the employer. Skipping orders for the day stands the
 *       porter down.</li>
 * </ul>
 */
public class HiredPorterGoal extends Goal {

    /**
     * Reach radius for sources and destinations; walkTo compares the distance against REACH *
     * REACH = 16.
     */
    private static final int REACH = 4;
    /** A pause when no source has anything to carry. */
    private static final int IDLE_TICKS = 100;
    /** Cannot reach a target for this long and we must tell someone. */
    private static final int STUCK_TICKS = 200;
    private static final int TELL_COOLDOWN = 200;

    /**
     * TAKE loads one item type and CARRY delivers it. IDLE waits IDLE_TICKS, then returns to
     * CARRY while a load is held, otherwise to TAKE.
     */
    private enum Phase { TAKE, CARRY, IDLE }

    private final PlayerMimic npc;
    private Phase phase = Phase.TAKE;
    private int idleTimer;
    private int stuckTicks;
    private int tellCooldown;

    /** What the back is holding right now. */
    private Item load;
    /** Where the load has to go. */
    private BlockPos dropAt;

    public HiredPorterGoal(PlayerMimic npc) {
        this.npc = npc;
        m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    private boolean ordered() {
        return npc.isHired()
                && npc.getHireOrder() == HireOrder.HAUL
                && HaulRoutes.ready(npc);
    }

    @Override
    public boolean m_8036_() {
        // Skipping orders for the day is checked only here; a running porter stops only when
        // ordered() fails.
        return !npc.isCaptive() && ordered()
                && npc.m_9236_() instanceof ServerLevel
                && !npc.traitSkippingOrdersToday();
    }

    @Override
    public boolean m_8045_() {
        return ordered();
    }

    @Override
    public void m_8056_() {
        // Every start begins at TAKE with nothing loaded. tellCooldown is kept, so a recent
        // message still throttles the next.
        phase = Phase.TAKE;
        idleTimer = 0;
        stuckTicks = 0;
        load = null;
        dropAt = null;
        IWOMod.LOGGER.info("[Porter] {} starts hauling: {} source(s) → {} destination(s)",
                npc.getBaseName(), HaulRoutes.sources(npc).size(), HaulRoutes.destinations(npc).size());
    }

    @Override
    public void m_8041_() {
        npc.m_21573_().m_26573_();
        // Forgets the load, but items already taken stay in the inventory.
        load = null;
        dropAt = null;
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        if (tellCooldown > 0) {
            tellCooldown--;
        }
        switch (phase) {
            case TAKE -> tickTake(level);
            case CARRY -> tickCarry(level);
            case IDLE -> {
                npc.m_21573_().m_26573_();
                if (--idleTimer <= 0) {
                    phase = load != null ? Phase.CARRY : Phase.TAKE;
                }
            }
            default -> {
            }
        }
    }

    // ---- take -------------------------------------------------------------

    /** Walks to the nearest useful source and loads one routable item from it. */
    private void tickTake(ServerLevel level) {
        // The source is picked again every tick, so a nearer source becoming worthwhile redirects
        // the walk.
        BlockPos from = pickSource(level);
        if (from == null) {
            rest();
            return;
        }
        if (!walkTo(from)) {
            return;
        }

        Container source = Containers.at(level, from);
        if (source == null) {
            tell(level, "chat.insanitywithothers.haul.no_source");
            rest();
            return;
        }

        // One item per trip — the first routable one, gathered from every slot
        // that holds it until the inventory is full.
        List<HaulRoutes.Entry> routes = HaulRoutes.destinations(npc);
        for (int i = 0; i < source.m_6643_(); i++) {
            ItemStack s = source.m_8020_(i);
            if (s.m_41619_()) {
                continue;
            }
            HaulRoutes.Entry route = HaulRoutes.destinationFor(routes, s.m_41720_());
            // Items with no route, or whose destination container is gone, stay in the source.
            if (route == null || !Containers.present(level, route.pos())) {
                continue;
            }
            Item carried = s.m_41720_();
            int got = 0;
            // Starting at i is enough, since an earlier slot with this item would have been picked
            // first.
            for (int j = i; j < source.m_6643_(); j++) {
                ItemStack t = source.m_8020_(j);
                // Matching is by Item alone, so stacks of the same item that differ otherwise are
                // gathered together.
                if (t.m_41619_() || t.m_41720_() != carried) {
                    continue;
                }
                int leftover = npc.getInventory().m_19173_(t).m_41613_();
                int took = t.m_41613_() - leftover;
                // The inventory accepts nothing more, so gathering stops. A zero total lets the
                // outer loop try the next item.
                if (took <= 0) {
                    break;
                }
                t.m_41774_(took);
                if (t.m_41619_()) {
                    source.m_6836_(j, ItemStack.f_41583_);
                }
                got += took;
            }
            if (got > 0) {
                source.m_6596_();
                level.m_5594_(null, from, SoundEvents.f_11747_, SoundSource.BLOCKS, 0.4F, 1.0F);
                load = carried;
                dropAt = route.pos();
                phase = Phase.CARRY;
                return;
            }
        }
        // Nothing could be taken; wait and try again.
        rest();
    }

    /** Nearest source holding an item that some present destination routes. */
    private BlockPos pickSource(ServerLevel level) {
        List<HaulRoutes.Entry> dests = HaulRoutes.destinations(npc);
        BlockPos best = null;
        double nearest = Double.MAX_VALUE;
        for (BlockPos p : HaulRoutes.sources(npc)) {
            Container c = Containers.at(level, p);
            if (c == null) {
                continue;
            }
            boolean worth = false;
            // A source is worth visiting as soon as one slot holds an item whose destination
            // container is present.
            for (int i = 0; i < c.m_6643_() && !worth; i++) {
                ItemStack s = c.m_8020_(i);
                if (s.m_41619_()) {
                    continue;
                }
                HaulRoutes.Entry to = HaulRoutes.destinationFor(dests, s.m_41720_());
                worth = to != null && Containers.present(level, to.pos());
            }
            if (!worth) {
                continue;
            }
            double dist = npc.m_20275_(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5);
            if (dist < nearest) {
                nearest = dist;
                best = p;
            }
        }
        return best;
    }

    // ---- carry ------------------------------------------------------------

    private void tickCarry(ServerLevel level) {
        if (load == null || dropAt == null) {
            phase = Phase.TAKE;
            return;
        }
        if (!walkTo(dropAt)) {
            return;
        }

        Container dest = Containers.at(level, dropAt);
        if (dest == null) {
            tell(level, "chat.insanitywithothers.haul.no_dest");
            load = null;
            dropAt = null;
            rest();
            return;
        }

        // Only the carried item is delivered; anything else in the inventory stays.
        MimicInventory inv = npc.getInventory();
        boolean moved = false;
        int delivered = 0;
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (s.m_41619_() || s.m_41720_() != load) {
                continue;
            }
            int before = s.m_41613_();
            // putIn works on a copy; the slot is then replaced with what did not fit, or emptied.
            ItemStack rest = putIn(dest, s);
            if (rest.m_41613_() != before) {
                moved = true;
            }
            delivered += before - rest.m_41613_();
            inv.m_6836_(i, rest.m_41619_() ? ItemStack.f_41583_ : rest);
        }
        if (moved) {
            MimicXp.orderHauled(npc, delivered);
            dest.m_6596_();
            level.m_5594_(null, dropAt, SoundEvents.f_11747_, SoundSource.BLOCKS, 0.4F, 1.0F);
            load = null;
            dropAt = null;
            phase = Phase.TAKE;
        } else {
            // The destination is full: tell the employer and wait.
            tell(level, "chat.insanitywithothers.haul.dest_full");
            // After the rest the phase returns to CARRY, and the undelivered items remain in
            // the inventory until they fit.
            rest();
        }
    }

    private void rest() {
        idleTimer = IDLE_TICKS;
        phase = Phase.IDLE;
        npc.m_21573_().m_26573_();
    }

    /** Walks (or repaths) to a target until it is in reach; false until it is. */
    private boolean walkTo(BlockPos target) {
        if (target == null) {
            return false;
        }
        double dist = npc.m_20275_(target.m_123341_() + 0.5, target.m_123342_() + 0.5, target.m_123343_() + 0.5);
        if (dist <= REACH * REACH) {
            stuckTicks = 0;
            return true;
        }
        npc.m_21563_().m_24946_(target.m_123341_() + 0.5, target.m_123342_() + 0.5, target.m_123343_() + 0.5);
        if (!npc.m_21573_().m_26572_()) {
            npc.m_21573_().m_26519_(target.m_123341_() + 0.5, target.m_123342_(), target.m_123343_() + 0.5, 1.0);
        }
        // Every STUCK_TICKS ticks out of reach the employer is told, but the target is not
        // abandoned and walking continues.
        if (++stuckTicks > STUCK_TICKS) {
            stuckTicks = 0;
            if (npc.m_9236_() instanceof ServerLevel sl) {
                tell(sl, "chat.insanitywithothers.haul.cannot_reach");
            }
        }
        return false;
    }

    /** Fit a stack into a chest's slots; returns what did not fit. */
    private static ItemStack putIn(Container chest, ItemStack stack) {
        ItemStack rest = stack.m_41777_();
        for (int i = 0; i < chest.m_6643_() && !rest.m_41619_(); i++) {
            ItemStack slot = chest.m_8020_(i);
            if (slot.m_41619_()) {
                // An empty slot takes the whole remainder at once, which ends the fit.
                chest.m_6836_(i, rest.m_41777_());
                return ItemStack.f_41583_;
            }
            if (ItemStack.m_150942_(slot, rest)) {
                // Room is the smaller of the item's and the container's stack limit, minus what is
                // already there. Example: 50 in a slot with limit 64 leaves room for 14, so moving
                // 20 leaves 6 over.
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

    private void tell(ServerLevel level, String key) {
        // The cooldown is set even when the employer is not found in this level.
        if (tellCooldown > 0 || npc.getEmployerId() == null) {
            return;
        }
        tellCooldown = TELL_COOLDOWN;
        Player player = level.m_46003_(npc.getEmployerId());
        if (player != null) {
            player.m_5661_(
                    Component.m_237110_(key, npc.getBaseName()), true);
        }
    }
}
