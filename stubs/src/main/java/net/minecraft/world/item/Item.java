// Stand-in for Minecraft's Item: its settings, name and tooltip hooks.
package net.minecraft.world.item;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.component.TooltipDisplay;

import org.jspecify.annotations.Nullable;

public class Item {
	private final Properties properties;

	public Item(Properties properties) {
		this.properties = properties;
	}

	/** {@code item.<namespace>.<path>} from the id the properties were given. */
	public String getDescriptionId() {
		return properties.id == null ? "item.unregistered"
				: "item." + properties.id.identifier().getNamespace() + "." + properties.id.identifier().getPath();
	}

	public Component getName(ItemStack stack) {
		return Component.translatable(getDescriptionId());
	}

	public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
			Consumer<Component> tooltip, TooltipFlag flag) {
	}

	/** What a tooltip may look up; the stand-in offers nothing. */
	public interface TooltipContext {
	}

	public static class Properties {
		int maxStackSize = 64;
		Rarity rarity = Rarity.COMMON;
		@Nullable ResourceKey<JukeboxSong> jukeboxSong;
		@Nullable ResourceKey<Item> id;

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
	}
}
