package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.CustomPrizes;
import com.example.network.ShopNetworking;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.BlockPos;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

/**
 * The prize counter: a paged catalog of prizes styled like the other arcade
 * machines. Prices are in prize tickets; each card shows the price, remaining
 * stock or SOLD OUT.
 */
public class PrizeCounterScreen extends ArcadeShopScreen {

	private static final int COLS = 4;
	private static final int CARD_W = 66;
	private static final int CARD_H = 34;
	private static final int GAP = 4;
	private static final int TAB_H = 11;
	private static final float TAB_SCALE = 0.62f;

	/** Card rows per page, sized to the screen in {@link #layout}. */
	private int rows;
	private int page;

	/**
	 * Card-grid geometry, laid out in {@link #init} (which knows the panel
	 * position) and reused by render + click hit-testing.
	 */
	private int gridX;
	private int gridY;

	private NeonButton prev;
	private NeonButton next;
	private ItemStack ticket;
	private int hovered = -1;
	private int boughtIndex = -1;
	private long boughtMs = -1L;
	private int deniedIndex = -1;
	private long deniedMs = -1L;
	private long lastRequestMs = -1L;

	/**
	 * Category filter for the catalog, derived live from the client shelf:
	 * "All" plus one tab per category published via {@code CustomPrizes}.
	 * With more tabs than fit side by side, the row collapses into a single
	 * cycle selector.
	 */
	private String category;
	private List<ArcadeEconomy.Prize> shelfSeen;
	private List<ArcadeEconomy.Prize> filtered = List.of();
	private final List<String> categories = new ArrayList<>();
	private final List<String> tabLabels = new ArrayList<>();
	private int[] tabX = new int[0];
	private int[] tabW = new int[0];
	private boolean tabSelector;

	private NeonButton admin;

	public PrizeCounterScreen(BlockPos pos) {
		super(Component.translatable("minigamesarcade.prize_counter.title"), pos);
	}

	/** Derives the category tab set from the current shelf (cheap identity check). */
	private List<ArcadeEconomy.Prize> prizes() {
		List<ArcadeEconomy.Prize> shelf = CustomPrizes.clientShelf();
		// This is a reference comparison, so the tabs are rebuilt only when the client shelf hands
		// out a new list object, not on every frame.
		if (shelf != shelfSeen) {
			shelfSeen = shelf;
			categories.clear();
			tabLabels.clear();
			categories.add(null); // "All"
			tabLabels.add(Component.translatable("minigamesarcade.prize_counter.cat.all").getString());
			for (ArcadeEconomy.Prize p : shelf) {
				if (!categories.contains(p.category())) {
					categories.add(p.category());
					tabLabels.add(categoryLabel(p.category()));
				}
			}
			// The filter falls back to "All" when the selected category disappears from a new
			// shelf.
			if (category != null && !categories.contains(category)) {
				category = null; // category no longer on the shelf
			}
			layoutTabs();
			refilter();
		}
		return filtered;
	}

	private void refilter() {
		if (category == null) {
			filtered = shelfSeen;
		} else {
			List<ArcadeEconomy.Prize> list = new ArrayList<>();
			for (ArcadeEconomy.Prize p : shelfSeen) {
				if (category.equals(p.category())) list.add(p);
			}
			filtered = list;
		}
		// The bought and denied indices point into the filtered list, so they are stale once it
		// changes and must not animate another card.
		boughtIndex = -1;
		deniedIndex = -1;
	}

	private static String categoryLabel(String category) {
		String key = "minigamesarcade.prize_counter.cat." + category;
		if (Language.getInstance().has(key)) {
			return I18n.get(key);
		}
		return category.isEmpty()
				? "?"
				: Character.toUpperCase(category.charAt(0)) + category.substring(1);
	}

	/**
	 * Packs the tab labels into the panel; when they no longer fit, the row
	 * degrades to a `< Label (i/n) >` cycle selector (the arrow keys switch too).
	 */
	private void layoutTabs() {
		int n = tabLabels.size();
		tabX = new int[n];
		tabW = new int[n];
		int x = x0 + 4;
		for (int i = 0; i < n; i++) {
			// Each tab is its label width at TAB_SCALE plus 8 px padding, e.g. a 50 px label gives
			// 31 + 8 = 39. Tabs are spaced 2 px apart.
			tabW[i] = (int) (font.width(tabLabels.get(i)) * TAB_SCALE) + 8;
			tabX[i] = x;
			x += tabW[i] + 2;
		}
		// The row switches to a selector as soon as the last tab would end past the panel's right
		// inset.
		tabSelector = x > x0 + sw - 4;
	}

