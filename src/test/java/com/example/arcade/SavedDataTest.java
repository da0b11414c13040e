/*
 * Exercises three saved-data classes. The first keeps per-machine boards keyed by BlockPos and
 * game name, the second keeps per-player bests keyed by player and game, and the third holds one
 * jackpot pot. Each test changes data through the public methods and checks the returned rank,
 * flag or amount along with the dirty state. Where persistence matters, it encodes with the
 * class's CODEC to JSON through JsonOps, parses the JSON back and compares the result.
 */
package com.example.arcade;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import java.util.List;

import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

// Covers the arcade saved data: per-machine leaderboards, personal bests and the jackpot pot, with their codecs.
class SavedDataTest {

    private static final BlockPos POS = new BlockPos(1, 2, 3);

    /**
     * getOrThrow turns any encode or parse error into a test failure.
     */
    private static <T> T roundTrip(Codec<T> codec, T data) {
        JsonElement json = codec.encodeStart(JsonOps.INSTANCE, data).getOrThrow();
        return codec.parse(JsonOps.INSTANCE, json).getOrThrow();
    }

    private static List<Integer> scores(ArcadeScoresSavedData data, BlockPos pos, String game) {
        return data.top(pos, game).stream().map(ScoreEntry::score).toList();
    }

    // ---- Per-machine leaderboards ----

    @Test
    void boardKeepsTheTopFiveBestFirstAndAScoreThatMissesReturnsMinusOne() {
        ArcadeScoresSavedData data = new ArcadeScoresSavedData();
        int[] ranks = new int[5];
        int[] submitted = {30, 50, 10, 40, 20};
        // Ranks are 0-based positions at insertion time: 30 takes 0, 50 takes 0, 10 lands at 2, 40
        // at 1 and 20 at 3. Then 45 ranks 1 and pushes 10 off the five-entry board.
        for (int i = 0; i < 5; i++) ranks[i] = data.submit(POS, "snake", "p" + i, submitted[i]);
        assertArrayEquals(new int[] {0, 0, 2, 1, 3}, ranks);
        assertEquals(1, data.submit(POS, "snake", "late", 45));
        assertEquals(List.of(50, 45, 40, 30, 20), scores(data, POS, "snake"));

        // Dirty is cleared first so the check below proves that rejected scores leave it unset.
        data.setDirty(false);
        assertEquals(-1, data.submit(POS, "snake", "tie", 20));   // a tie with the last place does not get in
        assertEquals(-1, data.submit(POS, "snake", "low", 5));
        assertFalse(data.isDirty());
        assertEquals(List.of(50, 45, 40, 30, 20), scores(data, POS, "snake"));
    }

    @Test
    void submitBestKeepsOneEntryPerPlayerAndReplacesItOnlyWhenBeaten() {
        ArcadeScoresSavedData data = new ArcadeScoresSavedData();
        data.submitBest(POS, "pong", "ann", 30);
        data.submitBest(POS, "pong", "bob", 40);
        // An equal or lower score leaves the player's single entry alone and returns -1; beating
        // it with 45 moves ann to rank 0.
        assertEquals(-1, data.submitBest(POS, "pong", "ann", 30));
        assertEquals(-1, data.submitBest(POS, "pong", "ann", 10));
        assertEquals(List.of(40, 30), scores(data, POS, "pong"));
        assertEquals(0, data.submitBest(POS, "pong", "ann", 45));
        assertEquals(List.of(new ScoreEntry("ann", 45), new ScoreEntry("bob", 40)), data.top(POS, "pong"));
    }

    @Test
    void clearRemovesEveryBoardOfThatMachineOnly() {
        ArcadeScoresSavedData data = new ArcadeScoresSavedData();
        // Clearing (1,2,3) must leave (11,2,3) untouched. Clearing a position with no boards
        // leaves dirty unset.
        BlockPos look = new BlockPos(11, 2, 3);          // its key also ends in "1,2,3"
        data.submit(POS, "snake", "a", 1);
        data.submit(POS, "pong", "a", 2);
        data.submit(look, "snake", "a", 3);
        data.setDirty(false);
        data.clear(POS);
        assertTrue(data.isDirty());
        assertEquals(List.of(), data.top(POS, "snake"));
        assertEquals(List.of(), data.top(POS, "pong"));
        assertEquals(List.of(3), scores(data, look, "snake"));
        data.setDirty(false);
        data.clear(new BlockPos(9, 9, 9));
        assertFalse(data.isDirty());
    }

