/*
 * Runs a grid snake game on top of ArcadeGameScreen: resetGame lays out the starting snake and
 * first apple, startGame schedules the first step, key presses queue turns, and tickGame advances
 * whole steps whose interval SnakeRules derives from the apples eaten. The body deque holds cell
 * indices head first, and the occupied array mirrors it so that collision tests and free-cell
 * searches never walk the deque; every step updates both together. Eating goes through the base
 * class's score, sound and particle helpers. A wall or body hit calls die, and a full grid sets
 * perfect; both paths end in finishRun. drawField paints the board, apples and body from the same
 * fields.
 */
package com.example.client;

import com.example.arcade.ArcadeGame;
import com.example.arcade.SnakeRules;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Iterator;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import org.lwjgl.glfw.GLFW;

/**
 * Snake on the 20×15 grid of {@link SnakeRules}. Red apples are worth 10, gold apples 30 but
 * wither after a few seconds; every apple makes the snake longer and the step quicker, along the
 * rules' eased speed curve. Hitting a wall or the tail ends the run.
 */
public class SnakeScreen extends ArcadeGameScreen {
    /**
     * A cell index c is y * W + x, so c % W gives the column and c / W the row.
     */
    private static final int W = SnakeRules.GRID_W, H = SnakeRules.GRID_H;
    /**
     * Lifetime of a gold apple from the moment it spawns; tickGame removes it once goldUntilMs has
     * passed.
     */
    private static final long GOLD_MS = 6000;

    /** Cells as y * W + x, head first. */
    private final Deque<Integer> body = new ArrayDeque<>();
    /**
     * True exactly for the cells in body; step sets and clears it whenever body gains or loses a
     * cell.
     */
    private final boolean[] occupied = new boolean[W * H];
    /**
     * Pending direction vectors, at most two, applied one per step.
     */
    private final Deque<int[]> turns = new ArrayDeque<>();
    /**
     * Current heading as a unit vector; the run starts moving right.
     */
    private int dx = 1, dy;
    /**
     * Cell indices of the two apples, -1 when that apple is absent.
     */
    private int apple = -1, gold = -1;
    private long goldUntilMs;
    private int apples, golds;
    /**
     * Due time of the next step; tickGame adds one interval per step instead of resetting to now,
     * so steps keep an even pace between frames.
     */
    private double nextStepMs;
    /**
     * When food was last eaten, -1 for never; drawField uses it for a 200 ms outline around the
     * head.
     */
    private long lastEatMs = -1;
    /**
     * Pixel size of one cell, set by layoutField; the field is W * cell by H * cell.
     */
    private int cell = 10;

    public SnakeScreen(BlockPos cabinetPos) {
        super(cabinetPos, ArcadeGame.SNAKE);
    }

    @Override
    protected void layoutField(int screenW, int screenH) {
        boolean big = screenH >= 262 && screenW >= 400;
        cell = big ? 11 : 10;
        fw = W * cell;
        fh = H * cell;
    }

    @Override
    protected String startHintKey() {
        return "minigamesarcade.snake.start";
    }

    @Override
    protected String hudCenter(long now) {
        return Component.translatable("minigamesarcade.snake.hud", body.size(), apples).getString();
    }

    @Override
    protected String overDetail() {
        return Component.translatable("minigamesarcade.snake.detail", body.size(), apples, golds).getString();
    }

    @Override
    protected boolean clickToStart() {
        return false;
    }

    @Override
    protected void resetGame() {
        body.clear();
        Arrays.fill(occupied, false);
        turns.clear();
        dx = 1;
        dy = 0;
        // The head sits at column W / 4 on the middle row and each later segment one column
        // further left, so the snake faces right to match dx = 1. START_LENGTH must not exceed W /
        // 4 + 1, or the column would go negative and the index would land on the row above.
        int y = H / 2;
        for (int i = 0; i < SnakeRules.START_LENGTH; i++) {
            int c = y * W + (W / 4 - i);
            body.addLast(c);
            occupied[c] = true;
        }
        // The first apple lies on the head's row, three quarters across, straight ahead.
        apple = y * W + W * 3 / 4;
        gold = -1;
        apples = golds = 0;
        lastEatMs = -1;
    }

