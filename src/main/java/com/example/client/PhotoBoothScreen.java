/*
 * Shows the photo booth menu: the player picks a frame style and a single shot or a 4-shot strip,
 * then asks the server to start a session. The screen is laid out on a fixed W by H virtual canvas
 * scaled by uiScale, so each mouse event is divided by uiScale before the widgets see it, and
 * rendering pushes the same scale. Sending a StartPayload moves the state from MENU to WAITING;
 * onBegin then takes the server's reply and either closes the screen and starts PhotoSession, or
 * returns to MENU with an error. updateButtons follows every change of style, strip or state so
 * labels, visibility and the shoot button's active flag match.
 */
package com.example.client;

import com.example.arcade.PhotoFrames;
import com.example.network.PhotoNetworking;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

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

/** The photo booth's menu: a framed preview in the chosen style, the
 *  style picker, single shot or strip, and the shoot button. Shots cost
 *  tokens unless free play is on, which the price tags show. */
public class PhotoBoothScreen extends Screen {

    /**
     * The booth block, sent with the start request and passed on to the session.
     */
    private final BlockPos pos;

    /**
     * Virtual canvas size; every layout coordinate below is in these units before scaling.
     */
    private static final int W = 300, H = 196;
    /** Date stamp handed to the frame styles. */
    private static final DateTimeFormatter STAMP =
            DateTimeFormatter.ofPattern("dd.MM.yy", Locale.ROOT);

    /**
     * WAITING means a start request was sent and its reply has not arrived; all buttons are
     * hidden.
     */
    private enum State {MENU, WAITING}
    private State state = State.MENU;

    /**
     * Index into PhotoFrames styles, kept in range by cycleStyle.
     */
    private int style;
    private boolean strip;            // false: single, true: strip of 4
    /**
     * Formatted once, when the screen is built.
     */
    private final String date = LocalDate.now().format(STAMP);
    private byte[] sample;            // generated once, so the preview stays calm
    /**
     * sampleFramed caches the framed preview and sampleStyle records its style; -1 forces the
     * first build.
     */
    private byte[] sampleFramed;
    private int sampleStyle = -1;
    private String message = "";
    private int messageColor = 0xFFE6ECFF;
    /**
     * When message was set; the footer shows it for 3 seconds.
     */
    private long messageMs;

    private float uiScale = 1f;
    /**
     * Panel origin in canvas units, centred by init.
     */
    private int left, top;

    private NeonButton styleButton, singleButton, stripButton, shootButton;

    public PhotoBoothScreen(BlockPos pos) {
        super(Component.translatable("block.minigamesarcade.photo_booth"));
        this.pos = pos;
    }

    private static String tr(String key, Object... args) {
        return Component.translatable("minigamesarcade.photo." + key, args).getString();
    }

    private int cost() { return strip ? 3 : 1; }
    /**
     * Free play allows a shot whatever the wallet holds.
     */
    private boolean canPay() { return ClientArcadeState.freePlay() || ClientArcadeState.wallet() >= cost(); }
    private boolean free() { return ClientArcadeState.freePlay(); }
    private String styleName() { return tr("style." + PhotoFrames.styleKey(style)); }

    @Override protected void init() {
        // The panel is fitted with a 4 px margin per side and the scale clamped to [0.3, 1], so it
        // only ever shrinks: a 250 by 300 screen gives min(242/300, 292/196) ≈ 0.807.
        uiScale = Math.max(0.3f, Math.min(1f, Math.min((width - 8f) / W, (height - 8f) / H)));
        // Screen size in canvas units, used for centring.
        int vw = Math.round(width / uiScale), vh = Math.round(height / uiScale);
        left = (vw - W) / 2;
        top = (vh - H) / 2;
        int px = left + 12, py = top + 34;
        int rx = left + 150;
        // The label starts empty; updateButtons fills in the style name.
        styleButton = addRenderableWidget(new NeonButton(px, py + 118, 120, 16,
                Component.literal(""), 0xFF3EF0FF, () -> cycleStyle(1)));
        singleButton = addRenderableWidget(new NeonButton(rx, py + 30, 136, 18,
                Component.literal(tr("single")), 0xFFFFD54F, () -> setStrip(false))
                .tag(() -> free() ? "FREE" : String.valueOf(1)));
        stripButton = addRenderableWidget(new NeonButton(rx, py + 52, 136, 18,
                Component.literal(tr("strip", 4)), 0xFFFF3EC8,
                () -> setStrip(true))
                .tag(() -> free() ? "FREE" : String.valueOf(3)));
        shootButton = addRenderableWidget(new NeonButton(rx, py + 86, 136, 24,
                Component.literal(tr("shoot")), 0xFF39FF6A, this::shoot));
        // Syncs labels and flags for the initial state.
        updateButtons();
    }

