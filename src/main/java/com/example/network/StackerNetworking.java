/*
 * Runs the server side of a block-stacking minigame played at arcade cabinets or standalone
 * stacker machines. A Start request is validated, paid for and turned into a Game, stored per
 * player UUID with a random nonzero token and seed, and answered with Begin. The client then sends
 * Ready, then one Stop per row. The server recomputes each stop from its own clock through
 * StackerRules and replies with Result, pausing for a Decision after ten rows and ending as a
 * major win after fifteen. Finished runs go through end(), which pays out, frees the host block
 * and sends End, while a once-per-second tick times out stalled runs.
 */
package com.example.network;

import com.example.MiniGamesArcade;
import com.example.ModBlocks;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeGame;
import com.example.arcade.ArcadeProgress;
import com.example.arcade.GambaCompat;
import com.example.arcade.StackerRules;
import com.example.block.GoldenCabinetBlock;
import com.example.block.StackerMachineBlock;
import com.example.block.TallMachineBlock;
import com.example.block.entity.StackerMachineBlockEntity;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/** Server-authoritative Block Stacker protocol. */
public final class StackerNetworking {
    /* Start -> Begin */
    public static final int OK = 0;
    /**
     * Begin status for a player with infinite materials, who starts without paying; they get a
     * real token and seed like OK.
     */
    public static final int FREE = 1;
    public static final int NO_FUNDS = 2;
    /**
     * Another player's Game already holds this exact position in the same dimension.
     */
    public static final int BUSY = 3;
    public static final int INVALID = 4;
    /**
     * The same player started a run less than 750 ms ago, measured from LAST_START.
     */
    public static final int COOLDOWN = 5;
    /* Result statuses */
    public static final int R_CONTINUE = 0;
    /**
     * Sent when the tenth row (index 9) is placed; the run then waits in DECISION until a
     * DecisionPayload, forfeit or timeout.
     */
    public static final int R_DECISION = 1;
    public static final int R_MAJOR = 2;
    /**
     * The stopped row had no overlap with the row below, so keptWidth is 0 and the run ends as
     * END_LOST.
     */
    public static final int R_LOST = 3;
    /**
     * A Stop carrying this run's token but the wrong state or row number; the game itself is left
     * unchanged.
     */
    public static final int R_REJECT = 4;
    /* Decision choices */
    public static final int TAKE_TICKETS = 0;
    public static final int TAKE_PLUSH = 1;
    /**
     * Any choice value other than these three is treated as TAKE_TICKETS by handleDecision.
     */
    public static final int GO_MAJOR = 2;
    /* End outcomes */
    public static final int END_LOST = 0;
    public static final int END_MINOR_TICKETS = 1;
    public static final int END_MINOR_PLUSH = 2;
    public static final int END_MAJOR = 3;
    /**
     * Used for explicit forfeits, disconnects, a replaced run and timeouts, except when the run is
     * in DECISION, where those paths pay END_MINOR_TICKETS instead.
     */
    public static final int END_FORFEIT = 4;

    /**
     * Internal run states: WAIT_READY until Ready arrives, PLAYING while rows move, DECISION at
     * the ten-row checkpoint, which goes back to PLAYING on GO_MAJOR.
     */
    private static final int WAIT_READY = 0;
    private static final int PLAYING = 1;
    private static final int DECISION = 2;

    /**
     * Shared source for tokens, seeds, plush picks, the major prize coin flip and the jackpot
     * roll.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * At most one run per player. end() removes with remove(key, value), so a Game that was
     * already ended or replaced cannot be ended or paid twice.
     */
    private static final Map<UUID, Game> GAMES = new ConcurrentHashMap<>();
    /**
     * Wall-clock millis of each player's last successful start; read by the COOLDOWN check and
     * cleared on disconnect.
     */
    private static final Map<UUID, Long> LAST_START = new ConcurrentHashMap<>();

    private StackerNetworking() {}

