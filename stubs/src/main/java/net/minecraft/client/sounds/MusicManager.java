// Stand-in for Minecraft's MusicManager: the background music, which never plays in the stand-in.
package net.minecraft.client.sounds;

public class MusicManager {
	/** Stops the background music; there is none here. */
	public void stopPlaying() {
	}
}
