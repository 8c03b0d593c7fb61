/*
 * Registers a client-side iwosafe command whose on, off and bare forms all lead to one setter. The
 * setter writes the reduced-flashing setting, saves the config spec and echoes a translated chat
 * line. The bare form flips whatever value is current.
 */
package com.lannoto.insanitywithothers.client.event;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.lannoto.insanitywithothers.core.AccessibilityConfig;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * {@code /iwosafe on|off} - client-side; sets {@link AccessibilityConfig#reducedFlashing()} and saves the config.
 * Bare {@code /iwosafe} toggles.
 *
 * <p>{@link Dist#CLIENT} only: registered via {@link RegisterClientCommandsEvent}, so it does not exist on a
 * dedicated server.</p>
 */
@Mod.EventBusSubscriber(modid = "insanitywithothers", value = Dist.CLIENT)
public final class SafeModeCommand {

    private SafeModeCommand() {}

    @SubscribeEvent
    public static void onRegister(RegisterClientCommandsEvent event) {
        // The bare form reads the setting when it runs, so repeated use toggles: true becomes
        // false, then true again.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("iwosafe")
                .then(Commands.m_82127_("on").executes(ctx -> set(ctx.getSource(), true)))
                .then(Commands.m_82127_("off").executes(ctx -> set(ctx.getSource(), false)))
                .executes(ctx -> set(ctx.getSource(), !AccessibilityConfig.reducedFlashing()));
        event.getDispatcher().register(root);
    }

    private static int set(CommandSourceStack source, boolean on) {
        AccessibilityConfig.REDUCED_FLASHING.set(on);
        // Saving right after the set keeps the choice across restarts; without it only the
        // in-memory value changes.
        AccessibilityConfig.SPEC.save();
        source.m_288197_(() -> Component.m_237115_(on ? "chat.insanitywithothers.safe.on"
                                                      : "chat.insanitywithothers.safe.off"), false);
        // Returning 1 reports a single success to Brigadier.
        return 1;
    }
}
