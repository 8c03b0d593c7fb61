/*
 * Keeps a mimic fed and its carried food near a fixed amount. When health drops below half or a
 * hunger counter reaches its interval, it eats carried food, or first walks to a faction chest and
 * pulls enough to carry three. When it carries more than seven, it walks to a chest and stores
 * everything above three. A phase field drives each tick: WALK_TO_CHEST either moves on to EATING
 * after a successful pull or ends in IDLE, and EATING ends in IDLE after one item. While eating,
 * the food is shown in the main hand to nearby players, and the earlier hand item is given back
 * when the bite finishes or the goal stops.
 */
package com.lannoto.insanitywithothers.common.entity.goals;

import com.mojang.datafixers.util.Pair;
import com.lannoto.insanitywithothers.common.entity.Containers;
import com.lannoto.insanitywithothers.common.entity.MimicInventory;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.Approach;
import com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers;
import com.lannoto.insanitywithothers.common.entity.social.Workplaces;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;

public class EatAndStoreGoal extends Goal {

    private final PlayerMimic npc;
    private final Approach walk = new Approach();

    private static final float LOW_HEALTH_THRESHOLD = 0.5f;
    private static final int   HUNGER_INTERVAL      = 3600; // 3 minutes between regular meals
    private static final int   MIN_CARRIED_FOOD     = 3;
    private static final int   EAT_TICKS            = 32;   // 1.6 seconds to eat
    private static final int   CHEST_SEARCH_RADIUS  = 20;

    private enum Phase { IDLE, WALK_TO_CHEST, EATING }
    private Phase    phase      = Phase.IDLE;
    private BlockPos chestPos   = null;
    private boolean  isStoring  = false;
    private int      eatTimer   = 0;
    private int      hungerTimer = 0;
    private int      chestCooldown = 0;
    /**
     * Counted down only in the start check and set after every chest visit, whether or not
     * anything moved, so the chest search is skipped for the next 60 checks.
     */
    private static final int CHEST_COOLDOWN = 60; // ticks between chest visits
    /** What was in the hand before the food was shown; given back afterwards. */
    private ItemStack heldBefore = null;

    public EatAndStoreGoal(PlayerMimic npc) {
        this.npc = npc;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // Grows by one on each start check and is reset only when a bite is finished, so hunger
        // comes from how long it has been since the last meal.
        hungerTimer++;
        if (chestCooldown > 0) chestCooldown--;

        boolean lowHealth = npc.m_21223_() < npc.m_21233_() * LOW_HEALTH_THRESHOLD;
        boolean hungry    = hungerTimer >= HUNGER_INTERVAL;
        // Storing starts above seven but keeps three, so the mimic does not bounce between storing
        // and fetching. For example, carrying 8 means 5 go into the chest.
        boolean hasSurplus = npc.getFoodCount() > MIN_CARRIED_FOOD + 4;
        if (!lowHealth && !hungry && !hasSurplus) return false;
        // The builder owns their body while they build. Without this they walk to the
        // chest to store their own stock and never get back to laying bricks.
        if (npc.isBuildingHouse()) return false;
        // Away on an expedition it eats only what it carries: the chests at home wait until it is back.
        if (npc.isOnExpedition() && (npc.getFoodCount() == 0 || !(lowHealth || hungry))) return false;

        // Eating comes before storing. If it is hungry with no food and no chest, control falls
        // through, but hasSurplus is false then because the food count is zero.
        if (lowHealth || hungry) {
            if (npc.getFoodCount() > 0) { phase = Phase.EATING; isStoring = false; return true; }

            // While the cooldown runs, no chest is searched, so a hungry mimic with empty pockets
            // simply does not start.
            chestPos = chestCooldown <= 0 ? findChest() : null;
            if (chestPos != null) {
                phase = Phase.WALK_TO_CHEST; isStoring = false; return true;
            }
        }

        if (hasSurplus) {
            chestPos = chestCooldown <= 0 ? findChest() : null;
            if (chestPos != null) {
                phase = Phase.WALK_TO_CHEST; isStoring = true; return true;
            }
        }

        return false;
    }

    /**
     * The goal keeps running until a phase handler sets IDLE.
     */
    @Override public boolean m_8045_() { return phase != Phase.IDLE; }

    @Override
    public void m_8056_() {
        eatTimer = 0;
        walk.reset();
    }

