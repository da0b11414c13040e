// Stand-in host: does Fabric's and Minecraft's part for the mod and no more. It reads fabric.mod.json, runs the
// entrypoints, runs the server and the client in one JVM at 20 ticks a second, and acts for players as tests and the
// start command need.
package standin;

import com.google.gson.JsonElement;
import com.mojang.blaze3d.platform.InputConstants;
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
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.fabricmc.fabric.api.loot.v3.LootTableSource;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;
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
			// The game's bootstrap: vanilla items are registered before any mod starts.
			try {
				Class.forName(Items.class.getName());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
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
		IntegratedServer integrated = new IntegratedServer(worldFolder);
		server = integrated;
		client.setSingleplayerServer(integrated);
		runDataReloadListeners();
		CommandRegistrationCallback.EVENT.invoker().register(server.getCommands().getDispatcher(),
				CommandBuildContext.simple(server.registryAccess()), Commands.CommandSelection.INTEGRATED);
		ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
		loadLootTables();
		client.setLevel(new ClientLevel());
		ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
		nextTickAt = System.currentTimeMillis();
	}

	/** Runs the mods' server-data reload listeners over the server's resources. */
	private void runDataReloadListeners() {
		PreparableReloadListener.SharedState state = new PreparableReloadListener.SharedState(server.getResourceManager());
		state.set(ResourceLoader.REGISTRY_LOOKUP_KEY, server.registryAccess());
		for (PreparableReloadListener l : ResourceLoader.get(PackType.SERVER_DATA).listeners().values()) {
			l.reload(state);
		}
	}

	/** What /reload does: the data reload listeners run again, then END_DATA_PACK_RELOAD. */
	public void reloadData() {
		runDataReloadListeners();
		ServerLifecycleEvents.END_DATA_PACK_RELOAD.invoker().endDataPackReload(server, server.getResourceManager(), true);
	}

	/** Loads the vanilla chest tables the stand-in knows (empty in themselves), letting mods add to each. */
	private void loadLootTables() {
		for (Field f : BuiltInLootTables.class.getFields()) {
			try {
				@SuppressWarnings("unchecked")
				ResourceKey<LootTable> key = (ResourceKey<LootTable>) f.get(null);
				LootTable.Builder builder = LootTable.lootTable();
				LootTableEvents.MODIFY.invoker().modifyLootTable(key, builder, LootTableSource.VANILLA, server.registryAccess());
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
		client.setLevel(null);
		client.setSingleplayerServer(null);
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
		ServerPlayer player = new ServerPlayer(server, server.overworld(), name);
		player.connection = new ServerGamePacketListenerImpl(player, local);
		server.getPlayerList().add(player);
		if (local) {
			client.player = new LocalPlayer(client.level, name);
			client.level.addPlayer(client.player);
		} else {
			client.level.addPlayer(new RemotePlayer(client.level, name));
		}
		syncPlayers();
		ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection,
				payload -> ServerPlayNetworking.send(player, payload), server);
		if (local) {
			client.joined(client.player);
		}
		return player;
	}

	public void leave(ServerPlayer player) {
		if (client.player != null && client.player.getUUID().equals(player.getUUID())) {
			client.level.removePlayer(client.player);
			client.disconnect();
		} else if (client.level != null) {
			client.level.players().removeIf(p -> p.getUUID().equals(player.getUUID()));
		}
		ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
		server.getPlayerList().remove(player);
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

	/** The client's players follow their server players: the others' positions, and the local one's position, rotation and inventory. */
	private void syncPlayers() {
		if (client.level != null) {
			for (AbstractClientPlayer other : client.level.players()) {
				ServerPlayer sp = server.getPlayerList().getPlayer(other.getUUID());
				if (other != client.player && sp != null) {
					other.setPos(sp.getX(), sp.getY(), sp.getZ());
				}
			}
		}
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
		local.setShiftKeyDown(sp.isShiftKeyDown());
		Inventory from = sp.getInventory();
		local.getInventory().setSelectedSlot(from.getSelectedSlot());
		for (int i = 0; i < from.getContainerSize(); i++) {
			local.getInventory().setItem(i, from.getItem(i).copy());
		}
	}

	// Player actions. Each runs as the game runs it: the client's side first (for the player the local client
	// plays), then the server's.

	/** Gives a stack as /give does: into the inventory, what does not fit dropped at the player's feet. */
	public void give(ServerPlayer player, ItemStack stack) {
		ItemStack rest = stack.copy();
		if (!player.getInventory().add(rest)) {
			player.drop(rest, false);
		}
		syncPlayers();
	}

	/** Selects a hotbar slot (0-8) as the main hand. */
	public void select(ServerPlayer player, int slot) {
		player.getInventory().setSelectedSlot(slot);
		syncPlayers();
	}

	public void sneak(ServerPlayer player, boolean sneaking) {
		player.setShiftKeyDown(sneaking);
		syncPlayers();
	}

	/** The player gets off what it rides, as sneaking while riding does. */
	public void dismount(ServerPlayer player) {
		player.stopRiding();
		syncPlayers();
	}

	/**
	 * The player walks to a point (feet position); nothing is in the way in the stand-in. It stands on the ground
	 * when a block is at its feet (a slab or pad) or right under them.
	 */
	public void moveTo(ServerPlayer player, Vec3 pos) {
		player.setPos(pos.x, pos.y, pos.z);
		BlockPos feet = player.blockPosition();
		player.setOnGround(!player.level().getBlockState(feet).isAir() || !player.level().getBlockState(feet.below()).isAir());
		syncPlayers();
	}

	/** Turns the player's eyes to a point. */
	public void lookAt(ServerPlayer player, Vec3 point) {
		Vec3 d = point.subtract(player.getEyePosition());
		player.setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
		player.setXRot((float) Math.toDegrees(-Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z))));
		syncPlayers();
	}

	/** Turns the player to look horizontally towards {@code direction}. */
	public void face(ServerPlayer player, Direction direction) {
		player.setYRot(direction.getAxis().isHorizontal() ? direction.toYRot() : 0.0F);
		player.setXRot(0.0F);
		syncPlayers();
	}

	/** Places the block item in the main hand at {@code pos}, the player looking towards {@code facing}. */
	public InteractionResult place(ServerPlayer player, BlockPos pos, Direction facing) {
		face(player, facing);
		return useBlock(player, pos, Direction.UP);
	}

	/**
	 * Right-clicks a block face, as the game does for each hand in turn: the use-block callback, then (unless
	 * sneaking with something in hand) the block's useItemOn and, when that passes, useWithoutItem with the main
	 * hand; then the held item's useOn; when all that passed, the held item's use (as right-clicking the air).
	 */
	public InteractionResult useBlock(ServerPlayer player, BlockPos pos, Direction face) {
		return useBlockAt(player, pos, face, Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, face.getStepY() * 0.5,
				face.getStepZ() * 0.5));
	}

	/** As {@link #useBlock}, the click landing at {@code at} on the face. */
	public InteractionResult useBlockAt(ServerPlayer player, BlockPos pos, Direction face, Vec3 at) {
		BlockHitResult hit = new BlockHitResult(at, face, pos, false);
		for (InteractionHand hand : InteractionHand.values()) {
			LocalPlayer local = localOf(player);
			InteractionResult onClient = local == null ? null : useItemOn(local, hand, hit);
			InteractionResult result = useItemOn(player, hand, hit);
			if (onClient != null) {
				result = onClient;
			}
			syncPlayers();
			if (result.consumesAction() || result == InteractionResult.FAIL) {
				return result;
			}
			if (!player.getItemInHand(hand).isEmpty()) {
				result = useItem(player, hand);
				if (result.consumesAction() || result == InteractionResult.FAIL) {
					return result;
				}
			}
		}
		return InteractionResult.PASS;
	}

	private static InteractionResult useItemOn(Player player, InteractionHand hand, BlockHitResult hit) {
		Level level = player.level();
		InteractionResult callback = UseBlockCallback.EVENT.invoker().interact(player, level, hand, hit);
		if (callback != InteractionResult.PASS) {
			return callback;
		}
		ItemStack stack = player.getItemInHand(hand);
		BlockState state = level.getBlockState(hit.getBlockPos());
		boolean bypass = player.isSecondaryUseActive() && (!player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty());
		if (!bypass) {
			InteractionResult result = state.useItemOn(stack, level, player, hand, hit);
			if (result.consumesAction()) {
				return result;
			}
			if (result == InteractionResult.TRY_WITH_EMPTY_HAND && hand == InteractionHand.MAIN_HAND) {
				result = state.useWithoutItem(level, player, hit);
				if (result.consumesAction()) {
					return result;
				}
			}
		}
		if (stack.isEmpty()) {
			return InteractionResult.PASS;
		}
		int count = stack.getCount();
		InteractionResult result = stack.getItem().useOn(new UseOnContext(player, hand, hit));
		if (player.hasInfiniteMaterials()) {
			stack.setCount(count);
		}
		return result;
	}

	/** Right-clicks the air with the item in {@code hand}; an item that starts held use keeps being used. */
	public InteractionResult useItem(ServerPlayer player, InteractionHand hand) {
		LocalPlayer local = localOf(player);
		if (local != null && !local.getItemInHand(hand).isEmpty()) {
			local.getItemInHand(hand).use(local.level(), local, hand);
		}
		InteractionResult result = player.isSpectator() || player.getItemInHand(hand).isEmpty() ? InteractionResult.PASS
				: player.getItemInHand(hand).use(player.level(), player, hand);
		syncPlayers();
		return result;
	}

	/** Lets go of held use (releaseUsing hears the ticks left), on the client and the server. */
	public void releaseUse(ServerPlayer player) {
		LocalPlayer local = localOf(player);
		if (local != null) {
			local.releaseUsingItem();
		}
		player.releaseUsingItem();
		syncPlayers();
	}

	/**
	 * Breaks a block as a player: playerWillDestroy, the block set to air (removal hooks, no drops), then the
	 * block-break event.
	 */
	public void breakBlock(ServerPlayer player, BlockPos pos) {
		ServerLevel level = player.level();
		BlockState state = level.getBlockState(pos);
		BlockEntity blockEntity = level.getBlockEntity(pos);
		BlockState broken = state.getBlock().playerWillDestroy(level, pos, state, player);
		if (level.destroyBlock(pos, false)) {
			PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(level, player, pos, broken, blockEntity);
		}
	}

	/** Runs a command line (with or without "/") as the player; failures come back as chat. */
	public void runCommand(ServerPlayer player, String command) {
		server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
	}

	/** Binds the client's key mapping of that name to a keyboard key, as the player does on the controls screen. */
	public void bindKey(String mapping, int key) {
		KeyMapping.rebind(mapping, InputConstants.Type.KEYSYM.getOrCreate(key));
	}

	/** Makes the player an operator (or not). */
	public void op(ServerPlayer player, boolean op) {
		if (op) {
			server.getPlayerList().op(player);
		} else {
			server.getPlayerList().deop(player);
		}
	}

	/** The player respawns as a new player object with an empty inventory, on the same connection. */
	public ServerPlayer respawn(ServerPlayer player) {
		ServerPlayer fresh = new ServerPlayer(server, server.overworld(), player.getPlainTextName());
		fresh.setPos(player.getX(), player.getY(), player.getZ());
		fresh.connection = player.connection;
		fresh.connection.player = fresh;
		List<ServerPlayer> players = server.getPlayerList().getPlayers();
		players.set(players.indexOf(player), fresh);
		player.discard();
		ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(player, fresh, false);
		syncPlayers();
		return fresh;
	}

	private @Nullable LocalPlayer localOf(ServerPlayer player) {
		return client.player != null && client.player.getUUID().equals(player.getUUID()) ? client.player : null;
	}

	/** The start: boots the mod, lets one player join, runs two seconds and prints what the mod registered. */
	public static void main(String[] args) {
		Host host = new Host(Path.of(args.length > 0 ? args[0] : "run/world")).boot();
		ServerPlayer player = host.join("Player");
		host.tick(40);
		// One arcade cabinet, placed (unless the saved world has it already) and right-clicked.
		BlockPos cabinet = new BlockPos(0, 64, 2);
		if (host.server().overworld().getBlockState(cabinet).isAir()) {
			host.give(player, new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("minigamesarcade", "arcade_cabinet"))));
			host.place(player, cabinet, Direction.NORTH);
		}
		host.useBlock(player, cabinet, Direction.SOUTH);
		host.tick(3);
		for (CustomPacketPayload p : player.connection.received()) {
			if (p.type().id().getPath().equals("arcade_open")) {
				System.out.println("The client received: " + p);
			}
		}
		Path shot = Path.of("run", "cabinet_menu.png");
		host.client().saveScreenshot(shot);
		System.out.println("Screen open: " + host.client().gui.screen() + ", saved to " + shot.toAbsolutePath());
		System.out.println("Items: " + BuiltInRegistries.ITEM.keySet());
		System.out.println("Sound events: " + BuiltInRegistries.SOUND_EVENT.keySet());
		System.out.println("Data components: " + BuiltInRegistries.DATA_COMPONENT_TYPE.keySet());
		System.out.println("Clientbound payload types: " + PayloadTypeRegistry.clientboundPlay().ids());
		System.out.println("Ticks run: " + host.server().getTickCount());
		host.stop();
	}
}
