// Stand-in for Minecraft's EntityDimensions: an entity's width and height in blocks.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;

public record EntityDimensions(float width, float height) {
	public static EntityDimensions scalable(float width, float height) {
		return new EntityDimensions(width, height);
	}

	/** The box of an entity standing at (x, y, z). */
	public AABB makeBoundingBox(double x, double y, double z) {
		double w = width / 2.0;
		return new AABB(x - w, y, z - w, x + w, y + height, z + w);
	}
}
