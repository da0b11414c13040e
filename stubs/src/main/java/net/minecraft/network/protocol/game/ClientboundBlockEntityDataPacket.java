// Stand-in for Minecraft's ClientboundBlockEntityDataPacket: a block entity's update tag on its way to the client.
package net.minecraft.network.protocol.game;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class ClientboundBlockEntityDataPacket implements Packet<ClientGamePacketListener> {
	private final BlockEntityType<?> type;
	private final CompoundTag tag;

	private ClientboundBlockEntityDataPacket(BlockEntityType<?> type, CompoundTag tag) {
		this.type = type;
		this.tag = tag;
	}

	/** Takes the block entity's update tag now. */
	public static ClientboundBlockEntityDataPacket create(BlockEntity be) {
		RegistryAccess registries = be.getLevel() != null ? be.getLevel().registryAccess() : new RegistryAccess();
		return new ClientboundBlockEntityDataPacket(be.getType(), be.getUpdateTag(registries));
	}

	public BlockEntityType<?> getType() {
		return type;
	}

	public CompoundTag getTag() {
		return tag;
	}
}
