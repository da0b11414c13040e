// Stand-in for Minecraft's Block: its state definition, default state, placement and shape helpers.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

public class Block extends BlockBehaviour implements ItemLike {
	public static final MapCodec<Block> CODEC = simpleCodec(Block::new);
	public static final int UPDATE_NEIGHBORS = 1;
	public static final int UPDATE_CLIENTS = 2;
	public static final int UPDATE_ALL = UPDATE_NEIGHBORS | UPDATE_CLIENTS;
	/** The state is known to fit its neighbours: they are not asked to update their shapes. */
	public static final int UPDATE_KNOWN_SHAPE = 16;

	protected final StateDefinition<Block, BlockState> stateDefinition;
	private BlockState defaultState;

	public Block(BlockBehaviour.Properties properties) {
		super(properties);
		StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
		createBlockStateDefinition(builder);
		Map<Map<Property<?>, Comparable<?>>, BlockState> table = new HashMap<>();
		this.stateDefinition = builder.create((owner, values) -> new BlockState(owner, values, table));
		this.defaultState = stateDefinition.any();
	}

	@Override
	protected MapCodec<? extends Block> codec() {
		return CODEC;
	}

	/** The block's codec; the stand-in reads no settings and builds the block with fresh properties. */
	protected static <B extends Block> MapCodec<B> simpleCodec(Function<BlockBehaviour.Properties, B> factory) {
		return MapCodec.unit(() -> factory.apply(BlockBehaviour.Properties.of()));
	}

	/** Drops the stack as an item entity at the block's centre (server only). */
	public static void popResource(Level level, BlockPos pos, ItemStack stack) {
		popAt(level, Vec3.atCenterOf(pos), stack);
	}

	/** Drops the stack as an item entity just outside the block's {@code face} (server only). */
	public static void popResourceFromFace(Level level, BlockPos pos, Direction face, ItemStack stack) {
		popAt(level, Vec3.atCenterOf(pos).add(face.getStepX() * 0.6, face.getStepY() * 0.6, face.getStepZ() * 0.6), stack);
	}

	private static void popAt(Level level, Vec3 at, ItemStack stack) {
		if (!level.isClientSide() && !stack.isEmpty()) {
			ItemEntity item = new ItemEntity(level, at.x, at.y, at.z, stack);
			item.setPickUpDelay(10);
			level.addFreshEntity(item);
		}
	}

	/** A box in sixteenths of a block. */
	public static VoxelShape box(double x0, double y0, double z0, double x1, double y1, double z1) {
		return Shapes.box(x0 / 16.0, y0 / 16.0, z0 / 16.0, x1 / 16.0, y1 / 16.0, z1 / 16.0);
	}

	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
	}

	protected final void registerDefaultState(BlockState state) {
		this.defaultState = state;
	}

	public final BlockState defaultBlockState() {
		return defaultState;
	}

	public StateDefinition<Block, BlockState> getStateDefinition() {
		return stateDefinition;
	}

	public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
		return defaultBlockState();
	}

	/** After a player (or other entity) placed this block with an item. */
	public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
	}

	/** Before a player breaks this block; returns the state that is broken. */
	public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
		return state;
	}

	/** The block's item, or null if it has none. */
	@Override
	public @Nullable Item asItem() {
		return Item.byBlock(this);
	}

	/** Client-side effects, called now and then for blocks near the player. */
	public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
	}

	@Override
	public String toString() {
		return "Block{" + getClass().getSimpleName() + "}";
	}
}
