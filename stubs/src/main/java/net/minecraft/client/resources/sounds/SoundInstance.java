// Stand-in for Minecraft's SoundInstance: one sound to play, where and how loud.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public interface SoundInstance {
	static RandomSource createUnseededRandom() {
		return RandomSource.create();
	}

	Identifier getIdentifier();

	SoundSource getSource();

	boolean isLooping();

	boolean isRelative();

	float getVolume();

	float getPitch();

	double getX();

	double getY();

	double getZ();

	Attenuation getAttenuation();

	default boolean canStartSilent() {
		return false;
	}

	enum Attenuation {
		NONE, LINEAR
	}
}
