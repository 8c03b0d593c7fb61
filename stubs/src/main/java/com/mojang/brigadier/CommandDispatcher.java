// Stand-in for the game (Minecraft 1.20.1 / Forge 47): only what the mod calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.*;
import java.util.concurrent.CompletableFuture;

/** Parses input against the registered tree (literals before arguments, backtracking) and runs the command found. */
public class CommandDispatcher<S> {
    public static final SimpleCommandExceptionType UNKNOWN_COMMAND = new SimpleCommandExceptionType(new LiteralMessage("Unknown or incomplete command, see below for error"));
    public static final SimpleCommandExceptionType INCOMPLETE_COMMAND =
            new SimpleCommandExceptionType(new LiteralMessage("Unknown or incomplete command, see below for error"));
    private final RootCommandNode<S> root;

    public CommandDispatcher() { this(new RootCommandNode<>()); }

    public CommandDispatcher(RootCommandNode<S> root) { this.root = root; }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        CommandNode<S> merged = root.getChild(node.getName());
        // Returns whatever node the tree now holds under that name; Brigadier returns the freshly
        // built node.
        return merged instanceof LiteralCommandNode<S> l ? l : node;
    }

    public RootCommandNode<S> getRoot() { return root; }

    public int execute(String input, S source) throws CommandSyntaxException { return execute(parse(input, source)); }

    public int execute(StringReader input, S source) throws CommandSyntaxException { return execute(parse(input, source)); }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.getError() != null) throw parse.getError();
        CommandContext<S> context = parse.getContext();
        if (context.getCommand() == null) throw INCOMPLETE_COMMAND.createWithContext(parse.getReader());
        // Runs only the last node's command with one flat context; Brigadier's execute also
        // follows redirects through child contexts, forks and result consumers.
        return context.getCommand().run(context);
    }

    public ParseResults<S> parse(String command, S source) { return parse(new StringReader(command), source); }

    public ParseResults<S> parse(StringReader reader, S source) {
        return parseNodes(root, reader, source, new LinkedHashMap<>(), new ArrayList<>());
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader reader, S source, Map<String, Object> args, List<CommandNode<S>> nodes) {
        CommandSyntaxException firstError = null;
        ParseResults<S> deeper = null;
        int start = reader.getCursor();
        for (CommandNode<S> child : relevant(node, reader)) {
            if (!child.canUse(source)) continue;
            Map<String, Object> args2 = new LinkedHashMap<>(args);
            List<CommandNode<S>> nodes2 = new ArrayList<>(nodes);
            try {
                Object value = child.parse(reader);
                if (child instanceof ArgumentCommandNode) args2.put(child.getName(), value);
                nodes2.add(child);
            } catch (CommandSyntaxException e) {
                if (firstError == null) firstError = e;
                reader.setCursor(start);
                continue;
            }
            if (!reader.canRead()) {
                return new ParseResults<>(new CommandContext<>(source, reader.getString(), args2, child.getCommand(), nodes2), reader, null);
            }
            // Skips any character after the parsed node; Brigadier fails with an
            // expected-argument-separator error unless that character is a space.
            reader.skip();
            CommandNode<S> next = child.getRedirect() != null ? child.getRedirect() : child;
            ParseResults<S> sub = parseNodes(next, reader, source, args2, nodes2);
            // Returns the first branch that parses; Brigadier tries every branch and prefers one
            // that consumed all the input.
            if (sub.getError() == null) return sub;
            if (deeper == null) deeper = sub;
            reader.setCursor(start);
        }
        if (deeper != null) {
            reader.setCursor(deeper.getReader().getCursor());
            return deeper;
        }
        CommandSyntaxException error = firstError != null ? firstError
                : node == root ? UNKNOWN_COMMAND.createWithContext(reader) : CommandSyntaxException.error("Incorrect argument for command", reader);
        StringReader at = new StringReader(reader.getString());
        at.setCursor(reader.getCursor());
        return new ParseResults<>(new CommandContext<>(source, reader.getString(), args, null, nodes), at, error);
    }

    /** A literal that matches the next word exactly is the only candidate; otherwise literals, then arguments. */
    private List<CommandNode<S>> relevant(CommandNode<S> node, StringReader reader) {
        String rest = reader.getRemaining();
        int space = rest.indexOf(' ');
        CommandNode<S> literal = node.getChild(space < 0 ? rest : rest.substring(0, space));
        if (literal instanceof LiteralCommandNode) return List.of(literal);
        List<CommandNode<S>> out = new ArrayList<>();
        for (CommandNode<S> c : node.getChildren()) if (c instanceof ArgumentCommandNode) out.add(c);
        return out;
    }

    /** Suggestions for the last word of the input: matching literal names and argument suggestions. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        String input = parse.getReader().getString();
        int start = input.lastIndexOf(' ') + 1;
        CommandContext<S> context = parse(input.substring(0, Math.max(0, start - 1)), parse.getContext().getSource()).getContext();
        CommandNode<S> at = start == 0 || context.getNodes().isEmpty() ? root : context.getNodes().get(context.getNodes().size() - 1);
        if (at.getRedirect() != null) at = at.getRedirect();
        SuggestionsBuilder builder = new SuggestionsBuilder(input, start);
        List<String> texts = new ArrayList<>();
        for (CommandNode<S> c : at.getChildren()) {
            if (!c.canUse(context.getSource())) continue;
            if (c instanceof LiteralCommandNode<S> l && l.getLiteral().startsWith(builder.getRemainingLowerCase())) texts.add(l.getLiteral());
            if (c instanceof ArgumentCommandNode<S, ?> a) {
                try {
                    Suggestions s = a.getCustomSuggestions() != null
                            ? a.getCustomSuggestions().getSuggestions(context, new SuggestionsBuilder(input, start)).join()
                            : a.getType().listSuggestions(context, new SuggestionsBuilder(input, start)).join();
                    // Only the text of each suggestion is kept, so tooltips are dropped; Brigadier
                    // merges suggestions with their tooltips.
                    s.getList().forEach(x -> texts.add(x.getText()));
                } catch (CommandSyntaxException ignored) { }
            }
        }
        texts.forEach(builder::suggest);
        return builder.buildFuture();
    }

    public String[] getAllUsage(CommandNode<S> node, S source, boolean restricted) {
        List<String> out = new ArrayList<>();
        usage(node, source, "", out, restricted);
        return out.toArray(new String[0]);
    }

    private void usage(CommandNode<S> node, S source, String prefix, List<String> out, boolean restricted) {
        if (restricted && !node.canUse(source)) return;
        if (node.getCommand() != null && !prefix.isEmpty()) out.add(prefix);
        // Redirecting nodes add no usage line here; Brigadier adds one ending in an arrow to the
        // target.
        for (CommandNode<S> c : node.getChildren()) usage(c, source, prefix.isEmpty() ? c.getUsageText() : prefix + " " + c.getUsageText(), out, restricted);
    }
}
