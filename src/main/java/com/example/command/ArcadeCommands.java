/*
 * Registers the /arcade duel accept and deny commands when the Fabric command registration event
 * fires, and passes the executing player to DuelManager.
 */
package com.example.command;

import com.example.duel.DuelManager;
import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

/**
 * /arcade duel accept · /arcade duel deny.
 */
public final class ArcadeCommands {

	private ArcadeCommands() {}

	public static void register() {
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
				register(dispatcher));
	}

	private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		// getPlayerOrException makes either command fail with an error when the source is not a
		// player, such as the console.
		dispatcher.register(Commands.literal("arcade")
				.then(Commands.literal("duel")
						.then(Commands.literal("accept").executes(ctx ->
								DuelManager.accept(ctx.getSource().getPlayerOrException())))
						.then(Commands.literal("deny").executes(ctx ->
								DuelManager.deny(ctx.getSource().getPlayerOrException())))));
	}
}
