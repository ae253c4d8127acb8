package dev.garnorio.vaw.afterwork.evening

import dev.garnorio.vaw.logic.scan.ScanCache
import net.minecraft.core.BlockPos
import net.minecraft.core.SectionPos
import net.minecraft.resources.ResourceKey
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.state.BlockState
import kotlin.math.abs

/**
 * Finds blocks that [matches] accepts near a position by reading loaded chunk sections, and
 * reuses what it found per section for a while.
 */
class Scans(private val matches: (BlockState) -> Boolean) {

    /**
     * Range is part of the key because it sets how far the cached scan reaches.
     */
    private data class Key(val dimension: ResourceKey<Level>, val section: Long, val range: Int)

    private val scans = ScanCache<Key, List<BlockPos>>(SCAN_TICKS)

    /** Forgets every cached scan. */
    fun clear() = scans.clear()

    /**
     * Matching blocks within [range] of [around] and at most [HEIGHT] above or below it,
     * nearest first.
     *
     * Scans are cached per section and range, so villagers standing in the same section share
     * one scan.
     */
    fun near(level: ServerLevel, around: BlockPos, range: Int): List<BlockPos> {
        val section = SectionPos.of(around)

        val found = scans.get(Key(level.dimension(), section.asLong(), range), level.gameTime) {
            // Scanning from the section centre with range + 16 covers every position inside the
            // section, so any villager there can reuse the result.
            scan(level, section.center(), range + SECTION)
        }

        // the cached scan covers the whole section, so narrow it down to this position.
        return found.filter {
            // closerThan is strict, so the extra half block lets a block exactly range away count;
            // with range 4, distSqr 16 < 20.25.
            it.closerThan(around, range + 0.5) && abs(it.y - around.y) <= HEIGHT
        }.sortedBy { it.distSqr(around) }
    }

    private fun scan(level: ServerLevel, centre: BlockPos, range: Int): List<BlockPos> {
        val found = mutableListOf<BlockPos>()

        // Clamped to the world's height so no section outside it is asked for.
        val bottom = maxOf(centre.y - HEIGHT - SECTION, level.minY)
        val top = minOf(centre.y + HEIGHT + SECTION, level.maxY)

        // blockToSectionCoord floors, so block x -20 falls in section -2.
        for (x in SectionPos.blockToSectionCoord(centre.x - range)..SectionPos.blockToSectionCoord(centre.x + range)) {
            for (z in SectionPos.blockToSectionCoord(centre.z - range)..SectionPos.blockToSectionCoord(centre.z + range)) {
                // Chunks that are not loaded are skipped rather than loaded.
                val chunk = level.chunkSource.getChunkNow(x, z) ?: continue

                for (sy in SectionPos.blockToSectionCoord(bottom)..SectionPos.blockToSectionCoord(top)) {
                    val section = chunk.getSection(level.getSectionIndexFromSectionY(sy))
                    if (section.hasOnlyAir()) continue

                    // the palette tells whether a section can hold a match without reading every block.
                    if (!section.maybeHas(matches)) continue

                    for (sx in 0 until SECTION) for (y in 0 until SECTION) for (sz in 0 until SECTION) {
                        if (!matches(section.getBlockState(sx, y, sz))) continue

                        // sectionToBlockCoord multiplies by 16, so section 3 with sx 5 is block
                        // 53.
                        found += BlockPos(
                            SectionPos.sectionToBlockCoord(x) + sx,
                            SectionPos.sectionToBlockCoord(sy) + y,
                            SectionPos.sectionToBlockCoord(z) + sz,
                        )
                    }
                }
            }
        }
        return found
    }

    companion object {
        /** How far above or below a block may be and still count as near. */
        const val HEIGHT = 8

        /** How long a scan is reused, in ticks. */
        private const val SCAN_TICKS = 200L

        /** Blocks per side of a chunk section. */
        private const val SECTION = 16
    }
}
