// Stand-in for Minecraft's net.minecraft.core.SectionPos: only what this project uses (see README).
package net.minecraft.core;

import java.util.stream.Stream;

/** A 16x16x16 section of the world, in section coordinates. */
public class SectionPos extends Vec3i {
    private SectionPos(int x, int y, int z) {
        super(x, y, z);
    }

    /** The section holding the block. */
    public static SectionPos of(BlockPos pos) {
        return new SectionPos(blockToSectionCoord(pos.getX()), blockToSectionCoord(pos.getY()), blockToSectionCoord(pos.getZ()));
    }

    public static int blockToSectionCoord(int block) { return block >> 4; }

    public static int sectionToBlockCoord(int section) { return section << 4; }

    /** The block coordinate within its section, 0 to 15. */
    public static int sectionRelative(int block) { return block & 15; }

    public int minBlockX() { return sectionToBlockCoord(getX()); }

    public int minBlockY() { return sectionToBlockCoord(getY()); }

    public int minBlockZ() { return sectionToBlockCoord(getZ()); }

    public long asLong() { return BlockPos.asLong(getX(), getY(), getZ()); }

    /** The block in the middle of the section. */
    public BlockPos center() { return new BlockPos(minBlockX() + 8, minBlockY() + 8, minBlockZ() + 8); }

    /** All 4096 blocks of the section. */
    public Stream<BlockPos> blocksInside() {
        return BlockPos.betweenClosedStream(new BlockPos(minBlockX(), minBlockY(), minBlockZ()),
            new BlockPos(minBlockX() + 15, minBlockY() + 15, minBlockZ() + 15));
    }
}
