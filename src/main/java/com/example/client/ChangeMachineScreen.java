/*
 * A change-machine screen where the player trades emeralds for the arcade's play tokens and
 * watches the exchange play out. The buttons built in init send a ChangePayload through request,
 * capped at the emeralds the client holds. The server's ShopResultPayload comes back through
 * onResult, which queues falling tokens and chimes, or buzzes and shows a status line. refresh
 * re-checks the buttons on every tick and after each result. drawContents reads the shared falling
 * list and the emeraldInMs timestamp to animate the chute, dropping each token once it has landed.
 */
package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.network.ShopNetworking;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * A one-way change machine: emeralds go in, tokens come out.
 */
public class ChangeMachineScreen extends ArcadeShopScreen {
    private final List<NeonButton> buttons = new ArrayList<>();
    /**
     * Emeralds sent per button. The last entry, 16, backs the button labeled "all"; request caps
     * it at the held count, so with 10 emeralds it sends 10.
     */
    private final int[] amounts = {1, 4, 16};
    private ItemStack emerald;
    private ItemStack token;
    /**
     * Starting at -1 lets the first click always pass the 150 ms spacing check in request.
     */
    private long lastRequestMs = -1;
    /** Tokens in flight down the chute: {spawn ms, lateral offset}. */
    private final List<float[]> falling = new ArrayList<>();
    /**
     * Start of the emerald slide animation; -1 hides it, and drawContents draws it only for 300 ms
     * after a request.
     */
    private long emeraldInMs = -1;

    public ChangeMachineScreen(BlockPos pos) {
        super(Component.translatable("minigamesarcade.change.title"), pos);
    }

    @Override
    protected void layout(int w, int h) {
        // The panel size is fixed; w and h are not used.
        sw = 200;
        sh = 124;
    }

    @Override
    protected void init() {
        super.init();
        emerald = new ItemStack(Items.EMERALD);
        token = new ItemStack(ArcadeEconomy.playItem());

        buttons.clear();
        int bw = 60;
        int gap = 5;
        // Centers three 60-wide buttons with two 5-pixel gaps: the row is 190 wide, so it starts
        // 95 left of the panel center.
        int bx = x0 + sw / 2 - (bw * 3 + gap * 2) / 2;
        int by = y0 + sh - 38;
        for (int i = 0; i < amounts.length; i++) {
            int n = amounts[i];
            Component label = i == amounts.length - 1
                    ? Component.translatable("minigamesarcade.change.all")
                    : Component.translatable("minigamesarcade.change.n", n);
            // The lambda captures this iteration's n, so each button sends its own amount.
            NeonButton b = addRenderableWidget(new NeonButton(
                    bx + i * (bw + gap), by, bw, 16, label,
                    i == 0 ? 0xFF39FF6A : i == 1 ? 0xFF3EF0FF : 0xFFFF3EC8,
                    () -> request(n)));
            buttons.add(b);
        }
        refresh();
    }

    private int emeralds() {
        return ClientArcadeState.count(Items.EMERALD);
    }

    private void refresh() {
        int have = emeralds();
        for (int i = 0; i < buttons.size(); i++) {
            // The last button needs only one emerald, the others their full amount; with 3
            // emeralds, only the "1" button and the last one are active.
            buttons.get(i).active = i == buttons.size() - 1 ? have > 0 : have >= amounts[i];
        }
    }

    private void request(int emeralds) {
        long now = ArcadeFrame.now();
        // A click within 150 ms of the last sent request is dropped. lastRequestMs is set only
        // after the emerald check, so a buzz does not start the cooldown.
        if (now - lastRequestMs < 150) return;
        // Ask for no more than we hold, up to what was asked for.
        int have = emeralds();
        if (have <= 0) {
            buzz();
            return;
        }
        lastRequestMs = now;
        emeraldInMs = now;
        ClientPlayNetworking.send(new ShopNetworking.ChangePayload(pos, Math.min(emeralds, have)));
    }

    @Override
    public void onResult(ShopNetworking.ShopResultPayload payload) {
        long now = ArcadeFrame.now();
        if (payload.result() == ShopNetworking.RESULT_OK) {
            int tokens = payload.amount();
            // At most 24 tokens are animated.
            int shown = Math.min(tokens, 24);
            for (int i = 0; i < shown; i++) {
                // Each token starts 70 ms after the one before, with a lateral offset in [-0.5,
                // 0.5). Its chime is queued with the same stagger plus 260 ms.
                falling.add(new float[]{now + i * 70L, (random.nextFloat() - 0.5f)});
                queueChime(i * 70L + 260, 0, 1.6f + random.nextFloat() * 0.4f);
            }
            ui(SoundEvents.AMETHYST_BLOCK_CHIME, 1.6f, 0.6f);
            status(Component.translatable("minigamesarcade.change.got", tokens).getString(), 0xFF39FF6A);
        } else if (payload.result() == ShopNetworking.RESULT_NO_FUNDS) {
            buzz();
            status(Component.translatable("minigamesarcade.change.no_emeralds").getString(), 0xFFFFB74D);
        } else if (payload.result() == ShopNetworking.RESULT_INVALID) {
            buzz();
            status(Component.translatable("minigamesarcade.shop.invalid").getString(), 0xFFFF5252);
        }
        // Button states are checked again against the current emerald count.
        refresh();
    }

