package com.example;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ExtraCodecs;

/**
 * Registers the mod's item data components. Calling register() loads the class and runs the
 * registration.
 */
public final class ModComponents {
	/** Positive ticket count stored on an item. */
	public static final DataComponentType<Integer> TICKET_AMOUNT = Registry.register(
			BuiltInRegistries.DATA_COMPONENT_TYPE,
			Identifier.fromNamespaceAndPath("minigamesarcade", "ticket_amount"),
			DataComponentType.<Integer>builder()
					.persistent(ExtraCodecs.POSITIVE_INT)
					.networkSynchronized(ByteBufCodecs.VAR_INT)
					.build());

	/**
	 * Only static members are used; this class is never instantiated.
	 */
	private ModComponents() {}

	/** Calling this loads the class, which runs the registration. */
	public static void register() {}
}
