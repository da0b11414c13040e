// Stand-in for Minecraft's I18n: a translated, formatted string.
package net.minecraft.client.resources.language;

import net.minecraft.network.chat.Component;

public final class I18n {
	private I18n() {}

	public static String get(String key, Object... args) {
		return Component.translatable(key, args).getString();
	}
}
