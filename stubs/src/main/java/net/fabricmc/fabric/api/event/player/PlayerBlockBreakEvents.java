// Stand-in for Fabric's PlayerBlockBreakEvents: fired by the host after a player has broken a block.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Only AFTER is given here; Fabric's class also has BEFORE and CANCELED events.
 */
public final class PlayerBlockBreakEvents {
	public static final Event<After> AFTER =
			new Event<>(ls -> (level, p, pos, state, be) -> ls.forEach(l -> l.afterBlockBreak(level, p, pos, state, be)));

	private PlayerBlockBreakEvents() {}

	@FunctionalInterface
	public interface After {
		void afterBlockBreak(Level level, Player player, BlockPos pos, BlockState state, @Nullable BlockEntity blockEntity);
	}
}
