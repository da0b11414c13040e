// Stand-in for Minecraft's StructureTemplatePool: weighted pool pieces, kept both as (element, weight) pairs and
// expanded into a list holding each element once per unit of weight (what placement would draw from).
package net.minecraft.world.level.levelgen.structure.pools;

import com.mojang.datafixers.util.Pair;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

public class StructureTemplatePool {
	private final ObjectArrayList<StructurePoolElement> templates = new ObjectArrayList<>();
	private List<Pair<StructurePoolElement, Integer>> rawTemplates;

	public StructureTemplatePool(List<Pair<StructurePoolElement, Integer>> rawTemplates) {
		this.rawTemplates = List.copyOf(rawTemplates);
		for (Pair<StructurePoolElement, Integer> p : rawTemplates) {
			for (int i = 0; i < p.getSecond(); i++) {
				templates.add(p.getFirst());
			}
		}
	}

	public List<Pair<StructurePoolElement, Integer>> getTemplates() {
		return rawTemplates;
	}
}