    @Override
    public void tick() {
        super.tick();
        refresh();
    }

    @Override
    protected void drawContents(GuiGraphicsExtractor g, long now, int mouseX, int mouseY) {
        int cx = x0 + sw / 2;

        // The rate, as a picture: 1 [emerald] = 4 [token].
        ArcadeFrame.glowTextCentered(g, font, Component.translatable("minigamesarcade.change.rate").getString(),
                cx, y0 + 6, 0xFF3EF0FF, 64);

        int rowY = y0 + 22;
        // Moves up to 1.5 pixels with a period of about 1.63 s (2π × 260 ms). The token uses -bob,
        // so it moves opposite to the emerald.
        float bob = (float) Math.sin(now / 260.0) * 1.5f;
        String one = "1";
        String eq = "=";
        String four = String.valueOf(4);
        // Width of the rate row: each icon step adds 2 plus 18 pixels, and the "=" is followed by
        // 8.
        int total = font.width(one) + 20 + font.width(eq) + 8 + font.width(four) + 20;
        int x = cx - total / 2;
        g.text(font, one, x, rowY + 5, 0xFFE6ECFF, true);
        x += font.width(one) + 2;
        ArcadeFrame.itemIcon(g, emerald, x, rowY + bob, 16);
        x += 18;
        g.text(font, eq, x + 2, rowY + 5, 0xFFFFD54F, true);
        x += font.width(eq) + 8;
        g.text(font, four, x, rowY + 5, 0xFFE6ECFF, true);
        x += font.width(four) + 2;
        ArcadeFrame.itemIcon(g, token, x, rowY - bob, 16);

        // The chute and the tray below it.
        int chuteX = cx - 10;
        int chuteTop = y0 + 44;
        int trayY = y0 + sh - 46;
        g.fill(chuteX, chuteTop, chuteX + 20, trayY, 0xFF0C0C18);
        g.outline(chuteX - 1, chuteTop - 1, 22, trayY - chuteTop + 2,
                ArcadeFrame.withAlpha(0xFF3EF0FF, 96));
        g.fill(cx - 40, trayY, cx + 40, trayY + 4, 0xFF2A2A40);
        g.fill(cx - 40, trayY, cx + 40, trayY + 1, ArcadeFrame.withAlpha(0xFFFFD54F, 128));

        // The emerald sliding in, so you see what you gave.
        if (emeraldInMs >= 0 && now - emeraldInMs < 300) {
            // p goes from 0 to 1 over 300 ms, sliding the emerald from x0 + 14 to chuteX - 16.
            float p = (now - emeraldInMs) / 300f;
            ArcadeFrame.itemIcon(g, emerald, x0 + 14 + p * (chuteX - x0 - 30), chuteTop - 2, 14);
        }

        // Tokens falling down the chute; each is dropped from the list after 900 ms.
        Iterator<float[]> it = falling.iterator();
        while (it.hasNext()) {
            float[] f = it.next();
            long age = now - (long) f[0];
            // A token whose staggered start is still ahead is skipped, not removed.
            if (age < 0) continue;
            if (age > 900) {
                it.remove();
                // A small puff at the tray.
                burst(cx + f[1] * 30, trayY - 2, 3, 0xFFFFD54F, 0.05f);
                continue;
            }
            float p = Math.min(1f, age / 320f);
            // Quadratic ease, so the fall speeds up and reaches trayY - 10 at 320 ms; at 160 ms, p
            // = 0.5 and the token has covered a quarter of the drop.
            float y = chuteTop + (trayY - chuteTop - 10) * p * p;
            // After landing, the token slides sideways by its offset.
            float xx = chuteX + 2 + (p >= 1f ? f[1] * 30 * Math.min(1f, (age - 320) / 200f) : 0);
            // The slide takes 200 ms; a token with offset 0.5 comes to rest 15 pixels right of
            // chuteX + 2 until it is removed at 900 ms.
            ArcadeFrame.itemIcon(g, token, xx, y, 12);
        }

        // Blinking one-way notice.
        boolean blink = (now / 600) % 2 == 0;
        // The push and pop keep the 0.6 scale and the translation from reaching later drawing.
        g.pose().pushMatrix();
        g.pose().translate(x0 + 4, y0 + sh - 18);
        g.pose().scale(0.6f, 0.6f);
        g.text(font, Component.translatable("minigamesarcade.change.one_way").getString(),
                0, 0, blink ? 0xFF8A93A8 : 0xFF5A6070, true);
        g.pose().popMatrix();
    }

    @Override
    protected void drawPanel(GuiGraphicsExtractor g, long now, int panelTop) {
        // Emerald and token counts.
        int emeralds = emeralds();
        int tokens = ClientArcadeState.count(ArcadeEconomy.playItem());
        // The emerald chip turns amber at zero, when no exchange is possible.
        chip(g, x0, panelTop + 2, 70, emerald, "x " + emeralds, emeralds > 0 ? 0xFF2EE87A : 0xFFFFB74D, now);
        chip(g, x0 + sw - 70, panelTop + 2, 70, token, "x " + tokens, 0xFFFFD54F, now);

        String hint = Component.translatable("minigamesarcade.menu.esc").getString();
        ArcadeFrame.scaledText(g, font, hint, x0 + sw / 2f, panelTop + 9, 0.75f, 0xFF8A93A8, false);
    }
}
