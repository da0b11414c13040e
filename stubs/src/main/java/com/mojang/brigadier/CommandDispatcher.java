// Stand-in for Brigadier's CommandDispatcher: registered literal trees; a command line is split on spaces and
// walked word by word through the children the source may use, then the last node's command runs.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class CommandDispatcher<S> {
	private final List<LiteralArgumentBuilder<S>> roots = new ArrayList<>();

	public void register(LiteralArgumentBuilder<S> command) {
		roots.add(command);
	}

	public int execute(String input, S source) throws CommandSyntaxException {
		List<LiteralArgumentBuilder<S>> options = roots;
		LiteralArgumentBuilder<S> node = null;
		for (String word : input.trim().split(" +")) {
			node = null;
			for (LiteralArgumentBuilder<S> child : options) {
				if (child.getLiteral().equals(word) && child.canUse(source)) {
					node = child;
					break;
				}
			}
			if (node == null) {
				throw new CommandSyntaxException("Unknown or incomplete command: " + input);
			}
			options = node.getChildren();
		}
		if (node == null || node.getCommand() == null) {
			throw new CommandSyntaxException("Unknown or incomplete command: " + input);
		}
		return node.getCommand().run(new CommandContext<>(source));
	}
}
