/*
 * Lets the player pick a ticket tier and request a spin of the wheel at pos, then follows the spin
 * through the client's copy of the wheel's block entity. spin() records the entity's spin start
 * and sends the request. follow(), run from every render pass, treats any change in that start as
 * the spin beginning, waits until the entity stops spinning, and then reads its result and tier.
 * The static label and color methods are shared with PrizeWheelRenderer, so the screen and the
 * world wheel show the segments alike.
 */
package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.PrizeWheel;
import com.example.block.entity.PrizeWheelBlockEntity;
import com.example.network.WheelNetworking;

import java.util.Locale;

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
import org.lwjgl.glfw.GLFW;

import org.jspecify.annotations.Nullable;

/**
 * The prize wheel: pick a ticket tier (a dearer tier multiplies the prizes), spin, and
 * watch the wheel land. The spin itself runs on the wheel's block entity, so the screen
 * only reads the client copy of it.
 */
public class PrizeWheelScreen extends Screen {
    /**
     * Panel size and wheel radius in GUI pixels.
     */
    private static final int W = 300, H = 200, R = 66;

    private final BlockPos pos;
    /**
     * Tiers up to and including freeTier cost nothing; a negative value makes every tier paid, and
     * the starting tier is clamped to 0.
     */
    private final int freeTier;
    private int tier;
    /** Waiting for a spin to start since sentMs; the wheel's spin start when the request went out. */
    private boolean pending, watching;
    private long sentMs, startSeen;
    /**
     * The last landing's segment (-1 when none) and tier, kept apart from tier so changing the
     * selection doesn't change the shown prize.
     */
    private int landed = -1, landedTier;
    private long landedMs;
    private String message = "";
    private long messageMs;
    private int left, top;
    private final NeonButton[] tierButtons = new NeonButton[PrizeWheel.tiers()];
    private NeonButton spinButton;

    public PrizeWheelScreen(BlockPos pos, int freeTier) {
        super(Component.translatable("minigamesarcade.game.prize_wheel"));
        this.pos = pos;
        this.freeTier = freeTier;
        this.tier = Math.max(0, freeTier);
    }

    private static String tr(String key, Object... args) {
        return Component.translatable("minigamesarcade.prize_wheel." + key, args).getString();
    }

    private boolean free(int t) {
        return t <= freeTier;
    }

    private static int cost(int t) {
        return ArcadeEconomy.WHEEL_COSTS[t];
    }

    private @Nullable PrizeWheelBlockEntity wheel() {
        // Null when there is no level or the block at pos isn't a prize wheel.
        return minecraft.level != null && minecraft.level.getBlockEntity(pos) instanceof PrizeWheelBlockEntity be
                ? be : null;
    }

    private boolean spinning(@Nullable PrizeWheelBlockEntity be) {
        // A missing wheel counts as not spinning.
        return be != null && be.spinning(minecraft.level.getGameTime());
    }

    @Override
    protected void init() {
        left = (width - W) / 2;
        top = (height - H) / 2;
        int rx = left + 170;
        for (int t = 0; t < tierButtons.length; t++) {
            int tt = t;
            tierButtons[t] = addRenderableWidget(new NeonButton(rx, top + 60 + t * 22, 118, 18,
                    Component.literal(tr("tier", t + 1)), 0xFF3EF0FF, () -> pick(tt))
                    .tag(() -> free(tt) ? Component.translatable("minigamesarcade.coin.free_tag").getString()
                            : String.valueOf(cost(tt))));
        }
        spinButton = addRenderableWidget(new NeonButton(rx, top + 60 + tierButtons.length * 22 + 6, 118, 22,
                Component.literal(tr("spin")), 0xFF39FF6A, this::spin));
    }

    private void pick(int t) {
        // floorMod wraps the selection, so stepping back from tier 0 lands on the last tier.
        tier = Math.floorMod(t, tierButtons.length);
        play(SoundEvents.NOTE_BLOCK_HAT.value(), 1.2f + tier * 0.2f, 0.4f);
    }

    private void spin() {
        PrizeWheelBlockEntity be = wheel();
        // Ignored while a request is out, when there is no wheel, or while the wheel is already
        // turning.
        if (pending || be == null || spinning(be)) return;
        // For a paid tier, the player's prize tickets are checked against the tier's cost before
        // anything is sent.
        if (!free(tier) && ClientArcadeState.prizes() < cost(tier)) {
            say(tr("need", cost(tier)));
            play(SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 0.8f);
            return;
        }
        pending = true;
        sentMs = ArcadeFrame.now();
        // Remembering the current spin start lets follow spot a new spin by any change to it.
        startSeen = be.spinStart();
        // Clears the previous landing so the status line moves on from it.
        landed = -1;
        play(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.4f, 0.5f);
        ClientPlayNetworking.send(new WheelNetworking.SpinPayload(pos, tier));
    }

