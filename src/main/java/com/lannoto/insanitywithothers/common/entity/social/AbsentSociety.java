package com.lannoto.insanitywithothers.common.entity.social;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.village.BuildingType;
import com.lannoto.insanitywithothers.common.entity.village.VillagePlan;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;

/**
 * How a faction gets along while nobody is watching it. While the player is
 * away, each shop restocks from the faction's warehouse and sells to fellow
 * townsfolk, and every pair of neighbours drifts toward the level their
 * personalities and chemistry settle at.
 *
 * <p>Sales are scaled by {@link AbsentRates#share()}; relationship drift moves
 * one point per {@code DAYS_PER_POINT} days of absence. No coin and no item is
 * created out of nothing: goods come from the warehouse and coin moves between
 * buyer and keeper.</p>
 */
public final class AbsentSociety {

    /** Items a keeper brings in per good per day of absence. */
    private static final int RESTOCK_PER_DAY = 2;

    /** Target stock per item on the shelves. */
    private static final int SHELF_TARGET = 24;

    /** Sales per shop per day of absence, before the absent share is applied. */
    private static final int SALES_PER_DAY = 1;

    /** Days of absence per point of relationship drift. */
    private static final int DAYS_PER_POINT = 5;

    /** The pairwise sweep is O(n²); only this many members of a roster are paired,
     *  the rest keep their last levels. */
    private static final int MAX_PAIRED = 16;

    /** Added to the natural level of folk who live together. */
    private static final int LIVING_TOGETHER = 45;

    /** Added instead when both are grumpy, so only two grumpy folk fall out. */
    private static final int GRATING = -45;

    private AbsentSociety() {}

    /** Let one faction's shops and relationships drift across {@code days} of absence. */
    public static void catchUp(ServerLevel level, Faction f, int days) {
        // Zero or negative days change nothing.
        if (days <= 0) return;
        // Sales run before drift, so the +1 regard from each sale is already in the scores that
        // drift starts from.
        shops(level, f, days);
        relations(level, f, days);
    }

    /**
     * Every keeper with a shop restocks from the faction's warehouse and then
     * sells bundles to other members of the roster, at a price adjusted by the
     * buyer's regard for the keeper.
     */
    private static void shops(ServerLevel level, Faction f, int days) {
        List<PlayerMimic> roster = FactionRoster.members(level, f);
        if (roster.isEmpty()) return;
        int stocked = 0;
        int sold = 0;
        int takings = 0;
        int shops = 0;
        for (PlayerMimic keeper : roster) {
            MimicRole role = keeper.getRole();
            // Keepers without a stock chest are not counted as shops here. shopReport lists them
            // as keepers with no shop building.
            if (role == null || !ShopOffer.roleHasShop(role) || ShopStall.stockChest(keeper) == null) continue;
            shops++;
            stocked += restock(level, f, keeper, role, days);
            int[] trade = sell(level, roster, keeper, role, days);
            sold += trade[0];
            takings += trade[1];
        }
        if (shops > 0) IWOMod.LOGGER.info("[Absence] {}'s {} shop(s) took {} item(s) onto the shelves and sold {} bundle(s) for {} coin over {} day(s)",
                f.getName(), shops, stocked, sold, takings, days);
    }

    /** Top one keeper's shelves back up from their faction's warehouse, using the
     *  plan of the town they live in, or the faction's village plan otherwise.
     *  Returns the number of items put on the shelves. */
    private static int restock(ServerLevel level, Faction f, PlayerMimic keeper, MimicRole role, int days) {
        // Example: 3 days carry up to 6 per good. The max keeps at least 1 even if the product
        // overflows to a negative value.
        int carried = Math.max(1, days * RESTOCK_PER_DAY);
        VillagePlan where = null;
        // The keeper's house decides the town. Keepers with no house fall back to m_20183_().
        Towns.Town lives = Towns.at(level, f, keeper.getHousePos() != null ? keeper.getHousePos() : keeper.m_20183_());
        if (lives != null) where = lives.plan();
        if (where == null) where = FactionManager.get(level).getVillagePlan(f.getId());
        BlockPos store = FactionStores.buildingChest(level, where, BuildingType.STORAGE_WAREHOUSE);
        if (store == null) return 0; // no warehouse, no stock to fetch
        int moved = 0;
        for (ShopOffer offer : ShopOffer.offersFor(role)) {
            Item item = offer.item;
            int onShelf = ShopStall.available(keeper, item);
            if (onShelf >= SHELF_TARGET) continue;
            // The fetch never goes past the target. With 20 on the shelf and 6 carried, only 4 are
            // asked for.
            int want = Math.min(carried, SHELF_TARGET - onShelf);
            int took = FactionStores.removeFromSiblings(level, f, BuildingType.STORAGE_WAREHOUSE, store, i -> i == item, want);
            if (took <= 0) continue; // the warehouse has none to spare
            int put = ShopStall.restock(keeper, item, took);
            if (put < took) { // shelves full: the spare goes back to the store
                int spare = took - put;
                int home = FactionStores.insertIntoSiblings(level, f, BuildingType.STORAGE_WAREHOUSE, store, item, spare);
                if (home > 0) keeper.getInventory().add(item, home); // last resort: in their pockets
            }
            moved += put;
        }
        return moved;
    }

