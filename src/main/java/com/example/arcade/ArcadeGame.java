package com.example.arcade;

import java.util.Arrays;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * The arcade's games: each has an id, an accent colour, a play cost and a
 * ladder of payout tiers.
 */
public enum ArcadeGame {
    /**
     * Every ladder must be sorted by ascending minScore. tierIndex, nextTier and reachedThreshold
     * all rely on that order.
     */
    SNAKE("snake", 0xFF39FF6A, 1,
            ArcadeEconomy.SNAKE_TIERS),
    BLOCK_DROP("block_drop", 0xFF3EF0FF, 1,
            ArcadeEconomy.BLOCK_DROP_TIERS),
    REACTION_RUSH("reaction_rush", 0xFFFF3EC8, 1,
            ArcadeEconomy.REACTION_TIERS),
    MOB_WHACK("mob_whack", 0xFFFFB74D, 1,
            ArcadeEconomy.WHACK_TIERS),
    DUCK_HUNT("duck_hunt", 0xFFB388FF, 1,
            ArcadeEconomy.DUCK_HUNT_TIERS),
    CREEPER_DEFUSE("creeper_defuse", 0xFF6BCB3C, 1,
            ArcadeEconomy.DEFUSE_TIERS),
    MINECART_RUSH("minecart_rush", 0xFFFF8A3D, 1,
            ArcadeEconomy.RUSH_TIERS),
    PEARL_PONG("pearl_pong", 0xFF2EC4B6, 1,
            ArcadeEconomy.PONG_TIERS),
    GARDEN_DEFENSE("garden_defense", 0xFF8BC34A, 1,
            ArcadeEconomy.GARDEN_TIERS),
    BLOCK_STACKER("block_stacker", 0xFFFFD54F, 1,
            ArcadeEconomy.STACKER_TIERS),
    FLAPPY_PHANTOM("flappy_phantom", 0xFF6FA8FF, 1,
            ArcadeEconomy.FLAPPY_TIERS);

    /**
     * Built during class initialisation, after the constants exist. It is filtered through
     * onCabinet(), so changing that test changes this array.
     */
    private static final ArcadeGame[] CABINET = Arrays.stream(values())
            .filter(ArcadeGame::onCabinet).toArray(ArcadeGame[]::new);

    private final String id;
    private final int accent;
    private final int cost;
    private final List<ArcadeEconomy.Tier> tiers;

    ArcadeGame(String id, int accent, int cost, List<ArcadeEconomy.Tier> tiers) {
        this.id = id;
        this.accent = accent;
        this.cost = cost;
        this.tiers = tiers;
    }

    public String id() {
        return id;
    }

    /** ARGB accent colour. */
    public int accent() {
        return accent;
    }

    public int cost() {
        return cost;
    }

    /** Payout ladder by ascending minimum score. */
    public List<ArcadeEconomy.Tier> tiers() {
        return tiers;
    }

    /** Playable through a cabinet block; GARDEN DEFENSE is not. */
    public boolean onCabinet() {
        return this != GARDEN_DEFENSE;
    }

    /** The cabinet-playable games, in declaration order. */
    public static ArcadeGame[] cabinetGames() {
        // Cloned so callers cannot reorder or overwrite the shared array.
        return CABINET.clone();
    }

    /**
     * SNAKE gives "minigamesarcade.game.snake".
     */
    public String titleKey() {
        return "minigamesarcade.game." + id;
    }

    /**
     * Linear search over the constants. An unknown id gives null.
     */
    public static @Nullable ArcadeGame byId(String id) {
        for (ArcadeGame game : values()) {
            if (game.id.equals(id)) {
                return game;
            }
        }
        return null;
    }

    /** Index of the highest tier reached by {@code score}, or -1 below
        the lowest tier. */
    public int tierIndex(int score) {
        // Keeps the last index whose minimum is met, which is the highest only while the ladder
        // ascends. With minimums 10, 20 and 50, score 25 gives 1, score 5 gives -1 and score 60
        // gives 2.
        int index = -1;
        for (int i = 0; i < tiers.size(); i++) {
            if (score >= tiers.get(i).minScore()) {
                index = i;
            }
        }
        return index;
    }

    /** Tickets owed for a final score, 0 for a no-pay run. */
    public int payoutFor(int score) {
        int index = tierIndex(score);
        return index < 0 ? 0 : tiers.get(index).tickets();
    }

    /** The first tier above {@code score}, or null at the top. */
    public ArcadeEconomy.@Nullable Tier nextTier(int score) {
        // With minimums 10, 20 and 50, score 25 returns the 50 tier and score 60 returns null.
        for (ArcadeEconomy.Tier tier : tiers) {
            if (score < tier.minScore()) {
                return tier;
            }
        }
        return null;
    }

    /** Minimum score of the highest tier reached, or 0 when none is. */
    public int reachedThreshold(int score) {
        int index = tierIndex(score);
        return index < 0 ? 0 : tiers.get(index).minScore();
    }

    /** Whether a tier index is the top tier. */
    public boolean isJackpot(int tierIndex) {
        // Only the last index counts, so a score exactly at the top minimum is already a jackpot.
        return tierIndex == tiers.size() - 1;
    }

    /** The top tier. */
    public ArcadeEconomy.Tier topTier() {
        // Throws on an empty ladder.
        return tiers.get(tiers.size() - 1);
    }

    /**
     * Whether {@code score} is reachable in {@code elapsedMs} — the
     * anti-cheat upper bound for every game.
     */
    public boolean plausible(int score, long elapsedMs) {
        // Negative scores are rejected before any game's own rule runs.
        if (score < 0) {
            return false;
        }
        // There is no default branch: the switch expression must cover every constant, so a new
        // game fails to compile until its rule is added here.
        return switch (this) {
            case SNAKE -> SnakeRules.plausible(score, elapsedMs);
            case BLOCK_DROP -> BlockDropRules.plausible(score, elapsedMs);
            case REACTION_RUSH -> ReactionRules.plausible(score, elapsedMs);
            case MOB_WHACK -> WhackRules.plausible(score, elapsedMs);
            case DUCK_HUNT -> DuckHuntRules.plausible(score, elapsedMs);
            case CREEPER_DEFUSE -> DefuseRules.plausible(score, elapsedMs);
            case MINECART_RUSH -> RushRules.plausible(score, elapsedMs);
            case PEARL_PONG -> PongRules.plausible(score, elapsedMs);
            // no score from these games is accepted
            case GARDEN_DEFENSE, BLOCK_STACKER -> false;
            case FLAPPY_PHANTOM -> FlappyRules.plausible(score, elapsedMs);
        };
    }
}
