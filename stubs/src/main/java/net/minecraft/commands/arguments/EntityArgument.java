// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** An entity argument: @s, @p, @a, @r, @e, a player name or a UUID. */
public class EntityArgument implements ArgumentType<EntitySelector> {
    private final boolean single;
    private final boolean playersOnly;

    protected EntityArgument(boolean single, boolean playersOnly) {
        this.single = single;
        this.playersOnly = playersOnly;
    }

    public static EntityArgument m_91449_() { return new EntityArgument(true, false); }

    public static EntityArgument m_91460_() { return new EntityArgument(false, false); }

    public static EntityArgument m_91466_() { return new EntityArgument(true, true); }

    public static EntityArgument m_91470_() { return new EntityArgument(false, true); }

    public static Entity m_91452_(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        return ctx.getArgument(name, EntitySelector.class).m_121139_(ctx.getSource());
    }

    public static Collection<? extends Entity> m_91461_(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        List<? extends Entity> all = ctx.getArgument(name, EntitySelector.class).m_121160_(ctx.getSource());
        if (all.isEmpty()) throw new CommandSyntaxException(null, new com.mojang.brigadier.LiteralMessage("No entity was found"));
        return all;
    }

    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        return ctx.getArgument(name, EntitySelector.class).m_121163_(ctx.getSource());
    }

    public static Collection<ServerPlayer> m_91477_(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        List<ServerPlayer> all = ctx.getArgument(name, EntitySelector.class).m_121166_(ctx.getSource());
        if (all.isEmpty()) throw new CommandSyntaxException(null, new com.mojang.brigadier.LiteralMessage("No player was found"));
        return all;
    }

    @Override public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        EntitySelector selector;
        // Only @ and one letter are read here. The game also parses bracketed filters such as type
        // or distance after the letter, which this stub does not parse.
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            char kind = reader.canRead() ? reader.read() : ' ';
            if ("spare".indexOf(kind) < 0) {
                reader.setCursor(start);
                throw CommandSyntaxException.error("Unknown selector type '@" + kind + "'", reader);
            }
            if (kind == 'e' && playersOnly) {
                reader.setCursor(start);
                throw CommandSyntaxException.error("Only players may be affected by this command, but the provided selector includes entities", reader);
            }
            selector = new EntitySelector(kind, null, playersOnly);
        } else {
            int s = reader.getCursor();
            while (reader.canRead() && reader.peek() != ' ') reader.skip();
            String name = reader.getString().substring(s, reader.getCursor());
            // Any run of non-space characters is taken as a name here, with no length limit. The
            // game rejects names longer than 16 characters with this same error.
            if (name.isEmpty()) throw CommandSyntaxException.error("Invalid name or UUID", reader);
            selector = new EntitySelector((char) 0, name, playersOnly);
        }
        if (single && !selector.m_121138_()) {
            reader.setCursor(start);
            throw CommandSyntaxException.error(playersOnly ? "Only one player is allowed, but the provided selector allows more than one"
                    : "Only one entity is allowed, but the provided selector allows more than one", reader);
        }
        return selector;
    }

    @Override public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        for (String s : List.of("@s", "@p", "@a", "@r", "@e")) if (s.startsWith(builder.getRemainingLowerCase())) builder.suggest(s);
        if (context.getSource() instanceof CommandSourceStack src && src.m_81377_() != null) {
            for (ServerPlayer p : src.m_81377_().m_6846_().m_11314_()) {
                String n = p.m_7755_().getString();
                if (n.toLowerCase().startsWith(builder.getRemainingLowerCase())) builder.suggest(n);
            }
        }
        return builder.buildFuture();
    }
}
