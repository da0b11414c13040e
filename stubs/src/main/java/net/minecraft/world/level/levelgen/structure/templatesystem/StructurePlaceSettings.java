// Stand-in for Minecraft's StructurePlaceSettings: how a template is placed (rotation, mirror, processors); empty here.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructurePlaceSettings {
}
