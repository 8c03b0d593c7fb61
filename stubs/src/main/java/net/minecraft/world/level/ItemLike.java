// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

/** Anything that stands for an item: Item itself, and each Block (its BlockItem). */
public interface ItemLike {
    /** asItem */
    Item m_5456_();
}
