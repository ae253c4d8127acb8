// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk: only what this project uses (see README).
package net.minecraft.world.level.chunk;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/** A 16-block-wide column of a level: its sections from the bottom up and its block entities. Made by {@link Level#getChunk}. */
public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;
    private final LevelChunkSection[] sections;
    private final Map<BlockPos, BlockEntity> blockEntities;

    public LevelChunk(Level level, ChunkPos pos, LevelChunkSection[] sections, Map<BlockPos, BlockEntity> blockEntities) {
        this.level = level;
        this.pos = pos;
        this.sections = sections;
        this.blockEntities = Map.copyOf(blockEntities);
    }

    public LevelChunkSection[] getSections() { return sections; }

    public LevelChunkSection getSection(int index) { return sections[index]; }

    public Map<BlockPos, BlockEntity> getBlockEntities() { return blockEntities; }

    public int getSectionIndexFromSectionY(int sectionY) { return level.getSectionIndexFromSectionY(sectionY); }
}
