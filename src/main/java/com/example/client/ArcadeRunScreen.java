package com.example.client;

import com.example.network.ArcadeNetworking;

/**
 * A game screen that receives run starts and score results from the server.
 */
public interface ArcadeRunScreen {
    /** Called when a run starts; returns whether this screen handled it. */
    boolean onRunStarted(ArcadeNetworking.RunStartedPayload payload);

    /** Called with the scores sent by the server. */
    void onServerScores(ArcadeNetworking.ScoresPayload payload);
}
