/*
 * Keeps players' clients in sync with the per-level set of muted ambient-music positions, stored
 * as BlockPos.asLong keys in AmbientMuteSavedData. On join, level change and respawn, the player
 * gets the whole set for their current level; each toggle then broadcasts a single delta to
 * everyone in that level. A sneak-use with both hands empty on a toggleable block flips the entry
 * on the server, and breaking a machine prunes nearby keys that no longer point at a primary
 * machine position. register has to run once, before play, so the payload types and event
 * listeners exist.
 */
package com.example.network;

import com.example.arcade.AmbientMusic;
import com.example.arcade.AmbientMuteSavedData;

import it.unimi.dsi.fastutil.longs.LongIterator;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** Muted ambient-music state: the server sends the full muted set on join / dimension change / respawn, and
 *  broadcasts single-block deltas when a player toggles one. Toggling is server-side (it holds the
 *  {@link AmbientMuteSavedData}; {@link AmbientMusic} decides which blocks are toggleable). */
public final class AmbientNetworking {
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("minigamesarcade", path);
    }

    /**
     * Encodes a list of raw position longs, limited to 4096 entries when writing and reading.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, List<Long>> LONGS =
            ByteBufCodecs.LONG.apply(ByteBufCodecs.list(4096)).cast();

    /**
     * Carries every muted key of one level, sent as a full resync.
     */
    public record MutedPayload(List<Long> muted) implements CustomPacketPayload {
        public static final Type<MutedPayload> TYPE = new Type<>(id("ambient_muted"));
        public static final StreamCodec<RegistryFriendlyByteBuf, MutedPayload> CODEC =
                StreamCodec.composite(LONGS, MutedPayload::muted, MutedPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Carries one change: the primary position and whether it is now muted.
     */
    public record TogglePayload(BlockPos pos, boolean muted) implements CustomPacketPayload {
        public static final Type<TogglePayload> TYPE = new Type<>(id("ambient_toggle"));
        public static final StreamCodec<RegistryFriendlyByteBuf, TogglePayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, TogglePayload::pos,
                ByteBufCodecs.BOOL, TogglePayload::muted,
                TogglePayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    private AmbientNetworking() {}

    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(MutedPayload.TYPE, MutedPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(TogglePayload.TYPE, TogglePayload.CODEC);

        // The set is kept per level, so each of these three events resends the full set for the
        // level the player is now in.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> sendAll(handler.player));
        ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.register((player, from, to) -> sendAll(player));
        // The respawned player object is the one connected, so the set goes to newPlayer.
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> sendAll(newPlayer));

        UseBlockCallback.EVENT.register(AmbientNetworking::onUse);
        // When a player breaks a machine, drop nearby saved mute entries that no longer belong to one.
        PlayerBlockBreakEvents.AFTER.register((level, player, pos, state, blockEntity) -> {
            // Pruning runs only when the broken block was a machine, and only on a server level,
            // where the saved data lives.
            if (level instanceof ServerLevel sl && AmbientMusic.isMachine(state)) {
                prune(sl, pos);
            }
        });
    }

    /**
     * A player not in a ServerLevel receives nothing.
     */
    private static void sendAll(ServerPlayer player) {
        if (player.level() instanceof ServerLevel level) {
            ServerPlayNetworking.send(player, new MutedPayload(AmbientMuteSavedData.get(level).list()));
        }
    }

    /**
     * Returning PASS lets normal block use go ahead; SUCCESS consumes the click.
     */
    private static InteractionResult onUse(Player player, Level level, InteractionHand hand, BlockHitResult hit) {
        // Only an empty-handed sneak-use with the main hand toggles the music.
        if (hand != InteractionHand.MAIN_HAND || player.isSpectator() || !player.isSecondaryUseActive()
                || !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty()) {
            return InteractionResult.PASS;
        }
        BlockPos clicked = hit.getBlockPos();
        BlockState state = level.getBlockState(clicked);
        // Blocks that AmbientMusic does not mark toggleable keep their normal interaction.
        if (!AmbientMusic.toggleable(state)) return InteractionResult.PASS;

        // On the client these casts fail, so it only returns SUCCESS; the data, message and sound
        // change only on the server.
        if (level instanceof ServerLevel sl && player instanceof ServerPlayer sp) {
            if (!sp.mayBuild()) return InteractionResult.PASS; // players who may not build can't toggle
            // The key is the position primary returns for the clicked block, so clicks that map to
            // the same position share one entry.
            BlockPos primary = AmbientMusic.primary(state, clicked);
            AmbientMuteSavedData data = AmbientMuteSavedData.get(sl);
            // Flips the stored state: an unmuted key gives mute = true, a muted one gives false.
            boolean mute = !data.isMuted(primary.asLong());
            // Other players are told only when set returns true; the toggler still gets the
            // message and sound either way.
            if (data.set(primary.asLong(), mute)) broadcast(sl, primary, mute);
            // The on/off confirmation goes to the action bar, not chat.
            sp.sendOverlayMessage(Component.translatable(mute ? "minigamesarcade.ambient.off" : "minigamesarcade.ambient.on")
                    .withStyle(mute ? ChatFormatting.GRAY : ChatFormatting.AQUA));
            // A null player makes the click audible to everyone nearby, including the toggler; the
            // pitch is lower for mute (0.8) than for unmute (1.3).
            sl.playSound(null, clicked, SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.BLOCKS,
                    0.35f, mute ? 0.8f : 1.3f);
        }
        return InteractionResult.SUCCESS;
    }

    private static void broadcast(ServerLevel level, BlockPos pos, boolean muted) {
        // immutable() keeps the payload from holding a position that could change later.
        TogglePayload payload = new TogglePayload(pos.immutable(), muted);
        // Only players in this level get the delta, matching the per-level data.
        for (ServerPlayer p : level.players()) ServerPlayNetworking.send(p, payload);
    }

    /** Drop saved mute keys near {@code near} whose block is no longer a primary machine position. */
    private static void prune(ServerLevel level, BlockPos near) {
        AmbientMuteSavedData data = AmbientMuteSavedData.get(level);
        if (data.raw().isEmpty()) return;
        // Keys are collected first and cleared after the loop, so data.set never runs while the
        // iterator over raw() is open.
        List<Long> gone = new ArrayList<>();
        LongIterator it = data.raw().iterator();
        while (it.hasNext()) {
            long l = it.nextLong();
            BlockPos p = BlockPos.of(l);
            // Within 6 blocks (Manhattan), loaded chunks only; the entry goes if no primary machine is there.
            if (p.distManhattan(near) <= 6 && level.isLoaded(p)
                    && !AmbientMusic.isPrimary(level.getBlockState(p), p)) {
                gone.add(l);
            }
        }
        for (long l : gone) {
            // Unmuting removes the key, and the false delta tells clients to drop it as well.
            data.set(l, false);
            broadcast(level, BlockPos.of(l), false);
        }
    }
}
