package com.example.arcade;

import java.util.Random;

/**
 * Air-hockey physics on a flat plane, with no Minecraft types.
 *
 * <p>x runs across the table's width, z along its length, with a goal at each end of z.
 * Every horizontal quantity is in blocks. Mallets move at a bounded top speed per tick.
 */
public final class AirHockeySim {

    /** Playing-surface half-width (sides) and half-length (goals), in blocks. */
    public static final double HALF_W = 0.875;
    /**
     * Contact happens when puck and mallet centres are closer than PUCK_R + MALLET_R = 0.19
     * blocks.
     */
    public static final double HALF_L = 1.375;
    public static final double PUCK_R = 0.08;
    public static final double MALLET_R = 0.11;
    /** Goal half-width — inside it a past-the-line puck scores rather than bounces. */
    public static final double GOAL_HALF = 0.29;

    /** Height of the playing surface. */
    public static final double SURFACE_Y = 0.75;

    /** Collision sub-steps per tick, so a fast puck does not skip past a mallet. */
    public static final int SUBSTEPS = 4;

    /**
     * Speeds are in blocks per tick. friction multiplies the puck's velocity once per tick;
     * wallBounce and malletBounce are restitution factors; minHitSpeed is the least outward speed
     * a mallet hit leaves the puck with.
     */
    public record Params(double friction, double maxPuckSpeed, double wallBounce, double malletBounce,
                         double minHitSpeed) {}

    /** Tuning for an AI mallet. */
    public record AiParams(double maxSpeed, int reactionTicks, double aimError, double strike,
                           double defendDepth, int foresight) {}

    // Live state.
    public double px, pz, vx, vz;

    // Mallets. Index 0 defends the -z goal, 1 the +z goal.
    public final double[] mx = new double[2], mz = new double[2];
    public final double[] mvx = new double[2], mvz = new double[2];

    // Events of the last tick.
    public int wallHits, malletHits;
    public double hitStrength;
    public int lastTouch = -1;

    public final Params params;

    /** +1 for side 1, -1 for side 0. */
    public static double sign(int side) {
        return side == 0 ? -1 : 1;
    }

    /** A mallet's resting point on its own half. */
    public static double home(int side) {
        // 1.075 is inside clampZ's range of up to 1.265 blocks, so a reset mallet is never
        // clamped.
        return sign(side) * 1.075;
    }

    public AirHockeySim(Params params) {
        this.params = params;
        resetMallets();
    }

    public void resetMallets() {
        for (int i = 0; i < 2; i++) { mx[i] = 0; mz[i] = home(i); mvx[i] = 0; mvz[i] = 0; }
    }

    /** A fresh puck at centre, sent slowly towards a random end with a little sideways drift. */
    public void faceOff(Random random) {
        px = 0;
        pz = 0;
        double toward = random.nextBoolean() ? 1 : -1;
        // Sideways drift is in [-0.015, 0.015) blocks per tick.
        vx = (random.nextDouble() - 0.5) * 0.03;
        vz = toward * 0.025;
        lastTouch = -1;
    }

    /** Place a resting puck on the given side's half. */
    public void serve(int towardSide) {
        px = 0;
        pz = sign(towardSide) * 0.6;
        vx = 0;
        vz = 0;
        lastTouch = -1;
    }

    public double speed() {
        return Math.sqrt(vx * vx + vz * vz);
    }

    /** Keep a mallet on its own half and inside the side walls. */
    public static double clampX(double x) {
        double limit = HALF_W - MALLET_R;
        return Math.max(-limit, Math.min(limit, x));
    }

    public static double clampZ(int side, double z) {
        double limit = HALF_L - MALLET_R;
        // Side 0 is held to [-1.265, 0] and side 1 to [0, 1.265], so mallets meet only at the
        // centre line.
        return side == 0 ? Math.max(-limit, Math.min(0.0, z)) : Math.max(0.0, Math.min(limit, z));
    }

