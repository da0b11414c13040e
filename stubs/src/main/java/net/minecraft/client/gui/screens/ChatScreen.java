// Stand-in for Minecraft's ChatScreen: the chat input (only its type is asked for).
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
	public ChatScreen(String initial) {
		super(Component.translatable("chat_screen.title"));
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}
}
