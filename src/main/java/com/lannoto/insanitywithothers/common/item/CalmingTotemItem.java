/*
 * Lets a player use this item on a PlayerMimic to raise the mimic's sanity by a configured amount,
 * with particles and a sound at the mimic and a status message to the player. The checks run in
 * order: a non-mimic target passes, the client side only reports success, a disabled config option
 * passes, and a mimic at 100 or more gets an already-calm message with no change.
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

public class CalmingTotemItem extends Item {

    public CalmingTotemItem() {
        super(new Properties().m_41487_(1));
    }

    @Override
    public InteractionResult m_6880_(ItemStack stack, Player player,
                                     LivingEntity target, InteractionHand hand) {
        // Any other entity passes, so other interactions can handle it.
        if (!(target instanceof PlayerMimic mimic)) return InteractionResult.PASS;
        // The client side returns SUCCESS without touching sanity; the change, effects and
        // messages all run on the server.
        if (player.m_9236_().f_46443_) return InteractionResult.SUCCESS;

        if (!MimicSanityConfig.ENABLE_TOTEM_HEAL.get()) return InteractionResult.PASS;

        float before = mimic.getSanity();
        // A full mimic still returns CONSUME, so the interaction counts as handled even though
        // nothing else happens.
        if (before >= 100f) {
            player.m_5661_(
                    Component.m_237110_("chat.insanitywithothers.calming_totem.already_calm",
                            mimic.getLogName()),
                    true);
            return InteractionResult.CONSUME;
        }

        // The restored message reads sanity back after this call, so it shows whatever value
        // addSanity left.
        mimic.addSanity(MimicSanityConfig.TOTEM_HEAL_AMOUNT.get().floatValue());

        // Particles and sound need a ServerLevel; the message and CONSUME follow either way.
        if (mimic.m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(ParticleTypes.f_123750_,
                    mimic.m_20185_(), mimic.m_20188_() + 0.4, mimic.m_20189_(),
                    6, 0.4, 0.4, 0.4, 0);
            sl.m_8767_(ParticleTypes.f_123810_,
                    mimic.m_20185_(), mimic.m_20188_(), mimic.m_20189_(),
                    10, 0.3, 0.5, 0.3, 0.02);
            sl.m_5594_(null, mimic.m_20183_(),
                    SoundEvents.f_11736_,
                    SoundSource.PLAYERS, 0.5f, 1.5f);
        }

        // The cast truncates, so a sanity of 87.6 shows as 87.
        player.m_5661_(
                Component.m_237110_("chat.insanitywithothers.calming_totem.restored",
                        mimic.getLogName(), (int) mimic.getSanity()),
                true);

        return InteractionResult.CONSUME;
    }

    @Override
    public void m_7373_(ItemStack stack,
                        Level level,
                        List<Component> tooltip,
                        TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.insanitywithothers.calming_totem_item.0"));
        tooltip.add(Component.m_237115_("tooltip.insanitywithothers.calming_totem_item.1"));
    }
}
