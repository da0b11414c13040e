/*
 * Runs the server side of a garden-defense arcade machine: opening its screen, starting a paid
 * run, checking a submitted run by replaying it, and buying cards or loadout slots with coins. A
 * successful start stores one Session per player UUID, holding a random token and seed, and sends
 * both to the client. A submit is accepted only when it echoes that token, and the session is
 * consumed at once. The stored seed and loadout drive a full server-side replay that decides score
 * and rewards. Progress comes from GardenProgressSavedData and is shared across all machines,
 * while the tick hook prunes stale sessions and a disconnect clears both per-player maps.
 */
package com.example.arcade;

import com.example.MiniGamesArcade;
import com.example.block.GardenDefenseBlock;
import com.example.block.TallMachineBlock;
import com.example.network.ArcadeNetworking;
import com.example.network.GardenNetworking;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;

public final class GardenManager {
    /**
     * dimension and pos pin the run to the machine it started at, seed and loadout feed the
     * replay, token authenticates the submit, startMs drives the speed guard and expiry, and free
     * marks runs started with infinite materials.
     */
    private record Session(UUID player, ResourceKey<net.minecraft.world.level.Level> dimension,
                           BlockPos pos, int level, int loadout, long seed, long token, long startMs,
                           boolean free) {}

    /**
     * Token and seed are drawn from SecureRandom so the client cannot predict them before they are
     * sent.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Holds at most one pending run per player, and a new start overwrites the old session, so the
     * earlier token stops matching.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Records the wall-clock time of each player's last accepted start for the 750 ms throttle;
     * rejected starts never update it.
     */
    private static final Map<UUID, Long> LAST_START = new HashMap<>();
    /**
     * Counts end-of-tick calls and is used only to space out session pruning.
     */
    private static long serverTicks;

