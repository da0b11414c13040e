/*
 * Registers the client's three race receivers. Each one hands its work to the client thread with
 * execute, so every screen lookup and change happens there. An open payload either reaches a busy
 * PigRushScreen or opens a new one. A started payload goes to the current PigRushScreen. A result
 * payload is dropped unless a PigRushScreen is showing.
 */
package com.example.client;

import com.example.network.RaceNetworking;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.screens.Screen;

/** Client-side receivers for the race screen. */
public final class ClientRace {

    private ClientRace() {}

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(RaceNetworking.OpenPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    Screen screen = context.client().gui.screen();
                    // A busy screen takes the payload in place instead of being replaced, so its
                    // state survives.
                    if (screen instanceof PigRushScreen s && s.busy()) {
                        s.onOpen(payload);
                    } else {
                        context.client().gui.setScreen(new PigRushScreen(payload));
                    }
                }));
        ClientPlayNetworking.registerGlobalReceiver(RaceNetworking.StartedPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    Screen screen = context.client().gui.screen();
                    // The && short-circuits, so onStarted runs only on a PigRushScreen, and its
                    // return value decides handled.
                    boolean handled = screen instanceof PigRushScreen s && s.onStarted(payload);
                    // A started race nobody on this client is showing gets aborted.
                    if (!handled && payload.ok()) {
                        ClientPlayNetworking.send(new RaceNetworking.AbortPayload(payload.pos(), payload.token()));
                    }
                }));
        ClientPlayNetworking.registerGlobalReceiver(RaceNetworking.ResultPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    Screen screen = context.client().gui.screen();
                    if (screen instanceof PigRushScreen s) {
                        s.onResult(payload);
                    }
                }));
    }
}
