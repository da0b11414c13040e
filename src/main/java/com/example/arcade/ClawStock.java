package com.example.arcade;

import com.example.block.entity.ClawMachineBlockEntity;
import com.example.block.entity.ClawMachineBlockEntity.Entry;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;

/**
 * Keeps a claw machine's prize field stocked and restocks it on a timer. Runs server-side from the
 * block's own tick.
 */
public final class ClawStock {
    private ClawStock() {}

    private static final Random RANDOM = new Random();

    /** Block-entity tick; does its work once a second, on the server only. */
    public static void tick(Level level, BlockPos pos, ClawMachineBlockEntity be) {
        // Stay off the client, and run the bookkeeping once a second.
        if (!(level instanceof ServerLevel server) || (level.getGameTime() + pos.asLong()) % 20L != 0L) {
            return;
        }
        // Same clock as nextRestock, so a restock fires on the first one-second pass at or after
        // its deadline.
        long now = level.getGameTime();
        if (!be.stocked()) {
            // Fresh machine: fill the whole field.
            fill(be, now, false);
            return;
        }
        if (now >= be.nextRestock()) {
            restock(server, pos, be, now);
        }
    }

    /** Stock a machine that has none yet, with no animation. */
    public static void ensureStocked(ClawMachineBlockEntity be, long now) {
        if (!be.stocked()) {
            fill(be, now, false);
        }
    }

    /** Top the field up to its full size, optionally swapping a couple of existing prizes for new ones. */
    private static void fill(ClawMachineBlockEntity be, long now, boolean partial) {
        // Entries with a negative prize index are left out, so their slots get refilled with fresh
        // prizes below.
        final List<Entry> shelf = new ArrayList<>();
        for (Entry e : be.stock()) {
            if (e.prizeIndex() >= 0) {
                shelf.add(e);
            }
        }
        if (partial) {
            // Swap up to two prizes for fresh rolls, keeping their spots, so a restock changes the field.
            for (int n = 0; n < 2 && !shelf.isEmpty(); n++) {
                // The same slot can be picked twice, so one restock may swap one prize twice and
                // leave the others alone.
                int i = RANDOM.nextInt(shelf.size());
                Entry old = shelf.get(i);
                shelf.set(i, new Entry(rollPrize(), old.x(), old.z()));
            }
        }
        // Eight prizes is a floor, not a cap: a field already holding more keeps them all.
        final int target = 8;
        while (shelf.size() < target) {
            shelf.add(randomEntry(shelf));
        }
        // The next restock is due 24000 ticks after this fill.
        be.restocked(shelf, now, now + 24000L);
    }

    private static void restock(ServerLevel level, BlockPos pos, ClawMachineBlockEntity be, long now) {
        fill(be, now, true);
        double x = pos.getX() + 0.5, y = pos.getY() + 1.45, z = pos.getZ() + 0.5;
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, x, y, z, 14, 0.3, 0.3, 0.3, 0.0);
        level.sendParticles(ParticleTypes.END_ROD, x, y + 0.3, z, 6, 0.25, 0.2, 0.25, 0.02);
        level.playSound(null, pos.above(), SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.BLOCKS, 0.7f, 1.4f);
        level.playSound(null, pos.above(), SoundEvents.ITEM_PICKUP, SoundSource.BLOCKS, 0.5f, 0.8f);
        // Overlay message for players within 16 blocks.
        double r2 = 16.0 * 16.0;
        for (ServerPlayer p : level.players()) {
            // This compares squared distances, so 256 here means 16 blocks; no square root is
            // needed.
            if (p.distanceToSqr(x, y, z) <= r2) {
                p.sendOverlayMessage(Component.translatable("minigamesarcade.claw.restocked").withStyle(ChatFormatting.GOLD));
            }
        }
    }

    private static String rollPrize() {
        return ArcadeEconomy.clawPrizes().get(ArcadeEconomy.rollClawPrize(RANDOM)).id();
    }

    /** A fresh prize dropped somewhere in the field, clear of the corner and, if possible, of {@code existing}. */
    public static ClawMachineBlockEntity.Entry randomEntry(List<Entry> existing) {
        float x = 0f, z = 0f;
        // Up to 30 tries for a spot at least 11 units from every existing prize; if none is clear,
        // the last roll is kept even if it overlaps.
        for (int t = 0; t < 30; t++) {
            // The field spans x 6..94, z 6..54; the corner below x 20 and z 20 stays empty.
            x = 6f + RANDOM.nextFloat() * 88f;
            z = 6f + RANDOM.nextFloat() * 48f;
            if (x < 20f && z < 20f) {
                continue;
            }
            boolean clear = true;
            for (Entry e : existing) {
                if (Math.hypot(e.x() - x, e.z() - z) < 11.0) {
                    clear = false;
                    break;
                }
            }
            if (clear) {
                break;
            }
        }
        // Only the last roll can still be in the corner; moving x to 20..94 leaves it, and z is
        // kept as rolled.
        if (x < 20f && z < 20f) {
            x = 20f + RANDOM.nextFloat() * 74f;
        }
        return new Entry(rollPrize(), x, z);
    }

    /** A random nudged spot near {@code e} where a dropped grip lands, kept inside the field and out of the corner. */
    public static float[] slipSpot(Entry e) {
        // The spot moves by up to 8 units in x and 6 in z, then is clamped to the field edges.
        float nx = Math.max(6f, Math.min(94f, e.x() + (RANDOM.nextFloat() - 0.5f) * 16f));
        float nz = Math.max(6f, Math.min(54f, e.z() + (RANDOM.nextFloat() - 0.5f) * 12f));
        if (nx < 20f && nz < 20f) {
            nx = 20f;
        }
        return new float[] {nx, nz};
    }
}
