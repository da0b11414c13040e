/*
 * Runs a falling-block puzzle on a 10-by-20 well stored as a flat int array, where each cell holds
 * -1 or the index of the piece that filled it. Pieces come from a shuffled seven-piece bag through
 * a five-piece preview queue. Key handlers only record held keys and call the move, rotate, hold
 * and drop helpers, while tickGame applies auto-repeat, gravity and lock delay each frame. Locking
 * writes the piece into the well, scores any full rows and starts a timed clear animation; the
 * next piece spawns only once collapseRows removes those rows, or at once when nothing clears. A
 * piece value of -1 means no active piece, which holds between a clearing lock and the collapse
 * and after a top-out, and the move, rotate, hold and drop helpers all return early on it.
 */
package com.example.client;

import com.example.arcade.ArcadeGame;
import com.example.arcade.BlockDropRules;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import org.lwjgl.glfw.GLFW;

/**
 * Fills in the ArcadeGameScreen hooks: layoutField sizes the field, resetGame and startGame
 * prepare the well, tickGame advances play and drawField paints; score, state, random and the
 * effect helpers are inherited rather than declared here.
 */
public class BlockDropScreen extends ArcadeGameScreen {
    /**
     * Cell (x, y) lives at index y * COLS + x, with y growing downward from row 0 at the top.
     */
    private static final int COLS = 10, ROWS = 20;
    /**
     * Each side column is SIDE_W pixels wide and the field reserves two of them, the left for hold
     * and stats and the right for the preview and help text.
     */
    private static final int SIDE_W = 44;

    // Classic DAS/ARR handling
    private static final long DAS_MS = 150;
    /**
     * After DAS_MS a held direction repeats one cell per ARR_MS; soft drop caps the gravity
     * interval at SOFT_DROP_MS, and CLEAR_ANIM_MS is how long full rows shrink before collapseRows
     * removes them.
     */
    private static final long ARR_MS = 40;
    private static final long SOFT_DROP_MS = 30;
    private static final long CLEAR_ANIM_MS = 220;

    /**
     * TEXTURES and COLORS are indexed by piece index 0..6 in the same order as the shape table, so
     * one well value picks both the block texture and its particle or outline colour.
     */
    private static final Identifier[] TEXTURES = {
            Identifier.withDefaultNamespace("textures/block/diamond_block.png"),
            Identifier.withDefaultNamespace("textures/block/gold_block.png"),
            Identifier.withDefaultNamespace("textures/block/amethyst_block.png"),
            Identifier.withDefaultNamespace("textures/block/emerald_block.png"),
            Identifier.withDefaultNamespace("textures/block/redstone_block.png"),
            Identifier.withDefaultNamespace("textures/block/lapis_block.png"),
            Identifier.withDefaultNamespace("textures/block/copper_block.png")
    };
    private static final int[] COLORS = {0xFF5CE1E6, 0xFFFFD54F, 0xFFB388FF, 0xFF2EE87A, 0xFFFF5252, 0xFF3D6BFF, 0xFFFF9E5A};

    private static final String[] NAMES = {"I", "O", "T", "S", "Z", "J", "L"};

    /** SHAPES[piece][rotation][cell] = {x, y} in the piece's bounding box, rotated CW. */
    private static final int[][][][] SHAPES = new int[7][4][][];
    static {
        // Roots: I and O use a 4x4 box, the others 3x3; 0..3 = rotations CW
        String[][] base = {
                {"....", "####", "....", "...."},      // I (4x4)
                {".##.", ".##.", "....", "...."},      // O (4x4, no rotation)
                {".#..", "###.", "....", "...."},      // T
                {".##.", "##..", "....", "...."},      // S
                {"##..", ".##.", "....", "...."},      // Z
                {"#...", "###.", "....", "...."},      // J
                {"..#.", "###.", "....", "...."}       // L
        };
        // Each pattern has exactly four '#' cells, which the inner loop relies on when it reads
        // cells 0..3.
        for (int p = 0; p < 7; p++) {
            int size = p == 0 ? 4 : (p == 1 ? 4 : 3);
            List<int[]> cells = new ArrayList<>();
            for (int y = 0; y < 4; y++) for (int x = 0; x < 4; x++)
                if (base[p][y].charAt(x) == '#') cells.add(new int[]{x, y});
            for (int r = 0; r < 4; r++) {
                int[][] rot = new int[4][];
                for (int i = 0; i < 4; i++) {
                    int x = cells.get(i)[0], y = cells.get(i)[1];
                    // All four entries of SHAPES[1] therefore hold the same cells, and tryRotate
                    // returns early for this piece anyway.
                    if (p == 1) { rot[i] = new int[]{x, y}; continue; } // O: no rotation
                    // rotate 90 CW r times within size x size box
                    int rx = x, ry = y;
                    for (int k = 0; k < r; k++) {
                        int nx = size - 1 - ry, ny = rx;
                        rx = nx; ry = ny;
                    }
                    rot[i] = new int[]{rx, ry};
                }
                SHAPES[p][r] = rot;
            }
        }
    }

