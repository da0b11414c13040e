// Stand-in for Minecraft's HumanoidModel: the arms a pose can move; the stand-in draws no model.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;

public class HumanoidModel<T> {
	public final ModelPart rightArm = new ModelPart();
	public final ModelPart leftArm = new ModelPart();
}
