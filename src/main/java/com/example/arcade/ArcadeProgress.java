/*
 * Records arcade play in the player's vanilla custom statistics and grants advancement criteria,
 * so each machine's session code calls one hook at start and one at finish. register() has to run
 * before any hook, because awardStat and stat() look up the identifiers it puts into the
 * custom-stat registry. Start hooks mostly go through onPaidPlay (or onRunPaid for the arcade
 * cabinet games), which counts the play and the tokens spent. Finish hooks add won tickets, test
 * game-specific thresholds, and most end with checkTickets, which reads the live ticket balance
 * from ArcadeNetworking. No state is kept here; all progress lives in the player's stats and
 * advancement data.
 */
package com.example.arcade;

import com.example.network.ArcadeNetworking;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.StatFormatter;
import net.minecraft.stats.Stats;

/**
 * Records arcade statistics and advancements, so game managers call one hook
 * instead of handling stats themselves. Everything here is driven by vanilla's
 * own stats and advancements.
 */
public final class ArcadeProgress {
    /**
     * GAMES_PLAYED is raised by both onRunPaid and onPaidPlay, whether or not the play was free;
     * wheel spins do not add to it.
     */
    public static final Identifier GAMES_PLAYED = id("games_played");
    public static final Identifier TOKENS_SPENT = id("tokens_spent");
    public static final Identifier TICKETS_WON = id("tickets_won");
    public static final Identifier JACKPOTS_WON = id("jackpots_won");
    public static final Identifier PRIZES_BOUGHT = id("prizes_bought");
    public static final Identifier DUELS_WON = id("duels_won");
    public static final Identifier CLAW_PRIZES = id("claw_prizes");
    public static final Identifier SKEE_BALL_GAMES = id("skee_ball_games");
    public static final Identifier DAILY_CHALLENGES = id("daily_challenges");
    public static final Identifier WHEEL_SPINS = id("wheel_spins");
    public static final Identifier WHEEL_TICKETS = id("wheel_tickets_spent");
    public static final Identifier PHOTOS_TAKEN = id("photos_taken");
    public static final Identifier HOOP_GAMES = id("hoop_shot_games");
    public static final Identifier DANCE_SONGS = id("dance_dash_songs");
    public static final Identifier AIRHOCKEY_MATCHES = id("air_hockey_matches");
    public static final Identifier AIRHOCKEY_WINS = id("air_hockey_wins");
    public static final Identifier WHACK_SMASH_GAMES = id("silverfish_smash_games");
    public static final Identifier SILVERFISH_SMASHED = id("silverfish_smashed");
    public static final Identifier RACES = id("pig_rush_races");
    public static final Identifier RACE_WINS = id("pig_rush_wins");
    public static final Identifier GAMBA_CASES = id("gamba_cases_won");
    public static final Identifier BOWLING_GAMES = id("bowling_games");
    public static final Identifier BOWLING_STRIKES = id("bowling_strikes");
    public static final Identifier ARCADES_FOUND = id("village_arcades_found");

    private ArcadeProgress() {
    }

    /**
     * Builds stat and advancement identifiers in the "minigamesarcade" namespace, so "jackpot"
     * refers to minigamesarcade:jackpot. award() passes advancement names through here as well,
     * which means callers give only the path.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("minigamesarcade", path);
    }

    /**
     * Must run once during startup, before any player stat is awarded. A constant left out of the
     * array below is never registered as a custom stat.
     */
    public static void register() {
        for (Identifier stat : new Identifier[]{
                GAMES_PLAYED, TOKENS_SPENT, TICKETS_WON, JACKPOTS_WON, PRIZES_BOUGHT,
                DUELS_WON, CLAW_PRIZES, SKEE_BALL_GAMES, DAILY_CHALLENGES,
                WHEEL_SPINS, WHEEL_TICKETS, PHOTOS_TAKEN,
                HOOP_GAMES, DANCE_SONGS, AIRHOCKEY_MATCHES, AIRHOCKEY_WINS,
                WHACK_SMASH_GAMES, SILVERFISH_SMASHED,
                RACES, RACE_WINS, GAMBA_CASES, BOWLING_GAMES, BOWLING_STRIKES,
                ARCADES_FOUND}) {
            // Custom stats use the identifier as both registry key and value, which is why it is
            // passed twice.
            Registry.register(BuiltInRegistries.CUSTOM_STAT, stat, stat);
            // Creating the Stat now fixes its formatter as a plain number; a later
            // Stats.CUSTOM.get(stat) with no formatter, as in stat(), then returns this same Stat.
            Stats.CUSTOM.get(stat, StatFormatter.DEFAULT);
        }
    }

