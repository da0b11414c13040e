// Stand-in for Minecraft's Player: a named living entity with an inventory whose selected slot is the main hand,
// abilities from its game mode, sneaking, and the chat and overlay (action bar) messages it is sent, kept in order.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

public abstract class Player extends LivingEntity {
	private final String name;
	private final Inventory inventory = new Inventory();
	private final Abilities abilities = new Abilities();
	private GameType gameMode = GameType.SURVIVAL;
	private boolean shiftKeyDown;
	public AbstractContainerMenu containerMenu = new AbstractContainerMenu() {};
	private final List<Component> chatMessages = new ArrayList<>();
	private final List<Component> overlayMessages = new ArrayList<>();

	protected Player(Level level, String name) {
		super(EntityType.PLAYER, level);
		setUUID(UUIDUtil.createOfflinePlayerUUID(name));
		this.name = name;
	}

	public Inventory getInventory() {
		return inventory;
	}

	public Abilities getAbilities() {
		return abilities;
	}

	@Override
	public ItemStack getItemInHand(InteractionHand hand) {
		return inventory.getItem(hand == InteractionHand.MAIN_HAND ? inventory.getSelectedSlot() : Inventory.SLOT_OFFHAND);
	}

	@Override
	public void setItemInHand(InteractionHand hand, ItemStack stack) {
		inventory.setItem(hand == InteractionHand.MAIN_HAND ? inventory.getSelectedSlot() : Inventory.SLOT_OFFHAND, stack);
	}

	/** Switches the game mode and the abilities that go with it. */
	public void setGameMode(GameType mode) {
		this.gameMode = mode;
		abilities.instabuild = mode == GameType.CREATIVE;
		abilities.mayBuild = mode == GameType.SURVIVAL || mode == GameType.CREATIVE;
	}

	public boolean isSpectator() {
		return gameMode == GameType.SPECTATOR;
	}

	/** Creative players take nothing from their stacks. */
	public boolean hasInfiniteMaterials() {
		return abilities.instabuild;
	}

	public boolean mayBuild() {
		return abilities.mayBuild;
	}

	public boolean isShiftKeyDown() {
		return shiftKeyDown;
	}

	public void setShiftKeyDown(boolean down) {
		this.shiftKeyDown = down;
	}

	/** Sneaking turns a right-click into its secondary use. */
	public boolean isSecondaryUseActive() {
		return shiftKeyDown;
	}

	public Component getName() {
		return Component.literal(name);
	}

	public Component getDisplayName() {
		return getName();
	}

	public String getPlainTextName() {
		return name;
	}

	/** Throws a stack from eye height into the level as an item entity, which can be picked up after 2 seconds. */
	public @Nullable ItemEntity drop(ItemStack stack, boolean randomly) {
		if (stack.isEmpty()) {
			return null;
		}
		ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
		item.setPickUpDelay(40);
		level().addFreshEntity(item);
		return item;
	}

	/** A chat message to this player. */
	public void sendSystemMessage(Component message) {
		chatMessages.add(message);
	}

	/** An action-bar message to this player. */
	public void sendOverlayMessage(Component message) {
		overlayMessages.add(message);
	}

	public List<Component> chatMessages() {
		return chatMessages;
	}

	public List<Component> overlayMessages() {
		return overlayMessages;
	}
}
