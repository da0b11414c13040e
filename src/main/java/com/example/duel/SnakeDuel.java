/*
 * Simulates a two-player Snake match on a shared 30 by 20 grid, with cells stored as single ints.
 * input buffers up to two legal turns per side. step times out the match, then moves the snakes
 * only on ticks that are multiples of SNAKE_STEP_TICKS. On a move it consumes one turn, resolves
 * eating, frees tails, tests collisions for both heads at once and refills food. Either snake
 * dying settles the result, by length if both die. encode writes the grid size, food and both
 * bodies.
 */
package com.example.duel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** Vs Snake on a shared 30x20 field: each snake keeps its own length, first to die loses; both dying
 *  together -> the longer snake wins, an exact tie -> draw. 1200 max steps then the longer snake wins. */
public final class SnakeDuel extends DuelMatch {
    private static final int W = 30, H = 20, MAX = 3600, FOODS = 3;
    /**
     * Direction indices are 0 up, 1 right, 2 down, 3 left; y grows downward.
     */
    private static final int[] DX = {0, 1, 0, -1};
    private static final int[] DY = {-1, 0, 1, 0};
    private final Random random;
    /**
     * Each body holds cell indices with the head first and the tail last.
     */
    private final Deque<Integer>[] bodies = new Deque[]{new ArrayDeque<>(), new ArrayDeque<>()};
    /**
     * Side 0 starts heading right and side 1 heading left.
     */
    private final int[] dir = {1, 3};
    private final Deque<Integer>[] queued = new Deque[]{new ArrayDeque<>(), new ArrayDeque<>()};
    private final boolean[] alive = {true, true};
    /**
     * Segments still owed from food; each pending one keeps the tail for one move.
     */
    private final int[] grow = new int[2];
    private final List<Integer> food = new ArrayList<>();
    private int result = RUNNING;
    private boolean timedOut;

    public SnakeDuel(int id, ResourceKey<Level> dimension, BlockPos cabinet, long seed) {
        super(id, "snake_duel", dimension, cabinet, seed);
        this.random = new Random(seed);
        for (int i = 0; i < DuelRules.SNAKE_START_LEN; i++) {
            // Side 0's head is at (5,7) with its body extending left; side 1's head is at (24,12)
            // with its body extending right.
            bodies[0].addLast(cell(5 - i, H / 2 - 3));
            bodies[1].addLast(cell(W - 6 + i, H / 2 + 2));
        }
        while (food.size() < FOODS) spawnFood();
    }

    /**
     * Example: (5,7) becomes 7·30+5 = 215. Decoding uses % W and / W.
     */
    private static int cell(int x, int y) {
        return y * W + x;
    }

    private boolean occupied(int c) {
        return bodies[0].contains(c) || bodies[1].contains(c) || food.contains(c);
    }

    private void spawnFood() {
        // Each call makes at most 200 random tries and may add nothing when they all land on
        // occupied cells.
        for (int tries = 0; tries < 200; tries++) {
            int c = random.nextInt(W * H);
            if (!occupied(c)) {
                food.add(c);
                return;
            }
        }
    }

    @Override
    public void input(int side, int action, int value) {
        int d = switch (action) {
            case DuelRules.IN_UP -> 0;
            case DuelRules.IN_DOWN -> 2;
            case DuelRules.IN_LEFT -> 3;
            case DuelRules.IN_RIGHT -> 1;
            default -> -1;
        };
        // Unknown actions are ignored, as is any input once two turns are already buffered.
        if (d < 0 || queued[side].size() >= 2) return;
        int last = queued[side].isEmpty() ? dir[side] : queued[side].peekLast();
        // Turns are checked against the last buffered direction, so reversals are rejected; after
        // right (1), left ((1+2)%4 = 3) is refused.
        if (d == last || d == (last + 2) % 4) return;
        queued[side].addLast(d);
    }

    @Override
    public void step() {
        ticks++;
        if (result != RUNNING) return;
        if (ticks >= MAX) {
            timedOut = true;
            result = byLength();
            return;
        }
        // Ticks between moves change nothing, and the timeout is checked before this.
        if (ticks % DuelRules.SNAKE_STEP_TICKS != 0) return;
        int[] next = new int[2];
        boolean[] out = new boolean[2];
        for (int s = 0; s < 2; s++) {
            if (!queued[s].isEmpty()) dir[s] = queued[s].pollFirst();
            int head = bodies[s].peekFirst();
            int x = head % W + DX[dir[s]], y = head / W + DY[dir[s]];
            out[s] = x < 0 || y < 0 || x >= W || y >= H;
            // -1 marks a head that left the grid; it never equals a real cell.
            next[s] = out[s] ? -1 : cell(x, y);
        }
        // growth (before tail removal) and food
        for (int s = 0; s < 2; s++) {
            // Side 0 is checked first, so if both heads enter the same food cell only side 0 is
            // credited; both then die from the same-cell rule.
            boolean eats = !out[s] && food.contains(next[s]);
            if (eats) {
                grow[s]++;
                food.remove((Integer) next[s]);
            }
        }
        for (int s = 0; s < 2; s++) {
            // tail cell frees up this step unless the snake is growing
            if (grow[s] > 0) grow[s]--;
            else bodies[s].pollLast();
        }
        boolean[] dies = new boolean[2];
        for (int s = 0; s < 2; s++) {
            int o = 1 - s;
            // A snake dies on leaving the grid, hitting either body, sharing a target cell with
            // the other head, or swapping cells head-on with it.
            dies[s] = out[s] || bodies[s].contains(next[s]) || bodies[o].contains(next[s])
                    || next[s] == next[o]
                    || (next[s] == bodies[o].peekFirst() && next[o] == bodies[s].peekFirst());
        }
        // A dying snake's head is not added, so lengths compared afterwards exclude the fatal
        // move.
        for (int s = 0; s < 2; s++) if (!dies[s]) bodies[s].addFirst(next[s]);
        while (food.size() < FOODS) spawnFood();
        if (dies[0] || dies[1]) {
            alive[0] = !dies[0];
            alive[1] = !dies[1];
            // If only one snake dies, the other side wins.
            if (dies[0] && dies[1]) result = byLength();
            else result = dies[0] ? 1 : 0;
        }
    }

    private int byLength() {
        int a = bodies[0].size(), b = bodies[1].size();
        return a == b ? DRAW : (a > b ? 0 : 1);
    }

    @Override
    public int result() { return result; }

    @Override
    public boolean timedOut() { return timedOut; }

    @Override
    public int score(int side) { return bodies[side].size(); }

    @Override
    public byte[] encode() {
        DuelBuf buf = new DuelBuf();
        // Layout: width, height, tick count, food count and cells, then for each side its alive
        // flag, direction, length and body cells from head to tail.
        buf.b(W).b(H);
        buf.i(ticks);
        buf.b(food.size());
        for (int f : food) buf.s(f);
        for (int s = 0; s < 2; s++) {
            buf.b(alive[s] ? 1 : 0).b(dir[s]).s(bodies[s].size());
            for (int c : bodies[s]) buf.s(c);
        }
        return buf.bytes();
    }
}
