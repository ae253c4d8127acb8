// Stand-in for Minecraft's net.minecraft.world.level.LevelAccessor: only what this project uses (see README).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** A level that can also be changed. */
public interface LevelAccessor extends LevelReader {
    /** Puts {@code state} at {@code pos}; {@code flags} say whom to tell (ignored by the plain level). */
    boolean setBlock(BlockPos pos, BlockState state, int flags);
}
