// Stand-in for Minecraft's LevelChunk: a view of one chunk column of the level's block map, by section.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class LevelChunk extends ChunkAccess {
	private final Level level;
	private final int chunkX;
	private final int chunkZ;

	public LevelChunk(Level level, int chunkX, int chunkZ) {
		this.level = level;
		this.chunkX = chunkX;
		this.chunkZ = chunkZ;
	}

	public ChunkPos getPos() {
		return new ChunkPos(chunkX, chunkZ);
	}

	/** The section at {@code index} (0 is the lowest), read from the level now. */
	public LevelChunkSection getSection(int index) {
		BlockPos origin = new BlockPos(chunkX << 4, (index + (level.getMinY() >> 4)) << 4, chunkZ << 4);
		return new LevelChunkSection(level, origin);
	}
}
