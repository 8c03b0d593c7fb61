/*
 * Runs a cook's kitchen order as a tick-driven step machine. Start is allowed only for a free cook
 * with an order and a store chest. Each tick then walks to the chest, runs the bake until it
 * finishes or fails, and waits at the pass. Any step that sets DONE makes the continue check fail,
 * so stop runs next: it shelves a ready meal still in the inventory, clears the order and arms the
 * cooldown.
 */
package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.Approach;
import com.lannoto.insanitywithothers.common.entity.social.BakeJob;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.social.MimicXp;
import com.lannoto.insanitywithothers.common.entity.social.ShopStall;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 *  A cook's kitchen order: walk to the stall's store chest, bake the ordered item there, then wait
 *  at the pass for it to be collected. An uncollected meal goes on the shelf.
 */
public class KitchenGoal extends Goal {

    /**
     * The cook must be within this distance of the chest before the bake may start.
     */
    private static final double AT_CHEST = 2.0D;
    /**
     * HOLD_PATIENCE of 400 ticks is the 20 seconds the log reports, since it divides by 20 ticks
     * per second.
     */
    private static final int LEG_PATIENCE = 400, HOLD_PATIENCE = 400;
    /**
     * Counted down only on start checks, and set again by every stop.
     */
    private static final int COOLDOWN = 40;                  // ticks before the goal may start again (~2s)

    private final PlayerMimic npc;

    private enum Step {
        TO_STORE,    // walk to the store chest
        MAKING,      // BakeJob does the cooking
        PASS,        // wait for the meal to be collected
        DONE
    }

    private final Approach walk = new Approach();
    /** Cooks the ordered item. */
    private final BakeJob bake = new BakeJob("Kitchen");

    private Step step = Step.DONE;
    /**
     * Copied from the mimic at start; the ticks use this copy, while the continue check only asks
     * that the mimic still holds some order.
     */
    private Item order = null;
    /**
     * legTicks spans the whole walk to the chest, as only start clears it; held is cleared on
     * entering PASS.
     */
    private int legTicks = 0, held = 0, cooldown = 0;

    public KitchenGoal(PlayerMimic npc) {
        this.npc = npc;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // Checked first, so no other check runs until the cooldown reaches zero.
        if (cooldown > 0) { cooldown--; return false; }
        if (npc.isCaptive() || npc.isRestingInBed()) return false;
        if (npc.m_5448_() != null) return false;
        if (!(npc.m_9236_() instanceof ServerLevel)) return false;
        if (npc.getRole() != MimicRole.COOK) return false;
        if (npc.getKitchenOrder() == null) return false;
        // Without a store chest there is nothing to cook from.
        return ShopStall.stockChest(npc) != null;
    }

    @Override
    public boolean m_8045_() {
        // The order being cleared on the mimic ends the goal at once, as does any step reaching
        // DONE.
        return step != Step.DONE && !npc.isCaptive() && npc.getKitchenOrder() != null;
    }

    @Override
    public void m_8056_() {
        order = npc.getKitchenOrder();
        step = Step.TO_STORE;
        legTicks = 0; held = 0; walk.reset(); bake.reset();
        if (npc.isDebugShopkeeper()) walk.loud();
        IWOMod.LOGGER.info("[Kitchen] {} takes the order for {} and goes for the ingredients",
                npc.getBaseName(), name(order));
    }

    @Override
    public void m_8041_() {
        npc.m_21573_().m_26573_();
        walk.reset();

        // A finished meal nobody collected is put back into the stall's stock.
        if (npc.isKitchenOrderReady() && order != null
                && npc.getInventory() != null && npc.getInventory().consume(order, 1) > 0) {
            ShopStall.restock(npc, order, 1);
            IWOMod.LOGGER.info("[Kitchen] nobody collected {}'s {} — it goes on the shelf",
                    npc.getBaseName(), name(order));
        }

        // Cleared on every stop, failures included, so a failed order is not picked up again.
        npc.clearKitchenOrder();
        bake.reset();
        step = Step.DONE;
        order = null;
        cooldown = COOLDOWN;
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level) || order == null) { step = Step.DONE; return; }

        switch (step) {
            case TO_STORE -> {
                BlockPos chest = ShopStall.stockChest(npc);
                if (chest == null) { give("its store room is gone"); return; }
                // On arrival the walk stops and the bake starts; false from start means the
                // ingredients are missing.
                if (npc.m_20183_().m_123314_(chest, AT_CHEST)) {
                    npc.m_21573_().m_26573_();
                    if (!bake.start(level, npc, order)) { give("the shelf has not the makings of a " + name(order)); return; }
                    step = Step.MAKING;
                } else if (!leg(level, chest)) give("it could not reach the store room");
            }
            case MAKING -> {
                // Any state other than DONE or FAILED keeps the step at MAKING for another tick.
                var r = bake.tick(level, npc);
                if (r == BakeJob.State.DONE) {
                    MimicXp.completed(npc, MimicRole.COOK);
                    npc.setKitchenOrderReady(true);
                    npc.speak(Component.m_237110_(
                            "speech.insanitywithothers.serve.plate_up", new Object[]{new ItemStack(order).m_41786_()}));
                    step = Step.PASS; held = 0;
                } else if (r == BakeJob.State.FAILED) {
                    give("the bake came to nothing");
                }
            }
            case PASS -> {
                npc.m_21573_().m_26573_();
                // held reaches 401 on the 401st tick at the pass, which ends the goal; stop then
                // shelves the meal if it is still there.
                if (++held > HOLD_PATIENCE) {
                    IWOMod.LOGGER.info("[Kitchen] {} waited {}s at the pass and nobody came",
                            npc.getBaseName(), HOLD_PATIENCE / 20);
                    step = Step.DONE;
                }
            }
            default -> {}
        }
    }

    /**
     * Walk toward `to`; false once the walk gives up or runs out of time.
     */
    private boolean leg(ServerLevel level, BlockPos to) {
        // A walk that gives up returns false without counting; otherwise the first 400 calls
        // return true and the 401st returns false.
        if (to == null) return false;
        walk.to(level, npc, to, 1.0D, 1.5D);
        if (walk.gaveUp()) return false;
        return ++legTicks <= LEG_PATIENCE;
    }

    /**
     * Speaks the refusal, logs the reason and ends the goal, leaving the order to be cleared by
     * stop.
     */
    private void give(String why) {
        npc.speak(Component.m_237115_("speech.insanitywithothers.serve.kitchen_cannot"));
        IWOMod.LOGGER.info("[Kitchen] {} cannot make {}: {}", npc.getBaseName(), name(order), why);
        step = Step.DONE;
    }

    private static String name(Item i) {
        // Uses the registry key's path with underscores turned to spaces, so baked_potato becomes
        // baked potato.
        return i == null ? "nothing"
                : BuiltInRegistries.f_257033_.m_7981_(i).m_135815_().replace('_', ' ');
    }
}