    private void updateButtons() {
        // Returns early until init has created the buttons.
        if (styleButton == null) return;
        boolean menu = state == State.MENU;
        styleButton.visible = menu;
        styleButton.setMessage(Component.literal("< " + styleName() + " >"));
        singleButton.visible = menu;
        stripButton.visible = menu;
        shootButton.visible = menu;
        // Shooting is disabled when the player cannot pay; drawSelection also dims the button.
        shootButton.active = canPay();
    }

    private void cycleStyle(int dir) {
        // floorMod wraps both ways: with 5 styles, stepping back from 0 gives 4.
        style = Math.floorMod(style + dir, PhotoFrames.styles());
        play(SoundEvents.UI_BUTTON_CLICK.value(), 1.4f, 0.4f);
        updateButtons();
    }

    private void setStrip(boolean strip) {
        this.strip = strip;
        play(SoundEvents.NOTE_BLOCK_HAT.value(), strip ? 1.4f : 1.1f, 0.5f);
        updateButtons();
    }

    private void setState(State s) { state = s; updateButtons(); }

    private void say(String text, int color) {
        message = text; messageColor = color; messageMs = ArcadeFrame.now();
    }

    private void shoot() {
        // Repeated presses are ignored while waiting or while a photo session runs.
        if (state != State.MENU || PhotoSession.active()) return;
        if (!canPay()) {
            say(tr("need_tokens", cost()), 0xFFFFB74D);
            play(SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 0.6f);
            return;
        }
        // The server's reply decides the outcome; onBegin handles a refusal such as NO_FUNDS.
        ClientPlayNetworking.send(new PhotoNetworking.StartPayload(pos, style, strip));
        play(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.4f, 0.5f);
        setState(State.WAITING);
    }

    /** The server's answer to a start request: either the photo session
     *  starts, or the error is shown. */
    public void onBegin(PhotoNetworking.BeginPayload p) {
        // A reply that arrives after the screen left WAITING still grants a session when OK or
        // FREE, so that session is cancelled by its token.
        if (state != State.WAITING) {
            // No longer waiting for this answer: cancel the granted session.
            if (p.status() == PhotoNetworking.OK || p.status() == PhotoNetworking.FREE)
                ClientPlayNetworking.send(new PhotoNetworking.CancelPayload(p.token()));
            return;
        }
        if (p.status() == PhotoNetworking.OK || p.status() == PhotoNetworking.FREE) {
            // The screen closes before the session starts.
            minecraft.gui.setScreen(null);
            PhotoSession.start(minecraft, pos, p, style);
            return;
        }
        // Any status not listed is shown as invalid.
        String key = switch (p.status()) {
            case PhotoNetworking.NO_FUNDS -> "err.funds";
            case PhotoNetworking.BUSY -> "err.busy";
            case PhotoNetworking.COOLDOWN -> "err.cooldown";
            default -> "err.invalid";
        };
        say(tr(key), 0xFFFFB74D);
        play(SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 0.6f);
        setState(State.MENU);
    }

