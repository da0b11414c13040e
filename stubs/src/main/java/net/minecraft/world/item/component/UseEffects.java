// Stand-in for Minecraft's UseEffects: how holding use of an item affects its user (sprint, vibrations, speed).
package net.minecraft.world.item.component;

public record UseEffects(boolean canSprint, boolean interactVibrations, float speedMultiplier) {
}
