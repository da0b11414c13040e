/*
 * Lets the player choose a duel game and one of the nearest players, then sends a challenge to the
 * server. rebuild recreates every widget from the selected game and up to five of the nearest
 * players within 8 blocks. tick checks that list every 20 ticks and rebuilds only when the shown
 * players or their order change. A server answer arrives through onNotice and is shown for 6
 * seconds, and closing goes back to ArcadeMenuScreen.
 */
package com.example.client;

import com.example.duel.DuelRules;
import com.example.network.DuelNetworking;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/** The duel lobby: pick a duel and a nearby player to challenge. With nobody in range a
 *  blinking hint is shown instead. */
public class DuelLobbyScreen extends Screen {
    private static final int SCREEN_W = 220, SCREEN_H = 156;
    private static final int PANEL_H = 24;

    private final BlockPos cabinetPos;
    private int x0, y0;

    /**
     * Game key selected by default; the selection outline appears only when it equals an entry of
     * DuelRules.GAMES.
     */
    private String game = "snake_duel";
    private final List<NeonButton> gameButtons = new ArrayList<>();
    private final List<NeonButton> playerButtons = new ArrayList<>();
    /**
     * Ids of the players currently shown, in button order, compared by tick.
     */
    private List<UUID> nearbyIds = new ArrayList<>();

    private String notice = "";
    private boolean noticeBad;
    private long noticeMs;
    /**
     * Tick counter that spaces out the nearby-player checks.
     */
    private int refresh;

    public DuelLobbyScreen(BlockPos cabinetPos) {
        super(Component.translatable("minigamesarcade.duel.lobby"));
        this.cabinetPos = cabinetPos;
    }

    @Override protected void init() {
        int totalH = 214;
        x0 = this.width / 2 - SCREEN_W / 2;
        // The cabinet top sits 28 px below a 214 px block centred on the screen, and never higher
        // than 32 px.
        y0 = Math.max(4, this.height / 2 - totalH / 2) + 22 + 6;
        rebuild();
    }

    private List<Player> nearby() {
        List<Player> out = new ArrayList<>();
        // Without a world or local player the list is empty.
        if (this.minecraft.level == null || this.minecraft.player == null) return out;
        double r = 8.0;
        for (AbstractClientPlayer p : this.minecraft.level.players()) {
            // The local player and spectators are skipped, and distance is compared squared
            // against 8 squared, which is 64.
            if (p == this.minecraft.player || p.isSpectator()) continue;
            if (p.distanceToSqr(this.minecraft.player) <= r * r) out.add(p);
        }
        // Nearest first, so the five buttons show the five closest players.
        out.sort(Comparator.comparingDouble(p -> p.distanceToSqr(this.minecraft.player)));
        return out;
    }

    private void rebuild() {
        // Every widget is dropped because rebuild runs again on each game selection and each
        // change in nearby players.
        this.clearWidgets();
        gameButtons.clear(); playerButtons.clear();

        int bw = 65;
        // One accent colour per game index in DuelRules.GAMES.
        int[] accents = {0xFF39FF6A, 0xFF3EF0FF, 0xFFB388FF};
        for (int i = 0; i < DuelRules.GAMES.length; i++) {
            String g = DuelRules.GAMES[i];
            NeonButton b = this.addRenderableWidget(new NeonButton(x0 + 6 + i * (bw + 6), y0 + 18, bw, 16,
                    Component.translatable(DuelRules.titleKey(g) + ".short"), accents[i],
                    () -> { game = g; rebuild(); }));
            gameButtons.add(b);
        }

        List<Player> players = nearby();
        nearbyIds = new ArrayList<>();
        int y = y0 + 58;
        // At most five player buttons, 18 px apart.
        for (int i = 0; i < Math.min(5, players.size()); i++) {
            Player p = players.get(i);
            UUID id = p.getUUID();
            nearbyIds.add(id);
            // Distance rounded to whole blocks, e.g. 5.6 shows as "6m".
            String dist = String.format("%.0fm", Math.sqrt(p.distanceToSqr(this.minecraft.player)));
            NeonButton b = this.addRenderableWidget(new NeonButton(x0 + 20, y, 180, 15,
                    Component.literal(p.getPlainTextName()), 0xFFFF3EC8, () -> challenge(id))
                    .tag(() -> Component.translatable("minigamesarcade.duel.challenge_tag", dist).getString()));
            // Challenging needs free play or at least one ticket in the wallet.
            b.active = ClientArcadeState.freePlay() || ClientArcadeState.wallet() >= 1;
            playerButtons.add(b);
            y += 18;
        }
    }

