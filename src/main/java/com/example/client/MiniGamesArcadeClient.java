/*
 * Wires up the arcade mod's client side: on start it loads the client config, registers renderers
 * for block entities and entities, and installs packet receivers for each machine. Every receiver
 * queues its work with client().execute, so screen changes and ClientArcadeState updates happen as
 * client tasks rather than directly inside the handler. "Open" packets replace the current screen.
 * Follow-up packets (started, result, state, end) reach only an open screen of the matching type
 * and are dropped otherwise. There are two exceptions: an unclaimed arcade run start and an
 * unclaimed photo-booth reservation are sent back to the server as a forfeit or cancel. Pot,
 * board, score and daily data are cached in ClientArcadeState for screens to read.
 */
package com.example.client;

import com.example.ModBlockEntities;
import com.example.arcade.ArcadeGame;
import com.example.entity.ModEntities;
import com.example.network.ArcadeNetworking;
import com.example.network.ClawNetworking;
import com.example.network.PhotoNetworking;
import com.example.network.PinballNetworking;
import com.example.network.PlinkoNetworking;
import com.example.network.PrizeAdminNetworking;
import com.example.network.ShopNetworking;
import com.example.network.StackerNetworking;
import com.example.network.WheelNetworking;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MiniGamesArcadeClient implements ClientModInitializer {
	public static final Logger LOGGER = LoggerFactory.getLogger("minigamesarcade");

	/**
	 * Separate toast ids keep jackpot toasts and daily-challenge toasts distinct for the toast
	 * manager.
	 */
	private static final SystemToast.SystemToastId JACKPOT_TOAST = new SystemToast.SystemToastId();
	private static final SystemToast.SystemToastId DAILY_TOAST = new SystemToast.SystemToastId();

	@Override
	public void onInitializeClient() {
		LOGGER.info("Mini Games Arcade client loaded");
		// The config is loaded before anything else is registered, so later registrations can
		// already read client settings.
		ArcadeClientConfig.load();
		AmbientMusicPlayer.register();
		BlockEntityRendererRegistry.register(ModBlockEntities.ARCADE_CABINET, c -> new CabinetScreenRenderer());
		// The cabinet renderer's static cleanup runs once at the end of every client tick, whether
		// or not a cabinet is in view.
		ClientTickEvents.END_CLIENT_TICK.register(c -> CabinetScreenRenderer.tickCleanup(c));
		BlockEntityRendererRegistry.register(ModBlockEntities.CLAW_MACHINE,
				ClawMachineRenderer::new);
		registerDuelsAndClaw();
		registerMachines();
		registerDecor();

		ClientPlayNetworking.registerGlobalReceiver(ArcadeNetworking.OpenArcadePayload.TYPE, (p, ctx) -> {
			ctx.client().execute(() -> {
				// Boards and pot are stored before the screen is built, so ArcadeMenuScreen finds
				// current data for this position when it opens.
				ClientArcadeState.setBoards(p.pos(), p.boards());
				ClientArcadeState.setPot(p.pot());
				ctx.client().gui.setScreen(new ArcadeMenuScreen(p.pos()));
			});
		});

		ClientPlayNetworking.registerGlobalReceiver(ArcadeNetworking.RunStartedPayload.TYPE, (p, ctx) -> {
			ctx.client().execute(() -> {
				ClientArcadeState.setPot(p.pot());
				var s = ctx.client().gui.screen();
				// handled is true only if a run screen is open and its onRunStarted accepts the
				// payload. Any other open screen, or none, counts as unhandled.
				boolean handled = s instanceof ArcadeRunScreen run && run.onRunStarted(p);
				// A run started but no open run screen took it: forfeit it on the server.
				if (!handled && p.ok()) {
					net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.send(
							new ArcadeNetworking.ForfeitRunPayload(p.pos(), p.token()));
				}
			});
		});

		// The pot and the open run screen are updated even when the game id is unknown; only the
		// per-game score cache is skipped.
		ClientPlayNetworking.registerGlobalReceiver(ArcadeNetworking.ScoresPayload.TYPE, (p, ctx) -> {
			ctx.client().execute(() -> {
				var g = ArcadeGame.byId(p.game());
				if (g != null) {
					ClientArcadeState.setScores(p.pos(), g, p.scores());
				}
				ClientArcadeState.setPot(p.pot());
				var s = ctx.client().gui.screen();
				if (s instanceof ArcadeRunScreen run) {
					run.onServerScores(p);
				}
			});
		});

		ClientPlayNetworking.registerGlobalReceiver(ShopNetworking.OpenShopPayload.TYPE, (p, ctx) -> {
			ctx.client().execute(() -> {
				ClientArcadeState.setPot(p.pot());
				var gui = ctx.client().gui;
				ArcadeShopScreen scr;
				// The kind picks the shop screen. KIND_CHANGE gives ChangeMachineScreen and
				// KIND_MUNCHER gives MuncherScreen. Any other value, including an unrecognised
				// one, falls through to PrizeCounterScreen.
				switch (p.kind()) {
					case ShopNetworking.KIND_CHANGE -> scr = new ChangeMachineScreen(p.pos());
					case ShopNetworking.KIND_MUNCHER -> scr = new MuncherScreen(p.pos());
					default -> scr = new PrizeCounterScreen(p.pos());
				}
				gui.setScreen(scr);
			});
		});

		// Custom prize tables from the server are applied on the client thread, along with the
		// replace-builtin and admin flags.
		ClientPlayNetworking.registerGlobalReceiver(PrizeAdminNetworking.SyncPayload.TYPE,
				(p, ctx) -> ctx.client().execute(() ->
						com.example.arcade.CustomPrizes.applySync(p.replaceBuiltin(), p.admin(), p.entries())));
		// Drop synced custom prize tables on disconnect so they don't carry over
		// to the next world.
		net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents.DISCONNECT.register(
				(h, c) -> c.execute(com.example.arcade.CustomPrizes::resetClient));

		// A result that arrives after the shop screen has closed is dropped.
		ClientPlayNetworking.registerGlobalReceiver(ShopNetworking.ShopResultPayload.TYPE, (p, ctx) -> {
			ctx.client().execute(() -> {
				var s = ctx.client().gui.screen();
				if (s instanceof ArcadeShopScreen shop) {
					shop.onResult(p);
				}
			});
		});

		ClientPlayNetworking.registerGlobalReceiver(ArcadeNetworking.JackpotWonPayload.TYPE, (p, ctx) -> {
			ctx.client().execute(() -> {
				// The pot is reset locally without waiting for a separate pot update.
				ClientArcadeState.setPot(100); // back to the base pot
				ArcadeGame g = ArcadeGame.byId(p.game());
				net.minecraft.network.chat.Component title =
						net.minecraft.network.chat.Component.translatable(
								"minigamesarcade.jackpot.toast_title");
				// The game name falls back in three steps: a known ArcadeGame uses its titleKey;
				// an unknown id uses "minigamesarcade.game.<id>" if the language has that key;
				// otherwise the raw id is shown. For example, an unregistered id "foo" with no
				// such key shows as the literal text foo.
				net.minecraft.network.chat.Component body =
						net.minecraft.network.chat.Component.translatable(
								"minigamesarcade.jackpot.toast_body", p.winner(), p.amount(),
								g != null ? net.minecraft.network.chat.Component.translatable(g.titleKey())
										: (net.minecraft.locale.Language.getInstance().has(
												"minigamesarcade.game." + p.game())
												? net.minecraft.network.chat.Component.translatable(
														"minigamesarcade.game." + p.game())
												: net.minecraft.network.chat.Component.literal(p.game())));
				net.minecraft.client.gui.components.toasts.SystemToast.add(
						ctx.client().gui.toastManager(), JACKPOT_TOAST, title, body);
				// A UI sound ignores the player's position. Following forUI's argument order, the
				// chime plays at pitch 2.0 and volume 0.6.
				ctx.client().getSoundManager().play(
						net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(
								net.minecraft.sounds.SoundEvents.NOTE_BLOCK_CHIME.value(), 2.0f, 0.6f));
			});
		});
	}

	// Duels and the claw machine.
	private static void registerDuelsAndClaw() {
		// DuelScreen receives the whole start payload, including the match id that later state and
		// end packets are checked against.
		ClientPlayNetworking.registerGlobalReceiver(
				com.example.network.DuelNetworking.StartPayload.TYPE, (p, ctx) -> {
					ctx.client().execute(() ->
							ctx.client().gui.setScreen(new DuelScreen(p)));
				});
		ClientPlayNetworking.registerGlobalReceiver(
				com.example.network.DuelNetworking.StatePayload.TYPE, (p, ctx) -> {
					ctx.client().execute(() -> {
						var s = ctx.client().gui.screen();
						// The match id must match, so state from another match is ignored even
						// while a duel screen is open.
						if (s instanceof DuelScreen duel
								&& duel.matchId() == p.match()) {
							duel.onState(p);
						}
					});
				});
		ClientPlayNetworking.registerGlobalReceiver(
				com.example.network.DuelNetworking.EndPayload.TYPE, (p, ctx) -> {
					ctx.client().execute(() -> {
						var s = ctx.client().gui.screen();
						// The same match-id check guards the end packet, so a finished earlier
						// match cannot close the current one.
						if (s instanceof DuelScreen duel
								&& duel.matchId() == p.match()) {
							duel.onEnd(p);
						}
					});
				});
		ClientPlayNetworking.registerGlobalReceiver(
				com.example.network.DuelNetworking.NoticePayload.TYPE, (p, ctx) -> {
					ctx.client().execute(() -> {
						var s = ctx.client().gui.screen();
						// An open lobby screen shows the notice itself. Otherwise it appears as an
						// overlay message, and it is dropped if there is no player.
						if (s instanceof DuelLobbyScreen lobby) {
							lobby.onNotice(p);
						} else if (ctx.client().player != null) {
							ctx.client().player.sendOverlayMessage(
									net.minecraft.network.chat.Component.translatable(
											p.key(), p.arg()));
						}
					});
				});

		// ---------------- Claw machine ----------------
		ClientPlayNetworking.registerGlobalReceiver(
				ClawNetworking.OpenClawPayload.TYPE, (p, ctx) -> {
					// The claw screen is built from the position and the layout sent by the
					// server.
					ctx.client().execute(() ->
							ctx.client().gui.setScreen(new ClawScreen(p.pos(), p.layout())));
				});
		ClientPlayNetworking.registerGlobalReceiver(
				ClawNetworking.ClawStartedPayload.TYPE, (p, ctx) -> {
					ctx.client().execute(() -> {
						var s = ctx.client().gui.screen();
						// The start is dropped unless a claw screen is open.
						if (s instanceof ClawScreen claw) {
							claw.onStarted(p);
						}
					});
				});
		ClientPlayNetworking.registerGlobalReceiver(
				ClawNetworking.ClawResultPayload.TYPE, (p, ctx) -> {
					ctx.client().execute(() -> {
						var s = ctx.client().gui.screen();
						// A result that arrives after the claw screen has closed is dropped.
						if (s instanceof ClawScreen claw) {
							claw.onResult(p);
						}
					});
				});
	}

	// Decor: neon sign and leaderboard.
	private static void registerDecor() {
		BlockEntityRendererRegistry.register(ModBlockEntities.NEON_SIGN,
				com.example.client.NeonSignRenderer::new);
		BlockEntityRendererRegistry.register(ModBlockEntities.LEADERBOARD,
				com.example.client.LeaderboardRenderer::new);
		ClientPlayNetworking.registerGlobalReceiver(
				com.example.network.DecorNetworking.OpenSignPayload.TYPE, (p, ctx) -> {
					// The edit screen is prefilled with the sign's two lines and color sent by the
					// server.
					ctx.client().execute(() ->
							ctx.client().gui.setScreen(new com.example.client.NeonSignEditScreen(
									p.pos(), p.line1(), p.line2(), p.color())));
				});
	}

	/**
	 * Called from registerMachines; it adds only receivers, no renderers.
	 */
	private static void registerPinball() {
		ClientPlayNetworking.registerGlobalReceiver(
				PinballNetworking.OpenPayload.TYPE, (p, ctx) -> {
					// The pinball screen opens with the best score, top list and pot taken from
					// the open payload.
					ctx.client().execute(() ->
							ctx.client().gui.setScreen(new PinballScreen(p.pos(), p.best(), p.top(), p.pot())));
				});
		ClientPlayNetworking.registerGlobalReceiver(
				PinballNetworking.StartedPayload.TYPE, (p, ctx) -> {
					ctx.client().execute(() -> {
						var s = ctx.client().gui.screen();
						if (s instanceof PinballScreen screen) {
							screen.onStarted(p);
						}
					});
				});
		ClientPlayNetworking.registerGlobalReceiver(
				PinballNetworking.ResultPayload.TYPE, (p, ctx) -> {
					ctx.client().execute(() -> {
						var s = ctx.client().gui.screen();
						// Start and result packets reach only an open PinballScreen.
						if (s instanceof PinballScreen screen) {
							screen.onResult(p);
						}
					});
				});
	}

	/**
	 * Registers renderers and delegates to each game's own register helper, then adds receivers
	 * for the photo booth, stacker, wheel, pinball, leaderboard config, plinko and daily
	 * challenge.
	 */
	private static void registerMachines() {
		// entities & block entities
		EntityRendererRegistry.register(ModEntities.SKEE_BALL,
				ThrownItemRenderer::new);
		BlockEntityRendererRegistry.register(ModBlockEntities.SKEE_LANE,
				SkeeLaneRenderer::new);
		BlockEntityRendererRegistry.register(ModBlockEntities.PRIZE_WHEEL,
				com.example.client.PrizeWheelRenderer::new);
		BlockEntityRendererRegistry.register(ModBlockEntities.STACKER_MACHINE,
				com.example.client.StackerMachineRenderer::new);
		// Hoop balls use the thrown-item renderer at scale 0.55 with full brightness off.
		EntityRendererRegistry.register(ModEntities.HOOP_BALL,
				c -> new ThrownItemRenderer(c, 0.55f, false));
		BlockEntityRendererRegistry.register(ModBlockEntities.HOOP_MACHINE,
				HoopMachineRenderer::new);
		BlockEntityRendererRegistry.register(ModBlockEntities.BOWLING_LANE,
				BowlingLaneRenderer::new);
		ClientHoop.register();
		BlockEntityRendererRegistry.register(ModBlockEntities.DANCE_MACHINE,
				DanceMachineRenderer::new);
		ClientDance.register();
		BlockEntityRendererRegistry.register(ModBlockEntities.AIR_HOCKEY,
				AirHockeyRenderer::new);
		ClientAirHockey.register();
		BlockEntityRendererRegistry.register(ModBlockEntities.WHACK_MACHINE,
				WhackMachineRenderer::new);
		ClientRace.register();
		ClientGarden.register();
		ClientStatsBook.register();
		ClientBowling.register();
		com.example.client.ClientSessionGuard.register();
		com.example.client.SoundTunerClient.register();
		BlockEntityRendererRegistry.register(ModBlockEntities.MINI_JUKEBOX,
				com.example.client.MiniJukeboxRenderer::new);
		com.example.client.ClientJukebox.register();
		BlockEntityRendererRegistry.register(ModBlockEntities.PRIZE_SHELF,
				com.example.client.PrizeShelfRenderer::new);
		// Seat entities get NoopRenderer, so nothing is drawn for them.
		EntityRendererRegistry.register(ModEntities.SEAT,
				NoopRenderer::new);

		// photo booth
		PhotoCapture.register();
		PhotoSession.register();
		ClientPlayNetworking.registerGlobalReceiver(PhotoNetworking.OpenPayload.TYPE, (p, ctx) -> {
			ctx.client().execute(() -> {
				// An open request is ignored while a photo session is active, so the booth menu
				// cannot replace a running session.
				if (!PhotoSession.active()) {
					ctx.client().gui.setScreen(new PhotoBoothScreen(p.pos()));
				}
			});
		});
		ClientPlayNetworking.registerGlobalReceiver(PhotoNetworking.BeginPayload.TYPE, (p, ctx) -> {
			ctx.client().execute(() -> {
				var s = ctx.client().gui.screen();
				// With the booth screen closed, only a begin with status OK or FREE is cancelled
				// by its token. Other statuses need no reply.
				if (s instanceof PhotoBoothScreen booth) {
					booth.onBegin(p);
				} else if (p.status() == PhotoNetworking.OK
						|| p.status() == PhotoNetworking.FREE) {
					// The booth menu closed while the server reserved a session
					// -- cancel it.
					net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.send(
							new PhotoNetworking.CancelPayload(p.token()));
				}
			});
		});
		ClientPlayNetworking.registerGlobalReceiver(PhotoNetworking.PrintedPayload.TYPE, (p, ctx) -> {
			// The printed result goes to PhotoSession whatever screen is open.
			ctx.client().execute(() -> PhotoSession.onPrinted(p));
		});

		// stacker machine
		ClientPlayNetworking.registerGlobalReceiver(StackerNetworking.OpenPayload.TYPE, (p, ctx) -> {
			// Opening always passes false as the second StackerScreen argument.
			ctx.client().execute(() -> ctx.client().gui.setScreen(new StackerScreen(p.pos(), false)));
		});
		ClientPlayNetworking.registerGlobalReceiver(StackerNetworking.BeginPayload.TYPE, (p, ctx) -> {
			ctx.client().execute(() -> {
				// The pot is updated even when the stacker screen has closed; the begin itself
				// then reaches no screen.
				ClientArcadeState.setPot(p.pot());
				var s = ctx.client().gui.screen();
				if (s instanceof StackerScreen stacker) stacker.onBegin(p);
			});
		});
		ClientPlayNetworking.registerGlobalReceiver(StackerNetworking.ResultPayload.TYPE, (p, ctx) -> {
			ctx.client().execute(() -> {
				var s = ctx.client().gui.screen();
				// Result and end packets reach only an open StackerScreen.
				if (s instanceof StackerScreen stacker) stacker.onResult(p);
			});
		});
		ClientPlayNetworking.registerGlobalReceiver(StackerNetworking.EndPayload.TYPE, (p, ctx) -> {
			ctx.client().execute(() -> {
				var s = ctx.client().gui.screen();
				if (s instanceof StackerScreen stacker) stacker.onEnd(p);
			});
		});

		// prize wheel
		ClientPlayNetworking.registerGlobalReceiver(WheelNetworking.OpenPayload.TYPE, (p, ctx) -> {
			// The wheel screen receives the free tier chosen by the server.
			ctx.client().execute(() -> ctx.client().gui.setScreen(
					new PrizeWheelScreen(p.pos(), p.freeTier())));
		});

		ClientSkee.register();

		registerPinball();

		// leaderboard config screen
		ClientPlayNetworking.registerGlobalReceiver(
				com.example.network.LeaderboardNetworking.OpenConfigPayload.TYPE, (p, ctx) -> {
					// LeaderboardConfigScreen receives the whole payload.
					ctx.client().execute(() ->
							ctx.client().gui.setScreen(new LeaderboardConfigScreen(p)));
				});

		// plinko
		ClientPlayNetworking.registerGlobalReceiver(PlinkoNetworking.OpenPayload.TYPE, (p, ctx) -> {
			ctx.client().execute(() -> ctx.client().gui.setScreen(new PlinkoScreen(p.pos())));
		});
		ClientPlayNetworking.registerGlobalReceiver(PlinkoNetworking.ResultPayload.TYPE, (p, ctx) -> {
			ctx.client().execute(() -> {
				var s = ctx.client().gui.screen();
				// A plinko result is dropped if its screen has closed.
				if (s instanceof PlinkoScreen plinko) {
					plinko.onResult(p);
				}
			});
		});

		// daily challenge state (toast when it was just completed)
		ClientPlayNetworking.registerGlobalReceiver(ArcadeNetworking.DailyPayload.TYPE, (p, ctx) -> {
			ctx.client().execute(() -> {
				// The daily state is stored on every packet. The toast is shown only when
				// justCompleted is set.
				ClientArcadeState.setDaily(p.game(), p.target(), p.done(), p.streak(), p.bonus());
				if (p.justCompleted()) {
					// Unlike the jackpot toast, an unknown game id here shows the raw id without
					// checking for a translation key.
					ArcadeGame g = ArcadeGame.byId(p.game());
					SystemToast.add(ctx.client().gui.toastManager(), DAILY_TOAST,
							Component.translatable("minigamesarcade.daily.toast_title"),
							Component.translatable("minigamesarcade.daily.toast_body",
									p.bonus(), p.streak(),
									g == null ? Component.literal(p.game())
											: Component.translatable(g.titleKey())));
				}
			});
		});
	}
}
