/*
 * Client screen for a stacker game the server runs: start checks local credit and asks to start,
 * onBegin takes the token and seed, sends Ready and enters PLAY, each stop computes the moving
 * block's column with StackerRules and sends it with the elapsed time, onResult records the kept
 * span and picks the next phase, decide sends the prize choice, and onEnd keeps the final payload.
 * Phase gates every handler, so late or repeated messages are ignored, and token ties messages to
 * the current run and is zeroed once the run ends. Drawing reads the per-row spans, the chop flash
 * and the live block computed with the same rule the stop uses, so what is shown matches what is
 * sent. Closing a live run forfeits it.
 */
package com.example.client;

import com.example.arcade.ArcadeGame;
import com.example.arcade.StackerRules;
import com.example.network.StackerNetworking;

import java.util.Arrays;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import org.lwjgl.glfw.GLFW;

/**
 * Block Stacker, played from a cabinet or a stacker machine. The server owns the run: the screen
 * asks to start, says Ready, and sends each stop with its time into the row; the server's results
 * place the rows. At the minor-prize row the player takes the prize or goes on for the major.
 */
public class StackerScreen extends Screen {
    /** Lamp colour of each row, bottom first; the machine renderer uses it too. */
    public static int[] GLOW = {
        0xFF3EF0FF, 0xFF3EDCFF, 0xFF3EC8FF, 0xFF3EB4FF, 0xFF3EA0FF,
        0xFF39FF6A, 0xFF6AFF4C, 0xFF9CFF3E, 0xFFCCFF3E, 0xFFFFF03E,
        0xFFFFC83E, 0xFFFF9A3E, 0xFFFF6A3E, 0xFFFF3E6A, 0xFFFF3EC8
    };
    /**
     * Grid size in lamps, the prize threshold counted in rows from the bottom, and the panel
     * height passed to drawCabinet and used in the layout.
     */
    private static final int COLS = 7, ROWS = 15, MINOR_ROW = 10, PANEL_H = 28;

    /** STOPPED waits for a stop's result, WAIT for the end of the run. */
    private enum Phase { IDLE, STARTING, PLAY, STOPPED, DECISION, WAIT, ENDED }

    /**
     * The machine's position; onBegin drops begin messages for any other position.
     */
    private final BlockPos pos;
    /**
     * When true, onClose goes back to ArcadeMenuScreen instead of closing.
     */
    private final boolean fromCabinet;
    private Phase phase = Phase.IDLE;
    /**
     * Run id from the server; 0 means no live run, and removed forfeits only when it is non-zero.
     */
    private long token;
    /**
     * From the server; fed to StackerRules.leftAt so the block's motion follows the run's seed.
     */
    private long seed;
    /**
     * Index of the row now in play, 0 at the bottom.
     */
    private int row;
    private int blockW = 3;
    /**
     * Client time when the current row starts moving; stop sends the time elapsed since then.
     */
    private long rowStartMs;
    /**
     * Column where the player stopped, shown while the result is pending.
     */
    private int stopLeft;
    /**
     * Kept span of each placed row; a width of 0 leaves the row dark.
     */
    private final int[] lefts = new int[ROWS];
    private final int[] widths = new int[ROWS];
    /** The part of the last stop that missed: row, left, width, when. */
    private int chopRow = -1, chopLeft, chopWidth;
    private long chopMs;
    /**
     * When the last perfect stop came back, -1 for never; drawInfo shows the banner for 700 ms
     * after it.
     */
    private long perfectMs = -1;
    private String status = "";
    /**
     * The last run's end message; kept through a refused start so the old result stays on screen.
     */
    private StackerNetworking.EndPayload end;

    private int cell = 10;
    /**
     * Cabinet rectangle, computed in init and hit-tested by mouseClicked.
     */
    private int x0, y0, sw, sh;

    public StackerScreen(BlockPos pos, boolean fromCabinet) {
        super(Component.translatable(ArcadeGame.BLOCK_STACKER.titleKey()));
        this.pos = pos;
        this.fromCabinet = fromCabinet;
    }

    private static String tr(String key, Object... args) {
        return Component.translatable("minigamesarcade.stacker." + key, args).getString();
    }

