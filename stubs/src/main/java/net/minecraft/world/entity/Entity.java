// Stand-in for Minecraft's Entity: a type, a level, a position, motion, rotation, synced data, and passengers; the
// level ticks it. No physics: motion moves nothing unless the entity's own tick does.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public abstract class Entity {
	private static final AtomicInteger NEXT_ID = new AtomicInteger();

	private final EntityType<?> type;
	private final int id = NEXT_ID.incrementAndGet();
	private UUID uuid = UUID.randomUUID();
	private Level level;
	protected final RandomSource random = RandomSource.create();
	protected final SynchedEntityData entityData;
	public int tickCount;
	public boolean noPhysics;
	private double x;
	private double y;
	private double z;
	private Vec3 deltaMovement = Vec3.ZERO;
	private float yRot;
	private float xRot;
	private boolean onGround;
	private boolean removed;
	private @Nullable Entity vehicle;
	private final List<Entity> passengers = new ArrayList<>();

	protected Entity(EntityType<?> type, Level level) {
		this.type = type;
		this.level = level;
		SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
		defineSynchedData(builder);
		this.entityData = builder.build();
	}

	protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

	protected abstract void readAdditionalSaveData(ValueInput input);

	protected abstract void addAdditionalSaveData(ValueOutput output);

	public abstract boolean hurtServer(ServerLevel level, DamageSource source, float amount);

	/** Called by the level every tick, after it counted up {@link #tickCount}. */
	public void tick() {
	}

	public EntityType<?> getType() {
		return type;
	}

	public int getId() {
		return id;
	}

	public UUID getUUID() {
		return uuid;
	}

	public void setUUID(UUID uuid) {
		this.uuid = uuid;
	}

	/**
	 * The entity's level, typed as the caller takes it: a ServerPlayer's is a ServerLevel in the game, and generic
	 * typing lets both {@code ServerLevel l = player.level()} and {@code player.level() instanceof ServerLevel l}
	 * compile under Java 17.
	 */
	@SuppressWarnings("unchecked")
	public <L extends Level> L level() {
		return (L) level;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getZ() {
		return z;
	}

	public Vec3 position() {
		return new Vec3(x, y, z);
	}

	public void setPos(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void setPos(Vec3 pos) {
		setPos(pos.x, pos.y, pos.z);
	}

	public BlockPos blockPosition() {
		return new BlockPos(Mth.floor(x), Mth.floor(y), Mth.floor(z));
	}

	public AABB getBoundingBox() {
		return type.getDimensions().makeBoundingBox(x, y, z);
	}

	public double getEyeY() {
		return y + type.getDimensions().height() * 0.85;
	}

	public Vec3 getEyePosition() {
		return new Vec3(x, getEyeY(), z);
	}

	/** Between ticks the stand-in does not interpolate: the same as {@link #getEyePosition()}. */
	public Vec3 getEyePosition(float partialTick) {
		return getEyePosition();
	}

	public Vec3 getViewVector(float partialTick) {
		return getLookAngle();
	}

	/** Turns the drawn head; the stand-in draws no entities. */
	public void setYHeadRot(float yHeadRot) {
	}

	/** The unit vector the entity looks along, from its pitch and yaw. */
	public Vec3 getLookAngle() {
		float pitch = xRot * Mth.DEG_TO_RAD;
		float yaw = -yRot * Mth.DEG_TO_RAD;
		double h = Math.cos(pitch);
		return new Vec3(Math.sin(yaw) * h, -Math.sin(pitch), Math.cos(yaw) * h);
	}

	public double distanceToSqr(double px, double py, double pz) {
		double dx = x - px;
		double dy = y - py;
		double dz = z - pz;
		return dx * dx + dy * dy + dz * dz;
	}

	public double distanceToSqr(Vec3 p) {
		return distanceToSqr(p.x, p.y, p.z);
	}

	public double distanceToSqr(Entity other) {
		return distanceToSqr(other.x, other.y, other.z);
	}

	public float getYRot() {
		return yRot;
	}

	public void setYRot(float yRot) {
		this.yRot = yRot;
	}

	public float getXRot() {
		return xRot;
	}

	public void setXRot(float xRot) {
		this.xRot = xRot;
	}

	public void setDeltaMovement(Vec3 motion) {
		this.deltaMovement = motion;
	}

	public void setDeltaMovement(double dx, double dy, double dz) {
		setDeltaMovement(new Vec3(dx, dy, dz));
	}

	/** Adds to the motion, as a knock or a hop does. */
	public void push(double dx, double dy, double dz) {
		setDeltaMovement(deltaMovement.add(dx, dy, dz));
	}

	/** The stand-in has no gravity to switch off. */
	public void setNoGravity(boolean noGravity) {
	}

	public boolean onGround() {
		return onGround;
	}

	public void setOnGround(boolean onGround) {
		this.onGround = onGround;
	}

	public boolean isRemoved() {
		return removed;
	}

	public boolean isAlive() {
		return !removed;
	}

	/** Removes the entity from its level; riders get off and it gets off what it rides. */
	public void discard() {
		removed = true;
		ejectPassengers();
		stopRiding();
	}

	public boolean isPickable() {
		return false;
	}

	public boolean shouldBeSaved() {
		return !removed && !isPassenger();
	}

	public boolean saveAsPassenger(ValueOutput output) {
		return false;
	}

	// Riding

	public @Nullable Entity getVehicle() {
		return vehicle;
	}

	public boolean isPassenger() {
		return vehicle != null;
	}

	public boolean isVehicle() {
		return !passengers.isEmpty();
	}

	public List<Entity> getPassengers() {
		return List.copyOf(passengers);
	}

	/** Gets on {@code other} (off anything ridden before) and moves to its passenger attachment point. */
	public boolean startRiding(Entity other, boolean force, boolean sendEvent) {
		if (other == this || other.vehicle == this || removed || other.removed) {
			return false;
		}
		stopRiding();
		vehicle = other;
		other.addPassenger(this);
		other.positionRider(this);
		return true;
	}

	public void stopRiding() {
		Entity v = vehicle;
		if (v != null) {
			vehicle = null;
			v.removePassenger(this);
			if (this instanceof LivingEntity living) {
				setPos(v.getDismountLocationForPassenger(living));
			}
		}
	}

	public void ejectPassengers() {
		for (Entity p : List.copyOf(passengers)) {
			p.stopRiding();
		}
	}

	protected void addPassenger(Entity passenger) {
		passengers.add(passenger);
	}

	protected void removePassenger(Entity passenger) {
		passengers.remove(passenger);
	}

	/** Puts a rider at this entity's position plus its attachment point; the level calls it each tick. */
	public void positionRider(Entity passenger) {
		Vec3 at = getPassengerAttachmentPoint(passenger, passenger.type.getDimensions(), 1.0f);
		passenger.setPos(x + at.x, y + at.y, z + at.z);
	}

	protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
		return new Vec3(0, type.getDimensions().height(), 0);
	}

	public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
		return new Vec3(x, y + type.getDimensions().height(), z);
	}
}
