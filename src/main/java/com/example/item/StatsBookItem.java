/*
 * Makes the stats book open on right-click: the server plays a page-turn sound and asks
 * StatsBookNetworking to open the book for that player, while the client only reports success.
 */
package com.example.item;

import com.example.network.StatsBookNetworking;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/**
 * The stats book: right-click to open it. On the server it plays a page-turn sound
 * and opens the book through {@link StatsBookNetworking}.
 */
public class StatsBookItem extends Item {
    public StatsBookItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Only the server's player is a ServerPlayer, so the sound and the open request run once
        // per use, not on both sides.
        if (player instanceof ServerPlayer sp) {
            // A null player means the sound reaches the user as well as players nearby.
            level.playSound(null, player.blockPosition(), SoundEvents.BOOK_PAGE_TURN,
                    SoundSource.PLAYERS, 0.8f, 1f);
            StatsBookNetworking.open(sp);
        }
        // Returned on both sides, so the client still counts the use as a success though it opens
        // nothing itself.
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
        tooltip.accept(Component.translatable("item.minigamesarcade.stats_book.tooltip")
                .withStyle(ChatFormatting.GRAY));
    }
}
