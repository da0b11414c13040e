/*
 * Simulates a three-ball pinball game in fixed 1/720 s steps. advance() runs step(), which ages
 * the flash and tilt timers, runs timers(), then in sub-steps moves the flippers, moves each free
 * ball through its collisions and sensors, and resolves ball-ball contacts. Sensor crossings and
 * collisions call the scoring methods, which change shared counters, flags and timers and append
 * Event records to events for the caller to read. setFlipper, setPlunger and nudge only change
 * state that the next step reads. When the last live ball drains, endOfBall() builds a bonus list
 * that timers() pays out line by line before nextBall() resets the per-ball state.
 */
package com.example.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Pinball table simulation: fixed-step ball physics, scoring rules and an
 *  event queue for the view. Randomness only comes from the injected generator;
 *  one step() is the atom. */
final class PinballTable {
    // ===== play-field geometry (220 x 415) =====
    static final float W = 220f, H = 415f, R = 6f;
    /**
     * One step is 1/720 s. GRAVITY is in units per second squared. MAX_SPEED caps the Euclidean
     * speed in moveBall before the ball is moved.
     */
    static final float GRAVITY = 640f, STEP = 1f / 720f, MAX_SPEED = 1500f;
    /**
     * Launch speed is PLUNGE_MIN + 730 * charge. A charge of 0 gives 520 upward, 0.5 gives 885 and
     * a full charge gives PLUNGE_MAX = 1250.
     */
    static final float PLUNGE_MIN = 520f, PLUNGE_MAX = PLUNGE_MIN + 730f;
    /**
     * A flipper is 33 units long, and its radius tapers linearly from 6 at the pivot to 3.8 at the
     * tip. The radius halfway along is 4.9.
     */
    static final float FLIP_LEN = 33f, FLIP_R0 = 6f, FLIP_R1 = 3.8f;
    /**
     * Angles are in radians with y pointing down, so rest is below the horizontal and up is above
     * it. The 0.94 rad sweep takes about 0.036 s up at 26 rad/s and 0.063 s down at 15 rad/s.
     */
    static final float FLIP_REST = 0.52f, FLIP_UP = -0.42f;
    static final float FLIP_SPEED_UP = 26f, FLIP_SPEED_DOWN = 15f;
    /**
     * The plunger tip sits at y = PLUNGER_Y + pull * PLUNGER_PULL, so a full pull lowers it from
     * 390 to 406. Everything right of LANE_X0 is the shooter lane.
     */
    static final float LANE_X0 = 194f, PLUNGER_Y = 390f, PLUNGER_PULL = 16f;
    static final int BALLS = 3;
    // ===== timers =====
    static final float SAVE_SECONDS = 10f, MULTIBALL_SAVE = 12f, SKILL_WINDOW = 5f;
    static final float FRENZY_SECONDS = 20f, SUPER_SECONDS = 20f;
    /**
     * Each nudge adds 1 to tilt, which decays by 0.5 per second. Nudges 0.25 s apart reach 1,
     * 1.875, 2.75 (warning) and then 3.625 (tilt), so the fourth quick nudge tilts.
     */
    static final float TILT_WARN = 2f, TILT_LIMIT = 3.2f;
    static final int MAX_BONUS_X = 6;
    // ===== scoring ladder =====
    static final int PTS_SLING = 110, PTS_BUMPER = 1000, PTS_BUMPER_FRENZY = 2500;
    static final int PTS_LANE = 1_000, PTS_LANE_RELIT = 250, PTS_LANES_DONE = 10_000;
    static final int PTS_MAX_BONUS = 25_000, PTS_DROP = 2_500, PTS_BANK = 15_000;
    static final int PTS_SPIN = 150, PTS_ORBIT = 5_000, PTS_RAMP = 7_500;
    static final int PTS_LOCK = 15_000, PTS_MULTIBALL = 25_000;
    static final int PTS_INLANE = 1_000, PTS_OUTLANE = 5_000, PTS_SKILL = 25_000;
    static final int PTS_BEACON = 30_000, PTS_COMBO = 5_000, PTS_FRENZY_START = 20_000;
    static final int PTS_EXTRA_BALL = 25_000;
    /**
     * The jackpot of the n-th multiball starts at 50 000 + 25 000 * (n - 1) and grows during play.
     * A super jackpot pays SUPER_MULT times the current value.
     */
    static final int JACKPOT_BASE = 50_000, JACKPOT_STEP = 25_000, SUPER_MULT = 3;
    // bonus ladder base values (x bonus multiplier at ball end)
    static final int BONUS_CREEPER = 200, BONUS_ORE = 1_500, BONUS_RAMP = 4_000;
    static final int BONUS_ORBIT = 3_000, BONUS_SPIN = 40, BONUS_LANE = 750;
    // ===== game flags (bit set) =====
    static final int FLAG_MULTIBALL = 1, FLAG_SUPER_JACKPOT = 2, FLAG_FRENZY = 4;
    static final int FLAG_EXTRA_BALL = 8, FLAG_SKILL_SHOT = 16, FLAG_BEACON = 32;
    // ===== segment owner ids =====
    static final int WALL = 0, RUBBER = 1, SLING_L = 2, SLING_R = 3, GATE = 4;
    static final int DROP0 = 10, PLUNGER = 20;
    // ===== shots (combo identity) =====
    static final int SHOT_LORBIT = 0, SHOT_PORTAL = 1, SHOT_MINECART = 2, SHOT_RORBIT = 3;
    // ===== bonus ladder lines =====
    static final int BL_CREEPERS = 0, BL_ORES = 1, BL_RAMPS = 2, BL_ORBITS = 3;
    /**
     * Each entry in bonusLines starts with one of these ids. BL_TOTAL marks the line whose value
     * is added to the score.
     */
    static final int BL_SPINS = 4, BL_LANES = 5, BL_MULT = 6, BL_TOTAL = 7;
    // transit kinds
    static final int TR_NONE = 0, TR_PORTAL = 1, TR_MINECART = 2;
    /**
     * These are the seconds a ball spends inside the portal or minecart ramp before transitOut
     * puts it back in play.
     */
    static final float PORTAL_TIME = 0.9f, MINECART_TIME = 1.0f;

    /**
     * These are the kinds of event queued for the view. Each is recorded with a position and a
     * type-specific value.
     */
    enum Ev {
        BUMPER, SLING, FLIP, LANE, LANES_DONE, DROP, BANK, SPIN, ORBIT, RAMP,
        PORTAL, LOCK_LIT, LOCK, MULTIBALL, MULTIBALL_END, JACKPOT,
        SUPER_LIT, SUPER_JACKPOT, FRENZY_LIT, FRENZY, FRENZY_END,
        EXTRA_LIT, EXTRA_BALL, SHOOT_AGAIN, BEACON, COMBO,
        INLANE, OUTLANE, DRAIN, SAVED, TILT_WARN, TILT,
        BONUS_LINE, BALL_END, GAME_OVER,
        PLUNGE, SKILL, HIT, NUDGE, NEW_BALL, TRANSIT_OUT, BALL_SEARCH
    }

    /**
     * value holds the points for scoring events. For other events it holds a code: the flipper
     * side for FLIP (0 left, 1 right), the charge percent for PLUNGE (0 when automatic), the exit
     * id for TRANSIT_OUT, the live count for DRAIN, or the line index for BONUS_LINE.
     */
    record Event(Ev type, float x, float y, long value) {}
    /**
     * A line obstacle. e is the restitution used for impacts faster than 60, kick is an extra
     * outward speed applied only by slingshots, and oneWay segments block only from their front
     * side.
     */
    record Seg(float x0, float y0, float x1, float y1, float e, float kick,
               int id, boolean oneWay) {}
    /**
     * A round bumper. A non-zero kick raises the outward speed after a bounce to at least that
     * value.
     */
    record Circle(float x, float y, float r, float e, float kick, int id) {}

