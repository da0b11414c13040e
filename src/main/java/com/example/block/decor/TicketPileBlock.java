/*
 * A decor block for a pile of tickets with a fixed two-box shape and no behaviour of its own.
 */
package com.example.block.decor;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.shapes.Shapes;

/**
 * A heap of prize tickets spilling across the floor.
 */
public class TicketPileBlock extends FacingDecorBlock {
	public static final MapCodec<TicketPileBlock> CODEC = simpleCodec(TicketPileBlock::new);

	public TicketPileBlock(final BlockBehaviour.Properties properties) {
		// The first box is a 3-pixel layer covering all but a pixel at each edge, and the second
		// is an 8x8 heap on top of it, 6 pixels tall in all.
		super(properties, Shapes.or(
				// Spread.
				Block.box(1.0, 0.0, 1.0, 15.0, 3.0, 15.0),
				// Heap.
				Block.box(4.0, 3.0, 4.0, 12.0, 6.0, 12.0)));
	}

	@Override
	protected MapCodec<TicketPileBlock> codec() {
		return CODEC;
	}
}
