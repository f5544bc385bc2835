// Stand-in for Brigadier's CommandDispatcher: registers command trees and parses and runs a line
// against them. A node whose requirement fails for the source is hidden from it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
        return command;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        // Drops one leading slash, which Brigadier's own execute does not do.
        StringReader reader = new StringReader(input.startsWith("/") ? input.substring(1) : input);
        Map<String, Object> arguments = new HashMap<>();
        List<ArgumentBuilder<S, ?>> candidates = roots;
        ArgumentBuilder<S, ?> node = null;
        while (reader.canRead()) {
            if (node != null) {
                if (reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data");
                }
                reader.skip();
            }
            // The first child that parses is kept with no backtracking, while Brigadier tries
            // every child and keeps the best parse.
            ArgumentBuilder<S, ?> matched = match(candidates, reader, arguments, source, true);
            if (matched == null) {
                matched = match(candidates, reader, arguments, source, false);
            }
            if (matched == null) {
                throw new CommandSyntaxException("Unknown or incomplete command: " + input);
            }
            node = matched;
            candidates = node.getChildren();
        }
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    private ArgumentBuilder<S, ?> match(List<ArgumentBuilder<S, ?>> candidates, StringReader reader,
                                        Map<String, Object> arguments, S source, boolean literals)
            throws CommandSyntaxException {
        for (ArgumentBuilder<S, ?> candidate : candidates) {
            if (candidate.isLiteral() == literals && candidate.canUse(source)
                    && candidate.parse(reader, arguments)) {
                return candidate;
            }
        }
        return null;
    }
}
