package com.lannoto.insanitywithothers.common.menu;

import com.lannoto.insanitywithothers.common.item.PurseContents;
import com.lannoto.insanitywithothers.common.item.PurseItem;

import net.minecraft.core.NonNullList;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Menu for a purse held in the player's inventory. The purse's own slot is sealed (no picking up, swapping,
 * dropping or quick-moving it) so it can't be moved or replaced while open; storable items shift-click between
 * the purse and the player inventory. The contents are written back to the purse on every change and on close.
 */
public class PurseMenu extends AbstractContainerMenu {
    private static final int PURSE_SLOTS = 8;

    private final Inventory playerInv;
    private final int purseSlot;
    private final ItemStack purseStack;
    private final SimpleContainer contents;

    /** Client constructor: reads the purse's inventory slot from the buffer. */
    public PurseMenu(int id, Inventory playerInv, FriendlyByteBuf buf) {
        // The purse's player-inventory slot index is the only data read.
        this(id, playerInv, buf.m_130242_());
    }

    public PurseMenu(int id, Inventory playerInv, int purseSlot) {
        super(ModMenus.PURSE.get(), id);
        this.playerInv = playerInv;
        this.purseSlot = purseSlot;
        // This exact stack reference is kept; m_6875_ compares by identity and save() writes into
        // it.
        this.purseStack = playerInv.m_8020_(purseSlot);

        this.contents = new SimpleContainer(PURSE_SLOTS);
        // If the slot doesn't hold a PurseItem, the contents stay empty and save() does nothing.
        if (purseStack.m_41720_() instanceof PurseItem) {
            NonNullList<ItemStack> loaded = PurseContents.read(purseStack);
            for (int i = 0; i < PURSE_SLOTS; i++) {
                contents.m_6836_(i, loaded.get(i));
            }
        }
        // write the contents back to the purse whenever a slot changes
        contents.m_19164_(c -> save());

        // purse contents (only what PurseContents.canStore accepts)
        for (int i = 0; i < PURSE_SLOTS; i++) {
            this.m_38897_(new Slot(contents, i, 17 + i * 18, 20) {
                @Override public boolean m_5857_(ItemStack stack) { return PurseContents.canStore(stack); }
            });
        }

        // player inventory (3 rows)
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                this.m_38897_(new Slot(playerInv, col + row * 9 + 9, 8 + col * 18, 51 + row * 18));
            }
        }
        // hotbar — the held purse's slot can't be picked up from
        for (int col = 0; col < 9; col++) {
            this.m_38897_(new Slot(playerInv, col, 8 + col * 18, 109) {
                // A hotbar slot's container index is 0 to 8, matching purseSlot when the purse
                // sits in the hotbar.
                @Override public boolean m_8010_(Player player) { return m_150661_() != purseSlot; }
            });
        }
    }

    private void save() {
        if (!(purseStack.m_41720_() instanceof PurseItem)) return;
        NonNullList<ItemStack> items = NonNullList.m_122780_(PURSE_SLOTS, ItemStack.f_41583_);
        for (int i = 0; i < PURSE_SLOTS; i++) {
            items.set(i, contents.m_8020_(i));
        }
        PurseContents.write(purseStack, items);
    }

    @Override
    public boolean m_6875_(Player player) {
        // valid only while that exact purse stack is still in that exact slot
        return player.m_150109_().m_8020_(purseSlot) == purseStack && purseStack.m_41720_() instanceof PurseItem;
    }

    /** Keep double-click collecting from taking items out of the held purse's slot. */
    @Override
    public boolean m_5882_(ItemStack stack, Slot slot) {
        // Returning false for the purse's slot excludes it from double-click collecting.
        return slot.f_40218_ != playerInv || slot.m_150661_() != purseSlot;
    }

    @Override
    public void m_150399_(int slotId, int button, ClickType type, Player player) {
        // number-key swap targeting the purse slot — silently ignore
        if (type == ClickType.SWAP && button == purseSlot) return;
        // pickups / quick-moves / drops / collects on the player's purse slot — silently ignore
        if (slotId >= 0 && slotId < this.f_38839_.size()) {
            Slot s = this.f_38839_.get(slotId);
            if (s.f_40218_ == playerInv && s.m_150661_() == purseSlot
                    && (type == ClickType.PICKUP || type == ClickType.QUICK_MOVE || type == ClickType.THROW || type == ClickType.PICKUP_ALL)) {
                return;
            }
        }
        super.m_150399_(slotId, button, type, player);
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        ItemStack moved = ItemStack.f_41583_;
        Slot slot = this.f_38839_.get(index);
        if (slot == null || !slot.m_6657_()) return moved;
        ItemStack inSlot = slot.m_7993_();
        moved = inSlot.m_41777_();

        int purseEnd = PURSE_SLOTS;             // [0, 8)
        // 8 purse slots + 36 player slots give 44 menu slots.
        int invEnd = purseEnd + 36;             // purse + player inv + hotbar = [8, 44)
        if (index < purseEnd) {
            // purse → player inventory/hotbar
            if (!this.m_38903_(inSlot, purseEnd, invEnd, true)) return ItemStack.f_41583_;
        } else {
            // player → purse, only items the purse can store
            if (!PurseContents.canStore(inSlot)) return ItemStack.f_41583_;
            // Only the 8 purse slots are tried, front to back.
            if (!this.m_38903_(inSlot, 0, purseEnd, false)) return ItemStack.f_41583_;
        }

        if (inSlot.m_41619_()) slot.m_5852_(ItemStack.f_41583_);
        else slot.m_6654_();
        // Written back right after the move, so the purse item holds the new contents.
        save();
        return moved;
    }

    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        // A final write-back on close.
        save();
    }
}
