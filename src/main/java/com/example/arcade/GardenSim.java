/*
 * Runs a deterministic, fixed-timestep lane-defense game: defenders bought from a card deck sit on
 * a 5×9 grid and fight mobs that spawn in waves from the right edge. Packed int actions enter
 * through apply, and each step advances one 0.05 s tick by running waves, sun, defenders, shots,
 * mobs and carts in that order, then purging dead entities and checking for wave clear, win or
 * timeout. All randomness comes from one seeded xorshift state, so the same seed, deck and action
 * log always reproduce the same run. replay re-runs such a log and checks it against a claimed end
 * tick. Events are buffered only when recordEvents is set, and each step clears them.
 */
package com.example.arcade;

import java.util.ArrayList;
import java.util.List;

public final class GardenSim {
    // World geometry
    public static final int ROWS = 5, COLS = 9;
    /**
     * A cell's centre is GX + col*CW + CW/2 across and GY + row*CH + CH/2 down, so cell (0,0) is
     * centred at (39.5, 46).
     */
    public static final float GX = 26, GY = 32, CW = 27, CH = 28;   // grid origin, cell size
    /**
     * Equals GX + COLS*CW (26 + 9*27), so the lawn ends exactly at the right edge of the last
     * column.
     */
    public static final float LAWN_R = 269;       // right edge of the playing field
    public static final float VW = 300, VH = 180; // fixed board size (px)
    public static final float SPAWN_X = 306;      // mobs stream in from off the right edge
    /**
     * One tick is 1/TPS seconds, and every timer below counts down by DT once per tick.
     */
    public static final float DT = 0.05f;
    /**
     * MAX_TICKS of 24000 ticks is 1200 s of game time, after which step calls lose; MAX_ACTIONS
     * caps the number of (tick, action) pairs replay accepts.
     */
    public static final int TPS = 20, MAX_TICKS = 24000, MAX_ACTIONS = 3000;

    // ---- Roster ----
    public static final int SUNFLOWER = 0, DISPENSER = 1, PUMPKIN = 2, MUSHROOM = 3,
            SNOW_GOLEM = 4, CACTUS = 5, TNT = 6, IRON_GOLEM = 7, REPEATER = 8, CARDS = 9;
    /**
     * This array and every per-card array below are indexed by the card constants 0..8, one entry
     * per card (CARDS = 9).
     */
    public static final String[] CARD_IDS = { "sunflower", "dispenser", "pumpkin", "mushroom",
            "snow_golem", "cactus", "tnt", "iron_golem", "repeater" };
    public static final int[]   COST     = { 50, 100, 50, 75, 125, 75, 150, 175, 200 };
    public static final float[] RECHARGE = { 7.5f, 7.5f, 30, 7.5f, 10, 20, 45, 40, 7.5f };
    /**
     * These are fractions of RECHARGE applied when the game is built: the pumpkin starts with its
     * full 30 s wait, the mushroom with 7.5 * 0.3 = 2.25 s, and the sunflower ready at once.
     */
    public static final float[] START_RECHARGE = {
        0f, 0f, 1f, 0.3f, 0.4f, 1f, 1f, 1f, 0.6f
    };
    public static final float[] DEF_HP   = { 300, 400, 4000, 300, 300, 1500, 9999, 2500, 400 };
    public static final int STARTER_CARDS = 7;

    /**
     * This works only because the three bosses hold the highest mob ids (RAVAGER 7, BRUTE 8,
     * WARDEN 9).
     */
    public static boolean isBoss(int type) { return type >= RAVAGER; }
    public static boolean isFire(int type) { return type == BLAZE; }

    // ---- Sun ----
    public static final float SUN_FIRST_MIN = 5, SUN_FIRST_RND = 5, SUN_PERIOD = 20;
    public static final int SUN_VALUE = 25, START_SUN = 50;
    /**
     * A sky orb falls every 9 to 12 s, and any orb, sky or lawn, is removed 14 s after it appears
     * whether or not it was collected.
     */
    public static final float SKY_SUN_MIN = 9, SKY_SUN_RND = 3, SUN_LIFE = 14;

    // ---- Plant combat ----
    public static final float ARROW_DMG = 24, ARROW_PERIOD = 1.5f,
            SNOWBALL_DMG = 22, SNOWBALL_FIRE_MULT = 3, SNOWBALL_PERIOD = 1.4f, SPORE_DMG = 12,
            SPORE_PERIOD = 1.6f, SPORE_RANGE = 121.5f, SPORE_SLOW = 3, SLOW_FACTOR = 0.5f,
            THORNS_DPS = 20, TNT_FUSE = 1.0f, TNT_DMG = 1800,
            GOLEM_REACH = 37.8f, GOLEM_SWEEP = 81, GOLEM_COOLDOWN = 25, GOLEM_DMG = 40, GOLEM_BOSS_DMG = 150;

    // ---- Mobs ----
    public static final int ZOMBIE = 0, BABY = 1, BUCKET = 2, CREEPER = 3, SKELETON = 4,
            BLAZE = 5, ENDERMAN = 6, RAVAGER = 7, BRUTE = 8, WARDEN = 9, MOBS = 10;
    /**
     * This array and the per-mob arrays below are indexed by mob id 0..9 (MOBS = 10).
     */
    public static final String[] MOB_IDS = { "zombie", "baby_zombie", "bucket_zombie", "creeper",
            "skeleton", "blaze", "enderman", "ravager", "brute", "warden" };
    public static final float[] MOB_HP    = { 170, 80, 170, 220, 200, 240, 450, 2600, 4500, 6000 };
    public static final float[] MOB_ARMOR = { 0,   0,  170,   0,   0,   0,   0,    0,    0,    0 };
    public static final float[] MOB_SPEED = { 4.8f, 12f, 4.8f, 6.0f, 5.0f, 4.6f, 8f, 4.5f, 3.4f, 3.4f }; // px/s
    public static final float[] MOB_EAT   = { 100, 80, 100, 0, 60, 0, 120, 500, 650, 800 };              // dps
    public static final int[]   MOB_POINTS = { 50, 60, 120, 100, 90, 120, 150, 1000, 2500, 4000 };
    public static final int[]   MOB_COINS  = { 1, 1, 2, 2, 2, 3, 3, 15, 25, 40 };
    /**
     * A boss never comes from the weighted budget roll, because weights() gives every boss a zero
     * weight; bosses enter only through Level.bosses on the final wave.
     */
    public static final float[] MOB_UNITS  = { 1.0f, 1.2f, 2.0f, 2.0f, 2.0f, 2.5f, 3.5f, 0, 0, 0 }; // budget cost; 0 = boss only

    public static final float CREEPER_FUSE = 1.2f, CREEPER_PLANT_DMG = 1800, CREEPER_MOB_DMG = 500,
            SKELETON_RANGE = 121.5f, SKELETON_PERIOD = 2.2f, SKELETON_DMG = 40,
            BLAZE_RANGE = 135, BLAZE_PERIOD = 3.0f, BLAZE_DMG = 60,
            WARDEN_PERIOD = 7, WARDEN_DMG = 1200, WARDEN_RANGE = 135, CART_DMG = 3000;

