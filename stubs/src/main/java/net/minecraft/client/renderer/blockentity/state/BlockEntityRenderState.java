// Stand-in for Minecraft's BlockEntityRenderState: what every block-entity render state holds.
package net.minecraft.client.renderer.blockentity.state;

import net.minecraft.core.BlockPos;

public class BlockEntityRenderState {
	public BlockPos blockPos = new BlockPos(0, 0, 0);
	public int lightCoords;
}
