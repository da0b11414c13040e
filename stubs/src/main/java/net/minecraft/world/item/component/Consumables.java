// Stand-in for Minecraft's Consumables: the preset consumables.
package net.minecraft.world.item.component;

public final class Consumables {
	private Consumables() {}

	/** Eating: 1.6 seconds unless changed. */
	public static Consumable.Builder defaultFood() {
		return Consumable.builder();
	}
}
