package com.example.arcade;

import com.example.MiniGamesArcade;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.fabricmc.fabric.api.resource.v1.reloader.SimpleReloadListener;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

/**
 * Custom prizes on top of the built-in shelf. Two sources feed it:
 *
 * <ul>
 *   <li><b>Datapacks.</b> Any {@code data/<namespace>/arcade_prizes/*.json} file. A file is one
 *       prize or a {@code "prizes"} array; every field but {@code item} is optional, so the smallest
 *       prize is {@code {"item": "minecraft:iron_sword", "price": 2000}}. Datapack prizes reload
 *       with the server's data.</li>
 *   <li><b>In-game.</b> Entries added through {@link #addAdmin}. These live in level save data, so
 *       they survive restarts.</li>
 * </ul>
 *
 * <p>Layers of one file are read in resource-stack order; a layer with {@code "replace": true}
 * drops the earlier layers' prizes. On the shelf, custom prizes are ordered by weight, highest
 * first. Limited stock is tracked per prize id in the save data.</p>
 */
public final class CustomPrizes {
    private CustomPrizes() {}

    public static final String DIR = "arcade_prizes";

    /** Prices are clamped to this. */
    public static final int MAX_PRICE = 1_000_000;
    /** Cap on datapack prizes; the rest are ignored. */
    public static final int MAX_ENTRIES = 512;
    /** Default category for prizes that do not name one. */
    public static final String DEFAULT_CATEGORY = "custom";

