// Stand-in for Minecraft's EntityType: creates its entities and knows their size; the builder's category, tracking
// and save settings are taken and dropped (nothing is tracked or saved).
package net.minecraft.world.entity;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

public class EntityType<T extends Entity> {
	public static final EntityType<Player> PLAYER = new EntityType<>(null, EntityDimensions.scalable(0.6f, 1.8f));
	public static final EntityType<ItemEntity> ITEM = new EntityType<>(ItemEntity::new, EntityDimensions.scalable(0.25f, 0.25f));

	private final @Nullable EntityFactory<T> factory;
	private final EntityDimensions dimensions;

	private EntityType(@Nullable EntityFactory<T> factory, EntityDimensions dimensions) {
		this.factory = factory;
		this.dimensions = dimensions;
	}

	/** A new entity of this type in the level; null for players, which the host makes. */
	public @Nullable T create(Level level) {
		return factory == null ? null : factory.create(this, level);
	}

	public EntityDimensions getDimensions() {
		return dimensions;
	}

	/** The type parameter is raw so that {@code Builder.of(X::new, ...)} infers X when X has several constructors. */
	@FunctionalInterface
	@SuppressWarnings("rawtypes")
	public interface EntityFactory<T extends Entity> {
		T create(EntityType type, Level level);
	}

	public static class Builder<T extends Entity> {
		private final EntityFactory<T> factory;
		private EntityDimensions dimensions = EntityDimensions.scalable(0.6f, 1.8f);

		private Builder(EntityFactory<T> factory) {
			this.factory = factory;
		}

		public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
			return new Builder<>(factory);
		}

		public Builder<T> sized(float width, float height) {
			this.dimensions = EntityDimensions.scalable(width, height);
			return this;
		}

		public Builder<T> clientTrackingRange(int chunks) {
			return this;
		}

		public Builder<T> updateInterval(int ticks) {
			return this;
		}

		public Builder<T> noSave() {
			return this;
		}

		public Builder<T> noSummon() {
			return this;
		}

		public EntityType<T> build(ResourceKey<EntityType<?>> key) {
			// The key is ignored here; Minecraft uses it for the type's description id.
			return new EntityType<>(factory, dimensions);
		}
	}
}
