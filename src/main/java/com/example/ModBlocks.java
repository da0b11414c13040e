/*
 * Builds and registers every block of the arcade set, each with a matching item under the same
 * "minigamesarcade" id, plus one custom sound event. The static initializer assigns each blank
 * final field through registerBlock or registerPlush and fills the plush list and the carpet and
 * tile arrays as it goes. Java runs static initializers in textual order, so PLUSHIES, the colour
 * arrays and RACCOON_SQUEAK already exist when the static block uses them. Nothing is registered
 * until something loads the class, which is why register() has an empty body.
 */
package com.example;

import com.example.block.AirHockeyBlock;
import com.example.block.ArcadeCabinetBlock;
import com.example.block.BowlingAlleyBlock;
import com.example.block.ChangeMachineBlock;
import com.example.block.ClawMachineBlock;
import com.example.block.DanceMachineBlock;
import com.example.block.GardenDefenseBlock;
import com.example.block.GoldenCabinetBlock;
import com.example.block.HoopShotBlock;
import com.example.block.LeaderboardBlock;
import com.example.block.MiniJukeboxBlock;
import com.example.block.NeonSignBlock;
import com.example.block.PhotoBoothBlock;
import com.example.block.PinballMachineBlock;
import com.example.block.PlinkoMachineBlock;
import com.example.block.PlushBlock;
import com.example.block.PrizeCounterBlock;
import com.example.block.PrizeWheelBlock;
import com.example.block.RaceCabinetBlock;
import com.example.block.SkeeBallBlock;
import com.example.block.StackerMachineBlock;
import com.example.block.TicketMuncherBlock;
import com.example.block.WhackMachineBlock;
import com.example.item.DecorBlockItem;
import com.example.item.MiniJukeboxItem;
import com.example.item.PlushItem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DoubleHighBlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

import org.jspecify.annotations.Nullable;

/** All block registrations and their matching block-item registrations. */
public final class ModBlocks {
	/**
	 * Each of these blank finals is assigned exactly once in the static block; the compiler
	 * rejects the class if one is missed or assigned twice.
	 */
	public static final Block ARCADE_CABINET;
	public static final Block CHANGE_MACHINE;
	public static final Block PRIZE_COUNTER;
	public static final Block MINI_JUKEBOX;
	/** Named plushes; every plush is also collected in {@link #PLUSHIES}. */
	public static final Block CREEPER_PLUSH;
	public static final Block CAPYBARA_PLUSH;
	public static final Block CRAB_PLUSH;
	public static final Block SLIME_PLUSH;
	public static final Block CLAW_MACHINE;
	public static final Block TICKET_MUNCHER;
	public static final Block SKEE_BALL;
	public static final Block PINBALL_MACHINE;
	public static final Block GARDEN_DEFENSE;
	public static final Block PLINKO_MACHINE;
	public static final Block GOLDEN_CABINET;
	public static final Block NEON_SIGN;
	public static final Block LEADERBOARD;
	public static final Block PRIZE_WHEEL;
	public static final Block STACKER_MACHINE;
	public static final Block PHOTO_BOOTH;
	public static final Block HOOP_SHOT;
	public static final Block BOWLING_ALLEY;
	public static final Block DANCE_DASH;
	public static final Block AIR_HOCKEY;
	public static final Block WHACK_MACHINE;
	public static final Block RACE_CABINET;

	/** Every registered plush block. */
	public static final List<Block> PLUSHIES = new ArrayList<>();

	/**
	 * Each entry becomes the suffix of a carpet id such as "neon_carpet_lime". The static block
	 * reads carpetColors at the same index, so adding a colour here without adding a MapColor
	 * there throws ArrayIndexOutOfBoundsException while the class loads.
	 */
	public static final String[] NEON_COLORS = {"pink", "cyan", "purple", "lime", "yellow"};
	/** One neon carpet per entry of {@link #NEON_COLORS}. */
	public static final Block[] NEON_CARPETS = new Block[NEON_COLORS.length];

	/**
	 * Index-aligned with tileColors in the static block in the same way; "rainbow" has no matching
	 * MapColor of its own and is given COLOR_MAGENTA there.
	 */
	public static final String[] TILE_COLORS = {"pink", "cyan", "rainbow"};
	/** Glowing floor tiles, one per entry of {@link #TILE_COLORS}. */
	public static final Block[] GLOW_TILES = new Block[TILE_COLORS.length];

