// Stand-in for Minecraft's ModelPart: a model part's rotation angles.
package net.minecraft.client.model.geom;

public final class ModelPart {
	public float xRot;
	public float yRot;
	public float zRot;
}
