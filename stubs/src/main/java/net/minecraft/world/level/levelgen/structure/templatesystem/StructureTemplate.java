// Stand-in for Minecraft's StructureTemplate: only its block entry (no templates are loaded or placed).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

public class StructureTemplate {
	/** One block of a template: position, state and block-entity data. */
	public record StructureBlockInfo(BlockPos pos, BlockState state, @Nullable CompoundTag nbt) {
	}
}
