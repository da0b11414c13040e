// Stand-in for Minecraft's StructureStart: one generated structure as its pieces; INVALID_START has none.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

public class StructureStart {
	public static final StructureStart INVALID_START = new StructureStart(List.of());

	private final List<StructurePiece> pieces;

	public StructureStart(List<StructurePiece> pieces) {
		this.pieces = List.copyOf(pieces);
	}

	public boolean isValid() {
		return !pieces.isEmpty();
	}

	public List<StructurePiece> getPieces() {
		return pieces;
	}
}
