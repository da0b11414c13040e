/*
 * Runs one claw-machine round on the client as a phase machine. start() asks the server for a
 * credit, onStarted() opens a timed steering window, and drop() sends the claw position back with
 * the run token. onResult() stores the server's grab so the render pass can animate the descent
 * and lift, then settle() shows the outcome. extractRenderState both advances steering and
 * triggers settle, so all timing follows ArcadeFrame.now() from frame to frame. Prize positions
 * travel as flat integer lists in tenths of pit units and are scaled to pixels by K.
 */
package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ClawRules;
import com.example.network.ClawNetworking;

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
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

/**
 * The claw machine seen from above: pay for a credit, steer the claw over the prize pit within
 * the time limit and drop it. The server decides the grab; the screen plays it back.
 */
public class ClawScreen extends Screen {
    /**
     * PANEL_H is the height reserved for the panel below the cabinet and is passed to drawCabinet.
     * COST is the coin price: it is checked locally before asking the server, shown in messages
     * and drawn on the coin slot.
     */
    private static final int PANEL_H = 28, COST = 2;
    /**
     * K converts pit units to pixels; a prize stored as x*10 = 125 is drawn 12.5 * 2.2 = 27.5
     * pixels right of the pit edge.
     */
    private static final float K = 2.2f;
    /**
     * DROP_MS is the shortest descent shown before a lift may begin; LIFT_MS is how long the lift
     * lasts before settle() reports the outcome.
     */
    private static final long DROP_MS = 500, LIFT_MS = 900;

    /**
     * IDLE and RESULT accept a new start; STARTING waits for the start reply; STEER takes input;
     * DROP waits for the result and then animates it.
     */
    private enum Phase { IDLE, STARTING, STEER, DROP, RESULT }

    /**
     * Every server reply is compared with this position, so payloads meant for another claw
     * machine are ignored.
     */
    private final BlockPos pos;
    /** Flattened [prizeIndex, x*10, z*10] triples. */
    private List<Integer> layout;
    private Phase phase = Phase.IDLE;
    /**
     * Run token from the start reply; drop() sends it with the claw position and then resets it to
     * 0.
     */
    private long token;
    /**
     * All in ArcadeFrame.now() milliseconds: steerStartMs opens the steering window, lastMs is the
     * previous steer frame, dropMs marks the drop and resultMs marks when the lift begins.
     */
    private long steerStartMs, lastMs, dropMs, resultMs;
    private float clawX = ClawRules.START_X, clawZ = ClawRules.START_Z;
    /**
     * Held-key flags, set on press and cleared on release by steerKey; steer() reads them each
     * frame, so holding opposite keys cancels out.
     */
    private boolean left, right, up, down;
    /**
     * Non-null from onResult until the next granted start; the drawing code and settle() read its
     * before and after layouts.
     */
    private ClawNetworking.ClawResultPayload result;
    private String status = "";
    private int statusColor;
    /**
     * Pixel bounds of the cabinet screen, computed in init() and used both for drawing and for
     * hit-testing mouse clicks.
     */
    private int x0, y0, sw, sh;

    public ClawScreen(BlockPos pos, List<Integer> layout) {
        super(Component.translatable("block.minigamesarcade.claw_machine"));
        this.pos = pos;
        this.layout = layout;
    }

    private static String tr(String key, Object... args) {
        return Component.translatable("minigamesarcade.claw." + key, args).getString();
    }

