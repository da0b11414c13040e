// Stand-in for Minecraft's DataComponents: the vanilla item components the mod reads or sets.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.decoration.painting.PaintingVariant;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.UseEffects;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.saveddata.maps.MapId;

public final class DataComponents {
	public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data",
			DataComponentType.<CustomData>builder().persistent(CustomData.CODEC).networkSynchronized(CustomData.STREAM_CODEC));
	/** A filled map's number, saved and sent as an int. */
	public static final DataComponentType<MapId> MAP_ID = register("map_id", DataComponentType.<MapId>builder()
			.persistent(Codec.of(id -> DataResult.success(id.id()), tree -> tree instanceof Number n
					? DataResult.success(new MapId(n.intValue())) : DataResult.error(() -> "Not a map id: " + tree)))
			.networkSynchronized(StreamCodec.of((buf, id) -> ByteBufCodecs.VAR_INT.encode(buf, id.id()),
					buf -> new MapId(ByteBufCodecs.VAR_INT.decode(buf)))));
	// The next ones are only set as items' defaults (or on creative-tab stacks): neither saved nor sent here.
	public static final DataComponentType<Equippable> EQUIPPABLE = register("equippable", DataComponentType.builder());
	public static final DataComponentType<UseEffects> USE_EFFECTS = register("use_effects", DataComponentType.builder());
	/**
	 * Minecraft registers this component under the id painting/variant and gives it a codec; this
	 * stub uses painting_variant and none.
	 */
	public static final DataComponentType<Holder<PaintingVariant>> PAINTING_VARIANT = register("painting_variant",
			DataComponentType.builder());

	private DataComponents() {}

	private static <T> DataComponentType<T> register(String name, DataComponentType.Builder<T> builder) {
		return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, Identifier.withDefaultNamespace(name), builder.build());
	}
}
