// Stand-in for Fabric's CommandRegistrationCallback: fired by the host when the server builds its commands.
package net.fabricmc.fabric.api.command.v2;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

@FunctionalInterface
public interface CommandRegistrationCallback {
	Event<CommandRegistrationCallback> EVENT = new Event<>(ls -> (d, ctx, env) -> ls.forEach(l -> l.register(d, ctx, env)));

	void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext registryAccess,
			Commands.CommandSelection environment);
}