    // SRS-ish wall kicks for J L S T Z (CW from rot 0..3)
    private static final int[][][] KICKS_JLSTZ_CW = {
            {{0,0},{-1,0},{-1,1},{0,-2},{-1,-2}},
            {{0,0},{1,0},{1,-1},{0,2},{1,2}},
            {{0,0},{1,0},{1,1},{0,-2},{1,-2}},
            {{0,0},{-1,0},{-1,-1},{0,2},{-1,2}}
    };
    /**
     * Each row lists the five offsets tried in order for a clockwise turn out of that rotation,
     * with y counted upward; tryRotate flips y for the downward well and reuses the target's row,
     * negated, for counterclockwise turns.
     */
    private static final int[][][] KICKS_I_CW = {
            {{0,0},{-2,0},{1,0},{-2,-1},{1,2}},
            {{0,0},{-1,0},{2,0},{-1,2},{2,-1}},
            {{0,0},{2,0},{-1,0},{2,1},{-1,-2}},
            {{0,0},{1,0},{-2,0},{1,-2},{-2,1}}
    };

    private final int[] well = new int[COLS * ROWS]; // -1 empty, else piece index
    private final List<Integer> bag = new ArrayList<>();
    private final List<Integer> nextQueue = new ArrayList<>();
    /**
     * piece is the active piece index or -1 for none; rot is 0..3 and (px, py) is the top-left of
     * its bounding box in well cells, where py may be negative above the well.
     */
    private int piece = -1, rot, px, py;
    /**
     * hold is -1 until the first hold.
     */
    private int hold = -1;
    private boolean holdUsed;
    /**
     * combo starts at -1 so the first clearing lock brings it to 0 and earns no combo bonus; each
     * further consecutive clear adds one, and a lock with no clear puts it back to -1.
     */
    private int level = 1, lines, combo = -1;
    private boolean backToBack;

    /**
     * Time of the last gravity step; tickGame advances it by whole intervals so leftover time
     * carries into the next frame.
     */
    private long lastFallMs;
    /**
     * -1 while the piece is airborne, otherwise the time it first touched down or the time a move
     * or rotation last reset the timer.
     */
    private long lockStartMs = -1;
    /**
     * Counts timer resets for the current piece; only spawn zeroes it, so leaving the ground does
     * not refill the budget.
     */
    private int lockResets;

    /**
     * GLFW key codes currently down; a key already present marks an OS key repeat, which the press
     * handler ignores.
     */
    private final Set<Integer> held = new HashSet<>();
    private int moveDir; // -1 left, 1 right
    private long moveStartMs, lastMoveMs, lastSoftMs;

    /**
     * Rows, top to bottom, playing the clear animation; clearStartMs is -1 when no clear is
     * running, and lastLockFlashMs drives a brief strip under the well after each lock.
     */
    private int[] clearingRows = new int[0];
    private long clearStartMs = -1, lastLockFlashMs = -1;
    private int pieceDrops;

    /**
     * Pixel size of one well cell and the well's offset inside the field, all set by layoutField.
     */
    private int cell = 7, wellX, wellY;

    public BlockDropScreen(BlockPos cabinetPos) {
        super(cabinetPos, ArcadeGame.BLOCK_DROP);
    }

    @Override
    protected void layoutField(int screenW, int screenH) {
        // At heights 232..261 cell is 7, giving fw = 88 + 70 + 12 = 170 and fh = 146, and the well
        // starts 50 pixels in, just past the left panel.
        cell = screenH >= 262 ? 8 : (screenH >= 232 ? 7 : 6);
        fw = SIDE_W * 2 + COLS * cell + 12;
        fh = ROWS * cell + 6;
        wellX = SIDE_W + 6;
        wellY = 3;
    }

    @Override
    protected String startHintKey() { return "minigamesarcade.block_drop.start"; }

    @Override
    protected String hudCenter(long now) {
        return Component.translatable("minigamesarcade.block_drop.hud", level, lines).getString();
    }

    @Override
    protected void resetGame() {
        Arrays.fill(well, -1);
        bag.clear();
        nextQueue.clear();
        piece = -1;
        hold = -1;
        holdUsed = false;
        level = 1;
        lines = 0;
        combo = -1;
        backToBack = false;
        clearingRows = new int[0];
        clearStartMs = -1;
        held.clear();
        moveDir = 0;
        pieceDrops = 0;
        // Two partial rows at the bottom, shown behind the start screen
        for (int x = 0; x < COLS; x++) {
            // Column 4 stays empty in both rows, so neither can count as full; colours cycle
            // through the piece indices, so column 2 on the bottom row gets (2 * 3) % 7 = 6.
            if (x != 4) well[(ROWS - 1) * COLS + x] = (x * 3) % 7;
            if (x != 4 && x != 5 && x % 3 != 0) well[(ROWS - 2) * COLS + x] = (x * 5 + 1) % 7;
        }
    }

