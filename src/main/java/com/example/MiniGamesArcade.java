package com.example;

import com.example.arcade.ArcadeDiscs;
import com.example.loot.ArcadeDiscLoot;
import com.example.network.AirHockeyNetworking;
import com.example.network.BowlingNetworking;
import com.example.network.HoopNetworking;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The mod's main entrypoint: registers every part of the arcade. */
public class MiniGamesArcade implements ModInitializer {
	public static final Logger LOGGER = LoggerFactory.getLogger("minigamesarcade");

	@Override
	public void onInitialize() {
		LOGGER.info("Mini Games Arcade is setting up its machines");
		ModComponents.register();
		// Discs first: the creative tab and the chest loot list them.
		ArcadeDiscs.register();
		ArcadeDiscLoot.register();
		AirHockeyNetworking.register();
		BowlingNetworking.register();
		HoopNetworking.register();
	}
}
