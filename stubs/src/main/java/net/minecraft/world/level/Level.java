// Stand-in for Minecraft's Level: block states, block entities (with their tickers) and entities in maps, neighbour
// shape updates, redstone signals as a set of powered positions, heights -64..319; sounds and particles are ignored.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public abstract class Level implements LevelReader, ScheduledTickAccess {
	public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
	private static final int MIN_Y = -64;
	private static final int HEIGHT = 384;

	public final RandomSource random = RandomSource.create();
	private final boolean clientSide;
	protected final Map<BlockPos, BlockState> blocks = new HashMap<>();
	protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
	private final Map<BlockPos, Runnable> tickers = new LinkedHashMap<>();
	private final Map<UUID, Entity> entities = new LinkedHashMap<>();
	private final Set<BlockPos> signals = new HashSet<>();
	private final ChunkSource chunkSource = new ChunkSource(this);
	private long gameTime;

	protected Level(boolean clientSide) {
		this.clientSide = clientSide;
	}

	public boolean isClientSide() {
		return clientSide;
	}

	public ResourceKey<Level> dimension() {
		return OVERWORLD;
	}

	/** The server running this level; none on the client. */
	public @Nullable MinecraftServer getServer() {
		return null;
	}

	/** The server's registries (data-driven ones included), which the client shares as in single-player. */
	public RegistryAccess registryAccess() {
		return RegistryDataLoader.loaded();
	}

	public RandomSource getRandom() {
		return random;
	}

	public long getGameTime() {
		return gameTime;
	}

	/** One tick: the clock, then the entities (riders follow their vehicle), then the block-entity tickers. */
	public void tick() {
		gameTime++;
		for (Entity e : List.copyOf(entities.values())) {
			if (!e.isRemoved() && !e.isPassenger()) {
				e.tickCount++;
				e.tick();
				for (Entity p : e.getPassengers()) {
					if (entities.get(p.getUUID()) == p && !p.isRemoved()) {
						p.tickCount++;
						p.tick();
					}
					e.positionRider(p);
				}
			}
		}
		entities.values().removeIf(Entity::isRemoved);
		for (Runnable t : List.copyOf(tickers.values())) {
			t.run();
		}
	}

	// Heights and chunks

	public int getMinY() {
		return MIN_Y;
	}

	public int getMaxY() {
		return MIN_Y + HEIGHT - 1;
	}

	public int getSectionsCount() {
		return HEIGHT >> 4;
	}

	public int getSectionIndexFromSectionY(int sectionY) {
		return sectionY - (MIN_Y >> 4);
	}

	public ChunkSource getChunkSource() {
		return chunkSource;
	}

	/** Every chunk is loaded; only the height limits count. */
	public boolean isLoaded(BlockPos pos) {
		return pos.getY() >= getMinY() && pos.getY() <= getMaxY();
	}

	// Blocks

	@Override
	public BlockState getBlockState(BlockPos pos) {
		return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
	}

	/**
	 * Sets the state. When the block changes, the old block entity gets preRemoveSideEffects and is removed and the old
	 * block's affectNeighborsAfterRemoval runs (server only); onPlace runs on the server; an EntityBlock gets its block
	 * entity. Unless UPDATE_KNOWN_SHAPE, the neighbours update their shapes; with UPDATE_NEIGHBORS they hear of it.
	 */
	public boolean setBlock(BlockPos pos, BlockState state, int flags) {
		pos = pos.immutable();
		BlockState old = getBlockState(pos);
		if (old == state || !isLoaded(pos)) {
			return false;
		}
		boolean replaced = old.getBlock() != state.getBlock();
		BlockEntity oldBe = blockEntities.get(pos);
		if (replaced && oldBe != null && !clientSide) {
			oldBe.preRemoveSideEffects(pos, old);
		}
		if (state.isAir()) {
			blocks.remove(pos);
		} else {
			blocks.put(pos, state);
		}
		if (replaced) {
			removeBlockEntity(pos);
		}
		if (this instanceof ServerLevel server) {
			if (replaced) {
				old.affectNeighborsAfterRemoval(server, pos, false);
			}
			state.onPlace(this, pos, old, false);
		}
		if (getBlockState(pos) == state && state.getBlock() instanceof EntityBlock eb) {
			BlockEntity be = blockEntities.get(pos);
			if (be == null) {
				be = eb.newBlockEntity(pos, state);
				if (be != null) {
					setBlockEntity(be);
				}
			} else {
				be.setBlockState(state);
				updateTicker(be);
			}
		}
		if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0) {
			for (Direction d : Direction.values()) {
				BlockPos n = pos.relative(d);
				BlockState ns = getBlockState(n);
				BlockState shaped = ns.updateShape(this, this, n, d.getOpposite(), pos, state, random);
				if (shaped != ns) {
					setBlock(n, shaped, flags & ~Block.UPDATE_NEIGHBORS);
				}
			}
		}
		if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
			updateNeighborsAt(pos, state.getBlock());
		}
		return true;
	}

	/** Sets air in its place; the stand-in makes no drops. */
	public boolean destroyBlock(BlockPos pos, boolean drop) {
		return !getBlockState(pos).isAir() && setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
	}

	public void updateNeighborsAt(BlockPos pos, Block source) {
		for (Direction d : Direction.values()) {
			BlockPos n = pos.relative(d);
			getBlockState(n).handleNeighborChanged(this, n, source, false);
		}
	}

	/** Comparators read block-entity output through the four horizontal neighbours; they hear of the change. */
	public void updateNeighbourForOutputSignal(BlockPos pos, Block source) {
		for (Direction d : new Direction[] {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST}) {
			BlockPos n = pos.relative(d);
			getBlockState(n).handleNeighborChanged(this, n, source, false);
		}
	}

	/** Tells clients that the block at {@code pos} changed; only the server level sends anything. */
	public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
	}

	/** Whether no block's collision shape meets {@code box}; entities do not block in the stand-in. */
	public boolean noCollision(@Nullable Entity entity, AABB box) {
		for (int x = Mth.floor(box.minX); x <= Mth.floor(box.maxX); x++) {
			for (int y = Mth.floor(box.minY); y <= Mth.floor(box.maxY); y++) {
				for (int z = Mth.floor(box.minZ); z <= Mth.floor(box.maxZ); z++) {
					BlockPos p = new BlockPos(x, y, z);
					for (AABB b : getBlockState(p).getCollisionShape(this, p).toAabbs()) {
						if (b.move(Vec3.atLowerCornerOf(p)).intersects(box)) {
							return false;
						}
					}
				}
			}
		}
		return true;
	}

	// Block entities

	/** Every block entity of the level (a copy), for the client's renderers. */
	public List<BlockEntity> getBlockEntities() {
		return List.copyOf(blockEntities.values());
	}

	public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
		return blockEntities.get(pos);
	}

	/** Puts the block entity into this level at its position, replacing any there, and asks for its ticker. */
	public void setBlockEntity(BlockEntity be) {
		BlockPos pos = be.getBlockPos().immutable();
		BlockEntity old = blockEntities.get(pos);
		if (old != null && old != be) {
			old.setRemoved();
		}
		be.setLevel(this);
		be.clearRemoved();
		blockEntities.put(pos, be);
		updateTicker(be);
	}

	public void removeBlockEntity(BlockPos pos) {
		BlockEntity be = blockEntities.remove(pos);
		tickers.remove(pos);
		if (be != null) {
			be.setRemoved();
		}
	}

	@SuppressWarnings("unchecked")
	private <T extends BlockEntity> void updateTicker(T be) {
		BlockPos pos = be.getBlockPos().immutable();
		BlockEntityTicker<T> ticker = be.getBlockState().getBlock() instanceof EntityBlock eb
				? eb.getTicker(this, be.getBlockState(), (BlockEntityType<T>) be.getType()) : null;
		if (ticker == null) {
			tickers.remove(pos);
			return;
		}
		tickers.put(pos, () -> {
			if (!be.isRemoved() && blockEntities.get(pos) == be) {
				ticker.tick(this, pos, getBlockState(pos), be);
			}
		});
	}

	// Entities

	public boolean addFreshEntity(Entity entity) {
		if (entity.isRemoved()) {
			return false;
		}
		entities.put(entity.getUUID(), entity);
		return true;
	}

	/** Players in this level, found by entity searches; the server's player list holds them, not this level. */
	protected List<? extends Player> levelPlayers() {
		return List.of();
	}

	public @Nullable Entity getEntity(UUID id) {
		Entity e = entities.get(id);
		if (e != null && !e.isRemoved()) {
			return e;
		}
		for (Player p : levelPlayers()) {
			if (p.getUUID().equals(id)) {
				return p;
			}
		}
		return null;
	}

	public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
		return getEntitiesOfClass(type, box, e -> true);
	}

	/** Live entities of the class whose box meets {@code box} and that pass the filter, players included. */
	public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
		List<Entity> all = new ArrayList<>(entities.values());
		all.addAll(levelPlayers());
		List<T> out = new ArrayList<>();
		for (Entity e : all) {
			if (!e.isRemoved() && type.isInstance(e) && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) {
				out.add(type.cast(e));
			}
		}
		return out;
	}

	// Redstone

	/** Whether a neighbour of {@code pos} gives a redstone signal. */
	public boolean hasNeighborSignal(BlockPos pos) {
		for (Direction d : Direction.values()) {
			if (signals.contains(pos.relative(d))) {
				return true;
			}
		}
		return false;
	}

	/** Turns the redstone signal at {@code pos} on or off (a lever there) and tells the neighbours. */
	public void setSignal(BlockPos pos, boolean on) {
		if (on ? signals.add(pos) : signals.remove(pos)) {
			updateNeighborsAt(pos, getBlockState(pos).getBlock());
		}
	}

	// Sounds and particles: ignored

	public void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
	}

	public void playSound(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source,
			float volume, float pitch) {
	}

	public void playLocalSound(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
	}

	public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch,
			boolean distanceDelay) {
	}

	public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
	}
}
