package com.example.duel;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

// Covers the server-side duel sims: SnakeDuel collisions and time cap, BlockBattle garbage and top-out, PongDuel points, and seeding.
class DuelSimsTest {

    /**
     * Each tick calls beginTick before step, so the helper advances n whole ticks.
     */
    private static void steps(DuelMatch m, int n) {
        for (int i = 0; i < n; i++) {
            m.beginTick();
            m.step();
        }
    }

    /**
     * Opens a tick and applies one action with value 0, without stepping the simulation.
     */
    private static void input(DuelMatch m, int side, int action) {
        m.beginTick();
        m.input(side, action, 0);
    }

    // ---- Snake Duel: snake 0 starts at (5,7) heading right, snake 1 at (24,12) heading left; one move per 3 ticks.

    @Test
    void snakeThatLeavesTheFieldOrHitsTheOtherSnakeLosesAndCannotReverse() {
        SnakeDuel wall = new SnakeDuel(0, null, null, 7);
        // Reversals are checked against the last queued turn as well as the current heading.
        wall.input(0, DuelRules.IN_LEFT, 0);   // straight back into the neck: ignored
        wall.input(0, DuelRules.IN_UP, 0);     // the 8th move goes above row 0
        wall.input(0, DuelRules.IN_DOWN, 0);   // back against the queued UP: ignored too
        // Moves fall on every third tick, so 23 ticks make 7 moves (row 6 up to row 0), and the
        // 24th tick makes the 8th.
        steps(wall, 23);
        assertEquals(DuelMatch.RUNNING, wall.result());
        steps(wall, 1);
        // result holds the winning side, here 1, because snake 0 left the field.
        assertEquals(1, wall.result());

        SnakeDuel body = new SnakeDuel(0, null, null, 7);
        // 25 ticks hold 8 moves, so snake 1 has gone from x 24 to x 16.
        steps(body, 25);                        // snake 1 is at (16,12)...
        body.input(1, DuelRules.IN_UP, 0);      // ...and climbs into snake 0's body on move 13
        // Ticks 27 to 36 make moves 9 to 12 (rows 11 to 8); move 13 on tick 39 reaches row 7,
        // which snake 0's body fills.
        steps(body, 13);
        assertEquals(DuelMatch.RUNNING, body.result());
        steps(body, 1);
        assertEquals(0, body.result());
        assertFalse(body.timedOut());
    }

    @Test
    void headOnCollisionKillsBothAndTheLongerSnakeWins() {
        long[] seeds = {1, 2};                  // seed 2 lays one food on snake 0's path
        int[] expected = {DuelMatch.DRAW, 0};
        for (int i = 0; i < 2; i++) {
            SnakeDuel m = new SnakeDuel(0, null, null, seeds[i]);
            m.input(0, DuelRules.IN_DOWN, 0);   // down to row 12, then right: heads meet at (12,12)
            // Five moves (ticks 3 to 15) take snake 0 from row 7 down to row 12.
            steps(m, 16);
            m.input(0, DuelRules.IN_RIGHT, 0);
            // Ticks 18 to 33 make moves 6 to 11; move 12 on tick 36 puts both heads on (12,12).
            steps(m, 19);
            assertEquals(DuelMatch.RUNNING, m.result());
            steps(m, 1);
            assertEquals(expected[i], m.result());
            // The score difference is 0 for seed 1 and 1 for seed 2, the one food snake 0 ate.
            assertEquals(i, m.score(0) - m.score(1));
        }
    }

    @Test
    void snakesCirclingOntoTheirFreedTailsRunToTheTimeCapAsADraw() {
        SnakeDuel m = new SnakeDuel(0, null, null, 7);
        int[] loop0 = {DuelRules.IN_DOWN, DuelRules.IN_LEFT, DuelRules.IN_UP, DuelRules.IN_RIGHT};
        int[] loop1 = {DuelRules.IN_UP, DuelRules.IN_RIGHT, DuelRules.IN_DOWN, DuelRules.IN_LEFT};
        // 1199 moves take 3597 ticks; the 2 more below reach 3599, so the cap falls on tick 3600.
        for (int move = 0; move < 1199; move++) {
            m.input(0, loop0[move % 4], 0);
            m.input(1, loop1[move % 4], 0);
            steps(m, 3);
        }
        steps(m, 2);
        assertEquals(DuelMatch.RUNNING, m.result());
        steps(m, 1);
        assertTrue(m.timedOut());
        assertEquals(DuelMatch.DRAW, m.result());
    }