    /**
     * px and py hold the position before the current sub-step. Sensors, unCross and the one-way
     * test compare them with x and y to detect crossings. anchorX, anchorY and stillT drive the
     * stuck-ball check in watchdog.
     */
    static final class Ball {
        float x, y, vx, vy, px, py;
        int transit;          // TR_* while being carried inside a ramp
        float transitT;
        /**
         * A negative autoT means no automatic launch is pending. Otherwise the ball is launched
         * with autoCharge once time reaches autoT, but only if it is still in the lane.
         */
        float autoT = -1f;    // future auto-plunge time
        float autoCharge;
        // stuck-ball watchdog
        float stillT, anchorX, anchorY;
    }

    /**
     * side mirrors the x axis, so both flippers share the same angle constants. omega is non-zero
     * only while the flipper is swinging, and it is negative while rising.
     */
    static final class Flipper {
        final float px, py;
        final int side; // +1 left, -1 right
        float angle = FLIP_REST, omega;
        boolean held; // live key state
        Flipper(float px, float py, int side) {
            this.px = px; this.py = py; this.side = side;
        }
        /**
         * For the left flipper at rest (angle 0.52), the tip is at about (86.6, 374.4). The right
         * flipper's tip mirrors to x of about 115.4.
         */
        float tipX() { return px + side * (float) Math.cos(angle) * FLIP_LEN; }
        float tipY() { return py + (float) Math.sin(angle) * FLIP_LEN; }
    }

    // ===== state =====
    final List<Seg> walls = new ArrayList<>();
    final List<Circle> bumpers = new ArrayList<>();
    final Seg[] drops = new Seg[3];
    /**
     * A fallen target stays down until timers() clears all three. A dropResetT of -1 means no
     * reset is scheduled.
     */
    final boolean[] dropDown = new boolean[3];
    final float[] dropFlash = new float[3];
    float dropResetT = -1f;

    /**
     * The two pivots are 86 units apart at y 358. The flippers point toward each other because of
     * their opposite side values.
     */
    final Flipper left = new Flipper(58, 358, 1), right = new Flipper(144, 358, -1);
    final List<Ball> balls = new ArrayList<>();
    /**
     * Events are only appended here. Reading and clearing the list is left to the caller.
     */
    final List<Event> events = new ArrayList<>();
    final float[] bumperFlash = new float[3], slingFlash = new float[2];
    final float[] shotFlash = new float[4]; // per-shot flash timers
    /**
     * There are three top-lane lights and one torch per shot id.
     */
    final boolean[] lanes = new boolean[3], torches = new boolean[4];
    final boolean[] jackpotLit = new boolean[2]; // [0]=portal [1]=minecart, per multiball
    final Random random;

    /**
     * time is the simulated seconds since construction. pull runs from 0 to 1. A timestamp of -1
     * means the matching window is closed.
     */
    float time, pull, skillUntil = -1f, saveUntil;
    /**
     * This stays true from a new ball until its first manual plunge. During that time the skill
     * lane cycles and the first plunge opens ball save and the skill window.
     */
    boolean plungerHeld, waitingPlunge = true;
    int skillLane;

    float spinAngle, spinVel;
    /**
     * lastShot and lastShotT identify the previous shot, which shot() uses to detect combos.
     */
    int flags, lastShot = -1;
    float lastShotT = -10f;
    int combo, bankLevel = 1;
    // bonus-X advancing bonus + its ladder counters
    int bonusX = 1;
    int bCreepers, bOres, bRamps, bOrbits, bSpins, bLanes;

    // ===== lock, multiball and jackpots =====
    int lockLit, locked, pendingRelease;
    float releaseT;
    boolean mbActive;
    int multiballs;
    long jackpotValue = JACKPOT_BASE;
    float superUntil = -1f;
    int jackpots, superJackpots;
    // ===== frenzy and extra ball =====
    int creeperHits, frenzyNeed = 25;
    boolean frenzyLit;
    float frenzyUntil = -1f;
    long frenzyTotal;
    int extraAwarded, extraBalls;
    // ===== end-of-ball bonus count =====
    final List<long[]> bonusLines = new ArrayList<>();
    int bonusShown;
    float bonusNextT, ballEndT = -1f;
    long bonusTotal;
    // watchdog counters
    int escapes, searches;

    // ===== score and ball state =====
    long score;
    int ball = 1, totalRamps;
    boolean tilted, gameOver, extraLit, bonusCounting;
    float tilt;
    float lastNudge = -10f;

    /**
     * Uses an unseeded generator. Pass a seeded Random to the other constructor to make nudges,
     * auto-plunge charges and stuck-ball kicks repeatable.
     */
    PinballTable() { this(new Random()); }

    /**
     * Builds the static geometry and then places the first ball in the lane waiting for the
     * player. The order of walls is the order collideSeg checks them in each sub-step.
     */
    PinballTable(Random random) {
        this.random = random;
        // --- main loop: near semicircle (rounded dome) ---
        int n = 28;
        float px = LANE_X0 + 18, py = 110;
        for (int k = 1; k <= n; k++) {
            double a = -Math.PI * k / n;
            float x = 110 + 102 * (float) Math.cos(a), y = 110 + 102 * (float) Math.sin(a);
            wall(px, py, x, y, 0.30f);
            px = x; py = y;
        }
        // right outer wall
        wall(LANE_X0 + 18, 110, LANE_X0 + 18, 435, 0.30f);
        // left outer wall
        wall(8, 110, 8, 435, 0.30f);
        // --- shooter lane ---
        wall(LANE_X0, 150, LANE_X0, 435, 0.30f);
        // This gate's front side faces away from the lane, so a ball leaving the shooter lane
        // passes freely while a ball coming back from the field is blocked.
        walls.add(new Seg(LANE_X0, 150, LANE_X0 + 18, 150 - 18, 0.30f, 0, GATE, true));
        // These four posts split the top into three lanes 28 units wide. That width matches the (x
        // - 59) / 28 lane index in sensors.
        for (float x : new float[]{59, 87, 115, 143}) rubber(x, 40, x, 58, 0.45f);

        // --- horseshoes ---
        wall(26, 110, 26, 200, 0.30f);
        // The left horseshoe arc starts at angle pi, the point (26, 110), so it joins the wall at
        // x 26.
        arc(110, 110, 84, Math.PI, 3.7384952577718535, 7);
        wall(26, 140, 50, 150, 0.30f);
        wall(50, 150, 50, 196, 0.30f);
        wall(176, 110, 176, 200, 0.30f);
        // The right arc starts at angle 0, the point (176, 110), and runs through negative angles,
        // which are upward on screen.
        arc(110, 110, 66, 0, -0.6597344572538565, 6);
        wall(176, 140, 152, 150, 0.30f);
        wall(152, 150, 152, 196, 0.30f);
        // --- one-way 45-degree guides above the lanes ---
        walls.add(new Seg(8, 214, 36, 242, 0.30f, 0, GATE, true));
        walls.add(new Seg(166, 242, LANE_X0, 214, 0.30f, 0, GATE, true));
        // one-way chevron above the drop targets
        walls.add(new Seg(75, 232, 100.5f, 225, 0.30f, 0, GATE, true));
        walls.add(new Seg(100.5f, 225, 126, 232, 0.30f, 0, GATE, true));

        // --- slingshots ---
        rubber(28, 290, 28, 335, 0.4f); wall(28, 335, 57, 346, 0.25f);
        rubber(174, 290, 174, 335, 0.4f); wall(174, 335, 145, 346, 0.25f);
        rubber(44, 280, 44, 318, 0.4f); rubber(44, 318, 60, 330, 0.4f);
        // The sling face has restitution 0.6 and a kick of 290. Its owner id routes it into the
        // kick-and-score branch of collideSeg.
        walls.add(new Seg(44, 280, 60, 330, 0.60f, 290, SLING_L, false));
        rubber(158, 280, 158, 318, 0.4f); rubber(158, 318, 142, 330, 0.4f);
        walls.add(new Seg(142, 330, 158, 280, 0.60f, 290, SLING_R, false));

        // The targets start at x 75, 92 and 109 and are each 17 wide at y 232. They are drawn
        // right to left, so their front faces downward: they block only balls rising into them,
        // with no side margin.
        for (int i = 0; i < 3; i++) {
            float x0 = 75 + i * 17;
            drops[i] = new Seg(x0 + 17, 232, x0, 232, 0.30f, 0, DROP0 + i, true);
        }
        // three bumpers
        bumpers.add(new Circle(78, 118, 12, 0.85f, 380, 0));
        bumpers.add(new Circle(124, 118, 12, 0.85f, 380, 1));
        bumpers.add(new Circle(101, 86, 12, 0.85f, 380, 2));
        // Passing false leaves the first ball waiting for a manual plunge.
        newBallInLane(false);
    }

