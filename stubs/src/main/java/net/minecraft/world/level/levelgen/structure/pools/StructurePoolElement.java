// Stand-in for Minecraft's StructurePoolElement: one piece a template pool can pick.
package net.minecraft.world.level.levelgen.structure.pools;

public abstract class StructurePoolElement {
}
