/*
 * Adds a fragment item that stacks to 16. On the server it raises the user's sanity by 25 through
 * SanityCapability and uses up one item.
 */
package com.lannoto.insanitywithothers.common.item;

import com.lannoto.insanitywithothers.common.capability.SanityCapability;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class StabilityFragmentItem extends Item {

    public StabilityFragmentItem() {
        super(new Item.Properties().m_41487_(16));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // Both the sanity gain and the shrink happen only on the server. A player without the
        // sanity capability still loses the item.
        if (!level.f_46443_) {
            SanityCapability.get(player).ifPresent(sanity -> {
                sanity.addSanity(25.0f);
            });

            player.m_21120_(hand).m_41774_(1);
        }

        // The held stack, already shrunk on the server, is returned as the result.
        return InteractionResultHolder.m_19090_(player.m_21120_(hand));
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.insanitywithothers.stability_fragment_item.0"));
    }
}
