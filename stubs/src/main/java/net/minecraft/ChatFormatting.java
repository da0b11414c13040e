// Stand-in for Minecraft's ChatFormatting: the colours and styles the mod applies.
package net.minecraft;

public enum ChatFormatting {
	AQUA, BLUE, DARK_AQUA, GRAY, DARK_GRAY, GOLD, GREEN, LIGHT_PURPLE, RED, WHITE, YELLOW, BOLD, ITALIC
}
