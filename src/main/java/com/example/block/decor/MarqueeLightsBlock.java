package com.example.block.decor;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * A strip of marquee bulbs hung on the wall behind it, facing the player who
 * placed it.
 */
public class MarqueeLightsBlock extends FacingDecorBlock {
	public static final MapCodec<MarqueeLightsBlock> CODEC = simpleCodec(MarqueeLightsBlock::new);

	public MarqueeLightsBlock(final BlockBehaviour.Properties properties) {
		super(properties, Block.box(0.0, 5.0, 13.0, 16.0, 11.0, 16.0));
	}

	@Override
	protected MapCodec<MarqueeLightsBlock> codec() {
		return CODEC;
	}
}
