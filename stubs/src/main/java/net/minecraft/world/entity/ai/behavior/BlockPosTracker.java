// Stand-in for Minecraft's net.minecraft.world.entity.ai.behavior.BlockPosTracker: only what this project uses (see README).
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.core.BlockPos;

/** Tracks a fixed block position. */
public class BlockPosTracker implements PositionTracker {
    private final BlockPos pos;

    public BlockPosTracker(BlockPos pos) {
        this.pos = pos.immutable();
    }

    @Override
    public BlockPos currentBlockPosition() {
        return pos;
    }
}
