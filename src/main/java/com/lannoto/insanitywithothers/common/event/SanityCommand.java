/*
 * Registers two Brigadier commands when Forge fires its command registration event: /skinpool,
 * which reports or rebuilds the mimic skin pool, and /sanity, which reads or sets player sanity
 * through SanityCapability. /sanity is registered twice. Brigadier merges registrations that share
 * a literal, so the bare form, the targets argument and the set branch all end up under one node.
 * A player without the capability is skipped silently, because every read and write goes through
 * ifPresent.
 */
package com.lannoto.insanitywithothers.common.event;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.lannoto.insanitywithothers.IWOMod;
import com.lannoto.insanitywithothers.common.capability.SanityCapability;
import com.lannoto.insanitywithothers.common.entity.MimicSkinPool;

import java.util.Collection;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "insanitywithothers")
public class SanityCommand {
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        
        // /skinpool - show the mimic skin pool, /skinpool reload - rebuild it (op only)
        dispatcher.register(Commands.m_82127_("skinpool")
                .requires(source -> source.m_6761_(2))
                .executes(ctx -> {
                    // The level-2 requirement sits on the /skinpool root, so it also gates the
                    // reload child, which can only be reached through it.
                    CommandSourceStack src = ctx.getSource();
                    int resolved = MimicSkinPool.size();
                    String names = MimicSkinPool.getNames();
                    // False keeps the reply to the caller only; reload below passes true, so its
                    // feedback is also broadcast to operators.
                    src.m_288197_(() -> Component.m_237113_(
                            "\u00A7e[SkinPool]\u00A7r Resolved: \u00A7b" + resolved
                                    + "\u00A7r | All: \u00A7f" + names), false);
                    IWOMod.LOGGER.info("[SkinPool command] resolved={} names={}", resolved, names);
                    return 1;
                })
                .then(Commands.m_82127_("reload")
                        .executes(ctx -> {
                            // The pool is cleared before warmUp so it is rebuilt from scratch. The
                            // loop then re-adds the game profile of each player currently online,
                            // so they stay in the pool after the reset.
                            MimicSkinPool.clear();
                            MimicSkinPool.warmUp();
                            ctx.getSource().m_81377_()
                                    .m_6846_().m_11314_()
                                    .forEach(p -> MimicSkinPool.addPlayer(p.m_36316_()));
                            ctx.getSource().m_288197_(() -> Component.m_237113_(
                                    "\u00A7e[SkinPool]\u00A7r Pool cleared and reloaded. Check logs in ~5s for resolution status."), true);
                            return 1;
                        }))
        );
        
        // ./sanity - view your sanity (everyone)
        // ./sanity <player> - view other player's sanity (op only)
        // ./sanity set <value> [<player>] - set sanity (op only)
        dispatcher.register(Commands.m_82127_("sanity")
                .executes(ctx -> {
                    // The bare form has no requirement, so any player can read their own value.
                    ServerPlayer player = ctx.getSource().m_230896_();
                    SanityCapability.get(player).ifPresent(cap -> {
                        float val = cap.getSanity();
                        // Each later check overwrites the earlier one, so the lowest band reached
                        // wins. For example, 15 passes the 60, 40 and 20 checks and ends red.
                        // Exactly 10 also ends red, because the check is strictly below 10.
                        String color = "\u00A7a"; // Green
                        if (val < 60) color = "\u00A7e"; // Yellow
                        if (val < 40) color = "\u00A76"; // Gold
                        if (val < 20) color = "\u00A7c"; // Red
                        if (val < 10) color = "\u00A74"; // Dark red

                        player.m_213846_(Component.m_237113_(
                                color + String.format("%.1f", val)));
                        
                        if (cap.isDeepInsanity()) {
                            player.m_213846_(Component.m_237113_("\u00A74\u00A7lDEEP INSANITY ACTIVE\u00A7r"));
                        }
                    });
                    return 1;
                })
                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                        .requires(src -> src.m_6761_(2))
                        .executes(ctx -> {
                            Collection<ServerPlayer> targets = EntityArgument.m_91477_(ctx, "targets");
                            for (ServerPlayer target : targets) {
                                SanityCapability.get(target).ifPresent(cap -> {
                                    float val = cap.getSanity();
                                    // The same bands as the bare form, tested from lowest upward,
                                    // so both forms pick the same color for a given value.
                                    String color = val < 10 ? "\u00A74" :
                                                   val < 20 ? "\u00A7c" :
                                                   val < 40 ? "\u00A76" :
                                                   val < 60 ? "\u00A7e" : "\u00A7a";
                                    // Mood bands don't line up with color bands at the top. For
                                    // example, 70 is green but "uneasy", and 45 is yellow and
                                    // "disturbed".
                                    String mood = val >= 80 ? "sane" :
                                                  val >= 60 ? "uneasy" :
                                                  val >= 40 ? "disturbed" :
                                                  val >= 20 ? "unhinged" : "insane";
                                    ctx.getSource().m_288197_(() ->
                                            Component.m_237113_(
                                                    "\u00A77" + target.m_7755_().getString() + ": " +
                                                            color + String.format("%.1f", val) + "\u00A77/100 \u2014 " +
                                                            color + mood +
                                                            (cap.isDeepInsanity() ? " \u00A74\u00A7l(DEEP INSANITY)" : "")),
                                            false);
                                });
                            }
                            // The result counts every selected player, including any skipped for
                            // lacking the capability.
                            return targets.size();
                        }))
        );
        
        // This second registration has no executes of its own, so merging keeps the bare /sanity
        // behavior registered above.
        dispatcher.register(Commands.m_82127_("sanity")
                .then(Commands.m_82127_("set")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("value", FloatArgumentType.floatArg(0, 100))
                                .executes(ctx -> {
                                    // floatArg(0, 100) makes Brigadier reject values outside that
                                    // range before this runs.
                                    float val = FloatArgumentType.getFloat(ctx, "value");
                                    // m_81375_ fails for a non-player source, so the console has
                                    // to use the targets form below.
                                    ServerPlayer player = ctx.getSource().m_81375_();
                                    SanityCapability.get(player).ifPresent(cap -> cap.setSanity(val));
                                    // The confirmation is sent even when the capability is absent
                                    // and nothing changed.
                                    ctx.getSource().m_288197_(() -> Component.m_237113_("Sanity set to " + val), true);
                                    return 1;
                                })
                                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                        .executes(ctx -> {
                                            float val = FloatArgumentType.getFloat(ctx, "value");
                                            Collection<ServerPlayer> targets = EntityArgument.m_91477_(ctx, "targets");
                                            for (ServerPlayer player : targets) {
                                                SanityCapability.get(player).ifPresent(cap -> cap.setSanity(val));
                                            }
                                            int count = targets.size();
                                            // The count is captured in a local variable so the
                                            // lambda can use it, and it is also returned as the
                                            // command result.
                                            ctx.getSource().m_288197_(() -> Component.m_237113_("Set the sanity of " + count + " player(s) to " + val), true);
                                            return count;
                                        }))))
        );
    }
}
