// Stand-in for Minecraft's EntityDataSerializers: the kinds of synced values the mod's entities use.
package net.minecraft.network.syncher;

import net.minecraft.core.BlockPos;

import org.joml.Vector3fc;

public final class EntityDataSerializers {
	/**
	 * Empty markers with no codec; Minecraft's serializers encode values for sending.
	 */
	public static final EntityDataSerializer<Integer> INT = new EntityDataSerializer<>() {};
	public static final EntityDataSerializer<Long> LONG = new EntityDataSerializer<>() {};
	public static final EntityDataSerializer<Float> FLOAT = new EntityDataSerializer<>() {};
	public static final EntityDataSerializer<Boolean> BOOLEAN = new EntityDataSerializer<>() {};
	public static final EntityDataSerializer<BlockPos> BLOCK_POS = new EntityDataSerializer<>() {};
	public static final EntityDataSerializer<Vector3fc> VECTOR3 = new EntityDataSerializer<>() {};

	private EntityDataSerializers() {}
}
