// Stand-in for Minecraft's DataFixTypes: which data fixer upgrades a file; the stand-in runs none.
package net.minecraft.util.datafix;

public enum DataFixTypes {
	SAVED_DATA_SCOREBOARD
}