    /**
     * Looks the advancement up on the server's advancement manager and grants the named criterion.
     * When no advancement has that id, the call does nothing instead of failing. The criterion
     * string must match a criterion name in that advancement's definition.
     */
    public static void award(ServerPlayer player, String advancement, String criterion) {
        AdvancementHolder holder = player.level().getServer().getAdvancements()
                .get(id(advancement));
        if (holder != null) {
            player.getAdvancements().award(holder, criterion);
        }
    }

    /** Decoration hook: one criterion per block family; ten families earn "decorator". */
    public static void onDecorPlaced(ServerPlayer player, String family) {
        // The decor_tracker advancement uses the family name as its criterion name, so it needs
        // one criterion per block family.
        AdvancementHolder tracker = player.level().getServer().getAdvancements()
                .get(id("decor_tracker"));
        if (tracker == null) {
            return;
        }
        // Awarding a family already completed leaves the count unchanged, so placing the same
        // family repeatedly never reaches the threshold.
        player.getAdvancements().award(tracker, family);
        int kinds = 0;
        // The completed criteria are only iterable here, so they are counted by walking them. For
        // example, nine families done plus a tenth new one gives kinds = 10, which grants
        // decorator.
        for (String ignored : player.getAdvancements().getOrStartProgress(tracker)
                .getCompletedCriteria()) {
            kinds++;
        }
        if (kinds >= 10) {
            award(player, "decorator", "placed");
        }
    }

    /**
     * Reads the player's current total. Hooks call it right after awardStat, so threshold checks
     * see the value that includes the amount just added.
     */
    public static int stat(ServerPlayer player, Identifier stat) {
        return player.getStats().getValue(Stats.CUSTOM.get(stat));
    }

    // ---------------- arcade play ----------------

    public static void onRunPaid(ServerPlayer player, ArcadeGame game, boolean free) {
        player.awardStat(GAMES_PLAYED);
        award(player, "root", "played");
        award(player, "insert_coin", "played");
        // Free runs still count as a game played and grant the first two advancements, but they
        // add nothing to TOKENS_SPENT.
        if (!free) {
            player.awardStat(TOKENS_SPENT, game.cost());
            // The threshold is the lifetime total: 95 tokens spent before, plus a 5-token game,
            // gives 100 and grants high_roller.
            if (stat(player, TOKENS_SPENT) >= 100) {
                award(player, "high_roller", "spent");
            }
        }
    }

    public static void onRunFinished(ServerPlayer player, BlockPos pos, ArcadeGame game,
                                     int score, int rank, int payout, int jackpot, boolean free) {
        // Jackpot tickets are counted as won tickets too. A payout of 40 with a jackpot of 100
        // adds 140 to TICKETS_WON and 1 to JACKPOTS_WON.
        int tickets = payout + jackpot;
        if (tickets > 0) {
            player.awardStat(TICKETS_WON, tickets);
        }
        if (jackpot > 0) {
            player.awardStat(JACKPOTS_WON);
            award(player, "jackpot", "won");
        }
        // A rank of 0 or more means the score placed on the machine's leaderboard; -1 means it did
        // not. The criterion is the game id, so arcade_legend tracks a separate criterion for each
        // game.
        if (rank >= 0) {
            award(player, "arcade_legend", game.id());
        }
        switch (game) {
            case SNAKE -> {
                if (score >= 500) award(player, "snake_charmer", "score");
            }
            case BLOCK_DROP -> {
                if (score >= 10_000) award(player, "stack_attack", "score");
            }
            case REACTION_RUSH -> {
                if (score >= 750) award(player, "lightning_reflexes", "score");
            }
            case MOB_WHACK -> {
                if (score >= 1000) award(player, "whack_master", "score");
            }
            case DUCK_HUNT -> {
                if (score >= 2600) award(player, "sharpshooter", "score");
            }
            case CREEPER_DEFUSE -> {
                if (score >= 2400) award(player, "defused", "score");
            }
            case MINECART_RUSH -> {
                if (score >= 1500) award(player, "rail_rider", "score");
            }
            case PEARL_PONG -> {
                if (score >= 1350) award(player, "pearl_perfect", "score");
            }
            case GARDEN_DEFENSE -> award(player, "garden_defense", "played");
            // Each Flappy Phantom tier is tested on its own, so a score of 60 grants both
            // insomniac and night_owl in one run.
            case FLAPPY_PHANTOM -> {
                if (score >= 10) award(player, "insomniac", "score");
                if (score >= 50) award(player, "night_owl", "score");
                if (score >= 100) award(player, "phantom_menace", "score");
            }
            default -> {
            }
        }
        checkTickets(player);
    }

