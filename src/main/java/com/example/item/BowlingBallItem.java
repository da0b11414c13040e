package com.example.item;

import com.example.arcade.BowlingManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The bowling ball handed out by a lane. Hold use to draw it back (the longer, the
 * harder the roll) and let go to roll it. A ball from a finished game is taken away.
 */
public class BowlingBallItem extends Item {
    public BowlingBallItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player instanceof ServerPlayer sp) {
            if (!BowlingManager.validBall(sp, stack)) {
                stack.shrink(1);
                return InteractionResult.FAIL;
            }
            BowlingManager.beginCharge(sp);
        }
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return 72000;
    }

    @Override
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        if (entity instanceof ServerPlayer sp && BowlingManager.validBall(sp, stack)
                && BowlingManager.throwBall(sp, getUseDuration(stack, entity) - timeLeft)) {
            // The ball is rolling; the lane hands it back after the re-rack.
            stack.shrink(1);
            return true;
        }
        return false;
    }
}
