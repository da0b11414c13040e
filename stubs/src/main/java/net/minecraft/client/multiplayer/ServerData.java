// Stand-in for Minecraft's ServerData: the multiplayer server the client is on (never set in single-player).
package net.minecraft.client.multiplayer;

public class ServerData {
	public String ip = "";
}
