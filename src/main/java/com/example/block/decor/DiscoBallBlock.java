package com.example.block.decor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Hanging mirror ball. Its effects are purely client-side particles: end-rod
 * streaks thrown outward from the ball, and now and then a coloured speck of
 * light somewhere in the space around and below it.
 */
public class DiscoBallBlock extends ShapedDecorBlock {
	/** Speck colours: white, pink, cyan, gold, violet, mint. */
	private static final int[] SPECKS = {
			0xFFFFFF, 0xFF3EC8, 0x3EF0FF, 0xFFE14A, 0x9B5CFF, 0x5CFF7A
	};

	public DiscoBallBlock(final BlockBehaviour.Properties properties) {
		super(properties, Block.box(3.0, 0.0, 3.0, 13.0, 16.0, 13.0));
	}

	@Override
	public void animateTick(final BlockState state, final Level level, final BlockPos pos, final RandomSource random) {
		final double cx = pos.getX() + 0.5;
		// Emitter sits 5/16 of a block above the block's base, e.g. a ball at y=64 emits from
		// y=64.3125.
		final double cy = pos.getY() + 5.0 / 16.0;
		final double cz = pos.getZ() + 0.5;

		// Two streaks off the mirror facets, heading outward and slightly down.
		for (int i = 0; i < 2; i++) {
			final double a = random.nextDouble() * Math.PI * 2.0;
			// Always downward: dy ranges from -0.15 to just under -0.5.
			final double dy = -0.15 - random.nextDouble() * 0.35;
			final double dx = Math.cos(a);
			final double dz = Math.sin(a);
			// Streak speed is 0.12 to 0.24. The start point is pushed 0.35 out from the centre
			// along the same heading, so the streak leaves the ball's surface.
			final double sp = 0.12 + random.nextDouble() * 0.12;
			level.addParticle(ParticleTypes.END_ROD,
					cx + dx * 0.35, cy + dy * 0.3, cz + dz * 0.35,
					dx * sp, dy * sp, dz * sp);
		}

		// Half the time, a still coloured speck in a ring around and below the ball.
		if (random.nextInt(2) == 0) {
			final double a = random.nextDouble() * Math.PI * 2.0;
			// Ring radius is 1.5 to 5.0 blocks. The speck sits 0.5 to 3.5 blocks below the
			// emitter.
			final double r = 1.5 + random.nextDouble() * 3.5;
			final double y = cy - 0.5 - random.nextDouble() * 3.0;
			final int col = SPECKS[random.nextInt(SPECKS.length)];
			level.addParticle(new DustParticleOptions(col, 0.7f),
					cx + Math.cos(a) * r, y, cz + Math.sin(a) * r, 0.0, 0.0, 0.0);
		}
	}
}
