/*
 * Holds a sign's two text lines and a colour index. Both set and loadAdditional pass the text
 * through NeonPalette.sanitize and wrap the colour into range. set changes all three values
 * together and marks the entity dirty. On the server it also pushes a block update. That update's
 * packet carries the full saved state from saveCustomOnly, so clients rebuild the sign through the
 * same loadAdditional path.
 */
package com.example.block.entity;

import com.example.ModBlockEntities;
import com.example.block.NeonPalette;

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

/** Two lines of text plus a colour index. */
public class NeonSignBlockEntity extends BlockEntity {
    private String line1 = "MAPLE'S";
    private String line2 = "ARCADE";
    private int color; // NeonPalette index

    public NeonSignBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.NEON_SIGN, pos, state);
    }

    public String line(int i) {
        // Any index other than 0 returns the second line, so 1, 5 and -1 all give line2.
        return i == 0 ? line1 : line2;
    }

    public int color() {
        return color;
    }

    /** Updates text and colour and broadcasts the change. */
    public void set(String l1, String l2, int color) {
        line1 = NeonPalette.sanitize(l1);
        line2 = NeonPalette.sanitize(l2);
        // floorMod keeps the index in [0, COUNT) even for negative input; with a COUNT of 8, for
        // example, -1 becomes 7.
        this.color = Math.floorMod(color, NeonPalette.COUNT);
        setChanged();
        // Client-side calls only store the values locally; the broadcast happens only on the
        // server.
        if (level != null && !level.isClientSide())
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Missing keys load as empty lines, not as the field initialiser values.
        line1 = NeonPalette.sanitize(input.getStringOr("line1", ""));
        line2 = NeonPalette.sanitize(input.getStringOr("line2", ""));
        color = Math.floorMod(input.getIntOr("color", 0), NeonPalette.COUNT);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putString("line1", line1);
        output.putString("line2", line2);
        output.putInt("color", color);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveCustomOnly(registries);
    }
}
