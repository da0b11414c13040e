/*
 * Registers the mod's entity types with the game registry during class initialisation. Each type
 * is built from its constructor reference with a small hitbox and is barred from summon commands.
 * register has an empty body; calling it only loads the class so that these static registrations
 * run.
 */
package com.example.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/** Registered entity types. */
public final class ModEntities {
    /**
     * Holds static registrations only and is never instantiated.
     */
    private ModEntities() {}

    public static final ResourceKey<EntityType<?>> SKEE_BALL_KEY =
            ResourceKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("minigamesarcade", "skee_ball"));
    /**
     * Skee ball: a 0.25 cube with tracking range 4 and updates every 20 ticks. It is not saved
     * with the world.
     */
    public static final EntityType<SkeeBallEntity> SKEE_BALL = Registry.register(BuiltInRegistries.ENTITY_TYPE,
            SKEE_BALL_KEY,
            EntityType.Builder.of(SkeeBallEntity::new, MobCategory.MISC)
                    .sized(0.25f, 0.25f)
                    .clientTrackingRange(4).updateInterval(20).noSave().noSummon()
                    .build(SKEE_BALL_KEY));

    /** The basketball thrown at the hoop machine. */
    public static final ResourceKey<EntityType<?>> HOOP_BALL_KEY =
            ResourceKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("minigamesarcade", "hoop_ball"));
    /**
     * Same shape as the skee ball, but tracked at range 6.
     */
    public static final EntityType<HoopBallEntity> HOOP_BALL = Registry.register(BuiltInRegistries.ENTITY_TYPE,
            HOOP_BALL_KEY,
            EntityType.Builder.of(HoopBallEntity::new, MobCategory.MISC)
                    .sized(0.25f, 0.25f)
                    .clientTrackingRange(6).updateInterval(20).noSave().noSummon()
                    .build(HOOP_BALL_KEY));

    /** The invisible mount that carries a seated player (see {@link SeatEntity}). */
    public static final ResourceKey<EntityType<?>> SEAT_KEY =
            ResourceKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("minigamesarcade", "seat"));
    /**
     * The builder omits noSave, but SeatEntity itself returns false from shouldBeSaved and
     * saveAsPassenger.
     */
    public static final EntityType<SeatEntity> SEAT = Registry.register(BuiltInRegistries.ENTITY_TYPE,
            SEAT_KEY,
            EntityType.Builder.of(SeatEntity::new, MobCategory.MISC)
                    .sized(0.2f, 0.2f)
                    .clientTrackingRange(8).updateInterval(100).noSummon()
                    .build(SEAT_KEY));

    /**
     * Calling this loads the class, so the static fields above register.
     */
    public static void register() {}
}