    /**
     * Splits the angle range into n equal steps and adds one wall chord per step, each starting
     * where the previous one ended.
     */
    private void arc(float cx, float cy, float r, double a0, double a1, int n) {
        float px = cx + r * (float) Math.cos(a0), py = cy + r * (float) Math.sin(a0);
        for (int k = 1; k <= n; k++) {
            double a = a0 + (a1 - a0) * k / n;
            float x = cx + r * (float) Math.cos(a), y = cy + r * (float) Math.sin(a);
            wall(px, py, x, y, 0.30f);
            px = x; py = y;
        }
    }
    private void wall(float x0, float y0, float x1, float y1, float e) {
        walls.add(new Seg(x0, y0, x1, y1, e, 0, WALL, false));
    }
    private void rubber(float x0, float y0, float x1, float y1, float e) {
        walls.add(new Seg(x0, y0, x1, y1, e, 0, RUBBER, false));
    }
    private void emit(Ev type, float x, float y, long value) { events.add(new Event(type, x, y, value)); }
    /**
     * These return false once the end time has passed, and the -1 markers are never later than
     * time.
     */
    boolean frenzy() { return frenzyUntil > time; }
    boolean superLit() { return superUntil > time; }

    // ===== scoring helpers =====

    private long add(long pts, float ex, float ey, Ev type) {
        // This is the normal scoring path. It adds nothing while tilted. Any scoring other than
        // LANE, SKILL or PLUNGE closes the skill-shot window. During a frenzy the points double
        // and are also added to frenzyTotal; for example a frenzy bumper pays 2500 * 2 = 5000.
        if (tilted) return 0;
        if (type != Ev.LANE && type != Ev.SKILL && type != Ev.PLUNGE) skillUntil = -1f;
        if (frenzy()) { pts *= 2; frenzyTotal += pts; }
        score += pts; emit(type, ex, ey, pts); return pts;
    }
    /**
     * Adds points without frenzy doubling and without closing the skill window. Jackpots and super
     * jackpots use it, so they always pay the plain jackpotValue.
     */
    private void addRaw(long pts, float ex, float ey, Ev type) {
        if (tilted) return;
        score += pts; emit(type, ex, ey, pts);
    }

    /**
     * Counts balls on the table, including those in the lane or inside a ramp, plus balls still
     * queued to come out of the portal. A queued release therefore keeps the ball in play.
     */
    int live() { return balls.size() + pendingRelease; }
    boolean multiball() { return mbActive; }

    // ===== controls =====

    private Ball newBallInLane(boolean auto) {
        // The new ball rests just above the plunger tip at (203, 383.5). With auto, it launches
        // 0.8 s later at a random charge of 0.55 to 0.9, which is a speed of about 922 to 1177.
        Ball b = new Ball();
        b.x = LANE_X0 + 9; b.y = PLUNGER_Y - 6.5f; b.px = b.x; b.py = b.y;
        b.anchorX = b.x; b.anchorY = b.y;
        if (auto) { b.autoT = time + 0.8f; b.autoCharge = 0.55f + random.nextFloat() * 0.35f; }
        balls.add(b);
        return b;
    }

    /**
     * This holds only below the gate's lower end, so a ball above y 150 on the right side counts
     * as in the field.
     */
    static boolean inLane(Ball b) { return b.x > LANE_X0 && b.y > 150; }

    /** Press or release a flipper; left rotates the lit lanes leftwards, right rotates them rightwards. */
    void setFlipper(boolean isLeft, boolean down) {
        // Lanes rotate only on the press edge, so holding a key does not keep rotating them. Left
        // shifts each light one index down with index 0 wrapping to 2, turning [F,T,F] into
        // [T,F,F]. Right shifts them up, turning [F,T,F] into [F,F,T]. held is stored even when
        // tilted, so releases still register.
        Flipper f = isLeft ? left : right;
        if (down && !f.held && !tilted && !gameOver) {
            emit(Ev.FLIP, f.px, f.py, isLeft ? 0 : 1);
            // the lit lanes follow the flipper press
            boolean[] l = lanes;
            if (isLeft) { boolean t = l[0]; l[0] = l[1]; l[1] = l[2]; l[2] = t; }
            else { boolean t = l[2]; l[2] = l[1]; l[1] = l[0]; l[0] = t; }
        }
        f.held = down;
    }

    void setPlunger(boolean down) {
        // A launch happens only on the release edge, using the pull accumulated by step() while
        // the button was held.
        if (!down && plungerHeld) release(pull);
        plungerHeld = down;
    }

    private void release(float charge) {
        for (Ball b : balls) {
            // Every free lane ball near the tip is launched, not just one. A ball higher up the
            // lane than 12 units above the tip is skipped. With pull 1 the tip is at 406, so a
            // ball resting at about 400 is launched and one at 300 is not.
            if (b.transit != TR_NONE || !inLane(b)) continue;
            float tipY = PLUNGER_Y + pull * PLUNGER_PULL;
            if (b.y <= tipY - R - 6) continue; // tip not pushing this ball
            b.vy = -(PLUNGE_MIN + (PLUNGE_MAX - PLUNGE_MIN) * charge);
            b.vx = 0; b.autoT = -1;
            emit(Ev.PLUNGE, b.x, b.y, Math.round(charge * 100));
            if (waitingPlunge) { // ball save and the skill shot window open
                waitingPlunge = false;
                saveUntil = time + SAVE_SECONDS;
                skillUntil = time + SKILL_WINDOW;
            }
        }
        // pull resets after each release, so the next launch starts from no charge.
        pull = 0;
    }

    void nudge() {
        // Nudges are rate-limited to one per 0.25 s. Each nudge shoves every free field ball
        // upward by 130 and sideways by a random amount of plus or minus 40, plus 25 toward the
        // centre line. The shove still happens after a tilt; only the tilt meter stops counting.
        if (gameOver || time - lastNudge < 0.25f) return;
        lastNudge = time;
        for (Ball b : balls) if (b.transit == TR_NONE && !inLane(b)) {
            b.vx += (random.nextFloat() - 0.5f) * 80 + (b.x < W / 2 ? 25 : -25);
            b.vy -= 130;
        }
        emit(Ev.NUDGE, 0, 0, 0);
        if (tilted) return;
        tilt += 1;
        // Tilting drops both flippers and ends any running frenzy. After that, add and addRaw
        // score nothing until nextBall clears tilted.
        if (tilt >= TILT_LIMIT) {
            tilted = true;
            left.held = false; right.held = false;
            frenzyUntil = -1;
            emit(Ev.TILT, W / 2, H / 2, 0);
        } else if (tilt >= TILT_WARN) {
            emit(Ev.TILT_WARN, W / 2, H / 2, 0);
        }
    }

    /** Advance simulated time (fixed physics steps). */
    void advance(float seconds) {
        // Converts seconds to whole fixed steps by rounding and caps the count at 72 steps (0.1 s)
        // per call. Time beyond the cap is dropped, not carried over. For example, 1/60 s runs 12
        // steps and 0.5 s still runs only 72. The loop also stops as soon as a step sets gameOver.
        int steps = Math.min(72, Math.round(seconds / STEP));
        for (int i = 0; i < steps && !gameOver; i++) step();
    }