    // ---- Scoring ----
    public static final int WAVE_BONUS = 100, CLEAR_BONUS = 500, WAVE_COINS = 2;
    public static final float FINAL_MULT = 2f;

    // ---- Levels ----
    public record Level(String id, int waves, float[] weights, float budget0, float step,
            float hp, float firstWave, int[] bosses, int intro, int unlockCard) {}

    /**
     * Takes the seven regular mobs in id order and fills the three boss slots with zero, so
     * startWave's roulette can never pick a boss.
     */
    private static float[] weights(float zombie, float baby, float bucket, float creeper,
            float skeleton, float blaze, float enderman) {
        // zombie baby bucket creeper skeleton blaze enderman ravager brute warden
        return new float[] { zombie, baby, bucket, creeper, skeleton, blaze, enderman, 0, 0, 0 };
    }

    public static final Level[] LEVELS = {
        new Level("front_lawn", 4, weights(5,0,0,0,0,0,0), 1.0f, 1.00f, 0.85f, 20, new int[0], 0, 3),
        new Level("little_trouble", 5, weights(5,2.5f,0,0,0,0,0), 1.4f, 1.30f, 0.95f, 18, new int[0], 1, 5),
        new Level("bucket_brigade", 5, weights(5,2.5f,2.0f,0,0,0,0), 1.8f, 1.50f, 1.00f, 18, new int[0], 2, 4),
        new Level("sssurprise", 6, weights(5,2.5f,2.0f,1.6f,0,0,0), 2.0f, 1.60f, 1.05f, 18, new int[0], 3, 6),
        new Level("bone_yard", 6, weights(5,2.5f,2.0f,1.6f,1.8f,0,0), 2.2f, 1.70f, 1.10f, 18, new int[]{RAVAGER}, 4, 7),
        new Level("nether_breeze", 6, weights(5,2.5f,2.0f,1.6f,1.8f,1.6f,0), 2.4f, 1.80f, 1.15f, 18, new int[0], 5, 8),
        new Level("big_trouble", 7, weights(5,2.5f,2.0f,1.6f,1.8f,1.6f,0), 2.6f, 1.90f, 1.20f, 18, new int[]{BRUTE}, 8, -1),
        new Level("end_of_the_line", 7, weights(5,2.5f,2.0f,1.6f,1.8f,1.6f,1.2f), 2.8f, 2.00f, 1.25f, 18, new int[]{RAVAGER}, 6, -1),
        new Level("night_shift", 8, weights(5,2.5f,2.0f,1.6f,1.8f,1.6f,1.2f), 3.0f, 2.10f, 1.30f, 18, new int[]{BRUTE, RAVAGER}, -1, -1),
        new Level("deep_dark", 8, weights(5,2.5f,2.0f,1.6f,1.8f,1.6f,1.2f), 3.2f, 2.30f, 1.40f, 18, new int[]{BRUTE, WARDEN}, 9, -1),
    };
    public static final int LEVEL_COUNT = LEVELS.length;

    /** Max achievable normal score for a level: all spawns, every kill, no waste. */
    public static int scoreCap(int level) {
        // Mirrors startWave's budget formula wave by wave. Each budget pick costs at least 1 unit
        // and picking stops once 0.4 or less is left, so ceil(budget + 1) is an upper bound on the
        // units in a wave.
        Level lv = LEVELS[level];
        int cap = 0;
        for (int n = 1; n <= lv.waves; n++) {
            // For front_lawn (budget0 1, step 1, 4 waves), wave 1 gives 1.0 and the final wave
            // gives (1 + 3) * 2 = 8.
            float budget = (lv.budget0 + lv.step * (n - 1)) * (n == lv.waves ? FINAL_MULT : 1);
            // For example, a budget of 8 gives ceil(9) = 9 units, which counts as 9 * 120 = 1080
            // points.
            int maxUnits = (int) Math.ceil(budget + 1);
            cap += maxUnits * MOB_POINTS[BUCKET]; // bucket zombies are the highest per-unit
            cap += WAVE_BONUS * n;
        }
        // Each boss adds its own points plus four baby zombies' worth, which covers the baby a
        // brute throws.
        for (int boss : lv.bosses) cap += MOB_POINTS[boss] + 4 * MOB_POINTS[BABY];
        // This adds the same clear bonus step() awards on a win, plus a flat 2000 of headroom.
        cap += CLEAR_BONUS * (level + 1) + 2000;
        return cap;
    }

    // ---- Actions ----
    public static final int ACT_PLANT = 1, ACT_SHOVEL = 2, ACT_COLLECT = 3;
    /**
     * The action type goes in bits 28 to 31, the slot in bits 8 to 15, the row in bits 4 to 7 and
     * the column in bits 0 to 3. For example, plant(2, 1, 3) = 0x10000213.
     */
    public static int plant(int slot, int row, int col) { return (ACT_PLANT << 28) | ((slot & 0xFF) << 8) | ((row & 0xF) << 4) | (col & 0xF); }
    public static int shovel(int row, int col) { return (ACT_SHOVEL << 28) | ((row & 0xF) << 4) | (col & 0xF); }
    /**
     * The orb id is masked to 28 bits so that it cannot spill into the type nibble.
     */
    public static int collect(int orbId) { return (ACT_COLLECT << 28) | (orbId & 0xFFFFFFF); }

    // ---- Events ----
    public static final int EV_PLANT = 1, EV_SHOVEL = 2, EV_SHOOT = 3, EV_HIT = 4, EV_KILL = 5,
            EV_EXPLODE = 6, EV_WAVE = 7, EV_WAVE_CLEAR = 8, EV_BOSS = 9, EV_CART = 10,
            EV_SLAM = 11, EV_TELEPORT = 12, EV_ARMOR_BREAK = 13, EV_PRIMED = 14, EV_DEF_DIE = 15,
            EV_BOOM = 16, EV_EAT = 17, EV_SUN = 18, EV_COLLECT = 19, EV_WON = 20, EV_LOST = 21,
            EV_THROW = 22, EV_DEF_HIT = 23;
    // shoot kinds / hit kinds
    public static final int SHOT_ARROW = 0, SHOT_SNOWBALL = 1, SHOT_SPORE = 2,
            SHOT_BONE = 3, SHOT_FIREBALL = 4;

    /**
     * The meaning of a depends on the type: the card or mob type, a row, a shot kind, a sun value,
     * or, for EV_WAVE, the wave number with flag bits.
     */
    public record Event(int type, float x, float y, int a) {}