    @Override
    protected void startGame(long now) {
        // The decorative rows from resetGame are wiped before play, and keys pressed before the
        // start are forgotten.
        Arrays.fill(well, -1);
        held.clear();
        refillQueue();
        spawn(takeNext(), now);
    }

    /**
     * Draws from the end of the bag until five pieces wait; the bag is refilled with all seven
     * indices and shuffled only when empty, so each fresh bag deals every piece once.
     */
    private void refillQueue() {
        while (nextQueue.size() < 5) {
            if (bag.isEmpty()) {
                for (int i = 0; i < 7; i++) bag.add(i);
                Collections.shuffle(bag, random);
            }
            nextQueue.add(bag.remove(bag.size() - 1));
        }
    }

    /**
     * Refilling before and after the removal keeps the preview at five entries for drawField while
     * the taken piece leaves the front.
     */
    private int takeNext() {
        refillQueue();
        int p = nextQueue.remove(0);
        refillQueue();
        return p;
    }

    /**
     * Resets rotation, position, gravity and lock timers for the new piece and re-enables hold; px
     * = 3 places the box near the middle of the 10 columns.
     */
    private void spawn(int p, long now) {
        piece = p;
        rot = 0;
        px = 3;
        py = p == 0 ? -1 : 0; // I piece starts one row up
        lastFallMs = now;
        lockStartMs = -1;
        lockResets = 0;
        holdUsed = false;
        // A spawn position that overlaps locked blocks ends the run at once; piece is already set
        // here, and topOut clears it.
        if (!fits(piece, rot, px, py)) topOut();
    }

    /**
     * Clears the active piece and held keys so tick and input stop acting, plays three bass notes
     * 150 ms apart, flashes and shakes, and throws a grey particle from every filled cell before
     * finishRun.
     */
    private void topOut() {
        piece = -1;
        held.clear();
        playSound(SoundEvents.NOTE_BLOCK_BASS, 0.6F, 0.9F);
        queueSound(150, SoundEvents.NOTE_BLOCK_BASS, 0.5F, 0.9F);
        queueSound(300, SoundEvents.NOTE_BLOCK_BASS, 0.4F, 1.0F);
        flash(0xFF3030, 260, 130);
        shake(420, 4F);
        for (int i = 0; i < well.length; i++) {
            if (well[i] >= 0) {
                burst(wellX + (i % COLS + 0.5F) * cell, wellY + (i / COLS + 0.5F) * cell, 1, 0xFF9E9E9E, 0.04F, 500);
            }
        }
        finishRun();
    }

    /**
     * Cells left, right or below the well fail, while cells above the top row (cy < 0) pass
     * without an occupancy check, so pieces can spawn and rotate partly above the well.
     */
    private boolean fits(int p, int r, int x, int y) {
        for (int[] c : SHAPES[p][r]) {
            int cx = x + c[0], cy = y + c[1];
            if (cx < 0 || cx >= COLS || cy >= ROWS) return false;
            if (cy >= 0 && well[cy * COLS + cx] >= 0) return false;
        }
        return true;
    }

    private boolean onGround() { return !fits(piece, rot, px, py + 1); }

    /**
     * Restarts the lock timer only when it is already running, meaning the piece was grounded at
     * the last tick, and at most MAX_LOCK_RESETS times per piece; after that, moves no longer
     * delay the lock.
     */
    private void resetLockIfGrounded(long now) {
        if (lockStartMs >= 0 && lockResets < BlockDropRules.MAX_LOCK_RESETS) { lockStartMs = now; lockResets++; }
    }

    /**
     * Returns false when there is no piece or the target is blocked, which stops the auto-repeat
     * loop in tickGame.
     */
    private boolean tryMove(int dx, long now) {
        if (piece < 0 || !fits(piece, rot, px + dx, py)) return false;
        px += dx;
        resetLockIfGrounded(now);
        playUi(SoundEvents.NOTE_BLOCK_HAT.value(), 1.8F, 0.15F);
        return true;
    }

