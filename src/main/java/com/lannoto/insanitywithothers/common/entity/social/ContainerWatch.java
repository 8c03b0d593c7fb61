package com.lannoto.insanitywithothers.common.entity.social;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.core.PlayerInteractionConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Watches chests being gone through. The chest is tallied when a player opens
 * it and again when they close it; the difference is what nearby mimics who
 * own the chest, or belong to the store that owns it, may have seen.
 */
public final class ContainerWatch {

    /** How far from a mimic's house a chest still counts as its own. */
    private static final double OWN_CHEST_REACH = 9.0;

    /**
     * Holds only static state and helpers, so it is never instantiated.
     */
    private ContainerWatch() {}

    /**
     * Where the chest was and how many of each item it held when opened; a fresh tally on close is
     * compared against it.
     */
    private record Snapshot(BlockPos where, Map<Item, Integer> had) {}

    /** Player UUID → what was in the chest when they opened it. */
    private static final Map<UUID, Snapshot> OPEN = new HashMap<>();

    /** Looking through the same chest again within this many ticks is not charged again. */
    private static final int LOOK_AGAIN = 20 * 60 * 5;
    /**
     * Key is the player UUID and chest position joined by "@"; the value is when that player last
     * went through that chest.
     */
    private static final java.util.Map<String, Long> LOOKED = new java.util.HashMap<>();

    /**
     * First time this player has gone through THIS chest in a short while — or
     * ever. Keyed per player per chest.
     */
    private static boolean firstLookIn(ServerLevel sl, Player who, BlockPos where) {
        long now = sl.m_46467_();
        // Pruning first keeps the map to looks inside the window; a pruned key then reads as a
        // first look.
        LOOKED.entrySet().removeIf(e -> now - e.getValue() > LOOK_AGAIN);
        String key = who.m_20148_() + "@" + where.m_121878_();
        Long last = LOOKED.get(key);
        // The time is refreshed even on a repeat look, so a player who keeps coming back inside
        // the window stays uncharged until they stay away longer than LOOK_AGAIN.
        LOOKED.put(key, now);
        return last == null || now - last > LOOK_AGAIN;
    }

    /**
     * Only containers are tracked; opening another chest before closing replaces the earlier
     * snapshot for that player.
     */
    public static void opened(ServerLevel level, Player who, BlockPos where) {
        if (!(level.m_7702_(where) instanceof Container box)) return;
        OPEN.put(who.m_20148_(), new Snapshot(where.m_7949_(), tally(box)));
    }

