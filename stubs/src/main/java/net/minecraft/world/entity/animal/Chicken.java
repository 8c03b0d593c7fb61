// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A chicken; it is bred with wheat_seeds. */
public class Chicken extends Animal {
    public Chicken(EntityType<? extends Chicken> type, Level level) { super(type, level); }

    @Override public boolean m_6898_(ItemStack stack) {
        return "minecraft:wheat_seeds".equals(String.valueOf(net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_())));
    }
}
