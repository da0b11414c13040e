/*
 * Routes the garden defense packets from the server to the client's screen, each handler running
 * on the client thread. The open packet is the only one that can create a GardenDefenseScreen; the
 * started, result and progress packets only reach a screen that is already open and are dropped
 * otherwise. Nothing is kept between packets, so the open screen carries all game state.
 */
package com.example.client;

import com.example.network.GardenNetworking;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.screens.Screen;

/**
 * The garden's client side: routes the garden defense packets to its screen.
 */
public final class ClientGarden {
    private ClientGarden() {}

    public static void register() {
        // Packet handlers run off the client thread, so execute defers the screen work onto it.
        ClientPlayNetworking.registerGlobalReceiver(GardenNetworking.OpenPayload.TYPE, (payload, context) ->
                context.client().execute(() -> {
                    // If the screen for the same garden is already open, the
                    // packet updates it in place; otherwise it opens a new one.
                    Screen screen = context.client().gui.screen();
                    if (screen instanceof GardenDefenseScreen s && s.pos().equals(payload.pos()))
                        s.onOpen(payload);
                    else context.client().gui.setScreen(new GardenDefenseScreen(payload));
                }));
        ClientPlayNetworking.registerGlobalReceiver(GardenNetworking.StartedPayload.TYPE, (payload, context) ->
                context.client().execute(() -> {
                    Screen screen = context.client().gui.screen();
                    // No position check here: whichever garden screen is open receives the packet.
                    if (screen instanceof GardenDefenseScreen s) s.onStarted(payload);
                }));
        ClientPlayNetworking.registerGlobalReceiver(GardenNetworking.ResultPayload.TYPE, (payload, context) ->
                context.client().execute(() -> {
                    Screen screen = context.client().gui.screen();
                    if (screen instanceof GardenDefenseScreen s) s.onResult(payload);
                }));
        ClientPlayNetworking.registerGlobalReceiver(GardenNetworking.ProgressPayload.TYPE, (payload, context) ->
                context.client().execute(() -> {
                    Screen screen = context.client().gui.screen();
                    // With another screen or none open, the progress update is lost.
                    if (screen instanceof GardenDefenseScreen s) s.onProgress(payload);
                }));
    }
}