    /**
     * dir is +1 for clockwise and -1 for counterclockwise; kicks are tried in table order and the
     * first that fits is taken, so the unkicked (0,0) turn wins whenever it fits.
     */
    private void tryRotate(int dir, long now) {
        if (piece < 0 || piece == 1) return;
        // Wraps negative sums into 0..3: rot 0 with dir -1 gives (-1 % 4 + 4) % 4 = 3.
        int to = ((rot + dir) % 4 + 4) % 4;
        int[][][] table = piece == 0 ? KICKS_I_CW : KICKS_JLSTZ_CW;
        // A counterclockwise turn rot to to reverses the clockwise turn to to rot, so it uses that
        // row with both offsets negated; the table's y points up and is negated once more for the
        // well, leaving ky = k[1]. T turning clockwise from 0 tries (-1, 0), then (-1, 1), which
        // here means one left and one row up.
        int[][] kicks = dir > 0 ? table[rot] : table[to];
        for (int[] k : kicks) {
            int kx = dir > 0 ? k[0] : -k[0];
            int ky = dir > 0 ? -k[1] : k[1];
            if (fits(piece, to, px + kx, py + ky)) {
                px += kx;
                py += ky;
                rot = to;
                resetLockIfGrounded(now);
                playUi(SoundEvents.NOTE_BLOCK_HAT.value(), 1.3F, 0.25F);
                return;
            }
        }
    }

    /**
     * The first hold parks the piece and takes the next queued one; later holds swap, and the
     * swapped-in piece restarts at the spawn spot in rotation 0.
     */
    private void holdPiece(long now) {
        if (piece < 0 || holdUsed) return;
        int cur = piece;
        if (hold < 0) {
            hold = cur;
            spawn(takeNext(), now);
        } else {
            int h = hold;
            hold = cur;
            spawn(h, now);
        }
        // Set after spawn, because spawn clears holdUsed; reversing the order would allow endless
        // swapping.
        holdUsed = true;
        playUi(SoundEvents.NOTE_BLOCK_CHIME.value(), 1.4F, 0.35F);
    }

    /**
     * Lowest row the piece reaches by dropping straight down from py, used for the ghost in
     * drawField and the landing spot in hardDrop.
     */
    private int ghostY() {
        int gy = py;
        while (fits(piece, rot, px, gy + 1)) gy++;
        return gy;
    }

    /**
     * Scores HARD_DROP_POINTS per row fallen and locks at once, skipping the lock delay.
     */
    private void hardDrop(long now) {
        if (piece < 0) return;
        int gy = ghostY();
        int dist = gy - py;
        py = gy;
        score += dist * BlockDropRules.HARD_DROP_POINTS;
        for (int[] c : SHAPES[piece][rot]) {
            float fx = wellX + (px + c[0] + 0.5F) * cell;
            // The + 1F puts each particle at the bottom edge of its cell, where the block landed.
            float fy = wellY + (py + c[1] + 1F) * cell;
            burst(fx, fy, 2, ArcadeFrame.withAlpha(COLORS[piece], 0xC0), 0.03F, 300);
        }
        shake(90, 1.2F);
        lock(now);
    }

