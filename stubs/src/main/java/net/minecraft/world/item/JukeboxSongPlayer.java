// Stand-in for Minecraft's JukeboxSongPlayer: which song plays and for how many ticks; the song stops once it has
// played out. Nothing is heard (no sound is started).
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

public class JukeboxSongPlayer {
	private final Runnable onSongChanged;
	private @Nullable Holder<JukeboxSong> song;
	private long ticksSinceSongStarted;

	/** {@code onSongChanged} hears each start and stop; {@code blockPos} is where the song would be heard. */
	public JukeboxSongPlayer(Runnable onSongChanged, BlockPos blockPos) {
		this.onSongChanged = onSongChanged;
	}

	public boolean isPlaying() {
		return song != null;
	}

	public long getTicksSinceSongStarted() {
		return ticksSinceSongStarted;
	}

	/** Takes up a song part-way through (after a reload) without restarting it. */
	public void setSongWithoutPlaying(Holder<JukeboxSong> song, long ticks) {
		if (!song.value().hasFinished(ticks)) {
			this.song = song;
			this.ticksSinceSongStarted = ticks;
		}
	}

	public void play(Level level, Holder<JukeboxSong> song) {
		this.song = song;
		this.ticksSinceSongStarted = 0;
		onSongChanged.run();
	}

	public void stop(Level level, @Nullable BlockState state) {
		if (song != null) {
			song = null;
			ticksSinceSongStarted = 0;
			onSongChanged.run();
		}
	}

	public void tick(Level level, @Nullable BlockState state) {
		if (song == null) {
			return;
		}
		if (song.value().hasFinished(ticksSinceSongStarted)) {
			stop(level, state);
		} else {
			ticksSinceSongStarted++;
		}
	}
}
