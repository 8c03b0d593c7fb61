package com.lannoto.insanitywithothers.common.compat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.IItemHandlerModifiable;

/**
 * Gives a Forge {@code IItemHandler} the {@code Container} face.
 * <br><br>
 * Modded blocks often store their slots in a capability rather than in the block entity
 * itself. This collects the unsided item handler and the one on each of the six sides
 * (each distinct handler once) and reports the largest slot count among them as its size.
 * Slot reads and writes go to the first handler that has that slot.
 */
public final class ItemHandlerContainer implements Container {

    private final List<IItemHandler> handlers;
    private final int size;

    private ItemHandlerContainer(List<IItemHandler> handlers, int size) {
        this.handlers = handlers;
        this.size = size;
    }

    /** A container over whichever item handlers {@code be} offers, or null if it has none. */
    public static ItemHandlerContainer of(BlockEntity be) {
        if (be == null) {
            return null;
        }
        // The unsided handler first, then every face; the same handler is only kept once.
        List<IItemHandler> found = new ArrayList<>();
        // The unsided handler goes in first, so it takes precedence for every slot it covers.
        offer(found, be.getCapability(ForgeCapabilities.ITEM_HANDLER).resolve().orElse(null));
        for (Direction side : Direction.values()) {
            offer(found, be.getCapability(ForgeCapabilities.ITEM_HANDLER, side).resolve().orElse(null));
        }
        int size = 0;
        for (IItemHandler h : found) {
            // Size is the largest handler: with 9 unsided slots and a 4-slot side it is 9, and
            // slot 6 reaches only the 9-slot handler.
            size = Math.max(size, h.getSlots());
        }
        // No handler with at least one slot gives null rather than an empty container.
        if (size <= 0) {
            return null;
        }
        return new ItemHandlerContainer(found, size);
    }

    private static void offer(List<IItemHandler> found, IItemHandler h) {
        if (h == null || h.getSlots() <= 0) {
            return;
        }
        for (IItemHandler seen : found) {
            // Identity, not equals: only the very same handler object is dropped, so two equal but
            // distinct handlers are both kept.
            if (seen == h) {
                return;
            }
        }
        found.add(h);
    }

    @Override
    public int m_6643_() {
        return size;
    }

    @Override
    public boolean m_7983_() {
        for (int i = 0; i < size; i++) {
            if (!m_8020_(i).m_41619_()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        for (IItemHandler h : handlers) {
            if (slot < h.getSlots()) {
                // The first handler that has the slot answers, even when its stack there is empty.
                return h.getStackInSlot(slot);
            }
        }
        return ItemStack.f_41583_;
    }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
        for (IItemHandler h : handlers) {
            if (slot >= h.getSlots()) {
                continue;
            }
            // Taken for real rather than simulated; an empty result moves on to the next handler
            // that has the slot.
            ItemStack got = h.extractItem(slot, amount, false);
            if (!got.m_41619_()) {
                return got;
            }
        }
        return ItemStack.f_41583_;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        // Asks for the full count shown by the slot read, which may come from a handler other than
        // the one that gives it up.
        return m_7407_(slot, m_8020_(slot).m_41613_());
    }

    /**
     * Put {@code want} into {@code slot}. The first modifiable handler that has the slot gets
     * it set directly; otherwise the first handler that would accept all of it gets it
     * inserted. Returns whether it went in; an empty stack counts as placed.
     */
    public boolean place(int slot, ItemStack want) {
        if (want.m_41619_()) {
            return true;
        }
        for (IItemHandler h : handlers) {
            if (slot < h.getSlots() && h instanceof IItemHandlerModifiable mh) {
                mh.setStackInSlot(slot, want);
                return true;
            }
        }
        // No modifiable handler: insert only where a simulated insert takes the whole stack.
        for (IItemHandler h : handlers) {
            if (slot >= h.getSlots()
                    || !h.insertItem(slot, want.m_41777_(), true).m_41619_()) {
                continue;
            }
            h.insertItem(slot, want.m_41777_(), false);
            return true;
        }
        return false;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        if (stack.m_41619_()) {
            clearSlot(slot);
            return;
        }
        // A failed place is not reported; the slot keeps what it had.
        place(slot, stack);
    }

    private void clearSlot(int slot) {
        for (IItemHandler h : handlers) {
            if (slot < h.getSlots() && h instanceof IItemHandlerModifiable mh) {
                mh.setStackInSlot(slot, ItemStack.f_41583_);
                return;
            }
        }
        // With no modifiable handler, the slot is emptied by extracting its full count instead.
        m_8016_(slot);
    }

    @Override
    public boolean m_6542_(Player player) {
        // Always true: this container has no reach or ownership check of its own.
        return true;
    }

    @Override
    public boolean m_7013_(int slot, ItemStack stack) {
        for (IItemHandler h : handlers) {
            if (slot < h.getSlots() && h.isItemValid(slot, stack)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void m_6211_() {
        for (int i = 0; i < size; i++) {
            clearSlot(i);
        }
    }

    @Override
    public void m_6596_() {
        // Nothing to mark dirty from out here - the wrapped handler owns its own persistence.
    }
}
