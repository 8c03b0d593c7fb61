// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A container of its own fixed-size list of stacks. */
public class SimpleContainer implements Container {
    private final int size;
    /** items */
    public final NonNullList<ItemStack> f_19147_;
    @Nullable private List<ContainerListener> listeners;

    public SimpleContainer(int size) {
        this.size = size;
        this.f_19147_ = NonNullList.m_122780_(size, ItemStack.f_41583_);
    }

    public SimpleContainer(ItemStack... items) {
        this.size = items.length;
        this.f_19147_ = NonNullList.m_122783_(ItemStack.f_41583_, items);
    }

    /** addListener */
    public void m_19164_(ContainerListener listener) {
        if (listeners == null) listeners = new ArrayList<>();
        listeners.add(listener);
    }

    /** removeListener */
    public void m_19181_(ContainerListener listener) {
        if (listeners != null) listeners.remove(listener);
    }

    @Override
    public ItemStack m_8020_(int slot) { return slot >= 0 && slot < f_19147_.size() ? f_19147_.get(slot) : ItemStack.f_41583_; }

    /** removeAllItems */
    public List<ItemStack> m_19195_() {
        List<ItemStack> out = new ArrayList<>();
        for (ItemStack s : f_19147_) if (!s.m_41619_()) out.add(s);
        m_6211_();
        return out;
    }

    @Override
    public ItemStack m_7407_(int slot, int count) {
        ItemStack out = ContainerHelper.m_18969_(f_19147_, slot, count);
        if (!out.m_41619_()) m_6596_();
        return out;
    }

    /** removeItemType: take up to count of item, returned as one stack */
    public ItemStack m_19170_(Item item, int count) {
        ItemStack out = new ItemStack(item, 0);
        for (int i = size - 1; i >= 0; i--) {
            ItemStack s = m_8020_(i);
            if (s.m_41720_().equals(item)) {
                int n = count - out.m_41613_();
                ItemStack taken = s.m_41620_(n);
                out.m_41769_(taken.m_41613_());
                if (out.m_41613_() == count) break;
            }
        }
        if (!out.m_41619_()) m_6596_();
        return out;
    }

    /** addItem: what did not fit */
    public ItemStack m_19173_(ItemStack stack) {
        if (stack.m_41619_()) return ItemStack.f_41583_;
        ItemStack rest = stack.m_41777_();
        for (int i = 0; i < size && !rest.m_41619_(); i++) {
            ItemStack s = m_8020_(i);
            if (ItemStack.m_150942_(s, rest)) {
                int n = Math.min(rest.m_41613_(), Math.min(m_6893_(), s.m_41741_()) - s.m_41613_());
                if (n > 0) {
                    s.m_41769_(n);
                    rest.m_41774_(n);
                    m_6596_();
                }
            }
        }
        for (int i = 0; i < size && !rest.m_41619_(); i++) {
            if (m_8020_(i).m_41619_()) {
                m_6836_(i, rest.m_41777_());
                rest.m_41764_(0);
            }
        }
        return rest.m_41619_() ? ItemStack.f_41583_ : rest;
    }

    /** canAddItem */
    public boolean m_19183_(ItemStack stack) {
        for (ItemStack s : f_19147_) {
            if (s.m_41619_() || ItemStack.m_150942_(s, stack) && s.m_41613_() < s.m_41741_()) return true;
        }
        return false;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        // An out-of-range slot gives an empty stack here, while the game reads the list directly
        // and throws IndexOutOfBoundsException.
        ItemStack s = m_8020_(slot);
        if (s.m_41619_()) return ItemStack.f_41583_;
        f_19147_.set(slot, ItemStack.f_41583_);
        return s;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        f_19147_.set(slot, stack);
        if (!stack.m_41619_() && stack.m_41613_() > m_6893_()) stack.m_41764_(m_6893_());
        m_6596_();
    }

    @Override
    public int m_6643_() { return size; }

    @Override
    public boolean m_7983_() {
        for (ItemStack s : f_19147_) if (!s.m_41619_()) return false;
        return true;
    }

    @Override
    public void m_6596_() {
        // Iterates a copy, so a listener may remove itself during the call; the game loops over
        // the live list, where that throws ConcurrentModificationException.
        if (listeners != null) for (ContainerListener l : List.copyOf(listeners)) l.m_5757_(this);
    }

    @Override
    public boolean m_6542_(Player player) { return true; }

    @Override
    public void m_6211_() {
        for (int i = 0; i < f_19147_.size(); i++) f_19147_.set(i, ItemStack.f_41583_);
        m_6596_();
    }

    /** fromTag */
    public void m_7797_(ListTag list) {
        m_6211_();
        for (int i = 0; i < list.size(); i++) {
            ItemStack s = ItemStack.m_41712_(list.m_128728_(i));
            if (!s.m_41619_()) m_19173_(s);
        }
    }

    /** createTag */
    public ListTag m_7927_() {
        ListTag list = new ListTag();
        for (ItemStack s : f_19147_) if (!s.m_41619_()) list.add(s.m_41739_(new CompoundTag()));
        return list;
    }

    /**
     * Lists every slot, empty ones included; the game's toString keeps only non-empty stacks.
     */
    @Override
    public String toString() { return f_19147_.toString(); }
}
