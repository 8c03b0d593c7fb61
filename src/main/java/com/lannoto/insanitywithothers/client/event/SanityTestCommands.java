/*
 * Registers the client-only /iwotest command tree when Forge raises the client command
 * registration event, and turns each subcommand into a call on a static hook of the visual-effect
 * classes, usually followed by a chat reply. The sanity override lives in MadnessVisualEffects:
 * this code only sets, clears or reads it back. The lurker and active branches pass the real
 * client sanity through debugApply, so their checks use the value the visuals will actually
 * render. Durations are given in ticks, at 20 ticks per second.
 */
package com.lannoto.insanitywithothers.client.event;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.lannoto.insanitywithothers.client.ClientSanityData;
import com.lannoto.insanitywithothers.client.renderer.EntityIllusion;
import com.lannoto.insanitywithothers.core.SanityConfig;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side test commands (permission level 2).
 *
 *   /iwotest sanity ...      set a sanity value that only the madness visuals use. The REAL
 *                            sanity underneath is untouched, so the HUD icon, sounds and random
 *                            events keep using it.
 *   /iwotest lurker          forces the lurker at one side of the screen for a few seconds.
 *   /iwotest rubberband      the view freezes briefly, then snaps to where you were
 *                            really aiming.
 *   /iwotest hotbar          triggers the hotbar illusion.
 *   /iwotest frame [0-3]     letterbox, pillarbox, security cam or polaroid frame.
 *   /iwotest f3lie           the F3 debug screen lies for 20s.
 *   /iwotest illusions       re-rolls the entity disguises; "force" disguises every living thing,
 *                            "off" goes back to the normal share.
 *   /iwotest active          prints the running effects - screen/camera/HUD, forced input and
 *                            gradual visuals - against the sanity-scaled limit from
 *                            {@link SanityConfig#maxConcurrentFor}.
 */
@Mod.EventBusSubscriber(modid = "insanitywithothers", value = Dist.CLIENT)
public final class SanityTestCommands {

    private SanityTestCommands() {}

    @SubscribeEvent
    public static void onRegister(RegisterClientCommandsEvent event) {
        // One root node carries the permission gate for every branch below it. Each subcommand is
        // chained on with then, and the executes at the very end handles a bare /iwotest with no
        // subcommand.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("iwotest")
                .requires(src -> src.m_6761_(2))

                // /iwotest sanity [value|clear] - preview only; real sanity still drives gameplay
                .then(Commands.m_82127_("sanity")
                        .then(Commands.m_82127_("clear").executes(ctx -> {
                            // Passing null removes the override, so the visuals fall back to the
                            // real sanity.
                            MadnessVisualEffects.debugSetSanityOverride(null);
                            ctx.getSource().m_288197_(() -> Component.m_237113_(
                                    "[iwotest] Sanity override cleared - rendering the real value again."), false);
                            // Each handler returns 1 as its result count to Brigadier to signal
                            // that the command ran.
                            return 1;
                        }))
                        .then(Commands.m_82129_("value", FloatArgumentType.floatArg(0f, 100f))
                                .executes(ctx -> {
                                    // The float argument is bounded to 0–100 when parsed, so
                                    // out-of-range input is refused before this handler runs and v
                                    // is always within the range.
                                    float v = FloatArgumentType.getFloat(ctx, "value");
                                    MadnessVisualEffects.debugSetSanityOverride(v);
                                    ctx.getSource().m_288197_(() -> Component.m_237113_(
                                            "[iwotest] Madness visuals will render as if sanity were " + v
                                            + ". The real sanity is untouched: the HUD icon, sounds and random events "
                                            + "all still use it."), false);
                                    return 1;
                                }))
                        .executes(ctx -> {
                            // With neither clear nor a value, the command only reports; a null
                            // result means no override is set.
                            Float current = MadnessVisualEffects.debugGetSanityOverride();
                            ctx.getSource().m_288197_(() -> Component.m_237113_(current == null
                                    ? "[iwotest] No sanity override set. Usage: /iwotest sanity <0-100> | clear"
                                    : "[iwotest] Sanity override is " + current + ". /iwotest sanity clear to remove."), false);
                            return 1;
                        }))

                // /iwotest lurker
                .then(Commands.m_82127_("lurker").executes(ctx -> {
                    /* The lurker only draws under 20 effective sanity - check it against
                     * what will actually be rendered, and say plainly if it won't appear
                     * instead of silently doing nothing. */
                    float rendered = MadnessVisualEffects.debugApply(ClientSanityData.getSanity());
                    // The lurker is forced whether or not it can show, and the message below only
                    // explains the outcome. The check uses debugApply of the real sanity because
                    // the override, when set, decides what draws. For example, a rendered value of
                    // 25 gives the warning, while 5 gives the drawing message.
                    MadnessVisualEffects.debugForceLurker();
                    String msg = rendered >= 20f
                            ? "[iwotest] Lurker armed, but it will NOT draw: it needs sanity under 20 and the "
                              + "value being rendered is " + rendered + ". Run /iwotest sanity 5, then this again."
                            : "[iwotest] Lurker drawing now for ~7s at one side of the screen, roughly halfway up. "
                              + "It fades in and out - look left and right.";
                    ctx.getSource().m_288197_(() -> Component.m_237113_(msg), false);
                    return 1;
                }))

                // /iwotest rubberband - 40 ticks, about 2s
                .then(Commands.m_82127_("rubberband").executes(ctx -> {
                    SanityScreenEffects.triggerRubberband(40);
                    ctx.getSource().m_288197_(() -> Component.m_237113_(
                            "[iwotest] View frozen for 2s - MOVE THE MOUSE NOW. It only shows as a refusal "
                            + "to turn, then a snap to where you were really aiming."), false);
                    return 1;
                }))

                // /iwotest hotbar - 60 ticks, about 3s
                .then(Commands.m_82127_("hotbar").executes(ctx -> {
                    // Unlike the other branches, this one sends no chat reply.
                    SanityScreenEffects.triggerHotbarIllusion(60);
                    return 1;
                }))

                // /iwotest frame [0-3]
                .then(Commands.m_82127_("frame")
                        .then(Commands.m_82129_("variant", IntegerArgumentType.integer(0, 3))
                                .executes(ctx -> {
                                    // The parser limits variant to 0–3, matching the four frame
                                    // kinds listed in the bare frame reply.
                                    int variant = IntegerArgumentType.getInteger(ctx, "variant");
                                    // Every frame variant is shown for 200 ticks, about 10
                                    // seconds.
                                    SanityScreenEffects.triggerScreenFrame(variant, 200);
                                    return 1;
                                }))
                        .executes(ctx -> {
                            // Without a variant, the letterbox (variant 0) is shown and the reply
                            // lists the numbers for the others.
                            SanityScreenEffects.triggerScreenFrame(0, 200);
                            ctx.getSource().m_288197_(() -> Component.m_237113_(
                                    "[iwotest] Letterbox. 0=letterbox 1=pillarbox 2=security cam 3=polaroid"), false);
                            return 1;
                        }))

                // /iwotest active
                .then(Commands.m_82127_("active").executes(ctx -> {
                    // The three counts are summed into one total that is set against a single
                    // limit.
                    int screen = SanityScreenEffects.activeCount();
                    int forcedInput = SanityRandomEvents.forcedInputCount();
                    int gradual = MadnessVisualEffects.activeVisualCount();
                    float rendered = MadnessVisualEffects.debugApply(ClientSanityData.getSanity());
                    // The limit is taken for the rendered value, so a /iwotest sanity override
                    // changes it as well as the visuals.
                    int limit = SanityConfig.maxConcurrentFor(rendered);
                    // A limit of zero or less prints as no limit. For example, 2 screen, 1
                    // forced-input and 3 gradual effects at rendered sanity 12.5 with a limit of 4
                    // read as "6 / 4 effects running at sanity 12.5".
                    String msg = "[iwotest] " + (screen + forcedInput + gradual) + " / "
                            + (limit <= 0 ? "no limit" : String.valueOf(limit))
                            + " effects running at sanity " + String.format("%.1f", rendered)
                            + " - " + screen + " screen/camera/HUD, " + forcedInput + " forced input, "
                            + gradual + " gradual visuals.";
                    ctx.getSource().m_288197_(() -> Component.m_237113_(msg), false);
                    return 1;
                }))

                // /iwotest f3lie
                .then(Commands.m_82127_("f3lie").executes(ctx -> {
                    // 400 ticks gives the 20 seconds stated in the reply.
                    DebugTextLies.trigger(400);
                    ctx.getSource().m_288197_(() -> Component.m_237113_(
                            "[iwotest] F3 will lie for 20s. Press F3 to look."), false);
                    return 1;
                }))

                // /iwotest illusions [force|off]
                .then(Commands.m_82127_("illusions")
                        .then(Commands.m_82127_("force").executes(ctx -> {
                            // Turns on the disguise-everything mode; the off branch below turns it
                            // back off.
                            EntityIllusion.setForceAll(true);
                            ctx.getSource().m_288197_(() -> Component.m_237113_(
                                    "[iwotest] EVERY living thing near you is now disguised (normally 35%) "
                                    + "- animals, monsters, villagers, mimics and players alike. Each picks a "
                                    + "new random disguise on every re-roll (~25s)."), false);
                            return 1;
                        }))
                        .then(Commands.m_82127_("off").executes(ctx -> {
                            EntityIllusion.setForceAll(false);
                            ctx.getSource().m_288197_(() -> Component.m_237113_(
                                    "[iwotest] Back to the normal 35% share."), false);
                            return 1;
                        }))
                        .executes(ctx -> {
                            // Clearing the current disguise set is what forces the re-roll the
                            // reply announces.
                            EntityIllusion.clear();  // re-roll now
                            ctx.getSource().m_288197_(() -> Component.m_237113_(
                                    "[iwotest] Illusions re-rolled. Needs sanity under 40 (the /iwotest sanity "
                                    + "override counts). Try 'illusions force'."), false);
                            return 1;
                        }))

                .executes(ctx -> {
                    // A bare /iwotest only lists the subcommands.
                    ctx.getSource().m_288197_(() -> Component.m_237113_(
                            "[iwotest] sanity <0-100>|clear, active, lurker, rubberband, hotbar, frame [0-3], "
                          + "f3lie, illusions"), false);
                    return 1;
                });

        // Registration goes to the dispatcher handed over by the event, so the commands exist only
        // on this client.
        event.getDispatcher().register(root);
    }
}
