// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.entity.player;

import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** A player's 36 slots (0-8 the hotbar), 4 armour slots and the off hand. */
public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;

    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35975_ = NonNullList.m_122780_(4, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35976_ = NonNullList.m_122780_(1, ItemStack.f_41583_);
    private final List<NonNullList<ItemStack>> compartments = List.of(f_35974_, f_35975_, f_35976_);
    public int f_35977_;
    public final Player f_35978_;

    public Inventory(Player player) { this.f_35978_ = player; }

    public ItemStack m_36056_() { return f_35974_.get(f_35977_); }

    /** tick: every carried stack's own tick (Item.m_6883_), the held hotbar slot as the selected one. */
    public void tick() {
        for (NonNullList<ItemStack> list : compartments) {
            for (int i = 0; i < list.size(); i++) list.get(i).m_41666_(f_35978_.m_9236_(), f_35978_, i, list == f_35974_ && i == f_35977_);
        }
    }

    public static int m_36059_() { return 9; }

    /** Puts as much of the stack as fits (the stack shrinks by what went in); true if all of it went in. */
    public boolean m_36054_(ItemStack stack) {
        // Unlike the game, merging never tries the held slot or off hand first, and a creative
        // player's leftover stack is not swallowed.
        if (stack.m_41619_()) return false;
        for (int i = 0; i < f_35974_.size() && !stack.m_41619_(); i++) {
            ItemStack s = f_35974_.get(i);
            if (!s.m_41619_() && ItemStack.m_150942_(s, stack) && s.m_41613_() < s.m_41741_()) {
                int move = Math.min(stack.m_41613_(), s.m_41741_() - s.m_41613_());
                s.m_41769_(move);
                stack.m_41774_(move);
            }
        }
        for (int i = 0; i < f_35974_.size() && !stack.m_41619_(); i++) {
            if (f_35974_.get(i).m_41619_()) {
                int move = Math.min(stack.m_41613_(), stack.m_41741_());
                ItemStack put = stack.m_41777_();
                put.m_41764_(move);
                f_35974_.set(i, put);
                stack.m_41774_(move);
            }
        }
        m_6596_();
        return stack.m_41619_();
    }
    public void m_150079_(ItemStack stack) {
        if (!m_36054_(stack) && !stack.m_41619_()) f_35978_.m_36176_(stack, false);
    }
    public int m_36030_(ItemStack stack) {
        for (int i = 0; i < f_35974_.size(); i++) if (!f_35974_.get(i).m_41619_() && ItemStack.m_150942_(f_35974_.get(i), stack)) return i;
        return -1;
    }
    public int m_36050_() {
        for (int i = 0; i < f_35974_.size(); i++) if (f_35974_.get(i).m_41619_()) return i;
        return -1;
    }

    private NonNullList<ItemStack> part(int[] slot) {
        for (NonNullList<ItemStack> c : compartments) {
            if (slot[0] < c.size()) return c;
            slot[0] -= c.size();
        }
        return null;
    }
    public int m_6643_() { return 41; }
    public boolean m_7983_() {
        for (NonNullList<ItemStack> c : compartments) for (ItemStack s : c) if (!s.m_41619_()) return false;
        return true;
    }
    public ItemStack m_8020_(int slot) {
        int[] i = {slot};
        NonNullList<ItemStack> c = part(i);
        return c == null ? ItemStack.f_41583_ : c.get(i[0]);
    }
    public ItemStack m_7407_(int slot, int count) {
        int[] i = {slot};
        NonNullList<ItemStack> c = part(i);
        if (c == null || c.get(i[0]).m_41619_()) return ItemStack.f_41583_;
        ItemStack out = c.get(i[0]).m_41620_(count);
        if (c.get(i[0]).m_41619_()) c.set(i[0], ItemStack.f_41583_);
        return out;
    }
    public ItemStack m_8016_(int slot) {
        int[] i = {slot};
        NonNullList<ItemStack> c = part(i);
        if (c == null) return ItemStack.f_41583_;
        ItemStack s = c.get(i[0]);
        c.set(i[0], ItemStack.f_41583_);
        return s;
    }
    public void m_6836_(int slot, ItemStack stack) {
        int[] i = {slot};
        NonNullList<ItemStack> c = part(i);
        if (c != null) c.set(i[0], stack);
    }
    /**
     * Empty here; the game's inventory counts every change.
     */
    public void m_6596_() {}
    /**
     * Only the owner passes; the game lets any player within 8 blocks of the owner use it.
     */
    public boolean m_6542_(Player player) { return f_35978_.m_6084_() && player == f_35978_; }
    public void m_6211_() { for (NonNullList<ItemStack> c : compartments) for (int i = 0; i < c.size(); i++) c.set(i, ItemStack.f_41583_); }

    /** The stacks of all slots, as "Slot" tags. */
    public CompoundTag save() {
        // The game writes a list instead, each tag with a Slot byte, armour from 100 and the off
        // hand at 150.
        CompoundTag tag = new CompoundTag();
        for (int i = 0; i < m_6643_(); i++) {
            ItemStack s = m_8020_(i);
            if (!s.m_41619_()) tag.m_128365_("Slot" + i, s.m_41739_(new CompoundTag()));
        }
        tag.m_128405_("Selected", f_35977_);
        return tag;
    }
    public void load(CompoundTag tag) {
        m_6211_();
        for (int i = 0; i < m_6643_(); i++) if (tag.m_128441_("Slot" + i)) m_6836_(i, ItemStack.m_41712_(tag.m_128469_("Slot" + i)));
        f_35977_ = tag.m_128451_("Selected");
    }
}
