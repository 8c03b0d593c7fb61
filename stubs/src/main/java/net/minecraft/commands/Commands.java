// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import java.util.List;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.standin.Console;

/** The server's command dispatcher and the builders commands are written with. */
public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** The vanilla commands the stand-in keeps: /time, /weather and /gamemode (operators). */
    public Commands() { this(true); }

    /** With the vanilla commands (the server's dispatcher), or without (the client's, for Forge's client commands). */
    public Commands(boolean vanilla) {
        if (!vanilla) return;
        LiteralArgumentBuilder<CommandSourceStack> time = m_82127_("time").requires(s -> s.m_6761_(2));
        for (String[] named : new String[][] {{"day", "1000"}, {"noon", "6000"}, {"night", "13000"}, {"midnight", "18000"}}) {
            int t = Integer.parseInt(named[1]);
            time.then(m_82127_("set").then(m_82127_(named[0]).executes(c -> setTime(c.getSource(), t))));
        }
        // Time here is a plain non-negative tick count. The game's time argument also takes unit
        // suffixes such as 1d or 20s, which this stub does not accept.
        time.then(m_82127_("set").then(m_82129_("time", IntegerArgumentType.integer(0)).executes(c -> setTime(c.getSource(), IntegerArgumentType.getInteger(c, "time")))));
        time.then(m_82127_("add").then(m_82129_("time", IntegerArgumentType.integer(0)).executes(c -> {
            int add = IntegerArgumentType.getInteger(c, "time");
            for (ServerLevel level : c.getSource().m_81377_().m_129785_()) level.m_8615_(level.m_46468_() + add);
            int now = (int) (c.getSource().m_81372_().m_46468_() % 24000L);
            c.getSource().m_288197_(() -> Component.m_237113_("Set the time to " + now), true);
            return now;
        })));
        time.then(m_82127_("query").then(m_82127_("daytime").executes(c -> query(c.getSource(), (int) (c.getSource().m_81372_().m_46468_() % 24000L))))
                .then(m_82127_("gametime").executes(c -> query(c.getSource(), (int) (c.getSource().m_81372_().m_46467_() % Integer.MAX_VALUE))))
                .then(m_82127_("day").executes(c -> query(c.getSource(), (int) (c.getSource().m_81372_().m_46468_() / 24000L)))));
        dispatcher.register(time);
        dispatcher.register(m_82127_("weather").requires(s -> s.m_6761_(2))
                .then(m_82127_("clear").executes(c -> weather(c.getSource(), false, false, "clear")))
                .then(m_82127_("rain").executes(c -> weather(c.getSource(), true, false, "rain")))
                .then(m_82127_("thunder").executes(c -> weather(c.getSource(), true, true, "rain & thunder"))));
        LiteralArgumentBuilder<CommandSourceStack> gamemode = m_82127_("gamemode").requires(s -> s.m_6761_(2));
        for (String mode : new String[] {"survival", "creative", "adventure", "spectator"}) {
            gamemode.then(m_82127_(mode).executes(c -> gameMode(c.getSource(), List.of(c.getSource().m_81375_()), mode))
                    .then(m_82129_("target", EntityArgument.m_91470_()).executes(c -> gameMode(c.getSource(), EntityArgument.m_91477_(c, "target"), mode))));
        }
        dispatcher.register(gamemode);
    }

    private static int gameMode(CommandSourceStack source, Collection<ServerPlayer> players, String mode) {
        String name = Character.toUpperCase(mode.charAt(0)) + mode.substring(1) + " Mode";
        // Every target is set and counted here, even one already in that mode. The game counts and
        // reports only players whose mode actually changed.
        for (ServerPlayer p : players) {
            p.setGameMode(mode);
            String who = p == source.m_81373_() ? "own" : p.m_7755_().getString() + "'s";
            source.m_288197_(() -> Component.m_237113_("Set " + who + " game mode to " + name), true);
        }
        return players.size();
    }

    private static int setTime(CommandSourceStack source, int time) {
        for (ServerLevel level : source.m_81377_().m_129785_()) level.m_8615_(time);
        source.m_288197_(() -> Component.m_237113_("Set the time to " + time), true);
        return time;
    }

    private static int query(CommandSourceStack source, int value) {
        source.m_288197_(() -> Component.m_237113_("The time is " + value), false);
        return value;
    }

    private static int weather(CommandSourceStack source, boolean rain, boolean thunder, String name) {
        // The game's /weather also takes an optional duration. This stub has none, so the clear or
        // rain time is always 6000 ticks.
        source.m_81372_().m_8606_(rain ? 0 : 6000, rain ? 6000 : 0, rain, thunder);
        source.m_288197_(() -> Component.m_237113_("Set the weather to " + name), true);
        return 1;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) { return LiteralArgumentBuilder.literal(name); }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> m_82094_() { return dispatcher; }

    /** performPrefixedCommand: runs "/cmd ..." or "cmd ..."; errors go back to the source as failures. Returns the result (0 on failure). */
    public int m_230957_(CommandSourceStack source, String command) {
        String input = command.startsWith("/") ? command.substring(1) : command;
        try {
            return dispatcher.execute(input, source);
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_(e.getRawMessage().getString()));
            if (e.getInput() != null && e.getCursor() >= 0) {
                int c = Math.min(e.getInput().length(), e.getCursor());
                source.m_81352_(Component.m_237113_((c > 10 ? "..." : "") + e.getInput().substring(Math.max(0, c - 10)) + "<--[HERE]"));
            }
            return 0;
        } catch (Exception e) {
            source.m_81352_(Component.m_237113_("An unexpected error occurred trying to execute that command"));
            Console.log("command '" + input + "' failed: " + e);
            e.printStackTrace();
            return 0;
        }
    }
}
