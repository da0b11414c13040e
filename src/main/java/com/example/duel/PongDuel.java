/*
 * Simulates a two-player Pong match on a 160 by 100 field. input only records each side's target
 * paddle height. step runs once per tick: it moves the paddles toward their targets, checks the
 * timeout, waits out the serve delay, then advances the ball with wall and paddle bounces. A ball
 * passing either end scores a point and re-serves until one side reaches five. encode packs the
 * shared ball, paddle and score state into fixed-point fields.
 */
package com.example.duel;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** Vs Pong: first to 5. 160x100 field, paddle half-height 11, timeout after 4800 ticks. */
public final class PongDuel extends DuelMatch {
    private static final float PW = 160f;
    private static final float PH = 100f;
    private static final float PAD_HALF = 11f;
    private static final float PAD_SPEED = 4.5f;
    private static final int WIN = 5;
    private static final int TIMEOUT = 4800;

    private final Random random;
    private final float[] paddle = {PH / 2, PH / 2};
    /**
     * Heights the paddles are moving toward. input sets them and step chases them at no more than
     * PAD_SPEED per tick.
     */
    private final float[] target = {PH / 2, PH / 2};
    private final int[] points = new int[2];
    private float bx, by, vx, vy;
    private int serveDelay;
    /**
     * Paddle hits since the last serve, which drive the ball speed in bounce.
     */
    private int rally;
    private int result = RUNNING;
    private boolean timedOut;

    public PongDuel(int id, ResourceKey<Level> dimension, BlockPos cabinet, long seed) {
        super(id, "pong_duel", dimension, cabinet, seed);
        this.random = new Random(seed);
        serve(random.nextBoolean() ? 1 : -1);
    }

    private void serve(int toward) {
        bx = PW / 2;
        by = PH / 2;
        // Serve angle is uniform within about ±0.45 radians of horizontal.
        double ang = (random.nextDouble() - 0.5) * 0.9;
        vx = (float) Math.cos(ang) * DuelRules.PONG_BALL_START * toward;
        vy = (float) Math.sin(ang) * DuelRules.PONG_BALL_START;
        // For 30 ticks after a serve the paddles move but the ball stays still.
        serveDelay = 30;
        rally = 0;
    }

    @Override
    public void input(int side, int action, int value) {
        // value is in tenths, so 735 becomes 73.5; the result is clamped to 0..100, and step keeps
        // the paddle itself within 11..89.
        if (action == DuelRules.IN_PADDLE) target[side] = Math.max(0, Math.min(PH, value / 10f));
    }

    @Override
    public void step() {
        ticks++;
        if (result != RUNNING) return;
        for (int s = 0; s < 2; s++) {
            float d = target[s] - paddle[s];
            // Example: target 80 and paddle 50 give d = 30, clamped to 4.5, so the paddle moves to
            // 54.5.
            d = Math.max(-PAD_SPEED, Math.min(PAD_SPEED, d));
            paddle[s] = Math.max(PAD_HALF, Math.min(PH - PAD_HALF, paddle[s] + d));
        }
        // The timeout is checked before any ball movement, so the leader on points wins and equal
        // points give DRAW.
        if (ticks >= TIMEOUT) {
            timedOut = true;
            result = points[0] == points[1] ? DRAW : (points[0] > points[1] ? 0 : 1);
            return;
        }
        if (serveDelay > 0) {
            serveDelay--;
            return;
        }
        // Two half-steps per tick mean a fast ball is tested against the 4-unit paddle window
        // twice per tick rather than once.
        for (int sub = 0; sub < 2; sub++) {
            bx += vx / 2;
            by += vy / 2;
            if (by < 2) {
                by = 2;
                vy = Math.abs(vy);
            } else if (by > PH - 2) {
                by = PH - 2;
                vy = -Math.abs(vy);
            }
            float leftX = 8;
            float rightX = PW - 8;
            // A hit needs the ball moving toward the paddle, x in (4, 8], and its centre within 13
            // of the paddle centre.
            if (vx < 0 && bx <= leftX && bx > leftX - 4 && Math.abs(by - paddle[0]) <= PAD_HALF + 2) {
                bounce(0, leftX);
            } else if (vx > 0 && bx >= rightX && bx < rightX + 4 && Math.abs(by - paddle[1]) <= PAD_HALF + 2) {
                bounce(1, rightX);
            }
            // The return ends the tick, so the fresh serve is not advanced by the second
            // half-step.
            if (bx < -4) {
                point(1);
                return;
            }
            if (bx > PW + 4) {
                point(0);
                return;
            }
        }
    }

    private void bounce(int side, float x) {
        // Where the ball meets the paddle sets the exit angle: 5.5 above centre gives off 0.5 and
        // an angle of 0.5 radians.
        float off = Math.max(-1f, Math.min(1f, (by - paddle[side]) / PAD_HALF));
        rally++;
        // Each hit adds 0.18 to the start speed, up to PONG_BALL_MAX.
        float speed = Math.min(DuelRules.PONG_BALL_MAX, DuelRules.PONG_BALL_START + rally * 0.18f);
        double ang = off * 1.0;
        vx = (float) Math.cos(ang) * speed * (side == 0 ? 1 : -1);
        vy = (float) Math.sin(ang) * speed;
        bx = x;
    }

    private void point(int side) {
        points[side]++;
        // A winning point sets the result without re-serving. Otherwise the ball goes toward the
        // side that conceded.
        if (points[side] >= WIN) result = side;
        else serve(side == 0 ? 1 : -1);
    }

    @Override
    public int result() { return result; }

    @Override
    public boolean timedOut() { return timedOut; }

    @Override
    public int score(int side) { return points[side]; }

    @Override
    public byte[] encode() {
        DuelBuf buf = new DuelBuf();
        buf.i(ticks);
        // Positions are sent ×10 and velocities ×100, rounded. rally is capped at 255 to fit a
        // byte.
        buf.s(Math.round(bx * 10)).s(Math.round(by * 10))
                .s(Math.round(vx * 100)).s(Math.round(vy * 100))
                .s(Math.round(paddle[0] * 10)).s(Math.round(paddle[1] * 10))
                .b(points[0]).b(points[1]).b(serveDelay).b(Math.min(255, rally));
        return buf.bytes();
    }
}
