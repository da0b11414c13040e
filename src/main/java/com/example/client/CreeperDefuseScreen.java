/*
 * Runs a bomb-defusing minigame inside the arcade frame. Each bomb builds a column of coloured
 * wires and one clue that picks exactly one of them. The player cuts a wire with keys 1–7 or a
 * left click. A right cut scores by fuse time left and enters DEFUSED; a wrong cut or an expired
 * fuse costs a life and enters BOOM. tickGame drives the phases off phaseStartMs, and after
 * BETWEEN_MS it either deals the next bomb or ends the run. Click hit-testing and drawing share
 * geom(), so the clickable bands line up with the drawn wires.
 */
package com.example.client;

import com.example.arcade.ArcadeGame;
import com.example.arcade.DefuseRules;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;

/**
 * Creeper Defuse: read the clue, find the safe wire, cut it before the fuse
 * runs out. The clue is always derivable from the wires on screen. Sound
 * leads: the fuse tick quickens as it runs down, the cut is a snip, the
 * defuse a two-note chime.
 */
public class CreeperDefuseScreen extends ArcadeGameScreen {
    private static final Identifier CREEPER_TEX =
            Identifier.withDefaultNamespace("textures/entity/creeper/creeper.png");

    /**
     * Wires hold indices into this array, and the same index selects the translation key in
     * COLOR_KEYS, so the two arrays must stay the same length and order.
     */
    private static final int[] COLORS = {
            0xFFFF4040, 0xFF3E8BFF, 0xFFFFE14D, 0xFF39FF6A, 0xFFF5F5F5, 0xFFB46BFF
    };
    private static final String[] COLOR_KEYS =
            {"red", "blue", "yellow", "green", "white", "purple"};

    private enum Clue { COLOR, POSITION, LED, ODD, LAST_OF, FIRST_OF }
    private enum Phase { FUSE, DEFUSED, BOOM }

    private int bomb;
    private int lives;

    /**
     * phase and phaseStartMs together form the timer: every phase change resets phaseStartMs, and
     * all elapsed-time maths subtracts it from the frame clock.
     */
    private Phase phase = Phase.FUSE;
    private long phaseStartMs;
    private long fuseMs;

    /** Wire colour indices, top wire first; the order IS the position
     *  numbering. */
    private final List<Integer> wires = new ArrayList<>();
    /**
     * Parallel to wires: entry i says whether wire i has been cut, and nextBomb refills it to the
     * same length.
     */
    private final List<Boolean> cut = new ArrayList<>();
    /** The wire that defuses the bomb. */
    private int answer;

    private Clue clue = Clue.COLOR;
    /**
     * Used by the COLOR, LED, LAST_OF and FIRST_OF clues. clueText looks it up on every call
     * whatever the clue, so it must always be a valid COLORS index.
     */
    private int clueColor;
    private int cluePos;

    /**
     * Timestamp of the last fuse tick sound, compared against a period that shrinks as the fuse
     * burns.
     */
    private long lastTickSoundMs;
    private int defused; // total bombs defused

    public CreeperDefuseScreen(BlockPos cabinetPos) {
        super(cabinetPos, ArcadeGame.CREEPER_DEFUSE);
    }

    @Override protected void layoutField(int screenW, int screenH) {
        // The larger field is used only when both screen dimensions clear their thresholds.
        boolean big = screenH >= 262 && screenW >= 400;
        this.fw = big ? 240 : 200;
        this.fh = big ? 176 : 150;
    }

    @Override protected String startHintKey() { return "minigamesarcade.creeper_defuse.start"; }

    @Override protected String hudCenter(long now) {
        // Clamped so the HUD reads bomb 1 before the first bomb has been dealt.
        return Component.translatable("minigamesarcade.creeper_defuse.hud",
                Math.max(1, bomb), lives).getString();
    }

    @Override protected void resetGame() {
        bomb = 0;
        lives = DefuseRules.LIVES;
        defused = 0;
        wires.clear();
        cut.clear();
        phase = Phase.FUSE;
    }

