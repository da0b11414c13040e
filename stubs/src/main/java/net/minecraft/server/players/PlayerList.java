// Stand-in for Minecraft's PlayerList: the joined players in join order, the operators, and each player's stats and
// advancement progress for the server's run (kept across rejoins, not saved to disk).
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.ServerStatsCounter;

import org.jspecify.annotations.Nullable;

public class PlayerList {
	private final List<ServerPlayer> players = new ArrayList<>();
	private final Set<UUID> ops = new HashSet<>();
	private final Map<UUID, ServerStatsCounter> stats = new HashMap<>();
	private final Map<UUID, PlayerAdvancements> advancements = new HashMap<>();

	public List<ServerPlayer> getPlayers() {
		return players;
	}

	public @Nullable ServerPlayer getPlayer(UUID id) {
		return players.stream().filter(p -> p.getUUID().equals(id)).findFirst().orElse(null);
	}

	public void add(ServerPlayer player) {
		players.add(player);
	}

	public void remove(ServerPlayer player) {
		players.remove(player);
	}

	/** Sends a chat (or, with {@code overlay}, action-bar) message to every player. */
	public void broadcastSystemMessage(Component message, boolean overlay) {
		for (ServerPlayer p : players) {
			if (overlay) {
				p.sendOverlayMessage(message);
			} else {
				p.sendSystemMessage(message);
			}
		}
	}

	public void op(ServerPlayer player) {
		ops.add(player.getUUID());
	}

	public void deop(ServerPlayer player) {
		ops.remove(player.getUUID());
	}

	public boolean isOp(UUID id) {
		return ops.contains(id);
	}

	public ServerStatsCounter getPlayerStats(ServerPlayer player) {
		// Made fresh on first ask here; Minecraft's loads the player's saved stats file.
		return stats.computeIfAbsent(player.getUUID(), id -> new ServerStatsCounter());
	}

	public PlayerAdvancements getPlayerAdvancements(ServerPlayer player) {
		return advancements.computeIfAbsent(player.getUUID(), id -> new PlayerAdvancements());
	}
}
