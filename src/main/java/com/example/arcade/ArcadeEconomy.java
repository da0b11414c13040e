package com.example.arcade;

import com.example.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import org.jspecify.annotations.Nullable;

/**
 * The arcade's prices, payouts and prize tables. Everything is static; item stacks are
 * only made on demand, after the registries are filled.
 */
public final class ArcadeEconomy {
    private ArcadeEconomy() {}

    /** One rung of a payout ladder: the score to reach and the tickets it pays. */
    public record Tier(int minScore, int tickets) {}

    // ---------------- cabinet ladders (ascending; the top tier is the jackpot) ----------------

    public static final List<Tier> SNAKE_TIERS = List.of(
            new Tier(50, 1), new Tier(150, 2), new Tier(300, 4),
            new Tier(500, 7), new Tier(800, 12), new Tier(1500, 25));
    public static final List<Tier> BLOCK_DROP_TIERS = List.of(
            new Tier(1000, 1), new Tier(3000, 2), new Tier(6000, 4),
            new Tier(10_000, 7), new Tier(20_000, 12), new Tier(40_000, 25));
    /** Reaction Rush scores 1000 minus the average reaction in ms. */
    public static final List<Tier> REACTION_TIERS = List.of(
            new Tier(400, 1), new Tier(550, 2), new Tier(650, 4),
            new Tier(720, 7), new Tier(780, 12), new Tier(830, 25));
    public static final List<Tier> WHACK_TIERS = List.of(
            new Tier(200, 1), new Tier(400, 2), new Tier(700, 4),
            new Tier(1000, 7), new Tier(1500, 12), new Tier(2200, 25));
    public static final List<Tier> DUCK_HUNT_TIERS = List.of(
            new Tier(500, 1), new Tier(1000, 2), new Tier(1600, 4),
            new Tier(2200, 7), new Tier(2600, 12), new Tier(3400, 25));
    public static final List<Tier> DEFUSE_TIERS = List.of(
            new Tier(300, 1), new Tier(700, 2), new Tier(1200, 4),
            new Tier(1800, 7), new Tier(2400, 12), new Tier(3600, 25));
    public static final List<Tier> RUSH_TIERS = List.of(
            new Tier(200, 1), new Tier(400, 2), new Tier(700, 4),
            new Tier(1000, 7), new Tier(1500, 12), new Tier(2500, 25));
    public static final List<Tier> PONG_TIERS = List.of(
            new Tier(200, 1), new Tier(400, 2), new Tier(700, 4),
            new Tier(1000, 7), new Tier(1200, 12), new Tier(1400, 25));
    public static final List<Tier> GARDEN_TIERS = List.of(
            new Tier(1000, 1), new Tier(3000, 2), new Tier(6000, 4),
            new Tier(10_000, 7), new Tier(16_000, 12), new Tier(24_000, 25));
    /** Stacker scores 1000 a row; rows 10 and 15 are its minor and major prizes. */
    public static final List<Tier> STACKER_TIERS = List.of(
            new Tier(10_000, 40), new Tier(15_000, 250));
    /** Flappy Phantom scores one point a pillar. */
    public static final List<Tier> FLAPPY_TIERS = List.of(
            new Tier(5, 1), new Tier(10, 2), new Tier(25, 4),
            new Tier(50, 7), new Tier(100, 12), new Tier(200, 25));

    /** The play currency: the arcade token. */
    public static Item playItem() {
        return ModItems.ARCADE_TOKEN;
    }

    /** The prize currency: the prize ticket. */
    public static Item prizeItem() {
        return ModItems.PRIZE_TICKET;
    }

    /** Bonus tickets for beating the daily challenge; grows with the streak up to a week. */
    public static int dailyBonus(int streak) {
        return 10 + 5 * Math.min(6, Math.max(1, streak) - 1);
    }

