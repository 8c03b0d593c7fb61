package com.lannoto.insanitywithothers.common.entity.goals;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.MimicInventory;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.MimicRole;
import com.lannoto.insanitywithothers.common.entity.social.MimicSpecialty;
import com.lannoto.insanitywithothers.common.entity.social.MimicXp;
import com.lannoto.insanitywithothers.common.entity.social.ShopOffer;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

/**
 * Lets a mimic sell surplus from their own trade line to a nearby allied mimic
 * (same faction or faction allies) who wants it, for coin. A trade happens when:
 * <ul>
 *   <li>the two are allies,</li>
 *   <li>the seller holds a surplus of one of their trade-line items, and</li>
 *   <li>the buyer is not already well stocked on it and has a reason to take it.</li>
 * </ul>
 * The goal approaches the partner like a courier (walk up within two blocks, then swap).
 */
public class FactionTradeGoal extends Goal {

    private static final int SURPLUS = 24;
    private static final int GIVE_BATCH = 8;
    private static final int SEARCH_RADIUS = 24;
    private static final int WELL_STOCKED = 16;
    /**
     * 1200 ticks, one minute at 20 ticks per second.
     */
    private static final int COOLDOWN = 20 * 60;

    /** Building materials. */
    private static final Set<Item> MATERIALS = Set.of(
        Items.f_41837_, Items.f_42647_, Items.f_42594_, Items.f_41905_,
        Items.f_42018_, Items.f_41995_, Items.f_41904_, Items.f_42027_,
        Items.f_42416_, Items.f_42413_, Items.f_42398_, Items.f_41856_,
        Items.f_42755_, Items.f_42095_);
    /** Valuables — only certain mimics want them. */
    private static final Set<Item> VALUABLES = Set.of(
        Items.f_42415_, Items.f_42417_, Items.f_42616_, Items.f_42534_, Items.f_42451_);

    private final PlayerMimic npc;
    private PlayerMimic partner = null;
    private Item giveItem = null;
    private int cooldown = 0;
    private int timeout = 0;

    public FactionTradeGoal(PlayerMimic npc) {
        this.npc = npc;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (npc.isCaptive()) return false;
        if (!npc.workAllowed(6)) return false;
        // The cooldown only counts down while the checks above pass.
        if (cooldown > 0) { cooldown--; return false; }
        if (npc.isBuildingHouse() || npc.isUpgradingHouse()) return false;
        if (!(npc.m_9236_() instanceof ServerLevel level) || !level.m_46461_()) return false;

        MimicInventory inv = npc.getInventory();
        if (inv == null) return false;

        // Offer the first item of the mimic's own trade line that is held in surplus.
        giveItem = null;
        // Only the first surplus item in offer order is tried. Later items wait until it drops
        // below SURPLUS.
        for (ShopOffer o : ShopOffer.offersFor(npc.getRole()))
            if (inv.count(o.item) >= SURPLUS) { giveItem = o.item; break; }
        if (giveItem == null) return false;
        partner = findBuyer(level, giveItem);
        return partner != null;
    }

    @Override
    public boolean m_8045_() {
        // After 200 ticks without reaching the partner, the attempt ends and the cooldown starts.
        if (partner == null || !partner.m_6084_() || giveItem == null || timeout > 200) return false;
        MimicInventory inv = npc.getInventory();
        // The goal stops once fewer than a batch of 8 remain, even though a surplus needs 24 to
        // start.
        return inv != null && inv.count(giveItem) >= GIVE_BATCH;
    }

    @Override
    public void m_8056_() { timeout = 0; }

    @Override
    public void m_8041_() {
        npc.m_21573_().m_26573_();
        partner = null; giveItem = null;
        cooldown = COOLDOWN;
    }

