// Stand-in for Minecraft's AvatarRenderState: the drawn player's entity id and main arm.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.HumanoidArm;

public class AvatarRenderState {
	public int id;
	public HumanoidArm mainArm = HumanoidArm.RIGHT;
}
