// Stand-in for Minecraft's Item: its settings and default components, its name and tooltip, and the use hooks (use,
// held use with its duration, release and finish; eating for items with a consumable).
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.jspecify.annotations.Nullable;

public class Item implements ItemLike {
	static final Map<Block, Item> BY_BLOCK = new HashMap<>();

	private final Properties properties;

	public Item(Properties properties) {
		this.properties = properties;
	}

	@Override
	public Item asItem() {
		return this;
	}

	/** The item of a block, or null if it has none. */
	public static @Nullable Item byBlock(Block block) {
		return BY_BLOCK.get(block);
	}

	/** {@code item.<namespace>.<path>} (or {@code block.} with the block prefix) from the id the properties were given. */
	public String getDescriptionId() {
		return properties.id == null ? "item.unregistered"
				: (properties.blockPrefix ? "block." : "item.") + properties.id.identifier().getNamespace() + "."
						+ properties.id.identifier().getPath();
	}

	public Component getName(ItemStack stack) {
		return Component.translatable(getDescriptionId());
	}

	public int getDefaultMaxStackSize() {
		return properties.maxStackSize;
	}

	/** The components every new stack of this item starts with. */
	Map<DataComponentType<?>, Object> defaultComponents() {
		return properties.components;
	}

	@Nullable ResourceKey<JukeboxSong> jukeboxSong() {
		return properties.jukeboxSong;
	}

	public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
			Consumer<Component> tooltip, TooltipFlag flag) {
	}

	/** Right-click with the item in hand: a consumable starts being eaten; other items do nothing. */
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		if (properties.consumable != null) {
			player.startUsingItem(hand);
			return InteractionResult.CONSUME;
		}
		return InteractionResult.PASS;
	}

	/** Right-click on a block with the item, after the block passed. */
	public InteractionResult useOn(UseOnContext context) {
		return InteractionResult.PASS;
	}

	/** How many ticks use can be held: a consumable's eating time, else 0. */
	public int getUseDuration(ItemStack stack, LivingEntity entity) {
		return properties.consumable != null ? properties.consumable.consumeTicks() : 0;
	}

	/** Use let go with {@code timeLeft} ticks of the duration left; true if that did something. */
	public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
		return false;
	}

	/** Use held for the whole duration: a consumable is eaten (one taken, unless the player has infinite materials). */
	public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
		if (properties.consumable != null && !(entity instanceof Player p && p.hasInfiniteMaterials())) {
			stack.shrink(1);
		}
		return stack;
	}

	@Override
	public String toString() {
		return properties.id == null ? "unregistered item" : properties.id.identifier().toString();
	}

	/** What a tooltip may look up; the stand-in offers nothing. */
	public interface TooltipContext {
	}

	public static class Properties {
		int maxStackSize = 64;
		Rarity rarity = Rarity.COMMON;
		boolean blockPrefix;
		@Nullable ResourceKey<JukeboxSong> jukeboxSong;
		@Nullable ResourceKey<Item> id;
		@Nullable Consumable consumable;
		final Map<DataComponentType<?>, Object> components = new HashMap<>();

		public Properties stacksTo(int max) {
			this.maxStackSize = max;
			return this;
		}

		public Properties rarity(Rarity rarity) {
			this.rarity = rarity;
			return this;
		}

		public Properties jukeboxPlayable(ResourceKey<JukeboxSong> song) {
			this.jukeboxSong = song;
			return this;
		}

		public Properties setId(ResourceKey<Item> id) {
			this.id = id;
			return this;
		}

		/** Names the item {@code block.<ns>.<path>}, as its block. */
		public Properties useBlockDescriptionPrefix() {
			this.blockPrefix = true;
			return this;
		}

		public <T> Properties component(DataComponentType<T> type, T value) {
			components.put(type, value);
			return this;
		}

		/** Edible: eaten over the consumable's time (nutrition is not kept by the stand-in). */
		public Properties food(FoodProperties food, Consumable consumable) {
			this.consumable = consumable;
			return this;
		}
	}
}
