package com.example.arcade;

import com.example.ModBlocks;
import com.example.ModDecor;
import com.example.block.AirHockeyBlock;
import com.example.block.ArcadeCabinetBlock;
import com.example.block.BowlingAlleyBlock;
import com.example.block.DanceMachineBlock;
import com.example.block.HoopShotBlock;
import com.example.block.PrizeWheelBlock;
import com.example.block.RaceCabinetBlock;
import com.example.block.SkeeBallBlock;
import com.example.block.WhackMachineBlock;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.jspecify.annotations.Nullable;

/**
 * Ambient music of the arcade machines: the sound events, each track's tempo and meter, which
 * blocks are machines, and which block position a machine's music plays from.
 */
public final class AmbientMusic {

    /** Track names; each is registered as the sound event {@code ambient.<name>}. */
    public static final String[] TRACKS = {
            "cabinet_classic", "cabinet_neon", "cabinet_creeper", "cabinet_gold", "cabinet_ruby",
            "golden_cabinet", "claw", "skee_ball", "pinball", "plinko", "prize_wheel",
            "stacker", "photo_booth", "hoop_shot", "dance_dash", "air_hockey", "silverfish_smash",
            "pig_rush", "gumball_machine", "ticket_muncher", "change_machine", "prize_counter",
            "garden_defense", "bowling"
    };

    /** The tempo of each track in BPM, by index in {@link #TRACKS}. */
    public static final int[] TRACK_BPM = {
            140,    // cabinet_classic
            112,    // cabinet_neon
            118,    // cabinet_creeper
            128,    // cabinet_gold
            152,    // cabinet_ruby
            104,    // golden_cabinet
            132,    // claw
            168,    // skee_ball
            170,    // pinball
            116,    // plinko
            124,    // prize_wheel
            146,    // stacker
             96,    // photo_booth
            104,    // hoop_shot
            124,    // dance_dash
            150,    // air_hockey
            136,    // silverfish_smash
            176,    // pig_rush
             92,    // gumball_machine
            120,    // ticket_muncher
            112,    // change_machine
            100,    // prize_counter
            118,    // garden_defense
            116,    // bowling
    };

    /** Ticks per beat for a track: 1200 ticks a minute divided by its BPM, 120 BPM if unknown. */
    public static double ticksPerBeat(int track) {
        // TRACK_BPM and TRACK_METER are indexed like TRACKS, so reordering one means reordering
        // all three. At 20 ticks a second, 150 BPM gives 8 ticks per beat.
        int bpm = track >= 0 && track < TRACK_BPM.length ? TRACK_BPM[track] : 120;
        return 1200.0 / bpm;
    }

    /** How many beats a track's measure has, by index in {@link #TRACKS}. */
    public static final int[] TRACK_METER = {
            4,      // cabinet_classic
            4,      // cabinet_neon
            4,      // cabinet_creeper
            4,      // cabinet_gold
            4,      // cabinet_ruby
            4,      // golden_cabinet
            4,      // claw
            3,      // skee_ball
            4,      // pinball
            4,      // plinko
            4,      // prize_wheel
            4,      // stacker
            4,      // photo_booth
            4,      // hoop_shot
            4,      // dance_dash
            4,      // air_hockey
            4,      // silverfish_smash
            2,      // pig_rush
            3,      // gumball_machine
            4,      // ticket_muncher
            4,      // change_machine
            4,      // prize_counter
            4,      // garden_defense
            4,      // bowling
    };

    /**
     * An out-of-range index falls back to four beats per measure.
     */
    public static int meter(int track) {
        return track >= 0 && track < TRACK_METER.length ? TRACK_METER[track] : 4;
    }

    private static final Map<String, SoundEvent> EVENTS = new LinkedHashMap<>();

    private AmbientMusic() {}

    /**
     * Sound ids are minigamesarcade:ambient.<track>. Until this runs, event() returns null for
     * every track.
     */
    public static void register() {
        for (String track : TRACKS) {
            Identifier id = Identifier.fromNamespaceAndPath("minigamesarcade", "ambient." + track);
            EVENTS.put(track, Registry.register(BuiltInRegistries.SOUND_EVENT, id,
                    SoundEvent.createVariableRangeEvent(id)));
        }
    }

    /** null for a track with no registered sound. */
    public static @Nullable SoundEvent event(String track) {
        return EVENTS.get(track);
    }

    /** Machine block to track name, built on first use. */
    private static @Nullable Map<Block, String> machines;

