package com.lannoto.insanitywithothers.common.entity.social;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.item.CoinItem;
import com.lannoto.insanitywithothers.common.item.PurseItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.TieredItem;

/**
 * What counts as a nice gift, and what a mimic decides to give.
 *
 * <h3>Offensive is separate from worthless.</h3>
 * An item tagged as offensive is an insult whatever it is worth; anything
 * else without a rolled opinion is ordinary if it is worth something and
 * trash if it is not.
 *
 * <h3>Tiers, in hundredths of a point</h3>
 * <ul>
 *   <li>{@link Tier#LOVED} &mdash; 100.</li>
 *   <li>{@link Tier#LIKED} &mdash; 50.</li>
 *   <li>{@link Tier#ORDINARY} &mdash; 25.</li>
 *   <li>{@link Tier#TRASH} &mdash; -25.</li>
 *   <li>{@link Tier#DISLIKED} &mdash; -75.</li>
 *   <li>{@link Tier#INSULTING} &mdash; -150.</li>
 * </ul>
 *
 * <h3>Normal and generous</h3>
 * <p>
 * When there is nothing in the pack the receiver likes, the normal mimic waits
 * until there is. The generous mimic goes to find what the receiver wants.</p>
 */
public final class Gifts {

    private Gifts() {}

    /** A mimic's manner. */
    public static final int GENEROUS = 0;
    public static final int NORMAL = 1;
    public static final int GRUMPY = 2;

    /* ================================================================== */
    /*  The tiers                                                          */
    /* ================================================================== */

    /** A likeness, in hundredths of a point, so the tiers are easy to read. */
    public enum Tier {
        LOVED(100, "loved"),
        LIKED(50, "liked"),
        ORDINARY(25, "ordinary"),
        TRASH(-25, "trash"),
        DISLIKED(-75, "disliked"),
        INSULTING(-150, "insulting");

        /** The points, in hundredths, of receiving one of this. */
        public final int centi;
        public final String label;

        Tier(int centi, String label) {
            this.centi = centi;
            this.label = label;
        }

        /** Whether this is a thing to give &mdash; a like. */
        public boolean welcome() {
            return centi > 0;
        }
    }

    /** Tagged as offensive &mdash; an insult, whatever it cost. */
    public static final TagKey<Item> OFFENSIVE = ItemTags.create(
            new ResourceLocation("insanitywithothers", "offensive_gift"));

    /**
     * Anything with an opinion of items.
     *
     * <p>Its own opinion is asked before anything else, so a rolled
     * preference overrides the generic way of working it out.</p>
     */
    public interface Taste {
        /** The one thing they want, or null. */
        Item somethingWanted();

        /**
         * What they think of one item, or null if there is nothing chosen to
         * say.
         */
        Tier opinionOf(Item item);
    }

    /**
     * What a taste makes of a thing. An item with no opinion is
     * {@link Tier#INSULTING} if tagged offensive, {@link Tier#ORDINARY} if it
     * is worth anything and {@link Tier#TRASH} otherwise.
     */
    public static Tier tierOf(Taste taste, Item item) {
        if (item == null) {
            return Tier.TRASH;
        }
        if (taste != null) {
            Tier said = taste.opinionOf(item);
            if (said != null) {
                return said;
            }
        }
        // Checked only after the taste has had its say, so a rolled opinion wins over the
        // offensive tag. The tag wins over worth, so a costly offensive item is still an insult.
        if (new ItemStack(item).m_204117_(OFFENSIVE)) {
            return Tier.INSULTING;
        }
        // Worth of zero or below is trash. Only a positive worth makes an untagged, unrated item
        // ordinary.
        return LootValue.worth(item) <= 0 ? Tier.TRASH : Tier.ORDINARY;
    }

    /** The hundredths of a point for one of this item. */
    public static int pointsPer(Taste prefs, Item item) {
        return tierOf(prefs, item).centi;
    }

    /** Between two mimics a dislike counts only half. */
    public static int betweenMimics(int centi) {
        // Integer division rounds toward zero, so DISLIKED -75 becomes -37, TRASH -25 becomes -12
        // and INSULTING -150 becomes -75.
        return centi >= 0 ? centi : centi / 2;
    }

    /** How many of this are given at once: fewer the more each is worth. */
    public static int giftCount(Item item) {
        if (item == null) {
            return 0;
        }
        int worth = LootValue.worth(item);
        // Worth 4 or more gives one, worth 2 or 3 gives two, and anything lower, zero and negative
        // included, gives four.
        if (worth >= 4) { return 1; }
        if (worth >= 2) { return 2; }
        return 4;
    }

    /** What this taste wants, if anything. */
    public static Item wantedBy(Taste prefs) {
        return prefs == null ? null : prefs.somethingWanted();
    }