	/**
	 * Holds only static registrations, so it is never instantiated.
	 */
	private ModBlocks() {}

	/**
	 * Shared base for metal machines: hardness 2.5, blast resistance 6.0, metal sounds and no
	 * occlusion, so neighbouring faces still render behind the non-full models. PushReaction.BLOCK
	 * stops pistons from moving the machine. Callers still add a map colour and a light level.
	 * Other machines build their own properties because they need a different strength or sound.
	 */
	private static BlockBehaviour.Properties machine(ResourceKey<Block> key) {
		return BlockBehaviour.Properties.of().setId(key)
				.strength(2.5F, 6.0F)
				.sound(SoundType.METAL)
				.noOcclusion()
				.pushReaction(PushReaction.BLOCK);
	}

	/**
	 * Shorter form for plushes with a plain mob sound. Rarity comes from the name:
	 * "golden_capybara_plush" and "warden_plush" become RARE and "capybara_plush" becomes
	 * UNCOMMON. A null sound stays a null Voice, and any other sound is wrapped by
	 * PlushBlock.Voice.mob. The pitch drop is fixed at 0 and there is no tooltip.
	 */
	private static Block registerPlush(String name, MapColor color, float w, float h, @Nullable SoundEvent voice) {
		Rarity rarity = name.startsWith("golden_") || name.startsWith("warden") ? Rarity.RARE : Rarity.UNCOMMON;
		return registerPlush(name, color, w, h, voice == null ? null : PlushBlock.Voice.mob(voice), 0.0F, rarity, null);
	}

	/** A plush with a custom voice, squeak shift, rarity and optional tooltip. */
	private static Block registerPlush(String name, MapColor color, float w, float h, PlushBlock.@Nullable Voice voice,
			float pitchDrop, Rarity rarity, @Nullable String tooltipKey) {
		// The plush is soft (strength 0.4, wool sound), can be set alight by lava and does not
		// occlude. w, h, voice and pitchDrop go unchanged to PlushBlock. The PlushItem gets the
		// rarity plus an Equippable component for the HEAD slot, so the plush can be worn as a
		// hat.
		Block plush = registerBlock(name, key -> new PlushBlock(
				BlockBehaviour.Properties.of().setId(key)
						.mapColor(color)
						.strength(0.4F)
						.sound(SoundType.WOOL)
						.noOcclusion()
						.ignitedByLava(),
				w, h, voice, pitchDrop), (block, props) ->
				new PlushItem(block, props.rarity(rarity)
						.component(DataComponents.EQUIPPABLE, Equippable.builder(EquipmentSlot.HEAD).build()), tooltipKey));
		// Both overloads end here, so PLUSHIES holds every plush in registration order, including
		// the ones whose return value the static block discards.
		PLUSHIES.add(plush);
		return plush;
	}

	/**
	 * Registers a variable-range sound event whose id doubles as the sound's name. It must run
	 * before any plush that uses the sound is built.
	 */
	private static SoundEvent registerSound(String name) {
		Identifier id = Identifier.fromNamespaceAndPath("minigamesarcade", name);
		return Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
	}

	/** Squeak used by the raccoon-style plushes. */
	public static final SoundEvent RACCOON_SQUEAK = registerSound("plush.raccoon_squeak");

	/**
	 * The factory receives the block's ResourceKey so it can call setId before constructing the
	 * block. The item is created under the same path in the item registry, so each name must be
	 * unique among blocks and items. Only the block is returned; callers that need the item look
	 * it up through the block.
	 */
	private static Block registerBlock(String name, Function<ResourceKey<Block>, Block> factory, BiFunction<Block, Item.Properties, Item> itemFactory) {
		Identifier id = Identifier.fromNamespaceAndPath("minigamesarcade", name);
		ResourceKey<Block> blockKey = ResourceKey.create(Registries.BLOCK, id);
		Block block = Registry.register(BuiltInRegistries.BLOCK, blockKey, factory.apply(blockKey));
		ResourceKey<Item> itemKey = ResourceKey.create(Registries.ITEM, id);
		// The item factory receives the already registered block. useBlockDescriptionPrefix makes
		// the item reuse the block's translation key instead of having one of its own.
		Registry.register(BuiltInRegistries.ITEM, itemKey, itemFactory.apply(block,
				new Item.Properties().setId(itemKey).useBlockDescriptionPrefix()));
		return block;
	}

	/** Calling this loads the class, which runs the registrations. */
	public static void register() {}

