// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Dropping a container's stacks into the world as item entities. */
public class Containers {
    /** dropContents(Level, BlockPos, Container) */
    public static void m_19002_(Level level, BlockPos pos, Container container) {
        for (int i = 0; i < container.m_6643_(); i++) {
            m_18992_(level, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), container.m_8020_(i));
        }
    }

    /** dropItemStack */
    public static void m_18992_(Level level, double x, double y, double z, ItemStack stack) {
        while (!stack.m_41619_()) {
            ItemEntity entity = new ItemEntity(level, x + 0.5, y + 0.5, z + 0.5,
                    stack.m_41620_(Math.min(stack.m_41613_(), stack.m_41741_())));
            level.m_7967_(entity);
        }
    }
}
