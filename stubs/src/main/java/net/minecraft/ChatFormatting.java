// Stand-in for Minecraft's ChatFormatting: the colours and styles the mod applies.
package net.minecraft;

public enum ChatFormatting {
	AQUA, DARK_AQUA, GRAY, DARK_GRAY, LIGHT_PURPLE, BOLD, ITALIC
}