    /**
     * Advance one physics tick, sub-stepped.
     *
     * @param targetX desired mallet x per side
     * @param targetZ desired mallet z per side
     * @return the side that SCORED this tick (its opponent conceded), or -1
     */
    public int step(double[] targetX, double[] targetZ, double[] maxSpeed, boolean exists) {
        // Event counters cover only the latest tick. A negative maxSpeed is treated as 0, which
        // holds that mallet still.
        wallHits = 0;
        malletHits = 0;
        hitStrength = 0;
        int scored = -1;

        // Where each mallet starts this tick, and where it ends, limited by its top speed.
        double[] fromX = { mx[0], mx[1] }, fromZ = { mz[0], mz[1] };
        double[] toX = new double[2], toZ = new double[2];
        for (int i = 0; i < 2; i++) {
            double tx = clampX(targetX[i]);
            double tz = clampZ(i, targetZ[i]);
            double dx = tx - fromX[i], dz = tz - fromZ[i];
            double d = Math.sqrt(dx * dx + dz * dz);
            double cap = Math.max(0.0, maxSpeed[i]);
            // The d > 1e-9 test keeps cap / d from dividing by zero when the mallet is already at
            // its target.
            if (d > cap && d > 1.0e-9) {
                dx *= cap / d;
                dz *= cap / d;
            }
            toX[i] = fromX[i] + dx;
            toZ[i] = fromZ[i] + dz;
        }

        for (int sub = 1; sub <= SUBSTEPS; sub++) {
            // f runs 0.25, 0.5, 0.75, 1.0, so the last sub-step puts each mallet exactly on its
            // capped target.
            double f = sub / (double) SUBSTEPS;
            for (int i = 0; i < 2; i++) {
                mx[i] = fromX[i] + (toX[i] - fromX[i]) * f;
                mz[i] = fromZ[i] + (toZ[i] - fromZ[i]) * f;
            }
            // With no puck, the mallets still move and the puck state is left alone.
            if (!exists) continue;

            px += vx / SUBSTEPS;
            pz += vz / SUBSTEPS;
            // Checked before the mallets push, so a puck already past a goal line scores before a
            // mallet can knock it back.
            scored = walls();
            if (scored >= 0) break;
            // Mallets at their sub-step positions, carrying their whole-tick motion into the hit.
            for (int i = 0; i < 2; i++) collide(i, toX[i] - fromX[i], toZ[i] - fromZ[i]);
            // Checked again because a mallet push can move the puck past a wall or over a goal
            // line.
            scored = walls();
            if (scored >= 0) break;
        }
        // Mallet velocity over the whole tick.
        for (int i = 0; i < 2; i++) { mvx[i] = mx[i] - fromX[i]; mvz[i] = mz[i] - fromZ[i]; }
        // On a scoring tick the mallets stay at the sub-step where the goal came, so mvx/mvz cover
        // only part of the move. Friction and the speed cap are skipped then.
        if (exists && scored < 0) {
            vx *= params.friction();
            vz *= params.friction();
            capSpeed();
        }
        // A non-finite puck is reset rather than carried into the next tick.
        if (!Double.isFinite(px) || !Double.isFinite(pz)
                || !Double.isFinite(vx) || !Double.isFinite(vz)) {
            // Together with the next two lines, this leaves a resting puck at the centre with no
            // last touch.
            serve(0);
            px = 0;
            pz = 0;
        }
        return scored;
    }

    private void capSpeed() {
        double s = speed();
        double cap = params.maxPuckSpeed();
        if (s > cap) {
            vx *= cap / s;
            vz *= cap / s;
        }
    }

    private int walls() {
        double wallBounce = params.wallBounce();
        double limitX = HALF_W - PUCK_R;
        if (px < -limitX) {
            // Mirrors the overshoot back inside. Example: limit 0.795 and px -0.82 give -0.77.
            px = -limitX + (-limitX - px);
            // Velocity flips only while it still points outward, so a puck already heading back is
            // not reversed again.
            if (vx < 0) { vx = -vx * wallBounce; wallHits++; }
        } else if (px > limitX) {
            px = limitX - (px - limitX);
            if (vx > 0) { vx = -vx * wallBounce; wallHits++; }
        }
        // Catches an overshoot so large that the mirrored position falls past the opposite wall.
        px = Math.max(-limitX, Math.min(limitX, px));

        for (int side = 0; side < 2; side++) {
            double sign = sign(side);
            double goalLine = sign * HALF_L;
            // The goal test uses the centre of the puck, so a puck scores once its centre crosses
            // HALF_L inside the mouth. Side 0 conceding returns 1, and side 1 conceding returns 0.
            boolean facingGoal = Math.abs(px) < GOAL_HALF;
            // Past the line inside the goal mouth: this side has conceded.
            if (facingGoal && pz * sign > HALF_L) return 1 - side;

            // The puck bounces off the goal posts at each side of the mouth.
            for (int post = -1; post <= 1; post += 2) {
                // Each post is a point at the end of the mouth, so the puck collides with it
                // within PUCK_R.
                double cx0 = post * GOAL_HALF, cz0 = goalLine;
                double dx = px - cx0, dz = pz - cz0;
                double d = dx * dx + dz * dz;
                // The lower bound keeps the normal from dividing by zero when the puck sits
                // exactly on a post.
                if (d < PUCK_R * PUCK_R && d > 1.0e-12) {
                    double dist = Math.sqrt(d);
                    double nx = dx / dist, nz = dz / dist;
                    px = cx0 + nx * PUCK_R;
                    pz = cz0 + nz * PUCK_R;
                    double vn = vx * nx + vz * nz;
                    if (vn < 0) {
                        // Only the normal component is reversed and scaled by wallBounce: v -= (1
                        // + e)·vn·n.
                        vx -= (1 + wallBounce) * vn * nx;
                        vz -= (1 + wallBounce) * vn * nz;
                        wallHits++;
                    }
                }
            }
            // Outside the mouth the end wall is at 1.295 blocks. The overshoot is mirrored back,
            // and max(0, …) keeps the puck on the same half.
            if (Math.abs(px) >= GOAL_HALF && pz * sign > HALF_L - PUCK_R) {
                pz = sign * (Math.max(0.0, (HALF_L - PUCK_R) - (pz * sign - (HALF_L - PUCK_R))));
                if (vz * sign > 0) { vz = -vz * wallBounce; wallHits++; }
            }
        }
        return -1;
    }

