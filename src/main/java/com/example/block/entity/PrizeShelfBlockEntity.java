/*
 * Keeps one item stack per shelf spot in a fixed array whose elements start as, and fall back to,
 * the empty stack rather than null. setItem and removeItem change a spot, mark the entity for
 * saving and, on the server, push a block update so watching clients get the new contents. The
 * update tag reuses the saved data. Saving writes only non-empty spots under keys "item" plus the
 * index. Loading reads every index, so a spot missing from the data becomes empty. Before the
 * block is removed on the server, each non-empty stack is dropped into the world.
 */
package com.example.block.entity;

import com.example.ModBlockEntities;
import com.example.block.decor.PrizeShelfBlock;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * The items standing on a prize shelf, one per spot (see {@link PrizeShelfBlock#slotCentre}).
 * They drop when the shelf is broken.
 */
public class PrizeShelfBlockEntity extends BlockEntity {
    /**
     * Valid slot indices are 0 to SLOTS - 1; an index outside that range throws
     * ArrayIndexOutOfBoundsException in every accessor here.
     */
    public static final int SLOTS = PrizeShelfBlock.COLS * PrizeShelfBlock.ROWS;

    private final ItemStack[] items = new ItemStack[SLOTS];

    public PrizeShelfBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.PRIZE_SHELF, pos, state);
        // Filling with EMPTY means no element is ever null at start, which the isEmpty checks in
        // saving and dropping depend on.
        Arrays.fill(items, ItemStack.EMPTY);
    }

    /** The item on a spot, or empty. */
    public ItemStack item(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack stack) {
        // The array keeps the passed reference itself, so later changes to that stack show on the
        // shelf.
        items[slot] = stack;
        changed();
    }

    public ItemStack removeItem(int slot) {
        ItemStack out = items[slot];
        items[slot] = ItemStack.EMPTY;
        changed();
        return out;
    }

    private void changed() {
        setChanged();
        // Only the server sends the update; on a client changed() just marks the entity.
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        if (level != null && !level.isClientSide()) {
            for (int i = 0; i < SLOTS; i++) {
                if (!items[i].isEmpty()) {
                    Block.popResource(level, pos, items[i]);
                    // Clearing each spot after dropping it keeps the same stack from being dropped
                    // or saved a second time.
                    items[i] = ItemStack.EMPTY;
                }
            }
        }
        super.preRemoveSideEffects(pos, state);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        for (int i = 0; i < SLOTS; i++) {
            // A spot whose key is absent, because it was empty when saved, is reset to EMPTY here,
            // so a client update also clears removed items.
            items[i] = input.read("item" + i, ItemStack.CODEC).orElse(ItemStack.EMPTY);
        }
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        for (int i = 0; i < SLOTS; i++) {
            if (!items[i].isEmpty()) output.store("item" + i, ItemStack.CODEC, items[i]);
        }
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The client tag is built from the same saveAdditional data, so clients rebuild their
        // contents through loadAdditional.
        return saveCustomOnly(registries);
    }
}
