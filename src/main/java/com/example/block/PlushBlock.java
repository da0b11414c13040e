package com.example.block;

import com.example.block.decor.FacingDecorBlock;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * A plush facing the player who placed it. A click squeaks it, and now and then
 * its voice answers.
 */
public class PlushBlock extends FacingDecorBlock {
	/**
	 * What a plush says: the sound, its pitch and random spread, its volume and the
	 * chance that a click gets an answer.
	 */
	public record Voice(SoundEvent sound, float pitch, float pitchSpread, float volume, float chance) {
		/** The plain voice of a mob plush. */
		public static Voice mob(final SoundEvent sound) {
			return new Voice(sound, 1.0F, 0.2F, 0.8F, 0.5F);
		}
	}

	private final @Nullable Voice voice;
	private final float pitchDrop;
	private final MapCodec<PlushBlock> codec;

	/**
	 * @param w half the plush's width in pixels
	 * @param h its height in pixels
	 * @param pitchDrop how far the squeak is pitched down
	 */
	public PlushBlock(final BlockBehaviour.Properties properties, final float w, final float h,
			final @Nullable Voice voice, final float pitchDrop) {
		super(properties, Block.box(8.0 - w, 0.0, 8.0 - w, 8.0 + w, h, 8.0 + w));
		this.voice = voice;
		this.pitchDrop = pitchDrop;
		this.codec = simpleCodec(p -> new PlushBlock(p, w, h, voice, pitchDrop));
	}

	@Override
	protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
		return this.codec;
	}

	@Override
	protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos,
			final Player player, final BlockHitResult hit) {
		if (!level.isClientSide()) {
			final RandomSource random = level.getRandom();
			level.playSound(null, pos, SoundEvents.WOOL_HIT, SoundSource.BLOCKS, 0.8f,
					1.4f - this.pitchDrop + random.nextFloat() * 0.2f);
			if (this.voice != null && random.nextFloat() < this.voice.chance()) {
				level.playSound(null, pos, this.voice.sound(), SoundSource.BLOCKS, this.voice.volume(),
						this.voice.pitch() + (random.nextFloat() * 2.0f - 1.0f) * this.voice.pitchSpread());
			}
		}
		return InteractionResult.SUCCESS;
	}
}
