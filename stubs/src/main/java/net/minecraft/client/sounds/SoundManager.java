// Stand-in for Minecraft's SoundManager: hands sounds to the SoundEngine (which plays no audio).
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
	private final SoundEngine engine = new SoundEngine();

	public SoundEngine.PlayResult play(SoundInstance sound) {
		return engine.play(sound);
	}

	public void stop(SoundInstance sound) {
		engine.stop(sound);
	}

	public boolean isActive(SoundInstance sound) {
		return engine.isActive(sound);
	}

	public void tick() {
		engine.tick();
	}

	/** What was played and what still plays. */
	public SoundEngine engine() {
		return engine;
	}
}
