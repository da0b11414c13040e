// Stand-in for Minecraft's BlockPlaceContext: a placement against a clicked face, by a player facing one way.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class BlockPlaceContext {
	private final Level level;
	private final BlockHitResult hit;
	private final Direction horizontalDirection;
	private final boolean secondaryUseActive;

	/** {@code horizontalDirection} is where the player looks; {@code secondaryUseActive} whether they sneak. */
	public BlockPlaceContext(Level level, BlockHitResult hit, Direction horizontalDirection, boolean secondaryUseActive) {
		this.level = level;
		this.hit = hit;
		this.horizontalDirection = horizontalDirection;
		this.secondaryUseActive = secondaryUseActive;
	}

	public Level getLevel() {
		return level;
	}

	/** The position the block goes to: next to the clicked block, on the clicked face. */
	public BlockPos getClickedPos() {
		return hit.getBlockPos().relative(hit.getDirection());
	}

	public Direction getClickedFace() {
		return hit.getDirection();
	}

	public Direction getHorizontalDirection() {
		return horizontalDirection;
	}

	public boolean isSecondaryUseActive() {
		return secondaryUseActive;
	}
}
