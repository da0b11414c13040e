/*
 * Drives a photo booth session on the client as a state machine: IDLE, then COUNTDOWN, CAPTURING
 * and FLASH repeated once per shot, then BANNER, then IDLE. start is called when the server begins
 * a session; it faces the player toward the booth and switches to front third-person view. The
 * tick hook advances timers, plays beeps and cancels on the pause menu, backspace, the booth being
 * gone or the player walking away. Each capture result is sent to the server and kept locally as a
 * framed thumbnail. The HUD hook draws the viewfinder, countdown, flash and final banner from the
 * same static state. onPrinted handles the server's verdicts.
 */
package com.example.client;

import com.example.arcade.PhotoFrames;
import com.example.block.PhotoBoothBlock;
import com.example.network.PhotoNetworking;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Player;
import org.lwjgl.glfw.GLFW;

/**
 * The client-side booth flow: countdown -> capture -> flash (with the shot
 * shown) -> next countdown for multi-shot sessions, then a result banner.
 * Drawn as a HUD element; captures go through {@link PhotoCapture}.
 */
public final class PhotoSession {
    private PhotoSession() {}

    // ========== shared tuning ==========
    private static final long FLASH_MS = 1400;
    /**
     * How long the result or cancel banner stays up before the session returns to IDLE.
     */
    private static final long BANNER_MS = 4500;
    /**
     * Together with WARN_DIST this forms two thresholds: a warning beyond 6 blocks, and
     * cancellation beyond 7.5.
     */
    private static final double CANCEL_DIST = 7.5;
    private static final double WARN_DIST = 6.0;

    private enum State { IDLE, COUNTDOWN, CAPTURING, FLASH, BANNER }

    // ========== state ==========
    private static State state = State.IDLE;
    /**
     * Timestamp of the last state change; every timer here measures age from it.
     */
    private static long stateMs;
    private static BlockPos pos;
    /**
     * Session id from the server; 0 means no live session, so cancel sends nothing and onPrinted
     * treats mismatched payloads as stale.
     */
    private static long token;
    /**
     * shots is the total requested, shot both counts captured shots and indexes the next one, and
     * printed counts server confirmations.
     */
    private static int style, shots, shot, printed;
    private static String date = "";
    /**
     * Index of the last countdown second that beeped, so each second beeps once even though ticks
     * arrive many times a second.
     */
    private static int lastBeep = -1;
    private static final List<byte[]> photos = new ArrayList<>(); // framed thumbnails
    /**
     * Null means the camera is not overridden; otherwise it holds the view to restore.
     */
    private static CameraType savedCamera;
    private static String banner = "";
    private static int bannerColor;
    private static boolean warned;
    private static boolean backspaceWasDown;