    /** Tickets of the highest tier reached, 0 below the first. */
    private static int payout(List<Tier> tiers, int score) {
        int tickets = 0;
        for (Tier tier : tiers) {
            if (score >= tier.minScore()) {
                tickets = tier.tickets();
            }
        }
        return tickets;
    }

    private static boolean topTier(List<Tier> tiers, int score) {
        return score >= tiers.get(tiers.size() - 1).minScore();
    }

    // ---------------- skee-ball, hoop shot, bowling ----------------

    /** Skee-ball: nine balls, at most 900 points. */
    public static final List<Tier> SKEE_TIERS = List.of(
            new Tier(90, 1), new Tier(180, 3), new Tier(270, 5), new Tier(360, 8),
            new Tier(450, 12), new Tier(600, 20), new Tier(750, 35));

    public static int skeeTickets(int score) {
        return payout(SKEE_TIERS, score);
    }

    /** Hoop shot: 30 seconds of 2- and 3-pointers, doubled in the last ten. */
    private static final List<Tier> HOOP_TIERS = List.of(
            new Tier(10, 2), new Tier(20, 5), new Tier(30, 10),
            new Tier(45, 20), new Tier(60, 35), new Tier(80, 60));

    public static int hoopTickets(int score) {
        return payout(HOOP_TIERS, score);
    }

    public static boolean hoopJackpotTier(int score) {
        return topTier(HOOP_TIERS, score);
    }

    /** Bowling: 0 to 300; a perfect game also claims the jackpot. */
    private static final List<Tier> BOWL_TIERS = List.of(
            new Tier(60, 1), new Tier(100, 3), new Tier(130, 6),
            new Tier(160, 10), new Tier(200, 20), new Tier(250, 40), new Tier(300, 80));

    public static int bowlTickets(int score) {
        return payout(BOWL_TIERS, score);
    }

    // ---------------- Dance Dash ----------------

    /** Life lost per MISS on the 0..1000 gauge, by difficulty (easy, normal, hard). */
    public static final int[] DDR_LIFE_MISS = {40, 60, 90};
    /** Score cut-offs (0..1 000 000) of every grade but the last, best first. */
    public static final int[] DDR_GRADE_SCORES = {950_000, 850_000, 700_000, 550_000};
    public static final String[] DDR_GRADES = {"S", "A", "B", "C", "D"};
    private static final int[] DDR_GRADE_TICKETS = {16, 10, 6, 4, 2};

    /** Tickets for a cleared song: by grade, x1 / x1.5 / x2 by difficulty, +50% for a full combo. */
    public static int ddrTickets(int difficulty, int grade, boolean fullCombo, boolean failed) {
        if (failed || grade < 0) {
            return 0;
        }
        int d = Math.max(0, Math.min(2, difficulty));
        int tickets = DDR_GRADE_TICKETS[Math.min(grade, DDR_GRADE_TICKETS.length - 1)] * (d + 2) / 2;
        return fullCombo ? tickets + tickets / 2 : tickets;
    }

    /** The best grade on hard. */
    public static boolean ddrJackpotTier(int difficulty, int grade, boolean failed) {
        return !failed && grade == 0 && difficulty >= 2;
    }

    // ---------------- Pig Rush ----------------

    private static final int[] RACE_PAR_CS = {5500, 5800};
    /** Winning times for the bacon_bolt advancement, per track. */
    public static final int[] RACE_BACON_BOLT_CS = {5300, 5600};
    private static final int[] RACE_PLACE_TICKETS = {12, 6, 3, 1};
    private static final int RACE_PAR_BONUS = 8;
    /** Lap scores count down from this, so a faster lap scores higher. */
    private static final int RACE_SCORE_BASE = 100_000;

    /** Par time of a track in centiseconds; a win under par claims the jackpot. */
    public static int raceParCs(int track) {
        return RACE_PAR_CS[Math.max(0, Math.min(RACE_PAR_CS.length - 1, track))];
    }