	static {
		// Light comes from the HALF state, 9 on the upper half and 4 on the lower.
		// DoubleHighBlockItem is the vanilla item for blocks two tall, which places the second
		// half along with the first.
		ARCADE_CABINET = registerBlock("arcade_cabinet", key -> new ArcadeCabinetBlock(BlockBehaviour.Properties.of().setId(key)
				.mapColor(MapColor.COLOR_PURPLE)
				.strength(2.0F, 6.0F)
				.sound(SoundType.METAL)
				.noOcclusion()
				.lightLevel(state -> state.getValue(ArcadeCabinetBlock.HALF) == DoubleBlockHalf.UPPER ? 9 : 4)
				.pushReaction(PushReaction.BLOCK)), (block, props) -> new DoubleHighBlockItem(block, props));

		// A constant light of 5 in every state; machine() supplies the remaining properties.
		CHANGE_MACHINE = registerBlock("change_machine", key -> new ChangeMachineBlock(machine(key)
				.mapColor(MapColor.COLOR_LIGHT_BLUE)
				.lightLevel(state -> 5)), BlockItem::new);

		PRIZE_COUNTER = registerBlock("prize_counter", key -> new PrizeCounterBlock(machine(key)
				.mapColor(MapColor.COLOR_PINK)
				.lightLevel(state -> 6)), BlockItem::new);

		// Built without machine(), so it is wooden, softer (1.5) and can be pushed by pistons.
		// Light is 10 while the PLAYING state is true and 0 otherwise.
		MINI_JUKEBOX = registerBlock("mini_jukebox", key -> new MiniJukeboxBlock(BlockBehaviour.Properties.of().setId(key)
				.mapColor(MapColor.DIRT)
				.strength(1.5F, 6.0F)
				.sound(SoundType.WOOD)
				// glows while playing
				.lightLevel(state -> state.getValue(MiniJukeboxBlock.PLAYING) ? 10 : 0)
				.noOcclusion()), MiniJukeboxItem::new);

		// Plushes
		CREEPER_PLUSH = registerPlush("creeper_plush", MapColor.COLOR_LIGHT_GREEN, 4.6F, 15.0F, null);
		// Plushes with a null sound get no Voice at all; the two float arguments go straight to
		// PlushBlock.
		CAPYBARA_PLUSH = registerPlush("capybara_plush", MapColor.COLOR_BROWN, 5.0F, 12.0F, null);
		CRAB_PLUSH = registerPlush("crab_plush", MapColor.COLOR_ORANGE, 6.5F, 10.0F, null);
		// A vanilla mob sound, wrapped into a Voice by the short overload.
		SLIME_PLUSH = registerPlush("slime_plush", MapColor.COLOR_LIGHT_GREEN, 4.6F, 9.0F, SoundEvents.SLIME_SQUISH_SMALL);
		registerPlush("pig_plush", MapColor.COLOR_PINK, 4.5F, 13.0F, null);
		registerPlush("cow_plush", MapColor.SNOW, 4.8F, 13.5F, null);
		registerPlush("sheep_plush", MapColor.SNOW, 4.8F, 12.5F, null);
		registerPlush("chicken_plush", MapColor.SNOW, 4.2F, 13.0F, null);
		registerPlush("axolotl_plush", MapColor.COLOR_PINK, 5.5F, 10.0F, SoundEvents.AXOLOTL_IDLE_AIR);
		registerPlush("frog_plush", MapColor.COLOR_LIGHT_GREEN, 5.0F, 9.0F, SoundEvents.FROG_AMBIENT);
		registerPlush("fox_plush", MapColor.COLOR_ORANGE, 5.0F, 14.0F, null);
		registerPlush("bee_plush", MapColor.COLOR_YELLOW, 4.6F, 11.0F, SoundEvents.BEE_POLLINATE);
		registerPlush("allay_plush", MapColor.COLOR_LIGHT_BLUE, 4.8F, 11.0F, SoundEvents.ALLAY_ITEM_GIVEN);
		// RARE because the name starts with "warden", unlike the other mob plushes, which are
		// UNCOMMON.
		registerPlush("warden_plush", MapColor.COLOR_CYAN, 5.0F, 14.0F, null);
		registerPlush("enderman_plush", MapColor.COLOR_BLACK, 4.5F, 13.0F, null);
		registerPlush("ghast_plush", MapColor.SNOW, 4.8F, 13.0F, null);
		registerPlush("panda_plush", MapColor.SNOW, 4.8F, 13.0F, null);
		// This sound is read through .value() so that a SoundEvent is passed to the overload.
		registerPlush("cat_plush", MapColor.COLOR_ORANGE, 4.8F, 14.0F, SoundEvents.CAT_PURR_BABY.value());
		registerPlush("sniffer_plush", MapColor.COLOR_RED, 5.5F, 11.0F, null);
		// RARE because of the "golden_" prefix.
		registerPlush("golden_capybara_plush", MapColor.GOLD, 5.0F, 12.0F, null);
		registerPlush("yuzu_capybara_plush", MapColor.COLOR_BROWN, 5.0F, 14.2F, null);
		// Calls the full overload directly with a Voice built on RACCOON_SQUEAK and states
		// UNCOMMON explicitly, since the name rule does not run on this path. It relies on
		// RACCOON_SQUEAK being declared above this static block.
		registerPlush("raccoon_plush", MapColor.COLOR_GRAY, 5.0F, 14.5F, new PlushBlock.Voice(RACCOON_SQUEAK, 0.95F, 0.15F, 0.9F, 0.6F), 0.0F, Rarity.UNCOMMON, null);
		// Shares the raccoon squeak, but its first Voice value is 1.3 instead of 0.95, its pitch
		// drop is 0.25 instead of 0, and it is RARE with a tooltip translation key.
		registerPlush("trash_plush", MapColor.COLOR_LIGHT_GRAY, 5.0F, 14.5F, new PlushBlock.Voice(RACCOON_SQUEAK, 1.3F, 0.15F, 0.9F, 0.6F), 0.25F, Rarity.RARE, "block.minigamesarcade.trash_plush.tooltip");

		// Upper half lights at 10 and the lower at 5; it is placed as two blocks by
		// DoubleHighBlockItem.
		CLAW_MACHINE = registerBlock("claw_machine", key -> new ClawMachineBlock(machine(key)
				.mapColor(MapColor.COLOR_PINK)
				.lightLevel(state -> state.getValue(ClawMachineBlock.HALF) == DoubleBlockHalf.UPPER ? 10 : 5)),
				(block, props) -> new DoubleHighBlockItem(block, props));

		TICKET_MUNCHER = registerBlock("ticket_muncher", key -> new TicketMuncherBlock(machine(key)
				.mapColor(MapColor.COLOR_YELLOW)
				.lightLevel(state -> 6)), BlockItem::new);

		// A wooden machine (1.5 hardness, 4.0 resistance) that still refuses pistons, with a
		// constant light of 4.
		SKEE_BALL = registerBlock("skee_ball", key -> new SkeeBallBlock(BlockBehaviour.Properties.of().setId(key)
				.mapColor(MapColor.WOOD)
				.strength(1.5F, 4.0F)
				.sound(SoundType.WOOD)
				.noOcclusion()
				.pushReaction(PushReaction.BLOCK)
				.lightLevel(state -> 4)), BlockItem::new);

		// Upper half 11 and lower half 6.
		PINBALL_MACHINE = registerBlock("pinball_machine", key -> new PinballMachineBlock(machine(key)
				.mapColor(MapColor.COLOR_GREEN)
				.lightLevel(state -> state.getValue(PinballMachineBlock.HALF) == DoubleBlockHalf.UPPER ? 11 : 6)),
				(block, props) -> new DoubleHighBlockItem(block, props));

		// Upper half 11 and lower half 7.
		GARDEN_DEFENSE = registerBlock("garden_defense", key -> new GardenDefenseBlock(machine(key)
				.mapColor(MapColor.COLOR_GREEN)
				.lightLevel(state -> state.getValue(GardenDefenseBlock.HALF) == DoubleBlockHalf.UPPER ? 11 : 7)),
				(block, props) -> new DoubleHighBlockItem(block, props));

		// Upper half 10 and lower half 7.
		PLINKO_MACHINE = registerBlock("plinko_machine", key -> new PlinkoMachineBlock(machine(key)
				.mapColor(MapColor.COLOR_LIGHT_BLUE)
				.lightLevel(state -> state.getValue(PlinkoMachineBlock.HALF) == DoubleBlockHalf.UPPER ? 10 : 7)),
				(block, props) -> new DoubleHighBlockItem(block, props));

		// Registered as "golden_arcade_cabinet". Its light reads ArcadeCabinetBlock.HALF, and
		// getValue only works when the property is in this block's state definition, so
		// GoldenCabinetBlock must carry that same HALF property. Resistance is 8 instead of 6, and
		// the item is EPIC.
		GOLDEN_CABINET = registerBlock("golden_arcade_cabinet", key -> new GoldenCabinetBlock(BlockBehaviour.Properties.of().setId(key)
				.mapColor(MapColor.GOLD)
				.strength(2.5F, 8.0F)
				.sound(SoundType.METAL)
				.noOcclusion()
				.lightLevel(state -> state.getValue(ArcadeCabinetBlock.HALF) == DoubleBlockHalf.UPPER ? 12 : 7)
				.pushReaction(PushReaction.BLOCK)), (block, props) -> new DoubleHighBlockItem(block, props.rarity(Rarity.EPIC)));

		// Has no collision, so entities pass through it. It glows at a constant 12 and its
		// DecorBlockItem is tagged "neon_sign".
		NEON_SIGN = registerBlock("neon_sign", key -> new NeonSignBlock(BlockBehaviour.Properties.of().setId(key)
				.mapColor(MapColor.COLOR_PINK)
				.strength(0.8F)
				.sound(SoundType.GLASS)
				.noOcclusion()
				.noCollision()
				.lightLevel(state -> 12)), (block, props) -> new DecorBlockItem(block, props, "neon_sign"));

		// Registered as "leaderboard_board", with metal sounds and a constant light of 8.
		LEADERBOARD = registerBlock("leaderboard_board", key -> new LeaderboardBlock(BlockBehaviour.Properties.of().setId(key)
				.mapColor(MapColor.COLOR_BLACK)
				.strength(1.5F)
				.sound(SoundType.METAL)
				.noOcclusion()
				.lightLevel(state -> 8)), BlockItem::new);

		// The light reads the PART state, 9 on TOP and 4 on every other part. A plain BlockItem
		// places it even though it has several parts.
		HOOP_SHOT = registerBlock("hoop_shot", key -> new HoopShotBlock(BlockBehaviour.Properties.of().setId(key)
				.mapColor(MapColor.COLOR_ORANGE)
				.strength(2.0F, 6.0F)
				.sound(SoundType.METAL)
				.noOcclusion()
				.pushReaction(PushReaction.BLOCK)
				.lightLevel(state -> state.getValue(HoopShotBlock.PART) == HoopShotBlock.Part.TOP ? 9 : 4)), BlockItem::new);

		// The light follows the PART state through the switch below.
		BOWLING_ALLEY = registerBlock("bowling_alley", key -> new BowlingAlleyBlock(BlockBehaviour.Properties.of().setId(key)
				.mapColor(MapColor.WOOD)
				.strength(2.0F, 6.0F)
				.sound(SoundType.WOOD)
				.noOcclusion()
				.pushReaction(PushReaction.BLOCK)
				.lightLevel(state -> switch (state.getValue(BowlingAlleyBlock.PART)) {
					// The hood is the brightest part.
					case HOOD -> 10;
					case DECK, RETURN -> 6;
					// Covers every other part, at 3.
					default -> 3;
				})), BlockItem::new);

		// Registered as "dance_dash" and built by DanceMachineBlock.
		DANCE_DASH = registerBlock("dance_dash", key -> new DanceMachineBlock(BlockBehaviour.Properties.of().setId(key)
				.mapColor(MapColor.COLOR_MAGENTA)
				.strength(2.0F, 6.0F)
				.sound(SoundType.METAL)
				.noOcclusion()
				.pushReaction(PushReaction.BLOCK)
				.lightLevel(state -> switch (state.getValue(DanceMachineBlock.PART)) {
					case TOP -> 11;
					case MID -> 8;
					case PAD -> 6;
					// Any part other than TOP, MID or PAD gets 4.
					default -> 4;
				})), BlockItem::new);

		// Registered as "air_hockey_table", with a constant light of 6.
		AIR_HOCKEY = registerBlock("air_hockey_table", key -> new AirHockeyBlock(BlockBehaviour.Properties.of().setId(key)
				.mapColor(MapColor.COLOR_CYAN)
				.strength(2.0F, 6.0F)
				.sound(SoundType.METAL)
				.noOcclusion()
				.pushReaction(PushReaction.BLOCK)
				.lightLevel(state -> 6)), BlockItem::new);

		// Registered as "silverfish_smash".
		WHACK_MACHINE = registerBlock("silverfish_smash", key -> new WhackMachineBlock(BlockBehaviour.Properties.of().setId(key)
				.mapColor(MapColor.COLOR_PURPLE)
				.strength(2.0F, 6.0F)
				.sound(SoundType.METAL)
				.noOcclusion()
				.pushReaction(PushReaction.BLOCK)
				.lightLevel(state -> 5)), BlockItem::new);

		// Registered as "pig_rush"; the UPPER part lights at 10 and every other part at 3.
		RACE_CABINET = registerBlock("pig_rush", key -> new RaceCabinetBlock(BlockBehaviour.Properties.of().setId(key)
				.mapColor(MapColor.COLOR_PINK)
				.strength(2.0F, 6.0F)
				.sound(SoundType.METAL)
				.noOcclusion()
				.pushReaction(PushReaction.BLOCK)
				.lightLevel(state -> state.getValue(RaceCabinetBlock.PART) == RaceCabinetBlock.Part.UPPER ? 10 : 3)), BlockItem::new);

		// Placed as two blocks by DoubleHighBlockItem, but both halves share a constant light of
		// 6.
		PHOTO_BOOTH = registerBlock("photo_booth", key -> new PhotoBoothBlock(machine(key)
				.mapColor(MapColor.COLOR_RED)
				.lightLevel(state -> 6)), (block, props) -> new DoubleHighBlockItem(block, props));

		// Registered as "block_stacker"; upper half 12 and lower half 9.
		STACKER_MACHINE = registerBlock("block_stacker", key -> new StackerMachineBlock(machine(key)
				.mapColor(MapColor.COLOR_YELLOW)
				.lightLevel(state -> state.getValue(StackerMachineBlock.HALF) == DoubleBlockHalf.UPPER ? 12 : 9)),
				(block, props) -> new DoubleHighBlockItem(block, props));

		// A wooden machine whose plain BlockItem is marked RARE.
		PRIZE_WHEEL = registerBlock("prize_wheel", key -> new PrizeWheelBlock(BlockBehaviour.Properties.of().setId(key)
				.mapColor(MapColor.COLOR_RED)
				.strength(2.0F, 6.0F)
				.sound(SoundType.WOOD)
				.noOcclusion()
				.pushReaction(PushReaction.BLOCK)
				.lightLevel(state -> 9)), (block, props) -> new BlockItem(block, props.rarity(Rarity.RARE)));

		// Neon carpets and glow tiles
		MapColor[] carpetColors = {MapColor.COLOR_PINK, MapColor.COLOR_CYAN, MapColor.COLOR_PURPLE,
				MapColor.COLOR_LIGHT_GREEN, MapColor.COLOR_YELLOW};
		// For example, i = 3 registers "neon_carpet_lime" with COLOR_LIGHT_GREEN.
		for (int i = 0; i < NEON_COLORS.length; i++) {
			// The lambda can capture only an effectively final local and the loop counter is not,
			// so the colour is copied into mc first.
			MapColor mc = carpetColors[i];
			// A vanilla CarpetBlock that is nearly instant to break, lava-flammable and lit at 3.
			// All colours share the "neon_carpet" decor tag.
			NEON_CARPETS[i] = registerBlock("neon_carpet_" + NEON_COLORS[i], key -> new CarpetBlock(BlockBehaviour.Properties.of().setId(key)
					.mapColor(mc)
					.strength(0.1F)
					.sound(SoundType.WOOL)
					.ignitedByLava()
					.lightLevel(state -> 3)), (block, props) -> new DecorBlockItem(block, props, "neon_carpet"));
		}
		// Read by index against TILE_COLORS, so both arrays must stay the same length.
		MapColor[] tileColors = {MapColor.COLOR_PINK, MapColor.COLOR_CYAN, MapColor.COLOR_MAGENTA};
		for (int i = 0; i < TILE_COLORS.length; i++) {
			MapColor mc = tileColors[i];
			// A plain Block with no behaviour of its own: glass sound, 1.2 hardness, light 12. It
			// produces ids such as "glow_tile_rainbow".
			GLOW_TILES[i] = registerBlock("glow_tile_" + TILE_COLORS[i], key -> new Block(BlockBehaviour.Properties.of().setId(key)
					.mapColor(mc)
					.strength(1.2F, 6.0F)
					.sound(SoundType.GLASS)
					.lightLevel(state -> 12)), (block, props) -> new DecorBlockItem(block, props, "glow_tile"));
		}
	}
}
