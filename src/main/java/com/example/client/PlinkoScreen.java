/*
 * Runs the client side of a Plinko round. The player aims and picks a ball count, drop() sends the
 * aims to the server, and onResult turns the reply into one PlinkoSim per ball, each starting a
 * little later than the one before. Each frame, extractRenderState calls advance, which steps
 * every simulation up to the current time, flashes pegs and slots and plays sounds. It then draws
 * the board through drawBoard in board pixels, under a scale and a scissor. The waiting flag and
 * the drops list together block new drops until the server has answered and every ball has landed.
 */
package com.example.client;

import com.example.arcade.PlinkoSim;
import com.example.network.PlinkoNetworking;

import java.util.ArrayList;
import java.util.List;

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
 * Plinko: aim along the top of the board, pick 1 to 5 balls and drop them. The server
 * picks each ball's seed and pays its slot; the screen replays every ball through
 * {@link PlinkoSim} on that seed, so it lands in the slot that was paid.
 */
public class PlinkoScreen extends Screen {
    /**
     * Width of the side panel in screen pixels; init and the render pass both place the panel 12
     * px right of the board.
     */
    private static final int SIDE_W = 124;
    /** Simulation steps per second of real time. */
    private static final float STEPS_PER_MS = 0.08f;
    /**
     * Delay between the balls of one drop: the third ball starts 700 ms after the first.
     */
    private static final long STAGGER_MS = 350;

    private final BlockPos pos;
    /**
     * Aim along the top of the board in board pixels, starting at its middle; every change clamps
     * it to MIN_DROP_X..MAX_DROP_X.
     */
    private float aim = (float) (PlinkoSim.W / 2);
    private int balls = 1;
    /**
     * True from the drop request until a result arrives or the 5 s timeout in advance clears it.
     */
    private boolean waiting;
    private long sentMs;

    /**
     * One ball in flight: its replay, the slot the server paid, when it may start moving, and
     * whether its landing effects have already run.
     */
    private static final class Drop {
        final PlinkoSim sim;
        final int slot;
        final long startMs;
        boolean landed;

        Drop(PlinkoSim sim, int slot, long startMs) {
            this.sim = sim;
            this.slot = slot;
            this.startMs = startMs;
        }
    }
    private final List<Drop> drops = new ArrayList<>();
    /**
     * Time each slot last took a ball, one entry per gap between adjacent EDGES; zero means never
     * lit, so the fade in drawBoard is already over.
     */
    private final long[] slotFlash = new long[PlinkoSim.EDGES.length - 1];
    /**
     * Time each peg was last hit, indexed by row * PEG_STRIDE + column.
     */
    private final long[] pegFlash = new long[PlinkoSim.PEG_IDS];
    private long lastLandMs;
    /**
     * Tickets and zero-based rank from the last good result; -1 hides them in the side panel.
     */
    private int tickets = -1;
    private int rank = -1;
    private String message = "";
    private long messageMs;

    private float scale;
    private int x0, y0;
    private NeonButton dropButton;

    public PlinkoScreen(BlockPos pos) {
        super(Component.translatable("minigamesarcade.game.plinko"));
        this.pos = pos;
    }

    private static String tr(String key, Object... args) {
        return Component.translatable("minigamesarcade.plinko." + key, args).getString();
    }

    /**
     * A new drop is blocked while a request is out or while any ball is still on screen.
     */
    private boolean dropping() {
        return waiting || !drops.isEmpty();
    }

    private boolean canPay() {
        // Outside free play, the wallet must hold at least one per ball.
        return ClientArcadeState.freePlay() || ClientArcadeState.wallet() >= balls;
    }

    @Override
    protected void init() {
        // The board plus a row of slot labels, scaled to the screen height.
        scale = Math.max(0.6f, Math.min(1.4f, (height - 48) / 222f));
        // At scale 1 the board is 160 x 222 px. A window height of 270 gives (270 - 48) / 222 = 1,
        // and the scale stays within 0.6..1.4 at any window size.
        int bw = Math.round(160 * scale), bh = Math.round(222 * scale);
        // Centres the board, the 12 px gap and the side panel together; y0 keeps at least 34 px
        // above them for the cabinet.
        x0 = (width - bw - SIDE_W - 12) / 2;
        y0 = Math.max(34, (height - bh) / 2 + 14);
        int sx = x0 + bw + 12;
        addRenderableWidget(new NeonButton(sx, y0 + 40, 20, 16, Component.literal("-"), 0xFF3EF0FF,
                () -> setBalls(balls - 1)));
        addRenderableWidget(new NeonButton(sx + SIDE_W - 20, y0 + 40, 20, 16, Component.literal("+"), 0xFF3EF0FF,
                () -> setBalls(balls + 1)));
        // The tag is read each time the button is drawn, so the ball count follows setBalls.
        dropButton = addRenderableWidget(new NeonButton(sx, y0 + 62, SIDE_W, 20,
                Component.literal(tr("drop")), 0xFF39FF6A, this::drop)
                .tag(() -> ClientArcadeState.freePlay()
                        ? Component.translatable("minigamesarcade.coin.free_tag").getString()
                        : String.valueOf(balls)));
    }

