// Stand-in for Minecraft's client (Minecraft): the one client instance, its level and player, its texture manager,
// the class path's assets/ as its resources, and a task queue drained each client tick. Each tick ends with one
// frame: block-entity renderers (recorded, not drawn), HUD elements and the open screen, drawn into a 427×240 image
// (GUI scale 1). The driver's keys, characters and mouse go to the open screen, or else to the key mappings.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.glfw.GLFW;

import org.jspecify.annotations.Nullable;

public class Minecraft {
	private static final Minecraft INSTANCE = new Minecraft();

	public @Nullable ClientLevel level;
	public @Nullable LocalPlayer player;
	private final TextureManager textureManager = new TextureManager();
	private final ResourceManager resourceManager = new ResourceManager("assets");
	private final Queue<Runnable> tasks = new ArrayDeque<>();
	public final Gui gui = new Gui();
	public final Options options = new Options();
	public final Font font = new Font();
	public final GameRenderer gameRenderer = new GameRenderer(WIDTH, HEIGHT);
	/** What the crosshair is on; the driver sets it when the player looks at something. */
	public @Nullable HitResult hitResult;
	private static final int WIDTH = 427;
	private static final int HEIGHT = 240;
	private final Window window = new Window(WIDTH, HEIGHT);
	private final SoundManager soundManager = new SoundManager();
	private final MusicManager musicManager = new MusicManager();
	private final ItemModelResolver itemModelResolver = new ItemModelResolver();
	private final Map<BlockEntityType<?>, BlockEntityRenderer<?, ?>> blockEntityRenderers = new HashMap<>();
	private final SubmitNodeCollector submitted = new SubmitNodeCollector();
	private List<String> texts = List.of();
	private @Nullable IntegratedServer singleplayerServer;
	private @Nullable ClientPacketListener connection;
	private double mouseX;
	private double mouseY;
	private int heldButton = -1;

	public static Minecraft getInstance() {
		return INSTANCE;
	}

	public TextureManager getTextureManager() {
		return textureManager;
	}

	public ResourceManager getResourceManager() {
		return resourceManager;
	}

	public Window getWindow() {
		return window;
	}

	public SoundManager getSoundManager() {
		return soundManager;
	}

	public MusicManager getMusicManager() {
		return musicManager;
	}

	public @Nullable IntegratedServer getSingleplayerServer() {
		return singleplayerServer;
	}

	public void setSingleplayerServer(@Nullable IntegratedServer server) {
		this.singleplayerServer = server;
	}

	/** The multiplayer server the client is on: none, the stand-in plays single-player only. */
	public @Nullable ServerData getCurrentServer() {
		return null;
	}

	public @Nullable ClientPacketListener getConnection() {
		return connection;
	}

	/** The game pauses while a pause screen is open in single-player. */
	public boolean isPaused() {
		return singleplayerServer != null && gui.screen() != null && gui.screen().isPauseScreen();
	}

	/** The client moves to another level (or none). */
	public void setLevel(@Nullable ClientLevel level) {
		this.level = level;
		if (level != null) {
			ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.invoker().afterLevelChange(this, level);
		}
	}