    public static int raceTickets(int place, boolean underPar) {
        int tickets = RACE_PLACE_TICKETS[Math.max(1, Math.min(RACE_PLACE_TICKETS.length, place)) - 1];
        return underPar ? tickets + RACE_PAR_BONUS : tickets;
    }

    /** A best lap as a board score: higher for faster laps, always above 0. */
    public static int raceLapScore(int bestLapCs) {
        return Math.max(1, RACE_SCORE_BASE - bestLapCs);
    }

    /** A lap score shown as the lap time it stands for. */
    public static String formatRaceScore(int lapScore) {
        return formatRaceTime(RACE_SCORE_BASE - lapScore);
    }

    /** Centiseconds as m:ss.cc. */
    public static String formatRaceTime(int centiseconds) {
        int cs = Math.max(0, centiseconds);
        return String.format(Locale.ROOT, "%d:%02d.%02d", cs / 6000, cs / 100 % 60, cs % 100);
    }

    /** The Pig Rush boards hold lap scores, not points. */
    public static boolean isRaceBoard(String boardId) {
        return "pig_rush".equals(boardId) || "pig_rush_lava".equals(boardId);
    }

    // ---------------- Garden Defense ----------------

    /** Coin price of each card, by card id (GardenSim.CARDS). */
    public static final int[] GARDEN_CARD_PRICE = {25, 40, 25, 40, 60, 50, 90, 120, 150};
    /** Coin price of the 6th, 7th and 8th loadout slot. */
    private static final int[] GARDEN_SLOT_PRICE = {100, 200, 350};

    /** Tokens to play a level: 1 for the first three, one more every three levels. */
    public static int gardenCost(int level) {
        return 1 + Math.max(0, level) / 3;
    }

    /** A win pays by level; a loss pays for the waves held. */
    public static int gardenTickets(int level, boolean won, int wavesCleared) {
        int lv = Math.max(0, level);
        return won ? 8 + 4 * lv : Math.max(0, wavesCleared) * (1 + lv / 3);
    }

    /** Coins for the next loadout slot, or -1 when all are bought. */
    public static int gardenSlotPrice(int currentSlots) {
        int i = currentSlots - 5;
        return i >= 0 && i < GARDEN_SLOT_PRICE.length ? GARDEN_SLOT_PRICE[i] : -1;
    }

    // ---------------- prize wheel ----------------

    public enum WheelKind { TICKETS, TOKENS, PLUSH, JACKPOT }

    /**
     * One of the wheel's 16 segments. {@code amount} is tickets or tokens at the cheapest tier
     * (a dearer tier pays amount x WHEEL_COSTS[tier] / WHEEL_COSTS[0]), plushes for PLUSH, and
     * unused for JACKPOT, which pays the pot.
     */
    public record WheelSegment(WheelKind kind, int amount, int weight) {}

    /** Tickets per spin, by tier. */
    public static final int[] WHEEL_COSTS = {10, 25, 50};
    /** The jackpot segment's weight multiplier, by tier. */
    public static final int[] WHEEL_JACKPOT_WEIGHT_MULT = {1, 2, 4};
    public static final List<WheelSegment> WHEEL_SEGMENTS = List.of(
            new WheelSegment(WheelKind.TICKETS, 5, 10),
            new WheelSegment(WheelKind.TOKENS, 2, 8),
            new WheelSegment(WheelKind.TICKETS, 10, 8),
            new WheelSegment(WheelKind.TICKETS, 3, 12),
            new WheelSegment(WheelKind.PLUSH, 1, 2),
            new WheelSegment(WheelKind.TICKETS, 15, 5),
            new WheelSegment(WheelKind.TOKENS, 1, 10),
            new WheelSegment(WheelKind.TICKETS, 5, 10),
            new WheelSegment(WheelKind.JACKPOT, 0, 1),
            new WheelSegment(WheelKind.TICKETS, 3, 12),
            new WheelSegment(WheelKind.TOKENS, 3, 5),
            new WheelSegment(WheelKind.TICKETS, 20, 3),
            new WheelSegment(WheelKind.TICKETS, 5, 10),
            new WheelSegment(WheelKind.PLUSH, 1, 2),
            new WheelSegment(WheelKind.TICKETS, 8, 8),
            new WheelSegment(WheelKind.TOKENS, 1, 10));

