/*
 * Shows an arcade cabinet's game-select menu: a two-column grid of game buttons, a duel button,
 * status lines, a score table and an optional prize board beside the cabinet. init lays out the
 * cabinet and builds the buttons in the order of ArcadeGame.cabinetGames(). tick and
 * extractRenderState depend on that same order, because they pair button i with game i. The shown
 * game drives the score table, the coin prompt, the coin slot and the prize board. It follows the
 * hovered button, or advances on its own every four seconds.
 */
package com.example.client;

import com.example.arcade.ArcadeGame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/** Game select screen of an arcade cabinet. */
public class ArcadeMenuScreen extends Screen {
    private static final int SCREEN_W = 220;
    private static final int MAX_SCREEN_H = 192;
    /**
     * Starts at the maximum and is clamped into 150..192 by init to fit the window height.
     */
    private int screenH = MAX_SCREEN_H;
    private static final int PANEL_H = 28;
    private static final int BOARD_W = 98;

    private final BlockPos cabinetPos;
    private int x0;
    private int y0;
    /**
     * Stays -1 when the window is too narrow for the prize board, and extractRenderState then
     * skips drawing it.
     */
    private int boardX = -1;

    private final List<NeonButton> gameButtons = new ArrayList<>();
    /**
     * The game whose table, coin slot and prize board are on display; shownSinceMs is when it last
     * changed, timing the four-second auto-cycle.
     */
    private ArcadeGame shown = ArcadeGame.SNAKE;
    private long shownSinceMs = ArcadeFrame.now();
    /**
     * Time the screen was created, used only for the power-on sweep.
     */
    private final long openedMs = ArcadeFrame.now();
    /**
     * Y just below the last button row, set in init; the duel button sits here and the status
     * lines start 18 px lower.
     */
    private int buttonsBottom;
    private NeonButton duelButton;

    public ArcadeMenuScreen(BlockPos cabinetPos) {
        super(Component.translatable("minigamesarcade.menu.title"));
        this.cabinetPos = cabinetPos;
    }

    /** The single-player screen for {@code game}, or null when it has none. */
    public static Screen gameScreen(ArcadeGame game, BlockPos pos) {
        return switch (game) {
            case SNAKE -> new SnakeScreen(pos);
            case BLOCK_DROP -> new BlockDropScreen(pos);
            case REACTION_RUSH -> new ReactionRushScreen(pos);
            case MOB_WHACK -> new MobWhackScreen(pos);
            case DUCK_HUNT -> new DuckHuntScreen(pos);
            case CREEPER_DEFUSE -> new CreeperDefuseScreen(pos);
            case MINECART_RUSH -> new MinecartRushScreen(pos);
            case PEARL_PONG -> new PearlPongScreen(pos);
            case GARDEN_DEFENSE -> null; // no single-player screen
            case BLOCK_STACKER -> new StackerScreen(pos, true);
            case FLAPPY_PHANTOM -> new FlappyPhantomScreen(pos);
        };
    }

    @Override
    protected void init() {
        // Keeps room for the title strip, the control panel and margins (22 + 28 + 22 px). For
        // example, height 240 gives 168, height 300 is capped at 192, and height 200 is raised to
        // 150.
        this.screenH = Math.max(150, Math.min(MAX_SCREEN_H, this.height - 22 - PANEL_H - 22));
        // Cabinet plus the prize board beside it when there is room.
        int cabinetW = SCREEN_W + 16;
        // The board needs the cabinet (236) + 10 gap + 98 board + 16 margin = 360 px. At width 400
        // the total is 344, so left = 28, x0 = 36 and boardX = 36 + 220 + 8 + 10 = 274.
        boolean board = this.width >= cabinetW + 10 + BOARD_W + 16;
        int totalW = cabinetW + (board ? BOARD_W + 10 : 0);
        int left = this.width / 2 - totalW / 2;
        int bezel = 8;
        this.x0 = left + bezel;
        int totalH = PANEL_H + this.screenH + PANEL_H + 6;
        // Centers the cabinet vertically, never above y = 4, then shifts it down 28 px past the
        // top panel. With height 240 and screenH 168: totalH = 230, 120 - 115 = 5, so y0 = 33.
        this.y0 = Math.max(4, this.height / 2 - totalH / 2) + 22 + 6;
        this.boardX = board ? x0 + SCREEN_W + bezel + 10 : -1;

        this.gameButtons.clear();
        int bw = 101;
        ArcadeGame[] games = ArcadeGame.cabinetGames();
        // Tighter rows when there are many games.
        int bh = games.length > 10 ? 13 : 15;
        int gap = 3;
        for (int i = 0; i < games.length; i++) {
            final ArcadeGame game = games[i];
            int col = i % 2;
            int row = i / 2;
            // Columns are 101 px wide with 6 px margins: the left starts at x0+6 and the right at
            // x0+113, ending at x0+214 inside the 220 px screen.
            int bx = x0 + 6 + col * (bw + 6);
            // The last game spans both columns when the count is odd.
            int w = (i == games.length - 1 && games.length % 2 == 1) ? bw * 2 + 6 : bw;
            int by = y0 + 15 + row * (bh + gap);
            NeonButton b = addRenderableWidget(new NeonButton(
                bx, by, w, bh, Component.translatable(game.titleKey() + ".short"),
                game.accent(), () -> open(game))
                .tag(() -> ClientArcadeState.freePlay()
                    ? Component.translatable("minigamesarcade.coin.free_tag").getString()
                    : Component.translatable("minigamesarcade.coin.cost", game.cost()).getString()));
            // Only the initial state; tick refreshes it as the wallet or free play changes.
            b.active = ClientArcadeState.canPlay(game);
            gameButtons.add(b);
        }
        // Rounds the row count up. For example, 11 games at 16 px per row give 6 rows, so
        // buttonsBottom = y0 + 111.
        this.buttonsBottom = y0 + 15 + ((games.length + 1) / 2) * (bh + gap);
        int dw = 120;
        this.duelButton = addRenderableWidget(new NeonButton(
            x0 + SCREEN_W / 2 - dw / 2, buttonsBottom, dw, 14,
            Component.translatable("minigamesarcade.menu.duel"), 0xFFFF3EC8,
            () -> minecraft.gui.setScreen(new DuelLobbyScreen(cabinetPos)))
            .tag(() -> Component.translatable("minigamesarcade.menu.duel_tag").getString()));
    }

