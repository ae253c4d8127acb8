// Stand-in for Minecraft's net.minecraft.world.level.block.BambooSaplingBlock: only what this project uses (see README).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** A bamboo shoot on dirt, grass or sand; bone meal grows it into bamboo two blocks tall. */
public class BambooSaplingBlock extends Block implements BonemealableBlock {
    public BambooSaplingBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return BambooStalkBlock.plantableOn(level.getBlockState(pos.below()));
    }

    @Override
    public boolean isValidBonemealTarget(LevelReader level, BlockPos pos, BlockState state) {
        return level.getBlockState(pos.above()).isAir();
    }

    @Override
    public void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) {
        level.setBlock(pos, Blocks.BAMBOO.defaultBlockState(), UPDATE_ALL);
        level.setBlock(pos.above(), Blocks.BAMBOO.defaultBlockState(), UPDATE_ALL);
    }
}
