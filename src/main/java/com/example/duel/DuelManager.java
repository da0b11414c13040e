package com.example.duel;

import com.example.MiniGamesArcade;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeProgress;
import com.example.network.ArcadeNetworking;
import com.example.network.DuelNetworking;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/** Owns duel challenges and running matches. */
public final class DuelManager {
    /** Prize tickets paid to the winner: six per entry stake, counting both sides. */
    private static int potFor(boolean freeA, boolean freeB) {
        int share = 1;
        int a = freeA ? share : share;
        int b = freeB ? share : share;
        // Each side counts as one share, so the pot is (1 + 1) * 6 = 12 prize tickets. The invite
        // shows the same figure through potFor(false, false).
        return (a + b) * 6;
    }

    /** Result value for a match that was called off; entries are refunded. */
    public static final int CANCELLED = -3;

    /** A challenge waiting for an answer. */
    private record Pending(UUID from, UUID to, String game,
                           ResourceKey<Level> dimension, BlockPos pos, long at) {}

    /**
     * A new challenge to the same player replaces the one already waiting for them.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>(); // keyed by challenged player (one at a time)
    private static final Map<UUID, Long> LAST_CHALLENGE = new HashMap<>(); // challenger -> last challenge time, spam guard
    /**
     * MATCHES and PLAYER_MATCH change together: both are filled in accept and cleared in finish.
     */
    private static final Map<Integer, DuelMatch> MATCHES = new HashMap<>(); // id -> running match
    private static final Map<UUID, Integer> PLAYER_MATCH = new HashMap<>(); // player -> match id (<=1 match each)
    /** Anti-spam: max inputs applied per player per tick. */
    private static final int MAX_INPUTS_PER_TICK = 10;
    /**
     * Cleared at the start of every server tick, so the cap applies per tick.
     */
    private static final Map<UUID, Integer> INPUTS = new HashMap<>(); // player -> inputs applied this tick
    private static final SecureRandom SEEDS = new SecureRandom(); // unpredictable match seeds
    /**
     * Only accept advances this, so the first match gets id 1.
     */
    private static int nextId = 1; // next match id
    private DuelManager() {}

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(DuelManager::tick);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            var id = handler.player.getUUID(); // drop their pending challenges and count as a disconnect forfeit in a live match
            // Both directions are dropped: challenges aimed at this player and challenges they
            // sent.
            PENDING.remove(id);
            PENDING.values().removeIf(p -> p.from().equals(id));
            var match = PLAYER_MATCH.get(id);
            if (match != null && MATCHES.containsKey(match)) {
                var m = MATCHES.get(match);
                // During the countdown forfeit cancels and refunds instead of awarding a win.
                forfeit(server, m, m.side(id), DuelRules.END_DISCONNECT);
            }
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // End every duel on shutdown and refund the entries.
            for (var m : new ArrayList<>(MATCHES.values())) {
                finish(server, m, CANCELLED, DuelRules.END_DISCONNECT);
            }
            PENDING.clear();
        });
    }

    /** Whether this player is in a match. */
    public static boolean inMatch(ServerPlayer player) {
        return PLAYER_MATCH.containsKey(player.getUUID());
    }

    private static boolean near(ServerPlayer player, BlockPos pos, double dist) {
        // Compares squared distances to the block centre, so a limit of 8 blocks means 64.
        return player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5)
                <= dist * dist;
    }

    /** Whether this player can pay the one-token entry for a duel. */
    private static boolean canAfford(ServerPlayer player) {
        // Free admins pass even with no token in their inventory.
        return isFree(player)
                || ArcadeNetworking.countItems(player, ArcadeEconomy.playItem()) >= 1;
    }

    private static boolean isFree(ServerPlayer player) {
        return player.hasInfiniteMaterials(); // creative admins duel for free
    }

    /**
     * Challenges a nearby player to a duel at a cabinet; the challenged
     * one has 30 seconds to accept.
     */
    public static void challenge(ServerPlayer from, BlockPos pos, String game, UUID targetId) {
        var server = from.level().getServer();
        if (!DuelRules.known(game)) return; // unknown game id ignored
        var level = from.level();
        if (!ArcadeNetworking.isCabinet(level, pos) || !ArcadeNetworking.inReach(from, pos)) {
            DuelNetworking.notice(from, "minigamesarcade.duel.too_far_cabinet", "", true);
            return;
        }
        var now = System.currentTimeMillis();
        var last = LAST_CHALLENGE.get(from.getUUID());
        if (last != null && now - last < 3000) { // 3s cooldown per challenger
            DuelNetworking.notice(from, "minigamesarcade.duel.slow_down", "", true);
            return;
        }
        var to = server.getPlayerList().getPlayer(targetId);
        if (to == null || to == from) { // challenged player must be online and someone else
            DuelNetworking.notice(from, "minigamesarcade.duel.no_player", "", true);
            return;
        }
        var toName = to.getPlainTextName();
        // The target is measured against the challenger's position, not the cabinet's.
        if (to.level() != level || !near(to, from.blockPosition(), 8.0) || to.isSpectator()) { // same level, within 8 blocks, not spectating
            DuelNetworking.notice(from, "minigamesarcade.duel.too_far", toName, true);
            return;
        }
        if (inMatch(from) || inMatch(to)) { // either side already in a duel
            DuelNetworking.notice(from, "minigamesarcade.duel.busy", toName, true);
            return;
        }
        if (!canAfford(from)) {
            DuelNetworking.notice(from, "minigamesarcade.duel.need_tokens", String.valueOf(1), true);
            return;
        }
        // The cooldown is stamped only when a challenge goes out, so rejected attempts do not
        // restart it.
        LAST_CHALLENGE.put(from.getUUID(), now);
        PENDING.put(to.getUUID(),
                new Pending(from.getUUID(), to.getUUID(), game, level.dimension(), pos.immutable(), now));
        var gameName = Component.translatable(DuelRules.titleKey(game))
                .withStyle(ChatFormatting.LIGHT_PURPLE);
        // The stake — "winner takes all" — stays visible in the invite itself.
        var stake = Component.translatable("minigamesarcade.duel.stake_tickets", 1, potFor(false, false))
                .withStyle(ChatFormatting.YELLOW);
        to.sendSystemMessage(Component.translatable("minigamesarcade.duel.incoming",
                        from.getDisplayName(), gameName)
                .withStyle(ChatFormatting.AQUA)
                .append(Component.literal(" ")).append(stake).append(Component.literal(" "))
                .append(button("minigamesarcade.duel.accept",
                        "minigamesarcade.duel.accept_hover", "/arcade duel accept", ChatFormatting.GREEN))
                .append(Component.literal(" "))
                .append(button("minigamesarcade.duel.deny",
                        "minigamesarcade.duel.deny_hover", "/arcade duel deny", ChatFormatting.RED)));
        to.level().playSound(null, to.blockPosition(), SoundEvents.NOTE_BLOCK_PLING.value(),
                SoundSource.PLAYERS, 0.8f, 1.4f);
        from.sendSystemMessage(Component.translatable("minigamesarcade.duel.sent",
                        to.getDisplayName(), gameName)
                .withStyle(ChatFormatting.GRAY));
        DuelNetworking.notice(from, "minigamesarcade.duel.sent_short", toName, false);
    }

    /** Colored chat button that runs a command when clicked. */
    private static net.minecraft.network.chat.MutableComponent button(String labelKey, String hoverKey,
                                                                      String command, ChatFormatting color) {
        return Component.translatable(labelKey).withStyle(style -> style
                .withColor(color).withBold(true).withUnderlined(true)
                .withClickEvent(new ClickEvent.RunCommand(command))
                .withHoverEvent(new HoverEvent.ShowText(Component.translatable(hoverKey))));
    }

    /** Declines the pending challenge. */
    public static int deny(ServerPlayer to) {
        var p = PENDING.remove(to.getUUID());
        if (p == null) {
            to.sendSystemMessage(Component.translatable("minigamesarcade.duel.none")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        to.sendSystemMessage(Component.translatable("minigamesarcade.duel.denied_you")
                .withStyle(ChatFormatting.GRAY));
        var from = to.level().getServer().getPlayerList().getPlayer(p.from());
        if (from != null) {
            from.sendSystemMessage(Component.translatable("minigamesarcade.duel.denied",
                            to.getDisplayName())
                    .withStyle(ChatFormatting.RED));
            DuelNetworking.notice(from, "minigamesarcade.duel.denied_short", to.getPlainTextName(), true);
        }
        return 1;
    }

    /** Accepts the challenge and starts the match. */
    public static int accept(ServerPlayer to) {
        var server = to.level().getServer();
        // The challenge is removed before any check, so every rejection below uses it up and a new
        // challenge is needed.
        var p = PENDING.remove(to.getUUID());
        if (p == null || System.currentTimeMillis() - p.at() > 30_000) { // challenges expire after 30s
            to.sendSystemMessage(Component.translatable("minigamesarcade.duel.none")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        var from = server.getPlayerList().getPlayer(p.from());
        if (from == null) {
            to.sendSystemMessage(Component.translatable("minigamesarcade.duel.offline")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        var level = server.getLevel(p.dimension());
        if (level == null || from.level() != level || to.level() != level
                || !ArcadeNetworking.isCabinet(level, p.pos())) {
            to.sendSystemMessage(Component.translatable("minigamesarcade.duel.failed")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        if (!near(from, p.pos(), 8.0) || !near(to, p.pos(), 8.0)) { // both within 8 blocks of the cabinet
            var msg = Component.translatable("minigamesarcade.duel.come_closer", 8.0)
                    .withStyle(ChatFormatting.RED);
            to.sendSystemMessage(msg);
            from.sendSystemMessage(msg);
            return 0;
        }
        if (inMatch(from) || inMatch(to)) {
            to.sendSystemMessage(Component.translatable("minigamesarcade.duel.busy",
                            from.getPlainTextName())
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        if (!canAfford(from) || !canAfford(to)) { // tokens may have run out while the challenge was pending
            var msg = Component.translatable("minigamesarcade.duel.need_tokens_both", 1)
                    .withStyle(ChatFormatting.RED);
            to.sendSystemMessage(msg);
            from.sendSystemMessage(msg);
            return 0;
        }
        // Pay the fee — free for admins in creative.
        boolean freeA = isFree(from);
        boolean freeB = isFree(to);
        // The challenger pays first. If the target's payment then fails, the challenger's token is
        // handed back, so neither side pays unless both do.
        if (!freeA && !ArcadeNetworking.takeItems(from, ArcadeEconomy.playItem(), 1)) {
            return 0;
        }
        if (!freeB && !ArcadeNetworking.takeItems(to, ArcadeEconomy.playItem(), 1)) {
            if (!freeA) ArcadeNetworking.giveItems(from, ArcadeEconomy.playItem(), 1);
            return 0;
        }
        var seed = SEEDS.nextLong();
        var match = DuelMatch.create(nextId++, p.game(), p.dimension(), p.pos(), seed);
        if (match == null) {
            return 0;
        }
        // Slots are filled only after create. Until then side() returns -1 for everyone.
        match.players[0] = from.getUUID();
        match.players[1] = to.getUUID();
        match.names[0] = from.getPlainTextName();
        match.names[1] = to.getPlainTextName();
        match.free[0] = freeA;
        match.free[1] = freeB;
        MATCHES.put(match.id, match);
        PLAYER_MATCH.put(from.getUUID(), match.id);
        PLAYER_MATCH.put(to.getUUID(), match.id);
        ArcadeNetworking.withCabinet(level, p.pos(), be -> be.setBusy(true, null)); // cabinet marked busy for the duration
        ArcadeProgress.onDuelStarted(from, freeA);
        ArcadeProgress.onDuelStarted(to, freeB);
        level.playSound(null, p.pos(), SoundEvents.EXPERIENCE_ORB_PICKUP,
                SoundSource.BLOCKS, 0.6f, 1.5f);
        // Slot 0 is always the challenger and slot 1 the one who accepted. Each client is told its
        // own slot.
        for (int s = 0; s < 2; s++) {
            var sp = s == 0 ? from : to;
            ServerPlayNetworking.send(sp, new DuelNetworking.StartPayload(
                    match.id, match.game, s, match.names[0], match.names[1], p.pos()));
        }
        // The first state goes out at once, countdown included.
        broadcast(server, match);
        MiniGamesArcade.LOGGER.info("Duel {} started: {} vs {} ({})",
                match.id, match.names[0], match.names[1], match.game);
        return 1;
    }

    /** A key has been pressed — feed it into the current match. */
    public static void input(ServerPlayer player, int matchId, int action, int value) {
        var id = PLAYER_MATCH.get(player.getUUID());
        if (id == null || id != matchId) return; // input for a stale or foreign match id ignored
        var m = MATCHES.get(id);
        // Inputs during the countdown or after a result are dropped without counting toward the
        // cap.
        if (m == null || m.countdown > 0 || m.result() != DuelMatch.RUNNING) return;
        // Cap inputs per tick so a single player can't flood the simulation.
        var used = INPUTS.merge(player.getUUID(), 1, Integer::sum);
        if (used > MAX_INPUTS_PER_TICK) return;
        var side = m.side(player.getUUID());
        if (side >= 0) {
            m.input(side, action, value);
        }
    }

    /** The player leaves the match at their own choosing. */
    public static void leave(ServerPlayer player, int matchId) {
        // Only the player's own active match counts; a forged or stale id
        // is simply ignored.
        var id = PLAYER_MATCH.get(player.getUUID());
        if (id == null || id != matchId) return;
        var m = MATCHES.get(id);
        if (m != null) {
            forfeit(player.level().getServer(), m, m.side(player.getUUID()), DuelRules.END_FORFEIT);
        }
    }

    /** A side quit/disconnected: they lose, the other side wins. */
    private static void forfeit(net.minecraft.server.MinecraftServer server, DuelMatch m,
                                int quitter, int reason) {
        if (quitter < 0) {
            return; // not a participant — ignore
        }
        if (m.countdown > 0) {
            // Nobody played a single move yet (countdown): it never started,
            // refund both sides instead of a win.
            finish(server, m, CANCELLED, reason);
        } else {
            // The other slot wins: a quitter of 0 makes 1 the winner, and 1 makes 0.
            finish(server, m, 1 - quitter, reason);
        }
    }

    private static void tick(net.minecraft.server.MinecraftServer server) {
        // Reset first so every player gets a fresh MAX_INPUTS_PER_TICK budget this tick.
        INPUTS.clear();
        {
            // Drop challenges older than 30 seconds.
            var now = System.currentTimeMillis();
            // Uses the same strict 30-second cut as accept, so both agree on which challenges are
            // stale.
            PENDING.values().removeIf(p -> now - p.at() > 30_000);
        }
        if (MATCHES.isEmpty()) {
            return;
        }
        // Iterate over a copy, because finish removes matches from MATCHES inside this loop.
        for (var it = new ArrayList<>(MATCHES.values()).iterator(); it.hasNext(); ) {
            var m = it.next();
            // A side that is offline, dead or away from the cabinet forfeits.
            int gone = -1; // -1 = neither side gone
            int reason = DuelRules.END_NORMAL;
            // If both sides are gone, slot 1 is checked last and overwrites slot 0, so it forfeits
            // with its own reason.
            for (int s = 0; s < 2; s++) {
                var sp = server.getPlayerList().getPlayer(m.players[s]);
                if (sp == null) {
                    gone = s;
                    reason = DuelRules.END_DISCONNECT;
                } else if (!sp.level().dimension().equals(m.dimension)
                        || !near(sp, m.cabinet, 16.0) // 16-block leave radius
                        || sp.isDeadOrDying()) {
                    gone = s;
                    reason = DuelRules.END_LEFT_AREA;
                }
            }
            // The cabinet must still be standing; if it was broken, the
            // match is called off.
            var level = server.getLevel(m.dimension);
            // The cabinet check runs before the forfeit, so a broken cabinet refunds both sides
            // even if a fighter also left. If the level is not loaded, the check is skipped.
            if (level != null && !ArcadeNetworking.isCabinet(level, m.cabinet)) {
                finish(server, m, CANCELLED, DuelRules.END_LEFT_AREA);
                continue;
            }
            if (gone >= 0) {
                forfeit(server, m, gone, reason);
                continue;
            }
            if (m.countdown > 0) {
                // Countdown ticks call neither beginTick nor step. The 60 countdown ticks are
                // three seconds at 20 ticks per second.
                m.countdown--;
            } else {
                m.beginTick();
                m.step();
            }
            // The state is broadcast before finish, so clients receive the final board before the
            // EndPayload.
            broadcast(server, m);
            int result = m.result();
            if (result != DuelMatch.RUNNING) {
                finish(server, m, result, m.timedOut() ? DuelRules.END_TIME : DuelRules.END_NORMAL);
            }
        }
    }

    private static void broadcast(net.minecraft.server.MinecraftServer server, DuelMatch m) {
        var payload = new DuelNetworking.StatePayload(m.id, m.countdown, m.encode());
        for (var id : m.players) {
            var sp = server.getPlayerList().getPlayer(id);
            if (sp != null) {
                ServerPlayNetworking.send(sp, payload);
            }
        }
    }

    private static void finish(net.minecraft.server.MinecraftServer server, DuelMatch m,
                               int winner, int reason) {
        // This guard makes finish run at most once per match, even when disconnect, tick and
        // shutdown all reach it.
        if (MATCHES.remove(m.id) == null) {
            return;
        }
        PLAYER_MATCH.remove(m.players[0]);
        PLAYER_MATCH.remove(m.players[1]);
        var sp = new ServerPlayer[2];
        for (int s = 0; s < 2; s++) {
            sp[s] = server.getPlayerList().getPlayer(m.players[s]);
        }
        int[] paid = new int[2]; // what each side actually received
        // A draw is handled like a cancel: both entries are refunded and no prize is paid.
        boolean cancelled = winner == DuelMatch.DRAW || winner == CANCELLED;
        if (cancelled) {
            for (int s = 0; s < 2; s++) {
                // Free admin sides paid nothing, so they get nothing back.
                if (sp[s] != null && !m.free[s]) {
                    // Only sides online at this moment get a token back. An offline side keeps
                    // paid at 0.
                    ArcadeNetworking.giveItems(sp[s], ArcadeEconomy.playItem(), 1);
                    paid[s] = 1;
                }
            }
        } else if (winner >= 0 && sp[winner] != null) {
            // The winner collects the whole pot.
            int prize = potFor(m.free[0], m.free[1]);
            if (prize > 0) {
                ArcadeNetworking.giveItems(sp[winner], ArcadeEconomy.prizeItem(), prize);
            }
            paid[winner] = prize;
            ArcadeProgress.onDuelWon(sp[winner], prize, false);
        }
        var level = server.getLevel(m.dimension);
        if (level != null) {
            ArcadeNetworking.withCabinet(level, m.cabinet, be -> be.setBusy(false, null));
            // Any winner slot (>= 0) plays the level-up sound. Draws and cancels play the bass
            // note.
            level.playSound(null, m.cabinet, winner >= 0
                            ? SoundEvents.PLAYER_LEVELUP : SoundEvents.NOTE_BLOCK_BASS.value(),
                    SoundSource.BLOCKS, 0.6f, 1.2f); // levelup on a win, bass note otherwise
        }
        for (int s = 0; s < 2; s++) {
            if (sp[s] == null) {
                continue;
            }
            ServerPlayNetworking.send(sp[s], new DuelNetworking.EndPayload(m.id, winner, reason,
                    paid[s], cancelled, m.score(0), m.score(1)));
            // Names come from the start snapshot, so this works even when the other side is
            // offline.
            var other = Component.literal(m.names[1 - s]) // the other side's name
                    .withStyle(ChatFormatting.AQUA);
            final net.minecraft.network.chat.Component msg;
            if (winner == CANCELLED) {
                msg = Component.translatable("minigamesarcade.duel.cancelled")
                        .withStyle(ChatFormatting.GRAY);
            } else if (winner == DuelMatch.DRAW) {
                msg = Component.translatable("minigamesarcade.duel.draw", other)
                        .withStyle(ChatFormatting.YELLOW);
            } else if (winner == s) {
                msg = Component.translatable("minigamesarcade.duel.won",
                        other, paid[s]).withStyle(ChatFormatting.GOLD);
            } else {
                msg = Component.translatable("minigamesarcade.duel.lost", other)
                        .withStyle(ChatFormatting.RED);
            }
            sp[s].sendSystemMessage(msg);
        }
        MiniGamesArcade.LOGGER.info("Duel {} ended: winner={} reason={}", m.id, winner, reason);
    }

    public static List<String> describe() {
        var out = new ArrayList<String>();
        for (var m : MATCHES.values()) {
            // ticks counts simulation ticks only, so it stays 0 through the countdown.
            out.add("#" + m.id + " " + m.game + " " + m.names[0] + " vs " + m.names[1]
                    + " t=" + m.ticks);
        }
        return out;
    }

    /**
     * The game of a challenge pending for this player, or {@code null}.
     */
    public static @Nullable String pendingFrom(ServerPlayer to) {
        // Expiry is not checked here. A challenge older than 30 seconds is still returned until
        // the next tick purges it.
        var p = PENDING.get(to.getUUID());
        return p == null ? null : p.game();
    }
}
