// Stand-in for Minecraft's ItemStack: an item, a count and its data components (the item's defaults plus what was
// set); saved as {id, count, components} with the components that differ from the item's defaults.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

public final class ItemStack {
	public static final ItemStack EMPTY = new ItemStack(null, 0);
	public static final Codec<ItemStack> CODEC = Codec.of(ItemStack::toTree, ItemStack::fromTree);
	/** An empty stack is sent as count 0. */
	public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC =
			StreamCodec.of(ItemStack::write, ItemStack::read);
	public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = StreamCodec.of(
			(buf, stack) -> {
				if (stack.isEmpty()) {
					throw new IllegalArgumentException("Empty ItemStack not allowed");
				}
				write(buf, stack);
			},
			buf -> {
				ItemStack stack = read(buf);
				if (stack.isEmpty()) {
					throw new IllegalArgumentException("Empty ItemStack not allowed");
				}
				return stack;
			});

	private final @Nullable Item item;
	private int count;
	private final Map<DataComponentType<?>, Object> components = new HashMap<>();

	public ItemStack(ItemLike item) {
		this(item, 1);
	}

	public ItemStack(@Nullable ItemLike item, int count) {
		this.item = item == null ? null : item.asItem();
		this.count = count;
		if (this.item != null) {
			components.putAll(this.item.defaultComponents());
		}
	}

	public Item getItem() {
		return item;
	}

	public boolean is(Item other) {
		return !isEmpty() && item == other;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		if (this != EMPTY) {
			this.count = count;
		}
	}

	public void grow(int n) {
		setCount(count + n);
	}

	public void shrink(int n) {
		setCount(count - n);
	}

	public boolean isEmpty() {
		return item == null || count <= 0;
	}

	public int getMaxStackSize() {
		// Reads only the item's default max stack size; a max-stack-size component set on this
		// stack is ignored, unlike Minecraft, where that component decides.
		return isEmpty() ? 64 : item.getDefaultMaxStackSize();
	}

	/** A copy with its own components. */
	public ItemStack copy() {
		return copyWithCount(count);
	}

	public ItemStack copyWithCount(int n) {
		if (isEmpty()) {
			return EMPTY;
		}
		ItemStack copy = new ItemStack(item, n);
		copy.components.clear();
		copy.components.putAll(components);
		return copy;
	}

	/** Takes up to {@code n} off this stack into a new one. */
	public ItemStack split(int n) {
		int take = Math.min(n, count);
		ItemStack out = copyWithCount(take);
		shrink(take);
		return out;
	}

	@SuppressWarnings("unchecked")
	public <T> @Nullable T get(DataComponentType<T> type) {
		return (T) components.get(type);
	}

	@SuppressWarnings("unchecked")
	public <T> T getOrDefault(DataComponentType<T> type, T fallback) {
		return components.containsKey(type) ? (T) components.get(type) : fallback;
	}

	public <T> void set(DataComponentType<T> type, T value) {
		components.put(type, value);
	}

	public Component getHoverName() {
		// A custom name set on the stack is never shown here, unlike Minecraft, where it comes
		// ahead of the item's name; an empty stack gives the literal "Air".
		return isEmpty() ? Component.literal("Air") : item.getName(this);
	}

	public static boolean isSameItem(ItemStack a, ItemStack b) {
		return a.item == b.item;
	}