    @Override protected void startGame(long now) {
        resetGame();
        nextBomb(now);
    }

    /**
     * Deals a new bomb: advances the counter, takes the wire count and fuse length from
     * DefuseRules, restarts the FUSE timer and picks a clue. The clue pool grows with the bomb
     * number: bombs 1–2 allow only COLOR; 3–4 add POSITION and ODD; 5–7 allow all six; from 8 on
     * COLOR is dropped, leaving five.
     */
    private void nextBomb(long now) {
        bomb++;
        int n = DefuseRules.wires(bomb);
        this.fuseMs = DefuseRules.fuseMs(bomb);
        phase = Phase.FUSE;
        phaseStartMs = now;
        wires.clear();
        cut.clear();

        List<Clue> pool = new ArrayList<>();
        pool.add(Clue.COLOR);
        if (bomb >= 3) {
            pool.add(Clue.POSITION);
            pool.add(Clue.ODD);
        }
        if (bomb >= 5) {
            pool.add(Clue.LED);
            pool.add(Clue.LAST_OF);
            pool.add(Clue.FIRST_OF);
        }
        if (bomb >= 8) pool.remove(Clue.COLOR);
        clue = pool.get(random.nextInt(pool.size()));

        switch (clue) {
            case COLOR, LED -> {
                clueColor = random.nextInt(COLORS.length);
                // Every non-answer wire draws a colour other than clueColor, so the answer is the
                // only wire of that colour. LED uses the same layout and shows the colour on the
                // indicator instead of in the text.
                answer = random.nextInt(n);
                for (int i = 0; i < n; i++) {
                    int c = random.nextInt(COLORS.length);
                    while (c == clueColor) c = random.nextInt(COLORS.length);
                    wires.add(i == answer ? clueColor : c);
                }
            }
            case POSITION -> {
                for (int i = 0; i < n; i++) {
                    wires.add(random.nextInt(COLORS.length));
                }
                // Colours here are free to repeat, because only the position matters.
                cluePos = random.nextInt(n);
                answer = cluePos;
            }
            case ODD -> {
                // All wires share one colour except the answer, which gets a guaranteed different
                // colour.
                int normal = random.nextInt(COLORS.length);
                int odd = random.nextInt(COLORS.length);
                while (odd == normal) odd = random.nextInt(COLORS.length);
                answer = random.nextInt(n);
                for (int i = 0; i < n; i++) wires.add(i == answer ? odd : normal);
            }
            case LAST_OF, FIRST_OF -> {
                clueColor = random.nextInt(COLORS.length);
                // Guarantee the clue colour appears >= 2 times so
                // last/first are meaningful
                for (int i = 0; i < n; i++) {
                    // Each wire independently has a one-in-three chance of taking the clue colour;
                    // the rest take some other colour.
                    wires.add(random.nextInt(3) == 0 ? clueColor : otherColor(clueColor));
                }
                int count = 0;
                for (int c : wires) count += c == clueColor ? 1 : 0;
                // Repaints random non-clue wires until at least two carry the clue colour. The
                // loop only ends once two distinct wires hold it, so it needs n of at least 2.
                while (count < 2) {
                    int i = random.nextInt(n);
                    if (wires.get(i) != clueColor) {
                        wires.set(i, clueColor);
                        count++;
                    }
                }
                answer = -1;
                // Scans top to bottom for the clue colour. For example, with red, blue, red,
                // green, red and clue red, FIRST_OF stops at 0 and LAST_OF ends on 4.
                for (int i = 0; i < n; i++) {
                    if (wires.get(i) == clueColor) {
                        answer = i; // for LAST_OF keep overwriting; the last one seen wins
                        if (clue == Clue.FIRST_OF) break;
                    }
                }
            }
        }
        // Filled only after the wires exist, so cut.size() equals wires.size() for every clue
        // type.
        for (int i = 0; i < n; i++) cut.add(false);
        playSound(SoundEvents.NOTE_BLOCK_HAT, 1.4f, 0.5f);
    }

