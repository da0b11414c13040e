// Stand-in for Blaze3D's VertexConsumer: takes vertices one by one, each with its colour, UV and light.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
	/** Starts a vertex at (x, y, z) as the pose places it. */
	VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z);

	VertexConsumer setColor(int argb);

	VertexConsumer setUv(float u, float v);

	VertexConsumer setLight(int light);
}