    @Override
    protected void startGame(long now) {
        // Only the first step is timed from here; tickGame schedules every later one.
        nextStepMs = now + SnakeRules.START_STEP_MS;
    }

    // ---- input ----

    @Override
    protected boolean gameKeyPressed(KeyEvent event) {
        int[] dir = switch (event.key()) {
            case GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_W -> new int[]{0, -1};
            case GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_S -> new int[]{0, 1};
            case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_A -> new int[]{-1, 0};
            case GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_D -> new int[]{1, 0};
            default -> null;
        };
        if (dir == null) {
            return false;
        }
        // Up to two turns wait for their steps; a turn back onto the neck is ignored.
        int[] last = turns.isEmpty() ? new int[]{dx, dy} : turns.peekLast();
        boolean same = dir[0] == last[0] && dir[1] == last[1];
        boolean reverse = dir[0] == -last[0] && dir[1] == -last[1];
        if (!same && !reverse && turns.size() < 2) {
            turns.addLast(dir);
            playUi(SoundEvents.NOTE_BLOCK_HAT.value(), 1.6f, 0.15f);
        }
        return true;
    }

    // ---- simulation ----

    @Override
    protected void tickGame(long now) {
        // Expiry runs before stepping, and the burst marks where the gold apple vanished.
        if (gold >= 0 && now >= goldUntilMs) {
            burst(cx(gold), cy(gold), 6, 0xFF8A6A20, 0.03f, 300);
            gold = -1;
        }
        // At most five catch-up steps per tick; the loop also stops as soon as die or a full grid
        // ends the run.
        int guard = 0;
        while (state == State.PLAYING && now >= nextStepMs && guard++ < 5) {
            nextStepMs += SnakeRules.stepIntervalMsSmooth(apples);
            step(now);
        }
        // If still behind after five steps, the schedule snaps to now so the next tick takes one
        // step instead of another burst.
        if (now >= nextStepMs) {
            nextStepMs = now; // too far behind: drop the missed steps
        }
    }

    private void step(long now) {
        // One queued turn is consumed per step, so two quick presses take effect on two
        // consecutive steps.
        if (!turns.isEmpty()) {
            int[] t = turns.pollFirst();
            dx = t[0];
            dy = t[1];
        }
        int head = body.peekFirst();
        // Bounds are tested on the column and row before forming the index, because with W = 20 a
        // column of 20 would otherwise become column 0 of the next row.
        int nx = head % W + dx, ny = head / W + dy;
        if (nx < 0 || ny < 0 || nx >= W || ny >= H) {
            die(now);
            return;
        }
        int next = ny * W + nx;
        boolean eatsRed = next == apple, eatsGold = next == gold;
        int tail = body.peekLast();
        // Moving into the tail cell is allowed because the tail leaves that cell this same step,
        // except when eating, since then the tail stays put.
        if (occupied[next] && (next != tail || eatsRed || eatsGold)) {
            die(now);
            return;
        }
        // Without food the tail cell is freed before the head is added, keeping the length
        // constant; eating skips this, so the snake grows by one.
        if (!eatsRed && !eatsGold) {
            occupied[body.removeLast()] = false;
        }
        body.addFirst(next);
        occupied[next] = true;
        if (eatsRed) {
            apples++;
            lastEatMs = now;
            addScore(SnakeRules.RED_APPLE_POINTS, cx(next), cy(next) - 6, 0xFFFF5252);
            burst(cx(next), cy(next), 8, 0xFFFF5252, 0.05f, 350);
            playSound(SoundEvents.NOTE_BLOCK_PLING, 1.0f + Math.min(1f, apples / 30f), 0.5f);
            // Picked after the head is placed, so the head cell is excluded; the result is -1 when
            // no cell is free.
            apple = freeCell();
            // A gold apple appears only when none is out, on every fifth apple and otherwise with
            // a 1 in 8 chance.
            if (gold < 0 && (apples % 5 == 0 || random.nextInt(8) == 0)) {
                gold = freeCell();
                goldUntilMs = now + GOLD_MS;
                if (gold >= 0) {
                    playSound(SoundEvents.NOTE_BLOCK_BELL, 2.0f, 0.4f);
                }
            }
        } else if (eatsGold) {
            apples++;
            golds++;
            lastEatMs = now;
            gold = -1;
            addScore(SnakeRules.GOLD_APPLE_POINTS, cx(next), cy(next) - 6, 0xFFFFD54F);
            burst(cx(next), cy(next), 16, 0xFFFFD54F, 0.07f, 450);
            playSound(SoundEvents.NOTE_BLOCK_CHIME, 1.5f, 0.6f);
            queueSound(80, SoundEvents.NOTE_BLOCK_CHIME, 2.0f, 0.6f);
            flash(0xFFD54F, 160, 40);
        }
        if (body.size() == W * H) {
            // The whole grid is snake: nothing left to eat.
            perfect = true;
            confetti(80);
            playSound(SoundEvents.NOTE_BLOCK_BELL, 1.5f, 0.8f);
            finishRun();
        } else if (apple < 0) {
            apple = freeCell();
        }
    }

