// Stand-in for Fabric's UseBlockCallback: asked before a block is used (on each side); the first result other
// than PASS is taken and the block's own use is skipped.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

@FunctionalInterface
public interface UseBlockCallback {
	Event<UseBlockCallback> EVENT = new Event<>(ls -> (player, level, hand, hit) -> {
		for (UseBlockCallback l : ls) {
			InteractionResult r = l.interact(player, level, hand, hit);
			if (r != InteractionResult.PASS) {
				return r;
			}
		}
		return InteractionResult.PASS;
	});

	InteractionResult interact(Player player, Level level, InteractionHand hand, BlockHitResult hit);
}
