package com.example.item;

import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/**
 * The sound tuner: an item for adjusting arcade machine sounds.
 *
 * <p>All screens and sound handling happen on the client through {@code client},
 * which the client binds; it stays null where nothing binds it.
 */
public class SoundTunerItem extends Item {
    /** Client-side actions triggered by the tuner. */
    public interface ClientHooks {
        /** The tuner was used in the air while sneaking. */
        void openSettings();
        /** A machine was right-clicked with the main hand while not holding the tuner. */
        void usedMachine(BlockPos machine);
        /** A machine was right-clicked with the tuner. */
        void cycleMachine(BlockPos machine);
        /** The tuner was used in the air without sneaking. */
        void hint();
    }

    /**
     * Null wherever nothing binds it. Every call site checks for null, so the server side only
     * returns results.
     */
    public static ClientHooks client;

    public SoundTunerItem(Properties properties) {
        super(properties);
    }

    /** Right-clicking a machine: with the tuner in that hand the machine is cycled on
        the client and the click is consumed; otherwise a main-hand click is reported
        to the client and the click passes on. */
    public static void registerEvents() {
        // Registered once and run on both sides. Anything other than the final SUCCESS returns
        // PASS, so other handlers and the block's own use still run.
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            if (player.isSpectator()) return InteractionResult.PASS;
            BlockPos clicked = hit.getBlockPos();
            net.minecraft.world.level.block.state.BlockState state =
                    level.getBlockState(clicked);
            if (!com.example.arcade.AmbientMusic.isMachine(state)) {
                return InteractionResult.PASS;
            }
            // Checks only the hand that fired the event. A tuner held in the other hand does not
            // count.
            if (!(player.getItemInHand(hand).getItem() instanceof SoundTunerItem)) {
                // Only the main hand reports. An empty off-hand click passes silently, so each
                // click is reported at most once.
                if (level.isClientSide() && client != null && hand == InteractionHand.MAIN_HAND) {
                    // The reported position is what AmbientMusic.primary gives for this state,
                    // which may differ from the clicked block.
                    client.usedMachine(com.example.arcade.AmbientMusic.primary(state, clicked));
                }
                return InteractionResult.PASS;
            }
            if (level.isClientSide() && client != null) {
                client.cycleMachine(com.example.arcade.AmbientMusic.primary(state, clicked));
            }
            // Returned on both sides, so the server also consumes the click and the machine's own
            // interaction does not run.
            return InteractionResult.SUCCESS;
        });
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (level.isClientSide() && client != null) {
            // Sneaking opens the settings screen; otherwise only the hint is shown.
            if (player.isSecondaryUseActive()) {
                client.openSettings();
            } else {
                client.hint();
            }
        }
        // SUCCESS even when no client hooks are bound, so the use always counts as handled.
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
        tooltip.accept(Component.translatable("item.minigamesarcade.sound_tuner.tooltip1").withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable("item.minigamesarcade.sound_tuner.tooltip2").withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable("item.minigamesarcade.sound_tuner.tooltip3").withStyle(ChatFormatting.DARK_AQUA));
    }
}
