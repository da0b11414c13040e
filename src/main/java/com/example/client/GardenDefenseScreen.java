/*
 * Client screen for one arcade garden-defense machine, identified by a block position. It shows a
 * menu for choosing a level and a card loadout and for buying cards or slots over the network,
 * then runs the chosen level locally. start() asks the server to begin, and onStarted builds a
 * GardenSim from the server's level, seed and loadout. Each rendered frame advances the sim in
 * fixed 50 ms ticks, and every accepted click or key becomes an action code logged as a (tick,
 * code) pair. submit() sends that log and onResult shows the outcome, while the phase field
 * decides which handlers and packets take effect.
 */
package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.GardenSim;
import com.example.arcade.ScoreEntry;
import com.example.network.GardenNetworking;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import org.lwjgl.glfw.GLFW;

/**
 * Garden Defense: the menu (levels, cards, loadout slots) and the lawn. A run steps GardenSim
 * locally at 20 ticks a second of real time and records every accepted action with its tick; the
 * finished (or abandoned) run is submitted as that log and the server replays it.
 */
public class GardenDefenseScreen extends Screen {
    /**
     * Size of the lawn in sim units. Drawing scales it up by scale(), and clicks are divided back
     * down into these units.
     */
    private static final int VW = (int) GardenSim.VW, VH = (int) GardenSim.VH;
    /**
     * Size of the menu panel in GUI pixels, centred by px() and py().
     */
    private static final int PW = 320, PH = 196;
    /**
     * Marks the shovel as the selected slot. It differs from -1 (nothing selected) and from any
     * card slot index, which counts up from 0.
     */
    private static final int SHOVEL = -2;

    /**
     * Phases move MENU to STARTING (request sent), then to PLAY or back to MENU, then PLAY to
     * SUBMITTING to RESULT, and RESULT goes to STARTING again or back to MENU.
     */
    private enum Phase { MENU, STARTING, PLAY, SUBMITTING, RESULT }

    /** A short atlas animation: frames cells from (col, row), over life ms. */
    private record Fx(int col, int row, int frames, float x, float y, int size, long born, long life) {}

    /**
     * Identifies the machine. onProgress, onStarted and onResult drop any payload carrying another
     * position.
     */
    private final BlockPos pos;
    private GardenNetworking.View view;
    private List<ScoreEntry> top;
    /**
     * Index into GardenSim.LEVELS for the level that will be started.
     */
    private int level;
    /**
     * Bitmask of chosen cards, where bit c means card c is in the loadout. cardClicked only adds a
     * bit while the bit count is below view.slots().
     */
    private int loadout;
    private Phase phase = Phase.MENU;
    private String message = "";
    private int messageColor;

    private GardenSim sim;
    private long token;
    /**
     * Flat log of pairs [tick, code, tick, code, ...]. actionCount counts ints, not actions, so it
     * always stays even.
     */
    private int[] actions = new int[64];
    private int actionCount;
    private long lastMs;
    /**
     * Real milliseconds not yet turned into sim ticks. It doubles as the interpolation factor acc
     * / 50 for drawing and clicking.
     */
    private double acc;
    private int selSlot = -1;
    private final List<Fx> fx = new ArrayList<>();
    private String banner = "";
    private long bannerMs;
    /**
     * Time of the first Escape press. The far-past start keeps the two-second confirm window
     * closed when the screen opens.
     */
    private long escArmMs = -10_000;
    private GardenNetworking.ResultPayload result;

    public GardenDefenseScreen(GardenNetworking.OpenPayload p) {
        super(Component.translatable("minigamesarcade.game.garden_defense"));
        this.pos = p.pos();
        // onOpen must run before the next line because it fills view. Since phase is still MENU,
        // it also sets loadout from the server's saved one.
        onOpen(p);
        this.level = view.unlocked();
    }

    public BlockPos pos() {
        return pos;
    }

    private static String tr(String key, Object... args) {
        return Component.translatable("minigamesarcade.garden." + key, args).getString();
    }

    private static String levelName(int l) {
        return tr("level." + GardenSim.LEVELS[l].id());
    }

