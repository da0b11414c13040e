// Stand-in for Minecraft's ChunkSource: every chunk of the level counts as loaded; a chunk is a view of its blocks.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.jspecify.annotations.Nullable;

public class ChunkSource {
	private final Level level;

	public ChunkSource(Level level) {
		this.level = level;
	}

	public @Nullable ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean load) {
		return new LevelChunk(level, chunkX, chunkZ);
	}
}
