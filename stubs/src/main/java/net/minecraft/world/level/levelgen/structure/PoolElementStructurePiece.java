// Stand-in for Minecraft's PoolElementStructurePiece: a piece placed from a template pool's element at a position.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;

public class PoolElementStructurePiece extends StructurePiece {
	private final StructurePoolElement element;
	private final BlockPos position;

	public PoolElementStructurePiece(StructurePoolElement element, BlockPos position, BoundingBox box) {
		super(box);
		this.element = element;
		this.position = position;
	}

	public StructurePoolElement getElement() {
		return element;
	}

	public BlockPos getPosition() {
		return position;
	}
}
