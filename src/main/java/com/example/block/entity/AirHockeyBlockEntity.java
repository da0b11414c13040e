/*
 * Holds the state of an air hockey match: phase, two players' names and UUIDs, the CPU side,
 * scores, difficulty, the phase deadline, the last goal, the winner, the sudden-death flag and a
 * capped top list. Each transition method changes fields and ends in sync(), which marks the
 * entity dirty and, on the server, sends a block update. Clients then receive the update tag,
 * built from the same data saveAdditional writes. The public render fields are not written by
 * saveAdditional, so they appear in neither saved data nor the update tag.
 */
package com.example.block.entity;

import com.example.ModBlockEntities;
import com.example.arcade.ArcadeScoresSavedData;
import com.example.arcade.ScoreEntry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Der Tisch: haelt den Zustand der Partie (Phase, Spieler, Punkte, Bestenliste)
 * und synchronisiert ihn bei jeder Aenderung zum Client.
 */
public class AirHockeyBlockEntity extends BlockEntity {
    /**
     * Phase codes kept as plain ints in a single field; entering WAITING or COUNTDOWN through
     * setMatch is what clears the previous match's results.
     */
    public static final int IDLE = 0, WAITING = 1, COUNTDOWN = 2, PLAY = 3,
                     GOAL = 4, OVER = 5;

    private int phase = IDLE;
    /**
     * Index 0 is side A (the "_a" keys) and index 1 is side B, in all three per-side arrays.
     */
    private final String[] names = {"", ""};
    private final String[] uuids = {"", ""};
    /**
     * -1 means no CPU side; idle() resets it to -1.
     */
    private int cpuSide = -1;
    private final int[] score = new int[2];
    /**
     * Example: a stored 5 loads as 2 and a stored -1 loads as 0. setDifficulty stores its argument
     * as given.
     */
    private int difficulty = 1; // 0..2, beim Laden geklemmt
    /**
     * A deadline in whatever clock value callers pass; it loads as 0 when the key is absent.
     */
    private long phaseEnd;
    /**
     * Starts at -1000 and is not cleared by setMatch, so it keeps the last goal's time across
     * matches.
     */
    private long goalTick = -1000;
    /**
     * -1 means no goal yet; setMatch resets it for a new match.
     */
    private int goalSide = -1;
    private int winner = -1;
    private boolean suddenDeath;
    /**
     * Never holds more than ArcadeScoresSavedData.MAX_ENTRIES entries, because every write goes
     * through setTop.
     */
    private final List<ScoreEntry> top = new ArrayList<>();

    /** Rendersicht des Pucks. */
    public final double[] puck = new double[4];
    /** Schlaeger sowie deren Vortickwerte. */
    public final double[] mallets = new double[4];
    /**
     * Like the other render fields below, not persisted and not part of the update tag.
     */
    public final double[] prevMallets = new double[4];
    /** Clientempfangszeit des letzten Renderfeeds. */
    public long recvMs;
    public boolean puckLive;
    /** Sind die Feedfelder befuellt? */
    public boolean hasFeed;
    /** Horizontaler Bildoffset fuer die Darstellung. */
    public double offX;
    public double offZ;

