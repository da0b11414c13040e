/*
 * Lets a player edit one leaderboard's settings on the client and then sends them back for the
 * block at pos. The constructor unpacks the open payload into editable fields. init lays out every
 * button in a virtual coordinate space sized by uiScale, and each option button changes a field
 * and then calls rebuildWidgets so that its label is rebuilt from the new value. Rendering and all
 * mouse input are divided by the same uiScale, so drawing and hit-testing share one space. Save
 * sends the fields in a save payload and closes the screen; cancel closes without sending.
 */
package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.block.entity.LeaderboardBlockEntity;
import com.example.network.LeaderboardNetworking;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * Config panel for one arcade leaderboard: pick the shown games (none = cycle all
 * games), the row cap, the score scope, the colour theme and the page-flip speed.
 * Scaled down to fit small windows.
 */
public class LeaderboardConfigScreen extends Screen {
    /**
     * Panel width in virtual units; both the layout and the fit-to-window scale are computed from
     * it.
     */
    private static final int PANEL_W = 300;
    private static final int GRID_COLS = 3;

    private final BlockPos pos;
    private final int wallW;
    private final int wallH;
    /**
     * Chosen game ids; an empty set means the board cycles through all games. Insertion order
     * follows the clicks, which is why save re-sorts it.
     */
    private final Set<String> games = new LinkedHashSet<>();
    /**
     * A rows value of 0 is shown as auto. Rows and cycle step through the economy option arrays,
     * scope steps through 0 to 2, and theme steps through the theme list.
     */
    private int rows;
    private int scope;
    private int theme;
    private int cycle;

    /**
     * Panel origin and height in virtual units, recomputed on every init.
     */
    private int x0;
    private int y0;
    private int panelH = 200;
    private int hintY;
    private float uiScale = 1.0f;
    /**
     * Window size divided by uiScale, giving the virtual canvas the panel is centred on.
     */
    private int vw;
    private int vh;

    public LeaderboardConfigScreen(LeaderboardNetworking.OpenConfigPayload payload) {
        super(Component.translatable("minigamesarcade.leaderboard.config.title"));
        this.pos = payload.pos();
        this.wallW = payload.wallW();
        this.wallH = payload.wallH();
        // Games arrive as one comma-joined string. An empty string splits into a single empty
        // token, which is skipped so the set stays empty.
        for (String g : payload.games().split(",")) {
            if (!g.isEmpty()) {
                games.add(g);
            }
        }
        this.rows = payload.rows();
        this.scope = payload.scope();
        this.theme = payload.theme();
        this.cycle = payload.cycle();
    }

    /**
     * Vertical layout in virtual units, shared by panelHeight and init so that the computed height
     * matches where the buttons are placed.
     */
    private static final int GRID_TOP = 58;
    private static final int GRID_STEP = 16;
    private static final int HINT_GAP = 20;
    private static final int OPTION_H = 16;
    private static final int OPTION_GAP = 4;
    private static final int SAVE_GAP = 6;
    private static final int BOTTOM_PAD = 8;

    /** Height of the panel for a given number of game rows. */
    private static int panelHeight(int optionRows) {
        // Adds the grid rows minus a trailing 2, the hint gap, two option rows, the save row and
        // bottom padding. For 3 game rows this is 58 + 48 - 2 + 20 + 40 + 6 + 16 + 8 = 194.
        return GRID_TOP + optionRows * GRID_STEP - 2 + HINT_GAP
                + 2 * (OPTION_H + OPTION_GAP) + SAVE_GAP + OPTION_H + BOTTOM_PAD;
    }

