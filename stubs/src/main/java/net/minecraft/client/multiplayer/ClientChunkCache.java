// Stand-in for Minecraft's ClientChunkCache: the client level's chunks, each a full LevelChunk view of its blocks.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ClientChunkCache extends ChunkSource {
	private final ClientLevel level;

	public ClientChunkCache(ClientLevel level) {
		super(level);
		this.level = level;
	}

	@Override
	public LevelChunk getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean load) {
		return new LevelChunk(level, chunkX, chunkZ);
	}
}
