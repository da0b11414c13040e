package com.example.arcade;

import java.util.Random;

/**
 * Pure Plinko physics. No Minecraft imports, so every caller stepping the
 * same seed reaches the same slot.
 *
 * <p>Coordinates are board pixels. Pegs sit at row y = 26+12r with
 * r = 0..12, alternating 12 pegs (x = 14..146) and 11 pegs (x = 20..140),
 * 12px apart within rows and 12px vertically. Bumper domes on the side
 * walls at x = 0 and 160 sit beside the 11-peg rows. Three cup cells catch
 * a ball near their center and push any other ball out over their walls.
 */
public final class PlinkoSim {
    public static final double W = 160;
    public static final double BALL_R = 3.5;
    public static final double PEG_R = 2.0;
    public static final double G = 0.10; // px/step²
    public static final int ROWS = 13;
    public static final double TOP = 26;
    public static final double DY = 12;
    public static final double DX = 12;
    public static final double SLOT_TOP = 178; // cup rim entry zone
    public static final double FLOOR = 204;
    public static final double BOARD_H = 210;
    public static final double START_Y = 6;
    public static final double MIN_DROP_X = 8;
    public static final double MAX_DROP_X = 152;
    public static final int MAX_STEPS = 3000;

    /** Slot boundaries: 13 cells across the board width. */
    public static final double[] EDGES = {
            0.0, 12.5, 26.0, 39.75, 48.25, 62.0, 75.75, 84.25, 98.0, 111.75, 120.25,
            134.0, 147.5, W,
    };
    /** The three cup cells; every other boundary is a plain divider. */
    public static final int[] CUP_SLOTS = {3, 6, 9};
    /** Per-cup ±px window around cell center that catches. */
    public static final double[] CUP_CATCH = {0.20, 0.12, 0.20};

    /**
     * This stays larger than BALL_R (3.5), so a pushed-off ball clears the divider.
     */
    private static final double DIV = 4.1; // distance a ball is kept from a slot divider
    private static final double[][] PEG_GRID = new double[ROWS][];
    private static final double[] ROW_Y = new double[ROWS];
    /**
     * lastPeg = row * 12 + index. Rows hold at most 12 pegs, so ids are unique and below 13 * 12 =
     * PEG_IDS.
     */
    public static final int PEG_STRIDE = 12;
    public static final int PEG_IDS = 156;
    static {
        for (int r = 0; r < ROWS; r++) {
            PEG_GRID[r] = new double[pegCount(r)];
            for (int i = 0; i < PEG_GRID[r].length; i++) {
                PEG_GRID[r][i] = pegX(r, i);
            }
            ROW_Y[r] = pegY(r);
        }
    }

    public double x, y, vx, vy;
    public int steps;
    public int slot = -1;
    public boolean done;
    /** Peg contacts so far. */
    public int pegHits;
    /** Position + id of the most recent peg contact. */
    public double lastPegX, lastPegY;
    public int lastPeg = -1;

    private boolean checked;
    private final Random rng;

    public PlinkoSim(double dropX, long seed) {
        // Every random draw comes from this one Random in a fixed order. Any added or reordered
        // draw changes every later outcome for the same seed.
        rng = new Random(seed);
        x = Math.max(MIN_DROP_X, Math.min(MAX_DROP_X, dropX));
        y = START_Y;
        // Small random sideways velocity at release.
        vx = (rng.nextDouble() - 0.5) * 0.3;
        vy = 0;
    }

    public static double pegX(int row, int i) {
        return (row % 2 == 0 ? 14 : 20) + DX * i;
    }

    public static int pegCount(int row) {
        return row % 2 == 0 ? 12 : 11;
    }

    public static double pegY(int row) {
        return TOP + row * DY;
    }

    public static int slotAt(double x) {
        for (int i = 0; i < EDGES.length - 1; i++) {
            if (x >= EDGES[i] && x < EDGES[i + 1]) return i;
        }
        // Negative x, and x exactly equal to W, fall in slot 12.
        return EDGES.length - 2; // anything outside the edges counts as the last slot
    }

    /** Runs a drop to completion and returns its slot. */
    public static int resolve(double dropX, long seed) {
        PlinkoSim s = new PlinkoSim(dropX, seed);
        while (!s.done) {
            s.step();
        }
        return s.slot;
    }

    private boolean isCupEdge(int edge) {
        for (int c : CUP_SLOTS) {
            if (edge == c || edge == c + 1) return true;
        }
        return false;
    }

