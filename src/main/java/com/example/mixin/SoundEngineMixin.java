/*
 * Multiplies the volume the sound engine computes for each sound instance by a factor from
 * ArcadeSoundSettings.
 */
package com.example.mixin;

import com.example.client.ArcadeSoundSettings;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Scales every sound by the arcade's sound settings (per-machine volume, mute all). */
@Mixin(SoundEngine.class)
public abstract class SoundEngineMixin {
	/**
	 * At RETURN the vanilla result is ready, and cancellable allows setReturnValue to replace it.
	 */
	@Inject(method = "calculateVolume(Lnet/minecraft/client/resources/sounds/SoundInstance;)F", at = @At("RETURN"), cancellable = true)
	private void minigamesarcade$scale(SoundInstance sound, CallbackInfoReturnable<Float> cir) {
		// A computed 0.8 with a factor of 0.5 plays at 0.4; a factor of 0 silences the sound.
		cir.setReturnValue(cir.getReturnValue() * ArcadeSoundSettings.factor(sound));
	}
}