	/** The local player is in the game: the connection opens. */
	public void joined(LocalPlayer player) {
		this.player = player;
		this.connection = new ClientPacketListener();
		ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, ClientPlayNetworking::send, this);
	}

	/** The client leaves: its screen shuts (while still connected), then the connection closes. */
	public void disconnect() {
		gui.setScreen(null);
		if (connection != null) {
			ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, this);
		}
		connection = null;
		player = null;
	}

	/** Runs the task on the client's next tick. */
	public void execute(Runnable task) {
		tasks.add(task);
	}

	/** One client tick: the queued tasks (incoming payloads and block updates among them), then the level's client tickers. */
	public void tick() {
		// As the game's event loop: tasks queued while the queue drains run in the same pass.
		for (Runnable task; (task = tasks.poll()) != null; ) {
			task.run();
		}
		if (gui.screen() != null) {
			gui.screen().tick();
		}
		if (level != null) {
			level.tick();
		}
		if (player != null) {
			player.tick();
		}
		soundManager.tick();
		ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
		frame();
	}

	/** Draws one frame into a new image, which becomes the main render target's; returns it. */
	public BufferedImage frame() {
		BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB);
		GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(image);
		// No 3D world is drawn: the level shows as plain sky.
		graphics.fill(0, 0, WIDTH, HEIGHT, level != null ? 0xFF78A7FF : 0xFF000000);
		submitted.clear();
		if (level != null) {
			for (BlockEntity be : level.getBlockEntities()) {
				submitBlockEntity(be);
			}
			if (!gui.hud.isHidden()) {
				for (HudElement e : HudElementRegistry.elements().values()) {
					e.extractRenderState(graphics, runsNormally -> 0.0F);
				}
			}
		}
		Screen screen = gui.screen();
		if (screen != null) {
			screen.extractBackground(graphics, (int) mouseX, (int) mouseY, 0.0F);
			screen.extractRenderState(graphics, (int) mouseX, (int) mouseY, 0.0F);
		}
		gameRenderer.mainRenderTarget().setImage(image);
		texts = graphics.texts();
		return image;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private void submitBlockEntity(BlockEntity be) {
		BlockEntityRendererProvider provider = BlockEntityRendererRegistry.providers().get(be.getType());
		if (provider == null) {
			return;
		}
		BlockEntityRenderer renderer = blockEntityRenderers.computeIfAbsent(be.getType(),
				t -> provider.create(new BlockEntityRendererProvider.Context(font, itemModelResolver)));
		BlockEntityRenderState state = renderer.createRenderState();
		Vec3 camera = player != null ? player.getEyePosition() : Vec3.ZERO;
		renderer.extractRenderState(be, state, 0.0F, camera, null);
		submitted.setBlock(be.getBlockPos());
		renderer.submit(state, new PoseStack(), submitted, new CameraRenderState());
	}

	/** What the block-entity renderers submitted in the last frame; each pose starts at its block's corner. */
	public SubmitNodeCollector submitted() {
		return submitted;
	}

	/** The texts the last frame drew (HUD and screen), in order. */
	public List<String> texts() {
		return texts;
	}

	/** Saves the last frame as a PNG. */
	public void saveScreenshot(Path file) {
		try {
			if (file.getParent() != null) {
				Files.createDirectories(file.getParent());
			}
			ImageIO.write(gameRenderer.mainRenderTarget().image(), "png", file.toFile());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	// The driver's input, as the window would deliver it.

	public void keyPress(int key) {
		key(key, true);
	}

	public void keyRelease(int key) {
		key(key, false);
	}

	private void key(int key, boolean down) {
		window.setKeyDown(key, down);
		Screen screen = gui.screen();
		KeyEvent event = new KeyEvent(key, 0, modifiers());
		if (screen != null) {
			if (down) {
				screen.keyPressed(event);
			} else {
				screen.keyReleased(event);
				KeyMapping.set(InputConstants.Type.KEYSYM.getOrCreate(key), false);
			}
		} else if (down && key == GLFW.GLFW_KEY_ESCAPE) {
			gui.setScreen(new PauseScreen(true));
		} else {
			KeyMapping.set(InputConstants.Type.KEYSYM.getOrCreate(key), down);
		}
	}

	/** Types the text into the open screen, character by character. */
	public void type(String text) {
		Screen screen = gui.screen();
		if (screen != null) {
			text.codePoints().forEach(cp -> screen.charTyped(new CharacterEvent(cp, modifiers())));
		}
	}

	/** Moves the mouse to a GUI position; with a button held on a screen, that is a drag. */
	public void mouseMove(double x, double y) {
		Screen screen = gui.screen();
		if (screen != null && heldButton >= 0) {
			screen.mouseDragged(new MouseButtonEvent(x, y, new MouseButtonInfo(heldButton, modifiers())), x - mouseX, y - mouseY);
		}
		mouseX = x;
		mouseY = y;
		if (screen != null) {
			screen.mouseMoved(x, y);
		}
	}

	public void mousePress(int button) {
		heldButton = button;
		Screen screen = gui.screen();
		if (screen != null) {
			screen.mouseClicked(new MouseButtonEvent(mouseX, mouseY, new MouseButtonInfo(button, modifiers())), false);
		} else {
			KeyMapping.set(InputConstants.Type.MOUSE.getOrCreate(button), true);
		}
	}

	public void mouseRelease(int button) {
		heldButton = -1;
		Screen screen = gui.screen();
		if (screen != null) {
			screen.mouseReleased(new MouseButtonEvent(mouseX, mouseY, new MouseButtonInfo(button, modifiers())));
		}
		KeyMapping.set(InputConstants.Type.MOUSE.getOrCreate(button), false);
	}

	/** A left click at a GUI position. */
	public void click(double x, double y) {
		mouseMove(x, y);
		mousePress(GLFW.GLFW_MOUSE_BUTTON_LEFT);
		mouseRelease(GLFW.GLFW_MOUSE_BUTTON_LEFT);
	}

	public void mouseScroll(double scrollX, double scrollY) {
		Screen screen = gui.screen();
		if (screen != null) {
			screen.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
		}
	}

	/** GLFW's modifier bits from the keys held: shift 1, control 2, alt 4. */
	private int modifiers() {
		int m = 0;
		if (window.isKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT) || window.isKeyDown(GLFW.GLFW_KEY_RIGHT_SHIFT)) {
			m |= GLFW.GLFW_MOD_SHIFT;
		}
		if (window.isKeyDown(GLFW.GLFW_KEY_LEFT_CONTROL) || window.isKeyDown(GLFW.GLFW_KEY_RIGHT_CONTROL)) {
			m |= GLFW.GLFW_MOD_CONTROL;
		}
		if (window.isKeyDown(GLFW.GLFW_KEY_LEFT_ALT) || window.isKeyDown(GLFW.GLFW_KEY_RIGHT_ALT)) {
			m |= GLFW.GLFW_MOD_ALT;
		}
		return m;
	}
}