    /** Resolve {@code SALES_PER_DAY × days × share} customers for one shop: each one buys a
     *  whole bundle off the shelf, and the pair's regard ticks up by 1 each.
     *  Returns {sales, coin taken} for the log. */
    private static int[] sell(ServerLevel level, List<PlayerMimic> roster,
                              PlayerMimic keeper, MimicRole role, int days) {
        // Math.round rounds halves up, so 10 days at a share of 0.25 gives 3 trades. The max keeps
        // a negative share from yielding negative trades.
        int trades = Math.max(0, (int) Math.round(days * SALES_PER_DAY * AbsentRates.share()));
        if (trades <= 0) return new int[]{0, 0};
        List<ShopOffer> catalogue = ShopOffer.offersFor(role);
        if (catalogue.isEmpty()) return new int[]{0, 0};
        List<PlayerMimic> customers = new ArrayList<>();
        for (PlayerMimic m : roster) {
            // The keeper never buys from their own shop. Captives and members for whom m_6084_()
            // is false are left out.
            if (m != keeper && m.m_6084_() && !m.isCaptive()) customers.add(m);
        }
        if (customers.isEmpty()) return new int[]{0, 0};
        int sold = 0;
        int paid = 0;
        // Each pass uses up one trade even when it is skipped for a bare shelf, a short purse or a
        // full pocket. Trades is a ceiling, not a count of sales.
        for (int i = 0; i < trades; i++) {
            ShopOffer offer = catalogue.get(level.m_213780_().m_188503_(catalogue.size()));
            int bundle = ShopOffer.bundleFor(offer.sellPrice);
            // The shelf is checked before a buyer is drawn, so a bare shelf costs no random draw
            // for a customer.
            if (ShopStall.available(keeper, offer.item) < bundle) continue; // shelf bare
            PlayerMimic buyer = customers.get(level.m_213780_().m_188503_(customers.size()));
            int price = ShopOffer.bundlePrice(ShopOffer.applyAffinity(offer.sellPrice,
                    buyer.getRelations().getScore(keeper.m_20148_()), true));
            // Price is checked before any stock leaves the shelf, so a buyer who cannot afford it
            // changes nothing.
            if (buyer.getCoins() < price) continue;
            int got = ShopStall.take(keeper, offer.item, bundle);
            if (got <= 0) continue;
            int left = buyer.getInventory().add(offer.item, got);
            if (left > 0) ShopStall.restock(keeper, offer.item, left); // what the buyer can't carry goes back on the shelf
            int bought = got - left;
            if (bought <= 0) continue;
            // The buyer's inventory and the shelf are restored only by the amount actually handed
            // over. Regard and the totals are left untouched.
            if (!buyer.payTo(keeper, price)) { // payment failed: undo the sale
                buyer.getInventory().consume(offer.item, bought);
                ShopStall.restock(keeper, offer.item, bought);
                continue;
            }
            // Regard rises on both sides only once the payment has gone through.
            buyer.getRelations().adjust(keeper.m_20148_(), 1);
            keeper.getRelations().adjust(buyer.m_20148_(), 1);
            sold++;
            paid += price;
        }
        return new int[]{sold, paid};
    }

