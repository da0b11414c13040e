// Stand-in for Minecraft's PreparableReloadListener: something that reloads from the resources; the stand-in
// reloads in one step on the calling thread.
package net.minecraft.server.packs.resources;

import java.util.HashMap;
import java.util.Map;

public interface PreparableReloadListener {
	/**
	 * Runs at once here; Minecraft's reload returns a future.
	 */
	void reload(SharedState state);

	/** What a reload shares with every listener: the resource manager and keyed values. */
	final class SharedState {
		private final ResourceManager resourceManager;
		private final Map<StateKey<?>, Object> values = new HashMap<>();

		public SharedState(ResourceManager resourceManager) {
			this.resourceManager = resourceManager;
		}

		public ResourceManager resourceManager() {
			return resourceManager;
		}

		public <T> void set(StateKey<T> key, T value) {
			values.put(key, value);
		}

		@SuppressWarnings("unchecked")
		public <T> T get(StateKey<T> key) {
			return (T) values.get(key);
		}
	}

	/** A key for a value in the shared state. */
	final class StateKey<T> {
	}
}
