/*
 * Fabric's entrypoint for the mod: a single method that calls each subsystem's static register
 * hook in a fixed order, so that content which lists or points at other content is registered
 * after it. Blocks and decor come before the block-entity types that name them. Loot, commands,
 * progress and the game managers follow. The networking payload registrations close the sequence.
 */
package com.example;

import com.example.arcade.AirHockeyManager;
import com.example.arcade.AmbientMusic;
import com.example.arcade.ArcadeDiscs;
import com.example.arcade.ArcadeProgress;
import com.example.arcade.BowlingManager;
import com.example.arcade.DanceManager;
import com.example.arcade.GardenManager;
import com.example.arcade.HoopManager;
import com.example.arcade.PartyMode;
import com.example.arcade.RaceManager;
import com.example.arcade.SkeeBallManager;
import com.example.arcade.WhackManager;
import com.example.command.ArcadeCommands;
import com.example.entity.ModEntities;
import com.example.item.SoundTunerItem;
import com.example.loot.ArcadeDiscLoot;
import com.example.loot.GoldenCabinetLoot;
import com.example.network.AirHockeyNetworking;
import com.example.network.AmbientNetworking;
import com.example.network.ArcadeNetworking;
import com.example.network.BowlingNetworking;
import com.example.network.ClawNetworking;
import com.example.network.DanceNetworking;
import com.example.network.DecorNetworking;
import com.example.network.DuelNetworking;
import com.example.network.GardenNetworking;
import com.example.network.HoopNetworking;
import com.example.network.LeaderboardNetworking;
import com.example.network.PhotoNetworking;
import com.example.network.PinballNetworking;
import com.example.network.PlinkoNetworking;
import com.example.network.PrizeAdminNetworking;
import com.example.network.RaceNetworking;
import com.example.network.SessionNetworking;
import com.example.network.ShopNetworking;
import com.example.network.SkeeNetworking;
import com.example.network.StackerNetworking;
import com.example.network.StatsBookNetworking;
import com.example.network.WheelNetworking;
import com.example.world.VillageArcades;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The mod's main entrypoint: registers every part of the arcade. */
public class MiniGamesArcade implements ModInitializer {
	/**
	 * Public and static, so any class can log under the mod id, the same namespace that
	 * ModBlockEntities uses for its registry ids.
	 */
	public static final Logger LOGGER = LoggerFactory.getLogger("minigamesarcade");

	/**
	 * Fabric calls this once while the game loads, and every registration below runs inside that
	 * call, top to bottom.
	 */
	@Override
	public void onInitialize() {
		LOGGER.info("Mini Games Arcade is setting up its machines");
		ModComponents.register();
		// Discs first: the creative tab and the chest loot list them.
		ArcadeDiscs.register();
		// Blocks, then the items and tab that list them, then what hangs off the blocks.
		ModDecor.register();
		ModBlocks.register();
		ModItems.register();
		// Must come after ModDecor and ModBlocks, because loading ModBlockEntities builds types
		// whose valid-block sets read ModBlocks' cabinets and ModDecor's prize shelf.
		ModBlockEntities.register();
		ModEntities.register();
		ModVillagers.register();
		VillageArcades.register();
		ArcadeDiscLoot.register();
		GoldenCabinetLoot.register();
		ArcadeCommands.register();
		ArcadeProgress.register();
		AmbientMusic.register();
		PartyMode.register();
		SoundTunerItem.registerEvents();
		// The machines' servers.
		BowlingManager.register();
		SkeeBallManager.register();
		HoopManager.register();
		DanceManager.register();
		RaceManager.register();
		GardenManager.register();
		WhackManager.register();
		// AirHockeyBlock.use hands each right-click on a table to this manager.
		AirHockeyManager.register();
		// Payload types and receivers: every one the client listens for is registered here first.
		ArcadeNetworking.register();
		// The rest are kept in alphabetical order after ArcadeNetworking, which ArcadeCabinetBlock
		// calls to open a cabinet's menu.
		AirHockeyNetworking.register();
		AmbientNetworking.register();
		BowlingNetworking.register();
		ClawNetworking.register();
		DanceNetworking.register();
		DecorNetworking.register();
		DuelNetworking.register();
		GardenNetworking.register();
		HoopNetworking.register();
		LeaderboardNetworking.register();
		PhotoNetworking.register();
		PinballNetworking.register();
		PlinkoNetworking.register();
		PrizeAdminNetworking.register();
		RaceNetworking.register();
		SessionNetworking.register();
		ShopNetworking.register();
		SkeeNetworking.register();
		StackerNetworking.register();
		StatsBookNetworking.register();
		WheelNetworking.register();
	}
}
