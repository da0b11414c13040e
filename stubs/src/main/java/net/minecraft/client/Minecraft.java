// Stand-in for Minecraft's client (Minecraft): the one client instance, its level and player, its texture manager,
// the class path's assets/ as its resources, and a task queue drained each client tick.
package net.minecraft.client;

import java.util.ArrayDeque;
import java.util.Queue;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jspecify.annotations.Nullable;

public class Minecraft {
	private static final Minecraft INSTANCE = new Minecraft();

	public @Nullable ClientLevel level;
	public @Nullable LocalPlayer player;
	private final TextureManager textureManager = new TextureManager();
	private final ResourceManager resourceManager = new ResourceManager("assets");
	private final Queue<Runnable> tasks = new ArrayDeque<>();

	public static Minecraft getInstance() {
		return INSTANCE;
	}

	public TextureManager getTextureManager() {
		return textureManager;
	}

	public ResourceManager getResourceManager() {
		return resourceManager;
	}

	/** Runs the task on the client's next tick. */
	public void execute(Runnable task) {
		tasks.add(task);
	}

	/** One client tick: the queued tasks, incoming payloads among them. */
	public void tick() {
		for (int n = tasks.size(); n > 0; n--) {
			tasks.poll().run();
		}
	}
}
