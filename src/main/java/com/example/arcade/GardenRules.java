package com.example.arcade;

/** Server-side Garden Defense constants. */
public final class GardenRules {
    /**
     * Matches the garden_defense segment of the game's translation key.
     */
    public static final String GAME_ID = "garden_defense";

    private GardenRules() {
    }
}
