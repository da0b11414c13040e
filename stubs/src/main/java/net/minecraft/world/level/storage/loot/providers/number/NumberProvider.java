// Stand-in for Minecraft's NumberProvider: a number drawn when a table is rolled.
package net.minecraft.world.level.storage.loot.providers.number;

import net.minecraft.util.RandomSource;

public interface NumberProvider {
	int getInt(RandomSource random);
}
