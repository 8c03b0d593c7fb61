// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.item.enchantment;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.item.ItemStack;

public class EnchantmentHelper {
    /** storeEnchantment */
    public static CompoundTag m_182443_(@Nullable ResourceLocation id, int level) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("id", String.valueOf(id));
        tag.m_128405_("lvl", level);
        return tag;
    }

    /** getEnchantmentId */
    @Nullable public static ResourceLocation m_182432_(Enchantment enchantment) {
        return BuiltInRegistries.f_256876_.m_7981_(enchantment);
    }

    /** getItemEnchantmentLevel */
    public static int m_44843_(Enchantment enchantment, ItemStack stack) {
        if (stack.m_41619_()) return 0;
        ResourceLocation id = m_182432_(enchantment);
        ListTag list = stack.m_41785_();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            if (String.valueOf(id).equals(entry.m_128461_("id"))) return Math.max(0, Math.min(255, entry.m_128451_("lvl")));
        }
        return 0;
    }

    /** getDamageBonus: sharpness adds half a heart per level past the first */
    public static float m_44833_(ItemStack stack, MobType type) {
        // Only sharpness is read and the mob type is ignored, while the game adds up the bonus of
        // every enchantment on the stack, so here smite or bane of arthropods add nothing against
        // undead or arthropods.
        int level = m_44843_(Enchantments.f_44977_, stack);
        return level > 0 ? 1.0F + (float) Math.max(0, level - 1) * 0.5F : 0.0F;
    }
}