    /** A random empty cell (not snake, not an apple), or -1 when there is none. */
    private int freeCell() {
        // Two passes over the grid: count the free cells, draw a random rank below that count,
        // then walk again to the cell with that rank. For example with free cells 4, 9 and 12 and
        // a pick of 1, the second pass returns 9. Both passes must use the same exclusion test.
        int free = 0;
        for (int i = 0; i < occupied.length; i++) {
            if (!occupied[i] && i != apple && i != gold) free++;
        }
        if (free == 0) {
            return -1;
        }
        int pick = random.nextInt(free);
        for (int i = 0; i < occupied.length; i++) {
            if (!occupied[i] && i != apple && i != gold && pick-- == 0) return i;
        }
        return -1;
    }

    private void die(long now) {
        playSound(SoundEvents.NOTE_BLOCK_BASS, 0.6f, 0.9f);
        queueSound(140, SoundEvents.NOTE_BLOCK_BASS, 0.5f, 0.9f);
        queueSound(280, SoundEvents.NOTE_BLOCK_BASS, 0.4f, 1.0f);
        flash(0xFF3030, 260, 120);
        shake(380, 4f);
        // Every body cell bursts before finishRun, scattering the snake.
        for (int c : body) {
            burst(cx(c), cy(c), 2, game.accent(), 0.04f, 500);
        }
        finishRun();
    }

    /**
     * Pixel centre relative to the field origin; drawField adds gx0 and gy0. With W = 20 and cell
     * = 10, cell 45 is column 5, giving 55.
     */
    private float cx(int c) {
        return (c % W + 0.5f) * cell;
    }

    private float cy(int c) {
        return (c / W + 0.5f) * cell;
    }

    // ---- drawing ----

