package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.compat.CookingPot;
import com.lannoto.insanitywithothers.common.compat.ItemHandlerContainer;
import com.lannoto.insanitywithothers.common.compat.ModCompat;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.BuilderHelpers;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * A COOK tends a Farmer's Delight Cooking Pot.
 *
 * It goes only when a heated pot is within reach, its own pack holds the ingredients for a
 * cooking recipe, and it is allowed to act on its own. It walks to the pot, loads it, and
 * waits for the meal, giving up if the pot produces nothing.
 */
public class CookPotGoal extends Goal {

    /** Pot slots: the meal, the container it is served in, and the output. */
    private static final int MEAL_SLOT = 6;
    private static final int CONTAINER_SLOT = 7;
    private static final int OUTPUT_SLOT = 8;
    private static final int INGREDIENTS = 6;
    /**
     * Search radius for a heated pot, in blocks.
     */
    private static final int RANGE = 12;
    /**
     * Ticks allowed to reach the pot per leg; 300 ticks is 15 s at 20 ticks per second.
     */
    private static final int WALK_TICKS = 300;
    /**
     * 600 ticks, 30 s, before a silent pot is given up on.
     */
    private static final int COOK_TICKS = 600;
    private static final int COOLDOWN = 200;

    private enum Step { GO, LOAD, WAIT, DONE }

    private final PlayerMimic npc;
    private Step step = Step.DONE;
    private BlockPos pot = null;
    private net.minecraft.world.item.crafting.Recipe<?> recipe = null;
    private int legTicks  = 0;
    private int cookTicks = 0;
    private int cooldown  = 0;
    private int sayTicks  = 0;
    private static final int SAY_EVERY = 100;

    public CookPotGoal(PlayerMimic npc) {
        this.npc = npc;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // Counts down once per start check rather than once per tick; see cooldownLeft.
        if (cooldown > 0) { cooldown--; return false; }

        if (!(npc.m_9236_() instanceof ServerLevel level)) return false;
        // As a side effect, refusal also sets pot and recipe, which the rest of the run relies on.
        String why = refusal(level);
        if (why != null) {
            // Say why now and then, not every tick.
            if (npc.getRole() == MimicRole.COOK && ++sayTicks >= SAY_EVERY) {
                sayTicks = 0;
                IWOMod.LOGGER.info("[Cook] {} is not cooking: {}", npc.getBaseName(), why);
            }
            return false;
        }
        sayTicks = 0;

        step     = Step.GO;
        legTicks  = 0;
        cookTicks = 0;
        return true;
    }

    /** Says where the cook is going and what it means to make. */
    @Override
    public void m_8056_() {
        IWOMod.LOGGER.info("[Cook] {} is walking to the pot at {} to make {}",
                npc.getBaseName(), pot,
                (npc.m_9236_() instanceof ServerLevel sl && recipe != null)
                        ? recipe.m_8043_(sl.m_9598_()).m_41786_().getString()
                        : "something");
    }

    /**
     * @return Why we cannot cook right now, or {@code null} if we can and should walk.
     */
    public String refusal(ServerLevel level) {
        if (!ModCompat.isLoaded("farmersdelight"))  return "Farmer's Delight is not loaded";
        if (npc.getRole() != MimicRole.COOK)                 return "it is a " + npc.getRole() + ", not a COOK";
        if (npc.isCaptive())                        return "captive";
        if (npc.isRestingInBed() || npc.m_5803_()) return "asleep";
        if (npc.m_5448_() != null)                return "it is fighting something";

        if (!npc.autonomyAllowed()) {
            return "hired (order " + npc.getHireOrder() + ") \u2014 cooking for the larder is autonomy";
        }

        // Overwritten on each check, even when a later test refuses.
        pot = CookingPot.findHeated(level, npc.m_20183_(), RANGE);
        if (pot == null) return "no cooking pot with a LIT heat source under it within "
                + RANGE + " blocks";

        recipe = CookingPot.recipeFromPack(level, npc.getInventory());
        if (recipe == null) return "a heated pot at " + pot.m_123344_()
                + ", but it holds the ingredients for no farmersdelight:cooking recipe";

        return null;
    }

