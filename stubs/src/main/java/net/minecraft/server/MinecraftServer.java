// Stand-in for Minecraft's MinecraftServer: one overworld whose saved data lives in the world folder, the player
// list, a task queue run at the start of each tick, the loaded loot tables, the class path's data/ as its resources
// (with the registries, advancements read from it), and the command dispatcher.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.loot.LootTable;

import org.jspecify.annotations.Nullable;

public class MinecraftServer {
	private final ServerLevel overworld;
	private final PlayerList playerList = new PlayerList();
	private final ResourceManager resourceManager = new ResourceManager("data");
	private final RegistryAccess registryAccess = RegistryDataLoader.load(resourceManager);
	private final ServerAdvancementManager advancements = new ServerAdvancementManager(resourceManager);
	private final Commands commands = new Commands();
	private final Queue<Runnable> tasks = new ArrayDeque<>();
	private final Map<ResourceKey<LootTable>, LootTable> lootTables = new HashMap<>();
	private int tickCount;
	private final Path worldFolder;

	public MinecraftServer(Path worldFolder) {
		this.worldFolder = worldFolder;
		this.overworld = new ServerLevel(this, worldFolder.resolve("data"));
	}

	public Path getWorldPath(LevelResource resource) {
		return worldFolder.resolve(resource.id());
	}

	public ServerLevel overworld() {
		return overworld;
	}

	/** The overworld when {@code key} names it; the stand-in has no other dimension. */
	public @Nullable ServerLevel getLevel(ResourceKey<Level> key) {
		return overworld.dimension().equals(key) ? overworld : null;
	}

	/** The overworld's saved data. */
	public DimensionDataStorage getDataStorage() {
		return overworld.getDataStorage();
	}

	public RegistryAccess registryAccess() {
		return registryAccess;
	}

	public ServerAdvancementManager getAdvancements() {
		return advancements;
	}

	public Commands getCommands() {
		return commands;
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

	/** One tick: queued tasks, the level (entities, block-entity tickers), the players, then the end-of-tick listeners. */
	public void tickServer() {
		for (int n = tasks.size(); n > 0; n--) {
			tasks.poll().run();
		}
		tickCount++;
		overworld.tick();
		for (ServerPlayer p : List.copyOf(playerList.getPlayers())) {
			p.tick();
		}
		ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
	}

	/** Writes the saved data that changed and the level's blocks. */
	public void saveAll() {
		overworld.getDataStorage().saveAndJoin();
		overworld.saveBlocks();
	}
}