    /**
     * Checks the current ticket balance, not the lifetime TICKETS_WON stat, so tickets already
     * spent do not count toward the 500.
     */
    public static void checkTickets(ServerPlayer player) {
        if (ArcadeNetworking.ticketBalance(player) >= 500) {
            award(player, "ticket_hoarder", "hoard");
        }
    }

    // ---------------- redemption / economy ----------------

    public static void onTokensBought(ServerPlayer player, int tokens) {
        award(player, "change_please", "changed");
    }

    public static void onPrizeBought(ServerPlayer player, ArcadeEconomy.Prize prize) {
        player.awardStat(PRIZES_BOUGHT);
        award(player, "prize_winner", "bought");
    }

    public static void onRepaint(ServerPlayer player) {
        award(player, "fresh_paint", "painted");
    }

    // ---------------- other machines ----------------

    private static void onPaidPlay(ServerPlayer player, int tokens, boolean free) {
        player.awardStat(GAMES_PLAYED);
        award(player, "root", "played");
        award(player, "insert_coin", "played");
        // A zero token count records nothing here, and neither does a free play.
        if (!free && tokens > 0) {
            player.awardStat(TOKENS_SPENT, tokens);
            if (stat(player, TOKENS_SPENT) >= 100) {
                award(player, "high_roller", "spent");
            }
        }
    }

    public static void onDuelStarted(ServerPlayer player, boolean free) {
        onPaidPlay(player, 1, free);
    }

    /**
     * When the pot was in tokens rather than tickets, the win still counts as a duel won, but
     * TICKETS_WON is not raised.
     */
    public static void onDuelWon(ServerPlayer player, int pot, boolean tokens) {
        player.awardStat(DUELS_WON);
        if (!tokens && pot > 0) {
            player.awardStat(TICKETS_WON, pot);
        }
        award(player, "rivalry", "won");
        checkTickets(player);
    }

    public static void onClawPlayed(ServerPlayer player, boolean free) {
        onPaidPlay(player, 2, free);
    }

    public static void onClawWon(ServerPlayer player, ArcadeEconomy.ClawPrize prize) {
        player.awardStat(CLAW_PRIZES);
        award(player, "claw_champion", "grabbed");
        if (prize.rare()) {
            award(player, "claw_legend", "rare");
        }
        // Gamba prizes also run GambaCompat's own hook, after the usual claw stats.
        if (GambaCompat.isGambaPrize(prize.id())) {
            GambaCompat.onWon(player);
        }
    }

    public static void onVoucherPrinted(ServerPlayer player, int amount) {
        award(player, "paper_trail", "printed");
        checkTickets(player);
    }

    public static void onSkeeBallFinished(ServerPlayer player, int score, int tickets, boolean free) {
        player.awardStat(SKEE_BALL_GAMES);
        if (tickets > 0) {
            player.awardStat(TICKETS_WON, tickets);
        }
        award(player, "skee_ball", "played");
        if (score >= 800) {
            award(player, "skee_master", "score");
        }
        checkTickets(player);
    }

    public static void onSkeeBallStarted(ServerPlayer player, boolean free) {
        onPaidPlay(player, 1, free);
    }

    public static void onSkeePocket(ServerPlayer player) {
        award(player, "skee_pocket", "pocket");
    }

    public static void onPinballStarted(ServerPlayer player, boolean free) {
        onPaidPlay(player, 1, free);
    }

    public static void onPinballFinished(ServerPlayer player, int score, int jackpots,
                                         int flags, int tickets) {
        if (tickets > 0) {
            player.awardStat(TICKETS_WON, tickets);
        }
        award(player, "pinball", "played");
        if (jackpots > 0) {
            award(player, "dragon_jackpot", "jackpot");
        }
        // Flags is a bit mask: 1 multiball, 2 super jackpot, 4 frenzy, 8 extra ball. A value of 5
        // grants the multiball and frenzy advancements.
        if ((flags & 1) != 0) {
            award(player, "pinball_multiball", "multiball");
        }
        if ((flags & 2) != 0) {
            award(player, "pinball_super_jackpot", "super");
        }
        if ((flags & 4) != 0) {
            award(player, "pinball_frenzy", "frenzy");
        }
        if ((flags & 8) != 0) {
            award(player, "pinball_extra_ball", "extra");
        }
        if (score >= 1_000_000) {
            award(player, "pinball_wizard", "score");
        }
        checkTickets(player);
    }