    // ---------------- photo booth, gamba, leaderboards ----------------

    /** Frame styles, in PhotoFrames' order. */
    public static final String[] PHOTO_STYLES = {"neon", "film", "creeper"};
    /** Gamba case weights (wooden, copper, ender) for a jackpot and for a top-tier result. */
    public static final int[] GAMBA_JACKPOT_WEIGHTS = {50, 35, 15};
    public static final int[] GAMBA_TOP_TIER_WEIGHTS = {75, 22, 3};
    /** Leaderboard rows per page; 0 is auto. */
    public static final int[] LEADERBOARD_ROW_OPTIONS = {0, 5, 10, 15, 20};
    /** Seconds per leaderboard page. */
    public static final int[] LEADERBOARD_CYCLE_OPTIONS = {5, 8, 12, 20};

    // ---------------- plushes ----------------

    /** Every plush id with its ticket price: rare ones 90 and up, common ones 79 or less. */
    private static final String[] PLUSH_IDS = {
            "creeper_plush", "capybara_plush", "crab_plush", "slime_plush", "pig_plush",
            "cow_plush", "sheep_plush", "chicken_plush", "axolotl_plush", "frog_plush",
            "fox_plush", "bee_plush", "allay_plush", "warden_plush", "enderman_plush",
            "ghast_plush", "panda_plush", "cat_plush", "sniffer_plush", "golden_capybara_plush",
            "yuzu_capybara_plush", "raccoon_plush", "trash_plush"};
    private static final int[] PLUSH_PRICES = {
            60, 70, 55, 50, 45,
            45, 45, 40, 65, 55,
            65, 55, 75, 120, 70,
            70, 65, 60, 79, 150,
            75, 79, 99};
    private static final int RARE_PLUSH = 90;

