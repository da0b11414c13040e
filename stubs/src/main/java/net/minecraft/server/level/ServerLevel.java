// Stand-in for Minecraft's ServerLevel: the server's level, with its saved data; block changes and block-entity update
// packets go to the client level (Minecraft.getInstance().level) through the client's task queue. Particles ignored.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
	private final MinecraftServer server;
	private final DimensionDataStorage dataStorage;
	private final long seed;
	private final Map<MapId, MapItemSavedData> maps = new HashMap<>();
	private final StructureManager structureManager = new StructureManager();

	public ServerLevel(MinecraftServer server, Path dataFolder) {
		super(false);
		this.server = server;
		this.dataStorage = new DimensionDataStorage(dataFolder);
		Path world = dataFolder.toAbsolutePath().getParent();
		this.seed = world == null ? 0L : world.getFileName().toString().hashCode();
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