    public static void onPlinkoDropped(ServerPlayer player, int balls, boolean free,
                                       int tickets, boolean jackpot) {
        // One token per ball dropped, so a three-ball drop records 3 tokens spent unless the drop
        // is free.
        onPaidPlay(player, 1 * balls, free);
        if (tickets > 0) {
            player.awardStat(TICKETS_WON, tickets);
        }
        award(player, "plinko", "played");
        if (jackpot) {
            award(player, "plinko_jackpot", "jackpot");
        }
        checkTickets(player);
    }

    public static void onHoopStarted(ServerPlayer player, boolean free) {
        onPaidPlay(player, 2, free);
    }

    public static void onHoopFinished(ServerPlayer player, int score, int tickets) {
        player.awardStat(HOOP_GAMES);
        if (tickets > 0) {
            player.awardStat(TICKETS_WON, tickets);
        }
        award(player, "hoop_shot", "played");
        checkTickets(player);
    }

    public static void onHoopSwish(ServerPlayer player) {
        award(player, "nothing_but_net", "swish");
    }

    public static void onHoopOnFire(ServerPlayer player) {
        award(player, "on_fire", "streak");
    }

    public static void onHoopBuzzerBeater(ServerPlayer player) {
        award(player, "buzzer_beater", "buzzer");
    }

    public static void onBowlingStarted(ServerPlayer player, boolean free) {
        onPaidPlay(player, 2, free);
        // Unlike the other machines, bowling grants its "played" advancement when the game starts,
        // not when it finishes.
        award(player, "bowling", "played");
    }

    public static void onBowlingStrike(ServerPlayer player, int run) {
        player.awardStat(BOWLING_STRIKES);
        award(player, "strike", "strike");
        // Run is the current streak of consecutive strikes; three or more in a row grants turkey.
        if (run >= 3) {
            award(player, "turkey", "turkey");
        }
    }

    public static void onBowlingFinished(ServerPlayer player, int score, boolean complete,
                                         boolean perfect, int tickets) {
        // Only games played to the end count in BOWLING_GAMES, but tickets from an unfinished game
        // are still recorded.
        if (complete) {
            player.awardStat(BOWLING_GAMES);
        }
        if (tickets > 0) {
            player.awardStat(TICKETS_WON, tickets);
        }
        if (perfect) {
            award(player, "perfect_game", "perfect");
        }
        checkTickets(player);
    }

    public static void onAirHockeyJoined(ServerPlayer player, boolean free) {
        onPaidPlay(player, 2, free);
    }

    /** Returns the new win total. */
    public static int onAirHockeyWon(ServerPlayer player, boolean shutout, boolean puckMaster) {
        // The win is added before stat() is read, so the value returned includes this win.
        player.awardStat(AIRHOCKEY_WINS);
        award(player, "top_shelf", "won");
        if (shutout) {
            award(player, "clean_sheet", "shutout");
        }
        if (puckMaster) {
            // Puck_master uses the criterion name "shutout" as well, so its advancement definition
            // has to declare that name.
            award(player, "puck_master", "shutout");
        }
        return stat(player, AIRHOCKEY_WINS);
    }

    public static void onAirHockeyFinished(ServerPlayer player, int tickets) {
        player.awardStat(AIRHOCKEY_MATCHES);
        if (tickets > 0) {
            player.awardStat(TICKETS_WON, tickets);
        }
        award(player, "face_off", "played");
        checkTickets(player);
    }

    public static void onDanceStarted(ServerPlayer player, boolean free) {
        onPaidPlay(player, 2, free);
    }

    public static void onDanceFinished(ServerPlayer player, boolean cleared,
                                       boolean fullCombo, boolean perfectAttack, int tickets) {
        player.awardStat(DANCE_SONGS);
        if (tickets > 0) {
            player.awardStat(TICKETS_WON, tickets);
        }
        award(player, "dance_dash", "played");
        if (cleared) {
            award(player, "dance_dance_revelation", "cleared");
        }
        if (fullCombo) {
            award(player, "full_combo", "full_combo");
        }
        if (perfectAttack) {
            award(player, "perfect_attack", "perfect");
        }
        checkTickets(player);
    }

