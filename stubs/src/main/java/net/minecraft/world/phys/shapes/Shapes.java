// Stand-in for Minecraft's Shapes: box, union and the four horizontal turns of a shape.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;

public final class Shapes {
	private static final VoxelShape EMPTY = new VoxelShape(List.of());
	private static final VoxelShape BLOCK = box(0, 0, 0, 1, 1, 1);

	private Shapes() {}

	public static VoxelShape empty() {
		return EMPTY;
	}

	public static VoxelShape block() {
		return BLOCK;
	}

	public static VoxelShape box(double x0, double y0, double z0, double x1, double y1, double z1) {
		return new VoxelShape(List.of(new double[] {x0, y0, z0, x1, y1, z1}));
	}

	public static VoxelShape or(VoxelShape first, VoxelShape... others) {
		List<double[]> boxes = new ArrayList<>(first.boxes);
		for (VoxelShape s : others) {
			boxes.addAll(s.boxes);
		}
		return new VoxelShape(boxes);
	}

	/** A shape authored facing north, turned about the block's centre to face each horizontal direction. */
	public static Map<Direction, VoxelShape> rotateHorizontal(VoxelShape north) {
		Map<Direction, VoxelShape> out = new EnumMap<>(Direction.class);
		Direction facing = Direction.NORTH;
		VoxelShape shape = north;
		for (int i = 0; i < 4; i++) {
			out.put(facing, shape);
			List<double[]> turned = new ArrayList<>();
			for (double[] b : shape.boxes) {
				// A quarter turn clockwise seen from above: (x, z) -> (1 - z, x).
				turned.add(new double[] {1 - b[5], b[1], b[0], 1 - b[2], b[4], b[3]});
			}
			shape = new VoxelShape(turned);
			facing = facing.getClockWise();
		}
		return out;
	}
}
