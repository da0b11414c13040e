// Stand-in for the client's GUI state (Minecraft.gui): the open screen, the toasts and the HUD's hide toggle.
package net.minecraft.client.gui;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;

import org.jspecify.annotations.Nullable;

public class Gui {
	public final Hud hud = new Hud();
	private final ToastManager toastManager = new ToastManager();
	private @Nullable Screen screen;

	public @Nullable Screen screen() {
		return screen;
	}

	/** Closes the open screen ({@code removed}) and opens the new one at the window's size. */
	public void setScreen(@Nullable Screen next) {
		Screen old = screen;
		screen = next;
		if (old != null) {
			old.removed();
		}
		if (next != null) {
			KeyMapping.releaseAll();
			next.init(Minecraft.getInstance().getWindow().getGuiScaledWidth(),
					Minecraft.getInstance().getWindow().getGuiScaledHeight());
		}
	}

	public ToastManager toastManager() {
		return toastManager;
	}

	/** F1: hides the HUD. */
	public static class Hud {
		private boolean hidden;

		public boolean isHidden() {
			return hidden;
		}

		public void toggle() {
			hidden = !hidden;
		}
	}
}
