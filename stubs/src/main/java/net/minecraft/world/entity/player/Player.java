// Stand-in for Minecraft's Player: a named entity with an inventory; keeps the overlay (action bar) messages it is sent.
package net.minecraft.world.entity.player;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public abstract class Player extends Entity {
	private final String name;
	private final Inventory inventory = new Inventory();
	private final List<Component> overlayMessages = new ArrayList<>();

	protected Player(Level level, String name) {
		super(level, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
		this.name = name;
	}

	public Inventory getInventory() {
		return inventory;
	}

	public void sendOverlayMessage(Component message) {
		overlayMessages.add(message);
	}

	public List<Component> overlayMessages() {
		return overlayMessages;
	}
}
