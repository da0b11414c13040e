// Stand-in for Minecraft's Abilities: what the game mode lets a player do.
package net.minecraft.world.entity.player;

public class Abilities {
	/** Creative: blocks break at once and items are not used up. */
	public boolean instabuild;
	public boolean mayBuild = true;
}
