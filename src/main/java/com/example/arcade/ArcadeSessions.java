package com.example.arcade;

import com.example.network.ArcadeNetworking;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * One place that knows every timed session manager, for the times when all of
 * them need the same answer to the same question.
 */
public final class ArcadeSessions {
    private ArcadeSessions() {
    }

    /**
     * Closes any timed minigame the player is in and returns whether one was
     * open. The quit notice is skipped when {@code reason} is 2.
     */
    public static boolean quit(ServerPlayer player, int reason) {
        // |= does not short-circuit, so every manager's quit runs even after one has returned
        // true.
        boolean any = BowlingManager.quit(player);
        any |= HoopManager.quit(player);
        any |= SkeeBallManager.quit(player);
        any |= WhackManager.quit(player);
        any |= AirHockeyManager.quit(player);
        any |= DanceManager.quit(player);
        any |= RaceManager.quit(player);
        // The notice is sent only if a session was actually closed.
        if (any && reason != 2) {
            player.sendOverlayMessage(Component.translatable("minigamesarcade.session.quit")
                    .withStyle(ChatFormatting.YELLOW));
        }
        return any;
    }

    /** Gives tokens back as play items and tells the player. */
    static void refund(ServerPlayer player, int tokens) {
        // Zero or negative amounts give no items and send no message.
        if (tokens <= 0) {
            return;
        }
        ArcadeNetworking.giveStack(player, new ItemStack(ArcadeEconomy.playItem(), tokens));
        player.sendSystemMessage(Component.translatable("minigamesarcade.session.refunded", tokens)
                .withStyle(ChatFormatting.GRAY));
    }
}
