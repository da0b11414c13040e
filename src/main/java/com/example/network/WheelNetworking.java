/*
 * Runs the prize wheel: open tells the screen the wheel's position and the highest tier the player
 * spins for free. A Spin request goes through handleSpin on the server thread. handleSpin checks
 * the tier, block entity, reach, a 500 ms per-player cooldown and whether the wheel is busy, and
 * only then takes tickets. It rolls a segment and starts an animated spin on
 * PrizeWheelBlockEntity. The block entity later calls resolve, which scales the segment by the
 * spin's tier and pays the spinner. LAST_SPIN holds each player's last accepted spin time and is
 * cleared on disconnect.
 */
package com.example.network;

import com.example.ModBlocks;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeProgress;
import com.example.arcade.PrizeWheel;
import com.example.block.entity.PrizeWheelBlockEntity;

import java.security.SecureRandom;
import java.util.Locale;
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;

/**
 * The prize wheel. A spin costs WHEEL_COSTS[tier] tickets (free with infinite materials);
 * the server rolls the segment, starts the spin on the block entity, and pays the segment
 * in {@link #resolve} once the wheel stops (or is removed).
 */
public final class WheelNetworking {
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Written only when a spin actually starts, so refused requests don't extend the cooldown.
     */
    private static final Map<UUID, Long> LAST_SPIN = new ConcurrentHashMap<>();

