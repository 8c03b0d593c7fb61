/*
 * A consumable that, when used, lowers the user's sanity by 25 through SanityCapability, plays a
 * sound at the player and removes one item from the held stack. All of these effects happen only
 * on the server side.
 */
package com.lannoto.insanitywithothers.common.item;

import com.lannoto.insanitywithothers.common.capability.SanityCapability;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Cursed Fragment - consumable that drains sanity.
 */
public class CursedFragmentItem extends Item {

    public CursedFragmentItem() {
        super(new Properties().m_41487_(16));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // On the client nothing changes, and it falls through to the same result as the server.
        if (!level.f_46443_) {
            // Through ifPresent, a player without the capability loses no sanity, yet the sound
            // still plays and the item is still used up.
            SanityCapability.get(player).ifPresent(sanity ->
                sanity.addSanity(-25.0f));
            level.m_5594_(null, player.m_20183_(),
                SoundEvents.f_12404_, SoundSource.PLAYERS, 0.8f, 0.6f);
            // One item is removed per use; the returned holder reads the stack from the same hand
            // after the shrink.
            player.m_21120_(hand).m_41774_(1);
        }
        return InteractionResultHolder.m_19090_(player.m_21120_(hand));
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.insanitywithothers.cursed_fragment_item.0"));
        tooltip.add(Component.m_237115_("tooltip.insanitywithothers.cursed_fragment_item.1"));
    }
}
