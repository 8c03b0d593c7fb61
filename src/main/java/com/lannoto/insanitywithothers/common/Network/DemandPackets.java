/*
 * Carries a mimic's demand against a player and the player's answer to it. On the server, send()
 * asks Grievance for the demand, fills an Open packet and sends it to that player alone; the
 * client hands the packet to DemandScreen, which answers with a Choice. Choice.handle ignores the
 * panel's numbers: it finds the demand again, checks the distance, then takes coin or items from
 * the player and hands them to the mimic before settling the grievance. Both branches share the
 * inventory helpers below, and each one that changes the inventory finishes with sync.
 */
package com.lannoto.insanitywithothers.common.Network;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.client.screen.DemandScreen;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.Grievance;
import com.lannoto.insanitywithothers.common.item.CoinHelper;

import java.util.function.Supplier;

import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** The player settling up with a mimic: seeing what it wants back, and choosing how.
 *  The server re-checks everything the client sends (see {@link Grievance}). */
public final class DemandPackets {
    private DemandPackets() {}

    /** Server -> client: open the settlement panel. */
    public static class Open {
        public int    mimicId;
        public String mimicName = "";
        public String itemId    = "";              // ResourceLocation string; empty = nothing
        public int    count;
        public int    price;
        /**
         * Always false when the demand names no item, because send() checks the item before
         * counting.
         */
        public boolean canReturn;                  // does the player hold enough
        public boolean canPay;                     // does the player hold enough coin

