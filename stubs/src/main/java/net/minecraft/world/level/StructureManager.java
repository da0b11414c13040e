// Stand-in for Minecraft's StructureManager: the structures of a level. Nothing generates them; a test adds a start
// under its tags, and lookups find the start with a piece whose box holds the position.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {
	private record Tagged(Set<TagKey<Structure>> tags, StructureStart start) {
	}

	private final List<Tagged> starts = new ArrayList<>();

	public void addStart(Set<TagKey<Structure>> tags, StructureStart start) {
		starts.add(new Tagged(Set.copyOf(tags), start));
	}

	public StructureStart getStructureWithPieceAt(BlockPos pos, TagKey<Structure> tag) {
		for (Tagged t : starts) {
			if (t.tags().contains(tag)) {
				for (StructurePiece piece : t.start().getPieces()) {
					if (piece.getBoundingBox().isInside(pos)) {
						return t.start();
					}
				}
			}
		}
		return StructureStart.INVALID_START;
	}
}
