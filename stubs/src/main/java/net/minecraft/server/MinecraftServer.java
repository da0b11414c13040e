// Stand-in for Minecraft's MinecraftServer: one overworld whose saved data lives in the world folder, the player
// list, a task queue run at the start of each tick, the loaded loot tables, and the class path's data/ as its resources.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

public class MinecraftServer {
	private final ServerLevel overworld;
	private final PlayerList playerList = new PlayerList();
	private final ResourceManager resourceManager = new ResourceManager("data");
	private final Queue<Runnable> tasks = new ArrayDeque<>();
	private final Map<ResourceKey<LootTable>, LootTable> lootTables = new HashMap<>();
	private int tickCount;

	public MinecraftServer(Path worldFolder) {
		this.overworld = new ServerLevel(worldFolder.resolve("data"));
	}

	public ServerLevel overworld() {
		return overworld;
	}

	public PlayerList getPlayerList() {
		return playerList;
	}

	public ResourceManager getResourceManager() {
		return resourceManager;
	}

	/** The loaded loot table, or an empty one. */
	public LootTable getLootTable(ResourceKey<LootTable> key) {
		return lootTables.getOrDefault(key, LootTable.lootTable().build());
	}

	public void setLootTable(ResourceKey<LootTable> key, LootTable table) {
		lootTables.put(key, table);
	}

	public int getTickCount() {
		return tickCount;
	}

	/** Runs the task at the start of the next tick. */
	public void execute(Runnable task) {
		tasks.add(task);
	}

	/** One game tick: queued tasks, then the end-of-tick listeners. */
	public void tickServer() {
		for (int n = tasks.size(); n > 0; n--) {
			tasks.poll().run();
		}
		tickCount++;
		ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
	}

	/** Writes the saved data that changed. */
	public void saveAll() {
		overworld.getDataStorage().saveAndJoin();
	}
}