    /**
     * Writes the active piece into the well, then either spawns the next piece straight away or,
     * when rows fill, scores them and hands over to the clear animation, after which collapseRows
     * does the spawn.
     */
    private void lock(long now) {
        int p = piece;
        boolean above = false;
        for (int[] c : SHAPES[p][rot]) {
            int cx = px + c[0], cy = py + c[1];
            // A cell still above the well cannot be stored, so any such cell ends the run after
            // the in-well cells are written.
            if (cy < 0) { above = true; continue; }
            well[cy * COLS + cx] = p;
        }
        piece = -1;
        pieceDrops++;
        lastLockFlashMs = now;
        playUi(SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 1.2F, 0.4F);
        if (above) { topOut(); return; }

        // Detect full rows
        List<Integer> full = new ArrayList<>();
        // Only rows the locked piece touched can have filled, since earlier full rows were removed
        // before it spawned, so n below is 1..4 and indexes LINE_POINTS directly.
        for (int y = 0; y < ROWS; y++) {
            boolean f = true;
            for (int x = 0; x < COLS; x++) {
                if (well[y * COLS + x] < 0) { f = false; break; }
            }
            if (f) full.add(y);
        }
        if (full.isEmpty()) {
            combo = -1;
            spawn(takeNext(), now);
            return;
        }

        int n = full.size();
        combo++;
        int points = BlockDropRules.LINE_POINTS[n] * level;
        boolean tetris = n == 4;
        // Four rows straight after another four-row clear are scaled by BACK_TO_BACK_PERCENT; a
        // clear of fewer rows ends the streak, while a lock with no clear leaves it untouched.
        if (tetris && backToBack) points = points * BlockDropRules.BACK_TO_BACK_PERCENT / 100;
        backToBack = tetris;
        // On the second clear in a row combo is 1, adding COMBO_POINTS * level; the third adds
        // twice that.
        if (combo > 0) points += BlockDropRules.COMBO_POINTS * combo * level;
        score += points;

        // Setting clearStartMs with piece left at -1 pauses play: tickGame only waits out
        // CLEAR_ANIM_MS and the input helpers return early.
        clearingRows = full.stream().mapToInt(Integer::intValue).toArray();
        clearStartMs = now;

        // full is in top-to-bottom order, so this places the text at the middle of the cleared
        // band.
        float midY = wellY + (full.get(0) + n / 2F) * cell;
        float midX = wellX + COLS * cell / 2F;
        String label = switch (n) {
            case 1 -> "+" + points;
            case 2 -> "DOUBLE +" + points;
            case 3 -> "TRIPLE +" + points;
            // Taking the combo bonus back out leaves the line points; the B2B tag shows only when
            // those exceed the plain four-line value, that is, when back-to-back scaling raised
            // them.
            default -> (backToBack && points - BlockDropRules.COMBO_POINTS * combo * level
                    > BlockDropRules.LINE_POINTS[4] * level ? "B2B " : "")
                    + "BLOCK BUSTER! +" + points;
        };
        floatText(midX, midY, label, tetris ? ArcadeFrame.rainbow(now, 0) : 0xFF_FFD54F, tetris ? 1.1F : 0.9F);
        if (combo > 0) floatText(midX, midY + 10, "COMBO x" + (combo + 1), 0xFF_FF3EAF, 0.8F);

        // Burst particles at cleared cells
        for (int row : clearingRows) {
            for (int x = 0; x < COLS; x++) {
                // The max guards the colour lookup against a -1 cell, though every cell of a full
                // row holds a piece.
                int col = COLORS[Math.max(0, well[row * COLS + x])];
                burst(wellX + (x + 0.5F) * cell, wellY + (row + 0.5F) * cell, 3, col, 0.06F, 520);
            }
        }

        // Layered chime ladder; riser + full flash + shake for quads
        float[] notes = tetris ? new float[]{1.0F, 1.26F, 1.5F, 2.0F}
                : (n >= 2 ? new float[]{1.26F, 1.68F} : new float[]{1.5F});
        // Notes are queued 70 ms apart: one for a single, two for doubles and triples, four rising
        // for a four-row clear.
        for (int i = 0; i < notes.length; i++) {
            queueSound(i * 70L, SoundEvents.NOTE_BLOCK_PLING, notes[i], 0.6F);
        }
        flash(tetris ? 0xFFFFFF : 0x3EF0FF, tetris ? 260 : 140, tetris ? 110 : 50);
        if (tetris) shake(260, 3F);

        int oldLevel = level;
        lines += n;
        // Integer division raises the level once per LINES_PER_LEVEL total lines and stops at
        // MAX_LEVEL; a jump of several levels in one clear announces only the final level.
        level = Math.min(BlockDropRules.MAX_LEVEL, 1 + lines / BlockDropRules.LINES_PER_LEVEL);
        if (level > oldLevel) {
            floatText(midX, wellY + 30, "LEVEL " + level + "!", 0xFF_3EF0FF, 1.2F);
            queueSound(300, SoundEvents.NOTE_BLOCK_BELL, 1.5F, 0.7F);
            queueSound(420, SoundEvents.NOTE_BLOCK_BELL, 2.0F, 0.7F);
        }
    }

    /**
     * Rows are handled in ascending order, because shifting the rows above one cleared row down
     * never moves a lower cleared row, so its stored index stays valid. With rows 17 and 19 full,
     * rows 0..16 move into 1..17 and row 19 then collapses in place; going bottom-up, old row 17
     * would already sit at 18.
     */
    private void collapseRows(long now) {
        // After the animation, actually remove the rows.
        for (int row : clearingRows) {
            for (int y = row; y > 0; y--) {
                System.arraycopy(well, (y - 1) * COLS, well, y * COLS, COLS);
            }
            // The top row has nothing above it to copy from, so it is blanked.
            Arrays.fill(well, 0, COLS, -1);
        }
        clearingRows = new int[0];
        clearStartMs = -1;

        // All clear bonus
        boolean empty = true;
        // An empty well after the collapse earns 1000 * level.
        for (int v : well) { if (v >= 0) { empty = false; break; } }
        if (empty) {
            int bonus = 1000 * level;
            score += bonus;
            floatText(wellX + COLS * cell / 2F, wellY + ROWS * cell / 2F, "ALL CLEAR +" + bonus, ArcadeFrame.rainbow(now, 0.5F), 1.1F);
            confetti(40);
        }
        spawn(takeNext(), now);
    }

