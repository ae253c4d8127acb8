// Stand-in for Minecraft's net.minecraft.world.level.ChunkPos: only what this project uses (see README).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;

/** The position of a 16 x 16 column of blocks, in chunk coordinates. */
public record ChunkPos(int x, int z) {
    /** The chunk the block lies in. */
    public static ChunkPos containing(BlockPos pos) {
        return new ChunkPos(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
    }
}
