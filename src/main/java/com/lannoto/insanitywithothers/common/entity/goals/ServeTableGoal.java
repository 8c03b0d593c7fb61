package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.Approach;
import com.lannoto.insanitywithothers.common.entity.social.BakeJob;
import com.lannoto.insanitywithothers.common.entity.social.DiningRoom;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.social.MimicSpecialty;
import com.lannoto.insanitywithothers.common.entity.social.Parley;
import com.lannoto.insanitywithothers.common.entity.social.ShopOffer;
import com.lannoto.insanitywithothers.common.entity.social.ShopStall;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

/**
 * <p>A cook or waiter serving a diner: walk to the table, take the order,
 * fetch the dish from the stock chest, carry it back, hand it over and take
 * the coin.</p>
 *
 * <p>If the chest is out of the dish, a cook tries to bake it; a waiter takes
 * the order to a free cook, waits for the plate and carries it to the
 * table.</p>
 */
public class ServeTableGoal extends Goal {

    /**
     * This is the radius around the npc used for every search: diners, waiters and cooks.
     */
    private static final int LOOK_RANGE = 24;
    private static final double AT_TABLE = 2.2;
    private static final double AT_CHEST = 2.0;
    private static final double AT_PASS = 2.5; // how close to the cook to hand over or collect
    private static final int BEAT = 30;
    private static final int LEG_PATIENCE = 500;
    private static final int KITCHEN_PATIENCE = 500; // 25s for the cook to bring up the plate
    private static final int COOLDOWN = 100;

    /**
     * A visit runs TO_TABLE, ASKING, TO_CHEST, then optionally TO_KITCHEN and WAIT_PLATE or
     * BAKING, then BACK. DONE also means no visit is in progress.
     */
    private enum Step { TO_TABLE, ASKING, TO_CHEST, TO_KITCHEN, WAIT_PLATE, BAKING, BACK, DONE }

    private final PlayerMimic npc;
    private final Approach walk = new Approach();
    private final BakeJob bake = new BakeJob("Serve");
    private final Parley talk = new Parley();
    /** {@code true} once this visit has put the order in with the cook, so it
     * is not placed twice. */
    private boolean booked = false;
    /** {@code true} once this visit has taken payment, so the diner never pays
     * twice. */
    private boolean paid = false;

    private Step step = Step.DONE;
    private PlayerMimic diner = null;
    /** The cook making {@link #ordered} when the order had to go to the
     * kitchen. */
    private PlayerMimic cook = null;
    /** The cook who plated the dish collected at the pass on this visit. */
    private PlayerMimic plateCook = null;
    private BlockPos table = null;
    private Item ordered = null;
    private int price = 0;
    private int beat = 0;
    private int legTicks = 0;
    private int waited = 0;
    private int cooldown = 0;
    private boolean carrying = false;

    public ServeTableGoal(PlayerMimic npc) {
        this.npc = npc;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (cooldown > 0) { cooldown--; return false; }
        if (npc.isCaptive() || npc.isRestingInBed()) return false;
        // Busy fighting: not serving.
        if (npc.m_5448_() != null) return false;
        if (!(npc.m_9236_() instanceof ServerLevel level)) return false;
        if (npc.getRole() != MimicRole.COOK && npc.getRole() != MimicRole.WAITER) return false;
        if (ShopStall.stockChest(npc) == null) return false; // nothing to sell from
        // Find the waiting diner first — most of the time nobody is waiting.
        if (!findDiner(level)) return false;
        // A cook stays in the kitchen while a waiter is on the floor.
        if (npc.getRole() == MimicRole.COOK && waiterOnTheFloor(level)) {
            // findDiner has already set the step to TO_TABLE. Resetting step and diner keeps the
            // continuation check false, since it needs a step other than DONE and a diner.
            step = Step.DONE;
            diner = null; // abandon this attempt clean
            return false;
        }
        return true;
    }

    @Override
    public boolean m_8045_() {
        // The visit ends when the step reaches DONE, the diner dies or loses the seat, or this npc
        // is captured. Cleanup then restocks any carried dish.
        return step != Step.DONE && diner != null && diner.m_6084_()
                && diner.getDiningSeat() != null && !npc.isCaptive();
    }