    /**
     * Rejection sampling: redraws until the colour differs from the excluded one, which is always
     * possible because there are six colours.
     */
    private int otherColor(int not) {
        int c = random.nextInt(COLORS.length);
        while (c == not) c = random.nextInt(COLORS.length);
        return c;
    }

    private String clueText() {
        Component c = Component.translatable("minigamesarcade.creeper_defuse.color." + COLOR_KEYS[clueColor]);
        return switch (clue) {
            case COLOR -> Component.translatable("minigamesarcade.creeper_defuse.clue.color", c).getString();
            // cluePos is zero-based internally and shown one-based, matching the wire numbers
            // drawn on screen.
            case POSITION -> Component.translatable("minigamesarcade.creeper_defuse.clue.position",
                    cluePos + 1).getString();
            case LED -> Component.translatable("minigamesarcade.creeper_defuse.clue.led").getString();
            case ODD -> Component.translatable("minigamesarcade.creeper_defuse.clue.odd").getString();
            case LAST_OF -> Component.translatable("minigamesarcade.creeper_defuse.clue.last", c).getString();
            case FIRST_OF -> Component.translatable("minigamesarcade.creeper_defuse.clue.first", c).getString();
        };
    }

    private void cutWire(int i, long now) {
        // Ignores cuts outside the FUSE phase, out-of-range indices and wires already cut, so a
        // stray key or a repeated click does nothing.
        if (phase != Phase.FUSE || i < 0 || i >= wires.size() || cut.get(i)) return;
        // Ignore cuts in the first moments of a new bomb
        if (now - phaseStartMs < DefuseRules.MIN_CUT_MS) return;
        cut.set(i, true);
        playSound(SoundEvents.NOTE_BLOCK_SNARE, 1.8f, 0.6f); // the snip
        WireGeom g = geom();
        float wy = g.y(i);

        if (i == answer) {
            // Remaining fuse time feeds the score. The "cool" text appears when more than two
            // thirds remain: with a 9000 ms fuse, a cut within the first 3000 ms.
            long left = fuseMs - (now - phaseStartMs);
            int pts = DefuseRules.pointsFor(bomb, left);
            addScore(pts, fw / 2f, wy, 0xFF39FF6A);
            defused++;
            phase = Phase.DEFUSED;
            phaseStartMs = now;
            burst(g.cutX, wy, 16, COLORS[wires.get(i)], 0.07f, 400);
            // Two-note chime for the defuse
            playSound(SoundEvents.NOTE_BLOCK_CHIME, 1.6f, 0.7f);
            queueSound(90, SoundEvents.NOTE_BLOCK_CHIME, 2.0f, 0.7f);
            if (left > fuseMs * 2 / 3) {
                floatText(fw / 2f, fh / 2f,
                        Component.translatable("minigamesarcade.creeper_defuse.cool").getString(),
                        ArcadeFrame.rainbow(now, 0), 1.0f);
            }
        } else {
            // Any wrong cut detonates at once; there is no partial penalty.
            boom(now);
        }
    }

    /**
     * Shared by wrong cuts and fuse expiry. Switching the phase to BOOM keeps tickGame's FUSE
     * branch from calling this again on later frames.
     */
    private void boom(long now) {
        lives--;
        phase = Phase.BOOM;
        phaseStartMs = now;
        burst(fw / 2f, 40, 50, 0xFFE0E0E0, 0.14f, 700);
        burst(fw / 2f, 40, 26, 0xFF6BCB3C, 0.10f, 600);
        shake(450, 6f);
        flash(0xFFFFFF, 260, 170);
        playUi(SoundEvents.GENERIC_EXPLODE.value(), 1.2f, 0.5f);
    }

