// Stand-in for Minecraft's MutableComponent: a translatable text with its arguments and styles.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.ChatFormatting;

public final class MutableComponent implements Component {
	private final String key;
	private final Object[] args;
	private final List<ChatFormatting> styles = new ArrayList<>();

	MutableComponent(String key, Object[] args) {
		this.key = key;
		this.args = args;
	}

	public MutableComponent withStyle(ChatFormatting... formats) {
		styles.addAll(Arrays.asList(formats));
		return this;
	}

	@Override
	public String getString() {
		if (args.length == 0) {
			return key;
		}
		StringBuilder sb = new StringBuilder(key);
		for (Object a : args) {
			sb.append(' ').append(a instanceof Component c ? c.getString() : String.valueOf(a));
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return getString();
	}
}
