// Stand-in host: does Fabric's and Minecraft's part for the mod and no more. It reads fabric.mod.json, runs the
// entrypoints, runs the server and the client in one JVM at 20 ticks a second, and acts for players as tests and the
// start command need.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.fabricmc.fabric.api.loot.v3.LootTableSource;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootTable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Host {
	private static final Logger LOGGER = LoggerFactory.getLogger("standin");
	private static final long TICK_MS = 50;
	/** The mod's registrations are static, as in the game: its entrypoints run once per JVM. */
	private static boolean initialized;

	private final Path worldFolder;
	private final Minecraft client = Minecraft.getInstance();
	private MinecraftServer server;
	private long nextTickAt;

	public Host(Path worldFolder) {
		this.worldFolder = worldFolder;
	}

	/** Runs the mod's entrypoints (once per JVM) and starts the server. */
	public Host boot() {
		if (!initialized) {
			initialized = true;
			for (Object main : entrypoints("main")) {
				((ModInitializer) main).onInitialize();
			}
			for (Object c : entrypoints("client")) {
				((ClientModInitializer) c).onInitializeClient();
			}
		}
		start();
		return this;
	}

	/** Creates the entrypoint classes that fabric.mod.json names; one not in the build is left out with a log line. */
	private static List<Object> entrypoints(String kind) {
		JsonObject mod;
		try (Reader in = new InputStreamReader(Host.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
			mod = JsonParser.parseReader(in).getAsJsonObject();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		List<Object> out = new ArrayList<>();
		JsonElement list = mod.getAsJsonObject("entrypoints").get(kind);
		for (JsonElement e : list == null ? List.<JsonElement>of() : list.getAsJsonArray().asList()) {
			String name = e.getAsString();
			try {
				out.add(Class.forName(name).getDeclaredConstructor().newInstance());
			} catch (ClassNotFoundException missing) {
				LOGGER.info("The {} entrypoint {} is not in the build", kind, name);
			} catch (ReflectiveOperationException failed) {
				throw new IllegalStateException("Cannot create entrypoint " + name, failed);
			}
		}
		return out;
	}

	/** Starts the server on the world folder, reading its saved data back, and gives the client a fresh level. */
	public void start() {
		server = new MinecraftServer(worldFolder);
		ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
		loadLootTables();
		client.level = new ClientLevel();
		ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
		nextTickAt = System.currentTimeMillis();
	}

	/** Loads the vanilla chest tables the stand-in knows (empty in themselves), letting mods add to each. */
	private void loadLootTables() {
		for (Field f : BuiltInLootTables.class.getFields()) {
			try {
				@SuppressWarnings("unchecked")
				ResourceKey<LootTable> key = (ResourceKey<LootTable>) f.get(null);
				LootTable.Builder builder = LootTable.lootTable();
				LootTableEvents.MODIFY.invoker().modifyLootTable(key, builder, LootTableSource.VANILLA, new HolderLookup.Provider() {});
				server.setLootTable(key, builder.build());
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Disconnects everyone, writes the saved data and stops the server. */
	public void stop() {
		ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
		for (ServerPlayer p : List.copyOf(server.getPlayerList().getPlayers())) {
			leave(p);
		}
		server.saveAll();
		ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
		client.level = null;
	}

	public MinecraftServer server() {
		return server;
	}

	public Minecraft client() {
		return client;
	}

	/** A player joins; the first one is the player the local client plays. */
	public ServerPlayer join(String name) {
		boolean local = client.player == null;
		ServerPlayer player = new ServerPlayer(server.overworld(), name);
		player.connection = new ServerGamePacketListenerImpl(player, local);
		server.getPlayerList().add(player);
		if (local) {
			client.player = new LocalPlayer(client.level, name);
		}
		syncPlayers();
		ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection,
				payload -> ServerPlayNetworking.send(player, payload), server);
		return player;
	}

	public void leave(ServerPlayer player) {
		ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
		server.getPlayerList().remove(player);
		if (client.player != null && client.player.getUUID().equals(player.getUUID())) {
			client.player = null;
		}
	}

	/** Runs {@code n} ticks at the game's pace of 20 a second: server tick, player sync, then client tick. */
	public void tick(int n) {
		for (int i = 0; i < n; i++) {
			long wait = nextTickAt - System.currentTimeMillis();
			if (wait > 0) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
			nextTickAt = Math.max(nextTickAt, System.currentTimeMillis() - TICK_MS) + TICK_MS;
			server.tickServer();
			syncPlayers();
			client.tick();
		}
	}

	/** The client's player follows its server player: position, rotation and inventory. */
	private void syncPlayers() {
		LocalPlayer local = client.player;
		if (local == null) {
			return;
		}
		ServerPlayer sp = server.getPlayerList().getPlayer(local.getUUID());
		if (sp == null) {
			return;
		}
		local.setPos(sp.getX(), sp.getY(), sp.getZ());
		local.setYRot(sp.getYRot());
		local.setXRot(sp.getXRot());
		Inventory from = sp.getInventory();
		for (int i = 0; i < from.getContainerSize(); i++) {
			local.getInventory().setItem(i, from.getItem(i).copy());
		}
	}

	/** The start: boots the mod, lets one player join, runs two seconds and prints what the mod registered. */
	public static void main(String[] args) {
		Host host = new Host(Path.of(args.length > 0 ? args[0] : "run/world")).boot();
		host.join("Player");
		host.tick(40);
		System.out.println("Items: " + BuiltInRegistries.ITEM.keySet());
		System.out.println("Sound events: " + BuiltInRegistries.SOUND_EVENT.keySet());
		System.out.println("Data components: " + BuiltInRegistries.DATA_COMPONENT_TYPE.keySet());
		System.out.println("Clientbound payload types: " + PayloadTypeRegistry.clientboundPlay().ids());
		System.out.println("Ticks run: " + host.server().getTickCount());
		host.stop();
	}
}
