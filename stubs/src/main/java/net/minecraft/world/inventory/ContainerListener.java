// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.inventory;

/** Told of changes in a menu. */
public interface ContainerListener {
    /** slotChanged */
    void m_7934_(AbstractContainerMenu menu, int slot, net.minecraft.world.item.ItemStack stack);

    /** dataChanged */
    default void m_142153_(AbstractContainerMenu menu, int id, int value) {}
}