    @Override
    protected void init() {
        List<String> ids = LeaderboardBlockEntity.gameIds();
        // Ceiling division: 10 games in 3 columns gives 4 rows.
        panelH = panelHeight((ids.size() + GRID_COLS - 1) / GRID_COLS);
        // Scales the panel so it fits with a 4-unit margin on each side, and never enlarges it
        // past 1. A 240 by 180 window with a 194-high panel gives min(232/300, 172/194) ≈ 0.773,
        // so the virtual canvas is about 310 wide and x0 is 5.
        uiScale = Math.min(1f, Math.min((width - 8) / (float) PANEL_W, (height - 8) / (float) panelH));
        // The 0.4 floor keeps the panel from shrinking further, so on very small windows it can
        // extend past the edges.
        uiScale = Math.max(0.4f, uiScale);
        vw = Math.round(width / uiScale);
        vh = Math.round(height / uiScale);
        x0 = vw / 2 - PANEL_W / 2;
        // Clamped to 4 so that a panel taller than the canvas starts at the top instead of above
        // it.
        y0 = Math.max(4, vh / 2 - panelH / 2);

        int y = y0 + 40;
        // Clearing the set selects cycle-all, and the rebuild refreshes every tag.
        addRenderableWidget(new NeonButton(x0 + 10, y, PANEL_W - 20, 14,
                Component.translatable("minigamesarcade.leaderboard.config.cycle_all"),
                0xFFFFD54F, () -> { games.clear(); rebuildWidgets(); })
                .tag(() -> games.isEmpty() ? "✔" : ""));
        y = y0 + GRID_TOP;
        int bw = 90;
        for (int i = 0; i < ids.size(); i++) {
            String id = ids.get(i);
            // Index 4 lands in column 1, row 1, giving bx = x0 + 104 and by = y + 16.
            int bx = x0 + 10 + (i % GRID_COLS) * (bw + 4);
            int by = y + (i / GRID_COLS) * GRID_STEP;
            addRenderableWidget(new NeonButton(bx, by, bw, 14, Component.literal(LeaderboardStyle.title(id)),
                    LeaderboardStyle.accent(id), () -> {
                        // Toggles the game: if remove succeeds it was selected, otherwise it is
                        // added. No rebuild is needed because the tag is a lambda that reads the
                        // set each time it is evaluated.
                        if (!games.remove(id)) {
                            games.add(id);
                        }
                    }).tag(() -> games.contains(id) ? "✔" : ""));
        }
        // Moves past the grid; the -2 and the gaps that follow mirror panelHeight.
        y += ((ids.size() + GRID_COLS - 1) / GRID_COLS) * GRID_STEP - 2;
        hintY = y + 6;
        y += HINT_GAP;
        // Two option columns with 10 units of padding at each edge and 6 between them, so 10 + ow
        // + 6 + ow + 10 = 300.
        int ow = (PANEL_W - 26) / 2;
        String rowsText = rows == 0 ? Component.translatable("minigamesarcade.leaderboard.config.auto").getString()
                : String.valueOf(rows);
        addRenderableWidget(new NeonButton(x0 + 10, y, ow, OPTION_H,
                Component.translatable("minigamesarcade.leaderboard.config.rows", rowsText), 0xFF3EF0FF, () -> {
                    rows = next(ArcadeEconomy.LEADERBOARD_ROW_OPTIONS, rows);
                    rebuildWidgets();
                }));
        addRenderableWidget(new NeonButton(x0 + 16 + ow, y, ow, OPTION_H,
                Component.translatable("minigamesarcade.leaderboard.config.scope", LeaderboardStyle.scopeLabel(scope)),
                0xFFFF3EC8, () -> {
                    // Three scopes, 0 to 2, matching the labels in scopeLabel.
                    scope = (scope + 1) % 3;
                    rebuildWidgets();
                }));
        y += OPTION_H + OPTION_GAP;
        LeaderboardStyle.Theme th = LeaderboardStyle.theme(theme);
        addRenderableWidget(new NeonButton(x0 + 10, y, ow, OPTION_H,
                Component.translatable("minigamesarcade.leaderboard.config.theme",
                        Component.translatable("minigamesarcade.leaderboard.theme." + th.key()).getString()),
                th.frameA(), () -> {
                    theme = (theme + 1) % LeaderboardStyle.THEMES.length;
                    rebuildWidgets();
                }));
        addRenderableWidget(new NeonButton(x0 + 16 + ow, y, ow, OPTION_H,
                Component.translatable("minigamesarcade.leaderboard.config.speed", cycle),
                0xFFB388FF, () -> {
                    cycle = next(ArcadeEconomy.LEADERBOARD_CYCLE_OPTIONS, cycle);
                    rebuildWidgets();
                }));
        // The extra SAVE_GAP separates the save and cancel row from the options above it.
        y += OPTION_H + OPTION_GAP + SAVE_GAP;
        addRenderableWidget(new NeonButton(x0 + 10, y, ow, OPTION_H,
                Component.translatable("minigamesarcade.leaderboard.config.save"),
                0xFF39FF6A, this::save));
        addRenderableWidget(new NeonButton(x0 + 16 + ow, y, ow, OPTION_H,
                Component.translatable("minigamesarcade.leaderboard.config.cancel"), 0xFFEF5350, this::onClose));
    }