    private void collide(int mallet, double mvx, double mvz) {
        double minDist = PUCK_R + MALLET_R;
        double dx = px - mx[mallet], dz = pz - mz[mallet];
        double d2 = dx * dx + dz * dz;
        if (d2 >= minDist * minDist) return;

        double d = Math.sqrt(d2);
        double nx, nz;
        // A puck exactly on the mallet's centre is pushed towards the opponent's goal, +z for
        // mallet 0 and -z for mallet 1.
        if (d < 1.0e-6) {
            nx = 0;
            nz = -sign(mallet);
        } else {
            nx = dx / d;
            nz = dz / d;
        }

        // The puck is moved onto the contact circle even when it is already moving away. Only the
        // velocity change depends on relVn.
        px = mx[mallet] + nx * minDist;
        pz = mz[mallet] + nz * minDist;

        // Reflect the puck's velocity relative to the mallet, so a moving mallet hits harder.
        double relVn = (vx - mvx) * nx + (vz - mvz) * nz;
        if (relVn < 0) {
            double bounce = params.malletBounce();
            vx -= (1 + bounce) * relVn * nx;
            vz -= (1 + bounce) * relVn * nz;
            double out = vx * nx + vz * nz;
            // Tops up the outward component so even a touch from a still mallet sends the puck off
            // at minHitSpeed or faster.
            if (out < params.minHitSpeed()) {
                vx += (params.minHitSpeed() - out) * nx;
                vz += (params.minHitSpeed() - out) * nz;
            }
            malletHits++;
            // hitStrength is the fastest approach speed of any hit this tick, not a sum of hits.
            hitStrength = Math.max(hitStrength, -relVn);
            capSpeed();
        }
        // Any overlap counts as a touch, even one that leaves the velocity unchanged.
        lastTouch = mallet;
        // Keep the pushed-out puck on the table, and the mallet off the puck.
        double reachX = HALF_W - PUCK_R;
        double reachZ = HALF_L - PUCK_R;
        double nx2 = Math.max(-reachX, Math.min(reachX, px));
        // z is not clamped inside the mouth, so a pushed puck can still cross the goal line.
        double nz2 = Math.abs(px) < GOAL_HALF ? pz : Math.max(-reachZ, Math.min(reachZ, pz));
        if (nx2 != px || nz2 != pz) {
            px = nx2; pz = nz2;
            double ddx = mx[mallet] - px, ddz = mz[mallet] - pz;
            double dd = Math.sqrt(ddx * ddx + ddz * ddz);
            // If clamping moved the puck back into the mallet, the mallet gives way instead. It is
            // placed at contact distance, without re-applying clampX/clampZ.
            if (dd < minDist) {
                double ux = dd < 1.0e-6 ? 0 : ddx / dd;
                double uz = dd < 1.0e-6 ? sign(mallet) : ddz / dd;
                mx[mallet] = px + ux * minDist;
                mz[mallet] = pz + uz * minDist;
            }
        }
    }

    // ---- prediction ----

    /** Fold a coordinate that bounces between -limit and limit back into that range. */
    public static double fold(double p, double limit) {
        // Folding repeats every 4·limit. Example: limit 0.795 and p 1.0 give t 1.795, which folds
        // to 0.59.
        if (limit <= 0) return 0;
        double period = 4 * limit;
        double t = ((p + limit) % period + period) % period;
        return t <= 2 * limit ? t - limit : 3 * limit - t;
    }

    /** Where the puck will be {@code horizon} ticks on, allowing for bounces. z is only folded
     *  when the puck is outside the goal mouth. */
    public static double[] predict(double px, double pz, double vx, double vz, double horizon) {
        // Straight-line travel is assumed, with no friction.
        double x = fold(px + vx * horizon, HALF_W - PUCK_R);
        double z = pz + vz * horizon;
        // The mouth test uses the folded, final x rather than the x the puck has when it reaches
        // the end.
        if (Math.abs(x) >= GOAL_HALF) z = fold(z, HALF_L - PUCK_R);
        return new double[] { x, z };
    }