    /**
     * A stock of -1 means unlimited. admin marks entries added in-game, as opposed to datapack
     * entries.
     */
    public record Entry(String id, ItemStack stack, int price, String category, int weight, int stock, boolean admin) {
        /**
         * Field order here is the wire order and must match the constructor. id is capped at 128
         * chars and category at 32; cleanCategory keeps categories to 24.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Entry> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(128), Entry::id,
                ItemStack.STREAM_CODEC, Entry::stack,
                ByteBufCodecs.VAR_INT, Entry::price,
                ByteBufCodecs.stringUtf8(32), Entry::category,
                ByteBufCodecs.VAR_INT, Entry::weight,
                ByteBufCodecs.VAR_INT, Entry::stock,
                ByteBufCodecs.BOOL, Entry::admin,
                Entry::new);

        /**
         * admin is not stored; every decoded entry comes back as admin, since only in-game entries
         * are saved. A missing weight reads as 0 and a missing stock as unlimited.
         */
        static final Codec<Entry> SAVE_CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("id").forGetter(Entry::id),
                ItemStack.CODEC.fieldOf("stack").forGetter(Entry::stack),
                Codec.INT.fieldOf("price").forGetter(Entry::price),
                Codec.STRING.optionalFieldOf("category", DEFAULT_CATEGORY).forGetter(Entry::category),
                Codec.INT.optionalFieldOf("weight", 0).forGetter(Entry::weight),
                Codec.INT.optionalFieldOf("stock", -1).forGetter(Entry::stock)
        ).apply(i, (id, stack, price, category, weight, stock) -> new Entry(id, stack, price, category, weight, stock, true)));

        Entry withStock(int left) {
            return new Entry(id, stack, price, category, weight, left, admin);
        }
    }

    /** Datapack prizes, in file order. Server-side, swapped on reload. */
    private static List<Entry> datapack = List.of();
    /** Whether any loaded datapack asked to hide the built-in shelf. */
    private static boolean replaceBuiltin;

    /** The merged shelf, rebuilt lazily and dropped on reload or on any in-game edit. Server-side. */
    private static @Nullable List<ArcadeEconomy.Prize> serverShelf;

    /** Client-side: entries and flags as computed by the server, and the rebuilt shelf. */
    private static List<Entry> clientEntries = List.of();
    private static boolean clientReplace;
    private static boolean clientAdmin;
    private static @Nullable List<ArcadeEconomy.Prize> clientShelf;

    /** Registers the datapack reload listener. */
    public static void register() {
        ResourceLoader.get(PackType.SERVER_DATA).registerReloadListener(
                Identifier.fromNamespaceAndPath("minigamesarcade", DIR), new Loader());
    }

    /** The shelf a server runs on: built-in (unless a datapack hides it) plus everything the datapacks and ops added. */
    public static List<ArcadeEconomy.Prize> serverShelf(MinecraftServer server) {
        if (serverShelf == null) {
            List<Entry> all = new ArrayList<>(datapack);
            SaveData data = SaveData.get(server);
            all.addAll(data.entries);
            // Fold this world's sales into limited stock (unlimited entries pass through untouched).
            List<Entry> withStock = new ArrayList<>(all.size());
            for (Entry e : all) {
                // Remaining stock is never negative: with stock 5 and 7 sold, 0 are left.
                withStock.add(e.stock() < 0 ? e : e.withStock(Math.max(0, e.stock() - data.sold(e.id()))));
            }
            // The cache stays until a sale, an edit or a reload clears it, so every change to the
            // underlying data must call invalidateServer.
            serverShelf = build(replaceBuiltin, withStock);
        }
        return serverShelf;
    }

    /** What a joining client needs: every custom entry (datapack then in-game) with remaining stock, plus {@link #replacesBuiltin()}. */
    public static List<Entry> syncEntries(MinecraftServer server) {
        List<Entry> out = new ArrayList<>();
        SaveData data = SaveData.get(server);
        for (Entry e : datapack) {
            out.add(e.stock() < 0 ? e : e.withStock(Math.max(0, e.stock() - data.sold(e.id()))));
        }
        for (Entry e : data.entries) {
            out.add(e.stock() < 0 ? e : e.withStock(Math.max(0, e.stock() - data.sold(e.id()))));
        }
        return out;
    }

    public static boolean replacesBuiltin() {
        return replaceBuiltin;
    }

    /** Look up a prize on the server shelf by id. */
    public static ArcadeEconomy.@Nullable Prize find(MinecraftServer server, String id) {
        for (ArcadeEconomy.Prize p : serverShelf(server)) {
            if (p.id().equals(id)) {
                return p;
            }
        }
        return null;
    }

    // --- Client side ---------------------------------------------------------------------------

    /** The shelf this client renders. Built from the last sync. */
    public static List<ArcadeEconomy.Prize> clientShelf() {
        if (clientShelf == null) {
            clientShelf = build(clientReplace, clientEntries);
        }
        return clientShelf;
    }

    /** The raw custom entries from the last sync. */
    public static List<Entry> clientEntries() {
        return clientEntries;
    }

    /** Whether the connected server lets this client edit the shelf. */
    public static boolean clientAdmin() {
        return clientAdmin;
    }

    public static void applySync(boolean replace, boolean admin, List<Entry> entries) {
        clientReplace = replace;
        clientAdmin = admin;
        // The list is copied, so later changes to the caller's list do not reach the client shelf.
        // Clearing the cache below makes the next clientShelf() call rebuild it.
        clientEntries = List.copyOf(entries);
        clientShelf = null;
    }

    /** Back to the built-in shelf, nothing extra. */
    public static void resetClient() {
        applySync(false, false, List.of());
    }

    // --- Shelf building ------------------------------------------------------------------------

    private static List<ArcadeEconomy.Prize> build(boolean hideBuiltin, List<Entry> entries) {
        // When hidden, the built-in prizes are left out entirely, not just moved after the custom
        // ones.
        List<ArcadeEconomy.Prize> list = new ArrayList<>(hideBuiltin ? List.<ArcadeEconomy.Prize>of() : ArcadeEconomy.prizes());
        // Highest weight first; the sort is stable, so equal weights keep their order.
        List<Entry> sorted = new ArrayList<>(entries);
        sorted.sort(Comparator.comparingInt(e -> -e.weight()));
        for (Entry e : sorted) {
            // Each entry gets its own copy of the stack, and the supplier hands out a new copy on
            // every call, so whatever a buyer does to the stack leaves the shelf unchanged.
            ItemStack stack = e.stack().copy();
            list.add(new ArcadeEconomy.Prize(e.id(), e.price(), () -> List.of(stack.copy()), e.category(), e.stock(), true));
        }
        return List.copyOf(list);
    }

    // --- In-game editing ------------------------------------------------------------------------

    /** Forget the server shelf so the next lookup rebuilds it (after any in-game edit or reload). */
    public static void invalidateServer() {
        serverShelf = null;
    }

    /** Add an in-game prize: a copy of the given stack. Returns the entry so the caller can report it. */
    public static Entry addAdmin(MinecraftServer server, ItemStack stack, int price, String category, int stock) {
        SaveData data = SaveData.get(server);
        // The counter is kept in save data and only goes up, so removing an entry never frees its
        // id for reuse.
        String id = "op:" + data.nextId++;
        // In-game entries start at weight 0. Any stock below -1 is folded to -1, which means
        // unlimited.
        Entry e = new Entry(id, stack.copy(), clampPrice(price), cleanCategory(category), 0, Math.max(-1, stock), true);
        data.entries.add(e);
        data.setDirty();
        invalidateServer();
        return e;
    }

    /** Take an in-game entry off the shelf. Datapack entries are not touched. */
    public static boolean removeAdmin(MinecraftServer server, String id) {
        SaveData data = SaveData.get(server);
        boolean removed = data.entries.removeIf(e -> e.id().equals(id));
        if (removed) {
            // Its sales count goes too, so no leftover count stays behind for this id.
            data.soldCounts.remove(id);
            data.setDirty();
            invalidateServer();
        }
        return removed;
    }

    /** Reopen a limited prize's stock - zero its sales, so a sold-out item is buyable again. */
    public static boolean restock(MinecraftServer server, String id) {
        SaveData data = SaveData.get(server);
        // This returns false when nothing has been sold yet, including for unlimited prizes.
        boolean changed = data.soldCounts.remove(id) != null;
        if (changed) {
            data.setDirty();
            invalidateServer();
        }
        return changed;
    }

    /** How many in-game entries this world holds. */
    public static int adminCount(MinecraftServer server) {
        return SaveData.get(server).entries.size();
    }

    /** Record one sale of a prize so its stock counts down (and persists). */
    public static void sold(MinecraftServer server, String id) {
        SaveData data = SaveData.get(server);
        // Sales are counted for unlimited prizes too; they just never reduce anything.
        data.soldCounts.merge(id, 1, Integer::sum);
        data.setDirty();
        invalidateServer();
    }

    /** Clamp a price into 0..{@link #MAX_PRICE}. */
    public static int clampPrice(int price) {
        return Math.max(0, Math.min(MAX_PRICE, price));
    }

    /** Normalise a category name: lowercase, [a-z0-9_ -] only, at most 24 chars, blank means the default category. */
    public static String cleanCategory(String category) {
        // Null counts as blank. After trimming and lowercasing, any character outside a-z, 0-9,
        // underscore, space and hyphen is dropped.
        String c = (category == null ? "" : category).trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_ -]", "");
        if (c.length() > 24) {
            c = c.substring(0, 24);
        }
        return c.isEmpty() ? DEFAULT_CATEGORY : c;
    }

    // --- Persistence -----------------------------------------------------------------------------

    /** Level save data for the shelf: the ops' entries plus how much of each prize has sold. */
    public static final class SaveData extends SavedData {
        static final Codec<SaveData> CODEC = RecordCodecBuilder.create(i -> i.group(
                Entry.SAVE_CODEC.listOf().optionalFieldOf("entries", List.of()).forGetter(d -> d.entries),
                Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("sold", Map.of()).forGetter(d -> d.soldCounts),
                Codec.INT.optionalFieldOf("next_id", 0).forGetter(d -> d.nextId)
        ).apply(i, (entries, sold, nextId) -> new SaveData(entries, sold, nextId)));

        static final SavedDataType<SaveData> TYPE = new SavedDataType<>(
                Identifier.fromNamespaceAndPath("minigamesarcade", "arcade_custom_prizes"),
                SaveData::new,
                CODEC,
                DataFixTypes.SAVED_DATA_SCOREBOARD);

        final List<Entry> entries = new ArrayList<>();
        final Map<String, Integer> soldCounts = new HashMap<>();
        int nextId;

        public SaveData() {}

        SaveData(List<Entry> entries, Map<String, Integer> sold, int nextId) {
            this.entries.addAll(entries);
            this.soldCounts.putAll(sold);
            this.nextId = nextId;
        }

        static SaveData get(MinecraftServer server) {
            // On first use this creates empty data: no entries, no sales, and ids starting at
            // op:0.
            return server.getDataStorage().computeIfAbsent(TYPE);
        }

        int sold(String id) {
            return soldCounts.getOrDefault(id, 0);
        }
    }

    // --- Datapack loading --------------------------------------------------------------------------

    private record Loaded(boolean replaceBuiltin, List<Entry> entries) {}

    private static final class Loader extends SimpleReloadListener<Map<Identifier, List<JsonObject>>> {
        private static final FileToIdConverter FILES = FileToIdConverter.json(DIR);

        @Override
        protected Map<Identifier, List<JsonObject>> prepare(PreparableReloadListener.SharedState state) {
            // A linked map keeps the sorted order below. That order decides datapack entry order
            // and which prizes fall past MAX_ENTRIES.
            Map<Identifier, List<JsonObject>> out = new LinkedHashMap<>();
            var stacks = FILES.listMatchingResourceStacks(state.resourceManager());
            List<Identifier> ids = new ArrayList<>(stacks.keySet());
            ids.sort(Comparator.comparing(Identifier::toString));
            for (Identifier file : ids) {
                List<JsonObject> layers = new ArrayList<>();
                for (Resource resource : stacks.get(file)) {
                    try (Reader reader = resource.openAsReader()) {
                        JsonElement json = JsonParser.parseReader(reader);
                        // A layer whose JSON is not an object is skipped without a warning.
                        if (json.isJsonObject()) {
                            layers.add(json.getAsJsonObject());
                        }
                    } catch (Exception e) {
                        // A layer that fails to read is dropped on its own; the file's other
                        // layers still load.
                        MiniGamesArcade.LOGGER.warn("Arcade prizes: couldn't read {} from {}: {}", file, resource.sourcePackId(), e.toString());
                    }
                }
                // The key is the id without folder or extension, and it becomes part of each "dp:"
                // prize id.
                out.put(FILES.fileToId(file), layers);
            }
            return out;
        }

        @Override
        protected void apply(Map<Identifier, List<JsonObject>> files, PreparableReloadListener.SharedState state) {
            var registries = state.get(ResourceLoader.REGISTRY_LOOKUP_KEY);
            Loaded loaded = parse(files, registries);
            datapack = loaded.entries();
            replaceBuiltin = loaded.replaceBuiltin();
            invalidateServer();
            // A reload with no prize files stays quiet.
            if (!files.isEmpty()) {
                MiniGamesArcade.LOGGER.info("Arcade prizes: {} datapack prize(s) from {} file(s){}",
                        datapack.size(), files.size(), replaceBuiltin ? " (built-in shelf hidden)" : "");
            }
        }
    }

    /** Read the loaded files into datapack entries, capped at {@link #MAX_ENTRIES}. */
    private static Loaded parse(Map<Identifier, List<JsonObject>> files, HolderLookup.Provider registries) {
        RegistryOps<JsonElement> jsonOps = registries.createSerializationContext(JsonOps.INSTANCE);
        boolean hide = false;
        List<Entry> all = new ArrayList<>();
        for (var file : files.entrySet()) {
            List<Entry> fileEntries = new ArrayList<>();
            // index runs across every layer of a file and counts skipped prizes too, so ids follow
            // position. Example: a layer with 3 prizes followed by a replacing layer with 2 gives
            // ids #3 and #4.
            int index = 0;
            for (JsonObject layer : file.getValue()) {
                // replace clears only this file's earlier layers, not other files.
                if (bool(layer, "replace")) {
                    fileEntries.clear();
                }
                // Once any layer sets this, the built-in shelf stays hidden for the whole reload.
                if (bool(layer, "replace_builtin")) {
                    hide = true;
                }
                List<JsonObject> prizes = new ArrayList<>();
                // A "prizes" array takes precedence over a top-level "item". Array elements that
                // are not objects are dropped.
                if (layer.has("prizes") && layer.get("prizes").isJsonArray()) {
                    for (JsonElement el : layer.getAsJsonArray("prizes")) {
                        if (el.isJsonObject()) {
                            prizes.add(el.getAsJsonObject());
                        }
                    }
                } else if (layer.has("item")) {
                    prizes.add(layer);
                }
                for (JsonObject p : prizes) {
                    String where = file.getKey() + "#" + index;
                    String id = "dp:" + file.getKey() + "#" + index;
                    index++;
                    try {
                        // Build the ItemStack codec's input object by hand: id + count + components.
                        JsonObject stackJson = new JsonObject();
                        // A missing "item" throws here, and the catch below logs it as a skipped
                        // prize.
                        stackJson.addProperty("id", p.get("item").getAsString());
                        stackJson.addProperty("count", p.has("count") ? p.get("count").getAsInt() : 1);
                        // `components` (or `nbt`) may be a JSON object, passed straight through, or an
                        // SNBT string, which is parsed and converted to JSON.
                        JsonElement comps = p.has("components") ? p.get("components") : p.get("nbt");
                        if (comps != null) {
                            if (comps.isJsonPrimitive()) {
                                CompoundTag tag = TagParser.parseCompoundFully(comps.getAsString());
                                comps = new Dynamic<>(NbtOps.INSTANCE, tag)
                                        .convert(JsonOps.INSTANCE).getValue();
                            }
                            stackJson.add("components", comps);
                        }
                        DataResult<ItemStack> result = ItemStack.CODEC.parse(jsonOps, stackJson);
                        Optional<ItemStack> stack = result.result();
                        // A failed parse and an empty stack, such as a zero count, are both
                        // skipped.
                        if (stack.isEmpty() || stack.get().isEmpty()) {
                            MiniGamesArcade.LOGGER.warn("Arcade prizes: skipped {} ({})", where, result.error().map(Object::toString).orElse("empty item"));
                            continue;
                        }
                        int price = clampPrice(p.has("price") ? p.get("price").getAsInt() : 100);
                        String category = cleanCategory(p.has("category") ? p.get("category").getAsString() : DEFAULT_CATEGORY);
                        int weight = p.has("weight") ? p.get("weight").getAsInt() : 0;
                        // Any stock below -1 is folded to -1, which means unlimited.
                        int stock = p.has("stock") ? Math.max(-1, p.get("stock").getAsInt()) : -1;
                        fileEntries.add(new Entry(id, stack.get(), price, category, weight, stock, false));
                    } catch (Exception e) {
                        MiniGamesArcade.LOGGER.warn("Arcade prizes: skipped {}: {}", where, e.toString());
                    }
                }
            }
            all.addAll(fileEntries);
            // The cap is checked only after a whole file. The file that crosses it is cut to
            // MAX_ENTRIES entries, and no later files are read.
            if (all.size() >= MAX_ENTRIES) {
                MiniGamesArcade.LOGGER.warn("Arcade prizes: more than {} datapack prizes, the rest are ignored", MAX_ENTRIES);
                all = new ArrayList<>(all.subList(0, MAX_ENTRIES));
                break;
            }
        }
        return new Loaded(hide, List.copyOf(all));
    }

    private static boolean bool(JsonObject o, String key) {
        // A non-primitive value, such as an object or array, counts as false.
        return o.has(key) && o.get(key).isJsonPrimitive() && o.get(key).getAsBoolean();
    }
}
