/*
 * Hooks the end of the player model's animation setup and hands the render state and this model,
 * viewed as a humanoid model, to SkeeThrowAnim.apply.
 */
package com.example.mixin;

import com.example.client.SkeeThrowAnim;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Poses a skee-ball thrower's arms once the player model has set up its own animation. */
@Mixin(PlayerModel.class)
public abstract class PlayerModelMixin {
	/**
	 * TAIL runs after the model's own pose is set, so the vanilla pose cannot overwrite the arm
	 * changes.
	 */
	@Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;)V", at = @At("TAIL"))
	private void minigamesarcade$skeeThrow(AvatarRenderState state, CallbackInfo ci) {
		// The cast goes through Object because the mixin class is not itself a model type.
		SkeeThrowAnim.apply(state, (HumanoidModel<?>) (Object) this);
	}
}