    /**
     * A placed defender. It is held in both grid, for lookups by cell, and defs, for per-tick
     * iteration; killDef clears the grid cell at once, while removal from defs waits for step's
     * cleanup.
     */
    public static final class Def {
        public final int type, row, col;
        public float hp;
        public final float max;
        /**
         * What t means depends on the type: the sunflower's time to its next sun, a shooter's
         * reload, the TNT fuse, or the golem's cooldown. t2 is the repeater's second-arrow delay
         * or the golem's swing timer.
         */
        public float t, t2;          // reload, golem swing
        public int shots;            // repeater's pending second shot
        public int flash;            // hit flash for drawing
        public int age;
        Def(int type, int row, int col) { this.type = type; this.row = row; this.col = col; hp = max = DEF_HP[type]; }
        public float x() { return GX + col * CW + CW / 2f; }
        public float y() { return GY + row * CH + CH / 2f; }
    }

    /**
     * An enemy on the lawn. px holds x as it was at the start of the current tick, and a tp value
     * above 0 makes the mob inert and untargetable.
     */
    public static final class Mob {
        public final int type;
        public int row;
        public float x, px, hp, max, armor, maxArmor;
        public float slow, fuse = -1;     // creeper: fuse<0 not primed
        /**
         * shoot counts down to the next blaze or skeleton shot; special counts down to the
         * warden's next blast.
         */
        public float shoot, special;
        public float blocked;             // seconds hammering the current defender (enderman)
        public float tp;                  // teleport animation cooldown
        public int tpStage;               // how many HP-threshold teleports fired (0,1,2)
        public boolean eating, aiming, dead, thrown;
        public int flash, age;
        public float knock;               // post-golem brief no-advance (push gap)
        public int fromRow = -1;          // teleport trail
        /**
         * The same hpMul scales both hp and armor, so later waves also get thicker buckets.
         */
        Mob(int type, int row, float x, float hpMul) {
            this.type = type; this.row = row; this.px = this.x = x;
            hp = max = MOB_HP[type] * hpMul;
            armor = maxArmor = MOB_ARMOR[type] * hpMul;
        }
        public float y() { return GY + row * CH + CH / 2f; }
    }

    /**
     * A projectile that flies straight along its row. Defender shots have a positive vx and hit
     * mobs; bones and fireballs have a negative vx and hit defenders.
     */
    public static final class Shot {
        public final int kind, row;
        public float x, px;
        public final float vx, dmg;
        public boolean dead;
        Shot(int kind, int row, float x, float vx, float dmg) {
            this.kind = kind; this.row = row; this.px = this.x = x; this.vx = vx; this.dmg = dmg;
        }
        public boolean hostile() { return kind == SHOT_BONE || kind == SHOT_FIREBALL; }
    }

    /**
     * A collectable sun worth SUN_VALUE. Sky orbs sink at a constant speed to floorY, while lawn
     * orbs from sunflowers are thrown up and fall under a per-tick gravity.
     */
    public static final class Orb {
        public final int id;
        public float x, y, px, py;
        public final float floorY;        // lawn orbs tumble down to this height
        public float vx, vy, age;
        public final int value = SUN_VALUE;
        public final boolean sky;
        Orb(int id, float x, float y, float floorY, float vx, float vy, boolean sky) {
            this.id = id; this.px = this.x = x; this.py = this.y = y; this.floorY = floorY;
            this.vx = vx; this.vy = vy; this.sky = sky;
        }
    }

    // ---- State ----
    public final int level;
    public final Level lv;
    /**
     * Holds card ids by deck position; recharge[i] is the remaining wait in seconds for slots[i],
     * and 0 means the card can be played.
     */
    public final int[] slots;               // deck: card ids
    public final float[] recharge;          // per deck slot
    public final Def[][] grid = new Def[ROWS][COLS];
    public final List<Def> defs = new ArrayList<>();
    public final List<Mob> mobs = new ArrayList<>();
    public final List<Shot> shots = new ArrayList<>();
    public final List<Orb> orbs = new ArrayList<>();
    /**
     * One cart per row, each usable once. A cartX below zero means that row has no cart rolling.
     */
    public final boolean[] cartReady = new boolean[ROWS];
    public final float[] cartX = new float[ROWS], cartPx = new float[ROWS];

    /**
     * Cleared at the start of every step while recordEvents is on, so it only ever holds the
     * latest tick's events.
     */
    public final List<Event> events = new ArrayList<>();
    public boolean recordEvents;

    public int tick, sun = START_SUN, score, wave, wavesCleared;
    public boolean waveActive;
    public int nextWaveTick, waveSpawned, waveTotal;
    public boolean bossWave, won, lost;
    public int endTick;
    public int kills, killCoins, sunCollected;
    public final int[] killsByType = new int[MOBS];

    /**
     * Pending spawns for the current wave in nondecreasing tick order, since startWave appends
     * them in time order and a new wave only starts once this queue has drained.
     */
    private final List<Spawn> queue = new ArrayList<>();
    /**
     * Babies made inside hurt wait here, because hurt can run inside for-each loops over mobs, and
     * adding to mobs there would break that iteration. step merges them after all the tick phases.
     */
    private final List<Mob> pending = new ArrayList<>();    // baby zombies from a throw
    private int nextOrbId = 1;
    private float skySun;
    private long rng;                        // xorshift64 — replay-stable, no Math.random
    private int lastRow = -1;

    private record Spawn(int type, int tick, int row) {}

    /** Deck slots as a 9-bit mask (selected card ids). */
    public static int[] cardsOf(int mask) {
        // Only bits 0 to 8 are counted and tested. For example, mask 0b101 gives the deck [0, 2].
        int n = Integer.bitCount(mask & 0x1FF), k = 0;
        int[] out = new int[n];
        for (int c = 0; c < CARDS; c++) if ((mask & (1 << c)) != 0) out[k++] = c;
        return out;
    }

    public GardenSim(int level, long seed, int[] cards) {
        // An out-of-range level is clamped rather than rejected, so 12 becomes 9 and -3 becomes 0.
        this.level = Math.max(0, Math.min(LEVEL_COUNT - 1, level));
        lv = LEVELS[this.level];
        // The deck is cloned, so later changes to the caller's array do not affect the sim.
        slots = cards.clone();
        recharge = new float[slots.length];
        for (int i = 0; i < slots.length; i++) {
            // Some cards start partly recharged.
            recharge[i] = RECHARGE[slots[i]] * START_RECHARGE[slots[i]];
        }
        rng = seed ^ 0x9E3779B97F4A7C15L;
        // An xorshift state of zero would stay zero forever, so a seed that mixes to zero is
        // replaced with a fixed nonzero value.
        if (rng == 0) rng = 2685821657736338717L;
        for (int r = 0; r < ROWS; r++) { cartReady[r] = true; cartX[r] = cartPx[r] = -1; }
        nextWaveTick = ticks(lv.firstWave);
        // The first sky sun arrives after 4 to 6 s; later ones use SKY_SUN_MIN and SKY_SUN_RND.
        skySun = 4 + rnd() * 2;
    }

    // ---- RNG ----
    private float rnd() {
        long x = rng; x ^= x << 13; x ^= x >>> 7; x ^= x << 17; rng = x;
        // Takes the top 24 bits of the state and divides by 2^24, which gives a value in [0, 1).
        return (x >>> 40) / 16777216f;
    }
    /**
     * The min keeps the result at most n - 1 even if float rounding pushes rnd() * n up to n.
     */
    private int rndInt(int n) { return Math.min(n - 1, (int) (rnd() * n)); }

