package com.example.duel;

/** Fixed parameters of the duel mode. */
public final class DuelRules {
    /**
     * These ids are matched in DuelMatch.create and form the translation key suffix in titleKey.
     * Renaming one changes both.
     */
    public static final String SNAKE = "snake_duel";
    public static final String BLOCKS = "block_battle";
    public static final String PONG = "pong_duel";

    /** All selectable games. */
    public static final String[] GAMES = { SNAKE, BLOCKS, PONG };

    /** Ticks between acceptance and the start of play. */
    public static final int COUNTDOWN_TICKS = 60;

    // ---- Snake Duel. -------------------------------------------------
    public static final int SNAKE_W = 30;
    /**
     * The snake board is SNAKE_W by SNAKE_H, so 30 by 20 cells.
     */
    public static final int SNAKE_H = 20;
    /** A snake moves every N sim ticks. */
    public static final int SNAKE_STEP_TICKS = 3;
    public static final int SNAKE_START_LEN = 4; // starting snake length
    /** Food items kept on the board at once. */
    public static final int SNAKE_FOOD = 3;
    /** Time cap of a snake match, in ticks. */
    public static final int SNAKE_MAX_TICKS = 60 * 60;

    // ---- Block Battle: a Tetromino race with garbage. ----------------
    public static final int BB_COLS = 10;
    public static final int BB_ROWS = 22;        // 2 hidden spawn rows on top
    /**
     * BB_ROWS minus BB_VISIBLE gives the 2 hidden spawn rows, so keep the three values in step.
     */
    public static final int BB_VISIBLE = 20;
    /** Garbage lines sent, indexed by the number of lines cleared at once. */
    public static final int[] BB_GARBAGE = { 0, 0, 1, 2, 4 };
    public static final int BB_LOCK_TICKS = 10; // sim ticks resting before a piece locks
    /** At most N lock-delay resets per piece. */
    public static final int BB_MAX_LOCK_RESETS = 10;
    public static final int BB_MAX_INPUTS_PER_TICK = 6;
    /** Gravity speeds up over time: one row every N sim ticks. */
    public static int bbGravityTicks(int ticks) {
        // At tick 0 gravity is 16 ticks per row; at 4000 it is 16 - 10 = 6. From tick 5600 on, 16
        // - 14 = 2 and the floor holds.
        return Math.max(2, 16 - ticks / 400); // starts at 16 ticks/row, -1 per 400 ticks, floors at 2
    }
    /**
     * 6000 ticks is five minutes at 20 ticks per second. The snake cap of 3600 is three minutes.
     */
    public static final int BB_MAX_TICKS = 100 * 60;

    // ---- Pong Duel. --------------------------------------------------
    public static final int PONG_W = 160;
    /**
     * The pong field is 160 by 100, and each paddle covers 22 of those 100 rows.
     */
    public static final int PONG_H = 100;
    public static final int PONG_PADDLE_H = 22;
    public static final int PONG_PADDLE_X = 6; // each side's paddle, from its wall
    public static final float PONG_PADDLE_SPEED = 4.5f;
    public static final float PONG_BALL_START = 2.2f;
    /**
     * Ball speed starts at PONG_BALL_START and never exceeds PONG_BALL_MAX.
     */
    public static final float PONG_BALL_MAX = 5.0f;
    /**
     * First to 5 points wins. PONG_MAX_TICKS is 4800 ticks, four minutes at 20 ticks per second.
     */
    public static final int PONG_DUEL_TO = 5;
    /** The match ends here even when neither side has made the set. */
    public static final int PONG_MAX_TICKS = 80 * 60;

    // ---- Input actions shared by all games. --------------------------
    public static final int IN_UP = 0;
    /**
     * These values arrive as the action argument of DuelMatch.input. A game must ignore any action
     * it does not use.
     */
    public static final int IN_DOWN = 1;
    public static final int IN_LEFT = 2;
    public static final int IN_RIGHT = 3;
    public static final int IN_ROTATE = 4;
    public static final int IN_ROTATE_CCW = 5;
    public static final int IN_SOFT = 6;
    public static final int IN_HARD = 7;
    public static final int IN_PADDLE = 8;

    // ---- End reasons (EndPayload.reason). ----------------------------
    public static final int END_NORMAL = 0;
    /**
     * These values go to clients as EndPayload.reason, so the numbers must stay stable.
     */
    public static final int END_FORFEIT = 1;
    public static final int END_DISCONNECT = 2;
    /** A fighter left the arena radius. */
    public static final int END_LEFT_AREA = 3;
    /** Time cap reached; the result is whatever the game's tiebreak decided. */
    public static final int END_TIME = 4;

    private DuelRules() {}

    /** Whether a game id is one we actually serve. */
    public static boolean known(String game) {
        // A null or unlisted id returns false, since equals never matches it.
        for (var g : GAMES) {
            if (g.equals(game)) return true;
        }
        return false;
    }

    /** Translation key of a game's display name. */
    public static String titleKey(String game) {
        // For example, snake_duel gives "minigamesarcade.duel.game.snake_duel".
        return "minigamesarcade.duel.game." + game;
    }
}
