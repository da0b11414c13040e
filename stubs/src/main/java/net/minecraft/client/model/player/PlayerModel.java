// Stand-in for Minecraft's PlayerModel: the player's humanoid model, posed from its render state; draws nothing.
package net.minecraft.client.model.player;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

public class PlayerModel extends HumanoidModel<AvatarRenderState> {
	/** Poses the model for this frame; the stand-in has no animation of its own. */
	public void setupAnim(AvatarRenderState state) {
	}
}
