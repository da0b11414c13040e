// Stand-in for Minecraft's EntityDataSerializer: the kind of a synced entity value; the stand-in copies values in memory.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
}