    public static void closed(ServerLevel level, Player who) {
        // Removed first, so one close is handled once even when the chest has since gone.
        Snapshot snap = OPEN.remove(who.m_20148_());
        if (snap == null) return;                       // never had it open on us
        if (!(level.m_7702_(snap.where()) instanceof Container box)) return;

        Map<Item, Integer> now = tally(box);

        // What came OUT, and for repaying: the biggest single loss is the ask.
        int gone = 0;
        Item worst = null;
        int worstGone = 0;
        for (var e : snap.had().entrySet()) {
            // Only decreases count here. Had 5 bread and 3 iron, now 2 bread and 0 iron: gone = 6.
            // On a tie, the first item in map order stays the worst.
            int lost = Math.max(0, e.getValue() - now.getOrDefault(e.getKey(), 0));
            gone += lost;
            if (lost > worstGone) { worstGone = lost; worst = e.getKey(); }
        }

        // Something went IN too: if it's what a nearby mimic has demanded back,
        // in at least the asked amount, that debt is settled.
        boolean settled = false;
        for (var e : now.entrySet()) {
            int added = e.getKey() == null ? 0
                    : Math.max(0, e.getValue() - snap.had().getOrDefault(e.getKey(), 0));
            if (added <= 0) continue;
            for (PlayerMimic m : level.m_6443_(PlayerMimic.class,
                    who.m_20191_().m_82400_(16.0), LivingEntity::m_6084_)) {
                Grievance.Note owed = Grievance.against(level, m, who.m_20148_());
                if (owed == null || owed.demand() == null) continue;
                if (owed.demand().item() != e.getKey()) continue;
                // Putting back fewer than asked settles nothing; a partial return is not credited.
                if (added < owed.demand().count()) continue;
                Grievance.settle(m, who.m_20148_());
                settled = true;
                // Settling gives back half the demand's price, at least 1: a price of 7 gives +3.
                m.adjustPlayerRelationship(who, Math.max(1, owed.demand().price() / 2));
                m.stopTalkingNow();
                m.speak(Component.m_237115_("speech.insanitywithothers.caught.demand_returned"));
                IWOMod.LOGGER.info("[Caught] {} found its {} back in the chest — {} settled up (rel={})",
                        m.getBaseName(), e.getKey().m_41466_().getString(),
                        who.m_7755_().getString(), m.getPlayerRelationship(who));
            }
        }
        // Only looking, at a chest this player already went through a short
        // while ago or while settling a debt, is not charged.
        if (gone == 0 && (settled || !firstLookIn(level, who, snap.where()))) {
            IWOMod.LOGGER.debug("[Caught] {} opened the chest at {} again — already charged for that",
                    who.m_7755_().getString(), snap.where().m_123344_());
            return;
        }

        com.lannoto.insanitywithothers.common.entity.social.Offence what =
                gone > 0 ? com.lannoto.insanitywithothers.common.entity.social.Offence.CHEST_TOOK
                         : com.lannoto.insanitywithothers.common.entity.social.Offence.CHEST_LOOKED;
        // If the chest belongs to a store, the owner's members count as witnesses too.
        StoreWatch.Owned owned = StoreWatch.owning(level, snap.where());
        final int witnessShare = PlayerInteractionConfig.CAUGHT_WITNESS_PERCENT.get();
        for (PlayerMimic m : level.m_6443_(PlayerMimic.class,
                who.m_20191_().m_82400_(16.0), LivingEntity::m_6084_)) {
            // Compared squared: within 9 blocks of the house means a squared distance of at most
            // 81.
            boolean mine = m.hasHouse() && m.getHousePos() != null
                    && m.getHousePos().m_123331_(snap.where()) <= OWN_CHEST_REACH * OWN_CHEST_REACH;
            // A mimic can be both owner and store member; being the owner decides the full cost
            // below.
            boolean ours = owned != null && owned.owner().isMember(m.m_20148_());
            if (!mine && !ours) continue;            // not their chest, not their business
            // A guard of the owning store doesn't mind someone only looking through it.
            if (ours && !mine && gone == 0 && m.getRole() == MimicRole.GUARD) continue;
            if (!Witness.saw(m, who)) continue;      // didn't see it happen
            // Own chest → the full offence; a store's chest → a witness's share of it.
            int cost = mine ? what.delta(m.getPersonality())
                    : what.witnessDelta(m.getPersonality(), 0, witnessShare);
            m.adjustPlayerRelationship(who, cost);
            // Only an owner gets a repayment demand, and only when something left: the worst item,
            // its count, and the size of the relationship hit as the price.
            Grievance.Demand bill = worst != null && worstGone > 0 && mine
                    ? new Grievance.Demand(worst, worstGone, Math.abs(cost)) : null;
            // Filed for a plain look too, with no bill.
            Grievance.file(level, m, who, what.kind(), snap.where(), bill);
            IWOMod.LOGGER.info("[Caught] {} SAW {} {} its chest at {} ({}, rel={})",
                    m.getBaseName(), who.m_7755_().getString(),
                    gone > 0 ? "take " + gone + " item(s) from" : "go through",
                    snap.where().m_123344_(), cost, m.getPlayerRelationship(who));
        }
    }

    /** What's in it, countable — so we can find out what came OUT. */
    private static Map<Item, Integer> tally(Container box) {
        Map<Item, Integer> out = new HashMap<>();
        for (int i = 0; i < box.m_6643_(); i++) {
            ItemStack s = box.m_8020_(i);
            if (!s.m_41619_()) out.merge(s.m_41720_(), s.m_41613_(), Integer::sum);
        }
        return out;
    }
}
