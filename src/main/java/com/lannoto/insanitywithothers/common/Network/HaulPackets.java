/*
 * Lets a porter mimic's employer view and edit its haul round, the list of chest positions it
 * feeds. Request and Toggle arrive from the client, pass through mimicOf (hired PlayerMimic,
 * sender is employer), and both end by calling send. send drops entries whose container is gone,
 * saves the pruned round, and tells the player how many were lost. It then builds an Open with one
 * Row per remaining chest, an ordered candidate item list, and the largest wand mark count, and
 * sends it to that player. On the client, Open opens HaulScreen. String lengths are capped at 64
 * for the name and 128 for ids on both read and write.
 */
package com.lannoto.insanitywithothers.common.Network;

import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.client.screen.HaulScreen;
import com.lannoto.insanitywithothers.common.entity.Containers;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.HaulRoutes;
import com.lannoto.insanitywithothers.common.item.MimicCommandWandItem;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Packets for viewing and editing a porter's haul round. Only the mimic's
 * employer may see or change it.
 */
public final class HaulPackets {
    private HaulPackets() {}

    /** Client asks for the porter's round. */
    public static class Request {
        public int mimicId;

        public Request() {}
        public Request(int id) { mimicId = id; }
        public Request(FriendlyByteBuf buf) { mimicId = buf.m_130242_(); }
        public void encode(FriendlyByteBuf buf) { buf.m_130130_(mimicId); }