    /** Registers the tick hook and the HUD element. */
    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(PhotoSession::tick);
        // Registered last, so it draws above earlier HUD elements.
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("minigamesarcade", "photo_booth"),
                PhotoSession::hud);
    }

    /** Whether a countdown, capture or flash is in progress. */
    public static boolean active() {
        // IDLE and BANNER are excluded, so cancel and the rejection path in onPrinted do nothing
        // once a session has ended.
        return state == State.COUNTDOWN || state == State.CAPTURING || state == State.FLASH;
    }

    private static String tr(String key, Object... args) {
        return Component.translatable("minigamesarcade.photo." + key, args).getString();
    }

    // ========================================================================
    // Entry points
    // ========================================================================

    private static void play(SoundEvent sound, float pitch, float volume) {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, volume));
    }

    private static void setState(State s) {
        state = s;
        // Resetting the timestamp on every transition restarts all age-based timers at zero.
        stateMs = ArcadeFrame.now();
    }

    /** Server said go: face the machine, select full-body view and start counting. */
    public static void start(Minecraft mc, BlockPos boothPos, PhotoNetworking.BeginPayload p, int frameStyle) {
        pos = boothPos;
        token = p.token();
        // A non-positive shot count from the server still gives one shot.
        shots = Math.max(1, p.shots());
        shot = 0;
        printed = 0;
        style = frameStyle;
        date = p.date();
        photos.clear();
        warned = false;
        // Treat backspace as already held, so a key still down from before doesn't cancel at once.
        backspaceWasDown = true;

        Player player = mc.player;
        if (player != null) {
            // Turn to face the machine so the shot is front-on.
            double dx = pos.getX() + 0.5 - player.getX();
            double dz = pos.getZ() + 0.5 - player.getZ();
            // atan2 gives the direction in the XZ plane, and the -90 converts it to Minecraft yaw;
            // a booth due +X (dx 3, dz 0) gives atan2 0 and yaw -90, which faces +X.
            float yaw = (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90f;
            player.setYRot(yaw);
            player.setYHeadRot(yaw);
        }
        // The camera is saved only when nothing is saved yet, so a second start during a session
        // keeps the player's original view for restoring.
        if (savedCamera == null) {
            savedCamera = mc.options.getCameraType();
            mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT); // full body in frame
        }
        startCountdown();
    }

    private static void startCountdown() {
        lastBeep = -1;
        setState(State.COUNTDOWN);
    }

    private static void restoreCamera(Minecraft mc) {
        if (savedCamera != null) {
            mc.options.setCameraType(savedCamera);
            savedCamera = null;
        }
    }

    private static void showBanner(String text, int color) {
        banner = text;
        bannerColor = color;
        setState(State.BANNER);
    }

    /** Everything over, clean slate. */
    public static void reset(Minecraft mc) {
        // Goes straight to IDLE with no banner or sound.
        token = 0;
        restoreCamera(mc);
        setState(State.IDLE);
    }

    public static void cancel(Minecraft mc, String reasonKey) {
        if (!active()) return;
        // After the last shot the server already has every image, so it is not told about the
        // cancel.
        if (token != 0 && shot < shots) {
            // Tell the server only while shots remain.
            ClientPlayNetworking.send(new PhotoNetworking.CancelPayload(token));
        }
        token = 0;
        restoreCamera(mc);
        play(SoundEvents.NOTE_BLOCK_BASS.value(), 0.7f, 0.6f);
        showBanner(tr(reasonKey), 0xFFFFB74D); // amber
    }

    // ========================================================================
    // Tick driving
    // ========================================================================

    private static void tick(Minecraft mc) {
        if (state == State.IDLE) return;
        // Wall-clock milliseconds since the current state began.
        long age = ArcadeFrame.now() - stateMs;

        if (state == State.BANNER) {
            if (age > BANNER_MS) setState(State.IDLE);
            return;
        }

        // Player or level gone: drop the session quietly.
        Player player = mc.player;
        // No cancel message or banner is sent here, because there is no level to act in.
        if (player == null || mc.level == null) {
            token = 0;
            restoreCamera(mc);
            setState(State.IDLE);
            return;
        }
        // The player-gone check comes first, so a capture can still be abandoned if the level
        // unloads.
        if (state == State.CAPTURING) return; // capture in progress; hands off

        // Opening the pause menu cancels; backspace cancels only in-game (no screen open).
        // The key is read directly and edge-detected so a held key fires once.
        boolean back = InputConstants.isKeyDown(mc.getWindow(), GLFW.GLFW_KEY_BACKSPACE);
        boolean backPressed = back && !backspaceWasDown; // rising edge only -> once per fresh press
        backspaceWasDown = back;
        // A pause screen cancels at once; any other open screen only blocks backspace and, further
        // down, holds the shutter.
        if (mc.gui.screen() instanceof PauseScreen || (backPressed && mc.gui.screen() == null)) {
            cancel(mc, "cancelled");
            return;
        }

        // An unloaded chunk is not treated as the machine being gone, because its block state
        // cannot be trusted.
        if (mc.level.isLoaded(pos) && !(mc.level.getBlockState(pos).getBlock() instanceof PhotoBoothBlock)) {
            cancel(mc, "machine_gone");
            return;
        }
        // Distance is measured to the centre of the booth block.
        double dist = Math.sqrt(player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5));
        if (dist > CANCEL_DIST) {
            cancel(mc, "walked_away");
            return;
        }
        // The warning beep fires once when the player passes 6 blocks, and re-arms only after they
        // come back to within 5.5, so hovering near the limit doesn't repeat it.
        if (dist > WARN_DIST && !warned) {
            warned = true;
            play(SoundEvents.NOTE_BLOCK_BASS.value(), 1.2f, 0.5f);
        } else if (dist <= WARN_DIST - 0.5) {
            warned = false;
        }

        if (state == State.COUNTDOWN) {
            // Beeps: one per second, a high one at the shutter.
            int secs = 3;
            // Ages 0-999, 1000-1999 and 2000-2999 give n = 0, 1 and 2, so there are three low
            // beeps; at 3000 the high shutter beep plays instead.
            int n = (int) (age / 1000);
            if (n != lastBeep && n < secs) {
                lastBeep = n;
                play(SoundEvents.NOTE_BLOCK_BIT.value(), 1.0f, 0.8f);
            }
            // If a screen is open at 3 s, the countdown simply runs on until the screen closes.
            if (age >= secs * 1000L && mc.gui.screen() == null) {
                play(SoundEvents.NOTE_BLOCK_BIT.value(), 2.0f, 0.9f);
                setState(State.CAPTURING);
                // The HUD hides during CAPTURING and while PhotoCapture is busy, so the screenshot
                // is taken without this overlay.
                PhotoCapture.capture(mc, px -> onCaptured(mc, px));
            }
        } else if (state == State.FLASH && age >= FLASH_MS) {
            if (shot < shots) {
                // Show the shot, then the next countdown.
                long wall = Math.max(FLASH_MS, 1800L);
                if (age >= wall) startCountdown();
            } else {
                // Done: restore the camera and show the result.
                token = 0;
                restoreCamera(mc);
                play(SoundEvents.PLAYER_LEVELUP, 1.6f, 0.4f);
                showBanner(tr("printed", shots), 0xFF39FF6A); // green
            }
        }
    }

    private static void onCaptured(Minecraft mc, byte[] px) {
        // A result that arrives after a cancel or reset is ignored.
        if (state != State.CAPTURING) return; // cancelled mid-shutter
        // Any result that is not exactly one full image, including null, ends the session with an
        // error banner.
        if (px == null || px.length != PhotoFrames.SIZE * PhotoFrames.SIZE) {
            // Couldn't take the shot: abort the session.
            setState(State.COUNTDOWN);
            cancel(mc, "err.capture");
            return;
        }
        // The server gets the raw unframed pixels; framing is applied only to the local copy.
        ClientPlayNetworking.send(new PhotoNetworking.ShotPayload(token, shot, px));
        byte[] framed = px.clone();
        // The seed token ^ shot differs for each shot of a session.
        PhotoFrames.apply(framed, style, date, token ^ shot); // local framed thumbnail
        photos.add(framed);
        // Incrementing after sending makes the sent index 0-based and shot equal to the number
        // captured so far.
        shot++;
        play(SoundEvents.UI_BUTTON_CLICK.value(), 1.9f, 1.0f);
        play(SoundEvents.NOTE_BLOCK_HAT.value(), 0.6f, 0.9f);
        play(SoundEvents.FIREWORK_ROCKET_BLAST, 1.8f, 0.25f);
        setState(State.FLASH);
    }

    /** Server verdict: print confirmed (count it) or rejected (abort). */
    public static void onPrinted(PhotoNetworking.PrintedPayload p) {
        // A payload is accepted if its token matches, or if the banner is showing, where the token
        // has already been cleared to 0.
        if (p.token() != token && state != State.BANNER) return; // stale
        if (p.status() == PhotoNetworking.PRINTED) {
            printed++;
            play(SoundEvents.ITEM_PICKUP, 1.2f, 0.5f);
        } else if (active()) {
            // Rejected mid-session: abort.
            cancel(Minecraft.getInstance(), p.status() == PhotoNetworking.RATE
                    ? "err.rate" : "err.rejected");
        }
    }

    // ========================================================================
    // HUD rendering
    // ========================================================================

    private static void hud(GuiGraphicsExtractor g, DeltaTracker delta) {
        // Skipping while the capture is busy keeps the overlay out of the screenshot, even between
        // state changes.
        if (state == State.IDLE || state == State.CAPTURING || PhotoCapture.busy()) return; // never in the shot

        Minecraft mc = Minecraft.getInstance();
        int w = mc.getWindow().getGuiScaledWidth();
        int h = mc.getWindow().getGuiScaledHeight();
        long t = ArcadeFrame.now();
        long age = t - stateMs;
        Font font = mc.font;

        if (state == State.BANNER) {
            drawBanner(g, font, w, h, age);
            return;
        }

        // -------- viewfinder: corner brackets + square outline + REC --------
        int m = Math.max(10, Math.min(w, h) / 12);
        int len = Math.max(12, Math.min(w, h) / 8);
        int c = 0xE0FFFFFF;
        g.fill(m, m, m + len, m + 2, c);
        g.fill(m, m, m + 2, m + len, c);
        g.fill(w - m - len, m, w - m, m + 2, c);
        g.fill(w - m - 2, m, w - m, m + len, c);
        g.fill(m, h - m - 2, m + len, h - m, c);
        g.fill(m, h - m - len, m + 2, h - m, c);
        g.fill(w - m - len, h - m - 2, w - m, h - m, c);
        g.fill(w - m - 2, h - m - len, w - m, h - m, c);
        // Frame outline: the printed region (a square crop of the screen).
        int side = Math.round(Math.min(w, h) * 0.85f);
        g.outline((w - side) / 2, (h - side) / 2, side, side, 0x50FFFFFF);

        // Toggles every 500 ms.
        if ((t / 500) % 2 == 0) { // blinking REC
            ArcadeFrame.disc(g, m + 10, m + 14, 3.5f, 0xFFFF3030);
            g.text(font, "REC", m + 17, m + 10, 0xFFFF6060, true);
        }
        if (shots > 1) {
            // Capped so the label never shows past the total, e.g. "3/3" during the last flash.
            String s = tr("shot", Math.min(shots, shot + 1), shots);
            g.text(font, s, w - m - 6 - font.width(s), m + 10, 0xFFFFFFFF, true);
        }
        if (warned) {
            ArcadeFrame.scaledText(g, font, tr("stay_close"), w / 2f, m + 12, 1f, 0xFFFFB74D, true);
        }

        // -------- countdown --------
        if (state == State.COUNTDOWN) {
            int secs = 3;
            // left counts 3, 2, 1 over the three seconds, and the label hides at 0.
            int left = secs - (int) (age / 1000);
            float frac = (age % 1000) / 1000f;
            if (left > 0) {
                // Each digit shrinks from scale 5 to 3.5 and fades to 40% alpha within its second.
                float sc = 5f - 1.5f * frac; // shrinking pop
                int col = ArcadeFrame.withAlpha(0xFFFFFF, (int) (255 * (1f - 0.6f * frac)));
                ArcadeFrame.scaledText(g, font, String.valueOf(left), w / 2f, h / 2f - 4f * sc, sc, col, true);
            }
            if (left <= 1) {
                ArcadeFrame.scaledText(g, font, tr("smile"), w / 2f, h / 2f + 34f, 1.6f,
                        ArcadeFrame.rainbow(t, 0), true);
            }
            ArcadeFrame.scaledText(g, font, tr("hint.countdown"), w / 2f, h - m - 14, 0.8f, 0xC0FFFFFF, false);
            return;
        }

        // -------- flash + latest shot --------
        float f = Math.min(1f, age / 450f);
        if (!photos.isEmpty()) {
            int i = photos.size() - 1;
            int size = (int) Math.min(160f, Math.min(w, h) * 0.5f);
            int px = w / 2 - size / 2;
            // The print starts 20 px low and slides into place over 300 ms.
            int py = h / 2 - size / 2 + (int) ((1f - Math.min(1f, age / 300f)) * 20);
            g.fill(px - 4, py - 4, px + size + 4, py + size + 14, 0xFFF4F0E8); // print border
            PhotoTextures.draw(g, "shot" + i, photos.get(i), px, py, size);
            // A white "developing" overlay on the print fades out over 1100 ms.
            int dev = (int) (255 * Math.max(0f, 1f - age / 1100f));
            if (dev > 0) g.fill(px, py, px + size, py + size, ArcadeFrame.withAlpha(0xFFFFFF, dev));
        }
        int flash = (int) (255 * (1f - f));
        if (flash > 0) g.fill(0, 0, w, h, ArcadeFrame.withAlpha(0xFFFFFF, flash));
    }

    private static void drawBanner(GuiGraphicsExtractor g, Font font, int w, int h, long age) {
        // Slides in over the first 250 ms and out over the last 300 ms; negative values past
        // BANNER_MS are clamped below.
        float slide = Math.min(1f, age / 250f) * Math.min(1f, (BANNER_MS - age) / 300f);
        int thumbs = photos.size(), tw = 28;
        // Wide enough for both the text and the thumbnail row; three thumbs need 3*32+12 = 108.
        int bw = Math.max(font.width(banner) + 20, thumbs * (tw + 4) + 12);
        // With no thumbnails the banner is 22 high; with any, it grows to fit a 28 px row and the
        // hint line.
        int bh = 24 + (thumbs > 0 ? tw + 16 : -2);
        int x = w / 2 - bw / 2;
        // Slides from fully above the screen (y = -bh) down to y = 8.
        int y = (int) (-bh + (bh + 8) * Math.max(0f, slide));
        g.fill(x, y, x + bw, y + bh, 0xD0100818);
        g.outline(x, y, bw, bh, ArcadeFrame.withAlpha(bannerColor & 0xFFFFFF, 0xC0));
        g.centeredText(font, banner, w / 2, y + 7, bannerColor);
        if (thumbs > 0) {
            // The row is thumbs*32-4 wide, since there is no gap after the last one, and is
            // centred on w/2.
            int tx = w / 2 - (thumbs * (tw + 4) - 4) / 2;
            for (int i = 0; i < thumbs; i++)
                PhotoTextures.draw(g, "shot" + i, photos.get(i), tx + i * (tw + 4), y + 20, tw);
            g.centeredText(font, tr("check_inventory"), w / 2, y + 22 + tw + 2, 0xFF8A93A8);
        }
    }
}