    private void setBalls(int n) {
        // Clamping to 1..MAX_BALLS means the number keys and the +/- buttons can never ask for
        // zero balls or too many.
        balls = Math.max(1, Math.min(PlinkoNetworking.MAX_BALLS, n));
        play(SoundEvents.NOTE_BLOCK_HAT.value(), 1.2f + balls * 0.1f, 0.4f);
    }

    private void drop() {
        // Ignored while a drop is in progress, so a repeated click or key can't send a second
        // request.
        if (dropping()) return;
        if (!canPay()) {
            say(Component.translatable("minigamesarcade.coin.need", balls).getString());
            play(SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 0.8f);
            return;
        }
        float[] xs = new float[balls];
        for (int i = 0; i < balls; i++) {
            xs[i] = dropX(i);
        }
        waiting = true;
        sentMs = ArcadeFrame.now();
        // Clearing tickets hides the last result until the new one arrives.
        tickets = -1;
        message = "";
        play(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.4f, 0.5f);
        ClientPlayNetworking.send(new PlinkoNetworking.DropPayload(pos, xs));
    }

    /** Where ball i of the row drops: spread 7 px apart around the aim, kept on the board. */
    private float dropX(int i) {
        // The offsets centre the row on the aim: 3 balls give -7, 0 and +7, and 2 balls give -3.5
        // and +3.5. Balls near an edge are clamped, so they may share a start x.
        return (float) Math.max(PlinkoSim.MIN_DROP_X,
                Math.min(PlinkoSim.MAX_DROP_X, aim + (i - (balls - 1) / 2f) * 7f));
    }

    /** The server's drop: replays each ball on its seed, or shows why there was none. */
    public void onResult(PlinkoNetworking.ResultPayload p) {
        // A reply after the timeout, or a repeated one, is ignored here.
        if (!waiting) return;
        waiting = false;
        // Any status other than OK or FREE ends the drop with a message and no balls; tickets
        // stays -1, so no result shows.
        if (p.status() != PlinkoNetworking.OK && p.status() != PlinkoNetworking.FREE) {
            say(switch (p.status()) {
                case PlinkoNetworking.NO_FUNDS -> Component.translatable("minigamesarcade.coin.need", balls).getString();
                case PlinkoNetworking.COOLDOWN -> tr("wait");
                default -> Component.translatable("minigamesarcade.coin.invalid").getString();
            });
            play(SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 0.8f);
            return;
        }
        long now = ArcadeFrame.now();
        // xs, seeds and slots are read at the same index, so they must be the same length.
        for (int i = 0; i < p.xs().length; i++) {
            drops.add(new Drop(new PlinkoSim(p.xs()[i], p.seeds()[i]), p.slots()[i], now + i * STAGGER_MS));
        }
        tickets = p.tickets();
        rank = p.rank();
    }

    private void say(String text) {
        message = text;
        messageMs = ArcadeFrame.now();
    }

