package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.building.Approach;
import com.lannoto.insanitywithothers.common.entity.social.Bargain;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.HireOrder;
import com.lannoto.insanitywithothers.common.entity.social.MimicSpecialty;
import com.lannoto.insanitywithothers.common.entity.social.Parley;
import com.lannoto.insanitywithothers.common.entity.social.ShopOffer;
import com.lannoto.insanitywithothers.common.entity.social.ShopStall;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

/**
 * <h2>Shopping</h2>
 * <p>When an NPC needs something — the material its building is waiting on, what its trade needs next, or bread
 * when nothing in its bags will feed it — it walks to a seller who has it and <b>haggles</b>.</p>
 * <ul>
 *   <li>Sellers are other NPCs nearby: their trade offers plus their stall stock.</li>
 *   <li>The price is lowered by good relations ({@link com.lannoto.insanitywithothers.common.entity.social.ShopOffer#applyAffinity}).</li>
 *   <li>The price is adjusted by the buyer's and seller's {@link MimicSpecialty merchant skill}.</li>
 *   <li>The seller may <b>refuse</b> the first offer, the buyer may <b>walk away</b> if the bidding goes on too
 *       long, or the seller may be <b>offended</b>.</li>
 * </ul>
 */
public class ShoppingGoal extends Goal {

    /**
     * The search box is the shopper's block position grown by 28 blocks in every direction.
     */
    private static final int SHOP_RANGE = 28;
    private static final double AT_SELLER = 3.0;
    private static final double DOOR_CLOSE = 1.5;
    /** Ticks between bids while haggling. */
    private static final int HAGGLE_GAP = 25;
    /** Bids before a stubborn seller is walked away from. */
    private static final int MAX_ROUNDS = 5;
    /** A shopper won't carry more than this from one transaction. */
    private static final int MAX_LOT = 8;
    /** Give up walking after this long. */
    private static final int LEG_PATIENCE = 12 * 50;
    /** Ticks after a shop trip before shopping again. */
    private static final int COOLDOWN = 20 * 20;
    /** How long a sale that came to nothing holds the shopper back from asking that same seller again. */
    private static final long TURNED_AWAY_FOR = 6000L;
    /** Sale windows that came to nothing: {@code sellerUuid|item} → game time it may be tried again. */
    private final Map<String, Long> turnedAway = new HashMap<>();
    /** Sellers the mimic could not reach at all (pathless, behind a wall) → game time it may be tried again. */
    private final Map<UUID, Long> couldNotReach = new HashMap<>();

    private final PlayerMimic npc;

    /** Goal coroutine states. */
    private enum Step { WALKING, HAGGLING, CLOSING, DONE }

    // linear sub-tasks for the goal's states
    private final Approach walk = new Approach();
    private final Parley talk = new Parley();

    // the price both sides agreed on
    private int agreed = 0;
    // whether the sale has been attempted during closing
    private boolean settled = false;

    // WALKING → HAGGLING → CLOSING → DONE.
    private Step step = Step.DONE;
    private PlayerMimic seller = null;
    private Item want = null;
    private int lot = 0;
    private Bargain deal = null;
    private int opening = 0;
    private int round = 0;
    private int waited = 0;
    private int legTicks = 0;
    private int cooldown = 0;
    /** Diagnostic-chatter throttle. */
    private int quietFor = 0;
    // the shopper cannot afford the price and only asks it
    private boolean broke = false;
    // the seller is sold out and only asked
    private boolean sold = false;

    public ShoppingGoal(PlayerMimic npc) {
        this.npc = npc;
        // Claiming MOVE and LOOK keeps this goal from running alongside other goals that need the
        // same controls.
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // The cooldown only counts down while the goal is being asked whether it can start, and it
        // blocks starting until it reaches 0.
        if (cooldown > 0) {
            cooldown--;
            return false;
        }
        // Captive mimics are not shopping; they are in trouble.
        if (npc.isCaptive() || npc.isRestingInBed() || npc.isRaidingNow() || npc.isOnExpedition()) return false;
        if (npc.m_5448_() != null) return false;
        // away fetching timber
        if (npc.isAwayForTimber()) return false;
        // hired mimics only shop when left to their own will
        if (npc.isHired() && npc.getHireOrder() != HireOrder.FREE_WILL) return false;
        if (!(npc.m_9236_() instanceof ServerLevel level)) return false;
        return findDeal(level);
    }