    private MouseButtonEvent toCanvas(MouseButtonEvent e) {
        // Screen coordinates are mapped to canvas coordinates so the widget hit tests line up with
        // the scaled drawing.
        return new MouseButtonEvent(e.x() / uiScale, e.y() / uiScale, e.buttonInfo());
    }

    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        return super.mouseClicked(toCanvas(event), doubleClick);
    }

    @Override public boolean mouseReleased(MouseButtonEvent event) {
        return super.mouseReleased(toCanvas(event));
    }

    @Override public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // Drag deltas are scaled as well as the position.
        return super.mouseDragged(toCanvas(event), dx / uiScale, dy / uiScale);
    }

    @Override public void mouseMoved(double mx, double my) { super.mouseMoved(mx / uiScale, my / uiScale); }

    @Override public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        // Escape always closes the screen, even while waiting.
        if (key == GLFW.GLFW_KEY_ESCAPE) { onClose(); return true; }
        if (state == State.MENU) {
            if (key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_A) {
                cycleStyle(-1); return true;
            }
            if (key == GLFW.GLFW_KEY_RIGHT || key == GLFW.GLFW_KEY_D
                    || key == GLFW.GLFW_KEY_F) {
                cycleStyle(1); return true;
            }
            // M or S toggles between single and strip.
            if (key == GLFW.GLFW_KEY_M || key == GLFW.GLFW_KEY_S) {
                setStrip(!strip); return true;
            }
            if (key == GLFW.GLFW_KEY_SPACE || key == GLFW.GLFW_KEY_ENTER
                    || key == GLFW.GLFW_KEY_KP_ENTER) {
                shoot(); return true;
            }
        }
        return super.keyPressed(event);
    }

    @Override public boolean isPauseScreen() { return false; }

    private void play(SoundEvent sound, float pitch, float volume) {
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, volume));
    }

    @Override public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        long t = ArcadeFrame.now();
        // Scale, then the panel, then the widgets, then the selection overlay drawn on top of
        // them; popMatrix restores the pose for later drawing.
        g.pose().pushMatrix();
        g.pose().scale(uiScale, uiScale);
        // Mouse position in canvas units, so widget hover matches the scaled layout.
        int vmx = (int) Math.floor(mouseX / uiScale), vmy = (int) Math.floor(mouseY / uiScale);
        drawPanel(g, t);
        super.extractRenderState(g, vmx, vmy, a);
        drawSelection(g, t);
        g.pose().popMatrix();
    }

    /** The sample photo framed in the current style, cached until the
     *  style changes. */
    private byte[] preview() {
        // The sample is made once per screen.
        if (sample == null) sample = PhotoCapture.samplePhoto();
        if (sampleStyle != style || sampleFramed == null) {
            // Framing a clone keeps the unframed sample for the next style change.
            byte[] framed = sample.clone();
            // The date and the constant are the same on every rebuild, so a given style always
            // yields the same preview.
            PhotoFrames.apply(framed, style, date, 42L);
            sampleFramed = framed;
            sampleStyle = style;
        }
        return sampleFramed;
    }

    private void drawPanel(GuiGraphicsExtractor g, long t) {
        int x0 = left, y0 = top;
        g.fillGradient(x0, y0, x0 + W, y0 + H, 0xF0201030, 0xF00C0614);
        // Seven 2 px stripes in alternating colours along the left edge.
        for (int i = 0; i < 7; i++) {
            int c = i % 2 == 0 ? 0xFFB0122E : 0xFF7A0A20;
            g.fill(x0 + i * 2, y0, x0 + i * 2 + 2, y0 + H, c);
        }
        g.outline(x0, y0, W, H, ArcadeFrame.withAlpha(0xFF3EC8, 192));
        ArcadeFrame.neonTitle(g, font, tr("title"), x0 + W / 2f, y0 + 14, 1.4f, t);

        // Preview: the sample photo already framed in the chosen style.
        int px = x0 + 18, py = y0 + 34;
        // A 3 px black mat around the 108 px preview.
        g.fill(px - 3, py - 3, px + 111, py + 111, 0xFF000000);
        PhotoTextures.draw(g, "preview", preview(), px, py, 108);
        g.outline(px - 3, py - 3, 114, 114,
                ArcadeFrame.withAlpha(0x3EF0FF, 144));

        // Right column: wallet and status.
        int rx = x0 + 150;
        ArcadeFrame.drawWallet(g, font, rx, py, 136, ClientArcadeState.wallet(), free());
        if (state == State.WAITING)
            ArcadeFrame.glowTextCentered(g, font, tr("inserting"), rx + 68, py + 92, 0xFF3EF0FF, 80);

        // Footer: the last message for 3 seconds, otherwise the menu hint.
        boolean msg = ArcadeFrame.now() - messageMs < 3000 && !message.isEmpty();
        String foot = msg ? message : tr("hint.menu");
        int fw = font.width(foot);
        // Text is shrunk to fit 288 units; a 360-wide message gets 0.8. Math.max(1, …) avoids
        // dividing by zero for empty text.
        float sc = Math.min(1f, 288f / Math.max(1, fw));
        ArcadeFrame.scaledText(g, font, foot, x0 + W / 2f, y0 + H - 12, sc,
                msg ? messageColor : 0xFF8A93A8, false);
    }

    private void drawSelection(GuiGraphicsExtractor g, long t) {
        if (state != State.MENU) return;
        // A rainbow outline marks the selected mode.
        NeonButton sel = strip ? stripButton : singleButton;
        g.outline(sel.getX() - 2, sel.getY() - 2, sel.getWidth() + 4, sel.getHeight() + 4,
                ArcadeFrame.rainbow(t, 0f));
        // When the player cannot pay, a dark overlay covers the shoot button.
        if (!canPay()) {
            NeonButton b = shootButton;
            g.fill(b.getX(), b.getY(), b.getX() + b.getWidth(), b.getY() + b.getHeight(), 0x80200008);
        }
    }
}
