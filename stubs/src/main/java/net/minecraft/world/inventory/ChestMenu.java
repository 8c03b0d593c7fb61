// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A chest's (or barrel's) menu: the container's rows of nine, then the player's inventory and hotbar. */
public class ChestMenu extends AbstractContainerMenu {
    /** Stand-in: the one menu type of chest menus (the game has one per row count). */
    public static final MenuType<ChestMenu> TYPE = new MenuType<>((id, inv) -> new ChestMenu(id, inv, new net.minecraft.world.SimpleContainer(27)));
    private final Container container;
    private final int rows;

    public ChestMenu(int id, Inventory inventory, Container container) {
        super(TYPE, id);
        this.container = container;
        this.rows = container.m_6643_() / 9;
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < 9; c++) m_38897_(new Slot(container, c + r * 9, 8 + c * 18, 18 + r * 18));
        int y = 18 + rows * 18 + 13;
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++) m_38897_(new Slot(inventory, c + r * 9 + 9, 8 + c * 18, y + r * 18));
        for (int c = 0; c < 9; c++) m_38897_(new Slot(inventory, c, 8 + c * 18, y + 58));
    }

    /** quickMoveStack: the chest's stacks go to the inventory (from its end), the inventory's into the chest */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack before = stack.m_41777_();
        int chest = rows * 9;
        boolean moved = index < chest ? m_38903_(stack, chest, f_38839_.size(), true) : m_38903_(stack, 0, chest, false);
        if (!moved) return ItemStack.f_41583_;
        if (stack.m_41619_()) slot.m_269060_(ItemStack.f_41583_);
        else slot.m_6654_();
        return before;
    }

    /** stillValid */
    @Override
    public boolean m_6875_(Player player) { return container.m_6542_(player); }
}