	/** Switches to tab {@code index} (wrapping); no-op when already selected. */
	private void selectTab(int index) {
		int n = categories.size();
		// Wraps both ways, e.g. -1 with 3 categories gives 2. It needs a non-empty list, which
		// prizes() guarantees because "All" is always added.
		index = ((index % n) + n) % n;
		String next = categories.get(index);
		if (next == null ? category == null : next.equals(category)) return;
		category = next;
		page = 0;
		refilter();
		updatePager();
		ui(SoundEvents.NOTE_BLOCK_HAT.value(), 1.7f, 0.4f);
	}

	private int tabIndex() {
		// indexOf returns -1 for an unknown category, so this falls back to "All" (index 0).
		return Math.max(0, categories.indexOf(category));
	}

	/** Hit-tests the tab row; in selector mode the halves act as the previous/next arrows. */
	private int tabAt(double mx, double my) {
		int ty = y0 + 15;
		// Only the band actually drawn counts (TAB_H - 1 tall), and a strip with just "All" never
		// hits. -2 and -3 are the selector's previous and next halves, and -1 is nothing.
		if (my < ty || my >= ty + TAB_H - 1 || categories.size() <= 1) return -1;
		if (tabSelector) {
			if (mx >= x0 + 4 && mx < x0 + sw / 2.0) return -2;
			return mx < x0 + sw - 4 ? -3 : -1;
		}
		for (int i = 0; i < tabX.length; i++) {
			if (mx >= tabX[i] && mx < tabX[i] + tabW[i]) return i;
		}
		return -1;
	}

	private int pages() {
		int perPage = rows * COLS;
		// Ceiling division with at least one page, e.g. 9 prizes at 8 per page gives 2 pages, and
		// an empty shelf still gives 1.
		return Math.max(1, (prizes().size() + perPage - 1) / perPage);
	}

	/**
	 * Computes the panel size (1..4 rows) so the header, tabs, grid and pager
	 * fit the screen at the current GUI scale.
	 */
	@Override
	protected void layout(int width, int height) {
		sw = 284;
		// Reserved vertical px besides the grid
		int fixed = 14 + 12 + 18 + 14 + 15; // 63
		// That makes 119 px reserved in total. Each row needs CARD_H + GAP = 38 px except the
		// last, whose gap is added back to avail.
		fixed += 15 + 11 + 26 + 4;
		int avail = height - fixed;
		// For example, a height of 240 leaves 121 px, and (121 + 4) / 38 gives 3 rows.
		rows = Math.max(1, Math.min(4, (avail + GAP) / (CARD_H + GAP)));
		// With 3 rows the panel is 27 + 114 + 22 = 163 px tall.
		sh = 14 + 13 + rows * (CARD_H + GAP) + 22;
	}

	@Override
	protected void init() {
		super.init();
		ticket = new ItemStack(ArcadeEconomy.prizeItem());
		gridX = x0 + 4;
		gridY = y0 + 14 + 13; // beneath the header and the tab row
		// layoutTabs depends on x0, sw and font, which can change on resize, so the tab set is
		// rebuilt here.
		shelfSeen = null; // re-derive the tab set for this session
		// Rows may shrink after a resize, so the page is clamped to the new page count.
		page = Math.min(page, pages() - 1);
		int by = y0 + sh - 18;
		prev = addRenderableWidget(new NeonButton(x0 + 4, by, 20, 14,
				Component.literal("<"), -12652289, () -> flip(-1)));
		next = addRenderableWidget(new NeonButton(x0 + sw - 24, by, 20, 14,
				Component.literal(">"), -12652289, () -> flip(1)));
		// Catalog management, shown to admins only
		admin = addRenderableWidget(new NeonButton(x0 + 28, by, 40, 14,
				Component.translatable("minigamesarcade.prize_admin.button"), -18611,
				() -> minecraft.gui.setScreen(new PrizeAdminScreen(pos))));
		admin.visible = CustomPrizes.clientAdmin();
		// This must run after prev and next are created, since it dereferences them.
		updatePager();
	}

	@Override
	public void tick() {
		super.tick();
		// Admin status can change while the screen is open, so visibility is refreshed every tick.
		if (admin != null) admin.visible = CustomPrizes.clientAdmin();
	}

	private void flip(int dir) {
		page = Math.max(0, Math.min(pages() - 1, page + dir));
		updatePager();
	}