    private void ev(int type, float x, float y, int a) {
        if (recordEvents) events.add(new Event(type, x, y, a));
    }

    public boolean over() { return won || lost; }
    /**
     * Rounds to the nearest tick, so 0.5 s is 10 ticks and 1.4 s is 28 ticks.
     */
    public int ticks(float seconds) { return Math.round(seconds * TPS); }
    public float time() { return tick * DT; }

    public int liveMobs() {
        int n = 0;
        for (Mob m : mobs) if (!m.dead) n++;
        // Counts queued and pending spawns as well, so it reaches zero only when the wave truly
        // has nothing left to come.
        return n + queue.size() + pending.size();
    }

    /** 0..1 level completion for the HUD flag. */
    public float progress() {
        // Each wave is worth 1/waves. For example, with 5 waves, 2 cleared and an active wave of
        // 10 in which 6 have spawned and 2 are still alive, the result is 0.4 + 0.2 * 0.4 = 0.48.
        float per = 1f / lv.waves;
        float done = wavesCleared * per;
        if (waveActive && waveTotal > 0) {
            int alive = 0;
            for (Mob m : mobs) if (!m.dead) alive++;
            float part = (float) (waveSpawned - alive) / Math.max(1, waveTotal);
            done += per * Math.max(0, Math.min(1, part));
        }
        return Math.min(1, done);
    }

    public float rechargeFrac(int slot) {
        return slot < 0 || slot >= slots.length
                ? 0f
                : Math.max(0f, recharge[slot] / RECHARGE[slots[slot]]);
    }

    public int waveCoins() { return wavesCleared * WAVE_COINS; }
    /**
     * The win reward grows with the level index, so level 2 pays 10 + 8 * 3 = 34.
     */
    public int winCoins() { return won ? 10 + 8 * (level + 1) : 0; }
    /**
     * One coin per 50 sun left at the win, capped at 10, so 320 sun pays 6.
     */
    public int sunCoins() { return won ? Math.min(10, sun / 50) : 0; }

    // ---- Actions ----