    public static void onPhotoTaken(ServerPlayer player) {
        award(player, "say_cheese", "taken");
    }

    public static void onStackerFinished(ServerPlayer player, int rows, boolean major,
                                         boolean allPerfect) {
        award(player, "block_stacker", "played");
        if (rows >= 10) {
            award(player, "steady_hands", "minor");
        }
        // Perfect_tower can only be earned on a major-prize run.
        if (major) {
            award(player, "sky_high", "major");
            if (allPerfect) {
                award(player, "perfect_tower", "perfect");
            }
        }
    }

    // ---------------- the prize wheel ----------------

    public static void onWheelSpun(ServerPlayer player, int tier, int ticketsPaid) {
        // A spin grants root but, unlike a machine play, neither GAMES_PLAYED nor insert_coin.
        player.awardStat(WHEEL_SPINS);
        award(player, "root", "played");
        award(player, "wheel_of_fortune", "spun");
        if (ticketsPaid > 0) {
            player.awardStat(WHEEL_TICKETS, ticketsPaid);
            // Spinning the most expensive tier, which is the last index of WHEEL_COSTS (index 3
            // when there are four tiers), grants big_spender at once. Otherwise it takes 2000
            // lifetime tickets spent on the wheel. A spin with no tickets paid cannot earn it.
            if (tier >= ArcadeEconomy.WHEEL_COSTS.length - 1
                    || stat(player, WHEEL_TICKETS) >= 2000) {
                award(player, "big_spender", "spent");
            }
        }
    }

    public static void onWheelWon(ServerPlayer player, ArcadeEconomy.WheelKind kind, int tickets) {
        if (tickets > 0) {
            player.awardStat(TICKETS_WON, tickets);
        }
        if (kind == ArcadeEconomy.WheelKind.JACKPOT) {
            player.awardStat(JACKPOTS_WON);
            award(player, "wheel_jackpot", "jackpot");
        }
        checkTickets(player);
    }

    public static void onDailyBeaten(ServerPlayer player, int streak, int bonus) {
        player.awardStat(DAILY_CHALLENGES);
        // The bonus is added without the positive check the other hooks use.
        player.awardStat(TICKETS_WON, bonus);
        award(player, "daily_player", "beaten");
        if (streak >= 7) {
            award(player, "daily_grinder", "streak");
        }
        checkTickets(player);
    }

    public static void onWhackSmashStarted(ServerPlayer player, boolean free) {
        onPaidPlay(player, 2, free);
    }

    public static void onWhackSmashFinished(ServerPlayer player, int smashed,
                                            int golden, int tickets) {
        player.awardStat(WHACK_SMASH_GAMES);
        if (smashed > 0) {
            player.awardStat(SILVERFISH_SMASHED, smashed);
        }
        if (tickets > 0) {
            player.awardStat(TICKETS_WON, tickets);
        }
        award(player, "pest_control", "played");
        if (smashed >= 25) {
            award(player, "exterminator", "smashed");
        }
        if (golden >= 3) {
            award(player, "golden_touch", "golden");
        }
        checkTickets(player);
    }

    public static void onRaceStarted(ServerPlayer player, boolean free) {
        onPaidPlay(player, 2, free);
    }

    public static void onRaceFinished(ServerPlayer player, int track, int place,
                                      int timeCs, int tickets) {
        player.awardStat(RACES);
        if (tickets > 0) {
            player.awardStat(TICKETS_WON, tickets);
        }
        award(player, "saddle_up", "raced");
        // Place is 1 for the winner; any other place still counts the race and its tickets.
        if (place == 1) {
            player.awardStat(RACE_WINS);
            award(player, "hog_wild", "won");
            if (track == 1) {
                award(player, "lava_lap", "won");
            }
            // The track index is clamped into the record table's range. With three entries, track
            // 5 reads index 2 and track -1 reads index 0. A finishing time equal to the record
            // still counts.
            if (timeCs <= ArcadeEconomy.RACE_BACON_BOLT_CS[
                    Math.max(0, Math.min(ArcadeEconomy.RACE_BACON_BOLT_CS.length - 1, track))]) {
                award(player, "bacon_bolt", "record");
            }
        }
        checkTickets(player);
    }
}
