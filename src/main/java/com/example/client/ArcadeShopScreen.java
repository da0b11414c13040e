/*
 * Provides the common frame for shop screens: subclasses supply the layout size, the stage
 * contents and the control panel, while this class centers the stage and draws the cabinet,
 * effects and status line around them. init calls layout first, so sw and sh must be set there
 * before the stage is centered. status, shake, burst, confetti and queueChime only record state or
 * queue work. All of it is played out in extractRenderState, which fires due chimes, applies the
 * shake, draws contents clipped to the stage, and then ages and draws sparks.
 */
package com.example.client;

import com.example.network.ShopNetworking;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

/**
 * Shared chrome for the shop screens: cabinet frame, intro animation, status
 * line, particle sparks, screen shake and retro chimes. Subclasses lay out
 * their own content and draw it.
 */
public abstract class ArcadeShopScreen extends Screen {
    protected static final int PANEL_H = 28;

    protected final BlockPos pos;
    /**
     * Shared by the spark directions, the confetti positions and the per-frame shake jitter.
     */
    protected final Random random = new Random();

    protected int x0;
    protected int y0;
    protected int sw;
    protected int sh;

    private final long openedMs = ArcadeFrame.now();
    private String status = "";
    private int statusColor = 0xFFE6ECFF;
    /**
     * -1 means no status has been set yet; otherwise it is the time the current message started
     * its 2600 ms display.
     */
    private long statusMs = -1;
    private long shakeUntilMs = -1;

    /**
     * Position in pixels, velocity in pixels per millisecond, birth time and lifetime in
     * milliseconds.
     */
    private record Spark(float x, float y, float vx, float vy, long born, long life, int color) {}
    private final List<Spark> sparks = new ArrayList<>();
    /**
     * Each entry is {due time in ms, kind, pitch stored as float bits}.
     */
    private final List<long[]> pendingSounds = new ArrayList<>();

    protected ArcadeShopScreen(Component title, BlockPos pos) {
        super(title);
        this.pos = pos;
    }

    /** Sets sw/sh from the screen size. */
    protected abstract void layout(int screenWidth, int screenHeight);

    /** Draw the room contents inside the cabinet (scissored to its bounds). */
    protected abstract void drawContents(GuiGraphicsExtractor g, long now, int mouseX, int mouseY);

    /** Per-machine control panel below the stage. */
    protected abstract void drawPanel(GuiGraphicsExtractor g, long now, int pTop);

    /** Handles a shop result from the server. */
    public abstract void onResult(ShopNetworking.ShopResultPayload result);

    @Override
    protected void init() {
        layout(width, height);
        int totalH = PANEL_H + sh + PANEL_H + 6;
        // Centers horizontally with no bezel offset. With width 400 and sw 220, x0 = 90.
        x0 = width / 2 - sw / 2;
        y0 = Math.max(4, height / 2 - totalH / 2) + 22 + 6;
    }

    protected void status(String text, int color) {
        this.status = text;
        this.statusColor = color;
        statusMs = ArcadeFrame.now();
    }

    protected void shake() {
        shakeUntilMs = ArcadeFrame.now() + 180;
    }

    protected void burst(float x, float y, int count, int color, float speed) {
        long now = ArcadeFrame.now();
        for (int i = 0; i < count; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            // Speeds range from 0.4 to 1.4 times speed, with an upward bias of 0.6 × speed. With
            // speed 0.1, the bias alone lifts a spark 30 px over 500 ms, before gravity pulls it
            // back.
            float s = speed * (0.4f + random.nextFloat());
            sparks.add(new Spark(x, y, (float) Math.cos(angle) * s, (float) Math.sin(angle) * s - speed * 0.6f,
                now, 450 + random.nextInt(350), color));
        }
    }

    protected void confetti(int count) {
        for (int i = 0; i < count; i++) {
            float x = x0 + random.nextFloat() * sw;
            // One slow spark per piece, placed at a random x across the stage near its top edge,
            // with a random hue.
            burst(x, y0 + 4, 1, ArcadeFrame.hsv(random.nextFloat(), 0.8f, 1f), 0.08f);
        }
    }