    @SuppressWarnings("null")
    @Override
    public void m_8037_() {
        if (partner == null || giveItem == null) return;
        timeout++;
        npc.m_21563_().m_24946_(partner.m_20185_(), partner.m_20188_(), partner.m_20189_());
        double distSq = npc.m_20280_(partner);
        // Squared distance: 4.0 means within 2 blocks.
        if (distSq > 4.0) {
            if (!npc.m_21573_().m_26572_()) npc.m_21573_().m_5624_(partner, 1.0D);
            return;
        }
        completeTrade();
        // Forcing the timeout past 200 ends the goal on the next check, which sets the cooldown in
        // m_8041_.
        timeout = 999;
    }

    private void completeTrade() {
        MimicXp.completed(npc, MimicRole.MERCHANT);
        MimicInventory sellerInv = npc.getInventory();
        MimicInventory buyerInv = partner.getInventory();
        if (sellerInv == null || buyerInv == null) return;
        // The amount is at most GIVE_BATCH. Zero items means no trade and no payment.
        int amount = Math.min(GIVE_BATCH, sellerInv.count(giveItem));
        if (amount <= 0) return;
        // At cost (roughly half the item's value), then haggled.
        int unit = unitValue(giveItem);
        int cost = MimicSpecialty
            .haggled(npc, partner, Math.max(1, (int) Math.round(unit * amount / 2.0)));
        // Payment comes before any items move, so a failed payment leaves both inventories
        // unchanged.
        if (!partner.payTo(npc, cost)) return; // buyer cannot pay, no trade
        sellerInv.consume(giveItem, amount);
        buyerInv.add(giveItem, amount);
        npc.adjustMood(2);
        partner.adjustMood(2);
        IWOMod.LOGGER.info("[PlayerMimic] {} traded {}x {} to {} for {} coin",
            npc.getBaseName(), amount,
            BuiltInRegistries.f_257033_.m_7981_(giveItem).m_135815_(),
            partner.getBaseName(), cost);
    }

    /** The nearest faction ally who wants {@code item} and is not already stocked on it. */
    private PlayerMimic findBuyer(ServerLevel level, Item item) {
        AABB box = npc.m_20191_().m_82400_(SEARCH_RADIUS);
        List<PlayerMimic> nearby = level.m_6443_(PlayerMimic.class, box,
            m -> m != npc && m.m_6084_() && !m.isCaptive());
        FactionManager mgr = FactionManager.get(level);
        PlayerMimic best = null;
        double bestD = Double.MAX_VALUE;
        for (PlayerMimic other : nearby) {
            if (!mgr.areAllies(npc.m_20148_(), other.m_20148_())) continue;
            if (!wants(other, item)) continue;
            double d = npc.m_20280_(other);
            // The strict comparison keeps the first of equally near allies. The search area is a
            // box, not a sphere.
            if (d < bestD) { bestD = d; best = other; }
        }
        return best;
    }

    /** Does {@code buyer} have a reason to take {@code item}? */
    private boolean wants(PlayerMimic buyer, Item item) {
        MimicInventory inv = buyer.getInventory();
        if (inv == null) return false;
        // A well-stocked buyer refuses even an item needed for progression.
        if (inv.count(item) >= WELL_STOCKED) return false;
        // An item the buyer needs for progression is wanted whatever their taste.
        if (ShopOffer.progressionNeed(buyer).item() == item) return true;
        if (new ItemStack(item).m_41614_()) return true;
        ShopOffer.BuyerType taste = ShopOffer.buyerTypeOf(buyer);
        if (MATERIALS.contains(item)) {
            // Material-minded buyers take it, as does anyone short on wood or stone.
            return taste == ShopOffer.BuyerType.MATERIALS
                || buyer.getWoodCount() < 32 || buyer.getStoneCount() < 32;
        }
        if (VALUABLES.contains(item)) return taste == ShopOffer.BuyerType.VALUABLES;
        // Otherwise take it only while holding few.
        return inv.count(item) < 8;
    }

    /** Whole-coin value of a trade line's item, from its sell price. */
    private int unitValue(Item item) {
        for (ShopOffer o : ShopOffer.offersFor(npc.getRole()))
            if (o.item == item) return Math.max(1, o.sellPrice);
        return 1;
    }
}
