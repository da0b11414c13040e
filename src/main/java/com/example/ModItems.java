/*
 * Registers the arcade's standalone items and the mod's creative tab, again as a side effect of
 * static initialisation when register() is first called. Item fields are built through register(),
 * which sets the item id on the properties before handing them to the factory, and skin() reuses
 * that path for the cabinet skins. The tab is registered last, and its displayItems callback runs
 * whenever the tab's contents are built. It reads ModBlocks, ModDecor.TAB, painting variants from
 * the supplied registry lookup, and the disc and plush lists, listing them in the order they are
 * accepted.
 */
package com.example;

import com.example.arcade.ArcadeDiscs;
import com.example.block.CabinetSkin;
import com.example.item.ArcadeBasketballItem;
import com.example.item.BowlingBallItem;
import com.example.item.CabinetSkinItem;
import com.example.item.SoundTunerItem;
import com.example.item.StatsBookItem;
import com.example.item.TicketVoucherItem;

import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.UseEffects;
import net.minecraft.world.level.block.Block;

public final class ModItems {
    private ModItems() {}

    public static final Item ARCADE_TOKEN = register("arcade_token", Item::new, new Item.Properties().stacksTo(64));
    // Prize-counter currency.
    public static final Item PRIZE_TICKET = register("prize_ticket", Item::new, new Item.Properties().stacksTo(99));
    /**
     * Capped at 16 per stack with uncommon rarity, unlike the other currencies.
     */
    public static final Item TICKET_VOUCHER = register("ticket_voucher", TicketVoucherItem::new, new Item.Properties().stacksTo(16).rarity(Rarity.UNCOMMON));
    public static final Item ARCADE_BASKETBALL = register("arcade_basketball", ArcadeBasketballItem::new, new Item.Properties().stacksTo(1).component(DataComponents.USE_EFFECTS, new UseEffects(true, false, 1.0F)));
    public static final Item BOWLING_BALL = register("bowling_ball", BowlingBallItem::new, new Item.Properties().stacksTo(1).component(DataComponents.USE_EFFECTS, new UseEffects(true, false, 1.0F)));
    // Striking tool for the whack machine.
    public static final Item PADDED_MALLET = register("padded_mallet", Item::new, new Item.Properties().stacksTo(1));
    public static final Item STATS_BOOK = register("stats_book", StatsBookItem::new, new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
    public static final Item SOUND_TUNER = register("sound_tuner", SoundTunerItem::new, new Item.Properties().stacksTo(1));
    // Cabinet skins.
    public static final Item SKIN_CLASSIC = skin(CabinetSkin.CLASSIC, Rarity.COMMON);
    public static final Item SKIN_NEON = skin(CabinetSkin.NEON, Rarity.UNCOMMON);
    public static final Item SKIN_CREEPER = skin(CabinetSkin.CREEPER, Rarity.UNCOMMON);
    public static final Item SKIN_RUBY = skin(CabinetSkin.RUBY, Rarity.RARE);
    public static final Item SKIN_GOLD = skin(CabinetSkin.GOLD, Rarity.EPIC);

    /**
     * The id comes from the skin's serialised name, e.g. a skin serialising as "neon" registers
     * cabinet_skin_neon; the CabinetSkin is passed into the item alongside the properties.
     */
    private static Item skin(CabinetSkin skin, Rarity rarity) {
        return register("cabinet_skin_" + skin.getSerializedName(), props -> new CabinetSkinItem(skin, props),
                new Item.Properties().stacksTo(16).rarity(rarity));
    }

    /**
     * setId must run before factory.apply so the constructed item already knows its key; each name
     * becomes minigamesarcade:<name>, and the registered item is returned for the static field.
     */
    private static Item register(String name, Function<Item.Properties, Item> factory, Item.Properties properties) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("minigamesarcade", name));
        return Registry.register(BuiltInRegistries.ITEM, key, factory.apply(properties.setId(key)));
    }

    /**
     * Empty on purpose: calling it forces class initialisation, which registers every item field
     * and the tab.
     */
    public static void register() {}

    /**
     * Declared after every item field, so those are already assigned when this initialiser runs;
     * the icon supplier and displayItems lambda are deferred until the tab is actually built.
     */
    public static final CreativeModeTab ARCADE_TAB = Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB,
            Identifier.fromNamespaceAndPath("minigamesarcade", "minigamesarcade_tab"),
            CreativeModeTab.builder(CreativeModeTab.Row.TOP, 0)
                    .title(Component.translatable("itemGroup.minigamesarcade.minigamesarcade_tab"))
                    .icon(() -> new ItemStack(ModBlocks.ARCADE_CABINET))
                    .displayItems((params, output) -> {
                        output.accept(ModBlocks.ARCADE_CABINET.asItem());
                        output.accept(ModBlocks.GOLDEN_CABINET.asItem());
                        output.accept(ModBlocks.CHANGE_MACHINE.asItem());
                        output.accept(ModBlocks.PRIZE_COUNTER.asItem());
                        output.accept(ModBlocks.CLAW_MACHINE.asItem());
                        output.accept(ModBlocks.SKEE_BALL.asItem());
                        output.accept(ModBlocks.HOOP_SHOT.asItem());
                        output.accept(ModBlocks.BOWLING_ALLEY.asItem());
                        output.accept(ModBlocks.DANCE_DASH.asItem());
                        output.accept(ModBlocks.AIR_HOCKEY.asItem());
                        output.accept(ModBlocks.WHACK_MACHINE.asItem());
                        output.accept(ModItems.PADDED_MALLET);
                        output.accept(ModBlocks.RACE_CABINET.asItem());
                        output.accept(ModBlocks.PINBALL_MACHINE.asItem());
                        output.accept(ModBlocks.GARDEN_DEFENSE.asItem());
                        output.accept(ModBlocks.PLINKO_MACHINE.asItem());
                        output.accept(ModBlocks.STACKER_MACHINE.asItem());
                        output.accept(ModBlocks.PHOTO_BOOTH.asItem());
                        output.accept(ModBlocks.PRIZE_WHEEL.asItem());
                        output.accept(ModBlocks.TICKET_MUNCHER.asItem());
                        output.accept(ModBlocks.LEADERBOARD.asItem());
                        output.accept(ModBlocks.NEON_SIGN.asItem());
                        // Block collections are converted with asItem(), so each block needs a
                        // registered item to show up.
                        for (Block carpet : ModBlocks.NEON_CARPETS) output.accept(carpet.asItem());
                        for (Block tile : ModBlocks.GLOW_TILES) output.accept(tile.asItem());
                        // Touching ModDecor.TAB initialises ModDecor if nothing has yet, so the
                        // list is complete by the time it is copied.
                        for (Item decor : ModDecor.TAB) output.accept(decor);
                        // Poster paintings, for each variant that is present.
                        params.holders().lookup(Registries.PAINTING_VARIANT).ifPresent(paintings -> {
                            for (String game : ModDecor.POSTERS) {
                                paintings.get(ModDecor.poster(game)).ifPresent(holder -> {
                                    // Each poster is a vanilla painting stack with its
                                    // PAINTING_VARIANT component set, so it places that specific
                                    // poster.
                                    ItemStack poster = new ItemStack(Items.PAINTING);
                                    poster.set(DataComponents.PAINTING_VARIANT, holder);
                                    output.accept(poster);
                                });
                            }
                        });
                        output.accept(ModItems.STATS_BOOK);
                        output.accept(ModItems.SOUND_TUNER);
                        output.accept(ModItems.ARCADE_TOKEN);
                        output.accept(ModItems.PRIZE_TICKET);
                        // Shown as a stack produced by TicketVoucherItem.of with the argument 100
                        // rather than the bare registered item.
                        output.accept(TicketVoucherItem.of(ModItems.TICKET_VOUCHER, 100));
                        output.accept(ModBlocks.MINI_JUKEBOX.asItem());
                        for (Item disc : ArcadeDiscs.items()) output.accept(disc);
                        for (Block plush : ModBlocks.PLUSHIES) output.accept(plush.asItem());
                        output.accept(ModItems.SKIN_CLASSIC);
                        output.accept(ModItems.SKIN_NEON);
                        output.accept(ModItems.SKIN_CREEPER);
                        output.accept(ModItems.SKIN_RUBY);
                        output.accept(ModItems.SKIN_GOLD);
                    })
                    .build());
}