    private void sound(SoundEvent ev, float pitch, float volume) {
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(ev, pitch, volume));
    }

    @Override
    protected void init() {
        // Fits the rows into the height left after the title strip, the panel and a margin,
        // clamped to 6..12. A height of 260 gives (260 - 28 - 28 - 24) / 15 = 12; a height of 200
        // gives 8.
        cell = Math.max(6, Math.min(12, (height - 28 - PANEL_H - 24) / ROWS));
        // The extra 132 px is the info column to the right of the grid.
        sw = COLS * cell + 132;
        sh = ROWS * cell + 8;
        x0 = width / 2 - sw / 2;
        // Centres title strip, cabinet, gap and panel together, then moves down past the 28 px
        // title strip.
        y0 = Math.max(4, height / 2 - (28 + sh + 6 + PANEL_H) / 2) + 28;
        // The three buttons exist only in DECISION; every change into or out of that phase calls
        // rebuildWidgets, which reruns init. choice copies i so each lambda keeps its own index.
        if (phase == Phase.DECISION) {
            int bx = x0 + COLS * cell + 16, bw = sw - COLS * cell - 22, by = y0 + sh - 62;
            String[] keys = {"take_tickets", "take_plush", "go_major"};
            int[] colors = {0xFFFFD54F, 0xFF39FF6A, 0xFFFF3EC8};
            for (int i = 0; i < 3; i++) {
                int choice = i;
                addRenderableWidget(new NeonButton(bx, by + i * 19, bw, 16, Component.literal(tr(keys[i])),
                        colors[i], () -> decide(choice)));
            }
        }
    }

    // ---- the run ----

    private void start() {
        // Only from IDLE or ENDED, so repeated presses while STARTING do not send a second
        // request.
        if (phase != Phase.IDLE && phase != Phase.ENDED) return;
        // Local credit check before asking; the server still answers with its own status.
        if (!ClientArcadeState.canPlay(ArcadeGame.BLOCK_STACKER)) {
            status = Component.translatable("minigamesarcade.coin.need", ArcadeGame.BLOCK_STACKER.cost()).getString();
            sound(SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 0.8f);
            return;
        }
        phase = Phase.STARTING;
        status = "";
        ClientPlayNetworking.send(new StackerNetworking.StartPayload(pos));
    }

    public void onBegin(StackerNetworking.BeginPayload p) {
        // Accepted only while waiting for a begin for this machine.
        if (phase != Phase.STARTING || !p.pos().equals(pos)) return;
        if (p.status() != StackerNetworking.OK && p.status() != StackerNetworking.FREE) {
            // A refusal returns to ENDED when a previous result exists, else to IDLE, and shows
            // the reason.
            phase = end == null ? Phase.IDLE : Phase.ENDED;
            status = switch (p.status()) {
                case StackerNetworking.NO_FUNDS ->
                        Component.translatable("minigamesarcade.coin.need", ArcadeGame.BLOCK_STACKER.cost()).getString();
                case StackerNetworking.BUSY -> Component.translatable("minigamesarcade.run.busy").getString();
                case StackerNetworking.COOLDOWN -> Component.translatable("minigamesarcade.run.cooldown").getString();
                default -> Component.translatable("minigamesarcade.coin.invalid").getString();
            };
            sound(SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 0.8f);
            return;
        }
        token = p.token();
        seed = p.seed();
        end = null;
        Arrays.fill(lefts, 0);
        Arrays.fill(widths, 0);
        chopRow = -1;
        row = 0;
        blockW = StackerRules.width(0, 3);
        // The server starts the first row 900 ms after Ready.
        rowStartMs = ArcadeFrame.now() + 900;
        phase = Phase.PLAY;
        ClientPlayNetworking.send(new StackerNetworking.ReadyPayload(token));
        sound(SoundEvents.NOTE_BLOCK_PLING.value(), 1.4f, 0.6f);
    }

    private void stop() {
        // Negative while the row has not started yet; such a press is ignored.
        long t = ArcadeFrame.now() - rowStartMs;
        if (phase != Phase.PLAY || t < 0) return;
        // Computed with the same rule lamp uses to draw the moving block, then sent with the row
        // and time.
        int left = StackerRules.leftAt(seed, row, blockW, t);
        phase = Phase.STOPPED;
        stopLeft = left;
        ClientPlayNetworking.send(new StackerNetworking.StopPayload(token, row, (int) t, left));
        // Pitch rises by 0.06 per row.
        sound(SoundEvents.NOTE_BLOCK_HAT.value(), 1.0f + row * 0.06f, 0.7f);
    }

    public void onResult(StackerNetworking.ResultPayload p) {
        // Only the result for this run's pending stop counts.
        if (p.token() != token || phase != Phase.STOPPED) return;
        long now = ArcadeFrame.now();
        int r = p.row();
        // WAIT is the default; the switch below may move on to PLAY or DECISION, while R_LOST and
        // unknown statuses stay in WAIT until onEnd.
        phase = Phase.WAIT;
        if (p.status() == StackerNetworking.R_REJECT) {
            // Out of step with the server: give the run up.
            ClientPlayNetworking.send(new StackerNetworking.ForfeitPayload(token));
            return;
        }
        chopRow = r;
        chopLeft = p.left();
        // The chop covers the whole block at its stopped position; lamp draws kept cells first, so
        // only the cut-off part flashes red.
        chopWidth = blockW;
        chopMs = now;
        lefts[r] = p.keptLeft();
        widths[r] = p.keptWidth();
        if (p.perfect()) {
            perfectMs = now;
            sound(SoundEvents.NOTE_BLOCK_BELL.value(), 1.0f + r * 0.07f, 0.7f);
        } else if (p.keptWidth() < chopWidth) {
            sound(SoundEvents.STONE_BREAK, 0.9f, 0.6f);
        }
        switch (p.status()) {
            case StackerNetworking.R_CONTINUE -> {
                row = r + 1;
                // The next row's width comes from the rules given the kept width, and it starts
                // moving 450 ms later.
                blockW = StackerRules.width(row, p.keptWidth());
                rowStartMs = now + 450;
                phase = Phase.PLAY;
            }
            case StackerNetworking.R_DECISION -> {
                // blockW is left as is here; decide sets it only when the player goes on.
                row = r + 1;
                phase = Phase.DECISION;
                sound(SoundEvents.NOTE_BLOCK_CHIME.value(), 1.2f, 0.8f);
                rebuildWidgets();
            }
            case StackerNetworking.R_LOST -> sound(SoundEvents.NOTE_BLOCK_BASS.value(), 0.5f, 0.9f);
            default -> { }
        }
    }

    private void decide(int choice) {
        if (phase != Phase.DECISION) return;
        ClientPlayNetworking.send(new StackerNetworking.DecisionPayload(token, choice));
        if (choice == StackerNetworking.GO_MAJOR) {
            // The new row's width is based on the decision row's kept span, one row below.
            blockW = StackerRules.width(row, widths[row - 1]);
            rowStartMs = ArcadeFrame.now() + 450;
            phase = Phase.PLAY;
        } else {
            phase = Phase.WAIT;
        }
        // Rebuilt in every case so the decision buttons disappear.
        rebuildWidgets();
    }

    public void onEnd(StackerNetworking.EndPayload p) {
        if (p.token() != token) return;
        end = p;
        // Zeroing the token keeps removed from forfeiting a finished run.
        token = 0;
        phase = Phase.ENDED;
        rebuildWidgets();
        switch (p.outcome()) {
            case StackerNetworking.END_MAJOR -> sound(SoundEvents.PLAYER_LEVELUP, 1.0f, 0.8f);
            case StackerNetworking.END_MINOR_TICKETS, StackerNetworking.END_MINOR_PLUSH ->
                    sound(SoundEvents.NOTE_BLOCK_CHIME.value(), 1.5f, 0.8f);
            default -> { }
        }
    }

    /** Leaving a live run forfeits it; at the decision the server pays the minor tickets. */
    @Override
    public void removed() {
        if (token != 0) {
            ClientPlayNetworking.send(new StackerNetworking.ForfeitPayload(token));
            token = 0;
        }
        super.removed();
    }

    @Override
    public void onClose() {
        if (fromCabinet) minecraft.gui.setScreen(new ArcadeMenuScreen(pos));
        else super.onClose();
    }

    // ---- input ----

    private void press() {
        // One action for key and click: stop while playing, otherwise try to start; start itself
        // does nothing outside IDLE and ENDED, so presses while waiting are ignored.
        if (phase == Phase.PLAY) stop();
        else start();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == GLFW.GLFW_KEY_SPACE || event.key() == GLFW.GLFW_KEY_ENTER) {
            press();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Widgets such as the decision buttons get the click first; only a left click inside the
        // cabinet acts as a press.
        if (super.mouseClicked(event, doubleClick)) return true;
        if (event.button() == 0 && event.x() >= x0 && event.x() < x0 + sw && event.y() >= y0 && event.y() < y0 + sh) {
            press();
            return true;
        }
        return false;
    }

    // ---- drawing ----

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        long now = ArcadeFrame.now();
        int x1 = x0 + sw, y1 = y0 + sh;
        ArcadeFrame.drawCabinet(g, font, x0, y0, x1, y1, title.getString(), PANEL_H);
        int gx = x0 + 6, gy = y0 + 4;
        for (int r = 0; r < ROWS; r++) {
            // Rows are drawn bottom up: row 0 sits at gy + 14 * cell, row 14 at gy.
            int y = gy + (ROWS - 1 - r) * cell;
            for (int c = 0; c < COLS; c++) {
                int x = gx + c * cell;
                int on = lamp(r, c, now);
                g.fill(x + 1, y + 1, x + cell - 1, y + cell - 1,
                        on != 0 ? on : ArcadeFrame.lerpColor(GLOW[r], 0xFF000000, 0.84f));
                if (on != 0) g.fill(x + 2, y + 2, x + cell - 2, y + 3, 0x80FFFFFF);
            }
        }
        // Prize lines: the minor above row 10, the major on top.
        float pulse = 0.6f + 0.4f * (float) Math.sin(now / 240.0);
        // The top edge of row MINOR_ROW - 1, gy + 5 * cell, so the line separates the first
        // MINOR_ROW rows from those above.
        int minorY = gy + (ROWS - MINOR_ROW) * cell;
        g.fill(gx - 2, minorY - 1, gx + COLS * cell + 2, minorY, ArcadeFrame.withAlpha(0xFFD54F, (int) (255 * pulse)));
        g.fill(gx - 2, gy - 1, gx + COLS * cell + 2, gy, ArcadeFrame.withAlpha(0xFF3EC8, (int) (255 * pulse)));
        int ix = gx + COLS * cell + 10;
        g.text(font, Component.translatable("minigamesarcade.stacker.major").getString(), ix, gy, 0xFFFF3EC8, true);
        g.text(font, Component.translatable("minigamesarcade.stacker.minor").getString(), ix, minorY - 4, 0xFFFFD54F, true);
        // The info column starts five cells down, below the prize labels.
        drawInfo(g, now, ix, gy + 5 * cell + 6, x1 - ix - 6);
        ArcadeFrame.drawCrt(g, x0, y0, x1, y1);
        // Called after the cabinet and CRT overlay, so what the base screen draws lands on top.
        super.extractRenderState(g, mouseX, mouseY, partialTick);

        int pTop = y1 + 6;
        boolean free = ClientArcadeState.freePlay();
        ArcadeFrame.drawWallet(g, font, x0, pTop + 4, 58, ClientArcadeState.wallet(), free);
        if (phase == Phase.IDLE || phase == Phase.ENDED) {
            ArcadeFrame.drawCoinSlot(g, font, x0 + sw / 2 - 14, pTop + 4,
                    ClientArcadeState.canPlay(ArcadeGame.BLOCK_STACKER), free, true, ArcadeGame.BLOCK_STACKER.cost());
        }
        // One-based row number, capped at ROWS.
        String rows = tr("row", Math.min(row + 1, ROWS), ROWS);
        g.text(font, rows, x1 - font.width(rows), pTop + 10, 0xFFFFD54F, true);
    }

    /** Lamp colour of one cell, 0 when dark. */
    private int lamp(int r, int c, long now) {
        // Priority per lamp: placed span, then the chop flash blinking every 80 ms for 500 ms,
        // then the moving block, then the idle animation.
        if (widths[r] > 0 && c >= lefts[r] && c < lefts[r] + widths[r]) {
            return GLOW[r];
        }
        if (r == chopRow && c >= chopLeft && c < chopLeft + chopWidth && now - chopMs < 500) {
            return (now / 80) % 2 == 0 ? 0xFFFF3030 : 0;
        }
        if (r == row && (phase == Phase.PLAY || phase == Phase.STOPPED)) {
            // Until the row starts, its block blinks where it will start.
            int left = phase == Phase.STOPPED ? stopLeft
                    : StackerRules.leftAt(seed, r, blockW, Math.max(0, now - rowStartMs));
            boolean live = now >= rowStartMs || phase == Phase.STOPPED;
            if (c >= left && c < left + blockW) return !live && (now / 120) % 2 != 0 ? 0 : 0xFFFFFFFF;
        }
        if (phase == Phase.IDLE) {
            // Attract: a slow rainbow climbing the tower.
            int lit = (int) (now / 300 % (ROWS + 4));
            return r < lit && (c + r) % 3 == 0 ? ArcadeFrame.lerpColor(GLOW[r], 0xFF000000, 0.5f) : 0;
        }
        return 0;
    }

    private void drawInfo(GuiGraphicsExtractor g, long now, int x, int y, int w) {
        int cx = x + w / 2;
        if (now - perfectMs < 700) {
            ArcadeFrame.glowTextCentered(g, font, tr("perfect"), cx, y, ArcadeFrame.rainbow(now, 0f), 0x50);
        }
        y += 14;
        switch (phase) {
            case IDLE, STARTING -> {
                line(g, tr("hint"), cx, y, 0xFFE6ECFF);
                if (phase == Phase.STARTING) {
                    line(g, Component.translatable("minigamesarcade.run.starting").getString(), cx, y + 12, 0xFFFFD54F);
                } else if ((now / 500) % 2 == 0) {
                    line(g, Component.translatable("minigamesarcade.run.press_click").getString(), cx, y + 12,
                            ArcadeGame.BLOCK_STACKER.accent());
                }
                int pot = ClientArcadeState.pot();
                if (pot > 0) {
                    line(g, Component.translatable("minigamesarcade.jackpot.pot", pot).getString(), cx, y + 26,
                            ArcadeFrame.rainbow(now, 0f));
                }
            }
            case PLAY, STOPPED, WAIT -> line(g, tr("stop_hint"), cx, y, 0xFF8A93A8);
            case DECISION -> line(g, tr("decide"), cx, y, 0xFFFFD54F);
            case ENDED -> drawEnd(g, now, cx, y);
        }
        // Shown below the phase lines; start clears it on a successful request.
        if (!status.isEmpty()) line(g, status, cx, y + 40, 0xFFFF5252);
    }

    private void drawEnd(GuiGraphicsExtractor g, long now, int cx, int y) {
        StackerNetworking.EndPayload e = end;
        // Outcome to text key; the default covers END_LOST and any other value.
        String key = switch (e.outcome()) {
            case StackerNetworking.END_MAJOR -> "end.major";
            case StackerNetworking.END_MINOR_TICKETS, StackerNetworking.END_MINOR_PLUSH -> "end.minor";
            case StackerNetworking.END_FORFEIT -> "end.forfeit";
            default -> "end.lost";
        };
        int color = e.outcome() == StackerNetworking.END_MAJOR ? ArcadeFrame.rainbow(now, 0f)
                : e.outcome() == StackerNetworking.END_LOST || e.outcome() == StackerNetworking.END_FORFEIT
                ? 0xFFFF5252 : 0xFFFFD54F;
        ArcadeFrame.glowTextCentered(g, font, tr(key), cx, y, color, 0x40);
        ArcadeFrame.scaledText(g, font, String.format("%,d", e.score()), cx, y + 12, 1.4f, 0xFFFFFFFF, true);
        String tickets = Component.translatable("minigamesarcade.run.tickets", e.tickets()).getString();
        // The rank is zero-based and shown plus one; a negative rank is not shown.
        if (e.rank() >= 0) tickets += "  " + Component.translatable("minigamesarcade.run.rank", e.rank() + 1).getString();
        line(g, tickets, cx, y + 28, e.tickets() > 0 ? 0xFFFFD54F : 0xFFE6ECFF);
        if (e.jackpot() > 0) {
            line(g, Component.translatable("minigamesarcade.run.jackpot", e.jackpot()).getString(), cx, y + 38,
                    ArcadeFrame.rainbow(now, 0.3f));
        }
        if (!e.prize().isEmpty()) {
            ArcadeFrame.itemIcon(g, e.prize(), cx - 8, y + 48 + (float) Math.sin(now / 300.0), 16);
        }
        if ((now / 500) % 2 == 0) {
            line(g, Component.translatable("minigamesarcade.run.press_click").getString(), cx, y + 68,
                    ArcadeGame.BLOCK_STACKER.accent());
        }
    }

    /** A small line centred on cx, shrunk to the info column. */
    private void line(GuiGraphicsExtractor g, String text, int cx, int y, int color) {
        // Scale is at most 0.75 and shrinks so the text fits the info column: a 110 px column and
        // a 200 px text give 0.55. Math.max avoids dividing by zero for empty text.
        float s = Math.min(0.75f, (sw - COLS * cell - 22f) / Math.max(1, font.width(text)));
        ArcadeFrame.scaledText(g, font, text, cx, y, s, color, true);
    }

    @Override
    public boolean isPauseScreen() {
        // False so the game keeps running while this screen is open.
        return false;
    }

    @Override
    public boolean isInGameUi() {
        return true;
    }
}