        public Open() {}
        /**
         * Fields are read in the same order encode writes them, and the string limits of 64 and
         * 128 match on both sides; changing one side without the other breaks decoding.
         */
        public Open(FriendlyByteBuf buf) {
            mimicId   = buf.m_130242_();
            mimicName = buf.m_130136_(64);
            itemId    = buf.m_130136_(128);
            count     = buf.m_130242_();
            price     = buf.m_130242_();
            canReturn = buf.readBoolean();
            canPay    = buf.readBoolean();
        }
        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(mimicId);
            buf.m_130072_(mimicName, 64);
            buf.m_130072_(itemId, 128);
            buf.m_130130_(count);
            buf.m_130130_(price);
            buf.writeBoolean(canReturn);
            buf.writeBoolean(canPay);
        }
        public boolean handle(Supplier<NetworkEvent.Context> ctx) {
            // The work runs on the main thread, and DistExecutor runs the inner supplier only on
            // the client, so DemandScreen is reached only there.
            ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(
                    Dist.CLIENT,
                    () -> () -> DemandScreen.open(this)));
            ctx.get().setPacketHandled(true); return true;
        }
    }

    /** Look up what (if anything) {@code m} wants of {@code player}, and send it. Sends
     *  nothing when there is no demand. */
    public static void send(ServerPlayer player, PlayerMimic m) {
        ServerLevel level = player.m_284548_();
        Grievance.Note note = Grievance.against(level, m, player.m_20148_());
        // With no grievance, or a grievance with no demand, nothing is sent and no panel opens.
        if (note == null || note.demand() == null) return;

        Grievance.Demand d = note.demand();
        Open pkt = new Open();
        pkt.mimicId   = m.m_19879_();
        pkt.mimicName = m.getBaseName();
        // A missing item becomes the empty string, which itemOf turns back into null.
        pkt.itemId    = d.item() == null ? ""
            : BuiltInRegistries.f_257033_.m_7981_(d.item()).toString();
        pkt.count     = d.count();
        pkt.price     = d.price();
        // canReturn and canPay only guide the panel; Choice.handle checks both again when the
        // answer arrives.
        pkt.canReturn = d.item() != null && countOf(player, d.item()) >= d.count();
        pkt.canPay    = CoinHelper.canAfford(player, d.price());
        SanityNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), pkt);
    }

    // ---- the player's answer ---------------------------------------------------------------

    public static class Choice {
        public int    mimicId;
        public int    what;                        // a Choice.What ordinal

        public enum What { RETURN, PAY }

        public Choice() {}
        /**
         * Only the ordinal goes over the wire, so reordering What changes what old and new sides
         * mean by each number.
         */
        public Choice(int id, What what) { this.mimicId = id; this.what = what.ordinal(); }
        public Choice(FriendlyByteBuf buf) {
            mimicId = buf.m_130242_();
            what    = buf.m_130242_();
        }
        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(mimicId);
            buf.m_130130_(what);
        }
        public boolean handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer player = ctx.get().getSender();
                if (player == null) return;
                ServerLevel level = player.m_284548_();
                Entity e = level.m_6815_(mimicId);
                // An unknown, non-mimic or dead target is dropped without a log line.
                if (!(e instanceof PlayerMimic m) || !m.m_6084_()) return;
                // The distance is squared, so 64.0 allows 8 blocks; a player 10 blocks away gives
                // 100, is refused, and the log shows 10.
                if (m.m_20280_(player) > 64.0) {
                    // Too far away to settle: nothing changes hands.
                    IWOMod.LOGGER.info(
                        "[Caught] {} refused {}'s settlement: too far away ({} blocks)",
                        m.getBaseName(), player.m_7755_().getString(),
                        (int) Math.sqrt(m.m_20280_(player)));
                    return;
                }

                // Re-derive the demand on the server; the panel's numbers are not trusted.
                Grievance.Note note = Grievance.against(level, m, player.m_20148_());
                if (note == null || note.demand() == null) {
                    IWOMod.LOGGER.info(
                        "[Caught] {} has nothing outstanding against {} any more — the grievance "
                      + "lapsed or was already settled", m.getBaseName(), player.m_7755_().getString());
                    return;
                }
                Grievance.Demand d = note.demand();
                // Any value other than PAY's ordinal, including out-of-range numbers, takes the
                // return branch.
                boolean paying = what == Choice.What.PAY.ordinal();

                if (paying) {
                    if (!takeCoins(player, d.price())) {
                        IWOMod.LOGGER.info(
                            "[Caught] {} could not pay {} — needs {} worth of coin",
                            player.m_7755_().getString(), m.getBaseName(), d.price());
                        // The mimic earns nothing and the grievance stays open.
                        return;
                    }
                    // The mimic earns exactly the demanded price.
                    m.earn(d.price());
                } else {
                    // A demand with no item cannot be returned, so the request ends here
                    // unanswered.
                    if (d.item() == null) return;
                    // takeItems removes items as it counts, so a shortfall has already taken items
                    // from the player and must put them back.
                    int taken = takeItems(player, d.item(), d.count());
                    if (taken < d.count()) {
                        // They couldn't produce it after all. Give back what was found.
                        IWOMod.LOGGER.info(
                            "[Caught] {} could not return {} × {} to {} — only {} in the pack",
                            player.m_7755_().getString(), d.count(), d.item().m_41466_().getString(),
                            m.getBaseName(), taken);
                        // For example, with 5 demanded and 3 held, all 3 are taken and then handed
                        // back.
                        if (taken > 0) giveBack(player, d.item(), taken);
                        return;
                    }
                    // The mimic receives the full demanded count, not just the amount found in any
                    // one stack.
                    m.getInventory().add(d.item(), d.count());
                }

                // Settled: the mimic says so, warms to the player, and drops the grievance.
                m.stopTalkingNow();
                m.speak(Component.m_237115_(paying
                    ? "speech.insanitywithothers.caught.demand_paid"
                    : "speech.insanitywithothers.caught.demand_returned"));
                // The relationship rises by half the price, at least 1: a price of 7 gives 3, and
                // a price of 0 or 1 gives 1.
                m.adjustPlayerRelationship(player, Math.max(1, d.price() / 2));
                // Settling comes after the transfer, so a repeated Choice finds no demand at the
                // check above and takes nothing twice.
                Grievance.settle(m, player.m_20148_());
                IWOMod.LOGGER.info(
                    "[Caught] {} was {} by {} at its own door (rel={})", m.getBaseName(),
                    paying ? "paid off" : "given its property back", player.m_7755_().getString(),
                    m.getPlayerRelationship(player));
            });
            ctx.get().setPacketHandled(true); return true;
        }
    }

    // ---- inventory plumbing ----------------------------------------------------------------

    private static int countOf(ServerPlayer p, Item item) {
        int n = 0;
        // Sums matching stacks in the inventory's item list; stacks elsewhere in the inventory are
        // not counted.
        for (ItemStack s : p.m_150109_().f_35974_)
            if (s.m_150930_(item)) n += s.m_41613_();
        return n;
    }

    /** Remove up to {@code want} of {@code item}, reporting how many were really found. Never
     *  removes more than was asked for. */
    private static int takeItems(ServerPlayer p, Item item, int want) {
        int left = want;
        NonNullList<ItemStack> items = p.m_150109_().f_35974_;
        // The loop stops once left reaches 0: wanting 10 from stacks of 4 and 64 takes 4, then 6,
        // leaving 58 in the second stack.
        for (int i = 0; i < items.size() && left > 0; i++) {
            ItemStack s = items.get(i);
            if (s.m_41619_() || !s.m_150930_(item)) continue;
            int take = Math.min(left, s.m_41613_());
            s.m_41774_(take);
            // Emptied slots are replaced with the shared empty stack rather than left holding a
            // zero-count stack.
            if (s.m_41619_()) items.set(i, ItemStack.f_41583_);
            left -= take;
        }
        // Syncs even when nothing matched, which leaves the inventory unchanged.
        sync(p);
        return want - left;
    }

    private static void giveBack(ServerPlayer p, Item item, int n) {
        ItemStack st = new ItemStack(item, n);
        // If the stack does not fit in the inventory, it goes to the player's drop call instead.
        if (!p.m_150109_().m_36054_(st)) p.m_36176_(st, false);
        sync(p);
    }

    private static void sync(ServerPlayer p) {
        // Marks the inventory changed and pushes it to the inventory menu, and also to any other
        // open container so that one stays current.
        p.m_150109_().m_6596_();
        p.f_36095_.m_38946_();
        if (p.f_36096_ != p.f_36095_) p.f_36096_.m_38946_();
    }

    /** Charge {@code price} of coin from {@code p} via {@link CoinHelper}, syncing the
     *  inventory if it was paid. */
    private static boolean takeCoins(ServerPlayer p, int price) {
        // CoinHelper alone decides whether the price can be met; this method only adds the sync.
        boolean paid = CoinHelper.charge(p, price);
        if (paid) sync(p);
        return paid;
    }

    /** The item behind a registry id, or null. */
    public static Item itemOf(String id) {
        // Null or empty ids give null, matching the empty itemId that send() writes when there is
        // no item.
        if (id == null || id.isEmpty()) return null;
        // A malformed id parses to null and is returned as null here without reaching the
        // registry.
        ResourceLocation rl = ResourceLocation.m_135820_(id);
        return rl == null ? null : BuiltInRegistries.f_257033_.m_7745_(rl);
    }
}
