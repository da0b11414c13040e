// Stand-in for Minecraft's ItemEntity: a stack lying in the level. No motion; each tick, once the pickup delay is
// over, a player who may take it (its target, or anyone) and stands within a block of it gets the stack.
package net.minecraft.world.entity.item;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

public class ItemEntity extends Entity {
	private ItemStack item = ItemStack.EMPTY;
	private int pickupDelay;
	private @Nullable UUID target;

	public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
		super(type, level);
	}

	public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
		super(EntityType.ITEM, level);
		this.item = item;
		setPos(x, y, z);
	}

	public ItemEntity(Level level, double x, double y, double z, ItemStack item, double dx, double dy, double dz) {
		this(level, x, y, z, item);
		setDeltaMovement(dx, dy, dz);
	}

	public ItemStack getItem() {
		return item;
	}

	public void setItem(ItemStack item) {
		this.item = item;
	}

	public void setPickUpDelay(int ticks) {
		this.pickupDelay = ticks;
	}

	/** Only this player may pick the stack up. */
	public void setTarget(@Nullable UUID target) {
		this.target = target;
	}

	@Override
	public void tick() {
		if (pickupDelay > 0) {
			pickupDelay--;
			return;
		}
		if (item.isEmpty()) {
			discard();
			return;
		}
		for (Player p : level().getEntitiesOfClass(Player.class, getBoundingBox().inflate(1.0, 0.5, 1.0))) {
			if (target == null || target.equals(p.getUUID())) {
				p.getInventory().add(item);
				if (item.isEmpty()) {
					discard();
					return;
				}
			}
		}
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		return false;
	}
}
