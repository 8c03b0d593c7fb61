package com.lannoto.insanitywithothers.common.entity.social;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * player gift opinions, taught by the player rather than inferred.
 *
 * each player has a book of items marked loved, liked, disliked or hated.
 * each item sits in exactly one list: marking it places it there and lifts it
 * from the rest, so the book can never hold an item twice. items are stored
 * by registry id.
 */
public class PlayerTastes extends SavedData {
    private static final String NAME = "iwo_player_tastes";

    /** one marking. a slot can hold many items. */
    public enum Slot {
        LOVED("loved", Gifts.Tier.LOVED),
        LIKED("liked", Gifts.Tier.LIKED),
        DISLIKED("disliked", Gifts.Tier.DISLIKED),
        HATED("hated", Gifts.Tier.INSULTING);

        public final String key;
        public final Gifts.Tier tier;
        Slot(String key, Gifts.Tier tier) { this.key = key; this.tier = tier; }
    }

    /** one player's book: four sets, never overlapping. */
    public static class Entry implements Gifts.Taste {
        /**
         * linked sets keep marking order, which fixes the save order and which item
         * somethingWanted() returns.
         */
        private final Map<Slot, Set<Item>> slots = new EnumMap<>(Slot.class);

        public Entry() {
            for (Slot s : Slot.values()) slots.put(s, new LinkedHashSet<>());
        }

        public Set<Item> get(Slot s) { return slots.get(s); }
        public boolean has(Slot s, Item i) { return slots.get(s).contains(i); }
        public boolean anySet() {
            for (Slot s : Slot.values()) if (!slots.get(s).isEmpty()) return true;
            return false;
        }
        public int count(Slot s) { return slots.get(s).size(); }

        /** mark an item. marking a slot already holding it lifts it back out. */
        public boolean toggle(Slot slot, Item item) {
            if (item == null) return false;
            // a second toggle into the same slot unmarks the item and returns false, leaving it in
            // no slot.
            if (slots.get(slot).remove(item)) return false; // already there — lift it
            // moving an item to another slot first clears it from all four, which keeps the sets
            // disjoint.
            for (Slot s : Slot.values()) slots.get(s).remove(item); // one claim only
            slots.get(slot).add(item);
            return true;
        }
        public void clear(Slot s) { slots.get(s).clear(); }
        public void clearAll() { for (Slot s : Slot.values()) slots.get(s).clear(); }

        /** the slot an item is marked in, or null. */
        public Slot slotOf(Item item) {
            if (item == null) return null;
            for (Slot s : Slot.values()) if (slots.get(s).contains(item)) return s;
            return null;
        }

        @Override
        public Gifts.Tier opinionOf(Item item) {
            Slot s = slotOf(item);
            return s == null ? null : s.tier;
        }

        @Override
        public Item somethingWanted() {
            // the first loved item in marking order; liked items only when nothing is loved; null
            // when both are empty.
            for (Item i : slots.get(Slot.LOVED)) return i;
            for (Item i : slots.get(Slot.LIKED)) return i;
            return null;
        }

        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            for (Slot s : Slot.values()) {
                ListTag list = new ListTag();
                for (Item i : slots.get(s)) list.add(StringTag.m_129297_(key(i)));
                // empty slots write no key, and load skips missing keys, so they read back empty.
                if (!list.isEmpty()) t.m_128365_(s.key, list);
            }
            return t;
        }

        static Entry load(CompoundTag t) {
            Entry e = new Entry();
            for (Slot s : Slot.values()) {
                if (!t.m_128441_(s.key)) continue;
                ListTag list = t.m_128437_(s.key, 8); // string tags
                for (int i = 0; i < list.size(); i++) {
                    Item item = item(list.m_128778_(i));
                    // ids that map to the sentinel item come back null from item() and are
                    // dropped.
                    if (item != null) e.slots.get(s).add(item);
                }
            }
            return e;
        }

        /** a plain line of item names, or a dash. */
        public String describe(Slot s) {
            Set<Item> set = slots.get(s);
            if (set.isEmpty()) return "—";
            List<String> names = new ArrayList<>();
            for (Item i : set) names.add(Gifts.itemName(i));
            return String.join(", ", names);
        }
    }

    private final Map<UUID, Entry> byPlayer = new HashMap<>();

    public static PlayerTastes get(ServerLevel level) {
        // every dimension resolves to the overworld's store, so each player has one book across
        // the server.
        ServerLevel overworld = level.m_7654_().m_129783_();
        return overworld.m_8895_().m_164861_(
                PlayerTastes::load, PlayerTastes::new, NAME
        );
    }

    /** the player's book; made empty on first use. */
    public Entry of(UUID player) {
        // nothing in Entry marks this data dirty, so a caller that edits the returned book must do
        // so.
        return byPlayer.computeIfAbsent(player, u -> new Entry());
    }

    /** the book if there is one and it is not blank; null otherwise. */
    public Entry peek(UUID player) {
        Entry e = byPlayer.get(player);
        // a book created by of() but left blank reads as no book here.
        return e == null || !e.anySet() ? null : e;
    }

    public void clear(UUID player) {
        byPlayer.remove(player);
        m_77762_();
    }

    public static PlayerTastes load(CompoundTag tag) {
        PlayerTastes d = new PlayerTastes();
        ListTag list = tag.m_128437_("Tastes", 10); // compound tags
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            // if the same UUID appears twice, the later entry replaces the earlier.
            d.byPlayer.put(t.m_128342_("UUID"), Entry.load(t));
        }
        return d;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (var e : byPlayer.entrySet()) {
            CompoundTag t = e.getValue().save();
            t.m_128362_("UUID", e.getKey());
            list.add(t);
        }
        tag.m_128365_("Tastes", list);
        return tag;
    }

    private static String key(Item item) {
        return BuiltInRegistries.f_257033_.m_7981_(item).toString();
    }

    private static Item item(String id) {
        Item i = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(id));
        return i == Items.f_41852_ ? null : i;
    }
}