    /** One fixed physics step — the whole engine atom. */
    void step() {
        // A step ages the timers, charges the plunger, runs timers() and the spinner, and then
        // moves the flippers and balls in sub-steps. Only after that does it handle ramp transit,
        // automatic launches, the watchdog and drains, once per step.
        float dt = STEP;
        time += dt;
        tilt = Math.max(0, tilt - 0.5f * dt);
        for (int i = 0; i < 3; i++) {
            bumperFlash[i] = Math.max(0, bumperFlash[i] - dt);
            dropFlash[i] = Math.max(0, dropFlash[i] - dt);
        }
        for (int i = 0; i < 4; i++) shotFlash[i] = Math.max(0, shotFlash[i] - dt);
        slingFlash[0] = Math.max(0, slingFlash[0] - dt);
        slingFlash[1] = Math.max(0, slingFlash[1] - dt);
        // Holding the plunger for 0.9 s reaches a full charge of 1.
        if (plungerHeld) pull = Math.min(1, pull + dt / 0.9f);
        // The skill lane cycles 0, 1, 2 every 0.6 s while the ball waits. At time 1.3, 1.3 / 0.6 =
        // 2.17 gives lane 2.
        if (waitingPlunge) skillLane = (int) ((time / 0.6f) % 3);
        timers();
        spinner(dt);

        // fast is the largest distance any flipper tip or free ball can cover this step, with the
        // ball measured in Manhattan speed plus one step of gravity. Sub-steps are ceil(fast /
        // 1.5) clamped to 1 to 4. A rising flipper tip covers 26 * 33 / 720 = 1.19, which needs 1
        // sub-step. A ball with vx = vy = 900 covers about 2.5, which needs 2 sub-steps of 1/1440
        // s.
        float fast = Math.abs(left.omega) * FLIP_LEN * dt;
        fast = Math.max(fast, Math.abs(right.omega) * FLIP_LEN * dt);
        for (Ball b : balls) if (b.transit == TR_NONE)
            fast = Math.max(fast, (Math.abs(b.vx) + Math.abs(b.vy) + GRAVITY * dt) * dt);
        int subs = Math.max(1, Math.min(4, (int) Math.ceil(fast / 1.5f)));
        float h = dt / subs;
        for (int s = 0; s < subs; s++) {
            flipper(left, h);
            flipper(right, h);
            // Balls are iterated backwards because moveBall can remove the current ball (a lock)
            // or append a new one. Removing at index i does not skip any ball, and an appended
            // ball is not moved until the next sub-step.
            for (int i = balls.size() - 1; i >= 0; i--) {
                Ball b = balls.get(i);
                if (b.transit != TR_NONE) continue;
                moveBall(b, h);
            }
            for (int i = 0; i < balls.size(); i++)
                for (int j = i + 1; j < balls.size(); j++) ballBall(balls.get(i), balls.get(j));
        }
        // Iterating backwards lets a drained ball be removed at index i before drained() may
        // append a saved ball, which is not visited in this pass.
        for (int i = balls.size() - 1; i >= 0; i--) {
            Ball b = balls.get(i);
            if (b.transit != TR_NONE) {
                b.transitT += dt;
                float len = b.transit == TR_PORTAL ? PORTAL_TIME : MINECART_TIME;
                if (b.transitT >= len) transitOut(b);
                continue;
            }
            // The automatic launch fires only while the ball is still in the lane. A ball that has
            // left keeps autoT until the watchdog resets it or it returns to the lane.
            if (b.autoT >= 0 && time >= b.autoT && inLane(b)) {
                b.autoT = -1;
                b.vy = -(PLUNGE_MIN + (PLUNGE_MAX - PLUNGE_MIN) * b.autoCharge);
                emit(Ev.PLUNGE, b.x, b.y, 0);
            }
            watchdog(b, dt);
            // A ball counts as drained once its centre is more than R below the table, past y 421.
            if (b.y > H + R) { // drained below the table
                balls.remove(i);
                drained(b);
            }
        }
    }

    private void timers() {
        if (dropResetT >= 0 && time >= dropResetT) {
            boolean clear = true;
            // The bank resets only when no free ball is inside the box x 66 to 135, y 212 to 246
            // around the targets. Otherwise the check repeats every step until the area is clear.
            for (Ball b : balls) clear &= b.transit != TR_NONE || !(b.y > 212 && b.y < 246 && b.x > 66 && b.x < 135);
            if (clear) { // no ball sits over the bank
                dropResetT = -1;
                for (int i = 0; i < 3; i++) dropDown[i] = false;
            }
        }
        // Queued balls leave the portal one at a time, 0.7 s apart, at (38, 186) heading right and
        // down.
        if (pendingRelease > 0 && time >= releaseT) { // drop a ball out of the portal
            pendingRelease--;
            releaseT = time + 0.7f;
            Ball b = new Ball();
            b.x = LANE_X0 - 156; b.y = 186; b.vx = 30; b.vy = 170;
            b.px = b.x; b.py = b.y; b.anchorX = b.x; b.anchorY = b.y;
            balls.add(b);
            emit(Ev.TRANSIT_OUT, b.x, b.y, 1);
        }
        if (frenzyUntil >= 0 && time >= frenzyUntil) {
            frenzyUntil = -1;
            emit(Ev.FRENZY_END, W / 2, H / 2, frenzyTotal);
        }
        // If the super jackpot expires during multiball, both regular jackpots light again.
        if (superUntil >= 0 && time >= superUntil) {
            superUntil = -1;
            if (mbActive) { jackpotLit[0] = true; jackpotLit[1] = true; }
        }
        // Multiball ends once at most one ball is live and the multiball save window has passed. A
        // ball that drains during the save window is replaced, so the count stays up until then.
        if (mbActive && live() <= 1 && time >= saveUntil) {
            mbActive = false;
            jackpotLit[0] = false; jackpotLit[1] = false; superUntil = -1;
            emit(Ev.MULTIBALL_END, W / 2, H / 2, 0);
        }
        // One bonus line is shown every 0.55 s, or every 0.15 s while a flipper is held. Only the
        // BL_TOTAL line changes the score, and it is added directly, bypassing tilt and frenzy
        // handling. After the last line, the next ball comes 1.0 s later, or 0.3 s later with a
        // flipper held.
        if (bonusCounting && time >= bonusNextT) {
            boolean fastCount = left.held || right.held; // holding a flipper speeds up the count
            if (bonusShown < bonusLines.size()) {
                long[] line = bonusLines.get(bonusShown++);
                if (line[0] == BL_TOTAL) score += line[3];
                emit(Ev.BONUS_LINE, W / 2, H / 2, bonusShown - 1);
                bonusNextT = time + (fastCount ? 0.15f : 0.55f);
            } else {
                bonusCounting = false;
                ballEndT = time + (fastCount ? 0.3f : 1.0f);
            }
        }
        if (ballEndT >= 0 && time >= ballEndT) {
            ballEndT = -1;
            nextBall();
        }
    }

    /**
     * The spinner slows by an exponential decay of 1.4 per second plus a linear 0.6 per second,
     * and stops below 0.05. A spin is scored each time spinAngle * 2 crosses a whole number, which
     * is every 0.5 of angle. At spinVel 12 that is about every 30 steps.
     */
    private void spinner(float dt) {
        if (spinVel <= 0.05f) { spinVel = 0; return; }
        float before = spinAngle;
        spinAngle += spinVel * dt;
        spinVel *= (float) Math.exp(-1.4f * dt);
        spinVel = Math.max(0, spinVel - 0.6f * dt);
        if ((int) (spinAngle * 2) != (int) (before * 2)) { // each half turn
            bSpins++;
            add(PTS_SPIN, 17, 180, Ev.SPIN);
        }
        // Subtracting 1000 keeps the float precise and does not move the half-unit boundaries,
        // because 1000 * 2 is a whole number.
        if (spinAngle > 1000) spinAngle -= 1000;
    }

