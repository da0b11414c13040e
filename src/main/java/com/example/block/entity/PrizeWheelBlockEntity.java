package com.example.block.entity;

import com.example.ModBlockEntities;
import com.example.arcade.PrizeWheel;
import com.example.network.WheelNetworking;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * Prize wheel state: spin timing and angles, the result with its tier and spinner,
 * and whether the prize of the last spin has been paid out.
 */
public class PrizeWheelBlockEntity extends BlockEntity {
    /**
     * With spinTicks 1 the end lies far in the past, so spinning() is false from game time 0 on.
     */
    private long spinStart = -100000L; // in the past
    /**
     * Kept at 1 or more so angle() and the click speed never divide by zero.
     */
    private int spinTicks = 1;
    private float fromDeg, toDeg; // rotation in degrees from start to end
    private int result = -1;
    private int tier;
    private String spinner = "";
    private @Nullable UUID spinnerId;
    /** The prize of the last spin has been paid out. */
    private boolean paid = true;

    // Client: last peg passed and the time of its click.
    public int lastPeg = -1;
    public long lastPegMs;
    public boolean landedFx = true;

    public PrizeWheelBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.PRIZE_WHEEL, pos, state);
    }

    // --- State ---
    public long spinStart() {
        return spinStart;
    }

    public int spinTicks() {
        return spinTicks;
    }

    public long spinEnd() {
        return spinStart + spinTicks;
    }

    public int result() {
        return result;
    }

    public int tier() {
        return tier;
    }

    public String spinner() {
        return spinner;
    }

    public @Nullable UUID spinnerId() {
        return spinnerId;
    }

    public boolean spinning(long gameTime) {
        return gameTime < spinEnd();
    }

    /** Either a turn is running or a prize has not been paid out yet. */
    public boolean busy(long gameTime) {
        return spinning(gameTime) || !paid;
    }

    /** Current angle in degrees for the renderer. */
    public float angle(float time) {
        // u is the spin progress; 30 ticks into a 60-tick spin gives 0.5. From 1 on, the exact
        // rest angle is returned.
        float u = (time - spinStart) / Math.max(1, spinTicks);
        return u >= 1F ? toDeg : PrizeWheel.angleAt(fromDeg, toDeg, u);
    }

    /** Rest angle normalised to [0, 360). */
    public float restAngle() {
        // Double modulo maps negatives into range: -30 gives 330, and 725 gives 5.
        return ((toDeg % 360F) + 360F) % 360F;
    }

    // --- Server ---
    public void startSpin(long gameTime, int ticks, float from, float to,
            int result, int tier, String spinner, UUID spinnerId) {
        this.spinStart = gameTime;
        this.spinTicks = Math.max(1, ticks);
        this.fromDeg = from;
        this.toDeg = to;
        this.result = result;
        this.tier = tier;
        this.spinner = spinner;
        this.spinnerId = spinnerId;
        // Unpaid keeps busy() true until the prize is settled.
        this.paid = false;
        sync();
    }

    public void markPaid() {
        this.paid = true;
        // Marks for saving only; no update is sent to clients here.
        setChanged();
    }

    private void sync() {
        setChanged();
        if (level != null && !level.isClientSide())
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    /** When the spin is over with an unpaid prize: pay out. */
    public static void serverTick(Level level, BlockPos pos, BlockState state, PrizeWheelBlockEntity be) {
        if (be.paid || !(level instanceof ServerLevel sl)) return;
        // Tried again every tick while paid stays false.
        if (level.getGameTime() >= be.spinEnd()) WheelNetworking.resolve(sl, pos, be);
    }

    // --- Client: peg clicks ---
    public static void clientTick(Level level, BlockPos pos, BlockState state, PrizeWheelBlockEntity be) {
        long gt = level.getGameTime();
        float a = be.angle(gt);
        // The negated angle is normalised to [0, 360) and divided by the segment width to get the
        // peg under the pointer.
        int peg = (int) (((-a % 360F) + 360F) % 360F / PrizeWheel.SEG_DEG);
        boolean spinning = be.spinning(gt);
        if (spinning) be.landedFx = false;
        // lastPeg -1 suppresses a click on the first client tick.
        if (be.lastPeg >= 0 && peg != be.lastPeg && spinning) {
            // speed falls from 1 at spin start to 0 at the end; halfway, the hat volume is 0.55 +
            // 0.25 * 0.5 = 0.675.
            float speed = 1F - (float) (gt - be.spinStart) / Math.max(1, be.spinTicks);
            // Clicks get quieter and lower as the wheel slows down.
            level.playLocalSound(pos, SoundEvents.NOTE_BLOCK_HAT.value(), SoundSource.BLOCKS,
                    0.55F + 0.25F * speed, 1.3F + level.getRandom().nextFloat() * 0.25F + speed * 0.3F, false);
            // The extra wood knock sounds once less than 35% of the speed is left, that is after
            // 65% of the spin time.
            if (speed < 0.35F)
                level.playLocalSound(pos, SoundEvents.WOOD_HIT, SoundSource.BLOCKS, 0.25F, 1.8F, false);
            // Wall-clock milliseconds, not game time.
            be.lastPegMs = System.currentTimeMillis();
        }
        be.lastPeg = peg;
    }

    /** A spinner does not lose an unpaid prize just because the wheel gets removed. */
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // An unpaid prize is settled before the base removal runs.
        if (!paid && level instanceof ServerLevel sl) WheelNetworking.resolve(sl, pos, this);
        super.preRemoveSideEffects(pos, state);
    }

    // --- NBT ---
    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        spinStart = input.getLongOr("start", -100000L);
        spinTicks = Math.max(1, input.getIntOr("ticks", 1));
        fromDeg = input.getFloatOr("from", 0F);
        toDeg = input.getFloatOr("to", 0F);
        result = input.getIntOr("result", -1);
        tier = input.getIntOr("tier", 0);
        spinner = input.getStringOr("spinner", "");
        String id = input.getStringOr("spinner_id", "");
        try {
            // A blank or malformed id loads as no spinner id.
            spinnerId = id.isEmpty() ? null : UUID.fromString(id);
        } catch (IllegalArgumentException e) {
            spinnerId = null;
        }
        paid = input.getBooleanOr("paid", true); // old/fresh worlds: treat as settled
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putLong("start", spinStart);
        output.putInt("ticks", spinTicks);
        output.putFloat("from", fromDeg);
        output.putFloat("to", toDeg);
        output.putInt("result", result);
        output.putInt("tier", tier);
        output.putString("spinner", spinner);
        // A missing id is saved as an empty string, which loads back as null.
        output.putString("spinner_id", spinnerId == null ? "" : spinnerId.toString());
        output.putBoolean("paid", paid);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveCustomOnly(registries);
    }
}
