/*
 * Registers the single serverbound quit payload and passes its reason code to ArcadeSessions.quit
 * on the server thread.
 */
package com.example.network;

import com.example.arcade.ArcadeSessions;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/** Client -> server: the player asks to leave the current arcade session (sneak, menu button, or failsafe). */
public final class SessionNetworking {
    /**
     * These reason codes travel as a VarInt and are passed through to ArcadeSessions.quit
     * unchecked.
     */
    public static final int REASON_SNEAK = 0;
    public static final int REASON_MENU = 1;
    public static final int REASON_FAILSAFE = 2;

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("minigamesarcade", path);
    }

    public record QuitPayload(int reason) implements CustomPacketPayload {
        /**
         * The payload id is "session_quit" in the minigamesarcade namespace.
         */
        public static final CustomPacketPayload.Type<QuitPayload> TYPE =
                new CustomPacketPayload.Type<>(SessionNetworking.id("session_quit"));
        public static final StreamCodec<RegistryFriendlyByteBuf, QuitPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, QuitPayload::reason, QuitPayload::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    private SessionNetworking() {}

    /**
     * The payload type is registered before its receiver, which Fabric requires.
     */
    public static void register() {
        PayloadTypeRegistry.serverboundPlay().register(QuitPayload.TYPE, QuitPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(QuitPayload.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            // The player is captured on the network thread, and the quit itself runs on the server
            // thread.
            context.server().execute(() -> ArcadeSessions.quit(player, payload.reason()));
        });
    }
}
