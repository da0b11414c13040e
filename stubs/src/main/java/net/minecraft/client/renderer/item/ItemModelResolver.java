// Stand-in for Minecraft's ItemModelResolver: fills a render state with the item to draw (models are not resolved).
package net.minecraft.client.renderer.item;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

public class ItemModelResolver {
	public void updateForTopItem(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context,
			@Nullable Level level, @Nullable LivingEntity owner, int seed) {
		state.clear();
		if (!stack.isEmpty()) {
			state.stack = stack.copy();
			state.displayContext = context;
		}
	}
}
