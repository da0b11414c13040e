// Stand-in for Minecraft's redstone Orientation: the direction an update came from; the stand-in passes none.
package net.minecraft.world.level.redstone;

public final class Orientation {
	private Orientation() {}
}
