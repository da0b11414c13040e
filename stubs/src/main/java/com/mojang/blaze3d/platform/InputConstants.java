// Stand-in for Blaze3D's InputConstants: key codes (GLFW's), input kinds and key polling on the stand-in window.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;

public final class InputConstants {
	public static final int KEY_1 = GLFW.GLFW_KEY_1;
	public static final int KEY_7 = GLFW.GLFW_KEY_7;
	public static final int KEY_W = GLFW.GLFW_KEY_W;
	public static final int KEY_SPACE = GLFW.GLFW_KEY_SPACE;
	public static final int KEY_LEFT = GLFW.GLFW_KEY_LEFT;
	public static final int KEY_RIGHT = GLFW.GLFW_KEY_RIGHT;
	public static final int KEY_UP = GLFW.GLFW_KEY_UP;
	public static final int KEY_DOWN = GLFW.GLFW_KEY_DOWN;
	public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_UNKNOWN);

	private InputConstants() {}

	public static boolean isKeyDown(Window window, int key) {
		return window.isKeyDown(key);
	}

	public enum Type {
		KEYSYM, MOUSE;

		public Key getOrCreate(int value) {
			return new Key(this, value);
		}
	}

	/** A key or mouse button. */
	public record Key(Type type, int value) {
		public int getValue() {
			return value;
		}
	}
}
