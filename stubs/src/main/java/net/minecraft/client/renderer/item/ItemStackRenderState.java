// Stand-in for Minecraft's ItemStackRenderState: the item to draw and how; submitting records it, no model is drawn.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

public class ItemStackRenderState {
	ItemStack stack = ItemStack.EMPTY;
	ItemDisplayContext displayContext = ItemDisplayContext.NONE;

	public void clear() {
		stack = ItemStack.EMPTY;
		displayContext = ItemDisplayContext.NONE;
	}

	public boolean isEmpty() {
		return stack.isEmpty();
	}

	/** The model's bounds in its own unit space: a full cube for a block item, else a flat 1/16-thick sprite. */
	public AABB getModelBoundingBox() {
		if (isEmpty()) {
			return new AABB(0, 0, 0, 0, 0, 0);
		}
		return stack.getItem() instanceof BlockItem ? new AABB(0, 0, 0, 1, 1, 1) : new AABB(0, 0, 7.5 / 16, 1, 1, 8.5 / 16);
	}

	public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, int overlay, int outlineColor) {
		if (!isEmpty()) {
			collector.submitItem(poseStack, stack, displayContext, light);
		}
	}
}
