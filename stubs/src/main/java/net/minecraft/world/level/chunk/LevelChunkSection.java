// Stand-in for Minecraft's LevelChunkSection: a 16x16x16 cube of the level's blocks, copied when made; its palette is
// the set of states in it.
package net.minecraft.world.level.chunk;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
	private final BlockState[] states = new BlockState[4096];
	private final Set<BlockState> palette = new HashSet<>();

	public LevelChunkSection(Level level, BlockPos origin) {
		for (int i = 0; i < 4096; i++) {
			BlockState s = level.getBlockState(origin.offset(i & 15, i >> 8, (i >> 4) & 15));
			states[i] = s;
			palette.add(s);
		}
	}

	public BlockState getBlockState(int x, int y, int z) {
		return states[(y << 8) | (z << 4) | x];
	}

	public boolean hasOnlyAir() {
		return palette.stream().allMatch(BlockState::isAir);
	}

	/** Whether any state in the section passes the test. */
	public boolean maybeHas(Predicate<BlockState> test) {
		return palette.stream().anyMatch(test);
	}
}
