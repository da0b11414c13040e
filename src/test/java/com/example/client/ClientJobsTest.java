package com.example.client;

import static com.example.PlayerChecks.got;
import static com.example.PlayerChecks.last;
import static com.example.PlayerChecks.said;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.ModBlocks;
import com.example.ModItems;
import com.example.block.entity.LeaderboardBlockEntity;
import com.example.block.entity.NeonSignBlockEntity;
import com.example.duel.DuelManager;
import com.example.duel.DuelRules;
import com.example.network.ArcadeNetworking;
import com.example.network.DuelNetworking;
import com.example.network.PhotoNetworking;
import com.example.network.RaceNetworking;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import standin.Host;

/** The client halves of the jobs: each opened as the mod opens it and played on its screen with keys and clicks. */
class ClientJobsTest {
    /** Where the machine stands; Alice places it looking north and plays from the block south of it. */
    private static final BlockPos AT = new BlockPos(0, 0, -2);

    @TempDir
    Path world;
    private Host host;
    private Minecraft mc;
    private ServerPlayer alice;

    @BeforeEach
    void boot() {
        host = new Host(world).boot();
        mc = host.client();
        alice = host.join("Alice");
    }

    /**
     * The config fields are static and outlive the test, so each is reset and the file rewritten.
     */
    @AfterEach
    void stop() {
        host.stop();
        // The options the tests change go back to their defaults, in the file too.
        ArcadeClientConfig.danceOffsetMs = 0;
        ArcadeClientConfig.danceSpeed = 2.0;
        ArcadeClientConfig.ambientMusic = true;
        ArcadeClientConfig.escQuitsSessions = true;
        ArcadeClientConfig.musicVolume = 1f;
        ArcadeClientConfig.muteAllMachines = false;
        ArcadeClientConfig.save();
        ArcadeSoundSettings.recompute();
    }

    /** Alice places the block at AT, steps south of it, and gets the tokens in hand (or an empty hand). */
    private void place(Block block, int tokens) {
        host.give(alice, new ItemStack(block));
        hold(block.asItem());
        host.place(alice, AT, Direction.NORTH);
        host.moveTo(alice, Vec3.atBottomCenterOf(AT.offset(0, 0, 1)));
        // Slot 8 is selected before any tokens are given, so with zero tokens the hand stays on
        // slot 8 rather than on the block.
        host.select(alice, 8);
        if (tokens > 0) {
            host.give(alice, new ItemStack(ModItems.ARCADE_TOKEN, tokens));
            hold(ModItems.ARCADE_TOKEN);
        }
    }

    private void hold(Item item) {
        // Picks the first hotbar slot holding the item; if none holds it, the selection stays as
        // it was.
        for (int slot = 0; slot < 9; slot++) {
            if (alice.getInventory().getItem(slot).is(item)) {
                host.select(alice, slot);
                return;
            }
        }
    }

    /** Right-clicks the machine and lets the screen the server's payload opens come up. */
    private void open(Direction face) {
        host.useBlock(alice, AT, face);
        host.tick(2);
    }

    /** The first widget on the open screen whose label starts with {@code label}. */
    private AbstractWidget widget(String label) {
        return mc.gui.screen().children().stream().filter(w -> w.getMessage().getString().startsWith(label))
                .findFirst().orElseThrow(() -> new AssertionError("no widget " + label));
    }

    /** Clicks the middle of a widget of a screen that draws its widgets scaled by {@code scale}. */
    private void click(AbstractWidget w, double scale) {
        // The widget's coordinates are in the scaled panel's space; multiplying by the scale gives
        // window pixels.
        mc.click((w.getX() + w.getWidth() / 2.0) * scale, (w.getY() + w.getHeight() / 2.0) * scale);
    }

    private void click(String label) {
        click(widget(label), 1);
    }

    private void press(int key) {
        mc.keyPress(key);
        mc.keyRelease(key);
    }

    private void tickUntil(BooleanSupplier done, int seconds) {
        // A second is 20 ticks; the check fails if the condition still does not hold when time
        // runs out.
        for (int i = 0; i < seconds * 20 && !done.getAsBoolean(); i++) {
            host.tick(1);
        }
        assertTrue(done.getAsBoolean());
    }

    private int count(Item item) {
        return ArcadeNetworking.countItems(alice, item);
    }

    private static Properties optionsFile() throws IOException {
        Properties props = new Properties();
        Path file = FabricLoader.getInstance().getConfigDir().resolve("minigamesarcade-client.properties");
        try (Reader in = Files.newBufferedReader(file)) {
            props.load(in);
        }
        return props;
    }