    /** A plush block's id (its registry path). */
    public static String plushId(Block block) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(block);
        return id == null ? "" : id.getPath();
    }

    /** A plush's price in tickets; an unknown id costs a common plush's price. */
    public static int plushPrice(String id) {
        for (int i = 0; i < PLUSH_IDS.length; i++) {
            if (PLUSH_IDS[i].equals(id)) {
                return PLUSH_PRICES[i];
            }
        }
        return 60;
    }

    /** A mod item as a one-stack reward list, empty when it is not registered. */
    private static Supplier<List<ItemStack>> reward(String path, int count) {
        return () -> BuiltInRegistries.ITEM
                .getOptional(Identifier.fromNamespaceAndPath("minigamesarcade", path))
                .map(item -> List.of(new ItemStack(item, count))).orElse(List.of());
    }

    private static ItemStack first(Supplier<List<ItemStack>> rewards) {
        List<ItemStack> list = rewards.get();
        return list.isEmpty() ? ItemStack.EMPTY : list.get(0);
    }

    // ---------------- the prize counter ----------------

    /**
     * A prize on the counter shelf. {@code stock} -1 is unlimited; {@code custom} marks datapack
     * and op prizes.
     */
    public record Prize(String id, int price, Supplier<List<ItemStack>> rewards, String category,
                        int stock, boolean custom) {
        public boolean soldOut() {
            return stock == 0;
        }

        public ItemStack icon() {
            return first(rewards);
        }

        public Component displayName() {
            return icon().getHoverName();
        }
    }

    private static @Nullable List<Prize> prizes;

    /** The built-in shelf: plushes, music discs and, with Gamba loaded, its cases. */
    public static List<Prize> prizes() {
        if (prizes == null) {
            List<Prize> list = new ArrayList<>();
            for (int i = 0; i < PLUSH_IDS.length; i++) {
                list.add(new Prize(PLUSH_IDS[i], PLUSH_PRICES[i], reward(PLUSH_IDS[i], 1), "plush", -1, false));
            }
            for (int i = 0; i < ArcadeDiscs.DISCS.size(); i++) {
                final int index = i;
                ArcadeDiscs.Disc disc = ArcadeDiscs.DISCS.get(i);
                list.add(new Prize(disc.itemName(), disc.price(),
                        () -> ArcadeDiscs.items().size() > index
                                ? List.of(new ItemStack(ArcadeDiscs.item(index))) : List.of(),
                        "disc", -1, false));
            }
            if (GambaCompat.active()) {
                int[] prices = {150, 400, 1200};
                for (GambaCompat.Crate crate : GambaCompat.Crate.values()) {
                    list.add(new Prize(crate.prizeId(), prices[crate.ordinal()],
                            () -> crate.available() ? List.of(crate.stack(1)) : List.of(), "gamba", -1, false));
                }
            }
            prizes = List.copyOf(list);
        }
        return prizes;
    }

    // ---------------- the claw machine ----------------

    /**
     * A prize in the claw machine. {@code grip} scales the grab radius and the slip chance;
     * {@code weight} is its share of the restock rolls.
     */
    public record ClawPrize(String id, String nameKey, float grip, int weight, boolean rare,
                            Supplier<List<ItemStack>> rewards) {
        public ItemStack icon() {
            return first(rewards);
        }
    }

    private static @Nullable List<ClawPrize> clawPrizes;

    /** Every plush and a ticket bundle, then Gamba's two lesser cases when it is loaded. */
    public static List<ClawPrize> clawPrizes() {
        if (clawPrizes == null) {
            List<ClawPrize> list = new ArrayList<>();
            for (int i = 0; i < PLUSH_IDS.length; i++) {
                boolean rare = PLUSH_PRICES[i] >= RARE_PLUSH;
                list.add(new ClawPrize(PLUSH_IDS[i], "block.minigamesarcade." + PLUSH_IDS[i],
                        rare ? 0.55f : 0.8f, rare ? 2 : 10, rare, reward(PLUSH_IDS[i], 1)));
            }
            list.add(new ClawPrize("ticket_bundle", "item.minigamesarcade.prize_ticket", 0.9f, 12, false,
                    reward("prize_ticket", 20)));
            if (GambaCompat.active()) {
                GambaCompat.Crate[] crates = {GambaCompat.Crate.WOODEN, GambaCompat.Crate.COPPER};
                for (GambaCompat.Crate crate : crates) {
                    list.add(new ClawPrize(crate.prizeId(), "item.gamba." + crate.path,
                            crate == GambaCompat.Crate.WOODEN ? 0.7f : 0.6f,
                            crate == GambaCompat.Crate.WOODEN ? 4 : 1, false,
                            () -> crate.available() ? List.of(crate.stack(1)) : List.of()));
                }
            }
            clawPrizes = List.copyOf(list);
        }
        return clawPrizes;
    }

    /** Index of a claw prize in {@link #clawPrizes()}, or -1 when unknown. */
    public static int clawPrizeIndex(String id) {
        List<ClawPrize> list = clawPrizes();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /** A weighted random index into {@link #clawPrizes()}. */
    public static int rollClawPrize(Random random) {
        List<ClawPrize> list = clawPrizes();
        int total = 0;
        for (ClawPrize p : list) {
            total += p.weight();
        }
        int roll = random.nextInt(Math.max(1, total));
        for (int i = 0; i < list.size(); i++) {
            roll -= list.get(i).weight();
            if (roll < 0) {
                return i;
            }
        }
        return 0;
    }
}
