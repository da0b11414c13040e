// Stand-in for Minecraft's NarrationElementOutput: where a widget tells the narrator what it is (no narrator here).
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {
	void add(Component text);
}