    // ---- Block Battle ----

    private static final int PX = 3, PY = 4, PENDING = 6, LINES = 7, SENT = 8, CELLS = 11;
    /** Seed 5: (rotation, x) hard drops that clear nothing until the last, which clears two rows. */
    private static final int[][] DOUBLE = {{0, 0}, {0, 2}, {0, 6}, {2, 0}, {1, 7}, {0, 6}, {1, 3}};

    /** {dead, piece, rot, px, py, next, pending, lines, sent, lastClear, ghostY} then the 200 visible cells. */
    private static int[] board(BlockBattle m, int side) {
        DuelBuf b = new DuelBuf(m.encode());
        b.ri();
        int[] o = new int[CELLS + 200];
        // Sides are encoded in order, so reaching side 1 means reading side 0 first; o keeps the
        // last side read.
        for (int s = 0; s <= side; s++) {
            for (int i = 0; i < CELLS; i++) o[i] = i == LINES || i == SENT ? b.rs() : b.rb();
            // Each byte packs two cells, high nibble first, so a cell value must fit in 0 to 15.
            for (int i = CELLS; i < o.length; i += 2) {
                int v = b.rb();
                o[i] = v >> 4;
                o[i + 1] = v & 15;
            }
        }
        // The encoded px and py are 4 above the values the tests compare with.
        o[PX] -= 4;
        o[PY] -= 4;
        return o;
    }

    private static void drop(BlockBattle m, int side, int from, int to) {
        for (int[] p : Arrays.copyOfRange(DOUBLE, from, to)) {
            for (int r = 0; r < p[0]; r++) input(m, side, DuelRules.IN_ROTATE);
            // The piece moves one column per input until it stands at the target column.
            while (board(m, side)[PX] != p[1]) {
                input(m, side, board(m, side)[PX] < p[1] ? DuelRules.IN_RIGHT : DuelRules.IN_LEFT);
            }
            input(m, side, DuelRules.IN_HARD);
        }
    }

    private static long count(int[] board, int from, int value) {
        // from is a cell index from 0 to 199; 190 starts the bottom row of the 10-wide board.
        return Arrays.stream(board, CELLS + from, CELLS + 200).filter(v -> v == value).count();
    }

    @Test
    void doubleSendsOneGarbageRowThatLandsWithAHoleOnTheNextQuietLock() {
        BlockBattle m = new BlockBattle(0, null, null, 5);
        drop(m, 0, 0, DOUBLE.length);
        assertEquals(2, board(m, 0)[LINES]);
        assertEquals(1, board(m, 0)[SENT]);
        assertEquals(1, board(m, 1)[PENDING]);
        input(m, 1, DuelRules.IN_HARD);         // a lock without a clear takes the garbage in
        int[] b = board(m, 1);
        assertEquals(0, b[PENDING]);
        // The bottom row gets 9 garbage cells and one hole.
        assertEquals(9, count(b, 190, BlockBattle.GARBAGE));
        // No garbage lies anywhere above that row.
        assertEquals(9, count(b, 0, BlockBattle.GARBAGE));
    }

    @Test
    void clearingWithGarbagePendingCancelsItInsteadOfSending() {
        BlockBattle m = new BlockBattle(0, null, null, 5);  // both boards draw the same pieces
        // Side 1 stops one piece short, so no quiet lock can take in side 0's garbage before side
        // 1's own double.
        drop(m, 1, 0, DOUBLE.length - 1);
        drop(m, 0, 0, DOUBLE.length);
        drop(m, 1, DOUBLE.length - 1, DOUBLE.length);
        int[] b = board(m, 1);
        assertEquals(2, b[LINES]);
        assertEquals(0, b[SENT]);
        assertEquals(0, b[PENDING]);
        assertEquals(0, board(m, 0)[PENDING]);
        assertEquals(0, count(b, 0, BlockBattle.GARBAGE));
    }

    @Test
    void theSquarePieceKeepsItsCellsWhenRotated() {
        for (int rot = 1; rot < 4; rot++) assertArrayEquals(BlockBattle.pieceCells(1, 0), BlockBattle.pieceCells(1, rot));
    }

