// Stand-in for Minecraft's JukeboxSong: the data-driven song a disc plays, read from data/<ns>/jukebox_song/.
package net.minecraft.world.item;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;

public record JukeboxSong(SoundEvent soundEvent, Component description, float lengthInSeconds, int comparatorOutput) {
	public int lengthInTicks() {
		return (int) Math.ceil(lengthInSeconds * 20.0F);
	}

	/** Played out once a second past its length. */
	public boolean hasFinished(long ticks) {
		return ticks >= lengthInTicks() + 20;
	}

	/** The song the stack's item plays, if it is a disc whose song was loaded. */
	public static Optional<Holder<JukeboxSong>> fromStack(ItemStack stack) {
		ResourceKey<JukeboxSong> key = stack.isEmpty() ? null : stack.getItem().jukeboxSong();
		if (key == null) {
			return Optional.empty();
		}
		return RegistryDataLoader.loaded().<JukeboxSong>lookup(Registries.JUKEBOX_SONG).flatMap(r -> r.get(key)).map(h -> h);
	}
}
