/*
 * Shows a centred panel with four volume sliders bound to ArcadeClientConfig fields, a
 * mute-all-machines toggle, an ESC-quits-sessions toggle and a Done button. Slider changes and the
 * mute toggle call ArcadeSoundSettings.recompute so levels change immediately. The config is saved
 * when the screen is removed. init sizes the rows from the screen height, and extractRenderState
 * draws the panel behind the widgets.
 */
package com.example.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/** The sound tuner GUI: per-category sliders, the mute-machines toggle, and the ESC-quits-sessions toggle. */
public class SoundTunerScreen extends Screen {
    private static final int PANEL_W = 230;
    private static final int ROW = 24;

    /**
     * Set in init and read when drawing the panel background.
     */
    private int x0, y0, panelH;
    /**
     * Kept so labels() can refresh their text after a toggle; this needs init to have run first.
     */
    private NeonButton mute, esc;

    public SoundTunerScreen() {
        super(Component.translatable("minigamesarcade.tuner.title"));
    }

    /**
     * Setter and Getter let each slider bind to one static config field through lambdas.
     */
    private interface Setter { void set(float v); }
    private interface Getter { float get(); }

    private final class Slider extends AbstractSliderButton {
        private final String key;
        private final Setter setter;

        Slider(int x, int y, int w, String key, Getter getter, Setter setter) {
            // The stored level is clamped into the slider's 0–1 range.
            super(x, y, w, 20, Component.empty(), Mth.clamp(getter.get(), 0f, 1f));
            this.key = key;
            this.setter = setter;
            // Called in the constructor so the label is correct before the first drag.
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            // For example, 0.347 shows as 35 %; anything that rounds to 0 shows the off text.
            int pct = (int) Math.round(value * 100);
            Component v = pct == 0
                ? Component.translatable("minigamesarcade.tuner.off")
                : Component.literal(pct + "%");
            setMessage(Component.translatable(key, v));
        }

        @Override
        protected void applyValue() {
            // For example, 0.347 × 20 = 6.94, which rounds to 7 and is stored as 0.35. Only the
            // stored config value is snapped, not the slider itself.
            float v = Math.round(value * 20) / 20f; // snap to 5% steps
            setter.set(v);
            ArcadeSoundSettings.recompute();
        }
    }

    @Override
    protected void init() {
        int roomy = 212; // height needed to give the ESC toggle its own row
        // The stacked layout is used only when the height is at least 220.
        boolean stacked = height >= roomy + 8;
        int rows = stacked ? 7 : 6; // six without the lone ESC row
        // Stacked layout uses 24-pixel rows. Otherwise, height 200 gives 148/6 = 24 and height 180
        // gives 21; anything smaller is clamped up to 21.
        int row = stacked ? ROW : Mth.clamp((height - 8 - 44) / rows, 21, ROW);
        // 34 for the title area plus the rows plus a 10-pixel bottom margin; stacked, this is 212.
        panelH = 34 + row * rows + 10;
        x0 = (width - PANEL_W) / 2;
        // Keeps the panel top at least 4 pixels from the screen edge.
        y0 = Math.max(4, (height - panelH) / 2);
        int x = x0 + 10;
        int w = PANEL_W - 20;
        int y = y0 + 30;
        addRenderableWidget(new Slider(x, y, w, "minigamesarcade.tuner.global", () -> ArcadeClientConfig.arcadeVolume, v -> ArcadeClientConfig.arcadeVolume = v)); y += row;
        addRenderableWidget(new Slider(x, y, w, "minigamesarcade.tuner.sfx", () -> ArcadeClientConfig.sfxVolume, v -> ArcadeClientConfig.sfxVolume = v)); y += row;
        addRenderableWidget(new Slider(x, y, w, "minigamesarcade.tuner.music", () -> ArcadeClientConfig.musicVolume, v -> ArcadeClientConfig.musicVolume = v)); y += row;
        addRenderableWidget(new Slider(x, y, w, "minigamesarcade.tuner.attract", () -> ArcadeClientConfig.attractVolume, v -> ArcadeClientConfig.attractVolume = v)); y += row;
        // With w = 210, each half is 102, leaving a 6-pixel gap.
        int half = (w - 6) / 2;
        mute = addRenderableWidget(new NeonButton(x, y, stacked ? w : half, 18, muteLabel(), 0xFFFF3EC8, () -> {
            ArcadeClientConfig.muteAllMachines = !ArcadeClientConfig.muteAllMachines;
            // Muting changes effective levels, so it recomputes; the ESC toggle only relabels.
            ArcadeSoundSettings.recompute();
            labels();
        }));
        // Only the stacked layout moves down a row, so otherwise the ESC toggle shares the mute
        // row.
        if (stacked) y += row;
        esc = addRenderableWidget(new NeonButton(stacked ? x : x + half + 6, y, stacked ? w : half, 18, escLabel(), 0xFF3EF0FF, () -> {
            ArcadeClientConfig.escQuitsSessions = !ArcadeClientConfig.escQuitsSessions;
            labels();
        }));
        y += row + 2;
        addRenderableWidget(new NeonButton(x + w / 4, y, w / 2, 18, Component.translatable("gui.done"), 0xFF39FF6A, this::onClose));
        // Syncs the toggle labels with the current config.
        labels();
    }

    private Component muteLabel() {
        return Component.translatable(ArcadeClientConfig.muteAllMachines
            ? "minigamesarcade.tuner.mute_on" : "minigamesarcade.tuner.mute_off");
    }

    private Component escLabel() {
        return Component.translatable(ArcadeClientConfig.escQuitsSessions
            ? "minigamesarcade.tuner.esc_on" : "minigamesarcade.tuner.esc_off");
    }

    private void labels() {
        mute.setMessage(muteLabel());
        esc.setMessage(escLabel());
    }

    @Override
    public void removed() {
        // Saving here persists the settings however the screen is closed.
        ArcadeClientConfig.save();
        ArcadeSoundSettings.recompute();
        super.removed();
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the tuner is open.
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        long now = ArcadeFrame.now();
        g.fillGradient(x0, y0, x0 + PANEL_W, y0 + panelH, 0xF01A1630, 0xF00A0812);
        // The frame colour swings between cyan and pink in a sine cycle of about 3.8 seconds.
        int frame = ArcadeFrame.lerpColor(0xFF3EF0FF, 0xFFFF3EC8, (float) (0.5 + 0.5 * Math.sin(now / 600.0)));
        g.outline(x0, y0, PANEL_W, panelH, frame);
        ArcadeFrame.neonTitle(g, font, title.getString(), width / 2.0f, y0 + 11, 1.0f, now);
        ArcadeFrame.scaledText(g, font, Component.translatable("minigamesarcade.tuner.subtitle").getString(),
            width / 2.0f, y0 + 20, 0.7f, 0xFF8A93A8, false);
        // Widgets are drawn after the panel so they appear on top.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }
}
