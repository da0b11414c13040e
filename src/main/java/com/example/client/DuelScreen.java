/*
 * Shows one player's view of a two-player arcade match (snake, falling-block battle or pong) and
 * sends that player's inputs to the server. Each server snapshot arrives through onState, which
 * replaces the raw byte buffer that the per-game draw methods parse on every frame. snapshotFx
 * re-reads the same buffer to compare counters with the previous snapshot and play sounds. Key and
 * mouse handlers, plus tick for held keys, turn input into InputPayloads, and send drops them
 * while the countdown runs or after the match ends. onEnd switches on the result overlay, and
 * removed tells the server the player left if the match is still open.
 */
package com.example.client;

import com.example.duel.BlockBattle;
import com.example.duel.DuelBuf;
import com.example.duel.DuelManager;
import com.example.duel.DuelRules;
import com.example.network.DuelNetworking;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.lwjgl.glfw.GLFW;

/** 对战界面。画面按帧时间插值，输入用按住计时做长按重复。 */
public class DuelScreen extends Screen {
    /**
     * FW and FH are the playfield size in GUI pixels; init uses FH + PANEL_H + 34 as the total
     * block height when centring vertically.
     */
    private static final int FW = 220, FH = 150, PANEL_H = 24;

    /**
     * Indexed by cell value: 0 is empty and never drawn by cell(), 1 to 7 are piece id + 1, and
     * cell() clamps any value above 8 to the last grey entry.
     */
    private static final int[] PIECE_COLORS = {
            0xFF000000, 0xFF3EF0FF, 0xFFFFD54F, 0xFFB388FF, 0xFF39FF6A, 0xFFFF5252, 0xFF4D7CFF, 0xFFFFA040, 0xFF6A6A7A
    };

    /**
     * x and y are pixel offsets from x0/y0 at birth, and vx/vy are pixels per millisecond;
     * drawSparks derives the current position from the age and drops the spark after 1600 ms.
     */
    private record Spark(float x, float y, float vx, float vy, long born, int color) {}

    private final int matchId;
    private final String game;
    private final int side;
    private final String[] names;
    private final BlockPos cabinetPos;
    private int x0, y0;

    /**
     * The latest raw snapshot; it stays empty until the first onState, and while it is empty no
     * game is drawn.
     */
    private byte[] state = new byte[0];
    /**
     * Counted in server ticks and starting at the full value, so input stays blocked until the
     * server reports 0.
     */
    private int countdown = DuelRules.COUNTDOWN_TICKS;
    /**
     * Receive time of the last snapshot, used by drawPong to move the ball forward between
     * snapshots.
     */
    private long stateAtMs;
    private boolean ended;
    private DuelNetworking.EndPayload end;
    private long endMs;
    /**
     * -1 means Escape is not armed; a second press within 2500 ms of this time closes the screen.
     */
    private long escAtMs = -1;
    private final long openedMs = ArcadeFrame.now();
    /**
     * A value of -1 means no snapshot has been seen yet, so the first snapshot after opening never
     * plays a growth, line or score sound.
     */
    private int lastLen0 = -1, lastLen1 = -1;
    private int lastLines0 = -1, lastLines1 = -1;
    private int lastPoints = -1, lastRally = -1;
    private int lastCountdownSec = -1;

    /**
     * Indexed by keyIndex, which only yields 0 to 7; heldTicks counts ticks since the press but is
     * only advanced for indices 0 to 3.
     */
    private final boolean[] held = new boolean[16]; // a / d / s / w / x / z / q / space
    private final int[] heldTicks = new int[16];

    /**
     * Paddle centre in pong field units, clamped to 0..PONG_H; sentPaddle starts at -1 so the
     * first running tick always differs by more than 0.2 and sends.
     */
    private float paddleTarget = 50;
    private float sentPaddle = -1;
    /**
     * Set by mouse movement over the field and cleared by any key press, so whichever device was
     * used last steers the paddle.
     */
    private boolean mousePaddle;
    private final List<Spark> sparks = new ArrayList<>();

    public DuelScreen(DuelNetworking.StartPayload start) {
        super(Component.translatable(DuelRules.titleKey(start.game())));
        this.matchId = start.match();
        this.game = start.game();
        this.side = start.side();
        this.names = new String[]{start.name0(), start.name1()};
        this.cabinetPos = start.pos();
    }

    public int matchId() {
        return matchId;
    }

    @Override
    protected void init() {
        // Example: width 320 and height 240 give x0 = 160 - 110 = 50, and totalH = 208, so y0 =
        // max(4, 120 - 104) + 28 = 44.
        this.x0 = width / 2 - FW / 2;
        int totalH = FH + PANEL_H + 34;
        this.y0 = Math.max(4, height / 2 - totalH / 2) + 22 + 6;
    }