    @Override
    public void m_8041_() {
        // Stopping always clears the path, frees any Workplaces claim and gives back the hand
        // item, so an interrupted bite does not leave food in the hand.
        npc.m_21573_().m_26573_();
        phase = Phase.IDLE;
        // Free whatever this npc holds in Workplaces when the goal ends.
        if (npc.m_9236_() instanceof net.minecraft.server.level.ServerLevel sl) {
            Workplaces.release(sl, npc);
        }
        unequipFood((ServerLevel) npc.m_9236_());
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return;
        switch (phase) {
            case WALK_TO_CHEST -> tickWalkToChest(level);
            case EATING        -> tickEating(level);
            default            -> { phase = Phase.IDLE; }
        }
    }

    private void tickWalkToChest(ServerLevel level) {
        if (chestPos == null) { phase = Phase.IDLE; return; }

        double distSq = npc.m_20183_().m_123331_(chestPos);
        // Six squared blocks is about 2.45 blocks. The chest is only opened once the mimic is that
        // close.
        if (distSq > 6.0) {
            walk.to(level, npc, chestPos, 1.0, 2.4);
            return;
        }

        npc.m_21573_().m_26573_();
        npc.m_21563_().m_24946_(chestPos.m_123341_() + 0.5, chestPos.m_123342_() + 0.5, chestPos.m_123343_() + 0.5);

        Container chest = getChestContainer(level, chestPos);
        boolean didSomething = false;

        if (chest != null) {
            if (isStoring) {
                didSomething = storeSurplusFood(chest);
            } else {
                // Pulls only up to three carried. From zero, up to 3 are taken. After a pull the
                // phase becomes EATING, so it eats right at the chest.
                int need = MIN_CARRIED_FOOD - npc.getFoodCount();
                if (need > 0) {
                    int pulled = pullFoodFromContainer(chest, need);
                    if (pulled > 0) { didSomething = true; phase = Phase.EATING; }
                }
            }
        }

        if (didSomething) {
            level.m_5594_(null, chestPos, SoundEvents.f_11749_,  SoundSource.BLOCKS, 0.5f, 1.0f);
            level.m_5594_(null, chestPos, SoundEvents.f_11747_, SoundSource.BLOCKS, 0.5f, 1.0f);
            // Marks the chest as changed so the moved items are saved.
            chest.m_6596_();
        }

        chestCooldown = CHEST_COOLDOWN;
        // A store or a pull that found nothing ends the goal here.
        if (phase != Phase.EATING) phase = Phase.IDLE;
    }

    private void tickEating(ServerLevel level) {
        if (npc.getFoodCount() <= 0) { phase = Phase.IDLE; return; }

        // Equipped on the first tick of each bite only.
        if (eatTimer == 0) {
            equipFood(level);
        }
        // Ticks 0, 8, 16 and 24 each give an eating sound and an arm swing during the 32-tick
        // bite.
        if (eatTimer % 8 == 0) {
            level.m_5594_(null, npc.m_20183_(), SoundEvents.f_11912_,
                SoundSource.NEUTRAL, 0.5f, 0.9f + npc.m_217043_().m_188501_() * 0.2f);
            sendSwing(level);
        }

        eatTimer++;
        if (eatTimer < EAT_TICKS) return;
        eatTimer = 0;

        // One bite uses one item, heals 4 health points and restarts the hunger counter.
        npc.consumeFood(1);
        npc.m_5634_(4.0f);
        hungerTimer = 0;
        level.m_5594_(null, npc.m_20183_(), SoundEvents.f_12321_,
            SoundSource.NEUTRAL, 0.5f, 1.0f);

        unequipFood(level);
        phase = Phase.IDLE;
    }

    private static Container getChestContainer(ServerLevel level, BlockPos pos) {
        BlockState st = level.m_8055_(pos);
        if (st.m_60734_() instanceof ChestBlock cb) {
            // For a double chest the chest block gives the joined container. Other blocks go to
            // Containers.at.
            Container c = ChestBlock.m_51511_(cb, st, level, pos, true);
            if (c != null) return c;
        }
        return Containers.at(level, pos);
    }

    private boolean storeSurplusFood(Container chest) {
        MimicInventory inv = npc.getInventory();
        if (inv == null) return false;
        boolean moved = false;
        // Stops once the count is down to three, and each slot gives at most the excess. For
        // example, carrying 10 in stacks of 6 and 4: all 6 go, then 1 of the 4.
        for (int i = 0; i < inv.m_6643_() && npc.getFoodCount() > MIN_CARRIED_FOOD; i++) {
            ItemStack s = inv.m_8020_(i);
            // Only edible items are moved.
            if (s.m_41619_() || !s.m_41720_().m_41472_()) continue;
            int canStore = npc.getFoodCount() - MIN_CARRIED_FOOD;
            int toMove   = Math.min(s.m_41613_(), canStore);
            ItemStack moving = s.m_41777_();
            moving.m_41764_(toMove);
            ItemStack leftover = insertIntoContainer(chest, moving);
            // Only what the chest accepted is taken from the slot. An emptied slot is set to the
            // empty stack.
            int done = toMove - leftover.m_41613_();
            if (done > 0) {
                s.m_41774_(done);
                if (s.m_41619_()) inv.m_6836_(i, ItemStack.f_41583_);
                moved = true;
            }
        }
        return moved;
    }