    private void sound(SoundEvent ev, float pitch, float volume) {
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(ev, pitch, volume));
    }

    private void message(String text, int color) {
        message = text;
        messageColor = color;
    }

    // ---- packets ----

    /** Fresh progress and top scores; a run in progress is left alone. */
    public void onOpen(GardenNetworking.OpenPayload p) {
        view = p.view();
        top = p.top();
        // Outside MENU the loadout of the current or last run stays as it is. The result screen's
        // menu button restores the saved loadout later.
        if (phase == Phase.MENU) loadout = view.loadout();
    }

    public void onProgress(GardenNetworking.ProgressPayload p) {
        if (!p.pos().equals(pos)) return;
        // Cards present in the new view but not the old one. For example, old cards 0b0101 and new
        // 0b0111 give 0b0010.
        int bought = p.view().cards() & ~view.cards();
        view = p.view();
        // Freshly bought cards join the loadout only when at least one slot is still free.
        if (Integer.bitCount(loadout) < view.slots()) loadout |= bought;
        switch (p.message()) {
            case GardenNetworking.MSG_BOUGHT -> {
                message(tr("bought"), 0xFF39FF6A);
                sound(SoundEvents.VILLAGER_YES, 1.2f, 0.6f);
            }
            case GardenNetworking.MSG_NO_COINS -> message(tr("no_coins"), 0xFFFF5252);
            case GardenNetworking.MSG_NOT_FOR_SALE -> message(tr("not_for_sale"), 0xFFFF5252);
            default -> { }
        }
        // Rebuilding the buttons lets the slot-purchase button and its price follow the new slot
        // count.
        rebuildWidgets();
    }

    private void start() {
        // Starts only from the menu or the result screen, so a second Enter while a request is
        // pending or a run is going does nothing.
        if (phase != Phase.MENU && phase != Phase.RESULT) return;
        int cost = ArcadeEconomy.gardenCost(level);
        // This is a local check on coins. The server may still refuse, which onStarted reports as
        // START_NO_FUNDS.
        if (!ClientArcadeState.freePlay() && ClientArcadeState.wallet() < cost) {
            message(Component.translatable("minigamesarcade.coin.need", cost).getString(), 0xFFFF5252);
            sound(SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 0.8f);
            return;
        }
        if (loadout == 0) {
            message(tr("empty_loadout"), 0xFFFF5252);
            return;
        }
        // The phase is set before sending, so init adds no buttons and key presses cannot send a
        // second request.
        phase = Phase.STARTING;
        message("", 0);
        rebuildWidgets();
        ClientPlayNetworking.send(new GardenNetworking.StartPayload(pos, level, loadout));
    }

    public void onStarted(GardenNetworking.StartedPayload p) {
        if (phase != Phase.STARTING || !p.pos().equals(pos)) return;
        if (!p.ok()) {
            phase = Phase.MENU;
            // Maps the refusal status to a message. Any status other than funds or a locked level
            // reads as invalid.
            message(switch (p.status()) {
                case GardenNetworking.START_NO_FUNDS ->
                        Component.translatable("minigamesarcade.coin.need", ArcadeEconomy.gardenCost(level)).getString();
                case GardenNetworking.START_LOCKED -> tr("locked");
                default -> Component.translatable("minigamesarcade.coin.invalid").getString();
            }, 0xFFFF5252);
            sound(SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 0.8f);
            rebuildWidgets();
            return;
        }
        token = p.token();
        // The sim uses the level, seed and loadout echoed by the server, not the local fields, so
        // the local run matches what the server will replay.
        sim = new GardenSim(p.level(), p.seed(), GardenSim.cardsOf(p.loadout()));
        // Turned on before the first step. update reads sim.events after every step to drive
        // effects and sounds.
        sim.recordEvents = true;
        // Per-run state is cleared here because "again" from the result screen reuses this screen
        // object.
        actionCount = 0;
        selSlot = -1;
        fx.clear();
        banner = "";
        result = null;
        acc = 0;
        // Restarting the clock here keeps the time spent waiting for the server from turning into
        // a burst of ticks.
        lastMs = ArcadeFrame.now();
        phase = Phase.PLAY;
        rebuildWidgets();
        sound(SoundEvents.ZOMBIE_AMBIENT, 1.3f, 0.5f);
    }

    /** Sends the log; a run not over yet is given up at the current tick. */
    private void submit() {
        // Only the first call per run sends anything. A finished run, a double Escape and closing
        // the screen all end up here.
        if (phase != Phase.PLAY) return;
        phase = Phase.SUBMITTING;
        // A finished run reports the tick it ended on, while an unfinished one reports the tick it
        // has reached.
        int end = sim.over() ? sim.endTick : sim.tick;
        // The log is trimmed to the filled length.
        ClientPlayNetworking.send(new GardenNetworking.SubmitPayload(pos, token, end,
                Arrays.copyOf(actions, actionCount)));
    }

    public void onResult(GardenNetworking.ResultPayload p) {
        if (phase != Phase.SUBMITTING || !p.pos().equals(pos)) return;
        result = p;
        // The result carries fresh progress such as coins, unlocks and best scores for the menu.
        view = p.view();
        phase = Phase.RESULT;
        rebuildWidgets();
        if (p.won()) sound(SoundEvents.PLAYER_LEVELUP, 1.1f, 0.7f);
    }

    @Override
    public void removed() {
        // Closing the screen during a run submits it as given up. In every other phase submit
        // returns at once.
        submit();
        super.removed();
    }

    // ---- the run ----

    /** Applies one action now and logs it with the tick it applied at. */
    private boolean act(int code) {
        // The log holds at most MAX_ACTIONS pairs. Because of the short-circuit, sim.apply is not
        // even tried once the cap is reached, and a refused action is neither applied nor logged.
        if (actionCount + 2 > GardenSim.MAX_ACTIONS * 2 || !sim.apply(code)) return false;
        // The log doubles when full. The initial 64 ints hold 32 actions before the first growth.
        if (actionCount + 2 > actions.length) actions = Arrays.copyOf(actions, actions.length * 2);
        // sim.tick is recorded as it stands after apply, so the replay can apply the action at the
        // same tick.
        actions[actionCount++] = sim.tick;
        actions[actionCount++] = code;
        return true;
    }

    private void update(long now) {
        // Elapsed time is clamped to 0–250 ms. A clock going backwards adds nothing, and a long
        // stall adds at most five ticks' worth.
        acc += Math.min(250, Math.max(0, now - lastMs));
        lastMs = now;
        int steps = 0;
        // Each frame runs at most five 50 ms ticks and stops as soon as the run is over. For
        // example, 130 ms of backlog runs two ticks and keeps 30 ms.
        while (acc >= 50 && steps < 5 && !sim.over()) {
            acc -= 50;
            steps++;
            sim.step();
            for (GardenSim.Event e : sim.events) event(e, now);
        }
        // A backlog above 200 ms is dropped instead of being carried into the next frame.
        if (acc > 200) acc = 0;
        // This runs once per run, because submit moves the phase out of PLAY and update is then no
        // longer called.
        if (sim.over()) {
            banner = tr(sim.won ? "won" : "lost");
            bannerMs = now;
            sound(sim.won ? SoundEvents.NOTE_BLOCK_CHIME.value() : SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 1f, 0.8f);
            submit();
        }
    }

    private void event(GardenSim.Event e, long now) {
        switch (e.type()) {
            // Each effect plays consecutive atlas columns starting at (col, row). A kill shows
            // three frames over 300 ms at size 24.
            case GardenSim.EV_KILL -> fx.add(new Fx(6, 7, 3, e.x(), e.y(), 24, now, 300));
            case GardenSim.EV_EXPLODE, GardenSim.EV_BOOM -> {
                fx.add(new Fx(9, 7, 2, e.x(), e.y(), 48, now, 400));
                sound(SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 0.8f, 0.4f);
            }
            case GardenSim.EV_PLANT -> sound(SoundEvents.WOOD_PLACE, 1.0f, 0.6f);
            case GardenSim.EV_COLLECT -> sound(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.4f, 0.4f);
            case GardenSim.EV_WAVE -> {
                int a = e.a();
                // The wave argument is packed: bit 512 marks a boss, bit 256 the final wave, and
                // the low 8 bits hold the wave number. For example, a = 261 (256 + 5) shows the
                // final-wave banner and rings the bell at the lower pitch.
                banner = (a & 512) != 0 ? tr("boss") : (a & 256) != 0 ? tr("final_wave")
                        : tr("wave", a & 255, sim.lv.waves());
                bannerMs = now;
                sound(SoundEvents.NOTE_BLOCK_BELL.value(), (a & 256) != 0 ? 0.7f : 1.0f, 0.7f);
            }
            default -> { }
        }
    }

    // ---- input ----

    private float scale() {
        // The largest scale that fits the lawn with a 4-pixel margin on each side, never below
        // 0.5.
        return Math.max(0.5f, Math.min((width - 8) / (float) VW, (height - 8) / (float) VH));
    }

    private int vx0() {
        // Left edge that centres the scaled lawn. vy0 does the same vertically.
        return (int) ((width - VW * scale()) / 2);
    }

    private int vy0() {
        return (int) ((height - VH * scale()) / 2);
    }

    private int px() {
        return width / 2 - PW / 2;
    }

    private int py() {
        // The panel's top edge never goes above y = 2 on short windows.
        return Math.max(2, height / 2 - PH / 2);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        if (phase == Phase.PLAY) {
            if (key == GLFW.GLFW_KEY_ESCAPE) {
                long now = ArcadeFrame.now();
                // Two Escape presses within two seconds give the run up. The first only arms the
                // window, and returning true keeps the screen from closing.
                if (now - escArmMs < 2000) submit();
                else escArmMs = now;
                return true;
            }
            // Keys 1, 2, 3 and so on select slot 0, 1, 2 and so on, only up to the number of slots
            // in the run.
            if (key >= GLFW.GLFW_KEY_1 && key < GLFW.GLFW_KEY_1 + sim.slots.length) {
                pick(key - GLFW.GLFW_KEY_1);
                return true;
            }
        } else if ((key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_SPACE) && phase != Phase.STARTING) {
            start();
            return true;
        }
        return super.keyPressed(event);
    }

    private void pick(int slot) {
        // Because && binds tighter than ||, the shovel can always be picked, while a card can be
        // picked only when recharged and affordable. Picking the selected slot again clears the
        // selection.
        if (slot == SHOVEL || sim.rechargeFrac(slot) <= 0 && sim.sun >= GardenSim.COST[sim.slots[slot]]) {
            selSlot = selSlot == slot ? -1 : slot;
            sound(SoundEvents.NOTE_BLOCK_HAT.value(), 1.6f, 0.5f);
        } else {
            sound(SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 0.5f);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Buttons get the click first.
        if (super.mouseClicked(event, doubleClick)) return true;
        // The mouse position is converted to lawn units with the same origin and scale used for
        // drawing.
        if (phase == Phase.PLAY) return playClick((event.x() - vx0()) / scale(), (event.y() - vy0()) / scale(),
                event.button());
        if (phase != Phase.MENU || event.button() != 0) return false;
        int px = px(), py = py();
        double mx = event.x(), my = event.y();
        for (int l = 0; l < GardenSim.LEVEL_COUNT; l++) {
            // Level rows are 13 pixels tall starting at py + 36, the same layout drawMenu uses.
            if (mx >= px + 8 && mx < px + 160 && my >= py + 36 + l * 13 && my < py + 49 + l * 13) {
                // Any level up to and including the highest unlocked one can be chosen.
                if (l <= view.unlocked()) {
                    level = l;
                    rebuildWidgets();
                } else {
                    message(tr("locked"), 0xFFFF5252);
                }
                return true;
            }
        }
        int c = cardAt(mx, my);
        if (c >= 0) {
            cardClicked(c);
            return true;
        }
        return false;
    }

    private int cardAt(double mx, double my) {
        int gx = px() + 170, gy = py() + 34;
        if (mx < gx || my < gy || mx >= gx + 90 || my >= gy + 90) return -1;
        // The card grid is 3 by 3 with 30-pixel cells, numbered row-major. For example, an offset
        // of (65, 40) gives row 1, column 2, which is card 5.
        return (int) ((my - gy) / 30) * 3 + (int) ((mx - gx) / 30);
    }

    /** Whether a card can be bought now, as the server's Progress.forSale. */
    private boolean forSale(int c) {
        // An owned card is never for sale. A card gated by a level can be bought once that level
        // is beaten, and any other card always can.
        if (view.owns(c)) return false;
        for (int l = 0; l < GardenSim.LEVEL_COUNT; l++) {
            if (GardenSim.LEVELS[l].unlockCard() == c) return view.beat(l);
        }
        return true;
    }

    private void cardClicked(int c) {
        if (view.owns(c)) {
            // Owned cards toggle in and out of the loadout. Adding one needs a free slot,
            // otherwise the player sees a warning.
            if ((loadout & 1 << c) != 0) loadout &= ~(1 << c);
            else if (Integer.bitCount(loadout) < view.slots()) loadout |= 1 << c;
            else message(tr("slots_full"), 0xFFFFB74D);
        } else if (forSale(c)) {
            ClientPlayNetworking.send(new GardenNetworking.BuyPayload(pos, c));
        } else {
            // gateLevel is zero-based, so one is added for the level number shown.
            message(tr("card_locked", gateLevel(c) + 1), 0xFFFFB74D);
        }
    }

    private static int gateLevel(int c) {
        for (int l = 0; l < GardenSim.LEVEL_COUNT; l++) {
            if (GardenSim.LEVELS[l].unlockCard() == c) return l;
        }
        // A card that no level gates reports level 0.
        return 0;
    }

    private boolean playClick(double x, double y, int button) {
        // A right click only clears the selection.
        if (button == 1) {
            selSlot = -1;
            return true;
        }
        // Orbs are hit-tested at the interpolated positions they are drawn at. A distance squared
        // under 100 means within 10 lawn units.
        float a = (float) Math.min(1, acc / 50);
        for (GardenSim.Orb o : sim.orbs) {
            float ox = o.px + (o.x - o.px) * a, oy = o.py + (o.y - o.py) * a;
            if ((x - ox) * (x - ox) + (y - oy) * (y - oy) < 100) {
                // Collecting is an action too, so it is logged and replayed. The click counts as
                // handled even if the sim refuses it.
                act(GardenSim.collect(o.id));
                return true;
            }
        }
        // The strip above the grid is the seed bank. The shovel starts at x = 272 and card slots
        // are 27 units wide from x = 30, matching drawDeck.
        if (y < GardenSim.GY - 2) {
            if (x >= 272) pick(SHOVEL);
            else if (x >= 30 && (int) ((x - 30) / 27) < sim.slots.length) pick((int) ((x - 30) / 27));
            return true;
        }
        // floor is used so points left of or above the grid give negative indices. Plain
        // truncation would turn -0.5 into cell 0.
        int col = (int) Math.floor((x - GardenSim.GX) / GardenSim.CW), row = (int) Math.floor((y - GardenSim.GY) / GardenSim.CH);
        if (col < 0 || col >= GardenSim.COLS || row < 0 || row >= GardenSim.ROWS || selSlot == -1) return false;
        // The selection clears only after a successful plant or dig, so a refused attempt can be
        // retried.
        if (act(selSlot == SHOVEL ? GardenSim.shovel(row, col) : GardenSim.plant(selSlot, row, col))) selSlot = -1;
        else sound(SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 0.5f);
        return true;
    }

    // ---- widgets ----

    @Override
    protected void init() {
        // This is called on every rebuildWidgets. Only MENU and RESULT get buttons, while
        // STARTING, PLAY and SUBMITTING have none.
        int px = px(), py = py();
        if (phase == Phase.MENU) {
            // The cost tag is captured when the button is built. Choosing a level rebuilds the
            // widgets, so the tag follows the level.
            int cost = ArcadeEconomy.gardenCost(level);
            addRenderableWidget(new NeonButton(px + PW - 100, py + PH - 24, 90, 18,
                    Component.literal(tr("start")), 0xFF8BC34A, this::start)
                    .tag(() -> ClientArcadeState.freePlay()
                            ? Component.translatable("minigamesarcade.coin.free_tag").getString()
                            : Component.translatable("minigamesarcade.coin.cost", cost).getString()));
            int price = ArcadeEconomy.gardenSlotPrice(view.slots());
            // A negative price hides the slot-purchase button.
            if (price >= 0) {
                addRenderableWidget(new NeonButton(px + 264, py + 70, 50, 14, Component.literal(tr("buy_slot")),
                        0xFFFFD54F, () -> ClientPlayNetworking.send(
                                new GardenNetworking.BuyPayload(pos, GardenNetworking.BUY_SLOT)))
                        .tag(() -> String.valueOf(price)));
            }
        } else if (phase == Phase.RESULT) {
            int by = height / 2 + 40;
            addRenderableWidget(new NeonButton(width / 2 - 94, by, 90, 18, Component.literal(tr("again")),
                    0xFF39FF6A, this::start));
            addRenderableWidget(new NeonButton(width / 2 + 4, by, 90, 18, Component.literal(tr("menu")),
                    0xFF3EF0FF, () -> {
                        // Going back to the menu restores the loadout saved on the server.
                        phase = Phase.MENU;
                        loadout = view.loadout();
                        rebuildWidgets();
                    }));
        }
    }

    // ---- drawing ----

    private static void sprite(GuiGraphicsExtractor g, int col, int row, float x, float y, int size, int tint) {
        // Atlas cells are 32 pixels each. The cell at (col, row) is drawn into a square of the
        // given size, rounded to whole pixels.
        g.blit(RenderPipelines.GUI_TEXTURED, GardenArt.atlas(), Math.round(x), Math.round(y), col * 32f, row * 32f,
                size, size, GardenArtPainter.CELL, GardenArtPainter.CELL, GardenArtPainter.ATLAS_W, GardenArt.atlasH(), tint);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        long now = ArcadeFrame.now();
        // The sim is advanced from rendering, so ticks happen only while frames are drawn.
        if (phase == Phase.PLAY) update(now);
        // During SUBMITTING and RESULT the last lawn state stays on screen, with the result panel
        // drawn over it.
        if (sim != null && phase != Phase.MENU && phase != Phase.STARTING) {
            float s = scale();
            int x0 = vx0(), y0 = vy0();
            // The scissor clips to the lawn rectangle, and the translate and scale let drawLawn
            // work in lawn units.
            g.enableScissor(x0, y0, x0 + (int) (VW * s), y0 + (int) (VH * s));
            g.pose().pushMatrix();
            g.pose().translate(x0, y0);
            g.pose().scale(s, s);
            drawLawn(g, now, (mouseX - x0) / s, (mouseY - y0) / s);
            g.pose().popMatrix();
            g.disableScissor();
            if (phase == Phase.RESULT) drawResult(g, now);
        } else {
            drawMenu(g, now, mouseX, mouseY);
        }
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    private void drawLawn(GuiGraphicsExtractor g, long now, float mx, float my) {
        GardenSim s = sim;
        // Moving objects are drawn between their previous position (px) and current position by
        // the share of a tick that has passed. Outside PLAY this is fixed at the current position.
        float a = phase == Phase.PLAY ? (float) Math.min(1, acc / 50) : 1f;
        g.blit(RenderPipelines.GUI_TEXTURED, GardenArt.lawn(), 0, 0, 0f, 0f, VW, VH, VW, VH, VW, VH);
        for (GardenSim.Def d : s.defs) {
            float x = d.x() - 14, y = d.y() - 15;
            boolean slam = d.type == GardenSim.IRON_GOLEM && d.t2 > 0;
            // Defenders alternate atlas rows 3 and 4 every 10 ticks of age and use row 5 while
            // flashing. An iron golem with t2 > 0 uses column 9.
            sprite(g, slam ? 9 : d.type, d.flash > 0 ? 5 : 3 + (d.age / 10) % 2, x, y, 28, 0xFFFFFFFF);
            // The crack overlay column comes from the share of health lost. For example, 30 of 100
            // hp gives (1 - 0.3) * 10 = column 7, capped at 9, and it only appears below 90%
            // health.
            if (GardenArt.cracks() && d.hp < d.max * 0.9f && d.type != GardenSim.TNT) {
                sprite(g, Math.min(9, (int) ((1 - d.hp / d.max) * 10)), 8, x, y, 28, 0xC0FFFFFF);
            }
        }
        for (int r = 0; r < GardenSim.ROWS; r++) {
            float ry = GardenSim.GY + r * GardenSim.CH + GardenSim.CH / 2f;
            // A non-negative cartX means the row's cart is moving. Otherwise a ready cart is drawn
            // smaller, parked left of the grid.
            if (s.cartX[r] >= 0) {
                sprite(g, 13, 6, s.cartPx[r] + (s.cartX[r] - s.cartPx[r]) * a - 12, ry - 12, 24, 0xFFFFFFFF);
            } else if (s.cartReady[r]) {
                sprite(g, 13, 6, GardenSim.GX - 22, ry - 8, 18, 0xFFFFFFFF);
            }
            for (GardenSim.Mob m : s.mobs) {
                if (m.row != r || m.dead) continue;
                int size = GardenSim.isBoss(m.type) ? 40 : 28;
                float x = m.px + (m.x - m.px) * a;
                // Walking frames switch every 8 ticks and eating frames every 4. A flashing mob
                // uses row 2.
                int pose = m.flash > 0 ? 2 : (m.age / (m.eating ? 4 : 8)) % 2;
                // The sprite's bottom sits 14 units below the row centre, and bosses are drawn at
                // size 40 instead of 28.
                sprite(g, m.type, pose, x - size / 2f, ry + 14 - size, size, 0xFFFFFFFF);
            }
        }
        for (GardenSim.Shot sh : s.shots) {
            float ry = GardenSim.GY + sh.row * GardenSim.CH + GardenSim.CH / 2f;
            sprite(g, sh.kind, 7, sh.px + (sh.x - sh.px) * a - 6, ry - 9, 12, 0xFFFFFFFF);
        }
        for (GardenSim.Orb o : s.orbs) {
            // Orbs in their last 3 ticks of life blink on and off every 150 ms.
            if (o.age > GardenSim.SUN_LIFE - 3 && (now / 150) % 2 == 0) continue;
            sprite(g, 11, 6, o.px + (o.x - o.px) * a - 8, o.py + (o.y - o.py) * a - 8, 16, 0xFFFFFFFF);
        }
        // Expired effects are removed before drawing, so the list only grows while effects are
        // alive.
        fx.removeIf(f -> now - f.born() > f.life());
        for (Fx f : fx) {
            // The frame index is elapsed time times frames over life, capped at the last frame.
            // For example, a kill effect 150 ms old shows frame 150 * 3 / 300 = 1.
            int frame = (int) Math.min(f.frames() - 1, (now - f.born()) * f.frames() / f.life());
            sprite(g, f.col() + frame, f.row(), f.x() - f.size() / 2f, f.y() - f.size() / 2f, f.size(), 0xFFFFFFFF);
        }
        // A ghost of the picked card over the hovered free cell.
        int col = (int) Math.floor((mx - GardenSim.GX) / GardenSim.CW), row = (int) Math.floor((my - GardenSim.GY) / GardenSim.CH);
        // The ghost needs a card selected, since the shovel's negative value fails selSlot >= 0,
        // and the hovered cell must be inside the grid and empty.
        if (phase == Phase.PLAY && selSlot >= 0 && col >= 0 && col < GardenSim.COLS && row >= 0 && row < GardenSim.ROWS
                && s.grid[row][col] == null) {
            sprite(g, s.slots[selSlot], 3, GardenSim.GX + col * GardenSim.CW - 0.5f, GardenSim.GY + row * GardenSim.CH - 1,
                    28, 0x80FFFFFF);
        }
        drawDeck(g, now);
        // Progress, wave and score along the bottom strip.
        g.fill(200, 173, 296, 178, 0xA0000000);
        // The bar fills up to 94 units wide with the run's progress.
        g.fill(201, 174, 201 + (int) (94 * s.progress()), 177, 0xFF8BC34A);
        ArcadeFrame.scaledText(g, font, tr("wave", s.wave, s.lv.waves()) + "   " + String.format("%,d", s.score),
                110, 173, 0.6f, 0xFFFFFFFF, true);
        // Banners stay up for 2.2 seconds. End-of-run banners cycle colours.
        if (!banner.isEmpty() && now - bannerMs < 2200) {
            ArcadeFrame.scaledText(g, font, banner, VW / 2f, 80, 1.6f, s.over() ? ArcadeFrame.rainbow(now, 0f) : 0xFFFFD54F, true);
        }
        if (phase == Phase.SUBMITTING) {
            ArcadeFrame.scaledText(g, font, tr("checking"), VW / 2f, 100, 0.8f, 0xFFE6ECFF, true);
        } else if (phase == Phase.PLAY && now - escArmMs < 2000) {
            ArcadeFrame.scaledText(g, font, tr("esc_again"), VW / 2f, 40, 0.8f, 0xFFFFB74D, true);
        }
    }

    /** The seed bank over the top wall: sun, the loadout's cards and the shovel. */
    private void drawDeck(GuiGraphicsExtractor g, long now) {
        GardenSim s = sim;
        g.fill(1, 1, 29, 30, 0xC0201408);
        sprite(g, 11, 6, 7, 2, 16, 0xFFFFFFFF);
        ArcadeFrame.scaledText(g, font, String.valueOf(s.sun), 15, 21, 0.6f, 0xFFFFF176, true);
        for (int i = 0; i < s.slots.length; i++) {
            int x = 30 + i * 27, card = s.slots[i];
            sprite(g, card, 6, x, 1, 28, 0xFFFFFFFF);
            float frac = s.rechargeFrac(i);
            // While recharging, the card is shaded from the top in proportion to the remaining
            // fraction. When it is ready but unaffordable, the whole card is dimmed.
            if (frac > 0) g.fill(x + 3, 2, x + 25, 2 + (int) (27 * frac), 0xA0000000);
            else if (s.sun < GardenSim.COST[card]) g.fill(x + 3, 2, x + 25, 29, 0x60000000);
            ArcadeFrame.scaledText(g, font, String.valueOf(GardenSim.COST[card]), x + 14, 23, 0.5f, 0xFFFFFFFF, false);
            if (selSlot == i) g.outline(x + 2, 1, 24, 29, 0xFFFFD54F);
        }
        sprite(g, 12, 6, 272, 3, 24, 0xFFFFFFFF);
        if (selSlot == SHOVEL) g.outline(271, 2, 26, 26, 0xFFFFD54F);
    }

    private void drawResult(GuiGraphicsExtractor g, long now) {
        GardenNetworking.ResultPayload r = result;
        int cx = width / 2, y = height / 2 - 56;
        g.fill(cx - 110, y - 6, cx + 110, height / 2 + 64, 0xD0100818);
        g.fill(cx - 110, y - 6, cx + 110, y - 5, 0xFF8BC34A);
        // A rejected run shows only the rejection notice and no score or rewards.
        if (!r.valid()) {
            ArcadeFrame.scaledText(g, font, Component.translatable("minigamesarcade.run.rejected").getString(),
                    cx, y + 20, 1.2f, 0xFFFF5252, true);
            return;
        }
        ArcadeFrame.scaledText(g, font, tr(r.won() ? "won" : "lost"), cx, y, 1.5f,
                r.won() ? ArcadeFrame.rainbow(now, 0f) : 0xFFFF8A80, true);
        g.centeredText(font, (r.level() + 1) + ". " + levelName(r.level()), cx, y + 16, 0xFFE6ECFF);
        ArcadeFrame.scaledText(g, font, String.format("%,d", r.score()), cx, y + 28, 1.4f, 0xFFFFFFFF, true);
        String line = tr("coins_won", r.coins()) + "  "
                + Component.translatable("minigamesarcade.run.tickets", r.tickets()).getString();
        // Rank is zero-based and shown one-based. A negative rank means no rank is shown.
        if (r.rank() >= 0) line += "  " + Component.translatable("minigamesarcade.run.rank", r.rank() + 1).getString();
        g.centeredText(font, line, cx, y + 46, 0xFFFFD54F);
        int ly = y + 58;
        if (r.jackpot() > 0) {
            g.centeredText(font, Component.translatable("minigamesarcade.run.jackpot", r.jackpot()).getString(), cx, ly,
                    ArcadeFrame.rainbow(now, 0.3f));
            ly += 11;
        }
        // Names the level after the one just played.
        if (r.unlockedNext()) g.centeredText(font, tr("unlocked", levelName(r.level() + 1)), cx, ly, 0xFF39FF6A);
    }

    private void drawMenu(GuiGraphicsExtractor g, long now, int mouseX, int mouseY) {
        int px = px(), py = py();
        g.fill(px - 2, py - 2, px + PW + 2, py + PH + 2,
                ArcadeFrame.withAlpha(0x8BC34A, 48 + (int) (32 * Math.sin(now / 400.0))));
        g.fill(px, py, px + PW, py + PH, 0xE0101A0C);
        g.fill(px, py, px + PW, py + 1, 0xFF8BC34A);
        ArcadeFrame.neonTitle(g, font, title.getString(), px + PW / 2f, py + 8, 1.3f, now);

        g.text(font, tr("levels"), px + 10, py + 24, 0xFF8A93A8, true);
        for (int l = 0; l < GardenSim.LEVEL_COUNT; l++) {
            int y = py + 36 + l * 13;
            if (l == level) g.fill(px + 7, y - 2, px + 160, y + 10, ArcadeFrame.withAlpha(0x8BC34A, 80));
            boolean open = l <= view.unlocked();
            // Locked levels are grey, beaten levels green, and the rest light.
            int color = !open ? 0xFF5A6070 : view.beat(l) ? 0xFF39FF6A : 0xFFE6ECFF;
            g.text(font, font.plainSubstrByWidth((l + 1) + ". " + levelName(l), 110), px + 10, y, color, false);
            // A best score is shown only once it is above zero.
            if (view.best()[l] > 0) {
                String best = String.valueOf(view.best()[l]);
                g.text(font, best, px + 158 - font.width(best), y, 0xFFFFD54F, false);
            }
        }

        int gx = px + 170, gy = py + 34;
        g.text(font, tr("cards"), gx, py + 24, 0xFF8A93A8, true);
        int hoverCard = cardAt(mouseX, mouseY);
        for (int c = 0; c < GardenSim.CARDS; c++) {
            int x = gx + c % 3 * 30, y = gy + c / 3 * 30;
            boolean owns = view.owns(c);
            // A card the player neither owns nor can buy is drawn from atlas column 9 and greyed
            // out. Cards the player can buy but does not own are greyed and show their price.
            sprite(g, owns || forSale(c) ? c : 9, 6, x, y, 28, owns ? 0xFFFFFFFF : 0xFF707070);
            if ((loadout & 1 << c) != 0) g.outline(x + 1, y, 26, 29, 0xFF39FF6A);
            if (!owns && forSale(c)) {
                ArcadeFrame.scaledText(g, font, String.valueOf(ArcadeEconomy.GARDEN_CARD_PRICE[c]), x + 14, y + 11, 0.7f,
                        0xFFFFD54F, true);
            }
        }
        sprite(g, 10, 6, px + 264, py + 32, 16, 0xFFFFFFFF);
        g.text(font, String.valueOf(view.coins()), px + 282, py + 37, 0xFF39FF6A, true);
        g.text(font, tr("slots", Integer.bitCount(loadout), view.slots()), px + 266, py + 56, 0xFFE6ECFF, false);
        if (hoverCard >= 0) {
            int c = hoverCard;
            g.text(font, tr("card_info", tr("card." + GardenSim.CARD_IDS[c]), GardenSim.COST[c]), gx, py + 128,
                    0xFFFFD54F, false);
        }
        g.text(font, tr("top"), gx, py + 142, 0xFF3EF0FF, false);
        // At most three top scores are listed, with names cut to 70 pixels.
        for (int i = 0; i < top.size() && i < 3; i++) {
            ScoreEntry e = top.get(i);
            g.text(font, (i + 1) + ". " + font.plainSubstrByWidth(e.name(), 70) + "  " + e.score(), gx, py + 152 + i * 9,
                    0xFFE6ECFF, false);
        }
        // The footer shows the starting notice first, then any message, then the Escape hint.
        String foot = phase == Phase.STARTING ? Component.translatable("minigamesarcade.run.starting").getString()
                : !message.isEmpty() ? message : Component.translatable("minigamesarcade.menu.esc").getString();
        int fc = phase == Phase.STARTING ? 0xFFFFD54F : !message.isEmpty() ? messageColor : 0xFF8A93A8;
        // Text wider than 150 pixels is shrunk to fit. A 300-pixel string is drawn at scale 0.5.
        ArcadeFrame.scaledText(g, font, foot, px + 84, py + PH - 14, Math.min(1, 150f / Math.max(1, font.width(foot))),
                fc, false);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running behind the screen because this screen does not pause it.
        return false;
    }

    @Override
    public boolean isInGameUi() {
        return true;
    }
}