    @Override
    public boolean m_8045_() {
        // The goal ends as soon as the state machine reaches DONE, the seller dies, or the shopper
        // is captured.
        return step != Step.DONE && seller != null && seller.m_6084_()
                && npc.m_9236_() instanceof ServerLevel && !npc.isCaptive();
    }

    @Override
    public void m_8056_() {
        legTicks = 0;
        talk.reset();
        settled = false;
    }

    @Override
    public void m_8041_() {
        npc.m_21573_().m_26573_();
        walk.reset();
        talk.reset();
        step = Step.DONE;
        seller = null;
        deal = null;
        settled = false;
        // The cooldown is set on every stop, whether the trip ended in a sale, a refusal or a
        // failed walk.
        cooldown = COOLDOWN;
    }

    /**
     * Pick what to buy and from whom, and open at a high price.
     * Every reason a mimic comes away empty is logged.
     */
    private boolean findDeal(ServerLevel level) {
        int purse = npc.getCoins();
        if (purse < 1) {
            // npc has no cash, cannot spend anything
            gripe("no coin to spend", Component.m_237115_("speech.insanitywithothers.shoppinggoal.no_coin"));
            return false;
        }

        // The order of wants does not set priority: the search picks the cheapest affordable unit
        // across all of them.
        List<Item> wants = wants();
        if (wants.isEmpty()) {
            // npc does not need anything
            gripe("nothing it needs", null);
            return false;
        }

        FactionManager mgr = FactionManager.get(level);
        List<PlayerMimic> near = level.m_6443_(PlayerMimic.class,
                new AABB(npc.m_20183_()).m_82400_(SHOP_RANGE),
                m -> m != npc && m.m_6084_() && !m.isCaptive());
        if (near.isEmpty()) {
            // npc is alone and has no one to interact with
            gripe("nobody else about", null);
            return false;
        }

        // diagnostics of what the shopper encountered during the search,
        // so if the search turns up nothing, the gripe can point out why
        boolean sawSomeone = false;
        boolean sawSeller = false;
        PlayerMimic bestSeller = null;
        Item bestItem = null;
        int bestUnit = Integer.MAX_VALUE;
        int bestStock = 0;

        // The cheapest sale the shopper cannot afford is recorded: with nothing else to do
        // it window-shops it, walking to the seller to ask the price.
        PlayerMimic dearSeller = null;
        Item dearItem = null;
        int dearUnit = Integer.MAX_VALUE;

        // Last resort: a seller advertising the right trade who has sold out, so no quote is published.
        PlayerMimic drySeller = null;
        Item dryItem = null;

        // forget expired memories first
        long now = level.m_46467_();
        // Expired entries are dropped first, so a containsKey hit below always means the bar is
        // still in force and the maps don't keep growing.
        turnedAway.values().removeIf(until -> until <= now);
        couldNotReach.values().removeIf(until -> until <= now);
        boolean sawTurnedAway = false;

        for (PlayerMimic other : near) {
            // skip enemies, and sellers that could not be walked to
            if (mgr.areEnemies(npc.m_20148_(), other.m_20148_())) continue;
            // Unreachable sellers are skipped before sawSomeone is set, so if only enemies and
            // unreachable sellers are nearby the gripe reports "everybody nearby is an enemy".
            if (couldNotReach.containsKey(other.m_20148_())) continue;
            sawSomeone = true;
            // their trade
            if (drySeller == null) {
                if (other.getRole() != null) {
                    for (ShopOffer cat : ShopOffer.offersFor(other.getRole())) {
                        if (cat.sellPrice > 0 && wants.contains(cat.item)) {
                            if (turnedAway.containsKey(key(other, cat.item))) {
                                // a sale that already came to nothing — do not walk back to be refused again
                                sawTurnedAway = true;
                                continue;
                            }
                            // a seller of nothing is only worth walking to if it has a place to sell it from
                            if (!keepsAShop(other)) continue;
                            drySeller = other;
                            dryItem = cat.item;
                            break;
                        }
                    }
                }
            }
            // current stall quotes, which truly set the price
            for (ShopOffer o : ShopOffer.dynamicOffersFor(other)) {
                if (o.sellPrice <= 0 || o.stock <= 0 || !wants.contains(o.item)) continue;
                sawSeller = true;
                // the friendly price, adjusted by the merchants' skill
                int unit = MimicSpecialty.haggled(other, npc,
                        ShopOffer.applyAffinity(o.sellPrice, other.getRelations().getScore(npc.m_20148_()), true, other));
                // The purse is compared with the price of one unit here, and the lot size is
                // fitted to the purse later.
                if (unit > purse) {
                    // a price the shopper cannot pay is only kept for window-shopping
                    if (turnedAway.containsKey(key(other, o.item))) {
                        sawTurnedAway = true;
                        continue;
                    }
                    if (unit < dearUnit) { dearUnit = unit; dearSeller = other; dearItem = o.item; }
                    continue;
                }
                if (unit < bestUnit) {
                    bestUnit = unit;
                    bestSeller = other;
                    bestItem = o.item;
                    bestStock = o.stock;
                }
            }
        }

        // Buy the cheapest affordable offer; failing that, window-shop an unaffordable one;
        // failing that, ask a sold-out seller of the trade.
        boolean windowShopping = false;
        // Nothing affordable: window-shop the cheapest offer out of reach.
        if (bestSeller == null && dearSeller != null) {
            bestSeller = dearSeller;
            bestItem = dearItem;
            bestUnit = dearUnit;
            // A window-shopping visit asks the price of a single unit and never buys, so the stock
            // figure only has to be non-zero.
            bestStock = 1;
            windowShopping = true;
        }
        // Nothing on offer at all: go and ask a sold-out seller of the trade.
        boolean soldOut = false;
        if (bestSeller == null && drySeller != null) {
            bestSeller = drySeller;
            bestItem = dryItem;
            // A sold-out visit never haggles; the unit price of 1 only keeps the opening and floor
            // positive for the Bargain.
            bestUnit = 1;
            bestStock = 0;
            soldOut = true;
        }
        if (bestSeller == null) {
            StringBuilder wanted = new StringBuilder();
            for (Item i : wants) {
                if (wanted.length() > 0) wanted.append(" or ");
                wanted.append(name(i));
            }
            gripe(!sawSomeone ? "everybody nearby is an enemy"
                    : sawTurnedAway && !sawSeller
                    ? "it has already asked everybody nearby for " + wanted + " and been turned away"
                    : !sawSeller ? "nobody nearby is selling " + wanted : "no deal to be had",
                    null);
            return false;
        }
        broke = windowShopping;
        sold = soldOut;
        lot = (windowShopping || soldOut) ? 1
                : Math.max(1, Math.min(Math.min(MAX_LOT, bestStock), purse / bestUnit));
        seller = bestSeller;
        want = bestItem;
        opening = bestUnit * lot;
        // The floor is half the unit price, with integer division before multiplying by the lot.
        // For example, a unit price of 7 and a lot of 3 gives 3 * 3 = 9 against an opening of 21.
        // It is never below 1.
        int floor = Math.max(1, (bestUnit / 2) * lot);
        deal = new Bargain(opening, floor, 3);
        round = 0;
        waited = 0;
        legTicks = 0;
        step = Step.WALKING;
        walk.reset();

        // walks to a debug shopkeeper are reported loudly
        if (seller.isDebugShopkeeper()) walk.loud();

        // merchant margins for the log
        double sellerCut = MimicSpecialty.merchantMargin(seller);
        double buyerCut = MimicSpecialty.merchantMargin(npc);
        // The merchant margins are read only for this log line. They take no part in the pricing
        // above.
        IWOMod.LOGGER.info("[Shop] {} wants {} {} and {} is selling — asking {} coin (purse {}){}",
                npc.getBaseName(), lot, name(want), seller.getBaseName(), opening, purse,
                (sellerCut > 0.0 || buyerCut > 0.0) ? String.format(Locale.ROOT,
                        " [merchant margin: seller +%.0f%%, buyer -%.0f%%]", sellerCut * 100D, buyerCut * 100D) : "");
        return true;
    }

