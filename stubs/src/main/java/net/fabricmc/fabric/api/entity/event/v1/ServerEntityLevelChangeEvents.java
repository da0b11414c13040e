// Stand-in for Fabric's ServerEntityLevelChangeEvents: fired by the host after a player moves to another level.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class ServerEntityLevelChangeEvents {
	public static final Event<AfterPlayerChange> AFTER_PLAYER_CHANGE_LEVEL =
			new Event<>(ls -> (p, from, to) -> ls.forEach(l -> l.afterChangeLevel(p, from, to)));

	private ServerEntityLevelChangeEvents() {}

	@FunctionalInterface
	public interface AfterPlayerChange {
		void afterChangeLevel(ServerPlayer player, ServerLevel origin, ServerLevel destination);
	}
}
