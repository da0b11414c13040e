// Stand-in for Minecraft's VoxelShape: a union of boxes in block units.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.world.phys.AABB;

public final class VoxelShape {
	/** Each box is {x0, y0, z0, x1, y1, z1}. */
	final List<double[]> boxes;

	VoxelShape(List<double[]> boxes) {
		this.boxes = List.copyOf(boxes);
	}

	public List<AABB> toAabbs() {
		return boxes.stream().map(b -> new AABB(b[0], b[1], b[2], b[3], b[4], b[5])).toList();
	}
}