    private void challenge(UUID target) {
        // The reply comes back through onNotice; until then a sending notice is shown.
        ClientPlayNetworking.send(new DuelNetworking.ChallengePayload(cabinetPos, game, target));
        setNotice(Component.translatable("minigamesarcade.duel.sending").getString(), false);
    }

    /** Shows a notice received in answer to a challenge. */
    public void onNotice(DuelNetworking.NoticePayload payload) {
        setNotice(Component.translatable(payload.key(), payload.arg()).getString(), payload.bad());
    }

    private void setNotice(String text, boolean bad) { notice = text; noticeBad = bad; noticeMs = ArcadeFrame.now(); }

    @Override public void tick() {
        super.tick();
        if (++refresh % 20 == 0) {
            List<UUID> ids = new ArrayList<>();
            for (Player p : nearby()) ids.add(p.getUUID());
            // Compares the first five ids in order, so a change in who is nearest also rebuilds
            // the buttons.
            if (!ids.subList(0, Math.min(5, ids.size())).equals(nearbyIds)) rebuild();
        }
    }

    @Override public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        long now = ArcadeFrame.now();
        int x1 = x0 + SCREEN_W, y1 = y0 + SCREEN_H;

        ArcadeFrame.drawCabinet(g, this.font, x0, y0, x1, y1,
                Component.translatable("minigamesarcade.duel.marquee").getString(), PANEL_H);

        int cx = x0 + SCREEN_W / 2;
        ArcadeFrame.glowTextCentered(g, this.font, Component.translatable("minigamesarcade.duel.pick_game").getString(), cx, y0 + 6, 0xFF3EF0FF, 0x40);
        // Outlines only the button of the selected game.
        for (int i = 0; i < DuelRules.GAMES.length; i++) {
            if (!DuelRules.GAMES[i].equals(game)) continue;
            NeonButton b = gameButtons.get(i);
            g.outline(b.getX() - 2, b.getY() - 2, b.getWidth() + 4, b.getHeight() + 4, ArcadeFrame.rainbow(now, 0));
        }

        // selected game blurb
        String desc = Component.translatable(DuelRules.titleKey(game) + ".desc").getString();
        g.pose().pushMatrix();
        // Half of the text width times the 0.75 scale is 0.375 of the width, which centres the
        // scaled text on cx.
        g.pose().translate(cx - this.font.width(desc) * 0.375f, y0 + 38);
        g.pose().scale(0.75f, 0.75f);
        g.text(this.font, desc, 0, 0, 0xFF8A93A8, true);
        g.pose().popMatrix();

        ArcadeFrame.glowTextCentered(g, this.font,
                Component.translatable("minigamesarcade.duel.pick_player", 8).getString(),
                cx, y0 + 47, 0xFFFF3EC8, 0x30);

        // With no player buttons the blinking hint switches colour every 500 ms.
        if (playerButtons.isEmpty()) {
            boolean blink = (now / 500) % 2 == 0;
            g.centeredText(this.font, Component.translatable("minigamesarcade.duel.nobody").getString(),
                    cx, y0 + 70, blink ? 0xFFFFB74D : 0xFFB07A30);
        }

        // A notice stays visible for 6000 ms after it was set.
        if (!notice.isEmpty() && now - noticeMs < 6000) {
            g.centeredText(this.font, notice, cx, y1 - 12, noticeBad ? 0xFFFFB74D : 0xFF39FF6A);
        }

        // Widgets are drawn over the text, and the CRT overlay is drawn over everything inside the
        // cabinet.
        super.extractRenderState(g, mouseX, mouseY, a);
        ArcadeFrame.drawCrt(g, x0, y0, x1, y1);

        // panel: wallet + pot
        int pTop = y1 + 6;
        ArcadeFrame.drawWallet(g, this.font, x0, pTop + 2, 58, ClientArcadeState.wallet(), ClientArcadeState.freePlay());
        String pot = Component.translatable("minigamesarcade.duel.pot_tickets", 1, 12).getString();
        g.pose().pushMatrix();
        // Right-aligns the scaled pot text 2 px in from the cabinet's right edge.
        g.pose().translate(x1 - this.font.width(pot) * 0.75f - 2, pTop + 9);
        g.pose().scale(0.75f, 0.75f);
        g.text(this.font, pot, 0, 0, 0xFFFFD54F, true);
        g.pose().popMatrix();
    }

    /**
     * Closing returns to the arcade menu for the same cabinet rather than leaving the screen.
     */
    @Override public void onClose() { this.minecraft.gui.setScreen(new ArcadeMenuScreen(cabinetPos)); }

    @Override public boolean isPauseScreen() { return false; }
    @Override public boolean isInGameUi() { return true; }
}
