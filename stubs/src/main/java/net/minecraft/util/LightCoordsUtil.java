// Stand-in for Minecraft's net.minecraft.util.LightCoordsUtil: only what this project uses (see README).
package net.minecraft.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndLightGetter;
import net.minecraft.world.level.LightLayer;

/** Block and sky light packed into one int, as renderers take it. */
public final class LightCoordsUtil {
    private LightCoordsUtil() {}

    public static int pack(int block, int sky) { return block << 4 | sky << 20; }

    /** The block and sky light at the position. */
    public static int getLightCoords(BlockAndLightGetter getter, BlockPos pos) {
        return pack(getter.getBrightness(LightLayer.BLOCK, pos), getter.getBrightness(LightLayer.SKY, pos));
    }
}