        public boolean handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer player = ctx.get().getSender();
                if (player == null) return;
                // mimicOf returns null for non-employers and stale ids, in which case no reply is
                // sent.
                PlayerMimic m = mimicOf(player, mimicId);
                if (m != null) send(player, m);
            });
            ctx.get().setPacketHandled(true);
            return true;
        }
    }

    /** Server to client: the porter's round as the haul screen shows it. */
    public static class Open {
        public int mimicId;
        public String mimicName = "";
        /**
         * One Row per chest still on the round, in round order.
         */
        public List<Row> rows = new ArrayList<>();
        /** Item ids worth feeding: what the round already names and what's in its chests. */
        public List<String> candidates = new ArrayList<>();
        /** Most haul chests marked on any command wand the player carries. */
        public int wandMarks;

        /**
         * One chest on the round: its position, whether a container was found there when built,
         * whether it is a source, and its item ids.
         */
        public static class Row {
            public BlockPos pos;
            public boolean present;
            public boolean source;
            public List<String> items = new ArrayList<>();
        }

        public Open() {}
        public Open(FriendlyByteBuf buf) {
            mimicId = buf.m_130242_();
            // The cap of 64 matches encode, so names longer than that cannot be exchanged.
            mimicName = buf.m_130136_(64);
            int n = buf.m_130242_();
            for (int i = 0; i < n; i++) {
                Row r = new Row();
                r.pos = buf.m_130135_();
                r.present = buf.readBoolean();
                r.source = buf.readBoolean();
                int k = buf.m_130242_();
                // Item id strings use the same 128 cap as encode.
                for (int j = 0; j < k; j++) r.items.add(buf.m_130136_(128));
                rows.add(r);
            }
            int c = buf.m_130242_();
            for (int i = 0; i < c; i++) candidates.add(buf.m_130136_(128));
            wandMarks = buf.m_130242_();
        }

        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(mimicId);
            buf.m_130072_(mimicName, 64);
            buf.m_130130_(rows.size());
            for (Row r : rows) {
                buf.m_130064_(r.pos);
                buf.writeBoolean(r.present);
                buf.writeBoolean(r.source);
                buf.m_130130_(r.items.size());
                for (String s : r.items) buf.m_130072_(s, 128);
            }
            buf.m_130130_(candidates.size());
            for (String s : candidates) buf.m_130072_(s, 128);
            buf.m_130130_(wandMarks);
        }

        public boolean handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                    Dist.CLIENT, () -> () -> HaulScreen.open(this)));
            ctx.get().setPacketHandled(true);
            return true;
        }
    }

    /** Client to server: toggle an item on a chest, clear a chest, or flip its role. */
    public static class Toggle {
        public int mimicId;
        public BlockPos dest;

        /**
         * Sent as the int field what, by ordinal.
         */
        public enum What { ITEM, CLEAR, ROLE }

        public String itemId = "";
        /**
         * Ordinal of What, kept as an int so an out-of-range value can be mapped when handled.
         */
        public int what;

        public Toggle() {}
        public Toggle(int mimicId, BlockPos dest, String itemId, What what) {
            this.mimicId = mimicId;
            this.dest = dest;
            this.itemId = itemId;
            this.what = what.ordinal();
        }
        /**
         * Reads in encode order: id, position, item id, kind.
         */
        public Toggle(FriendlyByteBuf buf) {
            mimicId = buf.m_130242_();
            dest = buf.m_130135_();
            itemId = buf.m_130136_(128);
            what = buf.m_130242_();
        }
        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(mimicId);
            buf.m_130064_(dest);
            buf.m_130072_(itemId, 128);
            buf.m_130130_(what);
        }

        public boolean handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer player = ctx.get().getSender();
                if (player == null) return;
                PlayerMimic m = mimicOf(player, mimicId);
                if (m == null) return;

                What[] all = What.values();
                // An unknown kind falls back to ITEM; for example, what = 7 is treated as an item
                // toggle of itemId.
                What kind = what >= 0 && what < all.length ? all[what] : What.ITEM;
                switch (kind) {
                    // CLEAR and ROLE ignore itemId and act only on the chest at dest.
                    case CLEAR -> HaulRoutes.clear(m, dest);
                    case ROLE -> HaulRoutes.toggleRole(m, dest);
                    case ITEM -> {
                        ResourceLocation rl = ResourceLocation.m_135820_(itemId);
                        // An id that does not parse gives a null rl; like a lookup result equal to
                        // Items.f_41852_, it leads to no toggle and no log line.
                        Item item = rl == null ? Items.f_41852_ : BuiltInRegistries.f_257033_.m_7745_(rl);
                        if (item != Items.f_41852_) {
                            HaulRoutes.toggle(m, dest, item);
                            // Logs the chest's route after the change, as described by routeOf.
                            IWOMod.LOGGER.info(
                                    "[Porter] {}: {} → {} is now {}",
                                    m.getBaseName(), new ItemStack(item).m_41786_().getString(),
                                    dest.m_123344_(), routeOf(m, dest));
                        }
                    }
                }
                // Sent even when nothing changed, so the screen always refreshes and reflects any
                // pruning.
                send(player, m);
            });
            ctx.get().setPacketHandled(true);
            return true;
        }
    }

    /** Describes what the round feeds into the chest at pos, for the log. */
    private static String routeOf(PlayerMimic m, BlockPos pos) {
        // Uses the first entry at pos; for example, a source chest gives "a source", and a chest
        // fed with two items gives their display names joined by ", ".
        for (HaulRoutes.Entry e : HaulRoutes.entries(m)) {
            if (!e.pos().equals(pos)) continue;
            if (e.source()) return "a source";
            // An entry with no items is described as taking anything unclaimed.
            if (e.items().isEmpty()) return "anything unclaimed";
            StringBuilder sb = new StringBuilder();
            for (Item i : e.items()) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(new ItemStack(i).m_41786_().getString());
            }
            return sb.toString();
        }
        return "not on the round";
    }

    private static PlayerMimic mimicOf(ServerPlayer player, int id) {
        // The id is resolved in the player's own level; a non-mimic or missing entity yields null.
        if (!(player.m_284548_().m_6815_(id) instanceof PlayerMimic m)) return null;
        // An unhired mimic fails here before its employer is compared.
        if (!m.isHired() || !player.m_20148_().equals(m.getEmployerId())) return null;
        return m;
    }

    /**
     * Send the round to the player, first dropping entries whose container
     * no longer exists.
     */
    public static void send(ServerPlayer player, PlayerMimic m) {
        ServerLevel level = player.m_284548_();

        Open data = new Open();
        data.mimicId = m.m_19879_();
        data.mimicName = m.getBaseName();

        List<HaulRoutes.Entry> live = new ArrayList<>();
        // Number of entries dropped; for example, a round of 3 with one broken chest keeps 2 and
        // gives lost = 1.
        int lost = 0;
        for (HaulRoutes.Entry e : HaulRoutes.entries(m)) {
            if (Containers.present(level, e.pos())) live.add(e);
            else lost++;
        }
        // The round is rewritten and the player told only when something was dropped, so an intact
        // round is left untouched.
        if (lost > 0) {
            HaulRoutes.setEntries(m, live);
            player.m_5661_(Component.m_237110_(
                    "chat.insanitywithothers.haul.chest_gone", lost), false);
        }

        // LinkedHashSet removes duplicates and keeps first-seen order: each row's named items come
        // first, then that chest's contents.
        Set<Item> candidates = new LinkedHashSet<>();
        for (HaulRoutes.Entry e : live) {
            Open.Row row = new Open.Row();
            row.pos = e.pos();
            // Checked again when the row is built; the loop only visits entries that passed the
            // same check above.
            row.present = Containers.present(level, e.pos());
            row.source = e.source();
            for (Item item : e.items()) {
                row.items.add(BuiltInRegistries.f_257033_.m_7981_(item).toString());
                candidates.add(item);
            }
            // Adds every item found in this chest, so the screen can offer items not yet on the
            // round.
            addContents(level, e.pos(), candidates);
            data.rows.add(row);
        }
        for (Item item : candidates) {
            data.candidates.add(BuiltInRegistries.f_257033_.m_7981_(item).toString());
        }
        // Taken from the sender's inventory, not from the mimic.
        data.wandMarks = wandMarksOf(player);

        SanityNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), data);
    }

    /** The most haul chests marked on any command wand in the main inventory or offhand. */
    private static int wandMarksOf(ServerPlayer player) {
        // Takes the largest count rather than the sum; wands with 2 and 5 marks give 5.
        int best = 0;
        // Both inventory lists are scanned the same way, skipping stacks whose item is not a
        // MimicCommandWandItem.
        for (ItemStack s : player.m_150109_().f_35974_) {
            if (!(s.m_41720_() instanceof MimicCommandWandItem)) continue;
            best = Math.max(best, MimicCommandWandItem.getHaulChestsExternal(s).size());
        }
        for (ItemStack s : player.m_150109_().f_35976_) {
            if (!(s.m_41720_() instanceof MimicCommandWandItem)) continue;
            best = Math.max(best, MimicCommandWandItem.getHaulChestsExternal(s).size());
        }
        return best;
    }

    /**
     * Adds the item of every slot that is not empty (where m_41619_() is false); a position with
     * no container adds nothing.
     */
    private static void addContents(ServerLevel level, BlockPos pos, Set<Item> into) {
        Container c = Containers.at(level, pos);
        if (c == null) return;
        for (int i = 0; i < c.m_6643_(); i++) {
            ItemStack s = c.m_8020_(i);
            if (!s.m_41619_()) into.add(s.m_41720_());
        }
    }
}
