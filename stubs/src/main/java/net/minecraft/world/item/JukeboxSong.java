// Stand-in for Minecraft's JukeboxSong: the data-driven song a disc plays; the stand-in loads no songs.
package net.minecraft.world.item;

public final class JukeboxSong {
	private JukeboxSong() {}
}
