// Stand-in for Minecraft's net.minecraft.world.level.block.BonemealableBlock: only what this project uses (see README).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

/** A block that bone meal makes grow. */
public interface BonemealableBlock {
    /** Whether bone meal would do anything to this state now. */
    boolean isValidBonemealTarget(LevelReader level, BlockPos pos, BlockState state);

    /** Grows the block at {@code pos} one step. */
    void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state);
}
