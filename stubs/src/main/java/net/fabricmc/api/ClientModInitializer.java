// Stand-in for Fabric's ClientModInitializer: the client entrypoint, called after the main one.
package net.fabricmc.api;

public interface ClientModInitializer {
	void onInitializeClient();
}
