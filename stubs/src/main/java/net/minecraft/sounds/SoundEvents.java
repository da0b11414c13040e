// Stand-in for Minecraft's SoundEvents: the vanilla sounds the mod plays (ids are the constant names in lower case;
// the ones the game keeps as holders are holders here too).
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class SoundEvents {
	public static final SoundEvent ALLAY_ITEM_GIVEN = sound("allay_item_given");
	public static final SoundEvent AMETHYST_BLOCK_CHIME = sound("amethyst_block_chime");
	public static final SoundEvent ANVIL_LAND = sound("anvil_land");
	public static final SoundEvent ARROW_HIT_PLAYER = sound("arrow_hit_player");
	public static final SoundEvent ARROW_SHOOT = sound("arrow_shoot");
	public static final SoundEvent AXOLOTL_IDLE_AIR = sound("axolotl_idle_air");
	public static final SoundEvent BAT_HURT = sound("bat_hurt");
	public static final SoundEvent BEE_POLLINATE = sound("bee_pollinate");
	public static final SoundEvent BONE_BLOCK_BREAK = sound("bone_block_break");
	public static final SoundEvent BONE_BLOCK_HIT = sound("bone_block_hit");
	public static final SoundEvent BOOK_PAGE_TURN = sound("book_page_turn");
	public static final Holder.Reference<SoundEvent> CAT_PURR_BABY = holder("cat_purr_baby");
	public static final SoundEvent CHAIN_HIT = sound("chain_hit");
	public static final SoundEvent CHEST_OPEN = sound("chest_open");
	public static final SoundEvent COMPARATOR_CLICK = sound("comparator_click");
	public static final SoundEvent CREEPER_HURT = sound("creeper_hurt");
	public static final SoundEvent CREEPER_PRIMED = sound("creeper_primed");
	public static final SoundEvent DYE_USE = sound("dye_use");
	public static final SoundEvent ENDERMAN_TELEPORT = sound("enderman_teleport");
	public static final SoundEvent ENDERMITE_HURT = sound("endermite_hurt");
	public static final SoundEvent EXPERIENCE_ORB_PICKUP = sound("experience_orb_pickup");
	public static final SoundEvent FIREWORK_ROCKET_BLAST = sound("firework_rocket_blast");
	public static final SoundEvent FIREWORK_ROCKET_LARGE_BLAST = sound("firework_rocket_large_blast");
	public static final SoundEvent FIREWORK_ROCKET_LAUNCH = sound("firework_rocket_launch");
	public static final SoundEvent FIREWORK_ROCKET_TWINKLE = sound("firework_rocket_twinkle");
	public static final SoundEvent FROG_AMBIENT = sound("frog_ambient");
	public static final Holder.Reference<SoundEvent> GENERIC_EAT = holder("generic_eat");
	public static final Holder.Reference<SoundEvent> GENERIC_EXPLODE = holder("generic_explode");
	public static final SoundEvent GRASS_BREAK = sound("grass_break");
	public static final SoundEvent HONEY_BLOCK_SLIDE = sound("honey_block_slide");
	public static final SoundEvent ITEM_FRAME_ADD_ITEM = sound("item_frame_add_item");
	public static final SoundEvent ITEM_FRAME_REMOVE_ITEM = sound("item_frame_remove_item");
	public static final SoundEvent ITEM_PICKUP = sound("item_pickup");
	public static final SoundEvent LAVA_POP = sound("lava_pop");
	public static final SoundEvent LEVER_CLICK = sound("lever_click");
	public static final Holder.Reference<SoundEvent> NOTE_BLOCK_BANJO = holder("note_block_banjo");
	public static final Holder.Reference<SoundEvent> NOTE_BLOCK_BASEDRUM = holder("note_block_basedrum");
	public static final Holder.Reference<SoundEvent> NOTE_BLOCK_BASS = holder("note_block_bass");
	public static final Holder.Reference<SoundEvent> NOTE_BLOCK_BELL = holder("note_block_bell");
	public static final Holder.Reference<SoundEvent> NOTE_BLOCK_BIT = holder("note_block_bit");
	public static final Holder.Reference<SoundEvent> NOTE_BLOCK_CHIME = holder("note_block_chime");
	public static final Holder.Reference<SoundEvent> NOTE_BLOCK_COW_BELL = holder("note_block_cow_bell");
	public static final Holder.Reference<SoundEvent> NOTE_BLOCK_DIDGERIDOO = holder("note_block_didgeridoo");
	public static final Holder.Reference<SoundEvent> NOTE_BLOCK_FLUTE = holder("note_block_flute");
	public static final Holder.Reference<SoundEvent> NOTE_BLOCK_GUITAR = holder("note_block_guitar");
	public static final Holder.Reference<SoundEvent> NOTE_BLOCK_HARP = holder("note_block_harp");
	public static final Holder.Reference<SoundEvent> NOTE_BLOCK_HAT = holder("note_block_hat");
	public static final Holder.Reference<SoundEvent> NOTE_BLOCK_IRON_XYLOPHONE = holder("note_block_iron_xylophone");
	public static final Holder.Reference<SoundEvent> NOTE_BLOCK_PLING = holder("note_block_pling");
	public static final Holder.Reference<SoundEvent> NOTE_BLOCK_SNARE = holder("note_block_snare");
	public static final Holder.Reference<SoundEvent> NOTE_BLOCK_XYLOPHONE = holder("note_block_xylophone");
	public static final SoundEvent PHANTOM_DEATH = sound("phantom_death");
	public static final SoundEvent PHANTOM_FLAP = sound("phantom_flap");
	public static final SoundEvent PHANTOM_HURT = sound("phantom_hurt");
	public static final Holder.Reference<SoundEvent> PIG_AMBIENT_BABY = holder("pig_ambient_baby");
	public static final Holder.Reference<SoundEvent> PIG_EAT_BABY = holder("pig_eat_baby");
	public static final Holder.Reference<SoundEvent> PIG_HURT_BABY = holder("pig_hurt_baby");
	public static final Holder.Reference<SoundEvent> PIG_SADDLE = holder("pig_saddle");
	public static final SoundEvent PISTON_CONTRACT = sound("piston_contract");
	public static final SoundEvent PISTON_EXTEND = sound("piston_extend");
	public static final SoundEvent PLAYER_ATTACK_SWEEP = sound("player_attack_sweep");
	public static final SoundEvent PLAYER_LEVELUP = sound("player_levelup");
	public static final SoundEvent SILVERFISH_AMBIENT = sound("silverfish_ambient");
	public static final SoundEvent SILVERFISH_DEATH = sound("silverfish_death");
	public static final SoundEvent SKELETON_AMBIENT = sound("skeleton_ambient");
	public static final SoundEvent SLIME_SQUISH = sound("slime_squish");
	public static final SoundEvent SLIME_SQUISH_SMALL = sound("slime_squish_small");
	public static final SoundEvent SNOWBALL_THROW = sound("snowball_throw");
	public static final SoundEvent STONE_BREAK = sound("stone_break");
	public static final SoundEvent STONE_HIT = sound("stone_hit");
	public static final SoundEvent STONE_PLACE = sound("stone_place");
	public static final SoundEvent STRIDER_EAT = sound("strider_eat");
	public static final SoundEvent STRIDER_HAPPY = sound("strider_happy");
	public static final SoundEvent STRIDER_HURT = sound("strider_hurt");
	public static final Holder.Reference<SoundEvent> UI_BUTTON_CLICK = holder("ui_button_click");
	public static final SoundEvent UI_CARTOGRAPHY_TABLE_TAKE_RESULT = sound("ui_cartography_table_take_result");
	public static final SoundEvent UI_TOAST_CHALLENGE_COMPLETE = sound("ui_toast_challenge_complete");
	public static final SoundEvent VILLAGER_NO = sound("villager_no");
	public static final SoundEvent VILLAGER_WORK_LIBRARIAN = sound("villager_work_librarian");
	public static final SoundEvent VILLAGER_YES = sound("villager_yes");
	public static final SoundEvent WOOD_BREAK = sound("wood_break");
	public static final SoundEvent WOOD_HIT = sound("wood_hit");
	public static final SoundEvent WOOD_PLACE = sound("wood_place");
	public static final SoundEvent WOOD_STEP = sound("wood_step");
	public static final SoundEvent WOOL_BREAK = sound("wool_break");
	public static final SoundEvent WOOL_HIT = sound("wool_hit");
	public static final SoundEvent ZOMBIE_AMBIENT = sound("zombie_ambient");
	public static final SoundEvent ZOMBIE_HURT = sound("zombie_hurt");

	private SoundEvents() {}

	/**
	 * Minecraft registers each sound event in the sound event registry under a dotted id, such as
	 * entity.zombie.hurt for ZOMBIE_HURT; here nothing is registered and the id is the underscored
	 * name, as zombie_hurt.
	 */
	private static SoundEvent sound(String name) {
		return SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace(name));
	}

	/**
	 * The holder here is built straight from its key and event, not taken from the sound event
	 * registry as in Minecraft, so that registry holds no entry for it.
	 */
	private static Holder.Reference<SoundEvent> holder(String name) {
		Identifier id = Identifier.withDefaultNamespace(name);
		return new Holder.Reference<>(ResourceKey.create(Registries.SOUND_EVENT, id), SoundEvent.createVariableRangeEvent(id));
	}
}
