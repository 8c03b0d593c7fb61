// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.inventory;

import java.util.Optional;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** One slot of a menu, showing one slot of a container. */
public class Slot {
    private final int slot;
    /** container */
    public final Container f_40218_;
    /** index: the slot's place in its menu */
    public int f_40219_;
    /** x, y on the screen */
    public final int f_40220_;
    public final int f_40221_;

    public Slot(Container container, int slot, int x, int y) {
        this.f_40218_ = container;
        this.slot = slot;
        this.f_40220_ = x;
        this.f_40221_ = y;
    }

    /** onTake */
    public void m_142406_(Player player, ItemStack stack) { m_6654_(); }

    /** mayPlace */
    public boolean m_5857_(ItemStack stack) { return true; }

    /** getItem */
    public ItemStack m_7993_() { return f_40218_.m_8020_(slot); }

    /** hasItem */
    public boolean m_6657_() { return !m_7993_().m_41619_(); }

    /** setByPlayer */
    public void m_269060_(ItemStack stack) { m_5852_(stack); }

    /** set */
    public void m_5852_(ItemStack stack) {
        f_40218_.m_6836_(slot, stack);
        m_6654_();
    }

    /** setChanged */
    public void m_6654_() { f_40218_.m_6596_(); }

    /** getMaxStackSize */
    public int m_6641_() { return f_40218_.m_6893_(); }

    /** getMaxStackSize(ItemStack) */
    public int m_5866_(ItemStack stack) { return Math.min(m_6641_(), stack.m_41741_()); }

    /** remove */
    public ItemStack m_6201_(int count) { return f_40218_.m_7407_(slot, count); }

    /** mayPickup */
    public boolean m_8010_(Player player) { return true; }

    /** isActive */
    public boolean m_6659_() { return true; }

    /** getContainerSlot */
    public int m_150661_() { return slot; }

    /** tryRemove */
    public Optional<ItemStack> m_150641_(int count, int decrement, Player player) {
        // The game also refuses here when the slot disallows modification for this player and the
        // request takes fewer items than the slot holds; this stub has no such check.
        if (!m_8010_(player)) return Optional.empty();
        int n = Math.min(count, decrement);
        ItemStack out = m_6201_(n);
        if (out.m_41619_()) return Optional.empty();
        if (m_7993_().m_41619_()) m_269060_(ItemStack.f_41583_);
        return Optional.of(out);
    }

    /** safeTake */
    public ItemStack m_150647_(int count, int decrement, Player player) {
        Optional<ItemStack> out = m_150641_(count, decrement, player);
        out.ifPresent(s -> m_142406_(player, s));
        return out.orElse(ItemStack.f_41583_);
    }

    /** safeInsert(stack, count) */
    public ItemStack m_150656_(ItemStack stack, int count) {
        if (stack.m_41619_() || !m_5857_(stack)) return stack;
        ItemStack here = m_7993_();
        int n = Math.min(Math.min(count, stack.m_41613_()), m_5866_(stack) - here.m_41613_());
        if (n <= 0) return stack;
        if (here.m_41619_()) m_269060_(stack.m_41620_(n));
        else if (ItemStack.m_150942_(here, stack)) {
            stack.m_41774_(n);
            here.m_41769_(n);
            m_269060_(here);
        }
        return stack;
    }

    /** safeInsert(stack) */
    public ItemStack m_150659_(ItemStack stack) { return m_150656_(stack, stack.m_41613_()); }
}
