package com.example.entity;

import com.example.arcade.SkeeBallManager;
import com.example.arcade.SkeeBallSim;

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
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * One skee-ball rolling down a lane.
 *
 * <p>The entity does <b>no physics</b>. {@link SkeeBallSim} does, and this class only
 * maps the result from lane coordinates onto world space and plays the effects.
 */
public class SkeeBallEntity extends ThrowableItemProjectile {
    // The lane and the launch parameters; clients rebuild the simulation from them.
    private static final EntityDataAccessor<BlockPos> LANE =
            SynchedEntityData.defineId(SkeeBallEntity.class, EntityDataSerializers.BLOCK_POS);
    private static final EntityDataAccessor<Integer> FACING =
            SynchedEntityData.defineId(SkeeBallEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> POWER =
            SynchedEntityData.defineId(SkeeBallEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> AIM =
            SynchedEntityData.defineId(SkeeBallEntity.class, EntityDataSerializers.FLOAT);

    /** Built locally on every side; never synced. */
    private @Nullable SkeeBallSim sim;
    /**
     * Set once the landing is reported, so ballLanded runs a single time even though done() stays
     * true for the remaining ticks.
     */
    private boolean reported;
    /** Ticks spent after the simulation finished, until removal. */
    private int doneTicks;

    public SkeeBallEntity(EntityType<? extends SkeeBallEntity> type, Level level) {
        super(type, level);
    }

    public SkeeBallEntity(Level level, LivingEntity owner, BlockPos lane, Direction facing,
                          float power, float aim) {
        super(ModEntities.SKEE_BALL, owner, level, new ItemStack(Items.SLIME_BALL));
        // Stores an immutable copy so the synced lane cannot change if the caller later mutates
        // its position.
        this.entityData.set(LANE, lane.immutable());
        this.entityData.set(FACING, facing.get2DDataValue());
        this.entityData.set(POWER, power);
        this.entityData.set(AIM, aim);
        this.sim = new SkeeBallSim(power, aim);
        // Places the ball at the simulation's starting point at once, before its first tick.
        setPos(worldPos(sim));
        setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(LANE, BlockPos.ZERO);
        builder.define(FACING, Direction.NORTH.get2DDataValue());
        builder.define(POWER, 0.5f);
        builder.define(AIM, 0f);
    }

    @Override
    protected Item getDefaultItem() {
        return Items.SLIME_BALL;
    }

    public BlockPos lane() {
        return this.entityData.get(LANE);
    }

    public Direction facing() {
        return Direction.from2DDataValue(this.entityData.get(FACING));
    }

    /** Mount the simulation's lane position onto world space. */
    private Vec3 worldPos(SkeeBallSim s) {
        BlockPos lane = lane();
        Direction f = facing();
        Direction right = f.getClockWise();
        // Lane-local a runs along the facing and c runs to its right. For example, with the lane
        // at (10, 64, 20) facing north (right is east), a = 2 and c = 0.5 give x = 11 and z =
        // 18.5.
        double x = lane.getX() + 0.5 + f.getStepX() * s.a + right.getStepX() * s.c;
        double z = lane.getZ() + 0.5 + f.getStepZ() * s.a + right.getStepZ() * s.c;
        // Height comes from the simulation, offset down so the ball sits on the board.
        return new Vec3(x, lane.getY() + s.y - SkeeBallSim.R, z);
    }

    @Override
    public void tick() {
        // The thrower's side builds the sim at spawn; elsewhere it is built from the
        // synced power and aim once the entity has ticked.
        if (sim == null) {
            // Without a sim, tick 0 is skipped and the ball does not move until the simulation is
            // built from the synced power and aim.
            if (tickCount < 1) return;
            sim = new SkeeBallSim(entityData.get(POWER), entityData.get(AIM));
        }
        SkeeBallSim s = sim;
        // Event flags are cleared before stepping, so serverFx sees only this tick's events.
        s.clearEvents();
        s.step();

        Vec3 p = worldPos(s);
        // Must run before setPos, since the delta is taken from the previous position.
        setDeltaMovement(p.subtract(position())); // clients read motion for smooth lerp
        setPos(p);

        if (level() instanceof ServerLevel server) {
            serverFx(server, s, p);
            if (s.done() && !reported) {
                reported = true;
                SkeeBallManager.ballLanded(this, s);
            }
            // Discards on the third done tick (doneTicks 1, 2, 3). The report above always happens
            // before the ball is removed.
            if (s.done() && ++doneTicks > 2) discard();
        } else if (s.phase == SkeeBallSim.Phase.AIR && tickCount % 2 == 0) {
            // Client-only trail: one particle every other tick while the ball is airborne.
            level().addParticle(ParticleTypes.ITEM_SLIME, p.x, p.y + 0.05, p.z, 0, 0, 0);
        }
    }

    private void serverFx(ServerLevel level, SkeeBallSim s, Vec3 p) {
        // Every third tick while rolling. For example, va = 0.2 gives pitch 0.95.
        if (s.phase == SkeeBallSim.Phase.ROLL && tickCount % 3 == 0) {
            // Pitch rises with the ball's speed.
            level.playSound(null, p.x, p.y, p.z, SoundEvents.WOOD_STEP, SoundSource.BLOCKS,
                    0.35f, 0.55f + (float) s.va * 2.0f);
        }
        if (s.evLaunch) level.playSound(null, p.x, p.y, p.z, SoundEvents.WOOD_HIT, SoundSource.BLOCKS, 0.5f, 1.3f);
        if (s.evRail) level.playSound(null, p.x, p.y, p.z, SoundEvents.WOOD_HIT, SoundSource.BLOCKS, 0.3f, 1.8f);
        if (s.evBack) level.playSound(null, p.x, p.y, p.z, SoundEvents.WOOD_PLACE, SoundSource.BLOCKS, 0.9f, 0.6f);
        if (s.evLand) {
            level.playSound(null, p.x, p.y, p.z, SoundEvents.SLIME_SQUISH_SMALL, SoundSource.BLOCKS, 0.7f, 1.0f);
            level.sendParticles(ParticleTypes.ITEM_SLIME, p.x, p.y, p.z, 5, 0.05, 0.02, 0.05, 0.02);
        }
    }

    @Override
    public boolean isPickable() {
        // The ball cannot be targeted or hit.
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        return false; // never persists mid-roll
    }
}