	private void updatePager() {
		boolean many = pages() > 1;
		prev.visible = many;
		next.visible = many;
		prev.active = page > 0;
		next.active = page < pages() - 1;
	}

	private int tickets() {
		return ClientArcadeState.prizes();
	}

	private boolean canAfford(ArcadeEconomy.Prize prize) {
		// A sold-out prize is never affordable, even in free play.
		return !prize.soldOut() && (ClientArcadeState.freePlay() || tickets() >= prize.price());
	}

	/** Returns the absolute prize index under {@code (mx, my)}, or -1. */
	private int cardAt(double mx, double my) {
		int perPage = rows * COLS;
		for (int slot = 0; slot < perPage; slot++) {
			int index = page * perPage + slot;
			if (index >= prizes().size()) {
				break;
			}
			int cx = gridX + (slot % COLS) * (CARD_W + GAP);
			int cy = gridY + (slot / COLS) * (CARD_H + GAP);
			if (mx >= cx && mx < cx + CARD_W && my >= cy && my < cy + CARD_H) {
				return index;
			}
		}
		return -1;
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		if (event.button() == 0) {
			int tab = tabAt(event.x(), event.y());
			if (tab >= 0) {
				selectTab(tab);
				return true;
			}
			if (tab == -2 || tab == -3) {
				selectTab(tabIndex() + (tab == -2 ? -1 : 1));
				return true;
			}
			int index = cardAt(event.x(), event.y());
			if (index >= 0) {
				buy(index);
				return true;
			}
		}
		return super.mouseClicked(event, doubleClick);
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		if (event.key() == GLFW.GLFW_KEY_LEFT) { // Left arrow - previous page
			flip(-1);
			return true;
		}
		if (event.key() == GLFW.GLFW_KEY_RIGHT) { // Right arrow - next page
			flip(1);
			return true;
		}
		if (event.key() == GLFW.GLFW_KEY_UP || event.key() == GLFW.GLFW_KEY_DOWN || event.key() == GLFW.GLFW_KEY_TAB) { // Up/Down/Tab - category
			prizes(); // load the shelf, then flip the category filter
			selectTab(tabIndex() + (event.key() == GLFW.GLFW_KEY_UP ? -1 : 1));
			return true;
		}
		return super.keyPressed(event);
	}

	private void buy(int index) {
		long now = ArcadeFrame.now();
		ArcadeEconomy.Prize prize = prizes().get(index);
		// Sold out is checked before funds so the player gets the sold-out message rather than a
		// ticket shortfall.
		if (prize.soldOut()) {
			deniedIndex = index;
			deniedMs = now;
			buzz();
			status(Component.translatable("minigamesarcade.prize_counter.sold_out").getString(),
					-18611);
			return;
		}
		if (!canAfford(prize)) {
			deniedIndex = index;
			deniedMs = now;
			buzz();
			status(Component.translatable("minigamesarcade.prize_counter.need",
					prize.price() - tickets()).getString(), -18611);
			return;
		}
		// Only sent requests are throttled to one per 200 ms. Denials always give feedback.
		// lastRequestMs starts at -1, so the first request goes through.
		if (now - lastRequestMs < 200) {
			return;
		}
		lastRequestMs = now;
		ui(SoundEvents.NOTE_BLOCK_HAT.value(), 1.4f, 0.5f);
		ClientPlayNetworking.send(new ShopNetworking.BuyPrizePayload(pos, prize.id()));
	}