	public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
		return isSameItem(a, b) && (a.isEmpty() && b.isEmpty() || a.components.equals(b.components));
	}

	/** Same item, count and components. */
	public static boolean matches(ItemStack a, ItemStack b) {
		return a.isEmpty() && b.isEmpty() || a.count == b.count && isSameItemSameComponents(a, b);
	}

	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		return item.use(level, player, hand);
	}

	public int getUseDuration(LivingEntity entity) {
		return item.getUseDuration(this, entity);
	}

	public void releaseUsing(Level level, LivingEntity entity, int timeLeft) {
		item.releaseUsing(this, level, entity, timeLeft);
	}

	public ItemStack finishUsingItem(Level level, LivingEntity entity) {
		return item.finishUsingItem(this, level, entity);
	}

	@Override
	public String toString() {
		return isEmpty() ? "0 air" : count + " " + item;
	}

	/** The components set on this stack that differ from its item's defaults. */
	private Map<DataComponentType<?>, Object> patch() {
		Map<DataComponentType<?>, Object> out = new LinkedHashMap<>();
		components.forEach((type, value) -> {
			if (!Objects.equals(item.defaultComponents().get(type), value)) {
				out.put(type, value);
			}
		});
		return out;
	}

	@SuppressWarnings("unchecked")
	private static DataResult<Object> toTree(ItemStack stack) {
		if (stack.isEmpty()) {
			return DataResult.error(() -> "Empty ItemStack");
		}
		Map<String, Object> tree = new LinkedHashMap<>();
		tree.put("id", BuiltInRegistries.ITEM.getKey(stack.item).toString());
		tree.put("count", stack.count);
		Map<String, Object> comps = new LinkedHashMap<>();
		for (Map.Entry<DataComponentType<?>, Object> e : stack.patch().entrySet()) {
			Codec<Object> codec = (Codec<Object>) e.getKey().codec();
			if (codec != null) {
				DataResult<Object> v = codec.toTree(e.getValue());
				if (v.isError()) {
					return v;
				}
				comps.put(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(e.getKey()).toString(), v.getOrThrow());
			}
		}
		if (!comps.isEmpty()) {
			tree.put("components", comps);
		}
		return DataResult.success(tree);
	}

	@SuppressWarnings("unchecked")
	private static DataResult<ItemStack> fromTree(Object tree) {
		if (!(tree instanceof Map<?, ?> map) || !(map.get("id") instanceof String id)) {
			return DataResult.error(() -> "Not an item stack: " + tree);
		}
		Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
		if (item == null) {
			return DataResult.error(() -> "Unknown item: " + id);
		}
		// The count is taken as given, so 0 or a negative count loads without error, unlike
		// Minecraft's codec, which accepts only 1 to 99; a missing count gives 1.
		ItemStack stack = new ItemStack(item, map.get("count") instanceof Number n ? n.intValue() : 1);
		if (map.get("components") instanceof Map<?, ?> comps) {
			for (Map.Entry<?, ?> e : comps.entrySet()) {
				DataComponentType<Object> type = (DataComponentType<Object>) BuiltInRegistries.DATA_COMPONENT_TYPE
						.getValue(Identifier.parse(String.valueOf(e.getKey())));
				if (type == null || type.codec() == null) {
					return DataResult.error(() -> "Unknown component: " + e.getKey());
				}
				DataResult<Object> v = type.codec().fromTree(e.getValue());
				if (v.isError()) {
					return v.map(x -> null);
				}
				stack.components.put(type, v.getOrThrow());
			}
		}
		return DataResult.success(stack);
	}

	@SuppressWarnings("unchecked")
	private static void write(RegistryFriendlyByteBuf buf, ItemStack stack) {
		if (stack.isEmpty()) {
			ByteBufCodecs.VAR_INT.encode(buf, 0);
			return;
		}
		ByteBufCodecs.VAR_INT.encode(buf, stack.count);
		// The item and each component type go over the wire as id strings here, unlike Minecraft,
		// which sends their numeric registry ids.
		ByteBufCodecs.STRING_UTF8.encode(buf, BuiltInRegistries.ITEM.getKey(stack.item).toString());
		Map<DataComponentType<?>, Object> patch = stack.patch();
		patch.keySet().removeIf(t -> t.streamCodec() == null);
		ByteBufCodecs.VAR_INT.encode(buf, patch.size());
		for (Map.Entry<DataComponentType<?>, Object> e : patch.entrySet()) {
			ByteBufCodecs.STRING_UTF8.encode(buf, BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(e.getKey()).toString());
			((StreamCodec<? super RegistryFriendlyByteBuf, Object>) e.getKey().streamCodec()).encode(buf, e.getValue());
		}
	}

	@SuppressWarnings("unchecked")
	private static ItemStack read(RegistryFriendlyByteBuf buf) {
		int count = ByteBufCodecs.VAR_INT.decode(buf);
		if (count <= 0) {
			return EMPTY;
		}
		ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(ByteBufCodecs.STRING_UTF8.decode(buf))), count);
		for (int n = ByteBufCodecs.VAR_INT.decode(buf); n > 0; n--) {
			DataComponentType<Object> type = (DataComponentType<Object>) BuiltInRegistries.DATA_COMPONENT_TYPE
					.getValue(Identifier.parse(ByteBufCodecs.STRING_UTF8.decode(buf)));
			stack.components.put(type, type.streamCodec().decode(buf));
		}
		return stack;
	}
}
