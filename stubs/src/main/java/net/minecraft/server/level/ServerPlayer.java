// Stand-in for Minecraft's ServerPlayer: the server's side of a joined player, with its connection, permissions (from
// the player list's operators), custom stats and advancement progress (kept by the player list).
package net.minecraft.server.level;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
	/** The permission level of an operator. */
	private static final int OP_LEVEL = 4;

	private final MinecraftServer server;
	public ServerGamePacketListenerImpl connection;

	public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
		super(level, name);
		this.server = server;
	}

	public PermissionSet permissions() {
		return new PermissionSet(server.getPlayerList().isOp(getUUID()) ? OP_LEVEL : 0);
	}

	public CommandSourceStack createCommandSourceStack() {
		return new CommandSourceStack(server, this);
	}

	public ServerStatsCounter getStats() {
		return server.getPlayerList().getPlayerStats(this);
	}

	public PlayerAdvancements getAdvancements() {
		return server.getPlayerList().getPlayerAdvancements(this);
	}

	public void awardStat(Stat<?> stat, int amount) {
		getStats().increment(stat, amount);
	}

	public void awardStat(Identifier customStat, int amount) {
		awardStat(Stats.CUSTOM.get(customStat), amount);
	}

	public void awardStat(Identifier customStat) {
		awardStat(customStat, 1);
	}
}
