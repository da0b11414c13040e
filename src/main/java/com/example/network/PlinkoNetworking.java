/*
 * Runs Plinko drops on the server: register wires up three payloads, and a Drop request from the
 * client is handed to handleDrop on the server thread. handleDrop checks the machine, the player's
 * reach, a per-player cooldown and payment. It then clamps each ball's x, picks a secure random
 * seed and resolves the slot with PlinkoSim. It pays the slots' tickets, submits the total to the
 * machine and global boards and sends back a Result for the client to replay. LAST_DROP, shared
 * with the disconnect hook, holds each player's last accepted drop time.
 */
package com.example.network;

import com.example.arcade.ArcadeGlobalScoresSavedData;
import com.example.arcade.ArcadeJackpotSavedData;
import com.example.arcade.ArcadeProgress;
import com.example.arcade.ArcadeScoresSavedData;
import com.example.arcade.PlinkoSim;
import com.example.block.PlinkoMachineBlock;

import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Plinko. A drop is 1 to {@link #MAX_BALLS} balls at 1 token each; the server picks every
 * ball's seed and resolves its slot with {@link PlinkoSim#resolve}, and the client replays the
 * same drop x and seed to the same slot. Each slot pays {@link #SLOT_TICKETS}; the centre cup
 * is the jackpot slot.
 */
public final class PlinkoNetworking {
    /**
     * Result status codes sent to the client; OK and FREE carry ball data, the others go out with
     * empty arrays.
     */
    public static final int OK = 0, FREE = 1, NO_FUNDS = 2, INVALID = 4, COOLDOWN = 5;
    public static final String BOARD = "plinko";
    public static final int MAX_BALLS = 5;
    /** Tickets per slot, left to right; the cups (PlinkoSim.CUP_SLOTS 3, 6, 9) pay most. */
    public static final int[] SLOT_TICKETS = {4, 2, 1, 10, 1, 2, 30, 2, 1, 10, 1, 2, 4};
    /**
     * The middle entry of CUP_SLOTS, which the SLOT_TICKETS comment gives as slot 6, paying 30.
     */
    public static final int JACKPOT_SLOT = PlinkoSim.CUP_SLOTS[1];

    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Keyed by player UUID and written only on an accepted drop, so refused requests never restart
     * the cooldown; entries are removed on disconnect.
     */
    private static final Map<UUID, Long> LAST_DROP = new ConcurrentHashMap<>();

    private PlinkoNetworking() {}

    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(OpenPayload.TYPE, OpenPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ResultPayload.TYPE, ResultPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(DropPayload.TYPE, DropPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(DropPayload.TYPE,
                (p, ctx) -> { final ServerPlayer pl = ctx.player(); ctx.server().execute(() -> handleDrop(pl, p)); });
        ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> LAST_DROP.remove(h.player.getUUID()));
    }

    /** Block use on the machine's lower half: opens PlinkoScreen. */
    public static void open(ServerPlayer player, BlockPos lowerPos) {
        player.level().playSound(null, lowerPos, SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.BLOCKS, 0.6f, 1.3f);
        // immutable() so the payload holds its own position even if lowerPos is a mutable cursor.
        ServerPlayNetworking.send(player, new OpenPayload(lowerPos.immutable()));
    }

    private static void handleDrop(ServerPlayer player, DropPayload p) {
        ServerLevel level = player.level();
        BlockPos pos = p.pos().immutable();
        // The codec accepts only 1 to MAX_BALLS xs, so this is 1..5 and the token cost equals the
        // ball count.
        int balls = p.xs().length;
        long now = System.currentTimeMillis();
        Long last = LAST_DROP.get(player.getUUID());
        // Creative-style players drop without paying, add nothing to the jackpot and get FREE back
        // instead of OK.
        boolean free = player.hasInfiniteMaterials();
        int status = OK;
        // Checks run in this order so tokens are taken only after position, reach and cooldown
        // pass; a drop within 300 ms of the last accepted one gets COOLDOWN.
        if (!level.isLoaded(pos) || !(level.getBlockState(pos).getBlock() instanceof PlinkoMachineBlock)
                || !ArcadeNetworking.inReach(player, pos)) status = INVALID;
        else if (last != null && now - last < 300L) status = COOLDOWN;
        else if (!free && !ArcadeNetworking.payPlay(player, balls)) status = NO_FUNDS;
        if (status != OK) {
            // Refusals still get a reply so the screen can report the status; rank -1 means no
            // board place.
            ServerPlayNetworking.send(player, new ResultPayload(status, new float[0], new long[0], new int[0], 0, -1));
            return;
        }
        LAST_DROP.put(player.getUUID(), now);
        // Only paid drops feed the jackpot, two per ball: a 3-ball drop adds 6.
        if (!free) ArcadeJackpotSavedData.get(level.getServer()).add(2 * balls);
        float[] xs = new float[balls];
        long[] seeds = new long[balls];
        int[] slots = new int[balls];
        int tickets = 0;
        boolean jackpot = false;
        for (int i = 0; i < balls; i++) {
            float x = p.xs()[i];
            // A NaN x falls to the board's centre (W/2), and any other value, infinities included,
            // is clamped into MIN_DROP_X..MAX_DROP_X. The client replays the clamped x sent back,
            // not the one it asked for.
            xs[i] = Float.isNaN(x) ? (float) (PlinkoSim.W / 2)
                    : Math.max((float) PlinkoSim.MIN_DROP_X, Math.min((float) PlinkoSim.MAX_DROP_X, x));
            // The seed is drawn here and never taken from the client, so the client can't choose
            // where a ball lands.
            seeds[i] = RANDOM.nextLong();
            slots[i] = PlinkoSim.resolve(xs[i], seeds[i]);
            // E.g. balls landing in slots 6, 2 and 3 pay 30 + 1 + 10 = 41 tickets.
            tickets += SLOT_TICKETS[slots[i]];
            jackpot |= slots[i] == JACKPOT_SLOT;
        }
        if (tickets > 0) ArcadeNetworking.giveTickets(player, tickets);
        // The boards keep the best single drop, in tickets.
        String name = player.getPlainTextName();
        // The ticket total of the whole drop is the score; a zero-ticket drop is not submitted and
        // keeps rank -1.
        int rank = tickets > 0 ? ArcadeScoresSavedData.get(level).submit(pos, BOARD, name, tickets) : -1;
        if (tickets > 0) ArcadeGlobalScoresSavedData.get(level.getServer()).submit(BOARD, name, tickets, level);
        ArcadeProgress.onPlinkoDropped(player, balls, free, tickets, jackpot);
        // The arrays line up by index: xs[i], seeds[i] and slots[i] describe ball i.
        ServerPlayNetworking.send(player, new ResultPayload(free ? FREE : OK, xs, seeds, slots, tickets, rank));
    }

    /** Opens PlinkoScreen. */
    public record OpenPayload(BlockPos pos) implements CustomPacketPayload {
        public static final Type<OpenPayload> TYPE = new Type<>(id("plinko_open"));
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenPayload> CODEC =
                StreamCodec.composite(BlockPos.STREAM_CODEC, OpenPayload::pos, OpenPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** C2S: drop one ball per x (board pixels, PlinkoSim.MIN_DROP_X..MAX_DROP_X). */
    public record DropPayload(BlockPos pos, float[] xs) implements CustomPacketPayload {
        public static final Type<DropPayload> TYPE = new Type<>(id("plinko_drop"));
        public static final StreamCodec<RegistryFriendlyByteBuf, DropPayload> CODEC = StreamCodec.of((buf, p) -> {
            buf.writeBlockPos(p.pos);
            buf.writeVarInt(p.xs.length);
            for (float x : p.xs) buf.writeFloat(x);
        }, buf -> {
            BlockPos pos = buf.readBlockPos();
            int n = buf.readVarInt();
            // Bounds the count before allocating, so a request can't make the server build a large
            // array; zero balls is refused too.
            if (n < 1 || n > MAX_BALLS) throw new IllegalArgumentException("plinko: " + n + " balls");
            float[] xs = new float[n];
            for (int i = 0; i < n; i++) xs[i] = buf.readFloat();
            return new DropPayload(pos, xs);
        });
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** The drop: status, then per ball the x used, its seed and its slot (empty unless OK/FREE);
     *  the tickets paid and the machine-board rank (-1 none). */
    public record ResultPayload(int status, float[] xs, long[] seeds, int[] slots, int tickets, int rank)
            implements CustomPacketPayload {
        public static final Type<ResultPayload> TYPE = new Type<>(id("plinko_result"));
        // Rank is written offset by one.
        public static final StreamCodec<RegistryFriendlyByteBuf, ResultPayload> CODEC = StreamCodec.of((buf, p) -> {
            buf.writeVarInt(p.status);
            buf.writeVarInt(p.xs.length);
            for (int i = 0; i < p.xs.length; i++) {
                buf.writeFloat(p.xs[i]);
                buf.writeLong(p.seeds[i]);
                buf.writeVarInt(p.slots[i]);
            }
            buf.writeVarInt(p.tickets);
            // Writing rank + 1 sends the "none" value -1 as 0, which stays a non-negative VarInt;
            // the decoder subtracts one.
            buf.writeVarInt(p.rank + 1);
        }, buf -> {
            int status = buf.readVarInt();
            int n = buf.readVarInt();
            // Zero is allowed here, unlike the drop request, because refused results carry empty
            // arrays.
            if (n < 0 || n > MAX_BALLS) throw new IllegalArgumentException("plinko: " + n + " balls");
            float[] xs = new float[n];
            long[] seeds = new long[n];
            int[] slots = new int[n];
            for (int i = 0; i < n; i++) {
                xs[i] = buf.readFloat();
                seeds[i] = buf.readLong();
                slots[i] = buf.readVarInt();
            }
            // The arguments are evaluated left to right, so tickets is read before the rank,
            // matching the write order.
            return new ResultPayload(status, xs, seeds, slots, buf.readVarInt(), buf.readVarInt() - 1);
        });
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("minigamesarcade", path);
    }
}
