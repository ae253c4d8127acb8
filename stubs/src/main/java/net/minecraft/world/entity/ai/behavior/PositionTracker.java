// Stand-in for Minecraft's net.minecraft.world.entity.ai.behavior.PositionTracker: only what this project uses (see README).
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.core.BlockPos;

/** Something whose block position can be looked up now. */
public interface PositionTracker {
    BlockPos currentBlockPosition();
}