    /**
     * The map is built on first call and then reused, so the block fields must already be set by
     * then.
     */
    private static Map<Block, String> machines() {
        if (machines == null) {
            // Keys are compared by reference, so only these exact block instances match.
            Map<Block, String> m = new IdentityHashMap<>();
            // "cabinet" is not a track name. track() replaces it with a skin-based name.
            m.put(ModBlocks.ARCADE_CABINET, "cabinet");
            m.put(ModBlocks.GOLDEN_CABINET, "golden_cabinet");
            m.put(ModBlocks.CLAW_MACHINE, "claw");
            m.put(ModBlocks.SKEE_BALL, "skee_ball");
            m.put(ModBlocks.PINBALL_MACHINE, "pinball");
            m.put(ModBlocks.GARDEN_DEFENSE, "garden_defense");
            m.put(ModBlocks.PLINKO_MACHINE, "plinko");
            m.put(ModBlocks.PRIZE_WHEEL, "prize_wheel");
            m.put(ModBlocks.STACKER_MACHINE, "stacker");
            m.put(ModBlocks.PHOTO_BOOTH, "photo_booth");
            m.put(ModBlocks.HOOP_SHOT, "hoop_shot");
            m.put(ModBlocks.BOWLING_ALLEY, "bowling");
            m.put(ModBlocks.DANCE_DASH, "dance_dash");
            // Air hockey has a track too; it is only kept out of toggleable().
            m.put(ModBlocks.AIR_HOCKEY, "air_hockey");
            m.put(ModBlocks.WHACK_MACHINE, "silverfish_smash");
            m.put(ModBlocks.RACE_CABINET, "pig_rush");
            m.put(ModDecor.GUMBALL_MACHINE, "gumball_machine");
            m.put(ModBlocks.TICKET_MUNCHER, "ticket_muncher");
            m.put(ModBlocks.CHANGE_MACHINE, "change_machine");
            m.put(ModBlocks.PRIZE_COUNTER, "prize_counter");
            machines = m;
        }
        return machines;
    }

    public static boolean isMachine(BlockState state) {
        return machines().containsKey(state.getBlock());
    }

    /** The track this block plays; an arcade cabinet picks its track by skin. */
    public static @Nullable String track(BlockState state) {
        String t = machines().get(state.getBlock());
        // The result must match an entry in TRACKS, or event() finds no sound for it. Example:
        // skin "neon" gives "cabinet_neon".
        if ("cabinet".equals(t)) {
            return state.hasProperty(ArcadeCabinetBlock.SKIN)
                    ? "cabinet_" + state.getValue(ArcadeCabinetBlock.SKIN).getSerializedName()
                    : "cabinet_classic";
        }
        return t;
    }

    /**
     * The one block a machine's music follows: the master or start block of a multi-block
     * machine, the lower half of a two-tall one, otherwise the block itself.
     */
    public static BlockPos primary(BlockState state, BlockPos pos) {
        Block b = state.getBlock();
        if (b instanceof AirHockeyBlock) return AirHockeyBlock.masterPos(state, pos);
        if (b instanceof WhackMachineBlock) return WhackMachineBlock.masterPos(state, pos);
        if (b instanceof RaceCabinetBlock) return RaceCabinetBlock.masterPos(state, pos);
        if (b instanceof SkeeBallBlock) return SkeeBallBlock.startPos(state, pos);
        if (b instanceof BowlingAlleyBlock) return BowlingAlleyBlock.startPos(state, pos);
        if (b instanceof HoopShotBlock) return HoopShotBlock.startPos(state, pos);
        if (b instanceof DanceMachineBlock) return DanceMachineBlock.padPos(state, pos);
        // A prize wheel answers to its centre.
        if (b instanceof PrizeWheelBlock) return PrizeWheelBlock.center(state, pos);
        // The upper half of a two-tall block defers to the block below, so only the lower half
        // counts as primary.
        return state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                && state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER
                ? pos.below()
                : pos;
    }

    /** Is {@code pos} a machine's primary block? */
    public static boolean isPrimary(BlockState state, BlockPos pos) {
        // Only one position per machine passes this test, so each machine's music has a single
        // source.
        return isMachine(state) && primary(state, pos).equals(pos);
    }

    /** Every machine but the air-hockey table can have its music toggled. */
    public static boolean toggleable(BlockState state) {
        return isMachine(state) && !(state.getBlock() instanceof AirHockeyBlock);
    }

    /** Height above the block where a machine's music comes from: higher for two-tall machines. */
    public static double sourceHeight(BlockState state) {
        // Any block with a half property gets the height 1.0, whichever half it is.
        return state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF) ? 1.0 : 0.6;
    }
}