    /**
     * The flipper moves at a constant rate toward its target and clamps there, with no easing.
     * omega keeps the signed rate while moving and becomes 0 on arrival. collideFlipper and the
     * sub-step count read it.
     */
    private void flipper(Flipper f, float dt) {
        boolean up = f.held && !tilted && !gameOver;
        float target = up ? FLIP_UP : FLIP_REST;
        if (f.angle > target) {
            f.omega = -FLIP_SPEED_UP;
            f.angle = Math.max(target, f.angle + f.omega * dt);
        } else if (f.angle < target) {
            f.omega = FLIP_SPEED_DOWN;
            f.angle = Math.min(target, f.angle + f.omega * dt);
        }
        if (f.angle == target) f.omega = 0;
    }

    private void moveBall(Ball b, float dt) {
        b.px = b.x; b.py = b.y;
        // Velocity is updated before position, using gravity and then linear drag of 0.12 per
        // second, and is then capped at MAX_SPEED. For example, a speed of 1800 is scaled down to
        // 1500 in its original direction.
        b.vy += GRAVITY * dt;
        float damp = 1 - 0.12f * dt;
        b.vx *= damp; b.vy *= damp;
        float sp = (float) Math.hypot(b.vx, b.vy);
        if (sp > MAX_SPEED) { b.vx *= MAX_SPEED / sp; b.vy *= MAX_SPEED / sp; }
        b.x += b.vx * dt;
        b.y += b.vy * dt;

        collideFlipper(b, left);
        collideFlipper(b, right);
        // A tilted ball still collides with a standing target but does not knock it down. The
        // reported point x1() + 8.5 is the centre of the target, for example 83.5 for the first
        // one.
        for (int i = 0; i < 3; i++) if (!dropDown[i] && collideSeg(b, drops[i]) && !tilted) {
            // a standing drop target falls when hit
            dropDown[i] = true;
            dropFlash[i] = 0.3f;
            bOres++;
            add(PTS_DROP, drops[i].x1() + 8.5f, 232, Ev.DROP);
            if (dropDown[0] && dropDown[1] && dropDown[2]) bankDone();
        }
        for (Seg s : walls) collideSeg(b, s);
        // The tip is rebuilt each sub-step from the current pull. As a one-way segment facing up,
        // it supports balls above it and lets any ball below it pass.
        float py = PLUNGER_Y + pull * PLUNGER_PULL; // live plunger tip
        collideSeg(b, new Seg(LANE_X0, py, LANE_X0 + 18, py, 0.1f, 0, PLUNGER, true));
        for (Circle c : bumpers) if (collideCircle(b, c)) bumperHit(c);
        // The second wall pass pushes the ball out of any wall that the plunger or bumper
        // corrections moved it into.
        for (Seg s : walls) collideSeg(b, s); // de-stuck pass
        sensors(b);
    }

    private void sensors(Ball b) {
        // Every test checks whether the path from the previous to the current position crossed a
        // line, so it runs once per sub-step and fires once per crossing.
        float y0 = b.py, y1 = b.y, x = b.x;
        // A downward crossing of y 50 between x 59 and 143 picks the lane by its 28-unit band. At
        // x 100 the index is (100 - 59) / 28 = 1.46, which is lane 1.
        if (y0 < 50 && y1 >= 50 && x >= 59 && x < 143) {
            int lane = (int) ((x - 59) / 28);
            laneHit(lane, b);
        }
        // Crossing y 180 in either direction in the left channel sets the spin rate to the larger
        // of its current value and |vy| / 40, capped at 12. At vy -400 that is 10.
        if (x > 8 && x < 26 && ((y0 < 180) != (y1 < 180)))
            spinVel = Math.min(12, Math.max(spinVel, Math.abs(b.vy) / 40)); // spinner blade crossing
        boolean up = y0 > y1;
        // Orbits count only on an upward crossing of y 165, in the left channel (x 8 to 26) or the
        // right one (x 176 to 194).
        if (up && y0 > 165 && y1 <= 165) {
            if (x > 8 && x < 26) orbit(SHOT_LORBIT, b);
            else if (x > LANE_X0 - 18 && x < LANE_X0) orbit(SHOT_RORBIT, b);
        }
        // ramp entrances inside the horseshoes
        if (up && y0 > 180 && y1 <= 180) {
            // These return because portal and minecart may remove the ball or put it into transit,
            // so the lane checks below must not run for it.
            if (x > 26 && x < 50) { portal(b); return; }
            if (x > 152 && x < 176) { minecart(b); return; }
        }
        // Only downward crossings of y 300 count. The inlanes lie between the walls and the sling
        // faces, and the outlanes lie outside them.
        if (y0 < 300 && y1 >= 300) {
            if (x > 28 && x < 44 || x > 158 && x < 174) add(PTS_INLANE, x, 300, Ev.INLANE);
            else if (x > 8 && x < 28 || x > 174 && x < 194) add(PTS_OUTLANE, x, 300, Ev.OUTLANE);
        }
    }

    // ===== scoring events =====

    private void bumperHit(Circle c) {
        // Each bumper hit during multiball raises the jackpot by 50 000 / 50 = 1000. The frenzy
        // lights only when it is neither lit nor running, so hits beyond the threshold do not
        // relight it.
        if (tilted) return;
        bumperFlash[c.id()] = 0.15f;
        bCreepers++;
        creeperHits++;
        add(frenzy() ? PTS_BUMPER_FRENZY : PTS_BUMPER, c.x(), c.y(), Ev.BUMPER);
        if (mbActive) jackpotValue += JACKPOT_BASE / 50; // every hit raises the jackpot
        // the frenzy lights after enough bumper hits
        if (!frenzyLit && !frenzy() && creeperHits >= frenzyNeed) {
            frenzyLit = true;
            emit(Ev.FRENZY_LIT, 185, 175, 0);
        }
    }

    private void laneHit(int lane, Ball b) {
        // Any lane hit inside the window closes it, and only a hit on the cycling skillLane pays.
        // The award rises by 5000 per ball number, so ball 3 pays 35 000.
        if (skillUntil > time) { // the skill-shot lane was timed on the plunge
            skillUntil = -1;
            if (lane == skillLane && !tilted) {
                flags |= FLAG_SKILL_SHOT;
                add(PTS_SKILL + 5_000L * (ball - 1), b.x, 46, Ev.SKILL);
            }
        }
        // An unlit lane pays 1000 and counts toward the bonus. A lit lane pays only 250.
        if (!lanes[lane]) {
            lanes[lane] = true;
            bLanes++;
            add(PTS_LANE, b.x, 46, Ev.LANE);
        } else {
            add(PTS_LANE_RELIT, b.x, 46, Ev.LANE);
        }
        // When all three lanes are lit, they clear and bonusX goes up by one, up to 6. Once at 6,
        // completion pays 25 000 instead.
        if (lanes[0] && lanes[1] && lanes[2]) {
            lanes[0] = lanes[1] = lanes[2] = false;
            if (bonusX < MAX_BONUS_X) {
                bonusX++;
                add(PTS_LANES_DONE, W / 2, 46, Ev.LANES_DONE);
            } else {
                add(PTS_MAX_BONUS, W / 2, 46, Ev.LANES_DONE); // bonus X already at maximum
            }
        }
    }

    private void bankDone() {
        // each completed bank raises the value of the next one
        add(PTS_BANK * bankLevel, 101, 232, Ev.BANK);
        bankLevel = Math.min(4, bankLevel + 1);
        dropResetT = time + 1.5f;
        // During multiball a bank raises the jackpot instead of lighting a lock. Outside
        // multiball, locks light only while held plus lit locks is below 2.
        if (mbActive) {
            jackpotValue += JACKPOT_STEP;
        } else if (locked + lockLit < 2) {
            lockLit++;
            emit(Ev.LOCK_LIT, 38, 175, lockLit);
        }
    }