    /** Applies one input; false when it is illegal right now. Main and replay share this. */
    public boolean apply(int code) {
        if (over()) return false;
        int type = code >>> 28;
        if (type == ACT_PLANT) {
            int slot = (code >>> 8) & 0xFF, row = (code >>> 4) & 0xF, col = code & 0xF;
            // The decoded fields are masked and so never negative; only the upper bounds need
            // checking. A rejected plant costs no sun and starts no recharge.
            if (slot >= slots.length || row >= ROWS || col >= COLS
                    || grid[row][col] != null || recharge[slot] > 0) return false;
            int card = slots[slot];
            if (sun < COST[card]) return false;
            sun -= COST[card];
            recharge[slot] = RECHARGE[card];
            Def d = new Def(card, row, col);
            // Only the sunflower draws from the RNG here, so placing one shifts every later random
            // roll. That is why replay must apply actions at exactly the same ticks.
            if (card == SUNFLOWER) d.t = SUN_FIRST_MIN + rnd() * SUN_FIRST_RND; // first sun comes quickly
            else if (card == TNT) d.t = TNT_FUSE;             // fuse
            else if (card == DISPENSER || card == REPEATER) d.t = 0.4f;
            else if (card == MUSHROOM || card == SNOW_GOLEM) d.t = 0.5f;
            // Cards with no timer above start with t = 0, and TNT's fuse counts down from 1 s.
            grid[row][col] = d;
            defs.add(d);
            ev(EV_PLANT, d.x(), d.y(), card);
            return true;
        }
        if (type == ACT_SHOVEL) {
            int row = (code >>> 4) & 0xF, col = code & 0xF;
            if (row >= ROWS || col >= COLS || grid[row][col] == null) return false;
            Def d = grid[row][col];
            // Shoveling gives no refund and leaves the card's recharge as it is.
            grid[row][col] = null; defs.remove(d);
            ev(EV_SHOVEL, d.x(), d.y(), d.type);
            return true;
        }
        if (type == ACT_COLLECT) {
            int id = code & 0xFFFFFFF;
            // Searches linearly by id; an orb that has expired or was already collected is gone,
            // so the action is rejected.
            for (int i = 0; i < orbs.size(); i++) {
                Orb o = orbs.get(i);
                if (o.id == id) {
                    orbs.remove(i);
                    sun = Math.min(9990, sun + o.value);
                    sunCollected += o.value;
                    ev(EV_COLLECT, o.x, o.y, o.value);
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    // ---- Step ----

    public void step() {
        // Clearing happens before the over() check, so a finished game reports no stale events.
        if (recordEvents) events.clear();
        if (over()) return;
        tick++;
        // These snapshots hold the pre-move positions for the tick that follows.
        for (Mob m : mobs) m.px = m.x;
        for (Shot s : shots) s.px = s.x;
        for (Orb o : orbs) { o.px = o.x; o.py = o.y; }
        for (int r = 0; r < ROWS; r++) cartPx[r] = cartX[r];
        for (int i = 0; i < recharge.length; i++)
            if (recharge[i] > 0) recharge[i] = Math.max(0, recharge[i] - DT);

        // The order matters: spawns appear before defenders pick targets, and shots move and hit
        // before mobs advance, eat or fire.
        tickWaves();
        tickSun();
        tickDefs();
        tickShots();
        tickMobs();
        tickCarts();

        // Babies are merged before the purge, so a thrown baby keeps the wave from counting as
        // clear on this tick.
        mobs.addAll(pending); pending.clear();
        mobs.removeIf(m -> m.dead);
        shots.removeIf(s -> s.dead);
        defs.removeIf(d -> d.hp <= 0);

        // A wave clears only when nothing is queued, alive or pending. Clearing the last wave
        // wins; otherwise the next wave is scheduled.
        if (waveActive && queue.isEmpty() && mobs.isEmpty() && pending.isEmpty()) {
            waveActive = false;
            wavesCleared = wave;
            score += WAVE_BONUS * wave;
            ev(EV_WAVE_CLEAR, 0, 0, wave);
            if (wave >= lv.waves) {
                won = true; endTick = tick;
                score += CLEAR_BONUS * (level + 1);
                ev(EV_WON, 0, 0, level);
            } else {
                // The break is 6 s, or 9 s before the final wave: after clearing wave 3 of 4, the
                // next wave starts 180 ticks later.
                nextWaveTick = tick + ticks(wave + 1 == lv.waves ? 9 : 6);
            }
        }
        // Reaching MAX_TICKS without a result counts as a loss.
        if (!over() && tick >= MAX_TICKS) lose();
    }

    private void lose() { lost = true; endTick = tick; ev(EV_LOST, 0, 0, 0); }

    // ---- Waves ----

    private void tickWaves() {
        if (!waveActive && wave < lv.waves && tick >= nextWaveTick) startWave();
        // The queue is in time order, so popping from the head while its tick is due releases
        // every spawn that is due this tick.
        while (!queue.isEmpty() && queue.get(0).tick <= tick) {
            Spawn s = queue.remove(0);
            // Spawns appear 306 to 312 px across, just past the lawn, so they are not targetable
            // until they walk in.
            spawn(s.type, s.row, SPAWN_X + rnd() * 6);
            waveSpawned++;
        }
    }

    private void startWave() {
        wave++;
        waveActive = true;
        boolean last = wave == lv.waves;
        bossWave = last && lv.bosses.length > 0;
        float budget = (lv.budget0 + lv.step * (wave - 1)) * (last ? FINAL_MULT : 1);
        // The gap between spawns shrinks with both wave and level, with a floor of 0.9 s: level 0
        // wave 1 gives 3.0 s, and level 9 wave 5 gives 3.0 - 0.72 - 0.72 = 1.56 s.
        float gap = Math.max(0.9f, 3.0f - 0.18f * (wave - 1) - 0.08f * level);
        int at = tick + ticks(0.5f);
        // Pick the wave's units under the budget, weighted by the level roster.
        List<Integer> picks = new ArrayList<>();
        float left = budget, total = 0;
        for (int m = 0; m < MOBS; m++) total += lv.weights[m];
        int guard = 0;
        // The guard bounds the loop at 200 picks. Every pick costs at least 1 unit, so the budget
        // runs out long before that.
        while (left > 0.4f && guard++ < 200) {
            float roll = rnd() * total;
            int pick = 0;
            for (int m = 0; m < MOBS; m++) {
                roll -= lv.weights[m];
                // This is a roulette over the weights. Zero-weight mobs can never be chosen, and
                // if rounding leaves roll non-negative after the last mob, the pick stays ZOMBIE.
                if (roll < 0 && lv.weights[m] > 0) { pick = m; break; }
            }
            // For example, with 1.0 left, a bucket at 2.0 exceeds 1.6 and becomes a zombie; with
            // 1.5 left, a bucket at 2.0 is kept and left goes to -0.5.
            if (MOB_UNITS[pick] > left + 0.6f) pick = ZOMBIE;   // budget's last crumbs
            picks.add(pick);
            left -= MOB_UNITS[pick];
        }
        // Final wave: after 40% of the units a pause, then a fast burst.
        int burstFrom = last ? (int) (picks.size() * 0.4f) : Integer.MAX_VALUE;
        for (int i = 0; i < picks.size(); i++) {
            if (i == burstFrom) at += ticks(4);
            float g = i >= burstFrom ? 0.45f + rnd() * 0.4f : gap * (0.7f + rnd() * 0.6f);
            queue.add(new Spawn(picks.get(i), at, pickRow()));
            at += ticks(g);
        }
        // Boss wave: the wave itself plus one solo set-piece per boss in the level.
        if (bossWave) {
            // After the loop, at already lies one gap past the last regular spawn; bosses come 2 s
            // after that, 6 s apart, each in row 1, 2 or 3.
            int bt = at + ticks(2);
            for (int b : lv.bosses) { queue.add(new Spawn(b, bt, 1 + rndInt(3))); bt += ticks(6); }
        }
        // Bosses are queued by now, so they count toward waveTotal and progress().
        waveTotal = queue.size();
        waveSpawned = 0;
        // Bit 8 marks the final wave and bit 9 a boss wave, so final wave 6 with a boss sends 6 |
        // 256 | 512.
        ev(EV_WAVE, 0, 0, wave | (last ? 256 : 0) | (bossWave ? 512 : 0));
    }

    private int pickRow() {
        int r = rndInt(ROWS);
        // Only one reroll is made, so the same row can still come up twice in a row.
        if (r == lastRow) r = rndInt(ROWS);      // a little rhythm, mostly randomness
        lastRow = r;
        return r;
    }

    /**
     * Level hp grows by 3.5 % per wave: a level hp of 1.4 on wave 8 gives 1.4 * 1.245 = 1.743.
     */
    private float hpMul() { return lv.hp * (1 + 0.035f * (wave - 1)); }

    private void spawn(int type, int row, float x) {
        Mob m = new Mob(type, row, x, hpMul());
        // Initial delays, so shooters hold fire briefly once they have a target and the warden
        // waits 4 s before its first blast.
        if (type == SKELETON) m.shoot = 1.0f;
        else if (type == BLAZE) m.shoot = 1.2f;
        else if (type == WARDEN) m.special = 4.0f;
        mobs.add(m);
        if (isBoss(type)) ev(EV_BOSS, x, m.y(), type);
    }

    // ---- Sun ----

    private void tickSun() {
        skySun -= DT;
        if (skySun <= 0) {
            skySun = SKY_SUN_MIN + rnd() * SKY_SUN_RND;
            // Sky orbs land between 38 and 257 across and between 46 and 162 down, inside the
            // lawn.
            float x = GX + 12 + rnd() * ((LAWN_R - GX - 24));
            float floor = GY + 14 + rnd() * (ROWS * CH - 24);
            orbs.add(new Orb(nextOrbId++, x, GY - 6, floor, 0, 22, true));
            ev(EV_SUN, x, GY, 1);
        }
        // Iterating backwards lets remove(i) drop an expired orb without skipping the next one.
        for (int i = orbs.size() - 1; i >= 0; i--) {
            Orb o = orbs.get(i);
            o.age += DT;
            if (o.sky) {
                if (o.y < o.floorY) o.y = Math.min(o.floorY, o.y + o.vy * DT);
            } else if (o.y < o.floorY || o.vy < 0) {
                // Gravity is added per tick and not scaled by DT, so an orb thrown at -55 px/s
                // stops rising after 7 ticks and lands once it passes floorY while falling.
                o.vy += 8;                 // popped up by a sunflower, then falls
                o.x += o.vx * DT;
                o.y += o.vy * DT;
                if (o.y >= o.floorY && o.vy > 0) { o.y = o.floorY; o.vy = 0; o.vx = 0; }
            }
            if (o.age >= SUN_LIFE) orbs.remove(i);
        }
    }

    // ---- Defenders ----

    /** Nearest living mob this defender could shoot, on its row, inside range. */
    private Mob firstMobAhead(int row, float x, float range) {
        Mob best = null;
        for (Mob m : mobs) {
            // Skips teleporting mobs, mobs more than 4 px behind the shooter, and mobs not yet on
            // the lawn (x ≥ 279). Among the rest, the one with the smallest x is the nearest
            // ahead.
            if (m.dead || m.row != row || m.tp > 0) continue;
            if (m.x < x - 4 || m.x > x + range) continue;
            if (m.x >= LAWN_R + 10) continue;
            if (best == null || m.x < best.x) best = m;
        }
        return best;
    }

    private void tickDefs() {
        for (Def d : defs) {
            // Defenders killed earlier this tick stay in defs until step's purge, so they are
            // skipped here.
            if (d.hp <= 0) continue;
            d.age++;
            if (d.flash > 0) d.flash--;
            float x = d.x();
            switch (d.type) {
                case SUNFLOWER -> {
                    d.t -= DT;
                    if (d.t <= 0) {
                        d.t = SUN_PERIOD;
                        // Pops up and lands just below the sunflower.
                        float vx = (rnd() - 0.5f) * 30;
                        orbs.add(new Orb(nextOrbId++, x, d.y() - 4, d.y() + 6, vx, -55, false));
                        ev(EV_SUN, x, d.y(), 0);
                    }
                }
                case DISPENSER, REPEATER -> {
                    d.t -= DT;
                    // Repeater's second arrow follows the first shortly after.
                    if (d.shots > 0) {
                        d.t2 -= DT;
                        if (d.t2 <= 0) { d.shots--; fire(SHOT_ARROW, d, 170, ARROW_DMG); }
                    }
                    if (d.t <= 0 && firstMobAhead(d.row, x, LAWN_R) != null) {
                        d.t = ARROW_PERIOD;
                        fire(SHOT_ARROW, d, 170, ARROW_DMG);
                        // A repeater fires its second arrow 0.18 s after the first, through the
                        // shots/t2 branch above.
                        if (d.type == REPEATER) { d.shots = 1; d.t2 = 0.18f; }
                    }
                }
                case MUSHROOM -> {
                    d.t -= DT;
                    if (d.t <= 0 && firstMobAhead(d.row, x, SPORE_RANGE) != null) {
                        d.t = SPORE_PERIOD;
                        fire(SHOT_SPORE, d, 120, SPORE_DMG);
                    }
                }
                case SNOW_GOLEM -> {
                    d.t -= DT;
                    if (d.t <= 0 && firstMobAhead(d.row, x, LAWN_R) != null) {
                        d.t = SNOWBALL_PERIOD;
                        fire(SHOT_SNOWBALL, d, 150, SNOWBALL_DMG);
                    }
                }
                case CACTUS -> {
                    // Thorns: constant touch damage to anything eating it (applied in tickMobs).
                }
                case TNT -> {
                    d.t -= DT;
                    if (d.t <= 0) {
                        // Clearing the cell at once frees it for a new plant, even though step
                        // only drops the defender from defs later.
                        d.hp = 0; grid[d.row][d.col] = null;       // consumed by its own blast
                        // The blast reaches the TNT's row and the rows either side, within CW *
                        // 1.5 = 40.5 px of its centre.
                        explodeMobs(d.row, x, TNT_DMG, null);
                        ev(EV_EXPLODE, x, d.y(), 0);
                    }
                }
                case IRON_GOLEM -> {
                    if (d.t > 0) { d.t -= DT; }
                    else {
                        // Attack when anything is within reach.
                        boolean trigger = false;
                        for (Mob m : mobs) {
                            if (m.dead || m.row != d.row || m.tp > 0) continue;
                            // Triggers on a mob from 8.1 px behind the golem to 37.8 px ahead, but
                            // the sweep below reaches from 13.5 px behind to 81 px ahead, about
                            // three cells.
                            if (m.x >= x - 8.1f && m.x <= x + GOLEM_REACH) { trigger = true; break; }
                        }
                        if (trigger) {
                            d.t = GOLEM_COOLDOWN;
                            d.t2 = 0.6f;                           // the swing animation
                            for (Mob m : mobs) {
                                if (m.dead || m.row != d.row) continue;
                                if (m.x < x - CW * 0.5f || m.x > x + GOLEM_SWEEP) continue;
                                if (isBoss(m.type)) { hurt(m, GOLEM_BOSS_DMG); m.x = Math.min(LAWN_R, m.x + CW); }
                                else { hurt(m, GOLEM_DMG); m.x = LAWN_R + 4; m.px = m.x; m.fuse = -1; }
                                // With knock set, a non-boss does not advance for 0.5 s (see
                                // tickMobs).
                                m.knock = 0.5f; m.eating = false;
                            }
                            ev(EV_SLAM, x, d.y(), d.row);
                        }
                    }
                    if (d.t2 > 0) d.t2 -= DT;
                }
            }
        }
    }

    private void fire(int kind, Def d, float speed, float dmg) {
        // The shot starts 6 px right of the defender's centre, so its first hit window is already
        // past the defender itself.
        shots.add(new Shot(kind, d.row, d.x() + 6, speed, dmg));
        ev(EV_SHOOT, d.x() + 6, d.y() - 3, kind);
    }

    // ---- Blasts ----

    private void explodeMobs(int row, float x, float dmg, Mob except) {
        for (Mob m : mobs) {
            if (m == except || m.dead) continue;
            // The area covers three rows and 40.5 px either side. except lets a creeper skip its
            // own body.
            if (Math.abs(m.row - row) <= 1 && Math.abs(m.x - x) <= CW * 1.5f) hurt(m, dmg);
        }
    }

    /** Single damage path for mobs: armor first, then phase transitions, then death. */
    private void hurt(Mob m, float dmg) {
        if (m.dead) return;
        m.flash = 3;
        if (m.armor > 0) {
            // Armor soaks damage before hp. Against a bucket with 10 armor, a 24-point arrow
            // breaks the armor (firing EV_ARMOR_BREAK) and only 14 reaches hp.
            float a = Math.min(m.armor, dmg);
            m.armor -= a; dmg -= a;
            if (m.armor <= 0) ev(EV_ARMOR_BREAK, m.x, m.y(), m.type);
        }
        float before = m.hp;
        m.hp -= dmg;
        // Endermen teleport at 2/3 and 1/3 HP.
        if (m.type == ENDERMAN && m.tpStage < 2 && m.hp > 0) {
            float th = m.tpStage == 0 ? 0.66f : 0.33f;
            // Only a hit that crosses the current threshold counts: with 450 max hp, stage 0 fires
            // when hp goes from above 297 to 297 or below. A single hit crossing both thresholds
            // advances one stage only.
            if (before > m.max * th && m.hp <= m.max * th) { m.tpStage++; teleport(m); }
        }
        // Brute throws one baby forward at half health.
        if (m.type == BRUTE && !m.thrown && m.hp > 0 && m.hp <= m.max * 0.5f) {
            m.thrown = true;
            // The baby lands 3.5 cells ahead of the brute, but never left of x = 53, and waits in
            // pending until step merges it.
            float bx = Math.max(GX + CW, m.x - CW * 3.5f);
            Mob baby = new Mob(BABY, m.row, bx, hpMul());
            baby.knock = 0.6f;
            pending.add(baby);
            waveSpawned++; waveTotal++;   // the thrown baby counts toward the wave
            ev(EV_THROW, m.x, m.y(), m.row);
        }
        // The dead check at the top means each kill is scored exactly once.
        if (m.hp <= 0) {
            m.dead = true;
            kills++;
            killsByType[m.type]++;
            score += MOB_POINTS[m.type];
            killCoins += MOB_COINS[m.type];
            ev(EV_KILL, m.x, m.y(), m.type);
        }
    }

    private void teleport(Mob m) {
        // Hop to an adjacent lane (never off-grid).
        int to = m.row == 0 ? 1 : (m.row == ROWS - 1 ? ROWS - 2 : m.row + (rnd() < 0.5f ? -1 : 1));
        m.fromRow = m.row;
        // For 0.4 s the enderman is skipped by targeting, shots and tickMobs.
        m.row = to; m.tp = 0.4f; m.blocked = 0; m.eating = false;
        ev(EV_TELEPORT, m.x, m.y(), m.fromRow);
    }

    // ---- Shots ----

    private void tickShots() {
        for (Shot s : shots) {
            s.x += s.vx * DT;
            // A shot is removed once it passes 14 px beyond the lawn or 10 px before its left
            // edge.
            if (s.x > LAWN_R + 14 || s.x < GX - 10) { s.dead = true; continue; }
            if (s.hostile()) {
                // Hostile shots look only at the defender in the column under them and hit it once
                // it is within 8 px of its centre.
                int col = (int) Math.floor((s.x - GX) / CW);
                if (col < 0 || col >= COLS) continue;
                Def d = grid[s.row][col];
                if (d == null || d.type == TNT || d.hp <= 0) continue; // shots fly over TNT
                if (Math.abs(d.x() - s.x) < 8) {
                    damageDef(d, s.dmg);
                    s.dead = true;
                    ev(EV_HIT, s.x, d.y(), s.kind);
                }
            } else {
                Mob target = null;
                for (Mob m : mobs) {
                    if (m.dead || m.row != s.row || m.tp > 0) continue;
                    // The hit window runs from 10 px behind the shot to 6 px ahead; the mob with
                    // the smallest x in that window takes the hit.
                    if (m.x - s.x < 6 && m.x - s.x > -10) {
                        if (target == null || m.x < target.x) target = m;
                    }
                }
                if (target != null) {
                    float dmg = s.dmg;
                    // A snowball on a blaze deals 22 * 3 = 66.
                    if (s.kind == SHOT_SNOWBALL && isFire(target.type)) dmg *= SNOWBALL_FIRE_MULT;
                    // A spore keeps the longer of any slow already present and 3 s.
                    if (s.kind == SHOT_SPORE) target.slow = Math.max(target.slow, SPORE_SLOW);
                    hurt(target, dmg);
                    s.dead = true;
                    ev(EV_HIT, s.x, target.y(), s.kind);
                }
            }
        }
    }

    private void damageDef(Def d, float dmg) {
        d.hp -= dmg; d.flash = 3;
        if (d.hp <= 0) killDef(d);
    }
    private void killDef(Def d) {
        d.hp = 0;
        // The cell is cleared only if it still holds this defender, so a different defender
        // already placed in that cell is left alone.
        if (grid[d.row][d.col] == d) grid[d.row][d.col] = null;
        ev(EV_DEF_DIE, d.x(), d.y(), d.type);
    }

    // ---- Mobs ----

    private Def blocker(Mob m) {
        // Uses the mob's front edge, 7 px left of x: a mob at x = 100 maps to (100 - 33) / 27 =
        // 2.48, so column 2. Mobs right of the lawn map past column 8 and have no blocker.
        int col = (int) Math.floor((m.x - 7 - GX) / CW);
        if (col < 0 || col >= COLS) return null;
        Def d = grid[m.row][col];
        return d != null && d.hp > 0 ? d : null;
    }

    /** Nearest defender the mob could act on ahead of it in its row (ranged mobs' aggro). */
    private Def firstDefAhead(Mob m, float range) {
        Def best = null;
        for (int col = 0; col < COLS; col++) {
            Def d = grid[m.row][col];
            if (d == null || d.hp <= 0 || d.type == TNT) continue;
            // Columns are scanned left to right, so the last match is the defender nearest the mob
            // that is still within range. TNT is never aimed at.
            if (d.x() < m.x && m.x - d.x() <= range) best = d;   // rightmost in range
        }
        return best;
    }

    private void tickMobs() {
        for (int i = 0; i < mobs.size(); i++) {
            Mob m = mobs.get(i);
            if (m.dead) continue;
            m.age++;
            if (m.flash > 0) m.flash--;
            if (m.slow > 0) m.slow -= DT;
            if (m.knock > 0) m.knock -= DT;
            // A teleporting mob still runs its timers but does not move, eat or shoot.
            if (m.tp > 0) { m.tp -= DT; continue; }      // mid-teleport: inert
            float speed = MOB_SPEED[m.type] * (m.slow > 0 ? SLOW_FACTOR : 1);
            Def d = blocker(m);
            // These flags are reset every tick and set again only by whichever branch runs below.
            m.eating = false; m.aiming = false;

            // -- Creeper: fuse logic --
            if (m.type == CREEPER) {
                // A primed creeper stands still and explodes after 1.2 s, which is 24 ticks.
                if (m.fuse >= 0) {
                    m.fuse += DT;
                    if (m.fuse >= CREEPER_FUSE) creeperBlast(m);
                    continue;        // priming creepers don't creep
                }
                // Contact with a blocker primes the creeper instead of letting it chew.
                if (d != null) { m.fuse = 0; ev(EV_PRIMED, m.x, m.y(), 0); continue; }
            }
            // -- Shooters --
            else if (m.type == BLAZE && m.x <= LAWN_R - 4) {
                Def target = firstDefAhead(m, BLAZE_RANGE);
                if (target != null) {
                    m.aiming = true;
                    m.shoot -= DT;
                    if (m.shoot <= 0) {
                        m.shoot = BLAZE_PERIOD;
                        shots.add(new Shot(SHOT_FIREBALL, m.row, m.x - 6, -90, BLAZE_DMG));
                        ev(EV_SHOOT, m.x - 6, m.y() - 6, SHOT_FIREBALL);
                    }
                    continue;
                }
            }
            else if (m.type == SKELETON && d == null && m.x <= LAWN_R - 4) {
                Def target = firstDefAhead(m, SKELETON_RANGE);
                if (target != null) {
                    m.aiming = true;
                    m.shoot -= DT;
                    if (m.shoot <= 0) {
                        m.shoot = SKELETON_PERIOD;
                        shots.add(new Shot(SHOT_BONE, m.row, m.x - 6, -140, SKELETON_DMG));
                        ev(EV_SHOOT, m.x - 6, m.y() - 3, SHOT_BONE);
                    }
                    continue;
                }
            }
            else if (m.type == WARDEN && m.x <= LAWN_R - 4) {
                m.special -= DT;
                if (m.special <= 0) {
                    Def target = firstDefAhead(m, WARDEN_RANGE);
                    // With nothing in range ahead, the warden hits its own blocker; with neither,
                    // it retries in 0.5 s.
                    if (target == null && d != null) target = d;
                    if (target != null) {
                        m.special = WARDEN_PERIOD;
                        damageDef(target, WARDEN_DMG);     // single target
                        ev(EV_BOOM, m.x, m.y(), target.col);
                    } else m.special = 0.5f;
                }
            }

            // -- Advance or chew --
            if (d != null) {
                m.eating = true;
                // Damage per tick is dps * DT, so a zombie takes 5 hp per tick and needs 40 s to
                // eat through a 4000 hp pumpkin; a slowed mob eats at half rate.
                float eat = MOB_EAT[m.type] * (m.slow > 0 ? SLOW_FACTOR : 1);
                damageDef(d, eat * DT);
                // Thorns deal 20 * 0.05 = 1 hp per tick to the eater. The flash is reset so this
                // steady chip does not keep the mob flashing.
                if (d.type == CACTUS) { hurt(m, THORNS_DPS * DT); m.flash = 0; } // thorns chip every frame
                // Age counts ticks, so the eating event fires every 0.5 s.
                if (m.age % 10 == 0) ev(EV_EAT, d.x(), d.y(), d.type);
                if (m.type == ENDERMAN) {
                    m.blocked += DT;
                    if (m.blocked >= 1.0f) teleport(m);   // 1 s at one block: hop lanes
                }
            } else {
                m.blocked = 0;
                // Knock stops only non-bosses; bosses keep walking right after a golem slam.
                if (m.knock > 0 && !isBoss(m.type)) continue;
                m.x -= speed * DT;
                // Reached the house: cart, or (spent) the end of the line.
                if (m.x < GX - 6) {
                    if (cartReady[m.row]) {
                        cartReady[m.row] = false;
                        cartX[m.row] = cartPx[m.row] = GX - 14;
                        ev(EV_CART, GX - 14, m.y(), m.row);
                    } else if (cartX[m.row] < 0 && m.x < 4) {
                        lose();
                        return;
                    }
                }
            }
        }
    }

    private void creeperBlast(Mob m) {
        // The creeper is marked dead directly, not through hurt, so one that detonates earns no
        // kill, points or coins.
        m.dead = true;
        int col = (int) Math.floor((m.x - 7 - GX) / CW);
        // Hits every defender in the 3×3 cells around the creeper's front column; cells off the
        // grid are skipped.
        for (int r = m.row - 1; r <= m.row + 1; r++)
            for (int c = col - 1; c <= col + 1; c++) {
                if (r < 0 || r >= ROWS || c < 0 || c >= COLS) continue;
                Def d = grid[r][c];
                if (d != null && d.hp > 0) damageDef(d, CREEPER_PLANT_DMG);
            }
        explodeMobs(m.row, m.x, CREEPER_MOB_DMG, m);
        ev(EV_EXPLODE, m.x, m.y(), 1);
    }

    // ---- Carts ----

    private void tickCarts() {
        for (int r = 0; r < ROWS; r++) {
            if (cartX[r] < 0) continue;
            // 9 px per tick is 180 px/s. Launched at 12, a cart passes 320 after 35 ticks and is
            // then put away for good.
            cartX[r] += 9;         // a brisk cart
            for (Mob m : mobs) {
                if (m.dead || m.row != r) continue;
                if (Math.abs(m.x - cartX[r]) < 10 && m.tp <= 0) {
                    hurt(m, CART_DMG);
                    // A mob that survives 3000 damage, such as a high-hp boss, is pushed ahead of
                    // the cart, so it is hit again on the next tick.
                    if (!m.dead) m.x = Math.max(m.x, cartX[r] + 10);
                }
            }
            if (cartX[r] > 320) { cartX[r] = cartPx[r] = -1; }
        }
    }

    // ---- Replay ----

    public record Result(boolean valid, boolean won, int score, int ticks, int wavesCleared,
                         int kills, int killCoins, int waveCoins, int winCoins, int sunCoins,
                         String reason) {}

    /**
     * Replays a run from a seed + flat action log. A run is valid only if every action
     * is legal in this very sim and the game ends exactly where the player said it ended.
     *
     * @param actions flat pairs of (tick, encoded action), sorted by tick
     */
    private static boolean validDeck(int[] cards) {
        // Rejects null, out-of-range ids and duplicates, using a bitmask of the ids seen so far.
        // An empty deck passes.
        if (cards == null) return false;
        int seen = 0;
        for (int c : cards) {
            if (c < 0 || c >= CARDS || (seen & (1 << c)) != 0) return false;
            seen |= 1 << c;
        }
        return true;
    }

    public static Result replay(int level, long seed, int[] cards, int[] actions, int endTick) {
        // Builds an invalid result that carries only a reason.
        var none = (java.util.function.Function<String, Result>) r ->
                new Result(false, false, 0, 0, 0, 0, 0, 0, 0, 0, r);
        // The log must be whole (tick, action) pairs, at most MAX_ACTIONS of them, with a claimed
        // end between 0 and MAX_TICKS.
        if (actions.length % 2 != 0 || actions.length / 2 > MAX_ACTIONS
                || endTick < 0 || endTick > MAX_TICKS) return none.apply("bad log");
        if (!validDeck(cards)) return none.apply("bad deck");
        GardenSim s = new GardenSim(level, seed, cards);
        int ai = 0;
        while (!s.over() && s.tick < endTick) {
            // Ticks sit at even indices. A tick below the sim's current tick means the log is
            // unsorted or has an action for a tick already run.
            if (ai < actions.length && actions[ai] < s.tick)
                return new Result(false, false, 0, s.tick, 0, 0, 0, 0, 0, 0, "action out of order");
            // Every action stamped with the current tick is applied before the step that advances
            // past it, in log order, which keeps the RNG draws the same as in the live game.
            while (ai < actions.length && actions[ai] == s.tick) {
                if (!s.apply(actions[ai + 1]))
                    return new Result(false, false, 0, s.tick, 0, 0, 0, 0, 0, 0,
                            "action rejected at tick " + s.tick);
                ai += 2;
            }
            s.step();
        }
        // If the game is still running at endTick, actions stamped with endTick are still applied,
        // but their results are not checked and no step follows.
        if (!s.over()) {
            // Terminal actions at exactly endTick.
            while (ai < actions.length && actions[ai] == s.tick) { s.apply(actions[ai + 1]); ai += 2; }
        }
        // Any action left over lies after the point where the run ended, which makes the log
        // invalid.
        if (ai < actions.length)
            return new Result(false, false, 0, s.tick, 0, 0, 0, 0, 0, 0, "actions after the end");
        // A run that ended must end on the claimed tick: if the sim wins at 1180 but the log
        // claims 1200, the loop stops at 1180 and the run is rejected.
        if (s.over() && s.endTick != endTick)
            return new Result(false, false, 0, s.tick, 0, 0, 0, 0, 0, 0,
                    "end mismatch (" + s.endTick + " vs " + endTick + ")");
        // A run still in progress at endTick is returned as valid with won false and the score
        // reached so far.
        return new Result(true, s.won, s.score, s.tick, s.wavesCleared, s.kills,
                s.killCoins, s.waveCoins(), s.winCoins(), s.sunCoins(), "");
    }
}
