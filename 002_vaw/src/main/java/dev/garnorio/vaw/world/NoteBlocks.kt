package dev.garnorio.vaw.world

import net.minecraft.core.BlockPos
import net.minecraft.core.SectionPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.level.block.Blocks

/**
 * Note-block lookup against *loaded* chunks. Never loads chunks: only
 * currently-loaded chunks are visited, and only sections that may contain
 * note blocks are scanned block by block.
 */
object NoteBlocks {

    /** Nearest note-block position in loaded chunks within [radius], or null. */
    fun nearest(level: ServerLevel, from: BlockPos, radius: Int): BlockPos? {
        // Strict less-than below keeps the first position found when two note blocks are equally
        // close.
        var best: BlockPos? = null
        var bestDistSq = Double.MAX_VALUE
        val cursor = BlockPos.MutableBlockPos()

        // Block bounds are floored to chunk and section coordinates: from.x = 5, radius = 20 spans
        // blocks -15..25, which is chunks -1..1.
        val minChunkX = SectionPos.blockToSectionCoord(from.x - radius)
        val maxChunkX = SectionPos.blockToSectionCoord(from.x + radius)
        val minChunkZ = SectionPos.blockToSectionCoord(from.z - radius)
        val maxChunkZ = SectionPos.blockToSectionCoord(from.z + radius)
        val minSectionY = SectionPos.blockToSectionCoord(from.y - radius)
        val maxSectionY = SectionPos.blockToSectionCoord(from.y + radius)

        for (cx in minChunkX..maxChunkX) {
            for (cz in minChunkZ..maxChunkZ) {
                // getChunkNow gives null for a chunk that is not loaded, so it is skipped rather
                // than loaded.
                val chunk = level.chunkSource.getChunkNow(cx, cz) ?: continue
                for (sy in minSectionY..maxSectionY) {
                    val idx = chunk.getSectionIndexFromSectionY(sy)
                    // Section indices outside the world's height range are skipped.
                    if (idx !in chunk.sections.indices) continue
                    val section = chunk.getSection(idx)
                    // Fast path: almost every section has no note blocks at all.
                    if (section.hasOnlyAir() || !section.maybeHas { it.`is`(Blocks.NOTE_BLOCK) }) continue
                    for (x in 0 until 16) for (y in 0 until 16) for (z in 0 until 16) {
                        if (!section.getBlockState(x, y, z).`is`(Blocks.NOTE_BLOCK)) continue
                        cursor.set(
                            SectionPos.sectionToBlockCoord(cx) + x,
                            SectionPos.sectionToBlockCoord(sy) + y,
                            SectionPos.sectionToBlockCoord(cz) + z,
                        )
                        val d = cursor.distSqr(from)
                        // The scanned box reaches past the sphere at its corners, so distance is
                        // checked against radius squared. The product is taken in Double so a
                        // large radius cannot overflow Int.
                        if (d <= radius.toDouble() * radius && d < bestDistSq) {
                            bestDistSq = d
                            // The cursor is reused on every iteration, so the kept result must be
                            // an immutable copy.
                            best = cursor.immutable()
                        }
                    }
                }
            }
        }
        return best
    }
}
