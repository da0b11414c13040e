// Stand-in for Fabric's PoiHelper: registers a point-of-interest type matching every state of the given blocks.
package net.fabricmc.fabric.api.object.builder.v1.world.poi;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class PoiHelper {
	private PoiHelper() {}

	public static Holder.Reference<PoiType> register(Identifier id, int ticketCount, int searchDistance, Block... blocks) {
		Set<BlockState> states = new HashSet<>();
		for (Block b : blocks) {
			states.addAll(b.getStateDefinition().getPossibleStates());
		}
		Registry.register(BuiltInRegistries.POINT_OF_INTEREST_TYPE, id, new PoiType(Set.copyOf(states), ticketCount, searchDistance));
		return BuiltInRegistries.POINT_OF_INTEREST_TYPE.get(ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE, id)).orElseThrow();
	}
}
