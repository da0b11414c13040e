// Stand-in for Minecraft's PauseScreen: the game menu Escape opens in the world (no buttons in the stand-in).
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
	public PauseScreen(boolean showPauseMenu) {
		super(Component.translatable("menu.game"));
	}
}