	@Override
	public void onResult(ShopNetworking.ShopResultPayload payload) {
		if (payload.kind() != ShopNetworking.KIND_PRIZE) {
			return;
		}
		long now = ArcadeFrame.now();
		int index = -1;
		List<ArcadeEconomy.Prize> list = prizes();
		// The last matching id wins. index stays -1 if the prize is not in the current filtered
		// list.
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).id().equals(payload.what())) {
				index = i;
			}
		}
		// A success for a prize missing from the list matches no branch below and shows nothing.
		if (payload.result() == ShopNetworking.RESULT_OK && index >= 0) {
			boughtIndex = index;
			boughtMs = now;
			// ascending fanfare + confetti shower
			float[] notes = {1.0f, 1.26f, 1.5f, 2.0f};
			for (int i = 0; i < notes.length; i++) {
				// The notes start 0, 80, 160 and 240 ms apart.
				queueChime(i * 80L, 1, notes[i]);
			}
			confetti(40);
			status(Component.translatable("minigamesarcade.prize_counter.bought",
					list.get(index).displayName()).getString(), -12976278);
		} else if (payload.result() == ShopNetworking.RESULT_SOLD_OUT) {
			buzz();
			status(Component.translatable("minigamesarcade.prize_counter.sold_out").getString(),
					-18611);
		} else if (payload.result() == ShopNetworking.RESULT_NO_FUNDS) {
			deniedIndex = index;
			deniedMs = now;
			buzz();
			status(Component.translatable("minigamesarcade.prize_counter.need",
					Math.max(1, payload.amount() - tickets())).getString(), -18611);
		} else if (payload.result() == ShopNetworking.RESULT_INVALID) {
			buzz();
			status(Component.translatable("minigamesarcade.shop.invalid").getString(), -44462);
		}
	}

	@Override
	protected void drawContents(GuiGraphicsExtractor g, long now, int mouseX, int mouseY) {
		int cx = x0 + sw / 2;
		ArcadeFrame.glowTextCentered(g, font,
				Component.translatable("minigamesarcade.prize_counter.header").getString(),
				cx, y0 + 4, -10929, 64);
		List<ArcadeEconomy.Prize> list = prizes();
		drawTabs(g, mouseX, mouseY);
		hovered = cardAt(mouseX, mouseY);

		int perPage = rows * COLS;
		for (int slot = 0; slot < perPage; slot++) {
			int index = page * perPage + slot;
			if (index >= list.size()) {
				break;
			}
			ArcadeEconomy.Prize prize = list.get(index);
			int x = gridX + (slot % COLS) * (CARD_W + GAP);
			int y = gridY + (slot / COLS) * (CARD_H + GAP);
			drawCard(g, now, prize, index, x, y);
		}

		if (pages() > 1) {
			// page indicator between the pager buttons
			ArcadeFrame.scaledText(g, font, (page + 1) + " / " + pages(), cx, y0 + sh - 14,
					0.75f, -7695448, false);
		}
	}

	/** The category tab strip between the header and the grid ("All" + one tab per category). */
	private void drawTabs(GuiGraphicsExtractor g, int mouseX, int mouseY) {
		if (categories.size() <= 1) return; // nothing to filter by yet
		int ty = y0 + 15;
		int hover = tabAt(mouseX, mouseY);
		if (tabSelector) {
			int x1 = x0 + sw - 4;
			g.fill(x0 + 4, ty, x1, ty + TAB_H - 1, -1072425944);
			g.outline(x0 + 4, ty, x1 - x0 - 4, TAB_H - 1, -12652289);
			String label = "< " + tabLabels.get(tabIndex()) + "  ("
					+ (tabIndex() + 1) + "/" + categories.size() + ") >";
			ArcadeFrame.scaledText(g, font, label, x0 + sw / 2f, ty + 2, TAB_SCALE,
					hover < -1 ? -49464 : -1643265, false);
			return;
		}
		int sel = tabIndex();
		for (int i = 0; i < tabX.length; i++) {
			boolean on = i == sel;
			int accent = on ? -49464 : (i == hover ? -12652289 : -11908518);
			g.fill(tabX[i], ty, tabX[i] + tabW[i], ty + TAB_H - 1,
					on ? -533718464 : -1072425944);
			g.outline(tabX[i], ty, tabW[i], TAB_H - 1, accent);
			ArcadeFrame.scaledText(g, font, tabLabels.get(i), tabX[i] + tabW[i] / 2f, ty + 2,
					TAB_SCALE, on ? -1643265 : -7695448, false);
		}
	}

	private void drawCard(GuiGraphicsExtractor g, long now, ArcadeEconomy.Prize prize,
			int index, int x, int y) {
		boolean afford = canAfford(prize);
		boolean hot = index == hovered;
		int accent = afford ? (hot ? -49464 : -12652289) : -11908518;

		// bounce right after buying this one
		float lift = 0f;
		if (index == boughtIndex && now - boughtMs < 500) {
			// The lift runs from 0 to -4 px at 250 ms and back to 0 at 500 ms. Negative y moves
			// the card up.
			float p = (now - boughtMs) / 500f;
			lift = (float) Math.sin(p * Math.PI) * -4f;
		}
		float shakeX = 0f;
		if (index == deniedIndex && now - deniedMs < 300) {
			// This gives a ±2 px horizontal shake for 300 ms after a denial.
			shakeX = (float) Math.sin((now - deniedMs) / 18.0) * 2f;
		}
		// This push is matched by the pop at the end, so the lift and shake apply to everything on
		// the card.
		g.pose().pushMatrix();
		g.pose().translate(shakeX, lift);

		// selection "ring" of light + accent edge: halo, glassy body, rim
		if (hot && afford) {
			float pulse = 0.5f + 0.5f * (float) Math.sin(now / 130.0);
			for (int i = 3; i >= 1; i--) {
				g.outline(x - i, y - i, CARD_W + 2 * i, CARD_H + 2 * i,
						ArcadeFrame.withAlpha(accent, (int) ((40 + 60 * pulse) / i)));
			}
		}
		g.fillGradient(x, y, x + CARD_W, y + CARD_H, -266725840, -267778030);
		g.fill(x + 1, y + 1, x + CARD_W - 1, y + 2, ArcadeFrame.withAlpha(0xFFFFFF, hot ? 80 : 24));
		g.outline(x, y, CARD_W, CARD_H, accent);
		ArcadeFrame.disc(g, x + 12, y + 12, 9f, ArcadeFrame.withAlpha(accent, 34));
		// the prize sits in its medallion and bobs while hovered
		float bob = hot ? (float) Math.sin(now / 160.0) * 1.5f : 0f;
		ArcadeFrame.itemIcon(g, prize.icon(), x + 4, y + 4 + bob, 16f);

		// total units this prize grants
		int count = prize.rewards().get().stream().mapToInt(ItemStack::getCount).sum();
		if (count > 1) {
			ArcadeFrame.scaledText(g, font, "x" + count, x + 18, y + 18, 0.55f, -1643265, false);
		}

		// name, 2 lines max, small
		String name = prize.displayName().getString();
		g.pose().pushMatrix();
		g.pose().translate(x + 23, y + 4);
		g.pose().scale(0.6f, 0.6f);
		// Width is measured before the 0.6 scale, so 66 becomes about 40 px on screen, within the
		// 43 px right of the icon.
		int maxW = 66;
		List<FormattedCharSequence> lines = font.split(Component.literal(name), maxW);
		for (int i = 0; i < Math.min(2, lines.size()); i++) {
			g.text(font, lines.get(i), 0, i * 10, afford ? -1643265 : -7695448, true);
		}
		g.pose().popMatrix();

		// footer: ticket + price (or FREE in free play)
		ArcadeFrame.itemIcon(g, ticket, x + 22, y + CARD_H - 12, 10f);
		String price = ClientArcadeState.freePlay()
				? Component.translatable("minigamesarcade.coin.free_tag").getString()
				: String.valueOf(prize.price());
		g.text(font, price, x + 34, y + CARD_H - 11,
				afford ? -10929 : -18611, true);
		// remaining stock in the bottom-right corner
		if (prize.stock() >= 0) {
			String left = prize.soldOut()
					? Component.translatable("minigamesarcade.prize_counter.sold_out_tag").getString()
					: Component.translatable("minigamesarcade.prize_counter.left", prize.stock()).getString();
			ArcadeFrame.scaledText(g, font, left, x + CARD_W - 14, y + CARD_H - 8, 0.5f,
					prize.soldOut() ? -44462 : -12652289, false);
		}
		// gamba prizes carry a small GAMBA tag
		if (prize.id().startsWith("gamba_")) {
			g.fill(x + 2, y + CARD_H - 9, x + 21, y + CARD_H - 3, -12965376);
			g.outline(x + 2, y + CARD_H - 9, 19, 6, -10929);
			ArcadeFrame.scaledText(g, font, "GAMBA", x + 11.5f, y + CARD_H - 7.5f, 0.42f,
					-10929, false);
		}

		g.pose().popMatrix();
	}

	/** Ticket balance on the left, jackpot pot and hint beside it. */
	@Override
	protected void drawPanel(GuiGraphicsExtractor g, long now, int panelTop) {
		int tickets = tickets();
		chip(g, x0, panelTop + 2, 76, ticket,
				"x " + tickets, -10929, now);
		// current jackpot pot, pulsing
		int pot = ClientArcadeState.pot();
		if (pot > 0) {
			float pulse = 1f + 0.04f * (float) Math.sin(now / 140.0);
			ArcadeFrame.scaledText(g, font,
					Component.translatable("minigamesarcade.jackpot.pot", pot).getString(),
					x0 + sw / 2f + 18f, panelTop + 5, 0.8f * pulse, ArcadeFrame.rainbow(now, 0f), true);
		}
		String hint = Component.translatable("minigamesarcade.menu.esc").getString();
		ArcadeFrame.scaledText(g, font, hint, x0 + sw / 2f + 18f, panelTop + 15,
				0.7f, -7695448, false);
	}
}