    // The wall's server rules: AroundTheArcadeTest.
    @Test
    void leaderboardConfigScreenSavesTheChosenGameAndRowCap() {
        place(ModBlocks.LEADERBOARD, 0);
        open(Direction.SOUTH);
        assertInstanceOf(LeaderboardConfigScreen.class, mc.gui.screen());
        // The panel is scaled down to fit the window's height, as the screen works it out.
        int panelH = 146 + (LeaderboardBlockEntity.gameIds().size() + 2) / 3 * 16;
        // The scale leaves 8 pixels of margin and stays between 0.4 and 1, in float math like the
        // screen's own.
        double scale = Math.max(0.4f, Math.min(1f, (mc.gui.screen().height - 8) / (float) panelH));
        click(widget(LeaderboardStyle.title("snake")), scale);
        click(widget("Rows"), scale); // Auto → 5
        click(widget("Save"), scale);
        assertNull(mc.gui.screen());
        host.tick(1);
        LeaderboardBlockEntity board = (LeaderboardBlockEntity) host.server().overworld().getBlockEntity(AT);
        assertEquals(List.of("snake", 5), List.of(board.games(), board.rows()));
        assertTrue(said(alice.overlayMessages(), "minigamesarcade.leaderboard.saved"));
    }

    @Test
    void neonSignEditorTypesTwoLinesPicksAColourAndSaves() {
        place(ModBlocks.NEON_SIGN, 0);
        open(Direction.SOUTH);
        assertInstanceOf(NeonSignEditScreen.class, mc.gui.screen());
        host.tick(4); // edits are at least 250 ms apart, across tests too
        // Eight backspaces clear whatever the line held before.
        for (int i = 0; i < 8; i++) press(GLFW.GLFW_KEY_BACKSPACE);
        mc.type("HIGH");
        press(GLFW.GLFW_KEY_ENTER); // on to the second line
        for (int i = 0; i < 8; i++) press(GLFW.GLFW_KEY_BACKSPACE);
        mc.type("SCORE");
        click(mc.gui.screen().children().get(2 + 3), 1); // the fourth swatch, after the two lines
        click("Done");
        assertNull(mc.gui.screen());
        host.tick(1);
        NeonSignBlockEntity sign = (NeonSignBlockEntity) host.server().overworld().getBlockEntity(AT);
        assertEquals(List.of("HIGH", "SCORE", 3), List.of(sign.line(0), sign.line(1), sign.color()));
    }

    @Test
    void photoBoothPrintsASingleShotAndAStripOfFourAsFilledMaps() {
        place(ModBlocks.PHOTO_BOOTH, 4);
        open(Direction.SOUTH);
        assertInstanceOf(PhotoBoothScreen.class, mc.gui.screen());
        click("Shoot"); // a single shot, 1 token: the screen closes for the countdown
        host.tick(2);
        assertNull(mc.gui.screen());
        assertEquals(3, count(ModItems.ARCADE_TOKEN));
        tickUntil(() -> count(Items.FILLED_MAP) == 1, 6);
        tickUntil(() -> !PhotoSession.active(), 3); // the print is shown, then the booth takes the next session

        open(Direction.SOUTH);
        click("Strip");
        click("Shoot");
        // The strip of four uses the remaining three tokens and may take up to 25 seconds.
        tickUntil(() -> count(Items.FILLED_MAP) == 2, 25);
        assertEquals(0, count(ModItems.ARCADE_TOKEN));
        // Five prints in all: the single shot and the strip's four.
        assertEquals(5, got(alice, PhotoNetworking.PrintedPayload.class).stream()
                .filter(p -> p.status() == 0).count()); // every shot printed
        MapItemSavedData single = map(0);
        MapItemSavedData strip = map(1);
        assertFalse(Arrays.equals(single.colors, strip.colors));
        for (byte[] px : List.of(single.colors, strip.colors)) {
            int set = 0;
            for (byte b : px) if (b != 0) set++;
            // More than half the map's pixels are non-zero.
            assertTrue(set > px.length / 2, "a filled picture");
        }
    }

    /** The map data of the {@code n}th filled map in Alice's inventory. */
    private MapItemSavedData map(int n) {
        List<ItemStack> maps = new ArrayList<>();
        for (int i = 0; i < alice.getInventory().getContainerSize(); i++) {
            if (alice.getInventory().getItem(i).is(Items.FILLED_MAP)) maps.add(alice.getInventory().getItem(i));
        }
        return host.server().overworld().getMapData(maps.get(n).get(DataComponents.MAP_ID));
    }