    @Override protected boolean gameKeyPressed(KeyEvent event) {
        int k = event.key();
        // Keys 1–7 map to wire indices 0–6. Indices past the current wire count are rejected by
        // cutWire, but the key is still reported as handled.
        if (k < InputConstants.KEY_1 || k > InputConstants.KEY_7) return false;
        cutWire(k - InputConstants.KEY_1, ArcadeFrame.now());
        return true;
    }

    @Override protected boolean gameMouseClicked(double fx, double fy, int button) {
        if (button != 0) return false;
        WireGeom g = geom();
        // A wire is hit when the click lies within half a gap (at least 3 px) of its centre line
        // and within 4 px beyond its ends. The first match wins, and left clicks are consumed even
        // on a miss.
        for (int i = 0; i < wires.size(); i++) {
            if (Math.abs(fy - g.y(i)) <= Math.max(3f, g.gap / 2f)
                    && fx >= g.x0 - 4 && fx <= g.x1 + 4) {
                cutWire(i, ArcadeFrame.now());
                return true;
            }
        }
        return true;
    }

    @Override protected boolean clickToStart() { return true; }

    @Override protected void tickGame(long now) {
        long dt = now - phaseStartMs;
        switch (phase) {
            case FUSE -> {
                long left = fuseMs - dt;
                // Fuse tick: the cadence quickens as the wire burns,
                // a second sense for time left
                long period = Math.max(70, Math.min(500, left / 8));
                if (now - lastTickSoundMs > period) {
                    lastTickSoundMs = now;
                    // Pitch rises linearly from 0.9 with a full fuse to 2.0 as it reaches zero.
                    playSound(SoundEvents.NOTE_BLOCK_HAT,
                            0.9f + 1.1f * (1f - (float) left / fuseMs), 0.3f);
                }
                if (left <= 0) boom(now);
            }
            case DEFUSED, BOOM -> {
                // Both end phases hold for BETWEEN_MS so the result stays visible before the next
                // bomb or the end of the run.
                if (dt >= DefuseRules.BETWEEN_MS) {
                    if (lives <= 0) {
                        // Clears the inherited perfect flag before finishing the run.
                        perfect = false;
                        finishRun();
                    } else {
                        nextBomb(now);
                    }
                }
            }
        }
    }

    private record WireGeom(float x0, float x1, float top, float gap, float cutX) {
        float y(int i) { return top + i * gap; }
    }

    /**
     * Coordinates are relative to the field origin; drawField adds gx0/gy0. The gap spreads the
     * wires between y 66 and fh−20, capped at 12 px. For example, with fh 150 there are 64 px of
     * space: seven wires get about 10.7 px, and four would get 21.3, capped to 12.
     */
    private WireGeom geom() {
        int n = Math.max(1, wires.size());
        float top = 66;
        float bottom = fh - 20;
        float gap = Math.min(12f, (bottom - top) / Math.max(1, n - 1));
        float x0 = fw / 2f - 70;
        float x1 = fw / 2f + 70;
        return new WireGeom(x0, x1, top, gap, fw / 2f);
    }

