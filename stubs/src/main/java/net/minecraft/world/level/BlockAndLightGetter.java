// Stand-in for Minecraft's net.minecraft.world.level.BlockAndLightGetter: only what this project uses (see README).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/** Blocks plus the light level at each position. */
public interface BlockAndLightGetter extends BlockGetter {
    /** Light of one kind at {@code pos}, 0 to 15. */
    int getBrightness(LightLayer layer, BlockPos pos);
}
