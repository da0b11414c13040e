/*
 * Wraps a block in an item whose tooltip is one italic light-purple line, taken from a translation
 * key chosen at construction.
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

import org.jspecify.annotations.Nullable;

/** A block item with an optional flavor tooltip. */
public class PlushItem extends BlockItem {
    /**
     * Null means this plush has no flavor text and its tooltip adds nothing.
     */
    private final @Nullable String tooltipKey;

    public PlushItem(Block block, Properties properties, @Nullable String tooltipKey) {
        super(block, properties);
        this.tooltipKey = tooltipKey;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
        // The key goes straight to the translation, so it must match a language entry or the raw
        // key is shown.
        if (tooltipKey != null) {
            tooltip.accept(Component.translatable(tooltipKey)
                    .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.ITALIC));
        }
    }
}
