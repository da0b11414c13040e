/*
 * Repaints an arcade cabinet with the skin this item was built with. useOn checks the clicked
 * block and refuses a cabinet already wearing that skin. On the server it then sets the SKIN
 * property on the clicked half and on the partner half found through HALF, plays a dye sound,
 * shrinks the held stack unless the player has infinite materials, and reports the repaint to
 * progress.
 */
package com.example.item;

import com.example.arcade.ArcadeProgress;
import com.example.block.ArcadeCabinetBlock;
import com.example.block.CabinetSkin;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * A cabinet skin: using it on an arcade cabinet repaints both halves and uses up
 * the skin (kept in creative).
 */
public class CabinetSkinItem extends Item {
    /**
     * The one skin this item applies, fixed at construction.
     */
    private final CabinetSkin skin;

    public CabinetSkinItem(CabinetSkin skin, Properties properties) {
        super(properties);
        this.skin = skin;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof ArcadeCabinetBlock)) {
            // PASS leaves the click to other use handling.
            return InteractionResult.PASS;
        }
        if (state.getValue(ArcadeCabinetBlock.SKIN) == skin) {
            // FAIL on a cabinet that already has this skin leaves the stack untouched.
            return InteractionResult.FAIL;
        }
        // The client returns SUCCESS without changing blocks; only the server repaints.
        if (!level.isClientSide()) {
            // A lower half's partner is above it, an upper half's below it.
            BlockPos other = state.getValue(ArcadeCabinetBlock.HALF) == DoubleBlockHalf.LOWER ? pos.above() : pos.below();
            BlockState otherState = level.getBlockState(other);
            level.setBlock(pos, state.setValue(ArcadeCabinetBlock.SKIN, skin), Block.UPDATE_ALL);
            // The partner is repainted only if it is still the same cabinet block, so a lone half
            // is left alone.
            if (otherState.is(state.getBlock())) {
                level.setBlock(other, otherState.setValue(ArcadeCabinetBlock.SKIN, skin), Block.UPDATE_ALL);
            }
            level.playSound(null, pos, SoundEvents.DYE_USE, SoundSource.BLOCKS, 1.0f, 1.0f);
            Player player = context.getPlayer();
            // With no player there is no one to charge, so nothing is taken.
            if (player != null && !player.hasInfiniteMaterials()) {
                context.getItemInHand().shrink(1);
            }
            if (player instanceof ServerPlayer sp) {
                ArcadeProgress.onRepaint(sp);
            }
        }
        return InteractionResult.SUCCESS;
    }
}