    private int pullFoodFromContainer(Container chest, int amount) {
        MimicInventory inv = npc.getInventory();
        if (inv == null) return 0;
        int pulled = 0;
        // Takes from the chest slots in order until the amount is reached. Each slot shrinks by
        // what the inventory accepted, and add returns what did not fit.
        for (int i = 0; i < chest.m_6643_() && pulled < amount; i++) {
            ItemStack slot = chest.m_8020_(i);
            if (slot.m_41619_() || !slot.m_41720_().m_41472_()) continue;
            int take = Math.min(slot.m_41613_(), amount - pulled);
            int leftover = inv.add(slot.m_41720_(), take);
            int done = take - leftover;
            if (done > 0) {
                slot.m_41774_(done);
                pulled += done;
            }
        }
        return pulled;
    }

    /**
     * Two passes: first it tops up stacks of the same item and tags, capped at the smaller of the
     * stack limit and the container limit, then it fills empty slots. The given stack is shrunk in
     * place and returned as the remainder, which may be empty.
     */
    private static ItemStack insertIntoContainer(Container c, ItemStack stack) {
        for (int i = 0; i < c.m_6643_() && !stack.m_41619_(); i++) {
            ItemStack slot = c.m_8020_(i);
            if (!slot.m_41619_() && ItemStack.m_150942_(slot, stack)) {
                int max = Math.min(slot.m_41741_(), c.m_6893_());
                int space = max - slot.m_41613_();
                if (space > 0) { int m = Math.min(space, stack.m_41613_()); slot.m_41769_(m); stack.m_41774_(m); }
            }
        }
        for (int i = 0; i < c.m_6643_() && !stack.m_41619_(); i++) {
            if (c.m_8020_(i).m_41619_()) {
                int max = Math.min(stack.m_41741_(), c.m_6893_());
                ItemStack put = stack.m_41777_();
                put.m_41764_(Math.min(max, stack.m_41613_()));
                c.m_6836_(i, put);
                stack.m_41774_(put.m_41613_());
            }
        }
        return stack;
    }

    private BlockPos findChest() {
        return BuilderHelpers.findFactionChest(npc, CHEST_SEARCH_RADIUS);
    }

    private void equipFood(ServerLevel level) {
        ItemStack food = new ItemStack(npc.getCarriedFoodItem());
        // Recorded only when unset, so a second bite does not save the food itself as the earlier
        // hand item.
        if (heldBefore == null) heldBefore = npc.m_21205_().m_41777_();
        npc.m_8061_(EquipmentSlot.MAINHAND, food);
        var pkt = new ClientboundSetEquipmentPacket(npc.m_19879_(),
            List.of(Pair.of(EquipmentSlot.MAINHAND, food)));
        for (ServerPlayer sp : level.m_7654_().m_6846_().m_11314_()) {
            // 4096 is 64 blocks squared. Only players in this level within 64 blocks get the
            // update.
            if (sp.m_9236_() == level && sp.m_20280_(npc) < 4096.0) sp.f_8906_.m_9829_(pkt);
        }
    }

    private void unequipFood(ServerLevel level) {
        if (heldBefore == null) return;
        ItemStack back = heldBefore;
        heldBefore = null;
        npc.m_8061_(EquipmentSlot.MAINHAND, back);
        var pkt = new ClientboundSetEquipmentPacket(npc.m_19879_(),
            List.of(Pair.of(EquipmentSlot.MAINHAND, back)));
        for (ServerPlayer sp : level.m_7654_().m_6846_().m_11314_()) {
            if (sp.m_9236_() == level && sp.m_20280_(npc) < 4096.0) sp.f_8906_.m_9829_(pkt);
        }
    }

    private void sendSwing(ServerLevel level) {
        // Animation action 0 is the main-hand swing.
        var pkt = new ClientboundAnimatePacket(npc, 0);
        for (ServerPlayer sp : level.m_7654_().m_6846_().m_11314_()) {
            if (sp.m_9236_() == level && sp.m_20280_(npc) < 4096.0) sp.f_8906_.m_9829_(pkt);
        }
    }
}
