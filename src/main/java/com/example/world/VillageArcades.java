/*
 * Adds this mod's village arcade pieces to the vanilla village house pools at server start, then
 * watches players to record when one stands inside such a piece. register wires up the cabinet
 * processor codec, the injection on server start and the discovery poll at the end of each server
 * tick. Injection writes the pool's private element lists by reflection. isArcade is the shared
 * test that keeps pieces from being added twice and that recognises arcade pieces during the poll.
 */
package com.example.world;

import com.example.MiniGamesArcade;
import com.example.arcade.ArcadePlayerBestsSavedData;
import com.example.arcade.ArcadeProgress;
import com.mojang.datafixers.util.Pair;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

/**
 * Adds our village arcade pieces to each biome's vanilla house pool when the server starts,
 * and records a discovery when a player stands inside one of those pieces.
 *
 * Discovery is polled every {@link #CHECK_INTERVAL} ticks for all non-spectator players.
 */
public final class VillageArcades {
	/** Every vanilla biome that generates villages. */
	public static final String[] BIOMES = {"plains", "desert", "savanna", "snowy", "taiga"};

	/**
	 * Template path prefix that marks our pieces; joined with a biome name it gives our pool path,
	 * e.g. village/arcade_plains.
	 */
	private static final String TEMPLATE_PREFIX = "village/arcade_";

	/** How often to poll, in ticks. */
	private static final int CHECK_INTERVAL = 40;

	private VillageArcades() {
	}

	public static void register() {
		// Registers the codec under minigamesarcade:arcade_cabinets, the type id by which
		// processor lists can name the cabinet processor.
		Registry.register(
				BuiltInRegistries.STRUCTURE_PROCESSOR,
				Identifier.fromNamespaceAndPath("minigamesarcade", "arcade_cabinets"),
				ArcadeCabinetProcessor.CODEC);

		ServerLifecycleEvents.SERVER_STARTING.register(VillageArcades::inject);
		ServerTickEvents.END_SERVER_TICK.register(VillageArcades::tick);
	}

	private static void inject(MinecraftServer server) {
		Registry<StructureTemplatePool> pools = server.registryAccess().lookupOrThrow(Registries.TEMPLATE_POOL);

		Field templatesField;
		Field rawField;
		try {
			// Both fields are looked up once, before the loop; if either name is absent, nothing
			// is injected for any biome and only an error is logged.
			templatesField = StructureTemplatePool.class.getDeclaredField("templates");
			templatesField.setAccessible(true);
			rawField = StructureTemplatePool.class.getDeclaredField("rawTemplates");
			rawField.setAccessible(true);
		} catch (ReflectiveOperationException e) {
			MiniGamesArcade.LOGGER.error("Village arcades disabled: template pool layout changed", e);
			return;
		}

		int added = 0;
		for (String biome : BIOMES) {
			// For "snowy" this pairs minigamesarcade:village/arcade_snowy with
			// minecraft:village/snowy/houses; a missing pool skips just that biome.
			Optional<StructureTemplatePool> ours = pools.getOptional(
					Identifier.fromNamespaceAndPath("minigamesarcade", TEMPLATE_PREFIX + biome));
			Optional<StructureTemplatePool> houses = pools.getOptional(
					Identifier.withDefaultNamespace("village/" + biome + "/houses"));
			if (ours.isEmpty() || houses.isEmpty()) {
				MiniGamesArcade.LOGGER.warn("Village arcade: pool missing for {} (ours={}, houses={})",
						biome, ours.isPresent(), houses.isPresent());
				continue;
			}

			StructureTemplatePool target = houses.get();
			try {
				// Skip pools that already hold our pieces, so they are only added once.
				@SuppressWarnings("unchecked")
				ObjectArrayList<StructurePoolElement> list =
						(ObjectArrayList<StructurePoolElement>) templatesField.get(target);
				if (list.stream().anyMatch(VillageArcades::isArcade)) {
					continue;
				}

				// The raw list is copied into a new ArrayList so it can be appended to whatever
				// list type the field currently holds.
				List<Pair<StructurePoolElement, Integer>> raw = new ArrayList<>((List<Pair<StructurePoolElement, Integer>>) rawField.get(target));

				// Each element appears in the expanded list once per unit of weight.
				for (Pair<StructurePoolElement, Integer> e : ours.get().getTemplates()) {
					StructurePoolElement element = e.getFirst();
					// The weight given in our own pool is not read; every element gets a fixed
					// weight of 2, so it is added twice to the expanded list and paired with 2 in
					// the raw list.
					for (int n = 0; n < 2; n++) {
						list.add(element);
					}
					raw.add(Pair.of(element, 2));
				}
				// Keeping the raw list in step is best effort; the expanded list is already updated.
				try {
					rawField.set(target, List.copyOf(raw));
				} catch (ReflectiveOperationException | RuntimeException ignored) {
				}
				// Counts only pools that received pieces in this run; skipped or failed biomes do
				// not add to it.
				added++;
			} catch (ReflectiveOperationException | RuntimeException e) {
				MiniGamesArcade.LOGGER.error("Village arcade: could not add to village/{}/houses", biome, e);
			}
		}

		MiniGamesArcade.LOGGER.info("Village arcades added to {} village house pools (weight {})",
				added, 2);
	}