    @Test
    void boardsSurviveACodecRoundTrip() {
        ArcadeScoresSavedData data = new ArcadeScoresSavedData();
        data.submit(POS, "snake", "a", 7);
        data.submit(POS, "snake", "b", 9);
        // A board at a negative coordinate and an empty store both survive the round trip.
        data.submit(new BlockPos(-4, 64, 0), "pong", "c", 3);
        ArcadeScoresSavedData back = roundTrip(ArcadeScoresSavedData.CODEC, data);
        assertEquals(data.top(POS, "snake"), back.top(POS, "snake"));
        assertEquals(List.of(3), scores(back, new BlockPos(-4, 64, 0), "pong"));
        assertEquals(List.of(), roundTrip(ArcadeScoresSavedData.CODEC, new ArcadeScoresSavedData()).top(POS, "snake"));
    }

    // ---- Personal bests ----

    @Test
    void playerBestOnlyRecordsAHigherPositiveScore() {
        ArcadePlayerBestsSavedData data = new ArcadePlayerBestsSavedData();
        // record returns true only for a positive score above the stored best. Zero and negative
        // scores do not mark the data dirty, and best is 0 for an unknown player. The restored
        // copy still refuses an equal 25.
        assertFalse(data.record("ann", "snake", 0));
        assertFalse(data.record("ann", "snake", -5));
        assertFalse(data.isDirty());
        assertTrue(data.record("ann", "snake", 20));
        assertFalse(data.record("ann", "snake", 20));
        assertFalse(data.record("ann", "snake", 15));
        assertTrue(data.record("ann", "snake", 25));
        assertTrue(data.record("ann", "pong", 3));
        assertEquals(25, data.best("ann", "snake"));
        assertEquals(0, data.best("bob", "snake"));

        ArcadePlayerBestsSavedData back = roundTrip(ArcadePlayerBestsSavedData.CODEC, data);
        assertEquals(25, back.best("ann", "snake"));
        assertEquals(3, back.best("ann", "pong"));
        assertFalse(back.record("ann", "snake", 25));
    }

    // ---- Jackpot ----

    @Test
    void potIgnoresNonPositiveAddsAndCapsAtItsMaximum() {
        ArcadeJackpotSavedData data = new ArcadeJackpotSavedData();
        // The pot starts at 100 and non-positive adds do nothing. 4,800 brings it to 4,900, and
        // 500 more stops at 5,000 instead of 5,400.
        data.add(0);
        data.add(-50);
        assertFalse(data.isDirty());
        assertEquals(100, data.pot());
        data.add(4800);
        assertEquals(4900, data.pot());
        data.add(500);
        assertEquals(5000, data.pot());
        data.setDirty(false);
        data.add(1);                                     // already full: nothing changes
        assertEquals(5000, data.pot());
        assertFalse(data.isDirty());
    }

    @Test
    void claimPaysThePotResetsToTheSeedAndTheRecordSurvivesTheCodec() {
        ArcadeJackpotSavedData data = new ArcadeJackpotSavedData();
        data.add(250);
        // claim pays the whole pot, 100 + 250 = 350, and resets it to 100, so the next claim pays
        // 140. Re-encoding the parsed copy must yield identical JSON.
        assertEquals(350, data.claim("ann"));
        assertEquals(100, data.pot());
        data.add(40);
        assertEquals(140, data.claim("bob"));
        JsonElement json = ArcadeJackpotSavedData.CODEC.encodeStart(JsonOps.INSTANCE, data).getOrThrow();
        JsonObject o = json.getAsJsonObject();
        assertEquals(2, o.get("wins").getAsInt());
        assertEquals("bob", o.get("last_winner").getAsString());
        assertEquals(140, o.get("last_amount").getAsInt());
        ArcadeJackpotSavedData back = roundTrip(ArcadeJackpotSavedData.CODEC, data);
        assertEquals(100, back.pot());
        assertEquals(json, ArcadeJackpotSavedData.CODEC.encodeStart(JsonOps.INSTANCE, back).getOrThrow());
    }
}