    public AirHockeyBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.AIR_HOCKEY, pos, state);
    }

    public int phase() { return phase; }
    public String name(int side) { return names[side]; }
    public String uuid(int side) { return uuids[side]; }
    public int cpuSide() { return cpuSide; }
    public int score(int side) { return score[side]; }
    public int difficulty() { return difficulty; }
    public long phaseEnd() { return phaseEnd; }
    public long goalTick() { return goalTick; }
    public int goalSide() { return goalSide; }
    public int winner() { return winner; }
    public boolean suddenDeath() { return suddenDeath; }
    /**
     * Returns the live list, so changes made through it skip sync().
     */
    public List<ScoreEntry> top() { return top; }

    /**
     * Synced right away so clients show the new difficulty.
     */
    public void setDifficulty(int d) {
        difficulty = d;
        sync();
    }

    /**
     * Copies the leading min(MAX_ENTRIES, size) entries into the field's own list. Example: three
     * scores are all kept, while a longer list is cut to its first MAX_ENTRIES entries.
     */
    private void setTop(List<ScoreEntry> scores) {
        top.clear();
        top.addAll(scores.subList(0, Math.min(ArcadeScoresSavedData.MAX_ENTRIES, scores.size())));
    }

    // ── Zustandsuebergaenge ────────────

    public void setMatch(int newPhase, String a, String ua, String b, String ub,
                         int cpu, long newPhaseEnd) {
        // Names, UUIDs and the CPU side are overwritten for every phase, not just when a new match
        // starts.
        phase = newPhase;
        names[0] = a; names[1] = b;
        uuids[0] = ua; uuids[1] = ub;
        cpuSide = cpu;
        phaseEnd = newPhaseEnd;
        // Only a fresh match clears scores, winner, goal side and sudden death; other phases
        // passed here keep them.
        if (newPhase == WAITING || newPhase == COUNTDOWN) {
            score[0] = score[1] = 0;
            winner = -1;
            goalSide = -1;
            suddenDeath = false;
        }
        sync();
    }

    public void setPhase(int newPhase, long newPhaseEnd) {
        phase = newPhase;
        phaseEnd = newPhaseEnd;
        sync();
    }

    /**
     * Takes absolute totals, not increments, and always switches the phase to GOAL.
     */
    public void goal(int side, int sa, int sb, long now, long newPhaseEnd) {
        score[0] = sa; score[1] = sb;
        goalSide = side;
        goalTick = now;
        phase = GOAL;
        phaseEnd = newPhaseEnd;
        sync();
    }

    public void setSuddenDeath(boolean on) {
        suddenDeath = on;
        sync();
    }

    /**
     * The winner and the top list change together, so one sync carries both.
     */
    public void finish(int winnerSide, long newPhaseEnd, List<ScoreEntry> scores) {
        phase = OVER;
        winner = winnerSide;
        phaseEnd = newPhaseEnd;
        setTop(scores);
        sync();
    }

    /**
     * Keeps names, UUIDs and scores, so the last result stays readable while idle.
     */
    public void idle(List<ScoreEntry> scores) {
        phase = IDLE;
        cpuSide = -1;
        setTop(scores);
        sync();
    }

    private void sync() {
        setChanged();
        // With no level, or on the client, only the dirty mark happens; the block update is sent
        // from the server alone.
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(),
                getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Each read falls back to the field's initial value when its key is absent.
        phase = input.getIntOr("phase", IDLE);
        names[0] = input.getStringOr("name_a", "");
        names[1] = input.getStringOr("name_b", "");
        uuids[0] = input.getStringOr("uuid_a", "");
        uuids[1] = input.getStringOr("uuid_b", "");
        cpuSide = input.getIntOr("cpu", -1);
        score[0] = input.getIntOr("score_a", 0);
        score[1] = input.getIntOr("score_b", 0);
        difficulty = Math.max(0, Math.min(2, input.getIntOr("difficulty", 1)));
        phaseEnd = input.getLongOr("phase_end", 0);
        goalTick = input.getLongOr("goal_tick", -1000);
        goalSide = input.getIntOr("goal_side", -1);
        winner = input.getIntOr("winner", -1);
        suddenDeath = input.getBooleanOr("sudden_death", false);
        // A missing or unreadable list becomes empty, and setTop trims a longer one to the cap.
        setTop(input.read("top", ScoreEntry.CODEC.listOf()).orElse(List.of()));
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putInt("phase", phase);
        output.putString("name_a", names[0]);
        output.putString("name_b", names[1]);
        output.putString("uuid_a", uuids[0]);
        output.putString("uuid_b", uuids[1]);
        output.putInt("cpu", cpuSide);
        output.putInt("score_a", score[0]);
        output.putInt("score_b", score[1]);
        output.putInt("difficulty", difficulty);
        output.putLong("phase_end", phaseEnd);
        output.putLong("goal_tick", goalTick);
        output.putInt("goal_side", goalSide);
        output.putInt("winner", winner);
        output.putBoolean("sudden_death", suddenDeath);
        // Stores a snapshot copy of the list.
        output.store("top", ScoreEntry.CODEC.listOf(), List.copyOf(top));
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The client receives exactly the custom fields that saveAdditional writes.
        return saveCustomOnly(registries);
    }
}
