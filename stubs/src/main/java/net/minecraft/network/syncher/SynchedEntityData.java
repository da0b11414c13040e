// Stand-in for Minecraft's SynchedEntityData: an entity's defined values by accessor id, with get/set; there is no
// client copy of entities, so nothing is sent.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;

public class SynchedEntityData {
	/** Ids handed out per entity class, counting on from the superclass's ids. */
	private static final Map<Class<?>, Integer> NEXT_ID = new HashMap<>();

	private final Map<Integer, Object> values;

	private SynchedEntityData(Map<Integer, Object> values) {
		this.values = values;
	}

	public static synchronized <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
		int id = NEXT_ID.getOrDefault(owner, -1);
		if (id < 0) {
			id = 0;
			for (Class<?> c = owner.getSuperclass(); c != null; c = c.getSuperclass()) {
				if (NEXT_ID.containsKey(c)) {
					id = NEXT_ID.get(c);
					break;
				}
			}
		}
		NEXT_ID.put(owner, id + 1);
		return new EntityDataAccessor<>(id, serializer);
	}

	@SuppressWarnings("unchecked")
	public <T> T get(EntityDataAccessor<T> key) {
		if (!values.containsKey(key.id())) {
			throw new IllegalArgumentException("Entity data " + key.id() + " was never defined");
		}
		return (T) values.get(key.id());
	}

	public <T> void set(EntityDataAccessor<T> key, T value) {
		if (!values.containsKey(key.id())) {
			throw new IllegalArgumentException("Entity data " + key.id() + " was never defined");
		}
		values.put(key.id(), value);
	}

	/** Collects the defaults an entity defines in defineSynchedData. */
	public static class Builder {
		private final Map<Integer, Object> values = new HashMap<>();

		public Builder(Object entity) {
		}

		public <T> Builder define(EntityDataAccessor<T> key, T value) {
			if (values.putIfAbsent(key.id(), value) != null) {
				throw new IllegalArgumentException("Duplicate id value for " + key.id());
			}
			return this;
		}

		public SynchedEntityData build() {
			return new SynchedEntityData(values);
		}
	}
}