    /* ================================================================== */
    /*  The exchange                                                      */
    /* ================================================================== */

    /**
     * What one mimic has decided to give another.
     *
     * <p>{@code item} is null when there is nothing it will give.
     * {@code fetch} means it has to go and find something &mdash; a generous
     * mimic with nothing the other likes.</p>
     */
    public record Offer(Item item, int count, Tier tier, int points,
                        boolean fetch, String why) {
        public boolean nothing() {
            return item == null;
        }
        public String name() {
            return item == null ? "nothing" : Gifts.itemName(item);
        }
    }

    /**
     * What {@code giver} will give {@code receiver}, judged by the receiver's
     * rolled preferences.
     */
    public static Offer offer(PlayerMimic giver, PlayerMimic receiver) {
        if (receiver == null) {
            return refuse("there is nobody to give to");
        }
        MimicPreferences prefs = receiver.getPreferences();
        if (prefs == null) {
            return refuse(receiver.getBaseName() + " has no likes rolled");
        }
        return offer(giver, prefs, receiver.getBaseName());
    }

    /**
     * What a mimic has decided to give, by personality:
     * <ul>
     *   <li><b>Grumpy</b> gives anything to hand that it can spare.</li>
     *   <li><b>Generous</b> gives something liked if it has one, and
     *       otherwise goes to find what the receiver wants.</li>
     *   <li><b>Normal</b> gives something liked if it has one, and otherwise
     *       waits.</li>
     * </ul>
     */
    public static Offer offer(PlayerMimic giver, Taste taste, String receiverName) {
        if (giver == null) {
            return refuse("there is nobody to give to");
        }
        if (giver.getInventory() == null) {
            return refuse("it has no pack");
        }
        int personality = giver.getPersonality();

        // Collect what can be spared and the best-rated of it.
        Item best = null;
        Tier bestTier = null;
        List<Item> spare = new ArrayList<>();
        // Several stacks of one item count once in the spare list. Each stack is still rated,
        // which does no harm because the rating depends only on the item.
        for (int i = 0; i < giver.getInventory().m_6643_(); i++) {
            ItemStack s = giver.getInventory().m_8020_(i);
            if (s.m_41619_()){
                continue;
            }
            Item it = s.m_41720_();
            if (!giveable(it) || !canSpare(giver, it)){
                continue;
            }
            if (!spare.contains(it)) {
                spare.add(it);
            }

            Tier t = tierOf(taste, it);
            // Strictly greater, so on a tie the item found first in slot order stays the best.
            if (bestTier == null || t.centi > bestTier.centi) {
                best = it;
                bestTier = t;
            }
        }

        // Grumpy does not care what the other party likes.
        if (personality == GRUMPY) {
            if (spare.isEmpty()) {
                return refuse("grumpy: its pack holds nothing it can spare");
            }
            return anything(giver, taste, spare, "grumpy: whatever came to hand");
        }

        if (taste == null) {
            return refuse((personality == GENEROUS ? "generous" : "normal")
                    + ": it does not know what " + receiverName + " likes — nobody has told it");
        }

        // Only LIKED or LOVED counts here. An ORDINARY best item does not stop a generous mimic
        // from fetching, nor a normal one from waiting.
        if (bestTier != null && bestTier.centi >= Tier.LIKED.centi){
            return made(best, bestTier, (personality == GENEROUS ? "generous" : "normal")
                + ": it already had something " + bestTier.label);
        }

        // A generous mimic goes to find what the receiver wants.
        Item want = wantedBy(taste);
        // A generous mimic whose receiver wants nothing ends in the same refusal as a normal one.
        if (personality == GENEROUS && want != null) {
            int count = giftCount(want);
            // The wanted item is not checked against giveable or canSpare. The offer is marked
            // fetch, and its count and points are worked out as if it were already in hand.
            return new Offer(want, count, tierOf(taste, want), pointsFor(taste, want, count), true, "generous: has nothing " + receiverName + " likes — going to find " + itemName(want));
        }

        return refuse("normal: nothing in the pack that " + receiverName + " likes — it will wait until it has one");
    }

    /**
     * What a generous mimic settles for when it could not get what the
     * receiver likes: anything it can spare.
     */
    public static Offer fallback(PlayerMimic giver, Taste taste, String receiverName) {
        if (giver == null || giver.getInventory() == null) {
            return refuse("it has no pack");
        }
        List<Item> spare = new ArrayList<>();
        for (int i = 0; i < giver.getInventory().m_6643_(); i++) {
            ItemStack s = giver.getInventory().m_8020_(i);
            if (s.m_41619_()){
                continue;
            }
            Item it = s.m_41720_();
            if (!giveable(it) || !canSpare(giver, it) || spare.contains(it)){
                continue;
            }
            spare.add(it);
        }
        if (spare.isEmpty()) {
            return refuse("generous: could not find anything " + receiverName
                    + " likes, and has nothing else to spare either");
        }
        // Same spare rule as in offer, but with no best pick, since this path gives without regard
        // to likes.
        return anything(giver, taste, spare, "generous: could not get what "
                + receiverName + " likes — giving what it has");
    }

