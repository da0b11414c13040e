/*
 * Gives arcade cabinets in structure templates a skin when the template is placed. The random
 * source is seeded from the placement position and the block's spot in the template, so the same
 * placement always gives the same result. Non-cabinet blocks pass through unchanged. Cabinets
 * saved with the gold skin are replaced by air when the first random float is 0.5 or more.
 */
package com.example.world;

import com.example.ModBlocks;
import com.example.block.ArcadeCabinetBlock;
import com.example.block.CabinetSkin;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.jspecify.annotations.Nullable;

/**
 * Gives each arcade cabinet placed from a structure template a random skin.
 * Cabinets saved with the gold skin are optional and are left out half of the time.
 */
public final class ArcadeCabinetProcessor implements StructureProcessor {
	public static final ArcadeCabinetProcessor INSTANCE = new ArcadeCabinetProcessor();
	/**
	 * The processor has no settings, so the codec always decodes to the one shared instance.
	 */
	public static final MapCodec<ArcadeCabinetProcessor> CODEC = MapCodec.unit(() -> INSTANCE);

	private ArcadeCabinetProcessor() {
	}

	@Override
	public MapCodec<? extends StructureProcessor> codec() {
		return CODEC;
	}

	@Override
	public StructureTemplate.@Nullable StructureBlockInfo processBlock(
			LevelReader level,
			BlockPos targetPosition,
			BlockPos referencePos,
			BlockPos templateRelativePos,
			StructureTemplate.StructureBlockInfo info,
			StructurePlaceSettings settings) {
		if (info == null) {
			return null;
		}

		BlockState state = info.state();
		if (!state.is(ModBlocks.ARCADE_CABINET)) {
			return info;
		}

		// Because + binds tighter than ^, the two template offsets are summed first and that sum
		// is XORed with the hashed target x and z; y plays no part.
		long seed = Mth.getSeed(targetPosition.getX(), 0, targetPosition.getZ())
				^ (long) templateRelativePos.getX() * 341873128712L
				+ (long) templateRelativePos.getZ() * 132897987541L;
		RandomSource random = RandomSource.create(seed);

		boolean optional = state.getValue(ArcadeCabinetBlock.SKIN) == CabinetSkin.GOLD;
		// The float is drawn for every cabinet, not just gold ones, so the skin pick below always
		// uses the second draw from the sequence.
		boolean keep = random.nextFloat() < 0.5F;
		if (optional && !keep) {
			return new StructureTemplate.StructureBlockInfo(info.pos(), Blocks.AIR.defaultBlockState(), null);
		}

		CabinetSkin[] skins = CabinetSkin.values();
		// Any skin can come out, gold included, so a kept gold cabinet may change skin and a plain
		// one may become gold.
		CabinetSkin skin = skins[random.nextInt(skins.length)];
		return new StructureTemplate.StructureBlockInfo(
				info.pos(),
				state.setValue(ArcadeCabinetBlock.SKIN, skin),
				info.nbt());
	}
}
