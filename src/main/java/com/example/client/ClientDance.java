package com.example.client;

import com.example.arcade.DanceChart;
import com.example.block.entity.DanceMachineBlockEntity;
import com.example.network.DanceNetworking;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.Map;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * The dance machine's client side: the four lane keys, the dance screen's
 * packets, and the note voices used by the charts.
 *
 * <p>Four KeyMappings under the Arcade category default to the arrow keys;
 * the movement keys also count as lanes.
 */
public final class ClientDance {
    private ClientDance() {}

    /** One category for the arcade's key bindings. */
    static final KeyMapping.Category CATEGORY = KeyMapping.Category.register(
            Identifier.fromNamespaceAndPath("minigamesarcade", "arcade"));

    /** Lane order: left, down, up, right. */
    public static final KeyMapping[] LANE_KEYS = new KeyMapping[DanceChart.LANES];

    /** The chart's instrument names → the note block sounds that voice them. */
    private static final Map<String, Holder<SoundEvent>> VOICES = Map.ofEntries(
            Map.entry("harp", SoundEvents.NOTE_BLOCK_HARP),
            Map.entry("basedrum", SoundEvents.NOTE_BLOCK_BASEDRUM),
            Map.entry("snare", SoundEvents.NOTE_BLOCK_SNARE),
            Map.entry("hat", SoundEvents.NOTE_BLOCK_HAT),
            Map.entry("bass", SoundEvents.NOTE_BLOCK_BASS),
            Map.entry("flute", SoundEvents.NOTE_BLOCK_FLUTE),
            Map.entry("bell", SoundEvents.NOTE_BLOCK_BELL),
            Map.entry("guitar", SoundEvents.NOTE_BLOCK_GUITAR),
            Map.entry("chime", SoundEvents.NOTE_BLOCK_CHIME),
            Map.entry("xylophone", SoundEvents.NOTE_BLOCK_XYLOPHONE),
            Map.entry("iron_xylophone", SoundEvents.NOTE_BLOCK_IRON_XYLOPHONE),
            Map.entry("cow_bell", SoundEvents.NOTE_BLOCK_COW_BELL),
            Map.entry("didgeridoo", SoundEvents.NOTE_BLOCK_DIDGERIDOO),
            Map.entry("bit", SoundEvents.NOTE_BLOCK_BIT),
            Map.entry("banjo", SoundEvents.NOTE_BLOCK_BANJO),
            Map.entry("pling", SoundEvents.NOTE_BLOCK_PLING));

    public static void register() {
        // Arrow key defaults: left/down/up/right.
        String[] names = {"left", "down", "up", "right"};
        // Names and keys are indexed by lane and must keep the lane order left, down, up, right.
        // Both hold four entries, so the loop below relies on LANES being at most four.
        int[] keys = {InputConstants.KEY_LEFT, InputConstants.KEY_DOWN,
                InputConstants.KEY_UP, InputConstants.KEY_RIGHT};
        for (int i = 0; i < DanceChart.LANES; i++)
            LANE_KEYS[i] = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                    "key.minigamesarcade.dance_" + names[i], InputConstants.Type.KEYSYM, keys[i], CATEGORY));

        ClientPlayNetworking.registerGlobalReceiver(DanceNetworking.OpenPayload.TYPE, (payload, context) ->
                context.client().execute(() -> {
                    // A busy dance screen is kept as it is; any other screen, or none, is replaced
                    // by a fresh dance screen.
                    Screen screen = context.client().gui.screen();
                    // A busy dance screen is left alone; otherwise the
                    // packet opens (or reopens) the screen.
                    if (!(screen instanceof DanceScreen s) || !s.busy())
                        context.client().gui.setScreen(new DanceScreen(payload));
                }));
        ClientPlayNetworking.registerGlobalReceiver(DanceNetworking.StartedPayload.TYPE, (payload, context) ->
                context.client().execute(() -> {
                    Screen screen = context.client().gui.screen();
                    // handled is false when no dance screen is open, or when the open one turns
                    // the start down.
                    boolean handled = screen instanceof DanceScreen s && s.onStarted(payload);
                    // A started game that no open screen accepts is aborted
                    // on the server right away.
                    if (!handled && payload.ok())
                        ClientPlayNetworking.send(new DanceNetworking.AbortPayload(payload.pos(), payload.token()));
                }));
        ClientPlayNetworking.registerGlobalReceiver(DanceNetworking.ResultPayload.TYPE, (payload, context) ->
                context.client().execute(() -> {
                    Screen screen = context.client().gui.screen();
                    if (screen instanceof DanceScreen s) s.onResult(payload);
                }));
        ClientPlayNetworking.registerGlobalReceiver(DanceNetworking.StepFxPayload.TYPE, (payload, context) ->
                context.client().execute(() -> {
                    Minecraft mc = context.client();
                    // Effects for a machine in an unloaded chunk are dropped.
                    if (mc.level == null || !mc.level.isLoaded(payload.pos())) return;
                    // Light the stepped panel and update the machine's live display.
                    if (mc.level.getBlockEntity(payload.pos())
                            instanceof DanceMachineBlockEntity be) {
                        long now = ArcadeFrame.now();
                        // The lane from the packet is clamped before indexing, so 7 lights lane 3
                        // and -2 lights lane 0.
                        be.panelMs[Math.max(0, Math.min(DanceChart.LANES - 1, payload.lane()))] = now;
                        be.liveScore = payload.score();
                        be.liveCombo = payload.combo();
                        be.liveLife = payload.life();
                        // A negative judge means the step had no judgement, so the last judgement
                        // and its timestamp stay shown.
                        if (payload.judge() >= 0) {
                            be.liveJudge = payload.judge();
                            be.liveJudgeMs = now;
                        }
                    }
                }));
    }

    /**
     * Which lane (0..3) a key event plays, or -1 — the lane keys first, then
     * the player's movement keys.
     */
    public static int lane(KeyEvent event) {
        // The lane keys win over the movement keys. The null check covers a call made before
        // register() has filled the array.
        for (int i = 0; i < DanceChart.LANES; i++)
            if (LANE_KEYS[i] != null && LANE_KEYS[i].matches(event)) return i;
        var o = Minecraft.getInstance().options;
        if (o.keyLeft.matches(event)) return DanceChart.LEFT;
        if (o.keyDown.matches(event)) return DanceChart.DOWN;
        if (o.keyUp.matches(event)) return DanceChart.UP;
        if (o.keyRight.matches(event)) return DanceChart.RIGHT;
        return -1;
    }

    /**
     * Plays one note with the named instrument (harp if unknown), unattenuated,
     * on the records channel.
     */
    public static void voice(String instrument, int pitch, float volume) {
        // The lookup is an exact string match; any name not in the table plays as harp.
        Holder<SoundEvent> sound = VOICES.getOrDefault(instrument, SoundEvents.NOTE_BLOCK_HARP);
        // With no attenuation and a relative position at the origin, the note plays at the same
        // volume wherever the player stands. It does not loop and has no delay.
        Minecraft.getInstance().getSoundManager().play(
                new SimpleSoundInstance(sound.value().location(), SoundSource.RECORDS, volume,
                        DanceChart.pitch(pitch), SoundInstance.createUnseededRandom(),
                        false, 0, SoundInstance.Attenuation.NONE, 0, 0, 0, true));
    }
}