    private void say(String text) {
        message = text;
        messageMs = ArcadeFrame.now();
    }

    private void play(SoundEvent sound, float pitch, float volume) {
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, volume));
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        if (key >= GLFW.GLFW_KEY_1 && key < GLFW.GLFW_KEY_1 + tierButtons.length) {
            pick(key - GLFW.GLFW_KEY_1);
            return true;
        }
        if (key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_RIGHT
                || key == GLFW.GLFW_KEY_DOWN) {
            pick(tier + (key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_UP ? -1 : 1));
            return true;
        }
        if (key == GLFW.GLFW_KEY_SPACE || key == GLFW.GLFW_KEY_ENTER) {
            spin();
            return true;
        }
        return super.keyPressed(event);
    }

    /** Follows the spin: it starts once the wheel's spin start moves, and lands when it stops turning. */
    private void follow(@Nullable PrizeWheelBlockEntity be, long now) {
        // A changed spin start means the spin began; no change after 3 s counts as a refusal.
        if (pending && be != null && be.spinStart() != startSeen) {
            pending = false;
            watching = true;
        } else if (pending && now - sentMs > 3000) {
            pending = false;
            say(tr("refused"));
            play(SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 0.8f);
        }
        // Watching ends when the wheel stops or its block entity disappears; only a result of 0 or
        // more is shown.
        if (watching && (be == null || !spinning(be))) {
            watching = false;
            if (be != null && be.result() >= 0) {
                landed = be.result();
                landedTier = be.tier();
                landedMs = now;
                boolean jackpot = PrizeWheel.segments().get(landed).kind() == ArcadeEconomy.WheelKind.JACKPOT;
                play(jackpot ? SoundEvents.UI_TOAST_CHALLENGE_COMPLETE : SoundEvents.PLAYER_LEVELUP, 1.2f, 0.6f);
            }
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        long now = ArcadeFrame.now();
        PrizeWheelBlockEntity be = wheel();
        follow(be, now);
        boolean turning = spinning(be);
        // Spinning is also blocked while the wheel is still turning from any spin.
        spinButton.active = !pending && !turning && be != null;

        g.fillGradient(left, top, left + W, top + H, 0xF0201030, 0xF00C0614);
        g.outline(left, top, W, H, ArcadeFrame.withAlpha(0xFF3EC8, 192));
        ArcadeFrame.neonTitle(g, font, title.getString(), left + W / 2f, top + 8, 1.3f, now);

        // Uses game time plus partialTick, as the block renderer does, so the screen and world
        // wheels agree.
        float angle = be == null ? 0 : be.angle(minecraft.level.getGameTime() + partialTick);
        drawWheel(g, left + 84, top + 112, angle, be == null ? 0 : now - be.lastPegMs, now);

        int rx = left + 170;
        ArcadeFrame.itemIcon(g, new ItemStack(ArcadeEconomy.prizeItem()), rx, top + 30, 16);
        ArcadeFrame.glowText(g, font, tr("tickets", ClientArcadeState.prizes()), rx + 20, top + 35, 0xFFFFD54F, 0x30);
        NeonButton sel = tierButtons[tier];
        g.outline(sel.getX() - 2, sel.getY() - 2, sel.getWidth() + 4, sel.getHeight() + 4, ArcadeFrame.rainbow(now, 0f));
        // Sums the chance of every jackpot segment at the selected tier and shows it with one
        // decimal.
        float chance = 0;
        for (int i = 0; i < PrizeWheel.SEGMENTS; i++) {
            if (PrizeWheel.segments().get(i).kind() == ArcadeEconomy.WheelKind.JACKPOT) {
                chance += PrizeWheel.chance(i, tier);
            }
        }
        fit(g, tr("chance", String.format("%.1f", chance)), rx + 59, top + H - 30, 0xFF8A93A8);

        String line = "";
        int color = 0xFFFFB74D;
        // The status line shows a landing for 6 s first, then the current spinner's name, then a
        // message for 3.5 s.
        if (landed >= 0 && now - landedMs < 6000) {
            line = label(landed, landedTier, true);
            color = ArcadeFrame.rainbow(now, 0f);
        } else if (turning) {
            line = tr("spinning", be.spinner());
            color = 0xFF3EF0FF;
        } else if (!message.isEmpty() && now - messageMs < 3500) {
            line = message;
        }
        fit(g, line, rx + 59, top + H - 16, color);
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    private void fit(GuiGraphicsExtractor g, String text, float cx, int y, int color) {
        // Shrinks text to at most 124 px wide, never enlarging it.
        float s = Math.min(1f, 124f / Math.max(1, font.width(text)));
        ArcadeFrame.scaledText(g, font, text, cx, y, s, color, true);
    }

    /** A segment's prize at a tier: its amount on the wheel, or the full name; the wheel's renderer uses it too. */
    static String label(int seg, int tier, boolean full) {
        ArcadeEconomy.WheelSegment s = PrizeWheel.segments().get(seg);
        // Scales the base amount by the tier's cost over the cheapest cost: with costs of 10 and
        // 30, an amount of 5 shows as 15. The product is taken before the integer division, and
        // cost(0) must not be zero.
        int amount = s.amount() * cost(tier) / cost(0);
        return switch (s.kind()) {
            // Tickets and tokens show just the number on the wheel and the translated phrase when
            // full.
            case TICKETS, TOKENS -> full ? tr("seg." + s.kind().name().toLowerCase(Locale.ROOT), amount)
                    : String.valueOf(amount);
            case PLUSH -> tr("seg.plush");
            case JACKPOT -> tr("seg.jackpot");
        };
    }

    /** A segment's colour; the wheel's renderer uses it too. */
    static int color(int seg, long now) {
        return switch (PrizeWheel.segments().get(seg).kind()) {
            // Ticket segments alternate two colours by index parity, and the jackpot cycles
            // through the rainbow.
            case TICKETS -> seg % 2 == 0 ? 0xFFE0407F : 0xFF2E8FD8;
            case TOKENS -> 0xFFE0A526;
            case PLUSH -> 0xFF39B060;
            case JACKPOT -> ArcadeFrame.rainbow(now, 0f);
        };
    }

    /** The wheel at {@code angle} degrees under a fixed pointer at the top; sincePeg ms since the last peg click. */
    private void drawWheel(GuiGraphicsExtractor g, int cx, int cy, float angle, long sincePeg, long now) {
        ArcadeFrame.disc(g, cx, cy, R + 5, 0xFF6A4A10);
        ArcadeFrame.disc(g, cx, cy, R + 2, 0xFF1A1026);
        // Half-width per pixel of radius for one segment's wedge.
        float half = (float) Math.tan(Math.toRadians(PrizeWheel.SEG_DEG / 2));
        var pose = g.pose();
        for (int i = 0; i < PrizeWheel.SEGMENTS; i++) {
            int color = color(i, now);
            // The landed segment turns half white during every other 250 ms for 3 s after landing.
            if (i == landed && (now - landedMs) / 250 % 2 == 0 && now - landedMs < 3000) {
                color = ArcadeFrame.lerpColor(color, 0xFFFFFFFF, 0.5f);
            }
            pose.pushMatrix();
            pose.translate(cx, cy);
            // Puts segment i's middle (i + 0.5) segments clockwise from the top, turned further by
            // the wheel's angle.
            pose.rotate((float) Math.toRadians(angle + (i + 0.5f) * PrizeWheel.SEG_DEG));
            // Builds the wedge from 2 px strips whose half-width grows with distance from the
            // centre, forming a triangle out to R.
            for (int k = 0; k < R; k += 2) {
                float hw = (k + 2) * half;
                g.fill(Math.round(-hw), -k - 2, Math.round(hw), -k, color);
            }
            // Labels use the selected tier, so the amounts change as the player picks tiers.
            String text = label(i, tier, false);
            float sc = Math.min(0.8f, 17f / Math.max(1, font.width(text)));
            ArcadeFrame.scaledText(g, font, text, 0, -R * 0.78f, sc, 0xFFFFFFFF, true);
            pose.popMatrix();
        }
        for (int i = 0; i < PrizeWheel.SEGMENTS; i++) {
            // Lamps sit on segment boundaries at radius R + 2; minus 90 degrees puts i = 0 at the
            // top when the angle is 0, and the lit lamps swap every 200 ms.
            double a = Math.toRadians(angle + i * PrizeWheel.SEG_DEG - 90);
            boolean lit = (i + now / 200) % 2 == 0;
            ArcadeFrame.disc(g, cx + (float) Math.cos(a) * (R + 2), cy + (float) Math.sin(a) * (R + 2), 1.8f,
                    lit ? 0xFFFFF3B0 : 0xFFB08A30);
        }
        ArcadeFrame.disc(g, cx, cy, 11, 0xFFB8860B);
        ArcadeFrame.disc(g, cx, cy, 8, 0xFFFFD54F);
        // The pointer, knocked aside briefly by each peg.
        int kick = sincePeg < 80 ? 2 : 0;
        // Nine rows, each 2 px narrower than the last, form a downward triangle whose tip reaches
        // the wheel's edge; a kick shifts it 2 px right.
        for (int k = 0; k < 9; k++) {
            g.fill(cx - (9 - k) + kick, cy - R - 9 + k, cx + (9 - k) + kick, cy - R - 8 + k, 0xFFFF3E3E);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
