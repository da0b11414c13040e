// Stand-in for Minecraft's ParticleTypes: the vanilla particles the mod spawns.
package net.minecraft.core.particles;

import net.minecraft.resources.Identifier;

public final class ParticleTypes {
	/**
	 * Unlike Minecraft's, these types go into no registry and carry no override-limiter flag; each
	 * is just a record of its id.
	 */
	public static final SimpleParticleType CRIT = new SimpleParticleType(Identifier.withDefaultNamespace("crit"));
	public static final SimpleParticleType END_ROD = new SimpleParticleType(Identifier.withDefaultNamespace("end_rod"));
	public static final SimpleParticleType FIREWORK = new SimpleParticleType(Identifier.withDefaultNamespace("firework"));
	public static final SimpleParticleType FLAME = new SimpleParticleType(Identifier.withDefaultNamespace("flame"));
	public static final SimpleParticleType HAPPY_VILLAGER = new SimpleParticleType(Identifier.withDefaultNamespace("happy_villager"));
	public static final SimpleParticleType ITEM_SLIME = new SimpleParticleType(Identifier.withDefaultNamespace("item_slime"));
	public static final SimpleParticleType NOTE = new SimpleParticleType(Identifier.withDefaultNamespace("note"));
	public static final SimpleParticleType POOF = new SimpleParticleType(Identifier.withDefaultNamespace("poof"));
	public static final SimpleParticleType SMOKE = new SimpleParticleType(Identifier.withDefaultNamespace("smoke"));
	public static final SimpleParticleType TOTEM_OF_UNDYING = new SimpleParticleType(Identifier.withDefaultNamespace("totem_of_undying"));

	private ParticleTypes() {}
}
