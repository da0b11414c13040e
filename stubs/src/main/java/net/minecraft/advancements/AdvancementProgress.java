// Stand-in for Minecraft's AdvancementProgress: the criteria one player has completed of one advancement.
package net.minecraft.advancements;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class AdvancementProgress {
	private final List<List<String>> requirements;
	private final Set<String> completed = new LinkedHashSet<>();

	public AdvancementProgress(Advancement advancement) {
		this.requirements = advancement.requirements();
	}

	/** Completes a criterion of this advancement; false if it has no such criterion or it was done already. */
	public boolean grantProgress(String criterion) {
		return requirements.stream().anyMatch(g -> g.contains(criterion)) && completed.add(criterion);
	}

	/** Done when every requirement group has a completed criterion. */
	public boolean isDone() {
		return requirements.stream().allMatch(g -> g.stream().anyMatch(completed::contains));
	}

	public Iterable<String> getCompletedCriteria() {
		return completed;
	}
}
