// Stand-in for Minecraft's Component: chat text; a translatable one reads its string from Language (key and arguments when absent).
package net.minecraft.network.chat;

import net.minecraft.util.FormattedCharSequence;

public interface Component {
	String getString();

	/** A mutable copy with the same contents, style and siblings. */
	MutableComponent copy();

	/** The text as one line ready to draw. */
	default FormattedCharSequence getVisualOrderText() {
		return new FormattedCharSequence(getString());
	}

	static MutableComponent translatable(String key, Object... args) {
		return new MutableComponent(null, key, args);
	}

	static MutableComponent empty() {
		return literal("");
	}

	static MutableComponent literal(String text) {
		return new MutableComponent(text, null, new Object[0]);
	}
}