    @Override
    protected void tickGame(long now) {
        // While a clear animation runs nothing else updates; once CLEAR_ANIM_MS has passed the
        // rows collapse and the new piece is first moved on the next tick.
        if (clearStartMs >= 0) {
            if (now - clearStartMs >= CLEAR_ANIM_MS) collapseRows(now);
            return;
        }
        // No active piece after a top-out, so auto-repeat, gravity and lock checks stop.
        if (piece < 0) return;

        // Horizontal DAS/ARR
        if (moveDir != 0 && now - moveStartMs >= DAS_MS) {
            // Catches up one cell per ARR_MS elapsed, advancing lastMoveMs by exact steps; a
            // blocked move resets it to now and stops, so the loop never spins against a wall.
            // Pressed at 1000 ms, the first repeat comes at 1190 and the next at 1230.
            while (now - lastMoveMs >= ARR_MS) {
                lastMoveMs += ARR_MS;
                if (!tryMove(moveDir, now)) { lastMoveMs = now; break; }
            }
        }

        // Soft drop
        boolean soft = held.contains(GLFW.GLFW_KEY_DOWN) || held.contains(GLFW.GLFW_KEY_S);
        long gravity = BlockDropRules.gravityMs(level);
        // Soft drop never slows the fall: when gravity is already shorter than SOFT_DROP_MS,
        // gravity is kept.
        long interval = soft ? Math.min(gravity, SOFT_DROP_MS) : gravity;

        int guard = 0;
        // At most 25 rows per tick, which bounds the loop after a long frame gap; soft drop adds
        // one point per row fallen.
        while (now - lastFallMs >= interval && guard++ < 25) {
            lastFallMs += interval;
            if (fits(piece, rot, px, py + 1)) {
                py++;
                if (soft) score++;
            } else {
                // Landing resets the clock to now so the unused backlog is dropped instead of
                // replayed later.
                lastFallMs = now;
                break;
            }
        }

        // Lock delay
        if (onGround()) {
            // The lock timer starts on the first grounded tick and locks after LOCK_DELAY_MS;
            // sliding off a ledge clears it, and until the piece lands again moves do not count as
            // resets.
            if (lockStartMs < 0) lockStartMs = now;
            else if (now - lockStartMs >= BlockDropRules.LOCK_DELAY_MS) lock(now);
        } else {
            lockStartMs = -1;
        }
    }

    /**
     * Returns true for handled keys; unlisted keys are taken back out of held and return false.
     */
    @Override
    protected boolean gameKeyPressed(KeyEvent event) {
        int key = event.key();
        long now = ArcadeFrame.now();
        // Set.add returns false for a key already down, which marks an OS key repeat; repeats are
        // swallowed because auto-repeat comes from tickGame.
        boolean repeat = !held.add(key);
        if (repeat) return true; // DAS/ARR handled in tick from held state
        // During the clear animation only direction keys get through, so their moveDir and timing
        // are recorded and auto-repeat carries on once the next piece spawns, while their
        // immediate tryMove does nothing with no piece.
        if (clearStartMs >= 0 && key != GLFW.GLFW_KEY_LEFT && key != GLFW.GLFW_KEY_RIGHT
                && key != GLFW.GLFW_KEY_A && key != GLFW.GLFW_KEY_D) return true;
        switch (key) {
            // The first step happens on press, and lastMoveMs = now + DAS_MS makes the first
            // repeat land one ARR_MS after the DAS delay.
            case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_A -> { moveDir = -1; moveStartMs = now; lastMoveMs = now + DAS_MS; tryMove(-1, now); }
            case GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_D -> { moveDir = 1; moveStartMs = now; lastMoveMs = now + DAS_MS; tryMove(1, now); }
            case GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_X, GLFW.GLFW_KEY_W -> tryRotate(1, now);
            case GLFW.GLFW_KEY_Z, GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_KEY_RIGHT_CONTROL -> tryRotate(-1, now);
            case GLFW.GLFW_KEY_C, GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_RIGHT_SHIFT -> holdPiece(now);
            case GLFW.GLFW_KEY_SPACE -> hardDrop(now);
            // Pulls the last fall time back so the next tick drops a row at once instead of
            // waiting out the current gravity interval.
            case GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_S -> lastFallMs = Math.min(lastFallMs, now - SOFT_DROP_MS);
            default -> { held.remove(key); return false; }
        }
        return true;
    }

    /**
     * Releasing the active direction hands control to the opposite key if it is still down,
     * restarting the DAS delay without an immediate step; releasing a direction that is not active
     * changes nothing.
     */
    @Override
    protected boolean gameKeyReleased(KeyEvent event) {
        int key = event.key();
        held.remove(key);
        if ((key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_A) && moveDir == -1) {
            moveDir = held.contains(GLFW.GLFW_KEY_RIGHT) || held.contains(GLFW.GLFW_KEY_D) ? 1 : 0;
            moveStartMs = ArcadeFrame.now();
            lastMoveMs = moveStartMs + DAS_MS;
        } else if ((key == GLFW.GLFW_KEY_RIGHT || key == GLFW.GLFW_KEY_D) && moveDir == 1) {
            moveDir = held.contains(GLFW.GLFW_KEY_LEFT) || held.contains(GLFW.GLFW_KEY_A) ? -1 : 0;
            moveStartMs = ArcadeFrame.now();
            lastMoveMs = moveStartMs + DAS_MS;
        }
        return true;
    }

    @Override
    protected boolean clickToStart() { return true; }

