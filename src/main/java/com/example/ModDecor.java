/*
 * Registers the arcade decor blocks, their block items and the gumball foods as a side effect of
 * class initialisation, since the static fields and the static block run in textual order the
 * first time the class is touched. Each block goes through block(), which registers the block and
 * a matching DecorBlockItem under one id and appends that item to TAB, while item() does the same
 * for plain items. TAB therefore ends up in registration order, and ModItems copies it into the
 * creative tab in that order. register() has an empty body, so calling it only forces this
 * initialisation to run.
 */
package com.example;

import com.example.block.decor.ArcadeStoolBlock;
import com.example.block.decor.DiscoBallBlock;
import com.example.block.decor.DiscoFloorBlock;
import com.example.block.decor.FacingDecorBlock;
import com.example.block.decor.GumballMachineBlock;
import com.example.block.decor.MarqueeLightsBlock;
import com.example.block.decor.NeonTubeBlock;
import com.example.block.decor.PrizeShelfBlock;
import com.example.block.decor.ShapedDecorBlock;
import com.example.block.decor.TicketPileBlock;
import com.example.block.decor.VelvetRopeBlock;
import com.example.item.DecorBlockItem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.decoration.painting.PaintingVariant;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.Consumables;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.Shapes;

/**
 * Arcade-themed decor: themed carpets, neon light tubes, a disco floor and ball, stool, bar table,
 * velvet ropes, ticket booth, gumball machine, marquee lights, wall panels and gumballs.
 *
 * <p>All decor blocks and items accumulate into {@link #TAB} so {@link ModItems} can append them
 * to the creative tab. Poster paintings are referenced by id through {@link #poster(String)}.
 */
public final class ModDecor {
    private ModDecor() {}

    /**
     * Must stay declared above the static block, because static initialisers run top to bottom and
     * block()/item() add to it from inside that block; its order is the order the decor appears in
     * the creative tab.
     */
    public static final List<Item> TAB = new ArrayList<>();

    public static final Block DISCO_FLOOR;
    public static final Block DISCO_BALL;
    public static final Block ARCADE_STOOL;
    public static final Block BAR_TABLE;
    public static final Block VELVET_ROPE_POST;
    public static final Block VELVET_ROPE;
    public static final Block TICKET_BOOTH_COUNTER;
    public static final Block TICKET_BOOTH_WINDOW;
    public static final Block GUMBALL_MACHINE;
    public static final Block MARQUEE_LIGHTS;
    public static final Block MARQUEE_BLOCK;
    public static final Block TICKET_PILE;
    public static final Block PRIZE_SHELF;
    public static final Block CHECKER_TILE;
    public static final Block CHECKER_TILE_SLAB;
    public static final Block CHECKER_TILE_STAIRS;

    /**
     * Indexes here line up with CARPET_BLOCKS, CARPETS and the carpetMap colours in the static
     * block, so all four must keep the same length and order.
     */
    public static final String[] CARPET_STYLES = {"cosmic", "confetti", "galaxy", "jazz"};
    public static final Block[] CARPET_BLOCKS = new Block[CARPET_STYLES.length];
    public static final Block[] CARPETS = new Block[CARPET_STYLES.length];

    public static final String[] TUBE_COLORS = {"white", "red", "orange", "yellow", "lime", "cyan", "blue", "purple", "pink"};
    public static final Block[] NEON_TUBES = new Block[TUBE_COLORS.length];

    public static final String[] PANEL_STYLES = {"grid", "chevron", "wave", "stripe"};
    public static final Block[] WALL_PANELS = new Block[PANEL_STYLES.length];

    public static final String[] GUMBALL_COLORS = {"red", "orange", "yellow", "green", "blue", "purple", "pink", "white"};
    public static final Item[] GUMBALLS = new Item[GUMBALL_COLORS.length];

    public static final String[] POSTERS = {"claw_machine", "skee_ball", "hoop_shot", "dance_dash", "air_hockey",
            "pinball", "plinko", "block_stacker", "prize_wheel", "flappy_phantom"};

    /** Painting id for a poster game. */
    public static ResourceKey<PaintingVariant> poster(String game) {
        // Yields the painting key "minigamesarcade:poster_<game>", e.g. "pinball" gives
        // poster_pinball; nothing here checks that such a variant exists, which is why ModItems
        // looks each one up with ifPresent.
        return ResourceKey.create(Registries.PAINTING_VARIANT, Identifier.fromNamespaceAndPath("minigamesarcade", "poster_" + game));
    }

    /**
     * Shared property builder: the key is set before the block is constructed, hardness is the
     * given strength and blast resistance is at least 3.0, e.g. 0.3 gives hardness 0.3 with
     * resistance 3.0, while 1.5 gives 1.5 with 3.0.
     */
    private static BlockBehaviour.Properties props(ResourceKey<Block> key, MapColor color, float strength, SoundType sound) {
        return BlockBehaviour.Properties.of().setId(key).mapColor(color).strength(strength, Math.max(strength, 3.0F)).sound(sound);
    }

