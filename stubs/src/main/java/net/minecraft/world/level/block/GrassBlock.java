// Stand-in for Minecraft's net.minecraft.world.level.block.GrassBlock: only what this project uses (see README).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A grass block. Bone meal on it grows plants on the open grass around: a flower on it and short
 * grass on the grass blocks beside it that have air above.
 */
public class GrassBlock extends Block implements BonemealableBlock {
    public GrassBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public boolean isValidBonemealTarget(LevelReader level, BlockPos pos, BlockState state) {
        return level.getBlockState(pos.above()).isAir();
    }

    @Override
    public void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) {
        level.setBlock(pos.above(), Blocks.POPPY.defaultBlockState(), UPDATE_ALL);
        for (Direction side : Direction.Plane.HORIZONTAL) {
            BlockPos beside = pos.relative(side);
            if (level.getBlockState(beside).is(this) && level.getBlockState(beside.above()).isAir()) {
                level.setBlock(beside.above(), Blocks.SHORT_GRASS.defaultBlockState(), UPDATE_ALL);
            }
        }
    }
}
