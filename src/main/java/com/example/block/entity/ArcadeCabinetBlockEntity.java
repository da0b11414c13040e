/*
 * Keeps, for each arcade game, the current record name and score in an EnumMap, plus whether a run
 * is active and for which game. syncBoards and setTop change records and mark the entity dirty;
 * setBusy changes only the busy state. Changes reach clients by a server-side block update.
 * Records are saved under per-game keys, while the busy keys are added only in getUpdateTag.
 * loadAdditional reads the busy keys too, so with data from saveAdditional alone busy falls back
 * to false.
 */
package com.example.block.entity;

import com.example.ModBlockEntities;
import com.example.arcade.ArcadeGame;
import com.example.arcade.ScoreEntry;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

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

import org.jspecify.annotations.Nullable;

/**
 * Automat: haelt den aktuellen Rekord je Spiel und ob gerade ein Lauf aktiv ist.
 */
public class ArcadeCabinetBlockEntity extends BlockEntity {
    /**
     * Compared by components in syncBoards, so an equal name and score count as unchanged.
     */
    public record Best(String name, int score) {}

    /**
     * A game without a key has no record.
     */
    private final Map<ArcadeGame, Best> best = new EnumMap<>(ArcadeGame.class);
    private boolean busy;
    /**
     * Stored as the game id string, and "" whenever the cabinet is not busy.
     */
    private String busyGame = "";

    public ArcadeCabinetBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.ARCADE_CABINET, pos, state);
    }

    /** Rekord des Spiels, null wenn noch kein Rekord existiert. */
    public @Nullable Best best(ArcadeGame game) {
        return best.get(game);
    }

    /** Laeuft gerade ein Lauf an diesem Automaten? */
    public boolean busy() {
        return busy;
    }

    /** Spiel der laufenden Partie, aus dem gespeicherten Marker; null wenn frei oder Marker unbekannt. */
    public @Nullable ArcadeGame busyGame() {
        return busy ? ArcadeGame.byId(busyGame) : null;
    }

    /** Synchronisiert alle Bestenlisten auf einmal (Index = Spielordnung). */
    public void syncBoards(List<List<ScoreEntry>> boards) {
        // Collects all differences so several changed boards cause one sync, and identical boards
        // cause none.
        boolean changed = false;
        ArcadeGame[] games = ArcadeGame.values();
        // Bounded by both sizes: boards beyond the game count are ignored, and games beyond the
        // board count keep their record.
        for (int i = 0; i < games.length && i < boards.size(); i++) {
            List<ScoreEntry> list = boards.get(i);
            // Index 0 of each list becomes the record; an empty list removes it.
            Best next = list.isEmpty() ? null
                : new Best(list.get(0).name(), list.get(0).score());
            Best prev = best.get(games[i]);
            // Example: with a previous Best("A", 10), a list headed by ("A", 10) changes nothing,
            // while one headed by ("B", 12) replaces it and sets changed.
            if (!(next == null ? prev == null : next.equals(prev))) {
                if (next == null) best.remove(games[i]);
                else best.put(games[i], next);
                changed = true;
            }
        }
        if (changed) {
            markAndSync();
        }
    }

    /**
     * Overwrites without comparing against the existing score.
     */
    public void setTop(ArcadeGame game, String name, int score) {
        best.put(game, new Best(name, score));
        markAndSync();
    }

    /**
     * Sends an update only when the flag or the game id actually differs, and does not mark the
     * entity dirty.
     */
    public void setBusy(boolean busy, @Nullable ArcadeGame game) {
        String id = game == null ? "" : game.id();
        if (this.busy != busy || !busyGame.equals(id)) {
            this.busy = busy;
            // When not busy, the game passed in is dropped.
            busyGame = busy ? id : "";
            sync();
        }
    }

    private void markAndSync() {
        setChanged();
        sync();
    }

    private void sync() {
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(),
                getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        best.clear();
        for (ArcadeGame g : ArcadeGame.values()) {
            // -1 stands for an absent key, so games without saved data, or with a negative stored
            // score, get no record.
            int score = input.getIntOr(g.id() + "_best", -1);
            if (score >= 0) {
                // A record saved without its name key loads as "?".
                best.put(g, new Best(input.getStringOr(g.id() + "_name", "?"),
                    score));
            }
        }
        busy = input.getBooleanOr("busy", false);
        busyGame = input.getStringOr("busy_game", "");
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // Only games that have a record write keys; the busy state is not saved here.
        for (var entry : best.entrySet()) {
            output.putInt(entry.getKey().id() + "_best", entry.getValue().score());
            output.putString(entry.getKey().id() + "_name", entry.getValue().name());
        }
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The busy fields are appended on top of the saved data, so clients learn about active
        // runs.
        CompoundTag tag = saveCustomOnly(registries);
        tag.putBoolean("busy", busy);
        tag.putString("busy_game", busyGame);
        return tag;
    }
}
