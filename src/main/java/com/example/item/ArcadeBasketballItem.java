package com.example.item;

import com.example.arcade.HoopManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The hoop machine's basketball. Hold use to charge the shot and let go to throw; the
 * machine hands out a new ball while the round runs. A ball from a finished round is
 * taken away.
 */
public class ArcadeBasketballItem extends Item {
    public ArcadeBasketballItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player instanceof ServerPlayer sp && !HoopManager.validBall(sp, stack)) {
            stack.shrink(1);
            return InteractionResult.FAIL;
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
        if (!(entity instanceof ServerPlayer sp) || !HoopManager.validBall(sp, stack)) {
            return false;
        }
        int ticks = getUseDuration(stack, entity) - timeLeft;
        if (ticks < 3) {
            return false; // a tap isn't a throw
        }
        HoopManager.throwBall(sp, ticks);
        stack.shrink(1);
        return true;
    }
}
