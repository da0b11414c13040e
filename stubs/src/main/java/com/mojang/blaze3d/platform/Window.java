// Stand-in for Blaze3D's Window: a fixed GUI-scaled size (scale 1) and the keys the driver holds down.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public final class Window {
	private final int width;
	private final int height;
	private final Set<Integer> keysDown = new HashSet<>();

	public Window(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getGuiScaledWidth() {
		return width;
	}

	public int getGuiScaledHeight() {
		return height;
	}

	public boolean isKeyDown(int key) {
		return keysDown.contains(key);
	}

	/** The driver pressed or released a key. */
	public void setKeyDown(int key, boolean down) {
		if (down) {
			keysDown.add(key);
		} else {
			keysDown.remove(key);
		}
	}
}
