// Stand-in for Minecraft's Level: block states in a map, neighbour shape updates, redstone signals as a set of
// powered positions; sounds and particles are not played.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

public abstract class Level implements LevelReader, ScheduledTickAccess {
	public final RandomSource random = RandomSource.create();
	private final boolean clientSide;
	private final Map<BlockPos, BlockState> blocks = new HashMap<>();
	private final Set<BlockPos> signals = new HashSet<>();

	protected Level(boolean clientSide) {
		this.clientSide = clientSide;
	}

	public boolean isClientSide() {
		return clientSide;
	}

	@Override
	public BlockState getBlockState(BlockPos pos) {
		return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
	}

	/** Sets the state, lets the six neighbours update their shapes, and with UPDATE_NEIGHBORS tells them of the change. */
	public boolean setBlock(BlockPos pos, BlockState state, int flags) {
		BlockState old = getBlockState(pos);
		if (old == state) {
			return false;
		}
		if (state.is(Blocks.AIR)) {
			blocks.remove(pos);
		} else {
			blocks.put(pos, state);
		}
		for (Direction d : Direction.values()) {
			BlockPos n = pos.relative(d);
			BlockState ns = getBlockState(n);
			BlockState shaped = ns.updateShape(this, this, n, d.getOpposite(), pos, state, random);
			if (shaped != ns) {
				blocks.put(n, shaped);
			}
		}
		if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
			for (Direction d : Direction.values()) {
				BlockPos n = pos.relative(d);
				getBlockState(n).handleNeighborChanged(this, n, state.getBlock(), false);
			}
		}
		return true;
	}

	/** Whether a neighbour of {@code pos} gives a redstone signal. */
	public boolean hasNeighborSignal(BlockPos pos) {
		for (Direction d : Direction.values()) {
			if (signals.contains(pos.relative(d))) {
				return true;
			}
		}
		return false;
	}

	/** Turns the redstone signal at {@code pos} on or off (a lever there) and tells the neighbours. */
	public void setSignal(BlockPos pos, boolean on) {
		if (on ? signals.add(pos) : signals.remove(pos)) {
			for (Direction d : Direction.values()) {
				BlockPos n = pos.relative(d);
				getBlockState(n).handleNeighborChanged(this, n, getBlockState(pos).getBlock(), false);
			}
		}
	}

	public void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
	}

	public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
	}
}
