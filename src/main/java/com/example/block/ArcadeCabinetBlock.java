/*
 * Adds a skin property and a lower-half block entity to the two-tall machine base. Right-clicks
 * reach use with the master position and open the cabinet's game menu through ArcadeNetworking.
 * Held skin items are let through to their own use.
 */
package com.example.block;

import com.example.block.entity.ArcadeCabinetBlockEntity;
import com.example.item.CabinetSkinItem;
import com.example.network.ArcadeNetworking;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * The two-tall arcade cabinet. A right-click opens its game menu; a skin item
 * used on it passes through to the item, which repaints it.
 */
public class ArcadeCabinetBlock extends TallMachineBlock implements EntityBlock {
	public static final MapCodec<ArcadeCabinetBlock> CODEC = simpleCodec(ArcadeCabinetBlock::new);

	/**
	 * Each CabinetSkin constant becomes a block state, so a placed cabinet keeps its skin without
	 * any block-entity data.
	 */
	public static final EnumProperty<CabinetSkin> SKIN = EnumProperty.create("skin", CabinetSkin.class);

	public ArcadeCabinetBlock(final BlockBehaviour.Properties properties) {
		super(properties);
		// Set on the inherited default, so a new cabinet starts as CLASSIC and the parent's own
		// default values stay as they were.
		this.registerDefaultState(this.defaultBlockState().setValue(SKIN, CabinetSkin.CLASSIC));
	}

	@Override
	protected MapCodec<? extends ArcadeCabinetBlock> codec() {
		return CODEC;
	}

	@Override
	public @Nullable BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
		// Only the lower half gets a block entity, of the ARCADE_CABINET type, whose valid blocks
		// also include the golden cabinet.
		return isLower(state) ? new ArcadeCabinetBlockEntity(pos, state) : null;
	}

	@Override
	protected InteractionResult useItemOn(final ItemStack stack, final BlockState state,
			final Level level, final BlockPos pos, final Player player,
			final InteractionHand hand, final BlockHitResult hit) {
		// TRY_WITH_EMPTY_HAND makes the game fall back to the empty-hand use, so any other held
		// item still opens the menu.
		return stack.getItem() instanceof CabinetSkinItem
				? InteractionResult.PASS : InteractionResult.TRY_WITH_EMPTY_HAND;
	}

	@Override
	protected void use(final ServerPlayer player, final BlockPos master, final BlockHitResult hit) {
		ArcadeNetworking.open(player, master);
	}

	@Override
	protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
		// Keeps the parent's properties. SKIN must be added here, or the setValue in the
		// constructor would fail on an unknown property.
		super.createBlockStateDefinition(builder);
		builder.add(SKIN);
	}
}
