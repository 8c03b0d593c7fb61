/*
 * Works like the calming totem in reverse: using it on a PlayerMimic lowers the mimic's sanity by
 * the configured totem amount, spawns particles and a sound at the mimic and shows the player the
 * new value. Unlike the calming totem, it has no enable check and no early exit when sanity is
 * already low.
 */
package com.lannoto.insanitywithothers.common.item;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.core.MimicSanityConfig;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class CursedTotemItem extends Item {

    public CursedTotemItem() {
        super(new Properties().m_41487_(1));
    }

    @Override
    public InteractionResult m_6880_(ItemStack stack, Player player,
                                     LivingEntity target, InteractionHand hand) {
        // Any other entity passes, so other interactions can handle it.
        if (!(target instanceof PlayerMimic mimic)) return InteractionResult.PASS;
        // The client side only reports success; the drain and the effects run on the server.
        if (player.m_9236_().f_46443_) return InteractionResult.SUCCESS;

        // This negates TOTEM_HEAL_AMOUNT, the same config value the calming totem adds, so both
        // totems move sanity by the same amount in opposite directions.
        mimic.addSanity(-MimicSanityConfig.TOTEM_HEAL_AMOUNT.get().floatValue());

        // Effects need a ServerLevel; the message and CONSUME follow either way.
        if (mimic.m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(ParticleTypes.f_123746_,
                    mimic.m_20185_(), mimic.m_20188_() + 0.4, mimic.m_20189_(),
                    8, 0.4, 0.4, 0.4, 0.02);
            sl.m_8767_(ParticleTypes.f_123762_,
                    mimic.m_20185_(), mimic.m_20188_(), mimic.m_20189_(),
                    10, 0.3, 0.5, 0.3, 0.02);
            // Same sound, volume and pitch as CursedFragmentItem uses.
            sl.m_5594_(null, mimic.m_20183_(),
                    SoundEvents.f_12404_,
                    SoundSource.PLAYERS, 0.8f, 0.6f);
        }

        // Sanity is read after the drain and truncated to an int for the message.
        player.m_5661_(
                Component.m_237110_("chat.insanitywithothers.cursed_totem.drained",
                        mimic.getLogName(), (int) mimic.getSanity()),
                true);

        return InteractionResult.CONSUME;
    }

    @Override
    public void m_7373_(ItemStack stack,
                        Level level,
                        List<Component> tooltip,
                        TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.insanitywithothers.cursed_totem_item.0"));
        tooltip.add(Component.m_237115_("tooltip.insanitywithothers.cursed_totem_item.1"));
    }
}
