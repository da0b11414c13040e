// Stand-in for Minecraft's ChunkAccess: a 16x16 column of a level.
package net.minecraft.world.level.chunk;

public abstract class ChunkAccess {
}
