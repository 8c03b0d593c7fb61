/*
 * Syncs each player's per-slot item tastes between the server's PlayerTastes and the client's
 * picker. Set travels from client to server: it validates the slot and item, toggles or clears it
 * in the sender's own Entry, calls m_77762_ on the tastes and replies with a fresh Open built from
 * that Entry. Open travels from server to client as registry id strings, and the client turns them
 * back into items through item(), which drops ids it cannot resolve.
 */
package com.lannoto.insanitywithothers.common.Network;

import com.lannoto.insanitywithothers.client.net.ClientPacketBridge;
import com.lannoto.insanitywithothers.common.entity.social.Gifts;
import com.lannoto.insanitywithothers.common.entity.social.PlayerTastes;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Per-employer tastes on the wire. The picker shows, per slot, the chosen
 * items, and the player toggles them one item at a time. Plain strings,
 * like the other packets.
 */
public final class TastePackets {

    private TastePackets() {}

    // ---- S2C: current tastes --------------------------------------------

    /** The employer's bin: one ordered list of items per slot. */
    public static class Open {
        /** slot ordinal → item ids. */
        public final List<List<String>> slots = new ArrayList<>();

        /**
         * Creates one empty list per Slot, so slots.get(ordinal) is valid for every slot before
         * of() fills them.
         */
        public Open() {
            for (int i = 0; i < PlayerTastes.Slot.values().length; i++) slots.add(new ArrayList<>());
        }

        /**
         * Copies the entry's items slot by slot, keeping their order, as id strings.
         */
        public static Open of(PlayerTastes.Entry e) {
            Open o = new Open();
            for (PlayerTastes.Slot s : PlayerTastes.Slot.values())
                for (Item i : e.get(s)) o.slots.get(s.ordinal()).add(id(i));
            return o;
        }

        /**
         * Trusts the count sent on the wire, then pads up to the Slot count. For example, if 2
         * lists arrive while Slot has 3 constants, a third empty list is added; extra lists are
         * kept as they are.
         */
        public Open(FriendlyByteBuf buf) {
            int n = buf.m_130242_();
            for (int s = 0; s < n; s++) {
                List<String> one = new ArrayList<>();
                int m = buf.m_130242_();
                for (int i = 0; i < m; i++) one.add(buf.m_130277_());
                slots.add(one);
            }
            while (slots.size() < PlayerTastes.Slot.values().length) slots.add(new ArrayList<>());
        }

        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(slots.size());
            for (List<String> one : slots) {
                buf.m_130130_(one.size());
                for (String id : one) buf.m_130070_(id);
            }
        }

        /**
         * Returns an empty list for an ordinal beyond the received lists, and skips ids that
         * item() cannot resolve.
         */
        public List<Item> items(PlayerTastes.Slot s) {
            List<Item> out = new ArrayList<>();
            if (s.ordinal() >= slots.size()) return out;
            for (String id : slots.get(s.ordinal())) {
                Item i = item(id);
                if (i != null) out.add(i);
            }
            return out;
        }

        /** The slot this item currently sits in, or null. */
        public PlayerTastes.Slot slotOf(Item item) {
            // Checks the slots in enum order and returns the first match, rebuilding each slot's
            // item list as it goes.
            for (PlayerTastes.Slot s : PlayerTastes.Slot.values())
                if (items(s).contains(item)) return s;
            return null;
        }

        @SuppressWarnings("deprecation")
        public boolean handle(Supplier<NetworkEvent.Context> ctx) {
            // Hands this packet to the client bridge, which opens the picker or updates one
            // already open.
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                net.minecraftforge.api.distmarker.Dist.CLIENT,
                () -> () -> ClientPacketBridge.openOrUpdateTastePicker(this)));
            ctx.get().setPacketHandled(true);
            return true;
        }
    }

    // ---- C2S: toggle one item in/out of a slot --------------------------

    /** Toggle {@code itemId} in {@code slot}: put it in, or take it out if it
     *  is already there. An empty id clears the slot. */
    public static class Set {
        public int slot;       // Slot ordinal
        public String itemId;  // registry id being toggled ("" = clear the slot)

        public Set() {}

        /**
         * A null item becomes "", which the server treats as clearing the whole slot.
         */
        public Set(PlayerTastes.Slot slot, Item item) {
            this.slot = slot.ordinal();
            this.itemId = item == null ? "" : id(item);
        }

        public Set(FriendlyByteBuf buf) {
            slot = buf.m_130242_();
            itemId = buf.m_130277_();
        }

        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(slot);
            // A null id is written as "", so the server receives a clear rather than a failed
            // write.
            buf.m_130070_(itemId == null ? "" : itemId);
        }

        public boolean handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer p = ctx.get().getSender();
                if (p == null) return;
                Level level = p.m_9236_();
                if (!(level instanceof ServerLevel serverLevel)) return;
                // An out-of-range ordinal drops the packet without a reply.
                if (slot < 0 || slot >= PlayerTastes.Slot.values().length) return;
                PlayerTastes.Slot which = PlayerTastes.Slot.values()[slot];

                PlayerTastes tastes = PlayerTastes.get(serverLevel);
                PlayerTastes.Entry mine = tastes.of(p.m_20148_());

                if (itemId == null || itemId.isEmpty()) {
                    mine.clear(which);
                } else {
                    Item item = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(itemId));
                    // The same Items constant that item() treats as no item ends the handler here,
                    // so unknown ids change nothing.
                    if (item == net.minecraft.world.item.Items.f_41852_) return;
                    // Only items accepted by Gifts.choosable can be toggled; others are ignored
                    // silently.
                    if (!com.lannoto.insanitywithothers.common.entity.social.Gifts.choosable(item)) return;
                    mine.toggle(which, item);
                }
                // Reached only after a clear or toggle; every early return above skips both this
                // call and the reply.
                tastes.m_77762_();
                // The reply holds the whole entry, so the picker shows the server's state after
                // the change.
                SanityNetwork.CHANNEL.send(
                    net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> p),
                    Open.of(mine));
            });
            ctx.get().setPacketHandled(true);
            return true;
        }
    }

    // ---- shared id <-> item helpers --------------------------------------

    private static String id(Item item) {
        // A null item becomes "", matching the clear marker used by Set.
        return item == null ? "" : BuiltInRegistries.f_257033_.m_7981_(item).toString();
    }

    public static Item item(String id) {
        // Null or empty ids give null, and so does any id that resolves to the Items constant
        // below, so callers see one null for every kind of miss.
        if (id == null || id.isEmpty()) return null;
        Item i = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(id));
        return i == net.minecraft.world.item.Items.f_41852_ ? null : i;
    }
}
