// Stand-in for Minecraft's ClientLevel: the client's own copy of the level, kept in step by the server level's block
// updates; its block entities run their client tickers each client tick. Its players are the ones the host adds.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;

import org.jspecify.annotations.Nullable;

public class ClientLevel extends Level {
	private final List<AbstractClientPlayer> players = new ArrayList<>();
	private final ClientChunkCache chunkCache = new ClientChunkCache(this);

	public ClientLevel() {
		super(true);
	}

	@Override
	public ClientChunkCache getChunkSource() {
		return chunkCache;
	}

	public List<AbstractClientPlayer> players() {
		return players;
	}

	public void addPlayer(AbstractClientPlayer player) {
		players.add(player);
	}

	public void removePlayer(AbstractClientPlayer player) {
		players.remove(player);
	}

	@Override
	protected List<AbstractClientPlayer> levelPlayers() {
		return players;
	}

	/** A block change from the server: the state as sent, then the block entity's data loaded into this level's copy. */
	public void applyBlockUpdate(BlockPos pos, BlockState state, @Nullable Packet<?> packet) {
		setBlock(pos, state, Block.UPDATE_KNOWN_SHAPE);
		if (packet instanceof ClientboundBlockEntityDataPacket data) {
			BlockEntity be = getBlockEntity(pos);
			if (be == null || be.getType() != data.getType()) {
				be = data.getType().create(pos, state);
				if (be == null) {
					return;
				}
				setBlockEntity(be);
			}
			be.loadCustomOnly(new ValueInput(data.getTag()));
		}
	}
}
