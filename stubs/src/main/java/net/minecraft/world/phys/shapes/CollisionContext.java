// Stand-in for Minecraft's CollisionContext: who asks for a shape; the stand-in's hooks ignore it.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
}
