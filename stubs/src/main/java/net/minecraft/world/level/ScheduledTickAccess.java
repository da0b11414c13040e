// Stand-in for Minecraft's ScheduledTickAccess: where block ticks would be scheduled; the stand-in schedules none.
package net.minecraft.world.level;

public interface ScheduledTickAccess {
}
