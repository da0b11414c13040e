// Stand-in for Minecraft's ToastManager: keeps every toast shown, in order (they are not drawn).
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

public class ToastManager {
	private final List<SystemToast> shown = new ArrayList<>();

	public void addToast(SystemToast toast) {
		shown.add(toast);
	}

	public List<SystemToast> shown() {
		return shown;
	}
}
