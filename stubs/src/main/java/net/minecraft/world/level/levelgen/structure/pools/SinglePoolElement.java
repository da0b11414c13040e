// Stand-in for Minecraft's SinglePoolElement: a pool piece made of one structure template, named by its id.
package net.minecraft.world.level.levelgen.structure.pools;

import net.minecraft.resources.Identifier;

public class SinglePoolElement extends StructurePoolElement {
	private final Identifier template;

	public SinglePoolElement(Identifier template) {
		this.template = template;
	}

	public Identifier getTemplateLocation() {
		return template;
	}

	@Override
	public String toString() {
		return "Single[" + template + "]";
	}
}
