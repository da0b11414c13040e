/*
 * Adds the mini jukebox's block item, whose only behavior beyond placing its block is a five-line
 * tooltip built from translation keys, styled by colour so the bold first line stands out and the
 * dark-grey last one reads as a footnote.
 */
package com.example.item;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Block;

/** The mini jukebox in item form, with a multi-line tooltip. */
public class MiniJukeboxItem extends BlockItem {
    public MiniJukeboxItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        // Lines show in the order they are accepted, so reordering these calls reorders the
        // tooltip.
        tooltip.accept(Component.translatable("minigamesarcade.jukebox.tooltip.party")
                .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
        // The two integers fill the translation's format arguments in order, so the key's text
        // must expect two of them.
        tooltip.accept(Component.translatable("minigamesarcade.jukebox.tooltip.hype",
                12,
                15)
                .withStyle(ChatFormatting.AQUA));
        tooltip.accept(Component.translatable("minigamesarcade.jukebox.tooltip.dance")
                .withStyle(ChatFormatting.AQUA));
        tooltip.accept(Component.translatable("minigamesarcade.jukebox.tooltip.controls")
                .withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable("minigamesarcade.jukebox.tooltip.redstone")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
