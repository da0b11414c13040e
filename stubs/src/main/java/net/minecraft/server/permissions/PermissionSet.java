// Stand-in for Minecraft's PermissionSet: what a player may do, from its operator level (0 for a plain player).
package net.minecraft.server.permissions;

public record PermissionSet(int level) {
	public boolean hasPermission(Permission permission) {
		return level >= permission.level();
	}
}
