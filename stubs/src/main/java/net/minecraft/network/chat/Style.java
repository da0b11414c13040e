// Stand-in for Minecraft's Style: colour, bold/italic/underlined and the click and hover events of a text.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import org.jspecify.annotations.Nullable;

public record Style(@Nullable ChatFormatting color, boolean bold, boolean italic, boolean underlined,
		@Nullable ClickEvent clickEvent, @Nullable HoverEvent hoverEvent) {
	public static final Style EMPTY = new Style(null, false, false, false, null, null);

	public Style withColor(ChatFormatting color) {
		return new Style(color, bold, italic, underlined, clickEvent, hoverEvent);
	}

	public Style withBold(boolean bold) {
		return new Style(color, bold, italic, underlined, clickEvent, hoverEvent);
	}

	public Style withUnderlined(boolean underlined) {
		return new Style(color, bold, italic, underlined, clickEvent, hoverEvent);
	}

	public Style withClickEvent(ClickEvent event) {
		return new Style(color, bold, italic, underlined, event, hoverEvent);
	}

	public Style withHoverEvent(HoverEvent event) {
		return new Style(color, bold, italic, underlined, clickEvent, event);
	}

	/** This style with a formatting code applied: a colour replaces the colour, BOLD/ITALIC switch those on. */
	public Style applyFormat(ChatFormatting format) {
		return switch (format) {
			case BOLD -> withBold(true);
			case ITALIC -> new Style(color, bold, true, underlined, clickEvent, hoverEvent);
			default -> withColor(format);
		};
	}
}
