package com.example.arcade;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * The shared jackpot pot, persisted at the overworld, with the number of
 * wins and the most recent winner and payout.
 */
public final class ArcadeJackpotSavedData extends SavedData {
    /** Upper bound of the pot. */
    private static final int MAX_POT = 5000;

    /**
     * Defaults match the no-arg constructor: a pot seeded at 100 with no wins. The seed 100 also
     * appears in the constructor and in claim(), so change all three together.
     */
    public static final Codec<ArcadeJackpotSavedData> CODEC =
            RecordCodecBuilder.create(i -> i.group(
                    Codec.INT.optionalFieldOf("pot", 100).forGetter(d -> d.pot),
                    Codec.INT.optionalFieldOf("wins", 0).forGetter(d -> d.wins),
                    Codec.STRING.optionalFieldOf("last_winner", "").forGetter(d -> d.lastWinner),
                    Codec.INT.optionalFieldOf("last_amount", 0).forGetter(d -> d.lastAmount)
            ).apply(i, ArcadeJackpotSavedData::new));

    public static final SavedDataType<ArcadeJackpotSavedData> TYPE =
            new SavedDataType<>(
                    Identifier.fromNamespaceAndPath("minigamesarcade", "arcade_jackpot"),
                    ArcadeJackpotSavedData::new,
                    CODEC,
                    DataFixTypes.SAVED_DATA_SCOREBOARD);

    /**
     * add() and claim() never leave it above MAX_POT.
     */
    private int pot;
    private int wins;
    /** The most recent jackpot winner. */
    private String lastWinner;
    /** The most recently paid amount. */
    private int lastAmount;

    public ArcadeJackpotSavedData() {
        this(100, 0, "", 0);
    }

    public ArcadeJackpotSavedData(int pot, int wins, String lastWinner, int lastAmount) {
        this.pot = pot;
        this.wins = wins;
        this.lastWinner = lastWinner;
        this.lastAmount = lastAmount;
    }

    public static ArcadeJackpotSavedData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public int pot() {
        return pot;
    }

    /** Feeds the pot, up to {@link #MAX_POT}; non-positive amounts are ignored. */
    public void add(int tickets) {
        if (tickets <= 0) {
            return;
        }
        // For example, pot 4950 plus 80 gives 5000, and the 30 beyond the cap is dropped.
        int next = Math.min(MAX_POT, pot + tickets);
        // At the cap nothing changes, so the data is not marked dirty.
        if (next != pot) {
            this.pot = next;
            setDirty();
        }
    }

    /** Pays out and resets the pot to its seed; returns what was won. */
    public int claim(String winner) {
        // Pays whatever is in the pot, even the bare seed, and every call counts as a win.
        int won = pot;
        this.pot = 100;
        this.wins++;
        this.lastWinner = winner;
        this.lastAmount = won;
        setDirty();
        return won;
    }
}
