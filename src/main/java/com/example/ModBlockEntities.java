/*
 * Builds and registers one block-entity type per machine as static fields, each pairing a
 * constructor with the set of blocks allowed to host it. The fields are initialised in declaration
 * order when the class first loads, and each goes through the private register helper into the
 * built-in block-entity registry under the minigamesarcade namespace. The empty public register
 * method exists only to trigger that load from the mod entrypoint.
 */
package com.example;

import com.example.block.entity.AirHockeyBlockEntity;
import com.example.block.entity.ArcadeCabinetBlockEntity;
import com.example.block.entity.BowlingLaneBlockEntity;
import com.example.block.entity.ClawMachineBlockEntity;
import com.example.block.entity.DanceMachineBlockEntity;
import com.example.block.entity.HoopMachineBlockEntity;
import com.example.block.entity.LeaderboardBlockEntity;
import com.example.block.entity.MiniJukeboxBlockEntity;
import com.example.block.entity.NeonSignBlockEntity;
import com.example.block.entity.PrizeShelfBlockEntity;
import com.example.block.entity.PrizeWheelBlockEntity;
import com.example.block.entity.RaceCabinetBlockEntity;
import com.example.block.entity.SkeeLaneBlockEntity;
import com.example.block.entity.StackerMachineBlockEntity;
import com.example.block.entity.WhackMachineBlockEntity;

import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** Block-entity types, each registered under the id of the block that carries it. */
public final class ModBlockEntities {
	/** Shared by the arcade cabinet and the golden cabinet. */
	public static final BlockEntityType<ArcadeCabinetBlockEntity> ARCADE_CABINET = register("arcade_cabinet",
			new BlockEntityType<>(ArcadeCabinetBlockEntity::new, Set.of(ModBlocks.ARCADE_CABINET, ModBlocks.GOLDEN_CABINET)));
	/**
	 * The string is the registry path, not the field name. Changing it changes the id saved with
	 * every block entity of this type, so ones already in a world stop matching.
	 */
	public static final BlockEntityType<MiniJukeboxBlockEntity> MINI_JUKEBOX = register("mini_jukebox",
			new BlockEntityType<>(MiniJukeboxBlockEntity::new, Set.of(ModBlocks.MINI_JUKEBOX)));
	public static final BlockEntityType<ClawMachineBlockEntity> CLAW_MACHINE = register("claw_machine",
			new BlockEntityType<>(ClawMachineBlockEntity::new, Set.of(ModBlocks.CLAW_MACHINE)));
	/**
	 * Field and registry path differ here (SKEE_LANE vs skee_ball), as they do for several entries
	 * below, so match saved data by the string, not the field.
	 */
	public static final BlockEntityType<SkeeLaneBlockEntity> SKEE_LANE = register("skee_ball",
			new BlockEntityType<>(SkeeLaneBlockEntity::new, Set.of(ModBlocks.SKEE_BALL)));
	public static final BlockEntityType<NeonSignBlockEntity> NEON_SIGN = register("neon_sign",
			new BlockEntityType<>(NeonSignBlockEntity::new, Set.of(ModBlocks.NEON_SIGN)));
	public static final BlockEntityType<LeaderboardBlockEntity> LEADERBOARD = register("leaderboard_board",
			new BlockEntityType<>(LeaderboardBlockEntity::new, Set.of(ModBlocks.LEADERBOARD)));
	public static final BlockEntityType<HoopMachineBlockEntity> HOOP_MACHINE = register("hoop_shot",
			new BlockEntityType<>(HoopMachineBlockEntity::new, Set.of(ModBlocks.HOOP_SHOT)));
	public static final BlockEntityType<BowlingLaneBlockEntity> BOWLING_LANE = register("bowling_alley",
			new BlockEntityType<>(BowlingLaneBlockEntity::new, Set.of(ModBlocks.BOWLING_ALLEY)));
	public static final BlockEntityType<DanceMachineBlockEntity> DANCE_MACHINE = register("dance_dash",
			new BlockEntityType<>(DanceMachineBlockEntity::new, Set.of(ModBlocks.DANCE_DASH)));
	public static final BlockEntityType<AirHockeyBlockEntity> AIR_HOCKEY = register("air_hockey_table",
			new BlockEntityType<>(AirHockeyBlockEntity::new, Set.of(ModBlocks.AIR_HOCKEY)));
	public static final BlockEntityType<WhackMachineBlockEntity> WHACK_MACHINE = register("silverfish_smash",
			new BlockEntityType<>(WhackMachineBlockEntity::new, Set.of(ModBlocks.WHACK_MACHINE)));
	public static final BlockEntityType<RaceCabinetBlockEntity> RACE_CABINET = register("pig_rush",
			new BlockEntityType<>(RaceCabinetBlockEntity::new, Set.of(ModBlocks.RACE_CABINET)));
	public static final BlockEntityType<StackerMachineBlockEntity> STACKER_MACHINE = register("block_stacker",
			new BlockEntityType<>(StackerMachineBlockEntity::new, Set.of(ModBlocks.STACKER_MACHINE)));
	public static final BlockEntityType<PrizeWheelBlockEntity> PRIZE_WHEEL = register("prize_wheel",
			new BlockEntityType<>(PrizeWheelBlockEntity::new, Set.of(ModBlocks.PRIZE_WHEEL)));
	/**
	 * Its block comes from ModDecor rather than ModBlocks, so ModDecor must already be set up when
	 * this class loads.
	 */
	public static final BlockEntityType<PrizeShelfBlockEntity> PRIZE_SHELF = register("prize_shelf",
			new BlockEntityType<>(PrizeShelfBlockEntity::new, Set.of(ModDecor.PRIZE_SHELF)));

	/**
	 * Only static members, so there are no instances.
	 */
	private ModBlockEntities() {}

	/**
	 * Generic in the concrete type, so each field gets its exact BlockEntityType back without a
	 * cast. Registry.register returns the object it was given.
	 */
	private static <T extends BlockEntityType<?>> T register(String name, T type) {
		// Builds minigamesarcade:<name>; for example, RACE_CABINET becomes
		// minigamesarcade:pig_rush.
		return Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, Identifier.fromNamespaceAndPath("minigamesarcade", name), type);
	}

	/** Calling this loads the class, which runs the registrations. */
	public static void register() {}
}