    // The song played on the screen to a paid result is SkillMachinesTest's; here the calibration.
    @Test
    void danceDashCalibrationSetsTheOffsetFromTapsOnTheBeat() throws IOException {
        place(ModBlocks.DANCE_DASH, 0);
        open(Direction.UP);
        assertInstanceOf(DanceScreen.class, mc.gui.screen());
        press(GLFW.GLFW_KEY_C);
        long start = System.nanoTime(); // the calibration clock: 1.2 s lead-in, then a beat every 600 ms
        for (int beat = 4; beat < 20; beat++) { // after the four count-in beats, each tapped 40 ms late
            // Beat n is due 1200 + 600n + 40 ms after the start; beat 4 falls at 3640 ms,
            // converted here to nanoseconds.
            long due = start + (long) ((1200 + beat * 600 + 40) * 1e6);
            // Ticking stops 60 ms early and parking covers the rest, so the tap lands close to its
            // due time.
            while (System.nanoTime() < due - 60_000_000L) {
                host.tick(1);
            }
            // If the due time has already passed, parkNanos returns at once.
            LockSupport.parkNanos(due - System.nanoTime());
            press(GLFW.GLFW_KEY_LEFT);
        }
        tickUntil(() -> ArcadeClientConfig.danceOffsetMs != 0, 2);
        int offset = ArcadeClientConfig.danceOffsetMs;
        // The offset must come within 10 ms of the 40 ms lateness tapped in.
        assertTrue(Math.abs(offset - 40) <= 10, "offset " + offset);
        assertEquals(String.valueOf(offset), optionsFile().getProperty("dance_offset_ms"));
    }

    // The race driven to a paid result is SkillMachinesTest's; here leaving it with Esc.
    @Test
    void pigRushEscTwiceLeavesTheRaceAndTheServerDropsIt() {
        place(ModBlocks.RACE_CABINET, 2);
        open(Direction.SOUTH);
        assertInstanceOf(PigRushScreen.class, mc.gui.screen());
        press(GLFW.GLFW_KEY_1);
        host.tick(2);
        RaceNetworking.StartedPayload go = last(alice, RaceNetworking.StartedPayload.class);
        assertEquals(RaceNetworking.START_OK, go.status());
        press(GLFW.GLFW_KEY_ESCAPE); // the first Esc only arms
        host.tick(1);
        assertInstanceOf(PigRushScreen.class, mc.gui.screen());
        press(GLFW.GLFW_KEY_ESCAPE);
        // The second Esc closes the screen at once.
        assertNull(mc.gui.screen());
        host.tick(1);
        // The run is gone on the server: a submit for it gets no answer (a live run would get a refusal).
        ClientPlayNetworking.send(new RaceNetworking.SubmitPayload(AT, go.token(), new byte[] {4}));
        host.tick(1);
        assertEquals(List.of(), got(alice, RaceNetworking.ResultPayload.class));
        // Neither of the two tokens comes back after leaving.
        assertEquals(0, count(ModItems.ARCADE_TOKEN));
    }

    // The match on the server: CabinetArcadeTest.
    @Test
    void duelLobbyListsTheNearbyPlayerAndTheMatchPlaysToItsEnd() {
        place(ModBlocks.ARCADE_CABINET, 1);
        ServerPlayer bob = host.join("Bob");
        // Bob stands two blocks from Alice, close enough to be listed in the lobby.
        host.moveTo(bob, alice.position().add(2, 0, 0));
        host.give(bob, new ItemStack(ModItems.ARCADE_TOKEN));
        open(Direction.SOUTH);
        assertInstanceOf(ArcadeMenuScreen.class, mc.gui.screen());
        click("Duel");
        assertInstanceOf(DuelLobbyScreen.class, mc.gui.screen());
        click("Bob"); // Snake Duel is picked
        host.tick(1);
        assertEquals(DuelRules.SNAKE, DuelManager.pendingFrom(bob));
        host.runCommand(bob, "/arcade duel accept");
        host.tick(2);
        assertInstanceOf(DuelScreen.class, mc.gui.screen());
        // Waits out the countdown plus two ticks so that the key lands in live play.
        host.tick(DuelRules.COUNTDOWN_TICKS + 2);
        press(GLFW.GLFW_KEY_W); // Alice's snake turns up into the wall
        tickUntil(() -> !got(alice, DuelNetworking.EndPayload.class).isEmpty(), 3);
        assertEquals(1, last(alice, DuelNetworking.EndPayload.class).winner());
        host.tick(1);
        press(GLFW.GLFW_KEY_SPACE); // the screen shows the end; Space leaves it
        assertNull(mc.gui.screen());
        // Bob, the winner, holds 12 prize tickets.
        assertEquals(12, ArcadeNetworking.countItems(bob, ModItems.PRIZE_TICKET));
    }

