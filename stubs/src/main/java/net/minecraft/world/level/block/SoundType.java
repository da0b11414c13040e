// Stand-in for Minecraft's SoundType: a block's step/break sound set; the stand-in plays none, so it holds nothing.
package net.minecraft.world.level.block;

public final class SoundType {
	public static final SoundType WOOD = new SoundType();
	public static final SoundType STONE = new SoundType();
	public static final SoundType METAL = new SoundType();
	public static final SoundType GLASS = new SoundType();
	public static final SoundType WOOL = new SoundType();

	private SoundType() {}
}