    protected void ui(SoundEvent sound, float pitch, float volume) {
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, volume));
    }

    /** Queue a retro chime (kind 0 = bit blips, else bell) after a delay. */
    protected void queueChime(long delayMs, int kind, float pitch) {
        // Only queued here; the sound plays on the first rendered frame at or after the due time.
        pendingSounds.add(new long[]{ArcadeFrame.now() + delayMs, kind, Float.floatToIntBits(pitch)});
    }

    protected void buzz() {
        ui(SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 0.8f);
        ui(SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.5f, 0.5f);
        // Two low notes plus a 180 ms screen shake signal a failed action.
        shake();
    }

    /** Small item chip with float animation: [item] [text]. */
    protected void chip(GuiGraphicsExtractor g, int x, int y, int w, ItemStack icon,
                        String text, int color, long now) {
        Font font = this.font;
        g.fillGradient(x, y, x + w, y + 20, 0xF0141428, 0xF0080810);
        g.outline(x, y, w, 20, ArcadeFrame.withAlpha(color, 192));
        // Using x as a phase offset makes chips at different positions bob out of step, by up to 1
        // px.
        float bob = (float) Math.sin(now / 300.0 + x) * 1f;
        ArcadeFrame.itemIcon(g, icon, x + 3, y + 2 + bob, 16f);
        ArcadeFrame.glowText(g, font, text, x + 22, y + 6, color, 64);
    }

    @Override
    public void tick() {
        super.tick();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        long now = ArcadeFrame.now();
        // Due chimes.
        Iterator<long[]> it = pendingSounds.iterator();
        // Chimes are checked every frame rather than every tick, for finer timing. Played entries
        // are removed so each one sounds only once.
        while (it.hasNext()) {
            long[] s = it.next();
            if (now >= s[0]) {
                float pitch = Float.intBitsToFloat((int) s[2]);
                ui(s[1] == 0 ? SoundEvents.NOTE_BLOCK_BIT.value()
                    : SoundEvents.NOTE_BLOCK_BELL.value(), pitch, 0.6f);
                it.remove();
            }
        }

        boolean shaking = now < shakeUntilMs;
        var pose = g.pose();
        pose.pushMatrix();
        if (shaking) {
            // Jitters the whole frame by up to ±1.5 px horizontally and ±1 px vertically,
            // re-randomized each frame. Everything up to popMatrix moves with it, including the
            // panel.
            pose.translate((random.nextFloat() - 0.5f) * 3f, (random.nextFloat() - 0.5f) * 2f);
        }

        int x1 = x0 + sw;
        int y1 = y0 + sh;
        ArcadeFrame.drawCabinet(g, font, x0, y0, x1, y1, title.getString(), PANEL_H);

        // Power-on sweep.
        long sinceOpen = now - openedMs;
        if (sinceOpen < 260) {
            float p = sinceOpen / 260f;
            int bandH = (int) (sh * p);
            g.fill(x0, y0 + sh / 2 - bandH / 2, x1, y0 + sh / 2 + bandH / 2,
                ArcadeFrame.withAlpha(0xFFFFFF, (int) (96 * (1 - p))));
        }
        for (int gx = x0 + 10; gx < x1; gx += 10) g.fill(gx, y0, gx + 1, y1, 0x083EF0FF);
        for (int gy = y0 + 10; gy < y1; gy += 10) g.fill(x0, gy, x1, gy + 1, 0x083EF0FF);

        // Contents (clipped to the screen).
        g.enableScissor(x0, y0, x1, y1);
        drawContents(g, now, mouseX, mouseY);
        g.disableScissor();

        super.extractRenderState(g, mouseX, mouseY, partialTick);

        // Status line, popping in and fading out.
        if (statusMs >= 0 && now - statusMs < 2600) {
            float p = (now - statusMs) / 2600f;
            // The text grows from 0.6 to 1.0 scale over the first 120 ms. Alpha stays full until
            // the last quarter, then fades linearly; at 2275 ms, p = 0.875 gives alpha 127.
            float pop = Math.min(1f, (now - statusMs) / 120f);
            int alpha = (int) (255 * Math.min(1f, (1 - p) * 4f));
            ArcadeFrame.scaledText(g, font, status, x0 + sw / 2f, y1 - 12, 0.6f + 0.4f * pop,
                ArcadeFrame.withAlpha(statusColor, alpha), true);
        }

        // Particle sparks.
        Iterator<Spark> it2 = sparks.iterator();
        while (it2.hasNext()) {
            Spark s = it2.next();
            long age = now - s.born();
            // Expired sparks are removed while iterating, so the list only holds live ones.
            if (age > s.life()) {
                it2.remove();
                continue;
            }
            float t = age;
            float px = s.x() + s.vx() * t;
            // Gravity adds 0.00018·t² px, which is 45 px after 500 ms. Sparks are drawn outside
            // the scissor, so they can fly past the stage edges.
            float py = s.y() + s.vy() * t + 0.00018f * t * t;
            int alpha = (int) (255 * (1 - (float) age / s.life()));
            g.fill((int) px, (int) py, (int) px + 2, (int) py + 2, ArcadeFrame.withAlpha(s.color(), alpha));
        }

        ArcadeFrame.drawCrt(g, x0, y0, x1, y1);

        // The panel starts 6 px below the stage.
        drawPanel(g, now, y1 + 6);

        pose.popMatrix();
    }

    @Override
    public void onClose() {
        // Plays the same closing blip as the menu screen before closing.
        ui(SoundEvents.NOTE_BLOCK_BIT.value(), 0.8f, 0.4f);
        super.onClose();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean isInGameUi() {
        return true;
    }
}