    /** Checks left before the cook looks for a pot again. */
    public int cooldownLeft() { return cooldown; }

    @Override
    public boolean m_8045_() {
        return step != Step.DONE && pot != null && !npc.isCaptive();
    }

    @Override
    public void m_8041_() {
        npc.m_21573_().m_26573_();
        step     = Step.DONE;
        pot      = null;
        recipe   = null;
        // A break between pots, so a cook that cannot finish does not run straight back to one.
        cooldown = COOLDOWN;
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level) || pot == null) { step = Step.DONE; return; }
        npc.m_21563_().m_24946_(pot.m_123341_() + 0.5, pot.m_123342_() + 0.5, pot.m_123343_() + 0.5);

        // legTicks counts only unreached ticks and resets once the pot is in reach.
        if (!BuilderHelpers.canTouch(level, npc, pot)) {
            if (++legTicks > WALK_TICKS) {
                IWOMod.LOGGER.info("[Cook] {} could not reach the pot at {} \u2014 giving it up",
                        npc.getBaseName(), pot);
                step = Step.DONE;
                return;
            }
            if (!npc.m_21573_().m_26572_()) {
                // A new path is requested only when the navigator check allows, not every tick.
                npc.m_21573_().m_26519_(pot.m_123341_() + 0.5, pot.m_123342_(), pot.m_123343_() + 0.5, 1.0);
            }
            return;
        }
        npc.m_21573_().m_26573_();
        legTicks = 0;

        ItemHandlerContainer c = CookingPot.inventoryAt(level, pot);
        // Without a pot inventory there is nothing to work with, so the run ends.
        if (c == null) { step = Step.DONE; return; }

        switch (step) {
            // Arriving spends one tick; loading starts on the next.
            case GO      -> step = Step.LOAD;
            case LOAD    -> load(level, c);
            case WAIT    -> collect(level, c);
            default      -> { }
        }
    }

    /** Fill the pot; then wait on it. */
    private void load(ServerLevel level, ItemHandlerContainer c) {
        // Every named outcome except STARTED ends the run. Any other result stays in LOAD and
        // retries next tick.
        switch (CookingPot.load(level, npc, c, recipe, pot)) {
            case BUSY               -> {
                // A pot with something already in it is not ours to use.
                IWOMod.LOGGER.info("[Cook] {} left the pot at {} alone \u2014 something is already in it",
                        npc.getBaseName(), pot);
                step = Step.DONE;
            }
            case MISSING_INGREDIENT -> {
                // The recipe looked complete, but an ingredient is missing.
                IWOMod.LOGGER.info("[Cook] {} is missing an ingredient after all \u2014 unloading", npc.getBaseName());
                step = Step.DONE;
            }
            case REFUSED            -> step = Step.DONE;
            case STARTED            -> {
                IWOMod.LOGGER.info("[Cook] {} set a pot going at {} \u2014 {}",
                        npc.getBaseName(), pot,
                        recipe.m_8043_(level.m_9598_()).m_41786_().getString());
                step      = Step.WAIT;
                cookTicks = 0;
            }
            default                 -> { }
        }
    }

    private void collect(ServerLevel level, ItemHandlerContainer c) {
        // The flag is true on wait ticks 0, 100, 200, and so on.
        int portions = CookingPot.collect(npc, c, pot, cookTicks % 100 == 0);
        if (portions > 0) {
            step = Step.DONE;
            return;
        }

        // There is no signal for done: wait for the pot to give something up,
        // and give up on it after a while.
        if (++cookTicks > COOK_TICKS) {
            IWOMod.LOGGER.info("[Cook] {} waited {}s and the pot at {} produced nothing "
                            + "\u2014 is it still heated?",
                    npc.getBaseName(), cookTicks / 20, pot);
            step = Step.DONE;
        }
    }
}