    private void shot(int id, float x, float y) {
        shotFlash[id] = 0.6f;
        // A different shot within 3 s extends the combo and pays 5000 * combo, so the second shot
        // pays 5000 and the third 10 000. A repeated shot or a late one resets combo to 0.
        if (time - lastShotT < 3f && lastShot != id) {
            combo++;
            add(PTS_COMBO * combo, x, y - 14, Ev.COMBO);
        } else combo = 0;
        lastShot = id;
        lastShotT = time;
        torches[id] = true;
        // When all four torches are lit, they clear and a beacon pays 30 000.
        if (torches[0] && torches[1] && torches[2] && torches[3]) {
            torches[0] = false; torches[1] = false; torches[2] = false; torches[3] = false;
            flags |= FLAG_BEACON;
            add(PTS_BEACON, W / 2, 160, Ev.BEACON);
        }
    }

    private void orbit(int id, Ball b) {
        if (tilted) return;
        bOrbits++;
        add(PTS_ORBIT, b.x, b.y, Ev.ORBIT);
        shot(id, b.x, b.y);
        // Starting the frenzy sets frenzyUntil before the start award, so add doubles that award
        // to 40 000. The orbit's 5000 was added earlier, so it is not doubled unless a frenzy was
        // already running.
        if (id == SHOT_RORBIT && frenzyLit) { // the right orbit starts a lit frenzy
            frenzyLit = false;
            frenzyNeed = creeperHits + 40;
            frenzyUntil = time + FRENZY_SECONDS;
            frenzyTotal = 0;
            flags |= FLAG_FRENZY;
            add(PTS_FRENZY_START, b.x, b.y, Ev.FRENZY);
        }
    }

    private void portal(Ball b) {
        // A tilted ball still rides the ramp but scores and counts nothing.
        if (tilted) { startTransit(b, TR_PORTAL); return; }
        bRamps++;
        shot(SHOT_PORTAL, b.x, b.y);
        if (mbActive) {
            // A lit super jackpot takes priority. It pays three times the jackpot, lights both
            // jackpots again and adds 25 000 to the value. Otherwise the portal jackpot is paid if
            // it is lit, and otherwise the ramp scores normally.
            if (superLit()) {
                superUntil = -1;
                jackpots++;
                superJackpots++;
                flags |= FLAG_SUPER_JACKPOT;
                addRaw(jackpotValue * SUPER_MULT, b.x, b.y, Ev.SUPER_JACKPOT);
                jackpotLit[0] = true; jackpotLit[1] = true; // super re-lights both
                jackpotValue += JACKPOT_STEP;
            } else if (jackpotLit[0]) {
                jackpotLit[0] = false;
                jackpots++;
                addRaw(jackpotValue, b.x, b.y, Ev.JACKPOT);
                checkSuper();
            } else {
                add(PTS_RAMP, b.x, b.y, Ev.PORTAL);
            }
            startTransit(b, TR_PORTAL);
            return;
        }
        // A lock takes the ball off the table instead of sending it into transit. The first lock
        // replaces it with an automatically launched ball, and the second starts multiball.
        if (lockLit > 0 && locked < 2) {
            lockLit--;
            locked++;
            balls.remove(b);
            if (locked >= 2) startMultiball(b);
            else { add(PTS_LOCK, b.x, b.y, Ev.LOCK); newBallInLane(true); }
            return;
        }
        add(PTS_RAMP, b.x, b.y, Ev.PORTAL);
        startTransit(b, TR_PORTAL);
    }

    /**
     * The second locked ball is not replaced directly. Instead, three balls are queued from the
     * portal, the first arriving 1.2 s later, and ball save runs until 13.2 s after the start. The
     * second multiball's jackpot starts at 75 000.
     */
    private void startMultiball(Ball b) {
        locked = 0;
        mbActive = true;
        multiballs++;
        flags |= FLAG_MULTIBALL;
        pendingRelease += 3; // three balls come back out of the portal
        releaseT = time + 1.2f;
        saveUntil = time + 1.2f + MULTIBALL_SAVE;
        jackpotLit[0] = true; jackpotLit[1] = true;
        jackpotValue = JACKPOT_BASE + JACKPOT_STEP * (multiballs - 1);
        add(PTS_MULTIBALL, b.x, b.y, Ev.MULTIBALL);
    }

    private void checkSuper() {
        // The super jackpot lights only after both regular jackpots have been collected, and only
        // for SUPER_SECONDS. The event carries the value it would pay.
        if (!jackpotLit[0] && !jackpotLit[1]) {
            superUntil = time + SUPER_SECONDS;
            emit(Ev.SUPER_LIT, 38, 175, jackpotValue * SUPER_MULT);
        }
    }

    /**
     * bRamps counts both ramps for the bonus. totalRamps counts only minecart shots and is not
     * reset between balls.
     */
    private void minecart(Ball b) {
        if (tilted) { startTransit(b, TR_MINECART); return; }
        bRamps++;
        totalRamps++;
        shot(SHOT_MINECART, b.x, b.y);
        if (mbActive && jackpotLit[1]) {
            jackpotLit[1] = false;
            jackpots++;
            addRaw(jackpotValue, b.x, b.y, Ev.JACKPOT);
            checkSuper();
        } else {
            add(PTS_RAMP, b.x, b.y, Ev.RAMP);
        }
        // the extra ball lights after the 6th and 16th ramps and is collected on the next one
        if (extraLit) {
            extraLit = false;
            extraAwarded++;
            extraBalls++;
            flags |= FLAG_EXTRA_BALL;
            add(PTS_EXTRA_BALL, b.x, b.y, Ev.EXTRA_BALL);
        } else if ((extraAwarded == 0 && totalRamps == 6)
                || (extraAwarded == 1 && totalRamps == 16)) {
            extraLit = true;
            emit(Ev.EXTRA_LIT, b.x, b.y, 0);
        }
        startTransit(b, TR_MINECART);
    }

    /**
     * A ball in transit stays in the balls list but is skipped by physics, ball-ball contacts and
     * the watchdog until transitOut.
     */
    private void startTransit(Ball b, int kind) {
        b.transit = kind;
        b.transitT = 0;
        b.vx = 0; b.vy = 0;
    }

    private void transitOut(Ball b) {
        boolean portal = b.transit == TR_PORTAL;
        b.transit = TR_NONE;
        // The exit points match the ends of transitPath. The exit id 1 or 2 in the event tells the
        // view which ramp was used.
        b.x = portal ? 36 : 166; b.y = 272; // back in play above the slingshots
        b.vx = 0; b.vy = 90;
        b.px = b.x; b.py = b.y;
        b.anchorX = b.x; b.anchorY = b.y; b.stillT = 0;
        emit(Ev.TRANSIT_OUT, b.x, b.y, portal ? 1 : 2);
    }

    private void drained(Ball b) {
        // During ball save a drained ball is replaced by an automatically launched one and the
        // ball continues.
        if (time < saveUntil && !tilted && !gameOver) {
            emit(Ev.SAVED, b.x, H - 20, 0);
            newBallInLane(true);
            return;
        }
        // live() is read after the ball was removed, so pending portal releases still count as
        // live.
        emit(Ev.DRAIN, b.x, H - 10, live());
        if (live() == 0) endOfBall();
    }