    /**
     * The factory receives the block key so props() can stamp the id on the properties before
     * construction; the item reuses the same Identifier, and useBlockDescriptionPrefix makes its
     * name come from the block's translation key.
     */
    private static Block block(String name, String family, Function<ResourceKey<Block>, Block> factory) {
        Identifier id = Identifier.fromNamespaceAndPath("minigamesarcade", name);
        ResourceKey<Block> blockKey = ResourceKey.create(Registries.BLOCK, id);
        Block registered = Registry.register(BuiltInRegistries.BLOCK, blockKey, factory.apply(blockKey));
        ResourceKey<Item> itemKey = ResourceKey.create(Registries.ITEM, id);
        Item item = Registry.register(BuiltInRegistries.ITEM, itemKey,
                new DecorBlockItem(registered, new Item.Properties().setId(itemKey).useBlockDescriptionPrefix(), family));
        TAB.add(item);
        return registered;
    }

    /**
     * Counterpart of block() for items with no block; the key is set on the caller's properties
     * before the Item is built.
     */
    private static Item item(String name, Item.Properties properties) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("minigamesarcade", name));
        Item item = Registry.register(BuiltInRegistries.ITEM, key, new Item(properties.setId(key)));
        TAB.add(item);
        return item;
    }

    static {
        // --- Themed arcade carpets (full blocks and carpets) ---
        MapColor[] carpetMap = {MapColor.COLOR_BLACK, MapColor.COLOR_BLACK, MapColor.COLOR_BLUE, MapColor.SNOW};
        // The colour is copied into mc because the lambda can only capture an effectively final
        // local and i is not; a style without a matching carpetMap entry throws
        // ArrayIndexOutOfBoundsException here.
        for (int i = 0; i < CARPET_STYLES.length; i++) {
            MapColor mc = carpetMap[i];
            CARPET_BLOCKS[i] = block("arcade_carpet_block_" + CARPET_STYLES[i], "arcade_carpet_block",
                    key -> new Block(props(key, mc, 0.8F, SoundType.WOOL).ignitedByLava()));
        }
        // Runs after the full-block loop, so TAB lists all four carpet blocks before any of the
        // thin carpets.
        for (int i = 0; i < CARPET_STYLES.length; i++) {
            MapColor mc = carpetMap[i];
            CARPETS[i] = block("arcade_carpet_" + CARPET_STYLES[i], "arcade_carpet",
                    key -> new CarpetBlock(props(key, mc, 0.1F, SoundType.WOOL).ignitedByLava()));
        }

        // --- Neon light tubes (emissive colors) ---
        for (int i = 0; i < TUBE_COLORS.length; i++) {
            // Every tube gives constant light 11 and has no collision box, regardless of colour or
            // block state.
            NEON_TUBES[i] = block("neon_tube_" + TUBE_COLORS[i], "neon_tube",
                    key -> new NeonTubeBlock(props(key, MapColor.NONE, 0.3F, SoundType.GLASS).noCollision().noOcclusion().lightLevel(s -> 11)));
        }

        // --- Disco floor (lit only while LIT) ---
        DISCO_FLOOR = block("disco_floor", "disco_floor",
                key -> new DiscoFloorBlock(props(key, MapColor.COLOR_MAGENTA, 1.2F, SoundType.GLASS)
                        .lightLevel(s -> s.getValue(DiscoFloorBlock.LIT) ? 12 : 0)));

        // --- Disco ball ---
        DISCO_BALL = block("disco_ball", "disco_ball",
                key -> new DiscoBallBlock(props(key, MapColor.METAL, 0.8F, SoundType.GLASS).noOcclusion().lightLevel(s -> 10)));

        // --- Arcade stool ---
        ARCADE_STOOL = block("arcade_stool", "arcade_stool",
                key -> new ArcadeStoolBlock(props(key, MapColor.COLOR_RED, 1.5F, SoundType.METAL).noOcclusion()));

        // --- Bar table (top, pole and base) ---
        BAR_TABLE = block("bar_table", "bar_table",
                key -> new ShapedDecorBlock(props(key, MapColor.METAL, 1.5F, SoundType.METAL).noOcclusion(),
                        Shapes.or(Block.box(1, 14, 1, 15, 16, 15), Block.box(7, 1, 7, 9, 14, 9), Block.box(3, 0, 3, 13, 1, 13))));

        // --- Velvet-rope queue line (post and rope) ---
        VELVET_ROPE_POST = block("velvet_rope_post", "velvet_rope_post",
                key -> new VelvetRopeBlock(props(key, MapColor.GOLD, 1.0F, SoundType.METAL).noOcclusion(), true));
        // Same VelvetRopeBlock class as the post, told apart only by the false flag and its
        // lighter, wool-sounding properties.
        VELVET_ROPE = block("velvet_rope", "velvet_rope",
                key -> new VelvetRopeBlock(props(key, MapColor.COLOR_RED, 0.3F, SoundType.WOOL).noOcclusion(), false));

        // --- Ticket booth (counter + lit serving window) ---
        TICKET_BOOTH_COUNTER = block("ticket_booth_counter", "ticket_booth_counter",
                key -> new FacingDecorBlock(props(key, MapColor.COLOR_RED, 1.5F, SoundType.WOOD).noOcclusion(),
                        Shapes.or(Block.box(0, 0, 1, 16, 14, 16), Block.box(0, 14, 0, 16, 16, 16))));
        // Shape: a 2-pixel-thick panel along z 0..2 at full height, plus a ledge out to z 6
        // between y 13 and 16; it also emits light level 5.
        TICKET_BOOTH_WINDOW = block("ticket_booth_window", "ticket_booth_window",
                key -> new FacingDecorBlock(props(key, MapColor.COLOR_RED, 1.0F, SoundType.WOOD).noOcclusion().lightLevel(s -> 5),
                        Shapes.or(Block.box(0, 0, 0, 16, 16, 2), Block.box(0, 13, 0, 16, 16, 6))));

        // --- Gumball machine ---
        GUMBALL_MACHINE = block("gumball_machine", "gumball_machine",
                key -> new GumballMachineBlock(props(key, MapColor.COLOR_RED, 1.0F, SoundType.GLASS).noOcclusion()));

        // --- Marquee / chase lights ---
        MARQUEE_LIGHTS = block("marquee_lights", "marquee_lights",
                key -> new MarqueeLightsBlock(props(key, MapColor.GOLD, 0.3F, SoundType.GLASS).noCollision().noOcclusion().lightLevel(s -> 12)));

        // --- Marquee block (bright) ---
        MARQUEE_BLOCK = block("marquee_block", "marquee_block",
                key -> new Block(props(key, MapColor.GOLD, 1.0F, SoundType.GLASS).lightLevel(s -> 13)));

        // --- Ticket pile, prize shelf, checker tile floor ---
        TICKET_PILE = block("ticket_pile", "ticket_pile",
                key -> new TicketPileBlock(props(key, MapColor.COLOR_ORANGE, 0.2F, SoundType.WOOL).noOcclusion()));
        // Wood strength 1.5 gives resistance 3.0 through the floor in props().
        PRIZE_SHELF = block("prize_shelf", "prize_shelf",
                key -> new PrizeShelfBlock(props(key, MapColor.WOOD, 1.5F, SoundType.WOOD).noOcclusion()));
        // Must be assigned before CHECKER_TILE_STAIRS below, which reads its default state as the
        // stair's base state.
        CHECKER_TILE = block("checker_tile", "checker_tile",
                key -> new Block(props(key, MapColor.QUARTZ, 1.5F, SoundType.STONE)));
        CHECKER_TILE_SLAB = block("checker_tile_slab", "checker_tile_slab",
                key -> new SlabBlock(props(key, MapColor.QUARTZ, 1.5F, SoundType.STONE)));
        // The stairs copy their base state from CHECKER_TILE, so moving this line above
        // CHECKER_TILE would read a null field.
        CHECKER_TILE_STAIRS = block("checker_tile_stairs", "checker_tile_stairs",
                key -> new StairBlock(CHECKER_TILE.defaultBlockState(), props(key, MapColor.QUARTZ, 1.5F, SoundType.STONE)) {});

        // --- Neon wall panels ---
        MapColor[] panelMap = {MapColor.COLOR_CYAN, MapColor.COLOR_PINK, MapColor.COLOR_PURPLE, MapColor.COLOR_LIGHT_GREEN};
        // Same capture rule and parallel-array requirement as the carpet loops, here with
        // panelMap; every panel gives light level 7.
        for (int i = 0; i < PANEL_STYLES.length; i++) {
            MapColor mc = panelMap[i];
            WALL_PANELS[i] = block("neon_wall_panel_" + PANEL_STYLES[i], "neon_wall_panel",
                    key -> new Block(props(key, mc, 1.5F, SoundType.STONE).lightLevel(s -> 7)));
        }

        // --- Stylised gumballs ---
        for (int i = 0; i < GUMBALL_COLORS.length; i++) {
            // Gumballs are food: 1 nutrition, 0.2 saturation modifier, edible even at full hunger,
            // and eaten in 0.8 seconds instead of the default duration.
            GUMBALLS[i] = item("gumball_" + GUMBALL_COLORS[i], new Item.Properties()
                    .stacksTo(64)
                    .food(new FoodProperties.Builder().nutrition(1).saturationModifier(0.2F).alwaysEdible().build(),
                            Consumables.defaultFood().consumeSeconds(0.8F).build()));
        }
    }

    /**
     * Calling this static method triggers class initialisation, which runs all the registrations
     * above.
     */
    public static void register() {}
}
