/*
 * Builds a rope or post block whose four boolean side states record whether the horizontal
 * neighbour on that side is also a VelvetRopeBlock. The constructor precomputes an outline and a
 * collision shape for every possible state into two maps, and the shape getters only look them up.
 * Placement reads all four neighbours, and updateShape refreshes a single side whenever a
 * horizontal neighbour changes. Posts keep a tall base of their own, while a non-post piece gets
 * collision only when at least one side is connected.
 */
package com.example.block.decor;

import com.mojang.serialization.MapCodec;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Absperrband: verbindet sich in den vier Himmelsrichtungen mit benachbarten
 * Baendern; der Pfosten hat eine eigene, hoehere Grundform.
 */
public class VelvetRopeBlock extends Block {
    public static final BooleanProperty NORTH = BlockStateProperties.NORTH;
    public static final BooleanProperty EAST  = BlockStateProperties.EAST;
    public static final BooleanProperty SOUTH = BlockStateProperties.SOUTH;
    public static final BooleanProperty WEST  = BlockStateProperties.WEST;
    /**
     * Fixed iteration order for shape building and placement; the result does not depend on it
     * because shapes are unioned and sides are set independently.
     */
    private static final Direction[] SIDES = {
        Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

    /**
     * Fixed per instance rather than stored as a state property, so post and non-post are separate
     * block instances of this class.
     */
    private final boolean post;
    /**
     * Rebuilds a block with the same post flag, so decoding yields the same kind of piece.
     */
    private final MapCodec<VelvetRopeBlock> codec;
    /**
     * Keyed by the full BlockState; box coordinates below are in sixteenths of a block.
     */
    private final Map<BlockState, VoxelShape> outline = new HashMap<>();
    // Kollision reicht 1.5 Bloecke hoch, damit man nicht darueber springt.
    private final Map<BlockState, VoxelShape> collision = new HashMap<>();

    public VelvetRopeBlock(BlockBehaviour.Properties properties, boolean post) {
        super(properties);
        this.post = post;
        // The lambda captures post, so every codec-created instance matches this one.
        this.codec = simpleCodec(p -> new VelvetRopeBlock(p, post));
        // All sides start false, which is the state placement builds on and the unconnected shape.
        registerDefaultState(stateDefinition.any()
            .setValue(NORTH, false).setValue(EAST, false)
            .setValue(SOUTH, false).setValue(WEST, false));
        // Four boolean properties give 16 states; stateDefinition is already built by the
        // superclass constructor, so every state gets both shapes here.
        for (BlockState s : stateDefinition.getPossibleStates()) {
            VoxelShape out = post
                ? Block.box(5.5, 0, 5.5, 10.5, 15, 10.5)
                : Block.box(7, 9, 7, 9, 13, 9);
            // 24 units is 1.5 blocks; a non-post piece starts with no collision at all.
            VoxelShape col = post ? Block.box(6, 0, 6, 10, 24, 10) : Shapes.empty();
            boolean any = false;
            for (Direction d : SIDES) {
                if (!s.getValue(prop(d))) continue;
                any = true;
                // The outline arm sits at height 10..13.5, while the collision arm spans 0..24, so
                // the rope blocks movement along its whole height.
                out = Shapes.or(out, arm(d, 7, 9, 10, 13.5));
                col = Shapes.or(col, arm(d, 7, 9, 0, 24));
            }
            // Example: a non-post with only NORTH set has the knot plus a north arm as its
            // outline, and a north arm plus this central 2×2 column as its collision. With no
            // sides set, collision stays empty.
            if (!post && any) {
                col = Shapes.or(col, Block.box(7, 0, 7, 9, 24, 9));
            }
            outline.put(s, out);
            collision.put(s, col);
        }
    }

    /** Arm zum Rand der Seite: fester Zapfen a..b in x bzw. z. */
    private static VoxelShape arm(Direction d, double a, double b,
                                  double y0, double y1) {
        // Runs from the block edge to the centre (0..8 or 8..16) along the side's axis, with a..b
        // across it; EAST falls into the default branch.
        return switch (d) {
            case NORTH -> Block.box(a, y0, 0,  b, y1, 8);
            case SOUTH -> Block.box(a, y0, 8,  b, y1, 16);
            case WEST  -> Block.box(0,  y0, a, 8, y1, b);
            default    -> Block.box(8,  y0, a, 16, y1, b);
        };
    }

    /**
     * Any direction other than NORTH, SOUTH or WEST, including UP and DOWN, yields EAST, so
     * callers pass horizontal directions only.
     */
    public static BooleanProperty prop(Direction d) {
        return switch (d) {
            case NORTH -> NORTH;
            case SOUTH -> SOUTH;
            case WEST  -> WEST;
            default    -> EAST;
        };
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return codec;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level,
                                  BlockPos pos, CollisionContext ctx) {
        // The fallback applies only to states missing from the map; the constructor fills every
        // state of this block's definition.
        return outline.getOrDefault(state, Shapes.block());
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level,
                                           BlockPos pos, CollisionContext ctx) {
        return collision.getOrDefault(state, Shapes.empty());
    }

    /**
     * Post and non-post pieces connect to each other alike; any other block never connects.
     */
    private static boolean connects(BlockState other) {
        return other.getBlock() instanceof VelvetRopeBlock;
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext ctx) {
        BlockState s = defaultBlockState();
        Level level = ctx.getLevel();
        // Each side is set from the block next to the clicked position, so a new piece immediately
        // matches its existing neighbours.
        for (Direction d : SIDES) {
            s = s.setValue(prop(d), connects(
                level.getBlockState(ctx.getClickedPos().relative(d))));
        }
        return s;
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level,
                                     ScheduledTickAccess ticks, BlockPos pos,
                                     Direction dir, BlockPos neighbourPos,
                                     BlockState neighbourState, RandomSource random) {
        // Only the side facing the changed neighbour is recomputed; vertical changes go to the
        // default handling, which keeps prop from mapping UP or DOWN to EAST.
        if (dir.getAxis().isHorizontal()) {
            return state.setValue(prop(dir), connects(neighbourState));
        }
        return super.updateShape(state, level, ticks, pos, dir, neighbourPos,
            neighbourState, random);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        // These four properties produce the 16 states the constructor loops over.
        b.add(NORTH, EAST, SOUTH, WEST);
    }

    /** Ist dieses Glied ein Pfosten? */
    public boolean isPost() {
        return post;
    }
}
