package com.example.arcade;

import com.example.network.ArcadeNetworking;

import java.security.SecureRandom;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Optional crossover with the Gamba mod: while Gamba is loaded, the arcade can
 * grant a Gamba case as a bonus, straight to the player's inventory.
 *
 * <p>Case identifiers are built by hand in the {@code gamba} namespace.
 */
public final class GambaCompat {
    private GambaCompat() {}

    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * A null value means the loader has not been asked yet. The answer is cached after the first
     * check.
     */
    private static @Nullable Boolean loaded;

    /** The Gamba cases this mod can grant. */
    public enum Crate {
        WOODEN("wooden_case", "common", ChatFormatting.WHITE),
        COPPER("copper_case", "rare", ChatFormatting.BLUE),
        ENDER("ender_case", "legendary", ChatFormatting.GOLD);

        public final String path;
        /** Rarity name of the case. */
        public final String rarity;
        public final ChatFormatting color;

        Crate(String path, String rarity, ChatFormatting color) {
            this.path = path;
            this.rarity = rarity;
            this.color = color;
        }

        public Identifier id() {
            return Identifier.fromNamespaceAndPath("gamba", path);
        }

        /** Prize id for this case. */
        public String prizeId() {
            // Example: "gamba_wooden_case". This carries the prefix isGambaPrize tests for.
            return "gamba_" + path;
        }

        /** The Gamba item, or null when Gamba is absent or this build lacks it. */
        public @Nullable Item item() {
            if (!active()) {
                return null;
            }
            // The lookup is empty when the installed Gamba has no such item.
            Optional<Item> item = BuiltInRegistries.ITEM.getOptional(id());
            return item.orElse(null);
        }

        public boolean available() {
            return item() != null;
        }

        public ItemStack stack(int count) {
            Item item = item();
            return item == null ? ItemStack.EMPTY : new ItemStack(item, count);
        }
    }

    public static boolean active() {
        if (loaded == null) {
            loaded = FabricLoader.getInstance().isModLoaded("gamba");
        }
        return loaded;
    }

    /** True for prize ids that name a Gamba case. */
    public static boolean isGambaPrize(String prizeId) {
        // A null id is not a Gamba prize.
        return prizeId != null && prizeId.startsWith("gamba_");
    }

    /** Whether a bonus can be granted at all; currently only requires Gamba to be loaded. */
    public static boolean eligible(boolean free) {
        return active();
    }

    /**
     * Roll the bonus for an occasion: a jackpot always rolls a case, a top-tier
     * result does so with a 35% chance.
     */
    public static @Nullable Crate bonus(ServerPlayer player, Occasion occasion, boolean free,
            Component source) {
        if (occasion == Occasion.JACKPOT) {
            // nextDouble is always below 1.0, so a jackpot always rolls. It can still grant
            // nothing when no weighted case is available.
            return bonus(player, 1.0, ArcadeEconomy.GAMBA_JACKPOT_WEIGHTS, free, source);
        }
        return bonus(player, 0.35,
                ArcadeEconomy.GAMBA_TOP_TIER_WEIGHTS, free, source);
    }

    /** What earned the bonus; picks the weights in {@link ArcadeEconomy}. */
    public enum Occasion { TOP_TIER, JACKPOT }

    /**
     * @param chance probability of granting at all
     * @param weights per-case weights over {@link Crate#values()}
     * @param source shown in the message as the origin of the bonus
     * @return the granted case, or null when none was granted
     */
    public static @Nullable Crate bonus(ServerPlayer player, double chance, int[] weights,
            boolean free, Component source) {
        // Eligibility is checked before drawing, and nextDouble lies in [0, 1): a chance of 0.35
        // grants about 35% of the time.
        if (!eligible(free) || chance <= 0 || RANDOM.nextDouble() >= chance) {
            return null;
        }
        Crate crate = pick(weights);
        if (crate == null) {
            return null;
        }
        ItemStack stack = crate.stack(1);
        if (stack.isEmpty()) {
            return null;
        }
        // copy gives a mutable component that can be styled.
        Component name = stack.getHoverName().copy().withStyle(crate.color);
        ArcadeNetworking.giveStack(player, stack);
        player.sendSystemMessage(Component.translatable(
                "minigamesarcade.gamba.bonus", name, source).withStyle(ChatFormatting.GOLD));
        player.level().playSound(null, player.blockPosition(),
                SoundEvents.CHEST_OPEN, SoundSource.PLAYERS, 0.8F, 1.2F);
        if (crate == Crate.ENDER) {
            // The legendary case is announced to the whole server.
            player.level().getServer().getPlayerList().broadcastSystemMessage(
                    Component.translatable("minigamesarcade.gamba.broadcast",
                            Component.literal(player.getPlainTextName()).withStyle(ChatFormatting.AQUA),
                            name, source).withStyle(ChatFormatting.GOLD), false);
        }
        // Stats are recorded only after a case was actually handed over.
        onWon(player);
        return crate;
    }

    /** Stat + advancement bookkeeping for a granted case. */
    public static void onWon(ServerPlayer player) {
        player.awardStat(ArcadeProgress.GAMBA_CASES);
        ArcadeProgress.award(player, "crossover", "won");
    }

    private static @Nullable Crate pick(int[] weights) {
        Crate[] all = Crate.values();
        int total = 0;
        // Weights line up by index with Crate.values(), and entries beyond the shorter array are
        // ignored. Example: {60, 30, 10} with all cases available gives rolls 0-59 WOODEN, 60-89
        // COPPER and 90-99 ENDER.
        for (int i = 0; i < all.length && i < weights.length; i++) {
            if (weights[i] > 0 && all[i].available()) {
                total += weights[i];
            }
        }
        if (total <= 0) {
            return null;
        }
        int roll = RANDOM.nextInt(total);
        // This loop must skip exactly the entries the first loop skipped, so the roll matches the
        // total.
        for (int i = 0; i < all.length && i < weights.length; i++) {
            if (weights[i] <= 0 || !all[i].available()) {
                continue;
            }
            roll -= weights[i];
            if (roll < 0) {
                return all[i];
            }
        }
        return null;
    }
}
