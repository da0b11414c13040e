package com.example.entity;

import com.example.ModItems;
import com.example.arcade.HoopManager;
import com.example.arcade.HoopSim;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/** A thrown ball whose motion comes from a {@link HoopSim} stepped every tick. The sim works in
 *  play-plane (a, y, c) coordinates, which are mapped to the world relative to the machine. */
public class HoopBallEntity extends ThrowableItemProjectile {
    /**
     * These are synced so the client can build the same HoopSim and run the flight itself.
     */
    private static final EntityDataAccessor<BlockPos> MACHINE = SynchedEntityData.defineId(HoopBallEntity.class, EntityDataSerializers.BLOCK_POS);
    private static final EntityDataAccessor<Integer> FACING = SynchedEntityData.defineId(HoopBallEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Vector3fc> P0 = SynchedEntityData.defineId(HoopBallEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Vector3fc> V0 = SynchedEntityData.defineId(HoopBallEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Long> PHASE = SynchedEntityData.defineId(HoopBallEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Boolean> FIRE = SynchedEntityData.defineId(HoopBallEntity.class, EntityDataSerializers.BOOLEAN);

    private @Nullable HoopSim sim; // built in the constructor, or on the first tick from synced data
    private boolean resolved;   // score/miss already notified
    private int doneTicks;

    public long sessionId;
    public int multiplier = 1;
    public int thrownTicksLeft;

    /** Required by the registry. */
    public HoopBallEntity(EntityType<? extends HoopBallEntity> type, Level level) {
        super(type, level);
    }

    /** @param s start position and @param v start velocity, both in play-plane (a, y, c) coordinates. */
    public HoopBallEntity(Level level, LivingEntity owner, BlockPos machine, Direction facing,
                          Vector3f s, Vector3f v, long phase, boolean fire) {
        super(ModEntities.HOOP_BALL, owner, level, new ItemStack(ModItems.ARCADE_BASKETBALL));
        // Stored immutable so a mutable position passed in can't change later.
        entityData.set(MACHINE, machine.immutable());
        entityData.set(FACING, facing.get2DDataValue());
        entityData.set(P0, s);
        entityData.set(V0, v);
        entityData.set(PHASE, phase);
        entityData.set(FIRE, fire);
        // Built only after all synced values are set, because newSim reads them.
        this.sim = newSim();
        this.setPos(worldPos(sim));
        this.setNoGravity(true);       // the sim owns motion
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(MACHINE, BlockPos.ZERO);
        builder.define(FACING, Direction.NORTH.get2DDataValue());
        builder.define(P0, new Vector3f());
        builder.define(V0, new Vector3f());
        builder.define(PHASE, HoopSim.NO_MOVE);
        builder.define(FIRE, false);
    }

    @Override
    protected Item getDefaultItem() {
        return ModItems.ARCADE_BASKETBALL;
    }

    public BlockPos machine() {
        return entityData.get(MACHINE);
    }

    public Direction facing() {
        return Direction.from2DDataValue(entityData.get(FACING));
    }

    private HoopSim newSim() {
        Vector3fc p = entityData.get(P0);
        Vector3fc v = entityData.get(V0);
        return new HoopSim(p.x(), p.y(), p.z(), v.x(), v.y(), v.z(), entityData.get(PHASE));
    }

    /** Map a play-plane (a, y, c) to the world point in front of/beside the machine floor:
     *  (a, c) form a floor displacement along the facing axis (+ its 90-degree right). */
    public static Vec3 toWorld(BlockPos machine, Direction f, double a, double y, double c) {
        Direction right = f.getClockWise();
        // The +0.5 centres the point on the machine block. For example, facing NORTH (right is
        // EAST), a = 2 and c = 1 give x + 1.5 and z - 1.5.
        double x = machine.getX() + 0.5 + f.getStepX() * a + right.getStepX() * c;
        double z = machine.getZ() + 0.5 + f.getStepZ() * a + right.getStepZ() * c;
        return new Vec3(x, machine.getY() + y, z);
    }

    private Vec3 worldPos(HoopSim s) {
        // the entity sits 0.12 below the sim's height
        return toWorld(machine(), facing(), s.a, s.y - HoopSim.R, s.c);
    }

    @Override
    public void tick() {
        // On the client the entity comes through the registry constructor, so the sim is built
        // once synced data has arrived.
        if (sim == null) {
            if (tickCount < 1) return; // entity data not synced to the client yet
            sim = newSim();
        }
        HoopSim s = sim;
        // The sim sets the position directly. Delta movement only records this tick's
        // displacement.
        s.step();
        Vec3 p = worldPos(s);
        this.setDeltaMovement(p.subtract(this.position()));
        this.setPos(p);

        // Only the server notifies HoopManager and plays sounds.
        if (this.level() instanceof ServerLevel sl) {
            serverFx(sl, s, p);
            // resolved allows one notification per ball. A score is checked first, so it wins over
            // a miss on the same tick.
            if (s.evScore && !resolved) { resolved = true; HoopManager.ballScored(this, s); }
            if ((s.evFirstFloor || s.done) && !resolved) { resolved = true; HoopManager.ballMissed(this); }
            // Removal happens on the second tick the sim reports done.
            if (s.done && ++doneTicks > 1) {
                if (s.returned) { // returned ball: poof and thud, then remove
                    sl.sendParticles(ParticleTypes.POOF, p.x, p.y + 0.1, p.z, 3, 0.05, 0.05, 0.05, 0.01);
                    sl.playSound(null, p.x, p.y, p.z, SoundEvents.WOOD_HIT, SoundSource.BLOCKS, 0.4f, 0.6f);
                }
                this.discard();
            }
        } else if (entityData.get(FIRE) && !s.done) {
            // Flame shots trail fire and smoke on the client until the sim is done.
            this.level().addParticle(ParticleTypes.FLAME, p.x, p.y + HoopSim.R, p.z, 0, 0.01, 0);
            // Smoke appears on every other tick.
            if (tickCount % 2 == 0) this.level().addParticle(ParticleTypes.SMOKE, p.x, p.y + HoopSim.R, p.z, 0, 0.01, 0);
        }
    }

    private void serverFx(ServerLevel sl, HoopSim s, Vec3 p) {
        if (s.evRim) {
            // Pitch varies between 1.4 and 1.7 per rim hit.
            sl.playSound(null, p.x, p.y, p.z, SoundEvents.CHAIN_HIT, SoundSource.BLOCKS, 0.9f, 1.4f + random.nextFloat() * 0.3f);
            // faint ringing from the iron hoop
            sl.playSound(null, p.x, p.y, p.z, SoundEvents.ANVIL_LAND, SoundSource.BLOCKS, 0.12f, 2.0f);
        }
        if (s.evBoard) sl.playSound(null, p.x, p.y, p.z, SoundEvents.WOOD_HIT, SoundSource.BLOCKS, 0.9f, 0.7f);
        if (s.evNet) sl.playSound(null, p.x, p.y, p.z, SoundEvents.WOOL_HIT, SoundSource.BLOCKS, 0.5f, 1.3f);
        if (s.evFloor) sl.playSound(null, p.x, p.y, p.z, SoundEvents.WOOD_HIT, SoundSource.BLOCKS, 0.5f, 0.5f);
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    /**
     * The flight state exists only in memory, so the ball isn't written with the level.
     */
    @Override
    public boolean shouldBeSaved() {
        return false;
    }
}
