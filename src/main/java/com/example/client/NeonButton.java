/*
 * A button for the arcade screens that runs its Runnable on press and redraws itself each frame
 * from its active and hover state plus two timestamps. extractContents compares this frame's hot
 * state with wasHot to catch hover entry, playing a blip and restarting the pulse phase. onPress
 * records pressedAtMs, which drives a 200 ms white wash. The label shrinks to fit beside an
 * optional tag whose supplier is read every frame.
 */
package com.example.client;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/**
 * Generic neon-styled button for the arcade UIs: dark inset fill, colored edge
 * with a soft glow, an arcade leader (">") on hover, a white flash on press,
 * and a high-pitched hover blip. An optional {@link #tag} draws a small
 * right-aligned suffix.
 */
public class NeonButton extends AbstractButton {

    private final Runnable action;
    private final int accent;
    /**
     * The default empty supplier means no tag is drawn and no width is reserved for one.
     */
    private Supplier<String> tag = () -> "";
    private long hoverSinceMs;
    /**
     * A value of -1 means the button was never pressed, so no wash is drawn.
     */
    private long pressedAtMs = -1;
    /**
     * The hot state from the previous frame, used to detect when hover begins.
     */
    private boolean wasHot;

    public NeonButton(int x, int y, int w, int h, Component label, int accent, Runnable action) {
        super(x, y, w, h, label);
        this.accent = accent;
        this.action = action;
    }

    /**
     * Returns this so the call can chain. The supplier is queried every frame, so the tag can
     * change live.
     */
    public NeonButton tag(Supplier<String> tag) {
        this.tag = tag;
        return this;
    }

    @Override
    public void onPress(InputWithModifiers input) {
        pressedAtMs = ArcadeFrame.now();
        action.run();
    }

    @Override
    public void playDownSound(SoundManager soundManager) {
        // Replaces the default click with two layered sounds: a bit note at pitch 1.6 and a quiet
        // click.
        soundManager.play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_BIT.value(), 1.6f, 0.7f));
        soundManager.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.5f, 0.2f));
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        long now = ArcadeFrame.now();
        // Inactive buttons are never hot, so they get no blip, pulse or leader.
        boolean hot = active && isHoveredOrFocused();
        if (hot && !wasHot) {
            hoverSinceMs = now;
            Minecraft.getInstance().getSoundManager().play(
                    SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_HAT.value(), 1.9f, 0.15f));
        }
        wasHot = hot;

        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = getHeight();
        int col = active ? accent : 0xFF4A4A5A;
        // The pulse ranges 0..1 with a period of about 817 ms (2π·130) and starts at 0.5 when
        // hover begins.
        float pulse = hot ? 0.5F + 0.5F * (float) Math.sin((now - hoverSinceMs) / 130.0) : 0F;

        // Edge glow (three fading rings).
        if (active) {
            // The alpha runs 0x32..0x78 when hot, divided by the ring index. The outer ring (i =
            // 3) gets a third of it.
            int glow = hot ? (int) (0x32 + 0x46 * pulse) : 0x16;
            for (int i = 3; i >= 1; i--) {
                graphics.outline(x - i, y - i, w + 2 * i, h + 2 * i, ArcadeFrame.withAlpha(col, glow / i));
            }
        }
        // Dark inset body with a top highlight, brighter when hot.
        graphics.fillGradient(x, y, x + w, y + h, active ? 0xFF161624 : 0xFF0E0E12, 0xFF07070B);
        graphics.fill(x + 1, y + 1, x + w - 1, y + h - 1,
                ArcadeFrame.withAlpha(col, hot ? (int) (0x28 + 0x28 * pulse) : (active ? 0x12 : 0x06)));
        graphics.fill(x + 1, y + 1, x + w - 1, y + 2, ArcadeFrame.withAlpha(0xFFFFFF, hot ? 0x50 : 0x18));
        graphics.outline(x, y, w, h, ArcadeFrame.withAlpha(col, active ? 0xFF : 0x90));

        // Press pop: a brief white wash.
        long sincePress = now - pressedAtMs;
        // The wash alpha fades linearly from 0xA0 to 0 over 200 ms.
        if (pressedAtMs >= 0 && sincePress < 200) {
            graphics.fill(x, y, x + w, y + h,
                    ArcadeFrame.withAlpha(0xFFFFFF, (int) (0xA0 * (1F - sincePress / 200F))));
        }

        Font font = Minecraft.getInstance().font;
        String text = getMessage().getString();
        // Centers the 8-px font height in the button.
        int ty = y + (h - 8) / 2;
        int tx = x + 10;
        String tagText = tag.get();
        // The tag is drawn at 0.75 scale, plus 4 px of padding.
        float tagW = tagText.isEmpty() ? 0 : font.width(tagText) * 0.75F + 4;
        // 13 px covers the 10 px left inset and a 3 px right margin.
        float avail = w - 13 - tagW;
        int textW = font.width(text);
        // Long labels scale down to fit (vertically centered) instead of
        // clipping past the tag.
        float fit = textW > avail ? Math.max(0.5f, avail / Math.max(1, textW)) : 1f;

        if (hot) {
            // Arcade leader that bobs with the pulse.
            graphics.text(font, ">", x + 3 + (int) (pulse * 2), ty, col, true);
        }
        graphics.pose().pushMatrix();
        // When scaled, the glyph's 8*fit height is centered at h/2 instead of using ty.
        graphics.pose().translate(tx, fit < 1f ? y + h / 2f - 4f * fit : ty);
        graphics.pose().scale(fit, fit);
        if (hot) {
            ArcadeFrame.glowText(graphics, font, text, 0, 0, 0xFFFFFFFF, 0x40);
        } else {
            graphics.text(font, text, 0, 0,
                    active ? ArcadeFrame.lerpColor(col, 0xFFFFFFFF, 0.45F) : 0xFF6A6A7A, true);
        }
        graphics.pose().popMatrix();
        if (!tagText.isEmpty()) {
            graphics.pose().pushMatrix();
            // The tag is right-aligned 5 px from the edge and nudged 1.5 px down.
            graphics.pose().translate(x + w - 5 - font.width(tagText) * 0.75F, ty + 1.5F);
            graphics.pose().scale(0.75F, 0.75F);
            graphics.text(font, tagText, 0, 0, active ? ArcadeFrame.lerpColor(col, 0xFFFFFFFF, 0.25F) : 0xFF5A5A6A, true);
            graphics.pose().popMatrix();
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
