// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.Level;

/** A potion bottle: named after the potion on the stack ("item.minecraft.potion.effect.healing"). */
public class PotionItem extends Item {
    public PotionItem(Properties properties) { super(properties); }

    @Override
    public String m_5671_(ItemStack stack) { return PotionUtils.m_43579_(stack).m_43492_(m_5524_() + ".effect."); }

    @Override
    public Component m_7626_(ItemStack stack) {
        String key = m_5671_(stack);
        String effect = key.substring(key.lastIndexOf('.') + 1);
        String kind = this == Items.f_42589_ ? "Potion" : "Splash Potion";
        String english = effect.equals("water") ? (this == Items.f_42589_ ? "Water Bottle" : "Splash Water Bottle")
                : effect.equals("empty") ? "Uncraftable " + kind : kind + " of " + englishName(effect);
        return Component.m_264568_(key, english);
    }

    @Override
    public ItemStack m_7968_() { return PotionUtils.m_43549_(super.m_7968_(), Potions.f_43599_); }

    /** use: a drinkable potion is drunk over 32 ticks; a splash potion is for throwing */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // Other potion items pass here; in the game this starts drinking for all potions, and
        // throwing is done in subclasses.
        if (this != Items.f_42589_) return InteractionResultHolder.m_19098_(player.m_21120_(hand));
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(player.m_21120_(hand));
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) { return this == Items.f_42589_ ? UseAnim.DRINK : UseAnim.NONE; }

    @Override
    public int m_8105_(ItemStack stack) { return this == Items.f_42589_ ? 32 : 0; }

    /** finishUsingItem: the drinker gets the potion's effects */
    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        // Unlike the game, no glass bottle comes back, creative use still shrinks the stack, and
        // instant effects are not applied at once.
        if (!level.f_46443_) for (MobEffectInstance e : PotionUtils.m_43547_(stack)) entity.m_7292_(new MobEffectInstance(e));
        stack.m_41774_(1);
        return stack;
    }

    @Override
    public boolean m_5812_(ItemStack stack) { return super.m_5812_(stack) || !PotionUtils.m_43547_(stack).isEmpty(); }
}