    /** One of the things it can spare, at random. */
    private static Offer anything(PlayerMimic giver, Taste taste,
                                  List<Item> spare, String why) {
        // The spare list is never empty here, because both callers refuse first when it is.
        Item pick = spare.get(giver.m_217043_().m_188503_(spare.size()));
        return made(pick, tierOf(taste, pick), why + " (" + itemName(pick) + ")");
    }

    /** An offer of a known thing. */
    private static Offer made(Item item, Tier tier, String why) {
        int count = giftCount(item);
        return new Offer(item, count, tier, pointsForTier(tier, count), false, why);
    }

    /** An offer of nothing, with the reason. */
    private static Offer refuse(String why) {
        // A refusal carries no tier and zero points, and nothing() is true for it.
        return new Offer(null, 0, null, 0, false, why);
    }

    /** Points for {@code count} of an item, as rated by {@code prefs}. */
    public static int pointsFor(Taste prefs, Item item, int count) {
        return pointsForTier(tierOf(prefs, item), count);
    }

    /**
     * Whole points for {@code count} of something rated at {@code tier}; any
     * non-zero total counts at least one point either way.
     */
    private static int pointsForTier(Tier tier, int count) {
        if (tier == null || count <= 0){
            return 0;
        }
        // Worked examples: LIKED ×2 is 100, one point. LOVED ×4 is 400, four points. DISLIKED ×4
        // is -37×4 = -148, -1 point.
        int centi = betweenMimics(tier.centi) * count;
        if (centi == 0){
            return 0;
        }
        int whole = centi / 100;
        // Truncation would turn small totals into zero. Instead, ORDINARY ×1 (25) gives 1 and
        // TRASH ×4 (-48) gives -1.
        return whole != 0 ? whole : (centi > 0 ? 1 : -1);
    }

    /* ================================================================== */
    /*  What a mimic may give                                              */
    /* ================================================================== */

    /**
     * Whether an item is something a mimic will give at all: not tools,
     * weapons, armour, shields, coins or purses.
     */
    public static boolean giveable(Item item) {
        if (item == null || item == Items.f_41852_){
            return false;
        }
        // These are kept back as equipment, whatever they are worth.
        if (item instanceof TieredItem || item instanceof ArmorItem
                || item instanceof BowItem || item instanceof CrossbowItem
                || item instanceof ShieldItem){
            return false;
        }
        if ((item instanceof CoinItem) || (item instanceof PurseItem)){
            return false;
        }
        return true;
    }

    /**
     * Whether there is enough of it to give a gift's worth away.
     *
     * <p>Food keeps four more back.</p>
     */
    public static boolean canSpare(PlayerMimic giver, Item item) {
        int need = giftCount(item);
        // The giver's inventory must not be null. Both callers check it before calling this.
        int have = giver.getInventory().count(item);
        boolean edible = new ItemStack(item).m_41614_();
        // Example: an edible item worth 1 has a gift count of 4, so it needs at least 8 in the
        // pack.
        return have >= need + (edible ? 4 : 0);
    }

    /** A name fit for speech. */
    public static String itemName(Item item) {
        // Underscores become spaces so the id reads as words in a reason string.
        return BuiltInRegistries.f_257033_.m_7981_(item)
                .m_135815_().replace('_', ' ');
    }
    /** Things that may never be chosen as a like or a want. */
    public static final TagKey<Item> NOT_GIFTABLE = ItemTags.create(
            new ResourceLocation("insanitywithothers", "not_giftable"));

    /** Whether the liking draw may ever pick an item. */
    public static boolean choosable(Item item) {
        if (item == null || item == Items.f_41852_){
            return false;
        }
        // Spawn eggs can never be rolled as a like or a want, tagged or not.
        if (item instanceof SpawnEggItem){
            return false;
        }

        return !new ItemStack(item).m_204117_(NOT_GIFTABLE);
    }

    /** Everything that may be liked or wanted, in the registry's order. */
    public static List<Item> catalogue() {
        List<Item> out = new ArrayList<>();
        // Follows the registry's iteration order, so the list comes out the same for the same set
        // of registered items.
        for (Item item : BuiltInRegistries.f_257033_) {
            if (choosable(item)){
                out.add(item);
            }
        }
        return out;
    }
}
