// Stand-in for Minecraft's StructureProcessor: changes each block of a template as it is placed.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;

import org.jspecify.annotations.Nullable;

public interface StructureProcessor {
	MapCodec<? extends StructureProcessor> codec();

	/** The block to place instead of {@code info}, or null for none; by default the block as it is. */
	default StructureTemplate.@Nullable StructureBlockInfo processBlock(LevelReader level, BlockPos targetPosition,
			BlockPos referencePos, BlockPos templateRelativePos, StructureTemplate.StructureBlockInfo info,
			StructurePlaceSettings settings) {
		return info;
	}
}
