// Stand-in for Minecraft's FormattedCharSequence: a line of text ready to draw (plain characters, no styles).
package net.minecraft.util;

public record FormattedCharSequence(String text) {
}
