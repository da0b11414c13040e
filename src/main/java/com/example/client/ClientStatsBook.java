package com.example.client;

import com.example.network.StatsBookNetworking;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.screens.Screen;

/**
 * Client side of the stats book: opens the book screen when the server sends its data, or
 * refreshes the one already open.
 */
public final class ClientStatsBook {

    private ClientStatsBook() {}

    public static void register() {
        // Runs on the client thread. An open stats book is replaced by a copy carrying the new
        // data instead of having a second screen opened over it.
        ClientPlayNetworking.registerGlobalReceiver(StatsBookNetworking.BookPayload.TYPE, (payload, context) ->
                context.client().execute(() -> {
                    Screen current = context.client().gui.screen();
                    if (current instanceof StatsBookScreen sbs) {
                        context.client().gui.setScreen(sbs.withData(payload));
                    } else {
                        context.client().gui.setScreen(new StatsBookScreen(payload));
                    }
                }));
    }
}
