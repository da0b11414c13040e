package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeGame;
import com.example.arcade.ScoreEntry;

import java.util.List;

import net.minecraft.core.BlockPos;

import org.jspecify.annotations.Nullable;

/**
 * Client-side mirror of arcade data: the score boards of the last cabinet received,
 * the pot and the daily mission, plus reads of the local player's play currency,
 * prizes and vouchers.
 */
public final class ClientArcadeState {

    /**
     * Boards are kept for one cabinet at a time, starting at ZERO.
     */
    private static BlockPos pos = BlockPos.ZERO;
    private static final java.util.Map<ArcadeGame, List<ScoreEntry>> BOARDS =
            new java.util.EnumMap<>(ArcadeGame.class);
    private static int pot;

    private ClientArcadeState() {
    }

    /** Snake's board. */
    public static List<ScoreEntry> snakeScores(BlockPos cabinet) {
        return scores(cabinet, ArcadeGame.SNAKE);
    }

    /**
     * Boards are matched to ArcadeGame.values() by position. Extra lists are ignored, and games
     * without a list read back as empty.
     */
    public static void setBoards(BlockPos cabinetPos, List<List<ScoreEntry>> boards) {
        pos = cabinetPos;
        BOARDS.clear();
        ArcadeGame[] games = ArcadeGame.values();
        for (int game = 0; game < games.length && game < boards.size(); game++) {
            BOARDS.put(games[game], List.copyOf(boards.get(game)));
        }
    }

    public static void setScores(BlockPos cabinetPos, ArcadeGame game, List<ScoreEntry> scores) {
        // The same cabinet keeps its other boards; a different cabinet drops them.
        if (!cabinetPos.equals(pos)) {
            pos = cabinetPos;
            BOARDS.clear();
        }
        BOARDS.put(game, List.copyOf(scores));
    }

    public static List<ScoreEntry> scores(BlockPos cabinetPos, ArcadeGame game) {
        // Another cabinet's position reads as empty rather than showing this cabinet's boards.
        return cabinetPos.equals(pos) ? BOARDS.getOrDefault(game, List.of()) : List.of();
    }

    public static int best(BlockPos cabinetPos, ArcadeGame game) {
        List<ScoreEntry> scores = scores(cabinetPos, game);
        // The first entry is taken as the best, so boards must arrive best first.
        return scores.isEmpty() ? 0 : scores.get(0).score();
    }

    public static int best(BlockPos cabinetPos) {
        return best(cabinetPos, ArcadeGame.SNAKE);
    }

    public static void setPot(int value) {
        // A negative value is stored as 0.
        pot = Math.max(0, value);
    }

    public static int pot() {
        return pot;
    }

    /** The current count of one item in the local player's inventory. */
    public static int count(net.minecraft.world.item.Item item) {
        net.minecraft.client.player.LocalPlayer player = net.minecraft.client.Minecraft.getInstance().player;
        if (player == null) {
            return 0;
        }
        net.minecraft.world.entity.player.Inventory inv = player.getInventory();
        int count = 0;
        // Every slot is counted, whatever section of the inventory it belongs to.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            net.minecraft.world.item.ItemStack stack = inv.getItem(i);
            if (stack.is(item)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    /** Play currency items carried right now. */
    public static int wallet() {
        return count(ArcadeEconomy.playItem());
    }

    /** Same as {@link #wallet()}. */
    public static int tokens() {
        return wallet();
    }

    /** Prizes carried right now - loose prize items plus the total across carried
     *  vouchers. */
    public static int prizes() {
        return count(ArcadeEconomy.prizeItem()) + voucherTotal();
    }

    /** Loose prize items in the inventory, vouchers not counted. */
    public static int looseTickets() {
        return count(ArcadeEconomy.prizeItem());
    }

    /** Prize amount bound across every carried voucher. */
    public static int voucherTotal() {
        net.minecraft.client.player.LocalPlayer player = net.minecraft.client.Minecraft.getInstance().player;
        if (player == null) {
            return 0;
        }
        net.minecraft.world.entity.player.Inventory inv = player.getInventory();
        long total = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            net.minecraft.world.item.ItemStack stack = inv.getItem(i);
            if (stack.is(com.example.ModItems.TICKET_VOUCHER)) {
                // Summed as a long so amount × count cannot overflow, then capped at
                // Integer.MAX_VALUE. A voucher without an amount counts as 0.
                total += (long) stack.getOrDefault(com.example.ModComponents.TICKET_AMOUNT, 0) * stack.getCount();
            }
        }
        return (int) Math.min(Integer.MAX_VALUE, total);
    }

    /** Number of voucher items carried. */
    public static int voucherCount() {
        return count(com.example.ModItems.TICKET_VOUCHER);
    }

    /** Creative players play every cabinet for free. */
    public static boolean freePlay() {
        net.minecraft.client.player.LocalPlayer player = net.minecraft.client.Minecraft.getInstance().player;
        // Infinite materials is the free-play test, so canPlay skips the cost check for these
        // players.
        return player != null && player.hasInfiniteMaterials();
    }

    /** Whether the local player may start a round of {@code game}: free play always
     *  can, everyone else needs the game's cost in the wallet. */
    public static boolean canPlay(ArcadeGame game) {
        if (freePlay()) {
            return true;
        }
        return wallet() >= game.cost();
    }

    /** Whether the local player may start a round of Snake. */
    public static boolean canPlay() {
        return canPlay(ArcadeGame.SNAKE);
    }

    // The daily mission and streak, mirrored from the server.
    private static String dailyGame = "";
    private static int dailyTarget;
    private static boolean dailyDone;
    private static int dailyStreak;
    private static int dailyBonus;

    public static void setDaily(String game, int target, boolean done, int streak, int bonus) {
        dailyGame = game;
        dailyTarget = target;
        dailyDone = done;
        dailyStreak = streak;
        dailyBonus = bonus;
    }

    public static @Nullable ArcadeGame dailyGame() {
        return ArcadeGame.byId(dailyGame);
    }

    public static int dailyTarget() {
        return dailyTarget;
    }

    public static boolean dailyDone() {
        return dailyDone;
    }

    public static int dailyStreak() {
        return dailyStreak;
    }

    public static int dailyBonus() {
        return dailyBonus;
    }
}
