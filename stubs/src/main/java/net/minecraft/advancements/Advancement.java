// Stand-in for Minecraft's Advancement: its criteria names and the requirements over them (every group needs one).
package net.minecraft.advancements;

import java.util.List;

public record Advancement(List<List<String>> requirements) {
}
