// Stand-in for Minecraft's SoundEvents: the vanilla sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public final class SoundEvents {
	public static final SoundEvent COMPARATOR_CLICK = SoundEvent.createVariableRangeEvent(Identifier.parse("block.comparator.click"));

	private SoundEvents() {}
}
