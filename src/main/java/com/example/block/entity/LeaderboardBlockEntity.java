/*
 * Tracks one block of a leaderboard wall and, on the controller, the wall's display config and the
 * global boards it shows. rebuildWall floods through touching leaderboard blocks with the same
 * facing, splits them into rectangles, and calls joinWall on each member. joinWall records the
 * controller corner and size and hands the old config to a new controller. On the server,
 * serverTick on the controller re-reads the boards when the score store's version or the day
 * changes, then pushes them out with sync. getUpdateTag carries the boards and focus, and on the
 * client loadAdditional compares them against the boards already held to build rank moves.
 */
package com.example.block.entity;

import com.example.ModBlockEntities;
import com.example.arcade.ArcadeDailySavedData;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeGame;
import com.example.arcade.ArcadeGlobalScoresSavedData;
import com.example.arcade.ScoreEntry;
import com.example.block.LeaderboardBlock;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * One block of a leaderboard wall. Touching leaderboard blocks that face the same way
 * form rectangular walls; the bottom-left block (as seen from the front) is the
 * controller, which holds the wall's config and shows the global boards across the
 * whole wall. The boards reach the client through the update tag, where rank moves
 * are worked out against the boards shown before.
 */
public class LeaderboardBlockEntity extends BlockEntity {
    /** A game's board, best entry first. */
    public record Board(String game, List<ScoreEntry> entries) {
        /**
         * Only the update tag uses this codec, through BOARDS_CODEC; saveAdditional never writes
         * boards to disk.
         */
        public static final Codec<Board> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("game").forGetter(Board::game),
                ScoreEntry.CODEC.listOf().fieldOf("entries").forGetter(Board::entries)
        ).apply(i, Board::new));
    }

    /** A fresh change on a board: the former 0-based rank (-1: new entry), stamped with client time. */
    public record Move(int from, long atMs) {}

    /** Largest wall side in blocks. */
    public static final int MAX_WALL = 16;
    /**
     * applyConfig wraps theme into 0..4 with floorMod, so a sent -1 becomes 4.
     */
    private static final int THEMES = 5;
    /**
     * scope is wrapped into 0..2 the same way, so a sent -1 becomes 2 and 3 becomes 0.
     */
    private static final int SCOPES = 3;
    /** How long the wall stays on a board that just changed. */
    private static final int FOCUS_TICKS = 200;
    /**
     * Because boards are never saved, a wall loaded from disk has no boards on the server until
     * its next refresh.
     */
    private static final Codec<List<Board>> BOARDS_CODEC = Board.CODEC.listOf();
    /** Board ids in config order: the cabinet games, then the machines. */
    private static final List<String> GAME_IDS;

    static {
        // This order fixes both the order applyConfig stores picked ids in and the order the
        // boards appear when no filter is set. ArcadeGame ids come first.
        List<String> ids = new ArrayList<>();
        for (ArcadeGame g : ArcadeGame.values()) ids.add(g.id());
        ids.addAll(List.of("skee_ball", "pinball", "plinko", "hoop_shot", "bowling", "dance_dash",
                "air_hockey", "silverfish_smash", "pig_rush", "pig_rush_lava"));
        // The list is unmodifiable and shared, and gameIds hands it out as is.
        GAME_IDS = List.copyOf(ids);
    }

    /**
     * The bottom-left block of this block's wall. It starts as the block itself, so a lone block
     * is its own controller, and it is saved as an offset from worldPosition.
     */
    private BlockPos controller;
    private int wallW = 1;
    private int wallH = 1;
    private @Nullable UUID owner;
    private String games = ""; // comma list; empty shows every board
    private int rows; // 0 = auto
    /**
     * 0..SCOPES-1, passed to the score store's top to choose which scores a board lists.
     */
    private int scope;
    /**
     * 0..THEMES-1 after applyConfig.
     */
    private int theme;
    /**
     * After applyConfig this is always one of LEADERBOARD_CYCLE_OPTIONS, falling back to the
     * first.
     */
    private int cycle = ArcadeEconomy.LEADERBOARD_CYCLE_OPTIONS[0];

    /**
     * On the server this holds the controller's last read. On the client it holds the last
     * received copy, which trackMoves compares the next one against.
     */
    private List<Board> boards = List.of();
    private String focusGame = "";
    /**
     * A game-time tick, compared in serverTick against the level's game time.
     */
    private long focusUntil;
    /**
     * Not saved, so after a load or a wall change the first 20-tick check refreshes unless the
     * store's version is itself -1.
     */
    private int seenVersion = -1;
    /**
     * The day last refreshed for. A change of day forces a refresh even when the score version
     * stays the same.
     */
    private long seenDay;
    // client side
    private Map<String, Move> moves = Map.of();

    public LeaderboardBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.LEADERBOARD, pos, state);
        controller = pos;
    }

    /** Every board id, in the order the config screen lists them. */
    public static List<String> gameIds() {
        return GAME_IDS;
    }

    // --- Wall ---
    public boolean isController() { return controller.equals(worldPosition); }
    public BlockPos controllerPos() { return controller; }
    public int wallW() { return wallW; }
    public int wallH() { return wallH; }
    /** Who placed this block, or null. */
    public @Nullable UUID owner() { return owner; }

    // --- Config (meaningful on the controller) ---
    public String games() { return games; }
    public int rows() { return rows; }
    public int scope() { return scope; }
    public int theme() { return theme; }
    /** Seconds per page. */
    public int cycle() { return cycle; }
    /** The board that just changed and is being shown, or "". */
    public String focusGame() { return focusGame; }

    public List<Board> boards() { return boards; }
    /** Recent moves keyed {@code game + "|" + name}; client side. */
    public Map<String, Move> moves() { return moves; }

    /**
     * setChanged makes sure the owner is written on the next save.
     */
    public void setOwner(UUID owner) {
        this.owner = owner;
        setChanged();
    }

    /** Applies a config sent by a player to the controller at {@code pos}, keeping only known values. */
    public static void applyConfig(ServerLevel level, BlockPos pos, String games, int rows, int scope,
                                   int theme, int cycle) {
        // Does nothing when pos holds no leaderboard block entity.
        if (!(level.getBlockEntity(pos) instanceof LeaderboardBlockEntity be)) return;
        // Only ids in GAME_IDS are kept, each once, in GAME_IDS order. So "pinball,foo,skee_ball"
        // is stored as "skee_ball,pinball". An empty string splits to [""], matches nothing, and
        // stores "", which shows every board.
        Set<String> wanted = new HashSet<>(Arrays.asList(games.split(",")));
        List<String> picked = new ArrayList<>();
        for (String id : GAME_IDS) if (wanted.contains(id)) picked.add(id);
        be.games = String.join(",", picked);
        // A row count not among the options falls back to 0, meaning auto.
        be.rows = contains(ArcadeEconomy.LEADERBOARD_ROW_OPTIONS, rows) ? rows : 0;
        be.scope = Math.floorMod(scope, SCOPES);
        be.theme = Math.floorMod(theme, THEMES);
        be.cycle = contains(ArcadeEconomy.LEADERBOARD_CYCLE_OPTIONS, cycle) ? cycle : ArcadeEconomy.LEADERBOARD_CYCLE_OPTIONS[0];
        // Focus is cleared, and refresh is called with focus off, so the new selection is not
        // mistaken for a score change.
        be.focusGame = "";
        be.setChanged();
        // refresh runs before sync so that the update sent to clients already carries the boards
        // for the new selection.
        be.refresh(level, false);
        be.sync();
    }

    /**
     * A linear scan; the option arrays are short.
     */
    private static boolean contains(int[] options, int value) {
        for (int o : options) if (o == value) return true;
        return false;
    }

    /**
     * Splits the leaderboard blocks joined to {@code start} (same facing, same plane) into
     * rectangles, lowest and leftmost first, and points every block at its controller.
     * A new controller takes the config of the controller it replaces.
     */
    public static void rebuildWall(Level level, BlockPos start) {
        // Returns at once if start is no longer a leaderboard block.
        BlockState state = level.getBlockState(start);
        if (!(state.getBlock() instanceof LeaderboardBlock)) return;
        Direction facing = state.getValue(LeaderboardBlock.FACING);
        // right is the counter-clockwise side of facing, which is the viewer's right when standing
        // in front looking at the sign. Rectangles grow from the corner in this direction.
        Direction right = facing.getCounterClockWise();
        // The flood moves only up, down and sideways within the wall's plane, so blocks in front
        // or behind never join.
        Direction[] steps = {Direction.UP, Direction.DOWN, right, right.getOpposite()};
        Set<BlockPos> left = new HashSet<>();
        left.add(start.immutable());
        Deque<BlockPos> open = new ArrayDeque<>(left);
        while (!open.isEmpty()) {
            BlockPos p = open.poll();
            for (Direction d : steps) {
                BlockPos n = p.relative(d);
                // The cap stops the flood at MAX_WALL * MAX_WALL = 256 blocks; any blocks beyond
                // that are not reached by this rebuild.
                if (left.size() < MAX_WALL * MAX_WALL && !left.contains(n) && sameWall(level, n, facing)) {
                    left.add(n);
                    open.add(n);
                }
            }
        }
        List<BlockPos> order = new ArrayList<>(left);
        // Sorting by height, then by position along right, means each pass begins at the lowest,
        // leftmost block still unclaimed, which becomes a rectangle's bottom-left corner.
        order.sort(Comparator.comparingInt(BlockPos::getY)
                .thenComparingInt(p -> p.getX() * right.getStepX() + p.getZ() * right.getStepZ()));
        for (BlockPos corner : order) {
            // Blocks already taken into an earlier rectangle are skipped.
            if (!left.contains(corner)) continue;
            int w = 1;
            while (w < MAX_WALL && left.contains(corner.relative(right, w))) w++;
            int h = 1;
            grow:
            while (h < MAX_WALL) {
                for (int x = 0; x < w; x++) {
                    if (!left.contains(corner.relative(right, x).above(h))) break grow;
                }
                h++;
            }
            List<LeaderboardBlockEntity> members = new ArrayList<>();
            LeaderboardBlockEntity config = null;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    BlockPos p = corner.relative(right, x).above(y);
                    // Removing the block from left marks it claimed, so later corners in order
                    // skip it.
                    left.remove(p);
                    if (level.getBlockEntity(p) instanceof LeaderboardBlockEntity be) {
                        members.add(be);
                        // A block just placed at start is its own controller; an older one holds the config.
                        if (be.isController() && (config == null || config.worldPosition.equals(start))) config = be;
                    }
                }
            }
            // When no member is a controller, the config is taken from the controller the first
            // member pointed to, if that block still is one. Otherwise config stays null and the
            // new controller keeps its own values.
            if (config == null && !members.isEmpty()
                    && level.getBlockEntity(members.get(0).controller) instanceof LeaderboardBlockEntity old
                    && old.isController()) {
                config = old;
            }
            // Every member points at the same corner and size, with the same config source.
            for (LeaderboardBlockEntity be : members) be.joinWall(corner, w, h, config);
        }
    }

    /**
     * The wall membership test: a leaderboard block with exactly the same facing.
     */
    private static boolean sameWall(Level level, BlockPos pos, Direction facing) {
        BlockState s = level.getBlockState(pos);
        return s.getBlock() instanceof LeaderboardBlock && s.getValue(LeaderboardBlock.FACING) == facing;
    }

    private void joinWall(BlockPos corner, int w, int h, @Nullable LeaderboardBlockEntity from) {
        // Returning early when nothing changes means untouched walls send no updates and keep
        // their focus.
        if (corner.equals(controller) && w == wallW && h == wallH) return;
        controller = corner.immutable();
        wallW = w;
        wallH = h;
        // Config is copied only onto the new controller and only from a different block.
        if (isController() && from != null && from != this) {
            games = from.games;
            rows = from.rows;
            scope = from.scope;
            theme = from.theme;
            cycle = from.cycle;
        }
        // Non-controllers drop their boards, since only the controller displays them.
        if (!isController()) boards = List.of();
        focusGame = "";
        // Resetting to -1 makes the next 20-tick check re-read the boards for the new layout.
        seenVersion = -1;
        setChanged();
        sync();
    }

    // --- Boards ---
    private List<String> shownGames() {
        // An empty filter shows every id; otherwise the stored list, already in GAME_IDS order, is
        // used.
        return games.isEmpty() ? GAME_IDS : Arrays.asList(games.split(","));
    }

    /** Re-reads the boards; a changed board takes the focus when {@code focus}. True if anything changed. */
    private boolean refresh(ServerLevel level, boolean focus) {
        // Each shown game is read from the global store for this scope and this dimension. The
        // result is compared whole with the current boards, so an identical read reports no
        // change.
        ArcadeGlobalScoresSavedData data = ArcadeGlobalScoresSavedData.get(level.getServer());
        String dimension = level.dimension().identifier().toString();
        List<Board> next = new ArrayList<>();
        for (String game : shownGames()) next.add(new Board(game, data.top(scope, game, dimension)));
        if (next.equals(boards)) return false;
        // Focus goes to the first board in shown order whose entries differ from before. A board
        // that was not shown before has before == null and never takes the focus.
        if (focus) {
            for (Board b : next) {
                List<ScoreEntry> before = entriesOf(boards, b.game());
                if (before != null && !before.equals(b.entries())) {
                    focusGame = b.game();
                    // 200 ticks is 10 seconds at the normal 20 ticks per second.
                    focusUntil = level.getGameTime() + FOCUS_TICKS;
                    break;
                }
            }
        }
        boards = List.copyOf(next);
        return true;
    }

    private static @Nullable List<ScoreEntry> entriesOf(List<Board> list, String game) {
        for (Board b : list) if (b.game().equals(game)) return b.entries();
        return null;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, LeaderboardBlockEntity be) {
        // Only a controller on the server does any work; member blocks and client copies return
        // here.
        if (!(level instanceof ServerLevel server) || !be.isController()) return;
        boolean changed = false;
        long now = level.getGameTime();
        // Focus expires on its own once the game time passes focusUntil, and that change alone is
        // enough to send an update.
        if (!be.focusGame.isEmpty() && now >= be.focusUntil) {
            be.focusGame = "";
            changed = true;
        }
        // The store is checked only once every 20 ticks, and re-read only when its version or the
        // day differs from what was last seen.
        if (now % 20 == 0) {
            int version = ArcadeGlobalScoresSavedData.version();
            long day = ArcadeDailySavedData.today();
            if (version != be.seenVersion || day != be.seenDay) {
                be.seenVersion = version;
                be.seenDay = day;
                // Both possible changes are gathered so that at most one sync goes out per tick.
                changed |= be.refresh(server, true);
            }
        }
        if (changed) be.sync();
    }

    /** Client: a move for every entry that is new or has a new score on a board already shown. */
    private void trackMoves(List<Board> next) {
        // Moves are stamped with wall-clock milliseconds, not game ticks.
        long now = System.currentTimeMillis();
        Map<String, Move> out = new HashMap<>();
        for (Board b : next) {
            List<ScoreEntry> before = entriesOf(boards, b.game());
            // A board that was not shown before produces no moves, so a freshly joined wall does
            // not animate every entry.
            if (before == null) continue;
            for (ScoreEntry e : b.entries()) {
                String key = b.game() + "|" + e.name();
                int from = -1;
                int oldScore = -1;
                for (int i = 0; i < before.size(); i++) {
                    if (before.get(i).name().equals(e.name())) {
                        from = i;
                        oldScore = before.get(i).score();
                        break;
                    }
                }
                // An entry is new (from -1) or has a new score, and gets a fresh move. Otherwise
                // it keeps any earlier move. Example: Bo moves from index 2 with 50 to 40 and gets
                // Move(2, now), while an unchanged Al keeps its old Move. Moves for names no
                // longer on a board are dropped.
                if (from < 0 || oldScore != e.score()) {
                    out.put(key, new Move(from, now));
                } else if (moves.containsKey(key)) {
                    out.put(key, moves.get(key));
                }
            }
        }
        moves = out;
    }

    /**
     * Sends a block update to clients only on the server. The client receives it through
     * getUpdatePacket, which is built from getUpdateTag.
     */
    private void sync() {
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    // --- NBT ---
    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Offsets that are missing read as 0, which points the controller at the block itself.
        controller = worldPosition.offset(input.getIntOr("controller_x", 0), input.getIntOr("controller_y", 0),
                input.getIntOr("controller_z", 0));
        // Sizes are clamped to at least 1.
        wallW = Math.max(1, input.getIntOr("wall_w", 1));
        wallH = Math.max(1, input.getIntOr("wall_h", 1));
        owner = input.read("owner", UUIDUtil.CODEC).orElse(null);
        games = input.getStringOr("games", "");
        rows = input.getIntOr("rows", 0);
        scope = input.getIntOr("scope", 0);
        theme = input.getIntOr("theme", 0);
        cycle = input.getIntOr("cycle", ArcadeEconomy.LEADERBOARD_CYCLE_OPTIONS[0]);
        // On the client this is the server's current focus; on disk the key is never written, so a
        // load reads "".
        focusGame = input.getStringOr("focus", "");
        // trackMoves has to run before boards is replaced, because it compares the new boards
        // against the old ones. Saved data has no boards key, so only update tags reach this.
        input.read("boards", BOARDS_CODEC).ifPresent(next -> {
            trackMoves(next);
            boards = List.copyOf(next);
        });
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // The controller is stored as an offset from this block, matching the way loadAdditional
        // adds it back to worldPosition.
        output.putInt("controller_x", controller.getX() - worldPosition.getX());
        output.putInt("controller_y", controller.getY() - worldPosition.getY());
        output.putInt("controller_z", controller.getZ() - worldPosition.getZ());
        output.putInt("wall_w", wallW);
        output.putInt("wall_h", wallH);
        // The owner is written only when set, so a block without one loads back as null.
        if (owner != null) output.store("owner", UUIDUtil.CODEC, owner);
        output.putString("games", games);
        output.putInt("rows", rows);
        output.putInt("scope", scope);
        output.putInt("theme", theme);
        output.putInt("cycle", cycle);
    }

    // --- Network: config plus the boards shown ---
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet's contents come from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // saveCustomOnly gives the saved fields. Boards and focus are added only here, so they
        // travel to clients but never to disk.
        CompoundTag tag = saveCustomOnly(registries);
        tag.store("boards", BOARDS_CODEC, boards);
        tag.putString("focus", focusGame);
        return tag;
    }
}
