/*
 * Runs the server side of the photo booth. A start request is checked, paid for and answered with
 * a random session token. Each shot the client then sends under that token is validated, framed
 * and printed as a filled map. Per-player state sits in two concurrent maps: SESSIONS for the open
 * session and LAST_START for the start cooldown. Every handler is posted to the server thread
 * before touching them. A session closes when its last shot prints, or through end on a cancel, a
 * rejected shot, a new start or an idle timeout; a disconnect simply drops it.
 */
package com.example.network;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeProgress;
import com.example.arcade.PhotoFrames;
import com.example.block.PhotoBoothBlock;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.RegistryFriendlyByteBuf;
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
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

/**
 * The photo booth. A start pays 1 token for a single shot or 3 for a strip of 4 and
 * answers a session token; the client then sends each 128×128 map-colour shot, which the
 * server sanitizes, frames ({@link PhotoFrames#apply} with seed token ^ shot, as the client's
 * thumbnail) and prints as a locked filled map. A strip prints one
 * {@link PhotoFrames#collage} of its shots.
 */
public final class PhotoNetworking {
    public static final int OK = 0, FREE = 1, NO_FUNDS = 2, BUSY = 3, INVALID = 4, COOLDOWN = 5;
    /** Shot answers: printed, too fast, rejected. */
    public static final int PRINTED = 0, RATE = 2, REJECTED = 4;
    /**
     * Exact byte count a shot must have, and the count copied into the map's colour array; the
     * shot codec also uses it as the longest array it will read.
     */
    private static final int PIXELS = PhotoFrames.SIZE * PhotoFrames.SIZE;
    /**
     * Eight-character numeric stamp with Locale.ROOT, so it fits the 16-character limit of
     * BeginPayload's date codec on any server locale.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("dd.MM.yy", Locale.ROOT);

    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * One open session per player UUID. Removal uses remove(key, value), so a stale Session object
     * can never remove a newer one.
     */
    private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> LAST_START = new ConcurrentHashMap<>();

    private static final class Session {
        final long token;
        final ResourceKey<Level> dimension;
        final BlockPos pos;
        /**
         * Both come from the strip flag: a strip expects 4 shots for 3 tokens, a single expects 1
         * shot for 1 token. cost is what end refunds.
         */
        final int style, shots, cost;
        final boolean free;
        final String date;
        final List<byte[]> prints = new ArrayList<>();
        /**
         * Index of the next expected shot, which is also the count accepted so far; 0 means
         * nothing printed yet, which is what allows a refund in end.
         */
        int next;
        /**
         * Time of the last accepted shot, or of the start before any shot; it feeds both the idle
         * timeout in tick and the rate limit in handleShot.
         */
        long lastMs;

        Session(long token, ResourceKey<Level> dimension, BlockPos pos, int style, boolean strip,
                boolean free, String date, long now) {
            this.token = token;
            this.dimension = dimension;
            this.pos = pos;
            this.style = style;
            this.shots = strip ? 4 : 1;
            this.cost = strip ? 3 : 1;
            this.free = free;
            this.date = date;
            this.lastMs = now;
        }
    }