    @Override
    protected void drawField(GuiGraphicsExtractor g, long now, int mouseX, int mouseY) {
        int x0 = gx0, y0 = gy0;
        g.fill(x0, y0, x0 + fw, y0 + fh, 0xFF07140A);
        for (int y = 0; y < H; y++) {
            // Starting each row at its parity shades alternate cells into a checkerboard.
            for (int x = (y & 1); x < W; x += 2) {
                g.fill(x0 + x * cell, y0 + y * cell, x0 + x * cell + cell, y0 + y * cell + cell, 0xFF0A1C0E);
            }
        }
        if (apple >= 0) {
            float bob = (float) Math.sin(now / 200.0) * 0.6f;
            drawApple(g, x0 + cx(apple), y0 + cy(apple) + bob, 0xFFFF3B3B, 0xFFB71C1C);
        }
        if (gold >= 0) {
            long left = goldUntilMs - now;
            // The gold apple stays steady until its last 1500 ms, then blinks in 120 ms halves;
            // once the run is no longer playing it is always drawn.
            if (state != State.PLAYING || left > 1500 || (now / 120) % 2 == 0) {
                ArcadeFrame.disc(g, x0 + cx(gold), y0 + cy(gold), cell * 0.8f, ArcadeFrame.withAlpha(0xFFD54F, 0x30));
                drawApple(g, x0 + cx(gold), y0 + cy(gold), 0xFFFFD54F, 0xFFC9A227);
                // A one-pixel sparkle at a random spot in the cell, shown during one 90 ms slot in
                // every four.
                if (now / 90 % 4 == 0) {
                    int sx = x0 + (int) cx(gold) + random.nextInt(cell) - cell / 2;
                    int sy = y0 + (int) cy(gold) + random.nextInt(cell) - cell / 2;
                    g.fill(sx, sy, sx + 1, sy + 1, 0xFFFFFFFF);
                }
            }
        }

        boolean over = state == State.OVER;
        int i = 0, n = body.size();
        int headCol = over ? 0xFF9E9E9E : game.accent();
        int tailCol = over ? 0xFF424242 : 0xFF127A34;
        // Falls from 1 at the moment of eating to 0 after 200 ms and scales the outline's alpha.
        float gulp = lastEatMs >= 0 ? 1f - clamp01((now - lastEatMs) / 200f) : 0f;
        // Walking tail to head makes i = 0 the tail and i = n - 1 the head, so the head is drawn
        // last, fills its cell without inset and gets the full head colour; with n = 5 the blend
        // runs 0, 0.25, 0.5, 0.75, 1, and a single cell uses the head colour.
        for (Iterator<Integer> it = body.descendingIterator(); it.hasNext(); i++) {
            int c = it.next();
            int col = ArcadeFrame.lerpColor(tailCol, headCol, n <= 1 ? 1f : i / (n - 1f));
            int inset = i == n - 1 ? 0 : 1;
            int bx = x0 + (c % W) * cell, by = y0 + (c / W) * cell;
            g.fill(bx + inset, by + inset, bx + cell - inset, by + cell - inset, col);
            g.fill(bx + inset, by + inset, bx + cell - inset, by + inset + 1, 0x30FFFFFF);
        }
        int head = body.peekFirst();
        int hx = x0 + (head % W) * cell, hy = y0 + (head / W) * cell;
        if (gulp > 0) {
            g.outline(hx - 1, hy - 1, cell + 2, cell + 2, ArcadeFrame.withAlpha(0xFFFFFF, (int) (160 * gulp)));
        }
        // Eyes look the way the snake is heading.
        int ex = dx == 0 ? cell / 4 : (dx > 0 ? cell * 2 / 3 : cell / 4);
        int ey = dy == 0 ? cell / 4 : (dy > 0 ? cell * 2 / 3 : cell / 4);
        int ex2 = dx == 0 ? cell * 2 / 3 : ex, ey2 = dy == 0 ? cell * 2 / 3 : ey;
        int eye = over ? 0xFF000000 : 0xFFFFFFFF;
        g.fill(hx + ex, hy + ey, hx + ex + 2, hy + ey + 2, eye);
        g.fill(hx + ex2, hy + ey2, hx + ex2 + 2, hy + ey2 + 2, eye);
    }

    private void drawApple(GuiGraphicsExtractor g, float x, float y, int color, int shade) {
        // A shade disc half a pixel lower under the main disc, a highlight to the upper left, then
        // stem and leaf pixels above the top; r is 4.2 px at cell 10.
        float r = cell * 0.42f;
        ArcadeFrame.disc(g, x, y + 0.5f, r, shade);
        ArcadeFrame.disc(g, x, y, r - 0.5f, color);
        ArcadeFrame.disc(g, x - r * 0.35f, y - r * 0.35f, Math.max(1f, r * 0.25f), 0x80FFFFFF);
        g.fill((int) x, (int) (y - r) - 2, (int) x + 1, (int) (y - r) + 1, 0xFF5D4037);
        g.fill((int) x + 1, (int) (y - r) - 2, (int) x + 3, (int) (y - r) - 1, 0xFF4CAF50);
    }
}