    /** Every pair that has not met gets a first meeting, then every pair drifts
     *  toward its {@link #naturalLevel} by at most one point per {@code DAYS_PER_POINT}
     *  days. Scores above the level are only pulled down when the level is negative. */
    private static void relations(ServerLevel level, Faction f, int days) {
        // Integer division drops the remainder: 14 days give 2 steps, and fewer than 5 days give
        // no drift at all.
        int steps = days / DAYS_PER_POINT;
        if (steps <= 0) return;
        List<PlayerMimic> roster = FactionRoster.members(level, f);
        if (roster.size() < 2) return;
        // Members past the first 16 are neither paired nor counted as grumpy, and their scores
        // stay as they were.
        if (roster.size() > MAX_PAIRED) roster = roster.subList(0, MAX_PAIRED);
        int warmed = 0;
        int cooled = 0;
        int met = 0;
        int friends = 0;
        int enemies = 0;
        int sour = 0;
        // The grumpy count is used only in the log line.
        for (PlayerMimic m : roster) if (m.getPersonality() == 2 /* grumpy */) sour++;
        // Pairs are ordered, so a→b and b→a drift separately, and a mutual friendship adds two to
        // the friend count.
        for (PlayerMimic a : roster) {
            for (PlayerMimic b : roster) {
                if (a == b) continue;
                if (!a.getRelations().hasMet(b.m_20148_())) {
                    // first meeting with a random offset in [-30, 30]
                    a.getRelations().computeInitialScore(a.getPersonality(), b.getPersonality(),
                            b.m_20148_(), level.m_213780_().m_188503_(61) - 30);
                    met++;
                }
                int score = a.getRelations().getScore(b.m_20148_());
                int target = naturalLevel(a, b);
                // Only a negative target pulls a score down, so a score above a positive target
                // stays where it is. With steps 2, a score of 10 against a target of -20 drops to
                // 8, while 80 against 65 is left unchanged.
                if (score < target) {
                    a.getRelations().adjust(b.m_20148_(), Math.min(steps, target - score));
                    warmed++;
                } else if (target < 0 && score > target) {
                    a.getRelations().adjust(b.m_20148_(), -Math.min(steps, score - target));
                    cooled++;
                }
                if (a.getRelations().isFriend(b.m_20148_())) friends++;
                else if (a.getRelations().isEnemy(b.m_20148_())) enemies++;
            }
        }
        if (warmed + cooled + met > 0) IWOMod.LOGGER.info("[Absence] {} — {} pair(s) grew closer, {} drifted apart, {} first meeting(s); the town now holds {} friendship(s) and {} feud(s) ({} of its {} paired folk are the grumpy sort, and only two of those together ever fall out)",
                f.getName(), warmed, cooled, met, friends, enemies, sour, roster.size());
    }

    /**
     * The level living together settles two folk at: an affinity from how far
     * apart their personalities are, plus their chemistry, plus
     * {@code LIVING_TOGETHER} — or {@code GRATING} when both are grumpy —
     * clamped to [-100, 100].
     */
    private static int naturalLevel(PlayerMimic a, PlayerMimic b) {
        // Same personality adds 20, adjacent adds 0, and any wider gap adds -15. Two
        // same-personality folk with chemistry 10 settle at 20 + 10 + 45 = 75. Two grumpy folk
        // with chemistry 10 settle at 20 + 10 - 45 = -15.
        int affinity = switch (Math.abs(a.getPersonality() - b.getPersonality())) {
            case 0 -> 20;
            case 1 -> 0;
            default -> -15;
        };
        int chem = a.getRelations().chemistryWith(b.m_20148_());
        boolean bothGrumpy = a.getPersonality() == 2 && b.getPersonality() == 2;
        int natural = affinity + chem + (bothGrumpy ? GRATING : LIVING_TOGETHER);
        return Math.max(-100, Math.min(100, natural));
    }

    /** Days of absence needed per point of relationship drift. */
    public static int daysPerPoint() { return DAYS_PER_POINT; }

    /** One line of what a town's shops amount to. */
    public static String shopReport(ServerLevel level, Faction f) {
        int shops = 0;
        int homeless = 0;
        int stock = 0;
        int coin = 0;
        for (PlayerMimic m : FactionRoster.members(level, f)) {
            MimicRole role = m.getRole();
            if (role == null || !ShopOffer.roleHasShop(role)) continue;
            if (ShopStall.stockChest(m) == null) { homeless++; continue; }
            shops++;
            coin += m.getCoins();
            for (ShopOffer o : ShopOffer.offersFor(role)) stock += ShopStall.available(m, o.item);
        }
        if (shops == 0 && homeless == 0) return "nobody in this town keeps one";
        return shops + " open with " + stock + " item(s) on the shelves and "
                + coin + " coin in their tills"
                + (homeless > 0 ? ", " + homeless + " keeper(s) with no shop BUILDING to sell from" : "");
    }

    /** One line of what a town's ties amount to. */
    public static String tieReport(ServerLevel level, Faction f) {
        List<PlayerMimic> roster = FactionRoster.members(level, f);
        if (roster.size() < 2) return "one mimic has nobody to have an opinion about";
        int friends = 0;
        int feuds = 0;
        int known = 0;
        int sum = 0;
        for (PlayerMimic a : roster) {
            for (PlayerMimic b : roster) {
                if (a == b || !a.getRelations().hasMet(b.m_20148_())) continue;
                known++;
                sum += a.getRelations().getScore(b.m_20148_());
                if (a.getRelations().isFriend(b.m_20148_())) friends++;
                else if (a.getRelations().isEnemy(b.m_20148_())) feuds++;
            }
        }
        if (known == 0) return "they have not met each other yet";
        // Integer division truncates toward zero, so a sum of -7 over 2 acquaintances averages -3.
        // The sum counts each direction of a pair separately.
        return friends + " friendship(s), " + feuds + " feud(s) across " + known
                + " acquaintance(s), averaging " + (sum / known);
    }
}
