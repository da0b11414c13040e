package com.example.arcade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** ArcadeEconomy's payout ladders as ArcadeGame uses them. */
class ArcadeEconomyTest {
    /**
     * Elapsed time passed to the plausibility check for each ladder's top score.
     */
    private static final long HOUR_MS = 3_600_000L;

    @Test
    void everyLadderClimbsAndItsTopTierIsReachable() {
        // Every ladder must rise strictly in both score and tickets, so a higher score never pays
        // less.
        for (ArcadeGame game : ArcadeGame.values()) {
            List<ArcadeEconomy.Tier> tiers = game.tiers();
            assertTrue(tiers.size() >= 2, game.id());
            for (int i = 1; i < tiers.size(); i++) {
                assertTrue(tiers.get(i).minScore() > tiers.get(i - 1).minScore(), game.id());
                assertTrue(tiers.get(i).tickets() > tiers.get(i - 1).tickets(), game.id());
            }
            int top = game.topTier().minScore();
            assertEquals(tiers.size() - 1, game.tierIndex(top), game.id());
            assertTrue(game.isJackpot(game.tierIndex(top)), game.id());
            assertEquals(game.topTier().tickets(), game.payoutFor(top), game.id());
            // One point under the bottom tier pays nothing.
            assertEquals(0, game.payoutFor(tiers.get(0).minScore() - 1), game.id());
            // Scores of the machines that submit through their own servers never pass the cabinet's check.
            boolean own = game == ArcadeGame.BLOCK_STACKER || game == ArcadeGame.GARDEN_DEFENSE;
            // The same top score must pass the cabinet's check for every game except these two.
            assertEquals(!own, game.plausible(top, HOUR_MS), game.id());
        }
        // The stacker's fifteenth row reaches its top tier.
        assertEquals(ArcadeGame.BLOCK_STACKER.topTier().minScore(), StackerRules.score(15, false, 0));
    }
}
