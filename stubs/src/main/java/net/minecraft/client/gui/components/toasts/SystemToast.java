// Stand-in for Minecraft's SystemToast: a titled message in the corner, grouped by id.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

public record SystemToast(SystemToastId id, Component title, Component message) {
	public static void add(ToastManager manager, SystemToastId id, Component title, Component message) {
		manager.addToast(new SystemToast(id, title, message));
	}

	public static final class SystemToastId {
	}
}
