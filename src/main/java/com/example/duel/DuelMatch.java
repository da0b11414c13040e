package com.example.duel;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * A running duel between two players. The two fighters are fixed as
 * slot {@code 0} and {@code 1} for the whole match, so a game can tell
 * the fields apart without guessing.
 *
 * <p>The simulation runs on the server; the clients send the keys that
 * were pressed and render what {@link #encode} produces.
 */
public abstract class DuelMatch {
    /** Who won: the returned value. Anything >= 0 is a slot index. */
    // result sentinels — 0/1 = winning slot, -1 = draw, -2 = still running
    public static final int RUNNING = -2;
    public static final int DRAW = -1;
    public final int id;
    /** {@link DuelRules} game id. */
    public final String game;
    /**
     * The array index is the slot. Both entries are null until DuelManager fills them after
     * create.
     */
    public final java.util.UUID[] players = new java.util.UUID[2];
    /** Player names as shown on the scoreboard (snapshot at start). */
    public final String[] names = new String[2];
    /** Whether each side plays as a free admin in creative. */
    public final boolean[] free = new boolean[2];
    public final ResourceKey<Level> dimension;
    public final BlockPos cabinet;
    /** Seed for the match's randomness. */
    public final long seed;
    /** Countdown ticks remaining; the game does not move while > 0. */
    public int countdown = DuelRules.COUNTDOWN_TICKS;
    /** Simulation ticks since the countdown ended. */
    public int ticks;

    protected DuelMatch(int id, String game, ResourceKey<Level> dimension, BlockPos cabinet, long seed) {
        this.id = id;
        this.game = game;
        this.dimension = dimension;
        this.cabinet = cabinet;
        this.seed = seed;
    }

    /** Which side a player fights on: {@code -1} if not a participant. */
    public int side(java.util.UUID player) {
        // An empty slot never matches, because equals(null) is false. The argument itself must be
        // non-null.
        if (player.equals(players[0])) return 0;
        return player.equals(players[1]) ? 1 : -1;
    }

    /** One simulation tick of game logic (never called during countdown). */
    public abstract void step();

    /** Applies one input to a side. Invalid actions must do nothing. */
    public abstract void input(int side, int action, int value);

    /** Match score for the given slot — kills, lines, points, ... */
    public abstract int score(int side);

    /** The current outcome, or {@link #RUNNING}. */
    public abstract int result();

    /** Whether the match ended due to the time limit (result is then by score). */
    public boolean timedOut() {
        return false; // games with a time cap override this
    }

    /**
     * Runs once per simulation tick, just before {@link #step}; never
     * during the countdown.
     */
    public void beginTick() {}

    /** The state snapshot that goes to the clients every tick. */
    public abstract byte[] encode();

    /** Creates a new match for the given game id. */
    public static DuelMatch create(int id, String game, ResourceKey<Level> dimension,
                                   BlockPos cabinet, long seed) {
        // An unknown id yields null. A new game must be added both here and to DuelRules.GAMES, or
        // known() and create disagree.
        return switch (game) {
            case DuelRules.SNAKE -> new SnakeDuel(id, dimension, cabinet, seed);
            case DuelRules.BLOCKS -> new BlockBattle(id, dimension, cabinet, seed);
            case DuelRules.PONG -> new PongDuel(id, dimension, cabinet, seed);
            default -> null;
        };
    }
}