    @Override
    public void m_8056_() {
        // findDiner does not reset these fields, so each visit clears them here. booked and paid
        // start false so the order is placed and charged once per visit.
        legTicks = 0;
        beat = 0;
        waited = 0;
        talk.reset();
        booked = false;
        paid = false;
        plateCook = null;
    }

    @Override
    public void m_8041_() {
        this.npc.m_21573_().m_26573_();
        walk.reset();
        // Still carrying the dish: put it back in the stock.
        if (carrying && ordered != null) ShopStall.restock(npc, ordered, 1);
        carrying = false;
        // This drops the cook's ticket if it is ours, so an abandoned order does not leave that
        // cook busy for findCook.
        releaseKitchen();
        bake.reset();
        talk.reset();
        booked = false;
        paid = false;
        step = Step.DONE;
        diner = null;
        ordered = null;
        // The cooldown applies after every stop, served or not. The check then refuses COOLDOWN
        // (100) calls before searching again.
        cooldown = COOLDOWN;
    }

    /** Is a waiter serving the floor near this kitchen? */
    private boolean waiterOnTheFloor(ServerLevel level) {
        for (PlayerMimic m : level.m_6443_(PlayerMimic.class,
                new AABB(npc.m_20183_()).m_82400_(LOOK_RANGE),
                o -> o != npc && o.m_6084_() && !o.isCaptive()
                        && o.getRole() == MimicRole.WAITER)) {
            // Only a waiter with a stock chest counts. One without could not serve, and the cook
            // would otherwise leave the diner waiting.
            if (ShopStall.stockChest(m) != null) return true;
        }
        return false;
    }

    private boolean findDiner(ServerLevel level) {
        // The first waiting diner in the search result is taken, not the nearest, unless another
        // server is already seeing to it.
        for (PlayerMimic m : level.m_6443_(PlayerMimic.class,
                new AABB(npc.m_20183_()).m_82400_(LOOK_RANGE),
                o -> o != npc && o.m_6084_() && o.isWaitingToOrder() && !seenTo(level, o))) {
            DiningRoom.Seat seat = DiningRoom.seatAt(level, m.getDiningSeat());
            diner = m;
            // Approach to the service spot, not the chair itself.
            table = seat != null ? DiningRoom.serviceSpot(level, seat) : m.m_20183_();
            ordered = null;
            cook = null;
            step = Step.TO_TABLE;
            beat = 0;
            legTicks = 0;
            walk.reset();
            if (npc.isDebugShopkeeper()) walk.loud();
            IWOMod.LOGGER.info("[Serve] {} sees {} waiting at {} and goes over",
                    npc.getBaseName(), m.getBaseName(), m.getDiningSeat().m_123344_());
            return true;
        }
        return false;
    }