    @Override protected void drawField(GuiGraphicsExtractor g, long now, int mouseX, int mouseY) {
        int x0 = gx0, y0 = gy0;
        g.fill(x0, y0, x0 + fw, y0 + fh, 0xFF071009);
        for (int y = 0; y < fh; y += 8) {
            g.fill(x0, y0 + y, x0 + fw, y0 + y + 1, 0x0A6BCB3C);
        }

        // When not playing, only the background and a bobbing, blinking creeper head are drawn.
        if (state != State.PLAYING) {
            // Attract: a creeper head blinking
            float bob = (float) Math.sin(now / 300.0) * 2f;
            creeperHead(g, x0 + fw / 2f, y0 + fh / 2f + 30 + bob, 14,
                    (now / 400) % 2 == 0 ? 80 : 0);
            return;
        }

        long dt = now - phaseStartMs;
        long left = phase == Phase.FUSE ? Math.max(0, fuseMs - dt) : 0;
        // frac is the fuse fraction remaining: it falls toward 0 during FUSE, sits at 1 after a
        // defuse and at 0 after a boom, which also sets the fuse bar.
        float frac = phase == Phase.FUSE ? (float) left / fuseMs
                : phase == Phase.DEFUSED ? 1f : 0f;
        int cx = x0 + fw / 2;

        // Creeper head, flashing faster and brighter as the fuse burns down
        int flashA = 0;
        if (phase == Phase.FUSE) {
            // Blink period shrinks from 460 ms at a full fuse to 60 ms at the end, while the white
            // overlay alpha rises from 32 to 192.
            long period = Math.max(60, (long) (400 * frac) + 60);
            flashA = (now / period) % 2 == 0 ? (int) (32 + 160 * (1f - frac)) : 0;
        }
        if (phase != Phase.BOOM) {
            creeperHead(g, cx, y0 + 26, 11, flashA);
        }

        // Clue panel
        String ct = clueText();
        // The panel fits the text plus padding but never exceeds the field width; text too wide
        // for it is scaled down by the ratio computed below.
        int cw = Math.min(fw - 12, font.width(ct) + 14);
        g.fill(cx - cw / 2, y0 + 41, cx + cw / 2, y0 + 53, 0xC0000000);
        g.outline(cx - cw / 2, y0 + 41, cw, 12, ArcadeFrame.withAlpha(0xFFFFD54F, 0x90));
        float sc = font.width(ct) > cw - 6 ? (float) (cw - 6) / font.width(ct) : 1f;
        ArcadeFrame.scaledText(g, font, ct, cx, y0 + 43, sc, 0xFFFFD54F, false);

        // LED: a blinking indicator lit in the answer colour
        if (clue == Clue.LED && phase == Phase.FUSE) {
            boolean blink = (now / 250) % 2 == 0;
            ArcadeFrame.disc(g, cx + 22, y0 + 18, 4f,
                    blink ? COLORS[clueColor] : 0xFF202020);
            if (blink) ArcadeFrame.disc(g, cx + 22, y0 + 18, 7f,
                    ArcadeFrame.withAlpha(COLORS[clueColor], 0x40));
        }

        // Fuse bar
        int bw = fw - 30;
        g.fill(x0 + 15, y0 + 57, x0 + 15 + bw, y0 + 60, 0xFF202020);
        // Green above half, orange above a quarter, red below.
        int fc = frac > 0.5f ? 0xFF39FF6A : frac > 0.25f ? 0xFFFFB74D : 0xFFFF5252;
        g.fill(x0 + 15, y0 + 57, x0 + 15 + (int) (bw * frac), y0 + 60, fc);
        if (phase == Phase.FUSE) {
            float sx = x0 + 15 + bw * frac;
            ArcadeFrame.disc(g, sx, y0 + 58.5f, 2.5f + (float) Math.sin(now / 40.0), 0xFFFFE080);
        }

        // Wires
        WireGeom geo = geom();
        // Repeats the click hit-test against mouse coordinates converted to field space, so the
        // highlighted wire matches what a click would hit.
        int hover = -1;
        double mfx = mouseX - x0, mfy = mouseY - y0;
        for (int i = 0; i < wires.size(); i++) {
            if (Math.abs(mfy - geo.y(i)) <= Math.max(3f, geo.gap / 2f)
                    && mfx >= geo.x0 - 4 && mfx <= geo.x1 + 4) hover = i;
        }
        // Terminal strips
        g.fill(x0 + (int) geo.x0 - 6, y0 + (int) geo.top - 6,
                x0 + (int) geo.x0 - 2, y0 + (int) geo.y(wires.size() - 1) + 6, 0xFF3A3A48);
        g.fill(x0 + (int) geo.x1 + 2, y0 + (int) geo.top - 6,
                x0 + (int) geo.x1 + 6, y0 + (int) geo.y(wires.size() - 1) + 6, 0xFF3A3A48);

        for (int i = 0; i < wires.size(); i++) {
            int c = COLORS[wires.get(i)];
            int y = y0 + Math.round(geo.y(i));
            int xa = x0 + (int) geo.x0, xb = x0 + (int) geo.x1;
            // Alternating sag depths keep adjacent wires visually distinct.
            int sag = (i % 2 == 0) ? 1 : 2; // a little sag so wires read
            if (cut.get(i)) {
                // Two stubs and a gap
                int mid = x0 + (int) geo.cutX;
                g.fill(xa, y, mid - 4, y + 2, c);
                g.fill(mid + 4, y + sag, xb, y + sag + 2, c);
                // sparks at the cut
                g.fill(mid - 4, y, mid - 2, y + 2, 0xFFB08040);
                g.fill(mid + 2, y + sag, mid + 4, y + sag + 2, 0xFFB08040);
            } else {
                // Uncut wire in three segments, the middle one sagging
                int seg = (xb - xa) / 3;
                g.fill(xa, y, xa + seg, y + 2, c);
                g.fill(xa + seg, y + sag, xb - seg, y + sag + 2, c);
                g.fill(xb - seg, y, xb, y + 2, c);
                if (i == hover && phase == Phase.FUSE) {
                    g.outline(xa - 2, y - 2, xb - xa + 4, 6 + sag,
                            ArcadeFrame.withAlpha(0xFFFFFF, 0x70));
                }
            }
            // Wire number
            g.pose().pushMatrix();
            g.pose().translate(xa - 14, y - 2);
            g.pose().scale(0.7f, 0.7f);
            g.text(font, String.valueOf(i + 1), 0, 0, 0xFF8A93A8, true);
            g.pose().popMatrix();
        }

        if (phase == Phase.BOOM) {
            // The BOOM text shrinks from 2.2× to 1.4× scale over its first 300 ms.
            float p = clamp01(dt / 300f);
            ArcadeFrame.scaledText(g, font,
                    Component.translatable("minigamesarcade.creeper_defuse.boom").getString(),
                    cx, y0 + 18, 1.4f + 0.8f * (1f - p), 0xFFFF5252, true);
        } else if (phase == Phase.DEFUSED) {
            ArcadeFrame.scaledText(g, font,
                    Component.translatable("minigamesarcade.creeper_defuse.defused").getString(),
                    cx, y0 + 4, 1.0f, 0xFF39FF6A, true);
        }

        // Lives: creeper heads
        for (int i = 0; i < DefuseRules.LIVES; i++) {
            // Lives are drawn right to left, each an 8×8 face taken from the 64×32 creeper
            // texture; lost lives show a faint square.
            int hx = x0 + fw - 12 - i * 11;
            if (i < lives) {
                g.blit(RenderPipelines.GUI_TEXTURED, CREEPER_TEX,
                        hx, y0 + 4, 8, 8, 8, 8, 8, 8, 64, 32);
            } else {
                g.fill(hx, y0 + 4, hx + 8, y0 + 12, 0x40FFFFFF);
            }
        }
    }

    /**
     * Draws a dark 2 px border, then the texture's 8×8 face region stretched to twice half, then
     * an optional white overlay whose alpha gives the fuse flash.
     */
    private void creeperHead(GuiGraphicsExtractor g, float cx, float cy, int half, int whiteA) {
        int size = half * 2;
        int x = Math.round(cx - half), y = Math.round(cy - half);
        g.fill(x - 2, y - 2, x + size + 2, y + size + 2, 0x60000000);
        g.blit(RenderPipelines.GUI_TEXTURED, CREEPER_TEX, x, y, 8, 8, size, size, 8, 8, 64, 32);
        if (whiteA > 0) {
            g.fill(x, y, x + size, y + size, ArcadeFrame.withAlpha(0xFFFFFF, whiteA));
        }
    }

    @Override protected String overDetail() {
        // The game-over detail reports how many bombs were defused in the run.
        return Component.translatable("minigamesarcade.creeper_defuse.detail", defused).getString();
    }
}
