// Stand-in for Minecraft's InputWithModifiers: an input event with its modifier bits (GLFW's).
package net.minecraft.client.input;

public interface InputWithModifiers {
	int modifiers();

	default boolean hasShiftDown() {
		return (modifiers() & 1) != 0;
	}
}
