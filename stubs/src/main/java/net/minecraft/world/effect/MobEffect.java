// Stand-in for Minecraft's MobEffect: a status effect kind (no attributes, no ticking effect).
package net.minecraft.world.effect;

public class MobEffect {
}