    private void sound(SoundEvent ev, float pitch, float volume) {
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(ev, pitch, volume));
    }

    private void status(String text, int color) {
        status = text;
        statusColor = color;
    }

    @Override
    protected void init() {
        // The width is the scaled pit plus 6 px on each side; the height leaves 20 px above the
        // pit for the header and 6 px below it.
        sw = (int) (ClawRules.PIT_W * K) + 12;
        sh = (int) (ClawRules.PIT_D * K) + 26;
        x0 = width / 2 - sw / 2;
        // Centres the 28 px band above the screen, the screen itself, a 6 px gap and the bottom
        // panel vertically, keeps them at least 4 px from the top, then moves down 28 px so the
        // screen sits below that band.
        y0 = Math.max(4, height / 2 - (28 + sh + 6 + PANEL_H) / 2) + 28;
    }

    // ---- the play ----

    private void start() {
        // Presses while starting, steering or dropping are ignored, so repeated presses send only
        // one start request.
        if (phase != Phase.IDLE && phase != Phase.RESULT) return;
        // A local wallet check saves a round trip for a plain shortfall; the server still decides
        // through onStarted.
        if (!ClientArcadeState.freePlay() && ClientArcadeState.wallet() < COST) {
            status(Component.translatable("minigamesarcade.coin.need", COST).getString(), 0xFFFF5252);
            sound(SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 0.8f);
            return;
        }
        // Entering STARTING before sending means onStarted only accepts a reply to a request this
        // screen made.
        phase = Phase.STARTING;
        status("", 0);
        ClientPlayNetworking.send(new ClawNetworking.ClawStartPayload(pos));
    }

    public void onStarted(ClawNetworking.ClawStartedPayload p) {
        // A reply counts only while STARTING and only for this machine's position.
        if (phase != Phase.STARTING || !p.pos().equals(pos)) return;
        if (!p.ok()) {
            phase = Phase.IDLE;
            // START_NO_FUNDS and START_SOLD_OUT get their own messages; any other refusal shows
            // the generic invalid-coin message.
            status(switch (p.status()) {
                case ClawNetworking.START_NO_FUNDS -> Component.translatable("minigamesarcade.coin.need", COST).getString();
                case ClawNetworking.START_SOLD_OUT -> tr("sold_out");
                default -> Component.translatable("minigamesarcade.coin.invalid").getString();
            }, 0xFFFF5252);
            sound(SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 0.8f);
            return;
        }
        token = p.token();
        // Clearing the old result makes the prize drawing read layout again instead of the last
        // round's before field.
        result = null;
        clawX = ClawRules.START_X;
        clawZ = ClawRules.START_Z;
        // Both clocks get the same moment, so the first steer() call moves the claw by zero.
        steerStartMs = lastMs = ArcadeFrame.now();
        phase = Phase.STEER;
        sound(SoundEvents.NOTE_BLOCK_PLING.value(), 1.5f, 0.6f);
    }

    private void drop() {
        long now = ArcadeFrame.now();
        // The drop is allowed only while steering and only after MIN_DROP_MS, so the same press
        // that started the round cannot drop the claw at once.
        if (phase != Phase.STEER || now - steerStartMs < ClawRules.MIN_DROP_MS) return;
        phase = Phase.DROP;
        dropMs = now;
        // The position is sent in integer tenths, the same units as the layout triples; clawX
        // 37.46 becomes 375.
        ClientPlayNetworking.send(new ClawNetworking.ClawDropPayload(pos, token,
                Math.round(clawX * 10), Math.round(clawZ * 10)));
        token = 0;
        sound(SoundEvents.PISTON_EXTEND, 1.4f, 0.5f);
    }

    public void onResult(ClawNetworking.ClawResultPayload p) {
        // Accepted only during DROP and only for this machine.
        if (phase != Phase.DROP || !p.pos().equals(pos)) return;
        result = p;
        // The lift starts at least DROP_MS after the drop: with a drop at 1000 and a reply at 1200
        // it starts at 1500, while a reply at 1800 starts it at 1800.
        resultMs = Math.max(ArcadeFrame.now(), dropMs + DROP_MS);
    }

    /** Ends the lift: the new layout and the outcome. */
    private void settle() {
        ClawNetworking.ClawResultPayload r = result;
        // The server's after-layout replaces the field, so a won prize is gone in every later
        // frame.
        layout = r.layout();
        phase = Phase.RESULT;
        // A rejection is checked first; a win needs a grabbed index, no slip and a non-empty prize
        // id; a slip comes next; anything else is a miss.
        if (!r.accepted()) {
            status(tr("rejected"), 0xFFFF5252);
        } else if (r.grabbed() >= 0 && !r.slipped() && !r.prize().isEmpty()) {
            // An id that is not in the prize list is shown as its raw string.
            int idx = ArcadeEconomy.clawPrizeIndex(r.prize());
            String name = idx < 0 ? r.prize()
                    : Component.translatable(ArcadeEconomy.clawPrizes().get(idx).nameKey()).getString();
            status(tr("won", name), 0xFF39FF6A);
            sound(SoundEvents.PLAYER_LEVELUP, 1.3f, 0.7f);
        } else if (r.slipped()) {
            status(tr("slipped"), 0xFFFFB74D);
            sound(SoundEvents.NOTE_BLOCK_BASS.value(), 0.8f, 0.7f);
        } else {
            status(tr("missed"), 0xFFFFB74D);
            sound(SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 0.7f);
        }
    }

    private void steer(long now) {
        // Frame time is capped at 100 ms, so a stalled frame of 250 ms moves the claw only as far
        // as 100 ms would.
        float dt = Math.min(100, now - lastMs) / 1000f;
        lastMs = now;
        float d = ClawRules.SPEED * dt;
        // Each axis is clamped to the pit, from 0 to PIT_W across and from 0 to PIT_D in depth.
        clawX = Math.max(0, Math.min(ClawRules.PIT_W, clawX + ((right ? d : 0) - (left ? d : 0))));
        clawZ = Math.max(0, Math.min(ClawRules.PIT_D, clawZ + ((down ? d : 0) - (up ? d : 0))));
        // When the window runs out the claw drops by itself; drop() still applies its own checks.
        if (now - steerStartMs >= ClawRules.STEER_MS) drop();
    }

    // ---- input ----

    private boolean steerKey(int key, boolean down) {
        // Returns true only for steering keys, so every other key falls through to the screen's
        // default handling.
        switch (key) {
            case GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_LEFT -> left = down;
            case GLFW.GLFW_KEY_D, GLFW.GLFW_KEY_RIGHT -> right = down;
            case GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_UP -> up = down;
            case GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_DOWN -> this.down = down;
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Space or Enter drops while steering and otherwise starts; start() itself ignores the
        // press while starting or dropping.
        if (event.key() == GLFW.GLFW_KEY_SPACE || event.key() == GLFW.GLFW_KEY_ENTER) {
            if (phase == Phase.STEER) drop();
            else start();
            return true;
        }
        // Steering flags change in every phase but only move the claw while steer() runs.
        return steerKey(event.key(), true) || super.keyPressed(event);
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        return steerKey(event.key(), false) || super.keyReleased(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // A left click inside the cabinet rectangle acts like Space.
        if (event.button() == 0 && event.x() >= x0 && event.x() < x0 + sw && event.y() >= y0 && event.y() < y0 + sh) {
            if (phase == Phase.STEER) drop();
            else start();
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    // ---- drawing ----

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        long now = ArcadeFrame.now();
        // The round advances only from the render pass, through steer() here and settle() on the
        // next line.
        if (phase == Phase.STEER) steer(now);
        if (phase == Phase.DROP && result != null && now - resultMs >= LIFT_MS) settle();

        int x1 = x0 + sw, y1 = y0 + sh;
        ArcadeFrame.drawCabinet(g, font, x0, y0, x1, y1, title.getString(), PANEL_H);
        int px = x0 + 6, py = y0 + 20;
        int pw = (int) (ClawRules.PIT_W * K), pd = (int) (ClawRules.PIT_D * K);
        g.fillGradient(px, py, px + pw, py + pd, 0xFF2A1E40, 0xFF140E22);
        // Faint vertical grid lines every 22 px across the pit.
        for (int gx = px + 22; gx < px + pw; gx += 22) g.fill(gx, py, gx + 1, py + pd, 0x103EF0FF);
        // The prize chute in the empty corner.
        int chute = (int) (ClawRules.CHUTE * K);
        g.fill(px, py, px + chute, py + chute, 0xFF000000);
        g.outline(px, py, chute, chute, ArcadeFrame.withAlpha(0xFFD54F, 0xA0));

        // The prizes; during the drop the server's "before" field, minus the grabbed one once lifted.
        boolean lifting = phase == Phase.DROP && result != null && now >= resultMs;
        // During DROP with a result the server's before field is shown; otherwise layout, which
        // after settle() holds the after field.
        List<Integer> field = phase == Phase.DROP && result != null ? result.before() : layout;
        // The grabbed prize leaves the field only once the lift begins, and drawClaw then draws it
        // on the claw instead.
        int grabbed = lifting ? result.grabbed() : -1;
        List<ArcadeEconomy.ClawPrize> prizes = ArcadeEconomy.clawPrizes();
        // Walks the list in triples; the i + 2 bound skips an incomplete trailing triple, and
        // prize indices outside the list are skipped.
        for (int i = 0; i + 2 < field.size(); i += 3) {
            int idx = field.get(i);
            if (i / 3 == grabbed || idx < 0 || idx >= prizes.size()) continue;
            ArcadeFrame.itemIcon(g, prizes.get(idx).icon(), px + field.get(i + 1) / 10f * K - 8,
                    py + field.get(i + 2) / 10f * K - 8, 16);
        }
        // An empty field shows a sold-out sign that is on for 500 ms and off for 500 ms.
        if (field.isEmpty() && (now / 500) % 2 == 0) {
            ArcadeFrame.glowTextCentered(g, font, tr("sold_out_sign"), px + pw / 2, py + pd / 2 - 4, 0xFFFF5252, 0x50);
        }
        drawClaw(g, now, px, py, lifting, grabbed, field, prizes);

        // Header: the time left, or the status.
        if (phase == Phase.STEER) {
            // Fraction of the steering window left, falling from 1 to 0; the bar changes colour
            // once under a quarter remains.
            float left = 1f - (now - steerStartMs) / (float) ClawRules.STEER_MS;
            g.fill(px, y0 + 6, px + pw, y0 + 12, 0xFF202030);
            g.fill(px, y0 + 6, px + (int) (pw * Math.max(0, left)), y0 + 12, left < 0.25f ? 0xFFFF5252 : 0xFF39FF6A);
            // Seconds are rounded up, so 2.3 s remaining shows 3 and the digit reaches 0 only at
            // the end.
            String secs = String.valueOf((int) Math.ceil(Math.max(0, left) * ClawRules.STEER_MS / 1000f));
            ArcadeFrame.scaledText(g, font, secs, px + pw / 2f, y0 + 5, 0.75f, 0xFFFFFFFF, true);
        } else {
            // The header shows the status if there is one, then the starting text, nothing during
            // a drop, and otherwise the hint.
            String text = !status.isEmpty() ? status
                    : phase == Phase.STARTING ? Component.translatable("minigamesarcade.run.starting").getString()
                    : phase == Phase.DROP ? "" : tr("hint");
            // The text scale is at most 0.8 and shrinks so the text fits the pit width.
            ArcadeFrame.scaledText(g, font, text, px + pw / 2f, y0 + 6, Math.min(0.8f, pw / Math.max(1f, font.width(text))),
                    status.isEmpty() ? 0xFFE6ECFF : statusColor, true);
        }
        ArcadeFrame.drawCrt(g, x0, y0, x1, y1);
        super.extractRenderState(g, mouseX, mouseY, partialTick);

        int pTop = y1 + 6;
        boolean free = ClientArcadeState.freePlay();
        ArcadeFrame.drawWallet(g, font, x0, pTop + 4, 58, ClientArcadeState.wallet(), free);
        // The coin slot is lit when play is free or the wallet covers COST.
        ArcadeFrame.drawCoinSlot(g, font, x0 + sw / 2 - 14, pTop + 4, free || ClientArcadeState.wallet() >= COST,
                free, true, COST);
        String hint = phase == Phase.STEER ? tr("steer_hint") : Component.translatable("minigamesarcade.menu.esc").getString();
        ArcadeFrame.scaledText(g, font, hint, x1 - 40, pTop + 10, 0.6f, 0xFF8A93A8, false);
    }

    /** The claw from above: open while steering, closing as it drops, carrying what it grabbed. */
    private void drawClaw(GuiGraphicsExtractor g, long now, int px, int py, boolean lifting, int grabbed,
                          List<Integer> field, List<ArcadeEconomy.ClawPrize> prizes) {
        // Local copies, so animation offsets never change clawX or clawZ.
        float cx = clawX, cz = clawZ;
        float open = 1f;
        if (phase == Phase.DROP) {
            // The claw closes from 1 to 0.4 over DROP_MS, which shrinks the reach disc and the
            // spread of the prongs.
            open = 1f - Math.min(1f, (now - dropMs) / (float) DROP_MS) * 0.6f;
            if (lifting && result.grabbed() >= 0 && !result.slipped()) {
                // Carried off to the chute.
                float t = Math.min(1f, (now - resultMs) / (float) LIFT_MS);
                // Linear move toward the chute centre: going from x 40 to a centre of 10, t = 0.5
                // gives 25.
                cx += (ClawRules.CHUTE / 2 - cx) * t;
                cz += (ClawRules.CHUTE / 2 - cz) * t;
            }
        }
        float sx = px + cx * K, sy = py + cz * K;
        float r = ClawRules.GRAB_RADIUS * K * open;
        // Cable from the top edge of the pit down to the claw centre.
        g.fill((int) sx - 1, py, (int) sx + 1, (int) sy, 0x80C0C0D0);
        ArcadeFrame.disc(g, sx, sy, r, ArcadeFrame.withAlpha(0x3EF0FF, 0x30));
        for (int i = 0; i < 3; i++) {
            // Three prongs 120° apart, turning one radian every 900 ms.
            double a = Math.PI * 2 * i / 3 + now / 900.0;
            ArcadeFrame.disc(g, sx + (float) Math.cos(a) * r, sy + (float) Math.sin(a) * r, 2.5f, 0xFFCFD8DC);
        }
        ArcadeFrame.disc(g, sx, sy, 4, 0xFF8A93A8);
        // The prize is drawn only if the grabbed index has a full triple; on a slip it rides only
        // the first half of the lift.
        boolean carrying = lifting && grabbed >= 0 && grabbed * 3 + 2 < field.size()
                && (!result.slipped() || now - resultMs < LIFT_MS / 2);
        if (carrying) {
            int idx = field.get(grabbed * 3);
            if (idx >= 0 && idx < prizes.size()) {
                ItemStack icon = prizes.get(idx).icon();
                ArcadeFrame.itemIcon(g, icon, sx - 8, sy - 8, 16);
            }
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game world running while this screen is open.
        return false;
    }

    @Override
    public boolean isInGameUi() {
        return true;
    }
}
