/*
 * Runs a two-player falling-block duel in which each side owns a Board, fed by input() between
 * beginTick() calls and advanced by step() once per tick. Both boards draw from bags seeded alike,
 * so they get the same piece order, while a separate generator places garbage holes. Locking a
 * piece clears lines, cancels the player's own pending garbage and sends the rest to the opponent,
 * or drops queued garbage in when nothing cleared. encode() packs both boards into a DuelBuf
 * snapshot.
 */
package com.example.duel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * 10x22 falling-block battle (20 visible rows), two players sharing one ruleset.
 * Each line clear sends {@link DuelRules#BB_GARBAGE} rows of garbage to the
 * opponent, which cancels incoming rows first. Rotation tries a fixed list of
 * kick offsets. Lockout on top-out.
 */
public final class BlockBattle extends DuelMatch {

	private static final int ROWS = 22;
	private static final int COLS = 10;

	/**
	 * Each shape lists four x,y cell pairs inside its BOX-sized square; the piece index plus one
	 * is the value written into cells when it locks.
	 */
	private static final int[][] SHAPES = {
		{0,1, 1,1, 2,1, 3,1}, {1,0, 2,0, 1,1, 2,1}, {1,0, 0,1, 1,1, 2,1},
		{1,0, 2,0, 0,1, 1,1}, {0,0, 1,0, 1,1, 2,1}, {0,0, 0,1, 1,1, 2,1},
		{2,0, 0,1, 1,1, 2,1},
	};
	private static final int[] BOX = {4, 4, 3, 3, 3, 3, 3};

	/**
	 * Rotation tries these x,y offsets in order and keeps the first that fits, so a rotation
	 * blocked against the right wall may still succeed one column to the left.
	 */
	private static final int[][] KICKS = {{0,0},{-1,0},{1,0},{0,-1},{-2,0},{2,0}};

	public static final int GARBAGE = 8; // cell value for received garbage

	private static final class Board {
		/**
		 * Row-major at index y*COLS+x with row 0 at the top; rows 0 and 1 sit above the 20 rows
		 * that encode() sends.
		 */
		final int[] cells = new int[COLS * ROWS]; // 0 empty, 1-7 piece, 8 garbage
		int piece, rot, px, py, next;
		/**
		 * A lockTimer of -1 means no lock countdown is running.
		 */
		int fallTimer, lockTimer = -1, lockResets;
		int pendingGarbage;
		int lines, sent;
		boolean dead;
		int lastClear;
		int inputsThisTick;

		final Random bagRandom;
		final List<Integer> bag = new ArrayList<>();

		Board(long seed) {
			this.bagRandom = new Random(seed);
			this.next = draw();
		}

		/**
		 * Refills with indexes 0-6 and shuffles only when empty, so each piece comes out once per
		 * refill.
		 */
		int draw() {
			if (bag.isEmpty()) {
				for (int i = 0; i < 7; i++) bag.add(i);
				Collections.shuffle(bag, bagRandom);
			}
			return bag.remove(bag.size() - 1);
		}
	}

	private final Board[] boards;
	private final Random garbageRandom;
	private int result = RUNNING;
	private boolean timedOut;

	public BlockBattle(int id, ResourceKey<Level> dimension,
					   BlockPos cabinet, long seed) {
		super(id, "block_battle", dimension, cabinet, seed);
		// Both boards get the same seed, so their piece sequences match.
		this.boards = new Board[]{new Board(seed), new Board(seed)};
		// Garbage holes come from their own generator so they do not shift either bag's order.
		this.garbageRandom = new Random(seed ^ 0x5deece66dL);
		for (Board b : boards) spawn(b);
	}

	private static int[] cellsOf(int piece, int rot) {
		int[] base = SHAPES[piece];
		int n = BOX[piece];
		int[] out = new int[8];
		for (int i = 0; i < 4; i++) {
			int x = base[i * 2], y = base[i * 2 + 1];
			// Each pass turns (x,y) into (n-1-y, x) inside the n-wide box, a quarter turn
			// clockwise; piece 1 is never turned. For example, the bar's cell (0,1) in its 4-wide
			// box becomes (2,0).
			for (int r = 0; r < (piece == 1 ? 0 : rot & 3); r++) { int nx = n - 1 - y; y = x; x = nx; }
			out[i * 2] = x; out[i * 2 + 1] = y;
		}
		return out;
	}

	/**
	 * Cells above the top (negative y) count as free so a piece may stick out upward; walls and
	 * the floor block.
	 */
	private static boolean fits(Board b, int piece, int rot, int px, int py) {
		int[] c = cellsOf(piece, rot);
		for (int i = 0; i < 4; i++) {
			int x = px + c[i * 2], y = py + c[i * 2 + 1];
			if (x < 0 || x >= COLS || y >= ROWS) return false;
			if (y >= 0 && b.cells[y * COLS + x] != 0) return false;
		}
		return true;
	}

	private void spawn(Board b) {
		b.piece = b.next;
		b.next = b.draw();
		b.rot = 0;
		b.px = 3;
		b.py = 0;
		b.fallTimer = 0;
		b.lockTimer = -1;
		b.lockResets = 0;
		// An overlap at spawn is the top-out that ends this board.
		if (!fits(b, b.piece, b.rot, b.px, b.py)) b.dead = true;
	}

	private boolean grounded(Board b) {
		return !fits(b, b.piece, b.rot, b.px, b.py + 1);
	}

	/**
	 * Only a running lock countdown is reset, at most BB_MAX_LOCK_RESETS times per piece; it
	 * restarts if the piece still rests on something and stops if the move left it hanging.
	 */
	private void moved(Board b) {
		if (b.lockTimer >= 0 && b.lockResets < DuelRules.BB_MAX_LOCK_RESETS) {
			b.lockResets++;
			b.lockTimer = grounded(b) ? DuelRules.BB_LOCK_TICKS : -1;
		}
	}

	@Override public void beginTick() { for (Board b : boards) b.inputsThisTick = 0; }

	@Override
	public void input(int side, int action, int value) {
		Board b = boards[side];
		// Inputs are capped per tick; beginTick() zeroes the count.
		if (b.dead || result != RUNNING || b.inputsThisTick >= DuelRules.BB_MAX_INPUTS_PER_TICK) return;
		b.inputsThisTick++;
		switch (action) {
			case DuelRules.IN_LEFT, DuelRules.IN_RIGHT -> {
				int dx = action == DuelRules.IN_LEFT ? -1 : 1;
				if (fits(b, b.piece, b.rot, b.px + dx, b.py)) { b.px += dx; moved(b); }
			}
			case DuelRules.IN_UP, DuelRules.IN_ROTATE -> { // cw
				int nr = (b.rot + 1) & 3;
				for (int[] k : KICKS) {
					if (fits(b, b.piece, nr, b.px + k[0], b.py + k[1])) {
						// return leaves input() at the first kick that fits; if none fits the
						// piece stays as it was.
						b.rot = nr; b.px += k[0]; b.py += k[1]; moved(b); return;
					}
				}
			}
			case DuelRules.IN_ROTATE_CCW -> {
				int nr = (b.rot + 3) & 3; // ccw
				for (int[] k : KICKS) {
					if (fits(b, b.piece, nr, b.px + k[0], b.py + k[1])) {
						b.rot = nr; b.px += k[0]; b.py += k[1]; moved(b); return;
					}
				}
			}
			case DuelRules.IN_DOWN, DuelRules.IN_SOFT -> {
				// Soft drop resets fallTimer so gravity does not add another step right after.
				if (fits(b, b.piece, b.rot, b.px, b.py + 1)) { b.py++; b.fallTimer = 0; }
			}
			case DuelRules.IN_HARD -> {
				while (fits(b, b.piece, b.rot, b.px, b.py + 1)) b.py++;
				// Hard drop locks at once, skipping the lock delay.
				lock(side);
			}
			default -> {}
		}
	}

	private void lock(int side) {
		Board b = boards[side];
		int[] c = cellsOf(b.piece, b.rot);
		for (int i = 0; i < 4; i++) {
			int x = b.px + c[i * 2], y = b.py + c[i * 2 + 1];
			// Cells still above the top are dropped.
			if (y >= 0) b.cells[y * COLS + x] = b.piece + 1;
		}
		// Clear lines.
		int cleared = 0;
		for (int y = ROWS - 1; y >= 0; y--) {
			boolean full = true;
			for (int x = 0; x < COLS; x++) if (b.cells[y * COLS + x] == 0) { full = false; break; }
			if (full) {
				// Shifts rows 0..y-1 down one row over the full row, then blanks row 0.
				System.arraycopy(b.cells, 0, b.cells, COLS, y * COLS);
				for (int x = 0; x < COLS; x++) b.cells[x] = 0;
				cleared++;
				// Cancels the loop's y-- so the row that moved into index y is checked too.
				y++; // recheck same row index after the shift
			}
		}
		b.lines += cleared;
		b.lastClear = cleared;

		// Clears of more than four lines use the four-line entry.
		int attack = cleared > 0 ? DuelRules.BB_GARBAGE[Math.min(4, cleared)] : 0;
		// Cancel pending garbage first.
		int cancel = Math.min(attack, b.pendingGarbage);
		b.pendingGarbage -= cancel;
		attack -= cancel;
		if (attack > 0) {
			boards[1 - side].pendingGarbage += attack;
			b.sent += attack;
		} else if (cleared == 0 && b.pendingGarbage > 0) {
			// Queued garbage lands only on a lock that cleared nothing, at most GARBAGE (8) rows
			// at a time; the rest keeps waiting.
			int rows = Math.min(b.pendingGarbage, GARBAGE);
			addGarbage(b, rows);
			b.pendingGarbage -= rows;
		}

		// Garbage may have topped the board out, and then no new piece spawns.
		if (!b.dead) spawn(b);
	}

	private void addGarbage(Board b, int rows) {
		// All rows added in one call share a single hole column.
		int hole = garbageRandom.nextInt(COLS);
		// Push the top `rows` rows away: top-out check, then shift up.
		for (int x = 0; x < COLS * rows; x++) if (b.cells[x] != 0) b.dead = true;
		System.arraycopy(b.cells, COLS * rows, b.cells, 0, b.cells.length - COLS * rows);
		for (int r = 0; r < rows; r++) {
			int y = ROWS - 1 - r;
			for (int x = 0; x < COLS; x++) b.cells[y * COLS + x] = x == hole ? 0 : GARBAGE;
		}
	}

	@Override
	public void step() {
		// ticks keeps counting after the result is set.
		ticks++;
		if (result != RUNNING) return;
		// The gravity interval depends on total elapsed ticks.
		int gravity = DuelRules.bbGravityTicks(ticks);
		for (int s = 0; s < 2; s++) {
			Board b = boards[s];
			if (b.dead) continue;
			if (grounded(b)) {
				// The countdown starts when the piece first rests and is decremented on that same
				// tick, so a grounded piece locks after BB_LOCK_TICKS steps.
				if (b.lockTimer < 0) b.lockTimer = DuelRules.BB_LOCK_TICKS;
				if (--b.lockTimer <= 0) lock(s);
			} else {
				b.lockTimer = -1;
				b.fallTimer++;
				if (b.fallTimer >= gravity) { b.fallTimer = 0; b.py++; }
			}
		}
		boolean d0 = boards[0].dead, d1 = boards[1].dead;
		// If only one board died the other side wins; both dying on one tick goes to stats.
		if (d0 || d1) result = (d0 && d1) ? byStats() : (d0 ? 1 : 0);
		else if (ticks >= DuelRules.BB_MAX_TICKS) { timedOut = true; result = byStats(); }
	}

	private int byStats() {
		Board a = boards[0], b = boards[1];
		// Decided by garbage sent, then lines cleared, else a draw.
		if (a.sent != b.sent) return a.sent > b.sent ? 0 : 1;
		if (a.lines != b.lines) return a.lines > b.lines ? 0 : 1;
		return DRAW;
	}

	@Override public int result() { return result; }
	@Override public boolean timedOut() { return timedOut; }
	@Override public int score(int side) { return boards[side].lines; }

	@Override
	public byte[] encode() {
		DuelBuf buf = new DuelBuf().i(ticks);
		for (Board b : boards) {
			// Positions are offset by 4 so small negative values fit in one unsigned byte.
			buf.b(b.dead ? 1 : 0).b(b.piece).b(b.rot).b(b.px + 4).b(b.py + 4).b(b.next);
			buf.b(Math.min(255, b.pendingGarbage)).s(b.lines).s(b.sent).b(b.lastClear);
			// Ghost y.
			int gy = b.py;
			while (fits(b, b.piece, b.rot, b.px, gy + 1)) gy++;
			buf.b(gy + 4);
			// Cells rows 2..21, two per byte.
			int start = COLS * 2;
			for (int i = start; i < b.cells.length; i += 2) {
				// Cell values 0-8 fit in four bits, so two cells share a byte, high nibble first:
				// 200 cells become 100 bytes.
				buf.b((b.cells[i] << 4) | b.cells[i + 1]);
			}
		}
		return buf.bytes();
	}

	/** Cell coords of a piece for the renderer. */
	public static int[] pieceCells(int piece, int rot) { return cellsOf(piece, rot); }
}