    // The sneak-use mute on the server: AroundTheArcadeTest.
    @Test
    void ambientToggleKeyTurnsAllMachineMusicOffAndOn() {
        place(ModBlocks.ARCADE_CABINET, 0);
        // Twenty ticks give the machine's loop time to start.
        host.tick(20);
        assertTrue(machineMusicPlays());
        host.bindKey("key.minigamesarcade.ambient_toggle", GLFW.GLFW_KEY_M);
        press(GLFW.GLFW_KEY_M);
        host.tick(30); // the loop fades out
        assertFalse(ArcadeClientConfig.ambientMusic);
        assertTrue(said(mc.player.overlayMessages(), "minigamesarcade.ambient.all_off"));
        assertFalse(machineMusicPlays());
        press(GLFW.GLFW_KEY_M);
        host.tick(20);
        assertTrue(ArcadeClientConfig.ambientMusic);
        assertTrue(machineMusicPlays());
    }

    /** A machine's music loop is playing, and audible. */
    private boolean machineMusicPlays() {
        // Only this machine's attract loops count, and only while audible, so a loop faded to zero
        // counts as off.
        return mc.getSoundManager().engine().playing().stream().anyMatch(s -> s instanceof ArcadeSoundSettings.Tagged t
                && t.arcadeKind() == ArcadeSoundSettings.KIND_ATTRACT && AT.equals(t.arcadePos()) && s.getVolume() > 0);
    }

    /** Sneak-use of the sound tuner in the air opens its screen. */
    private void openTuner() {
        host.give(alice, new ItemStack(ModItems.SOUND_TUNER));
        hold(ModItems.SOUND_TUNER);
        host.sneak(alice, true);
        host.useItem(alice, InteractionHand.MAIN_HAND);
        host.tick(1);
    }

    @Test
    void soundTunerScreenSetsTheVolumesAndMutesAllMachines() {
        openTuner();
        assertInstanceOf(SoundTunerScreen.class, mc.gui.screen());
        AbstractWidget music = widget("Music");
        // The slider's track is inset 4 pixels on each side; its middle sets 50%.
        mc.click(music.getX() + 4 + (music.getWidth() - 8) * 0.5, music.getY() + 10); // the slider's middle
        assertEquals("Music: 50%", music.getMessage().getString());
        assertEquals(0.5f, ArcadeSoundSettings.volume(ArcadeSoundSettings.KIND_MUSIC, null));
        // Effects stay at full volume until the machines are muted.
        assertEquals(1f, ArcadeSoundSettings.volume(ArcadeSoundSettings.KIND_SFX, null));
        click("Machines not muted");
        assertEquals(0f, ArcadeSoundSettings.volume(ArcadeSoundSettings.KIND_SFX, null));
        press(GLFW.GLFW_KEY_ESCAPE);
        assertNull(mc.gui.screen());
    }

    // Leaving by sneak and the refunds on the server: SkillMachinesTest.
    @Test
    void escDuringALiveSessionQuitsItWithTheRefund() {
        place(ModBlocks.SKEE_BALL, 1);
        host.useBlock(alice, AT, Direction.UP);
        host.tick(2);
        assertEquals(AT, ClientSkee.playingAt());
        ArcadeClientConfig.escQuitsSessions = false; // with the tuner's option off, Esc only pauses
        press(GLFW.GLFW_KEY_ESCAPE);
        host.tick(2);
        assertEquals(AT, ClientSkee.playingAt());
        press(GLFW.GLFW_KEY_ESCAPE); // back to the game
        host.tick(1);
        ArcadeClientConfig.escQuitsSessions = true;
        press(GLFW.GLFW_KEY_ESCAPE);
        host.tick(2);
        assertNull(ClientSkee.playingAt());
        // The one token paid for the session is refunded.
        assertEquals(1, count(ModItems.ARCADE_TOKEN));
        assertTrue(said(alice.chatMessages(), "minigamesarcade.session.refunded", 1));
    }

    @Test
    void clientOptionsAreWrittenToTheFileAndReadBackClamped() throws IOException {
        openTuner();
        click("Esc leaves games: on");
        press(GLFW.GLFW_KEY_ESCAPE); // closing the tuner writes the file
        Properties file = optionsFile();
        assertEquals("false", file.getProperty("esc_quits_sessions"));

        file.setProperty("dance_speed", "9"); // edited by hand: out of range, and not a number
        file.setProperty("ambient_range", "far");
        try (var out = Files.newBufferedWriter(FabricLoader.getInstance().getConfigDir()
                .resolve("minigamesarcade-client.properties"))) {
            file.store(out, null);
        }
        ArcadeClientConfig.escQuitsSessions = true;
        ArcadeClientConfig.load(); // as the next start reads it
        assertFalse(ArcadeClientConfig.escQuitsSessions);
        // The value 9 is clamped to the 5.0 maximum.
        assertEquals(5.0, ArcadeClientConfig.danceSpeed);
        // A value that is not a number falls back to 10.
        assertEquals(10, ArcadeClientConfig.ambientRange);
        // Loading writes the clamped value back to the file.
        assertEquals("5.0", optionsFile().getProperty("dance_speed"));
    }
}