    private GardenManager() {}

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(GardenManager::tick);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            SESSIONS.remove(handler.player.getUUID());
            LAST_START.remove(handler.player.getUUID());
        });
    }

    /**
     * Only the lower half counts, so one position identifies one machine and a click on the upper
     * half's position fails every check.
     */
    private static boolean isMachine(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof GardenDefenseBlock
                && state.getValue(TallMachineBlock.HALF) == DoubleBlockHalf.LOWER;
    }

    /**
     * best is cloned so the payload does not share the saved array with later edits.
     */
    public static GardenNetworking.View view(GardenProgressSavedData.Progress p) {
        return new GardenNetworking.View(p.unlocked, p.cards, p.coins, p.slots, p.loadout,
                p.beaten, p.best.clone());
    }

    private static GardenProgressSavedData.Progress progress(ServerPlayer player) {
        return GardenProgressSavedData.get(player.level().getServer()).of(player.getUUID());
    }

    /**
     * Invalid or out-of-reach requests return silently; the payload carries the costs of the first
     * and last level plus this machine's top scores.
     */
    public static void open(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.level();
        if (!isMachine(level, pos) || !ArcadeNetworking.inReach(player, pos)) return;
        level.playSound(null, pos, SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.BLOCKS, 0.5F, 1.4F);
        ServerPlayNetworking.send(player, new GardenNetworking.OpenPayload(
                pos.immutable(), view(progress(player)),
                ArcadeEconomy.gardenCost(0),
                ArcadeEconomy.gardenCost(GardenSim.LEVEL_COUNT - 1),
                ArcadeScoresSavedData.get(level).top(pos, ArcadeGame.GARDEN_DEFENSE.id())));
    }

    /**
     * Failure replies carry token, seed and loadout as zero. Status codes used here are 0 paid
     * start, 1 free start, 2 cannot pay, 3 invalid request, throttled or empty loadout, and 4
     * level still locked.
     */
    private static void reply(ServerPlayer player, GardenNetworking.StartPayload p, int status) {
        ServerPlayNetworking.send(player, new GardenNetworking.StartedPayload(
                p.pos(), status, 0L, p.level(), 0L, 0));
    }

    public static void start(ServerPlayer player, GardenNetworking.StartPayload p) {
        ServerLevel level = player.level();
        BlockPos pos = p.pos();
        // The level bounds check runs before the unlocked comparison and before the level is used
        // for cost lookup and indexing.
        if (!level.isLoaded(pos) || !isMachine(level, pos)
                || !ArcadeNetworking.inReach(player, pos)
                || p.level() < 0 || p.level() >= GardenSim.LEVEL_COUNT) {
            reply(player, p, 3);
            return;
        }
        GardenProgressSavedData data = GardenProgressSavedData.get(level.getServer());
        GardenProgressSavedData.Progress prog = data.of(player.getUUID());
        if (p.level() > prog.unlocked) {
            reply(player, p, 4);
            return;
        }
        // A result of zero means no requested card survived filtering. For example, mask 0b1111
        // from a player owning cards 0 to 2 with 5 slots becomes 0b0111.
        int loadout = prog.validLoadout(p.loadout());
        if (loadout == 0) {
            reply(player, p, 3);
            return;
        }
        long now = System.currentTimeMillis();
        Long last = LAST_START.get(player.getUUID());
        // A start 500 ms after the last accepted one gets status 3 and is not charged; one at 750
        // ms or later passes.
        if (last != null && now - last < 750L) {
            reply(player, p, 3);
            return;
        }
        int cost = ArcadeEconomy.gardenCost(p.level());
        boolean free = player.hasInfiniteMaterials();
        // Payment comes after every other check, so a rejected start is never charged.
        if (!free && !ArcadeNetworking.payPlay(player, cost)) {
            reply(player, p, 2);
            return;
        }
        long token;
        // Zero is excluded because failure replies send token 0, so an echoed zero can never match
        // a live session.
        do {
            token = RANDOM.nextLong();
        } while (token == 0L);
        long seed = RANDOM.nextLong();
        SESSIONS.put(player.getUUID(), new Session(
                player.getUUID(), level.dimension(), pos.immutable(), p.level(),
                loadout, seed, token, now, free));
        LAST_START.put(player.getUUID(), now);
        // The validated loadout becomes the player's saved default for the next open.
        prog.loadout = loadout;
        data.changed();
        ArcadeNetworking.recordPaidRun(player, ArcadeGame.GARDEN_DEFENSE, free);
        // Only the surcharge above the base game cost feeds the jackpot, doubled. With cost 30 and
        // base 10, the jackpot gains 40.
        if (cost > ArcadeGame.GARDEN_DEFENSE.cost() && !free) {
            ArcadeJackpotSavedData.get(level.getServer())
                    .add((cost - ArcadeGame.GARDEN_DEFENSE.cost()) * 2);
        }
        level.playSound(null, pos, SoundEvents.ZOMBIE_AMBIENT, SoundSource.BLOCKS, 0.6F, 1.3F);
        ServerPlayNetworking.send(player, new GardenNetworking.StartedPayload(
                pos.immutable(), free ? 1 : 0, token, p.level(), seed, loadout));
    }

    private static void reject(ServerPlayer player, Session s, String reason) {
        // Logs the level 1-based. The player gets a not-accepted result with zero rewards, rank -1
        // and current progress.
        MiniGamesArcade.LOGGER.warn("Rejected Garden Defense run from {} (level {}): {}",
                player.getPlainTextName(), s.level + 1, reason);
        ServerPlayNetworking.send(player, new GardenNetworking.ResultPayload(
                s.pos, false, false, s.level, 0, 0, 0, 0, -1, false,
                view(progress(player))));
    }

    public static void submit(ServerPlayer player, GardenNetworking.SubmitPayload p) {
        Session s = SESSIONS.get(player.getUUID());
        // An absent or mismatched submit gets no reply and leaves the live session intact.
        if (s == null || s.token != p.token() || !s.pos.equals(p.pos())) return;
        // The session is removed before any check, so a rejected submit also ends the run and
        // cannot be retried.
        SESSIONS.remove(player.getUUID());
        MinecraftServer server = player.level().getServer();
        ServerLevel level = server.getLevel(s.dimension);
        long elapsed = System.currentTimeMillis() - s.startMs;
        // 144.0 is 12 blocks squared, measured from the player to the centre of the machine block.
        if (level == null || !player.level().dimension().equals(s.dimension)
                || !isMachine(level, s.pos)
                || player.distanceToSqr(Vec3.atCenterOf(s.pos)) > 144.0) {
            reject(player, s, "left the machine");
            return;
        }
        // The client supplies only actions and an end tick; the seed and loadout come from the
        // session, so the score is recomputed rather than taken from the client.
        GardenSim.Result r = GardenSim.replay(s.level, s.seed,
                GardenSim.cardsOf(s.loadout), p.actions(), p.endTick());
        if (!r.valid()) {
            reject(player, s, r.reason());
            return;
        }
        // Speed guard: a run may not finish much faster than its ticks take in real time.
        if (elapsed < r.ticks() * 50L * 0.85) {
            reject(player, s, "too fast (" + elapsed + " ms for " + r.ticks() + " ticks)");
            return;
        }
        if (r.score() > GardenSim.scoreCap(s.level)) {
            reject(player, s, "score " + r.score() + " above the level cap "
                    + GardenSim.scoreCap(s.level));
            return;
        }
        GardenProgressSavedData data = GardenProgressSavedData.get(server);
        GardenProgressSavedData.Progress prog = data.of(player.getUUID());
        // Beating an already-cleared level pays half the win coins.
        boolean beatenBefore = prog.beat(s.level);
        int coins = r.killCoins() + r.waveCoins() + r.sunCoins()
                + (int) Math.round(r.winCoins() * (beatenBefore ? 0.5 : 1.0));
        // Coins are capped at 99999 after adding; best is kept even from a lost run.
        prog.coins = Math.min(99999, prog.coins + coins);
        prog.best[s.level] = Math.max(prog.best[s.level], r.score());
        boolean unlockedNext = false;
        // The last level unlocks nothing further, and unlocked is only ever raised.
        boolean last = s.level == GardenSim.LEVEL_COUNT - 1;
        if (r.won()) {
            prog.beaten |= 1 << s.level;
            if (!last && prog.unlocked < s.level + 1) {
                prog.unlocked = s.level + 1;
                unlockedNext = true;
            }
        }
        data.changed();
        if (s.free) {
        }
        int tickets = ArcadeEconomy.gardenTickets(s.level, r.won(), r.wavesCleared());
        if (tickets > 0) ArcadeNetworking.giveTickets(player, tickets);
        int jackpot = 0;
        boolean bossLevel = GardenSim.LEVELS[s.level].bosses().length > 0;
        // The jackpot is claimed only on a paid win of the last level; otherwise it stays 0 and
        // the bonus below uses the top-tier occasion.
        if (r.won() && last && !s.free) jackpot = ArcadeNetworking.claimJackpot(player, ArcadeGame.GARDEN_DEFENSE);
        if (r.won() && (last || bossLevel))
            GambaCompat.bonus(player, jackpot > 0 ? GambaCompat.Occasion.JACKPOT : GambaCompat.Occasion.TOP_TIER, s.free,
                    Component.translatable("minigamesarcade.game.garden_defense"));
        int rank = ArcadeNetworking.finishExternalRun(player, s.pos, ArcadeGame.GARDEN_DEFENSE,
                r.score(), tickets, jackpot, s.free);
        // s.level is 0-based, so this fires for a win on level index 4 or higher.
        if (r.won() && s.level + 1 >= 5) ArcadeProgress.award(player, "crop_protector", "score");
        if (r.won() && last) ArcadeProgress.award(player, "lawn_legend", "won");
        // Manager-side presentation for the won/lost sting.
        Vec3 at = Vec3.atCenterOf(s.pos.above());
        if (r.won()) {
            level.playSound(null, at.x, at.y, at.z, SoundEvents.PLAYER_LEVELUP, SoundSource.BLOCKS, 0.8F, 1.1F);
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER, at.x, at.y + 0.4, at.z, 14, 0.4, 0.3, 0.4, 0.1);
        } else {
            level.playSound(null, at.x, at.y, at.z, SoundEvents.ZOMBIE_AMBIENT, SoundSource.BLOCKS, 0.7F, 0.8F);
        }
        Component levelName = Component.translatable(
                "minigamesarcade.garden.level." + GardenSim.LEVELS[s.level].id());
        // The chat line shows the level 1-based, its translated name, score, coins and tickets,
        // green on a win.
        player.sendSystemMessage(Component.translatable(
                r.won() ? "minigamesarcade.garden.chat.won" : "minigamesarcade.garden.chat.lost",
                s.level + 1, levelName, r.score(), coins, tickets)
                .withStyle(r.won() ? ChatFormatting.GREEN : ChatFormatting.GRAY));
        ServerPlayNetworking.send(player, new GardenNetworking.ResultPayload(
                s.pos, true, r.won(), s.level, r.score(), coins, tickets, jackpot, rank,
                unlockedNext, view(prog)));
    }

    public static void buy(ServerPlayer player, GardenNetworking.BuyPayload p) {
        ServerLevel level = player.level();
        // Invalid or out-of-reach requests return without any reply.
        if (!level.isLoaded(p.pos()) || !isMachine(level, p.pos())
                || !ArcadeNetworking.inReach(player, p.pos())) return;
        GardenProgressSavedData data = GardenProgressSavedData.get(level.getServer());
        GardenProgressSavedData.Progress prog = data.of(player.getUUID());
        int msg;
        // Item 100 buys an extra loadout slot; anything else is a card index.
        if (p.item() == 100) {
            int price = ArcadeEconomy.gardenSlotPrice(prog.slots);
            // A negative slot price is treated as unavailable (message 3), so the slot count only
            // grows while a price exists.
            if (price < 0) msg = 3;
            else if (prog.coins < price) msg = 2;
            else { prog.coins -= price; prog.slots++; msg = 1; }
        } else if (!prog.forSale(p.item())) {
            msg = 3;  // gate-locked, already owned or unknown — never charged
        } else if (prog.coins < ArcadeEconomy.GARDEN_CARD_PRICE[p.item()]) {
            msg = 2;
        } else {
            prog.coins -= ArcadeEconomy.GARDEN_CARD_PRICE[p.item()];
            prog.cards |= 1 << p.item();
            // The new plant goes straight into the loadout when a slot is free.
            if (Integer.bitCount(prog.loadout) < prog.slots) prog.loadout |= 1 << p.item();
            msg = 1;
        }
        // Saving and the sound happen only on success (1), while shortfall (2) and unavailable (3)
        // still get a progress reply.
        if (msg == 1) {
            data.changed();
            level.playSound(null, p.pos(), SoundEvents.VILLAGER_YES, SoundSource.BLOCKS, 0.6F, 1.2F);
        }
        ServerPlayNetworking.send(player, new GardenNetworking.ProgressPayload(p.pos(), view(prog), msg));
    }

    private static void tick(MinecraftServer server) {
        serverTicks++;
        // Pruning runs once every 200 ticks and is skipped when no session is pending.
        if (serverTicks % 200L != 0L || SESSIONS.isEmpty()) return;
        long now = System.currentTimeMillis();
        // Sessions older than 22 minutes are dropped.
        long max = 1320000L;
        // Removing through the values view deletes the matching entries from the map itself.
        SESSIONS.values().removeIf(s -> now - s.startMs > max);
    }
}
