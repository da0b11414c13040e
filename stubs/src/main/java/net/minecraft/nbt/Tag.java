// Stand-in for Minecraft's NBT Tag: the stand-in has one kind, CompoundTag; values inside it are plain Java values.
package net.minecraft.nbt;

public interface Tag {
}
