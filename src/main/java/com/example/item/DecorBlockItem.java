package com.example.item;

import com.example.arcade.ArcadeProgress;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;

/**
 * A block item that also reports its placement: each successful placement by a
 * player is passed to arcade progress under the item's decor family.
 */
public class DecorBlockItem extends BlockItem {
    private final String family;

    public DecorBlockItem(Block block, Properties properties, String family) {
        super(block, properties);
        this.family = family;
    }

    @Override
    public InteractionResult place(BlockPlaceContext context) {
        InteractionResult result = super.place(context);
        // Reports only placements that succeeded and were made by a server player. Client-side
        // calls and placements without a player are not reported.
        if (result.consumesAction() && context.getPlayer() instanceof ServerPlayer sp) {
            ArcadeProgress.onDecorPlaced(sp, family);
        }
        return result;
    }
}
