// Stand-in for Minecraft's net.minecraft.world.level.block.BambooStalkBlock: only what this project uses (see README).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Bamboo: a column standing on more bamboo, its sapling, or dirt, grass or sand. Bone meal grows
 * the column by one block, up to sixteen tall.
 */
public class BambooStalkBlock extends Block implements BonemealableBlock {
    private static final int MAX_HEIGHT = 16;

    public BambooStalkBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** Ground bamboo and its sapling may be planted on. */
    static boolean plantableOn(BlockState ground) {
        return ground.is(Blocks.DIRT) || ground.is(Blocks.GRASS_BLOCK) || ground.is(Blocks.SAND);
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        BlockState ground = level.getBlockState(pos.below());
        return ground.is(this) || ground.is(Blocks.BAMBOO_SAPLING) || plantableOn(ground);
    }

    @Override
    public boolean isValidBonemealTarget(LevelReader level, BlockPos pos, BlockState state) {
        BlockPos top = pos;
        while (level.getBlockState(top.above()).is(this)) top = top.above();
        int height = 1;
        while (level.getBlockState(top.below(height)).is(this)) height++;
        return height < MAX_HEIGHT && level.getBlockState(top.above()).isAir();
    }

    @Override
    public void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) {
        BlockPos top = pos;
        while (level.getBlockState(top.above()).is(this)) top = top.above();
        level.setBlock(top.above(), defaultBlockState(), UPDATE_ALL);
    }
}
