/*
 * A hitbox-less, undamageable entity that players ride while seated. It removes itself once it has
 * no passenger or once the block at its position is neither an arcade stool nor a SeatProvider. No
 * synced or saved data is kept, and it is not saved with the world or written out with its rider.
 * Passengers sit at its origin and dismount 0.35 above it.
 */
package com.example.entity;

import com.example.block.decor.ArcadeStoolBlock;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/** Invisible mount that carries a seated player. */
public class SeatEntity extends Entity {
    public SeatEntity(EntityType<? extends SeatEntity> type, Level level) {
        super(type, level);
        // No collision-driven movement, so the seat stays exactly where it is placed.
        this.noPhysics = true;
    }

    /**
     * Only builds and positions the seat; the caller must add it to the level and mount the rider.
     */
    public static SeatEntity create(Level level, double x, double y, double z) {
        SeatEntity seat = new SeatEntity(ModEntities.SEAT, level);
        seat.setPos(x, y, z);
        return seat;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Any damage is refused, so the seat cannot be destroyed by attacks.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {}

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {}

    @Override
    public void tick() {
        super.tick();
        // Self-destruct when emptied, or when no longer on a seat block.
        if (!this.level().isClientSide() && tickCount > 1
                && (getPassengers().isEmpty()
                || (!(this.level().getBlockState(blockPosition()).getBlock() instanceof ArcadeStoolBlock)
                && !(this.level().getBlockState(blockPosition()).getBlock() instanceof SeatProvider)))) {
            // Passengers are ejected before the discard so the rider is not removed along with the
            // seat.
            this.ejectPassengers();
            this.discard();
        }
    }

    @Override
    protected void removePassenger(Entity passenger) {
        super.removePassenger(passenger);
        // Removal is server-side only and happens when the last rider leaves, without waiting for
        // the next tick.
        if (!this.level().isClientSide() && getPassengers().isEmpty()) {
            this.discard();
        }
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        // The rider is attached at the seat's own position, with no offset.
        return Vec3.ZERO;
    }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        // Dismounting places the rider 0.35 above the seat, at the same x and z.
        return new Vec3(this.getX(), this.getY() + 0.35D, this.getZ());
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public boolean saveAsPassenger(ValueOutput output) {
        // The seat is not written out with its rider, so saved players are never restored seated.
        return false;
    }
}