    private void play(SoundEvent sound, float pitch, float volume) {
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, volume));
    }

    /** Steps every ball up to the present; a ball that lands lights its slot. */
    private void advance(long now) {
        // A request with no reply after 5 s is given up so the board unlocks.
        if (waiting && now - sentMs > 5000) {
            waiting = false;
            say(Component.translatable("minigamesarcade.coin.no_response").getString());
        }
        // Starts true only when there are balls, and any unlanded ball clears it, so an empty list
        // never triggers the summary below.
        boolean all = !drops.isEmpty();
        for (Drop d : drops) {
            PlinkoSim s = d.sim;
            // Steps owed by now at 0.08 per millisecond: a ball 500 ms past its start should be at
            // step 40. Before startMs the target is negative, so a staggered ball waits at the
            // top.
            int target = (int) ((now - d.startMs) * STEPS_PER_MS);
            // Comparing the hit count before and after the catch-up shows whether this frame hit a
            // peg; only the last peg hit flashes and sounds, even if several were passed.
            int hits = s.pegHits;
            while (!s.done && s.steps < target) s.step();
            if (s.pegHits != hits && s.lastPeg >= 0) {
                pegFlash[s.lastPeg] = now;
                // The click pitch rises from 1.4 at the top toward 2.0 as y nears BOARD_H.
                play(SoundEvents.NOTE_BLOCK_HAT.value(), 1.4f + (float) (s.y / PlinkoSim.BOARD_H) * 0.6f, 0.25f);
            }
            if (s.done && !d.landed) {
                d.landed = true;
                slotFlash[d.slot] = lastLandMs = now;
                // The payout picks the landing sound: the jackpot slot first, then slots paying 10
                // or more, then a bell; pitch rises by 0.02 per ticket.
                int won = PlinkoNetworking.SLOT_TICKETS[d.slot];
                play(d.slot == PlinkoNetworking.JACKPOT_SLOT ? SoundEvents.UI_TOAST_CHALLENGE_COMPLETE
                        : won >= 10 ? SoundEvents.PLAYER_LEVELUP : SoundEvents.NOTE_BLOCK_BELL.value(),
                        1f + won * 0.02f, 0.6f);
            }
            all &= d.landed;
        }
        // Once the last ball has rested for 900 ms, the balls are removed, which unlocks dropping
        // and shows the summary.
        if (all && now - lastLandMs > 900) {
            drops.clear();
            say(tickets > 0 ? tr("won", tickets) : tr("nothing"));
        }
    }

    private float boardX(double mouseX) {
        // Turns a screen x into a board x, undoing the translate and scale used in
        // extractRenderState.
        return (float) ((mouseX - x0) / scale);
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        float x = boardX(mouseX);
        // Only a pointer over the 210 px playfield moves the aim, not one over the slot labels or
        // the side panel.
        if (x >= 0 && x <= PlinkoSim.W && mouseY >= y0 && mouseY <= y0 + 210 * scale) {
            aim = (float) Math.max(PlinkoSim.MIN_DROP_X, Math.min(PlinkoSim.MAX_DROP_X, x));
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Widgets get the click first, so the buttons keep working.
        if (super.mouseClicked(event, doubleClick)) return true;
        float x = boardX(event.x());
        if (event.button() == 0 && x >= 0 && x <= PlinkoSim.W && event.y() >= y0 && event.y() <= y0 + 210 * scale) {
            // Aiming at the click point first makes a click drop right where it lands.
            mouseMoved(event.x(), event.y());
            drop();
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        if (key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_A || key == GLFW.GLFW_KEY_RIGHT
                || key == GLFW.GLFW_KEY_D) {
            boolean left = key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_A;
            aim = (float) Math.max(PlinkoSim.MIN_DROP_X, Math.min(PlinkoSim.MAX_DROP_X, aim + (left ? -4 : 4)));
            return true;
        }
        if (key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_W) {
            setBalls(balls + 1);
            return true;
        }
        if (key == GLFW.GLFW_KEY_DOWN || key == GLFW.GLFW_KEY_S) {
            setBalls(balls - 1);
            return true;
        }
        if (key >= GLFW.GLFW_KEY_1 && key <= GLFW.GLFW_KEY_5) {
            // GLFW number-key codes are consecutive, so key 3 minus key 0 gives 3 balls.
            setBalls(key - GLFW.GLFW_KEY_0);
            return true;
        }
        if (key == GLFW.GLFW_KEY_SPACE || key == GLFW.GLFW_KEY_ENTER) {
            drop();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        long now = ArcadeFrame.now();
        // The simulation advances from the render pass against wall-clock time, so ball speed
        // doesn't depend on frame rate.
        advance(now);
        // Checked every frame, since the wallet and free play can change while the screen is open.
        dropButton.active = !dropping() && canPay();
        // The cabinet's right edge covers the board, the 12 px gap, the panel and a 4 px margin;
        // its bottom covers the board plus its slot labels.
        int x1 = x0 + Math.round(160 * scale) + 12 + SIDE_W + 4, y1 = y0 + Math.round(222 * scale);
        ArcadeFrame.drawCabinet(g, font, x0, y0, x1, y1, title.getString(), 0);

        var pose = g.pose();
        // Clips drawing to the board's width, so balls and the wall bumpers drawn at x 0 and 160
        // can't spill into the panel.
        g.enableScissor(x0, y0, x0 + Math.round(160 * scale), y1);
        pose.pushMatrix();
        pose.translate(x0, y0);
        pose.scale(scale, scale);
        drawBoard(g, now);
        pose.popMatrix();
        g.disableScissor();

        int sx = x0 + Math.round(160 * scale) + 12;
        ArcadeFrame.drawWallet(g, font, sx, y0 + 6, SIDE_W, ClientArcadeState.wallet(), ClientArcadeState.freePlay());
        g.centeredText(font, tr("balls", balls), sx + SIDE_W / 2, y0 + 44, 0xFFE6ECFF);
        int ty = y0 + 92;
        // The ticket result waits until every ball has landed and been cleared; rank is shown
        // one-based.
        if (tickets >= 0 && drops.isEmpty()) {
            ArcadeFrame.glowTextCentered(g, font, "+" + tickets, sx + SIDE_W / 2, ty, 0xFFFFD54F, 0x50);
            if (rank >= 0) {
                g.centeredText(font, tr("rank", rank + 1), sx + SIDE_W / 2, ty + 12, ArcadeFrame.rainbow(now, 0f));
            }
        }
        if (!message.isEmpty() && now - messageMs < 3500) {
            // Shrinks the message to fit the panel but never enlarges it; the max with 1 avoids
            // dividing by zero on an empty string.
            float s = Math.min(1f, (SIDE_W - 4f) / Math.max(1, font.width(message)));
            ArcadeFrame.scaledText(g, font, message, sx + SIDE_W / 2f, ty + 28, s, 0xFFFFB74D, true);
        }
        float hs = Math.min(0.75f, (SIDE_W - 4f) / Math.max(1, font.width(tr("hint"))));
        ArcadeFrame.scaledText(g, font, tr("hint"), sx + SIDE_W / 2f, y1 - 10, hs, 0xFF8A93A8, false);
        // Widgets are drawn before the CRT overlay, so the overlay covers them too.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        ArcadeFrame.drawCrt(g, x0, y0, x1, y1);
    }

    /** The board in its own pixels (160 x 210), with the slot labels below it. */
    private void drawBoard(GuiGraphicsExtractor g, long now) {
        g.fillGradient(0, 0, 160, 210, 0xFF101838, 0xFF060A1C);
        int[] cups = PlinkoSim.CUP_SLOTS;
        for (int i = 0; i < slotFlash.length; i++) {
            int l = (int) Math.round(PlinkoSim.EDGES[i]), r = (int) Math.round(PlinkoSim.EDGES[i + 1]);
            boolean cup = i == cups[0] || i == cups[1] || i == cups[2];
            int color = i == PlinkoNetworking.JACKPOT_SLOT ? 0xFFFF3EC8 : cup ? 0xFFFFD54F : 0xFF3EF0FF;
            // The glow fades over 1200 ms: alpha is 0xC0 right after a landing and falls back to
            // 0x20.
            float lit = 1f - Math.min(1f, (now - slotFlash[i]) / 1200f);
            g.fill(l, (int) PlinkoSim.SLOT_TOP, r, 210, ArcadeFrame.withAlpha(color, 0x20 + (int) (0xA0 * lit)));
            ArcadeFrame.scaledText(g, font, String.valueOf(PlinkoNetworking.SLOT_TICKETS[i]), (l + r) / 2f, 213,
                    0.55f, cup ? color : 0xFFE6ECFF, false);
        }
        // Dividers go only on the inner edges, skipping the board's two outer borders.
        for (int e = 1; e < PlinkoSim.EDGES.length - 1; e++) {
            int x = (int) Math.round(PlinkoSim.EDGES[e]);
            g.fill(x, (int) PlinkoSim.SLOT_TOP, x + 1, (int) PlinkoSim.FLOOR, 0xFFB0BEC5);
        }
        g.fill(0, (int) PlinkoSim.FLOOR, 160, 210, 0xFF2A2440);
        for (int r = 0; r < PlinkoSim.ROWS; r++) {
            for (int i = 0; i < PlinkoSim.pegCount(r); i++) {
                // A hit peg fades from white back to grey within 300 ms.
                float lit = 1f - Math.min(1f, (now - pegFlash[r * PlinkoSim.PEG_STRIDE + i]) / 300f);
                ArcadeFrame.disc(g, (float) PlinkoSim.pegX(r, i), (float) PlinkoSim.pegY(r), (float) PlinkoSim.PEG_R,
                        ArcadeFrame.lerpColor(0xFF8A93A8, 0xFFFFFFFF, lit));
            }
            if (r % 2 == 1) {
                ArcadeFrame.disc(g, 0, (float) PlinkoSim.pegY(r), 6, 0xFFFF3EC8);
                ArcadeFrame.disc(g, 160, (float) PlinkoSim.pegY(r), 6, 0xFFFF3EC8);
            }
        }
        float br = (float) PlinkoSim.BALL_R;
        // Ghost balls preview where the next drop will start; they are hidden while balls are in
        // play.
        if (!dropping()) {
            for (int i = 0; i < balls; i++) {
                ArcadeFrame.disc(g, dropX(i), (float) PlinkoSim.START_Y, br, 0x80E6ECFF);
            }
        }
        for (Drop d : drops) {
            PlinkoSim s = d.sim;
            ArcadeFrame.disc(g, (float) s.x, (float) s.y, br, 0xFFE6ECFF);
            ArcadeFrame.disc(g, (float) s.x - 1, (float) s.y - 1, 1.2f, 0xFFFFFFFF);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
