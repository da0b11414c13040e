// Stand-in for Fabric's ClientLevelEvents: fired when the client's level is replaced.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

public final class ClientLevelEvents {
	public static final Event<AfterLevelChange> AFTER_CLIENT_LEVEL_CHANGE =
			new Event<>(ls -> (c, level) -> ls.forEach(l -> l.afterLevelChange(c, level)));

	private ClientLevelEvents() {}

	@FunctionalInterface
	public interface AfterLevelChange {
		void afterLevelChange(Minecraft client, ClientLevel level);
	}
}