    private void open(ArcadeGame game) {
        // Checked again at click time, because the button's active flag is only refreshed each
        // tick and may be stale.
        if (!ClientArcadeState.canPlay(game)) return;
        minecraft.gui.setScreen(gameScreen(game, cabinetPos));
    }

    @Override
    public void tick() {
        super.tick();
        ArcadeGame[] games = ArcadeGame.cabinetGames();
        // Bounded by both sizes, so a mismatch between the button list and the game list cannot
        // index past either array.
        for (int i = 0; i < gameButtons.size() && i < games.length; i++) {
            gameButtons.get(i).active = ClientArcadeState.canPlay(games[i]);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        long now = ArcadeFrame.now();
        boolean free = ClientArcadeState.freePlay();
        int wallet = ClientArcadeState.wallet();
        // The prize board follows the hovered button, else cycles on its own.
        ArcadeGame[] games = ArcadeGame.cabinetGames();
        ArcadeGame hovered = null;
        for (int i = 0; i < gameButtons.size(); i++) {
            // games[i] is paired with button i because init created the buttons in the same order.
            if (gameButtons.get(i).isHoveredOrFocused()) hovered = games[i];
        }
        if (hovered != null) {
            if (hovered != shown) {
                shown = hovered;
                shownSinceMs = now;
            }
        } else if (now - shownSinceMs > 4000) {
            // If the shown game is not in the cabinet list, indexOf gives -1 and (-1 + 1) % n
            // selects the first game.
            int idx = Arrays.asList(games).indexOf(shown);
            shown = games[(idx + 1) % games.length];
            shownSinceMs = now;
        }
        boolean canPlayShown = ClientArcadeState.canPlay(shown);
        int x1 = x0 + SCREEN_W;
        int y1 = y0 + screenH;
        ArcadeFrame.drawCabinet(g, font, x0, y0, x1, y1, title.getString(), PANEL_H);

        // The horizontal center of the 220 px screen, used for all centered text.
        int cx = x0 + 110;
        // Power-on sweep: a bright band collapses inward on opening.
        long sinceOpen = now - openedMs;
        if (sinceOpen < 260) {
            // The band grows from 0 to the full screen height over 260 ms while its alpha fades
            // from 96 to 0. At 130 ms it covers half the screen at alpha 48.
            float p = sinceOpen / 260f;
            int bandH = (int) (screenH * p);
            g.fill(x0, y0 + screenH / 2 - bandH / 2, x1, y0 + screenH / 2 + bandH / 2,
                ArcadeFrame.withAlpha(0xFFFFFF, (int) (96 * (1 - p))));
        }
        // Faint grid lines over the screen.
        for (int gx = x0 + 10; gx < x1; gx += 10) g.fill(gx, y0, gx + 1, y1, 0x0839FF6A);
        for (int gy = y0 + 10; gy < y1; gy += 10) g.fill(x0, gy, x1, gy + 1, 0x0839FF6A);
        ArcadeFrame.glowTextCentered(g, font,
            Component.translatable("minigamesarcade.menu.select").getString(),
            cx, y0 + 5, 0xFF3EF0FF, 64);

        // Status lines under the buttons: the daily challenge and the pot,
        // else a blinking coin prompt.
        int infoY = buttonsBottom + 18;
        ArcadeGame daily = ClientArcadeState.dailyGame();
        if (daily != null) {
            boolean done = ClientArcadeState.dailyDone();
            String dailyText = Component.translatable(
                done ? "minigamesarcade.daily.menu_done" : "minigamesarcade.daily.menu",
                Component.translatable(daily.titleKey() + ".short"),
                ClientArcadeState.dailyTarget(), ClientArcadeState.dailyBonus()).getString();
            // Streak suffix when there is a streak.
            int streak = ClientArcadeState.dailyStreak();
            if (streak > 0) {
                dailyText += "  " + Component.translatable(
                    "minigamesarcade.daily.streak", streak).getString();
            }
            // Shrinks lines wider than 212 px to fit, then applies a 0.85 base scale. A 265 px
            // line gets ds = 0.8 and a final scale of 0.68.
            float ds = font.width(dailyText) > SCREEN_W - 8
                ? (SCREEN_W - 8f) / font.width(dailyText) : 1f;
            ArcadeFrame.scaledText(g, font, dailyText, cx, infoY, ds * 0.85f,
                done ? 0xFF39FF6A : ArcadeFrame.lerpColor(daily.accent(), 0xFFFFFFFF, 0.3f), true);
            infoY += 11;
        }
        int pot = ClientArcadeState.pot();
        if (pot > 0) {
            // Rainbow + gentle pulse for the pot.
            String potText = Component.translatable("minigamesarcade.jackpot.pot", pot).getString();
            // Scale swings by ±5% with a period of about 880 ms (2π × 140).
            float pulse = 1f + 0.05f * (float) Math.sin(now / 140.0);
            ArcadeFrame.scaledText(g, font, potText, cx, infoY, 0.85f * pulse,
                ArcadeFrame.rainbow(now, 0), true);
        } else if (!canPlayShown) {
            // Toggles every 450 ms between bright and dim orange.
            boolean blink = (now / 450) % 2 == 0;
            String need = Component.translatable("minigamesarcade.coin.need", shown.cost()).getString();
            g.centeredText(font, need, cx, infoY, blink ? 0xFFFFB74D : 0xFFB07A30);
        }

        // Score table of the shown game when there is room for it.
        int tableY = infoY + 11;
        // The header and the 0.8-scaled table need at least 52 px between tableY and the bottom of
        // the screen. Otherwise both are skipped.
        boolean roomForTable = y0 + screenH - tableY >= 52;
        String header = Component.translatable("minigamesarcade.menu.top_game",
            Component.translatable(shown.titleKey())).getString();
        if (roomForTable) {
            ArcadeFrame.glowTextCentered(g, font, header, cx, tableY, shown.accent(), 48);
            var pm = g.pose();
            // The push/pop pair keeps the 0.8 scale and the translation from leaking into the
            // widgets drawn next.
            pm.pushMatrix();
            pm.translate(cx, tableY + 11);
            pm.scale(0.8f, 0.8f);
            ArcadeFrame.drawScoreTable(g, font, ClientArcadeState.scores(cabinetPos, shown), 0, 0, 0xFFFFFFFF);
            pm.popMatrix();
        }
        // Buttons are drawn after the screen content so they appear on top, and before the CRT
        // overlay so the overlay also covers them.
        super.extractRenderState(g, mouseX, mouseY, partialTick);

        ArcadeFrame.drawCrt(g, x0, y0, x1, y1);

        // Control panel: wallet, coin slot for the shown game and the exit hint.
        int pTop = y1 + 6;
        ArcadeFrame.drawWallet(g, font, x0, pTop + 2, 58, wallet, free);
        int slotX = cx + 14;
        ArcadeFrame.drawCoinSlot(g, font, slotX, pTop + 2, canPlayShown, free, false, shown.cost());
        String hint = Component.translatable("minigamesarcade.menu.esc").getString();
        var pm = g.pose();
        pm.pushMatrix();
        // Right-aligns the 0.75-scaled hint so it ends 1 px before the screen's right edge.
        pm.translate(x1 - font.width(hint) * 0.75f - 1, pTop + 9);
        pm.scale(0.75f, 0.75f);
        g.text(font, hint, 0, 0, 0xFF8A93A8, true);
        pm.popMatrix();

        if (boardX >= 0) {
            ArcadeFrame.drawPrizeBoard(g, font, shown, boardX, y0 - 4, BOARD_W, 0xFFFFFFFF, free);
        }
    }

    @Override
    public void onClose() {
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(
            SoundEvents.NOTE_BLOCK_BIT.value(), 0.8f, 0.4f));
        super.onClose();
    }

    @Override
    public boolean isPauseScreen() {
        // The game world keeps running while the menu is open.
        return false;
    }

    @Override
    public boolean isInGameUi() {
        return true;
    }
}
