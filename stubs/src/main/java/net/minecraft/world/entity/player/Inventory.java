// Stand-in for Minecraft's Inventory: 36 slots; adding fills matching stacks first, then empty slots.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class Inventory {
	public static final int SIZE = 36;

	private final List<ItemStack> items = new ArrayList<>();

	public Inventory() {
		for (int i = 0; i < SIZE; i++) {
			items.add(ItemStack.EMPTY);
		}
	}

	public int getContainerSize() {
		return SIZE;
	}

	public ItemStack getItem(int slot) {
		return items.get(slot);
	}

	public void setItem(int slot, ItemStack stack) {
		items.set(slot, stack);
	}

	/** Adds as much of the stack as fits, leaving the rest in it; true when all of it went in. */
	public boolean add(ItemStack stack) {
		for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
			for (int i = 0; i < SIZE && !stack.isEmpty(); i++) {
				ItemStack slot = items.get(i);
				if (pass == 0 && !slot.isEmpty() && slot.getItem() == stack.getItem()) {
					int moved = Math.min(stack.getCount(), stack.getItem().getDefaultMaxStackSize() - slot.getCount());
					slot.grow(moved);
					stack.shrink(moved);
				} else if (pass == 1 && slot.isEmpty()) {
					int moved = Math.min(stack.getCount(), stack.getItem().getDefaultMaxStackSize());
					items.set(i, stack.copyWithCount(moved));
					stack.shrink(moved);
				}
			}
		}
		return stack.isEmpty();
	}
}
