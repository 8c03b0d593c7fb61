/*
 * Provides a tiered monocle that, used on a PlayerMimic on the server, sends that player a
 * KitPackets.Show about the mimic. The static look method is the single place that decides what
 * each tier reveals: it strips the packet built by Show.of and refills the trait names according
 * to the tier. The tooltip picks one translation key per tier.
 */
package com.lannoto.insanitywithothers.common.item;

import com.lannoto.insanitywithothers.common.Network.KitPackets;
import com.lannoto.insanitywithothers.common.Network.SanityNetwork;
import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.MimicTrait;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * A monocle: hold it over a mimic to see its traits. Below gold tier only the common
 * traits are named; the rest are just counted.
 */
public class MonocleItem extends Item {

    /**
     * These match the tiers ModItems passes in, though look compares only against 2.
     */
    public static final int IRON = 1, GOLD = 2, DIAMOND = 3;

    private final int tier;

    public MonocleItem(int tier) {
        // Single-stack only.
        super(new Properties().m_41487_(1));
        this.tier = tier;
    }

    public int tier() { return tier; }

    /** Right-click a mimic to see what it really is. */
    @Override
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        if (!(target instanceof PlayerMimic mimic)) return InteractionResult.PASS;
        if (player.m_9236_().f_46443_) return InteractionResult.SUCCESS;
        // After the client check, a player that is not a ServerPlayer gets PASS and no packet is
        // sent.
        if (!(player instanceof ServerPlayer sp)) return InteractionResult.PASS;

        // The packet is addressed only to this player.
        SanityNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), look(mimic, tier));
        return InteractionResult.CONSUME;
    }

    /** What this monocle shows: below gold tier, uncommon traits are only counted as hidden. */
    public static KitPackets.Show look(PlayerMimic mimic, int tier) {
        KitPackets.Show s = KitPackets.Show.of(mimic);
        // Show.of fills pack and traits from the mimic. Both are cleared here, so pack stays empty
        // at every tier and traits holds only what the tier allows.
        s.pack.clear();
        s.traits.clear();
        s.monocle = tier;
        for (MimicTrait t : mimic.traits().all()) {
            // Example: at tier 1, two universal traits with no military value and one military
            // trait send two names with hiddenTraits = 1. At tier 2 or 3 all three names are sent.
            boolean common = t.universal() && t.military() == null;
            if (tier >= 2 || common) s.traits.add(t.name());
            else s.hiddenTraits++;
        }
        return s;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tips, TooltipFlag flag) {
        String key = switch (tier) {
            case 1 -> "item.insanitywithothers.iron_monocle.tip";
            case 2 -> "item.insanitywithothers.gold_monocle.tip";
            // Any tier other than 1 or 2, including out-of-range values, falls back to the diamond
            // key.
            default -> "item.insanitywithothers.diamond_monocle.tip";
        };
        tips.add(Component.m_237115_(key).m_130940_(ChatFormatting.GRAY));
    }
}
