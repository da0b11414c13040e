// Stand-in for Minecraft's ChunkStatus: how far a chunk is generated; every stand-in chunk is FULL.
package net.minecraft.world.level.chunk.status;

public final class ChunkStatus {
	public static final ChunkStatus FULL = new ChunkStatus();

	private ChunkStatus() {}
}