    public void step() {
        if (done) return;
        steps++;
        // A ball still moving after MAX_STEPS ends in the slot under its current x.
        if (steps > MAX_STEPS) {
            slot = slotAt(x);
            done = true;
            return;
        }
        final double m = BALL_R + PEG_R;
        vy += G;
        x += vx;
        y += vy;

        // Peg collisions — only the three board rows nearest the ball.
        int r = (int) Math.floor((y - TOP) / DY + 0.5);
        for (int rr = Math.max(0, r - 1); rr <= r + 1 && rr < ROWS; rr++) {
            double py = ROW_Y[rr];
            if (Math.abs(y - py) >= m) continue; // vertical-distance prefilter
            double[] row = PEG_GRID[rr];
            int i0 = (int) Math.floor((x - row[0]) / DX + 0.5);
            for (int i = Math.max(0, i0 - 1); i <= i0 + 1 && i < row.length; i++) {
                double px = row[i];
                double dx = x - px, dy = y - py, d2 = dx * dx + dy * dy;
                // A zero distance is skipped so the normal division below never divides by zero.
                if (!(d2 < m * m && d2 > 1e-12)) continue;
                double d = Math.sqrt(d2);
                double nx = dx / d, ny = dy / d; // unit normal peg→ball
                // Randomly tilt the bounce normal.
                double j = (rng.nextDouble() - 0.5) * 0.6;
                double nx2 = nx - ny * j, ny2 = ny + nx * j, l = Math.sqrt(nx2 * nx2 + ny2 * ny2);
                nx2 /= l;
                ny2 /= l;
                x = px + nx * m; // depenetrate along the ORIGINAL hit normal
                y = py + ny * m; // (nx,ny), keeping the contact tangent frame
                double vn = vx * nx2 + vy * ny2;
                // The bounce applies only when the ball moves into the peg. Subtracting 1.45 * vn
                // leaves 45% of the normal speed reversed.
                if (vn < 0) {
                    vx -= 1.45 * vn * nx2;
                    vy -= 1.45 * vn * ny2;
                }
                // A ball with almost no sideways speed gets a random kick so it
                // cannot balance on top of a peg.
                if (Math.abs(vx) < 0.08) {
                    vx += (rng.nextDouble() < 0.5) ? 0.25 : -0.25;
                }
                // Damping on every peg hit.
                vx *= 0.9;
                vy *= 0.9;
                pegHits++;
                lastPegX = px;
                lastPegY = py;
                lastPeg = rr * PEG_STRIDE + i;
            }
        }
        // Side-wall bumper domes beside the odd (11-peg) rows.
        if (r >= 0 && r < ROWS && r % 2 == 1) {
            double py = pegY(r);
            for (int side = 0; side < 2; side++) {
                double wx = side == 0 ? 0 : W;
                double dx = x - wx, dy = y - py, d2 = dx * dx + dy * dy;
                double mm = BALL_R + 6;
                if (!(d2 < mm * mm && d2 > 1e-12)) continue;
                double d = Math.sqrt(d2);
                double nx = dx / d, ny = dy / d;
                x = wx + nx * mm;
                y = py + ny * mm;
                double vn = vx * nx + vy * ny;
                if (vn < 0) {
                    vx -= 1.45 * vn * nx;
                    vy -= 1.45 * vn * ny;
                }
                vx *= 0.9;
                vy *= 0.9;
            }
        }
        if (x < BALL_R) { // keep the ball inside the board's side edges
            x = BALL_R;
            vx = Math.abs(vx) * 0.5;
        }
        if (x > W - BALL_R) {
            x = W - BALL_R;
            vx = -Math.abs(vx) * 0.5;
        }
        // On first reaching the slot tops, a ball inside a cup cell is either
        // caught at its center or pushed out over the nearer cup wall.
        if (!checked && y >= SLOT_TOP) {
            checked = true;
            for (int k = 0; k < CUP_SLOTS.length; k++) {
                int ci = CUP_SLOTS[k];
                double c0 = EDGES[ci], c1 = EDGES[ci + 1], cc = (c0 + c1) / 2;
                if (!(x >= c0 && x < c1)) continue;
                // The middle cup centers at 80.0 and catches only x in [79.88, 80.12].
                if (Math.abs(x - cc) <= CUP_CATCH[k]) {
                    x = cc;
                    vx = 0; // settle at the cup center
                } else if (x < cc) {
                    // For cup 3, a ball left of center is moved to 39.75 - 4.1 = 35.65.
                    x = c0 - DIV;
                    vx = -0.5;
                } else {
                    x = c1 + DIV;
                    vx = 0.5;
                }
            }
        }
        if (y > SLOT_TOP - BALL_R) {
            for (int ei = 1; ei < EDGES.length - 1; ei++) {
                if (!checked && isCupEdge(ei)) continue;
                double e = EDGES[ei];
                // A ball within DIV of a divider is pushed to that distance on its current side.
                if (!(Math.abs(x - e) < DIV)) continue;
                if (y < SLOT_TOP + 1) { // near the rim, knock the ball off the divider top
                    vx += x >= e ? 0.35 : -0.35;
                    vy *= 0.5;
                }
                if (x < e) {
                    x = e - DIV;
                    vx = -Math.abs(vx) * 0.4;
                } else {
                    x = e + DIV;
                    vx = Math.abs(vx) * 0.4;
                }
            }
        }
        // Landing clamps the ball to the floor and fixes the slot. Later step() calls return at
        // once.
        if (y >= FLOOR - BALL_R) {
            y = FLOOR - BALL_R;
            slot = slotAt(x);
            done = true;
        }
    }
}