    private PhotoNetworking() {}

    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(OpenPayload.TYPE, OpenPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(BeginPayload.TYPE, BeginPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(PrintedPayload.TYPE, PrintedPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(StartPayload.TYPE, StartPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ShotPayload.TYPE, ShotPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(CancelPayload.TYPE, CancelPayload.CODEC);
        // Network handlers run off the server thread, so each receiver only captures the player
        // and hands the work to server.execute, where SESSIONS and the world are touched.
        ServerPlayNetworking.registerGlobalReceiver(StartPayload.TYPE,
                (p, ctx) -> { final ServerPlayer pl = ctx.player(); ctx.server().execute(() -> handleStart(pl, p)); });
        // The arrival time is taken here, before queuing, so the 1500 ms rate check measures when
        // packets arrived rather than when the server ran the task.
        ServerPlayNetworking.registerGlobalReceiver(ShotPayload.TYPE,
                (p, ctx) -> { final long now = System.currentTimeMillis(); final ServerPlayer pl = ctx.player(); ctx.server().execute(() -> handleShot(pl, p, now)); });
        ServerPlayNetworking.registerGlobalReceiver(CancelPayload.TYPE, (p, ctx) -> {
            final ServerPlayer pl = ctx.player();
            ctx.server().execute(() -> {
                Session s = SESSIONS.get(pl.getUUID());
                // A cancel only ends the session it names; a stale or foreign token is ignored
                // without an answer.
                if (s != null && s.token == p.token()) end(pl, s);
            });
        });
        // Both entries are dropped directly instead of through end, so neither a refund nor a
        // partial print happens here.
        ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> {
            SESSIONS.remove(h.player.getUUID());
            LAST_START.remove(h.player.getUUID());
        });
        ServerTickEvents.END_SERVER_TICK.register(PhotoNetworking::tick);
    }

    /** Block use on the booth's lower half: opens PhotoBoothScreen. */
    public static void open(ServerPlayer player, BlockPos lowerPos) {
        player.level().playSound(null, lowerPos, SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.BLOCKS, 0.5f, 1.5f);
        ServerPlayNetworking.send(player, new OpenPayload(lowerPos.immutable()));
    }

    private static void handleStart(ServerPlayer player, StartPayload p) {
        ServerLevel level = player.level();
        BlockPos pos = p.pos().immutable();
        int status = OK;
        long now = System.currentTimeMillis();
        Long last = LAST_START.get(player.getUUID());
        // Booth block, reach and style index are all rechecked here; style must lie from 0 to
        // PhotoFrames.styles() minus one.
        if (!level.isLoaded(pos) || !(level.getBlockState(pos).getBlock() instanceof PhotoBoothBlock)
                || !ArcadeNetworking.inReach(player, pos) || p.style() < 0 || p.style() >= PhotoFrames.styles()) {
            status = INVALID;
        } else if (last != null && now - last < 1000L) {
            status = COOLDOWN;
        } else {
            // Only another player's session at the same position and dimension counts as busy; the
            // player's own old session is ended below instead.
            for (var e : SESSIONS.entrySet()) {
                if (!e.getKey().equals(player.getUUID()) && e.getValue().pos.equals(pos)
                        && e.getValue().dimension.equals(level.dimension())) status = BUSY;
            }
        }
        boolean free = player.hasInfiniteMaterials();
        if (status == OK) {
            Session old = SESSIONS.get(player.getUUID());
            // The old session is ended before paying, which refunds it or prints its partial
            // strip; this happens even if the payment below then fails.
            if (old != null) end(player, old);
            if (!free && !ArcadeNetworking.payPlay(player, p.strip() ? 3 : 1)) status = NO_FUNDS;
        }
        if (status != OK) {
            // Failures carry token 0, which no session ever holds, because a drawn 0 is redrawn
            // below.
            ServerPlayNetworking.send(player, new BeginPayload(0L, status, 0, ""));
            return;
        }
        long token;
        do { token = RANDOM.nextLong(); } while (token == 0L);
        Session s = new Session(token, level.dimension(), pos, p.style(), p.strip(), free,
                LocalDate.now().format(STAMP), now);
        SESSIONS.put(player.getUUID(), s);
        // Only a successful start restarts the 1000 ms cooldown.
        LAST_START.put(player.getUUID(), now);
        level.playSound(null, pos, SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, 0.5f, 1.4f);
        ServerPlayNetworking.send(player, new BeginPayload(token, free ? FREE : OK, s.shots, s.date));
    }

    private static void handleShot(ServerPlayer player, ShotPayload p, long now) {
        Session s = SESSIONS.get(player.getUUID());
        // A wrong or missing session is answered REJECTED without ending anything, since the token
        // may belong to an older session than the player's current one.
        if (s == null || s.token != p.token()) {
            ServerPlayNetworking.send(player, new PrintedPayload(p.token(), REJECTED));
            return;
        }
        int status = PRINTED;
        // Shots must come in order 0, 1, 2, 3, be exactly PIXELS bytes, and arrive from the
        // session's dimension while in reach of the booth.
        if (p.shot() != s.next || p.px().length != PIXELS || !player.level().dimension().equals(s.dimension)
                || !ArcadeNetworking.inReach(player, s.pos)) {
            status = REJECTED;
        } else if (s.next > 0 && now - s.lastMs < 1500L) {
            status = RATE; // the client counts down 3 s between shots
        }
        if (status != PRINTED) {
            // Any failed check closes the session through end: with no shot taken the tokens come
            // back, and with some strip shots taken their collage prints.
            end(player, s);
            ServerPlayNetworking.send(player, new PrintedPayload(p.token(), status));
            return;
        }
        // Working copy, so sanitizing and framing never write into the payload's own array.
        byte[] px = p.px().clone();
        PhotoFrames.sanitize(px);
        // The seed is the token XOR the shot index, matching the client's thumbnail: shot 0 uses
        // the token itself, and shot 2 flips its bit of value 2.
        PhotoFrames.apply(px, s.style, s.date, s.token ^ p.shot());
        s.next++;
        s.lastMs = now;
        player.awardStat(ArcadeProgress.PHOTOS_TAKEN);
        if (s.shots == 1) {
            print(player, px);
        } else {
            s.prints.add(px);
            if (s.next == s.shots) print(player, PhotoFrames.collage(s.prints, s.date));
        }
        // A finished session is removed directly rather than through end, which would print the
        // strip's collage a second time.
        if (s.next == s.shots) SESSIONS.remove(player.getUUID(), s);
        ServerPlayNetworking.send(player, new PrintedPayload(p.token(), PRINTED));
    }

    /** Ends a session early: tokens back when no shot was taken, a strip prints what it has. */
    private static void end(ServerPlayer player, Session s) {
        // Only the session still registered passes, so a session ended twice (say by a cancel and
        // then a timeout) refunds or prints once.
        if (!SESSIONS.remove(player.getUUID(), s)) return;
        // A refund goes out only when nothing printed and the player paid. A strip cut off after 2
        // shots instead prints a collage of those 2 and refunds nothing.
        if (s.next == 0 && !s.free) {
            ArcadeNetworking.giveItems(player, ArcadeEconomy.playItem(), s.cost);
        } else if (!s.prints.isEmpty()) {
            print(player, PhotoFrames.collage(s.prints, s.date));
        }
    }

    /** Sessions with no shot for a minute are ended. */
    private static void tick(MinecraftServer server) {
        if (server.getTickCount() % 20 != 0 || SESSIONS.isEmpty()) return;
        long now = System.currentTimeMillis();
        // Iterates over a copy because end and remove change SESSIONS during the loop.
        for (var e : new ArrayList<>(SESSIONS.entrySet())) {
            ServerPlayer player = server.getPlayerList().getPlayer(e.getKey());
            // A session whose player is no longer online is dropped without refund or print.
            if (player == null) SESSIONS.remove(e.getKey());
            else if (now - e.getValue().lastMs > 60_000L) end(player, e.getValue());
        }
    }

    /** Gives the picture as a locked filled map, so the world never paints over it. */
    private static void print(ServerPlayer player, byte[] px) {
        ServerLevel level = player.level();
        MapItemSavedData data = MapItemSavedData.createForClient((byte) 0, true, level.dimension());
        System.arraycopy(px, 0, data.colors, 0, PIXELS);
        // Marked dirty so the new map data is saved with the level.
        data.setDirty();
        // A fresh map id for every print, so each photo is its own map.
        MapId id = level.getFreeMapId();
        level.setMapData(id, data);
        ItemStack map = new ItemStack(Items.FILLED_MAP);
        map.set(DataComponents.MAP_ID, id);
        ArcadeNetworking.giveStack(player, map);
        ArcadeProgress.onPhotoTaken(player);
        level.playSound(null, player.blockPosition(), SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT,
                SoundSource.BLOCKS, 0.8f, 1.0f);
    }

    /** Opens PhotoBoothScreen. */
    public record OpenPayload(BlockPos pos) implements CustomPacketPayload {
        public static final Type<OpenPayload> TYPE = new Type<>(id("photo_open"));
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenPayload> CODEC =
                StreamCodec.composite(BlockPos.STREAM_CODEC, OpenPayload::pos, OpenPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** C2S: start a session in a frame style, a single shot or a strip of 4. */
    public record StartPayload(BlockPos pos, int style, boolean strip) implements CustomPacketPayload {
        public static final Type<StartPayload> TYPE = new Type<>(id("photo_start"));
        public static final StreamCodec<RegistryFriendlyByteBuf, StartPayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, StartPayload::pos, ByteBufCodecs.VAR_INT, StartPayload::style,
                ByteBufCodecs.BOOL, StartPayload::strip, StartPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Answer to a start: the session token, the status, the shots to take and the date stamp. */
    public record BeginPayload(long token, int status, int shots, String date) implements CustomPacketPayload {
        public static final Type<BeginPayload> TYPE = new Type<>(id("photo_begin"));
        /**
         * The 16-character cap leaves room for the eight-character STAMP.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, BeginPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.LONG, BeginPayload::token, ByteBufCodecs.VAR_INT, BeginPayload::status,
                ByteBufCodecs.VAR_INT, BeginPayload::shots, ByteBufCodecs.stringUtf8(16), BeginPayload::date,
                BeginPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** C2S: one captured shot, 128×128 map-colour bytes. */
    public record ShotPayload(long token, int shot, byte[] px) implements CustomPacketPayload {
        public static final Type<ShotPayload> TYPE = new Type<>(id("photo_shot"));
        /**
         * readByteArray(PIXELS) rejects any longer array while decoding; shorter arrays still
         * decode and then fail the length check in handleShot.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ShotPayload> CODEC = StreamCodec.of((buf, p) -> {
            buf.writeLong(p.token);
            buf.writeVarInt(p.shot);
            buf.writeByteArray(p.px);
        }, buf -> new ShotPayload(buf.readLong(), buf.readVarInt(), buf.readByteArray(PIXELS)));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Answer to each shot: PRINTED, RATE or REJECTED. */
    public record PrintedPayload(long token, int status) implements CustomPacketPayload {
        public static final Type<PrintedPayload> TYPE = new Type<>(id("photo_printed"));
        public static final StreamCodec<RegistryFriendlyByteBuf, PrintedPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.LONG, PrintedPayload::token, ByteBufCodecs.VAR_INT, PrintedPayload::status,
                PrintedPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** C2S: the client gave up the session. */
    public record CancelPayload(long token) implements CustomPacketPayload {
        public static final Type<CancelPayload> TYPE = new Type<>(id("photo_cancel"));
        public static final StreamCodec<RegistryFriendlyByteBuf, CancelPayload> CODEC =
                StreamCodec.composite(ByteBufCodecs.LONG, CancelPayload::token, CancelPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("minigamesarcade", path);
    }
}