    /**
     * Returns the option after current, wrapping at the end; a current value not in the array
     * resets to the first option. For {5, 10} and a current of 10 it returns 5.
     */
    private static int next(int[] options, int current) {
        for (int i = 0; i < options.length; i++) {
            if (options[i] == current) {
                return options[(i + 1) % options.length];
            }
        }
        return options[0];
    }

    private void save() {
        // Re-order the chosen games to match the order of LeaderboardBlockEntity.gameIds().
        List<String> ordered = new ArrayList<>();
        // Ids in the set that gameIds does not list are dropped here.
        for (String id : LeaderboardBlockEntity.gameIds()) {
            if (games.contains(id)) {
                ordered.add(id);
            }
        }
        // An empty selection sends an empty string, which the constructor reads back as cycle-all.
        ClientPlayNetworking.send(new LeaderboardNetworking.SaveConfigPayload(pos, String.join(",", ordered),
                rows, scope, theme, cycle));
        onClose();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        long now = ArcadeFrame.now();
        LeaderboardStyle.Theme th = LeaderboardStyle.theme(theme);
        // Dims the whole window before the scale is pushed, so the fill covers unscaled screen
        // space.
        g.fill(0, 0, width, height, 0xB0050310);
        g.pose().pushMatrix();
        g.pose().scale(uiScale, uiScale);
        // Mouse position in virtual units, so that widget hover checks line up with the scaled
        // drawing.
        int vmx = (int) Math.floor(mouseX / uiScale);
        int vmy = (int) Math.floor(mouseY / uiScale);
        int px = x0;
        int pw = PANEL_W;
        int ph = panelH;
        g.fillGradient(px, y0, px + pw, y0 + ph, th.bg2(), th.bg());
        // The sine is mapped into the range 0 to 1 to pulse the frame between the theme's two
        // frame colours.
        int frame = ArcadeFrame.lerpColor(th.frameA(), th.frameB(), (float) (0.5 + 0.5 * Math.sin(now / 500.0)));
        // Draws three outer glow rings with alpha 16, 24 and 48, from outermost to innermost.
        for (int i = 3; i >= 1; i--) {
            g.outline(px - i, y0 - i, pw + 2 * i, ph + 2 * i, ArcadeFrame.withAlpha(frame, 48 / i));
        }
        g.outline(px, y0, pw, ph, frame);
        ArcadeFrame.neonTitle(g, font, title.getString(), vw / 2f, y0 + 12, 1.1f, now);
        g.centeredText(font, Component.translatable("minigamesarcade.leaderboard.config.wall", wallW, wallH)
                .getString(), vw / 2, y0 + 26, 0xFFB0BEC5);
        String hint = games.isEmpty()
                ? Component.translatable("minigamesarcade.leaderboard.config.all_hint").getString()
                : Component.translatable("minigamesarcade.leaderboard.config.some_hint", games.size()).getString();
        g.centeredText(font, hint, vw / 2, hintY, 0xFF90A4AE);
        // Widgets are drawn inside the pushed scale, before it is popped.
        super.extractRenderState(g, vmx, vmy, partialTick);
        g.pose().popMatrix();
    }

    private MouseButtonEvent toPanel(MouseButtonEvent event) {
        // Skips the copy when the screen is unscaled.
        return uiScale == 1f
                ? event
                : new MouseButtonEvent(event.x() / uiScale, event.y() / uiScale, event.buttonInfo());
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        return super.mouseClicked(toPanel(event), doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        return super.mouseReleased(toPanel(event));
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // Drag deltas are scaled along with the position. Scroll amounts in mouseScrolled are
        // passed through unchanged, since only positions need converting.
        return super.mouseDragged(toPanel(event), dx / uiScale, dy / uiScale);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        return super.mouseScrolled(mx / uiScale, my / uiScale, sx, sy);
    }

    @Override
    public void mouseMoved(double mx, double my) {
        super.mouseMoved(mx / uiScale, my / uiScale);
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while the panel is open.
        return false;
    }
}
