package com.example.block.entity;

import com.example.ModBlockEntities;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ClawStock;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A claw machine: a stock of up to 8 prizes, each with its x/z position inside the machine. Restocking is driven
 * by {@link ClawStock} from the server ticker.
 */
public class ClawMachineBlockEntity extends BlockEntity {

	/**
	 * @param prize the prize id, resolved through {@link ArcadeEconomy#clawPrizeIndex}
	 * @param x x position inside the machine
	 * @param z z position inside the machine
	 */
	public record Entry(String prize, float x, float z) {
		public static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
				Codec.STRING.fieldOf("prize").forGetter(Entry::prize),
				Codec.FLOAT.fieldOf("x").forGetter(Entry::x),
				Codec.FLOAT.fieldOf("z").forGetter(Entry::z)
		).apply(i, Entry::new));

		/**
		 * Negative when the prize id does not resolve; layout() drops such entries.
		 */
		public int prizeIndex() { return ArcadeEconomy.clawPrizeIndex(prize); }
	}

	private final List<Entry> stock = new ArrayList<>();
	private boolean stocked;
	private long nextRestock;
	/** Tick of the last restock. */
	private long lastRestock = -100000;

	public ClawMachineBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlockEntities.CLAW_MACHINE, pos, state);
	}

	public List<Entry> stock() { return Collections.unmodifiableList(stock); }
	public boolean stocked() { return stocked; }
	/**
	 * Needs stocked, so a machine that has never been restocked is empty but not sold out.
	 */
	public boolean soldOut() { return stocked && stock.isEmpty(); }
	public long nextRestock() { return nextRestock; }
	public long lastRestock() { return lastRestock; }

	/** Flattened [prizeIndex, x*10, z*10] triples (positions packed as ints, ×10). Entries whose prize doesn't
	 *  resolve to an index are skipped. */
	public List<Integer> layout() {
		List<Integer> out = new ArrayList<>();
		for (Entry e : stock) {
			int idx = e.prizeIndex();
			if (idx < 0) continue;
			out.add(idx);
			// Positions are rounded to tenths. For example, x = 1.23 becomes 12 and x = 1.26
			// becomes 13.
			out.add(Math.round(e.x() * 10));
			out.add(Math.round(e.z() * 10));
		}
		return out;
	}

	// --- Server mutations ---

	public void restocked(List<Entry> fresh, long now, long next) {
		stock.clear();
		// Keeps only the first 8 entries, the same cap load applies. addAll copies them out of the
		// subList view.
		stock.addAll(fresh.subList(0, Math.min(fresh.size(), 8)));
		stocked = true;
		lastRestock = now;
		nextRestock = next;
		sync();
	}

	public void remove(int index, long now) {
		// An out-of-range index is ignored and nothing is synced.
		if (index < 0 || index >= stock.size()) return;
		stock.remove(index);
		// Sold out: restock no later than 6000 ticks from now.
		if (stock.isEmpty()) nextRestock = Math.min(nextRestock, now + 6000L);
		sync();
	}

	/** Moves an item to a new position. */
	public void move(int index, float x, float z) {
		if (index < 0 || index >= stock.size()) return;
		Entry e = stock.get(index);
		stock.set(index, new Entry(e.prize(), x, z));
		sync();
	}

	private void sync() {
		setChanged();
		if (level != null && !level.isClientSide()) {
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
		}
	}

	// --- Ticker (server) ---

	public static void serverTick(Level level, BlockPos pos, BlockState state, ClawMachineBlockEntity be) {
		ClawStock.tick(level, pos, be);
	}

	// --- Serialization ---

	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		stock.clear();
		for (Entry e : input.read("stock", Entry.CODEC.listOf()).orElse(List.of())) {
			if (stock.size() < 8) stock.add(e); // bound load + layout()
		}
		stocked = input.getBooleanOr("stocked", false);
		// A missing key gives 0 for the next restock.
		nextRestock = input.getLongOr("next_restock", 0);
		lastRestock = input.getLongOr("last_restock", -100000);
	}

	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		output.store("stock", Entry.CODEC.listOf(), List.copyOf(stock));
		output.putBoolean("stocked", stocked);
		output.putLong("next_restock", nextRestock);
		output.putLong("last_restock", lastRestock);
	}

	@Override
	public Packet<ClientGamePacketListener> getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		return saveCustomOnly(registries);
	}
}