    private void endOfBall() {
        mbActive = false;
        jackpotLit[0] = false; jackpotLit[1] = false; superUntil = -1;
        frenzyUntil = -1;
        left.held = false; right.held = false;
        bonusLines.clear();
        // A tilted ball gets only a zero total line. Otherwise, each non-zero counter becomes a
        // line and the sum is multiplied by bonusX. For example, 30 bumper hits * 200 plus 2 ramps
        // * 4000 is 14 000, which at bonusX 3 gives a total of 42 000.
        long total = 0;
        if (!tilted) {
            // each item counts its own value, the sum is multiplied by bonus X
            long[][] items = {
                    {BL_CREEPERS, bCreepers, BONUS_CREEPER}, {BL_ORES, bOres, BONUS_ORE},
                    {BL_RAMPS, bRamps, BONUS_RAMP}, {BL_ORBITS, bOrbits, BONUS_ORBIT},
                    {BL_SPINS, bSpins, BONUS_SPIN}, {BL_LANES, bLanes, BONUS_LANE},
            };
            long sum = 0;
            for (long[] it : items) if (it[1] > 0) {
                long v = it[1] * it[2];
                sum += v;
                bonusLines.add(new long[]{it[0], it[1], it[2], v});
            }
            bonusLines.add(new long[]{BL_MULT, bonusX, 0, sum});
            total = sum * bonusX;
        }
        bonusLines.add(new long[]{BL_TOTAL, 0, 0, total});
        bonusTotal = total;
        bonusShown = 0;
        bonusCounting = true;
        bonusNextT = time + 0.7f;
        emit(Ev.BALL_END, W / 2, H / 2, total);
    }

    private void nextBall() {
        // An extra ball replays the same ball number. Otherwise the number advances, and passing
        // BALLS ends the game with ball held at 3.
        if (extraBalls > 0) { extraBalls--; emit(Ev.SHOOT_AGAIN, W / 2, H / 2, ball); }
        else ball++;
        if (ball > BALLS) { ball = BALLS; gameOver = true; emit(Ev.GAME_OVER, W / 2, H / 2, score); return; }
        // Only per-ball state is reset here. Score, bankLevel, torches, totalRamps, creeperHits
        // and the lock counts carry over to the next ball.
        tilted = false; tilt = 0;
        bonusX = 1;
        bLanes = 0; bSpins = 0; bOrbits = 0; bRamps = 0; bOres = 0; bCreepers = 0;
        lanes[0] = lanes[1] = lanes[2] = false;
        combo = 0; lastShot = -1;
        waitingPlunge = true;
        newBallInLane(false);
        emit(Ev.NEW_BALL, W / 2, H / 2, ball);
    }

    // ===== safety net: recovery and forcing functions =====

    private void watchdog(Ball b, float dt) {
        // A ball with non-finite values, or one that has left x 8 to 212 or gone above y 4, is
        // moved back into the lane. It is then relaunched 0.5 s later at charge 0.7, a speed of
        // 1031.
        boolean bad = !Float.isFinite(b.x) || !Float.isFinite(b.y)
                || !Float.isFinite(b.vx) || !Float.isFinite(b.vy);
        if (bad || b.x < 8 || b.x > W - 8 || b.y < 4) {
            escapes++;
            b.x = LANE_X0 + 9; b.y = PLUNGER_Y - 6.5f;
            b.vx = 0; b.vy = 0; b.px = b.x; b.py = b.y;
            b.autoT = time + 0.5f; b.autoCharge = 0.7f; // slot back into the shooter
            return;
        }
        // A lane ball that has settled on the plunger is relaunched after 1 s at a charge of 0.6
        // to 0.9. This happens only if no launch is pending, the player is not holding the
        // plunger, and the ball is not waiting for its first plunge.
        if (inLane(b)) {
            b.stillT = 0;
            b.anchorX = b.x; b.anchorY = b.y;
            boolean resting = Math.abs(b.vy) < 5 && b.y > PLUNGER_Y - 9;
            if (resting && !waitingPlunge && b.autoT < 0 && !plungerHeld) {
                b.autoT = time + 1f; // a ball back in the lane is launched after a second
                b.autoCharge = 0.6f + random.nextFloat() * 0.3f;
            }
            return;
        }
        // field watchdog: a ball must keep moving
        boolean cradled = cradledOn(b, left) || cradledOn(b, right);
        // Moving more than 5 units from the anchor, or resting on a raised flipper, resets the
        // stuck timer. After 2.5 s without either, the ball is kicked upward at 260 to 380 and
        // sideways by up to 130.
        if (Math.hypot(b.x - b.anchorX, b.y - b.anchorY) > 5 || cradled) {
            b.anchorX = b.x; b.anchorY = b.y; b.stillT = 0;
            return;
        }
        b.stillT += dt;
        if (b.stillT > 2.5f) { // kick a stuck ball loose
            b.stillT = 0;
            searches++;
            b.vy = -260 - random.nextFloat() * 120;
            b.vx = (random.nextFloat() - 0.5f) * 260;
            emit(Ev.BALL_SEARCH, b.x, b.y, 0);
        }
    }

    /** A raised flipper holding this ball (a cradled ball is "held", not stuck). */
    private boolean cradledOn(Ball b, Flipper f) {
        // The ball must project between 4 and 33 units along the raised flipper's axis and lie
        // within 13.5 units of that axis.
        if (!f.held) return false;
        float dirx = f.side * (float) Math.cos(f.angle), diry = (float) Math.sin(f.angle);
        float t = (b.x - f.px) * dirx + (b.y - f.py) * diry;
        if (t < 4 || t > FLIP_LEN) return false;
        float ox = b.x - (f.px + dirx * t), oy = b.y - (f.py + diry * t);
        return ox * ox + oy * oy < 13.5f * 13.5f;
    }

    int flags() { return flags; }

    // ===== geometry, with side effects =====

    /** Collision plus bookkeeping (hits, slings, one-ways). Returns contact. */
    private boolean collideSeg(Ball b, Seg s) {
        // The one-way normal is (dy, -dx) / len. A ball passes when its previous centre was less
        // than need in front of the segment, or when it is moving away from the front. need is 4.5
        // for gates and 0 for drop targets.
        float ax = s.x0(), ay = s.y0();
        float dx = s.x1() - ax, dy = s.y1() - ay;
        float len2 = dx * dx + dy * dy;
        if (s.oneWay()) {
            // one-way segments only block a ball that was in front of them
            // and is moving into them; drop targets need no margin
            float len = (float) Math.sqrt(len2);
            float fnx = dy / len, fny = -dx / len;
            float prevSide = (b.px - ax) * fnx + (b.py - ay) * fny;
            float need = (s.id() >= DROP0 && s.id() < DROP0 + 3) ? 0f : R - 1.5f;
            if (prevSide < need || b.vx * fnx + b.vy * fny > 0) return false;
        }
        // Only solid segments are swept against, which stops a fast ball from tunnelling through
        // them.
        if (!s.oneWay()) unCross(b, ax, ay, dx, dy);
        // The closest point on the segment is found by clamped projection. A zero-length segment
        // uses its start point.
        float t = len2 <= 0 ? 0 : ((b.x - ax) * dx + (b.y - ay) * dy) / len2;
        t = Math.max(0, Math.min(1, t));
        float cx = ax + dx * t, cy = ay + dy * t;
        float ox = b.x - cx, oy = b.y - cy;
        float d2 = ox * ox + oy * oy;
        if (d2 >= R * R) return false;
        float d = (float) Math.sqrt(d2), nx, ny;
        // A centre exactly on the segment has no direction to push along, so the segment normal is
        // used, flipped toward the side the ball came from.
        if (d < 1e-4f) {
            float len = (float) Math.sqrt(len2);
            nx = -dy / len; ny = dx / len;
            if ((b.px - cx) * nx + (b.py - cy) * ny < 0) { nx = -nx; ny = -ny; }
            d = 0;
        } else { nx = ox / d; ny = oy / d; }
        b.x += nx * (R - d);
        b.y += ny * (R - d);
        float vn = b.vx * nx + b.vy * ny;
        // A ball moving away is pushed out but reported as no contact. This means drop targets and
        // slings react only to approaching balls.
        if (vn >= 0) return false;
        // a ball balanced on a segment end gets a small sideways push
        if ((t == 0 || t == 1) && Math.abs(nx) < 0.05f && ny < 0 && Math.abs(b.vx) < 3)
            b.vx += random.nextBoolean() ? 6 : -6;
        // Impacts of 60 or less lose all their normal speed, while faster ones bounce. For
        // example, at vn -200 a rubber with e 0.45 returns 90.
        float e = vn > -60 ? 0 : s.e(); // rest-level hits cannot pump energy
        b.vx -= (1 + e) * vn * nx;
        b.vy -= (1 + e) * vn * ny;
        float tx = -ny, ty = nx; // lose a little tangential speed
        float vt = b.vx * tx + b.vy * ty;
        b.vx -= vt * tx * 0.01f;
        b.vy -= vt * ty * 0.01f;
        boolean sling = s.id() == SLING_L || s.id() == SLING_R;
        // A sling hit faster than 40 adds 290 along the normal and scores 110. Hard hits on walls
        // or rubbers only emit HIT, for sound or effects.
        if (sling && s.kick() > 0 && vn < -40 && !tilted) {
            b.vx += nx * s.kick(); b.vy += ny * s.kick();
            slingFlash[s.id() == SLING_L ? 0 : 1] = 0.15f;
            add(PTS_SLING, cx, cy, Ev.SLING);
        } else if (vn < -280 && (s.id() == WALL || s.id() == RUBBER)) {
            emit(Ev.HIT, cx, cy, 0);
        }
        return true;
    }

