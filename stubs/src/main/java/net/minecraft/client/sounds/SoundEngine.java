// Stand-in for Minecraft's SoundEngine: plays no audio; it keeps every sound started (with the volume it got) and
// the ones still playing, ticking the tickable ones. A one-shot sound ends at the next tick.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

public class SoundEngine {
	private final List<Played> played = new ArrayList<>();
	private final List<SoundInstance> playing = new ArrayList<>();

	public PlayResult play(SoundInstance sound) {
		float volume = calculateVolume(sound);
		if (volume <= 0.0F && !sound.canStartSilent()) {
			return PlayResult.NOT_STARTED;
		}
		played.add(new Played(sound, volume));
		playing.add(sound);
		return volume <= 0.0F ? PlayResult.STARTED_SILENTLY : PlayResult.STARTED;
	}

	/** The volume a sound plays at: its own, as every sound category here is at full volume. */
	private float calculateVolume(SoundInstance sound) {
		return Math.max(0.0F, Math.min(1.0F, sound.getVolume()));
	}

	public void stop(SoundInstance sound) {
		playing.remove(sound);
	}

	public boolean isActive(SoundInstance sound) {
		return playing.contains(sound);
	}

	public void tick() {
		for (SoundInstance s : List.copyOf(playing)) {
			if (s instanceof TickableSoundInstance t) {
				t.tick();
				if (t.isStopped()) {
					playing.remove(s);
				}
			} else if (!s.isLooping()) {
				playing.remove(s);
			}
		}
	}

	public List<Played> played() {
		return played;
	}

	public List<SoundInstance> playing() {
		return playing;
	}

	/** A sound that was started, with the volume the engine gave it. */
	public record Played(SoundInstance sound, float volume) {
	}

	public enum PlayResult {
		STARTED, STARTED_SILENTLY, NOT_STARTED
	}
}
