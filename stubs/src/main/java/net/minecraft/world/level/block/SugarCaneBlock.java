// Stand-in for Minecraft's net.minecraft.world.level.block.SugarCaneBlock: only what this project uses (see README).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.Fluids;

/**
 * Sugar cane: it stands on more cane, or on dirt, grass or sand with water beside that block.
 * Bone meal grows the column by one block, up to three tall.
 */
public class SugarCaneBlock extends Block implements BonemealableBlock {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_15;
    private static final int MAX_HEIGHT = 3;

    public SugarCaneBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AGE);
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos below = pos.below();
        BlockState ground = level.getBlockState(below);
        if (ground.is(this)) return true;
        // Minecraft accepts any block in the dirt or sand tags, such as podzol or red sand, and
        // also counts frosted ice beside the ground; this stub takes only these three blocks and
        // water.
        if (!ground.is(Blocks.DIRT) && !ground.is(Blocks.GRASS_BLOCK) && !ground.is(Blocks.SAND)) return false;
        for (Direction side : Direction.Plane.HORIZONTAL) {
            if (level.getFluidState(below.relative(side)).is(Fluids.WATER)) return true;
        }
        return false;
    }

    @Override
    public boolean isValidBonemealTarget(LevelReader level, BlockPos pos, BlockState state) {
        return height(level, top(level, pos)) < MAX_HEIGHT && level.getBlockState(top(level, pos).above()).isAir();
    }

    @Override
    public void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) {
        level.setBlock(top(level, pos).above(), defaultBlockState(), UPDATE_ALL);
    }

    private BlockPos top(LevelReader level, BlockPos pos) {
        BlockPos top = pos;
        while (level.getBlockState(top.above()).is(this)) top = top.above();
        return top;
    }

    private int height(LevelReader level, BlockPos top) {
        int height = 1;
        while (level.getBlockState(top.below(height)).is(this)) height++;
        return height;
    }
}
