// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.item.alchemy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;

/** The potion on a stack: its "Potion" id and any "CustomPotionEffects". */
public class PotionUtils {
    /** getMobEffects: the potion's effects, then the custom ones */
    public static List<MobEffectInstance> m_43547_(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        List<MobEffectInstance> out = new ArrayList<>(m_43577_(tag).m_43488_());
        m_43568_(tag, out);
        return out;
    }

    /** getPotion(ItemStack) */
    public static Potion m_43579_(ItemStack stack) { return m_43577_(stack.m_41783_()); }

    /** getPotion(CompoundTag) */
    public static Potion m_43577_(@Nullable CompoundTag tag) {
        return tag == null ? Potions.f_43598_ : Potion.m_43489_(tag.m_128461_("Potion"));
    }

    /** getCustomEffects(CompoundTag, List) */
    public static void m_43568_(@Nullable CompoundTag tag, List<MobEffectInstance> out) {
        if (tag == null || !tag.m_128441_("CustomPotionEffects")) return;
        ListTag list = tag.m_128437_("CustomPotionEffects", 10);
        for (int i = 0; i < list.size(); i++) {
            MobEffectInstance e = MobEffectInstance.m_19560_(list.m_128728_(i));
            if (e != null) out.add(e);
        }
    }

    /** setPotion */
    public static ItemStack m_43549_(ItemStack stack, Potion potion) {
        // A potion that is not in the registry gives a null id, and the else branch then stores
        // the text "null" as its "Potion"; the game calls toString() on that id there, so it
        // throws instead.
        ResourceLocation id = BuiltInRegistries.f_256980_.m_7981_(potion);
        if (potion == Potions.f_43598_) stack.m_41749_("Potion");
        else stack.m_41784_().m_128359_("Potion", String.valueOf(id));
        return stack;
    }

    /** setCustomEffects */
    public static ItemStack m_43552_(ItemStack stack, Collection<MobEffectInstance> effects) {
        if (effects.isEmpty()) return stack;
        CompoundTag tag = stack.m_41784_();
        ListTag list = tag.m_128437_("CustomPotionEffects", 10);
        for (MobEffectInstance e : effects) list.add(e.m_19555_(new CompoundTag()));
        tag.m_128365_("CustomPotionEffects", list);
        return stack;
    }
}
