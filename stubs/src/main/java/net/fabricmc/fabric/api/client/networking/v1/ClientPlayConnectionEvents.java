// Stand-in for Fabric's ClientPlayConnectionEvents: fired when the client joins a server and when it leaves.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;

/**
 * Fabric's class also has an INIT event, fired before JOIN; this stub has none.
 */
public final class ClientPlayConnectionEvents {
	public static final Event<Join> JOIN = new Event<>(ls -> (h, sender, c) -> ls.forEach(l -> l.onPlayReady(h, sender, c)));
	public static final Event<Disconnect> DISCONNECT = new Event<>(ls -> (h, c) -> ls.forEach(l -> l.onPlayDisconnect(h, c)));

	private ClientPlayConnectionEvents() {}

	@FunctionalInterface
	public interface Join {
		void onPlayReady(ClientPacketListener handler, PacketSender sender, Minecraft client);
	}

	@FunctionalInterface
	public interface Disconnect {
		void onPlayDisconnect(ClientPacketListener handler, Minecraft client);
	}
}