    /**
     * Draws the 16x16 texture scaled to size pixels and tinted with alpha; only near-opaque blocks
     * (alpha 0xC0 or more) get the light top-left and dark bottom-right edges, so ghost and dimmed
     * blocks stay flat.
     */
    private void drawBlock(GuiGraphicsExtractor g, int p, int x, int y, int size, int alpha) {
        int tint = ArcadeFrame.withAlpha(0xFFFFFF, alpha);
        g.blit(RenderPipelines.GUI_TEXTURED, TEXTURES[p], x, y, 0F, 0F, size, size, 16, 16, 16, 16, tint);
        if (alpha >= 0xC0) {
            g.fill(x, y, x + size, y + 1, 0x50FFFFFF);
            g.fill(x, y, x + 1, y + size, 0x30FFFFFF);
            g.fill(x, y + size - 1, x + size, y + size, 0x60000000);
            g.fill(x + size - 1, y, x + size, y + size, 0x40000000);
        }
    }

    /**
     * Centres rotation 0 of a piece on (cx, cy) using its tight bounding box; T spans x 0..2 and y
     * 0..1, so it is 3 * size wide and 2 * size tall.
     */
    private void drawMini(GuiGraphicsExtractor g, int p, int cx, int cy, int size) {
        int minX = 9, maxX = -9, minY = 9, maxY = -9;
        for (int[] c : SHAPES[p][0]) {
            minX = Math.min(minX, c[0]); maxX = Math.max(maxX, c[0]);
            minY = Math.min(minY, c[1]); maxY = Math.max(maxY, c[1]);
        }
        int w = (maxX - minX + 1) * size, h = (maxY - minY + 1) * size;
        for (int[] c : SHAPES[p][0]) {
            drawBlock(g, p, cx - w / 2 + (c[0] - minX) * size, cy - h / 2 + (c[1] - minY) * size, size, 255);
        }
    }