    /** Swept test: if the ball's last move crossed the segment, back it up so
     *  the bounce starts on the side it came from. */
    private void unCross(Ball b, float ax, float ay, float dx, float dy) {
        // u is the fraction of the last move at which the path crosses the segment line, and v is
        // the position along the segment. On a real crossing the ball is placed at u - 0.05; for
        // example, u = 0.6 puts it at 55% of its move.
        float mx = b.x - b.px, my = b.y - b.py;
        if (mx == 0 && my == 0) return;
        float den = mx * dy - my * dx;
        if (Math.abs(den) < 1e-6f) return;
        float qx = ax - b.px, qy = ay - b.py;
        float u = (qx * dy - qy * dx) / den; // along the move
        float v = (qx * my - qy * mx) / den; // along the segment
        if (u <= 0 || u > 1 || v < 0 || v > 1) return;
        b.x = b.px + mx * Math.max(0, u - 0.05f);
        b.y = b.py + my * Math.max(0, u - 0.05f);
    }

    /**
     * The ball is pushed out to the surface and bounced with restitution 0.85. Then a kick raises
     * the outward speed to the minimum; for example, a 200 inward hit rebounds at 170 and is
     * raised to 380. With a kick and no tilt, any overlap counts as a hit.
     */
    private boolean collideCircle(Ball b, Circle c) {
        float ox = b.x - c.x(), oy = b.y - c.y();
        float min = R + c.r(), d2 = ox * ox + oy * oy;
        if (d2 >= min * min || d2 < 1e-8f) return false;
        float d = (float) Math.sqrt(d2), nx = ox / d, ny = oy / d;
        b.x = c.x() + nx * min;
        b.y = c.y() + ny * min;
        float vn = b.vx * nx + b.vy * ny;
        if (vn < 0) {
            b.vx -= (1 + c.e()) * vn * nx;
            b.vy -= (1 + c.e()) * vn * ny;
        }
        if (c.kick() > 0 && !tilted) {
            // raise the outward speed to at least the kick, never add more
            float out = b.vx * nx + b.vy * ny;
            if (out < c.kick()) { b.vx += nx * (c.kick() - out); b.vy += ny * (c.kick() - out); }
            return true;
        }
        return vn < 0;
    }

    /** Ball against a tapered rotating flipper, using the surface velocity at
     *  the contact point. */
    private void collideFlipper(Ball b, Flipper f) {
        // The closest point on the flipper axis is clamped to 0 to 33, and the contact distance is
        // R plus the tapered radius at that point.
        float ca = (float) Math.cos(f.angle), sa = (float) Math.sin(f.angle);
        float dirx = f.side * ca, diry = sa;
        float t = (b.x - f.px) * dirx + (b.y - f.py) * diry;
        t = Math.max(0, Math.min(FLIP_LEN, t));
        float cx = f.px + dirx * t, cy = f.py + diry * t;
        float rad = FLIP_R0 + (FLIP_R1 - FLIP_R0) * (t / FLIP_LEN);
        float ox = b.x - cx, oy = b.y - cy, d2 = ox * ox + oy * oy;
        float min = R + rad;
        if (d2 >= min * min) return;
        float d = (float) Math.sqrt(d2), nx, ny;
        if (d < 1e-4f) {
            // When the centre lies exactly on the axis, the normal is taken perpendicular to the
            // flipper and forced to point up the screen.
            nx = diry * f.side; ny = -dirx * f.side;
            if (ny > 0) { nx = -nx; ny = -ny; }
            d = 0;
        } else { nx = ox / d; ny = oy / d; }
        b.x += nx * (min - d);
        b.y += ny * (min - d);
        // The surface velocity is omega times the lever arm t, perpendicular to the flipper. A
        // rising flipper's tip moves at 33 * 26 = 858, and that speed is passed to the ball
        // through the relative velocity.
        float sx = t * f.omega * (-f.side * sa), sy = t * f.omega * ca;
        float rvx = b.vx - sx, rvy = b.vy - sy; // velocity relative to the flipper surface
        float vn = rvx * nx + rvy * ny;
        if (vn >= 0) return;
        // A moving flipper bounces the ball with restitution 0.42. A still flipper bounces only
        // impacts faster than 120 (with 0.3) and otherwise absorbs them, which lets a ball settle
        // into a cradle.
        float e = f.omega != 0 ? 0.42f : (vn < -120 ? 0.3f : 0f);
        rvx -= (1 + e) * vn * nx;
        rvy -= (1 + e) * vn * ny;
        float tx = -ny, ty = nx;
        float vt = rvx * tx + rvy * ty;
        rvx -= vt * tx * 0.04f;
        rvy -= vt * ty * 0.04f;
        b.vx = rvx + sx;
        b.vy = rvy + sy;
    }

    /**
     * The overlap is split evenly between the two balls. Applying j to each ball gives an
     * effective restitution of 0.9: a closing speed of -100 becomes a separating speed of 90.
     */
    private void ballBall(Ball a, Ball b) {
        if (a.transit != TR_NONE || b.transit != TR_NONE) return;
        float ox = b.x - a.x, oy = b.y - a.y;
        float min = R * 2, d2 = ox * ox + oy * oy;
        if (d2 >= min * min || d2 < 1e-8f) return;
        float d = (float) Math.sqrt(d2), nx = ox / d, ny = oy / d;
        float push = (min - d) / 2;
        a.x -= nx * push; a.y -= ny * push;
        b.x += nx * push; b.y += ny * push;
        float rel = (b.vx - a.vx) * nx + (b.vy - a.vy) * ny;
        if (rel >= 0) return;
        float j = -rel * 0.95f; // equal masses
        a.vx -= nx * j; a.vy -= ny * j;
        b.vx += nx * j; b.vy += ny * j;
    }

    // ===================== ramp path =====================

    /** Position of a ball carried through a ramp: a quadratic Bezier from the
     *  ramp entrance over a control point to the exit, t in [0, 1]. */
    static float[] transitPath(int kind, float t) {
        // t is clamped to 0 to 1. The portal runs from (38, 178) through (-6, 120) to (36, 272),
        // and its midpoint at t 0.5 is (15.5, 172.5). The minecart mirrors it on the right.
        float u = Math.max(0, Math.min(1, t));
        float ex, ay, ls, land, ctrlX, ctrlY;
        if (kind == TR_PORTAL) {
            ex = 38; ay = 178; ls = 36; land = 272; ctrlX = -6; ctrlY = 120;
        } else {
            ex = 164; ay = 178; ls = 166; land = 272; ctrlX = 226; ctrlY = 120;
        }
        float mx = (1 - u) * (1 - u) * ex + 2 * (1 - u) * u * ctrlX + u * u * ls;
        float my = (1 - u) * (1 - u) * ay + 2 * (1 - u) * u * ctrlY + u * u * land;
        return new float[]{mx, my};
    }

}
