// Stand-in for Minecraft's ServerLevel: the server's level, with its saved data and its blocks and block entities kept
// in the world folder (blocks.json) across restarts; block changes and block-entity update packets go to the client
// level (Minecraft.getInstance().level) through the client's task queue. Particles ignored.
package net.minecraft.server.level;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.ValueInput;

import org.jspecify.annotations.Nullable;

public class ServerLevel extends Level {
	private final MinecraftServer server;
	private final DimensionDataStorage dataStorage;
	private final long seed;
	private final Map<MapId, MapItemSavedData> maps = new HashMap<>();
	private final StructureManager structureManager = new StructureManager();
	private final Path blocksFile;

	public ServerLevel(MinecraftServer server, Path dataFolder) {
		super(false);
		this.server = server;
		this.dataStorage = new DimensionDataStorage(dataFolder);
		Path world = dataFolder.toAbsolutePath().getParent();
		this.seed = world == null ? 0L : world.getFileName().toString().hashCode();
		this.blocksFile = dataFolder.resolveSibling("blocks.json");
		loadBlocks();
	}

	/** Writes every block (its id and state index) and every block entity's saved data. */
	public void saveBlocks() {
		JsonArray out = new JsonArray();
		blocks.forEach((pos, state) -> {
			Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
			if (id == null) {
				return;
			}
			JsonObject b = new JsonObject();
			b.addProperty("pos", pos.asLong());
			b.addProperty("block", id.toString());
			b.addProperty("state", state.getBlock().getStateDefinition().getPossibleStates().indexOf(state));
			BlockEntity be = blockEntities.get(pos);
			if (be != null) {
				b.add("data", JsonOps.INSTANCE.fromTree(be.saveCustomOnly(registryAccess()).toTree()));
			}
			out.add(b);
		});
		try {
			Files.createDirectories(blocksFile.getParent());
			Files.writeString(blocksFile, out.toString());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Puts the saved blocks back as they were, without placement hooks, and loads their block entities. */
	private void loadBlocks() {
		if (!Files.exists(blocksFile)) {
			return;
		}
		try {
			for (JsonElement e : JsonParser.parseString(Files.readString(blocksFile)).getAsJsonArray()) {
				JsonObject b = e.getAsJsonObject();
				BlockPos pos = BlockPos.of(b.get("pos").getAsLong());
				Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(b.get("block").getAsString()));
				BlockState state = block.getStateDefinition().getPossibleStates().get(b.get("state").getAsInt());
				blocks.put(pos, state);
				BlockEntity be = block instanceof EntityBlock eb ? eb.newBlockEntity(pos, state) : null;
				if (be != null) {
					setBlockEntity(be);
					if (b.has("data")) {
						be.loadCustomOnly(new ValueInput(CompoundTag.fromTree((Map<?, ?>) JsonOps.INSTANCE.toTree(b.get("data")))));
					}
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public MinecraftServer getServer() {
		return server;
	}

	/** The world seed: the stand-in keeps no level.dat, so it is taken from the world folder's name. */
	public long getSeed() {
		return seed;
	}

	/** A map id no map data holds yet; map data is kept in memory only. */
	public MapId getFreeMapId() {
		return new MapId(maps.size());
	}

	public void setMapData(MapId id, MapItemSavedData data) {
		maps.put(id, data);
	}

	public @Nullable MapItemSavedData getMapData(MapId id) {
		return maps.get(id);
	}

	/** The server's players in this level. */
	public List<ServerPlayer> players() {
		return server.getPlayerList().getPlayers().stream().filter(p -> p.level() == this).toList();
	}

	@Override
	protected List<ServerPlayer> levelPlayers() {
		return players();
	}

	/** With UPDATE_CLIENTS, the client level gets the new state (and the block entity's update packet). */
	@Override
	public boolean setBlock(BlockPos pos, BlockState state, int flags) {
		boolean changed = super.setBlock(pos, state, flags);
		if (changed && (flags & Block.UPDATE_CLIENTS) != 0) {
			sendToClient(pos.immutable());
		}
		return changed;
	}

	@Override
	public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
		sendToClient(pos.immutable());
	}

	/** Takes the state and the update packet now; the client level applies them on the client's next tick. */
	private void sendToClient(BlockPos pos) {
		BlockState state = getBlockState(pos);
		BlockEntity be = getBlockEntity(pos);
		Packet<?> packet = be == null ? null : be.getUpdatePacket();
		Minecraft.getInstance().execute(() -> {
			ClientLevel client = Minecraft.getInstance().level;
			if (client != null) {
				client.applyBlockUpdate(pos, state, packet);
			}
		});
	}

	/** Sends nothing: there are no particles in the stand-in. */
	public int sendParticles(ParticleOptions particle, double x, double y, double z, int count, double dx, double dy,
			double dz, double speed) {
		return 0;
	}

	/** Entity events (effects such as happy-villager particles) are not sent. */
	public void broadcastEntityEvent(Entity entity, byte event) {
	}

	public StructureManager structureManager() {
		return structureManager;
	}

	public DimensionDataStorage getDataStorage() {
		return dataStorage;
	}
}
