package com.example.client;

import static com.example.PlayerChecks.dailyBonus;
import static com.example.PlayerChecks.last;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.ModBlocks;
import com.example.ModItems;
import com.example.arcade.ArcadeGame;
import com.example.arcade.ArcadeScoresSavedData;
import com.example.arcade.ScoreEntry;
import com.example.block.entity.ArcadeCabinetBlockEntity;
import com.example.client.ArcadeGameScreen.State;
import com.example.network.ArcadeNetworking;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import standin.Host;

/** The cabinet menu and its first five games, played through their screens from READY to a score the server took. */
class CabinetGamesTest {
    private static final BlockPos CABINET = new BlockPos(2, 0, 0);
    /**
     * Enough tokens for more than one run; each start is checked to spend exactly one.
     */
    private static final int TOKENS = 4;

    @TempDir
    Path world;
    private Host host;
    private Minecraft mc;
    private ServerPlayer alex;

    @BeforeEach
    void boot() {
        host = new Host(world).boot();
        mc = host.client();
        alex = host.join("Alex");
        host.give(alex, new ItemStack(ModBlocks.ARCADE_CABINET));
        host.place(alex, CABINET, Direction.NORTH);
        host.give(alex, new ItemStack(ModItems.ARCADE_TOKEN, TOKENS));
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    private static String label(ArcadeGame game) {
        return Component.translatable(game.titleKey() + ".short").getString();
    }

    /** Right-clicks the cabinet, then clicks the menu's button labelled with the game's name. */
    private Screen open(ArcadeGame game) {
        host.useBlock(alex, CABINET.above(), Direction.NORTH);
        host.tick(2);
        Screen menu = assertInstanceOf(ArcadeMenuScreen.class, mc.gui.screen());
        AbstractWidget b = menu.children().stream()
                .filter(w -> w.getMessage().getString().equals(label(game))).findFirst().orElseThrow();
        mc.click(b.getX() + b.getWidth() / 2, b.getY() + b.getHeight() / 2);
        // The open screen must be the class the menu builds for that game.
        assertEquals(ArcadeMenuScreen.gameScreen(game, CABINET).getClass(), mc.gui.screen().getClass());
        return mc.gui.screen();
    }

    private void press(int key) {
        mc.keyPress(key);
        mc.keyRelease(key);
    }

    private void clickField(ArcadeGameScreen s) {
        mc.click(s.gx0 + s.fw / 2, s.gy0 + s.fh / 2);
    }

    private void until(BooleanSupplier done, int maxTicks) {
        for (int i = 0; i < maxTicks && !done.getAsBoolean(); i++) {
            host.tick(1);
        }
    }

    private <T> List<T> sent(Class<T> type) {
        return mc.getConnection().sent().stream().filter(type::isInstance).map(type::cast).toList();
    }

    private int count(Item item) {
        return ArcadeNetworking.countItems(alex, item);
    }

    /** The start went through the server: one token paid, the run under way. */
    private void started(ArcadeGameScreen s) {
        host.tick(2);
        assertTrue(last(alex, ArcadeNetworking.RunStartedPayload.class).ok());
        assertEquals(State.PLAYING, s.state);
        assertEquals(TOKENS - 1, count(ModItems.ARCADE_TOKEN));
    }

    /** The run ends and the server takes its score: the tier's tickets (plus any pot or daily bonus), the board. */
    private void accepted(ArcadeGameScreen s) {
        // Waits up to a minute of ticks for the run to end, then two more for the server's answer.
        until(() -> s.state == State.OVER, 1200);
        host.tick(2);
        ArcadeNetworking.ScoresPayload r = last(alex, ArcadeNetworking.ScoresPayload.class);
        assertTrue(r.accepted(), "score " + s.score);
        assertTrue(s.score > 0);
        assertEquals(s.game.payoutFor(s.score), r.tickets());
        // The tickets held add up to the tier payout, any jackpot and any daily bonus.
        assertEquals(r.tickets() + r.jackpot() + dailyBonus(alex), count(ModItems.PRIZE_TICKET));
        assertTrue(ArcadeScoresSavedData.get(host.server().overworld()).top(CABINET, s.game.id())
                .contains(new ScoreEntry("Alex", s.score)));
        // Each run sends exactly one score.
        assertEquals(1, sent(ArcadeNetworking.SubmitScorePayload.class).size());
    }

    /** Where the field shows one of the colours (within a CRT scanline's shade), on screen; null if nowhere. */
    private int[] find(ArcadeGameScreen s, int... colours) {
        BufferedImage frame = mc.frame();
        for (int y = s.gy0; y < s.gy0 + s.fh; y++) {
            for (int x = s.gx0; x < s.gx0 + s.fw; x++) {
                int rgb = frame.getRGB(x, y);
                for (int c : colours) {
                    int d = 0;
                    // Shifts 0, 8 and 16 compare blue, green and red; the alpha byte is never
                    // compared.
                    for (int shift = 0; shift < 24; shift += 8) {
                        d = Math.max(d, Math.abs((rgb >> shift & 255) - (c >> shift & 255)));
                    }
                    // A pixel counts when every channel is within 24 of the colour.
                    if (d <= 24) {
                        return new int[] {x, y};
                    }
                }
            }
        }
        return null;
    }

    @Test
    void menuListsTheGamesAndEachButtonOpensItsScreen() {
        host.useBlock(alex, CABINET.above(), Direction.NORTH);
        host.tick(2);
        List<ArcadeGame> games = List.of(ArcadeGame.cabinetGames());
        // Every cabinet game's short label must appear among the menu's texts.
        assertTrue(mc.texts().containsAll(games.stream().map(CabinetGamesTest::label).toList()), mc.texts()::toString);
        for (ArcadeGame game : games) {
            open(game);
            press(GLFW.GLFW_KEY_ESCAPE);
            assertInstanceOf(ArcadeMenuScreen.class, mc.gui.screen());
        }
        // Opening each game and leaving with Esc never starts a run.
        assertEquals(List.of(), sent(ArcadeNetworking.StartRunPayload.class));
    }

    @Test
    void snakeEatsTheAppleAheadAndRunsIntoTheWall() {
        ArcadeGameScreen s = (ArcadeGameScreen) open(ArcadeGame.SNAKE);
        press(GLFW.GLFW_KEY_SPACE);
        started(s);
        accepted(s); // the apple lies ten cells ahead on the snake's row, the wall five beyond
    }

    @Test
    void blockDropHardDropsEveryPieceUntilTheWellTopsOut() {
        ArcadeGameScreen s = (ArcadeGameScreen) open(ArcadeGame.BLOCK_DROP);
        press(GLFW.GLFW_KEY_SPACE);
        started(s);
        for (int i = 0; i < 100 && s.state == State.PLAYING; i++) {
            press(GLFW.GLFW_KEY_SPACE); // the pieces pile up in the middle columns: no line is ever full
            host.tick(1);
        }
        accepted(s);
    }

    @Test
    void reactionRushAnswersEachCueAfterAbout400Ms() {
        ArcadeGameScreen s = (ArcadeGameScreen) open(ArcadeGame.REACTION_RUSH);
        clickField(s);
        started(s);
        List<SoundEngine.Played> played = mc.getSoundManager().engine().played();
        // A round goes live with a bell (light), a hiss (creeper) or a tick (target).
        Set<Identifier> cues = Set.of(SoundEvents.NOTE_BLOCK_BELL.value().location(),
                SoundEvents.CREEPER_PRIMED.location(), SoundEvents.NOTE_BLOCK_HAT.value().location());
        while (s.state == State.PLAYING) {
            int heard = played.size();
            // Waits up to 80 ticks for one of the cue sounds among those played since this round
            // began.
            until(() -> s.state != State.PLAYING || played.subList(heard, played.size()).stream()
                    .anyMatch(p -> cues.contains(p.sound().getIdentifier())), 80);
            if (s.state != State.PLAYING) {
                break;
            }
            // Eight ticks is about 400 ms at 20 ticks a second.
            host.tick(8);
            // Clicks over the whole field: any click answers the light, the one on the creeper or target counts.
            for (int y = 5; y < s.fh; y += 10) {
                for (int x = 5; x < s.fw; x += 10) {
                    mc.click(s.gx0 + x, s.gy0 + y);
                }
            }
        }
        accepted(s);
    }

    /** Starts the game with a click on the field, then clicks wherever one of the colours shows until the run ends. */
    private void clickWhatShows(ArcadeGame game, int... colours) {
        ArcadeGameScreen s = (ArcadeGameScreen) open(game);
        clickField(s);
        started(s);
        while (s.state == State.PLAYING) {
            int[] spot = find(s, colours);
            // When nothing shows in this frame, time still moves on by a tick.
            if (spot != null) {
                mc.click(spot[0], spot[1]);
            }
            host.tick(1);
        }
        accepted(s);
    }

    @Test
    void mobWhackHitsEveryFaceThatShowsFor45Seconds() {
        // The mobs' faces: vanilla textures, the stand-in's magenta (tinted gold for the golden zombie).
        clickWhatShows(ArcadeGame.MOB_WHACK, 0xFFF800F8, 0xFFF8004D);
    }

    @Test
    void duckHuntShootsAtTheEyesOfWhatFlies() {
        clickWhatShows(ArcadeGame.DUCK_HUNT, 0xFF7CFF5A, 0xFFFFEB3B); // a phantom's or a bat's eyes
    }

    @Test
    void aRunEndsOnceWithItsTokenAndAClosedOneIsForfeited() {
        ArcadeCabinetBlockEntity cabinet = (ArcadeCabinetBlockEntity) host.server().overworld().getBlockEntity(CABINET);
        ArcadeGameScreen s = (ArcadeGameScreen) open(ArcadeGame.SNAKE);
        press(GLFW.GLFW_KEY_SPACE);
        started(s);
        long token = last(alex, ArcadeNetworking.RunStartedPayload.class).token();
        assertTrue(cabinet.busy());
        press(GLFW.GLFW_KEY_ESCAPE); // mid-run: forfeited once, though the screen both closes and is removed
        host.tick(2);
        assertInstanceOf(ArcadeMenuScreen.class, mc.gui.screen());
        // Exactly one forfeit, carrying this run's token.
        assertEquals(List.of(new ArcadeNetworking.ForfeitRunPayload(CABINET, token)),
                sent(ArcadeNetworking.ForfeitRunPayload.class));
        assertFalse(cabinet.busy());
        assertEquals(0, count(ModItems.PRIZE_TICKET));
        assertEquals(List.of(), sent(ArcadeNetworking.SubmitScorePayload.class));

        host.tick(15); // the server's start cooldown
        ArcadeGameScreen run = (ArcadeGameScreen) open(ArcadeGame.SNAKE);
        press(GLFW.GLFW_KEY_SPACE);
        host.tick(2);
        long second = last(alex, ArcadeNetworking.RunStartedPayload.class).token();
        // The second run plays to its end within 100 ticks.
        until(() -> run.state == State.OVER, 100);
        host.tick(2);
        press(GLFW.GLFW_KEY_ESCAPE); // after the run: nothing more to send
        host.tick(2);
        List<ArcadeNetworking.SubmitScorePayload> submits = sent(ArcadeNetworking.SubmitScorePayload.class);
        assertEquals(1, submits.size());
        // The score goes out with the second run's token, not the forfeited one.
        assertEquals(second, submits.get(0).token());
        assertEquals(run.score, submits.get(0).score());
        // Still only the one forfeit from the first run.
        assertEquals(1, sent(ArcadeNetworking.ForfeitRunPayload.class).size());
        assertTrue(last(alex, ArcadeNetworking.ScoresPayload.class).accepted());
        assertFalse(cabinet.busy());
    }
}
