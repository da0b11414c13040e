// Stand-in for Minecraft's CommandSourceStack: who runs a command (a player or the server itself).
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

public class CommandSourceStack {
	private final MinecraftServer server;
	private final @Nullable ServerPlayer player;

	public CommandSourceStack(MinecraftServer server, @Nullable ServerPlayer player) {
		this.server = server;
		this.player = player;
	}

	public MinecraftServer getServer() {
		return server;
	}

	public @Nullable ServerPlayer getPlayer() {
		return player;
	}

	public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
		if (player == null) {
			// The game throws its translatable requires-player error here; this stub's message is
			// fixed English text.
			throw new CommandSyntaxException("A player is required to run this command here");
		}
		return player;
	}
}
