/*
 * Maps a leaderboard game id to its display details and holds the colour themes used by the config
 * panel. Ids known to ArcadeGame take their title and accent from it. The remaining ids are
 * matched against fixed strings, and unknown ids fall back to the upper-cased id, a cyan accent
 * and an emerald icon. Theme lookups wrap any index into the theme array.
 */
package com.example.client;

import com.example.ModBlocks;
import com.example.ModItems;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeGame;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Per-game leaderboard look: colour themes, short titles, accent colours, icons,
 * score formatting and scope labels.
 */
public final class LeaderboardStyle {

    /** A colour theme: the frame gradient, panel backdrop, stripe and text. */
    public record Theme(String key, int frameA, int frameB, int bg, int bg2, int stripe, int text) {
    }

    /**
     * Colours are ARGB. The stripe entries carry a low alpha (0x16 or 0x18) so that they tint
     * rather than cover. Array order is what a stored theme number selects.
     */
    public static final Theme[] THEMES = {
            new Theme("neon", 0xFFFF3EC8, 0xFF3EF0FF, 0xFF0A0614, 0xFF170A2A, 0x16FFFFFF, 0xFFE6ECFF),
            new Theme("gold", 0xFFFFD54F, 0xFFFF8F00, 0xFF140C02, 0xFF261804, 0x18FFE082, 0xFFFFF3D6),
            new Theme("retro", 0xFF39FF6A, 0xFF12A03C, 0xFF020A04, 0xFF051A0B, 0x1839FF6A, 0xFFB9FFC9),
            new Theme("ice", 0xFF80DEEA, 0xFFFFFFFF, 0xFF061420, 0xFF0C2438, 0x18B3E5FC, 0xFFE1F5FE),
            new Theme("sunset", 0xFFFF7043, 0xFFAB47BC, 0xFF1A0610, 0xFF2C0A20, 0x18FFAB91, 0xFFFFE0D6),
    };

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private LeaderboardStyle() {
    }

    public static Theme theme(int index) {
        // floorMod wraps any int, including negatives: theme(7) gives retro and theme(-1) gives
        // sunset.
        return THEMES[Math.floorMod(index, THEMES.length)];
    }

    /** Short display title for a leaderboard game id. */
    public static String title(String id) {
        // Games that ArcadeGame knows take precedence; the fixed ids below are consulted only when
        // byId returns null.
        ArcadeGame g = ArcadeGame.byId(id);
        if (g != null) {
            return Component.translatable(g.titleKey() + ".short").getString();
        }
        if ("skee_ball".equals(id)) return Component.translatable("minigamesarcade.leaderboard.skee_ball").getString();
        if ("pinball".equals(id)) return Component.translatable("minigamesarcade.leaderboard.game.pinball").getString();
        if ("plinko".equals(id)) return Component.translatable("minigamesarcade.leaderboard.game.plinko").getString();
        if ("hoop_shot".equals(id)) return Component.translatable("minigamesarcade.leaderboard.game.hoop_shot").getString();
        if ("bowling".equals(id)) return Component.translatable("minigamesarcade.leaderboard.game.bowling").getString();
        if ("dance_dash".equals(id)) return Component.translatable("minigamesarcade.leaderboard.game.dance_dash").getString();
        if ("air_hockey".equals(id)) return Component.translatable("minigamesarcade.leaderboard.game.air_hockey").getString();
        if ("silverfish_smash".equals(id)) return Component.translatable("minigamesarcade.leaderboard.game.silverfish_smash").getString();
        if ("pig_rush".equals(id)) return Component.translatable("minigamesarcade.leaderboard.game.pig_rush").getString();
        if ("pig_rush_lava".equals(id)) return Component.translatable("minigamesarcade.leaderboard.game.pig_rush_lava").getString();
        // Unknown ids still display as readable text.
        return id.toUpperCase();
    }

    /** Race boards use the race score format; everyone else shows a raw score. */
    public static String formatScore(String id, int score) {
        return ArcadeEconomy.isRaceBoard(id) ? ArcadeEconomy.formatRaceScore(score) : String.valueOf(score);
    }

    /**
     * Opaque ARGB accent used to tint a game's grid button in the config panel. ArcadeGame ids
     * take precedence over the fixed list.
     */
    public static int accent(String id) {
        ArcadeGame g = ArcadeGame.byId(id);
        if (g != null) {
            return g.accent();
        }
        if ("skee_ball".equals(id)) return 0xFF39FF6A;
        if ("pinball".equals(id)) return 0xFF7CFF4C;
        if ("plinko".equals(id)) return 0xFF29B6F6;
        if ("hoop_shot".equals(id)) return 0xFFFF6A1A;
        if ("bowling".equals(id)) return 0xFF9B5CFF;
        if ("dance_dash".equals(id)) return 0xFFFF3EC8;
        if ("air_hockey".equals(id)) return 0xFF3EF0FF;
        if ("silverfish_smash".equals(id)) return 0xFFB57BFF;
        if ("pig_rush".equals(id)) return 0xFFFF8FB8;
        if ("pig_rush_lava".equals(id)) return 0xFFFF6A1A;
        // Unknown ids share air hockey's cyan.
        return 0xFF3EF0FF;
    }

    public static ItemStack icon(String id) {
        // Every id gets an item, with emerald for any id not listed; unlike title and accent, this
        // lookup does not consult ArcadeGame.
        Item item = switch (id) {
            case "snake" -> Items.SLIME_BALL;
            case "block_drop" -> Items.BRICKS;
            case "reaction_rush" -> Items.REDSTONE;
            case "mob_whack" -> Items.ZOMBIE_HEAD;
            case "duck_hunt" -> Items.BOW;
            case "creeper_defuse" -> Items.SHEARS;
            case "minecart_rush" -> Items.MINECART;
            case "pearl_pong" -> Items.ENDER_PEARL;
            case "garden_defense" -> Items.SUNFLOWER;
            case "block_stacker" -> Items.GOLD_BLOCK;
            case "flappy_phantom" -> Items.PHANTOM_MEMBRANE;
            case "skee_ball" -> Items.SNOWBALL;
            case "pinball" -> Items.ENDER_EYE;
            case "plinko" -> Items.GOLD_NUGGET;
            case "hoop_shot" -> ModItems.ARCADE_BASKETBALL;
            case "bowling" -> ModItems.BOWLING_BALL;
            case "dance_dash" -> ModBlocks.DANCE_DASH.asItem();
            case "air_hockey" -> ModBlocks.AIR_HOCKEY.asItem();
            case "silverfish_smash" -> ModItems.PADDED_MALLET;
            case "pig_rush" -> Items.CARROT_ON_A_STICK;
            case "pig_rush_lava" -> Items.WARPED_FUNGUS_ON_A_STICK;
            default -> Items.EMERALD;
        };
        // Builds a new stack on each call.
        return new ItemStack(item);
    }

    /** Label for a scope value (1 world, 2 daily, anything else server). */
    public static String scopeLabel(int scope) {
        // Any value other than 1 or 2, including negatives, reads as server; the config panel
        // cycles through 0, 1 and 2.
        String key = switch (scope) {
            case 1 -> "world";
            case 2 -> "daily";
            default -> "server";
        };
        return Component.translatable("minigamesarcade.leaderboard.scope." + key).getString();
    }
}