    @Test
    void toppingOutLosesAndTwoBoardsToppingOutTogetherWithEqualStatsDraw() {
        BlockBattle m = new BlockBattle(0, null, null, 5);
        // Index 0 is the dead flag; 40 drops bound the loop.
        for (int i = 0; i < 40 && board(m, 0)[0] == 0; i++) input(m, 0, DuelRules.IN_HARD);
        steps(m, 1);
        assertEquals(1, m.result());

        BlockBattle idle = new BlockBattle(0, null, null, 5);  // no input: identical stacks
        // Identical stacks top out on the same tick; 6000 ticks bound the loop, and the draw must
        // not come from the time cap.
        for (int i = 0; i < 6000 && idle.result() == DuelMatch.RUNNING; i++) steps(idle, 1);
        assertEquals(DuelMatch.DRAW, idle.result());
        assertFalse(idle.timedOut());
    }

    // ---- Pong Duel ----

    /** {bx, by, vx, vy, paddle0, paddle1} (x10, speeds x100) then {points0, points1, serveDelay, rally}. */
    private static int[] pong(PongDuel m) {
        DuelBuf b = new DuelBuf(m.encode());
        b.ri();
        int[] o = new int[10];
        // Six short fields come first, then four byte fields.
        for (int i = 0; i < o.length; i++) o[i] = i < 6 ? b.rs() : b.rb();
        return o;
    }

    /** One tick in which each side either follows the ball or keeps its paddle away from it. */
    private static void pongTick(PongDuel m, boolean[] dodge) {
        int by = pong(m)[1];
        for (int side = 0; side < 2; side++) {
            // Paddle targets use the same x10 units as by; a dodging side goes to the far edge,
            // 1000 or 0.
            m.input(side, DuelRules.IN_PADDLE, dodge[side] ? (by < 500 ? 1000 : 0) : by);
        }
        steps(m, 1);
    }

    @Test
    void missedBallScoresForTheOtherSideAndFivePointsWin() {
        for (int loser = 0; loser < 2; loser++) {
            PongDuel m = new PongDuel(0, null, null, 3);
            boolean[] dodge = {loser == 0, loser == 1};
            while (m.result() == DuelMatch.RUNNING) {
                int before = m.score(1 - loser);
                pongTick(m, dodge);
                if (m.score(1 - loser) > before && m.result() == DuelMatch.RUNNING) {
                    int[] p = pong(m);          // the next serve heads for the side that lost the point
                    // A negative vx heads for side 0.
                    assertEquals(loser == 0, p[2] < 0);
                    // serveDelay restarts at 30 after each point.
                    assertEquals(30, p[8]);
                }
            }
            assertEquals(1 - loser, m.result());
            assertEquals(5, m.score(1 - loser));
            assertEquals(0, m.score(loser));
        }
    }

    @Test
    void pongTimeCapGoesToTheSideAheadAndBallSpeedIsCapped() {
        PongDuel m = new PongDuel(0, null, null, 3);
        boolean[] dodge = {true, false};
        double fastest = 0;
        while (m.result() == DuelMatch.RUNNING) {
            // Side 0 misses only the first ball, so side 1 leads 1 to 0 at the cap.
            dodge[0] = m.score(1) == 0;         // after one point both sides return everything
            pongTick(m, dodge);
            // Speeds are encoded x100, so 500 encoded is 5.0 a tick.
            fastest = Math.max(fastest, Math.hypot(pong(m)[2], pong(m)[3]) / 100);
        }
        assertTrue(m.timedOut());
        assertEquals(4800, m.ticks);
        assertEquals(1, m.result());
        assertEquals(5.0, fastest, 0.01);
    }

    // ---- Shared ----

    @Test
    void sameSeedAndInputsReplayTheSameMatchAndAnotherSeedDiffers() {
        for (String game : DuelRules.GAMES) {
            DuelMatch a = DuelMatch.create(1, game, null, null, 42);
            // The first argument differs (1 and 2), yet encodings must match every tick, so it
            // cannot enter encode.
            DuelMatch b = DuelMatch.create(2, game, null, null, 42);
            // Another seed must already differ before any tick.
            assertFalse(Arrays.equals(a.encode(), DuelMatch.create(3, game, null, null, 43).encode()), game);
            for (int t = 0; t < 300; t++) {
                a.input(t % 2, t % 9, t * 7);
                b.input(t % 2, t % 9, t * 7);
                steps(a, 1);
                steps(b, 1);
                assertArrayEquals(a.encode(), b.encode(), game + " tick " + t);
            }
        }
        // An unknown game name gives null.
        assertNull(DuelMatch.create(1, "chess", null, null, 42));
    }
}
