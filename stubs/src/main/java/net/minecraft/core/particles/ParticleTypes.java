// Stand-in for Minecraft's ParticleTypes: the vanilla particles the mod spawns.
package net.minecraft.core.particles;

public final class ParticleTypes {
	public static final ParticleOptions END_ROD = new ParticleOptions() {};

	private ParticleTypes() {}
}
