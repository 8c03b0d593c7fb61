// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraftforge.items.wrapper;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandlerModifiable;

/** The item handler of a vanilla container (chests and the like offer it as ITEM_HANDLER). */
public class InvWrapper implements IItemHandlerModifiable {
    private final Container inv;

    public InvWrapper(Container inv) { this.inv = inv; }

    public Container getInv() { return inv; }

    @Override
    public int getSlots() { return inv.m_6643_(); }

    @Override
    public ItemStack getStackInSlot(int slot) { return inv.m_8020_(slot); }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.m_41619_() || !inv.m_7013_(slot, stack)) return stack;
        ItemStack here = inv.m_8020_(slot);
        if (!here.m_41619_() && !ItemStack.m_150942_(here, stack)) return stack;
        int limit = Math.min(getSlotLimit(slot), stack.m_41741_());
        int room = limit - here.m_41613_();
        if (room <= 0) return stack;
        int moved = Math.min(room, stack.m_41613_());
        if (!simulate) {
            ItemStack placed = stack.m_41777_();
            placed.m_41764_(here.m_41613_() + moved);
            inv.m_6836_(slot, placed);
            inv.m_6596_();
        }
        if (moved == stack.m_41613_()) return ItemStack.f_41583_;
        ItemStack rest = stack.m_41777_();
        rest.m_41764_(stack.m_41613_() - moved);
        return rest;
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemStack here = inv.m_8020_(slot);
        if (amount <= 0 || here.m_41619_()) return ItemStack.f_41583_;
        int taken = Math.min(amount, here.m_41613_());
        ItemStack out = here.m_41777_();
        out.m_41764_(taken);
        if (!simulate) {
            ItemStack left = here.m_41777_();
            left.m_41764_(here.m_41613_() - taken);
            // Extraction writes a shrunken copy back into the slot. Forge's own wrapper takes the
            // items with the container's removeItem, so a container that overrides removeItem does
            // not see extractions made through this stub.
            inv.m_6836_(slot, left.m_41613_() > 0 ? left : ItemStack.f_41583_);
            inv.m_6596_();
        }
        return out;
    }

    @Override
    public int getSlotLimit(int slot) { return inv.m_6893_(); }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) { return inv.m_7013_(slot, stack); }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        inv.m_6836_(slot, stack);
        inv.m_6596_();
    }
}
