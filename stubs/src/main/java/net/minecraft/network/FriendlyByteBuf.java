// Stand-in for Minecraft's FriendlyByteBuf: a netty buffer wrapper with the game's extra writers.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.WrappedByteBuf;

import net.minecraft.core.BlockPos;

public class FriendlyByteBuf extends WrappedByteBuf {
	public FriendlyByteBuf(ByteBuf source) {
		super(source);
	}

	public FriendlyByteBuf writeBlockPos(BlockPos pos) {
		BlockPos.STREAM_CODEC.encode(this, pos);
		return this;
	}

	public BlockPos readBlockPos() {
		return BlockPos.STREAM_CODEC.decode(this);
	}
}
