// Stand-in for Minecraft's TradeSet: a data-driven set of villager trades; only its key is used, no trades load.
package net.minecraft.world.item.trading;

public final class TradeSet {
	private TradeSet() {}
}