    /**
     * Paints back to front: background, tinted border and checkerboard, locked cells, ghost,
     * active piece, lock flash, side panels and help text, so later layers cover earlier ones.
     */
    @Override
    protected void drawField(GuiGraphicsExtractor g, long now, int mouseX, int mouseY) {
        int x0 = gx0, y0 = gy0;
        g.fill(x0, y0, x0 + fw, y0 + fh, 0xFF_06060E);

        int wx = x0 + wellX, wy = y0 + wellY;
        int c = cell, ww = COLS * c, wh = ROWS * c;
        g.fill(wx - 1, wy - 1, wx + ww + 1, wy + wh + 1, ArcadeFrame.withAlpha(game.accent(), 0x70));
        g.fill(wx, wy, wx + ww, wy + wh, 0xFF_0A0A16);
        for (int y = 0; y < ROWS; y++) for (int x = 0; x < COLS; x++) {
            if (((x + y) & 1) == 0) g.fill(wx + x * c, wy + y * c, wx + x * c + c, wy + y * c + c, 0xFF_0D0D1C);
        }

        // Locked blocks + line-clear animation
        float clearP = clearStartMs >= 0 ? clamp01((now - clearStartMs) / (float) CLEAR_ANIM_MS) : -1F;
        for (int y = 0; y < ROWS; y++) {
            boolean clearing = false;
            for (int r : clearingRows) if (r == y) { clearing = true; break; }
            for (int x = 0; x < COLS; x++) {
                int v = well[y * COLS + x];
                if (v < 0) continue;
                if (clearing) {
                    // Blocks shrink to the middle and flash before the row collapses
                    float shrink = clearP;
                    // The inset grows from 0 to half a cell with clearP; with c = 8 and clearP =
                    // 0.5 the block is inset 2 pixels per side and drawn 4 pixels wide, and it is
                    // skipped once the inset reaches half the cell.
                    int inset = (int) ((c / 2F) * shrink);
                    if (inset < c / 2) {
                        drawBlock(g, v, wx + x * c + inset, wy + y * c + inset, c - inset * 2, 255);
                    }
                    // The white overlay fades from alpha 0xE0 to 0 over the same span.
                    int a = (int) (0xE0 * (1F - clearP));
                    g.fill(wx + x * c, wy + y * c, wx + x * c + c, wy + y * c + c, ArcadeFrame.withAlpha(0xFFFFFF, a));
                } else {
                    // Outside play and the game-over state the well is dimmed to 0x90, which also
                    // drops the bevel.
                    drawBlock(g, v, wx + x * c, wy + y * c, c,
                            state == ArcadeGameScreen.State.PLAYING || state == State.OVER ? 255 : 0x90);
                }
            }
        }

        if (piece >= 0 && state == ArcadeGameScreen.State.PLAYING) {
            int gy = ghostY();
            for (int[] s : SHAPES[piece][rot]) {
                int bx = px + s[0], by = gy + s[1];
                // Cells above the well are not drawn, for the ghost here and the active piece
                // below.
                if (by < 0) continue;
                int gxp = wx + bx * c, gyp = wy + by * c;
                drawBlock(g, piece, gxp, gyp, c, 0x38);
                g.outline(gxp, gyp, c, c, ArcadeFrame.withAlpha(COLORS[piece], 0x90));
            }
            // Rises from 0 to 1 over LOCK_DELAY_MS while grounded, brightening the piece up to
            // alpha 0x50 as the lock nears.
            float lockGlow = lockStartMs >= 0 ? clamp01((now - lockStartMs) / (float) BlockDropRules.LOCK_DELAY_MS) : 0F;
            for (int[] s : SHAPES[piece][rot]) {
                int bx = px + s[0], by = py + s[1];
                if (by < 0) continue;
                drawBlock(g, piece, wx + bx * c, wy + by * c, c, 255);
                if (lockGlow > 0) {
                    g.fill(wx + bx * c, wy + by * c, wx + bx * c + c, wy + by * c + c,
                            ArcadeFrame.withAlpha(0xFFFFFF, (int) (0x50 * lockGlow)));
                }
            }
        }

        // A 90 ms accent strip along the well floor after each lock.
        if (lastLockFlashMs >= 0 && now - lastLockFlashMs < 90) {
            g.fill(wx, wy + wh - 2, wx + ww, wy + wh, ArcadeFrame.withAlpha(game.accent(), 0x80));
        }

        // Side panels
        int lx = x0 + 4, rx = wx + ww + 6;
        panel(g, lx, y0 + 4, SIDE_W - 4, 36, "HOLD");
        if (hold >= 0) {
            drawMini(g, hold, lx + (SIDE_W - 4) / 2, y0 + 25, Math.max(4, c - 2));
            // Darkens the hold preview until the next spawn allows another swap.
            if (holdUsed) g.fill(lx + 1, y0 + 13, lx + SIDE_W - 5, y0 + 39, 0x90000000);
        }
        panel(g, rx, y0 + 4, SIDE_W - 4, 86, "NEXT");
        // Only the first three of the five queued pieces are shown, the first two pixels per cell
        // larger than the rest.
        for (int i = 0; i < 3 && i < nextQueue.size(); i++) {
            int size = i == 0 ? Math.max(4, c - 1) : Math.max(3, c - 3);
            drawMini(g, nextQueue.get(i), rx + (SIDE_W - 4) / 2, y0 + 25 + i * 22, size);
        }

        int sy = y0 + 46;
        stat(g, lx, sy, "LEVEL", String.valueOf(level), 0xFF_3EF0FF);
        stat(g, lx, sy + 22, "LINES", String.valueOf(lines), 0xFF_39FF6A);
        stat(g, lx, sy + 44, "PIECES", String.valueOf(pieceDrops), 0xFF_E6ECFF);
        if (combo > 0 && state == ArcadeGameScreen.State.PLAYING) {
            int col = ArcadeFrame.rainbow(now, 0);
            stat(g, lx, sy + 66, "COMBO", "x" + (combo + 1), col);
        }

        int hy = y0 + 96;
        String[] help = {"\u2190\u2192 MOVE", "\u2191/X ROT", "Z ROT CCW", "\u2193 SOFT", "SPACE DROP", "C HOLD"};
        // The help lines are drawn at 0.6 scale inside a pushed pose, so the 11-unit spacing is
        // about 6.6 pixels on screen; popMatrix restores the pose for later drawing.
        g.pose().pushMatrix();
        g.pose().translate(rx + 1, hy);
        g.pose().scale(0.6F, 0.6F);
        for (int i = 0; i < help.length; i++) {
            g.text(font, help[i], 0, i * 11, 0xFF_8A_93_A8, false);
        }
        g.pose().popMatrix();
    }

    /**
     * Subtracting 0.35 of the label width centres it, since at 0.7 scale half the drawn width is
     * 0.35 of the unscaled width.
     */
    private void panel(GuiGraphicsExtractor g, int x, int y, int w, int h, String label) {
        g.fill(x, y, x + w, y + h, 0xFF_0C0C18);
        g.outline(x, y, w, h, ArcadeFrame.withAlpha(game.accent(), 0x90));
        g.pose().pushMatrix();
        g.pose().translate(x + w / 2F - font.width(label) * 0.35F, y + 2);
        g.pose().scale(0.7F, 0.7F);
        g.text(font, label, 0, 0, game.accent(), true);
        g.pose().popMatrix();
    }

    /**
     * The label is drawn at 0.6 scale in its own pose, which is popped so the value appears at
     * normal size 7 pixels below.
     */
    private void stat(GuiGraphicsExtractor g, int x, int y, String label, String value, int color) {
        g.pose().pushMatrix();
        g.pose().translate(x + 1, y);
        g.pose().scale(0.6F, 0.6F);
        g.text(font, label, 0, 0, 0xFF_8A_93_A8, false);
        g.pose().popMatrix();
        g.text(font, value, x + 1, y + 7, color, true);
    }
}
