// Stand-in for Minecraft's ClickEvent: what clicking a chat text does.
package net.minecraft.network.chat;

public interface ClickEvent {
	/** Runs the command line as the player who clicks. */
	record RunCommand(String command) implements ClickEvent {
	}
}