    private WheelNetworking() {}

    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(OpenPayload.TYPE, OpenPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SpinPayload.TYPE, SpinPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(SpinPayload.TYPE,
                (p, ctx) -> { final ServerPlayer pl = ctx.player(); ctx.server().execute(() -> handleSpin(pl, p)); });
        ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> LAST_SPIN.remove(h.player.getUUID()));
    }

    /** Block use: opens PrizeWheelScreen for the wheel's centre block. */
    public static void open(ServerPlayer player, BlockPos centerPos) {
        player.level().playSound(null, centerPos, SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.BLOCKS, 0.5f, 1.2f);
        ServerPlayNetworking.send(player, new OpenPayload(centerPos.immutable(),
                player.hasInfiniteMaterials() ? PrizeWheel.tiers() - 1 : -1));
    }

    private static void handleSpin(ServerPlayer player, SpinPayload p) {
        ServerLevel level = player.level();
        BlockPos pos = p.pos().immutable();
        int tier = p.tier();
        long now = System.currentTimeMillis();
        Long last = LAST_SPIN.get(player.getUUID());
        boolean free = player.hasInfiniteMaterials();
        // An out-of-range tier gets cost 0, and the cost > 0 test below then refuses it, so the
        // index into WHEEL_COSTS is never out of bounds.
        int cost = tier >= 0 && tier < PrizeWheel.tiers() ? ArcadeEconomy.WHEEL_COSTS[tier] : 0;
        PrizeWheelBlockEntity be = level.isLoaded(pos) && level.getBlockEntity(pos) instanceof PrizeWheelBlockEntity w
                ? w : null;
        // The screen follows the spin on the block entity; a refused spin just leaves the wheel at rest.
        if (be != null && cost > 0 && ArcadeNetworking.inReach(player, pos) && (last == null || now - last >= 500L)
                && !be.busy(level.getGameTime()) && (free || ArcadeNetworking.takeTickets(player, cost))) {
            LAST_SPIN.put(player.getUUID(), now);
            int seg = PrizeWheel.roll(RANDOM, tier);
            float from = be.restAngle();
            // The wheel turns from its rest angle through 3 or 4 extra turns to the segment, with
            // an offset in (-0.35, 0.35) so it doesn't stop on the same spot within a segment each
            // time.
            float to = PrizeWheel.target(from, seg, 3 + RANDOM.nextInt(2), (RANDOM.nextFloat() - 0.5f) * 0.7f);
            // The spin lasts 90 to 129 game ticks; the spinner's UUID is stored so resolve can
            // find the player later.
            be.startSpin(level.getGameTime(), 90 + RANDOM.nextInt(40), from, to, seg, tier,
                    player.getPlainTextName(), player.getUUID());
            // A free spin counts as 0 spent.
            ArcadeProgress.onWheelSpun(player, tier, free ? 0 : cost);
            level.playSound(null, pos, SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, 0.6f, 1.3f);
        }
    }

    /**
     * Pays the last spin's segment at its tier to the spinner (if online) and marks the
     * prize paid. Called by the block entity when the spin ends or the wheel is removed.
     */
    public static void resolve(ServerLevel level, BlockPos pos, PrizeWheelBlockEntity be) {
        // Marked paid before the spinner and segment checks, so the prize is closed even when the
        // spinner is offline or the result is out of range; nothing is paid then.
        be.markPaid();
        int seg = be.result();
        ServerPlayer player = be.spinnerId() == null ? null : level.getServer().getPlayerList().getPlayer(be.spinnerId());
        if (player == null || seg < 0 || seg >= PrizeWheel.SEGMENTS) return;
        ArcadeEconomy.WheelSegment s = PrizeWheel.segments().get(seg);
        // The stored tier is clamped into range before it indexes WHEEL_COSTS.
        int tier = Math.max(0, Math.min(PrizeWheel.tiers() - 1, be.tier()));
        // Segments are priced at tier 0 and scaled by the cost ratio. Multiplying before dividing
        // keeps precision, e.g. 5 tickets at a tier costing three times tier 0 gives 5 * 3 / 1 =
        // 15.
        int amount = s.amount() * ArcadeEconomy.WHEEL_COSTS[tier] / ArcadeEconomy.WHEEL_COSTS[0];
        int tickets = 0;
        // What the chat message shows: the scaled amount by default, the plush's name for plush,
        // or the jackpot's tickets.
        Object shown = amount;
        switch (s.kind()) {
            case TICKETS -> {
                // Only tickets and jackpot payouts count as tickets won for progress; tokens and
                // plushies leave it at 0.
                tickets = amount;
                ArcadeNetworking.giveTickets(player, amount);
            }
            case TOKENS -> ArcadeNetworking.giveItems(player, ArcadeEconomy.playItem(), amount);
            case PLUSH -> {
                // Plush count uses the segment's unscaled amount, and the plush block is picked at
                // random from ModBlocks.PLUSHIES.
                ItemStack plush = new ItemStack(ModBlocks.PLUSHIES.get(RANDOM.nextInt(ModBlocks.PLUSHIES.size())),
                        s.amount());
                shown = plush.getHoverName();
                ArcadeNetworking.giveStack(player, plush);
            }
            case JACKPOT -> {
                tickets = ArcadeNetworking.claimJackpot(player, "prize_wheel", "minigamesarcade.game.prize_wheel");
                shown = tickets;
            }
        }
        ArcadeProgress.onWheelWon(player, s.kind(), tickets);
        player.sendSystemMessage(Component.translatable("minigamesarcade.prize_wheel.won."
                + s.kind().name().toLowerCase(Locale.ROOT), shown).withStyle(ChatFormatting.GOLD));
        // A jackpot plays the challenge-complete sound; every other kind plays the level-up sound.
        level.playSound(null, pos, s.kind() == ArcadeEconomy.WheelKind.JACKPOT
                ? SoundEvents.UI_TOAST_CHALLENGE_COMPLETE : SoundEvents.PLAYER_LEVELUP, SoundSource.BLOCKS, 0.8f, 1.2f);
    }

    /** Opens PrizeWheelScreen; {@code freeTier} is the highest tier the player spins for free, -1 none. */
    public record OpenPayload(BlockPos pos, int freeTier) implements CustomPacketPayload {
        public static final Type<OpenPayload> TYPE = new Type<>(id("wheel_open"));
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenPayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, OpenPayload::pos, ByteBufCodecs.INT, OpenPayload::freeTier, OpenPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** C2S: spin the wheel at a tier (index into ArcadeEconomy.WHEEL_COSTS). */
    public record SpinPayload(BlockPos pos, int tier) implements CustomPacketPayload {
        public static final Type<SpinPayload> TYPE = new Type<>(id("wheel_spin"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SpinPayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, SpinPayload::pos, ByteBufCodecs.VAR_INT, SpinPayload::tier, SpinPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("minigamesarcade", path);
    }
}
