// Stand-in for Minecraft's DamageSource: what hurt an entity (the stand-in deals no damage itself).
package net.minecraft.world.damagesource;

public class DamageSource {
}