    /** Is another cook or waiter already on a visit to this diner? */
    private boolean seenTo(ServerLevel level, PlayerMimic m) {
        return !level.m_6443_(PlayerMimic.class, new AABB(m.m_20183_()).m_82400_(LOOK_RANGE),
                o -> o != npc && o.f_21345_.m_25386_().anyMatch(w -> w.m_26015_() instanceof ServeTableGoal g && g.diner == m)).isEmpty();
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level) || diner == null) {
            step = Step.DONE;
            return;
        }
        // Face the cook while dealing with the kitchen; otherwise the diner,
        // except while baking.
        if ((step == Step.TO_KITCHEN || step == Step.WAIT_PLATE) && cook != null) {
            npc.m_21563_().m_24960_(cook, 30, 30);
        } else if (step != Step.BAKING) {
            npc.m_21563_().m_24960_(diner, 30, 30);
        }

        switch (step) {
            case TO_TABLE -> {
                // Distances are compared squared: 2.2 blocks is 4.84.
                if (npc.m_20280_(diner) <= AT_TABLE * AT_TABLE && npc.m_142582_(diner)) {
                    this.npc.m_21573_().m_26573_();
                    step = Step.ASKING;
                    beat = 0;
                } else if (!leg(level, table)) {
                    step = Step.DONE;
                }
            }
            case ASKING -> takeOrder(level);
            case BAKING -> tickBaking(level);
            case TO_KITCHEN -> tickToKitchen(level);
            case WAIT_PLATE -> tickWaitPlate(level);
            case TO_CHEST -> {
                BlockPos chest = ShopStall.stockChest(npc);
                if (chest == null) { step = Step.DONE; break; }
                if (npc.m_20183_().m_123314_(chest, AT_CHEST)) {
                    this.npc.m_21573_().m_26573_();
                    // take may yield nothing; the dish counts as carried only if at least one came
                    // out.
                    carrying = ShopStall.take(npc, ordered, 1) > 0;
                    if (!carrying) {
                        // Out of stock: a waiter takes the order to a cook.
                        if (npc.getRole() == MimicRole.WAITER) {
                            putOrderIn(level);
                            break;
                        }
                        // A cook bakes it fresh if it can.
                        if (bake.start(level, npc, ordered)) {
                            step = Step.BAKING;
                            break;
                        }
                        // Nothing to make it with: walk back empty-handed.
                        ordered = null;
                        IWOMod.LOGGER.info("[Serve] {} found the last of it gone", npc.getBaseName());
                    }
                    // Reached either carrying the dish or with ordered cleared. The leg counter
                    // and path restart for the walk back.
                    step = Step.BACK;
                    legTicks = 0;
                    walk.reset();
                    break;
                }
                if (!leg(level, chest)) step = Step.DONE;
            }
            case BACK -> {
                if (npc.m_20280_(diner) <= AT_TABLE * AT_TABLE && npc.m_142582_(diner)) {
                    this.npc.m_21573_().m_26573_();
                    serve(level);
                } else if (!leg(level, table)) {
                    step = Step.DONE;
                }
            }
        }
    }

    private boolean leg(ServerLevel level, BlockPos to) {
        if (to == null) return false;
        walk.to(level, npc, to, 1.0D, 1.5D);
        if (walk.gaveUp()) {
            IWOMod.LOGGER.info("[Serve] {} could not get to {}", npc.getBaseName(), to.m_123344_());
            return false;
        }
        // legTicks counts ticks on the current leg only; each step change resets it. After
        // LEG_PATIENCE (500) ticks the leg fails and the visit ends.
        return ++legTicks <= LEG_PATIENCE;
    }

    /** Greeting, menu and order, one line per beat. */
    private void takeOrder(ServerLevel level) {
        // The beat does not advance while either party is still speaking, so lines never overlap.
        if (npc.isStillTalking() || (diner != null && diner.isStillTalking())) return;
        // Lines come one every BEAT (30) ticks. Beat 30 gives stage 1 and beat 150 gives stage 5;
        // later stages do nothing because the step has moved on.
        if (++beat % BEAT != 0) return;
        int stage = beat / BEAT;

        // The menu is rebuilt at every stage, so the list read out at stage 3 can differ from the
        // one the diner picks from at stage 4.
        List<Item> menu = menu();
        switch (stage) {
            case 1 -> this.npc.speak(Component.m_237115_("speech.insanitywithothers.serve.what_can_i_get"));
            case 2 -> {
                if (menu.isEmpty()) {
                    this.npc.speak(Component.m_237115_("speech.insanitywithothers.serve.nothing_left"));
                    IWOMod.LOGGER.info("[Serve] {} has nothing in the chest to serve", npc.getBaseName());
                    letDinerGo();
                    return;
                }
                diner.speak(Component.m_237115_("speech.insanitywithothers.serve.whats_on"));
            }
            // Each entry is priced with priceOf, the same price charged at stage 4.
            case 3 -> this.npc.speak(Component.m_237110_("speech.insanitywithothers.serve.menu_is", listOf(menu)));
            case 4 -> {
                Item pick = affordable(menu);
                if (pick == null) {
                    diner.speak(Component.m_237115_("speech.insanitywithothers.serve.too_dear"));
                    IWOMod.LOGGER.info("[Serve] {} could not afford anything on the menu", diner.getBaseName());
                    letDinerGo();
                    return;
                }
                ordered = pick;
                // The price is fixed when the order is taken. Later changes in how the npc feels
                // about the diner do not alter the charge.
                price = priceOf(pick);
                diner.speak(Component.m_237110_("speech.insanitywithothers.serve.ill_have",
                        new ItemStack(ordered).m_41786_()));
            }
            case 5 -> {
                this.npc.speak(Component.m_237115_("speech.insanitywithothers.serve.right_away"));
                IWOMod.LOGGER.info("[Serve] {} took an order of {} from {} at {} coin",
                        npc.getBaseName(), name(ordered), diner.getBaseName(), price);
                step = Step.TO_CHEST;
                legTicks = 0;
                walk.reset();
            }
            default -> { }
        }
    }

    /** Hand an out-of-stock order to a cook in the kitchen, or tell the table
     * there is nobody to make it. */
    private void putOrderIn(ServerLevel level) {
        cook = findCook(level);
        if (cook == null) {
            this.npc.speak(Component.m_237115_("speech.insanitywithothers.serve.no_kitchen"));
            IWOMod.LOGGER.info("[Serve] {} has nobody in the kitchen to make {} — telling the table",
                    npc.getBaseName(), name(ordered));
            letDinerGo();
            return;
        }
        step = Step.TO_KITCHEN;
        legTicks = 0;
        waited = 0;
        walk.reset();
        if (npc.isDebugShopkeeper()) walk.loud();
        IWOMod.LOGGER.info("[Serve] {} cannot cook — carrying the order for {} to {} in the kitchen",
                npc.getBaseName(), name(ordered), cook.getBaseName());
    }

    /** The nearest free cook with a stock chest — the same chest as mine, if
     * I have one. */
    private PlayerMimic findCook(ServerLevel level) {
        BlockPos mine = ShopStall.stockChest(npc);
        PlayerMimic best = null;
        double bestDist = Double.MAX_VALUE;
        for (PlayerMimic m : level.m_6443_(PlayerMimic.class,
                new AABB(npc.m_20183_()).m_82400_(LOOK_RANGE),
                o -> o != npc && o.m_6084_() && !o.isCaptive() && o.getRole() == MimicRole.COOK)) {
            if (m.getKitchenOrder() != null) continue; // one ticket at a time each
            BlockPos theirs = ShopStall.stockChest(m);
            if (theirs == null) continue;
            // Without a chest of its own, any cook with a chest qualifies. With one, only cooks
            // sharing that same chest are considered.
            if (mine != null && !theirs.equals(mine)) continue;
            double d = npc.m_20280_(m);
            if (d < bestDist) { bestDist = d; best = m; }
        }
        return best;
    }

    /** Walk to the cook, hand over the order, then wait for the plate. */
    private void tickToKitchen(ServerLevel level) {
        if (cook == null || !cook.m_6084_() || cook.isCaptive()) {
            kitchenGaveUp("the cook is gone");
            return;
        }
        if (npc.m_20280_(cook) <= AT_PASS * AT_PASS && npc.m_142582_(cook)) {
            this.npc.m_21573_().m_26573_();
            // While a say call returns false the method returns, and the exchange resumes on the
            // next tick.
            if (!talk.say(0, npc, Component.m_237110_("speech.insanitywithothers.serve.order_up",
                    new ItemStack(ordered).m_41786_()))) return;
            // Put the order in exactly once, even while the exchange is still
            // being spoken over several ticks.
            if (!booked) {
                if (!cook.takeKitchenOrder(ordered, npc)) {
                    kitchenGaveUp("the line took somebody else's order first");
                    return;
                }
                booked = true;
            }
            if (!talk.say(1, cook, Component.m_237115_("speech.insanitywithothers.serve.kitchen_heard"))) return;
            IWOMod.LOGGER.info("[Serve] {} put the order for {} in with {}",
                    npc.getBaseName(), name(ordered), cook.getBaseName());
            step = Step.WAIT_PLATE;
            waited = 0;
            legTicks = 0;
            walk.reset();
            // Resetting the exchange lets serve start its own lines from index 0.
            talk.reset();
            return;
        }
        if (!leg(level, cook.m_20183_())) kitchenGaveUp("it could not get to the kitchen");
    }

    /**
     * Wait by the cook until the order is ready, then take the dish from the
     * cook's inventory and head back to the table.
     */
    private void tickWaitPlate(ServerLevel level) {
        if (cook == null || !cook.m_6084_() || cook.isCaptive()) {
            kitchenGaveUp("the cook is gone");
            return;
        }
        // A cleared ticket is checked before readiness, so a sent-back order ends the wait at
        // once.
        if (cook.getKitchenOrder() == null) {
            kitchenGaveUp("the kitchen sent it back"); // abandoned or never existed
            return;
        }
        if (cook.isKitchenOrderReady()) {
            if (npc.m_20280_(cook) <= AT_PASS * AT_PASS && npc.m_142582_(cook)) {
                this.npc.m_21573_().m_26573_();
                // Only count the dish as carried if it actually came out of
                // the cook's inventory.
                carrying = cook.getInventory() != null
                        && cook.getInventory().consume(ordered, 1) > 0;
                if (carrying) cook.clearKitchenOrder();
                if (carrying) plateCook = cook;
                cook = null;
                IWOMod.LOGGER.info(carrying
                        ? "[Serve] {} collected {} from the pass"
                        : "[Serve] {} went for {} and the pass was empty",
                        npc.getBaseName(), name(ordered));
                step = Step.BACK;
                legTicks = 0;
                walk.reset();
                return;
            }
            if (!leg(level, cook.m_20183_())) kitchenGaveUp("it could not get back to the pass");
            return;
        }
        // The wait only counts while the plate is not ready. Once it is ready, the walk to the
        // pass uses leg patience instead.
        this.npc.m_21573_().m_26573_();
        if (++waited > KITCHEN_PATIENCE) kitchenGaveUp("the kitchen took too long");
    }

    /** The dish is not coming: release the order, apologise and let the diner
     * go. */
    private void kitchenGaveUp(String why) {
        releaseKitchen();
        this.npc.speak(Component.m_237115_("speech.insanitywithothers.serve.kitchen_sorry"));
        IWOMod.LOGGER.info("[Serve] {} could not get {} out of the kitchen: {}",
                npc.getBaseName(), name(ordered), why);
        letDinerGo();
    }

    /** Clear the cook's order, but only if it is mine. */
    private void releaseKitchen() {
        // Only a ticket placed under this npc's UUID is cleared, so another waiter's order with
        // the same cook is left alone.
        if (cook != null && npc.m_20148_().equals(cook.getKitchenOrderBy())) {
            cook.clearKitchenOrder();
        }
        cook = null;
    }

    private void tickBaking(ServerLevel level) {
        BakeJob.State s = bake.tick(level, npc);
        if (s == BakeJob.State.DONE) {
            carrying = bake.take(npc);
            // The bake finished but nothing came out, so the order is dropped and serve
            // apologises.
            if (!carrying) ordered = null;
            step = Step.BACK;
            legTicks = 0;
            walk.reset();
        } else if (s == BakeJob.State.FAILED) {
            // Baking failed: go back to the table empty-handed.
            ordered = null;
            step = Step.BACK;
            legTicks = 0;
            walk.reset();
        }
    }

    /** Hand it over, take the coin. */
    private void serve(ServerLevel level) {
        // This covers every empty-handed return: last one gone, bake failed, or the pass was
        // empty.
        if (ordered == null || (!carrying && !paid)) {
            this.npc.speak(Component.m_237115_("speech.insanitywithothers.serve.sold_out_sorry"));
            letDinerGo();
            return;
        }
        if (!talk.say(0, npc, Component.m_237110_("speech.insanitywithothers.serve.here_you_are",
                new ItemStack(ordered).m_41786_()))) return;

        // Take payment and hand over the dish exactly once. A diner who can't
        // pay gets nothing and the dish goes back into stock.
        if (!paid) {
            if (!diner.payTo(npc, price)) {
                ShopStall.restock(npc, ordered, 1);
                carrying = false;
                this.npc.speak(Component.m_237115_("speech.insanitywithothers.serve.cannot_pay"));
                IWOMod.LOGGER.info("[Serve] {} could not pay {} for {}", diner.getBaseName(), price, name(ordered));
                letDinerGo();
                return;
            }
            diner.getInventory().add(ordered, 1);
            carrying = false;
            paid = true;
        }

        // The thank-you can take several ticks. Payment sits behind paid, so repeated ticks never
        // charge or hand over a second time.
        if (!talk.say(1, diner, Component.m_237115_("speech.insanitywithothers.serve.thank_you"))) return;
        level.m_5594_(null, diner.m_20183_(), SoundEvents.f_12019_, SoundSource.NEUTRAL, 0.6F, 1.1F);
        IWOMod.LOGGER.info("[Serve] SERVED — {} brought {} to {} for {} coin (its purse now {})",
                npc.getBaseName(), name(ordered), diner.getBaseName(), price, npc.getCoins());
        dishEffect();
        // Success and every give-up both mark the diner served.
        diner.setServed(true);
        step = Step.DONE;
    }

    /** The dish lands: the diner's mood rises (more with a skilled waiter),
     * and they get Regeneration, longer and stronger the more skilled the
     * cook. The cook is whoever made it in the kitchen, else this npc. */
    private void dishEffect() {
        if (diner == null) return;
        diner.adjustMood(1 + MimicSpecialty.waiterBonusMood(npc));

        PlayerMimic chef = plateCook != null && plateCook.m_6084_() ? plateCook : npc;
        int ticks = 200 + MimicSpecialty.cookBonusBuffTicks(chef);
        // The amplifier rises with the duration, capped at level III.
        int amp = Math.min(2, Math.max(0, ticks / 800));
        diner.m_7292_(new MobEffectInstance(MobEffects.f_19605_, ticks, amp, false, false));
        // This only logs when the cook's bonus added time beyond the base 200 ticks.
        if (ticks > 200) {
            IWOMod.LOGGER.info("[Serve] {}'s cooking is worth {}s of Regeneration {} to {}",
                    chef.getBaseName(), ticks / 20, amp + 1, diner.getBaseName());
        }
    }

    private void letDinerGo() {
        if (diner != null) diner.setServed(true);
        step = Step.DONE;
    }

    /**
     * What can be served: up to four priced offers for this role that are in
     * the stock chest or can be baked right now.
     */
    private List<Item> menu() {
        List<Item> out = new ArrayList<>();
        if (!(npc.m_9236_() instanceof ServerLevel level)) return out;
        for (ShopOffer o : ShopOffer.offersFor(npc.getRole())) {
            // Offers without a positive sell price never reach the menu.
            if (o.sellPrice <= 0) continue;
            boolean stocked = ShopStall.available(npc, o.item) > 0;
            if (!stocked && !BakeJob.canMake(level, npc, o.item)) continue;
            out.add(o.item);
            // The first four qualifying offers are kept in offer order, which is also the order
            // affordable tries.
            if (out.size() >= 4) break;
        }
        return out;
    }

    /** The first thing on the menu this one can afford. */
    private Item affordable(List<Item> menu) {
        for (Item i : menu) {
            // This returns the first affordable item in menu order, not the cheapest.
            if (diner.getCoins() >= priceOf(i)) return i;
        }
        return null;
    }

    /** The price the diner pays: the offer's price adjusted by how this npc
     * feels about them, at least 1. */
    private int priceOf(Item item) {
        // Dynamic offers win, and role offers are the fallback. An item in neither costs 1.
        for (ShopOffer o : ShopOffer.dynamicOffersFor(npc)) {
            if (o.item == item && o.sellPrice > 0) {
                // The price never drops below 1, whatever the affinity adjustment gives.
                return Math.max(1, ShopOffer.applyAffinity(o.sellPrice,
                        npc.getRelations().getScore(diner.m_20148_()), true, npc));
            }
        }
        for (ShopOffer o : ShopOffer.offersFor(npc.getRole())) {
            if (o.item == item) {
                return Math.max(1, ShopOffer.applyAffinity(o.sellPrice,
                        npc.getRelations().getScore(diner.m_20148_()), true, npc));
            }
        }
        return 1;
    }

    private Component listOf(List<Item> menu) {
        Component out = null;
        for (Item i : menu) {
            Component entry = Component.m_237110_("speech.insanitywithothers.serve.menu_entry",
                    new ItemStack(i).m_41786_(), priceOf(i));
            // Entries are joined with ", ", for example "A, B, C". An empty menu yields an empty
            // component.
            out = out == null ? entry
                    : Component.m_237113_("").m_7220_(out).m_130946_(", ").m_7220_(entry);
        }
        return out == null ? Component.m_237119_() : out;
    }

    private static String name(Item i) {
        // This is for log lines only: "baked_potato" becomes "baked potato", and null becomes
        // "nothing".
        return i == null ? "nothing" : BuiltInRegistries.f_257033_.m_7981_(i).m_135815_().replace('_', ' ');
    }
}
