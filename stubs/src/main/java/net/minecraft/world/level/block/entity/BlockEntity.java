// Stand-in for Minecraft's BlockEntity: data at a block position in a level, saved through ValueOutput/ValueInput over
// a CompoundTag; setChanged updates comparators.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

public abstract class BlockEntity {
	private final BlockEntityType<?> type;
	protected @Nullable Level level;
	protected final BlockPos worldPosition;
	private BlockState blockState;
	protected boolean remove;

	public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		this.type = type;
		this.worldPosition = pos;
		this.blockState = state;
	}

	public BlockEntityType<?> getType() {
		return type;
	}

	public @Nullable Level getLevel() {
		return level;
	}

	public void setLevel(Level level) {
		this.level = level;
	}

	public BlockPos getBlockPos() {
		return worldPosition;
	}

	public BlockState getBlockState() {
		return blockState;
	}

	public void setBlockState(BlockState state) {
		this.blockState = state;
	}

	protected void loadAdditional(ValueInput input) {
	}

	protected void saveAdditional(ValueOutput output) {
	}

	/** Reads what {@link #saveCustomOnly} wrote. */
	public final void loadCustomOnly(ValueInput input) {
		loadAdditional(input);
	}

	/** The block entity's own data, without its id or position. */
	public final CompoundTag saveCustomOnly(HolderLookup.Provider registries) {
		CompoundTag tag = new CompoundTag();
		saveAdditional(new ValueOutput(tag));
		return tag;
	}

	/** What the client's copy is loaded from; empty unless overridden, as in the game. */
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		return new CompoundTag();
	}

	/** The packet that carries {@link #getUpdateTag} to clients; none unless overridden. */
	public @Nullable Packet<ClientGamePacketListener> getUpdatePacket() {
		return null;
	}

	/**
	 * Minecraft also calls level.blockEntityChanged here so the chunk gets saved; this stub only
	 * tells comparators.
	 */
	public void setChanged() {
		if (level != null && !blockState.isAir()) {
			level.updateNeighbourForOutputSignal(worldPosition, blockState.getBlock());
		}
	}

	public boolean isRemoved() {
		return remove;
	}

	public void setRemoved() {
		remove = true;
	}

	public void clearRemoved() {
		remove = false;
	}

	/** Called on the server just before the block at {@code pos} is removed or replaced by another block. */
	public void preRemoveSideEffects(BlockPos pos, BlockState state) {
	}
}