    /**
     * Registers all nine payload codecs, then the five serverbound receivers. Ready, Stop and
     * Decision receivers take System.currentTimeMillis() when the packet arrives and hand it to
     * the server thread, so time spent waiting in the server task queue is not charged to the
     * player's timing.
     */
    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(OpenPayload.TYPE, OpenPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(BeginPayload.TYPE, BeginPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ResultPayload.TYPE, ResultPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(EndPayload.TYPE, EndPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(StartPayload.TYPE, StartPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ReadyPayload.TYPE, ReadyPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(StopPayload.TYPE, StopPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(DecisionPayload.TYPE, DecisionPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ForfeitPayload.TYPE, ForfeitPayload.CODEC);

        ServerPlayNetworking.registerGlobalReceiver(StartPayload.TYPE,
                (p, ctx) -> { final ServerPlayer pl = ctx.player(); ctx.server().execute(() -> handleStart(pl, p)); });
        ServerPlayNetworking.registerGlobalReceiver(ReadyPayload.TYPE,
                (p, ctx) -> { final long now = System.currentTimeMillis(); final ServerPlayer pl = ctx.player(); ctx.server().execute(() -> handleReady(pl, p, now)); });
        ServerPlayNetworking.registerGlobalReceiver(StopPayload.TYPE,
                (p, ctx) -> { final long now = System.currentTimeMillis(); final ServerPlayer pl = ctx.player(); ctx.server().execute(() -> handleStop(pl, p, now)); });
        ServerPlayNetworking.registerGlobalReceiver(DecisionPayload.TYPE,
                (p, ctx) -> { final long now = System.currentTimeMillis(); final ServerPlayer pl = ctx.player(); ctx.server().execute(() -> handleDecision(pl, p, now)); });
        // The token must match the live run. A forfeit from DECISION still pays the minor ticket
        // prize.
        ServerPlayNetworking.registerGlobalReceiver(ForfeitPayload.TYPE, (p, ctx) -> {
            final ServerPlayer pl = ctx.player();
            ctx.server().execute(() -> {
                Game g = GAMES.get(pl.getUUID());
                if (g != null && g.token == p.token()) end(pl, g, g.state == DECISION ? END_MINOR_TICKETS : END_FORFEIT, true);
            });
        });

        // Passes online=false, so end() skips the End packet to the leaving player but still pays
        // out and frees the host block.
        ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> {
            Game g = GAMES.get(h.player.getUUID());
            LAST_START.remove(h.player.getUUID());
            if (g != null) end(h.player, g, g.state == DECISION ? END_MINOR_TICKETS : END_FORFEIT, false);
        });
        // tick itself acts only every 20th server tick.
        ServerTickEvents.END_SERVER_TICK.register(StackerNetworking::tick);
    }

    /**
     * Plays the open chime for nearby players, refreshes the daily info, then tells the client to
     * open the stacker screen for lowerPos.
     */
    public static void openMachine(ServerPlayer player, BlockPos lowerPos) {
        player.level().playSound(null, lowerPos, SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.BLOCKS, 0.6f, 1.4f);
        ArcadeNetworking.sendDaily(player, false);
        ServerPlayNetworking.send(player, new OpenPayload(lowerPos.immutable()));
    }

    /**
     * Only the lower half of a stacker machine counts, so a Start aimed at the upper half is
     * answered INVALID.
     */
    private static boolean isMachine(ServerLevel level, BlockPos pos) {
        BlockState st = level.getBlockState(pos);
        return st.getBlock() instanceof StackerMachineBlock
                && st.getValue(TallMachineBlock.HALF) == DoubleBlockHalf.LOWER;
    }

    /**
     * Checks run in a fixed order: host block and reach, cooldown, busy, ending the player's own
     * previous run, then payment. A request rejected by any check before payment leaves LAST_START
     * untouched, so it does not trigger the cooldown.
     */
    private static void handleStart(ServerPlayer player, StartPayload payload) {
        ServerLevel level = player.level();
        BlockPos pos = payload.pos().immutable();
        int pot = ArcadeNetworking.currentPot(player);
        // Both cabinets and standalone stacker machines can host a run.
        boolean cabinet = level.isLoaded(pos) && ArcadeNetworking.isCabinet(level, pos);
        boolean machine = level.isLoaded(pos) && isMachine(level, pos);
        if (!(cabinet || machine) || !ArcadeNetworking.inReach(player, pos)) {
            ServerPlayNetworking.send(player, new BeginPayload(pos, INVALID, 0L, 0L, pot));
            return;
        }
        long now = System.currentTimeMillis();
        Long last = LAST_START.get(player.getUUID());
        // Example: last start at 10,000 ms and now at 10,500 ms gives 500 < 750, so the answer is
        // COOLDOWN.
        if (last != null && now - last < 750L) {
            ServerPlayNetworking.send(player, new BeginPayload(pos, COOLDOWN, 0L, 0L, pot));
            return;
        }
        // Linear scan over all runs. The player's own entry is skipped, so restarting at the same
        // block ends their old run instead of reporting BUSY.
        for (var e : GAMES.entrySet()) {
            Game other = e.getValue();
            if (!e.getKey().equals(player.getUUID()) && other.pos.equals(pos)
                    && other.dimension.equals(level.dimension())) {
                ServerPlayNetworking.send(player, new BeginPayload(pos, BUSY, 0L, 0L, pot));
                return;
            }
        }
        Game previous = GAMES.get(player.getUUID());
        // The old run ends with online=true, so the client receives its End before the new Begin;
        // a run waiting in DECISION is paid the minor ticket prize.
        if (previous != null) end(player, previous, previous.state == DECISION ? END_MINOR_TICKETS : END_FORFEIT, true);
        boolean free = player.hasInfiniteMaterials();
        // A false result answers NO_FUNDS and creates no Game; any previous run has already been
        // ended by this point.
        if (!free && !ArcadeNetworking.payPlay(player, 1)) {
            ServerPlayNetworking.send(player, new BeginPayload(pos, NO_FUNDS, 0L, 0L, pot));
            return;
        }
        // The cooldown is stamped only once payment has succeeded or was skipped as free.
        LAST_START.put(player.getUUID(), now);
        ArcadeNetworking.recordPaidRun(player, ArcadeGame.BLOCK_STACKER, free);

        long token;
        // Zero is excluded because failed Begin replies carry token 0, so such a reply can never
        // match a live run.
        do { token = RANDOM.nextLong(); } while (token == 0L);
        // A golden cabinet doubles every prize in end() through mult.
        boolean golden = level.getBlockState(pos).getBlock() instanceof GoldenCabinetBlock;
        Game g = new Game(token, level.dimension(), pos, cabinet, golden, free,
                RANDOM.nextLong(), now);
        GAMES.put(player.getUUID(), g);
        // A cabinet is flagged busy for this game, while a standalone machine's block entity
        // receives the player name and the run's seed.
        if (cabinet) {
            ArcadeNetworking.withCabinet(level, pos, e -> e.setBusy(true, ArcadeGame.BLOCK_STACKER));
        } else if (level.getBlockEntity(pos) instanceof StackerMachineBlockEntity be) {
            be.begin(player.getPlainTextName(), g.seed);
        }
        level.playSound(player, pos, SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, 0.5f, 1.7f);
        // The pot is read again here, after payment and run recording, rather than reusing the
        // value read at the start.
        ServerPlayNetworking.send(player, new BeginPayload(pos, free ? FREE : OK, token, g.seed,
                ArcadeNetworking.currentPot(player)));
    }

    /**
     * Accepted once, only from WAIT_READY with the matching token; duplicate or late Ready packets
     * are ignored. The first row starts 900 ms after arrival, and startMs is set to that same
     * moment, so the scored duration leaves out the countdown.
     */
    private static void handleReady(ServerPlayer player, ReadyPayload p, long now) {
        Game g = GAMES.get(player.getUUID());
        if (g == null || g.token != p.token() || g.state != WAIT_READY) return;
        g.state = PLAYING;
        g.row = 0;
        g.width = StackerRules.width(0, 3);
        g.rowStartMs = now + 900L;
        g.startMs = g.rowStartMs;
        machineRow(player, g, 900);
    }

    /**
     * Drives the machine block entity's display and is skipped for cabinets or when the player is
     * in another dimension. The delay becomes ticks at 50 ms each, so 900 ms is 18 ticks and 450
     * ms is 9 ticks.
     */
    private static void machineRow(ServerPlayer player, Game g, int delayMs) {
        if (g.cabinet || !player.level().dimension().equals(g.dimension)) return;
        if (!(player.level().getBlockEntity(g.pos) instanceof StackerMachineBlockEntity be)) return;
        // Row start as an absolute game time (delay converted to ticks).
        be.row(g.row, g.width, player.level().getGameTime() + delayMs / 50L);
    }

    /**
     * A rejection is only reported when the token matches, so packets belonging to an old run are
     * dropped silently. A stop for a row other than the current one gets R_REJECT.
     */
    private static void handleStop(ServerPlayer player, StopPayload p, long now) {
        Game g = GAMES.get(player.getUUID());
        if (g == null || g.token != p.token() || g.state != PLAYING || p.row() != g.row) {
            if (g != null && g.token == p.token()) {
                ServerPlayNetworking.send(player, new ResultPayload(p.token(), p.row(), 0, 0, 0,
                        R_REJECT, false));
            }
            return;
        }

        // Clamp the claimed stop time into a window around the server's own
        // elapsed time, then recompute the block's position from that time.
        long serverT = now - g.rowStartMs;
        long lo = serverT - 110L;
        long hi = serverT + 40L;
        // Example: serverT = 1000 gives the window [890, 1040]. A claimed t of 800 becomes 890,
        // 1100 becomes 1040 and 950 stays 950. The outer max stops t from going negative during
        // the start delay.
        long t = Math.max(0L, Math.max(lo, Math.min(hi, p.t())));
        // The server-computed left is the one used from here on; the client's claimed left is only
        // compared for the debug log.
        int left = StackerRules.leftAt(g.seed, g.row, g.width, t);
        if (left != p.left() || t != p.t()) {
            MiniGamesArcade.LOGGER.debug(
                    "Stacker stop corrected for {}: claimed t={} left={}, server window [{}, {}] -> t={} left={}",
                    player.getPlainTextName(), p.t(), p.left(), lo, hi, t, left);
        }

        // Row 0 has no row beneath it, so its full width is kept and it never counts as perfect or
        // imperfect.
        int keptLeft = left;
        int keptWidth = g.width;
        boolean perfect = false;
        if (g.row > 0) {
            // overlap yields {left, width} of the part resting on the previous row. A row is
            // perfect only when nothing is trimmed, and bonusPerfects counts perfect rows from the
            // fifth row (index 4) onward.
            int[] o = StackerRules.overlap(left, g.width, g.lefts[g.row - 1], g.widths[g.row - 1]);
            keptLeft = o[0];
            keptWidth = o[1];
            perfect = keptWidth == g.width;
            if (perfect) {
                g.perfects++;
                if (g.row + 1 >= 5) g.bonusPerfects++;
            } else {
                g.allPerfect = false;
            }
        }
        ServerLevel level = player.level();
        // With no overlap, Result reports width 0 and R_LOST before end() sends End, so the client
        // receives both in that order.
        if (keptWidth <= 0) {
            ServerPlayNetworking.send(player, new ResultPayload(g.token, g.row, left, keptLeft, 0,
                    R_LOST, false));
            end(player, g, END_LOST, true);
            return;
        }

        // The kept segment becomes the base that the next row's overlap is measured against.
        g.lefts[g.row] = keptLeft;
        g.widths[g.row] = keptWidth;
        if (!g.cabinet && level.getBlockEntity(g.pos) instanceof StackerMachineBlockEntity be) {
            be.place(g.row, keptLeft, keptWidth);
        }
        // A trimmed row plays the break sound. The pitch rises by 0.05 per row, so row 10 plays at
        // 1.3.
        level.playSound(player, g.pos, keptWidth < g.width ? SoundEvents.STONE_BREAK : SoundEvents.STONE_PLACE,
                SoundSource.BLOCKS, 0.6f, 0.8f + g.row * 0.05f);

        // The row counter advances before the status is chosen. Placing index 9 makes row 10 and
        // triggers DECISION, and placing index 14 makes row 15 and gives MAJOR. Only CONTINUE
        // picks the next width and schedules the next row 450 ms out.
        g.row++;
        int status;
        if (g.row >= 15) {
            status = R_MAJOR;
        } else if (g.row == 10) {
            status = R_DECISION;
            g.state = DECISION;
            g.decisionSinceMs = now;
        } else {
            status = R_CONTINUE;
            g.width = StackerRules.width(g.row, keptWidth);
            g.rowStartMs = now + 450L;
            machineRow(player, g, 450);
        }
        // Reports g.row - 1, the row that was just placed.
        ServerPlayNetworking.send(player, new ResultPayload(g.token, g.row - 1, left, keptLeft, keptWidth,
                status, perfect));
        // Ending after the Result is sent means the client receives the final row before End.
        if (status == R_MAJOR) end(player, g, END_MAJOR, true);
    }

    /**
     * Acts only in DECISION with a matching token. GO_MAJOR resumes at row 10 with a width derived
     * from the kept width of row index 9, and restarts the row clock 450 ms ahead.
     */
    private static void handleDecision(ServerPlayer player, DecisionPayload p, long now) {
        Game g = GAMES.get(player.getUUID());
        if (g == null || g.token != p.token() || g.state != DECISION) return;
        switch (p.choice()) {
            case TAKE_TICKETS -> end(player, g, END_MINOR_TICKETS, true);
            case TAKE_PLUSH -> end(player, g, END_MINOR_PLUSH, true);
            case GO_MAJOR -> {
                g.state = PLAYING;
                g.width = StackerRules.width(g.row, g.widths[g.row - 1]);
                g.rowStartMs = now + 450L;
                machineRow(player, g, 450);
                player.level().playSound(player, g.pos, SoundEvents.NOTE_BLOCK_PLING.value(),
                        SoundSource.BLOCKS, 0.7f, 1.6f);
            }
            default -> end(player, g, END_MINOR_TICKETS, true);
        }
    }

    /**
     * Iterates over a copy so that removals made by end() do not disturb the loop. A player no
     * longer on the list is dropped without payout or host cleanup. Timeouts: DECISION after 60 s
     * pays minor tickets, PLAYING after 60 s past the row start forfeits, and WAIT_READY after 15
     * s past creation forfeits.
     */
    private static void tick(MinecraftServer server) {
        if (server.getTickCount() % 20 != 0 || GAMES.isEmpty()) return;
        long now = System.currentTimeMillis();
        for (var it = new ArrayList<>(GAMES.entrySet()).iterator(); it.hasNext(); ) {
            var e = it.next();
            Game g = e.getValue();
            ServerPlayer player = server.getPlayerList().getPlayer(e.getKey());
            if (player == null) {
                GAMES.remove(e.getKey(), g);
            } else if (g.state == DECISION && now - g.decisionSinceMs > 60000L) {
                end(player, g, END_MINOR_TICKETS, true);
            } else if (g.state == PLAYING && now - g.rowStartMs > 60000L) {
                end(player, g, END_FORFEIT, true);
            } else if (g.state == WAIT_READY && now - g.createdMs > 15_000L) {
                // Client never sent Ready: cancel the run.
                end(player, g, END_FORFEIT, true);
            }
        }
    }

    /**
     * The rare pool holds plushies priced 90 or more and the common pool those priced 79 or less,
     * so a plush priced 80 to 89 is in neither. An empty pool falls back to all plushies, and to
     * diamonds if no plushies exist.
     */
    private static ItemStack plush(boolean rare, int count) {
        List<Block> pool = new ArrayList<>();
        for (Block b : ModBlocks.PLUSHIES) {
            int price = ArcadeEconomy.plushPrice(ArcadeEconomy.plushId(b));
            if (rare ? price >= 90 : price <= 79) pool.add(b);
        }
        if (pool.isEmpty()) pool.addAll(ModBlocks.PLUSHIES);
        if (pool.isEmpty()) return new ItemStack(Items.DIAMOND, count);
        return new ItemStack(pool.get(RANDOM.nextInt(pool.size())), count);
    }

    /**
     * Returns at once if this Game is no longer the player's registered run, which makes repeated
     * calls harmless. A run that never got past Ready scores 0.
     */
    private static void end(ServerPlayer player, Game g, int outcome, boolean online) {
        if (!GAMES.remove(player.getUUID(), g)) return;
        long now = System.currentTimeMillis();
        int rows = g.row;
        boolean major = outcome == END_MAJOR;
        boolean minor = outcome == END_MINOR_TICKETS || outcome == END_MINOR_PLUSH;
        int score = g.state == WAIT_READY ? 0 : StackerRules.score(rows, major, now - g.startMs);
        boolean pays = true;
        int mult = g.golden ? 2 : 1;
        int tickets = 0;
        ItemStack prize = ItemStack.EMPTY;
        int jackpot = 0;
        if (pays) {
            // Bonus perfect tickets are added for every outcome, including lost and forfeit.
            // Example: a golden major with 3 bonus perfects gives (3 + 250) * 2 = 506 tickets,
            // plus either two rare plushies or 4 diamonds.
            tickets += g.bonusPerfects * 1;
            if (outcome == END_MINOR_TICKETS) tickets += 40;
            else if (outcome == END_MINOR_PLUSH) prize = plush(false, mult);
            else if (major) {
                tickets += 250;
                prize = RANDOM.nextDouble() < 0.5
                        ? plush(true, mult) : new ItemStack(Items.DIAMOND, 2 * mult);
            }
            tickets *= mult;
            if (tickets > 0) ArcadeNetworking.giveTickets(player, tickets);
            if (!prize.isEmpty()) ArcadeNetworking.giveStack(player, prize.copy());
            // The jackpot roll happens only for paid major wins, with a 25% chance.
            if (major && !g.free && RANDOM.nextDouble() < 0.25) {
                jackpot = ArcadeNetworking.claimJackpot(player, ArcadeGame.BLOCK_STACKER);
            }
        }
        if (major || minor) {
            // A major win uses the JACKPOT occasion and either minor choice uses TOP_TIER; lost
            // and forfeit runs get no bonus.
            GambaCompat.bonus(player, major ? GambaCompat.Occasion.JACKPOT : GambaCompat.Occasion.TOP_TIER,
                    g.free, Component.translatable(ArcadeGame.BLOCK_STACKER.titleKey()));
        }
        if (g.golden) ArcadeProgress.award(player, "midas_touch", "played");
        // The returned rank is sent to the client in End.
        int rank = ArcadeNetworking.finishExternalRun(player, g.pos, ArcadeGame.BLOCK_STACKER,
                score, tickets, jackpot, g.free);
        // The flawless flag needs every overlapped row perfect and all 15 rows placed.
        ArcadeProgress.onStackerFinished(player, rows, major,
                g.allPerfect && rows >= 15);

        MinecraftServer server = player.level().getServer();
        // The run's own dimension is looked up, since the player may have moved elsewhere; when it
        // is not available, cleanup and effects are skipped.
        ServerLevel level = server.getLevel(g.dimension);
        if (level != null) {
            if (g.cabinet) {
                ArcadeNetworking.withCabinet(level, g.pos, e -> e.setBusy(false, null));
            } else if (level.isLoaded(g.pos) && level.getBlockEntity(g.pos) instanceof StackerMachineBlockEntity be) {
                be.finish(major ? StackerMachineBlockEntity.OUTCOME_MAJOR : minor ? StackerMachineBlockEntity.OUTCOME_MINOR : StackerMachineBlockEntity.OUTCOME_LOST);
            }
            // Effects are centred on the block column, 1.6 blocks above the stored position.
            double x = g.pos.getX() + 0.5, y = g.pos.getY() + 1.6, z = g.pos.getZ() + 0.5;
            if (major) {
                level.sendParticles(ParticleTypes.FIREWORK, x, y + 0.6, z, 60, 0.30, 0.40, 0.30, 0.15);
                level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, x, y, z, 50, 0.40, 0.60, 0.40, 0.35);
                level.playSound(null, g.pos, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, SoundSource.BLOCKS, 1.2f, 1.0f);
                level.playSound(null, g.pos, SoundEvents.FIREWORK_ROCKET_TWINKLE, SoundSource.BLOCKS, 1.0f, 1.0f);
                server.getPlayerList().broadcastSystemMessage(
                        Component.translatable("minigamesarcade.stacker.major_broadcast",
                                Component.literal(player.getPlainTextName()).withStyle(ChatFormatting.AQUA))
                                .withStyle(ChatFormatting.GOLD), false);
            } else if (minor) {
                level.sendParticles(ParticleTypes.HAPPY_VILLAGER, x, y, z, 16, 0.40, 0.40, 0.40, 0.0);
                level.playSound(null, g.pos, SoundEvents.PLAYER_LEVELUP, SoundSource.BLOCKS, 0.7f, 1.3f);
            } else if (outcome == END_LOST) {
                level.playSound(null, g.pos, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(),
                        SoundSource.BLOCKS, 0.6f, 0.7f);
            }
        }
        // Skipped on disconnect (online=false) and for clients that cannot receive End.
        if (online && ServerPlayNetworking.canSend(player, EndPayload.TYPE)) {
            ServerPlayNetworking.send(player, new EndPayload(g.token, outcome, rows, score, rank,
                    tickets, prize, jackpot, g.perfects));
        }
    }

    /**
     * Mutable per-run state, touched only from server-thread tasks. lefts and widths store the
     * kept segment of each of the 15 rows.
     */
    private static final class Game {
        final long token;
        final ResourceKey<Level> dimension;
        final BlockPos pos;
        final boolean cabinet;
        final boolean golden;
        final boolean free;
        final long seed;
        final long createdMs;
        final int[] lefts = new int[15];
        final int[] widths = new int[15];
        int state = WAIT_READY;
        /**
         * Index of the row currently moving, which also equals the number of rows placed so far.
         */
        int row;
        int width = 3;
        /**
         * Wall-clock millis at which the current row starts moving; it is set ahead by the start
         * delay, so it can be in the future.
         */
        long rowStartMs;
        long startMs;
        /**
         * Set when the run enters DECISION and used only for the 60 s decision timeout.
         */
        long decisionSinceMs;
        int perfects;
        int bonusPerfects;
        boolean allPerfect = true;

        Game(long token, ResourceKey<Level> dimension, BlockPos pos, boolean cabinet,
             boolean golden, boolean free, long seed, long now) {
            this.token = token;
            this.dimension = dimension;
            this.pos = pos;
            this.cabinet = cabinet;
            this.golden = golden;
            this.free = free;
            this.seed = seed;
            this.createdMs = now;
        }
    }

    /**
     * Server-to-client request to open the stacker screen for a machine position.
     */
    public record OpenPayload(BlockPos pos) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<OpenPayload> TYPE =
                new CustomPacketPayload.Type<>(id("stacker_open"));
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenPayload> CODEC =
                StreamCodec.composite(BlockPos.STREAM_CODEC, OpenPayload::pos, OpenPayload::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record StartPayload(BlockPos pos) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<StartPayload> TYPE =
                new CustomPacketPayload.Type<>(id("stacker_start"));
        public static final StreamCodec<RegistryFriendlyByteBuf, StartPayload> CODEC =
                StreamCodec.composite(BlockPos.STREAM_CODEC, StartPayload::pos, StartPayload::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Error statuses carry token 0 and seed 0; the client needs the seed to simulate the same
     * movement StackerRules computes on the server.
     */
    public record BeginPayload(BlockPos pos, int status, long token, long seed, int pot) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<BeginPayload> TYPE =
                new CustomPacketPayload.Type<>(id("stacker_begin"));
        public static final StreamCodec<RegistryFriendlyByteBuf, BeginPayload> CODEC =
                StreamCodec.composite(BlockPos.STREAM_CODEC, BeginPayload::pos,
                        ByteBufCodecs.VAR_INT, BeginPayload::status,
                        ByteBufCodecs.LONG, BeginPayload::token,
                        ByteBufCodecs.LONG, BeginPayload::seed,
                        ByteBufCodecs.VAR_INT, BeginPayload::pot,
                        BeginPayload::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record ReadyPayload(long token) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ReadyPayload> TYPE =
                new CustomPacketPayload.Type<>(id("stacker_ready"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ReadyPayload> CODEC =
                StreamCodec.composite(ByteBufCodecs.LONG, ReadyPayload::token, ReadyPayload::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * t is the client's millis since the row started and left is where it saw the row stop; both
     * are checked against the server's own values.
     */
    public record StopPayload(long token, int row, int t, int left) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<StopPayload> TYPE =
                new CustomPacketPayload.Type<>(id("stacker_stop"));
        public static final StreamCodec<RegistryFriendlyByteBuf, StopPayload> CODEC =
                StreamCodec.composite(ByteBufCodecs.LONG, StopPayload::token,
                        ByteBufCodecs.VAR_INT, StopPayload::row,
                        ByteBufCodecs.VAR_INT, StopPayload::t,
                        ByteBufCodecs.VAR_INT, StopPayload::left,
                        StopPayload::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record ResultPayload(long token, int row, int left, int keptLeft, int keptWidth,
                                int status, boolean perfect)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ResultPayload> TYPE =
                new CustomPacketPayload.Type<>(id("stacker_result"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ResultPayload> CODEC =
                StreamCodec.of((buf, p) -> {
                    buf.writeLong(p.token());
                    buf.writeVarInt(p.row());
                    buf.writeVarInt(p.left());
                    buf.writeVarInt(p.keptLeft());
                    buf.writeVarInt(p.keptWidth());
                    buf.writeVarInt(p.status());
                    buf.writeBoolean(p.perfect());
                }, buf -> new ResultPayload(buf.readLong(), buf.readVarInt(), buf.readVarInt(),
                        buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readBoolean()));
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record DecisionPayload(long token, int choice) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<DecisionPayload> TYPE =
                new CustomPacketPayload.Type<>(id("stacker_decision"));
        public static final StreamCodec<RegistryFriendlyByteBuf, DecisionPayload> CODEC =
                StreamCodec.composite(ByteBufCodecs.LONG, DecisionPayload::token,
                        ByteBufCodecs.VAR_INT, DecisionPayload::choice, DecisionPayload::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record ForfeitPayload(long token) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ForfeitPayload> TYPE =
                new CustomPacketPayload.Type<>(id("stacker_forfeit"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ForfeitPayload> CODEC =
                StreamCodec.composite(ByteBufCodecs.LONG, ForfeitPayload::token, ForfeitPayload::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record EndPayload(long token, int outcome, int rows, int score, int rank,
                             int tickets, ItemStack prize, int jackpot, int perfects)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<EndPayload> TYPE =
                new CustomPacketPayload.Type<>(id("stacker_end"));
        // Rank is written offset by one.
        public static final StreamCodec<RegistryFriendlyByteBuf, EndPayload> CODEC =
                StreamCodec.of((buf, p) -> {
                    // Write and read order must match field for field. The prize uses the optional
                    // codec so that an empty stack can be sent.
                    buf.writeLong(p.token());
                    buf.writeVarInt(p.outcome());
                    buf.writeVarInt(p.rows());
                    buf.writeVarInt(p.score());
                    // Example: a rank of -1 is written as 0 and decoded back to -1.
                    buf.writeVarInt(p.rank() + 1);
                    buf.writeVarInt(p.tickets());
                    ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, p.prize());
                    buf.writeVarInt(p.jackpot());
                    buf.writeVarInt(p.perfects());
                }, buf -> new EndPayload(buf.readLong(), buf.readVarInt(), buf.readVarInt(),
                        buf.readVarInt(), buf.readVarInt() - 1, buf.readVarInt(),
                        ItemStack.OPTIONAL_STREAM_CODEC.decode(buf),
                        buf.readVarInt(), buf.readVarInt()));
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Places every stacker payload id under the minigamesarcade namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("minigamesarcade", path);
    }
}
