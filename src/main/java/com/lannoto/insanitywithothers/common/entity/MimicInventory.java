package com.lannoto.insanitywithothers.common.entity;

import com.lannoto.insanitywithothers.common.compat.MelodiesCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class MimicInventory extends SimpleContainer {

    // The backpack. Every container is allocated at MAX_SIZE; only the first
    // usable() slots take new items.
    public static final int BASE_SIZE = 27;
    public static final int MAX_SIZE = 54;

    /** @deprecated use {@link #usable()} — kept for old call sites. */
    @Deprecated
    public static final int SIZE = BASE_SIZE;

    private int usable = BASE_SIZE;

    public MimicInventory() {
        super(MAX_SIZE);
    }

    public int usable() {
        return usable;
    }

    public void setUsable(int slots) {
        // clamped to [1, MAX_SIZE]; shrinking keeps items already held in
        // the higher slots.
        usable = Math.max(1, Math.min(MAX_SIZE, slots));
    }

    /**
     * Stack-aware pickup: tops up matching stacks first, then fills empty slots.
     *
     * Iterates [0, usable) only.
     */
    @Override
    public ItemStack m_19173_(ItemStack stack) {
        if (stack.m_41619_()) {
            return stack;
        }
        ItemStack rest = stack.m_41777_();

        // Merging into partial stacks first keeps new slots free. Example: 10 held of a 16-stack
        // item leaves room for 6.
        for (int i = 0; i < usable && !rest.m_41619_(); i++) {
            ItemStack slot = m_8020_(i);
            if (!slot.m_41619_() && ItemStack.m_150942_(slot, rest)) {
                // Room is capped by both the container limit and the item's own stack limit.
                int room = Math.min(m_6893_(), slot.m_41741_()) - slot.m_41613_();
                if (room > 0) {
                    int move = Math.min(room, rest.m_41613_());
                    slot.m_41769_(move);
                    rest.m_41774_(move);
                    m_6596_();
                }
            }
        }

        // A second pass places what is left into empty usable slots, one capped stack per slot.
        for (int i = 0; i < usable && !rest.m_41619_(); i++) {
            if (m_8020_(i).m_41619_()) {
                ItemStack put = rest.m_41777_();
                put.m_41764_(Math.min(rest.m_41613_(), Math.min(m_6893_(), rest.m_41741_())));
                m_6836_(i, put);
                rest.m_41774_(put.m_41613_());
                m_6596_();
            }
        }

        // Whatever did not fit is returned so the caller can drop or refuse it.
        return rest.m_41619_() ? ItemStack.f_41583_ : rest;
    }

    /** Total items of one type. */
    public int count(Item item) {
        int total = 0;
        // Slots beyond usable() are included.
        for (int i = 0; i < m_6643_(); i++) {
            ItemStack s = m_8020_(i);
            if (s.m_41720_() == item) {
                total += s.m_41613_();
            }
        }
        return total;
    }

    /**
     * Total items matching a predicate.
     */
    public int countMatching(Predicate<ItemStack> pred) {
        int total = 0;
        for (int i = 0; i < m_6643_(); i++) {
            ItemStack s = m_8020_(i);
            if (!s.m_41619_() && pred.test(s)) {
                total += s.m_41613_();
            }
        }
        return total;
    }

    /** Add {@code amount} of {@code item}. Returns the count that didn't fit. */
    public int add(Item item, int amount) {
        ItemStack stack = new ItemStack(item, amount);
        ItemStack leftover = m_19173_(stack);
        // Zero means everything fit.
        return leftover.m_41613_();
    }

    /**
     * Remove up to {@code amount} of {@code item}. Returns how many were
     * actually removed.
     */
    public int consume(Item item, int amount) {
        int remaining = amount;
        // Slots are drained in index order across all slots. Example: asking for 5 with 3 held
        // removes 3 and returns 3.
        for (int i = 0; i < m_6643_() && remaining > 0; i++) {
            ItemStack s = m_8020_(i);
            if (s.m_41720_() == item) {
                int take = Math.min(remaining, s.m_41613_());
                s.m_41774_(take);
                remaining -= take;
                if (s.m_41619_()) {
                    m_6836_(i, ItemStack.f_41583_);
                }
            }
        }
        // Marked changed even when nothing was removed.
        m_6596_();
        return amount - remaining;
    }

    /**
     * Remove up to {@code amount} of ANY items matching a predicate. Returns
     * how many were actually removed.
     */
    public int consumeMatching(Predicate<ItemStack> pred, int amount) {
        int remaining = amount;
        for (int i = 0; i < m_6643_() && remaining > 0; i++) {
            ItemStack s = m_8020_(i);
            if (!s.m_41619_() && pred.test(s)) {
                int take = Math.min(remaining, s.m_41613_());
                s.m_41774_(take);
                remaining -= take;
                if (s.m_41619_()) {
                    m_6836_(i, ItemStack.f_41583_);
                }
            }
        }
        m_6596_();
        return amount - remaining;
    }

    public boolean has(Item item, int amount) {
        return count(item) >= amount;
    }

    /**
     * Would adding {@code amount} of {@code item} fit without spill? Checks free
     * stack room on the item's OWN stack size (e.g. ender pearls = 16/stack).
     */
    public boolean canAccept(Item item, int amount) {
        return add(item, 0) == 0 && countEmptyOrRoom(item) >= amount;
    }

    private int countEmptyOrRoom(Item item) {
        int room = 0;
        // Every empty usable slot counts as one full stack of this item. Example: two empty slots
        // plus 10 held of a 16-stack item gives 32 + 6 = 38.
        int max = new ItemStack(item).m_41741_();
        for (int i = 0; i < usable; i++) { // usable slots only
            ItemStack s = m_8020_(i);
            if (s.m_41619_()) {
                room += max;
            } else if (ItemStack.m_150942_(s, new ItemStack(item))) {
                room += max - s.m_41613_();
            }
        }
        return room;
    }

    /** True when every usable slot holds something. */
    public boolean isFull() {
        // Slots at or beyond usable() are ignored, so the inventory can report full with items
        // stored above the limit.
        for (int i = 0; i < usable; i++) {
            if (m_8020_(i).m_41619_()) {
                return false;
            }
        }
        return true;
    }

    // ---- Persistence ----------------------------------------------------
    public CompoundTag saveToTag() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (int i = 0; i < m_6643_(); i++) {
            ItemStack s = m_8020_(i);
            if (!s.m_41619_()) {
                CompoundTag slot = new CompoundTag();
                // The index is stored in a byte, and only non-empty slots are written.
                slot.m_128344_("Slot", (byte) i);
                s.m_41739_(slot);
                list.add(slot);
            }
        }
        tag.m_128365_("Items", list);
        return tag;
    }

    public void loadFromTag(CompoundTag tag) {
        for (int i = 0; i < m_6643_(); i++) {
            // Clearing first means a slot missing from the tag loads as empty.
            m_6836_(i, ItemStack.f_41583_);
        }
        ListTag list = tag.m_128437_("Items", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag slot = list.m_128728_(i);
            // Masking reads the byte as 0 to 255, so an index never comes back negative. Indices
            // past the container size are dropped.
            int idx = slot.m_128445_("Slot") & 0xFF;
            if (idx < m_6643_()) {
                m_6836_(idx, ItemStack.m_41712_(slot));
            }
        }
    }

    /**
     * Copies of all non-empty stacks — what a mimic drops. Instruments are
     * excluded.
     */
    public List<ItemStack> getAllForDrop() {
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < m_6643_(); i++) {
            ItemStack s = m_8020_(i);
            if (!s.m_41619_() && !MelodiesCompat.isInstrument(s)) {
                // Copies are returned, so collecting drops does not empty the inventory.
                out.add(s.m_41777_());
            }
        }
        return out;
    }
}
