/*
 * Edits a neon sign at a block position. The screen has two 16-character EditBoxes seeded with the
 * sign's lines, one NeonButton swatch per palette index that sets color, and Done/Cancel. Done, or
 * Enter away from the first line, sends an UpdateSignPayload with sanitized text and the color
 * index, then closes; Cancel just closes. Rendering draws a live preview from the current box
 * contents and color, then outlines the selected swatch using the same geometry as init.
 */
package com.example.client;

import com.example.block.NeonPalette;
import com.example.network.DecorNetworking;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * Editor for a neon sign: two message lines plus a color swatch row (the
 * last swatch is rainbow). Done sends the whole state to the server.
 */
public class NeonSignEditScreen extends Screen {

    private static final int W = 220;
    private static final int H = 150;

    private final BlockPos pos;
    /**
     * Kept so a repeated init can reseed the boxes, and for the preview before the boxes exist.
     */
    private final String initial1;
    private final String initial2;
    /**
     * A palette index in 0..COUNT-1; indices from RAINBOW upward render as rainbow.
     */
    private int color;
    private EditBox line1;
    private EditBox line2;
    private int x0;
    private int y0;

    public NeonSignEditScreen(BlockPos pos, String line1, String line2, int color) {
        super(Component.translatable("minigamesarcade.neon_sign.title"));
        this.pos = pos;
        this.initial1 = line1;
        this.initial2 = line2;
        // floorMod maps any int into range, negatives included; -1 becomes COUNT-1.
        this.color = Math.floorMod(color, NeonPalette.COUNT);
    }

    @Override
    protected void init() {
        x0 = width / 2 - W / 2;
        y0 = height / 2 - H / 2 + 10;

        line1 = new EditBox(font, x0 + 20, y0 + 52, W - 40, 14, Component.translatable("minigamesarcade.neon_sign.line1"));
        line1.setMaxLength(16);
        line1.setValue(initial1);
        line2 = new EditBox(font, x0 + 20, y0 + 70, W - 40, 14, Component.translatable("minigamesarcade.neon_sign.line2"));
        line2.setMaxLength(16);
        line2.setValue(initial2);
        addRenderableWidget(line1);
        addRenderableWidget(line2);
        setInitialFocus(line1);

        // Color swatches.
        int sw = 20;
        int gap = 3;
        // The swatch row width; the row is centered on the panel.
        int total = NeonPalette.COUNT * sw + (NeonPalette.COUNT - 1) * gap;
        int sx = x0 + W / 2 - total / 2;
        for (int i = 0; i < NeonPalette.COUNT; i++) {
            int idx = i;
            // Swatches past COLORS get a white accent and a star label as the rainbow choice.
            int accent = i < NeonPalette.COLORS.length ? NeonPalette.COLORS[i] : 0xFFFFFFFF;
            String label = i < NeonPalette.COLORS.length ? "" : "★";
            addRenderableWidget(new NeonButton(sx + i * (sw + gap), y0 + 92, sw, 14,
                    Component.literal(label), accent, () -> color = idx));
        }

        // Done / Cancel.
        addRenderableWidget(new NeonButton(x0 + W / 2 - 84, y0 + 114, 80, 16,
                Component.translatable("minigamesarcade.neon_sign.done"), 0xFF39FF6A, this::done));
        addRenderableWidget(new NeonButton(x0 + W / 2 + 4, y0 + 114, 80, 16,
                Component.translatable("minigamesarcade.neon_sign.cancel"), 0xFFFF5252, this::onClose));
    }

    private void done() {
        // Sanitizing happens only on send; the preview shows the raw text.
        ClientPlayNetworking.send(new DecorNetworking.UpdateSignPayload(pos,
                NeonPalette.sanitize(line1.getValue()),
                NeonPalette.sanitize(line2.getValue()),
                color));
        onClose();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            // Enter advances line 1 → line 2, commits otherwise.
            if (getFocused() == line1) {
                setFocused(line2);
                return true;
            }
            done();
            return true;
        }
        // Other keys fall through for text editing and Escape.
        return super.keyPressed(event);
    }

    private int previewColor(int index) {
        // Rainbow is a time-based hue, offset 0.15 per line so the two lines differ.
        if (color >= NeonPalette.RAINBOW) {
            return ArcadeFrame.rainbow(ArcadeFrame.now(), index * 0.15F);
        }
        return NeonPalette.COLORS[color];
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        ArcadeFrame.drawCabinet(graphics, font, x0, y0, x0 + W, y0 + H - 10,
                title.getString(), 0);

        // Live preview strip — the sign itself, drawn flat.
        int px = x0 + 20;
        int py = y0 + 6;
        graphics.fill(px, py, px + W - 40, py + 40, 0xFF0A0614);
        graphics.outline(px, py, W - 40, 40, ArcadeFrame.withAlpha(previewColor(0), 0x80));
        // Falls back to the initial lines while the boxes are still null.
        String l1 = line1 == null ? initial1 : line1.getValue();
        String l2 = line2 == null ? initial2 : line2.getValue();
        ArcadeFrame.scaledText(graphics, font, l1, px + (W - 40) / 2f, py + 7, 1.2f, previewColor(0), true);
        ArcadeFrame.scaledText(graphics, font, l2, px + (W - 40) / 2f, py + 22, 1.2f, previewColor(1), true);

        // Widgets draw after the preview, and the ring draws after the widgets so it sits on top.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        // Selected swatch ring.
        int sw = 20;
        int gap = 3;
        int total = NeonPalette.COUNT * sw + (NeonPalette.COUNT - 1) * gap;
        // Same geometry as init, so the ring lands on the selected swatch with a 2 px margin
        // around its 20x14 size.
        int sx = x0 + W / 2 - total / 2 + color * (sw + gap);
        graphics.outline(sx - 2, y0 + 90, sw + 4, 18, 0xFFFFFFFF);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }
}
