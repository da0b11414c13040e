// Stand-in for Minecraft's Inventory: 36 main slots (0-8 the hotbar), 4 armour slots and the offhand (slot 40);
// stacks merge up to their max stack size.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class Inventory {
	public static final int INVENTORY_SIZE = 36;
	public static final int SLOT_OFFHAND = 40;

	private final List<ItemStack> items = new ArrayList<>();
	private int selected;

	public Inventory() {
		for (int i = 0; i <= SLOT_OFFHAND; i++) {
			items.add(ItemStack.EMPTY);
		}
	}

	public int getContainerSize() {
		return items.size();
	}

	public ItemStack getItem(int slot) {
		return items.get(slot);
	}

	public void setItem(int slot, ItemStack stack) {
		items.set(slot, stack);
	}

	public int getSelectedSlot() {
		return selected;
	}

	public void setSelectedSlot(int slot) {
		this.selected = slot;
	}

	/** Nothing to flush: slots are read directly. */
	public void setChanged() {
	}

	/**
	 * Puts {@code stack} into the main slots: first onto stacks of the same item and components, up to the max stack
	 * size, then into empty slots (the selected one first). {@code stack} shrinks by what went in; true when all did.
	 */
	public boolean add(ItemStack stack) {
		for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
			ItemStack in = items.get(i);
			if (!in.isEmpty() && ItemStack.isSameItemSameComponents(in, stack)) {
				int move = Math.min(stack.getCount(), in.getMaxStackSize() - in.getCount());
				if (move > 0) {
					in.grow(move);
					stack.shrink(move);
				}
			}
		}
		for (int n = -1; n < INVENTORY_SIZE && !stack.isEmpty(); n++) {
			int i = n < 0 ? selected : n;
			if (items.get(i).isEmpty()) {
				int move = Math.min(stack.getCount(), stack.getMaxStackSize());
				items.set(i, stack.copyWithCount(move));
				stack.shrink(move);
			}
		}
		return stack.isEmpty();
	}
}