    public void onState(DuelNetworking.StatePayload s) {
        this.state = s.data();
        this.stateAtMs = ArcadeFrame.now();
        // Rounds up to whole seconds: a countdown of 41 gives 60 / 20 = 3, while 40 gives 59 / 20
        // = 2. A low note plays each time the shown second changes, and a higher one when the
        // countdown falls from positive to 0.
        int sec = (s.countdown() + 19) / 20;
        if (s.countdown() > 0 && sec != lastCountdownSec)
            play(SoundEvents.NOTE_BLOCK_BIT.value(), 1.0F, 0.6F);
        else if (s.countdown() == 0 && countdown > 0)
            play(SoundEvents.NOTE_BLOCK_BIT.value(), 2.0F, 0.7F);
        lastCountdownSec = sec;
        this.countdown = s.countdown();
        // Runs after countdown is updated and reads the new state, so the sound checks compare
        // this snapshot with the last one.
        snapshotFx();
    }

    public void onEnd(DuelNetworking.EndPayload e) {
        this.ended = true;
        this.end = e;
        this.endMs = ArcadeFrame.now();
        // A negative winner is not a player index; it gets the neutral chime below, while a
        // non-negative winner other than side means the opponent won.
        boolean won = e.winner() == side;
        if (won) {
            float[] melody = {1.0F, 1.26F, 1.5F, 2.0F};
            // All four notes start in the same frame, so they sound together as a chord rather
            // than one after another.
            for (int i = 0; i < melody.length; i++) play(SoundEvents.NOTE_BLOCK_PLING.value(), melody[i], 0.7F);
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(
                    SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.0F, 0.6F));
        } else if (e.winner() >= 0) play(SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.7F, 0.7F);
        else play(SoundEvents.NOTE_BLOCK_CHIME.value(), 1.0F, 0.6F);
    }

    private void play(SoundEvent e, float pitch, float vol) {
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(e, pitch, vol));
    }

    /**
     * The one gate for gameplay input: callers need not check the countdown or the end state
     * themselves.
     */
    private void send(int action, int value) {
        if (ended || countdown > 0) return;
        ClientPlayNetworking.send(new DuelNetworking.InputPayload(matchId, action, value));
    }

    /**
     * Walks the snapshot in exactly the field order the draw methods use, skipping fields it does
     * not need to reach the counters. Any change to the wire layout must be made here as well, or
     * the counters read wrong bytes.
     */
    private void snapshotFx() {
        DuelBuf in = new DuelBuf(state);
        switch (game) {
            case "snake_duel" -> {
                in.rb();
                in.rb();
                in.ri();
                int food = in.rb();
                for (int i = 0; i < food; i++) in.rs();
                int[] lens = new int[2];
                for (int s = 0; s < 2; s++) {
                    in.rb();
                    in.rb();
                    lens[s] = in.rs();
                    for (int i = 0; i < lens[s]; i++) in.rs();
                }
                // Sounds when either snake grew; pitch 1.8 marks own growth. Example with side 1:
                // lens[1] = 5 against lastLen1 = 4 gives 1.8.
                if (lastLen0 >= 0 && (lens[0] > lastLen0 || lens[1] > lastLen1))
                    play(SoundEvents.NOTE_BLOCK_PLING.value(), lens[side] > (side == 0 ? lastLen0 : lastLen1) ? 1.8F : 1.1F, 0.4F);
                lastLen0 = lens[0];
                lastLen1 = lens[1];
            }
            case "block_battle" -> {
                in.ri();
                int[] lines = new int[2];
                for (int s = 0; s < 2; s++) {
                    // Skips the seven per-side bytes that drawBlocks reads as dead, piece, rot,
                    // px, py, next and pending.
                    for (int i = 0; i < 7; i++) in.rb();
                    lines[s] = in.rs();
                    in.rs();
                    in.rb();
                    in.rb();
                    // The 100 bytes must equal the packed board size drawBlocks reads, BB_VISIBLE
                    // × BB_COLS / 2, with two cells per byte.
                    for (int i = 0; i < 100; i++) in.rb();
                }
                if (lastLines0 >= 0) {
                    // A chime plays for own cleared lines and a bass note for the opponent's,
                    // judged from this player's side.
                    if (lines[side] > (side == 0 ? lastLines0 : lastLines1))
                        play(SoundEvents.NOTE_BLOCK_CHIME.value(), 1.5F, 0.6F);
                    if (lines[1 - side] > (side == 0 ? lastLines1 : lastLines0))
                        play(SoundEvents.NOTE_BLOCK_BASS.value(), 0.8F, 0.5F);
                }
                lastLines0 = lines[0];
                lastLines1 = lines[1];
            }
            case "pong_duel" -> {
                in.ri();
                for (int i = 0; i < 6; i++) in.rs();
                // The two score bytes are summed, so any point scored by either side plays the
                // sound.
                int points = in.rb() + in.rb();
                in.rb();
                int rally = in.rb();
                if (lastPoints >= 0 && points > lastPoints) play(SoundEvents.ENDERMAN_TELEPORT, 1.4F, 0.5F);
                if (lastRally >= 0 && rally > lastRally)
                    play(SoundEvents.NOTE_BLOCK_HAT.value(), 1.2F + Math.min(0.8F, rally * 0.05F), 0.6F);
                lastPoints = points;
                lastRally = rally;
            }
        }
    }

    /** A/← D/→ S/↓ W/↑ X Z Q 空格 的键索引，其余为 -1。 */
    private static int keyIndex(int key) {
        return switch (key) {
            case GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_LEFT -> 0; // A / ←
            case GLFW.GLFW_KEY_D, GLFW.GLFW_KEY_RIGHT -> 1; // D / →
            case GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_DOWN -> 2; // S / ↓
            case GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_UP -> 3; // W / ↑
            case GLFW.GLFW_KEY_X -> 4;
            case GLFW.GLFW_KEY_Z -> 5;
            case GLFW.GLFW_KEY_Q -> 6;
            case GLFW.GLFW_KEY_SPACE -> 7;
            default -> -1;
        };
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        // super.keyPressed is never called, so Screen's own Escape handling never runs and closing
        // only happens through onClose here. After the end a single press closes; otherwise the
        // first press arms for 2500 ms.
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            long now = ArcadeFrame.now();
            if (ended || escAtMs >= 0 && now - escAtMs < 2500) {
                onClose();
            } else {
                escAtMs = now;
                play(SoundEvents.NOTE_BLOCK_BASS.value(), 0.7F, 0.6F);
            }
            return true;
        }
        // Once the match has ended, only Space and Enter close the screen and every other key is
        // swallowed.
        if (ended) {
            if (key == GLFW.GLFW_KEY_SPACE || key == GLFW.GLFW_KEY_ENTER) onClose();
            return true;
        }
        int idx = keyIndex(key);
        // A press that arrives while the key is already held is the system's key repeat; heldTicks
        // is reset only on a fresh press.
        boolean repeat = idx >= 0 && held[idx];
        if (idx >= 0 && !held[idx]) {
            held[idx] = true;
            heldTicks[idx] = 0;
        }
        switch (game) { // 转/跳类按键在按下瞬间立即发一次
            case "snake_duel" -> {
                // Snake resends the direction on every repeat event as well as the first press.
                switch (idx) {
                    case 0 -> send(DuelRules.IN_LEFT, 0);
                    case 1 -> send(DuelRules.IN_RIGHT, 0);
                    case 2 -> send(DuelRules.IN_DOWN, 0);
                    case 3 -> send(DuelRules.IN_UP, 0);
                }
            }
            case "block_battle" -> {
                // Block battle ignores system repeats because tick runs its own delayed
                // auto-repeat for sideways moves and soft drop.
                if (repeat) return true;
                if (idx == 0) send(DuelRules.IN_LEFT, 0);
                else if (idx == 1) send(DuelRules.IN_RIGHT, 0);
                else if (idx == 2) send(DuelRules.IN_SOFT, 0);
                else if (idx == 3 || key == GLFW.GLFW_KEY_X) send(DuelRules.IN_ROTATE, 0);
                else if (key == GLFW.GLFW_KEY_Z || key == GLFW.GLFW_KEY_Q) send(DuelRules.IN_ROTATE_CCW, 0);
                else if (key == GLFW.GLFW_KEY_SPACE) send(DuelRules.IN_HARD, 0);
            }
            case "pong_duel" -> mousePaddle = false;
            default -> {
            }
        }
        return true;
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        int idx = keyIndex(event.key());
        // heldTicks is left as it is; the next fresh press resets it.
        if (idx >= 0) held[idx] = false;
        return true;
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        if ("pong_duel".equals(game)) {
            float s = pongScale();
            // Turns the mouse y into field units. Example: with scale 1.375, a mouse 27.5 px below
            // pongTop gives fy = 20. A margin beyond the field edges still counts, and the target
            // is then clamped into range.
            float fy = (float) ((mouseY - pongTop()) / s);
            if (fy >= -10 && fy <= 110 && mouseX >= x0 && mouseX <= x0 + FW) {
                mousePaddle = true;
                paddleTarget = Math.max(0, Math.min(DuelRules.PONG_H, fy));
            }
        }
        super.mouseMoved(mouseX, mouseY);
    }

    @Override
    public void tick() {
        super.tick();
        if (ended || countdown > 0) return;
        // Incremented before the checks below, so the first tick after a press sees 1.
        for (int i = 0; i < 4; i++) if (held[i]) heldTicks[i]++;
        if ("block_battle".equals(game)) {
            // 起步延迟后每两 tick 重复一次横移。
            for (int i = 0; i < 2; i++)
                if (held[i] && heldTicks[i] > 5 && heldTicks[i] % 2 == 0)
                    send(i == 0 ? DuelRules.IN_LEFT : DuelRules.IN_RIGHT, 0);
            // Soft drop repeats on every tick from the third held tick onward.
            if (held[2] && heldTicks[2] > 2) send(DuelRules.IN_SOFT, 0);
        } else if ("pong_duel".equals(game)) {
            if (!mousePaddle) {
                if (held[3]) paddleTarget = Math.max(0, paddleTarget - DuelRules.PONG_PADDLE_SPEED);
                if (held[2]) paddleTarget = Math.min(DuelRules.PONG_H, paddleTarget + DuelRules.PONG_PADDLE_SPEED);
            }
            // The paddle is sent only after it moves more than 0.2 units, as tenths of a unit: a
            // target of 42.35 becomes 424.
            if (Math.abs(paddleTarget - sentPaddle) > 0.2F) {
                sentPaddle = paddleTarget;
                send(DuelRules.IN_PADDLE, Math.round(paddleTarget * 10));
            }
        }
    }

    @Override
    public void removed() {
        // The LeavePayload is sent only while the match is open; setting ended stops a second
        // removed from sending it again.
        if (!ended) {
            // 离开时通知服务器
            ClientPlayNetworking.send(new DuelNetworking.LeavePayload(matchId));
            ended = true;
        }
        super.removed();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float tickDelta) {
        long now = ArcadeFrame.now();
        int x1 = x0 + FW, y1 = y0 + FH;
        ArcadeFrame.drawCabinet(g, font, x0, y0, x1, y1,
                Component.translatable("minigamesarcade.duel.marquee").getString(), PANEL_H);

        // The scissor keeps game drawing and confetti inside the playfield rectangle; the overlays
        // are drawn after nextStratum so they sit above it.
        g.enableScissor(x0, y0, x1, y1);
        if (state.length > 0) {
            switch (game) {
                case "snake_duel" -> drawSnake(g, now);
                case "block_battle" -> drawBlocks(g, now);
                case "pong_duel" -> drawPong(g, now);
            }
        }
        drawSparks(g, now);
        g.disableScissor();
        g.nextStratum();

        if (countdown > 0 && !ended) {
            int sec = (countdown + 19) / 20;
            // p is the part of the current second already elapsed, so the digit shrinks from scale
            // 3 toward 2. Example: countdown 45 shows 3 with p = 0.75 and scale 2.25. countdown
            // only changes on snapshots, so the animation moves in snapshot steps.
            float p = 1F - (countdown % 20) / 20F;
            g.fill(x0, y0, x1, y1, 0x70000000);
            ArcadeFrame.scaledText(g, font, String.valueOf(sec), x0 + FW / 2F, y0 + FH / 2F - 14,
                    3F - p, 0xFFFFD54F, true);
            String you = Component.translatable("minigamesarcade.duel.you_are",
                    Component.translatable(sideKey())).getString();
            g.centeredText(font, you, x0 + FW / 2, y0 + FH / 2 + 18, sideColor(side));
            g.centeredText(font, Component.translatable(controlsKey()).getString(),
                    x0 + FW / 2, y0 + FH / 2 + 30, 0xFF8A93A8);
        }
        if (ended) drawEnd(g, now);

        ArcadeFrame.drawCrt(g, x0, y0, x1, y1);
        drawPanel(g, y1 + 6, now);
        super.extractRenderState(g, mouseX, mouseY, tickDelta);
    }

    private String sideKey() {
        return switch (game) {
            // Snake sides are named by snake colour, and every other game by left or right.
            case "snake_duel" -> side == 0
                    ? "minigamesarcade.duel.side.green" : "minigamesarcade.duel.side.pink";
            default -> side == 0 ? "minigamesarcade.duel.side.left" : "minigamesarcade.duel.side.right";
        };
    }

    private String controlsKey() {
        return "minigamesarcade.duel.controls." + game;
    }

    private int sideColor(int s) {
        return s == 0 ? 0xFF39FF6A : 0xFFFF3EC8; // 绿 vs 粉
    }

    private void drawPanel(GuiGraphicsExtractor g, int pTop, long now) {
        int x1 = x0 + FW;
        // Arrows beside a name mark this player's own side.
        String n0 = (side == 0 ? "> " : "") + names[0];
        String n1 = names[1] + (side == 1 ? " <" : "");
        g.text(font, n0, x0 + 2, pTop + 3, sideColor(0), true);
        g.text(font, n1, x1 - 2 - font.width(n1), pTop + 3, sideColor(1), true);
        ArcadeFrame.glowTextCentered(g, font, "VS", x0 + FW / 2, pTop + 3,
                ArcadeFrame.rainbow(now, 0), 0x40);
        // Priority order: the close hint after the end, then the armed-Escape warning, then the
        // stake line.
        String hint;
        if (ended) hint = Component.translatable("minigamesarcade.duel.close_hint").getString();
        else if (escAtMs >= 0 && now - escAtMs < 2500)
            hint = Component.translatable("minigamesarcade.duel.esc_again").getString();
        else hint = Component.translatable("minigamesarcade.duel.stake_line", 1).getString();
        g.pose().pushMatrix();
        // Shifting by width × 0.375, half the width at 0.75 scale, centres the scaled hint.
        g.pose().translate(x0 + FW / 2f - font.width(hint) * 0.375f, pTop + 13);
        g.pose().scale(0.75f, 0.75f);
        g.text(font, hint, 0, 0, escAtMs >= 0 && now - escAtMs < 2500 ? 0xFFFFB74D : 0xFF8A93A8, true);
        g.pose().popMatrix();
    }

    private void drawEnd(GuiGraphicsExtractor g, long now) {
        int cx = x0 + FW / 2;
        // Fades the backdrop in over 250 ms, up to an alpha of 208.
        float in = Math.min(1F, (now - endMs) / 250F);
        g.fill(x0 + 10, y0 + 30, x0 + FW - 10, y0 + FH - 30,
                ArcadeFrame.withAlpha(0, (int) (208 * in)));
        int w = end.winner();
        boolean won = w == side;
        String title;
        int col;
        // CANCELLED is tested before the general negative case, and any other negative winner is
        // shown as a draw.
        if (w == DuelManager.CANCELLED) {
            title = Component.translatable("minigamesarcade.duel.result.cancelled").getString();
            col = 0xFF8A93A8;
        } else if (w < 0) {
            title = Component.translatable("minigamesarcade.duel.result.draw").getString();
            col = 0xFFFFB74D;
        } else if (won) {
            title = Component.translatable("minigamesarcade.duel.result.win").getString();
            col = ArcadeFrame.rainbow(now, 0);
        } else {
            title = Component.translatable("minigamesarcade.duel.result.lose").getString();
            col = 0xFFFF5252;
        }
        g.outline(x0 + 10, y0 + 30, FW - 20, FH - 60, ArcadeFrame.withAlpha(col, 0xC0));
        ArcadeFrame.scaledText(g, font, title, cx, y0 + 38,
                1.8F + 0.05F * (float) Math.sin(now / 150.0), col, true);
        String score = end.score0() + " - " + end.score1();
        g.centeredText(font, Component.translatable("minigamesarcade.duel.final." + game, score).getString(),
                cx, y0 + 62, 0xFFE6ECFF);
        String reason = switch (end.reason()) {
            case DuelRules.END_FORFEIT -> "minigamesarcade.duel.reason.forfeit";
            case DuelRules.END_DISCONNECT -> "minigamesarcade.duel.reason.disconnect";
            case DuelRules.END_LEFT_AREA -> "minigamesarcade.duel.reason.left";
            case DuelRules.END_TIME -> "minigamesarcade.duel.reason.time";
            default -> "";
        };
        if (!reason.isEmpty())
            g.centeredText(font, Component.translatable(reason).getString(), cx, y0 + 74, 0xFF8A93A8);
        if (end.payout() > 0) {
            // A token payout on a draw is shown as a refund; non-token payouts are shown as
            // tickets.
            String pay = Component.translatable(end.tokens()
                    ? (w < 0 ? "minigamesarcade.duel.refund" : "minigamesarcade.duel.paid_tokens")
                    : "minigamesarcade.duel.paid_tickets", end.payout()).getString();
            ArcadeFrame.scaledText(g, font, pay, cx, y0 + 88, 1.1F,
                    won ? 0xFFFFD54F : 0xFF39FF6A, true);
            // Adds sparks on every frame that falls in one 120 ms window out of each 360 ms, while
            // a winner's payout is shown.
            if (won && now / 120 % 3 == 0) confetti();
        }
    }

    private void confetti() {
        long now = ArcadeFrame.now();
        int[] palette = {0xFFFFD54F, 0xFFFF3EC8, 0xFF3EF0FF, 0xFF39FF6A};
        // Sparks start just above the field at a random x, drift up to ±0.015 px/ms sideways and
        // fall 0.03 to 0.06 px/ms, so over their 1600 ms life they drop 48 to 96 px.
        for (int i = 0; i < 2; i++) sparks.add(new Spark(
                (float) (Math.random() * FW), -2,
                (float) (Math.random() - 0.5) * 0.03F, 0.03F + (float) Math.random() * 0.03F,
                now, palette[(int) (Math.random() * palette.length)]));
    }

    private void drawSparks(GuiGraphicsExtractor g, long now) {
        sparks.removeIf(s -> now - s.born() > 1600);
        for (Spark s : sparks) {
            long age = now - s.born();
            int x = x0 + Math.round(s.x() + s.vx() * age);
            int y = y0 + Math.round(s.y() + s.vy() * age);
            g.fill(x, y, x + 2, y + 2, s.color());
        }
        // Sparks are appended in time order, so trimming from the front drops the oldest first and
        // keeps at most 300.
        if (sparks.size() > 300) sparks.subList(0, sparks.size() - 300).clear();
    }

    private void drawSnake(GuiGraphicsExtractor g, long now) {
        DuelBuf in = new DuelBuf(state);
        int w = in.rb(), h = in.rb();
        in.ri();
        if (w <= 0 || h <= 0) return;
        // The cell size is the largest whole number that fits the whole grid, and the leftover
        // space is split evenly to centre it.
        int cell = Math.min(FW / w, FH / h);
        int ox = x0 + (FW - cell * w) / 2, oy = y0 + (FH - cell * h) / 2;

        g.fill(ox, oy, ox + cell * w, oy + cell * h, 0xFF050C08);
        // Faint grid lines are drawn every fifth cell, including the far edge.
        for (int x = 0; x <= w; x += 5) g.fill(ox + x * cell, oy, ox + x * cell + 1, oy + cell * h, 0x1239FF6A);
        for (int y = 0; y <= h; y += 5) g.fill(ox, oy + y * cell, ox + cell * w, oy + y * cell + 1, 0x1239FF6A);
        g.outline(ox - 1, oy - 1, cell * w + 2, cell * h + 2, 0xFF39FF6A);

        int food = in.rb();
        float pulse = 0.5F + 0.5F * (float) Math.sin(now / 120.0);
        for (int i = 0; i < food; i++) {
            int c = in.rs();
            // Positions are row-major cell indices: column c % w and row c / w.
            int fx = ox + (c % w) * cell, fy = oy + (c / w) * cell;
            g.fill(fx + 1, fy + 1, fx + cell - 1, fy + cell - 1,
                    ArcadeFrame.lerpColor(0xFFFF5252, 0xFFFFD54F, pulse));
            g.fill(fx + cell / 2, fy, fx + cell / 2 + 1, fy + 2, 0xFF2EE87A); // 苹果梗
        }
        for (int s = 0; s < 2; s++) {
            boolean alive = in.rb() == 1;
            // This byte is read only to keep the read position in step with the layout.
            in.rb();
            int len = in.rs();
            int base = sideColor(s);
            for (int i = 0; i < len; i++) {
                int c = in.rs();
                int sx = ox + (c % w) * cell, sy = oy + (c / w) * cell;
                // Shading runs from full colour at the head to half at the tail; with length 3 the
                // factors are 1, 0.75 and 0.5.
                float f = len <= 1 ? 1 : 1F - 0.5F * i / (len - 1);
                int col = alive ? ArcadeFrame.lerpColor(0xFF000000, base, f)
                        : ArcadeFrame.lerpColor(0xFF000000, 0xFF6A6A7A, f); // 死蛇变灰
                g.fill(sx, sy, sx + cell, sy + cell, col);
                if (i == 0) {
                    g.fill(sx + 1, sy + 1, sx + cell - 1, sy + cell - 1, ArcadeFrame.lerpColor(col, 0xFFFFFFFF, 0.35F));
                    g.fill(sx + 1, sy + 1, sx + 3, sy + 3, 0xFF000000); // 一双小眼
                    g.fill(sx + cell - 3, sy + 1, sx + cell - 1, sy + 3, 0xFF000000);
                    if (s == side && countdown > 0 && now / 200 % 2 == 0)
                        g.outline(sx - 2, sy - 2, cell + 4, cell + 4, 0xFFFFFFFF); // 闪烁标记自己
                }
            }
            String label = names[s] + "  " + len;
            if (s == 0) g.text(font, label, ox + 2, oy + 2, ArcadeFrame.withAlpha(base, 0xB0), true);
            else g.text(font, label, ox + cell * w - 2 - font.width(label), oy + 2, ArcadeFrame.withAlpha(base, 0xB0), true);
        }
    }

    private void drawBlocks(GuiGraphicsExtractor g, long now) {
        DuelBuf in = new DuelBuf(state);
        int ticks = in.ri();
        int cell = 6, bw = DuelRules.BB_COLS * cell, bh = DuelRules.BB_VISIBLE * cell;
        int top = y0 + (FH - bh) / 2;
        int hidden = DuelRules.BB_ROWS - DuelRules.BB_VISIBLE;

        for (int s = 0; s < 2; s++) {
            int left = s == 0 ? x0 + 12 : x0 + FW - 12 - bw;
            boolean dead = in.rb() == 1;
            // Piece x, y and the ghost row arrive offset by 4 and are shifted back here, so they
            // may be negative.
            int piece = in.rb(), rot = in.rb(), px = in.rb() - 4, py = in.rb() - 4;
            int next = in.rb(), pending = in.rb(), lines = in.rs(), sent = in.rs();
            in.rb();
            int ghost = in.rb() - 4;
            int accent = sideColor(s);

            g.fill(left, top, left + bw, top + bh, 0xFF06060C);
            g.outline(left - 1, top - 1, bw + 2, bh + 2, s == side ? accent : ArcadeFrame.withAlpha(accent, 0x80));
            for (int y = 0; y < DuelRules.BB_VISIBLE; y++)
                for (int x = 0; x < DuelRules.BB_COLS; x += 2) {
                    // Each byte packs two neighbouring cells, the left one in the high nibble.
                    int v = in.rb();
                    cell(g, left + x * cell, top + y * cell, cell, (v >> 4) & 0xF, dead);
                    cell(g, left + (x + 1) * cell, top + y * cell, cell, v & 0xF, dead);
                }
            if (!dead) {
                // pieceCells is read as four x,y offset pairs. Rows are counted over all BB_ROWS,
                // so the hidden rows are subtracted and any cell still above the visible area is
                // skipped.
                int[] c = BlockBattle.pieceCells(piece, rot);
                for (int i = 0; i < 4; i++) { // 落点幽灵
                    int cx = px + c[i * 2], cy = ghost + c[i * 2 + 1] - hidden;
                    if (cy >= 0) g.outline(left + cx * cell, top + cy * cell, cell, cell,
                            ArcadeFrame.withAlpha(PIECE_COLORS[piece + 1], 0x70));
                }
                for (int i = 0; i < 4; i++) {
                    int cx = px + c[i * 2], cy = py + c[i * 2 + 1] - hidden;
                    if (cy >= 0) cell(g, left + cx * cell, top + cy * cell, cell, piece + 1, false);
                }
            }
            // 待处理垃圾条（靠近自己格子的一侧）
            int mx = s == 0 ? left + bw + 3 : left - 6;
            g.fill(mx, top, mx + 3, top + bh, 0xFF14141E);
            // The meter is one cell high per pending line, capped at the board height, and blinks
            // while it is non-empty.
            int mh = Math.min(bh, pending * cell);
            if (mh > 0) g.fill(mx, top + bh - mh, mx + 3, top + bh,
                    now / 150 % 2 == 0 ? 0xFFFF5252 : 0xFFFF9E9E);

            // 信息面板
            int sx = x0 + FW / 2, sy = top + 4 + s * 62;
            g.centeredText(font, names[s], sx, sy, accent);
            g.pose().pushMatrix();
            g.pose().translate(sx, sy + 11);
            g.pose().scale(0.75f, 0.75f);
            g.centeredText(font, Component.translatable("minigamesarcade.duel.lines", lines).getString(),
                    0, 0, 0xFFE6ECFF);
            g.centeredText(font, Component.translatable("minigamesarcade.duel.sent", sent).getString(),
                    0, 11, 0xFFFFB74D);
            g.pose().popMatrix();
            int[] nc = BlockBattle.pieceCells(next, 0);
            for (int i = 0; i < 4; i++)
                cell(g, sx - 8 + nc[i * 2] * 4, sy + 32 + nc[i * 2 + 1] * 4, 4, next + 1, false);

            if (dead) ArcadeFrame.scaledText(g, font, "K.O.", left + bw / 2F, top + bh / 2F - 6,
                    1.5F, 0xFFFF5252, true);
        }
        // The shown speed rises as the gravity interval in ticks shrinks.
        int speed = 17 - DuelRules.bbGravityTicks(ticks);
        g.pose().pushMatrix();
        g.pose().translate(x0 + FW / 2f, top + bh - 8);
        g.pose().scale(0.7f, 0.7f);
        g.centeredText(font, Component.translatable("minigamesarcade.duel.speed", speed).getString(),
                0, 0, 0xFF8A93A8);
        g.pose().popMatrix();
    }

    private void cell(GuiGraphicsExtractor g, int x, int y, int size, int v, boolean dim) {
        if (v == 0) return;
        // The dead board is blended 60% toward dark grey; each filled cell is drawn as a shadow
        // square, a face one pixel smaller and a light top edge.
        int col = PIECE_COLORS[Math.min(PIECE_COLORS.length - 1, v)];
        if (dim) col = ArcadeFrame.lerpColor(col, 0xFF202028, 0.6F);
        g.fill(x, y, x + size, y + size, ArcadeFrame.lerpColor(col, 0xFF000000, 0.35F));
        g.fill(x, y, x + size - 1, y + size - 1, col);
        g.fill(x, y, x + size - 1, y + 1, ArcadeFrame.lerpColor(col, 0xFFFFFFFF, 0.4F));
    }

    private float pongScale() {
        // Fits a 160 × 100 logical field into the playfield: min(1.375, 1.5) = 1.375.
        return Math.min(FW / 160F, FH / 100F);
    }

    private float pongTop() {
        return y0 + (FH - DuelRules.PONG_H * pongScale()) / 2F;
    }

    private void drawPong(GuiGraphicsExtractor g, long now) {
        DuelBuf in = new DuelBuf(state);
        in.ri();
        // Positions arrive in tenths of a unit and velocities in hundredths.
        float bx = in.rs() / 10F, by = in.rs() / 10F;
        float vx = in.rs() / 100F, vy = in.rs() / 100F;
        float p0 = in.rs() / 10F, p1 = in.rs() / 10F;
        int s0 = in.rb(), s1 = in.rb(), serve = in.rb();

        float scale = pongScale();
        float left = x0 + (FW - DuelRules.PONG_W * scale) / 2F;
        float top = pongTop();
        // dt is the fraction of a 50 ms tick since the snapshot, capped at one tick. Example: 25
        // ms with vx 1.2 moves the ball 0.6 units further. It is applied only while the ball is in
        // play.
        float dt = Math.min(1F, (now - stateAtMs) / 50F);
        if (serve == 0 && countdown == 0 && !ended) {
            bx += vx * dt;
            by += vy * dt;
        }

        g.fill((int) left, (int) top, (int) (left + DuelRules.PONG_W * scale), (int) (top + DuelRules.PONG_H * scale), 0xFF07040F);
        for (int y = 0; y < DuelRules.PONG_H; y += 8)
            g.fill((int) (left + DuelRules.PONG_W * scale / 2), (int) (top + y * scale),
                    (int) (left + DuelRules.PONG_W * scale / 2) + 1, (int) (top + (y + 4) * scale), 0x40B388FF);
        ArcadeFrame.scaledText(g, font, String.valueOf(s0), left + DuelRules.PONG_W * scale * 0.3F, top + 6, 2F,
                ArcadeFrame.withAlpha(sideColor(0), 0x90), false);
        ArcadeFrame.scaledText(g, font, String.valueOf(s1), left + DuelRules.PONG_W * scale * 0.7F, top + 6, 2F,
                ArcadeFrame.withAlpha(sideColor(1), 0x90), false);

        float ph = DuelRules.PONG_PADDLE_H * scale;
        float[] ps = {p0, p1};
        for (int s = 0; s < 2; s++) {
            // The right paddle mirrors the left paddle's distance from its edge, and each paddle
            // is centred vertically on its reported y.
            float px = s == 0 ? DuelRules.PONG_PADDLE_X : DuelRules.PONG_W - DuelRules.PONG_PADDLE_X;
            int x = (int) (left + px * scale) - 2;
            int y = (int) (top + ps[s] * scale - ph / 2);
            int col = sideColor(s);
            g.fill(x - 1, y - 1, x + 4, y + (int) ph + 1, ArcadeFrame.withAlpha(col, 0x40));
            g.fill(x, y, x + 3, y + (int) ph, col);
        }
        // 末影珍珠球：拖尾
        if (pearl == null) pearl = new ItemStack(Items.ENDER_PEARL);
        float ballX = left + bx * scale, ballY = top + by * scale;
        for (int i = 1; i <= 4; i++) {
            // Four trail dots step back along the velocity, with alpha falling from 97 to 52 in
            // steps of 15.
            float tx = ballX - vx * scale * i * 0.8F, ty = ballY - vy * scale * i * 0.8F;
            g.fill((int) tx - 1, (int) ty - 1, (int) tx + 1, (int) ty + 1,
                    ArcadeFrame.withAlpha(0xB388FF, 0x70 - i * 15));
        }
        ArcadeFrame.itemIcon(g, pearl, ballX - 5, ballY - 5, 10);
        if (serve > 0 && countdown == 0)
            g.centeredText(font, Component.translatable("minigamesarcade.pong.serve").getString(),
                    (int) (left + DuelRules.PONG_W * scale / 2), (int) (top + DuelRules.PONG_H * scale * 0.7F), 0xFF8A93A8);
    }

    /**
     * Created on first draw and shared by every instance of this screen.
     */
    private static ItemStack pearl;

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game world running while the screen is open.
        return false;
    }

    @Override
    public boolean isInGameUi() {
        return true;
    }
}
