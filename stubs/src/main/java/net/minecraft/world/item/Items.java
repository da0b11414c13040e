// Stand-in for Minecraft's Items: the vanilla items the mod names, registered under minecraft:.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Items {
	public static final Item ARROW = register("arrow");
	public static final Item BOW = register("bow");
	public static final Item BRICKS = register("bricks");
	public static final Item CARROT_ON_A_STICK = register("carrot_on_a_stick");
	public static final Item DIAMOND = register("diamond");
	public static final Item EMERALD = register("emerald");
	public static final Item ENDER_EYE = register("ender_eye");
	public static final Item ENDER_PEARL = register("ender_pearl");
	public static final Item FILLED_MAP = register("filled_map");
	public static final Item GOLD_BLOCK = register("gold_block");
	public static final Item GOLD_INGOT = register("gold_ingot");
	public static final Item GOLD_NUGGET = register("gold_nugget");
	public static final Item MINECART = register("minecart");
	public static final Item PAINTING = register("painting");
	public static final Item PHANTOM_MEMBRANE = register("phantom_membrane");
	public static final Item REDSTONE = register("redstone");
	public static final Item SHEARS = register("shears");
	public static final Item SKELETON_SKULL = register("skeleton_skull");
	public static final Item SLIME_BALL = register("slime_ball");
	public static final Item SNOWBALL = register("snowball");
	public static final Item SUNFLOWER = register("sunflower");
	public static final Item WARPED_FUNGUS_ON_A_STICK = register("warped_fungus_on_a_stick");
	public static final Item ZOMBIE_HEAD = register("zombie_head");

	private Items() {}

	private static Item register(String name) {
		ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
		// Every item gets default properties: a max stack of 64, an "item." name and no block. Bow
		// and shears stack to 64 here, not 1 as in Minecraft, and bricks and gold block are plain
		// items rather than block items.
		return Registry.register(BuiltInRegistries.ITEM, key, new Item(new Item.Properties().setId(key)));
	}
}