    /**
     * What the NPC would like to buy.
     *
     * <ol>
     *   <li>The material its building is waiting on.</li>
     *   <li>What is needed to progress in its trade.</li>
     *   <li>Bread, when its bags have no food.</li>
     * </ol>
     */
    private List<Item> wants() {
        List<Item> out = new ArrayList<>();
        // What its house is missing.
        Item stalled = npc.getWantedMaterial();
        if (stalled != null) out.add(stalled);

        // what it needs to progress in its trade
        ShopOffer.Need need = ShopOffer.progressionNeed(npc);
        if (need != null) out.add(need.item());

        // with no food in its bags, it buys bread
        boolean anyFood = npc.getInventory().countMatching(s -> s.m_41720_().getFoodProperties(s, null) != null) > 0;
        if (!anyFood) out.add(Items.f_42406_);
        return out;
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level) || step == Step.DONE) return;
        if (seller == null || !seller.m_6084_()) { step = Step.DONE; return; }

        if (step == Step.WALKING) {
            // Arrival finishes the walk and starts the sale.
            if (withinReach()) {
                npc.m_21573_().m_26573_();
                seller.m_21563_().m_24960_(npc, 30f, 30f);
                if (sold) {
                    if (!talk.say(0, npc,
                            Component.m_237110_("speech.insanitywithothers.shoppinggoal.have_any", itemName(want)))) return;
                    if (!talk.say(1, seller,
                            Component.m_237110_("speech.insanitywithothers.shoppinggoal.none_today", itemName(want)))) return;
                    if (!talk.say(2, npc, Component.m_237115_("speech.insanitywithothers.shoppinggoal.another_day"))) return;
                    IWOMod.LOGGER.info("[Shop] {} walked to {} and it had no {} — coming away empty",
                            npc.getBaseName(), seller.getBaseName(), name(want));
                    // The seller-and-item pair is barred for 6000 ticks, five minutes at 20 ticks
                    // a second. Other items from the same seller stay open.
                    turnedAway.put(key(seller, want), level.m_46467_() + TURNED_AWAY_FOR);
                    step = Step.DONE;
                    return;
                }
                if (broke) {
                    if (!talk.say(0, npc, Component.m_237110_("speech.insanitywithothers.shoppinggoal.ask_price",
                            itemName(want)))) return;
                    if (!talk.say(1, seller,
                            Component.m_237110_("speech.insanitywithothers.shoppinggoal.quote", deal.ask()))) return;
                    if (!talk.say(2, npc, Component.m_237115_("speech.insanitywithothers.shoppinggoal.0"))) return;
                    IWOMod.LOGGER.info("[Shop] {} walked to {} and could not afford {} — {} coin asked, {} in the purse",
                            npc.getBaseName(), seller.getBaseName(), name(want), deal.ask(), npc.getCoins());
                    turnedAway.put(key(seller, want), level.m_46467_() + TURNED_AWAY_FOR);
                    step = Step.DONE;
                    return;
                }
                if (!talk.say(0, npc, Component.m_237110_("speech.insanitywithothers.shoppinggoal.ill_take", itemName(want), lot))) return;
                IWOMod.LOGGER.info("[Shop] {} reached {} — haggling over {} {} (asking {})",
                        npc.getBaseName(), seller.getBaseName(), lot, name(want), deal.ask());
                step = Step.HAGGLING;
                // Starting waited at the gap means the first bid comes on the first quiet tick
                // rather than after a 25-tick wait.
                waited = HAGGLE_GAP;
                return;
            }

            // walk to the seller
            walk.to(level, npc, seller.m_20183_(), 1.0, DOOR_CLOSE);
            if (walk.gaveUp()) {
                IWOMod.LOGGER.info("[Shop] {} could not get to {} to buy {} — found no way there",
                        npc.getBaseName(), seller.getBaseName(), name(want));
                // Not reaching a seller bars that seller for every item, unlike the per-item
                // turned-away memory.
                couldNotReach.put(seller.m_20148_(), level.m_46467_() + TURNED_AWAY_FOR);
                step = Step.DONE;
                return;
            }
            // LEG_PATIENCE is 600 ticks, 30 seconds at 20 ticks a second, which is what the log
            // line prints.
            if (++legTicks > LEG_PATIENCE) {
                IWOMod.LOGGER.info("[Shop] {} gave up walking to {} after {}s", npc.getBaseName(), seller.getBaseName(), LEG_PATIENCE / 20);
                couldNotReach.put(seller.m_20148_(), level.m_46467_() + TURNED_AWAY_FOR);
                step = Step.DONE;
            }
            return;
        }

        // at the seller: face them
        npc.m_21563_().m_24960_(seller, 30f, 30f);

        // A sale already agreed closes the matter.
        if (step == Step.CLOSING) {
            tickClosing(level);
            return;
        }

        // Too far away or out of sight: walk back to the seller.
        if (npc.m_20280_(seller) > 36.0 || !npc.m_142582_(seller)) {
            step = Step.WALKING;
            walk.reset();
            return;
        }
        // Bid only when both sides have stopped talking, so the counter never misses a beat.
        if (npc.isStillTalking() || seller.isStillTalking()) return;
        // waited only counts ticks on which neither side is talking, so speech stretches the gap
        // between bids.
        if (++waited < HAGGLE_GAP) return;
        waited = 0;

        haggle(level);
    }

    /** Buyer and seller exchange words while the sale is made. */
    private void tickClosing(ServerLevel level) {
        // The buyer speaks first, then the trade is made once, then the seller answers.
        if (!talk.say(10, npc, Component.m_237115_("speech.insanitywithothers.shoppinggoal.5"))) return;
        // tickClosing runs on every tick until both lines are spoken. settled makes close() run
        // exactly once between them, so stock and coin never move twice for one sale.
        if (!settled) {
            settled = true;
            if (!close(level, agreed)) { step = Step.DONE; return; }
        }
        if (!talk.say(11, seller, Component.m_237115_("speech.insanitywithothers.shoppinggoal.6"))) return;
        step = Step.DONE;
    }

    /** One round of the bargain: bid and get appropriate response. */
    private void haggle(ServerLevel level) {
        // The shopper's bid creeps up each round towards the opening price, capped by the purse.
        int purse = npc.getCoins();
        // The bid is computed from the round count before it is incremented. For an opening of 20
        // the bids run 12, 15, 18, 21, 24 over rounds one to five, each capped by the purse.
        int bid = (int) Math.round(opening * (0.6 + 0.15 * round));
        bid = Math.min(bid, purse);
        round++;

        // a seller with this trait refuses the first offer outright
        if (round == 1 && seller != null && seller.traitRefusesFirstOffer()) {
            npc.speak(Component.m_237110_("speech.insanitywithothers.shoppinggoal.bid", bid));
            seller.speak(Component.m_237110_("speech.insanitywithothers.shoppinggoal.counter", deal.ask()));
            return;
        }

        Bargain.Result r = deal.offer(Math.max(1, bid));

        // These traits will make the seller accept the first offer.
        if (round == 1 && seller != null && seller.traitAcceptsFirstOffer()
                && r != Bargain.Result.REFUSED && bid <= purse) {
            deal.acceptNow(bid);
            r = Bargain.Result.DEAL;
        }

        switch (r) {
            case DEAL -> {
                // agreed the price; the trade itself happens in CLOSING
                agreed = deal.ask();
                settled = false;
                step = Step.CLOSING;
            }
            case HAGGLING -> {
                npc.speak(Component.m_237110_("speech.insanitywithothers.shoppinggoal.bid", bid));
                seller.speak(Component.m_237110_("speech.insanitywithothers.shoppinggoal.counter", deal.ask()));
                // walk away after too many rounds, or when the ask is more than the purse
                if (round >= MAX_ROUNDS || deal.ask() > purse) {
                    npc.speak(Component.m_237115_("speech.insanitywithothers.shoppinggoal.1"));
                    IWOMod.LOGGER.info("[Shop] {} walked away from {} — {} wanted {} coin for {} {}, purse was {}",
                            npc.getBaseName(), seller.getBaseName(), seller.getBaseName(), deal.ask(), lot, name(want), purse);
                    step = Step.DONE;
                }
            }
            case ANGERED -> {
                seller.speak(Component.m_237115_("speech.insanitywithothers.shoppinggoal.2"));
                // Offending costs the seller's regard more (-8) than the buyer's (-6), while a
                // completed sale raises both by 4.
                npc.getRelations().adjust(seller.m_20148_(), -6);
                seller.getRelations().adjust(npc.m_20148_(), -8);
                IWOMod.LOGGER.info("[Shop] {} OFFENDED {} haggling over {} — no sale, and the price went up to {}",
                        npc.getBaseName(), seller.getBaseName(), name(want), deal.ask());
                step = Step.DONE;
            }
            case REFUSED -> {
                // leave without trying again
                step = Step.DONE;
            }
        }
    }

    /** Make the sale: stock over, coin down; if the buyer cannot pay, the stock is put back. */
    private boolean close(ServerLevel level, int price) {
        // Goods and coin move together or not at all.
        int have = ShopStall.available(seller, want);
        int units = Math.min(lot, have);
        if (units <= 0) {
            seller.speak(Component.m_237115_("speech.insanitywithothers.shoppinggoal.3"));
            IWOMod.LOGGER.info("[Shop] {} sold out of {} before {} could buy any", seller.getBaseName(), name(want), npc.getBaseName());
            return false;
        }
        units = ShopStall.take(seller, want, units);
        if (units <= 0) {
            seller.speak(Component.m_237115_("speech.insanitywithothers.shoppinggoal.4"));
            IWOMod.LOGGER.info("[Shop] {} sold out of {} as {} was paying", seller.getBaseName(), name(want), npc.getBaseName());
            return false;
        }
        // The price is for what was actually sold, in case the stock slipped since the opening bid.
        int due = Math.max(1, price * units / Math.max(1, lot));
        if (!npc.payTo(seller, due)) {
            // If payment fails, the units already taken from the stall are put back, so goods and
            // coin change hands together or not at all.
            ShopStall.restock(seller, want, units);
            IWOMod.LOGGER.info("[Shop] {} could not pay {} after all — {} {} put back", npc.getBaseName(), due, units, name(want));
            return false;
        }
        npc.getInventory().add(want, units);
        // The wanted material is cleared only when this purchase was that material, so a bread or
        // trade purchase leaves the building's need standing.
        if (want == npc.getWantedMaterial()) npc.clearWantedMaterial();
        npc.getRelations().adjust(seller.m_20148_(), 4);
        seller.getRelations().adjust(npc.m_20148_(), 4);
        level.m_5594_(null, npc.m_20183_(), SoundEvents.f_12509_, SoundSource.NEUTRAL, 0.7f, 1.0f);
        IWOMod.LOGGER.info("[Shop] SOLD — {} bought {} {} from {} for {} coin (purse now {}, {}'s purse now {})",
                npc.getBaseName(), units, name(want), seller.getBaseName(), due, npc.getCoins(), seller.getBaseName(), seller.getCoins());
        return true;
    }

    /** A {seller, item} key for the turned-away memory. */
    private static String key(PlayerMimic seller, Item item) {
        // The key joins the seller UUID and the item registry id, so the same item from two
        // sellers is remembered separately.
        return seller.m_20148_() + "|" + BuiltInRegistries.f_257033_.m_7981_(item);
    }

    /**
     * Whether a seller with nothing on offer is worth walking to at all: only when it has a stall with a type,
     * or a house to sell from.
     */
    private static boolean keepsAShop(PlayerMimic m) {
        ShopStall.Stall s = ShopStall.stallOf(m);
        if (s == null) return false;
        // A stall must exist at all. Beyond that, either a typed stall or a house of tier above 0
        // is enough.
        return s.type() != null || m.getHouseTier() > 0;
    }

    /** Within reach of the counter. */
    private boolean withinReach() {
        // The reach is compared squared, 3 * 3 = 9, and it also requires line of sight.
        return npc.m_20280_(seller) <= AT_SELLER * AT_SELLER && npc.m_142582_(seller);
    }

    /**
     * Logs why the shopper is not shopping, and says it aloud if given a line;
     * throttled to once every 600 calls.
     */
    private void gripe(String why, Component aloud) {
        // The first call logs (quietFor becomes 1), then the 601st, the 1201st and so on, so a
        // shopper stuck for the same reason reports it once and then stays quiet for 599 calls.
        if (++quietFor % 600 != 1) return;
        IWOMod.LOGGER.info("[Shop] {} is not shopping: {}", npc.getBaseName(), why);
        if (aloud != null) npc.speak(aloud);
    }

    private static String name(Item i) {
        return BuiltInRegistries.f_257033_.m_7981_(i).m_135815_().replace('_', ' ');
    }

    private static Component itemName(Item i) {
        return new ItemStack(i).m_41786_();
    }
}
