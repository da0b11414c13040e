/*
 * Runs the server side of a claw machine game, plus the packet types that carry it to and from the
 * client. Each player has at most one session, kept in a map keyed by player UUID. A session must
 * exist before a start is accepted, and a start must come before a drop. Opening a machine creates
 * or replaces the player's session, a start charges the player and stores a fresh token, and a
 * drop consumes that token and settles the outcome. Both client packets are handled on the server
 * thread, and a session is discarded when its player disconnects.
 */
package com.example.network;

import com.example.MiniGamesArcade;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeProgress;
import com.example.arcade.ClawRules;
import com.example.arcade.ClawStock;
import com.example.block.ClawMachineBlock;
import com.example.block.entity.ClawMachineBlockEntity;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * All claw machine networking in one place: the payloads, the codecs and the
 * server-authoritative session flow.
 *
 * <p><b>Open.</b> {@link #open} sends the machine's current prize layout.</p>
 * <p><b>Start.</b> The client asks to play; the server charges the credit (or
 * skips it for players with infinite materials) and answers with a one-use
 * {@code token} that is required for the drop.</p>
 * <p><b>Drop.</b> On RELEASE the client gives the XZ position. The server
 * re-checks the token, the timing ({@link ClawRules#plausible}), which prizes
 * are in stock, and then decides the grab itself: the nearest prize is grabbed
 * with {@link ClawRules#grabChance}, and may still slip. A prize that does not
 * slip pays out its rewards and is removed from the stock.</p>
 */
public final class ClawNetworking {
    // Start outcomes, carried to the client.
    public static final int START_OK = 0;
    /**
     * Sent instead of START_OK when the player has infinite materials, so the start is not
     * charged.
     */
    public static final int START_FREE = 1;
    /**
     * Sent when a non-free player cannot pay the two play items.
     */
    public static final int START_NO_FUNDS = 2;
    /**
     * Covers every other refusal: no or mismatched session, out of reach, the machine is gone, or
     * starting again within the cooldown.
     */
    public static final int START_INVALID = 3;
    /**
     * Sent only when the machine resolves but reports itself sold out.
     */
    public static final int START_SOLD_OUT = 4;

    /**
     * All five payload ids share this one namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("minigamesarcade", path);
    }

    /**
     * Used both for drop tokens and for the grab and slip rolls.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Prize lists sync as plain VAR_INT lists of at most 64 entries. */
    private static final StreamCodec<RegistryFriendlyByteBuf, List<Integer>> INTS =
        ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(64)).cast();

    /**
     * Holds at most one session per player UUID; open replaces it and disconnect removes it.
     */
    private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();

    /**
     * Sent by open so the client can draw the machine; the layout is encoded by INTS and so is
     * limited to 64 entries.
     */
    public record OpenClawPayload(BlockPos pos, List<Integer> layout) implements CustomPacketPayload {
        public static final Type<OpenClawPayload> TYPE = new Type<>(id("open_claw"));
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenClawPayload> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, OpenClawPayload::pos,
            INTS, OpenClawPayload::layout,
            OpenClawPayload::new
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Client: PRESS — a credit. */
    public record ClawStartPayload(BlockPos pos) implements CustomPacketPayload {
        public static final Type<ClawStartPayload> TYPE = new Type<>(id("claw_start"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ClawStartPayload> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, ClawStartPayload::pos,
            ClawStartPayload::new
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Server: the drop is yours (status 0/free 1) — or why not. */
    public record ClawStartedPayload(BlockPos pos, int status, long token) implements CustomPacketPayload {
        public static final Type<ClawStartedPayload> TYPE = new Type<>(id("claw_started"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ClawStartedPayload> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, ClawStartedPayload::pos,
            ByteBufCodecs.VAR_INT, ClawStartedPayload::status,
            ByteBufCodecs.LONG, ClawStartedPayload::token,
            ClawStartedPayload::new
        );

        /**
         * Both OK and FREE come with a usable nonzero token; every failure status carries token 0.
         */
        public boolean ok() {
            return status == START_OK || status == START_FREE;
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Client: RELEASE — where the claw came down (tenths of a block). */
    public record ClawDropPayload(BlockPos pos, long token, int x10, int z10) implements CustomPacketPayload {
        /**
         * Coordinates travel as integers in tenths, so x10 = 35 becomes 3.5 in handleDrop.
         */
        public static final Type<ClawDropPayload> TYPE = new Type<>(id("claw_drop"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ClawDropPayload> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, ClawDropPayload::pos,
            ByteBufCodecs.LONG, ClawDropPayload::token,
            ByteBufCodecs.VAR_INT, ClawDropPayload::x10,
            ByteBufCodecs.VAR_INT, ClawDropPayload::z10,
            ClawDropPayload::new
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Server: what actually happened. {@code grabbed} is the grabbed prize, or -1. */
    public record ClawResultPayload(
        BlockPos pos,
        boolean accepted,
        int grabbed,
        boolean slipped,
        String prize,
        List<Integer> before,
        List<Integer> layout
    ) implements CustomPacketPayload {
        /**
         * The before list is the layout read before the drop, and layout is the one after it, so
         * the client can show what changed; the prize id is capped at 64 characters.
         */
        public static final Type<ClawResultPayload> TYPE = new Type<>(id("claw_result"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ClawResultPayload> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, ClawResultPayload::pos,
            ByteBufCodecs.BOOL, ClawResultPayload::accepted,
            ByteBufCodecs.VAR_INT, ClawResultPayload::grabbed,
            ByteBufCodecs.BOOL, ClawResultPayload::slipped,
            ByteBufCodecs.stringUtf8(64), ClawResultPayload::prize,
            INTS, ClawResultPayload::before,
            INTS, ClawResultPayload::layout,
            ClawResultPayload::new
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Per-player state tying a machine in one dimension to the one pending drop.
     */
    private static final class Session {
        final ResourceKey<Level> dimension;
        final BlockPos pos;
        /**
         * Zero means no drop is pending; handleStart never issues zero, and handleDrop resets it
         * to zero.
         */
        long token;
        /**
         * Time of the current start, used to measure how long the drop took.
         */
        long startMs;
        /**
         * Set when the start was not charged, so a sold-out refund is skipped for free plays.
         */
        boolean free;
        /**
         * Survives a reopen, so closing and reopening a machine does not reset the start cooldown.
         */
        long lastStartMs;

        Session(ResourceKey<Level> dimension, BlockPos pos) {
            this.dimension = dimension;
            this.pos = pos;
        }
    }

    private ClawNetworking() {
    }

    /**
     * Registers the payload types, then the two server receivers, then the disconnect cleanup.
     */
    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(OpenClawPayload.TYPE, OpenClawPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ClawStartedPayload.TYPE, ClawStartedPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ClawResultPayload.TYPE, ClawResultPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ClawStartPayload.TYPE, ClawStartPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ClawDropPayload.TYPE, ClawDropPayload.CODEC);

        ServerPlayNetworking.registerGlobalReceiver(ClawStartPayload.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            // The player is read on the network thread, and the handler itself runs later on the
            // server thread.
            context.server().execute(() -> handleStart(player, payload));
        });
        ServerPlayNetworking.registerGlobalReceiver(ClawDropPayload.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            context.server().execute(() -> handleDrop(player, payload));
        });

        // Dropping the session on disconnect also discards any pending token.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> SESSIONS.remove(handler.player.getUUID()));
    }

    /**
     * Resolve the machine only if the chunk is loaded.
     */
    private static @Nullable ClawMachineBlockEntity machine(ServerLevel level, BlockPos pos) {
        // Returns null for an unloaded chunk instead of looking up the block entity there.
        if (!level.isLoaded(pos)) {
            return null;
        }
        // Any block entity that is not a claw machine also yields null.
        return level.getBlockEntity(pos) instanceof ClawMachineBlockEntity be ? be : null;
    }

    /** Starts a session at the machine and sends its layout to the player. */
    public static void open(ServerPlayer player, BlockPos pos) {
        // Does nothing when there is no machine, so no session is created.
        ClawMachineBlockEntity be = machine(player.level(), pos);
        if (be == null) {
            return;
        }
        // Restocks first, so the layout sent below reflects the current game time.
        ClawStock.ensureStocked(be, player.level().getGameTime());

        // The new session starts with token 0, so a drop still pending on the old session can no
        // longer be settled.
        Session previous = SESSIONS.get(player.getUUID());
        Session session = new Session(player.level().dimension(), pos.immutable());
        session.lastStartMs = previous != null ? previous.lastStartMs : 0L;
        SESSIONS.put(player.getUUID(), session);

        // A null player argument means the chime is not tied to a single listener.
        player.level().playSound(null, pos, SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.BLOCKS, 0.5f, 1.8f);
        if (be.soldOut()) {
            player.sendOverlayMessage(Component.translatable("minigamesarcade.claw.sold_out").withStyle(ChatFormatting.RED));
        }
        ServerPlayNetworking.send(player, new OpenClawPayload(pos.immutable(), be.layout()));
    }

    /**
     * The packet's position must match the session's machine, in the same dimension and in a
     * loaded chunk; the block there must still be a claw machine and within reach.
     */
    private static boolean valid(ServerPlayer player, @Nullable Session session, BlockPos pos) {
        ServerLevel level = player.level();
        return session != null && session.pos.equals(pos)
            && session.dimension.equals(level.dimension())
            && level.isLoaded(pos)
            && level.getBlockState(pos).getBlock() instanceof ClawMachineBlock
            && ArcadeNetworking.inReach(player, pos);
    }

    private static void handleStart(ServerPlayer player, ClawStartPayload payload) {
        Session session = SESSIONS.get(player.getUUID());
        if (!valid(player, session, payload.pos())) {
            ServerPlayNetworking.send(player, new ClawStartedPayload(payload.pos(), START_INVALID, 0));
            return;
        }
        long now = System.currentTimeMillis();
        // Cooldown of 750 ms between accepted starts; with lastStartMs 10000 and now 10500, the
        // difference of 500 is refused. A first start passes, because lastStartMs begins at 0.
        if (now - session.lastStartMs < 750) {
            ServerPlayNetworking.send(player, new ClawStartedPayload(payload.pos(), START_INVALID, 0));
            return;
        }
        // Re-resolved here because valid only checks the block, not its block entity.
        ClawMachineBlockEntity be = machine(player.level(), payload.pos());
        if (be == null || be.soldOut()) {
            ServerPlayNetworking.send(player, new ClawStartedPayload(payload.pos(), be == null ? START_INVALID : START_SOLD_OUT, 0));
            return;
        }
        boolean free = player.hasInfiniteMaterials();
        // takeItems is only reached for non-free players; if it fails, the session is left
        // untouched.
        if (!free && !ArcadeNetworking.takeItems(player, ArcadeEconomy.playItem(), 2)) {
            ServerPlayNetworking.send(player, new ClawStartedPayload(payload.pos(), START_NO_FUNDS, 0));
            return;
        }
        long token;
        // Zero is rerolled because it marks the absence of a pending drop.
        do {
            token = RANDOM.nextLong();
        } while (token == 0);
        // The token is stored only after the charge succeeded, together with the start time and
        // the free flag.
        session.token = token;
        session.startMs = now;
        session.free = free;
        session.lastStartMs = now;
        ArcadeProgress.onClawPlayed(player, free);
        player.level().playSound(player, payload.pos(), SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, 0.5f, 1.4f);
        ServerPlayNetworking.send(player, new ClawStartedPayload(payload.pos(), free ? START_FREE : START_OK, token));
    }

    private static void handleDrop(ServerPlayer player, ClawDropPayload payload) {
        Session session = SESSIONS.get(player.getUUID());
        BlockPos pos = payload.pos();
        // Unknown or stale drops are ignored without any reply.
        if (session == null || session.token == 0 || payload.token() != session.token) {
            return; // no matching drop was started
        }
        long token = session.token;
        // The token is cleared before the remaining checks, so even a drop that fails validation
        // uses it up.
        session.token = 0; // one drop per start, whatever happens
        if (token != payload.token() || !valid(player, session, pos)) {
            return;
        }
        ClawMachineBlockEntity be = machine(player.level(), pos);
        if (be == null) {
            return;
        }

        // Converts tenths back to blocks for the plausibility check and for the distance math.
        float x = payload.x10() / 10.0f;
        float z = payload.z10() / 10.0f;
        // Time from the accepted start to this drop, checked by ClawRules.plausible.
        long elapsed = System.currentTimeMillis() - session.startMs;
        // Taken before any move or remove, so the result can report the layout as it was before
        // the drop.
        List<Integer> before = be.layout();

        // An implausible drop is answered as not accepted with an unchanged layout, and the credit
        // is not returned.
        if (!ClawRules.plausible(x, z, elapsed)) {
            MiniGamesArcade.LOGGER.warn("Rejected implausible claw drop ({}, {}) from {} after {} ms",
                x, z, player.getPlainTextName(), elapsed);
            ServerPlayNetworking.send(player, new ClawResultPayload(pos, false, -1, false, "", before, before));
            return;
        }

        // Collects the stock indices that hold a prize; entries with a negative prizeIndex are
        // skipped.
        List<Integer> slots = new ArrayList<>();
        List<ClawMachineBlockEntity.Entry> stock = be.stock();
        for (int i = 0; i < stock.size(); i++) {
            if (stock.get(i).prizeIndex() >= 0) {
                slots.add(i);
            }
        }
        // Only reachable if the stock emptied between start and drop; only charged plays are
        // refunded.
        if (slots.isEmpty()) {
            // Nothing left to grab: give the credit back.
            if (!session.free) {
                ArcadeNetworking.giveItems(player, ArcadeEconomy.playItem(), 2);
            }
            player.sendOverlayMessage(Component.translatable("minigamesarcade.claw.sold_out").withStyle(ChatFormatting.RED));
            ServerPlayNetworking.send(player, new ClawResultPayload(pos, true, -1, false, "", before, before));
            return;
        }

        // best is an index into slots, not into stock; the strict comparison keeps the first of
        // two equally close prizes.
        int best = -1;
        float bestDist = Float.MAX_VALUE;
        for (int k = 0; k < slots.size(); k++) {
            ClawMachineBlockEntity.Entry e = stock.get(slots.get(k));
            // Plain XZ distance; a prize at (2, 3) against a drop at (2.0, 3.5) is 0.5 away.
            float d = (float) Math.hypot(e.x() - x, e.z() - z);
            if (d < bestDist) {
                bestDist = d;
                best = k;
            }
        }

        int grabbed = -1;
        boolean slipped = false;
        String prizeId = "";
        ClawMachineBlockEntity.Entry entry = stock.get(slots.get(best));
        ArcadeEconomy.ClawPrize prize = ArcadeEconomy.clawPrizes().get(entry.prizeIndex());
        // The grab chance is computed from the nearest distance, the prize's grip and the fixed
        // value 0.75.
        float chance = ClawRules.grabChance(bestDist, prize.grip(), 0.75f);

        // The grab and slip rolls happen here, on the server.
        if (chance > 0 && RANDOM.nextFloat() < chance) {
            grabbed = best;
            // Grip is capped at 1 for this formula: grip 1 gives 0.18 × 1 = 0.18, grip 0.5 gives
            // 0.18 × 1.5 = 0.27, and grip 0 gives 0.36.
            float slip = 0.18f * (2.0f - Math.min(1.0f, prize.grip()));
            if (RANDOM.nextFloat() < slip) {
                slipped = true;
                // A slipped prize stays in stock at a new spot and prizeId stays empty, but
                // grabbed still reports which prize was held.
                float[] spot = ClawStock.slipSpot(entry);
                be.move(slots.get(best), spot[0], spot[1]);
            } else {
                prizeId = prize.id();
                // Only a prize that did not slip is removed, and the removal is stamped with the
                // current game time.
                be.remove(slots.get(best), player.level().getGameTime());
                if (session.free) {
                }
                // Each reward stack is copied before it is given, so the player never receives the
                // instance that rewards() returned.
                for (ItemStack stack : prize.rewards().get()) {
                    ArcadeNetworking.giveStack(player, stack.copy());
                }
                ArcadeProgress.onClawWon(player, prize);
                player.level().playSound(null, pos, SoundEvents.PLAYER_LEVELUP, SoundSource.BLOCKS, 0.6f, 1.3f);
                // Rare wins are announced to every player on the server, not just the winner.
                if (prize.rare()) {
                    player.level().getServer().getPlayerList().broadcastSystemMessage(
                        Component.translatable(
                            "minigamesarcade.claw.rare_broadcast",
                            Component.literal(player.getPlainTextName()).withStyle(ChatFormatting.AQUA),
                            Component.translatable(prize.nameKey()).withStyle(ChatFormatting.LIGHT_PURPLE)
                        ).withStyle(ChatFormatting.GOLD),
                        false
                    );
                }
                // Warns the winner when this win took the machine's last prize.
                if (be.soldOut()) {
                    player.sendOverlayMessage(Component.translatable("minigamesarcade.claw.sold_out").withStyle(ChatFormatting.RED));
                }
            }
        }

        // grabbed is the prize's position among the stocked prizes (the slots list), not its stock
        // index; it is -1 when the grab roll failed.
        ServerPlayNetworking.send(player,
            new ClawResultPayload(pos, true, grabbed, slipped, prizeId, before, be.layout()));
    }
}
