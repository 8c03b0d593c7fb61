/*
 * Gives a single-stack debug item that, used on a PlayerMimic, either forces its sanity to 5 or
 * prints a block of chat lines describing it. The server acts only after three gates: the target
 * must be a mimic, the call must not be on the client side, and SanityConfig.ENABLE_DEBUG must be
 * on. The data dump reads the faction from the level's FactionManager and the wants from
 * ShopOffer.progressionNeed, so it shows what those report at the moment of the click.
 */
package com.lannoto.insanitywithothers.common.item;

import com.lannoto.insanitywithothers.common.entity.PlayerMimic;
import com.lannoto.insanitywithothers.common.entity.social.Faction;
import com.lannoto.insanitywithothers.common.entity.social.FactionManager;
import com.lannoto.insanitywithothers.common.entity.social.ShopOffer;
import com.lannoto.insanitywithothers.core.SanityConfig;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Debug tool: right-click a mimic to print its sanity, role, personality, faction and other
 * data to chat.
 */
public class MimicDebugStickItem extends Item {

    public MimicDebugStickItem() {
        super(new Properties().m_41487_(1));
    }

    @Override
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        // Non-mimic targets return PASS, so other interactions on that entity can still run.
        if (!(target instanceof PlayerMimic mimic)) {
            return InteractionResult.PASS;
        }
        // On the client this reports SUCCESS without acting, which keeps the reads, writes and
        // later ServerLevel cast on the server.
        if (player.m_9236_().f_46443_) {
            return InteractionResult.SUCCESS;
        }
        // With debug off the click is still consumed, but only a warning is shown and nothing is
        // read or changed.
        if (!SanityConfig.ENABLE_DEBUG.get()) {
            player.m_5661_(Component.m_237113_("§cDebug mode disabled (enableDebug=true in the config)."), true);
            return InteractionResult.CONSUME;
        }

        // Shift+click: force straight insanity. Otherwise: dump the data.
        if (player.m_6144_()) {
            // This branch writes only the sanity value and prints none of the data below.
            mimic.setSanity(5.0f);
            player.m_5661_(Component.m_237113_("§5" + mimic.getLogName() + " → sanity forced to 5 (madness)."), true);
            return InteractionResult.CONSUME;
        }

        // The faction is looked up by the value m_20148_ returns, and a null result prints as
        // "none".
        FactionManager mgr = FactionManager.get((ServerLevel) player.m_9236_());
        Faction f = mgr.getFactionOf(mimic.m_20148_());
        String[] pers = {"easy-going", "normal", "grumpy"};
        int pi = mimic.getPersonality();
        // Indices 0, 1 and 2 map to the three labels, and any other value such as 3 prints as "?
        // (3)" instead of throwing ArrayIndexOutOfBoundsException.
        String personality = (pi >= 0 && pi < pers.length) ? pers[pi] : ("? (" + pi + ")");

        player.m_5661_(Component.m_237113_("§6=== " + mimic.getLogName() + " ==="), false);
        player.m_5661_(Component.m_237113_("§7Role: §f" + mimic.getRole().displayName
                + "  §7Personality: §f" + personality), false);
        // Sanity is truncated to an int, so 47.9 shows as 47. An [inverted] marker is added only
        // when that flag is set.
        player.m_5661_(Component.m_237113_("§7Sanity: §f" + (int) mimic.getSanity()
                + " §7(" + mimic.getSanityLevel() + ")"
                + (mimic.isInvertedSanity() ? " §5[inverted]" : "")), false);
        player.m_5661_(Component.m_237113_("§7Faction: §f" + (f != null ? f.getName() : "none")
                + "  §7Hired: §f" + (mimic.isHired() ? "yes" : "no")), false);
        player.m_5661_(Component.m_237113_("§7Crazy: §f" + (mimic.isCrazyTalker() ? "yes" : "no")
                + "  §7Conspiracist: §f" + (mimic.isConspiracist() ? "yes" : "no")), false);
        ShopOffer.Need need = ShopOffer.progressionNeed(mimic);
        player.m_5661_(Component.m_237113_("§7Purse: §e" + mimic.getCoins() + " coins"
                + "  §7Will spend on you today: §e" + mimic.getTradeBudget()), false);
        player.m_5661_(Component.m_237113_("§7Wants: §f" + need.label() + " §8" + need.reason()), false);
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237113_("§8[Debug] Right-click a mimic: view its data"));
        tooltip.add(Component.m_237113_("§8[Debug] Shift+click: force madness"));
    }
}
