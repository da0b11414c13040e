package com.example.item;

import com.example.ModComponents;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * The ticket voucher: one item standing for a number of tickets. The amount is
 * stored in the {@code TICKET_AMOUNT} component, and {@link #getName} shows it in
 * the item's name.
 */
public class TicketVoucherItem extends Item {
    public TicketVoucherItem(Properties properties) {
        super(properties);
    }

    /** Tickets this voucher is worth (0 when it carries no amount). */
    public static int amount(ItemStack stack) {
        // A stack without the component counts as 0, which makes getName fall back to the plain
        // item name.
        return stack.getOrDefault(ModComponents.TICKET_AMOUNT, 0);
    }

    /** A stack of {@code item} carrying {@code amount} tickets, at least 1. */
    public static ItemStack of(Item item, int amount) {
        ItemStack stack = new ItemStack(item);
        // Clamped so a created voucher is worth at least one ticket. For example, an amount of 0
        // or -5 is stored as 1.
        stack.set(ModComponents.TICKET_AMOUNT, Math.max(1, amount));
        return stack;
    }

    @Override
    public Component getName(ItemStack stack) {
        int amount = amount(stack);
        // Only positive amounts show in the name. Zero or a negative value set elsewhere shows the
        // base name.
        return amount > 0
                ? Component.translatable("item.minigamesarcade.ticket_voucher.amount", amount)
                : super.getName(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        tooltip.accept(Component.translatable("item.minigamesarcade.ticket_voucher.tooltip")
                .withStyle(ChatFormatting.GRAY));
    }
}
