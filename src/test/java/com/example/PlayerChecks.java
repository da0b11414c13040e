package com.example;

import com.example.network.ArcadeNetworking;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

/** What the job tests read off a server player: the payloads its client got, its items, messages and advancements. */
public final class PlayerChecks {
    private PlayerChecks() {
    }

    /** The payloads of that type the player's client received, oldest first. */
    public static <T> List<T> got(ServerPlayer p, Class<T> type) {
        // isInstance also matches subtypes of the type, so a subclass payload is counted under its
        // parent type as well.
        return p.connection.received().stream().filter(type::isInstance).map(type::cast).toList();
    }

    /** The latest payload of that type the player's client received; fails if none came. */
    public static <T> T last(ServerPlayer p, Class<T> type) {
        List<T> all = got(p, type);
        if (all.isEmpty()) {
            throw new AssertionError("no " + type.getSimpleName());
        }
        // Only the newest one counts, so after several requests of one kind a test sees the answer
        // to its latest.
        return all.get(all.size() - 1);
    }

    /** The daily-challenge bonus tickets the player was told it won. */
    public static int dailyBonus(ServerPlayer p) {
        // Payloads that do not report a fresh completion add nothing; several completions add up.
        return got(p, ArcadeNetworking.DailyPayload.class).stream()
                .filter(ArcadeNetworking.DailyPayload::justCompleted).mapToInt(ArcadeNetworking.DailyPayload::bonus).sum();
    }

    public static int count(ServerPlayer p, Item item) {
        return ArcadeNetworking.countItems(p, item);
    }

    /** Whether one of the messages is the translated key with these arguments. */
    public static boolean said(List<Component> messages, String key, Object... args) {
        // Compares rendered text rather than keys, so a message matches if it reads the same,
        // whatever component tree produced it.
        String text = Component.translatable(key, args).getString();
        return messages.stream().anyMatch(m -> m.getString().equals(text));
    }

    public static boolean done(ServerPlayer p, String advancement) {
        // Looks only in the minigamesarcade namespace; pass just the path.
        var holder = p.level().getServer().getAdvancements().get(Identifier.fromNamespaceAndPath("minigamesarcade", advancement));
        return p.getAdvancements().getOrStartProgress(holder).isDone();
    }
}
