package com.example.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** The rare golden cabinet: an arcade cabinet whose Block Stacker prizes are doubled. */
public class GoldenCabinetBlock extends ArcadeCabinetBlock {
	public static final MapCodec<GoldenCabinetBlock> CODEC = simpleCodec(GoldenCabinetBlock::new);

	public GoldenCabinetBlock(final BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	protected MapCodec<GoldenCabinetBlock> codec() {
		return CODEC;
	}
}