    /**
     * The point an AI mallet should drive to.
     *
     * @param noise a symmetric value in [-1, 1] — positioning error
     * @param shot  a value in [0, 1) — where the AI aims when it has the puck
     */
    public static double[] aiTarget(int side, AiParams a,
                                    double px, double pz, double vx, double vz,
                                    double mx, double mz,
                                    double noise, double shot) {
        double sign = sign(side);
        double home = home(side);
        boolean onOwnHalf = pz * sign > 0;        // the puck is on our half
        double inward = vz * sign;                // > 0 heading towards our goal
        // The defending line lies defendDepth inside this side's goal line.
        double defendZ = sign * (HALF_L - a.defendDepth());
        // Centre distance at contact, 0.19 blocks.
        double reach = MALLET_R + PUCK_R;

        // 1) The puck is heading for our goal and is still in front of the defending line.
        if (inward > 0.012 && pz * sign < defendZ * sign) {
            double tx;
            if (a.foresight() >= 2) {
                // Follow the path to the defending line, bounces included.
                double foreX = px + vx * ((defendZ - pz) / vz);
                // vz cannot be zero here, because the branch needs |vz| > 0.012.
                tx = fold(foreX, HALF_W - PUCK_R);
            } else if (a.foresight() == 1) {
                // This level of foresight ignores bounces and only clamps x to the table.
                tx = Math.max(-HALF_W, Math.min(HALF_W, px + vx * ((defendZ - pz) / vz)));
            } else {
                tx = px;
            }
            // The result stays within the mouth plus one mallet radius, ±0.40 blocks, whatever the
            // noise.
            tx = Math.max(-(GOAL_HALF + MALLET_R), Math.min(GOAL_HALF + MALLET_R,
                    tx + noise * 2.0));
            if (onOwnHalf && Math.abs(pz - mz) < 0.4 && inward < 0.10) {
                // A slow puck close by on our half: step onto it instead of waiting on the line.
                return new double[] { px + noise * 0.5, pz + sign * reach * 0.6 };
            }
            return new double[] { tx, defendZ };
        }

        // 2) The puck is on our half — get behind it and shoot at the opposite goal.
        if (onOwnHalf) {
            double gx;
            double gz = -sign * HALF_L;
            // shot below 0.35 aims left of the goal, below 0.7 aims right, and anything else is a
            // bank shot.
            if (shot < 0.35) gx = -(GOAL_HALF * 0.75);
            else if (shot < 0.7) gx = (GOAL_HALF * 0.75);
            else {
                // Bank shot: aim at the mirror image of a goal point behind the nearer side wall.
                double wall = px >= 0 ? HALF_W - PUCK_R : -(HALF_W - PUCK_R);
                // Mirrors the aim point across the wall. Example: wall 0.795 and point 0.145 give
                // gx 1.445.
                gx = 2 * wall - (shot < 0.85 ? GOAL_HALF * 0.5 : -(GOAL_HALF * 0.5));
            }
            gx += noise * 2.0;
            // Strike only when the mallet is roughly behind the puck on the line to the aim point.
            double adx = gx - px, adz = gz - pz, ad = Math.sqrt(adx * adx + adz * adz);
            // ad is never zero, because the puck is on our half and the aim point is on the far
            // goal line.
            adx /= ad; adz /= ad;
            double behindX = px - adx * (reach + 0.04), behindZ = pz - adz * (reach + 0.04);
            boolean behind = false;
            double rx = px - mx, rz = pz - mz, rd = Math.sqrt(rx * rx + rz * rz);
            // The mallet must be within 0.5 blocks, with the puck within about 32° (cosine 0.85)
            // of the aim line.
            if (rd > 1.0e-6 && rd < 0.5) behind = (rx * adx + rz * adz) / rd > 0.85;
            if (behind) return new double[] { px + adx * a.strike(), pz + adz * a.strike() };
            // On the wrong side of the puck: go around it rather than through it.
            if ((mz - pz) * sign < reach * 0.5) {
                // The mallet sidesteps on the side it is already on, then drops towards its own
                // goal.
                double gdx = mx < px ? -1 : 1;
                return new double[] { px + gdx * (reach + 0.06), pz + sign * (reach + 0.08) };
            }
            return new double[] { behindX, behindZ };
        }

        // 3) The puck is on the far half — track its lane from home.
        double followX = px * 0.45 + noise * 0.5;
        // The mallet shadows the puck's x at 45%, staying at its home depth.
        return new double[] { followX, home };
    }
}
