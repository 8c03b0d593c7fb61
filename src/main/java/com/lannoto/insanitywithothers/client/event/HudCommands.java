/*
 * Registers a client-side /iwohud command tree backed by SquadHud. The bare literal reports the
 * watched count and whether the HUD is enabled. The clear literal calls SquadHud.forgetAbsent and
 * reports how many entries went. Both branches answer with translatable chat text and return 1.
 */
package com.lannoto.insanitywithothers.client.event;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.lannoto.insanitywithothers.client.hud.SquadHud;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side HUD commands for the squad count.
 *
 * <p>Registered on the client only, so it never reaches the server.
 *
 * <p>Usage (client, in-world):
 * <ul>
 *   <li>{@code /iwohud} — show the current HUD status summary.</li>
 *   <li>{@code /iwohud clear} — forget every absent companion in the count.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "insanitywithothers", value = Dist.CLIENT)
public final class HudCommands {

    private HudCommands() {}

    @SubscribeEvent
    public static void onRegister(RegisterClientCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("iwohud")
                .then(Commands.m_82127_("clear").executes(ctx -> {
                    // The cleared count picks the message key. For example, 0 selects none_absent,
                    // while 3 selects forgot with 3 as its argument.
                    int cleared = SquadHud.forgetAbsent();
                    CommandSourceStack src = ctx.getSource();
                    src.m_288197_(() -> Component.m_237110_(
                            cleared == 0
                                    ? "chat.insanitywithothers.hud.none_absent"
                                    : "chat.insanitywithothers.hud.forgot",
                            cleared), false);
                    // Returning 1 tells Brigadier the command succeeded.
                    return 1;
                }))
                .executes(ctx -> {
                    CommandSourceStack src = ctx.getSource();
                    // The on/off argument is itself a translatable component, so the label is
                    // localized as well as the status line.
                    src.m_288197_(() -> Component.m_237110_(
                            "chat.insanitywithothers.hud.status",
                            SquadHud.watchedCount(),
                            SquadHud.enabled()
                                    ? Component.m_237115_("gui.insanitywithothers.hud.on")
                                    : Component.m_237115_("gui.insanitywithothers.hud.off")),
                            false);
                    return 1;
                });

        // The tree goes onto the dispatcher supplied by the client command event, so the server
        // never sees it.
        event.getDispatcher().register(root);
    }
}
