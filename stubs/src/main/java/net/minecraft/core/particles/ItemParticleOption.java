// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.core.particles;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

public class ItemParticleOption implements ParticleOptions {
    private final ParticleType<ItemParticleOption> type;
    private final ItemStack stack;

    public ItemParticleOption(ParticleType<ItemParticleOption> type, ItemStack stack) {
        this.type = type;
        this.stack = stack.m_41777_();
    }

    public ItemStack m_123718_() { return stack; }

    @Override public ParticleType<ItemParticleOption> m_6012_() { return type; }

    /**
     * Writes only the item id; the game also appends the stack's NBT.
     */
    @Override public String m_5942_() {
        return BuiltInRegistries.registry("particle_type").m_7981_(type) + " " + BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
    }
}