	private static void tick(MinecraftServer server) {
		// With an interval of 40, the check runs on ticks 0, 40, 80 and so on, about every two
		// seconds at the normal 20 ticks per second.
		if (server.getTickCount() % CHECK_INTERVAL != 0) {
			return;
		}
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			if (player.isSpectator()) {
				continue;
			}
			ServerLevel level = player.level();
			BlockPos pos = player.blockPosition();
			if (!level.isLoaded(pos)) {
				continue;
			}
			// Finds a village with some piece covering the player's block; the loop below still
			// checks which piece contains the block, since one village start spans many houses.
			StructureStart start = level.structureManager().getStructureWithPieceAt(pos, StructureTags.VILLAGE);
			if (start == null || !start.isValid()) {
				continue;
			}
			for (StructurePiece piece : start.getPieces()) {
				if (piece instanceof PoolElementStructurePiece pe
						&& pe.getBoundingBox().isInside(pos)
						&& isArcade(pe.getElement())) {
					found(server, player, level, pe.getPosition());
					// Only the first matching arcade piece counts for a player in each poll.
					break;
				}
			}
		}
	}

	/** Picks our pieces out of a pool by template id; returns false for any other element kind (or an unreadable one). */
	public static boolean isArcade(StructurePoolElement element) {
		if (element instanceof SinglePoolElement single) {
			try {
				// For example minigamesarcade:village/arcade_taiga matches, while
				// minecraft:village/arcade_taiga or minigamesarcade:village/taiga/houses does not.
				Identifier loc = single.getTemplateLocation();
				return "minigamesarcade".equals(loc.getNamespace()) && loc.getPath().startsWith(TEMPLATE_PREFIX);
			} catch (RuntimeException ignored) {
				return false;
			}
		}
		return false;
	}

	private static void found(MinecraftServer server, ServerPlayer player, ServerLevel level, BlockPos piecePos) {
		// The key depends only on the dimension and the piece's packed origin, e.g.
		// village_arcade.minecraft:overworld.<packed long>, so every visit to one piece yields the
		// same key.
		String key = "village_arcade." + level.dimension().identifier() + "." + piecePos.asLong();
		// The stat and award are given only when record returns true, so whether a repeat visit
		// counts depends on how record treats a key it already holds.
		if (ArcadePlayerBestsSavedData.get(server).record(player.getPlainTextName(), key, 1)) {
			player.awardStat(ArcadeProgress.ARCADES_FOUND);
			ArcadeProgress.award(player, "local_arcade", "found");
		}
	}
}
